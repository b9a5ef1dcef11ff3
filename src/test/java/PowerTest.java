import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PowerTest {

    // Diva's key numbers by prompt: up, right, down, left, fire; and the phone keys for them
    static final char[] PHONE_KEYS = { '2', '6', '8', '4', '5' };
    static PowerPanel power;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A new game, the code breaker and bubble stages ended with the cheat, on to the power stage. */
    @Before
    public void toThePowerStage() throws Exception {
        Phone.newGame();
        GameTest.cheat();
        GameTest.startVenue(11);
        GameTest.playTo(10);
        // The panel is read by reflection; the cast fails if the game is not on the power stage.
        power = (PowerPanel) Phone.field(Phone.diva, "currentPanel");
        Phone.untilDialog(1000);
        // The stage opens with dialog 52, and OK must close it before keys are pressed.
        assertEquals(ResourceLoader.getString(52), DialogBox.dialog_message);
        Phone.command(Command.OK);
    }

    static int prompt() throws Exception {
        // prompt indexes PHONE_KEYS, so it must stay within 0 to 4.
        return ((Integer) Phone.field(power, "prompt")).intValue();
    }

    @Test
    public void keysEarnTheScoreWithinTheTimeThenItsPercentCountsIntoCoins() throws Exception {
        int coinsBefore = Phone.diva.coinPoints;
        for (int i = 0; i < 40; i++) {
            Phone.press(PHONE_KEYS[prompt()]);
        }
        int score = power.score;
        // Every right key earns at least configValue(23), so 40 of them earn at least 40 times
        // that.
        assertTrue(score >= 40 * Phone.diva.configValue(23));
        // Polls in 200 ms steps, bounded at 200 rounds of play.
        for (int i = 0; power.state == 0; i++) {
            Phone.bound(i, 200, "end of the power stage");
            Phone.play(200);
        }
        int target = Phone.diva.configValue(24);
        // Integer percent of the target, capped at 100: a score of 1500 with target 2000 gives 75.
        assertEquals(Math.min(100, score * 100 / target), power.percent);
        Phone.play(1200);
        Sprite singer = Phone.diva.sprite[0];
        // Animation 1 needs a third of the target: 1000 of 3000.
        assertEquals(score >= target / 3 ? 1 : 2, singer.animation);
        Phone.untilDialog(8000);
        assertEquals(ResourceLoader.getString(87), DialogBox.dialog_message);
        GameTest.playTo(17);
        // drained two by two: the last step may take one more
        int expected = Math.min(280, coinsBefore + Math.min(100, score * 100 / target));
        assertTrue(Phone.diva.coinPoints >= expected && Phone.diva.coinPoints <= Math.min(280, expected + 1));
    }

    @Test
    public void quickerPressesEarnMoreAndWrongKeysCost() throws Exception {
        int points = Phone.diva.configValue(23);
        int window = Phone.diva.configValue(25);
        // at once: twice the points (less a frame)
        int before = power.score;
        Phone.press(PHONE_KEYS[prompt()]);
        int quick = power.score - before;
        assertTrue(quick > points * 3 / 2 && quick <= 2 * points);
        // late in the key's time: little more than the points
        Phone.play(window - 400);
        before = power.score;
        Phone.press(PHONE_KEYS[prompt()]);
        int slow = power.score - before;
        assertTrue(slow >= points && slow < quick);
        // a wrong key costs, never below 0
        before = power.score;
        // Adding 1 modulo 5 always gives another key; prompt 4 wraps to 0.
        Phone.press(PHONE_KEYS[(prompt() + 1) % 5]);
        assertEquals(Math.max(0, before - Phone.diva.configValue(26)), power.score);
        // a key not pressed in its time: the next key comes, nothing scored
        before = power.score;
        Phone.play(window + 80);
        assertEquals(before, power.score);
        // promptTime above half the window shows that a new key's time has begun.
        assertTrue(((Integer) Phone.field(power, "promptTime")).intValue() > window / 2);
        // # with the cheat on ends the stage at its target
        Phone.press('#');
        assertEquals(1, power.state);
        assertEquals(100, power.percent);
    }
}

/*
 * JUnit tests that drive the game through the Phone helper. Each test starts from the venue
 * choice, presses keys and softkey commands, and plays frames. It reads private game fields by
 * reflection to check scores, dialogs, saves and menu state. The static helpers build on one
 * another: startVenue opens the chosen venue and waits for a screen, and playTo ends stages with #
 * once the cheat is on. playVenue wins the stages by reading their inner state, and place and
 * underTheSweep act on the code breaker and bubble stages. Every wait is bounded by Phone.bound,
 * so a stuck game fails with what the phone shows instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the headless phone once for the class; the game stays in Phone.diva from test to
        // test, and newGame brings it back to the venue choice each time.
        Phone.start();
    }

    /** Each test starts a new game from the main menu and plays to the venue choice. */
    @Before
    public void newGame() throws Exception {
        Phone.newGame();
    }

    /** Left or right on the venue choice, and the slide to the next venue. */
    static void slide(char key) {
        Phone.press(key);
        // One second of frames lets the slide finish before the next key or check.
        Phone.play(1000);
    }

    static String text(int id) {
        // Texts are looked up by number, so assertions compare against the same string the game
        // shows.
        return ResourceLoader.getString(id);
    }

    /** OK on the venue that is chosen, then its stages play; ends on the stage given. */
    static void startVenue(int stage) throws Exception {
        // The first OK picks the venue and brings up its dialog; the second closes it, as the
        // venue choice test shows.
        Phone.command(Command.OK);
        Phone.command(Command.OK);
        // Waits up to 100 turns of 200 ms (20 s of game time), closing each dialog that comes up
        // on the way.
        for (int i = 0; Phone.screen() != stage; i++) {
            Phone.bound(i, 100, "screen " + stage);
            if (Phone.diva.dialogUp) {
                Phone.command(Command.OK);
            }
            Phone.play(200);
        }
    }

    /** Plays until the screen given, taking each dialog with OK, # ending each stage (the cheat is on). */
    static void playTo(int... screens) throws Exception {
        // At most 600 turns of 500 ms, five minutes of game time; reaching any one of the given
        // screens ends the wait.
        for (int t = 0; t < 600; t++) {
            for (int s : screens) {
                if (Phone.screen() == s) {
                    return;
                }
            }
            // Screens 17 and 18 are taken with OK even with no dialog up; Phone.command throws
            // AssertionError while no OK softkey is shown yet, and that turn then just plays on.
            if (Phone.diva.dialogUp || Phone.screen() == 17 || Phone.screen() == 18) {
                try {
                    Phone.command(Command.OK);
                } catch (AssertionError noOkYet) {
                }
            } else if (Phone.screen() >= 10 && Phone.screen() <= 12) {
                // # once the stage plays: the code breaker waits for a colour, the bubbles fly, the keys are asked
                int playing = new int[] { 0, 1, 2 }[Phone.screen() - 10];
                // # is pressed only in the state the stage plays in, picked from the table above
                // by screen minus 10: 0 on screen 10, 1 on 11, 2 on 12.
                if (((ProgressPanel) Phone.field(Phone.diva, "currentPanel")).state == playing) {
                    Phone.press('#');
                }
            }
            Phone.play(500);
        }
        throw new AssertionError("never reached screen " + screens[0] + ", at " + Phone.screen());
    }

    /** Plays the chosen venue's three stages as a player would, to its results (screen 17). */
    static void playVenue() throws Exception {
        // Needs no cheat: each stage is won by reading its inner state.
        startVenue(11);
        CodeBreakScreen code = Phone.diva.codePanel;
        // Up to 5000 turns, one action per turn, so each dialog, code entry or key press is
        // followed by a fresh look at the screen.
        for (int turn = 0; Phone.screen() != 17; turn++) {
            Phone.bound(turn, 5000, "results");
            ProgressPanel stage = (ProgressPanel) Phone.field(Phone.diva, "currentPanel");
            if (Phone.diva.dialogUp) {
                Phone.command(Command.OK);
            } else if (Phone.screen() == 11 && code.state == 1) {
                // The secret is read out of the code breaker and entered peg by peg, so the code
                // is solved on the first row.
                int[] secret = (int[]) Phone.field(code, "secretCode");
                for (int i = 0; i < secret.length; i++) {
                    place(code, secret[i]);
                }
            } else if (Phone.screen() == 12 && stage.state == 2 && underTheSweep(stage)) {
                Phone.press('5');
            } else if (Phone.screen() == 10 && stage.state == 0) {
                // The key asked for is PowerTest.PHONE_KEYS at the stage's prompt index.
                Phone.press(PowerTest.PHONE_KEYS[((Integer) Phone.field(stage, "prompt")).intValue()]);
            } else {
                Phone.play(40);
            }
        }
    }

    static void cheat() {
        // Switches on the cheat that lets # end a stage; the assertion fails at once if the
        // sequence did not take.
        Phone.type("99972789");
        assertTrue(Phone.diva.cheatOn);
    }

    @Test
    public void venueChoiceSlidesAndAnswersOpenAndClosedVenues() throws Exception {
        // newGame leaves the choice on venue 0; two presses of right ('6') move it to venue 2.
        assertEquals(0, Phone.diva.venue);
        slide('6');
        slide('6');
        assertEquals(2, Phone.diva.venue);
        Phone.command(Command.OK);
        // Venue 2 answers with string 120 and does not start; OK closes that answer.
        assertEquals(text(120), DialogBox.dialog_message);
        Phone.command(Command.OK);
        slide('4');
        slide('4');
        assertEquals(0, Phone.diva.venue);
        Phone.command(Command.OK);
        // Venue 0 answers with string 35 plus its slot group; after OK the game plays on to string
        // 44, then to screen 11.
        assertEquals(text(35 + Phone.diva.slotGroup[0]), DialogBox.dialog_message);
        Phone.command(Command.OK);
        Phone.untilDialog(3000);
        assertEquals(text(44), DialogBox.dialog_message);
        Phone.command(Command.OK);
        Phone.play(1000);
        assertEquals(11, Phone.screen());
    }

    @Test
    public void aWonVenueGivesCoinsStarsAndItsRewardAndIsSaved() throws Exception {
        cheat();
        startVenue(11);
        assertTrue(Phone.diva.codePanel == Phone.field(Phone.diva, "currentPanel"));
        // With the cheat, # ends each stage in the order 11, 12, 10, and then the results show on
        // 17.
        playTo(12);
        playTo(10);
        playTo(17);
        // 168 coin points or more wins (the lost venue test checks below it); stars are coin
        // points divided by 56, so 168 and 200 both give 3.
        assertTrue(Phone.diva.coinPoints >= 168);
        int coins = Phone.diva.coinPoints / 56;
        playTo(20);
        String reward = DialogBox.dialog_message;
        // The reward string is the low 16 bits of slotValue[0] plus 55; a low half of 4 gives
        // string 59.
        int rewardId = (((int[]) Phone.field(Phone.diva, "slotValue"))[0] & 0xFFFF) + 55;
        assertEquals(text(rewardId), reward);
        playTo(15);
        // Back at the venue choice (screen 15): one slot won, the stars counted above, and slot 0
        // marked 1.
        assertEquals(1, Phone.diva.slots);
        assertEquals(coins, Phone.diva.stars);
        assertEquals(1, ((int[]) Phone.field(Phone.diva, "slotStatus"))[0]);
        // the venue is done: it answers 119 and its reward
        slide('4');
        assertEquals(0, Phone.diva.venue);
        Phone.command(Command.OK);
        assertEquals(text(119) + text(rewardId), DialogBox.dialog_message);
        Phone.command(Command.OK);
        // saved: after a restart the settings come back from record stores s and a
        Phone.diva.slots = 0;
        Phone.diva.stars = 0;
        Phone.invoke(Phone.diva, "loadSettings");
        assertEquals(1, Phone.diva.slots);
        assertEquals(coins, Phone.diva.stars);
        assertEquals(0, SaveManager.getCount(10));
        assertNotNull(SaveManager.openReader("a"));
        SaveManager.closeStreams();
        // quit to the menu: Continue comes back to the venue choice
        Phone.command(Command.BACK);
        assertEquals(GameEngine.MENU, Phone.engine.state);
        assertEquals(MenuController.CONTINUE, Phone.diva.menu.entries[0]);
        Phone.choose(MenuController.CONTINUE);
        assertEquals(GameEngine.GAME, Phone.engine.state);
        // Continue returns to the venue choice with the won slot kept.
        assertEquals(15, Phone.screen());
        assertEquals(1, Phone.diva.slots);
    }

    @Test
    public void aLostVenueSaysTryAgain() throws Exception {
        // No cheat here, so after the code breaker is failed the other stages play out on their
        // own.
        startVenue(11);
        CodeBreakScreen code = Phone.diva.codePanel;
        // eight rows of the first three colours, then no key in the other two stages
        for (int row = 0; row < 8 && code.state != 3; row++) {
            // Each row waits until the code breaker asks for input (state 1) with no dialog up, or
            // has ended (state 3).
            for (int i = 0; (code.state != 1 || Phone.diva.dialogUp) && code.state != 3; i++) {
                Phone.bound(i, 100, "code breaker row");
                Phone.play(200);
                if (Phone.diva.dialogUp) {
                    Phone.command(Command.OK);
                }
            }
            // Fire places the cursor colour and right moves the cursor on, giving a row of three
            // neighbouring colours.
            Phone.type("56565");
            Phone.play(200);
        }
        // Up to 600 turns of 500 ms until screen 19, taking the results screen 17 and each dialog
        // with OK.
        for (int i = 0; Phone.screen() != 19; i++) {
            Phone.bound(i, 600, "try again");
            if (Phone.diva.dialogUp || Phone.screen() == 17) {
                try {
                    Phone.command(Command.OK);
                } catch (AssertionError noOkYet) {
                }
            }
            Phone.play(500);
        }
        assertTrue(Phone.diva.coinPoints < 168);
        // The try-again string is 70 plus the low 16 bits of slotValue[0].
        int tryAgain = ((int[]) Phone.field(Phone.diva, "slotValue"))[0] & 0xFFFF;
        assertEquals(text(70 + tryAgain), DialogBox.dialog_message);
        playTo(15);
        assertEquals(0, Phone.diva.slots);
    }

    @Test
    public void codeBreakerMarksRowsAndScoresTheSolvedCode() throws Exception {
        startVenue(11);
        CodeBreakScreen code = Phone.diva.codePanel;
        // Waits for the first row's input state with no dialog up.
        for (int i = 0; code.state != 1 || Phone.diva.dialogUp; i++) {
            Phone.bound(i, 100, "code breaker row");
            if (Phone.diva.dialogUp) {
                Phone.command(Command.OK);
            }
            Phone.play(200);
        }
        int[] secret = (int[]) Phone.field(code, "secretCode");
        int colours = Phone.diva.configValue(20);
        int unused = 0;
        // Smallest colour number not among the first three pegs; for a secret starting 0, 2, 1 it
        // is 3.
        while (unused == secret[0] || unused == secret[1] || unused == secret[2]) {
            unused++;
        }
        // the first two swapped and a colour not in the code: two colours in the wrong place
        place(code, secret[1]);
        place(code, secret[1]);
        // The same colour a second time adds no peg: the index stays at 1.
        assertEquals(1, ((Integer) Phone.field(code, "pegIndex")).intValue());
        place(code, secret[0]);
        place(code, unused);
        int[][] guesses = (int[][]) Phone.field(code, "guesses");
        // Columns 3 to 5 of a row hold its marks, 8 for a colour in the wrong place and -1 for no
        // mark, so this row has two 8s and a -1.
        assertEquals(8, guesses[0][3]);
        assertEquals(8, guesses[0][4]);
        assertEquals(-1, guesses[0][5]);
        Phone.play(2500);
        // Division runs left to right in integers: with configValue(18) at 10, 6000 / 3 / 2 / 10
        // is 100, so the score is 200.
        assertEquals(2 * (6000 / 3 / 2 / Phone.diva.configValue(18)), code.score);
        // solved on the second row: all marks exact, and the bonus of a quick solution
        for (int i = 0; i < 3; i++) {
            place(code, secret[i]);
        }
        // 9 marks a colour in its place.
        assertEquals(9, guesses[1][3]);
        Phone.play(2500);
        assertEquals(3, code.state);
        // Solving on the second row gives the full 10000 and 100 percent.
        assertEquals(10000, code.score);
        assertEquals(100, code.percent);
        assertTrue(colours >= 3);
    }

    static void place(CodeBreakScreen code, int colour) throws Exception {
        // Closes up to ten dialogs before a peg is placed.
        for (int i = 0; Phone.diva.dialogUp; i++) {
            Phone.bound(i, 10, "end of the dialogs");
            Phone.command(Command.OK);
        }
        // Right moves the cursor colour on, at most ten times; fire then places whatever colour
        // the cursor shows.
        for (int i = 0; i < 10 && ((Integer) Phone.field(code, "cursorColor")).intValue() != colour; i++) {
            Phone.press('6');
        }
        Phone.press('5');
    }

    @Test
    public void bubbleHitsScoreByRowAndTheTimerEndsTheStage() throws Exception {
        cheat();
        startVenue(11);
        playTo(12);
        ProgressPanel bubble = (ProgressPanel) Phone.field(Phone.diva, "currentPanel");
        int last = 0;
        int hits = 0;
        // Plays the bubble stage until its state reaches 3, firing whenever a settled ball is
        // under the sweep, for at most 5000 turns.
        for (int i = 0; bubble.state < 3; i++) {
            Phone.bound(i, 5000, "end of the bubbles");
            if (Phone.diva.dialogUp) {
                Phone.command(Command.OK);
            }
            if (underTheSweep(bubble)) {
                Phone.press('5');
            } else {
                Phone.play(40);
            }
            // Each score change must be one hit's value (configValue 11, 12 or 13) or the old
            // score times configValue(7) / 10; 200 with 15 becomes 300.
            int delta = bubble.score - last;
            if (delta != 0) {
                hits++;
                assertTrue("score " + last + " -> " + bubble.score, delta == Phone.diva.configValue(11)
                        || delta == Phone.diva.configValue(12) || delta == Phone.diva.configValue(13)
                        || bubble.score == last * Phone.diva.configValue(7) / 10);
            }
            last = bubble.score;
        }
        assertTrue("hits " + hits + " score " + bubble.score, hits > 0);
        // State 4 comes once the result has been counted.
        for (int i = 0; bubble.state != 4; i++) {
            Phone.bound(i, 100, "bubble result");
            Phone.play(200);
        }
        // Percent is the score times 100 over configValue(1), capped at 100; 450 against 300 gives
        // 150, so 100.
        assertEquals(Math.min(100, bubble.score * 100 / Phone.diva.configValue(1)), bubble.percent);
        // With the cheat on, # ends the next stage and playTo waits for screen 10.
        playTo(10);
    }

    // A ball that has reached its place stands under the sweep
    static boolean underTheSweep(ProgressPanel bubble) throws Exception {
        // The angle is bits 16 to 23 of the sweep field, a value from 0 to 255.
        int angle = ((Integer) Phone.field(bubble, "sweep")).intValue() >> 16 & 0xFF;
        int[] counts = (int[]) Phone.field(bubble, "activeCounts");
        int[][] slots = (int[][]) Phone.field(bubble, "slotIndex");
        int[][] xVel = (int[][]) Phone.field(bubble, "xVel");
        for (int row = 0; row < 5; row++) {
            for (int ball = 0; ball < counts[row]; ball++) {
                // Maps the ball's slot onto the same 0 to 255 scale with twelve slots (slot 3
                // lands on 64); & 0xFF wraps the difference.
                int off = (angle - (slots[row][ball] << 8) / 12) & 0xFF;
                // A ball with no x speed counts when it lies within 3 of the sweep either way: off
                // from 0 to 3 or from 253 to 255.
                if (xVel[row][ball] == 0 && (off < 4 || off > 252)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void sixWonVenuesEndTheGameAndDeleteTheSave() throws Exception {
        cheat();
        for (int venue = 0; venue < 6; venue++) {
            startVenue(11);
            // Each venue ends back at the choice (15); after the last one the game ends on screen
            // 21 or 22 instead.
            playTo(15, 21, 22);
        }
        assertEquals(6, Phone.diva.slots);
        // 28 stars or more end on screen 22, fewer on 21.
        assertEquals(Phone.diva.stars >= 28 ? 22 : 21, Phone.screen());
        Phone.untilDialog(5000);
        // The conditional binds last: string 86 for 28 stars or more, else 82 + starTier - 4,
        // which is string 83 for tier 5.
        assertEquals(text(Phone.diva.stars >= 28 ? 86 : 82 + ((Integer) Phone.invoke(Phone.diva, "starTier")).intValue() - 4),
                DialogBox.dialog_message);
        Phone.command(Command.OK);
        Phone.play(200);
        assertEquals(GameEngine.MENU, Phone.engine.state);
        // The game's end deletes the save store s, and the menu offers New game first again.
        assertEquals(1, SaveManager.getCount(10));
        assertEquals(MenuController.NEW_GAME, Phone.diva.menu.entries[0]);
        assertNull(SaveManager.openReader("s"));
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("s"));
    }
}

/*
 * Tests the high-score table kept on the phone. A played venue's score goes into table 0 and is
 * shown from the main menu's Scores entry. submitScore returns the place a score takes, and the
 * table lasts across restarts in record store ml. dialogText reads the lines of the static Dialog
 * screen by reflection and joins them with newlines, so the shown table can be matched as text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high scores kept on the phone: the online switch in p is off. */
public class LocalScoresTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static String dialogText() throws Exception {
        // Dialog holds its screen in a static field, and that screen's lines Vector holds the
        // shown text rows.
        Vector lines = (Vector) Phone.field(Phone.field(Dialog.class, "screen"), "lines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.elementAt(i)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void aPlayedVenueIsSubmittedAndShownFromTheMenu() throws Exception {
        Phone.newGame();
        GameTest.playVenue();
        // venueScore is read before the venue's end is played, then expected as the top row of
        // table 0.
        int score = ((Integer) Phone.field(Phone.diva, "venueScore")).intValue();
        assertTrue(score > 0);
        // Screen 15 if the venue is won, 19 if it is lost; the score is submitted either way.
        GameTest.playTo(15, 19);
        assertEquals(score, Phone.diva.ranking.getScoreRow(0, 0)[0]);
        Phone.command(Command.BACK);
        Phone.choose(MenuController.SCORES);
        assertEquals(GameEngine.SCORES, Phone.engine.state);
        Phone.play(200);
        String table = dialogText();
        // The header is two spaces with strings 124 and 125; the rows follow as place, score and
        // level, and an unfilled row shows 0 0.
        assertTrue(table, table.startsWith("  " + ResourceLoader.getString(124) + "  " + ResourceLoader.getString(125)));
        assertTrue(table, table.contains("1.  " + score + "  " + Phone.diva.ranking.getScoreRow(0, 0)[1] + "\n2.  0  0"));
        assertEquals(0, SaveManager.getSlotValue(11));
        Phone.command(Command.BACK);
        Phone.play(200);
        assertEquals(GameEngine.MENU, Phone.engine.state);
    }

    @Test
    public void scoresTakeTheirPlaceAndTheFifthRowIsTheLimit() throws Exception {
        LeaderboardController ranking = Phone.diva.ranking;
        ranking.initialize(Phone.diva, Phone.engine, Phone.diva.menu);
        // The table may already hold earlier tests' scores, so each submitted score is placed
        // relative to the current top score, base.
        int base = ranking.getScoreRow(0, 0)[0];
        // submitScore returns the 1-based place: base+50 first, base+60 above it, base+55 between
        // them at 2, base+40 below base+50 at 4, base+30 at 5.
        assertEquals(1, ranking.submitScore(0, new int[] { base + 50, 1 }, ""));
        assertEquals(1, ranking.submitScore(0, new int[] { base + 60, 2 }, ""));
        assertEquals(2, ranking.submitScore(0, new int[] { base + 55, 3 }, ""));
        assertEquals(4, ranking.submitScore(0, new int[] { base + 40, 4 }, ""));
        assertEquals(5, ranking.submitScore(0, new int[] { base + 30, 5 }, ""));
        // not above the fifth: the table stays
        assertEquals(6, ranking.submitScore(0, new int[] { base + 30, 6 }, ""));
        int[] expected = { base + 60, base + 55, base + 50, base + 40, base + 30 };
        int[] levels = { 2, 3, 1, 4, 5 };
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new int[] { expected[i], levels[i] }, ranking.getScoreRow(0, i));
        }
        // kept in record store ml: a new start reads the same table
        ranking = new LeaderboardController();
        ranking.initialize(Phone.diva, Phone.engine, Phone.diva.menu);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new int[] { expected[i], levels[i] }, ranking.getScoreRow(0, i));
        }
        // without ml, a first start makes the empty table and keeps it
        RecordStore.deleteRecordStore("ml");
        ranking.initialize(Phone.diva, Phone.engine, Phone.diva.menu);
        assertArrayEquals(new int[] { 0, 0 }, ranking.getScoreRow(0, 0));
        assertNotNull(SaveManager.openReader("ml"));
        SaveManager.closeStreams();
    }
}

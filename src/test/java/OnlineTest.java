/*
 * Tests the online leaderboard against a LeaderboardServer run on port 8080: accounts, log-in with
 * the PIN the server gave, the tables, sending unsent totals, and the dialogs for a wrong PIN, a
 * cancelled request and a stopped server. The tests run in name order because later ones use the
 * accounts and scores made by earlier ones. The helpers read the controller's static state by
 * reflection. untilAnswered plays frames and sleeps so the request's worker thread can finish
 * before the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The online leaderboard: the online switch in p is on; the server is the stand-in, on this machine's port 8080. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    static LeaderboardServer server = new LeaderboardServer();

    @BeforeClass
    public static void start() throws Exception {
        // The server runs and online play is switched on before the phone starts the game.
        server.start(8080);
        SaveManager.onlineEnabled = true;
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        // Test d stops the server itself, so a second stop may throw IllegalStateException, which
        // is ignored.
        try {
            server.stop();
        } catch (IllegalStateException stoppedAlready) {
        }
    }

    static int dialog() throws Exception {
        // Element 18 of the controller's static state array names the dialog; here -1 is the
        // online menu, 3 a running request and 7 an error answer.
        return ((int[]) Phone.field(LeaderboardController.class, "state"))[18];
    }

    static String[] items() throws Exception {
        return (String[]) Phone.field(Phone.field(Dialog.class, "screen"), "items");
    }

    static Object title() throws Exception {
        return Phone.field(Phone.field(Dialog.class, "screen"), "title");
    }

    /** Plays frames until the request has run (the keys are back) and its dialog is shown. */
    static void untilAnswered() throws Exception {
        // Waits while the worker thread is set, the menu takes no keys, or state[19] is not 0.
        // Each turn plays 40 ms and sleeps 20 ms of real time so the worker's request can run, for
        // at most 500 turns.
        for (int t = 0; Phone.field(LeaderboardController.class, "worker") != null || !Phone.diva.menu.active
                || ((int[]) Phone.field(LeaderboardController.class, "state"))[19] != 0; t++) {
            Phone.bound(t, 500, "answer to the request");
            Phone.play(40);
            Thread.sleep(20);
        }
        // A few more frames let the answer's dialog be drawn.
        Phone.play(120);
    }

    /** From the main menu to the online menu. */
    static void openOnlineMenu() throws Exception {
        assertEquals(GameEngine.MENU, Phone.engine.state);
        Phone.choose(MenuController.SCORES);
        Phone.play(200);
        assertEquals(-1, dialog());
    }

    /** Chooses a list item with the down key and fire. */
    static void pick(int item) {
        // Down moves the list selection, at most 8 times; fire then chooses the item.
        for (int i = 0; SaveManager.selectedItem != item; i++) {
            Phone.bound(i, 8, "list item " + item);
            Phone.press('8');
        }
        Phone.press('5');
        Phone.play(120);
    }

    /** Types into the text entry: digits, or letters as a keyboard sends them. */
    static void enter(String text) {
        // Deletes with * until the typed label is a prefix of text, then types the rest; with "ax"
        // typed and "ana" wanted, one delete leaves "a" and "na" is typed.
        for (int i = 0; SaveManager.getLabel(0).length() > 0 && !text.startsWith(SaveManager.getLabel(0)); i++) {
            Phone.bound(i, 40, "text to type on");
            Phone.press('*');
        }
        Phone.type(text.substring(SaveManager.getLabel(0).length()));
        Phone.command(Command.OK);
    }

    static void makeAccount(String name, String phone) throws Exception {
        // Item 1 (title string 154) leads by OK to dialog -2, where item 0 opens the name entry
        // (string 150) and then the phone entry (string 172, label 171).
        pick(1);
        assertEquals(ResourceLoader.getString(154), title());
        Phone.command(Command.OK);
        assertEquals(-2, dialog());
        pick(0);
        Phone.command(Command.OK);
        assertEquals(ResourceLoader.getString(150), title());
        enter(name);
        assertEquals(ResourceLoader.getString(172), title());
        assertEquals(ResourceLoader.getString(171), SaveManager.getLabel(0));
        enter(phone);
        untilAnswered();
        // The answer is string 153 with the name filled in, and the server now holds a PIN for
        // that name, which logIn uses.
        assertEquals(ResourceLoader.getFormattedString(153, new String[] { name }), LocalScoresTest.dialogText().replace('\n', ' ').trim());
        assertNotNull(server.pinOf(name));
        Phone.command(Command.OK);
        assertEquals(-1, dialog());
    }

    static void logIn(String pin) throws Exception {
        sendLogIn(pin);
        untilAnswered();
    }

    /**
     * Sends a log-in without waiting for the answer, so test d can cancel it midway.
     */
    static void sendLogIn(String pin) throws Exception {
        pick(1);
        Phone.command(Command.OK);
        pick(1);
        Phone.command(Command.OK);
        assertEquals(ResourceLoader.getString(149), title());
        Phone.command(Command.OK);
        assertEquals(ResourceLoader.getString(151), title());
        enter(pin);
    }

    @Test
    public void a_theOnlineMenuOffersScoresSubmitAndInfoAndBackLeaves() throws Exception {
        openOnlineMenu();
        assertEquals(3, items().length);
        assertEquals(ResourceLoader.getString(142), items()[2]);
        pick(2);
        assertEquals(ResourceLoader.getString(142), title());
        Phone.command(Command.BACK);
        assertEquals(-1, dialog());
        Phone.command(Command.BACK);
        Phone.play(120);
        assertEquals(GameEngine.MENU, Phone.engine.state);
    }

    @Test
    public void ab_aNumberKeyAfterADeleteOrATypedLetterStartsANewLetter() throws Exception {
        openOnlineMenu();
        pick(1);
        Phone.command(Command.OK);
        pick(0);
        Phone.command(Command.OK);
        assertEquals(ResourceLoader.getString(150), title());
        // 2 2: b, 3: d, * deletes it, 3 at once: d again; a typed x, then 3 at once: one more d
        Phone.type("223*3x3");
        assertEquals("bdxd", SaveManager.getLabel(0));
        Phone.command(Command.BACK);
        Phone.command(Command.BACK);
        Phone.play(120);
        assertEquals(GameEngine.MENU, Phone.engine.state);
    }

    @Test
    public void b_aNewAccountLogsInWithItsPinAndSeesTheTables() throws Exception {
        // Scores kept before the account exists, 4000 at level 2 in table 0 and 70 in table -1,
        // are what the tables show after log-in.
        Phone.diva.ranking.submitScore(0, new int[] { 4000, 2 }, "");
        Phone.diva.ranking.submitScore(-1, new int[] { 70 }, "");
        openOnlineMenu();
        makeAccount("ana", "+5550100");
        logIn(server.pinOf("ana"));
        // -3 is the menu after log-in, with three items; item 0 shows table 0 as dialog 4, and OK
        // moves on to the table titled 165 and then the one titled 166.
        assertEquals(-3, dialog());
        assertEquals(3, items().length);
        pick(0);
        assertEquals(4, dialog());
        assertTrue(LocalScoresTest.dialogText(), LocalScoresTest.dialogText().startsWith("1. ana: 4000, 2"));
        Phone.command(Command.OK);
        assertEquals(ResourceLoader.getString(165), title());
        assertTrue(LocalScoresTest.dialogText().startsWith("1. ana: 70"));
        Phone.command(Command.OK);
        assertEquals(ResourceLoader.getString(166), title());
        assertTrue(LocalScoresTest.dialogText().contains(ResourceLoader.getString(160) + ": 70"));
        Phone.command(Command.BACK);
        assertEquals(-3, dialog());
        Phone.command(Command.BACK);
        Phone.command(Command.BACK);
        Phone.play(120);
        assertEquals(GameEngine.MENU, Phone.engine.state);
    }

    @Test
    public void c_withAnAccountSubmitSendsTheNewGamesAndTwoPlayersRank() throws Exception {
        // the name, key and unsent totals are kept in ml
        Phone.diva.ranking.submitScore(-1, new int[] { 30 }, "");
        // A fresh controller reads the unsent 30 and the account name back from storage.
        LeaderboardController restarted = new LeaderboardController();
        restarted.initialize(Phone.diva, Phone.engine, Phone.diva.menu);
        assertEquals(30, restarted.getScoreRow(-1, 0)[0]);
        assertEquals("ana", ((String[]) Phone.field(LeaderboardController.class, "texts"))[1]);
        openOnlineMenu();
        // After log-in the online menu has four items; item 1 sends the unsent total, so the total
        // table shows 70 + 30 = 100.
        assertEquals(4, items().length);
        pick(1);
        untilAnswered();
        assertEquals(-3, dialog());
        pick(1);
        assertTrue(LocalScoresTest.dialogText().startsWith("1. ana: 100"));
        Phone.command(Command.BACK);
        Phone.command(Command.BACK);
        // a second player, better than the first
        pick(2);
        // Item 2 (title 163) and OK leave a three-item menu, ready for another account.
        assertEquals(ResourceLoader.getString(163), title());
        Phone.command(Command.OK);
        assertEquals(3, items().length);
        // The second account's local scores, 9000 at level 4 and 500, rank above the first
        // account's in both tables.
        Phone.diva.ranking.submitScore(0, new int[] { 9000, 4 }, "");
        Phone.diva.ranking.submitScore(-1, new int[] { 500 }, "");
        makeAccount("bob", "+5550111");
        logIn(server.pinOf("bob"));
        pick(0);
        assertTrue(LocalScoresTest.dialogText().startsWith("1. bob: 9000, 4\n2. ana: 4000, 2"));
        Phone.command(Command.OK);
        assertTrue(LocalScoresTest.dialogText().startsWith("1. bob: 500\n2. ana: 100"));
        Phone.command(Command.BACK);
        Phone.command(Command.BACK);
        Phone.command(Command.BACK);
        Phone.play(120);
    }

    @Test
    public void d_aWrongPinAStoppedServerAndCancelEndInTheirDialogs() throws Exception {
        openOnlineMenu();
        pick(2);
        Phone.command(Command.OK);
        // Any PIN other than the account's: 0000, or 1111 if 0000 is its PIN.
        logIn("0000" .equals(server.pinOf("bob")) ? "1111" : "0000");
        assertEquals(7, dialog());
        assertTrue(LocalScoresTest.dialogText().replace('\n', ' ').contains("Unknown name or wrong PIN."));
        Phone.command(Command.BACK);
        assertEquals(-1, dialog());
        // cancel while the server is busy: the keys are back at once, and a log-in with a wrong PIN
        // gets its own answer, not the cancelled one's
        synchronized (server) {
            sendLogIn(server.pinOf("bob"));
            for (int t = 0; dialog() != 3; t++) {
                Phone.bound(t, 500, "busy dialog");
                Phone.play(40);
                Thread.sleep(20);
            }
            Phone.command(Command.CANCEL);
            assertEquals(-1, dialog());
            sendLogIn("0000" .equals(server.pinOf("bob")) ? "1111" : "0000");
        }
        // The answer shown must be the wrong-PIN one, dialog 7, and not a log-in from the
        // cancelled request.
        untilAnswered();
        assertEquals(7, dialog());
        assertTrue(LocalScoresTest.dialogText().replace('\n', ' ').contains("Unknown name or wrong PIN."));
        Phone.command(Command.BACK);
        assertEquals(3, items().length);
        // no server
        server.stop();
        // With nothing on the port, the log-in ends in dialog 7 titled string 147.
        logIn("1234");
        assertEquals(7, dialog());
        assertEquals(ResourceLoader.getString(147), title());
        Phone.command(Command.BACK);
        assertEquals(-1, dialog());
    }
}

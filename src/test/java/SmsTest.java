/*
 * Goes from the main menu into tell-a-friend and checks the whole SMS flow. Given a number,
 * exactly one message is sent, holding the formatted best score and unlock count, and a success
 * dialog leads back to the menu. An empty number gives a failure dialog, BACK returns to the form
 * and cancel returns to the menu. Sent messages are seen through the static list in
 * org.microemu.cldc.sms.Connection. The setup before each test must begin at the menu, so each
 * test has to end there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tell a friend: the SMS switch in p is on; messages go to the stand-in for the phone's messaging. */
public class SmsTest {

    @BeforeClass
    public static void start() throws Exception {
        // Set before Phone.start, so the flag is in place when the MIDlet starts.
        SaveManager.smsEnabled = true;
        Phone.start();
    }

    /** From the main menu to the confirm dialog. */
    @Before
    public void tellAFriend() throws Exception {
        assertEquals(GameEngine.MENU, Phone.engine.state);
        Phone.choose(MenuController.TELL_A_FRIEND);
        Phone.play(200);
        assertEquals(GameEngine.SMS, Phone.engine.state);
        assertEquals(ResourceLoader.getString(126), Phone.field(Phone.field(Dialog.class, "screen"), "title"));
    }

    /**
     * OK on the confirm dialog opens the form. The test waits until the form is shown, then types
     * the number and fires the send command inside onPhone rather than on the test thread.
     */
    static void send(final String number) throws Exception {
        Phone.command(Command.OK);
        Phone.play(200);
        shows(Phone.field(Phone.diva.smsScreen, "form"));
        final TextField field = (TextField) Phone.field(Phone.diva.smsScreen, "phoneField");
        final Command sendCommand = (Command) Phone.field(Phone.diva.smsScreen, "sendCommand");
        Phone.onPhone(new Runnable() {
            public void run() {
                field.setString(number);
                Phone.diva.smsScreen.commandAction(sendCommand, null);
            }
        });
        Phone.play(200);
    }

    /** Waits for the phone to show it (at most 5 s). */
    static void shows(Object shown) throws Exception {
        // Polls every 20 ms and fails after 250 rounds, so about 5 s.
        for (int t = 0; Display.getDisplay(Phone.diva).getCurrent() != shown; t++) {
            Phone.bound(t, 250, "display of " + shown);
            Thread.sleep(20);
        }
    }

    static Object title() throws Exception {
        return Phone.field(Phone.field(Dialog.class, "screen"), "title");
    }

    @Test
    public void theBestScoreGoesToTheNumber() throws Exception {
        // sent is static and keeps earlier messages, so the test counts from its size before
        // sending.
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        send("5550123");
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
        // Text 122 is filled with the best score (table 0, row 0, first column) and the
        // totalUnlocks field.
        String text = ResourceLoader.getFormattedString(122,
                new String[] { "" + Phone.diva.ranking.getScoreRow(0, 0)[0], "" + Phone.field(Phone.diva, "totalUnlocks") });
        assertEquals("5550123: " + text, org.microemu.cldc.sms.Connection.sent.get(sent));
        assertEquals(ResourceLoader.getString(128), title());
        Phone.command(Command.OK);
        Phone.play(200);
        assertEquals(GameEngine.MENU, Phone.engine.state);
    }

    @Test
    public void noNumberFailsBackToTheFormAndCancelLeaves() throws Exception {
        // An empty number makes the connection throw "no number", which the game shows as the
        // failure dialog.
        send("");
        assertEquals(ResourceLoader.getString(130), title());
        String text = LocalScoresTest.dialogText().replace('\n', ' ');
        // Newlines become spaces, so the text is expected to begin with string 131, two spaces,
        // then string 136.
        assertTrue(text, text.startsWith(ResourceLoader.getString(131) + "  " + ResourceLoader.getString(136)));
        Phone.command(Command.BACK);
        Phone.play(200);
        shows(Phone.field(Phone.diva.smsScreen, "form"));
        final Command cancelCommand = (Command) Phone.field(Phone.diva.smsScreen, "cancelCommand");
        Phone.onPhone(new Runnable() {
            public void run() {
                Phone.diva.smsScreen.commandAction(cancelCommand, null);
            }
        });
        Phone.play(200);
        assertEquals(GameEngine.MENU, Phone.engine.state);
        // Cancel leaves the form and puts the game canvas back on the display.
        shows(Phone.engine);
        // BACK on the confirm dialog
        tellAFriend();
        Phone.command(Command.BACK);
        Phone.play(200);
        assertEquals(GameEngine.MENU, Phone.engine.state);
    }
}

/*
 * Runs the MIDlet from the start through to exit. The tests run in name order (a_, b_, c_) and
 * share one started MIDlet, so each begins where the last one ended. The first checks the menu
 * reached after the splash. The second starts a new game, leaves it with BACK and resumes it with
 * Continue. The last exits, which writes save record s and ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet as the phone starts it: splash, main menu, a new game and back, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_startsThroughTheSplashToTheMainMenu() {
        assertEquals(GameEngine.MENU, Phone.engine.state);
        // Only the first count entries are in use, so only those are compared.
        int[] entries = new int[Phone.diva.menu.count];
        System.arraycopy(Phone.diva.menu.entries, 0, entries, 0, entries.length);
        assertArrayEquals(new int[] { MenuController.NEW_GAME, MenuController.SOUND, MenuController.LANGUAGE,
                MenuController.SCORES, MenuController.EXIT }, entries);
    }

    @Test
    public void b_aNewGameShowsItsFirstDialogAndTheLeftSoftkeyLeavesAndContinueComesBack() throws Exception {
        Phone.choose(MenuController.NEW_GAME);
        assertEquals(GameEngine.GAME, Phone.engine.state);
        // A new game opens on screen 2 with dialog 32.
        assertEquals(2, Phone.screen());
        assertEquals(ResourceLoader.getString(32), DialogBox.dialog_message);
        Phone.command(Command.BACK);
        assertEquals(GameEngine.MENU, Phone.engine.state);
        // Once a game has been left, Continue heads the menu.
        assertEquals(MenuController.CONTINUE, Phone.diva.menu.entries[0]);
        Phone.choose(MenuController.CONTINUE);
        assertEquals(2, Phone.screen());
        assertEquals(ResourceLoader.getString(32), DialogBox.dialog_message);
        Phone.press('5');
        Phone.play(200);
        // Fire on the first dialog moves the game to screen 3; BACK then leaves it for the exit
        // test.
        assertEquals(3, Phone.screen());
        Phone.command(Command.BACK);
    }

    @Test
    public void c_exitKeepsTheGameAndEndsTheMidlet() throws Exception {
        // No save record s exists before exit, because the earlier tests only left the game and
        // never exited.
        assertEquals(null, SaveManager.openReader("s"));
        Phone.choose(MenuController.EXIT);
        assertNotNull(SaveManager.openReader("s"));
        SaveManager.closeStreams();
        // After exit the emulator's current MIDlet is no longer this one.
        assertNotSame(Phone.diva, MIDletBridge.getCurrentMIDlet());
    }
}

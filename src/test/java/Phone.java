import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone (one per test JVM), stops the engine's own loop
 * and plays the engine's frames itself, 40 ms each, painting each frame.
 */
final class Phone {

    static Diva diva;
    static GameEngine engine;
    static int now;
    private static Image screen;

    static Diva start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Diva" });
        while (GameMIDlet.getInstance() == null || ((GameMIDlet) GameMIDlet.getInstance()).engine == null) {
            Thread.sleep(20);
        }
        diva = (Diva) GameMIDlet.getInstance();
        engine = diva.engine;
        engine.running = false;
        Thread.sleep(300);
        screen = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        play(2500);
        return diva;
    }

    /** Plays ms of frames. */
    static void play(int ms) {
        for (int t = 0; t < ms; t += 40) {
            now += 40;
            engine.tick(40, now);
            engine.paint(screen.getGraphics());
        }
    }

    /** A key goes down and up (Canvas key codes: '2' up, '4' left, '5' fire, '6' right, '8' down). */
    static void press(int code) {
        engine.keyPressed(code);
        play(40);
        engine.keyReleased(code);
        play(80);
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Plays until the game's dialog is up (at most ms). */
    static void untilDialog(int ms) {
        for (int t = 0; t < ms && !diva.dialogUp; t += 40) {
            play(40);
        }
    }

    /** A field of the game's own, as it stands. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static Object invoke(Object o, String name) throws Exception {
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Moves to a main menu entry with the down key and chooses it with fire. */
    static void choose(int entry) {
        int at = 0;
        while (diva.menu.entries[at] != entry) {
            at++;
        }
        while (SaveManager.score != at) {
            press('8');
        }
        press('5');
        play(200);
    }

    /** From wherever the game is: the main menu, New game, the intro dialogs, to the venue choice. */
    static void newGame() throws Exception {
        if (engine.state != GameEngine.MENU) {
            diva.menu.show(GameEngine.MENU);
        }
        choose(MenuController.NEW_GAME);
        while (screen() != 15 || ((Integer) field(diva, "subState")).intValue() != 1) {
            if (diva.dialogUp) {
                press('5');
            }
            play(200);
        }
    }

    static int screen() throws Exception {
        return ((Integer) field(diva, "screen")).intValue();
    }

    /** The softkey command of that type (Command.OK, BACK, CANCEL, SCREEN) on the screen now. */
    static void command(int type) {
        Command c = null;
        for (int i = 0; i < diva.menu.commands.size(); i++) {
            Command k = (Command) diva.menu.commands.elementAt(i);
            if (k.getCommandType() == type) {
                c = k;
            }
        }
        if (c == null) {
            throw new AssertionError("no command of type " + type);
        }
        engine.commandAction(c, engine);
        play(120);
    }
}

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone (one per test JVM), stops the engine's own loop
 * and plays the engine's frames itself, 40 ms each, painting each frame. Each frame runs on the phone's
 * event thread, as its events do, so that no paint of the phone crosses it.
 */
final class Phone {

    static Diva diva;
    static GameEngine engine;
    static int now;
    private static Image screen;

    static Diva start() throws Exception {
        // The system class loader gives the test the same classes and statics as the MIDlet. The
        // manifest serves as the JAD.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "Diva" });
        if (GameMIDlet.getInstance() == null || GameMIDlet.getInstance().engine == null) {
            throw new AssertionError("the phone did not start the MIDlet");
        }
        diva = (Diva) GameMIDlet.getInstance();
        engine = diva.engine;
        // the engine's own loop ends before the first frame of the test's
        engine.running = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(t.getStackTrace()).contains("GameEngine.run")) {
                t.join(10000);
                if (t.isAlive()) {
                    throw new AssertionError("the engine's loop did not end in 10 s");
                }
            }
        }
        // An off-screen image of the screen's size, so each frame's paint code runs.
        screen = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // 2.5 s of frames to get past the start.
        play(2500);
        return diva;
    }

    /** Runs on the phone's event thread and waits for it to end (at most 10 s), throwing what it threw. */
    static void onPhone(final Runnable job) {
        // Once the MIDlet has ended there is no display left to queue on.
        if (MIDletBridge.getMIDletContext(diva) == null) {
            // the MIDlet has ended, and its display with it: the test's thread plays on
            job.run();
            return;
        }
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the job on the event thread. The latch lets the caller wait, and the
        // array carries back what the job threw.
        Display.getDisplay(diva).callSerially(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the phone did not run it in 10 s; " + seen());
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runtime exceptions and errors are rethrown as they are, so assertion messages survive.
        // Other throwables are wrapped.
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        } else if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** Plays ms of frames. */
    static void play(int ms) {
        // ms rounds up to whole frames: 100 ms plays three frames.
        for (int t = 0; t < ms; t += 40) {
            onPhone(new Runnable() {
                public void run() {
                    // now is the game's clock. It moves 40 ms per frame, so runs never depend on
                    // the wall clock.
                    now += 40;
                    engine.tick(40, now);
                    engine.paint(screen.getGraphics());
                }
            });
        }
    }

    /** A key goes down and up (Canvas key codes: '2' up, '4' left, '5' fire, '6' right, '8' down). */
    static void press(int code) {
        // The key is down for one frame; after the release, two frames let the game take it.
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

    /** Plays until the game's dialog is up; fails after ms. */
    static void untilDialog(int ms) {
        for (int t = 0; !diva.dialogUp; t += 40) {
            bound(t, ms, "dialog");
            play(40);
        }
    }

    /** Fails a wait that has had its bound of turns, saying what it waited for and what the phone shows. */
    static void bound(int turn, int most, String what) {
        if (turn >= most) {
            throw new AssertionError("no " + what + " after " + most + "; " + seen());
        }
    }

    static String seen() {
        try {
            return "engine state " + engine.state + ", game screen " + screen() + ", dialog "
                    + (diva.dialogUp ? "\"" + DialogBox.dialog_message + "\"" : "none") + ", the phone shows "
                    + Display.getDisplay(diva).getCurrent();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** A field of the game's own, as it stands. */
    static Object field(Object o, String name) throws Exception {
        // A Class reads a static field, and any other object reads its own field. Only fields
        // declared on that exact class are found.
        java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    static Object invoke(Object o, String name) throws Exception {
        // Finds only no-argument methods declared on the object's own class.
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Moves to a main menu entry with the down key and chooses it with fire. */
    static void choose(int entry) {
        int at = 0;
        // at is the entry's position in the menu, and the highlight moves down until it gets
        // there.
        while (diva.menu.entries[at] != entry) {
            at++;
        }
        for (int i = 0; SaveManager.selectedItem != at; i++) {
            bound(i, 8, "main menu entry " + entry);
            press('8');
        }
        press('5');
        play(200);
    }

    /** From wherever the game is: the main menu, New game, the intro dialogs, to the venue choice. */
    static void newGame() throws Exception {
        if (engine.state != GameEngine.MENU) {
            onPhone(new Runnable() {
                public void run() {
                    diva.menu.show(GameEngine.MENU);
                }
            });
        }
        choose(MenuController.NEW_GAME);
        // Stops at screen 15 with subState 1. Dialogs on the way are taken with fire.
        for (int i = 0; screen() != 15 || ((Integer) field(diva, "subState")).intValue() != 1; i++) {
            bound(i, 100, "venue choice");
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
        // If the screen has several commands of the type, the last one wins.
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

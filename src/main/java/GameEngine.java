import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// The canvas that runs the current screen: each frame its pending change, its update and its paint;
// keys and commands are handed to it on the game's thread. It also does the screens' default key
// handling: moving in lists, turning pages and text entry into SaveManager.getLabel(0).
public final class GameEngine extends Canvas implements Runnable, CommandListener {

   // Screens
   static final int SPLASH = 0;
   static final int EXIT = 1;
   static final int MENU = 2;
   static final int GAME = 5;
   static final int SMS = 6;
   static final int SCORES = 7;

   // Multi-tap letters of the number keys
   private static final String[] LETTERS = { " 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

   private final GameMIDlet midlet;
   /**
    * Indexed by the screen constants. Only GAME, MENU, SMS and SCORES are filled, by setScreens.
    */
   private final GameScreen[] screens = new GameScreen[8];
   private GameScreen screen;
   int state = SPLASH;
   boolean running = true;
   // While a frame runs, only the frame itself may paint (GameMIDlet.repaintNow)
   volatile boolean ticking;

   // What the current screen shows: 0 a list of itemCount items, 1 a text page, 3 text entry (itemCount 1: digits)
   private int menuKind = -1;
   private int itemCount;
   private int returnItem = -1;
   private int lastKey;
   private int lastKeyTime;
   private int time;

   // Keys (code, game action, 1 down / 0 up) and commands waiting for the game's thread
   private final int[] keys = new int[48];
   private int keyCount;
   private final Command[] commands = new Command[8];
   private int commandCount;

   GameEngine(GameMIDlet midlet) {
      this.midlet = midlet;
      setCommandListener(this);
   }

   void setScreens(GameScreen game, GameScreen menu, GameScreen sms, GameScreen scores) {
      screens[GAME] = game;
      screens[MENU] = menu;
      screens[SMS] = sms;
      screens[SCORES] = scores;
   }

   public void run() {
      long startTime = System.currentTimeMillis();
      int last = 0;
      while (running) {
         int now = (int) (System.currentTimeMillis() - startTime);
         try {
            tick(now - last, now);
         } catch (Exception e) {
            e.printStackTrace();
         }
         last = now;
         repaint();
         serviceRepaints();
         // Aims at a 30 ms frame less the time the tick and paint took, with at least 1 ms of
         // sleep. Example: 12 ms of work leaves 18.
         int rest = 30 - (int) (System.currentTimeMillis() - startTime - now);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   // One frame of the current screen
   void tick(int elapsed, int now) {
      // The finally clears the flag even when the frame throws, so painting is not blocked for
      // good.
      ticking = true;
      try {
         frame(elapsed, now);
      } finally {
         ticking = false;
      }
   }

   private void frame(int elapsed, int now) {
      time = now;
      if (state == SPLASH) {
         // While the splash shows, keys go to the game screen.
         takeKeys(screens[GAME]);
         if (!midlet.updateSplash(elapsed, now)) {
            midlet.unloadAssets();
            openScreen(MENU);
         }
         return;
      }
      takeKeys(screen);
      Command c;
      while ((c = nextCommand()) != null)
         screen.onCommand(c);
      screen.runPending();
      // The game screen hands on to the screen it names (SaveManager.getNextScreen)
      if (state == GAME && SaveManager.getNextScreen() != GAME) {
         int next = SaveManager.getNextScreen();
         // The request is cleared before the switch so the hand-off runs only once.
         SaveManager.setNextScreen(GAME);
         openScreen(next);
      }
      screen.update(elapsed, now);
   }

   private void takeKeys(GameScreen to) {
      // Copies and empties the queue under the lock, then dispatches outside it, so keyPressed on
      // the UI thread never waits for a handler.
      int[] k = new int[keys.length];
      int n;
      synchronized (keys) {
         n = keyCount;
         System.arraycopy(keys, 0, k, 0, n);
         keyCount = 0;
      }
      for (int i = 0; i < n; i += 3) {
         if (k[i + 2] == 1)
            to.onKeyDown(k[i], k[i + 1]);
         else
            to.onKeyUp(k[i], k[i + 1]);
      }
   }

   private Command nextCommand() {
      // Commands share the keys lock with the key queue.
      synchronized (keys) {
         if (commandCount == 0)
            return null;
         Command c = commands[0];
         // First in, first out: the rest move down one place.
         System.arraycopy(commands, 1, commands, 0, --commandCount);
         return c;
      }
   }

   // Opens a screen: it is told it is entered (onEnter)
   public void openScreen(int s) {
      if (s == EXIT) {
         midlet.exit();
         return;
      }
      // The old screen's commands and menu kind go before onEnter, so the new screen sets its own
      // through showMenu.
      midlet.menu.clear();
      menuKind = -1;
      state = s;
      screen = screens[s];
      screen.onEnter();
      // Applied after onEnter, which rebuilds the menu and selects item 0.
      if (s == MENU && returnItem >= 0) {
         midlet.menu.select(returnItem);
         returnItem = -1;
      }
   }

   // The screen to go back to and the main menu entry that is chosen there
   public void setReturnScreen(int s, int item) {
      returnItem = s == MENU ? item : -1;
   }

   // What the screen shows and its commands: see menuKind
   public void showMenu(int kind, int count, Command[] cmds) {
      menuKind = kind;
      itemCount = count;
      lastKey = 0;
      for (int i = 0; cmds != null && i < cmds.length; i++)
         midlet.menu.addCommand(cmds[i], null);
      if (kind == 3)
         Dialog.setText(SaveManager.getLabel(0) + "_");
   }

   // The per-frame default: a multi-tap letter is taken after a second
   public void handleUpdate(int elapsed, int now) {
      if (now - lastKeyTime > 1000)
         lastKey = 0;
   }

   // The default for a key that went down: move in a list, turn a page, or enter text
   public void handleKeyDown(int code, int action) {
      if (menuKind == 3) {
         String s = SaveManager.getLabel(0);
         if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            if (itemCount == 1) {
               // KEY_NUM0 to KEY_NUM9 are the codes of the characters '0' to '9', so the cast
               // appends the digit.
               s += (char) code;
            } else {
               String letters = LETTERS[code - KEY_NUM0];
               // The same key within a second cycles through its letters. Example: key 2 pressed
               // five times gives a, b, c, 2, a.
               int i = code == lastKey && time - lastKeyTime <= 1000 ? letters.indexOf(s.charAt(s.length() - 1)) + 1 : -1;
               s = i < 0 ? s + letters.charAt(0) : s.substring(0, s.length() - 1) + letters.charAt(i % letters.length());
               lastKey = code;
               lastKeyTime = time;
            }
         } else if (code == KEY_STAR && s.length() > 0) {
            s = s.substring(0, s.length() - 1);
            lastKey = 0;
         } else if (code > KEY_NUM9 && itemCount == 0) {
            s += (char) code;
            lastKey = 0;
         }
         SaveManager.setLabel(0, s);
         Dialog.setText(s + "_");
         return;
      }
      // Keys 2 and 8 move like up and down.
      int d = action == UP || code == KEY_NUM2 ? -1 : action == DOWN || code == KEY_NUM8 ? 1 : 0;
      if (menuKind == 0 && itemCount > 0)
         SaveManager.selectedItem = (SaveManager.selectedItem + d + itemCount) % itemCount;
      else if (menuKind == 1)
         Dialog.page(d);
   }

   // BACK or CANCEL while text is entered: the last character goes
   public void handleCommand(Command c) {
      String s = SaveManager.getLabel(0);
      if (menuKind == 3 && s.length() > 0) {
         SaveManager.setLabel(0, s.substring(0, s.length() - 1));
         lastKey = 0;
         Dialog.setText(SaveManager.getLabel(0) + "_");
      }
   }

   protected void paint(Graphics g) {
      if (ticking)
         return;
      if (state == SPLASH)
         midlet.paintSplash(g);
      else if (screen != null)
         screen.paintScreen(g, true);
      midlet.menu.paintIcon(g);
   }

   protected void keyPressed(int code) {
      queueKey(code, 1);
   }

   protected void keyReleased(int code) {
      queueKey(code, 0);
   }

   private void queueKey(int code, int down) {
      int action = 0;
      try {
         // getGameAction can throw for a code it does not know; the action is then 0.
         action = getGameAction(code);
      } catch (Exception e) {
      }
      synchronized (keys) {
         // Keys are dropped while the menu is inactive.
         if (midlet.menu.active && keyCount < keys.length) {
            keys[keyCount++] = code;
            keys[keyCount++] = action;
            keys[keyCount++] = down;
         }
      }
   }

   public void commandAction(Command c, Displayable d) {
      synchronized (keys) {
         // Commands beyond 8 waiting are dropped.
         if (commandCount < commands.length)
            commands[commandCount++] = c;
      }
   }

   // Hidden while playing (a call, another application): back to the menu
   protected void hideNotify() {
      if (state == GAME)
         midlet.quitToMenu();
   }
}

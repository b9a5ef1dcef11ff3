/*
 * Base MIDlet that builds the engine, the main menu, the SMS screen and the leaderboard once, and
 * wires them as the engine's screens with the subclass itself as the game screen. startApp then
 * starts the engine's thread. The constructor restores the language and sound options, choosing a
 * locale on the first start, before startApp runs. The subclass supplies the game's hooks, which
 * startApp, the engine and the menu call at fixed points.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet base of the game: it loads the resources and the player's options, joins the engine,
// the main menu, the high scores and the SMS screen, and calls the game's hooks.
public abstract class GameMIDlet extends MIDlet {

   public static int screenWidth;
   public static int screenHeight;
   private static GameMIDlet instance;

   public SoundPlayer soundPlayer = new SoundPlayer();
   public MenuController menu;
   public SmsScreen smsScreen = new SmsScreen();
   public LeaderboardController ranking;
   GameEngine engine;

   protected GameMIDlet() {
      instance = this;
      // A missing or unreadable options record counts as the first start.
      boolean firstStart = !loadOptions();
      ResourceLoader.init();
      int locale;
      if (firstStart && (locale = ResourceLoader.findLocale()) >= 0) {
         SaveManager.setSlotValue(2, locale);
         ResourceLoader.loadLocale(locale);
      }
      ranking = new LeaderboardController();
   }

   public static GameMIDlet getInstance() {
      return instance;
   }

   // Paints the current screen at once (the loading bar while a screen loads)
   public void repaintNow() {
      // paint returns at once while ticking is set, so the flag is lowered for this synchronous
      // repaint and then restored.
      boolean ticking = engine.ticking;
      engine.ticking = false;
      engine.repaint();
      engine.serviceRepaints();
      engine.ticking = ticking;
   }

   protected void startApp() {
      // startApp runs again after a pause; returning here keeps one engine and one thread.
      if (engine != null)
         return;
      engine = new GameEngine(this);
      screenWidth = engine.getWidth();
      screenHeight = engine.getHeight();
      menu = new MenuController(this, engine);
      // The subclass must itself implement GameScreen, or this cast throws.
      engine.setScreens((GameScreen) this, menu, smsScreen, ranking);
      smsScreen.setup(this, engine, menu);
      ranking.initialize(this, engine, menu);
      initGame();
      toggleSound();
      loadAssets();
      Display.getDisplay(this).setCurrent(engine);
      new Thread(engine).start();
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      // Saving is skipped unless SaveManager.getCount(10) is 0, the same test that offers CONTINUE
      // in the main menu.
      if (SaveManager.getCount(10) == 0) {
         saveSettings();
         saveGame();
      }
      soundPlayer.stop();
      // Ends the engine's loop after its current frame.
      if (engine != null)
         engine.running = false;
   }

   void exit() {
      // notifyDestroyed does not call destroyApp, so saving and stopping happen here first.
      destroyApp(true);
      notifyDestroyed();
   }

   // The player's options: language (slot 2) and sound (slot 3), in record store "o"
   private boolean loadOptions() {
      DataInputStream is = SaveManager.openReader("o");
      try {
         // Slot 2 then slot 3, one byte each; saveOptions writes them in the same order.
         SaveManager.setSlotValue(2, is.readByte());
         SaveManager.setSlotValue(3, is.readByte());
         SaveManager.closeStreams();
         return true;
      } catch (Exception e) {
         SaveManager.closeStreams();
         return false;
      }
   }

   void saveOptions() {
      DataOutputStream os = SaveManager.openWriter("o");
      try {
         os.writeByte(SaveManager.getSlotValue(2));
         os.writeByte(SaveManager.getSlotValue(3));
         SaveManager.closeStreams();
      } catch (Exception e) {
      }
   }

   // The game's hooks
   protected abstract void initGame();

   protected abstract void quitToMenu();

   protected abstract void loadSettings();

   protected abstract void saveSettings();

   protected abstract void saveGame();

   protected abstract void loadGame();

   protected abstract void loadAssets();

   protected abstract void unloadAssets();

   // False when the splash is done
   protected abstract boolean updateSplash(int elapsed, int time);

   protected abstract void paintSplash(Graphics g);

   protected abstract void toggleSound();

   protected abstract void paintBackground(Graphics g);

   public abstract int[][] getLevelTable();

   public abstract String formatLabel(int table, int column, int value);
}

/*
 * Builds the main menu from the entries allowed now, shows it as a Dialog list and acts on the
 * chosen row in runPending. The engine calls runPending after passing on keys and commands. Fire,
 * key 5 or any command but Back only set the chosen flag, and other keys go to the engine's list
 * movement. The language entry refills the same list with locale names, flagged by languages,
 * until a choice or Back rebuilds the main menu. Commands it adds are kept so clear can remove
 * them from the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main menu, and the command bar of the game's canvas.
public final class MenuController implements GameScreen {

   // Main menu entries
   static final int CONTINUE = 0;
   static final int NEW_GAME = 1;
   static final int SOUND = 2;
   static final int LANGUAGE = 3;
   static final int SCORES = 4;
   static final int TELL_A_FRIEND = 5;
   static final int EXIT = 6;

   private final GameMIDlet midlet;
   private final GameEngine engine;
   // Off while a Form or a network request has the screen: the player's keys don't reach the game
   volatile boolean active = true;
   final Vector commands = new Vector();
   private Command iconCommand;
   private Image icon;
   /**
    * Maps each shown row to its entry constant; rows shift when CONTINUE or TELL_A_FRIEND is left
    * out.
    */
   final int[] entries = new int[7];
   int count;
   private boolean languages;
   private boolean chosen;
   private Command back;

   MenuController(GameMIDlet midlet, GameEngine engine) {
      this.midlet = midlet;
      this.engine = engine;
   }

   // Opens a screen of the engine (2: the main menu)
   public void show(int screen) {
      engine.openScreen(screen);
   }

   public void addCommand(Command c, Image image) {
      engine.addCommand(c);
      commands.addElement(c);
      if (image != null) {
         // Only the last command given an image keeps the icon.
         icon = image;
         iconCommand = c;
      }
   }

   public void removeCommand(Command c) {
      if (c == null)
         return;
      engine.removeCommand(c);
      commands.removeElement(c);
      if (c == iconCommand)
         icon = null;
   }

   void clear() {
      // removeCommand drops the element, so the vector shrinks to empty.
      while (!commands.isEmpty())
         removeCommand((Command) commands.lastElement());
   }

   public void setActive(boolean on) {
      active = on;
      if (on)
         Display.getDisplay(midlet).setCurrent(engine);
   }

   void paintIcon(Graphics g) {
      if (icon != null)
         g.drawImage(icon, 0, GameMIDlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
   }

   // Highlights a main menu entry
   void select(int entry) {
      // An entry that is not shown leaves the selection as it was.
      for (int i = 0; i < count; i++)
         if (entries[i] == entry)
            SaveManager.selectedItem = i;
   }

   // The menu is entered
   public void onEnter() {
      clear();
      languages = false;
      count = 0;
      if (SaveManager.getCount(10) == 0)
         entries[count++] = CONTINUE;
      entries[count++] = NEW_GAME;
      entries[count++] = SOUND;
      entries[count++] = LANGUAGE;
      entries[count++] = SCORES;
      if (SaveManager.smsEnabled)
         entries[count++] = TELL_A_FRIEND;
      entries[count++] = EXIT;
      String[] labels = new String[count];
      for (int i = 0; i < count; i++)
         labels[i] = ResourceLoader.getString(entries[i] == SOUND ? 11 + SaveManager.getSlotValue(3) : entries[i] < SOUND ? 9 + entries[i] : 10 + entries[i]);
      open(SaveManager.title, labels);
      engine.showMenu(0, count, new Command[] { new Command(ResourceLoader.getString(4), Command.OK, 1) });
   }

   private void open(String title, String[] labels) {
      // One row per label plus one for the title, plus 8: with font height 14 and 6 labels h is
      // 106, and Dialog's rows, (106 - 4 - 16) / 14, come to exactly 6.
      int h = Font.getDefaultFont().getHeight() * (labels.length + 1) + 8;
      // Shift binds looser than minus, so y is (screenHeight - h) / 2; the box keeps a 16-pixel
      // margin each side.
      Dialog.show(labels.length, null, title, 16, GameMIDlet.screenHeight - h >> 1, 0, GameMIDlet.screenWidth - 32, h, null);
      for (int i = 0; i < labels.length; i++)
         Dialog.addItem(i, null, labels[i], 0);
      SaveManager.selectedItem = 0;
   }

   // Runs the chosen entry
   public void runPending() {
      if (!chosen)
         return;
      chosen = false;
      int i = SaveManager.selectedItem;
      // In the language list the row is the locale index; it is stored, loaded and saved before
      // the main menu returns with LANGUAGE highlighted.
      if (languages) {
         SaveManager.setSlotValue(2, i);
         ResourceLoader.loadLocale(i);
         midlet.saveOptions();
         onEnter();
         select(LANGUAGE);
         return;
      }
      switch (entries[i]) {
         case CONTINUE:
         case NEW_GAME:
            // Slot 9 is 1 for CONTINUE and 0 for NEW_GAME; TELL_A_FRIEND also opens the game
            // screen, but with slot 10 at 1.
            SaveManager.setSlotValue(9, entries[i] == CONTINUE ? 1 : 0);
            SaveManager.setSlotValue(10, 0);
            engine.openScreen(GameEngine.GAME);
            break;
         case SOUND:
            SaveManager.setSlotValue(3, 1 - SaveManager.getSlotValue(3));
            midlet.toggleSound();
            midlet.saveOptions();
            onEnter();
            select(SOUND);
            break;
         case LANGUAGE:
            clear();
            languages = true;
            String[] names = ResourceLoader.getLocaleNames();
            open(ResourceLoader.getString(13), names);
            SaveManager.selectedItem = SaveManager.getSlotValue(2);
            // Kept so onCommand can tell Back from OK.
            back = new Command(ResourceLoader.getString(7), Command.BACK, 1);
            engine.showMenu(0, names.length, new Command[] { new Command(ResourceLoader.getString(4), Command.OK, 1), back });
            break;
         case SCORES:
            SaveManager.setSlotValue(11, 1);
            engine.openScreen(GameEngine.SCORES);
            break;
         case TELL_A_FRIEND:
            SaveManager.setSlotValue(10, 1);
            engine.openScreen(GameEngine.GAME);
            break;
         default:
            engine.openScreen(GameEngine.EXIT);
            break;
      }
   }

   public void update(int elapsed, int time) {
      engine.handleUpdate(elapsed, time);
   }

   public void paintScreen(Graphics g, boolean animate) {
      midlet.paintBackground(g);
      Dialog.draw(g);
   }

   public void onKeyDown(int code, int action) {
      if (code == Canvas.KEY_NUM5 || action == Canvas.FIRE)
         chosen = true;
      else
         engine.handleKeyDown(code, action);
   }

   public void onKeyUp(int code, int action) {
   }

   public void onCommand(Command c) {
      if (c == back) {
         onEnter();
         select(LANGUAGE);
      } else {
         chosen = true;
      }
   }
}

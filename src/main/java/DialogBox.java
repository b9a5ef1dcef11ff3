import javax.microedition.lcdui.Graphics;

// The game's message box (Diva): paged text in a box that the game frames itself.
// It keeps its own text apart from the screens' Dialog, so a game comes back to the message it left.
public final class DialogBox {

   public static boolean dialog_active;
   public static String dialog_message;
   private static final Dialog box = new Dialog();

   // A box at x, y of w by h; align 0 left, 1 centred; colours[0] the text's
   public static void showDialog(int x, int y, int w, int h, int align, int spacing, int[] colours) {
      box.place(x, y, w, h, colours[0], align);
      dialog_active = true;
   }

   public static void updateDialog(String message) {
      dialog_message = message;
      box.wrap(message);
   }

   // 0 keeps the page, 1 the next page, -1 the previous one
   public static void updateDialog(int direction) {
      box.turn(direction);
   }

   public static boolean isLastPage() {
      return box.lastPage();
   }

   public static void hideDialog() {
      dialog_active = false;
   }

   public static void drawDialog(Graphics g) {
      if (dialog_active)
         box.paint(g);
   }
}

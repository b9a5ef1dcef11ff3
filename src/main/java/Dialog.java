/*
 * Lays out and paints a box showing either wrapped, paged text or a list of items. The static
 * methods drive one shared instance, while DialogBox keeps its own and calls place, wrap, turn,
 * lastPage and paint directly. place resets the box and opens it, and wrap rebuilds the lines at
 * page 0. turn and lastPage page by the rows that fit the height, and paint draws the result,
 * taking a list's highlighted row from SaveManager.selectedItem.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screens' dialog: a titled box with paged text, or a list of items (the chosen one is SaveManager.selectedItem).
// Texts break lines at the two characters \n and wrap at the box's width.
public final class Dialog {

   private static final Dialog screen = new Dialog();

   private boolean open;
   private boolean framed;
   private int x, y, w, h;
   private int colour = 0xFFFFFF;
   private int align;
   private String title;
   private String footer;
   private Vector lines = new Vector();
   private int page;
   private String[] items;

   Dialog() {
   }

   // A text dialog over the screen; width and height -1 take the screen's
   public static void show(Image icon, String title, int x, int y, int style, int width, int height, String footer) {
      show(0, icon, title, x, y, style, width, height, footer);
   }

   // A list of itemCount items, filled by addItem
   public static void show(int itemCount, Image icon, String title, int x, int y, int style, int width, int height, String footer) {
      // place runs first because it clears framed, title, footer and items; the fields set after
      // it would otherwise be wiped.
      screen.place(x, y, width < 0 ? GameMIDlet.screenWidth : width, height < 0 ? GameMIDlet.screenHeight : height, 0xFFFFFF, 0);
      screen.framed = true;
      screen.title = title;
      screen.footer = footer;
      SaveManager.dialogFooter = footer;
      // Zero or fewer items leaves items null, which sends paint down the text path.
      screen.items = itemCount > 0 ? new String[itemCount] : null;
      screen.wrap("");
   }

   public static void addItem(int index, Image icon, String text, int flags) {
      screen.items[index] = text;
   }

   public static void setText(String text) {
      screen.wrap(text);
   }

   // Turns the page: 1 next, -1 previous
   public static void page(int direction) {
      screen.turn(direction);
   }

   public static void draw(Graphics g) {
      screen.paint(g);
   }

   // The dialog is laid out: it shows from the page given
   public static void close(int page) {
      // Paging restarts from 0 so turn clamps the requested page into range: 5 with three pages
      // lands on 2.
      screen.page = 0;
      screen.turn(page);
   }

   void place(int x, int y, int w, int h, int colour, int align) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.colour = colour & 0xFFFFFF;
      this.align = align;
      framed = false;
      title = footer = null;
      items = null;
      open = true;
   }

   // Breaks the text into the lines that fit the box
   void wrap(String text) {
      Font font = Font.getDefaultFont();
      if (text == null)
         text = "";
      lines.removeAllElements();
      page = 0;
      int start = 0;
      // The <= lets an empty text, or one ending in the separator, add a final empty line, since
      // start then equals the length.
      while (start <= text.length()) {
         int end = text.indexOf("\\n", start);
         if (end < 0)
            end = text.length();
         String para = text.substring(start, end);
         do {
            int n = para.length();
            // Shrinks n to the last space before it, or by one character when no space lies past
            // index 0, until the prefix fits the width less 4 pixels each side.
            while (n > 0 && font.stringWidth(para.substring(0, n)) > w - 8) {
               int space = para.lastIndexOf(' ', n - 1);
               n = space > 0 ? space : n - 1;
            }
            // A character wider than the box still takes one character, so every pass shortens the
            // paragraph and the loop ends.
            if (n == 0)
               n = Math.min(1, para.length());
            lines.addElement(para.substring(0, n));
            para = para.substring(n).trim();
         } while (para.length() > 0);
         start = end + 2;
      }
   }

   private int linesPerPage() {
      int fh = Font.getDefaultFont().getHeight();
      // Height less 4 pixels, the title bar (font height + 2) and a footer row, in whole rows and
      // at least 1: h 100, font 14, title and footer give (100 - 4 - 16 - 14) / 14 = 4.
      return Math.max(1, (h - 4 - (title != null ? fh + 2 : 0) - (footer != null && footer.length() > 0 ? fh : 0)) / fh);
   }

   void turn(int direction) {
      // The last page is (lines - 1) / rows: 9 lines at 4 rows allow pages 0 to 2.
      page = Math.max(0, Math.min(page + direction, (lines.size() - 1) / linesPerPage()));
   }

   boolean lastPage() {
      return (page + 1) * linesPerPage() >= lines.size();
   }

   void paint(Graphics g) {
      if (!open)
         return;
      Font font = Font.getDefaultFont();
      int fh = font.getHeight();
      int ty = y + 2;
      g.setFont(font);
      g.setClip(x, y, w, h);
      if (framed) {
         g.setColor(0x3A000E);
         g.fillRect(x + 1, y + 1, w - 2, h - 2);
         g.setColor(0xA963EB);
         g.drawRect(x, y, w - 1, h - 1);
      }
      if (title != null) {
         g.setColor(0xA963EB);
         g.fillRect(x, y, w, fh + 2);
         g.setColor(0xFFFFFF);
         g.drawString(title, x + (w >> 1), ty, Graphics.TOP | Graphics.HCENTER);
         ty += fh + 2;
      }
      int rows = linesPerPage();
      if (items != null) {
         // Scrolls so the selected row is the bottom one once it passes the first screenful: with
         // 4 rows and item 6 selected, items 3 to 6 show.
         int first = Math.max(0, SaveManager.selectedItem - rows + 1);
         for (int i = first; i < items.length && i < first + rows; i++, ty += fh) {
            if (i == SaveManager.selectedItem) {
               g.setColor(0xDE1971);
               g.fillRect(x + 2, ty, w - 4, fh);
            }
            g.setColor(0xFFFFFF);
            g.drawString(items[i] == null ? "" : items[i], x + 4, ty, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         g.setColor(colour);
         for (int i = page * rows; i < lines.size() && i < (page + 1) * rows; i++, ty += fh) {
            String line = (String) lines.elementAt(i);
            if (align == 1)
               g.drawString(line, x + (w >> 1), ty, Graphics.TOP | Graphics.HCENTER);
            else
               g.drawString(line, x + 4, ty, Graphics.TOP | Graphics.LEFT);
         }
         if (!lastPage())
            g.drawString("...", x + w - 4, y + h - fh, Graphics.TOP | Graphics.RIGHT);
      }
      if (footer != null && footer.length() > 0) {
         g.setColor(0xFFFFFF);
         g.drawString(footer, x + (w >> 1), y + h - fh - 1, Graphics.TOP | Graphics.HCENTER);
      }
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
   }
}

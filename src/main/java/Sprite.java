/*
 * Parses a sprite resource into frames, labels, animations and points, and keeps the parsed data
 * in a static cache by id so sprites of one resource share it. clearCache drops all but the
 * resources marked shared. Each instance keeps its own animation, time and frame. setAnimation and
 * update pick the frame by walking the animation's frame and duration steps, and paint draws that
 * frame's rectangle offset from the given point.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite read from a resource: frames, animations and points.
// The game's art is missing: each frame is a plain rectangle of its colour, with an optional label.
public final class Sprite {

   // Parsed resources by id, and whether a resource stays when the cache is cleared
   private static Object[][] cache = new Object[156][];
   private static boolean[] shared = new boolean[156];
   private static Image blank;

   public int frame;
   public int animation;
   private int[][] frames;   // colour, offset x, offset y, width, height
   private String[] labels;
   private int[][] anims;    // frame, ms, frame, ms ...
   private int[][] points;   // frame, x, y
   private boolean loop = true;
   private int time;

   public Sprite(int kind, int resourceId) {
      // The low 15 bits index the cache; -1 means no resource and gives an empty sprite.
      int id = resourceId & 0x7fff;
      Object[] data = resourceId == -1 ? null : cache[id];
      if (data == null && resourceId != -1) {
         data = load(resourceId);
         cache[id] = data;
         // Only a load marks a resource shared; a kind 1 request that finds it already cached
         // leaves the flag as it was.
         shared[id] |= kind == 1;
      }
      // A failed load is cached as null, so the next request tries again.
      if (data == null) {
         data = new Object[] { new int[0][], new String[0], new int[0][], new int[0][] };
      }
      frames = (int[][]) data[0];
      labels = (String[]) data[1];
      anims = (int[][]) data[2];
      points = (int[][]) data[3];
   }

   private static Object[] load(int resourceId) {
      try {
         DataInputStream is = ResourceLoader.openStream(resourceId);
         int[][] f = new int[is.readUnsignedByte()][];
         String[] l = new String[f.length];
         for (int i = 0; i < f.length; i++) {
            // Each frame is read as width, height and offsets, then colour and label, and stored
            // as colour, offsets, width, height.
            int w = is.readShort(), h = is.readShort(), ox = is.readShort(), oy = is.readShort();
            f[i] = new int[] { is.readInt(), ox, oy, w, h };
            l[i] = is.readUTF();
         }
         int[][] a = new int[is.readUnsignedByte()][];
         for (int i = 0; i < a.length; i++) {
            // A step count, then a frame byte and a duration short for each step.
            a[i] = new int[is.readUnsignedByte() * 2];
            for (int j = 0; j < a[i].length; j += 2) {
               a[i][j] = is.readUnsignedByte();
               a[i][j + 1] = is.readShort();
            }
         }
         int[][] p = new int[is.readUnsignedByte()][];
         for (int i = 0; i < p.length; i++)
            p[i] = new int[] { is.readUnsignedByte(), is.readShort(), is.readShort() };
         is.close();
         return new Object[] { f, l, a, p };
      } catch (Exception e) {
         return null;
      }
   }

   // The blank placeholder that stands for missing images
   public static void loadShared() {
      // 16 by 16 pixels of zero with alpha on, so fully transparent.
      blank = Image.createRGBImage(new int[16 * 16], 16, 16, true);
   }

   // Forgets the sprites of the last screen; the shared ones (kind 1) stay
   public static void clearCache() {
      for (int i = 0; i < cache.length; i++)
         if (!shared[i])
            cache[i] = null;
   }

   public static Image loadImage(int resourceId) {
      try {
         byte[] bytes = ResourceLoader.loadBytes(resourceId);
         return Image.createImage(bytes, 0, bytes.length);
      } catch (Exception e) {
         return blank;
      }
   }

   public int getWidth() {
      // Size always comes from frame 0, whatever frame is current.
      return frames.length > 0 ? frames[0][3] : 0;
   }

   public int getHeight() {
      return frames.length > 0 ? frames[0][4] : 0;
   }

   public int getOffsetX() {
      return frame < frames.length ? frames[frame][1] : 0;
   }

   public int getOffsetY() {
      return frame < frames.length ? frames[frame][2] : 0;
   }

   public int[][] getPoints() {
      return points;
   }

   public int[][] getFrames() {
      return frames;
   }

   public void setFrame(int f) {
      frame = f;
   }

   public void paint(Graphics g, int x, int y) {
      if (frame >= frames.length)
         return;
      int[] f = frames[frame];
      x -= f[1];
      y -= f[2];
      g.setColor(f[0]);
      g.fillRect(x, y, f[3], f[4]);
      if (labels[frame].length() > 0) {
         // Light colours get black text: 0xFFFF00 sums to 510, which is above 384.
         g.setColor((f[0] & 0xff) + (f[0] >> 8 & 0xff) + (f[0] >> 16 & 0xff) > 384 ? 0 : 0xffffff);
         g.drawString(labels[frame], x + (f[3] >> 1), y + (f[4] >> 1) - (g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
      }
   }

   public void setAnimation(int a) {
      setAnimation(a, true, false);
   }

   // Plays animation a, looped or once; from its start when restart is set or it is another one
   public void setAnimation(int a, boolean loop, boolean restart) {
      // Picking the same animation without restart keeps its time and only changes loop; update(0)
      // sets the frame at once.
      if (restart || a != animation) {
         animation = a;
         time = 0;
      }
      this.loop = loop;
      update(0);
   }

   public void update(int delta) {
      time += delta;
      if (animation >= anims.length)
         return;
      int[] steps = anims[animation];
      int duration = getDuration();
      // Steps of frame 3 for 100 ms and frame 4 for 200 ms last 300 ms. At time 350 looping gives
      // t 50 and frame 3, while playing once clamps t to 299 and holds frame 4.
      int t = duration == 0 ? 0 : loop ? time % duration : Math.min(time, duration - 1);
      for (int j = 0; j < steps.length; j += 2) {
         frame = steps[j];
         t -= steps[j + 1];
         if (t < 0)
            break;
      }
   }

   public boolean isFinished() {
      // A looping animation never finishes.
      return !loop && time >= getDuration();
   }

   public int getDuration() {
      int d = 0;
      if (animation < anims.length)
         for (int j = 1; j < anims[animation].length; j += 2)
            d += anims[animation][j];
      return d;
   }
}

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's sounds (WAV resources) through MMAPI, one at a time.
public final class SoundPlayer {

   public boolean enabled = true;
   private Player player;

   // Plays a sound resource, loops times (-1: for ever); a sound the phone can't play is skipped
   public void play(int resourceId, int loops) {
      stop();
      if (!enabled)
         return;
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadBytes(resourceId)), "audio/x-wav");
         player.setLoopCount(loops);
         player.start();
      } catch (Exception e) {
         stop();
      }
   }

   public void stop() {
      if (player != null) {
         try {
            player.close();
         } catch (Exception e) {
         }
         player = null;
      }
   }

   public void setEnabled(boolean on) {
      enabled = on;
      if (!on)
         stop();
   }
}

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
   public Player player;
   public static int playedTimes;

   public SoundPlayer(String path, String format, boolean loop) {
      try {
         player = Manager.createPlayer(this.getClass().getResourceAsStream(path), format);
         player.realize();
         player.prefetch();
         if (loop) {
            player.setLoopCount(-1);
         } else {
            player.setLoopCount(1);
         }

         path = null;
      } catch (Exception e) {
      }

   }

   public void play(boolean silent) {
      playedTimes = 0;
      if (this.player != null) {
         if (!silent) {
            try {
               this.player.start();
            } catch (Exception e) {
            }

         }
      }
   }

   public void stop() {
      if (this.player != null) {
         try {
            this.player.stop();
         } catch (Exception e) {
         }

      }
   }
}

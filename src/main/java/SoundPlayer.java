import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music: one MIDI track plays at a time. Where the device has no audio the player fails and the
 * game goes on silently.
 */
public final class SoundPlayer {
   private static final Hashtable sounds = new Hashtable();
   private static boolean enabled;
   private static Player player;

   public static synchronized void setEnabled(boolean on) {
      enabled = on;
      if(!on) {
         silence();
      }
   }

   public static synchronized boolean isEnabled() {
      return enabled;
   }

   /**
    * Stops the current track and plays sound id; loops -1 repeats it forever.
    */
   public static synchronized void play(int id, int loops) {
      byte[] data = (byte[])sounds.get(new Integer(id));
      if(!enabled || data == null) {
         return;
      }

      silence();
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
         player.setLoopCount(loops);
         player.start();
      } catch (Exception e) {
         silence();
      }
   }

   public static synchronized void silence() {
      if(player != null) {
         try {
            player.stop();
         } catch (Exception e) {
            ;
         }

         player.close();
         player = null;
      }
   }

   public static void stop() {
      silence();
   }

   public static synchronized void loadSound(byte[] data, int id) {
      sounds.put(new Integer(id), data);
   }
}

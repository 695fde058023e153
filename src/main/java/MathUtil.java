import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The game's resource manager. Texts come from /text/xx.txt (lines "id=text"), the language list
 * from /text/languages.txt (lines "Name;xx"), sprite metrics from /sprites.txt (lines
 * "id width height anchorX anchorY") and raw data from /data/id.bin. Sprites have no art: each is
 * drawn as a plain box of its size.
 */
public final class MathUtil {
   private static Hashtable texts;
   private static Hashtable sprites;
   private static String[] languageList;
   private static final Hashtable data = new Hashtable();

   public static synchronized String text(int id) {
      if(texts == null) {
         setLanguage(0);
      }

      String text = (String)texts.get(new Integer(id));
      return text == null ? "" : text;
   }

   /**
    * Replaces {0}, {1}, .. by params[0], params[1], ..; a null param leaves its placeholder out.
    */
   public static synchronized String format(int id, String[] params) {
      String text = text(id);
      for(int i = 0; params != null && i < params.length; ++i) {
         text = replace(text, "{" + i + "}", params[i] == null ? "" : params[i]);
      }

      return text;
   }

   public static synchronized String[] languages() {
      if(languageList == null) {
         Vector lines = readLines("/text/languages.txt");
         languageList = new String[lines.size()];
         lines.copyInto(languageList);
      }

      return languageList;
   }

   public static synchronized void setLanguage(int index) {
      String entry = languages()[index];
      Vector lines = readLines("/text/" + entry.substring(entry.indexOf(';') + 1) + ".txt");
      texts = new Hashtable();
      for(int i = 0; i < lines.size(); ++i) {
         String line = (String)lines.elementAt(i);
         int separator = line.indexOf('=');
         if(separator > 0) {
            // a written "\n" is a line break
            texts.put(new Integer(Integer.parseInt(line.substring(0, separator).trim())),
                  replace(line.substring(separator + 1), "\\n", "\n"));
         }
      }
   }

   /**
    * Sprite metric: 2 width, 3 height, 4 anchor x, 5 anchor y (the anchor is the offset from the
    * top-left corner to the point drawn at). Any other metric or an unknown sprite gives 0.
    */
   public static int getValue(int id, int metric) {
      int[] sprite = sprite(id);
      return sprite == null || metric < 2 || metric > 5 ? 0 : sprite[metric - 2];
   }

   /**
    * Draws the sprite as a box of its size in a colour derived from its id, with a darker outline.
    * Unknown ids (also -1, 0, 1) draw nothing.
    */
   public static void drawFrame(int x, int y, int id, Graphics g) {
      int[] sprite = sprite(id);
      if(sprite == null) {
         return;
      }

      int color = g.getColor();
      int fill = id * -1640531535 >>> 8 | 0x404040;
      g.setColor(fill);
      g.fillRect(x - sprite[2], y - sprite[3], sprite[0], sprite[1]);
      g.setColor(fill >> 1 & 0x7F7F7F);
      g.drawRect(x - sprite[2], y - sprite[3], sprite[0] - 1, sprite[1] - 1);
      g.setColor(color);
   }

   // Everything is resident (texts, metrics and data are small and read on first use), so the
   // group calls have nothing to load or free.
   public static void beginLoad(int group) {
   }

   public static void endLoad(int group) {
   }

   public static void loadGroup(int group) {
   }

   public static void unloadGroup(int group) {
   }

   /**
    * Group 2 is the music; the other groups hold no raw resources.
    */
   public static short[] groupIds(int group) {
      return group == 2 ? new short[]{22, 23, 24, 25, 26} : new short[0];
   }

   public static Object resource(int id) {
      return read(id);
   }

   public static synchronized void open(int id) {
      read(id);
   }

   /**
    * The bytes of /data/id.bin, kept until close(id); null if there is no such file.
    */
   public static synchronized Object read(int id) {
      Integer key = new Integer(id);
      byte[] bytes = (byte[])data.get(key);
      if(bytes == null && (bytes = load("/data/" + id + ".bin")) != null) {
         data.put(key, bytes);
      }

      return bytes;
   }

   public static synchronized void close(int id) {
      data.remove(new Integer(id));
   }

   private static synchronized int[] sprite(int id) {
      if(sprites == null) {
         sprites = new Hashtable();
         Vector lines = readLines("/sprites.txt");
         for(int i = 0; i < lines.size(); ++i) {
            String line = ((String)lines.elementAt(i)).trim();
            if(line.length() == 0 || line.charAt(0) == '#') {
               continue;
            }

            int[] values = new int[5];
            for(int k = 0; k < 5; ++k) {
               int end = line.indexOf(' ');
               values[k] = Integer.parseInt(end == -1 ? line : line.substring(0, end));
               line = line.substring(end + 1).trim();
            }

            sprites.put(new Integer(values[0]), new int[]{values[1], values[2], values[3], values[4]});
         }
      }

      return (int[])sprites.get(new Integer(id));
   }

   private static String replace(String text, String key, String value) {
      int at = 0;
      while((at = text.indexOf(key, at)) != -1) {
         text = text.substring(0, at) + value + text.substring(at + key.length());
         at += value.length();
      }

      return text;
   }

   private static Vector readLines(String path) {
      Vector lines = new Vector();
      byte[] bytes = load(path);
      if(bytes != null) {
         try {
            String text = new String(bytes, "UTF-8");
            int start = 0;
            while(start < text.length()) {
               int end = text.indexOf('\n', start);
               if(end == -1) {
                  end = text.length();
               }

               String line = text.substring(start, end);
               if(line.endsWith("\r")) {
                  line = line.substring(0, line.length() - 1);
               }

               if(line.length() > 0) {
                  lines.addElement(line);
               }

               start = end + 1;
            }
         } catch (IOException e) {
            ;
         }
      }

      return lines;
   }

   private static byte[] load(String path) {
      InputStream in = MathUtil.class.getResourceAsStream(path);
      if(in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int count;
         while((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
         }

         in.close();
         return out.toByteArray();
      } catch (IOException e) {
         return null;
      }
   }
}

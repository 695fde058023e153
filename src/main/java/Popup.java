/*
 * Splits the text at newlines and greedily word-wraps each paragraph into the given pixel width,
 * measuring with the shared small system font. The constructor does all the layout and stores the
 * finished lines. The height is the line count times the font height, plus getValue(spriteId, 3)
 * when a sprite is given. drawContent draws the sprite centred, steps down by that same amount,
 * then draws one line per font height.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text word-wrapped into a fixed width, with an optional sprite above it. Style 3
 * (menu rows) centres each line, any other style aligns left.
 */
public class Popup {
   /**
    * Both wrapping and drawing use this one font, so the widths measured in the constructor match
    * what is drawn.
    */
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public int height;
   public final int width;
   public final int style;
   private final int spriteId;
   private final String[] lines;

   public Popup(String text, int width, int style) {
      this(text, width, style, -1);
   }

   public Popup(String text, int width, int style, int spriteId) {
      this.width = width;
      this.style = style;
      this.spriteId = spriteId;
      final Vector out = new Vector();
      int start = 0;
      // Because start may equal the length, a trailing newline adds one empty line: "a\n" gives
      // "a" then "". Empty text skips the loop and gives no lines at all.
      while(text.length() > 0 && start <= text.length()) {
         int end = text.indexOf('\n', start);
         if(end == -1) {
            end = text.length();
         }

         wrap(text.substring(start, end), width, out);
         start = end + 1;
      }

      this.lines = new String[out.size()];
      out.copyInto(this.lines);
      this.height = this.lines.length * font.getHeight();
      if(spriteId >= 0) {
         this.height += MathUtil.getValue(spriteId, 3);
      }
   }

   /**
    * Greedy wrap of one paragraph at spaces; a word wider than the width is cut by characters.
    */
   private static void wrap(String text, int width, Vector out) {
      String line = "";
      int pos = 0;
      while(pos < text.length()) {
         int end = text.indexOf(' ', pos);
         if(end == -1) {
            end = text.length();
         }

         String word = text.substring(pos, end);
         pos = end + 1;
         String joined = line.length() == 0?word:line + " " + word;
         if(font.stringWidth(joined) <= width) {
            line = joined;
            continue;
         }

         if(line.length() > 0) {
            out.addElement(line);
         }

         // A word too wide even alone is cut repeatedly at its longest fitting prefix. cut never
         // drops below 1, so each piece has at least one character and the loop ends even if one
         // character is wider than the width.
         while(word.length() > 1 && font.stringWidth(word) > width) {
            int cut = word.length() - 1;
            while(cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
               --cut;
            }

            out.addElement(word.substring(0, cut));
            word = word.substring(cut);
         }

         // The remainder is not emitted yet, so later words can still join it on the same line.
         line = word;
      }

      // The last line is always added, even when empty, so each paragraph yields at least one
      // line.
      out.addElement(line);
   }

   public void drawContent(Graphics g, int x, int y) {
      if(this.spriteId >= 0) {
         final int color = g.getColor();
         // The colour is saved before the sprite and restored after it, so the text keeps the
         // caller's colour.
         MathUtil.drawFrame(x + (this.width - MathUtil.getValue(this.spriteId, 2)) / 2 + MathUtil.getValue(this.spriteId, 4), y + MathUtil.getValue(this.spriteId, 5), this.spriteId, g);
         g.setColor(color);
         y += MathUtil.getValue(this.spriteId, 3);
      }

      g.setFont(font);
      for(int i = 0; i < this.lines.length; ++i) {
         if(this.style == 3) {
            g.drawString(this.lines[i], x + this.width / 2, y, Graphics.TOP | Graphics.HCENTER);
         } else {
            g.drawString(this.lines[i], x, y, Graphics.TOP | Graphics.LEFT);
         }

         y += font.getHeight();
      }
   }
}

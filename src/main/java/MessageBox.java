/*
 * Shows a modal message: each frame repaints the screen it returns to, then draws over it a black
 * box sized to the widest popup plus 4 pixels on each side, the popups stacked by their heights,
 * and the button label centred below them. Only key presses are handled, and update is not
 * overridden, so the screen beneath is painted but not advanced.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A framed box of popups drawn over the screen it returns to. FIRE or the left soft key shows that
 * screen again; nothing else is sent.
 */
public class MessageBox extends GameScreen {
   private final Popup[] content;
   private final int contentHeight;
   private final GameScreen returnTo;
   private final String buttonLabel;

   /**
    * contentHeight is taken as given, not summed from the popups; it sizes the box, while the
    * popups are stacked by their own heights.
    */
   public MessageBox(Popup[] content, int contentHeight, GameScreen returnTo, String buttonLabel) {
      this.content = content;
      this.contentHeight = contentHeight;
      this.returnTo = returnTo;
      this.buttonLabel = buttonLabel;
   }

   public void paint(Graphics g) {
      if(this.returnTo != null) {
         this.returnTo.paint(g);
      }

      int width = 0;
      for(int i = 0; i < this.content.length; ++i) {
         width = Math.max(width, this.content[i].width);
      }

      final int lineHeight = Popup.font.getHeight();
      final int boxWidth = width + 8;
      // Leaves 4 pixels above the content, 4 between the content and the label, and 4 under the
      // label; content 40 and a 16-pixel font give 68.
      final int boxHeight = this.contentHeight + lineHeight + 12;
      final int x = (GameScreen.screenWidth - boxWidth) / 2;
      int y = (GameScreen.screenHeight - boxHeight) / 2;
      // Resets whatever clip the screen beneath left set, so the box isn't cut off.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0x000000);
      g.fillRect(x, y, boxWidth, boxHeight);
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
      y += 4;
      for(int i = 0; i < this.content.length; ++i) {
         this.content[i].drawContent(g, x + 4, y);
         y += this.content[i].height;
      }

      g.setFont(Popup.font);
      g.drawString(this.buttonLabel, GameScreen.screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
   }

   public void onKeyPress(int key) {
      // 7 is fire and 5 the left soft key; returning to a null screen leaves Display painting
      // nothing.
      if(key == 7 || key == 5) {
         Display.setCurrent(this.returnTo);
      }
   }
}

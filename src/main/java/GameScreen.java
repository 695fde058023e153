import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen. Display sets the screen size before any screen is built, and calls the
 * hooks on the current screen: update and paint each frame, the logical key codes on press and
 * release, and onShow when the screen becomes current.
 */
public abstract class GameScreen {
   public static int screenWidth;
   public static int screenHeight;

   public void update(final int deltaMs) {
   }

   public void paint(final Graphics graphics) {
   }

   public void onKeyPress(final int key) {
   }

   public void onKeyRelease(final int key) {
   }

   public void onShow() {
   }
}

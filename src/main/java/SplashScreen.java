/*
 * Paints a full-screen background colour with an optional sprite centred on it, and counts elapsed
 * milliseconds in update. When fading is set, the first update where elapsed reaches fadeTime
 * marks the splash done. At that point it queues action through Display, if action is
 * non-negative. A key press only moves elapsed up to fadeTime, so the action goes out on the next
 * update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A plain colour with an optional sprite in the middle. A fading splash sends its action once
 * after its fade time, or at the next tick after a key press.
 */
public class SplashScreen extends GameScreen {
   public int action = -1;
   public boolean fading;
   private final int spriteId;
   private final int bgColor;
   /**
    * Defaults to 0, so a fading splash with no setFadeSteps call fires on its first update.
    */
   private int fadeTime;
   private int elapsed;
   private boolean done;

   private SplashScreen(int spriteId, int bgColor) {
      this.spriteId = spriteId;
      this.bgColor = bgColor;
   }

   /** blank loading backdrop */
   public static SplashScreen forId(int id) {
      return new SplashScreen(id, 0x000000);
   }

   public static SplashScreen ofImage(int spriteId, int bgColor) {
      return new SplashScreen(spriteId, bgColor);
   }

   public static SplashScreen ofText(int id, int bgColor) {
      return new SplashScreen(id, bgColor);
   }

   public void setFadeSteps(int ms) {
      this.fadeTime = ms;
   }

   public void update(int deltaMs) {
      this.elapsed += deltaMs;
      if(this.fading && !this.done && this.elapsed >= this.fadeTime) {
         // done keeps the action from being queued again on later updates or key presses.
         this.done = true;
         if(this.action >= 0) {
            Display.queueAction(this.action, this);
         }
      }
   }

   public void onKeyPress(int key) {
      this.elapsed = this.fadeTime;
   }

   public void paint(Graphics g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(this.bgColor);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      if(this.spriteId >= 0) {
         MathUtil.drawFrame((GameScreen.screenWidth - MathUtil.getValue(this.spriteId, 2)) / 2 + MathUtil.getValue(this.spriteId, 4), (GameScreen.screenHeight - MathUtil.getValue(this.spriteId, 3)) / 2 + MathUtil.getValue(this.spriteId, 5), this.spriteId, g);
      }
   }
}

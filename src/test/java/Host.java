import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host inside the test JVM (records in memory),
 * presses device keys on its canvas and waits for the game to reach a state.
 */
final class Host {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static void start() {
      Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
   }

   static MenuScreen menu() {
      return Display.current() instanceof MenuScreen?(MenuScreen)Display.current():null;
   }

   static void waitForMenu(final int id) {
      waitFor("menu " + id, () -> menu() != null && menu().id == id);
   }

   /**
    * A first start: English, no sound, then the splashes up to the main menu.
    */
   static void startToMainMenu() {
      start();
      waitForMenu(-1);
      press(FIRE);
      waitForMenu(5);
      press(DOWN);
      press(FIRE);
      waitForMenu(0);
   }

   /**
    * From the main menu with no save: New game, then Start on the intro, up to the battle.
    */
   static void newGame() {
      press(FIRE);
      waitForMenu(1);
      press(FIRE);
      // a message of the level may cover the battle from its first frame
      waitFor("the battle", () -> Display.current() instanceof BattleField || Display.current() instanceof MessageBox);
   }

   static void press(final int keyCode) {
      Display.canvas.keyPressed(keyCode);
      Display.canvas.keyReleased(keyCode);
      pause(150);
   }

   static void hold(final int keyCode, final int ms) {
      Display.canvas.keyPressed(keyCode);
      pause(ms);
      Display.canvas.keyReleased(keyCode);
   }

   static void waitFor(final String what, final BooleanSupplier condition) {
      final long end = System.currentTimeMillis() + 20000;
      while(!condition.getAsBoolean()) {
         Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         pause(50);
      }
   }

   static void pause(final int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}

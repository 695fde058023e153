import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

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

   /** the strings the screen draws, one per line */
   static String texts(final GameScreen screen) {
      final StringBuffer out = new StringBuffer();
      screen.paint(new Graphics() {
         public void drawString(final String s, final int x, final int y, final int anchor) {
            out.append(s).append('\n');
         }

         public void setClip(final int x, final int y, final int w, final int h) {
         }

         public void setColor(final int rgb) {
         }

         public void setColor(final int r, final int g, final int b) {
         }

         public int getColor() {
            return 0;
         }

         public void setFont(final Font font) {
         }

         public void fillRect(final int x, final int y, final int w, final int h) {
         }

         public void drawRect(final int x, final int y, final int w, final int h) {
         }
      });
      return out.toString();
   }

   /** moves the current menu's cursor to item index row and presses FIRE */
   static void choose(final int row) {
      while(menu().cursor != row) {
         press(menu().cursor < row?DOWN:UP);
      }

      press(FIRE);
   }

   /** index of a main-menu row counted without Continue (0 New game, 1 Options, 2 Help, 3 About) */
   static int mainRow(final int row) {
      waitForMenu(0);
      return texts(menu()).indexOf(MathUtil.text(1) + "\n") >= 0?row + 1:row;
   }

   /** FIRE on each message until the battle stays up with no message queued */
   static void closeMessages() {
      waitFor("the battle", () -> {
         if(Display.current() instanceof MessageBox) {
            press(FIRE);
         }

         if(!(Display.current() instanceof BattleField) || BattleField.currentScreen != Display.current()
               || BattleField.messageCount > 0 || BattleField.mode != 0) {
            return false;
         }

         // the last queued message leaves the queue before its box becomes current
         pause(200);
         return Display.current() instanceof BattleField;
      });
   }

   /** from the main menu into a battle: Continue when offered, else New game and Start */
   static void toBattle() {
      final int row = mainRow(0);
      choose(0);
      if(row == 0) {
         waitForMenu(1);
         press(FIRE);
      }

      closeMessages();
   }

   static void toMainMenu() {
      press(SOFT_LEFT);
      waitForMenu(0);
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

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menus and dialogs, driven by keys through GameController's actions. Each test starts and ends on
 * the main menu.
 */
public class MenuTest {
   @BeforeClass
   public static void boot() {
      Host.startToMainMenu();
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
      while(Host.menu().cursor != row) {
         Host.press(Host.menu().cursor < row?Host.DOWN:Host.UP);
      }

      Host.press(Host.FIRE);
   }

   /** index of a main-menu row counted without Continue (0 New game, 1 Options, 2 Help, 3 About) */
   static int mainRow(final int row) {
      Host.waitForMenu(0);
      return texts(Host.menu()).indexOf(MathUtil.text(1) + "\n") >= 0?row + 1:row;
   }

   /** FIRE on each message until the battle stays up with no message queued */
   static void closeMessages() {
      Host.waitFor("the battle", () -> {
         if(Display.current() instanceof MessageBox) {
            Host.press(Host.FIRE);
         }

         if(!(Display.current() instanceof BattleField) || BattleField.queueSize > 0) {
            return false;
         }

         // the last queued message leaves the queue before its box becomes current
         Host.pause(200);
         return Display.current() instanceof BattleField;
      });
   }

   /** from the main menu into a battle: Continue when offered, else New game and Start */
   static void toBattle() {
      final int row = mainRow(0);
      choose(0);
      if(row == 0) {
         Host.waitForMenu(1);
         Host.press(Host.FIRE);
      }

      closeMessages();
   }

   static void toMainMenu() {
      Host.press(Host.SOFT_LEFT);
      Host.waitForMenu(0);
   }

   @Test
   public void helpAndAboutOpenFromTheMainMenuAndGoBack() {
      choose(mainRow(2));
      Host.waitForMenu(6);
      Assert.assertTrue(texts(Host.menu()).startsWith(MathUtil.text(17).substring(0, 8)));
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
      choose(mainRow(3));
      Host.waitForMenu(7);
      Assert.assertTrue(texts(Host.menu()).indexOf(MathUtil.format(18, new String[]{"v1.15"})) >= 0);
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
   }

   @Test
   public void soundToggleInOptionsTurnsSoundOnAndOff() {
      choose(mainRow(1));
      Host.waitForMenu(3);
      choose(0);
      Host.waitFor("sound on", () -> SoundPlayer.isEnabled() && Host.menu() != null);
      Assert.assertEquals(1, Host.menu().getValue(0));
      choose(0);
      Host.waitFor("sound off", () -> !SoundPlayer.isEnabled());
      Host.press(Host.SOFT_RIGHT);
      Host.waitForMenu(0);
   }

   @Test
   public void languageInOptionsSwitchesTheTexts() throws Exception {
      choose(mainRow(1));
      Host.waitForMenu(3);
      choose(1);
      Host.waitForMenu(-1);
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      Host.waitForMenu(3);
      Assert.assertEquals("Zurück", MathUtil.text(2));
      Assert.assertEquals(1, Display.readRecord("lang")[0]);
      Host.press(Host.SOFT_RIGHT);
      Host.waitForMenu(0);
      Assert.assertTrue(texts(Host.menu()).indexOf("Optionen") >= 0);
      choose(mainRow(1));
      Host.waitForMenu(3);
      choose(1);
      Host.waitForMenu(-1);
      Host.press(Host.UP);
      Host.press(Host.FIRE);
      Host.waitForMenu(3);
      Assert.assertEquals("Back", MathUtil.text(2));
      Host.press(Host.SOFT_RIGHT);
      Host.waitForMenu(0);
   }

   @Test
   public void newGameGoesThroughTheIntroAndItsMessagesCloseBackToTheBattle() {
      choose(mainRow(0));
      Host.waitForMenu(1);
      Host.press(Host.FIRE);
      Host.waitFor("a message over the battle", () -> Display.current() instanceof MessageBox);
      Assert.assertSame(Display.current(), BattleField.currentScreen);
      Assert.assertEquals(0, BattleField.focusState);
      closeMessages();
      Assert.assertSame(GameController.gameScreen, Display.current());
      toMainMenu();
   }

   @Test
   public void secondNewGameAsksBeforeOverwritingTheSave() throws Exception {
      GameController.instance.saveLevel = 3;
      GameController.instance.saveGame();
      choose(mainRow(0));
      Host.waitForMenu(4);
      choose(1);
      Host.waitForMenu(1);
      Assert.assertEquals(0, GameController.instance.saveLevel);
      Assert.assertEquals(0, Display.readRecord("game")[0]);
      choose(2);
      Host.waitForMenu(0);
   }

   @Test
   public void shopDialogBuysOnlyWithEnoughScore() {
      toBattle();
      BattleField.inventory[3] = 99;
      BattleField.score = 99;
      GameController.instance.showDialog(31, new String[]{null});
      BattleField.lastAction = 31;
      Host.waitForMenu(-1);
      final MenuScreen dialog = Host.menu();
      Host.press(Host.SOFT_LEFT);
      Host.waitFor("not enough", () -> Display.current() instanceof MessageBox);
      Assert.assertTrue(texts(Display.current()).indexOf(MathUtil.text(37)) >= 0);
      Assert.assertEquals(99, BattleField.inventory[3]);
      Host.press(Host.FIRE);
      Host.waitFor("the dialog again", () -> Display.current() == dialog);
      BattleField.score = 100;
      Host.press(Host.SOFT_LEFT);
      Host.waitFor("the battle", () -> Display.current() instanceof BattleField);
      Assert.assertEquals(3, BattleField.inventory[3]);
      Assert.assertEquals(0, BattleField.score);
      toMainMenu();
   }

   @Test
   public void gameOverOffersRetryAndMainMenu() {
      toBattle();
      final int level = BattleField.focusState;
      // health gone: the death transition (mode 2) that BattleField starts then
      BattleField.health = 0;
      BattleField.mode = 2;
      Host.waitForMenu(10);
      choose(1);
      closeMessages();
      Assert.assertEquals(level, BattleField.focusState);
      BattleField.health = 0;
      BattleField.mode = 2;
      Host.waitForMenu(10);
      choose(2);
      Host.waitForMenu(0);
   }

   @Test
   public void endingsOfferTheirChoices() {
      toBattle();
      BattleField.changed = false;
      Display.showScreen(24, GameController.gameScreen);
      Host.waitForMenu(8);
      choose(1);
      Host.waitForMenu(7);
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
      toBattle();
      BattleField.changed = true;
      Display.showScreen(24, GameController.gameScreen);
      Host.waitForMenu(9);
      choose(1);
      closeMessages();
      Assert.assertEquals(8, BattleField.focusState);
      BattleField.changed = true;
      Display.showScreen(24, GameController.gameScreen);
      Host.waitForMenu(9);
      choose(2);
      Host.waitForMenu(0);
   }
}

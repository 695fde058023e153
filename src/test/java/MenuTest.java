/*
 * Boots the real MIDlet once through Host and drives menus by key presses, waiting on menu ids and
 * current screens. It covers help and about, sound and language options, new game with its
 * overwrite prompt, the shop dialog, game over and the endings. All tests share one running game,
 * so each ends on the main menu (id 0) and sets the language and sound back. mainRow shifts row
 * indices when a Continue row is shown.
 */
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

   @Test
   public void helpAndAboutOpenFromTheMainMenuAndGoBack() {
      Host.choose(Host.mainRow(2));
      Host.waitForMenu(6);
      // Only the first 8 characters are compared, because the text drawn in wrapped lines comes
      // back joined by newlines.
      Assert.assertTrue(Host.texts(Host.menu()).startsWith(MathUtil.text(17).substring(0, 8)));
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
      Host.choose(Host.mainRow(3));
      Host.waitForMenu(7);
      // The about page must show text 18 filled with "v1.15", that is "Version v1.15".
      Assert.assertTrue(Host.texts(Host.menu()).indexOf(MathUtil.format(18, new String[]{"v1.15"})) >= 0);
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
   }

   @Test
   public void soundToggleInOptionsTurnsSoundOnAndOff() {
      Host.choose(Host.mainRow(1));
      Host.waitForMenu(3);
      Host.choose(0);
      // The test waits for the menu to be current again before reading row 0's value, which must
      // then be 1.
      Host.waitFor("sound on", () -> SoundPlayer.isEnabled() && Host.menu() != null);
      Assert.assertEquals(1, Host.menu().getValue(0));
      Host.choose(0);
      Host.waitFor("sound off", () -> !SoundPlayer.isEnabled());
      Host.press(Host.SOFT_RIGHT);
      Host.waitForMenu(0);
   }

   @Test
   public void languageInOptionsSwitchesTheTexts() throws Exception {
      Host.choose(Host.mainRow(1));
      Host.waitForMenu(3);
      Host.choose(1);
      Host.waitForMenu(-1);
      // DOWN picks language 1 in chooser menu -1; the choice is stored as the first byte of record
      // "lang". UP later returns to language 0.
      Host.press(Host.DOWN);
      Host.press(Host.FIRE);
      Host.waitForMenu(3);
      Assert.assertEquals("Zurück", MathUtil.text(2));
      Assert.assertEquals(1, Display.readRecord("lang")[0]);
      Host.press(Host.SOFT_RIGHT);
      Host.waitForMenu(0);
      // The main menu is now drawn in German, so its rows include "Optionen".
      Assert.assertTrue(Host.texts(Host.menu()).indexOf("Optionen") >= 0);
      Host.choose(Host.mainRow(1));
      Host.waitForMenu(3);
      Host.choose(1);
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
      Host.choose(Host.mainRow(0));
      Host.waitForMenu(1);
      Host.press(Host.FIRE);
      Host.waitFor("a message over the battle", () -> Display.current() instanceof MessageBox);
      Assert.assertSame(Display.current(), BattleField.currentScreen);
      Assert.assertEquals(0, BattleField.currentLevel);
      Host.closeMessages();
      Assert.assertSame(GameController.gameScreen, Display.current());
      Host.toMainMenu();
   }

   @Test
   public void secondNewGameAsksBeforeOverwritingTheSave() throws Exception {
      // Saving level 3 makes a save exist, so New game first shows confirm menu 4. Row 1 there
      // clears the save to level 0 and opens the intro, menu 1.
      GameController.instance.saveLevel = 3;
      GameController.instance.saveGame();
      Host.choose(Host.mainRow(0));
      Host.waitForMenu(4);
      Host.choose(1);
      Host.waitForMenu(1);
      Assert.assertEquals(0, GameController.instance.saveLevel);
      Assert.assertEquals(0, Display.readRecord("game")[0]);
      Host.choose(2);
      Host.waitForMenu(0);
   }

   @Test
   public void shopDialogBuysOnlyWithEnoughScore() {
      Host.toBattle();
      // With score 99 the purchase fails: message text 37 appears and inventory[3] stays 99. With
      // score 100 the same key buys, leaving inventory[3] at 3 and score at 0.
      BattleField.inventory[3] = 99;
      BattleField.score = 99;
      GameController.instance.showDialog(31, new String[]{null});
      BattleField.lastDialog = 31;
      Host.waitForMenu(-1);
      final MenuScreen dialog = Host.menu();
      Host.press(Host.SOFT_LEFT);
      Host.waitFor("not enough", () -> Display.current() instanceof MessageBox);
      Assert.assertTrue(Host.texts(Display.current()).indexOf(MathUtil.text(37)) >= 0);
      Assert.assertEquals(99, BattleField.inventory[3]);
      Host.press(Host.FIRE);
      Host.waitFor("the dialog again", () -> Display.current() == dialog);
      BattleField.score = 100;
      Host.press(Host.SOFT_LEFT);
      Host.waitFor("the battle", () -> Display.current() instanceof BattleField);
      Assert.assertEquals(3, BattleField.inventory[3]);
      Assert.assertEquals(0, BattleField.score);
      Host.toMainMenu();
   }

   @Test
   public void gameOverOffersRetryAndMainMenu() {
      Host.toBattle();
      final int level = BattleField.currentLevel;
      // health gone: the death transition (mode 2) that BattleField starts then
      BattleField.health = 0;
      BattleField.mode = 2;
      Host.waitForMenu(10);
      // Row 1 of game-over menu 10 retries on the same level; row 2 later returns to the main
      // menu.
      Host.choose(1);
      Host.closeMessages();
      Assert.assertEquals(level, BattleField.currentLevel);
      BattleField.health = 0;
      BattleField.mode = 2;
      Host.waitForMenu(10);
      Host.choose(2);
      Host.waitForMenu(0);
   }

   @Test
   public void endingsOfferTheirChoices() {
      Host.toBattle();
      BattleField.changed = false;
      // Action 24 shows menu 8 when changed is false, where row 1 leads to menu 7. When changed is
      // true it shows menu 9, where row 1 starts level 8 and row 2 returns to the main menu.
      Display.queueAction(24, GameController.gameScreen);
      Host.waitForMenu(8);
      Host.choose(1);
      Host.waitForMenu(7);
      Host.press(Host.FIRE);
      Host.waitForMenu(0);
      Host.toBattle();
      BattleField.changed = true;
      Display.queueAction(24, GameController.gameScreen);
      Host.waitForMenu(9);
      Host.choose(1);
      Host.closeMessages();
      Assert.assertEquals(8, BattleField.currentLevel);
      BattleField.changed = true;
      Display.queueAction(24, GameController.gameScreen);
      Host.waitForMenu(9);
      Host.choose(2);
      Host.waitForMenu(0);
   }
}

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The save record, Continue, the pause key, the host's pause and resume, and leaving the game.
 * Menu helpers come from Host. Each test starts and ends on the main menu.
 */
public class SaveTest {
   /** boots, then turns the sound on in the options so that music plays */
   @BeforeClass
   public static void boot() {
      Host.startToMainMenu();
      Host.choose(Host.mainRow(1));
      Host.waitForMenu(3);
      Host.choose(0);
      Host.waitFor("sound on", () -> SoundPlayer.isEnabled() && Host.menu() != null);
      Host.press(Host.SOFT_RIGHT);
      Host.waitForMenu(0);
   }

   /** SoundPlayer keeps the playing track in its player until stop or silence */
   static boolean musicPlays() throws Exception {
      final Field player = SoundPlayer.class.getDeclaredField("player");
      player.setAccessible(true);
      return player.get(null) != null;
   }

   static boolean offersContinue() {
      return Host.texts(Host.menu()).startsWith(MathUtil.text(1) + "\n");
   }

   /** into a battle, then on to level 2 with the level-select keys 2 5 6 6 3 and the digit */
   static void leaveLevelForLevel2() {
      Host.toBattle();
      final int[] keys = new int[]{'2', '5', '6', '6', '3', '2'};
      for(int i = 0; i < keys.length; ++i) {
         Host.press(keys[i]);
      }

      // the keys set mode 3; leaving sets 1, and starting the next level 0
      Host.waitFor("level 2", () -> BattleField.currentLevel == 2 && BattleField.mode == 0);
      Host.closeMessages();
   }

   @Test
   public void leavingALevelSavesItAndContinueStartsTheSavedLevel() throws Exception {
      leaveLevelForLevel2();
      Assert.assertEquals(2, Display.readRecord("game")[0]);
      // game over (the death transition, mode 2) and back to the main menu: only the save is left
      BattleField.mode = 2;
      Host.waitForMenu(10);
      Host.choose(2);
      Host.waitForMenu(0);
      Assert.assertFalse(GameController.instance.gameInProgress);
      Assert.assertTrue(offersContinue());
      Host.choose(0);
      Host.closeMessages();
      Assert.assertEquals(2, BattleField.currentLevel);
      Host.toMainMenu();
   }

   @Test
   public void newGameOverASaveAsksFirstAndNoKeepsTheSave() throws Exception {
      leaveLevelForLevel2();
      Host.toMainMenu();
      Host.choose(Host.mainRow(0));
      Host.waitForMenu(4);
      Host.choose(2);
      Host.waitForMenu(0);
      Assert.assertEquals(2, GameController.instance.saveLevel);
      Assert.assertEquals(2, Display.readRecord("game")[0]);
   }

   @Test
   public void pauseKeyGoesToTheMainMenuAndContinueResumesTheGame() {
      Host.toBattle();
      final int level = BattleField.currentLevel;
      BattleField.score = 7;
      Host.press(Host.SOFT_LEFT);
      Host.waitForMenu(0);
      Assert.assertTrue(offersContinue());
      Host.choose(0);
      Host.closeMessages();
      Assert.assertEquals(level, BattleField.currentLevel);
      Assert.assertEquals(7, BattleField.score);
      Host.toMainMenu();
   }

   @Test
   public void hostPauseOnAMenuStopsTheMusicAndResumeShowsThatMenu() throws Exception {
      // the main menu as reached back from the intro (no save) or the overwrite question
      Host.choose(Host.mainRow(0));
      Host.waitFor("intro or question", () -> Host.menu() != null && (Host.menu().id == 1 || Host.menu().id == 4));
      Host.choose(2);
      Host.waitForMenu(0);
      final MenuScreen menu = Host.menu();
      Assert.assertTrue(musicPlays());
      MIDletBridge.getMIDletAccess().pauseApp();
      Host.waitFor("no screen", () -> Display.current() == null);
      Assert.assertFalse(musicPlays());
      MIDletBridge.getMIDletAccess().startApp();
      Host.waitFor("the menu", () -> Display.current() == menu);
   }

   @Test
   public void hostPauseInBattleStopsTheMusicAndResumeGoesThroughTheMainMenu() throws Exception {
      Host.toBattle();
      final int level = BattleField.currentLevel;
      Assert.assertTrue(musicPlays());
      MIDletBridge.getMIDletAccess().pauseApp();
      Host.waitFor("no screen", () -> Display.current() == null);
      Assert.assertFalse(musicPlays());
      MIDletBridge.getMIDletAccess().startApp();
      Host.waitForMenu(0);
      Host.choose(0);
      Host.closeMessages();
      Assert.assertEquals(level, BattleField.currentLevel);
      Host.toMainMenu();
   }

   @Test
   public void leavingTheGameWritesTheRecord() throws Exception {
      Display.writeRecord(new byte[1], "game");
      // the host's destroyApp also drops the MIDlet's display, which the other tests still need
      ((GameMidlet)MIDletBridge.getCurrentMIDlet()).destroyApp(true);
      final byte[] record = Display.readRecord("game");
      Assert.assertEquals(18, record.length);
      Assert.assertEquals(GameController.instance.saveLevel, record[0]);
      Assert.assertEquals(GameController.saveValue, (short)((record[1] & 255) << 8 | record[2] & 255));
      for(int i = 0; i < 15; ++i) {
         Assert.assertEquals(GameController.saveData[i], record[3 + i]);
      }
   }
}

import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays a new game through the real MIDlet. Each test puts the player (and unit 0) on open floor
 * of row 8, which is free on the maps of levels 0 and 1, with every other unit switched off.
 */
public class BattleTest {
   @BeforeClass
   public static void startNewGame() {
      Host.startToMainMenu();
      Host.newGame();
      Host.closeMessages();
   }

   @Test
   public void heldDirectionKeyMovesThePlayer() throws Exception {
      place(3, 8, 4);
      final int x = num("playerX");
      Host.hold(Host.RIGHT, 400);
      Assert.assertTrue("moved right", num("playerX") >= x + 5);
      Assert.assertEquals("faces right", 2, num("facing"));
   }

   @Test
   public void fireKeyShootsTheUnitThePlayerFaces() throws Exception {
      place(3, 8, 2);
      // maxDistance cells ahead and looking away: the player sees the unit, the unit not the player
      unit(3 + num("maxDistance"), 8, 2);
      final byte[] stats = ((byte[][])get("unitStats"))[0];
      Host.pause(300);
      Assert.assertEquals("no shot before the fire key", 100, stats[2]);
      Host.press(Host.FIRE);
      Host.waitFor("a hit on the unit", () -> stats[2] < 100);
   }

   @Test
   public void unitThatSeesThePlayerChasesIt() throws Exception {
      final int start = 6 + num("maxDistance");
      place(5, 8, 2);
      // looking at the player from one cell beyond its sight
      unit(start, 8, 6);
      // no weapon: a shot from the player would set the unit chasing as well
      BattleField.difficulty2 = 99;
      Host.pause(300);
      Assert.assertEquals("no chase out of sight", 0, ((byte[])get("actorPhase"))[0]);
      // one cell closer brings the player into sight
      Host.hold(Host.RIGHT, 500);
      Host.waitFor("the unit coming closer", () -> col(0) < start);
      Assert.assertEquals("chasing", 1, ((byte[])get("actorPhase"))[0]);
   }

   @Test
   public void exitOfLevel0LeadsToLevel1() throws Exception {
      Assert.assertEquals(0, BattleField.focusState);
      place(12, 13, 2);
      Host.hold(Host.RIGHT, 500);
      // the first exit confirms the mission: menu 2 (new item), then Continue starts level 1
      Host.waitForMenu(2);
      Host.press(Host.FIRE);
      Host.waitFor("level 1", () -> BattleField.focusState == 1 && BattleField.mode == 0
            && GameController.instance.saveLevel == 1 && !(Display.current() instanceof MenuScreen));
      // the start cell of file 36 and the carpet of map 29
      Assert.assertEquals(8, num("playerCol"));
      Assert.assertEquals(7, num("playerRow"));
      Assert.assertEquals(3, ((byte[])get("cellIndex"))[1 * 16 + 1]);
      Host.closeMessages();
   }

   /**
    * Waits for the battle with no message up (FIRE closes each one), then, with updates held, puts
    * the player on (col, row) facing the given way and switches every unit off.
    */
   private static void place(final int col, final int row, final int facing) throws Exception {
      Host.closeMessages();
      BattleField.mode = 1;
      set("playerCol", Byte.valueOf((byte)col));
      set("playerRow", Byte.valueOf((byte)row));
      set("playerX", Integer.valueOf(col * 20 + 10));
      set("playerY", Integer.valueOf(row * 20 + 10));
      set("playerPosX", Integer.valueOf(col * 20 + 10 << 16));
      set("playerPosY", Integer.valueOf(row * 20 + 10 << 16));
      set("facing", Byte.valueOf((byte)facing));
      final byte[] states = (byte[])get("unitState");
      for(int i = 0; i < states.length; ++i) {
         states[i] = 0;
      }

      BattleField.autoRun = false;
      BattleField.difficulty2 = 0;
      BattleField.health = 50;
      BattleField.combo = 0;
      BattleField.mode = 0;
   }

   /**
    * Unit 0, active and resting (no wandering), with 100 health, on (col, row) facing the given way.
    */
   private static void unit(final int col, final int row, final int facing) throws Exception {
      BattleField.mode = 1;
      ((byte[])get("unitState"))[0] = 1;
      ((byte[])get("cellCol"))[0] = (byte)col;
      ((byte[])get("cellRow"))[0] = (byte)row;
      ((int[])get("unitX"))[0] = col * 20 + 10;
      ((int[])get("unitY"))[0] = row * 20 + 10;
      ((int[])get("enemyPixelX"))[0] = col * 20 + 10 << 16;
      ((int[])get("enemyPixelY"))[0] = row * 20 + 10 << 16;
      ((byte[])get("actorFacing"))[0] = (byte)facing;
      ((byte[])get("actorPhase"))[0] = 0;
      ((byte[])get("actorSubPhase"))[0] = 1;
      ((int[])get("actorTimer"))[0] = -1000000;
      ((byte[])get("enemyTargets"))[0] = -1;
      ((byte[])get("pathFlag"))[0] = 0;
      ((byte[][])get("unitStats"))[0][2] = 100;
      set("positionChanged", Boolean.TRUE);
      BattleField.mode = 0;
   }

   private static int col(final int unit) {
      try {
         return ((byte[])get("cellCol"))[unit];
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private static int num(final String name) throws Exception {
      return ((Number)get(name)).intValue();
   }

   private static Object get(final String name) throws Exception {
      return field(name).get(null);
   }

   private static void set(final String name, final Object value) throws Exception {
      field(name).set(null, value);
   }

   private static Field field(final String name) throws Exception {
      final Field field = BattleField.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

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
      // sightRange cells ahead and looking away: the player sees the unit, the unit not the player
      unit(0, 3 + num("sightRange"), 8, 2);
      final byte[] stats = ((byte[][])get("unitStats"))[0];
      Host.pause(300);
      Assert.assertEquals("no shot before the fire key", 100, stats[2]);
      Host.press(Host.FIRE);
      Host.waitFor("a hit on the unit", () -> stats[2] < 100);
   }

   @Test
   public void weapon1PushesTheUnitAWholeCell() throws Exception {
      place(3, 8, 2);
      unit(0, 3 + num("sightRange"), 8, 2);
      final byte[] stats = ((byte[][])get("unitStats"))[0];
      // a unit that cannot walk stays where the push leaves it
      stats[1] = 0;
      BattleField.weapon = 1;
      Host.press(Host.FIRE);
      Host.waitFor("a hit on the unit", () -> stats[2] < 100);
      Assert.assertEquals("pushed one cell", 4 + num("sightRange"), col(0));
      Assert.assertEquals("drawn on its cell", col(0) * 20 + 10, ((int[])get("unitX"))[0]);
   }

   @Test
   public void missOnAUnitWithNoFreeCellAroundItKeepsTheGameGoing() throws Exception {
      // the doorway in the wall across the map: walls left and right of it
      final int row = 6 - BattleField.currentLevel;
      place(3, row - 1, 4);
      unit(0, 3, row, 4);
      // the other cells a miss can land on, held by units looking away
      unit(1, 3, row + 1, 4);
      unit(2, 4, row + 1, 4);
      // its shots leave the player unhurt
      ((byte[][])get("unitStats"))[0][4] = 0;
      BattleField.weapon = 0;
      Host.press(Host.FIRE);
      // about a quarter of the shots miss; the game must go on after each of them
      int timer = -1;
      for(int check = 0; check < 40; ++check) {
         Host.pause(200);
         final int next = num("fireCooldown");
         Assert.assertNotEquals("the fire cooldown runs", timer, next);
         timer = next;
      }
   }

   @Test
   public void healthBarTakesItsColourFromTheShareOfHealthLeft() throws Exception {
      place(3, 8, 2);
      unit(0, 6, 8, 6);
      BattleField.mode = 1;
      final byte[] stats = ((byte[][])get("unitStats"))[0];
      final int full = ((byte[][])get("unitProfiles"))[((byte[])get("actorType"))[0]][2];
      ((byte[])get("actorPhase"))[0] = 1;
      ((int[])get("actorIdleTimer"))[0] = 0;
      // half of it left is red
      stats[2] = (byte)(full / 2);
      final int width = (full / 2 << 16) / full * 19 >> 16;
      final int x = 6 * 20 + 10 - ((int[])get("viewOffset"))[0] + (BattleField.viewWidth >> 1) - 9;
      boolean drawn = false;
      for(final int[] rect : rects((GameScreen)Display.current())) {
         if(rect[1] == x && rect[3] == width && rect[4] == 3) {
            Assert.assertEquals(0xE83F00, rect[0]);
            drawn = true;
         }
      }

      BattleField.mode = 0;
      Assert.assertTrue("the bar is drawn", drawn);
   }

   @Test
   public void idleWatcherTurnsAQuarterAtATime() throws Exception {
      place(3, 13 - BattleField.currentLevel, 2);
      // far from the player, looking up, turning left: a quarter turn gives left (6)
      unit(0, 10, 8, 0);
      BattleField.mode = 1;
      ((byte[][])get("unitStats"))[0][0] = 1;
      ((byte[])get("actorSubPhase"))[0] = 0;
      ((int[])get("actorTimer"))[0] = 0;
      ((boolean[])get("turnsClockwise"))[0] = false;
      BattleField.mode = 0;
      Host.waitFor("the turn", () -> facing(0) != 0);
      Assert.assertEquals(6, facing(0));
   }

   @Test
   public void action4ReleasesEveryChasingUnit() throws Exception {
      place(3, 8, 2);
      unit(0, 6, 8, 6);
      unit(1, 7, 8, 6);
      BattleField.mode = 1;
      final byte[] phase = (byte[])get("actorPhase");
      final byte[][] stats = (byte[][])get("unitStats");
      // standing still, so nothing but the action looks at the units again
      stats[0][1] = 0;
      stats[1][1] = 0;
      phase[0] = 1;
      phase[1] = 1;
      set("activeAction", Byte.valueOf((byte)4));
      set("actionTimer", Integer.valueOf(5000));
      set("positionChanged", Boolean.TRUE);
      BattleField.mode = 0;
      Host.pause(500);
      set("activeAction", Byte.valueOf((byte)99));
      Assert.assertEquals("unit 1 released", 0, phase[1]);
      Assert.assertEquals("unit 0 released", 0, phase[0]);
   }

   @Test
   public void unitThatSeesThePlayerChasesIt() throws Exception {
      final int start = 6 + num("sightRange");
      place(5, 8, 2);
      // looking at the player from one cell beyond its sight
      unit(0, start, 8, 6);
      // unit 1, checked first, stands as near as unit 0 but looks away from the player
      unit(1, start, 7, 0);
      // no weapon: a shot from the player would set the unit chasing as well
      BattleField.weapon = 99;
      Host.pause(300);
      Assert.assertEquals("no chase out of sight", 0, ((byte[])get("actorPhase"))[0]);
      // one cell closer brings the player into sight
      Host.hold(Host.RIGHT, 500);
      Host.waitFor("the unit coming closer", () -> col(0) < start);
      Assert.assertEquals("chasing", 1, ((byte[])get("actorPhase"))[0]);
   }

   @Test
   public void exitOfLevel0LeadsToLevel1() throws Exception {
      Assert.assertEquals(0, BattleField.currentLevel);
      place(12, 13, 2);
      Host.hold(Host.RIGHT, 500);
      // the first exit confirms the mission: menu 2 (new item), then Continue starts level 1
      Host.waitForMenu(2);
      Host.press(Host.FIRE);
      Host.waitFor("level 1", () -> BattleField.currentLevel == 1 && BattleField.mode == 0
            && GameController.instance.saveLevel == 1 && !(Display.current() instanceof MenuScreen));
      // the start cell of file 36 and the carpet of map 29
      Assert.assertEquals(8, num("playerCol"));
      Assert.assertEquals(7, num("playerRow"));
      Assert.assertEquals(3, ((byte[])get("cellIndex"))[1 * 16 + 1]);
      Host.closeMessages();
      // map 29's lines, along the top and left walls, are drawn on the cells of their runs once
      // the view has moved to that corner
      place(2, 2, 0);
      Host.hold(Host.LEFT, 300);
      final short[] ids = (short[])get("blockSprites");
      final byte[] startX = (byte[])get("blockStartCol"), startY = (byte[])get("blockStartRow");
      final byte[] endX = (byte[])get("blockEndCol"), endY = (byte[])get("blockEndRow");
      final int[] offset = (int[])get("viewOffset");
      Assert.assertTrue(offset[0] != 0 || offset[1] != 0);
      int drawn = 0;
      for(final int[] rect : rects((GameScreen)Display.current())) {
         for(int i = 0; i < ids.length; ++i) {
            if(rect[0] == (ids[i] * -1640531535 >>> 8 | 0x404040) && rect[3] == MathUtil.getValue(ids[i], 2)) {
               final int shift = ids[i] > 126 ? 1 : 2;
               final int x = rect[1] + MathUtil.getValue(ids[i], 4) + offset[0] - (BattleField.viewWidth >> 1) - 10;
               final int y = rect[2] + MathUtil.getValue(ids[i], 5) + offset[1] - (BattleField.viewHeight >> 1) - 10;
               Assert.assertTrue("on a cell", x % 20 == 0 && y % 20 == 0);
               Assert.assertTrue("on its run", x / 20 >= startX[i] << shift && x / 20 <= Math.max(startX[i], endX[i]) << shift
                     && y / 20 >= startY[i] << shift && y / 20 <= Math.max(startY[i], endY[i]) << shift);
               ++drawn;
            }
         }
      }

      Assert.assertTrue("lines drawn", drawn > 0);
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

      BattleField.autoFire = false;
      BattleField.weapon = 0;
      BattleField.health = 50;
      BattleField.combo = 0;
      BattleField.mode = 0;
   }

   /**
    * The unit in slot n, active and resting (no wandering), walking and shooting as a unit of
    * group 0 with 100 health, on (col, row) facing the given way.
    */
   private static void unit(final int n, final int col, final int row, final int facing) throws Exception {
      BattleField.mode = 1;
      ((byte[])get("unitState"))[n] = 1;
      ((byte[])get("cellCol"))[n] = (byte)col;
      ((byte[])get("cellRow"))[n] = (byte)row;
      ((int[])get("unitX"))[n] = col * 20 + 10;
      ((int[])get("unitY"))[n] = row * 20 + 10;
      ((int[])get("enemyPixelX"))[n] = col * 20 + 10 << 16;
      ((int[])get("enemyPixelY"))[n] = row * 20 + 10 << 16;
      ((byte[])get("actorFacing"))[n] = (byte)facing;
      ((byte[])get("actorPhase"))[n] = 0;
      ((byte[])get("actorSubPhase"))[n] = 1;
      ((int[])get("actorTimer"))[n] = -1000000;
      ((byte[])get("playerDistance"))[n] = -1;
      ((byte[])get("sightStatus"))[n] = 0;
      final byte[] stats = ((byte[][])get("unitStats"))[n];
      stats[0] = 0;
      stats[1] = 50;
      stats[2] = 100;
      set("positionChanged", Boolean.TRUE);
      BattleField.mode = 0;
   }

   /** each fillRect the screen paints: colour, x, y, width, height */
   private static Vector<int[]> rects(final GameScreen screen) {
      final Vector<int[]> rects = new Vector<int[]>();
      screen.paint(new Graphics() {
         private int color;

         public void setColor(final int rgb) {
            color = rgb;
         }

         public int getColor() {
            return color;
         }

         public void fillRect(final int x, final int y, final int w, final int h) {
            rects.add(new int[]{color, x, y, w, h});
         }

         public void drawRect(final int x, final int y, final int w, final int h) {
         }

         public void drawLine(final int x1, final int y1, final int x2, final int y2) {
         }

         public void setClip(final int x, final int y, final int w, final int h) {
         }
      });
      return rects;
   }

   private static int facing(final int unit) {
      try {
         return ((byte[])get("actorFacing"))[unit];
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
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

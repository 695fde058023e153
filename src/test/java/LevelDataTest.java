/*
 * Loads each level with BattleField's static loadLevel and loadEntities, without the MIDlet
 * running. It reads the resulting private map arrays by reflection and checks three things: every
 * cell has a tile, the player's start cell is walkable, and some event of type 2 or 3 lies on a
 * walkable cell.
 */
import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.Test;

/**
 * Reads every level file through BattleField's own readers, without the MIDlet.
 */
public class LevelDataTest {
   @Test
   public void everyLevelHasValidCellsAWalkableStartAndAnExit() throws Exception {
      // The static screen size is set before BattleField is constructed.
      GameScreen.screenWidth = 176;
      GameScreen.screenHeight = 220;
      new BattleField();
      // levels 0..9 of a new game (progress 0), then level 1 as the hub: file 45, and 46 once changed
      final int[] levels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 1};
      for(int n = 0; n < levels.length; ++n) {
         final int level = levels[n];
         final String name = n < 10 ? "level " + level : "hub file " + (n == 10 ? 45 : 46);
         // The first ten runs use progress 0; the two hub runs use 2, with changed true only on
         // the last, to reach the second hub file.
         GameController.saveData[0] = (byte)(n < 10 ? 0 : 2);
         BattleField.changed = n == 11;
         BattleField.loadLevel(level);
         BattleField.loadEntities(level);
         final byte[] cells = (byte[])get("cellIndex");
         final byte[] rank = (byte[])get("cellRank");
         final int width = num("mapWidth");
         for(int i = 0; i < cells.length; ++i) {
            Assert.assertTrue(name + ": tile at cell " + i, cells[i] >= 0);
         }

         // The cell's tile index selects its rank in cellRank, which decides walkability.
         Assert.assertTrue(name + ": walkable start", walkable(rank[cells[num("playerRow") * width + num("playerCol")]]));
         final byte[] types = (byte[])get("eventTypes");
         final byte[] x = (byte[])get("eventX");
         final byte[] y = (byte[])get("eventY");
         boolean exit = false;
         for(int i = 0; i < types.length; ++i) {
            exit |= (types[i] == 2 || types[i] == 3) && walkable(rank[cells[y[i] * width + x[i]]]);
         }

         Assert.assertTrue(name + ": an exit on a walkable cell", exit);
      }
   }

   private static boolean walkable(final byte rank) {
      // Ranks 1, 4 and 5 count as blocked; any other rank is walkable.
      return rank != 1 && rank != 4 && rank != 5;
   }

   private static int num(final String name) throws Exception {
      return ((Number)get(name)).intValue();
   }

   private static Object get(final String name) throws Exception {
      final Field field = BattleField.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }
}

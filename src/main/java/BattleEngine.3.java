/*
 * Runs the battle screen of a tile-based game. Key presses set held bits and trigger modes,
 * updateFrame advances timers, player attacks, enemy attacks and spreading tile regions each
 * frame, and renderScene draws the map layers and the status bar. Almost all state lives in static
 * fields shared by every method. Units are held in parallel arrays indexed from 0 up to blipCount,
 * and map regions in parallel arrays indexed below tileCount. A frame runs updateUnits2 before
 * updateAttacks, so the player's strike on a unit lands before that unit's own attack timer is
 * checked in the same frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleEngine extends GameBase {

  /**
   * BASE_SPEED is the height reserved below the play area: screenHeight subtracts it, and
   * renderScene widens the clip by it to draw the status bar.
   */
  public static final int BASE_SPEED = 1 + MathUtil.spriteSize(442, 3), screenWidth = GameBase.displayWidth,
     screenHeight = GameBase.displayHeight - BASE_SPEED, HALF_HEIGHT = screenWidth >> 1;
  public static int currentLevel2, frameCount;
  public static final int ROW_CAPACITY = MathUtil.spriteSize(442, 2) + MathUtil.spriteSize(444, 2) + 0;
  public static final int fontHeight, barTop, bottomEdge, charWidth;
  private static final int[] ITEM_PRICES;
  private static final byte[] stageRates;
  private static final byte[] stageTimes;
  private static final int[] STEP_DELAYS;
  private static final short[] durationTable;
  /**
   * Bit set kept by the key handlers: 1, 2, 4 and 8 are single bits, and some keys set two bits at
   * once, such as 5 for bits 1 and 4.
   */
  public static int keyFlags;
  public static GameBase activeScreen;
  public static boolean isLoaded;
  private static InfoPanel currentLevel;
  private static int frameCounter;
  public static byte currentMode;
  public static boolean hasStarted;
  public static byte difficulty;
  public static boolean hasBonusSlot;
  public static boolean isPaused;
  public static boolean isEnabled;
  private static MapListener world;
  private static byte[] mapTiles;
  private static byte mapWidth;
  private static int cameraX, cameraY;
  private static byte centerColumn, centerRow, facing;
  public static byte lastX, directionX, energy, lastY;
  public static short score;
  /**
   * activeSpell uses 99 for no spell; the value 2 is a state in which only updateGame runs and the
   * minimap is drawn.
   */
  private static byte lastX2, activeSpell, activeSpellFlag;
  public static byte[] heroStats;
  public static byte activeUnitType;
  public static boolean alarmRaised;
  /**
   * moveStep and attackStep hold the chosen unit index and region index, with 99 meaning none;
   * animStep holds the last damage dealt by the player.
   */
  private static byte moveStep, attackStep, animStep;
  private static int cooldown;
  private static boolean flagWalking, flagAttacking;
  private static int frameStepTimer, cooldown2, chargeTimer, currentHitpoints, spellLimit;
  /**
   * blipCount is the highest live unit index, not a count: every unit loop runs from it down to 0
   * inclusive.
   */
  private static byte activeUnits, blipCount, entityFlagA, entityFlagB;
  /**
   * Unit positions in pixels, 12 per cell; the target arrays keep the same positions in 16.16
   * fixed point.
   */
  private static int[] enemyPixelX, enemyPixelY, enemyTargetX, enemyTargetY;
  private static byte[] blipColumns, blipRows;
  private static byte[][] enemyRoutes;
  private static byte[] unitType, blipTypes, enemyTimers, enemyPhase;
  private static boolean[] entityActive;
  private static byte[] unitFacing;
  private static int[] entityPaths, attackTimer, entityBaseZ;
  private static boolean[] enemyFrozen;
  private static boolean[] entityIsNpc;
  /**
   * barStyle holds the spell id a unit was tagged with, or 99 for no tag.
   */
  private static byte[] barStyle, entityHealth;
  private static int[] enemyRespawnDelay;
  private static int pathLimit;
  public static byte backdropStyle;
  public static boolean alertTriggered, busy;
  private static Random random;
  private static int[] viewOffset;
  private static boolean isGameOver;
  private static boolean isWinner;
  public static boolean autoMove;
  /**
   * A value of -1 keeps a unit out of player targeting, except under spell 4, and out of enemy
   * attacks.
   */
  private static byte[] distanceToPlayer;
  private static byte cursorCol, cursorRow;
  private static boolean positionChanged;
  private static byte[] buttonLabels;
  private static byte buttonIndex;
  private static byte[] buttonStates;
  private static byte activeButton;
  private static byte[] buttonIcons;
  private static byte cursorX;
  private static byte tileCount;
  private static byte[] actionIds, actionParams;
  private static byte[][] tileSlots;
  /**
   * Region state: 0 idle, 4 waiting, 2 counting down to take effect, 1 active, 3 finished; type 2
   * regions use only 0 and 4.
   */
  private static byte[] tileTypes, tileStates;
  private static int[] tileTimers;
  private static byte[] tileCounters;
  public static short[] gameState;
  private static int objectCount;

  /**
   * Feeds each key to three independent key-sequence counters and then, unless the first sequence
   * just finished, to the normal action handling. Example: completing the first sequence with key
   * 13 sets currentMode 3 and difficulty 2.
   */
  public final void handleKeyPressed(int keyCode) {
    // Three key sequences are tracked; the last key of the first one picks the stage
    if ((keyCode == buttonLabels[buttonIndex]) || (buttonIndex == buttonLabels.length - 1)) {
      // A matching key advances the counter and any other key resets it to 0, so each sequence
      // must be typed without interruption.
      ++buttonIndex;
      if (buttonIndex == buttonLabels.length) {
        buttonIndex = 0;
        switch (keyCode) {
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
            currentMode = (byte) (keyCode - 10);
            difficulty = (byte) (currentMode - 1);
            backdropStyle = 3;
        }
        // Returns even when the final key is outside 10 to 19, so that key neither advances the
        // other sequences nor acts as a normal key.
        return;
      }
    } else
      buttonIndex = 0;
    if (keyCode == buttonStates[activeButton]) {
      ++activeButton;
      if (activeButton == buttonStates.length) {
        activeButton = 0;
        // Completing the second sequence sets score and unit type and fills heroStats slots 0 to 7
        // with their own index, so heroStats needs at least eight entries.
        score = 9000;
        activeUnitType = 2;
        for (byte slot = 0; slot < 8; ++slot)
          heroStats[slot] = slot;
      }
    } else
      activeButton = 0;
    if (keyCode == buttonIcons[cursorX]) {
      ++cursorX;
      if (cursorX == buttonIcons.length) {
        cursorX = 0;
        // Completing the third sequence sets these four values to 100.
        lastX = 100;
        energy = 100;
        directionX = 100;
        lastY = 100;
      }
    } else
      cursorX = 0;
    // While activeSpell is 2, key 5 still opens screen 11, and any other key ends that state by
    // setting activeSpell to 99, spellLimit to 5000 and frameStepTimer to 0.
    if (activeSpell == 2) {
      if (keyCode == 5) {
        keyFlags = 0;
        backdropStyle = 1;
        ScreenManager.openScreen(11, this);
      } else {
        activeSpell = 99;
        spellLimit = 5000;
        frameStepTimer = 0;
      }
    } else
      switch (keyCode) {
        case 1:
        case 12:
          // Keys 1 to 4 and their alternates set one bit each; keys 11, 13, 17 and 19 set two
          // bits, e.g. 11 sets 5, which is bits 1 and 4.
          keyFlags |= 1;
          break;
        case 2:
        case 18:
          keyFlags |= 2;
          break;
        case 3:
        case 14:
          keyFlags |= 4;
          break;
        case 4:
        case 16:
          keyFlags |= 8;
          break;
        // Held bits are cleared before switching to screen 11, so none stays set while that screen
        // takes input.
        case 5:
          keyFlags = 0;
          backdropStyle = 1;
          ScreenManager.openScreen(11, this);
          break;
        case 6:
          break;
        case 7:
        case 15:
          isGameOver = true;
          break;
        // autoMove stays on only until handleKeyReleased sees key 10.
        case 10:
          autoMove = true;
          break;
        case 11:
          keyFlags |= 5;
          break;
        case 13:
          keyFlags |= 9;
          break;
        case 17:
          keyFlags |= 6;
          break;
        case 19:
          keyFlags |= 10;
          break;
        case 20:
          isWinner = true;
          break;
      }
  }

  /**
   * Clears the bits that handleKeyPressed set, using complement masks: -6 is ~5 for key 11, -2 is
   * ~1 for keys 1 and 12, and so on. Releasing a two-bit key clears both bits, even if a
   * single-bit key for one of them is still held.
   */
  public final void handleKeyReleased(int keyCode) {
    switch (keyCode) {
      case 11:
        keyFlags &= -6;
        break;
      case 1:
      case 12:
        keyFlags &= -2;
        break;
      case 2:
      case 18:
        keyFlags &= -3;
        break;
      case 3:
      case 14:
        keyFlags &= -5;
        break;
      case 4:
      case 16:
        keyFlags &= -9;
        break;
      case 13:
        keyFlags &= -10;
        break;
      case 17:
        keyFlags &= -7;
        break;
      case 19:
        keyFlags &= -11;
        break;
      case 10:
        autoMove = false;
    }
  }

  /**
   * Resolves the player's attack for one frame. It picks a target unit on the player's cell or in
   * the facing cell, applies spell 3's sweeping hit, and once the cooldown reaches 0 rolls a hit
   * or a miss. A miss lands on a random free neighbouring cell and starts a region there through
   * fillRegion.
   */
  private void updateUnits2(int delta) {
    // cooldown counts down by the elapsed time and is held at 0, the value that allows the next
    // strike.
    cooldown -= delta;
    if (cooldown <= 0)
      cooldown = 0;
    attackStep = 99;
    moveStep = 99;
    // Runs when the alarm is raised with a unit type chosen, or while any spell is active.
    if ((alarmRaised && (activeUnitType != 99)) || (activeSpell != 99)) {
      // Starts at 10 so that any unit closer than 10 cells can be chosen.
      byte nearestDistance = 10;
      // Only blip types 1 and 4 are targets, and units at distance -1 are skipped unless spell 4
      // is active.
      for (byte unitIndex = blipCount; unitIndex > -1; --unitIndex)
        if (((distanceToPlayer[unitIndex] != -1) || (activeSpell == 4)) &&
         ((blipTypes[unitIndex] == 1) || (blipTypes[unitIndex] == 4))) {
          // Spell 3 needs the unit within 3 cells and currentHitpoints at least half of
          // STEP_DELAYS[3].
          if ((activeSpell == 3) && (distanceToPlayer[unitIndex] <= 3) &&
           (currentHitpoints >= (STEP_DELAYS[activeSpell] >> 1))) {
            // The sweep angle falls from 90 as frameStepTimer grows, turning 360 degrees over half
            // the STEP_DELAYS entry. With a half of 1000 and frameStepTimer = 250, the angle is 90
            // - 90 = 0. The branches below test which quadrant the unit lies in relative to
            // cameraX/cameraY; a unit on the same pixel row counts in the first quadrant, one on the
            // same column in the second.
            int angle = 90 - ((360 * frameStepTimer) / (STEP_DELAYS[activeSpell] >> 1));
            byte wtf = 0;
            if ((angle <= 90) && (angle >= 0) && ((cameraX < enemyPixelX[unitIndex]) &&
             (cameraY > enemyPixelY[unitIndex]) || (cameraY == enemyPixelY[unitIndex])))
              wtf = 1;
            else if ((angle <= 0) && (angle > -90) && ((cameraX < enemyPixelX[unitIndex]) &&
             (cameraY < enemyPixelY[unitIndex]) || (cameraX == enemyPixelX[unitIndex])))
              wtf = 1;
            else if ((angle <= -90) && (angle >= -180) && (cameraX > enemyPixelX[unitIndex]) &&
             (cameraY < enemyPixelY[unitIndex]))
              wtf = 1;
            else if ((angle < -180) && (angle >= -269) && (cameraX > enemyPixelX[unitIndex]) &&
             (cameraY > enemyPixelY[unitIndex]))
              wtf = 1;
            // The barStyle 99 check lets a unit take the sweep only while it has no tag. Damage is
            // 10 + |nextInt % 5|, so 10 to 14, and is taken from the route value at index 2, which
            // acts as hit points; activeSpellFlag sums it.
            if ((wtf != 0) && (barStyle[unitIndex] == 99)) {
              barStyle[unitIndex] = 3;
              byte dist = (byte) (10 + Math.abs(random.nextInt() % 5));
              enemyRoutes[unitIndex][2] -= dist;
              activeSpellFlag += dist;
              if (enemyRoutes[unitIndex][2] <= 0)
                removeUnit(unitIndex);
              else {
                // A surviving unit turns toward the player and is marked engaged, because
                // updateAttacks only acts on units with a nonzero enemyTimers value.
                unitFacing[unitIndex] = directionBetween(blipColumns[unitIndex], blipRows[unitIndex],
                 centerColumn, centerRow);
                enemyTimers[unitIndex] = 1;
                enemyPhase[unitIndex] = 1;
                positionChanged = true;
              }
            }
          }
          // A unit on the player's own cell is chosen outright; otherwise the closest unit in the
          // facing cell wins.
          if (alarmRaised && (activeUnitType != 99))
            if ((centerColumn == blipColumns[unitIndex]) && (centerRow == blipRows[unitIndex])) {
              moveStep = unitIndex;
              nearestDistance = distanceToPlayer[unitIndex];
            } else if ((getAdjacentCell(centerColumn, centerRow, blipColumns[unitIndex],
             blipRows[unitIndex], facing, false) == 1) && (distanceToPlayer[unitIndex] <
             nearestDistance)) {
              nearestDistance = distanceToPlayer[unitIndex];
              moveStep = unitIndex;
            }
        }
      // Picks the nearest idle region (state 0, not type 2) in the facing direction whose path
      // distance is within pathLimit; a pathDistance of -1 means no path and is rejected.
      if ((activeSpell != 4) && (activeUnitType != 99) && alarmRaised) {
        byte closestEnemy = 10;
        for (byte tileIndex = 0; tileIndex < tileCount; ++tileIndex)
          if ((tileTypes[tileIndex] != 2) && (tileStates[tileIndex] == 0)) {
            byte adjacent = getAdjacentCell(centerColumn, centerRow, actionIds[tileIndex],
             actionParams[tileIndex], facing, false);
            byte dist2;
            if (((dist2 = pathDistance(centerColumn, centerRow, actionIds[tileIndex],
             actionParams[tileIndex])) <= pathLimit) && (dist2 != -1) && (adjacent == 1) &&
             (dist2 < closestEnemy)) {
              closestEnemy = dist2;
              attackStep = tileIndex;
            }
          }
      }
      // A strike needs a chosen unit and the cooldown at 0; it restarts the cooldown from
      // ITEM_PRICES for the current unit type and cancels spell 4.
      if ((moveStep != 99) && alarmRaised && (cooldown == 0) && (activeUnitType != 99)) {
        if (activeSpell == 4) {
          activeSpell = 99;
          currentHitpoints = 0;
          frameStepTimer = 0;
        }
        cooldown = ITEM_PRICES[activeUnitType];
        // Hit chance falls by 18 per cell. With stageTimes 80 and distance 2, 80 - 36 = 44, so
        // rolls 0 to 44 hit.
        boolean process = (Math.abs(random.nextInt() % 100) <= stageTimes[activeUnitType] -
         (distanceToPlayer[moveStep] * 18));
        // Standing on the target's cell always hits.
        if ((centerColumn == blipColumns[moveStep]) && (centerRow == blipRows[moveStep]))
          process = true;
        if (process) {
          // Damage runs from the rate up to just under twice the rate: a rate of 6 gives 6 to 11.
          // A zero entry in stageRates would throw an ArithmeticException from the modulo.
          animStep = (byte) (stageRates[activeUnitType] + Math.abs(random.nextInt() %
           stageRates[activeUnitType]));
          enemyRoutes[moveStep][2] -= animStep;
          if (activeUnitType == 2)
            entityIsNpc[moveStep] = true;
          if (activeSpell == 6)
            switch (unitType[moveStep]) {
              case 2:
              case 3:
              case 6:
                // Double damage against these unit types
                enemyRoutes[moveStep][2] -= animStep;
                // animStep is doubled so that the drawn number matches the damage taken twice.
                animStep <<= 1;
                break;
              default:
                break;
            }
          switch (unitType[moveStep]) {
            case 2:
            case 3:
            case 6:
              // Types 2, 3 and 6 get the plain damage number; all other types use the rotated one.
              drawPlain(enemyPixelX[moveStep], enemyPixelY[moveStep], facing, animStep);
              break;
            default:
              drawRotated(enemyPixelX[moveStep], enemyPixelY[moveStep], facing, animStep, false);
              break;
          }
          cursorCol = blipColumns[moveStep];
          cursorRow = blipRows[moveStep];
          // Removing the unit returns early and skips the facing and engagement updates below.
          if (enemyRoutes[moveStep][2] <= 0) {
            removeUnit(moveStep);
            return;
          }
          // Unit type 1 pushes back targets whose route value at index 0 is not 1; types 2 and 3
          // switch to blip type 4 with a cleared path instead of moving.
          if ((activeUnitType == 1) && (enemyRoutes[moveStep][0] != 1))
            switch (unitType[moveStep]) {
              case 2:
              case 3:
                enemyFrozen[moveStep] = false;
                blipTypes[moveStep] = 4;
                entityPaths[moveStep] = 0;
                break;
              default: {
                // Knock the unit one cell away from the player
                byte entityFlagC = directionBetween(cursorCol, cursorRow,
                 centerColumn, centerRow);
                int x2 = 0;
                int y2 = 0;
                // Direction 0 gives offset (0, +1), 2 gives (-1, 0), 4 gives (0, -1) and 6 gives
                // (+1, 0), with the odd codes as the diagonals between them; any other code leaves
                // both offsets at 0.
                switch (entityFlagC) {
                  case 0:
                    y2 = 1;
                    break;
                  case 1:
                    x2 = -1;
                    y2 = 1;
                    break;
                  case 2:
                    x2 = -1;
                    break;
                  case 3:
                    x2 = -1;
                    y2 = -1;
                    break;
                  case 4:
                    y2 = -1;
                    break;
                  case 5:
                    x2 = 1;
                    y2 = -1;
                    break;
                  case 6:
                    x2 = 1;
                    break;
                  case 7:
                    x2 = 1;
                    y2 = 1;
                    break;
                  default:
                    break;
                }
                // The unit moves one cell only if that cell is free; its pixel and fixed-point
                // positions move with it, 12 pixels per cell.
                if (!isBlocked(cursorCol + x2, cursorRow + y2, false)) {
                  blipColumns[moveStep] += x2;
                  blipRows[moveStep] += y2;
                  enemyPixelX[moveStep] += x2 * 12;
                  enemyPixelY[moveStep] += y2 * 12;
                  enemyTargetX[moveStep] = enemyPixelX[moveStep] << 16;
                  enemyTargetY[moveStep] = enemyPixelY[moveStep] << 16;
                  positionChanged = true;
                }
                break;
              }
            }
        } else {
          // Missed: pick a free neighbouring cell of the target
          byte tries = 0;
          // Retries until the cell is not the player's, not blocked and not held by another live
          // unit. A zero offset pair is replaced, so the target's own cell is never picked. After
          // 50 tries with no such cell the shot lands nowhere.
          for (int attempt = 0; tries == 0 && attempt < 50; ++attempt) {
            cursorCol = blipColumns[moveStep];
            cursorRow = blipRows[moveStep];
            byte offset1 = (byte) (nextRandom() % 2);
            byte offset2 = (byte) Math.abs(random.nextInt() % 2);
            if (offset1 + offset2 == 0)
              offset1 = 1;
            if (Math.abs(random.nextInt() % 2) == 1) {
              cursorCol += offset1;
              cursorRow += offset2;
            } else {
              cursorCol += offset2;
              cursorRow += offset1;
            }
            tries = 1;
            if (((centerColumn == cursorCol) && (centerRow == cursorRow)) ||
             isBlocked(cursorCol, cursorRow, true)) {
              tries = 0;
              continue;
            }
            for (int i = blipCount; i > -1; --i)
              if (((blipTypes[i] == 1) || (blipTypes[i] == 4)) && (i != moveStep) &&
               (blipColumns[i] == cursorCol) && (blipRows[i] == cursorRow))
                tries = 0;
          }
          // Only a cell that passed every check starts a region, at spread distance 0, so the
          // region takes effect at once.
          if (tries == 1)
            fillRegion(cursorCol, cursorRow, 0);
        }
        // Hit or miss, the target turns to face the player's cell, which is stored in entityFlagA
        // and entityFlagB.
        entityFlagA = centerColumn;
        entityFlagB = centerRow;
        unitFacing[moveStep] = directionBetween(blipColumns[moveStep], blipRows[moveStep],
         entityFlagA, entityFlagB);
        // A unit that is not yet engaged gets entityBaseZ 1000 and is marked engaged; an engaged
        // unit keeps its current values.
        if (enemyTimers[moveStep] != 1) {
          entityBaseZ[moveStep] = 1000;
          enemyTimers[moveStep] = 1;
          enemyPhase[moveStep] = 1;
        }
        positionChanged = true;
      }
    }
  }

  /**
   * Spreads a region recursively from one cell: an idle region of a type other than 2 at the cell
   * starts, then each open neighbour cell is spread to with distance + 1. The region's state is
   * set before recursing, so a revisited region is skipped, which ends the recursion. Distance 0
   * starts the region in state 2 at once; distance d sets state 4 with a timer of d * 400, so
   * distance 2 waits 800.
   */
  private static void fillRegion(byte cellX, byte cellY, int distance) {
    for (int regionID = 0; regionID < tileCount; ++regionID) {
      if ((tileStates[regionID] != 0) || (tileTypes[regionID] == 2))
        continue;
      if ((actionIds[regionID] == cellX) && (actionParams[regionID] == cellY)) {
        // Marks the cell at its pixel centre, 12 * cell + 6.
        drawBar(actionIds[regionID] * 12 + 6, actionParams[regionID] * 12 + 6);
        if (distance > 0) {
          tileStates[regionID] = 4;
          tileTimers[regionID] = distance * 100 * 4;
        } else
          tileStates[regionID] = 2;
        // count walks the eight neighbours row by row, from top-left as 0 to bottom-right as 7,
        // skipping the centre; updateSpawns reads tileSlots in this same order. A slot set to 1
        // marks a neighbour that joined the region.
        int count = 0;
        byte[] regionComponents = tileSlots[regionID];
        for (int offsetY = -1; offsetY < 2; ++offsetY)
          for (int offsetX = -1; offsetX < 2; ++offsetX) {
            if ((offsetX == 0) && (offsetY == 0))
              continue;
            byte tileType;
            // Tile types 1 and 5 stop the spread.
            if (((tileType = getTileType((byte) (actionIds[regionID] + offsetX), (byte)
             (actionParams[regionID] + offsetY))) != 1) && (tileType != 5)) {
              regionComponents[count] = 1;
              fillRegion((byte) (actionIds[regionID] + offsetX), (byte) (actionParams[regionID] +
               offsetY), distance + 1);
              for (int unitID = blipCount; unitID > -1; --unitID) {
                if (((blipTypes[unitID] != 1) && (blipTypes[unitID] != 4)) || (blipColumns[unitID] !=
                 actionIds[regionID] + offsetX) || (blipRows[unitID] != actionParams[regionID] +
                 offsetY))
                  continue;
                // Units standing on a reached neighbour get entityIsNpc set.
                entityIsNpc[unitID] = true;
              }
            }
            ++count;
          }
        tileSlots[regionID] = regionComponents;
      }
    }
  }

  /**
   * Runs enemy attacks on the player each frame. It tags units near an active spell 0 or 6, turns
   * engaged units toward the player, and when a unit's attack timer runs out rolls a hit that
   * lowers energy. Units that are not engaged, are unreachable or have other blip types are reset
   * instead.
   */
  private void updateAttacks(int delta) {
    for (int unitID = blipCount; unitID > -1; --unitID) {
      // Spell 6 tags only unit types 2, 3 and 6 within 3 cells, spell 0 tags every other type, and
      // the tag is the spell id.
      if ((activeSpell != 99) && ((activeSpell == 0) || (activeSpell == 6)) &&
       (distanceToPlayer[unitID] != -1) && (distanceToPlayer[unitID] <= 3))
        switch (unitType[unitID]) {
          case 2:
          case 3:
          case 6:
            if (activeSpell == 6)
              barStyle[unitID] = activeSpell;
            break;
          default:
            if (activeSpell == 0)
              barStyle[unitID] = activeSpell;
            break;
        }
      if ((enemyTimers[unitID] != 0) && (distanceToPlayer[unitID] != -1) &&
       ((blipTypes[unitID] == 1) || (blipTypes[unitID] == 4))) {
        if (entityBaseZ[unitID] > 0)
          entityBaseZ[unitID] -= delta;
        attackTimer[unitID] -= delta;
        if (attackTimer[unitID] <= 0)
          attackTimer[unitID] = 0;
        // With entityHealth 1 the unit faces the player on eight codes: 4 if the player's row is
        // larger, 0 if smaller, 2 if the player's column is larger, 6 if smaller, and 3, 1, 7 or 5
        // when both distances are equal.
        if (entityHealth[unitID] == 1)
          if (Math.abs(centerRow - blipRows[unitID]) > Math.abs(centerColumn -
           blipColumns[unitID])) {
            if ((centerRow - blipRows[unitID]) > 0)
              unitFacing[unitID] = 4;
            else
              unitFacing[unitID] = 0;
          } else if (Math.abs(centerColumn - blipColumns[unitID]) > Math.abs(centerRow -
           blipRows[unitID])) {
            if ((centerColumn - blipColumns[unitID]) > 0)
              unitFacing[unitID] = 2;
            else
              unitFacing[unitID] = 6;
          } else if (((centerColumn - blipColumns[unitID]) > 0) && ((centerRow -
           blipRows[unitID]) > 0))
            unitFacing[unitID] = 3;
          else if (((centerColumn - blipColumns[unitID]) > 0) && ((centerRow -
           blipRows[unitID]) < 0))
            unitFacing[unitID] = 1;
          else if (((centerColumn - blipColumns[unitID]) < 0) && ((centerRow -
           blipRows[unitID]) < 0))
            unitFacing[unitID] = 7;
          else
            unitFacing[unitID] = 5;
        entityFlagA = centerColumn;
        entityFlagB = centerRow;
        // An expired timer restarts from durationTable, indexed by the route value at index 0;
        // route types 2 and 3 always hit from distance 1 and never otherwise, while all others use
        // calcAttackPower.
        if (attackTimer[unitID] == 0) {
          attackTimer[unitID] = durationTable[enemyRoutes[unitID][0]];
          int hitChance = 0;
          switch (enemyRoutes[unitID][0]) {
            case 2:
            case 3:
              if (distanceToPlayer[unitID] == 1)
                hitChance = 100;
              break;
            default:
              hitChance = calcAttackPower(unitID);
              break;
          }
          // The chance is halved while flagWalking is set.
          if (flagWalking)
            hitChance >>= 1;
          // The roll is 0 to 99, so a chance of 0 still hits on a roll of 0 and a negative chance
          // never hits.
          if (Math.abs((random.nextInt() % 100)) <= hitChance) {
            chargeTimer = 500;
            // Damage comes from the route value at index 4. Tag 0 halves it, tag 6 halves the wait
            // to the next attack instead, and spell 5 quarters it. Example: 12 with tag 0 and
            // spell 5 gives 6, then 1.
            byte damage = enemyRoutes[unitID][4];
            if (barStyle[unitID] != 99)
              switch (barStyle[unitID]) {
                case 0:
                  damage >>= 1;
                  break;
                case 6:
                  attackTimer[unitID] >>= 1;
                  break;
                default:
                  break;
              }
            if (activeSpell == 5)
              damage >>= 2;
            drawRotated(cameraX, cameraY, facing, damage, true);
            // Energy at 0 or below ends the game.
            energy -= damage;
            if (energy <= 0)
              triggerGameOver();
            alertTriggered = true;
          }
        }
      } else {
        // Units that are not engaged get entityBaseZ -1.
        entityActive[unitID] = false;
        entityBaseZ[unitID] = -1;
      }
    }
  }

  /**
   * Advances region timers. Type 2 regions cycle on their own between state 0 and state 4. Other
   * regions go from state 4 to 2, then to 1 and finally to 3, which no branch changes again. A
   * counter advances once each time its timer passes 100, and the timer restarts at 0, dropping
   * the excess.
   */
  private void updateSpawns(int delta) {
    for (int tileID = 0; tileID < tileCount; ++tileID)
      if (tileTypes[tileID] == 2) {
        if (tileStates[tileID] == 0) {
          tileTimers[tileID] += delta;
          if (tileTimers[tileID] > 100) {
            tileTimers[tileID] = 0;
            ++tileCounters[tileID];
            if (tileCounters[tileID] >= 45) {
              tileCounters[tileID] = 0;
              // -x % 5000 lies between -4999 and 4999, so the timer restarts between -9999 and -1,
              // and state 4 waits until it climbs back to 0.
              tileTimers[tileID] = -nextRandom() % 5000 - 5000;
              tileStates[tileID] = 4;
            }
          }
        } else if (tileStates[tileID] == 4) {
          tileTimers[tileID] += delta;
          if (tileTimers[tileID] >= 0) {
            tileCounters[tileID] = 0;
            tileTimers[tileID] = 0;
            tileStates[tileID] = 0;
          }
        }
      } else if ((tileStates[tileID] != 0) && (tileStates[tileID] != 3)) {
        // The delay set by fillRegion counts down; on reaching 0 the region enters state 2, but
        // gets no step in that call because the timer is not above 100.
        if (tileStates[tileID] == 4) {
          tileTimers[tileID] -= delta;
          if (tileTimers[tileID] <= 0)
            tileStates[tileID] = 2;
        } else
          tileTimers[tileID] += delta;
        if (tileStates[tileID] == 2) {
          if (tileTimers[tileID] > 100) {
            tileTimers[tileID] = 0;
            ++tileCounters[tileID];
            // After four steps the map byte at row * mapWidth + column is replaced, with 56 for
            // type 0 regions and 20 otherwise, and the world redraws that tile.
            if (tileCounters[tileID] >= 4) {
              tileCounters[tileID] = 0;
              if (tileTypes[tileID] == 0)
                mapTiles[actionParams[tileID] * mapWidth + actionIds[tileID]] = 56;
              else
                mapTiles[actionParams[tileID] * mapWidth + actionIds[tileID]] = 20;
              world.updateTile(viewOffset[0], viewOffset[1], actionIds[tileID], actionParams[tileID]);
              tileStates[tileID] = 1;
            }
          }
        } else if (tileStates[tileID] == 1) {
          byte[] regionComponents = tileSlots[tileID];
          byte count = 0;
          for (int offsetY = -1; offsetY < 2; ++offsetY)
            for (int offsetX = -1; offsetX < 2; ++offsetX) {
              // The region covers its centre plus the neighbours whose slot is still 1.
              if (((offsetX == 0) && (offsetY == 0)) ||
               (((offsetX != 0) || (offsetY != 0)) && (regionComponents[count] == 1))) {
                // The player standing inside the region sets flagAttacking and resets cooldown2.
                if ((centerColumn == actionIds[tileID] + offsetX) && (centerRow == actionParams[tileID] + offsetY)) {
                  flagAttacking = true;
                  cooldown2 = 0;
                }
                // Each unit inside the region that is not yet flagged gets entityIsNpc set and a
                // respawn delay of 0.
                for (int unitID = blipCount; unitID > -1; --unitID) {
                  if (((blipTypes[unitID] != 1) && (blipTypes[unitID] != 4)) ||
                   (entityIsNpc[unitID]) ||
                   (blipColumns[unitID] != actionIds[tileID] + offsetX) ||
                   (blipRows[unitID] != actionParams[tileID] + offsetY))
                    continue;
                  entityIsNpc[unitID] = true;
                  enemyRespawnDelay[unitID] = 0;
                }
              }
              if ((offsetX == 0) && (offsetY == 0))
                continue;
              ++count;
            }
          if (tileTimers[tileID] > 100) {
            tileTimers[tileID] = 0;
            ++tileCounters[tileID];
            // Steps 38 to 45 each set a random slot to 3, so the covered area shrinks before the
            // region ends at step 45.
            if (tileCounters[tileID] > 45 - 8)
              tileSlots[tileID][Math.abs(random.nextInt() % 8)] = 3;
            if (tileCounters[tileID] >= 45) {
              tileCounters[tileID] = 0;
              tileStates[tileID] = 3;
            }
          }
        }
      }
  }

  /**
   * Hit chance in percent: twice the route value at index 3, less 18 per cell of distance. With 40
   * at distance 2, 80 - 36 = 44.
   */
  private int calcAttackPower(int eid) {
    return (enemyRoutes[eid][3] << 1) - (distanceToPlayer[eid] * 18);
  }

  /**
   * Advances one frame. backdropStyle 0 is live play; styles 1 and 4 do nothing here, and all
   * other styles only run addStep. In play, the unit updates run only while activeUnits is
   * positive, with player attacks before enemy attacks.
   */
  public final void updateFrame(int delta) {
    if (backdropStyle != 0) {
      if (!((backdropStyle == 1) || (backdropStyle == 4)))
        addStep(delta);
    } else {
      // delta is at least 1, so the timers always move.
      if (delta < 1)
        delta = 1;
      // In the activeSpell 2 state only updateGame runs.
      if (activeSpell == 2) {
        updateGame(delta);
        return;
      }
      // While frameCounter runs, queued items are shown; once it expires, the panel is dropped and
      // the queue is processed.
      if (frameCounter > 0) {
        frameCounter -= delta;
        showNextQueued(delta);
      } else {
        if (currentLevel != null)
          currentLevel = null;
        processQueue();
      }
      updateGame(delta);
      if (activeUnits > 0) {
        updateUnits(delta);
        updateAlerts(delta);
        updateUnits2(delta);
        updateAttacks(delta);
      }
      tick(delta);
      updateSpawns(delta);
      updateAudio(delta);
      // Pausing while not busy, or isEnabled, switches to backdropStyle 3, which later frames
      // advance only through addStep.
      if ((isPaused && (!busy)) || (isEnabled))
        backdropStyle = 3;
    }
  }

  /**
   * Draws one frame. Styles 2, 3 and 4 draw only the side bars. Otherwise the play area is drawn
   * under a clip that excludes the bottom bar, followed by the status bar and the selector.
   */
  public final void renderScene(Graphics g) {
    if ((backdropStyle == 3) || ((backdropStyle == 2) || (backdropStyle == 4))) {
      drawSideBars(g);
    } else {
      // On the first draw after a load, while a Dialog or this engine is current, the whole
      // display is cleared to black once and alertTriggered is set.
      if ((isLoaded) && ((ScreenManager.getCurrent() instanceof Dialog) || (ScreenManager.getCurrent() instanceof
       BattleEngine))) {
        isLoaded = false;
        g.setColor(0);
        g.setClip(0, 0, GameBase.displayWidth, GameBase.displayHeight);
        g.fillRect(0, 0, GameBase.displayWidth, GameBase.displayHeight);
        alertTriggered = true;
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      // The activeSpell 2 state shows the minimap in place of the map layers.
      if (activeSpell == 2)
        drawMinimap(g);
      else {
        // Layers draw back to front in this order, so units cover the map and the info panel
        // covers everything else.
        world.draw(g, viewOffset[0], viewOffset[1], 0, 0);
        drawOverlay(g);
        drawUnits(g);
        drawUnits2(g);
        drawEffects(g);
        drawMarkers(g);
        if (objectCount > 0)
          drawTiles(g);
        // viewOffset is the world point drawn at the screen centre, so a world point maps to the
        // screen by subtracting viewOffset and adding half the screen size. These four sprites
        // show only in chapter 1 without the bonus slot, and the last two reuse the second
        // sprite's y.
        if ((GameCore.instance.chapter == 1) && (!hasBonusSlot)) {
          int y;
          int x;
          if (isInBounds((x = (6 - viewOffset[0]) + (screenWidth >> 1) + 0),
           (y = (72 - viewOffset[1]) + (screenHeight >> 1) + 0), charWidth << 1))
            MathUtil.drawSprite(x, y, 459, g);
          if (isInBounds((x = (66 - viewOffset[0]) + (screenWidth >> 1) + 0),
           (y = (12 - viewOffset[1]) + (screenHeight >> 1) + 0), charWidth << 1))
            MathUtil.drawSprite(x, y, 460, g);
          if (isInBounds(x = (138 - viewOffset[0]) + (screenWidth >> 1) + 0, y,
           charWidth << 1))
            MathUtil.drawSprite(x, y, 461, g);
          if (isInBounds(x = (282 - viewOffset[0]) + (screenWidth >> 1) + 0, y,
           charWidth << 1))
            MathUtil.drawSprite(x, y, 462, g);
        }
        if ((frameCounter > 0) && (currentLevel != null))
          drawInfoPanel(g);
      }
      // The clip grows by BASE_SPEED to include the status bar, then opens to the full display.
      g.setClip(0, 0, screenWidth, screenHeight + BASE_SPEED);
      drawStatusBar(g);
      g.setClip(0, 0, GameBase.displayWidth, GameBase.displayHeight);
      // The selector draws only when this engine is the current screen.
      if (ScreenManager.getCurrent() instanceof BattleEngine)
        drawSelector(g);
    }
  }
}

import java.util.Random;

// Arena screen: camera, key input, the player's attacks, enemy fire and the spreading hazards.
public final class BattleField extends GameScreen {
  public static final int hudPanelHeight = MathUtil.readInt(631, 3);
  public static final int viewWidth = GameScreen.screenWidth;
  /**
   * The view height excludes the HUD panel.
   */
  public static final int viewHeight = GameScreen.screenHeight - BattleField.hudPanelHeight;
  public static final int halfViewWidth = BattleField.viewWidth >> 1;
  public static final int panelOffset = BattleField.baseOffset + MathUtil.readInt(634, 3);
  /**
   * Inclusive count: start 0, end 10 and step 5 give 3.
   */
  public static final int rangeCount = 1 + (BattleField.rangeEnd - BattleField.rangeStart) / BattleField.rangeStep;
  public static final int panelClearedDelayStart = MathUtil.readInt(646, 2);

  // fire cooldown in ms, indexed by the current weapon
  private static final int[] flashDurations = {500, 300, 500};
  // base damage, indexed by the current weapon
  private static final byte[] DAMAGE_RANGE = {3, 3, 5};
  /**
   * Hit percentage before the penalty of 18 per visibility level. 120 lets weapon 2 hit on every
   * roll up to level 1.
   */
  private static final byte[] HIT_CHANCE = {90, 90, 120};
  /**
   * Indexed by actionIndex; the sweep of action 3 uses the second half.
   */
  private static final int[] splashAnims = {5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
  private static final byte[][] DIRECTION_PATTERNS = {BattleField.frameSet0, BattleField.frameSet1,
      BattleField.frameSet2, BattleField.frameSet3, BattleField.frameSet4, BattleField.frameSet5,
      BattleField.frameSet6, BattleField.frameSet7, BattleField.frameSet8};
  // enemy fire cooldown in ms, indexed by the enemy type
  private static final short[] layoutSequence = {750, 500, 500, 500};

  // bit mask of the pressed direction keys
  public static int combo = 0;
  public static GameScreen currentScreen;

  public static byte selectedLevel = -1;

  public static boolean gameOver = false;
  public static byte direction = -1;
  public static boolean needsClearCaches;

  private static Renderer renderer;
  // cellIndex[row * mapWidth + col] is the tile index at an arena cell
  private static byte[] cellIndex;
  private static byte mapWidth;
  private static byte mapHeight;
  private static int playerX;
  private static int playerY;
  private static byte playerCol;
  private static byte playerRow;

  // the current direction the player is facing
  private static byte facing;

  public static byte armorLevel;
  public static byte playerMaxHealth;
  public static byte health;
  public static byte health2;
  public static short score;
  private static byte actionIndex;
  // 99 - no action is running
  private static byte activeAction;
  private static byte actionFlag;
  public static byte[] inventory;
  // the current weapon, 99 - none
  public static byte difficulty2;
  public static boolean autoRun;
  // index of the unit the player attacks, 99 - none
  private static byte targetIndex;
  // index of the hazard the player attacks, 99 - none
  private static byte targetMineIndex;
  // the last dealt damage value
  private static byte lastDamage;
  // time left before the player can fire again
  private static int boostTimer;
  private static boolean altFrame;
  private static boolean alarmed;
  private static int chargeLevel;
  private static int alarmTimer;
  private static int hitTimer;
  private static int actionTimer;
  private static int bonusTimer;
  // the index of the last enemy in the vectors
  private static byte lastUnitIndex;
  private static byte prevCol;
  private static byte prevRow;

  // unitX[index] is the pixel x of an enemy sprite
  private static int[] unitX;
  // unitY[index] is the pixel y of an enemy sprite
  private static int[] unitY;
  // 16.16 fixed point copies of unitX and unitY
  private static int[] enemyPixelX;
  private static int[] enemyPixelY;
  private static byte[] cellCol;
  private static byte[] cellRow;
  private static byte[][] unitStats;
  private static byte[] actorType;
  /**
   * States 1 and 4 count as active everywhere.
   */
  private static byte[] unitState;
  private static byte[] actorPhase;
  private static byte[] actorMoveMode;
  private static boolean[] actorEvading;
  private static byte[] actorFacing;
  private static int[] actorTimer;
  private static int[] cooldownTimers;
  private static int[] actorIdleTimer;
  private static boolean[] actorAnimating;
  private static boolean[] actorFading;

  /**
   * Per unit mark left by an action, 99 - none. 3 is a sweep hit; 0 and 6 change enemy damage and
   * cooldown.
   */
  private static byte[] enemyDirection;
  private static byte[] pathFlag;
  private static int[] fadeTimer;
  private static int maxDistance;
  public static byte mode;

  // if true the chosen screen should be redrawn at the next game cycle
  public static boolean needsRedraw;
  private static Random random;

  // [0], [1] the current camera centre, [2], [3] the previous one
  private static int[] viewOffset = {0, 0, 0, 0};

  private static boolean fireRequested;
  private static boolean menuRequested;
  public static boolean actionHeld;

  // per unit visibility level, -1 - not visible
  private static byte[] enemyTargets;
  private static byte nextCol;
  private static byte cursorY;

  // true - the units must be redrawn
  private static boolean layoutDirty;
  // key sequence of the level select cheat and its progress
  private static byte[] sequenceA;
  private static byte sequenceAIndex;
  // key sequence of the item cheat and its progress
  private static byte[] doorPattern;
  private static byte doorIndex;

  // key sequence of the health cheat and its progress
  private static byte[] itemPattern;
  private static byte itemIndex;

  // the number of hazards in the arena
  private static byte enemyTotal;
  private static byte[] enemyCols;
  private static byte[] enemyRows;
  /**
   * Eight neighbour entries per hazard, in spreadFire's order: 1 burning, 3 no longer burning.
   */
  private static byte[][] enemyMask;
  private static byte[] enemyKind;
  private static byte[] enemyState;
  private static int[] enemyTimer;
  private static byte[] enemyHits;

  // returns false if the camera did not move
  public static final boolean updateViewport() {
    // last state
    BattleField.viewOffset[2] = BattleField.viewOffset[0];
    BattleField.viewOffset[3] = BattleField.viewOffset[1];

    // compute x
    if (playerX <= (BattleField.viewWidth >> 1)) {
      // The centre is clamped so the view stays inside the map of 20 px cells. With viewWidth 240
      // and mapWidth 30 (600 px) it stays within 120..480.
      BattleField.viewOffset[0] = BattleField.viewWidth >> 1;
    } else if (playerX >= BattleField.mapWidth * 20 -
        (BattleField.viewWidth >> 1)) {
      BattleField.viewOffset[0] =
          BattleField.mapWidth * 20 - (BattleField.viewWidth >> 1);
    } else {
      BattleField.viewOffset[0] = playerX;
    }

    // compute y
    if (playerY <= (BattleField.viewHeight >> 1)) {
      BattleField.viewOffset[1] = BattleField.viewHeight >> 1;
    } else if (playerY >= BattleField.mapHeight * 20 -
        (BattleField.viewHeight >> 1)) {
      BattleField.viewOffset[1] =
          BattleField.mapHeight * 20 - (BattleField.viewHeight >> 1);
    } else {
      BattleField.viewOffset[1] = playerY;
    }

    // skip redrawing if position unchanged
    if (BattleField.viewOffset[0] == BattleField.viewOffset[2] &&
        BattleField.viewOffset[1] == BattleField.viewOffset[3]) return false;

    return true;
  }

  public final void onKeyPress(int key) {
    // level select cheat
    if (key == sequenceA[sequenceAIndex] || sequenceAIndex == sequenceA.length - 1) {
      if (++sequenceAIndex == sequenceA.length) {
        sequenceAIndex = 0;
        if (key == 10 || key == 11 || key == 12 || key == 13 || key == 14 || key == 15 ||
            key == 16 || key == 17 || key == 18 || key == 19) {
          selectedLevel = (byte) (key - 10);
          // Level 0 gives direction -1.
          direction = (byte) (selectedLevel - 1);
          mode = 3;
        }
        // The completing key is used up here and takes no part in the other cheats or in movement.
        return;
      }
    } else {
      sequenceAIndex = 0;
    }

    // The three cheat sequences are tracked independently, so one key can advance more than one of
    // them.
    if (key == doorPattern[doorIndex]) {
      if (++doorIndex == doorPattern.length) {
        // grant all items
        doorIndex = 0;
        BattleField.score = 9000;
        BattleField.difficulty2 = 2;
        // inventory must hold at least 8 entries.
        for (byte itemIndex = 0; itemIndex < 8; ++itemIndex)
          BattleField.inventory[itemIndex] = itemIndex;
      }
    } else {
      doorIndex = 0;
    }

    if (key == itemPattern[itemIndex]) {
      if (++itemIndex == itemPattern.length) {
        // restore full health
        itemIndex = 0;
        BattleField.armorLevel = 100;
        BattleField.health = 100;
        BattleField.playerMaxHealth = 100;
        BattleField.health2 = 100;
      }
    } else {
      itemIndex = 0;
    }

    // While action 2 runs, key 5 still opens screen 11. Any other key ends the action and starts a
    // 5000 ms bonusTimer, and is not used as input.
    if (BattleField.activeAction == 2) {
      if (key == 5) {
        BattleField.combo = 0;
        BattleField.mode = 1;
        Display.showScreen(11, this);
        return;
      }
      BattleField.activeAction = 99;
      BattleField.bonusTimer = 5000;
      BattleField.chargeLevel = 0;
      return;
    } else {
      switch (key) {
      case 1:
      case 12:
        // Direction bits are 1, 2, 4 and 8. Diagonal keys set two at once, for example 5 = 1 | 4
        // and 0xa = 2 | 8.
        BattleField.combo |= 1;
        break;

      case 2:
      case 18:
        BattleField.combo |= 2;
        break;

      case 3:
      case 14:
        BattleField.combo |= 4;
        break;

      case 4:
      case 16:
        BattleField.combo |= 8;
        break;

      case 5:
        // Held directions are dropped when screen 11 is shown, so none stays set afterwards.
        BattleField.combo = 0;
        BattleField.mode = 1;
        Display.showScreen(11, this);
        break;

      case 6:
        break;

      case 7:
      case 15:
        BattleField.fireRequested = true;
        break;

      case 10:
        BattleField.actionHeld = true;
        break;

      case 11:
        BattleField.combo |= 5;
        break;

      case 13:
        BattleField.combo |= 9;
        break;

      case 17:
        BattleField.combo |= 6;
        break;

      case 19:
        BattleField.combo |= 0xa;
        break;

      case 20:
        BattleField.menuRequested = true;
        break;
      }
    }
  }

  /**
   * Key release: clears the bits onKeyPress set for the same key. Releasing a diagonal clears both
   * of its bits, even while a straight key for one of them is still down.
   */
  public final void moveCursor(int key) {
    switch (key) {
    case 1:
    case 12:
      BattleField.combo &= ~1;
      break;

    case 2:
    case 18:
      BattleField.combo &= ~2;
      break;

    case 3:
    case 14:
      BattleField.combo &= ~4;
      break;

    case 4:
    case 16:
      BattleField.combo &= ~8;
      break;

    case 10:
      BattleField.actionHeld = false;
      break;

    case 11:
      BattleField.combo &= ~5;
      break;

    case 13:
      BattleField.combo &= ~9;
      break;

    case 17:
      BattleField.combo &= ~6;
      break;

    case 19:
      BattleField.combo &= ~0xa;
      break;
    }
  }

  /**
   * Lowers the fire cooldown, picks the unit and the hazard the player aims at and runs the sweep
   * of action 3. With autoRun and a weapon it then fires at the chosen unit. Both targets are
   * reset first, so an index from an earlier call never survives.
   */
  private void runEnemyTurn(final int deltaMs) {
    BattleField.boostTimer -= deltaMs;
    if (BattleField.boostTimer <= 0) BattleField.boostTimer = 0;
    BattleField.targetMineIndex = 99;
    BattleField.targetIndex = 99;

    // Without autoRun or a weapon, only a running action keeps the call going.
    if (!BattleField.autoRun || BattleField.difficulty2 == 99) {
      if (BattleField.activeAction == 99) return;
    }

    // Lower visibility levels win; any level below 10 can replace this start value.
    byte minUnitPriority = 10;

    for (byte unitIndex = BattleField.lastUnitIndex; unitIndex > -1; --unitIndex) {
      // Units out of sight are skipped, except during action 4.
      if (BattleField.enemyTargets[unitIndex] == -1 && BattleField.activeAction != 4) {
        continue;
      }

      if (BattleField.unitState[unitIndex] != 1 &&
          BattleField.unitState[unitIndex] != 4) {
        // skip inactive units
        continue;
      }

      // sweeping attack: hits the units inside the current quarter of the sweep
      if (BattleField.activeAction == 3 &&
          BattleField.enemyTargets[unitIndex] <= 3 &&
          BattleField.actionTimer >= (BattleField.splashAnims[BattleField.actionIndex] >> 1)) {
        // The sweep runs only in the second half of the animation, and sectorAngle falls from 90
        // as chargeLevel grows. For actionIndex 1 the half is 100: chargeLevel 25 gives 0, 50
        // gives -90 and 100 gives -270.
        int sectorAngle = 90 - 360 * BattleField.chargeLevel /
            (BattleField.splashAnims[BattleField.actionIndex] >> 1);

        boolean inView = false;
        if (sectorAngle <= 90 && sectorAngle >= 0 && BattleField.playerX < BattleField.unitX[unitIndex] &&
            BattleField.playerY > BattleField.unitY[unitIndex] || BattleField.playerY == BattleField.unitY[unitIndex]) {
          inView = true;
        } else if (sectorAngle <= 0 && sectorAngle > -90 && BattleField.playerX < BattleField.unitX[unitIndex] &&
            BattleField.playerY < BattleField.unitY[unitIndex] || BattleField.playerX == BattleField.unitX[unitIndex]) {
          inView = true;
        } else if (sectorAngle <= -90 && sectorAngle >= -180 && BattleField.playerX > BattleField.unitX[unitIndex] &&
            BattleField.playerY < BattleField.unitY[unitIndex]) {
          inView = true;
        } else if (sectorAngle < -180 && sectorAngle >= -269 && BattleField.playerX > BattleField.unitX[unitIndex] &&
            BattleField.playerY > BattleField.unitY[unitIndex]) {
          inView = true;
        }

        // each unit is hit only once per sweep
        if (inView && BattleField.enemyDirection[unitIndex] == 99) {
          // Mark 3 records a hit by this sweep; only units still at 99 can be hit.
          BattleField.enemyDirection[unitIndex] = 3;

          // The abs of a remainder by 5 is 0..4, so damage is 10..14.
          byte damage = (byte) (10 + Math.abs(BattleField.random.nextInt() % 5));
          BattleField.unitStats[unitIndex][2] -= damage;
          // actionFlag sums the damage dealt by the sweep.
          BattleField.actionFlag += damage;
          if (BattleField.unitStats[unitIndex][2] <= 0) {
            BattleField.updateUnit(unitIndex);
          } else {
            BattleField.actorFacing[unitIndex] =
                BattleField.directionTo(BattleField.cellCol[unitIndex], BattleField.cellRow[unitIndex],
                    BattleField.playerCol, BattleField.playerRow);
            BattleField.actorPhase[unitIndex] = 1;
            BattleField.actorMoveMode[unitIndex] = 1;
            BattleField.layoutDirty = true;
          }
        }
      }

      if (!BattleField.autoRun || BattleField.difficulty2 == 99) {
        continue;
      }

      if (BattleField.playerCol == BattleField.cellCol[unitIndex] &&
          BattleField.playerRow == BattleField.cellRow[unitIndex]) {
        // unit on the player's own cell
        BattleField.targetIndex = unitIndex;
        // A unit on the player's cell sets the bar, so a later unit needs a strictly lower level
        // to replace it.
        minUnitPriority = BattleField.enemyTargets[unitIndex];
        continue;
      }

      byte lineOfSight = BattleField.checkMove(BattleField.playerCol, BattleField.playerRow,
          BattleField.cellCol[unitIndex], BattleField.cellRow[unitIndex], BattleField.facing, false);

      // Only a checkMove result of 1 makes a unit a candidate.
      if (lineOfSight == 1 && BattleField.enemyTargets[unitIndex] < minUnitPriority) {
        // nearest visible unit so far
        minUnitPriority = BattleField.enemyTargets[unitIndex];
        BattleField.targetIndex = unitIndex;
      }
    }

    if (BattleField.activeAction != 4 && BattleField.difficulty2 != 99 &&
        BattleField.autoRun) {
      byte listedUnitPriority = 10;

      // Hazards of kind 2, or not in state 0, are never targeted. The nearest by pathDistance
      // wins, within maxDistance and with a path (-1 means none).
      for (byte candidateIndex = 0; candidateIndex < BattleField.enemyTotal; ++candidateIndex) {
        if (BattleField.enemyKind[candidateIndex] == 2 ||
            BattleField.enemyState[candidateIndex] != 0) {
          continue;
        }

        byte lineOfSight = BattleField.checkMove(BattleField.playerCol, BattleField.playerRow,
            BattleField.enemyCols[candidateIndex], BattleField.enemyRows[candidateIndex],
            BattleField.facing, false);
        byte distance;

        if ((distance = BattleField.pathDistance(BattleField.playerCol, BattleField.playerRow,
            BattleField.enemyCols[candidateIndex], BattleField.enemyRows[candidateIndex])) <= BattleField.maxDistance &&
            distance != -1 && lineOfSight == 1 && distance < listedUnitPriority) {
          listedUnitPriority = distance;
          BattleField.targetMineIndex = candidateIndex;
        }
      }
    }

    // A hazard target alone never fires a shot. Firing needs a unit target, autoRun, a weapon and
    // an expired cooldown.
    if (BattleField.targetIndex == 99 || !BattleField.autoRun ||
        BattleField.boostTimer != 0 || BattleField.difficulty2 == 99) return;

    // Firing cancels action 4 and its charge.
    if (BattleField.activeAction == 4) {
      BattleField.activeAction = 99;
      BattleField.actionTimer = 0;
      BattleField.chargeLevel = 0;
    }

    // Weapon 1 can fire every 300 ms, weapons 0 and 2 every 500 ms.
    BattleField.boostTimer = BattleField.flashDurations[BattleField.difficulty2];

    // hit or miss?
    boolean goodShot = Math.abs(BattleField.random.nextInt() % 100) <=
        BattleField.HIT_CHANCE[BattleField.difficulty2] - BattleField.enemyTargets[BattleField.targetIndex] * 18;

    // Otherwise the roll 0..99 must not exceed HIT_CHANCE - 18 * level. Weapon 0 at level 2 hits
    // on 0..54; weapon 2 at level 1 hits on every roll.
    if (BattleField.playerCol == BattleField.cellCol[BattleField.targetIndex] &&
        BattleField.playerRow == BattleField.cellRow[BattleField.targetIndex]) {
      goodShot = true;
    }

    if (goodShot) {
      // Damage is d..2d-1 for the weapon's base d: 3..5 for weapons 0 and 1, 5..9 for weapon 2.
      BattleField.lastDamage =
          (byte) (BattleField.DAMAGE_RANGE[BattleField.difficulty2] + Math.abs(BattleField.random.nextInt() %
              BattleField.DAMAGE_RANGE[BattleField.difficulty2]));

      BattleField.unitStats[BattleField.targetIndex][2] -= BattleField.lastDamage;

      // Weapon 2 also sets the target fading.
      if (BattleField.difficulty2 == 2) {
        BattleField.actorFading[BattleField.targetIndex] = true;
      }

      // During action 6, types 2, 3 and 6 take the damage twice.
      if (BattleField.activeAction == 6) {
        switch (BattleField.actorType[BattleField.targetIndex]) {
        case 2:
        case 3:
        case 6:
          BattleField.unitStats[BattleField.targetIndex][2] -= BattleField.lastDamage;

          // the damage was applied twice, show it doubled
          BattleField.lastDamage <<= 1;
          break;

        default:
          break;
        }
      }

      switch (BattleField.actorType[BattleField.targetIndex]) {
      case 2:
      case 3:
      case 6:
        BattleField.drawBar(BattleField.unitX[BattleField.targetIndex],
            BattleField.unitY[BattleField.targetIndex], BattleField.facing,
            BattleField.lastDamage);
        break;

      default:
        BattleField.drawMarker(BattleField.unitX[BattleField.targetIndex],
            BattleField.unitY[BattleField.targetIndex], BattleField.facing,
            BattleField.lastDamage, false);
        break;
      }
      // nextCol and cursorY keep the cell the shot lands on; the push and the miss below reuse
      // them.
      BattleField.nextCol = BattleField.cellCol[BattleField.targetIndex];
      BattleField.cursorY = BattleField.cellRow[BattleField.targetIndex];

      if (BattleField.unitStats[BattleField.targetIndex][2] <= 0) {
        // unit died - remove it from the scene
        BattleField.updateUnit(BattleField.targetIndex);
        return;
      }

      // Weapon 1 puts types 2 and 3 into state 4 and pushes other types one cell, except units
      // whose stats[0] is 1.
      if (BattleField.difficulty2 == 1 && BattleField.unitStats[BattleField.targetIndex][0] != 1) {
        switch (BattleField.actorType[BattleField.targetIndex]) {
        case 2:
        case 3:
          BattleField.actorAnimating[BattleField.targetIndex] = false;
          BattleField.unitState[BattleField.targetIndex] = 4;
          BattleField.actorTimer[BattleField.targetIndex] = 0;
          break;

        default: {
          // push the unit one cell
          byte showdDir = BattleField.directionTo(BattleField.nextCol, BattleField.cursorY,
              BattleField.playerCol, BattleField.playerRow);
          int changeX = 0;
          int changeY = 0;

          switch (showdDir) {
          case 0:
            changeY = 1;
            break;

          case 1:
            changeX = -1;
            changeY = 1;
            break;

          case 2:
            changeX = -1;
            break;

          case 3:
            changeX = -1;
            changeY = -1;
            break;

          case 4:
            changeY = -1;
            break;

          case 5:
            changeX = 1;
            changeY = -1;
            break;

          case 6:
            changeX = 1;
            break;

          case 7:
            changeX = 1;
            changeY = 1;
            break;

          default:
            break;
          }

          if (!BattleField.isBlocked(BattleField.nextCol + changeX,
              BattleField.cursorY + changeY, false)) {
            // update the logic position of the unit
            BattleField.cellCol[BattleField.targetIndex] += changeX;
            BattleField.cellRow[BattleField.targetIndex] += changeY;

            // update the pixel coords used in rendering
            BattleField.unitX[BattleField.targetIndex] += changeX * 10;
            BattleField.unitY[BattleField.targetIndex] += changeY * 10;

            // The 16.16 copies must follow every change of unitX and unitY.
            BattleField.enemyPixelX[BattleField.targetIndex] = BattleField.unitX[BattleField.targetIndex] << 16;
            BattleField.enemyPixelY[BattleField.targetIndex] = BattleField.unitY[BattleField.targetIndex] << 16;

            BattleField.layoutDirty = true;
          }
          break;
        }
        }
      }
    } else {
      // A miss retries until its cell is not the player's, not blocked and not held by another
      // active unit.
      boolean nextLocationOk = false;

      // a miss lands on a random free cell next to the target
      while (!nextLocationOk) {
        BattleField.nextCol = BattleField.cellCol[BattleField.targetIndex];
        BattleField.cursorY = BattleField.cellRow[BattleField.targetIndex];

        byte colStep = (byte) (BattleField.nextRandom() % 2);
        byte rowStep = (byte) Math.abs(BattleField.random.nextInt() % 2);

        // never land on the target itself
        if ((colStep + rowStep) == 0) colStep = 1;

        if (Math.abs(BattleField.random.nextInt() % 2) == 1) {
          BattleField.nextCol += colStep;
          BattleField.cursorY += rowStep;
        } else {
          BattleField.nextCol += rowStep;
          BattleField.cursorY += colStep;
        }

        nextLocationOk = true;

        if (BattleField.playerCol == BattleField.nextCol && BattleField.playerRow == BattleField.cursorY ||
            BattleField.isBlocked(BattleField.nextCol, BattleField.cursorY, true)) {
          nextLocationOk = false;
          continue;
        }

        // is there any other unit already at the destination?
        for (int w = BattleField.lastUnitIndex; w > -1; --w) {
          if ((BattleField.unitState[w] == 1 || BattleField.unitState[w] == 4) &&
              w != BattleField.targetIndex &&
              BattleField.cellCol[w] == BattleField.nextCol &&
              BattleField.cellRow[w] == BattleField.cursorY) {
            nextLocationOk = false;
          }
        }
      }

      // The landing cell ignites its hazard at depth 0.
      BattleField.spreadFire(BattleField.nextCol, BattleField.cursorY, 0);
    }

    // direction to face
    BattleField.prevCol = BattleField.playerCol;
    BattleField.prevRow = BattleField.playerRow;

    BattleField.actorFacing[BattleField.targetIndex] =
        BattleField.directionTo(BattleField.cellCol[BattleField.targetIndex], BattleField.cellRow[BattleField.targetIndex],
            BattleField.prevCol, BattleField.prevRow);

    // Hit or miss, the target turns to the player. The 1000 ms idle timer is set only when the
    // unit was not already in phase 1.
    if (BattleField.actorPhase[BattleField.targetIndex] != 1) {
      BattleField.actorIdleTimer[BattleField.targetIndex] = 1000;
      BattleField.actorPhase[BattleField.targetIndex] = 1;
      BattleField.actorMoveMode[BattleField.targetIndex] = 1;
    }

    BattleField.layoutDirty = true;
  }

  // sets the hazard at col/row off and spreads to the neighbouring cells, each step one depth later
  private static void spreadFire(byte col, byte row, int depth) {
    for (int enemy = 0; enemy < BattleField.enemyTotal; ++enemy) {
      if (BattleField.enemyState[enemy] != 0 || BattleField.enemyKind[enemy] == 2 ||
          BattleField.enemyCols[enemy] != col || BattleField.enemyRows[enemy] != row)
        continue;
      BattleField.drawHealth(BattleField.enemyCols[enemy] * 20 + 10,
          BattleField.enemyRows[enemy] * 20 + 10);

      if (depth > 0) {
        // The state leaves 0 before the recursion below. Only state-0 hazards are handled, so this
        // stops the spread from revisiting a cell and recursing forever.
        BattleField.enemyState[enemy] = 4;
        // A hazard reached at depth 3 waits 3 * 100 * 4 = 1200 ms in state 4 before it burns.
        BattleField.enemyTimer[enemy] = depth * 100 * 4;
      } else {
        BattleField.enemyState[enemy] = 2;
      }

      // n numbers the eight neighbours row by row, skipping the centre: 0..2 the row above, 3 and
      // 4 left and right, 5..7 the row below. updateEnemyStates reads the mask in the same order.
      int n = 0;
      byte[] newFire = BattleField.enemyMask[enemy];

      for (int y = -1; y < 2; y++) {
        for (int x = -1; x < 2; x++) {
          if (x != 0 || y != 0) {
            // if not current cell
            byte tileCode;

            if ((tileCode = BattleField.tileAt((byte) (BattleField.enemyCols[enemy] + x),
                (byte) (BattleField.enemyRows[enemy] + y))) != 1 &&
                tileCode != 5) {
              // Entry 1 marks a neighbour the fire reaches. Neighbours with tile code 1 or 5 leave
              // their entry unchanged.
              newFire[n] = 1;
              BattleField.spreadFire((byte) (BattleField.enemyCols[enemy] + x),
                  (byte) (BattleField.enemyRows[enemy] + y), depth + 1);

              for (int w = BattleField.lastUnitIndex; w > -1; --w) {
                if ((BattleField.unitState[w] == 1 || BattleField.unitState[w] == 4) &&
                    BattleField.cellCol[w] == BattleField.enemyCols[enemy] + x &&
                    BattleField.cellRow[w] == BattleField.enemyRows[enemy] + y) {
                  BattleField.actorFading[w] = true;
                }
              }
            }
            n++;
          }
        }
      }

      BattleField.enemyMask[enemy] = newFire;
    }
  }

  /**
   * Marks units for actions 0 and 6. For visible active units in a phase other than 0 it counts
   * down the idle and fire timers, turns them to the player and lets them fire.
   */
  private void updateUnitTimers(int deltaMs) {
    for (int unitIndex = BattleField.lastUnitIndex; unitIndex > -1; --unitIndex) {
      // Action 6 marks types 2, 3 and 6 up to level 3, and action 0 marks the other types. Mark 0
      // later halves damage; mark 6 halves the cooldown.
      if (BattleField.activeAction != 99 && (BattleField.activeAction == 0 || BattleField.activeAction == 6) &&
          BattleField.enemyTargets[unitIndex] != -1 && BattleField.enemyTargets[unitIndex] <= 3) {
        switch (BattleField.actorType[unitIndex]) {
        case 2:
        case 3:
        case 6:
          if (BattleField.activeAction == 6) {
            BattleField.enemyDirection[unitIndex] = BattleField.activeAction;
          }
          break;

        default:
          if (BattleField.activeAction == 0) {
            BattleField.enemyDirection[unitIndex] = BattleField.activeAction;
          }
          break;
        }
      }

      if (BattleField.actorPhase[unitIndex] != 0 && BattleField.enemyTargets[unitIndex] != -1 &&
          (BattleField.unitState[unitIndex] == 1 || BattleField.unitState[unitIndex] == 4)) {
        if (BattleField.actorIdleTimer[unitIndex] > 0) BattleField.actorIdleTimer[unitIndex] -= deltaMs;

        BattleField.cooldownTimers[unitIndex] -= deltaMs;
        if (BattleField.cooldownTimers[unitIndex] <= 0) BattleField.cooldownTimers[unitIndex] = 0;

        // turn towards the player
        if (BattleField.pathFlag[unitIndex] == 1) {
          // Facing is 4 when the player's row is greater and 0 when smaller, 2 when the column is
          // greater and 6 when smaller. Odd codes cover equal distances.
          if (Math.abs(BattleField.playerRow - BattleField.cellRow[unitIndex]) > Math.abs(
              BattleField.playerCol - BattleField.cellCol[unitIndex])) {
            if ((BattleField.playerRow - BattleField.cellRow[unitIndex]) > 0) {
              BattleField.actorFacing[unitIndex] = 4;
            } else {
              BattleField.actorFacing[unitIndex] = 0;
            }
          } else if (Math.abs(BattleField.playerCol - BattleField.cellCol[unitIndex]) >
              Math.abs(BattleField.playerRow - BattleField.cellRow[unitIndex])) {
            if ((BattleField.playerCol - BattleField.cellCol[unitIndex]) > 0) {
              BattleField.actorFacing[unitIndex] = 2;
            } else {
              BattleField.actorFacing[unitIndex] = 6;
            }
          } else if (((BattleField.playerCol - BattleField.cellCol[unitIndex]) > 0) &&
              ((BattleField.playerRow - BattleField.cellRow[unitIndex]) > 0)) {
            BattleField.actorFacing[unitIndex] = 3;
          } else if (((BattleField.playerCol - BattleField.cellCol[unitIndex]) > 0) &&
              ((BattleField.playerRow - BattleField.cellRow[unitIndex]) < 0)) {
            BattleField.actorFacing[unitIndex] = 1;
          } else if (((BattleField.playerCol - BattleField.cellCol[unitIndex]) < 0) &&
              ((BattleField.playerRow - BattleField.cellRow[unitIndex]) < 0)) {
            BattleField.actorFacing[unitIndex] = 7;
          } else {
            BattleField.actorFacing[unitIndex] = 5;
          }
        }

        BattleField.prevCol = BattleField.playerCol;
        BattleField.prevRow = BattleField.playerRow;

        if (BattleField.cooldownTimers[unitIndex] == 0) {
          // layoutSequence is indexed by stats[0], which must be 0..3: stats[0] 0 fires every 750
          // ms, 1..3 every 500 ms.
          BattleField.cooldownTimers[unitIndex] = layoutSequence[BattleField.unitStats[unitIndex][0]];

          int shootChance = 0;

          // Types 2 and 3 fire only at visibility level 1, and then always; the others use
          // computeUnitScore.
          switch (BattleField.unitStats[unitIndex][0]) {
          case 2:
          case 3:
            if (BattleField.enemyTargets[unitIndex] == 1) {
              shootChance = 100;
            }
            break;

          default:
            shootChance = BattleField.computeUnitScore(unitIndex);
            break;
          }

          // altFrame halves the chance.
          if (BattleField.altFrame) {
            shootChance >>= 1;
          }

          if (Math.abs(BattleField.random.nextInt() % 100) <= shootChance) {
            BattleField.hitTimer = 500;
            byte damage = BattleField.unitStats[unitIndex][4];

            if (BattleField.enemyDirection[unitIndex] != 99) {
              switch (BattleField.enemyDirection[unitIndex]) {
              case 0:
                damage >>= 1;
                break;

              case 6:
                BattleField.cooldownTimers[unitIndex] >>= 1;
                break;

              default:
                break;
              }
            }

            // This quarter comes after the mark: damage 12 with mark 0 becomes 6, then 1.
            if (BattleField.activeAction == 5) {
              damage >>= 2;
            }

            // display the hit animation
            BattleField.drawMarker(BattleField.playerX, BattleField.playerY, BattleField.facing,
                damage, true);

            BattleField.health -= damage;
            if (BattleField.health <= 0) {
              // GAME OVER
              BattleField.resetTurn();
            }
            BattleField.needsRedraw = true;
          }
        }
      } else {
        // Units that are out of sight, inactive or in phase 0 stop evading, and their idle timer
        // is set to -1.
        BattleField.actorEvading[unitIndex] = false;
        BattleField.actorIdleTimer[unitIndex] = -1;
      }
    }
  }

  /**
   * Advances hazards in ticks of more than 100 ms. The timer restarts at 0, so time beyond 100 ms
   * is dropped. enemyHits counts ticks and restarts with each state.
   */
  private void updateEnemyStates(int deltaMs) {
    for (int si = 0; si < BattleField.enemyTotal; ++si) {
      // Kind 2 cycles between state 0 (45 ticks, over 4.5 s) and state 4. The state 4 timer counts
      // up from below zero, and state 0 returns at 0.
      if (BattleField.enemyKind[si] == 2) {
        if (BattleField.enemyState[si] == 0) {
          BattleField.enemyTimer[si] += deltaMs;
          if (BattleField.enemyTimer[si] > 100) {
            BattleField.enemyTimer[si] = 0;
            ++BattleField.enemyHits[si];

            if (BattleField.enemyHits[si] >= 45) {
              BattleField.enemyHits[si] = 0;
              BattleField.enemyTimer[si] = -BattleField.nextRandom() % 5000 - 5000;
              BattleField.enemyState[si] = 4;
            }
          }
        } else if (BattleField.enemyState[si] == 4) {
          BattleField.enemyTimer[si] += deltaMs;
          if (BattleField.enemyTimer[si] >= 0) {
            BattleField.enemyHits[si] = 0;
            BattleField.enemyTimer[si] = 0;
            BattleField.enemyState[si] = 0;
          }
        }
      } else if (BattleField.enemyState[si] != 0 && BattleField.enemyState[si] != 3) {
        // State 4 counts down the delay set in spreadFire, then burns as state 2. States 0 and 3
        // are left alone.
        if (BattleField.enemyState[si] == 4) {
          // waiting for the spread to arrive
          BattleField.enemyTimer[si] -= deltaMs;
          if (BattleField.enemyTimer[si] <= 0) {
            BattleField.enemyState[si] = 2;
          }
        } else {
          BattleField.enemyTimer[si] += deltaMs;
        }

        if (BattleField.enemyState[si] == 2) {
          if (BattleField.enemyTimer[si] > 100) {
            BattleField.enemyTimer[si] = 0;
            BattleField.enemyHits[si]++;

            // After 4 ticks in state 2 the cell's tile is replaced and redrawn, 112 for kind 0 and
            // 106 for other kinds; state 1 follows.
            if (BattleField.enemyHits[si] >= 4) {
              BattleField.enemyHits[si] = 0;

              if (BattleField.enemyKind[si] == 0) {
                BattleField.cellIndex[BattleField.enemyRows[si] * BattleField.mapWidth +
                    BattleField.enemyCols[si]] = 112;
              } else {
                BattleField.cellIndex[BattleField.enemyRows[si] * BattleField.mapWidth +
                    BattleField.enemyCols[si]] = 106;
              }

              BattleField.renderer.drawCell(BattleField.viewOffset[0], BattleField.viewOffset[1],
                  BattleField.enemyCols[si], BattleField.enemyRows[si]);

              BattleField.enemyState[si] = 1;
            }
          }
        } else if (BattleField.enemyState[si] == 1) {
          // In state 1 the own cell and each mask entry of 1 hurt. The player is alarmed with the
          // timer restarted. Active units start fading, and fadeTimer resets only on the first
          // contact.
          byte[] newFire = BattleField.enemyMask[si];
          byte n = 0;

          for (int y = -1; y < 2; ++y) {
            for (int x = -1; x < 2; ++x) {
              // the own cell and every burning neighbour
              if (x == 0 && y == 0 || (x != 0 || y != 0) && newFire[n] == 1) {
                if (BattleField.playerCol == BattleField.enemyCols[si] + x &&
                    BattleField.playerRow == BattleField.enemyRows[si] + y) {
                  BattleField.alarmed = true;
                  BattleField.alarmTimer = 0;
                }

                for (int w = BattleField.lastUnitIndex; w > -1; --w) {
                  if ((BattleField.unitState[w] == 1 || BattleField.unitState[w] == 4) &&
                      !BattleField.actorFading[w] &&
                      BattleField.cellCol[w] == BattleField.enemyCols[si] + x &&
                      BattleField.cellRow[w] == BattleField.enemyRows[si] + y) {
                    BattleField.actorFading[w] = true;
                    BattleField.fadeTimer[w] = 0;
                  }
                }
              }
              if (x != 0 || y != 0) ++n;
            }
          }

          if (BattleField.enemyTimer[si] > 100) {
            BattleField.enemyTimer[si] = 0;
            ++BattleField.enemyHits[si];

            if (BattleField.enemyHits[si] > (BattleField.enemyHits[si] - 8)) {
              // Entries set to 3 no longer match the == 1 test, so the fire shrinks until state 3
              // after 45 ticks.
              BattleField.enemyMask[si][Math.abs(BattleField.random.nextInt() % 8)] = 3;
            }

            if (BattleField.enemyHits[si] >= 45) {
              BattleField.enemyHits[si] = 0;
              BattleField.enemyState[si] = 3;
            }
          }
        }
      }
    }
  }

  /**
   * A negative score never passes the 0..99 roll. Example: stats[3] 40 at level 2 gives 80 - 36 =
   * 44.
   */
  private static int computeUnitScore(int enemyIdx) {
    return (BattleField.unitStats[enemyIdx][3] << 1) -
        BattleField.enemyTargets[enemyIdx] * 18;
  }

}

/*
 * Runs the per-tick behaviour of the world's units. updateUnits steps each unit's state machine:
 * walking waypoints, turning in place, wandering inside an area, chasing, attacking and timed
 * damage. Movement goes through moveUnit, which turns elapsed milliseconds into 16.16 fixed-point
 * motion and then pushes the unit off blocked neighbour tiles with clampToFreePosition. A move
 * that changes a unit's tile, or a turn, sets positionsChanged. updateAlerts consumes that flag to
 * re-test each state-1 unit's view of the tile at centerColumn/centerRow with pathDistance and
 * getAdjacentCell, and switches units that see it into chase mode. State is shared through
 * parallel static arrays indexed by unit number, while clampCamera separately keeps the view
 * centre inside the map.
 */
import java.util.Random;

// Unit update loop, movement and sight helpers, alert handling and the camera clamp.
// Used here, declared elsewhere in this class:
//   private static void enqueueItem(int itemId)
//   private static byte getTileType(byte x, byte y)
//   private static void removeUnit(int unit)
//   private static boolean isBlocked(int x, int y, boolean flag)
//   private static boolean findPath(int unit, byte targetX, byte targetY)
//   private static boolean buildPath(int unit, byte targetX, byte targetY)
//   public static final int toUnsigned(byte value)
//   private static boolean queueAction(int action)
public final class GameWorld extends GameCanvas {
    /**
     * Pixel height taken from the screen below the play view; viewHeight subtracts it, so
     * clampCamera works on the remaining area only.
     */
    public static final int barHeight = 1 + Assets.getMetric(442, 3);
    public static final int viewWidth = GameCanvas.screenWidth;
    public static final int viewHeight = GameCanvas.screenHeight - barHeight;
    public static int gameState;
    public static final int maxEnemies;
    public static final int maxItems;
    private static final int[] ITEM_PRICES;
    public static final byte[] SOUND_DATA_A;
    public static final byte[] SOUND_DATA_B;
    private static final byte[][] UNIT_TYPE_STATS;
    public static int levelIndex;
    private static Level currentLevel;
    private static int alertTimer;
    /**
     * When true, a unit that finishes its four-frame state-2 animation always goes to state 3 and
     * skips the random roll for state 5.
     */
    private static boolean hasTrigger;
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Desired camera centre in pixels; clampCamera limits it to the map before copying it into
     * cameraPosition.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Tile that units look for and chase: updateAlerts measures sight to it, kind-2 chasers path
     * straight to it, and under spell 7 moveUnit turns units directly away from it.
     */
    private static byte centerColumn;
    private static byte centerRow;
    private static byte facing;
    /**
     * In the code shown, value 7 makes moving units flee in moveUnit, and value 4 stops
     * updateAlerts from spotting and drops chasing units back to mode 0.
     */
    private static byte activeSpell;
    /**
     * Set together with alarmStarted the first time any unit spots the target tile; once true it
     * stops the pair from being set again.
     */
    public static boolean alarmRaised;
    /**
     * updateUnits loops over indices 0 to unitCount - 1, while updateAlerts walks down from
     * lastUnitIndex to 0.
     */
    private static byte unitCount;
    private static byte lastUnitIndex;
    /**
     * Last known target tile, with entityFlagB as its row, copied from centerColumn/centerRow
     * whenever a unit sees the target; chasers of kinds other than 2 path to this tile instead of
     * the live one.
     */
    private static byte entityFlagA;
    private static byte entityFlagB;
    /**
     * Output of clampToFreePosition; moveUnit reads both values right after the call, so nothing
     * may change them in between.
     */
    private static int adjustedX;
    private static int adjustedY;
    /**
     * Whole-pixel copies of unitPosX/unitPosY, refreshed by moveUnit after every move.
     */
    private static int[] unitScreenX;
    private static int[] unitScreenY;
    /**
     * Positions in 16.16 fixed-point pixels, meaning pixel times 65536; the tile arrays are
     * derived from them by dividing by 12 and then shifting right by 16.
     */
    private static int[] unitPosX;
    private static int[] unitPosY;
    private static byte[] unitTileX;
    private static byte[] unitTileY;
    /**
     * Per-unit stats row. Index 0 picks the behaviour branch, index 1 is doubled into the movement
     * speed, and index 2 is lowered by timed damage, with the unit removed once it is 0 or less.
     */
    private static byte[][] unitStats;
    private static byte[] unitType;
    /**
     * updateUnits moves units only in states 1 and 4 and animates state 2; updateAlerts looks only
     * at state 1.
     */
    private static byte[] unitState;
    /**
     * One-shot action id per unit, or -1 once it has been used; it is read through toUnsigned, so
     * ids up to 255 fit in the byte.
     */
    private static byte[] unitAlertActions;
    /**
     * 0 means patrol or wander and 1 means chase; unitPatrolState and unitChaseState select the
     * sub-step inside each mode.
     */
    private static byte[] unitMode;
    private static byte[] unitPatrolState;
    private static byte[] unitChaseState;
    private static boolean[] unitAttacking;
    private static byte[] unitDirection;
    /**
     * Counts up in milliseconds. The wander and give-up branches start it at a random negative
     * value, which adds up to that much extra delay before the 1500 ms threshold.
     */
    private static int[] unitWaitTimer;
    private static int[] unitAlertTimer;
    private static boolean[] unitWalking;
    private static boolean[] unitTakingDamage;
    /**
     * moveUnit halves speed on terrain 6 for types 2, 3 and 6 and on terrain 0 for other types,
     * and overwrites the other of these two values with 99.
     */
    private static byte[] unitTerrain;
    /**
     * Flipped when a turning guard's next facing is blocked, so the guard sweeps back the other
     * way.
     */
    private static boolean[] unitTurnClockwise;
    /**
     * Last table value from getAdjacentCell; 1 means the unit currently sees the target. It is
     * reset to 0 before each distance test, except when the unit stands on the target tile.
     */
    private static byte[] unitSightValue;
    /**
     * Set when a kind-2 chaser's findPath to the target tile fails.
     */
    public static boolean[] unitPathFailed;
    /**
     * Waypoints indexed [unit][i]; unitWaypointIndex is the next one to reach and
     * unitWaypointCount ends the list.
     */
    private static byte[][] waypointX;
    private static byte[][] waypointY;
    private static int[] unitWaypointIndex;
    private static byte[] unitWaypointCount;
    /**
     * Rectangle in tiles from which wanderers pick random targets; width and height are used as %
     * divisors, so they must not be 0.
     */
    private static byte[] wanderAreaX;
    private static byte[] wanderAreaY;
    private static byte[] wanderAreaWidth;
    private static byte[] wanderAreaHeight;
    private static int[] unitAnimTimer;
    private static byte[] unitAnimFrame;
    private static int[] unitDamageTimer;
    private static byte[] unitDamageTicks;
    /**
     * Largest per-axis tile offset, and largest weighted pathDistance result, at which a unit can
     * notice the target.
     */
    private static int sightRange;
    public static boolean alarmStarted;
    private static Random random;
    /**
     * Slots 0 and 1 hold the clamped camera centre, and slots 2 and 3 hold the previous centre,
     * kept for comparison.
     */
    private static int[] cameraPosition;
    /**
     * Weighted distance from pathDistance, or -1 when the target is out of range or its line is
     * blocked; updateUnits treats -1 as target lost.
     */
    private static byte[] unitPlayerDistance;
    /**
     * Set by moveUnit on a tile change and by a guard's turn; updateAlerts clears it and runs its
     * full sight pass only when it is true.
     */
    private static boolean positionsChanged;

    /**
     * Advances every unit by elapsed milliseconds. States 1 and 4 run the movement state machine
     * and then the damage step; state 2 only plays an animation. A return inside the chase
     * branches leaves the whole method, so units after that one get no update in that call.
     */
    private static void updateUnits(int elapsed) {
        int count = 0;
        for (int unit = 0; unit < unitCount; unit++) {
            // Units in states 1 and 4 go to the else branch; state 2 is handled only for types 2,
            // 3 and 6, and any other state is left untouched.
            if (unitState[unit] != 1 && unitState[unit] != 4) {
                if (unitState[unit] == 2) {
                    switch (unitType[unit]) {
                        case 2:
                        case 3:
                        case 6:
                            unitWalking[unit] = false;
                            unitAnimTimer[unit] += elapsed;
                            // Frames step every 200 ms here, twice as slow as walking, so the
                            // four-frame state-2 animation lasts over 800 ms.
                            if (unitAnimTimer[unit] > 200) {
                                unitAnimTimer[unit] = 0;
                                unitAnimFrame[unit]++;
                                if (unitAnimFrame[unit] >= 4) {
                                    unitAnimFrame[unit] = 0;
                                    if (hasTrigger) {
                                        unitState[unit] = 3;
                                        break;
                                    }
                                    // Rolls 0..99 against twice the type's third stat. A stat of
                                    // 10 gives a bound of 20, so a roll of 0..20 is a 21 in 100
                                    // chance of state 5; otherwise the unit goes to state 3.
                                    if (Math.abs(random.nextInt() % 100) <= UNIT_TYPE_STATS[unitType[unit]][2] << 1) {
                                        unitState[unit] = 5;
                                        break;
                                    }
                                    unitState[unit] = 3;
                                }
                            }
                            break;
                    }
                }
            } else {
                // Labelled so that the attack and stand-still branches can skip waypoint following
                // with break block and still reach the damage step below.
                block: {
                    if (unitMode[unit] == 0) {
                        if (unitPatrolState[unit] == 0) {
                            unitWalking[unit] = true;
                            unitAnimTimer[unit] += elapsed;
                            if (unitAnimTimer[unit] > 100) {
                                unitAnimTimer[unit] = 0;
                                unitAnimFrame[unit]++;
                                if (unitAnimFrame[unit] >= 4) {
                                    unitAnimFrame[unit] = 0;
                                }
                            }
                            // Kinds 0, 2 and 3 walk their waypoint list; kind 1 stands and turns;
                            // other kinds do nothing in this sub-state.
                            switch (unitStats[unit][0]) {
                                case 0:
                                case 2:
                                case 3:
                                    // Reaching the end of the list switches to the wander wait,
                                    // which later picks a fresh target and rebuilds the waypoints.
                                    if (unitWaypointCount[unit] == unitWaypointIndex[unit]) {
                                        unitPatrolState[unit] = 1;
                                        break;
                                    }
                                    byte targetX = waypointX[unit][unitWaypointIndex[unit]];
                                    byte targetY = waypointY[unit][unitWaypointIndex[unit]];
                                    // Arriving at a waypoint only advances the index; movement
                                    // toward the next waypoint starts on the following call.
                                    if (unitTileX[unit] == targetX && unitTileY[unit] == targetY) {
                                        unitWaypointIndex[unit]++;
                                        break;
                                    }
                                    unitDirection[unit] = directionBetween(unitTileX[unit], unitTileY[unit], targetX, targetY);
                                    moveUnit(unit, elapsed);
                                    break;
                                case 1:
                                    unitWalking[unit] = false;
                                    unitWaitTimer[unit] += elapsed;
                                    // Every 1500 ms the guard turns two steps, a quarter turn; for
                                    // example, facing 2 turning clockwise becomes 4.
                                    if (unitWaitTimer[unit] > 1500) {
                                        unitWaitTimer[unit] = 0;
                                        byte turnFacing = unitDirection[unit];
                                        byte newFacing;
                                        if (unitTurnClockwise[unit]) {
                                            newFacing = (byte) (turnFacing + 2);
                                        } else {
                                            newFacing = (byte) (turnFacing - 2);
                                        }
                                        // Wrapping is modulo 8: 6 + 2 gives 0 and 0 - 2 gives 6.
                                        if (newFacing > 7) {
                                            newFacing -= 8;
                                        } else if (newFacing < 0) {
                                            newFacing += 8;
                                        }
                                        // Only the cardinal facings 0, 2, 4 and 6 give a non-zero
                                        // offset, so from an odd facing the check tests the unit's
                                        // own tile.
                                        int dx = newFacing == 6 ? -1 : newFacing == 2 ? 1 : 0;
                                        int dy = newFacing == 0 ? -1 : newFacing == 4 ? 1 : 0;
                                        // A blocked tile ahead reverses the turn direction and
                                        // keeps the old facing; the timer is already reset, so the
                                        // next try comes after another 1500 ms.
                                        if (isBlocked(unitTileX[unit] + dx, unitTileY[unit] + dy, true)) {
                                            unitTurnClockwise[unit] = !unitTurnClockwise[unit];
                                            break;
                                        }
                                        unitDirection[unit] = newFacing;
                                        // Sight depends on facing, so a turn alone must trigger
                                        // the re-check in updateAlerts.
                                        positionsChanged = true;
                                    }
                                    break;
                            }
                        } else if (unitPatrolState[unit] == 1) {
                            unitWalking[unit] = false;
                            unitWaitTimer[unit] += elapsed;
                            if (unitWaitTimer[unit] > 1500) {
                                // Starting the timer at minus 0..1499 makes the next wander pause
                                // last between 1500 and 2999 ms.
                                unitWaitTimer[unit] = -Math.abs(random.nextInt() % 1500);
                                // Picks a random tile in the rectangle: x runs from wanderAreaX to
                                // wanderAreaX + width - 1, and y likewise.
                                byte randX = (byte) (wanderAreaX[unit] + Math.abs(random.nextInt() % wanderAreaWidth[unit]));
                                byte randY = (byte) (wanderAreaY[unit] + Math.abs(random.nextInt() % wanderAreaHeight[unit]));
                                int found = 0;
                                // Keeps drawing until it gets a tile of type 0 that is not the
                                // unit's own tile; the rectangle must contain such a tile for the
                                // loop to end.
                                while (found == 0) {
                                    if (getTileType(randX, randY) == 0 && (unitTileX[unit] != randX || unitTileY[unit] != randY)) {
                                        found = 1;
                                        continue;
                                    }
                                    randX = (byte) (wanderAreaX[unit] + Math.abs(random.nextInt() % wanderAreaWidth[unit]));
                                    randY = (byte) (wanderAreaY[unit] + Math.abs(random.nextInt() % wanderAreaHeight[unit]));
                                }
                                // Both results are ignored, and the unit goes back to walking the
                                // waypoints these calls leave.
                                findPath(unit, randX, randY);
                                buildPath(unit, randX, randY);
                                unitPatrolState[unit] = 0;
                            }
                        }
                    } else if (unitMode[unit] == 1) {
                        if (unitChaseState[unit] == 1) {
                            // The target is still seen, so plan a path: kind 2 heads for the
                            // target's live tile, and other kinds head for the last known tile.
                            if (unitPlayerDistance[unit] != -1) {
                                if (unitStats[unit][0] == 2) {
                                    if (unitTileX[unit] == centerColumn && unitTileY[unit] == centerRow) {
                                        return;
                                    }
                                    // Following starts only when both calls succeed. A findPath
                                    // failure sets unitPathFailed and leaves chaseState at 1, so
                                    // the unit re-plans on the next call.
                                    if (findPath(unit, centerColumn, centerRow)) {
                                        if (buildPath(unit, centerColumn, centerRow)) {
                                            unitChaseState[unit] = 0;
                                            return;
                                        }
                                        return;
                                    }
                                    unitPathFailed[unit] = true;
                                    return;
                                }
                                if (unitTileX[unit] == entityFlagA && unitTileY[unit] == entityFlagB) {
                                    return;
                                }
                                findPath(unit, entityFlagA, entityFlagB);
                                buildPath(unit, entityFlagA, entityFlagB);
                                unitChaseState[unit] = 0;
                                return;
                            }
                            // The target is lost: the unit stands for 1500 ms, then returns to
                            // wandering with a timer start that adds up to 2999 ms of extra delay.
                            unitWalking[unit] = false;
                            unitWaitTimer[unit] += elapsed;
                            if (unitWaitTimer[unit] > 1500) {
                                unitWaitTimer[unit] = -Math.abs(random.nextInt() % 3000);
                                unitPatrolState[unit] = 1;
                                unitMode[unit] = 0;
                                return;
                            }
                            return;
                        }
                        if (unitChaseState[unit] == 0) {
                            // A state-4 unit in this sub-state stands until its wait timer passes
                            // 1000 ms and then becomes state 1, which updateAlerts can test again.
                            if (unitState[unit] == 4) {
                                unitWaitTimer[unit] += elapsed;
                                if (unitWaitTimer[unit] > 1000) {
                                    unitState[unit] = 1;
                                    return;
                                }
                                return;
                            }
                            unitWalking[unit] = true;
                            unitAnimTimer[unit] += elapsed;
                            if (unitAnimTimer[unit] > 100) {
                                unitAnimTimer[unit] = 0;
                                unitAnimFrame[unit]++;
                                if (unitAnimFrame[unit] >= 4) {
                                    unitAnimFrame[unit] = 0;
                                }
                            }
                            // Checks run before path following: kind 0 attacks within 2, kind 1
                            // faces the target and attacks within sightRange, and kinds 2 and 3
                            // attack within 1 in the check below; other kinds stop here.
                            switch (unitStats[unit][0]) {
                                case 0:
                                    if (unitPlayerDistance[unit] != -1) {
                                        if (unitPlayerDistance[unit] <= 2) {
                                            unitWalking[unit] = false;
                                            unitAttacking[unit] = true;
                                            // Under spell 7 an attacker still moves, and moveUnit
                                            // turns it away from the target.
                                            if (activeSpell == 7) {
                                                moveUnit(unit, elapsed);
                                            }
                                            break block;
                                        }
                                        // When kind 0 sees the target out of reach, it marks
                                        // itself attacking but keeps walking; the check below
                                        // skips kind 0, so it goes on to follow its path.
                                        unitAttacking[unit] = true;
                                    }
                                    break;
                                case 1:
                                    unitWalking[unit] = false;
                                    unitDirection[unit] = directionBetween(unitTileX[unit], unitTileY[unit], centerColumn, centerRow);
                                    if (unitPlayerDistance[unit] > -1 && unitPlayerDistance[unit] <= sightRange) {
                                        unitAttacking[unit] = true;
                                        break block;
                                    }
                                    // Kind 1 never walks, so losing sight simply returns it to
                                    // mode 0.
                                    unitMode[unit] = 0;
                                    break block;
                                case 2:
                                case 3:
                                    break;
                                default:
                                    break block;
                            }
                            // A distance of -1 skips this check and leaves unitAttacking as it
                            // was.
                            if (unitStats[unit][0] != 0 && unitPlayerDistance[unit] != -1) {
                                if (unitPlayerDistance[unit] <= 1) {
                                    unitWalking[unit] = false;
                                    unitAttacking[unit] = true;
                                    if (activeSpell == 7) {
                                        moveUnit(unit, elapsed);
                                    }
                                    break block;
                                }
                                unitAttacking[unit] = false;
                            }
                            byte targetX = waypointX[unit][unitWaypointIndex[unit]];
                            byte targetY = waypointY[unit][unitWaypointIndex[unit]];
                            // The index advances when a waypoint is reached. After the last
                            // waypoint, chaseState 1 makes the next call re-plan or give up;
                            // otherwise moveUnit continues in the previous direction this call.
                            if (unitTileX[unit] == targetX && unitTileY[unit] == targetY) {
                                unitWaypointIndex[unit]++;
                                if (unitWaypointIndex[unit] >= unitWaypointCount[unit]) {
                                    unitChaseState[unit] = 1;
                                } else {
                                    moveUnit(unit, elapsed);
                                }
                            } else {
                                unitDirection[unit] = directionBetween(unitTileX[unit], unitTileY[unit], targetX, targetY);
                                moveUnit(unit, elapsed);
                            }
                        }
                    }
                }
                // Each damage tick needs over 100 ms, and the excess is dropped. Health falls on
                // every second tick, so the 54 ticks cost at most 27 points over at least 5.4
                // seconds.
                if (unitTakingDamage[unit]) {
                    unitDamageTimer[unit] += elapsed;
                    if (unitDamageTimer[unit] > 100) {
                        unitDamageTimer[unit] = 0;
                        unitDamageTicks[unit]++;
                        if (unitDamageTicks[unit] % 2 == 0) {
                            unitStats[unit][2]--;
                        }
                        if (unitStats[unit][2] <= 0) {
                            removeUnit(unit);
                        }
                        if (unitDamageTicks[unit] >= 54) {
                            unitTakingDamage[unit] = false;
                            unitDamageTicks[unit] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the offset between two tiles to one of eight facings, counted clockwise from 0 for
     * decreasing y: 2 is increasing x, 4 is increasing y, 6 is decreasing x, and odd values are
     * the diagonals between them. Equal tiles give 4. For example, (5,5) to (7,3) has x rising and
     * y falling, which gives 1.
     */
    private static byte directionBetween(byte fromX, byte fromY, byte toX, byte toY) {
        if (toX > fromX) {
            if (toY > fromY) {
                return 3;
            }
            if (toY < fromY) {
                return 1;
            }
            return 2;
        }
        if (toX < fromX) {
            if (toY > fromY) {
                return 5;
            }
            if (toY < fromY) {
                return 7;
            }
            return 6;
        }
        if (toY < fromY) {
            return 0;
        }
        return 4;
    }

    /**
     * Moves a unit along its facing for step milliseconds. It updates the fixed-point position,
     * pushes it out of blocked neighbours, and refreshes the pixel and tile copies.
     */
    private static void moveUnit(int unit, int step) {
        int speed = unitStats[unit][1] << 1;
        // Spell 7 points the unit from the target tile toward itself, so it walks away; kind 1 and
        // types 2 and 3 keep their heading.
        if (activeSpell == 7 && unitStats[unit][0] != 1 && unitType[unit] != 3 && unitType[unit] != 2) {
            unitAttacking[unit] = false;
            unitWalking[unit] = true;
            unitDirection[unit] = directionBetween(centerColumn, centerRow, unitTileX[unit], unitTileY[unit]);
        }
        if (unitTerrain[unit] == 0 || unitTerrain[unit] == 6) {
            switch (unitType[unit]) {
                case 2:
                case 3:
                case 6:
                    if (unitTerrain[unit] == 6) {
                        speed >>= 1;
                        break;
                    }
                    unitTerrain[unit] = 99;
                    break;
                default:
                    if (unitTerrain[unit] == 0) {
                        speed >>= 1;
                        break;
                    }
                    unitTerrain[unit] = 99;
                    break;
            }
        }
        int oldX = unitPosX[unit];
        int oldY = unitPosY[unit];
        int newX = oldX;
        int newY = oldY;
        if (speed > 0) {
            int distance;
            // Distance is step times 16 times speed in 16.16 units. For example, step 40 with
            // speed 4 gives 2560, about 0.04 pixel. The cap 720896 equals 11 << 16, so one call
            // moves at most 11 pixels, less than a 12-pixel tile, and distance * 1000 stays inside
            // int range.
            if ((distance = (step << 4) * speed) >= 720896) {
                distance = 720896;
            }
            switch (unitDirection[unit]) {
                case 0:
                    newY -= distance;
                    break;
                case 1:
                    // Multiplying by 1000/1414 approximates dividing by the square root of 2, so a
                    // diagonal step covers about the same distance as a straight one.
                    newX += distance * 1000 / 1414;
                    newY -= distance * 1000 / 1414;
                    break;
                case 2:
                    newX += distance;
                    break;
                case 3:
                    newX += distance * 1000 / 1414;
                    newY += distance * 1000 / 1414;
                    break;
                case 4:
                    newY += distance;
                    break;
                case 5:
                    newX -= distance * 1000 / 1414;
                    newY += distance * 1000 / 1414;
                    break;
                case 6:
                    newX -= distance;
                    break;
                case 7:
                    newX -= distance * 1000 / 1414;
                    newY -= distance * 1000 / 1414;
                    break;
            }
        }
        // positions are 16.16 fixed point, tiles are 12 pixels wide
        byte tileX = (byte) (newX / 12 >> 16);
        byte tileY = (byte) (newY / 12 >> 16);
        // The tile comes from the position before clamping, and that tile is what gets stored
        // below.
        if (unitTileX[unit] != tileX || unitTileY[unit] != tileY) {
            positionsChanged = true;
        }
        // clampToFreePosition returns its result through adjustedX and adjustedY, which are copied
        // immediately.
        clampToFreePosition(tileX, tileY, newX, newY);
        int clampedX = adjustedX;
        int clampedY = adjustedY;
        unitPosX[unit] = clampedX;
        unitPosY[unit] = clampedY;
        unitScreenX[unit] = unitPosX[unit] >> 16;
        unitScreenY[unit] = unitPosY[unit] >> 16;
        unitTileX[unit] = tileX;
        unitTileY[unit] = tileY;
    }

    // Pushes the position out of blocked neighbour tiles; the result is left in adjustedX/adjustedY.
    private static void clampToFreePosition(byte tileX, byte tileY, int pixelX, int pixelY) {
        // The margin 393216 is 6 << 16, half a tile. Each blocked neighbour keeps the point at
        // least 6 pixels from that tile's near edge. For example, in tile row 3 with the tile
        // above blocked, its bottom edge is at 36 pixels, so y = 38 is raised to 42, the centre
        // row of its own tile.
        int moved = 0;
        int margin = 393216;
        adjustedX = pixelX;
        adjustedY = pixelY;
        // Cardinal neighbours are handled first, so the diagonal tests see coordinates already
        // corrected by them.
        for (int dir = 0; dir < 8; dir++) {
            int dx;
            int dy;
            if (dir == 0) {
                dx = 0;
                dy = -1;
            } else if (dir == 1) {
                dx = 1;
                dy = 0;
            } else if (dir == 2) {
                dx = 0;
                dy = 1;
            } else if (dir == 3) {
                dx = -1;
                dy = 0;
            } else if (dir == 4) {
                dx = 1;
                dy = 1;
            } else if (dir == 5) {
                dx = -1;
                dy = 1;
            } else if (dir == 6) {
                dx = -1;
                dy = -1;
            } else {
                dx = 1;
                dy = -1;
            }
            byte cellX = (byte) (tileX + dx);
            byte cellY = (byte) (tileY + dy);
            if (isBlocked(cellX, cellY, false)) {
                if (dx == 0 && dy == -1) {
                    // Here + binds tighter than <<, so the expression is the blocked tile's far
                    // edge, (cellY * 12 + 12) pixels, in 16.16.
                    if (pixelY < (cellY * 12 + 12 << 16) + margin) {
                        pixelY = (cellY * 12 + 12 << 16) + margin;
                        moved = 1;
                    }
                } else if (dx == 1 && dy == 0) {
                    if (pixelX > (cellX * 12 << 16) - margin) {
                        pixelX = (cellX * 12 << 16) - margin;
                        moved = 1;
                    }
                } else if (dx == 0 && dy == 1) {
                    if (pixelY > (cellY * 12 << 16) - margin) {
                        pixelY = (cellY * 12 << 16) - margin;
                        moved = 1;
                    }
                } else if (dx == -1 && dy == 0) {
                    if (pixelX < (cellX * 12 + 12 << 16) + margin) {
                        pixelX = (cellX * 12 + 12 << 16) + margin;
                        moved = 1;
                    }
                } else if (dx == 1 && dy == 1) {
                    // A diagonal neighbour pushes only when both axes are inside the margin,
                    // meaning the point sits in that corner region; then both axes move.
                    if (pixelX > (cellX * 12 << 16) - margin && pixelY > (cellY * 12 << 16) - margin) {
                        pixelX = (cellX * 12 << 16) - margin;
                        pixelY = (cellY * 12 << 16) - margin;
                        moved = 1;
                    }
                } else if (dx == -1 && dy == 1) {
                    if (pixelX < (cellX * 12 + 12 << 16) + margin && pixelY > (cellY * 12 << 16) - margin) {
                        pixelX = (cellX * 12 + 12 << 16) + margin;
                        pixelY = (cellY * 12 << 16) - margin;
                        moved = 1;
                    }
                } else if (dx == -1 && dy == -1) {
                    if (pixelX < (cellX * 12 + 12 << 16) + margin && pixelY < (cellY * 12 + 12 << 16) + margin) {
                        pixelX = (cellX * 12 + 12 << 16) + margin;
                        pixelY = (cellY * 12 + 12 << 16) + margin;
                        moved = 1;
                    }
                } else if (dx == 1 && dy == -1 && pixelX > (cellX * 12 << 16) - margin && pixelY < (cellY * 12 + 12 << 16) + margin) {
                    pixelX = (cellX * 12 << 16) - margin;
                    pixelY = (cellY * 12 + 12 << 16) + margin;
                    moved = 1;
                }
            }
        }
        // adjustedX and adjustedY already hold the inputs, so this only writes the corrected
        // values when a push happened.
        if (moved != 0) {
            adjustedX = pixelX;
            adjustedY = pixelY;
        }
    }

    /**
     * Runs the full sight pass only after a move or turn set positionsChanged; otherwise it just
     * refreshes the last known tile for units whose last sight value is 1.
     */
    private static void updateAlerts(int elapsed) {
        if (positionsChanged) {
            positionsChanged = false;
            for (int unit = lastUnitIndex; unit > -1; unit--) {
                if (unitState[unit] == 1) {
                    if (activeSpell != 4) {
                        byte dist;
                        // Standing on the target tile counts as distance 0 and skips both
                        // pathDistance and the reset of unitSightValue.
                        if (unitTileX[unit] == centerColumn && unitTileY[unit] == centerRow) {
                            dist = 0;
                        } else {
                            unitSightValue[unit] = 0;
                            dist = pathDistance(unitTileX[unit], unitTileY[unit], centerColumn, centerRow);
                        }
                        // A pathDistance of -1 covers both out of range and a wall on the line,
                        // and either way the unit's distance becomes -1.
                        if (dist <= sightRange && dist != -1) {
                            unitPlayerDistance[unit] = dist;
                            byte adjacent;
                            // With ignoreBlock true the facing filter is skipped and only the
                            // table decides. A value below 1 skips this unit.
                            if ((adjacent = getAdjacentCell(unitTileX[unit], unitTileY[unit], centerColumn, centerRow, unitDirection[unit], true)) < 1) {
                                continue;
                            }
                            unitSightValue[unit] = adjacent;
                            if (unitSightValue[unit] == 1) {
                                // Only a patrolling unit whose alert timer is negative gets it
                                // restarted at 1000.
                                if (unitAlertTimer[unit] < 0 && unitMode[unit] == 0) {
                                    unitAlertTimer[unit] = 1000;
                                }
                                // Whether or not queueAction accepts the id, it is cleared to -1
                                // and alertTimer is set to 1500, so each unit fires this at most
                                // once.
                                if (unitAlertActions[unit] != -1) {
                                    boolean queued;
                                    if (queued = queueAction(toUnsigned(unitAlertActions[unit]))) {
                                        // Picks the item to enqueue from the unit's type; any type
                                        // not listed enqueues nothing.
                                        switch (unitType[unit]) {
                                            case 0:
                                                enqueueItem(6);
                                                break;
                                            case 1:
                                                enqueueItem(9);
                                                break;
                                            case 2:
                                            case 3:
                                            case 6:
                                                enqueueItem(11);
                                                break;
                                            case 4:
                                                enqueueItem(7);
                                                break;
                                            case 7:
                                                enqueueItem(10);
                                                break;
                                            case 8:
                                                enqueueItem(12);
                                                break;
                                        }
                                    }
                                    unitAlertActions[unit] = -1;
                                    alertTimer = 1500;
                                }
                                // Entering chase with chaseState 1 makes updateUnits plan a path
                                // on its next call, toward the tile remembered here.
                                unitMode[unit] = 1;
                                unitChaseState[unit] = 1;
                                entityFlagA = centerColumn;
                                entityFlagB = centerRow;
                                // This branch runs only when spell 4 is not active, so the alarm
                                // is raised the first time any unit spots the target.
                                if (!alarmRaised && activeSpell != 4) {
                                    alarmRaised = true;
                                    alarmStarted = true;
                                }
                            }
                        } else {
                            unitPlayerDistance[unit] = -1;
                        }
                    } else if (unitMode[unit] == 1) {
                        unitAttacking[unit] = false;
                        unitMode[unit] = 0;
                        continue;
                    }
                }
            }
            return;
        }
        // With no position change, units that last saw the target keep copying its current tile as
        // the last known one.
        for (int unit = lastUnitIndex; unit > -1; unit--) {
            if (unitSightValue[unit] == 1) {
                entityFlagA = centerColumn;
                entityFlagB = centerRow;
            }
        }
    }

    /**
     * Looks up the target's position relative to the unit in a 9 by 9 table chosen by facing. Even
     * facings use SOUND_DATA_A with the unit at column 4, row 3; odd facings use SOUND_DATA_B with
     * the unit at column 6, row 2. It returns the table byte, or -1 outside the window.
     */
    private static byte getAdjacentCell(byte x, byte y, byte targetX, byte targetY, byte unitFacing, boolean ignoreBlock) {
        // With ignoreBlock false, this direction filter can reject the target with -1 before any
        // lookup.
        if (!ignoreBlock && (unitFacing == 4 && targetY <= y || facing == 0 && targetY >= y || facing == 6 && targetX >= x || facing == 2 && targetX <= x || facing == 1 && (targetX < x || targetY > y) || facing == 7 && (targetX > x || targetY > y) || facing == 3 && (targetX < x || targetY < y) || facing == 5 && (targetX > x || targetY < y))) {
            return -1;
        }
        byte[] table;
        int offsetX;
        int offsetY;
        if (unitFacing % 2 == 0) {
            table = SOUND_DATA_A;
            offsetX = 4;
            offsetY = 3;
        } else {
            table = SOUND_DATA_B;
            offsetX = 6;
            offsetY = 2;
        }
        int dx;
        int dy;
        // Rotates the offset so the table's row grows in the facing direction. For facing 0, a
        // target 2 tiles up gives dx 0 and dy 2, so column 4, row 5, index 49. For facing 4, a
        // target 2 tiles down gives the same cell.
        switch (unitFacing) {
            case 0:
                dx = x - targetX;
                dy = y - targetY;
                break;
            case 1:
                dx = targetX - x;
                dy = y - targetY;
                break;
            case 2:
                dx = targetY - y;
                dy = targetX - x;
                break;
            case 3:
                dx = x - targetX;
                dy = targetY - y;
                break;
            case 4:
                dx = targetX - x;
                dy = targetY - y;
                break;
            case 5:
                dx = x - targetX;
                dy = targetY - y;
                break;
            case 6:
                dx = y - targetY;
                dy = x - targetX;
                break;
            default:
                dx = targetX - x;
                dy = y - targetY;
                break;
        }
        // 9x9 lookup table centred on the unit, oriented by its facing
        int col = dx + offsetX;
        int row = dy + offsetY;
        // The bounds check keeps the index within 0..80 of the 81-entry table.
        if (col >= 0 && col < 9 && row >= 0 && row < 9) {
            byte cell;
            return cell = table[row * 9 + col];
        }
        return -1;
    }

    // Walks a Bresenham line between the tiles; -1 if out of range or a wall is in the way.
    private static byte pathDistance(byte x1, byte y1, byte x2, byte y2) {
        // First rejects any target more than sightRange away on either axis. It then steps a
        // Bresenham line along the longer axis, testing every tile after the start, including the
        // end, and returns -1 at the first tile of type 1.
        byte dxAbs = (byte) Math.abs(x1 - x2);
        byte dyAbs = (byte) Math.abs(y1 - y2);
        if (dxAbs <= sightRange && dyAbs <= sightRange) {
            int ay = y2 - y1;
            int ax = x2 - x1;
            int sy;
            if (ay < 0) {
                ay = -ay;
                sy = -1;
            } else {
                sy = 1;
            }
            int sx;
            if (ax < 0) {
                ax = -ax;
                sx = -1;
            } else {
                sx = 1;
            }
            // Doubling both deltas keeps the error term in whole numbers; when the axes are equal,
            // the y-major loop below is used.
            int twoY = ay << 1;
            int twoX;
            if ((twoX = ax << 1) > twoY) {
                int err = twoY - (twoX >> 1);
                while (x1 != x2) {
                    if (err >= 0) {
                        y1 += sy;
                        err -= twoX;
                    }
                    x1 += sx;
                    err += twoY;
                    if (getTileType(x1, y1) == 1) {
                        return -1;
                    }
                }
                // Result is the longer axis plus 40% of the shorter, rounded down. For dx 5 and dy
                // 3 that is 5 + 120 / 100 = 6. With sightRange 5, dx = dy = 5 passes the axis
                // check but gives 7, which updateAlerts rejects.
                return (byte) (dxAbs + dyAbs * 40 / 100);
            }
            int err = twoX - (twoY >> 1);
            while (y1 != y2) {
                if (err >= 0) {
                    x1 += sx;
                    err -= twoY;
                }
                y1 += sy;
                err += twoX;
                if (getTileType(x1, y1) == 1) {
                    return -1;
                }
            }
            // Same weighting with the axes swapped; identical tiles skip both loops and return 0.
            return (byte) (dyAbs + dxAbs * 40 / 100);
        }
        return -1;
    }

    /**
     * Keeps the camera centre at least half a view from each map edge, where the map width in
     * pixels is mapWidth * 12. It saves the previous centre first and returns true only when
     * either coordinate changed. For example, viewWidth 240 on a 30-tile map (360 pixels) limits x
     * to 120..240, so a target of 300 gives 240.
     */
    public static final boolean clampCamera() {
        cameraPosition[2] = cameraPosition[0];
        cameraPosition[3] = cameraPosition[1];
        if (cameraTargetX <= viewWidth >> 1) {
            cameraPosition[0] = viewWidth >> 1;
        } else if (cameraTargetX >= mapWidth * 12 - (viewWidth >> 1)) {
            cameraPosition[0] = mapWidth * 12 - (viewWidth >> 1);
        } else {
            cameraPosition[0] = cameraTargetX;
        }
        if (cameraTargetY <= viewHeight >> 1) {
            cameraPosition[1] = viewHeight >> 1;
        } else if (cameraTargetY >= mapHeight * 12 - (viewHeight >> 1)) {
            cameraPosition[1] = mapHeight * 12 - (viewHeight >> 1);
        } else {
            cameraPosition[1] = cameraTargetY;
        }
        if (cameraPosition[0] == cameraPosition[2] && cameraPosition[1] == cameraPosition[3]) {
            return false;
        }
        return true;
    }

}

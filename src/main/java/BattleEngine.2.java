/*
 * Runs one tile-based battle stage from static state: the map, the player, the enemy and pickup
 * slots, and a queue of pending messages. initLevel must run after the map, blip and per-unit
 * arrays are filled. It sizes the per-tile arrays, fits the tile size to the screen, places the
 * camera on the player's tile and copies hero values from GameCore.profile. updatePlayer then runs
 * every frame. It handles timers, spells, energy regeneration and one-shot button flags, then
 * moves the player with collision checks, hazard damage and pickups. Messages go in through
 * enqueueMessage and leave from the head through processMessageQueue or showNextInfoPanel, and
 * channelVolumes is popped in step with them.
 */
import java.util.Random;

public final class BattleEngine extends GameBase {
    public static final int BASE_SPEED = 1 + GameData.getValue(442, 3);
    public static final int screenWidth = GameBase.width;
    /**
     * Usable height is the screen height less BASE_SPEED.
     */
    public static final int screenHeight = GameBase.height - BASE_SPEED;
    /**
     * Half of screenWidth, taken with a right shift.
     */
    public static final int HALF_HEIGHT = screenWidth >> 1;
    public static int currentLevel2;
    public static int auxCounter;
    public static final int ROW_CAPACITY = GameData.getValue(442, 2) + GameData.getValue(444, 2) + 0;
    private static final int[] ITEM_PRICES;
    private static final int[] STEP_DELAYS;
    private static final byte[] PELLET_COSTS;
    public static final byte[] SOUND_DATA_A;
    public static final byte[] SOUND_DATA_B;
    private static final byte[][] unitStats;
    public static int keyFlags;
    public static GameBase activeScreen;
    public static boolean isLoaded;
    private static InfoPanel currentLevel;
    public static byte currentMode;
    public static boolean hasStarted;
    public static byte difficulty;
    public static boolean hasBonusSlot;
    public static boolean isPaused;
    private static byte[] codeGroups;
    private static MapListener world;
    private static byte[] mapTiles;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int startDelay;
    /**
     * Player centre in pixels; clickX and clickY below hold the same point in 16.16 fixed point,
     * and movement works on those.
     */
    private static int cameraX;
    private static int cameraY;
    private static int clickX;
    private static int clickY;
    /**
     * Tile the player stands on, kept in step with cameraX and cameraY by updatePlayer.
     */
    private static byte centerColumn;
    private static byte centerRow;
    /**
     * Set by movement to 0 when moving up, 2 right, 4 down and 6 left.
     */
    private static byte facing;
    public static byte lastX;
    public static byte lastY;
    public static byte directionX;
    public static byte energy;
    public static short score;
    private static byte lastX2;
    /**
     * 99 means no spell is running.
     */
    private static byte activeSpell;
    private static byte activeSpellFlag;
    public static byte[] heroStats;
    public static byte activeUnitType;
    public static boolean alarmRaised;
    /**
     * 99 means no step is selected, for both moveStep and attackStep.
     */
    private static byte moveStep;
    private static byte attackStep;
    private static byte actionCost;
    private static int cooldown;
    private static boolean flagWalking;
    private static boolean flagAttacking;
    private static int animationTimer;
    private static byte animFrame2;
    private static int frameStepTimer;
    private static int cooldown2;
    private static byte powerTicks;
    private static int bannerTimer;
    private static int idleTimer;
    private static byte alertPhase;
    private static int chargeTimer;
    /**
     * Counts down the running spell's duration; when it reaches zero the spell ends.
     */
    private static int currentHitpoints;
    private static int spellLimit;
    private static int levelTimer;
    private static int levelCount;
    private static byte activeUnits;
    private static byte blipCount;
    /**
     * Per-enemy arrays, indexed by unit number below activeUnits.
     */
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static int[] enemyTargetX;
    private static int[] enemyTargetY;
    private static byte[] blipColumns;
    private static byte[] blipRows;
    private static byte[][] enemyRoutes;
    private static byte[] unitType;
    private static byte[] blipTypes;
    private static byte[] enemyTimers;
    private static byte[] enemyDirection;
    private static byte[] enemyPhase;
    private static byte[] unitFacing;
    private static int[] enemyRespawnDelay;
    private static boolean[] enemyFrozen;
    private static byte[] barStyle;
    private static boolean[] enemyAlive;
    public static int distanceWalked;
    private int instanceCounter = 0;
    public static byte backdropStyle;
    public static boolean alertTriggered;
    /**
     * FIFO of message ids; queueCount holds how many leading entries are live.
     */
    public static int[] queueItems;
    public static int queueCount;
    public static boolean choiceMode;
    public static int lastAction;
    /**
     * Runs parallel to queueItems, filled from itemTable by queueChannel and popped together with
     * it.
     */
    public static int[] channelVolumes;
    public static int channelCount;
    public static int[] itemTable;
    public static boolean busy;
    private static Random random;
    private static int[] viewOffset;
    private static boolean isGameOver;
    private static boolean isWinner;
    public static boolean autoMove;
    private static byte[] distanceToPlayer;
    private static boolean allowReset;
    private static boolean positionChanged;
    private static byte[] buttonLabels;
    private static byte buttonIndex;
    private static byte[] buttonStates;
    private static byte activeButton;
    private static byte[] buttonIcons;
    private static byte cursorX;
    private static byte[] actionIds;
    private static byte[] actionParams;
    public static short[] gameState;
    public static byte[] itemCounts;
    public static short[] itemPrices;
    public static short[] itemWeights;
    public static byte[] itemFlags;
    private static Model alliedPoints;
    private static Model hostilePoints;
    private static Model ambientPlayer;
    private static boolean[] blockedTiles;
    private static byte[] flagX;
    private static byte[] flagY;
    private static byte[] probeDx;
    private static byte[] probeDy;

    // Tile ids that belong to the current stage's special range.
    private static boolean isStageTile(int tile) {
        // Ranges are inclusive at both ends. With difficulty 3, tiles 60 through 64 match.
        // Difficulties 8 and 10 share 111 to 120, and any other difficulty, such as 0 or 1,
        // matches no tile.
        switch (difficulty) {
            case 2:
                if (tile >= 54 && tile <= 56) {
                    return true;
                }
                break;
            case 3:
                if (tile >= 60 && tile <= 64) {
                    return true;
                }
                break;
            case 4:
                if (tile >= 74 && tile <= 76) {
                    return true;
                }
                break;
            case 5:
                if (tile >= 82 && tile <= 87) {
                    return true;
                }
                break;
            case 8:
            case 10:
                if (tile >= 111 && tile <= 120) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Rebuilds all per-level state. It needs mapWidth, mapHeight, centerColumn, centerRow and the
     * blip and unit arrays set beforehand. startDelay divides the shorter screen side by the
     * longer map side halved and rounded up, then subtracts one. For example, a 9 by 6 map on a
     * 240 by 320 screen gives 240 / (9 - 4) - 1 = 47.
     */
    private static void initLevel() {
        int tileCount = mapWidth * mapHeight;
        gameState = new short[tileCount];
        itemCounts = new byte[tileCount];
        itemPrices = new short[tileCount];
        // Two entries longer than the other per-tile arrays.
        itemWeights = new short[tileCount + 2];
        itemFlags = new byte[tileCount];
        alertTriggered = true;
        isGameOver = false;
        isWinner = false;
        autoMove = false;
        allowReset = false;
        positionChanged = true;
        lastX2 = 0;
        moveStep = 99;
        attackStep = 99;
        cooldown = 0;
        // Tile size fitted to the screen along the map's longer side.
        startDelay = mapWidth > mapHeight
                ? screenWidth > screenHeight ? screenHeight / (mapWidth - (mapWidth >> 1)) - 1 : screenWidth / (mapWidth - (mapWidth >> 1)) - 1
                : screenWidth > screenHeight ? screenHeight / (mapHeight - (mapHeight >> 1)) - 1 : screenWidth / (mapHeight - (mapHeight >> 1)) - 1;
        buttonIndex = 0;
        activeButton = 0;
        cursorX = 0;
        buttonLabels = new byte[]{12, 15, 16, 16, 13, 10};
        buttonStates = new byte[]{14, 14, 18, 13, 15};
        buttonIcons = new byte[]{16, 16, 17, 18, 12, 15};
        // Tile centre in pixels: tile 3 gives 3 * 12 + 6 = 42.
        cameraX = centerColumn * 12 + 6;
        cameraY = centerRow * 12 + 6;
        // Same point in 16.16 fixed point, so that sub-pixel steps can build up.
        clickX = cameraX << 16;
        clickY = cameraY << 16;
        // Mode 1 keeps its previous facing; every other mode starts facing down.
        if (currentMode != 1) {
            facing = 4;
        }
        flagWalking = false;
        flagAttacking = false;
        moveStep = 99;
        attackStep = 99;
        score = GameCore.savedScore;
        if (currentMode == 1 && difficulty > 1) {
            hasStarted = false;
        }
        // directionX serves as the player's health: damage lowers it and reaching zero calls
        // onPlayerDeath. lastX caps healing and lastY caps energy.
        directionX = GameCore.profile[1];
        energy = GameCore.profile[2];
        lastX = GameCore.profile[3];
        lastY = GameCore.profile[4];
        heroStats = new byte[8];
        // Eight ability slots come from profile entries 5 to 12; a slot holding 99 counts as empty
        // when cycling slots.
        for (int slot = 0; slot < 8; slot++) {
            heroStats[slot] = GameCore.profile[5 + slot];
        }
        // Any mode above 0 forces slot 1 to hold ability 1.
        if (currentMode > 0) {
            heroStats[1] = 1;
        }
        activeUnitType = GameCore.profile[13];
        hasBonusSlot = GameCore.profile[14] == 1;
        activeScreen = GameCore.currentScreen;
        for (int unit = 0; unit < activeUnits; unit++) {
            // Math.abs of nextInt() % 1500 lies in 0..1499, so each unit starts with a delay
            // between -1499 and 0.
            enemyRespawnDelay[unit] = -Math.abs(random.nextInt() % 1500);
            enemyPixelX[unit] = blipColumns[unit] * 12 + 6;
            enemyPixelY[unit] = blipRows[unit] * 12 + 6;
            enemyTargetX[unit] = enemyPixelX[unit] << 16;
            enemyTargetY[unit] = enemyPixelY[unit] << 16;
            unitFacing[unit] = 4;
            enemyAlive[unit] = true;
            enemyFrozen[unit] = false;
            // Copies the first five values of the stats row for the unit's type; both that row and
            // enemyRoutes[unit] need at least five entries.
            System.arraycopy(unitStats[unitType[unit]], 0, enemyRoutes[unit], 0, 5);
            enemyDirection[unit] = 0;
            enemyPhase[unit] = 0;
            enemyTimers[unit] = 0;
            // -1 and 99 mark the distance and the bar style as not yet set.
            distanceToPlayer[unit] = -1;
            barStyle[unit] = 99;
        }
    }

    /**
     * Clears held keys so that no movement carries over, and registers this instance as the active
     * screen.
     */
    public final void onShow() {
        keyFlags = 0;
        isLoaded = true;
        activeScreen = this;
    }

    private static void showNextInfoPanel(int delta) {
        if (queueCount > 0) {
            if (channelVolumes[0] > 0) {
                // The panel is 95% of screen width (228 on a 240-pixel screen), and the head
                // volume is passed only when it is positive.
                currentLevel = new InfoPanel(GameData.getText(queueItems[0]), screenWidth * 95 / 100, 2, channelVolumes[0]);
            } else {
                currentLevel = new InfoPanel(GameData.getText(queueItems[0]), screenWidth * 95 / 100, 2);
            }
            queueCount--;
            // Pops the head by shifting left; the last slot keeps its old value.
            for (int index = 0; index < queueItems.length - 1; index++) {
                queueItems[index] = queueItems[index + 1];
            }
            if (channelCount > 0) {
                channelCount--;
                for (int index = 0; index < channelVolumes.length - 1; index++) {
                    channelVolumes[index] = channelVolumes[index + 1];
                }
            }
        }
    }

    /**
     * Handles the head message, then pops it. In choice mode it opens a dialog and records its id
     * in lastAction, and some ids are swapped for 29 or 30. With an empty queue, busy is cleared
     * only while paused on a BattleEngine screen; otherwise it keeps its last value.
     */
    private static void processMessageQueue() {
        if (queueCount > 0) {
            busy = true;
            if (choiceMode) {
                boolean replace = false;
                String[] args = new String[1];
                // Message 26 is always swapped when activeUnitType is 1 or 2.
                if (activeUnitType != 1 && activeUnitType != 2 || queueItems[0] != 26) {
                    if (queueItems[0] == 27) {
                        // Tiers 50 to 90 map to arguments 5, 10, 20, 40 and 80. For example, lastX
                        // 70 with message 27 gives argument "20". Any other value swaps the
                        // message.
                        if (lastX == 50) {
                            args[0] = String.valueOf(5);
                        } else if (lastX == 60) {
                            args[0] = String.valueOf(10);
                        } else if (lastX == 70) {
                            args[0] = String.valueOf(20);
                        } else if (lastX == 80) {
                            args[0] = String.valueOf(40);
                        } else if (lastX == 90) {
                            args[0] = String.valueOf(80);
                        } else {
                            replace = true;
                        }
                    } else if (queueItems[0] == 28) {
                        if (lastY == 50) {
                            args[0] = String.valueOf(5);
                        } else if (lastY == 60) {
                            args[0] = String.valueOf(10);
                        } else if (lastY == 70) {
                            args[0] = String.valueOf(20);
                        } else if (lastY == 80) {
                            args[0] = String.valueOf(40);
                        } else if (lastY == 90) {
                            args[0] = String.valueOf(80);
                        } else {
                            replace = true;
                        }
                    } else if (heroStats[4] == 4 && queueItems[0] == 32) {
                        replace = true;
                    } else if (heroStats[5] == 5 && queueItems[0] == 33) {
                        replace = true;
                    } else if (heroStats[3] == 3 && queueItems[0] == 31) {
                        replace = true;
                    } else if (heroStats[6] == 6 && queueItems[0] == 34) {
                        replace = true;
                    } else if (heroStats[7] == 7 && queueItems[0] == 35) {
                        replace = true;
                    }
                } else {
                    replace = true;
                }
                if (replace) {
                    // random.nextInt() % 2 lies in -1..1, so its absolute value picks 29 or 30.
                    queueItems[0] = 29 + Math.abs(random.nextInt() % 2);
                }
                GameCore.instance.showDialog(queueItems[0], args);
                lastAction = queueItems[0];
            } else {
                String[] args = new String[1];
                // Message 65 gets text 72 as its argument; message 98 goes to a dialog with no
                // arguments.
                if (queueItems[0] == 65) {
                    args[0] = GameData.getText(72);
                }
                if (queueItems[0] == 98) {
                    GameCore.instance.showDialog(queueItems[0], null);
                    lastAction = queueItems[0];
                } else {
                    GameCore.showMessage(queueItems[0], args);
                }
                // Message 119 also switches the unit type to 2 and raises the alarm.
                if (queueItems[0] == 119) {
                    activeUnitType = 2;
                    alarmRaised = true;
                }
            }
            queueCount--;
            for (int index = 0; index < queueItems.length - 1; index++) {
                queueItems[index] = queueItems[index + 1];
            }
            if (channelCount > 0) {
                channelCount--;
                for (int index = 0; index < channelVolumes.length - 1; index++) {
                    channelVolumes[index] = channelVolumes[index + 1];
                }
            }
        } else if (isPaused && ScreenManager.getCurrentScreen() instanceof BattleEngine) {
            busy = false;
        }
    }

    /**
     * -1 means no channel. When channelVolumes is full the value is dropped.
     */
    private static void queueChannel(int item) {
        if (item == -1) {
            return;
        }
        if (channelCount < channelVolumes.length) {
            channelVolumes[channelCount] = itemTable[item];
            channelCount++;
        }
    }

    /**
     * Returns true only when the message is appended. A full queue, or a value equal to any of the
     * first length minus one slots, gives false.
     */
    private static boolean enqueueMessage(int message) {
        if (queueCount < queueItems.length) {
            for (int index = 0; index < queueItems.length - 1; index++) {
                if (queueItems[index] == message) {
                    return false;
                }
            }
            queueItems[queueCount] = message;
            queueCount++;
            return true;
        }
        return false;
    }

    /**
     * Advances the three models by the same delta, in a fixed order.
     */
    private void updateModels(int delta) {
        alliedPoints.update(delta);
        hostilePoints.update(delta);
        ambientPlayer.update(delta);
    }

    /**
     * Style 4 is terminal, so each of the transitions below fires once.
     */
    private void addDistance(int delta) {
        if (backdropStyle == 4) {
            return;
        }
        instanceCounter += delta;
        if (instanceCounter > 4) {
            // Once the counter passes 4, the excess halved is added: a counter of 10 adds 3.
            distanceWalked += Math.abs(instanceCounter - 4) >> 1;
            instanceCounter = 0;
            if (backdropStyle == 2) {
                // On a 240-wide screen, style 2 switches to screen 25 at 180, and style 3 finishes
                // the level once the distance passes 270.
                if (distanceWalked >= GameBase.width - (GameBase.width >> 2)) {
                    ScreenManager.switchScreen(25, this);
                    backdropStyle = 4;
                    return;
                }
            } else if (backdropStyle == 3 && distanceWalked > GameBase.width + (GameBase.width >> 3)) {
                finishLevel();
                backdropStyle = 4;
            }
        }
    }

    /**
     * Runs one frame for the player in a fixed order: drain, timers, spell expiry, energy
     * regeneration, one-shot buttons, then movement. isGameOver and isWinner act as one-shot
     * button flags and are cleared when handled. autoMove is not cleared, so a cast is tried again
     * each time the previous spell ends.
     */
    private static void updatePlayer(int delta) {
        allowReset = false;
        byte previousFacing = facing;
        // Every tick over 100 units raises powerTicks, and every even tick costs one health point.
        // After 54 ticks the drain stops, having cost 27 points.
        if (flagAttacking) {
            cooldown2 += delta;
            if (cooldown2 > 100) {
                cooldown2 = 0;
                powerTicks++;
                if (powerTicks % 2 == 0) {
                    directionX--;
                    alertTriggered = true;
                    if (directionX <= 0) {
                        onPlayerDeath();
                    }
                }
                if (powerTicks >= 54) {
                    flagAttacking = false;
                    powerTicks = 0;
                }
            }
        }
        if (bannerTimer > 0) {
            bannerTimer -= delta;
        }
        if (activeSpell != 99) {
            frameStepTimer += delta;
            switch (activeSpell) {
                case 0:
                case 6:
                case 7:
                    // Spells 0, 6 and 7 reset at 1/16 of their delay, spells 2 and 3 at the full
                    // delay, and spells 4 and 5 at 1/32. Other spells keep counting.
                    if (frameStepTimer > STEP_DELAYS[activeSpell] >> 4) {
                        frameStepTimer = 0;
                    }
                    break;
                case 2:
                case 3:
                    if (frameStepTimer >= STEP_DELAYS[activeSpell]) {
                        frameStepTimer = 0;
                    }
                    break;
                case 4:
                case 5:
                    if (frameStepTimer > STEP_DELAYS[activeSpell] >> 5) {
                        frameStepTimer = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        if (currentHitpoints > 0) {
            currentHitpoints -= delta;
        } else {
            activeSpell = 99;
            // Counts down from blipCount inclusive, so barStyle needs blipCount + 1 entries.
            for (int blip = blipCount; blip > -1; blip--) {
                barStyle[blip] = 99;
                activeSpellFlag = 0;
            }
        }
        if (spellLimit > 0) {
            spellLimit -= delta;
        }
        // Regeneration waits for spellLimit, which each cast sets to 5000.
        if (spellLimit <= 0 && energy < lastY) {
            levelTimer -= delta;
            if (levelTimer <= 0) {
                // This parses as (1 + levelCount) >> 1. Since a cast sets levelCount to 2, the
                // gains after a cast run 1, 2, 2, 3 and so on, every 500 units.
                energy += 1 + levelCount >> 1;
                alertTriggered = true;
                levelTimer = 500;
                levelCount++;
            }
            // Energy is a byte, so a wrap to a negative value is also clamped to lastY.
            if (energy > lastY || energy < 0) {
                energy = lastY;
            }
        }
        if (isGameOver) {
            isGameOver = false;
            // With nothing selected the press toggles alarmRaised. With only moveStep selected it
            // does nothing.
            if (attackStep == 99 && moveStep == 99) {
                alertTriggered = true;
                alarmRaised = !alarmRaised;
            } else if (attackStep != 99) {
                // The cooldown is taken from the unit type's price only when the alarm is up and
                // no cooldown is running.
                if (alarmRaised && cooldown == 0 && activeUnitType != 99) {
                    cooldown = ITEM_PRICES[activeUnitType];
                }
                performAction(actionIds[attackStep], actionParams[attackStep], 0);
            }
        } else if (isWinner) {
            isWinner = false;
            alertTriggered = true;
            lastX2++;
            if (lastX2 == 8) {
                lastX2 = 0;
            }
            // Skip to the next filled slot, trying each slot at most once.
            byte tries = 0;
            do {
                if (heroStats[lastX2] != 99) {
                    break;
                }
                lastX2++;
                if (lastX2 == 8) {
                    lastX2 = 0;
                }
            } while (++tries != 8);
        } else if (autoMove && currentHitpoints <= 0) {
            switch (heroStats[lastX2]) {
                case 1:
                    // Ability 1 needs the full cost available. It heals one point for one energy
                    // only while below lastX, but it starts the spell either way.
                    if (energy >= PELLET_COSTS[lastX2]) {
                        if (directionX < lastX) {
                            directionX++;
                            energy--;
                            alertTriggered = true;
                        }
                        currentHitpoints = STEP_DELAYS[lastX2];
                        activeSpell = lastX2;
                        spellLimit = 5000;
                        levelCount = 2;
                    }
                    break;
                case 2:
                    if (energy >= PELLET_COSTS[lastX2]) {
                        activeSpell = lastX2;
                        energy -= PELLET_COSTS[lastX2];
                        currentHitpoints = STEP_DELAYS[lastX2];
                        alertTriggered = true;
                        spellLimit = 5000;
                        levelCount = 2;
                        // Clearing keyFlags makes this frame take the idle path below.
                        keyFlags = 0;
                    }
                    break;
                default:
                    if (energy >= PELLET_COSTS[lastX2]) {
                        activeSpell = lastX2;
                        energy -= PELLET_COSTS[lastX2];
                        currentHitpoints = STEP_DELAYS[lastX2];
                        spellLimit = 5000;
                        levelCount = 2;
                        if (lastX2 == 4) {
                            alarmRaised = false;
                        }
                        alertTriggered = true;
                    }
                    break;
            }
            // Reset even when no cast happened.
            frameStepTimer = 0;
        }
        // With no keys held, alertPhase cycles 0, 1, 2 every 275 units, and hazard damage still
        // applies on the current tile.
        if (keyFlags == 0) {
            flagWalking = false;
            idleTimer += delta;
            if (idleTimer > 275) {
                idleTimer = 0;
                alertPhase++;
                if (alertPhase >= 3) {
                    alertPhase = 0;
                }
            }
            checkHazard(centerColumn, centerRow, delta);
            return;
        }
        flagWalking = true;
        animationTimer += delta;
        // Walking frames cycle 0 to 3 every 130 units.
        if (animationTimer > 130) {
            animationTimer = 0;
            animFrame2++;
            if (animFrame2 >= 4) {
                animFrame2 = 0;
            }
        }
        // Collision box size in 16.16 fixed point. Tests use the foot row, the sprite height less
        // one pixel below clickY, and the offset is removed again when the position is stored.
        int halfWidth = GameData.getValue(138, 2) << 16;
        int spriteHeight = GameData.getValue(138, 3) << 16;
        int heightOffset = spriteHeight - 65536;
        int oldX = clickX;
        int oldY = clickY + heightOffset;
        int newX = oldX;
        int newY = oldY;
        int speed = 80;
        // Speed rises from 80 to 120 only in input mode 1 with neither hasStarted nor hasBonusSlot
        // set.
        if (GameCore.instance.inputMode == 1 && !hasStarted && !hasBonusSlot) {
            speed += 40;
        }
        int directionCount = 0;
        if ((keyFlags & 4) != 0) {
            directionCount++;
        }
        if ((keyFlags & 8) != 0) {
            directionCount++;
        }
        if ((keyFlags & 1) != 0) {
            directionCount++;
        }
        if ((keyFlags & 2) != 0) {
            directionCount++;
        }
        // Diagonal movement is scaled down by sqrt(2).
        if (directionCount > 1) {
            // For example, 80 * 1000 / 1414 = 56 when two direction bits are held.
            speed = speed * 1000 / 1414;
        }
        // Bit 4 is left, 8 right, 1 up and 2 down. Left wins over right and up over down. The step
        // is (delta << 4) * speed in 1/65536 pixel: delta 20 at speed 80 moves 25600, about 0.39
        // pixel.
        if ((keyFlags & 4) != 0) {
            newX -= (delta << 4) * speed;
        } else if ((keyFlags & 8) != 0) {
            newX += (delta << 4) * speed;
        }
        if ((keyFlags & 1) != 0) {
            newY -= (delta << 4) * speed;
        } else if ((keyFlags & 2) != 0) {
            newY += (delta << 4) * speed;
        }
        // Fixed-point division by the 12-pixel tile: 42 << 16 gives 3.5 << 16, which shifts down
        // to tile 3.
        byte tileX = (byte) (newX / 12 >> 16);
        byte tileY = (byte) (newY / 12 >> 16);
        // Horizontal movement decides facing first, so a diagonal faces left or right. Facing
        // changes even when the move below is refused.
        if (oldX < newX) {
            facing = 2;
        } else if (oldX > newX) {
            facing = 6;
        } else if (oldY < newY) {
            facing = 4;
        } else if (oldY > newY) {
            facing = 0;
        }
        byte leftTile = (byte) ((newX - halfWidth) / 12 >> 16);
        byte rightTile = (byte) ((newX + halfWidth) / 12 >> 16);
        // Active zones cancel the move: index 9 in mode 8, and indices 8 or 13 in mode 9.
        if (currentMode == 8) {
            if (blockedTiles[9] && isInsideZone(tileX, tileY, flagX[9], flagY[9], probeDx[9], probeDy[9])) {
                return;
            }
        } else if (currentMode == 9 && (blockedTiles[8] && isInsideZone(tileX, tileY, flagX[8], flagY[8], probeDx[8], probeDy[8])
                || blockedTiles[13] && isInsideZone(tileX, tileY, flagX[13], flagY[13], probeDx[13], probeDy[13]))) {
            return;
        }
        // A type-1 blip of unit type 4, 5 or 6 on either edge tile of the destination row blocks
        // the step.
        for (int blip = blipCount; blip > -1; blip--) {
            if (blipTypes[blip] == 1 && (unitType[blip] == 5 || unitType[blip] == 4 || unitType[blip] == 6)
                    && (blipColumns[blip] == leftTile && blipRows[blip] == tileY || blipColumns[blip] == rightTile && blipRows[blip] == tileY)) {
                return;
            }
        }
        // Both edge tiles must be free before the obstacle test; only then does the move commit.
        if (!isBlocked(leftTile, tileY, false) && !isBlocked(rightTile, tileY, false)) {
            if (hitsObstacle(leftTile, rightTile, tileY)) {
                return;
            }
            checkHazard(tileX, tileY, delta);
            // positionChanged is set only when the tile or the facing changed.
            if (centerColumn != tileX || centerRow != tileY || previousFacing != facing) {
                positionChanged = true;
            }
            clickX = newX;
            clickY = newY - heightOffset;
            cameraX = clickX >> 16;
            cameraY = clickY >> 16;
            centerColumn = tileX;
            centerRow = tileY;
            if (activeUnits > 0) {
                // Pickups are blip type 5 within 12 pixels on both axes. They are scanned from
                // blipCount up to activeUnits.
                for (byte unit = blipCount; unit < activeUnits; unit++) {
                    if (blipTypes[unit] == 5 && cameraX >= enemyPixelX[unit] - 12 && cameraX <= enemyPixelX[unit] + 12 && cameraY >= enemyPixelY[unit] - 12 && cameraY <= enemyPixelY[unit] + 12) {
                        // This parses as (currentMode + 1) << 1, so mode 2 awards 6 points.
                        actionCost = (byte) (currentMode + 1 << 1);
                        bannerTimer = 900;
                        score += actionCost;
                        // Changing the blip type stops a second collection; unit type 6 becomes
                        // type 3 and all others become 0.
                        if (unitType[unit] == 6) {
                            blipTypes[unit] = 3;
                        } else {
                            blipTypes[unit] = 0;
                        }
                        alertTriggered = true;
                    }
                }
            }
            // The world is told only when the view offset actually changed, with arguments in the
            // order 2, 3, 0, 1.
            if (updateViewOffset()) {
                world.onViewChanged(viewOffset[2], viewOffset[3], viewOffset[0], viewOffset[1]);
            }
            return;
        }
        // The position stays put; hitsObstacle is still called with the same tiles, but its result
        // is not used.
        hitsObstacle(leftTile, rightTile, tileY);
    }

    // Damages the player periodically while standing on a hazard tile.
    private static void checkHazard(byte column, byte row, int delta) {
        // Group 2 costs one health point every 200 units. Under spell 5 the timer still resets but
        // no damage is done. Off the hazard the timer keeps running down, so stepping back on
        // after it has expired hurts at once.
        if (tileGroupAt(column, row) == 2) {
            chargeTimer -= delta;
            if (chargeTimer <= 0) {
                chargeTimer = 200;
                if (activeSpell != 5) {
                    directionX--;
                    if (directionX <= 0) {
                        onPlayerDeath();
                    }
                    alertTriggered = true;
                    return;
                }
            }
        } else if (chargeTimer > 0) {
            chargeTimer -= delta;
        }
    }

    // Terrain group of the tile at the given map cell.
    private static byte tileGroupAt(byte column, byte row) {
        // Row-major lookup: on a 10-wide map, column 3 of row 2 reads tile 23, whose id then
        // selects its group.
        return codeGroups[mapTiles[row * mapWidth + column]];
    }
}

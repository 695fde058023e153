import java.util.Random;

/**
 * Battle screen state kept in static parallel arrays. Every per-unit array is indexed by the same
 * unit slot, and every per-event array by the same event index, so a new per-unit field also has
 * to be added to the swap in updateUnit.
 */
public final class BattleField extends GameScreen {

    public static final int boardMargin = MathUtil.lookup(631, 3);
    public static final int viewHeight = GameScreen.screenHeight - boardMargin;
    /**
     * Half the view width via a shift: a width of 240 gives 120, and an odd width rounds down.
     */
    public static final int halfWidth = viewWidth >> 1;

    public static final int cellFont = MathUtil.lookup(646, 2);
    public static int tickCount;
    private static final int[] stepDelays = new int[]{500, 300, 500};
    private static final byte[][] spriteFrames = new byte[][]{frameSet0, frameSet1,
        frameSet2, frameSet3, frameSet4, frameSet5, frameSet6,
        frameSet7, frameSet8};
    public static int combo = 0;
    private static Popup messagePanel;
    public static byte focusState = -1;
    public static boolean confirmed = false;
    public static byte difficulty = -1;
    private static boolean blockedFlag = false;
    public static boolean attackPending;
    public static byte previousScreen;
    public static boolean forceExit;
    private static Renderer renderer;
    private static byte[] cellIndex;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte playerCol;
    private static byte playerRow;
    public static byte armorLevel;
    public static byte playerMaxHealth;
    public static byte health;
    public static byte health2;
    public static short score;
    public static byte[] inventory;
    public static byte difficulty2;
    private static byte activeAction;
    private static byte targetIndex;
    private static byte attackRange;
    private static byte bonusPoints;
    private static int boostTimer;
    private static boolean alarmed;
    private static int chargeLevel;
    private static int idleTimer;
    private static byte auraPhase;
    private static int cooldown;
    private static int hitTimer;
    private static int actionTimer;
    private static byte unitCount;
    private static byte lastUnitIndex;
    private static byte[] unitKinds;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static byte[] cellCol;
    private static byte[] cellRow;
    private static byte[][] unitStats;
    private static byte[] actorType;
    private static byte[] unitState;
    private static byte[] unitEvent;
    private static byte[] actorItem;
    private static byte[] actorPhase;
    private static byte[] actorSubPhase;
    private static byte[] actorMoveMode;
    private static boolean[] actorEvading;
    private static byte[] actorFacing;
    private static int[] actorTimer;
    private static int[] cooldownTimers;
    private static boolean[] actorAnimating;
    private static boolean[] actorFading;
    private static byte[] enemyDirection;
    private static boolean[] enemyActive;
    private static byte[] pathFlag;
    private static byte[][] pathCols;
    private static byte[][] pathRows;
    private static int[] pathIndex;
    private static byte[] pathLen;
    private static byte[] minCol;
    private static byte[] minRow;
    private static byte[] spanCol;
    private static byte[] spanRow;
    private static int[] frameTimer;
    private static byte[] animFrames;
    private static int[] fadeTimer;
    private static byte[] fadeCounter;
    public static byte mode;
    public static boolean needsRedraw;
    public static int queueSize;
    public static boolean messageShown;
    private static Random random;
    private static int[] viewOffset = new int[]{0, 0, 0, 0};
    private static byte[] enemyTargets;
    private static boolean invulnerable;
    private static int eventCount;
    private static byte[] eventKinds;
    private static boolean[] eventActive;
    private static boolean[] eventEnabled;
    private static boolean[] eventToggled;
    private static byte[] eventTypes;
    private static byte[] eventRepeats;
    private static byte[] eventDelays;
    private static byte[] eventX;
    private static byte[] eventY;
    private static byte[] eventWidth;
    private static byte[] eventHeight;
    private static byte[][] eventArgCounts;
    private static byte[][] eventArgs;
    private static int spawnTimer;
    private static byte blinkTick;

    /**
     * Records level progress and copies the player's state into the save slots, then picks the
     * next screen.
     */
    private void updateScreen() {
        // A forced exit stores the new level without raising difficulty. Returning to the saved
        // level raises it by one.
        if (forceExit || focusState == GameController.instance.saveLevel) {
            if (forceExit) {
                GameController.instance.saveLevel = focusState;
            } else if (focusState == GameController.instance.saveLevel) {
                difficulty++;
            }
        } else {
            // Moving to a higher level raises difficulty unless the saved level is 1. Otherwise
            // only a confirmed exit raises it.
            if (GameController.instance.saveLevel < focusState
                    && GameController.instance.saveLevel != 1) {
                difficulty++;
            } else if (confirmed) {
                difficulty++;
            }
            GameController.instance.saveLevel = focusState;
        }
        // Health is refilled from the maxima before saving, so save slots 1 and 2 always equal
        // slots 3 and 4.
        health = armorLevel;
        health2 = playerMaxHealth;
        resetFlags();
        // Save layout: 0 difficulty, 1 to 4 health and maxima, 5 to 12 the first eight inventory
        // entries, 13 difficulty2. The inventory must hold at least eight entries.
        GameController.saveValue = score;
        GameController.saveData[0] = difficulty;
        GameController.saveData[1] = health;
        GameController.saveData[2] = health2;
        GameController.saveData[3] = armorLevel;
        GameController.saveData[4] = playerMaxHealth;
        for (byte i = 0; i < 8; i++) {
            GameController.saveData[5 + i] = inventory[i];
        }
        GameController.saveData[13] = difficulty2;
        // Level 11 leaves through screen 24 and keeps the current mode.
        if (focusState == 11) {
            Display.show(24, this);
            return;
        }
        mode = 1;
        if (difficulty == 1 && confirmed == true) {
            Display.show(17, this);
        } else {
            Display.show(18, this);
        }
    }

    private static void resetTurn() {
        resetFlags();
        mode = 2;
        queueSize = 0;
    }

    /**
     * 99 is also what updateUnit writes to targetIndex when the targeted unit is removed, so it
     * stands for no selection.
     */
    private static void resetFlags() {
        alarmed = false;
        blockedFlag = false;
        auraPhase = 0;
        idleTimer = 0;
        hitTimer = 0;
        cooldown = 0;
        activeAction = 99;
        chargeLevel = 0;
        actionTimer = 0;
        targetIndex = 99;
        attackRange = 99;
        boostTimer = 0;
    }

    /**
     * Takes the unit in slot index out of play: sets its final state, clears the target if it
     * pointed here, runs its attached event, then swaps it past the active range.
     */
    private static void updateUnit(int index) {
        switch (actorType[index]) {
            case 2:
            case 3:
            case 6:
                unitState[index] = 2;
                break;
            case 4:
                unitState[index] = 3;
                break;
            default:
                unitState[index] = 3;
                // Slot 0 on levels 1 and 3 never gets state 5. Otherwise the roll is 0 to 99, and
                // state 5 is taken when the roll is at most twice the frame table's third byte. A
                // value of 10 gives 21 chances in 100.
                if ((GameController.instance.saveLevel == 1 && index == 0)
                        || (GameController.instance.saveLevel == 3 && index == 0)
                        || Math.abs(random.nextInt() % 100) > spriteFrames[actorType[index]][2] << 1) {
                    break;
                }
                unitState[index] = 5;
                break;
        }
        if (index == targetIndex) {
            targetIndex = 99;
        }
        // The attached event runs before the swap, while the unit is still in its own slot.
        if (unitEvent[index] != -1) {
            executeEvent(unitEvent[index]);
        }
        // swap the unit with the last active one and shrink the active range
        if (lastUnitIndex > 0) {
            byte kind = unitKinds[index];
            byte col = cellCol[index];
            byte row = cellRow[index];
            int x = unitX[index];
            int y = unitY[index];
            int pixelX = enemyPixelX[index];
            int pixelY = enemyPixelY[index];
            byte[] stats = new byte[5];
            System.arraycopy(unitStats[index], 0, stats, 0, 5);
            byte type = actorType[index];
            byte state = unitState[index];
            byte phase = actorPhase[index];
            byte subPhase = actorSubPhase[index];
            byte moveMode = actorMoveMode[index];
            unitKinds[index] = unitKinds[lastUnitIndex];
            cellCol[index] = cellCol[lastUnitIndex];
            cellRow[index] = cellRow[lastUnitIndex];
            unitX[index] = unitX[lastUnitIndex];
            unitY[index] = unitY[lastUnitIndex];
            enemyPixelX[index] = enemyPixelX[lastUnitIndex];
            enemyPixelY[index] = enemyPixelY[lastUnitIndex];
            actorFacing[index] = actorFacing[lastUnitIndex];
            pathIndex[index] = pathIndex[lastUnitIndex];
            System.arraycopy(unitStats[lastUnitIndex], 0, unitStats[index], 0, 5);
            actorType[index] = actorType[lastUnitIndex];
            unitState[index] = unitState[lastUnitIndex];
            unitEvent[index] = unitEvent[lastUnitIndex];
            actorItem[index] = actorItem[lastUnitIndex];
            actorEvading[index] = actorEvading[lastUnitIndex];
            actorPhase[index] = actorPhase[lastUnitIndex];
            actorSubPhase[index] = actorSubPhase[lastUnitIndex];
            actorMoveMode[index] = actorMoveMode[lastUnitIndex];
            actorTimer[index] = actorTimer[lastUnitIndex];
            cooldownTimers[index] = cooldownTimers[lastUnitIndex];
            pathFlag[index] = pathFlag[lastUnitIndex];
            actorAnimating[index] = actorAnimating[lastUnitIndex];
            enemyActive[index] = enemyActive[lastUnitIndex];
            actorFading[index] = actorFading[lastUnitIndex];
            enemyDirection[index] = enemyDirection[lastUnitIndex];
            pathCols[index] = pathCols[lastUnitIndex];
            pathRows[index] = pathRows[lastUnitIndex];
            pathLen[index] = pathLen[lastUnitIndex];
            enemyTargets[index] = enemyTargets[lastUnitIndex];
            frameTimer[index] = frameTimer[lastUnitIndex];
            animFrames[index] = animFrames[lastUnitIndex];
            fadeTimer[index] = fadeTimer[lastUnitIndex];
            fadeCounter[index] = fadeCounter[lastUnitIndex];
            minCol[index] = minCol[lastUnitIndex];
            minRow[index] = minRow[lastUnitIndex];
            spanCol[index] = spanCol[lastUnitIndex];
            spanRow[index] = spanRow[lastUnitIndex];
            unitKinds[lastUnitIndex] = kind;
            cellCol[lastUnitIndex] = col;
            cellRow[lastUnitIndex] = row;
            unitX[lastUnitIndex] = x;
            unitY[lastUnitIndex] = y;
            enemyPixelX[lastUnitIndex] = pixelX;
            enemyPixelY[lastUnitIndex] = pixelY;
            System.arraycopy(stats, 0, unitStats[lastUnitIndex], 0, 5);
            actorType[lastUnitIndex] = type;
            actorPhase[lastUnitIndex] = phase;
            actorSubPhase[lastUnitIndex] = subPhase;
            actorMoveMode[lastUnitIndex] = moveMode;
            unitState[lastUnitIndex] = state;
            lastUnitIndex--;
        }
    }

    /**
     * Anything outside the map counts as blocked, so callers need no bounds check and the byte
     * casts below stay in range. Strict mode stops only on tile 1. Otherwise tiles 4 and 5 also
     * block.
     */
    private static boolean isBlocked(int x, int y, boolean strict) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return true;
        }
        if (strict) {
            if (tileAt((byte) x, (byte) y) == 1) {
                return true;
            }
        } else {
            byte tile = tileAt((byte) x, (byte) y);
            if (tile == 1 || tile == 4 || tile == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each time the timer passes 200 it counts one blink. After four blinks it restarts somewhere
     * in -1499 to -501, which leaves a longer gap before the next cycle.
     */
    private static void advanceSpawn(int step) {
        spawnTimer += step;
        if (spawnTimer > 200) {
            spawnTimer = 0;
            blinkTick++;
            if (blinkTick >= 4) {
                blinkTick = 0;
                spawnTimer = -1000 + nextRandom() % 500;
            }
        }
        // The return lets at most one area event fire per call. Types 6 and 7 are left to
        // triggerEvent.
        for (int i = 0; i < eventCount; i++) {
            // While invulnerable, toggled type 6 events are switched back off.
            if (eventTypes[i] == 6 && eventToggled[i] && invulnerable == true) {
                eventToggled[i] = false;
            }
            if (eventActive[i] == true
                    && eventTypes[i] != 6 && eventTypes[i] != 7
                    && eventToggled[i] == false && eventEnabled[i] == true
                    && overlapsArea(playerCol, playerRow, eventX[i], eventY[i], eventWidth[i], eventHeight[i])) {
                executeEvent(i);
                return;
            }
        }
    }

    /**
     * True when (x, y) lies in the areaW by areaH rectangle whose corner is (areaX, areaY). A zero
     * width or height never matches. The sums are computed as ints, so the edge cannot wrap as a
     * byte would.
     */
    private static boolean overlapsArea(byte x, byte y, byte areaX, byte areaY, byte areaW, byte areaH) {
        for (byte dy = 0; dy < areaH; dy++) {
            for (byte dx = 0; dx < areaW; dx++) {
                if (x == areaX + dx && y == areaY + dy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fires the first enabled, active type 6 or 7 event whose row equals y and whose column equals
     * either kind or x, then resets the combo.
     */
    private static boolean triggerEvent(byte kind, byte x, byte y) {
        for (int i = 0; i < eventCount; i++) {
            if (eventEnabled[i] && eventActive[i]) {
                switch (eventTypes[i]) {
                    case 6:
                    case 7:
                        if ((kind == eventX[i] || x == eventX[i])
                                && y == eventY[i]) {
                            executeEvent(i);
                            combo = 0;
                            return true;
                        }
                        break;
                    default:
                }
            }
        }
        return false;
    }

    /**
     * Runs event index once its delay has counted down. A delay of 2 needs two calls, while 1 or 0
     * runs at once, and after that the event runs on every call. A negative delay never runs.
     */
    public static final void executeEvent(int index) {
        if (eventDelays[index] > 0) {
            --eventDelays[index];
        }
        if (eventDelays[index] == 0) {
            int setUnitState = 0;
            int setEvent = 0;
            // argIndex walks eventArgs. Types 0 and 5 read their own arguments first, then the
            // shared lists sized by eventArgCounts[1] to [5], in that order. Type 5 reads none of
            // its own, so its lists start at element 0.
            byte argIndex = 0;
            switch (eventTypes[index]) {
                case 0:
                    playSound(eventArgs[index][0]);
                    argIndex = 1;
                    // argIndex is always j + 1. For queued actions, j = 1, 3, ... plays sound 3
                    // and j = 2, 4, ... repeats the first sound. j = 0 relies on the sound already
                    // played above.
                    for (int j = 0; j < eventArgCounts[index][0]; j++) {
                        boolean queued;
                        if (queued = queueAction(toUnsigned(eventArgs[index][argIndex]))) {
                            if (argIndex % 2 == 0 && j > 0) {
                                playSound(3);
                            } else if (j > 0) {
                                playSound(eventArgs[index][0]);
                            }
                        }
                        argIndex++;
                    }
                    messageShown = false;
                    setUnitState = 1;
                    setEvent = 1;
                    break;
                case 1:
                    // Elements 0 and 1 are the destination. Each later element is an actor slot
                    // sent there.
                    byte px = eventArgs[index][0];
                    byte py = eventArgs[index][1];
                    for (int j = 2; j < eventArgs[index].length; j++) {
                        int cell;
                        findPath(cell = eventArgs[index][j], px, py);
                        buildPath(cell, px, py);
                        actorSubPhase[cell] = 0;
                    }
                    break;
                case 2:
                    attackPending = true;
                    // previousScreen has to be stored before focusState is overwritten.
                    previousScreen = focusState;
                    focusState = eventArgs[index][0];
                    break;
                case 3:
                    forceExit = true;
                    previousScreen = focusState;
                    focusState = eventArgs[index][0];
                    break;
                case 4:
                    eventToggled[index] = !eventToggled[index];
                    // Level 8 only flips the toggle and leaves the map tiles unchanged.
                    if (focusState != 8) {
                        int j = 0;
                        int tile;
                        if (eventToggled[index]) {
                            if (focusState == 0 || focusState == 3) {
                                tile = 47;
                            } else {
                                tile = 16;
                            }
                        } else if (focusState == 0 || focusState == 3) {
                            tile = 54;
                        } else {
                            tile = 92;
                        }
                        // A width above 1 rewrites a horizontal run on row eventY. Otherwise it
                        // rewrites a vertical run of eventHeight cells in column eventX.
                        if (eventWidth[index] > 1) {
                            for (byte dx = 0; dx < eventWidth[index]; dx++) {
                                byte cx = (byte) (eventX[index] + dx);
                                cellIndex[eventY[index] * mapWidth + cx] = (byte) tile;
                                // Without a renderer only the map data changes.
                                if (renderer != null) {
                                    renderer.redrawCell(viewOffset[0], viewOffset[1], cx, eventY[index]);
                                }
                            }
                        } else {
                            for (byte dy = 0; dy < eventHeight[index]; dy++) {
                                byte cy = (byte) (eventY[index] + dy);
                                cellIndex[cy * mapWidth + eventX[index]] = (byte) tile;
                                if (renderer != null) {
                                    renderer.redrawCell(viewOffset[0], viewOffset[1], eventX[index], cy);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    switch (eventKinds[index]) {
                        case 9:
                            if (health2 < playerMaxHealth) {
                                health2 = playerMaxHealth;
                            } else {
                                eventRepeats[index] += 1;
                            }
                            needsRedraw = true;
                            break;
                        case 10:
                            // Two rolls of 0 to 9, plus 2, give 2 to 20 points.
                            bonusPoints = (byte) (2 + Math.abs(random.nextInt() % 10) + Math.abs(random.nextInt() % 10));
                            cooldown = 900;
                            score += bonusPoints;
                            needsRedraw = true;
                            break;
                    }
                    setUnitState = 1;
                    setEvent = 1;
                    break;
                case 6:
                    // Linked events run first, then the tile at the event's cell flips between 72
                    // and 73.
                    for (int j = 0; j < eventArgs[index].length; j++) {
                        executeEvent(eventArgs[index][j]);
                    }
                    if (cellIndex[eventY[index]
                            * mapWidth + eventX[index]] == 72) {
                        cellIndex[eventY[index] * mapWidth
                                + eventX[index]] = 73;
                    } else {
                        cellIndex[eventY[index] * mapWidth
                                + eventX[index]] = 72;
                    }
                    renderer.redrawCell(viewOffset[0],
                            viewOffset[1], eventX[index], eventY[index]);
                    break;
                case 7:
                    int j = 0;
                    // This loop does not read element 0.
                    for (int k = 1; k < eventArgs[index].length; k++) {
                        int target = toUnsigned(eventArgs[index][k]);
                        boolean allowed = true;
                        if (eventKinds[index] == 1) {
                            allowed = isAllowedLevel(target);
                        }
                        boolean queued;
                        if (allowed && (queued = queueAction(target))) {
                            // j counts only queued actions. Odd counts play sound 3, and even
                            // counts play the event kind's sound.
                            if (j % 2 != 0 && j != 0) {
                                playSound(3);
                            } else {
                                playSound(eventKinds[index]);
                            }
                            j++;
                        }
                    }
                    if (eventKinds[index] == 8) {
                        messageShown = true;
                    } else {
                        messageShown = false;
                    }
                    break;
            }
            if (setUnitState != 0) {
                for (int j = 0; j < eventArgCounts[index][1]; j++) {
                    byte unit = eventArgs[index][argIndex++];
                    // On level 9, listing unit kind 18 here also sets blockedFlag.
                    if (GameController.instance.saveLevel == 9 && unit == 18) {
                        blockedFlag = true;
                    }
                    // Every unit of a listed kind is updated, including those already moved past
                    // lastUnitIndex, because the loop runs to unitCount.
                    for (byte u = 0; u < unitCount; u++) {
                        if (unitKinds[u] == unit) {
                            unitState[u] = 1;
                        }
                    }
                }
                for (int j = 0; j < eventArgCounts[index][2]; j++) {
                    byte unit = eventArgs[index][argIndex++];
                    for (byte u = 0; u < unitCount; u++) {
                        if (unitKinds[u] == unit) {
                            unitState[u] = 0;
                        }
                    }
                }
            }
            if (setEvent != 0) {
                for (int j = 0; j < eventArgCounts[index][3]; j++) {
                    final byte target = eventArgs[index][argIndex++];
                    eventEnabled[target] = true;
                }
                for (int j = 0; j < eventArgCounts[index][4]; j++) {
                    final byte target = eventArgs[index][argIndex++];
                    eventEnabled[target] = false;
                }
                // Activated events run immediately and recursively, and each still passes through
                // its own delay countdown.
                for (int j = 0; j < eventArgCounts[index][5]; j++) {
                    final byte target = eventArgs[index][argIndex++];
                    eventActive[target] = true;
                    executeEvent(target);
                }
            }
            // A repeat count of 0 never deactivates the event here. A positive count deactivates
            // it when it runs out.
            if (eventRepeats[index] > 0) {
                --eventRepeats[index];
                if (eventRepeats[index] == 0) {
                    eventActive[index] = false;
                }
            }
        }
    }
}

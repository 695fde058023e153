/*
 * Runs the map logic of a battle screen: a table of trigger flags whose scripts change tiles,
 * score, energy, mode and unit state; an A* search that plans unit routes on a byte tile grid; and
 * helpers that place particle effects by direction. tick checks area triggers against the player's
 * center cell, and activateAt fires kind 6 and 7 triggers on request. Both pass a flag index to
 * runEvent, which may recurse into other flags. Route planning needs findPath to fill the shared
 * per-cell arrays and set pathEnd before buildPath or pathLength read the parent links back. All
 * state is static and shared by every caller.
 */
import java.util.Random;

public final class BattleEngine extends GameBase {

    public static final int BASE_SPEED = 1 + MathUtil.lookup(442, 3);
    public static final int screenWidth = GameBase.canvasWidth;
    /**
     * The playable height leaves BASE_SPEED pixels of the canvas unused at the bottom.
     */
    public static final int screenHeight = GameBase.canvasHeight - BASE_SPEED;
    /**
     * The shift halves the width, rounding down for a non-negative width.
     */
    public static final int halfScreenWidth = screenWidth >> 1;
    public static int currentLevel2;
    public static boolean isLoaded;

    private static final int[] ITEM_PRICES;

    public static final byte[] SOUND_DATA_A;
    public static final byte[] SOUND_DATA_B;

    public static int keyFlags;

    private static InfoPanel currentLevel;
    public static byte currentMode;
    public static boolean hasStarted;
    public static boolean hasBonusSlot;
    private static boolean hasTrigger;
    public static boolean isPaused;
    public static byte playerId;
    public static boolean isEnabled;

    private static byte[] codeGroups;
    private static MapListener world;
    private static byte[] mapTiles;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte centerColumn;
    private static byte centerRow;
    private static byte facing;

    public static byte lastY;
    public static byte energy;
    public static short score;
    private static byte actionCost;
    private static int bannerTimer;

    private static byte activeUnits;
    private static byte blipCount;
    private static byte[] entityIds;
    private static byte[] blipColumns;
    private static byte[] blipRows;
    private static byte[][] enemyRoutes;

    private static byte[] unitType;
    private static byte[] blipTypes;
    private static byte[] enemyTimers;
    private static byte[] enemyDirection;
    public static boolean[] entityOnScreen;
    private static byte[][] entityMasks;
    private static byte[][] entityMaskValues;
    private static int[] pathIndex;
    private static byte[] entityHeadIcons;
    public static boolean alertTriggered;
    public static boolean choiceMode;

    private static Random random;
    private static int[] viewOffset;
    private static boolean allowReset;

    //path finding
    public static short[] gameState;
    /**
     * Per-cell heuristic for the A* search: the Manhattan distance to the goal in cells. It is
     * weighted by 10 when ordering the heap, so it is on the same scale as a step cost of 10.
     */
    public static byte[] itemCounts;
    /**
     * Per-cell parent link in cell-index form (row * mapWidth + column). The start cell links to
     * itself, and that self-link is how path walks know where to stop.
     */
    public static short[] itemPrices;
    /**
     * Binary min-heap of open cell indexes, 1-based: slot 1 is the root, and slot k has children
     * 2k and 2k+1. It is ordered by heuristic * 10 + cost.
     */
    public static short[] itemWeights;
    /**
     * Per-cell search state: 0 unvisited, 2 open (in the heap), 1 closed. Only this array is
     * cleared per search, so the other per-cell arrays are meaningful only for cells marked 1 or
     * 2.
     */
    public static byte[] itemFlags;
    /**
     * Index of the last cell of the found path. It holds the start cell when the search fails.
     */
    public static short pathEnd;
    /**
     * Number of cells closed during the last search, including the goal on success.
     */
    public static int bagCapacity;
    /**
     * Number of entries currently in the heap.
     */
    public static int bagSize;

    private static Model alliedPoints;
    private static Model hostilePoints;
    private static Model ambientPlayer;

    /**
     * Number of valid entries in the flag arrays below. Loops over flags stop here.
     */
    private static int flagCount;

    private static byte[] spellTypes;
    /**
     * Armed flags. Only armed flags fire from tick or activateAt, and runEvent disarms a flag when
     * its use count runs out.
     */
    private static boolean[] flagSet;
    /**
     * Per-flag enable gate, which runEvent's scripts toggle via spellGroups counts 3 and 4. A flag
     * that is armed but not enabled never fires from tick or activateAt.
     */
    private static boolean[] blockedTiles;
    /**
     * Toggle or completion state. Kind 4 flips it on every run, and tick skips area flags whose
     * value is true.
     */
    private static boolean[] flagDone;
    private static byte[] flagKind;
    /**
     * Remaining uses: each run decrements it, and reaching 0 disarms the flag. A flag starting at
     * 0 never counts down, so it stays armed.
     */
    private static byte[] spellPowers;
    /**
     * Countdown before a flag takes effect. A start value of 3 makes the first two runs only
     * decrement it, and the third and every later run execute the script.
     */
    private static byte[] spellCosts;

    private static byte[] flagX;
    private static byte[] flagY;
    /**
     * Trigger rectangle width in cells, starting at flagX. Kind 4 writes a horizontal run of tiles
     * only when this is above 1.
     */
    private static byte[] probeDx;
    private static byte[] probeDy;
    /**
     * Per-flag counts that runEvent reads in order: [0] action entries for kind 0, [1] unit ids to
     * mark active, [2] unit ids to mark inactive, [3] flags to enable, [4] flags to disable, and
     * [5] flags to arm and run at once.
     */
    private static byte[][] spellGroups;
    /**
     * Per-flag operand bytes. runEvent reads the groups counted in spellGroups from here in
     * sequence, using one shared cursor.
     */
    private static byte[][] spellScripts;

    /**
     * Frame-time accumulator for animTick. tick sets it negative after a full cycle to add a
     * pause.
     */
    private static int spareCounter;
    private static byte animTick;

    /**
     * Out-of-map cells always count as blocked. Strict mode treats only tile type 1 as solid,
     * while the non-strict mode used by the path search also stops on types 4 and 5.
     */
    private static boolean isBlocked(int x, int y, boolean strict) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return true;
        byte tile;
        if (strict) {
            if (getTileType((byte) x, (byte) y) == 1) return true;
        } else if ((tile = getTileType((byte) x, (byte) y)) == 1 || tile == 4 || tile == 5) return true;
        return false;
    }

    /**
     * Advances the animation counter by accumulated time, then fires at most one area trigger
     * whose rectangle contains the player's center cell. The return after the first match leaves
     * later flags for a later call.
     */
    private static void tick(int delta) {
        spareCounter += delta;
        // Every time the total passes 200, animTick steps through 0..3. After the fourth step the
        // counter restarts between -1499 and -501, because nextRandom() % 500 can be negative, so
        // the next step waits 701 to 1699 time units.
        if (spareCounter > 200) {
            spareCounter = 0;
            animTick++;
            if (animTick >= 4) {
                animTick = 0;
                spareCounter = -1000 + nextRandom() % 500;
            }
        }
        for (int i = 0; i < flagCount; i++) {
            // Kind 6 flags can be re-armed after completion only while allowReset is set. Kind 6
            // and 7 flags are otherwise fired through activateAt, not by area.
            if (flagKind[i] == 6 && flagDone[i] && allowReset) {
                flagDone[i] = false;
            }
            if (flagSet[i] && flagKind[i] != 6 && flagKind[i] != 7 && !flagDone[i] && blockedTiles[i] && inArea(centerColumn, centerRow, flagX[i], flagY[i], probeDx[i], probeDy[i])) {
                runEvent(i);
                return;
            }
        }
    }

    /**
     * Checks every cell of the areaW by areaH rectangle. For areaX=4 and areaW=3, x matches 4, 5
     * or 6. A zero width or height returns false.
     */
    private static boolean inArea(byte x, byte y, byte areaX, byte areaY, byte areaW, byte areaH) {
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
     * Fires the first enabled, armed kind 6 or 7 flag whose flagX matches x or y and whose flagY
     * equals id. It then clears keyFlags and reports true. With no match, nothing changes.
     */
    private static boolean activateAt(byte x, byte y, byte id) {
        for (int i = 0; i < flagCount; i++) {
            if (blockedTiles[i] && flagSet[i]) {
                switch (flagKind[i]) {
                    case 6:
                    case 7:
                        if ((x == flagX[i] || y == flagX[i]) && id == flagY[i]) {
                            runEvent(i);
                            keyFlags = 0;
                            return true;
                        }
                }
            }
        }
        return false;
    }

    /**
     * Executes the script of one flag once its spellCosts countdown has reached zero. Kinds 0 and
     * 5 then apply the unit and flag groups from spellGroups[1..5]. Kind 6 and group 5 call back
     * into runEvent, so a script chain keeps running until the flags it reaches stop calling each
     * other.
     */
    public static final void runEvent(int index) {
        if (spellCosts[index] > 0) {
            spellCosts[index]--;
        }
        if (spellCosts[index] == 0) {
            int runQueued = 0;
            int runFlagged = 0;
            byte cursor = 0;
            switch (flagKind[index]) {
                // Kind 0: script[0] is an item code queued first, and the next spellGroups[0]
                // bytes are unsigned action ids. After the first entry, each action that
                // queueAction accepts is followed by code 3 when its cursor position is even, and
                // by script[0] otherwise.
                case 0:
                    enqueueItem(spellScripts[index][0]);
                    cursor = 1;
                    for (int i4 = 0; i4 < spellGroups[index][0]; i4++) {
                        boolean queued;
                        if (queued = queueAction(toUnsigned(spellScripts[index][cursor]))) {
                            if (cursor % 2 == 0 && i4 > 0) {
                                enqueueItem(3);
                            } else if (i4 > 0) {
                                enqueueItem(spellScripts[index][0]);
                            }
                        }
                        cursor++;
                    }
                    choiceMode = false;
                    runQueued = 1;
                    runFlagged = 1;
                    break;
                case 1:
                    // Kind 1: the first two bytes are a goal column and row. Each following byte
                    // is a unit index that gets a route to that goal, with its direction reset to
                    // 0.
                    byte first = spellScripts[index][0];
                    byte second = spellScripts[index][1];
                    for (int i4 = 2; i4 < spellScripts[index].length; i4++) {
                        byte unit;
                        unit = spellScripts[index][i4];
                        findPath(unit, first, second);
                        buildPath(unit, first, second);
                        enemyDirection[unit] = 0;
                    }
                    break;
                case 2:
                    isPaused = true;
                    // Kinds 2 and 3 save the current mode in playerId before switching to
                    // script[0], so the previous mode stays available.
                    playerId = currentMode;
                    currentMode = spellScripts[index][0];
                    break;
                case 3:
                    isEnabled = true;
                    playerId = currentMode;
                    currentMode = spellScripts[index][0];
                    break;
                case 4:
                    // Kind 4 flips the flag's state and picks the tile code from the new state and
                    // the mode: 16 or 17 when set, 6 or 22 when cleared. Modes 0 and 3 use 16 and
                    // 6. Nothing is redrawn in mode 8.
                    flagDone[index] = !flagDone[index];
                    if (currentMode != 8) {
                        int count = 0;
                        int newTile;
                        if (flagDone[index]) {
                            if (currentMode != 0 && currentMode != 3) {
                                newTile = 17;
                            } else {
                                newTile = 16;
                            }
                        } else if (currentMode != 0 && currentMode != 3) {
                            newTile = 22;
                        } else {
                            newTile = 6;
                        }
                        // With flagX=5, flagY=2 and probeDx=3, cells (5,2), (6,2) and (7,2) get
                        // the new tile. Otherwise a vertical run of probeDy cells down from flagY
                        // is written.
                        if (probeDx[index] > 1) {
                            for (byte b2 = 0; b2 < probeDx[index]; b2++) {
                                byte tx = (byte) (flagX[index] + b2);
                                mapTiles[flagY[index] * mapWidth + tx] = (byte) newTile;
                                if (world != null) {
                                    world.redrawTile(viewOffset[0], viewOffset[1], tx, flagY[index]);
                                }
                            }
                            break;
                        }
                        for (byte b2 = 0; b2 < probeDy[index]; b2++) {
                            byte ty = (byte) (flagY[index] + b2);
                            mapTiles[ty * mapWidth + flagX[index]] = (byte) newTile;
                            if (world != null) {
                                world.redrawTile(viewOffset[0], viewOffset[1], flagX[index], ty);
                            }
                        }
                        break;
                    }
                    break;
                case 5:
                    switch (spellTypes[index]) {
                        // Subtype 9 raises energy to lastY when it is lower. When energy is
                        // already at least lastY, the use is refunded by bumping spellPowers, so
                        // the flag survives this run.
                        case 9:
                            if (energy < lastY) {
                                energy = lastY;
                            } else spellPowers[index]++;
                            alertTriggered = true;
                            break;
                        case 10:
                            // Each term is in 0..9, so the award is 2 to 20. For example,
                            // remainders -7 and 4 give 2+7+4 = 13.
                            actionCost = (byte) (2 + Math.abs(random.nextInt() % 10) + Math.abs(random.nextInt() % 10));
                            bannerTimer = 900;
                            score += actionCost;
                            alertTriggered = true;
                            break;
                    }
                    runQueued = 1;
                    runFlagged = 1;
                    break;
                case 6:
                    // Kind 6 treats every script byte as another flag index and runs each in
                    // order.
                    for (int i4 = 0; i4 < spellScripts[index].length; i4++) {
                        runEvent(spellScripts[index][i4]);
                    }
                    break;
                case 7:
                    int count = 0;
                    int level;
                    boolean queued;
                    // Kind 7 skips script[0] and treats the rest as unsigned levels. Subtype 1
                    // first filters them through isInSpecialRange. Accepted entries alternate
                    // between the flag's subtype (first, third, and so on) and code 3 (second,
                    // fourth, and so on).
                    for (int i5 = 1; i5 < spellScripts[index].length; i5++) {
                        level = toUnsigned(spellScripts[index][i5]);
                        boolean ok = true;
                        if (spellTypes[index] == 1) {
                            ok = isInSpecialRange(level);
                        }
                        if (ok && (queued = queueAction(level))) {
                            if (count % 2 != 0 && count != 0) {
                                enqueueItem(3);
                            } else {
                                enqueueItem(spellTypes[index]);
                            }
                            count++;
                        }
                    }
                    if (spellTypes[index] == 8) {
                        choiceMode = true;
                    } else {
                        choiceMode = false;
                    }
                    break;
            }
            // For kinds other than 0, cursor is still 0 here, so these groups read from the start
            // of the script.
            if (runQueued != 0) {
                for (int i4 = 0; i4 < spellGroups[index][1]; i4++) {
                    byte[] bs = spellScripts[index];
                    byte pos = cursor;
                    cursor++;
                    byte id = bs[pos];
                    // In chapter 9, marking unit id 18 active also sets hasTrigger.
                    if (GameCore.instance.chapter == 9 && id == 18) {
                        hasTrigger = true;
                    }
                    // Every active unit with this id is changed, so duplicate ids are all updated.
                    for (byte b4 = 0; b4 < activeUnits; b4++) {
                        if (entityIds[b4] == id) {
                            blipTypes[b4] = 1;
                        }
                    }
                }
                for (int i4 = 0; i4 < spellGroups[index][2]; i4++) {
                    byte[] bs = spellScripts[index];
                    byte pos = cursor;
                    cursor++;
                    byte id = bs[pos];
                    for (byte b4 = 0; b4 < activeUnits; b4++) {
                        if (entityIds[b4] == id) {
                            blipTypes[b4] = 0;
                        }
                    }
                }
            }
            // Group 5 arms each listed flag and runs it immediately. This goes through that flag's
            // own countdown, so a flag with spellCosts above 1 only counts down here.
            if (runFlagged != 0) {
                for (int i4 = 0; i4 < spellGroups[index][3]; i4++) {
                    byte[] bs = spellScripts[index];
                    byte pos = cursor;
                    cursor++;
                    byte id = bs[pos];
                    blockedTiles[id] = true;
                }
                for (int i4 = 0; i4 < spellGroups[index][4]; i4++) {
                    byte[] bs = spellScripts[index];
                    byte pos = cursor;
                    cursor++;
                    byte id = bs[pos];
                    blockedTiles[id] = false;
                }
                for (int i4 = 0; i4 < spellGroups[index][5]; i4++) {
                    byte[] bs = spellScripts[index];
                    byte pos = cursor;
                    cursor++;
                    byte id = bs[pos];
                    flagSet[id] = true;
                    runEvent(id);
                }
            }
            // Counting down after the script lets a use refunded by subtype 9 cancel out. At 1 the
            // flag runs once more and is then disarmed.
            if (spellPowers[index] > 0) {
                spellPowers[index]--;
                if (spellPowers[index] == 0) {
                    flagSet[index] = false;
                }
            }
        }
    }

    // A* search from the unit's cell to the goal; when guarded, cells behind the player's facing are avoided
    public static final boolean findPath(int unit, byte goalX, byte goalY) {
        byte unitX = blipColumns[unit];//columns
        byte unitY = blipRows[unit];//rows
        int guarded = 0;
        // Guarding applies only to units whose route mode is 2, that are not on screen and whose
        // timer is 1. A failed guarded search marks the unit on screen, so its next search runs
        // unguarded.
        if (enemyRoutes[unit][0] == 2 && !entityOnScreen[unit] && enemyTimers[unit] == 1) {
            guarded = 1;
        }
        short startIndex = (short) (unitY * mapWidth + unitX);
        int spare3 = 0, spare4 = 0;
        for (int cell = 0; cell < mapWidth * mapHeight; cell++) {
            itemFlags[cell] = 0;
        }
        // Start seed: cost 0, its own Manhattan heuristic, parent set to itself, and it is the
        // sole heap entry.
        itemCounts[startIndex] = (byte) (Math.abs(goalX - unitX) + Math.abs(goalY - unitY));
        gameState[startIndex] = 0;
        itemPrices[startIndex] = startIndex;
        itemFlags[startIndex] = 2;//OpenItem
        itemWeights[1] = startIndex;
        int spare5 = 0;
        bagSize = 1;
        bagCapacity = 0;
        pathEnd = startIndex;
        int spare6 = 0;
        short[] guardTiles = null;
        short guardTile = 0;
        if (guarded != 0) {
            guardTiles = new short[16];
            int guardCount = 0;
            // Scans the 5x5 block around the player, skipping the center and off-map cells. It
            // records the half on one side of the facing plus a single guardTile next to the
            // player. Facing 0 keeps rows at or above the player (at most 14 cells, which fits 16
            // slots) and takes the cell below as guardTile.
            for (byte dy = -2; dy < 3; dy++) {
                for (byte dx = -2; dx < 3; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    if (centerRow + dy < 0 || centerRow + dy >= mapHeight || centerColumn + dx < 0 || centerColumn + dx >= mapWidth) continue;
                    switch (facing) {
                        case 0:
                            if (dx == 0 && dy == 1) {
                                guardTile = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            if (dy <= 0) {
                                guardTiles[guardCount++] = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            break;
                        case 2:
                            if (dx == -1 && dy == 0) {
                                guardTile = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            if (dx >= 0) {
                                guardTiles[guardCount++] = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            break;
                        case 4:
                            if (dx == 0 && dy == -1) {
                                guardTile = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            if (dy >= 0) {
                                guardTiles[guardCount++] = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            break;
                        case 6:
                            if (dx == 1 && dy == 0) {
                                guardTile = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            if (dx <= 0) {
                                guardTiles[guardCount++] = (short) ((centerRow + dy) * mapWidth + (centerColumn + dx));
                            }
                            break;
                    }
                }
            }
            // the slots left over guard no cell
            while (guardCount < guardTiles.length) guardTiles[guardCount++] = -1;
        }
        while (true) {
            // An empty heap means every reachable cell was closed without generating the goal.
            if (bagSize == 0) {
                if (guarded != 0) {
                    entityOnScreen[unit] = true;
                }
                return false;
            }
            // Pop the root, close it, then move the last heap entry to the root and sift it down.
            short current = itemWeights[1];
            short currentCopy = current;
            short currentIndex = current;
            byte curY = (byte) (current / mapWidth);
            byte curX = (byte) (currentIndex % mapWidth);
            itemFlags[currentIndex] = 1;//ClosedItem
            bagCapacity++;
            bagSize--;
            itemWeights[1] = itemWeights[bagSize + 1];
            short child = 1;
            while (true) {
                short parent = child;
                if ((child << 1) + 1 <= bagSize) {
                    // Sift-down compares f = heuristic * 10 + cost and moves toward the smaller
                    // child. With equal keys it still swaps. For example, h=3 and g=14 give f=44.
                    if (itemCounts[itemWeights[parent]] * 10 + gameState[itemWeights[parent]] >= itemCounts[itemWeights[parent << 1]] * 10 + gameState[itemWeights[parent << 1]]) {
                        child = (short) (parent << 1);
                    }
                    if (itemCounts[itemWeights[child]] * 10 + gameState[itemWeights[child]] >= itemCounts[itemWeights[(parent << 1) + 1]] * 10 + gameState[itemWeights[(parent << 1) + 1]]) {
                        child = (short) ((parent << 1) + 1);
                    }
                } else {
                    // When only the left child exists, it is the only candidate.
                    if (parent << 1 <= bagSize && itemCounts[itemWeights[parent]] * 10 + gameState[itemWeights[parent]] >= itemCounts[itemWeights[parent << 1]] * 10 + gameState[itemWeights[parent << 1]]) {
                        child = (short) (parent << 1);
                    }
                }
                if (parent == child) break;
                short swap = itemWeights[parent];
                itemWeights[parent] = itemWeights[child];
                itemWeights[child] = swap;
            }
            for (byte dy = -1; dy <= 1; dy++) {
                for (byte dx = -1; dx <= 1; dx++) {
                    if (dy == 0 && dx == 0) continue;
                    byte nx = (byte) (curX + dx);
                    byte ny = (byte) (curY + dy);
                    short neighbor = (short) (ny * mapWidth + nx);
                    if (isBlocked(nx, ny, false)) continue;
                    // Diagonal moves are refused when either orthogonal cell beside them is
                    // blocked. Going from (3,3) to (4,4) needs both (4,3) and (3,4) to be open, so
                    // paths never cut corners.
                    if ((dx == dy || dx == -dy) && (isBlocked(nx, curY, false) || isBlocked(curX, ny, false))) {
                        continue;
                    }
                    int blocked = 0;
                    // The guard cells only block movement while the tile under guardTile has a
                    // code group other than 1.
                    if (guarded != 0 && codeGroups[mapTiles[guardTile]] != 1) {
                        for (byte g = 0; g < guardTiles.length; g++) {
                            if (guardTiles[g] == neighbor) {
                                blocked = 1;
                                break;
                            }
                        }
                        if (blocked != 0) continue;
                    }
                    // Active units of types 4, 5 and 6 occupy their cells and block them for this
                    // search.
                    for (int e2 = blipCount; e2 > -1; e2--) {
                        if (blipTypes[e2] == 1 && (unitType[e2] == 5 || unitType[e2] == 4 || unitType[e2] == 6) && blipColumns[e2] == nx && blipRows[e2] == ny) {
                            blocked = 1;
                            break;
                        }
                    }
                    if (blocked != 0) continue;
                    if (itemFlags[neighbor] == 1) continue;
                    int stepCost;
                    // Orthogonal steps cost 10 and diagonal steps cost 14, which is about 10 times
                    // the square root of 2.
                    if (nx != curX && ny != curY) {
                        stepCost = 14;
                    } else {
                        stepCost = 10;
                    }
                    short newCost = (short) (stepCost + gameState[currentIndex]);
                    // A cheaper route to an open cell rewrites its cost and parent. The cell is
                    // then found by a linear heap scan and sifted up, since its key only
                    // decreased.
                    if (itemFlags[neighbor] == 2) {
                        if (newCost < gameState[neighbor]) {
                            gameState[neighbor] = newCost;
                            itemPrices[neighbor] = currentIndex;
                            for (short k2 = 1; k2 <= bagSize; k2++) {
                                if (itemWeights[k2] == neighbor) {
                                    for (short up = k2; up != 1; ) {
                                        if (itemCounts[itemWeights[up]] * 10 + gameState[itemWeights[up]] < itemCounts[itemWeights[up >> 1]] * 10 + gameState[itemWeights[up >> 1]]) {
                                            short tmp = itemWeights[up >> 1];
                                            itemWeights[up >> 1] = itemWeights[up];
                                            itemWeights[up] = tmp;
                                            up >>= 1;
                                        } else break;
                                    }
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    // The search ends as soon as the goal is generated as a neighbor, before it
                    // would enter the heap, and sets pathEnd to it.
                    if (nx == goalX && ny == goalY) {
                        itemPrices[neighbor] = currentIndex;
                        itemFlags[neighbor] = 1;//ClosedItem
                        gameState[neighbor] = 0;
                        itemCounts[neighbor] = 0;
                        bagCapacity++;
                        pathEnd = neighbor;
                        return true;
                    }
                    // New cells are appended after the last heap slot and sifted up while their
                    // key is at most the parent's. bagSize grows only after the sift.
                    short slot = (short) (bagSize + 1);
                    itemWeights[slot] = neighbor;
                    itemFlags[neighbor] = 2;//OpenItem
                    gameState[neighbor] = newCost;
                    itemCounts[neighbor] = (byte) (Math.abs(goalX - nx) + Math.abs(goalY - ny));
                    itemPrices[neighbor] = currentIndex;
                    while (slot != 1) {
                        if (itemCounts[itemWeights[slot]] * 10 + gameState[itemWeights[slot]] <= itemCounts[itemWeights[slot >> 1]] * 10 + gameState[itemWeights[slot >> 1]]) {
                            short tmp = itemWeights[slot >> 1];
                            itemWeights[slot >> 1] = itemWeights[slot];
                            itemWeights[slot] = tmp;
                            slot >>= 1;
                        } else break;
                    }
                    bagSize++;
                }
            }
        }
    }

    /**
     * Copies the route ending at pathEnd into the unit's column (entityMasks) and row
     * (entityMaskValues) arrays. It keeps as many cells from the start as fit in length - 1 slots
     * and stores the count in entityHeadIcons.
     */
    private static boolean buildPath(int unit, byte startX, byte startY) {
        int pathLen;
        if ((pathLen = pathLength()) <= 0) {
            System.out.println("Enemy " + unit + " got stuck.");
            return false;
        }
        int excess;
        int idx;
        // For a 7-cell path and 5-slot arrays: excess = 7 - 4 = 3 and idx = 4. The walk skips the
        // three cells nearest the goal, then stores the remaining four at indexes 3 down to 0.
        if ((excess = pathLen - (entityMasks[unit].length - 1)) > 0) {
            idx = entityMasks[unit].length - 1;
        } else {
            idx = pathLen;
        }
        entityHeadIcons[unit] = (byte) idx;
        pathIndex[unit] = 0;
        short step = pathEnd;
        idx--;
        while (true) {
            if (excess <= 0) {
                entityMasks[unit][idx] = (byte) (step % mapWidth);
                entityMaskValues[unit][idx] = (byte) (step / mapWidth);
                idx--;
            } else {
                excess--;
            }
            // The self-linked start cell ends the walk after it is stored.
            if (step == itemPrices[step]) {
                return true;
            }
            step = itemPrices[step];
        }
    }

    /**
     * Counts cells from pathEnd back to the self-linked start, both ends included, so the result
     * is at least 1. A negative pathEnd returns 1 without walking.
     */
    public static final int pathLength() {
        short step;
        if ((step = pathEnd) < 0) {
            return 1;
        }
        int count = 0;
        while (true) {
            count++;
            if (step == itemPrices[step]) {
                return count;
            }
            step = itemPrices[step];
        }
    }

    /**
     * Offsets the spawn point toward the given direction by half the lookup extents. Direction 0
     * moves up by the full vertical extent minus 5. The effect is then spawned with the angle for
     * that direction.
     */
    private static void drawDirectional(int x, int y, byte dir, byte id) {
        int angle = directionToAngle(dir, false);
        switch (dir) {
            case 0: y -= MathUtil.lookup(115, 3) - 5; break;
            case 1: y -= MathUtil.lookup(115, 3) >> 1; x += MathUtil.lookup(115, 2) >> 1; break;
            case 2: x += MathUtil.lookup(115, 2) >> 1; break;
            case 3: y += MathUtil.lookup(115, 3) >> 1; x += MathUtil.lookup(115, 2) >> 1; break;
            case 4: y += MathUtil.lookup(115, 3) >> 1; break;
            case 5: y += MathUtil.lookup(115, 3) >> 1; x -= MathUtil.lookup(115, 2) >> 1; break;
            case 6: x -= MathUtil.lookup(115, 2) >> 1; break;
            case 7: y -= MathUtil.lookup(115, 3) >> 1; x -= MathUtil.lookup(115, 2) >> 1; break;
        }
        // The id is doubled before it is passed to spawn. drawRotated and drawPlain do the same.
        ambientPlayer.spawn(id << 1, x, y, 40, 32, angle, 20, 150, 50);
    }

    private static void drawRotated(int x, int y, byte dir, byte id, boolean flipped) {
        int angle = directionToAngle(dir, flipped);
        alliedPoints.spawn(id << 1, x, y - 7, 40, 32, angle, 40, 300, 50);
    }

    private static void drawPlain(int x, int y, byte dir, byte id) {
        int angle = directionToAngle(dir, false);
        hostilePoints.spawn(id << 1, x, y - 7, 40, 32, angle, 40, 300, 50);
    }

    private static void drawBar(int x, int y) {
        hostilePoints.spawnBurst(30, x, y - 10, 40, 32, 600, 100);
    }

    /**
     * Unflipped, the angle is 180 - 45 * dir, wrapped to 0..359. For example, dir 5 gives -45,
     * which becomes 315. The flipped table does not follow a single step. Values outside 0..7 give
     * 0.
     */
    public static final int directionToAngle(byte dir, boolean flipped) {
        int angle = 0;
        if (flipped) {
            switch (dir) {
                case 0: angle = 0; break;
                case 1: angle = 270; break;
                case 2: angle = 135; break;
                case 3: angle = 315; break;
                case 4: angle = 180; break;
                case 5: angle = 225; break;
                case 6: angle = 90; break;
                case 7: angle = 45; break;
            }
        } else {
            switch (dir) {
                case 0: angle = 180; break;
                case 1: angle = 135; break;
                case 2: angle = 90; break;
                case 3: angle = 45; break;
                case 4: angle = 0; break;
                case 5: angle = 315; break;
                case 6: angle = 270; break;
                case 7: angle = 225; break;
            }
        }
        return angle;
    }

    /**
     * Tests the screen rectangle grown by margin on every side, edges included. With margin 10, x
     * may range from -10 to screenWidth + 10.
     */
    private static boolean isInBounds(int x, int y, int margin) {
        if (x <= screenWidth + 0 + margin && x >= -margin && y <= screenHeight + 0 + margin && y >= -margin) {
            return true;
        }
        return false;
    }

    /**
     * Reads a script byte as 0..255, so the byte -1 gives 255.
     */
    public static final int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Returns the raw value, which may be negative, so callers taking % get results of either
     * sign.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }
}

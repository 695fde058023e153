import java.util.Random;

public final class BattleField extends GameScreen {
    public static final int boardMargin = MathUtil.mix(631, 3);
    public static final int viewWidth = GameScreen.screenWidth;
    public static final int viewHeight = GameScreen.screenHeight - boardMargin;
    public static final int halfHeight = viewWidth >> 1;
    public static int counterA = 0;
    public static int counterB = 0;
    public static final int hudLeft = MathUtil.mix(631, 2) + 0;
    private static final int[] stepDelays = new int[]{500, 300, 500};
    private static final int[] effectDurations = new int[]{5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
    private static final byte[] phaseCosts = new byte[]{20, 1, 20, 30, 30, 30, 40, 20};
    private static final byte[][] spriteFrames = new byte[][]{((BattleField) null).frameSetA, ((BattleField) null).frameSetB,
            ((BattleField) null).frameSetC, ((BattleField) null).frameSetD, ((BattleField) null).frameSetE,
            ((BattleField) null).frameSetF, ((BattleField) null).frameSetG,
            ((BattleField) null).frameSetH, ((BattleField) null).frameSetI};
    public static int combo = 0;
    public static GameScreen currentScreen;
    public static boolean fastMode;
    private static Popup messagePanel;
    public static byte focusState = -1;
    public static boolean confirmed = false;
    public static byte difficulty = -1;
    public static boolean changed = false;
    public static boolean attackPending = false;
    private static byte[] cellRank;
    private static Renderer renderer;
    private static byte[] cellIndex;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int scrollLimit;
    private static int playerX;
    private static int playerY;
    private static int playerPosX;
    private static int playerPosY;
    private static byte playerCol;
    private static byte playerRow;
    private static byte facing;
    public static byte armorLevel;
    public static byte playerMaxHealth;
    public static byte health;
    public static byte health2;
    public static short score;
    private static byte cursorIndex;
    private static byte activeAction;
    private static byte actionFlag;
    public static byte[] inventory;
    public static byte difficulty2;
    public static boolean autoRun;
    private static byte targetIndex;
    private static byte attackRange;
    private static byte bonusPoints;
    private static int boostTimer;
    private static boolean altFrame;
    private static boolean alarmed;
    private static int animTimer;
    private static byte animFrame;
    private static int chargeLevel;
    private static int idleTimer;
    private static byte auraPhase;
    private static int cooldown;
    private static int idleTimer2;
    private static byte idleFrame;
    private static int hitTimer;
    private static int actionTimer;
    private static int bonusTimer;
    private static int healthTimer;
    private static int healthStep;
    private static byte unitCount;
    private static byte lastUnitIndex;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static byte[] cellCol;
    private static byte[] cellRow;
    private static byte[][] actorFrames;
    private static byte[] actorType;
    private static byte[] unitState;
    private static byte[] actorPhase;
    private static byte[] actorSubPhase;
    private static byte[] actorMoveMode;
    private static byte[] actorFacing;
    private static int[] actorTimer;
    private static boolean[] actorAnimating;
    private static byte[] enemyDirection;
    private static boolean[] enemyActive;
    public static int elapsedTime = 0;
    private int pixelAccumulator = 0;
    public static byte mode;
    public static boolean needsRedraw = false;
    public static int[] actionQueue = new int[12];
    public static int queueSize = 0;
    public static boolean messageShown = false;
    public static int lastAction = 0;
    public static int[] bonusQueue;
    public static int bonusCount;
    public static int[] bonusValues;
    public static boolean messageVisible = false;
    private static Random random;
    private static int[] viewOffset = new int[]{0, 0, 0, 0};
    private static boolean fireRequested2 = false;
    private static boolean menuRequested = false;
    public static boolean fireRequested = false;
    private static byte[] enemyTargets;
    private static boolean invulnerable;
    private static boolean layoutDirty = false;
    private static byte[] sequenceA;
    private static byte sequenceAIndex;
    private static byte[] doorPattern;
    private static byte doorIndex;
    private static byte[] itemPattern;
    private static byte itemIndex;
    private static byte[] enemyCols;
    private static byte[] enemyRows;
    public static short[] costs;
    public static byte[] heuristic;
    public static short[] parents;
    public static short[] heap;
    public static byte[] nodeState;
    private static Painter frontPainter;
    private static Painter backPainter;
    private static Painter barPainter;
    private static boolean[] eventEnabled;
    private static byte[] eventX;
    private static byte[] eventY;
    private static byte[] eventWidth;
    private static byte[] eventHeight;


    private static void isVisible(int value, int kind) {
        // counterA only falls, and only to values above 38; counterB only rises. Kind 45 also
        // requires the level to be allowed for the current difficulty.
        if (value < counterA && value > 38) {
            boolean allowed = true;
            if (kind == 45) {
                allowed = isAllowedLevel(value);
            }

            if (allowed) {
                counterA = value;
            }
        }

        if (value > counterB) {
            boolean allowed = true;
            if (kind == 45) {
                allowed = isAllowedLevel(value);
            }

            if (allowed) {
                counterB = value;
            }
        }

    }

    private static boolean isAllowedLevel(int level) {
        // Any difficulty without a case, including the initial -1, rejects every level.
        switch (difficulty) {
            case 2:
                if (level >= 54 && level <= 56) {
                    return true;
                }
                break;

            case 3:
                if (level >= 60 && level <= 64) {
                    return true;
                }
                break;
            case 4:
                if (level >= 74 && level <= 76) {
                    return true;
                }
                break;
            case 5:
                if (level >= 82 && level <= 87) {
                    return true;
                }
                break;
            case 8:
            case 10:
                if (level >= 111 && level <= 120) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    private static void initLevel2() {
        // mapWidth and mapHeight must be set before this runs. The search arrays hold one entry
        // per cell, and the heap has two spare slots.
        int cellCount = mapWidth * mapHeight;
        costs = new short[cellCount];
        heuristic = new byte[cellCount];
        parents = new short[cellCount];
        heap = new short[cellCount + 2];
        nodeState = new byte[cellCount];
        needsRedraw = true;
        fireRequested2 = false;
        menuRequested = false;
        fireRequested = false;
        invulnerable = false;
        layoutDirty = true;
        cursorIndex = 0;
        targetIndex = 99;
        attackRange = 99;
        boostTimer = 0;
        // The shorter screen side is divided by half the larger map dimension, rounded up, minus
        // one. For example, with a 240x300 view and a 15x10 map this is 240 / 8 - 1 = 29. The
        // larger map dimension must be at least 1.
        scrollLimit = mapWidth > mapHeight ? (viewWidth > viewHeight ? viewHeight / (mapWidth - (mapWidth >> 1)) - 1 :
                viewWidth / (mapWidth - (mapWidth >> 1)) - 1)
                : (viewWidth > viewHeight ? viewHeight / (mapHeight - (mapHeight >> 1)) - 1 :
                viewWidth / (mapHeight - (mapHeight >> 1)) - 1);
        sequenceAIndex = 0;
        doorIndex = 0;
        itemIndex = 0;
        sequenceA = new byte[]{12, 15, 16, 16, 13, 10};
        doorPattern = new byte[]{14, 14, 18, 13, 15};
        itemPattern = new byte[]{16, 16, 17, 18, 12, 15};
        // Units sit at the centre of a 20 px tile. For example, column 3 gives 70 px.
        playerX = playerCol * 20 + 10;
        playerY = playerRow * 20 + 10;
        playerPosX = playerX << 16; // 16.16 fixed point
        playerPosY = playerY << 16; // 16.16 fixed point
        if (focusState != 1) {
            facing = 4;
        }

        altFrame = false;
        alarmed = false;
        targetIndex = 99;
        attackRange = 99;
        score = GameController.saveValue;
        if (focusState == 1 && difficulty > 1) {
            confirmed = false;
        }

        // Save layout: 1 health, 2 health2, 3 armorLevel, 4 max health, 5 to 12 inventory, 13
        // difficulty2, 14 the changed flag.
        health = GameController.saveData[1];
        health2 = GameController.saveData[2];
        armorLevel = GameController.saveData[3];
        playerMaxHealth = GameController.saveData[4];

        inventory = new byte[8];
        for (int i = 0; i < 8; ++i) {
            inventory[i] = GameController.saveData[5 + i];
        }

        if (focusState > 0) {
            inventory[1] = 1;
        }

        difficulty2 = GameController.saveData[13];
        changed = GameController.saveData[14] == 1;
        currentScreen = GameController.gameScreen;

        for (int i = 0; i < unitCount; i++) {
            // Start times are staggered randomly between -1499 and 0 ms so units do not animate in
            // step.
            actorTimer[i] = -Math.abs(random.nextInt() % 1500);
            unitX[i] = cellCol[i] * 20 + 10;
            unitY[i] = cellRow[i] * 20 + 10;
            enemyPixelX[i] = unitX[i] << 16;
            enemyPixelY[i] = unitY[i] << 16;
            actorFacing[i] = 4;
            enemyActive[i] = true;
            actorAnimating[i] = false;
            // actorType must be 0 to 8, and each frame set needs at least five entries.
            System.arraycopy(spriteFrames[actorType[i]], 0, actorFrames[i], 0, 5);
            actorSubPhase[i] = 0;
            actorMoveMode[i] = 0;
            actorPhase[i] = 0;
            enemyTargets[i] = -1;
            // 99 marks no direction, matching the none value used for targets, actions and empty
            // slots.
            enemyDirection[i] = 99;
        }

    }

    public final void startGame() {
        combo = 0;
        // Clearing combo leaves the player standing still when play starts.
        fastMode = true;
        currentScreen = this;
    }

    private static void showNextPopup(int slot) {
        if (queueSize > 0) {
            if (bonusQueue[0] > 0) {
                messagePanel = new Popup(MathUtil.toUnsigned(actionQueue[0]), viewWidth *
                        95 / 100, 2, bonusQueue[0]);
            } else {
                messagePanel = new Popup(MathUtil.toUnsigned(actionQueue[0]), viewWidth *
                        95 / 100, 2);
            }

            // Popping shifts the queue left, and the last slot keeps its old value. Bonuses shift
            // only while any are counted, so they pair with actions in arrival order.
            --queueSize;
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                actionQueue[i] = actionQueue[i + 1];
            }

            if (bonusCount > 0) {
                --bonusCount;
                for (int i = 0; i < bonusQueue.length - 1; ++i) {
                    bonusQueue[i] = bonusQueue[i + 1];
                }
            }
        }

    }

    private static void processQueuedAction() {
        if (queueSize > 0) {
            messageVisible = true;
            if (messageShown) {
                int replaceFlag = 0;
                String[] ss = new String[]{null};
                if ((difficulty2 == 1 || difficulty2 == 2) && actionQueue[0] == 26) {
                    replaceFlag = 1;
                } else if (actionQueue[0] == 27) {
                    // Armor levels 50 to 90 map to 5, 10, 20, 40 and 80. Any other level replaces
                    // the action.
                    if (armorLevel == 50) {
                        ss[0] = String.valueOf(5);
                    } else if (armorLevel == 60) {
                        ss[0] = String.valueOf(10);
                    } else if (armorLevel == 70) {
                        ss[0] = String.valueOf(20);
                    } else if (armorLevel == 80) {
                        ss[0] = String.valueOf(40);
                    } else if (armorLevel == 90) {
                        ss[0] = String.valueOf(80);
                    } else {
                        replaceFlag = 1;
                    }
                } else if (actionQueue[0] == 28) {
                    if (playerMaxHealth == 50) {
                        ss[0] = String.valueOf(5);
                    } else if (playerMaxHealth == 60) {
                        ss[0] = String.valueOf(10);
                    } else if (playerMaxHealth == 70) {
                        ss[0] = String.valueOf(20);
                    } else if (playerMaxHealth == 80) {
                        ss[0] = String.valueOf(40);
                    } else if (playerMaxHealth == 90) {
                        ss[0] = String.valueOf(80);
                    } else {
                        replaceFlag = 1;
                    }
                } else if (inventory[4] == 4 && actionQueue[0] == 32) {
                    replaceFlag = 1;
                } else if (inventory[5] == 5 && actionQueue[0] == 33) {
                    replaceFlag = 1;
                } else if (inventory[3] == 3 && actionQueue[0] == 31) {
                    replaceFlag = 1;
                } else if (inventory[6] == 6 && actionQueue[0] == 34) {
                    replaceFlag = 1;
                } else if (inventory[7] == 7 && actionQueue[0] == 35) {
                    replaceFlag = 1;
                }

                if (replaceFlag != 0) {
                    // A replaced action becomes 29 or 30, since the remainder's absolute value is
                    // 0 or 1.
                    actionQueue[0] = 29 + Math.abs(random.nextInt() % 2);
                }

                GameController.instance.showDialog(actionQueue[0], ss);
                lastAction = actionQueue[0];
            } else {
                String[] ss = new String[]{null};
                if (actionQueue[0] == 65) {
                    ss[0] = MathUtil.toUnsigned(73);
                }

                if (actionQueue[0] == 98) {
                    GameController.instance.showDialog(actionQueue[0], null);
                    lastAction = actionQueue[0];
                } else {
                    GameController.showMessage(actionQueue[0], ss);
                }

                if (actionQueue[0] == 119) {
                    difficulty2 = 2;
                    autoRun = true;
                }
            }

            --queueSize;
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                actionQueue[i] = actionQueue[i + 1];
            }

            if (bonusCount > 0) {
                --bonusCount;
                for (int i = 0; i < bonusQueue.length - 1; ++i) {
                    bonusQueue[i] = bonusQueue[i + 1];
                }
            }

        } else if (attackPending) {
            if (Display.current() instanceof BattleField) {
                messageVisible = false;
            }
        }

    }

    private static void queueBonus(int index) {
        // An index of -1 means no bonus. Bonuses beyond the queue capacity are dropped.
        if (index != -1) {
            if (bonusCount < bonusQueue.length) {
                bonusQueue[bonusCount] = bonusValues[index];
                ++bonusCount;
            }
        }

    }

    /**
     * Returns false when the queue is full or the action is already present.
     */
    private static boolean queueAction(int action) {
        if (queueSize < actionQueue.length) {
            // The scan covers every slot but the last, not just the first queueSize. A value left
            // behind by an earlier shift therefore also counts as a duplicate.
            for (int i = 0; i < actionQueue.length - 1; ++i) {
                if (actionQueue[i] == action) {
                    return false;
                }
            }

            actionQueue[queueSize] = action;
            ++queueSize;
            return true;
        } else {
            return false;
        }
    }

    private void tickTimers(int step) {
        frontPainter.step(step);
        backPainter.step(step);
        barPainter.step(step);
    }

    private void accumulateTime(int delta) {
        if (mode == 4) {
            return;
        }
        // Once the accumulator exceeds 4, half the excess goes to elapsedTime. For example, 9 adds
        // 2.
        this.pixelAccumulator += delta;
        if (this.pixelAccumulator > 4) {
            elapsedTime += Math.abs(this.pixelAccumulator - 4) >> 1;
            this.pixelAccumulator = 0;
            if (mode == 2) {
                // Mode 2 finishes at three quarters of the screen width (240 gives 180). Mode 3
                // finishes past nine eighths (240 gives 270). Mode 4 makes each finish happen
                // once.
                if (elapsedTime >= GameScreen.screenWidth - (GameScreen.screenWidth >> 2)) {
                    Display.onAction(25, this);
                    mode = 4;
                }
            } else if (mode == 3 &&
                    elapsedTime > GameScreen.screenWidth + (GameScreen.screenWidth >> 3)) {
                updateScreen();
                mode = 4;
            }
        }

    }

    private static void updateGameState(int elapsed) {
        invulnerable = false;
        byte prevFacing = facing;
        // One phase passes every 100 ms and health drops on every second phase. The alarm ends at
        // phase 54, so it costs at most 27 health.
        if (alarmed) {
            idleTimer += elapsed;
            if (idleTimer > 100) {
                idleTimer = 0;
                ++auraPhase;
                if (auraPhase % 2 == 0) {
                    --health;
                    needsRedraw = true;
                    if (health <= 0) {
                        resetTurn();
                    }
                }

                if (auraPhase >= 54) {
                    alarmed = false;
                    auraPhase = 0;
                }
            }
        }

        if (cooldown > 0) {
            cooldown -= elapsed;
        }

        if (activeAction != 99) {
            chargeLevel += elapsed;
            switch (activeAction) {
                case 0:
                case 6:
                case 7:
                    // The charge cycle wraps at a sixteenth of the effect duration for actions 0,
                    // 6 and 7 (5000 gives 312 ms). It wraps at the full duration for 2 and 3, and
                    // at a thirty-second for 4 and 5 (156 ms).
                    if (chargeLevel > effectDurations[activeAction] >> 4) {
                        chargeLevel = 0;
                    }
                    break;
                case 2:
                case 3:
                    if (chargeLevel >= effectDurations[activeAction]) {
                        chargeLevel = 0;
                    }
                    break;
                case 4:
                case 5:
                    if (chargeLevel > effectDurations[activeAction] >> 5) {
                        chargeLevel = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        // When the effect ends, 99 marks no active action and every enemy direction is cleared.
        if (actionTimer > 0) {
            actionTimer -= elapsed;
        } else {
            activeAction = 99;

            for (int i = lastUnitIndex; i > -1; i--) {
                enemyDirection[i] = 99;
                actionFlag = 0;
            }
        }
        if (bonusTimer > 0) {
            bonusTimer -= elapsed;
        }

        if (bonusTimer <= 0 && health2 < playerMaxHealth) {
            healthTimer -= elapsed;
            if (healthTimer <= 0) {
                // This parses as health2 += (1 + healthStep) >> 1, so the gain grows slowly:
                // healthStep 2 gives 1, 3 gives 2, 4 gives 2 and 5 gives 3, once every 500 ms.
                health2 += 1 + healthStep >> 1;
                needsRedraw = true;
                healthTimer = 500;
                ++healthStep;
            }

            // health2 is a byte and can wrap negative on a large gain, so a negative value is
            // clamped to the maximum as well.
            if (health2 > playerMaxHealth || health2 < 0) {
                health2 = playerMaxHealth;
            }
        }

        if (fireRequested2) {
            fireRequested2 = false;
            // With neither a target nor a range set (99 means none), fire toggles autoRun instead
            // of attacking.
            if (attackRange == 99 && targetIndex == 99) {
                needsRedraw = true;
                autoRun = !autoRun;
            } else if (attackRange != 99) {
                // stepDelays has three entries, so difficulty2 must be 0 to 2 here; 99 is excluded
                // explicitly.
                if (autoRun && boostTimer == 0 && difficulty2 != 99) {
                    boostTimer = stepDelays[difficulty2];
                }

                spreadFire(enemyCols[attackRange], enemyRows[attackRange], 0);
            }
        } else if (menuRequested) {// menu option requested
            menuRequested = false;
            needsRedraw = true;
            cursorIndex++;
            if (cursorIndex == 8) {
                cursorIndex = 0;
            }

            // skip empty inventory slots, at most one full round
            byte skipped = 0;
            // If every slot holds 99 (empty), the loop stops after eight steps with the cursor
            // back where it started.
            do {
                if (inventory[cursorIndex] != 99) {
                    break;
                }
                cursorIndex++;
                if (cursorIndex == 8) {
                    cursorIndex = 0;
                }
            } while (++skipped != 8);
        } else if (fireRequested && actionTimer <= 0) {
            // Costs and durations are indexed by the cursor slot, not by the item kind stored in
            // that slot.
            switch (inventory[cursorIndex]) {
                case 1:
                    // Kind 1 needs the slot's cost in health2 but moves just one point into
                    // health, capped at armorLevel, and it still starts the effect.
                    if (health2 >= phaseCosts[cursorIndex]) {
                        if (health < armorLevel) {
                            ++health;
                            --health2;
                            needsRedraw = true;
                        }
                        actionTimer = effectDurations[cursorIndex];
                        activeAction = cursorIndex;
                        bonusTimer = 5000;
                        healthStep = 2;
                    }
                    break;
                case 2:
                    if (health2 >= phaseCosts[cursorIndex]) {
                        activeAction = cursorIndex;
                        health2 = (byte) (health2 - phaseCosts[cursorIndex]);
                        actionTimer = effectDurations[cursorIndex];
                        needsRedraw = true;
                        bonusTimer = 5000;
                        healthStep = 2;
                        // Clearing combo stops any movement in progress.
                        combo = 0;
                    }
                    break;
                default:
                    if (health2 >= phaseCosts[cursorIndex]) {
                        activeAction = cursorIndex;
                        health2 = (byte) (health2 - phaseCosts[cursorIndex]);
                        actionTimer = effectDurations[cursorIndex];
                        bonusTimer = 5000;
                        healthStep = 2;
                        if (cursorIndex == 4) {
                            autoRun = false;
                        }
                        needsRedraw = true;
                    }
            }
            chargeLevel = 0;
        }
        if (combo == 0) {
            altFrame = false;
            idleTimer2 += elapsed;
            if (idleTimer2 > 275) {
                idleTimer2 = 0;
                ++idleFrame;
                if (idleFrame >= 3) {
                    idleFrame = 0;
                }
            }
            tickHazard(playerCol, playerRow, elapsed);
            return;
        }
        altFrame = true;
        animTimer += elapsed;
        if (animTimer > 130) {
            animTimer = 0;
            ++animFrame;
            if (animFrame >= 4) {
                animFrame = 0;
            }
        }
        int spanA = MathUtil.mix(234, 2) << 16;
        int spanB = MathUtil.mix(234, 3) << 16;
        // Collision is tested at a point shifted down by spanDiff. The stored position subtracts
        // the shift again, so only the probe moves.
        int spanDiff = spanB - 131072;
        int oldX = playerPosX;
        int targetY = playerPosY + spanDiff;
        int newX = oldX;
        int newY = targetY;
        int speed = 125;
        if (GameController.instance.saveLevel == 1 && !confirmed && !changed) {
            speed += 62;
        }
        int dirCount = 0;
        if ((combo & 4) != 0) {
            ++dirCount;
        }
        if ((combo & 8) != 0) {
            ++dirCount;
        }
        if ((combo & 1) != 0) {
            ++dirCount;
        }
        if ((combo & 2) != 0) {
            ++dirCount;
        }

        // diagonal movement: scale speed by 1/sqrt(2)
        if (dirCount > 1) {
            // For example, 125 becomes 88 and 187 becomes 132.
            speed = speed * 1000 / 1414;
        }
        // Combo bits are 1 up, 2 down, 4 left and 8 right. When opposite bits are both set, left
        // wins over right and up wins over down.
        if ((combo & 4) != 0) {
            // Speed is in fixed-point units per ms, scaled by 16. For example, at 125 over 16 ms
            // this is 256 * 125 = 32000, about 0.49 px.
            newX -= (elapsed << 4) * speed;
        } else if ((combo & 8) != 0) {
            newX += (elapsed << 4) * speed;
        }

        if ((combo & 1) != 0) {
            newY -= (elapsed << 4) * speed;
        } else if ((combo & 2) != 0) {
            newY += (elapsed << 4) * speed;
        }
        // The fixed-point value divided by 20 and then shifted equals the pixel position divided
        // by 20, so tiles are 20 px wide.
        byte tileX = (byte) (newX / 20 >> 16);
        byte tileY = (byte) (newY / 20 >> 16);
        // Facing codes run clockwise from 0 (up): 1 up-right, 2 right, 3 down-right, 4 down, 5
        // down-left, 6 left, 7 up-left. Y grows downward.
        if (oldX < newX && targetY < newY) {
            facing = 3;
        } else if (oldX < newX && targetY > newY) {
            facing = 1;
        } else if (oldX > newX && targetY < newY) {
            facing = 5;
        } else if (oldX > newX && targetY > newY) {
            facing = 7;
        } else if (oldX < newX) {
            facing = 2;
        } else if (oldX > newX) {
            facing = 6;
        } else if (targetY < newY) {
            facing = 4;
        } else if (targetY > newY) {
            facing = 0;
        }

        byte leftTile = (byte) ((newX - spanA) / 20 >> 16);
        byte rightTile = (byte) ((newX + spanA) / 20 >> 16);
        // In focus states 8 and 9, the enabled event zones act as walls.
        if (focusState == 8) {
            if (eventEnabled[9] && overlapsArea(tileX, tileY, eventX[9], eventY[9], eventWidth[9], eventHeight[9])) {
                return;
            }
        } else if (focusState == 9 && (eventEnabled[8] && overlapsArea(tileX, tileY, eventX[8], eventY[8], eventWidth[8], eventHeight[8])
                || eventEnabled[13] && overlapsArea(tileX, tileY, eventX[13], eventY[13], eventWidth[13], eventHeight[13]))) {
            return;
        }

        // Units in state 1 of types 4, 5 or 6 block either horizontal edge of the player.
        for (int i = lastUnitIndex; i > -1; --i) {
            if (unitState[i] == 1 && (actorType[i] == 5 || actorType[i] == 4 || actorType[i] == 6)
                    && (cellCol[i] == leftTile && cellRow[i] == tileY
                    || cellCol[i] == rightTile && cellRow[i] == tileY)) {
                return;
            }
        }

        if (!isBlocked(leftTile, tileY, false) && !isBlocked(rightTile, tileY, false)) {
            if (triggerEvent(leftTile, rightTile, tileY)) {
                return;
            }

            tickHazard(tileX, tileY, elapsed); //hit - decreases player health
            if (playerCol != tileX || playerRow != tileY || prevFacing != facing) {
                layoutDirty = true;
            }

            playerPosX = newX;
            playerPosY = newY - spanDiff;
            playerX = playerPosX >> 16;
            playerY = playerPosY >> 16;
            playerCol = tileX;
            playerRow = tileY;
            if (unitCount > 0) {
                for (byte i = lastUnitIndex; i < unitCount; ++i) {
                    // State 5 units within 20 px on both axes are collected. For example,
                    // focusState 2 scores (2 + 1) << 1 = 6.
                    if (unitState[i] == 5 && playerX >= unitX[i] - 20 && playerX <= unitX[i] + 20
                            && playerY >= unitY[i] - 20 && playerY <= unitY[i] + 20) {
                        bonusPoints = (byte) (focusState + 1 << 1);
                        cooldown = 900;
                        score += bonusPoints;
                        if (actorType[i] == 6) {
                            unitState[i] = 3;
                        } else {
                            unitState[i] = 0;
                        }

                        needsRedraw = true;
                    }
                }
            }

            // The renderer is told only when updateViewport reports a change. Offsets 2 and 3 are
            // passed before 0 and 1.
            if (updateViewport()) {
                renderer.setViewport(viewOffset[2], viewOffset[3], viewOffset[0], viewOffset[1]);
            }
        } else {
            // Events still fire when the move is blocked, so walking into a wall can trigger them.
            triggerEvent(leftTile, rightTile, tileY);
        }

    }

    private static void tickHazard(byte tileX, byte tileY, int elapsed) {
        // Rank 2 tiles cost one health every 200 ms. Action 5 blocks the loss, but the timer still
        // restarts.
        if (tileAt(tileX, tileY) == 2) {
            hitTimer -= elapsed;
            if (hitTimer <= 0) {
                hitTimer = 200;
                if (activeAction != 5) {
                    --health;
                    if (health <= 0) {
                        resetTurn();
                    }

                    needsRedraw = true;
                }
            }
        } else if (hitTimer > 0) {
            hitTimer -= elapsed;
        }

    }

    private static byte tileAt(byte x, byte y) {
        // Cells are stored row-major. Coordinates must lie inside the map, since nothing here
        // checks bounds.
        return cellRank[cellIndex[y * mapWidth + x]];
    }
}

import java.util.Random;

public final class BattleField extends GameScreen {
    public static final int DATA_631 = GameData.value(631, 3);
    public static int globalCounter;
    public static final int DATA_634 = GameData.value(634, 2);
    public static final int DATA_656 = BattleField.fieldOffset + GameData.value(656, 3) + 0;
    public static final int DATA_646 = GameData.value(646, 2);
    private static final int[] waitTimes = {500, 300, 500};
    // キャラクタ種別ごとのデータ
    private static final byte[][] spHandlerTable = {BattleField.typeData0, BattleField.typeData1, BattleField.typeData2,
            BattleField.typeData3, BattleField.typeData4, BattleField.typeData5, BattleField.typeData6,
            BattleField.typeData7, BattleField.typeData8};
    private static Popup messagePanel;
    private static int counter;
    private static boolean blockedFlag = false;
    // プレイヤーの座標
    private static byte playerCol;
    private static byte playerRow;
    private static byte playerDir;
    private static byte autoPilotMode;
    public static boolean autoRun;
    private static byte unitCount;
    private static byte lastUnitIndex;
    private static byte prevCol;
    private static byte prevRow;
    /**
     * Output of clampPosition, read straight after each call.
     */
    private static int resultX;
    private static int resultY;
    // キャラの座標
    private static int[] unitX;
    private static int[] unitY;
    /**
     * Positions in 16.16 fixed-point pixels.
     */
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static byte[] cellCol;
    private static byte[] cellRow;
    /**
     * Per actor, [0] selects the behaviour kind, [1] is the speed used by moveActor, and [2] is
     * the HP drained while fading.
     */
    private static byte[][] unitStates;
    private static byte[] actorType;
    private static byte[] unitState;
    private static byte[] actorItem;
    private static byte[] actorPhase;
    private static byte[] actorSubPhase;
    private static byte[] actorMoveMode;
    private static boolean[] actorEvading;
    private static byte[] actorFacing;
    private static int[] actorTimer;
    private static int[] alertTimer;
    private static boolean[] actorAnimating;
    private static boolean[] actorFading;
    private static byte[] moveModifier;
    private static boolean[] enemyActive;
    private static byte[] enemyDirs;
    public static boolean[] actorStuck;
    private static byte[][] pathCols;
    private static byte[][] pathRows;
    private static int[] pathIndex;
    private static byte[] pathLengths;
    private static byte[] minCol;
    private static byte[] minRow;
    private static byte[] spanCol;
    private static byte[] spanRow;
    private static int[] frameTimer;
    private static byte[] animFrames;
    private static int[] fadeTimer;
    private static byte[] fadeFrames;
    private static int maxDistance;
    public static boolean needsRedraw;
    private static Random random;
    /**
     * -1 means no target. Otherwise it holds the sight distance from getEnemyLoc.
     */
    private static byte[] enemyTargets;
    private static boolean positionChanged;

    private static void updateActors(int lagOverTimeByMilliSec) {

        int i;
        int n;

        n = 0;
        for (i = 0; i < unitCount; i++) {
            // States 1 and 4 take the full update below. Other states only run the animation for
            // types 2, 3 and 6.
            if (unitState[i] != 1 && unitState[i] != 4) {
                // アニメーションするキャラクタ
                if (unitState[i] == 2) {
                    switch (actorType[i]) {
                    case 2:
                    case 3:
                    case 6:
                        actorAnimating[i] = false;

                        frameTimer[i] += lagOverTimeByMilliSec;
                        // Four frames of over 200 ms each, so the cycle lasts at least 800 ms
                        // before the next state is chosen.
                        if (frameTimer[i] > 200) {
                            frameTimer[i] = 0;
                            animFrames[i]++;

                            if (animFrames[i] >= 4) {
                                animFrames[i] = 0;

                                // While blockedFlag is set, the cycle always ends in state 3. This
                                // break leaves the switch.
                                if (blockedFlag == true) {
                                    unitState[i] = 3;
                                    break;
                                }

                                // abs(nextInt % 100) lies in 0..99, so the chance of state 5 is
                                // (2v+1)% for table value v. For example, v = 10 gives 21%, and
                                // any v of 49 or more always gives state 5.
                                if ((Math.abs(random.nextInt() % 100)) <= spHandlerTable[actorType[i]][2] * 2) {
                                    unitState[i] = 5;
                                } else {
                                    unitState[i] = 3;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
            } else {
                // break update skips the rest of the movement logic but still runs the fade below.
                // Each return inside this block leaves updateActors entirely, so this actor's fade
                // and all later actors are not updated this frame.
                update: {
                    if (actorPhase[i] == 0) {
                        if (actorSubPhase[i] == 0) {
                            // アニメーションフレーム
                            actorAnimating[i] = true;

                            // タイマーの更新
                            frameTimer[i] += lagOverTimeByMilliSec;
                            if (frameTimer[i] > 100) {
                                frameTimer[i] = 0;
                                animFrames[i]++;
                                if (animFrames[i] >= 4) {
                                    animFrames[i] = 0;
                                }
                            }

                            switch (unitStates[i][0]) {
                            case 0:
                            case 2:
                            case 3: {
                                // ゴール地点に到着
                                if (pathLengths[i] == pathIndex[i]) {
                                    // 静止フェーズに移行
                                    actorSubPhase[i] = 1;
                                    break;
                                }

                                // 着地先を取得
                                byte mx = pathCols[i][pathIndex[i]];
                                byte my = pathRows[i][pathIndex[i]];

                                // 着地先に到達した
                                if (cellCol[i] == mx && cellRow[i] == my) {
                                    // 次の着地先へ
                                    pathIndex[i]++;
                                    break;
                                }

                                // 現在の座標と着地先の座標から方向を求める
                                actorFacing[i] = getDirection(cellCol[i], cellRow[i], mx, my);

                                // 移動処理
                                moveActor(i, lagOverTimeByMilliSec);
                                break;
                            }

                            case 1: {
                                actorAnimating[i] = false;

                                // 汎用タイマーの更新
                                actorTimer[i] += lagOverTimeByMilliSec;

                                if (actorTimer[i] > 1500) {
                                    // 汎用タイマーをクリア
                                    actorTimer[i] = 0;

                                    byte dir = actorFacing[i];
                                    byte targetDir;
                                    if (enemyActive[i] == true) {
                                        // A change of ±2 is a quarter turn, and enemyActive picks
                                        // the direction of the turn. Any result above 7 becomes 0
                                        // and any below 0 becomes 7, so 7+2 gives 0 and 0-2 gives
                                        // 7.
                                        targetDir = (byte) (dir + 2);
                                    } else {
                                        targetDir = (byte) (dir - 2);
                                    }

                                    if (targetDir > 7) {
                                        targetDir = 0;
                                    } else if (targetDir < 0) {
                                        targetDir = 7;
                                    }

                                    // Offsets exist only for 0, 2, 4 and 6. For odd directions,
                                    // the actor's own cell is tested.
                                    int mx = (targetDir == 6) ? -1 : (targetDir == 2) ? 1 : 0;
                                    int my = (targetDir == 0) ? -1 : (targetDir == 4) ? 1 : 0;

                                    // 移動不能
                                    if (isBlocked(cellCol[i] + mx, cellRow[i] + my, true)) {
                                        // 探索方向を反転
                                        enemyActive[i] = !enemyActive[i];
                                        break;
                                    }

                                    // 方向を変更
                                    actorFacing[i] = targetDir;
                                    positionChanged = true;
                                }
                                break;
                            }

                            default:
                                break;
                            }
                        } else if (actorSubPhase[i] == 1) {
                            // フレームストップ
                            actorAnimating[i] = false;

                            // タイマーの更新
                            actorTimer[i] += lagOverTimeByMilliSec;

                            // 次のゴール地点を設定
                            if (actorTimer[i] > 1500) {
                                // タイマーをクリア
                                actorTimer[i] = -Math.abs(random.nextInt() % 1500);

                                // 移動範囲から、適当なゴール地点を設定
                                byte mx = (byte) (minCol[i] + Math.abs(random.nextInt() % spanCol[i]));
                                byte my = (byte) (minRow[i] + Math.abs(random.nextInt() % spanRow[i]));

                                // 目的地が妥当かチェック
                                boolean f = false;
                                // The loop ends only when the range holds a tile of value 0 other
                                // than the actor's own cell. If there is none, it never ends.
                                while (f == false) {
                                    // 座標の地形が通行できるかチェック
                                    if (tileAt(mx, my) == 0 && (cellCol[i] != mx || cellRow[i] != my)) {
                                        f = true;
                                    } else {
                                        // 再び座標を設定
                                        mx = (byte) (minCol[i] + Math.abs(random.nextInt() % spanCol[i]));
                                        my = (byte) (minRow[i] + Math.abs(random.nextInt() % spanRow[i]));
                                    }
                                }

                                // 経路探索
                                findPath(i, mx, my);
                                buildPath(i, mx, my);

                                // 移動フェーズに移行
                                actorSubPhase[i] = 0;
                            }
                        }
                    } else if (actorPhase[i] == 1) {
                        if (actorMoveMode[i] == 1) {
                            // 目標が存在
                            if (enemyTargets[i] != -1) {
                                // ペットの移動
                                if (unitStates[i][0] == 2) {
                                    // プレイヤーの所にいる
                                    if (cellCol[i] == playerCol && cellRow[i] == playerRow) {
                                        return;
                                    }

                                    // 主人公の所まで経路探索を行う
                                    if (findPath(i, playerCol, playerRow)) {
                                        if (buildPath(i, playerCol, playerRow)) {
                                            // 移動フェーズに移行
                                            actorMoveMode[i] = 0;
                                            return;
                                        }
                                        return;
                                    }

                                    // 見失う
                                    actorStuck[i] = true;
                                    return;
                                }

                                // キャラクタの所にいる
                                if (cellCol[i] == prevCol && cellRow[i] == prevRow) {
                                    return;
                                }

                                // キャラクタの所まで経路探索を行う
                                findPath(i, prevCol, prevRow);
                                buildPath(i, prevCol, prevRow);

                                // 移動フェーズに移行
                                actorMoveMode[i] = 0;
                                return;
                            }

                            // 目標が存在しない
                            actorAnimating[i] = false;
                            actorTimer[i] += lagOverTimeByMilliSec;

                            if (actorTimer[i] > 1500) {
                                // Waiting without a target returns the actor to resting with a
                                // random extra delay, so its next goal comes roughly 1500 to 4500
                                // ms later.
                                actorTimer[i] = -Math.abs(random.nextInt() % 3000);
                                // 静止フェーズに移行
                                actorSubPhase[i] = 1;
                                actorPhase[i] = 0;
                                return;
                            }
                            return;
                        }

                        if (actorMoveMode[i] == 0) {
                            // ダウン
                            if (unitState[i] == 4) {
                                actorTimer[i] += lagOverTimeByMilliSec;

                                // A downed actor returns to state 1 once actorTimer passes 1000
                                // ms. The timer is not reset here.
                                if (actorTimer[i] > 1000) {
                                    unitState[i] = 1;
                                    return;
                                }
                                return;
                            }

                            // 移動する
                            actorAnimating[i] = true;

                            // 足踏みアニメーションフレーム
                            frameTimer[i] += lagOverTimeByMilliSec;
                            if (frameTimer[i] > 100) {
                                frameTimer[i] = 0;
                                animFrames[i]++;
                                if (animFrames[i] >= 4) {
                                    animFrames[i] = 0;
                                }
                            }

                            switch (unitStates[i][0]) {
                            case 0:
                                // プレイヤーを発見
                                if (enemyTargets[i] != -1) {
                                    // Kind 0 stops within distance 2 of the player. Under
                                    // autopilot 7 it still moves, and moveActor turns it away from
                                    // the player.
                                    if (enemyTargets[i] <= 2) {
                                        actorAnimating[i] = false;
                                        actorEvading[i] = true;

                                        if (autoPilotMode == 7) {
                                            moveActor(i, lagOverTimeByMilliSec);
                                        }
                                        break update;
                                    }
                                    actorEvading[i] = true;
                                }
                                break;

                            case 1:
                                actorAnimating[i] = false;
                                // プレイヤーを向く
                                actorFacing[i] = getDirection(cellCol[i], cellRow[i], playerCol, playerRow);
                                // Kind 1 only turns to face the player, staying in the chase phase
                                // while within maxDistance. Once out of range it returns to phase
                                // 0, keeping its current sub-phase.
                                if (enemyTargets[i] > -1 && enemyTargets[i] <= maxDistance) {
                                    actorEvading[i] = true;
                                    break update;
                                }
                                actorPhase[i] = 0;
                                break update;

                            case 2:
                            case 3:
                                break;

                            default:
                                break update;
                            }

                            if (unitStates[i][0] != 0 && enemyTargets[i] != -1) {
                                // Kinds 2 and 3 stop at distance 1 rather than 2.
                                if (enemyTargets[i] <= 1) {
                                    actorAnimating[i] = false;
                                    actorEvading[i] = true;

                                    if (autoPilotMode == 7) {
                                        moveActor(i, lagOverTimeByMilliSec);
                                    }
                                    break update;
                                }
                                actorEvading[i] = false;
                            }

                            // pathIndex must be below pathLengths here. Reaching the end switches
                            // to mode 1 before the next read.
                            byte mx = pathCols[i][pathIndex[i]];
                            byte my = pathRows[i][pathIndex[i]];

                            // 到着した
                            if (cellCol[i] == mx && cellRow[i] == my) {
                                pathIndex[i]++;
                                // ゴール到着
                                if (pathIndex[i] >= pathLengths[i]) {
                                    actorMoveMode[i] = 1;
                                } else {
                                    moveActor(i, lagOverTimeByMilliSec);
                                }
                            } else {
                                // まだ到着していない
                                actorFacing[i] = getDirection(cellCol[i], cellRow[i], mx, my);
                                moveActor(i, lagOverTimeByMilliSec);
                            }
                        }
                    }
                }

                // フェードするキャラクタ
                if (actorFading[i] == true) {
                    fadeTimer[i] += lagOverTimeByMilliSec;
                    if (fadeTimer[i] > 100) {
                        fadeTimer[i] = 0;
                        fadeFrames[i]++;

                        // 2フレームごとにHPを減らす
                        if (fadeFrames[i] % 2 == 0) {
                            unitStates[i][2]--;
                        }

                        if (unitStates[i][2] <= 0) {
                            // updateUnit is called on every fade tick while HP stays at or below
                            // 0.
                            updateUnit(i);
                        }

                        if (fadeFrames[i] >= 54) {
                            actorFading[i] = false;
                            fadeFrames[i] = 0;
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 0:上 1:右上 2:右 3:右下 4:下 5:左下 6:左 7:左上
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static byte getDirection(byte cellX, byte cellY, byte targetX, byte targetY) {
        if (targetX > cellX) {
            return (targetY > cellY) ? (byte) 3 : (targetY < cellY) ? (byte) 1 : (byte) 2;
        } else if (targetX < cellX) {
            return (targetY > cellY) ? (byte) 5 : (targetY < cellY) ? (byte) 7 : (byte) 6;
        } else {
            // The same cell returns 4. Rows grow downward, so a smaller row counts as up.
            return (targetY < cellY) ? (byte) 0 : (byte) 4;
        }
    }

    private static void moveActor(int i, int lagOverTimeByMilliSec) {
        // 移動増分
        int moveInc = unitStates[i][1] << 1;
        // Under autopilot 7, every actor except kind 1 and types 2 and 3 faces away from the
        // player, overriding the facing set by the caller.
        if (autoPilotMode == 7 && unitStates[i][0] != 1 && actorType[i] != 3 && actorType[i] != 2) {
            actorEvading[i] = false;
            actorAnimating[i] = true;
            // プレイヤーから離れる方向を向く
            actorFacing[i] = getDirection(playerCol, playerRow, cellCol[i], cellRow[i]);
        }

        // 移動速度の補正
        if (moveModifier[i] == 0 || moveModifier[i] == 6) {
            switch (actorType[i]) {
            case 2:
            case 3:
            case 6:
                if (moveModifier[i] == 6) {
                    moveInc = moveInc >> 1;
                    break;
                }
                moveModifier[i] = 99;
                break;

            default:
                if (moveModifier[i] == 0) {
                    moveInc = moveInc >> 1;
                    break;
                }
                moveModifier[i] = 99;
                break;
            }
        }

        // 現在の座標
        int mx = enemyPixelX[i];
        int my = enemyPixelY[i];

        // 移動後の座標
        int amx = mx;
        int amy = my;

        // 移動中
        if (moveInc > 0) {
            // moveInc is twice unitStates[i][1], possibly halved again by the modifier.
            int inc = (lagOverTimeByMilliSec * 16) * moveInc;
            // The step is capped at 1245184, which is 19 pixels in 16.16, so one call never
            // carries an actor across a whole 20-pixel cell. At 16 ms and moveInc 4 the step is
            // 16*16*4 = 1024, about 1/64 of a pixel.
            if (inc >= 1245184) {
                inc = 1245184;
            }

            switch (actorFacing[i]) {
            // 上
            case 0:
                amy -= inc;
                break;

            // 右上
            case 1:
                // 1000/1414 approximates 1/sqrt(2), so a diagonal step covers the same distance as
                // a straight one. With the cap, 1000*inc peaks near 1.25e9 and stays inside int
                // range.
                amx += 1000 * inc / 1414;
                amy -= 1000 * inc / 1414;
                break;

            // 右
            case 2:
                amx += inc;
                break;

            // 右下
            case 3:
                amx += 1000 * inc / 1414;
                amy += 1000 * inc / 1414;
                break;

            // 下
            case 4:
                amy += inc;
                break;

            // 左下
            case 5:
                amx -= 1000 * inc / 1414;
                amy += 1000 * inc / 1414;
                break;

            // 左
            case 6:
                amx -= inc;
                break;

            // 左上
            case 7:
                amx -= 1000 * inc / 1414;
                amy -= 1000 * inc / 1414;
                break;

            default:
                break;
            }
        }

        // 16.16固定小数点のピクセル座標からマス目を求める
        byte gCol = (byte) (amx / 20 >> 16);
        byte gRow = (byte) (amy / 20 >> 16);

        // マス目が変わった
        if (cellCol[i] != gCol || cellRow[i] != gRow) {
            positionChanged = true;
        }

        // クランプ
        clampPosition(gCol, gRow, amx, amy);

        amx = resultX;
        amy = resultY;

        // 現在の座標を更新
        enemyPixelX[i] = amx;
        enemyPixelY[i] = amy;
        // These hold whole pixels, taken from the clamped 16.16 position.
        unitX[i] = enemyPixelX[i] >> 16;
        unitY[i] = enemyPixelY[i] >> 16;

        // The stored cell is the one computed before clamping.
        cellCol[i] = gCol;
        cellRow[i] = gRow;
    }

    // 周囲の壁にめり込まないよう座標を補正し、resultX / resultY に格納する
    private static void clampPosition(byte gCol, byte gRow, int amx, int amy) {
        boolean f = false;

        // 16.16固定小数点
        int r = 65536;
        // 655360 is 10 pixels, half a cell. Against a blocked neighbour, the position is held at
        // the cell centre on that axis.
        int moveMargin = 655360;

        // Seeded with the input so the caller reads back unchanged coordinates when nothing needs
        // clamping.
        resultX = amx;
        resultY = amy;

        // The four straight neighbours are checked before the diagonals, and each check sees
        // coordinates already moved by the earlier ones. A diagonal only pushes when both axes
        // still reach into that corner.
        for (int i = 0; i < 8; i += 1) {
            int dx;
            int dy;
            if (i == 0) {
                dx = 0;
                dy = -1;
            } else if (i == 1) {
                dx = 1;
                dy = 0;
            } else if (i == 2) {
                dx = 0;
                dy = 1;
            } else if (i == 3) {
                dx = -1;
                dy = 0;
            } else if (i == 4) {
                dx = 1;
                dy = 1;
            } else if (i == 5) {
                dx = -1;
                dy = 1;
            } else if (i == 6) {
                dx = -1;
                dy = -1;
            } else {
                dx = 1;
                dy = -1;
            }
            byte x = (byte) (gCol + dx);
            byte y = (byte) (gRow + dy);

            if (isBlocked(x, y, false)) {
                // 上方向
                if (dx == 0 && dy == -1) {
                    // For a blocked cell above at row y, its lower edge is 20*(y+1) px, and the
                    // actor is kept at least 10 px below it.
                    if (amy < (20 * (y + 1) * r) + moveMargin) {
                        amy = (20 * (y + 1) * r) + moveMargin;
                        f = true;
                    }
                }
                // 右方向
                else if (dx == 1 && dy == 0) {
                    if (amx > (20 * x * r) - moveMargin) {
                        amx = (20 * x * r) - moveMargin;
                        f = true;
                    }
                }
                // 下方向
                else if (dx == 0 && dy == 1) {
                    if (amy > (20 * y * r) - moveMargin) {
                        amy = (20 * y * r) - moveMargin;
                        f = true;
                    }
                }
                // 左方向
                else if (dx == -1 && dy == 0) {
                    if (amx < (20 * (x + 1) * r) + moveMargin) {
                        amx = (20 * (x + 1) * r) + moveMargin;
                        f = true;
                    }
                }
                // 斜め、右下
                else if (dx == 1 && dy == 1) {
                    if (amx > (20 * x * r) - moveMargin
                            && amy > (20 * y * r) - moveMargin) {
                        amx = (20 * x * r) - moveMargin;
                        amy = (20 * y * r) - moveMargin;
                        f = true;
                    }
                }
                // 斜め、左下
                else if (dx == -1 && dy == 1) {
                    if (amx < (20 * (x + 1) * r) + moveMargin
                            && amy > (20 * y * r) - moveMargin) {
                        amx = (20 * (x + 1) * r) + moveMargin;
                        amy = (20 * y * r) - moveMargin;
                        f = true;
                    }
                }
                // 斜め、左上
                else if (dx == -1 && dy == -1) {
                    if (amx < (20 * (x + 1) * r) + moveMargin
                            && amy < (20 * (y + 1) * r) + moveMargin) {
                        amx = (20 * (x + 1) * r) + moveMargin;
                        amy = (20 * (y + 1) * r) + moveMargin;
                        f = true;
                    }
                }
                // 斜め、右上
                else if (dx == 1 && dy == -1) {
                    if (amx > (20 * x * r) - moveMargin
                            && amy < (20 * (y + 1) * r) + moveMargin) {
                        amx = (20 * x * r) - moveMargin;
                        amy = (20 * (y + 1) * r) + moveMargin;
                        f = true;
                    }
                }
            }
        }

        // 座標更新
        if (f == true) {
            resultX = amx;
            resultY = amy;
            return;
        }
    }

    private static void updateTargets(int lagOverTimeByMilliSec) {
        // キャラクタの位置か向きが変わった
        if (positionChanged) {
            positionChanged = false;

            // キャラクタの数だけループを回す
            for (int i = lastUnitIndex; i > -1; i--) {
                // 動作するキャラだけ
                if (unitState[i] == 1) {
                    if (autoPilotMode != 4) {
                        // プレイヤーとキャラの距離
                        byte m;

                        // 一緒にいる
                        if (cellCol[i] == playerCol && cellRow[i] == playerRow) {
                            m = 0;
                        } else {
                            enemyDirs[i] = 0;

                            // 現在のキャラクタの位置からプレイヤーの位置への直線経路があるかチェック
                            m = getEnemyLoc(cellCol[i], cellRow[i], playerCol, playerRow);
                        }

                        // 最大距離範囲に入っている and 目標が存在する
                        if (m <= maxDistance && m != -1) {
                            enemyTargets[i] = m;

                            // 視界テーブルからプレイヤーの見え方を取得
                            byte status = checkMove(cellCol[i], cellRow[i], playerCol, playerRow, actorFacing[i], true);

                            if (status < 1) {
                                return;
                            }

                            enemyDirs[i] = status;

                            // キャラがプレイヤーを発見した
                            if (enemyDirs[i] == 1) {
                                if (alertTimer[i] < 0 && actorPhase[i] == 0) {
                                    alertTimer[i] = 1000;
                                }

                                if (actorItem[i] != -1) {
                                    boolean flag;

                                    flag = queueAction(toUnsigned(actorItem[i]));

                                    if (flag == true) {
                                        switch (actorType[i]) {
                                        case 0:
                                            queueBonus(6);
                                            break;

                                        case 1:
                                            queueBonus(9);
                                            break;

                                        case 2:
                                        case 3:
                                        case 6:
                                            queueBonus(11);
                                            break;

                                        case 4:
                                            queueBonus(7);
                                            break;

                                        case 7:
                                            queueBonus(10);
                                            break;

                                        case 8:
                                            queueBonus(12);
                                            break;

                                        default:
                                            break;
                                        }
                                    }

                                    actorItem[i] = -1;
                                    counter = 1500;
                                }

                                // アクターフェーズを追跡
                                actorPhase[i] = 1;
                                // モードを移動
                                actorMoveMode[i] = 1;

                                prevCol = playerCol;
                                prevRow = playerRow;

                                if (autoRun == false && autoPilotMode != 4) {
                                    autoRun = true;
                                    needsRedraw = true;
                                }
                            }
                        } else {
                            // ターゲット解除
                            enemyTargets[i] = -1;
                        }
                    } else if (actorPhase[i] == 1) {
                        // 追跡解除
                        actorEvading[i] = false;
                        actorPhase[i] = 0;
                        return;
                    }
                }
            }
            return;
        }

        // 発見状態のキャラの目標位置を更新
        for (int i = lastUnitIndex; i > -1; i--) {
            // With no position change, spotted actors keep prevCol/prevRow on the player's current
            // cell.
            if (enemyDirs[i] == 1) {
                prevCol = playerCol;
                prevRow = playerRow;
            }
        }
    }

    // 向きと相対位置から視界テーブルの値を取得する
    private static byte checkMove(byte initialCol, byte initialRow, byte targetCol, byte targetRow,
            byte unitDir, boolean checkDir) {
        byte[] lut;
        int lutW;
        int lutH;
        int x;
        int y;

        // 向いている方向と一致しない場合は対象外
        if (checkDir == false) {
            if ((unitDir == 4 && targetRow <= initialRow)
                    || (playerDir == 0 && targetRow >= initialRow)
                    || (playerDir == 6 && targetCol >= initialCol)
                    || (playerDir == 2 && targetCol <= initialCol)
                    || (playerDir == 1 && (targetCol < initialCol || targetRow > initialRow))
                    || (playerDir == 7 && (targetCol > initialCol || targetRow > initialRow))
                    || (playerDir == 3 && (targetCol < initialCol || targetRow < initialRow))
                    || (playerDir == 5 && (targetCol > initialCol || targetRow < initialRow))) {
                return -1;
            }
        }

        // 探索テーブル
        if ((unitDir % 2) == 0) {
            lut = evenDirTable;
            lutW = 4;
            lutH = 3;
        } else {
            lut = oddDirTable;
            lutW = 6;
            lutH = 2;
        }

        // The switch rotates the offset into the actor's own frame. For facing 4 and a target 1
        // right and 2 below, x = 1+4 = 5 and y = 2+3 = 5, giving index 50.
        switch (unitDir) {
        case 0:
            x = initialCol - targetCol;
            y = initialRow - targetRow;
            break;

        case 1:
            x = targetCol - initialCol;
            y = initialRow - targetRow;
            break;

        case 2:
            x = targetRow - initialRow;
            y = targetCol - initialCol;
            break;

        case 3:
            x = initialCol - targetCol;
            y = targetRow - initialRow;
            break;

        case 4:
            x = targetCol - initialCol;
            y = targetRow - initialRow;
            break;

        case 5:
            x = initialCol - targetCol;
            y = targetRow - initialRow;
            break;

        case 6:
            x = initialRow - targetRow;
            y = initialCol - targetCol;
            break;

        default:
            x = targetCol - initialCol;
            y = initialRow - targetRow;
            break;
        }

        x += lutW;
        y += lutH;

        // テーブルの範囲内
        if (x >= 0 && x < 9 && y >= 0 && y < 9) {
            int base = y * 9 + x;
            return lut[base];
        }
        return -1;
    }

    private static byte getEnemyLoc(byte initialCol, byte initialRow, byte targetCol2, byte targetRow2) {
        // The range check uses the larger axis, so maxDistance bounds a square around the actor.
        int x = (byte) Math.abs(initialCol - targetCol2);
        int y = (byte) Math.abs(initialRow - targetRow2);

        // 最大距離の外
        if (x > maxDistance || y > maxDistance) {
            return -1;
        }

        // ブレゼンハムで直線上に壁がないか調べる
        final int x1 = targetRow2 - initialRow;
        final int y1 = targetCol2 - initialCol;

        int error;
        int stepy;
        int stepx;
        int dy;
        int dx;

        if (x1 < 0) {
            dy = -x1;
            stepy = -1;
        } else {
            dy = x1;
            stepy = 1;
        }
        if (y1 < 0) {
            dx = -y1;
            stepx = -1;
        } else {
            dx = y1;
            stepx = 1;
        }
        dy = dy << 1;
        dx = dx << 1;

        // マス目をなぞっていく
        if (dx > dy) {
            error = dy - (dx >> 1);
            // The walk goes from the start cell toward the target, testing every cell stepped
            // into, including the target but not the start. Only tile value 1 blocks sight.
            while (initialCol != targetCol2) {
                if (error >= 0) {
                    initialRow = (byte) (initialRow + stepy);
                    error -= dx;
                }

                // 次のマス
                initialCol = (byte) (initialCol + stepx);
                error += dy;

                // 壁なら通れない
                if (tileAt(initialCol, initialRow) == 1) {
                    return -1;
                }
            }

            // The distance is the major axis plus 40% of the minor, truncated. For example, 5 and
            // 3 give 5 + 120/100 = 6.
            return (byte) (x + ((y * 40 / 100)));
        } else {
            error = dx - (dy >> 1);
            while (initialRow != targetRow2) {
                if (error >= 0) {
                    initialCol = (byte) (initialCol + stepx);
                    error -= dy;
                }

                // 次のマス
                initialRow = (byte) (initialRow + stepy);
                error += dx;

                // 壁なら通れない
                if (tileAt(initialCol, initialRow) == 1) {
                    return -1;
                }
            }

            return (byte) (y + ((x * 40 / 100)));
        }
    }
}

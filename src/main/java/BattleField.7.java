import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Game screen state and rendering for the battle map: player effects, events and level setup.
public final class BattleField extends GameScreen
{

    public static final int boardMargin     = MathUtil.frameMetric(631, 3);
    public static final int viewWidth       = GameScreen.screenWidth;
    /**
     * The view height leaves out the board margin at the bottom.
     */
    public static final int viewHeight      = GameScreen.screenHeight - boardMargin;
    public static int counterB      = 0;
    public static final int hudLeft         = MathUtil.frameMetric(631, 2) + 0;
    /**
     * Indexed by difficulty2, so it only covers values 0..2.
     */
    private static final int[] stepDelays = {500, 300, 500};
    public static final int hudSpacing     = MathUtil.frameMetric(634, 2);
    /**
     * Indexed by activeAction 0..7. The drawing code divides these values by 2, 16 or 32.
     */
    private static final int[] effectDurations = {5000, 200, 5000, 2000, 5000, 5000, 5000, 5000};
    private static final byte[][] spriteFrames    = {BattleField.spriteSet0, BattleField.spriteSet1, BattleField.spriteSet2, BattleField.spriteSet3, BattleField.spriteSet4, BattleField.spriteSet5, BattleField.spriteSet6, BattleField.spriteSet7, BattleField.spriteSet8};
    public static final int cellFont        = MathUtil.frameMetric(646, 2);
    public static byte focusState       = -1;
    public static boolean confirmed        = false;
    public static boolean changed  = false;
    public static boolean attackPending  = false;
    private static Renderer renderer;
    private static byte[] cellIndex;
    private static byte[] tileFlags;
    private static boolean wrapEdges;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int playerX;
    private static int playerY;
    private static byte facing;
    private static byte cursorIndex;
    private static byte activeAction;
    private static byte actionFlag;
    public static byte difficulty2;
    private static byte targetIndex;
    private static byte attackRange;
    private static byte bonusPoints;
    private static int boostTimer;
    private static boolean altFrame;
    private static boolean alarmed;
    private static byte animFrame;
    private static int chargeLevel;
    private static byte auraPhase;
    private static int cooldown;
    private static byte idleFrame;
    private static int hitTimer;
    private static int actionTimer;
    private static byte lastUnitIndex;
    private static byte[] cellCol;
    private static byte[] cellRow;
    private static byte[] actorType;
    public static int elapsedTime = 0;
    public static byte mode;
    private static Random random;
    private static int[] viewOffset = {0, 0, 0, 0};
    private static byte nextCol;
    private static byte cursorY;
    private static Painter frontPainter;
    private static Painter backPainter;
    private static Painter barPainter;
    private static int eventCount;
    private static byte[] eventKinds;
    private static boolean[] eventActive;
    private static boolean[] eventEnabled;
    private static boolean[] eventToggled;
    private static byte[] eventTypes;
    private static byte[] eventX;
    private static byte[] eventY;
    private static byte[] eventWidth;
    private static byte[] eventHeight;
    private static byte[][] eventArgs;
    private static byte blinkTick;

    private static void drawEffects(Graphics g) {
        // This is the world-to-screen mapping used throughout: subtract the view offset, then add
        // half the view. playerX 100 with viewOffset[0] 80 and a 240-wide view lands at 100 - 80 +
        // 120 = 140.
        int centerX = playerX - viewOffset[0] + (viewWidth >> 1) + 0;
        int centerY = playerY - viewOffset[1] + (viewHeight >> 1) + 0;
        if (focusState == 8 && difficulty2 == 99) {
            // The fixed world point (310, 510) is marked only in focus state 8 with difficulty2
            // 99, and only when it is within 15 pixels of the view.
            int target1x = 310 - viewOffset[0] + (viewWidth >> 1) + 0;
            int target1y = 510 - viewOffset[1] + (viewHeight >> 1) + 0;
            if (inBounds(target1x, target1y, 15)) {
                MathUtil.drawFrame(target1x, target1y, 261, g);
            }
        }
        // -1 marks a frame slot with nothing to draw.
        int spare = -1;
        int spare1 = -1;
        int spare2 = -1;
        int spare3 = -1;
        int spare4 = -1;
        int spare5 = -1;
        switch (activeAction) {
            case 0:
            case 6:
                if (activeAction == 0) {
                    g.setColor(7196150);
                } else {
                    g.setColor(3394611);
                }
                byte r;

                for (r = 1; r < 4; ++r) {
                    // The ring size grows with chargeLevel. For actions 0 and 6 the divisor is
                    // 5000 >> 4 = 312, so at chargeLevel 312 the three rings are 20, 40 and 60
                    // pixels wide. The arc is offset by half its size so it stays centred on the
                    // player.
                    int size = 20 * r * chargeLevel / (effectDurations[activeAction] >> 4);
                    g.drawArc(centerX - (size >> 1), centerY - (size >> 1), size, size, 0, 360);
                }
                break;
            case 3:
                // The number shows during the first half of the action's duration. After that a
                // bolt is drawn instead.
                if (actionTimer < effectDurations[activeAction] >> 1) {
                    drawNumber(playerX, playerY - 10, actionFlag, g);
                } else {
                    g.setColor(7196150);
                    // At chargeLevel 0 the bolt angle is 90. It falls by 360 over half the
                    // divisor's duration, which sweeps the direction through the drawBolt
                    // quadrants.
                    drawBolt(centerX, centerY, -1, -1, 3, 90 - 360 * chargeLevel / (effectDurations[cursorIndex] >> 1), 20, g);
                }
                break;
            case 4:
                spare1 = -1;
                // Odd facings (1, 3, 5, 7) and even facings (0, 2, 4, 6) are handled apart. When
                // difficulty2 is 99, every frame comes from a set 26 numbers higher: 305 against
                // 279, for example.
                if (facing % 2 != 0) {

                    switch (facing) {
                        case 1:
                            // With altFrame on, odd animFrames use base + 1 and even ones use base
                            // + animFrame % 3. With altFrame off, the base frame holds still.
                            if (altFrame) {
                                if (animFrame % 2 != 0) {
                                    if (difficulty2 == 99) {
                                        spare1 = 306;
                                    } else {
                                        spare1 = 280;
                                    }
                                } else {
                                    if (difficulty2 == 99) {
                                        spare1 = 305 + animFrame % 3;
                                    } else {
                                        spare1 = 279 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 305;
                                } else {
                                    spare1 = 279;
                                }
                            }
                            break;

                        case 7:
                            if (altFrame) {
                                if (animFrame % 2 != 0) {
                                    if (difficulty2 == 99) {
                                        spare1 = 299;
                                    } else {
                                        spare1 = 273;
                                    }
                                } else {
                                    if (difficulty2 == 99) {
                                        spare1 = 298 + animFrame % 3;
                                    } else {
                                        spare1 = 272 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 298;
                                } else {
                                    spare1 = 272;
                                }
                            }
                            break;

                        case 3:
                            if (altFrame) {
                                if (animFrame % 2 != 0) {
                                    if (difficulty2 == 99) {
                                        spare1 = 312;
                                    } else {
                                        spare1 = 286;
                                    }
                                } else {
                                    if (difficulty2 == 99) {
                                        spare1 = 311 + animFrame % 3;
                                    } else {
                                        spare1 = 285 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 311;
                                } else {
                                    spare1 = 285;
                                }
                            }
                            break;

                        case 5:
                            if (altFrame) {
                                if (animFrame % 2 != 0) {
                                    if (difficulty2 == 99) {
                                        spare1 = 293;
                                    } else {
                                        spare1 = 267;
                                    }
                                } else {
                                    if (difficulty2 == 99) {
                                        spare1 = 292 + animFrame % 3;
                                    } else {
                                        spare1 = 266 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 292;
                                } else {
                                    spare1 = 266;
                                }
                            }
                            break;
                    }

                } else {

                    switch (facing) {
                        case 0:
                            if (altFrame) {
                                if (animFrame % 2 != 0) {
                                    if (difficulty2 == 99) {
                                        spare1 = 303;
                                    } else {
                                        spare1 = 277;
                                    }
                                } else {
                                    if (difficulty2 == 99) {
                                        spare1 = 302 + animFrame % 3;
                                    } else {
                                        spare1 = 276 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 302;
                                } else {
                                    spare1 = 276;
                                }
                            }
                            break;

                        case 4:
                            if (altFrame) {
                                if (animFrame % 2 != 0) {
                                    if (difficulty2 == 99) {
                                        spare1 = 290;
                                    } else {
                                        spare1 = 264;
                                    }
                                } else {
                                    if (difficulty2 == 99) {
                                        spare1 = 289 + animFrame % 3;
                                    } else {
                                        spare1 = 263 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 289;
                                } else {
                                    spare1 = 263;
                                }
                            }
                            break;

                        // Facings 2 and 6 ignore altFrame and always animate. Outside difficulty2
                        // 99 they also shift centerX before choosing the frame.
                        case 2:
                            if (difficulty2 != 99) {
                                centerX += MathUtil.frameMetric(282, 4) >> 1;
                            }
                            if (animFrame % 2 != 0) {
                                if (difficulty2 == 99) {
                                    spare1 = 309;
                                } else {
                                    spare1 = 283;
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 308 + animFrame % 3;
                                } else {
                                    spare1 = 282 + animFrame % 3;
                                }
                            }
                            break;

                        case 6:
                            if (difficulty2 != 99) {
                                centerX -= MathUtil.frameMetric(269, 4) >> 1;
                            }
                            if (animFrame % 2 != 0) {
                                if (difficulty2 == 99) {
                                    spare1 = 296;
                                } else {
                                    spare1 = 270;
                                }
                            } else {
                                if (difficulty2 == 99) {
                                    spare1 = 295 + animFrame % 3;
                                } else {
                                    spare1 = 269 + animFrame % 3;
                                }
                            }
                            break;
                    }
                }
                // spare1 stays -1 for any facing outside 0..7, so nothing is drawn then.
                if (spare1 != -1) {
                    MathUtil.drawFrame(centerX, centerY, spare1, g);
                }
                break;
            case 5:
                g.setColor(11010265);
                // The divisor is 5000 >> 5 = 156, so chargeLevel 78 gives a pulse of 5 and two
                // 35-pixel rings. One ring grows as the other shrinks, and their sizes add up to
                // 70 while pulse stays within 0..10.
                int pulse = 10 * chargeLevel / (effectDurations[activeAction] >> 5);
                int ring = 30 + pulse;
                g.drawArc(centerX - (ring >> 1), centerY - (ring >> 1), ring, ring, 0, 360);
                g.setColor(16757503);
                ring = 30 + (10 - pulse);
                g.drawArc(centerX - (ring >> 1), centerY - (ring >> 1), ring, ring, 0, 360);
                break;
            case 7:
                // actionTimer 0 gives 90. Half of the 5000 duration (2500) gives -270. Each of the
                // three arcs spans 60 degrees from there, so the arcs turn as the timer runs.
                int startAngle = 90 - 360 * actionTimer / (effectDurations[activeAction] >> 1);
                g.setColor(11010265);
                for (r = 2; r < 5; ++r) {
                    int size = 20 * r * chargeLevel / (effectDurations[activeAction] >> 4);
                    g.drawArc(centerX - (size >> 1), centerY - (size >> 1), size, size, startAngle, 60);
                }
                break;
        }
        // Action 4 has already drawn the whole body frame for the current facing, so the regular
        // body layers below are skipped.
        if (activeAction == 4) {
            return;
        }
        int spare6 = 0;
        int spare7 = 0;

        // Per facing: spare1 is the base for spare4, spare2 is the body frame, spare is an extra
        // overlay (-1 when none), spare3 is -1 under difficulty2 99, spare5 is drawn during the
        // boost phase, and spare6/spare7 are the pixel offset where the aim line or figure starts.
        if (facing % 2 != 0) {
            switch (facing) {
                case 1:
                    spare1 = 186;
                    spare5 = 258;
                    spare2 = 240;
                    spare = -1;
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 210;
                    }
                    spare6 = 11;
                    spare7 = -8;
                    break;
                case 7:
                    spare1 = 180;
                    spare5 = 256;
                    spare2 = 231;
                    spare = -1;
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 204;
                    }
                    spare6 = -8;
                    spare7 = -10;
                    break;
                case 3:
                    spare1 = 192;
                    spare5 = 260;
                    spare2 = 246;
                    spare = -1;
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 216;
                    }
                    spare6 = 4;
                    spare7 = 4;
                    break;
                case 5:
                    spare1 = 174;
                    spare5 = 254;
                    spare2 = 225;
                    spare = -1;
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 198;
                    }
                    spare6 = -12;
                    spare7 = -1;
                    break;
            }
        } else {

            switch (facing) {
                case 0:
                    spare1 = 183;
                    spare5 = 257;
                    if (altFrame) {
                        spare2 = 234;
                        spare = 237;
                    } else {
                        spare2 = 251;
                        spare = 252;
                    }
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 207;
                    }
                    spare6 = 4;
                    spare7 = -6;
                    break;
                case 2:
                    spare1 = 189;
                    spare5 = 259;
                    spare2 = 243;
                    spare = -1;
                    centerX += MathUtil.frameMetric(213, 4) >> 1;

                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 213;
                    }
                    spare6 = 6;
                    spare7 = 2;
                    break;
                case 4:
                    spare1 = 171;
                    spare5 = 253;
                    if (altFrame) {
                        spare2 = 219;
                        spare = 222;
                    } else {
                        spare2 = 249;
                        spare = 250;
                    }
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 195;
                    }
                    spare6 = 0;
                    spare7 = 5;
                    break;
                case 6:
                    spare1 = 177;
                    spare5 = 255;
                    spare2 = 228;
                    spare = -1;
                    centerX -= MathUtil.frameMetric(201, 4) >> 1;
                    if (difficulty2 == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 201;
                    }
                    spare6 = -8;
                    spare7 = -3;
                    break;

            }
        }
        if (altFrame) {
            spare4 = spare1 + animFrame % 2;
            if (difficulty2 != 99) {
                // spare3 is -1 when difficulty2 is 99. Skipping the increment then keeps that -1,
                // so the later != -1 tests skip it instead of drawing a real frame.
                spare3 += animFrame % 2;
            }
            if (animFrame % 2 != 0) {
                ++spare2;
                // Here too, spare at -1 means no overlay frame and must not be bumped.
                if (spare != -1) {
                    ++spare;
                }
            } else {
                spare2 += animFrame % 3;
                if (spare != -1) {
                    spare += animFrame % 3;
                }
            }
        } else {
            // When not in altFrame, spare4 and spare3 step one frame ahead whenever idleFrame is a
            // multiple of 3.
            spare4 = spare1 + (idleFrame % 3 == 0 ? 1 : 0);
            if (difficulty2 != 99) {
                spare3 += (idleFrame % 3 == 0 ? 1 : 0);
            }
        }

        if (alarmed) {
            MathUtil.drawFrame(centerX, centerY, 154 + auraPhase % 3, g);
        }
        // hitTimer from 1 to 100 shows frame 163 and 101 to 199 shows frame 164, drawn below the
        // body by the body frame's metric. At exactly 200 neither this frame nor the one at the
        // end is drawn.
        if ((hitTimer < 200) && (hitTimer > 0)) {
            int spare8 = 0;
            spare8 = 163;
            if (hitTimer > 100) {
                spare8 = 164;
            }
            MathUtil.drawFrame(centerX, centerY + MathUtil.frameMetric(spare2, 3), spare8, g);
        }
        MathUtil.drawFrame(centerX, centerY, spare2, g);
        if (spare != -1) {
            MathUtil.drawFrame(centerX, centerY, spare, g);
        }
        // Draw order matters. For every facing except 0, the spare4 and spare3 frames go down
        // before the target marker and the boost frames, so those overlay them. For facing 0 they
        // are drawn after, further down.
        if (facing != 0) {
            MathUtil.drawFrame(centerX, centerY, spare4, g);
            if (spare3 != -1) {
                MathUtil.drawFrame(centerX, centerY, spare3, g);
            }
        }
        // This block runs only when difficulty2 is not 99, and then difficulty2 indexes
        // stepDelays, so it must be 0, 1 or 2. With difficulty2 0 the delay is 500, so the block
        // starts once boostTimer passes 200, and the inner branch further down once it passes 400.
        if ((difficulty2 != 99) && (boostTimer > (stepDelays[difficulty2] - 300))) {
            // Cells are 20 pixels wide, and the + 10 aims at the cell centre: column 3 maps to 70
            // before the view shift.
            int target2x = nextCol * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0;
            int target2y = cursorY * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0;
            if (targetIndex != 99) {
                // targetIndex 99 means no target. Any other value must not exceed lastUnitIndex,
                // because it indexes cellCol, cellRow and actorType.
                if (targetIndex <= lastUnitIndex) {
                    // The marker sits on the target only when the next cell is the target's own
                    // cell. Otherwise it is nudged 10 pixels (half a cell) toward the target on
                    // each axis.
                    if ((nextCol == cellCol[targetIndex]) && (cursorY == cellRow[targetIndex])) {
                        switch (actorType[targetIndex]) {
                            case 5:
                            case 7:
                                MathUtil.drawFrame(target2x, target2y, 166, g);
                                break;
                            case 2:
                            case 3:
                            case 6:
                                break;
                            default:
                                MathUtil.drawFrame(target2x, target2y, 163, g);
                                break;
                        }
                    } else {
                        if (nextCol < cellCol[targetIndex]) {
                            target2x += 10;
                        } else {
                            target2x -= 10;
                        }
                        if (cursorY < cellRow[targetIndex]) {
                            target2y += 10;
                        } else {
                            target2y -= 10;
                        }
                        // Overshoot counts from delay + 300, so with difficulty2 0 it is
                        // boostTimer - 800. A boostTimer of 850 gives 50 and frame 149, 950 gives
                        // 150 and frame 148, and 1000 or more gives frame 147. A boostTimer below
                        // 800 gives a negative value and still picks frame 149.
                        int overshoot = boostTimer - (stepDelays[difficulty2] + 300);

                        if (overshoot < 100) {
                            MathUtil.drawFrame(target2x, target2y, 149, g);
                        } else if (overshoot < 200) {
                            MathUtil.drawFrame(target2x, target2y, 148, g);
                        } else {
                            MathUtil.drawFrame(target2x, target2y, 147, g);
                        }
                    }
                }
            }

            if (boostTimer > (stepDelays[difficulty2] - 100)) {

                // Difficulty 2 draws an aim line from the offset point to the target whenever a
                // target or an attack range is set. The other difficulties draw the boost frame
                // and a figure instead.
                if (difficulty2 == 2) {
                    if ((targetIndex != 99) || (attackRange != 99)) {
                        g.setColor(16711833);
                        g.drawLine(centerX + spare6, centerY + spare7, target2x, target2y);
                    }
                } else {
                    // On an odd altFrame step, or any non-zero idle frame, the boost frame drops
                    // one pixel. That shifted centerY also stays in place for the layers that
                    // follow.
                    if (((altFrame) && (animFrame % 2 != 0)) || ((!altFrame) && (idleFrame != 0))) {
                        ++centerY;
                        MathUtil.drawFrame(centerX, centerY, spare5, g);
                    } else if (spare5 != -1) {
                        MathUtil.drawFrame(centerX, centerY, spare5, g);
                    }
                    drawFigure(playerX + spare6, playerY + spare7, facing, (byte) 10);
                }
            }
        }
        // This is the facing 0 counterpart of the layering above: these frames are drawn last, on
        // top of the target and boost frames.
        if (facing == 0) {
            if (spare4 != -1) {
                MathUtil.drawFrame(centerX, centerY, spare4, g);
            }
            if (spare3 != -1) {
                MathUtil.drawFrame(centerX, centerY, spare3, g);
            }
        }
        if (hitTimer > 200) {
            MathUtil.drawFrame(centerX, centerY, 163, g);
        }
        if (cooldown > 0) {
            drawNumber(playerX - (cellFont >> 1), playerY - 10, bonusPoints, g);
        }
    }

    /**
     * Draws count connected line segments from (x, y). Each step moves a random amount under size,
     * with the direction picked by angle: 0..90 goes right and up, -89..-1 right and down,
     * -180..-90 left and down, and -269..-181 left and up. Any angle outside these ranges reuses
     * the previous step, which starts as (size, size).
     */
    private static void drawBolt(int x, int y, int x2, int y2, int count, int angle, int size, Graphics g) {
        int temp = x;
        int temp2 = y;
        int xPos = x;
        int yPos = y;
        int xADD = size;
        int yADD = size;

        for (int i = 0; i != count; i++) {
            temp = xPos;
            temp2 = yPos;
            if ((angle <= 90) && (angle >= 0)) {
                // size must be non-zero, or the remainder throws ArithmeticException. The
                // remainder's magnitude is always below size, so Math.abs never sees
                // Integer.MIN_VALUE. random must already be set.
                xADD = Math.abs(random.nextInt() % size);
                yADD = -Math.abs(random.nextInt() % size);
            } else if ((angle < 0) && (angle > -90)) {
                xADD = Math.abs(random.nextInt() % size);
                yADD = Math.abs(random.nextInt() % size);
            } else if ((angle <= -90) && (angle >= -180)) {
                xADD = -Math.abs(random.nextInt() % size);
                yADD = Math.abs(random.nextInt() % size);
            } else if ((angle < -180) && (angle >= -269)) {
                xADD = -Math.abs(random.nextInt() % size);
                yADD = -Math.abs(random.nextInt() % size);
            }
            xPos += xADD;
            yPos += yADD;
            // The last segment snaps to (x2, y2) only when both are positive. drawEffects passes
            // -1, -1, so its bolt ends wherever the random walk stops.
            if ((x2 > 0) && (y2 > 0)) {
                if (i == count - 1) {
                    xPos = x2;
                    yPos = y2;
                }
            }
            g.drawLine(temp, temp2, xPos, yPos);
        }
    }

    private static void drawNumber(int ax, int y, byte number, Graphics g) {
        // This centres the digits on ax. With cellFont 8 and number 42 (two characters), padding
        // is 8 * 1 - 4 = 4: the 2 is drawn at +4 and the 4 at -4. A number of 0 draws nothing,
        // because the loop never runs.
        int pixelPadding = cellFont * (String.valueOf(number).length() >> 1) - (cellFont >> 1);
        int x1 = ax - viewOffset[0] + (viewWidth >> 1) + 0;
        int b = y - viewOffset[1] + (viewHeight >> 1) + 0;
        byte value = number;
        // Digits are drawn right to left, starting with the lowest one.
        while (value != 0) {
            int i = value % 10;

            if (i != 0) {
                // Digits 1..9 map to frames 646..654. Zero uses frame 655 instead of 645.
                MathUtil.drawFrame(x1 + pixelPadding, b, 645 + i, g);
            } else {
                MathUtil.drawFrame(x1 + pixelPadding, b, 655, g);
            }
            value /= 10;
            pixelPadding -= cellFont;
        }
    }

    /**
     * Only active, enabled, untoggled events of types 3, 4, 5 and 7 draw here. Each is culled when
     * it lies more than 80 pixels outside the view.
     */
    private static void drawStatus(Graphics g) {
        for (int i = 0; i < eventCount; ++i) {
            if ((eventActive[i]) && (!eventToggled[i]) && (eventEnabled[i])) {
                if (((eventTypes[i] == 5) || (eventTypes[i] == 7) || (eventTypes[i] == 3) || (eventTypes[i] == 4))) {
                    int onscreenX = eventX[i] * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0;
                    int onscreenY = eventY[i] * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0;
                    if (inBounds(onscreenX, onscreenY, 80)) {
                        if (eventTypes[i] == 3) {
                            g.setColor(14145495);
                            g.setStrokeStyle(Graphics.DOTTED);
                            // For a type 3 event, the dotted line runs along the longer side. A
                            // vertical line sits on the cell edge nearer the middle of the map,
                            // chosen by which half of the map the event lies in.
                            if (eventWidth[i] > eventHeight[i]) {
                                g.drawLine(onscreenX - 10, onscreenY - 10, onscreenX + (eventWidth[i] * 20) - 10, onscreenY - 10);
                            } else {
                                if (eventX[i] > (mapWidth >> 1)) {
                                    g.drawLine(onscreenX - 10, onscreenY - 10, onscreenX - 10, onscreenY + (eventHeight[i] * 20) - 10);
                                } else {
                                    g.drawLine(onscreenX + 10, onscreenY - 10, onscreenX + 10, onscreenY + (eventHeight[i] * 20) - 10);
                                }
                            }
                            // The stroke is put back to solid so the drawing that follows is not
                            // dotted.
                            g.setStrokeStyle(Graphics.SOLID);
                        } else if (eventTypes[i] == 4 ) {
                            // The type 4 line shows only in focus states 8 and 9, and only while
                            // no unit overlaps the event's area. Event index 13 never shows it.
                            if (focusState == 8 || focusState == 9 ) {
                                boolean bNoTarget = true;
                                if (i == 13 ) bNoTarget = false;
                                for (int unit = lastUnitIndex; unit > -1; --unit) {
                                    if (overlapsArea(cellCol[unit], cellRow[unit], eventX[i], eventY[i], eventWidth[i], eventHeight[i])) {
                                        bNoTarget = false;
                                        // Setting unit to -1 ends the scan at the first
                                        // overlapping unit.
                                        unit = -1;
                                    }
                                }
                                if( bNoTarget ){
                                    g.setColor(16711833);
                                    int yAdd = nextRandom() % 10;
                                    g.drawLine(onscreenX - 10, onscreenY + yAdd, onscreenX + (eventWidth[i] * 20) - 10, onscreenY + yAdd);
                                }
                            }
                        } else {
                            switch (eventKinds[i]) {
                                case 4:
                                case 8:
                                    int spare = MathUtil.frameMetric(618, 3);
                                    MathUtil.drawFrame(onscreenX, onscreenY - spare - (blinkTick % 2), 157, g);
                                    MathUtil.drawFrame(onscreenX, onscreenY - spare - (blinkTick % 2), 158, g);

                                    MathUtil.drawFrame(onscreenX, onscreenY + (MathUtil.frameMetric(618, 3) >> 1), 170, g);
                                    if (eventKinds[i] == 8) {
                                        MathUtil.drawFrame(onscreenX, onscreenY, 618, g);
                                    }
                                    if (eventKinds[i] == 8) {
                                        if ((blinkTick % 2) != 0) {
                                            MathUtil.drawFrame(onscreenX, onscreenY, 613, g);
                                            MathUtil.drawFrame(onscreenX, onscreenY, 616, g);
                                        } else {
                                            MathUtil.drawFrame(onscreenX, onscreenY, 612 + blinkTick, g);
                                            MathUtil.drawFrame(onscreenX, onscreenY, 615 + blinkTick, g);
                                        }
                                    } else {
                                        if ((blinkTick % 2) != 0) {
                                            MathUtil.drawFrame(onscreenX, onscreenY, -1, g);
                                            MathUtil.drawFrame(onscreenX, onscreenY, -1, g);
                                        } else {
                                            MathUtil.drawFrame(onscreenX, onscreenY, -1 + blinkTick, g);
                                            MathUtil.drawFrame(onscreenX, onscreenY, -1 + blinkTick, g);
                                        }
                                    }
                                    byte spare2 = 0;
                                    // Every event of kind 4 or 8 needs at least one entry in
                                    // eventArgs[i].
                                    MathUtil.drawFrame(onscreenX, onscreenY, 600 + eventArgs[i][spare2], g);
                                    break;
                                case 9:
                                    MathUtil.drawFrame(onscreenX, onscreenY, 161, g);
                                    break;
                                case 10:
                                    MathUtil.drawFrame(onscreenX, onscreenY, 160, g);
                                    break;
                                case 1:
                                    MathUtil.drawFrame(onscreenX, onscreenY + (MathUtil.frameMetric(619, 3) >> 1), 170, g);
                                    MathUtil.drawFrame(onscreenX, onscreenY, 619, g);
                                    MathUtil.drawFrame(onscreenX, onscreenY, 610 + (blinkTick % 2), g);
                                    MathUtil.drawFrame(onscreenX, onscreenY, 608 + (blinkTick % 2), g);
                            }
                        }
                    }
                }
            } else {
                if (!inBounds(eventX[i] * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0, eventY[i] * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0, 15) ||
                        (eventTypes[i] != 6)) {
                }
            }
        }
    }

    /**
     * The screen state is reset before initLevel2 runs. The renderer is dropped afterwards, and
     * only initLevel creates a new one.
     */
    public static final void enterStage(byte id) {
        mode = 0;
        elapsedTime = 0;
        attackPending = false;
        focusState = id;
        initLevel2();
        renderer = null;
        System.gc();

    }

    public static final void initLevel() {
        frontPainter = new Painter(60, 0, 27, 0, 0, 0, false);
        backPainter = new Painter(60, 0, 13, 0, 0, 0, false);
        barPainter = new Painter(15, 0, 6, 0, 0, 10, false);
        // cellIndex, tileFlags, the map size and wrapEdges must be set before this. The 20 by 20
        // cell size matches the 20-pixel cells used when drawing.
        renderer = new Renderer(viewWidth, viewHeight, 20, 20, cellIndex, tileFlags, mapWidth, mapHeight, wrapEdges);
        // viewOffset must be current before the renderer scrolls to it.
        updateViewport();
        renderer.scrollTo(viewOffset[0], viewOffset[1]);
    }


}

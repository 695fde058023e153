import javax.microedition.lcdui.Graphics;

public final class BattleField extends GameScreen {

    // Indexed by unit type; entry [2] is the type's full value for the health bar.
    private static final byte[][] spriteFrames = {BattleField.frameSet0, BattleField.frameSet1, BattleField.frameSet2,
            BattleField.frameSet3, BattleField.frameSet4, BattleField.frameSet5, BattleField.frameSet6,
            BattleField.frameSet7, BattleField.frameSet8};
    /**
     * Indexed by unitStats[n][0]; each entry minus 100 is the cooldown level above which the evade
     * effect is drawn.
     */
    private static final short[] maxHealths = new short[]{750, 500, 500, 500};
    public static final int boardMargin = MathUtil.getSpriteParam(631, 3);
    public static final int viewWidth = GameScreen.screenWidth;
    /**
     * The playing area is the screen less the height taken by boardMargin; view-centred positions
     * use half of this.
     */
    public static final int viewHeight = screenHeight - boardMargin;
    public static int counterB = 0;
    private static final int[] stepDelays = {500, 300, 500};
    public static byte focusState = -1;
    private static boolean blockedFlag = false;
    private static int playerX;
    private static int playerY;
    private static byte targetIndex;
    private static byte unitCount;
    private static byte[] unitKinds;
    private static int[] unitX;
    private static int[] unitY;
    private static byte[][] unitStats;
    private static byte[] actorType;
    private static byte[] unitState;
    private static byte[] actorPhase;
    private static boolean[] actorEvading;
    private static byte[] actorFacing;
    private static int[] cooldownTimers;
    private static int[] actorIdleTimer;
    private static boolean[] actorAnimating;
    private static boolean[] actorFading;
    private static byte[] enemyDirection;
    private static byte[] animFrames;
    private static byte[] fadeCounter;
    /**
     * Only entries 0 and 1 are read here: the world point drawn at the centre of the view.
     */
    private static int[] viewOffset = {0, 0, 0, 0};

    private static void drawOverlay(Graphics graphics) {
        // Units are drawn from the highest index down, so unit 0 is painted last and ends up on
        // top. Type 6 units get this first pass, so every other type is drawn over them.
        for (int n = unitCount - 1; n > -1; --n) {
            if (actorType[n] == 6) {
                // World to screen: viewOffset[0..1] is the point shown at the view's centre. For
                // example, unitX 100, offset 80 and view width 240 give x 140.
                int n5 = unitX[n] - viewOffset[0] + (viewWidth >> 1) + 0;
                int n6 = unitY[n] - viewOffset[1] + (viewHeight >> 1) + 0;
                // Only units for which isVisible accepts the position with 15 are drawn; the
                // others are skipped entirely.
                if (isVisible(n5, n6, 15)) {
                    if (unitState[n] == 2) {
                        // While blockedFlag is set, units of kind 17 or 18 get no base sprite; all
                        // other kinds still do.
                        if (blockedFlag) {
                            if (unitKinds[n] != 17 && unitKinds[n] != 18) {
                                MathUtil.drawSprite(n5, n6, 402, graphics);
                            }
                        } else {
                            MathUtil.drawSprite(n5, n6, 402, graphics);
                        }
                        int n7 = 150 + animFrames[n] % 4;
                        MathUtil.drawSprite(n5 + 3, n6 + 2, n7, graphics);
                        MathUtil.drawSprite(n5 - 3, n6 - 2, n7, graphics);
                    } else if (unitState[n] == 3) {
                        if (blockedFlag) {
                            if (unitKinds[n] != 17 && unitKinds[n] != 18) {
                                MathUtil.drawSprite(n5, n6, 402, graphics);
                            }
                        } else {
                            MathUtil.drawSprite(n5, n6, 402, graphics);
                        }
                    } else if (unitState[n] == 5) {
                        if (blockedFlag) {
                            if (unitKinds[n] != 17 && unitKinds[n] != 18) {
                                MathUtil.drawSprite(n5, n6, 402, graphics);
                                MathUtil.drawSprite(n5, n6, 160, graphics);
                            }
                        } else {
                            MathUtil.drawSprite(n5, n6, 402, graphics);
                            MathUtil.drawSprite(n5, n6, 160, graphics);
                        }
                    } else if (unitState[n] == 1 || unitState[n] == 4) {
                        int n8 = -1;
                        int n9 = 0;
                        int n10 = -1;
                        int n11 = -1;
                        int n12 = -1;
                        int n13 = 0;
                        // Facing is folded into four columns: below 1 gives 0, 1 to 3 give 1,
                        // exactly 4 gives 2, above 4 gives 3.
                        int n2 = actorFacing[n] < 1
                            ? 0
                            : actorFacing[n] < 4
                                ? 1
                                : actorFacing[n] > 4
                                    ? 3
                                    : 2;
                        switch (n2) {
                            case 0:
                                n8 = 398;
                                n12 = 406;
                                n11 = 407;
                                break;
                            case 1:
                                n8 = 400;
                                n12 = 411;
                                n11 = 410;
                                break;
                            case 2:
                                n8 = 394;
                                n12 = 404;
                                n11 = 405;
                                n10 = 403;
                                break;
                            case 3:
                                n8 = 396;
                                n12 = 409;
                                n11 = 408;
                                break;
                        }
                        // The anchor moves up by half of parameter 5 of sprite 402. Every sprite
                        // and the health bar below use the raised anchor.
                        n6 -= MathUtil.getSpriteParam(402, 5) >> 1;
                        if (blockedFlag) {
                            if (unitKinds[n] != 17 && unitKinds[n] != 18) {
                                MathUtil.drawSprite(n5, n6, n8, graphics);
                            }
                        } else {
                            MathUtil.drawSprite(n5, n6, n8, graphics);
                        }
                        if (actorFading[n]) {
                            MathUtil.drawSprite(n5, n6, 154 + fadeCounter[n] % 3, graphics);
                        }
                        // A running idle timer shows sprites 157 and 158 in place of the health
                        // bar; the bar appears only when the timer is 0 or less and the phase is
                        // 1.
                        if (actorIdleTimer[n] > 0) {
                            MathUtil.drawSprite(n5, n6 - 20, 157, graphics);
                            MathUtil.drawSprite(n5, n6 - 20, 158, graphics);
                        } else if (actorPhase[n] == 1) {
                            // health bar above the unit
                            graphics.setColor(0);
                            byte by = spriteFrames[actorType[n]][2];
                            byte by2 = unitStats[n][2];
                            int n15 = n6 - 20;
                            graphics.drawRect(n5 - 10, n15, 20, 4);
                            // The bar fill is unitStats[n][2] as a fraction of the type's full
                            // value in 16.16 fixed point, times 19 pixels. For example, full 10
                            // and current 5 give (5<<16)/10 = 32768, times 19 is 622592, and >>16
                            // gives 9. A full value of zero throws ArithmeticException.
                            int n161 = 100 - ((by << 16) / (by2 << 16) * 10 >> 32);
                            // Above 80 is green (0x33CC33), above 60 orange (0xFFA000), otherwise
                            // red (0xE83F00).
                            if (n161 > 80) {
                                graphics.setColor(3394611);
                            } else if (n161 > 60) {
                                graphics.setColor(16752640);
                            } else {
                                graphics.setColor(15220480);
                            }
                            // The fill is 19 wide and inset by one pixel so it fits inside the
                            // 20-pixel outline drawn above.
                            graphics.fillRect(n5 - 10 + 1, n15 + 1, (by2 << 16) / by * 19 >> 16, 3);
                        }
                        // The body layers and the target brackets are drawn only while blockedFlag
                        // is clear.
                        if (!blockedFlag) {
                            MathUtil.drawSprite(n5, n6, 402, graphics);
                            if (n10 != -1) {
                                MathUtil.drawSprite(n5, n6, n10, graphics);
                            }
                            MathUtil.drawSprite(n5, n6, n8, graphics);
                            if (targetIndex == n) {
                                graphics.setColor(16752640);
                                drawCornerBrackets(n5, n6, 20, 20, graphics);
                            }
                        }
                        if (actorEvading[n]) {
                            // unitStats[n][0] indexes maxHealths and must be 0 to 3. The effect
                            // shows only while the cooldown is above that entry minus 100, e.g.
                            // above 650 for index 0.
                            int n16 = maxHealths[unitStats[n][0]] - 100;
                            if (cooldownTimers[n] > n16) {
                                if (!blockedFlag) {
                                    if (n11 != -1) {
                                        MathUtil.drawSprite(n5, n6, n11, graphics);
                                    }
                                    if (n12 != -1) {
                                        MathUtil.drawSprite(n5, n6, n12, graphics);
                                    }
                                }
                                // The beam is drawn only while blockedFlag is set; the n11/n12
                                // sprites are drawn only while it is clear.
                                if (blockedFlag && cooldownTimers[n] > n16) {
                                    int n17 = playerX - viewOffset[0] + (viewWidth >> 1) + 0;
                                    int n18 = playerY - viewOffset[1] + (viewHeight >> 1) + 0;
                                    graphics.setColor(7196150);
                                    int n22 = 0;
                                    // Screen y grows downward. A player to the right and below
                                    // gives -45, right and above gives 45, and left and above
                                    // gives -225. Every other case, including equal coordinates,
                                    // gives -135.
                                    int n23 = playerX > unitX[n] && playerY > unitY[n]
                                        ? -45
                                        : playerX > unitX[n] && playerY < unitY[n]
                                            ? 45
                                            : playerX < unitX[n] && playerY < unitY[n] ? -225 : -135;
                                    drawBeam(n5, n6, n17, n18, 6, n23, n6 / 4, graphics);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The second pass draws all non-type-6 units, again from the highest index down. Within a
        // unit, each later drawSprite call covers the earlier ones.
        for (int n2 = unitCount - 1; n2 > -1; --n2) {
            if (actorType[n2] != 6) {
                int n26 = unitX[n2] - viewOffset[0] + (viewWidth >> 1) + 0;
                int n28 = unitY[n2] - viewOffset[1] + (viewHeight >> 1) + 0;
                if (isVisible(n26, n28, 15)) {
                    if (unitState[n2] == 2) {
                        int n29 = 150 + animFrames[n2] % 4;
                        MathUtil.drawSprite(n26 + 3, n28 + 2, n29, graphics);
                        MathUtil.drawSprite(n26 - 3, n28 - 2, n29, graphics);
                    } else if (unitState[n2] == 3) {
                        switch (actorType[n2]) {
                            default: {
                                MathUtil.drawSprite(n26, n28, 162, graphics);
                                // This continue moves to the next unit, so the default case draws
                                // only sprite 162 and skips 169.
                                continue;
                            }
                            case 2:
                            case 3: {
                                // Types 2 and 3 draw nothing in state 3.
                                continue;
                            }
                            case 5:
                            // Types 5 and 7 leave the switch empty and fall through to sprite 169
                            // below.
                            case 7: {
                            }
                        }
                        MathUtil.drawSprite(n26, n28, 169, graphics);
                    } else if (unitState[n2] == 5) {
                        MathUtil.drawSprite(n26, n28, 160, graphics);
                    } else if (unitState[n2] == 1 || unitState[n2] == 4) {
                        int n30 = 999;
                        int n31 = 999;
                        int n32 = 999;
                        int n33 = 999;
                        int n34 = 999;
                        int n71 = 999;
                        int n78 = 999;
                        int n79 = 999;
                        // Same facing fold as the overlay pass: below 1 gives 0, 1 to 3 give 1, 4
                        // gives 2, above 4 gives 3.
                        int n35 = actorFacing[n2] < 1
                            ? 0
                            : actorFacing[n2] < 4
                                ? 1
                                : actorFacing[n2] > 4
                                    ? 3 : 2;
                        // n38 is the downward offset of the ground sprite 170 under the unit; n41
                        // adds to the lift applied to the anchor.
                        int n38 = 0;
                        int n39 = 0;
                        int n40 = 0;
                        int n41 = 0;
                        int n42 = 0;
                        boolean b2 = false;
                        switch (actorType[n2]) {
                            default: {
                                break;
                            }
                            case 1:
                            case 0: {
                                switch (actorType[n2]) {
                                    case 0:
                                        switch (n35) {
                                            case 0: {
                                                n30 = 414;
                                                n31 = 435;
                                                n32 = 432;
                                                n33 = 438;
                                                n78 = 454;
                                                n71 = 455;
                                                n79 = 447;
                                                break;
                                            }
                                            case 1: {
                                                n30 = 415;
                                                n31 = 441;
                                                n33 = 444;
                                                n78 = 456;
                                                n71 = 457;
                                                n79 = 449;
                                                break;
                                            }
                                            case 2: {
                                                n30 = 412;
                                                n31 = 419;
                                                n32 = 416;
                                                n33 = 422;
                                                n78 = 450;
                                                n71 = 451;
                                                n79 = 447;
                                                break;
                                            }
                                            case 3: {
                                                n30 = 413;
                                                n31 = 426;
                                                n33 = 429;
                                                n78 = 452;
                                                n71 = 453;
                                                n79 = 448;
                                                break;
                                            }
                                        }
                                        n38 = 6;
                                        break;
                                    case 1:
                                        switch (n35) {
                                            case 0: {
                                                n30 = 460;
                                                n31 = 490;
                                                n32 = 487;
                                                n33 = 468;
                                                n78 = 498;
                                                n79 = 477;
                                                break;
                                            }
                                            case 1: {
                                                n30 = 461;
                                                n31 = 493;
                                                n33 = 471;
                                                n78 = 499;
                                                n79 = 476;
                                                break;
                                            }
                                            case 2: {
                                                n30 = 458;
                                                n31 = 481;
                                                n32 = 478;
                                                n33 = 462;
                                                n78 = 496;
                                                n79 = 474;
                                                break;
                                            }
                                            case 3: {
                                                n30 = 459;
                                                n31 = 484;
                                                n33 = 465;
                                                n78 = 497;
                                                n79 = 475;
                                                break;
                                            }
                                        }
                                        n38 = 5;
                                        break;
                                }
                                // While animating, types 0 and 1 alternate n33 on even and odd
                                // frames. Frame 3 advances the limbs by exactly one, and other
                                // frames advance them by frame % 3.
                                if (actorAnimating[n2]) {
                                    n33 += animFrames[n2] % 2;
                                    if (animFrames[n2] == 3) {
                                        // Only facings 0 and 2 set n32 for types 0 and 1.
                                        // Advancing it elsewhere would turn the 999 marker into a
                                        // real sprite index.
                                        if (n35 == 0
                                                || n35 == 2) {
                                            ++n32;
                                        }
                                        ++n31;
                                        break;
                                    }
                                    // As above, n32 is advanced only where the facing set it,
                                    // keeping 999 intact for facings 1 and 3.
                                    if (n35 == 0
                                            || n35 == 2) {
                                        n32 += animFrames[n2] % 3;
                                    }
                                    n31 += animFrames[n2] % 3;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                switch (n35) {
                                    case 0: {
                                        n30 = 368;
                                        n31 = 385;
                                        n32 = 384;
                                        n34 = 378;
                                        n78 = 389;
                                        n71 = 388;
                                        n79 = 379;
                                        break;
                                    }
                                    case 1: {
                                        n30 = 370;
                                        n31 = 382;
                                        n32 = 383;
                                        n78 = 392;
                                        n71 = 393;
                                        n79 = 380;
                                        // Facings 1 and 2 shift type 2 five pixels sideways, in
                                        // opposite directions, for all its layers.
                                        n26 += 5;
                                        break;
                                    }
                                    case 2: {
                                        n30 = 364;
                                        n31 = 381;
                                        n32 = 374;
                                        n34 = 377;
                                        n78 = 387;
                                        n71 = 386;
                                        n79 = 372;
                                        n26 -= 5;
                                        break;
                                    }
                                    case 3: {
                                        n30 = 366;
                                        n31 = 376;
                                        n32 = 375;
                                        n78 = 390;
                                        n71 = 391;
                                        n79 = 373;
                                        break;
                                    }
                                }
                                n38 = 7;
                                // Type 2's lift includes parameter 3 of its n31 sprite, read
                                // before animation can clear n31 to 999.
                                n41 = MathUtil.getSpriteParam(n31, 3);
                                if (actorFading[n2]) {
                                    MathUtil.drawSprite(n26, n28 - 7, 154 + fadeCounter[n2] % 3, graphics);
                                }
                                b2 = true;
                                // Shift binds looser than minus: this is n28 - (parameter 3 of n30
                                // + n41) / 2. Type 2 draws its n79 layer here, under the body. b2
                                // stops it being drawn again later.
                                MathUtil.drawSprite(n26, n28 - (MathUtil.getSpriteParam(n30, 3) + n41 >> 1), n79, graphics);
                                // On odd animation frames type 2 hides its n31 and n32 layers.
                                if (actorAnimating[n2] && animFrames[n2] % 2 != 0) {
                                    n31 = 999;
                                    n32 = 999;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                switch (n35) {
                                    case 0: {
                                        n30 = 322;
                                        n31 = 347;
                                        n32 = 344;
                                        n34 = 331;
                                        n78 = 361;
                                        n71 = 357;
                                        break;
                                    }
                                    case 1: {
                                        n30 = 326;
                                        n31 = 350;
                                        n32 = 353;
                                        n78 = 359;
                                        n71 = 363;
                                        n26 += 5;
                                        break;
                                    }
                                    case 2: {
                                        n30 = 314;
                                        n31 = 335;
                                        n32 = 332;
                                        n34 = 330;
                                        n78 = 360;
                                        n71 = 356;
                                        n26 -= 5;
                                        break;
                                    }
                                    case 3: {
                                        n30 = 318;
                                        n31 = 338;
                                        n32 = 341;
                                        n78 = 358;
                                        n71 = 362;
                                        break;
                                    }
                                }
                                // Type 3 advances body and limbs together: by 1 on odd frames, by
                                // frame % 3 on even ones. n34 stays fixed.
                                if (actorAnimating[n2]) {
                                    if (animFrames[n2] % 2 != 0) {
                                        ++n30;
                                        ++n31;
                                        ++n32;
                                    } else {
                                        n30 += animFrames[n2] % 3;
                                        n31 += animFrames[n2] % 3;
                                        n32 += animFrames[n2] % 3;
                                    }
                                }
                                n38 = 3;
                                break;
                            }
                            case 4: {
                                switch (n35) {
                                    case 0: {
                                        n30 = 528;
                                        n31 = 542;
                                        n32 = 541;
                                        n78 = 546;
                                        n79 = 520;
                                        n33 = 508;
                                        break;
                                    }
                                    case 1: {
                                        n30 = 530;
                                        n31 = 543;
                                        n34 = 536;
                                        n78 = 547;
                                        n71 = 537;
                                        n79 = 522;
                                        n33 = 512;
                                        break;
                                    }
                                    case 2: {
                                        n30 = 524;
                                        n31 = 539;
                                        n32 = 538;
                                        n34 = 532;
                                        n78 = 544;
                                        n71 = 533;
                                        n79 = 516;
                                        n33 = 504;
                                        break;
                                    }
                                    case 3: {
                                        n30 = 526;
                                        n31 = 540;
                                        n34 = 534;
                                        n78 = 545;
                                        n71 = 535;
                                        n79 = 518;
                                        n33 = 500;
                                        break;
                                    }
                                }
                                // Type 4 switches to its alternate set (n79+1, n33+3, n30+1) only
                                // when evading on frame 3; otherwise n33 cycles by frame % 3.
                                if (!actorEvading[n2] || animFrames[n2] != 3) {
                                    n33 += animFrames[n2] % 3;
                                }
                                else {
                                    ++n79;
                                    n33 += 3;
                                    ++n30;
                                }
                                n38 = 5;
                                break;
                            }
                            case 5: {
                                n30 = 548;
                                n34 = 549;
                                n79 = 556;
                                n31 = 552;
                                n78 = 550;
                                n41 = -10;
                                // Type 5 not evading uses the next n31 and n79 sprites on frames 2
                                // and 3. While evading it hides n31 and alternates n78.
                                if (!actorEvading[n2]) {
                                    if (animFrames[n2] == 3 || animFrames[n2] == 2) {
                                        ++n31;
                                        ++n79;
                                    }
                                    break;
                                } else {
                                    n78 += animFrames[n2] % 2;
                                    n31 = 999;
                                    break;
                                }
                            }
                            case 7: {
                                switch (n35) {
                                    case 0: {
                                        n30 = 587;
                                        n31 = 579;
                                        n34 = 581;
                                        break;
                                    }
                                    case 1: {
                                        n30 = 586;
                                        n31 = 574;
                                        n78 = 598;
                                        n34 = 594;
                                        break;
                                    }
                                    case 2: {
                                        n30 = 584;
                                        n31 = 577;
                                        n78 = 599;
                                        n34 = 588;
                                        break;
                                    }
                                    case 3: {
                                        n30 = 585;
                                        n31 = 571;
                                        n78 = 597;
                                        n34 = 591;
                                        break;
                                    }
                                }
                                // Facings 0 and 2 of type 7 cycle n31 over two frames, the others
                                // over three; n34 always cycles over three.
                                if (actorAnimating[n2]) {
                                    if (n35 == 0
                                            || n35 == 2) {
                                        n31 += animFrames[n2] % 2;
                                    } else {
                                        n31 += animFrames[n2] % 3;
                                    }
                                    n34 += animFrames[n2] % 3;
                                }
                                n38 = 6;
                                break;
                            }
                            case 8: {
                                n30 = 564;
                                n31 = 565;
                                n32 = 568;
                                n34 = 558;
                                n79 = 561;
                                // While evading, type 8 keeps n34 and n79 still during animation.
                                // On even frames they are pinned to 560 and 563 below.
                                if (actorAnimating[n2]) {
                                    n31 = 565 + animFrames[n2] % 2;
                                    n32 = 568 + animFrames[n2] % 2;
                                    if (!actorEvading[n2]) {
                                        n34 = 558 + animFrames[n2] % 2;
                                        n79 = 561 + animFrames[n2] % 2;
                                    }
                                }
                                if (actorEvading[n2] && animFrames[n2] % 2 == 0) {
                                    n34 = 560;
                                    n79 = 563;
                                }
                                n38 = 2;
                                break;
                            }
                        }
                        // Types 5 and 2 get no ground sprite 170.
                        if (actorType[n2] != 5
                                && actorType[n2] != 2) {
                            MathUtil.drawSprite(n26, n28 + n38, 170, graphics);
                        }
                        // Type 2 has no fade sprite here because its case already drew one 7
                        // pixels higher.
                        if (actorFading[n2]
                                && actorType[n2] != 2) {
                            MathUtil.drawSprite(n26, n28, 154 + fadeCounter[n2] % 3, graphics);
                        }
                        // Shift binds looser than plus, so the anchor rises by (n41 + parameter 3
                        // of n30) / 2. For example, parameter 30 with n41 0 lifts it 15 pixels,
                        // and type 5's n41 of -10 makes it 10. Everything drawn after this uses
                        // the lifted anchor.
                        n28 -= n41 + MathUtil.getSpriteParam(n30, 3) >> 1;
                        if (actorIdleTimer[n2] > 0) {
                            MathUtil.drawSprite(n26, n28 - 20, 157, graphics);
                            MathUtil.drawSprite(n26, n28 - 20, 158, graphics);
                        } else if (actorPhase[n2] == 1) {
                            // health bar above the unit
                            graphics.setColor(0);
                            byte by3 = spriteFrames[actorType[n2]][2];
                            byte by4 = unitStats[n2][2];
                            int n43 = n28 - 20;
                            // Type 5's health bar sits 10 pixels higher than the others.
                            if (actorType[n2] == 5) {
                                n43 -= 10;
                            }
                            graphics.drawRect(n26 - 10, n43, 20, 4);
                            // When enemyDirection is 0 the bar is always light blue (0x6DCDF6);
                            // otherwise the colour depends on the level, like the other health
                            // bar.
                            if (enemyDirection[n2] == 0) {
                                graphics.setColor(7196150);
                            } else {
                                int n19 = 100 - ((by3 << 16) / (by4 << 16) * 10 >> 32);
                                if (n19 > 80) {
                                    graphics.setColor(3394611);
                                } else if (n19 > 60) {
                                    graphics.setColor(16752640);
                                } else {
                                    graphics.setColor(15220480);
                                }
                            }
                            // The fill uses the same 16.16 scaling as the other health bar:
                            // current/full times 19 pixels, one pixel inside the 20-wide outline.
                            graphics.fillRect(n26 - 10 + 1, n43 + 1, (by4 << 16) / by3 * 19 >> 16, 3);
                        }
                        if (!blockedFlag) {
                            if (n31 != 999) {
                                MathUtil.drawSprite(n26, n28, n31, graphics);
                            }
                            if (n32 != 999) {
                                MathUtil.drawSprite(n26, n28, n32, graphics);
                            }
                            if (n34 != 999) {
                                MathUtil.drawSprite(n26, n28, n34, graphics);
                            }
                            MathUtil.drawSprite(n26, n28, n30, graphics);
                            if (n33 != 999) {
                                MathUtil.drawSprite(n26, n28, n33, graphics);
                            }
                            // b2 means n79 was already drawn under the body, so it is not drawn
                            // again here.
                            if (n79 != 999 && !b2) {
                                MathUtil.drawSprite(n26, n28, n79, graphics);
                            }
                            if (targetIndex == n2) {
                                graphics.setColor(16752640);
                                drawCornerBrackets(n26, n28, 20, 20, graphics);
                            }
                            // In focus state 3, unit 0 gets a small green 4x4 marker below its
                            // anchor.
                            if (focusState == 3
                                    && n2 == 0) {
                                graphics.setColor(3394611);
                                graphics.fillRect(n26 - 2, n28 + 4, 4, 4);
                            }
                        }
                        // Type 8 never gets the evade effect. Type 5 shows its effect sprites
                        // while evading whatever the cooldown, but its beam only above the
                        // threshold.
                        if (actorEvading[n2] && actorType[n2] != 8) {
                            // Same threshold as the overlay pass: maxHealths entry for
                            // unitStats[n2][0] minus 100. The index must be 0 to 3.
                            int n44 = maxHealths[unitStats[n2][0]] - 100;
                            if (cooldownTimers[n2] > n44
                                    || actorType[n2] == 5) {
                                if (n71 != 999) {
                                    MathUtil.drawSprite(n26, n28, n71, graphics);
                                }
                                if (n78 != 999) {
                                    MathUtil.drawSprite(n26, n28, n78, graphics);
                                }
                                if (actorType[n2] == 5
                                        && cooldownTimers[n2] > n44) {
                                    int n45 = playerX - viewOffset[0] + (viewWidth >> 1) + 0;
                                    int n46 = playerY - viewOffset[1] + (viewHeight >> 1) + 0;
                                    graphics.setColor(7196150);
                                    int n47 = 0;
                                    int n48 = playerX > unitX[n2] && playerY > unitY[n2]
                                        ? -45
                                        : playerX > unitX[n2] && playerY < unitY[n2]
                                            ? 45
                                            : playerX < unitX[n2] && playerY < unitY[n2] ? -225 : -135;
                                    drawBeam(n26, n28, n45, n46, 6, n48, n28 / 4, graphics);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Draws the four corner marks of a selection box centred on (n, n2).
    private static void drawCornerBrackets(int n, int n2, int n4, int n3, Graphics g) {
        // The arms are an eighth of the width. For a 20x20 box at (50,50): arms 2, centre moved to
        // (49,51), left edge 39, right edge 61, top 41, bottom 61. The right marks start at n+n6,
        // so the box is n4+n5 pixels wide.
        int n5 = n4 >> 3;
        int n6 = n4 >> 1;
        int n7 = n3 >> 1;
        n -= n5 >> 1;
        n2 += n5 >> 1;
        // Top-left and top-right horizontal arms.
        g.drawLine(n - n6, n2 - n7, n - n6 + n5, n2 - n7);
        g.drawLine(n + n6, n2 - n7, n + n6 + n5, n2 - n7);
        // Vertical arms hanging down from the two top corners.
        g.drawLine(n - n6, n2 - n7, n - n6, n2 - n7 + n5);
        g.drawLine(n + n6 + n5, n2 - n7, n + n6 + n5, n2 - n7 + n5);
        // Vertical arms rising from the two bottom corners.
        g.drawLine(n - n6, n2 + n7 - n5, n - n6, n2 + n7);
        g.drawLine(n + n6 + n5, n2 + n7 - n5, n + n6 + n5, n2 + n7);
        // Bottom-left and bottom-right horizontal arms.
        g.drawLine(n - n6, n2 + n7, n - n6 + n5, n2 + n7);
        g.drawLine(n + n6, n2 + n7, n + n6 + n5, n2 + n7);
    }

}

/*
 * Draws every battlefield unit of the battle view onto a MIDP Graphics context in two passes:
 * units of type 6 first, then all other types on top of them. Each unit's world position is turned
 * into a view position relative to the camera. A sprite set is then chosen from the unit's type,
 * its facing reduced to four values, its animation frame and its moving or attacking flags. Health
 * bars, hit markers, selection brackets, a mission marker and attack lines toward one shared
 * target are drawn alongside. All unit data lives in parallel static arrays indexed by unit
 * number, so every array must hold at least unitCount entries before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleEngine extends GameBase {

    /**
     * One pixel more than metric 3 of HUD sprite 442. The playable view below is the screen height
     * minus this strip, and viewWidth is the full screen width.
     */
    public static final int hudHeight = 1 + SpriteSheet.getFrameMetric(442, 3);
    public static final int viewWidth = GameBase.screenWidth;
    public static final int viewHeight = GameBase.screenHeight - hudHeight;
    public static int frameCount;
    private static final int[] lookupTable;
    // Per unit type: index 2 holds the maximum hit points
    private static final byte[][] unitTypeStats;
    /**
     * Indexed by a unit's unitStats[i][0]; the attack sprites show only while the unit's action
     * timer is more than 100 above... below this duration, see the threshold check.
     */
    private static final short[] actionDurations;
    /**
     * When this equals 3, unit 0 gets a small filled square on its body in the second pass.
     */
    public static byte missionType;
    /**
     * When true, most body sprites are skipped, units in state 17 or 18 lose their base sprite,
     * and attacking units get an attack line to the target instead of their weapon sprites.
     */
    private static boolean overviewMode;
    /**
     * World coordinates of the single target that every attack line points at; the same point is
     * used for each attacking unit.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Compared with the loop index, so only the unit with this index gets corner brackets; a value
     * outside 0..unitCount-1 marks none.
     */
    private static byte selectedUnit;
    /**
     * Upper bound for both drawing loops; each per-unit array is read at indices 0 to unitCount-1.
     */
    private static byte unitCount;
    private static byte[] unitStates;
    /**
     * World x of each unit; the view x is unitX - cameraPos[0] + viewWidth/2.
     */
    private static int[] unitX;
    private static int[] unitY;
    // Per unit: index 0 selects the action duration, index 2 holds the current hit points
    private static byte[][] unitStats;
    /**
     * Selects the row of unitTypeStats for the maximum hit points and the sprite set; type 6 is
     * drawn only in the first pass, every other type only in the second.
     */
    private static byte[] unitTypes;
    /**
     * Values 1 and 4 draw the full unit; 2, 3 and 5 draw reduced images; any other value draws
     * nothing for that unit.
     */
    private static byte[] unitConditions;
    /**
     * A value of 1 shows the health bar, but only while hitTimers for the unit is not above zero.
     */
    private static byte[] healthBarShown;
    private static boolean[] unitAttacking;
    /**
     * Reduced to four facings: below 1 gives 0, 1 to 3 gives 1, exactly 4 gives 2, above 4 gives
     * 3.
     */
    private static byte[] unitDirections;
    /**
     * Compared with actionDurations minus 100; the weapon sprites and attack line appear only
     * while this is larger.
     */
    private static int[] actionTimers;
    /**
     * Above zero, the two hit-marker sprites replace the health bar.
     */
    private static int[] hitTimers;
    /**
     * When set, the base and some other sprite indices are advanced by the animation frame.
     */
    private static boolean[] unitMoving;
    /**
     * When set, one of three overlay sprites, 95 to 97, is drawn at the unit, chosen by
     * overlayFrames modulo 3.
     */
    private static boolean[] overlayActive;
    /**
     * Second pass only: 0 fills the bar with one fixed colour, any other value picks the colour
     * from the remaining share of hit points.
     */
    private static byte[] healthBarModes;
    /**
     * Read modulo 2, 3 or 4 depending on the sprite, so its cycle length is chosen by each drawing
     * rule rather than stored here.
     */
    private static byte[] animFrames;
    private static byte[] overlayFrames;
    /**
     * Index 0 is the camera x, index 1 the camera y, in world coordinates; the camera point maps
     * to the centre of the view.
     */
    private static int[] cameraPos;

    /**
     * Draws all units in two loops over the same arrays, type 6 first so that every other type
     * lands over it. For each unit, conditions 2, 3 and 5 get short fixed drawings; conditions 1
     * and 4 choose sprite indices from facing, type and animation, then draw shadow, health bar or
     * hit marker, body layers, selection brackets and weapon effects in a fixed order, since later
     * draws cover earlier ones.
     */
    private static void drawUnits2(Graphics g) {
        // Units of type 6 are drawn first, all other units on top of them
        for (int i = unitCount - 1; i > -1; i--) {
            if (unitTypes[i] == 6) {
                // Example: unitX 100, cameraPos[0] 80 and a view width of 128 give 100 - 80 + 64 =
                // 84.
                int x = unitX[i] - cameraPos[0] + (viewWidth >> 1) + 0;
                int y = unitY[i] - cameraPos[1] + (viewHeight >> 1) + 0;
                // Units that isOnScreen rejects with the argument 15 are skipped entirely,
                // including their bars and attack lines.
                if (isOnScreen(x, y, 15)) {
                    // Condition 2 draws the base sprite 274, then two copies of an animated
                    // sprite, 91 to 94 by frame modulo 4, shifted three pixels left-up and
                    // right-down.
                    if (unitConditions[i] == 2) {
                        if (overviewMode) {
                            // In overview mode units in state 17 or 18 lose the base sprite, but
                            // the animated copies below are still drawn.
                            if (unitStates[i] != 17 && unitStates[i] != 18) {
                                SpriteSheet.draw(x, y, 274, g);
                            }
                        } else {
                            SpriteSheet.draw(x, y, 274, g);
                        }
                        final int spr = 91 + animFrames[i] % 4;
                        SpriteSheet.draw(x + 3, y + 2, spr, g);
                        SpriteSheet.draw(x - 3, y - 2, spr, g);
                    } else if (unitConditions[i] == 3) {
                        if (overviewMode) {
                            if (unitStates[i] != 17 && unitStates[i] != 18) {
                                SpriteSheet.draw(x, y, 274, g);
                            }
                        } else {
                            SpriteSheet.draw(x, y, 274, g);
                        }
                    } else if (unitConditions[i] == 5) {
                        if (overviewMode) {
                            if (unitStates[i] != 17 && unitStates[i] != 18) {
                                SpriteSheet.draw(x, y, 274, g);
                                SpriteSheet.draw(x, y, 101, g);
                            }
                        } else {
                            SpriteSheet.draw(x, y, 274, g);
                            SpriteSheet.draw(x, y, 101, g);
                        }
                    } else if (unitConditions[i] == 1 || unitConditions[i] == 4) {
                        int bodySprite = -1;
                        int spareX = 0;
                        int spareY = 0;
                        int backSprite = -1;
                        int frontSprite = -1;
                        int spareLayer = 0;
                        // Example: direction 6 gives facing 3, direction 2 gives facing 1,
                        // direction 0 or negative gives facing 0.
                        int facing = unitDirections[i] < 1 ? 0 : (unitDirections[i] < 4 ? 1 : (unitDirections[i] > 4 ? 3 : 2));
                        switch (facing) {
                            case 0:
                                bodySprite = 270;
                                frontSprite = 279;
                                backSprite = 280;
                                break;
                            case 1:
                                bodySprite = 272;
                                frontSprite = 282;
                                backSprite = 281;
                                break;
                            case 2:
                                bodySprite = 266;
                                frontSprite = 275;
                                backSprite = 276;
                                break;
                            case 3:
                                bodySprite = 268;
                                frontSprite = 278;
                                backSprite = 277;
                                break;
                            default:
                                break;
                        }
                        // Type 6 stands on the base sprite, so its body is lifted by half of
                        // metric 5 of sprite 274.
                        final int bodyY = y - (SpriteSheet.getFrameMetric(274, 5) >> 1);
                        if (overviewMode) {
                            if (unitStates[i] != 17 && unitStates[i] != 18) {
                                SpriteSheet.draw(x, bodyY, bodySprite, g);
                            }
                        } else {
                            SpriteSheet.draw(x, bodyY, bodySprite, g);
                        }
                        // In this pass the overlay is drawn after the body, so it lies on top; the
                        // second pass draws it before the body.
                        if (overlayActive[i]) {
                            SpriteSheet.draw(x, bodyY, 95 + overlayFrames[i] % 3, g);
                        }
                        // While a hit timer runs, the bar is replaced by sprites 98 and 99, 12
                        // pixels above the body.
                        if (hitTimers[i] > 0) {
                            SpriteSheet.draw(x, bodyY - 12, 98, g);
                            SpriteSheet.draw(x, bodyY - 12, 99, g);
                        } else if (healthBarShown[i] == 1) {
                            g.setColor(0);
                            byte maxHp = unitTypeStats[unitTypes[i]][2];
                            byte hp = unitStats[i][2];
                            final int barY = bodyY - 12;
                            // Outline is 12 by 2 pixels, centred on x, 12 pixels above the body;
                            // maxHp must be nonzero or the divisions below throw
                            // ArithmeticException.
                            g.drawRect(x - 6, barY, 12, 2);
                            // The share of hit points left in 16.16 fixed point, times 100. With
                            // maxHp 40: hp 40 gives 100, hp 20 gives 50.
                            int percent = (hp << 16) / maxHp * 100 >> 16;
                            // Exactly 80 percent falls to the middle colour and exactly 60 to the
                            // last one.
                            if (percent > 80) {
                                g.setColor(3394611);
                            } else if (percent > 60) {
                                g.setColor(16752640);
                            } else {
                                g.setColor(15220480);
                            }
                            // Fill width is the same share of 11 pixels, truncated. With maxHp 40
                            // and hp 20: (20 << 16) / 40 = 32768, times 11 is 360448, shifted
                            // right by 16 gives 5; full hp gives 11, which fills the outline's
                            // inside.
                            g.fillRect(x - 6 + 1, barY + 1, (hp << 16) / maxHp * 11 >> 16, 1);
                        }
                        // Outside overview mode the base and body are drawn again after the
                        // overlay and bar, so they lie over them.
                        if (!overviewMode) {
                            SpriteSheet.draw(x, bodyY, 274, g);
                            SpriteSheet.draw(x, bodyY, bodySprite, g);
                            // Bracket box is 12 by 12, centred on the body position.
                            if (selectedUnit == i) {
                                g.setColor(16752640);
                                drawCornerBrackets(x, bodyY, 12, 12, g);
                            }
                        }
                        if (unitAttacking[i]) {
                            // Example: a duration of 600 gives threshold 500, so a timer of 550
                            // shows the weapon sprites and 450 does not.
                            final int threshold = actionDurations[unitStats[i][0]] - 100;
                            if (actionTimers[i] > threshold) {
                                if (!overviewMode) {
                                    if (backSprite != -1) {
                                        SpriteSheet.draw(x, bodyY, backSprite, g);
                                    }
                                    if (frontSprite != -1) {
                                        SpriteSheet.draw(x, bodyY, frontSprite, g);
                                    }
                                }
                                if (overviewMode && actionTimers[i] > threshold) {
                                    final int targetScreenX = targetX - cameraPos[0] + (viewWidth >> 1) + 0;
                                    final int targetScreenY = targetY - cameraPos[1] + (viewHeight >> 1) + 0;
                                    g.setColor(7196150);
                                    int angleOffset = 0;
                                    int angle;
                                    // Picks an angle from where the target lies: right and below
                                    // gives -45, right and above 45, left and above -225; every
                                    // other case, including equal x or y, gives -135.
                                    if (targetX > unitX[i] && targetY > unitY[i]) {
                                        angle = -45;
                                    } else if (targetX > unitX[i] && targetY < unitY[i]) {
                                        angle = 45;
                                    } else if (targetX < unitX[i] && targetY < unitY[i]) {
                                        angle = -225;
                                    } else {
                                        angle = -135;
                                    }
                                    // The line runs from the unit's body to the target's view
                                    // position, converted the same way as unit positions.
                                    drawAttackLine(x, bodyY, targetScreenX, targetScreenY, 6, angle, bodyY / 4, g);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Second pass: every type except 6, drawn over the first pass.
        for (int i = unitCount - 1; i > -1; i--) {
            if (unitTypes[i] != 6) {
                int x = unitX[i] - cameraPos[0] + (viewWidth >> 1) + 0;
                int y = unitY[i] - cameraPos[1] + (viewHeight >> 1) + 0;
                if (isOnScreen(x, y, 15)) {
                    // Condition 2 here draws only the two shifted animated sprites, without a
                    // base.
                    if (unitConditions[i] == 2) {
                        final int spr = 91 + animFrames[i] % 4;
                        SpriteSheet.draw(x + 3, y + 2, spr, g);
                        SpriteSheet.draw(x - 3, y - 2, spr, g);
                    } else if (unitConditions[i] == 3) {
                        // Condition 3 draws nothing for types 2 and 3, sprite 108 for types 5 and
                        // 7, and sprite 103 for all others.
                        switch (unitTypes[i]) {
                            case 2:
                            case 3:
                                break;
                            case 5:
                            case 7:
                                SpriteSheet.draw(x, y, 108, g);
                                break;
                            default:
                                SpriteSheet.draw(x, y, 103, g);
                                break;
                        }
                    } else if (unitConditions[i] == 5) {
                        SpriteSheet.draw(x, y, 101, g);
                    } else if (unitConditions[i] == 1 || unitConditions[i] == 4) {
                        // The overlay goes first here, so body layers drawn later cover it.
                        if (overlayActive[i]) {
                            SpriteSheet.draw(x, y, 95 + overlayFrames[i] % 3, g);
                        }
                        // Each sprite role stays -1 when a type or facing has no such layer, and
                        // every draw below skips a -1 index.
                        int bodySprite = -1;
                        int baseExtraSprite = -1;
                        int baseSprite = -1;
                        int backSprite = -1;
                        int frontSprite = -1;
                        int fireSprite = -1;
                        int flashSprite = -1;
                        int attachedSprite = -1;
                        final int facing = unitDirections[i] < 1 ? 0 : (unitDirections[i] < 4 ? 1 : (unitDirections[i] > 4 ? 3 : 2));
                        // Accumulates the height used to lift the body: bodyY ends as y minus half
                        // of this value.
                        int spriteHeight = 0;
                        // Vertical offset below y for the shadow sprite 109.
                        int shadowOffset = 0;
                        // When false, the back layer is drawn after body and front instead of
                        // before them.
                        boolean backBeforeBody = true;
                        int spareOffset = 0;
                        // Set when the attached sprite has already been drawn during sprite
                        // selection, so it is not drawn a second time.
                        boolean attachedDrawn = false;
                        switch (unitTypes[i]) {
                            case 0:
                            case 1:
                                // Types 0 and 1 share the animation rules below; type 1 never gets
                                // a fire sprite, and both get a base-extra sprite only in facings
                                // 0 and 2.
                                if (unitTypes[i] == 0) {
                                    switch (facing) {
                                        case 0:
                                            bodySprite = 285;
                                            baseSprite = 307;
                                            baseExtraSprite = 304;
                                            frontSprite = 291;
                                            flashSprite = 317;
                                            fireSprite = 318;
                                            attachedSprite = -1;
                                            break;
                                        case 1:
                                            bodySprite = 286;
                                            baseSprite = 310;
                                            frontSprite = 293;
                                            flashSprite = 319;
                                            fireSprite = 320;
                                            attachedSprite = -1;
                                            break;
                                        case 2:
                                            bodySprite = 283;
                                            baseSprite = 298;
                                            baseExtraSprite = 295;
                                            frontSprite = 287;
                                            flashSprite = 313;
                                            fireSprite = 314;
                                            attachedSprite = -1;
                                            break;
                                        case 3:
                                            bodySprite = 284;
                                            baseSprite = 301;
                                            frontSprite = 289;
                                            flashSprite = 315;
                                            fireSprite = 316;
                                            attachedSprite = -1;
                                            break;
                                    }
                                    shadowOffset = 2;
                                } else {
                                    switch (facing) {
                                        case 0:
                                            bodySprite = 325;
                                            baseSprite = 352;
                                            baseExtraSprite = 349;
                                            frontSprite = 335;
                                            flashSprite = 360;
                                            attachedSprite = -1;
                                            break;
                                        case 1:
                                            bodySprite = 327;
                                            baseSprite = 355;
                                            frontSprite = 337;
                                            flashSprite = 361;
                                            attachedSprite = -1;
                                            break;
                                        case 2:
                                            bodySprite = 321;
                                            baseSprite = 343;
                                            baseExtraSprite = 340;
                                            frontSprite = 329;
                                            flashSprite = 358;
                                            attachedSprite = -1;
                                            break;
                                        case 3:
                                            bodySprite = 323;
                                            baseSprite = 346;
                                            frontSprite = 332;
                                            flashSprite = 359;
                                            attachedSprite = -1;
                                            break;
                                    }
                                    shadowOffset = 3;
                                }
                                // Base offsets by frame: frames 0, 1, 2, 3 give 0, 1, 2, 1.
                                // Base-extra is advanced only in facings 0 and 2, because in the
                                // other facings it is -1 and advancing it would turn the skip
                                // marker into a real index.
                                if (unitMoving[i]) {
                                    if (unitTypes[i] != 0) {
                                        // Type 1's front layer alternates between two sprites on
                                        // even and odd frames.
                                        frontSprite += (animFrames[i] % 2);
                                    }
                                    if (animFrames[i] == 3) {
                                        if (facing == 0 || facing == 2) {
                                            baseExtraSprite++;
                                        }
                                        baseSprite++;
                                    } else {
                                        if (facing == 0 || facing == 2) {
                                            baseExtraSprite += (animFrames[i] % 3);
                                        }
                                        baseSprite += (animFrames[i] % 3);
                                    }
                                }
                                break;
                            case 2:
                                // Type 2 has a back layer only in facings 0 and 2 and shifts two
                                // pixels sideways in facings 1 and 2.
                                switch (facing) {
                                    case 0:
                                        bodySprite = 240;
                                        baseSprite = 255;
                                        baseExtraSprite = 254;
                                        backSprite = 245;
                                        flashSprite = 263;
                                        fireSprite = 262;
                                        attachedSprite = 248;
                                        break;
                                    case 1:
                                        bodySprite = 242;
                                        baseSprite = 256;
                                        baseExtraSprite = 257;
                                        flashSprite = 264;
                                        fireSprite = 265;
                                        attachedSprite = 249;
                                        x += 2;
                                        break;
                                    case 2:
                                        bodySprite = 236;
                                        baseSprite = 251;
                                        baseExtraSprite = 250;
                                        backSprite = 244;
                                        flashSprite = 259;
                                        fireSprite = 258;
                                        attachedSprite = 246;
                                        x -= 2;
                                        break;
                                    case 3:
                                        bodySprite = 238;
                                        baseSprite = 252;
                                        baseExtraSprite = 253;
                                        flashSprite = 260;
                                        fireSprite = 261;
                                        attachedSprite = 247;
                                        break;
                                }
                                // Type 2 lifts the body by the base height plus, later, the body
                                // height; the attached sprite is drawn right away at y minus half
                                // of that same sum, below everything drawn afterwards.
                                spriteHeight = SpriteSheet.getFrameMetric(baseSprite, 3);
                                attachedDrawn = true;
                                SpriteSheet.draw(x, y - (SpriteSheet.getFrameMetric(bodySprite, 3) + spriteHeight >> 1), attachedSprite, g);
                                // On odd frames while moving, type 2 shows no base layers at all.
                                if (unitMoving[i] && animFrames[i] % 2 != 0) {
                                    baseSprite = -1;
                                    baseExtraSprite = -1;
                                }
                                break;
                            case 3:
                                switch (facing) {
                                    case 0:
                                        bodySprite = 194;
                                        baseSprite = 217;
                                        baseExtraSprite = 214;
                                        backSprite = 227;
                                        flashSprite = 233;
                                        fireSprite = 232;
                                        break;
                                    case 1:
                                        bodySprite = 198;
                                        baseSprite = 220;
                                        baseExtraSprite = 223;
                                        flashSprite = 234;
                                        fireSprite = 235;
                                        x += 2;
                                        break;
                                    case 2:
                                        bodySprite = 186;
                                        baseSprite = 205;
                                        baseExtraSprite = 202;
                                        backSprite = 226;
                                        flashSprite = 229;
                                        fireSprite = 228;
                                        x -= 2;
                                        break;
                                    case 3:
                                        bodySprite = 190;
                                        baseSprite = 208;
                                        baseExtraSprite = 211;
                                        flashSprite = 230;
                                        fireSprite = 231;
                                        break;
                                }
                                // Odd frames advance body, base and base-extra by one; even frames
                                // add the frame modulo 3, so frames 0 and 2 give 0 and 2.
                                if (unitMoving[i]) {
                                    if (animFrames[i] % 2 != 0) {
                                        bodySprite++;
                                        baseSprite++;
                                        baseExtraSprite++;
                                    } else {
                                        bodySprite += (animFrames[i] % 3);
                                        baseSprite += (animFrames[i] % 3);
                                        baseExtraSprite += (animFrames[i] % 3);
                                    }
                                }
                                // Type 3 has a base-extra sprite in all four facings, so advancing
                                // it never touches a -1 marker.
                                shadowOffset = 5;
                                break;
                            case 4:
                                // Type 4 draws only base, body and flash; every other layer stays
                                // -1.
                                switch (facing) {
                                    case 0:
                                        bodySprite = 366;
                                        baseSprite = 372;
                                        baseExtraSprite = -1;
                                        flashSprite = 376;
                                        attachedSprite = -1;
                                        frontSprite = -1;
                                        break;
                                    case 1:
                                        bodySprite = 368;
                                        baseSprite = 373;
                                        backSprite = -1;
                                        flashSprite = 377;
                                        fireSprite = -1;
                                        attachedSprite = -1;
                                        frontSprite = -1;
                                        break;
                                    case 2:
                                        bodySprite = 362;
                                        baseSprite = 370;
                                        baseExtraSprite = -1;
                                        backSprite = -1;
                                        flashSprite = 374;
                                        fireSprite = -1;
                                        attachedSprite = -1;
                                        frontSprite = -1;
                                        break;
                                    case 3:
                                        bodySprite = 364;
                                        baseSprite = 371;
                                        backSprite = -1;
                                        flashSprite = 375;
                                        fireSprite = -1;
                                        attachedSprite = -1;
                                        frontSprite = -1;
                                        break;
                                }
                                shadowOffset = 4;
                                // Type 4 draws its body before its back layer, though its back
                                // layer is always -1.
                                backBeforeBody = false;
                                break;
                            case 5:
                                // Type 5 ignores facing and uses one fixed sprite set.
                                bodySprite = 415;
                                attachedSprite = 416;
                                baseSprite = 419;
                                backSprite = 421;
                                frontSprite = 388;
                                // Type 5's lift starts from metric 5 of its base sprite, unlike
                                // the metric 3 used for body heights.
                                spriteHeight = SpriteSheet.getFrameMetric(419, 5);
                                // While attacking, back and front swap to their attack images and
                                // the flash alternates between 418 and 419 on even and odd frames.
                                if (unitAttacking[i]) {
                                    backSprite = 422;
                                    frontSprite = 423;
                                    flashSprite = 418 + animFrames[i] % 2;
                                }
                                break;
                            case 7:
                                switch (facing) {
                                    case 0:
                                        bodySprite = 386;
                                        attachedSprite = 384;
                                        baseSprite = 394;
                                        baseExtraSprite = 397;
                                        backSprite = 421;
                                        frontSprite = 388;
                                        break;
                                    case 1:
                                        bodySprite = 391;
                                        attachedSprite = 385;
                                        baseSprite = 381;
                                        flashSprite = 420;
                                        frontSprite = 426;
                                        backSprite = 425;
                                        break;
                                    case 2:
                                        bodySprite = 387;
                                        attachedSprite = 390;
                                        baseSprite = 399;
                                        baseExtraSprite = 402;
                                        flashSprite = 393;
                                        backSprite = 421;
                                        frontSprite = 388;
                                        break;
                                    case 3:
                                        bodySprite = 392;
                                        attachedSprite = 389;
                                        baseSprite = 378;
                                        frontSprite = 424;
                                        backSprite = 427;
                                        break;
                                }
                                // In facings 0 and 2, odd frames advance the base and hide
                                // base-extra; even frames add frame modulo 2, which is zero.
                                // Facings 1 and 3 use the three-step base cycle.
                                if (unitMoving[i]) {
                                    if (facing == 0 || facing == 2) {
                                        if (animFrames[i] % 2 != 0) {
                                            baseSprite++;
                                            baseExtraSprite = -1;
                                        } else {
                                            baseSprite += (animFrames[i] % 2);
                                            baseExtraSprite += (animFrames[i] % 2);
                                        }
                                    } else {
                                        baseSprite += (animFrames[i] % 3);
                                    }
                                }
                                // Attacking type 7 units lose their back layer in every facing
                                // except 0.
                                if (unitAttacking[i] && facing != 0) {
                                    backSprite = -1;
                                }
                                shadowOffset = 4;
                                // Adds 4 to the lift, so type 7's body sits two pixels higher than
                                // its body height alone would give.
                                spriteHeight += 4;
                                break;
                            case 8:
                                bodySprite = 404;
                                baseSprite = 413;
                                baseExtraSprite = 410;
                                backSprite = 405;
                                attachedSprite = 407;
                                // Moving type 8 alternates base and base-extra by frame parity;
                                // back and attached alternate too, but only when not attacking.
                                if (unitMoving[i]) {
                                    baseSprite = 413 + (animFrames[i] % 2);
                                    baseExtraSprite = 410 + (animFrames[i] % 2);
                                    if (!unitAttacking[i]) {
                                        backSprite = 405 + (animFrames[i] % 2);
                                        attachedSprite = 407 + (animFrames[i] % 2);
                                    }
                                }
                                // Attacking on even frames moves back and attached two sprites on.
                                // Example: moving, attacking, frame 2 gives back 407 and attached
                                // 409.
                                if (unitAttacking[i] && animFrames[i] % 2 == 0) {
                                    backSprite += 2;
                                    attachedSprite += 2;
                                }
                                shadowOffset = 1;
                                break;
                            default:
                                break;
                        }
                        // Types 5 and 2 get no shadow sprite.
                        if (unitTypes[i] != 6 && unitTypes[i] != 5 && unitTypes[i] != 2) {
                            SpriteSheet.draw(x, y + shadowOffset, 109, g);
                        }
                        if (unitTypes[i] != 6) {
                            spriteHeight += SpriteSheet.getFrameMetric(bodySprite, 3);
                        }
                        // Worked: type 0 with body metric 10 gives bodyY = y - 5.
                        final int bodyY = y - (spriteHeight >> 1);
                        if (hitTimers[i] > 0) {
                            SpriteSheet.draw(x, bodyY - 12, 98, g);
                            SpriteSheet.draw(x, bodyY - 12, 99, g);
                        } else if (healthBarShown[i] == 1) {
                            g.setColor(0);
                            byte maxHp = unitTypeStats[unitTypes[i]][2];
                            byte hp = unitStats[i][2];
                            // Outline here is 3 pixels tall, one more than in the first pass, and
                            // the fill below is 2 pixels tall.
                            g.drawRect(x - 6, bodyY - 12, 12, 3);
                            if (healthBarModes[i] == 0) {
                                g.setColor(7196150);
                            } else {
                                // the same share as in the first pass
                                int percent = (hp << 16) / maxHp * 100 >> 16;
                                if (percent > 80) {
                                    g.setColor(3394611);
                                } else if (percent > 60) {
                                    g.setColor(16752640);
                                } else {
                                    g.setColor(15220480);
                                }
                            }
                            g.fillRect(x - 6 + 1, bodyY - 12 + 1, (hp << 16) / maxHp * 11 >> 16, 2);
                        }
                        // Layer order outside overview mode: base, base-extra, then back, body,
                        // front (or body, front, back), then the attached sprite, brackets and
                        // mission marker.
                        if (!overviewMode) {
                            if (baseSprite != -1) {
                                SpriteSheet.draw(x, bodyY, baseSprite, g);
                            }
                            if (baseExtraSprite != -1) {
                                SpriteSheet.draw(x, bodyY, baseExtraSprite, g);
                            }
                            if (backBeforeBody) {
                                if (backSprite != -1) {
                                    SpriteSheet.draw(x, bodyY, backSprite, g);
                                }
                                SpriteSheet.draw(x, bodyY, bodySprite, g);
                                if (frontSprite != -1) {
                                    SpriteSheet.draw(x, bodyY, frontSprite, g);
                                }
                            } else {
                                SpriteSheet.draw(x, bodyY, bodySprite, g);
                                if (frontSprite != -1) {
                                    SpriteSheet.draw(x, bodyY, frontSprite, g);
                                }
                                if (backSprite != -1) {
                                    SpriteSheet.draw(x, bodyY, backSprite, g);
                                }
                            }
                            if (attachedSprite != -1 && !attachedDrawn) {
                                SpriteSheet.draw(x, bodyY, attachedSprite, g);
                            }
                            if (selectedUnit == i) {
                                g.setColor(16752640);
                                drawCornerBrackets(x, bodyY, 12, 12, g);
                            }
                            // The 4 by 4 square starts two pixels left of x, with its top edge at
                            // the body position.
                            if (missionType == 3 && i == 0) {
                                g.setColor(3394611);
                                g.fillRect(x - 2, bodyY, 4, 4);
                            }
                        }
                        // Type 8 never draws weapon sprites or an attack line.
                        if (unitAttacking[i] && unitTypes[i] != 8) {
                            final int threshold = actionDurations[unitStats[i][0]] - 100;
                            // Type 5 draws its fire and flash whenever it is attacking, whatever
                            // the timer says.
                            if (actionTimers[i] > threshold || unitTypes[i] == 5) {
                                if (fireSprite != -1) {
                                    SpriteSheet.draw(x, bodyY, fireSprite, g);
                                }
                                if (flashSprite != -1) {
                                    SpriteSheet.draw(x, bodyY, flashSprite, g);
                                }
                                // Even for type 5 the attack line still needs the timer above the
                                // threshold.
                                if ((unitTypes[i] == 5 || unitTypes[i] == 6 && overviewMode) && actionTimers[i] > threshold) {
                                    final int targetScreenX = targetX - cameraPos[0] + (viewWidth >> 1) + 0;
                                    final int targetScreenY = targetY - cameraPos[1] + (viewHeight >> 1) + 0;
                                    g.setColor(7196150);
                                    int angleOffset = 0;
                                    int angle;
                                    // Same quadrant choice as in the first pass.
                                    if (targetX > unitX[i] && targetY > unitY[i]) {
                                        angle = -45;
                                    } else if (targetX > unitX[i] && targetY < unitY[i]) {
                                        angle = 45;
                                    } else if (targetX < unitX[i] && targetY < unitY[i]) {
                                        angle = -225;
                                    } else {
                                        angle = -135;
                                    }
                                    drawAttackLine(x, bodyY, targetScreenX, targetScreenY, 6, angle, bodyY / 4, g);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws four corner brackets around a box centred near (x, y), with arms w/8 long. Example
     * with w and h 12: size 1, hw and hh 6, cx = x, cy = y; the corners sit at x - 6 and x + 7
     * horizontally and y - 6 and y + 6 vertically. Only w sets the arm length.
     */
    private static void drawCornerBrackets(final int x, final int y, final int w, final int h, final Graphics g) {
        final int size = w >> 3;
        final int hw = w >> 1;
        final int hh = h >> 1;
        // The shifts of half an arm keep the box centred; with an arm of 1 the half-arm is 0 and
        // the box extends one pixel further right.
        final int cx = x - (size >> 1);
        final int cy = y + (size >> 1);
        // Top edge: one short horizontal arm at each corner, the right one ending at cx + hw +
        // size.
        g.drawLine(cx - hw, cy - hh, cx - hw + size, cy - hh);
        g.drawLine(cx + hw, cy - hh, cx + hw + size, cy - hh);
        // Left and right top arms run downward from the top edge.
        g.drawLine(cx - hw, cy - hh, cx - hw, cy - hh + size);
        g.drawLine(cx + hw + size, cy - hh, cx + hw + size, cy - hh + size);
        // Bottom vertical arms end on the bottom edge.
        g.drawLine(cx - hw, cy + hh - size, cx - hw, cy + hh);
        g.drawLine(cx + hw + size, cy + hh - size, cx + hw + size, cy + hh);
        // Bottom horizontal arms mirror the top ones.
        g.drawLine(cx - hw, cy + hh, cx - hw + size, cy + hh);
        g.drawLine(cx + hw, cy + hh, cx + hw + size, cy + hh);
    }
}

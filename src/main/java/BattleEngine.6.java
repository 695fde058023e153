/*
 * Draws the player's unit, its spell effects and the map markers. It also handles level exit and
 * unit removal, all on static state that every method shares. World pixels become screen pixels by
 * subtracting viewOffset and adding half the screen size, the same sum repeated in drawUnit,
 * drawValue and drawEffects. Units live in parallel arrays indexed 0 to blipCount inclusive, and
 * removeUnit keeps them packed by moving the last slot into the freed one. setMode assigns the
 * mode, runs initLevel and then drops the world, which createObjects rebuilds from the map arrays;
 * exitLevel writes progress into GameCore's save slots and chooses the next screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BattleEngine extends GameBase {
	// 常量定义
	private static final int CURSOR_RANGE = 300;

	// 显示相关
	public static final int BASE_SPEED = 1 + Sprites.lookup(442, 3);
	public static final int screenWidth = GameBase.canvasWidth;
	/**
	 * The playable height leaves out BASE_SPEED pixels at the bottom of the canvas.
	 */
	public static final int screenHeight = GameBase.canvasHeight - BASE_SPEED;
	/**
	 * Holds half of screenWidth, not half of any height.
	 */
	public static final int HALF_HEIGHT = screenWidth >> 1;

	public static int frameCount = 0;

	// 游戏逻辑常量
	public static final int ROW_CAPACITY = 0 + Sprites.lookup(442, 2) + Sprites.lookup(444, 2);

	public static final int fontHeight;
	/**
	 * Used as the horizontal step between digits in drawValue and to centre the banner value in
	 * drawUnit.
	 */
	public static final int charWidth;

	/**
	 * Indexed by activeUnitType; drawUnit compares cooldown against an entry minus CURSOR_RANGE,
	 * and minus 100, to decide which overlays to draw.
	 */
	private static final int[] ITEM_PRICES;
	/**
	 * Indexed by activeSpell; drawUnit divides an entry by 2, 16 or 32 to scale frameStepTimer and
	 * currentHitpoints into ring sizes and angles.
	 */
	private static final int[] STEP_DELAYS;
	/**
	 * One row per unit type; removeUnit doubles column 2 and uses it as a percentage threshold.
	 */
	private static final byte[][] unitStats;

	public static int keyFlags;
	public static byte currentMode;
	public static boolean hasStarted;
	public static byte difficulty;
	public static boolean hasBonusSlot;
	private static boolean hasTrigger;
	public static boolean isPaused;
	public static boolean isEnabled;

	private static MapListener world;

	private static byte[] mapTiles;
	private static byte[] mapFlags;
	private static boolean hasOverlay;
	private static byte mapWidth;
	private static byte mapHeight;

	private static int cameraX;
	private static int cameraY;
	private static byte facing;
	public static byte lastX;
	public static byte lastY;
	public static byte directionX;

	public static byte energy;
	public static short score;

	private static byte lastX2;

	/**
	 * 99 means no spell; resetState sets it back to 99, and drawUnit only reacts to 0, 3, 4, 5, 6
	 * and 7.
	 */
	private static byte activeSpell;
	private static byte activeSpellFlag;

	public static byte[] heroStats;

	public static byte activeUnitType;
	/**
	 * Index into the unit arrays, or 99 when there is no target; attackStep uses the same 99
	 * marker.
	 */
	private static byte moveStep;
	private static byte attackStep;
	private static byte actionCost;
	private static int cooldown;

	private static boolean flagWalking;
	private static boolean flagAttacking;

	private static byte animFrame2;

	private static int frameStepTimer;

	private static int cooldown2;

	private static byte powerTicks;
	private static int bannerTimer;
	private static byte alertPhase;

	private static int chargeTimer;

	private static int currentHitpoints;

	/**
	 * Highest used unit index rather than a count; loops run from 0 through blipCount inclusive.
	 */
	private static byte blipCount;

	private static byte[] entityIds;
	private static int[] enemyPixelX;
	private static int[] enemyPixelY;
	private static int[] enemyTargetX;
	private static int[] enemyTargetY;
    private static byte[] blipColumns;
	private static byte[] blipRows;
	private static byte[][] enemyRoutes;
	private static byte[] unitType;
	private static byte[] blipTypes;
	private static byte[] entityVisible;
	private static byte[] entityLayers;

	private static byte[] enemyTimers;

	private static byte[] enemyDirection;
	private static byte[] enemyPhase;
	private static boolean[] entityActive;
	private static byte[] unitFacing;
	private static int[] enemyRespawnDelay;
    private static int[] attackTimer;

	private static boolean[] enemyFrozen;
	private static boolean[] entityIsNpc;

	private static byte[] barStyle;
	private static boolean[] enemyAlive;
	private static byte[] entityHealth;
	private static byte[][] entityMasks;
	private static byte[][] entityMaskValues;
	private static int[] pathIndex;
	private static byte[] entityHeadIcons;
	private static byte[] entityStartX;
	private static byte[] entityStartY;

	private static byte[] entityWidths;
	private static byte[] entityHeights;
	private static int[] entityTargets;

	private static byte[] animFrame;

	private static int[] entityPaths;
	private static byte[] ageCounter;

	public static int distanceWalked;
	public static byte backdropStyle;
	private static Random random;

	/**
	 * World pixel that appears at the centre of the screen, with x in slot 0 and y in slot 1.
	 */
	private static int[] viewOffset;
	private static byte[] distanceToPlayer;
	private static byte cursorCol;
	private static byte cursorRow;
	private static Model alliedPoints;
	private static Model hostilePoints;
	private static Model ambientPlayer;

	private static int flagCount;

	private static byte[] spellTypes;
	private static boolean[] flagSet;
	private static boolean[] blockedTiles;
	private static boolean[] flagDone;
	private static byte[] flagKind;
	private static byte[] flagX;
	private static byte[] flagY;
	private static byte[] probeDx;
	private static byte[] probeDy;
	private static byte[][] spellScripts;

	private static byte animTick;

	private static void drawUnit(Graphics graphics) {
		// Example: cameraX 100, viewOffset[0] 80 and screenWidth 176 give 100 - 80 + 88 = 108 on
		// screen.
		int sx = cameraX - viewOffset[0] + ((screenWidth) >> 1) + 0;
		int sy = cameraY - viewOffset[1] + ((screenHeight) >> 1) + 0;

		// In mode 8 with unit type 99 a marker is drawn at world point (186, 306), but only when
		// isInBounds accepts it with margin 15.
		if (currentMode == 8 && activeUnitType == 99) {
			int markX = 186 - viewOffset[0] + ((screenWidth) >> 1) + 0;
			int markY = 306 - viewOffset[1] + ((screenHeight) >> 1) + 0;

			if (isInBounds(markX, markY, 15)) {
				Sprites.drawSprite(markX, markY, 157, graphics);
			}
		}

		// -1 marks a layer with no sprite; later steps skip armLeft, armRight, roofTop and
		// generator while they are still -1.
		int body = -1;

		int generator = -1;

		int roofTop = -1;

		int armLeft = -1;

		int armRight = -1;
		// Lifts the spell effects and every body layer 2 pixels above the camera point.
		sy -= 2;

		switch (activeSpell) {
			case 0:
			case 6:
				if (activeSpell == 0) {
					graphics.setColor(7196150);
				} else {
					graphics.setColor(3394611);
				}
				// Draws three rings whose diameter is 12 * i * frameStepTimer / (delay >> 4). With
				// delay 320 and frameStepTimer 10, ring 2 is 12 * 2 * 10 / 20 = 12 pixels, centred
				// by subtracting half the diameter.
				for (byte i = 1; i < 4; i++) {
					int distance = 12 * i * frameStepTimer / (STEP_DELAYS[activeSpell] >> 4);
					graphics.drawArc(sx - (distance >> 1), sy - (distance >> 1), distance, distance, 0, 360);
				}
				break;

			case 3:
				// Shows activeSpellFlag as a number until currentHitpoints reaches half the delay,
				// then a three-segment burst. Example: half delay 40 and frameStepTimer 10 give
				// angle 90 - 90 = 0, the up-right quadrant in drawBurst.
				if (currentHitpoints < STEP_DELAYS[activeSpell] >> 1) {
					drawValue(cameraX, cameraY - 6, activeSpellFlag, graphics);
				} else {
					graphics.setColor(7196150);
					drawBurst(sx, sy, -1, -1, 3, 90 - 360 * frameStepTimer / (STEP_DELAYS[activeSpell] >> 1), 12, graphics);
				}
				break;

			// Spell 4 draws the whole unit as one sprite per facing, with separate ranges for type
			// 99. An odd animFrame2 uses base + 1 and an even one uses base + animFrame2 % 3, so
			// frames 0 to 6 give +0, +1, +2, +1, +1, +1, +0.
			case 4: {
				int ai = -1;
				switch (facing) {
					case 0:
						if (flagWalking) {
							if (animFrame2 % 2 != 0) {
								ai = activeUnitType == 99 ? 181 : 167;
							} else {
								ai = (activeUnitType == 99 ? 180 : 166) + (animFrame2 % 3);
							}
						} else {
							ai = activeUnitType == 99 ? 180 : 166;
						}
						break;
					case 2:
						// For facings 2 and 6, other unit types are shifted by half of the
						// Sprites.lookup column-4 value for the facing's base sprite.
						if (activeUnitType != 99) {
							sx += Sprites.lookup(169, 4) >> 1;
						}
						if (animFrame2 % 2 != 0) {
							ai = activeUnitType == 99 ? 185 : 170;
						} else {
							ai = (activeUnitType == 99 ? 183 : 169) + (animFrame2 % 3);
						}
						break;
					case 4:
						if (flagWalking) {
							if (animFrame2 % 2 != 0) {
								ai = activeUnitType == 99 ? 174 : 160;
							} else {
								ai = (activeUnitType == 99 ? 173 : 159) + (animFrame2 % 3);
							}
						} else {
							ai = activeUnitType == 99 ? 173 : 159;
						}
						break;
					case 6:
						if (activeUnitType != 99) {
							sx -= Sprites.lookup(162, 4) >> 1;
						}
						if (animFrame2 % 2 != 0) {
							ai = activeUnitType == 99 ? 177 : 163;
						} else {
							ai = (activeUnitType == 99 ? 176 : 162) + (animFrame2 % 3);
						}
						break;
					default:
						break;
				}
				if (ai != -1) {
					Sprites.drawSprite(sx, sy, ai, graphics);
				}
				break;
			}

			case 5: {
				graphics.setColor(11010265);
				int i = 0;
				int i2 = 0;
				// i3 grows from 0 as frameStepTimer rises. The outer ring is 18 + i3 and the inner
				// one 18 + 6 - i3, so both are 21 pixels when i3 is 3, for example with delay >> 5
				// of 10 and frameStepTimer 5.
				int i3 = 6 * frameStepTimer / (STEP_DELAYS[activeSpell] >> 5);
				int i4 = 18 + i3;
				graphics.drawArc(sx - (i4 >> 1), sy - (i4 >> 1), i4, i4, 0, 360);
				graphics.setColor(16757503);
				int i5 = 18 + (6 - i3);
				graphics.drawArc(sx - (i5 >> 1), sy - (i5 >> 1), i5, i5, 0, 360);
				break;
			}

			case 7: {
				// The start angle drops 360 degrees for every half delay of currentHitpoints, so
				// the three 60-degree arcs sweep around the unit while they widen with
				// frameStepTimer.
				int i6 = 90 - 360 * currentHitpoints / (STEP_DELAYS[activeSpell] >> 1);
				graphics.setColor(11010265);
				for (byte b = 2; b < 5; b = (byte) (b + 1)) {
					int i7 = 12 * b * frameStepTimer / (STEP_DELAYS[activeSpell] >> 4);
					graphics.drawArc(sx - (i7 >> 1), sy - (i7 >> 1), i7, i7, i6, 60);
				}
				break;
			}
		}

		// Spell 4 has already drawn the unit, so none of the layered body below is drawn.
		if (activeSpell == 4) {
			return;
		}

		// i8 and i9 give the offset, per facing, where the type-2 line or drawDirectional starts.
		int i8 = 0;
		int i9 = 0;

		// Chooses layer sprites per facing. Facings 0 and 4 have separate walking and standing
		// bodies and add armLeft only while walking, and type 99 takes its own armRight range.
		switch (facing) {
			case 0:
				generator = 115;
				roofTop = 155;
				if (flagWalking) {
					body = 138;
					armLeft = 141;
				} else {
					body = 148;
					armLeft = -1;
				}
				i8 = 4;
				i9 = -6;
				if (activeUnitType == 99) {
					armRight = 151;
					break;
				}
				armRight = 124;
				break;

			case 2:
				generator = 117;
				roofTop = 156;
				body = 144;
				i8 = 6;
				i9 = 2;
				if (activeUnitType == 99) {
					armRight = 152;
					break;
				}
				armRight = 126;
				break;

			case 4:
				generator = 111;
				roofTop = 153;
				if (flagWalking) {
					body = 129;
					armLeft = 132;
				} else {
					body = 147;
					armLeft = -1;
				}
				i8 = 1;
				i9 = 4;
				if (activeUnitType == 99) {
					armRight = 149;
					break;
				}
				armRight = 119;
				break;

			case 6:
				generator = 113;
				roofTop = 154;
				body = 135;
				i8 = -8;
				i9 = 1;
				if (activeUnitType == 99) {
					armRight = 150;
					break;
				}
				armRight = 121;
				break;
		}

		// Walking uses the same odd and even frame pattern as spell 4. When standing, generator
		// and armRight step to the next sprite whenever alertPhase is a multiple of 3.
		if (flagWalking) {
			if (activeUnitType != 99) {
				armRight += animFrame2 % 2;
			}
			if (animFrame2 % 2 != 0) {
				body++;
				if (armLeft != -1) {
					armLeft++;
				}
			} else {
				body += animFrame2 % 3;
				if (armLeft != -1) {
					armLeft += animFrame2 % 3;
				}
			}
		} else {
			generator += alertPhase % 3 == 0 ? 1 : 0;
			if (activeUnitType != 99) {
				armRight += alertPhase % 3 == 0 ? 1 : 0;
			}
		}

		if (flagAttacking) {
            // Cycles through three sprites from 95 with powerTicks, drawn before the body so the
            // body covers it.
            Sprites.drawSprite(sx, sy, 95 + powerTicks % 3, graphics);
		}

		// Between 1 and 199 the marker sits lower by Sprites.lookup(body, 3), switching sprite
		// above 100. Above 200 it is drawn at the unit point further down, and exactly 200 draws
		// neither.
		if (chargeTimer < 200 && chargeTimer > 0) {
			int i10 = 0;
			int i11 = 104;
			if (chargeTimer > 100) {
				i11 = 105;
			}
            Sprites.drawSprite(sx, sy + Sprites.lookup(body, 3), i11, graphics);
		}

        Sprites.drawSprite(sx, sy, body, graphics);
		if (armLeft != -1) {
            Sprites.drawSprite(sx, sy, armLeft, graphics);
		}
		// Facings other than 0 draw generator and armRight here, under the overlays; facing 0
		// draws them after the overlays.
		if (facing != 0) {
            Sprites.drawSprite(sx, sy, generator, graphics);
			if (armRight != -1) {
                Sprites.drawSprite(sx, sy, armRight, graphics);
			}
		}

		// Overlays appear only for unit types other than 99 while cooldown lies within
		// CURSOR_RANGE of the price. For example, price 500 needs cooldown above 200.
		if (activeUnitType != 99 && cooldown > ITEM_PRICES[activeUnitType] - CURSOR_RANGE) {
			// tile * 12 + 6 turns a grid cell into the world pixel at its centre before the screen
			// conversion.
			int i12 = (cursorCol * 12) + 6 - viewOffset[0] + ((screenWidth) >> 1) + 0;
			int i13 = (cursorRow * 12) + 6 - viewOffset[1] + ((screenHeight) >> 1) + 0;
			// moveStep must be a real index, not 99 and at most blipCount, before it can index the
			// unit arrays.
			if (moveStep != 99 && moveStep <= (blipCount)) {
				// When the cursor is on the target's tile, the sprite depends on the target's unit
				// type, and types 2, 3 and 6 get none.
				if (cursorCol == blipColumns[moveStep] && cursorRow == blipRows[moveStep]) {
					switch (unitType[moveStep]) {
						case 5:
						case 7:
                            Sprites.drawSprite(i12, i13, 106, graphics);
							break;
						case 2:
						case 3:
						case 6:
							break;
						default:
                            Sprites.drawSprite(i12, i13, 104, graphics);
							break;
					}
				} else {
					// When the cursor is elsewhere, sprite 89 is moved half a tile toward the
					// target on each axis.
					if (cursorCol < blipColumns[moveStep]) {
						i12 += 6;
					} else {
						i12 -= 6;
					}
					if (cursorRow < blipRows[moveStep]) {
						i13 += 6;
					} else {
						i13 -= 6;
					}
					int i14 = 0;
                    Sprites.drawSprite(i12, i13, 89, graphics);
				}
			}

			// Inside the narrower window of 100: type 2 draws a line from its offset point to the
			// cursor while it has a move or attack step. Other types draw roofTop and a
			// directional mark.
			if (cooldown > ITEM_PRICES[activeUnitType] - 100) {
				if (activeUnitType == 2) {

					if (moveStep != 99 || attackStep != 99) {
						graphics.setColor(16711833);
						graphics.drawLine(sx + i8, sy + i9, i12, i13);
					}
				} else {
					// On odd walking frames roofTop drops one pixel, following the bob of the
					// body.
					if (flagWalking && animFrame2 % 2 != 0) {
						sy++;
                        Sprites.drawSprite(sx, sy, roofTop, graphics);
					} else {
						if (!flagWalking && alertPhase != 0) {
						}
						if (roofTop != -1) {
	                        Sprites.drawSprite(sx, sy, roofTop, graphics);
						}
					}
					drawDirectional(cameraX + i8, cameraY + i9, facing, (byte) 10);
				}
			}
		}

		// Facing 0 draws generator and armRight last so they lie above the cursor overlays.
		if (facing == 0) {
			if (generator != -1) {
                Sprites.drawSprite(sx, sy, generator, graphics);
			}
			if (armRight != -1) {
                Sprites.drawSprite(sx, sy, armRight, graphics);
			}
		}
		if (chargeTimer > 200) {
            Sprites.drawSprite(sx, sy, 104, graphics);
		}

		// While bannerTimer is positive, actionCost is drawn roughly centred above the unit.
		if (bannerTimer > 0) {
			drawValue(cameraX - (charWidth >> 1), cameraY - 6, actionCost, graphics);
		}
	}

	// 按角度所在象限随机折线，最后一段可连到目标点
	private static void drawBurst(int x, int y, int targetX, int targetY, int count, int angle, int radius, Graphics graphics) {
		// dx and dy start at radius and keep their last values when angle falls outside every
		// quadrant range below.
		int dx = radius;
		int dy = radius;

		int nextX = x;
		int nextY = y;
		int index = 0;
		while (index != count) {
			int prevX = nextX;
			int prevY = nextY;

			// The quadrant sets the sign of each step: 0 to 90 goes right and up, 0 to -90 right
			// and down, -90 to -180 left and down, and -180 to -269 left and up. Each size is 0 to
			// radius - 1.
			if (angle <= 90 && angle >= 0) {
				dx = Math.abs(random.nextInt() % radius);
				dy = -Math.abs(random.nextInt() % radius);
			} else if (angle < 0 && angle > -90) {
				dx = Math.abs(random.nextInt() % radius);
				dy = Math.abs(random.nextInt() % radius);
			} else if (angle <= -90 && angle >= -180) {
				dx = -Math.abs(random.nextInt() % radius);
				dy = Math.abs(random.nextInt() % radius);
			} else if (angle < -180 && angle >= -269) {
				dx = -Math.abs(random.nextInt() % radius);
				dy = -Math.abs(random.nextInt() % radius);
			}

			nextX += dx;
			nextY += dy;

			index++;

			// Only when both target coordinates are positive does the last segment end on the
			// target; drawUnit passes -1 and -1, so its burst ends wherever it wanders.
			if (targetX > 0 && targetY > 0) {
				if (index == count) {
					nextX = targetX;
					nextY = targetY;
				}
			}
			graphics.drawLine(prevX, prevY, nextX, nextY);
		}
	}

	// 从个位开始逐位绘制数字
	private static void drawValue(int i, int i2, byte b, Graphics graphics) {
		// The offset starts at charWidth times half the digit count. Example: 123 with charWidth 6
		// gives i5 = 6 - 3 = 3, so the ones digit sits at +3, the tens at -3 and the hundreds at
		// -9.
		int i3 = charWidth * (String.valueOf(b).length() >> 1);
		int i4 = charWidth >> 1;
		int i5 = i3 - i4;
		int i6 = i - viewOffset[0] + ((screenWidth) >> 1) + 0;
		int i7 = i2 - viewOffset[1] + ((screenHeight) >> 1) + 0;
		byte b2 = b;
		while (b2 != 0) {
			int digit = b2 % 10;
            // Digits 1 to 9 use sprites 459 to 467 and zero uses 468; digits are drawn from the
            // ones place leftward.
            Sprites.drawSprite(i6 + i5, i7, digit != 0 ? 458 + digit : 468, graphics);
			b2 = (byte) (b2 / 10);
			i5 -= charWidth;
		}
	}

	private static void drawEffects(Graphics graphics) {
		for (int i = 0; i < flagCount; i++) {
			// Flags that are set, not done and blocked draw by kind with margin 48. Every other
			// flag only draws kind 6, as a small black square, with margin 15.
			if (flagSet[i] && !flagDone[i] && blockedTiles[i]) {
				if (flagKind[i] == 5 || flagKind[i] == 7 || flagKind[i] == 3 || flagKind[i] == 4) {
					int sx = (flagX[i] * 12) + 6 - viewOffset[0] + ((screenWidth) >> 1) + 0;
					int sy = (flagY[i] * 12) + 6 - viewOffset[1] + ((screenHeight) >> 1) + 0;
					if (isInBounds(sx, sy, 48)) {
						if (flagKind[i] == 3) {
							graphics.setColor(14145495);
							graphics.setStrokeStyle(1);
							// The line runs probeDx tiles along the top edge when probeDx is
							// larger. Otherwise it runs probeDy tiles down the left edge for flags
							// in the right half of the map and down the right edge for the rest.
							if (probeDx[i] > probeDy[i]) {
								graphics.drawLine(sx - 6, sy - 6, sx + (probeDx[i] * 12) - 6, sy - 6);
							} else if (flagX[i] > (mapWidth >> 1)) {
								graphics.drawLine(sx - 6, sy - 6, sx - 6, sy + (probeDy[i] * 12) - 6);
							} else {
								graphics.drawLine(sx + 6, sy - 6, sx + 6, sy + (probeDy[i] * 12) - 6);
							}
							graphics.setStrokeStyle(0);

						} else if (flagKind[i] == 4) {
							// Kind 4 draws only in modes 8 and 9, only for flags other than index
							// 13, and only when no unit from 0 through blipCount lies inside its
							// area. Setting i3 to -1 ends the search at the first hit.
							if (currentMode == 8 || currentMode == 9) {
								boolean flag = true;
                                if (i == 13) {
                                    flag = false;
                                }
								for (int i3 = (blipCount); i3 > -1; i3--) {
									if (inArea(blipColumns[i3], blipRows[i3], flagX[i], flagY[i], probeDx[i], probeDy[i])) {
										flag = false;
										i3 = -1;
									}
								}

								if (flag) {
									graphics.setColor(16711833);
									// The offset from nextRandom() % 6 moves the line vertically
									// each frame, so it flickers.
									int i4 = nextRandom() % 6;
									graphics.drawLine(sx - 6, sy + i4, sx + (probeDx[i] * 12) - 6, sy + i4);
								}
							}
						} else {
							// Kinds 5 and 7 pick their sprites by spellTypes. Types 4 and 8 stack
							// layers that bob with animTick, and spellScripts[i][0] picks one
							// sprite counted from 431.
							switch (spellTypes[i]) {
                                case 1:
                                    Sprites.drawSprite(sx, sy + (Sprites.lookup(430, 3) >> 1), 109, graphics);
                                    Sprites.drawSprite(sx, sy, 430, graphics);
                                    Sprites.drawSprite(sx, sy, 434 + (animTick % 2), graphics);
                                    break;

                                case 4:
                                case 8:
                                    int i5 = Sprites.lookup(429, 3);
                                    Sprites.drawSprite(sx, sy - i5 - (animTick % 2), 98, graphics);
                                    Sprites.drawSprite(sx, sy - i5 - (animTick % 2), 99, graphics);
                                    Sprites.drawSprite(sx, sy + (Sprites.lookup(429, 3) >> 1), 109, graphics);
                                    if (spellTypes[i] == 8) {
                                        Sprites.drawSprite(sx, sy, 429, graphics);
                                    }
                                    if (animTick % 2 != 0) {
                                        Sprites.drawSprite(sx, sy, 437, graphics);
                                        Sprites.drawSprite(sx, sy, 440, graphics);
                                    } else {
                                        Sprites.drawSprite(sx, sy, 436 + animTick, graphics);
                                        Sprites.drawSprite(sx, sy, 439 + animTick, graphics);
                                    }

                                    int i6 = 0;
                                    Sprites.drawSprite(sx, sy, 431 + spellScripts[i][0], graphics);
                                    break;

                                case 9:
                                    Sprites.drawSprite(sx, sy, 102, graphics);
                                    break;

                                case 10:
                                    Sprites.drawSprite(sx, sy, 101, graphics);
                                    break;
                            }
						}
					}
				}
			} else {
				int sx = (flagX[i] * 12) + 6 - viewOffset[0] + ((screenWidth) >> 1) + 0;
				int sy = (flagY[i] * 12) + 6 - viewOffset[1] + ((screenHeight) >> 1) + 0;
				if (isInBounds(sx, sy, 15)) {
					if (flagKind[i] == 6) {
						graphics.setColor(0);
						graphics.fillRect(sx - 2, sy - 2, 4, 3);

					}
				}
			}

		}
	}

	public static final void setMode(byte mode) {
		// Per-level counters are cleared and currentMode is assigned before initLevel runs.
		backdropStyle = 0;
		distanceWalked = 0;
		isPaused = false;
		currentMode = mode;
		initLevel();
		// The old world is dropped here, so createObjects must build a new MapListener before the
		// map can be drawn again.
		world = null;
		System.gc();
	}

	public static final void createObjects() {
		alliedPoints = new Model(60, 0, 27, 0, 0, 0, false);
		hostilePoints = new Model(60, 0, 13, 0, 0, 0, false);
		ambientPlayer = new Model(15, 0, 6, 0, 0, 10, false);
		// The map arrays and sizes are passed in at this point, so they have to be filled before
		// this call.
		world = new MapListener(screenWidth, screenHeight, 12, 12, mapTiles, mapFlags, mapWidth, mapHeight, hasOverlay);
		// clampCamera runs before centerOn, which reads viewOffset.
		clampCamera();
		world.centerOn(viewOffset[0], viewOffset[1]);
	}

	private void exitLevel() {
		// When isEnabled is set, the chapter becomes currentMode without raising difficulty, and
		// replaying the current chapter raises it by one. Otherwise it rises when the saved
		// chapter is below the mode and not 1, or when hasStarted is set; for example, chapter 2
		// and mode 5 give +1.
		if (isEnabled || currentMode == GameCore.instance.chapter) {
			if (isEnabled) {
				GameCore.instance.chapter = currentMode;
			} else if (currentMode == GameCore.instance.chapter) {
				difficulty = (byte) (difficulty + 1);
			}
		} else {
			if (GameCore.instance.chapter < currentMode && GameCore.instance.chapter != 1) {
				difficulty = (byte) (difficulty + 1);
			} else if (hasStarted) {
				difficulty = (byte) (difficulty + 1);
			}
			GameCore.instance.chapter = currentMode;
		}

		// directionX and energy take the lastX and lastY values, so save slots 1 and 2 hold the
		// same values as slots 3 and 4.
		directionX = lastX;
		energy = lastY;
		resetState();
		GameCore.savedScore = score;
		// Save layout: slot 0 is difficulty, slots 1 to 4 are positions, slots 5 to 12 are the
		// eight heroStats and slot 13 is the unit type.
		GameCore.saveData[0] = difficulty;
		GameCore.saveData[1] = directionX;
		GameCore.saveData[2] = energy;
		GameCore.saveData[3] = lastX;
		GameCore.saveData[4] = lastY;
		for (byte i = 0; i < 8; i = (byte) (i + 1)) {
			GameCore.saveData[5 + i] = heroStats[i];
		}
		GameCore.saveData[13] = activeUnitType;

		// Mode 11 goes to screen 24 without setting backdropStyle. Otherwise difficulty 1 with
		// hasStarted shows screen 17, and anything else shows 18.
		if (currentMode == 11) {
			ScreenManager.show(24, this);
			return;
		}
		backdropStyle = 1;
		if (difficulty == 1 && hasStarted) {
			ScreenManager.show(17, this);
			return;
		}
		ScreenManager.show(18, this);
	}

	private static void resetAndPause() {
		resetState();
		backdropStyle = 2;
	}

	private static void resetState() {
		flagAttacking = false;
		hasTrigger = false;
		powerTicks = 0;
		cooldown2 = 0;
		chargeTimer = 0;
		bannerTimer = 0;
		activeSpell = 99;
		frameStepTimer = 0;
		currentHitpoints = 0;
		// 99 clears the move and attack targets and, at 699, the spell; drawUnit treats 99 as
		// none.
		moveStep = 99;
		attackStep = 99;
		cooldown = 0;
	}

	// 与最后一个单位交换位置后将数量减一
	private static void removeUnit(int index) {
		// The outcome is written to blipTypes before the swap. Because b5 is read afterwards, it
		// travels with the removed unit into the last slot.
		switch (unitType[index]) {
			case 2:
			case 3:
			case 6:
				blipTypes[index] = 2;
				break;
			case 4:
				blipTypes[index] = 3;
				break;
			default:
				blipTypes[index] = 3;
				if ((GameCore.instance.chapter != 1 || index != 0) && (GameCore.instance.chapter != 3 || index != 0)) {
					// Outside slot 0 of chapters 1 and 3, a roll from 0 to 99 at or below twice
					// the unit's stat gives type 5. For example, stat 10 gives 21 chances in 100.
					if (Math.abs(random.nextInt() % 100) > unitStats[unitType[index]][2] << 1) {
						break;
					}
					blipTypes[index] = 5;
					break;
				}
				break;
		}

		// Clears a move target that points at the unit being removed.
		if (index == moveStep) {
			moveStep = 99;
		}
		// -1 means no event is tied to this unit; any other value is passed to runEvent before the
		// slot is overwritten.
		if (entityVisible[index] != -1) {
			runEvent(entityVisible[index]);
		}

		// When only slot 0 is left, nothing moves and blipCount stays 0.
		if (blipCount > 0) {
			byte b = entityIds[index];
			byte b2 = blipColumns[index];
			byte b3 = blipRows[index];
			int i = enemyPixelX[index];
			int i2 = enemyPixelY[index];
			int i3 = enemyTargetX[index];
			int i4 = enemyTargetY[index];
			byte[] bArr = new byte[5];
			System.arraycopy(enemyRoutes[index], 0, bArr, 0, 5);
			byte b4 = unitType[index];
			byte b5 = blipTypes[index];
			byte b6 = enemyTimers[index];
			byte b7 = enemyDirection[index];
			byte b8 = enemyPhase[index];
			// Ids, positions, targets, routes, types, timers, direction and phase are swapped with
			// the last slot. The other per-unit arrays only take the last slot's values.
			entityIds[index] = entityIds[(blipCount)];
			blipColumns[index] = blipColumns[(blipCount)];
			blipRows[index] = blipRows[(blipCount)];
			enemyPixelX[index] = enemyPixelX[(blipCount)];
			enemyPixelY[index] = enemyPixelY[(blipCount)];
			enemyTargetX[index] = enemyTargetX[(blipCount)];
			enemyTargetY[index] = enemyTargetY[(blipCount)];
			unitFacing[index] = unitFacing[(blipCount)];
			pathIndex[index] = pathIndex[(blipCount)];
			System.arraycopy(enemyRoutes[blipCount], 0, enemyRoutes[index], 0, 5);
			unitType[index] = unitType[(blipCount)];
			blipTypes[index] = blipTypes[(blipCount)];
			entityVisible[index] = entityVisible[(blipCount)];
			entityLayers[index] = entityLayers[(blipCount)];
			entityActive[index] = entityActive[(blipCount)];
			enemyTimers[index] = enemyTimers[(blipCount)];
			enemyDirection[index] = enemyDirection[(blipCount)];
			enemyPhase[index] = enemyPhase[(blipCount)];
			enemyRespawnDelay[index] = enemyRespawnDelay[(blipCount)];
            attackTimer[index] = attackTimer[(blipCount)];
			entityHealth[index] = entityHealth[(blipCount)];
			enemyFrozen[index] = enemyFrozen[(blipCount)];
			enemyAlive[index] = enemyAlive[(blipCount)];
			entityIsNpc[index] = entityIsNpc[(blipCount)];
			barStyle[index] = barStyle[(blipCount)];
			entityMasks[index] = entityMasks[(blipCount)];
			entityMaskValues[index] = entityMaskValues[(blipCount)];
			entityHeadIcons[index] = entityHeadIcons[(blipCount)];
			distanceToPlayer[index] = distanceToPlayer[(blipCount)];
			entityTargets[index] = entityTargets[(blipCount)];
			animFrame[index] = animFrame[(blipCount)];
			entityPaths[index] = entityPaths[(blipCount)];
			ageCounter[index] = ageCounter[(blipCount)];
			entityStartX[index] = entityStartX[(blipCount)];
			entityStartY[index] = entityStartY[(blipCount)];
			entityWidths[index] = entityWidths[(blipCount)];
			entityHeights[index] = entityHeights[(blipCount)];
			entityIds[(blipCount)] = b;
			blipColumns[(blipCount)] = b2;
			blipRows[(blipCount)] = b3;
			enemyPixelX[(blipCount)] = i;
			enemyPixelY[(blipCount)] = i2;
			enemyTargetX[(blipCount)] = i3;
			enemyTargetY[(blipCount)] = i4;
			System.arraycopy(bArr, 0, enemyRoutes[blipCount], 0, 5);
			unitType[(blipCount)] = b4;
			enemyDirection[(blipCount)] = b7;
			enemyPhase[(blipCount)] = b8;
			enemyTimers[(blipCount)] = b6;
			blipTypes[(blipCount)] = b5;
			// the move target moves along with the last unit
			if (moveStep == blipCount) {
				moveStep = (byte) index;
			}
			// Shrinking blipCount puts the removed unit just past the used range, where loops
			// bounded by blipCount no longer reach it.
			blipCount = (byte) (blipCount - 1);
		}

	}
}

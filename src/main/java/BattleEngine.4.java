/*
 * Draws one game screen on a MIDP Graphics: a black backdrop or side bars, a boxed text panel,
 * pixel markers, sprite-built line objects, placed tiles with their neighbour cells, a corner
 * icon, a bottom status bar and a radar-style minimap. All state is static and shared by the draw
 * methods. World positions become screen positions by subtracting viewOffset and adding half the
 * view size. The status bar is drawn only while alertTriggered is set and clears it afterwards.
 * The minimap's sweep angle comes from frameStepTimer divided by the STEP_DELAYS entry chosen by
 * activeSpell.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Game screen: map view, status bar and minimap drawing.
 */
public final class BattleEngine extends GameBase {

    /**
     * Used below as the height of the status bar strip: one more than MathUtil.lookup(442, 3).
     */
    public static final int BASE_SPEED = 1 + MathUtil.lookup(442, 3);
    public static final int screenWidth = GameBase.screenWidth;
    // view height above the status bar
    public static final int screenHeight = GameBase.screenHeight - BASE_SPEED;

    /**
     * Half the view width, not height; the minimap uses it as its horizontal centre.
     */
    public static final int HALF_HEIGHT = screenWidth >> 1;
    public static final int centerY = screenHeight >> 1;

    public static int currentLevel2;

    /**
     * Right end of the status bars; sprite 443 is drawn from here to the screen edge.
     */
    public static final int barRight = 0 + screenWidth - MathUtil.lookup(443, 2);
    /**
     * Left x where both bars start, past the widths looked up for sprites 442 and 444.
     */
    public static final int ROW_CAPACITY = MathUtil.lookup(442, 2) + MathUtil.lookup(444, 2) + 0;

    /**
     * barTop and bottomEdge are the top y of the upper and lower bar, barThickness their height,
     * and charWidth the horizontal step between score digits.
     */
    public static final int barTop;
    public static final int barThickness;
    public static final int bottomEdge;
    public static final int charWidth;

    private static final int[] ITEM_PRICES;

    /**
     * Divisor of frameStepTimer in the minimap sweep, indexed by activeSpell.
     */
    private static final int[] STEP_DELAYS;

    /**
     * Indexed by lastX2; gives the position of the white tick on the lower bar.
     */
    private static final byte[] PELLET_COSTS;

    private static InfoPanel currentLevel;

    public static boolean hasBonusSlot;

    // level layout
    private static byte[] codeGroups;
    /**
     * Row-major map cells, mapWidth per row; each value indexes codeGroups, and the minimap fills
     * only cells whose group is 0.
     */
    private static byte[] mapTiles;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int tileSize;

    /**
     * Map cell that the minimap places at the view centre.
     */
    private static byte centerColumn;
    private static byte centerRow;

    // status bar values: maxima in percent of the bar and current values
    public static byte lastX;
    /**
     * lastX and lastY are the bar maxima in percent of the bar width; directionX and energy are
     * the current values, so lastX and lastY must not be 0.
     */
    public static byte lastY;
    public static byte directionX;
    public static byte energy;
    public static short score;
    /**
     * 99 means none: no icon 451 + lastX2 is drawn then.
     */
    private static byte lastX2;

    /**
     * 2 selects icon 470, 1 selects 471, any other value 472; 99 shows no icon.
     */
    public static byte activeUnitType;

    public static boolean alarmRaised;

    /**
     * Index of the tile that gets yellow selection brackets in drawUnits.
     */
    private static byte attackStep;

    private static int frameStepTimer;

    /**
     * Highest used blip index; the minimap loop includes it.
     */
    private static byte blipCount;

    private static byte[] blipColumns;

    private static byte[] blipRows;

    private static byte[] blipTypes;

    /**
     * Width of each side bar in drawSideBars.
     */
    public static int distanceWalked;
    public static byte backdropStyle;

    // status bar needs redrawing
    public static boolean alertTriggered;

    /**
     * World pixel position of the view centre: [0] is x, [1] is y.
     */
    private static int[] viewOffset;

    private static byte tileCount;

    /**
     * actionIds and actionParams hold each tile's cell column and row; cells are 12 px square.
     */
    private static byte[] actionIds;

    private static byte[] actionParams;
    /**
     * Eight 0/1 neighbour flags per tile in row-major order without the centre, so 0, 2, 5 and 7
     * are the corners.
     */
    private static byte[][] tileSlots;
    private static byte[] tileTypes;
    private static byte[] tileStates;
    private static byte[] tileCounters;
    private static int objectCount;

    /**
     * Object extents in coarse units, scaled by 2 or 4 cells in drawTiles; objectActions holds the
     * sprite number.
     */
    private static byte[] objectLeft;

    private static byte[] objectTop;

    private static byte[] objectRight;

    private static byte[] objectBottom;

    private static short[] objectActions;

    // point sets drawn as markers
    private static Model alliedPoints;
    /**
     * Each Model's count is its last index, since the marker loops run up to and including it.
     */
    private static Model hostilePoints;
    private static Model ambientPlayer;

    private static int flagCount;

    /**
     * Parallel to flagKind, flagX and flagY; a flag is marked on the minimap only if set, not
     * done, blocked and of kind 7.
     */
    private static boolean[] flagSet;

    private static boolean[] blockedTiles;

    private static boolean[] flagDone;

    private static byte[] flagKind;

    private static byte[] flagX;

    private static byte[] flagY;

    // black side bars, striped side bars or a full black backdrop
    private void drawSideBars(Graphics graphics) {
        graphics.setColor(0);
        if (backdropStyle == 2) {
            // solid bars on the left and right
            graphics.fillRect(0, 0, distanceWalked, GameBase.screenHeight);
            graphics.fillRect(GameBase.screenWidth - distanceWalked, 0, distanceWalked, GameBase.screenHeight);
        }
        else if (backdropStyle == 3) {
            // striped bars on the left and right, offset against each other
            for (int y = 0; y < GameBase.screenHeight; y += GameBase.screenHeight / 10) {
                graphics.fillRect(0, y, distanceWalked, 1 + GameBase.screenHeight / 20);
                graphics.fillRect(GameBase.screenWidth - distanceWalked, y + GameBase.screenHeight / 20, distanceWalked, 1 + GameBase.screenHeight / 20);
            }
        }
        else {
            graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
        }
    }

    // boxed text panel at the top of the view
    private static void drawInfoPanel(Graphics graphics) {
        // box 95% of the view width, centered horizontally
        graphics.setColor(1972493);
        // With a width of 240 the box is 228 wide and the margin is (240 - 228) >> 1 = 6, used for
        // both x and y.
        int margin = (screenWidth - ((screenWidth * 95) / 100)) >> 1;
        // Box height is the panel's own height plus 4 px of padding; the text is drawn 1 px right
        // and 2 px down from the box corner.
        graphics.fillRect(0 + margin, 0 + margin, (screenWidth * 95) / 100 + 0, currentLevel.height + 4);

        graphics.setColor(12554548);
        graphics.drawRect(margin + 0, margin + 0, (screenWidth * 95) / 100, currentLevel.height + 4);
        graphics.setColor(16777215);
        currentLevel.draw(graphics, 0 + margin + 1, 0 + margin + 2);
    }

    // draws the points of the three point sets as single pixels
    private static void drawMarkers(Graphics graphics) {
        for (int i = 0; i <= alliedPoints.count; i++) {
            // xs and ys carry 14 fraction bits; for example xs = 1638400 gives 100 px, and with
            // viewOffset[0] = 80 and width 240 the dot lands at 100 - 80 + 120 = 140.
            int px = (alliedPoints.xs[i] >> 14) - viewOffset[0] + (screenWidth >> 1) + 0;
            int ty = (alliedPoints.ys[i] >> 14) - viewOffset[1] + (screenHeight >> 1) + 0;
            graphics.setColor(7798784);
            // A zero-length line draws the single pixel.
            graphics.drawLine(px, ty, px, ty);
        }
        for (int i = 0; i <= hostilePoints.count; i++) {
            int px = (hostilePoints.xs[i] >> 14) - viewOffset[0] + (screenWidth >> 1) + 0;
            int ty = (hostilePoints.ys[i] >> 14) - viewOffset[1] + (screenHeight >> 1) + 0;
            graphics.setColor(16763904);
            graphics.drawLine(px, ty, px, ty);
        }
        for (int i = 0; i <= ambientPlayer.count; i++) {
            int px = (ambientPlayer.xs[i] >> 14) - viewOffset[0] + (screenWidth >> 1) + 0;
            int ty = (ambientPlayer.ys[i] >> 14) - viewOffset[1] + (screenHeight >> 1) + 0;
            graphics.setColor(16763904);
            graphics.drawLine(px, ty, px, ty);
        }
    }

    // line-shaped objects; sprites above 79 use a shift of 1, the others a shift of 2
    private void drawTiles(Graphics graphics) {
        graphics.setColor(0);
        for (int i = 0; i < objectCount; i++) {
            // Sprites above 79 repeat every 2 cells per unit (shift 1), the others every 4 (shift
            // 2).
            int shift = objectActions[i] > 79 ? 1 : 2;
            // Subtracting this turns world pixels into screen pixels, matching the other draw
            // methods.
            int offsetX = viewOffset[0] - (screenWidth >> 1) + 0;
            int offsetY = viewOffset[1] - (screenHeight >> 1) + 0;
            // Different left and right ends make a horizontal run; otherwise the run is vertical
            // from top to bottom.
            if ((objectLeft[i] - objectRight[i]) != 0) {
                // With left = 1, right = 3 and shift 2 this draws 8 cells, the first at 4 × 12 + 6
                // = 54 world px, each centred in its 12 px cell.
                for (int step = 0; step < (objectRight[i] - objectLeft[i]) << shift; step++) {
                    int x = ((objectLeft[i] << shift) * 12) + (step * 12) + 6 + 0 - offsetX;
                    int y = ((objectTop[i] << shift) * 12) + 6 + 0 - offsetY;
                    if (isInBounds(x, y, 12)) {
                        if (shift == 1) {
                            // Two-cell sprites also draw the next sprite number first, under the
                            // main one at the same point.
                            MathUtil.drawSprite(x, y, objectActions[i] + 1, graphics);
                        }
                        MathUtil.drawSprite(x, y, objectActions[i], graphics);
                    }
                }
            } else {
                for (int step = 0; step < (objectBottom[i] - objectTop[i]) << shift; step++) {
                    int x = ((objectLeft[i] << shift) * 12) + 6 + 0 - offsetX;
                    int y = ((objectTop[i] << shift) * 12) + (step * 12) + 6 + 0 - offsetY;
                    if (isInBounds(x, y, 12)) {
                        // && binds before ||, so sprite 80 always gets the extra layer and sprite
                        // 86 only with shift 1.
                        if (shift == 1 && objectActions[i] == 86 || objectActions[i] == 80) {
                            MathUtil.drawSprite(x, y, objectActions[i] + 1, graphics);
                        }
                        MathUtil.drawSprite(x, y, objectActions[i], graphics);
                    }
                }
            }
        }
    }

    // draws the placed tiles with their occupied neighbour cells
    private void drawUnits(Graphics graphics) {
        for (int i = 0; i < tileCount; i++) {
            // Type 2 tiles draw only in state 0, as an animation over sprites 95 to 97 raised 3
            // px.
            if (tileTypes[i] == 2) {
                if (tileStates[i] == 0) {
                    int x = (actionIds[i] * 12) + 6 - viewOffset[0] + (screenWidth >> 1) + 0;
                    int y = (actionParams[i] * 12) + 6 - viewOffset[1] + (screenHeight >> 1) + 0;
                    if (isInBounds(x, y, 6)) {
                        MathUtil.drawSprite(x, y - 3, 95 + (tileCounters[i] % 3), graphics);
                    }
                }
            } else if (tileStates[i] == 0 || tileStates[i] == 1 || tileStates[i] == 2) {
                int left = (actionIds[i] * 12) - viewOffset[0] + (screenWidth >> 1) + 0;
                int top = (actionParams[i] * 12) - viewOffset[1] + (screenHeight >> 1) + 0;

                // State 0 draws brackets on the selected tile only; states 1 and 2 draw the centre
                // cell plus every neighbour whose flag is 1.
                if (tileStates[i] == 0) {
                    if (attackStep == i) {
                        // selection brackets
                        graphics.setColor(16763904);
                        drawCornerBrackets(left + 6, top + 6, 12, 12, graphics);
                    }
                } else {
                    // Counts the neighbour slot for the current dx, dy: 0 to 2 for the row above,
                    // 3 and 4 beside, 5 to 7 below.
                    int weapon = 0;
                    byte[] neighbors = tileSlots[i];
                    for (int dy = -1; dy < 2; dy++) {
                        for (int dx = -1; dx < 2; dx++) {
                            int sprite = -1;
                            int x = 0;
                            int y = 0;
                            if (dx == 0 && dy == 0 || (dx != 0 || dy != 0) && neighbors[weapon] == 1) {
                                x = left + (dx * 12 + 6);
                                y = top + (dy * 12 + 6);
                                if (tileStates[i] == 2) {
                                    // State 2 uses sprite 91 plus the counter, and corners are
                                    // pulled 6 px inward and 3 px vertically; slot 0 (top left)
                                    // moves right and down, slot 7 (bottom right) moves left and
                                    // up.
                                    sprite = 91 + tileCounters[i];
                                    if (weapon == 0 || weapon == 5) {
                                        x += 6;
                                        y += weapon == 0 ? 3 : -3;
                                    } else if (weapon == 2 || weapon == 7) {
                                        x -= 6;
                                        y += weapon == 2 ? 3 : -3;
                                    }
                                } else {
                                    // State 1 cycles sprites 95 to 97.
                                    sprite = 95 + (tileCounters[i] % 3);
                                }
                            }
                            if (sprite != -1) {
                                MathUtil.drawSprite(x, y, sprite, graphics);
                            }
                            // the centre cell has no neighbour slot
                            if (dx != 0 || dy != 0) {
                                weapon++;
                            }
                        }
                    }
                    tileSlots[i] = neighbors;
                }
            }
        }
    }

    // icon in the lower-left corner while this screen is the current one
    private void drawSelector(Graphics graphics) {
        // Draws only when the screen manager's current screen is this instance.
        if (ScreenManager.current() == this) {
            MathUtil.drawSprite(2, GameBase.screenHeight - 2 - MathUtil.lookup(68, 3), 68, graphics);
        }
    }

    // draws the status bar at the bottom of the screen
    private static void drawStatusBar(Graphics graphics) {
        // Redraws only when asked; the flag is cleared at the end, so each request draws once.
        if (!alertTriggered) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, barTop, screenWidth, BASE_SPEED);
        int barWidth = barRight - ROW_CAPACITY;
        // 16.16 fixed point: maxima are percentages of the bar width
        int topMax = (lastX << 16) / 100 * barWidth >> 16;
        int topFill = (directionX << 16) / lastX * topMax >> 16;
        // A non-zero value always shows at least one pixel on the top bar; the lower bar has no
        // such floor.
        if (directionX > 0 && topFill <= 0) {
            topFill = 1;
        }
        int bottomMax = (lastY << 16) / 100 * barWidth >> 16;
        int bottomFill = (energy << 16) / lastY * bottomMax >> 16;
        // Each bar has three parts, each a fill plus a 1 px highlight line: the current value, the
        // rest up to the maximum, and the remainder out to barRight.
        graphics.setColor(15220480);
        graphics.fillRect(ROW_CAPACITY, barTop, topFill, barThickness);
        graphics.setColor(24783);
        graphics.fillRect(ROW_CAPACITY, bottomEdge, bottomFill, barThickness);
        graphics.setColor(16765696);
        graphics.drawLine(ROW_CAPACITY, barTop + 1, ROW_CAPACITY + topFill, barTop + 1);
        graphics.setColor(10354687);
        graphics.drawLine(ROW_CAPACITY, bottomEdge + 1, ROW_CAPACITY + bottomFill, bottomEdge + 1);
        graphics.setColor(3027759);
        graphics.fillRect(ROW_CAPACITY + topFill, barTop, topMax, barThickness);
        graphics.fillRect(ROW_CAPACITY + bottomFill, bottomEdge, bottomMax, barThickness);
        graphics.setColor(5199698);
        graphics.drawLine(ROW_CAPACITY + topFill, barTop + 1, ROW_CAPACITY + topMax, barTop + 1);
        graphics.drawLine(ROW_CAPACITY + bottomFill, bottomEdge + 1, ROW_CAPACITY + bottomMax, bottomEdge + 1);
        graphics.setColor(7497554);
        graphics.fillRect(ROW_CAPACITY + topMax, barTop, barRight, barThickness);
        graphics.fillRect(ROW_CAPACITY + bottomMax, bottomEdge, barRight, barThickness);
        graphics.setColor(15065799);
        graphics.drawLine(ROW_CAPACITY + topMax, barTop + 1, barRight, barTop + 1);
        graphics.drawLine(ROW_CAPACITY + bottomMax, bottomEdge + 1, barRight, bottomEdge + 1);
        // Limits the frame sprites that follow to the area starting at the strip's top.
        graphics.setClip(0, screenHeight + 0, screenWidth + 0, 0 + screenHeight + BASE_SPEED);
        int top = screenHeight + 0;
        // End pieces 442 and 443 sit at the screen edges, inner pieces 444 and 445 inside them,
        // and sprite 446 appears twice on the lower edge.
        MathUtil.drawSprite(0, top, 442, graphics);
        MathUtil.drawSprite(barRight, top, 443, graphics);
        int capWidth = MathUtil.lookup(445, 2);
        int leftX = 0 + MathUtil.lookup(442, 2);
        MathUtil.drawSprite(leftX, top, 444, graphics);
        MathUtil.drawSprite(barRight - capWidth, top, 445, graphics);
        int innerX = leftX + capWidth;
        int lowerY = screenHeight + BASE_SPEED - MathUtil.lookup(446, 3);
        MathUtil.drawSprite(innerX, lowerY, 446, graphics);
        MathUtil.drawSprite(barRight - capWidth - MathUtil.lookup(447, 2), lowerY, 446, graphics);
        // The tick uses the top bar's scale (lastX and topMax) but is drawn on the lower bar.
        int markX = ROW_CAPACITY + ((PELLET_COSTS[lastX2] << 16) / lastX * topMax >> 16);
        graphics.setColor(16777215);
        graphics.drawLine(markX, bottomEdge, markX, bottomEdge + barThickness);
        if (alarmRaised && activeUnitType != 99) {
            int icon = 472;
            if (activeUnitType == 2) {
                icon = 470;
            } else if (activeUnitType == 1) {
                icon = 471;
            }
            MathUtil.drawSprite(0 + screenWidth - (MathUtil.lookup(443, 2) >> 1), screenHeight + 0 + (BASE_SPEED >> 1), icon, graphics);
        }
        // score label and digits, drawn right to left
        int labelX = 0 + (screenWidth >> 1) - (MathUtil.lookup(473, 2) << 1);
        int labelY = 0 + screenHeight + BASE_SPEED;
        MathUtil.drawSprite(labelX, labelY, 473, graphics);
        int digitsX = labelX + (MathUtil.lookup(473, 2) + 5);
        // Digits go least significant first, moving left by charWidth: for 305 the start is
        // charWidth - charWidth / 2, and 5, 0 and 3 follow at that, one and two steps left.
        int digitOffset = charWidth * (String.valueOf(score).length() >> 1) - (charWidth >> 1);
        if (score == 0) {
            MathUtil.drawSprite(digitsX + digitOffset, labelY, 468, graphics);
        } else {
            for (int rest = score; rest != 0; rest /= 10) {
                int digit = rest % 10;
                // Sprites 459 to 467 are the digits 1 to 9; 468 is zero, also used when the score
                // is 0.
                MathUtil.drawSprite(digitsX + digitOffset, labelY, digit != 0 ? 458 + digit : 468, graphics);
                digitOffset -= charWidth;
            }
        }
        if (lastX2 != 99) {
            MathUtil.drawSprite(0 + (MathUtil.lookup(442, 2) >> 1), 0 + screenHeight + (BASE_SPEED >> 1), 451 + lastX2, graphics);
        }
        alertTriggered = false;
    }

    // radar-style minimap with a sweep that closes as the timer runs
    private static void drawMinimap(Graphics graphics) {
        // A green backdrop fills the view; cells are then filled in a brighter green.
        graphics.setColor(13056);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        byte column = 0;
        byte row = 0;
        // sweep start angle, decreasing from 90 as the timer grows
        int angle = 90 - ((360 * frameStepTimer) / STEP_DELAYS[activeSpell]);
        // Places centerColumn at the view centre: with width 240, 20 columns, tileSize 4 and
        // centerColumn 10, originX = 120 - 40 + 0 = 80, so column 10 sits at x = 120.
        int originX = (0 + HALF_HEIGHT) - ((mapWidth * tileSize) >> 1) + (((mapWidth >> 1) - centerColumn) * tileSize);
        int originY = (0 + centerY) - ((mapHeight * tileSize) >> 1) + (((mapHeight >> 1) - centerRow) * tileSize);
        int rowY = originY;
        graphics.setColor(52224);
        for (int tile = 0; tile < mapTiles.length; tile++) {
            int x = (tileSize * (tile % mapWidth)) + originX;
            // Only the right and bottom edges are tested; cells off the left or top still reach
            // fillRect.
            boolean onScreen = x <= screenWidth && rowY <= screenHeight;
            // hide tiles in the quadrants the sweep has not reached
            boolean visible = (angle >= 90 || angle <= -45 || x >= HALF_HEIGHT) && (angle > -90 || angle < -225 || x <= HALF_HEIGHT) && ((angle >= 0 || angle <= -135 || rowY >= centerY) && ((angle > -180 || angle < -270 || rowY <= centerY) && ((angle >= 90 || angle < 45 || rowY <= centerY) && onScreen)));
            if (visible && codeGroups[mapTiles[tile]] == 0) {
                graphics.fillRect(x, rowY, tileSize, tileSize);
            }
            // the row advances after the last tile of a row
            if (column == mapWidth - 1) {
                column = -1;

                rowY = (++row * tileSize) + originY;
            }
            column++;
        }
        // red blips of type 1 and 4
        graphics.setColor(16711680);
        for (int blip = blipCount; blip > -1; blip--) {
            if (blipTypes[blip] == 1 || blipTypes[blip] == 4) {
                // The cell index is built and split again, giving column and row when the column
                // is below mapWidth.
                int cell = (blipRows[blip] * mapWidth) + blipColumns[blip];
                int x = (tileSize * (cell % mapWidth)) + originX;
                int y = (tileSize * (cell / mapWidth)) + originY;
                graphics.fillRect(x, y, tileSize, tileSize);
            }
        }
        // yellow marks for flagged tiles of kind 7
        graphics.setColor(16776960);
        for (int flag = 0; flag < flagCount; flag++) {
            if (flagSet[flag] && !flagDone[flag] && blockedTiles[flag]) {
                if (flagKind[flag] == 7) {
                    int cell = (flagY[flag] * mapWidth) + flagX[flag];
                    int x = (tileSize * (cell % mapWidth)) + originX;
                    int y = (tileSize * (cell / mapWidth)) + originY;
                    graphics.fillRect(x, y, tileSize, tileSize);
                }
            }
        }
        graphics.setColor(0);
        // The - binds before >>, so the box starts at -HALF_HEIGHT / 2 and is half a view wider on
        // each axis, reaching the corners; the 315-degree black arc leaves only a 45-degree wedge
        // uncovered, starting at the sweep angle.
        graphics.fillArc(0 - HALF_HEIGHT >> 1, 0 - HALF_HEIGHT >> 1, 0 + screenWidth + HALF_HEIGHT, 0 + screenHeight + HALF_HEIGHT, angle, 315);
        graphics.setColor(10092441);
        graphics.drawLine(0 + HALF_HEIGHT - 4, 0 + centerY, 0 + HALF_HEIGHT + 4, 0 + centerY);
        graphics.drawLine(0 + HALF_HEIGHT, 0 + centerY - 4, 0 + HALF_HEIGHT, 0 + centerY + 4);
        // Three centred rings at radius, radius / 2 and radius / 3, where radius is half the width
        // less one cell.
        int radius = HALF_HEIGHT - tileSize;
        for (int ring = 1; ring < 4; ring++) {
            graphics.drawArc(0 + HALF_HEIGHT - (radius / ring), 0 + centerY - (radius / ring), (radius << 1) / ring, (radius << 1) / ring, 0, 360);
        }
    }
}

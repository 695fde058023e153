/*
 * Holds the whole battle screen as static state: layout constants computed from the canvas size,
 * fixed lookup tables, the decoded map, and parallel per-unit and per-flag arrays. The constructor
 * sets sound channels, the item table, the grid cell size and the random source. loadLevel's
 * kind-7 flags draw from that random source, so a BattleEngine must be constructed before a level
 * is loaded. loadMap unpacks a map resource into a cell grid, marker tiles, an optional overlay,
 * code groups and rectangular objects. loadLevel unpacks a level resource into units and flag
 * scripts, feeding script values through recordValue and triggering runEvent for some flags.
 */
import java.util.Random;

public final class BattleEngine extends GameBase {

	/**
	 * Derived from a MathUtil lookup plus one; it is subtracted from the canvas height to give
	 * screenHeight.
	 */
	public static final int BASE_SPEED = 1 + MathUtil.pick(442, 3);

	public static final int screenWidth = GameBase.canvasWidth;

	/**
	 * Play-area height: the canvas height minus BASE_SPEED rows. The bar rows from barTop to
	 * bottomEdge start just below this height.
	 */
	public static final int screenHeight = GameBase.canvasHeight - BASE_SPEED;

	/**
	 * Despite the name, this is half of screenWidth, e.g. 88 for a 176-pixel canvas. With centerY
	 * it marks the centre of the play area, and the constructor compares the two to size cells.
	 */
	public static final int HALF_HEIGHT = screenWidth >> 1;

	public static final int centerY = (screenHeight >> 1);

	/**
	 * Set to 9999 by loadLevel and then lowered by recordValue to the smallest recorded value
	 * above 38.
	 */
	public static int currentLevel2;

	/**
	 * Reset to 0 by loadLevel and raised by recordValue to the largest recorded value; levels 3
	 * and 8 overwrite it with fixed values.
	 */
	public static int frameCount = 0;

	/**
	 * Right end of the bar, inset from the screen width by a MathUtil lookup.
	 */
	public static final int barRight = 0 + screenWidth - MathUtil.pick(443, 2);

	public static final int ROW_CAPACITY = MathUtil.pick(442, 2)
			+ MathUtil.pick(444, 2) + 0;

	public static final int fontHeight = 1;

	/**
	 * The bar starts one row below the play area, and with barThickness and one more row it ends
	 * at bottomEdge. For example, screenHeight 200 and thickness 6 give barTop 201 and bottomEdge
	 * 208.
	 */
	public static final int barTop = screenHeight + 0 + 1;

	/**
	 * Two rows thick when the lookup used for BASE_SPEED returns 13, otherwise six.
	 */
	public static final int barThickness = MathUtil.pick(442, 3) == 13 ? 2 : 6;

	public static final int bottomEdge = barTop + barThickness + 1;

	public static final int charWidth = MathUtil.pick(459, 2);

	private static final int[] ITEM_PRICES = { 500, 300, 500 };

	private static final byte[] stageRates = { 3, 3, 5 };

	private static final byte[] stageTimes = { 90, 90, 120 };

	private static final int[] STEP_DELAYS = { 5000, 200, 5000, 2000, 5000,
			5000, 5000, 5000 };

	private static final byte[] PELLET_COSTS = { 20, 1, 20, 30, 30, 30, 40, 20 };

	public static final byte[] SOUND_DATA_A = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1,
			1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
			0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	public static final byte[] SOUND_DATA_B = { 0, 0, 0, 0, 0, 1, 1, 1, 0, 0,
			0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1,
			1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
			0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	private static final byte[] optionRowA = { 0, 32, 10, 30, 3 };

	private static final byte[] optionRowB = { 0, 28, 15, 40, 5 };

	private static final byte[] optionRowC = { 0, 20, 60, 60, 10 };

	private static final byte[] optionRowD = { 0, 32, 30, 50, 10 };

	private static final byte[] optionRowE = { 1, 0, 25, 50, 5 };

	private static final byte[] optionRowF = { 1, 0, 50, 60, 10 };

	private static final byte[] optionRowG = { 1, 0, 80, 60, 12 };

	private static final byte[] optionRowH = { 2, 40, 15, 0, 8 };

	private static final byte[] optionRowI = { 3, 44, 5, 0, 2 };

	/**
	 * Nine rows of five bytes: the optionRow arrays above in order, so a row index from 0 to 8
	 * picks one of them.
	 */
	private static final byte[][] unitStats = { optionRowA, optionRowB,
			optionRowC, optionRowD, optionRowE, optionRowF, optionRowG,
			optionRowH, optionRowI };

	private static final short[] durationTable = { 750, 500, 500, 500 };

	public static int stateCode = 0;

	public static GameBase activeScreen;

	public static boolean isLoaded;

	private static InfoPanel currentLevel;

	private static int frameCounter;

	public static byte currentMode = -1;

	public static boolean hasStarted = false;

	public static byte difficulty = -1;

	public static boolean hasBonusSlot = false;

	private static boolean hasTrigger = false;

	public static boolean isPaused;

	public static byte playerId;

	public static boolean isEnabled;

	/**
	 * Maps each unsigned byte code from 0 to 255 to a group from 0 to 5, filled by loadMap; codes
	 * not listed stay in group 0.
	 */
	private static byte[] codeGroups;

	private static MapListener world;

	/**
	 * Tile set: one row-major array of tileWidth*tileHeight bytes per tile. It is kept across maps
	 * and is not cleared by releaseResources.
	 */
	private static byte[][] tilePixels;

	private static byte tileWidth;

	private static byte tileHeight;

	/**
	 * Map grid of mapWidth*mapHeight cells, row-major; -1 marks a cell that neither a tile nor a
	 * code filled.
	 */
	private static byte[] mapTiles;

	/**
	 * Overlay grid with the same layout as mapTiles. It is only rebuilt when hasOverlay is true,
	 * so read it only under that flag.
	 */
	private static byte[] mapFlags;

	private static boolean hasOverlay;

	private static byte mapWidth;

	private static byte mapHeight;

	private static int startDelay;

	private static int cameraX;

	private static int cameraY;

	private static int clickX;

	private static int clickY;

	private static byte centerColumn;

	private static byte centerRow;

	private static byte facing;

	public static byte lastX;

	public static byte lastY;

	public static byte directionX;

	public static byte energy;

	public static short score;

	private static byte lastX2;

	private static byte activeSpell;

	private static byte activeSpellFlag;

	public static byte[] heroStats;

	public static byte activeUnitType;

	public static boolean alarmRaised;

	private static byte moveStep;

	private static byte attackStep;

	private static byte animStep;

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

	private static int currentHitpoints;

	private static int spellLimit;

	private static int levelTimer;

	private static int levelCount;

	private static byte activeUnits;

	private static byte blipCount;

	private static byte entityFlagA;

	private static byte entityFlagB;

	private static int hoverX;

	private static int hoverY;

	/**
	 * Every per-unit array from here on is rebuilt by loadLevel with length activeUnits and shares
	 * the unit index.
	 */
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

	private static int[] entityBaseZ;

	private static boolean[] enemyFrozen;

	private static boolean[] entityIsNpc;

	private static byte[] barStyle;

	private static boolean[] enemyAlive;

	private static byte[] entityHealth;

	public static boolean[] entityOnScreen;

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

	private static int cellSize;

	public static int resultCode = 0;

	private int instanceCounter = 0;

	public static byte backdropStyle;

	public static boolean alertTriggered;

	public static int[] queueItems = new int[12];

	public static int queueCount;

	public static boolean choiceMode;

	public static int lastAction;

	public static int[] channelVolumes;

	public static int channelCount;

	public static int[] itemTable;

	public static boolean busy;

	/**
	 * Seeded from the clock in the constructor; null until a BattleEngine exists.
	 */
	private static Random random;

	private static int[] viewOffset = { 0, 0, 0, 0 };

	private static boolean isGameOver;

	private static boolean isWinner;

	public static boolean autoMove;

	private static byte[] distanceToPlayer;

	private static byte cursorCol;

	private static byte cursorRow;

	private static boolean allowReset;

	private static boolean positionChanged;

	private static byte[] buttonLabels;

	private static byte buttonIndex;

	private static byte[] buttonStates;

	private static byte activeButton;

	private static byte[] buttonIcons;

	private static byte cursorX;

	/**
	 * Number of marker tiles loadMap expects; it sizes tileTypes, tileTimers, tileStates,
	 * tileSlots, tileCounters, actionIds and actionParams.
	 */
	private static byte tileCount;

	/**
	 * For each marker, loadMap stores its column here and its row in actionParams.
	 */
	private static byte[] actionIds;

	private static byte[] actionParams;

	private static byte[][] tileSlots;

	private static byte[] tileTypes;

	private static byte[] tileStates;

	private static int[] tileTimers;

	private static byte[] tileCounters;

	public static short[] gameState;

	public static byte[] itemCounts;

	public static short[] itemPrices;

	public static short[] itemWeights;

	public static byte[] itemFlags;

	public static short pathEnd;

	public static int bagCapacity;

	public static int bagSize;

	/**
	 * Objects are rectangles given by objectLeft, objectTop, objectRight and objectBottom, with
	 * one objectActions code each, all indexed by object number.
	 */
	private static int objectCount;

	private static byte[] objectLeft;

	private static byte[] objectTop;

	private static byte[] objectRight;

	private static byte[] objectBottom;

	private static short[] objectActions;

	private static Model alliedPoints;

	private static Model hostilePoints;

	private static Model ambientPlayer;

	/**
	 * The flag arrays below are sized by flagCount in loadLevel and indexed by flag number.
	 */
	private static int flagCount;

	private static byte[] spellTypes;

	private static boolean[] flagSet;

	private static boolean[] blockedTiles;

	private static boolean[] flagDone;

	private static byte[] flagKind;

	private static byte[] spellPowers;

	private static byte[] spellCosts;

	private static byte[] flagX;

	private static byte[] flagY;

	private static byte[] probeDx;

	private static byte[] probeDy;

	/**
	 * Per-flag group counts: six entries for kinds 0 and 5, null otherwise.
	 */
	private static byte[][] spellGroups;

	/**
	 * Per-flag payload bytes, laid out differently for each flagKind as loadLevel reads them. The
	 * entry is null for kinds 4 and 8 and for unknown kinds.
	 */
	private static byte[][] spellScripts;

	private static int spareCounter;

	private static byte animTick;

	/**
	 * Each construction overwrites shared static state: fresh channel volumes, the item table,
	 * cellSize and a newly seeded random source.
	 */
	public BattleEngine() {
		channelVolumes = new int[12];
		// Thirteen entries indexed by item number; entries 0 and 4 are -1 while the others are
		// positive.
		itemTable = new int[] { -1, 476, 483, 474, -1, 481, 477, 479, 475, 478,
				480, 482, 484 };
		// Cell size is 70% of the smaller half-extent, split into 12 steps (16.16 fixed point)
		if (HALF_HEIGHT < centerY) {
			cellSize = (HALF_HEIGHT << 16) * 70 / 100 / 12 >> 16;
		} else {
			cellSize = (centerY << 16) * 70 / 100 / 12 >> 16;
		}
		// Tiny screens would give 0 or 1 and are raised to 2. For example, HALF_HEIGHT 88 below
		// centerY 100 gives 88*70/100 = 61.6, which divided by 12 is about 5.1 and is truncated to
		// 5.
		if (cellSize < 2) {
			cellSize = 2;
		}
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Drops the references to the world listener and the three Model objects and asks the VM to
	 * collect them. tilePixels and the map and level arrays are kept, so the next loadMap reuses
	 * the cached tile set.
	 */
	public static final void releaseResources() {
		world = null;
		alliedPoints = null;
		hostilePoints = null;
		ambientPlayer = null;
		System.gc();
	}

	/**
	 * Reads the map resource byte by byte with one running offset, so the field order must match
	 * the data exactly. The order is: width, height, marker count, tile-grid columns and rows, one
	 * tile index per grid cell, one code per map cell, an overlay flag with an optional overlay,
	 * six code groups, then objects. The resource is prepared, fetched and released around the
	 * read.
	 */
	public static final void loadMap(final int mapId) {
		int offset = 0;
		// The tile set is loaded once and shared by all maps
		if (tilePixels == null) {
			MathUtil.prepare(26);
			byte[] data;
			byte[] header = data = (byte[]) MathUtil.fetch(26);
			final byte tileSetCount = header[offset++];
			tileWidth = data[offset++];
			tileHeight = data[offset++];
			tilePixels = new byte[tileSetCount][tileWidth * tileHeight];
			for (int index = 0; index < tileSetCount; index++) {
				final byte[] tileBytes = new byte[tileWidth * tileHeight];
				for (byte pixel = 0; pixel < tileBytes.length; pixel++) {
					tileBytes[pixel] = data[offset++];
				}
				tilePixels[index] = tileBytes;
			}
			// The map resource is a separate buffer, so parsing restarts at its first byte.
			offset = 0;
			MathUtil.release(26);
		}
		short spriteId;
		MathUtil.prepare(spriteId = GameCore.spriteIds[mapId]);
		byte[] data;
		byte[] header = data = (byte[]) MathUtil.fetch(spriteId);
		mapWidth = header[offset++];
		mapHeight = data[offset++];
		// mapWidth and mapHeight count cells of the final grid, in which each tile covers
		// tileWidth by tileHeight cells.
		mapTiles = new byte[mapWidth * mapHeight];
		tileCount = data[offset++];
		tileTypes = new byte[tileCount];
		tileTimers = new int[tileCount];
		tileStates = new byte[tileCount];
		tileSlots = new byte[tileCount][8];
		tileCounters = new byte[tileCount];
		actionIds = new byte[tileCount];
		actionParams = new byte[tileCount];
		// All cells start at -1 so that cells neither a tile nor a code fills stay empty.
		for (int index = 0; index < mapTiles.length; index++) {
			mapTiles[index] = -1;
		}
		final byte cols = data[offset++];
		final byte rows = data[offset++];
		for (int index = 0; index < cols * rows; index++) {
			byte cell;
			if ((cell = data[offset++]) != -1) {
				// Grid cell index maps to row index/cols and column index%cols. Its top-left map
				// cell is that row times mapWidth*tileHeight plus that column times tileWidth.
				// Example: mapWidth 20, 4×4 tiles, cols 5 and index 6 give row 1, column 1 and
				// start 1*80+1*4 = 84.
				int tileIndex = ((index / cols) * (mapWidth * tileHeight))
						+ ((index % cols) * tileWidth);
				for (int pixel = 0; pixel < tilePixels[cell].length; pixel++) {
					// After each tileWidth pixels, this skips the rest of the map row to reach the
					// next tile row. In the example above, pixel 4 moves from 88 to 88+16 = 104,
					// which is row 5, column 4.
					if (pixel % tileWidth == 0 && pixel > 0) {
						tileIndex += mapWidth - tileWidth;
					}
					mapTiles[tileIndex] = tilePixels[cell][pixel];
					tileIndex++;
				}
			}
		}
		int index = 0;
		// Second layer: one code per map cell overrides the tile pixel when it is not -1. Codes 39
		// and 40 also register a marker of type 0 or 1 at that cell. The data must hold no more of
		// them than tileCount, because index runs into arrays of that length.
		for (int cellIndex = 0; cellIndex < mapTiles.length; cellIndex++) {
			final byte code = data[offset++];
			if (tileCount > 0 && code != -1 && (code == 39 || code == 40)) {
				if (code == 39) {
					tileTypes[index] = 0;
				} else if (code == 40) {
					tileTypes[index] = 1;
				} else {
					tileTypes[index] = 2;
				}
				// Column and row of the cell; for example, cellIndex 45 with mapWidth 20 gives
				// column 5, row 2.
				actionIds[index] = (byte) (cellIndex % mapWidth);
				actionParams[index] = (byte) (cellIndex / mapWidth);
				tileStates[index] = 0;
				tileTimers[index] = 0;
				tileCounters[index] = 0;
				index++;
			}
			if (code != -1) {
				mapTiles[cellIndex] = code;
			}
		}
		// A flag byte of 1 means a second mapWidth*mapHeight layer follows. Any other value skips
		// it and leaves mapFlags as it was.
		hasOverlay = data[offset++] == 1;
		if (hasOverlay) {
			mapFlags = new byte[mapWidth * mapHeight];
			for (int cellIndex = 0; cellIndex < mapFlags.length; cellIndex++) {
				mapFlags[cellIndex] = -1;
				byte flag;
				if ((flag = data[offset++]) != -1) {
					mapFlags[cellIndex] = flag;
				}
			}
		}
		codeGroups = new byte[256];
		// Six groups in order, each a count followed by that many codes. Both are read unsigned,
		// so codes up to 255 fit the 256-entry table, and a code listed twice keeps the later
		// group.
		for (byte group = 0; group < 6; group++) {
			final int groupCount = toUnsigned(data[offset++]);
			for (int entry = 0; entry < groupCount; entry++) {
				final int code = toUnsigned(data[offset++]);
				codeGroups[code] = group;
			}
		}
		// Each object is four edge bytes, a selector byte and an action byte; a selector of 0
		// picks the first mapping below, and anything else picks the second. Action values with no
		// case leave objectActions at 0.
		objectCount = data[offset++];
		objectLeft = new byte[objectCount];
		objectTop = new byte[objectCount];
		objectRight = new byte[objectCount];
		objectBottom = new byte[objectCount];
		objectActions = new short[objectCount];
		for (int obj = 0; obj < objectCount; obj++) {
			objectLeft[obj] = data[offset++];
			objectTop[obj] = data[offset++];
			objectRight[obj] = data[offset++];
			objectBottom[obj] = data[offset++];
			int isEmpty;
			if ((isEmpty = data[offset++] == 0 ? 1 : 0) != 0) {
				byte action;
				switch (action = data[offset++]) {
				case 0:
					objectActions[obj] = 79;
					break;

				case 1:
					// Equal left and right edges pick a different code than unequal ones; for
					// action 2, equal edges leave the code at 0.
					if (objectLeft[obj] != objectRight[obj]) {
						objectActions[obj] = 78;
					} else {
						objectActions[obj] = 77;
					}
					break;

				case 2:
					if (objectLeft[obj] != objectRight[obj]) {
						objectActions[obj] = 84;
					}
					break;

				case 3:
					objectActions[obj] = 85;
					break;
				}
			} else {
				byte action;
				switch (action = data[offset++]) {
				case 1:
					if (objectLeft[obj] != objectRight[obj]) {
						objectActions[obj] = 82;
					} else {
						objectActions[obj] = 80;
					}
					break;

				case 2:
					if (objectLeft[obj] != objectRight[obj]) {
						objectActions[obj] = 86;
					}
					break;
				}
			}
		}
		// Every field has been copied out of data by now, so the resource can be released.
		MathUtil.release(spriteId);
	}

	/**
	 * Resets the recordValue bounds, remembers levelId in currentMode and decides hasStarted from
	 * the level number and saveData[0]. That flag then hides units and changes which flags start
	 * blocked. The level resource is read with one running offset: a three-byte header, one record
	 * per unit and one per flag.
	 */
	public static final void loadLevel(int levelId) {
		currentLevel2 = 9999;
		frameCount = 0;
		currentMode = (byte) levelId;
		int offset = 0;
		difficulty = GameCore.saveData[0];
		short spriteId = GameCore.spriteIdsAlt[levelId];
		// Example: with saveData[0] = 8, levels 6, 7 and 8 upwards start, while levels 0 to 5 do
		// not.
		if (levelId >= difficulty || levelId == 6 || levelId == 7 || levelId == 9) {
			hasStarted = true;
		} else {
			hasStarted = false;
		}
		// Level 1, when not started, swaps in resource 45 if hasBonusSlot is set and 44 otherwise.
		// From here on it is treated as level 10, which the flag cases below test, while
		// currentMode keeps 1. Only the resource-44 path resets facing.
		if (levelId == 1 && !hasStarted) {
			if (hasBonusSlot) {
				spriteId = 45;
			} else {
				spriteId = 44;
				facing = 0;
			}
			levelId = 10;
		}
		MathUtil.prepare(spriteId);
		byte[] data;
		byte[] header = data = (byte[]) MathUtil.fetch(spriteId);
		centerColumn = header[offset++];
		centerRow = data[offset++];
		activeUnits = data[offset++];
		// blipCount is always one less than activeUnits.
		blipCount = (byte) (activeUnits - 1);
		entityIds = new byte[activeUnits];
		blipColumns = new byte[activeUnits];
		blipRows = new byte[activeUnits];
		enemyPixelX = new int[activeUnits];
		enemyPixelY = new int[activeUnits];
		enemyTargetX = new int[activeUnits];
		enemyTargetY = new int[activeUnits];
		unitFacing = new byte[activeUnits];
		entityPaths = new int[activeUnits];
		enemyRoutes = new byte[activeUnits][5];
		entityVisible = new byte[activeUnits];
		entityLayers = new byte[activeUnits];
		enemyTimers = new byte[activeUnits];
		enemyDirection = new byte[activeUnits];
		entityActive = new boolean[activeUnits];
		enemyPhase = new byte[activeUnits];
		unitType = new byte[activeUnits];
		blipTypes = new byte[activeUnits];
		enemyRespawnDelay = new int[activeUnits];
		attackTimer = new int[activeUnits];
		entityBaseZ = new int[activeUnits];
		entityHealth = new byte[activeUnits];
		enemyAlive = new boolean[activeUnits];
		entityOnScreen = new boolean[activeUnits];
		enemyFrozen = new boolean[activeUnits];
		entityIsNpc = new boolean[activeUnits];
		barStyle = new byte[activeUnits];
		entityMasks = new byte[activeUnits][16];
		entityMaskValues = new byte[activeUnits][16];
		entityHeadIcons = new byte[activeUnits];
		distanceToPlayer = new byte[activeUnits];
		pathIndex = new int[activeUnits];
		animFrame = new byte[activeUnits];
		entityTargets = new int[activeUnits];
		ageCounter = new byte[activeUnits];
		entityStartX = new byte[activeUnits];
		entityStartY = new byte[activeUnits];
		entityWidths = new byte[activeUnits];
		entityHeights = new byte[activeUnits];
		// Each unit record is six bytes: column, row, unitType, blipType, visibility and layer.
		// Types 4, 5 and 6 stop there and use their own cell as a 1×1 area; other types add start
		// column, start row, width and height.
		for (int unit = 0; unit < activeUnits; unit++) {
			entityIds[unit] = (byte) unit;
			blipColumns[unit] = data[offset++];
			blipRows[unit] = data[offset++];
			unitType[unit] = data[offset++];
			blipTypes[unit] = data[offset++];
			entityVisible[unit] = data[offset++];
			entityLayers[unit] = data[offset++];
			// Units of a level that has not started are hidden with -1.
			if (!hasStarted) {
				entityVisible[unit] = -1;
			}
			if (unitType[unit] == 4 || unitType[unit] == 5 || unitType[unit] == 6) {
				entityStartX[unit] = blipColumns[unit];
				entityStartY[unit] = blipRows[unit];
				entityWidths[unit] = 1;
				entityHeights[unit] = 1;
				if (!hasStarted) {
					blipTypes[unit] = 0;
				}
			} else {
				entityStartX[unit] = data[offset++];
				entityStartY[unit] = data[offset++];
				entityWidths[unit] = data[offset++];
				entityHeights[unit] = data[offset++];
			}
		}
		// Each flag record starts with eight bytes: x, y, two probe offsets, power, cost, a
		// blocked byte (1 means blocked) and the kind. A kind-specific payload follows, and
		// unknown kinds read no payload.
		flagCount = data[offset++];
		spellTypes = new byte[flagCount];
		flagSet = new boolean[flagCount];
		blockedTiles = new boolean[flagCount];
		flagDone = new boolean[flagCount];
		flagKind = new byte[flagCount];
		spellPowers = new byte[flagCount];
		spellCosts = new byte[flagCount];
		flagX = new byte[flagCount];
		flagY = new byte[flagCount];
		probeDx = new byte[flagCount];
		probeDy = new byte[flagCount];
		spellScripts = new byte[flagCount][];
		spellGroups = new byte[flagCount][];
		for (int flag = 0; flag < flagCount; flag++) {
			flagX[flag] = data[offset++];
			flagY[flag] = data[offset++];
			probeDx[flag] = data[offset++];
			probeDy[flag] = data[offset++];
			flagSet[flag] = true;
			flagDone[flag] = false;
			spellPowers[flag] = data[offset++];
			spellCosts[flag] = data[offset++];
			blockedTiles[flag] = data[offset++] == 1;
			flagKind[flag] = data[offset++];
			byte total = 0;
			switch (flagKind[flag]) {
			default:
				break;

			// Kind 0: six group counts, then one header byte and the group bytes in group order,
			// so the script length is 1 plus their sum. Example: counts 2,1,0,0,0,0 give a 4-byte
			// script of header, two group-0 bytes and one group-1 byte. Only group-0 bytes go
			// through recordValue.
			case 0: {
				spellGroups[flag] = new byte[6];
				for (int group = 0; group < spellGroups[flag].length; group++) {
					spellGroups[flag][group] = data[offset++];
					total += spellGroups[flag][group];
				}
				spellScripts[flag] = new byte[1 + total];
				byte[] tileBytes;
				(tileBytes = spellScripts[flag])[0] = data[offset++];
				byte pos = 1;
				for (int group = 0; group < spellGroups[flag].length; group++) {
					byte count = spellGroups[flag][group];
					while (count != 0) {
						tileBytes[pos] = data[offset++];
						if (group == 0) {
							recordValue(toUnsigned(tileBytes[pos]), spriteId);
						}
						count--;
						pos++;
					}
				}
				spellScripts[flag] = tileBytes;
				// Level 10 keeps the stored blocked state; any other unstarted level unblocks the
				// flag.
				if (!hasStarted) {
					if (levelId == 10) {
					} else {
						blockedTiles[flag] = false;
					}
				}
				break;
			}

			// Kind 1: a size, then that many bytes stored from slot 2, then two bytes stored in
			// slots 0 and 1. The array order therefore differs from the data order.
			case 1: {
				final byte size = data[offset++];
				spellScripts[flag] = new byte[2 + size];
				for (int slot = 2; slot < size + 2; slot++) {
					spellScripts[flag][slot] = data[offset++];
				}
				spellScripts[flag][0] = data[offset++];
				spellScripts[flag][1] = data[offset++];
				if (!hasStarted) {
					blockedTiles[flag] = false;
				}
				break;
			}

			// Kind 2: a single byte. In an unstarted level this kind is forced blocked, unlike
			// kinds 0, 1, 5 and 6, which are unblocked.
			case 2:
				spellScripts[flag] = new byte[1];
				spellScripts[flag][0] = data[offset++];
				// Flag 7 gets value 7 instead of the stored byte when saveData[0] is 8 or 10.
				if ((difficulty == 10 || difficulty == 8) && flag == 7) {
					spellScripts[flag][0] = 7;
				}
				if (!hasStarted) {
					blockedTiles[flag] = true;
				}
				break;

			case 3:
				spellScripts[flag] = new byte[1];
				spellScripts[flag][0] = data[offset++];
				break;

			// Kind 4 has no payload and acts at load time through runEvent. It runs once when not
			// blocked, and once more for an unstarted level other than 10 or 3. For resource 44,
			// flags 0 to 3 also run when saveData[0] is at least 2, 3, 4 and 5 respectively, so 3
			// runs flags 0 and 1. These checks are independent, so a flag can reach runEvent more
			// than once.
			case 4:
				if (!blockedTiles[flag]) {
					runEvent(flag);
				}
				if (!hasStarted) {
					if (levelId == 10 || levelId == 3) {
					} else {
						runEvent(flag);
					}
				}
				if (spriteId == 44) {
					if ((difficulty >= 2 && flag == 0)
							|| (difficulty >= 3 && flag == 1)
							|| (difficulty >= 4 && flag == 2)
							|| (difficulty >= 5 && flag == 3)) {
						runEvent(flag);
					}
				}
				break;

			// Kind 5: a type byte offset by 9 into spellTypes, then counts for groups 1 to 5 only,
			// with group 0 staying 0. The group bytes follow with no header, and the script length
			// is the sum of those five counts.
			case 5: {
				spellTypes[flag] = (byte) (data[offset++] + 9);
				spellGroups[flag] = new byte[6];
				for (int group = 1; group < spellGroups[flag].length; group++) {
					spellGroups[flag][group] = data[offset++];
					total += spellGroups[flag][group];
				}
				spellScripts[flag] = new byte[total];
				final byte[] tileBytes = spellScripts[flag];
				byte pos = 0;
				for (int group = 0; group < spellGroups[flag].length; group++) {
					byte count = spellGroups[flag][group];
					while (count != 0) {
						tileBytes[pos] = data[offset++];
						count--;
						pos++;
					}
				}
				if (!hasStarted) {
					blockedTiles[flag] = false;
				}
				break;
			}

			// Kind 6: a size followed by that many bytes.
			case 6: {
				final byte size = data[offset++];
				spellScripts[flag] = new byte[size];
				for (int slot = 0; slot < size; slot++) {
					spellScripts[flag][slot] = data[offset++];
				}
				if (!hasStarted) {
					blockedTiles[flag] = false;
				}
				break;
			}

			// Kind 7: a size, a type, then that many bytes from slot 1, each passed through
			// recordValue. Slot 0 is random from 0 to 2 for types 4 and 8, because nextInt mod 3
			// lies from -2 to 2 and abs makes it non-negative; otherwise it stays 0. This needs
			// the constructor's random.
			case 7: {
				final byte size = data[offset++];
				spellScripts[flag] = new byte[1 + size];
				spellTypes[flag] = data[offset++];
				if (spellTypes[flag] == 4 || spellTypes[flag] == 8) {
					spellScripts[flag][0] = (byte) Math.abs(random.nextInt() % 3);
				}
				for (int slot = 1; slot < size + 1; slot++) {
					spellScripts[flag][slot] = data[offset++];
					recordValue(toUnsigned(spellScripts[flag][slot]), spriteId);
				}
				// Type 8 unblocks in unstarted levels other than 10; type 1 runs at once in level
				// 10 when isEnabled is false.
				if (spellTypes[flag] == 8) {
					if (!hasStarted) {
						if (levelId == 10) {
						} else {
							blockedTiles[flag] = false;
						}
					}
				} else if (levelId == 10 && !isEnabled
						&& spellTypes[flag] == 1) {
					runEvent(flag);
				}
				break;
			}

			// Kind 8: one player byte. When it equals playerId and isEnabled is set, the level
			// centre moves to this flag's position.
			case 8:
				if (playerId == data[offset++]) {
					if (isEnabled) {
						centerColumn = flagX[flag];
						centerRow = flagY[flag];
					}
				}
				break;
			}
			// Inside the flag loop, levels 3 and 8 pin frameCount to fixed values after each flag,
			// overriding recordValue's maximum. With no flags this does not happen.
			if (levelId == 3) {
				frameCount = 73;
			} else if (levelId == 8) {
				frameCount = 108;
			}
		}
		MathUtil.release(spriteId);
	}

	/**
	 * Keeps two running bounds over the values seen since loadLevel reset them: currentLevel2
	 * takes the smallest value above 38, and frameCount takes the largest value. With resource 44,
	 * a value counts only if isInSpecialRange accepts it. Example: 12, 50 and 45 in turn give
	 * frameCount 12 then 50, and currentLevel2 50 then 45; 12 is too small for the minimum.
	 */
	private static void recordValue(final int value, final int spriteId) {
		if (value < currentLevel2 && value > 38) {
			boolean allowed = true;
			if (spriteId == 44) {
				allowed = isInSpecialRange(value);
			}
			if (allowed) {
				currentLevel2 = value;
			}
		}
		if (value > frameCount) {
			boolean allowed = true;
			if (spriteId == 44) {
				allowed = isInSpecialRange(value);
			}
			if (allowed) {
				frameCount = value;
			}
		}
	}

}

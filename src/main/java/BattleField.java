import java.util.Random;

// Battle field state: the map, the units and the events of the current stage.
public final class BattleField extends GameScreen
{
    // Screen layout
    public static final int barHeight = MathUtil.lookup( 631, 3 );
    public static final int viewWidth = GameScreen.screenWidth;
    /**
     * The view excludes the bar at the bottom of the screen.
     */
    public static final int viewHeight = GameScreen.screenHeight - barHeight;
    public static final int halfViewWidth = viewWidth >> 1;
    public static final int halfViewHeight = viewHeight >> 1;
    public static int timeGauge;
    public static int scoreAux;
    public static final int layoutWidth = 0 + viewWidth - MathUtil.lookup( 632, 2 );
    public static final int layoutLeft = MathUtil.lookup( 631, 2 ) + 0;
    public static final int layoutStep = MathUtil.lookup( 634, 2 );
    /**
     * layoutTop is below viewHeight, so the layout sits in the bar area.
     */
    public static final int layoutTop = viewHeight + MathUtil.lookup( 656, 3 ) + 0;
    /**
     * The same lookup gives barHeight, so padding is 2 for a bar 13 high and 6 otherwise.
     */
    public static final int layoutPadding = MathUtil.lookup( 631, 3 ) == 13 ? 2 : 6;
    public static final int layoutBottom = layoutTop + MathUtil.lookup( 634, 3 );
    /**
     * Number of layout columns that fit, with integer division. For example, width 200, left 10
     * and step 20 give 1 + 190 / 20 = 10.
     */
    public static final int layoutColumns = 1 + ( layoutWidth - layoutLeft ) / layoutStep;
    public static final int layoutRowHeight = MathUtil.lookup( 646, 2 );
    private static final int[] phaseDurations = { 500, 300, 500 };
    private static final byte[] phaseCounts = { 3, 3, 5 };
    private static final byte[] phaseLimits = { 90, 90, 120 };
    private static final int[] actionDurations = { 5000, 200, 5000, 2000, 5000, 5000, 5000, 5000 };
    private static final byte[] actionCosts = { 20, 1, 20, 30, 30, 30, 40, 20 };
    // 9 x 9 area masks
    public static final byte[] areaMask = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0,
            0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final byte[] offsetAreaMask = { 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1,
            0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // Unit profiles: the first byte is the profile's group
    private static final byte[] scoutProfile = { 0, 50, 10, 30, 3 };
    private static final byte[] soldierProfile = { 0, 44, 15, 40, 5 };
    private static final byte[] heavyProfile = { 0, 32, 60, 60, 10 };
    private static final byte[] eliteProfile = { 0, 50, 30, 50, 10 };
    private static final byte[] tankProfile = { 1, 0, 25, 50, 5 };
    private static final byte[] heavyTankProfile = { 1, 0, 50, 60, 10 };
    private static final byte[] siegeTankProfile = { 1, 0, 80, 60, 12 };
    private static final byte[] airProfile = { 2, 62, 15, 0, 8 };
    private static final byte[] navalProfile = { 3, 69, 5, 0, 2 };
    private static final byte[][] unitProfiles = { scoutProfile, soldierProfile, heavyProfile, eliteProfile, tankProfile,
            heavyTankProfile, siegeTankProfile, airProfile, navalProfile };
    private static final short[] stageDelays = { 750, 500, 500, 500 };
    public static int tickCount = 0;
    public static GameScreen activeScreen;
    public static boolean screenReady;
    private static Sprite cursorSprite;
    private static int cursorFrame;
    public static byte focusState = -1;
    public static boolean confirmed = false;
    public static byte difficulty = -1;
    public static boolean changed;
    private static boolean scrolling = false;
    public static boolean stageCleared;
    public static byte previousScreen;
    public static boolean forceExit;
    private static byte[] cellRank;
    private static Renderer renderer;
    private static byte[][] tileSheet;
    private static byte tileCols;
    private static byte tileRows;
    private static byte[] cellIndex;
    private static byte[] tileFlags;
    private static boolean wrapEdges;
    private static byte mapWidth;
    private static byte mapHeight;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int scrollSpeed;
    private static byte playerCol;
    private static byte playerRow;
    private static byte facing;
    public static byte cursorCol;
    public static byte cursorRow;
    public static byte selectedCol;
    public static byte selectedRow;
    public static short turnNumber;
    private static byte optionIndex;
    private static byte optionFirst;
    private static byte optionCount;
    public static byte[] options;
    public static byte selectedUnit;
    public static boolean selectionLocked;
    private static byte moveCol;
    private static byte moveRow;
    private static byte moveStep;
    private static byte moveDirection;
    private static int moveTimer;
    private static boolean moving;
    private static boolean attacking;
    private static int attackTimer;
    private static byte attackerIndex;
    private static int attackX;
    private static int attackY;
    private static byte defenderIndex;
    private static int defenseX;
    private static int defenseY;
    private static byte damageValue;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int effectFrame;
    private static int effectDuration;
    private static byte unitCount;
    private static byte lastUnitIndex;
    private static byte activeUnit;
    private static byte targetUnit;
    private static int unitOffsetX;
    private static int unitOffsetY;
    private static byte[] unitKinds;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] pixelX;
    private static int[] pixelY;
    private static byte[] cellCol;
    private static byte[] cellRow;
    private static byte[][] unitStats;
    private static byte[] actorType;
    private static byte[] unitState;
    private static byte[] unitEvent;
    private static byte[] actorItem;
    private static byte[] actorTarget;
    private static byte[] actorLane;
    private static byte[] actorBias;
    private static boolean[] actorEvading;
    private static byte[] actorFacing;
    private static int[] actorTimer;
    private static int[] cooldownTimers;
    private static int[] actorIdleTimer;
    private static boolean[] actorAnimating;
    private static boolean[] actorFading;
    private static byte[] enemyDirection;
    private static boolean[] enemyActive;
    private static byte[] pathFlag;
    public static boolean[] actorStuck;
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
    private static int maxDistance;
    public static int elapsedTime = 0;
    private int localTicks = 0;
    public static byte turnSide;
    public static boolean playerTurn;
    public static int[] statValues = new int[ 12 ];
    public static int statIndex;
    public static boolean statsShown;
    public static int itemIndex;
    public static int[] itemValues;
    public static int iconIndex;
    public static int[] iconIds;
    public static boolean iconsShown;
    private static Random random;
    private static int[] teamScores = { 0, 0, 0, 0 };
    private static boolean fadingIn;
    private static boolean fadingOut;
    public static boolean fadeDone;
    private static byte[] enemyTargets;
    private static byte fadeStep;
    private static byte fadeLevel;
    private static boolean shaking;
    private static boolean shakeRight;
    private static byte[] shakeOffsets;
    private static byte shakeIndex;
    private static byte[] queueItems;
    private static byte queueLength;
    private static byte[] pendingEvents;
    private static byte pendingCount;
    private static byte enemyTotal;
    private static byte[] enemyCols;
    private static byte[] enemyRows;
    private static byte[][] enemyMask;
    private static byte[] enemyKind;
    private static byte[] enemyState;
    private static int[] enemyTimer;
    private static byte[] enemyHits;
    public static short[] textIds;
    public static byte[] textColors;
    public static short[] textX;
    public static short[] textY;
    public static byte[] textTimers;
    public static short textCount;
    public static int textOffsetX;
    public static int textOffsetY;
    private static int npcCount;
    private static byte[] npcX;
    private static byte[] npcY;
    private static byte[] npcTarget;
    private static byte[] npcFlags;
    private static short[] npcSprite;
    private static Painter frontPainter;
    private static Painter backPainter;
    private static Painter barPainter;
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
    private static int eventIndex;
    private static byte eventStep;

    public BattleField()
    {
        itemValues = new int[ 12 ];
        iconIds = new int[]{ -1, 622, 629, 620, -1, 627, 623, 625, 621, 624, 626, 628, 630 };
        // 16.16 fixed point: 70% of the smaller half view size, in steps of 20
        maxDistance = ( halfViewWidth < halfViewHeight ? ( halfViewWidth << 16 ) * 70 / 100 / 20 >> 16 : ( halfViewHeight << 16 ) * 70 / 100 / 20 >> 16 );
        // A half size of 57 or less yields 1 or 0, so the distance is raised to 2.
        if( maxDistance < 2 )
            maxDistance = 2;
        // Seeded from the clock, so the values drawn for event kinds 4 and 8 differ between runs.
        random = new Random( System.currentTimeMillis() );
    }

    /**
     * The renderer and painters stay null until they are set again.
     */
    public static final void clearCaches()
    {
        BattleField.renderer    = null;
        BattleField.backPainter = null;
        BattleField.frontPainter= null;
        BattleField.barPainter = null;
        // System.gc only asks for a collection; it does not force one.
        System.gc();
    }

    public static final void loadLevel( int level )
    {
        int idx = 0, ti, flag;
        byte[] stream;
        
        // The tileset is read only once. Later levels reuse it, and clearCaches does not reset it.
        if( BattleField.tileSheet == null ) {
            MathUtil.open( 27 );
            stream = ( byte[] )MathUtil.read( 27 );

            // Load tileset
            byte[] bytes;
            bytes = stream;
            idx++;
            int blockCount = bytes[0];
            idx++;
            BattleField.tileCols = bytes[1];
            idx++;
            BattleField.tileRows = bytes[2];
            
            BattleField.tileSheet = new byte[ blockCount ][ BattleField.tileCols * BattleField.tileRows ];

            for( ti = 0; ti < blockCount; ti++ ) {
                byte[] blockData = new byte[ BattleField.tileCols * BattleField.tileRows ];
                for( byte bi = 0; bi < blockData.length; bi++ )
                    blockData[ bi ] = bytes[ idx++ ];
                BattleField.tileSheet[ ti ] = blockData;
            }

            // idx is advanced once for each fixed header byte, so after the three header bytes it
            // points at offset 3, where the block data begins. The level reader below does the
            // same with a five byte header.
            idx = 0;
            MathUtil.close( 27 );
        }
        
        // Load level data
        byte[] levBytes;
	int levelId = GameController.frameIdsA[ level ];
        MathUtil.open( levelId );
        levBytes = ( byte[] )MathUtil.read( levelId );
        byte[] b;
        b = levBytes;
        idx++;
        BattleField.mapWidth = b[ 0 ];
        idx++;
        BattleField.mapHeight = b[ 1 ];
        BattleField.cellIndex = new byte[ BattleField.mapWidth * BattleField.mapHeight ];

        idx++;
        BattleField.enemyTotal = b[ 2 ];
        // The enemy arrays are sized from the header before the map is scanned for enemy tiles.
        BattleField.enemyHits    = new byte[ BattleField.enemyTotal ];
        BattleField.enemyTimer   = new int[ BattleField.enemyTotal ];
        BattleField.enemyState          = new byte[ BattleField.enemyTotal ];
        BattleField.enemyMask         = new byte[ BattleField.enemyTotal ][ 8 ];
        BattleField.enemyKind      = new byte[ BattleField.enemyTotal ];
        BattleField.enemyCols    = new byte[ BattleField.enemyTotal ];
        BattleField.enemyRows    = new byte[ BattleField.enemyTotal ];
        
        // -1 marks an empty cell. Both later layers write only their non -1 bytes over it.
        for( int i = 0; i < BattleField.cellIndex.length; i++ )
            BattleField.cellIndex[ i ] = -1;
        
        idx++;
        int screenPosX = b[ 3 ];
        idx++;
        int screenPosY = b[ 4 ];
        
        for( int i = 0; i < screenPosX * screenPosY; i++ ) {
            byte value;
            if( ( value = b[ idx++] ) != -1 ) {
                // Block i of the screen grid starts at block row i / screenPosX and block column i
                // % screenPosX. With screenPosX 4, mapWidth 16 and 4 x 4 blocks, i = 5 starts at 1
                // * 16 * 4 + 1 * 4 = 68, which is map row 4, column 4.
                int pos = i / screenPosX * BattleField.mapWidth * BattleField.tileRows + i % screenPosX * BattleField.tileCols;
                for( int j = 0; j < BattleField.tileSheet[ value ].length; j++ ) {
                    // After every tileCols bytes, pos skips the rest of the map row to reach the
                    // same column one row down. The j > 0 test stops a skip before the first row.
                    if( j % BattleField.tileCols == 0 && j > 0 )
                        pos += BattleField.mapWidth - BattleField.tileCols;
                    BattleField.cellIndex[ pos ] = BattleField.tileSheet[ value ][ j ];
                    pos++;
                }
            }
        }
        
        int i = 0;
        // Second layer: one byte per map cell, in row-major order. A -1 keeps the block tile
        // already stamped there.
        for( int j = 0; j < BattleField.cellIndex.length; j++ ) {
            byte tileId = b[ idx++];
            // Tiles 76, 77 and 20 also record an enemy, of kind 0, 1 and 2, numbered in the order
            // they are met. The map must hold no more such tiles than enemyTotal, since the enemy
            // arrays have exactly that length.
            if( BattleField.enemyTotal > 0 && tileId != -1 && ( tileId == 76 || tileId == 77 || tileId == 20 ) ) {
                if( tileId == 76 )
                    BattleField.enemyKind[ i ] = 0;
                else if( tileId == 77 )
                    BattleField.enemyKind[ i ] = 1;
                else // tileId == 20
                    BattleField.enemyKind[ i ] = 2;
                // Col and row come from the cell index; with mapWidth 16, j = 37 gives col 5, row
                // 2.
                BattleField.enemyCols[ i ] = ( byte )( j % BattleField.mapWidth );
                BattleField.enemyRows[ i ] = ( byte )( j / BattleField.mapWidth );
                BattleField.enemyState[ i ] = 0;
                BattleField.enemyTimer[ i ] = 0;
                BattleField.enemyHits[ i ] = 0;
                i++;
            }
            if( tileId != -1 )
                BattleField.cellIndex[ j ] = tileId;
        }
        
        // tileFlags is allocated and read only when this byte is 1. Otherwise no flag bytes follow
        // and tileFlags keeps whatever it held before.
        BattleField.wrapEdges = b[ idx++] == 1;
        if( BattleField.wrapEdges )
        {
            BattleField.tileFlags = new byte[ BattleField.mapWidth * BattleField.mapHeight ];
            for( i = 0; i < BattleField.tileFlags.length; i++ )
            {
                BattleField.tileFlags[ i ] = -1;
                byte value;
                if( ( value = b[ idx++] ) != -1 )
                    BattleField.tileFlags[ i ] = value;
            }
        }
        
        // Tile classes: six groups of tile ids
        BattleField.cellRank = new byte[ 256 ];
        i = 0;
        while( i < 6 )
        {
            int totalTiles = toUnsigned( b[ idx++ ] );
            for( int n = 0; n < totalTiles; n++ )
            {
                int tileId  = toUnsigned( b[ idx++ ] );
                BattleField.cellRank[ tileId ] = ( byte )i;
            }
            i++;
        }
        
        // Read figures
        BattleField.npcCount = b[ idx++ ];
        BattleField.npcX  = new byte[ BattleField.npcCount ];
        BattleField.npcY  = new byte[ BattleField.npcCount ];
        BattleField.npcTarget  = new byte[ BattleField.npcCount ];
        BattleField.npcFlags  = new byte[ BattleField.npcCount ];
        BattleField.npcSprite  = new short[ BattleField.npcCount ];
        for( i = 0; i < BattleField.npcCount; i++ ) {
            BattleField.npcX[ i ] = b[ idx++];
            BattleField.npcY[ i ] = b[ idx++];
            BattleField.npcTarget[ i ] = b[ idx++];
            BattleField.npcFlags[ i ] = b[ idx++];
            // flag is 1 when this byte is 0. Both branches then read one selector byte.
            if( ( flag = b[ idx++] == 0 ? 1 : 0 ) != 0 ) {
                byte dS;
                // Selectors not listed leave npcSprite at 0. The same holds for selector 2 when
                // npcX equals npcTarget. Otherwise the sprite depends on whether npcX differs from
                // npcTarget.
                switch( dS = b[ idx++] ) {
                case 0 :
                    BattleField.npcSprite[ i ] = 126;
                    break;
                    
                case 1 :
                    if( BattleField.npcX[ i ] != BattleField.npcTarget[ i ] )
                        BattleField.npcSprite[ i ] = 125;
                    else
                        BattleField.npcSprite[ i ] = 124;
                    break;
                    
                case 2:
                    if( BattleField.npcX[ i ] != BattleField.npcTarget[ i ] )
                        BattleField.npcSprite[ i ] = 131;
                    break;
                    
                case 3:
                    BattleField.npcSprite[ i ] = 132;
                    break;
                }
            } else {
                byte dS;
                switch( dS = b[ idx++] ) {
                case 1:
                    if( BattleField.npcX[ i ] != BattleField.npcTarget[ i ] )
                        BattleField.npcSprite[ i ] = 129;
                    else
                        BattleField.npcSprite[ i ] = 127;
                    break;
                    
                case 2:
                    if( BattleField.npcX[ i ] != BattleField.npcTarget[ i ] )
                        BattleField.npcSprite[ i ] = 133;
                    break;
                }
            }
        }
        MathUtil.open( levelId );
    }
    
    // Loads the units and events of a stage
    public static final void loadEntities( int level )
    {
        int idx = 0, i;
        byte[] stream;
        
        // The gauge and scoreAux are reset on every stage load.
        BattleField.timeGauge = 9999;
        
        BattleField.scoreAux = 0;

        BattleField.focusState = ( byte )level;

        BattleField.difficulty = GameController.saveData[ 0 ];
        
        int id = GameController.frameIdsB[ level ];
        // Levels below saveData[0], and levels 6, 7 and 9, are confirmed. Many of the event rules
        // below depend on this flag.
        if( level < BattleField.difficulty || level == 6 || level == 7 || level == 9 )
            BattleField.confirmed = true;
        else
            BattleField.confirmed = false;
        
        
        // Unconfirmed level 1 reads file 45 or 46 instead and continues as level 10. focusState
        // keeps the value 1 because it was set before this remap.
        if( level == 1 && !BattleField.confirmed )
        {
            if( !BattleField.changed && GameController.saveData[ 14 ] != 1 )
            {
                id = 45;
                BattleField.facing = 0;
            } else {
                id = 46;
            }
            level = 10;
        }
        
        MathUtil.open( id );
        stream = ( byte[] )MathUtil.read( id );
        byte[] b;
        b = stream;
        idx++;
        BattleField.playerCol = b[ 0 ];
        idx++;
        BattleField.playerRow = b[ 1 ];
        
        // Total entities
        idx++;
        byte totalEnt = b[ 2 ];
        BattleField.unitCount = totalEnt;
        // lastUnitIndex becomes -1 when a stage has no units.
        BattleField.lastUnitIndex   = ( byte )( totalEnt - 1 );
        
        BattleField.unitKinds = new byte[ totalEnt ];

        BattleField.cellCol = new byte[ totalEnt ];
        BattleField.cellRow = new byte[ totalEnt ];

        BattleField.unitX = new int[ totalEnt ];
        BattleField.unitY = new int[ totalEnt ];

        BattleField.pixelX = new int[ totalEnt ];
        BattleField.pixelY = new int[ totalEnt ];
        
        BattleField.actorFacing = new byte[ totalEnt ];

        BattleField.pathIndex = new int[ totalEnt ];

        // Five bytes per unit, the same length as each unit profile.
        BattleField.unitStats = new byte[ totalEnt ][ 5 ];

        BattleField.actorType = new byte[ totalEnt ];

        BattleField.unitState = new byte[ totalEnt ];

        BattleField.unitEvent = new byte[ totalEnt ];

        BattleField.actorItem = new byte[ totalEnt ];
        
        BattleField.actorEvading = new boolean[ totalEnt ];
        
        BattleField.actorTarget = new byte[ totalEnt ];
        
        BattleField.actorLane = new byte[ totalEnt ];
        BattleField.actorBias = new byte[ totalEnt ];

        BattleField.actorTimer = new int[ totalEnt ];
        BattleField.cooldownTimers     = new int[ totalEnt ];

        BattleField.actorIdleTimer = new int[ totalEnt ];

        BattleField.pathFlag = new byte[ totalEnt ];

        BattleField.actorAnimating  = new boolean[ totalEnt ];
        
        BattleField.actorStuck   = new boolean[ totalEnt ];

        BattleField.enemyActive          = new boolean[ totalEnt ];
        BattleField.actorFading = new boolean[ totalEnt ];

        BattleField.enemyDirection       = new byte[ totalEnt ];

        // Each unit path holds at most 16 steps.
        BattleField.pathCols = new byte[ totalEnt ][ 16 ];
        BattleField.pathRows = new byte[ totalEnt ][ 16 ];

        BattleField.pathLen = new byte[ totalEnt ];

        BattleField.enemyTargets = new byte[ totalEnt ];

        BattleField.frameTimer = new int[ totalEnt ];

        BattleField.animFrames  = new byte[ totalEnt ];

        BattleField.fadeTimer  = new int[ totalEnt ];

        BattleField.fadeCounter = new byte[ totalEnt ];

        BattleField.minCol   = new byte[ totalEnt ];
        BattleField.minRow   = new byte[ totalEnt ];
        BattleField.spanCol  = new byte[ totalEnt ];
        BattleField.spanRow  = new byte[ totalEnt ];

        for( i = 0; i < totalEnt; i++ ) {
            // Each unit's kind starts as its own index.
            BattleField.unitKinds[ i ] = ( byte )i;
            BattleField.cellCol[ i ] = b[ idx++];
            BattleField.cellRow[ i ] = b[ idx++];
            
            BattleField.actorType[ i ] = b[ idx++];
            BattleField.unitState[ i ] = b[ idx++];
            BattleField.unitEvent[ i ] = b[ idx++];

            BattleField.actorItem[ i ] = b[ idx++];

            // Outside confirmed stages units carry no event
            if( !BattleField.confirmed )
                BattleField.unitEvent[ i ] = -1;
            
            // Types 4 to 6 carry no bound bytes, so their record is 6 bytes instead of 10. Their
            // bounds start at their own cell.
            if( BattleField.actorType[ i ] == 4 || BattleField.actorType[ i ] == 5 || BattleField.actorType[ i ] == 6 ) {
                BattleField.minCol[ i ] = BattleField.cellCol[ i ];
                BattleField.minRow[ i ] = BattleField.cellRow[ i ];
                BattleField.spanCol[ i ] = 1;
                BattleField.spanCol[ i ] = 1;
                if( !BattleField.confirmed )
                    BattleField.unitState[ i ] = 0;
            } else {
                BattleField.minCol[ i ] = b[ idx++];
                BattleField.minRow[ i ] = b[ idx++];
                BattleField.spanCol[ i ] = b[ idx++];
                BattleField.spanRow[ i ] = b[ idx++];
            }
        }
        
        // Total of objects in scene
        int totalObjs = b[ idx++];
        BattleField.eventCount = totalObjs;
        
        // Set array lengths
        BattleField.eventKinds = new byte[ totalObjs ];

        BattleField.eventActive = new boolean[ totalObjs ];

        BattleField.eventEnabled = new boolean[ totalObjs ];

        BattleField.eventToggled = new boolean[ totalObjs ];

        BattleField.eventTypes = new byte[ totalObjs ];

        BattleField.eventRepeats = new byte[ totalObjs ];

        BattleField.eventDelays = new byte[ totalObjs ];

        BattleField.eventX = new byte[ totalObjs ];

        BattleField.eventY = new byte[ totalObjs ];

        BattleField.eventWidth = new byte[ totalObjs ];

        BattleField.eventHeight = new byte[ totalObjs ];

        // Only types 0 and 5 fill eventArgCounts. For all other types it stays null.
        BattleField.eventArgs = new byte[ totalObjs ][];
        BattleField.eventArgCounts= new byte[ totalObjs ][];

        // Event record: x, y, width, height, repeats, delay, enabled flag and type, then bytes
        // that depend on the type. A type outside 0 to 8 reads no further bytes and leaves its
        // args null.
        for( i = 0; i < totalObjs; i++ )
        {
            BattleField.eventX[ i ] = b[ idx++];
            BattleField.eventY[ i ] = b[ idx++];
            BattleField.eventWidth[ i ] = b[ idx++];
            BattleField.eventHeight[ i ] = b[ idx++];
            // Every event starts active and untoggled, whatever its file data.
            BattleField.eventActive[ i ] = true;
            BattleField.eventToggled[ i ] = false;
            
            BattleField.eventRepeats[ i ] = b[ idx++];
            BattleField.eventDelays[ i ] = b[ idx++];
            
            BattleField.eventEnabled[ i ] = b[ idx++] == 1;
            
            BattleField.eventTypes[ i ] = b[ idx++];

            byte a = 0;
            int j;
            switch( BattleField.eventTypes[ i ] )
            {
            // Six group counts, one leading byte, then the bytes of each group in turn. Counts 2,
            // 0, 1, 0, 0, 3 give a 7 byte array. Since a is a byte, the counts must sum to at most
            // 127.
            case 0:
                BattleField.eventArgCounts[ i ] = new byte[ 6 ];
                for( j = 0; j < BattleField.eventArgCounts[ i ].length; j++ )
                {
                    BattleField.eventArgCounts[ i ][ j ] = b[ idx++];
                    a += BattleField.eventArgCounts[ i ][ j ];
                }
                
                BattleField.eventArgs[ i ] = new byte[ 1 + a ];
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];

                a = 1;
                for( j = 0; j < BattleField.eventArgCounts[ i ].length; j++ )
                {
                    byte count = BattleField.eventArgCounts[ i ][ j ];
                    while( count != 0 )
                    {
                        BattleField.eventArgs[ i ][ a ] = b[ idx++];
                        // Only the bytes of the first group are passed to isVisible.
                        if( j == 0 )
                            isVisible( toUnsigned( BattleField.eventArgs[ i ][ a ] ), id );
                        count--;
                        a++;
                    }
                }
                
                if( !BattleField.confirmed && level != 10 )
                    BattleField.eventEnabled[ i ] = false;
                break;
                
            // The file stores the a list bytes before the two leading ones, so they fill slots 2
            // and up first and slots 0 and 1 last.
            case 1:
                a = b[ idx++];
                BattleField.eventArgs[ i ] = new byte[ 2 + a ];
                for( j = 2; j < a + 2; j++ )
                    BattleField.eventArgs[ i ][ j ] = b[ idx++];
                
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];
                BattleField.eventArgs[ i ][ 1 ] = b[ idx++];
                
                if( !BattleField.confirmed )
                    BattleField.eventEnabled[ i ] = false;
                break;
                
            case 2:
                BattleField.eventArgs[ i ] = new byte[ 1 ];
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];
                
                if( ( BattleField.difficulty == 10 || BattleField.difficulty == 8 ) && i == 7 )
                    BattleField.eventArgs[ i ][ 0 ] = 7;
                
                // Unlike the other types, this one is forced on in unconfirmed stages.
                if( !BattleField.confirmed )
                    BattleField.eventEnabled[ i ] = true;
                break;
            
            case 3:
                BattleField.eventArgs[ i ] = new byte[ 1 ];
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];
                break;
                
            case 4:
                // Each of these three tests calls executeEvent on its own, so one event can run up
                // to three times during loading.
                if( !BattleField.eventEnabled[ i ] )
                    executeEvent( i );
                
                if( !BattleField.confirmed && level != 10 && level != 3 )
                    executeEvent( i );
                
                // File 45 is only read for unconfirmed level 1. There, events 0 to 3 run once
                // saveData[0] reaches 2, 3, 4 and 5 respectively.
                if( id == 45 && 
                        ( ( BattleField.difficulty >= 2 && i == 0 ) || 
                                ( BattleField.difficulty >= 3 && i == 1 ) || 
                                ( BattleField.difficulty >= 4 && i == 2 ) || 
                                ( BattleField.difficulty >= 5 && i == 3 ) ) )
                    executeEvent( i );
                break;
                
            case 5:
                // The kind byte is stored offset by 9.
                BattleField.eventKinds[ i ] = ( byte )( b[ idx++] + 9 );

                a = 0;
                BattleField.eventArgCounts[ i ] = new byte[ 6 ];
                // The first count is never read and stays 0, so only five count bytes follow.
                // Unlike type 0, there is no leading byte.
                for( j = 1; j < BattleField.eventArgCounts[ i ].length; j++ )
                {
                    BattleField.eventArgCounts[ i ][ j ] = b[ idx++];
                    a += BattleField.eventArgCounts[ i ][ j ];
                }
                
                BattleField.eventArgs[ i ] = new byte[ a ];
                byte[] argBytes = BattleField.eventArgs[ i ];

                a = 0;
                for( j = 0; j < BattleField.eventArgCounts[ i ].length; j++ )
                {
                    byte count = BattleField.eventArgCounts[ i ][ j ];
                    while( count != 0 )
                    {
                        argBytes[ a ] = b[ idx++];
                        count--;
                        a++;
                    }
                }
                
                if( !BattleField.confirmed )
                    BattleField.eventEnabled[ i ] = false;
                break;

            case 6:
                a = b[ idx++];
                BattleField.eventArgs[ i ] = new byte[ a ];
                j = 0;
                while( j < a )
                {
                    BattleField.eventArgs[ i ][ j ] = b[ idx++];
                    j++;
                }
                
                if( !BattleField.confirmed )
                    BattleField.eventEnabled[ i ] = false;
                break;
                
            case 7:
                a = b[ idx++];
                BattleField.eventArgs[ i ] = new byte[ 1 + a ];
                BattleField.eventKinds[ i ] = b[ idx++];

                if( BattleField.eventKinds[ i ] == 4 || BattleField.eventKinds[ i ] == 8 )
                    BattleField.eventArgs[ i ][ 0 ] = ( byte )Math.abs( random.nextInt() % 7 );
                
                j = 1;
                while( j < a + 1 )
                {
                    BattleField.eventArgs[ i ][ j ] = b[ idx++];
                    isVisible( toUnsigned( BattleField.eventArgs[ i ][ j ] ), id );
                    j++;
                }
                
                // Kind 8 stays disabled unless the stage is confirmed or is level 10. On level 10,
                // kind 1 runs at once unless forceExit is set.
                if( BattleField.eventKinds[ i ] == 8 && !BattleField.confirmed && level != 10 )
                {
                    BattleField.eventEnabled[ i ] = false;
                } else if( level == 10 && !BattleField.forceExit && BattleField.eventKinds[ i ] == 1 ) {
                    executeEvent( i );
                }
                break;

            // Entry point: the player starts here when arriving from the matching screen
            case 8:
                a = b[ idx++];
                // The player start moves only when arriving through forceExit from the screen this
                // event names.
                if( BattleField.previousScreen == a && BattleField.forceExit )
                {
                    BattleField.playerCol = eventX[ i ];
                    BattleField.playerRow = eventY[ i ];
                }
                break;
            }
            
            // This runs once per event, so a stage with no events keeps scoreAux at 0, even for
            // levels 3 and 8. level here is the value after the remap to 10.
            if( level == 3 )
            {
                BattleField.scoreAux = 73;
            } else if( level == 8 )
            {
                BattleField.scoreAux = 108;
            }
        }
        
        MathUtil.close( id );
    }

}

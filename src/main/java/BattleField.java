/*
 * Runs one battle stage: loadLevel and loadEntities read the map, hazards, units and scripted
 * events, then enterStage and initLevel set up search buffers, player stats from the save array,
 * the renderer and the particle painters. Each mode 0 update moves the player from held direction
 * bits, then advances units, sight, the player's automatic fire, enemy fire, events, spreading
 * fire and particles; paint draws the layers, a radar during action 2, or a wipe. All state is
 * static in parallel arrays by unit slot, event or hazard index, and removeUnit swaps removed
 * units behind lastUnitIndex.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Battle field state: the map, the units and the events of the current stage.
// Arena screen: camera, key input, the player's attacks, enemy fire and the spreading hazards.
// Game screen state and rendering for the battle map: player effects, events and level setup.
/**
 * Battle screen state kept in static parallel arrays. Every per-unit array is indexed by the same
 * unit slot, and every per-event array by the same event index, so a new per-unit field also has
 * to be added to the swap in removeUnit.
 */
public final class BattleField extends GameScreen
{
    // Screen layout
    public static final int boardMargin = MathUtil.getValue( 631, 3 );
    /**
     * The map view takes the whole screen width. viewHeight stops boardMargin pixels above the
     * bottom, and that strip holds the bar drawn by drawHud.
     */
    public static final int viewWidth = GameScreen.screenWidth;
    public static final int viewHeight = GameScreen.screenHeight - boardMargin;
    /**
     * Every world-to-screen conversion subtracts the camera centre in viewOffset and adds these
     * halves. drawRadar also centres its crosshair and rings on them.
     */
    public static final int halfViewWidth = viewWidth >> 1;
    public static final int halfViewHeight = viewHeight >> 1;
    /**
     * Smallest text id above 38 that recordTextId accepted during the last loadEntities. Each load
     * starts it at 9999, so a stage with no such id leaves it at 9999.
     */
    public static int minTextId;
    /**
     * Largest text id that recordTextId accepted, restarted at 0 by each loadEntities.
     */
    public static int maxTextId;
    /**
     * Right end of the health and energy bars: the view width minus the value MathUtil returns for
     * resource 632. drawHud also places the right bar cap here.
     */
    public static final int hudRight = 0 + viewWidth - MathUtil.getValue( 632, 2 );
    /**
     * Left end of both bars. The bar length that drawHud scales against is hudRight minus hudLeft.
     */
    public static final int hudLeft = MathUtil.getValue( 631, 2 ) + 0;
    /**
     * Distance between repeated bar tiles. drawHud draws one tile per step and uses a clip
     * rectangle to cut the last one to the filled width.
     */
    public static final int hudSpacing = MathUtil.getValue( 634, 2 );
    /**
     * baseOffset is below viewHeight, so the layout sits in the bar area.
     */
    public static final int baseOffset = viewHeight + MathUtil.getValue( 656, 3 ) + 0;
    /**
     * 2 for a bar 13 high and 6 otherwise.
     */
    public static final int markerHeight = boardMargin == 13 ? 2 : 6;
    /**
     * The energy row sits this far below baseOffset, where the health row is drawn.
     */
    public static final int panelOffset = baseOffset + MathUtil.getValue( 634, 3 );
    /**
     * The number of background tiles that covers the bar span, plus one for the partial tile at
     * the end. A 200 pixel span with spacing 16 gives 12 + 1 = 13 tiles.
     */
    public static final int hudSlots = 1 + ( hudRight - hudLeft ) / hudSpacing;
    /**
     * Horizontal step between digits. drawHud and drawNumber both centre their numbers with it.
     */
    public static final int digitWidth = MathUtil.getValue( 646, 2 );
    // fire cooldown in ms, indexed by the current weapon
    /**
     * Indexed by weapon, so it only covers values 0..2.
     */
    private static final int[] fireDelays = { 500, 300, 500 };
    // base damage, indexed by the current weapon
    private static final byte[] WEAPON_DAMAGE = { 3, 3, 5 };
    /**
     * The hit threshold for each weapon before aimAndFire subtracts 18 per step of sight distance.
     * Weapon 2's 120 minus 18 is 102, so at distance 0 or 1 every roll from 0 to 99 hits.
     */
    private static final byte[] HIT_CHANCE = { 90, 90, 120 };
    /**
     * Indexed by cursorIndex; the sweep of action 3 uses the second half.
     */
    private static final int[] effectDurations = { 5000, 200, 5000, 2000, 5000, 5000, 5000, 5000 };
    /**
     * Energy cost of using each inventory slot, indexed by cursorIndex. drawHud also places the
     * bar marker from the selected slot's cost.
     */
    private static final byte[] itemCosts = { 20, 1, 20, 30, 30, 30, 40, 20 };
    // 9 x 9 area masks
    public static final byte[] areaMask = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0,
            0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The mask for odd, diagonal facings. sightTable shifts the relative offset by 6 columns and 2
     * rows before it reads this table, where even facings use a shift of 4 and 3 on areaMask.
     */
    public static final byte[] offsetAreaMask = { 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1,
            0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // Unit profiles: the first byte is the profile's group
    private static final byte[] scoutProfile = { 0, 50, 10, 30, 3 };
    /**
     * Profile byte layout, copied into unitStats by initStage: [0] the group that drives behaviour
     * and indexes unitFireDelays, [1] a movement value that moveActor doubles, [2] health and the
     * full value for health bars, [3] a value fireChance doubles, [4] the damage of one enemy hit.
     */
    private static final byte[] soldierProfile = { 0, 44, 15, 40, 5 };
    private static final byte[] heavyProfile = { 0, 32, 60, 60, 10 };
    private static final byte[] eliteProfile = { 0, 50, 30, 50, 10 };
    /**
     * Group 1 profiles have a movement value of 0. moveActor then gets a step of 0 and only the
     * cell clamp runs, so these units stay in place and only turn.
     */
    private static final byte[] tankProfile = { 1, 0, 25, 50, 5 };
    private static final byte[] heavyTankProfile = { 1, 0, 50, 60, 10 };
    private static final byte[] siegeTankProfile = { 1, 0, 80, 60, 12 };
    /**
     * Groups 2 and 3 have 0 in byte [3], and updateUnitFire never calls fireChance for them. They
     * fire only when the player is at visibility distance 1.
     */
    private static final byte[] airProfile = { 2, 62, 15, 0, 8 };
    private static final byte[] navalProfile = { 3, 69, 5, 0, 2 };
    // キャラクタ種別ごとのデータ
    // Indexed by unit type; entry [2] is the type's full value for the health bar.
    private static final byte[][] unitProfiles = { scoutProfile, soldierProfile, heavyProfile, eliteProfile, tankProfile,
            heavyTankProfile, siegeTankProfile, airProfile, navalProfile };
    // enemy fire cooldown in ms, indexed by the enemy type
    private static final short[] unitFireDelays = { 750, 500, 500, 500 };
    // bit mask of the pressed direction keys
    public static int combo = 0;
    /**
     * The screen object in use. onShow sets it to this battle, and initStage overwrites it with
     * GameController.gameScreen.
     */
    public static GameScreen currentScreen;
    /**
     * Set by onShow. The next paint then blanks the whole screen once and forces the bar to be
     * redrawn, so nothing from the previous screen stays visible.
     */
    public static boolean fastMode;
    /**
     * The popup built by showNextPopup. paint draws it only while pauseTimer is positive, and
     * update drops it once the timer has run out.
     */
    private static Popup messagePanel;
    /**
     * Milliseconds left for the popup. updateSight sets it to 1500 when a unit carrying a message
     * first spots the player, and while it runs update shows popups instead of dialogs.
     */
    private static int pauseTimer;
    /**
     * Stage index, -1 until a stage loads. Events of types 2 and 3 overwrite it with their target
     * stage before the exit wipe, and finishLevel then saves that value.
     */
    public static byte currentLevel = -1;
    /**
     * Decides many load-time rules for events and units. It is also true for any stage at or
     * beyond the saved progress, and for stages 6, 7 and 9.
     */
    public static boolean confirmed = false;
    /**
     * A copy of saveData[0]. isAllowedLevel picks text ranges by it, and finishLevel raises it by
     * one on some exits before writing it back.
     */
    public static byte progress = -1;
    /**
     * Read from saveData[14]. Level 1 uses it to choose between its two unit files and to grant
     * the first-visit speed bonus.
     */
    public static boolean changed;
    /**
     * Set by executeEvent when saved level 9 activates unit id 18. While set, dying units become
     * wrecks without a drop, units with ids 17 and 18 are not drawn, and firing units draw a bolt
     * toward the player.
     */
    private static boolean blockedFlag = false;
    /**
     * Set by a type 2 event. update starts the exit wipe once showNextMessage has cleared
     * messageVisible.
     */
    public static boolean attackPending;
    /**
     * The stage the player was in before a type 2 or 3 event changed currentLevel. Type 8 entry
     * records compare against it on the next load.
     */
    public static byte previousLevel;
    /**
     * Set by a type 3 event. It starts the exit wipe at once, makes finishLevel save the new stage
     * without raising progress, and lets type 8 entry records move the start cell.
     */
    public static boolean forceExit;
    /// map ///
    //cell type
    private static byte[] cellRank;
    /**
     * Draws the map tiles around the camera. enterStage drops it and initLevel builds a new one,
     * so code running in between must handle null, as executeEvent does.
     */
    private static Renderer renderer;
    /**
     * Blocks of tileCols by tileRows tile ids, read once from resource 27 and reused by every
     * stage.
     */
    private static byte[][] tileSheet;
    /**
     * Size in cells of each tileSheet block, from the header of resource 27.
     */
    private static byte tileCols;
    private static byte tileRows;
    // cellIndex[row * mapWidth + col] is the tile index at an arena cell
    //map cell to type index
    private static byte[] cellIndex;
    /**
     * A per-cell byte table passed to Renderer, read only when the level's wrap flag is 1;
     * otherwise the array left by an earlier load stays in place.
     */
    private static byte[] tileFlags;
    private static boolean wrapEdges;
    /**
     * Map size in cells of 20 pixels. Every per-cell array stores cell (col, row) at row *
     * mapWidth + col, and the world is mapWidth * 20 pixels wide.
     */
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Pixel size of one cell on the radar, set by initStage.
     */
    private static int cellSize;
    /**
     * Player position in whole pixels, obtained from the 16.16 fields by dropping 16 fraction
     * bits. Column c has its centre at c * 20 + 10.
     */
    private static int playerX;
    private static int playerY;
    /**
     * 16.16 copies that movement adds to. Steps well below one pixel per frame still add up here.
     */
    private static int playerPosX;
    private static int playerPosY;
    // プレイヤーの座標
    /// player ///
    private static byte playerCol;
    /**
     * With playerCol, the player's cell. updateGameState rewrites both only when a move is
     * accepted, and the search, sight, hazard and event code all read them.
     */
    private static byte playerRow;
    // the current direction the player is facing
    private static byte facing;
    /**
     * Maxima loaded from saveData and set to 100 by the third key sequence. drawHud divides by
     * both, so neither may be 0.
     */
    public static byte maxHealth;
    public static byte maxEnergy;
    /**
     * health at or below 0 calls killPlayer. energy pays for inventory actions and is refilled
     * over time by updateGameState.
     */
    public static byte health;
    public static byte energy;
    /**
     * A short score, loaded from GameController.saveValue, shown by drawHud and written back by
     * finishLevel.
     */
    public static short score;
    /**
     * Selected inventory slot, 0 to 7. The slot number is also the action number it starts, the
     * index into itemCosts and effectDurations, and the offset of the HUD icon 638 + cursorIndex.
     */
    private static byte cursorIndex;
    // 99 - no action is running
    private static byte activeAction;
    /**
     * Sum of the sweep's damage while action 3 runs. drawEffects shows it in the action's last
     * phase, and updateGameState clears it when actionTimer runs out.
     */
    private static byte sweepDamage;
    /**
     * Eight slots, each holding an item kind or 99 for empty. The item key sequence fills slot i
     * with kind i.
     */
    public static byte[] inventory;
    // the current weapon, 99 - none
    public static byte weapon;
    /**
     * While true and a weapon is held, aimAndFire picks targets and fires on its own. A fire press
     * with nothing targeted toggles it.
     */
    public static boolean autoFire;
    // index of the unit the player attacks, 99 - none
    private static byte targetIndex;
    // index of the hazard the player attacks, 99 - none
    private static byte targetHazard;
    // the last dealt damage value
    private static byte lastDamage;
    /**
     * Points from the last pickup. drawEffects shows them above the player while pickupTimer is
     * positive.
     */
    private static byte bonusPoints;
    // time left before the player can fire again
    private static int fireCooldown;
    /**
     * True on frames where a direction bit is held. drawEffects chooses walking frames from it,
     * and updateUnitFire halves the enemies' hit chance.
     */
    private static boolean moving;
    /**
     * Set when the player stands in a burning hazard area. updateGameState then takes one health
     * point on every second 100 ms phase until alarmPhase reaches 54.
     */
    private static boolean alarmed;
    /**
     * Walking animation clock. animFrame steps through 0 to 3 every 130 ms while moving.
     */
    private static int animTimer;
    private static byte animFrame;
    /**
     * Milliseconds into the current cycle of the running action. The effects take sizes and angles
     * from it, the sweep takes its angle from it, and it restarts at a length that depends on the
     * action.
     */
    private static int chargeLevel;
    /**
     * Clock of the fire alarm. Every 100 ms it advances alarmPhase.
     */
    private static int alarmTimer;
    private static byte alarmPhase;
    /**
     * The pickup number shows while this is positive. It is set to 900 ms when points are
     * collected.
     */
    private static int pickupTimer;
    /**
     * Standing animation clock. idleFrame steps through 0 to 2 every 275 ms while no direction is
     * held.
     */
    private static int idleAnimTimer;
    private static byte idleFrame;
    /**
     * Damage feedback timer: 500 after an enemy hit and 200 after hazard damage. drawEffects shows
     * a hit frame above 200 and a flash between 1 and 199.
     */
    private static int hitTimer;
    /**
     * Remaining time of the running action, counted down each frame. When it reaches 0 the action
     * ends and every unit's actionMark is cleared.
     */
    private static int actionTimer;
    /**
     * Pause before energy starts to come back, set to 5000 ms by every item use and by leaving the
     * radar.
     */
    private static int regenDelay;
    /**
     * Countdown between energy refills, 500 ms apart once regenDelay has run out.
     */
    private static int regenTimer;
    /**
     * Grows by one with each refill, so later refills give more energy. An item use sets it back
     * to 2.
     */
    private static int regenStep;
    /**
     * Number of unit slots loaded for the stage. It never shrinks, so loops that must also see
     * removed units, such as dying animations and drawing, run up to it.
     */
    private static byte unitCount;
    // the index of the last enemy in the vectors
    /// units ///
    private static byte lastUnitIndex;
    /**
     * Last known player cell, shared by all chasing units. Units that cannot see the player walk
     * toward this cell.
     */
    private static byte prevCol;
    private static byte prevRow;
    /**
     * Output of clampPosition, read by moveActor right after the call.
     */
    private static int resultX;
    private static int resultY;
    /**
     * The index each unit had in the stage file. It travels with the unit through removeUnit's
     * swaps, so events find units by this id and not by slot.
     */
    private static byte[] unitIds;
    // キャラの座標
    // unitX[index] is the pixel x of an enemy sprite
    private static int[] unitX;
    // unitY[index] is the pixel y of an enemy sprite
    private static int[] unitY;
    // 16.16 fixed point copies of unitX and unitY
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    //current coords
    private static byte[] cellCol;
    /**
     * Unit cell, rederived from the 16.16 position by moveActor on every step and moved one cell
     * by a weapon 1 push.
     */
    private static byte[] cellRow;
    /**
     * Each unit's own copy of its type profile. Damage lowers [2] here, while unitProfiles keeps
     * the full value for the health bar.
     */
    private static byte[][] unitStats;
    //unit type
    private static byte[] actorType;
    /**
     * 0 hidden or inactive, 1 active, 2 dying animation, 3 wreck, 4 stunned for a second, 5 a drop
     * the player can walk over for points. Only states 1 and 4 move, see or fire.
     */
    private static byte[] unitState;
    /**
     * The event run by removeUnit when this unit is removed, -1 for none. Units on stages that are
     * not confirmed carry none.
     */
    private static byte[] unitEvent;
    /**
     * Message id queued the first time the unit sees the player, then cleared to -1 so it is shown
     * once.
     */
    private static byte[] actorItem;
    /**
     * 0 wandering inside the unit's box, 1 chasing after seeing the player or after being hit.
     */
    private static byte[] actorPhase;
    /**
     * In phase 0: 0 walking the current path, 1 waiting for a new goal.
     */
    private static byte[] actorSubPhase;
    /**
     * In phase 1: 1 plans a route to the target on this frame, 0 follows the planned route.
     */
    private static byte[] actorMoveMode;
    /**
     * Set while a chasing unit holds position close to the player. drawUnits draws its attack
     * frames from it, and updateUnitFire clears it once the unit stops chasing.
     */
    private static boolean[] actorEvading;
    private static byte[] actorFacing;
    /**
     * General unit clock. A negative value delays the unit's next move, which is why waits are
     * stored as negative random values.
     */
    private static int[] actorTimer;
    /**
     * Milliseconds until the unit may fire again, counted down only while it chases a target.
     */
    private static int[] cooldownTimers;
    /**
     * The alert mark shows over the unit while this is positive; it is set to 1000 ms on first
     * sight or when hit. updateUnitFire sets it to -1 while the unit is not chasing, and only then
     * can sight start it again.
     */
    private static int[] actorIdleTimer;
    /**
     * Picks walking frames in drawUnits. Standing branches clear it and moving branches set it.
     */
    private static boolean[] actorAnimating;
    /**
     * Burning flag. updateActors takes one health point every second 100 ms tick for 54 ticks, and
     * drawUnits draws flames.
     */
    private static boolean[] actorFading;
    /**
     * The player action that last caught the unit: 0 or 6 for the slowing rings, 3 for a sweep
     * hit, 99 for none. moveActor halves speed and updateUnitFire halves damage or cooldown from
     * it.
     */
    private static byte[] actionMark;
    /**
     * Turn direction for group 1 units. It flips whenever the next quarter turn faces a blocked
     * cell.
     */
    private static boolean[] turnsClockwise;
    /**
     * 1 once the unit has seen the player through sightTable. It is set back to 0 on each full
     * sight pass before the line-of-sight check.
     */
    private static byte[] sightStatus;
    //set when a restricted search found no path
    public static boolean[] actorStuck;
    /// paths ///
    //whole path coords
    private static byte[][] pathCols;
    /**
     * Planned route cells in walking order, filled by buildPath with the unit's own cell first.
     */
    private static byte[][] pathRows;
    //current node
    private static int[] pathIndex;
    //path length
    private static byte[] pathLen;
    /**
     * Top left cell of the box the unit wanders in.
     */
    private static byte[] minCol;
    private static byte[] minRow;
    /**
     * Width and height of the wander box. updateActors picks goals with % spanCol and % spanRow,
     * so both must be above 0.
     */
    private static byte[] spanCol;
    private static byte[] spanRow;
    /**
     * Clock for animFrames, stepping every 100 ms while walking and every 200 ms while dying.
     */
    private static int[] frameTimer;
    private static byte[] animFrames;
    /**
     * Clock for burning ticks, which come every 100 ms.
     */
    private static int[] fadeTimer;
    /**
     * Burning ticks so far. Health drops on even counts, and burning ends at 54.
     */
    private static byte[] fadeCounter;
    /**
     * How far units can see and how far hazards can be targeted, in the weighted cells of
     * sightDistance.
     */
    private static int sightRange;
    /**
     * Width in pixels of the black bars that paintBackground draws during the wipes of modes 2 and
     * 3.
     */
    public static int elapsedTime = 0;
    /**
     * Frame time gathered by accumulateTime until it exceeds 4 ms, when part of it becomes wipe
     * width.
     */
    private int pixelAccumulator = 0;
    /**
     * 0 playing, 1 waiting while another screen is up, 2 death wipe, 3 exit wipe, 4 wipe done.
     * update runs game logic only in mode 0.
     */
    public static byte mode;
    // if true the chosen screen should be redrawn at the next game cycle
    public static boolean needsRedraw;
    /**
     * First-in, first-out queue of up to 12 text ids waiting to be shown.
     */
    public static int[] messageQueue = new int[ 12 ];
    /**
     * Number of valid entries at the front of messageQueue.
     */
    public static int messageCount;
    /**
     * Set by kind 8 events. showNextMessage then shows the message as a dialog with a possible
     * numeric argument.
     */
    public static boolean nextIsDialog;
    /**
     * The last text id shown through showDialog.
     */
    public static int lastDialog;
    /**
     * Sprite ids paired with queued messages in arrival order. showNextPopup uses an entry only
     * when it is above 0.
     */
    public static int[] iconQueue;
    public static int iconCount;
    /**
     * Maps the icon indices given to queueIcon to sprite ids. Indices 0 and 4 hold -1, which
     * queueIcon stores and the popup then shows without an icon.
     */
    public static int[] iconIds;
    /**
     * Set when a message is shown. It is cleared only when the queue is empty, an exit is pending
     * and this battle is the current display.
     */
    public static boolean messageVisible;
    ///randomizer///
    private static Random random;
    // [0], [1] the current camera centre, [2], [3] the previous one
    private static int[] viewOffset = { 0, 0, 0, 0 };
    /**
     * One-shot input flags set by onKeyPress and consumed by the next updateGameState.
     */
    private static boolean firePressed;
    /**
     * Consumed by the next updateGameState, which moves the cursor to the next filled slot.
     */
    private static boolean nextItemPressed;
    /**
     * Held, not one-shot: while it is true and no action runs, every updateGameState tries to use
     * the selected slot.
     */
    public static boolean useItemHeld;
    /**
     * -1 means no target. Otherwise it holds the distance from sightDistance.
     */
    // per unit visibility level, -1 - not visible
    private static byte[] playerDistance;
    /**
     * The cell of the last shot: the target's cell on a hit, a nearby cell on a miss. drawEffects
     * draws the shot feedback there.
     */
    private static byte shotCol;
    private static byte shotRow;
    private static boolean invulnerable;
    // true - the units must be redrawn
    private static boolean positionChanged;
    // key sequence of the level select cheat and its progress
    private static byte[] levelCheat;
    /**
     * Each sequence index counts matched keys and falls back to 0 on any other key.
     */
    private static byte levelCheatIndex;
    // key sequence of the item cheat and its progress
    private static byte[] itemCheat;
    private static byte itemCheatIndex;
    // key sequence of the health cheat and its progress
    private static byte[] healthCheat;
    private static byte healthCheatIndex;
    // the number of hazards in the arena
    private static byte hazardCount;
    /**
     * The cell of each hazard, found by the map scan in loadLevel.
     */
    private static byte[] hazardCols;
    private static byte[] hazardRows;
    /**
     * Eight flags per hazard for its neighbours, numbered row by row without the centre: 1
     * burning, 3 burnt out, 0 never lit.
     */
    private static byte[][] hazardNeighbours;
    /**
     * 0 and 1 burn down into tiles 112 and 106. 2 flickers on its own cycle, and fire never
     * targets or spreads to it.
     */
    private static byte[] hazardKind;
    /**
     * For kinds 0 and 1: 0 intact, 4 waiting for spreading fire to arrive, 2 igniting, 1 burning,
     * 3 burnt out. Kind 2 uses only 0, visible, and 4, waiting.
     */
    private static byte[] hazardState;
    /**
     * Clock of the hazard. In state 4 it holds the remaining delay, counting down for kinds 0 and
     * 1 and up from a negative value for kind 2.
     */
    private static int[] hazardTimer;
    /**
     * Ticks of 100 ms in the current hazard state. They also pick the animation frames.
     */
    private static byte[] hazardTicks;
    /// search state ///
    public static short[] costs;
    /**
     * Search buffers with one entry per map cell, sized by initStage. costs holds steps of 10
     * straight and 14 diagonal, heuristic the Manhattan distance to the goal, parents the cell
     * each one was reached from.
     */
    public static byte[] heuristic;
    /**
     * The start cell is its own parent, which is how getPathLength and buildPath find the end of a
     * walk back.
     */
    public static short[] parents;
    //binary heap, root at index 1
    public static short[] heap;
    //0 new, 1 closed, 2 open
    public static byte[] nodeState;
    /**
     * The goal cell after a successful findPath. After a failed search it still holds the start
     * cell.
     */
    public static short lastFound;
    /**
     * Number of cells taken from the heap by the last search.
     */
    public static int expanded;
    /**
     * Entries in the heap, which uses slots 1 to heapSize.
     */
    public static int heapSize;
    /**
     * Number of barrier lines drawn by drawBlocks over the map.
     */
    private static int blockCount;
    /**
     * Barrier ends in coarse units: drawBlocks scales them by 2 or 4 cells, depending on the
     * sprite.
     */
    private static byte[] blockStartCol;
    private static byte[] blockStartRow;
    private static byte[] blockEndCol;
    private static byte[] blockEndRow;
    /**
     * Sprite of each barrier, picked by loadLevel from a flag and a selector. Ids above 126 draw
     * at two-cell spacing with a second frame.
     */
    private static short[] blockSprites;
    /**
     * Particle painters. frontPainter takes blood, backPainter sparks and bursts, barPainter
     * muzzle sprays.
     */
    private static Painter frontPainter;
    private static Painter backPainter;
    private static Painter barPainter;
    /**
     * Number of scripted events on the stage. All per-event arrays share this index.
     */
    private static int eventCount;
    /**
     * Subtype of type 5 and type 7 events: message icon and drawing for type 7, energy refill 9 or
     * points 10 for type 5.
     */
    private static byte[] eventKinds;
    /**
     * Cleared when a positive repeat count runs out. An inactive event is neither triggered nor
     * drawn.
     */
    private static boolean[] eventActive;
    /**
     * Set by the data and changed by other events. Only enabled events trigger and draw.
     */
    private static boolean[] eventEnabled;
    /**
     * Toggle state of gate and switch events. An event with this set is neither drawn nor
     * triggered by standing in its area.
     */
    private static boolean[] eventToggled;
    /**
     * 0 messages with unit and event changes, 1 send units, 2 stage exit, 3 forced exit, 4 gate, 5
     * pickup, 6 switch, 7 messages, 8 entry point.
     */
    private static byte[] eventTypes;
    /**
     * Remaining runs; 0 means no limit, since the counter only acts while positive.
     */
    private static byte[] eventRepeats;
    /**
     * Calls to skip before the event first acts. After that it acts on every call.
     */
    private static byte[] eventDelays;
    /**
     * Top left cell of the event area. Types 6 and 7 use only this cell and are triggered by
     * touch.
     */
    private static byte[] eventX;
    private static byte[] eventY;
    private static byte[] eventWidth;
    private static byte[] eventHeight;
    /**
     * Size of each argument group of type 0 and type 5 events. executeEvent walks eventArgs with
     * one running index in group order.
     */
    private static byte[][] eventArgCounts;
    /**
     * Type-specific argument bytes. The layout for each type is set in loadEntities and read back
     * in executeEvent.
     */
    private static byte[][] eventArgs;
    /**
     * Clock for the event blink frames, blinkTick.
     */
    private static int blinkTimer;
    private static byte blinkTick;

    /**
     * Builds the icon queue and the icon table, computes sightRange from the view size and seeds
     * the random generator. The battle state itself is static and is filled by the stage loaders.
     */
    public BattleField()
    {
        iconQueue = new int[ 12 ];
        iconIds = new int[]{ -1, 622, 629, 620, -1, 627, 623, 625, 621, 624, 626, 628, 630 };
        // 16.16 fixed point: 70% of the smaller half view size, in steps of 20
        sightRange = ( halfViewWidth < halfViewHeight ? ( halfViewWidth << 16 ) * 70 / 100 / 20 >> 16 : ( halfViewHeight << 16 ) * 70 / 100 / 20 >> 16 );
        // A small view would give 0 or 1. The floor of 2 keeps sight and hazard targeting from
        // shrinking to the unit's own cell.
        if( sightRange < 2 )
            sightRange = 2;
        // Seeded from the clock, so waits, drop rolls and hit rolls differ from run to run.
        random = new Random( System.currentTimeMillis() );
    }

    /**
     * Drops the renderer and the three painters so their memory can be reclaimed. paint and update
     * dereference them, so initLevel must run again before the battle is shown.
     */
    public static final void clearCaches()
    {
        BattleField.renderer    = null;
        BattleField.backPainter = null;
        BattleField.frontPainter= null;
        BattleField.barPainter = null;
        System.gc();
    }

    public static final void loadLevel( int level )
    {
        int idx = 0, ti, flag;
        byte[] stream;
        
        // The tile sheet is shared by all stages and read only by the first call.
        if( BattleField.tileSheet == null ) {
            MathUtil.open( 27 );
            // Resource 27 starts with the block count, the block width and the block height,
            // followed by that many blocks of width times height tile ids.
            stream = ( byte[] )MathUtil.read( 27 );

            // Load tileset
            byte[] bytes;
            bytes = stream;
            // idx is advanced beside each literal header index, so it points at byte 3, where the
            // blocks begin, once the header has been read.
            idx++;
            int blockCount = bytes[0];
            idx++;
            BattleField.tileCols = bytes[1];
            idx++;
            BattleField.tileRows = bytes[2];
            
            BattleField.tileSheet = new byte[ blockCount ][ BattleField.tileCols * BattleField.tileRows ];

            for( ti = 0; ti < blockCount; ti++ ) {
                // Each block is copied in row order, and the map pass below stamps it back in the
                // same order.
                byte[] blockData = new byte[ BattleField.tileCols * BattleField.tileRows ];
                for( byte bi = 0; bi < blockData.length; bi++ )
                    blockData[ bi ] = bytes[ idx++ ];
                BattleField.tileSheet[ ti ] = blockData;
            }

            // Reset so the level stream below is read from its first byte.
            idx = 0;
            MathUtil.close( 27 );
        }
        
        // Load level data
        byte[] levBytes;
	// GameController.mapIds gives the map resource of each stage index.
	int levelId = GameController.mapIds[ level ];
        MathUtil.open( levelId );
        levBytes = ( byte[] )MathUtil.read( levelId );
        byte[] b;
        b = levBytes;
        // Level header: width, height and hazard count in bytes 0 to 2, then the block grid size
        // in bytes 3 and 4.
        idx++;
        BattleField.mapWidth = b[ 0 ];
        idx++;
        BattleField.mapHeight = b[ 1 ];
        BattleField.cellIndex = new byte[ BattleField.mapWidth * BattleField.mapHeight ];

        idx++;
        BattleField.hazardCount = b[ 2 ];
        // The hazard arrays are sized from the header before the map is scanned for hazard tiles.
        BattleField.hazardTicks    = new byte[ BattleField.hazardCount ];
        BattleField.hazardTimer   = new int[ BattleField.hazardCount ];
        BattleField.hazardState          = new byte[ BattleField.hazardCount ];
        BattleField.hazardNeighbours         = new byte[ BattleField.hazardCount ][ 8 ];
        BattleField.hazardKind      = new byte[ BattleField.hazardCount ];
        BattleField.hazardCols    = new byte[ BattleField.hazardCount ];
        BattleField.hazardRows    = new byte[ BattleField.hazardCount ];
        
        // -1 marks cells that neither pass below fills.
        for( int i = 0; i < BattleField.cellIndex.length; i++ )
            BattleField.cellIndex[ i ] = -1;
        
        idx++;
        // The block grid is screenPosX blocks wide and screenPosY blocks high.
        int screenPosX = b[ 3 ];
        idx++;
        int screenPosY = b[ 4 ];
        
        // First pass: each grid byte names a tileSheet block, or -1 for none, and the block is
        // stamped at its place in the grid.
        for( int i = 0; i < screenPosX * screenPosY; i++ ) {
            byte value;
            if( ( value = b[ idx++] ) != -1 ) {
                // Top left cell of the block. With mapWidth 24, 3 by 2 blocks and a grid 8 wide,
                // slot 9 gives 1 * 24 * 2 + 1 * 3 = 51, which is row 2, column 3.
                int pos = i / screenPosX * BattleField.mapWidth * BattleField.tileRows + i % screenPosX * BattleField.tileCols;
                for( int j = 0; j < BattleField.tileSheet[ value ].length; j++ ) {
                    // At the start of each new block row, pos jumps to the same column on the next
                    // map row. With mapWidth 24 and blocks 3 wide, the net move is 21 after every
                    // third cell.
                    if( j % BattleField.tileCols == 0 && j > 0 )
                        pos += BattleField.mapWidth - BattleField.tileCols;
                    BattleField.cellIndex[ pos ] = BattleField.tileSheet[ value ][ j ];
                    pos++;
                }
            }
        }
        
        int i = 0;
        // Second pass: one byte per cell that overrides the stamped tile unless it is -1.
        for( int j = 0; j < BattleField.cellIndex.length; j++ ) {
            byte tileId = b[ idx++];
            // Tiles 76, 77 and 20 also record a hazard, of kind 0, 1 and 2, numbered in the order
            // they are met. The map must hold no more such tiles than hazardCount, since the hazard
            // arrays have exactly that length.
            if( BattleField.hazardCount > 0 && tileId != -1 && ( tileId == 76 || tileId == 77 || tileId == 20 ) ) {
                if( tileId == 76 )
                    BattleField.hazardKind[ i ] = 0;
                else if( tileId == 77 )
                    BattleField.hazardKind[ i ] = 1;
                else // tileId == 20
                    BattleField.hazardKind[ i ] = 2;
                // The hazard's cell comes from the running cell index. With mapWidth 24, index 50
                // is column 2, row 2.
                BattleField.hazardCols[ i ] = ( byte )( j % BattleField.mapWidth );
                BattleField.hazardRows[ i ] = ( byte )( j / BattleField.mapWidth );
                // Every hazard starts intact with cleared counters, the state that spreadFire and
                // updateHazards treat as ready to ignite.
                BattleField.hazardState[ i ] = 0;
                BattleField.hazardTimer[ i ] = 0;
                BattleField.hazardTicks[ i ] = 0;
                i++;
            }
            if( tileId != -1 )
                BattleField.cellIndex[ j ] = tileId;
        }
        
        // One flag byte. When it is 1, a byte per cell follows for tileFlags; otherwise the tile
        // class lists come next.
        BattleField.wrapEdges = b[ idx++] == 1;
        if( BattleField.wrapEdges )
        {
            // -1 marks cells without a flag, as in cellIndex.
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
        // Six lists follow, each a count and then tile ids. A tile listed in list i gets class i,
        // and ids in no list keep class 0. The code reads class 0 as floor for wander goals and
        // the radar, 1 as a wall for sight and movement, 2 as damaging, and 4 and 5 as blocking
        // for walking.
        while( i < 6 )
        {
            // Counts and tile ids are read unsigned, because values above 127 are stored as
            // negative bytes.
            int totalTiles = toUnsigned( b[ idx++ ] );
            for( int n = 0; n < totalTiles; n++ )
            {
                int tileId  = toUnsigned( b[ idx++ ] );
                // A tile listed twice takes the class of the later list.
                BattleField.cellRank[ tileId ] = ( byte )i;
            }
            i++;
        }
        
        // Read figures
        BattleField.blockCount = b[ idx++ ];
        BattleField.blockStartCol  = new byte[ BattleField.blockCount ];
        BattleField.blockStartRow  = new byte[ BattleField.blockCount ];
        BattleField.blockEndCol  = new byte[ BattleField.blockCount ];
        BattleField.blockEndRow  = new byte[ BattleField.blockCount ];
        BattleField.blockSprites  = new short[ BattleField.blockCount ];
        for( i = 0; i < BattleField.blockCount; i++ ) {
            BattleField.blockStartCol[ i ] = b[ idx++];
            BattleField.blockStartRow[ i ] = b[ idx++];
            BattleField.blockEndCol[ i ] = b[ idx++];
            BattleField.blockEndRow[ i ] = b[ idx++];
            // A flag byte of 0 selects the first sprite table, and any other value the second.
            if( ( flag = b[ idx++] == 0 ? 1 : 0 ) != 0 ) {
                byte dS;
                // Selectors not listed leave blockSprites at 0. The same holds for selector 2 when
                // blockStartCol equals blockEndCol. Otherwise the sprite depends on whether
                // blockStartCol differs from blockEndCol.
                switch( dS = b[ idx++] ) {
                // drawBlocks draws ids above 126 at two-cell spacing with a second frame, and
                // lower ids at four-cell spacing, so the id chosen here also sets the spacing.
                case 0 :
                    BattleField.blockSprites[ i ] = 126;
                    break;
                    
                case 1 :
                    if( BattleField.blockStartCol[ i ] != BattleField.blockEndCol[ i ] )
                        BattleField.blockSprites[ i ] = 125;
                    else
                        BattleField.blockSprites[ i ] = 124;
                    break;
                    
                case 2:
                    if( BattleField.blockStartCol[ i ] != BattleField.blockEndCol[ i ] )
                        BattleField.blockSprites[ i ] = 131;
                    break;
                    
                case 3:
                    BattleField.blockSprites[ i ] = 132;
                    break;
                }
            } else {
                byte dS;
                switch( dS = b[ idx++] ) {
                case 1:
                    if( BattleField.blockStartCol[ i ] != BattleField.blockEndCol[ i ] )
                        BattleField.blockSprites[ i ] = 129;
                    else
                        BattleField.blockSprites[ i ] = 127;
                    break;
                    
                case 2:
                    if( BattleField.blockStartCol[ i ] != BattleField.blockEndCol[ i ] )
                        BattleField.blockSprites[ i ] = 133;
                    break;
                }
            }
        }
        // The resource is closed only after the whole stream has been consumed.
        MathUtil.close( levelId );
    }
    
    // Loads the units and events of a stage
    public static final void loadEntities( int level )
    {
        // Reads the stage's unit and event records in a fixed byte order. Type 4 records can run
        // executeEvent, which edits cellIndex, so loadLevel has to run first.
        int idx = 0, i;
        byte[] stream;
        
        // minTextId and maxTextId are reset on every stage load.
        BattleField.minTextId = 9999;
        
        BattleField.maxTextId = 0;

        BattleField.currentLevel = ( byte )level;

        // Progress comes from the save before any rule below checks it.
        BattleField.progress = GameController.saveData[ 0 ];
        
        // GameController.entityIds gives the unit and event resource of each stage.
        int id = GameController.entityIds[ level ];
        // Levels from saveData[0] on (missions still to do), and levels 6, 7 and 9, are confirmed.
        // Many of the event rules below depend on this flag.
        if( level >= BattleField.progress || level == 6 || level == 7 || level == 9 )
            BattleField.confirmed = true;
        else
            BattleField.confirmed = false;
        
        
        // Unconfirmed level 1 reads file 45 or 46 instead and continues as level 10. currentLevel
        // keeps the value 1 because it was set before this remap.
        if( level == 1 && !BattleField.confirmed )
        {
            if( !BattleField.changed && GameController.saveData[ 14 ] != 1 )
            {
                // File 45 is read unless changed is set or saveData[14] is 1. facing is set here
                // because initStage leaves facing alone on level 1.
                id = 45;
                BattleField.facing = 0;
            } else {
                id = 46;
            }
            // From here on, level 10 selects the rules that the checks below name for it.
            level = 10;
        }
        
        MathUtil.open( id );
        stream = ( byte[] )MathUtil.read( id );
        byte[] b;
        b = stream;
        // Header: the player's start column and row, then the unit count. A type 8 record may
        // still move the start cell.
        idx++;
        BattleField.playerCol = b[ 0 ];
        idx++;
        BattleField.playerRow = b[ 1 ];
        
        // Total entities
        idx++;
        byte totalEnt = b[ 2 ];
        BattleField.unitCount = totalEnt;
        // All loaded slots start in the active range. With no units this is -1, and every loop
        // that counts down from it does nothing.
        BattleField.lastUnitIndex   = ( byte )( totalEnt - 1 );
        
        BattleField.unitIds = new byte[ totalEnt ];

        BattleField.cellCol = new byte[ totalEnt ];
        BattleField.cellRow = new byte[ totalEnt ];

        BattleField.unitX = new int[ totalEnt ];
        BattleField.unitY = new int[ totalEnt ];

        BattleField.enemyPixelX = new int[ totalEnt ];
        BattleField.enemyPixelY = new int[ totalEnt ];
        
        BattleField.actorFacing = new byte[ totalEnt ];

        BattleField.pathIndex = new int[ totalEnt ];

        BattleField.unitStats = new byte[ totalEnt ][ 5 ];

        BattleField.actorType = new byte[ totalEnt ];

        BattleField.unitState = new byte[ totalEnt ];

        BattleField.unitEvent = new byte[ totalEnt ];

        BattleField.actorItem = new byte[ totalEnt ];
        
        BattleField.actorEvading = new boolean[ totalEnt ];
        
        BattleField.actorPhase = new byte[ totalEnt ];
        
        BattleField.actorSubPhase = new byte[ totalEnt ];
        BattleField.actorMoveMode = new byte[ totalEnt ];

        BattleField.actorTimer = new int[ totalEnt ];
        BattleField.cooldownTimers     = new int[ totalEnt ];

        BattleField.actorIdleTimer = new int[ totalEnt ];

        BattleField.sightStatus = new byte[ totalEnt ];

        BattleField.actorAnimating  = new boolean[ totalEnt ];
        
        BattleField.actorStuck   = new boolean[ totalEnt ];

        BattleField.turnsClockwise          = new boolean[ totalEnt ];
        BattleField.actorFading = new boolean[ totalEnt ];

        BattleField.actionMark       = new byte[ totalEnt ];

        // Sixteen path entries per unit. buildPath stores at most 15 of them.
        BattleField.pathCols = new byte[ totalEnt ][ 16 ];
        BattleField.pathRows = new byte[ totalEnt ][ 16 ];

        BattleField.pathLen = new byte[ totalEnt ];

        BattleField.playerDistance = new byte[ totalEnt ];

        BattleField.frameTimer = new int[ totalEnt ];

        BattleField.animFrames  = new byte[ totalEnt ];

        BattleField.fadeTimer  = new int[ totalEnt ];

        BattleField.fadeCounter = new byte[ totalEnt ];

        BattleField.minCol   = new byte[ totalEnt ];
        BattleField.minRow   = new byte[ totalEnt ];
        BattleField.spanCol  = new byte[ totalEnt ];
        BattleField.spanRow  = new byte[ totalEnt ];

        // Unit record: column, row, type, state, event, message, then four wander box bytes unless
        // the type is 4, 5 or 6.
        for( i = 0; i < totalEnt; i++ ) {
            // The load index goes with the unit through removeUnit's swaps, and events match units
            // by it.
            BattleField.unitIds[ i ] = ( byte )i;
            BattleField.cellCol[ i ] = b[ idx++];
            BattleField.cellRow[ i ] = b[ idx++];
            
            BattleField.actorType[ i ] = b[ idx++];
            BattleField.unitState[ i ] = b[ idx++];
            BattleField.unitEvent[ i ] = b[ idx++];

            BattleField.actorItem[ i ] = b[ idx++];

            // Outside confirmed stages units carry no event
            if( !BattleField.confirmed )
                BattleField.unitEvent[ i ] = -1;
            
            // Types 4 to 6 read no wander box and get a one-cell box at their own position.
            if( BattleField.actorType[ i ] == 4 || BattleField.actorType[ i ] == 5 || BattleField.actorType[ i ] == 6 ) {
                BattleField.minCol[ i ] = BattleField.cellCol[ i ];
                BattleField.minRow[ i ] = BattleField.cellRow[ i ];
                BattleField.spanCol[ i ] = 1;
                BattleField.spanRow[ i ] = 1;
                // On stages that are not confirmed, these types start in state 0.
                if( !BattleField.confirmed )
                    BattleField.unitState[ i ] = 0;
            } else {
                // Wander box: left column, top row, width and height.
                BattleField.minCol[ i ] = b[ idx++];
                BattleField.minRow[ i ] = b[ idx++];
                BattleField.spanCol[ i ] = b[ idx++];
                BattleField.spanRow[ i ] = b[ idx++];
            }
        }
        
        // Total of objects in scene
        int totalObjs = b[ idx++];
        // Event records follow the units.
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

        BattleField.eventArgs = new byte[ totalObjs ][];
        BattleField.eventArgCounts= new byte[ totalObjs ][];

        // Event record: x, y, width, height, repeats, delay, an enabled byte and the type, then a
        // payload laid out by type.
        for( i = 0; i < totalObjs; i++ )
        {
            BattleField.eventX[ i ] = b[ idx++];
            BattleField.eventY[ i ] = b[ idx++];
            BattleField.eventWidth[ i ] = b[ idx++];
            BattleField.eventHeight[ i ] = b[ idx++];
            // Every event starts active and untoggled. Only the enabled flag comes from the data.
            BattleField.eventActive[ i ] = true;
            BattleField.eventToggled[ i ] = false;
            
            BattleField.eventRepeats[ i ] = b[ idx++];
            BattleField.eventDelays[ i ] = b[ idx++];
            
            BattleField.eventEnabled[ i ] = b[ idx++] == 1;
            
            BattleField.eventTypes[ i ] = b[ idx++];

            // a adds up the group counts so that the argument array can be sized before it is
            // filled.
            byte a = 0;
            int j;
            switch( BattleField.eventTypes[ i ] )
            {
            case 0:
                // Six counts give the group sizes: 0 message ids, 1 units to switch on, 2 units to
                // switch off, 3 events to enable, 4 events to disable, 5 events to activate and
                // run.
                BattleField.eventArgCounts[ i ] = new byte[ 6 ];
                for( j = 0; j < BattleField.eventArgCounts[ i ].length; j++ )
                {
                    BattleField.eventArgCounts[ i ][ j ] = b[ idx++];
                    a += BattleField.eventArgCounts[ i ][ j ];
                }
                
                // Layout: the icon index at [0], then the groups in order. executeEvent walks them
                // with one running index that starts at 1.
                BattleField.eventArgs[ i ] = new byte[ 1 + a ];
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];

                a = 1;
                for( j = 0; j < BattleField.eventArgCounts[ i ].length; j++ )
                {
                    byte count = BattleField.eventArgCounts[ i ][ j ];
                    while( count != 0 )
                    {
                        BattleField.eventArgs[ i ][ a ] = b[ idx++];
                        // Only the bytes of the first group are passed to recordTextId.
                        if( j == 0 )
                            recordTextId( toUnsigned( BattleField.eventArgs[ i ][ a ] ), id );
                        count--;
                        a++;
                    }
                }
                
                // On stages that are not confirmed, message events are switched off, except on the
                // remapped level 10.
                if( !BattleField.confirmed && level != 10 )
                    BattleField.eventEnabled[ i ] = false;
                break;
                
            case 1:
                // Payload: the number of units, their slot indices, then the target column and
                // row.
                a = b[ idx++];
                BattleField.eventArgs[ i ] = new byte[ 2 + a ];
                for( j = 2; j < a + 2; j++ )
                    BattleField.eventArgs[ i ][ j ] = b[ idx++];
                
                // The target cell is stored after the unit list but placed at [0] and [1], where
                // executeEvent reads it first.
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];
                BattleField.eventArgs[ i ][ 1 ] = b[ idx++];
                
                if( !BattleField.confirmed )
                    BattleField.eventEnabled[ i ] = false;
                break;
                
            case 2:
                BattleField.eventArgs[ i ] = new byte[ 1 ];
                // Payload: the stage that this exit leads to.
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];
                
                // With progress 10 or 8, the exit stored as event 7 leads to stage 7 whatever the
                // data says.
                if( ( BattleField.progress == 10 || BattleField.progress == 8 ) && i == 7 )
                    BattleField.eventArgs[ i ][ 0 ] = 7;
                
                // On stages that are not confirmed, exits are switched on even when the data
                // disables them.
                if( !BattleField.confirmed )
                    BattleField.eventEnabled[ i ] = true;
                break;
            
            case 3:
                BattleField.eventArgs[ i ] = new byte[ 1 ];
                // Payload: the stage that this forced exit leads to.
                BattleField.eventArgs[ i ][ 0 ] = b[ idx++];
                break;
                
            case 4:
                // A gate stored as disabled is toggled once here, so it starts with its toggled
                // tiles. Each call also uses up one delay count.
                if( !BattleField.eventEnabled[ i ] )
                    executeEvent( i );
                
                // On stages that are not confirmed, other than 10 and 3, every gate is toggled
                // once more at load.
                if( !BattleField.confirmed && level != 10 && level != 3 )
                    executeEvent( i );
                
                // In file 45, gates 0 to 3 get one more toggle as progress reaches 2, 3, 4 and 5
                // in turn.
                if( id == 45 && 
                        ( ( BattleField.progress >= 2 && i == 0 ) || 
                                ( BattleField.progress >= 3 && i == 1 ) || 
                                ( BattleField.progress >= 4 && i == 2 ) || 
                                ( BattleField.progress >= 5 && i == 3 ) ) )
                    executeEvent( i );
                break;
                
            case 5:
                // The kind byte is stored plus 9, so stored 0 and 1 become executeEvent's kinds 9
                // and 10.
                BattleField.eventKinds[ i ] = ( byte )( b[ idx++] + 9 );

                a = 0;
                BattleField.eventArgCounts[ i ] = new byte[ 6 ];
                // Group 0 is never read, so its count stays 0. This array has no icon byte, so
                // executeEvent starts reading groups 1 to 5 at index 0.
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

            // Payload: a count and the indices of the events that this switch runs.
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
                // Payload: a count, a kind, then the message ids at [1] onward.
                BattleField.eventKinds[ i ] = b[ idx++];

                // For kinds 4 and 8, [0] gets a random value from 0 to 6, which drawEvents adds to
                // sprite 600.
                if( BattleField.eventKinds[ i ] == 4 || BattleField.eventKinds[ i ] == 8 )
                    BattleField.eventArgs[ i ][ 0 ] = ( byte )Math.abs( random.nextInt() % 7 );
                
                j = 1;
                while( j < a + 1 )
                {
                    BattleField.eventArgs[ i ][ j ] = b[ idx++];
                    // Each message id goes to recordTextId with the file id as its kind, so file
                    // 45 filters by progress.
                    recordTextId( toUnsigned( BattleField.eventArgs[ i ][ j ] ), id );
                    j++;
                }
                
                // Kind 8 is switched off outside confirmed stages. On level 10 without a forced
                // exit, kind 1 runs at once and queues its messages.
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
                // a is the stage stored in the entry record. Only a forced exit from that stage
                // moves the start cell here.
                if( BattleField.previousLevel == a && BattleField.forceExit )
                {
                    BattleField.playerCol = eventX[ i ];
                    BattleField.playerRow = eventY[ i ];
                }
                break;
            }
            
            // This runs once per event, so a stage with no events keeps maxTextId at 0, even for
            // levels 3 and 8. level here is the value after the remap to 10.
            if( level == 3 )
            {
                BattleField.maxTextId = 73;
            } else if( level == 8 )
            {
                BattleField.maxTextId = 108;
            }
        }
        
        MathUtil.close( id );
    }

    /**
     * Widens the range between minTextId and maxTextId with one text id read from an event.
     */
    private static void recordTextId(int value, int kind) {
        // minTextId only falls, and only to values above 38; maxTextId only rises. Kind 45 also
        // requires the level to be allowed for the current progress.
        if (value < minTextId && value > 38) {
            boolean allowed = true;
            if (kind == 45) {
                allowed = isAllowedLevel(value);
            }

            if (allowed) {
                minTextId = value;
            }
        }

        if (value > maxTextId) {
            boolean allowed = true;
            if (kind == 45) {
                allowed = isAllowedLevel(value);
            }

            if (allowed) {
                maxTextId = value;
            }
        }

    }

    /**
     * Tells whether a text id lies in the range that the current progress opens. recordTextId and
     * kind 1 message events use it, so with progress 3, id 62 passes and 65 does not.
     */
    private static boolean isAllowedLevel(int level) {
        // Any progress without a case, including the initial -1, rejects every level.
        switch (progress) {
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

    /**
     * Sets up the runtime state of a loaded stage: search buffers sized to the map, input and
     * target flags, radar scale, key sequences, the player's place and stats from the save, and
     * each unit's timers, pixels and profile copy. It reads what loadLevel and loadEntities set.
     */
    private static void initStage() {
        int cellCount = mapWidth * mapHeight;
        costs = new short[cellCount];
        heuristic = new byte[cellCount];
        parents = new short[cellCount];
        // Heap slot 0 is unused, the root is at 1, and every cell may be queued at once, hence the
        // two extra slots.
        heap = new short[cellCount + 2];
        nodeState = new byte[cellCount];
        needsRedraw = true;
        firePressed = false;
        nextItemPressed = false;
        useItemHeld = false;
        invulnerable = false;
        positionChanged = true;
        cursorIndex = 0;
        // 99 means no target, both here and in every later check.
        targetIndex = 99;
        targetHazard = 99;
        fireCooldown = 0;
        // Radar cell size: the shorter view side divided by half the longer map side, rounded up,
        // minus 1. For a 24 by 16 map in a 240 by 280 view, 240 / 12 - 1 = 19, so the radar shows
        // about half the map around the player.
        cellSize = mapWidth > mapHeight ? (viewWidth > viewHeight ? viewHeight / (mapWidth - (mapWidth >> 1)) - 1 :
                viewWidth / (mapWidth - (mapWidth >> 1)) - 1)
                : (viewWidth > viewHeight ? viewHeight / (mapHeight - (mapHeight >> 1)) - 1 :
                viewWidth / (mapHeight - (mapHeight >> 1)) - 1);
        levelCheatIndex = 0;
        itemCheatIndex = 0;
        healthCheatIndex = 0;
        // Key sequences matched one key at a time by onKeyPress.
        levelCheat = new byte[]{12, 15, 16, 16, 13, 10};
        itemCheat = new byte[]{14, 14, 18, 13, 15};
        healthCheat = new byte[]{16, 16, 17, 18, 12, 15};
        // The player starts at the centre of its start cell.
        playerX = playerCol * 20 + 10;
        playerY = playerRow * 20 + 10;
        playerPosX = playerX << 16; // 16.16 fixed point
        playerPosY = playerY << 16; // 16.16 fixed point
        // Level 1 keeps the facing that loadEntities may have set.
        if (currentLevel != 1) {
            facing = 4;
        }

        moving = false;
        alarmed = false;
        targetIndex = 99;
        targetHazard = 99;
        // The score carries over between stages through GameController.saveValue.
        score = GameController.saveValue;
        if (currentLevel == 1 && progress > 1) {
            // With progress past 1, a visit to level 1 never counts as confirmed, which changes
            // later rules such as finishLevel's progress step.
            confirmed = false;
        }

        // Save layout: 1 health, 2 energy, 3 maxHealth, 4 maxEnergy, 5 to 12 inventory, 13
        // weapon, 14 the changed flag.
        health = GameController.saveData[1];
        energy = GameController.saveData[2];
        maxHealth = GameController.saveData[3];
        maxEnergy = GameController.saveData[4];

        // The battle works on a fresh copy of the eight saved slots, and finishLevel writes them
        // back.
        inventory = new byte[8];
        for (int i = 0; i < 8; ++i) {
            inventory[i] = GameController.saveData[5 + i];
        }

        if (currentLevel > 0) {
            // Every stage after 0 puts kind 1 into slot 1.
            inventory[1] = 1;
        }

        // Weapon 99 means unarmed.
        weapon = GameController.saveData[13];
        changed = GameController.saveData[14] == 1;
        currentScreen = GameController.gameScreen;

        for (int i = 0; i < unitCount; i++) {
            // A random negative wait of up to 1.5 s, so units start moving at different times.
            actorTimer[i] = -Math.abs(random.nextInt() % 1500);
            unitX[i] = cellCol[i] * 20 + 10;
            unitY[i] = cellRow[i] * 20 + 10;
            enemyPixelX[i] = unitX[i] << 16;
            enemyPixelY[i] = unitY[i] << 16;
            // Every unit starts facing direction 4, which rises in y.
            actorFacing[i] = 4;
            turnsClockwise[i] = true;
            actorAnimating[i] = false;
            // A copy, so damage lowers this unit's health and not the shared profile.
            System.arraycopy(unitProfiles[actorType[i]], 0, unitStats[i], 0, 5);
            actorSubPhase[i] = 0;
            actorMoveMode[i] = 0;
            actorPhase[i] = 0;
            // No distance until updateSight has checked the unit.
            playerDistance[i] = -1;
            actionMark[i] = 99;
        }

    }

    /**
     * Called when this screen is shown. It drops held direction bits from before and asks the next
     * paint to clear the whole screen.
     */
    public final void onShow() {
        combo = 0;
        fastMode = true;
        currentScreen = this;
    }

    /**
     * Builds a popup, 95 percent of the view wide, for the oldest queued message and its icon,
     * then pops both.
     */
    private static void showNextPopup(int slot) {
        if (messageCount > 0) {
            if (iconQueue[0] > 0) {
                messagePanel = new Popup(MathUtil.text(messageQueue[0]), viewWidth *
                        95 / 100, 2, iconQueue[0]);
            } else {
                messagePanel = new Popup(MathUtil.text(messageQueue[0]), viewWidth *
                        95 / 100, 2);
            }

            // Popping shifts the queue left, and the last slot keeps its old value. Icons shift
            // only while any are counted, so they pair with messages in arrival order.
            --messageCount;
            for (int i = 0; i < messageQueue.length - 1; ++i) {
                messageQueue[i] = messageQueue[i + 1];
            }

            if (iconCount > 0) {
                --iconCount;
                for (int i = 0; i < iconQueue.length - 1; ++i) {
                    iconQueue[i] = iconQueue[i + 1];
                }
            }
        }

    }

    /**
     * Shows the oldest queued message and pops it with its icon. A dialog may get a numeric
     * argument or be swapped for a random message. With nothing queued and an exit pending, it
     * clears messageVisible so update can start the exit wipe.
     */
    private static void showNextMessage() {
        if (messageCount > 0) {
            messageVisible = true;
            if (nextIsDialog) {
                int replaceFlag = 0;
                // ss holds the single argument string. A null entry means the text has no
                // argument.
                String[] ss = new String[]{null};
                // Message 26 is swapped when weapon 1 or 2 is held.
                if ((weapon == 1 || weapon == 2) && messageQueue[0] == 26) {
                    replaceFlag = 1;
                } else if (messageQueue[0] == 27) {
                    // maxHealth values 50 to 90 map to 5, 10, 20, 40 and 80. Any other value replaces
                    // the message.
                    if (maxHealth == 50) {
                        // Message 27 shows a number taken from maxHealth: 50 shows 5, 70 shows 20
                        // and 90 shows 80.
                        ss[0] = String.valueOf(5);
                    } else if (maxHealth == 60) {
                        ss[0] = String.valueOf(10);
                    } else if (maxHealth == 70) {
                        ss[0] = String.valueOf(20);
                    } else if (maxHealth == 80) {
                        ss[0] = String.valueOf(40);
                    } else if (maxHealth == 90) {
                        ss[0] = String.valueOf(80);
                    } else {
                        replaceFlag = 1;
                    }
                } else if (messageQueue[0] == 28) {
                    // Message 28 maps maxEnergy to numbers in the same way.
                    if (maxEnergy == 50) {
                        ss[0] = String.valueOf(5);
                    } else if (maxEnergy == 60) {
                        ss[0] = String.valueOf(10);
                    } else if (maxEnergy == 70) {
                        ss[0] = String.valueOf(20);
                    } else if (maxEnergy == 80) {
                        ss[0] = String.valueOf(40);
                    } else if (maxEnergy == 90) {
                        ss[0] = String.valueOf(80);
                    } else {
                        replaceFlag = 1;
                    }
                } else if (inventory[4] == 4 && messageQueue[0] == 32) {
                    replaceFlag = 1;
                } else if (inventory[5] == 5 && messageQueue[0] == 33) {
                    replaceFlag = 1;
                } else if (inventory[3] == 3 && messageQueue[0] == 31) {
                    replaceFlag = 1;
                } else if (inventory[6] == 6 && messageQueue[0] == 34) {
                    replaceFlag = 1;
                } else if (inventory[7] == 7 && messageQueue[0] == 35) {
                    replaceFlag = 1;
                }

                if (replaceFlag != 0) {
                    // A replaced message becomes 29 or 30, since the remainder's absolute value is
                    // 0 or 1.
                    messageQueue[0] = 29 + Math.abs(random.nextInt() % 2);
                }

                // lastDialog records what was shown, after any swap.
                GameController.instance.showDialog(messageQueue[0], ss);
                lastDialog = messageQueue[0];
            } else {
                String[] ss = new String[]{null};
                // Message 65 gets text 73 as its argument.
                if (messageQueue[0] == 65) {
                    ss[0] = MathUtil.text(73);
                }

                // Message 98 goes through showDialog even outside dialog mode, without an
                // argument.
                if (messageQueue[0] == 98) {
                    GameController.instance.showDialog(messageQueue[0], null);
                    lastDialog = messageQueue[0];
                } else {
                    GameController.showMessage(messageQueue[0], ss);
                }

                // Showing message 119 equips weapon 2 and turns on automatic fire.
                if (messageQueue[0] == 119) {
                    weapon = 2;
                    autoFire = true;
                }
            }

            // The pop works as in showNextPopup.
            --messageCount;
            for (int i = 0; i < messageQueue.length - 1; ++i) {
                messageQueue[i] = messageQueue[i + 1];
            }

            if (iconCount > 0) {
                --iconCount;
                for (int i = 0; i < iconQueue.length - 1; ++i) {
                    iconQueue[i] = iconQueue[i + 1];
                }
            }

        } else if (attackPending) {
            // messageVisible is cleared only while this battle is the current display, so a dialog
            // still open keeps the exit waiting.
            if (Display.current() instanceof BattleField) {
                messageVisible = false;
            }
        }

    }

    /**
     * Appends the sprite of iconIds[index] to the icon queue.
     */
    private static void queueIcon(int index) {
        // An index of -1 means no icon. Icons beyond the queue capacity are dropped.
        if (index != -1) {
            if (iconCount < iconQueue.length) {
                iconQueue[iconCount] = iconIds[index];
                ++iconCount;
            }
        }

    }

    /**
     * Returns false when the queue is full or the message is already present.
     */
    private static boolean queueMessage(int id) {
        if (messageCount < messageQueue.length) {
            // The scan covers every slot but the last, not just the first messageCount. A value left
            // behind by an earlier shift therefore also counts as a duplicate.
            for (int i = 0; i < messageQueue.length - 1; ++i) {
                if (messageQueue[i] == id) {
                    return false;
                }
            }

            // New ids go in after the last counted entry, so the queue stays in arrival order.
            messageQueue[messageCount] = id;
            ++messageCount;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances all three painters by the frame time. drawParticles draws their positions
     * afterwards.
     */
    private void stepParticles(int step) {
        frontPainter.step(step);
        backPainter.step(step);
        barPainter.step(step);
    }

    /**
     * Drives the wipes of modes 2 and 3 by growing elapsedTime, the bar width that paintBackground
     * draws. Mode 4 means the wipe has ended and nothing more happens.
     */
    private void accumulateTime(int delta) {
        if (mode == 4) {
            return;
        }
        this.pixelAccumulator += delta;
        if (this.pixelAccumulator > 4) {
            // Everything above 4 ms is halved into pixels. A 40 ms frame adds (40 - 4) >> 1 = 18
            // pixels.
            elapsedTime += Math.abs(this.pixelAccumulator - 4) >> 1;
            this.pixelAccumulator = 0;
            if (mode == 2) {
                // The death wipe ends at three quarters of the screen width, 180 pixels on a 240
                // wide screen. It then queues action 25 and stops.
                if (elapsedTime >= GameScreen.screenWidth - (GameScreen.screenWidth >> 2)) {
                    Display.queueAction(25, this);
                    mode = 4;
                }
            } else if (mode == 3 &&
                    elapsedTime > GameScreen.screenWidth + (GameScreen.screenWidth >> 3)) {
                // The exit wipe ends past nine eighths of the width, 270 pixels on a 240 wide
                // screen, and then saves and leaves the stage.
                finishLevel();
                mode = 4;
            }
        }

    }

    /**
     * Runs the player's frame in a fixed order: the fire alarm, timers of the running action,
     * energy regeneration, one of fire, next item or use item, then movement. Movement checks
     * walls, events, units and hazards, collects drops and moves the camera. It returns early when
     * no direction is held or when something blocks or takes over the step.
     */
    private static void updateGameState(int elapsed) {
        invulnerable = false;
        // Kept so that a turn in place also marks positions as changed for the next sight pass.
        byte prevFacing = facing;
        if (alarmed) {
            alarmTimer += elapsed;
            // The alarm advances in 100 ms phases, and every even phase costs one health point.
            if (alarmTimer > 100) {
                alarmTimer = 0;
                ++alarmPhase;
                if (alarmPhase % 2 == 0) {
                    --health;
                    needsRedraw = true;
                    if (health <= 0) {
                        killPlayer();
                    }
                }

                // If nothing else resets alarmTimer, 54 phases of 100 ms cost 27 points over 5.4
                // s.
                if (alarmPhase >= 54) {
                    alarmed = false;
                    alarmPhase = 0;
                }
            }
        }

        if (pickupTimer > 0) {
            pickupTimer -= elapsed;
        }

        if (activeAction != 99) {
            // chargeLevel restarts after a length set by the action: 312 ms for actions 0, 6 and
            // 7, the full duration for 2 and 3, 156 ms for 4 and 5.
            chargeLevel += elapsed;
            switch (activeAction) {
                case 0:
                case 6:
                case 7:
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

        if (actionTimer > 0) {
            actionTimer -= elapsed;
        } else {
            // When actionTimer runs out, the action ends and every active slot's mark is cleared,
            // so slowing and halved damage stop with it.
            activeAction = 99;

            for (int i = lastUnitIndex; i > -1; i--) {
                actionMark[i] = 99;
                sweepDamage = 0;
            }
        }
        if (regenDelay > 0) {
            regenDelay -= elapsed;
        }

        // Energy returns only after regenDelay has run out, in steps every 500 ms, until
        // maxEnergy.
        if (regenDelay <= 0 && energy < maxEnergy) {
            regenTimer -= elapsed;
            if (regenTimer <= 0) {
                // This parses as energy += (1 + regenStep) >> 1, so the gain grows slowly:
                // regenStep 2 gives 1, 3 gives 2, 4 gives 2 and 5 gives 3, once every 500 ms.
                energy += 1 + regenStep >> 1;
                needsRedraw = true;
                regenTimer = 500;
                ++regenStep;
            }

            // energy is a byte and can wrap negative on a large gain, so a negative value is
            // clamped to the maximum as well.
            if (energy > maxEnergy || energy < 0) {
                energy = maxEnergy;
            }
        }

        // At most one of fire, next item and use item runs per frame, in that order.
        if (firePressed) {
            firePressed = false;
            // With neither a unit nor a hazard targeted (99 means none), fire toggles autoFire instead
            // of attacking.
            if (targetHazard == 99 && targetIndex == 99) {
                needsRedraw = true;
                autoFire = !autoFire;
            } else if (targetHazard != 99) {
                // fireDelays has three entries, so weapon must be 0 to 2 here; 99 is excluded
                // explicitly.
                if (autoFire && fireCooldown == 0 && weapon != 99) {
                    fireCooldown = fireDelays[weapon];
                }

                // Depth 0 ignites the targeted hazard at once, and fire spreads to its neighbours
                // with growing delays.
                spreadFire(hazardCols[targetHazard], hazardRows[targetHazard], 0);
            }
        } else if (nextItemPressed) {// next item requested
            nextItemPressed = false;
            needsRedraw = true;
            // The cursor wraps from slot 7 back to slot 0.
            cursorIndex++;
            if (cursorIndex == 8) {
                cursorIndex = 0;
            }

            // skip empty inventory slots, at most one full round
            byte skipped = 0;
            do {
                if (inventory[cursorIndex] != 99) {
                    break;
                }
                cursorIndex++;
                if (cursorIndex == 8) {
                    cursorIndex = 0;
                }
            } while (++skipped != 8);
        } else if (useItemHeld && actionTimer <= 0) {
            // The kind in the selected slot decides the use. The action number is the slot index,
            // so effectDurations, itemCosts and the effect drawing all follow cursorIndex.
            switch (inventory[cursorIndex]) {
                case 1:
                    // Kind 1 needs the slot's cost in energy but moves just one point into
                    // health, capped at maxHealth, and it still starts the effect.
                    if (energy >= itemCosts[cursorIndex]) {
                        // At full health energy is not spent, but the action still starts.
                        if (health < maxHealth) {
                            ++health;
                            --energy;
                            needsRedraw = true;
                        }
                        actionTimer = effectDurations[cursorIndex];
                        activeAction = cursorIndex;
                        regenDelay = 5000;
                        regenStep = 2;
                    }
                    break;
                case 2:
                    if (energy >= itemCosts[cursorIndex]) {
                        // Kind 2 starts the radar action. Held directions are cleared, and
                        // onKeyPress ends the radar on any key but 5.
                        activeAction = cursorIndex;
                        energy -= itemCosts[cursorIndex];
                        actionTimer = effectDurations[cursorIndex];
                        needsRedraw = true;
                        regenDelay = 5000;
                        regenStep = 2;
                        combo = 0;
                    }
                    break;
                default:
                    if (energy >= itemCosts[cursorIndex]) {
                        activeAction = cursorIndex;
                        energy -= itemCosts[cursorIndex];
                        actionTimer = effectDurations[cursorIndex];
                        regenDelay = 5000;
                        regenStep = 2;
                        // Slot 4's action switches automatic fire off. aimAndFire ends that action
                        // whenever it fires a shot.
                        if (cursorIndex == 4) {
                            autoFire = false;
                        }
                        needsRedraw = true;
                    }
            }
            // chargeLevel restarts even when energy was too low, since it runs whenever use is
            // held and no action runs.
            chargeLevel = 0;
        }
        if (combo == 0) {
            moving = false;
            // With no direction held, only the idle animation and hazard damage on the current
            // cell run.
            idleAnimTimer += elapsed;
            if (idleAnimTimer > 275) {
                idleAnimTimer = 0;
                ++idleFrame;
                if (idleFrame >= 3) {
                    idleFrame = 0;
                }
            }
            tickHazard(playerCol, playerRow, elapsed);
            return;
        }
        moving = true;
        animTimer += elapsed;
        if (animTimer > 130) {
            animTimer = 0;
            ++animFrame;
            if (animFrame >= 4) {
                animFrame = 0;
            }
        }
        // spanA and spanB are read from MathUtil for resource 234 and scaled to 16.16. spanA is
        // the side offset of the collision points, and spanB minus 2 pixels moves the test point
        // below the stored position.
        int spanA = MathUtil.getValue(234, 2) << 16;
        int spanB = MathUtil.getValue(234, 3) << 16;
        int spanDiff = spanB - 131072;
        int oldX = playerPosX;
        int targetY = playerPosY + spanDiff;
        int newX = oldX;
        int newY = targetY;
        // Speed in units that (elapsed << 4) * speed turns into 16.16 pixels. 125 gives about 30.5
        // pixels per second, so a 20 ms frame moves about 0.61 pixels.
        int speed = 125;
        if (GameController.instance.saveLevel == 1 && !confirmed && !changed) {
            // On saved level 1, when neither confirmed nor changed is set, the speed rises to 187,
            // about 45.6 pixels per second.
            speed += 62;
        }
        // Counted so that two held axes can be slowed to keep diagonal speed close to straight
        // speed.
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
            // 125 becomes 88, about 125 divided by the square root of 2.
            speed = speed * 1000 / 1414;
        }
        // Bit 4 lowers x and wins over bit 8. Bit 1 lowers y and wins over bit 2.
        if ((combo & 4) != 0) {
            newX -= (elapsed << 4) * speed;
        } else if ((combo & 8) != 0) {
            newX += (elapsed << 4) * speed;
        }

        if ((combo & 1) != 0) {
            newY -= (elapsed << 4) * speed;
        } else if ((combo & 2) != 0) {
            newY += (elapsed << 4) * speed;
        }
        // The cell of the moved test point. Division by 20 comes before the shift, so 16.16 pixels
        // become whole cells.
        byte tileX = (byte) (newX / 20 >> 16);
        byte tileY = (byte) (newY / 20 >> 16);
        // Facing follows the getDirection scheme: 0 lowers y, 2 raises x, 4 raises y, 6 lowers x,
        // and odd values are the diagonals between them.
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

        // The cells under the left and right collision points. Walls, units and events are all
        // tested at both points.
        byte leftTile = (byte) ((newX - spanA) / 20 >> 16);
        byte rightTile = (byte) ((newX + spanA) / 20 >> 16);
        // In levels 8 and 9, the enabled event zones act as walls.
        if (currentLevel == 8) {
            if (eventEnabled[9] && overlapsArea(tileX, tileY, eventX[9], eventY[9], eventWidth[9], eventHeight[9])) {
                return;
            }
        } else if (currentLevel == 9 && (eventEnabled[8] && overlapsArea(tileX, tileY, eventX[8], eventY[8], eventWidth[8], eventHeight[8])
                || eventEnabled[13] && overlapsArea(tileX, tileY, eventX[13], eventY[13], eventWidth[13], eventHeight[13]))) {
            return;
        }

        // Active units of types 4 to 6 block the player on either side cell.
        for (int i = lastUnitIndex; i > -1; --i) {
            if (unitState[i] == 1 && (actorType[i] == 5 || actorType[i] == 4 || actorType[i] == 6)
                    && (cellCol[i] == leftTile && cellRow[i] == tileY
                    || cellCol[i] == rightTile && cellRow[i] == tileY)) {
                return;
            }
        }

        // A blocked step still runs triggerEvent, so touching a switch or exit works from the cell
        // next to it.
        if (!isBlocked(leftTile, tileY, false) && !isBlocked(rightTile, tileY, false)) {
            // A touched event takes the frame instead of the step, and the player stays in place.
            if (triggerEvent(leftTile, rightTile, tileY)) {
                return;
            }

            tickHazard(tileX, tileY, elapsed); //hit - decreases player health
            // A change of cell or facing marks positions as changed, so updateSight runs its full
            // pass.
            if (playerCol != tileX || playerRow != tileY || prevFacing != facing) {
                positionChanged = true;
            }

            // spanDiff is taken back off, so the stored position keeps its own anchor while walls
            // are tested at the shifted point.
            playerPosX = newX;
            playerPosY = newY - spanDiff;
            playerX = playerPosX >> 16;
            playerY = playerPosY >> 16;
            playerCol = tileX;
            playerRow = tileY;
            if (unitCount > 0) {
                // removeUnit swaps removed units past lastUnitIndex, so this scan from
                // lastUnitIndex upward reaches the removed slots, where state 5 drops stay.
                for (byte i = lastUnitIndex; i < unitCount; ++i) {
                    // State 5 units within 20 px on both axes are collected. For example,
                    // level 2 scores (2 + 1) << 1 = 6.
                    if (unitState[i] == 5 && playerX >= unitX[i] - 20 && playerX <= unitX[i] + 20
                            && playerY >= unitY[i] - 20 && playerY <= unitY[i] + 20) {
                        bonusPoints = (byte) (currentLevel + 1 << 1);
                        pickupTimer = 900;
                        score += bonusPoints;
                        // A type 6 drop becomes a wreck again. Other drops become hidden.
                        if (actorType[i] == 6) {
                            unitState[i] = 3;
                        } else {
                            unitState[i] = 0;
                        }

                        needsRedraw = true;
                    }
                }
            }

            // The renderer is told about the camera only when updateViewport reports a move.
            if (updateViewport()) {
                renderer.setViewport(viewOffset[2], viewOffset[3], viewOffset[0], viewOffset[1]);
            }
        } else {
            // A blocked step can still touch an event.
            triggerEvent(leftTile, rightTile, tileY);
        }

    }

    /**
     * Hurts the player by one point every 200 ms while standing on a class 2 tile, unless action 5
     * runs.
     */
    private static void tickHazard(byte tileX, byte tileY, int elapsed) {
        if (tileAt(tileX, tileY) == 2) {
            hitTimer -= elapsed;
            if (hitTimer <= 0) {
                hitTimer = 200;
                // Action 5 stops hazard damage, though the timer keeps its 200 ms rhythm.
                if (activeAction != 5) {
                    --health;
                    if (health <= 0) {
                        killPlayer();
                    }

                    needsRedraw = true;
                }
            }
        } else if (hitTimer > 0) {
            // Off such a tile the timer keeps counting down, so drawEffects' hit flash ends.
            hitTimer -= elapsed;
        }

    }

    /**
     * Class of the tile in cell (x, y). Callers must pass a cell inside the map; isBlocked checks
     * the bounds before it calls this.
     */
    private static byte tileAt(byte x, byte y) {
        return cellRank[cellIndex[y * mapWidth + x]];
    }

    /**
     * Advances every slot below unitCount, removed ones too. Dying units play out, active and
     * stunned units run the wander or chase logic, and burning units lose health. Several chase
     * branches return from the whole method, so later slots and that unit's burning step wait for
     * the next frame.
     */
    private static void updateActors(int lagOverTimeByMilliSec) {

        int i;
        int n;

        n = 0;
        for (i = 0; i < unitCount; i++) {
            // Slots outside states 1 and 4 only play the dying animation of state 2.
            if (unitState[i] != 1 && unitState[i] != 4) {
                // アニメーションするキャラクタ
                if (unitState[i] == 2) {
                    switch (actorType[i]) {
                    case 2:
                    case 3:
                    case 6:
                        actorAnimating[i] = false;

                        frameTimer[i] += lagOverTimeByMilliSec;
                        if (frameTimer[i] > 200) {
                            frameTimer[i] = 0;
                            animFrames[i]++;

                            if (animFrames[i] >= 4) {
                                animFrames[i] = 0;

                                // While blockedFlag is set, a dying unit always ends as a wreck
                                // without a drop.
                                if (blockedFlag == true) {
                                    unitState[i] = 3;
                                    break;
                                }

                                // A drop needs a roll no higher than twice the type's full health.
                                // Type 3, with 30, drops on 61 of 100 rolls, and types 2 and 6,
                                // with 60 and 80, always drop.
                                if ((Math.abs(random.nextInt() % 100)) <= unitProfiles[actorType[i]][2] * 2) {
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
                update: {
                    // Phase 0 is wandering. The labelled block lets the chase branches jump
                    // straight to the burning step.
                    if (actorPhase[i] == 0) {
                        if (actorSubPhase[i] == 0) {
                            // アニメーションフレーム
                            actorAnimating[i] = true;

                            // タイマーの更新
                            frameTimer[i] += lagOverTimeByMilliSec;
                            // Walking frames step every 100 ms and wrap after frame 3.
                            if (frameTimer[i] > 100) {
                                frameTimer[i] = 0;
                                animFrames[i]++;
                                if (animFrames[i] >= 4) {
                                    animFrames[i] = 0;
                                }
                            }

                            // Groups 0, 2 and 3 walk their planned path. Group 1 stands and turns.
                            switch (unitStats[i][0]) {
                            case 0:
                            case 2:
                            case 3: {
                                // ゴール地点に到着
                                if (pathLen[i] == pathIndex[i]) {
                                    // 静止フェーズに移行
                                    actorSubPhase[i] = 1;
                                    break;
                                }

                                // 着地先を取得
                                byte mx = pathCols[i][pathIndex[i]];
                                // Path entries start with the unit's own cell, so the first entry
                                // is reached at once and the index moves on.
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

                                // Every 1.5 s a group 1 unit tries a quarter turn in its current
                                // turn direction.
                                if (actorTimer[i] > 1500) {
                                    // 汎用タイマーをクリア
                                    actorTimer[i] = 0;

                                    byte dir = actorFacing[i];
                                    byte targetDir;
                                    if (turnsClockwise[i] == true) {
                                        // A change of ±2 is a quarter turn, and turnsClockwise picks
                                        // the direction of the turn. The result wraps round the
                                        // eight directions, so 6+2 gives 0 and 0-2 gives 6.
                                        targetDir = (byte) (dir + 2);
                                    } else {
                                        targetDir = (byte) (dir - 2);
                                    }

                                    if (targetDir > 7) {
                                        targetDir -= 8;
                                    } else if (targetDir < 0) {
                                        targetDir += 8;
                                    }

                                    // Only the straight directions give a step. An odd target
                                    // gives 0 on both axes, and the test below then looks at the
                                    // unit's own cell.
                                    int mx = (targetDir == 6) ? -1 : (targetDir == 2) ? 1 : 0;
                                    int my = (targetDir == 0) ? -1 : (targetDir == 4) ? 1 : 0;

                                    // 移動不能
                                    if (isBlocked(cellCol[i] + mx, cellRow[i] + my, true)) {
                                        // 探索方向を反転
                                        turnsClockwise[i] = !turnsClockwise[i];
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
                                // A random goal inside the wander box, found with % spanCol and %
                                // spanRow.
                                byte my = (byte) (minRow[i] + Math.abs(random.nextInt() % spanRow[i]));

                                // 目的地が妥当かチェック
                                boolean f = false;
                                // The box needs a class 0 cell other than the unit's own, or this
                                // loop never ends.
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
                        // Mode 1 plans a route to the current target. Mode 0 follows it.
                        if (actorMoveMode[i] == 1) {
                            // 目標が存在
                            if (playerDistance[i] != -1) {
                                // ペットの移動
                                if (unitStats[i][0] == 2) {
                                    // プレイヤーの所にいる
                                    if (cellCol[i] == playerCol && cellRow[i] == playerRow) {
                                        return;
                                    }

                                    // 主人公の所まで経路探索を行う
                                    if (findPath(i, playerCol, playerRow)) {
                                        // Route found: follow it from the next frame.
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
                                // If this search fails, buildPath gives a one-cell path and the
                                // unit plans again next frame.
                                buildPath(i, prevCol, prevRow);

                                // 移動フェーズに移行
                                actorMoveMode[i] = 0;
                                return;
                            }

                            // 目標が存在しない
                            actorAnimating[i] = false;
                            actorTimer[i] += lagOverTimeByMilliSec;

                            if (actorTimer[i] > 1500) {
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

                            // Each group decides here whether to stop near the player or keep
                            // walking its route.
                            switch (unitStats[i][0]) {
                            case 0:
                                // プレイヤーを発見
                                if (playerDistance[i] != -1) {
                                    // Group 0 stops within weighted distance 2 and moves only when
                                    // action 7 pushes it.
                                    if (playerDistance[i] <= 2) {
                                        actorAnimating[i] = false;
                                        actorEvading[i] = true;

                                        if (activeAction == 7) {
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
                                // while within sightRange. Once out of range it returns to phase
                                // 0, keeping its current sub-phase.
                                if (playerDistance[i] > -1 && playerDistance[i] <= sightRange) {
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

                            // Groups 2 and 3 stop within distance 1.
                            if (unitStats[i][0] != 0 && playerDistance[i] != -1) {
                                if (playerDistance[i] <= 1) {
                                    actorAnimating[i] = false;
                                    actorEvading[i] = true;

                                    if (activeAction == 7) {
                                        moveActor(i, lagOverTimeByMilliSec);
                                    }
                                    break update;
                                }
                                actorEvading[i] = false;
                            }

                            // pathIndex must be below pathLen here. Reaching the end switches
                            // to mode 1 before the next read.
                            byte mx = pathCols[i][pathIndex[i]];
                            byte my = pathRows[i][pathIndex[i]];

                            // 到着した
                            if (cellCol[i] == mx && cellRow[i] == my) {
                                pathIndex[i]++;
                                // ゴール到着
                                if (pathIndex[i] >= pathLen[i]) {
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
                    // Burning advances in 100 ms ticks.
                    fadeTimer[i] += lagOverTimeByMilliSec;
                    if (fadeTimer[i] > 100) {
                        fadeTimer[i] = 0;
                        fadeCounter[i]++;

                        // 2フレームごとにHPを減らす
                        if (fadeCounter[i] % 2 == 0) {
                            // One health point every second tick, 27 points over the 54 ticks of a
                            // burn.
                            unitStats[i][2]--;
                        }

                        if (unitStats[i][2] <= 0) {
                            // removeUnit is called on every fade tick while HP stays at or below
                            // 0.
                            removeUnit(i);
                        }

                        // A burn lasts 54 ticks, about 5.4 s, unless hazards or weapons light the
                        // unit again.
                        if (fadeCounter[i] >= 54) {
                            actorFading[i] = false;
                            fadeCounter[i] = 0;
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
        // Direction from the first cell toward the second. From (3,5) to (6,2) the target lies
        // right and at a lower row, giving 1. Equal cells give 4.
        if (targetX > cellX) {
            return (targetY > cellY) ? (byte) 3 : (targetY < cellY) ? (byte) 1 : (byte) 2;
        } else if (targetX < cellX) {
            return (targetY > cellY) ? (byte) 5 : (targetY < cellY) ? (byte) 7 : (byte) 6;
        } else {
            return (targetY < cellY) ? (byte) 0 : (byte) 4;
        }
    }

    /**
     * Moves unit i one frame along actorFacing in 16.16 pixels, pushes it back from blocked
     * neighbours, and rederives its cell.
     */
    private static void moveActor(int i, int lagOverTimeByMilliSec) {
        // 移動増分
        int moveInc = unitStats[i][1] << 1;
        // Action 7 turns walking units of groups other than 1, except types 2 and 3, to face away
        // from the player.
        if (activeAction == 7 && unitStats[i][0] != 1 && actorType[i] != 3 && actorType[i] != 2) {
            actorEvading[i] = false;
            actorAnimating[i] = true;
            // プレイヤーから離れる方向を向く
            actorFacing[i] = getDirection(playerCol, playerRow, cellCol[i], cellRow[i]);
        }

        // 移動速度の補正
        if (actionMark[i] == 0 || actionMark[i] == 6) {
            switch (actorType[i]) {
            case 2:
            case 3:
            case 6:
                if (actionMark[i] == 6) {
                    moveInc = moveInc >> 1;
                    break;
                }
                actionMark[i] = 99;
                break;

            default:
                if (actionMark[i] == 0) {
                    moveInc = moveInc >> 1;
                    break;
                }
                actionMark[i] = 99;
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
            // moveInc is twice unitStats[i][1], possibly halved again by the modifier.
            int inc = (lagOverTimeByMilliSec * 16) * moveInc;
            // The cap is 19 pixels in 16.16, so a long frame moves the unit less than one 20 pixel
            // cell.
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
                // Diagonal steps are scaled by 1000/1414, about 1 divided by the square root of 2,
                // so diagonal speed matches straight speed.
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
        unitX[i] = enemyPixelX[i] >> 16;
        unitY[i] = enemyPixelY[i] >> 16;

        cellCol[i] = gCol;
        cellRow[i] = gRow;
    }

    // 周囲の壁にめり込まないよう座標を補正し、resultX / resultY に格納する
    private static void clampPosition(byte gCol, byte gRow, int amx, int amy) {
        // Pushes a 16.16 position back from every blocked neighbour of cell (gCol, gRow) and
        // leaves the result in resultX and resultY.
        boolean f = false;

        // 16.16固定小数点
        int r = 65536;
        // The margin is 10 pixels, so along any blocked side the unit's centre cannot pass the
        // middle of its cell.
        int moveMargin = 655360;

        resultX = amx;
        resultY = amy;

        // The four sides are checked first, then the corners. A corner pushes only when the point
        // lies inside both of its margins.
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
            // Cells outside the map count as blocked through isBlocked, so the map edge acts as a
            // wall.
            byte x = (byte) (gCol + dx);
            byte y = (byte) (gRow + dy);

            if (isBlocked(x, y, false)) {
                // 上方向
                if (dx == 0 && dy == -1) {
                    // With a wall above in row 3, the bound is 20 * 4 + 10 = 90 pixels, and y is
                    // raised to at least 90.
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

    /**
     * Updates each active unit's distance to the player and whether it has seen the player, but
     * only on frames where positionChanged is set. On other frames it only refreshes the shared
     * last known player cell.
     */
    private static void updateSight(int lagOverTimeByMilliSec) {
        // キャラクタの位置か向きが変わった
        if (positionChanged) {
            positionChanged = false;

            // キャラクタの数だけループを回す
            for (int i = lastUnitIndex; i > -1; i--) {
                // 動作するキャラだけ
                if (unitState[i] == 1) {
                    // While action 4 runs, the player cannot be seen, and chasing units go back to
                    // wandering.
                    if (activeAction != 4) {
                        // プレイヤーとキャラの距離
                        byte m;

                        // 一緒にいる
                        if (cellCol[i] == playerCol && cellRow[i] == playerRow) {
                            // A unit on the player's cell has distance 0 and needs no line check.
                            m = 0;
                        } else {
                            sightStatus[i] = 0;

                            // 現在のキャラクタの位置からプレイヤーの位置への直線経路があるかチェック
                            m = sightDistance(cellCol[i], cellRow[i], playerCol, playerRow);
                        }

                        // 最大距離範囲に入っている and 目標が存在する
                        if (m <= sightRange && m != -1) {
                            // The distance is stored even when the facing mask below rejects the
                            // player, so aimAndFire can still rank the unit.
                            playerDistance[i] = m;

                            // 視界テーブルからプレイヤーの見え方を取得
                            byte status = sightTable(cellCol[i], cellRow[i], playerCol, playerRow, actorFacing[i], true);

                            if (status < 1) {
                                continue;
                            }

                            sightStatus[i] = status;

                            // キャラがプレイヤーを発見した
                            if (sightStatus[i] == 1) {
                                // The alert mark starts only for a wandering unit whose timer
                                // updateUnitFire has set to -1.
                                if (actorIdleTimer[i] < 0 && actorPhase[i] == 0) {
                                    actorIdleTimer[i] = 1000;
                                }

                                if (actorItem[i] != -1) {
                                    boolean flag;

                                    // The unit's message is queued and gets an icon for the unit
                                    // type only when it was not already queued.
                                    flag = queueMessage(toUnsigned(actorItem[i]));

                                    if (flag == true) {
                                        switch (actorType[i]) {
                                        case 0:
                                            queueIcon(6);
                                            break;

                                        case 1:
                                            queueIcon(9);
                                            break;

                                        case 2:
                                        case 3:
                                        case 6:
                                            queueIcon(11);
                                            break;

                                        case 4:
                                            queueIcon(7);
                                            break;

                                        case 7:
                                            queueIcon(10);
                                            break;

                                        case 8:
                                            queueIcon(12);
                                            break;

                                        default:
                                            break;
                                        }
                                    }

                                    actorItem[i] = -1;
                                    // The message pauses the dialog flow for 1.5 s, which update
                                    // spends on popups.
                                    pauseTimer = 1500;
                                }

                                // アクターフェーズを追跡
                                actorPhase[i] = 1;
                                // モードを移動
                                actorMoveMode[i] = 1;

                                // Seeing the player refreshes the last known cell that every
                                // chasing unit walks toward.
                                prevCol = playerCol;
                                prevRow = playerRow;

                                // Sight turns automatic fire on, unless action 4 runs, since that
                                // action turned it off.
                                if (autoFire == false && activeAction != 4) {
                                    autoFire = true;
                                    needsRedraw = true;
                                }
                            }
                        } else {
                            // ターゲット解除
                            playerDistance[i] = -1;
                        }
                    } else if (actorPhase[i] == 1) {
                        // 追跡解除
                        actorEvading[i] = false;
                        // Under action 4 a chasing unit stops evading and goes back to wandering.
                        actorPhase[i] = 0;
                        continue;
                    }
                }
            }
            return;
        }

        // 発見状態のキャラの目標位置を更新
        for (int i = lastUnitIndex; i > -1; i--) {
            // Units that have seen the player keep the shared last known cell on the player while
            // nothing moves.
            if (sightStatus[i] == 1) {
                prevCol = playerCol;
                prevRow = playerRow;
            }
        }
    }

    // 向きと相対位置から視界テーブルの値を取得する
    private static byte sightTable(byte initialCol, byte initialRow, byte targetCol, byte targetRow,
            byte unitDir, boolean checkDir) {
        // Reads the 9 by 9 visibility mask at the target's offset from the looker, rotated by
        // unitDir. It returns the mask value, 1 or 0, or -1 when the offset lies outside the mask
        // or the facing filter rejects it.
        byte[] lut;
        int lutW;
        int lutH;
        int x;
        int y;

        // 向いている方向と一致しない場合は対象外
        if (checkDir == false) {
            if ((unitDir == 4 && targetRow <= initialRow)
                    || (facing == 0 && targetRow >= initialRow)
                    || (facing == 6 && targetCol >= initialCol)
                    || (facing == 2 && targetCol <= initialCol)
                    || (facing == 1 && (targetCol < initialCol || targetRow > initialRow))
                    || (facing == 7 && (targetCol > initialCol || targetRow > initialRow))
                    || (facing == 3 && (targetCol < initialCol || targetRow < initialRow))
                    || (facing == 5 && (targetCol > initialCol || targetRow < initialRow))) {
                return -1;
            }
        }

        // 探索テーブル
        if ((unitDir % 2) == 0) {
            lut = areaMask;
            lutW = 4;
            lutH = 3;
        } else {
            lut = offsetAreaMask;
            lutW = 6;
            lutH = 2;
        }

        // Each direction maps the offset into the mask's own frame. For unitDir 4 and a target two
        // rows further on in the same column, x becomes 4 and y 5, index 49, which holds 1.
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
            // Row-major lookup, 9 entries per row.
            int base = y * 9 + x;
            return lut[base];
        }
        return -1;
    }

    /**
     * Weighted distance from one cell to another, or -1 when either gap exceeds sightRange or a
     * wall lies on the stepped line. The result is the longer gap plus 40 percent of the shorter,
     * rounded down.
     */
    private static byte sightDistance(byte initialCol, byte initialRow, byte targetCol2, byte targetRow2) {
        // The range check uses the larger axis, so sightRange bounds a square around the actor.
        int x = (byte) Math.abs(initialCol - targetCol2);
        int y = (byte) Math.abs(initialRow - targetRow2);

        // 最大距離の外
        if (x > sightRange || y > sightRange) {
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
        // Doubled so that the half-step start value of the error term stays an integer.
        dy = dy << 1;
        dx = dx << 1;

        // マス目をなぞっていく
        if (dx > dy) {
            // The walk steps along columns, the longer axis, and moves a row whenever the error
            // term crosses zero.
            error = dy - (dx >> 1);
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
                    // Any class 1 cell on the line, including the target's own cell, blocks sight.
                    return -1;
                }
            }

            // 5 columns and 2 rows give 5 + 0 = 5, and 5 and 3 give 5 + 1 = 6.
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

  // returns false if the camera did not move
  public static final boolean updateViewport() {
    // last state
    BattleField.viewOffset[2] = BattleField.viewOffset[0];
    // The old centre is kept so the renderer gets both the old and the new camera centre.
    BattleField.viewOffset[3] = BattleField.viewOffset[1];

    // compute x
    if (playerX <= (BattleField.viewWidth >> 1)) {
      // Near the left edge the camera stops at half a view width, so nothing left of the map
      // shows. With a 240 wide view, x stays 120 until the player passes it.
      BattleField.viewOffset[0] = BattleField.viewWidth >> 1;
    } else if (playerX >= BattleField.mapWidth * 20 -
        (BattleField.viewWidth >> 1)) {
      // Near the right edge the camera stops half a view short of the map's end. A 30 cell map
      // with a 240 wide view stops at 600 - 120 = 480.
      BattleField.viewOffset[0] =
          BattleField.mapWidth * 20 - (BattleField.viewWidth >> 1);
    } else {
      BattleField.viewOffset[0] = playerX;
    }

    // compute y
    if (playerY <= (BattleField.viewHeight >> 1)) {
      BattleField.viewOffset[1] = BattleField.viewHeight >> 1;
    } else if (playerY >= BattleField.mapHeight * 20 -
        (BattleField.viewHeight >> 1)) {
      BattleField.viewOffset[1] =
          BattleField.mapHeight * 20 - (BattleField.viewHeight >> 1);
    } else {
      BattleField.viewOffset[1] = playerY;
    }

    // skip redrawing if position unchanged
    if (BattleField.viewOffset[0] == BattleField.viewOffset[2] &&
        BattleField.viewOffset[1] == BattleField.viewOffset[3]) return false;

    // A moved camera tells the caller to scroll the renderer.
    return true;
  }

  /**
   * Feeds each key to the three key sequences, then either handles the radar or turns the key into
   * direction bits and one-shot flags for the next updateGameState.
   */
  public final void onKeyPress(int key) {
    // level select cheat
    if (key == levelCheat[levelCheatIndex] || levelCheatIndex == levelCheat.length - 1) {
      // Once all but the last key have matched, the last key can be any key, and it is read below
      // as the stage digit.
      if (++levelCheatIndex == levelCheat.length) {
        levelCheatIndex = 0;
        if (key == 10 || key == 11 || key == 12 || key == 13 || key == 14 || key == 15 ||
            key == 16 || key == 17 || key == 18 || key == 19) {
          // Keys 10 to 19 select stages 0 to 9.
          currentLevel = (byte) (key - 10);
          // Level 0 gives progress -1.
          progress = (byte) (currentLevel - 1);
          // Mode 3 starts the exit wipe, which ends in finishLevel saving the chosen stage.
          mode = 3;
        }
        return;
      }
    } else {
      levelCheatIndex = 0;
    }

    if (key == itemCheat[itemCheatIndex]) {
      if (++itemCheatIndex == itemCheat.length) {
        // grant all items
        itemCheatIndex = 0;
        // The sequence sets the score to 9000 and equips weapon 2.
        BattleField.score = 9000;
        BattleField.weapon = 2;
        for (byte slot = 0; slot < 8; ++slot)
          BattleField.inventory[slot] = slot;
      }
    } else {
      itemCheatIndex = 0;
    }

    if (key == healthCheat[healthCheatIndex]) {
      if (++healthCheatIndex == healthCheat.length) {
        // restore full health
        healthCheatIndex = 0;
        // The third sequence raises both maxima and current values to 100.
        BattleField.maxHealth = 100;
        BattleField.health = 100;
        BattleField.maxEnergy = 100;
        BattleField.energy = 100;
      }
    } else {
      healthCheatIndex = 0;
    }

    // While action 2 runs, key 5 still runs action 11. Any other key ends the action and starts a
    // 5000 ms regenDelay, and is not used as input.
    if (BattleField.activeAction == 2) {
      if (key == 5) {
        BattleField.combo = 0;
        BattleField.mode = 1;
        Display.queueAction(11, this);
        return;
      }
      BattleField.activeAction = 99;
      BattleField.regenDelay = 5000;
      BattleField.chargeLevel = 0;
      return;
    } else {
      // Each direction has two keys. Keys 11, 13, 17 and 19 set two bits at once for diagonals.
      switch (key) {
      case 1:
      case 12:
        BattleField.combo |= 1;
        break;

      case 2:
      case 18:
        BattleField.combo |= 2;
        break;

      case 3:
      case 14:
        BattleField.combo |= 4;
        break;

      case 4:
      case 16:
        BattleField.combo |= 8;
        break;

      case 5:
        // Held directions are dropped when action 11 runs, so none stays set afterwards.
        BattleField.combo = 0;
        // Mode 1 stops update's game logic while the screen for action 11 is up.
        BattleField.mode = 1;
        Display.queueAction(11, this);
        break;

      case 6:
        break;

      case 7:
      case 15:
        // Fire is one-shot. updateGameState acts on it once and clears it.
        BattleField.firePressed = true;
        break;

      case 10:
        // Use stays set until the key is released, so holding it repeats the use as soon as an
        // action ends.
        BattleField.useItemHeld = true;
        break;

      case 11:
        BattleField.combo |= 5;
        break;

      case 13:
        BattleField.combo |= 9;
        break;

      case 17:
        BattleField.combo |= 6;
        break;

      case 19:
        BattleField.combo |= 0xa;
        break;

      case 20:
        // Next item is one-shot, like fire.
        BattleField.nextItemPressed = true;
        break;
      }
    }
  }

  /**
   * Clears the bits that onKeyPress set for the key. Releasing a diagonal key clears both of its
   * bits, even if a straight key for one of them is still held.
   */
  public final void onKeyRelease(int key) {
    switch (key) {
    case 1:
    case 12:
      BattleField.combo &= ~1;
      break;

    case 2:
    case 18:
      BattleField.combo &= ~2;
      break;

    case 3:
    case 14:
      BattleField.combo &= ~4;
      break;

    case 4:
    case 16:
      BattleField.combo &= ~8;
      break;

    case 10:
      // Releasing use stops further item uses. A running action goes on.
      BattleField.useItemHeld = false;
      break;

    case 11:
      BattleField.combo &= ~5;
      break;

    case 13:
      BattleField.combo &= ~9;
      break;

    case 17:
      BattleField.combo &= ~6;
      break;

    case 19:
      BattleField.combo &= ~0xa;
      break;
    }
  }

  /**
   * Lowers the fire cooldown, picks the unit and the hazard the player aims at and runs the sweep
   * of action 3. With autoFire and a weapon it then fires at the chosen unit. Both targets are
   * reset first, so an index from an earlier call never survives.
   */
  private void aimAndFire(final int deltaMs) {
    BattleField.fireCooldown -= deltaMs;
    // The cooldown stops at 0, which is the value the fire test below waits for.
    if (BattleField.fireCooldown <= 0) BattleField.fireCooldown = 0;
    BattleField.targetHazard = 99;
    BattleField.targetIndex = 99;

    // Without autoFire or a weapon, only a running action keeps the call going.
    if (!BattleField.autoFire || BattleField.weapon == 99) {
      // With no automatic fire or no weapon, targeting is only needed for the sweep of a running
      // action.
      if (BattleField.activeAction == 99) return;
    }

    // Candidates closer than this start value compete, and the smallest distance wins.
    byte minUnitPriority = 10;

    for (byte unitIndex = BattleField.lastUnitIndex; unitIndex > -1; --unitIndex) {
      // Units marked unseen are skipped, except while action 4 runs.
      if (BattleField.playerDistance[unitIndex] == -1 && BattleField.activeAction != 4) {
        continue;
      }

      // Only active and stunned units can be hit or targeted.
      if (BattleField.unitState[unitIndex] != 1 &&
          BattleField.unitState[unitIndex] != 4) {
        // skip inactive units
        continue;
      }

      // sweeping attack: hits the units inside the current quarter of the sweep
      if (BattleField.activeAction == 3 &&
          BattleField.playerDistance[unitIndex] <= 3 &&
          BattleField.actionTimer >= (BattleField.effectDurations[BattleField.activeAction] >> 1)) {
        // The sweep runs only in the second half of the animation, and sectorAngle falls from 90
        // as chargeLevel grows. For action 3 the half is 1000: chargeLevel 250 gives 0, 500
        // gives -90 and 1000 gives -270.
        int sectorAngle = 90 - 360 * BattleField.chargeLevel /
            (BattleField.effectDurations[BattleField.activeAction] >> 1);

        // Each quarter of the angle range checks a different side of the player. The first also
        // accepts units level with the player, the second units in the player's column.
        boolean inView = false;
        if (sectorAngle <= 90 && sectorAngle >= 0 && (BattleField.playerX < BattleField.unitX[unitIndex] &&
            BattleField.playerY > BattleField.unitY[unitIndex] || BattleField.playerY == BattleField.unitY[unitIndex])) {
          inView = true;
        } else if (sectorAngle <= 0 && sectorAngle > -90 && (BattleField.playerX < BattleField.unitX[unitIndex] &&
            BattleField.playerY < BattleField.unitY[unitIndex] || BattleField.playerX == BattleField.unitX[unitIndex])) {
          inView = true;
        } else if (sectorAngle <= -90 && sectorAngle >= -180 && BattleField.playerX > BattleField.unitX[unitIndex] &&
            BattleField.playerY < BattleField.unitY[unitIndex]) {
          inView = true;
        } else if (sectorAngle < -180 && sectorAngle >= -269 && BattleField.playerX > BattleField.unitX[unitIndex] &&
            BattleField.playerY > BattleField.unitY[unitIndex]) {
          inView = true;
        }

        // each unit is hit only once per sweep
        if (inView && BattleField.actionMark[unitIndex] == 99) {
          BattleField.actionMark[unitIndex] = 3;

          // A sweep hit deals 10 to 14 damage.
          byte damage = (byte) (10 + Math.abs(BattleField.random.nextInt() % 5));
          BattleField.unitStats[unitIndex][2] -= damage;
          // sweepDamage sums the damage dealt by the sweep.
          BattleField.sweepDamage += damage;
          if (BattleField.unitStats[unitIndex][2] <= 0) {
            // A unit killed by the sweep is removed at once. Its slot may now hold another unit,
            // which this loop has already passed.
            BattleField.removeUnit(unitIndex);
          } else {
            // A surviving unit turns to the player and starts chasing.
            BattleField.actorFacing[unitIndex] =
                BattleField.getDirection(BattleField.cellCol[unitIndex], BattleField.cellRow[unitIndex],
                    BattleField.playerCol, BattleField.playerRow);
            BattleField.actorPhase[unitIndex] = 1;
            BattleField.actorMoveMode[unitIndex] = 1;
            BattleField.positionChanged = true;
          }
        }
      }

      // From here on the unit is only ranked as a target for the weapon.
      if (!BattleField.autoFire || BattleField.weapon == 99) {
        continue;
      }

      if (BattleField.playerCol == BattleField.cellCol[unitIndex] &&
          BattleField.playerRow == BattleField.cellRow[unitIndex]) {
        // unit on the player's own cell
        BattleField.targetIndex = unitIndex;
        // A unit on the player's own cell is taken at once, and its distance becomes the bar later
        // units must beat.
        minUnitPriority = BattleField.playerDistance[unitIndex];
        continue;
      }

      byte lineOfSight = BattleField.sightTable(BattleField.playerCol, BattleField.playerRow,
          BattleField.cellCol[unitIndex], BattleField.cellRow[unitIndex], BattleField.facing, false);

      // Only a sightTable result of 1 makes a unit a candidate.
      if (lineOfSight == 1 && BattleField.playerDistance[unitIndex] < minUnitPriority) {
        // nearest visible unit so far
        minUnitPriority = BattleField.playerDistance[unitIndex];
        BattleField.targetIndex = unitIndex;
      }
    }

    if (BattleField.activeAction != 4 && BattleField.weapon != 99 &&
        BattleField.autoFire) {
      // Hazards are ranked with their own start value, apart from the units.
      byte listedUnitPriority = 10;

      // Hazards of kind 2, or not in state 0, are never targeted. The nearest by sightDistance
      // wins, within sightRange and with a path (-1 means none).
      for (byte candidateIndex = 0; candidateIndex < BattleField.hazardCount; ++candidateIndex) {
        if (BattleField.hazardKind[candidateIndex] == 2 ||
            BattleField.hazardState[candidateIndex] != 0) {
          continue;
        }

        // As with units, a hazard must fall inside the mask for the player's facing.
        byte lineOfSight = BattleField.sightTable(BattleField.playerCol, BattleField.playerRow,
            BattleField.hazardCols[candidateIndex], BattleField.hazardRows[candidateIndex],
            BattleField.facing, false);
        byte distance;

        if ((distance = BattleField.sightDistance(BattleField.playerCol, BattleField.playerRow,
            BattleField.hazardCols[candidateIndex], BattleField.hazardRows[candidateIndex])) <= BattleField.sightRange &&
            distance != -1 && lineOfSight == 1 && distance < listedUnitPriority) {
          listedUnitPriority = distance;
          BattleField.targetHazard = candidateIndex;
        }
      }
    }

    // A hazard target alone never fires a shot. Firing needs a unit target, autoFire, a weapon and
    // an expired cooldown.
    if (BattleField.targetIndex == 99 || !BattleField.autoFire ||
        BattleField.fireCooldown != 0 || BattleField.weapon == 99) return;

    // Firing ends action 4 at once.
    if (BattleField.activeAction == 4) {
      BattleField.activeAction = 99;
      BattleField.actionTimer = 0;
      BattleField.chargeLevel = 0;
    }

    // The cooldown now runs from the weapon's delay, 500 ms for weapons 0 and 2 and 300 for weapon
    // 1.
    BattleField.fireCooldown = BattleField.fireDelays[BattleField.weapon];

    // hit or miss?
    boolean goodShot = Math.abs(BattleField.random.nextInt() % 100) <=
        BattleField.HIT_CHANCE[BattleField.weapon] - BattleField.playerDistance[BattleField.targetIndex] * 18;

    if (BattleField.playerCol == BattleField.cellCol[BattleField.targetIndex] &&
        BattleField.playerRow == BattleField.cellRow[BattleField.targetIndex]) {
      // A unit on the player's cell is always hit.
      goodShot = true;
    }

    if (goodShot) {
      // Damage runs from the weapon's base to twice the base minus one: 3 to 5 for weapons 0 and
      // 1, 5 to 9 for weapon 2.
      BattleField.lastDamage =
          (byte) (BattleField.WEAPON_DAMAGE[BattleField.weapon] + Math.abs(BattleField.random.nextInt() %
              BattleField.WEAPON_DAMAGE[BattleField.weapon]));

      BattleField.unitStats[BattleField.targetIndex][2] -= BattleField.lastDamage;

      if (BattleField.weapon == 2) {
        // Weapon 2 also sets the target burning.
        BattleField.actorFading[BattleField.targetIndex] = true;
      }

      if (BattleField.activeAction == 6) {
        switch (BattleField.actorType[BattleField.targetIndex]) {
        case 2:
        case 3:
        case 6:
          // Action 6 applies the same damage a second time to types 2, 3 and 6.
          BattleField.unitStats[BattleField.targetIndex][2] -= BattleField.lastDamage;

          // the damage was applied twice, show it doubled
          BattleField.lastDamage <<= 1;
          break;

        default:
          break;
        }
      }

      switch (BattleField.actorType[BattleField.targetIndex]) {
      case 2:
      case 3:
      case 6:
        // Types 2, 3 and 6 throw sparks, other types blood, in the direction the player faces.
        BattleField.spraySparks(BattleField.unitX[BattleField.targetIndex],
            BattleField.unitY[BattleField.targetIndex], BattleField.facing,
            BattleField.lastDamage);
        break;

      default:
        BattleField.sprayBlood(BattleField.unitX[BattleField.targetIndex],
            BattleField.unitY[BattleField.targetIndex], BattleField.facing,
            BattleField.lastDamage, false);
        break;
      }
      // shotCol and shotRow keep the cell the shot lands on; the push and the miss below reuse
      // them.
      BattleField.shotCol = BattleField.cellCol[BattleField.targetIndex];
      BattleField.shotRow = BattleField.cellRow[BattleField.targetIndex];

      if (BattleField.unitStats[BattleField.targetIndex][2] <= 0) {
        // unit died - remove it from the scene
        BattleField.removeUnit(BattleField.targetIndex);
        return;
      }

      // Weapon 1 stuns types 2 and 3, state 4 for a second, and pushes other types. Group 1 units
      // are left alone.
      if (BattleField.weapon == 1 && BattleField.unitStats[BattleField.targetIndex][0] != 1) {
        switch (BattleField.actorType[BattleField.targetIndex]) {
        case 2:
        case 3:
          BattleField.actorAnimating[BattleField.targetIndex] = false;
          BattleField.unitState[BattleField.targetIndex] = 4;
          BattleField.actorTimer[BattleField.targetIndex] = 0;
          break;

        default: {
          // push the unit one cell
          byte showdDir = BattleField.getDirection(BattleField.shotCol, BattleField.shotRow,
              BattleField.playerCol, BattleField.playerRow);
          int changeX = 0;
          int changeY = 0;

          switch (showdDir) {
          case 0:
            changeY = 1;
            break;

          case 1:
            changeX = -1;
            changeY = 1;
            break;

          case 2:
            changeX = -1;
            break;

          case 3:
            changeX = -1;
            changeY = -1;
            break;

          case 4:
            changeY = -1;
            break;

          case 5:
            changeX = 1;
            changeY = -1;
            break;

          case 6:
            changeX = 1;
            break;

          case 7:
            changeX = 1;
            changeY = 1;
            break;

          default:
            break;
          }

          // The push happens only when the cell behind is open terrain. Units standing there are
          // not checked.
          if (!BattleField.isBlocked(BattleField.shotCol + changeX,
              BattleField.shotRow + changeY, false)) {
            // update the logic position of the unit
            BattleField.cellCol[BattleField.targetIndex] += changeX;
            BattleField.cellRow[BattleField.targetIndex] += changeY;

            // update the pixel coords used in rendering
            BattleField.unitX[BattleField.targetIndex] += changeX * 20;
            BattleField.unitY[BattleField.targetIndex] += changeY * 20;

            // The 16.16 copies are reset to the new whole pixels, so moveActor continues from the
            // pushed cell.
            BattleField.enemyPixelX[BattleField.targetIndex] = BattleField.unitX[BattleField.targetIndex] << 16;
            BattleField.enemyPixelY[BattleField.targetIndex] = BattleField.unitY[BattleField.targetIndex] << 16;

            BattleField.positionChanged = true;
          }
          break;
        }
        }
      }
    } else {
      // A miss retries until its cell is not the player's, not blocked and not held by another
      // active unit. After 50 tries with no such cell the shot lands nowhere.
      boolean nextLocationOk = false;

      // a miss lands on a random free cell next to the target
      for (int tries = 0; !nextLocationOk && tries < 50; ++tries) {
        // Every try starts again from the target's cell.
        BattleField.shotCol = BattleField.cellCol[BattleField.targetIndex];
        BattleField.shotRow = BattleField.cellRow[BattleField.targetIndex];

        // nextRandom's remainder is not passed through Math.abs, so colStep can be -1, 0 or 1,
        // while rowStep is 0 or 1.
        byte colStep = (byte) (BattleField.nextRandom() % 2);
        byte rowStep = (byte) Math.abs(BattleField.random.nextInt() % 2);

        // never land on the target itself
        if ((colStep + rowStep) == 0) colStep = 1;

        // A coin flip decides which step goes on which axis.
        if (Math.abs(BattleField.random.nextInt() % 2) == 1) {
          BattleField.shotCol += colStep;
          BattleField.shotRow += rowStep;
        } else {
          BattleField.shotCol += rowStep;
          BattleField.shotRow += colStep;
        }

        nextLocationOk = true;

        // The player's cell and walls are rejected. Only walls count here, because the strict test
        // is used.
        if (BattleField.playerCol == BattleField.shotCol && BattleField.playerRow == BattleField.shotRow ||
            BattleField.isBlocked(BattleField.shotCol, BattleField.shotRow, true)) {
          nextLocationOk = false;
          continue;
        }

        // is there any other unit already at the destination?
        for (int w = BattleField.lastUnitIndex; w > -1; --w) {
          if ((BattleField.unitState[w] == 1 || BattleField.unitState[w] == 4) &&
              w != BattleField.targetIndex &&
              BattleField.cellCol[w] == BattleField.shotCol &&
              BattleField.cellRow[w] == BattleField.shotRow) {
            nextLocationOk = false;
          }
        }
      }

      if (nextLocationOk) {
        // A miss still ignites any intact hazard on the cell it lands on.
        BattleField.spreadFire(BattleField.shotCol, BattleField.shotRow, 0);
      }
    }

    // direction to face
    BattleField.prevCol = BattleField.playerCol;
    BattleField.prevRow = BattleField.playerRow;

    // Hit or miss, the target turns to face the player.
    BattleField.actorFacing[BattleField.targetIndex] =
        BattleField.getDirection(BattleField.cellCol[BattleField.targetIndex], BattleField.cellRow[BattleField.targetIndex],
            BattleField.prevCol, BattleField.prevRow);

    // A target not yet chasing gets the alert mark and starts planning toward the player.
    if (BattleField.actorPhase[BattleField.targetIndex] != 1) {
      BattleField.actorIdleTimer[BattleField.targetIndex] = 1000;
      BattleField.actorPhase[BattleField.targetIndex] = 1;
      BattleField.actorMoveMode[BattleField.targetIndex] = 1;
    }

    BattleField.positionChanged = true;
  }

  // sets the hazard at col/row off and spreads to the neighbouring cells, each step one depth later
  private static void spreadFire(byte col, byte row, int depth) {
    // Matches the hazards on the given cell. The state changes before any recursion, so a hazard
    // ignites at most once and the recursion ends.
    for (int hazard = 0; hazard < BattleField.hazardCount; ++hazard) {
      // Only intact hazards of kinds 0 and 1 react.
      if (BattleField.hazardState[hazard] != 0 || BattleField.hazardKind[hazard] == 2 ||
          BattleField.hazardCols[hazard] != col || BattleField.hazardRows[hazard] != row)
        continue;
      // The burst of particles is centred on the hazard cell.
      BattleField.sprayBurst(BattleField.hazardCols[hazard] * 20 + 10,
          BattleField.hazardRows[hazard] * 20 + 10);

      if (depth > 0) {
        BattleField.hazardState[hazard] = 4;
        // A hazard reached by spreading waits depth * 400 ms, so two steps away it catches 800 ms
        // later.
        BattleField.hazardTimer[hazard] = depth * 100 * 4;
      } else {
        // The hazard hit directly starts igniting at once.
        BattleField.hazardState[hazard] = 2;
      }

      // n numbers the eight neighbours row by row, skipping the centre: 0..2 the row above, 3 and
      // 4 left and right, 5..7 the row below. updateHazards reads the mask in the same order.
      int n = 0;
      byte[] newFire = BattleField.hazardNeighbours[hazard];

      for (int y = -1; y < 2; y++) {
        for (int x = -1; x < 2; x++) {
          if (x != 0 || y != 0) {
            // if not current cell
            byte tileCode;

            // Fire spreads to neighbours that are not class 1 or 5. Each of those is flagged and
            // searched for a hazard of its own, even when none is there.
            if ((tileCode = BattleField.tileAt((byte) (BattleField.hazardCols[hazard] + x),
                (byte) (BattleField.hazardRows[hazard] + y))) != 1 &&
                tileCode != 5) {
              newFire[n] = 1;
              BattleField.spreadFire((byte) (BattleField.hazardCols[hazard] + x),
                  (byte) (BattleField.hazardRows[hazard] + y), depth + 1);

              // Active and stunned units on a flagged neighbour start burning at once.
              for (int w = BattleField.lastUnitIndex; w > -1; --w) {
                if ((BattleField.unitState[w] == 1 || BattleField.unitState[w] == 4) &&
                    BattleField.cellCol[w] == BattleField.hazardCols[hazard] + x &&
                    BattleField.cellRow[w] == BattleField.hazardRows[hazard] + y) {
                  BattleField.actorFading[w] = true;
                }
              }
            }
            n++;
          }
        }
      }

      BattleField.hazardNeighbours[hazard] = newFire;
    }
  }

  /**
   * Runs the enemy side of combat for each active slot. It marks units caught in actions 0 and 6,
   * and lets each chasing unit that has the player as a target turn toward the player and fire
   * when its cooldown ends.
   */
  private void updateUnitFire(int deltaMs) {
    for (int unitIndex = BattleField.lastUnitIndex; unitIndex > -1; --unitIndex) {
      // Within distance 3, action 0 marks types other than 2, 3 and 6, and action 6 marks those
      // three types.
      if (BattleField.activeAction != 99 && (BattleField.activeAction == 0 || BattleField.activeAction == 6) &&
          BattleField.playerDistance[unitIndex] != -1 && BattleField.playerDistance[unitIndex] <= 3) {
        switch (BattleField.actorType[unitIndex]) {
        case 2:
        case 3:
        case 6:
          if (BattleField.activeAction == 6) {
            BattleField.actionMark[unitIndex] = BattleField.activeAction;
          }
          break;

        default:
          if (BattleField.activeAction == 0) {
            BattleField.actionMark[unitIndex] = BattleField.activeAction;
          }
          break;
        }
      }

      // Only chasing, active or stunned units with a known distance fire.
      if (BattleField.actorPhase[unitIndex] != 0 && BattleField.playerDistance[unitIndex] != -1 &&
          (BattleField.unitState[unitIndex] == 1 || BattleField.unitState[unitIndex] == 4)) {
        // The alert mark counts down only while the unit chases.
        if (BattleField.actorIdleTimer[unitIndex] > 0) BattleField.actorIdleTimer[unitIndex] -= deltaMs;

        // The cooldown stops at 0, which is the fire test below.
        BattleField.cooldownTimers[unitIndex] -= deltaMs;
        if (BattleField.cooldownTimers[unitIndex] <= 0) BattleField.cooldownTimers[unitIndex] = 0;

        // turn towards the player
        if (BattleField.sightStatus[unitIndex] == 1) {
          // Faces the player along the axis with the larger gap. Equal gaps pick a diagonal. A
          // unit on the player's cell falls through to 5.
          if (Math.abs(BattleField.playerRow - BattleField.cellRow[unitIndex]) > Math.abs(
              BattleField.playerCol - BattleField.cellCol[unitIndex])) {
            if ((BattleField.playerRow - BattleField.cellRow[unitIndex]) > 0) {
              BattleField.actorFacing[unitIndex] = 4;
            } else {
              BattleField.actorFacing[unitIndex] = 0;
            }
          } else if (Math.abs(BattleField.playerCol - BattleField.cellCol[unitIndex]) >
              Math.abs(BattleField.playerRow - BattleField.cellRow[unitIndex])) {
            if ((BattleField.playerCol - BattleField.cellCol[unitIndex]) > 0) {
              BattleField.actorFacing[unitIndex] = 2;
            } else {
              BattleField.actorFacing[unitIndex] = 6;
            }
          } else if (((BattleField.playerCol - BattleField.cellCol[unitIndex]) > 0) &&
              ((BattleField.playerRow - BattleField.cellRow[unitIndex]) > 0)) {
            BattleField.actorFacing[unitIndex] = 3;
          } else if (((BattleField.playerCol - BattleField.cellCol[unitIndex]) > 0) &&
              ((BattleField.playerRow - BattleField.cellRow[unitIndex]) < 0)) {
            BattleField.actorFacing[unitIndex] = 1;
          } else if (((BattleField.playerCol - BattleField.cellCol[unitIndex]) < 0) &&
              ((BattleField.playerRow - BattleField.cellRow[unitIndex]) < 0)) {
            BattleField.actorFacing[unitIndex] = 7;
          } else {
            BattleField.actorFacing[unitIndex] = 5;
          }
        }

        BattleField.prevCol = BattleField.playerCol;
        BattleField.prevRow = BattleField.playerRow;

        if (BattleField.cooldownTimers[unitIndex] == 0) {
          // unitFireDelays is indexed by stats[0], which must be 0..3: stats[0] 0 fires every 750
          // ms, 1..3 every 500 ms.
          BattleField.cooldownTimers[unitIndex] = unitFireDelays[BattleField.unitStats[unitIndex][0]];

          int shootChance = 0;

          // Groups 2 and 3 (types 7 and 8, whose accuracy is 0) fire only at visibility level 1,
          // and then always; the others use fireChance.
          switch (BattleField.unitStats[unitIndex][0]) {
          case 2:
          case 3:
            if (BattleField.playerDistance[unitIndex] == 1) {
              shootChance = 100;
            }
            break;

          default:
            shootChance = BattleField.fireChance(unitIndex);
            break;
          }

          // Moving halves the chance.
          if (BattleField.moving) {
            shootChance >>= 1;
          }

          // The unit fires when the roll is no higher than its chance.
          if (Math.abs(BattleField.random.nextInt() % 100) <= shootChance) {
            // 500 ms of hit frames. drawEffects shows the hit frame while the timer is above 200.
            BattleField.hitTimer = 500;
            byte damage = BattleField.unitStats[unitIndex][4];

            if (BattleField.actionMark[unitIndex] != 99) {
              switch (BattleField.actionMark[unitIndex]) {
              case 0:
                damage >>= 1;
                break;

              case 6:
                // Mark 6 halves the cooldown just set, so 500 becomes 250.
                BattleField.cooldownTimers[unitIndex] >>= 1;
                break;

              default:
                break;
              }
            }

            // Action 5 quarters the damage after any halving: 10 becomes 2.
            if (BattleField.activeAction == 5) {
              damage >>= 2;
            }

            // display the hit animation
            BattleField.sprayBlood(BattleField.playerX, BattleField.playerY, BattleField.facing,
                damage, true);

            // health is a byte. Damage that takes it to 0 or below ends the stage through
            // killPlayer.
            BattleField.health -= damage;
            if (BattleField.health <= 0) {
              // GAME OVER
              BattleField.killPlayer();
            }
            BattleField.needsRedraw = true;
          }
        }
      } else {
        // A unit that is not chasing stops evading, and its alert timer becomes -1, the value
        // updateSight needs to start a new mark.
        BattleField.actorEvading[unitIndex] = false;
        BattleField.actorIdleTimer[unitIndex] = -1;
      }
    }
  }

  /**
   * Advances hazards in ticks of more than 100 ms. The timer restarts at 0, so time beyond 100 ms
   * is dropped. hazardTicks counts ticks and restarts with each state.
   */
  private void updateHazards(int deltaMs) {
    for (int si = 0; si < BattleField.hazardCount; ++si) {
      // Kind 2 shows for 45 ticks, about 4.5 s, then hides for a random wait.
      if (BattleField.hazardKind[si] == 2) {
        if (BattleField.hazardState[si] == 0) {
          BattleField.hazardTimer[si] += deltaMs;
          if (BattleField.hazardTimer[si] > 100) {
            BattleField.hazardTimer[si] = 0;
            ++BattleField.hazardTicks[si];

            if (BattleField.hazardTicks[si] >= 45) {
              BattleField.hazardTicks[si] = 0;
              // The operands give a wait from 1 to 9999 ms, stored as a negative timer that counts
              // up to 0.
              BattleField.hazardTimer[si] = -BattleField.nextRandom() % 5000 - 5000;
              BattleField.hazardState[si] = 4;
            }
          }
        } else if (BattleField.hazardState[si] == 4) {
          BattleField.hazardTimer[si] += deltaMs;
          if (BattleField.hazardTimer[si] >= 0) {
            BattleField.hazardTicks[si] = 0;
            BattleField.hazardTimer[si] = 0;
            BattleField.hazardState[si] = 0;
          }
        }
      } else if (BattleField.hazardState[si] != 0 && BattleField.hazardState[si] != 3) {
        // Kinds 0 and 1 advance only after spreadFire has set them to 4 or 2. Intact and burnt-out
        // hazards stay idle.
        if (BattleField.hazardState[si] == 4) {
          // waiting for the spread to arrive
          BattleField.hazardTimer[si] -= deltaMs;
          if (BattleField.hazardTimer[si] <= 0) {
            BattleField.hazardState[si] = 2;
          }
        } else {
          BattleField.hazardTimer[si] += deltaMs;
        }

        // Igniting takes 4 ticks, with frames 150 to 153, before the tile changes and the hazard
        // burns.
        if (BattleField.hazardState[si] == 2) {
          if (BattleField.hazardTimer[si] > 100) {
            BattleField.hazardTimer[si] = 0;
            BattleField.hazardTicks[si]++;

            if (BattleField.hazardTicks[si] >= 4) {
              BattleField.hazardTicks[si] = 0;

              if (BattleField.hazardKind[si] == 0) {
                // Kind 0 turns its cell into tile 112 and kind 1 into tile 106, and the renderer
                // redraws that one cell.
                BattleField.cellIndex[BattleField.hazardRows[si] * BattleField.mapWidth +
                    BattleField.hazardCols[si]] = 112;
              } else {
                BattleField.cellIndex[BattleField.hazardRows[si] * BattleField.mapWidth +
                    BattleField.hazardCols[si]] = 106;
              }

              BattleField.renderer.redrawCell(BattleField.viewOffset[0], BattleField.viewOffset[1],
                  BattleField.hazardCols[si], BattleField.hazardRows[si]);

              BattleField.hazardState[si] = 1;
            }
          }
        } else if (BattleField.hazardState[si] == 1) {
          // While burning, the hazard's own cell and each neighbour flagged 1 set off the alarm
          // for the player and set units on fire.
          byte[] newFire = BattleField.hazardNeighbours[si];
          byte n = 0;

          for (int y = -1; y < 2; ++y) {
            for (int x = -1; x < 2; ++x) {
              // the own cell and every burning neighbour
              if (x == 0 && y == 0 || (x != 0 || y != 0) && newFire[n] == 1) {
                // Standing in any burning cell restarts alarmTimer and keeps the alarm running.
                if (BattleField.playerCol == BattleField.hazardCols[si] + x &&
                    BattleField.playerRow == BattleField.hazardRows[si] + y) {
                  BattleField.alarmed = true;
                  BattleField.alarmTimer = 0;
                }

                // Units start burning only if they are not burning already, so their burn count is
                // not reset.
                for (int w = BattleField.lastUnitIndex; w > -1; --w) {
                  if ((BattleField.unitState[w] == 1 || BattleField.unitState[w] == 4) &&
                      !BattleField.actorFading[w] &&
                      BattleField.cellCol[w] == BattleField.hazardCols[si] + x &&
                      BattleField.cellRow[w] == BattleField.hazardRows[si] + y) {
                    BattleField.actorFading[w] = true;
                    BattleField.fadeTimer[w] = 0;
                  }
                }
              }
              if (x != 0 || y != 0) ++n;
            }
          }

          if (BattleField.hazardTimer[si] > 100) {
            BattleField.hazardTimer[si] = 0;
            ++BattleField.hazardTicks[si];

            if (BattleField.hazardTicks[si] > (45 - 8)) {
              // In the last 8 ticks entries set to 3 no longer match the == 1 test, so the fire
              // shrinks until state 3 after 45 ticks.
              BattleField.hazardNeighbours[si][Math.abs(BattleField.random.nextInt() % 8)] = 3;
            }

            // After 45 ticks, about 4.5 s, the hazard is burnt out and is no longer checked or
            // drawn.
            if (BattleField.hazardTicks[si] >= 45) {
              BattleField.hazardTicks[si] = 0;
              BattleField.hazardState[si] = 3;
            }
          }
        }
      }
    }
  }

  /**
   * Twice the profile's byte [3] minus 18 per distance step. Byte 40 at distance 2 gives 80 - 36 =
   * 44, so rolls up to 44 hit, 45 in 100.
   */
  private static int fireChance(int enemyIdx) {
    return (BattleField.unitStats[enemyIdx][3] << 1) -
        BattleField.playerDistance[enemyIdx] * 18;
  }

   public final void update(int delta) {
      // Modes 2 and 3 only grow the wipe. Modes 1 and 4 do nothing.
      if (mode != 0) {
         if (mode != 1 && mode != 4) {
            this.accumulateTime(delta);
            return;
         }

         return;
      } else {
         // At least 1 ms per frame, so every timer keeps moving.
         if (delta < 1) {
            delta = 1;
         }

         // While the radar is shown only game state runs; popups, actors, hazards and spawns are
         // frozen.
         if (activeAction == 2) {
            updateGameState(delta);
            return;
         }

         // While a popup pauses the flow, popups are shown. Otherwise the popup is dropped and the
         // next dialog or message is shown.
         if (pauseTimer > 0) {
            pauseTimer -= delta;
            showNextPopup(delta);
         } else {
            if (messagePanel != null) {
               messagePanel = null;
            }

            showNextMessage();
         }

         // The player moves first, so units, sight and targeting work from this frame's position.
         updateGameState(delta);
         if (unitCount > 0) {
            // Order matters: units move, sight uses the new cells, the player aims at units just
            // seen, then units fire.
            updateActors(delta);
            updateSight(delta);
            this.aimAndFire(delta);
            this.updateUnitFire(delta);
         }

         // Events, hazards and particles advance after all movement.
         updateEvents(delta);
         this.updateHazards(delta);
         this.stepParticles(delta);
         // The exit wipe starts once a pending exit has no message left on screen, or at once for
         // a forced exit.
         if (attackPending && !messageVisible || forceExit) {
            mode = 3;
         }

      }
   }

   public final void paint(Graphics g) {
      // In the wipe modes only the black bars are drawn.
      if (mode != 3 && mode != 2 && mode != 4) {
         // The first paint after onShow blanks the whole screen and forces a bar redraw.
         if (fastMode && (Display.current() instanceof MessageBox || Display.current() instanceof BattleField)) {
            fastMode = false;
            g.setColor(0);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            needsRedraw = true;
         }

         // Map layers are clipped to the view above the bar.
         g.setClip(0, 0, viewWidth, viewHeight);
         if (activeAction == 2) {
            drawRadar(g);
         } else {
            // Draw order: tiles, events, hazards, units, the player and effects, particles, then
            // barriers on top.
            renderer.render(g, viewOffset[0], viewOffset[1], 0, 0);
            drawEvents(g);
            this.drawHazards(g);
            drawUnits(g);
            drawEffects(g);
            drawParticles(g);
            if (blockCount > 0) {
               this.drawBlocks(g);
            }

            // On saved level 1, when changed is not set, four fixed frames are drawn at fixed
            // world points.
            if (GameController.instance.saveLevel == 1 && !changed) {
               // The world point (10, 120) on screen: the camera centre is subtracted and half the
               // view added.
               int hintX = 10 - viewOffset[0] + (viewWidth >> 1) + 0;
               int hintY = 120 - viewOffset[1] + (viewHeight >> 1) + 0;
               if (inBounds(hintX, hintY, digitWidth << 1)) {
                  MathUtil.drawFrame(hintX, hintY, 646, g);
               }

               hintX = 110 - viewOffset[0] + (viewWidth >> 1) + 0;
               hintY = 20 - viewOffset[1] + (viewHeight >> 1) + 0;
               if (inBounds(hintX, hintY, digitWidth << 1)) {
                  MathUtil.drawFrame(hintX, hintY, 647, g);
               }

               if (inBounds(230 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, digitWidth << 1)) {
                  MathUtil.drawFrame(230 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, 648, g);
               }

               if (inBounds(470 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, digitWidth << 1)) {
                  MathUtil.drawFrame(470 - viewOffset[0] + (viewWidth >> 1) + 0, hintY, 649, g);
               }
            }

            // The popup appears only while its pause runs.
            if (pauseTimer > 0 && messagePanel != null) {
               drawMessagePanel(g);
            }
         }

         // The clip is widened to the bar strip, then to the whole screen for the hint.
         g.setClip(0, 0, viewWidth, viewHeight + boardMargin);
         drawHud(g);
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         if (Display.current() instanceof BattleField) {
            this.drawHint(g);
         }

      } else {
         this.paintBackground(g);
      }
   }

   private void paintBackground(Graphics g) {
      g.setColor(0);
      if (mode == 2) {
         // Mode 2 closes two bars of width elapsedTime from the left and right edges.
         g.fillRect(0, 0, elapsedTime, GameScreen.screenHeight);
         g.fillRect(GameScreen.screenWidth - elapsedTime, 0, elapsedTime, GameScreen.screenHeight);
      } else if (mode == 3) {
         // Mode 3 draws ten bands per screen height, with the left bars on one half-band and the
         // right bars on the other, so they interlock as they grow.
         for (int y = 0; y < GameScreen.screenHeight; y += GameScreen.screenHeight / 10) {
            g.fillRect(0, y, elapsedTime, 1 + GameScreen.screenHeight / 20);
            g.fillRect(GameScreen.screenWidth - elapsedTime, y + GameScreen.screenHeight / 20, elapsedTime, 1 + GameScreen.screenHeight / 20);
         }
      } else {
         // Mode 4 keeps the screen black.
         g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }

   }

   private static void drawMessagePanel(Graphics g) {
      g.setColor(1972493);
      // Half of the 5 percent left over. A 240 wide view gives (240 - 228) >> 1 = 6 pixels.
      int margin = viewWidth - viewWidth * 95 / 100 >> 1;
      g.fillRect(0 + margin, 0 + margin, viewWidth * 95 / 100 + 0, messagePanel.height + 4);
      g.setColor(12554548);
      g.drawRect(0 + margin, 0 + margin, viewWidth * 95 / 100, messagePanel.height + 4);
      g.setColor(16777215);
      // The text is drawn one pixel in and two pixels down inside the frame.
      messagePanel.drawContent(g, 0 + margin + 1, 0 + margin + 2);
   }

   private static void drawParticles(Graphics g) {
      int x;
      int y;
      for(int i = 0; i <= frontPainter.count; ++i) {
         // Painter coordinates carry 14 fraction bits, so shifting right by 14 gives world pixels
         // before the camera shift.
         x = (frontPainter.xs[i] >> 14) - viewOffset[0] + (viewWidth >> 1) + 0;
         y = (frontPainter.ys[i] >> 14) - viewOffset[1] + (viewHeight >> 1) + 0;
         g.setColor(7798784);
         g.drawLine(x, y, x, y);
      }

      for(int i = 0; i <= backPainter.count; ++i) {
         x = (backPainter.xs[i] >> 14) - viewOffset[0] + (viewWidth >> 1) + 0;
         y = (backPainter.ys[i] >> 14) - viewOffset[1] + (viewHeight >> 1) + 0;
         g.setColor(16763904);
         g.drawLine(x, y, x, y);
      }

      for(int i = 0; i <= barPainter.count; ++i) {
         x = (barPainter.xs[i] >> 14) - viewOffset[0] + (viewWidth >> 1) + 0;
         y = (barPainter.ys[i] >> 14) - viewOffset[1] + (viewHeight >> 1) + 0;
         g.setColor(16763904);
         g.drawLine(x, y, x, y);
      }

   }

   private void drawBlocks(Graphics g) {
      g.setColor(0);

      for(int i = 0; i < blockCount; ++i) {
         byte shift;
         // Ids above 126 use two-cell units and a second frame. Lower ids use four-cell units.
         if (blockSprites[i] > 126) {
            shift = 1;
         } else {
            shift = 2;
         }

         // World position of the view's top left corner.
         int originX = viewOffset[0] - (viewWidth >> 1) + 0;
         int originY = viewOffset[1] - (viewHeight >> 1) + 0;
         int x;
         int y;
         int step;
         // Different start and end columns make a horizontal line. Otherwise the line runs down
         // the rows.
         if (blockStartCol[i] - blockEndCol[i] != 0) {
            // One frame every 20 pixels. From column 3 to 5 with two-cell units, 4 frames are
            // drawn at cells 6 to 9.
            for(step = 0; step < blockEndCol[i] - blockStartCol[i] << shift; ++step) {
               x = (blockStartCol[i] << shift) * 20 + step * 20 + 10 + 0 - originX;
               y = (blockStartRow[i] << shift) * 20 + 10 + 0 - originY;
               if (inBounds(x, y, 20)) {
                  if (shift == 1) {
                     MathUtil.drawFrame(x, y, blockSprites[i] + 1, g);
                  }

                  MathUtil.drawFrame(x, y, blockSprites[i], g);
               }
            }
         } else {
            for(step = 0; step < blockEndRow[i] - blockStartRow[i] << shift; ++step) {
               x = (blockStartCol[i] << shift) * 20 + 10 + 0 - originX;
               y = (blockStartRow[i] << shift) * 20 + step * 20 + 10 + 0 - originY;
               if (inBounds(x, y, 20)) {
                  if (shift == 1 && blockSprites[i] == 133 || blockSprites[i] == 127) {
                     MathUtil.drawFrame(x, y, blockSprites[i] + 1, g);
                  }

                  MathUtil.drawFrame(x, y, blockSprites[i], g);
               }
            }
         }
      }

   }

   private void drawHazards(Graphics g) {
      for(int i = 0; i < hazardCount; ++i) {
         if (hazardKind[i] == 2) {
            if (hazardState[i] == 0) {
               int x = hazardCols[i] * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0;
               int y = hazardRows[i] * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0;
               if (inBounds(x, y, 10)) {
                  // Kind 2 shows a three-frame flicker, 5 pixels above its cell centre, while it
                  // is visible.
                  MathUtil.drawFrame(x, y - 5, 154 + hazardTicks[i] % 3, g);
               }
            }
         } else {
            switch (hazardState[i]) {
               case 0:
               case 1:
               case 2: {
                  // Top left of the hazard cell on screen.
                  int left = hazardCols[i] * 20 - viewOffset[0] + (viewWidth >> 1) + 0;
                  int top = hazardRows[i] * 20 - viewOffset[1] + (viewHeight >> 1) + 0;
                  // State 0 draws only a highlight frame, and only for the hazard at index
                  // targetHazard.
                  if (hazardState[i] == 0) {
                     if (targetHazard == i) {
                        g.setColor(16763904);
                        drawCornerBrackets(left + 10, top + 10, 20, 20, g);
                     }
                     break;
                  }

                  int maskIndex = 0;
                  byte[] mask = hazardNeighbours[i];
                  // 3x3 block around the hazard; the mask covers the eight neighbours
                  for(int dy = -1; dy < 2; ++dy) {
                     for(int dx = -1; dx < 2; ++dx) {
                        int sprite = -1;
                        int px = 0;
                        int py = 0;
                        // The centre is always drawn. Neighbours are drawn only while their flag
                        // is 1, so cells burnt out in the last ticks vanish.
                        if (dx == 0 && dy == 0 || (dx != 0 || dy != 0) && mask[maskIndex] == 1) {
                           px = left + (dx * 20 + 10);
                           py = top + (dy * 20 + 10);
                           // Igniting draws frames 150 to 153 by tick. The four corner frames are
                           // pulled 10 pixels toward the centre column and 5 pixels toward the
                           // centre row.
                           if (hazardState[i] == 2) {
                              sprite = 150 + hazardTicks[i];
                              if (maskIndex != 0 && maskIndex != 5) {
                                 if (maskIndex == 2 || maskIndex == 7) {
                                    px -= 10;
                                    py += maskIndex == 2 ? 5 : -5;
                                 }
                              } else {
                                 px += 10;
                                 py += maskIndex == 0 ? 5 : -5;
                              }
                           } else {
                              // Burning draws the same three-frame flicker as burning units.
                              sprite = 154 + hazardTicks[i] % 3;
                           }
                        }

                        if (sprite != -1) {
                           MathUtil.drawFrame(px, py, sprite, g);
                        }

                        if (dx != 0 || dy != 0) {
                           ++maskIndex;
                        }
                     }
                  }

                  hazardNeighbours[i] = mask;
                  break;
               }
               default:
                  break;
            }
         }
      }

   }

   /**
    * Draws frame 136 near the bottom left, but only while this battle is the current display.
    */
   private void drawHint(Graphics g) {
      if (Display.current() == this) {
         MathUtil.drawFrame(2, GameScreen.screenHeight - 2 - MathUtil.getValue(136, 3), 136, g);
      }

   }

   private static void drawHud(Graphics g) {
      // The bar is repainted only on frames that changed it.
      if (needsRedraw) {
         g.setColor(0);
         g.fillRect(0, baseOffset, viewWidth, boardMargin);
         // The width that a value of 100 fills, so a maximum of 100 fills the whole bar.
         int barWidth = hudRight - hudLeft;
         // 16.16 fixed point: maxHealth is a percentage of barWidth; 50 on a 200 px bar gives
         // (50<<16)/100 = 32768, times 200, shifted down = 100.
         int maxHealthWidth = (maxHealth << 16) / 100 * barWidth >> 16;
         // Health is a share of the maxHealth bar, so 25 of 50 fills 50 of those 100 px. maxHealth
         // and maxEnergy must be nonzero or these divisions throw.
         int healthWidth = (health << 16) / maxHealth * maxHealthWidth >> 16;
         // Any health above 0 shows at least one pixel.
         if (health > 0 && healthWidth <= 0) {
            healthWidth = 1;
         }

         int maxEnergyWidth = (maxEnergy << 16) / 100 * barWidth >> 16;
         int energyWidth = (energy << 16) / maxEnergy * maxEnergyWidth >> 16;

         // Background tiles for both rows across the whole bar span.
         for(int i = 0; i < hudSlots; ++i) {
            MathUtil.drawFrame(hudLeft + hudSpacing * i, 0 + viewHeight + boardMargin - MathUtil.getValue(637, 3), 637, g);
            MathUtil.drawFrame(hudLeft + hudSpacing * i, 0 + viewHeight, 656, g);
            MathUtil.drawFrame(hudLeft + hudSpacing * i, baseOffset, 633, g);
            MathUtil.drawFrame(hudLeft + hudSpacing * i, panelOffset, 633, g);
         }

         // Each fill is drawn as repeated tiles under a clip rectangle as wide as the value, so
         // the last tile is cut to size.
         g.setClip(hudLeft, baseOffset, maxHealthWidth, 20);

         for(int i = 0; i < maxHealthWidth / hudSpacing + 1; ++i) {
            MathUtil.drawFrame(hudLeft + hudSpacing * i, baseOffset, 634, g);
         }

         g.setClip(hudLeft, baseOffset, healthWidth, 20);

         for(int i = 0; i < healthWidth / hudSpacing + 1; ++i) {
            MathUtil.drawFrame(hudLeft + hudSpacing * i, baseOffset, 635, g);
         }

         g.setClip(hudLeft, panelOffset, maxEnergyWidth, 20);

         for(int i = 0; i < maxEnergyWidth / hudSpacing + 1; ++i) {
            MathUtil.drawFrame(hudLeft + hudSpacing * i, panelOffset, 634, g);
         }

         g.setClip(hudLeft, panelOffset, energyWidth, 20);

         for(int i = 0; i < energyWidth / hudSpacing + 1; ++i) {
            MathUtil.drawFrame(hudLeft + hudSpacing * i, panelOffset, 636, g);
         }

         g.setClip(0, viewHeight + 0, viewWidth + 0, 0 + viewHeight + boardMargin);
         MathUtil.drawFrame(0, viewHeight + 0, 631, g);
         MathUtil.drawFrame(hudRight, viewHeight + 0, 632, g);
         // The marker sits at this phase's cost as a share of maxHealth along the maxHealth bar;
         // cursorIndex must index the eight entries here.
         int markerX = hudLeft + ((itemCosts[cursorIndex] << 16) / maxHealth * maxHealthWidth >> 16);
         g.setColor(16777215);
         g.drawLine(markerX, panelOffset, markerX, panelOffset + markerHeight);
         // A weapon of 99 hides the icon; 2 and 1 pick their own sprites, anything else the
         // default.
         if (autoFire && weapon != 99) {
            int weaponSprite = 657;
            if (weapon == 2) {
               weaponSprite = 659;
            } else if (weapon == 1) {
               weaponSprite = 658;
            }

            // The weapon icon sits right of the bars, centred in the strip's height.
            MathUtil.drawFrame(0 + viewWidth - (MathUtil.getValue(632, 2) >> 1), viewHeight + 0 + (boardMargin >> 1), weaponSprite, g);
         }

         // The score label is placed left of the strip's centre.
         int labelX = 0 + (viewWidth >> 1) - (MathUtil.getValue(660, 2) << 1);
         int labelY = 0 + viewHeight + boardMargin;
         MathUtil.drawFrame(labelX, labelY, 660, g);
         int digitsX = labelX + (MathUtil.getValue(660, 2) + 5);
         // Digits are drawn rightmost first, so the start is pushed right by half the digit count;
         // 1234 starts at 2 * digitWidth - digitWidth / 2.
         int digitOffset = digitWidth * (String.valueOf(score).length() >> 1) - (digitWidth >> 1);
         int remaining;
         // A score of 0 still draws a single 0 digit.
         if ((remaining = score) == 0) {
            MathUtil.drawFrame(digitsX + digitOffset, labelY, 655, g);
         } else {
            // digits are drawn from the lowest one leftwards
            while(remaining != 0) {
               int digit;
               // 0 digits use frame 655, and 1 to 9 use 645 plus the digit.
               if ((digit = remaining % 10) != 0) {
                  MathUtil.drawFrame(digitsX + digitOffset, labelY, 645 + digit, g);
               } else {
                  MathUtil.drawFrame(digitsX + digitOffset, labelY, 655, g);
               }

               remaining /= 10;
               digitOffset -= digitWidth;
            }
         }

         // The icon of the selected slot goes left of the bars.
         if (cursorIndex != 99) {
            MathUtil.drawFrame(0 + (hudLeft >> 1), 0 + viewHeight + (boardMargin >> 1), 638 + cursorIndex, g);
         }

         // Cleared last, so the bar is not repainted again until something changes it.
         needsRedraw = false;
      }

   }

   /**
    * Draws the radar shown during action 2: floor cells, active units and enabled type 7 events as
    * squares around the player, a sweep that uncovers them, a crosshair and three rings.
    */
   private static void drawRadar(Graphics g) {
      g.setColor(13056);
      g.fillRect(0, 0, viewWidth, viewHeight);
      byte col = 0;
      byte row = 0;
      // The sweep starts at 90 degrees and turns clockwise a full circle as chargeLevel reaches
      // effectDurations[activeAction]; with 5000 and a charge of 1250 it is at 0.
      int sweepAngle = 90 - 360 * chargeLevel / effectDurations[activeAction];
      // Places the player's cell at the view centre. A 24 wide map with 19 pixel cells and the
      // player in column 5 gives 120 - 228 + 7 * 19 = 25, so column 5 starts at 25 + 95 = 120.
      int originX = 0 + halfViewWidth - (mapWidth * cellSize >> 1) + ((mapWidth >> 1) - playerCol) * cellSize;
      int originY = 0 + halfViewHeight - (mapHeight * cellSize >> 1) + ((mapHeight >> 1) - playerRow) * cellSize;
      int rowY = originY;
      g.setColor(52224);

      for(int i = 0; i < cellIndex.length; ++i) {
         int cellX = cellSize * (i % mapWidth) + originX;
         boolean visible = true;
         // Cells right of or below the view are skipped.
         if (cellX > viewWidth || rowY > viewHeight) {
            visible = false;
         }

         // cells in the part the sweep has not reached yet stay hidden
         if (sweepAngle < 90 && sweepAngle > -45 && cellX < halfViewWidth || sweepAngle <= -90 && sweepAngle >= -225 && cellX > halfViewWidth || sweepAngle < 0 && sweepAngle > -135 && rowY < halfViewHeight || sweepAngle <= -180 && sweepAngle >= -270 && rowY > halfViewHeight || sweepAngle < 90 && sweepAngle >= 45 && rowY > halfViewHeight) {
            visible = false;
         }

         // Only class 0 cells are filled, so walls and other classes show as gaps.
         if (visible && cellRank[cellIndex[i]] == 0) {
            g.fillRect(cellX, rowY, cellSize, cellSize);
         }

         // The row advances after the last cell of a row, so the next cell starts the new row.
         if (col == mapWidth - 1) {
            col = -1;
            rowY = (++row) * cellSize + originY;
         }

         ++col;
      }

      g.setColor(16711680);

      int i;
      // Active and stunned units are filled in another colour over the floor.
      for(i = lastUnitIndex; i > -1; --i) {
         if (unitState[i] == 1 || unitState[i] == 4) {
            int cell = cellRow[i] * mapWidth + cellCol[i];
            g.fillRect(originX + cellSize * (cell % mapWidth), originY + cellSize * (cell / mapWidth), cellSize, cellSize);
         }
      }

      g.setColor(16776960);

      // Enabled, active, untoggled type 7 events are filled in a third colour.
      for(i = 0; i < eventCount; ++i) {
         if (eventActive[i] && !eventToggled[i] && eventEnabled[i] && eventTypes[i] == 7) {
            int cell = eventY[i] * mapWidth + eventX[i];
            g.fillRect(originX + cellSize * (cell % mapWidth), originY + cellSize * (cell / mapWidth), cellSize, cellSize);
         }
      }

      g.setColor(0);
      // (0 - halfViewWidth) >> 1 shifts the sum, so the oval starts half a halfViewWidth off screen and is
      // halfViewWidth larger than the view, centred on the crosshair. Blacking 315 degrees from the
      // sweep leaves only a 45 degree wedge lit.
      g.fillArc(0 - halfViewWidth >> 1, 0 - halfViewWidth >> 1, 0 + viewWidth + halfViewWidth, 0 + viewHeight + halfViewWidth, sweepAngle, 315);
      g.setColor(10092441);
      g.drawLine(0 + halfViewWidth - 4, 0 + halfViewHeight, 0 + halfViewWidth + 4, 0 + halfViewHeight);
      g.drawLine(0 + halfViewWidth, 0 + halfViewHeight - 4, 0 + halfViewWidth, 0 + halfViewHeight + 4);
      // Three rings at the full, half and third radius around the crosshair.
      int radius = halfViewWidth - cellSize;

      for(int ring = 1; ring < 4; ++ring) {
         g.drawArc(0 + halfViewWidth - radius / ring, 0 + halfViewHeight - radius / ring, (radius << 1) / ring, (radius << 1) / ring, 0, 360);
      }

   }

    /**
     * Draws units in two passes: type 6 first, then every other type on top. Each unit is drawn by
     * state: dying effects, wreck, drop, or the live figure with shadow, health bar or alert mark,
     * target brackets and attack overlays.
     */
    private static void drawUnits(Graphics graphics) {
        for (int n = unitCount - 1; n > -1; --n) {
            // Type 6 units are drawn in this pass only.
            if (actorType[n] == 6) {
                int n5 = unitX[n] - viewOffset[0] + (viewWidth >> 1) + 0;
                int n6 = unitY[n] - viewOffset[1] + (viewHeight >> 1) + 0;
                // Only units for which inBounds accepts the position with 15 are drawn; the
                // others are skipped entirely.
                if (inBounds(n5, n6, 15)) {
                    // A dying unit draws its base frame with two offset flame frames from the
                    // dying animation.
                    if (unitState[n] == 2) {
                        // While blockedFlag is set, units with ids 17 and 18 are not drawn.
                        if (blockedFlag) {
                            if (unitIds[n] != 17 && unitIds[n] != 18) {
                                MathUtil.drawFrame(n5, n6, 402, graphics);
                            }
                        } else {
                            MathUtil.drawFrame(n5, n6, 402, graphics);
                        }
                        int n7 = 150 + animFrames[n] % 4;
                        MathUtil.drawFrame(n5 + 3, n6 + 2, n7, graphics);
                        MathUtil.drawFrame(n5 - 3, n6 - 2, n7, graphics);
                    } else if (unitState[n] == 3) {
                        if (blockedFlag) {
                            if (unitIds[n] != 17 && unitIds[n] != 18) {
                                MathUtil.drawFrame(n5, n6, 402, graphics);
                            }
                        } else {
                            MathUtil.drawFrame(n5, n6, 402, graphics);
                        }
                    } else if (unitState[n] == 5) {
                        if (blockedFlag) {
                            if (unitIds[n] != 17 && unitIds[n] != 18) {
                                MathUtil.drawFrame(n5, n6, 402, graphics);
                                MathUtil.drawFrame(n5, n6, 160, graphics);
                            }
                        } else {
                            MathUtil.drawFrame(n5, n6, 402, graphics);
                            MathUtil.drawFrame(n5, n6, 160, graphics);
                        }
                    } else if (unitState[n] == 1 || unitState[n] == 4) {
                        int n8 = -1;
                        int n9 = 0;
                        int n10 = -1;
                        int n11 = -1;
                        int n12 = -1;
                        int n13 = 0;
                        // Eight facings fold into four frame sets: 0, then 1 to 3, then 4, then 5
                        // to 7.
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
                        // The figure is raised by half the value MathUtil returns for resource
                        // 402.
                        n6 -= MathUtil.getValue(402, 5) >> 1;
                        if (blockedFlag) {
                            if (unitIds[n] != 17 && unitIds[n] != 18) {
                                MathUtil.drawFrame(n5, n6, n8, graphics);
                            }
                        } else {
                            MathUtil.drawFrame(n5, n6, n8, graphics);
                        }
                        if (actorFading[n]) {
                            MathUtil.drawFrame(n5, n6, 154 + fadeCounter[n] % 3, graphics);
                        }
                        // The alert mark replaces the health bar while it runs. Otherwise chasing
                        // units show their health.
                        if (actorIdleTimer[n] > 0) {
                            MathUtil.drawFrame(n5, n6 - 20, 157, graphics);
                            MathUtil.drawFrame(n5, n6 - 20, 158, graphics);
                        } else if (actorPhase[n] == 1) {
                            // health bar above the unit
                            graphics.setColor(0);
                            byte by = unitProfiles[actorType[n]][2];
                            byte by2 = unitStats[n][2];
                            int n15 = n6 - 20;
                            graphics.drawRect(n5 - 10, n15, 20, 4);
                            // The colour and the bar fill take unitStats[n][2] as a fraction of the
                            // type's full value in 16.16 fixed point, times 100 or 19 pixels. For
                            // example, full 10 and current 5 give (5<<16)/10 = 32768, times 19 is
                            // 622592, and >>16 gives 9. A full value of zero throws
                            // ArithmeticException.
                            int n161 = (by2 << 16) / by * 100 >> 16;
                            if (n161 > 80) {
                                graphics.setColor(3394611);
                            } else if (n161 > 60) {
                                graphics.setColor(16752640);
                            } else {
                                graphics.setColor(15220480);
                            }
                            graphics.fillRect(n5 - 10 + 1, n15 + 1, (by2 << 16) / by * 19 >> 16, 3);
                        }
                        // While blockedFlag is set, these layers and the target brackets are not
                        // drawn.
                        if (!blockedFlag) {
                            MathUtil.drawFrame(n5, n6, 402, graphics);
                            if (n10 != -1) {
                                MathUtil.drawFrame(n5, n6, n10, graphics);
                            }
                            MathUtil.drawFrame(n5, n6, n8, graphics);
                            if (targetIndex == n) {
                                graphics.setColor(16752640);
                                drawCornerBrackets(n5, n6, 20, 20, graphics);
                            }
                        }
                        if (actorEvading[n]) {
                            // unitStats[n][0] indexes unitFireDelays and must be 0 to 3. The effect
                            // shows only while the cooldown is above that entry minus 100, e.g.
                            // above 650 for index 0.
                            int n16 = unitFireDelays[unitStats[n][0]] - 100;
                            if (cooldownTimers[n] > n16) {
                                if (!blockedFlag) {
                                    if (n11 != -1) {
                                        MathUtil.drawFrame(n5, n6, n11, graphics);
                                    }
                                    if (n12 != -1) {
                                        MathUtil.drawFrame(n5, n6, n12, graphics);
                                    }
                                }
                                // While blockedFlag is set, a firing unit draws a bolt from itself
                                // to the player.
                                if (blockedFlag && cooldownTimers[n] > n16) {
                                    int n17 = playerX - viewOffset[0] + (viewWidth >> 1) + 0;
                                    int n18 = playerY - viewOffset[1] + (viewHeight >> 1) + 0;
                                    graphics.setColor(7196150);
                                    int n22 = 0;
                                    // The bolt angle comes from the player's side of the unit: -45
                                    // when right and below, 45 when right and above, -225 when
                                    // left and above, and -135 otherwise.
                                    int n23 = playerX > unitX[n] && playerY > unitY[n]
                                        ? -45
                                        : playerX > unitX[n] && playerY < unitY[n]
                                            ? 45
                                            : playerX < unitX[n] && playerY < unitY[n] ? -225 : -135;
                                    drawBolt(n5, n6, n17, n18, 6, n23, n6 / 4, graphics);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Second pass: every type except 6, drawn over the first pass.
        for (int n2 = unitCount - 1; n2 > -1; --n2) {
            if (actorType[n2] != 6) {
                int n26 = unitX[n2] - viewOffset[0] + (viewWidth >> 1) + 0;
                int n28 = unitY[n2] - viewOffset[1] + (viewHeight >> 1) + 0;
                if (inBounds(n26, n28, 15)) {
                    // Dying units here show only the two flame frames, without a base.
                    if (unitState[n2] == 2) {
                        int n29 = 150 + animFrames[n2] % 4;
                        MathUtil.drawFrame(n26 + 3, n28 + 2, n29, graphics);
                        MathUtil.drawFrame(n26 - 3, n28 - 2, n29, graphics);
                    } else if (unitState[n2] == 3) {
                        // Wrecks: types 2 and 3 draw nothing, types 5 and 7 leave the switch and
                        // draw frame 169, other types draw 162.
                        switch (actorType[n2]) {
                            default: {
                                MathUtil.drawFrame(n26, n28, 162, graphics);
                                continue;
                            }
                            case 2:
                            case 3: {
                                continue;
                            }
                            case 5:
                            case 7: {
                            }
                        }
                        MathUtil.drawFrame(n26, n28, 169, graphics);
                    } else if (unitState[n2] == 5) {
                        MathUtil.drawFrame(n26, n28, 160, graphics);
                    } else if (unitState[n2] == 1 || unitState[n2] == 4) {
                        // 999 marks a layer this type and facing does not use, and drawing skips
                        // it.
                        int n30 = 999;
                        int n31 = 999;
                        int n32 = 999;
                        int n33 = 999;
                        int n34 = 999;
                        int n71 = 999;
                        int n78 = 999;
                        int n79 = 999;
                        // The same four-way folding of facings as in the first pass.
                        int n35 = actorFacing[n2] < 1
                            ? 0
                            : actorFacing[n2] < 4
                                ? 1
                                : actorFacing[n2] > 4
                                    ? 3 : 2;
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
                                        // n38 is how far below the anchor this type's shadow is
                                        // drawn.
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
                                // Walking frames: every third animation step picks the last frame,
                                // and other steps cycle through up to three frames.
                                if (actorAnimating[n2]) {
                                    n33 += animFrames[n2] % 2;
                                    if (animFrames[n2] == 3) {
                                        if (n35 == 0
                                                || n35 == 2) {
                                            ++n32;
                                        }
                                        ++n31;
                                        break;
                                    }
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
                                // Type 2 raises the figure by the height MathUtil gives for its
                                // lower layer.
                                n41 = MathUtil.getValue(n31, 3);
                                if (actorFading[n2]) {
                                    MathUtil.drawFrame(n26, n28 - 7, 154 + fadeCounter[n2] % 3, graphics);
                                }
                                b2 = true;
                                // Type 2 draws its extra layer early, and b2 stops it from being
                                // drawn again below.
                                MathUtil.drawFrame(n26, n28 - (MathUtil.getValue(n30, 3) + n41 >> 1), n79, graphics);
                                // On odd walking frames type 2 hides two layers.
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
                                // Type 3 steps its main layers together while walking.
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
                                // Type 4 advances a layer with the animation, or shows a separate
                                // set on step 3 while evading.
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
                                // Type 5 uses one frame set for every facing.
                                n30 = 548;
                                n34 = 549;
                                n79 = 556;
                                n31 = 552;
                                n78 = 550;
                                // A negative offset lowers the anchor by 5 pixels, since the
                                // anchor moves up by half of n41 plus the frame value.
                                n41 = -10;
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
                                // Type 7 steps its layers by two or three frames depending on
                                // facing.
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
                                // Type 8 alternates two frames on each layer while walking.
                                if (actorAnimating[n2]) {
                                    n31 = 565 + animFrames[n2] % 2;
                                    n32 = 568 + animFrames[n2] % 2;
                                    if (!actorEvading[n2]) {
                                        n34 = 558 + animFrames[n2] % 2;
                                        n79 = 561 + animFrames[n2] % 2;
                                    }
                                }
                                // While evading, type 8 shows fixed frames on even animation
                                // steps.
                                if (actorEvading[n2] && animFrames[n2] % 2 == 0) {
                                    n34 = 560;
                                    n79 = 563;
                                }
                                n38 = 2;
                                break;
                            }
                        }
                        // Every type except 5 and 2 gets a shadow frame below its anchor.
                        if (actorType[n2] != 5
                                && actorType[n2] != 2) {
                            MathUtil.drawFrame(n26, n28 + n38, 170, graphics);
                        }
                        // Type 2 already drew its flames above, so it is skipped here.
                        if (actorFading[n2]
                                && actorType[n2] != 2) {
                            MathUtil.drawFrame(n26, n28, 154 + fadeCounter[n2] % 3, graphics);
                        }
                        // Raises the anchor by half of the main layer's value from MathUtil plus
                        // the type offset, so the layers stack over the cell.
                        n28 -= n41 + MathUtil.getValue(n30, 3) >> 1;
                        if (actorIdleTimer[n2] > 0) {
                            MathUtil.drawFrame(n26, n28 - 20, 157, graphics);
                            MathUtil.drawFrame(n26, n28 - 20, 158, graphics);
                        } else if (actorPhase[n2] == 1) {
                            // health bar above the unit
                            graphics.setColor(0);
                            byte by3 = unitProfiles[actorType[n2]][2];
                            byte by4 = unitStats[n2][2];
                            int n43 = n28 - 20;
                            // Type 5's bar sits 10 pixels higher.
                            if (actorType[n2] == 5) {
                                n43 -= 10;
                            }
                            graphics.drawRect(n26 - 10, n43, 20, 4);
                            // When actionMark is 0 the bar is always light blue (0x6DCDF6);
                            // otherwise the colour depends on the level, like the other health
                            // bar.
                            if (actionMark[n2] == 0) {
                                graphics.setColor(7196150);
                            } else {
                                int n19 = (by4 << 16) / by3 * 100 >> 16;
                                if (n19 > 80) {
                                    graphics.setColor(3394611);
                                } else if (n19 > 60) {
                                    graphics.setColor(16752640);
                                } else {
                                    graphics.setColor(15220480);
                                }
                            }
                            graphics.fillRect(n26 - 10 + 1, n43 + 1, (by4 << 16) / by3 * 19 >> 16, 3);
                        }
                        // Layers go back to front, and the body frame n30 is always drawn.
                        if (!blockedFlag) {
                            if (n31 != 999) {
                                MathUtil.drawFrame(n26, n28, n31, graphics);
                            }
                            if (n32 != 999) {
                                MathUtil.drawFrame(n26, n28, n32, graphics);
                            }
                            if (n34 != 999) {
                                MathUtil.drawFrame(n26, n28, n34, graphics);
                            }
                            MathUtil.drawFrame(n26, n28, n30, graphics);
                            if (n33 != 999) {
                                MathUtil.drawFrame(n26, n28, n33, graphics);
                            }
                            if (n79 != 999 && !b2) {
                                MathUtil.drawFrame(n26, n28, n79, graphics);
                            }
                            // The current target gets corner brackets around its anchor.
                            if (targetIndex == n2) {
                                graphics.setColor(16752640);
                                drawCornerBrackets(n26, n28, 20, 20, graphics);
                            }
                            // In level 3, unit 0 gets a small green 4x4 marker below its
                            // anchor.
                            if (currentLevel == 3
                                    && n2 == 0) {
                                graphics.setColor(3394611);
                                graphics.fillRect(n26 - 2, n28 + 4, 4, 4);
                            }
                        }
                        if (actorEvading[n2] && actorType[n2] != 8) {
                            // Same threshold as the overlay pass: unitFireDelays entry for
                            // unitStats[n2][0] minus 100. The index must be 0 to 3.
                            int n44 = unitFireDelays[unitStats[n2][0]] - 100;
                            if (cooldownTimers[n2] > n44
                                    || actorType[n2] == 5) {
                                if (n71 != 999) {
                                    MathUtil.drawFrame(n26, n28, n71, graphics);
                                }
                                if (n78 != 999) {
                                    MathUtil.drawFrame(n26, n28, n78, graphics);
                                }
                                // Type 5 also draws a bolt to the player while its cooldown is
                                // high.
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
                                    drawBolt(n26, n28, n45, n46, 6, n48, n28 / 4, graphics);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Draws the four corner marks of a selection box centred on (x, y).
    private static void drawCornerBrackets(int x, int y, int width, int height, Graphics g) {
        // The arms are an eighth of the width. For a 20x20 box at (50,50): arms 2, centre moved to
        // (49,51), left edge 39, right edge 61, top 41, bottom 61. The right marks start at
        // x+halfWidth, so the box is width+arm pixels wide.
        int arm = width >> 3;
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        x -= arm >> 1;
        y += arm >> 1;
        g.drawLine(x - halfWidth, y - halfHeight, x - halfWidth + arm, y - halfHeight);
        g.drawLine(x + halfWidth, y - halfHeight, x + halfWidth + arm, y - halfHeight);
        g.drawLine(x - halfWidth, y - halfHeight, x - halfWidth, y - halfHeight + arm);
        g.drawLine(x + halfWidth + arm, y - halfHeight, x + halfWidth + arm, y - halfHeight + arm);
        g.drawLine(x - halfWidth, y + halfHeight - arm, x - halfWidth, y + halfHeight);
        g.drawLine(x + halfWidth + arm, y + halfHeight - arm, x + halfWidth + arm, y + halfHeight);
        g.drawLine(x - halfWidth, y + halfHeight, x - halfWidth + arm, y + halfHeight);
        g.drawLine(x + halfWidth, y + halfHeight, x + halfWidth + arm, y + halfHeight);
    }

    /**
     * Draws the player and the effects around the player: rings or a sweep for the running action,
     * the body built from layered frames, the alarm and hit frames, shot feedback at the shot
     * cell, and the pickup number. During action 4 only a single figure frame is drawn.
     */
    private static void drawEffects(Graphics g) {
        // The player's position on screen.
        int centerX = playerX - viewOffset[0] + (viewWidth >> 1) + 0;
        int centerY = playerY - viewOffset[1] + (viewHeight >> 1) + 0;
        // With stage 8 and no weapon, a fixed frame is drawn at world point (310, 510).
        if (currentLevel == 8 && weapon == 99) {
            // The fixed world point (310, 510) is marked only in level 8 with weapon
            // 99, and only when it is within 15 pixels of the view.
            int target1x = 310 - viewOffset[0] + (viewWidth >> 1) + 0;
            int target1y = 510 - viewOffset[1] + (viewHeight >> 1) + 0;
            if (inBounds(target1x, target1y, 15)) {
                MathUtil.drawFrame(target1x, target1y, 261, g);
            }
        }
        int spare = -1;
        int spare1 = -1;
        int spare2 = -1;
        int spare3 = -1;
        int spare4 = -1;
        int spare5 = -1;
        // The running action's effect is drawn before the player.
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
                    // Three rings grow from 0 to 20, 40 and 60 pixels as chargeLevel passes 312
                    // ms, then restart.
                    int size = 20 * r * chargeLevel / (effectDurations[activeAction] >> 4);
                    g.drawArc(centerX - (size >> 1), centerY - (size >> 1), size, size, 0, 360);
                }
                break;
            case 3:
                // The sweep draws a bolt that turns with chargeLevel, then shows the total sweep
                // damage once actionTimer falls below half.
                if (actionTimer < effectDurations[activeAction] >> 1) {
                    drawNumber(playerX, playerY - 10, sweepDamage, g);
                } else {
                    g.setColor(7196150);
                    drawBolt(centerX, centerY, -1, -1, 3, 90 - 360 * chargeLevel / (effectDurations[activeAction] >> 1), 20, g);
                }
                break;
            // Action 4 replaces the whole player figure with one frame and returns below.
            case 4:
                spare1 = -1;
                // Odd facings (1, 3, 5, 7) and even facings (0, 2, 4, 6) are handled apart. When
                // weapon is 99, every frame comes from a set 26 numbers higher: 305 against
                // 279, for example.
                if (facing % 2 != 0) {

                    switch (facing) {
                        case 1:
                            // While moving, odd animFrames use base + 1 and even ones use base
                            // + animFrame % 3. Standing, the base frame holds still.
                            if (moving) {
                                if (animFrame % 2 != 0) {
                                    if (weapon == 99) {
                                        spare1 = 306;
                                    } else {
                                        spare1 = 280;
                                    }
                                } else {
                                    if (weapon == 99) {
                                        spare1 = 305 + animFrame % 3;
                                    } else {
                                        spare1 = 279 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 305;
                                } else {
                                    spare1 = 279;
                                }
                            }
                            break;

                        case 7:
                            if (moving) {
                                if (animFrame % 2 != 0) {
                                    if (weapon == 99) {
                                        spare1 = 299;
                                    } else {
                                        spare1 = 273;
                                    }
                                } else {
                                    if (weapon == 99) {
                                        spare1 = 298 + animFrame % 3;
                                    } else {
                                        spare1 = 272 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 298;
                                } else {
                                    spare1 = 272;
                                }
                            }
                            break;

                        case 3:
                            if (moving) {
                                if (animFrame % 2 != 0) {
                                    if (weapon == 99) {
                                        spare1 = 312;
                                    } else {
                                        spare1 = 286;
                                    }
                                } else {
                                    if (weapon == 99) {
                                        spare1 = 311 + animFrame % 3;
                                    } else {
                                        spare1 = 285 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 311;
                                } else {
                                    spare1 = 285;
                                }
                            }
                            break;

                        case 5:
                            if (moving) {
                                if (animFrame % 2 != 0) {
                                    if (weapon == 99) {
                                        spare1 = 293;
                                    } else {
                                        spare1 = 267;
                                    }
                                } else {
                                    if (weapon == 99) {
                                        spare1 = 292 + animFrame % 3;
                                    } else {
                                        spare1 = 266 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (weapon == 99) {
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
                            if (moving) {
                                if (animFrame % 2 != 0) {
                                    if (weapon == 99) {
                                        spare1 = 303;
                                    } else {
                                        spare1 = 277;
                                    }
                                } else {
                                    if (weapon == 99) {
                                        spare1 = 302 + animFrame % 3;
                                    } else {
                                        spare1 = 276 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 302;
                                } else {
                                    spare1 = 276;
                                }
                            }
                            break;

                        case 4:
                            if (moving) {
                                if (animFrame % 2 != 0) {
                                    if (weapon == 99) {
                                        spare1 = 290;
                                    } else {
                                        spare1 = 264;
                                    }
                                } else {
                                    if (weapon == 99) {
                                        spare1 = 289 + animFrame % 3;
                                    } else {
                                        spare1 = 263 + animFrame % 3;
                                    }
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 289;
                                } else {
                                    spare1 = 263;
                                }
                            }
                            break;

                        // Facings 2 and 6 ignore moving and always animate. Outside weapon
                        // 99 they also shift centerX before choosing the frame.
                        case 2:
                            if (weapon != 99) {
                                centerX += MathUtil.getValue(282, 4) >> 1;
                            }
                            if (animFrame % 2 != 0) {
                                if (weapon == 99) {
                                    spare1 = 309;
                                } else {
                                    spare1 = 283;
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 308 + animFrame % 3;
                                } else {
                                    spare1 = 282 + animFrame % 3;
                                }
                            }
                            break;

                        case 6:
                            if (weapon != 99) {
                                centerX -= MathUtil.getValue(269, 4) >> 1;
                            }
                            if (animFrame % 2 != 0) {
                                if (weapon == 99) {
                                    spare1 = 296;
                                } else {
                                    spare1 = 270;
                                }
                            } else {
                                if (weapon == 99) {
                                    spare1 = 295 + animFrame % 3;
                                } else {
                                    spare1 = 269 + animFrame % 3;
                                }
                            }
                            break;
                    }
                }
                if (spare1 != -1) {
                    MathUtil.drawFrame(centerX, centerY, spare1, g);
                }
                break;
            case 5:
                g.setColor(11010265);
                // pulse runs from 0 to 10 over 156 ms. The two rings move against each other
                // between 30 and 40 pixels.
                int pulse = 10 * chargeLevel / (effectDurations[activeAction] >> 5);
                int ring = 30 + pulse;
                g.drawArc(centerX - (ring >> 1), centerY - (ring >> 1), ring, ring, 0, 360);
                g.setColor(16757503);
                ring = 30 + (10 - pulse);
                g.drawArc(centerX - (ring >> 1), centerY - (ring >> 1), ring, ring, 0, 360);
                break;
            case 7:
                // The start angle turns 144 degrees per second as actionTimer falls. The 60 degree
                // arcs also grow with chargeLevel.
                int startAngle = 90 - 360 * actionTimer / (effectDurations[activeAction] >> 1);
                g.setColor(11010265);
                for (r = 2; r < 5; ++r) {
                    int size = 20 * r * chargeLevel / (effectDurations[activeAction] >> 4);
                    g.drawArc(centerX - (size >> 1), centerY - (size >> 1), size, size, startAngle, 60);
                }
                break;
        }
        // Action 4 has already drawn the player.
        if (activeAction == 4) {
            return;
        }
        int spare6 = 0;
        int spare7 = 0;

        // Per facing: spare1 is the base for spare4, spare2 is the body frame, spare is an extra
        // overlay (-1 when none), spare3 is -1 under weapon 99, spare5 is drawn during the
        // boost phase, and spare6/spare7 are the pixel offset where the aim line or figure starts.
        if (facing % 2 != 0) {
            switch (facing) {
                case 1:
                    spare1 = 186;
                    spare5 = 258;
                    spare2 = 240;
                    spare = -1;
                    if (weapon == 99) {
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
                    if (weapon == 99) {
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
                    if (weapon == 99) {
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
                    if (weapon == 99) {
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
                    if (moving) {
                        spare2 = 234;
                        spare = 237;
                    } else {
                        spare2 = 251;
                        spare = 252;
                    }
                    if (weapon == 99) {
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
                    centerX += MathUtil.getValue(213, 4) >> 1;

                    if (weapon == 99) {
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
                    if (moving) {
                        spare2 = 219;
                        spare = 222;
                    } else {
                        spare2 = 249;
                        spare = 250;
                    }
                    if (weapon == 99) {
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
                    centerX -= MathUtil.getValue(201, 4) >> 1;
                    if (weapon == 99) {
                        spare3 = -1;
                    } else {
                        spare3 = 201;
                    }
                    spare6 = -8;
                    spare7 = -3;
                    break;

            }
        }
        // Walking uses two frames for spare4 and spare3, and up to three for the body and overlay.
        if (moving) {
            spare4 = spare1 + animFrame % 2;
            if (weapon != 99) {
                // spare3 is -1 when weapon is 99. Skipping the increment then keeps that -1,
                // so the later != -1 tests skip it instead of drawing a real frame.
                spare3 += animFrame % 2;
            }
            if (animFrame % 2 != 0) {
                ++spare2;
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
            // When not moving, spare4 and spare3 step one frame ahead whenever idleFrame is a
            // multiple of 3.
            spare4 = spare1 + (idleFrame % 3 == 0 ? 1 : 0);
            if (weapon != 99) {
                spare3 += (idleFrame % 3 == 0 ? 1 : 0);
            }
        }

        // Alarm flames on the player.
        if (alarmed) {
            MathUtil.drawFrame(centerX, centerY, 154 + alarmPhase % 3, g);
        }
        // The hit flash is drawn while the timer is between 1 and 199, 163 for its first half and
        // 164 for the second.
        if ((hitTimer < 200) && (hitTimer > 0)) {
            int spare8 = 0;
            spare8 = 163;
            if (hitTimer > 100) {
                spare8 = 164;
            }
            MathUtil.drawFrame(centerX, centerY + MathUtil.getValue(spare2, 3), spare8, g);
        }
        // The body and its overlay come first. Then, for every facing except 0, the other two
        // layers are drawn before the shot effects.
        MathUtil.drawFrame(centerX, centerY, spare2, g);
        if (spare != -1) {
            MathUtil.drawFrame(centerX, centerY, spare, g);
        }
        if (facing != 0) {
            MathUtil.drawFrame(centerX, centerY, spare4, g);
            if (spare3 != -1) {
                MathUtil.drawFrame(centerX, centerY, spare3, g);
            }
        }
        // This block runs only when weapon is not 99, and then weapon indexes
        // fireDelays, so it must be 0, 1 or 2. With weapon 0 the delay is 500, so the block
        // starts once fireCooldown passes 200, and the inner branch further down once it passes 400.
        if ((weapon != 99) && (fireCooldown > (fireDelays[weapon] - 300))) {
            // Screen position of the shot cell's centre.
            int target2x = shotCol * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0;
            int target2y = shotRow * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0;
            if (targetIndex != 99) {
                if (targetIndex <= lastUnitIndex) {
                    // A shot that landed on the target draws a hit frame there, by type. Types 2,
                    // 3 and 6 draw none, since they show sparks.
                    if ((shotCol == cellCol[targetIndex]) && (shotRow == cellRow[targetIndex])) {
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
                        // A miss is drawn 10 pixels from the shot cell toward the target.
                        if (shotCol < cellCol[targetIndex]) {
                            target2x += 10;
                        } else {
                            target2x -= 10;
                        }
                        if (shotRow < cellRow[targetIndex]) {
                            target2y += 10;
                        } else {
                            target2y -= 10;
                        }
                        // Overshoot counts from delay + 300, so with weapon 0 it is
                        // fireCooldown - 800. A fireCooldown of 850 gives 50 and frame 149, 950 gives
                        // 150 and frame 148, and 1000 or more gives frame 147. A fireCooldown below
                        // 800 gives a negative value and still picks frame 149.
                        int overshoot = fireCooldown - (fireDelays[weapon] + 300);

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

            if (fireCooldown > (fireDelays[weapon] - 100)) {

                // Weapon 2 draws an aim line from the offset point to the target whenever a
                // unit or a hazard is targeted. The other weapons draw the boost frame
                // and a figure instead.
                if (weapon == 2) {
                    if ((targetIndex != 99) || (targetHazard != 99)) {
                        g.setColor(16711833);
                        // The aim line starts at the facing's offset point and ends at the shot
                        // cell.
                        g.drawLine(centerX + spare6, centerY + spare7, target2x, target2y);
                    }
                } else {
                    // On an odd moving step, or any non-zero idle frame, the boost frame drops
                    // one pixel. That shifted centerY also stays in place for the layers that
                    // follow.
                    if (((moving) && (animFrame % 2 != 0)) || ((!moving) && (idleFrame != 0))) {
                        ++centerY;
                        MathUtil.drawFrame(centerX, centerY, spare5, g);
                    } else if (spare5 != -1) {
                        MathUtil.drawFrame(centerX, centerY, spare5, g);
                    }
                    // Weapons other than 2 also spray ten muzzle particles from the offset point
                    // in the facing direction.
                    sprayShot(playerX + spare6, playerY + spare7, facing, (byte) 10);
                }
            }
        }
        // Facing 0 draws these layers last, over the shot effects.
        if (facing == 0) {
            if (spare4 != -1) {
                MathUtil.drawFrame(centerX, centerY, spare4, g);
            }
            if (spare3 != -1) {
                MathUtil.drawFrame(centerX, centerY, spare3, g);
            }
        }
        // Above 200 the hit timer shows the hit frame on the player.
        if (hitTimer > 200) {
            MathUtil.drawFrame(centerX, centerY, 163, g);
        }
        if (pickupTimer > 0) {
            // The pickup number is centred on the player's x, 10 pixels above.
            drawNumber(playerX - (digitWidth >> 1), playerY - 10, bonusPoints, g);
        }
    }

    /**
     * Draws a jagged line of count random segments from (x, y). Each step is up to size pixels,
     * with signs chosen by the angle range. When x2 and y2 are both positive, the last segment
     * ends exactly at that point.
     */
    private static void drawBolt(int x, int y, int x2, int y2, int count, int angle, int size, Graphics g) {
        int temp = x;
        int temp2 = y;
        int xPos = x;
        int yPos = y;
        int xADD = size;
        int yADD = size;

        // An angle outside -269 to 90 keeps the previous step, which at first is size on both
        // axes.
        for (int i = 0; i != count; i++) {
            temp = xPos;
            temp2 = yPos;
            if ((angle <= 90) && (angle >= 0)) {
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
        // This centres the digits on ax. With digitWidth 8 and number 42 (two characters), padding
        // is 8 * 1 - 4 = 4: the 2 is drawn at +4 and the 4 at -4. A number of 0 draws nothing,
        // because the loop never runs.
        int pixelPadding = digitWidth * (String.valueOf(number).length() >> 1) - (digitWidth >> 1);
        // Positions are world pixels, converted to the screen here.
        int x1 = ax - viewOffset[0] + (viewWidth >> 1) + 0;
        int b = y - viewOffset[1] + (viewHeight >> 1) + 0;
        byte value = number;
        // Digits are drawn right to left, starting with the lowest one.
        while (value != 0) {
            int i = value % 10;

            if (i != 0) {
                MathUtil.drawFrame(x1 + pixelPadding, b, 645 + i, g);
            } else {
                MathUtil.drawFrame(x1 + pixelPadding, b, 655, g);
            }
            value /= 10;
            pixelPadding -= digitWidth;
        }
    }

    /**
     * Draws enabled, active, untoggled events of types 3, 4, 5 and 7 near the view: dotted lines,
     * flickering lines, pickups and marked message points.
     */
    private static void drawEvents(Graphics g) {
        for (int i = 0; i < eventCount; ++i) {
            if ((eventActive[i]) && (!eventToggled[i]) && (eventEnabled[i])) {
                if (((eventTypes[i] == 5) || (eventTypes[i] == 7) || (eventTypes[i] == 3) || (eventTypes[i] == 4))) {
                    int onscreenX = eventX[i] * 20 + 10 - viewOffset[0] + (viewWidth >> 1) + 0;
                    int onscreenY = eventY[i] * 20 + 10 - viewOffset[1] + (viewHeight >> 1) + 0;
                    // A wide margin of 80 pixels keeps long event lines visible while their start
                    // cell is off screen.
                    if (inBounds(onscreenX, onscreenY, 80)) {
                        if (eventTypes[i] == 3) {
                            g.setColor(14145495);
                            g.setStrokeStyle(Graphics.DOTTED);
                            // Type 3 draws a dotted line along the top edge when the area is wider
                            // than tall. Otherwise it draws along the side nearer the map's
                            // centre.
                            if (eventWidth[i] > eventHeight[i]) {
                                g.drawLine(onscreenX - 10, onscreenY - 10, onscreenX + (eventWidth[i] * 20) - 10, onscreenY - 10);
                            } else {
                                if (eventX[i] > (mapWidth >> 1)) {
                                    g.drawLine(onscreenX - 10, onscreenY - 10, onscreenX - 10, onscreenY + (eventHeight[i] * 20) - 10);
                                } else {
                                    g.drawLine(onscreenX + 10, onscreenY - 10, onscreenX + 10, onscreenY + (eventHeight[i] * 20) - 10);
                                }
                            }
                            g.setStrokeStyle(Graphics.SOLID);
                        } else if (eventTypes[i] == 4 ) {
                            // The type 4 line shows only in levels 8 and 9, and only while
                            // no unit overlaps the event's area. Event index 13 never shows it.
                            if (currentLevel == 8 || currentLevel == 9 ) {
                                boolean bNoTarget = true;
                                if (i == 13 ) bNoTarget = false;
                                for (int unit = lastUnitIndex; unit > -1; --unit) {
                                    if (overlapsArea(cellCol[unit], cellRow[unit], eventX[i], eventY[i], eventWidth[i], eventHeight[i])) {
                                        bNoTarget = false;
                                        unit = -1;
                                    }
                                }
                                if( bNoTarget ){
                                    g.setColor(16711833);
                                    // The line jumps by a random remainder, between -9 and 9
                                    // pixels, each frame.
                                    int yAdd = nextRandom() % 10;
                                    g.drawLine(onscreenX - 10, onscreenY + yAdd, onscreenX + (eventWidth[i] * 20) - 10, onscreenY + yAdd);
                                }
                            }
                        } else {
                            // Types 5 and 7 are drawn by kind. Kinds 9 and 10 are the type 5
                            // pickups.
                            switch (eventKinds[i]) {
                                case 4:
                                case 8:
                                    int spare = MathUtil.getValue(618, 3);
                                    MathUtil.drawFrame(onscreenX, onscreenY - spare - (blinkTick % 2), 157, g);
                                    MathUtil.drawFrame(onscreenX, onscreenY - spare - (blinkTick % 2), 158, g);

                                    MathUtil.drawFrame(onscreenX, onscreenY + (MathUtil.getValue(618, 3) >> 1), 170, g);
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
                                    // Message points add their random [0] value from loadEntities
                                    // to sprite 600.
                                    MathUtil.drawFrame(onscreenX, onscreenY, 600 + eventArgs[i][spare2], g);
                                    break;
                                case 9:
                                    MathUtil.drawFrame(onscreenX, onscreenY, 161, g);
                                    break;
                                case 10:
                                    MathUtil.drawFrame(onscreenX, onscreenY, 160, g);
                                    break;
                                case 1:
                                    MathUtil.drawFrame(onscreenX, onscreenY + (MathUtil.getValue(619, 3) >> 1), 170, g);
                                    MathUtil.drawFrame(onscreenX, onscreenY, 619, g);
                                    MathUtil.drawFrame(onscreenX, onscreenY, 610 + (blinkTick % 2), g);
                                    // Kind 1 alternates two frame pairs with blinkTick.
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
     * The screen state is reset before initStage runs. The renderer is dropped afterwards, and
     * only initLevel creates a new one.
     */
    public static final void enterStage(byte id) {
        // Resets the wipe state and any pending exit before the stage state is prepared.
        mode = 0;
        elapsedTime = 0;
        attackPending = false;
        currentLevel = id;
        // initStage reads the arrays that loadLevel and loadEntities filled.
        initStage();
        renderer = null;
        System.gc();

    }

    /**
     * Builds the three particle painters and a renderer over the loaded map with 20 pixel cells,
     * then centres the camera on the player.
     */
    public static final void initLevel() {
        frontPainter = new Painter(60, 0, 27, 0, 0, 0, false);
        backPainter = new Painter(60, 0, 13, 0, 0, 0, false);
        barPainter = new Painter(15, 0, 6, 0, 0, 10, false);
        renderer = new Renderer(viewWidth, viewHeight, 20, 20, cellIndex, tileFlags, mapWidth, mapHeight, wrapEdges);
        // The camera is computed before the first scroll, so the renderer starts at the clamped
        // centre.
        updateViewport();
        renderer.scrollTo(viewOffset[0], viewOffset[1]);
    }

    private void finishLevel() {
        // A forced exit stores the new level without raising progress. Returning to the saved
        // level raises it by one.
        if (forceExit || currentLevel == GameController.instance.saveLevel) {
            if (forceExit) {
                GameController.instance.saveLevel = currentLevel;
            } else if (currentLevel == GameController.instance.saveLevel) {
                progress++;
            }
        } else {
            // Moving to a higher level raises progress unless the saved level is 1. Otherwise
            // only a confirmed exit raises it.
            if (GameController.instance.saveLevel < currentLevel
                    && GameController.instance.saveLevel != 1) {
                progress++;
            } else if (confirmed) {
                progress++;
            }
            GameController.instance.saveLevel = currentLevel;
        }
        // Leaving a stage refills health and energy before they are saved.
        health = maxHealth;
        energy = maxEnergy;
        resetFlags();
        // Save layout: 0 progress, 1 to 4 health and maxima, 5 to 12 the first eight inventory
        // entries, 13 weapon. The inventory must hold at least eight entries.
        GameController.saveValue = score;
        GameController.saveData[0] = progress;
        GameController.saveData[1] = health;
        GameController.saveData[2] = energy;
        GameController.saveData[3] = maxHealth;
        GameController.saveData[4] = maxEnergy;
        for (byte i = 0; i < 8; i++) {
            GameController.saveData[5 + i] = inventory[i];
        }
        GameController.saveData[13] = weapon;
        // Level 11 leaves through action 24 and keeps the current mode.
        if (currentLevel == 11) {
            Display.queueAction(24, this);
            return;
        }
        // Mode 1 stops the game logic while the next screen comes up.
        mode = 1;
        // Queues action 17 when a confirmed exit has just raised progress to 1, and action 18
        // otherwise.
        if (progress == 1 && confirmed == true) {
            Display.queueAction(17, this);
        } else {
            Display.queueAction(18, this);
        }
    }

    /**
     * Clears action, alarm and target state, starts the death wipe and drops every queued message.
     */
    private static void killPlayer() {
        resetFlags();
        mode = 2;
        messageCount = 0;
    }

    /**
     * 99 is also what removeUnit writes to targetIndex when the targeted unit is removed, so it
     * stands for no selection.
     */
    private static void resetFlags() {
        // Clears everything that would otherwise go on after death or the end of a stage.
        alarmed = false;
        blockedFlag = false;
        alarmPhase = 0;
        alarmTimer = 0;
        hitTimer = 0;
        pickupTimer = 0;
        activeAction = 99;
        chargeLevel = 0;
        actionTimer = 0;
        targetIndex = 99;
        targetHazard = 99;
        fireCooldown = 0;
    }

    /**
     * Takes a unit out of play. It sets a dying, wreck or drop state, runs the unit's event, and
     * swaps the slot with the last active one so the active range shrinks by one.
     */
    private static void removeUnit(int index) {
        switch (actorType[index]) {
            case 2:
            case 3:
            case 6:
                // Types 2, 3 and 6 play a dying animation first. updateActors later turns it into
                // a wreck or a drop.
                unitState[index] = 2;
                break;
            case 4:
                unitState[index] = 3;
                break;
            default:
                unitState[index] = 3;
                // Unit 0 on saved levels 1 and 3 never drops. Other units drop when the roll is at
                // most twice the type's full health: 31 in 100 for health 15.
                if ((GameController.instance.saveLevel == 1 && index == 0)
                        || (GameController.instance.saveLevel == 3 && index == 0)
                        || Math.abs(random.nextInt() % 100) > unitProfiles[actorType[index]][2] << 1) {
                    break;
                }
                unitState[index] = 5;
                break;
        }
        // A removed target is dropped.
        if (index == targetIndex) {
            targetIndex = 99;
        }
        if (unitEvent[index] != -1) {
            // The unit's event runs before the swap, so event code still finds the unit by its id.
            executeEvent(unitEvent[index]);
        }
        // swap the unit with the last active one and shrink the active range
        if (lastUnitIndex > 0) {
            // The removed unit's identity, place, stats, type, phases and state are kept, to be
            // written into the last active slot.
            byte kind = unitIds[index];
            byte col = cellCol[index];
            byte row = cellRow[index];
            int x = unitX[index];
            int y = unitY[index];
            int pixelX = enemyPixelX[index];
            int pixelY = enemyPixelY[index];
            byte[] stats = new byte[5];
            System.arraycopy(unitStats[index], 0, stats, 0, 5);
            byte type = actorType[index];
            byte state = unitState[index];
            byte phase = actorPhase[index];
            byte subPhase = actorSubPhase[index];
            byte moveMode = actorMoveMode[index];
            unitIds[index] = unitIds[lastUnitIndex];
            cellCol[index] = cellCol[lastUnitIndex];
            cellRow[index] = cellRow[lastUnitIndex];
            unitX[index] = unitX[lastUnitIndex];
            unitY[index] = unitY[lastUnitIndex];
            enemyPixelX[index] = enemyPixelX[lastUnitIndex];
            enemyPixelY[index] = enemyPixelY[lastUnitIndex];
            actorFacing[index] = actorFacing[lastUnitIndex];
            pathIndex[index] = pathIndex[lastUnitIndex];
            System.arraycopy(unitStats[lastUnitIndex], 0, unitStats[index], 0, 5);
            actorType[index] = actorType[lastUnitIndex];
            unitState[index] = unitState[lastUnitIndex];
            unitEvent[index] = unitEvent[lastUnitIndex];
            actorItem[index] = actorItem[lastUnitIndex];
            actorEvading[index] = actorEvading[lastUnitIndex];
            actorPhase[index] = actorPhase[lastUnitIndex];
            actorSubPhase[index] = actorSubPhase[lastUnitIndex];
            actorMoveMode[index] = actorMoveMode[lastUnitIndex];
            actorTimer[index] = actorTimer[lastUnitIndex];
            cooldownTimers[index] = cooldownTimers[lastUnitIndex];
            sightStatus[index] = sightStatus[lastUnitIndex];
            actorAnimating[index] = actorAnimating[lastUnitIndex];
            turnsClockwise[index] = turnsClockwise[lastUnitIndex];
            actorFading[index] = actorFading[lastUnitIndex];
            actionMark[index] = actionMark[lastUnitIndex];
            // The removed unit's path arrays are not written back, so after the swap both slots
            // refer to the same path arrays.
            pathCols[index] = pathCols[lastUnitIndex];
            pathRows[index] = pathRows[lastUnitIndex];
            pathLen[index] = pathLen[lastUnitIndex];
            playerDistance[index] = playerDistance[lastUnitIndex];
            frameTimer[index] = frameTimer[lastUnitIndex];
            animFrames[index] = animFrames[lastUnitIndex];
            fadeTimer[index] = fadeTimer[lastUnitIndex];
            fadeCounter[index] = fadeCounter[lastUnitIndex];
            minCol[index] = minCol[lastUnitIndex];
            minRow[index] = minRow[lastUnitIndex];
            spanCol[index] = spanCol[lastUnitIndex];
            spanRow[index] = spanRow[lastUnitIndex];
            // the target moves along with the last active unit
            if (targetIndex == lastUnitIndex) {
                targetIndex = (byte) index;
            }
            // Only the fields saved above are written into the last active slot. Its other fields
            // keep the values of the unit that moved out.
            unitIds[lastUnitIndex] = kind;
            cellCol[lastUnitIndex] = col;
            cellRow[lastUnitIndex] = row;
            unitX[lastUnitIndex] = x;
            unitY[lastUnitIndex] = y;
            enemyPixelX[lastUnitIndex] = pixelX;
            enemyPixelY[lastUnitIndex] = pixelY;
            System.arraycopy(stats, 0, unitStats[lastUnitIndex], 0, 5);
            actorType[lastUnitIndex] = type;
            actorPhase[lastUnitIndex] = phase;
            actorSubPhase[lastUnitIndex] = subPhase;
            actorMoveMode[lastUnitIndex] = moveMode;
            unitState[lastUnitIndex] = state;
            // The removed unit now sits just past the active range, where pickups and drawing can
            // still find it.
            lastUnitIndex--;
        }
    }

    /**
     * Tells whether a cell blocks movement. Cells outside the map always block.
     */
    private static boolean isBlocked(int x, int y, boolean strict) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return true;
        }
        // Strict mode treats only walls, class 1, as blocking. Otherwise classes 4 and 5 block as
        // well.
        if (strict) {
            if (tileAt((byte) x, (byte) y) == 1) {
                return true;
            }
        } else {
            byte tile = tileAt((byte) x, (byte) y);
            if (tile == 1 || tile == 4 || tile == 5) {
                return true;
            }
        }
        return false;
    }

    private static void updateEvents(int step) {
        // The blink steps every 200 ms through 4 ticks, then pauses for about 0.7 to 1.7 s.
        blinkTimer += step;
        if (blinkTimer > 200) {
            blinkTimer = 0;
            blinkTick++;
            if (blinkTick >= 4) {
                blinkTick = 0;
                blinkTimer = -1000 + nextRandom() % 500;
            }
        }
        for (int i = 0; i < eventCount; i++) {
            // A toggled switch becomes untoggled again only while invulnerable is set.
            if (eventTypes[i] == 6 && eventToggled[i] && invulnerable == true) {
                eventToggled[i] = false;
            }
            // Types 6 and 7 are touched through triggerEvent. All other types fire when the
            // player's cell lies in their area.
            if (eventActive[i] == true
                    && eventTypes[i] != 6 && eventTypes[i] != 7
                    && eventToggled[i] == false && eventEnabled[i] == true
                    && overlapsArea(playerCol, playerRow, eventX[i], eventY[i], eventWidth[i], eventHeight[i])) {
                executeEvent(i);
                // At most one area event fires per frame.
                return;
            }
        }
    }

    /**
     * Tells whether cell (x, y) lies in the area of areaW by areaH cells from (areaX, areaY). A
     * zero width or height matches nothing.
     */
    private static boolean overlapsArea(byte x, byte y, byte areaX, byte areaY, byte areaW, byte areaH) {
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
     * Fires the first enabled, active type 6 or 7 event whose row equals y and whose column equals
     * either leftX or rightX, then resets the combo.
     */
    private static boolean triggerEvent(byte leftX, byte rightX, byte y) {
        for (int i = 0; i < eventCount; i++) {
            if (eventEnabled[i] && eventActive[i]) {
                switch (eventTypes[i]) {
                    case 6:
                    case 7:
                        // Matching either side cell lets the player touch the event from the cell
                        // beside it.
                        if ((leftX == eventX[i] || rightX == eventX[i])
                                && y == eventY[i]) {
                            executeEvent(i);
                            combo = 0;
                            return true;
                        }
                        break;
                    default:
                }
            }
        }
        return false;
    }

    /**
     * Runs one event once its delay is spent. The type decides whether it queues messages, sends
     * units, sets an exit, toggles a gate, gives a pickup, runs other events or flips a switch.
     * Then shared groups switch units and events, and a positive repeat count is used up.
     */
    public static final void executeEvent(int index) {
        // A delay of 2 skips the first call and fires on the second. After that the delay stays 0
        // and every call fires.
        if (eventDelays[index] > 0) {
            --eventDelays[index];
        }
        if (eventDelays[index] == 0) {
            int setUnitState = 0;
            int setEvent = 0;
            byte argIndex = 0;
            switch (eventTypes[index]) {
                case 0:
                    // The event's own icon goes with the first queued message.
                    queueIcon(eventArgs[index][0]);
                    argIndex = 1;
                    // argIndex is always j + 1. For queued messages, j = 1, 3, ... queue icon 3
                    // and j = 2, 4, ... repeat the first icon. j = 0 relies on the icon already
                    // queued above.
                    for (int j = 0; j < eventArgCounts[index][0]; j++) {
                        boolean queued;
                        if (queued = queueMessage(toUnsigned(eventArgs[index][argIndex]))) {
                            if (argIndex % 2 == 0 && j > 0) {
                                queueIcon(3);
                            } else if (j > 0) {
                                queueIcon(eventArgs[index][0]);
                            }
                        }
                        argIndex++;
                    }
                    // Type 0 messages are plain messages, not dialogs.
                    nextIsDialog = false;
                    // Type 0 also runs the unit and event groups below, starting where the message
                    // group ends.
                    setUnitState = 1;
                    setEvent = 1;
                    break;
                case 1:
                    // The target cell sits at [0] and [1], and the units to send at [2] onward.
                    byte px = eventArgs[index][0];
                    byte py = eventArgs[index][1];
                    for (int j = 2; j < eventArgs[index].length; j++) {
                        int cell;
                        // Each listed slot plans a route to the cell and starts walking it. A
                        // failed search gives a one-cell path.
                        findPath(cell = eventArgs[index][j], px, py);
                        buildPath(cell, px, py);
                        actorSubPhase[cell] = 0;
                    }
                    break;
                case 2:
                    // An exit waits for the messages to close before the wipe starts.
                    attackPending = true;
                    // previousLevel has to be stored before currentLevel is overwritten.
                    previousLevel = currentLevel;
                    currentLevel = eventArgs[index][0];
                    break;
                case 3:
                    // A forced exit starts the wipe on the next update.
                    forceExit = true;
                    previousLevel = currentLevel;
                    currentLevel = eventArgs[index][0];
                    break;
                case 4:
                    // The toggle flips first, then the tiles are rewritten to match it. Stage 8
                    // flips only the flag.
                    eventToggled[index] = !eventToggled[index];
                    if (currentLevel != 8) {
                        int j = 0;
                        int tile;
                        // Stages 0 and 3 use tiles 47 and 54, and other stages 16 and 92, for the
                        // toggled and untoggled looks.
                        if (eventToggled[index]) {
                            if (currentLevel == 0 || currentLevel == 3) {
                                tile = 47;
                            } else {
                                tile = 16;
                            }
                        } else if (currentLevel == 0 || currentLevel == 3) {
                            tile = 54;
                        } else {
                            tile = 92;
                        }
                        // An area wider than 1 is rewritten along its row. Otherwise it is
                        // rewritten down its column.
                        if (eventWidth[index] > 1) {
                            for (byte dx = 0; dx < eventWidth[index]; dx++) {
                                byte cx = (byte) (eventX[index] + dx);
                                cellIndex[eventY[index] * mapWidth + cx] = (byte) tile;
                                // During load the renderer may not exist yet, and the tiles are
                                // then drawn when it is built.
                                if (renderer != null) {
                                    renderer.redrawCell(viewOffset[0], viewOffset[1], cx, eventY[index]);
                                }
                            }
                        } else {
                            for (byte dy = 0; dy < eventHeight[index]; dy++) {
                                byte cy = (byte) (eventY[index] + dy);
                                cellIndex[cy * mapWidth + eventX[index]] = (byte) tile;
                                if (renderer != null) {
                                    renderer.redrawCell(viewOffset[0], viewOffset[1], eventX[index], cy);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    switch (eventKinds[index]) {
                        case 9:
                            // Kind 9 refills energy. At full energy it adds one to a positive
                            // repeat count, which the step below takes back, so the pickup stays.
                            if (energy < maxEnergy) {
                                energy = maxEnergy;
                            } else {
                                eventRepeats[index] += 1;
                            }
                            needsRedraw = true;
                            break;
                        case 10:
                            // Kind 10 gives 2 to 20 points.
                            bonusPoints = (byte) (2 + Math.abs(random.nextInt() % 10) + Math.abs(random.nextInt() % 10));
                            pickupTimer = 900;
                            score += bonusPoints;
                            needsRedraw = true;
                            break;
                    }
                    setUnitState = 1;
                    setEvent = 1;
                    break;
                case 6:
                    for (int j = 0; j < eventArgs[index].length; j++) {
                        // A switch runs each listed event, then flips its own tile between 72 and
                        // 73 and redraws it.
                        executeEvent(eventArgs[index][j]);
                    }
                    if (cellIndex[eventY[index]
                            * mapWidth + eventX[index]] == 72) {
                        cellIndex[eventY[index] * mapWidth
                                + eventX[index]] = 73;
                    } else {
                        cellIndex[eventY[index] * mapWidth
                                + eventX[index]] = 72;
                    }
                    if (renderer != null) {
                        renderer.redrawCell(viewOffset[0],
                                viewOffset[1], eventX[index], eventY[index]);
                    }
                    break;
                case 7:
                    int j = 0;
                    for (int k = 1; k < eventArgs[index].length; k++) {
                        int target = toUnsigned(eventArgs[index][k]);
                        boolean allowed = true;
                        // Kind 1 queues only text ids in the range of the current progress.
                        if (eventKinds[index] == 1) {
                            allowed = isAllowedLevel(target);
                        }
                        boolean queued;
                        if (allowed && (queued = queueMessage(target))) {
                            // j counts only queued messages. Odd counts queue icon 3, and even
                            // counts the event kind's icon.
                            if (j % 2 != 0 && j != 0) {
                                queueIcon(3);
                            } else {
                                queueIcon(eventKinds[index]);
                            }
                            j++;
                        }
                    }
                    // Kind 8 messages show as dialogs and other kinds as plain messages.
                    if (eventKinds[index] == 8) {
                        nextIsDialog = true;
                    } else {
                        nextIsDialog = false;
                    }
                    break;
            }
            // Groups 1 and 2 switch units on and off by load id. A unit matches wherever its slot
            // now is.
            if (setUnitState != 0) {
                for (int j = 0; j < eventArgCounts[index][1]; j++) {
                    byte unit = eventArgs[index][argIndex++];
                    // On saved level 9, switching on unit 18 sets blockedFlag.
                    if (GameController.instance.saveLevel == 9 && unit == 18) {
                        blockedFlag = true;
                    }
                    for (byte u = 0; u < unitCount; u++) {
                        if (unitIds[u] == unit) {
                            unitState[u] = 1;
                        }
                    }
                }
                for (int j = 0; j < eventArgCounts[index][2]; j++) {
                    byte unit = eventArgs[index][argIndex++];
                    for (byte u = 0; u < unitCount; u++) {
                        if (unitIds[u] == unit) {
                            unitState[u] = 0;
                        }
                    }
                }
            }
            if (setEvent != 0) {
                // Groups 3 and 4 enable and disable events by index.
                for (int j = 0; j < eventArgCounts[index][3]; j++) {
                    final byte target = eventArgs[index][argIndex++];
                    eventEnabled[target] = true;
                }
                for (int j = 0; j < eventArgCounts[index][4]; j++) {
                    final byte target = eventArgs[index][argIndex++];
                    eventEnabled[target] = false;
                }
                // Group 5 activates each listed event and runs it at once, which may recurse
                // through further chains.
                for (int j = 0; j < eventArgCounts[index][5]; j++) {
                    final byte target = eventArgs[index][argIndex++];
                    eventActive[target] = true;
                    executeEvent(target);
                }
            }
            // A positive repeat count goes down by one each run and deactivates the event when it
            // reaches 0.
            if (eventRepeats[index] > 0) {
                --eventRepeats[index];
                if (eventRepeats[index] == 0) {
                    eventActive[index] = false;
                }
            }
        }
    }

    ///Pathfind

    public static final boolean findPath ( int actorIndex, byte trgCol, byte trgRow ) {
        // Searches from the unit's cell to the target with a binary heap ordered by 10 times the
        // Manhattan heuristic plus the cost so far. It fills parents and lastFound for buildPath
        // and returns whether the target was reached.
        byte col = cellCol[actorIndex] ;
        byte row = cellRow[actorIndex] ;
        // A chasing group 2 unit that is not stuck treats the cells around the player as closed.
        boolean spell = unitStats[actorIndex][0] == 2 && !actorStuck[actorIndex] && actorPhase[actorIndex] == 1 ;
        short st = (short) ( row * mapWidth + col ) ; //starting point index
        // Every cell is marked new before each search, so nothing carries over from the last one.
        for ( int i = 0 ; i < mapWidth * mapHeight ; i++ ) {
            nodeState[i] = 0 ; //clear setup
        }
        // Stored as a byte, so distances above 127 cells would wrap.
        heuristic[st] = (byte) ( Math.abs( trgCol - col ) + Math.abs( trgRow - row ) ) ;
        costs[st] = 0 ;
        parents[st] = st ;
        nodeState[st] = 2 ;
        heap[1] = st ;
        heapSize = 1 ;
        expanded = 0 ;
        lastFound = st ;
        short[] coords = null ;
        short backList = 0 ;
        // Closes the half of the 5 by 5 square around the player on the side the player faces, and
        // records the cell straight behind the player.
        if ( spell ) {
            // cells around the player that are closed to the search, and the cell behind the player
            coords = new short[16] ;
            int currB = 0 ;
            for ( byte dirRow = - 2 ; dirRow < 3 ; dirRow++ ) {
                for ( byte dirCol = - 2 ; dirCol < 3 ; dirCol++ ) {
                    if ( dirCol == 0 && dirRow == 0 )
                        continue ;
                    if ( playerRow + dirRow < 0 || playerRow + dirRow >= mapHeight || playerCol + dirCol < 0 || playerCol + dirCol >= mapWidth )
                        continue ;
                    // Only straight facings close cells. Diagonal facings close none.
                    switch ( facing ) {
                    case 0:
                        if ( dirCol == 0 && dirRow == 1 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirRow <= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    case 2:
                        if ( dirCol == -1 && dirRow == 0 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirCol >= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    case 4:
                        if ( dirCol == 0 && dirRow == -1 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirRow >= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    case 6:
                        if ( dirCol == 1 && dirRow == 0 )
                            backList = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ;
                        if ( dirCol <= 0 )
                            coords[currB++] = (short) ((playerRow+dirRow)*mapWidth+(playerCol+dirCol)) ; // offset
                        break ;
                    default:
                        break ; }}}
            // the slots left over bar no cell
            while ( currB < coords.length )
                coords[currB++] = -1 ; }
        while ( true ) {
            // An empty heap means the target cannot be reached. A restricted search marks the unit
            // stuck, so the next search for it is unrestricted.
            if ( heapSize == 0 ) {
                if ( spell )
                    actorStuck[actorIndex] = true ;
                return false ;
            }
            // The root has the lowest score. It is closed and replaced by the last heap entry.
            short currC = heap[1] ;
            byte rev = (byte) ( currC / mapWidth ) ;
            col = (byte) ( currC % mapWidth ) ;
            nodeState[currC] = 1 ;
            expanded++ ;
            heapSize-- ;
            heap[1] = heap[heapSize + 1] ;
            // restore heap order from the root down
            short next = 1 ;
            // The moved entry sinks toward the smaller child until neither child scores lower.
            while ( true ) {
                short node = next ;
                if ( (node << 1) + 1 <= heapSize ) {
                    if ( (heuristic[heap[node]] * 10 + costs[heap[node]]) >=
                            (heuristic[heap[node << 1]] * 10 + costs[heap[node << 1]]) ) {
                        next = (short) (node << 1) ; }
                    if ( (heuristic[heap[next]] * 10 + costs[heap[next]]) >=
                            (heuristic[heap[(node << 1) + 1]] * 10 + costs[heap[(node << 1) + 1]]) ) {
                        next = (short) ((node << 1) + 1) ; }
                } else if ( (node << 1) <= heapSize &&
                            (heuristic[heap[node]] * 10 + costs[heap[node]]) >=
                            (heuristic[heap[node << 1]] * 10 + costs[heap[node << 1]]) )
                    next = (short) (node << 1) ;
                
                if ( node == next )
                    break ;
                short swap = heap[node] ;
                heap[node] = heap[next] ;
                heap[next] = swap ; }
            
            // All eight neighbours are tried.
            for ( byte dirRow = - 1 ; dirRow <= 1 ; dirRow++ ) {
                for ( byte dirCol = - 1 ; dirCol <= 1 ; dirCol++ ) {
                    if ( dirRow == 0 && dirCol == 0 )
                        continue ;
                    byte nbCol = (byte) ( col + dirCol ) ;
                    byte nbRow = (byte) ( rev + dirRow ) ;
                    short nbInd = (short) ( nbRow * mapWidth + nbCol ) ;
                    // Walls and blocking classes are skipped, and so are cells outside the map.
                    if ( !isBlocked( nbCol, nbRow, false ) ) {
                        // a diagonal step also needs both side cells free
                        if ( dirCol != dirRow && dirCol != -dirRow || !isBlocked( nbCol, rev, false ) && !isBlocked( col, nbRow, false ) ) {
                            boolean stop = false ;
                            // The closed cells apply only while the cell behind the player is not
                            // a wall.
                            if ( spell && cellRank[cellIndex[backList]] != 1 ) {
                                for ( int i = 0 ; i < coords.length ; i++ ) {
                                    if ( coords[i] == nbInd ) {
                                        stop = true ;
                                        break ; }}
                                if ( stop )
                                    continue ;
                            }
                            // Active units of types 4 to 6 block their cells.
                            for ( int i = lastUnitIndex ; i > -1 ; i-- ) {
                                if ( unitState[i] == 1 && //if unit location is occupied
                                        (actorType[i] == 5 || actorType[i] == 4 || actorType[i] == 6)
                                        && cellCol[i] == nbCol && cellRow[i] == nbRow ) {
                                    stop = true ;
                                    break ; }
                            }
                            if ( !stop && nodeState[nbInd] != 1 ) {
                                int step ;
                                // Diagonal steps cost 14 and straight steps 10, about 10 times the
                                // square root of 2 against 10.
                                if ( nbCol != col && nbRow != rev )
                                    step = 14 ;
                                else
                                    step = 10 ;
                                short nbCo = (short) ( step + costs[currC] ) ;
                                // A cheaper way to an open cell replaces its parent and cost, and
                                // the entry rises in the heap.
                                if ( nodeState[nbInd] == 2 ) {
                                    if ( nbCo < costs[nbInd] ) {
                                        costs[nbInd] = nbCo ;
                                        parents[nbInd] = currC ;
                                        for ( int currB = 1 ; currB <= heapSize ; currB++ ) {
                                            if ( heap[currB] == nbInd ) {
                                                for ( int N = currB ; N != 1 && (heuristic[heap[N]] * 10 + costs[heap[N]]) <
                                                        (heuristic[heap[(N >> 1)]] * 10 + costs[heap[(N >> 1)]]) ; N >>= 1 ) {
                                                    short swap = heap[(N >> 1)] ;
                                                    heap[(N >> 1)] = heap[N] ;
                                                    heap[N] = swap ; }
                                                break ; }
                                        }
                                    }
                                } else {
                                    // The target ends the search as soon as it is generated,
                                    // before the cells scoring lower around it are expanded.
                                    if ( nbCol == trgCol && nbRow == trgRow ) {
                                        parents[nbInd] = currC ;
                                        nodeState[nbInd] = 1 ;
                                        costs[nbInd] = 0 ;
                                        heuristic[nbInd] = 0 ;
                                        expanded++ ;
                                        lastFound = nbInd ;
                                        return true ; }
                                    // A new cell joins at the end of the heap and rises while it
                                    // scores no more than its parent.
                                    int currB = heapSize + 1 ;
                                    heap[currB] = nbInd ;
                                    nodeState[nbInd] = 2 ;
                                    costs[nbInd] = nbCo ;
                                    heuristic[nbInd] = (byte) ( Math.abs( trgCol - nbCol ) + Math.abs( trgRow - nbRow ) ) ;
                                    parents[nbInd] = currC ;
                                    for ( ; currB != 1
                                          && (heuristic[heap[currB]] * 10 + costs[heap[currB]]) <=
                                          (heuristic[heap[(currB >> 1)]] * 10 + costs[heap[(currB >> 1)]]) ;
                                          currB >>= 1 ) {
                                        short swap = heap[(currB >> 1)] ;
                                        heap[(currB >> 1)] = heap[currB] ;
                                        heap[currB] = swap ; }
                                    heapSize++ ; }}}}}}
        }
    }



    /**
     * Copies the route found by findPath into the unit's path arrays, start cell first, capped at
     * 15 cells. It returns false only when getPathLength reports no cells.
     */
    private static boolean buildPath ( int actorIndex, byte trgCol, byte trgRow ) {
        // The full number of cells from the start to lastFound, both included.
        int pathLenFull = getPathLength() ;
        if ( pathLenFull <= 0 ) {
            System.out.println( "Enemy " + actorIndex + " got stuck." );
            return false ; }
        int dif = 0 ;
        // Longer routes keep their 15 cells nearest the start. The cells nearest the goal are
        // dropped, so the unit stops short and plans again. A 20 cell route drops its last 5.
        if ( ( dif = pathLenFull - ( pathCols[actorIndex].length - 1 ) ) > 0 )
            pathLenFull = pathCols[actorIndex].length - 1 ;
        pathLen[actorIndex] = (byte) pathLenFull ;
        pathIndex[actorIndex] = 0 ;
        // The walk runs backward from the goal, so entries fill from the end of the array toward
        // 0.
        short currA = lastFound ;
        pathLenFull-- ;
        // walk back from the last found node, skipping nodes that do not fit
        while ( true ) {
            if ( dif <= 0 ) {
                pathCols[actorIndex][pathLenFull] = (byte) ( currA % mapWidth ) ;
                pathRows[actorIndex][pathLenFull] = (byte) ( currA / mapWidth ) ;
                pathLenFull--; }
            else dif-- ;
            // The start cell is its own parent, so the walk ends after storing it at index 0.
            if ( currA == parents[currA] ) break ;
            currA = parents[currA] ;
        }
        return true ;
    }

    /**
     * Counts the cells from lastFound back to the start by following parents.
     */
    public static final int getPathLength () {
        // A negative index counts as a one-cell path.
        if ( lastFound < 0 )
            return 1 ;
        short currB = lastFound ;
        int len = 0 ;
        while ( true ) {
            len++ ;
            if ( currB == parents[currB] )
                break ;
            currB = parents[currB] ;
        }
        return len ;
    }

    ///graphics

    private static void sprayShot ( int atX, int atY, byte dir, byte amount ) {
        // Moves the spray point to the side of the player sprite that the player faces, using half
        // of the values MathUtil returns for resource 183.
        int angle = angleOf( dir, false ) ;
        switch ( dir ) {
        case 0:
            atY -= MathUtil.getValue(183, 3) - 5 ;
            break ;
        case 1:
            atY -= MathUtil.getValue(183, 3)>>1 ;
            atX += MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 2:
            atX += MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 3:
            atY += MathUtil.getValue(183, 3)>>1 ;
            atX += MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 4:
            atY += MathUtil.getValue(183, 3)>>1 ;
            break ;
        case 5:
            atY += MathUtil.getValue(183, 3)>>1 ;
            atX -= MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 6:
            atX -= MathUtil.getValue(183, 2)>>1 ;
            break ;
        case 7:
            atY -= MathUtil.getValue(183, 3)>>1 ;
            atX -= MathUtil.getValue(183, 2)>>1 ;
            break ;
        default:
            break ; }
        // Twice the amount in particles, sprayed from barPainter at the facing's angle.
        barPainter.spray( amount << 1, atX, atY, 40, 32, angle, 20, 150, 50 ) ;
    }

    private static void sprayBlood ( int atX, int atY, byte dir, byte amount, boolean onPlayer ) {
        // The player's blood uses the mirrored angle table.
        int angle = angleOf( dir, onPlayer ) ;
        // Blood starts 7 pixels above the hit point.
        frontPainter.spray( ( amount<<1 ), atX, atY - 7, 40, 32, angle, 40, 300, 50 ) ;
    }

    private static void spraySparks ( int atX, int atY, byte dir, byte amount ) {
        int angle = angleOf( dir, false ) ;
        // Sparks use the same spray as blood but come from backPainter.
        backPainter.spray( ( amount<<1 ), atX, atY - 7, 40, 32, angle, 40, 300, 50 ) ;
    }

    private static void sprayBurst ( int atX, int atY ) {
        // Thirty particles spread around the point, 10 pixels above it.
        backPainter.burst( 30, atX, atY - 10, 40, 32, 600, 100 ) ;
    }

    /**
     * Turns a facing into a spray angle in degrees. The plain table gives 180 for facing 0 and
     * falls 45 per step. The mirrored table, used for the player's blood, is ordered differently.
     * Other values give 0.
     */
    public static final int angleOf ( byte angleIndex, boolean mirror ) {
        int angle = 0 ;
        if ( mirror )
            switch ( angleIndex ) {
            case 0:
                angle = 0 ;
                break ;
            case 1:
                angle = 270 ;
                break ;
            case 2:
                angle = 135 ;
                break ;
            case 3:
                angle = 315 ;
                break ;
            case 4:
                angle = 180 ;
                break ;
            case 5:
                angle = 225 ;
                break ;
            case 6:
                angle = 90 ;
                break ;
            case 7:
                angle = 45 ;
                break ;
            default:
                break ; }
        else
            switch ( angleIndex ) {
            case 0:
                angle = 180 ;
                break ;
            case 1:
                angle = 135 ;
                break ;
            case 2:
                angle = 90 ;
                break ;
            case 3:
                angle = 45 ;
                break ;
            case 4:
                angle = 0 ;
                break ;
            case 5:
                angle = 315 ;
                break ;
            case 6:
                angle = 270 ;
                break ;
            case 7:
                angle = 225 ;
                break ;
            default:
                break ; }
        return angle ;
    }

    /**
     * Tells whether a screen point lies within off pixels outside the view.
     */
    private static boolean inBounds ( int atX, int atY, int off ) {
        if ( atX > viewWidth + off || atX < - off
                || atY > viewHeight + off || atY < - off )
            return false ;
        return true ;
    }

    /**
     * Reads a stored byte as 0 to 255, so -1 becomes 255.
     */
    public static final int toUnsigned ( byte b ) {
        return (int) b & 0xFF ;
    }

    /**
     * Shared random source; the result can be negative, so callers that need a range apply
     * Math.abs.
     */
    public static final int nextRandom () {
        return random.nextInt() ;
    }
}

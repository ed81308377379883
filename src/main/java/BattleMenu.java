/*
 * Runs the field side of the game: update() is called once per frame and dispatches on
 * currentIndex, and paint draws the screen that matches it. In the field state update calls
 * runStates (a byte-code script interpreter with a value stack), then updateActors, updateRest and
 * the overlay effects of updateState. Commands that need several frames keep their progress in
 * scriptStep and return true only when finished. The player's position is whichever Game.saveData
 * array playerPos currently aliases, and getTile and setTile read the world map run-length encoded
 * but other maps one byte per tile. renderMap scrolls a 21 by 15 tile ring buffer in backBuffer,
 * and the overview map of states 14 to 16 draws a scaled copy into DataReader.screenImage. The
 * shop, spell shop, inn and church screens run as script commands 8 and 9 with screenLayout 1, and
 * loading must run loadLevel before prepareStart and resetWrap, as both prepareStartState and
 * warpToMap do.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

/**
 * The field: the per-frame command loop and the event scripts, movement on the maps, the scrolling
 * map view with its actors, dialog box and screen effects, and the shop, spell shop, inn and church
 * screens.
 */
public final class BattleMenu extends Game {
	/**
	 * Created at load step 3 of prepareStartState; update hands it the battle in states 4, 5, 24
	 * and 51, and paint draws it in states 5 and 51.
	 */
	private Renderer renderer;
	/**
	 * Built in state 21 and released in state 1, so it is non-null only while the party menu
	 * states 21 and 8 run.
	 */
	private PartyScreen partyMenu;
	/**
	 * Animation of each party member in the shop screens: 30 standing, 32 lying (status bit 1), 42
	 * stone (status bit 2), 41 cheering (the member can equip the ware).
	 */
	private int[] memberIcons = new int[4];
	/**
	 * Tile positions (x, y) read from table entry 26; paintMarkers draws one square per row on the
	 * overview map.
	 */
	private static short[][] overviewMarkers;
	/**
	 * Tile numbers below this are passable on foot or by canoe: 55 on the world map, 61 once flag
	 * 43 is set, and 32 on other maps.
	 */
	private int passableBelow;
	/**
	 * Width in tiles of the map in mapTiles; loadMap adds 24 padding columns to every map except
	 * 17 and 62.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * Offset in worldTiles where each world column's run-length data starts; setTile and getTile
	 * begin their walk there.
	 */
	private short[] worldColumnStarts = new short[256];
	/**
	 * Holds 23 decoded world columns of 256 rows each; slot i occupies bytes i * 256 to i * 256 +
	 * 255.
	 */
	private byte[] columnCache = new byte[5888];
	/**
	 * The world column held in each columnCache slot, or -1 when the slot holds nothing valid.
	 */
	private short[] cachedColumns = new short[23];
	/**
	 * Cleared in update state 0, so a new game start reads the world from the archive again.
	 */
	private boolean worldCached;
	/**
	 * The world map, kept run-length encoded; loadLevel fills it on the first world load and
	 * reuses it afterwards.
	 */
	private byte[] worldTiles = new byte[17197];
	/**
	 * The world map's scripts, cached with the other world fields so that returning to map 0 needs
	 * no archive read.
	 */
	private byte[][] worldScripts;
	/**
	 * Event tile columns of the world map, with worldEventY and worldEventScripts holding the rows
	 * and script indexes; loadLevel copies all three back into the eventTile arrays.
	 */
	private int[] worldEventX;
	private int[] worldEventY;
	private byte[] worldEventScripts;
	private int worldWidth;
	private int worldHeight;
	/**
	 * A town or dungeon map expanded to one byte per tile; loadMap points mapTiles, which
	 * setTile and getTile use, at it.
	 */
	private byte[] mapBuffer = new byte[7920];
	/**
	 * Points at worldTiles on map 0 and at mapBuffer elsewhere; setTile and getTile choose the
	 * layout by Game.saveData.mapId, so the pointer and the map id must change together.
	 */
	private byte[] mapTiles;
	/**
	 * Scripts of the current map: index 0 runs when the map starts, event tiles use their stored
	 * kind (kind + 1), and actors use indexes past the largest kind.
	 */
	private byte[][] mapScripts;
	/**
	 * The player's tile column and row (indexes 0 and 1) and facing (index 2, which picks the
	 * sprite row). It is one of Game.saveData's arrays itself (worldPos, airshipPos, shipPos or
	 * mapPos), so writes go through to it.
	 */
	private int[] playerPos;
	/**
	 * Canoe sprite in slot 65, drawn for vehicle 1.
	 */
	private static Sprite canoeSprite;
	/**
	 * Ship sprite in slot 66, drawn by drawShip and by drawRestSprite for vehicle 2.
	 */
	private static Sprite shipSprite;
	/**
	 * Airship sprite in slot 67; its animation ids double as airshipState values.
	 */
	static Sprite emblemSprite;
	/**
	 * Pixels already moved into the current step, from 0 up to 16, along reverseStepX and reverseStepY.
	 * The map origin and the walk frame are both derived from it.
	 */
	private int stepProgress;
	/**
	 * Target tile of the player's current step; it equals the player's tile when no step runs, and
	 * canMoveTo keeps actors off it.
	 */
	private int stepToX = 37;
	private int stepToY = 53;
	/**
	 * Width, in four-pixel units, of the black border that inn states 8 and 9 draw; state 9 counts
	 * it up by one per call.
	 */
	private int curtainSize;
	/**
	 * Ending picture, loaded into slot 68 in state 12 and dropped in state 13.
	 */
	private Sprite endingBackdrop;
	private int boxY;
	/**
	 * Text id for the ending reveal: 345 after scripted battle 123, 344 otherwise.
	 */
	private int endingTextId;
	/**
	 * Time of the last reveal step in state 11; a finished page waits 3000 ms after it before
	 * turning.
	 */
	private long lastCheckTime;
	/**
	 * Top-left corner and size of the ending box, set by centerEndingPanel.
	 */
	private int endingPanelX;
	private int endingPanelY;
	private int endingPanelWidth;
	private int endingPanelHeight;
	/**
	 * Set by script command 7 so that the next battle uses scriptedBackground and scriptedBattleId
	 * instead of the terrain and a random encounter.
	 */
	private boolean scriptedBattle = false;
	private int scriptedBackground = 0;
	private int scriptedBattleId = 0;
	/**
	 * Frame counter shared by several states: the battle transition counts it from -2 up to 5 in
	 * state 4 while paint draws it as stripes, and state 11 counts it down while it is above 0.
	 */
	private int stripeStep;
	/**
	 * Height of the black bars of overlay state 3, grown by 7 per frame; paintScreen also draws
	 * them while the game switches to state 10.
	 */
	private int closingBars;
	/**
	 * False until the first map start event after loading has run; runMapStartEvent skips the
	 * opening bars that one time.
	 */
	private boolean firstStartDone = false;
	/**
	 * Set by storeValue when a script writes any of flags 45 to 48; the end of that script then
	 * leaves the soft keys unchanged once.
	 */
	private boolean skipMusicReset = false;
	/**
	 * What paintScreen draws: 0 the map and its overlays, 1 the shop or inn screen, 2 a black
	 * screen.
	 */
	private int screenLayout;
	/**
	 * The airship's state, also the emblemSprite animation drawn for it: 0 in flight (while it is 0
	 * Game.saveData.position follows the player), 4 parked, 5 to 7 take-off and landing, which play
	 * out before input is read again; then 6 clears the vehicle and returns to 4, and 5 and 7 go to
	 * 0.
	 */
	private int airshipState = 4;
	/**
	 * Animation frame for emblemSprite, counted up on each paint by drawAirship and reset when a
	 * take-off or landing ends.
	 */
	private int airshipFrame;
	/**
	 * Step of the battle intro in states 3 and 50: 100 waits for tickWait, and 200 starts the
	 * stripe transition.
	 */
	private int battleIntroStep;
	/**
	 * Rectangles x0, y0, x1, y1 read from table entry 27; getTerrainType returns terrain 3 for
	 * river tiles inside one.
	 */
	private static short[][] riverBattleAreas;
	/**
	 * Set by markDirty; the next renderMap redraws the whole ring buffer, and until then drawTile
	 * skips its work.
	 */
	private boolean fullRedraw = false;
	/**
	 * Set by renderMap on every paint to the opposite of the move direction (-1, 0 or 1); other
	 * painters multiply it by stepProgress to offset what they draw over the map.
	 */
	private int reverseStepX = 0;
	private int reverseStepY = 0;
	/**
	 * Animation argument of the last ship draw, reused by drawRestSprite.
	 */
	private int shipFrame;
	/**
	 * Draw order of actors and the player: entries are actor indexes, and -1 is the player;
	 * sortDrawOrder keeps it sorted by tile row.
	 */
	private byte[] drawOrder;
	/**
	 * Cleared by overlay states 4, 5 and 6 to hide the player; prepareStart sets it again.
	 */
	private boolean playerVisible;

	// actors
	private int actorCount;
	/**
	 * Id of each actor; loadMap sets it to the actor's index, and script commands 18 and 19 look
	 * actors up by it.
	 */
	private int[] actorIds;
	// 0 inactive, 100 ready, 110 idle, 200 walking, 300/310 running
	private int[] actorStates;
	/**
	 * Tile column of each actor; during a step it keeps the old tile until actorProgress passes
	 * 15.
	 */
	private int[] actorX;
	private int[] actorY;
	/**
	 * Tile on which each actor was placed when the map loaded.
	 */
	private int[] actorStartX;
	private int[] actorStartY;
	/**
	 * Facing 0 down, 1 left, 2 up, 3 right, as updateFacing derives it from the step deltas.
	 */
	private int[] actorDirection;
	private int[] actorStartDirection;
	/**
	 * Index into mapScripts of the actor's script, which runs when the player talks to the actor.
	 */
	private int[] actorEvent;
	/**
	 * Sprite kind, an index into Game.fontArray; an actor with a negative kind is never drawn.
	 */
	private int[] actorSprites;
	/**
	 * Palette that paintScreen applies while it draws the actor; for sprite 27 on map 18 it also
	 * cycles as a pose.
	 */
	private int[] actorPose;
	/**
	 * Frame rate code from 1 to 5: the frame advances every 20, 10, 3 or 2 calls, or on every call
	 * for 5.
	 */
	private int[] actorAnimRate;
	/**
	 * Nonzero when the actor animates while standing; otherwise it animates only during a step.
	 */
	private int[] actorAnimated;
	/**
	 * Calls counted toward the next frame change; it is randomized at load so actors do not all
	 * change frame together.
	 */
	private int[] actorAnimTick;
	private int[] actorFrame;
	/**
	 * Tile the actor is leaving during a step; the player's collision test reads it.
	 */
	private int[] actorOldX;
	private int[] actorOldY;
	/**
	 * Tile on which the actor's current step ends; canMoveTo treats it as taken.
	 */
	private int[] actorNextX;
	private int[] actorNextY;
	/**
	 * Step direction, -1, 0 or 1 per axis; paintScreen multiplies it by actorProgress to get the
	 * pixel offset.
	 */
	private int[] actorDeltaX;
	private int[] actorDeltaY;
	/**
	 * Bump counter: each player bump adds 2, each idle or walking frame subtracts 1, and
	 * interactActor makes the actor run once the counter reaches 6 or 8.
	 */
	private int[] actorCooldown;
	/**
	 * Whether the actor shows on layer 1 instead of layer 0 of a layered map.
	 */
	private boolean[] actorOnLayer1;
	/**
	 * Pixels already moved in the current step, 0 to 15; reaching 16 ends the step.
	 */
	private int[] actorProgress;
	/**
	 * Pixels per frame when the actor wanders; 0 keeps it in place.
	 */
	private int[] actorSpeeds;
	/**
	 * Pixels per frame of the step under way, 0 while the actor stands.
	 */
	private int[] actorStep;
	/**
	 * System time in ms before which an idle actor does not start its next wandering step.
	 */
	private long[] actorDeadlines;
	/**
	 * Resumable position in the pose rotation of sprite 27; 4 means the rotation starts over.
	 */
	private int poseCycle = 4;
	/**
	 * Speed and frame rate that runScriptedMove restores after forcing its own values.
	 */
	private int savedSpeed;
	private int savedAnimRate;

	/**
	 * Map id of each chest, read from table entry 28; chestX, chestY, chestItem and chestCount
	 * hold the rest of each 7-byte record.
	 */
	private static byte[] chestMap;
	private static byte[] chestX;
	private static byte[] chestY;
	private static short[] chestItem;
	private static short[] chestCount;
	/**
	 * Chest indexes that are taken together: opening one marks every chest of its group as taken.
	 */
	private static short[][] chestGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
			{203, 207, 210}};
	/**
	 * Event tiles of the current map: stepping on one plays mapScripts[eventTileScript[i]], and
	 * canMoveTo keeps actors off them.
	 */
	private int[] eventTileX;
	private int[] eventTileY;
	private byte[] eventTileScript;
	/**
	 * Progress of runMapStartEvent: 0 when idle, set to 1 by a load or a warp.
	 */
	private int mapStartStep;
	/**
	 * Tileset of the current map; loadTileImages builds images for it, and prepareStart and
	 * several tile rules test it.
	 */
	private static int tilesetId;
	private static int paletteId;
	private static int altPaletteId;
	/**
	 * Battle background of non-world maps, read from the map header.
	 */
	private static int battleTerrain;
	/**
	 * Encounter zone of non-world maps; -1 stops encounters there.
	 */
	private static int encounterZone;
	/**
	 * Tileset and palettes of the images now in tileImages; -1 forces a rebuild.
	 */
	private static int loadedTileset;
	private static int loadedPalette;
	private static int loadedAltPalette;
	/**
	 * Tile drawn for each map id outside its map, and where loadMap finds tile 0; read from table
	 * entry 29.
	 */
	private static byte[] outsideTile;
	/**
	 * Sprite from effect 26 that paintIndicator draws over actor 0 during the battle intro.
	 */
	private Sprite indicatorSprite;
	private boolean indicatorShown;
	private int indicatorStep;
	private int indicatorFrame;
	/**
	 * Running overlay state: 1 flash, 2 opening bars, 3 closing bars, 4 and 5 glyph animations, 6
	 * sinking, 7 an effect animation at a tile, 8 a lead palette flash, and 0 none.
	 */
	private int effectState;
	private int effectStep;
	private int effectFrame;
	/**
	 * Effect id opened by stepCommandThree.
	 */
	private int effectSpriteId;
	private int effectAnim;
	/**
	 * Screen position of the state 7 animation.
	 */
	private int effectX;
	private int effectY;
	private int effectTileX;
	private int effectTileY;
	/**
	 * Used two ways: an RGB colour for the flash of state 1, and a palette index 1 to 4 for the
	 * flash of state 8.
	 */
	private int flashColor;
	/**
	 * Height of each black bar in overlay state 2, shrinking from 110 by 8 per frame.
	 */
	private int openingBars;
	/**
	 * Pixels by which the lead sprite is drawn lower during overlay state 6.
	 */
	private int sinkOffset;
	/**
	 * Command being run, as read from the script; 0 means none.
	 */
	private int scriptCommand;
	/**
	 * Progress within the current command, cleared when a new command is read.
	 */
	private int scriptStep;
	/**
	 * True once the current command has finished, so runStates fetches the next one.
	 */
	private boolean commandDone;
	private boolean runNextCommand;
	/**
	 * Actor and direction of the pending scripted move of command 22.
	 */
	private int scriptActor;
	private int scriptDirection;
	/**
	 * False while a map is starting: until runMapStartEvent sets it, pickNextAction runs nothing
	 * but that event.
	 */
	private boolean dirty;
	/**
	 * Set when a player step completes; pickNextAction then runs the per-step checks once.
	 */
	private boolean arrived;
	/**
	 * Set together with arrived; the pit check clears it on its next pass.
	 */
	private boolean pitCheckPending;
	/**
	 * Set from party menu result 2; pickNextAction then loads global script 4 with the last warp
	 * popped from the history stack.
	 */
	private boolean returnWarpPending;
	/**
	 * Set by script command 25 or party menu result 3; pickNextAction then loads global script 5.
	 */
	private boolean escapePending;
	/**
	 * The actor whose encounter runs (talkPhase is its phase); -1 when no actor encounter is
	 * running.
	 */
	private int talkTarget = -1;
	private int talkPhase = 0;
	/**
	 * Layer popped from the history stack for a return warp; prepareStart uses it instead of
	 * looking at the tile.
	 */
	private int returnLayer;
	/**
	 * True while a key press is being resolved against the actor, chest and tile in front of the
	 * player; each target flag below is cleared once that target has been tried.
	 */
	private boolean inspecting;
	private boolean inspectActor;
	private boolean inspectChest;
	private boolean inspectTile;
	/**
	 * Chance in percent of an encounter on the next step; negative values give a few safe steps
	 * first.
	 */
	private int encounterChance = -4;
	/**
	 * Index of the top of valueStack, -1 when the stack is empty.
	 */
	private int valueStackTop = -1;
	private int[] valueStack = new int[100];
	/**
	 * Frames left in the player's scroll animation; renderMap counts it down.
	 */
	private int stepFramesLeft = 0;
	/**
	 * Pixels per frame of the player's scroll, equal to runSpeed.
	 */
	private int stepPixels = 0;
	/**
	 * Tile the player's step started from, used by renderMap and shutDoorBehind.
	 */
	private int stepFromX;
	private int stepFromY;
	/**
	 * Pixels per frame of the player's step: 4 on foot, 8 by ship or with setting 1 at 1 off the
	 * world map, and 16 in the airship.
	 */
	private int runSpeed = 4;
	/**
	 * Direction of the player's last move: 0 down, 1 left, 2 up, 3 right.
	 */
	private int moveDirection = 0;
	/**
	 * True when the tileset id is above 1; tiles 13 and 14 then switch layers and play a sound
	 * when changed.
	 */
	private static boolean layeredTileset;
	/**
	 * Frames left in the wait of command 1.
	 */
	private int waitFrames;
	/**
	 * Copy of runDialog's scriptStep that paintScreen reads to draw the box; 5 draws nothing.
	 */
	private int dialogPhase = 5;
	private String dialogText;
	/**
	 * Text id of the dialog; command 34 adds 763 to it.
	 */
	private int dialogId;
	/**
	 * Wrapped dialog text, one array of four lines per page.
	 */
	private String[][] dialogLines;
	/**
	 * Height of the dialog frame, grown and shrunk by 9 per frame.
	 */
	private int dialogBoxHeight;
	/**
	 * Number of characters shown of the line being revealed.
	 */
	private int revealedChars;
	/**
	 * Characters added per frame: 20 when setting 0 is 1, otherwise 2.
	 */
	private int revealSpeed;
	private int dialogPage;
	private int dialogLine;
	/**
	 * State of the inn and church screens, advanced by updateState(int, int, int); 12 means leave.
	 */
	private int innState;
	/**
	 * Type of shop or service: types 0 to 2 and 5 sell items and 3 and 4 teach spells; for inns, 0
	 * means rest and any other value means the church.
	 */
	private int shopType;
	/**
	 * Stock or price row, an index into Game.shopWares and Game.servicePrices.
	 */
	private int shopLevel;
	/**
	 * The shop's menu state. A change to this value takes effect at the start of the next
	 * updateShop call. That call sets redrawAll and calls updateMenuState exactly once.
	 */
	private int shopState;
	/**
	 * While set, shops and inns restart music 7 when it stops; updateRest clears it during a rest.
	 */
	private boolean keepShopMusic;
	/**
	 * The shop's message (text 60 + message). While messageHold is above zero, message is held.
	 * When it runs out, message becomes nextMessage.
	 */
	private int message;
	/**
	 * Message that replaces message once messageHold reaches zero.
	 */
	private int nextMessage;
	/**
	 * Calls left before message falls back to nextMessage.
	 */
	private int messageHold;
	/**
	 * Calls during which shop and inn input is ignored, counted down by one per call.
	 */
	private int inputCooldown = 0;
	/**
	 * Shopkeeper sprite in slot 70, loaded on entry and dropped on leaving.
	 */
	private Sprite keeperSprite;
	/**
	 * Number of units in the pending buy or sell, kept at 1 or more.
	 */
	private int quantity;
	/**
	 * Count of the selected ware already in the inventory, 0 when there is none.
	 */
	private int heldCount;
	/**
	 * Indexes of the members with status bit 1, as listFallenMembers returns them, or null when
	 * there are none.
	 */
	private int[] fallenMembers;
	/**
	 * Screen position of each party member's sprite in the shop screens: slot 0 stands alone on the
	 * left and slots 1 to 3 form a column at x 110, 25 pixels apart.
	 */
	private int[][] slotPositions = {{75, 66}, {110, 41}, {110, 66}, {110, 91}};
	/**
	 * Animation frame of the member sprites in the shop screens, from 0 to 99.
	 */
	private int memberFrame = 0;
	/**
	 * Static request for one full redraw of the static parts of the shop and inn screens; the
	 * painter clears it after drawing.
	 */
	public static boolean redrawAll;
	/**
	 * Brightness steps, in tenths, of each of the 16 columns of the pillar drawn by
	 * drawColumnGraphic.
	 */
	private byte[] columnShades = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
	/**
	 * Stage of updateRest: 0 no rest, 1 to 3 one frame each, and 4 while the inn curtain runs.
	 */
	private int restPhase;
	/**
	 * Which rest picture drawRestSprite shows on foot: 0, 1 or 2 picks icon frame 17, 18 or 19.
	 */
	private int restType;
	/**
	 * Music track of the current map, set by script command 23; -1 plays nothing.
	 */
	private static int mapMusic;
	/**
	 * Calls to skip before updateMapMusic checks the track again.
	 */
	public static int musicDelay;
	/**
	 * Three-byte script made of command 10 and a two-byte text id, which openChest builds to show
	 * its message.
	 */
	private static byte[] messageScript = new byte[3];
	/**
	 * Bytecode of the running script, or null when no script runs.
	 */
	private byte[] scriptBytes;
	/**
	 * Index of the next byte that readByte and the other readers take from scriptBytes.
	 */
	private int bufferPosition;
	/**
	 * Scripts read from map archive entry 68 and started by loadScript; pickNextAction loads 4 for
	 * a return warp and 5 for an escape.
	 */
	private byte[][] globalScripts;
	/**
	 * Index of the running global script, or -1 for a map script.
	 */
	private int globalScript = -1;
	/**
	 * The tileset: index 0 holds tiles in the main palette and index 1 in the alternate palette,
	 * when there is one.
	 */
	private static Image[][] tileImages = new Image[2][];
	/**
	 * Static menus built by initPanels on first use: commands on the right, wares or spells on the
	 * left, and the inventory for selling.
	 */
	private static Menu commandList;
	private static Menu wareList;
	private static Menu inventoryList;
	/**
	 * Overview zoom choices in quarter pixels per tile, cycled by updateScroll.
	 */
	private static int[] zoomLevels = {2, 8, 12, 16};
	/**
	 * Map tile at the centre of the overview.
	 */
	private int viewCenterX = 0;
	private int viewCenterY = 0;
	private int zoomIndex = 0;
	/**
	 * Current overview zoom, taken from zoomLevels.
	 */
	private int zoom = 4;
	/**
	 * Map tiles per overview cell: 2 at zoom 2, otherwise 1.
	 */
	private int tilesPerCell = 1;
	/**
	 * Screen pixels per side of an overview cell.
	 */
	private int cellPixels = 1;
	/**
	 * Screen's top-left corner in zoomed pixels of the overview map.
	 */
	private int overviewX;
	private int overviewY;
	/**
	 * Screen's top-left corner of the overview, in map tiles.
	 */
	private int overviewTileX;
	private int overviewTileY;
	/**
	 * Map tiles the screen spans across and down at the current zoom.
	 */
	private int overviewCols;
	private int overviewRows;
	/**
	 * Bits of the directions in which the overview may still scroll.
	 */
	private byte scrollEdges;
	/**
	 * Size in cells of the overview ring buffer kept in DataReader.screenImage.
	 */
	private int bufWidth;
	private int bufHeight;
	/**
	 * Cells the overview buffer holds beyond one screen.
	 */
	private int bufSpareX;
	private int bufSpareY;
	/**
	 * Overview buffer size in pixels, rounded down to whole cells.
	 */
	private int bufPixelWidth;
	private int bufPixelHeight;
	/**
	 * Map cell stored at buffer column bufRingX and row bufRingY.
	 */
	private int bufLeft;
	private int bufTop;
	/**
	 * Position in the overview ring buffer where cell bufLeft, bufTop is stored.
	 */
	private int bufRingX;
	private int bufRingY;
	/**
	 * Map tile stored at ring position ringX, ringY of backBuffer.
	 */
	private static int viewLeft;
	private static int viewTop;
	/**
	 * Ring position in backBuffer, 0 to 20 across and 0 to 14 down, that holds tile viewLeft,
	 * viewTop.
	 */
	private static int ringX;
	private static int ringY;
	/**
	 * Map size used for wrapping the field view, set by resetWrap.
	 */
	private static int wrapWidth;
	private static int wrapHeight;
	/**
	 * False until renderMap has filled the ring buffer once after resetWrap.
	 */
	static boolean bufferValid;
	/**
	 * A 336 by 240 image holding 21 by 15 tiles, created by ensureOffscreen.
	 */
	static Image backBuffer = null;
	static Graphics backGraphics = null;
	/**
	 * Map size that drawBufferedCell tests against; beyond it the outside tile is drawn.
	 */
	private static int mapCols;
	private static int mapRows;
	/**
	 * Whether the field view wraps across, which resetWrap sets for maps 0, 17 and 62.
	 */
	private static boolean wrapX = false;
	private static boolean wrapY = false;
	/**
	 * Top-left corner of the field view in map pixels, kept inside the map when the map wraps.
	 */
	private static int viewPixelX;
	private static int viewPixelY;
	/**
	 * True once the overview buffer is fully drawn.
	 */
	private boolean overviewReady = false;
	/**
	 * Set while one key press is being handled, so the next call carries out the resulting view
	 * change.
	 */
	private boolean overviewKeyHandled = false;
	/**
	 * Set when the overview must be drawn again in segments by update state 16.
	 */
	private boolean overviewRebuild = false;

	/**
	 * Advances every actor by one frame: a state machine moves actors between idle, wandering
	 * steps and running steps, then a second pass advances animation frames. Wandering uses
	 * pickDirection and startMove, and each finished step snaps the actor to actorNextX and
	 * actorNextY and schedules its next move through idleDelay.
	 */
	private void updateActors() {
		// Actors freeze while a shop, inn or dialog command runs, during a rest, while a warp or
		// escape is pending and while an overlay state blocks, so nothing moves behind those
		// screens.
		if (scriptCommand == 8 || scriptCommand == 9 || scriptCommand == 10 || scriptCommand == 34 || isResting()
				|| returnWarpPending || escapePending || isBusy()) {
			return;
		}
		// One clock reading serves all actors in this frame, so deadlines set in the same frame
		// line up.
		long currentTimeMillis = System.currentTimeMillis();
		for (int i = 0; i < actorCount; i++) {
			switch (actorStates[i]) {
				// A finished step rests for one frame in state 100 before it can wander again from
				// 110.
				case 100:
					actorStates[i] = 110;
					break;
				case 110:
					if (0 < actorCooldown[i]) {
						actorCooldown[i]--;
					}
					// When the tile is taken, startMove returns false and sets the state back to
					// 100, so a blocked actor retries on every other frame until a direction
					// works.
					if (actorSpeeds[i] != 0 && currentTimeMillis >= actorDeadlines[i]
							&& startMove(i, pickDirection(i), actorSpeeds[i])) {
						actorStates[i] = 200;
					}
					break;
				case 200:
					if (0 < actorCooldown[i]) {
						actorCooldown[i]--;
					}
					updateFacing(i);
					// With speed 4, startMove leaves progress at 4 and this adds up to 8, 12 and
					// 16, so the step ends on the third walking frame, four frames in all.
					actorProgress[i] += actorStep[i];
					if (15 < actorProgress[i]) {
						actorProgress[i] = 0;
						actorStep[i] = 0;
						actorX[i] = actorNextX[i];
						actorY[i] = actorNextY[i];
						actorDeadlines[i] = currentTimeMillis + idleDelay(i);
						actorStates[i] = 100;
					}
					break;
				case 300:
					// State 300 is set by interactActor after repeated bumps; the actor then steps
					// away at the player's runSpeed.
					if (startMove(i, pickDirection(i), runSpeed)) {
						actorStates[i] = 310;
					}
					break;
				case 310:
					updateFacing(i);
					actorProgress[i] += actorStep[i];
					if (15 < actorProgress[i]) {
						actorProgress[i] = 0;
						actorStep[i] = 0;
						actorX[i] = actorNextX[i];
						actorY[i] = actorNextY[i];
						actorDeadlines[i] = currentTimeMillis + idleDelay(i);
						actorStates[i] = 100;
					}
					break;
				default:
					break;
			}
		}
		// Only active actors that either animate at rest or are mid-step get their frame counters
		// advanced.
		for (int i = 0; i < actorCount; i++) {
			if (actorStates[i] != 0 && (actorAnimated[i] != 0 || actorProgress[i] != 0)) {
				switch (actorSprites[i]) {
					case 19:
						// actorAnimTick still holds its value from the last frame change here, so
						// sprite 19 vibrates once per frame change.
						if (actorAnimTick[i] == 0 && 0 < actorFrame[i]) {
							DataReader.vibrate(66);
						}
						break;
					case 27:
						// Only on map 18, and only once the frame counter reaches measure(0).
						// The counter then restarts at 0.
						if (Game.saveData.mapId == 18 && Game.fontArray[actorSprites[i]].measure(0) <= actorFrame[i]) {
							int pose;
							// Pose 4 alternates with a flagged pose. From pose 4 the next pose
							// whose flag is set is chosen, and from any other pose the actor
							// returns to 4. poseCycle is a field, so each pick resumes after the
							// previous one. Starting from 4, the check order is flags 45, 46, 47,
							// 48, giving poses 1, 0, 3, 2. Five passes allow one pass spent on
							// state 4 plus one test of each flag.
							choosePose: {
								if (actorPose[i] == 4) {
									// cycle through the four poses, taking the first one whose flag is set
									for (int n = 0; n < 5; n++) {
										switch (poseCycle) {
											case 0:
												poseCycle = 3;
												if (Game.saveData.flags[46]) {
													pose = 0;
													break choosePose;
												}
												break;
											case 1:
												poseCycle = 0;
												if (Game.saveData.flags[45]) {
													pose = 1;
													break choosePose;
												}
												break;
											case 2:
												poseCycle = 1;
												if (Game.saveData.flags[48]) {
													pose = 2;
													break choosePose;
												}
												break;
											case 3:
												poseCycle = 2;
												if (Game.saveData.flags[47]) {
													pose = 3;
													break choosePose;
												}
												break;
											case 4:
												poseCycle = 1;
												break;
											default:
												break;
										}
									}
									// None of the flags was set in the five passes, so the
									// rotation restarts and the actor keeps pose 4.
									poseCycle = 4;
								}
								pose = 4;
							}
							actorPose[i] = pose;
							Game.fontArray[actorSprites[i]].pose = actorPose[i];
							actorFrame[i] = 0;
						}
						break;
					default:
						break;
				}
				// Running actors change frame on every call; the others go through their rate
				// below, where continue skips the frame increment until the tick count is reached.
				if (actorStates[i] != 300 && actorStates[i] != 310) {
					switch (actorAnimRate[i]) {
						case 1:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 20) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 2:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 10) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 3:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 3) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 4:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 2) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 5:
							// Rate 5 advances on every call without counting ticks.
							break;
						// A rate outside 1 to 5 never advances the frame.
						default:
							continue;
					}
					actorFrame[i]++;
				} else {
					actorFrame[i]++;
				}
			}
		}
	}

	/**
	 * Activates the first actor with this id if it is inactive; an actor already active is left as
	 * it is. Because loadMap gives each actor its index as id, the id is also the array index.
	 */
	private void activateActor(int id) {
		int i = 0;
		while (i < actorCount) {
			if (actorIds[i] != id) {
				i++;
				continue;
			}
			if (actorStates[i] == 0) {
				actorStates[i] = 100;
				return;
			}
			break;
		}
	}

	/**
	 * Deactivates the actor with this id and redraws its tile and the tile above it in the map
	 * buffer.
	 */
	private void deactivateActor(int id) {
		for (int i = 0; i < actorCount; i++) {
			if (actorIds[i] == id) {
				actorStates[i] = 0;
				drawTile(actorX[i], actorY[i]);
				drawTile(actorX[i], actorY[i] - 1);
				return;
			}
		}
	}

	/**
	 * Script command 22 moves one actor by one tile in a scripted direction. Step 0 reads the
	 * actor and direction bytes and forces speed 4 (2 for sprite 19) and frame rate 3; step 1
	 * waits until the actor is idle and starts the move; step 2 waits until updateActors finishes
	 * it, then restores the saved speed and rate.
	 */
	private boolean runScriptedMove() {
		switch (scriptStep) {
			case 0:
				scriptActor = readUnsignedByte();
				scriptDirection = readUnsignedByte();
				savedSpeed = actorSpeeds[scriptActor];
				savedAnimRate = actorAnimRate[scriptActor];
				actorSpeeds[scriptActor] = 4;
				actorAnimRate[scriptActor] = 3;
				if (actorSprites[scriptActor] == 19) {
					actorSpeeds[scriptActor] = 2;
				}
				scriptStep = 1;
				// fall through
			case 1: {
				int actor = scriptActor;
				boolean started;
				// An inactive actor never moves, so its move is dropped. A busy one is waited for
				// here until it is idle (110).
				if (actorStates[actor] == 0) {
					started = false;
				} else if (actorStates[actor] != 110) {
					break;
				} else {
					// Direction codes match startMove: 0 down, 1 left, 2 up, 3 right; any other
					// code keeps the previous deltas.
					switch (scriptDirection) {
						case 0:
							actorDeltaX[actor] = 0;
							actorDeltaY[actor] = 1;
							break;
						case 1:
							actorDeltaX[actor] = -1;
							actorDeltaY[actor] = 0;
							break;
						case 2:
							actorDeltaX[actor] = 0;
							actorDeltaY[actor] = -1;
							break;
						case 3:
							actorDeltaX[actor] = 1;
							actorDeltaY[actor] = 0;
							break;
						default:
							break;
					}
					// Unlike startMove this never asks canMoveTo, so a scripted move walks onto
					// taken or impassable tiles and wraps across map edges instead of stopping.
					actorOldX[actor] = actorX[actor];
					actorOldY[actor] = actorY[actor];
					actorNextX[actor] = actorX[actor] + actorDeltaX[actor];
					actorNextY[actor] = actorY[actor] + actorDeltaY[actor];
					// wrap around the map edges
					if (actorNextX[actor] < 0) {
						actorNextX[actor] = mapWidth - 1;
					}
					if (mapWidth <= actorNextX[actor]) {
						actorNextX[actor] = 0;
					}
					if (actorNextY[actor] < 0) {
						actorNextY[actor] = mapHeight - 1;
					}
					if (mapHeight <= actorNextY[actor]) {
						actorNextY[actor] = 0;
					}
					int step;
					// A stationary actor (speed 0) steps one pixel per frame, so it takes 16
					// frames per tile.
					if ((step = actorSpeeds[actor]) <= 0) {
						step = 1;
					}
					actorStep[actor] = step;
					// Progress starts at one step, and the state 200 frames in updateActors finish
					// the tile.
					actorProgress[actor] += actorStep[actor];
					actorStates[actor] = 200;
					started = true;
				}
				if (!started) {
					actorSpeeds[scriptActor] = savedSpeed;
					actorAnimRate[scriptActor] = savedAnimRate;
					return true;
				}
				scriptStep = 2;
				break;
			}
			case 2:
				// The move is done once updateActors has put the actor back to 100 or 110 at the
				// end of the step.
				if (actorStates[scriptActor] != 100 && actorStates[scriptActor] != 110) {
					break;
				}
				actorSpeeds[scriptActor] = savedSpeed;
				actorAnimRate[scriptActor] = savedAnimRate;
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Random pause in ms before the next wandering step: up to 3999 for speed 1, up to 499 for
	 * speed 4, and none for other speeds.
	 */
	private int idleDelay(int actor) {
		int delay = 0;
		switch (actorSpeeds[actor]) {
			case 1:
				delay = randomInt(4000);
				break;
			case 4:
				delay = randomInt(500);
				break;
			default:
				break;
		}
		return delay;
	}

	/**
	 * Picks a random direction, trying up to ten times for one whose tile canMoveTo accepts; if
	 * none is found the last try is returned anyway and startMove rejects it.
	 */
	private int pickDirection(int actor) {
		int direction = 2;
		for (int tries = 0; tries < 10; tries++) {
			int x = actorX[actor];
			int y = actorY[actor];
			// randomInt(4) returns 0 to 3, read as 0 down, 1 left, 2 up, 3 right.
			if ((direction = randomInt(4)) == 2) {
				y--;
			}
			if (direction == 0) {
				y++;
			}
			if (direction == 1) {
				x--;
			}
			if (direction == 3) {
				x++;
			}
			if (canMoveTo(x, y, actor)) {
				break;
			}
		}
		return direction;
	}

	/**
	 * Starts a wandering or running step for an actor; on success the caller sets the walking
	 * state and updateActors finishes the step. A refused step puts the actor back into state 100.
	 */
	private boolean startMove(int actor, int direction, int speed) {
		switch (direction) {
			case 0:
				actorDeltaX[actor] = 0;
				actorDeltaY[actor] = 1;
				break;
			case 1:
				actorDeltaX[actor] = -1;
				actorDeltaY[actor] = 0;
				break;
			case 2:
				actorDeltaX[actor] = 0;
				actorDeltaY[actor] = -1;
				break;
			case 3:
				actorDeltaX[actor] = 1;
				actorDeltaY[actor] = 0;
				break;
			default:
				break;
		}
		actorOldX[actor] = actorX[actor];
		actorOldY[actor] = actorY[actor];
		actorNextX[actor] = actorX[actor] + actorDeltaX[actor];
		actorNextY[actor] = actorY[actor] + actorDeltaY[actor];
		// The tile test comes before the edge tests, so only an in-map target that canMoveTo
		// accepts can start a step.
		if (!canMoveTo(actorNextX[actor], actorNextY[actor], actor)) {
			actorStates[actor] = 100;
			return false;
		}
		// Actors may not step past a map edge: actorNext is set to the wrapped tile, but the step
		// does not start.
		if (actorNextX[actor] < 0) {
			actorNextX[actor] = mapWidth - 1;
			actorStates[actor] = 100;
			return false;
		}
		if (mapWidth <= actorNextX[actor]) {
			actorNextX[actor] = 0;
			actorStates[actor] = 100;
			return false;
		}
		if (actorNextY[actor] < 0) {
			actorNextY[actor] = mapHeight - 1;
			actorStates[actor] = 100;
			return false;
		}
		if (mapHeight <= actorNextY[actor]) {
			actorNextY[actor] = 0;
			actorStates[actor] = 100;
			return false;
		}
		actorStep[actor] = speed;
		// Progress starts at one step, so a speed 4 step takes four frames counting this one.
		actorProgress[actor] += actorStep[actor];
		return true;
	}

	/**
	 * Direction follows the deltas; a vertical delta wins over a horizontal one.
	 */
	private void updateFacing(int actor) {
		if (actorDeltaX[actor] == 1) {
			actorDirection[actor] = 3;
		}
		if (actorDeltaX[actor] == -1) {
			actorDirection[actor] = 1;
		}
		if (actorDeltaY[actor] == 1) {
			actorDirection[actor] = 0;
		}
		if (actorDeltaY[actor] == -1) {
			actorDirection[actor] = 2;
		}
	}

	/**
	 * Returns the first active actor on the tile, or -1 when there is none; inactive actors never
	 * match.
	 */
	private int actorAt(int x, int y) {
		for (int i = 0; i < actorCount; i++) {
			if (x == actorX[i] && y == actorY[i] && actorStates[i] != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Action 1 is a talk: it records the actor in talkTarget when its script is not empty, and
	 * pickNextAction then plays it. Action 2 is a bump from the player: once actorCooldown reaches
	 * 6 (with runSpeed above 4) or 8 (otherwise), a standing actor starts to run and a walking
	 * actor finishes its step faster.
	 */
	private void interactActor(int actor, int action) {
		if (actorStates[actor] == 0) {
			return;
		}
		switch (action) {
			case 1:
				// An actor with a null or empty script does nothing when talked to.
				if (mapScripts[actorEvent[actor]] != null) {
					if (mapScripts[actorEvent[actor]].length <= 0) {
						return;
					}
					talkTarget = actor;
					return;
				}
				break;
			case 2:
				// The bump threshold depends on the player's speed: with runSpeed above 4 it is 6,
				// otherwise 8; a lower counter leaves the actor as it is.
				if (4 < runSpeed) {
					if (actorCooldown[actor] < 6) {
						return;
					}
				} else if (actorCooldown[actor] < 8) {
					break;
				}
				if (actorStates[actor] != 110 && actorStates[actor] != 100) {
					// A walking actor whose next tile is on or next to the player keeps its speed.
					if (actorStates[actor] == 200) {
						int nextX = actorNextX[actor];
						int nextY = actorNextY[actor];
						boolean nearPlayer = (nextX == playerPos[0] && nextY == playerPos[1])
								|| (nextX + 1 == playerPos[0] && nextY == playerPos[1])
								|| (nextX - 1 == playerPos[0] && nextY == playerPos[1])
								|| (nextX == playerPos[0] && nextY + 1 == playerPos[1])
								|| (nextX == playerPos[0] && nextY - 1 == playerPos[1]);
						if (!nearPlayer) {
							// The faster step is taken only when the progress is a multiple of it,
							// so the step still lands exactly on 16: with runSpeed 8 and progress
							// 8, the next frame reaches 16.
							if (actorProgress[actor] % runSpeed == 0) {
								actorStep[actor] = runSpeed;
								return;
							}
							if (actorProgress[actor] % 4 == 0) {
								actorStep[actor] = 4;
							}
						}
					}
					break;
				}
				// A standing actor enters state 300, and updateActors moves it away on the next
				// frame.
				actorStates[actor] = 300;
				return;
			default:
				break;
		}
	}

	/**
	 * Takes 1 hp from every living member, leaving at least 1; members at 0 hp are skipped.
	 */
	private static void hurtParty() {
		for (int i = 0; i < Game.saveData.members.length; i++) {
			if (0 < Game.saveData.members[i].hp) {
				Game.saveData.members[i].hp--;
				if (Game.saveData.members[i].hp <= 0) {
					Game.saveData.members[i].hp = 1;
				}
			}
		}
	}

	/**
	 * Picks each member's shop pose from its status bits; elementMask is matched against the
	 * member's equipMask, so a mask of 0 shows no member as able to equip.
	 */
	private void updateMemberIcons(int elementMask) {
		for (int i = 0; i < 4; i++) {
			if ((Game.saveData.members[i].status & 2) != 0) {
				memberIcons[i] = 42;
			} else if ((Game.saveData.members[i].status & 1) != 0) {
				memberIcons[i] = 32;
			} else {
				memberIcons[i] = 30;
			}
			if (memberIcons[i] == 30 && (elementMask & Game.saveData.members[i].equipMask()) != 0) {
				memberIcons[i] = 41;
			}
		}
	}

	/**
	 * The lead is drawn transformed while it has status bit 128, the one status bit nothing else
	 * reads, and its second sprite (slot member, images 4 * class and the next) is loaded.
	 */
	private boolean isTransformed() {
		return (Game.saveData.members[0].status & 128) != 0 && Game.entities[Game.saveData.members[0].secondSprite] != null;
	}

	/**
	 * Draws the lead from its second sprite where paintScreen draws the walking lead.
	 */
	private void drawTransformed(Graphics graphics) {
		Game.entities[Game.saveData.members[0].secondSprite].drawSprite(graphics, playerPos[2], (stepProgress << 1) / 16, 152, 104);
	}

	/**
	 * Vehicle 1 holds frame 1 while no step is under way and animates while it moves.
	 */
	private boolean isVehicleIdle() {
		return stepProgress == 0;
	}

	/**
	 * The per-frame tail of update(): play time and the base class's message timer.
	 */
	private void updateCommon() {
		accumulateTime();
		Game.tickMessage();
	}

    /**
     * Runs the script interpreter for one frame. When the previous command is done, pickNextAction
     * either reads the next script command or, with no script loaded, handles events and input;
     * the switch then runs the command. A handler that returns false stays current and is
     * re-entered on the next frame with its scriptStep, while handlers that set runNextCommand let
     * the following command run in this same call.
     */
    private void runStates() {
        // Nothing runs while a rest is in progress.
        if (isResting()) {
            return;
        }
        do {
            runNextCommand = false;
            if (commandDone) {
                pickNextAction();
            }
            try {
                // This is set before each command, so a handler that throws still counts as
                // finished. runNextCommand is then still false, so the loop stops and the next call
                // fetches a new command.
                commandDone = true;
                switch (scriptCommand) {
                    // Command 0 is idle, so pickNextAction runs again on the next pass.
                    case 0:
                        commandDone = true;
                        break;
                    case 1:
                        {
                            // Waits for a number of frames read from the script
                            boolean done;
                            switch (scriptStep) {
                                case 0:
                                    // A count of N finishes on call N + 1: with N 2, the calls
                                    // leave 1, then 0, then report done.
                                    waitFrames = readUnsignedShort();
                                    if (waitFrames <= 0) {
                                        waitFrames = 1;
                                    }
                                    scriptStep = 1;
                                case 1:
                                    if (waitFrames <= 0) {
                                        done = true;
                                        break;
                                    }
                                    waitFrames--;
                                // After the decrement, control falls into default, so the wait is
                                // not done on this call.
                                default:
                                    done = false;
                                    break;
                            }
                            commandDone = done;
                            break;
                        }
                    case 2:
                        {
                            // Moves the player one tile in the direction read from the script
                            boolean done = false;
                            switch (scriptStep) {
                                case 0:
                                    {
                                        // The direction byte also sets facing and moveDirection,
                                        // and the target wraps to the opposite edge when the step
                                        // leaves the map.
                                        switch (readByte()) {
                                            case 0:
                                                stepToY = playerPos[1] + 1;
                                                if (mapHeight <= stepToY) {
                                                    stepToY = 0;
                                                }
                                                playerPos[2] = 0;
                                                moveDirection = 0;
                                                break;
                                            case 1:
                                                stepToX = playerPos[0] - 1;
                                                if (stepToX < 0) {
                                                    stepToX = mapWidth - 1;
                                                }
                                                playerPos[2] = 1;
                                                moveDirection = 1;
                                                break;
                                            case 2:
                                                stepToY = playerPos[1] - 1;
                                                if (stepToY < 0) {
                                                    stepToY = mapHeight - 1;
                                                }
                                                playerPos[2] = 2;
                                                moveDirection = 2;
                                                break;
                                            case 3:
                                                stepToX = playerPos[0] + 1;
                                                if (mapWidth <= stepToX) {
                                                    stepToX = 0;
                                                }
                                                playerPos[2] = 3;
                                                moveDirection = 3;
                                                break;
                                            // Any other code leaves stepToX and stepToY as they
                                            // were.
                                            default:
                                                break;
                                        }
                                        // A step off a river tile (55 to 60 on map 0) leaves the
                                        // canoe.
                                        if (Game.saveData.vehicle == 1 && !isRiverTile(stepToX, stepToY)) {
                                            Game.saveData.vehicle = 0;
                                        }
                                        // A ship step onto tile 5 to 9, or onto 57 while flag 43
                                        // is set, ends the voyage: the ship's tile becomes the
                                        // world position and the party goes on on foot.
                                        if (Game.saveData.mapId == 0 && Game.saveData.vehicle == 2 && (5 <= getTile(stepToX, stepToY)
                                                && getTile(stepToX, stepToY) <= 9 || Game.saveData.flags[43] && getTile(stepToX, stepToY) == 57)) {
                                            Game.saveData.worldPos[0] = Game.saveData.shipPos[0];
                                            Game.saveData.worldPos[1] = Game.saveData.shipPos[1];
                                            Game.saveData.worldPos[2] = Game.saveData.shipPos[2];
                                            // playerPos now refers to the same array as position,
                                            // so later moves write straight into the world
                                            // position.
                                            playerPos = Game.saveData.worldPos;
                                            Game.saveData.vehicle = 0;
                                            updateMapMusic();
                                        }
                                        // runSpeed is chosen here on every step, so a change of
                                        // vehicle takes effect from the next step.
                                        runSpeed = 4;
                                        if (Game.saveData.vehicle == 3) {
                                            runSpeed = 16;
                                        }
                                        if (Game.saveData.vehicle == 2) {
                                            runSpeed = 8;
                                        }
                                        if (Game.settingValues[1] == 1 && Game.saveData.mapId != 0) {
                                            runSpeed = 8;
                                        }
                                        // Both values follow from a tile being 16 units.
                                        // stepPixels works out equal to runSpeed, and stepFramesLeft is
                                        // the frames per tile: 4 at speed 4, 2 at speed 8 and 1 at
                                        // speed 16.
                                        stepPixels = (runSpeed << 4) / 16;
                                        stepFramesLeft = 16 / runSpeed;
                                        // stepFromX and stepFromY are recorded before the
                                        // collision test so that renderMap can scroll from them.
                                        stepFromX = playerPos[0];
                                        stepFromY = playerPos[1];
                                        int targetX = stepToX;
                                        int targetY = stepToY;
                                        int canMove;
                                        // An impassable tile blocks outright. Otherwise each
                                        // active actor below actorCount is checked against the
                                        // target tile, and each one touched gets 2 added to its
                                        // cooldown.
                                        if (isPassable(targetX, targetY)) {
                                            int index = 0;
                                            while (true) {
                                                // Leaving this block lets the player move
                                                allowed: {
                                                    if (index < actorCount) {
                                                        int bumped = 0;
                                                        if (actorStates[index] != 0) {
                                                            if (targetX == actorOldX[index] && targetY == actorOldY[index]) {
                                                                actorCooldown[index] += 2;
                                                                bumped = 1;
                                                                // A moving actor on its old tile is ignored when it
                                                                // finishes its own step no later than the player
                                                                // finishes this one. Its remaining frames, (16 -
                                                                // progress) / step, are compared with (16 -
                                                                // stepProgress) / runSpeed. With progress 8, step 4
                                                                // and speed 4 that is 2 <= 4, so the player may walk
                                                                // in. The continue also skips this actor's
                                                                // current-tile and next-tile checks.
                                                                if (actorStep[index] != 0 && (16 - actorProgress[index])
                                                                        / actorStep[index] <= (16 - stepProgress) / runSpeed) {
                                                                    index++;
                                                                    continue;
                                                                }
                                                            }
                                                            if (targetX == actorX[index] && targetY == actorY[index]) {
                                                                if (bumped == 0) {
                                                                    actorCooldown[index] += 2;
                                                                    bumped = 1;
                                                                }
                                                                if (actorSpeeds[index] <= 0) {
                                                                    canMove = 0;
                                                                    break;
                                                                }
                                                                // A standing actor reacts to the bump, and the
                                                                // player passes only when runSpeed does not exceed
                                                                // the actor's step.
                                                                if (actorStep[index] == 0) {
                                                                    interactActor(index, 2);
                                                                    if (runSpeed > actorStep[index]) {
                                                                        canMove = 0;
                                                                        break;
                                                                    }
                                                                    break allowed;
                                                                }
                                                                if (15 < 16 / actorStep[index]) {
                                                                    interactActor(index, 2);
                                                                    if (runSpeed > actorStep[index]) {
                                                                        canMove = 0;
                                                                        break;
                                                                    }
                                                                    break allowed;
                                                                }
                                                            }
                                                            if (targetX == actorNextX[index] && targetY == actorNextY[index]) {
                                                                if (bumped == 0) {
                                                                    actorCooldown[index] += 2;
                                                                }
                                                                interactActor(index, 2);
                                                                canMove = 0;
                                                                break;
                                                            }
                                                            index++;
                                                            continue;
                                                        }
                                                        index++;
                                                        continue;
                                                    }
                                                }
                                                canMove = 1;
                                                break;
                                            }
                                        } else {
                                            canMove = 0;
                                        }
                                        // A blocked step resets the target to the current tile, so
                                        // canMoveTo no longer reserves it, and still counts as
                                        // done.
                                        if (canMove == 0) {
                                            stepToY = playerPos[1];
                                            stepToX = playerPos[0];
                                            stepProgress = 0;
                                            stepFramesLeft = 0;
                                            done = true;
                                            // Standing on a river tile after a blocked step still
                                            // boards the canoe.
                                            if (isRiverTile(playerPos[0], playerPos[1])) {
                                                boardCanoe();
                                            }
                                            break;
                                        }
                                        // On maps other than the world, tile 13 at the target
                                        // becomes 14 and is redrawn before the step;
                                        // shutDoorBehind turns it back once the player has passed.
                                        if (Game.saveData.mapId != 0 && getTile(stepToX, stepToY) == 13) {
                                            setTile(stepToX, stepToY, 14);
                                            drawTile(stepToX, stepToY);
                                            if (layeredTileset) {
                                                Game.playSound(1, 3);
                                            }
                                        }
                                        // Falls through, so the first pixels of the step move in
                                        // this same call.
                                        scriptStep = 1;
                                    }
                                case 1:
                                    // With runSpeed 4, progress reads 4, 8, 12 and 16, so the step
                                    // completes on the fourth call, matching the four frames
                                    // renderMap scrolls.
                                    stepProgress += runSpeed;
                                    if (16 <= stepProgress) {
                                        // Layered tilesets only. Arriving on tile 13 or 14 on layer 0
                                        // switches to layer 1. A tile 13 or 14 just above
                                        // (wrapping to the bottom row) switches layer 1 back to
                                        // layer 0.
                                        if (layeredTileset) {
                                            if ((getTile(stepToX, stepToY) == 13 || getTile(stepToX, stepToY) == 14)
                                                    && Game.saveData.layer == 0) {
                                                Game.saveData.layer = 1;
                                                markDirty();
                                                playerPos[0] = stepToX;
                                                playerPos[1] = stepToY;
                                            }
                                            int aboveY;
                                            if ((aboveY = stepToY - 1) < 0) {
                                                aboveY = mapHeight - 1;
                                            }
                                            if ((getTile(stepToX, aboveY) == 13 || getTile(stepToX, aboveY) == 14)
                                                    && Game.saveData.layer == 1) {
                                                Game.saveData.layer = 0;
                                                markDirty();
                                            }
                                        }
                                        // shutDoorBehind is skipped for direction 2, the upward move.
                                        if (moveDirection != 2) {
                                            shutDoorBehind();
                                        }
                                        // The step counter stops at 999999999.
                                        Game.saveData.steps++;
                                        if (Game.saveData.steps > 999999999) {
                                            Game.saveData.steps = 999999999;
                                        }
                                        // Positions are stored as short values in the aliased
                                        // saveData array.
                                        playerPos[0] = (short) stepToX;
                                        playerPos[1] = (short) stepToY;
                                        stepProgress = 0;
                                        // These make pickNextAction run the pit, event tile,
                                        // damage and encounter checks once for the new tile.
                                        arrived = true;
                                        pitCheckPending = true;
                                        done = true;
                                        if (isRiverTile(playerPos[0], playerPos[1])) {
                                            boardCanoe();
                                        }
                                        // isShipAt compares tileUnderPlayer, which still holds the
                                        // tile the step started on, because it is only updated
                                        // below.
                                        if (isShipAt(playerPos[0], playerPos[1])) {
                                            boardShip();
                                        }
                                        // This is read after the position update, so direction
                                        // is the destination tile, which pushOperand source 3
                                        // returns.
                                        Game.saveData.tileUnderPlayer = (short) getTile(playerPos[0], playerPos[1]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            commandDone = done;
                            break;
                        }
                    case 4:
                        // Command 4 reads a facing byte.
                        commandDone = readFacing();
                        break;
                    case 6:
                        // Command 6 warps to another map over several frames.
                        commandDone = warpToMap();
                        break;
                    case 7:
                        // Command 7 starts a scripted battle and stays pending until the field
                        // runs again.
                        commandDone = startScriptedBattle();
                        break;
                    case 8:
                        // Commands 8 and 9 run the shop and the inn or church; commands 10 and 34
                        // show dialog text.
                        commandDone = updateShop();
                        break;
                    case 9:
                        commandDone = updateInn();
                        break;
                    case 10:
                        commandDone = runDialog(false);
                        break;
                    case 11:
                        commandDone = pushOperand();
                        // Operand and jump commands 11 to 21 take no frame of their own. runNextCommand
                        // keeps the loop going so the following command runs in the same call.
                        runNextCommand = true;
                        break;
                    case 12:
                        commandDone = storeValue();
                        runNextCommand = true;
                        break;
                    case 13:
                        commandDone = applyArithmetic();
                        runNextCommand = true;
                        break;
                    case 14:
                        commandDone = jumpIfNonZero();
                        runNextCommand = true;
                        break;
                    case 15:
                        commandDone = jump();
                        runNextCommand = true;
                        break;
                    case 16:
                        commandDone = endScript();
                        runNextCommand = true;
                        break;
                    case 18:
                        // Commands 18 and 19 switch an actor on or off by id and take no frame.
                        activateActor(readUnsignedByte());
                        runNextCommand = true;
                        break;
                    case 19:
                        deactivateActor(readUnsignedByte());
                        runNextCommand = true;
                        break;
                    case 20:
                        commandDone = scriptGiveItem();
                        runNextCommand = true;
                        break;
                    case 21:
                        commandDone = scriptTakeItem();
                        runNextCommand = true;
                        break;
                    case 22:
                        commandDone = runScriptedMove();
                        break;
                    case 23:
                        commandDone = scriptPlayMusic();
                        break;
                    case 24:
                        commandDone = scriptPlaySound();
                        break;
                    case 25:
                        // Command 25 opens effect 14 and sets escapePending, which pickNextAction
                        // turns into global script 5.
                        Game.openEffect(14);
                        escapePending = true;
                        commandDone = true;
                        break;
                    case 26:
                        // Commands 26 to 30 request overlay states and wait for them; command 31
                        // vibrates.
                        commandDone = stepCommandOne();
                        break;
                    case 27:
                        commandDone = stepCommandTwo();
                        break;
                    case 28:
                        commandDone = stepCommandFour();
                        break;
                    case 29:
                        commandDone = stepCommandFive();
                        break;
                    case 30:
                        commandDone = stepCommandThree();
                        break;
                    case 31:
                        commandDone = vibrate();
                        break;
                    case 34:
                        commandDone = runDialog(true);
                        break;
                    default:
                        // An unknown command ends as done, and the script goes on with the
                        // following byte.
                        scriptCommand = 0;
                        commandDone = true;
                        break;
                }
            } catch (Exception ex) {}
        } while (runNextCommand);
    }

    // Runs once per frame when no command is pending
    private void pickNextAction() {
        // With a script loaded, the next command is read; when the script ends the soft keys are
        // restored (unless a write to flags 45 to 48 asked to skip that once) and scriptBytes is
        // dropped. Without a script, checks run in priority order: the map start event, scripts
        // driven by flag pairs, the return warp and the escape, a running talk, the per-step
        // checks, the overview and airship keys, inspecting, and finally the menu and direction
        // keys.
        if (hasScript()) {
            if (readNextCommand()) {
                return;
            }
            // Global scripts 0 to 3 end without touching the soft keys, and the keys are also kept
            // while flag 27 is set and the lead's class is still below 6.
            if ((globalScript < 0 || globalScript > 3) && dirty && !isBusy()
                    && (!Game.saveData.flags[27] || Game.saveData.members[0].classId >= 6)) {
                if (skipMusicReset) {
                    skipMusicReset = false;
                } else {
                    Game.setSoftKeys(-1, 154);
                }
            }
            // Falls through, so the checks below run in the same call in which a script ends.
            scriptBytes = null;
        }
        // Until the map start event sets dirty, nothing else is handled, player input included.
        if (!dirty) {
            runMapStartEvent();
            return;
        }
        // Nothing here sets flag 25, so map script 9 starts again each time it ends until a script
        // sets flag 25.
        if (Game.saveData.flags[40] && !Game.saveData.flags[25]) {
            startScript(mapScripts[9]);
            return;
        }
        // Flag 22 is set before the script plays, so this script runs once.
        if (Game.saveData.flags[42] && !Game.saveData.flags[22]) {
            Game.saveData.flags[22] = true;
            playScript(mapScripts[5]);
            return;
        }
        if (Game.saveData.flags[41] && !Game.saveData.flags[39]) {
            switch (Game.saveData.mapId) {
                case 9:
                    // On map 9 a player inside columns 36 to 50 and rows 4 to 18 gets map script
                    // 26; elsewhere global script 7 runs and actor 13 is activated.
                    if (35 < playerPos[0] && playerPos[0] < 51 && 3 < playerPos[1] && playerPos[1] < 19) {
                        playScript(mapScripts[26]);
                        break;
                    }
                    loadScript(7);
                    activateActor(13);
                    break;
                default:
                    loadScript(7);
                    break;
            }
            Game.saveData.flags[39] = true;
            return;
        }
        if (Game.saveData.flags[44] && !Game.saveData.flags[26]) {
            DataReader.vibrate(66);
            playScript(mapScripts[34]);
            return;
        }
        // Each member's class rises by 6, so the check fails on later calls, and both sprites of
        // every member are reloaded for the new class: slot member from images 4 * class and 4 *
        // class + 1, and slot member + 4 from the next two.
        if (Game.saveData.flags[27] && Game.saveData.members[0].classId < 6) {
            for (int member = 0; member < 4; member++) {
                Game.saveData.members[member].classId += 6;
            }
            Combatant[] party = Game.saveData.members;
            DataReader.open("ch", Game.jobSpriteFileStarts);
            for (int member = 0; member < party.length; member++) {
                System.gc();
                short classId = party[member].classId;
                party[member].secondSprite = member;
                party[member].spriteIndex = member + 4;
                Game.getEntity(party[member].secondSprite, 0 + (classId << 2), 1 + (classId << 2));
                Game.getEntity(party[member].spriteIndex, 2 + (classId << 2), 3 + (classId << 2));
            }
            DataReader.close();
            loadScript(6);
            return;
        }
        // Four 16-bit values are read on each pass. The last three go into globalScripts[4] at indexes
        // 4, 3 and 2, cut to bytes. returnWarpPending is not cleared here.
        if (returnWarpPending) {
            // The pops undo the four pushes of warpToMap in reverse, so globalScripts[4] gets the
            // map id at index 2, x at index 3 and y at index 4; step 4 of any completed warp
            // clears returnWarpPending.
            returnLayer = popHistory();
            globalScripts[4][4] = (byte) popHistory();
            globalScripts[4][3] = (byte) popHistory();
            globalScripts[4][2] = (byte) popHistory();
            loadScript(4);
            return;
        }
        if (escapePending) {
            loadScript(5);
            return;
        }
        // Phase 0 turns the actor to face the player (0 and 2 swap, as do 1 and 3) and runs its
        // script. Phase 1 restores a standing actor's facing from actorStartDirection. Both phases
        // return, so no input is read while an actor encounter runs.
        if (talkTarget >= 0) {
            switch (talkPhase) {
                case 0:
                    // The actor turns to face the player
                    switch (playerPos[2]) {
                        case 0:
                            actorDirection[talkTarget] = 2;
                            break;
                        case 1:
                            actorDirection[talkTarget] = 3;
                            break;
                        case 2:
                            actorDirection[talkTarget] = 0;
                            break;
                        case 3:
                            actorDirection[talkTarget] = 1;
                            break;
                        default:
                            break;
                    }
                    Game.setSoftKeys(-1, -1);
                    playScript(mapScripts[actorEvent[talkTarget]]);
                    talkPhase = 1;
                    return;
                case 1:
                    // A wandering actor keeps the facing it turned to, while a stationary one
                    // turns back.
                    if (actorSpeeds[talkTarget] <= 0) {
                        actorDirection[talkTarget] = actorStartDirection[talkTarget];
                    }
                    talkTarget = -1;
                    talkPhase = 0;
                    break;
                default:
                    break;
            }
            // A talk in a phase other than 0 or 1 still returns here, so input stays blocked.
            return;
        }
        if (arrived) {
            if (pitCheckPending) {
                pitCheckPending = false;
                // On tileset 3, tile 21 plays sound 12 and overlay state 6, which sinks and hides
                // the player; arrived stays set, so the remaining checks run on a later call.
                if (tilesetId == 3 && getTile(playerPos[0], playerPos[1]) == 21) {
                    Game.playSound(1, 12);
                    requestEffect(6);
                    return;
                }
            }
            arrived = false;
            try {
                // At world tile 153, 147 with flag 34 set and flag 35 not yet set, the stripe
                // transition starts from -2 and the game switches to state 12.
                if (Game.saveData.flags[34] && !Game.saveData.flags[35] && Game.saveData.mapId == 0
                        && Game.saveData.worldPos[0] == 153 && Game.saveData.worldPos[1] == 147) {
                    stripeStep = -2;
                    targetIndex = 12;
                    scriptCommand = 0;
                    return;
                }
            } catch (Exception ex) {}
            // Event tiles map through eventTileScript to a mapScripts script, and they never fire
            // while the vehicle is 3.
            for (int index = 0; index < eventTileX.length; index++) {
                if (playerPos[0] == eventTileX[index] && playerPos[1] == eventTileY[index] && Game.saveData.vehicle != 3) {
                    playScript(mapScripts[eventTileScript[index]]);
                    return;
                }
            }
            // Members with status bit 4 lose 1 hp per step on foot, never going below 1, and
            // flashColor 2 is picked for the flash.
            int hurt = 0;
            if (Game.saveData.vehicle == 0) {
                for (int member = 0; member < Game.saveData.members.length; member++) {
                    if ((Game.saveData.members[member].status & 4) != 0) {
                        Game.saveData.members[member].hp--;
                        if (Game.saveData.members[member].hp <= 0) {
                            Game.saveData.members[member].hp = 1;
                        }
                        flashColor = 2;
                        hurt = 1;
                    }
                }
            }
            if (checkDamageTile()) {
                hurtParty();
                hurt = 1;
            }
            // Any damage plays sound 6 and the one-frame palette flash of overlay state 8.
            if (hurt != 0) {
                Game.playSound(1, 6);
                requestEffect(8);
            }
            // A successful roll switches to state 3, which starts a random battle.
            if (rollEncounter()) {
                Game.setSoftKeys(-1, -1);
                targetIndex = 3;
                scriptCommand = 0;
                return;
            }
        }
        // Holding key mask 1 on the world map opens the overview map.
        if (Game.saveData.mapId == 0 && DataReader.isKeyHeld(1L)) {
            targetIndex = 14;
            return;
        }
        // Warp states 5 to 7 play the fader before moving on
        if (airshipState >= 5) {
            // Input waits until emblemSprite reports that the take-off or landing animation has
            // finished; drawAirship advances the frame counter on each paint.
            Game.setSoftKeys(-2, -2);
            if (emblemSprite.isFinished(airshipState, airshipFrame + 1)) {
                airshipFrame = 0;
                Game.setSoftKeys(-1, 154);
                if (airshipState == 6) {
                    Game.playSound(0, mapMusic);
                    Game.saveData.vehicle = 0;
                    airshipState = 4;
                    return;
                }
                if (airshipState == 5 || airshipState == 7) {
                    airshipState = 0;
                }
            }
            return;
        }
        // In state 0 the world position follows the player on each call. When playerPos already is
        // position, this changes nothing.
        if (airshipState == 0) {
            Game.saveData.worldPos[0] = playerPos[0];
            Game.saveData.worldPos[1] = playerPos[1];
        }
        // Key mask 16416 first serves the airship: it either leaves the airship or boards it when
        // the party stands on its tile.
        if (DataReader.isPressed(16416L)) {
            if (Game.saveData.vehicle == 3) {
                byte tile;
                // With vehicle 3, a nonzero tile outside 10 to 14 starts state 7 and keeps the
                // vehicle. Otherwise the player goes back onto position and state 6 clears the
                // vehicle after the fader.
                if ((tile = getTile(playerPos[0], playerPos[1])) != 0 && (10 > tile || tile > 14)) {
                    airshipState = 7;
                } else {
                    Game.saveData.worldPos[0] = playerPos[0];
                    Game.saveData.worldPos[1] = playerPos[1];
                    Game.saveData.worldPos[2] = playerPos[2];
                    playerPos = Game.saveData.worldPos;
                    airshipState = 6;
                }
                airshipFrame = 0;
                return;
            }
            int worldX = Game.saveData.worldPos[0];
            int worldY = Game.saveData.worldPos[1];
            // Standing on the stored return point boards vehicle 3. playerPos becomes the
            // airshipPos array itself, facing 0.
            if (isAirshipOnMap() && worldX == Game.saveData.airshipPos[0] && worldY == Game.saveData.airshipPos[1]) {
                playerPos = Game.saveData.airshipPos;
                playerPos[2] = 0;
                Game.saveData.vehicle = 3;
                airshipState = 5;
                airshipFrame = 0;
                updateMapMusic();
                return;
            }
        }
        // All three targets are armed on a press; each is cleared once tried, so an inspection
        // resolves over later calls without repeating a target.
        if (!inspecting && DataReader.isPressed(16416L)) {
            inspecting = true;
            inspectActor = true;
            inspectChest = true;
            inspectTile = true;
        }
        if (inspecting) {
            // Looks at the tile in front of the player
            int frontX = playerPos[0];
            int frontY = playerPos[1];
            if (playerPos[2] == 0) {
                frontY++;
            }
            if (playerPos[2] == 2) {
                frontY--;
            }
            if (playerPos[2] == 1) {
                frontX--;
            }
            if (playerPos[2] == 3) {
                frontX++;
            }
            // The tile in front wraps across map edges, so a player on column 0 facing left looks
            // at column mapWidth - 1.
            if (mapWidth - 1 < frontX) {
                frontX -= mapWidth;
            } else if (frontX < 0) {
                frontX += mapWidth;
            }
            if (mapHeight - 1 < frontY) {
                frontY -= mapHeight;
            } else if (frontY < 0) {
                frontY += mapHeight;
            }
            int actor;
            if (inspectActor && (actor = actorAt(frontX, frontY)) != -1) {
                interactActor(actor, 1);
                inspectActor = false;
                inspectTile = false;
                return;
            }
            // Chests are matched by map id and tile; the first match wins.
            if (inspectChest) {
                int index = 0;
                int markerIndex;
                while (true) {
                    if (index >= chestMap.length) {
                        markerIndex = -1;
                        break;
                    }
                    if (Game.saveData.mapId == chestMap[index] && frontX == chestX[index] && frontY == chestY[index]) {
                        markerIndex = index;
                        break;
                    }
                    index++;
                }
                if (markerIndex != -1) {
                    openChest(markerIndex);
                    inspectChest = false;
                    return;
                }
            }
            // On tileset 1, tile 80 in front of the player runs global script 9.
            if (inspectTile && getTile(frontX, frontY) == 80 && tilesetId == 1) {
                loadScript(9);
                inspectTile = false;
                return;
            }
            inspecting = false;
        }
        // update uses key mask 1024 for the vibration toggle, so no further input is handled in
        // that frame.
        if (DataReader.isPressed(1024L)) {
            return;
        }
        if (!isBusy()) {
            // Key mask 8192 switches to state 7, which opens the party menu.
            if (DataReader.isPressed(8192L)) {
                DataReader.resetInput();
                Game.menuCursor = 0;
                targetIndex = 7;
                return;
            }
            // Each held key mask starts its own global script (0, 1, 3 or 2), which then runs as
            // commands like any other script.
            if (DataReader.isKeyHeld(131076L)) {
                loadScript(0);
                return;
            }
            if (DataReader.isKeyHeld(262400L)) {
                loadScript(1);
                return;
            }
            if (DataReader.isKeyHeld(32784L)) {
                loadScript(3);
                return;
            }
            if (DataReader.isKeyHeld(65600L)) {
                loadScript(2);
                return;
            }
        }
        // Nothing to do this frame: command 0 brings the next call back here.
        scriptCommand = 0;
    }

    /**
     * Sets the read position to an absolute offset in scriptBytes, read big-endian.
     */
    private boolean jump() {
        bufferPosition = readUnsignedShort();
        return true;
    }

    /**
     * Pops a value and jumps only when it is nonzero; the target is read either way, so a zero
     * continues right after it.
     */
    private boolean jumpIfNonZero() {
        int target = readUnsignedShort();
        if (pop() != 0) {
            bufferPosition = target;
        }
        return true;
    }

    /**
     * Moving past the last byte makes readNextCommand end the script.
     */
    private boolean endScript() {
        bufferPosition = scriptBytes.length;
        return true;
    }

    // Pushes either a literal from the script or a game value onto the script stack
    private boolean pushOperand() {
        // Mode byte 1 pushes the next two bytes as a signed 16-bit value, so bytes 0xFF 0xFE push
        // -2. Any other mode reads a source byte and pushes the saved value it names, and some
        // sources read an index byte first. A push onto a full stack is dropped.
        if (readUnsignedByte() == 1) {
            short value;
            // With fewer than two bytes left, the literal is 0.
            if (scriptBytes.length - 1 < bufferPosition + 1) {
                value = 0;
            } else {
                int high = scriptBytes[bufferPosition++] & 0xff;
                value = (short) ((scriptBytes[bufferPosition++] & 0xff) + (high << 8));
            }
            push(value);
            return true;
        }
        switch (readUnsignedByte()) {
            case 1:
                {
                    int row = readUnsignedByte();
                    int column = readUnsignedByte();
                    push(Game.saveData.items[row][column]);
                    break;
                }
            case 2:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.keyItems[index]);
                    break;
                }
            case 3:
                {
                    // Source 3 is the tile under the player, which is updated at the end of each
                    // step.
                    push(Game.saveData.tileUnderPlayer);
                    break;
                }
            case 4:
                {
                    push(Game.saveData.gold);
                    break;
                }
            case 5:
                {
                    push(Game.saveData.playTime);
                    break;
                }
            case 6:
                {
                    push(Game.saveData.steps);
                    break;
                }
            case 7:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.worldPos[index]);
                    break;
                }
            case 8:
                {
                    push(Game.saveData.mapId);
                    break;
                }
            case 9:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.mapPos[index]);
                    break;
                }
            case 10:
                {
                    push(playerPos[2]);
                    break;
                }
            case 11:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.shipPos[index]);
                    break;
                }
            case 12:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.airshipPos[index]);
                    break;
                }
            case 13:
                {
                    push(Game.saveData.vehicle);
                    break;
                }
            case 14:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.flags[index] ? 1 : 0);
                    break;
                }
            case 15:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.itemsTaken[index] ? 1 : 0);
                    break;
                }
            case 16:
                {
                    // The column byte is read before the row byte.
                    push(getTile(readUnsignedByte(), readUnsignedByte()));
                    break;
                }
            // An unknown source pushes nothing.
            default:
                break;
        }
        return true;
    }


    // Pops two operands from the script stack and pushes the result of the selected operation
    private boolean applyArithmetic()
    {
        // Pops b and then a, so a is the value pushed first: pushing 7, then 2, and applying
        // operation 1 leaves 5. Comparisons push 1 or 0: 4 equal, 5 not equal, 6 a <= b, 7 a >= b,
        // 8 a < b, 9 a > b. A division by zero throws, and the catch in runStates ends the command
        // with both operands gone.
        int operand = readUnsignedByte();
        int b = pop();
        int a = pop();

        switch (operand)
        {
        case 0: // '\0'
            push(a + b);
            return true;

        case 1: // '\001'
            push(a - b);
            return true;

        case 2: // '\002'
            push(a * b);
            return true;

        case 3: // '\003'
            push(a / b);
            return true;

        case 4: // '\004'
            push(a != b ? 0 : 1);
            return true;

        case 5: // '\005'
            push(a == b ? 0 : 1);
            return true;

        case 6: // '\006'
            push(b >= a ? 1 : 0);
            return true;

        case 7: // '\007'
            push(b <= a ? 1 : 0);
            return true;

        case 8: // '\b'
            push(b > a ? 1 : 0);
            return true;

        case 9: // '\t'
            push(b < a ? 1 : 0);
            return true;
        }
        // An unknown operation drops both operands.
        return true;
    }

    /**
     * Pops a value and writes it to the target named by the next byte, using the same source
     * numbers as pushOperand; indexed targets read an index byte after the mode byte.
     */
    private boolean storeValue()
    {
        // The value is popped before the mode byte is read.
        int value = pop();
        int mode = readUnsignedByte();

        switch (mode)
        {
        case 1: // '\001'
            {
                int row = readUnsignedByte();
                int col = readUnsignedByte();
                Game.saveData.items[row][col] = (short)value;
                return true;
            }

        case 2: // '\002'
            {
                int idx = readUnsignedByte();
                Game.saveData.keyItems[idx] = (short)value;
                return true;
            }

        case 3: // '\003'
            // The tile under the player is stored as a byte, so values outside -128 to 127 wrap.
            Game.saveData.tileUnderPlayer = (byte)value;
            return true;

        case 4: // '\004'
            Game.saveData.gold = value;
            return true;

        case 5: // '\005'
            Game.saveData.playTime = value;
            return true;

        case 6: // '\006'
            Game.saveData.steps = value;
            return true;

        case 7: // '\007'
            {
                int idx = readUnsignedByte();
                Game.saveData.worldPos[idx] = value;
                return true;
            }

        case 8: // '\b'
            // Writing the map id loads no data; only later code that reads mapId sees the change.
            Game.saveData.mapId = (short)value;
            return true;

        case 9: // '\t'
            {
                int idx = readUnsignedByte();
                Game.saveData.mapPos[idx] = value;
                return true;
            }

        case 10: // '\n'
            // Writing the facing goes through playerPos into whichever position array it aliases.
            playerPos[2] = (short)value;
            return true;

        case 11: // '\013'
            {
                int idx = readUnsignedByte();
                Game.saveData.shipPos[idx] = value;
                return true;
            }

        case 12: // '\f'
            {
                int idx = readUnsignedByte();
                Game.saveData.airshipPos[idx] = value;
                return true;
            }

        case 13: // '\r'
            Game.saveData.vehicle = (short)value;
            return true;

        case 14: // '\016'
            {
                int idx = readUnsignedByte();
                Game.saveData.flags[idx] = value != 0;
                // Writing any of flags 45 to 48 also sets skipMusicReset.
                if (idx >= 45 && idx <= 48)
                {
                    skipMusicReset = true;
                }
                return true;
            }

        case 15: // '\017'
            {
                int idx = readUnsignedByte();
                Game.saveData.itemsTaken[idx] = value != 0;
                return true;
            }

        case 16: // '\020'
            {
                int tx = readUnsignedByte();
                int ty = readUnsignedByte();
                // Writes a tile and redraws it in the field buffer, so the change shows at once.
                setTile(tx, ty, (byte)value);
                drawTile(tx, ty);
                return true;
            }
        }
        // An unknown mode drops the value.
        return true;
    }

    // Script value stack
    private boolean push(int value)
    {
        // Holds up to 100 entries, indexes 0 to 99; a push onto a full stack returns false and
        // leaves the stack as it is.
        if (100 - 1 < valueStackTop)
        {
            return false;
        } else
        {
            valueStack[++valueStackTop] = value;
            return true;
        }
    }

    private int pop()
    {
        // Popping an empty stack yields 0 and leaves the stack empty.
        if (valueStackTop < 0)
        {
            return 0;
        } else
        {
            return valueStack[valueStackTop--];
        }
    }

    /**
     * After a step ends, turns a tile 14 the player just left back into 13 and redraws it, on
     * every map but the world; with a layered tileset sound 3 plays.
     */
    private void shutDoorBehind()
    {
        if (Game.saveData.mapId == 0)
        {
            return;
        }
        if (getTile(stepFromX, stepFromY) == 14)
        {
            setTile(stepFromX, stepFromY, 13);
            drawTile(stepFromX, stepFromY);
            if (layeredTileset)
            {
                Game.playSound(1, 3);
            }
        }
    }

    /**
     * Decides whether an actor may step onto a tile. The tile must be passable, must not be the
     * player's tile or step target, must not be the current or next tile of another active actor,
     * must not be tile 13 or 14, and must not be an event tile. The actor passed as exclude is
     * skipped, so it never blocks itself.
     */
    private boolean canMoveTo(int x, int y, int exclude)
    {
        if (!isPassable(x, y))
        {
            return false;
        }

        if (playerPos[0] == x && playerPos[1] == y)
        {
            return false;
        }

        if (stepToX == x && stepToY == y)
        {
            return false;
        }

        for (int i = 0; i < actorCount; i++)
        {
            if (actorStates[i] == 0 || i == exclude)
            {
                continue;
            }

            if (x == actorX[i] && y == actorY[i])
            {
                return false;
            }

            if (x == actorNextX[i] && y == actorNextY[i])
            {
                return false;
            }
        }

        // Actors never enter tiles 13 and 14.
        if (getTile(x, y) == 13 || getTile(x, y) == 14)
        {
            return false;
        }

        // eventTileX[i] and eventTileY[i] are read as an x/y pair of blocked coordinates.
        for (int i = 0; i < eventTileX.length; i++)
        {
            if (x == eventTileX[i] && y == eventTileY[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides whether the party may enter a tile with its current vehicle. Each of maps 0, 10 and
     * 18 has one tile that is always passable, such as tile 103, which loadLevel writes at world
     * tile 153, 147 when flag 34 is set.
     */
    private boolean isPassable(int x, int y)
    {
        switch (Game.saveData.mapId)
        {
        case 0: // '\0'
            if (getTile(x, y) == 103)
            {
                return true;
            }
            break;

        case 10: // '\n'
            if (getTile(x, y) == 60)
            {
                return true;
            }
            break;

        case 18: // '\022'
            if (getTile(x, y) == 42)
            {
                return true;
            }
            break;
        }

        // Modes 0 and 1 pass tiles below passableBelow. Mode 2 passes only the listed tile ranges,
        // plus tile 57 while flags[43] is set. Any higher mode passes everything.
        if (Game.saveData.vehicle <= 1)
        {
            if (getTile(x, y) < passableBelow)
            {
                return true;
            }
            // On foot or by canoe, the ship's tile is passable when isShipAt accepts it, so the
            // party can walk onto the ship to board it.
            if (isShipAt(x, y))
            {
                return true;
            }
        } else
        if (Game.saveData.vehicle == 2)
        {
            if (61 <= getTile(x, y) && getTile(x, y) <= 65 ||
                5 <= getTile(x, y) && getTile(x, y) <= 9 ||
                Game.saveData.flags[43] && getTile(x, y) == 57)
            {
                return true;
            }

        } else
        {
            return true;
        }
        return false;
    }

    /**
     * Script command 7. Step 0 reads the background and battle id, records them and switches to
     * state 3, which starts the battle. The command stays current while the battle runs, and step
     * 1 reports it done when the field runs again.
     */
    private boolean startScriptedBattle()
    {
        switch (scriptStep)
        {
        case 0: // '\0'
            scriptedBackground = readUnsignedByte();
            scriptedBattleId = readUnsignedByte();
            scriptedBattle = true;
            battleIntroStep = 0;
            targetIndex = 3;
            scriptStep = 1;
            break;

        case 1: // '\001'
            return true;
        }
        return false;
    }

    /**
     * Command 4 sets facing and moveDirection from a signed script byte without moving.
     */
    private boolean readFacing()
    {
        byte value = readByte();
        playerPos[2] = value;
        moveDirection = value;
        return true;
    }

    private boolean vibrate()
    {
        // The byte is signed, so a value above 127 reads as negative and, like 0, is clamped to 1.
        // Index 3 vibrates for 3 * 66 = 198 ms.
        byte ticks = readByte();

        if (ticks <= 0)
        {
            ticks = 1;
        }

        int duration = ticks * 66;

        DataReader.vibrate(duration);
        return true;
    }

    /**
     * Script command 6 warps to another map in five steps. Step 0 starts the closing bars once no
     * overlay blocks, step 1 waits for them, step 2 reads map, x, y and facing and loads the map,
     * step 3 runs prepareStart, and step 4 sets wrapping, autosaves and starts the map start
     * event. From step 2 on, paint shows the loading screen.
     */
    private boolean warpToMap()
    {
        switch (scriptStep)
        {
        case 0: // '\0'
            if (!isBusy())
            {
                Game.stopSounds(1);
                Game.stopSounds(0);
                Game.playSound(1, 59);
                requestEffect(3);
                Game.setSoftKeys(-1, -1);
                scriptStep = 1;
            }
            break;

        case 1: // '\001'
            if (!isBusy())
            {
                scriptStep = 2;
            }
            break;

        case 2: // '\002'
            byte targetMap = readByte();
            int x = readUnsignedByte();
            int y = readUnsignedByte();
            int facing = readUnsignedByte();

            // A warp to the world map empties the history stack.
            if (targetMap == 0)
            {
                Game.saveData.stackTop = -1;
            } else
            if (!returnWarpPending && Game.saveData.mapId != targetMap)
            {
                // Map id, x, y and layer are pushed in this order, so the return warp in
                // pickNextAction pops them in reverse; a return warp, or a warp within the same
                // map, pushes nothing.
                pushHistory(Game.saveData.mapId);
                pushHistory((short)playerPos[0]);
                pushHistory((short)playerPos[1]);
                pushHistory(Game.saveData.layer);
            }

            loadLevel(targetMap, false);

            // Map 0 with x and y both 0 keeps the stored world position; every other warp takes x
            // and y modulo the map size, so x 30 on a map 24 tiles wide becomes 6.
            if (targetMap != 0 || x != 0 || y != 0)
            {
                x %= mapWidth;
                y %= mapHeight;
                playerPos[0] = (short)x;
                playerPos[1] = (short)y;
            }

            playerPos[2] = facing;
            moveDirection = facing;
            scriptStep = 3;
            break;

        case 3: // '\003'
            prepareStart();
            scriptStep = 4;
            break;

        case 4: // '\004'
            // Maps 0 and 62 wrap both ways and map 17 only across; for maps 17 and 62, loadMap
            // leaves out the 24-tile padding on exactly the axes that wrap.
            boolean wrapX = Game.saveData.mapId == 0 ||
                Game.saveData.mapId == 17 ||
                Game.saveData.mapId == 62;

            boolean wrapY = Game.saveData.mapId == 0 ||
                Game.saveData.mapId == 62;

            resetWrap(wrapX, wrapY);
            autoSave();

            // mapStartStep 1 makes runMapStartEvent play map script 0, and dirty false keeps input
            // off until it finishes.
            mapStartStep = 1;
            returnWarpPending = false;
            escapePending = false;
            dirty = false;
            return true;

        default:
            break;
        }
        return false;

    }

    /**
     * Saves to slot 3 when setting 5 is 1; an exception while saving makes it return false, and
     * the game goes on.
     */
    private static boolean autoSave()
    {
        try
        {
            if (Game.settingValues[5] == 1)
            {
                Game.saveSlot(Game.saveData, 3);
            }
            return true;
        } catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * Script commands 10 and 34 show a text in the dialog box. Step 0 wraps the text into pages of
     * four lines, step 1 grows the box, step 2 reveals the lines, step 3 waits for a key to turn
     * the page, and step 4 shrinks the box; dialogPhase mirrors the step for paintScreen.
     */
    private boolean runDialog(boolean secondRange)
    {
        switch (scriptStep)
        {
        case 0: // '\0'
            // The text id is read only when no overlay blocks, so the script bytes stay unread
            // until then.
            if (!isBusy())
            {
                Game.setSoftKeys(153, -1);
                dialogId = readUnsignedShort();
                if (secondRange)
                {
                    // With secondRange set, the id is offset into a second range of dialog entries.
                    dialogId += 763;
                }
                dialogText = Game.getString(dialogId);
                String text = dialogText;
                byte encodedText[] = DataReader.toBytes(text);
                Vector lines = new Vector();
                int pageLine = 0;
                int startIndex = 0;
                int lastBreakIndex = 0;
                int lineWidth = 0;
                int textLen = text.length();

                // Wraps the text into lines no wider than 310 pixels
                for (int i = 0; i <= textLen; i++)
                {
                    boolean breakOnSpace = false;
                    boolean isExplicitBreak = false;
                    boolean isCenterMarker = false;

                    // The end of the text counts as a line break, so the last line is always
                    // emitted.
                    if (i == textLen ||
                        text.startsWith("%n", i) ||
                        text.startsWith("%N", i))
                    {
                        isExplicitBreak = true;
                    } else if (text.startsWith("%c", i) ||
                        text.startsWith("%C", i))
                    {
                        isCenterMarker = true;
                    } else if (text.charAt(i) == ' ')
                    {
                        breakOnSpace = true;
                    }

                    if (!breakOnSpace && !isExplicitBreak && !isCenterMarker)
                    {
                        continue;
                    }

                    // The width covers the text from the previous break up to the character before
                    // this one, including its leading space.
                    int wordWidth = DataReader.measureText(encodedText, lastBreakIndex, i - 1);

                    // When a line already holds text and this word would take it past 310 pixels,
                    // the line is emitted up to the previous break and the word starts the next
                    // line.
                    if (lineWidth > 0 && lineWidth + wordWidth > 310)
                    {
                        pageLine = appendLine(lines, pageLine,
                            text.substring(startIndex, lastBreakIndex));
                        startIndex = lastBreakIndex;
                        lastBreakIndex = i;
                        lineWidth = wordWidth;
                    } else
                    {
                        lastBreakIndex = i;
                        lineWidth += wordWidth;
                    }

                    if (isExplicitBreak || isCenterMarker)
                    {
                        pageLine = appendLine(lines, pageLine,
                            text.substring(startIndex, i));
                        // Skips the second character of the two-character marker; startIndex then
                        // begins after it.
                        i++;
                        startIndex = i + 1;
                        lastBreakIndex = i + 1;
                        lineWidth = 0;

                        if (isCenterMarker)
                        {
                            pageLine = 0;
                        }
                    }
                }

                String pages[][] = new String[lines.size()][];

                for (int idx = 0; idx < pages.length; idx++)
                {
                    pages[idx] = (String[])lines
                        .elementAt(idx);
                }

                dialogLines = pages;
                scriptStep = 1;
                dialogPhase = 1;
                dialogPage = 0;
            }
            break;

        case 1: // '\001'
            if (dialogBoxHeight < 54)
            {
                dialogBoxHeight += 9;
            } else
            {
                dialogBoxHeight = 54;
                revealedChars = 0;
                if (Game.settingValues[0] == 1)
                {
                    revealSpeed = 20;
                } else
                {
                    revealSpeed = 2;
                }
                // dialogLine is the index of the line being revealed, from 0 to 3.
                dialogLine = 0;
                scriptStep = 2;
                dialogPhase = 2;
            }
            break;

        case 2: // '\002'
            revealedChars += revealSpeed;
            if (Game.settingValues[0] == 1 || DataReader.isPressed(20512L))
            {
                dialogLine = 3;
                revealedChars = dialogLines[dialogPage][dialogLine].length();
            }
            if (revealedChars >= dialogLines[dialogPage][dialogLine].length())
            {
                revealedChars = 0;
                dialogLine++;
                if (dialogLine >= 4)
                {
                    scriptStep = 3;
                    dialogPhase = 3;
                }
            }
            break;

        case 3: // '\003'
            if (DataReader.isPressed(20512L))
            {
                dialogPage++;
                if (dialogPage >= dialogLines.length)
                {
                    scriptStep = 4;
                    dialogPhase = 4;
                } else
                {
                    scriptStep = 1;
                    dialogPhase = 1;
                }
            }
            break;

        case 4: // '\004'
            if (dialogBoxHeight > 16)
            {
                dialogBoxHeight -= 9;
            } else
            {
                scriptStep = 5;
                dialogPhase = 5;
                Game.setSoftKeys(-2, -2);
                return true;
            }
            break;

        default:
            return false;
        }
        return false;
    }

    private boolean scriptGiveItem()
    {
        int x = readUnsignedByte();
        int y = readUnsignedByte();
        Game.addItem(x, y);
        return true;
    }

    private boolean scriptTakeItem()
    {
        int x = readUnsignedByte();
        int y = readUnsignedByte();
        Game.removeItem(x, y);
        return true;
    }

    private static boolean isAirshipOnMap()
    {
        if (Game.saveData.mapId == 0 && Game.saveData.flags[26])
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Scrolls the tile buffer, redrawing only the newly exposed columns and rows when possible
    private void renderMap(Graphics g)
    {

        int stepOffset = 0;
        reverseStepY = 0;
        reverseStepX = 0;
        int x = playerPos[0];
        int y = playerPos[1];

        if (stepFramesLeft > 0)
        {
            stepFramesLeft--;

            switch (moveDirection)
            {
            case 0: // '\0'
                reverseStepY = -1;
                break;

            case 1: // '\001'
                reverseStepX = 1;
                break;

            case 2: // '\002'
                reverseStepY = 1;
                break;

            case 3: // '\003'
                reverseStepX = -1;
                break;
            }

            // stepPixels is pixels moved per frame and must be nonzero while stepFramesLeft is
            // positive. With stepPixels 4, framesPerTile is 4 frames per 16-pixel tile, and after the
            // decrement stepOffset runs 4, 8, 12, 16 as stepFramesLeft falls 3, 2, 1, 0.
            int framesPerTile = 16 / stepPixels;
            stepOffset = stepPixels * (framesPerTile - stepFramesLeft);
            x = stepFromX;
            y = stepFromY;
        }

        viewPixelX = (x << 4) -
            stepOffset * reverseStepX;

        viewPixelY = (y << 4) -
            stepOffset * reverseStepY;

        // These offsets put the focus tile at pixel (152,110) of the 320x220 view, so
        // viewPixelX/viewPixelY become the view's top-left corner in map pixels.
        viewPixelX -= 152;
        viewPixelY -= 110;

        if (wrapX)
        {
            int width = wrapWidth << 4;

            for (; viewPixelX < 0; viewPixelX += width)
            {
            }

            for (; viewPixelX >= width; viewPixelX -= width)
            {
            }
        }

        if (wrapY)
        {
            int height = wrapHeight << 4;

            for (; viewPixelY < 0; viewPixelY += height)
            {
            }

            for (; viewPixelY >= height; viewPixelY -= height)
            {
            }

        }

        boolean needsRedraw = bufferValid;
        // A full rebuild happens when bufferValid is false (it is set true only at the end of this
        // method) or when markDirty was called; otherwise only the newly exposed strips are drawn.
        needsRedraw = !needsRedraw || fullRedraw;

        if (!needsRedraw)
        {
            int dx = viewPixelX - (viewLeft << 4);

            if (dx < 0)
            {
                int leftStripWidth = (-dx + 15) / 16;

                if (leftStripWidth >= 21)
                {
                    needsRedraw = true;
                } else
                {
                    viewLeft -= leftStripWidth;
                    ringX -= leftStripWidth;

                    if (ringX < 0)
                    {
                        ringX += 21;
                    }

                    if (wrapX && viewLeft < 0)
                    {
                        viewLeft += wrapWidth;
                    }

                    drawWrappedTiles(viewLeft, viewTop,
                        leftStripWidth, 15);
                }
            } else
            if (dx > 16)
            {
                int rightStripWidth = (dx - 1) / 16;

                if (rightStripWidth >= 21)
                {
                    needsRedraw = true;
                } else
                {
                    viewLeft += rightStripWidth;
                    ringX += rightStripWidth;

                    if (ringX >= 21)
                    {
                        ringX -= 21;
                    }

                    if (wrapX && viewLeft >= wrapWidth)
                    {
                        viewLeft -= wrapWidth;
                    }

                    drawWrappedTiles(viewLeft + 21 -
                        rightStripWidth, viewTop,
                        rightStripWidth, 15);
                }
            }

        }

        if (!needsRedraw)
        {
            int dy = viewPixelY - (viewTop << 4);

            if (dy < 0)
            {
                int topStripHeight = (-dy + 15) / 16;

                if (topStripHeight >= 15)
                {
                    needsRedraw = true;
                } else
                {
                    viewTop -= topStripHeight;
                    ringY -= topStripHeight;

                    if (ringY < 0)
                    {
                        ringY += 15;
                    }

                    if (wrapY && viewTop < 0)
                    {
                        viewTop += wrapHeight;
                    }

                    drawWrappedTiles(viewLeft, viewTop, 21,
                        topStripHeight);
                }
            } else
            if (dy > 20)
            {
                int bottomStripHeight = (dy - 1) / 16;

                if (bottomStripHeight >= 15)
                {
                    needsRedraw = true;
                } else
                {
                    viewTop += bottomStripHeight;
                    ringY += bottomStripHeight;

                    if (ringY >= 15)
                    {
                        ringY -= 15;
                    }

                    if (wrapY && viewTop >= wrapHeight)
                    {
                        viewTop -= wrapHeight;
                    }

                    drawWrappedTiles(viewLeft, viewTop + 15 -
                        bottomStripHeight, 21,
                        bottomStripHeight);
                }
            }
        }

        if (needsRedraw)
        {
            viewLeft = viewPixelX / 16;

            if (viewPixelX < 0)
            {
                viewLeft--;
            }

            if (wrapX)
            {
                for (; viewLeft < 0; viewLeft += wrapWidth)
                {
                }

                for (; viewLeft >= wrapWidth; viewLeft -= wrapWidth)
                {
                }
            }

            viewTop = viewPixelY / 16;

            if (viewPixelY < 0)
            {
                viewTop--;
            }

            if (wrapY && viewTop < 0)
            {
                for (; viewTop < 0; viewTop += wrapHeight)
                {
                }

                for (; viewTop >= wrapHeight; viewTop -= wrapHeight)
                {
                }

            }

            ringX = 0;
            ringY = 0;
            drawWrappedTiles(viewLeft, viewTop, 21, 15);
        }

        fullRedraw = false;
        bufferValid = true;

        int srcTileX = ringX << 4;
        int srcTileY = ringY << 4;
        int destLeftPx = ((ringX - viewLeft) << 4) + viewPixelX;
        int destTopPx = ((ringY - viewTop) << 4) + viewPixelY;

        if (destLeftPx > 336)
        {
            destLeftPx -= 336;
        }

        if (destTopPx > 240)
        {
            destTopPx -= 240;
        }

        boolean isOnScreenX = destLeftPx >= srcTileX && destLeftPx > 16;
        boolean isOnScreenY = destTopPx >= srcTileY && destTopPx > 20;

        isOnScreenX = !isOnScreenX;
        isOnScreenY = !isOnScreenY;

        if (isOnScreenX)
        {
            if (isOnScreenY)
            {
                drawOffscreenImage(0, 0, DataReader.displayWidth, DataReader.displayHeight,
                    0 - destLeftPx, 0 - destTopPx, g);
            } else
            {
                int breakY = 240 - destTopPx;
                drawOffscreenImage(0, 0, DataReader.displayWidth, breakY,
                    0 - destLeftPx, 0 - destTopPx, g);
                drawOffscreenImage(0, breakY, DataReader.displayWidth, DataReader.displayHeight - breakY,
                    0 - destLeftPx, breakY, g);
            }
        } else
        if (isOnScreenY)
        {
            int breakX = 336 - destLeftPx;
            drawOffscreenImage(0, 0, breakX, DataReader.displayHeight,
                0 - destLeftPx, 0 - destTopPx, g);
            drawOffscreenImage(breakX, 0, DataReader.displayWidth - breakX, DataReader.displayHeight,
                breakX, 0 - destTopPx, g);
        } else
        {
            int breakX = 336 - destLeftPx;
            int breakY = 240 - destTopPx;
            drawOffscreenImage(0, 0, breakX, breakY,
                0 - destLeftPx, 0 - destTopPx, g);
            drawOffscreenImage(breakX, 0, DataReader.displayWidth - breakX, breakY,
                breakX, 0 - destTopPx, g);
            drawOffscreenImage(0, breakY, breakX, DataReader.displayHeight - breakY,
                0 - destLeftPx, breakY, g);
            drawOffscreenImage(breakX, breakY, DataReader.displayWidth - breakX, DataReader.displayHeight - breakY,
                breakX, breakY, g);
        }

        setClipRect(0, 0, DataReader.displayWidth, DataReader.displayHeight, g);
    }

    private void markDirty()
    {
        fullRedraw = true;
    }

    private void drawTile(int x, int y)
    {
        if (fullRedraw)
        {
            return;
        }

        if (x < viewLeft || x >= viewLeft + 21)
        {
            return;
        }
        if (y < viewTop || y >= viewTop + 15)
        {
            return;
        } else
        {
            drawWrappedTiles(x, y, 1, 1);
            return;
        }
    }

    private void drawSpotTile(Graphics g)
    {
        boolean nearSpot = false;
        if (Game.saveData.mapId == 0 && Game.saveData.flags[34])
        {
            if (153 >= playerPos[0] - 8 && playerPos[0] + 8 >= 153)
            {
                if (147 >= playerPos[1] - 8 && playerPos[1] + 8 >= 147)
                {
                    nearSpot = true;
                }
            }
        }

        if (nearSpot)
        {
            int spotX = 153;
            int spotY = 147;
            if (mapWidth <= 153)
            {
                spotX = 153 - mapWidth;
            }

            if (spotX < 0)
            {
                spotX += mapWidth;
            }

            if (mapHeight <= 147)
            {
                spotY = 147 - mapHeight;
            }

            if (spotY < 0)
            {
                spotY += mapHeight;
            }

            int drawX = 152 - ((playerPos[0] << 4) -
                (stepProgress * reverseStepX << 4) / 16);
            int drawY = 110 - ((playerPos[1] << 4) -
                (stepProgress * reverseStepY << 4) / 16);
            // These offsets are 153*16 and 147*16, the fixed point's pixel position, so drawX/drawY
            // become its screen position; the checks below then wrap it by one map size.
            drawX += 2448;
            drawY += 2352;

            if (drawX < 0)
            {
                drawX += mapWidth << 4;
            }

            if (mapWidth << 4 <= drawX)
            {
                drawX -= mapWidth << 4;
            }

            if (drawY < 0)
            {
                drawY += mapHeight << 4;
            }

            if (mapHeight << 4 <= drawY)
            {
                drawY -= mapHeight << 4;
            }

            g.drawImage(tileImages[Game.saveData.layer][getTile(spotX, spotY)],
                drawX, drawY, 20);
        }
    }

    private boolean isRiverTile(int x, int y)
    {
        if (Game.saveData.mapId == 0 && 55 <= getTile(x, y) && getTile(x, y) <= 60)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void boardCanoe()
    {
        if (Game.saveData.vehicle == 0)
        {
            Game.saveData.vehicle = 1;
        }
    }

    private void drawShip(Graphics g)
    {
        boolean shipOwned = false;
        if ((Game.saveData.mapId == 0 && Game.saveData.flags[16]) ||
            Game.saveData.mapId == 0 && Game.saveData.flags[16])
        {
            shipOwned = true;
        }
        if (shipOwned)
        {
            int sx = 152 - (playerPos[0] << 4);
            int sy = 110 - (playerPos[1] << 4);
            int anim = DataReader.defaultTransform;
            int frame = Game.saveData.shipPos[2];
            if (Game.saveData.vehicle != 2)
            {
                sx += (stepProgress * reverseStepX << 4) / 16;
                sy += (stepProgress * reverseStepY << 4) / 16;
                anim = 0;
            } else
            if (stepProgress != 0)
            {
                frame += 4;
            }
            // shipPos holds a tile position drawn relative to the player. If it lands off
            // screen, it is shifted by one map width or height so wrapped maps still show it.
            int drawX = sx + (Game.saveData.shipPos[0] << 4);
            if (DataReader.displayWidth < drawX)
            {
                drawX -= mapWidth << 4;
            } else
            if (drawX < -16)
            {
                drawX += mapWidth << 4;
            }
            int drawY = sy + (Game.saveData.shipPos[1] << 4);
            if (208 < drawY)
            {
                drawY -= mapHeight << 4;
            } else
            if (drawY < -16)
            {
                drawY += mapHeight << 4;
            }
            boolean hidden;
            if (Game.saveData.shipPos[0] == 153 &&
                Game.saveData.shipPos[1] == 147 && stepProgress == 0)
            {
                hidden = true;
            } else
            {
                hidden = false;
            }
            // Nothing is drawn while the position equals the fixed point (153,147) and stepProgress
            // is 0, but shipFrame is still updated.
            if (!hidden)
            {
                shipSprite.drawSprite(g, frame, anim, drawX, drawY - 6);
            }

            shipFrame = anim;
        }
    }

    private static boolean isShipAt(int x, int y)
    {
        if (Game.saveData.mapId != 0)
        {
            return false;
        }
        if (!Game.saveData.flags[16])
        {
            return false;
        }
        if (Game.saveData.shipPos[0] != x || Game.saveData.shipPos[1] != y)
        {
            return false;
        }
        if (5 <= Game.saveData.tileUnderPlayer && Game.saveData.tileUnderPlayer <= 9 ||
            55 <= Game.saveData.tileUnderPlayer && Game.saveData.tileUnderPlayer <= 59)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void boardShip()
    {
        if (Game.saveData.vehicle == 0)
        {
            // playerPos becomes the same array as Game.saveData.shipPos, so later writes through
            // either name affect both.
            playerPos = Game.saveData.shipPos;
            Game.saveData.vehicle = 2;
            updateMapMusic();
            return;
        }
        Game.saveData.worldPos[0] = playerPos[0];
        Game.saveData.worldPos[1] = playerPos[1];
        Game.saveData.worldPos[2] = playerPos[2];
    }




    private void drawAirship(Graphics graphics) {
        if (isAirshipOnMap()) {
            int offsetX = 152 - (playerPos[0] << 4);
            int offsetY = 110 - (playerPos[1] << 4);
            if (Game.saveData.vehicle != 3) {
                // Shifting left 4 and then dividing by 16 cancels out exactly, so the scroll
                // offset is stepProgress * reverseStepX; it is skipped in party mode 3.
                offsetX += ((stepProgress * reverseStepX) << 4) / 16;
                offsetY += ((stepProgress * reverseStepY) << 4) / 16;
            }
            // Wrap the drawing position around the map edges
            int drawX = offsetX + (Game.saveData.airshipPos[0] << 4);
            if (DataReader.displayWidth < drawX) {
                drawX -= mapWidth << 4;
            } else if (drawX < -16) {
                drawX += mapWidth << 4;
            }
            int drawY = offsetY + (Game.saveData.airshipPos[1] << 4);
            if (208 < drawY) {
                drawY -= mapHeight << 4;
            } else if (drawY < -16) {
                drawY += mapHeight << 4;
            }
            if (airshipState == 0) {
                emblemSprite.drawSprite(graphics, Game.saveData.airshipPos[2], airshipFrame, drawX, drawY);
            } else {
                emblemSprite.drawSprite(graphics, airshipState, airshipFrame, drawX, drawY);
            }
            airshipFrame++;
        }
    }

    private boolean checkDamageTile() {
        if (28 <= Game.saveData.mapId && Game.saveData.mapId <= 33
                && 4 == getTile(playerPos[0], playerPos[1])) {
            // The value chosen here is later swapped by overlay state 8 before being applied as
            // the lead sprite's palette.
            flashColor = 1;
            return true;
        }
        if (39 <= Game.saveData.mapId && Game.saveData.mapId <= 43
                && 4 == getTile(playerPos[0], playerPos[1])) {
            flashColor = 4;
            return true;
        }
        return false;
    }

    private boolean isFacingSwitch() {
        // Only command 7 at scriptedBattleId 119 to 122 can trigger a switch. The checked tile is
        // the one the player faces: 0 is y+1, 2 is y-1, 1 is x-1 and 3 is x+1.
        if (scriptCommand == 7 && (scriptedBattleId == 122 || scriptedBattleId == 121 || scriptedBattleId == 120 || scriptedBattleId == 119)) {
            int tx = playerPos[0];
            int ty = playerPos[1];
            if (playerPos[2] == 0) {
                ty++;
            }
            if (playerPos[2] == 2) {
                ty--;
            }
            if (playerPos[2] == 1) {
                tx--;
            }
            if (playerPos[2] == 3) {
                tx++;
            }
            int target;
            if ((target = actorAt(tx, ty)) != -1 && actorSprites[target] == 27) {
                return true;
            }
        }
        return false;
    }

    /**
     * indicatorStep is the phase. Phase 0 loads the indicator sprite and arms the paint; phase 1
     * counts frames and reports done on its seventh call, once the count reaches 7.
     */
    private boolean tickWait() {
        switch (indicatorStep) {
            case 0:
                indicatorSprite = Game.loadEffect(26);
                indicatorFrame = 0;
                indicatorShown = true;
                indicatorStep = 1;
                break;

            case 1:
                indicatorFrame++;
                if (6 < indicatorFrame) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    private void paintIndicator(Graphics graphics) {
        if (actorStates.length == 0) {
            return;
        }
        if (!indicatorShown) {
            return;
        }
        if (indicatorSprite == null || actorStates[0] == 0 || actorSprites[0] != 27) {
            return;
        }
        switch (Game.saveData.mapId) {
            case 5:
                indicatorSprite.palette = 2;
                break;

            case 10:
                indicatorSprite.palette = 3;
                break;

            case 33:
                indicatorSprite.palette = 1;
                break;

            case 63:
                indicatorSprite.palette = 0;
                break;

            default:
                indicatorSprite.palette = -1;
                break;
        }
        int drawX = 152 - (playerPos[0] << 4) + ((stepProgress * reverseStepX) << 4) / 16
                + 8;
        int drawY = 110 - (playerPos[1] << 4) + ((stepProgress * reverseStepY) << 4) / 16
                + 8;
        if (indicatorFrame < 4) {
            indicatorSprite.drawSprite(graphics, 3, indicatorFrame, drawX + (actorX[0] << 4), drawY + (actorY[0] << 4));
        } else {
            indicatorSprite.drawSprite(graphics, 3, 4, drawX + (actorX[0] << 4), drawY + (actorY[0] << 4));
        }
        // The palette is reset after drawing because the sprite is shared, and -1 is the untinted
        // palette.
        indicatorSprite.palette = -1;
    }

    /**
     * The command steppers share one pattern: request an overlay state, wait until it is no longer
     * busy, then return true once. Leaving scriptStep at 2 makes later calls return false until
     * the command resets it.
     */
    private boolean stepCommandOne() {
        switch (scriptStep) {
            case 0:
                if (requestEffect(4)) {
                    Game.openEffect(14);
                    scriptStep = 1;
                }
                break;

            case 1:
                if (!isBusy()) {
                    scriptStep = 2;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    private boolean stepCommandTwo() {
        switch (scriptStep) {
            case 0:
                if (requestEffect(5)) {
                    Game.openEffect(14);
                    scriptStep = 1;
                }
                break;

            case 1:
                if (!isBusy()) {
                    scriptStep = 2;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    private boolean stepCommandThree() {
        switch (scriptStep) {
            case 0:
                if (requestEffect(7)) {
                    // The four script bytes are consumed only once the overlay accepts state 7, in
                    // this order: effect sprite id, glyph set for state 7, target tile x, target tile y.
                    effectSpriteId = readUnsignedByte();
                    effectAnim = readUnsignedByte();
                    effectTileX = readUnsignedByte();
                    effectTileY = readUnsignedByte();
                    if (effectTileX == 0 && effectTileY == 0) {
                        effectX = 160;
                        effectY = 118;
                    } else if (effectTileX == 255 && effectTileY == 255) {
                        effectX = 176;
                        effectY = 86;
                    } else {
                        effectX = 160 + (effectTileX - playerPos[0] << 4);
                        effectY = 118 + (effectTileY - playerPos[1] << 4);
                    }
                    if (Game.saveData.vehicle == 3) {
                        effectY -= 40;
                    }
                    Game.openEffect(effectSpriteId);
                    scriptStep = 1;
                }
                break;

            case 1:
                if (!isBusy()) {
                    scriptStep = 2;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    private boolean stepCommandFour() {
        switch (scriptStep) {
            case 0:
                if (requestEffect(6)) {
                    scriptStep = 1;
                }
                break;

            case 1:
                if (!isBusy()) {
                    scriptStep = 2;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    private boolean stepCommandFive() {
        switch (scriptStep) {
            case 0:
                if (requestEffect(1)) {
                    flashColor = Game.rgb(readUnsignedByte(), readUnsignedByte(),
                            readUnsignedByte());
                    scriptStep = 1;
                }
                break;

            case 1:
                if (!isBusy()) {
                    scriptStep = 2;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * effectState is the running overlay state and effectStep its sub-step. From idle (0) any state
     * is accepted; from 1 only 1, 2 or 3; from 8 only 8, 2 or 3; every other running state
     * refuses, and the caller retries on a later tick.
     */
    private boolean requestEffect(int state) {
        switch (this.effectState) {
            case 0:
                this.effectState = state;
                effectStep = 0;
                return true;

            case 1:
                if (state == 1 || state == 3 || state == 2) {
                    this.effectState = state;
                    effectStep = 0;
                    return true;
                }
                break;

            case 8:
                if (state == 8 || state == 3 || state == 2) {
                    this.effectState = state;
                    effectStep = 0;
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * States 1 and 8 count as idle here even though they animate, so a command can proceed while
     * they run and requestEffect may still replace them.
     */
    private boolean isBusy() {
        if (effectState == 0 || effectState == 1 || effectState == 8) {
            return false;
        }
        return true;
    }

    private boolean isEffect(int value) {
        if (effectState == value) {
            return true;
        }
        return false;
    }

    private void updateState() {
        boolean done = false;
        switch (effectState) {
            case 0:
                return;

            case 1:
                switch (effectStep) {
                    case 0:
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        done = true;
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (effectStep) {
                    case 0:
                        Game.setSoftKeys(-1, -1);
                        openingBars = 110;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        openingBars -= 8;
                        if (openingBars < 0) {
                            openingBars = 0;
                            if (!hasScript()) {
                                Game.setSoftKeys(-1, 154);
                            }
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (effectStep) {
                    case 0:
                        openingBars = 110;
                        closingBars = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        closingBars += 7;
                        if (110 < closingBars) {
                            screenLayout = 2;
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (effectStep) {
                    case 0:
                        Game.setSoftKeys(-1, -1);
                        effectFrame = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        // The player is hidden once the counter passes 10 here and 23 in state 5,
                        // while the glyph animation keeps running until isDone reports the end.
                        if (10 < effectFrame) {
                            playerVisible = false;
                        }
                        if (!Game.effectSprite.isFinished(0, effectFrame)) {
                            effectFrame++;
                        } else {
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                switch (effectStep) {
                    case 0:
                        Game.setSoftKeys(-1, -1);
                        effectFrame = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        if (23 < effectFrame) {
                            playerVisible = false;
                        }
                        if (!Game.effectSprite.isFinished(1, effectFrame)) {
                            effectFrame++;
                        } else {
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                done = waitPause();
                break;

            case 7:
                switch (effectStep) {
                    case 0:
                        effectFrame = 0;
                        effectStep = 1;
                        break;

                    case 1:
                        effectStep = 2;
                        break;

                    case 2:
                        effectFrame++;
                        if (Game.effectSprite.isFinished(effectAnim, effectFrame)) {
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                switch (effectStep) {
                    case 0:
                        effectStep = 1;
                        if (flashColor == 1) {
                            flashColor = 2;
                        } else if (flashColor == 2) {
                            flashColor = 1;
                        } else if (flashColor == 4) {
                            flashColor = 3;
                        }
                        Game.entities[Game.saveData.members[0].spriteIndex].palette = flashColor;
                        break;

                    case 1:
                        resetMemberModes();
                        effectStep = 2;
                        break;

                    case 2:
                        done = true;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        if (done) {
            effectState = 0;
        }
    }

    private boolean waitPause() {
        switch (effectStep) {
            case 0:
                sinkOffset = 4;
                effectStep = 1;
                break;

            case 1:
                sinkOffset += 4;
                if (16 < sinkOffset) {
                    effectStep = 2;
                    playerVisible = false;
                }
                break;

            case 2:
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                return true;

            default:
                break;
        }
        return false;
    }

    public static void loadResources() {
        DataReader.open("c", Game.uiFileStarts);
        canoeSprite = Game.getEntity(65, 22, 23);
        shipSprite = Game.getEntity(66, 24, 25);
        emblemSprite = Game.getEntity(67, 26, 27);
        Game.fontSmall = Game.getEntity(29, 16, 17);
        Game.cpSprite = Game.getEntity(28, 2, 3);
        DataReader.close();
        DataReader.open("ch", Game.jobSpriteFileStarts);
        // Each member gets sprite slot 4 + i, and the image range is picked by class, 4 indices
        // per class: class 2 loads 10 and 11. The collection before each load frees memory between
        // the large allocations.
        for (int i = 0; i < 4; i++) {
            System.gc();
            short classId = Game.saveData.members[i].classId;
            Game.saveData.members[i].spriteIndex = i + 4;
            Game.getEntity(Game.saveData.members[i].spriteIndex, 2 + (classId << 2),
                    3 + (classId << 2));
        }
        Game.iconSprite = Game.entities[Game.saveData.members[0].spriteIndex];
        DataReader.close();
    }

    /**
     * Frees the slots loadResources fills (65, 66, 67, 28 and 4 to 7), so the two must be kept in
     * step. The status icons (29, Game.fontSmall) stay: the battle draws them too.
     */
    public static void releaseResources() {
        canoeSprite = null;
        shipSprite = null;
        emblemSprite = null;
        Game.cpSprite = null;
        Game.releaseEntity(65);
        Game.releaseEntity(66);
        Game.releaseEntity(67);
        Game.releaseEntity(28);
        Game.iconSprite = null;
        for (int i = 0; i < 4; i++) {
            Game.releaseEntity(i + 4);
        }
    }

    public static void invalidateTileset() {
        // -1 marks that no tileset is loaded, so loadTileImages rebuilds it.
        loadedTileset = -1;
    }

    public static void clearImages() {
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = null;
        }
    }

    /**
     * Runs one loading stage per call. Game.loadStep advances on every call, including stages with no
     * case, so the work spreads over frames, and the loader reports completion only when stage 15
     * is reached.
     */
    private boolean prepareStartState() {
        boolean result = false;
        switch (Game.loadStep) {
            case 0:
                scriptedBattleId = 0;
                loadResources();
                for (int i = 0; i < Game.slotValues.length; i++) {
                    Game.slotValues[i] = 0;
                }
                break;

            case 3:
                renderer = new Renderer();
                break;

            case 6: {
                indicatorSprite = null;
                indicatorStep = 0;
                talkPhase = 0;
                talkTarget = -1;
                inspecting = false;
                inspectActor = false;
                inspectChest = false;
                inspectTile = false;
                indicatorShown = false;
                escapePending = false;
                returnWarpPending = false;
                // Party mode 3 starts with speed 0, so drawAirship draws the emblem by the party's
                // facing. Other modes use the fixed speed 4.
                airshipState = 0;
                if (Game.saveData.vehicle != 3) {
                    airshipState = 4;
                }
                DataReader.releaseSounds();
                scriptCommand = 0;
                scriptStep = 0;
                commandDone = true;
                runNextCommand = false;
                scriptBytes = null;
                bufferPosition = 0;
                mapScripts = null;
                DataReader.open("cp", Game.tableFileStarts);
                byte[] bs;
                int count = DataReader.readShort(bs = DataReader.readEntry(26), 0);
                int pos = 2;
                overviewMarkers = new short[count][2];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 2; j++) {
                        overviewMarkers[i][j] = (short) (bs[pos] & 0xff);
                        pos++;
                    }
                }
                byte[] bs1;
                int count1 = DataReader.readShort(bs1 = DataReader.readEntry(27), 0);
                int pos1 = 2;
                riverBattleAreas = new short[count1][4];
                for (int i = 0; i < count1; i++) {
                    for (int j = 0; j < 4; j++) {
                        riverBattleAreas[i][j] = (short) (bs1[pos1] & 0xff);
                        pos1++;
                    }
                }
                byte[] bs2;
                int count2 = DataReader.readShort(bs2 = DataReader.readEntry(28), 0);
                int pos2 = 2;
                chestMap = new byte[count2];
                chestX = new byte[count2];
                chestY = new byte[count2];
                chestItem = new short[count2];
                chestCount = new short[count2];
                for (int i = 0; i < count2; i++) {
                    chestMap[i] = bs2[pos2++];
                    chestX[i] = bs2[pos2++];
                    chestY[i] = bs2[pos2++];
                    chestItem[i] = (short) DataReader.readShort(bs2, pos2);
                    chestCount[i] = (short) DataReader.readShort(bs2, pos2 + 2);
                    pos2 += 4;
                }
                byte[] bs3;
                int count3 = DataReader.readShort(bs3 = DataReader.readEntry(29), 0);
                int pos3 = 2;
                outsideTile = new byte[count3];
                for (int i = 0; i < count3; i++) {
                    outsideTile[i] = bs3[pos3];
                    pos3++;
                }
                DataReader.close();
                DataReader.open("m", Game.mapFileStarts);
                DataReader.seek(68);
                globalScripts = readByteTables();
                DataReader.close();
                Game.random.setSeed(System.currentTimeMillis());
                break;
            }

            case 9:
                loadLevel(Game.saveData.mapId, true);
                break;

            case 12: {
                DataReader.freeEntry(12);
                DataReader.freeEntry(3);
                DataReader.freeEntry(4);
                prepareStart();
                resetWrap(Game.saveData.mapId == 0
                                || Game.saveData.mapId == 17 || Game.saveData.mapId == 62,
                        Game.saveData.mapId == 0 || Game.saveData.mapId == 62);
                Game.updateSlots(0);
                dirty = false;
                firstStartDone = false;
                mapStartStep = 1;
                ensureOffscreen();
                keepShopMusic = true;
                break;
            }

            case 15:
                result = true;
                break;

            default:
                break;
        }
        Game.loadStep++;
        return result;
    }

    private static void resetMemberModes() {
        // Clears the palette on both sprites of all four members, with -1 as the neutral
        // mode.
        Game.entities[Game.saveData.members[0].spriteIndex].palette = -1;
        Game.entities[Game.saveData.members[1].spriteIndex].palette = -1;
        Game.entities[Game.saveData.members[2].spriteIndex].palette = -1;
        Game.entities[Game.saveData.members[3].spriteIndex].palette = -1;
        Game.entities[Game.saveData.members[0].secondSprite].palette = -1;
        Game.entities[Game.saveData.members[1].secondSprite].palette = -1;
        Game.entities[Game.saveData.members[2].secondSprite].palette = -1;
        Game.entities[Game.saveData.members[3].secondSprite].palette = -1;
    }

    /**
     * Runs once per start. Step 3 ends silently the first time, when firstStartDone is still false, and on
     * later runs opens the letterbox overlay and plays the message, then waits for it in step 4.
     */
    private void runMapStartEvent() {
        switch (mapStartStep) {
            case 0:
                return;

            case 1:
                screenLayout = 2;
                playScript(mapScripts[0]);
                mapStartStep = 2;
                return;

            case 2:
                mapStartStep = 3;
                return;

            case 3:
                screenLayout = 0;
                if (!firstStartDone) {
                    mapStartStep = 0;
                    firstStartDone = true;
                    dirty = true;
                    return;
                }
                requestEffect(2);
                mapStartStep = 4;
                Game.playSound(1, 58);
                return;

            case 4:
                if (!isBusy()) {
                    mapStartStep = 0;
                    dirty = true;
                }
                break;

            default:
                break;
        }
    }

    private void prepareStart() {
        PartySet partySet;
        int layer;
        // With a pending save, the stored returnLayer is kept and the tile is not re-examined.
        if (returnWarpPending) {
            partySet = Game.saveData;
            layer = returnLayer;
        } else {
            partySet = Game.saveData;
            int x = playerPos[0];
            int y = playerPos[1];
            layer = layeredTileset && (getTile(playerPos[0], playerPos[1]) == 13
                    || getTile(playerPos[0], playerPos[1]) == 14) ? 1
                    : tilesetId == 0 ? 0
                    : tilesetId == 1 ? 0
                    : tilesetId == 6 && getTile(x, y) == 31 ? 0
                    : tilesetId == 4 && getTile(x, y) == 63 ? 0
                    : getTile(x, y) < 14 ? 0 : 1;
        }
        partySet.layer = (short) layer;
        stepToX = stepFromX = playerPos[0];
        stepToY = stepFromY = playerPos[1];
        if (Game.saveData.mapId != 0
                && getTile(playerPos[0], playerPos[1]) == 13) {
            setTile(playerPos[0], playerPos[1], 14);
        }
        if (Game.saveData.mapId != 0) {
            Game.saveData.vehicle = 0;
        } else if (isRiverTile(playerPos[0], playerPos[1])) {
            boardCanoe();
        }
        // Slot 0 holds -1, every further slot the index before it
        drawOrder = new byte[actorStates.length + 1];
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = (byte) (i - 1);
        }
        sortDrawOrder();
        encounterChance = -2 - randomInt(4);
        playerVisible = true;
    }

  private void loadLevel(int levelNo, boolean openDoor) {
    // Setting loadedTileset to -1 makes the cache check in loadTileImages fail, so the tileset is
    // always rebuilt for the new level.
    tileImages[0] = null;
    tileImages[1] = null;
    loadedTileset = -1;
    System.gc();

    // Only one text group from 5 to 11 stays loaded, picked by the tens digit of the level. For
    // example, level 23 gives 23 / 10 = 2, so group 7 is loaded and the others are unloaded.
    for (int i = 5; i <= 11; i++) {
      if (levelNo / 10 == i - 5) {
        DataReader.freeEntry(i);
      } else {
        DataReader.unloadTextPage(i);
      }
    }

    Game.saveData.mapId = (short) levelNo;
    Game.fontArray = null;
    Game.releaseSprites();

    if (levelNo == 0) {
      {
        if (Game.saveData.vehicle == 2) {
          playerPos = Game.saveData.shipPos;
        } else if (Game.saveData.vehicle == 3) {
          playerPos = Game.saveData.airshipPos;
        } else {
          playerPos = Game.saveData.worldPos;
        }

        passableBelow = 55;
        if (Game.saveData.flags[43]) {
          passableBelow += 6;
        }

        tilesetId = 0;
        altPaletteId = 0;
        paletteId = 0;
        battleTerrain = 0;

        // Clear the actor arrays.

        actorCount = 0;
        actorStates = new int[0];
        actorIds = new int[0];
        actorEvent = new int[0];
        actorX = new int[0];
        actorY = new int[0];
        actorStartX = new int[0];
        actorStartY = new int[0];
        actorDirection = new int[0];
        actorStartDirection = new int[0];
        actorSprites = new int[0];
        actorAnimRate = new int[0];
        actorAnimated = new int[0];
        actorAnimTick = new int[0];
        actorFrame = new int[0];
        actorPose = new int[0];
        actorSpeeds = new int[0];
        actorStep = new int[0];
        actorProgress = new int[0];
        actorDeadlines = new long[0];
        actorDeltaX = new int[0];
        actorDeltaY = new int[0];
        actorOldX = new int[0];
        actorOldY = new int[0];
        actorNextX = new int[0];
        actorNextY = new int[0];
        actorCooldown = new int[0];
        actorOnLayer1 = new boolean[0];

        mapTiles = worldTiles;
        mapScripts = worldScripts;

        // worldCached is set after the first world-map load. From then on the cached map, objects
        // and texts are reused without reading the archive.
        if (worldCached) {
          // Restore the map and object data cached on the first load.

          mapWidth = worldWidth;
          mapHeight = worldHeight;

          eventTileX = null;
          eventTileY = null;
          eventTileScript = null;

          System.gc();

          eventTileX = worldEventX;
          eventTileY = worldEventY;
          eventTileScript = worldEventScripts;

          if (Game.saveData.flags[34]) {
            setTile(153, 147, 103);
          }
        } else {
          DataReader.open("m", Game.mapFileStarts);
          DataReader.seek(0);
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          int columns = DataReader.readUnsignedShort();
          mapWidth = columns;
          int offset = 0;
          for (int col = 0; col < columns; col++) {
            int rows = DataReader.readUnsignedShort();
            mapHeight = rows;
            // worldColumnStarts[col] is where each column starts in the compressed buffer. This allows at
            // most 256 columns, and offsets must fit in a short, which the 17197-byte worldTiles
            // does.
            worldColumnStarts[col] = (short) offset;
            for (int row = 0; row < rows; row++) {
              // The world map stays run-length compressed in mapTiles. A byte of 128 or more
              // keeps its count byte, and row skips ahead by the run so that each column still
              // covers mapHeight rows.
              short value = DataReader.readUnsignedByte();
              mapTiles[offset++] = (byte) value;
              if (value < 128)
                continue;
              short runLength = DataReader.readUnsignedByte();
              mapTiles[offset++] = (byte) runLength;
              row += runLength - 1;
            }
            for (int row = 0; row < 23; row++) {
              cachedColumns[row] = -1;
            }
          }

          // Object positions and kinds.

          int count = DataReader.readInt();
          eventTileX = new int[count];
          eventTileY = new int[count];
          eventTileScript = new byte[count];
          for (int idx = 0; idx < count; idx++) {
            eventTileX[idx] = DataReader.readUnsignedByte();
            eventTileY[idx] = DataReader.readUnsignedByte();
            eventTileScript[idx] = (byte) (DataReader.readUnsignedByte() + 1);
          }

          DataReader.readInt();

          int textCount = DataReader.readUnsignedShort();
          mapScripts = new byte[textCount][0];
          for (int idx = 0; idx < textCount; idx++) {
            int len = DataReader.readUnsignedShort();
            mapScripts[idx] = DataReader.readBytes(len);
          }

          DataReader.close();

          // Cache the loaded map for later reuse.

          worldTiles = mapTiles;
          worldWidth = mapWidth;
          worldHeight = mapHeight;
          worldEventX = eventTileX;
          worldEventY = eventTileY;
          worldEventScripts = eventTileScript;
          worldScripts = mapScripts;
          worldCached = true;

          if (Game.saveData.flags[34]) {
            setTile(153, 147, 103);
          }
        }
      }
    } else {
      playerPos = Game.saveData.mapPos;

      passableBelow = 32;

      loadMap(levelNo);

      if (tilesetId > 1) {
        if (openDoor) {
          if (getTile(playerPos[0], playerPos[1]) == 13) {
            setTile(playerPos[0], playerPos[1], 14);
          }
        }
      }
    }
    loadTileImages();
  }

  private void loadMap(int mapNo) {
    mapTiles = mapBuffer;
    mapScripts = null;

    DataReader.open("m", Game.mapFileStarts);
    DataReader.seek(mapNo);

    tilesetId = DataReader.readUnsignedByte();
    paletteId = DataReader.readUnsignedByte();
    altPaletteId = DataReader.readUnsignedByte();
    battleTerrain = DataReader.readUnsignedByte();
    encounterZone = DataReader.readByte();

    int col, row, columns, height = 0;
    columns = DataReader.readUnsignedShort();
    if (mapNo != 62 && mapNo != 17) {
      mapWidth = columns + 24;
    } else {
      mapWidth = columns;
    }
    for (col = 0; col < columns; col++) {
      height = DataReader.readUnsignedShort();
      if (mapNo == 62) {
        mapHeight = height;
      } else {
        mapHeight = height + 24;
      }
      if (col == 0) {
        int x, y;
        for (x = 0; x < mapWidth; x++) {
          for (y = 0; y < mapHeight; y++) {
            setTile(x, y, 0);
          }
        }
      }
      for (row = 0; row < height; row++) {
        short tile;
        if ((tile = DataReader.readUnsignedByte()) >= 128) {
          int value = tile & 0x7F;
          int repeat = DataReader.readUnsignedByte();
          setTile(col, row, value);
          while (repeat > 1) {
            repeat--;
            row++;
            setTile(col, row, value);
          }
        } else {
          setTile(col, row, tile);
        }
      }
    }
    if (mapNo != 62 && mapNo != 17) {
      for (col = columns; col < columns + 24; col++) {
        mapHeight = height + 24;
      }
    }
    {
      int x, y;
      for (x = 0; x < mapWidth; x++) {
        for (y = 0; y < mapHeight; y++) {
          if (getTile(x, y) == 0) {
            setTile(x, y, outsideTile[mapNo]);
          }
        }
      }
    }

    // Object positions and kinds

    int itemCount = DataReader.readInt();
    byte maxKind = 0;
    eventTileX = new int[itemCount];
    eventTileY = new int[itemCount];
    eventTileScript = new byte[itemCount];
    for (int idx = 0; idx < itemCount; idx++) {
      eventTileX[idx] = DataReader.readUnsignedByte();
      eventTileY[idx] = DataReader.readUnsignedByte();
      eventTileScript[idx] = (byte) (DataReader.readUnsignedByte() + 1);
      if (maxKind < eventTileScript[idx]) {
        maxKind = eventTileScript[idx];
      }
    }

    // Loading actor data

    int actorCount = DataReader.readInt();
    this.actorCount = actorCount;
    actorIds = new int[actorCount];
    actorStates = new int[actorCount];
    actorX = new int[actorCount];
    actorY = new int[actorCount];
    actorStartX = new int[actorCount];
    actorStartY = new int[actorCount];
    actorEvent = new int[actorCount];

    actorDirection = new int[actorCount];
    actorStartDirection = new int[actorCount];
    actorSprites = new int[actorCount];
    actorPose = new int[actorCount];
    actorSpeeds = new int[actorCount];
    actorStep = new int[actorCount];
    actorAnimTick = new int[actorCount];
    actorOnLayer1 = new boolean[actorCount];

    actorDirection = new int[actorCount];
    actorStartDirection = new int[actorCount];
    actorAnimRate = new int[actorCount];
    actorAnimated = new int[actorCount];
    actorAnimTick = new int[actorCount];
    actorFrame = new int[actorCount];
    actorDeltaX = new int[actorCount];
    actorDeltaY = new int[actorCount];
    actorOldX = new int[actorCount];
    actorOldY = new int[actorCount];
    actorNextX = new int[actorCount];
    actorNextY = new int[actorCount];
    actorCooldown = new int[actorCount];
    actorProgress = new int[actorCount];
    actorDeadlines = new long[actorCount];

    for (int idx = 0; idx < actorCount; idx++) {
      actorIds[idx] = idx;
      actorStates[idx] = 100;

      actorOldX[idx] = actorX[idx] = DataReader.readUnsignedByte();
      actorOldY[idx] = actorY[idx] = DataReader.readUnsignedByte();

      actorStartX[idx] = actorX[idx];
      actorStartY[idx] = actorY[idx];
      // Actor frame numbers are placed after all object kinds. Kinds are stored plus one, so with
      // object kinds 0 to 4 (stored 1 to 5), maxKind is 5 and an actor byte of 2 gives frame 8.
      actorEvent[idx] = DataReader.readUnsignedByte() + maxKind + 1;
      actorStartDirection[idx] = actorDirection[idx] = DataReader.readUnsignedByte();
      actorSprites[idx] = DataReader.readByte();
      actorPose[idx] = DataReader.readUnsignedByte();
      actorSpeeds[idx] = DataReader.readUnsignedByte();
      actorOnLayer1[idx] = DataReader.readUnsignedByte() != 0;

      if (actorSprites[idx] == 9) {
        actorSpeeds[idx] = 2;
      }

      actorAnimRate[idx] = 3;
      switch (actorSprites[idx]) {
      case 4:
      case 6:
      case 11:
      case 13:
        if (actorSpeeds[idx] == 0) {
          actorAnimRate[idx] = 2;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 12:
      case 16:
      case 17:
      case 26:
        if (actorSpeeds[idx] == 0) {
          actorAnimRate[idx] = 1;
        }
        break;
      case 20:
        actorAnimRate[idx] = 2;
        break;
      case 21:
      case 23:
      case 25:
        actorAnimRate[idx] = 1;
        break;
      case 9:
      case 28:
        actorAnimRate[idx] = 5;
        break;
      case 24:
        actorAnimRate[idx] = 3;
        break;
      case 27:
        if (mapNo == 18) {
          actorAnimRate[idx] = 5;
        }
        break;
      }

      actorAnimated[idx] = 0;
      switch (actorSprites[idx]) {
      case 9:
      case 15:
      case 20:
      case 27:
      case 28:
      case 10:
      case 18:
      case 24:
      case 25:
        actorAnimated[idx] = 1;
        break;
      case 4:
      case 11:
      case 13:
      case 16:
      case 17:
      case 21:
      case 23:
      case 26:
      case 1:
      case 6:
      case 12:
        if (actorSpeeds[idx] == 0) {
          actorAnimated[idx] = 1;
        }
        break;
      }
      actorFrame[idx] = randomInt(1);
      switch (actorAnimRate[idx]) {
      case 1:
        actorAnimTick[idx] = randomInt(20);
        break;
      case 2:
        actorAnimTick[idx] = randomInt(10);
        break;
      default:
        actorAnimTick[idx] = randomInt(5);
        break;
      }
    }

    switch (mapNo) {
    case 6:
      actorFrame[0] = actorFrame[1];
      actorAnimTick[0] = actorAnimTick[1];
      break;
    case 53:
      actorFrame[0] = actorFrame[1];
      actorAnimTick[1] = actorAnimTick[2];
      break;
    }

    mapScripts = readByteTables();

    DataReader.close();

    {
      int k = 0;
      for (k = 0; k < chestMap.length; k++) {
        if (chestMap[k] == Game.saveData.mapId) {
          if (Game.saveData.itemsTaken[k]) {
            setTile(chestX[k], chestY[k], 46);
          }
        }
      }
    }

    // Load the sprites of the actor kinds used on this map.

    Game.fontArray = null;
    Game.releaseSprites();
    DataReader.open("np", Game.npcFileStarts);
    Game.fontArray = new Sprite[29];

    for (int idx = 0; idx < actorSprites.length; idx++) {
      int kind;
      // Kind -1 means the actor has no sprite. fontArray has 29 slots, so kinds run from 0 to 28,
      // and each kind is loaded once, from archive entry kind + 30 with frames 2 * kind and 2 *
      // kind + 1.
      if ((kind = actorSprites[idx]) != -1 && Game.fontArray[kind] == null) {
        Game.fontArray[kind] = Game.getEntity(kind + 30, 0 + (kind << 1), 1 + (kind << 1));
      }
    }

    DataReader.close();
  }

  private static byte[][] readByteTables() {
    short n = 0;
    try {
      byte[][] tables = new byte[n = DataReader.readShort()][];
      for (int i = 0; i < n; i++) {
        tables[i] = DataReader.readBytes(DataReader.readShort());
      }
      return tables;
    } catch (Exception ex) {
      return new byte[n][0];
    }
  }

  /**
   * Builds the 16x16 tile images of the current tileset from its palette, and a
   * second set from the alternate palette when the tileset has one.
   */
  static void loadTileImages() {
    // Nothing to do when this tileset and these palettes are already loaded.

    if (tilesetId == loadedTileset && paletteId == loadedPalette && altPaletteId == loadedAltPalette) {
      return;
    }

    // layeredTileset ends up true only for tilesets above 1, which also have the alternate palette.
    // loadLevel uses it to swap tile 13 for 14 under the player.
    layeredTileset = false;

    int i, n, p;

    DataReader.open("ts", Game.tilesetFileStarts);
    DataReader.seek(0 + tilesetId);
    n = DataReader.readShort();
    byte tileCount;
    boolean[] buildTile = new boolean[tileCount = DataReader.readByte()];
    for (i = 0; i < tileCount; i++) {
      buildTile[i] = true;
    }
    for (; n > 1; n--) {
      buildTile[DataReader.readByte()] = false;
    }
    DataReader.seek(10 + tilesetId);
    short paletteCount = DataReader.readUnsignedByte();
    short paletteSize = DataReader.readUnsignedByte();
    int[] altPalette = null;
    int[] mainPalette = null;
    for (i = 0; i < paletteCount; i++) {
      int[] entries = new int[paletteSize];
      for (int k = 0; k < paletteSize; k++) {
        entries[k] = DataReader.readRgb();
      }
      // paletteId must be below paletteCount, or mainPalette stays null when tiles are built. The
      // second palette is only taken for tilesets above 1.
      if (i == paletteId) {
        mainPalette = entries;
      }
      if (tilesetId > 1 && i == altPaletteId) {
        altPalette = entries;
      }
    }

    DataReader.readUnsignedByte();

    tileImages[0] = new Image[tileCount];
    if (altPalette != null) {
      tileImages[1] = new Image[tileCount];
    }

    byte[] indices = new byte[256];
    int[] colors = new int[256];
    for (int tile = 0; tile < tileCount; tile++) {
      DataReader.readFully(indices);
      if (buildTile[tile]) {
        for (p = 0; p < 256; p++) {
          colors[p] = mainPalette[indices[p] & 0xFF];
        }
        tileImages[0][tile] = Image.createRGBImage(colors, 16, 16, false);
        if (altPalette != null) {
          for (p = 0; p < 256; p++) {
            colors[p] = altPalette[indices[p] & 0xFF];
          }
          tileImages[1][tile] = Image.createRGBImage(colors, 16, 16, false);
        }
      }
    }

    DataReader.close();
    System.gc();
    if (tilesetId > 1) {
      layeredTileset = true;
    }
    loadedTileset = tilesetId;
    loadedPalette = paletteId;
    loadedAltPalette = altPaletteId;
    System.gc();
  }

  public final void paint(Graphics graphics) {

    switch (currentIndex) {
    case 0:
    case 1:
    case 13:
      graphics.setColor(0);
      graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      break;

    case 7:
    case 12:
    case 14:
    case 30:
      graphics.setColor(0);
      graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      break;

    case 2:
      if (scriptCommand == 6 && scriptStep >= 2) {
        Game.loadingFrame = scriptStep - 2;
        Game.drawLoading(graphics);
        break;
      }
      paintScreen(graphics);
      break;

    case 4:
      graphics.setColor(0);

      // These are 45 lines spaced 5 pixels apart, shifted down by stripeStep.
      for (int line = 0; line <= 44; line++) {
        graphics.drawLine(0, line * 5 + stripeStep, DataReader.displayWidth, line * 5 + stripeStep);
      }

      break;

    case 5:
      renderer.paint(graphics);
      break;
    case 6:
      paintScreen(graphics);
      break;
    case 21:
      Game.drawLoading(graphics);
      break;
    case 8:
      if (targetIndex == currentIndex) {
        partyMenu.paint(graphics);
      }
      break;
    case 11:
      Graphics gc = DataReader.screenGraphics;
      if (Game.dirty) {
        gc.setColor(0);
        gc.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        gc.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        endingBackdrop.draw(gc, 0, endingPanelX + endingPanelWidth - endingBackdrop.frameWidth(0),
            endingPanelY + endingPanelHeight - endingBackdrop.frameHeight(0));
        gc.fillRect(endingPanelX, endingPanelY, endingPanelWidth, 10);
        gc.fillRect(endingPanelX, endingPanelY + endingPanelHeight - 10, endingPanelWidth, 10);
      }
      if (stripeStep == 0) {
        Game.drawReveal(gc, Game.dirty, endingPanelX, endingPanelY + 10);
      }
      graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      graphics.drawImage(DataReader.screenImage, 0, 0, 20);
      Game.dirty = false;
      graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      if (stripeStep > 0) {
        // Each 5-pixel band gets stripeStep lines, so a stripeStep of 5 covers all 220 rows.
        for (int line = 0; line < 44; line++) {
          for (int offset = 0; offset < stripeStep; offset++) {
            graphics.drawLine(
                    0,
                    line * 5 + offset,
                    DataReader.displayWidth,
                    line * 5 + offset);
          }
        }
      }
      break;
    case 16:
      if (!overviewReady) {
        break;
      }
      if (!overviewRebuild) {
        if (Game.dirty) {
          int segment = 0;
          boolean finished = false;
          while (!finished) {
            finished = drawSegment(segment);
            segment++;
          }
        }
        Game.dirty = false;
        int tileLeft = bufRingX * cellPixels;
        int tileTop = bufRingY * cellPixels;
        int scrollX = (bufRingX - bufLeft) * cellPixels + overviewX;
        int scrollY = (bufRingY - bufTop) * cellPixels + overviewY;
        if (scrollX > bufPixelWidth) {
          scrollX -= bufPixelWidth;
        }
        if (scrollY > bufPixelHeight) {
          scrollY -= bufPixelHeight;
        }
        // The view wraps around the buffer edges, so it is drawn in up to four pieces.
        int fitsX = scrollX >= tileLeft && scrollX > bufPixelWidth - DataReader.displayWidth ? 0 : 1;
        int fitsY = scrollY >= tileTop && scrollY > bufPixelHeight - 203 ? 0 : 1;
        if (fitsX != 0) {
          if (fitsY != 0) {
            drawCellImage(0, 0, DataReader.displayWidth, 203, 0 - scrollX, 0 - scrollY, graphics);
          } else {
            int splitY = bufPixelHeight - scrollY;
            drawCellImage(0, 0, DataReader.displayWidth, splitY, 0 - scrollX, 0 - scrollY, graphics);
            drawCellImage(0, splitY, DataReader.displayWidth, 203 - splitY, 0 - scrollX, splitY, graphics);
          }
        } else if (fitsY != 0) {
          int splitX = bufPixelWidth - scrollX;
          drawCellImage(0, 0, splitX, 203, 0 - scrollX, 0 - scrollY, graphics);
          drawCellImage(splitX, 0, DataReader.displayWidth - splitX, 203, splitX, 0 - scrollY, graphics);
        } else {
          int splitX = bufPixelWidth - scrollX;
          int splitY = bufPixelHeight - scrollY;
          drawCellImage(0, 0, splitX, splitY, 0 - scrollX, 0 - scrollY, graphics);
          drawCellImage(splitX, 0, DataReader.displayWidth - splitX, splitY, splitX, 0 - scrollY, graphics);
          drawCellImage(0, splitY, splitX, 203 - splitY, 0 - scrollX, splitY, graphics);
          drawCellImage(splitX, splitY, DataReader.displayWidth - splitX, 203 - splitY, splitX, splitY, graphics);
        }
        graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        paintMarkers(graphics);
      }
      break;
    case 18:
    case 19:
    case 20:
      graphics.setColor(0);
      graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      Game.endingSprite.draw(graphics, DataReader.spriteFrames[Game.settingValues[6]], 160, 110);
      break;

    case 22:
      graphics.setColor(0);
      graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
      break;

    case 15:
    case 23:
    case 24:
      break;
    case 51:
      if (renderer.backgroundReady) {
        Renderer.canvasGraphics = graphics;
        Renderer.drawScene(true, renderer.enemiesReady);
        graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        Game.drawFrame(graphics, 0, 145, 160, 58);
        Game.drawFrame(graphics, 160, 145, 160, 58);
        Game.drawFrame(graphics, 0, 203, DataReader.displayWidth, 17);
      }
      break;
    case 50:
      paintScreen(graphics);
      break;
    default:
      break;
    }
  }

    private void paintScreen(Graphics graphics)
    {
        if (currentIndex != targetIndex)
        {
            if (targetIndex == 10)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, DataReader.displayWidth, closingBars);
                graphics.fillRect(0, DataReader.displayHeight - closingBars, DataReader.displayWidth, closingBars);
            }
            return;
        }
        switch (screenLayout)
        {
        case 0:
            renderMap(graphics);
            graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
            if (effectState == 1 && effectStep == 1)
            {
                graphics.setColor(flashColor);
                graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
            }
            drawShip(graphics);
            drawSpotTile(graphics);
            drawAirship(graphics);
            sortDrawOrder();
            // actors in draw order; a negative entry stands for the player
            for (int i = 0; i < drawOrder.length; i++)
            {
                if (-1 < drawOrder[i])
                {
                    byte actor = drawOrder[i];
                    // The player's tile is drawn at 152,110, near the screen centre. The shift and
                    // divide cancel, so the origin moves by stepProgress pixels during a step. For
                    // example, with tile column 10, stepProgress 4 and reverseStepX 1, the value is
                    // 152 - (160 - 4) = -4.
                    int originX = 152 - ((playerPos[0] << 4) - (stepProgress * reverseStepX << 4) / 16);
                    int originY = 110 - ((playerPos[1] << 4) - (stepProgress * reverseStepY << 4) / 16);
                    int direction = 0;
                    boolean visible;
                    if (actorStates[actor] == 0)
                    {
                        visible = false;
                    }
                    else
                    {
                        int minX = ((playerPos[0] << 4) - 152) / 16 - 1;
                        int maxX = ((playerPos[0] << 4) + 168) / 16 + 1;
                        int minY = ((playerPos[1] << 4) - 110) / 16 - 1;
                        int maxY = ((playerPos[1] << 4) + 110) / 16 + 1;
                        // A negative actorSprites hides the actor. Party layer 1 shows only
                        // alt-layer actors, layer 0 shows only the others, and any other layer
                        // shows both.
                        visible = actorSprites[actor] >= 0
                                && actorX[actor] >= minX && maxX >= actorX[actor]
                                && actorY[actor] >= minY && maxY >= actorY[actor]
                                && !(Game.saveData.layer == 1 && !actorOnLayer1[actor])
                                && !(Game.saveData.layer == 0 && actorOnLayer1[actor]);
                    }
                    if (visible)
                    {
                        switch (actorSprites[actor])
                        {
                        case 14:
                            if (Game.saveData.flags[36])
                            {
                                direction = actorDirection[actor];
                                break;
                            }
                            direction = 4;
                            break;
                        case 19:
                            if (actorDirection[actor] == 1)
                            {
                                direction = 2;
                            }
                            else
                            {
                                direction = 0;
                            }
                            break;
                        default:
                            if (actorDirection[actor] >= 0 && actorDirection[actor] <= 3)
                            {
                                direction = actorDirection[actor];
                            }
                            break;
                        }
                        int offsetX = (actorDeltaX[actor] * actorProgress[actor] << 4) / 16;
                        int offsetY = (actorDeltaY[actor] * actorProgress[actor] << 4) / 16;
                        Game.fontArray[actorSprites[actor]].palette = actorPose[actor];
                        Game.fontArray[actorSprites[actor]]
                                .drawSprite(graphics, direction, actorFrame[actor], originX + (actorX[actor] << 4) + offsetX,
                                originY + (actorY[actor] << 4) + offsetY - 6);
                        Game.fontArray[actorSprites[actor]].palette = -1;
                    }
                }
                else
                {
                    if (isTransformed())
                    {
                        drawTransformed(graphics);
                    }
                    else if (isEffect(6))
                    {
                        graphics.setClip(152, 110, 16, 16);
                        // Walk frame from step progress. For example, stepProgress 0..7 gives frame
                        // 0 and 8..15 gives frame 1.
                        int frame = (stepProgress << 1) / 16;
                        Game.entities[Game.saveData.members[0].spriteIndex].drawSprite(graphics, playerPos[2], frame, 152, 110 + sinkOffset);
                        graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
                    }
                    else if (playerVisible && Game.saveData.vehicle < 2)
                    {
                        // On map 0, with both the party tile and the marker tile in these
                        // ranges, the bottom 4 pixels of the player sprite are clipped off.
                        if (Game.saveData.mapId == 0 && getTile(Game.saveData.worldPos[0], Game.saveData.worldPos[1]) >= 15
                                && getTile(Game.saveData.worldPos[0], Game.saveData.worldPos[1]) <= 20 && getTile(stepToX, stepToY) >= 15
                                && getTile(stepToX, stepToY) <= 23)
                        {
                            graphics.setClip(152, 104, 16, 12);
                        }
                        if (Game.saveData.vehicle == 1)
                        {
                            int direction = playerPos[2];
                            if (stepProgress != 0)
                            {
                                direction += 4;
                            }
                            if (isVehicleIdle())
                            {
                                canoeSprite.drawSprite(graphics, direction, 1, 152, 104);
                            }
                            else
                            {
                                canoeSprite.drawSprite(graphics, direction, DataReader.frameCounter, 152, 104);
                            }
                        }
                        else
                        {
                            int frame = (stepProgress << 1) / 16;
                            Game.entities[Game.saveData.members[0].spriteIndex].drawSprite(graphics, playerPos[2], frame, 152, 104);
                        }
                        graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
                    }
                    graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
                }
            }
            switch (dialogPhase)
            {
            case 1:
                Game.drawFrame(graphics, 0, 27 - dialogBoxHeight / 2, DataReader.displayWidth, dialogBoxHeight);
                break;
            case 2:
                Game.drawFrame(graphics, 0, 0, DataReader.displayWidth, 54);
                if (dialogLine > 0)
                {
                    for (int line = 0; line < dialogLine; line++)
                    {
                        Game.drawText(graphics, dialogLines[dialogPage][line], 5, 5 + line * 11 + 5, 6);
                    }
                }
                // the current line is revealed character by character
                Game.drawText(graphics, dialogLines[dialogPage][dialogLine].substring(0, revealedChars), 5, 5 + dialogLine * 11 + 5, 6);
                break;
            case 3:
                Game.drawFrame(graphics, 0, 0, DataReader.displayWidth, 54);
                for (int line = 0; line < 4; line++)
                {
                    Game.drawText(graphics, dialogLines[dialogPage][line], 5, 5 + line * 11 + 5, 6);
                }
                break;
            case 4:
                Game.drawFrame(graphics, 0, 27 - dialogBoxHeight / 2, DataReader.displayWidth, dialogBoxHeight);
                break;
            default:
                break;
            }
            switch (effectState)
            {
            case 2:
                if (effectStep >= 0 && effectStep <= 2)
                {
                    graphics.setColor(Game.rgb(0, 0, 0));
                    graphics.fillRect(0, 0, DataReader.displayWidth, openingBars);
                    graphics.fillRect(0, DataReader.displayHeight - openingBars, DataReader.displayWidth, openingBars);
                }
                break;
            case 3:
                if (effectStep >= 0 && effectStep <= 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, DataReader.displayWidth, closingBars);
                    graphics.fillRect(0, DataReader.displayHeight - closingBars, DataReader.displayWidth, closingBars);
                }
                break;
            case 4:
                if (effectStep == 2)
                {
                    Game.effectSprite.drawSprite(graphics, 0, effectFrame, 160, 118);
                }
                break;
            case 5:
                if (effectStep == 2)
                {
                    Game.effectSprite.drawSprite(graphics, 1, effectFrame, 160, 118);
                }
                break;
            case 7:
                if (effectStep == 2)
                {
                    Game.effectSprite.drawSprite(graphics, effectAnim, effectFrame, effectX, effectY);
                }
                break;
            default:
                break;
            }
            paintIndicator(graphics);
            graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
            graphics.setColor(0);
            return;
        case 1:
            if (scriptCommand == 8)
            {
                drawShop(graphics);
                return;
            }
            paintScreen(graphics, innState);
            return;
        case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
            break;
        default:
            break;
        }
    }

    private void leaveShop()
    {
        Game.stopSounds(0);
        shopState = 0;
        playerPos[2] = 0;
        moveDirection = 0;
        screenLayout = 0;
        fullRedraw = true;
        targetIndex = 2;
        requestEffect(2);
        Game.setSoftKeys(-1, 154);
        System.gc();
    }

    private boolean updateShop()
    {
        boolean finished = false;
        memberFrame++;
        // memberFrame cycles 0..99.
        if (memberFrame >= 100)
        {
            memberFrame = 0;
        }
        if (commandList == null)
        {
            initPanels();
        }
        if (shopState != scriptStep)
        {
            redrawAll = true;
            scriptStep = shopState;
            updateMenuState();
        }
        if (keepShopMusic && DataReader.frameCounter % 10 == 0 && scriptStep != 0 && !Game.isSoundPlaying(0, 7))
        {
            Game.playSound(0, 7);
        }
        if (inputCooldown == 0)
        {
            switch (scriptStep)
            {
            case 0:
                DataReader.setKeyDelay(5);
                Game.stopSounds(0);
                Game.setSoftKeys(149, 91);
                shopType = readByte();
                shopLevel = readByte();
                messageHold = 0;
                message = 0;
                nextMessage = 0;
                loadKeeperSprite();
                screenLayout = 1;
                updateMemberIcons(0);
                moveDirection = 0;
                if (shopType > 2 && shopType != 5)
                {
                    nextMessage = 16;
                    shopState = 6;
                }
                else
                {
                    shopState = 1;
                    if (shopType == 5 && Game.saveData.flags[10])
                    {
                        shopLevel = 1;
                    }
                }
                buildMenuItems();
                break;
            case 1:
                {
                    int choice;
                    switch (choice = commandList.handleInput())
                    {
                    case -2:
                        Game.playSound(1, 8);
                        finished = true;
                        leaveShop();
                        break;
                    case -1:
                        if (commandList.selectionChanged)
                        {
                            redrawAll = true;
                        }
                        break;
                    default:
                        Game.playSound(1, 1);
                        if (choice == 0)
                        {
                            if (shopType == 1)
                            {
                                updateMemberIcons(Game.armorTable[Game.shopWares[shopType][shopLevel][wareList.selected] - 48][0]);
                            }
                            else if (shopType == 0)
                            {
                                updateMemberIcons(Game.weaponTable[Game.shopWares[shopType][shopLevel][wareList.selected] - 7][2]);
                            }
                            shopState = 2;
                            nextMessage = 2;
                            break;
                        }
                        if (choice == 1)
                        {
                            shopState = 4;
                            nextMessage = 6;
                            break;
                        }
                        finished = true;
                        leaveShop();
                        break;
                    }
                    break;
                }
            case 2:
                if (messageHold <= 0)
                {
                    int slot;
                    if ((slot = Game.findItemIndex(Game.shopWares[shopType][shopLevel][wareList.selected])) == -1)
                    {
                        heldCount = 0;
                    }
                    else
                    {
                        heldCount = Game.saveData.items[slot][1];
                    }
                    switch (wareList.handleInput())
                    {
                    case -2:
                        Game.setSoftKeys(149, 150);
                        Game.playSound(1, 8);
                        message = 1;
                        updateMemberIcons(0);
                        shopState = 1;
                        break;
                    case -1:
                        if (wareList.selectionChanged)
                        {
                            redrawAll = true;
                            if (shopType == 1)
                            {
                                updateMemberIcons(Game.armorTable[Game.shopWares[shopType][shopLevel][wareList.selected] - 48][0]);
                            }
                            else if (shopType == 0)
                            {
                                updateMemberIcons(Game.weaponTable[Game.shopWares[shopType][shopLevel][wareList.selected] - 7][2]);
                            }
                            int newSlot;
                            if ((newSlot = Game.findItemIndex(Game.shopWares[shopType][shopLevel][wareList.selected])) == -1)
                            {
                                heldCount = 0;
                                break;
                            }
                            heldCount = Game.saveData.items[newSlot][1];
                        }
                        break;
                    default:
                        Game.dirty = true;
                        if (heldCount + Game.countItems(Game.shopWares[shopType][shopLevel][wareList.selected]) == 99)
                        {
                            Game.playSound(1, 2);
                            inputCooldown = 20;
                            message = 3;
                            nextMessage = 2;
                            messageHold = 20;
                            break;
                        }
                        if (Game.itemTable[Game.shopWares[shopType][shopLevel][wareList.selected]][0] > Game.saveData.gold)
                        {
                            Game.playSound(1, 2);
                            inputCooldown = 20;
                            message = 4;
                            nextMessage = 2;
                            messageHold = 20;
                            break;
                        }
                        Game.playSound(1, 1);
                        this.quantity = 1;
                        nextMessage = 5;
                        shopState = 3;
                        break;
                    }
                }
                break;
            case 3:
                {
                    message = 5;
                    if (DataReader.isPressed(8192L))
                    {
                        Game.playSound(1, 8);
                        shopState = 2;
                        nextMessage = 2;
                        break;
                    }
                    if (DataReader.isPressed(20512L))
                    {
                        Game.playSound(1, 10);
                        if (Game.shopWares[shopType][shopLevel][wareList.selected] < 89)
                        {
                            Game.addItem(Game.shopWares[shopType][shopLevel][wareList.selected], this.quantity);
                            Game.saveData.gold -= this.quantity * Game.itemTable[Game.shopWares[shopType][shopLevel][wareList.selected]][0];
                        }
                        else
                        {
                            Game.saveData.gold -= this.quantity * Game.itemTable[Game.shopWares[shopType][shopLevel][wareList.selected]][0];
                            Game.addItem(Game.shopWares[shopType][shopLevel][wareList.selected], this.quantity);
                            Game.saveData.flags[10] = true;
                            shopLevel = 1;
                        }
                        inputCooldown = 20;
                        message = 8;
                        nextMessage = 1;
                        Game.setSoftKeys(-2, -2);
                        messageHold = 20;
                        shopState = 2;
                        break;
                    }
                    int oldQuantity = this.quantity;
                    if (shopType != 5 || Game.saveData.flags[10])
                    {
                        if (DataReader.isPressed(262400L))
                        {
                            this.quantity -= 10;
                        }
                        else if (DataReader.isPressed(131076L))
                        {
                            this.quantity += 10;
                        }
                        else if (DataReader.isPressed(65600L))
                        {
                            this.quantity++;
                        }
                        else if (DataReader.isPressed(32784L))
                        {
                            this.quantity--;
                        }
                    }
                    if (this.quantity <= 0)
                    {
                        this.quantity = 1;
                    }
                    // no more than 99 of an item, counting the equipped ones
                    if (this.quantity + heldCount + Game.countItems(Game.shopWares[shopType][shopLevel][wareList.selected]) > 99)
                    {
                        this.quantity = 99 - (heldCount + Game.countItems(Game.shopWares[shopType][shopLevel][wareList.selected]));
                    }
                    if ((this.quantity + 1) * Game.itemTable[Game.shopWares[shopType][shopLevel][wareList.selected]][0] > Game.saveData.gold)
                    {
                        this.quantity = Game.saveData.gold / Game.itemTable[Game.shopWares[shopType][shopLevel][wareList.selected]][0];
                    }
                    if (oldQuantity != this.quantity)
                    {
                        Game.playSound(1, 0);
                        redrawAll = true;
                    }
                    break;
                }
            case 4:
                if (messageHold <= 0)
                {
                    switch (inventoryList.handleInput())
                    {
                    case -2:
                        Game.playSound(1, 8);
                        nextMessage = 1;
                        shopState = 1;
                        break;
                    case -1:
                        break;
                    default:
                        if (Game.saveData.items[inventoryList.selected][1] == 0)
                        {
                            Game.playSound(1, 2);
                            break;
                        }
                        Game.playSound(1, 1);
                        this.quantity = 1;
                        nextMessage = 7;
                        shopState = 5;
                        break;
                    }
                }
                break;
            case 5:
                {
                    int oldQuantity = this.quantity;
                    message = 7;
                    if (DataReader.isPressed(8192L))
                    {
                        Game.playSound(1, 8);
                        nextMessage = 6;
                        shopState = 4;
                        break;
                    }
                    if (DataReader.isPressed(20512L))
                    {
                        Game.playSound(1, 10);
                        inputCooldown = 20;
                        message = 8;
                        nextMessage = 6;
                        messageHold = 20;
                        // items sell for half their price
                        Game.saveData.gold += this.quantity * (Game.itemTable[Game.saveData.items[inventoryList.selected][0]][0] / 2);
                        Game.removeItem(Game.saveData.items[inventoryList.selected][0], this.quantity);
                        if (Game.saveData.gold > 999999)
                        {
                            Game.saveData.gold = 999999;
                        }
                        shopState = 4;
                        break;
                    }
                    if (DataReader.isPressed(262400L))
                    {
                        this.quantity -= 10;
                    }
                    else if (DataReader.isPressed(131076L))
                    {
                        this.quantity += 10;
                    }
                    else if (DataReader.isPressed(65600L))
                    {
                        this.quantity++;
                    }
                    else if (DataReader.isPressed(32784L))
                    {
                        this.quantity--;
                    }
                    if (this.quantity <= 0)
                    {
                        this.quantity = 1;
                    }
                    if (this.quantity > Game.saveData.items[inventoryList.selected][1])
                    {
                        this.quantity = Game.saveData.items[inventoryList.selected][1];
                    }
                    if (oldQuantity != this.quantity)
                    {
                        Game.playSound(1, 0);
                    }
                    break;
                }
            case 6:
                updateMemberIcons(0);
                switch (commandList.handleInput())
                {
                case -2:
                    Game.playSound(1, 8);
                    finished = true;
                    leaveShop();
                    break;
                case -1:
                    if (commandList.selectionChanged)
                    {
                        redrawAll = true;
                    }
                    break;
                default:
                    Game.playSound(1, 1);
                    // In this state the choice comes from commandList.selected. Entry 0 learns a
                    // spell, entry 1 leaves, and any other entry does nothing.
                    if (commandList.selected == 0)
                    {
                        nextMessage = 19;
                        updateMemberIcons(Game.skillTable[Game.shopWares[shopType][shopLevel][0]][9]);
                        shopState = 7;
                        break;
                    }
                    if (commandList.selected == 1)
                    {
                        finished = true;
                        leaveShop();
                    }
                    break;
                }
                break;
            case 7:
                switch (wareList.handleInput())
                {
                case -2:
                    Game.playSound(1, 8);
                    nextMessage = 9;
                    shopState = 6;
                    break;
                case -1:
                    if (wareList.selectionChanged)
                    {
                        redrawAll = true;
                        updateMemberIcons(Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][9]);
                    }
                    break;
                default:
                    // Column 10 of skillTable is the spell's price. Gold is checked only here, not
                    // in learnSpell.
                    if (Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][10] > Game.saveData.gold)
                    {
                        inputCooldown = 10;
                        message = 10;
                        nextMessage = 9;
                        messageHold = 10;
                        Game.playSound(1, 2);
                        break;
                    }
                    Game.playSound(1, 1);
                    nextMessage = 11;
                    Game.selectedSlot = 0;
                    shopState = 8;
                    break;
                }
                break;
            case 8:
                message = 11;
                if (DataReader.isPressed(8192L))
                {
                    Game.playSound(1, 8);
                    updateMemberIcons(Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][9]);
                    nextMessage = 9;
                    shopState = 7;
                    break;
                }
                if (DataReader.isPressed(20512L))
                {
                    if (learnSpell(Game.shopWares[shopType][shopLevel][wareList.selected], Game.selectedSlot))
                    {
                        Game.playSound(1, 10);
                    }
                    else
                    {
                        Game.playSound(1, 2);
                    }
                    shopState = 7;
                    break;
                }
                if (!DataReader.isPressed(131076L) && !DataReader.isPressed(32784L))
                {
                    if (!DataReader.isPressed(262400L) && !DataReader.isPressed(65600L))
                    {
                        break;
                    }
                    Game.playSound(1, 0);
                    if (++Game.selectedSlot > 3)
                    {
                        Game.selectedSlot = 0;
                    }
                    break;
                }
                Game.playSound(1, 0);
                if (--Game.selectedSlot < 0)
                {
                    Game.selectedSlot = 3;
                }
                break;
            default:
                break;
            }
        }
        else
        {
            inputCooldown--;
        }
        if (finished)
        {
            Game.playSound(0, mapMusic);
        }
        // message changes only after the timer reaches 0.
        if (messageHold <= 0)
        {
            message = nextMessage;
        }
        else
        {
            messageHold--;
        }
        // HUD layout: during a cooldown it uses (-2,-2). The list states 0, 1 and 6 use 149,91,
        // and all other states use 149,150. After leaving the shop the field labels set by
        // leaveShop are kept.
        if (inputCooldown > 0)
        {
            Game.setSoftKeys(-2, -2);
        }
        else if (!finished && scriptStep != 0 && scriptStep != 1 && scriptStep != 6)
        {
            if (scriptStep != 0)
            {
                Game.setSoftKeys(149, 150);
            }
        }
        else if (!finished)
        {
            Game.setSoftKeys(149, 91);
        }
        return finished;
    }

    /**
     * Runs the inn screen. Returns true once updateState reports state 12.
     */
    private boolean updateInn()
    {
        switch (scriptStep)
        {
        case 0:
            DataReader.setKeyDelay(5);
            innState = 0;
            shopType = readByte();
            shopLevel = readByte();
            redrawAll = true;
            scriptStep = 1;
            messageHold = 0;
            message = 0;
            nextMessage = 0;
            loadKeeperSprite();
            break;
        case 1:
            innState = updateState(innState, shopType, shopLevel);
            if (innState == 12)
            {
                keeperSprite = null;
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    private boolean learnSpell(int spell, int member)
    {
        int school = (spell - 1) % 32 / 4;
        if ((Game.skillTable[spell][9] & Game.saveData.members[member].equipMask()) == 0)
        {
            inputCooldown = 10;
            message = 14;
            nextMessage = 9;
            messageHold = 10;
            return false;
        }
        for (int slot = 0; slot < 3; slot++)
        {
            if (Game.saveData.members[member].skills[school][slot] == spell)
            {
                inputCooldown = 10;
                message = 15;
                nextMessage = 9;
                messageHold = 10;
                return false;
            }
        }
        for (int slot = 0; slot < 3; slot++)
        {
            if (Game.saveData.members[member].skills[school][slot] == 0)
            {
                Game.saveData.members[member].skills[school][slot] = (byte) spell;
                Game.saveData.gold -= Game.skillTable[spell][10];
                inputCooldown = 10;
                message = 12;
                nextMessage = 9;
                messageHold = 10;
                return true;
            }
        }
        inputCooldown = 10;
        message = 13;
        nextMessage = 9;
        messageHold = 10;
        return false;
    }


    private void loadKeeperSprite() {
        DataReader.open("c", Game.uiFileStarts);
        this.keeperSprite = Game.getEntity(70, 14, 15);
        DataReader.close();
    }

    private int updateState(int innState, int serviceType, int serviceLevel) {
        if (this.keepShopMusic && (innState == 1 || innState == 2 || innState == 10 || innState == 11) && DataReader.frameCounter % 10 == 0 && !Game.isSoundPlaying(0, 7) && !Game.isSoundPlaying(0, 19))
            Game.playSound(0, 7);
        // While inputCooldown is nonzero, no state logic or input runs; each call only takes one
        // tick off. The state-12 cleanup and the delay timer below still run.
        if (this.inputCooldown == 0) {
            switch (innState) {
                case 0: {
                    Game.stopSounds(0);
                    this.screenLayout = 1;
                    updateMemberIcons(0);
                    this.moveDirection = 0;
                    // The panels are built on the first entry only, and state 0 must run before
                    // any state that polls commandList.
                    if (this.commandList == null)
                        initPanels();
                    if (serviceType == 0) {
                        Game.setSoftKeys(149, 91);
                        innState = 1;
                        this.messageHold = 0;
                        this.nextMessage = 16;
                        // Both panel images are replaced together; layoutCommandList below uses the
                        // new pair.
                        this.commandList.cellTexts = new byte[][]{DataReader.loadString(90), DataReader.loadString(91)};
                    } else {
                        Game.openEffect(10);
                        this.fallenMembers = listFallenMembers();
                        innState = 10;
                        if (this.fallenMembers != null) {
                            Game.setSoftKeys(149, 91);
                            this.nextMessage = 21;
                        } else {
                            Game.setSoftKeys(-1, 91);
                            this.nextMessage = 20;
                        }
                        this.commandList.cellTexts = new byte[][]{DataReader.loadString(38), DataReader.loadString(39)};
                    }
                    layoutCommandList();
                    this.commandList.selected = 0;
                    this.commandList.visibleRows = 0;
                    this.commandList.layout();
                    this.commandList.ready = true;
                    break;
                }
                case 1: {
                    this.commandList.handleInput();
                    if (DataReader.isPressed(8192L)) {
                        Game.playSound(1, 8);
                        innState = 12;
                        leaveShop();
                        break;
                    }
                    if (DataReader.isPressed(20512L)) {
                        if (this.commandList.selected == 0) {
                            // Only the gold check happens here. For serviceType 0 the gold is taken
                            // after the second confirmation in state 2; otherwise state 11 takes a
                            // cost each time it revives a member.
                            if (Game.saveData.gold >= Game.servicePrices[serviceLevel][serviceType]) {
                                this.curtainSize = 0;
                                if (serviceType == 0) {
                                    Game.playSound(1, 1);
                                    this.nextMessage = 17;
                                    this.commandList.cellTexts[0] = DataReader.loadString(38);
                                    this.commandList.cellTexts[1] = DataReader.loadString(39);
                                    Game.setSoftKeys(149, 150);
                                    return 2;
                                }
                                Game.setSoftKeys(-2, -2);
                                this.nextMessage = 22;
                                PartyScreen.animTick = 0;
                                innState = 11;
                                break;
                            }
                            // Not enough gold: the delay shows box 70 for ten calls before falling
                            // back to nextMessage.
                            Game.playSound(1, 2);
                            this.message = 10;
                            this.messageHold = 10;
                            if (serviceType == 0) {
                                this.nextMessage = 16;
                                break;
                            }
                            this.nextMessage = 17;
                            break;
                        }
                        Game.playSound(1, 1);
                        innState = 12;
                        leaveShop();
                        break;
                    }
                    break;
                }
                case 2: {
                    this.commandList.handleInput();
                    if (DataReader.isPressed(8192L)) {
                        Game.playSound(1, 8);
                        this.nextMessage = 16;
                        innState = 1;
                        Game.setSoftKeys(149, 91);
                        this.commandList.cellTexts[0] = DataReader.loadString(90);
                        this.commandList.cellTexts[1] = DataReader.loadString(91);
                        break;
                    }
                    if (DataReader.isPressed(20512L)) {
                        Game.playSound(1, 1);
                        if (this.commandList.selected == 0) {
                            if (Game.saveData.gold >= Game.servicePrices[serviceLevel][serviceType]) {
                                redrawAll = true;
                                this.nextMessage = 18;
                                Game.saveData.gold -= Game.servicePrices[serviceLevel][serviceType];
                                // redrawAll asks the painter for one full redraw of the static
                                // parts after the party has changed.
                                recoverParty(0);
                                Game.setSoftKeys(-1, -1);
                                innState = 8;
                                break;
                            }
                            this.message = 10;
                            this.messageHold = 10;
                            this.nextMessage = 16;
                            break;
                        }
                        Game.setSoftKeys(149, 91);
                        this.nextMessage = 16;
                        this.commandList.cellTexts[0] = DataReader.loadString(90);
                        this.commandList.cellTexts[1] = DataReader.loadString(91);
                        innState = 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    Game.setSoftKeys(149, 150);
                    Game.showShop = this.rowIndex;
                    Game.initSlotMenu();
                    Game.confirming = false;
                    Game.compactLayout = false;
                    for (int i = 0; i < 3; i++)
                        Game.addSlotPreview(Game.playerSlots[i], i + 1, (i != 0));
                    Game.setSlotTitle(DataReader.loadString(83));
                    Game.addLogLine(DataReader.loadString(84), false);
                    Game.layoutSlotScreen();
                    Game.selectSlot(Game.showShop);
                    innState = 4;
                    break;
                }
                case 4: {
                    switch (Game.getSlotAction()) {
                        case -2: {
                            Game.playSound(1, 8);
                            Game.playerSlots = null;
                            innState = 12;
                            leaveShop();
                            break;
                        }
                        case -1: {
                            Game.showShop = Game.getSelectedSlot();
                            break;
                        }
                        default: {
                            this.rowIndex = Game.showShop;
                            Game.playSound(1, 1);
                            innState = 5;
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    Game.updateLocationName(Game.saveData);
                    Game.initSlotMenu();
                    Game.confirming = true;
                    Game.compactLayout = false;
                    Game.addSlotPreview(Game.saveData, -1, false);
                    Game.setSlotTitle(DataReader.loadString(83));
                    Game.addLogLine(DataReader.toBytes(new StringBuffer().append(Game.getString(85)).append(" ").append(1 + this.rowIndex).toString()), false);
                    Game.addLogLine(DataReader.loadString(86), true);
                    if (Game.playerSlots[this.rowIndex].members[0].maxHp != 0)
                        Game.addLogLine(DataReader.loadString(87), true);
                    Game.layoutSlotScreen();
                    Game.selectSlot(0);
                    Game.yesNoMenu.selected = (Game.showShop = 1);
                    innState = 6;
                    break;
                }
                case 6: {
                    switch (Game.yesNoMenu.handleInput()) {
                        case -2: {
                            Game.playSound(1, 8);
                            innState = 3;
                            break;
                        }
                        case -1: {
                            break;
                        }
                        default: {
                            if ((Game.showShop = Game.yesNoMenu.selected) == 0) {
                                Game.playSound(1, 1);
                                innState = 20;
                                Game.setSoftKeys(-2, -2);
                                break;
                            }
                            Game.playSound(1, 8);
                            innState = 3;
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    if (DataReader.isPressed(8192L)) {
                        Game.playSound(1, 1);
                        innState = 3;
                        break;
                    }
                    break;
                }
                case 8: {
                    Game.setSoftKeys(-1, -1);
                    this.curtainSize = 0;
                    this.rowIndex = Game.activeMember;
                    Game.playerSlots = new PartySet[3];
                    for (int i = 0; i < Game.playerSlots.length; i++)
                        Game.playerSlots[i] = Game.loadSaveData(i);
                    Game.playSound(0, 19);
                    // No break here: state 8 resets curtainSize and falls into state 9 on the same
                    // call, so the first increment happens right away. Reaching 29 takes 29 calls
                    // before state 3.
                    innState = 9;
                }
                // fall through
                case 9: {
                    // Only the waiting states count frames; stop waiting after 28
                    this.curtainSize++;
                    if (this.curtainSize > 28)
                        innState = 3;
                    break;
                }
                case 10: {
                    if (this.fallenMembers != null) {
                        this.nextMessage = 21;
                        if (DataReader.isPressed(8192L)) {
                            Game.playSound(1, 8);
                            innState = 12;
                            leaveShop();
                            break;
                        }
                        if (DataReader.isPressed(20512L)) {
                            Game.playSound(1, 1);
                            this.nextMessage = 17;
                            innState = 1;
                            break;
                        }
                        if (DataReader.isPressed(131076L) || DataReader.isPressed(32784L)) {
                            Game.playSound(1, 0);
                            if (Game.selectedIndex > 0) {
                                Game.selectedIndex--;
                                break;
                            }
                            Game.selectedIndex = this.fallenMembers.length - 1;
                            break;
                        }
                        if (DataReader.isPressed(262400L) || DataReader.isPressed(65600L)) {
                            Game.playSound(1, 0);
                            if (Game.selectedIndex < this.fallenMembers.length - 1) {
                                Game.selectedIndex++;
                                break;
                            }
                            Game.selectedIndex = 0;
                            break;
                        }
                        if (DataReader.isPressed(65600L)) {
                            Game.playSound(1, 0);
                            Game.selectedIndex = 0;
                            break;
                        }
                        if (DataReader.isPressed(32784L)) {
                            Game.playSound(1, 0);
                            Game.selectedIndex = this.fallenMembers.length - 1;
                            break;
                        }
                        break;
                    }
                    this.nextMessage = 20;
                    if (DataReader.isPressed(8192L)) {
                        Game.playSound(1, 1);
                        innState = 12;
                        leaveShop();
                        break;
                    }
                    break;
                }
                case 11: {
                    redrawAll = true;
                    PartyScreen.animTick++;
                    if (Game.effectSprite.isFinished(1, PartyScreen.animTick)) {
                        int index = this.fallenMembers[Game.selectedIndex];
                        boolean done;
                        if ((Game.saveData.members[index].status & 0x1) != 0) {
                            Game.saveData.members[index].status = 0;
                            Game.saveData.members[index].hp = 1;
                            Game.saveData.gold -= Game.servicePrices[shopLevel][shopType];
                            done = true;
                        } else
                            done = false;
                        if (done) {
                            this.fallenMembers = listFallenMembers();
                            if (this.fallenMembers != null && Game.selectedIndex >= this.fallenMembers.length)
                                Game.selectedIndex = this.fallenMembers.length - 1;
                            updateMemberIcons(0);
                            redrawAll = true;
                            innState = 10;
                            if (this.fallenMembers == null)
                                Game.setSoftKeys(-1, 91);
                            else
                                Game.setSoftKeys(149, 91);
                        }
                    }
                    break;
                }
                case 20: {
                    Game.saveSlot(Game.saveData, this.rowIndex);
                    // This stores the Game.saveData reference itself in the slot, not a copy, so
                    // later changes to Game.saveData also show up there.
                    Game.playerSlots[this.rowIndex] = Game.saveData;
                    innState = 7;
                    Game.setSoftKeys(-1, 150);
                    break;
                }
            }
        } else
            this.inputCooldown--;
        if (innState == 12) {
            Game.stopSounds(0);
            this.keeperSprite = null;
        }
        // While messageHold is positive, message keeps the value set with it and the timer
        // counts down; once it reaches zero, message follows nextMessage on every call. Setting
        // both to 10 holds the value 10 for ten calls, counting the setting call, and the eleventh
        // call switches to nextMessage.
        if (this.messageHold <= 0)
            this.message = this.nextMessage;
        else
            this.messageHold--;
        return innState;
    }

    private static void recoverParty(int mode) {
        int total = 1000;
        int stat = 10;
        if (mode == 1) {
            total = 30;
            stat = 0;
        }
        if (mode == 2) {
            total = 60;
            stat = 0;
        }
        if (mode == 3)
            total = 999;
        for (int i = 0; i < 4; i++) {
            if ((Game.saveData.members[i].status & 0x1) == 0) {
                for (int s = 0; s < 8; s++) {
                    Game.saveData.members[i].skillUses[s] += stat;
                    if (Game.saveData.members[i].skillUses[s] > Game.saveData.members[i].skillMaxUses[s])
                        Game.saveData.members[i].skillUses[s] = Game.saveData.members[i].skillMaxUses[s];
                }
                Game.saveData.members[i].hp += total;
                if (Game.saveData.members[i].hp > Game.saveData.members[i].maxHp)
                    Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
            }
        }
    }

    private static int[] listFallenMembers() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if ((Game.saveData.members[i].status & 0x1) != 0)
                n++;
        }
        if (n == 0)
            return null;
        int[] idx = new int[n];
        n = 0;
        for (int j = 0; j < 4; j++) {
            if ((Game.saveData.members[j].status & 0x1) != 0) {
                idx[n] = j;
                n++;
            }
        }
        return idx;
    }

    /**
     * scriptStep picks the layout, and each layout draws only while shopState equals
     * scriptStep. The top frame and status box are drawn after every layout so they stay on top.
     */
    private void drawShop(Graphics g) {
        int iconRow = 0;
        // Forces a single drawShopScreen, then clears the request. State 0 redraws the scene every
        // frame anyway.
        if (Game.dirty) {
            drawShopScreen(g);
            Game.dirty = false;
        }
        switch (scriptStep) {
            case 0:
                drawShopScreen(g);
                break;

            case 1:
                if (shopState == scriptStep) {
                    if (redrawAll) {
                        g.setColor(0);
                        g.fillRect(0, 116, DataReader.displayWidth, 57);
                        Game.drawFrame(g, 240, 82, 80, 91);
                        if (shopType == 3 || shopType == 4)
                            Game.drawBevelBox(g, 0, 172, DataReader.displayWidth, 32, 0xA0AB4);
                        else
                            Game.drawBevelBox(g, 0, 172, DataReader.displayWidth, 32, 0xA0AB4);
                        g.setColor(0);
                        g.fillRect(59, 41, 86, 75);
                        for (int i = 0; i < 4; i++) {
                            Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.memberFrame, slotPositions[i][0], slotPositions[i][1], true);
                        }
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                }
                break;

            case 2:
                if (shopState == scriptStep) {
                    Game.fillFrame(g, 240, 82, 80, 91);
                    drawGoldBox(g);
                    Game.drawTextId(g, 88, 245, 92, 6);
                    Game.drawTextId(g, 89, 245, 114, 6);
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.memberFrame, slotPositions[i][0], slotPositions[i][1], true);
                    }
                    if (shopType < 2)
                        drawComparisonMarks(g, Game.shopWares[shopType][shopLevel][wareList.selected]);
                    Game.drawText(g, "" + heldCount, 315, 103, 10);
                    Game.drawText(g, "" + Game.countItems(Game.shopWares[this.shopType][this.shopLevel][wareList.selected]), 315, 125, 10);
                    drawBottomBar(g, 347 + 2 * Game.shopWares[this.shopType][this.shopLevel][wareList.selected]);
                }
                break;

            case 3:
                if (shopState == scriptStep) {
                    if (redrawAll) {
                        Game.fillFrame(g, 0, 116, 241, 57);
                        Game.drawTextId(g, 88, 245, 92, 6);
                        Game.drawText(g, "" + heldCount, 315, 103, 10);
                        Game.drawTextId(g, 89, 245, 114, 6);
                        Game.drawText(g, "" + Game.countItems(Game.shopWares[this.shopType][this.shopLevel][wareList.selected]), 315, 125, 10);
                        drawBottomBar(g, 347 + 2 * Game.shopWares[this.shopType][this.shopLevel][wareList.selected]);
                        redrawAll = false;
                    }
                    drawTradeInfo(g, true, Game.shopWares[this.shopType][this.shopLevel][wareList.selected]);
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++)
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.memberFrame, slotPositions[i][0], slotPositions[i][1], true);
                    if (shopType < 2) {
                        drawComparisonMarks(g, Game.shopWares[shopType][shopLevel][wareList.selected]);
                    }
                }
                break;

            case 4:
                if (shopState == scriptStep) {
                    g.setColor(0);
                    g.fillRect(240, 82, 80, 91);
                    if (redrawAll) {
                        drawGoldBox(g);
                        redrawAll = false;
                    }
                    paintPanels(g, true);
                    drawBottomBar(g, 347 + 2 * Game.saveData.items[this.inventoryList.selected][0]);
                }
                break;

            case 5:
                if (shopState == scriptStep) {
                    if (redrawAll) {
                        g.setColor(0);
                        g.fillRect(0, 116, DataReader.displayWidth, 57);
                        drawSidePanels(g);
                        Game.drawTextId(g, 88, 245, 92, 6);
                        Game.drawText(g, "" + Game.saveData.items[this.inventoryList.selected][1], 315, 103, 10);
                        Game.drawTextId(g, 89, 245, 114, 6);
                        Game.drawText(g, "" + Game.countItems(Game.saveData.items[this.inventoryList.selected][0]), 315, 125, 10);
                        drawBottomBar(g, 347 + 2 * Game.saveData.items[this.inventoryList.selected][0]);
                        redrawAll = false;
                    }
                    paintPanels(g, true);
                    drawTradeInfo(g, false, Game.saveData.items[this.inventoryList.selected][0]);
                }
                break;

            case 6:
                if (shopState == scriptStep) {
                    if (redrawAll) {
                        Game.drawFrame(g, 240, 71, 80, 102);
                        if (shopType == 3 || shopType == 4)
                            Game.drawBevelBox(g, 0, 172, DataReader.displayWidth, 32, 0xA0AB4);
                        else
                            Game.drawBevelBox(g, 0, 172, DataReader.displayWidth, 32, 0xA0AB4);
                        g.setColor(0);
                        g.fillRect(59, 41, 86, 75);
                        for (int i = 0; i < 4; i++) {
                            Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.memberFrame, slotPositions[i][0], slotPositions[i][1], true);
                        }
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                }
                break;

            case 7:
                if (shopState == scriptStep) {
                    if (redrawAll) {
                        Game.drawFrame(g, 240, 71, 80, 102);
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    drawGoldBox(g);
                    for (int i = 0; i < 4; i++)
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.memberFrame, slotPositions[i][0], slotPositions[i][1], true);
                    Game.fillFrame(g, 240, 71, 80, 102);
                    for (int i = 0; i < 6; i++) {
                        if ((Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][9] & 1 << i) != 0) {
                            Game.drawTextId(g, i + 26, 280, 74 + iconRow * 11, 17);
                            iconRow++;
                        }
                        if ((Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][9] & 0x100 << i) != 0) {
                            Game.drawTextId(g, i + 26 + 6, 280, 74 + iconRow * 11, 17);
                            iconRow++;
                        }
                    }
                    drawBottomBar(g, 576 + 2 * Game.shopWares[shopType][shopLevel][wareList.selected]);
                }
                break;

            case 8:
                if (shopState == scriptStep) {
                    if (redrawAll) {
                        Game.fillFrame(g, 240, 71, 80, 102);
                        for (int i = 0; i < 6; i++) {
                            if ((Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][9] & 1 << i) != 0) {
                                Game.drawTextId(g, i + 26, 280, 74 + iconRow * 11, 17);
                                iconRow++;
                            }
                            if ((Game.skillTable[Game.shopWares[shopType][shopLevel][wareList.selected]][9] & 0x100 << i) != 0) {
                                Game.drawTextId(g, i + 26 + 6, 280, 74 + iconRow * 11, 17);
                                iconRow++;
                            }
                        }
                        drawGoldBox(g);
                        drawBottomBar(g, 576 + 2 * Game.shopWares[this.shopType][this.shopLevel][wareList.selected]);
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.memberFrame, slotPositions[i][0], slotPositions[i][1], true);
                    }
                    // The pointer is drawn last so it sits over the member sprite in slot
                    // Game.selectedSlot.
                    Game.cursorSprite.draw(g, 0, slotPositions[Game.selectedSlot][0] - 12, slotPositions[Game.selectedSlot][1] + 5);
                }
                break;
        }
        Game.drawFrame(g, 0, 0, DataReader.displayWidth, 21);
        // The box id is 60 plus message. During a shortage delay that is 70; otherwise it is
        // 60 plus nextMessage, e.g. 76 for nextMessage 16.
        Game.drawTextId(g, 60 + this.message, 5, 10, 6);
    }


	private void paintScreen(Graphics g, int state)
	{
		if (Game.dirty)
		{
			g.setColor(0);
			g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
			g.setColor(16777215);
			
			if (shopType == 0)
			{
				switch (state)
				{
					case 3:
					case 5:
						break;
						
					case 7:
						drawSlotScreen(g);
						break;
						
					default:
						drawInnScreen(g);
						break;
				}
			}
			else
			{
				drawChurchScreen(g);
			}
			
			Game.dirty = false;
		}
		
		// memberFrame runs 0 to 99 and advances once per paint, so the even-frame cursor shows on
		// every other paint.
		memberFrame++;
		
		if (memberFrame >= 100)
		{
			memberFrame = 0;
		}
		
		switch (state)
		{
			case 0:
				
				return;
				
			case 1:
				
				// redrawAll is static and consumed here, so the idle screen is redrawn in full only
				// once per request.
				if (shopType == 0 && redrawAll)
				{
					g.setColor(0);
					g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
					g.setColor(16777215);
					drawInnScreen(g);
					redrawAll = false;
				}
				
				if (shopType != 0)
				{
					g.setColor(0);
					g.fillRect(59, 41, 86, 75);
					
					for (int i = 0; i < 4; ++i)
					{
						entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], memberFrame, slotPositions[i][0], slotPositions[i][1], true);
					}
					
					// blinking cursor next to the selected slot
					if (memberFrame % 2 == 0)
					{
						// This path reads fallenMembers without a null check, so it must be
						// filled before state 1 is painted in a non-zero area. It maps the
						// selected entry to one of the four slots.
						cursorSprite.draw(g, 0, slotPositions[fallenMembers[selectedIndex]][0] - 16, slotPositions[fallenMembers[selectedIndex]][1] + 5);
					}
				}
				
				commandList.paint(g);
				
				if (shopType == 0)
				{
					drawFrame(g, 0, 0, DataReader.displayWidth, 21);
					drawTextId(g, 60 + message, 5, 10, 6);
					return;
				}
				
				drawFrame(g, 0, 0, DataReader.displayWidth, 21);
				DataReader.drawBanner(g, 60 + message, 5, 0, 310, 21, 6);
				return;
				
			case 2:
				
				commandList.paint(g);
				drawFrame(g, 0, 0, DataReader.displayWidth, 21);
				drawTextId(g, 60 + message, 5, 10, 6);
				return;
				
			case 4:
				
				drawSlotScreen(g);
				drawSlotMenu(g);
				return;
				
			case 6:
			case 20:
				
				drawSlotScreen(g);
				drawSlotMenu(g);
				return;
				
			case 7:
				
				if (redrawAll)
				{
					drawSlotScreen(g);
					redrawAll = false;
				}
				
				fillFrame(g, 0, 0, 240, Game.slotListTop);
				DataReader.drawWrapped(g, DataReader.toBytes(new StringBuffer().append(getString(85)).append(" ").append(1 + rowIndex).append("\n").append(getString(92)).toString()), 0, 0, 240, Game.slotListTop, 3);
				drawFrame(g, 240, 24, 80, Game.slotListTop - 24);
				return;
				
			case 8:
			case 9:
				
				g.setColor(0);
				g.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
				g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
				renderMap(g);
				drawShip(g);
				drawSpotTile(g);
				drawAirship(g);
				
				// border around the view, curtainSize * 4 pixels wide
				g.fillRect(0, 0, DataReader.displayWidth, curtainSize << 2);
				// With curtainSize 5 each band is 20 pixels, and the side bands run from y 20 for
				// 220 - 40 = 180 pixels.
				g.fillRect(0, DataReader.displayHeight - (curtainSize << 2), DataReader.displayWidth, curtainSize << 2);
				g.fillRect(0, curtainSize << 2, curtainSize << 2, DataReader.displayHeight - (curtainSize << 3));
				g.fillRect(DataReader.displayWidth - (curtainSize << 2), curtainSize << 2, curtainSize << 2, DataReader.displayHeight - (curtainSize << 3));
				
				if (isResting())
				{
					drawRestSprite(g);
					g.setColor(rgb(255, 255, 255));
					return;
				}
				
				g.setClip(curtainSize << 2, curtainSize << 2, DataReader.displayWidth - (curtainSize << 3), DataReader.displayHeight - (curtainSize << 2));
				drawFrame(g, 0, 0, DataReader.displayWidth, 21);
				drawTextId(g, 60 + message, 5, 10, 6);
				g.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
				return;
				
			case 10:
				
				if (shopType == 1 && redrawAll)
				{
					g.setColor(0);
					g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
					g.setColor(16777215);
					drawChurchScreen(g);
					redrawAll = false;
				}
				
				drawGoldBox(g);
				g.setColor(0);
				g.fillRect(59, 41, 86, 75);
				
				for (int i = 0; i < 4; ++i)
				{
					entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], memberFrame, slotPositions[i][0], slotPositions[i][1], true);
				}
				
				if (fallenMembers != null)
				{
					cursorSprite.draw(g, 0, slotPositions[fallenMembers[selectedIndex]][0] - 12, slotPositions[fallenMembers[selectedIndex]][1] + 5);
				}
				
				drawFrame(g, 0, 0, DataReader.displayWidth, 21);
				DataReader.drawBanner(g, 60 + message, 5, 0, 310, 21, 6);
				return;
				
			case 11:
				
				g.setColor(0);
				g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
				
				int slot = fallenMembers[selectedIndex];
				int centerX = (DataReader.displayWidth - entities[saveData.members[slot].spriteIndex].frameWidth(memberIcons[slot])) / 2;
				
				entities[saveData.members[slot].spriteIndex].drawSprite(g, memberIcons[slot], memberFrame, centerX, 55, true);
				effectSprite.drawSprite(g, 1, PartyScreen.animTick, 160, 79);
				
				break;
				
			default:
				
				break;
		}
	}
	
	private void buildMenuItems()
	{
		byte[][] menuListItems;
		
		if (shopType <= 2 || shopType == 5)
		{
			menuListItems = new byte[3][];
			menuListItems[0] = DataReader.loadString(96);
			menuListItems[1] = DataReader.loadString(97);
			menuListItems[2] = DataReader.loadString(91);
		}
		else
		{
			menuListItems = new byte[2][];
			menuListItems[0] = DataReader.loadString(96);
			menuListItems[1] = DataReader.loadString(91);
		}
		
		layoutCommandList();
		commandList.cellTexts = menuListItems;
		commandList.selected = 0;
		commandList.visibleRows = 0;
		commandList.layoutCells(true);
	}
	
	private void drawInnScreen(Graphics g)
	{
		if (isResting())
		{
			g.drawImage(DataReader.screenImage, 0, 0, 20);
			g.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
			drawRestSprite(g);
			g.setColor(rgb(255, 255, 255));
		}
		else
		{
			drawGauge(g, 0, 150, 10, 150);
			drawFrame(g, 0, 116, 241, 57);
			drawTextId(g, 93, 40, 30, 3);
			drawGoldBox(g);
			drawFrame(g, 0, 172, DataReader.displayWidth, 32);
			drawFrame(g, 240, 71, 80, 102);
			drawTextId(g, 94, 5, 182, 6);
			drawText(g, new StringBuffer().append(servicePrices[shopLevel][shopType]).append(" ").append(getString(44)).toString(), 236, 126, 10);
			
			drawColumnGraphic(g, 1, 250, 150, 100);
			
			for (int i = 0; i < 4; ++i)
			{
				entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], memberFrame, slotPositions[i][0], slotPositions[i][1], true);
			}
		
			keeperSprite.draw(g, shopType + 6, 10, 51);
			g.setColor(rgb(255, 255, 255));
		}
	}
	
	private void drawChurchScreen(Graphics g)
	{
		drawFrame(g, 0, 0, DataReader.displayWidth, 21);
		DataReader.drawBanner(g, 60 + message, 5, 0, 310, 21, 6);
		
		drawGauge(g, 0, 150, 10, 150);
		drawTextId(g, 95, 40, 30, 3);
		drawGoldBox(g);
		drawFrame(g, 0, 172, DataReader.displayWidth, 32);
		drawFrame(g, 0, 116, 241, 57);
		drawFrame(g, 240, 71, 80, 102);
		drawText(g, new StringBuffer().append(servicePrices[shopLevel][shopType]).append(" ").append(getString(44)).toString(), 236, 137, 10);
	
		keeperSprite.draw(g, shopType + 6, 10, 51);
		
		for (int i = 0; i < 4; ++i)
		{
			entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], memberFrame, slotPositions[i][0], slotPositions[i][1], true);
		}
	}
	
	private void drawColumnGraphic(Graphics g, int mode, int rVal, int gVal, int bVal)
	{
		if (mode < 2)
		{
			for (int i = 0; i < 16; ++i)
			{
				g.setColor(rgb(columnShades[i] * (rVal / 10), columnShades[i] * (gVal / 10), columnShades[i] * (bVal / 10)));
				g.drawLine(i + 43, 49, i + 43, 104);
				g.setColor(rgb((columnShades[i] - 1) * (rVal / 15), (columnShades[i] - 1) * (gVal / 15), (columnShades[i] - 1) * (bVal / 15)));
				g.drawLine(i + 43, 104, i + 43, 106);
			}
		}
		
		if (mode == 0)
		{
			
			g.setColor(rgb(0, 0, 0));
			
			for (int i = 0; i < 7; ++i)
			{
				g.setColor(rgb(0, 0, 0));
				
				g.drawLine(43, 51 + (i << 3), 46, 51 + (i << 3));
				g.drawLine(47, 55 + (i << 3), 50, 55 + (i << 3));
				g.drawLine(51, 51 + (i << 3), 54, 51 + (i << 3));
				g.drawLine(55, 55 + (i << 3), 58, 55 + (i << 3));
			}
		}
		
		if (mode < 2)
		{
			g.setColor(rgb(7 * (rVal / 10), 7 * (gVal / 10), 7 * (bVal / 10)));
			g.drawRect(44, 108, 13, 4);
			g.setColor(rgb(4 * (rVal / 10), 4 * (gVal / 10), 4 * (bVal / 10)));
			g.drawRect(45, 109, 11, 2);
			
			g.setColor(rgb(8 * (rVal / 10), 8 * (gVal / 10), 8 * (bVal / 10)));
			g.drawLine(46, 110, 55, 110);
			
			g.setColor(rgb(5 * (rVal / 10), 5 * (gVal / 10), 5 * (bVal / 10)));
			g.drawLine(44, 108, 57, 108);
			g.fillRect(45, 110, 1, 1);
			g.fillRect(56, 110, 1, 1);
			g.fillRect(44, 112, 1, 1);
			g.fillRect(57, 112, 1, 1);
			
			g.setColor(rgb(3 * (rVal / 15), 3 * (gVal / 15), 3 * (bVal / 15)));
			g.drawLine(43, 107, 58, 107);
			g.drawLine(44, 113, 57, 113);
			g.drawLine(43, 109, 43, 111);
			g.drawLine(58, 109, 58, 111);
			
		}
		
		if (mode == 3)
		{
			g.setColor(rgb(250, 100, 75));
			g.fillRect(43, 49, 17, 55);
			g.setColor (rgb(220, 220, 75));
		
			for (int i = 0; i < 27; ++i)
			{
				g.drawLine(44 + i % 2, 49 + (i << 1), 44 + i % 2, 49 + (i << 1) + 2);
				g.drawLine(49 + i % 2, 49 + (i << 1), 49 + i % 2, 49 + (i << 1) + 2);
				g.drawLine(52 + i % 2, 49 + (i << 1), 52 + i % 2, 49 + (i << 1) + 2);
				g.drawLine(58 + i % 2, 49 + (i << 1), 58 + i % 2, 49 + (i << 1) + 2);
			}
			
			g.setColor (rgb(175, 175, 35));
			g.drawLine(43, 104, 59, 104);
			
			for (int i = 0; i < 9; ++i)
			{
				g.setColor(rgb(175, 175, 35));
				g.drawLine(43 + (i << 1), 106, 43 + (i << 1), 111);
				
				if (i < 8)
				{
					g.drawLine(43 + (i << 1) + 1, 106, 43 + (i << 1) + 1, 107);
				}
				g.setColor (rgb(200, 100, 75));
				g.drawLine(43 + (i << 1), 106, 43 + (i << 1), 107);
			}
		}
	}
	
	private void drawSidePanels(Graphics g)
	{
		switch (shopType)
		{
			case 3:
			case 4:
			
				drawFrame(g, 0, 116, 241, 57);
				drawFrame(g, 240, 71, 80, 102);
				
				break;
			
			default:
			
				if (scriptStep == 3 || scriptStep == 5)
				{
					drawFrame(g, 0, 116, 241, 57);
					drawFrame(g, 240, 82, 80, 91);
				}
				else
				{
					drawFrame(g, 0, 116, 241, 57);
					drawFrame(g, 240, 82, 80, 91);
				}	
		}
	}
	
	private void drawComparisonMarks(Graphics g, int itemId)
	{
		int[] itemValues = new int[2];
		
		// Ids 8 to 47 index weaponTable at itemId - 7, giving rows 1 to 40. Every other id goes
		// to armorTable at itemId - 48, so an id of 7 or less gives a negative index and
		// throws.
		if (itemId > 7 && itemId < 48)
		{
			for (int i = 0; i < 4; ++i)
			{
				if ((weaponTable[itemId - 7][2] & saveData.members[i].equipMask()) != 0)
				{
					itemValues[0] = getAttackWith(i, (byte)(itemId - 7));
					itemValues[1] = getHitRateWith(i, (byte)(itemId - 7));
					
					if (itemValues[0] < getAttack(i))
					{
						arrowSprite.draw(g, 25, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
					}
					else if (itemValues[0] > getAttack(i))
					{
						arrowSprite.draw(g, 24, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
					}
					else
					{
						drawText(g, "=", slotPositions[i][0] - 8, slotPositions[i][1] + 12, 6);
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < 4; ++i)
			{
				if ((armorTable[itemId - 48][0] & saveData.members[i].equipMask()) != 0)
				{
					if (itemId >= 49 && itemId <= 64)
					{
						itemValues[0] = getDefenseWith(i, 3, (byte)(itemId - 48));
						itemValues[1] = getEvasionWith(i, 3, (byte)(itemId - 48));
					}
					else if (itemId >= 65 && itemId <= 73)
					{
						itemValues[0] = getDefenseWith(i, 1, (byte)(itemId - 48));
						itemValues[1] = getEvasionWith(i, 1, (byte)(itemId - 48));
					}
					else if (itemId >= 74 && itemId <= 80)
					{
						itemValues[0] = getDefenseWith(i, 2, (byte)(itemId - 48));
						itemValues[1] = getEvasionWith(i, 2, (byte)(itemId - 48));
					}
					else if (itemId >= 81 && itemId <= 88)
					{
						itemValues[0] = getDefenseWith(i, 4, (byte)(itemId - 48));
						itemValues[1] = getEvasionWith(i, 4, (byte)(itemId - 48));
					}
					
					if (itemValues[0] < getDefense(i))
					{
						arrowSprite.draw(g, 25, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
					}
					else
					{
						if (itemValues[0] > getDefense(i))
						{
							arrowSprite.draw(g, 24, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
						}
						else
						{
							drawText(g, "=", slotPositions[i][0] - 8, slotPositions[i][1] + 12, 6);
						}
					}
				}
			}
		}
		
		g.setColor(rgb(255, 255, 255));
	}
	
	private void drawTradeInfo(Graphics g, boolean buying, int itemId)
	{
		fillFrame(g, 0, 116, 241, 57);
		drawTextId(g, 346 + (itemId << 1), 5, 126, 6);
		drawText(g, new StringBuffer().append("").append(quantity).toString(), 236, 126, 10);
		
		if (buying)
		{
			drawText(g, new StringBuffer().append(quantity * itemTable[itemId][0]).append(" ").append(getString(44)).toString(), 236, 148, 10);
		}
		else
		{
			// When selling, the unit price is halved before the multiply; a price of 15 pays 7
			// per unit, so a quantity of 3 gives 21.
			drawText(g, new StringBuffer().append(quantity * (itemTable[itemId][0] / 2)).append(" ").append(getString(44)).toString(), 236, 148, 10);
		}
	}
	
	private void initPanels()
	{
		commandList = new Menu();
		commandList.columnCount = 1;
		commandList.ready = true;
		
		if (shopType == 1)
		{
			commandList.setContent(240, 40, 80, 32, true, null, null);
		}
		else
		{
			commandList.setContent(240, 40, 80, 43, true, null, null);
		}
		
		wareList = new Menu();
		wareList.columnCount = 1;
		wareList.circular = true;
		wareList.rowHeight = 11;
		
		inventoryList = new Menu();
		inventoryList.setContent(0, 116, DataReader.displayWidth, 57, true, null, null);
		inventoryList.ready = false;
		inventoryList.columnCount = 2;
		inventoryList.rowHeight = 11;
	}
	
	/**
	 * showInventory picks the inventory panel over the shop list. Both panels are static and are
	 * replaced on each initPanels call.
	 */
	private static void paintPanels(Graphics g, boolean showInventory)
	{
		commandList.paint(g);
		
		if (showInventory)
		{
			inventoryList.paint(g);
		}
		else
		{
			wareList.paint(g);
		}
	}
	
	private void updateMenuState()
	{
		// States 0, 1 and 6 always get keys 149 and 91. The other states get -2 for both keys when
		// shopState is 1.
		if (scriptStep == 1 || scriptStep == 6 || scriptStep == 0)
		{
			setSoftKeys(149, 91);
		}
		else if (shopState == 1)
		{
			setSoftKeys(-2, -2);
		}
		else
		{
			setSoftKeys(149, 150);
		}
		
		switch (scriptStep)
		{
			case 0:
				
				break;
				
			case 1:
				
				commandList.highlighted = -1;
				commandList.focusable = true;
				
				wareList.setContent(0, 116, 241, 57, true, null, null);
				inventoryList.ready = false;
				inventoryList.selected = 0;
				wareList.selected = 0;
				
				break;
				
			case 2:
				
				wareList.ready = true;
				commandList.focusable = false;
				commandList.highlighted = commandList.selected;
				
				byte warePrices[][], wareNames[][];
				wareNames = new byte[Game.shopWares[shopType][shopLevel][5]][];
				warePrices = new byte[wareNames.length][];
				
				for (int i = 0; i < wareNames.length; ++i)
				{
					wareNames[i] = DataReader.loadString(346 + 2 * Game.shopWares[shopType][shopLevel][i]);
					warePrices[i] = DataReader.toBytes(String.valueOf((int)Game.itemTable[Game.shopWares[shopType][shopLevel][i]][0]));
				}
				
				wareList.secondaryTexts = warePrices;
				wareList.visibleRows = 0;
				wareList.setBounds(0, 116, 241, 57);
				wareList.circular = true;
				wareList.cellTexts = wareNames;
				wareList.layoutCells(false);
				
				if (wareList.visibleRows < wareList.getRowCount())
				{
					wareList.centerContent(true, false);
				}
				
				wareList.focusable = true;
				
				break;
				
			case 3:
				
				wareList.ready = false;
				break;
				
			case 4:
				
				inventoryList.ready = true;
				byte[][] itemNames, itemCounts;
				int[] itemIcons = new int[(itemNames = new byte[Game.saveData.items.length][]).length];
				itemCounts = new byte[itemIcons.length][];
				
				for (int i = 0; i < itemIcons.length; ++i)
				{
					itemIcons[i] = -1;
					
					if (Game.saveData.items[i][1] != 0)
					{
						char icon;
						
						if ((icon = Game.itemTable[Game.saveData.items[i][0]][2]) != 255)
						{
							itemIcons[i] = (int)icon;
						}
						
						itemNames[i] = DataReader.loadString(346 + 2 * Game.saveData.items[i][0]);
						itemCounts[i] = DataReader.toBytes(String.valueOf(Game.saveData.items[i][1]));
					}
					else
					{
						itemNames[i] = DataReader.toBytes("");
						itemCounts[i] = DataReader.toBytes("");
					}
				}
				
				inventoryList.cellTexts = itemNames;
				inventoryList.secondaryTexts = itemCounts;
				inventoryList.icons = itemIcons;
				inventoryList.visibleRows = 0;
				wareList.setContent(0, 116, 241, 57, true, null, null);
				inventoryList.layoutCells(false);
				
				if (inventoryList.visibleRows < inventoryList.getRowCount())
				{
					inventoryList.centerContent(true, false);
				}
				
				commandList.focusable = false;
				commandList.highlighted = commandList.selected;
				inventoryList.focusable = true;
				
				break;
				
			case 5:
				
				inventoryList.ready = false;
				break;
				
			case 6:
				
				commandList.highlighted = -1;
				commandList.focusable = true;
				
				wareList.setContent(0, 116, 241, 57, true, null, null);
				inventoryList.ready = false;
				
				break;
				
			case 7:
				
				commandList.focusable = false;
				commandList.highlighted = commandList.selected;
				wareList.focusable = true;
				wareList.highlighted = -1;
				
				byte spellNames[][], spellDetails[][];
				short wareCount;
				
				spellNames = new byte[wareCount = Game.shopWares[shopType][shopLevel][5]][];
				spellDetails = new byte[wareCount][];
				
				for (int i = 0; i < wareCount; ++i)
				{
					spellNames[i] = DataReader.loadString(575 + 2 * Game.shopWares[shopType][shopLevel][i]);
					spellDetails[i] = DataReader.toBytes(new StringBuffer().append(getString(41)).append((Game.shopWares[shopType][shopLevel][i] - 1) % 32 / 4 + 1).append("   ").append(Integer.toString(Game.skillTable[Game.shopWares[shopType][shopLevel][i]][10])).toString());
				}
				
				wareList.cellTexts = spellNames;
				wareList.secondaryTexts = spellDetails;
				wareList.visibleRows = 0;
				
				wareList.setBounds(0, 116, 241, 57);
				
				wareList.circular = true;
				wareList.cellTexts = spellNames;
				wareList.layoutCells(false);
				
				if (wareList.visibleRows < wareList.getRowCount())
				{
					wareList.centerContent(true, false);
				}
				
				break;
				
			case 8:
				
				wareList.focusable = false;
				wareList.highlighted = wareList.selected;
				
				break;
		}
		
	}
	
	private void drawGoldBox(Graphics g)
	{
		if (scriptCommand == 9 && shopType == 1)
		{
			drawGauge(g, 240, 10, 120, 40);
			drawText(g, new StringBuffer().append(saveData.gold).append(" ").append(getString(44)).toString(), 315, 30, 10);
		}
		else
		{
			drawGauge(g, 240, 10, 120, 40);
			drawText(g, new StringBuffer().append(saveData.gold).append(" ").append(getString(44)).toString(), 315, 30, 10);
		}
	}
	
	private void drawBottomBar(Graphics g, int textId)
	{
		if (shopType == 3 || shopType == 4)
		{
			drawBevelBox(g, 0, 172, DataReader.displayWidth, 32, 658100);
		}
		else
		{
			drawBevelBox(g, 0, 172, DataReader.displayWidth, 32, 658100);
		}
	
		switch (shopType)
		{
			case 3:
			
			case 4:
				
				drawRect(g, 0, 172, DataReader.displayWidth, 32, 658100);
				DataReader.drawBanner(g, textId, 5, 172, 310, 32, 6);
				
				break;
			
			case 0:
			
			case 1:
			
			case 2:
			
			case 5:
				
				drawRect(g, 0, 172, DataReader.displayWidth, 32, 658100);
				DataReader.drawBanner(g, textId, 5, 172, 310, 32, 6);
				break;
		}
	}


    public final int update()
    {
        // While overlayDelay counts down, the frame does nothing else and skips updateCommon.
        // refreshView runs on the last counted frame, so a delay of 3 gives two empty frames and
        // then a refresh.
        if (overlayDelay > 0)
        {
            if (overlayDelay == 1) refreshView();
            -- overlayDelay;
            return -1;
        }

        if ((currentIndex == 8 || currentIndex == 11 || ((currentIndex == 5) && (renderer.isRunning())) || (currentIndex == 16) || (currentIndex == 2 && dirty && restPhase == 0 && scriptCommand != 6 && (scriptCommand != 9 || innState != 9) && !isEffect(3) && !isEffect(2))))
        {
            if (DataReader.isPressed(2048L))
            Game.cycleSoundSetting();
            if (DataReader.isPressed(1024L))
            Game.toggleVibration();
        }
        switch (currentIndex)
        {
            case 0:
            {
                DataReader.showLoading();
                Game.setSoftKeys(-1, -1);
                Game.loadStep = 0;
                mapMusic = -1;
                worldCached = false;
                targetIndex = 25;

                break;
            }
            case 1:
            {
                Game.setSoftKeys(-1, 154);
                markDirty();

                if (this.partyMenu != null) this.partyMenu.releaseMenus();
                this.partyMenu = null;
                screenLayout = dirty ? 0 : 2;
                System.gc();
                DataReader.resetInput();
                targetIndex = 2;

                break;
            }
            case 2:
            {
                if (Game.musicEnabled && (restPhase == 0 && scriptCommand != 6 && scriptCommand != 8 && scriptCommand != 9 && !isEffect(3) && !isEffect(2))) updateMapMusic();
                runStates();
                updateActors();
                updateRest();
                updateState();

                break;
            }
            case 3:
            {
                Game.stopSounds(0);
                battleIntroStep = 200;
                resetMemberModes();

                if (isFacingSwitch())
                {
                    indicatorStep = 0;
                    battleIntroStep = 100;
                }
                targetIndex = 50;
            }
            // Case 3 has no break, so it runs into this case in the same frame with battleIntroStep
            // already set to 100 or 200.
            case 50:
            {
                switch (battleIntroStep)
                {
                    case 100:
                    {
                        if (tickWait())
                        {
                            battleIntroStep = 200;
                            indicatorSprite = null;
                        }
                        break;
                    }
                    case 200:
                    {
                        stripeStep = -2;
                        if (scriptedBattleId == 123)
                            Renderer.battleMusic = 21;
                        else
                            Renderer.battleMusic = 15;

                        targetIndex = 4;
                        Game.setSoftKeys(-1, -1);
                    }
                }
                break;
            }
            case 4:
            {
                if (stripeStep >= 5)
                {
                    // When scriptedBattle is set, scriptedBackground and scriptedBattleId are used as
                    // the battle arguments instead of the terrain and a random encounter. The flag is
                    // cleared so the next battle is random again.
                    if (scriptedBattle) {
                        renderer.prepareBattle(scriptedBackground, scriptedBattleId);
                    }
                    else {
                        renderer.prepareBattle(getTerrainType(), pickEncounter());
                    }
                    scriptedBattle = false;

                    targetIndex = 51;
                    renderer.startLoad(0, -1);
                }
                ++ stripeStep;
                break;
            }
            case 5:
            {
                int result;
                if ((result = renderer.update()) == 1)
                {
                    Game.stopSounds(0);
                    targetIndex = 24;
                    Game.loadStep = 0;
                    DataReader.showLoading();
                }
                else
                {
                    if (result == 2)
                    {
                        // finish the game
                        targetIndex = 17;
                    }
                }
                break;
            }
            case 6:
            {
                DataReader.resetInput();
                targetIndex = 2;
                resetMemberModes();
                indicatorShown = false;
                markDirty();
                System.gc();
                break;
            }
            case 7:
            {
                Game.setSoftKeys(-2, -2);
                Game.updateSlots(0);
                Game.loadStep = 1;
                targetIndex = 21;
                break;
            }
            case 8:
            {
                switch (partyMenu.update())
                {
                    case 1:
                    {
                        updateMapMusic();
                        targetIndex = 1;
                        if ((Game.saveData.flags[40] && !Game.saveData.flags[25]) || (Game.saveData.flags[42] && !Game.saveData.flags[22]) ||
                            (Game.saveData.flags[41] && !Game.saveData.flags[39]) || (Game.saveData.flags[44] && !Game.saveData.flags[26])) Game.setSoftKeys(-1, -1);
                        break;
                    }
                    case 2:
                    {
                        updateMapMusic();
                        returnWarpPending = true;
                        targetIndex = 1;
                        break;
                    }
                    case 3:
                    {
                        updateMapMusic();
                        escapePending = true;
                        targetIndex = 1;
                        break;
                    }
                    case 4:
                    {
                        targetIndex = 17;
                        break;
                    }
                    case 5:
                    {
                        recoverParty(1);
                        startRest(0);
                        targetIndex = 1;
                        break;
                    }
                    case 6:
                    {
                        recoverParty(2);
                        startRest(1);
                        targetIndex = 1;
                        break;
                    }
                    case 7:
                    {
                        recoverParty(3);
                        startRest(2);
                        targetIndex = 1;
                        break;
                    }
                }
                break;
            }
            case 11:
            {
                if (scriptedBattleId == 123)
                {
                    if (!Game.isSoundPlaying(0, 17))
                    {
                        Game.stopSounds(0);
                        Game.playSound(0, 17);
                    }
                }
                else if (!Game.isSoundPlaying(0, 1))
                {
                    Game.stopSounds(0);
                    Game.playSound(0, 1);
                }

                // Key 8192 leaves at once. Otherwise the request only starts after stripeStep has
                // counted down to zero.
                if (DataReader.isPressed(8192L))
                {
                    targetIndex = 13;
                }
                else if (stripeStep <= 0)
                {
                    if (Game.isPageRevealed())
                    {
                        if (System.currentTimeMillis() - lastCheckTime > 3000L)
                        {
                            if (Game.isRevealComplete())
                            {
                                targetIndex = 13;
                            }
                            else
                            {
                                Game.nextRevealPage();
                            }
                        }
                    }
                    else
                    {
                        Game.advanceReveal();
                        this.lastCheckTime = System.currentTimeMillis();
                    }
                }
                if (stripeStep > 0)
                {
                    --stripeStep;
                    Game.dirty = true;
                }
                break;
            }
            case 12:
            {
                DataReader.open("c", Game.uiFileStarts);
                endingBackdrop = Game.getEntity(68, 10, 11);
                DataReader.close();
                centerEndingPanel();
                resetMemberModes();
                Game.stopSounds(0);
                targetIndex = 30;
            }
            // Case 12 has no break, so after loading the endingBackdrop sprite it runs into this case in
            // the same frame.
            case 30:
            {
                Game.saveData.flags[35] = true;
                boxY = 0;
                DataReader.freeEntry(2);
                if (scriptedBattleId == 123)
                {
                    endingTextId = 345;
                    endingBackdrop.palette = 1;
                }
                else
                {
                    endingTextId = 344;
                    endingBackdrop.palette = 0;
                }
                Game.revealText = DataReader.loadString(endingTextId);
                // The view is 20 pixels shorter than the box set by centerEndingPanel.
                Game.startReveal(endingPanelWidth, (endingPanelHeight - 20));
                Game.setSoftKeys(-1, 152);
                targetIndex = 11;
                stripeStep = 0;
                break;
            }
            case 13:
            {
                Game.clearReveal();
                DataReader.unloadTextPage(2);
                endingBackdrop = null;
                Game.setSoftKeys(-1, -1);
                Game.stopSounds(0);
                if (scriptedBattleId == 123)
                {
                    boxY = 26;
                    targetIndex = 22;
                }
                else
                {
                    Game.playSound(0, 3);
                    targetIndex = 1;
                }
                break;
            }
            case 14:
            {
                resetMemberModes();
                Game.stopSounds(0);
                Game.setSoftKeys(-1, -1);
                targetIndex = 15;
                Game.loadStep = 0;

                DataReader.showLoading();
                resetView();
                System.gc();
                break;
            }
            case 15:
            {
                if (drawSegment(Game.loadStep))
                {
                    DataReader.hideLoading();
                    Game.setSoftKeys(223, 150);
                    targetIndex = 16;
                }
                Game.loadStep ++;
                break;
            }
            case 16:
            {
                if (overviewRebuild)
                {
                    boolean loaded = drawSegment(Game.loadStep);
                    Game.loadStep ++;
                    if (loaded)
                    {
                        DataReader.hideLoading();
                        overviewRebuild = false;
                        Game.setSoftKeys(223, 150);
                    }
                    break;
                }
                if (DataReader.isPressed(8192L))
                {
                    mapMusic = 3;
                    updateMapMusic();
                    targetIndex = 1;
                    Game.setSoftKeys(-1, -1);
                }
                else
                {
                    updateScroll();
                }            
                break;
            }
            case 17:
            {
                if ((renderer != null)) Renderer.requestStop();
                targetIndex = 0;
                currentIndex = 0;
                Game.setSoftKeys(-1, -1);
                DataReader.unloadTextPage(12);
                DataReader.unloadTextPage(3);
                DataReader.unloadTextPage(4);
                // Returns before updateCommon. currentIndex and targetIndex are both reset to 0, so
                // the next entry starts loading from scratch.
                return 1;
            }
            case 18:
            {
                boxY = -1;
                if (boxY >= 0) break;
                targetIndex = 19;
                Game.setSoftKeys(153, -1);
                break;
            }
            case 19:
            {
                if (DataReader.isPressed(4096L))
                {
                    boxY = 0;
                    targetIndex = 20;
                    Game.setSoftKeys(-1, -1);
                }
                break;
            }
            case 20:
            {
                boxY = 27;
                if (boxY <= 26) break;
                Game.saveSlot(null, 3);
                System.gc();
                scriptedBattleId = 0;
                targetIndex = 17;
                Game.endingSprite = null;
                Game.releaseEntity(26);
                break;
            }
            case 21:
            {
                resetMemberModes();
                Game.stopSounds(0);
                partyMenu = new PartyScreen();
                partyMenu.enter();
                partyMenu.update();
                System.gc();
                targetIndex = 8;
                Game.updateLocationName(Game.saveData);
                Game.setSoftKeys(149, 150);
                DataReader.hideLoading();
                break;
            }
            case 22:
            {
                releaseResources();
                DataReader.open("c", Game.uiFileStarts);
                Game.endingSprite = Game.getEntity(26, 8, 9);
                DataReader.close();
                targetIndex = 18;
                break;
            }
            case 23:
            {
                if (prepareStartState())
                {
                    targetIndex = 1;
                    DataReader.hideLoading();
                }
                break;
            }
            case 24:
            {
                switch (Game.loadStep)
                {
                    case 0:
                    {
                        renderer.onShow();
                        break;
                    }
                    case 1:
                    {
                        // With scriptedBattleId 123 this step hands over to state 12, so step 2 does not
                        // rebuild the map.
                        if (scriptedBattleId == 123) {
                            Game.stopSounds(0);
                            stripeStep = -2;
                            targetIndex = 12;
                            DataReader.hideLoading();
                        }
                        else
                        {
                            updateMapMusic();
                        }
                        break;
                    }
                    case 2:
                    {
                        markDirty();
                        requestEffect(2);
                        updateState();
                        targetIndex = 6;
                        DataReader.hideLoading();
                        break;
                    }
                }
                Game.loadStep++;
                break;
            }
            case 25:
            {
                clearImages();
                targetIndex = 23;
                break;
            }
            case 51:
            {
                switch (Renderer.getLoadStatus())
                {
                    case 0:
                    {
                        Game.setSoftKeys(-2, -2);
                        screenLayout = 0;
                        System.gc();
                        targetIndex = 5;
                        break;
                    }
                    case -2:
                    {
                        renderer.startLoad(0, -1);
                        break;
                    }
                }
                break;
            }
        }
        updateCommon();
        return -1;
    }

    /**
     * Clamps the endingBackdrop frame to 320 by 203 and centres it. For example, a 280 by 150 frame
     * gives endingPanelX 20 and endingPanelY 26, since (203 - 150) / 2 rounds down.
     */
    private void centerEndingPanel()
    {
        if (endingBackdrop == null) return;

        endingPanelWidth = endingBackdrop.frameWidth(0);
        endingPanelHeight = endingBackdrop.frameHeight(0);
        if (endingPanelWidth > DataReader.displayWidth) endingPanelWidth = DataReader.displayWidth;
        if (endingPanelHeight > 203) endingPanelHeight = 203;

        endingPanelX = (DataReader.displayWidth - endingPanelWidth) / 2;
        endingPanelY = (203 - endingPanelHeight) / 2;
    }

    private boolean openChest(int itemIndex)
    {
        if (Game.saveData.itemsTaken[itemIndex]) {
        	loadScript(8);
            return false;
        }
        
        int group = -1;
        int groupIndex;
        boolean given = Game.addItem(chestItem[itemIndex], chestCount[itemIndex]);
        if (given)
        {
            // find the group of items that are taken together
            for (groupIndex = 0; groupIndex < chestGroups.length; groupIndex++)
            {
                for (int slot = 0; slot < chestGroups[groupIndex].length; slot++)
                {
                    if (chestGroups[groupIndex][slot] == itemIndex)
                    {
                        group = groupIndex;
                        break;
                    }
                }
            }

            groupIndex = group;
            if (group == -1)
            {
                Game.saveData.itemsTaken[itemIndex] = true;

                setTile(chestX[itemIndex], chestY[itemIndex], 46);
                drawTile(chestX[itemIndex], chestY[itemIndex]);
            }
            else
            {
                // Every member of the group is marked taken. Only members whose map in chestMap
                // matches the current map get their tile replaced with 46, because the others are
                // not on screen.
                for (int slot = 0; slot < chestGroups[groupIndex].length; slot++)
                {
                    short item = chestGroups[groupIndex][slot];
                    Game.saveData.itemsTaken[item] = true;

                    if (Game.saveData.mapId == chestMap[item])
                    {
                        setTile(chestX[item], chestY[item], 46);
                        drawTile(chestX[item], chestY[item]);
                    }
                }
            }
        }

        int textId;
        if (given)
        {
            if (Game.isItemId(chestItem[itemIndex]))
            {
                DataReader.setArg(6, 346 + 2*chestItem[itemIndex]);
                textId = 54;
            }
            else if(Game.isKeyItem(chestItem[itemIndex]))
            {
                Game.playSound(0, 0);
                textId = 558 + chestItem[itemIndex] - 89;

                if (chestItem[itemIndex] == 100)
                {
                    Game.saveData.flags[8] = true;
                }
            }
            else if (chestCount[itemIndex]  == -1)
            {
                textId = 56;
            }
            else if(chestCount[itemIndex]  == -2)
            {
                textId = 57;
            }
            else
            {
                DataReader.setField(3, chestCount[itemIndex] + "");
                textId = 58;
            }
        }
        else textId = 59;

        messageScript[0] = 10;
        messageScript[1] = (byte)(textId >> 8);
        messageScript[2] = (byte)textId;
        startScript(messageScript);
        return given;
    }

    private boolean hasScript()
    {
        if (scriptBytes != null)
        {
            return true;
        }

        return false;
    }
    /**
     * A position past the end or a zero byte ends the script with command 0. Each new command
     * clears scriptStep.
     */
    private boolean readNextCommand()
    {
        if (scriptBytes.length - 1 < bufferPosition)
        {
            scriptCommand = 0;
            return false;
        }

        if (scriptBytes[bufferPosition] == 0)
        {
            scriptCommand = 0;
            return false;
        }

        scriptCommand = scriptBytes[bufferPosition++];
        scriptStep = 0;
        return true;
    }
    private byte readByte()
    {
        if (scriptBytes.length - 1 < bufferPosition) return 0;

        return scriptBytes[bufferPosition++];
    }
    private int readUnsignedByte()
    {
        if (scriptBytes.length - 1 < bufferPosition) return 0;

        return scriptBytes[bufferPosition++] & 0xff;
    }
    private int readUnsignedShort()
    {
        if (scriptBytes.length - 1 < bufferPosition + 1) return 0;
        int high = scriptBytes[bufferPosition++] & 0xff;
        return ((scriptBytes[bufferPosition++] & 0xff) + (high << 8));
    }
    private void startScript(byte[] bytes)
    {
        scriptBytes = bytes;
        bufferPosition = 0;
        // The first command is read at once, so scriptCommand is valid as soon as the script starts.
        // startScript also clears globalScript.
        readNextCommand();
        commandDone = false;
        globalScript = -1;
    }
    private void playScript(byte[] bs)
    {
        startScript(bs);
    }
    private void loadScript(int index)
    {
        startScript(globalScripts[index]);
        // This must come after startScript, because startScript resets globalScript to -1.
        globalScript = index;
        if (globalScript == 4 || globalScript == 5) Game.setSoftKeys(-1, -1);
    }
    
    private void drawShopScreen(Graphics graphics)
    {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        graphics.setColor(0xffffff);
        drawFrame(graphics,0, 150, 10, 150);
        if (this.shopType == 3 || this.shopType == 4)
            Game.drawBevelBox(graphics, 0, 172 , DataReader.displayWidth, 32, 0xa0ab4);
        else Game.drawBevelBox(graphics, 0, 172 , DataReader.displayWidth, 32, 0xa0ab4);

        drawGoldBox(graphics);

        keeperSprite.draw(graphics, this.shopType, 10, 51);

        for (int i = 0; i < 4; ++i)
        {
            Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(graphics, memberIcons[i], memberFrame, slotPositions[i][0], slotPositions[i][1], true);
        }

        switch (this.shopType)
        {
            case 5: drawTextId(graphics, 103, 40, 30, 3); drawColumnGraphic(graphics, 3, 220, 220, 250); break;
            case 4: drawTextId(graphics, 102, 40, 30, 3); drawColumnGraphic(graphics, 1, 220, 220, 250); break;
            case 3: drawTextId(graphics, 101, 40, 30, 3); drawColumnGraphic(graphics, 1, 200, 150, 250); break;
            case 2: drawTextId(graphics, 100, 40, 30, 3); drawColumnGraphic(graphics, 1, 200, 100, 10); break;
            case 1: drawTextId(graphics, 99, 40, 30, 3); drawColumnGraphic(graphics, 0, 220, 220, 100); break;
            case 0: drawTextId(graphics, 98, 40, 30, 3); drawColumnGraphic(graphics, 0, 200, 200, 200); break;
        }

        graphics.setColor(rgb(255, 255, 255));

        drawSidePanels(graphics);
    }

    private void layoutCommandList()
    {
        if (commandList == null) return;
        if (this.scriptCommand == 9)
        {
            if (this.shopType == 1) this.commandList.setBounds(240, 40, 80, 32);
            else if (this.shopType == 0) this.commandList.setBounds(240, 40, 80, 32);
            else this.commandList.setBounds(240, 40, 80, 43);
        }
        else if (this.scriptCommand == 8)
        {
            if (this.shopType == 3 || this.shopType == 4) this.commandList.setBounds(240, 40, 80, 32);
            else this.commandList.setBounds(240, 40, 80, 43);
        }
    }

    private static int randomInt(int bound)
    {
        return (Game.random.nextInt() >>> 1) % bound;
    }

    // insertion sort of the draw order by y position; negative entries stand for the player
    private void sortDrawOrder()
    {
        for (int i = 1; i < drawOrder.length; i++)
        {
            byte entry;
            int key = (entry = drawOrder[i]) >= 0 ? actorY[entry] : playerPos[1];
            int pos;
            byte previous;
            for (pos = i; pos > 0 && key <= ((previous = drawOrder[pos - 1]) >= 0 ? actorY[previous] : playerPos[1]); pos--)
            {
                drawOrder[pos] = previous;
            }
            drawOrder[pos] = entry;
        }
    }

    // pushes onto the history stack, dropping the oldest entry when it is full
    private static boolean pushHistory(short value)
    {
        if (34 < Game.saveData.stackTop)
        {
            for (int i = 0; i < Game.saveData.stack.length - 1; i++)
            {
                Game.saveData.stack[i] = Game.saveData.stack[i + 1];
            }
            Game.saveData.stackTop--;
        }
        Game.saveData.stackTop++;
        Game.saveData.stack[Game.saveData.stackTop] = value;
        return true;
    }

    private static int popHistory()
    {
        if (Game.saveData.stackTop < 0) return 0;

        return Game.saveData.stack[Game.saveData.stackTop--];
    }

    private int pickEncounter()
    {
        int zone;
        if (Game.saveData.mapId == 0)
        {
            if (getTile(playerPos[0], playerPos[1]) >= 55 && getTile(playerPos[0], playerPos[1]) <= 60)
            {
                zone = (Game.random.nextInt() >>> 1) % 2 + 64;
            }
            else if (getTile(playerPos[0], playerPos[1]) >= 61 && getTile(playerPos[0], playerPos[1]) <= 65)
            {
                zone = 66;
            }
            else
            {
                zone = (playerPos[0] - 1) / 32 + (playerPos[1] / 32 << 3);
            }
        }
        else
        {
            zone = encounterZone;
        }

        if (zone == -1) return -1;

        return Game.encounterTable[(zone << 3) + (Game.random.nextInt() >>> 1) % 8] & 0xff;
    }

    private int getTerrainType()
    {
        byte tile = getTile(playerPos[0], playerPos[1]);
        if (Game.saveData.mapId == 0)
        {
            if (tile >= 15 && tile <= 23) return 1;
            if (tile >= 24 && tile <= 28) return 4;
            if (tile >= 29 && tile <= 33) return 5;
            if (tile == 49) return 5;
            if (tile >= 55 && tile <= 60)
            {
                for (int i = 0; i < riverBattleAreas.length; i++)
                {
                    // riverBattleAreas rows are x0, y0, x1, y1, and the test is inclusive on both
                    // ends.
                    if (riverBattleAreas[i][0] <= playerPos[0] && riverBattleAreas[i][2] >= playerPos[0] && riverBattleAreas[i][1] <= playerPos[1] && riverBattleAreas[i][3] >= playerPos[1])
                    {
                        return 3;
                    }
                }
                return 2;
            }
            if (tile >= 61 && tile <= 65) return 6;
            return 0;
        }

        return battleTerrain;
    }

    public final void syncIndex()
    {
        if (currentIndex != targetIndex)
        {
            if (targetIndex == 12)
            {
                Game.setSoftKeys(-1, -1);
                DataReader.showLoading();
            }
            if (targetIndex == 11)
            {
                DataReader.hideLoading();
            }
        }
        super.syncIndex();
        if (currentIndex == 5)
        {
            renderer.syncIndex();
            return;
        }
        if (currentIndex == 8)
        {
            partyMenu.syncIndex();
        }
    }

    private static void updateMapMusic()
    {
        if (0 < musicDelay)
        {
            --musicDelay;
            return;
        }
        
        if (DataReader.frameCounter % 10 != 0)
        {
            return;
        }
        int track;
        if (Game.saveData.mapId == 0)
        {
            if (Game.saveData.vehicle == 3) track = 12;
            else if (Game.saveData.vehicle == 2) track = 8;
            else track = mapMusic;
        }
        else
        {
            track = mapMusic;
        }

        if (track == -1) return;

        if (Game.isSoundPlaying(0, track)) return;
        // Nothing is restarted while track 0, which openChest plays for key items, is still
        // sounding.
        if (Game.isSoundPlaying(0, 0)) return;

        Game.stopSounds(0);
        Game.playSound(0, track);
    }

    private boolean rollEncounter()
    {
        if (Game.saveData.mapId == 0)
        {
            if (38 == getTile(playerPos[0], playerPos[1])) return false;
            if (playerPos[0] == 153 && playerPos[1] == 147)
            {
                return false;
            }
            if (Game.saveData.vehicle == 3) return false;
            if (Game.saveData.vehicle == 2)
            {
                if (1 < encounterChance) encounterChance = 1;
            }
        }

        if (checkDamageTile()) return false;
        if (pickEncounter() == -1) return false;
        if (randomInt(100) < encounterChance)
        {
            encounterChance = -2 - randomInt(4);
            return true;
        }
        ++ encounterChance;
        if (15 < encounterChance) encounterChance = 15;
        return false;
    }

    // fills rows of four cells; returns the next column
    private static int appendLine(Vector pages, int line, String text)
    {
        String[] row;
        if (line == 0)
        {
            row = new String[4];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = "";
            }
            pages.addElement(row);
        }
        else
        {
            row = (String[]) pages.elementAt(pages.size() - 1);
        }
        row[line++] = text.trim();
        if (line == 4) line = 0;
        return line;
    }
    
    private boolean isResting()
    {
        if (restPhase != 0) return true;
        return false;
    }
    private void startRest(int type)
    {
        restPhase = 1;
        restType = type;
    }
    /**
     * Each phase up to 3 takes one frame. Phase 4 advances the animation every frame until
     * innState reaches 12, then sets the phase back to 0.
     */
    private void updateRest()
    {
        switch (restPhase)
        {
            case 0: return;
            case 1:
            {
                Game.setSoftKeys(-1, -1);
                restPhase = 2;
                return;
            }
            case 2:
            {
                fullRedraw = true;
                restPhase = 3;
                return;
            }
            case 3:
            {
                innState = 8;
                keepShopMusic = false;
                shopType = 0;
                shopLevel = 0;
                screenLayout = 1;
                message = 0x10;
                curtainSize = 0;
                restPhase = 4;
                return;
            }
            case 4:
            {
                innState = updateState(innState, shopType, shopLevel);
                if (innState == 12)
                {
                    keepShopMusic = true;
                    screenLayout = 0;
                    restPhase = 0;
                }
            }
        }
    }
    private void drawRestSprite(Graphics graphics)
    {
        switch (Game.saveData.vehicle)
        {
            case 0:
                switch (restType)
                {
                    case 0: Game.iconSprite.draw(graphics, 0x11, 160, 110); return;
                    case 1: Game.iconSprite.draw(graphics, 0x12, 160, 110); return;
                    case 2: Game.iconSprite.draw(graphics, 0x13, 160, 110); break;
                }
                return;
    
            case 1:
            {
                canoeSprite.drawSprite(graphics, playerPos[2], 0, 152, 104);
                break;
            }
            case 2:
            {
                int hidden = 0;
                // In area type 2 the body sprite is not drawn at position (153, 147) while
                // stepProgress is 0.
                if (Game.saveData.shipPos[0] == 153 && Game.saveData.shipPos[1] == 147 && stepProgress == 0)
                {
                    hidden = 1;
                }
                
                if (hidden == 0)
                {
                    shipSprite.drawSprite(graphics, playerPos[2], shipFrame, 152, 104);
                }
                break;
            }
            case 3:
            {
                emblemSprite.drawSprite(graphics, Game.saveData.airshipPos[2], 0, 112, 106);
            }
        }
    }


    private boolean scriptPlayMusic() {
        if (this.isBusy()) {
            return false;
        }
        // The byte is read only when not busy, so a false return leaves it for a later call. With
        // mapStartStep 0 it is consumed but not passed on.
        int track = this.readUnsignedByte();
        if (this.mapStartStep != 0) {
            mapMusic = track;
            Game.prefetchMusic(track);
        }
        return true;
    }
    
    private boolean scriptPlaySound() {
        if (this.isBusy()) {
            return false;
        }
        int sound = this.readUnsignedByte();
        if (sound == '<') {
            Game.playSound(0, 0);
        } else {
            Game.playSound(1, sound);
        }
        return true;
    }
    
    private void setTile(int col, int row, int value) {
        if (Game.saveData.mapId == 0) {
            for (int i = 0; i < 23; ++i) {
                cachedColumns[i] = -1;
            }
            // Walk the run-length encoded column until the wanted row is reached
            int offset = worldColumnStarts[col];
            for (int i = 0; i <= row; ) {
                if ((mapTiles[offset] & 0xFF) >= 128) {
                    int run = mapTiles[offset + 1] & 0xFF;
                    offset += 2;
                    i += run;
                    continue;
                }
                if (i == row) {
                    mapTiles[offset] = (byte)value;
                    return;
                }
                ++offset;
                ++i;
            }
            return;
        }
        mapTiles[col * mapHeight + row] = (byte)value;
    }
    
    /**
     * Mode 0 keeps each column run-length encoded from worldColumnStarts[col]. A byte of 128 or more
     * starts a run: its low 7 bits are the tile and the next byte is the count. Any other byte is
     * one literal tile. Decoded columns are cached in 23 slots of 256 bytes (23 * 256 = 5888), so
     * mapHeight must not exceed 256.
     */
    private byte getTile(int col, int row) {
        if (Game.saveData.mapId == 0) {
            // Pick the cached column farthest from the requested one as the slot to replace
            int victim = 0;
            for (int i = 0; i < 23; ++i) {
                if (cachedColumns[i] == col) {
                    return columnCache[(i << 8) + row];
                }
                int distance = (cachedColumns[i] - col > 0) ? (cachedColumns[i] - col) : (-(cachedColumns[i] - col));
                int victimDistance = (cachedColumns[victim] - col > 0) ? (cachedColumns[victim] - col) : (-(cachedColumns[victim] - col));
                if (distance > victimDistance) {
                    victim = i;
                }
            }
            cachedColumns[victim] = (short)col;
            int offset = worldColumnStarts[col];
            int base = victim << 8;
            // Decode the run-length encoded column into the cache slot
            for (int i = 0; i < mapHeight; ++i) {
                int data;
                if ((data = mapTiles[offset++] & 0xFF) >= 128) {
                    int tile = data & 0x7F;
                    data = (mapTiles[offset++] & 0xFF);
                    columnCache[base + i] = (byte)tile;
                    while (data > 1) {
                        --data;
                        columnCache[base + ++i] = (byte)tile;
                    }
                    continue;
                }
                columnCache[base + i] = (byte)data;
            }
            return columnCache[base + row];
        }
        return mapTiles[col * mapHeight + row];
    }
    
    public final void refreshView() {
        partyMenu.onReturn();
    }
    
    private void resetView() {
        zoomIndex = 0;
        scrollEdges = 0;
        computeViewport();
        overviewReady = false;
    }
    
    private boolean drawSegment(int step) {
        int segmentWidth = bufWidth / 4;
        int segmentX = bufLeft + (step - 1) * segmentWidth;
        if (step == 0) {
            updateBounds();
            bufLeft = overviewX / cellPixels;
            bufTop = overviewY / cellPixels;
            bufRingX = 0;
            bufRingY = 0;
        } else if (step < 4) {
            drawTiles(segmentX, bufTop, segmentWidth, bufHeight);
        } else if (step == 4) {
            drawTiles(segmentX, bufTop, bufWidth - segmentWidth * 3, bufHeight);
        } else {
            overviewReady = true;
            return true;
        }
        return false;
    }
    
    private void computeViewport() {
        updateScale();
        int centerX;
        int centerY;
        switch (Game.saveData.vehicle) {
            case 2:
                centerX = Game.saveData.shipPos[0];
                centerY = Game.saveData.shipPos[1];
                break;
            default:
                centerX = Game.saveData.worldPos[0];
                centerY = Game.saveData.worldPos[1];
                break;
        }
        overviewCols = 1 + (1280 + zoom - 1) / zoom;
        overviewRows = 1 + (812 + zoom - 1) / zoom;
        if (overviewCols >= mapWidth + 6) {
            viewCenterX = mapWidth / 2;
        } else {
            viewCenterX = centerX;
            updateOrigin();
            int shiftX = 0;
            if (overviewTileX < -3) {
                shiftX = -3 - overviewTileX;
            } else if (overviewTileX + overviewCols > mapWidth + 3) {
                shiftX = mapWidth + 3 - (overviewTileX + overviewCols);
            }
            viewCenterX += shiftX;
        }
        if (overviewRows >= mapHeight + 6) {
            viewCenterY = mapHeight / 2;
        } else {
            viewCenterY = centerY;
            updateOrigin();
            int shiftY = 0;
            if (overviewTileY < -3) {
                shiftY = -3 - overviewTileY;
            } else if (overviewTileY + overviewRows > mapHeight + 3) {
                shiftY = mapHeight + 3 - (overviewTileY + overviewRows);
            }
            viewCenterY += shiftY;
        }
        updateOrigin();
        updateEdgeFlags();
    }
    
    private void updateBounds() {
        updateScale();
        updateOrigin();
        updateEdgeFlags();
    }
    
    /**
     * zoom is the scale, in quarter pixels per map tile. At 2, a tile is half a pixel, so
     * each buffer cell covers tilesPerCell = 2 tiles at 1 pixel. At 8, 12 and 16, a cell is one
     * tile drawn cellPixels = 2, 3 or 4 pixels wide.
     */
    private void updateScale() {
        zoom = zoomLevels[zoomIndex];
        tilesPerCell = 1;
        cellPixels = 1;
        if (zoom <= 4) {
            tilesPerCell = 4 / zoom;
        } else {
            cellPixels = zoom >> 2;
        }
        overviewCols = 1 + (1280 + zoom - 1) / zoom;
        overviewRows = 1 + (812 + zoom - 1) / zoom;
        bufPixelWidth = DataReader.screenImage.getWidth();
        bufPixelHeight = DataReader.screenImage.getHeight();
        // The map image holds bufWidth by bufHeight cells, and bufSpareX and bufSpareY are
        // the cells it holds beyond one screen. The sizes are then rounded down to whole cells: a
        // 330 px image at cellPixels 4 gives 82 cells and bufPixelWidth 328.
        bufWidth = bufPixelWidth / cellPixels;
        bufHeight = bufPixelHeight / cellPixels;
        bufSpareX = bufWidth - ((DataReader.displayWidth + cellPixels - 1) / cellPixels);
        bufSpareY = bufHeight - ((203 + cellPixels - 1) / cellPixels);
        bufPixelWidth = bufWidth * cellPixels;
        bufPixelHeight = bufHeight * cellPixels;
    }
    
    /**
     * viewCenterX/viewCenterY is the centre tile. overviewX/overviewY is the screen's top-left in
     * zoomed pixels, with half of 320 and 203 subtracted. overviewTileX/overviewTileY is the same corner
     * in tiles. At threshold 8 and centre 100, overviewX = 200 - 160 = 40 and overviewTileX = 160 / 8
     * = 20.
     */
    private void updateOrigin() {
        overviewX = (viewCenterX * zoom >> 2) - 160;
        overviewY = (viewCenterY * zoom >> 2) - 101;
        overviewTileX = (overviewX << 2) / zoom;
        overviewTileY = (overviewY << 2) / zoom;
    }
    
    /**
     * The bits mark which ways the view may still scroll: 1 left, 2 right, 4 up, 8 down. A side
     * stays open until the view is three tiles past that map edge. updateScroll and the arrow
     * icons in paintMarkers both read these bits.
     */
    private void updateEdgeFlags() {
        scrollEdges = 0;
        if (overviewTileX > -3) {
            ++scrollEdges;
        }
        if (overviewTileX + overviewCols < mapWidth + 3) {
            scrollEdges += 2;
        }
        if (overviewTileY > -3) {
            scrollEdges += 4;
        }
        if (overviewTileY + overviewRows < mapHeight + 3) {
            scrollEdges += 8;
        }
    }
    
    /**
     * This works in two phases. While the buffer is ready and no key is being handled, one key is
     * read. The 4096 key cycles zoomIndex, re-centring when it wraps to 0, and marks the buffer
     * for rebuild. Direction keys move the centre by 32 * tilesPerCell tiles, but only if the
     * matching edge bit allows it. overviewKeyHandled stays set after a handled key, so the next call
     * falls through to the redraw below.
     */
    private void updateScroll() {
        if (!this.overviewKeyHandled && this.overviewReady) {
            this.overviewKeyHandled = true;
            if (DataReader.isPressed(4096L)) {
                ++this.zoomIndex;
                if (this.zoomIndex >= zoomLevels.length) {
                    this.zoomIndex = 0;
                    this.computeViewport();
                }
                this.overviewReady = false;
            } else if (DataReader.isKeyHeld(262400L)) {
                if ((this.scrollEdges & 0x8) != 0) {
                    this.viewCenterY += this.tilesPerCell << 5;
                }
            } else if (DataReader.isKeyHeld(131076L)) {
                if ((this.scrollEdges & 0x4) != 0) {
                    this.viewCenterY -= this.tilesPerCell << 5;
                }
            } else if (DataReader.isKeyHeld(32784L)) {
                if ((this.scrollEdges & 0x1) != 0) {
                    this.viewCenterX -= this.tilesPerCell << 5;
                }
            } else if (DataReader.isKeyHeld(65600L)) {
                if ((this.scrollEdges & 0x2) != 0) {
                    this.viewCenterX += this.tilesPerCell << 5;
                }
            } else {
                this.overviewKeyHandled = false;
            }
            if (!this.overviewReady) {
                Game.setSoftKeys(-1, -1);
            }
            return;
        }
        this.updateBounds();
        // Redraw only the newly exposed strips of the wrapped buffer, or everything if too far
        boolean rebuild = !this.overviewReady;
        if (!rebuild) {
            int offset;
            // Buffer column bufRingX holds map cell bufLeft, so the buffer works as a ring.
            // A negative offset means the view starts left of the buffer. The shift is rounded up
            // to whole cells, and a shift of the whole width or more forces a full rebuild.
            if ((offset = this.overviewX - this.bufLeft * this.cellPixels) < 0) {
                int shift = (-offset + this.cellPixels - 1) / this.cellPixels;
                if (shift >= this.bufWidth) {
                    rebuild = true;
                } else {
                    this.bufLeft -= shift;
                    this.bufRingX -= shift;
                    if (this.bufRingX < 0) {
                        this.bufRingX += this.bufWidth;
                    }
                    this.drawTiles(this.bufLeft, this.bufTop, shift, this.bufHeight);
                }
            } else if (offset > this.bufWidth * this.cellPixels - DataReader.displayWidth) {
                // On the right, only cells beyond the bufSpareX spare ones are pulled in, and
                // the new ones are drawn at the far end of the ring.
                int shift = (offset - this.bufSpareX * this.cellPixels + (this.cellPixels - 1)) / this.cellPixels;
                if (shift >= this.bufWidth) {
                    rebuild = true;
                } else {
                    this.bufLeft += shift;
                    this.bufRingX += shift;
                    if (this.bufRingX >= this.bufWidth) {
                        this.bufRingX -= this.bufWidth;
                    }
                    this.drawTiles(this.bufLeft + this.bufWidth - shift, this.bufTop, shift, this.bufHeight);
                }
            }
        }
        if (!rebuild) {
            int offset;
            if ((offset = this.overviewY - this.bufTop * this.cellPixels) < 0) {
                int shift = (-offset + this.cellPixels - 1) / this.cellPixels;
                if (shift >= this.bufHeight) {
                    rebuild = true;
                } else {
                    this.bufTop -= shift;
                    this.bufRingY -= shift;
                    if (this.bufRingY < 0) {
                        this.bufRingY += this.bufHeight;
                    }
                    this.drawTiles(this.bufLeft, this.bufTop, this.bufWidth, shift);
                }
            } else if (offset > this.bufHeight * this.cellPixels - 203) {
                int shift = (offset - this.bufSpareY * this.cellPixels + (this.cellPixels - 1)) / this.cellPixels;
                if (shift >= this.bufHeight) {
                    rebuild = true;
                } else {
                    this.bufTop += shift;
                    this.bufRingY += shift;
                    if (this.bufRingY >= this.bufHeight) {
                        this.bufRingY -= this.bufHeight;
                    }
                    this.drawTiles(this.bufLeft, this.bufTop + this.bufHeight - shift, this.bufWidth, shift);
                }
            }
        }
        // A full rebuild realigns the ring origin with the view; the drawing itself is left to
        // Game.dirty and the repaint.
        if (rebuild) {
            this.bufLeft = this.overviewX / this.cellPixels;
            this.bufTop = this.overviewY / this.cellPixels;
            this.bufRingX = 0;
            this.bufRingY = 0;
            Game.setSoftKeys(-1, -1);
            this.overviewRebuild = true;
            Game.dirty = true;
            DataReader.requestRepaint();
        }
        this.overviewReady = true;
        this.overviewKeyHandled = false;
        if (!this.overviewRebuild) {
            Game.setSoftKeys(223, 150);
        }
    }
    
    private void paintMarkers(Graphics graphics) {
        graphics.setClip(0, 0, DataReader.displayWidth, 203);
        int markerSize = cellPixels + 2;
        // Markers are placed in zoomed pixels relative to the view corner. The first nine are
        // magenta with a white border and the rest yellow with a black border, each a one-pixel
        // border around a square cellPixels pixels wide.
        for (int index = 0; index < overviewMarkers.length; index++) {
            int markerX = (overviewMarkers[index][0] * zoom >> 2) - overviewX;
            int markerY = (overviewMarkers[index][1] * zoom >> 2) - overviewY;
            int borderColor;
            int fillColor;
            if (index < 9) {
                borderColor = 16777215;
                fillColor = 16711935;
            } else {
                borderColor = 0;
                fillColor = 16776960;
            }
            graphics.setColor(borderColor);
            graphics.fillRect(markerX - 1, markerY - 1, markerSize, markerSize);
            graphics.setColor(fillColor);
            graphics.fillRect(markerX, markerY, markerSize - 2, markerSize - 2);
        }
        graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        graphics.setClip(0, 0, DataReader.displayWidth, 203);
        graphics.setColor(16777215);
        if (DataReader.frameCounter % 6 < 3) {
            graphics.setColor(0);
        }
        int centerX;
        int centerY;
        switch (Game.saveData.vehicle) {
            case 2:
                centerX = Game.saveData.shipPos[0];
                centerY = Game.saveData.shipPos[1];
                break;
            default:
                centerX = Game.saveData.worldPos[0];
                centerY = Game.saveData.worldPos[1];
                break;
        }
        int crossX = (centerX - overviewTileX) * zoom >> 2;
        int crossY = (centerY - overviewTileY) * zoom >> 2;
        graphics.fillRect(crossX - 1, crossY - 3, 1, 3);
        graphics.fillRect(crossX - 1, crossY + 1, 1, 3);
        graphics.fillRect(crossX + 1, crossY - 3, 1, 3);
        graphics.fillRect(crossX + 1, crossY + 1, 1, 3);
        graphics.fillRect(crossX - 3, crossY - 1, 3, 1);
        graphics.fillRect(crossX + 1, crossY - 1, 3, 1);
        graphics.fillRect(crossX - 3, crossY + 1, 3, 1);
        graphics.fillRect(crossX + 1, crossY + 1, 3, 1);
        int shipTileX = Game.saveData.shipPos[0];
        int shipTileY = Game.saveData.shipPos[1];
        int shipX = (shipTileX - overviewTileX) * zoom >> 2;
        int shipY = (shipTileY - overviewTileY) * zoom >> 2;
        if (Game.saveData.flags[16]) {
            graphics.setColor(16777215);
            if (DataReader.frameCounter % 6 < 3) {
                graphics.setColor(16711680);
            }
            graphics.fillRect(shipX - 1, shipY - 1, 3, 3);
        }
        int airshipTileX = Game.saveData.airshipPos[0];
        int airshipTileY = Game.saveData.airshipPos[1];
        int airshipX = (airshipTileX - overviewTileX) * zoom >> 2;
        int airshipY = (airshipTileY - overviewTileY) * zoom >> 2;
        if (Game.saveData.flags[26]) {
            graphics.setColor(16777215);
            if (DataReader.frameCounter % 6 < 3) {
                graphics.setColor(255);
            }
            graphics.fillRect(airshipX - 1, airshipY - 1, 3, 3);
        }
        // Scroll arrows bob back and forth over a ten-frame cycle
        int bob;
        if ((bob = DataReader.frameCounter % 10) > 4) {
            bob = 9 - bob;
        }
        if (scrollEdges != 0) {
            if ((scrollEdges & 0x2) != 0) {
                Game.arrowSprite.draw(graphics, 23, 0 - bob + DataReader.displayWidth - 5 - Game.arrowSprite.frameHeight(16), 101, 0, false);
            }
            if ((scrollEdges & 0x1) != 0) {
                Game.arrowSprite.draw(graphics, 22, bob + 5, 101, 0, false);
            }
            if ((scrollEdges & 0x4) != 0) {
                Game.arrowSprite.draw(graphics, 16, 160, bob + 5, 0, false);
            }
            if ((scrollEdges & 0x8) != 0) {
                Game.arrowSprite.draw(graphics, 15, 160, 0 - bob + 203 - 5 - Game.arrowSprite.frameHeight(15), 0, false);
            }
        }
        graphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
    }
    
    private static void drawCellImage(int x, int y, int width, int height, int imageX, int imageY, Graphics graphics) {
        if (height <= 0) {
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(DataReader.screenImage, imageX, imageY, 20);
    }
    
    private static void fillWrapped(Graphics graphics, int x, int y, int w, int h) {
        if (w <= 320) {
            if (h <= 220) {
                graphics.fillRect(x, y, w, h);
                return;
            }
            graphics.fillRect(x, y, w, 220);
            graphics.fillRect(x, y + 220, w, h - 220);
        } else if (h <= 220) {
            graphics.fillRect(x, y, 320, h);
            graphics.fillRect(x + 320, y, w - 320, h);
        } else {
            graphics.fillRect(x, y, 320, 220);
            graphics.fillRect(x + 320, y, w - 320, 220);
            graphics.fillRect(x, y + 220, 320, h - 220);
            graphics.fillRect(x + 320, y + 220, w - 320, h - 220);
        }
    }
    
    private void drawTiles(int tileX, int tileY, int cols, int rows) {
        Graphics buffer = DataReader.screenGraphics;
        int endX = tileX + cols;
        int endY = tileY + rows;
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        // This is the ring position of the first cell. Java % keeps the sign, so tileX must not
        // lie below bufLeft - bufRingX.
        int startPx = (tileX + (bufRingX - bufLeft)) % bufWidth * cellPixels;
        int startPy = (tileY + (bufRingY - bufTop)) % bufHeight * cellPixels;
        buffer.setClip(0, 0, bufPixelWidth, bufPixelHeight);
        int endPx = startPx + cols * cellPixels;
        int endPy = startPy + rows * cellPixels;
        buffer.setColor(255);
        if (endPx <= bufPixelWidth) {
            if (endPy <= bufPixelHeight) {
                fillWrapped(buffer, startPx, startPy, endPx - startPx, endPy - startPy);
            } else {
                fillWrapped(buffer, startPx, startPy, endPx - startPx, bufPixelHeight - startPy);
                fillWrapped(buffer, startPx, 0, endPx - startPx, endPy - bufPixelHeight);
            }
        } else if (endPy <= bufPixelHeight) {
            fillWrapped(buffer, startPx, startPy, bufPixelWidth - startPx, endPy - startPy);
            fillWrapped(buffer, 0, startPy, endPx - bufPixelWidth, endPy - startPy);
        } else {
            fillWrapped(buffer, startPx, startPy, bufPixelWidth - startPx, bufPixelHeight - startPy);
            fillWrapped(buffer, 0, startPy, endPx - bufPixelWidth, bufPixelHeight - startPy);
            fillWrapped(buffer, startPx, 0, bufPixelWidth - startPx, endPy - bufPixelHeight);
            fillWrapped(buffer, 0, 0, endPx - bufPixelWidth, endPy - bufPixelHeight);
        }
        // A single subtraction wraps px and py, which assumes cols and rows do not exceed the
        // buffer size in cells. Map tiles are sampled every tilesPerCell tiles.
        if (cols == 1) {
            int py = startPy;
            for (int i = tileY; i < endY; ++i) {
                if (py >= bufPixelHeight) {
                    py -= bufPixelHeight;
                }
                drawCell(buffer, tileX * tilesPerCell, i * tilesPerCell, startPx, py);
                py += cellPixels;
            }
        } else if (rows == 1) {
            int px = startPx;
            for (int i = tileX; i < endX; ++i) {
                if (px >= bufPixelWidth) {
                    px -= bufPixelWidth;
                }
                drawCell(buffer, i * tilesPerCell, tileY * tilesPerCell, px, startPy);
                px += cellPixels;
            }
        } else {
            int px = startPx;
            for (int i = tileX; i < endX; ++i) {
                if (px >= bufPixelWidth) {
                    px -= bufPixelWidth;
                }
                int py = startPy;
                for (int row = tileY; row < endY; ++row) {
                    if (py >= bufPixelHeight) {
                        py -= bufPixelHeight;
                    }
                    drawCell(buffer, i * tilesPerCell, row * tilesPerCell, px, py);
                    py += cellPixels;
                }
                px += cellPixels;
            }
        }
    }
    
    private void drawCell(Graphics graphics, int tileX, int tileY, int px, int py) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return;
        }
        byte tile = getTile(tileX, tileY);
        if (tile <= 14) {
            graphics.setColor(4172095);
        } else if (15 <= tile && tile <= 23) {
            graphics.setColor(2125360);
        } else if (24 <= tile && tile <= 28) {
            graphics.setColor(10469311);
        } else if (29 <= tile && tile <= 33) {
            graphics.setColor(16762722);
        } else if ((34 <= tile && tile <= 54) || tile >= 75) {
            graphics.setColor(15790320);
        } else if (55 <= tile && tile <= 60) {
            graphics.setColor(4376575);
        } else if (66 <= tile && tile <= 74) {
            graphics.setColor(13074239);
        } else {
            return;
        }
        graphics.fillRect(px, py, cellPixels, cellPixels);
    }
    
    static void ensureOffscreen() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(336, 240);
            backGraphics = backBuffer.getGraphics();
        }
    }
    
    private void resetWrap(boolean wrapHorizontal, boolean wrapVertical) {
        mapRows = wrapHeight = mapHeight;
        mapCols = wrapWidth = mapWidth;
        bufferValid = false;
        wrapX = wrapHorizontal;
        wrapY = wrapVertical;
    }
    
    /**
     * When an axis wraps, tile indices are taken relative to the map copy that contains the start.
     * Reaching mapCols or mapRows restarts at 0 and shortens the end by the same amount, so the
     * number drawn is unchanged. Without wrapping, cells outside the map use
     * outsideTile[gameMode].
     */
    private void drawWrappedTiles(int tileX, int tileY, int cols, int rows) {
        int endX = tileX + cols;
        int endY = tileY + rows;
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        backGraphics.setClip(0, 0, 336, 240);
        int startPx = (tileX + (ringX - viewLeft)) % 21 << 4;
        int startPy = (tileY + (ringY - viewTop)) % 15 << 4;
        int wrapBaseX = wrapX ? tileX - tileX % mapCols : 0;
        int endCol = endX - wrapBaseX;
        int startCol = tileX - wrapBaseX;
        int wrapBaseY = wrapY ? tileY - tileY % mapRows : 0;
        int endRow = endY - wrapBaseY;
        int startRow = tileY - wrapBaseY;
        int rowLimit = endRow;
        if (cols == 1) {
            int py = startPy;
            for (int i = startRow; i < endRow; ++i) {
                if (wrapY && i == mapRows) {
                    i = 0;
                    endRow -= mapRows;
                }
                if (py >= 240) {
                    py -= 240;
                }
                drawBufferedCell(backGraphics, startCol, i, startPx, py);
                py += 16;
            }
        } else if (rows == 1) {
            int px = startPx;
            for (int i = startCol; i < endCol; ++i) {
                if (wrapX && i == mapCols) {
                    i = 0;
                    endCol -= mapCols;
                }
                if (px >= 336) {
                    px -= 336;
                }
                drawBufferedCell(backGraphics, i, startRow, px, startPy);
                px += 16;
            }
        } else {
            int px = startPx;
            for (int i = startCol; i < endCol; ++i) {
                if (wrapX && i == mapCols) {
                    i = 0;
                    endCol -= mapCols;
                }
                if (px >= 336) {
                    px -= 336;
                }
                int py = startPy;
                int rowEnd = rowLimit;
                for (int row = startRow; row < rowEnd; ++row) {
                    if (wrapY && row == mapRows) {
                        row = 0;
                        rowEnd -= mapRows;
                    }
                    if (py >= 240) {
                        py -= 240;
                    }
                    drawBufferedCell(backGraphics, i, row, px, py);
                    py += 16;
                }
                px += 16;
            }
        }
    }
    
    private static void drawOffscreenImage(int x, int y, int width, int height, int imageX, int imageY, Graphics graphics) {
        if (height <= 0) {
            return;
        }
        setClipRect(x, y, width, height, graphics);
        graphics.drawImage(backBuffer, imageX, imageY, 20);
    }
    
    private static void setClipRect(int x, int y, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
    }
    
    private void drawBufferedCell(Graphics graphics, int col, int row, int px, int py) {
        byte tile;
        if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
            tile = getTile(col, row);
        } else {
            tile = outsideTile[Game.saveData.mapId];
        }
        graphics.setClip(px, py, 16, 16);
        graphics.drawImage(tileImages[Game.saveData.layer][tile], px, py, 20);
    }
}

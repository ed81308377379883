/*
 * Loads the world map or a numbered level from packed resources, keeps every map entity's state in
 * parallel arrays, runs a short event step machine and paints whichever screen is active. loadMap
 * picks the sound groups, points playerPos at the saved position in gameState, fills the tile grid
 * through loadWorldMap or loadLevel, and calls loadTileset last because the level header sets the
 * tileset ids it reads. placePlayer then copies that position into the player and camera fields.
 * The tileset ids, palettes and rendered tileset images are static, so they carry over between
 * maps and between instances, and a reload is skipped when nothing changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas {
    public MenuPanel menuPanel;
    public InfoPanel infoPanel;
    private static short[][] shortTables;
    public int mapSetting;
    public int mapWidth;
    public int mapHeight;
    public byte[][] scripts;
    /**
     * Set by loadMap to one of gameState's own position arrays, not a copy, so writes through it
     * change the saved position.
     */
    public int[] playerPos;
    public static Sprite sharedSprite;
    public int stateValue;
    /**
     * Tile coordinates of the player; placePlayer overwrites these and targetX/targetY with
     * playerPos, so the start values only matter before the first placement.
     */
    public int playerX = 37;
    public int playerY = 53;
    private long lastTime;
    public boolean busy = false;
    public int popupCount;
    public int mapIndex;
    public boolean eventDone = false;
    public int eventMode;
    public int phase;
    public int scrollX = 0;
    public int scrollY = 0;
    public int tick;
    public boolean placed;
    public int entityCount;
    /**
     * Each entity array from here to entityTimes is indexed by entity number and has entityCount
     * entries; loadLevel sizes and fills them, and loadWorldMap empties them so the world map has
     * no entities.
     */
    public int[] entityIds;
    public int[] entityHealth;
    public int[] entityX;
    public int[] entityY;
    public int[] entityStartX;
    public int[] entityStartY;
    public int[] entityDir;
    public int[] entityBaseDir;
    public int[] entityLayer;
    public int[] entityType;
    public int[] entityParam;
    public int[] entitySpeed;
    public int[] entitySolid;
    public int[] entityTimer;
    public int[] entityPhase;
    public int[] entityPrevX;
    public int[] entityPrevY;
    public int[] entityMoveX;
    public int[] entityMoveY;
    public int[] entityTargetX;
    public int[] entityTargetY;
    public int[] entityState;
    public boolean[] entityFlag;
    public int[] entityCounter;
    public int[] entityMode;
    public int[] entityExtra;
    public long[] entityTimes;
    /**
     * objectX, objectY and objectLayer are parallel arrays, one entry per map object; stored
     * layers are the file value plus one.
     */
    public int[] objectX;
    public int[] objectY;
    public byte[] objectLayer;
    /**
     * Event progress: 0 idle, 1 start, 2 and 3 one-frame waits, 4 waiting for a fade; only
     * updateEvent moves it past 1.
     */
    public int eventStep;
    /**
     * Ids and palettes wanted by the current map; loadTileset compares them with the loaded*
     * values below to decide whether to rebuild tilesetImages.
     */
    public static int tilesetId;
    public static int tilesetPalette;
    public static int tilesetPalette2;
    public static int tilesetExtra;
    public static int mapFlags;
    public static int loadedTilesetId;
    public static int loadedPalette;
    public static int loadedPalette2;
    /**
     * Indexed by level number; loadLevel puts this tile into every cell still holding 0.
     */
    public static byte[] defaultTiles;
    public int transitionType;
    public int transitionStep;
    public boolean eventFinished;
    public boolean fixedFacing;
    public int facing;
    /**
     * placePlayer resets this to -2 minus random(4) on each placement.
     */
    public int idleTimer = -4;
    public int targetX;
    public int targetY;
    public static boolean hasSecondTileset;
    /**
     * Slot 0 holds the tileset drawn with tilesetPalette; slot 1 the same tileset with
     * tilesetPalette2, filled only for tilesetId above 1.
     */
    public static Image[] tilesetImages = new Image[2];
    public static final int[] zoomLevels = {2, 4, 8, 12, 16};
    public int zoomScale;
    public int zoomIndex;
    /**
     * Bits 1, 2, 4 and 8 each enable one direction button on the zoom map screen.
     */
    public byte arrowMask;
    public static boolean globalFlag = false;
    public boolean mapReady;

    /**
     * Advances eventStep by one stage per call. Step 1 runs the first script block with eventMode
     * 2, steps 2 and 3 each take one call, then step 3 either ends at once (first time, when
     * eventDone is still false) or starts fade 2 with a sound and waits in step 4 until isFading()
     * is false. Both ending paths break out of the switch to set eventFinished; every other path
     * returns without setting it.
     */
    private void updateEvent() {
        switch (eventStep) {
            case 0:
                return;
            case 1:
                eventMode = 2;
                runScript(scripts[0]);
                eventStep = 2;
                return;
            case 2:
                eventStep = 3;
                return;
            case 3:
                {
                    eventMode = 0;
                    // The first completed event only marks eventDone; later ones go through the
                    // fade in step 4.
                    if (!eventDone) {
                        eventStep = 0;
                        eventDone = true;
                        break;
                    }
                    startFade(2);
                    eventStep = 4;
                    BaseCanvas.playSound(1, 58);
                    return;
                }
            case 4:
                if (!isFading()) {
                    eventStep = 0;
                    break;
                }
                return;
            default:
                return;
        }
        // Reached only through the two break statements above.
        eventFinished = true;
    }

    /**
     * True for every non-zero step, including the wait in step 4.
     */
    private boolean isEventRunning() {
        if (eventStep != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only arms the machine; the script runs on the next updateEvent call.
     */
    private void startEvent() {
        eventStep = 1;
    }

    private void placePlayer() {
        GameState state;
        int newFacing;
        // With fixedFacing the stored facing is reused; otherwise facingAt picks it from the tile
        // position.
        if (fixedFacing) {
            state = BaseCanvas.gameState;
            newFacing = this.facing;
        } else {
            state = BaseCanvas.gameState;
            newFacing = facingAt(playerPos[0], playerPos[1]);
        }
        state.facing = (short) newFacing;
        // Setting the target equal to the position leaves no pending move from before the
        // placement.
        playerX = targetX = playerPos[0];
        playerY = targetY = playerPos[1];
        // On any map but the world map (mapId 0), tile 13 under the player becomes tile 14.
        if (BaseCanvas.gameState.mapId != 0 && getTile(playerPos[0], playerPos[1]) == 13) {
            setTile(playerPos[0], playerPos[1], 14);
        }
        // Levels clear the entrance code; on the world map it stays as loadMap read it, and a
        // trigger under the start tile fires at once.
        if (BaseCanvas.gameState.mapId != 0) {
            BaseCanvas.gameState.entrance = 0;
        } else if (isTrigger(playerPos[0], playerPos[1])) {
            fireTrigger();
        }
        // Runs after playerX/playerY are set so the camera centres on the new position.
        centerCamera();
        idleTimer = -2 - random(4);
        placed = true;
    }

    /**
     * Switches the game to mapId. restoreTiles only matters on levels whose tilesetId is above 1,
     * where it changes tile 13 under the start position to 14.
     */
    private void loadMap(int mapId, boolean restoreTiles) {
        // one sound slot per group of ten maps stays loaded
        for (int group = 0; group <= 6; group++) {
            // Map ids 0-9 use slot 5, 10-19 slot 6 and so on up to 60-69 in slot 11; for mapId 45
            // group 4 keeps slot 9 and unloads the other six, and ids of 70 or more keep none.
            if (mapId / 10 == group) {
                Engine.loadSound(5 + group);
            } else {
                Engine.unloadSound(5 + group);
            }
        }
        BaseCanvas.gameState.mapId = (short) mapId;
        // Entity sprites from the previous map are dropped before anything new is read.
        BaseCanvas.npcSprites = null;
        BaseCanvas.releaseResources();
        if (mapId == 0) {
            // Entrance 2 and 3 choose alternate saved world positions; any other value uses
            // worldPos.
            if (BaseCanvas.gameState.entrance == 2) {
                playerPos = BaseCanvas.gameState.worldPosB;
            } else if (BaseCanvas.gameState.entrance == 3) {
                playerPos = BaseCanvas.gameState.worldPosC;
            } else {
                playerPos = BaseCanvas.gameState.worldPos;
            }
            mapSetting = 55;
            // Flag 43 raises the world setting from 55 to 61.
            if (BaseCanvas.gameState.flags[43]) {
                mapSetting += 6;
            }
            loadWorldMap();
        } else {
            playerPos = BaseCanvas.gameState.levelPos;
            mapSetting = 32;
            loadLevel(mapId);
            // tilesetId was just set by loadLevel's header, so this test sees the new level's
            // tileset.
            if (tilesetId > 1 && restoreTiles && getTile(playerPos[0], playerPos[1]) == 13) {
                setTile(playerPos[0], playerPos[1], 14);
            }
        }
        // Last, because both loaders set the tileset fields it compares.
        loadTileset();
    }

    /**
     * Reads record 0 of the map pack as the world map: a grid stored column by column, object
     * positions and script blocks. It has no entities and resets all four tileset values to 0.
     */
    private void loadWorldMap() {
        tilesetId = 0;
        tilesetPalette2 = 0;
        tilesetPalette = 0;
        tilesetExtra = 0;
        entityCount = 0;
        entityHealth = new int[0];
        entityIds = new int[0];
        entityLayer = new int[0];
        entityX = new int[0];
        entityY = new int[0];
        entityStartX = new int[0];
        entityStartY = new int[0];
        entityDir = new int[0];
        entityBaseDir = new int[0];
        entityType = new int[0];
        entitySpeed = new int[0];
        entitySolid = new int[0];
        entityTimer = new int[0];
        entityPhase = new int[0];
        entityParam = new int[0];
        entityMode = new int[0];
        entityExtra = new int[0];
        entityCounter = new int[0];
        entityTimes = new long[0];
        entityTargetX = new int[0];
        entityTargetY = new int[0];
        entityPrevX = new int[0];
        entityPrevY = new int[0];
        entityMoveX = new int[0];
        entityMoveY = new int[0];
        entityState = new int[0];
        entityFlag = new boolean[0];
        Engine.openPack("m", 69, BaseCanvas.mapPack);
        // The five header bytes are read and ignored.
        Engine.seek(0);
        Engine.readByte();
        Engine.readByte();
        Engine.readByte();
        Engine.readByte();
        Engine.readByte();
        int columns = Engine.readCount();
        mapWidth = columns;
        // Each column carries its own length; mapHeight ends up as the length of the last column
        // read.
        for (int x = 0; x < columns; x++) {
            int rowLength = Engine.readCount();
            mapHeight = rowLength;
            for (int y = 0; y < rowLength; y++) {
                short value;
                // values of 128 and above start a run: low 7 bits are the tile, the next byte the length
                if ((value = Engine.readByte()) >= 128) {
                    // Example: byte 133 with run 3 gives tile 5 at y, y+1 and y+2; the inner y++
                    // plus the loop's y++ leaves y just past the run, and a run of 0 or 1 writes
                    // one tile.
                    int tile = value & 0x7f;
                    int run = Engine.readByte();
                    while (true) {
                        setTile(x, y, tile);
                        if (run <= 1) {
                            break;
                        }
                        run--;
                        y++;
                    }
                } else {
                    setTile(x, y, value);
                }
            }
        }
        int objects = Engine.readShort();
        objectX = new int[objects];
        objectY = new int[objects];
        objectLayer = new byte[objects];
        for (int n = 0; n < objects; n++) {
            objectX[n] = Engine.readByte();
            objectY[n] = Engine.readByte();
            objectLayer[n] = (byte) (Engine.readByte() + 1);
        }
        // A 16-bit value between objects and scripts that the world map reads and ignores.
        Engine.readShort();
        int blockCount = Engine.readCount();
        scripts = new byte[blockCount][0];
        for (int n = 0; n < blockCount; n++) {
            int length = Engine.readCount();
            scripts[n] = Engine.readBytes(length);
        }
        Engine.closePack();
        // Flag 34 changes one fixed world tile after loading.
        if (BaseCanvas.gameState.flags[34]) {
            setTile(153, 147, 103);
        }
    }

    /**
     * Reads record level from the map pack: a header of tileset ids, palettes and map flags, then
     * the tile grid, objects, entities and scripts. Afterwards it loads one sprite per entity type
     * in use.
     */
    private void loadLevel(int level) {
        Engine.openPack("m", 69, BaseCanvas.mapPack);
        Engine.seek(level);
        tilesetId = Engine.readByte();
        tilesetPalette = Engine.readByte();
        tilesetPalette2 = Engine.readByte();
        tilesetExtra = Engine.readByte();
        mapFlags = Engine.readSigned();
        int rowLength = 0;
        int columns = Engine.readCount();
        // levels other than 62 and 17 are widened by 24 columns
        if (level != 62 && level != 17) {
            mapWidth = columns + 24;
        } else {
            mapWidth = columns;
        }
        for (int x = 0; x < columns; x++) {
            rowLength = Engine.readCount();
            if (level == 62) {
                mapHeight = rowLength;
            } else {
                mapHeight = rowLength + 24;
            }
            // The grid is cleared once, while reading the first column, because only then is
            // mapHeight known; the first column's height sets the cleared area.
            if (x == 0) {
                for (int cx = 0; cx < this.mapWidth; cx++) {
                    for (int cy = 0; cy < mapHeight; cy++) {
                        setTile(cx, cy, 0);
                    }
                }
            }
            for (int y = 0; y < rowLength; y++) {
                short value;
                // values of 128 and above start a run: low 7 bits are the tile, the next byte the length
                if ((value = Engine.readByte()) >= 128) {
                    int tile = value & 0x7f;
                    int run = Engine.readByte();
                    while (true) {
                        setTile(x, y, tile);
                        if (run <= 1) {
                            break;
                        }
                        run--;
                        y++;
                    }
                } else {
                    setTile(x, y, value);
                }
            }
        }
        // The loop body is the same assignment each time, so it only sets mapHeight from the last
        // column's length plus 24.
        if (level != 62 && level != 17) {
            for (int x = columns; x < columns + 24; x++) {
                mapHeight = rowLength + 24;
            }
        }
        // empty cells take the level's default tile
        for (int x = 0; x < this.mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (getTile(x, y) == 0) {
                    setTile(x, y, defaultTiles[level]);
                }
            }
        }
        int objects = Engine.readShort();
        // Highest stored object layer, used to put every entity above all objects.
        byte maxLayer = 0;
        objectX = new int[objects];
        objectY = new int[objects];
        objectLayer = new byte[objects];
        for (int n = 0; n < objects; n++) {
            objectX[n] = Engine.readByte();
            objectY[n] = Engine.readByte();
            objectLayer[n] = (byte) (Engine.readByte() + 1);
            if (maxLayer < objectLayer[n]) {
                maxLayer = objectLayer[n];
            }
        }
        int count = Engine.readShort();
        entityCount = count;
        entityIds = new int[count];
        entityHealth = new int[count];
        entityX = new int[count];
        entityY = new int[count];
        entityStartX = new int[count];
        entityStartY = new int[count];
        entityLayer = new int[count];
        entityDir = new int[count];
        entityBaseDir = new int[count];
        entityType = new int[count];
        entityParam = new int[count];
        entityMode = new int[count];
        entityExtra = new int[count];
        entityTimer = new int[count];
        entityFlag = new boolean[count];
        entityDir = new int[count];
        entityBaseDir = new int[count];
        entitySpeed = new int[count];
        entitySolid = new int[count];
        entityTimer = new int[count];
        entityPhase = new int[count];
        entityTargetX = new int[count];
        entityTargetY = new int[count];
        entityPrevX = new int[count];
        entityPrevY = new int[count];
        entityMoveX = new int[count];
        entityMoveY = new int[count];
        entityState = new int[count];
        entityCounter = new int[count];
        entityTimes = new long[count];
        // Each entity starts with previous, start and current positions equal and 100 health.
        for (int n = 0; n < count; n++) {
            entityIds[n] = n;
            entityHealth[n] = 100;
            entityPrevX[n] = entityX[n] = Engine.readByte();
            entityPrevY[n] = entityY[n] = Engine.readByte();
            entityStartX[n] = entityX[n];
            entityStartY[n] = entityY[n];
            // Example: object file layers 0 and 2 are stored as 1 and 3, so maxLayer is 3 and an
            // entity with layer byte 0 gets layer 4.
            entityLayer[n] = Engine.readByte() + maxLayer + 1;
            entityBaseDir[n] = entityDir[n] = Engine.readByte();
            entityType[n] = Engine.readSigned();
            entityParam[n] = Engine.readByte();
            entityMode[n] = Engine.readByte();
            entityFlag[n] = Engine.readByte() != 0;
            // Type 9 ignores the mode from the file and always uses mode 2.
            switch (entityType[n]) {
                case 9:
                    entityMode[n] = 2;
                    break;
                default:
                    break;
            }
            // Default speed 3; several types are only slowed to 1 or 2 when their mode is 0, while
            // types 9 and 28, and 27 on level 18, get 5.
            entitySpeed[n] = 3;
            switch (entityType[n]) {
                case 1:
                case 2:
                case 3:
                case 12:
                case 16:
                case 17:
                case 26:
                    if (entityMode[n] == 0) {
                        entitySpeed[n] = 1;
                    }
                    break;
                case 4:
                case 6:
                case 11:
                case 13:
                    if (entityMode[n] == 0) {
                        entitySpeed[n] = 2;
                    }
                    break;
                case 9:
                case 28:
                    entitySpeed[n] = 5;
                    break;
                case 20:
                    entitySpeed[n] = 2;
                    break;
                case 21:
                case 23:
                case 25:
                    entitySpeed[n] = 1;
                    break;
                case 24:
                    entitySpeed[n] = 3;
                    break;
                case 27:
                    if (level == 18) {
                        entitySpeed[n] = 5;
                    }
                    break;
                default:
                    break;
            }
            // Types in the first group are solid only in mode 0; the second group is solid in any
            // mode.
            entitySolid[n] = 0;
            switch (entityType[n]) {
                case 1:
                case 4:
                case 6:
                case 11:
                case 12:
                case 13:
                case 16:
                case 17:
                case 21:
                case 23:
                case 26:
                    if (entityMode[n] == 0) {
                        entitySolid[n] = 1;
                    }
                    break;
                case 9:
                case 10:
                case 15:
                case 18:
                case 20:
                case 24:
                case 25:
                case 27:
                case 28:
                    entitySolid[n] = 1;
                    break;
                default:
                    break;
            }
            entityPhase[n] = random(1);
            int range;
            // Slower entities get a longer random start timer: speed 1 up to random(20), speed 2
            // random(10), others random(5).
            switch (entitySpeed[n]) {
                case 1:
                    range = 20;
                    break;
                case 2:
                    range = 10;
                    break;
                default:
                    range = 5;
                    break;
            }
            entityTimer[n] = random(range);
        }
        // Levels 6 and 53 copy phase and timer between fixed entities so they start in step; these
        // levels need at least two or three entities.
        switch (level) {
            case 6:
                entityPhase[0] = entityPhase[1];
                entityTimer[0] = entityTimer[1];
                break;
            case 53:
                entityPhase[0] = entityPhase[1];
                entityTimer[1] = entityTimer[2];
                break;
            default:
                break;
        }
        // Script blocks follow the entities in the same record, so they are read before the pack
        // is closed.
        scripts = readScripts();
        Engine.closePack();
        prepareEntities();
        BaseCanvas.npcSprites = null;
        BaseCanvas.releaseResources();
        Engine.openPack("np", 58, BaseCanvas.npcPack);
        // Sprites are cached per type in 29 slots, which cover types 0 to 28; type -1 gets no
        // sprite and each type is loaded once, however many entities share it.
        BaseCanvas.npcSprites = new Sprite[29];
        for (int n = 0; n < entityType.length; n++) {
            int type;
            if ((type = entityType[n]) != -1 && BaseCanvas.npcSprites[type] == null) {
                BaseCanvas.npcSprites[type] = BaseCanvas.loadSprite(30 + type, 2 * type, 1 + 2 * type);
            }
        }
        Engine.closePack();
    }

    /**
     * Reads a count, then that many length-prefixed blocks. If reading throws, it returns count
     * empty blocks, or none if the count itself failed, so callers get an array of the expected
     * size.
     */
    private static byte[][] readScripts() {
        short count = 0;
        try {
            byte[][] blocks = new byte[count = Engine.readLength()][];
            for (int n = 0; n < count; n++) {
                blocks[n] = Engine.readBytes(Engine.readLength());
            }
            return blocks;
        } catch (Exception ex) {
            return new byte[count][0];
        }
    }

    /**
     * Rebuilds the tileset images only when the id or either palette differs from the last load.
     * Pack record 2*id holds the frames and 2*id+1 the image; frame 0 is drawn once per palette
     * into an offscreen image so the map can be drawn from plain images.
     */
    private static void loadTileset() {
        if (tilesetId == loadedTilesetId && tilesetPalette == loadedPalette && tilesetPalette2 == loadedPalette2) {
            return;
        }
        hasSecondTileset = false;
        Engine.openPack("ts", 20, BaseCanvas.tilesetPack);
        Engine.seek(2 * tilesetId);
        Sprite tileset;
        (tileset = new Sprite()).readFrames();
        Engine.seek(1 + 2 * tilesetId);
        tileset.readImage(false);
        Engine.closePack();
        System.gc();
        tileset.palette = tilesetPalette;
        // Images are created once, at the first tileset's frame size, and reused later by drawing
        // over them.
        if (tilesetImages[0] == null) {
            tilesetImages[0] = Image.createImage(tileset.getWidth(0), tileset.getHeight(0));
        }
        tileset.drawFrame(tilesetImages[0].getGraphics(), 0, 0, 0, 0);
        // Only tilesets above 1 get the second palette copy; for 0 and 1 hasSecondTileset stays
        // false.
        if (tilesetId > 1) {
            tileset.palette = tilesetPalette2;
            if (tilesetImages[1] == null) {
                tilesetImages[1] = Image.createImage(tileset.getWidth(0), tileset.getHeight(0));
            }
            tileset.drawFrame(tilesetImages[1].getGraphics(), 0, 0, 0, 0);
            hasSecondTileset = true;
        }
        // The cache keys are updated only after both images are drawn.
        loadedTilesetId = tilesetId;
        loadedPalette = tilesetPalette;
        loadedPalette2 = tilesetPalette2;
        System.gc();
    }

    /**
     * Paints the screen selected by super.screen. Cases 2 and 50 can break out of the switch and
     * end in drawGame; every other case returns itself.
     */
    public final void draw(Graphics graphics) {
        switch (super.screen) {
            case 0:
                graphics.setColor(0);
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 1:
                graphics.setColor(0);
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 2:
                // Transition 6 shows frame transitionStep - 2 once the step reaches 2; earlier
                // steps and other transition types fall back to drawGame.
                if (transitionType == 6 && transitionStep >= 2) {
                    BaseCanvas.transitionFrame = transitionStep - 2;
                    BaseCanvas.drawTransition(graphics);
                    return;
                }
                break;
            case 4:
                drawScene(graphics);
                return;
            case 5:
                menuPanel.draw(graphics);
                return;
            case 6:
                drawGame(graphics);
                return;
            case 7:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 8:
                // The info panel is drawn only when no screen change is pending.
                if (super.nextScreen == super.screen) {
                    infoPanel.draw(graphics);
                    return;
                }
                return;
            case 11:
                drawMap(graphics);
                drawEntities(graphics);
                // The clip is reset to the full screen so the HUD and text after it are not
                // limited by clips set while drawing the map.
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                BaseCanvas.drawHud(graphics, false);
                // Text 153 is placed at the centre of a 60 by 40 area inset 4 pixels from the
                // bottom-right corner.
                BaseCanvas.drawText(graphics, 153, Engine.screenWidth - 60 - 3 - 1 + 30, Engine.screenHeight - 40 - 3 - 1 + 20, 3);
                if (popupCount > 0) {
                    drawPopup(graphics);
                    return;
                }
                return;
            case 12:
            case 30:
                // White (0xFFFFFF) is set before the scene is drawn.
                graphics.setColor(16777215);
                drawScene(graphics);
                return;
            case 13:
                graphics.setColor(0);
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 14:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 15:
                return;
            case 16:
                // Nothing is drawn until the zoom map is ready.
                if (!mapReady) {
                    return;
                }
                drawZoomMap(graphics);
                drawZoomMarkers(graphics);
                // direction buttons, shown per bit of the mask
                if ((arrowMask & 4) != 0) {
                    // The four direction buttons sit around (57, screenHeight - 57): bit 4 above,
                    // bit 8 below, bit 1 to the left, bit 2 to the right; the selected one uses
                    // its frame plus 4.
                    BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 0 ? 4 : 0, 57, Engine.screenHeight - 0 - 57 - 28, 0);
                }
                if ((arrowMask & 8) != 0) {
                    BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 1 ? 5 : 1, 57, Engine.screenHeight - 0 - 57 + 28, 0);
                }
                if ((arrowMask & 1) != 0) {
                    BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 2 ? 6 : 2, 29, Engine.screenHeight - 0 - 57, 0);
                }
                if ((arrowMask & 2) != 0) {
                    BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 3 ? 7 : 3, 85, Engine.screenHeight - 0 - 57, 0);
                }
                // The top-right button shows only while zoomIndex can still rise, up to the last
                // of the five zoomLevels; the top-left one only while it can fall below 0.
                if (zoomIndex < zoomLevels.length - 1) {
                    BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 4 ? 9 : 8, Engine.screenWidth - 40 - 1, 1, 0);
                    BaseCanvas.iconSprite.drawFrame(graphics, 9, Engine.screenWidth - 40 - 1 + 20, 21, 0);
                }
                if (zoomIndex > 0) {
                    BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 5 ? 9 : 8, 1, 1, 0);
                    BaseCanvas.iconSprite.drawFrame(graphics, 10, 21, 21, 0);
                }
                // The bottom-right button is always drawn; frame 9 marks it as selected, 8
                // otherwise.
                BaseCanvas.buttonSprite.drawFrame(graphics, BaseCanvas.selectedButton == 6 ? 9 : 8, Engine.screenWidth - 40 - 1, Engine.screenHeight - 40 - 1, 0);
                BaseCanvas.iconSprite.drawFrame(graphics, 8, Engine.screenWidth - 40 - 1 + 20, Engine.screenHeight - 40 - 1 + 20, 0);
                return;
            case 18:
            case 19:
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                BaseCanvas.splashSprite.drawFrame(graphics, 0, Engine.screenWidth / 2, Engine.screenHeight / 2);
                // blinking prompt
                if (super.screen == 19 && Engine.frameCount % 16 < 8) {
                    Engine.setFont(0);
                    BaseCanvas.drawText(graphics, 331, Engine.screenWidth / 2, Engine.screenHeight * 5 / 6, 3);
                    Engine.setFont(0);
                }
                return;
            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 22:
                graphics.setColor(0);
                graphics.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
                graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
                return;
            case 23:
            case 24:
                return;
            case 31:
                drawMap(graphics);
                return;
            case 50:
                break;
            case 51:
                return;
            default:
                return;
        }
        drawGame(graphics);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Game {
  private Renderer renderer;
  private PartyScreen commandMenu;
  private int baseY;
  private int mapWidth;
  private int mapHeight;
  private short[] rowOffsets = new short[256];
  private short[] cacheKeys = new short[23];
  private boolean needsRedraw;
  private byte[] mapData = new byte[17197];
  private byte[][] cachedTexts;
  private int[] cachedObjectX;
  private int[] cachedObjectY;
  private byte[] cachedObjectKind;
  private int cachedWidth;
  private int cachedHeight;
  /**
   * Level maps are stored expanded here, one byte per tile through setTile.
   */
  private byte[] mapBuffer = new byte[7920];
  private byte[] activeBuffer;
  private byte[][] frameData;
  private int[] playerPos;
  private Sprite cursor;
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  private int enableMode;
  private boolean loaded = false;
  private boolean canSelect;
  private int activeIndex;
  private int[] actorIds;
  private int[] actorStates;
  private int[] actorX;
  private int[] actorY;
  private int[] actorTargets;
  private int[] actorStartX;
  private int[] actorFacing;
  private int[] actorWaitTicks;
  private int[] actorFrame;
  private int[] actorKind;
  private int[] actorTurnState;
  private int[] actorAnimType;
  private int[] actorHeld;
  private int[] actorAnimTick;
  private int[] actorTimer;
  private int[] actorOldX;
  private int[] actorOldY;
  private int[] actorNextX;
  private int[] actorNextY;
  private int[] actorDeltaX;
  private int[] actorDeltaY;
  private int[] actorCooldown;
  private boolean[] actorVisible;
  private int[] actorProgress;
  private int[] actorSpeedLevel;
  private int[] actorStep;
  private long[] actorDeadlines;
  private static byte[] glyphWidths;
  private static byte[] glyphData;
  private static byte[] glyphIndex;
  private static short[] charWidths;
  private int[] actorAltSprite;
  private int[] doorY;
  private byte[] scratchBuffer;
  private static int levelType;
  private static int imageIndex;
  private static int fillCount;
  private static int colorShift;
  private static int bonus;
  private static int flashTimer;
  private static int frameSkip;
  private static int loadedOverlay;
  private static byte[] defaultTiles;
  private int command;
  private int actionState;
  private static boolean debugMode;
  private String[][] dialogLines;
  public static boolean busy;
  /**
   * Index 0 holds tiles in the main palette and index 1 in the alternate palette, when there is
   * one.
   */
  private static Image[][] tileImages = new Image[2][];
  private static Menu audioHandler;
  private int fruitCount = 1;
  private int fruitX;
  private int fruitY;
  private int loadedMap;
  private byte loadedLevel;
  private int half;
  private int mapCols;
  private int bufRows;
  private int bufHalfRows;
  private int bestScore;
  private int bonusScore;
  private boolean musicPlaying = false;
  private boolean done = false;

  private void loadLevel(int levelNo, boolean checkTile) {
    // Setting flashTimer to -1 makes the cache check in loadTileImages fail, so the tileset is
    // always rebuilt for the new level.
    tileImages[0] = null;
    tileImages[1] = null;
    flashTimer = -1;
    System.gc();

    GameScreen self;

    // Only one data archive from 5 to 11 stays loaded, picked by the tens digit of the level. For
    // example, level 23 gives 23 / 10 = 2, so archive 7 is loaded and the others are unloaded.
    for (int i = 5; i <= 11; i++) {
      if (levelNo / 10 == i - 5) {
        DataReader.load(i);
      } else {
        DataReader.unload(i);
      }
    }

    Game.session.currentLevel = (short) levelNo;
    Game.npcSprites = null;
    Game.freeResources();

    if (levelNo == 0) {
      {
        if (Game.session.worldVariant == 2) {
          playerPos = Game.session.worldPosition2;
        } else if (Game.session.worldVariant == 3) {
          playerPos = Game.session.worldPosition3;
        } else {
          playerPos = Game.session.worldPosition;
        }

        baseY = 55;
        if (Game.session.flags[43]) {
          baseY += 6;
        }

        self = this;
        levelType = 0;
        fillCount = 0;
        imageIndex = 0;
        colorShift = 0;

        // Clear the actor arrays.

        self.activeIndex = 0;
        self.actorStates = new int[0];
        self.actorIds = new int[0];
        self.actorFrame = new int[0];
        self.actorX = new int[0];
        self.actorY = new int[0];
        self.actorTargets = new int[0];
        self.actorStartX = new int[0];
        self.actorFacing = new int[0];
        self.actorWaitTicks = new int[0];
        self.actorKind = new int[0];
        self.actorAnimType = new int[0];
        self.actorHeld = new int[0];
        self.actorAnimTick = new int[0];
        self.actorTimer = new int[0];
        self.actorTurnState = new int[0];
        self.actorSpeedLevel = new int[0];
        self.actorStep = new int[0];
        self.actorProgress = new int[0];
        self.actorDeadlines = new long[0];
        self.actorDeltaX = new int[0];
        self.actorDeltaY = new int[0];
        self.actorOldX = new int[0];
        self.actorOldY = new int[0];
        self.actorNextX = new int[0];
        self.actorNextY = new int[0];
        self.actorCooldown = new int[0];
        self.actorVisible = new boolean[0];

        self.activeBuffer = self.mapData;
        self.frameData = self.cachedTexts;

        // needsRedraw is set after the first world-map load. From then on the cached map, objects
        // and texts are reused without reading the archive.
        if (self.needsRedraw) {
          // Restore the map and object data cached on the first load.

          self.mapWidth = self.cachedWidth;
          self.mapHeight = self.cachedHeight;

          // The current level's object arrays are dropped and collected before the cached world
          // arrays take their place.
          self.actorAltSprite = null;
          self.doorY = null;
          self.scratchBuffer = null;

          System.gc();

          self.actorAltSprite = self.cachedObjectX;
          self.doorY = self.cachedObjectY;
          self.scratchBuffer = self.cachedObjectKind;

          // This tile is reapplied on both paths because flag 34 may have been set after the map
          // was cached.
          if (Game.session.flags[34]) {
            self.setTile(153, 147, 103);
          }
        } else {
          DataReader.open("m", Game.mapArchive);
          DataReader.seek(0);
          // These five header bytes are the tileset fields that loadMap reads. The world map does
          // not use them.
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          DataReader.readUnsignedByte();
          int columns = DataReader.readUnsignedShort();
          self.mapWidth = columns;
          int offset = 0;
          for (int col = 0; col < columns; col++) {
            int rows = DataReader.readUnsignedShort();
            self.mapHeight = rows;
            // rowOffsets[col] is where each column starts in the compressed buffer. This allows at
            // most 256 columns, and offsets must fit in a short, which the 17197-byte mapData
            // does.
            self.rowOffsets[col] = (short) offset;
            for (int row = 0; row < rows; row++) {
              // The world map stays run-length compressed in activeBuffer. A byte of 128 or more
              // keeps its count byte, and row skips ahead by the run so that each column still
              // covers mapHeight rows.
              short value = DataReader.readUnsignedByte();
              self.activeBuffer[offset++] = (byte) value;
              if (value < 128)
                continue;
              short runLength = DataReader.readUnsignedByte();
              self.activeBuffer[offset++] = (byte) runLength;
              row += runLength - 1;
            }
            for (int row = 0; row < 23; row++) {
              self.cacheKeys[row] = -1;
            }
          }

          // Object positions and kinds.

          int count = DataReader.readInt();
          self.actorAltSprite = new int[count];
          self.doorY = new int[count];
          self.scratchBuffer = new byte[count];
          for (int idx = 0; idx < count; idx++) {
            self.actorAltSprite[idx] = DataReader.readUnsignedByte();
            self.doorY[idx] = DataReader.readUnsignedByte();
            self.scratchBuffer[idx] = (byte) (DataReader.readUnsignedByte() + 1);
          }

          // The actor block is skipped, and the world map keeps empty actor arrays.
          DataReader.readInt();

          int textCount = DataReader.readUnsignedShort();
          self.frameData = new byte[textCount][0];
          for (int idx = 0; idx < textCount; idx++) {
            int len = DataReader.readUnsignedShort();
            self.frameData[idx] = DataReader.readBytes(len);
          }

          DataReader.close();

          // Cache the loaded map for later reuse.

          self.mapData = self.activeBuffer;
          self.cachedWidth = self.mapWidth;
          self.cachedHeight = self.mapHeight;
          self.cachedObjectX = self.actorAltSprite;
          self.cachedObjectY = self.doorY;
          self.cachedObjectKind = self.scratchBuffer;
          self.cachedTexts = self.frameData;
          self.needsRedraw = true;

          if (Game.session.flags[34]) {
            self.setTile(153, 147, 103);
          }
        }
      }
    } else {
      playerPos = Game.session.levelPosition;

      baseY = 32;

      loadMap(levelNo);

      if (debugMode) {
        if (checkTile) {
          if (getTile(playerPos[0], playerPos[1]) == 13) {
            setTile(playerPos[0], playerPos[1], 14);
          }
        }
      }
    }
    loadTileImages();
  }

  private void loadMap(int mapNo) {
    activeBuffer = mapBuffer;
    frameData = null;

    DataReader.open("m", Game.mapArchive);
    DataReader.seek(mapNo);

    levelType = DataReader.readUnsignedByte();
    imageIndex = DataReader.readUnsignedByte();
    fillCount = DataReader.readUnsignedByte();
    colorShift = DataReader.readUnsignedByte();
    bonus = DataReader.readByte();

    int col, row, columns, height = 0;
    columns = DataReader.readUnsignedShort();
    // Every map except 62 and 17 gets 24 extra columns, and every map except 62 gets 24 extra
    // rows. For example, 40 columns become a mapWidth of 64.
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
      // The whole padded area is cleared once, using the first column's height, before any tile is
      // written.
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
        // A byte of 128 or more starts a run: its low 7 bits are the tile and the next byte is how
        // many rows get it. For example, 0x85 then 3 writes tile 5 into three rows. A count of 0
        // or 1 still writes one tile.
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
      // Tiles still 0 after loading, padding included, get this map's default tile.
      for (x = 0; x < mapWidth; x++) {
        for (y = 0; y < mapHeight; y++) {
          if (getTile(x, y) == 0) {
            setTile(x, y, defaultTiles[mapNo]);
          }
        }
      }
    }

    // Object positions and kinds

    int itemCount = DataReader.readInt();
    byte maxLevel = 0;
    actorAltSprite = new int[itemCount];
    doorY = new int[itemCount];
    scratchBuffer = new byte[itemCount];
    for (int idx = 0; idx < itemCount; idx++) {
      actorAltSprite[idx] = DataReader.readUnsignedByte();
      doorY[idx] = DataReader.readUnsignedByte();
      scratchBuffer[idx] = (byte) (DataReader.readUnsignedByte() + 1);
      if (maxLevel < scratchBuffer[idx]) {
        maxLevel = scratchBuffer[idx];
      }
    }

    // Loading actor data

    int actorCount = DataReader.readInt();
    activeIndex = actorCount;
    actorIds = new int[actorCount];
    actorStates = new int[actorCount];
    actorX = new int[actorCount];
    actorY = new int[actorCount];
    actorTargets = new int[actorCount];
    actorStartX = new int[actorCount];
    actorFrame = new int[actorCount];

    actorFacing = new int[actorCount];
    actorWaitTicks = new int[actorCount];
    actorKind = new int[actorCount];
    actorTurnState = new int[actorCount];
    actorSpeedLevel = new int[actorCount];
    actorStep = new int[actorCount];
    actorAnimTick = new int[actorCount];
    actorVisible = new boolean[actorCount];

    actorFacing = new int[actorCount];
    actorWaitTicks = new int[actorCount];
    actorAnimType = new int[actorCount];
    actorHeld = new int[actorCount];
    actorAnimTick = new int[actorCount];
    actorTimer = new int[actorCount];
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

      actorTargets[idx] = actorX[idx];
      actorStartX[idx] = actorY[idx];
      // Actor frame numbers are placed after all object kinds. Kinds are stored plus one, so with
      // object kinds 0 to 4 (stored 1 to 5), maxLevel is 5 and an actor byte of 2 gives frame 8.
      actorFrame[idx] = DataReader.readUnsignedByte() + maxLevel + 1;
      actorWaitTicks[idx] = actorFacing[idx] = DataReader.readUnsignedByte();
      actorKind[idx] = DataReader.readByte();
      actorTurnState[idx] = DataReader.readUnsignedByte();
      actorSpeedLevel[idx] = DataReader.readUnsignedByte();
      actorVisible[idx] = DataReader.readUnsignedByte() != 0;

      // Kind 9 is forced to speed 2 before the switches below, so the speed-0 branches never apply
      // to it.
      if (actorKind[idx] == 9) {
        actorSpeedLevel[idx] = 2;
      }

      // The default animation type is 3. Several kinds switch to 2 or 1 only at speed 0, and kind
      // 27 uses type 5 only on map 18.
      actorAnimType[idx] = 3;
      switch (actorKind[idx]) {
      case 4:
      case 6:
      case 11:
      case 13:
        if (actorSpeedLevel[idx] == 0) {
          actorAnimType[idx] = 2;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 12:
      case 16:
      case 17:
      case 26:
        if (actorSpeedLevel[idx] == 0) {
          actorAnimType[idx] = 1;
        }
        break;
      case 20:
        actorAnimType[idx] = 2;
        break;
      case 21:
      case 23:
      case 25:
        actorAnimType[idx] = 1;
        break;
      case 9:
      case 28:
        actorAnimType[idx] = 5;
        break;
      case 24:
        actorAnimType[idx] = 3;
        break;
      case 27:
        if (mapNo == 18) {
          actorAnimType[idx] = 5;
        }
        break;
      }

      actorHeld[idx] = 0;
      switch (actorKind[idx]) {
      case 9:
      case 15:
      case 20:
      case 27:
      case 28:
      case 10:
      case 18:
      case 24:
      case 25:
        actorHeld[idx] = 1;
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
        if (actorSpeedLevel[idx] == 0) {
          actorHeld[idx] = 1;
        }
        break;
      }
      actorTimer[idx] = randomInt(1);
      // Starting ticks are random, with a range that depends on the animation type: 20 for type 1,
      // 10 for type 2 and 5 otherwise.
      switch (actorAnimType[idx]) {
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

    // On maps 6 and 53, some actors copy another actor's timer or tick so they animate in step.
    // These maps need at least two and three actors respectively.
    switch (mapNo) {
    case 6:
      actorTimer[0] = actorTimer[1];
      actorAnimTick[0] = actorAnimTick[1];
      break;
    case 53:
      actorTimer[0] = actorTimer[1];
      actorAnimTick[1] = actorAnimTick[2];
      break;
    }

    frameData = readByteTables();

    DataReader.close();

    {
      GameScreen self = this;
      int k = 0;
      for (k = 0; k < glyphWidths.length; k++) {
        if (glyphWidths[k] == Game.session.currentLevel) {
          if (Game.session.markerFlags[k]) {
            // Parallel tables give a level, x and y for each marker. A marker that is set for the
            // current level puts tile 46 at its position.
            self.setTile(glyphData[k], glyphIndex[k], 46);
          }
        }
      }
    }

    // Load the sprites of the actor kinds used on this map.

    Game.npcSprites = null;
    Game.freeResources();
    DataReader.open("np", Game.npcArchive);
    Game.npcSprites = new Sprite[29];

    for (int idx = 0; idx < actorKind.length; idx++) {
      int kind;
      // Kind -1 means the actor has no sprite. npcSprites has 29 slots, so kinds run from 0 to 28,
      // and each kind is loaded once, from archive entry kind + 30 with frames 2 * kind and 2 *
      // kind + 1.
      if ((kind = actorKind[idx]) != -1 && Game.npcSprites[kind] == null) {
        Game.npcSprites[kind] = Game.loadSprite(kind + 30, 0 + (kind << 1), 1 + (kind << 1));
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

    if (levelType == flashTimer && imageIndex == frameSkip && fillCount == loadedOverlay) {
      return;
    }

    // debugMode ends up true only for tilesets above 1, which also have the alternate palette.
    // loadLevel uses it to swap tile 13 for 14 under the player.
    debugMode = false;

    int i, n, p;

    DataReader.open("ts", Game.tilesetArchive);
    DataReader.seek(0 + levelType);
    n = DataReader.readShort();
    byte tileCount;
    // The tile count is a signed byte, so a tileset holds at most 127 tiles.
    boolean[] loadedFlags = new boolean[tileCount = DataReader.readByte()];
    for (i = 0; i < tileCount; i++) {
      loadedFlags[i] = true;
    }
    // The header count n covers n - 1 skipped tile indices. For example, n = 3 marks two tiles as
    // not built, and n of 0 or 1 skips none.
    for (; n > 1; n--) {
      loadedFlags[DataReader.readByte()] = false;
    }
    DataReader.seek(10 + levelType);
    short paletteCount = DataReader.readUnsignedByte();
    short paletteSize = DataReader.readUnsignedByte();
    int[] palette2 = null;
    int[] palette1 = null;
    for (i = 0; i < paletteCount; i++) {
      int[] entries = new int[paletteSize];
      for (int k = 0; k < paletteSize; k++) {
        entries[k] = DataReader.readRgb();
      }
      // imageIndex must be below paletteCount, or palette1 stays null when tiles are built. The
      // second palette is only taken for tilesets above 1.
      if (i == imageIndex) {
        palette1 = entries;
      }
      if (levelType > 1 && i == fillCount) {
        palette2 = entries;
      }
    }

    DataReader.readUnsignedByte();

    tileImages[0] = new Image[tileCount];
    if (palette2 != null) {
      tileImages[1] = new Image[tileCount];
    }

    byte[] indices = new byte[256];
    int[] colors = new int[256];
    for (int tile = 0; tile < tileCount; tile++) {
      DataReader.readFully(indices);
      // The 256 index bytes of a skipped tile are still read so the stream stays aligned for the
      // next tile.
      if (loadedFlags[tile]) {
        for (p = 0; p < 256; p++) {
          // Each tile is 16x16 one-byte palette indices. Masking with 0xFF reads them as 0 to 255,
          // and every index must be below paletteSize.
          colors[p] = palette1[indices[p] & 0xFF];
        }
        tileImages[0][tile] = Image.createRGBImage(colors, 16, 16, false);
        if (palette2 != null) {
          for (p = 0; p < 256; p++) {
            colors[p] = palette2[indices[p] & 0xFF];
          }
          tileImages[1][tile] = Image.createRGBImage(colors, 16, 16, false);
        }
      }
    }

    DataReader.close();
    System.gc();
    if (levelType > 1) {
      debugMode = true;
    }
    flashTimer = levelType;
    frameSkip = imageIndex;
    loadedOverlay = fillCount;
    System.gc();
  }

  public final void drawScreen(Graphics graphics) {
    GameScreen self;

    switch (screen) {
    case 0:
    case 1:
    case 13:
      graphics.setColor(0);
      graphics.setClip(0, 0, 320, 220);
      graphics.fillRect(0, 0, 320, 220);
      break;

    case 7:
    case 12:
    case 14:
    case 30:
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 220);
      break;

    case 2:
      // For command 6, action states from 2 up drive the transition, starting at step 0.
      if (command == 6 && actionState >= 2) {
        Game.transitionStep = actionState - 2;
        Game.drawTransition(graphics);
        break;
      }
      paintState(graphics);
      break;

    case 4:
      graphics.setColor(0);
      self = this;

      // These are 45 lines spaced 5 pixels apart, shifted down by enableMode.
      for (int line = 0; line <= 44; line++) {
        graphics.drawLine(0, line * 5 + self.enableMode, 320, line * 5 + self.enableMode);
      }

      break;

    case 5:
      renderer.draw(graphics);
      break;
    case 6:
      paintState(graphics);
      break;
    case 21:
      Game.drawTransition(graphics);
      break;
    case 8:
      // The menu paints only once no screen change is pending.
      if (nextScreen == screen) {
        commandMenu.paint(graphics);
      }
      break;
    case 11:
      Graphics gc = DataReader.offscreenGraphics;
      // The offscreen panel background is repainted only when the panel is marked dirty.
      if (Game.panelDirty) {
        self = this;
        gc.setColor(0);
        gc.setClip(0, 0, 320, 220);
        gc.fillRect(0, 0, 320, 220);
        self.cursor.draw(gc, 0, self.panelX + self.panelWidth - self.cursor.frameWidth(0),
            self.panelY + self.panelHeight - self.cursor.frameHeight(0));
        gc.fillRect(self.panelX, self.panelY, self.panelWidth, 10);
        gc.fillRect(self.panelX, self.panelY + self.panelHeight - 10, self.panelWidth, 10);
      }
      if (enableMode == 0) {
        Game.drawPanel(gc, Game.panelDirty, panelX, panelY + 10);
      }
      graphics.setClip(0, 0, 320, 220);
      // Anchor 20 is TOP | LEFT.
      graphics.drawImage(DataReader.offscreenImage, 0, 0, 20);
      Game.panelDirty = false;
      graphics.setClip(0, 0, 320, 220);
      if (enableMode > 0) {
        self = this;
        // Each 5-pixel band gets enableMode lines, so an enableMode of 5 covers all 220 rows.
        for (int line = 0; line < 44; line++) {
          for (int offset = 0; offset < self.enableMode; offset++) {
            graphics.drawLine(
                    0,
                    line * 5 + offset,
                    320,
                    line * 5 + offset);
          }
        }
      }
      break;
    case 16:
      if (!musicPlaying) {
        break;
      }
      if (!done) {
        if (Game.bufferInvalid) {
          self = this;
          int segment = 0;
          boolean finished = false;
          // After the buffer is invalidated, segments are drawn until drawSegment reports the last
          // one.
          while (!finished) {
            finished = self.drawSegment(segment);
            segment++;
          }
        }
        Game.bufferInvalid = false;
        self = this;
        int tileLeft = bestScore * self.fruitCount;
        int tileTop = self.bonusScore * self.fruitCount;
        int scrollX = (self.bestScore - self.bufRows) * self.fruitCount + self.fruitX;
        int scrollY = (self.bonusScore - self.bufHalfRows) * self.fruitCount + self.fruitY;
        // Each scroll value is wrapped once into the buffer size. For example, with half at 400, a
        // scrollX of 450 becomes 50.
        if (scrollX > self.half) {
          scrollX -= self.half;
        }
        if (scrollY > self.mapCols) {
          scrollY -= self.mapCols;
        }
        // The view wraps around the buffer edges, so it is drawn in up to four pieces.
        int fitsX = scrollX >= tileLeft && scrollX > self.half - 320 ? 0 : 1;
        int fitsY = scrollY >= tileTop && scrollY > self.mapCols - 203 ? 0 : 1;
        if (fitsX != 0) {
          if (fitsY != 0) {
            // The map view is 203 pixels high; the 17 rows below it belong to the bottom frame.
            drawCellImage(0, 0, 320, 203, 0 - scrollX, 0 - scrollY, graphics);
          } else {
            int splitY = self.mapCols - scrollY;
            drawCellImage(0, 0, 320, splitY, 0 - scrollX, 0 - scrollY, graphics);
            drawCellImage(0, splitY, 320, 203 - splitY, 0 - scrollX, splitY, graphics);
          }
        } else if (fitsY != 0) {
          int splitX = self.half - scrollX;
          drawCellImage(0, 0, splitX, 203, 0 - scrollX, 0 - scrollY, graphics);
          drawCellImage(splitX, 0, 320 - splitX, 203, splitX, 0 - scrollY, graphics);
        } else {
          int splitX = self.half - scrollX;
          int splitY = self.mapCols - scrollY;
          drawCellImage(0, 0, splitX, splitY, 0 - scrollX, 0 - scrollY, graphics);
          drawCellImage(splitX, 0, 320 - splitX, splitY, splitX, 0 - scrollY, graphics);
          drawCellImage(0, splitY, splitX, 203 - splitY, 0 - scrollX, splitY, graphics);
          drawCellImage(splitX, splitY, 320 - splitX, 203 - splitY, splitX, splitY, graphics);
        }
        graphics.setClip(0, 0, 320, 220);
        drawOverlay(graphics);
      }
      break;
    case 18:
    case 19:
    case 20:
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 220);
      Game.loadingSprite.draw(graphics, DataReader.spriteFrames[Game.options[6]], 160, 110);
      break;

    case 22:
      graphics.setColor(0);
      graphics.setClip(0, 0, 320, 220);
      graphics.fillRect(0, 0, 320, 220);
      break;

    case 15:
    case 23:
    case 24:
      break;
    case 51:
      if (renderer.ready) {
        Renderer.target = graphics;
        Renderer.render(true, renderer.layout);
        graphics.setClip(0, 0, 320, 220);
        Game.drawFrame(graphics, 0, 145, 160, 58);
        Game.drawFrame(graphics, 160, 145, 160, 58);
        Game.drawFrame(graphics, 0, 203, 320, 17);
      }
      break;
    case 50:
      paintState(graphics);
      break;
    default:
      break;
    }
  }
}

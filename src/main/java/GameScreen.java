import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Game {
  /**
   * Level maps are stored expanded here, one byte per tile through setTile.
   */
  /**
   * Index 0 holds tiles in the main palette and index 1 in the alternate palette, when there is
   * one.
   */

  private void loadLevel(int levelNo, boolean checkTile) {
    // Setting levelType to -1 makes the cache check in loadTileImages fail, so the tileset is
    // always rebuilt for the new level.
    tileImages[0] = null;
    tileImages[1] = null;
    levelType = -1;
    System.gc();

    BattleMenu self;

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
          playerPos = Game.saveData.playerState;
        } else if (Game.saveData.vehicle == 3) {
          playerPos = Game.saveData.startPos;
        } else {
          playerPos = Game.saveData.position;
        }

        command = 55;
        if (Game.saveData.flags[43]) {
          command += 6;
        }

        self = this;
        fillCount = 0;
        colorShift = 0;
        imageIndex = 0;
        flashTimer = 0;

        // Clear the actor arrays.

        self.actorCount = 0;
        self.actorStates = new int[0];
        self.actorIds = new int[0];
        self.actorEvent = new int[0];
        self.actorX = new int[0];
        self.actorY = new int[0];
        self.actorStartX = new int[0];
        self.actorStartY = new int[0];
        self.actorDirection = new int[0];
        self.actorTargets = new int[0];
        self.actorSprites = new int[0];
        self.actorAnimRate = new int[0];
        self.actorAnimated = new int[0];
        self.actorAnimTick = new int[0];
        self.actorFrame = new int[0];
        self.actorPose = new int[0];
        self.actorSpeeds = new int[0];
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

        self.scratchBuffer = self.mapData;
        self.eventData = self.levelBuffers;

        // needsRedraw is set after the first world-map load. From then on the cached map, objects
        // and texts are reused without reading the archive.
        if (self.needsRedraw) {
          // Restore the map and object data cached on the first load.

          self.mapWidth = self.cellWidth;
          self.mapHeight = self.cellHeight;

          // The current level's object arrays are dropped and collected before the cached world
          // arrays take their place.
          self.moveQueue = null;
          self.pageList = null;
          self.rawBuffer = null;

          System.gc();

          self.moveQueue = self.doorY;
          self.pageList = self.doorIndices;
          self.rawBuffer = self.mapTex;

          // This tile is reapplied on both paths because flag 34 may have been set after the map
          // was cached.
          if (Game.saveData.flags[34]) {
            self.setTile(153, 147, 103);
          }
        } else {
          DataReader.open("m", Game.levelOffsetTable);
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
            // tileTable[col] is where each column starts in the compressed buffer. This allows at
            // most 256 columns, and offsets must fit in a short, which the 17197-byte mapData
            // does.
            self.tileTable[col] = (short) offset;
            for (int row = 0; row < rows; row++) {
              // The world map stays run-length compressed in scratchBuffer. A byte of 128 or more
              // keeps its count byte, and row skips ahead by the run so that each column still
              // covers mapHeight rows.
              short value = DataReader.readUnsignedByte();
              self.scratchBuffer[offset++] = (byte) value;
              if (value < 128)
                continue;
              short runLength = DataReader.readUnsignedByte();
              self.scratchBuffer[offset++] = (byte) runLength;
              row += runLength - 1;
            }
            for (int row = 0; row < 23; row++) {
              self.levelStarts[row] = -1;
            }
          }

          // Object positions and kinds.

          int count = DataReader.readInt();
          self.moveQueue = new int[count];
          self.pageList = new int[count];
          self.rawBuffer = new byte[count];
          for (int idx = 0; idx < count; idx++) {
            self.moveQueue[idx] = DataReader.readUnsignedByte();
            self.pageList[idx] = DataReader.readUnsignedByte();
            self.rawBuffer[idx] = (byte) (DataReader.readUnsignedByte() + 1);
          }

          // The actor block is skipped, and the world map keeps empty actor arrays.
          DataReader.readInt();

          int textCount = DataReader.readUnsignedShort();
          self.eventData = new byte[textCount][0];
          for (int idx = 0; idx < textCount; idx++) {
            int len = DataReader.readUnsignedShort();
            self.eventData[idx] = DataReader.readBytes(len);
          }

          DataReader.close();

          // Cache the loaded map for later reuse.

          self.mapData = self.scratchBuffer;
          self.cellWidth = self.mapWidth;
          self.cellHeight = self.mapHeight;
          self.doorY = self.moveQueue;
          self.doorIndices = self.pageList;
          self.mapTex = self.rawBuffer;
          self.levelBuffers = self.eventData;
          self.needsRedraw = true;

          if (Game.saveData.flags[34]) {
            self.setTile(153, 147, 103);
          }
        }
      }
    } else {
      playerPos = Game.saveData.partyIds;

      command = 32;

      loadMap(levelNo);

      if (soundEnabled) {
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
    scratchBuffer = mapBuffer;
    eventData = null;

    DataReader.open("m", Game.levelOffsetTable);
    DataReader.seek(mapNo);

    fillCount = DataReader.readUnsignedByte();
    imageIndex = DataReader.readUnsignedByte();
    colorShift = DataReader.readUnsignedByte();
    flashTimer = DataReader.readUnsignedByte();
    loadedOverlay = DataReader.readByte();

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
            setTile(x, y, blinkPattern[mapNo]);
          }
        }
      }
    }

    // Object positions and kinds

    int itemCount = DataReader.readInt();
    byte maxLevel = 0;
    moveQueue = new int[itemCount];
    pageList = new int[itemCount];
    rawBuffer = new byte[itemCount];
    for (int idx = 0; idx < itemCount; idx++) {
      moveQueue[idx] = DataReader.readUnsignedByte();
      pageList[idx] = DataReader.readUnsignedByte();
      rawBuffer[idx] = (byte) (DataReader.readUnsignedByte() + 1);
      if (maxLevel < rawBuffer[idx]) {
        maxLevel = rawBuffer[idx];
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
    actorTargets = new int[actorCount];
    actorSprites = new int[actorCount];
    actorPose = new int[actorCount];
    actorSpeeds = new int[actorCount];
    actorStep = new int[actorCount];
    actorAnimTick = new int[actorCount];
    actorVisible = new boolean[actorCount];

    actorDirection = new int[actorCount];
    actorTargets = new int[actorCount];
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
      // object kinds 0 to 4 (stored 1 to 5), maxLevel is 5 and an actor byte of 2 gives frame 8.
      actorEvent[idx] = DataReader.readUnsignedByte() + maxLevel + 1;
      actorTargets[idx] = actorDirection[idx] = DataReader.readUnsignedByte();
      actorSprites[idx] = DataReader.readByte();
      actorPose[idx] = DataReader.readUnsignedByte();
      actorSpeeds[idx] = DataReader.readUnsignedByte();
      actorVisible[idx] = DataReader.readUnsignedByte() != 0;

      // Kind 9 is forced to speed 2 before the switches below, so the speed-0 branches never apply
      // to it.
      if (actorSprites[idx] == 9) {
        actorSpeeds[idx] = 2;
      }

      // The default animation type is 3. Several kinds switch to 2 or 1 only at speed 0, and kind
      // 27 uses type 5 only on map 18.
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
      // Starting ticks are random, with a range that depends on the animation type: 20 for type 1,
      // 10 for type 2 and 5 otherwise.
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

    // On maps 6 and 53, some actors copy another actor's timer or tick so they animate in step.
    // These maps need at least two and three actors respectively.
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

    eventData = readByteTables();

    DataReader.close();

    {
      BattleMenu self = this;
      int k = 0;
      for (k = 0; k < defaultTiles.length; k++) {
        if (defaultTiles[k] == Game.saveData.mapId) {
          if (Game.saveData.itemsTaken[k]) {
            // Parallel tables give a level, x and y for each marker. A marker that is set for the
            // current level puts tile 46 at its position.
            self.setTile(tileFlags[k], tileColors[k], 46);
          }
        }
      }
    }

    // Load the sprites of the actor kinds used on this map.

    Game.fontArray = null;
    Game.releaseSprites();
    DataReader.open("np", Game.stageOffsetTable);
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

    if (fillCount == levelType && imageIndex == bonus && colorShift == cooldownTimer) {
      return;
    }

    // soundEnabled ends up true only for tilesets above 1, which also have the alternate palette.
    // loadLevel uses it to swap tile 13 for 14 under the player.
    soundEnabled = false;

    int i, n, p;

    DataReader.open("ts", Game.cursorTable);
    DataReader.seek(0 + fillCount);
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
    DataReader.seek(10 + fillCount);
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
      if (fillCount > 1 && i == colorShift) {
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
    if (fillCount > 1) {
      soundEnabled = true;
    }
    levelType = fillCount;
    bonus = imageIndex;
    cooldownTimer = colorShift;
    System.gc();
  }

  public final void paint(Graphics graphics) {
    BattleMenu self;

    switch (currentIndex) {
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
      if (sceneMode == 6 && scriptStep >= 2) {
        Game.loadingFrame = scriptStep - 2;
        Game.drawInfo(graphics);
        break;
      }
      paintScreen(graphics);
      break;

    case 4:
      graphics.setColor(0);
      self = this;

      // These are 45 lines spaced 5 pixels apart, shifted down by warpDst.
      for (int line = 0; line <= 44; line++) {
        graphics.drawLine(0, line * 5 + self.warpDst, 320, line * 5 + self.warpDst);
      }

      break;

    case 5:
      renderer.paint(graphics);
      break;
    case 6:
      paintScreen(graphics);
      break;
    case 21:
      Game.drawInfo(graphics);
      break;
    case 8:
      // The menu paints only once no screen change is pending.
      if (targetIndex == currentIndex) {
        commandMenu.paint(graphics);
      }
      break;
    case 11:
      Graphics gc = DataReader.lock;
      // The offscreen panel background is repainted only when the panel is marked dirty.
      if (Game.dirty) {
        self = this;
        gc.setColor(0);
        gc.setClip(0, 0, 320, 220);
        gc.fillRect(0, 0, 320, 220);
        self.infoPanel.draw(gc, 0, self.enableMode + self.nextFrame - self.infoPanel.frameWidth(0),
            self.lastKey + self.startX - self.infoPanel.frameHeight(0));
        gc.fillRect(self.enableMode, self.lastKey, self.nextFrame, 10);
        gc.fillRect(self.enableMode, self.lastKey + self.startX - 10, self.nextFrame, 10);
      }
      if (warpDst == 0) {
        Game.drawReveal(gc, Game.dirty, enableMode, lastKey + 10);
      }
      graphics.setClip(0, 0, 320, 220);
      // Anchor 20 is TOP | LEFT.
      graphics.drawImage(DataReader.screenImage, 0, 0, 20);
      Game.dirty = false;
      graphics.setClip(0, 0, 320, 220);
      if (warpDst > 0) {
        self = this;
        // Each 5-pixel band gets warpDst lines, so an warpDst of 5 covers all 220 rows.
        for (int line = 0; line < 44; line++) {
          for (int offset = 0; offset < self.warpDst; offset++) {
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
      if (!encounterPending) {
        break;
      }
      if (!encounterDone) {
        if (Game.dirty) {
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
        Game.dirty = false;
        self = this;
        int tileLeft = fruitFlag * self.pageCount;
        int tileTop = self.ghostsEaten * self.pageCount;
        int scrollX = (self.fruitFlag - self.bonusThreshold) * self.pageCount + self.fruitTimer;
        int scrollY = (self.ghostsEaten - self.fruitBonus) * self.pageCount + self.bonusScore;
        // Each scroll value is wrapped once into the buffer size. For example, with half at 400, a
        // scrollX of 450 becomes 50.
        if (scrollX > self.coinCount) {
          scrollX -= self.coinCount;
        }
        if (scrollY > self.bonusTimer) {
          scrollY -= self.bonusTimer;
        }
        // The view wraps around the buffer edges, so it is drawn in up to four pieces.
        int fitsX = scrollX >= tileLeft && scrollX > self.coinCount - 320 ? 0 : 1;
        int fitsY = scrollY >= tileTop && scrollY > self.bonusTimer - 203 ? 0 : 1;
        if (fitsX != 0) {
          if (fitsY != 0) {
            // The map view is 203 pixels high; the 17 rows below it belong to the bottom frame.
            drawCellImage(0, 0, 320, 203, 0 - scrollX, 0 - scrollY, graphics);
          } else {
            int splitY = self.bonusTimer - scrollY;
            drawCellImage(0, 0, 320, splitY, 0 - scrollX, 0 - scrollY, graphics);
            drawCellImage(0, splitY, 320, 203 - splitY, 0 - scrollX, splitY, graphics);
          }
        } else if (fitsY != 0) {
          int splitX = self.coinCount - scrollX;
          drawCellImage(0, 0, splitX, 203, 0 - scrollX, 0 - scrollY, graphics);
          drawCellImage(splitX, 0, 320 - splitX, 203, splitX, 0 - scrollY, graphics);
        } else {
          int splitX = self.coinCount - scrollX;
          int splitY = self.bonusTimer - scrollY;
          drawCellImage(0, 0, splitX, splitY, 0 - scrollX, 0 - scrollY, graphics);
          drawCellImage(splitX, 0, 320 - splitX, splitY, splitX, 0 - scrollY, graphics);
          drawCellImage(0, splitY, splitX, 203 - splitY, 0 - scrollX, splitY, graphics);
          drawCellImage(splitX, splitY, 320 - splitX, 203 - splitY, splitX, splitY, graphics);
        }
        graphics.setClip(0, 0, 320, 220);
        paintMarkers(graphics);
      }
      break;
    case 18:
    case 19:
    case 20:
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 220);
      Game.endingSprite.draw(graphics, DataReader.spriteFrames[Game.settingValues[6]], 160, 110);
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
      if (renderer.actionReady) {
        Renderer.canvasGraphics = graphics;
        Renderer.drawScene(true, renderer.battleOver);
        graphics.setClip(0, 0, 320, 220);
        Game.drawFrame(graphics, 0, 145, 160, 58);
        Game.drawFrame(graphics, 160, 145, 160, 58);
        Game.drawFrame(graphics, 0, 203, 320, 17);
      }
      break;
    case 50:
      paintScreen(graphics);
      break;
    default:
      break;
    }
  }
}

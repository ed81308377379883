import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends Game {
    private Renderer renderer;
    private PartyScreen commandMenu;
    
    private int cornerValues[] = new int[4];
    private static short mapMarkers[][];
    private int baseY;
    private int mapWidth;
    private int mapHeight;
    
    private short rowOffsets[] = new short[256];
    private byte tileCache[] = new byte[5888];
    private short cacheKeys[] = new short[23];
    
    private boolean needsRedraw;
    private byte mapBuffer[] = new byte[7920];
    private byte activeBuffer[];
    private byte dataBlocks[][];
    
    private Sprite cursor;
    private int actorWaitTicks[];
    private int actorOldY[];
    private int actorNextX[];
    
    private static short undoneMoves[];
    
    private byte scratchBuffer[];
    private int lineStep;
    
    private static int fillCount = 0;
    private static int colorShift;
    private static int bonus;
    private static int flashTimer;
    private static int frameSkip;

    private static int loadedOverlay = 0;
    private static byte defaultTiles[];
    private int gridOffsetX;
    
    private static int lastDrawnKey;
    private static Image tileImages[][] = new Image[2][];
    private static Menu menu = null;

    private static int bitmasks[] = {2, 8, 12, 16};
    
    private int coinCount = 0;
    private int coinValue = 0;
    private int bonusTimer = 0;
    private int bonusThreshold = 4;
    private int levelMultiplier = 1;    
    private int fruitCount = 1;
    private int fruitX;
    private int fruitY;
    private int bitmapState;
    private int fruitTimer;
    private int fruitBonus;
    private int fruitFlag;
    private byte deathPhase;
    private int pelletsLeft;
    private int pelletsEaten;
    private int ghostsEaten;
    private int marginY;
    private int bufWidth;
    private int bufHeight;
    private int bufTileX;
    private int bufTileY;    
    private int bestScore;
    private int bonusScore;
    
    private static int scrollBaseX;
    private static int scrollBaseY;
    private static int scrollPhaseX;
    private static int scrollPhaseY;    
    private static int tilesWide;
    private static int tilesHigh;
    
    static boolean clipDirty;
    static Image backBuffer = null;
    static Graphics backGraphics = null;
    private static int cellCols;
    private static int cellRows;
    
    private static boolean wrapX = false;
    private static boolean wrapY = false;
    
    private boolean musicPlaying = false;
    private boolean scrollLocked = false;
    
    private boolean done = false;
    
    private boolean trySelectCommand() {
        if (this.isBusy()) {
            return false;
        }
        // The byte is read only when not busy, so a false return leaves it for a later call. With
        // lineStep 0 it is consumed but not passed on.
        int key = this.readUnsignedByte();
        if (this.lineStep != 0) {
            lastDrawnKey = key;
            Game.selectCommand(key);
        }
        return true;
    }
    
    private boolean handleMenuKey() {
        if (this.isBusy()) {
            return false;
        }
        int key = this.readUnsignedByte();
        // '<' selects choice 0 with value 0; any other byte selects choice 1 and passes itself as
        // the value.
        if (key == '<') {
            Game.setMenuChoice(0, 0);
        } else {
            Game.setMenuChoice(1, key);
        }
        return true;
    }
    
    private void setTile(int col, int row, int value) {
        // Every write clears all cached columns; otherwise the cache would keep serving the value
        // decoded before the edit.
        if (Game.state.gameMode == 0) {
            for (int i = 0; i < 23; ++i) {
                cacheKeys[i] = -1;
            }
            // Walk the run-length encoded column until the wanted row is reached
            int offset = rowOffsets[col];
            for (int i = 0; i <= row; ) {
                if ((activeBuffer[offset] & 0xFF) >= 128) {
                    int run = activeBuffer[offset + 1] & 0xFF;
                    offset += 2;
                    i += run;
                    continue;
                }
                if (i == row) {
                    activeBuffer[offset] = (byte)value;
                    return;
                }
                ++offset;
                ++i;
            }
            return;
        }
        activeBuffer[col * mapHeight + row] = (byte)value;
    }
    
    /**
     * Mode 0 keeps each column run-length encoded from rowOffsets[col]. A byte of 128 or more
     * starts a run: its low 7 bits are the tile and the next byte is the count. Any other byte is
     * one literal tile. Decoded columns are cached in 23 slots of 256 bytes (23 * 256 = 5888), so
     * mapHeight must not exceed 256.
     */
    private byte getTile(int col, int row) {
        if (Game.state.gameMode == 0) {
            // Pick the cached column farthest from the requested one as the slot to replace
            int victim = 0;
            for (int i = 0; i < 23; ++i) {
                if (cacheKeys[i] == col) {
                    return tileCache[(i << 8) + row];
                }
                // Distance is the absolute gap, and a slot cleared to -1 counts as col + 1 away.
                // With keys {3, 10, -1} and col 5 the distances are 2, 5 and 6, so slot 2 is
                // replaced. On a tie the earlier slot is kept.
                int distance = (cacheKeys[i] - col > 0) ? (cacheKeys[i] - col) : (-(cacheKeys[i] - col));
                int victimDistance = (cacheKeys[victim] - col > 0) ? (cacheKeys[victim] - col) : (-(cacheKeys[victim] - col));
                if (distance > victimDistance) {
                    victim = i;
                }
            }
            cacheKeys[victim] = (short)col;
            int offset = rowOffsets[col];
            int base = victim << 8;
            // Decode the run-length encoded column into the cache slot
            for (int i = 0; i < mapHeight; ++i) {
                int data;
                if ((data = activeBuffer[offset++] & 0xFF) >= 128) {
                    int tile = data & 0x7F;
                    data = (activeBuffer[offset++] & 0xFF);
                    tileCache[base + i] = (byte)tile;
                    // A run of count n fills n cells starting at i. A count of 0 or 1 still writes
                    // the single cell above.
                    while (data > 1) {
                        --data;
                        tileCache[base + ++i] = (byte)tile;
                    }
                    continue;
                }
                tileCache[base + i] = (byte)data;
            }
            return tileCache[base + row];
        }
        return activeBuffer[col * mapHeight + row];
    }
    
    public final void refreshView() {
        commandMenu.resetScreen();
    }
    
    /**
     * This returns to the first zoom level, re-centres, and marks the buffer not ready so the next
     * updateScroll rebuilds it.
     */
    private void resetView() {
        bonusTimer = 0;
        deathPhase = 0;
        computeViewport();
        musicPlaying = false;
    }
    
    /**
     * This spreads a full buffer rebuild over several frames. Step 0 realigns the ring with the
     * view, steps 1 to 3 each draw a quarter of the columns, step 4 draws the rest, and step 5
     * marks the buffer ready. With 161 columns the pieces are 40, 40, 40 and 41.
     */
    private boolean drawSegment(int step) {
        int segmentWidth = pelletsLeft / 4;
        int segmentX = bufTileX + (step - 1) * segmentWidth;
        if (step == 0) {
            updateBounds();
            bufTileX = fruitX / fruitCount;
            bufTileY = fruitY / fruitCount;
            bestScore = 0;
            bonusScore = 0;
        } else if (step < 4) {
            drawTiles(segmentX, bufTileY, segmentWidth, pelletsEaten);
        } else if (step == 4) {
            drawTiles(segmentX, bufTileY, pelletsLeft - segmentWidth * 3, pelletsEaten);
        } else {
            musicPlaying = true;
            return true;
        }
        return false;
    }
    
    /**
     * The view centres on the vehicle in move mode 2 and on the player otherwise. If the whole map
     * plus a three-tile margin fits, the map itself is centred. Otherwise the centre is shifted to
     * keep the view within three tiles outside each edge. updateOrigin runs before each clamp
     * because the clamp reads the unclamped corner.
     */
    private void computeViewport() {
        updateScale();
        int centerX;
        int centerY;
        switch (Game.state.moveMode) {
            case 2:
                centerX = Game.state.vehiclePos[0];
                centerY = Game.state.vehiclePos[1];
                break;
            default:
                centerX = Game.state.playerPos[0];
                centerY = Game.state.playerPos[1];
                break;
        }
        fruitBonus = 1 + (1280 + bonusThreshold - 1) / bonusThreshold;
        fruitFlag = 1 + (812 + bonusThreshold - 1) / bonusThreshold;
        if (fruitBonus >= mapWidth + 6) {
            coinCount = mapWidth / 2;
        } else {
            coinCount = centerX;
            updateOrigin();
            int shiftX = 0;
            if (bitmapState < -3) {
                shiftX = -3 - bitmapState;
            } else if (bitmapState + fruitBonus > mapWidth + 3) {
                shiftX = mapWidth + 3 - (bitmapState + fruitBonus);
            }
            coinCount += shiftX;
        }
        if (fruitFlag >= mapHeight + 6) {
            coinValue = mapHeight / 2;
        } else {
            coinValue = centerY;
            updateOrigin();
            int shiftY = 0;
            if (fruitTimer < -3) {
                shiftY = -3 - fruitTimer;
            } else if (fruitTimer + fruitFlag > mapHeight + 3) {
                shiftY = mapHeight + 3 - (fruitTimer + fruitFlag);
            }
            coinValue += shiftY;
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
     * bonusThreshold is the zoom, in quarter pixels per map tile. At 2, a tile is half a pixel, so
     * each buffer cell covers levelMultiplier = 2 tiles at 1 pixel. At 8, 12 and 16, a cell is one
     * tile drawn fruitCount = 2, 3 or 4 pixels wide.
     */
    private void updateScale() {
        bonusThreshold = bitmasks[bonusTimer];
        levelMultiplier = 1;
        fruitCount = 1;
        if (bonusThreshold <= 4) {
            levelMultiplier = 4 / bonusThreshold;
        } else {
            fruitCount = bonusThreshold >> 2;
        }
        // These are the tiles visible across 320 px and down 203 px, rounded up plus one. At
        // threshold 8 that is 1 + 1280/8 = 161 and 1 + ceil(812/8) = 103.
        fruitBonus = 1 + (1280 + bonusThreshold - 1) / bonusThreshold;
        fruitFlag = 1 + (812 + bonusThreshold - 1) / bonusThreshold;
        bufWidth = DataReader.mapImage.getWidth();
        bufHeight = DataReader.mapImage.getHeight();
        // The map image holds pelletsLeft by pelletsEaten cells, and ghostsEaten and marginY are
        // the cells it holds beyond one screen. The sizes are then rounded down to whole cells: a
        // 330 px image at fruitCount 4 gives 82 cells and bufWidth 328.
        pelletsLeft = bufWidth / fruitCount;
        pelletsEaten = bufHeight / fruitCount;
        ghostsEaten = pelletsLeft - ((320 + fruitCount - 1) / fruitCount);
        marginY = pelletsEaten - ((203 + fruitCount - 1) / fruitCount);
        bufWidth = pelletsLeft * fruitCount;
        bufHeight = pelletsEaten * fruitCount;
    }
    
    /**
     * coinCount/coinValue is the centre tile. fruitX/fruitY is the screen's top-left in zoomed
     * pixels, with half of 320 and 203 subtracted. bitmapState/fruitTimer is the same corner in
     * tiles. At threshold 8 and centre 100, fruitX = 200 - 160 = 40 and bitmapState = 160 / 8 =
     * 20.
     */
    private void updateOrigin() {
        fruitX = (coinCount * bonusThreshold >> 2) - 160;
        fruitY = (coinValue * bonusThreshold >> 2) - 101;
        bitmapState = (fruitX << 2) / bonusThreshold;
        fruitTimer = (fruitY << 2) / bonusThreshold;
    }
    
    /**
     * The bits mark which ways the view may still scroll: 1 left, 2 right, 4 up, 8 down. A side
     * stays open until the view is three tiles past that map edge. updateScroll and the arrow
     * icons in drawOverlay both read these bits.
     */
    private void updateEdgeFlags() {
        deathPhase = 0;
        if (bitmapState > -3) {
            ++deathPhase;
        }
        if (bitmapState + fruitBonus < mapWidth + 3) {
            deathPhase += 2;
        }
        if (fruitTimer > -3) {
            deathPhase += 4;
        }
        if (fruitTimer + fruitFlag < mapHeight + 3) {
            deathPhase += 8;
        }
    }
    
    /**
     * This works in two phases. While the buffer is ready and no key is being handled, one key is
     * read. The 4096 key cycles bonusTimer, re-centring when it wraps to 0, and marks the buffer
     * for rebuild. Direction keys move the centre by 32 * levelMultiplier tiles, but only if the
     * matching edge bit allows it. scrollLocked stays set after a handled key, so the next call
     * falls through to the redraw below.
     */
    private void updateScroll() {
        if (!this.scrollLocked && this.musicPlaying) {
            this.scrollLocked = true;
            if (DataReader.isKeyPressed(4096L)) {
                ++this.bonusTimer;
                if (this.bonusTimer >= bitmasks.length) {
                    this.bonusTimer = 0;
                    this.computeViewport();
                }
                this.musicPlaying = false;
            } else if (DataReader.isKeyHeld(262400L)) {
                if ((this.deathPhase & 0x8) != 0) {
                    this.coinValue += this.levelMultiplier << 5;
                }
            } else if (DataReader.isKeyHeld(131076L)) {
                if ((this.deathPhase & 0x4) != 0) {
                    this.coinValue -= this.levelMultiplier << 5;
                }
            } else if (DataReader.isKeyHeld(32784L)) {
                if ((this.deathPhase & 0x1) != 0) {
                    this.coinCount -= this.levelMultiplier << 5;
                }
            } else if (DataReader.isKeyHeld(65600L)) {
                if ((this.deathPhase & 0x2) != 0) {
                    this.coinCount += this.levelMultiplier << 5;
                }
            } else {
                this.scrollLocked = false;
            }
            if (!this.musicPlaying) {
                Game.setSoftKeys(-1, -1);
            }
            return;
        }
        this.updateBounds();
        // Redraw only the newly exposed strips of the wrapped buffer, or everything if too far
        boolean rebuild = !this.musicPlaying;
        if (!rebuild) {
            int offset;
            // Buffer column bestScore holds map cell bufTileX, so the buffer works as a ring. A
            // negative offset means the view starts left of the buffer. The shift is rounded up to
            // whole cells, and a shift of the whole width or more forces a full rebuild.
            if ((offset = this.fruitX - this.bufTileX * this.fruitCount) < 0) {
                int shift = (-offset + this.fruitCount - 1) / this.fruitCount;
                if (shift >= this.pelletsLeft) {
                    rebuild = true;
                } else {
                    this.bufTileX -= shift;
                    this.bestScore -= shift;
                    if (this.bestScore < 0) {
                        this.bestScore += this.pelletsLeft;
                    }
                    this.drawTiles(this.bufTileX, this.bufTileY, shift, this.pelletsEaten);
                }
            } else if (offset > this.pelletsLeft * this.fruitCount - 320) {
                // On the right, only cells beyond the ghostsEaten spare ones are pulled in, and
                // the new ones are drawn at the far end of the ring.
                int shift = (offset - this.ghostsEaten * this.fruitCount + (this.fruitCount - 1)) / this.fruitCount;
                if (shift >= this.pelletsLeft) {
                    rebuild = true;
                } else {
                    this.bufTileX += shift;
                    this.bestScore += shift;
                    if (this.bestScore >= this.pelletsLeft) {
                        this.bestScore -= this.pelletsLeft;
                    }
                    this.drawTiles(this.bufTileX + this.pelletsLeft - shift, this.bufTileY, shift, this.pelletsEaten);
                }
            }
        }
        if (!rebuild) {
            int offset;
            if ((offset = this.fruitY - this.bufTileY * this.fruitCount) < 0) {
                int shift = (-offset + this.fruitCount - 1) / this.fruitCount;
                if (shift >= this.pelletsEaten) {
                    rebuild = true;
                } else {
                    this.bufTileY -= shift;
                    this.bonusScore -= shift;
                    if (this.bonusScore < 0) {
                        this.bonusScore += this.pelletsEaten;
                    }
                    this.drawTiles(this.bufTileX, this.bufTileY, this.pelletsLeft, shift);
                }
            } else if (offset > this.pelletsEaten * this.fruitCount - 203) {
                int shift = (offset - this.marginY * this.fruitCount + (this.fruitCount - 1)) / this.fruitCount;
                if (shift >= this.pelletsEaten) {
                    rebuild = true;
                } else {
                    this.bufTileY += shift;
                    this.bonusScore += shift;
                    if (this.bonusScore >= this.pelletsEaten) {
                        this.bonusScore -= this.pelletsEaten;
                    }
                    this.drawTiles(this.bufTileX, this.bufTileY + this.pelletsEaten - shift, this.pelletsLeft, shift);
                }
            }
        }
        // A full rebuild realigns the ring origin with the view; the drawing itself is left to
        // pendingRedraw and the repaint.
        if (rebuild) {
            this.bufTileX = this.fruitX / this.fruitCount;
            this.bufTileY = this.fruitY / this.fruitCount;
            this.bestScore = 0;
            this.bonusScore = 0;
            Game.setSoftKeys(-1, -1);
            this.done = true;
            Game.pendingRedraw = 1;
            DataReader.requestRepaint();
        }
        this.musicPlaying = true;
        this.scrollLocked = false;
        if (!this.done) {
            Game.setSoftKeys(223, 150);
        }
    }
    
    private void drawOverlay(Graphics graphics) {
        Graphics overlay = graphics;
        overlay.setClip(0, 0, 320, 203);
        int markerSize = fruitCount + 2;
        // Markers are placed in zoomed pixels relative to the view corner. The first nine are
        // magenta with a white border and the rest yellow with a black border, each a one-pixel
        // border around a square fruitCount pixels wide.
        for (int index = 0; index < mapMarkers.length; index++) {
            int markerX = (mapMarkers[index][0] * bonusThreshold >> 2) - fruitX;
            int markerY = (mapMarkers[index][1] * bonusThreshold >> 2) - fruitY;
            int borderColor;
            int fillColor;
            if (index < 9) {
                borderColor = 16777215;
                fillColor = 16711935;
            } else {
                borderColor = 0;
                fillColor = 16776960;
            }
            overlay.setColor(borderColor);
            overlay.fillRect(markerX - 1, markerY - 1, markerSize, markerSize);
            overlay.setColor(fillColor);
            overlay.fillRect(markerX, markerY, markerSize - 2, markerSize - 2);
        }
        overlay.setClip(0, 0, 320, 220);
        graphics.setClip(0, 0, 320, 203);
        graphics.setColor(16777215);
        // The colour alternates between white and black every three frames.
        if (DataReader.frameCounter % 6 < 3) {
            graphics.setColor(0);
        }
        int centerX;
        int centerY;
        switch (Game.state.moveMode) {
            case 2:
                centerX = Game.state.vehiclePos[0];
                centerY = Game.state.vehiclePos[1];
                break;
            default:
                centerX = Game.state.playerPos[0];
                centerY = Game.state.playerPos[1];
                break;
        }
        int crossX = (centerX - bitmapState) * bonusThreshold >> 2;
        int crossY = (centerY - fruitTimer) * bonusThreshold >> 2;
        // Two pairs of parallel strokes, one pixel either side of the centre, leave the centre row
        // and column open.
        graphics.fillRect(crossX - 1, crossY - 3, 1, 3);
        graphics.fillRect(crossX - 1, crossY + 1, 1, 3);
        graphics.fillRect(crossX + 1, crossY - 3, 1, 3);
        graphics.fillRect(crossX + 1, crossY + 1, 1, 3);
        graphics.fillRect(crossX - 3, crossY - 1, 3, 1);
        graphics.fillRect(crossX + 1, crossY - 1, 3, 1);
        graphics.fillRect(crossX - 3, crossY + 1, 3, 1);
        graphics.fillRect(crossX + 1, crossY + 1, 3, 1);
        int vehicleTileX = Game.state.vehiclePos[0];
        int vehicleTileY = Game.state.vehiclePos[1];
        int vehicleX = (vehicleTileX - bitmapState) * bonusThreshold >> 2;
        int vehicleY = (vehicleTileY - fruitTimer) * bonusThreshold >> 2;
        if (Game.state.flags[16]) {
            graphics.setColor(16777215);
            if (DataReader.frameCounter % 6 < 3) {
                graphics.setColor(16711680);
            }
            graphics.fillRect(vehicleX - 1, vehicleY - 1, 3, 3);
        }
        int secondTileX = Game.state.secondVehiclePos[0];
        int secondTileY = Game.state.secondVehiclePos[1];
        int secondX = (secondTileX - bitmapState) * bonusThreshold >> 2;
        int secondY = (secondTileY - fruitTimer) * bonusThreshold >> 2;
        if (Game.state.flags[26]) {
            graphics.setColor(16777215);
            if (DataReader.frameCounter % 6 < 3) {
                graphics.setColor(255);
            }
            graphics.fillRect(secondX - 1, secondY - 1, 3, 3);
        }
        // Scroll arrows bob back and forth over a ten-frame cycle
        int bob;
        // Frames 0 to 4 give offsets 0 to 4, and frames 5 to 9 give 4 back to 0.
        if ((bob = DataReader.frameCounter % 10) > 4) {
            bob = 9 - bob;
        }
        if (deathPhase != 0) {
            if ((deathPhase & 0x2) != 0) {
                Game.icons.drawFrame(graphics, 23, 0 - bob + 320 - 5 - Game.icons.frameSize(16), 101, 0, false);
            }
            if ((deathPhase & 0x1) != 0) {
                Game.icons.drawFrame(graphics, 22, bob + 5, 101, 0, false);
            }
            if ((deathPhase & 0x4) != 0) {
                Game.icons.drawFrame(graphics, 16, 160, bob + 5, 0, false);
            }
            if ((deathPhase & 0x8) != 0) {
                Game.icons.drawFrame(graphics, 15, 160, 0 - bob + 203 - 5 - Game.icons.frameSize(15), 0, false);
            }
        }
        graphics.setClip(0, 0, 320, 220);
    }
    
    private static void drawCellImage(int x, int y, int width, int height, int imageX, int imageY, Graphics graphics) {
        if (height <= 0) {
            return;
        }
        graphics.setClip(x, y, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, and the clip limits the image to the target
        // rectangle.
        graphics.drawImage(DataReader.mapImage, imageX, imageY, 20);
    }
    
    /**
     * A rectangle wider than 320 or taller than 220 is filled in pieces split at those sizes.
     */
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
        Graphics buffer = DataReader.mapGraphics;
        int endX = tileX + cols;
        int endY = tileY + rows;
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        // This is the ring position of the first cell. Java % keeps the sign, so tileX must not
        // lie below bufTileX - bestScore.
        int startPx = (tileX + (bestScore - bufTileX)) % pelletsLeft * fruitCount;
        int startPy = (tileY + (bonusScore - bufTileY)) % pelletsEaten * fruitCount;
        buffer.setClip(0, 0, bufWidth, bufHeight);
        int endPx = startPx + cols * fruitCount;
        int endPy = startPy + rows * fruitCount;
        // The background 0x0000FF is filled first, split into up to four pieces where the area
        // wraps past the buffer's right or bottom edge. Cells outside the map, or with unlisted
        // tile ids, keep this colour.
        buffer.setColor(255);
        if (endPx <= bufWidth) {
            if (endPy <= bufHeight) {
                fillWrapped(buffer, startPx, startPy, endPx - startPx, endPy - startPy);
            } else {
                fillWrapped(buffer, startPx, startPy, endPx - startPx, bufHeight - startPy);
                fillWrapped(buffer, startPx, 0, endPx - startPx, endPy - bufHeight);
            }
        } else if (endPy <= bufHeight) {
            fillWrapped(buffer, startPx, startPy, bufWidth - startPx, endPy - startPy);
            fillWrapped(buffer, 0, startPy, endPx - bufWidth, endPy - startPy);
        } else {
            fillWrapped(buffer, startPx, startPy, bufWidth - startPx, bufHeight - startPy);
            fillWrapped(buffer, 0, startPy, endPx - bufWidth, bufHeight - startPy);
            fillWrapped(buffer, startPx, 0, bufWidth - startPx, endPy - bufHeight);
            fillWrapped(buffer, 0, 0, endPx - bufWidth, endPy - bufHeight);
        }
        // A single subtraction wraps px and py, which assumes cols and rows do not exceed the
        // buffer size in cells. Map tiles are sampled every levelMultiplier tiles.
        if (cols == 1) {
            int py = startPy;
            for (int i = tileY; i < endY; ++i) {
                if (py >= bufHeight) {
                    py -= bufHeight;
                }
                drawCell(buffer, tileX * levelMultiplier, i * levelMultiplier, startPx, py);
                py += fruitCount;
            }
        } else if (rows == 1) {
            int px = startPx;
            for (int i = tileX; i < endX; ++i) {
                if (px >= bufWidth) {
                    px -= bufWidth;
                }
                drawCell(buffer, i * levelMultiplier, tileY * levelMultiplier, px, startPy);
                px += fruitCount;
            }
        } else {
            int px = startPx;
            for (int i = tileX; i < endX; ++i) {
                if (px >= bufWidth) {
                    px -= bufWidth;
                }
                int py = startPy;
                for (int row = tileY; row < endY; ++row) {
                    if (py >= bufHeight) {
                        py -= bufHeight;
                    }
                    drawCell(buffer, i * levelMultiplier, row * levelMultiplier, px, py);
                    py += fruitCount;
                }
                px += fruitCount;
            }
        }
    }
    
    private void drawCell(Graphics graphics, int tileX, int tileY, int px, int py) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return;
        }
        byte tile = getTile(tileX, tileY);
        // Tile ids map to flat colours by range; ids 61 to 65 draw nothing.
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
        graphics.fillRect(px, py, fruitCount, fruitCount);
    }
    
    /**
     * The buffer is created once and then kept. 336 by 240 holds 21 by 15 cells of 16 px, matching
     * the % 21 and % 15 in drawWrappedTiles.
     */
    static void ensureOffscreen() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(336, 240);
            backGraphics = backBuffer.getGraphics();
        }
    }
    
    private void resetWrap(boolean wrapHorizontal, boolean wrapVertical) {
        cellRows = tilesHigh = mapHeight;
        cellCols = tilesWide = mapWidth;
        clipDirty = false;
        wrapX = wrapHorizontal;
        wrapY = wrapVertical;
    }
    
    /**
     * When an axis wraps, tile indices are taken relative to the map copy that contains the start.
     * Reaching cellCols or cellRows restarts at 0 and shortens the end by the same amount, so the
     * number drawn is unchanged. Without wrapping, cells outside the map use
     * defaultTiles[gameMode].
     */
    private void drawWrappedTiles(int tileX, int tileY, int cols, int rows) {
        int endX = tileX + cols;
        int endY = tileY + rows;
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        backGraphics.setClip(0, 0, 336, 240);
        int startPx = (tileX + (scrollPhaseX - scrollBaseX)) % 21 << 4;
        int startPy = (tileY + (scrollPhaseY - scrollBaseY)) % 15 << 4;
        int wrapBaseX = wrapX ? tileX - tileX % cellCols : 0;
        int endCol = endX - wrapBaseX;
        int startCol = tileX - wrapBaseX;
        int wrapBaseY = wrapY ? tileY - tileY % cellRows : 0;
        int endRow = endY - wrapBaseY;
        int startRow = tileY - wrapBaseY;
        // rowEnd is shortened inside the column loop, so each column restarts from this saved
        // limit.
        int rowLimit = endRow;
        if (cols == 1) {
            int py = startPy;
            for (int i = startRow; i < endRow; ++i) {
                if (wrapY && i == cellRows) {
                    i = 0;
                    endRow -= cellRows;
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
                if (wrapX && i == cellCols) {
                    i = 0;
                    endCol -= cellCols;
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
                if (wrapX && i == cellCols) {
                    i = 0;
                    endCol -= cellCols;
                }
                if (px >= 336) {
                    px -= 336;
                }
                int py = startPy;
                int rowEnd = rowLimit;
                for (int row = startRow; row < rowEnd; ++row) {
                    if (wrapY && row == cellRows) {
                        row = 0;
                        rowEnd -= cellRows;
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
        if (col >= 0 && col < cellCols && row >= 0 && row < cellRows) {
            tile = getTile(col, row);
        } else {
            tile = defaultTiles[Game.state.gameMode];
        }
        graphics.setClip(px, py, 16, 16);
        graphics.drawImage(tileImages[Game.state.tileSet][tile], px, py, 20);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends Game {

    private boolean trySelectCommand() {
        if (this.isBusy()) {
            return false;
        }
        // The byte is read only when not busy, so a false return leaves it for a later call. With
        // moveCount 0 it is consumed but not passed on.
        int key = this.readUnsignedByte();
        if (this.moveCount != 0) {
            scrollPhaseX2 = key;
            Game.onItemKey(key);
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
            Game.triggerAction(0, 0);
        } else {
            Game.triggerAction(1, key);
        }
        return true;
    }
    
    private void setTile(int col, int row, int value) {
        // Every write clears all cached columns; otherwise the cache would keep serving the value
        // decoded before the edit.
        if (Game.saveData.mapId == 0) {
            for (int i = 0; i < 23; ++i) {
                levelStarts[i] = -1;
            }
            // Walk the run-length encoded column until the wanted row is reached
            int offset = tileTable[col];
            for (int i = 0; i <= row; ) {
                if ((scratchBuffer[offset] & 0xFF) >= 128) {
                    int run = scratchBuffer[offset + 1] & 0xFF;
                    offset += 2;
                    i += run;
                    continue;
                }
                if (i == row) {
                    scratchBuffer[offset] = (byte)value;
                    return;
                }
                ++offset;
                ++i;
            }
            return;
        }
        scratchBuffer[col * mapHeight + row] = (byte)value;
    }
    
    /**
     * Mode 0 keeps each column run-length encoded from tileTable[col]. A byte of 128 or more
     * starts a run: its low 7 bits are the tile and the next byte is the count. Any other byte is
     * one literal tile. Decoded columns are cached in 23 slots of 256 bytes (23 * 256 = 5888), so
     * mapHeight must not exceed 256.
     */
    private byte getTile(int col, int row) {
        if (Game.saveData.mapId == 0) {
            // Pick the cached column farthest from the requested one as the slot to replace
            int victim = 0;
            for (int i = 0; i < 23; ++i) {
                if (levelStarts[i] == col) {
                    return tileData[(i << 8) + row];
                }
                // Distance is the absolute gap, and a slot cleared to -1 counts as col + 1 away.
                // With keys {3, 10, -1} and col 5 the distances are 2, 5 and 6, so slot 2 is
                // replaced. On a tie the earlier slot is kept.
                int distance = (levelStarts[i] - col > 0) ? (levelStarts[i] - col) : (-(levelStarts[i] - col));
                int victimDistance = (levelStarts[victim] - col > 0) ? (levelStarts[victim] - col) : (-(levelStarts[victim] - col));
                if (distance > victimDistance) {
                    victim = i;
                }
            }
            levelStarts[victim] = (short)col;
            int offset = tileTable[col];
            int base = victim << 8;
            // Decode the run-length encoded column into the cache slot
            for (int i = 0; i < mapHeight; ++i) {
                int data;
                if ((data = scratchBuffer[offset++] & 0xFF) >= 128) {
                    int tile = data & 0x7F;
                    data = (scratchBuffer[offset++] & 0xFF);
                    tileData[base + i] = (byte)tile;
                    // A run of count n fills n cells starting at i. A count of 0 or 1 still writes
                    // the single cell above.
                    while (data > 1) {
                        --data;
                        tileData[base + ++i] = (byte)tile;
                    }
                    continue;
                }
                tileData[base + i] = (byte)data;
            }
            return tileData[base + row];
        }
        return scratchBuffer[col * mapHeight + row];
    }
    
    public final void refreshView() {
        commandMenu.onReturn();
    }
    
    /**
     * This returns to the first zoom level, re-centres, and marks the buffer not ready so the next
     * updateScroll rebuilds it.
     */
    private void resetView() {
        selectionCol = 0;
        lastInput = 0;
        computeViewport();
        encounterPending = false;
    }
    
    /**
     * This spreads a full buffer rebuild over several frames. Step 0 realigns the ring with the
     * view, steps 1 to 3 each draw a quarter of the columns, step 4 draws the rest, and step 5
     * marks the buffer ready. With 161 columns the pieces are 40, 40, 40 and 41.
     */
    private boolean drawSegment(int step) {
        int segmentWidth = bufWidth / 4;
        int segmentX = bonusThreshold + (step - 1) * segmentWidth;
        if (step == 0) {
            updateBounds();
            bonusThreshold = fruitTimer / pageCount;
            fruitBonus = bonusScore / pageCount;
            fruitFlag = 0;
            ghostsEaten = 0;
        } else if (step < 4) {
            drawTiles(segmentX, fruitBonus, segmentWidth, bufHeight);
        } else if (step == 4) {
            drawTiles(segmentX, fruitBonus, bufWidth - segmentWidth * 3, bufHeight);
        } else {
            encounterPending = true;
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
        switch (Game.saveData.vehicle) {
            case 2:
                centerX = Game.saveData.playerState[0];
                centerY = Game.saveData.playerState[1];
                break;
            default:
                centerX = Game.saveData.position[0];
                centerY = Game.saveData.position[1];
                break;
        }
        actionIndex = 1 + (1280 + visibleRows - 1) / visibleRows;
        bitmapState = 1 + (812 + visibleRows - 1) / visibleRows;
        if (actionIndex >= mapWidth + 6) {
            highScore = mapWidth / 2;
        } else {
            highScore = centerX;
            updateOrigin();
            int shiftX = 0;
            if (turnPhase < -3) {
                shiftX = -3 - turnPhase;
            } else if (turnPhase + actionIndex > mapWidth + 3) {
                shiftX = mapWidth + 3 - (turnPhase + actionIndex);
            }
            highScore += shiftX;
        }
        if (bitmapState >= mapHeight + 6) {
            selectionRow = mapHeight / 2;
        } else {
            selectionRow = centerY;
            updateOrigin();
            int shiftY = 0;
            if (actionType < -3) {
                shiftY = -3 - actionType;
            } else if (actionType + bitmapState > mapHeight + 3) {
                shiftY = mapHeight + 3 - (actionType + bitmapState);
            }
            selectionRow += shiftY;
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
     * visibleRows is the zoom, in quarter pixels per map tile. At 2, a tile is half a pixel, so
     * each buffer cell covers pageNumber = 2 tiles at 1 pixel. At 8, 12 and 16, a cell is one
     * tile drawn pageCount = 2, 3 or 4 pixels wide.
     */
    private void updateScale() {
        visibleRows = bitmasks[selectionCol];
        pageNumber = 1;
        pageCount = 1;
        if (visibleRows <= 4) {
            pageNumber = 4 / visibleRows;
        } else {
            pageCount = visibleRows >> 2;
        }
        // These are the tiles visible across 320 px and down 203 px, rounded up plus one. At
        // threshold 8 that is 1 + 1280/8 = 161 and 1 + ceil(812/8) = 103.
        actionIndex = 1 + (1280 + visibleRows - 1) / visibleRows;
        bitmapState = 1 + (812 + visibleRows - 1) / visibleRows;
        coinCount = DataReader.screenImage.getWidth();
        bonusTimer = DataReader.screenImage.getHeight();
        // The map image holds bufWidth by bufHeight cells, and bufTileX and bufTileY are
        // the cells it holds beyond one screen. The sizes are then rounded down to whole cells: a
        // 330 px image at pageCount 4 gives 82 cells and coinCount 328.
        bufWidth = coinCount / pageCount;
        bufHeight = bonusTimer / pageCount;
        bufTileX = bufWidth - ((320 + pageCount - 1) / pageCount);
        bufTileY = bufHeight - ((203 + pageCount - 1) / pageCount);
        coinCount = bufWidth * pageCount;
        bonusTimer = bufHeight * pageCount;
    }
    
    /**
     * highScore/selectionRow is the centre tile. fruitTimer/bonusScore is the screen's top-left in
     * zoomed pixels, with half of 320 and 203 subtracted. turnPhase/actionType is the same corner
     * in tiles. At threshold 8 and centre 100, fruitTimer = 200 - 160 = 40 and turnPhase = 160 / 8
     * = 20.
     */
    private void updateOrigin() {
        fruitTimer = (highScore * visibleRows >> 2) - 160;
        bonusScore = (selectionRow * visibleRows >> 2) - 101;
        turnPhase = (fruitTimer << 2) / visibleRows;
        actionType = (bonusScore << 2) / visibleRows;
    }
    
    /**
     * The bits mark which ways the view may still scroll: 1 left, 2 right, 4 up, 8 down. A side
     * stays open until the view is three tiles past that map edge. updateScroll and the arrow
     * icons in paintMarkers both read these bits.
     */
    private void updateEdgeFlags() {
        lastInput = 0;
        if (turnPhase > -3) {
            ++lastInput;
        }
        if (turnPhase + actionIndex < mapWidth + 3) {
            lastInput += 2;
        }
        if (actionType > -3) {
            lastInput += 4;
        }
        if (actionType + bitmapState < mapHeight + 3) {
            lastInput += 8;
        }
    }
    
    /**
     * This works in two phases. While the buffer is ready and no key is being handled, one key is
     * read. The 4096 key cycles selectionCol, re-centring when it wraps to 0, and marks the buffer
     * for rebuild. Direction keys move the centre by 32 * pageNumber tiles, but only if the
     * matching edge bit allows it. encounterActive stays set after a handled key, so the next call
     * falls through to the redraw below.
     */
    private void updateScroll() {
        if (!this.encounterActive && this.encounterPending) {
            this.encounterActive = true;
            if (DataReader.isPressed(4096L)) {
                ++this.selectionCol;
                if (this.selectionCol >= bitmasks.length) {
                    this.selectionCol = 0;
                    this.computeViewport();
                }
                this.encounterPending = false;
            } else if (DataReader.isKeyHeld(262400L)) {
                if ((this.lastInput & 0x8) != 0) {
                    this.selectionRow += this.pageNumber << 5;
                }
            } else if (DataReader.isKeyHeld(131076L)) {
                if ((this.lastInput & 0x4) != 0) {
                    this.selectionRow -= this.pageNumber << 5;
                }
            } else if (DataReader.isKeyHeld(32784L)) {
                if ((this.lastInput & 0x1) != 0) {
                    this.highScore -= this.pageNumber << 5;
                }
            } else if (DataReader.isKeyHeld(65600L)) {
                if ((this.lastInput & 0x2) != 0) {
                    this.highScore += this.pageNumber << 5;
                }
            } else {
                this.encounterActive = false;
            }
            if (!this.encounterPending) {
                Game.setHudBadges(-1, -1);
            }
            return;
        }
        this.updateBounds();
        // Redraw only the newly exposed strips of the wrapped buffer, or everything if too far
        boolean rebuild = !this.encounterPending;
        if (!rebuild) {
            int offset;
            // Buffer column fruitFlag holds map cell bonusThreshold, so the buffer works as a ring.
            // A negative offset means the view starts left of the buffer. The shift is rounded up
            // to whole cells, and a shift of the whole width or more forces a full rebuild.
            if ((offset = this.fruitTimer - this.bonusThreshold * this.pageCount) < 0) {
                int shift = (-offset + this.pageCount - 1) / this.pageCount;
                if (shift >= this.bufWidth) {
                    rebuild = true;
                } else {
                    this.bonusThreshold -= shift;
                    this.fruitFlag -= shift;
                    if (this.fruitFlag < 0) {
                        this.fruitFlag += this.bufWidth;
                    }
                    this.drawTiles(this.bonusThreshold, this.fruitBonus, shift, this.bufHeight);
                }
            } else if (offset > this.bufWidth * this.pageCount - 320) {
                // On the right, only cells beyond the bufTileX spare ones are pulled in, and
                // the new ones are drawn at the far end of the ring.
                int shift = (offset - this.bufTileX * this.pageCount + (this.pageCount - 1)) / this.pageCount;
                if (shift >= this.bufWidth) {
                    rebuild = true;
                } else {
                    this.bonusThreshold += shift;
                    this.fruitFlag += shift;
                    if (this.fruitFlag >= this.bufWidth) {
                        this.fruitFlag -= this.bufWidth;
                    }
                    this.drawTiles(this.bonusThreshold + this.bufWidth - shift, this.fruitBonus, shift, this.bufHeight);
                }
            }
        }
        if (!rebuild) {
            int offset;
            if ((offset = this.bonusScore - this.fruitBonus * this.pageCount) < 0) {
                int shift = (-offset + this.pageCount - 1) / this.pageCount;
                if (shift >= this.bufHeight) {
                    rebuild = true;
                } else {
                    this.fruitBonus -= shift;
                    this.ghostsEaten -= shift;
                    if (this.ghostsEaten < 0) {
                        this.ghostsEaten += this.bufHeight;
                    }
                    this.drawTiles(this.bonusThreshold, this.fruitBonus, this.bufWidth, shift);
                }
            } else if (offset > this.bufHeight * this.pageCount - 203) {
                int shift = (offset - this.bufTileY * this.pageCount + (this.pageCount - 1)) / this.pageCount;
                if (shift >= this.bufHeight) {
                    rebuild = true;
                } else {
                    this.fruitBonus += shift;
                    this.ghostsEaten += shift;
                    if (this.ghostsEaten >= this.bufHeight) {
                        this.ghostsEaten -= this.bufHeight;
                    }
                    this.drawTiles(this.bonusThreshold, this.fruitBonus + this.bufHeight - shift, this.bufWidth, shift);
                }
            }
        }
        // A full rebuild realigns the ring origin with the view; the drawing itself is left to
        // Game.dirty and the repaint.
        if (rebuild) {
            this.bonusThreshold = this.fruitTimer / this.pageCount;
            this.fruitBonus = this.bonusScore / this.pageCount;
            this.fruitFlag = 0;
            this.ghostsEaten = 0;
            Game.setHudBadges(-1, -1);
            this.encounterDone = true;
            Game.dirty = true;
            DataReader.requestRepaint();
        }
        this.encounterPending = true;
        this.encounterActive = false;
        if (!this.encounterDone) {
            Game.setHudBadges(223, 150);
        }
    }
    
    private void paintMarkers(Graphics graphics) {
        Graphics overlay = graphics;
        overlay.setClip(0, 0, 320, 203);
        int markerSize = pageCount + 2;
        // Markers are placed in zoomed pixels relative to the view corner. The first nine are
        // magenta with a white border and the rest yellow with a black border, each a one-pixel
        // border around a square pageCount pixels wide.
        for (int index = 0; index < spriteTable.length; index++) {
            int markerX = (spriteTable[index][0] * visibleRows >> 2) - fruitTimer;
            int markerY = (spriteTable[index][1] * visibleRows >> 2) - bonusScore;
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
        switch (Game.saveData.vehicle) {
            case 2:
                centerX = Game.saveData.playerState[0];
                centerY = Game.saveData.playerState[1];
                break;
            default:
                centerX = Game.saveData.position[0];
                centerY = Game.saveData.position[1];
                break;
        }
        int crossX = (centerX - turnPhase) * visibleRows >> 2;
        int crossY = (centerY - actionType) * visibleRows >> 2;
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
        int vehicleTileX = Game.saveData.playerState[0];
        int vehicleTileY = Game.saveData.playerState[1];
        int vehicleX = (vehicleTileX - turnPhase) * visibleRows >> 2;
        int vehicleY = (vehicleTileY - actionType) * visibleRows >> 2;
        if (Game.saveData.flags[16]) {
            graphics.setColor(16777215);
            if (DataReader.frameCounter % 6 < 3) {
                graphics.setColor(16711680);
            }
            graphics.fillRect(vehicleX - 1, vehicleY - 1, 3, 3);
        }
        int secondTileX = Game.saveData.startPos[0];
        int secondTileY = Game.saveData.startPos[1];
        int secondX = (secondTileX - turnPhase) * visibleRows >> 2;
        int secondY = (secondTileY - actionType) * visibleRows >> 2;
        if (Game.saveData.flags[26]) {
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
        if (lastInput != 0) {
            if ((lastInput & 0x2) != 0) {
                Game.arrowSprite.draw(graphics, 23, 0 - bob + 320 - 5 - Game.arrowSprite.frameHeight(16), 101, 0, false);
            }
            if ((lastInput & 0x1) != 0) {
                Game.arrowSprite.draw(graphics, 22, bob + 5, 101, 0, false);
            }
            if ((lastInput & 0x4) != 0) {
                Game.arrowSprite.draw(graphics, 16, 160, bob + 5, 0, false);
            }
            if ((lastInput & 0x8) != 0) {
                Game.arrowSprite.draw(graphics, 15, 160, 0 - bob + 203 - 5 - Game.arrowSprite.frameHeight(15), 0, false);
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
        graphics.drawImage(DataReader.screenImage, imageX, imageY, 20);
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
        Graphics buffer = DataReader.lock;
        int endX = tileX + cols;
        int endY = tileY + rows;
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        // This is the ring position of the first cell. Java % keeps the sign, so tileX must not
        // lie below bonusThreshold - fruitFlag.
        int startPx = (tileX + (fruitFlag - bonusThreshold)) % bufWidth * pageCount;
        int startPy = (tileY + (ghostsEaten - fruitBonus)) % bufHeight * pageCount;
        buffer.setClip(0, 0, coinCount, bonusTimer);
        int endPx = startPx + cols * pageCount;
        int endPy = startPy + rows * pageCount;
        // The background 0x0000FF is filled first, split into up to four pieces where the area
        // wraps past the buffer's right or bottom edge. Cells outside the map, or with unlisted
        // tile ids, keep this colour.
        buffer.setColor(255);
        if (endPx <= coinCount) {
            if (endPy <= bonusTimer) {
                fillWrapped(buffer, startPx, startPy, endPx - startPx, endPy - startPy);
            } else {
                fillWrapped(buffer, startPx, startPy, endPx - startPx, bonusTimer - startPy);
                fillWrapped(buffer, startPx, 0, endPx - startPx, endPy - bonusTimer);
            }
        } else if (endPy <= bonusTimer) {
            fillWrapped(buffer, startPx, startPy, coinCount - startPx, endPy - startPy);
            fillWrapped(buffer, 0, startPy, endPx - coinCount, endPy - startPy);
        } else {
            fillWrapped(buffer, startPx, startPy, coinCount - startPx, bonusTimer - startPy);
            fillWrapped(buffer, 0, startPy, endPx - coinCount, bonusTimer - startPy);
            fillWrapped(buffer, startPx, 0, coinCount - startPx, endPy - bonusTimer);
            fillWrapped(buffer, 0, 0, endPx - coinCount, endPy - bonusTimer);
        }
        // A single subtraction wraps px and py, which assumes cols and rows do not exceed the
        // buffer size in cells. Map tiles are sampled every pageNumber tiles.
        if (cols == 1) {
            int py = startPy;
            for (int i = tileY; i < endY; ++i) {
                if (py >= bonusTimer) {
                    py -= bonusTimer;
                }
                drawCell(buffer, tileX * pageNumber, i * pageNumber, startPx, py);
                py += pageCount;
            }
        } else if (rows == 1) {
            int px = startPx;
            for (int i = tileX; i < endX; ++i) {
                if (px >= coinCount) {
                    px -= coinCount;
                }
                drawCell(buffer, i * pageNumber, tileY * pageNumber, px, startPy);
                px += pageCount;
            }
        } else {
            int px = startPx;
            for (int i = tileX; i < endX; ++i) {
                if (px >= coinCount) {
                    px -= coinCount;
                }
                int py = startPy;
                for (int row = tileY; row < endY; ++row) {
                    if (py >= bonusTimer) {
                        py -= bonusTimer;
                    }
                    drawCell(buffer, i * pageNumber, row * pageNumber, px, py);
                    py += pageCount;
                }
                px += pageCount;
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
        graphics.fillRect(px, py, pageCount, pageCount);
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
        clipY = viewHeight = mapHeight;
        clipX = viewWidth = mapWidth;
        clipDirty = false;
        clipSet = wrapHorizontal;
        bufferReady = wrapVertical;
    }
    
    /**
     * When an axis wraps, tile indices are taken relative to the map copy that contains the start.
     * Reaching clipX or clipY restarts at 0 and shortens the end by the same amount, so the
     * number drawn is unchanged. Without wrapping, cells outside the map use
     * blinkPattern[gameMode].
     */
    private void drawWrappedTiles(int tileX, int tileY, int cols, int rows) {
        int endX = tileX + cols;
        int endY = tileY + rows;
        if (tileX >= endX || tileY >= endY) {
            return;
        }
        backGraphics.setClip(0, 0, 336, 240);
        int startPx = (tileX + (viewRight - viewLeft)) % 21 << 4;
        int startPy = (tileY + (viewBottom - viewTop)) % 15 << 4;
        int wrapBaseX = clipSet ? tileX - tileX % clipX : 0;
        int endCol = endX - wrapBaseX;
        int startCol = tileX - wrapBaseX;
        int wrapBaseY = bufferReady ? tileY - tileY % clipY : 0;
        int endRow = endY - wrapBaseY;
        int startRow = tileY - wrapBaseY;
        // rowEnd is shortened inside the column loop, so each column restarts from this saved
        // limit.
        int rowLimit = endRow;
        if (cols == 1) {
            int py = startPy;
            for (int i = startRow; i < endRow; ++i) {
                if (bufferReady && i == clipY) {
                    i = 0;
                    endRow -= clipY;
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
                if (clipSet && i == clipX) {
                    i = 0;
                    endCol -= clipX;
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
                if (clipSet && i == clipX) {
                    i = 0;
                    endCol -= clipX;
                }
                if (px >= 336) {
                    px -= 336;
                }
                int py = startPy;
                int rowEnd = rowLimit;
                for (int row = startRow; row < rowEnd; ++row) {
                    if (bufferReady && row == clipY) {
                        row = 0;
                        rowEnd -= clipY;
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
        if (col >= 0 && col < clipX && row >= 0 && row < clipY) {
            tile = getTile(col, row);
        } else {
            tile = blinkPattern[Game.saveData.mapId];
        }
        graphics.setClip(px, py, 16, 16);
        graphics.drawImage(tileImages[Game.saveData.layer][tile], px, py, 20);
    }
}

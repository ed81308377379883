/*
 * Draws and steps a tile-based world view: a static ring buffer holds one more tile column and row
 * than fit on screen, and drawMap scrolls it toward the player, re-rendering only newly exposed
 * cells before blitting it in up to four wrapped pieces. Other draw methods place the vehicle,
 * aircraft, map marker and door sprite relative to the centred player cell, offset by animFrame
 * sixteenths of a step along panX and panY. The update*Sequence methods are small per-frame state
 * machines on layoutType that claim an action slot through tryStartAction and then poll isBusy2
 * until it frees. drawMap sets panX and panY, which the other draw methods read, so it should run
 * first in a frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shares its ring-buffer bookkeeping in static fields, so every instance scrolls the same buffer
 * and a new map needs dirty cleared or markDirty called to force a full rebuild.
 */
public final class GameScreen2 extends GameBase {
    private static short[][] shortTable;
    private int cellOffsetX;
    private int mapWidth;
    private int mapHeight;
    /**
     * Holds x, y and facing; after startMove in mode 0 it is the same array as state.vehiclePos,
     * so stepping the player also moves the vehicle.
     */
    private int[] playerPos;
    private static Sprite iconB;
    private static Sprite effectSprite;
    private int animFrame;
    private Sprite anim;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int lastKeyCode = 0;
    private int effectImageIndex = 4;
    private int effectTick;
    private boolean dirty3 = false;
    private int panX = 0;
    private int panY = 0;
    private int lastDrawFlip;
    private byte[] buffer;
    private boolean dirty4;
    private int[] activeFlags;
    private int[] effectOffsetsX;
    private int[] effectOffsetsY;
    private int[] tileTypes;
    private static int animTick2;
    private Sprite currentSprite;
    private boolean paused;
    private int animCounter;
    private int doorTimer;
    private int actionState;
    private int actionStep;
    private int actionId;
    private int actionArg;
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int hintCount;
    private int currentMode;
    private int layoutType;
    private boolean autoPathActive;
    /**
     * While positive, drawMap is partway through a one-cell scroll; it counts down once per
     * drawMap call and pauseLimit sets the pixels added per count.
     */
    private int pauseCounter = 0;
    private int pauseLimit = 0;
    private int cursorX2;
    private int cursorY2;
    private int lastDirection = 0;
    private static Image[] tileImages = new Image[2];
    /**
     * Map cell held at ring offset (viewX, viewY) of the buffer; all partial refreshes shift these
     * two pairs together.
     */
    private static int firstCellX;
    private static int firstCellY;
    private static int viewX;
    private static int viewY;
    private static int prevCols;
    private static int prevRows;
    /**
     * False means the buffer holds nothing valid yet, so the next drawMap rebuilds it fully and
     * then sets this true.
     */
    static boolean dirty;
    private static boolean wrapHorizontal = false;
    private static boolean wrapVertical = false;
    /**
     * Map pixel that lands on the screen's top-left corner, recomputed each drawMap.
     */
    private static int viewOriginX;
    private static int viewOriginY;

    // Scrolls the ring-buffered tile map towards the camera, refreshing only the newly exposed
    // columns and rows, then blits it to the screen in up to four pieces where the buffer wraps.
    private void drawMap(Graphics graphics) {
        int cellX;
        int cellY;
        int offsetPixels;
        this.panY = 0;
        this.panX = 0;
        int curPlayerX = this.playerPos[0];
        int curPlayerY = this.playerPos[1];
        if (this.pauseCounter > 0) {
            this.pauseCounter--;
            switch (this.lastDirection) {
                case 0: {
                    this.panY = -1;
                    break;
                }
                case 1: {
                    this.panX = 1;
                    break;
                }
                case 2: {
                    this.panY = 1;
                    break;
                }
                case 3: {
                    this.panX = -1;
                    break;
                }
            }
            // Works out how far the current step has moved: with pauseLimit 4, offsetStep is 6,
            // and after the counter drops to 5 the offset is (6 - 5) * 4 = 4 pixels back from the
            // target cell cursorX2, cursorY2.
            int offsetStep = 24 / this.pauseLimit;
            offsetPixels = (offsetStep - this.pauseCounter) * this.pauseLimit;
            cellX = this.cursorX2;
            cellY = this.cursorY2;
        } else {
            offsetPixels = 0;
            cellX = curPlayerX;
            cellY = curPlayerY;
        }
        // Starts from the target cell's pixel position and backs off the partial step, so the view
        // eases into the new cell.
        viewOriginX = cellX * 24 - offsetPixels * this.panX;
        viewOriginY = cellY * 24 - offsetPixels * this.panY;
        // Centres the cell: on a 240-pixel-wide screen it subtracts 108, so cell 10 gives an
        // origin of 240 - 108 = 132.
        viewOriginX -= MainCanvas.screenWidth - 24 >> 1;
        viewOriginY -= MainCanvas.screenHeight >> 1;
        // On wrapping maps the origin is folded into [0, prevCols * 24) so the cell arithmetic
        // below never sees an out-of-range position.
        if (wrapHorizontal) {
            int totalWidth = prevCols * 24;
            while (viewOriginX < 0) {
                viewOriginX += totalWidth;
            }
            while (viewOriginX >= totalWidth) {
                viewOriginX -= totalWidth;
            }
        }
        if (wrapVertical) {
            int totalHeight = prevRows * 24;
            while (viewOriginY < 0) {
                viewOriginY += totalHeight;
            }
            while (viewOriginY >= totalHeight) {
                viewOriginY -= totalHeight;
            }
        }
        // Rebuilds everything when the buffer was never filled or markDirty asked for it;
        // otherwise the checks below try to patch only the edges.
        boolean fullRedraw = !dirty || this.dirty3;
        if (!fullRedraw) {
            // diff is how far the view's left edge sits from the buffer's first column; negative
            // means the view has moved left of the buffered cells.
            int diff = viewOriginX - firstCellX * 24;
            if (diff < 0) {
                // Rounds up to whole columns: diff -5 gives (5 + 23) / 24 = 1 new column.
                int cols = (-diff + 23) / 24;
                // A jump of a full buffer width or more leaves nothing reusable, so it falls back
                // to a full rebuild.
                if (cols >= (MainCanvas.screenWidth + 24 - 1) / 24 + 1) {
                    fullRedraw = true;
                } else {
                    firstCellX -= cols;
                    // Moves the ring offset with the map position so the new column overwrites the
                    // one leaving on the right, wrapping within the buffer's column count.
                    viewX -= cols;
                    if (viewX < 0) {
                        viewX += (MainCanvas.screenWidth + 24 - 1) / 24 + 1;
                    }
                    if (wrapHorizontal && firstCellX < 0) {
                        firstCellX += prevCols;
                    }
                    this.renderTiles(firstCellX, firstCellY, cols, (MainCanvas.screenHeight + 24 - 1) / 24 + 1);
                }
            } else if (diff > ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) * 24 - MainCanvas.screenWidth) {
                int cols = (diff - 1) / 24;
                if (cols >= (MainCanvas.screenWidth + 24 - 1) / 24 + 1) {
                    fullRedraw = true;
                } else {
                    firstCellX += cols;
                    viewX += cols;
                    if (viewX >= (MainCanvas.screenWidth + 24 - 1) / 24 + 1) {
                        viewX -= (MainCanvas.screenWidth + 24 - 1) / 24 + 1;
                    }
                    if (wrapHorizontal && firstCellX >= prevCols) {
                        firstCellX -= prevCols;
                    }
                    // The new columns are the last cols of the shifted window, rendered for the
                    // full buffer height.
                    this.renderTiles(firstCellX + ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) - cols, firstCellY, cols, (MainCanvas.screenHeight + 24 - 1) / 24 + 1);
                }
            }
        }
        if (!fullRedraw) {
            // Same edge logic for rows, run after the column update so it uses the new firstCellX
            // and renders full-width rows.
            int diff = viewOriginY - firstCellY * 24;
            if (diff < 0) {
                int rows = (-diff + 23) / 24;
                if (rows >= (MainCanvas.screenHeight + 24 - 1) / 24 + 1) {
                    fullRedraw = true;
                } else {
                    firstCellY -= rows;
                    viewY -= rows;
                    if (viewY < 0) {
                        viewY += (MainCanvas.screenHeight + 24 - 1) / 24 + 1;
                    }
                    if (wrapVertical && firstCellY < 0) {
                        firstCellY += prevRows;
                    }
                    this.renderTiles(firstCellX, firstCellY, (MainCanvas.screenWidth + 24 - 1) / 24 + 1, rows);
                }
            } else if (diff > ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) * 24 - MainCanvas.screenHeight) {
                int rows = (diff - 1) / 24;
                if (rows >= (MainCanvas.screenHeight + 24 - 1) / 24 + 1) {
                    fullRedraw = true;
                } else {
                    firstCellY += rows;
                    viewY += rows;
                    if (viewY >= (MainCanvas.screenHeight + 24 - 1) / 24 + 1) {
                        viewY -= (MainCanvas.screenHeight + 24 - 1) / 24 + 1;
                    }
                    if (wrapVertical && firstCellY >= prevRows) {
                        firstCellY -= prevRows;
                    }
                    this.renderTiles(firstCellX, firstCellY + ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) - rows, (MainCanvas.screenWidth + 24 - 1) / 24 + 1, rows);
                }
            }
        }
        if (fullRedraw) {
            // Java division truncates toward zero, so a negative origin is stepped one cell
            // further left so the first cell starts at or before the view.
            firstCellX = viewOriginX / 24;
            if (viewOriginX < 0) {
                --firstCellX;
            }
            if (wrapHorizontal) {
                while (firstCellX < 0) {
                    firstCellX += prevCols;
                }
                while (firstCellX >= prevCols) {
                    firstCellX -= prevCols;
                }
            }
            firstCellY = viewOriginY / 24;
            if (viewOriginY < 0) {
                --firstCellY;
            }
            if (wrapVertical && firstCellY < 0) {
                while (firstCellY < 0) {
                    firstCellY += prevRows;
                }
                while (firstCellY >= prevRows) {
                    firstCellY -= prevRows;
                }
            }
            // A full rebuild realigns the ring so map cell firstCellX lands at buffer offset zero.
            viewX = 0;
            viewY = 0;
            this.renderTiles(firstCellX, firstCellY, (MainCanvas.screenWidth + 24 - 1) / 24 + 1, (MainCanvas.screenHeight + 24 - 1) / 24 + 1);
        }
        this.dirty3 = false;
        dirty = true;
        int baseRenderX = viewX * 24;
        int baseRenderY = viewY * 24;
        // Buffer pixel that maps to screen x 0: the ring offset plus how far the view sits into
        // the first cell, folded back if it passes the buffer's end.
        int origRenderX = (viewX - firstCellX) * 24 + viewOriginX;
        int origRenderY = (viewY - firstCellY) * 24 + viewOriginY;
        if (origRenderX > ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) * 24) {
            origRenderX -= ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) * 24;
        }
        if (origRenderY > ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) * 24) {
            origRenderY -= ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) * 24;
        }
        // The screen fits in one piece when that pixel has wrapped before the ring start or leaves
        // room for a full screen width before the buffer's right edge; otherwise the view
        // straddles the edge.
        boolean noSplitX = origRenderX < baseRenderX || origRenderX <= ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) * 24 - MainCanvas.screenWidth;
        boolean noSplitY = origRenderY < baseRenderY || origRenderY <= ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) * 24 - MainCanvas.screenHeight;
        if (noSplitX) {
            if (noSplitY) {
                blitMapBuffer(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, 0 - origRenderX, 0 - origRenderY, graphics);
            } else {
                // splitY rows come from the bottom of the buffer and the rest from its top.
                int splitY = ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) * 24 - origRenderY;
                blitMapBuffer(0, 0, MainCanvas.screenWidth, splitY, 0 - origRenderX, 0 - origRenderY, graphics);
                blitMapBuffer(0, splitY, MainCanvas.screenWidth, MainCanvas.screenHeight - splitY, 0 - origRenderX, splitY, graphics);
            }
        } else if (noSplitY) {
            int splitX = ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) * 24 - origRenderX;
            blitMapBuffer(0, 0, splitX, MainCanvas.screenHeight, 0 - origRenderX, 0 - origRenderY, graphics);
            blitMapBuffer(splitX, 0, MainCanvas.screenWidth - splitX, MainCanvas.screenHeight, splitX, 0 - origRenderY, graphics);
        } else {
            // Straddling both edges needs four blits, one for each quadrant of the wrapped buffer.
            int splitX = ((MainCanvas.screenWidth + 24 - 1) / 24 + 1) * 24 - origRenderX;
            int splitY = ((MainCanvas.screenHeight + 24 - 1) / 24 + 1) * 24 - origRenderY;
            blitMapBuffer(0, 0, splitX, splitY, 0 - origRenderX, 0 - origRenderY, graphics);
            blitMapBuffer(splitX, 0, MainCanvas.screenWidth - splitX, splitY, splitX, 0 - origRenderY, graphics);
            blitMapBuffer(0, splitY, splitX, MainCanvas.screenHeight - splitY, 0 - origRenderX, splitY, graphics);
            blitMapBuffer(splitX, splitY, MainCanvas.screenWidth - splitX, MainCanvas.screenHeight - splitY, splitX, splitY, graphics);
        }
        // Overlay is drawn after the map so it stays on top.
        this.drawOverlay(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, graphics);
    }

    /**
     * Sets the flag that forces drawMap into a full rebuild and makes repaintCell skip work that
     * the rebuild would redo.
     */
    private void markDirty() {
        this.dirty3 = true;
    }

    /**
     * Re-renders one changed map cell into the buffer, but only when it lies inside the currently
     * buffered window and no full rebuild is pending.
     */
    private void repaintCell(int x, int y) {
        if (this.dirty3) {
            return;
        }
        if (x < firstCellX || x >= firstCellX + ((MainCanvas.screenWidth + 24 - 1) / 24 + 1)) {
            return;
        }
        if (y < firstCellY || y >= firstCellY + ((MainCanvas.screenHeight + 24 - 1) / 24 + 1)) {
            return;
        }
        this.renderTiles(x, y, 1, 1);
    }

    private void drawMarker(Graphics graphics) {
        // Visible only on map 0 with flag 34 set and the player within 8 cells of cell (153, 147)
        // on both axes.
        boolean visible = GameBase.state.mapId != 0 ? false : (GameBase.state.flags[34] ? 153 >= this.playerPos[0] - 8 && this.playerPos[0] + 8 >= 153 && 147 >= this.playerPos[1] - 8 && this.playerPos[1] + 8 >= 147 : false);
        if (visible) {
            int tileX = 153;
            int tileY = 147;
            // Folds the fixed cell into a map narrower or shorter than it, so the tile lookup
            // stays inside the map.
            if (this.mapWidth <= 153) {
                tileX = 153 - this.mapWidth;
            }
            if (tileX < 0) {
                tileX += this.mapWidth;
            }
            if (this.mapHeight <= 147) {
                tileY = 147 - this.mapHeight;
            }
            if (tileY < 0) {
                tileY += this.mapHeight;
            }
            // Screen position of map origin, shifted by the in-progress step; animFrame is in
            // sixteenths of a cell, so animFrame 8 with panX 1 adds 8 * 24 / 16 = 12 pixels.
            int renderX = (MainCanvas.screenWidth - 24 >> 1) - (this.playerPos[0] * 24 - this.animFrame * this.panX * 24 / 16);
            int renderY = (MainCanvas.screenHeight >> 1) - (this.playerPos[1] * 24 - this.animFrame * this.panY * 24 / 16);
            // Tiles sit 16 to a row in the tileset image, so tile value t comes from column t % 16
            // and row t / 16; the screen position is wrapped by one map size, and anchor 20 is
            // Graphics.TOP | LEFT.
            graphics.drawRegion(tileImages[GameBase.state.tilesetIndex], this.getTile(tileX, tileY) % 16 * 24, this.getTile(tileX, tileY) / 16 * 24, 24, 24, 0, (renderX += 153 * 24) < 0 ? renderX + this.mapWidth * 24 : renderX - (this.mapWidth * 24 <= renderX ? this.mapWidth * 24 : 0), ((renderY += 147 * 24) < 0 ? renderY + this.mapHeight * 24 : renderY - (this.mapHeight * 24 <= renderY ? this.mapHeight * 24 : 0)), 20);
        }
    }

    /**
     * True only on map 0 for tile values 55 to 60 inclusive.
     */
    private boolean isHazardTile(int x, int y) {
        if (GameBase.state.mapId == 0 && 55 <= this.getTile(x, y) && this.getTile(x, y) <= 60) {
            return true;
        }
        return false;
    }

    /**
     * Moves mode 0 to mode 1 and leaves any other mode untouched.
     */
    private static void setStateReady() {
        if (GameBase.state.moveMode == 0) {
            GameBase.state.moveMode = 1;
        }
    }

    /**
     * Draws the iconB sprite at state.vehiclePos, on map 0 with flag 16 set.
     */
    private void drawPlayer(Graphics graphics) {
        boolean visible = GameBase.state.mapId == 0 && GameBase.state.flags[16];
        if (visible) {
            int renderX = (MainCanvas.screenWidth - 24 >> 1) - this.playerPos[0] * 24;
            int renderY = (MainCanvas.screenHeight >> 1) - this.playerPos[1] * 24;
            int flip = MainCanvas.defaultFlip;
            int frame = GameBase.state.vehiclePos[2];
            // Outside mode 2 the sprite scrolls with the map, so it gets the step offset and no
            // flip; in mode 2 it stays with the player and switches to frames four higher while a
            // step is animating.
            if (GameBase.state.moveMode != 2) {
                flip = 0;
                renderX += this.animFrame * this.panX * 24 / 16;
                renderY += this.animFrame * this.panY * 24 / 16;
            } else if (this.animFrame != 0) {
                frame += 4;
            }
            renderX += GameBase.state.vehiclePos[0] * 24;
            // Shifts by one map width when the position falls beyond the screen's whole-tile width
            // or more than one tile off the left, so it appears across the map seam.
            renderX = MainCanvas.screenWidth / 24 * 24 < renderX ? renderX - this.mapWidth * 24 : (renderX < -24 ? renderX + this.mapWidth * 24 : renderX);
            renderY += GameBase.state.vehiclePos[1] * 24;
            renderY = MainCanvas.screenHeight / 24 * 24 < renderY ? renderY - this.mapHeight * 24 : (renderY < -24 ? renderY + this.mapHeight * 24 : renderY);
            // Not drawn while resting exactly on cell (153, 147); it still draws there mid-step.
            boolean hidden = GameBase.state.vehiclePos[0] == 153 && GameBase.state.vehiclePos[1] == 147 && this.animFrame == 0;
            if (!hidden) {
                iconB.drawFrame(graphics, frame, flip, renderX, renderY - 6);
            }
            this.lastDrawFlip = flip;
        }
    }

    /**
     * True only on map 0 with flag 16 set, when the vehicle is at (x, y) and vehicleAction is in 5
     * to 9 or 55 to 59.
     */
    private static boolean isAttackingAt(int x, int y) {
        if (GameBase.state.mapId != 0) {
            return false;
        }
        if (!GameBase.state.flags[16]) {
            return false;
        }
        if (GameBase.state.vehiclePos[0] == x && GameBase.state.vehiclePos[1] == y) {
            if (5 <= GameBase.state.vehicleAction && GameBase.state.vehicleAction <= 9) {
                return true;
            }
            if (55 <= GameBase.state.vehicleAction && GameBase.state.vehicleAction <= 59) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * From mode 0 it ties the player to the vehicle's position array and switches to mode 2;
     * otherwise it copies x, y and facing into savedPos.
     */
    private void startMove() {
        if (GameBase.state.moveMode == 0) {
            this.playerPos = GameBase.state.vehiclePos;
            GameBase.state.moveMode = 2;
            GameScreen2.tickAutoSelect();
        } else {
            GameBase.state.savedPos[0] = this.playerPos[0];
            GameBase.state.savedPos[1] = this.playerPos[1];
            GameBase.state.savedPos[2] = this.playerPos[2];
        }
    }

    /**
     * Positions the effect sprite at state.aircraftPos the same way the vehicle is placed; in mode
     * 3 it stays centred with the player instead of scrolling.
     */
    private void drawEffect(Graphics graphics) {
        if (GameScreen2.isFlag26Set()) {
            int baseX = (MainCanvas.screenWidth - 24 >> 1) - this.playerPos[0] * 24;
            int baseY = (MainCanvas.screenHeight >> 1) - this.playerPos[1] * 24;
            if (GameBase.state.moveMode != 3) {
                baseX += this.animFrame * this.panX * 24 / 16;
                baseY += this.animFrame * this.panY * 24 / 16;
            }
            baseX += GameBase.state.aircraftPos[0] * 24;
            baseX = MainCanvas.screenWidth / 24 * 24 < baseX ? baseX - this.mapWidth * 24 : (baseX < -24 ? baseX + this.mapWidth * 24 : baseX);
            baseY += GameBase.state.aircraftPos[1] * 24;
            baseY = MainCanvas.screenHeight / 24 * 24 < baseY ? baseY - this.mapHeight * 24 : (baseY < -24 ? baseY + this.mapHeight * 24 : baseY);
            // Index 0 picks the frame from the aircraft's stored facing; any other value is used
            // directly; effectTick rises by one each time it is drawn.
            if (this.effectImageIndex == 0) {
                effectSprite.drawFrame(graphics, GameBase.state.aircraftPos[2], this.effectTick, baseX, baseY);
            } else {
                effectSprite.drawFrame(graphics, this.effectImageIndex, this.effectTick, baseX, baseY);
            }
            ++this.effectTick;
        }
    }

    /**
     * On maps 28 to 33 or 39 to 43, standing on tile 4 sets hintCount to 1 or 4 respectively and
     * reports true.
     */
    private boolean checkTrapTile() {
        if (28 <= GameBase.state.mapId && GameBase.state.mapId <= 33) {
            if (4 == this.getTile(this.playerPos[0], this.playerPos[1])) {
                this.hintCount = 1;
                return true;
            }
        }
        if (39 <= GameBase.state.mapId && GameBase.state.mapId <= 43) {
            if (4 == this.getTile(this.playerPos[0], this.playerPos[1])) {
                this.hintCount = 4;
                return true;
            }
        }
        return false;
    }

    /**
     * Only in mode 7 and for key codes 119 to 122; it finds the cell in front of the player and
     * checks that an entry there has tile type 27.
     */
    private boolean isFacingDoor() {
        if (this.currentMode == 7) {
            if (this.lastKeyCode == 122 || this.lastKeyCode == 121 || this.lastKeyCode == 120 || this.lastKeyCode == 119) {
                int targetX = this.playerPos[0];
                int targetY = this.playerPos[1];
                // Facing 0 looks at y + 1, 2 at y - 1, 1 at x - 1 and 3 at x + 1.
                if (this.playerPos[2] == 0) {
                    ++targetY;
                }
                if (this.playerPos[2] == 2) {
                    --targetY;
                }
                if (this.playerPos[2] == 1) {
                    --targetX;
                }
                if (this.playerPos[2] == 3) {
                    ++targetX;
                }
                // findIndex returns -1 when no entry sits on that cell, which counts as not facing
                // a door.
                int idx = this.findIndex(targetX, targetY);
                return idx != -1 && this.tileTypes[idx] == 27;
            }
        }
        return false;
    }

    /**
     * The first call loads sprite 26, sets paused so drawSpriteEffect will draw it, and returns
     * false; later calls count doorTimer up and return true once it passes 6, on the seventh call
     * after setup.
     */
    private boolean updateDoorSequence() {
        switch (this.animCounter) {
            case 0: {
                this.currentSprite = GameBase.loadSprite(26);
                this.doorTimer = 0;
                this.paused = true;
                this.animCounter = 1;
                break;
            }
            case 1: {
                ++this.doorTimer;
                if (this.doorTimer > 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws only for entry 0, and only while it is active, of tile type 27, and a door sequence
     * has set paused and loaded the sprite.
     */
    private void drawSpriteEffect(Graphics graphics) {
        if (this.activeFlags.length == 0) {
            return;
        }
        if (!this.paused) {
            return;
        }
        if (this.currentSprite != null && this.activeFlags[0] != 0 && this.tileTypes[0] == 27) {
            // Picks a per-map transform and resets it to -1 after drawing so the setting does not
            // leak into other draws of the same sprite.
            switch (GameBase.state.mapId) {
                case 5: {
                    this.currentSprite.transform = 2;
                    break;
                }
                case 10: {
                    this.currentSprite.transform = 3;
                    break;
                }
                case 33: {
                    this.currentSprite.transform = 1;
                    break;
                }
                case 63: {
                    this.currentSprite.transform = 0;
                    break;
                }
                default: {
                    this.currentSprite.transform = -1;
                }
            }
            // Centre of the player's cell in screen pixels, including the step offset, then moved
            // by entry 0's cell offsets.
            int posX = (MainCanvas.screenWidth - 24 >> 1) - this.playerPos[0] * 24 + this.animFrame * this.panX * 24 / 16 + 12;
            int posY = (MainCanvas.screenHeight >> 1) - this.playerPos[1] * 24 + this.animFrame * this.panY * 24 / 16 + 12;
            // Shows doorTimer as the frame for 0 to 3, then holds frame 4, so doorTimer 5 still
            // draws frame 4.
            if (this.doorTimer < 4) {
                this.currentSprite.drawFrame(graphics, 3, this.doorTimer, posX + this.effectOffsetsX[0] * 24, posY + this.effectOffsetsY[0] * 24);
            } else {
                this.currentSprite.drawFrame(graphics, 3, 4, posX + this.effectOffsetsX[0] * 24, posY + this.effectOffsetsY[0] * 24);
            }
            this.currentSprite.transform = -1;
        }
    }

    /**
     * layoutType 0 keeps retrying until action 4 is accepted, plays sound 14 and moves to 1; state
     * 1 waits for the action slot to free, returns true once and parks in 2. Nothing here sets
     * layoutType back to 0, so a new run needs it reset.
     */
    private boolean updateUseSequence() {
        switch (this.layoutType) {
            case 0: {
                if (this.tryStartAction(4)) {
                    GameBase.playSound(14);
                    this.layoutType = 1;
                }
                return false;
            }
            case 1: {
                if (!this.isBusy2()) {
                    this.layoutType = 2;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Same three-state flow as updateUseSequence, claiming action 5.
     */
    private boolean updateToolSequence() {
        switch (this.layoutType) {
            case 0: {
                if (this.tryStartAction(5)) {
                    GameBase.playSound(14);
                    this.layoutType = 1;
                }
                return false;
            }
            case 1: {
                if (!this.isBusy2()) {
                    this.layoutType = 2;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Target (0, 0) means the player's own cell centre, (255, 255) one cell right and two up,
     * anything else a map cell relative to the player; on a 240 by 320 screen the player case is
     * (120, 172).
     */
    private void updateCameraTarget() {
        if (this.targetX == 0 && this.targetY == 0) {
            this.cameraX = (MainCanvas.screenWidth - 24 >> 1) + 12;
            this.cameraY = (MainCanvas.screenHeight >> 1) + 12;
        } else if (this.targetX == 255 && this.targetY == 255) {
            this.cameraX = (MainCanvas.screenWidth - 24 >> 1) + 12 + 24;
            this.cameraY = (MainCanvas.screenHeight >> 1) + 12 - 48;
        } else {
            this.cameraX = (MainCanvas.screenWidth - 24 >> 1) + 12 + (this.targetX - this.playerPos[0]) * 24;
            this.cameraY = (MainCanvas.screenHeight >> 1) + 12 + (this.targetY - this.playerPos[1]) * 24;
        }
        // Mode 3 raises the point by 60 pixels.
        if (GameBase.state.moveMode == 3) {
            this.cameraY -= 60;
        }
    }

    /**
     * Once action 7 is accepted it takes four values from successive readUnsignedByte calls, in
     * the order sound, argument, target x and target y, aims the camera and plays that sound.
     */
    private boolean updateTeleportSequence() {
        switch (this.layoutType) {
            case 0: {
                if (this.tryStartAction(7)) {
                    this.actionId = this.readUnsignedByte();
                    this.actionArg = this.readUnsignedByte();
                    this.targetX = this.readUnsignedByte();
                    this.targetY = this.readUnsignedByte();
                    this.updateCameraTarget();
                    GameBase.playSound(this.actionId);
                    this.layoutType = 1;
                }
                return false;
            }
            case 1: {
                if (!this.isBusy2()) {
                    this.layoutType = 2;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Same flow with action 6 and no sound.
     */
    private boolean updateRestSequence() {
        switch (this.layoutType) {
            case 0: {
                if (this.tryStartAction(6)) {
                    this.layoutType = 1;
                }
                return false;
            }
            case 1: {
                if (!this.isBusy2()) {
                    this.layoutType = 2;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private boolean updateRandomSequence() {
        switch (this.layoutType) {
            case 0: {
                if (this.tryStartAction(1)) {
                    // Java evaluates arguments left to right, so the three bytes reach
                    // decodeCommand in read order.
                    this.hintCount = GameBase.decodeCommand(this.readUnsignedByte(), this.readUnsignedByte(), this.readUnsignedByte());
                    this.layoutType = 1;
                }
                return false;
            }
            case 1: {
                if (!this.isBusy2()) {
                    this.layoutType = 2;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Idle slot 0 accepts any action; slot 1 gives way only to 1, 2 or 3, slot 8 only to 8, 2 or
     * 3, and any other running action refuses. Acceptance always restarts actionStep at 0.
     */
    private boolean tryStartAction(int action) {
        switch (this.actionState) {
            case 0: {
                this.actionState = action;
                this.actionStep = 0;
                return true;
            }
            case 1: {
                if (action == 1 || action == 3 || action == 2) {
                    this.actionState = action;
                    this.actionStep = 0;
                    return true;
                }
                return false;
            }
            case 8: {
                if (action == 8 || action == 3 || action == 2) {
                    this.actionState = action;
                    this.actionStep = 0;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * States 0, 1 and 8 count as free, matching the states tryStartAction can replace, so the
     * sequences above advance only once the action they started has ended or dropped into one of
     * these.
     */
    private boolean isBusy2() {
        if (this.actionState == 0 || this.actionState == 1 || this.actionState == 8) {
            return false;
        }
        return true;
    }

    private boolean isInAction(int action) {
        if (this.actionState == action) {
            return true;
        }
        return false;
    }
}

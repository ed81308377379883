/*
 * Draws a scrollable overview map in which each map cell becomes a solid-colour square, drawn into
 * a ring buffer (graphics BitMask.screenBuffer, sized from BitMask.screenImage). Markers, a
 * blinking cursor and edge arrows are painted over it. The zoom index sets pixels per cell:
 * applyZoom derives the cell stride and buffer sizes, updateViewOffsets turns the pan cell into a
 * pixel viewport, and computeEdgeFlags records which directions can still scroll within a
 * three-cell margin around the map. handleInput works across two calls: one reads a key and
 * changes zoom or pan, and the next shifts the ring by the cells the view moved, redrawing only
 * the exposed strips or, failing that, the whole buffer. A separate path fills a square image with
 * 24-pixel tiles from a tile sheet, with optional wrapping of tile coordinates on either axis.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ---- map viewport and rendering ------------------------------------------
// Overview map: zoom levels, scrolling, markers and tile-buffer rendering.
public final class GameScreen2 extends GameBase {

    // Marker positions: {x, y} per entry
    private static short[][] shortTable;

    private int mapChecksum;

    // Map dimensions in cells
    private int mapWidth;
    /**
     * Bounds checks treat cells 0..mapWidth-1 and 0..mapHeight-1 as the map; the view may show up
     * to three cells past each edge.
     */
    private int mapHeight;

    private byte[] buffer;
    private long[] cellStamps;
    private static int cachedKey;
    private static int cachedSeedA, cachedSeedB;
    private static int fixedTeamSizes;
    private static byte[] defaultTiles;

    private int watchTimer;
    private int pulseState;
    private int movePending;

    /**
     * Two tile sheets, chosen by state.tileSet in drawTileImage; each is indexed as 16 tiles of
     * 24×24 pixels per row.
     */
    private static Image[] tileSetImages = new Image[2];
    private static Menu activeRenderer;

    // Zoom level state
    private static int[] ZOOM_LEVELS = {2, 4, 8, 12, 16};
    private int panX = 0, panY = 0;   // map cell at the view centre
    /**
     * Index into ZOOM_LEVELS; each level is four times the pixels per map cell, so level 2 packs
     * two map cells into a pixel and level 16 draws a cell four pixels wide.
     */
    private int zoomIndex = 0;
    private int currentZoomLevel = 4; // 2, 4, 8, 12, or 16
    private int cellDivisor = 1;      // cellDivisor = max(1, 4/zoom) — cell stride in logical cells
    private int tileSize = 1;         // pixels per logical cell in screen image

    // Viewport (viewLeftTile/viewTopTile = top-left corner; viewPixelX/viewPixelY = top-left in zoomed pixels)
    private int viewPixelX, viewPixelY;
    /**
     * Map cell at the top-left, converted back from viewPixelX/viewPixelY with truncating
     * division.
     */
    private int viewLeftTile, viewTopTile;
    /**
     * Cells the screen spans at this zoom, plus one for a partly visible cell.
     */
    private int viewTileWidth, viewTileHeight;

    // Edge flags: bit0=can scroll left, bit1=can scroll right, bit2=can scroll up, bit3=can scroll down
    private byte edgeFlags;

    // Scroll ring buffer
    private int bufferPixelWidth, bufferPixelHeight;
    private int spareCellsX, spareCellsY; // buffer cells beyond those the screen shows
    /**
     * Pixel size of the ring buffer, rounded down to whole tileSize cells; redrawBufferRegion
     * wraps at these bounds.
     */
    private int bufferWidth, bufferHeight;
    /**
     * Buffer cell, in tileSize units of zoomed pixels, held at the ring slot given by
     * cellOffsetX/cellOffsetY; scrolling moves the origin and the offset together.
     */
    private int bufferOriginX, bufferOriginY;
    /**
     * Ring slot of the origin cell, kept in 0..bufferPixelWidth-1 and 0..bufferPixelHeight-1, so a
     * cell's slot is (cell - origin + offset) mod size.
     */
    private int cellOffsetX, cellOffsetY;
    /**
     * Together with lastViewX/lastViewY this gives the ring offset in drawWrappedTiles: a tile
     * lands in slot (tile + lastView - firstCell) mod buffer tiles.
     */
    private static int firstCellX, firstCellY;
    private static int lastViewX, lastViewY;
    private static int prevCols, prevRows;
    static boolean dirty;
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    /**
     * Period of tile coordinates when wrapping is on, and the bound past which drawTileImage
     * substitutes the empty tile; resetWrap sets both to the map size.
     */
    private static int wrapWidth, wrapHeight;
    private static boolean wrapHorizontal = false;
    private static boolean wrapVertical = false;

    private boolean ready = false;   // overview buffer is up to date
    /**
     * Set when a key changed zoom or pan, so the next handleInput call applies the move to the
     * buffer instead of reading keys again.
     */
    private boolean keyHandled = false;

    // -------------------------------------------------------------------------
    // Map viewport
    // -------------------------------------------------------------------------

    // Rebuilds the whole overview buffer: reset, then four vertical strips.
    private void rebuildMapBuffer() {
        // Step 0 resets the view and aligns the ring to it. Steps 1 to 3 draw strips a quarter of
        // the buffer wide, and step 4 draws the remainder so rounding leaves no blank columns:
        // with bufferPixelWidth 10 the strips start at origin +0, +2, +4 (width 2) and +6 (width
        // 4). Step 5 marks the buffer ready, and every step runs within this one call.
        int step = 0;
        boolean done = false;
        while (!done) {
            int stripWidth = bufferPixelWidth / 4;
            int stripX = bufferOriginX + (step - 1) * stripWidth;
            if (step == 0) {
                resetView();
                // The origin depends on the viewPixelX that resetView has just computed; offsets
                // of 0 put the origin cell in the ring's top-left slot.
                bufferOriginX = viewPixelX / tileSize;
                bufferOriginY = viewPixelY / tileSize;
                cellOffsetX = 0;
                cellOffsetY = 0;
            } else if (step < 4) {
                redrawBufferRegion(stripX, bufferOriginY, stripWidth, bufferPixelHeight);
            } else if (step != 4) {
                ready = true;
                done = true;
            } else {
                redrawBufferRegion(stripX, bufferOriginY, bufferPixelWidth - stripWidth * 3, bufferPixelHeight);
            }
            step++;
        }
    }

    /**
     * Centres on the unit position in mode 2, otherwise on pos, then clamps so at most three cells
     * past any map edge show; on an axis where the view covers the map plus that margin, the map
     * is centred instead.
     */
    private void recenterView() {
        applyZoom();
        // Determine center marker: mode 2 uses unitPos[], else use pos[]
        int cx, cy;
        switch (state.mode) {
            case 2:
                cx = state.unitPos[0];
                cy = state.unitPos[1];
                break;
            default:
                cx = state.pos[0];
                cy = state.pos[1];
                break;
        }
        // Compute visible tiles at this zoom
        int visTilesX = 1 + ((BitMask.screenWidth << 2) + currentZoomLevel - 1) / currentZoomLevel;
        int visTilesY = 1 + ((BitMask.screenHeight << 2) + currentZoomLevel - 1) / currentZoomLevel;
        viewTileWidth = visTilesX;
        viewTileHeight = visTilesY;
        // If map fits in viewport, centre it
        if (visTilesX >= mapWidth + 6) {
            panX = mapWidth / 2;
        } else {
            panX = cx;
            // viewLeftTile must be recomputed from the new panX before the clamp reads it.
            updateViewOffsets();
            int dx = 0;
            // Shifts the pan so the left edge sits at -3 or the right edge at mapWidth+3; with
            // mapWidth 200, 121 visible and viewLeftTile 100 the right edge is 221 > 203, so panX
            // moves by -18.
            if (viewLeftTile < -3) dx = -3 - viewLeftTile;
            else if (viewLeftTile + visTilesX > mapWidth + 3) dx = (mapWidth + 3) - (viewLeftTile + visTilesX);
            panX += dx;
        }
        if (visTilesY >= mapHeight + 6) {
            panY = mapHeight / 2;
        } else {
            panY = cy;
            updateViewOffsets();
            int dy = 0;
            if (viewTopTile < -3) dy = -3 - viewTopTile;
            else if (viewTopTile + visTilesY > mapHeight + 3) dy = (mapHeight + 3) - (viewTopTile + visTilesY);
            panY += dy;
        }
        // The final offsets reflect both clamped pans, and the edge flags then show which ways can
        // still scroll.
        updateViewOffsets();
        computeEdgeFlags();
    }

    /**
     * Recomputes the zoom-derived sizes, the viewport and the edge flags from the current pan and
     * zoom without moving the pan.
     */
    private void resetView() {
        applyZoom();
        updateViewOffsets();
        computeEdgeFlags();
    }

    /**
     * Zoom 2 samples every second map cell per pixel (cellDivisor 2); zoom 4 is one cell per
     * pixel; zooms 8, 12 and 16 keep every cell and widen it to 2, 3 or 4 pixels (tileSize).
     */
    private void applyZoom() {
        currentZoomLevel = ZOOM_LEVELS[zoomIndex];
        cellDivisor = 1;
        tileSize = 1;
        if (currentZoomLevel <= 4) {
            cellDivisor = 4 / currentZoomLevel;
        } else {
            tileSize = currentZoomLevel >> 2;
        }
        viewTileWidth = 1 + ((BitMask.screenWidth << 2) + currentZoomLevel - 1) / currentZoomLevel;
        viewTileHeight = 1 + ((BitMask.screenHeight << 2) + currentZoomLevel - 1) / currentZoomLevel;
        // Recompute buffer dimensions
        bufferWidth = BitMask.screenImage.getWidth();
        bufferHeight = BitMask.screenImage.getHeight();
        // Buffer size in cells; the spare cells are those beyond what covers the screen, rounded
        // up. A 256-wide image at tileSize 3 gives 85 cells, a 240-pixel screen needs 80, so 5 are
        // spare and bufferWidth becomes 255.
        bufferPixelWidth = bufferWidth / tileSize;
        bufferPixelHeight = bufferHeight / tileSize;
        spareCellsX = bufferPixelWidth - (BitMask.screenWidth + tileSize - 1) / tileSize;
        spareCellsY = bufferPixelHeight - (BitMask.screenHeight + tileSize - 1) / tileSize;
        bufferWidth = bufferPixelWidth * tileSize;
        bufferHeight = bufferPixelHeight * tileSize;
    }

    /**
     * Converts the pan cell to the zoomed pixel at the screen's top-left, then back to a map cell;
     * panX 100 at zoom 8 on a 240-pixel screen gives viewPixelX 200 - 120 = 80 and viewLeftTile
     * 320 / 8 = 40. Division truncates toward zero, so negative values round up.
     */
    private void updateViewOffsets() {
        viewPixelX = (panX * currentZoomLevel >> 2) - (0 + BitMask.screenWidth / 2);
        viewPixelY = (panY * currentZoomLevel >> 2) - (0 + BitMask.screenHeight / 2);
        viewLeftTile = (viewPixelX << 2) / currentZoomLevel;
        viewTopTile = (viewPixelY << 2) / currentZoomLevel;
    }

    /**
     * A direction may scroll while the view stays inside the three-cell margin around the map,
     * which is the same -3 and +3 bound recenterView clamps to.
     */
    private void computeEdgeFlags() {
        edgeFlags = 0;
        if (viewLeftTile > -3) edgeFlags |= 1;
        if (viewLeftTile + viewTileWidth < mapWidth + 3) edgeFlags |= 2;
        if (viewTopTile > -3) edgeFlags |= 4;
        if (viewTopTile + viewTileHeight < mapHeight + 3) edgeFlags |= 8;
    }

    // -------------------------------------------------------------------------
    // Input
    // -------------------------------------------------------------------------

    private void handleInput() {
        // First phase: a key is read only while the buffer is current and no move is waiting. A
        // zoom change clears ready, so the next call redraws fully; a scroll keeps ready, so the
        // next call can shift the ring. Each scroll moves 6 × cellDivisor map cells, which is 3
        // pixels at zoom 2. A direction whose edge flag is clear uses up the key without moving.
        // With no key, keyHandled is cleared and nothing else changes.
        if (!keyHandled && ready) {
            keyHandled = true;
            if (BitMask.isHeld(4096L, 4096L)) {
                // Zoom in
                if (zoomIndex < ZOOM_LEVELS.length - 1) {
                    ready = false;
                    zoomIndex++;
                }
            } else if (BitMask.isHeld(1L, 1L)) {
                // Zoom out
                zoomIndex--;
                // Going from index 1 to 0 clears ready; going below 0 keeps ready and only clamps.
                // In both cases reaching the lowest zoom recentres on the cursor.
                if (zoomIndex >= 0) ready = false;
                if (zoomIndex <= 0) {
                    zoomIndex = 0;
                    recenterView();
                }
            } else if (BitMask.isAnyHeld(262400L, 262160L)) {
                // Scroll down
                if ((edgeFlags & 8) != 0) panY += cellDivisor * 6;
            } else if (BitMask.isAnyHeld(131076L, 131136L)) {
                // Scroll up
                if ((edgeFlags & 4) != 0) panY -= cellDivisor * 6;
            } else if (BitMask.isAnyHeld(32784L, 32772L)) {
                // Scroll left
                if ((edgeFlags & 1) != 0) panX -= cellDivisor * 6;
            } else if (BitMask.isAnyHeld(65600L, 65792L)) {
                // Scroll right
                if ((edgeFlags & 2) != 0) panX += cellDivisor * 6;
            } else {
                keyHandled = false;
            }
            if (!ready) moveCursor(-1, -1);
            return;
        }
        // Second phase: the viewport is recomputed from the new pan, then the ring moves by whole
        // cells on each axis.
        resetView();
        // Scroll the ring buffer by the cells the view moved, or redraw it whole
        boolean needsFullRefresh = !ready;
        if (!needsFullRefresh) {
            // Pixel offset of the view inside the buffer; it stays valid from 0 up to the buffer's
            // pixel width minus the screen width.
            int deltaPixels = viewPixelX - bufferOriginX * tileSize;
            int i;
            if (deltaPixels < 0) {
                i = -deltaPixels;
                // Rounding up covers the whole exposed sliver; the new leftmost columns go into
                // the ring slots just before the old origin's slot.
                int tilesLeft = (i + tileSize - 1) / tileSize;
                // A jump of a full buffer or more invalidates every slot, so it falls through to a
                // full redraw.
                if (tilesLeft >= bufferPixelWidth) { needsFullRefresh = true; }
                else {
                    bufferOriginX -= tilesLeft;
                    cellOffsetX -= tilesLeft;
                    if (cellOffsetX < 0) cellOffsetX += bufferPixelWidth;
                    redrawBufferRegion(bufferOriginX, bufferOriginY, tilesLeft, bufferPixelHeight);
                }
            } else if (deltaPixels > bufferPixelWidth * tileSize - BitMask.screenWidth) {
                // Shifts only by the overshoot past the spare columns. With tileSize 2, 128 cells,
                // a 240-pixel screen and 8 spare, a delta of 28 exceeds 256 - 240 = 16, so i = 12
                // and 6 cells shift, leaving a delta of exactly 16.
                i = deltaPixels - spareCellsX * tileSize;
                int tilesRight = (i + (tileSize - 1)) / tileSize;
                if (tilesRight >= bufferPixelWidth) { needsFullRefresh = true; }
                else {
                    bufferOriginX += tilesRight;
                    cellOffsetX += tilesRight;
                    if (cellOffsetX >= bufferPixelWidth) cellOffsetX -= bufferPixelWidth;
                    // The exposed columns are the last tilesRight of the shifted buffer, which
                    // take the slots the old leftmost columns held.
                    redrawBufferRegion(bufferOriginX + bufferPixelWidth - tilesRight, bufferOriginY, tilesRight, bufferPixelHeight);
                }
            }
        }
        if (!needsFullRefresh) {
            // Rows are shifted the same way after the horizontal pass, so the vertical strips use
            // the updated bufferOriginX.
            int deltaPixels = viewPixelY - bufferOriginY * tileSize;
            int i;
            if (deltaPixels < 0) {
                i = -deltaPixels;
                int tilesUp = (i + tileSize - 1) / tileSize;
                if (tilesUp >= bufferPixelHeight) { needsFullRefresh = true; }
                else {
                    bufferOriginY -= tilesUp;
                    cellOffsetY -= tilesUp;
                    if (cellOffsetY < 0) cellOffsetY += bufferPixelHeight;
                    redrawBufferRegion(bufferOriginX, bufferOriginY, bufferPixelWidth, tilesUp);
                }
            } else if (deltaPixels > bufferPixelHeight * tileSize - BitMask.screenHeight) {
                i = deltaPixels - spareCellsY * tileSize;
                int tilesDown = (i + (tileSize - 1)) / tileSize;
                if (tilesDown >= bufferPixelHeight) { needsFullRefresh = true; }
                else {
                    bufferOriginY += tilesDown;
                    cellOffsetY += tilesDown;
                    if (cellOffsetY >= bufferPixelHeight) cellOffsetY -= bufferPixelHeight;
                    redrawBufferRegion(bufferOriginX, bufferOriginY + bufferPixelHeight - tilesDown, bufferPixelWidth, tilesDown);
                }
            }
        }
        if (needsFullRefresh) {
            // A full redraw re-anchors the ring at the view, with the origin cell in slot 0.
            bufferOriginX = viewPixelX / tileSize;
            bufferOriginY = viewPixelY / tileSize;
            cellOffsetX = 0;
            cellOffsetY = 0;
            redrawBufferRegion(bufferOriginX, bufferOriginY, bufferPixelWidth, bufferPixelHeight);
        }
        // The buffer now matches the view, and keys are read again on the next call.
        ready = true;
        keyHandled = false;
        moveCursor(223, 150);
    }

    // -------------------------------------------------------------------------
    // Player cursor overlay
    // -------------------------------------------------------------------------

    private void paintMarkers(Graphics g) {
        // Markers use the same zoom scaling as viewPixelX, and each is drawn as a one-pixel frame
        // around a coloured square tileSize pixels wide.
        g.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
        // Draw fixed map markers
        int markerSize = tileSize + 2;

        for (int i = 0; i < shortTable.length; i++) {
            int px = (shortTable[i][0] * currentZoomLevel >> 2) - viewPixelX;
            int py = (shortTable[i][1] * currentZoomLevel >> 2) - viewPixelY;
            int color, fill;
            // The first 9 entries get a white frame with magenta fill; later entries get a black
            // frame with yellow fill.
            if (i < 9) { color = 0xFFFFFF; fill = 0xFF00FF; }
            else { color = 0; fill = 0xFFFF00; }
            g.setColor(color);
            g.fillRect(px - 1, py - 1, markerSize, markerSize);
            g.setColor(fill);
            g.fillRect(px, py, markerSize - 2, markerSize - 2);
        }

        g.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
        g.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
        // Draw cursor crosshair (pulsing)
        g.setColor(0xFFFFFF);
        // Blinks black for ticks 0-2 of every six and white for ticks 3-5.
        if (BitMask.frameTick % 6 < 3) g.setColor(0);
        // Determine cursor screen position
        int cx, cy;
        switch (state.mode) {
            case 2:
                cx = state.unitPos[0];
                cy = state.unitPos[1];
                break;
            default:
                cx = state.pos[0];
                cy = state.pos[1];
                break;
        }
        // Turns the cell offset from the top-left view cell into pixels: at zoom 8, cell 45 with
        // viewLeftTile 40 lands at (5 × 8) >> 2 = 10.
        int screenX = ((cx - viewLeftTile) * currentZoomLevel) >> 2;
        int screenY = ((cy - viewTopTile) * currentZoomLevel) >> 2;
        // Eight 1×3 and 3×1 bars form a pair of lines on each side of the centre on both axes,
        // leaving the centre pixel unpainted.
        g.fillRect(screenX - 1, screenY - 3, 1, 3);
        g.fillRect(screenX - 1, screenY + 1, 1, 3);
        g.fillRect(screenX + 1, screenY - 3, 1, 3);
        g.fillRect(screenX + 1, screenY + 1, 1, 3);
        g.fillRect(screenX - 3, screenY - 1, 3, 1);
        g.fillRect(screenX + 1, screenY - 1, 3, 1);
        g.fillRect(screenX - 3, screenY + 1, 3, 1);
        g.fillRect(screenX + 1, screenY + 1, 3, 1);

        // Draw unit position dot if flag 16 is set
        int ux = state.unitPos[0];
        int uy = state.unitPos[1];
        int ux2 = ((ux - viewLeftTile) * currentZoomLevel) >> 2;
        int uy2 = ((uy - viewTopTile) * currentZoomLevel) >> 2;
        if (state.flags[16]) {
            g.setColor(0xFFFFFF);
            if (BitMask.frameTick % 6 < 3) g.setColor(0xFF0000);
            g.fillRect(ux2 - 1, uy2 - 1, 3, 3);
        }

        // Draw second cursor if flag 26 is set
        int cx2x = state.cursor2Pos[0];
        int cx2y = state.cursor2Pos[1];
        int ccx = ((cx2x - viewLeftTile) * currentZoomLevel) >> 2;
        int ccy = ((cx2y - viewTopTile) * currentZoomLevel) >> 2;
        // The second cursor is the same 3×3 dot, alternating white and blue.
        if (state.flags[26]) {
            g.setColor(0xFFFFFF);
            if (BitMask.frameTick % 6 < 3) g.setColor(0xFF);
            g.fillRect(ccx - 1, ccy - 1, 3, 3);
        }

        // Draw scroll hints (arrows towards the directions that can still scroll)
        int pulse = BitMask.frameTick % 10;
        // Folds 0..9 into 0,1,2,3,4,4,3,2,1,0, so the arrows drift up to 4 pixels inward and back.
        if (pulse > 4) pulse = 9 - pulse; // 0,1,2,3,4 triangle wave

        if (edgeFlags != 0) {
            // Each arrow sits 5 pixels in from its edge and is centred on the other axis.
            if ((edgeFlags & 2) != 0) {
                // right arrow
                sprites.drawSprite(g, 23, 0 - pulse + BitMask.screenWidth - 5 - sprites.spriteSize(16), 0 + BitMask.screenHeight / 2, 0, false);
            }
            if ((edgeFlags & 1) != 0) {
                // left arrow
                sprites.drawSprite(g, 22, pulse + 5, 0 + BitMask.screenHeight / 2, 0, false);
            }
            if ((edgeFlags & 4) != 0) {
                // up arrow
                sprites.drawSprite(g, 16, 0 + BitMask.screenWidth / 2, pulse + 5, 0, false);
            }
            if ((edgeFlags & 8) != 0) {
                // down arrow
                sprites.drawSprite(g, 15, 0 + BitMask.screenWidth / 2, 0 - pulse + BitMask.screenHeight - 5 - sprites.spriteSize(15), 0, false);
            }
        }
        g.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
    }

    // -------------------------------------------------------------------------
    // Overview map buffer: one coloured cell per map cell
    // -------------------------------------------------------------------------
    private static void drawClippedImage(int x, int y, int w, int h, int srcX, int srcY, Graphics g) {
        // Draws BitMask.screenImage with its top-left at (srcX, srcY), so only the part under the
        // clip shows; a height of zero or less draws nothing.
        if (h <= 0) return;
        g.setClip(x, y, w, h);
        g.drawImage(BitMask.screenImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Splits a fill at one screen width and one screen height from (x, y) into up to four
     * rectangles that together cover the same w×h area.
     */
    private static void fillWrappedRect(Graphics g, int x, int y, int w, int h) {
        if (w <= BitMask.screenWidth) {
            if (h <= BitMask.screenHeight) {
                g.fillRect(x, y, w, h);
            } else {
                g.fillRect(x, y, w, BitMask.screenHeight);
                g.fillRect(x, y + BitMask.screenHeight, w, h - BitMask.screenHeight);
            }
        } else {
            if (h <= BitMask.screenHeight) {
                g.fillRect(x, y, BitMask.screenWidth, h);
                g.fillRect(x + BitMask.screenWidth, y, w - BitMask.screenWidth, h);
            } else {
                g.fillRect(x, y, BitMask.screenWidth, BitMask.screenHeight);
                g.fillRect(x + BitMask.screenWidth, y, w - BitMask.screenWidth, BitMask.screenHeight);
                g.fillRect(x, y + BitMask.screenHeight, BitMask.screenWidth, h - BitMask.screenHeight);
                g.fillRect(x + BitMask.screenWidth, y + BitMask.screenHeight, w - BitMask.screenWidth, h - BitMask.screenHeight);
            }
        }
    }

    /**
     * Arguments are in buffer cells, where a map cell is the buffer cell times cellDivisor; empty
     * ranges return early.
     */
    private void redrawBufferRegion(int tileXStart, int tileYStart, int tileXCount, int tileYCount) {
        Graphics g = BitMask.screenBuffer;
        int tileXEnd = tileXStart + tileXCount;
        int tileYEnd = tileYStart + tileYCount;
        if (tileXStart >= tileXEnd || tileYStart >= tileYEnd) return;

        // Ring slot of the first cell: with origin 50, offset 10 and width 128, cell 60 maps to
        // (60 + 10 - 50) % 128 = 20, so drawing starts at pixel 20 × tileSize.
        int i = (tileXStart + (cellOffsetX - bufferOriginX)) % bufferPixelWidth;
        int startX = i * tileSize;
        i = (tileYStart + (cellOffsetY - bufferOriginY)) % bufferPixelHeight;
        int startY = i * tileSize;
        g.setClip(0, 0, bufferWidth, bufferHeight);

        // Clear the region to blue, split where it wraps around the buffer
        int endX = startX + tileXCount * tileSize;
        int endY = startY + tileYCount * tileSize;
        g.setColor(0xFF);
        if (endX <= bufferWidth) {
            if (endY <= bufferHeight) {
                fillWrappedRect(g, startX, startY, endX - startX, endY - startY);
            } else {
                fillWrappedRect(g, startX, startY, endX - startX, bufferHeight - startY);
                fillWrappedRect(g, startX, 0, endX - startX, endY - bufferHeight);
            }
        } else {
            if (endY <= bufferHeight) {
                fillWrappedRect(g, startX, startY, bufferWidth - startX, endY - startY);
                fillWrappedRect(g, 0, startY, endX - bufferWidth, endY - startY);
            } else {
                fillWrappedRect(g, startX, startY, bufferWidth - startX, bufferHeight - startY);
                fillWrappedRect(g, 0, startY, endX - bufferWidth, bufferHeight - startY);
                fillWrappedRect(g, startX, 0, bufferWidth - startX, endY - bufferHeight);
                fillWrappedRect(g, 0, 0, endX - bufferWidth, endY - bufferHeight);
            }
        }

        // Draw colored cells for all tiles
        if (tileXCount == 1) {
            int y = startY;
            for (int ty = tileYStart; ty < tileYEnd; ty++) {
                if (y >= bufferHeight) y -= bufferHeight;
                drawTerrainCell(g, tileXStart * cellDivisor, ty * cellDivisor, startX, y);
                y += tileSize;
            }
        } else if (tileYCount == 1) {
            int x = startX;
            for (int tx = tileXStart; tx < tileXEnd; tx++) {
                if (x >= bufferWidth) x -= bufferWidth;
                drawTerrainCell(g, tx * cellDivisor, tileYStart * cellDivisor, x, startY);
                x += tileSize;
            }
        } else {
            int x = startX;
            for (int tx = tileXStart; tx < tileXEnd; tx++) {
                if (x >= bufferWidth) x -= bufferWidth;
                int y = startY;
                for (int ty = tileYStart; ty < tileYEnd; ty++) {
                    if (y >= bufferHeight) y -= bufferHeight;
                    drawTerrainCell(g, tx * cellDivisor, ty * cellDivisor, x, y);
                    y += tileSize;
                }
                x += tileSize;
            }
        }
    }

    /**
     * Cells off the map are skipped. Each tile ID range maps to a colour; as a signed byte, any
     * negative ID falls in the first range. IDs 34-54 and 75 and above share one colour.
     */
    private void drawTerrainCell(Graphics g, int tileX, int tileY, int screenX, int screenY) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) return;
        byte tileId = getTile(tileX, tileY);
        int color;
        if (tileId <= 14) {
            color = 0x3FA93F;
        } else if (15 <= tileId && tileId <= 23) {
            color = 0x206E30;
        } else if (24 <= tileId && tileId <= 28) {
            color = 0x9FBFBF;
        } else if (29 <= tileId && tileId <= 33) {
            color = 0xFFC762;
        } else if (34 <= tileId && tileId <= 54) {
            color = 0xF0F0F0;
        } else if (55 <= tileId && tileId <= 60) {
            color = 0x42C7FF;
        } else if (66 <= tileId && tileId <= 74) {
            color = 0xC77F3F;
        } else if (75 <= tileId) {
            color = 0xF0F0F0;
        } else {
            // 61-65: drawn only where a neighbouring tile lies outside 61-65
            boolean hasAdjacentLand = false;
            // Neighbours are checked cellDivisor cells away to match the sampling stride.
            // Neighbours off the map don't count, and the first one found outside 61-65 ends the
            // search.
            int nx = tileX + cellDivisor;
            if (nx < mapWidth) {
                byte adj = getTile(nx, tileY);
                if (adj < 61 || 65 < adj) hasAdjacentLand = true;
            }
            nx = tileX - cellDivisor;
            if (!hasAdjacentLand && nx >= 0) {
                byte adj = getTile(nx, tileY);
                if (adj < 61 || 65 < adj) hasAdjacentLand = true;
            }
            int ny = tileY + cellDivisor;
            if (!hasAdjacentLand && ny < mapHeight) {
                byte adj = getTile(tileX, ny);
                if (adj < 61 || 65 < adj) hasAdjacentLand = true;
            }
            ny = tileY - cellDivisor;
            if (!hasAdjacentLand && ny >= 0) {
                byte adj = getTile(tileX, ny);
                if (adj < 61 || 65 < adj) hasAdjacentLand = true;
            }
            if (hasAdjacentLand) {
                color = 0x5AA0FF;
            } else {
                return; // skip drawing
            }
        }
        g.setColor(color);
        g.fillRect(screenX, screenY, tileSize, tileSize);
    }

    // -------------------------------------------------------------------------
    // Buffer-based map rendering using the 24-pixel tile sheet
    // -------------------------------------------------------------------------

    static void ensureBufferImage() {
        // Creates the tile buffer once: enough 24-pixel tiles to cover the screen plus one more on
        // each axis, squared to the larger side. A 240×320 screen needs 11 and 15 tiles, giving a
        // 360×360 image.
        if (bufferImage == null) {
            int tilesPerRow = (BitMask.screenWidth + 24 - 1) / 24 + 1;
            int tilesPerCol = (BitMask.screenHeight + 24 - 1) / 24 + 1;
            int bufWidth = tilesPerRow * 24;
            int bufHeight = tilesPerCol * 24;
            int bufSide = bufWidth >= bufHeight ? bufWidth : bufHeight;
            bufferImage = Image.createImage(bufSide, bufSide);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    /**
     * Must run before drawWrappedTiles: it sets the wrap period and the tile bounds to the map
     * size and chooses which axes wrap.
     */
    private void resetWrap(boolean wrapX, boolean wrapY) {
        wrapWidth = mapWidth;
        prevCols = mapWidth;
        wrapHeight = mapHeight;
        prevRows = mapHeight;
        dirty = false;
        wrapHorizontal = wrapX;
        wrapVertical = wrapY;
    }

    /**
     * Arguments are in map tiles; the ring slot follows the same (tile + offset) mod size scheme
     * as the overview buffer, counted in 24-pixel tiles.
     */
    private void drawWrappedTiles(int startTileX, int startTileY, int widthTiles, int heightTiles) {
        int endTileX = startTileX + widthTiles;
        int endTileY = startTileY + heightTiles;
        if (startTileX >= endTileX || startTileY >= endTileY) return;
        int bufTileW = (BitMask.screenWidth + 24 - 1) / 24 + 1;
        int bufTileH = (BitMask.screenHeight + 24 - 1) / 24 + 1;
        bufferGraphics.setClip(0, 0, bufTileW * 24, bufTileH * 24);
        int startBufX = (startTileX + (lastViewX - firstCellX)) % bufTileW * 24;
        int startBufY = (startTileY + (lastViewY - firstCellY)) % bufTileH * 24;

        // Shift the range into the first wrap period
        int wrapBaseX = wrapHorizontal ? startTileX - startTileX % wrapWidth : 0;
        int endX = endTileX - wrapBaseX;
        int innerTileOffsetX = startTileX - wrapBaseX;
        int wrapBaseY = wrapVertical ? startTileY - startTileY % wrapHeight : 0;
        int endY = endTileY - wrapBaseY;
        int innerTileOffsetY = startTileY - wrapBaseY;

        if (widthTiles == 1) {
            int screenY = startBufY;
            for (int ty = innerTileOffsetY; ty < endY; ty++) {
                if (wrapVertical && ty == wrapHeight) { ty = 0; endY -= wrapHeight; }
                if (screenY >= bufTileH * 24) screenY -= bufTileH * 24;
                drawTileImage(bufferGraphics, innerTileOffsetX, ty, startBufX, screenY);
                screenY += 24;
            }
        } else if (heightTiles == 1) {
            int screenX = startBufX;
            for (int tx = innerTileOffsetX; tx < endX; tx++) {
                if (wrapHorizontal && tx == wrapWidth) { tx = 0; endX -= wrapWidth; }
                if (screenX >= bufTileW * 24) screenX -= bufTileW * 24;
                drawTileImage(bufferGraphics, tx, innerTileOffsetY, screenX, startBufY);
                screenX += 24;
            }
        } else {
            int screenX = startBufX;
            for (int tx = innerTileOffsetX; tx < endX; tx++) {
                if (wrapHorizontal && tx == wrapWidth) { tx = 0; endX -= wrapWidth; }
                if (screenX >= bufTileW * 24) screenX -= bufTileW * 24;
                int screenY = startBufY;
                // Each column restarts from the unwrapped end row, because the inner loop lowers
                // its own copy when it wraps.
                int columnEndY = endY;
                for (int ty = innerTileOffsetY; ty < columnEndY; ty++) {
                    if (wrapVertical && ty == wrapHeight) { ty = 0; columnEndY -= wrapHeight; }
                    if (screenY >= bufTileH * 24) screenY -= bufTileH * 24;
                    drawTileImage(bufferGraphics, tx, ty, screenX, screenY);
                    screenY += 24;
                }
                screenX += 24;
            }
        }
    }

    /**
     * Draws bufferImage with its top-left at (srcX, srcY), limited to the clip; nothing is drawn
     * when the height is not positive.
     */
    private static void drawClippedTile(int x, int y, int w, int h, int srcX, int srcY, Graphics g) {
        if (h <= 0) return;
        clipTo(x, y, w, h, g);
        g.drawImage(bufferImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
    }

    private static void clipTo(int x, int y, int w, int h, Graphics g) {
        g.setClip(x, y, w, h);
    }

    /**
     * Coordinates outside 0..wrap-1 show defaultTiles[state.emptyTile]. The sheet holds 16 tiles
     * per row, so ID 37 is row 2, column 5, and the sheet is drawn offset by (120, 48) under a
     * 24×24 clip at the target cell.
     */
    private void drawTileImage(Graphics g, int tileX, int tileY, int screenX, int screenY) {
        byte tileId;
        if (tileX < 0 || tileX >= wrapWidth || tileY < 0 || tileY >= wrapHeight) {
            tileId = defaultTiles[state.emptyTile];
        } else {
            tileId = getTile(tileX, tileY);
        }
        int srcRow = (tileId / 16) * 24;
        int srcCol = (tileId % 16) * 24;
        g.setClip(screenX, screenY, 24, 24);
        g.drawImage(tileSetImages[state.tileSet], screenX - srcCol, screenY - srcRow, Graphics.LEFT | Graphics.TOP);
    }
}

/*
 * A scrollable grid of text cells inside a rectangle on a MIDP Graphics, driven each frame by keys
 * and the pointer. setContent stores bounds and texts; layoutCells then derives header height, row
 * and column sizes, visible rows and scroll-arrow boxes; computeColumnOffsets and centerContent
 * can refine that geometry afterwards. paint draws the visible window from scrollRow, and
 * handleInput moves the selection from DataReader key and pointer state and returns the chosen
 * index, -2, or -1. The static lastInputTime throttles movement across every Menu instance, and
 * stateIndex can persist the selection in Game.slotValues.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
    public int left;
    public int top;
    public int width;
    public int height;
    public boolean framed;
    public boolean focusable;
    /**
     * paint draws nothing until setContent sets this.
     */
    public boolean ready;
    /**
     * Up and down wrap between the first and last rows; layoutCells clears this when there are no
     * cells.
     */
    public boolean circular;
    /**
     * Set only for the handleInput call in which a non-circular up press was already on the first
     * row; cleared on every call.
     */
    public boolean atFirst;
    public boolean atLast;
    /**
     * Gives each row an extra 11 px strip above its cell, where the row header is drawn instead of
     * in a column of its own.
     */
    public boolean compact;
    /**
     * Shows an arrow and makes canScrollUp true even when every row fits; hasNext does the same
     * for the down arrow.
     */
    public boolean hasPrev;
    public boolean hasNext;
    /**
     * Turns on tile frames, the 14 px text inset and the scroll arrows.
     */
    public boolean scrollable;
    public int backgroundColor;
    /**
     * Row-major: a cell's index is row * columnCount + column, and getRowCount ignores a trailing
     * partial row.
     */
    public byte[][] cellTexts;
    /**
     * Drawn at the right edge of the same cell, 5 px in.
     */
    public byte[][] secondaryTexts;
    /**
     * rowHeaderWidth is set by callers; layoutCells adds it to contentLeft unless compact.
     */
    public byte[][] rowHeaders;
    /**
     * String id passed to DataReader.loadString and wrapped to width - 6; -1 means no header.
     */
    public int headerTextId;
    public int headerHeight;
    public int headerPadding;
    /**
     * Frames are drawn from icons; layoutCells falls back to Game.arrowSprite.
     */
    public Sprite iconSprite;
    /**
     * One frame number per cell, -1 for none, drawn just left of the text start.
     */
    public int[] icons;
    /**
     * One style per cell, passed to DataReader.setTextStyle before the cell is drawn.
     */
    public int[] cellStyles;
    /**
     * columnCount + 1 boundaries relative to contentLeft; null means every column is columnWidth
     * wide. Any bounds change resets it.
     */
    public int[] columnOffsets;
    /**
     * The frame inset alone, where row headers are drawn, before rowHeaderWidth is added to
     * contentLeft.
     */
    public int innerLeft;
    public int padding;
    /**
     * Offset from left to the first column: frame inset, row header width, the pixels left over by
     * the column division, and any horizontal centring.
     */
    public int contentLeft;
    /**
     * Grows by 40 in portrait when scroll arrows are shown.
     */
    public int rightMargin;
    public int rowHeaderWidth;
    public int visibleRows;
    public int columnCount;
    public int rowHeight;
    public int columnWidth;
    /**
     * Room left of the text for the cursor or an icon.
     */
    public int textInset;
    /**
     * Index into cellTexts.
     */
    public int selected;
    /**
     * Slot in Game.slotValues used by setStateIndex and saveState.
     */
    public int stateIndex;
    public boolean selectionChanged;
    /**
     * Half the horizontal centring shift; paint and pointerColumn move the cell frames left by it.
     */
    public int centerOffset;
    /**
     * -2 while the up arrow is held, -3 for the down arrow, -1 otherwise.
     */
    public byte pressedArrow;
    public int arrowWidth;
    public int arrowX;
    public int topArrowY;
    public int bottomArrowY;
    public static int arrowMargin;
    /**
     * Static, so the 300 ms key throttle is shared by all menus.
     */
    public static long lastInputTime;
    /**
     * Cell drawn with a lit frame and a blinking marker whether or not it is selected; -1 for
     * none.
     */
    public int highlighted;
    /**
     * First visible row; clampScroll keeps it in range and keeps the selection visible.
     */
    public int scrollRow;
    /**
     * Selection when the current pointer contact began, used to tell a first tap on a cell from a
     * repeated one.
     */
    public int anchorIndex;
    /**
     * Key bits injected by setKeyMask, stripped again at the end of handleInput.
     */
    public long pendingKeyMask;
    /**
     * When true, a pointer event with inputState 3 on any cell returns it at once; when false,
     * only a cell that was already selected is returned.
     */
    public boolean wrapSelection;
    /**
     * True while the pointer is over a cell in this call of handleInput.
     */
    public boolean pointerInside;
    // Set by the base's panel stack when the panel must be painted again; paintPanels clears it.
    public boolean dirty;
    // Set on the battle party list, whose cellStyles hold status colours rather than grey-outs.
    public boolean colored;

    /**
     * columnCount and columnWidth start at 0, so layoutCells derives a single full-width column
     * unless a caller sets them first.
     */
    public Menu() {
        this.backgroundColor = 658100;
        // -1 marks no pointer contact in progress, no header text and no saved state.
        this.anchorIndex = -1;
        this.wrapSelection = true;
        this.scrollable = true;
        this.compact = false;
        this.columnOffsets = null;
        this.headerTextId = -1;
        this.stateIndex = -1;
        this.headerPadding = 11;
    }

    /**
     * Moves or resizes without laying out again; column offsets are dropped and must be
     * recomputed.
     */
    public final void setBounds(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.columnOffsets = null;
    }

    public final void setBoundsAndLayout(final int left, final int top, final int width, final int height) {
        this.setBoundsInternal(left, top, width, height, true);
    }

    /**
     * visibleRows and rowHeight are zeroed so layoutCells derives them from the new height;
     * columnCount and columnWidth are kept.
     */
    private void setBoundsInternal(final int left, final int top, final int width, final int height, final boolean centerSingleRow) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.visibleRows = 0;
        this.rowHeight = 0;
        this.columnOffsets = null;
        this.layoutCells(centerSingleRow);
    }

    /**
     * Does not lay out; call layout or layoutCells before paint or handleInput, which use the
     * geometry it derives. Setting lastInputTime to now makes the throttle ignore held direction
     * keys for the first 300 ms.
     */
    public final void setContent(final int left, final int top, final int width, final int height, final boolean framed, final byte[][] cellTexts, final byte[][] rowHeaders) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.framed = framed;
        this.cellTexts = cellTexts;
        this.rowHeaders = rowHeaders;
        this.ready = true;
        this.textInset = 3;
        this.highlighted = -1;
        this.selected = 0;
        this.atFirst = false;
        this.atLast = false;
        this.hasPrev = false;
        this.hasNext = false;
        Menu.lastInputTime = System.currentTimeMillis();
        this.columnOffsets = null;
    }

    /**
     * Out-of-range indices are ignored, and the selection is not saved to stateIndex here.
     */
    public final void selectIndex(final int index) {
        if (this.cellTexts != null && index >= 0 && index < this.cellTexts.length) {
            this.selected = index;
            this.clampScroll();
        }
    }

    /**
     * The row is absolute, as pointerRow already adds scrollRow.
     */
    private void selectCell(final int row, final int column) {
        this.selectIndex(row * this.columnCount + column);
    }

    public final void layout() {
        this.layoutCells(true);
    }

    public final void layoutCells(final boolean centerSingleRow) {
        int value;
        if (this.headerTextId == -1) {
            value = 0;
        }
        else {
            // 11 px per wrapped header line plus headerPadding; for example 2 lines with the
            // default padding give 22 + 11 = 33.
            value = 11 * DataReader.wrapLines(DataReader.loadString(this.headerTextId), this.width - 6) + this.headerPadding;
        }
        this.headerHeight = value;
        // Reset so that it ends as 14 or 0, whatever a previous layout set.
        this.textInset = 0;
        if (this.framed) {
            this.contentLeft = 3;
            this.rightMargin = 3;
            this.padding = 3;
        }
        else {
            this.contentLeft = 0;
            this.rightMargin = 0;
            this.padding = 0;
        }
        this.innerLeft = this.contentLeft;
        if (this.rowHeaders == null) {
            this.rowHeaderWidth = 0;
        }
        if (!this.compact) {
            this.contentLeft += this.rowHeaderWidth;
        }
        if (this.iconSprite == null) {
            // Ensures paint can always draw icons.
            this.iconSprite = Game.arrowSprite;
        }
        if (this.scrollable || this.icons != null) {
            this.textInset = 14;
        }
        // A nonzero visibleRows is treated as fixed, and rowHeight is derived from it. Otherwise
        // rowHeight, by default the 10 px row the keypad panels are sized for (the party menu's
        // 88 px panel holds its 8 commands), fixes visibleRows. For example, height 43 with
        // padding 3 and no header gives (43 - 6) / 10 = 3 rows.
        if (this.visibleRows != 0) {
            this.rowHeight = (this.height - this.headerHeight - 2 * this.padding) / this.visibleRows;
        }
        else {
            if (this.rowHeight == 0) {
                this.rowHeight = 10;
                if (this.compact) {
                    // The 11 px strip holds the row header above the cell.
                    this.rowHeight += 11;
                }
            }
            this.visibleRows = (this.height - this.headerHeight - 2 * this.padding) / this.rowHeight;
        }
        // For example, width 120 framed (3 + 3 margin) with columnWidth 40 gives 114 / 40 = 2
        // columns; the 34 px left over are added to contentLeft below.
        if (this.columnCount == 0) {
            if (this.columnWidth == 0) {
                this.columnWidth = this.width - this.contentLeft - this.rightMargin;
            }
            this.columnCount = (this.width - this.contentLeft - this.rightMargin) / this.columnWidth;
        }
        else {
            this.columnWidth = (this.width - this.contentLeft - this.rightMargin) / this.columnCount;
        }
        // The division remainder shifts the grid right so it ends at the right margin.
        this.contentLeft += (this.width - this.contentLeft - this.rightMargin) % this.columnWidth;
        if (this.cellTexts == null) {
            this.circular = false;
        }
        else {
            // For example, 7 cells in 2 columns cap visibleRows at 3.
            this.visibleRows = ((this.cellTexts.length / this.columnCount <= this.visibleRows) ? (this.cellTexts.length / this.columnCount) : this.visibleRows);
        }
        if (this.visibleRows < this.getRowCount()) {
            // Landscape puts the scroll arrows above and below the list, portrait on the right
            if (DataReader.displayWidth > DataReader.displayHeight) {
                // Keypad panels are sized to their rows, so the arrows take no rows: drawArrow puts
                // the up arrow on the top edge (below the header) and the down arrow on the bottom
                // edge.
                this.arrowX = this.left + this.width / 2 - 20;
                this.arrowWidth = 40;
                this.topArrowY = this.top + this.headerHeight - Menu.arrowMargin;
                this.bottomArrowY = this.top + this.height - 40 + Menu.arrowMargin - Game.arrowSprite.frameHeight(15);
            }
            else {
                this.arrowX = this.left + this.width - 3 - 40;
                this.arrowWidth = 40;
                this.topArrowY = this.top + this.padding + this.headerHeight;
                this.bottomArrowY = this.top + this.height - 3 - 40;
                // The arrow column takes 40 px from the grid, so with 2 columns each column loses
                // 20 px.
                this.rightMargin += 40;
                this.columnWidth -= 40 / this.columnCount;
            }
        }
        else if (this.hasPrev || this.hasNext) {
            // Arrows for paging to neighbouring content appear even when all rows fit. In
            // landscape they sit on the edges as above.
            if (DataReader.displayWidth > DataReader.displayHeight) {
                this.arrowX = this.left + this.width / 2 - 20;
                this.arrowWidth = 40;
                if (this.hasPrev) {
                    this.topArrowY = this.top + this.headerHeight - Menu.arrowMargin;
                }
                if (this.hasNext) {
                    this.bottomArrowY = this.top + this.height - 40 + Menu.arrowMargin - Game.arrowSprite.frameHeight(15);
                }
            }
            else {
                this.arrowX = this.left + this.width - 3 - 40;
                this.arrowWidth = 40;
                this.rightMargin += 40;
                this.columnWidth -= 40 / this.columnCount;
                if (this.hasPrev) {
                    this.topArrowY = this.top + this.padding + this.headerHeight;
                }
                if (this.hasNext) {
                    this.bottomArrowY = this.top + this.height - 3 - 40;
                }
            }
        }
        // Geometry changes can leave scrollRow out of range or the selection off screen.
        this.clampScroll();
        // For example, height 100, no header and rowHeight 40 give padding 30. This replaces the
        // frame's padding.
        if (centerSingleRow && this.visibleRows == 1) {
            this.padding = (this.height - this.headerHeight) / 2 - this.rowHeight / 2;
        }
    }

    /**
     * Sizes each column to its widest cell, at least 40 px, and shares the spare width equally.
     * Offsets are relative to contentLeft. cellTexts must be set.
     */
    public final void computeColumnOffsets() {
        if (this.columnCount <= 1) {
            return;
        }
        if (this.columnOffsets == null || this.columnOffsets.length != this.columnCount + 1) {
            this.columnOffsets = new int[this.columnCount + 1];
        }
        final int[] columnWidths = new int[this.columnCount];
        for (int i = this.columnCount - 1; i >= 0; --i) {
            columnWidths[i] = 0;
        }
        // Widest cell of each column, at least 40
        for (int i = this.cellTexts.length - 1; i >= 0; --i) {
            final int column = i % this.columnCount;
            int cellWidth;
            if ((cellWidth = DataReader.measureText(this.cellTexts[i]) + this.textInset) < 40) {
                cellWidth = 40;
            }
            if (cellWidth > columnWidths[column]) {
                columnWidths[column] = cellWidth;
            }
        }
        int totalWidth = 0;
        for (int i = 0; i < this.columnCount; ++i) {
            totalWidth += columnWidths[i];
        }
        final int columns = this.columnCount;
        // Can be negative when the cells are wider than the space, which shrinks every column.
        final int extraWidth = (this.width - this.contentLeft - this.rightMargin - totalWidth) / columns;
        for (int i = 0; i < columns; ++i) {
            columnWidths[i] += extraWidth;
        }
        // Each boundary is the division remainder plus the widths of the columns to its left, so
        // column 0 absorbs the remainder. For example, 201 px with widths 60 and 80 gives extra 30
        // and remainder 1, so offsets 0, 91, 201.
        for (int column = this.columnCount; column >= 1; --column) {
            this.columnOffsets[column] = 0;
            this.columnOffsets[column] = (this.width - this.contentLeft - this.rightMargin - totalWidth) % columns;
            for (int i = 0; i < column; ++i) {
                this.columnOffsets[column] += columnWidths[i];
            }
        }
        this.columnOffsets[0] = 0;
    }

    /**
     * Run after layoutCells and only once, since it adds to contentLeft and padding, which the
     * next layoutCells resets.
     */
    public final void centerContent(final boolean vertically, final boolean horizontally) {
        if (horizontally) {
            this.centerOffset = 0;
            // Only a single column is centred horizontally. For example, 120 px available and a
            // widest text of 60 plus inset 14 give a shift of 23: contentLeft grows by 23,
            // columnWidth shrinks by 23 and centerOffset becomes 11.
            if (this.columnCount == 1 && this.cellTexts != null) {
                final int availableWidth = this.width - this.contentLeft - this.rightMargin;
                int widestText = 0;
                for (int j = 0; j < this.cellTexts.length; ++j) {
                    int textWidth;
                    if ((textWidth = DataReader.measureText(this.cellTexts[j])) > widestText) {
                        widestText = textWidth;
                    }
                }
                if (this.scrollable) {
                    widestText += this.textInset;
                }
                this.centerOffset = (availableWidth - widestText) / 2;
                this.contentLeft += this.centerOffset;
                this.columnWidth -= this.centerOffset;
                this.centerOffset /= 2;
            }
        }
        if (vertically) {
            final int availableHeight = this.height - 2 * this.padding - this.headerHeight;
            final int usedHeight = this.visibleRows * this.rowHeight;
            // For example, 60 px available and 4 rows of 10 px add 10 to padding.
            this.padding += (availableHeight - usedHeight) / 2;
        }
    }

    public final void clampScroll() {
        if (this.cellTexts != null) {
            // The last scroll position shows the final full row at the bottom.
            if (this.scrollRow > this.cellTexts.length / this.columnCount - this.visibleRows) {
                this.scrollRow = this.cellTexts.length / this.columnCount - this.visibleRows;
            }
        }
        else {
            this.scrollRow = 0;
        }
        if (this.selected < this.scrollRow * this.columnCount) {
            this.scrollRow = this.selected / this.columnCount;
            if (this.scrollRow < 0) {
                this.scrollRow = 0;
            }
        }
        // For example, one column, 3 visible rows, selected 5 and scrollRow 0 give scrollRow 3,
        // showing rows 3 to 5.
        if (this.selected >= (this.scrollRow + this.visibleRows) * this.columnCount) {
            this.scrollRow = this.selected / this.columnCount - (this.visibleRows - 1);
            if (this.scrollRow < 0) {
                this.scrollRow = 0;
            }
        }
    }

    public final void paint(final Graphics graphics) {
        if (!this.ready) {
            return;
        }
        // Blinking marker for the highlighted cell
        boolean blink = false;
        if (this.highlighted != -1) {
            // On for 2 frames, off for 2.
            blink = DataReader.frameCounter % 4 < 2;
        }
        if (this.framed) {
            Game.drawBevelBox(graphics, this.left, this.top, this.width, this.height, this.backgroundColor);
        }
        DataReader.setTextStyle(0);
        if (this.headerTextId != -1) {
            DataReader.drawBanner(graphics, this.headerTextId, this.left + 3, this.top + this.padding, this.width - 6, this.headerHeight, 17);
        }
        if (this.rowHeaders != null) {
            final int headerX = this.left + this.innerLeft;
            final int headerY = this.top + this.padding + this.headerHeight;
            int k = 0;
            while (k < this.visibleRows) {
                // rowHeaders needs an entry for every row reachable by scrolling. Each header is
                // level with its row's text.
                DataReader.drawText(graphics, this.rowHeaders[this.scrollRow + k], headerX, headerY + k * this.rowHeight + (this.compact ? 5 : this.rowHeight / 2 + 1), 6);
                ++k;
            }
        }
        // Text starts after the inset reserved for the cursor or icon.
        final int textX = this.left + this.contentLeft + this.textInset;
        if (this.cellTexts != null) {
            int index = this.columnCount * this.scrollRow;
            final boolean active = isActive();
            for (int row = 0; row < this.visibleRows; ++row) {
                // Compact rows put the cell below the row header strip.
                final int rowY = this.top + this.padding + this.headerHeight + row * this.rowHeight + (this.compact ? 11 : 0);
                for (int column = 0; column < this.columnCount; ++column) {
                    int cellStart = column * this.columnWidth;
                    int cellEnd = (column + 1) * this.columnWidth;
                    if (this.columnOffsets != null) {
                        cellStart = this.columnOffsets[column];
                        cellEnd = this.columnOffsets[column + 1];
                    }
                    // Tile frames are inset 2 px on each side of the cell.
                    final int cellX = textX + cellStart - this.textInset - this.centerOffset + 2;
                    final int cellY = rowY + 2;
                    final int cellWidth = cellEnd - cellStart - 4;
                    final int cellHeight = this.rowHeight - 4 - (this.compact ? 11 : 0);
                    if (this.cellStyles != null) {
                        DataReader.setTextStyle(this.cellStyles[index]);
                    }
                    // Unfocusable menus frame only the highlighted cell; the frame is lit for the
                    // selected cell and for the highlighted one.
                    if (this.scrollable && (this.focusable || index == this.highlighted)) {
                        Game.drawTileFrame(graphics, cellX, cellY, cellWidth, cellHeight, (active && this.focusable && index == this.selected) || index == this.highlighted);
                    }
                    final int textY = cellY + cellHeight / 2 + 1;
                    int textLeft = textX + cellStart;
                    // With neither secondary texts nor icons the text is centred in the cell;
                    // otherwise it is left-aligned after the inset.
                    if (this.secondaryTexts == null && this.icons == null) {
                        textLeft = cellX + cellWidth / 2 - DataReader.measureText(this.cellTexts[index]) / 2;
                    }
                    if (this.cellTexts[index] != null) {
                        DataReader.drawText(graphics, this.cellTexts[index], textLeft, textY, 6);
                    }
                    if (this.secondaryTexts != null && this.secondaryTexts[index] != null) {
                        DataReader.drawText(graphics, this.secondaryTexts[index], this.left + this.contentLeft + cellEnd - 5, textY, 10);
                    }
                    if (this.icons != null && this.icons[index] != -1) {
                        // The icon's right edge sits 1 px left of the column's text start, centred
                        // on the text line.
                        this.iconSprite.draw(graphics, this.icons[index], textX + cellStart - this.iconSprite.frameWidth(this.icons[index]) - 1, textY - (this.iconSprite.frameHeight(this.icons[index]) + 1) / 2 - 1, 0, false);
                    }
                    // The highlighted cell's row is compared relative to scrollRow, so it gets no
                    // marker when scrolled out of view.
                    if (blink && row == this.highlighted / this.columnCount - this.scrollRow && column == this.highlighted % this.columnCount) {
                        final int markerY = textY - 5;
                        int markerX = textLeft - 14;
                        // A cell with no text puts the marker at the frame's left edge instead.
                        if (this.cellTexts[index] == null) {
                            markerX = cellX - 1;
                        }
                        Game.cursorSprite.draw(graphics, 0, markerX, markerY - 2, 0, false);
                    }
                    if (this.focusable && active && row == this.selected / this.columnCount - this.scrollRow && column == this.selected % this.columnCount) {
                        final int cursorY = textY - 5;
                        int cursorX = textLeft - 13;
                        if (this.cellTexts[index] == null) {
                            cursorX = cellX;
                        }
                        Game.cursorSprite.draw(graphics, 0, cursorX, cursorY, 0, false);
                    }
                    ++index;
                }
            }
            // Last, as the arrows sit on the edge rows
            if (this.scrollable && this.focusable && this.visibleRows < this.getRowCount()) {
                if (this.canScrollUp()) {
                    this.drawArrow(graphics, -2);
                }
                if (this.canScrollDown()) {
                    this.drawArrow(graphics, -3);
                }
            }
            DataReader.setTextStyle(0);
        }
    }

    /**
     * Uses direction -2 for up and -3 for down, the same codes as pointerRow and pressedArrow.
     * Frames 16 (up) and 15 (down) of the keypad icon sheet; frames 4 and 5 show the arrow while it
     * is being pressed (pointer only).
     */
    private void drawArrow(final Graphics graphics, final int direction) {
        final int x = this.arrowX + 20;
        // The arrow is drawn arrowMargin inside its 40 px box, which is the hit area that
        // pointerRow and pointerColumn test.
        final int y = (direction == -2) ? (this.topArrowY + Menu.arrowMargin) : (this.bottomArrowY + 40 - Menu.arrowMargin);
        int frame;
        if (direction == -2) {
            frame = ((this.pressedArrow == direction) ? 4 : 16);
        }
        else {
            frame = ((this.pressedArrow == direction) ? 5 : 15);
        }
        Game.arrowSprite.draw(graphics, frame, x, y, 0);
    }

    /**
     * Returns the selected index when mask 20512 is pressed and -2 when 8192 is pressed, with -2
     * taking precedence; otherwise, or with no cells, -1.
     */
    public final int handleInput() {
        if (this.cellTexts == null) {
            return -1;
        }
        if (!DataReader.isReady()) {
            // Zeroing the time lets the next direction key pass the 300 ms throttle at once.
            Menu.lastInputTime = 0L;
        }
        final int previous = this.selected;
        if (DataReader.inputState == 0) {
            // inputState 0 unlocks the pointer for menus once Game.hotspotsLocked has blocked it.
            Game.hotspotsLocked = false;
        }
        this.pointerInside = false;
        if (!Game.hotspotsLocked && (DataReader.inputState == 3 || DataReader.inputState == 1 || DataReader.inputState == 2)) {
            if (this.anchorIndex == -1) {
                // Records the selection only at the start of a contact; it is cleared again after
                // an inputState 3 event.
                this.anchorIndex = this.selected;
            }
            final int row = this.pointerRow();
            final int column = this.pointerColumn();
            this.pointerInside = (row >= 0 && column >= 0);
            switch (row) {
                case -3: {
                    // The first frame on an arrow scrolls at once. While the same arrow stays
                    // pressed, it repeats only on every 10th frame, and the 300 ms throttle
                    // below still applies.
                    if (column != -1 && (this.pressedArrow != -3 || DataReader.frameCounter % 10 == 0) && this.canScrollDown()) {
                        // Injects the down mask, which the down step below then handles in this
                        // same call.
                        this.setKeyMask(262400L, 262400L);
                        this.pressedArrow = -3;
                        break;
                    }
                    break;
                }
                case -2: {
                    if (column != -1 && (this.pressedArrow != -2 || DataReader.frameCounter % 10 == 0) && this.canScrollUp()) {
                        this.setKeyMask(131076L, 131076L);
                        this.pressedArrow = -2;
                        break;
                    }
                    break;
                }
                default: {
                    this.pressedArrow = -1;
                    if (row != -1 && column != -1) {
                        // Touching a cell selects it at once; an out-of-range row leaves the
                        // selection unchanged.
                        this.selectCell(row, column);
                        if (DataReader.inputState == 3) {
                            if (this.wrapSelection) {
                                this.setKeyMask(20512L, 20512L);
                                break;
                            }
                            // For example, a first inputState 3 event on cell 4 moves the
                            // selection there without returning it; a second contact on cell 4
                            // starts with anchorIndex 4 and injects 20512, so 4 is returned.
                            if (this.anchorIndex == this.selected && row == this.getSelectedRow() && column == this.getSelectedColumn()) {
                                this.setKeyMask(20512L, 20512L);
                            }
                            this.anchorIndex = -1;
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
            }
        }
        else {
            this.pressedArrow = -1;
        }
        this.atFirst = false;
        this.atLast = false;
        final int length = this.cellTexts.length;
        // Up
        if (DataReader.isKeyHeld(131076L) && System.currentTimeMillis() - Menu.lastInputTime >= 300L) {
            Menu.lastInputTime = System.currentTimeMillis();
            Game.playSound(1, 0);
            if (this.circular) {
                // For example, 6 cells in 2 columns: selected 1 moves to -1 and wraps to 5, the
                // same column in the last row.
                this.selected -= this.columnCount;
                if (this.selected < 0) {
                    this.selected += length;
                }
            }
            else if (this.selected >= this.columnCount) {
                this.selected -= this.columnCount;
            }
            else {
                this.atFirst = true;
            }
            // The selection is saved before scrolling, and the anchor follows the key move so that
            // a later tap on this cell counts as a repeat.
            this.saveState();
            this.clampScroll();
            this.anchorIndex = this.selected;
        }
        // Down
        if (DataReader.isKeyHeld(262400L) && System.currentTimeMillis() - Menu.lastInputTime >= 300L) {
            Menu.lastInputTime = System.currentTimeMillis();
            Game.playSound(1, 0);
            if (this.circular) {
                this.selected += this.columnCount;
                if (this.selected >= length) {
                    this.selected -= length;
                }
            }
            else if (this.selected < this.cellTexts.length - this.columnCount) {
                this.selected += this.columnCount;
            }
            else {
                this.atLast = true;
            }
            this.saveState();
            this.clampScroll();
            this.anchorIndex = this.selected;
        }
        // Left, wrapping within the row
        if (DataReader.isKeyHeld(32784L) && this.columnCount > 1 && System.currentTimeMillis() - Menu.lastInputTime >= 300L) {
            Menu.lastInputTime = System.currentTimeMillis();
            Game.playSound(1, 0);
            // Left and right stay in the same row, so no scrolling is needed. For example, 3
            // columns: from 3 the selection wraps to 5.
            final int rowStart = this.selected / this.columnCount * this.columnCount;
            --this.selected;
            if (this.selected < rowStart) {
                this.selected += this.columnCount;
            }
            this.saveState();
        }
        // Right, wrapping within the row
        if (DataReader.isKeyHeld(65600L) && this.columnCount > 1 && System.currentTimeMillis() - Menu.lastInputTime >= 300L) {
            Menu.lastInputTime = System.currentTimeMillis();
            Game.playSound(1, 0);
            final int rowEnd = (this.selected / this.columnCount + 1) * this.columnCount - 1;
            ++this.selected;
            if (this.selected > rowEnd) {
                this.selected -= this.columnCount;
            }
            this.saveState();
        }
        // Covers pointer and key moves made in this call.
        this.selectionChanged = (this.selected != previous);
        int result = -1;
        if (DataReader.isPressed(20512L)) {
            result = this.selected;
        }
        if (DataReader.isPressed(8192L)) {
            result = -2;
        }
        if (this.pendingKeyMask != 0L) {
            // Injected bits are removed so they do not carry over into later checks or frames.
            DataReader.keyDown &= ~this.pendingKeyMask;
            DataReader.keyHeld &= ~this.pendingKeyMask;
            DataReader.keyReleased &= ~this.pendingKeyMask;
            this.pendingKeyMask = 0L;
        }
        return result;
    }

    /**
     * Runs handleInput with keyDown and keyHeld zeroed, so the up, down, left and right steps do
     * nothing while pointer handling still runs; keyReleased is untouched and both fields are
     * restored afterwards.
     */
    public final int pollSelection() {
        final long keyDown = DataReader.keyDown;
        final long keyHeld = DataReader.keyHeld;
        DataReader.keyDown = 0L;
        DataReader.keyHeld = 0L;
        final int result = this.handleInput();
        DataReader.keyDown = keyDown;
        DataReader.keyHeld = keyHeld;
        return result;
    }

    /**
     * The array needs at least 2 elements: row in [0], column in [1].
     */
    public final void setSelectedPosition(final int[] array) {
        array[0] = this.selected / this.columnCount;
        array[1] = this.selected % this.columnCount;
    }

    public final int getSelectedRow() {
        return this.selected / this.columnCount;
    }

    public final int getSelectedColumn() {
        return this.selected % this.columnCount;
    }

    public final int getRowCount() {
        if (this.cellTexts == null) {
            return 0;
        }
        return this.cellTexts.length / this.columnCount;
    }

    private int pointerColumn() {
        final int pointerX = DataReader.pointerX;
        final int pointerY = DataReader.pointerY;
        // Matches the frame positions in paint, including the centring shift.
        final int gridLeft = this.left + this.contentLeft - this.centerOffset;
        final int gridWidth = this.columnCount * this.columnWidth;
        // Any point on an arrow box returns column 0, so that pointerRow's -2 or -3 passes
        // handleInput's column check.
        if (pointerX >= this.arrowX && pointerX <= this.arrowX + this.arrowWidth && ((pointerY >= this.topArrowY && pointerY <= this.topArrowY + 40) || (pointerY >= this.bottomArrowY && pointerY <= this.bottomArrowY + 40))) {
            return 0;
        }
        if (pointerX > gridLeft && pointerX < gridLeft + gridWidth) {
            if (this.columnOffsets != null) {
                final int offsetX = pointerX - (this.left + this.contentLeft);
                for (int i = 0; i < this.columnCount; ++i) {
                    if (offsetX > this.columnOffsets[i] && offsetX < this.columnOffsets[i + 1]) {
                        return i;
                    }
                }
                return -1;
            }
            // Bounds are exclusive, so a point exactly on a grid edge is -1. For example, gridLeft
            // 10, columnWidth 50 and x 75 give column 1.
            return (pointerX - gridLeft) / this.columnWidth;
        }
        return -1;
    }

    // Returns the row under the pointer, -2 for the up arrow, -3 for the down arrow, -1 for none
    private int pointerRow() {
        final int pointerX = DataReader.pointerX;
        final int pointerY = DataReader.pointerY;
        final int gridTop = this.top + this.padding + this.headerHeight;
        final int gridHeight = this.visibleRows * this.rowHeight;
        // The up arrow counts only when rows overflow or hasPrev is set; its box runs from just
        // below topArrowY to 40 px further down.
        if ((this.visibleRows >= this.getRowCount() && !this.hasPrev) || pointerX < this.arrowX || pointerX > this.arrowX + this.arrowWidth || pointerY <= this.topArrowY || pointerY > this.topArrowY + 40) {
            if ((this.visibleRows >= this.getRowCount() && !this.hasNext) || pointerX < this.arrowX || pointerX > this.arrowX + this.arrowWidth || pointerY <= this.bottomArrowY || pointerY > this.bottomArrowY + 40) {
                // In compact rows the top 11 px strip is not part of the cell. For example,
                // gridTop 20, rowHeight 10, y 47 and scrollRow 2 give row 4; nothing here checks
                // the row against getRowCount, but selectIndex rejects out-of-range indices.
                if (pointerY >= gridTop && pointerY <= gridTop + gridHeight && (!this.compact || (pointerY - gridTop) % this.rowHeight > 11)) {
                    return (pointerY - gridTop) / this.rowHeight + this.scrollRow;
                }
                return -1;
            }
            else {
                return -3;
            }
        }
        else {
            return -2;
        }
    }

    private void setKeyMask(final long mask, final long rotated) {
        // The bits are ORed into all three key fields so the checks later in this handleInput call
        // see them.
        this.pendingKeyMask = DataReader.keyMaskFor(mask, rotated);
        DataReader.keyHeld |= this.pendingKeyMask;
        DataReader.keyDown |= this.pendingKeyMask;
        DataReader.keyReleased |= this.pendingKeyMask;
    }

    /**
     * The saved selection is restored and kept only while Game.settingValues[2] is 1. A
     * stateIndex of -1 disables this.
     */
    public final void setStateIndex(final int index) {
        this.stateIndex = index;
        if (Game.settingValues[2] == 1 && this.stateIndex != -1) {
            this.selectIndex(Game.slotValues[this.stateIndex]);
        }
    }

    /**
     * Called after each key move; pointer taps and selectIndex do not save.
     */
    public final void saveState() {
        if (Game.settingValues[2] == 1 && this.stateIndex != -1) {
            Game.slotValues[this.stateIndex] = this.selected;
        }
    }

    private boolean canScrollUp() {
        // A circular list with more rows than fit can always move up.
        return (this.circular && this.visibleRows < this.getRowCount()) || this.hasPrev || this.scrollRow > 0;
    }

    private boolean canScrollDown() {
        // For example, 8 cells in 2 columns with scrollRow 1 and 3 visible rows: 8 < 8 fails, so
        // the down arrow shows only if circular or hasNext.
        return (this.circular && this.visibleRows < this.getRowCount()) || this.hasNext || (this.scrollRow + this.visibleRows) * this.columnCount < this.cellTexts.length;
    }

    /**
     * Always true, so the selected cell's cursor and lit frame depend only on focusable.
     */
    private static boolean isActive() {
        return true;
    }

    static {
        // Runs when the class is first used, so Game.arrowSprite must be loaded before then. For
        // example, a frame height of 16 gives an arrowMargin of 12.
        Menu.arrowMargin = 20 - Game.arrowSprite.frameHeight(16) / 2;
    }
}

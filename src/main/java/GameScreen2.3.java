/*
 * Interprets part of a byte-coded scene script and the map checks it relies on. Operand bytes push
 * values from the shared game state, the player position or the tile map onto a 100-entry int
 * stack. applyBinaryOp combines the top two entries, and storeOperand pops one back into the same
 * kinds of target. initializeScene, runLevelScript and updateTextPanel return false while they
 * have stages left and true once finished, so a caller must keep invoking them; their stage lives
 * in the shared layoutType field. drawTextPanel paints from drawState, and the remaining
 * predicates test whether a map cell can be entered.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {

    private static short[][] shortGrid;
    private int cellOffsetX;
    private int cursor;
    private int height;
    private int[] playerPos;
    private static Sprite display;
    /**
     * isPathClear treats the cell (cursorX, cursorY), initially (37, 53), as occupied.
     */
    private int cursorX = 37;
    private int cursorY = 53;
    private int pathY;
    private boolean dirty2 = false;
    private int originX = 0;
    private int lastKeyCode = 0;
    private boolean needsRefresh = false;
    /**
     * While this is below 5, isNextStepBlocked also applies its difficulty and target checks; it
     * starts at 4.
     */
    private int effectImageIndex = 4;
    private int pendingSlot;
    private byte[] buffer;
    private int animTick;
    private int[] activeFlags;
    private int[] effectOffsetsX;
    private int[] effectOffsetsY;
    private int[] tileTypes;
    private int[] altSpriteX;
    private int[] altSpriteY;
    private int[] blockX;
    private int[] blockY;
    private int pending;
    private static int cachedPhase;
    private boolean recording;
    /**
     * Stage counter shared by initializeScene, runLevelScript and updateTextPanel. Each starts a
     * new command only from stage 0, so a leftover value makes the next one resume mid-way or, for
     * values it has no case for, return false forever.
     */
    private int layoutType;
    private boolean active;
    private boolean keepCursor;
    private boolean finishPending;
    private boolean eventTriggered;
    /**
     * Index of the top of valStack, where -1 means empty; pushValue refuses to go past index 99.
     */
    private int stackTop = -1;
    private int[] valStack = new int[100];
    private int cursorX2;
    private int cursorY2;
    private int lastDirection = 0;
    private static boolean debugMode;
    /**
     * Drawing stage for drawTextPanel, set together with layoutType by updateTextPanel; the
     * initial 5 matches no case, so nothing is drawn.
     */
    private int drawState = 5;
    private String currentText;
    private int textIndex;
    private String[][] textLines;
    private int panelHeight;
    private int charsShown;
    private int charStep;
    private int pageIndex;
    private int lineIndex;
    /**
     * The literal branch of pushOperand reads these two fields directly.
     */
    private byte[] scriptData;
    private int scriptPos;
    private static Menu menu;

    /**
     * A leading byte of 1 introduces a two-byte literal. Any other leading byte is consumed, and a
     * second byte picks the source; sources that need an index read one or two more bytes. An
     * unknown source pushes nothing, and the pushValue result is ignored, so a full stack drops
     * the value without notice.
     */
    private boolean pushOperand() {
        if (readUnsignedByte() == 1) {
            // big-endian 16-bit literal taken straight from the script data
            short value;
            // With fewer than two bytes left this pushes 0 and leaves scriptPos unchanged.
            // Otherwise bytes 0x01 0x2C give (1 << 8) + 44 = 300, and the short cast makes values
            // from 0x8000 up negative.
            if (scriptData.length - 1 < scriptPos + 1) {
                value = 0;
            } else {
                int high = scriptData[scriptPos++] & 0xff;
                value = (short) ((scriptData[scriptPos++] & 0xff) + (high << 8));
            }
            pushValue(value);
            return true;
        }
        switch (readUnsignedByte()) {
            case 1: {
                int row = readUnsignedByte();
                int col = readUnsignedByte();
                // The row byte comes before the column byte.
                pushValue(GameBase.state.tableValues[row][col]);
                break;
            }

            case 2: {
                int index = readUnsignedByte();
                pushValue(GameBase.state.shortValues[index]);
                break;
            }

            case 3: {
                pushValue(GameBase.state.byteValue);
                break;
            }

            case 4: {
                pushValue(GameBase.state.varA);
                break;
            }

            case 5: {
                pushValue(GameBase.state.varB);
                break;
            }

            case 6: {
                pushValue(GameBase.state.varC);
                break;
            }

            case 7: {
                int index = readUnsignedByte();
                pushValue(GameBase.state.coords[index]);
                break;
            }

            case 8: {
                pushValue(GameBase.state.mode);
                break;
            }

            case 9: {
                int index = readUnsignedByte();
                pushValue(GameBase.state.counters[index]);
                break;
            }

            case 10: {
                pushValue(playerPos[2]);
                break;
            }

            case 11: {
                int index = readUnsignedByte();
                pushValue(GameBase.state.values[index]);
                break;
            }

            case 12: {
                int index = readUnsignedByte();
                pushValue(GameBase.state.position[index]);
                break;
            }

            case 13: {
                pushValue(GameBase.state.difficulty);
                break;
            }

            case 14: {
                int index = readUnsignedByte();
                // Booleans are pushed as 1 or 0.
                pushValue(GameBase.state.flags[index] ? 1 : 0);
                break;
            }

            case 15: {
                int index = readUnsignedByte();
                pushValue(GameBase.state.flags2[index] ? 1 : 0);
                break;
            }

            case 16: {
                int x = readUnsignedByte();
                int y = readUnsignedByte();
                pushValue(getTile(x, y));
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Pops the top as a and the next as b, so after the script pushes p then q, a is q and b is p.
     * Subtraction and division compute p - q and p / q; for example, pushing 10 then 3 with op 1
     * leaves 7. An unknown op consumes both values and pushes nothing, and an empty stack pops as
     * 0.
     */
    private boolean applyBinaryOp() {
        int op = readUnsignedByte();
        int a = popValue();
        int b = popValue();
        switch (op) {
            case 0: {
                pushValue(a + b);
                break;
            }

            case 1: {
                pushValue(b - a);
                break;
            }

            case 2: {
                pushValue(a * b);
                break;
            }

            case 3: {
                pushValue(b / a);
                break;
            }

            case 4: {
                if (a == b) {
                    pushValue(1);
                    break;
                }
                pushValue(0);
                break;
            }

            case 5: {
                if (a != b) {
                    pushValue(1);
                    break;
                }
                pushValue(0);
                break;
            }

            // Comparisons test the later-pushed value against the earlier one: pushing 2 then 5
            // with op 6 tests 5 >= 2 and pushes 1.
            case 6: {
                if (a >= b) {
                    pushValue(1);
                    break;
                }
                pushValue(0);
                break;
            }

            case 7: {
                if (a <= b) {
                    pushValue(1);
                    break;
                }
                pushValue(0);
                break;
            }

            case 8: {
                if (a > b) {
                    pushValue(1);
                    break;
                }
                pushValue(0);
                break;
            }

            case 9: {
                if (a < b) {
                    pushValue(1);
                    break;
                }
                pushValue(0);
                break;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * Pops first, then the next byte picks the target directly, with no leading literal byte as in
     * pushOperand. Index bytes follow the same layout as pushOperand's. Narrower targets keep only
     * the low bits: 70000 stored as a short becomes 4464.
     */
    private boolean storeOperand() {
        int value = popValue();
        int idx;
        switch (readUnsignedByte()) {
            case 1: {
                int row = readUnsignedByte();
                int col = readUnsignedByte();
                GameBase.state.tableValues[row][col] = (short) value;
                return true;
            }

            case 2: {
                idx = readUnsignedByte();
                GameBase.state.shortValues[idx] = (short) value;
                return true;
            }

            case 3: {
                GameBase.state.byteValue = (byte) value;
                return true;
            }

            case 4: {
                GameBase.state.varA = value;
                return true;
            }

            case 5: {
                GameBase.state.varB = value;
                return true;
            }

            case 6: {
                GameBase.state.varC = value;
                return true;
            }

            case 7: {
                idx = readUnsignedByte();
                GameBase.state.coords[idx] = value;
                return true;
            }

            case 8: {
                GameBase.state.mode = (short) value;
                return true;
            }

            case 9: {
                idx = readUnsignedByte();
                GameBase.state.counters[idx] = value;
                return true;
            }

            case 10: {
                playerPos[2] = (short) value;
                return true;
            }

            case 11: {
                idx = readUnsignedByte();
                GameBase.state.values[idx] = value;
                return true;
            }

            case 12: {
                idx = readUnsignedByte();
                GameBase.state.position[idx] = value;
                return true;
            }

            case 13: {
                GameBase.state.difficulty = (short) value;
                return true;
            }

            case 14: {
                idx = readUnsignedByte();
                GameBase.state.flags[idx] = value != 0;
                // Only flags 45 to 48 set needsRefresh.
                if (idx >= 45 && idx <= 48) {
                    needsRefresh = true;
                }
                return true;
            }

            case 15: {
                idx = readUnsignedByte();
                GameBase.state.flags2[idx] = value != 0;
                return true;
            }

            case 16: {
                int x = readUnsignedByte();
                int y = readUnsignedByte();
                setTile(x, y, (byte) value);
                // The cell is redrawn right after the write, so the map shows the new tile value.
                repaintCell(x, y);
                return true;
            }

            default:
                break;
        }
        return true;
    }

    /**
     * When stackTop is already 99 (100 entries), this returns false and the value is dropped.
     */
    private boolean pushValue(int value) {
        if (99 <= stackTop) {
            return false;
        }
        stackTop++;
        valStack[stackTop] = value;
        return true;
    }

    /**
     * Underflow yields 0 instead of failing.
     */
    private int popValue() {
        if (stackTop < 0) {
            return 0;
        }
        return valStack[stackTop--];
    }

    /**
     * Acts only outside mode 0, and only on tile 14 at (cursorX2, cursorY2), which becomes 13 and
     * is redrawn; debugMode also starts effect 1,3.
     */
    private void toggleTileAtCursor() {
        if (GameBase.state.mode == 0) {
            return;
        }
        if (getTile(cursorX2, cursorY2) == 14) {
            setTile(cursorX2, cursorY2, 13);
            repaintCell(cursorX2, cursorY2);
            if (debugMode) {
                GameBase.startEffect(1, 3);
            }
        }
    }

    /**
     * Clear means isPassable holds and nothing else occupies the cell: not the player, not
     * (cursorX, cursorY), not an active entry at either of its coordinate pairs, not tile 13 or
     * 14, and not any blockX/blockY pair. It returns false at the first hit.
     */
    private boolean isPathClear(int x, int y, int skip) {
        if (!isPassable(x, y)) {
            return false;
        }
        if (playerPos[0] == x && playerPos[1] == y) {
            return false;
        }
        if (cursorX == x && cursorY == y) {
            return false;
        }
        // Only the first animTick entries with non-zero activeFlags count; entry skip is passed
        // over, so its own cell does not count against it.
        for (int i = 0; i < animTick; i++) {
            if (activeFlags[i] != 0 && i != skip) {
                if (x == effectOffsetsX[i] && y == effectOffsetsY[i]) {
                    return false;
                }
                if (x == altSpriteX[i] && y == altSpriteY[i]) {
                    return false;
                }
            }
        }
        if (getTile(x, y) == 13 || getTile(x, y) == 14) {
            return false;
        }
        for (int i = 0; i < blockX.length; i++) {
            if (x == blockX[i] && y == blockY[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Modes 0, 10 and 18 each have one tile that always passes (103, 60 and 42). Otherwise
     * difficulty decides: at 1 or below, a tile value under cellOffsetX or a cell where
     * isAttackingAt holds passes; at 2, only tiles 61-65, 5-9, and 57 when flags[43] is set pass;
     * any higher difficulty passes every cell. At difficulty 2, tile 63 passes and tile 10 does
     * not.
     */
    private boolean isPassable(int x, int y) {
        switch (state.mode) {
            case 0:
                if (getTile(x, y) == 103) {
                    return true;
                }
                break;

            case 10:
                if (getTile(x, y) == 60) {
                    return true;
                }
                break;

            case 18:
                if (getTile(x, y) == 42) {
                    return true;
                }
                break;

            default:
                break;
        }
        if (state.difficulty <= 1) {
            if (getTile(x, y) < cellOffsetX) {
                return true;
            }
            if (isAttackingAt(x, y)) {
                return true;
            }
        } else if (state.difficulty == 2) {
            if ((61 <= getTile(x, y) && getTile(x, y) <= 65) || (5 <= getTile(x, y) && getTile(x, y) <= 9) || (state.flags[43] && getTile(x, y) == 57)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * From stage 0 this reads originX and lastKeyCode from two bytes, sets introTimer to 3 and
     * returns false. The next call, now in stage 1, returns true.
     */
    private boolean initializeScene() {
        switch (layoutType) {
            case 0:
                originX = readUnsignedByte();
                lastKeyCode = readUnsignedByte();
                dirty2 = true;
                pendingSlot = 0;
                introTimer = 3;
                layoutType = 1;
                break;

            case 1:
                return true;

            default:
                break;
        }
        return false;
    }

    private boolean readDirection() {
        // The byte is signed, so values above 127 are stored as negatives in both playerPos[2] and
        // lastDirection.
        byte value = readByte();
        playerPos[2] = value;
        lastDirection = value;
        return true;
    }

    private boolean applyDelay() {
        byte frames;
        // Zero and negative counts (bytes 128-255) become 1, then BitMask.pause gets frames * 66;
        // 3 frames give 198.
        if ((frames = readByte()) <= 0) {
            frames = 1;
        }
        BitMask.pause(frames * 66);
        return true;
    }

    /**
     * Stage 0 waits for isBusy2 to be false, then sets flags, starts effect 1,59 and action 3 and
     * resets the camera. Stage 1 waits for isBusy2 again. Stage 2 reads level, x, y and direction
     * bytes, performs the switch and returns true.
     */
    private boolean runLevelScript() {
        switch (layoutType) {
            case 0: {
                if (!isBusy2()) {
                    GameBase.setFlag(1);
                    GameBase.setFlag(0);
                    GameBase.startEffect(1, 59);
                    tryStartAction(3);
                    GameBase.setCamera(-1, -1);
                    layoutType = 1;
                }
                return false;
            }

            case 1: {
                if (!isBusy2()) {
                    layoutType = 2;
                }
                return false;
            }

            case 2: {
                byte value = readByte();
                int x = readUnsignedByte();
                int y = readUnsignedByte();
                int direction = readUnsignedByte();
                // Level 0 clears spawnId. Moving to a different level without keepCursor first
                // passes mode, x, y and facing to pushHistory, in that order.
                if (value == 0) {
                    state.spawnId = -1;
                } else if (!keepCursor && GameBase.state.mode != value) {
                    pushHistory(GameBase.state.mode);
                    pushHistory((short) playerPos[0]);
                    pushHistory((short) playerPos[1]);
                    pushHistory(GameBase.state.facing);
                }
                loadLevel(value, false);
                // For level 0 at (0, 0) this method leaves playerPos[0] and [1] alone. Otherwise x
                // and y are reduced by cursor and height as they stand after loadLevel; x 25 with
                // cursor 20 gives 5.
                if (value != 0 || x != 0 || y != 0) {
                    x = x % cursor;
                    y = y % height;
                    playerPos[0] = (short) x;
                    playerPos[1] = (short) y;
                }
                playerPos[2] = lastDirection = direction;
                resetPlayerPosition();
                // Both arguments are true for modes 0 and 62; mode 17 sets only the first.
                resetWrap(GameBase.state.mode == 0 || GameBase.state.mode == 17 || GameBase.state.mode == 62, (GameBase.state.mode == 0 || GameBase.state.mode == 62));
                refreshStatus();
                pending = 1;
                // These flags are cleared after every switch, so keepCursor affects only one level
                // change.
                keepCursor = false;
                finishPending = false;
                active = false;
                return true;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * Runs event 3 when eventFlags[5] is 1. Any exception thrown is caught and returned as false.
     */
    private static boolean refreshStatus() {
        try {
            if (eventFlags[5] == 1) {
                runEvent(state, 3);
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Stage 0 opens a panel, reads a 16-bit text index (plus 766 when alt is set) and wraps the
     * text into pages. Stage 1 grows the panel, and stage 2 reveals the page's four lines charStep
     * characters per call. Stage 3 waits for the key and then starts the next page or moves to
     * stage 4. Stage 4 shrinks the panel, applies nextState and returns true.
     */
    private boolean updateTextPanel(boolean alt) {
        // A pending restart re-reads textIndex and restarts at stage 1, page 0, with height 16,
        // unless the box is still in stage 0; the flag is cleared either way.
        if (pendingStart) {
            if (layoutType != 0) {
                currentText = getString(textIndex);
                textLines = wrapText(currentText);
                layoutType = 1;
                drawState = 1;
                panelHeight = 16;
                pageIndex = 0;
            }
            pendingStart = false;
        }
        switch (layoutType) {
            case 0: {
                if (!isBusy2()) {
                    GameBase.setCamera(153, -1);
                    GameBase.setView(1);
                    GameBase.showPanel(0, BitMask.screenWidth - 60 - 1 - 80,
                            BitMask.screenHeight - 60 - 1, 80,
                            60, 16416L, 16416L, 0);
                    textIndex = readUnsignedShort();
                    if (alt) {
                        textIndex += 766;
                    }
                    currentText = GameBase.getString(textIndex);
                    textLines = wrapText(currentText);
                    layoutType = 1;
                    drawState = 1;
                    pageIndex = 0;
                }
                return false;
            }

            case 1: {
                // Grows by 11 per call. From the 15 that stage 4 leaves, the height goes 26, 37,
                // 48, 59, 70, and the call that sees 70 clamps it and starts revealing.
                if (panelHeight >= 70) {
                    panelHeight = 70;
                    charsShown = 0;
                    if (eventFlags[0] == 1) {
                        charStep = 20;
                    } else {
                        charStep = 2;
                    }
                    lineIndex = 0;
                    layoutType = 2;
                    drawState = 2;
                    return false;
                }
                panelHeight += 11;
                return false;
            }

            case 2: {
                charsShown += charStep;
                if ((eventFlags[0] == 1) || BitMask.keyDown(20512L, 20512L)) {
                    lineIndex = 3;
                    charsShown = textLines[pageIndex][lineIndex].length();
                }
                if (charsShown >= textLines[pageIndex][lineIndex].length()) {
                    charsShown = 0;
                    if (++lineIndex >= 4) {
                        layoutType = 3;
                        drawState = 3;
                    }
                }
                return false;
            }

            case 3: {
                if (BitMask.keyDown(20512L, 20512L)) {
                    if (++pageIndex >= textLines.length) {
                        layoutType = 4;
                        drawState = 4;
                        return false;
                    }
                    // The panel is already 70 high here, so the next call goes straight to
                    // revealing and resets lineIndex.
                    layoutType = 1;
                    drawState = 1;
                }
                return false;
            }

            case 4: {
                // Shrinks by 11 per call; from 70 it passes 59, 48, 37 and 26, and finishes at 15.
                if (panelHeight <= 16) {
                    layoutType = 5;
                    drawState = 5;
                    applyState(nextState);
                    GameBase.setCamera(-2, -2);
                    return true;
                }
                panelHeight -= 11;
                return false;
            }

            default:
                break;
        }
        return false;
    }

    private void drawTextPanel(Graphics g) {
        if (pendingStart) {
            return;
        }
        switch (drawState) {
            case 0: {
                return;
            }

            case 1: {
                GameBase.drawPanel(g, 0, 35 - panelHeight / 2, BitMask.screenWidth, panelHeight);
                return;
            }

            case 2: {
                GameBase.drawPanel(g, 0, 0, BitMask.screenWidth, 70);
                if (lineIndex > 0) {
                    for (int line = 0; line < lineIndex; line++) {
                        GameBase.drawText(g, textLines[pageIndex][line], 5,
                                (5 + line * 15 + 7),
                                6);
                    }
                }
                // charsShown stays below the line length here, because updateTextPanel resets it
                // to 0 as soon as it reaches the length.
                GameBase.drawText(g, textLines[pageIndex][lineIndex].substring(0, charsShown), 5,
                        (5 + lineIndex * 15 + 7),
                        6);
                return;
            }

            case 3: {
                GameBase.drawPanel(g, 0, 0, BitMask.screenWidth, 70);
                for (int line = 0; line < 4; line++) {
                    GameBase.drawText(g, textLines[pageIndex][line], 5,
                            (5 + line * 15 + 7),
                            6);
                }
                break;
            }

            case 4: {
                GameBase.drawPanel(g, 0, 35 - panelHeight / 2, BitMask.screenWidth, panelHeight);
                break;
            }

            default:
                break;
        }
    }

    private boolean invokeAction() {
        // Java evaluates arguments left to right, so the first byte read becomes the first
        // argument.
        GameBase.performAction(readUnsignedByte(), readUnsignedByte());
        return true;
    }

    private boolean invokeSecondaryAction() {
        GameBase.performSecondary(readUnsignedByte(), readUnsignedByte());
        return true;
    }

    private static boolean isFlag26Set() {
        if (state.mode == 0 && state.flags[26]) {
            return true;
        }
        return false;
    }

    private static boolean isAtTargetPosition(int x, int y) {
        // True only in mode 0 with flags[26] set and (x, y) equal to (position[0], position[1]).
        if (isFlag26Set() && x == state.position[0] && y == state.position[1]) {
            return true;
        }
        return false;
    }

    /**
     * Tests the cell one step ahead along playerPos[2]: 0 moves y + 1, 2 moves y - 1, 1 moves x -
     * 1 and 3 moves x + 1. Any other value tests the player's own cell.
     */
    private boolean isNextStepBlocked() {
        int x = playerPos[0];
        int y = playerPos[1];
        if (playerPos[2] == 0) {
            y++;
        }
        if (playerPos[2] == 2) {
            y--;
        }
        if (playerPos[2] == 1) {
            x--;
        }
        if (playerPos[2] == 3) {
            x++;
        }
        // The step wraps once around the map: x = -1 with cursor 20 becomes 19, and x = 20 becomes
        // 0.
        if (cursor - 1 < x) {
            x -= cursor;
        } else if (x < 0) {
            x += cursor;
        }
        if (height - 1 < y) {
            y -= height;
        } else if (y < 0) {
            y += height;
        }
        int spriteIndex;
        if ((spriteIndex = findSpriteAt(x, y)) != -1 && tileTypes[spriteIndex] != 28) {
            return true;
        }
        if (findEntry(x, y) != -1) {
            return true;
        }
        if (getTile(x, y) == 80 && cachedPhase == 1) {
            return true;
        }
        // This check uses coords[0] and coords[1], not the stepped cell.
        if (effectImageIndex < 5) {
            if (state.difficulty == 3) {
                return true;
            }
            if (isAtTargetPosition(state.coords[0], state.coords[1])) {
                return true;
            }
        }
        return false;
    }
}

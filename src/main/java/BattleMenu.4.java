import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends Game {



    private void paintPlayer(Graphics graphics) {
        if (hasFlag26()) {
            // The player's own tile is anchored at pixel 152,110, and every other position is
            // drawn relative to it at 16 pixels per tile.
            int offsetX = 152 - (playerPos[0] << 4);
            int offsetY = 110 - (playerPos[1] << 4);
            if (Game.saveData.vehicle != 3) {
                // Shifting left 4 and then dividing by 16 cancels out exactly, so the scroll
                // offset is blockSize * areaIndex; it is skipped in party mode 3.
                offsetX += ((blockSize * areaIndex) << 4) / 16;
                offsetY += ((blockSize * lastTurn) << 4) / 16;
            }
            // Wrap the drawing position around the map edges
            int drawX = offsetX + (Game.saveData.startPos[0] << 4);
            // With a 40-tile map the wrap is 640 pixels, so a position of 330 is drawn at -310,
            // off-screen rather than duplicated.
            if (320 < drawX) {
                drawX -= mapWidth << 4;
            } else if (drawX < -16) {
                drawX += mapWidth << 4;
            }
            int drawY = offsetY + (Game.saveData.startPos[1] << 4);
            if (208 < drawY) {
                drawY -= mapHeight << 4;
            } else if (drawY < -16) {
                drawY += mapHeight << 4;
            }
            if (moveSpeed == 0) {
                emblemSprite.drawSprite(graphics, Game.saveData.startPos[2], cellSize, drawX, drawY);
            } else {
                emblemSprite.drawSprite(graphics, moveSpeed, cellSize, drawX, drawY);
            }
            // Advances on every paint, so the emblem animation speed follows the paint rate.
            cellSize++;
        }
    }

    private boolean checkSpecialTile() {
        if (28 <= Game.saveData.mapId && Game.saveData.mapId <= 33
                && 4 == getTile(playerPos[0], playerPos[1])) {
            // The value chosen here is later swapped by overlay state 8 before being applied as
            // the lead sprite's palette mode.
            animFrame = 1;
            return true;
        }
        if (39 <= Game.saveData.mapId && Game.saveData.mapId <= 43
                && 4 == getTile(playerPos[0], playerPos[1])) {
            animFrame = 4;
            return true;
        }
        return false;
    }

    private boolean isFacingSwitch() {
        // Only command 7 at warpSrc 119 to 122 can trigger a switch. The checked tile is the one
        // the player faces: 0 is y+1, 2 is y-1, 1 is x-1 and 3 is x+1.
        if (sceneMode == 7 && (warpSrc == 122 || warpSrc == 121 || warpSrc == 120 || warpSrc == 119)) {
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
     * cursorX is the phase. Phase 0 loads the indicator sprite and arms the paint; phase 1
     * counts frames and reports done on its seventh call, once the count reaches 7.
     */
    private boolean tickWait() {
        switch (cursorX) {
            case 0:
                cursor = Game.loadMinigame(26);
                cursorY = 0;
                cutsceneActive = true;
                cursorX = 1;
                break;

            case 1:
                cursorY++;
                if (6 < cursorY) {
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
        if (!cutsceneActive) {
            return;
        }
        // The indicator is drawn only over actor 0, and only while that actor is active and of
        // kind 27.
        if (cursor == null || actorStates[0] == 0 || actorSprites[0] != 27) {
            return;
        }
        switch (Game.saveData.mapId) {
            case 5:
                cursor.mode = 2;
                break;

            case 10:
                cursor.mode = 3;
                break;

            case 33:
                cursor.mode = 1;
                break;

            case 63:
                cursor.mode = 0;
                break;

            default:
                cursor.mode = -1;
                break;
        }
        int drawX = 152 - (playerPos[0] << 4) - ((blockSize * areaIndex) << 4) / 16
                + 8;
        int drawY = 110 - (playerPos[1] << 4) - ((blockSize * lastTurn) << 4) / 16
                + 8;
        // Frames 0 to 3 animate, and the sprite holds frame 4 for the remaining counts.
        if (cursorY < 4) {
            cursor.drawSprite(graphics, 3, cursorY, drawX + (actorX[0] << 4), drawY + (actorY[0] << 4));
        } else {
            cursor.drawSprite(graphics, 3, 4, drawX + (actorX[0] << 4), drawY + (actorY[0] << 4));
        }
        // The mode is reset after drawing because the sprite is shared, and -1 is the untinted
        // mode.
        cursor.mode = -1;
    }

    /**
     * The command steppers share one pattern: request an overlay state, wait until it is no longer
     * busy, then return true once. Leaving scriptStep at 2 makes later calls return false until
     * the command resets it.
     */
    private boolean stepCommandOne() {
        switch (scriptStep) {
            case 0:
                if (requestState(4)) {
                    Game.openMinigame(14);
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
                if (requestState(5)) {
                    Game.openMinigame(14);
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
                if (requestState(7)) {
                    // The four script bytes are consumed only once the overlay accepts state 7, in
                    // this order: sound id, glyph set for state 7, target tile x, target tile y.
                    lineCount = readUnsignedByte();
                    borderWidth = readUnsignedByte();
                    cellRows = readUnsignedByte();
                    fadeIndex = readUnsignedByte();
                    BattleMenu self = this;
                    // Target 0,0 and 255,255 are fixed positions and bypass the tile-relative
                    // formula below.
                    if (cellRows == 0 && self.fadeIndex == 0) {
                        self.borderHeight = 160;
                        self.cellCols = 118;
                    } else if (self.cellRows == 255 && self.fadeIndex == 255) {
                        self.borderHeight = 176;
                        self.cellCols = 86;
                    } else {
                        // The subtraction binds tighter than the shift, so this is (target tile -
                        // player tile) * 16 pixels from the 160 base; target x 12 with player x 10
                        // gives 160 + 32 = 192.
                        self.borderHeight = 160 + (self.cellRows - self.playerPos[0] << 4);
                        self.cellCols = 118 + (self.fadeIndex - self.playerPos[1] << 4);
                    }
                    if (Game.saveData.vehicle == 3) {
                        self.cellCols -= 40;
                    }
                    Game.openMinigame(lineCount);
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
                if (requestState(6)) {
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
                animFrame = Game.rgb(readUnsignedByte(), readUnsignedByte(),
                        readUnsignedByte());
                if (requestState(1)) {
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
     * lineStep is the running overlay state and lastCellY its sub-step. From idle (0) any state
     * is accepted; from 1 only 1, 2 or 3; from 8 only 8, 2 or 3; every other running state
     * refuses, and the caller retries on a later tick.
     */
    private boolean requestState(int state) {
        switch (this.lineStep) {
            case 0:
                this.lineStep = state;
                lastCellY = 0;
                return true;

            case 1:
                if (state == 1 || state == 3 || state == 2) {
                    this.lineStep = state;
                    lastCellY = 0;
                    return true;
                }
                break;

            case 8:
                if (state == 8 || state == 3 || state == 2) {
                    this.lineStep = state;
                    lastCellY = 0;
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
     * they run and requestState may still replace them.
     */
    private boolean isBusy() {
        if (lineStep == 0 || lineStep == 1 || lineStep == 8) {
            return false;
        }
        return true;
    }

    private boolean isState(int value) {
        if (lineStep == value) {
            return true;
        }
        return false;
    }

    /**
     * Each state runs a setup at sub-step 0 and one idle tick at sub-step 1, then repeats sub-step
     * 2 until done. Finishing always returns the overlay to 0.
     */
    private void updateState() {
        boolean done = false;
        switch (lineStep) {
            case 0:
                return;

            case 1:
                switch (lastCellY) {
                    case 0:
                        lastCellY = 1;
                        break;

                    case 1:
                        lastCellY = 2;
                        break;

                    case 2:
                        done = true;
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (lastCellY) {
                    case 0:
                        Game.setHudBadges(-1, -1);
                        gridOffsetX = 110;
                        lastCellY = 1;
                        break;

                    case 1:
                        lastCellY = 2;
                        break;

                    case 2:
                        // The letterbox shrinks 8 pixels per tick from 110: 110, 102, ..., 6, then
                        // -2 is clamped to 0 on the fourteenth shrink.
                        gridOffsetX -= 8;
                        if (gridOffsetX < 0) {
                            gridOffsetX = 0;
                            if (!hasScript()) {
                                Game.setHudBadges(-1, 154);
                            }
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (lastCellY) {
                    case 0:
                        gridOffsetX = 110;
                        currentLevel = 0;
                        lastCellY = 1;
                        break;

                    case 1:
                        lastCellY = 2;
                        break;

                    case 2:
                        // The bar grows 7 pixels per tick and finishes on the sixteenth tick, at
                        // 112, the first value over 110.
                        currentLevel += 7;
                        if (110 < currentLevel) {
                            highlightIndex = 2;
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (lastCellY) {
                    case 0:
                        Game.setHudBadges(-1, -1);
                        frameSkip = 0;
                        lastCellY = 1;
                        break;

                    case 1:
                        lastCellY = 2;
                        break;

                    case 2:
                        // Selection is disabled once the counter passes 10 here and 23 in state 5,
                        // while the glyph animation keeps running until isDone reports the end.
                        if (10 < frameSkip) {
                            scrollReady = false;
                        }
                        if (!Game.minigame.checkHit(0, frameSkip)) {
                            frameSkip++;
                        } else {
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                switch (lastCellY) {
                    case 0:
                        Game.setHudBadges(-1, -1);
                        frameSkip = 0;
                        lastCellY = 1;
                        break;

                    case 1:
                        lastCellY = 2;
                        break;

                    case 2:
                        if (23 < frameSkip) {
                            scrollReady = false;
                        }
                        if (!Game.minigame.checkHit(1, frameSkip)) {
                            frameSkip++;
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
                switch (lastCellY) {
                    case 0:
                        frameSkip = 0;
                        lastCellY = 1;
                        break;

                    case 1:
                        lastCellY = 2;
                        break;

                    case 2:
                        frameSkip++;
                        if (Game.minigame.checkHit(borderWidth, frameSkip)) {
                            done = true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 8:
                // Sub-step 0 swaps palette modes 1 and 2 and turns 4 into 3, then applies the
                // result to the lead member. Sub-step 1 clears all member modes, so the swapped
                // mode lasts only one update.
                switch (lastCellY) {
                    case 0:
                        lastCellY = 1;
                        if (animFrame == 1) {
                            animFrame = 2;
                        } else if (animFrame == 2) {
                            animFrame = 1;
                        } else if (animFrame == 4) {
                            animFrame = 3;
                        }
                        Game.entities[Game.saveData.members[0].spriteIndex].mode = animFrame;
                        break;

                    case 1:
                        resetTileMarks();
                        lastCellY = 2;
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
            lineStep = 0;
        }
    }

    /**
     * The counter steps 8, 12, 16, 20 and leaves sub-step 1 after four ticks. Sub-step 2 then
     * blocks the calling thread for a full second before the state ends, and any interruption is
     * ignored.
     */
    private boolean waitPause() {
        switch (lastCellY) {
            case 0:
                gridOffsetY = 4;
                lastCellY = 1;
                break;

            case 1:
                gridOffsetY += 4;
                if (16 < gridOffsetY) {
                    lastCellY = 2;
                    scrollReady = false;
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
        DataReader.open("c", Game.slotTable);
        fontLarge = Game.getEntity(65, 22, 23);
        bodySprite = Game.getEntity(66, 24, 25);
        emblemSprite = Game.getEntity(67, 26, 27);
        Game.fontSmall = Game.getEntity(29, 16, 17);
        Game.cpSprite = Game.getEntity(28, 2, 3);
        DataReader.close();
        DataReader.open("ch", Game.colOffsetTable);
        // Each member gets sprite slot 4 + i, and the image range is picked by level, 4 indices
        // per level: level 2 loads 10 and 11. The collection before each load frees memory between
        // the large allocations.
        for (int i = 0; i < 4; i++) {
            System.gc();
            short level = Game.saveData.members[i].classId;
            Game.saveData.members[i].spriteIndex = i + 4;
            Game.getEntity(Game.saveData.members[i].spriteIndex, 2 + (level << 2),
                    3 + (level << 2));
        }
        Game.iconSprite = Game.entities[Game.saveData.members[0].spriteIndex];
        DataReader.close();
    }

    /**
     * Frees the same slots loadResources fills (65, 66, 67, 29, 28 and 4 to 7), so the two must be
     * kept in step.
     */
    public static void releaseResources() {
        fontLarge = null;
        bodySprite = null;
        emblemSprite = null;
        Game.fontSmall = null;
        Game.cpSprite = null;
        Game.releaseEntity(65);
        Game.releaseEntity(66);
        Game.releaseEntity(67);
        Game.releaseEntity(29);
        Game.releaseEntity(28);
        Game.iconSprite = null;
        for (int i = 0; i < 4; i++) {
            Game.releaseEntity(i + 4);
        }
    }

    public static void clearCurrent() {
        // -1 marks that no flash is running.
        levelType = -1;
    }

    public static void clearImages() {
        // Empties each slot but keeps the two-slot outer array for later reloads.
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
                warpSrc = 0;
                loadResources();
                for (int i = 0; i < Game.slotValues.length; i++) {
                    Game.slotValues[i] = 0;
                }
                break;

            case 3:
                renderer = new Renderer();
                break;

            case 6: {
                cursor = null;
                cursorX = 0;
                menuIndex = 0;
                talkTarget = -1;
                musicPlaying = false;
                scrollLocked = false;
                done = false;
                resetPending = false;
                cutsceneActive = false;
                eventRunning = false;
                inputLocked = false;
                // Party mode 3 starts with speed 0, so paintPlayer draws the emblem by the party's
                // facing. Other modes use the fixed speed 4.
                moveSpeed = 0;
                if (Game.saveData.vehicle != 3) {
                    moveSpeed = 4;
                }
                DataReader.reset();
                sceneMode = 0;
                scriptStep = 0;
                firstMove = true;
                pendingSpecial = false;
                scriptBytes = null;
                bufferPosition = 0;
                eventData = null;
                DataReader.open("cp", Game.frameTable);
                byte[] bs;
                // Every table entry starts with a two-byte record count, followed by fixed-size
                // records of unsigned bytes. Here each record is one pair.
                int count = DataReader.readShort(bs = DataReader.readEntry(26), 0);
                int pos = 2;
                spriteTable = new short[count][2];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 2; j++) {
                        spriteTable[i][j] = (short) (bs[pos] & 0xff);
                        pos++;
                    }
                }
                byte[] bs1;
                int count1 = DataReader.readShort(bs1 = DataReader.readEntry(27), 0);
                int pos1 = 2;
                markerPositions = new short[count1][4];
                for (int i = 0; i < count1; i++) {
                    for (int j = 0; j < 4; j++) {
                        markerPositions[i][j] = (short) (bs1[pos1] & 0xff);
                        pos1++;
                    }
                }
                byte[] bs2;
                int count2 = DataReader.readShort(bs2 = DataReader.readEntry(28), 0);
                int pos2 = 2;
                defaultTiles = new byte[count2];
                tileFlags = new byte[count2];
                tileColors = new byte[count2];
                frameOffsets = new short[count2];
                frameSizes = new short[count2];
                // Each record is 7 bytes: three single bytes, then two shorts at record offsets 3
                // and 5.
                for (int i = 0; i < count2; i++) {
                    defaultTiles[i] = bs2[pos2++];
                    tileFlags[i] = bs2[pos2++];
                    tileColors[i] = bs2[pos2++];
                    frameOffsets[i] = (short) DataReader.readShort(bs2, pos2);
                    frameSizes[i] = (short) DataReader.readShort(bs2, pos2 + 2);
                    pos2 += 4;
                }
                byte[] bs3;
                int count3 = DataReader.readShort(bs3 = DataReader.readEntry(29), 0);
                int pos3 = 2;
                blinkPattern = new byte[count3];
                for (int i = 0; i < count3; i++) {
                    blinkPattern[i] = bs3[pos3];
                    pos3++;
                }
                DataReader.close();
                DataReader.open("m", Game.levelOffsetTable);
                DataReader.seek(68);
                tileBuffers = readByteTables();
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
                // Scenes 0, 17 and 62 set the first flag; only 0 and 62 set the second.
                resetWrap(Game.saveData.mapId == 0
                                || Game.saveData.mapId == 17 || Game.saveData.mapId == 62,
                        Game.saveData.mapId == 0 || Game.saveData.mapId == 62);
                Game.updateSlots(0);
                dirty = false;
                soundOn = false;
                moveCount = 1;
                ensureOffscreen();
                dialogVisible = true;
                break;
            }

            case 15:
                result = true;
                Game.iconSprite = null;
                break;

            default:
                break;
        }
        Game.loadStep++;
        return result;
    }

    private static void resetTileMarks() {
        // Clears the palette mode on both sprites of all four members, with -1 as the neutral
        // mode.
        Game.entities[Game.saveData.members[0].spriteIndex].mode = -1;
        Game.entities[Game.saveData.members[1].spriteIndex].mode = -1;
        Game.entities[Game.saveData.members[2].spriteIndex].mode = -1;
        Game.entities[Game.saveData.members[3].spriteIndex].mode = -1;
        Game.entities[Game.saveData.members[0].secondSprite].mode = -1;
        Game.entities[Game.saveData.members[1].secondSprite].mode = -1;
        Game.entities[Game.saveData.members[2].secondSprite].mode = -1;
        Game.entities[Game.saveData.members[3].secondSprite].mode = -1;
    }

    /**
     * Runs once per start. Step 3 ends silently the first time, when sound is still off, and on
     * later runs opens the letterbox overlay and plays the message, then waits for it in step 4.
     */
    private void stepLine() {
        switch (moveCount) {
            case 0:
                return;

            case 1:
                highlightIndex = 2;
                playScript(eventData[0]);
                moveCount = 2;
                return;

            case 2:
                moveCount = 3;
                return;

            case 3:
                highlightIndex = 0;
                if (!soundOn) {
                    moveCount = 0;
                    soundOn = true;
                    dirty = true;
                    return;
                }
                requestState(2);
                moveCount = 4;
                Game.triggerAction(1, 58);
                return;

            case 4:
                if (!isBusy()) {
                    moveCount = 0;
                    dirty = true;
                }
                break;

            default:
                break;
        }
    }

    private void prepareStart() {
        PartySet partySet;
        int lastTurnValue;
        // With a pending save, the stored menuCount is kept and the tile is not re-examined.
        if (inputLocked) {
            partySet = Game.saveData;
            lastTurnValue = menuCount;
        } else {
            partySet = Game.saveData;
            int x = playerPos[0];
            int y = playerPos[1];
            int tile = x; BattleMenu self = this;
            // Tile type 1 is forced on tiles 13 or 14 in a special area. Level types 0 and 1
            // always give 0, and types 6 and 4 give 0 on tiles 31 and 63. Otherwise tiles below 14
            // give 0 and the rest give 1.
            lastTurnValue = soundEnabled && (self.getTile(self.playerPos[0], self.playerPos[1]) == 13
                    || self.getTile(self.playerPos[0], self.playerPos[1]) == 14) ? 1
                    : fillCount == 0 ? 0
                    : fillCount == 1 ? 0
                    : fillCount == 6 && self.getTile(tile, y) == 31 ? 0
                    : fillCount == 4 && self.getTile(tile, y) == 63 ? 0
                    : self.getTile(tile, y) < 14 ? 0 : 1;
        }
        partySet.layer = (short) lastTurnValue;
        barHeight = gameSeconds = playerPos[0];
        boxWidth = pauseFrames = playerPos[1];
        // Outside scene 0, a start on tile 13 rewrites that tile to 14 before play begins.
        if (Game.saveData.mapId != 0
                && getTile(playerPos[0], playerPos[1]) == 13) {
            setTile(playerPos[0], playerPos[1], 14);
        }
        if (Game.saveData.mapId != 0) {
            Game.saveData.vehicle = 0;
        } else if (isSpecialTile(playerPos[0], playerPos[1])) {
            ensureEnableMode();
        }
        BattleMenu self = this;
        // Slot 0 holds -1, every further slot the index before it
        frameData = new byte[actorStates.length + 1];
        for (int i = 0; i < self.frameData.length; i++) {
            self.frameData[i] = (byte) (i - 1);
        }
        self.sortDrawOrder();
        // The encounter counter always starts negative, at -2 minus a random offset.
        scrollOffset = -2 - randomInt(4);
        scrollReady = true;
    }
}

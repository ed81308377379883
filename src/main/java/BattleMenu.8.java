import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends Game
{ 

    public final int update()
    {
        // While overlayDelay counts down, the frame does nothing else and skips updateCommon.
        // refreshView runs on the last counted frame, so a delay of 3 gives two empty frames and
        // then a refresh.
        if (overlayDelay > 0)
        {
            if (overlayDelay == 1) refreshView();
            -- overlayDelay;
            return -1;
        }

        // Volume keys are read only in states where the screen has no modal step of its own: the
        // map with no script command 6, 8 or 9 running and no action phase, the command menu, the
        // battle while the renderer is idle, and the info and item screens.
        if ((currentIndex == 8 || currentIndex == 11 || ((currentIndex == 5) && (renderer.isRunning())) || (currentIndex == 16) || (currentIndex == 2 && dirty && displayX == 0 && sceneMode != 6 && (sceneMode != 9 || charIndex != 9) && !isState(3) && !isState(2))))
        {
            if (DataReader.isPressed(2048L))
            Game.toggleMode();
            if (DataReader.isPressed(1024L))
            Game.toggleOption();
        }
        switch (currentIndex)
        {
            case 0:
            {
                DataReader.showLoading();
                Game.setHudBadges(-1, -1);
                Game.loadStep = 0;
                scrollPhaseX2 = -1;
                needsRedraw = false;
                targetIndex = 25;

                break;
            }
            case 1:
            {
                Game.setHudBadges(-1, 154);
                markDirty();

                if (this.commandMenu != null) this.commandMenu.releaseMenus();
                this.commandMenu = null;
                highlightIndex = dirty ? 0 : 2;
                System.gc();
                DataReader.resetInput();
                targetIndex = 2;

                break;
            }
            case 2:
            {
                if (Game.keyEnabled && (displayX == 0 && sceneMode != 6 && sceneMode != 8 && sceneMode != 9 && !isState(3) && !isState(2))) triggerDefaultAction();
                runStates();
                updateActors();
                updateActionPhase();
                updateState();

                break;
            }
            case 3:
            {
                Game.enableGroup(0);
                stepCounter = 200;
                resetTileMarks();

                if (isFacingSwitch())
                {
                    cursorX = 0;
                    stepCounter = 100;
                }
                targetIndex = 50;
            }
            // Case 3 has no break, so it runs into this case in the same frame with stepCounter
            // already set to 100 or 200.
            case 50:
            {
                switch (stepCounter)
                {
                    case 100:
                    {
                        if (tickWait())
                        {
                            stepCounter = 200;
                            cursor = null;
                        }
                        break;
                    }
                    case 200:
                    {
                        // The value -2 is picked up by state 4, which adds one per frame and sets
                        // up the battle once it reaches 5. That makes seven waiting frames.
                        warpDst = -2;
                        if (warpSrc == 123)
                            Renderer.lastKey = 21;
                        else
                            Renderer.lastKey = 15;

                        targetIndex = 4;
                        Game.setHudBadges(-1, -1);
                    }
                }
                break;
            }
            case 4:
            {
                if (warpDst >= 5)
                {
                    // When lockInput is set, startY and warpSrc are used as the battle arguments
                    // instead of the terrain and a random encounter. The flag is cleared so the
                    // next battle is random again.
                    if (lockInput) {
                        renderer.setViewport(startY, warpSrc);
                    }
                    else {
                        renderer.setViewport(getTerrainType(), pickEncounter());
                    }
                    lockInput = false;

                    targetIndex = 51;
                    Game.glyphBytes = null;
                    renderer.startLoad(0, -1);
                }
                ++ warpDst;
                break;
            }
            case 5:
            {
                int result;
                if ((result = renderer.update()) == 1)
                {
                    Game.enableGroup(0);
                    targetIndex = 24;
                    Game.loadStep = 0;
                    DataReader.showLoading();
                }
                else
                {
                    if (result == 2)
                    {
                        // finish the game
                        targetIndex = 17;
                    }
                }
                break;
            }
            case 6:
            {
                DataReader.resetInput();
                targetIndex = 2;
                resetTileMarks();
                cutsceneActive = false;
                markDirty();
                System.gc();
                break;
            }
            case 7:
            {
                Game.setHudBadges(-2, -2);
                Game.updateSlots(0);
                Game.loadStep = 1;
                targetIndex = 21;
                break;
            }
            case 8:
            {
                switch (commandMenu.update())
                {
                    case 1:
                    {
                        triggerDefaultAction();
                        targetIndex = 1;
                        if ((Game.saveData.flags[40] && !Game.saveData.flags[25]) || (Game.saveData.flags[42] && !Game.saveData.flags[22]) ||
                            (Game.saveData.flags[41] && !Game.saveData.flags[39]) || (Game.saveData.flags[44] && !Game.saveData.flags[26])) Game.setHudBadges(-1, -1);
                        break;
                    }
                    case 2:
                    {
                        triggerDefaultAction();
                        inputLocked = true;
                        targetIndex = 1;
                        break;
                    }
                    case 3:
                    {
                        triggerDefaultAction();
                        eventRunning = true;
                        targetIndex = 1;
                        break;
                    }
                    case 4:
                    {
                        targetIndex = 17;
                        break;
                    }
                    case 5:
                    {
                        recoverParty(1);
                        setActionType(0);
                        targetIndex = 1;
                        break;
                    }
                    case 6:
                    {
                        recoverParty(2);
                        setActionType(1);
                        targetIndex = 1;
                        break;
                    }
                    case 7:
                    {
                        recoverParty(3);
                        setActionType(2);
                        targetIndex = 1;
                        break;
                    }
                }
                break;
            }
            case 11:
            {
                if (warpSrc == 123)
                {
                    if (!Game.isActionReady(0, 17))
                    {
                        Game.enableGroup(0);
                        Game.triggerAction(0, 17);
                    }
                }
                else if (!Game.isActionReady(0, 1))
                {
                    Game.enableGroup(0);
                    Game.triggerAction(0, 1);
                }

                // Key 8192 leaves at once. Otherwise the request only starts after warpDst has
                // counted down to zero.
                if (DataReader.isPressed(8192L))
                {
                    targetIndex = 13;
                }
                else if (warpDst <= 0)
                {
                    if (Game.isPageRevealed())
                    {
                        // Once the request has started, it is checked no sooner than 3000 ms after
                        // its start time. Until then it is neither polled nor finished.
                        if (System.currentTimeMillis() - lastCheckTime > 3000L)
                        {
                            if (Game.isRevealComplete())
                            {
                                targetIndex = 13;
                            }
                            else
                            {
                                Game.nextRevealPage();
                            }
                        }
                    }
                    else
                    {
                        Game.advanceReveal();
                        this.lastCheckTime = System.currentTimeMillis();
                    }
                }
                if (warpDst > 0)
                {
                    --warpDst;
                    Game.dirty = true;
                }
                break;
            }
            case 12:
            {
                DataReader.open("c", Game.slotTable);
                infoPanel = Game.getEntity(68, 10, 11);
                DataReader.close();
                computeMapOffset();
                resetTileMarks();
                Game.enableGroup(0);
                targetIndex = 30;
            }
            // Case 12 has no break, so after loading the infoPanel sprite it runs into this case in
            // the same frame.
            case 30:
            {
                Game.saveData.flags[35] = true;
                boxY = 0;
                DataReader.freeEntry(2);
                if (warpSrc == 123)
                {
                    speedMode = 345;
                    infoPanel.mode = 1;
                }
                else
                {
                    speedMode = 344;
                    infoPanel.mode = 0;
                }
                Game.revealText = DataReader.loadString(speedMode);
                // The view is 20 pixels shorter than the box set by computeMapOffset.
                Game.startReveal(nextFrame, (startX - 20));
                Game.setHudBadges(-1, 152);
                targetIndex = 11;
                warpDst = 0;
                break;
            }
            case 13:
            {
                Game.clearReveal();
                DataReader.unloadTextPage(2);
                infoPanel = null;
                Game.setHudBadges(-1, -1);
                Game.enableGroup(0);
                if (warpSrc == 123)
                {
                    boxY = 26;
                    targetIndex = 22;
                }
                else
                {
                    Game.triggerAction(0, 3);
                    targetIndex = 1;
                }
                break;
            }
            case 14:
            {
                resetTileMarks();
                Game.enableGroup(0);
                Game.setHudBadges(-1, -1);
                targetIndex = 15;
                Game.loadStep = 0;

                DataReader.showLoading();
                resetView();
                System.gc();
                break;
            }
            case 15:
            {
                if (drawSegment(Game.loadStep))
                {
                    DataReader.hideLoading();
                    Game.setHudBadges(223, 150);
                    targetIndex = 16;
                }
                Game.loadStep ++;
                break;
            }
            case 16:
            {
                if (encounterDone)
                {
                    boolean loaded = drawSegment(Game.loadStep);
                    Game.loadStep ++;
                    if (loaded)
                    {
                        DataReader.hideLoading();
                        encounterDone = false;
                        Game.setHudBadges(223, 150);
                    }
                    break;
                }
                if (DataReader.isPressed(8192L))
                {
                    scrollPhaseX2 = 3;
                    triggerDefaultAction();
                    targetIndex = 1;
                    Game.setHudBadges(-1, -1);
                }
                else
                {
                    updateScroll();
                }            
                break;
            }
            case 17:
            {
                if ((renderer != null)) Renderer.requestStop();
                targetIndex = 0;
                currentIndex = 0;
                Game.setHudBadges(-1, -1);
                DataReader.unloadTextPage(12);
                DataReader.unloadTextPage(3);
                DataReader.unloadTextPage(4);
                // Returns before updateCommon. currentIndex and targetIndex are both reset to 0, so
                // the next entry starts loading from scratch.
                return 1;
            }
            case 18:
            {
                boxY = -1;
                if (boxY >= 0) break;
                targetIndex = 19;
                Game.setHudBadges(153, -1);
                break;
            }
            case 19:
            {
                if (DataReader.isPressed(4096L))
                {
                    boxY = 0;
                    targetIndex = 20;
                    Game.setHudBadges(-1, -1);
                }
                break;
            }
            case 20:
            {
                boxY = 27;
                if (boxY <= 26) break;
                Game.saveSlot(null, 3);
                System.gc();
                warpSrc = 0;
                targetIndex = 17;
                Game.endingSprite = null;
                Game.releaseEntity(26);
                break;
            }
            case 21:
            {
                resetTileMarks();
                Game.enableGroup(0);
                commandMenu = new PartyScreen();
                commandMenu.enter();
                commandMenu.update();
                System.gc();
                targetIndex = 8;
                Game.refreshPlayerSlot(Game.saveData);
                Game.setHudBadges(149, 150);
                DataReader.hideLoading();
                break;
            }
            case 22:
            {
                releaseResources();
                DataReader.open("c", Game.slotTable);
                Game.endingSprite = Game.getEntity(26, 8, 9);
                DataReader.close();
                targetIndex = 18;
                break;
            }
            case 23:
            {
                if (prepareStartState())
                {
                    targetIndex = 1;
                    DataReader.hideLoading();
                }
                break;
            }
            case 24:
            {
                switch (Game.loadStep)
                {
                    case 0:
                    {
                        renderer.onShow();
                        break;
                    }
                    case 1:
                    {
                        // With warpSrc 123 this step hands over to state 12, so step 2 does not
                        // rebuild the map.
                        if (warpSrc == 123) {
                            Game.enableGroup(0);
                            warpDst = -2;
                            targetIndex = 12;
                            DataReader.hideLoading();
                        }
                        else
                        {
                            triggerDefaultAction();
                        }
                        break;
                    }
                    case 2:
                    {
                        markDirty();
                        requestState(2);
                        updateState();
                        targetIndex = 6;
                        DataReader.hideLoading();
                        break;
                    }
                }
                // loadStep moves the teardown forward one step per frame. Steps past 2 only count
                // up.
                Game.loadStep++;
                break;
            }
            case 25:
            {
                clearImages();
                targetIndex = 23;
                break;
            }
            case 51:
            {
                switch (Renderer.getResult())
                {
                    case 0:
                    {
                        Game.setHudBadges(-2, -2);
                        highlightIndex = 0;
                        System.gc();
                        targetIndex = 5;
                        break;
                    }
                    case -2:
                    {
                        // A load state of -2 asks the renderer to start phase 0 again. Any other
                        // value waits another frame.
                        renderer.startLoad(0, -1);
                        break;
                    }
                }
                break;
            }
        }
        updateCommon();
        return -1;
    }

    /**
     * Clamps the infoPanel frame to 320 by 203 and centres it. For example, a 280 by 150 frame
     * gives enableMode 20 and lastKey 26, since (203 - 150) / 2 rounds down.
     */
    private void computeMapOffset()
    {
        if (infoPanel == null) return;

        nextFrame = infoPanel.frameWidth(0);
        startX = infoPanel.frameHeight(0);
        if (nextFrame > 320) nextFrame = 320;
        if (startX > 203) startX = 203;

        enableMode = (320 - nextFrame) / 2;
        lastKey = (203 - startX) / 2;
    }

    /**
     * An item that is already taken plays script 8 and returns false without trying to give it
     * again.
     */
    private boolean useItem(int itemIndex)
    {
        if (Game.saveData.itemsTaken[itemIndex]) {
        	loadScript(8);
            return false;
        }
        
        int group = -1;
        int groupIndex;
        boolean given = Game.addItem(frameOffsets[itemIndex], frameSizes[itemIndex]);
        if (given)
        {
            // find the group of items that are taken together
            for (groupIndex = 0; groupIndex < spriteGroups.length; groupIndex++)
            {
                for (int slot = 0; slot < spriteGroups[groupIndex].length; slot++)
                {
                    if (spriteGroups[groupIndex][slot] == itemIndex)
                    {
                        group = groupIndex;
                        break;
                    }
                }
            }

            groupIndex = group;
            if (group == -1)
            {
                Game.saveData.itemsTaken[itemIndex] = true;

                setTile(tileFlags[itemIndex], tileColors[itemIndex], 46);
                drawTile(tileFlags[itemIndex], tileColors[itemIndex]);
            }
            else
            {
                // Every member of the group is marked taken. Only members whose map in defaultTiles
                // matches the current map get their tile replaced with 46, because the others are
                // not on screen.
                for (int slot = 0; slot < spriteGroups[groupIndex].length; slot++)
                {
                    short item = spriteGroups[groupIndex][slot];
                    Game.saveData.itemsTaken[item] = true;

                    if (Game.saveData.mapId == defaultTiles[item])
                    {
                        setTile(tileFlags[item], tileColors[item], 46);
                        drawTile(tileFlags[item], tileColors[item]);
                    }
                }
            }
        }

        int textId;
        if (given)
        {
            if (Game.isItemId(frameOffsets[itemIndex]))
            {
                // Argument 6 holds text id 346 + 2 * item id. For example, item 5 gives 356.
                DataReader.setArg(6, 346 + 2*frameOffsets[itemIndex]);
                textId = 54;
            }
            else if(Game.isMoneyItem(frameOffsets[itemIndex]))
            {
                Game.triggerAction(0, 0);
                // Key item texts start at 558 for item id 89. Item 100 gives text 569 and also
                // sets flag 8.
                textId = 558 + frameOffsets[itemIndex] - 89;

                if (frameOffsets[itemIndex] == 100)
                {
                    Game.saveData.flags[8] = true;
                }
            }
            else if (frameSizes[itemIndex]  == -1)
            {
                textId = 56;
            }
            else if(frameSizes[itemIndex]  == -2)
            {
                textId = 57;
            }
            else
            {
                DataReader.setField(3, frameSizes[itemIndex] + "");
                textId = 58;
            }
        }
        else textId = 59;

        // Builds a three-byte script: command 10 followed by the text id, high byte first, as
        // readUnsignedShort expects. For example, text 569 becomes 10, 2, 57. The buffer is static
        // and shared, so another call overwrites the bytes of a script still reading it.
        colorBuffer[0] = 10;
        colorBuffer[1] = (byte)(textId >> 8);
        colorBuffer[2] = (byte)textId;
        final byte[] message;
        startScript(message = colorBuffer);
        return given;
    }

    private boolean hasScript()
    {
        if (scriptBytes != null)
        {
            return true;
        }

        return false;
    }
    /**
     * A position past the end or a zero byte ends the script with command 0. Each new command
     * clears scriptStep.
     */
    private boolean readNextCommand()
    {
        if (scriptBytes.length - 1 < bufferPosition)
        {
            sceneMode = 0;
            return false;
        }

        if (scriptBytes[bufferPosition] == 0)
        {
            sceneMode = 0;
            return false;
        }

        sceneMode = scriptBytes[bufferPosition++];
        scriptStep = 0;
        return true;
    }
    private byte readByte()
    {
        if (scriptBytes.length - 1 < bufferPosition) return 0;

        return scriptBytes[bufferPosition++];
    }
    private int readUnsignedByte()
    {
        if (scriptBytes.length - 1 < bufferPosition) return 0;

        return scriptBytes[bufferPosition++] & 0xff;
    }
    private int readUnsignedShort()
    {
        // Needs two bytes left. Otherwise it returns 0 and leaves the position where it was.
        if (scriptBytes.length - 1 < bufferPosition + 1) return 0;
        int high = scriptBytes[bufferPosition++] & 0xff;
        return ((scriptBytes[bufferPosition++] & 0xff) + (high << 8));
    }
    private void startScript(byte[] bytes)
    {
        scriptBytes = bytes;
        bufferPosition = 0;
        // The first command is read at once, so sceneMode is valid as soon as the script starts.
        // startScript also clears loadedLevel.
        readNextCommand();
        firstMove = false;
        loadedLevel = -1;
    }
    private void playScript(byte[] bs)
    {
        startScript(bs);
    }
    private void loadScript(int index)
    {
        startScript(tileBuffers[index]);
        // This must come after startScript, because startScript resets loadedLevel to -1.
        loadedLevel = index;
        if (loadedLevel == 4 || loadedLevel == 5) Game.setHudBadges(-1, -1);
    }
    
    private void drawScreen(Graphics graphics)
    {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 320, 220);
        graphics.setColor(0xffffff);
        drawFrame(graphics,0, 150, 10, 150);
        if (this.charSpeed == 3 || this.charSpeed == 4)
            Game.drawBevelBox(graphics, 0, 172 , 320, 32, 0xa0ab4);
        else Game.drawBevelBox(graphics, 0, 172 , 320, 32, 0xa0ab4);

        drawStatusBox(graphics);

        mainFont.draw(graphics, this.charSpeed, 10, 51);

        for (int i = 0; i < 4; ++i)
        {
            Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(graphics, memberIcons[i], letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
        }

        switch (this.charSpeed)
        {
            case 5: drawRect(graphics, 103, 40, 30, 3); drawColumnGraphic(graphics, 3, 220, 220, 250); break;
            case 4: drawRect(graphics, 102, 40, 30, 3); drawColumnGraphic(graphics, 1, 220, 220, 250); break;
            case 3: drawRect(graphics, 101, 40, 30, 3); drawColumnGraphic(graphics, 1, 200, 150, 250); break;
            case 2: drawRect(graphics, 100, 40, 30, 3); drawColumnGraphic(graphics, 1, 200, 100, 10); break;
            case 1: drawRect(graphics, 99, 40, 30, 3); drawColumnGraphic(graphics, 0, 220, 220, 100); break;
            case 0: drawRect(graphics, 98, 40, 30, 3); drawColumnGraphic(graphics, 0, 200, 200, 200); break;
        }

        graphics.setColor(rgb(255, 255, 255));

        drawSidePanels(graphics);
    }

    private void updateHintPanel()
    {
        if (hintPanel == null) return;
        if (this.sceneMode == 9)
        {
            if (this.charSpeed == 1) this.hintPanel.setBounds(240, 40, 80, 32);
            else if (this.charSpeed == 0) this.hintPanel.setBounds(240, 40, 80, 32);
            else this.hintPanel.setBounds(240, 40, 80, 43);
        }
        else if (this.sceneMode == 8)
        {
            if (this.charSpeed == 3 || this.charSpeed == 4) this.hintPanel.setBounds(240, 40, 80, 32);
            else this.hintPanel.setBounds(240, 40, 80, 43);
        }
    }

    private static int randomInt(int bound)
    {
        // The unsigned shift clears the sign bit, so the result is in 0 to bound - 1. bound must
        // be positive.
        return (Game.random.nextInt() >>> 1) % bound;
    }

    // insertion sort of the draw order by y position; negative entries stand for the player
    private void sortDrawOrder()
    {
        for (int i = 1; i < frameData.length; i++)
        {
            byte entry;
            int key = (entry = frameData[i]) >= 0 ? actorY[entry] : playerPos[1];
            int pos;
            byte previous;
            // Uses <=, so an entry moves in front of earlier entries with the same y. The player's
            // y comes from playerPos[1].
            for (pos = i; pos > 0 && key <= ((previous = frameData[pos - 1]) >= 0 ? actorY[previous] : playerPos[1]); pos--)
            {
                frameData[pos] = previous;
            }
            frameData[pos] = entry;
        }
    }

    // pushes onto the history stack, dropping the oldest entry when it is full
    private static boolean pushStack(short value)
    {
        // Once stackTop is past 34, the oldest entry at index 0 is shifted out before the push, so
        // stackTop never goes above 35.
        if (34 < Game.saveData.stackTop)
        {
            for (int i = 0; i < Game.saveData.stack.length - 1; i++)
            {
                Game.saveData.stack[i] = Game.saveData.stack[i + 1];
            }
            Game.saveData.stackTop--;
        }
        Game.saveData.stackTop++;
        Game.saveData.stack[Game.saveData.stackTop] = value;
        return true;
    }

    private static int popStack()
    {
        // A stackTop of -1 means the stack is empty, and popping an empty stack returns 0.
        if (Game.saveData.stackTop < 0) return 0;

        return Game.saveData.stack[Game.saveData.stackTop--];
    }

    private int pickEncounter()
    {
        int zone;
        if (Game.saveData.mapId == 0)
        {
            // On the world map, tile ranges 55 to 60 and 61 to 65 have their own zones. Everywhere
            // else the zone is a 32-cell square, eight per row. For example, position (65, 40)
            // gives 2 + (1 << 3) = 10.
            if (getTile(playerPos[0], playerPos[1]) >= 55 && getTile(playerPos[0], playerPos[1]) <= 60)
            {
                zone = (Game.random.nextInt() >>> 1) % 2 + 64;
            }
            else if (getTile(playerPos[0], playerPos[1]) >= 61 && getTile(playerPos[0], playerPos[1]) <= 65)
            {
                zone = 66;
            }
            else
            {
                zone = (playerPos[0] - 1) / 32 + (playerPos[1] / 32 << 3);
            }
        }
        else
        {
            zone = loadedOverlay;
        }

        // A zone of -1 means no encounters here, and rollEncounter treats the -1 result the same
        // way.
        if (zone == -1) return -1;

        // Each zone owns eight table entries, one picked at random. The & 0xff reads the byte as
        // unsigned.
        return Game.textBytes[(zone << 3) + (Game.random.nextInt() >>> 1) % 8] & 0xff;
    }

    private int getTerrainType()
    {
        byte tile = getTile(playerPos[0], playerPos[1]);
        if (Game.saveData.mapId == 0)
        {
            if (tile >= 15 && tile <= 23) return 1;
            if (tile >= 24 && tile <= 28) return 4;
            if (tile >= 29 && tile <= 33) return 5;
            if (tile == 49) return 5;
            if (tile >= 55 && tile <= 60)
            {
                for (int i = 0; i < markerPositions.length; i++)
                {
                    // markerPositions rows are x0, y0, x1, y1, and the test is inclusive on both
                    // ends.
                    if (markerPositions[i][0] <= playerPos[0] && markerPositions[i][2] >= playerPos[0] && markerPositions[i][1] <= playerPos[1] && markerPositions[i][3] >= playerPos[1])
                    {
                        return 3;
                    }
                }
                return 2;
            }
            if (tile >= 61 && tile <= 65) return 6;
            return 0;
        }

        return flashTimer;
    }

    public final void syncIndex()
    {
        if (currentIndex != targetIndex)
        {
            // Entering state 12 shows the loading screen, since that state loads a sprite.
            // Entering 11 hides it again.
            if (targetIndex == 12)
            {
                Game.setHudBadges(-1, -1);
                DataReader.showLoading();
            }
            if (targetIndex == 11)
            {
                DataReader.hideLoading();
            }
        }
        super.syncIndex();
        if (currentIndex == 5)
        {
            renderer.syncIndex();
            return;
        }
        if (currentIndex == 8)
        {
            commandMenu.syncIndex();
        }
    }

    private static void triggerDefaultAction()
    {
        // While the cooldown runs, each call only counts it down. After that, music is checked
        // only on every tenth frame.
        if (0 < lastResult)
        {
            --lastResult;
            return;
        }
        
        if (DataReader.frameCounter % 10 != 0)
        {
            return;
        }
        int track;
        if (Game.saveData.mapId == 0)
        {
            if (Game.saveData.vehicle == 3) track = 12;
            else if (Game.saveData.vehicle == 2) track = 8;
            else track = scrollPhaseX2;
        }
        else
        {
            track = scrollPhaseX2;
        }

        // A track of -1 means no music.
        if (track == -1) return;

        if (Game.isActionReady(0, track)) return;
        // Nothing is restarted while track 0, which useItem plays for key items, is still
        // sounding.
        if (Game.isActionReady(0, 0)) return;

        Game.enableGroup(0);
        Game.triggerAction(0, track);
    }

    private boolean rollEncounter()
    {
        if (Game.saveData.mapId == 0)
        {
            if (38 == getTile(playerPos[0], playerPos[1])) return false;
            if (playerPos[0] == 153 && playerPos[1] == 147)
            {
                return false;
            }
            if (Game.saveData.vehicle == 3) return false;
            if (Game.saveData.vehicle == 2)
            {
                // In area type 2 the chance is capped at 1 percent.
                if (1 < scrollOffset) scrollOffset = 1;
            }
        }

        if (checkSpecialTile()) return false;
        if (pickEncounter() == -1) return false;
        // The chance is a percentage that grows by one per roll, up to 15. After an encounter it
        // drops to between -5 and -2, so at least three more rolls cannot hit. From -2, the fourth
        // roll is the first with a 1 percent chance.
        if (randomInt(100) < scrollOffset)
        {
            scrollOffset = -2 - randomInt(4);
            return true;
        }
        ++ scrollOffset;
        if (15 < scrollOffset) scrollOffset = 15;
        return false;
    }

    // fills rows of four cells; returns the next column
    private static int addTableCell(Vector rows, int column, String text)
    {
        String[] row;
        // Column 0 starts a new row of four empty strings. Any other column writes into the last
        // row, so it needs a row to exist already.
        if (column == 0)
        {
            row = new String[4];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = "";
            }
            rows.addElement(row);
        }
        else
        {
            row = (String[]) rows.elementAt(rows.size() - 1);
        }
        row[column++] = text.trim();
        if (column == 4) column = 0;
        return column;
    }
    
    private boolean isActionPending()
    {
        if (displayX != 0) return true;
        return false;
    }
    private void setActionType(int type)
    {
        displayX = 1;
        displayY = type;
    }
    /**
     * Each phase up to 3 takes one frame. Phase 4 advances the animation every frame until
     * charIndex reaches 12, then sets the phase back to 0.
     */
    private void updateActionPhase()
    {
        switch (displayX)
        {
            case 0: return;
            case 1:
            {
                Game.setHudBadges(-1, -1);
                displayX = 2;
                return;
            }
            case 2:
            {
                loaded = true;
                displayX = 3;
                return;
            }
            case 3:
            {
                charIndex = 8;
                dialogVisible = false;
                charSpeed = 0;
                delayFrames = 0;
                highlightIndex = 1;
                bannerX = 0x10;
                boxHeight = 0;
                displayX = 4;
                return;
            }
            case 4:
            {
                charIndex = updateState(charIndex, charSpeed, delayFrames);
                if (charIndex == 12)
                {
                    dialogVisible = true;
                    highlightIndex = 0;
                    displayX = 0;
                }
            }
        }
    }
    private void drawStatusSprite(Graphics graphics)
    {
        switch (Game.saveData.vehicle)
        {
            case 0:
                switch (displayY)
                {
                    case 0: Game.iconSprite.draw(graphics, 0x11, 160, 110); return;
                    case 1: Game.iconSprite.draw(graphics, 0x12, 160, 110); return;
                    case 2: Game.iconSprite.draw(graphics, 0x13, 160, 110); break;
                }
                return;
    
            case 1:
            {
                fontLarge.drawSprite(graphics, playerPos[2], 0, 152, 104);
                break;
            }
            case 2:
            {
                int i = 0;
                // In area type 2 the body sprite is not drawn at position (153, 147) while
                // blockSize is 0.
                if (Game.saveData.playerState[0] == 153 && Game.saveData.playerState[1] == 147 && blockSize == 0)
                {
                    i = 1;
                }
                
                if (i == 0)
                {
                    bodySprite.drawSprite(graphics, playerPos[2], oldLevel, 152, 104);
                }
                break;
            }
            case 3:
            {
                emblemSprite.drawSprite(graphics, Game.saveData.startPos[2], 0, 112, 106);
            }
        }
    }
}

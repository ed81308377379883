import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends Game
{ 
    private int areaIndex;
    private boolean blinking;
    private int fontWidth;
    private int delayFrames;
    private long lastCheckTime;
    private boolean resetPending;
    private boolean cutsceneActive;
    private int command;
    private int actionState;
    private int stepCounter;
    public static int cooldownTimer;
    private byte[] scratchBuffer;
    private byte[] scriptBytes;
    private int bufferPosition;
    private int animFrame = 0;
    private int bodyFrame;
    private static int lastDrawnKey;
    private Renderer renderer;
    private PartyScreen commandMenu;
    private int[] playerIcons = new int[4];
    private int enableMode;
    private int lineCount;
    private static short[][] areaBounds;
    private static short[][] levelStarts = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    private static int levelType;
    private static int encounterZone;
    private static int imageIndex;
    private static byte[] glyphData;
    private static byte[] glyphIndex;
    private static short[] itemIds;
    private static byte[] glyphWidths;
    private static short[] charWidths;
    private int fadeIndex;
    private int stepCount;
    private boolean dirty = false;
    private boolean gameOver = false;
    private static int fillCount;
    private static int colorShift;
    private int startX = 0;
    private int startY = 0;
    private static byte[] colorBuffer = new byte[3];
    private byte[] rawBuffer;
    private byte[] drawOrder;
    private boolean enabled;

    private int blockSize;
    private boolean isMoving;

    private boolean pendingSave;
    private int encounterChance = -4;
    private boolean needsRedraw;
    private boolean gameActive;
    private int lineStep;
    private int borderWidth;
    private int actionPhase;
    private int actionType;
    private Sprite cursor;
    private boolean done = false;
    private Sprite mainFont;
    private Sprite infoPanel;
    private int gridOffsetX;
    private int baseY;
    private int lastKey;
    private int lastY;
    private int[] playerPos;
    private byte[][] frameData;
    private byte[][] levelBuffers;
    private int[] actorX;
    private int[] actorY;
    private int[] actorTargets;
    private int[] actorKind;
    private int[] actorHeld;
    private int[] actorAnimTick;
    private int[] actorTimer;
    private int[] actorStates;
    private int[] actorOldX;
    private static Sprite fontLarge;
    private static Sprite bodySprite;
    private static Sprite emblemSprite;
    private static Menu hintPanel;
    private static Menu audioHandler;
    private int bitmapState;
    private int frameState;
    private int currentLevel = -1;
    private int[][] slotPositions = {{75, 66}, {110, 41}, {110, 66}, {110, 91}};
    private int currentSpeed = 4;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public final int update()
    {
        // While refreshDelay counts down, the frame does nothing else and skips updateCommon.
        // refreshView runs on the last counted frame, so a delay of 3 gives two empty frames and
        // then a refresh.
        if (refreshDelay > 0)
        {
            if (refreshDelay == 1) refreshView();
            -- refreshDelay;
            return -1;
        }

        // Volume keys are read only in states where the screen has no modal step of its own: the
        // map with no script command 6, 8 or 9 running and no action phase, the command menu, the
        // battle while the renderer is idle, and the info and item screens.
        if ((state == 8 || state == 11 || ((state == 5) && (renderer.isIdle())) || (state == 16) || (state == 2 && gameActive && actionPhase == 0 && command != 6 && (command != 9 || fontWidth != 9) && !hasEvent(3) && !hasEvent(2))))
        {
            if (DataReader.isKeyPressed(2048L))
            Game.increaseVolume();
            if (DataReader.isKeyPressed(1024L))
            Game.decreaseVolume();
        }
        switch (state)
        {
            case 0:
            {
                DataReader.showLoading();
                Game.setSoftKeys(-1, -1);
                Game.loadStep = 0;
                lastDrawnKey = -1;
                needsRedraw = false;
                nextState = 25;

                break;
            }
            case 1:
            {
                Game.setSoftKeys(-1, 154);
                resetMap();

                if (this.commandMenu != null) this.commandMenu.release();
                this.commandMenu = null;
                lastKey = gameActive ? 0 : 2;
                System.gc();
                DataReader.resetInput();
                nextState = 2;

                break;
            }
            case 2:
            {
                if (Game.musicEnabled && (actionPhase == 0 && command != 6 && command != 8 && command != 9 && !hasEvent(3) && !hasEvent(2))) triggerDefaultAction();
                handleInput();
                updateActors();
                updateActionPhase();
                updateCamera();

                break;
            }
            case 3:
            {
                Game.stopSound(0);
                lineCount = 200;
                clearCaches();

                if (hasIntro())
                {
                    stepCounter = 0;
                    lineCount = 100;
                }
                nextState = 50;
            }
            // Case 3 has no break, so it runs into this case in the same frame with lineCount
            // already set to 100 or 200.
            case 50:
            {
                switch (lineCount)
                {
                    case 100:
                    {
                        if (runIntro())
                        {
                            lineCount = 200;
                            mainFont = null;
                        }
                        break;
                    }
                    case 200:
                    {
                        // The value -2 is picked up by state 4, which adds one per frame and sets
                        // up the battle once it reaches 5. That makes seven waiting frames.
                        enableMode = -2;
                        if (startY == 123)
                            Renderer.backgroundId = 21;
                        else
                            Renderer.backgroundId = 15;

                        nextState = 4;
                        Game.setSoftKeys(-1, -1);
                    }
                }
                break;
            }
            case 4:
            {
                if (enableMode >= 5)
                {
                    // When gameOver is set, startX and startY are used as the battle arguments
                    // instead of the terrain and a random encounter. The flag is cleared so the
                    // next battle is random again.
                    if (gameOver) {
                        renderer.setupBattle(startX, startY);
                    }
                    else {
                        renderer.setupBattle(getTerrainType(), pickEncounter());
                    }
                    gameOver = false;

                    nextState = 51;
                    Game.battleData = null;
                    renderer.setPhase(0, -1);
                }
                ++ enableMode;
                break;
            }
            case 5:
            {
                int result;
                if ((result = renderer.update()) == 1)
                {
                    Game.stopSound(0);
                    nextState = 24;
                    Game.loadStep = 0;
                    DataReader.showLoading();
                }
                else
                {
                    if (result == 2)
                    {
                        // finish the game
                        nextState = 17;
                    }
                }
                break;
            }
            case 6:
            {
                DataReader.resetInput();
                nextState = 2;
                clearCaches();
                resetPending = false;
                resetMap();
                System.gc();
                break;
            }
            case 7:
            {
                Game.setSoftKeys(-2, -2);
                Game.setMode(0);
                Game.loadStep = 1;
                nextState = 21;
                break;
            }
            case 8:
            {
                switch (commandMenu.update())
                {
                    case 1:
                    {
                        triggerDefaultAction();
                        nextState = 1;
                        if ((Game.gameState.flags[40] && !Game.gameState.flags[25]) || (Game.gameState.flags[42] && !Game.gameState.flags[22]) ||
                            (Game.gameState.flags[41] && !Game.gameState.flags[39]) || (Game.gameState.flags[44] && !Game.gameState.flags[26])) Game.setSoftKeys(-1, -1);
                        break;
                    }
                    case 2:
                    {
                        triggerDefaultAction();
                        pendingSave = true;
                        nextState = 1;
                        break;
                    }
                    case 3:
                    {
                        triggerDefaultAction();
                        cutsceneActive = true;
                        nextState = 1;
                        break;
                    }
                    case 4:
                    {
                        nextState = 17;
                        break;
                    }
                    case 5:
                    {
                        selectArea(1);
                        setActionType(0);
                        nextState = 1;
                        break;
                    }
                    case 6:
                    {
                        selectArea(2);
                        setActionType(1);
                        nextState = 1;
                        break;
                    }
                    case 7:
                    {
                        selectArea(3);
                        setActionType(2);
                        nextState = 1;
                        break;
                    }
                }
                break;
            }
            case 11:
            {
                if (startY == 123)
                {
                    if (!Game.isSoundPlaying(0, 17))
                    {
                        Game.stopSound(0);
                        Game.playSound(0, 17);
                    }
                }
                else if (!Game.isSoundPlaying(0, 1))
                {
                    Game.stopSound(0);
                    Game.playSound(0, 1);
                }

                // Key 8192 leaves at once. Otherwise the request only starts after enableMode has
                // counted down to zero.
                if (DataReader.isKeyPressed(8192L))
                {
                    nextState = 13;
                }
                else if (enableMode <= 0)
                {
                    if (Game.isRequestStarted())
                    {
                        // Once the request has started, it is checked no sooner than 3000 ms after
                        // its start time. Until then it is neither polled nor finished.
                        if (System.currentTimeMillis() - lastCheckTime > 3000L)
                        {
                            if (Game.isRequestDone())
                            {
                                nextState = 13;
                            }
                            else
                            {
                                Game.pollRequest();
                            }
                        }
                    }
                    else
                    {
                        Game.startRequest();
                        this.lastCheckTime = System.currentTimeMillis();
                    }
                }
                if (enableMode > 0)
                {
                    --enableMode;
                    Game.needsRepaint = true;
                }
                break;
            }
            case 12:
            {
                DataReader.openArchive("c", Game.locale);
                cursor = Game.loadSprite(68, 10, 11);
                DataReader.closeArchive();
                computeMapOffset();
                clearCaches();
                Game.stopSound(0);
                nextState = 30;
            }
            // Case 12 has no break, so after loading the cursor sprite it runs into this case in
            // the same frame.
            case 30:
            {
                Game.gameState.flags[35] = true;
                fadeIndex = 0;
                DataReader.loadTextPage(2);
                if (startY == 123)
                {
                    stepCount = 345;
                    cursor.variant = 1;
                }
                else
                {
                    stepCount = 344;
                    cursor.variant = 0;
                }
                Game.messageText = DataReader.getText(stepCount);
                // The view is 20 pixels shorter than the box set by computeMapOffset.
                Game.setViewSize(boxWidth, (boxHeight - 20));
                Game.setSoftKeys(-1, 152);
                nextState = 11;
                enableMode = 0;
                break;
            }
            case 13:
            {
                Game.endRequest();
                DataReader.unloadTextPage(2);
                cursor = null;
                Game.setSoftKeys(-1, -1);
                Game.stopSound(0);
                if (startY == 123)
                {
                    fadeIndex = 26;
                    nextState = 22;
                }
                else
                {
                    Game.playSound(0, 3);
                    nextState = 1;
                }
                break;
            }
            case 14:
            {
                clearCaches();
                Game.stopSound(0);
                Game.setSoftKeys(-1, -1);
                nextState = 15;
                Game.loadStep = 0;

                DataReader.showLoading();
                prepareMenu();
                System.gc();
                break;
            }
            case 15:
            {
                if (loadPart(Game.loadStep))
                {
                    DataReader.hideLoading();
                    Game.setSoftKeys(223, 150);
                    nextState = 16;
                }
                Game.loadStep ++;
                break;
            }
            case 16:
            {
                if (done)
                {
                    boolean loaded = loadPart(Game.loadStep);
                    Game.loadStep ++;
                    if (loaded)
                    {
                        DataReader.hideLoading();
                        done = false;
                        Game.setSoftKeys(223, 150);
                    }
                    break;
                }
                if (DataReader.isKeyPressed(8192L))
                {
                    lastDrawnKey = 3;
                    triggerDefaultAction();
                    nextState = 1;
                    Game.setSoftKeys(-1, -1);
                }
                else
                {
                    updateMenu();
                }            
                break;
            }
            case 17:
            {
                if ((renderer != null)) Renderer.unloadResources();
                nextState = 0;
                state = 0;
                Game.setSoftKeys(-1, -1);
                DataReader.unloadTextPage(12);
                DataReader.unloadTextPage(3);
                DataReader.unloadTextPage(4);
                // Returns before updateCommon. State and nextState are both reset to 0, so the
                // next entry starts loading from scratch.
                return 1;
            }
            case 18:
            {
                fadeIndex = -1;
                if (fadeIndex >= 0) break;
                nextState = 19;
                Game.setSoftKeys(153, -1);
                break;
            }
            case 19:
            {
                if (DataReader.isKeyPressed(4096L))
                {
                    fadeIndex = 0;
                    nextState = 20;
                    Game.setSoftKeys(-1, -1);
                }
                break;
            }
            case 20:
            {
                fadeIndex = 27;
                if (fadeIndex <= 26) break;
                Game.setImage(null, 3);
                System.gc();
                startY = 0;
                nextState = 17;
                Game.endingSprite = null;
                Game.unloadImage(26);
                break;
            }
            case 21:
            {
                clearCaches();
                Game.stopSound(0);
                commandMenu = new PartyScreen();
                commandMenu.init();
                commandMenu.update();
                System.gc();
                nextState = 8;
                Game.loadParty(Game.gameState);
                Game.setSoftKeys(149, 150);
                DataReader.hideLoading();
                break;
            }
            case 22:
            {
                prepareEnding();
                DataReader.openArchive("c", Game.locale);
                Game.endingSprite = Game.loadSprite(26, 8, 9);
                DataReader.closeArchive();
                nextState = 18;
                break;
            }
            case 23:
            {
                if (loadNextPart())
                {
                    nextState = 1;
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
                        renderer.release();
                        break;
                    }
                    case 1:
                    {
                        // With startY 123 this step hands over to state 12, so step 2 does not
                        // rebuild the map.
                        if (startY == 123) {
                            Game.stopSound(0);
                            enableMode = -2;
                            nextState = 12;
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
                        resetMap();
                        prepareMap(2);
                        updateCamera();
                        nextState = 6;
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
                startLoading();
                nextState = 23;
                break;
            }
            case 51:
            {
                switch (Renderer.getLoadState())
                {
                    case 0:
                    {
                        Game.setSoftKeys(-2, -2);
                        lastKey = 0;
                        System.gc();
                        nextState = 5;
                        break;
                    }
                    case -2:
                    {
                        // A load state of -2 asks the renderer to start phase 0 again. Any other
                        // value waits another frame.
                        renderer.setPhase(0, -1);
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
     * Clamps the cursor frame to 320 by 203 and centres it. For example, a 280 by 150 frame gives
     * boxX 20 and boxY 26, since (203 - 150) / 2 rounds down.
     */
    private void computeMapOffset()
    {
        if (cursor == null) return;

        boxWidth = cursor.getFrameWidth(0);
        boxHeight = cursor.getFrameHeight(0);
        if (boxWidth > 320) boxWidth = 320;
        if (boxHeight > 203) boxHeight = 203;

        boxX = (320 - boxWidth) / 2;
        boxY = (203 - boxHeight) / 2;
    }

    /**
     * An item that is already taken plays script 8 and returns false without trying to give it
     * again.
     */
    private boolean useItem(int itemIndex)
    {
        if (Game.gameState.itemsTaken[itemIndex]) {
        	loadScript(8);
            return false;
        }
        
        int group = -1;
        int groupIndex;
        boolean given = Game.giveItem(itemIds[itemIndex], charWidths[itemIndex]);
        if (given)
        {
            // find the group of items that are taken together
            for (groupIndex = 0; groupIndex < levelStarts.length; groupIndex++)
            {
                for (int slot = 0; slot < levelStarts[groupIndex].length; slot++)
                {
                    if (levelStarts[groupIndex][slot] == itemIndex)
                    {
                        group = groupIndex;
                        break;
                    }
                }
            }

            groupIndex = group;
            if (group == -1)
            {
                Game.gameState.itemsTaken[itemIndex] = true;

                setTile(glyphData[itemIndex], glyphIndex[itemIndex], 46);
                refreshTile(glyphData[itemIndex], glyphIndex[itemIndex]);
            }
            else
            {
                // Every member of the group is marked taken. Only members whose map in glyphWidths
                // matches the current map get their tile replaced with 46, because the others are
                // not on screen.
                for (int slot = 0; slot < levelStarts[groupIndex].length; slot++)
                {
                    short item = levelStarts[groupIndex][slot];
                    Game.gameState.itemsTaken[item] = true;

                    if (Game.gameState.mapId == glyphWidths[item])
                    {
                        setTile(glyphData[item], glyphIndex[item], 46);
                        refreshTile(glyphData[item], glyphIndex[item]);
                    }
                }
            }
        }

        int textId;
        if (given)
        {
            if (Game.isEquipItem(itemIds[itemIndex]))
            {
                // Argument 6 holds text id 346 + 2 * item id. For example, item 5 gives 356.
                DataReader.setArg(6, 346 + 2*itemIds[itemIndex]);
                textId = 54;
            }
            else if(Game.isKeyItem(itemIds[itemIndex]))
            {
                Game.playSound(0, 0);
                // Key item texts start at 558 for item id 89. Item 100 gives text 569 and also
                // sets flag 8.
                textId = 558 + itemIds[itemIndex] - 89;

                if (itemIds[itemIndex] == 100)
                {
                    Game.gameState.flags[8] = true;
                }
            }
            else if (charWidths[itemIndex]  == -1)
            {
                textId = 56;
            }
            else if(charWidths[itemIndex]  == -2)
            {
                textId = 57;
            }
            else
            {
                DataReader.setArgText(3, charWidths[itemIndex] + "");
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
     * clears actionState.
     */
    private boolean readNextCommand()
    {
        if (scriptBytes.length - 1 < bufferPosition)
        {
            command = 0;
            return false;
        }

        if (scriptBytes[bufferPosition] == 0)
        {
            command = 0;
            return false;
        }

        command = scriptBytes[bufferPosition++];
        actionState = 0;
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
        // The first command is read at once, so command is valid as soon as the script starts.
        // startScript also clears currentLevel.
        readNextCommand();
        isMoving = false;
        currentLevel = -1;
    }
    private void playScript(byte[] bs)
    {
        startScript(bs);
    }
    private void loadScript(int index)
    {
        startScript(levelBuffers[index]);
        // This must come after startScript, because startScript resets currentLevel to -1.
        currentLevel = index;
        if (currentLevel == 4 || currentLevel == 5) Game.setSoftKeys(-1, -1);
    }
    
    private void drawScreen(Graphics graphics)
    {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 320, 220);
        graphics.setColor(0xffffff);
        drawLine(graphics,0, 150, 10, 150);
        if (this.areaIndex == 3 || this.areaIndex == 4)
            Game.fillBox(graphics, 0, 172 , 320, 32, 0xa0ab4);
        else Game.fillBox(graphics, 0, 172 , 320, 32, 0xa0ab4);

        drawBackground(graphics);

        infoPanel.paintFrame(graphics, this.areaIndex, 10, 51);

        for (int i = 0; i < 4; ++i)
        {
            Game.characterSprites[Game.gameState.party[i].spriteIndex].drawPartyFrame(graphics, playerIcons[i], animFrame, slotPositions[i][0], slotPositions[i][1], true);
        }

        switch (this.areaIndex)
        {
            case 5: drawText(graphics, 103, 40, 30, 3); drawBars(graphics, 3, 220, 220, 250); break;
            case 4: drawText(graphics, 102, 40, 30, 3); drawBars(graphics, 1, 220, 220, 250); break;
            case 3: drawText(graphics, 101, 40, 30, 3); drawBars(graphics, 1, 200, 150, 250); break;
            case 2: drawText(graphics, 100, 40, 30, 3); drawBars(graphics, 1, 200, 100, 10); break;
            case 1: drawText(graphics, 99, 40, 30, 3); drawBars(graphics, 0, 220, 220, 100); break;
            case 0: drawText(graphics, 98, 40, 30, 3); drawBars(graphics, 0, 200, 200, 200); break;
        }

        graphics.setColor(rgb(255, 255, 255));

        drawOverlay(graphics);
    }

    private void updateHintPanel()
    {
        if (hintPanel == null) return;
        if (this.command == 9)
        {
            if (this.areaIndex == 1) this.hintPanel.setBounds(240, 40, 80, 32);
            else if (this.areaIndex == 0) this.hintPanel.setBounds(240, 40, 80, 32);
            else this.hintPanel.setBounds(240, 40, 80, 43);
        }
        else if (this.command == 8)
        {
            if (this.areaIndex == 3 || this.areaIndex == 4) this.hintPanel.setBounds(240, 40, 80, 32);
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
        for (int i = 1; i < drawOrder.length; i++)
        {
            byte entry;
            int key = (entry = drawOrder[i]) >= 0 ? actorY[entry] : playerPos[1];
            int pos;
            byte previous;
            // Uses <=, so an entry moves in front of earlier entries with the same y. The player's
            // y comes from playerPos[1].
            for (pos = i; pos > 0 && key <= ((previous = drawOrder[pos - 1]) >= 0 ? actorY[previous] : playerPos[1]); pos--)
            {
                drawOrder[pos] = previous;
            }
            drawOrder[pos] = entry;
        }
    }

    // pushes onto the history stack, dropping the oldest entry when it is full
    private static boolean pushStack(short value)
    {
        // Once stackTop is past 34, the oldest entry at index 0 is shifted out before the push, so
        // stackTop never goes above 35.
        if (34 < Game.gameState.stackTop)
        {
            for (int i = 0; i < Game.gameState.stack.length - 1; i++)
            {
                Game.gameState.stack[i] = Game.gameState.stack[i + 1];
            }
            Game.gameState.stackTop--;
        }
        Game.gameState.stackTop++;
        Game.gameState.stack[Game.gameState.stackTop] = value;
        return true;
    }

    private static int popStack()
    {
        // A stackTop of -1 means the stack is empty, and popping an empty stack returns 0.
        if (Game.gameState.stackTop < 0) return 0;

        return Game.gameState.stack[Game.gameState.stackTop--];
    }

    private int pickEncounter()
    {
        int zone;
        if (Game.gameState.mapId == 0)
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
            zone = encounterZone;
        }

        // A zone of -1 means no encounters here, and rollEncounter treats the -1 result the same
        // way.
        if (zone == -1) return -1;

        // Each zone owns eight table entries, one picked at random. The & 0xff reads the byte as
        // unsigned.
        return Game.encounterTable[(zone << 3) + (Game.random.nextInt() >>> 1) % 8] & 0xff;
    }

    private int getTerrainType()
    {
        byte tile = getTile(playerPos[0], playerPos[1]);
        if (Game.gameState.mapId == 0)
        {
            if (tile >= 15 && tile <= 23) return 1;
            if (tile >= 24 && tile <= 28) return 4;
            if (tile >= 29 && tile <= 33) return 5;
            if (tile == 49) return 5;
            if (tile >= 55 && tile <= 60)
            {
                for (int i = 0; i < areaBounds.length; i++)
                {
                    // areaBounds rows are x0, y0, x1, y1, and the test is inclusive on both ends.
                    if (areaBounds[i][0] <= playerPos[0] && areaBounds[i][2] >= playerPos[0] && areaBounds[i][1] <= playerPos[1] && areaBounds[i][3] >= playerPos[1])
                    {
                        return 3;
                    }
                }
                return 2;
            }
            if (tile >= 61 && tile <= 65) return 6;
            return 0;
        }

        return levelType;
    }

    public final void applyState()
    {
        if (state != nextState)
        {
            // Entering state 12 shows the loading screen, since that state loads a sprite.
            // Entering 11 hides it again.
            if (nextState == 12)
            {
                Game.setSoftKeys(-1, -1);
                DataReader.showLoading();
            }
            if (nextState == 11)
            {
                DataReader.hideLoading();
            }
        }
        super.applyState();
        if (state == 5)
        {
            renderer.applyState();
            return;
        }
        if (state == 8)
        {
            commandMenu.applyState();
        }
    }

    private static void triggerDefaultAction()
    {
        // While the cooldown runs, each call only counts it down. After that, music is checked
        // only on every tenth frame.
        if (0 < cooldownTimer)
        {
            --cooldownTimer;
            return;
        }
        
        if (DataReader.frameCount % 10 != 0)
        {
            return;
        }
        int track;
        if (Game.gameState.mapId == 0)
        {
            if (Game.gameState.areaType == 3) track = 12;
            else if (Game.gameState.areaType == 2) track = 8;
            else track = lastDrawnKey;
        }
        else
        {
            track = lastDrawnKey;
        }

        // A track of -1 means no music.
        if (track == -1) return;

        if (Game.isSoundPlaying(0, track)) return;
        // Nothing is restarted while track 0, which useItem plays for key items, is still
        // sounding.
        if (Game.isSoundPlaying(0, 0)) return;

        Game.stopSound(0);
        Game.playSound(0, track);
    }

    private boolean rollEncounter()
    {
        if (Game.gameState.mapId == 0)
        {
            if (38 == getTile(playerPos[0], playerPos[1])) return false;
            if (playerPos[0] == 153 && playerPos[1] == 147)
            {
                return false;
            }
            if (Game.gameState.areaType == 3) return false;
            if (Game.gameState.areaType == 2)
            {
                // In area type 2 the chance is capped at 1 percent.
                if (1 < encounterChance) encounterChance = 1;
            }
        }

        if (isEncounterBlocked()) return false;
        if (pickEncounter() == -1) return false;
        // The chance is a percentage that grows by one per roll, up to 15. After an encounter it
        // drops to between -5 and -2, so at least three more rolls cannot hit. From -2, the fourth
        // roll is the first with a 1 percent chance.
        if (randomInt(100) < encounterChance)
        {
            encounterChance = -2 - randomInt(4);
            return true;
        }
        ++ encounterChance;
        if (15 < encounterChance) encounterChance = 15;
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
        if (actionPhase != 0) return true;
        return false;
    }
    private void setActionType(int type)
    {
        actionPhase = 1;
        actionType = type;
    }
    /**
     * Each phase up to 3 takes one frame. Phase 4 advances the animation every frame until
     * fontWidth reaches 12, then sets the phase back to 0.
     */
    private void updateActionPhase()
    {
        switch (actionPhase)
        {
            case 0: return;
            case 1:
            {
                Game.setSoftKeys(-1, -1);
                actionPhase = 2;
                return;
            }
            case 2:
            {
                dirty = true;
                actionPhase = 3;
                return;
            }
            case 3:
            {
                fontWidth = 8;
                blinking = false;
                areaIndex = 0;
                borderWidth = 0;
                lastKey = 1;
                delayFrames = 0x10;
                frameState = 0;
                actionPhase = 4;
                return;
            }
            case 4:
            {
                fontWidth = advanceAnimation(fontWidth, areaIndex, borderWidth);
                if (fontWidth == 12)
                {
                    blinking = true;
                    lastKey = 0;
                    actionPhase = 0;
                }
            }
        }
    }
    private void drawStatusSprite(Graphics graphics)
    {
        switch (Game.gameState.areaType)
        {
            case 0:
                switch (actionType)
                {
                    case 0: Game.iconSprite.paintFrame(graphics, 0x11, 160, 110); return;
                    case 1: Game.iconSprite.paintFrame(graphics, 0x12, 160, 110); return;
                    case 2: Game.iconSprite.paintFrame(graphics, 0x13, 160, 110); break;
                }
                return;
    
            case 1:
            {
                fontLarge.drawAnimFrame(graphics, playerPos[2], 0, 152, 104);
                break;
            }
            case 2:
            {
                int i = 0;
                // In area type 2 the body sprite is not drawn at position (153, 147) while
                // blockSize is 0.
                if (Game.gameState.position[0] == 153 && Game.gameState.position[1] == 147 && blockSize == 0)
                {
                    i = 1;
                }
                
                if (i == 0)
                {
                    bodySprite.drawAnimFrame(graphics, playerPos[2], bodyFrame, 152, 104);
                }
                break;
            }
            case 3:
            {
                emblemSprite.drawAnimFrame(graphics, Game.gameState.stats[2], 0, 112, 106);
            }
        }
    }
}

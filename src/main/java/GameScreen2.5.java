/*
 * Runs a stage screen for a MIDP game. loadStageStep is called once per frame; each call handles
 * the step in GameBase.loadStep and then increments it, so the party sprites, config tables, map,
 * tileset images and player start are set up over many frames. After that, updateTransition and
 * drawTransition share transition, transitionStep, barHeight, curtainHeight and transitionFrame to
 * run and paint timed effects: black bars, a closing curtain, effect animations, a pause and a
 * turn-around. updateSequence plays the stage's first script once the stage is ready. The static
 * tables, tileset images and loaded* markers persist across instances, so a repeated load can skip
 * repainting the tileset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameBase
{
    private Overlay overlay;
    /**
     * Filled by load step 6 from config entry 26: one row per record, with two unsigned bytes per
     * row.
     */
    private static short[][] pairTable;
    private int moveLimit;
    private int mapWidth;
    private int mapHeight;
    private byte[][] scripts;
    private int[] startPos;
    private static Sprite selectSprite;
    private static Sprite menuSprite;
    private static Sprite itemSprite;
    private int posX = 37;
    private int posY = 53;
    private Sprite auxSprite;
    private int timer;
    private int scrollX = 0;
    private int scrollY = 0;
    private int scrollLimit;
    private int curtainHeight;
    private boolean sequenceSeen = false;
    private int inputMode;
    private int stepCounter = 4;
    /**
     * Filled from config entry 27 with the same layout as pairTable, but four unsigned bytes per
     * row.
     */
    private static short[][] quadTable;
    private boolean paused = false;
    private byte[] slotOrder;
    private boolean active;
    private int objectCount;
    private int[] objectTypes;
    private int[] objectIds;
    private int[] objectX;
    private int[] objectY;
    private int[] objectWidths;
    private int[] objectHeights;
    private int[] objectFrames;
    private int[] objectStates;
    private int[] objectFlags;
    private int[] objectTimers;
    private int[] objectLinks;
    private int[] objectDx;
    private int[] objectDy;
    private int[] objectTargetX;
    private int[] objectTargetY;
    private int[] npcX;
    private int[] npcY;
    private int[] npcDirections;
    private int[] npcFrames;
    private int[] npcTypes;
    private int[] npcStates;
    private int[] npcScripts;
    private boolean[] npcVisible;
    private int[] triggerIds;
    private int[] triggerX;
    private int[] triggerY;
    private long[] triggerTimes;
    /**
     * The marker arrays are parallel and indexed by record number. They are read from config entry
     * 28 at seven bytes per record: type, flags, direction, then two 16-bit values for X and Y.
     */
    private static byte[] markerTypes;
    private static byte[] markerFlags;
    private static byte[] markerDirections;
    private static short[] markerX;
    private static short[] markerY;
    private int[] linkX;
    private int[] linkY;
    private byte[] linkTypes;
    private int sequenceStep;
    private static int tilesetIndex;
    private static int tilesetFrame;
    private static int overlayFrame;
    private static int tilesetExtra;
    /**
     * These three record which tileset and frames tileImages were last painted from, so loadLevel
     * repaints only on a change; createImages sets loadedTileset to -1 to force the next repaint.
     */
    private static int loadedTileset;
    private static int loadedTilesetFrame;
    private static int loadedOverlayFrame;
    private static byte[] tileAttributes;
    private Sprite eventSprite;
    private boolean eventPending;
    private int eventIndex;
    /**
     * Selects the running effect. Zero means none: updateTransition returns at once and
     * drawTransition paints nothing.
     */
    private int transition;
    /**
     * Goes 0 for setup, 1 for a one-call wait, then 2 until done. updateTransition never sets it
     * back to 0, so a new transition runs its setup only if the caller resets this field.
     */
    private int transitionStep;
    private int transitionFrame;
    private int effectId;
    private int effectX;
    private int effectY;
    private int facing;
    private int barHeight;
    private int pauseCounter;
    private int cameraX;
    private int cameraY;
    private boolean needsRedraw;
    private boolean menuOpen;
    private boolean sequenceDone;
    private boolean keepLayer;
    private boolean walking;
    private int selectedIndex = -1;
    private int selectedCount = 0;
    private int savedLayer;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private int bobOffset = -4;
    private int startX;
    private int startY;
    /**
     * Set true only when loadLevel paints an overlay image, which happens for tilesets above 1;
     * resetPlayerPosition reads it to pick the starting layer.
     */
    private static boolean hasOverlayLayer;
    private boolean levelReady;
    private byte[] pendingScript;
    private int scriptOffset;
    private byte[][] mapTable;
    /**
     * Slot 0 holds the painted base tileset and slot 1 the overlay layer. loadLevel allocates a
     * slot only if it is still null.
     */
    private static Image[] tileImages = new Image[2];
    private static Controller controller;
    private int speed = 1;
 
    /**
     * Advances the current screen transition and clears it once it has finished.
     */
    private void updateTransition()
    {
        // Each case sets this when its effect ends, so the reset to no transition happens in one
        // place at the bottom.
        boolean finished = false;

        switch (transition)
        {
            case 0: 
                return;

            // Plain delay: it lasts three calls and draws nothing.
            case 1: 
                switch (transitionStep)
                {
                    case 0: 
                        transitionStep = 1;
                        break;

                    case 1: 
                        transitionStep = 2;
                        break;

                    case 2: 
                        finished = true;
                        break;
                }
                break;

            // Opens from black. The two bars start at half the screen height, rounded up, so
            // together they cover an odd-height screen; for example, a height of 321 gives 161
            // each.
            case 2: 
                switch (transitionStep)
                {
                    case 0: 
                        GameBase.setSoundState(-1, -1);
                        barHeight = (BitMask.screenHeight + 1) / 2;
                        transitionStep = 1;
                        break;

                    case 1: 
                        transitionStep = 2;
                        break;

                    case 2: 
                        // With a screen height of 320, barHeight starts at 160 and reaches 0 after
                        // 20 shrinks. It only goes below 0 on the 21st shrink, where it is clamped
                        // and the effect ends.
                        barHeight -= 8;
                        if (barHeight < 0)
                        {
                            barHeight = 0;

                            // The sound is started here only when hasScript() reports no pending
                            // script.
                            if (!hasScript())
                            {
                                GameBase.setSoundState(-1, 154);
                            }

                            finished = true;
                        }
                        break;
                }
                break;

            // Closing curtain: curtainHeight grows by 7 per call from each edge until it passes
            // half the screen; at a height of 320 that takes 23 calls (161 > 160). Input mode 2 is
            // then set.
            case 3: 
                switch (transitionStep)
                {
                    case 0: 
                        barHeight = BitMask.screenHeight / 2;
                        curtainHeight = 0;
                        transitionStep = 1;
                        break;

                    case 1: 
                        transitionStep = 2;
                        break;

                    case 2: 
                        curtainHeight += 7;
                        if (BitMask.screenHeight / 2 < curtainHeight)
                        {
                            inputMode = 2;
                            finished = true;
                        }
                        break;
                }
                break;

            case 4: 
                switch (transitionStep)
                {
                    case 0: 
                        GameBase.setSoundState(-1, -1);
                        transitionFrame = 0;
                        transitionStep = 1;
                        break;

                    case 1: 
                        transitionStep = 2;
                        break;

                    case 2: 
                        // active goes false once the frame passes 10, while the animation keeps
                        // running until effect 0 reports it is finished.
                        if (10 < transitionFrame)
                        {
                            active = false;
                        }
                        if (GameBase.effects.isFinished(0, transitionFrame))
                        {
                            finished = true;
                        }
                        else
                        {
                            transitionFrame++;
                        }
                        break;
                }
                break;

            case 5: 
                switch (transitionStep)
                {
                    case 0: 
                        GameBase.setSoundState(-1, -1);
                        transitionFrame = 0;
                        transitionStep = 1;
                        break;

                    case 1: 
                        transitionStep = 2;
                        break;

                    case 2: 
                        // Same as case 4, but with effect 1 and a threshold of 23 frames.
                        if (23 < transitionFrame)
                        {
                            active = false;
                        }
                        if (GameBase.effects.isFinished(1, transitionFrame))
                        {
                            finished = true;
                        }
                        else
                        {
                            transitionFrame++;
                        }
                        break;
                }
                break;

            case 6: 
                // stepDelay carries its own phases and reports when it is done.
                finished = stepDelay();
                break;

            case 7:  
                switch (transitionStep)
                {
                    case 0: 
                        transitionFrame = 0;
                        transitionStep = 1;
                        break;

                    case 1: 
                        transitionStep = 2;
                        break;

                    case 2: 
                        // Unlike cases 4 and 5, the frame is advanced before the finished check,
                        // so frame 0 is never tested.
                        transitionFrame++;
                        if (GameBase.effects.isFinished(effectId, transitionFrame))
                        {
                            finished = true;
                        }
                        break;
                }
                break;

            case 8:  
                switch (transitionStep)
                {
                    case 0: 
                        transitionStep = 1;
                        // turn the lead character around
                        if (facing == 1)
                        {
                            facing = 2;
                        }
                        else if (facing == 2)
                        {
                            facing = 1;
                        }
                        else if (facing == 4)
                        {
                            facing = 3;
                        }
                        GameBase.sprites[GameBase.state.party[0].spriteIndex].animation = facing;
                        break;

                    case 1: 
                        // This runs one call after the turn, so the new facing is set before the
                        // party animations are cleared.
                        resetTileStates();
                        transitionStep = 2;
                        break;

                    case 2: 
                        finished = true;
                        break;
                }
                break;

            default:
                break;
        }

        if (finished)
        {
            transition = 0;
        }
    }

    /**
     * Draws the current screen transition.
     */
    private void drawTransition(Graphics graphics)
    {
        // Only cases 2, 3, 4, 5 and 7 paint anything; the delay, pause and turn-around effects
        // have no drawing.
        switch (transition)
        {
            case 2: 
                switch (transitionStep)
                {
                    case 0: 
                    case 1: 
                    case 2: 
                        graphics.setColor(GameBase.rgb(0, 0, 0));
                        // One black bar grows down from the top and a matching one up from the
                        // bottom; between them the scene shows through.
                        graphics.fillRect(0, 0, BitMask.screenWidth, barHeight);
                        graphics.fillRect(0, BitMask.screenHeight - barHeight, BitMask.screenWidth, barHeight);
                        break;
                }
                return;

            case 3: 
                switch (transitionStep)
                {
                    case 0: 
                    case 1: 
                    case 2: 
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, BitMask.screenWidth, curtainHeight);
                        graphics.fillRect(0, BitMask.screenHeight - curtainHeight, BitMask.screenWidth, curtainHeight);
                        break;
                }
                return;

            case 4: 
                if (transitionStep == 2)
                {
                    // The shift binds looser than the minus, so the centre is (width - 24) / 2 +
                    // 12; for a width of 240 that gives 108 + 12 = 120, the screen middle.
                    GameBase.effects.draw(graphics, 0, transitionFrame, (BitMask.screenWidth - 24 >> 1) + 12, (BitMask.screenHeight >> 1) + 12);
                }
                return;

            case 5: 
                if (transitionStep == 2)
                {
                    GameBase.effects.draw(graphics, 1, transitionFrame, (BitMask.screenWidth - 24 >> 1) + 12, (BitMask.screenHeight >> 1) + 12);
                }
                return;

            case 7: 
                if (transitionStep == 2)
                {
                    GameBase.effects.draw(graphics, effectId, transitionFrame, effectX, effectY);
                }
                return;

            default:
                break;
        }
    }

    /**
     * Pause used by transition 6. pauseCounter goes 4, 8, 12, 16, 20, so step 1 takes four calls.
     * Step 2 then blocks the calling thread for one second and returns true, and every earlier
     * call returns false.
     */
    private boolean stepDelay()
    {
        switch (transitionStep)
        {
            case 0: 
                pauseCounter = 4;
                transitionStep = 1;
                break;

            case 1: 
                pauseCounter += 4;
                if (16 < pauseCounter)
                {
                    transitionStep = 2;
                    active = false;
                }
                break;

            case 2: 
                try
                {
                    Thread.sleep(1000L);
                }
                catch (Exception e)
                {}

                return true;
        }

        return false;
    }

    /**
     * Drops the sprites that load step 0 created: the three UI sprites, player, partner and party
     * slots 4 to 7. The static references are cleared so the images can be collected.
     */
    private static void loadSpriteImages()
    {
        selectSprite = null;
        menuSprite = null;
        itemSprite = null;

        GameBase.playerSprite = null;
        GameBase.partnerSprite = null;

        GameBase.releaseSprite(65);
        GameBase.releaseSprite(66);
        GameBase.releaseSprite(67);
        
        GameBase.releaseSprite(29);
        GameBase.releaseSprite(28);
        
        GameBase.currentSprite = null;
        
        for (int i = 0; i < 4; ++i)
        {
            GameBase.releaseSprite(i + 4);
        }
    }
    
    private static void createImages()
    {
        // Because loadLevel creates tile images only when a slot is null, these fixed sizes are
        // kept instead of being sized from the tileset.
        GameScreen2.tileImages[0] = Image.createImage(384, 168);
        GameScreen2.tileImages[1] = Image.createImage(384, 144);

        // forces the tileset to be redrawn on the next level load
        GameScreen2.loadedTileset = -1;
    }

    /**
     * Runs one step of loading the stage; the step is taken from GameBase.loadStep.
     *
     * @return true once loading has finished
     */
    private boolean loadStageStep()
    {
        boolean gameLoaded = false;
        // Only steps 0, 3, 6, 9, 12 and 15 do work; the rest just fall through to the increment,
        // so loading takes 16 calls and yields a frame between heavy steps.
        switch(GameBase.loadStep)
        {
            case 0:
                scrollY = 0;
                // Each BitMask.open is closed before the next pack is opened, so only one pack is
                // read at a time.
                BitMask.open("c", GameBase.commonPack);
                selectSprite = GameBase.loadSprite(65, 22, 23, 0);
                menuSprite = GameBase.loadSprite(66, 24, 25, 0);
                itemSprite = GameBase.loadSprite(67, 26, 27, 0);
                
                GameBase.playerSprite = GameBase.loadSprite(29, 16, 17, 0);
                GameBase.partnerSprite = GameBase.loadSprite(28, 2, 3);

                BitMask.close();
                BitMask.open("ch", GameBase.characterPack);
                
                for(int i = 0; i < 4; i++)
                {
                    System.gc();
                    // Party slot i gets sprite index i + 4. Its data and image entries are 2 + 4f
                    // and 3 + 4f for character type f; for example, type 2 uses entries 10 and 11.
                    short f = GameBase.state.party[i].characterType;
                    GameBase.state.party[i].spriteIndex = i + 4;
                    GameBase.loadSprite(GameBase.state.party[i].spriteIndex, 2 + (f << 2), 3 + (f << 2));
                }
               
                // The leader's walking sprite becomes the current sprite until step 15 clears it.
                GameBase.currentSprite = GameBase.sprites[GameBase.state.party[0].spriteIndex];
                BitMask.close();

                for (int i = 0; i < GameBase.counters.length; i++)
                {
                    GameBase.counters[i] = 0;
                }
                break;

            case 3:
                overlay = new Overlay();
                break;
                
            // Resets per-stage input, selection and event state so that nothing from a previous
            // stage carries over.
            case 6:
                eventSprite = null;
                eventIndex = 0;
                
                selectedIndex = -1;
                selectedCount = 0;
                
                leftHeld = false;
                rightHeld = false;
                upHeld = false;
                downHeld = false;
                eventPending = false;
                keepLayer = false;
                walking = false;
                
                // The step counter starts at 0 only when entryMode is 3, and at 4 otherwise.
                stepCounter = 0;
                if (GameBase.state.entryMode != 3)
                {
                    stepCounter = 4;
                }
                BitMask.reset();
                cameraX = 0;
                cameraY = 0;
                needsRedraw = true;
                menuOpen = false;
                pendingScript = null;
                scriptOffset = 0;
                scripts = null;
                
                BitMask.open("cp", GameBase.configPack);
                int i, j;
                // each table starts with its entry count
                byte[] tbytesn = BitMask.readEntry(26);
                int k = BitMask.getShort(tbytesn, 0);
                int offs = 2;
                pairTable = new short[k][2];
                for(i = 0; i < k; i++)
                {
                    for(j = 0; j < 2; j++)
                    {
                        // Masking with 255 reads the byte as unsigned, so a stored -1 becomes 255.
                        pairTable[i][j] = (short)(tbytesn[offs] & 255);
                        offs++;
                    }
                }
                
                tbytesn = BitMask.readEntry(27);
                k = BitMask.getShort(tbytesn, 0);
                offs = 2;
                quadTable = new short[k][4];
                for(i = 0; i < k; i++)
                {
                    for(j = 0; j < 4; j++)
                    {
                        quadTable[i][j] = (short)(tbytesn[offs] & 255);
                        offs++;
                    }
                }
                
                tbytesn = BitMask.readEntry(28);
                k = BitMask.getShort(tbytesn, 0);
                offs = 2;
                
                markerTypes = new byte[k];
                markerFlags = new byte[k];
                markerDirections = new byte[k];
                markerX = new short[k];
                markerY = new short[k];
                
                for(i = 0; i < k; i++)
                {
                    // Each record takes 3 single bytes plus two 16-bit values, so record i starts
                    // at offset 2 + 7i.
                    markerTypes[i] = tbytesn[offs++];
                    markerFlags[i] = tbytesn[offs++];
                    markerDirections[i] = tbytesn[offs++];
                    markerX[i] = (short) BitMask.getShort(tbytesn, offs);
                    markerY[i] = (short) BitMask.getShort(tbytesn, offs + 2);
                    offs += 4;
                }

                tbytesn = BitMask.readEntry(29);
                k = BitMask.getShort(tbytesn, 0);
                offs = 2;
                tileAttributes = new byte[k];
                
                for(i = 0; i < k; i++)
                {
                    tileAttributes[i] = tbytesn[offs];
                    offs++;
                }
                BitMask.close();

                BitMask.open("m", GameBase.mapPack);
                BitMask.select(68);
                // readMapTable reads from map pack entry 68, which was selected just before.
                mapTable = readMapTable();
                 
                BitMask.close();
                
                //random seeding
                GameBase.random.setSeed(System.currentTimeMillis());
            
                break;
                
            case 9:
                // Loads the saved map; true asks loadLevel to turn a start tile of 13 into 14 on
                // maps that have an overlay layer.
                loadLevel(GameBase.state.mapId, true);
                break;

            case 12:
                BitMask.loadGroup(12);
                BitMask.loadGroup(3);
                BitMask.loadGroup(4);
                
                // This has to follow step 9, because it reads startPos and the tile grid that
                // loadLevel set up.
                resetPlayerPosition();
                
                placePlayer(GameBase.state.mapId == 0 || GameBase.state.mapId == 17 || GameBase.state.mapId == 62, GameBase.state.mapId == 0 || GameBase.state.mapId == 62);
                
                GameBase.setPhase(0);

                sequenceDone = false;
                sequenceSeen = false;
                // Sequence step 1 is armed, so updateSequence starts the stage's first script.
                sequenceStep = 1;
                updateView();

                levelReady = true;
                break;

            // Returning true here ends loading; GameBase.loadStep is still incremented below.
            case 15: gameLoaded = true;
                GameBase.currentSprite = null;
                break;
            default:
                break;
        }
        // The increment happens on every call, so calling again after the true result goes past 15
        // and does nothing.
        GameBase.loadStep++;
        return gameLoaded;
    }

    /**
     * Clears the animation of both the walking and the battle sprite of every party member. It
     * relies on the party having at least four entries.
     */
    private static void resetTileStates()
    {
        GameBase.sprites[GameBase.state.party[0].spriteIndex].animation = -1;
        GameBase.sprites[GameBase.state.party[1].spriteIndex].animation = -1;
        GameBase.sprites[GameBase.state.party[2].spriteIndex].animation = -1;
        GameBase.sprites[GameBase.state.party[3].spriteIndex].animation = -1;
        
        GameBase.sprites[GameBase.state.party[0].battleSpriteIndex].animation = -1;
        GameBase.sprites[GameBase.state.party[1].battleSpriteIndex].animation = -1;
        GameBase.sprites[GameBase.state.party[2].battleSpriteIndex].animation = -1;
        GameBase.sprites[GameBase.state.party[3].battleSpriteIndex].animation = -1;
    }
    
    /**
     * Step 1 starts scripts[0], so the scripts array must hold at least one entry by then; step 2
     * waits one call. On the first pass, step 3 ends the sequence at once. If sequenceSeen is
     * already set, step 3 pushes event 2 and plays a sound, and step 4 then waits until isBusy2()
     * is false.
     */
    private void updateSequence()
    {
        switch(sequenceStep)
        {
            case 0:
                return;
            case 1:
                inputMode = 2;
                setScript(scripts[0]);
                sequenceStep = 2;
                return;
            case 2:
                sequenceStep = 3;
                return;
            case 3:
                inputMode = 0;
                // Load step 12 clears sequenceSeen, so after a load the first pass always takes
                // this early exit.
                if(!sequenceSeen)
                {
                    sequenceStep = 0;
                    sequenceSeen = true;
                    sequenceDone = true;
                    return;
                }
                pushEvent(2);
                sequenceStep = 4;
                GameBase.playSound(1, 58);
                return;
            case 4:
                if (!isBusy2())
                {
                    sequenceStep = 0;
                    sequenceDone = true;
                }
                break;
            default:
                break;
        }
    }
    
    private void resetPlayerPosition()
    {
        int layer;
        if (keepLayer)
        {
            layer = savedLayer;
        }
        else
        {
            int x = startPos[0];
            int y = startPos[1];
            // Rules in order: with an overlay, start tile 13 or 14 gives layer 1; tilesets 0 and 1
            // give layer 0; tileset 6 on tile 31 or tileset 4 on tile 63 gives 0; otherwise tiles
            // below 14 give 0 and all others 1. For example, tileset 3 on tile 20 gives layer 1.
            layer = hasOverlayLayer && (getTile(startPos[0], startPos[1]) == 13 || getTile(startPos[0], startPos[1]) == 14) ? 1
                    : tilesetIndex == 0 ? 0
                    : tilesetIndex == 1 ? 0
                    : tilesetIndex == 6 && getTile(x, y) == 31 ? 0
                    : tilesetIndex == 4 && getTile(x, y) == 63 ? 0 : getTile(x, y) < 14 ? 0 : 1;
        }
        GameBase.state.layer = (short) layer;
        // Both the current position and the start position are set from the same entry, so
        // movement is measured from the start tile.
        posX = startX = startPos[0];
        posY = startY = startPos[1];
        
        if(GameBase.state.mapId != 0 && getTile(startPos[0], startPos[1]) == 13)
        {
            setTile(startPos[0], startPos[1], 14);
        }
        // entryMode is reset only off map 0. On map 0 it is kept, and setStateReady runs when the
        // start tile is a hazard.
        if(GameBase.state.mapId != 0)
        {
            GameBase.state.entryMode = 0;
        }
        else if(isHazardTile(startPos[0], startPos[1]))
        {
            setStateReady();
        }
        
        // There is one slot for every object plus a leading -1 before sorting; for example, three
        // objects give {-1, 0, 1, 2}, and map 0 with no objects gives {-1}.
        slotOrder = new byte[objectIds.length + 1];
        for(int i = 0; i < slotOrder.length; i++)
        {
            slotOrder[i] = (byte) (i - 1);
        }
        sortSlots();

        // A new bob offset is drawn on every placement, and active is set so the stage starts
        // updating.
        bobOffset = -2 - randomBelow(4);
        active = true;
    }

    private void loadLevel(int map, boolean bottomScreen)
    {
        // Only the group for map / 10 among groups 5 to 11 stays loaded; for example, map 23 loads
        // group 7 and unloads the others, and maps 70 and above load none of them.
        for (int i = 0; i <= 6; i++)
        {
            if (map / 10 == i)
            {
                BitMask.loadGroup(i + 5);
            }
            else
            {
                BitMask.unloadGroup(i + 5);
            }
        }

        GameBase.state.mapId = (short) map;
        
        // The background cache is dropped and rebuilt because it belongs to the previous map.
        GameBase.backgroundCache = null;
        GameBase.refreshCache();

        if (map == 0)
        {
            if (GameBase.state.entryMode == 2)
            {
                startPos = GameBase.state.startPos2;
            }
            else if (GameBase.state.entryMode == 3)
            {
                startPos = GameBase.state.startPos3;
            }
            else
            {
                startPos = GameBase.state.defaultStartPos;
            }

            // The move limit is 55 on map 0, or 61 when flag 43 is set; other maps use 32.
            moveLimit = 55;
            if (GameBase.state.flags[43])
            {
                moveLimit += 6;
            }
            
            tilesetIndex = 0;
            overlayFrame = 0;
            tilesetFrame = 0;
            tilesetExtra = 0;
            objectCount = 0;
            
            // Map 0 has no objects, triggers or NPCs, so every per-entity array is emptied to
            // length 0 and loops over them do nothing.
            objectIds = new int[0];
            objectTypes = new int[0];
            objectFlags = new int[0];
            objectX = new int[0];
            objectY = new int[0];
            objectWidths = new int[0];
            objectHeights = new int[0];
            objectFrames = new int[0];
            objectStates = new int[0];
            objectTimers = new int[0];
            objectDx = new int[0];
            objectDy = new int[0];
            objectTargetX = new int[0];
            objectTargetY = new int[0];
            objectLinks = new int[0];
            triggerX = new int[0];
            triggerY = new int[0];
            triggerIds = new int[0];
            triggerTimes = new long[0];
            npcTypes = new int[0];
            npcStates = new int[0];
            npcX = new int[0];
            npcY = new int[0];
            npcDirections = new int[0];
            npcFrames = new int[0];
            npcScripts = new int[0];
            npcVisible = new boolean[0];
            
            //init current map
            BitMask.open("m", GameBase.mapPack);
            BitMask.select(0);
            // Five header bytes are skipped before the column count.
            BitMask.nextByte();
            BitMask.nextByte();
            BitMask.nextByte();
            BitMask.nextByte();
            BitMask.nextByte();
            int w = BitMask.nextWord();  //cols
            mapWidth = w;
            for (int i = 0; i < w; i++)
            {
                // Each column carries its own height, so mapHeight ends up as the last column's
                // height.
                int h = BitMask.nextWord();
                mapHeight = h;
                int j = 0;
                while (j < h)
                {
                    short tile;
                    if ((tile = BitMask.nextByte()) < 128)
                    {
                        setTile(i, j, tile);
                    }
                    else
                    {
                        // run-length entry: tile id in the low 7 bits, followed by a repeat count
                        int dupeCount = BitMask.nextByte();
                        // For example, the bytes 133 and 3 write tile 5 into rows j, j+1 and j+2,
                        // and j then moves past them. A count of 0 or 1 writes a single tile.
                        tile &= 127;
                        setTile(i, j, tile);
                        
                        while (dupeCount > 1)
                        {
                            j++;
                            dupeCount--;   
                            setTile(i, j, tile);
                        }
                    }
            
                    j++;
                }
            }  

            // Each link entry is three bytes: X, Y, then a type that is stored plus 1.
            int n = BitMask.nextInt();
            linkX = new int[n];
            linkY = new int[n];
            linkTypes = new byte[n];
            for (int i = 0; i < n; i++)
            {
                linkX[i] = BitMask.nextByte();
                linkY[i] = BitMask.nextByte();
                linkTypes[i] = (byte) (BitMask.nextByte() + 1);
            }
            
            // This 32-bit value is read only to skip it; the next word counts the script blocks,
            // each prefixed by its length.
            BitMask.nextInt();
            int count = BitMask.nextWord();
            scripts = new byte[count][0];
            for (int k = 0; k < count; k++)
            {
                int length = BitMask.nextWord();
                scripts[k] = BitMask.nextBytes(length);
            }
            BitMask.close();
            
            if (GameBase.state.flags[34])
            {
                setTile(153, 147, 103);
            }
        }
        else
        {
            startPos = GameBase.state.levelStartPos;
 
            moveLimit = 32;
 
            // placeAt loads the other maps and sets tilesetIndex and the frames that the repaint
            // check below compares.
            placeAt(map);
            
            // Only tilesets above 1 have a second layer; hasOverlayLayer is set for it further down.
            if (tilesetIndex > 1 && bottomScreen && getTile(startPos[0], startPos[1]) == 13)
            {
                setTile(startPos[0], startPos[1], 14);
            }
        }

        // redraw the tileset images only when the tileset or its frames changed
        if (tilesetIndex != loadedTileset || tilesetFrame != loadedTilesetFrame || overlayFrame != loadedOverlayFrame)
        {
            hasOverlayLayer = false;
            BitMask.open("ts", GameBase.tilesetPack);

            Sprite lk;
            // The tileset pack stores data and image in pairs, at 2i and 2i + 1; for example,
            // tileset 3 uses entries 6 and 7.
            BitMask.select(0 + 2 * tilesetIndex);
            (lk = new Sprite()).loadData();
            BitMask.select(1 + 2 * tilesetIndex);
            lk.loadImage();
            BitMask.close();
        
            System.gc();
        
            // The tileset frame picks which animation is painted into the base layer, and the
            // overlay frame picks the one for slot 1.
            lk.animation = tilesetFrame;

            if (tileImages[0] == null)
            {
                // Images are created only when missing and are sized from frame 0; any image that
                // already exists, such as those from createImages, is reused at its own size.
                tileImages[0] = Image.createImage(lk.getWidth(0), lk.getHeight(0));
            }
            lk.paint(tileImages[0].getGraphics(), 0, 0, 0, 0);

            if (tilesetIndex > 1)
            {
                lk.animation = overlayFrame;
                if (tileImages[1] == null)
                {
                    tileImages[1] = Image.createImage(lk.getWidth(0), lk.getHeight(0));
                }
                lk.paint(tileImages[1].getGraphics(), 0, 0, 0, 0);
                hasOverlayLayer = true;
            }
        
            // These are recorded only after painting, so the next loadLevel with the same tileset
            // and frames skips the pack read.
            loadedTileset = tilesetIndex; 
            loadedTilesetFrame = tilesetFrame;
            loadedOverlayFrame = overlayFrame; 
        
            System.gc();
        }
    }
}

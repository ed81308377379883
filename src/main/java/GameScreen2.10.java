/*
 * Runs one game screen as a frame-driven state machine, plus the list menus and drawing that go
 * with it. Each update() call first handles any pending delay and layout change. It then runs the
 * branch for the inherited currentState and sets nextState, returning -1 to keep running or 1 once
 * state 17 shuts down. The three static ListPanel fields are shared by every instance: buildMenu
 * fills them for the current activeState, and drawScreen paints them last. resetButtonPositions
 * and the relayout helpers recompute positions whenever GameBase.layoutChanged is raised.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {
    private Overlay overlay;
    private BattleScene menu;
    /**
     * Frame index for each of the four party sprites; drawScreen passes levels[i] to drawFrame.
     */
    private int[] levels = new int[4];
    private static short[][] shortTable;
    private int slotIndex;
    private int cursorY = 53;
    private Sprite sprite;
    private int counter;
    private int handleTurn;
    private int pathY;
    /**
     * Time of the last counter tick in state 11; the counter only advances after more than 80 ms
     * have passed since this stamp.
     */
    private long lastTimeMillis;
    private int scrollOffset;
    private int boxW;
    private int boxH;
    /**
     * When set, state 4 starts the overlay with originX and lastKeyCode instead of terrainType and
     * chooseTileIndex; it is cleared right after.
     */
    private boolean dirty2 = false;
    private int originX = 0;
    /**
     * The value 123 picks the other branch in states 50, 5, 11, 30, 13 and 31; any other value
     * takes the default path.
     */
    private int lastKeyCode = 0;
    /**
     * Wait counter for states 4 and 30. State 50 sets it to -2, so the check passes on the eighth
     * call, when the value has gone -2, -1, …, 5. State 11 counts it down instead.
     */
    private int waitFrames;
    private int selectedRow;
    private int playMode;
    /**
     * Sub-state of state 50: 100 plays the door sequence, 200 moves on to state 4, and any other
     * value does nothing.
     */
    private int pendingSlot;
    private int targetIndex;
    private byte[] tileData;
    private boolean initialized;
    private int tileCount;
    private int[] tileX;
    private int[] tileY;
    private int[] tileWidth;
    private int[] tileHeight;
    private int stepSize = 4;
    private int viewOffsetX;
    private int viewOffsetY;
    private static byte[] mapData;
    private int frameTimer;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private Sprite currentSprite;
    private boolean paused;
    private int animCounter;
    private int actionId;
    private int currentMode;
    private int layoutType;
    private boolean active;
    private boolean keepCursor;
    private boolean finishPending;
    private static boolean loadDone;
    private int mapId;
    private int chapter;
    private int category;
    private int activeState;
    private Sprite charPreview;
    /**
     * x,y pairs for the four party sprites; the starting values match the layout 1/6 branch of
     * resetButtonPositions.
     */
    private int[][] buttonPositions = {{220, BitMask.attributes / 2 - 100 + 66}, {290, BitMask.attributes / 2 - 100},
            {290, BitMask.attributes / 2 - 100 + 66}, {290, BitMask.attributes / 2 - 100 + 133}};
    private int animTick3 = 0;
    public static boolean needsRedraw;
    private int stepState;
    /**
     * Set to -1 when loading starts and to 3 when the confirm key ends state 16, before
     * tickAutoSelect runs.
     */
    private static int autoTarget;
    /**
     * Static, so these panels keep their contents and cursors across instances; the code reaches
     * them through this.
     */
    private static ListPanel mainMenu;
    private static ListPanel activeRenderer;
    private static ListPanel detailPanel;
    private int speed = 1;
    /**
     * Grey colour built from one fade level in state 31 and cleared to 0 when state 30 finishes.
     */
    private static int backgroundColor;

    /**
     * Fills and focuses the panels for activeState. States 0, 1 and 6 hand focus back to mainMenu,
     * 2 and 7 fill activeRenderer from the shop list for chapter and category, and 4 fills
     * detailPanel from saveData.items. States 3 and 5 defer to updateUpgrades. Every path requests
     * a repaint. State 0 gets no right soft key (-1).
     */
    private void buildMenu() {
        if (this.activeState ==0) GameBase.setSoftKeys(149,-1);
        else GameBase.setSoftKeys(149,150);
        switch(this.activeState) {
        case 0:
        case 1:
            // A selected value of -1 shows no chosen entry while the main menu takes input again.
            this.mainMenu.selected = -1;
            this.mainMenu.active = true;
            // Area from y 109 to 68 px above the bottom (BitMask.attributes is used as the screen
            // height). For example, a height of 320 gives 320-68-109+1 = 144 px, and the width
            // stops 100 px short of the right edge plus one.
            this.activeRenderer.setBounds(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1, true, null);
            this.detailPanel.focused = false;
            this.detailPanel.cursor = 0;
            this.activeRenderer.cursor = 0;
            this.resetButtonPositions();
            break;
        case 2:
            this.activeRenderer.focused = true;
            this.mainMenu.active = false;
            this.mainMenu.selected = this.mainMenu.cursor;
            // Element 5 of the list holds the entry count; elements 0 to count-1 are item ids.
            final byte[][] frames = new byte[GameBase.shopLists[this.chapter][this.category][5]][];
            final byte[][] labels = new byte[frames.length][];
            for(int i = 0; i < frames.length; ++i) {
                // Item names live at text id 349+2*id, so id 3 gives text 355.
                frames[i] = BitMask.textBytes((349+2*GameBase.shopLists[this.chapter][this.category][i]));
                // The value column is column 0 of the item's itemTable row, shown in decimal.
                labels[i] = BitMask.toBytes(String.valueOf((int)GameBase.itemTable[GameBase.shopLists[this.chapter][this.category][i]][0]));
            }
            this.activeRenderer.details = labels;
            this.activeRenderer.scroll = 0;
            this.activeRenderer.setArea(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1);
            this.activeRenderer.showValues = true;
            this.activeRenderer.names = frames;
            this.activeRenderer.rebuild(false);
            this.activeRenderer.active = true;
            this.resetButtonPositions();
            break;
        case 3:
            this.activeRenderer.focused = false;
            this.updateUpgrades(true);
            break;
        case 4:
            this.detailPanel.focused = true;
            final byte[][] docBytes;
            // One row per inventory slot, so row j always matches saveData.items[j].
            final byte[][] infoBytes = new byte[(docBytes = new byte[GameBase.saveData.items.length][]).length][];
            final int[] docIndices = new int[docBytes.length];
            for(int j = 0; j < docBytes.length; ++j) {
                docIndices[j] = -1;
                // Slots whose quantity (column 1) is zero get empty text and icon -1, which keeps
                // the rows aligned.
                if(GameBase.saveData.items[j][1]!= 0) {
                    final char d;
                    // Column 2 of itemTable is the icon index; 255 leaves the icon at -1.
                    if((d = GameBase.itemTable[GameBase.saveData.items[j][0]][2]) != 255) docIndices[j] = d;
                    docBytes[j] = BitMask.textBytes((349+2*GameBase.saveData.items[j][0]));
                    infoBytes[j] = BitMask.toBytes(String.valueOf(GameBase.saveData.items[j][1]));
                } else {
                    docBytes[j] = BitMask.toBytes("");
                    infoBytes[j] = BitMask.toBytes("");
                }
            }
            this.detailPanel.names = docBytes;
            this.detailPanel.details = infoBytes;
            this.detailPanel.icons = docIndices;
            this.detailPanel.scroll = 0;
            this.activeRenderer.setBounds(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1,true,null);
            this.detailPanel.rebuild(false);
            this.mainMenu.active = false;
            this.mainMenu.selected = this.mainMenu.cursor;
            this.detailPanel.active = true;
            this.resetButtonPositions();
            break;
        case 5:
            this.detailPanel.focused = false;
            this.updateUpgrades(false);
            break;
        case 6:
            this.mainMenu.selected = -1;
            this.mainMenu.active = true;
            this.activeRenderer.setBounds(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1,true,null);
            this.detailPanel.focused = false;
            this.resetButtonPositions();
            break;
        case 7:
            this.mainMenu.active = false;
            this.mainMenu.selected = this.mainMenu.cursor;
            this.activeRenderer.active = true;
            this.activeRenderer.selected = -1;
            final short count;
            // Again, the entry count comes from element 5 of the list.
            final byte[][] byHeaders = new byte[count = GameBase.shopLists[this.chapter][this.category][5]][];
            final byte[][] byBodies = new byte[count][];
            for (int k = 0; k < count; ++k) {
                // Equipment names use text ids 578+2*id.
                byHeaders[k] = BitMask.textBytes((578+2*GameBase.shopLists[this.chapter][this.category][k]));
                // Detail line: text 41, then a tier of 1+((id-1)%32)/4, then column 10 of
                // equipTable. For example, id 13 gives 1+12/4 = 4 and id 33 gives 1+0 = 1, so
                // tiers repeat every 32 ids in groups of four.
                byBodies[k] = BitMask.toBytes(GameBase.getText(41)+(1+((GameBase.shopLists[this.chapter][this.category][k]-1)%32)/4)+"   "+Integer.toString(GameBase.equipTable[GameBase.shopLists[this.chapter][this.category][k]][10]));
            }
            this.activeRenderer.names = byHeaders;
            this.activeRenderer.details = byBodies;
            this.activeRenderer.scroll = 0;
            this.activeRenderer.setArea(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1);
            this.activeRenderer.showValues = true;
            this.activeRenderer.names = byHeaders;
            this.activeRenderer.rebuild(false);
            this.resetButtonPositions();
            // Resets the shared list scroll so the new list starts at the top.
            GameBase.listScroll = 0;
            break;
        default:
            break;
        }
        GameBase.repaintNeeded = true;
    }

    /**
     * Draws a frame near the top-right corner and writes the gold amount followed by text 44 at x
     * = screenWidth-5, y 36.
     */
    private static void drawMoneyPanel(final Graphics graphics) {
        GameBase.drawFrame(graphics,BitMask.screenWidth-100,10,120,40);
        final StringBuffer append = new StringBuffer().append(GameBase.saveData.gold).append(" ").append(GameBase.getText(44));
        GameBase.drawString(graphics,append.toString(),BitMask.screenWidth-100+100-5,36,10);
    }

    /**
     * Fills the bottom 68 px, less 128 px on the right, with colour 658100 and wraps text id n
     * inside it with a 5 px inset. restoreClip runs after the wrapped text.
     */
    private static void drawMessageBox(final Graphics graphics, final int n) {
        GameBase.fillColorBox(graphics,0,BitMask.attributes-68,BitMask.screenWidth-128,68,658100);
        BitMask.drawWrappedText(graphics,n,5,BitMask.attributes-68,BitMask.screenWidth-10-128,68,0,6);
        GameBase.restoreClip(graphics);
    }

    /**
     * Paint order sets the stacking. It clears to black, then draws frames, money, the preview,
     * the party sprites, the chapter title and the bar, and the panels last so they sit on top.
     */
    private void drawScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0,0,BitMask.screenWidth,BitMask.attributes);
        graphics.setColor(16777215);
        GameBase.drawFrame(graphics,0,150,10,150);
        // Layouts 1 and 6 use a corner frame, the character preview and a bar; every other layout
        // draws a full-width bottom frame and a box at y 49 instead.
        if((this.layoutType ==1) || (this.layoutType ==6)) GameBase.drawCornerFrame(graphics,BitMask.screenWidth-68,BitMask.attributes-68,68,68);
        else {
            GameBase.drawColorFrame(graphics,0,BitMask.attributes-68,BitMask.screenWidth,68,658100);
            GameBase.drawBox(graphics,0,49,BitMask.screenWidth,60);
            GameBase.restoreClip(graphics);
        }
        drawMoneyPanel(graphics);
        if((this.layoutType ==1) || (this.layoutType ==6)) this.charPreview.draw(graphics,this.chapter,120,BitMask.attributes/2-100+45);
        // Each party member is drawn with its spriteIndex sheet, frame levels[i] and tick
        // animTick3, at its buttonPositions entry.
        for(int i = 0; i < 4; ++i) GameBase.characterSprites[GameBase.saveData.party[i].spriteIndex].drawFrame(graphics,this.levels[i],this.animTick3,this.buttonPositions[i][0],this.buttonPositions[i][1],true);
        // Chapters 0 to 5 draw title texts 98 to 103; any other chapter draws no title.
        switch(this.chapter) {
        case 0:
            GameBase.drawTextById(graphics,98,50,36,3);
            break;
        case 1:
            GameBase.drawTextById(graphics,99,50,36,3);
            break;
        case 2:
            GameBase.drawTextById(graphics,100,50,36,3);
            break;
        case 3:
            GameBase.drawTextById(graphics,101,50,36,3);
            break;
        case 4:
            GameBase.drawTextById(graphics,102,50,36,3);
            break;
        case 5:
            GameBase.drawTextById(graphics,103,50,36,3);
            break;
        default:
            break;
        }
        if((this.layoutType ==1) || (this.layoutType ==6)) {
            // The bar sits 10 px above the top of the sprite column at attributes/2-100.
            final int n = BitMask.attributes/2-100-10;
            // Each chapter passes its own arguments to drawBar; chapters outside 0 to 5 draw no
            // bar.
            switch(this.chapter) {
            case 0:
                this.drawBar(graphics,0,n,200,200,200);
                break;
            case 1:
                this.drawBar(graphics,0,n,220,220,100);
                break;
            case 2:
                this.drawBar(graphics,1,n,200,100,10);
                break;
            case 3:
                this.drawBar(graphics,1,n,200,150,250);
                break;
            case 4:
                this.drawBar(graphics,1,n,220,220,250);
                break;
            case 5:
                this.drawBar(graphics,3,n,220,220,250);
                break;
            default:
                break;
            }
            // Leaves the colour white after the bar for whatever draws next.
            graphics.setColor(GameBase.rgb(255,255,255));
        }
        this.drawPanels(graphics);
    }

    /**
     * Relays out the panels after a size change. When mainMenu is still null it skips them, but it
     * still resets the sprite positions, clears layoutChanged and raises both redraw flags.
     */
    private void redrawMenus() {
        if(this.mainMenu != null) {
            this.layoutMainMenu();
            this.detailPanel.relayout(0,109,BitMask.screenWidth,BitMask.attributes-68-109+1);
            // States 0 to 8 all give activeRenderer the same area; other states leave it
            // untouched.
            switch(this.activeState) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    this.activeRenderer.relayout(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1);
                    break;
                case 6:
                case 7:
                case 8:
                    this.activeRenderer.relayout(0,109,BitMask.screenWidth-100+1,BitMask.attributes-68-109+1);
                    break;
                default:
                    break;
                }
        }
        this.resetButtonPositions();
        GameBase.layoutChanged = false;
        needsRedraw = true;
        GameBase.repaintNeeded = true;
    }

    /**
     * Gives the main menu the short height of 130. The scene is refreshed only when currentMode is
     * 9 or stepState is 4, and mapId is 4, 6 or 7.
     */
    private void showListMenu() {
        if(this.mainMenu != null) this.mainMenu.relayout(0,48,100,130);
        this.resetButtonPositions();
        if((this.currentMode == 9 || this.stepState == 4) && (this.mapId == 4 || this.mapId == 6 || this.mapId == 7)) GameBase.refreshScene();
        GameBase.layoutChanged = false;
        needsRedraw = true;
        GameBase.repaintNeeded = true;
    }

    /**
     * Layouts 1 and 6 use one sprite at x 220 and a column of three at x 290, 66 to 67 px apart.
     * Other layouts spread four sprites along y 58 with n = screenWidth-13 and x = 5+i*n/4+n/12.
     * For example, width 240 gives n = 227 and x values 23, 79, 136 and 193.
     */
    private void resetButtonPositions() {
        switch(this.layoutType) {
        case 1:
        case 6:
            this.buttonPositions[0][0] = 220;
            this.buttonPositions[0][1] = BitMask.attributes/2-100+66;
            this.buttonPositions[1][0] = 290;
            this.buttonPositions[1][1] = BitMask.attributes/2-100;
            this.buttonPositions[2][0] = 290;
            this.buttonPositions[2][1] = BitMask.attributes/2-100+66;
            this.buttonPositions[3][0] = 290;
            this.buttonPositions[3][1] = BitMask.attributes/2-100+133;
            return;
        default:
            final int n = BitMask.screenWidth-10-3;
            for(int i = 0; i < 4; ++i) {
                this.buttonPositions[i][0] = 5+i*n/4+n/12;
                this.buttonPositions[i][1] = 58;
            }
            return;
        }
    }

    /**
     * Chapters 3 and 4, and any above 5, get height 130; chapters 0 to 2 and 5 get 190.
     */
    private void layoutMainMenu() {
        if(this.chapter > 2 && this.chapter != 5) {
            this.mainMenu.relayout(0,48,100,130);
            return;
        }
        this.mainMenu.relayout(0,48,100,190);
    }

    /**
     * Called once per frame. It returns -1 to keep running and 1 only from state 17, which also
     * skips updateEffects and endFrame.
     */
    public final int update() {
        // While delayFrames is positive, nothing else runs. resetGame2 fires on the last delayed
        // frame: with 3 frames, the counter goes 3, 2, 1, and the reset happens at 1.
        if(GameBase.delayFrames > 0) {
            if(GameBase.delayFrames == 1) {
                this.resetGame2();
            }
            GameBase.delayFrames--;
            return -1;
        }
        // States 11 and 31 recentre the panel and clear the flag themselves, and state 11 also
        // resizes the viewport. In other states layoutChanged stays set, but the camera target and
        // drawState still update.
        if(GameBase.layoutChanged) {
            if(currentState == 11) {
                this.centerPanel();
                GameBase.setViewport(this.boxW,this.boxH-20);
                GameBase.repaintNeeded = true;
                GameBase.layoutChanged = false;
            }
            if(currentState == 31) {
                this.centerPanel();
                GameBase.layoutChanged = false;
            }
            this.updateCameraTarget();
            this.drawState(currentState);
        }
        // States 5, 8 and 21 leave the soft-key switch as it is. Elsewhere it is on only in state
        // 2 with playMode not 1, or in state 16.
        switch(currentState) {
        case 5:
        case 8:
        case 21:
            break;
        default:
            GameBase.setSoftKeysEnabled(currentState == 2 && this.playMode != 1 || currentState == 16);
            break;
        }
        // Soft-key presses are only handled in these states
        if(currentState == 8 || currentState == 11 || currentState == 16 || (currentState == 5 && this.overlay.acceptsSoftKeys()) || (currentState == 2 && this.active && this.stepState == 0 && this.currentMode != 6 && (this.currentMode != 9 || this.mapId != 9) && !this.isInAction(3) && !this.isInAction(2))) {
            if(BitMask.isKeyDown(2048L, 2048L)) GameBase.onLeftSoftKey();
            if(BitMask.isKeyDown(1024L, 1024L)) GameBase.onRightSoftKey();
        }
        switch(currentState) {
        // Loading runs 0 → 25 → 23 and, once the stage has loaded, reaches state 1.
        case 0:
            BitMask.startLoading();
            GameBase.setSoftKeys(-1,-1);
            GameBase.phase = 0;
            autoTarget = -1;
            nextState = 25;
            break;
        case 1:
            GameBase.setSoftKeys(-1,154);
            this.markDirty();
            if(this.menu != null) this.menu.release();
            this.menu = null;
            // An active screen resumes in playMode 0, otherwise in 2.
            this.playMode = this.active ? 0 : 2;
            System.gc();
            BitMask.clearKeys();
            nextState = 2;
            break;
        case 2:
            // Auto-selection runs only when idle: stepState 0, mode not 6, 8 or 9, and neither
            // action 2 nor 3 in progress. The four step calls then run in a fixed order every
            // frame.
            if(GameBase.autoBattle && this.stepState == 0 && this.currentMode != 6 && this.currentMode != 8 && this.currentMode != 9 && !this.isInAction(3) && !this.isInAction(2)) tickAutoSelect();
            this.resetStage();
            this.advanceCounter();
            this.runStep2();
            this.runStep();
            break;
        case 3:
            GameBase.resetInput(0);
            this.pendingSlot = 200;
            // State 3 has no break and falls into 50 on the same frame, so the pendingSlot chosen
            // here takes effect at once.
            resetTileStates();
            if(this.isFacingDoor()) {
                this.animCounter = 0;
                this.pendingSlot = 100;
            }
            nextState = 50;
        case 50:
            switch(this.pendingSlot) {
            case 100:
                // The door sequence repeats each frame until it reports done, then hands over to
                // slot 200.
                if(this.updateDoorSequence()) {
                    this.pendingSlot = 200;
                    this.currentSprite = null;
                }
                break;
            case 200:
                this.waitFrames = -2;
                if(this.lastKeyCode == 123) Overlay.transitionType = 21;
                else Overlay.transitionType = 15;
                nextState = 4;
                GameBase.setSoftKeys(-1,-1);
                break;
            default:
                break;
            }
            break;
        case 4:
            if(this.waitFrames >= 5) {
                if(this.dirty2) this.overlay.start(this.originX,this.lastKeyCode);
                else this.overlay.start(this.terrainType(),this.chooseTileIndex());
                this.dirty2 = false;
                nextState = 51;
            }
            ++this.waitFrames;
            break;
        case 5:
            final int result;
            // A result of 1 ends the overlay, 2 shuts down through state 17, and anything else
            // keeps state 5 running.
            if((result = this.overlay.update()) == 1) {
                GameBase.resetInput(0);
                this.overlay.release();
                if(this.lastKeyCode == 123) {
                    this.waitFrames = -2;
                    nextState = 12;
                    break;
                }
                this.markDirty();
                // On the normal path action 2 starts and one step runs before play resumes through
                // state 6.
                this.tryStartAction(2);
                this.runStep();
                nextState = 6;
                break;
            }
            if(result == 2) nextState = 17;
            break;
        case 6:
            BitMask.clearKeys();
            nextState = 2;
            resetTileStates();
            this.paused = false;
            this.markDirty();
            System.gc();
            break;
        case 7:
            GameBase.setSoftKeys(-2,-2);
            nextState = 21;
            break;
        case 8:
            // Codes 1 to 3 auto-select and return to state 1; 2 also keeps the cursor and 3 marks
            // a finish pending. Code 4 shuts down, and 5 to 7 apply boost 1 to 3 and begin step 0
            // to 2.
            switch(this.menu.update()) {
            case 1:
                tickAutoSelect();
                nextState = 1;
                // Soft keys are cleared when any of the four flag pairs has its first flag set and
                // its second unset.
                if((GameBase.saveData.flags[40] && !GameBase.saveData.flags[25]) || (GameBase.saveData.flags[42] && !GameBase.saveData.flags[22]) || (GameBase.saveData.flags[41] && !GameBase.saveData.flags[39]) || (GameBase.saveData.flags[44] && !GameBase.saveData.flags[26])) GameBase.setSoftKeys(-1,-1);
                break;
            case 2:
                tickAutoSelect();
                this.keepCursor = true;
                nextState = 1;
                break;
            case 3:
                tickAutoSelect();
                this.finishPending = true;
                nextState = 1;
                break;
            case 4:
                nextState = 17;
                break;
            case 5:
                applyPowerBoost(1);
                this.beginStep(0);
                nextState = 1;
                break;
            case 6:
                applyPowerBoost(2);
                this.beginStep(1);
                nextState = 1;
                break;
            case 7:
                applyPowerBoost(3);
                this.beginStep(2);
                nextState = 1;
                break;
            default:
                break;
            }
            break;
        case 11:
            if(this.lastKeyCode == 123) {
                if(!GameBase.isEventSet(0,17)) {
                    GameBase.resetInput(0);
                    GameBase.setEvent(0,17);
                }
            } else if(!GameBase.isEventSet(0,1)) {
                GameBase.resetInput(0);
                GameBase.setEvent(0,1);
            }
            final long currentTimeMillis;
            // The absolute time difference is used, so a clock that moves backwards also counts as
            // elapsed time.
            if(((currentTimeMillis = System.currentTimeMillis())-this.lastTimeMillis > 0L ? currentTimeMillis-this.lastTimeMillis : -(currentTimeMillis-this.lastTimeMillis)) > 80L) {
                ++this.counter;
                this.lastTimeMillis = currentTimeMillis;
            }
            // The sequence ends after pathY+boxH-20 ticks. For example, pathY 200 and boxH 100
            // give 280 ticks, each longer than 80 ms, so over 22.4 s.
            final int n3 = this.pathY+this.boxH-20;
            // Key mask 8192 skips straight to state 13.
            if(BitMask.isKeyDown(8192L, 8192L)) nextState = 13;
            if(this.counter >= n3) {
                this.waitFrames = 0;
                this.counter = 0;
                GameBase.setSoftKeys(-1,-1);
                nextState = 31;
            }
            // Remaining waitFrames each request one more repaint.
            if(this.waitFrames > 0) {
                --this.waitFrames;
                GameBase.repaintNeeded = true;
            }
            break;
        case 12:
            // The archive stays open only around the sprite load. State 12 then falls through into
            // 30 on the same frame.
            BitMask.openArchive("c", GameBase.resourceIndex);
            this.sprite = GameBase.loadSprite(68,10,11);
            BitMask.closeArchive();
            this.centerPanel();
            resetTileStates();
            GameBase.resetInput(0);
            nextState = 30;
        case 30:
            if(this.waitFrames >= 5) {
                GameBase.saveData.flags[35] = true;
                this.counter = 0;
                BitMask.loadResource(2);
                if(this.lastKeyCode == 123) {
                    this.handleTurn = 348;
                    this.sprite.variant = 1;
                } else {
                    this.handleTurn = 347;
                    this.sprite.variant = 0;
                }
                this.sprite.setAnimation(0,0,0,0);
                // pathY is the pixel height of the chosen text wrapped at screen width, i.e. line
                // height times line count.
                this.pathY = GameBase.lineHeight()*BitMask.countLines(this.handleTurn,BitMask.screenWidth);
                GameBase.setSoftKeys(-1,152);
                backgroundColor = 0;
                nextState = 11;
            }
            ++this.waitFrames;
            break;
        case 13:
            BitMask.releaseResource(2);
            this.sprite = null;
            GameBase.setSoftKeys(-1,-1);
            GameBase.resetInput(0);
            // Path 123 goes on to the ending with counter 26; otherwise event 3 is set and play
            // returns to state 1.
            if(this.lastKeyCode == 123) {
                this.counter = 26;
                nextState = 22;
                break;
            }
            GameBase.setEvent(0,3);
            nextState = 1;
            break;
        case 14:
            // States 14 → 15 → 16: reset, fill the buffer strips once, then handle input.
            resetTileStates();
            GameBase.resetInput(0);
            GameBase.setSoftKeys(-1,-1);
            nextState = 15;
            GameBase.phase = 0;
            this.resetState();
            System.gc();
            break;
        case 15:
            this.fillBufferStrips();
            GameBase.setSoftKeys(223,150);
            nextState = 16;
            ++GameBase.phase;
            break;
        case 16:
            if(BitMask.isKeyDown(8192L, 8192L)) {
                autoTarget = 3;
                tickAutoSelect();
                nextState = 1;
                GameBase.setSoftKeys(-1,-1);
            } else {
                this.handleInput();
                // State 16 refills the strips after a layout change and then clears the flag.
                if(GameBase.layoutChanged) this.fillBufferStrips();
                GameBase.layoutChanged = false;
            }
            break;
        case 17:
            // Shutdown: stops the controller, resets both states to 0 and releases resources 12, 3
            // and 4 before returning 1.
            GameBase.controller.stop();
            nextState = 0;
            currentState = 0;
            GameBase.setSoftKeys(-1,-1);
            BitMask.releaseResource(12);
            BitMask.releaseResource(3);
            BitMask.releaseResource(4);
            return 1;
        case 18:
            // Counter runs down from 26. It is decremented before the check, so values 25 to -1
            // take 27 frames before state 19.
            --this.counter;
            GameBase.endingSprite.setAnimation(this.counter,10,-1,0);
            if(this.counter < 0) {
                nextState = 19;
                GameBase.setSoftKeys(153,-1);
            }
            break;
        case 19:
            // Key mask 4096 starts the reverse animation from counter 0.
            if(BitMask.isKeyDown(4096L, 4096L)) {
                this.counter = 0;
                nextState = 20;
                GameBase.setSoftKeys(-1,-1);
            }
            break;
        case 20:
            ++this.counter;
            GameBase.endingSprite.setAnimation(this.counter,10,-1,0);
            // The animation counts back up and finishes once counter passes 26, after 27 frames,
            // then saves and queues screen 26.
            if(26 < this.counter) {
                GameBase.saveRecord(null,3);
                System.gc();
                this.lastKeyCode = 0;
                nextState = 17;
                GameBase.endingSprite = null;
                GameBase.setNextScreen(26);
            }
            break;
        case 21:
            resetTileStates();
            GameBase.resetInput(0);
            // State 21 builds a fresh BattleScene and runs one update before state 8 starts
            // polling it.
            this.menu = new BattleScene();
            this.menu.init();
            this.menu.update();
            System.gc();
            nextState = 8;
            GameBase.applySaveData(GameBase.saveData);
            GameBase.setSoftKeys(149,150);
            break;
        case 22:
            releaseStage();
            BitMask.openArchive("c", GameBase.resourceIndex);
            GameBase.endingSprite = GameBase.loadSprite(26,8,9);
            BitMask.closeArchive();
            GameBase.endingSprite.setAnimation(255,1,-1,0);
            nextState = 18;
            break;
        case 23:
            // Each frame calls loadStageStep once until it reports that the stage is ready.
            if(this.loadStageStep()) {
                nextState = 1;
                BitMask.finishLoading();
            }
            break;
        case 25:
            beginLoading();
            nextState = 23;
            break;
        case 31:
            ++this.counter;
            // Runs for 40 frames, with step -7 on path 123 and 7 otherwise, then moves to state
            // 13.
            if(this.counter <= 40) {
                int n4;
                if(this.lastKeyCode == 123) n4 = -7;
                else n4 = 7;
                this.sprite.setAnimation(this.counter,n4,1,0);
                // Spread the faded level over all three colour channels
                final int level = MathUtil.interpolate(0,this.counter,n4,1)&0xFF;
                backgroundColor = level;
                // Copies the level into all three bytes, so level 0x40 gives 0x404040.
                backgroundColor = level|(level<<8|backgroundColor<<16);
                break;
            }
            nextState = 13;
            break;
        case 51:
            // Waits for the overlay to report ready before handing control to state 5.
            if(this.overlay.isReady()) {
                GameBase.setSoftKeys(-2,-2);
                this.playMode = 0;
                System.gc();
                nextState = 5;
            }
            break;
        default:
            break;
        }
        // Runs after every state branch; only the delay countdown and state 17 return before it.
        updateEffects();
        GameBase.endFrame();
        return -1;
    }
}

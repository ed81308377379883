/**
 * Runs a map screen driven by byte scripts and player input. stepScript dispatches on currentMode
 * to one handler per opcode. It keeps looping while a handler sets canSelect, so jump and operand
 * opcodes finish within one call. When the previous handler has finished (canScroll true),
 * processTurn runs first to choose what comes next: a script opcode, a flag-triggered scene, a
 * post-step check, an effect or input. Mode 2 moves the player one cell in two stages, tracked by
 * layoutType and animFrame. Handlers share GameBase.state, and playerPos can be made an alias of
 * state.savedPos or state.nextPos.
 */
public final class GameScreen2 extends GameBase {
    private static short[][] shortTable;
    private int cellOffsetX;
    /**
     * Used as the column count when coordinates wrap around the map edge, both in the walk step
     * and in the facing-cell probe.
     */
    private int cursor;
    /**
     * Row count used for vertical wrapping in the same places as cursor.
     */
    private int height;
    private byte[][] messageBytes;
    /**
     * Index 0 is the column, 1 the row and 2 the facing (0..3). It can be pointed at
     * GameBase.state.savedPos or nextPos, after which writes here change those shared arrays.
     */
    private int[] playerPos;
    private static Sprite effectSprite;
    private int animFrame;
    /**
     * Target cell of the current walk step; it is reset to playerPos when a step is blocked and
     * copied into playerPos when a step completes.
     */
    private int cursorX = 37;
    private int cursorY = 53;
    private int frameCount;
    private int counter;
    private int handleTurn;
    private int pathY;
    private int boxX;
    private int boxY;
    private int boxW;
    private int resetCode;
    private boolean needsRefresh = false;
    private int mode;
    /**
     * Value 4 means no effect is running and 5 to 7 mean an effect is playing; at 0, processTurn
     * copies the player position into savedPos on every call.
     */
    private int effectImageIndex = 4;
    private int effectTick;
    private byte[] buffer;
    private int animTick;
    private int[] activeFlags;
    private int[] effectOffsetsX;
    private int[] effectOffsetsY;
    private int[] entityTimer;
    private int[] entityLastTimer;
    private int[] entityTarget;
    private int[] entityHealth;
    private int[] entityBaseX;
    private int[] entityBaseY;
    private int[] attackValues;
    private int[] entityMoveX;
    private int[] entityMoveY;
    private int[] altSpriteX;
    private int[] altSpriteY;
    private int[] entityCounter;
    private int[] cellCounts;
    private int[] cellPriorities;
    private int[] cellLinks;
    private int[] blockX;
    private int[] blockY;
    private byte[] eventFlags;
    private static int cachedPhase;
    private static int animTick2;
    private int hintCount;
    private int currentMode;
    /**
     * Sub-stage of a multi-call mode: 0 reads operands and falls through to 1, which waits or
     * animates until the mode reports completion.
     */
    private int layoutType;
    /**
     * True when the last handler has finished, so the next pass calls processTurn before
     * dispatching again.
     */
    private boolean canScroll;
    /**
     * Set only by instant opcodes (11 to 16 and 18 to 21), which makes the do-while in stepScript
     * run another opcode within the same call.
     */
    private boolean canSelect;
    private boolean active;
    private boolean pendingAction;
    private boolean firstFrame;
    private boolean keepCursor;
    private boolean finishPending;
    /**
     * Entity slot being talked to; lastStage 0 starts its script and 1 tidies up afterwards; -1
     * means none.
     */
    private int lastSelected = -1;
    private int lastStage = 0;
    private int cursorSkin;
    private boolean pathEnabled;
    private boolean flagA;
    private boolean autoPathActive;
    private boolean autoMoveFlag;
    /**
     * Derived from stepSize on each walk step: stepSize 4 gives pauseLimit 4*24/16 = 6 and
     * pauseCounter 16/4 = 4, and stepSize 16 gives 24 and 1.
     */
    private int pauseCounter = 0;
    private int pauseLimit = 0;
    private int cursorX2;
    private int cursorY2;
    /**
     * Amount animFrame advances per call; a step completes at 16, so 4 takes four calls, 8 takes
     * two and 16 takes one.
     */
    private int stepSize = 4;
    private int lastDirection = 0;
    private static boolean debugMode;
    private int waitTicks;
    private static int autoTarget;
    private byte[] mapBytes;
    /**
     * Script position written by the jump opcodes: an absolute target, or the script length to
     * move to its end.
     */
    private int scriptPos;
    private byte[][] mapRows;
    private int scriptIndex = -1;
    private static Menu activeRenderer;
    private int cellStep = 1;

    private final void stepScript() {
        // Nothing runs while isBusy reports true, including processTurn.
        if (this.isBusy()) {
            return;
        }
        do {
            // Cleared on each pass so that only the instant opcodes keep the loop going.
            this.canSelect = false;
            if (this.canScroll) {
                this.processTurn();
            }
            try {
                // Set before dispatch so that if a handler throws, the step counts as finished and
                // the next pass moves on.
                this.canScroll = true;
                switch (this.currentMode) {
                    case 0: {
                        this.canScroll = true;
                        break;
                    }
                    // Wait opcode. Stage 0 reads a 16-bit count, raised to at least 1, and falls
                    // through. Stage 1 decrements once per call and finishes on the call that sees
                    // zero. For example, a count of 3 goes 3→2, 2→1, 1→0 and finishes on the
                    // fourth call.
                    case 1: {
                        GameScreen2 gameScreen224 = this;
                        boolean bl35 = false;
                        switch (gameScreen224.layoutType) {
                            case 0: {
                                gameScreen224.waitTicks = gameScreen224.readUnsignedShort();
                                if (gameScreen224.waitTicks <= 0) {
                                    gameScreen224.waitTicks = 1;
                                }
                                gameScreen224.layoutType = 1;
                            }
                            case 1: {
                                if (gameScreen224.waitTicks <= 0) {
                                    bl35 = true;
                                    break;
                                }
                                gameScreen224.waitTicks = gameScreen224.waitTicks + -1;
                            }
                        }
                        this.canScroll = bl35;
                        break;
                    }
                    case 2: {
                        GameScreen2 gameScreen225 = this;
                        boolean bl36 = false;
                        switch (gameScreen225.layoutType) {
                            case 0: {
                                // Direction byte: 0 raises the row, 1 lowers the column, 2 lowers
                                // the row and 3 raises the column. Each wraps at height or cursor,
                                // and the other cursor coordinate is left unchanged. For example,
                                // with cursor 64, direction 3 from column 63 targets column 0.
                                switch (gameScreen225.readByte()) {
                                    case 0: {
                                        gameScreen225.cursorY = gameScreen225.playerPos[1] + 1;
                                        if (gameScreen225.height <= gameScreen225.cursorY) {
                                            gameScreen225.cursorY = 0;
                                        }
                                        gameScreen225.playerPos[2] = 0;
                                        gameScreen225.lastDirection = 0;
                                        break;
                                    }
                                    case 1: {
                                        gameScreen225.cursorX = gameScreen225.playerPos[0] + -1;
                                        if (gameScreen225.cursorX < 0) {
                                            gameScreen225.cursorX = -1 + gameScreen225.cursor;
                                        }
                                        gameScreen225.playerPos[2] = 1;
                                        gameScreen225.lastDirection = 1;
                                        break;
                                    }
                                    case 2: {
                                        gameScreen225.cursorY = -1 + gameScreen225.playerPos[1];
                                        if (gameScreen225.cursorY < 0) {
                                            gameScreen225.cursorY = -1 + gameScreen225.height;
                                        }
                                        gameScreen225.playerPos[2] = 2;
                                        gameScreen225.lastDirection = 2;
                                        break;
                                    }
                                    case 3: {
                                        gameScreen225.cursorX = gameScreen225.playerPos[0] + 1;
                                        if (gameScreen225.cursor <= gameScreen225.cursorX) {
                                            gameScreen225.cursorX = 0;
                                        }
                                        gameScreen225.playerPos[2] = 3;
                                        gameScreen225.lastDirection = 3;
                                    }
                                }
                                int n12 = gameScreen225.cursorX;
                                int n8 = gameScreen225.cursorY;
                                // In phase 1, aiming at an impassable cell drops the phase to 0
                                // before the path check runs.
                                if (GameBase.state.phase == 1 && !this.isPassable(n12, n8)) {
                                    GameBase.state.phase = 0;
                                }
                                int n13 = gameScreen225.cursorX;
                                int n9 = gameScreen225.cursorY;
                                int n10 = n13;
                                GameScreen2 gameScreen226 = this;
                                // On map 0 in phase 2, tiles 5 to 9 (or 57 once flag 43 is set)
                                // send the player back. The checkpoint is copied into savedPos,
                                // playerPos becomes an alias of it and the phase returns to 0.
                                if (GameBase.state.mapId == 0 && GameBase.state.phase == 2 && (5 <= gameScreen226.getTile(n10, n9) && gameScreen226.getTile(n10, n9) <= 9 || GameBase.state.flags[43] && gameScreen226.getTile(n10, n9) == 57)) {
                                    GameBase.state.savedPos[0] = GameBase.state.checkpointPos[0];
                                    GameBase.state.savedPos[1] = GameBase.state.checkpointPos[1];
                                    GameBase.state.savedPos[2] = GameBase.state.checkpointPos[2];
                                    gameScreen226.playerPos = GameBase.state.savedPos;
                                    GameBase.state.phase = 0;
                                    GameScreen2.tickAutoSelect();
                                }
                                // The option check comes last, so off map 0 it lowers the phase-3
                                // speed of 16 to 8.
                                gameScreen225.stepSize = 4;
                                if (GameBase.state.phase == 3) {
                                    gameScreen225.stepSize = 16;
                                }
                                if (GameBase.state.phase == 2) {
                                    gameScreen225.stepSize = 8;
                                }
                                boolean bl37 = GameBase.optionFlags[1] == 1;
                                if (bl37 && GameBase.state.mapId != 0) {
                                    gameScreen225.stepSize = 8;
                                }
                                gameScreen225.pauseLimit = gameScreen225.stepSize * 24 / 16;
                                gameScreen225.pauseCounter = 16 / gameScreen225.stepSize;
                                // Keeps the starting cell, since playerPos is overwritten only
                                // when the step completes.
                                gameScreen225.cursorX2 = gameScreen225.playerPos[0];
                                gameScreen225.cursorY2 = gameScreen225.playerPos[1];
                                int n11 = gameScreen225.cursorX;
                                int n14 = gameScreen225.cursorY;
                                int n15 = n11;
                                GameScreen2 gameScreen227 = this;
                                boolean bl38 = false;
                                // bl38 ends true only if the cell is clear and the entity loop
                                // runs to its end or an entity explicitly allows the move; any
                                // other break blocks the step.
                                if (gameScreen225.isPathClear(n11, n14)) {
                                    int n16 = 0;
                                    while (true) {
                                        if (n16 >= gameScreen227.animTick) {
                                            bl38 = true;
                                            break;
                                        }
                                        // animTick is used as the number of entity slots; slots
                                        // whose activeFlags entry is 0 take no part.
                                        boolean bl39 = gameScreen227.activeFlags[n16] == 0;
                                        if (bl39) {
                                            ++n16;
                                            continue;
                                        }
                                        // set once this entity's counter has been raised in this step
                                        boolean bl48 = false;
                                        if (n15 == gameScreen227.entityMoveX[n16] && n14 == gameScreen227.entityMoveY[n16]) {
                                            gameScreen227.entityCounter[n16] = 2 + gameScreen227.entityCounter[n16];
                                            bl48 = true;
                                            if (gameScreen227.cellLinks[n16] != 0 && (16 - gameScreen227.cellCounts[n16]) / gameScreen227.cellLinks[n16] <= (16 - gameScreen227.animFrame) / gameScreen227.stepSize) {
                                                ++n16;
                                                continue;
                                            }
                                        }
                                        // The counter is raised at most once per entity in this
                                        // check, guarded by bl48.
                                        if (n15 == gameScreen227.effectOffsetsX[n16] && n14 == gameScreen227.effectOffsetsY[n16]) {
                                            if (!bl48) {
                                                gameScreen227.entityCounter[n16] = 2 + gameScreen227.entityCounter[n16];
                                                bl48 = true;
                                            }
                                            // A priority of zero or less blocks the step outright.
                                            if (gameScreen227.cellPriorities[n16] <= 0) break;
                                            // With cellLinks 0, stepSize (4, 8 or 16) always
                                            // exceeds it, so this path always blocks after
                                            // adjusting the sprite.
                                            if (gameScreen227.cellLinks[n16] == 0) {
                                                gameScreen227.adjustSprite(n16, 2);
                                                if (gameScreen227.stepSize > gameScreen227.cellLinks[n16]) break;
                                                bl38 = true;
                                                break;
                                            }
                                            // 16 / cellLinks exceeds 15 only when cellLinks is 1;
                                            // other values fall through to the next cell check.
                                            if (15 < 16 / gameScreen227.cellLinks[n16]) {
                                                gameScreen227.adjustSprite(n16, 2);
                                                if (gameScreen227.stepSize > gameScreen227.cellLinks[n16]) break;
                                                bl38 = true;
                                                break;
                                            }
                                        }
                                        // Landing on an entity's alternate cell adjusts its sprite
                                        // and always blocks the step.
                                        if (n15 == gameScreen227.altSpriteX[n16] && n14 == gameScreen227.altSpriteY[n16]) {
                                            if (!bl48) {
                                                gameScreen227.entityCounter[n16] = 2 + gameScreen227.entityCounter[n16];
                                            }
                                            gameScreen227.adjustSprite(n16, 2);
                                            break;
                                        }
                                        ++n16;
                                    }
                                }
                                // Blocked: the cursor snaps back, timers reset and the mode
                                // finishes at once, so the player only turns to face the new
                                // direction.
                                if (!bl38) {
                                    gameScreen225.cursorY = gameScreen225.playerPos[1];
                                    gameScreen225.cursorX = gameScreen225.playerPos[0];
                                    gameScreen225.animFrame = 0;
                                    gameScreen225.pauseCounter = 0;
                                    bl36 = true;
                                    if (gameScreen225.isPassable(gameScreen225.playerPos[0], gameScreen225.playerPos[1])) {
                                        GameScreen2.setStateReady();
                                    }
                                    break;
                                }
                                GameScreen2 gameScreen228 = this;
                                // Off map 0, stepping toward tile 13 turns it into 14 and redraws
                                // that cell before the animation starts.
                                if (GameBase.state.mapId != 0 && gameScreen228.getTile(gameScreen228.cursorX, gameScreen228.cursorY) == 13) {
                                    gameScreen228.setTile(gameScreen228.cursorX, gameScreen228.cursorY, 14);
                                    gameScreen228.repaintCell(gameScreen228.cursorX, gameScreen228.cursorY);
                                    if (debugMode) {
                                        GameBase.playTrack(1, 3);
                                    }
                                }
                                // Falls through so the first animation frame advances in this same
                                // call.
                                gameScreen225.layoutType = 1;
                            }
                            case 1: {
                                // Adds stepSize per call; at 16 the move is committed.
                                gameScreen225.animFrame = gameScreen225.animFrame + gameScreen225.stepSize;
                                if (16 <= gameScreen225.animFrame) {
                                    boolean bl40;
                                    GameScreen2 gameScreen229 = this;
                                    if (debugMode) {
                                        // In debugMode, arriving on tile 13 or 14 with switchState
                                        // 0 sets it to 1. Tile 13 or 14 in the row before the
                                        // target (wrapping to the last row) with switchState 1
                                        // sets it back to 0.
                                        boolean bl41 = (gameScreen229.getTile(gameScreen229.cursorX, gameScreen229.cursorY) == 13 || gameScreen229.getTile(gameScreen229.cursorX, gameScreen229.cursorY) == 14) && GameBase.state.switchState == 0;
                                        if (bl41) {
                                            GameBase.state.switchState = 1;
                                            gameScreen229.markDirty();
                                            gameScreen229.playerPos[0] = gameScreen229.cursorX;
                                            gameScreen229.playerPos[1] = gameScreen229.cursorY;
                                        }
                                        bl41 = gameScreen229.cursorY + -1 < 0;
                                        int n17 = bl41 ? gameScreen229.height + -1 : gameScreen229.cursorY + -1;
                                        bl40 = (gameScreen229.getTile(gameScreen229.cursorX, n17) == 13 || gameScreen229.getTile(gameScreen229.cursorX, n17) == 14) && GameBase.state.switchState == 1;
                                        if (bl40) {
                                            GameBase.state.switchState = 0;
                                            gameScreen229.markDirty();
                                        }
                                    }
                                    // Steps in direction 2 do not toggle the tile.
                                    if (gameScreen225.lastDirection != 2) {
                                        gameScreen225.toggleTileAtCursor();
                                    }
                                    GameBase.state.stepCount = GameBase.state.stepCount + 1;
                                    // Caps the count at 999,999,999 so it cannot overflow.
                                    if (GameBase.state.stepCount > 0x3B9AC9FF) {
                                        GameBase.state.stepCount = 999999999;
                                    }
                                    gameScreen225.playerPos[0] = (short) gameScreen225.cursorX;
                                    gameScreen225.playerPos[1] = (short) gameScreen225.cursorY;
                                    gameScreen225.animFrame = 0;
                                    // These two flags make the next processTurn run the post-step
                                    // checks; firstFrame allows the tile-21 check only once per
                                    // step.
                                    gameScreen225.pendingAction = true;
                                    gameScreen225.firstFrame = true;
                                    bl36 = true;
                                    if (gameScreen225.isPassable(gameScreen225.playerPos[0], gameScreen225.playerPos[1])) {
                                        GameScreen2.setStateReady();
                                    }
                                    if (GameScreen2.isAttackingAt(gameScreen225.playerPos[0], gameScreen225.playerPos[1])) {
                                        gameScreen225.startMove();
                                    }
                                    // Records the tile the player now stands on.
                                    GameBase.state.lastTile = (short) gameScreen225.getTile(gameScreen225.playerPos[0], gameScreen225.playerPos[1]);
                                }
                            }
                        }
                        this.canScroll = bl36;
                        break;
                    }
                    case 4: {
                        // Modes 4 to 10 and 22 to 34 delegate to their handlers, each returning
                        // whether the mode has finished.
                        this.canScroll = this.readDirection();
                        break;
                    }
                    case 6: {
                        this.canScroll = this.runLevelScript();
                        break;
                    }
                    case 7: {
                        this.canScroll = this.initializeScene();
                        break;
                    }
                    case 8: {
                        this.canScroll = this.updateGame();
                        break;
                    }
                    case 9: {
                        this.canScroll = this.updateStartup();
                        break;
                    }
                    case 10: {
                        this.canScroll = this.updateTextPanel(false);
                        break;
                    }
                    case 11: {
                        // Operand and jump opcodes set canSelect so that the following opcode runs
                        // in the same call.
                        this.canScroll = this.pushOperand();
                        this.canSelect = true;
                        break;
                    }
                    case 12: {
                        this.canScroll = this.storeOperand();
                        this.canSelect = true;
                        break;
                    }
                    case 13: {
                        this.canScroll = this.applyBinaryOp();
                        this.canSelect = true;
                        break;
                    }
                    case 14: {
                        this.canScroll = this.storeIfNonzero();
                        this.canSelect = true;
                        break;
                    }
                    case 15: {
                        this.canScroll = this.storeNextInt();
                        this.canSelect = true;
                        break;
                    }
                    case 16: {
                        this.canScroll = this.storeByteLength();
                        this.canSelect = true;
                        break;
                    }
                    case 18: {
                        // These two opcodes take their operand byte directly and never change
                        // canScroll, which keeps the true set before dispatch.
                        this.layoutForState(this.readUnsignedByte());
                        this.canSelect = true;
                        break;
                    }
                    case 19: {
                        this.openNameEntry(this.readUnsignedByte());
                        this.canSelect = true;
                        break;
                    }
                    case 20: {
                        this.canScroll = this.invokeAction();
                        this.canSelect = true;
                        break;
                    }
                    case 21: {
                        this.canScroll = this.invokeSecondaryAction();
                        this.canSelect = true;
                        break;
                    }
                    case 22: {
                        this.canScroll = this.advanceStage();
                        break;
                    }
                    case 23: {
                        this.canScroll = this.readChoice();
                        break;
                    }
                    case 24: {
                        this.canScroll = this.readTarget();
                        break;
                    }
                    case 25: {
                        // Sets finishPending; a later processTurn sees it and loads script 5.
                        GameBase.playCue(14);
                        this.finishPending = true;
                        this.canScroll = true;
                        break;
                    }
                    case 26: {
                        this.canScroll = this.updateUseSequence();
                        break;
                    }
                    case 27: {
                        this.canScroll = this.updateToolSequence();
                        break;
                    }
                    case 28: {
                        this.canScroll = this.updateRestSequence();
                        break;
                    }
                    case 29: {
                        this.canScroll = this.updateRandomSequence();
                        break;
                    }
                    case 30: {
                        this.canScroll = this.updateTeleportSequence();
                        break;
                    }
                    case 31: {
                        this.canScroll = this.applyDelay();
                        break;
                    }
                    case 34: {
                        this.canScroll = this.updateTextPanel(true);
                        break;
                    }
                    default: {
                        // Unknown modes fall back to idle so that the next pass calls processTurn.
                        this.currentMode = 0;
                        this.canScroll = true;
                    }
                }
            } catch (Exception exception) {
                // a failing step is skipped
            }
        } while (this.canSelect);
    }

    private final void processTurn() {
        // With a script loaded, nextOpcode goes first. If it does not return true, the script has
        // ended: a closing effect plays unless needsRefresh is set (which suppresses it once), and
        // mapBytes is dropped.
        if (this.hasScript()) {
            if (this.nextOpcode()) {
                return;
            }
            // The closing effect applies only outside scripts 0 to 3, while active, not busy, and
            // not during the flag-27 level-up pending state.
            if ((this.scriptIndex < 0 || this.scriptIndex > 3) && this.active && !this.isBusy2() && (!GameBase.state.flags[27] || GameBase.state.party[0].level >= 6)) {
                if (this.needsRefresh) {
                    this.needsRefresh = false;
                } else {
                    GameBase.playEffect(-1, 154);
                }
            }
            this.mapBytes = null;
        }
        // When not active, only updateSequence runs this turn.
        if (!this.active) {
            this.updateSequence();
            return;
        }
        // Flag-driven scenes are checked in order and the first match wins. The flag-42 and
        // flag-41 branches set their own completion flags (22 and 39), so each runs once.
        if (GameBase.state.flags[40] && !GameBase.state.flags[25]) {
            this.setScript(this.messageBytes[9]);
            return;
        }
        if (GameBase.state.flags[42] && !GameBase.state.flags[22]) {
            GameBase.state.flags[22] = true;
            this.setScript(this.messageBytes[5]);
            return;
        }
        if (GameBase.state.flags[41] && !GameBase.state.flags[39]) {
            switch (GameBase.state.mapId) {
                case 9: {
                    // Map 9 uses a region of columns 36 to 50 and rows 4 to 18: inside it, message
                    // 26 plays instead of script 7 plus layout 13.
                    if (35 < this.playerPos[0] && this.playerPos[0] < 51 && 3 < this.playerPos[1] && this.playerPos[1] < 19) {
                        this.setScript(this.messageBytes[26]);
                        break;
                    }
                    this.loadScript(7);
                    this.layoutForState(13);
                    break;
                }
                default: {
                    this.loadScript(7);
                }
            }
            GameBase.state.flags[39] = true;
            return;
        }
        if (GameBase.state.flags[44] && !GameBase.state.flags[26]) {
            BitMask.setFlag(66);
            this.setScript(this.messageBytes[34]);
            return;
        }
        // Adds 6 to the level of each of the first four party members, so the leader's level
        // reaches at least 6 when it started at 0 or more, and the branch does not repeat.
        if (GameBase.state.flags[27] && GameBase.state.party[0].level < 6) {
            for (int i24 = 0; i24 < 4; ++i24) {
                GameBase.state.party[i24].level += 6;
            }
            Actor[] actors = GameBase.state.party;
            // Slot files are rewritten between openFile and closeFile: actor i gets slots i and
            // i+4, filled from indexes 4*level to 4*level+3. For example, level 7 writes 28 and
            // 29, then 30 and 31.
            BitMask.openFile("ch", GameBase.saveSlot);
            for (int i25 = 0; i25 < actors.length; ++i25) {
                System.gc();
                short s5 = actors[i25].level;
                actors[i25].slotA = i25;
                actors[i25].slotB = i25 + 4;
                GameBase.writeSlot(actors[i25].slotA, 0 + 4 * s5, 1 + 4 * s5);
                GameBase.writeSlot(actors[i25].slotB, 2 + 4 * s5, 3 + 4 * s5);
            }
            BitMask.closeFile();
            this.loadScript(6);
            return;
        }
        // Picks a random cursorSkin and three random bytes in mapRows[4] before loading script 4;
        // keepCursor is not cleared here.
        if (this.keepCursor) {
            this.cursorSkin = GameScreen2.nextRandom();
            this.mapRows[4][4] = (byte) GameScreen2.nextRandom();
            this.mapRows[4][3] = (byte) GameScreen2.nextRandom();
            this.mapRows[4][2] = (byte) GameScreen2.nextRandom();
            this.loadScript(4);
            return;
        }
        if (this.finishPending) {
            this.loadScript(5);
            return;
        }
        // Two calls handle a talk. Stage 0 sets the entity's timer from the player's facing (0→2,
        // 1→3, 2→0, 3→1) and starts its message. Stage 1 restores the previous timer when the
        // priority is zero or less, then clears the selection.
        if (this.lastSelected >= 0) {
            switch (this.lastStage) {
                case 0: {
                    switch (this.playerPos[2]) {
                        case 0: {
                            this.entityTimer[this.lastSelected] = 2;
                            break;
                        }
                        case 1: {
                            this.entityTimer[this.lastSelected] = 3;
                            break;
                        }
                        case 2: {
                            this.entityTimer[this.lastSelected] = 0;
                            break;
                        }
                        case 3: {
                            this.entityTimer[this.lastSelected] = 1;
                        }
                    }
                    GameBase.playEffect(-1, -1);
                    this.setScript(this.messageBytes[this.entityTarget[this.lastSelected]]);
                    this.lastStage = 1;
                    return;
                }
                case 1: {
                    if (this.cellPriorities[this.lastSelected] <= 0) {
                        this.entityTimer[this.lastSelected] = this.entityLastTimer[this.lastSelected];
                    }
                    this.lastSelected = -1;
                    this.lastStage = 0;
                }
            }
            return;
        }
        if (this.pendingAction) {
            // On the first call after a step in cachedPhase 3, tile 21 starts action 6 and returns
            // with pendingAction still set, so the remaining checks run on the next call.
            if (this.firstFrame) {
                this.firstFrame = false;
                if (cachedPhase == 3 && this.getTile(this.playerPos[0], this.playerPos[1]) == 21) {
                    GameBase.playTrack(1, 12);
                    this.tryStartAction(6);
                    return;
                }
            }
            this.pendingAction = false;
            try {
                // Reaching savedPos (153, 147) on map 0 with flag 34 set and flag 35 clear
                // switches to state 12; any exception in this check is ignored.
                if (GameBase.state.flags[34] && !GameBase.state.flags[35] && GameBase.state.mapId == 0 && GameBase.state.savedPos[0] == 153 && GameBase.state.savedPos[1] == 147) {
                    this.resetCode = -2;
                    this.nextState = 12;
                    this.currentMode = 0;
                    return;
                }
            } catch (Exception exception) {
                // the check is skipped on failure
            }
            // Step triggers: the first listed cell matching the player position runs its message,
            // except in phase 3.
            for (int i26 = 0; i26 < this.blockX.length; ++i26) {
                if (this.playerPos[0] != this.blockX[i26] || this.playerPos[1] != this.blockY[i26] || GameBase.state.phase == 3) continue;
                this.setScript(this.messageBytes[this.eventFlags[i26]]);
                return;
            }
            // In phase 0, each member with status bit value 4 loses one cooldown point, but never
            // drops below 1. For example, a cooldown of 1 goes to 0 and is reset to 1.
            boolean statusTick = false;
            if (GameBase.state.phase == 0) {
                for (int i27 = 0; i27 < GameBase.state.party.length; ++i27) {
                    if ((GameBase.state.party[i27].status & 4) == 0) continue;
                    int n = i27;
                    GameBase.state.party[n].cooldown--;
                    if (GameBase.state.party[n].cooldown <= 0) {
                        GameBase.state.party[n].cooldown = 1;
                    }
                    this.hintCount = 2;
                    statusTick = true;
                }
            }
            if (this.checkTrapTile()) {
                GameScreen2.clearTargets();
                statusTick = true;
            }
            // Any status tick or trap plays a track and starts action 8; the encounter check still
            // runs afterwards.
            if (statusTick) {
                GameBase.playTrack(1, 6);
                this.tryStartAction(8);
            }
            // A triggered encounter moves to state 3 and idles this mode.
            if (this.shouldEncounter()) {
                GameBase.playEffect(-1, -1);
                this.nextState = 3;
                this.currentMode = 0;
                return;
            }
        }
        if (GameBase.state.mapId == 0 && BitMask.isHeld(1L, 1L)) {
            this.nextState = 14;
            return;
        }
        // While an effect is playing, input is ignored. When its sprite finishes, 6 restores phase
        // 0 and returns to idle 4, while 5 and 7 go to 0.
        if (this.effectImageIndex >= 5) {
            GameBase.playEffect(-2, -2);
            if (effectSprite.hasFinished(this.effectImageIndex, this.effectTick + 1)) {
                this.effectTick = 0;
                GameBase.playEffect(-1, 154);
                if (this.effectImageIndex == 6) {
                    GameBase.playTrack(0, autoTarget);
                    GameBase.state.phase = 0;
                    this.effectImageIndex = 4;
                    return;
                }
                if (this.effectImageIndex == 5 || this.effectImageIndex == 7) {
                    this.effectImageIndex = 0;
                }
            }
            return;
        }
        if (this.effectImageIndex == 0) {
            GameBase.state.savedPos[0] = this.playerPos[0];
            GameBase.state.savedPos[1] = this.playerPos[1];
        }
        // In phase 3, a tile that is nonzero and outside 10 to 14 plays effect 7. Otherwise the
        // position is saved, playerPos is aliased to savedPos and effect 6 plays. Outside phase 3,
        // standing on a target switches playerPos to nextPos, facing 0, in phase 3.
        if (BitMask.wasPressed(16416L, 16416L)) {
            byte by41;
            if (GameBase.state.phase == 3) {
                if ((by41 = this.getTile(this.playerPos[0], this.playerPos[1])) != 0 && (10 > by41 || by41 > 14)) {
                    this.effectImageIndex = 7;
                } else {
                    GameBase.state.savedPos[0] = this.playerPos[0];
                    GameBase.state.savedPos[1] = this.playerPos[1];
                    GameBase.state.savedPos[2] = this.playerPos[2];
                    this.playerPos = GameBase.state.savedPos;
                    this.effectImageIndex = 6;
                }
                this.effectTick = 0;
                return;
            }
            if (GameScreen2.isAtTargetPosition(GameBase.state.savedPos[0], GameBase.state.savedPos[1])) {
                this.playerPos = GameBase.state.nextPos;
                this.playerPos[2] = 0;
                GameBase.state.phase = 3;
                this.effectImageIndex = 5;
                this.effectTick = 0;
                GameScreen2.tickAutoSelect();
                return;
            }
        }
        // The same press starts a probe of the facing cell, with three one-shot flags tried in
        // order across calls.
        if (!this.pathEnabled && BitMask.wasPressed(16416L, 16416L)) {
            this.pathEnabled = true;
            this.flagA = true;
            this.autoPathActive = true;
            this.autoMoveFlag = true;
        }
        if (this.pathEnabled) {
            // cell in front of the player, wrapped around the map edges
            int n4 = this.playerPos[0];
            int n5 = this.playerPos[1];
            if (this.playerPos[2] == 0) {
                ++n5;
            }
            if (this.playerPos[2] == 2) {
                --n5;
            }
            if (this.playerPos[2] == 1) {
                --n4;
            }
            if (this.playerPos[2] == 3) {
                ++n4;
            }
            // One correction per axis is enough because the probe moves only one cell. For
            // example, with cursor 64, column 64 becomes 0 and column -1 becomes 63.
            if (this.cursor + -1 < n4) {
                n4 -= this.cursor;
            } else if (n4 < 0) {
                n4 += this.cursor;
            }
            if (this.height + -1 < n5) {
                n5 -= this.height;
            } else if (n5 < 0) {
                n5 += this.height;
            }
            // First a sprite is probed, then an entry, then tile 80 in cachedPhase 1. Each
            // consumed flag is cleared, and the probe ends when nothing matches.
            int n8 = this.flagA ? this.findSpriteAt(n4, n5) : -1;
            boolean bl43 = this.flagA;
            if (bl43) {
                boolean bl44 = n8 != -1;
                if (bl44) {
                    this.adjustSprite(n8, 1);
                    this.flagA = false;
                    this.autoMoveFlag = false;
                    return;
                }
            }
            int n9 = this.autoPathActive ? GameScreen2.findEntry(n4, n5) : -1;
            boolean bl45 = this.autoPathActive;
            if (bl45) {
                boolean bl46 = n9 != -1;
                if (bl46) {
                    this.useSkill(n9);
                    this.autoPathActive = false;
                    return;
                }
            }
            boolean bl42 = this.autoMoveFlag;
            if (bl42 && this.getTile(n4, n5) == 80 && cachedPhase == 1) {
                this.loadScript(9);
                this.autoMoveFlag = false;
                return;
            }
            this.pathEnabled = false;
        }
        // This press ends the turn without changing the mode.
        if (BitMask.wasPressed(1024L, 8796093022208L)) {
            return;
        }
        if (!this.isBusy2()) {
            // Menu and movement input apply only when isBusy2 is false; the four held-input pairs
            // start scripts 0, 1, 3 and 2.
            if (BitMask.wasPressed(8192L, 8192L)) {
                this.nextState = 7;
                return;
            }
            if (BitMask.isHeld(131076L, 131136L)) {
                this.loadScript(0);
                return;
            }
            if (BitMask.isHeld(262400L, 262160L)) {
                this.loadScript(1);
                return;
            }
            if (BitMask.isHeld(32784L, 32772L)) {
                this.loadScript(3);
                return;
            }
            if (BitMask.isHeld(65600L, 65792L)) {
                this.loadScript(2);
                return;
            }
        }
        // Nothing was chosen, so the mode idles until the next call.
        this.currentMode = 0;
    }

    /**
     * Unconditional jump: reads a 16-bit target into scriptPos.
     */
    private final boolean storeNextInt() {
        this.scriptPos = this.readUnsignedShort();
        return true;
    }

    private final boolean storeIfNonzero() {
        // The target is read before the value is popped, so the operand is consumed even when no
        // jump happens; only a nonzero value jumps.
        int n4 = this.readUnsignedShort();
        int n5 = this.popValue();
        if (n5 != 0) {
            this.scriptPos = n4;
        }
        return true;
    }

    private final boolean storeByteLength() {
        // Moves the position to the end of the script. A null mapBytes throws here, and
        // stepScript's catch treats the step as finished.
        this.scriptPos = this.mapBytes.length;
        return true;
    }

}

// Part of the BattleMenu class: the per-frame command loop, field movement and the
// script operand readers.
public final class BattleMenu extends Game {
    private Renderer renderer;
    private int frameTick;
    private int mapWidth;
    private int mapHeight;
    private boolean visible;
    private byte[] tileData;
    private byte[][] frameData;
    /**
     * This holds x, y and facing. It may be the very array Game.state.worldPos or returnPos, so
     * writes go through to them.
     */
    private int[] playerPos;
    private static Fader fadeOverlay;
    private static Fader warpFader;
    /**
     * This is the progress into the current step, from 0 up to 16.
     */
    private int blockSize;
    private int cursorX = 37;
    private int cursorY = 53;
    private int viewLeft;
    private int viewTop;
    private int viewMode;
    private int originX = 0;
    private int originY = 0;
    private int pendingEvent;
    private int eventArg;
    private boolean skipMusicReset = false;
    /**
     * 4 is the resting state. States 5 to 7 run the fader, and state 0 keeps worldPos in step with
     * the player.
     */
    private int warpState = 4;
    private int warpTimer;
    private boolean loaded;
    private int activeIndex;
    private int[] actorStates;
    private int[] actorX;
    private int[] actorY;
    private int[] actorFacing;
    private int[] actorWaitTicks;
    private int[] actorFrame;
    private int[] actorKind;
    private int[] actorSprite;
    private int[] actorFlags;
    private int[] actorRange;
    private int[] actorTimer;
    private int[] actorOldX;
    private int[] actorOldY;
    private int[] actorNextX;
    private int[] actorNextY;
    private int[] actorCooldown;
    private int[] actorProgress;
    private int[] actorSpeedLevel;
    private int[] actorStep;
    private static byte[] markerMaps;
    private static byte[] markerX;
    private static byte[] markerY;
    private int[] eventX;
    private int[] eventY;
    private byte[] scratchBuffer;
    private static int currentLevel;
    private int fillColor;
    private int command;
    private int commandStep;
    private boolean commandDone;
    private boolean runNext;
    private boolean keyDown;
    private boolean arrived;
    private boolean checkStepEvent;
    private boolean specialPending;
    private boolean exitPending;
    /**
     * This is -1 when no actor encounter is running.
     */
    private int activeEnemy = -1;
    private int enemyPhase = 0;
    private int lastTurn;
    private boolean inspecting;
    private boolean checkActor;
    private boolean checkMarker;
    private boolean checkTile;
    private int moveStep = 0;
    private int eventCount = 0;
    private int focusX;
    private int focusY;
    private int moveSpeed = 4;
    private int actionIndex = 0;
    private static boolean debugMode;
    private int waitTicks;
    private static int warpEffect;
    private byte[] scriptBytes;
    private int bufferPosition;
    private byte[][] groupData;
    private int activeMenu = -1;
    private static Resource resourceCache;
    private int scriptStart;

    private void runStates() {
        if (isActionPending()) {
            return;
        }
        do {
            runNext = false;
            if (commandDone) {
                updateGame();
            }
            try {
                // This is set before each command, so a handler that throws still counts as
                // finished. runNext is then still false, so the loop stops and the next call
                // fetches a new command.
                commandDone = true;
                switch (command) {
                    case 0:
                        commandDone = true;
                        break;
                    case 1:
                        {
                            // Waits for a number of frames read from the script
                            boolean done;
                            switch (commandStep) {
                                case 0:
                                    waitTicks = readUnsignedShort();
                                    if (waitTicks <= 0) {
                                        waitTicks = 1;
                                    }
                                    commandStep = 1;
                                // Step 0 falls through to here. A wait of N takes N + 1 calls, the
                                // last one finishing: a wait of 3 counts down to 2, 1 and 0, and
                                // the fourth call sees 0. A wait of 0 is raised to 1, so it still
                                // lasts two calls.
                                case 1:
                                    if (waitTicks <= 0) {
                                        done = true;
                                        break;
                                    }
                                    waitTicks--;
                                default:
                                    done = false;
                                    break;
                            }
                            commandDone = done;
                            break;
                        }
                    case 2:
                        {
                            // Moves the player one tile in the direction read from the script
                            boolean done = false;
                            switch (commandStep) {
                                case 0:
                                    {
                                        // Direction codes are 0 for down (y + 1), 1 for left, 2
                                        // for up and 3 for right. Each wraps at the map edge to
                                        // the opposite side, and the code is also stored as the
                                        // facing in playerPos[2].
                                        switch (readByte()) {
                                            case 0:
                                                cursorY = playerPos[1] + 1;
                                                if (mapHeight <= cursorY) {
                                                    cursorY = 0;
                                                }
                                                playerPos[2] = 0;
                                                actionIndex = 0;
                                                break;
                                            case 1:
                                                cursorX = playerPos[0] - 1;
                                                if (cursorX < 0) {
                                                    cursorX = mapWidth - 1;
                                                }
                                                playerPos[2] = 1;
                                                actionIndex = 1;
                                                break;
                                            case 2:
                                                cursorY = playerPos[1] - 1;
                                                if (cursorY < 0) {
                                                    cursorY = mapHeight - 1;
                                                }
                                                playerPos[2] = 2;
                                                actionIndex = 2;
                                                break;
                                            case 3:
                                                cursorX = playerPos[0] + 1;
                                                if (mapWidth <= cursorX) {
                                                    cursorX = 0;
                                                }
                                                playerPos[2] = 3;
                                                actionIndex = 3;
                                                break;
                                            // Any other code leaves cursorX and cursorY as they
                                            // were.
                                            default:
                                                break;
                                        }
                                        // Vehicle 1 is kept only while the target tile is a
                                        // special tile.
                                        if (Game.state.vehicle == 1 && !isSpecialTile(cursorX, cursorY)) {
                                            Game.state.vehicle = 0;
                                        }
                                        // Because && binds tighter than ||, the tile test reads as
                                        // tiles 5 to 9, or tile 57 once flag 43 is set. Either
                                        // one, on map 0 with vehicle 2, restores the saved
                                        // position and clears the vehicle.
                                        if (Game.state.mapId == 0 && Game.state.vehicle == 2 && (5 <= getTile(cursorX, cursorY)
                                                && getTile(cursorX, cursorY) <= 9 || Game.state.flags[43] && getTile(cursorX, cursorY) == 57)) {
                                            Game.state.worldPos[0] = Game.state.savedPos[0];
                                            Game.state.worldPos[1] = Game.state.savedPos[1];
                                            Game.state.worldPos[2] = Game.state.savedPos[2];
                                            // playerPos now refers to the same array as worldPos,
                                            // so later moves write straight into the world
                                            // position.
                                            playerPos = Game.state.worldPos;
                                            Game.state.vehicle = 0;
                                            triggerDefaultAction();
                                        }
                                        // Order matters here. The setting check comes last, so off
                                        // map 0 it replaces even the speed 16 of vehicle 3 with 8.
                                        moveSpeed = 4;
                                        if (Game.state.vehicle == 3) {
                                            moveSpeed = 16;
                                        }
                                        if (Game.state.vehicle == 2) {
                                            moveSpeed = 8;
                                        }
                                        if (Game.settings[1] == 1 && Game.state.mapId != 0) {
                                            moveSpeed = 8;
                                        }
                                        // Both values follow from a tile being 16 units.
                                        // eventCount works out equal to moveSpeed, and moveStep is
                                        // the frames per tile: 4 at speed 4, 2 at speed 8 and 1 at
                                        // speed 16.
                                        eventCount = (moveSpeed << 4) / 16;
                                        moveStep = 16 / moveSpeed;
                                        focusX = playerPos[0];
                                        focusY = playerPos[1];
                                        int targetX = cursorX;
                                        int targetY = cursorY;
                                        int canMove;
                                        // An impassable tile blocks outright. Otherwise each
                                        // active actor below activeIndex is checked against the
                                        // target tile, and each one touched gets 2 added to its
                                        // cooldown.
                                        if (isPassable(targetX, targetY)) {
                                            int index = 0;
                                            while (true) {
                                                // Leaving this block lets the player move
                                                allowed: {
                                                    if (index < activeIndex) {
                                                        int bumped = 0;
                                                        if (actorStates[index] != 0) {
                                                            if (targetX == actorOldX[index] && targetY == actorOldY[index]) {
                                                                actorCooldown[index] += 2;
                                                                bumped = 1;
                                                                // A moving actor on its old tile is ignored when it
                                                                // finishes its own step no later than the player
                                                                // finishes this one. Its remaining frames, (16 -
                                                                // progress) / step, are compared with (16 -
                                                                // blockSize) / moveSpeed. With progress 8, step 4
                                                                // and speed 4 that is 2 <= 4, so the player may walk
                                                                // in. The continue also skips this actor's
                                                                // current-tile and next-tile checks.
                                                                if (actorStep[index] != 0 && (16 - actorProgress[index])
                                                                        / actorStep[index] <= (16 - blockSize) / moveSpeed) {
                                                                    index++;
                                                                    continue;
                                                                }
                                                            }
                                                            if (targetX == actorX[index] && targetY == actorY[index]) {
                                                                if (bumped == 0) {
                                                                    actorCooldown[index] += 2;
                                                                    bumped = 1;
                                                                }
                                                                // An actor with no speed level never gives way.
                                                                if (actorSpeedLevel[index] <= 0) {
                                                                    canMove = 0;
                                                                    break;
                                                                }
                                                                // A standing actor reacts to the bump, and the
                                                                // player passes only when moveSpeed does not exceed
                                                                // the actor's step.
                                                                if (actorStep[index] == 0) {
                                                                    reactToPlayer(index, 2);
                                                                    if (moveSpeed > actorStep[index]) {
                                                                        canMove = 0;
                                                                        break;
                                                                    }
                                                                    // Leaving the labelled block ends the whole scan
                                                                    // with canMove set to 1, so actors after this index
                                                                    // are never checked for this step.
                                                                    break allowed;
                                                                }
                                                                // Only a step of 1 makes 16 / step exceed 15, so
                                                                // such slow actors are handled like standing ones.
                                                                // Larger steps go on to the next-tile check.
                                                                if (15 < 16 / actorStep[index]) {
                                                                    reactToPlayer(index, 2);
                                                                    if (moveSpeed > actorStep[index]) {
                                                                        canMove = 0;
                                                                        break;
                                                                    }
                                                                    break allowed;
                                                                }
                                                            }
                                                            // The tile an actor is heading into always blocks.
                                                            if (targetX == actorNextX[index] && targetY == actorNextY[index]) {
                                                                if (bumped == 0) {
                                                                    actorCooldown[index] += 2;
                                                                }
                                                                reactToPlayer(index, 2);
                                                                canMove = 0;
                                                                break;
                                                            }
                                                            index++;
                                                            continue;
                                                        }
                                                        index++;
                                                        continue;
                                                    }
                                                }
                                                canMove = 1;
                                                break;
                                            }
                                        } else {
                                            canMove = 0;
                                        }
                                        // A blocked step ends at once with no progress. The
                                        // special-tile handler still runs for the tile the player
                                        // stands on.
                                        if (canMove == 0) {
                                            cursorY = playerPos[1];
                                            cursorX = playerPos[0];
                                            blockSize = 0;
                                            moveStep = 0;
                                            done = true;
                                            if (isSpecialTile(playerPos[0], playerPos[1])) {
                                                onSpecialTile();
                                            }
                                            break;
                                        }
                                        // Off map 0, tile 13 turns into 14 and is redrawn as soon
                                        // as the step starts, before the player reaches it.
                                        if (Game.state.mapId != 0 && getTile(cursorX, cursorY) == 13) {
                                            setTile(cursorX, cursorY, 14);
                                            drawTile(cursorX, cursorY);
                                            if (debugMode) {
                                                Game.playEffect(1, 3);
                                            }
                                        }
                                        commandStep = 1;
                                    }
                                // Step 0 falls through to here, so the first frame already
                                // advances. At speed 4 the player arrives on the fourth call, and
                                // at speed 16 on the first.
                                case 1:
                                    blockSize += moveSpeed;
                                    if (16 <= blockSize) {
                                        // Debug mode only. Arriving on tile 13 or 14 on layer 0
                                        // switches to layer 1. A tile 13 or 14 just above
                                        // (wrapping to the bottom row) switches layer 1 back to
                                        // layer 0.
                                        if (debugMode) {
                                            if ((getTile(cursorX, cursorY) == 13 || getTile(cursorX, cursorY) == 14)
                                                    && Game.state.layer == 0) {
                                                Game.state.layer = 1;
                                                refreshLayer();
                                                playerPos[0] = cursorX;
                                                playerPos[1] = cursorY;
                                            }
                                            int aboveY;
                                            if ((aboveY = cursorY - 1) < 0) {
                                                aboveY = mapHeight - 1;
                                            }
                                            if ((getTile(cursorX, aboveY) == 13 || getTile(cursorX, aboveY) == 14)
                                                    && Game.state.layer == 1) {
                                                Game.state.layer = 0;
                                                refreshLayer();
                                            }
                                        }
                                        // afterStep is skipped for action 2, the upward move.
                                        if (actionIndex != 2) {
                                            afterStep();
                                        }
                                        // The step counter stops at 999999999 instead of growing
                                        // further.
                                        Game.state.steps++;
                                        if (Game.state.steps > 999999999) {
                                            Game.state.steps = 999999999;
                                        }
                                        // Coordinates are cut to 16 bits on store.
                                        playerPos[0] = (short) cursorX;
                                        playerPos[1] = (short) cursorY;
                                        blockSize = 0;
                                        arrived = true;
                                        checkStepEvent = true;
                                        done = true;
                                        if (isSpecialTile(playerPos[0], playerPos[1])) {
                                            onSpecialTile();
                                        }
                                        if (isNearTarget(playerPos[0], playerPos[1])) {
                                            onNearTarget();
                                        }
                                        // This is read after the position update, so currentTile
                                        // is the destination tile, which pushOperand source 3
                                        // returns.
                                        Game.state.currentTile = (short) getTile(playerPos[0], playerPos[1]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            commandDone = done;
                            break;
                        }
                    case 4:
                        commandDone = updateEmblem();
                        break;
                    case 6:
                        commandDone = runScript();
                        break;
                    case 7:
                        commandDone = updateBody();
                        break;
                    case 8:
                        commandDone = runActorCommand();
                        break;
                    case 9:
                        commandDone = updateIntro();
                        break;
                    case 10:
                        commandDone = runDialog(false);
                        break;
                    case 11:
                        commandDone = pushOperand();
                        // Operand and jump commands 11 to 21 take no frame of their own. runNext
                        // keeps the loop going so the following command runs in the same call.
                        runNext = true;
                        break;
                    case 12:
                        commandDone = needsRedraw();
                        runNext = true;
                        break;
                    case 13:
                        commandDone = applyArithmetic();
                        runNext = true;
                        break;
                    case 14:
                        commandDone = readIntoPosIfNonZero();
                        runNext = true;
                        break;
                    case 15:
                        commandDone = readIntoPos();
                        runNext = true;
                        break;
                    case 16:
                        commandDone = seekToEnd();
                        runNext = true;
                        break;
                    case 18:
                        wakeActor(readUnsignedByte());
                        runNext = true;
                        break;
                    case 19:
                        sleepActor(readUnsignedByte());
                        runNext = true;
                        break;
                    case 20:
                        commandDone = switchOn();
                        runNext = true;
                        break;
                    case 21:
                        commandDone = switchOff();
                        runNext = true;
                        break;
                    case 22:
                        commandDone = runChoice();
                        break;
                    case 23:
                        commandDone = trySelectCommand();
                        break;
                    case 24:
                        commandDone = handleMenuKey();
                        break;
                    case 25:
                        Game.playSound(14);
                        exitPending = true;
                        commandDone = true;
                        break;
                    case 26:
                        commandDone = stepCommandOne();
                        break;
                    case 27:
                        commandDone = stepCommandTwo();
                        break;
                    case 28:
                        commandDone = stepCommandFour();
                        break;
                    case 29:
                        commandDone = stepCommandFive();
                        break;
                    case 30:
                        commandDone = stepCommandThree();
                        break;
                    case 31:
                        commandDone = applyDelay();
                        break;
                    case 34:
                        commandDone = runDialog(true);
                        break;
                    default:
                        // Unknown command codes fall back to the idle command 0.
                        command = 0;
                        commandDone = true;
                        break;
                }
            } catch (Exception ex) {}
        } while (runNext);
    }

    // Runs once per frame when no command is pending
    private void updateGame() {
        // Each check below that starts something returns at once, so earlier checks take priority
        // over later ones and over input.
        if (hasScript()) {
            if (readNextCommand()) {
                return;
            }
            // When a script has run out, music resets unless a menu 0 to 3 is open, the game is
            // busy, or the flag-27 class change is still due. skipMusicReset suppresses just one
            // reset.
            if ((activeMenu < 0 || activeMenu > 3) && keyDown && !isBusy()
                    && (!Game.state.flags[27] || Game.state.party[0].classId >= 6)) {
                if (skipMusicReset) {
                    skipMusicReset = false;
                } else {
                    Game.playMusic(-1, 154);
                }
            }
            scriptBytes = null;
        }
        if (!keyDown) {
            resetTileMarks();
            return;
        }
        // This branch does not set flag 25, so it repeats on every call while flag 25 stays clear.
        // The flag-42 branch below sets its own flag 22 and runs once.
        if (Game.state.flags[40] && !Game.state.flags[25]) {
            startScript(frameData[9]);
            return;
        }
        if (Game.state.flags[42] && !Game.state.flags[22]) {
            Game.state.flags[22] = true;
            playScript(frameData[5]);
            return;
        }
        if (Game.state.flags[41] && !Game.state.flags[39]) {
            switch (Game.state.mapId) {
                case 9:
                    // On map 9, a player with x from 36 to 50 and y from 4 to 18 plays frame
                    // script 26. Elsewhere on map 9, script 7 loads and actor 13 wakes.
                    if (35 < playerPos[0] && playerPos[0] < 51 && 3 < playerPos[1] && playerPos[1] < 19) {
                        playScript(frameData[26]);
                        break;
                    }
                    loadScript(7);
                    wakeActor(13);
                    break;
                default:
                    loadScript(7);
                    break;
            }
            Game.state.flags[39] = true;
            return;
        }
        if (Game.state.flags[44] && !Game.state.flags[26]) {
            DataReader.loadMessages(66);
            playScript(frameData[34]);
            return;
        }
        // This runs once, since afterwards party[0] has class 6 or more. Only the first four
        // members get 6 added, but sprites reload for every member. Class c uses sprite frames 4c
        // to 4c + 3, so class 7 loads 28 and 29 into slot member and 30 and 31 into slot member +
        // 4.
        if (Game.state.flags[27] && Game.state.party[0].classId < 6) {
            for (int member = 0; member < 4; member++) {
                Game.state.party[member].classId += 6;
            }
            Combatant[] party = Game.state.party;
            DataReader.open("ch", Game.dataSource);
            for (int member = 0; member < party.length; member++) {
                System.gc();
                short classId = party[member].classId;
                party[member].spriteSlot = member;
                party[member].altSpriteSlot = member + 4;
                Game.loadSprite(party[member].spriteSlot, 0 + (classId << 2), 1 + (classId << 2));
                Game.loadSprite(party[member].altSpriteSlot, 2 + (classId << 2), 3 + (classId << 2));
            }
            DataReader.close();
            loadScript(6);
            return;
        }
        // Four 16-bit values are read on each pass. The last three go into groupData[4] at indexes
        // 4, 3 and 2, cut to bytes. specialPending is not cleared here.
        if (specialPending) {
            lastTurn = readUnsignedShortRaw();
            groupData[4][4] = (byte) readUnsignedShortRaw();
            groupData[4][3] = (byte) readUnsignedShortRaw();
            groupData[4][2] = (byte) readUnsignedShortRaw();
            loadScript(4);
            return;
        }
        if (exitPending) {
            loadScript(5);
            return;
        }
        // Phase 0 turns the actor to face the player (0 and 2 swap, as do 1 and 3) and runs its
        // script. Phase 1 restores a standing actor's facing from actorWaitTicks. Both phases
        // return, so no input is read while an actor encounter runs.
        if (activeEnemy >= 0) {
            switch (enemyPhase) {
                case 0:
                    // The actor turns to face the player
                    switch (playerPos[2]) {
                        case 0:
                            actorFacing[activeEnemy] = 2;
                            break;
                        case 1:
                            actorFacing[activeEnemy] = 3;
                            break;
                        case 2:
                            actorFacing[activeEnemy] = 0;
                            break;
                        case 3:
                            actorFacing[activeEnemy] = 1;
                            break;
                        default:
                            break;
                    }
                    Game.playMusic(-1, -1);
                    playScript(frameData[actorFrame[activeEnemy]]);
                    enemyPhase = 1;
                    return;
                case 1:
                    if (actorSpeedLevel[activeEnemy] <= 0) {
                        actorFacing[activeEnemy] = actorWaitTicks[activeEnemy];
                    }
                    activeEnemy = -1;
                    enemyPhase = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (arrived) {
            // Tile 21 on level 3 returns with arrived still set, so the remaining arrival checks
            // run on the next call.
            if (checkStepEvent) {
                checkStepEvent = false;
                if (currentLevel == 3 && getTile(playerPos[0], playerPos[1]) == 21) {
                    Game.playEffect(1, 12);
                    requestState(6);
                    return;
                }
            }
            arrived = false;
            try {
                if (Game.state.flags[34] && !Game.state.flags[35] && Game.state.mapId == 0
                        && Game.state.worldPos[0] == 153 && Game.state.worldPos[1] == 147) {
                    pendingEvent = -2;
                    nextScene = 12;
                    command = 0;
                    return;
                }
            } catch (Exception ex) {}
            // Event tiles map through scratchBuffer to a frameData script, and they never fire
            // while the vehicle is 3.
            for (int index = 0; index < eventX.length; index++) {
                if (playerPos[0] == eventX[index] && playerPos[1] == eventY[index] && Game.state.vehicle != 3) {
                    playScript(frameData[scratchBuffer[index]]);
                    return;
                }
            }
            int hurt = 0;
            // Status bit 4 costs each member 1 hp per step, only on foot, and never brings hp
            // below 1.
            if (Game.state.vehicle == 0) {
                for (int member = 0; member < Game.state.party.length; member++) {
                    if ((Game.state.party[member].status & 4) != 0) {
                        Game.state.party[member].hp--;
                        if (Game.state.party[member].hp <= 0) {
                            Game.state.party[member].hp = 1;
                        }
                        fillColor = 2;
                        hurt = 1;
                    }
                }
            }
            if (checkSpecialTile()) {
                tickPlayerTimers();
                hurt = 1;
            }
            if (hurt != 0) {
                Game.playEffect(1, 6);
                requestState(8);
            }
            if (rollEncounter()) {
                Game.playMusic(-1, -1);
                nextScene = 3;
                command = 0;
                return;
            }
        }
        if (Game.state.mapId == 0 && DataReader.isKeyDown(1L)) {
            nextScene = 14;
            return;
        }
        // Warp states 5 to 7 play the fader before moving on
        if (warpState >= 5) {
            Game.playMusic(-2, -2);
            // When the fader finishes, state 6 clears the vehicle and returns to 4, while states 5
            // and 7 go to 0. Every call in these states returns before input is read.
            if (warpFader.advance(warpState, warpTimer + 1)) {
                warpTimer = 0;
                Game.playMusic(-1, 154);
                if (warpState == 6) {
                    Game.playEffect(0, warpEffect);
                    Game.state.vehicle = 0;
                    warpState = 4;
                    return;
                }
                if (warpState == 5 || warpState == 7) {
                    warpState = 0;
                }
            }
            return;
        }
        // In state 0 the world position follows the player on each call. When playerPos already is
        // worldPos, this changes nothing.
        if (warpState == 0) {
            Game.state.worldPos[0] = playerPos[0];
            Game.state.worldPos[1] = playerPos[1];
        }
        if (DataReader.isKeyPressed(16416L)) {
            if (Game.state.vehicle == 3) {
                byte tile;
                // With vehicle 3, a nonzero tile outside 10 to 14 starts state 7 and keeps the
                // vehicle. Otherwise the player goes back onto worldPos and state 6 clears the
                // vehicle after the fader.
                if ((tile = getTile(playerPos[0], playerPos[1])) != 0 && (10 > tile || tile > 14)) {
                    warpState = 7;
                } else {
                    Game.state.worldPos[0] = playerPos[0];
                    Game.state.worldPos[1] = playerPos[1];
                    Game.state.worldPos[2] = playerPos[2];
                    playerPos = Game.state.worldPos;
                    warpState = 6;
                }
                warpTimer = 0;
                return;
            }
            int worldX = Game.state.worldPos[0];
            int worldY = Game.state.worldPos[1];
            // Standing on the stored return point boards vehicle 3. playerPos becomes the
            // returnPos array itself, facing 0.
            if (hasReturnPoint() && worldX == Game.state.returnPos[0] && worldY == Game.state.returnPos[1]) {
                playerPos = Game.state.returnPos;
                playerPos[2] = 0;
                Game.state.vehicle = 3;
                warpState = 5;
                warpTimer = 0;
                triggerDefaultAction();
                return;
            }
        }
        // Inspection spans several calls. Each of the actor, marker and tile checks switches off
        // once it fires, so the remaining checks run after its script ends. An actor hit also
        // drops the tile check.
        if (!inspecting && DataReader.isKeyPressed(16416L)) {
            inspecting = true;
            checkActor = true;
            checkMarker = true;
            checkTile = true;
        }
        if (inspecting) {
            // Looks at the tile in front of the player
            int frontX = playerPos[0];
            int frontY = playerPos[1];
            if (playerPos[2] == 0) {
                frontY++;
            }
            if (playerPos[2] == 2) {
                frontY--;
            }
            if (playerPos[2] == 1) {
                frontX--;
            }
            if (playerPos[2] == 3) {
                frontX++;
            }
            // The front tile wraps across map edges the same way moves do.
            if (mapWidth - 1 < frontX) {
                frontX -= mapWidth;
            } else if (frontX < 0) {
                frontX += mapWidth;
            }
            if (mapHeight - 1 < frontY) {
                frontY -= mapHeight;
            } else if (frontY < 0) {
                frontY += mapHeight;
            }
            int actor;
            if (checkActor && (actor = actorAt(frontX, frontY)) != -1) {
                reactToPlayer(actor, 1);
                checkActor = false;
                checkTile = false;
                return;
            }
            if (checkMarker) {
                int index = 0;
                int markerIndex;
                while (true) {
                    if (index >= markerMaps.length) {
                        markerIndex = -1;
                        break;
                    }
                    if (Game.state.mapId == markerMaps[index] && frontX == markerX[index] && frontY == markerY[index]) {
                        markerIndex = index;
                        break;
                    }
                    index++;
                }
                if (markerIndex != -1) {
                    activateMarker(markerIndex);
                    checkMarker = false;
                    return;
                }
            }
            if (checkTile && getTile(frontX, frontY) == 80 && currentLevel == 1) {
                loadScript(9);
                checkTile = false;
                return;
            }
            inspecting = false;
        }
        // This key ends the call before command is set to 0.
        if (DataReader.isKeyPressed(1024L)) {
            return;
        }
        if (!isBusy()) {
            // These keys are checked only when not busy, and the first match wins.
            if (DataReader.isKeyPressed(8192L)) {
                DataReader.clearKeys();
                Game.menuSelection = 0;
                nextScene = 7;
                return;
            }
            if (DataReader.isKeyDown(131076L)) {
                loadScript(0);
                return;
            }
            if (DataReader.isKeyDown(262400L)) {
                loadScript(1);
                return;
            }
            if (DataReader.isKeyDown(32784L)) {
                loadScript(3);
                return;
            }
            if (DataReader.isKeyDown(65600L)) {
                loadScript(2);
                return;
            }
        }
        // With nothing started, the idle command stays.
        command = 0;
    }

    /**
     * This is an absolute jump: the next command is read from this 16-bit offset.
     */
    private boolean readIntoPos() {
        bufferPosition = readUnsignedShort();
        return true;
    }

    /**
     * This is a conditional jump. Both the target and the condition byte are always read, so the
     * script stays aligned whether or not the jump is taken.
     */
    private boolean readIntoPosIfNonZero() {
        int target = readUnsignedShort();
        if (readUnsignedByteRaw() != 0) {
            bufferPosition = target;
        }
        return true;
    }

    /**
     * This ends the script by moving past its last byte.
     */
    private boolean seekToEnd() {
        bufferPosition = scriptBytes.length;
        return true;
    }

    // Pushes either a literal from the script or a game value onto the script stack
    private boolean pushOperand() {
        // Mode 1 pushes a big-endian signed 16-bit literal: bytes 0x01 0x2C give 300, and 0xFF
        // 0xFE give -2. With fewer than two bytes left, 0 is pushed and nothing is consumed.
        if (readUnsignedByte() == 1) {
            short value;
            if (scriptBytes.length - 1 < bufferPosition + 1) {
                value = 0;
            } else {
                int high = scriptBytes[bufferPosition++] & 0xff;
                value = (short) ((scriptBytes[bufferPosition++] & 0xff) + (high << 8));
            }
            push(value);
            return true;
        }
        // Any other mode reads a second byte naming the source, and some sources read an index
        // byte after it. An unknown source pushes nothing but still completes.
        switch (readUnsignedByte()) {
            case 1:
                {
                    int row = readUnsignedByte();
                    int column = readUnsignedByte();
                    push(Game.state.vars[row][column]);
                    break;
                }
            case 2:
                {
                    int index = readUnsignedByte();
                    push(Game.state.counters[index]);
                    break;
                }
            case 3:
                {
                    push(Game.state.currentTile);
                    break;
                }
            case 4:
                {
                    push(Game.state.money);
                    break;
                }
            case 5:
                {
                    push(Game.state.playTime);
                    break;
                }
            case 6:
                {
                    push(Game.state.steps);
                    break;
                }
            case 7:
                {
                    int index = readUnsignedByte();
                    push(Game.state.worldPos[index]);
                    break;
                }
            case 8:
                {
                    push(Game.state.mapId);
                    break;
                }
            case 9:
                {
                    int index = readUnsignedByte();
                    push(Game.state.vehiclePos[index]);
                    break;
                }
            case 10:
                {
                    // This is the current facing, 0 to 3, using the direction codes of the move
                    // command.
                    push(playerPos[2]);
                    break;
                }
            case 11:
                {
                    int index = readUnsignedByte();
                    push(Game.state.savedPos[index]);
                    break;
                }
            case 12:
                {
                    int index = readUnsignedByte();
                    push(Game.state.returnPos[index]);
                    break;
                }
            case 13:
                {
                    push(Game.state.vehicle);
                    break;
                }
            case 14:
                {
                    int index = readUnsignedByte();
                    push(Game.state.flags[index] ? 1 : 0);
                    break;
                }
            case 15:
                {
                    int index = readUnsignedByte();
                    push(Game.state.events[index] ? 1 : 0);
                    break;
                }
            case 16:
                {
                    // Java evaluates arguments left to right, so x is read before y.
                    push(getTile(readUnsignedByte(), readUnsignedByte()));
                    break;
                }
            default:
                break;
        }
        return true;
    }
}

// Part of the BattleMenu class: the per-frame command loop, field movement and the
// script operand readers.
public final class BattleMenu extends Game {
    /**
     * This holds x, y and facing. It may be the very array Game.saveData.position or startPos, so
     * writes go through to them.
     */
    /**
     * This is the progress into the current step, from 0 up to 16.
     */
    /**
     * 4 is the resting state. States 5 to 7 run the fader, and state 0 keeps position in step with
     * the player.
     */
    /**
     * This is -1 when no actor encounter is running.
     */

    private void runStates() {
        if (isActionPending()) {
            return;
        }
        do {
            pendingSpecial = false;
            if (firstMove) {
                updateGame();
            }
            try {
                // This is set before each command, so a handler that throws still counts as
                // finished. pendingSpecial is then still false, so the loop stops and the next call
                // fetches a new command.
                firstMove = true;
                switch (sceneMode) {
                    case 0:
                        firstMove = true;
                        break;
                    case 1:
                        {
                            // Waits for a number of frames read from the script
                            boolean done;
                            switch (scriptStep) {
                                case 0:
                                    fontHeight = readUnsignedShort();
                                    if (fontHeight <= 0) {
                                        fontHeight = 1;
                                    }
                                    scriptStep = 1;
                                // Step 0 falls through to here. A wait of N takes N + 1 calls, the
                                // last one finishing: a wait of 3 counts down to 2, 1 and 0, and
                                // the fourth call sees 0. A wait of 0 is raised to 1, so it still
                                // lasts two calls.
                                case 1:
                                    if (fontHeight <= 0) {
                                        done = true;
                                        break;
                                    }
                                    fontHeight--;
                                default:
                                    done = false;
                                    break;
                            }
                            firstMove = done;
                            break;
                        }
                    case 2:
                        {
                            // Moves the player one tile in the direction read from the script
                            boolean done = false;
                            switch (scriptStep) {
                                case 0:
                                    {
                                        // Direction codes are 0 for down (y + 1), 1 for left, 2
                                        // for up and 3 for right. Each wraps at the map edge to
                                        // the opposite side, and the code is also stored as the
                                        // facing in playerPos[2].
                                        switch (readByte()) {
                                            case 0:
                                                boxWidth = playerPos[1] + 1;
                                                if (mapHeight <= boxWidth) {
                                                    boxWidth = 0;
                                                }
                                                playerPos[2] = 0;
                                                actionPhase = 0;
                                                break;
                                            case 1:
                                                barHeight = playerPos[0] - 1;
                                                if (barHeight < 0) {
                                                    barHeight = mapWidth - 1;
                                                }
                                                playerPos[2] = 1;
                                                actionPhase = 1;
                                                break;
                                            case 2:
                                                boxWidth = playerPos[1] - 1;
                                                if (boxWidth < 0) {
                                                    boxWidth = mapHeight - 1;
                                                }
                                                playerPos[2] = 2;
                                                actionPhase = 2;
                                                break;
                                            case 3:
                                                barHeight = playerPos[0] + 1;
                                                if (mapWidth <= barHeight) {
                                                    barHeight = 0;
                                                }
                                                playerPos[2] = 3;
                                                actionPhase = 3;
                                                break;
                                            // Any other code leaves barHeight and boxWidth as they
                                            // were.
                                            default:
                                                break;
                                        }
                                        // Vehicle 1 is kept only while the target tile is a
                                        // special tile.
                                        if (Game.saveData.vehicle == 1 && !isSpecialTile(barHeight, boxWidth)) {
                                            Game.saveData.vehicle = 0;
                                        }
                                        // Because && binds tighter than ||, the tile test reads as
                                        // tiles 5 to 9, or tile 57 once flag 43 is set. Either
                                        // one, on map 0 with vehicle 2, restores the saved
                                        // position and clears the vehicle.
                                        if (Game.saveData.mapId == 0 && Game.saveData.vehicle == 2 && (5 <= getTile(barHeight, boxWidth)
                                                && getTile(barHeight, boxWidth) <= 9 || Game.saveData.flags[43] && getTile(barHeight, boxWidth) == 57)) {
                                            Game.saveData.position[0] = Game.saveData.playerState[0];
                                            Game.saveData.position[1] = Game.saveData.playerState[1];
                                            Game.saveData.position[2] = Game.saveData.playerState[2];
                                            // playerPos now refers to the same array as position,
                                            // so later moves write straight into the world
                                            // position.
                                            playerPos = Game.saveData.position;
                                            Game.saveData.vehicle = 0;
                                            triggerDefaultAction();
                                        }
                                        // Order matters here. The setting check comes last, so off
                                        // map 0 it replaces even the speed 16 of vehicle 3 with 8.
                                        runSpeed = 4;
                                        if (Game.saveData.vehicle == 3) {
                                            runSpeed = 16;
                                        }
                                        if (Game.saveData.vehicle == 2) {
                                            runSpeed = 8;
                                        }
                                        if (Game.settingValues[1] == 1 && Game.saveData.mapId != 0) {
                                            runSpeed = 8;
                                        }
                                        // Both values follow from a tile being 16 units.
                                        // moveStep works out equal to runSpeed, and eventCount is
                                        // the frames per tile: 4 at speed 4, 2 at speed 8 and 1 at
                                        // speed 16.
                                        moveStep = (runSpeed << 4) / 16;
                                        eventCount = 16 / runSpeed;
                                        gameSeconds = playerPos[0];
                                        pauseFrames = playerPos[1];
                                        int targetX = barHeight;
                                        int targetY = boxWidth;
                                        int canMove;
                                        // An impassable tile blocks outright. Otherwise each
                                        // active actor below actorCount is checked against the
                                        // target tile, and each one touched gets 2 added to its
                                        // cooldown.
                                        if (isPassable(targetX, targetY)) {
                                            int index = 0;
                                            while (true) {
                                                // Leaving this block lets the player move
                                                allowed: {
                                                    if (index < actorCount) {
                                                        int bumped = 0;
                                                        if (actorStates[index] != 0) {
                                                            if (targetX == actorOldX[index] && targetY == actorOldY[index]) {
                                                                actorCooldown[index] += 2;
                                                                bumped = 1;
                                                                // A moving actor on its old tile is ignored when it
                                                                // finishes its own step no later than the player
                                                                // finishes this one. Its remaining frames, (16 -
                                                                // progress) / step, are compared with (16 -
                                                                // blockSize) / runSpeed. With progress 8, step 4
                                                                // and speed 4 that is 2 <= 4, so the player may walk
                                                                // in. The continue also skips this actor's
                                                                // current-tile and next-tile checks.
                                                                if (actorStep[index] != 0 && (16 - actorProgress[index])
                                                                        / actorStep[index] <= (16 - blockSize) / runSpeed) {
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
                                                                if (actorSpeeds[index] <= 0) {
                                                                    canMove = 0;
                                                                    break;
                                                                }
                                                                // A standing actor reacts to the bump, and the
                                                                // player passes only when runSpeed does not exceed
                                                                // the actor's step.
                                                                if (actorStep[index] == 0) {
                                                                    interactActor(index, 2);
                                                                    if (runSpeed > actorStep[index]) {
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
                                                                    interactActor(index, 2);
                                                                    if (runSpeed > actorStep[index]) {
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
                                                                interactActor(index, 2);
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
                                            boxWidth = playerPos[1];
                                            barHeight = playerPos[0];
                                            blockSize = 0;
                                            eventCount = 0;
                                            done = true;
                                            if (isSpecialTile(playerPos[0], playerPos[1])) {
                                                ensureEnableMode();
                                            }
                                            break;
                                        }
                                        // Off map 0, tile 13 turns into 14 and is redrawn as soon
                                        // as the step starts, before the player reaches it.
                                        if (Game.saveData.mapId != 0 && getTile(barHeight, boxWidth) == 13) {
                                            setTile(barHeight, boxWidth, 14);
                                            drawTile(barHeight, boxWidth);
                                            if (soundEnabled) {
                                                Game.triggerAction(1, 3);
                                            }
                                        }
                                        scriptStep = 1;
                                    }
                                // Step 0 falls through to here, so the first frame already
                                // advances. At speed 4 the player arrives on the fourth call, and
                                // at speed 16 on the first.
                                case 1:
                                    blockSize += runSpeed;
                                    if (16 <= blockSize) {
                                        // Debug mode only. Arriving on tile 13 or 14 on layer 0
                                        // switches to layer 1. A tile 13 or 14 just above
                                        // (wrapping to the bottom row) switches layer 1 back to
                                        // layer 0.
                                        if (soundEnabled) {
                                            if ((getTile(barHeight, boxWidth) == 13 || getTile(barHeight, boxWidth) == 14)
                                                    && Game.saveData.layer == 0) {
                                                Game.saveData.layer = 1;
                                                markDirty();
                                                playerPos[0] = barHeight;
                                                playerPos[1] = boxWidth;
                                            }
                                            int aboveY;
                                            if ((aboveY = boxWidth - 1) < 0) {
                                                aboveY = mapHeight - 1;
                                            }
                                            if ((getTile(barHeight, aboveY) == 13 || getTile(barHeight, aboveY) == 14)
                                                    && Game.saveData.layer == 1) {
                                                Game.saveData.layer = 0;
                                                markDirty();
                                            }
                                        }
                                        // afterStep is skipped for action 2, the upward move.
                                        if (actionPhase != 2) {
                                            collectItem();
                                        }
                                        // The step counter stops at 999999999 instead of growing
                                        // further.
                                        Game.saveData.steps++;
                                        if (Game.saveData.steps > 999999999) {
                                            Game.saveData.steps = 999999999;
                                        }
                                        // Coordinates are cut to 16 bits on store.
                                        playerPos[0] = (short) barHeight;
                                        playerPos[1] = (short) boxWidth;
                                        blockSize = 0;
                                        blinking = true;
                                        pendingSave = true;
                                        done = true;
                                        if (isSpecialTile(playerPos[0], playerPos[1])) {
                                            ensureEnableMode();
                                        }
                                        if (isNearTarget(playerPos[0], playerPos[1])) {
                                            syncPlayerState();
                                        }
                                        // This is read after the position update, so direction
                                        // is the destination tile, which pushOperand source 3
                                        // returns.
                                        Game.saveData.direction = (short) getTile(playerPos[0], playerPos[1]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            firstMove = done;
                            break;
                        }
                    case 4:
                        firstMove = readActionIndex();
                        break;
                    case 6:
                        firstMove = runScript();
                        break;
                    case 7:
                        firstMove = beginWalk();
                        break;
                    case 8:
                        firstMove = updateShop();
                        break;
                    case 9:
                        firstMove = updateService();
                        break;
                    case 10:
                        firstMove = runDialog(false);
                        break;
                    case 11:
                        firstMove = pushOperand();
                        // Operand and jump commands 11 to 21 take no frame of their own. pendingSpecial
                        // keeps the loop going so the following command runs in the same call.
                        pendingSpecial = true;
                        break;
                    case 12:
                        firstMove = storeValue();
                        pendingSpecial = true;
                        break;
                    case 13:
                        firstMove = applyArithmetic();
                        pendingSpecial = true;
                        break;
                    case 14:
                        firstMove = readIntoPosIfNonZero();
                        pendingSpecial = true;
                        break;
                    case 15:
                        firstMove = readIntoPos();
                        pendingSpecial = true;
                        break;
                    case 16:
                        firstMove = seekToEnd();
                        pendingSpecial = true;
                        break;
                    case 18:
                        activateActor(readUnsignedByte());
                        pendingSpecial = true;
                        break;
                    case 19:
                        deactivateActor(readUnsignedByte());
                        pendingSpecial = true;
                        break;
                    case 20:
                        firstMove = scriptOpenAt();
                        pendingSpecial = true;
                        break;
                    case 21:
                        firstMove = scriptCloseAt();
                        pendingSpecial = true;
                        break;
                    case 22:
                        firstMove = runScriptedMove();
                        break;
                    case 23:
                        firstMove = trySelectCommand();
                        break;
                    case 24:
                        firstMove = handleMenuKey();
                        break;
                    case 25:
                        Game.openMinigame(14);
                        eventRunning = true;
                        firstMove = true;
                        break;
                    case 26:
                        firstMove = stepCommandOne();
                        break;
                    case 27:
                        firstMove = stepCommandTwo();
                        break;
                    case 28:
                        firstMove = stepCommandFour();
                        break;
                    case 29:
                        firstMove = stepCommandFive();
                        break;
                    case 30:
                        firstMove = stepCommandThree();
                        break;
                    case 31:
                        firstMove = applyDelay();
                        break;
                    case 34:
                        firstMove = runDialog(true);
                        break;
                    default:
                        // Unknown command codes fall back to the idle command 0.
                        sceneMode = 0;
                        firstMove = true;
                        break;
                }
            } catch (Exception ex) {}
        } while (pendingSpecial);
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
            // busy, or the flag-27 class change is still due. gameActive suppresses just one
            // reset.
            if ((loadedLevel < 0 || loadedLevel > 3) && dirty && !isBusy()
                    && (!Game.saveData.flags[27] || Game.saveData.members[0].classId >= 6)) {
                if (gameActive) {
                    gameActive = false;
                } else {
                    Game.setHudBadges(-1, 154);
                }
            }
            scriptBytes = null;
        }
        if (!dirty) {
            stepLine();
            return;
        }
        // This branch does not set flag 25, so it repeats on every call while flag 25 stays clear.
        // The flag-42 branch below sets its own flag 22 and runs once.
        if (Game.saveData.flags[40] && !Game.saveData.flags[25]) {
            startScript(eventData[9]);
            return;
        }
        if (Game.saveData.flags[42] && !Game.saveData.flags[22]) {
            Game.saveData.flags[22] = true;
            playScript(eventData[5]);
            return;
        }
        if (Game.saveData.flags[41] && !Game.saveData.flags[39]) {
            switch (Game.saveData.mapId) {
                case 9:
                    // On map 9, a player with x from 36 to 50 and y from 4 to 18 plays frame
                    // script 26. Elsewhere on map 9, script 7 loads and actor 13 wakes.
                    if (35 < playerPos[0] && playerPos[0] < 51 && 3 < playerPos[1] && playerPos[1] < 19) {
                        playScript(eventData[26]);
                        break;
                    }
                    loadScript(7);
                    activateActor(13);
                    break;
                default:
                    loadScript(7);
                    break;
            }
            Game.saveData.flags[39] = true;
            return;
        }
        if (Game.saveData.flags[44] && !Game.saveData.flags[26]) {
            DataReader.playSound(66);
            playScript(eventData[34]);
            return;
        }
        // This runs once, since afterwards party[0] has class 6 or more. Only the first four
        // members get 6 added, but sprites reload for every member. Class c uses sprite frames 4c
        // to 4c + 3, so class 7 loads 28 and 29 into slot member and 30 and 31 into slot member +
        // 4.
        if (Game.saveData.flags[27] && Game.saveData.members[0].classId < 6) {
            for (int member = 0; member < 4; member++) {
                Game.saveData.members[member].classId += 6;
            }
            Combatant[] party = Game.saveData.members;
            DataReader.open("ch", Game.colOffsetTable);
            for (int member = 0; member < party.length; member++) {
                System.gc();
                short classId = party[member].classId;
                party[member].secondSprite = member;
                party[member].spriteIndex = member + 4;
                Game.getEntity(party[member].secondSprite, 0 + (classId << 2), 1 + (classId << 2));
                Game.getEntity(party[member].spriteIndex, 2 + (classId << 2), 3 + (classId << 2));
            }
            DataReader.close();
            loadScript(6);
            return;
        }
        // Four 16-bit values are read on each pass. The last three go into tileBuffers[4] at indexes
        // 4, 3 and 2, cut to bytes. inputLocked is not cleared here.
        if (inputLocked) {
            menuCount = popStack();
            tileBuffers[4][4] = (byte) popStack();
            tileBuffers[4][3] = (byte) popStack();
            tileBuffers[4][2] = (byte) popStack();
            loadScript(4);
            return;
        }
        if (eventRunning) {
            loadScript(5);
            return;
        }
        // Phase 0 turns the actor to face the player (0 and 2 swap, as do 1 and 3) and runs its
        // script. Phase 1 restores a standing actor's facing from actorTargets. Both phases
        // return, so no input is read while an actor encounter runs.
        if (talkTarget >= 0) {
            switch (menuIndex) {
                case 0:
                    // The actor turns to face the player
                    switch (playerPos[2]) {
                        case 0:
                            actorDirection[talkTarget] = 2;
                            break;
                        case 1:
                            actorDirection[talkTarget] = 3;
                            break;
                        case 2:
                            actorDirection[talkTarget] = 0;
                            break;
                        case 3:
                            actorDirection[talkTarget] = 1;
                            break;
                        default:
                            break;
                    }
                    Game.setHudBadges(-1, -1);
                    playScript(eventData[actorEvent[talkTarget]]);
                    menuIndex = 1;
                    return;
                case 1:
                    if (actorSpeeds[talkTarget] <= 0) {
                        actorDirection[talkTarget] = actorTargets[talkTarget];
                    }
                    talkTarget = -1;
                    menuIndex = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (blinking) {
            // Tile 21 on level 3 returns with arrived still set, so the remaining arrival checks
            // run on the next call.
            if (pendingSave) {
                pendingSave = false;
                if (fillCount == 3 && getTile(playerPos[0], playerPos[1]) == 21) {
                    Game.triggerAction(1, 12);
                    requestState(6);
                    return;
                }
            }
            blinking = false;
            try {
                if (Game.saveData.flags[34] && !Game.saveData.flags[35] && Game.saveData.mapId == 0
                        && Game.saveData.position[0] == 153 && Game.saveData.position[1] == 147) {
                    warpDst = -2;
                    targetIndex = 12;
                    sceneMode = 0;
                    return;
                }
            } catch (Exception ex) {}
            // Event tiles map through rawBuffer to a eventData script, and they never fire
            // while the vehicle is 3.
            for (int index = 0; index < moveQueue.length; index++) {
                if (playerPos[0] == moveQueue[index] && playerPos[1] == pageList[index] && Game.saveData.vehicle != 3) {
                    playScript(eventData[rawBuffer[index]]);
                    return;
                }
            }
            int hurt = 0;
            // Status bit 4 costs each member 1 hp per step, only on foot, and never brings hp
            // below 1.
            if (Game.saveData.vehicle == 0) {
                for (int member = 0; member < Game.saveData.members.length; member++) {
                    if ((Game.saveData.members[member].status & 4) != 0) {
                        Game.saveData.members[member].hp--;
                        if (Game.saveData.members[member].hp <= 0) {
                            Game.saveData.members[member].hp = 1;
                        }
                        animFrame = 2;
                        hurt = 1;
                    }
                }
            }
            if (checkSpecialTile()) {
                tickStatusTurns();
                hurt = 1;
            }
            if (hurt != 0) {
                Game.triggerAction(1, 6);
                requestState(8);
            }
            if (rollEncounter()) {
                Game.setHudBadges(-1, -1);
                targetIndex = 3;
                sceneMode = 0;
                return;
            }
        }
        if (Game.saveData.mapId == 0 && DataReader.isKeyHeld(1L)) {
            targetIndex = 14;
            return;
        }
        // Warp states 5 to 7 play the fader before moving on
        if (moveSpeed >= 5) {
            Game.setHudBadges(-2, -2);
            // When the fader finishes, state 6 clears the vehicle and returns to 4, while states 5
            // and 7 go to 0. Every call in these states returns before input is read.
            if (emblemSprite.checkHit(moveSpeed, cellSize + 1)) {
                cellSize = 0;
                Game.setHudBadges(-1, 154);
                if (moveSpeed == 6) {
                    Game.triggerAction(0, scrollPhaseX2);
                    Game.saveData.vehicle = 0;
                    moveSpeed = 4;
                    return;
                }
                if (moveSpeed == 5 || moveSpeed == 7) {
                    moveSpeed = 0;
                }
            }
            return;
        }
        // In state 0 the world position follows the player on each call. When playerPos already is
        // position, this changes nothing.
        if (moveSpeed == 0) {
            Game.saveData.position[0] = playerPos[0];
            Game.saveData.position[1] = playerPos[1];
        }
        if (DataReader.isPressed(16416L)) {
            if (Game.saveData.vehicle == 3) {
                byte tile;
                // With vehicle 3, a nonzero tile outside 10 to 14 starts state 7 and keeps the
                // vehicle. Otherwise the player goes back onto position and state 6 clears the
                // vehicle after the fader.
                if ((tile = getTile(playerPos[0], playerPos[1])) != 0 && (10 > tile || tile > 14)) {
                    moveSpeed = 7;
                } else {
                    Game.saveData.position[0] = playerPos[0];
                    Game.saveData.position[1] = playerPos[1];
                    Game.saveData.position[2] = playerPos[2];
                    playerPos = Game.saveData.position;
                    moveSpeed = 6;
                }
                cellSize = 0;
                return;
            }
            int worldX = Game.saveData.position[0];
            int worldY = Game.saveData.position[1];
            // Standing on the stored return point boards vehicle 3. playerPos becomes the
            // startPos array itself, facing 0.
            if (hasFlag26() && worldX == Game.saveData.startPos[0] && worldY == Game.saveData.startPos[1]) {
                playerPos = Game.saveData.startPos;
                playerPos[2] = 0;
                Game.saveData.vehicle = 3;
                moveSpeed = 5;
                cellSize = 0;
                triggerDefaultAction();
                return;
            }
        }
        // Inspection spans several calls. Each of the actor, marker and tile checks switches off
        // once it fires, so the remaining checks run after its script ends. An actor hit also
        // drops the tile check.
        if (!musicPlaying && DataReader.isPressed(16416L)) {
            musicPlaying = true;
            scrollLocked = true;
            done = true;
            resetPending = true;
        }
        if (musicPlaying) {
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
            if (scrollLocked && (actor = actorAt(frontX, frontY)) != -1) {
                interactActor(actor, 1);
                scrollLocked = false;
                resetPending = false;
                return;
            }
            if (done) {
                int index = 0;
                int markerIndex;
                while (true) {
                    if (index >= defaultTiles.length) {
                        markerIndex = -1;
                        break;
                    }
                    if (Game.saveData.mapId == defaultTiles[index] && frontX == tileFlags[index] && frontY == tileColors[index]) {
                        markerIndex = index;
                        break;
                    }
                    index++;
                }
                if (markerIndex != -1) {
                    useItem(markerIndex);
                    done = false;
                    return;
                }
            }
            if (resetPending && getTile(frontX, frontY) == 80 && fillCount == 1) {
                loadScript(9);
                resetPending = false;
                return;
            }
            musicPlaying = false;
        }
        // This key ends the call before command is set to 0.
        if (DataReader.isPressed(1024L)) {
            return;
        }
        if (!isBusy()) {
            // These keys are checked only when not busy, and the first match wins.
            if (DataReader.isPressed(8192L)) {
                DataReader.resetInput();
                Game.menuCursor = 0;
                targetIndex = 7;
                return;
            }
            if (DataReader.isKeyHeld(131076L)) {
                loadScript(0);
                return;
            }
            if (DataReader.isKeyHeld(262400L)) {
                loadScript(1);
                return;
            }
            if (DataReader.isKeyHeld(32784L)) {
                loadScript(3);
                return;
            }
            if (DataReader.isKeyHeld(65600L)) {
                loadScript(2);
                return;
            }
        }
        // With nothing started, the idle command stays.
        sceneMode = 0;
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
        if (pop() != 0) {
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
                    push(Game.saveData.items[row][column]);
                    break;
                }
            case 2:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.keyItems[index]);
                    break;
                }
            case 3:
                {
                    push(Game.saveData.direction);
                    break;
                }
            case 4:
                {
                    push(Game.saveData.gold);
                    break;
                }
            case 5:
                {
                    push(Game.saveData.playTime);
                    break;
                }
            case 6:
                {
                    push(Game.saveData.steps);
                    break;
                }
            case 7:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.position[index]);
                    break;
                }
            case 8:
                {
                    push(Game.saveData.mapId);
                    break;
                }
            case 9:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.partyIds[index]);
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
                    push(Game.saveData.playerState[index]);
                    break;
                }
            case 12:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.startPos[index]);
                    break;
                }
            case 13:
                {
                    push(Game.saveData.vehicle);
                    break;
                }
            case 14:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.flags[index] ? 1 : 0);
                    break;
                }
            case 15:
                {
                    int index = readUnsignedByte();
                    push(Game.saveData.itemsTaken[index] ? 1 : 0);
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

public final class Renderer extends Game implements Runnable {

    // Advances the battle state machine by one frame; returns 1 from state 28, 2 from state 27, otherwise 0.
    public final int update() {
        int result = 0;
        boolean damagePending = false;
        if (soundOn) {
            if (currentIndex == 28 && borderHeight >= 0) {
                borderHeight = 125;
            }

            markAllDirty();
            soundOn = false;
        }

        ++frameCounter;
        if (frameCounter >= 14400) {
            frameCounter = 0;
        }

        if (keyEnabled && DataReader.frameCounter % 10 == 0 && !isActionReady(0, lastKey) && currentIndex != 26 && currentIndex != 27 && currentIndex != 28) {
            triggerAction(0, lastKey);
        }

        if (delayTicks <= 0) {
            handleMenuInput();
            switch(currentIndex) {
                case 0:
                    if (!dirtyFlag2) {
                        dirtyFlag2 = true;
                        startLoad(3, 0);
                    }

                    for(int i = 0; i < 4; ++i) {
                        actionPlans[i][0] = 4;
                        damageLog[i] = 0;
                    }

                    for(int i = 0; i < 4; ++i) {
                        for(int j = 0; j < 2; ++j) {
                            lastChoices[i][j] = 0;
                        }
                    }

                    for(int i = 0; i < 4; ++i) {
                        if ((Game.saveData.members[i].status & 51) == 0) {
                            activeSlot = lastAction = i;
                            break;
                        }
                    }

                    availableIds = activeSlotIndices();
                    if (heroesSkipped || autoMode) {
                        delayTicks = 20;
                        targetIndex = 29;
                    } else {
                        targetIndex = 2;
                    }

                    battleState = 0;
                    break;
                case 2:
                    if (lastAction == -2) {
                        if (retreatLunge(activeSlot)) {
                            lastAction = activeSlot;
                        }
                    } else if (activeSlot != lastAction && retreatLunge(activeSlot)) {
                        switch(actionPlans[activeSlot][0]) {
                            case 0:
                            case 2:
                                flags[activeSlot] = 3;
                                break;
                            case 1:
                                flags[activeSlot] = 9;
                                break;
                            default:
                                break;
                            case 3:
                                flags[activeSlot] = 6;
                        }

                        activeSlot = lastAction;
                        if (lastAction == -1) {
                            targetIndex = 7;
                            activeSlot = 0;
                            lastAction = 0;
                            battleState = 0;
                            break;
                        }

                        battleState = lastChoices[activeSlot][0];
                    }

                    if (lastAction >= 0 && advanceLunge(lastAction)) {
                        battleState = lastChoices[activeSlot][0];
                        targetIndex = 1;
                        bringToFront(frameSprite);
                        frameSprite.setStateIndex(6 + activeSlot);
                    }
                    break;
                case 5:
                    if (actionType == 4) {
                        activeUnit = activeSlot;
                    }
                    break;
                case 7:
                    if (getResult() == 0) {
                        shuffleOrder();
                        setHudBadges(-2, -2);

                        for(int i = 0; i < 4; ++i) {
                            if (damageLog[i] != 0) {
                                addItem(damageLog[i], 1);
                            }

                            if (damageLog[i] > 6) {
                                damageLog[i] = 0;
                            }
                        }

                        if (settingValues[2] == 0) {
                            for(int i = 0; i < 4; ++i) {
                                for(int j = 0; j < 2; ++j) {
                                    lastChoices[i][j] = 0;
                                }
                            }
                        }

                        targetIndex = 8;
                    }
                    break;
                case 8:
                    for(int i = 0; i < 13; ++i) {
                        dirtyCounts[i] = 0;
                    }

                    baseY = 0;
                    pendingDelay = 0;
                    lastTick2 = 0;
                    autoBattle = false;
                    stepTurn();
                    break;
                case 19:
                    ++animFrame;
                    if (animFrame > 20) {
                        targetIndex = 42;
                        pendingCount = -1;
                    }
                    break;
                case 23:
                    for(int i = 0; i < costs.length; ++i) {
                        if ((Game.saveData.members[i].status & 4) != 0) {
                            costs[i] = Game.saveData.members[i].maxHp / 20;
                            damagePending = true;
                        }
                    }

                    for(int i = 0; i < counts.length; ++i) {
                        if ((unitStats[i][24] & 1) == 0) {
                            if ((unitStats[i][24] & 4) != 0) {
                                counts[i] = unitStats[i][7] / 20;
                                damagePending = true;
                            }

                            if ((unitStats[i][18] & 128) != 0) {
                                counts[i] = -unitStats[i][7] / 20;
                                damagePending = true;
                            }
                        }
                    }

                    if (shakeAnimation() || !damagePending) {
                        // 10000 marks a value that is not applied.
                        for(int i = 0; i < counts.length; ++i) {
                            if (counts[i] != 10000) {
                                unitStats[i][23] = unitStats[i][23] - counts[i];
                            }

                            if (unitStats[i][23] >= unitStats[i][7]) {
                                unitStats[i][23] = unitStats[i][7];
                            }

                            if (unitStats[i][23] <= 0 && (unitStats[i][24] & 1) == 0) {
                                unitStats[i][23] = 1;
                            }

                            counts[i] = 0;
                        }

                        for(int i = 0; i < 4; ++i) {
                            Game.saveData.members[i].hp = (short) (Game.saveData.members[i].hp - costs[i]);
                            if (Game.saveData.members[i].hp >= Game.saveData.members[i].maxHp) {
                                Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
                            }

                            if (Game.saveData.members[i].hp <= 0 && (Game.saveData.members[i].status & 1) == 0) {
                                Game.saveData.members[i].hp = 0;
                                applyStatus((byte)1, i);
                            }

                            costs[i] = 0;
                        }

                        fillStatusList();
                        autoMode = false;
                        heroesSkipped = false;
                        boolean found = false;

                        for(int i = 0; i < 4; ++i) {
                            if ((Game.saveData.members[i].status & 51) == 0) {
                                found = true;
                                activeSlot = lastAction = i;
                                break;
                            }
                        }

                        if (found) {
                            availableIds = activeSlotIndices();
                            targetIndex = 2;
                        } else {
                            targetIndex = 7;
                        }

                        for(int i = 0; i < 4; ++i) {
                            damageLog[i] = 0;
                        }
                    }

                    finishTurn();
                    break;
                case 26:
                    for(int i = 0; i < 4; ++i) {
                        flags[i] = 11;
                    }
                    break;
                case 27:
                    if (DataReader.isPressed(20512L)) {
                        for(int i = 0; i < 4; ++i) {
                            counters[i] = 0;
                            hitTimers[i] = 0;
                            drawStatusIcons(i);
                        }

                        result = 2;
                    }
                    break;
                case 28:
                    Game.setHudBadges(-1, -1);
                    if (battleStep == 123) {
                        ++phase;
                        if (phase <= 10) {
                            break;
                        }
                    }

                    if (borderHeight == 0) {
                        DataReader.reset();
                        Game.enableGroup(1);
                        Game.enableGroup(0);
                    }

                    borderHeight += 10;
                    if (borderHeight >= 145) {
                        for(int i = 0; i < 4; ++i) {
                            Game.saveData.members[i].status &= 7;
                        }

                        applyPendingStats();

                        // Rotates each member whose status has bit 0 or 1 set towards the end of the party.
                        int front = 0;
                        for(int pass = 0; pass < 4; ++pass) {
                            if ((Game.saveData.members[front].status & 3) != 0) {
                                for(int i = 0; i < 3 - front; ++i) {
                                    Combatant swap = Game.saveData.members[front + i + 1];
                                    Game.saveData.members[front + i + 1] = Game.saveData.members[front + i];
                                    Game.saveData.members[front + i] = swap;
                                }
                            } else {
                                ++front;
                            }
                        }

                        for(int i = 0; i < 4; ++i) {
                            if (slots[i] != null) {
                                slots[i] = null;
                            }

                            counters[i] = 0;
                            hitTimers[i] = 0;
                            drawStatusIcons(i);
                        }

                        DataReader.unloadTextPage(0);
                        result = 1;
                    }
                    break;
                case 29:
                    if (heroesSkipped) {
                        targetIndex = 7;
                    } else {
                        targetIndex = 2;
                    }
                    break;
                case 31:
                    targetIndex = 32;
                    animFrame2 = 0;
                    if (actionQueue[actionIndex] < 4) {
                        runCurrentAction();
                    } else {
                        int skill = unitStats[actionQueue[actionIndex] - 4][9];
                        int target = unitStats[actionQueue[actionIndex] - 4][31];
                        unitStats[actionQueue[actionIndex] - 4][32] = 0;
                        int mode = unitStats[actionQueue[actionIndex] - 4][30];
                        switch(mode) {
                            case 0:
                                if ((unitStats[actionQueue[actionIndex] - 4][24] & -128) != 0) {
                                    computeDamage(false, false, actionQueue[actionIndex] - 4, target);
                                    counts[target] = attackResult[0];
                                    if (attackResult[1] != 0) {
                                        pendingDelay = attackResult[1];
                                    } else {
                                        pendingDelay = 0;
                                        counts[target] = 10000;
                                    }
                                } else {
                                    computeDamage(false, true, actionQueue[actionIndex] - 4, target);
                                    costs[target] = attackResult[0];
                                    if (attackResult[1] != 0) {
                                        animFrames[target] = 0;
                                        pendingDelay = attackResult[1];
                                    } else {
                                        pendingDelay = 0;
                                        costs[target] = 10000;
                                        if ((random.nextInt() >>> 1) % 2 == 0 && Game.saveData.members[target].level != 0 && Game.saveData.members[target].level <= 24 && (Game.saveData.members[target].status & 48) == 0) {
                                            autoBattle = true;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                unitStats[actionQueue[actionIndex] - 4][5] = 0;
                                unitStats[actionQueue[actionIndex] - 4][6] = 0;
                                break;
                            default:
                                switch(Game.charRows[skill][1]) {
                                    case 1:
                                        for(int i = 0; i < costs.length; ++i) {
                                            costs[i] = evaluateSkill((byte)0, i, skill);
                                        }
                                        break;
                                    case 2: {
                                        int chosen = unitStats[actionQueue[actionIndex] - 4][31];
                                        costs[chosen] = evaluateSkill((byte)0, chosen, skill);
                                        break;
                                    }
                                    case 8:
                                        for(int i = 0; i < counts.length; ++i) {
                                            counts[i] = evaluateSkill((byte)2, i, skill);
                                        }
                                        break;
                                    default: {
                                        int chosen;
                                        if (Game.charRows[skill][1] == 4) {
                                            chosen = actionQueue[actionIndex] - 4;
                                        } else {
                                            int[] candidates = activeUnitIndices();
                                            chosen = candidates[(random.nextInt() >>> 1) % candidates.length];
                                        }

                                        unitStats[actionQueue[actionIndex] - 4][31] = chosen;
                                        counts[chosen] = evaluateSkill((byte)2, chosen, skill);
                                    }
                                }

                                switch(skill) {
                                    case 65:
                                    case 75:
                                        animator.mode = animTable[animIndex][2];
                                        animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                        break;
                                    default:
                                        animator.mode = animTable[animIndex][2];
                                        animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                }
                        }
                    }
                    break;
                case 32: {
                    boolean done = false;
                    int next = 41;
                    if (actionQueue[actionIndex] < 4) {
                        switch(actionPlans[actionQueue[actionIndex]][0]) {
                            case 0:
                                next = 33;
                                done = true;
                                break;
                            case 1:
                                if (animFrame >= 0) {
                                    next = 35;
                                } else {
                                    next = 37;
                                }

                                if (advanceLunge(actionQueue[actionIndex])) {
                                    if (animFrame2++ == 0) {
                                        startLoad(2, Game.charRows[actionPlans[actionQueue[actionIndex]][2]][5]);
                                        Game.triggerAction(1, 13);
                                        animator.mode = animTable[animIndex][2];
                                        animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                    }

                                    if (waitTurn(actionQueue[actionIndex])) {
                                        animator.mode = animTable[animIndex][2];
                                        animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                        done = true;
                                    }
                                }
                                break;
                            case 2:
                                if (advanceLunge(actionQueue[actionIndex])) {
                                    int slotIndex;
                                    if (animFrame2 == 0 && (slotIndex = findSlotIndex(actionPlans[actionQueue[actionIndex]][2])) != 0) {
                                        startLoad(2, Game.charRows[slotIndex][5]);
                                    }

                                    flags[actionQueue[actionIndex]] = 10;
                                    ++animFrame2;
                                    if (animFrame2 > 10 && getResult() == 0) {
                                        animFrames[actionQueue[actionIndex]] = 0;
                                        flags[actionQueue[actionIndex]] = 0;
                                        done = true;
                                        if (damageLog[actionQueue[actionIndex]] != 0) {
                                            Game.removeItem(damageLog[actionQueue[actionIndex]], 1);
                                            damageLog[actionQueue[actionIndex]] = 0;
                                        }

                                        if ((slotIndex = findSlotIndex(actionPlans[actionQueue[actionIndex]][2])) == 0) {
                                            next = 19;
                                            pendingCount = 11;
                                            animFrame = 0;
                                        } else {
                                            actionPlans[actionQueue[actionIndex]][0] = 1;
                                            actionPlans[actionQueue[actionIndex]][2] = slotIndex;
                                            next = 35;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if (slotOffsetX[actionQueue[actionIndex]] <= -12) {
                                    done = true;
                                    if (rollSuccess(actionQueue[actionIndex])) {
                                        next = 38;
                                    } else {
                                        slotOffsetX[actionQueue[actionIndex]] = 0;
                                        actionPlans[actionQueue[actionIndex]][0] = 4;
                                        flags[actionQueue[actionIndex]] = 0;
                                        if (++actionIndex >= actionQueue.length) {
                                            next = 23;
                                        } else {
                                            next = 8;
                                        }
                                    }
                                } else {
                                    slotOffsetX[actionQueue[actionIndex]] = (short) (slotOffsetX[actionQueue[actionIndex]] - 6);
                                }
                                break;
                            case 4:
                                done = true;
                                if (++actionIndex >= actionQueue.length) {
                                    next = 23;
                                } else {
                                    next = 8;
                                }
                        }
                    } else {
                        ++animFrame2;
                        int skill = unitStats[actionQueue[actionIndex] - 4][9];
                        switch(unitStats[actionQueue[actionIndex] - 4][30]) {
                            case 0:
                                if (consumeCharge(5)) {
                                    done = true;
                                    if (attackResult[1] == 0 && !autoBattle) {
                                        next = 40;
                                    } else {
                                        next = 34;
                                    }
                                }
                                break;
                            case 3:
                                if (consumeCharge(10)) {
                                    applyStatus((byte)1, actionQueue[actionIndex]);
                                    unitStats[actionQueue[actionIndex] - 4][5] = 0;
                                    unitStats[actionQueue[actionIndex] - 4][6] = 0;
                                    next = 38;
                                    done = true;
                                }
                                break;
                            default:
                                if (unitStats[actionQueue[actionIndex] - 4][32] == 1) {
                                    switch(skill) {
                                        case 65:
                                        case 75:
                                            animator.mode = animTable[animIndex][2];
                                            animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                            break;
                                        default:
                                            animator.mode = animTable[animIndex][2];
                                            animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                    }
                                }

                                if (consumeCharge(10)) {
                                    next = 36;
                                    done = true;
                                }
                        }
                    }

                    if (getResult() == 0 && done) {
                        targetIndex = next;
                    }
                    break;
                }
                case 33:
                case 34:
                    if (actionQueue[actionIndex] < 4) {
                        if (jumpAnimation(actionQueue[actionIndex])) {
                            targetIndex = 40;
                        }
                    } else if (autoBattle || (unitStats[actionQueue[actionIndex] - 4][24] & -128) != 0) {
                        if (baseY > 10) {
                            unitStats[actionQueue[actionIndex] - 4][32] = 0;
                            targetIndex = 40;
                        }
                    } else if (performActionStep(unitStats[actionQueue[actionIndex] - 4][31])) {
                        unitStats[actionQueue[actionIndex] - 4][32] = 0;
                        targetIndex = 40;
                    }

                    ++baseY;
                    break;
                case 35:
                case 36: {
                    boolean hit = false;
                    boolean targetMissed = false;
                    ++animFrame;
                    int skill;
                    int enemyHitFrame;
                    int partyHitFrame;
                    if (currentIndex == 36) {
                        skill = unitStats[actionQueue[actionIndex] - 4][9];
                        enemyHitFrame = animFrame - (unitIndices.length << 1);
                        partyHitFrame = animFrame - 12;
                        if (Game.charRows[skill][1] == 2) {
                            targetMissed = costs[unitStats[actionQueue[actionIndex] - 4][31]] == 10000;
                        }

                        switch(skill) {
                            case 65:
                            case 75:
                                if (animFrame == 0) {
                                    animator.mode = animTable[animIndex][2];
                                    animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                }

                                if (animFrame == 37) {
                                    animator.mode = animTable[animIndex][2];
                                    animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                }
                                break;
                            default:
                                if (animFrame == 0) {
                                    animator.mode = animTable[animIndex][2];
                                    animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                                }
                        }
                    } else {
                        skill = actionPlans[actionQueue[actionIndex]][2];
                        enemyHitFrame = animFrame - 12;
                        partyHitFrame = animFrame - (unitIndices.length << 1);
                        if (Game.charRows[skill][1] == 2) {
                            targetMissed = counts[actionPlans[actionQueue[actionIndex]][1]] == 10000;
                        }
                    }

                    char effectId = Game.charRows[skill][6];
                    if (Game.charRows[skill][1] == 8 && (Game.charRows[skill][7] & 2) != 0) {
                        if (Game.minigame.checkHit(effectId, enemyHitFrame)) {
                            hit = true;
                        }
                    } else if (Game.charRows[skill][1] == '\u0001' && (Game.charRows[skill][7] & 2) != 0) {
                        if (Game.minigame.checkHit(effectId, partyHitFrame)) {
                            hit = true;
                        }
                    } else {
                        switch(skill) {
                            case 4:
                                if (animFrame > 20) {
                                    hit = true;
                                }
                                break;
                            case 6:
                            case 23:
                            case 39:
                            case 62:
                            case 65:
                            case 67:
                            case 77:
                            default:
                                if (Game.minigame.checkHit(effectId, animFrame)) {
                                    hit = true;
                                }
                                break;
                            case 55:
                            case 71:
                                if (animFrame >= 45) {
                                    needsRedraw = false;
                                    hit = true;
                                }
                                break;
                            case 64:
                                if (targetMissed) {
                                    if (Game.minigame.checkHit(7, animFrame)) {
                                        hit = true;
                                    }
                                } else if (Game.minigame.checkHit(effectId, animFrame)) {
                                    hit = true;
                                }
                                break;
                            case 87:
                                if (animFrame >= 30) {
                                    hit = true;
                                }
                        }
                    }

                    switch(skill) {
                        case 6:
                            if (animFrame == 24) {
                                drawHud(false);
                            } else if (animFrame == 32) {
                                drawHud(true);
                            }
                            break;
                        case 55:
                        case 71:
                            if (animFrame == 30) {
                                needsRedraw = true;
                            }
                            break;
                        case 62:
                            if (animFrame == 21) {
                                drawHud(false);
                            } else if (animFrame == 25) {
                                drawHud(true);
                            }
                            break;
                        case 63:
                            if (animFrame < 2) {
                                ++baseY;
                                animator.mode = animTable[animIndex][2];
                                animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                            }
                    }

                    switch(skill) {
                        case 3:
                        case 23:
                        case 71:
                            Game.minigame.mode = 2;
                            break;
                        case 7:
                        case 12:
                        case 15:
                        case 27:
                        case 32:
                        case 46:
                        case 51:
                        case 75:
                        case 76:
                        case 79:
                        case 85:
                        case 87:
                        case 89:
                        case 91:
                        case 92:
                        case 94:
                        default:
                            break;
                        case 21:
                        case 39:
                        case 93:
                            Game.minigame.mode = 1;
                            break;
                        case 59:
                            Game.minigame.mode = 3;
                    }

                    if (hit) {
                        targetIndex = 40;
                        byte singleType;
                        byte enemyWideType;
                        byte partyWideType;
                        byte singleSide;
                        int effectSkill;
                        int effectTarget;
                        if (currentIndex == 36) {
                            enemyWideType = 8;
                            partyWideType = 1;
                            singleType = 2;
                            singleSide = 2;
                            effectSkill = unitStats[actionQueue[actionIndex] - 4][9];
                            effectTarget = unitStats[actionQueue[actionIndex] - 4][31];
                        } else {
                            enemyWideType = 1;
                            partyWideType = 8;
                            singleType = 16;
                            singleSide = 0;
                            effectSkill = actionPlans[actionQueue[actionIndex]][2];
                            effectTarget = actionPlans[actionQueue[actionIndex]][1];
                        }

                        Game.enableGroup(1);
                        if (Game.charRows[effectSkill][1] == partyWideType) {
                            for(int i = 0; i < costs.length; ++i) {
                                applyItemEffect((byte)0, i, effectSkill);
                            }
                        } else if (Game.charRows[effectSkill][1] == enemyWideType) {
                            for(int i = 0; i < unitStats.length; ++i) {
                                applyItemEffect((byte)2, i, effectSkill);
                            }
                        } else if (Game.charRows[effectSkill][1] == 4) {
                            applyItemEffect((byte)singleSide, effectTarget, effectSkill);
                        } else if (Game.charRows[effectSkill][1] == singleType) {
                            applyItemEffect((byte)0, effectTarget, effectSkill);
                        } else {
                            applyItemEffect((byte)2, effectTarget, effectSkill);
                        }

                        needsRedraw = false;
                        animator.mode = animTable[animIndex][2];
                        animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
                    }
                    break;
                }
                case 38:
                    if (actionQueue[actionIndex] < 4) {
                        if (backOffAll()) {
                            targetIndex = 28;
                        }
                    } else if (updateWarning()) {
                        targetIndex = 40;
                    }
                    break;
                case 40: {
                    for(int i = 0; i < 13; ++i) {
                        for(int j = 0; j < dirtyCounts[i]; ++j) {
                            applyStatus(drops[i][j], i);
                        }

                        dirtyCounts[i] = 0;
                    }

                    for(int i = 0; i < costs.length; ++i) {
                        if (costs[i] != 0) {
                            damagePending = true;
                            break;
                        }
                    }

                    for(int i = 0; i < counts.length; ++i) {
                        if (counts[i] != 0) {
                            damagePending = true;
                            break;
                        }
                    }

                    if (shakeAnimation() || !damagePending) {
                        boolean enemyDown = false;
                        pendingDelay = 0;

                        for(int i = 0; i < counts.length; ++i) {
                            if (counts[i] != 10000) {
                                unitStats[i][23] = unitStats[i][23] - counts[i];
                            }

                            if (unitStats[i][23] >= unitStats[i][7]) {
                                unitStats[i][23] = unitStats[i][7];
                            }

                            if (unitStats[i][23] <= 0) {
                                unitStats[i][23] = 0;
                                applyStatus((byte)1, i + 4);
                                enemyDown = true;
                            }

                            counts[i] = 0;
                        }

                        if (enemyDown) {
                            buildItemList();
                            markAllDirty();
                        }

                        boolean partyChanged = false;

                        for(int i = 0; i < 4; ++i) {
                            if (costs[i] != 10000) {
                                Game.saveData.members[i].hp = (short) (Game.saveData.members[i].hp - costs[i]);
                                partyChanged = true;
                            }

                            if (Game.saveData.members[i].hp >= Game.saveData.members[i].maxHp) {
                                Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
                            }

                            if (Game.saveData.members[i].hp <= 0) {
                                Game.saveData.members[i].hp = 0;
                                applyStatus((byte)1, i);
                            }

                            costs[i] = 0;
                        }

                        if (partyChanged) {
                            fillStatusList();
                            markAllDirty();
                        }

                        if (actionQueue[actionIndex] < 4) {
                            int encounterType = glyphBytes[battleStep * 15] & 255;
                            if (encounterType == 3) {
                                if (updateIntro()) {
                                    targetIndex = 42;
                                }
                            } else {
                                targetIndex = 42;
                            }

                            actionPlans[actionQueue[actionIndex]][0] = 4;
                        } else {
                            unitStats[actionQueue[actionIndex] - 4][30] = -1;
                            unitStats[actionQueue[actionIndex] - 4][32] = 0;
                            if ((unitStats[actionQueue[actionIndex] - 4][24] & -128) != 0) {
                                int encounterType = glyphBytes[battleStep * 15] & 255;
                                if (encounterType == 3) {
                                    if (updateIntro()) {
                                        targetIndex = 42;
                                    }
                                } else {
                                    targetIndex = 42;
                                }
                            } else {
                                ++actionIndex;
                                if (actionIndex >= actionQueue.length) {
                                    targetIndex = 23;
                                } else {
                                    targetIndex = 8;
                                }
                            }
                        }

                        for(int i = 0; i < 4; ++i) {
                            switch(actionPlans[i][0]) {
                                case 0:
                                case 2:
                                    flags[i] = 3;
                                    break;
                                case 1:
                                    flags[i] = 9;
                                    break;
                                default:
                                    flags[i] = 0;
                                    break;
                                case 3:
                                    counterReady[i] = true;
                                    flags[i] = 6;
                            }
                        }
                    }

                    finishTurn();
                    break;
                }
                case 42:
                    if (updateWarning() && (actionQueue[actionIndex] >= 4 || retreatLunge(actionQueue[actionIndex]))) {
                        if (actionQueue[actionIndex] < 4) {
                            actionPlans[actionQueue[actionIndex]][0] = 4;
                        }

                        ++actionIndex;
                        if (actionIndex >= actionQueue.length) {
                            targetIndex = 23;
                        } else {
                            targetIndex = 8;
                        }

                        finishTurn();
                    }
                    break;
                default:
                    break;
            }
        } else {
            --delayTicks;
        }

        accumulateTime();
        return result;
    }
}

public final class Renderer extends Game implements Runnable {

    // Applies an item's effect to a party member, or to an enemy when bit 1 of mode is set.
    private static void applyItemEffect(byte mode, int unit, int item) {
        if ((mode & 2) != 0) {
            if (counts[unit] == 10000 || counts[unit] == 0) {
                return;
            }
        } else if (costs[unit] == 10000 || costs[unit] == 0) {
            return;
        }
        switch (Game.charRows[item][4]) {
            case '\u0003':
            case '\u0012':
                if ((mode & 2) != 0) {
                    applyStatus((byte) Game.charRows[item][2], unit + 4);
                    counts[unit] = 0;
                    break;
                }
                applyStatus((byte) Game.charRows[item][2], unit);
                if ((Game.charRows[item][2] & 1) != 0) {
                    Game.saveData.members[unit].hp = 0;
                    fillStatusList();
                }
                costs[unit] = 0;
                break;
            case '\u0004':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    if (unitStats[unit][25] <= 0) {
                        counts[unit] = 10000;
                        return;
                    }
                    unitStats[unit][25]--;
                    break;
                }
                costs[unit] = 0;
                if (scratch[unit][7] <= 0) {
                    costs[unit] = 10000;
                    return;
                }
                if (scratch[unit][7] >= 2) {
                    scratch[unit][7] = 1;
                    if ((counters[unit] & 0x100) != 0) {
                        counters[unit] &= 0x6ff;
                        if (hitTimers[unit] != 0) {
                            counters[unit] = hitTimers[unit] | counters[unit] & 6;
                            hitTimers[unit] = 0;
                        }
                    }
                    break;
                }
                scratch[unit][7] = 0;
                hitTimers[unit] = counters[unit] & ~6;
                counters[unit] = 0x200 | counters[unit] & 6;
                break;
            case '\u0005':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    if (unitStats[unit][8] <= 0) {
                        counts[unit] = 10000;
                        return;
                    }
                    unitStats[unit][8] -= Game.charRows[item][2];
                    if (unitStats[unit][8] <= 0) {
                        unitStats[unit][8] = 0;
                    }
                }
                break;
            case '\b':
                if ((mode & 2) == 0) {
                    removeStatus((byte) Game.charRows[item][2], unit);
                    if ((Game.charRows[item][2] & 1) == 0) {
                        costs[unit] = 0;
                        break;
                    }
                    if (item == 29) {
                        flags[unit] = 0;
                    }
                }
                break;
            case '\t':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    unitStats[unit][11] += Game.charRows[item][2];
                    if (unitStats[unit][11] >= 255) {
                        unitStats[unit][11] = 255;
                    }
                    break;
                }
                costs[unit] = 0;
                scratch[unit][1] += Game.charRows[item][2];
                if (scratch[unit][1] >= 255) {
                    scratch[unit][1] = 255;
                }
                counters[unit] = 1 | counters[unit] & 6;
                break;
            case '\n':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    unitStats[unit][21] |= Game.charRows[item][2];
                    break;
                }
                costs[unit] = 0;
                scratch[unit][6] |= Game.charRows[item][2];
                if (item == 7) {
                    counters[unit] = 8 | counters[unit] & 6;
                    break;
                }
                if (item == 11) {
                    counters[unit] = 0x10 | counters[unit] & 6;
                    break;
                }
                if (item == 15) {
                    counters[unit] = 0x20 | counters[unit] & 6;
                    break;
                }
                if (item == 27) {
                    counters[unit] = 0x40 | counters[unit] & 6;
                    break;
                }
                if (item == 31) {
                    counters[unit] = 0x80 | counters[unit] & 6;
                }
                break;
            case '\u000b':
                if ((mode & 2) == 0) {
                    costs[unit] = 0;
                    scratch[unit][3] += Game.charRows[item][2];
                    if (scratch[unit][3] > 255) {
                        scratch[unit][3] = 255;
                    }
                    scratch[unit][2] += Game.charRows[item][8];
                    if (scratch[unit][2] > 255) {
                        scratch[unit][2] = 255;
                    }
                }
                break;
            case '\f':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    if (unitStats[unit][25] >= 2) {
                        counts[unit] = 10000;
                        return;
                    }
                    unitStats[unit][25]++;
                    break;
                }
                costs[unit] = 0;
                if (scratch[unit][7] >= 2) {
                    costs[unit] = 10000;
                    return;
                }
                if (scratch[unit][7] <= 0) {
                    scratch[unit][7] = 1;
                    if ((counters[unit] & 0x200) != 0) {
                        counters[unit] &= 0x5ff;
                        if (hitTimers[unit] != 0) {
                            counters[unit] = hitTimers[unit] | counters[unit] & 6;
                            hitTimers[unit] = 0;
                        }
                    }
                    break;
                }
                scratch[unit][7] = 2;
                hitTimers[unit] = counters[unit] & ~6;
                counters[unit] = 0x100 | counters[unit] & 6;
                break;
            case '\r':
                if ((mode & 2) == 0) {
                    costs[unit] = 0;
                    scratch[unit][3] += Game.charRows[item][2];
                    if (scratch[unit][3] >= 255) {
                        scratch[unit][3] = 255;
                    }
                }
                break;
            case '\u000e':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    unitStats[unit][10] -= Game.charRows[item][2];
                    if (unitStats[unit][10] <= 0) {
                        unitStats[unit][10] = 0;
                    }
                    break;
                }
                costs[unit] = 0;
                scratch[unit][0] -= Game.charRows[item][2];
                if (scratch[unit][0] <= 0) {
                    scratch[unit][0] = 0;
                }
                break;
            case '\u000f':
                if ((mode & 2) != 0) {
                    unitStats[unit][24] = 0;
                    for (int i = 0; i < cellData[unit + 4].length; i++) {
                        cellData[unit + 4][i] = 0;
                    }
                    break;
                }
                Game.saveData.members[unit].status = 0;
                for (int i = 0; i < cellData[unit].length; i++) {
                    cellData[unit][i] = 0;
                }
                break;
            case '\u0010':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    unitStats[unit][10] += Game.charRows[item][2];
                    if (unitStats[unit][10] >= 255) {
                        unitStats[unit][10] = 255;
                    }
                    break;
                }
                costs[unit] = 0;
                scratch[unit][0] += Game.charRows[item][2];
                if (scratch[unit][0] >= 255) {
                    scratch[unit][0] = 255;
                }
                if (item == 4) {
                    counters[unit] |= 2;
                    break;
                }
                counters[unit] |= 4;
                break;
            case '\u0011':
                if ((mode & 2) != 0) {
                    counts[unit] = 0;
                    unitStats[unit][21] = 0;
                    break;
                }
                costs[unit] = 0;
                scratch[unit][6] = 0;
                counters[unit] = 0x400 | counters[unit] & 6;
                hitTimers[unit] = 0;
                break;
            default:
                break;
        }
        if ((mode & 2) == 0) {
            drawStatusIcons(unit);
        }
    }

    private static void selectNextSlot(boolean next) {
        if (next) {
            lastAction = -1;
            for(int i = activeSlot + 1;i < 4;++i) {
                if ((Game.saveData.members[i].status & 51) == 0) {
                    lastAction = i;
                    return;
                }
            }
        } else {
            lastAction = -2;
            for(int i = activeSlot - 1;i >= 0;--i) {
                if ((Game.saveData.members[i].status & 51) == 0) {
                    lastAction = i;
                    return;
                }
            }
        }
    }

    private static boolean advanceLunge(int unit) {
        flags[unit] = 4;
        if (slotOffsetX[unit] == 24) {
            flags[unit] = 0;
            animFrames[unit] = 0;
            return true;
        } else {
            ++animFrames[unit];
            slotOffsetX[unit] += 6;
            if (slotOffsetX[unit] >= 24) {
                slotOffsetX[unit] = 24;
            }

            return false;
        }
    }

    private static boolean retreatLunge(int unit) {
        flags[unit] = 5;
        if (slotOffsetX[unit] <= 0) {
            animFrames[unit] = 0;
            flags[unit] = 0;
            return true;
        } else {
            ++animFrames[unit];
            slotOffsetX[unit] -= 6;
            return false;
        }
    }

    private static boolean waitTurn(int unit) {
        int tmp_framecount = animFrame2 - 10;
        flags[unit] = 10;
        if (tmp_framecount > 0) {
            animFrames[unit] = 0;
            return true;
        } else {
            ++animFrames[unit];
            return false;
        }
    }

    private static boolean backOffAll() {
        boolean isDone = true;

        for(int i = 0; i < 4; ++i) {
            if ((Game.saveData.members[i].status & 3) == 0) {
                ++animFrames[i];
                flags[i] = 5;
                slotOffsetX[i] -= 12;
                if (270 + i * 5 - slotOffsetX[i] <= 320) {
                    isDone = false;
                }
            }
        }

        return isDone;
    }

    private static boolean performActionStep(int unit) {
        counterReady[unit] = false;
        flags[unit] = 7;
        if (animFrames[unit] == 0) {
            DataReader.playSound(132);
            --slotOffsetX[unit];
        }

        if (animFrames[unit] == 2) {
            slotOffsetX[unit] += 2;
        }

        if (animFrames[unit] == 3) {
            --slotOffsetX[unit];
        }

        if (animFrames[unit] >= 8) {
            animFrames[unit] = 0;
            if (actionPlans[unit][0] != 0 && actionPlans[unit][0] != 2) {
                if (actionPlans[unit][0] == 1) {
                    flags[unit] = 9;
                } else if (actionPlans[unit][0] == 3) {
                    counterReady[unit] = true;
                    flags[unit] = 6;
                } else {
                    flags[unit] = 0;
                }
            } else {
                flags[unit] = 3;
            }

            return true;
        } else {
            ++animFrames[unit];
            return false;
        }
    }

    private static boolean jumpAnimation(int idx) {
        flags[idx] = 8;
        int[][] jumps = new int[][]{{0, 0}, {6, 2}, {6, 1}, {6, -1}, {6, -2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        if (animFrames[idx] > 9) {
            animFrames[idx] = 0;
            return true;
        } else {
            slotOffsetX[idx] += jumps[animFrames[idx]][0];
            slotOffsetY[idx] += jumps[animFrames[idx]][1];
            ++animFrames[idx];
            return false;
        }
    }

    private static boolean shakeAnimation() {
        if (lastTick2 == 7) {
            lastTick2 = 0;
            return true;
        } else {
            if (lastTick2 != 1 && lastTick2 != 3) {
                if (lastTick2 == 2) {
                    menuPage += 4;
                } else {
                    menuPage = 0;
                }
            } else {
                menuPage = 8;
            }

            ++lastTick2;
            return false;
        }
    }

    public final boolean isRunning() {
        if (currentIndex != 28) {
            return true;
        } else {
            return false;
        }
    }

    private static int rangeOf(Sprite spr) {
        return spr.frameHeight(0) - spr.anchorY(0);
    }

    public final void syncIndex() {
        if (currentIndex != targetIndex) {
            if (targetIndex != 19) {
                pendingCount = -1;
            }

            if (currentIndex == 1) {
                hidePanel(frameSprite);
                Game.setHudBadges(149, 150);
            }

            if (currentIndex == 6) {
                Game.setHudBadges(-2, -2);
            }

            if (currentIndex == 3) {
                hidePanel(actionMenu);
            }

            if (currentIndex == 4) {
                hidePanel(helpMenu);
                hidePanel(listMenu);
            }

            if (targetIndex == 28) {
                resetPanels();
            }

            if (targetIndex == 1) {
                bringToFront(frameSprite);
                frameSprite.selectIndex(lastChoices[activeSlot][0]);
                for(maxUnitIndex = 0;maxUnitIndex < 4 && (Game.saveData.members[maxUnitIndex].status & 3) != 0;++maxUnitIndex) {
                    ;
                }

                if (activeSlot <= maxUnitIndex) {
                    Game.setHudBadges(149, -1);
                } else {
                    Game.setHudBadges(149, 150);
                }
            }

            if (targetIndex == 3) {
                frameSprite.ready = false;
                bringToFront(actionMenu);
                actionMenu.selectIndex(lastChoices[activeSlot][1]);
            }

            if (targetIndex == 4) {
                frameSprite.ready = false;
                if (lastChoices[activeSlot][1] >= 0) {
                    bringToFront(helpMenu);
                    helpMenu.selectIndex(lastChoices[activeSlot][1]);
                } else {
                    bringToFront(listMenu);
                    listMenu.selectIndex(100 + lastChoices[activeSlot][1]);
                }
            }
        }

        super.syncIndex();
    }

    // Loads the battle tables from the resource pack.
    public Renderer() {
        short[] unusedDefaults = {-1, -1, -1, -1};
        damageLog = new int[4];
        lastIndex = -1;
        DataReader.open("cp", Game.frameTable);
        byte[] actionData;
        int actionCount = DataReader.readShort(actionData = DataReader.readEntry(15), 0);
        int actionPos = 2;
        actionTable = new short[actionCount][22];
        for (int row = 0; row < actionCount; row++) {
            actionTable[row][0] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][1] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][2] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][3] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][4] = (short) DataReader.readShort(actionData, actionPos);
            actionPos += 2;
            actionTable[row][5] = (short) DataReader.readShort(actionData, actionPos);
            actionPos += 2;
            actionTable[row][6] = (short) DataReader.readShort(actionData, actionPos);
            actionPos += 2;
            actionTable[row][7] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][8] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][9] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][10] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][11] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][12] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][13] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][14] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][15] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][16] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][17] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][18] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][19] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][20] = (short) (actionData[actionPos++] & 0xff);
            actionTable[row][21] = (short) (actionData[actionPos++] & 0xff);
        }
        byte[] enemyData;
        int enemyCount = DataReader.readShort(enemyData = DataReader.readEntry(16), 0);
        int enemyPos = 2;
        enemyStats = new short[enemyCount][16];
        for (int row = 0; row < enemyCount; row++) {
            enemyStats[row][0] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][1] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][2] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][3] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][4] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][5] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][6] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][7] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][8] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][9] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][10] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][11] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][12] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][13] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][14] = (short) (enemyData[enemyPos++] & 0xff);
            enemyStats[row][15] = (short) (enemyData[enemyPos++] & 0xff);
        }
        byte[] levelData = DataReader.readEntry(4);
        int levelPos = 0;
        levelTable = new byte[6][49][14];
        for (int table = 0; table < 6; table++) {
            for (int level = 0; level < 49; level++) {
                for (int stat = 0; stat < 14; stat++) {
                    levelTable[table][level][stat] = levelData[levelPos++];
                }
            }
        }
        byte[] growthData = DataReader.readEntry(20);
        int growthPos = 0;
        growthTable = new byte[12][2];
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 2; col++) {
                growthTable[row][col] = growthData[growthPos++];
            }
        }
        byte[] encounterData = DataReader.readEntry(21);
        int encounterPos = 0;
        encounterGroups = new byte[5][];
        encounterWeights = new byte[5][0];
        for (int group = 0; group < 5; group++) {
            byte size = encounterData[encounterPos++];
            encounterGroups[group] = new byte[size];
            encounterWeights[group] = new byte[size];
            for (int member = 0; member < size; member++) {
                encounterGroups[group][member] = encounterData[encounterPos++];
                encounterWeights[group][member] = encounterData[encounterPos++];
            }
        }
        byte[] animData;
        int animCount = DataReader.readShort(animData = DataReader.readEntry(22), 0);
        int animPos = 2;
        animTable = new byte[animCount][3];
        for (int row = 0; row < animCount; row++) {
            for (int col = 0; col < 3; col++) {
                animTable[row][col] = animData[animPos++];
            }
        }
        byte[] expData;
        int expCount = DataReader.readShort(expData = DataReader.readEntry(23), 0);
        int expPos = 2;
        expTable = new int[expCount];
        for (int level = 0; level < expCount; level++) {
            expTable[level] = DataReader.readInt(expData, expPos);
            expPos += 4;
        }
        animFrames = new byte[4];
        slotOffsetX = new short[4];
        slotOffsetY = new byte[4];
        counterReady = new boolean[4];
        actionPlans = new int[4][3];
        cellData = new byte[13][8];
        drops = new byte[13][8];
        dirtyCounts = new byte[13];
        scratch = new int[4][8];
        counters = new int[4];
        hitTimers = new int[4];
        DataReader.close();
    }

    public final void setViewport(int val1, int val2) {
        animIndex = val1;
        lastCount = val2;
        Game.pageIndex = 0;
        actionReady = false;
        battleOver = false;
    }

}

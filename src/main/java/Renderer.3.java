public final class Renderer extends Game implements Runnable {

    private boolean stepState() {
        switch (Game.pageIndex) {
            case 0:
                BattleMenu.releaseResources();
                BattleMenu.clearImages();
                Game.updateSlots(0);
                System.gc();
                DataReader.freeEntry(0);
                Game.pageIndex = 1;
                break;

            case 1:
                if (animIndex != lastIndex || animator == null) {
                    DataReader.open("bg", Game.wrapLimitTable);
                    animator = Game.getEntity(60, 0 + 2 * animTable[animIndex][0], 1 + 2 * animTable[animIndex][0]);
                    DataReader.close();
                    lastIndex = animIndex;
                }

                soundId = 160;
                DataReader.lock.setColor(0);
                animator.mode = animTable[animIndex][2];
                DataReader.lock.setClip(0, 0, DataReader.screenImage.getWidth(), DataReader.screenImage.getHeight());
                DataReader.lock.fillRect(0, 0, DataReader.screenImage.getWidth(), DataReader.screenImage.getHeight());
                animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);

                int row;
                int col;
                for (row = 0; row < cellData.length; ++row) {
                    for (col = 0; col < cellData[row].length; ++col) {
                        cellData[row][col] = 0;
                    }
                }

                for (row = 0; row < 4; ++row) {
                    slotOffsetX[row] = 0;
                    slotOffsetY[row] = 0;
                    counterReady[row] = false;
                    counters[row] = 0;
                    hitTimers[row] = 0;
                    drawStatusIcons(row);
                    flags[row] = 0;

                    // Re-apply every status bit the member still carries
                    for (col = 0; col < 8; ++col) {
                        byte bit = (byte) (1 << col);
                        if ((Game.saveData.members[row].status & bit) != 0) {
                            applyStatus(bit, row);
                        }
                    }
                }

                refreshFlags();
                actionReady = true;
                Game.pageIndex = 2;
                break;

            case 2:
                counter = 0;
                setupBattle(lastCount);
                pendingStats = new int[4][6];
                costs = new int[4];
                counts = new int[unitStats.length];
                actionQueue = new int[unitStats.length + 4];

                for (row = 0; row < unitStats.length; ++row) {
                    if (unitStats[row][26] == 1) {
                        int unitId = unitStats[row][0];
                        unitStats[row][3] = actionTable[unitId][0];
                        unitStats[row][5] = actionTable[unitId][4];
                        unitStats[row][6] = actionTable[unitId][5];
                        unitStats[row][7] = actionTable[unitId][6];
                        unitStats[row][8] = actionTable[unitId][7];
                        unitStats[row][9] = actionTable[unitId][8];
                        unitStats[row][10] = actionTable[unitId][9];
                        unitStats[row][11] = actionTable[unitId][10];
                        unitStats[row][12] = actionTable[unitId][11];
                        unitStats[row][13] = actionTable[unitId][12];
                        unitStats[row][14] = actionTable[unitId][13];
                        unitStats[row][15] = actionTable[unitId][14];
                        unitStats[row][16] = actionTable[unitId][15];
                        unitStats[row][17] = actionTable[unitId][16];
                        unitStats[row][18] = actionTable[unitId][17];
                        unitStats[row][19] = actionTable[unitId][18];
                        unitStats[row][20] = actionTable[unitId][19];
                        unitStats[row][21] = actionTable[unitId][20];
                        unitStats[row][22] = actionTable[unitId][21];
                        unitStats[row][23] = unitStats[row][7];
                        unitStats[row][25] = 1;

                        for (col = 0; col < 4; ++col) {
                            if (unitId == (255 & glyphBytes[battleStep * 15 + 3 + col * 3])) {
                                unitStats[row][37] = col;
                                Sprite sprite;
                                unitStats[row][38] = (sprite = slots[col]).frameWidth(0) - sprite.anchorX(0);
                                unitStats[row][33] = rangeOf(slots[col]);
                                unitStats[row][34] = slots[col].imageData.width;
                                unitStats[row][35] = slots[col].imageData.height;
                                break;
                            }
                        }
                    } else {
                        applyStatus((byte) 1, row + 4);
                    }
                }

                Game.pageIndex = 3;
                battleOver = true;
                break;

            case 3:
                for (row = 0; row < 4; ++row) {
                    scratch[row][2] = 0;
                    scratch[row][1] = 0;
                    scratch[row][0] = Game.getEquipCost(row);
                    scratch[row][6] = Game.getElement(row);
                    scratch[row][4] = Game.saveData.members[row].magicBase;
                    scratch[row][3] = 0;
                    scratch[row][5] = 0;
                    scratch[row][7] = 1;
                }

                currentIndex = 0;
                autoMode = false;
                heroesSkipped = false;
                // Initiative roll from the lead member's stats, reduced by the encounter's own value
                if ((255 & glyphBytes[battleStep * 15 + 1]) != 1) {
                    int roll;
                    if ((roll = (roll = 2 * ((Game.saveData.members[0].attack + Game.saveData.members[0].resist) / 8) + (random.nextInt() >>> 1) % (100 - (Game.saveData.members[0].attack + Game.saveData.members[0].resist) / 8)) - (255 & glyphBytes[battleStep * 15 + 2])) >= 90) {
                        autoMode = true;
                    } else if (roll <= 10) {
                        heroesSkipped = true;
                    }
                }

                Game.pageIndex = 4;
                break;

            case 4:
                Game.pageIndex = 100;
                break;

            case 100:
                Game.useKey(0, 15);
                targetIndex = 0;
                currentIndex = 0;
                Renderer self = this;
                resetPanels();
                (bannerSprite = new Menu()).setContent(0, 145, 160, 58, true, null, null);
                bannerSprite.cellImages = new byte[4][];
                bannerSprite.secondaryImages = new byte[4][];
                bannerSprite.columnCount = 1;
                bannerSprite.visibleRows = 4;
                bannerSprite.scrollable = false;
                buildItemList();
                self.addPanel(bannerSprite);
                (iconSprite2 = new Menu()).setContent(160, 145, 160, 58, true, null, null);
                iconSprite2.visibleRows = 4;
                iconSprite2.columnCount = 1;
                iconSprite2.cellImages = new byte[4][];
                iconSprite2.secondaryImages = new byte[4][];
                iconSprite2.cellBackgrounds = new int[4];
                iconSprite2.scrollable = false;
                fillStatusList();
                self.addPanel(iconSprite2);
                frameSprite = new Menu();
                byte[][] options;
                (options = new byte[4][])[0] = DataReader.loadString(13);
                options[1] = DataReader.loadString(50);
                options[2] = DataReader.loadString(49);
                options[3] = DataReader.loadString(14);
                frameSprite.setContent(80, 145, 80, 58, true, options, null);
                frameSprite.visibleRows = 4;
                frameSprite.layoutCells(true);
                frameSprite.computeColumnOffsets();
                frameSprite.focusable = true;
                frameSprite.ready = false;
                self.addPanel(frameSprite);

                for (int option = 0; option < 4; ++option) {
                    frameSprite.setStateIndex(option + 6);
                    frameSprite.selectIndex(0);
                    frameSprite.saveState();
                }

                (actionMenu = new Menu()).setContent(0, 145, 320, 58, true, null, null);
                actionMenu.rowHeaders = new byte[8][];
                actionMenu.cellImages = new byte[24][];
                actionMenu.icons = new int[24];
                actionMenu.cellBackgrounds = new int[24];
                actionMenu.focusable = true;
                actionMenu.rowHeaderWidth = 40;
                actionMenu.visibleRows = 4;
                actionMenu.columnCount = 3;
                actionMenu.ready = false;
                self.addPanel(actionMenu);
                (helpMenu = new Menu()).setContent(0, 145, 320, 58, true, null, null);
                helpMenu.cellImages = new byte[86][];
                helpMenu.secondaryImages = new byte[86][];
                helpMenu.icons = new int[86];
                helpMenu.cellBackgrounds = new int[86];
                helpMenu.focusable = true;
                helpMenu.visibleRows = 4;
                helpMenu.columnCount = 2;
                helpMenu.ready = false;
                helpMenu.hasPrev = true;
                self.addPanel(helpMenu);
                (listMenu = new Menu()).setContent(0, 145, 320, 58, true, null, null);
                listMenu.cellImages = new byte[self.itemIds.length][];
                listMenu.icons = new int[self.itemIds.length];
                listMenu.focusable = true;
                listMenu.visibleRows = 4;
                listMenu.columnCount = 1;
                listMenu.ready = false;
                listMenu.hasNext = true;
                self.addPanel(listMenu);
                self.pendingCount = -1;
                borderHeight = 0;
                dirtyFlag2 = false;
                maxUnitIndex = 0;
                return true;
        }

        return false;
    }

    private static void setupBattle(int battle) {
        int count = 0;
        battleStep = battle;
        int idx;
        int n;
        battleType = glyphBytes[battle * 15] & 255;
        unitIndices = encounterGroups[glyphBytes[battleStep * 15] & 255];
        int main_idx;
        switch (battleType) {
            case 0:
                unitStats = new int[9][39];

                for (idx = 0; idx < 9; ++idx) {
                    unitStats[idx][26] = 0;
                }

                for (idx = 0; idx < 4; ++idx) {
                    if ((glyphBytes[battle * 15 + 3 + idx * 3] & 255) != 255) {
                        for (n = (random.nextInt() >>> 1) % ((glyphBytes[battle * 15 + 3 + idx * 3 + 2] & 255) - (glyphBytes[battle * 15 + 3 + idx * 3 + 1] & 255) + 1) + (glyphBytes[battle * 15 + 3 + idx * 3 + 1] & 255); n > 0 && count < 9; ++count) {
                            unitStats[count][26] = 1;
                            unitStats[count][0] = glyphBytes[battle * 15 + 3 + idx * 3] & 255;
                            unitStats[count][1] = 0 + slotLayout[count][0];
                            unitStats[count][2] = slotLayout[count][1];
                            --n;
                        }
                    }
                }

                break;

            case 1:
                unitStats = new int[8][39];

                for (idx = 0; idx < 8; ++idx) {
                    unitStats[idx][26] = 0;
                }

                main_idx = 2;
                int small_idx = 0;

                for (int slotIdx = 0; slotIdx < 4; ++slotIdx) {
                    if ((glyphBytes[battle * 15 + 3 + slotIdx * 3] & 255) != 255) {
                        n = (random.nextInt() >>> 1) % ((glyphBytes[battle * 15 + 3 + slotIdx * 3 + 2] & 255) - (glyphBytes[battle * 15 + 3 + slotIdx * 3 + 1] & 255) + 1) + (glyphBytes[battle * 15 + 3 + slotIdx * 3 + 1] & 255);
                        if (actionTable[(glyphBytes[battle * 15 + 3 + slotIdx * 3] & 255)][1] == 0) {
                            while (n > 0 && main_idx < 8) {
                                unitStats[main_idx][26] = 1;
                                unitStats[main_idx][0] = glyphBytes[battle * 15 + 3 + slotIdx * 3] & 255;
                                unitStats[main_idx][1] = 0 + cellSizes[main_idx][0];
                                unitStats[main_idx][2] = cellSizes[main_idx][1];
                                --n;
                                ++main_idx;
                            }
                        } else {
                            while (n > 0 && small_idx < 2) {
                                unitStats[small_idx][26] = 1;
                                unitStats[small_idx][0] = glyphBytes[battle * 15 + 3 + slotIdx * 3] & 255;
                                unitStats[small_idx][1] = 0 + cellSizes[small_idx][0];
                                unitStats[small_idx][2] = cellSizes[small_idx][1];
                                --n;
                                ++small_idx;
                            }
                        }
                    }
                }

                break;

            case 2:
                unitStats = new int[4][39];

                for (idx = 0; idx < 4; ++idx) {
                    unitStats[idx][26] = 0;
                }

                for (idx = 0; idx < 4; ++idx) {
                    if ((glyphBytes[battle * 15 + 3 + idx * 3] & 255) != 255) {
                        for (n = (random.nextInt() >>> 1) % ((glyphBytes[battle * 15 + 3 + idx * 3 + 2] & 255) - (glyphBytes[battle * 15 + 3 + idx * 3 + 1] & 255) + 1) + (glyphBytes[battle * 15 + 3 + idx * 3 + 1] & 255); n > 0 && count < 4; ++count) {
                            unitStats[count][26] = 1;
                            unitStats[count][0] = glyphBytes[battle * 15 + 3 + idx * 3] & 255;
                            unitStats[count][1] = 0 + gridLayout[count][0];
                            unitStats[count][2] = gridLayout[count][1];
                            --n;
                        }
                    }
                }

                break;

            case 3:
                unitStats = new int[1][39];
                unitStats[0][26] = 1;
                unitStats[0][0] = glyphBytes[battle * 15 + 3] & 255;
                unitStats[0][1] = 5;
                unitStats[0][2] = 14;
                break;

            case 4:
                unitStats = new int[1][39];
                unitStats[0][26] = 1;
                unitStats[0][0] = glyphBytes[battle * 15 + 3] & 255;
                unitStats[0][1] = 35;
                unitStats[0][2] = 30;
        }

        for (idx = 0; idx < unitStats.length; ++idx) {
            unitStats[idx][2] -= 12;
        }

        System.gc();
        DataReader.open("ms", Game.rowOffsetTable);
        DataReader.freeEntry(14);
        n = 0;
        Game.releaseCharacters();

        // Load the sprite and name of each enemy kind, packing their image data one after another
        for (main_idx = 0; main_idx < 4; ++main_idx) {
            if ((idx = glyphBytes[battle * 15 + 3 + main_idx * 3] & 255) != 255) {
                entities[main_idx + 61].imageData.buffer = Game.recordBuffer;
                entities[main_idx + 61].imageData.offset = n;
                slots[main_idx] = Game.getEntity(main_idx + 61, 0 + 2 * actionTable[idx][2], 1 + 2 * actionTable[idx][2]);
                labelBytes[main_idx] = DataReader.loadString(idx + 1129);
                n += entities[main_idx + 61].imageData.size;
            }
        }

        DataReader.unloadTextPage(14);
        DataReader.close();
    }

    private static void buildItemList() {
        int[][] groups = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};

        // Count the units of each kind, skipping those with bit 0 of column 24 set
        for (int unit = 0; unit < unitStats.length; ++unit) {
            if ((unitStats[unit][24] & 1) == 0) {
                for (int group = 0; group < 4; ++group) {
                    if (groups[group][0] == unitStats[unit][0]) {
                        ++groups[group][1];
                        break;
                    }

                    if (groups[group][0] == -1) {
                        groups[group][0] = unitStats[unit][0];
                        ++groups[group][1];
                        break;
                    }
                }
            }
        }

        int line = 0;

        for (int group = 0; group < 4; ++group) {
            if (groups[group][0] != -1) {
                for (int unit = 0; unit < unitStats.length; ++unit) {
                    if (groups[group][0] == unitStats[unit][0]) {
                        byte[] label;
                        // A name too wide for one line is split at its last zero byte
                        if (DataReader.measureText(label = labelBytes[unitStats[unit][37]]) + DataReader.measureText(DataReader.toBytes(" " + groups[group][1])) > 150) {
                            int split;
                            for (split = label.length - 1; split > 0 && label[split] != 0; --split) {
                            }

                            if (split == 0) {
                                bannerSprite.cellImages[line] = label;
                                bannerSprite.secondaryImages[line] = DataReader.toBytes("");
                                ++line;
                            } else {
                                bannerSprite.cellImages[line] = new byte[split];

                                for (int pos = 0; pos < split; ++pos) {
                                    bannerSprite.cellImages[line][pos] = label[pos];
                                }

                                bannerSprite.secondaryImages[line] = DataReader.toBytes("");
                                ++line;
                                int start = split + 1;
                                bannerSprite.cellImages[line] = new byte[label.length - start];

                                for (int pos = start; pos < label.length; ++pos) {
                                    bannerSprite.cellImages[line][pos - start] = label[pos];
                                }
                            }

                            bannerSprite.secondaryImages[line] = DataReader.toBytes("" + groups[group][1]);
                        } else {
                            bannerSprite.cellImages[line] = label;
                            bannerSprite.secondaryImages[line] = DataReader.toBytes("" + groups[group][1]);
                        }

                        ++line;
                        break;
                    }
                }
            }
        }

        while (line < 4) {
            bannerSprite.cellImages[line] = DataReader.toBytes("");
            bannerSprite.secondaryImages[line] = DataReader.toBytes("");
            ++line;
        }

        DataReader.unloadTextPage(14);
        bannerSprite.layoutCells(true);
        bannerSprite.contentLeft = 5;
    }

    private static void fillStatusList() {
        for (int member = 0; member < 4; ++member) {
            if (Game.saveData.members[member].hp == 0) {
                iconSprite2.cellBackgrounds[member] = 3;
            } else if (Game.saveData.members[member].hp <= Game.saveData.members[member].maxHp / 10) {
                iconSprite2.cellBackgrounds[member] = 1;
            } else {
                iconSprite2.cellBackgrounds[member] = 0;
            }

            iconSprite2.cellImages[member] = Game.saveData.members[member].portraitId;
            iconSprite2.secondaryImages[member] = DataReader.toBytes(Game.saveData.members[member].hp + "/" + Game.saveData.members[member].maxHp);
        }

        iconSprite2.layoutCells(true);
        iconSprite2.contentLeft = 5;
        iconSprite2.colored = true;
    }

    private void fillSkillList() {
        int item = 0;

        for (int level = 0; level < 8; ++level) {
            actionMenu.rowHeaders[level] = DataReader.toBytes("L" + (level + 1) + " " + Game.saveData.members[activeSlot].skillUses[level] + "/" + Game.saveData.members[activeSlot].skillMaxUses[level]);

            for (int slot = 0; slot < 3; ++slot) {
                byte skill = Game.saveData.members[activeSlot].itemSlots[level][slot];
                if (charRows[skill][0] != '\u0001' && (Game.saveData.members[activeSlot].status & 64) == 0 && Game.saveData.members[activeSlot].skillUses[level] != 0) {
                    actionMenu.cellBackgrounds[item] = 0;
                } else {
                    actionMenu.cellBackgrounds[item] = 1;
                }

                actionMenu.cellImages[item] = DataReader.loadString(575 + (skill << 1));
                if (skill > 0 && skill < 33) {
                    actionMenu.icons[item] = 13;
                } else if (skill >= 33) {
                    actionMenu.icons[item] = 14;
                } else {
                    actionMenu.icons[item] = -1;
                }

                ++item;
            }
        }

        actionMenu.visibleRows = 0;
        actionMenu.layoutCells(true);
        pendingCount = -1;
    }
}

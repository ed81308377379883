/*
 * Runs the core of a turn-based battle. Static tables hold the shared state: status lists per slot
 * in cellData (heroes in rows 0–3, enemies from row 4), enemy stat rows in unitStats, and a plan
 * per unit in actionPlans. shuffleOrder builds a random turn order in actionQueue, and
 * runCurrentAction carries out the plan of the unit at actionIndex, writing results into counts
 * and costs. applyStatus and removeStatus keep the status lists and the combined flag words in
 * step. finishTurn detects defeat or victory and builds the reward text, and applyPendingStats
 * later commits the level-up gains it gathered.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer extends Game implements Runnable {
    private static Sprite currentEntity;
    private static Sprite cursorSprite2;
    private static int animFrame;

    private short phase;
    /**
     * Filled by computeDamage; index 0 is read as the amount dealt and index 1 as the value copied
     * into pendingDelay, where 0 makes the target's counts entry 10000 instead.
     */
    private static int[] attackResult = {0, 0, 0};

    private int[] itemIds = new int[5];

    private static int animFrame2;
    private static int baseY;
    private static int[][] scratch = new int[4][8];

    private static int frameCounter = 0;
    private static int battleStep;
    private static Sprite animator;
    private static int animIndex;
    private static int lastIndex;

    private int lastCount;
    private static Sprite[] slots = new Sprite[4];
    private static byte[][] labelBytes = new byte[4][];
    /**
     * One row per unit: column 0 is the action kind, 1 the target index and 2 the skill or item
     * value; kinds 0–2 are run by runCurrentAction.
     */
    private static int[][] actionPlans;
    private int[] damageLog;

    private static int activeUnit;
    private static int delayTicks;
    private static int actionType;
    private static int battleState;
    private static byte[] animFrames;

    private static byte[] flags = {0, 0, 0, 0};
    /**
     * Eight status bytes per slot, kept packed toward one end with 0 marking an empty entry; enemy
     * rows sit at their slot number, which is four more than their unitStats row.
     */
    private static byte[][] cellData;
    private static byte[][] drops;
    private static byte[] dirtyCounts;
    private static int[] counters;

    private static short[] slotOffsetX;
    private static byte[] slotOffsetY;
    private static boolean[] counterReady;

    private static int activeSlot = 0;
    private static int counter = 0;
    private static int lastAction = 0;
    private static int pendingDelay;
    private static int menuPage = 0;
    private static int lastTick2 = 0;
    private static int[] costs;
    private static int[] counts;
    /**
     * Per-hero gains gathered by finishTurn during level-ups: column 0 is added to maxHp, columns
     * 1–5 to speed, attack and defenseBase, defense, magic and resist.
     */
    private static int[][] pendingStats;
    private static int[][] lastChoices = new int[4][2];

    public static int[] actionQueue;

    public static int actionIndex;
    private static boolean autoMode;
    private static boolean heroesSkipped;

    public static Graphics canvasGraphics;

    private static short[][] actionTable;
    /**
     * Enemy rows as read here: column 24 is the combined status flags, 26 equal to 1 marks a unit
     * still in the fight, 5 and 6 feed the reward totals, and 32 counts uses for consumeCharge.
     */
    private static int[][] unitStats;
    private static byte[][] introFrames;
    private static int eventCount;
    private static int borderHeight;
    private boolean autoBattle;
    private static Menu bannerSprite;
    private static Menu iconSprite2;
    private static Menu frameSprite;
    private static Menu actionMenu;
    private static Menu helpMenu;
    private static Menu listMenu;
    private int pendingCount;

    private static int soundId;
    private static int[] hitTimers;
    private static byte[][] growthTable;
    private static byte[][][] levelTable;
    private static short[][] enemyStats;

    private static int battleType;
    private static byte[][] encounterGroups;
    private static byte[] unitIndices;
    private static byte[][] encounterWeights;
    private static int[] availableIds;

    private static byte[][] slotLayout = {{10, 58}, {10, 16}, {10, 100}, {46, 58}, {46, 16}, {46, 100}, {82, 58}, {82, 16}, {82, 100}};

    private static byte[][] cellSizes = {{5, 12}, {5, 76}, {60, 58}, {60, 16}, {60, 100}, {95, 58}, {95, 16}, {95, 100}};

    private static byte[][] gridLayout = {{10, 12}, {10, 76}, {60, 12}, {60, 76}};

    private boolean needsRedraw;

    private static byte[][] animTable;

    private static int[] expTable;
    public boolean actionReady;
    public boolean battleOver;
    private static int maxUnitIndex;
    public static int lastKey;


    private static int lastBase;
    private static boolean active2;

    private static int loadType;

    private static int loadId;

    private static boolean dirtyFlag2;

    private static Object lock = new Object();
    private static Object dataLock = new Object();

    public final void onShow() {
        Game.releaseTiles();
        Game.releaseCharacters();
        // Entity 23 is released only when it is the current minigame, so a minigame held elsewhere
        // is left alone.
        if (Game.minigame != null && Game.minigame == Game.entities[23]) {
            Game.releaseEntity(23);
            Game.minigame = null;
        }
        currentEntity = null;
        cursorSprite2 = null;
        Game.releaseEntity(22);
        Game.releaseEntity(59);
        Game.updateSlots(0);
        BattleMenu.loadResources();

        // When battleStep is 123 the current resource is kept and tile images are not reloaded.
        if (battleStep != 123) {
            BattleMenu.clearCurrent();
            BattleMenu.loadTileImages();
        }
    }

    // Adds a status to a hero (slot < 4) or an enemy (slot >= 4); a knock-out status clears all others.
    private static void applyStatus(byte status, int slot) {
        // A status already in the list is ignored, so each list holds a value at most once.
        for (int j = 0; j < 8; j++) {
            if (cellData[slot][j] == status) {
                return;
            }
        }

        if (slot < 4) {
            // For a hero, a status with either low bit set wipes the whole list and resets the
            // turn counters and the scratch row, as if the hero started fresh.
            if ((status & 3) != 0) {
                for (int j = 0; j < cellData[slot].length; j++) {
                    cellData[slot][j] = 0;
                }

                counters[slot] = 0;
                hitTimers[slot] = 0;
                drawStatusIcons(slot);
                scratch[slot][2] = 0;
                scratch[slot][1] = 0;
                // Scratch columns 0 and 6 are reseeded from the starting wait and gauge, column 4
                // from magicBase, and column 7 is set to 1; the others go back to 0.
                scratch[slot][0] = Game.getEquipCost(slot);
                scratch[slot][6] = Game.getElement(slot);
                scratch[slot][4] = Game.saveData.members[slot].magicBase;
                scratch[slot][3] = 0;
                scratch[slot][5] = 0;
                scratch[slot][7] = 1;
                cellData[slot][0] = status;
                // Flags are replaced rather than ORed here, so no earlier status bit survives.
                Game.saveData.members[slot].status = status;

                if (status == 1) {
                    Game.saveData.members[slot].hp = 0;
                }
            } else {
                Game.saveData.members[slot].status |= status;

                // Scanning from index 6 down moves every entry one place right, freeing index 0:
                // [A,B,0,…] becomes [0,A,B,…]. If all eight entries are filled nothing moves and
                // index 0 is overwritten.
                for (int j = 6; j >= 0; j--) {
                    if (cellData[slot][j] != 0 && cellData[slot][j + 1] == 0) {
                        cellData[slot][j + 1] = cellData[slot][j];
                        cellData[slot][j] = 0;
                    }
                }
            }

            if ((status & 51) != 0) {
                // Plan kind 4 is not one of the kinds runCurrentAction runs, and removeStatus
                // turns it into flag 0.
                actionPlans[slot][0] = 4;
            }

            cellData[slot][0] = status;
        } else {
            // An enemy knock-out collapses to status 1 and zeroes column 23 before being merged
            // into the flag word.
            if ((status & 3) != 0) {
                unitStats[slot - 4][23] = 0;
                status = 1;
            }

            unitStats[slot - 4][24] |= status;

            // Only non-negative byte values are put into the list; a status with bit 7 set reaches
            // the flag word alone.
            if ((status & ~127) == 0) {
                for (int j = 6; j >= 0; j--) {
                    if (cellData[slot][j] != 0 && cellData[slot][j + 1] == 0) {
                        cellData[slot][j + 1] = cellData[slot][j];
                        cellData[slot][j] = 0;
                    }
                }

                cellData[slot][0] = status;
            }
        }
    }


    // Removes a status, compacts the status lists and rebuilds the combined status flags.
    private static void removeStatus(byte status, int slot) {
        // On a match the entry is cleared, then one left-shift pass closes the gap in every row:
        // [0,A,B] becomes [A,0,B] and then [A,B,0].
        for (int j = 0; j < 8; j++) {
            if (cellData[slot][j] == status) {
                cellData[slot][j] = 0;
                for (int row = 0; row < cellData.length; row++) {
                    for (int col = 1; col < 8; col++) {
                        if (cellData[row][col] != 0 && cellData[row][col - 1] == 0) {
                            cellData[row][col - 1] = cellData[row][col];
                            cellData[row][col] = 0;
                        }
                    }
                }
            }
        }

        if (slot < 4) {
            // The flag word is rebuilt by ORing every remaining entry, so bits shared by other
            // statuses stay set.
            Game.saveData.members[slot].status = 0;

            for (int j = 0; j < cellData[slot].length; j++) {
                Game.saveData.members[slot].status |= cellData[slot][j];
            }

            // The display flag follows the plan kind: kinds 0 and 2 give 3, kind 1 gives 9, kind 3
            // gives 6 and marks the counter ready, and any other kind gives 0.
            if (actionPlans[slot][0] == 0 || actionPlans[slot][0] == 2) {
                flags[slot] = 3;
            } else if (actionPlans[slot][0] == 1) {
                flags[slot] = 9;
            } else if (actionPlans[slot][0] == 3) {
                counterReady[slot] = true;
                flags[slot] = 6;
            } else {
                flags[slot] = 0;
            }
        } else {
            // Enemies get the same rebuild on their unitStats flag column.
            unitStats[slot - 4][24] = 0;

            for (int j = 0; j < cellData[slot].length; j++) {
                unitStats[slot - 4][24] |= cellData[slot][j];
            }
        }
    }


    /**
     * Returns positions within the encounter group of battleType whose unit is active; the array
     * length is a count over every unitStats row.
     */
    private static int[] activeSlotIndices() {
        int count = 0;

        for (int i = 0; i < unitStats.length; i++) {
            if (unitStats[i][26] == 1) {
                count++;
            }
        }

        int[] indices = new int[count];
        int n = 0;

        for (int i = 0; i < encounterGroups[battleType].length; i++) {
            if (unitStats[encounterGroups[battleType][i]][26] == 1) {
                indices[n] = i;
                n++;
            }
        }

        return indices;
    }


    /**
     * Counts, then fills: with column 26 values [1,0,1] the result is {0,2}; with none active it
     * is empty.
     */
    private static int[] activeUnitIndices() {
        int count = 0;

        for (int i = 0; i < unitStats.length; i++) {
            if (unitStats[i][26] == 1) {
                count++;
            }
        }

        int[] indices = new int[count];
        int n = 0;

        for (int i = 0; i < unitStats.length; i++) {
            if (unitStats[i][26] == 1) {
                indices[n] = i;
                n++;
            }
        }

        return indices;
    }


    private static void runCurrentAction() {
        // The acting unit is actionQueue[actionIndex]; its plan supplies the skill value and the
        // target.
        int skill = actionPlans[actionQueue[actionIndex]][2];
        int target = actionPlans[actionQueue[actionIndex]][1];

        switch (actionPlans[actionQueue[actionIndex]][0]) {
            case 0: {
                int[] units;
                // A target that is no longer active is replaced by a random active one and stored
                // back in the plan. The shift by one keeps the random value non-negative, so the
                // modulo stays in range.
                if (unitStats[target][26] != 1) {
                    units = activeUnitIndices();
                    actionPlans[actionQueue[actionIndex]][1] = units[(Game.random.nextInt() >>> 1) % units.length];
                    target = actionPlans[actionQueue[actionIndex]][1];
                }
                computeDamage(true, false, actionQueue[actionIndex], target);
                pendingDelay = attackResult[1];
                // A zero second result stores 10000 in counts instead of the amount.
                if (attackResult[1] == 0) {
                    counts[target] = 10000;
                } else {
                    counts[target] = attackResult[0];
                }
                break;
            }
            case 1:
                // Status bit 64 sets animFrame to -1 and skips the skill without spending a
                // charge.
                if ((Game.saveData.members[actionQueue[actionIndex]].status & 64) != 0) {
                    animFrame = -1;
                } else {
                    // One charge is spent from the group of the skill: skill 37 gives (36 % 32) /
                    // 4 = 1, so skillUses[1].
                    Game.saveData.members[actionQueue[actionIndex]].skillUses[((skill - 1) % 32) / 4]--;
                    // Skill table column 1 picks the scope: 1 fills counts for every enemy, 8
                    // fills every costs entry, 2 hits one enemy with retargeting, and anything
                    // else writes one costs entry.
                    if (Game.charRows[skill][1] == 1) {
                        for (int i = 0; i < unitStats.length; i++) {
                            counts[i] = evaluateSkill((byte) 2, i, skill);
                        }
                    } else if (Game.charRows[skill][1] == 8) {
                        for (int i = 0; i < costs.length; i++) {
                            costs[i] = evaluateSkill((byte) 0, i, skill);
                        }
                    } else {
                        int[] units;
                        if (Game.charRows[skill][1] == 2) {
                            if (unitStats[target][26] != 1) {
                                units = activeUnitIndices();
                                actionPlans[actionQueue[actionIndex]][1] = units[(Game.random.nextInt() >>> 1) % units.length];
                                target = actionPlans[actionQueue[actionIndex]][1];
                            }
                            counts[target] = evaluateSkill((byte) 2, target, skill);
                        } else {
                            costs[target] = evaluateSkill((byte) 0, target, skill);
                        }
                    }
                }
                break;
            case 2:
                int slot;
                // The plan value goes through findSlotIndex to get a skill row; a result of 0
                // makes the action do nothing, and no charge is spent in this branch.
                if ((slot = findSlotIndex(skill)) != 0) {
                    if (Game.charRows[slot][1] == 1) {
                        for (int i = 0; i < unitStats.length; i++) {
                            counts[i] = evaluateSkill((byte) 2, i, slot);
                        }
                    } else if (Game.charRows[slot][1] == 8) {
                        for (int i = 0; i < costs.length; i++) {
                            costs[i] = evaluateSkill((byte) 0, i, slot);
                        }
                    } else if (Game.charRows[slot][1] == 2) {
                        if (unitStats[target][26] != 1) {
                            int[] units;
                            target = (units = activeUnitIndices())[(Game.random.nextInt() >>> 1) % units.length];
                            actionPlans[actionQueue[actionIndex]][1] = target;
                        }
                        counts[target] = evaluateSkill((byte) 2, target, slot);
                    } else {
                        costs[target] = evaluateSkill((byte) 0, target, slot);
                    }
                }
                break;
        }
    }

    private static boolean rollSuccess(int unit) {
        int total = 0;

        // Auto mode always succeeds, before any table check or random draw.
        if (autoMode) {
            return true;
        }

        // Each battleStep owns 15 bytes in glyphBytes; byte 1 equal to 1 forces failure.
        if ((Game.glyphBytes[battleStep * 15 + 1] & 255) == 1) {
            return false;
        }
        int chance = Game.saveData.members[unit].attack + Game.saveData.members[unit].resist + Game.saveData.members[unit].defense;

        int[] units = activeUnitIndices();

        for (int u = 0; u < units.length; u++) {
            // The subtraction happens before the shift: column 8 of 180 and column 10 of 5 add (80
            // >> 4) + 5 = 10.
            total = total + (unitStats[units[u]][8] - 100 >> 4) + unitStats[units[u]][10];
        }

        int average = total / units.length;

        // Succeeds when the hero's draw in [0, chance) is strictly above the enemies' draw in [0,
        // average); with chance 30 and average 10 the hero wins most rolls.
        if ((Game.random.nextInt() >>> 1) % chance > (Game.random.nextInt() >>> 1) % average) {
            return true;
        }
        return false;
    }


    /**
     * Increments the acting enemy's column 32 and returns false until it reaches limit, then
     * returns true without changing it; with limit 2 the calls give false, false, true, true.
     */
    private static boolean consumeCharge(int limit) {
        if (unitStats[actionQueue[actionIndex] - 4][32] < limit) {
            unitStats[actionQueue[actionIndex] - 4][32]++;
            return false;
        }
        return true;
    }


    // Checks for defeat of the party or of all enemies; on victory hands out experience, gold and level-ups.
    private void finishTurn() {
        // The party counts as down only when every member has a bit of mask 3 set; the victory
        // check below still runs afterwards.
        int allDown = 1;

        for (int i = 0; i < Game.saveData.members.length; i++) {
            if ((Game.saveData.members[i].status & 3) == 0) {
                allDown = 0;
            }
        }

        if (allDown != 0) {
            Game.saveSlot(null, 3);
            Game.triggerAction(0, 18);
            Game.setHudBadges(153, -1);
            targetIndex = 27;
            fillStatusList();
        }

        int allEnemiesDown = 1;

        for (int i = 0; i < unitStats.length; i++) {
            // An enemy keeps the battle going if it lacks both low bits or is still marked active.
            if ((unitStats[i][24] & 3) == 0 || unitStats[i][26] == 1) {
                allEnemiesDown = 0;
            }
        }

        if (allEnemiesDown != 0) {
            eventCount = 0;

            int freeCount = 0;
            int count = 0;
            int totalA = 0;
            int totalB = 0;

            for (int i = 0; i < unitStats.length; i++) {
                if ((unitStats[i][24] & 1) != 0) {
                    totalA = totalA + unitStats[i][5];
                    totalB = totalB + unitStats[i][6];
                    // count is set to 2, not increased, reserving the two summary lines written
                    // first below.
                    count = 2;
                }
            }

            for (int i = 0; i < 4; i++) {
                if ((Game.saveData.members[i].status & 3) == 0) {
                    freeCount++;
                }
            }

            // Experience is split among the members without a low status bit and is never less
            // than 1.
            int avg = totalA / freeCount;

            if (avg == 0) {
                avg = 1;
            }

            for (int i = 0; i < 4; i++) {
                if ((Game.saveData.members[i].status & 3) == 0) {
                    Game.saveData.members[i].exp += avg;

                    if (Game.saveData.members[i].exp > 999999) {
                        Game.saveData.members[i].exp = 999999;
                    }
                    // A large gain can pass several thresholds, and the loop raises the level once
                    // per threshold up to 50, reading the next one from keyIndexes[level - 1].
                    while (Game.saveData.members[i].level < 50 && Game.saveData.members[i].exp >= Game.keyIndexes[Game.saveData.members[i].level - 1]) {

                        // Each stat grows if this level's class row marks it, otherwise with a 1
                        // in 8 chance; the random draw is made only when the table entry is 0.
                        // Stat 0 gains 20 to 24.
                        if (levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][0] != 0 || (Game.random.nextInt() >>> 1) % 8 == 0) {
                            pendingStats[i][0] = pendingStats[i][0] + 20 + (Game.random.nextInt() >>> 1) % 5;
                        }

                        if (levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][1] != 0 || (Game.random.nextInt() >>> 1) % 8 == 0) {
                            pendingStats[i][1] = pendingStats[i][1] + 1;
                        }
                        if (levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][2] != 0 || (Game.random.nextInt() >>> 1) % 8 == 0) {
                            pendingStats[i][2] = pendingStats[i][2] + 1;
                        }
                        if (levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][3] != 0 || (Game.random.nextInt() >>> 1) % 8 == 0) {
                            pendingStats[i][3] = pendingStats[i][3] + 1;
                        }
                        if (levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][4] != 0 || (Game.random.nextInt() >>> 1) % 8 == 0) {
                            pendingStats[i][4] = pendingStats[i][4] + 1;
                        }
                        if (levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][5] != 0 || (Game.random.nextInt() >>> 1) % 8 == 0) {
                            pendingStats[i][5] = pendingStats[i][5] + 1;
                        }

                        // Stat 0 also gains a quarter of magic plus the pending magic
                        // gain, plus 1: magic 10 with 2 pending adds 3 + 1 = 4.
                        pendingStats[i][0] = pendingStats[i][0] + ((Game.saveData.members[i].magic + pendingStats[i][4]) / 4) + 1;

                        // attackBase and magicBase change at once instead of waiting in pendingStats.
                        Game.saveData.members[i].attackBase += growthTable[Game.saveData.members[i].classId][0];
                        Game.saveData.members[i].magicBase += growthTable[Game.saveData.members[i].classId][1];

                        // Classes 3 and up add the row's columns 13 down to 6 to the eight growth
                        // bonuses, each capped at 9.
                        if (Game.saveData.members[i].classId >= 3) {
                            for (int g = 0; g < 8; g++) {
                                Game.saveData.members[i].skillMaxUses[g] += levelTable[Game.saveData.members[i].classId % 6][Game.saveData.members[i].level - 1][13 - g];

                                if (Game.saveData.members[i].skillMaxUses[g] > 9) {
                                    Game.saveData.members[i].skillMaxUses[g] = 9;
                                }
                            }
                        }

                        Game.saveData.members[i].level++;
                    }

                    if (pendingStats[i][0] != 0) {
                        // The gain is cut so that maxHp plus gain is at most 999. A member already
                        // at 999 gets one text line, and the marker 999 suppresses the amount
                        // line; otherwise the name and amount take two lines.
                        if (pendingStats[i][0] + Game.saveData.members[i].maxHp > 999) {
                            pendingStats[i][0] = 999 - Game.saveData.members[i].maxHp;
                        }

                        if (Game.saveData.members[i].maxHp == 999) {
                            count++;
                            pendingStats[i][0] = 999;
                        } else {
                            count += 2;
                        }
                    }

                    // Each other nonzero gain adds one line, so count matches the lines written
                    // below.
                    for (int s = 1; s < pendingStats[i].length; s++) {
                        if (pendingStats[i][s] != 0) {
                            count++;
                        }
                    }
                }
            }

            introFrames = new byte[count][];

            int written = 0;

            // Fields 2 and 3 must be set before texts 0 and 1 are read, because those texts use
            // them.
            DataReader.setField(2, "" + avg);
            DataReader.setField(3, "" + totalB);

            introFrames[written++] = DataReader.loadString(0);
            introFrames[written++] = DataReader.loadString(1);

            Game.saveData.gold += totalB;

            // Step 123 queues sound -1 here and later chooses target 28 instead of 26.
            if (battleStep == 123) {
                Game.setHudBadges(-1, -1);
            } else {
                Game.setHudBadges(153, -1);
            }

            if (Game.saveData.gold > 999999) {
                Game.saveData.gold = 999999;
            }

            for (int i = 0; i < 4; i++) {
                if (pendingStats[i][0] != 0) {
                    // The hero's portrait data is loaded first so that the texts read next refer
                    // to that hero.
                    DataReader.setField(1, DataReader.toText(Game.saveData.members[i].portraitId));

                    introFrames[written++] = DataReader.loadString(2);

                    if (pendingStats[i][0] < 999) {
                        DataReader.setField(4, "" + pendingStats[i][0]);
                        introFrames[written++] = DataReader.loadString(3);
                    }

                    if (pendingStats[i][1] != 0) {
                        introFrames[written++] = DataReader.loadString(4);
                    }

                    if (pendingStats[i][2] != 0) {
                        introFrames[written++] = DataReader.loadString(5);
                    }

                    if (pendingStats[i][3] != 0) {
                        introFrames[written++] = DataReader.loadString(6);
                    }

                    if (pendingStats[i][4] != 0) {
                        introFrames[written++] = DataReader.loadString(7);
                    }

                    if (pendingStats[i][5] != 0) {
                        introFrames[written++] = DataReader.loadString(8);
                    }
                }
            }

            phase = 0;

            if (battleStep == 123) {
                targetIndex = 28;
            } else {
                Game.triggerAction(0, 16);

                targetIndex = 26;
            }
        }
    }

    /**
     * Type 2 takes the first available id, type 4 the active slot, and any other type leaves 0.
     */
    private static void setResultFor(int type) {
        activeUnit = 0;

        if (type == 2) {
            activeUnit = availableIds[0];
        } else if (type == 4) {
            activeUnit = activeSlot;
        }
    }

    private static void applyPendingStats() {
        // The gains are added without clearing pendingStats, so each further call adds them again.
        // maxHp is capped at 999, and gain 2 raises both attack and defenseBase.
        for (int i = 0; i < 4; i++) {
            Game.saveData.members[i].maxHp += pendingStats[i][0];

            if (Game.saveData.members[i].maxHp > 999) {
                Game.saveData.members[i].maxHp = 999;
            }

            Game.saveData.members[i].speed += pendingStats[i][1];
            Game.saveData.members[i].attack += pendingStats[i][2];
            Game.saveData.members[i].defenseBase += pendingStats[i][2];
            Game.saveData.members[i].defense += pendingStats[i][3];
            Game.saveData.members[i].magic += pendingStats[i][4];
            Game.saveData.members[i].resist += pendingStats[i][5];
        }
    }

    // Resets the turn order and shuffles it with random swaps.
    private static void shuffleOrder() {
        // actionIndex is reset so that runCurrentAction starts from the first entry of the new
        // order.
        actionIndex = 0;

        for (int i = 0; i < actionQueue.length; i++) {
            actionQueue[i] = i;
        }

        // Seventeen random pair swaps on an identity order; a swap where both picks are equal
        // leaves the order unchanged.
        for (int i = 0; i < 17; i++) {
            int a = (Game.random.nextInt() >>> 1) % actionQueue.length;
            int b = (Game.random.nextInt() >>> 1) % actionQueue.length;
            int tmp = actionQueue[a];
            actionQueue[a] = actionQueue[b];
            actionQueue[b] = tmp;
        }
    }

}

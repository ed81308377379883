/*
 * Runs the core of a turn-based battle. Static tables hold the shared state: status lists per slot
 * in statusLists (heroes in rows 0–3, enemies from row 4), enemy stat rows in unitStats, and a plan
 * per unit in actionPlans. shuffleOrder builds a random turn order in actionQueue, and
 * runCurrentAction carries out the plan of the unit at actionIndex, writing results into unitAmounts
 * and partyAmounts. applyStatus and removeStatus keep the status lists and the combined flag words in
 * step. finishTurn detects defeat or victory and builds the reward text, and applyPendingStats
 * later commits the level-up gains it gathered.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer extends Game implements Runnable {
    /**
     * Hit marks (entity 22, "w" entries 24/25), loaded by load type 3 and drawn by drawMarker.
     */
    private static Sprite hitMarkSprite;
    /**
     * Casting sparkles (entity 59, "c" entries 20/21), loaded by load type 3.
     */
    private static Sprite sparkleSprite;
    /**
     * One-based frame of the running effect: drawHeroSkillEffect and drawEnemySkillEffect draw frame animFrame - 1
     * and nothing while it is 0 or less. Status bit 64 sets it to -1 to skip a skill.
     */
    private static int animFrame;

    /**
     * Frames state 28 has waited in the final battle (battleId 123): it moves on once this passes
     * 10.
     */
    private short exitWaitFrames;
    /**
     * Filled by computeDamage; index 0 is read as the amount dealt and index 1 as the value copied
     * into hitCount, where 0 makes the target's unitAmounts entry 10000 instead.
     */
    private static int[] attackResult = {0, 0, 0};

    private int[] itemIds = new int[5];

    private static int windUpFrame;
    private static int attackFrame;
    private static int[][] heroBattleStats = new int[4][8];

    /**
     * Drives every blink (%2 jitter, %4 and %8 soldier blinks, %10/5 icon flips) and is the tick of
     * the members drawn in their alternate pose.
     */
    private static int frameCounter = 0;
    /**
     * The battle being fought: its 15-byte record in Game.battleRecords starts at battleId * 15
     * (byte 0 the encounterGroups row, byte 1 set blocks escape, byte 3 + 3k the unit type of enemy
     * kind k). 123 is the final battle.
     */
    private static int battleId;
    /**
     * The battle background (entity 60, "bg" sheet animTable[backgroundIndex][0]), reloaded when
     * backgroundIndex changes and drawn onto DataReader.screenGraphics.
     */
    private static Sprite backgroundSprite;
    private static int backgroundIndex;
    private static int loadedBackground;

    private int requestedBattle;
    /**
     * The enemy sprites of the battle, one per enemy kind (entities 61-64, "ms" sheet
     * enemyKinds[type][2]); unitStats column 37 picks one per unit, and drawUnit sets its pose
     * before drawing.
     */
    private static Sprite[] enemySprites = new Sprite[4];
    /**
     * Encoded name per enemy kind (text 1129 + unit type), read through unitStats column 37.
     */
    private static byte[][] enemyNames = new byte[4][];
    /**
     * One row per unit, indexed by actionQueue entries: column 0 is the action kind, 1 the target
     * index (a unitStats row when an enemy is targeted) and 2 the skill or item value, which the
     * effect drawing reads as the opcode; kinds 0–2 are run by runCurrentAction.
     */
    private static int[][] actionPlans;
    private int[] reservedItems;

    /**
     * Position of the target cursor: a party slot, or an index into encounterGroups[layoutType]
     * when an enemy is targeted. drawTargetCursors puts the single cursor on it.
     */
    private static int targetCursor;
    private static int delayTicks;
    private static int targetScope;
    private static int chosenCommand;
    /**
     * Frame index per party slot for soldiers whose flag does not animate; lunges and jumps count
     * their steps in it.
     */
    private static byte[] animFrames;

    /**
     * Per party slot, added to 30 to pick the soldier's battle animation; values 6, 9 and 11
     * animate from frameCounter instead of animFrames. refreshFlags sets it from the member's hp
     * and status.
     */
    private static byte[] soldierPoses = {0, 0, 0, 0};
    /**
     * Eight status bytes per slot, kept packed toward one end with 0 marking an empty entry; rows 0
     * to 3 belong to party slots and enemy rows sit at their slot number, four more than their
     * unitStats row. Element 0 picks the status icon (64, 32, 16, 8 or 4).
     */
    private static byte[][] statusLists;
    private static byte[][] pendingStatuses;
    private static byte[] pendingStatusCounts;
    /**
     * Per party slot status bitmask for drawing: value 2 adds a blinking shifted copy, value 4
     * hides the soldier on some frames, and the other bits tint it.
     */
    private static int[] soldierEffects;

    /**
     * Per party slot, subtracted from the slot's base x (270 + 5 * slot): lunges, retreats and
     * jumps move the soldier through it, and every effect aimed at a member follows it.
     */
    private static short[] slotOffsetX;
    /**
     * Per party slot, subtracted from the slot's base y (28 + 22 * slot) when the soldier, its
     * labels and cursor are drawn; some effects add it instead.
     */
    private static byte[] slotOffsetY;
    /**
     * Per party slot: set when the soldier takes the run pose (plan kind 3, Run), cleared by
     * refreshFlags; no code reads it.
     */
    private static boolean[] runReady;

    private static int activeSlot = 0;
    /**
     * Effect step: drawUnitFade draws 4 - counter, and drawScene flashes white when it is 1 or 5;
     * removeFallenEnemies and updateBossDeath count their frames in it.
     */
    private static int counter = 0;
    private static int nextSlot = 0;
    /**
     * The second result of the last attack (attackResult[1]): 0 hides the count label, 1 uses text
     * 18, any other value is passed as argument 5 of text 17; 2 or more draws the larger hit mark.
     */
    private static int hitCount;
    /**
     * Subtracted from the y of every label and value text.
     */
    private static int textBounceY = 0;
    private static int bounceStep = 0;
    /**
     * Per party slot amount drawn under the soldier (the sign picks the style); 10000 draws text 19
     * instead of a number.
     */
    private static int[] partyAmounts;
    /**
     * Per unit amount drawn over the unit, with the same sign and 10000 rules as partyAmounts; 10000 is a
     * miss, and opcode 64 draws only its short variant when the target's entry holds it.
     */
    private static int[] unitAmounts;
    /**
     * Per-hero gains gathered by finishTurn during level-ups: column 0 is added to maxHp, columns
     * 1–5 to speed, attack and defenseBase, defense, magic and resist.
     */
    private static int[][] pendingStats;
    private static int[][] lastChoices = new int[4][2];

    /**
     * The turn order: each entry is a row of actionPlans, and actionIndex picks the one being run
     * and animated. Entries of 4 and above are enemies (entry - 4 is their unitStats row).
     */
    public static int[] actionQueue;

    public static int actionIndex;
    private static boolean enemiesSkipped;
    private static boolean heroesSkipped;

    /**
     * Target of every draw call in this class.
     */
    public static Graphics canvasGraphics;

    /**
     * Row per unit type id (unitStats column 0): column 1 is a size class 0, 1 or 2 that picks text
     * offsets, 2 the "ms" sheet, 3 the default pose and 21 the hit-mark size.
     */
    private static short[][] enemyKinds;
    /**
     * One row per enemy: column 0 is the unit type (enemyKinds row), 1 and 2 the position, 5 and 6
     * feed the reward totals, 9 the skill and 31 its target, 22 the hit-mark size, 24 the combined
     * status flags, 26 equal to 1 marks a unit still in the fight (only those are drawn), 32 the
     * uses counted by advanceEnemyStep and the pose step, 33 the sprite's range (rangeOf), 34 and 35
     * its image width and height, 36 a pose override, 37 the sprite slot and 38 an x adjustment.
     */
    private static int[][] unitStats;
    private static byte[][] rewardLines;
    private static int rewardLineIndex;
    private static int curtainHeight;
    private boolean heroDodged;
    private static Menu enemyListMenu;
    private static Menu partyListMenu;
    private static Menu commandMenu;
    private static Menu skillMenu;
    private static Menu bagMenu;
    private static Menu gearMenu;
    private int helpTextId;

    private static int backgroundX;
    private static int[] savedSoldierEffects;
    private static byte[][] growthTable;
    private static byte[][][] levelTable;
    private static short[][] enemyAiTable;

    private static int layoutType;
    /**
     * Rows per layoutType (cp 21) whose entries are unitStats indices.
     */
    private static byte[][] encounterGroups;
    /**
     * The unitStats rows of the battle's enemies in painting order, so later units overlap earlier
     * ones; the per-unit effect modes stagger their timing by position in it.
     */
    private static byte[] unitIndices;
    private static byte[][] encounterWeights;
    private static int[] targetablePositions;

    private static byte[][] slotLayout = {{10, 58}, {10, 16}, {10, 100}, {46, 58}, {46, 16}, {46, 100}, {82, 58}, {82, 16}, {82, 100}};

    private static byte[][] eightSlotLayout = {{5, 12}, {5, 76}, {60, 58}, {60, 16}, {60, 100}, {95, 58}, {95, 16}, {95, 100}};

    private static byte[][] gridLayout = {{10, 12}, {10, 76}, {60, 12}, {60, 76}};

    private boolean needsRedraw;

    /**
     * One row per battle background (cp 22): column 0 the "bg" sheet, 1 the frame and 2 the mode
     * (palette) of backgroundSprite.
     */
    private static byte[][] animTable;

    /**
     * Read from cp 23, one int per entry; applySoldierTint passes entry n to setTint as the colour
     * of status bit n (0 to 10).
     */
    private static int[] statusTintColors;
    public boolean backgroundReady;
    public boolean enemiesReady;
    private static int firstStandingMember;
    public static int battleMusic;


    /**
     * Load status for the caller to poll: 0 no request pending, 1 request pending, 2 error.
     */
    private static int loadStatus;
    /**
     * Loop condition of run; set true by startLoad when it starts the thread and false by
     * requestStop. It is written under lock, read under dataLock by getLoadStatus and setResult, and
     * read with no lock by run.
     */
    private static volatile boolean loaderRunning;

    /**
     * The load the thread runs (set by startLoad, consumed by run): 0 steps the state, 1 the weapon
     * sprite of loadId, 2 the effect sprite loadId, 3 the hit marks and sparkles; -1 is nothing to do.
     */
    private static int loadType;

    /**
     * Which resource load types 1 and 2 load: for type 1, loadId 3 loads "w" entries 6 and 7.
     */
    private static int loadId;

    private static boolean hitMarksRequested;

    /**
     * Guards the check-and-start of the loading thread in startLoad and the stop flag in
     * requestStop.
     */
    private static Object lock = new Object();
    /**
     * Guards the posting of loadType, loadId and loadStatus in startLoad, and the status reads and
     * writes in getLoadStatus and setResult.
     */
    private static Object dataLock = new Object();

    public final void onShow() {
        Game.releaseTiles();
        Game.releaseCharacters();
        // Entity 23 is released only when it is the current effectSprite, so an effect sprite held
        // elsewhere is left alone.
        if (Game.effectSprite != null && Game.effectSprite == Game.entities[23]) {
            Game.releaseEntity(23);
            Game.effectSprite = null;
        }
        hitMarkSprite = null;
        sparkleSprite = null;
        Game.releaseEntity(22);
        Game.releaseEntity(59);
        Game.updateSlots(0);
        BattleMenu.loadResources();

        // When battleId is 123 the current resource is kept and tile images are not reloaded.
        if (battleId != 123) {
            BattleMenu.invalidateTileset();
            BattleMenu.loadTileImages();
        }
    }

    // Adds a status to a hero (slot < 4) or an enemy (slot >= 4); a knock-out status clears all others.
    private static void applyStatus(byte status, int slot) {
        // A status already in the list is ignored, so each list holds a value at most once.
        for (int j = 0; j < 8; j++) {
            if (statusLists[slot][j] == status) {
                return;
            }
        }

        if (slot < 4) {
            // For a hero, a status with either low bit set wipes the whole list and resets the
            // turn counters and the scratch row, as if the hero started fresh.
            if ((status & 3) != 0) {
                for (int j = 0; j < statusLists[slot].length; j++) {
                    statusLists[slot][j] = 0;
                }

                soldierEffects[slot] = 0;
                savedSoldierEffects[slot] = 0;
                applySoldierTint(slot);
                heroBattleStats[slot][2] = 0;
                heroBattleStats[slot][1] = 0;
                // Scratch columns 0 and 6 are reseeded from the starting wait and gauge, column 4
                // from magicBase, and column 7 is set to 1; the others go back to 0.
                heroBattleStats[slot][0] = Game.getEvasion(slot);
                heroBattleStats[slot][6] = Game.getElementMask(slot);
                heroBattleStats[slot][4] = Game.saveData.members[slot].magicBase;
                heroBattleStats[slot][3] = 0;
                heroBattleStats[slot][5] = 0;
                heroBattleStats[slot][7] = 1;
                statusLists[slot][0] = status;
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
                    if (statusLists[slot][j] != 0 && statusLists[slot][j + 1] == 0) {
                        statusLists[slot][j + 1] = statusLists[slot][j];
                        statusLists[slot][j] = 0;
                    }
                }
            }

            if ((status & 51) != 0) {
                // Plan kind 4 is not one of the kinds runCurrentAction runs, and removeStatus
                // turns it into flag 0.
                actionPlans[slot][0] = 4;
            }

            statusLists[slot][0] = status;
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
                    if (statusLists[slot][j] != 0 && statusLists[slot][j + 1] == 0) {
                        statusLists[slot][j + 1] = statusLists[slot][j];
                        statusLists[slot][j] = 0;
                    }
                }

                statusLists[slot][0] = status;
            }
        }
    }


    // Removes a status, compacts the status lists and rebuilds the combined status flags.
    private static void removeStatus(byte status, int slot) {
        // On a match the entry is cleared, then one left-shift pass closes the gap in every row:
        // [0,A,B] becomes [A,0,B] and then [A,B,0].
        for (int j = 0; j < 8; j++) {
            if (statusLists[slot][j] == status) {
                statusLists[slot][j] = 0;
                for (int row = 0; row < statusLists.length; row++) {
                    for (int col = 1; col < 8; col++) {
                        if (statusLists[row][col] != 0 && statusLists[row][col - 1] == 0) {
                            statusLists[row][col - 1] = statusLists[row][col];
                            statusLists[row][col] = 0;
                        }
                    }
                }
            }
        }

        if (slot < 4) {
            // The flag word is rebuilt by ORing every remaining entry, so bits shared by other
            // statuses stay set.
            Game.saveData.members[slot].status = 0;

            for (int j = 0; j < statusLists[slot].length; j++) {
                Game.saveData.members[slot].status |= statusLists[slot][j];
            }

            // The display flag follows the plan kind: kinds 0 and 2 give 3, kind 1 gives 9, kind 3
            // gives 6 and marks the counter ready, and any other kind gives 0.
            if (actionPlans[slot][0] == 0 || actionPlans[slot][0] == 2) {
                soldierPoses[slot] = 3;
            } else if (actionPlans[slot][0] == 1) {
                soldierPoses[slot] = 9;
            } else if (actionPlans[slot][0] == 3) {
                runReady[slot] = true;
                soldierPoses[slot] = 6;
            } else {
                soldierPoses[slot] = 0;
            }
        } else {
            // Enemies get the same rebuild on their unitStats flag column.
            unitStats[slot - 4][24] = 0;

            for (int j = 0; j < statusLists[slot].length; j++) {
                unitStats[slot - 4][24] |= statusLists[slot][j];
            }
        }
    }


    /**
     * Returns positions within the encounter group of layoutType whose unit is active; the array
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

        for (int i = 0; i < encounterGroups[layoutType].length; i++) {
            if (unitStats[encounterGroups[layoutType][i]][26] == 1) {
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
                hitCount = attackResult[1];
                // A zero second result stores 10000 in unitAmounts instead of the amount.
                if (attackResult[1] == 0) {
                    unitAmounts[target] = 10000;
                } else {
                    unitAmounts[target] = attackResult[0];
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
                    // Skill table column 1 picks the scope: 1 fills unitAmounts for every enemy, 8
                    // fills every partyAmounts entry, 2 hits one enemy with retargeting, and anything
                    // else writes one partyAmounts entry.
                    if (Game.skillTable[skill][1] == 1) {
                        for (int i = 0; i < unitStats.length; i++) {
                            unitAmounts[i] = evaluateSkill((byte) 2, i, skill);
                        }
                    } else if (Game.skillTable[skill][1] == 8) {
                        for (int i = 0; i < partyAmounts.length; i++) {
                            partyAmounts[i] = evaluateSkill((byte) 0, i, skill);
                        }
                    } else {
                        int[] units;
                        if (Game.skillTable[skill][1] == 2) {
                            if (unitStats[target][26] != 1) {
                                units = activeUnitIndices();
                                actionPlans[actionQueue[actionIndex]][1] = units[(Game.random.nextInt() >>> 1) % units.length];
                                target = actionPlans[actionQueue[actionIndex]][1];
                            }
                            unitAmounts[target] = evaluateSkill((byte) 2, target, skill);
                        } else {
                            partyAmounts[target] = evaluateSkill((byte) 0, target, skill);
                        }
                    }
                }
                break;
            case 2:
                int itemSkill;
                // The plan value goes through skillOfItem to get a skill row; a result of 0
                // makes the action do nothing, and no charge is spent in this branch.
                if ((itemSkill = skillOfItem(skill)) != 0) {
                    if (Game.skillTable[itemSkill][1] == 1) {
                        for (int i = 0; i < unitStats.length; i++) {
                            unitAmounts[i] = evaluateSkill((byte) 2, i, itemSkill);
                        }
                    } else if (Game.skillTable[itemSkill][1] == 8) {
                        for (int i = 0; i < partyAmounts.length; i++) {
                            partyAmounts[i] = evaluateSkill((byte) 0, i, itemSkill);
                        }
                    } else if (Game.skillTable[itemSkill][1] == 2) {
                        if (unitStats[target][26] != 1) {
                            int[] units;
                            target = (units = activeUnitIndices())[(Game.random.nextInt() >>> 1) % units.length];
                            actionPlans[actionQueue[actionIndex]][1] = target;
                        }
                        unitAmounts[target] = evaluateSkill((byte) 2, target, itemSkill);
                    } else {
                        partyAmounts[target] = evaluateSkill((byte) 0, target, itemSkill);
                    }
                }
                break;
        }
    }

    private static boolean rollSuccess(int unit) {
        int total = 0;

        // Auto mode always succeeds, before any table check or random draw.
        if (enemiesSkipped) {
            return true;
        }

        // Each battleId owns 15 bytes in battleRecords; byte 1 equal to 1 forces failure.
        if ((Game.battleRecords[battleId * 15 + 1] & 255) == 1) {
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

        if (average == 0) {
            average = 1;
        }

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
    private static boolean advanceEnemyStep(int limit) {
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
            Game.playSound(0, 18);
            Game.setSoftKeys(153, -1);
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
            rewardLineIndex = 0;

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
                    // per threshold up to 50, reading the next one from expTable[level - 1].
                    while (Game.saveData.members[i].level < 50 && Game.saveData.members[i].exp >= Game.expTable[Game.saveData.members[i].level - 1]) {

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

            rewardLines = new byte[count][];

            int written = 0;

            // Fields 2 and 3 must be set before texts 0 and 1 are read, because those texts use
            // them.
            DataReader.setField(2, "" + avg);
            DataReader.setField(3, "" + totalB);

            rewardLines[written++] = DataReader.loadString(0);
            rewardLines[written++] = DataReader.loadString(1);

            Game.saveData.gold += totalB;

            // Step 123 queues sound -1 here and later chooses target 28 instead of 26.
            if (battleId == 123) {
                Game.setSoftKeys(-1, -1);
            } else {
                Game.setSoftKeys(153, -1);
            }

            if (Game.saveData.gold > 999999) {
                Game.saveData.gold = 999999;
            }

            for (int i = 0; i < 4; i++) {
                if (pendingStats[i][0] != 0) {
                    // The hero's portrait data is loaded first so that the texts read next refer
                    // to that hero.
                    DataReader.setField(1, DataReader.toText(Game.saveData.members[i].name));

                    rewardLines[written++] = DataReader.loadString(2);

                    if (pendingStats[i][0] < 999) {
                        DataReader.setField(4, "" + pendingStats[i][0]);
                        rewardLines[written++] = DataReader.loadString(3);
                    }

                    if (pendingStats[i][1] != 0) {
                        rewardLines[written++] = DataReader.loadString(4);
                    }

                    if (pendingStats[i][2] != 0) {
                        rewardLines[written++] = DataReader.loadString(5);
                    }

                    if (pendingStats[i][3] != 0) {
                        rewardLines[written++] = DataReader.loadString(6);
                    }

                    if (pendingStats[i][4] != 0) {
                        rewardLines[written++] = DataReader.loadString(7);
                    }

                    if (pendingStats[i][5] != 0) {
                        rewardLines[written++] = DataReader.loadString(8);
                    }
                }
            }

            exitWaitFrames = 0;

            if (battleId == 123) {
                targetIndex = 28;
            } else {
                Game.playSound(0, 16);

                targetIndex = 26;
            }
        }
    }

    /**
     * Type 2 takes the first available id, type 4 the active slot, and any other type leaves 0.
     */
    private static void resetTargetCursor(int type) {
        targetCursor = 0;

        if (type == 2) {
            targetCursor = targetablePositions[0];
        } else if (type == 4) {
            targetCursor = activeSlot;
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



    // Fills attackResult with total damage, hits landed and critical hits.
    private static void computeDamage(boolean attackerIsHero, boolean targetIsHero, final int attacker, final int target) {
        byte raceBonusMask = 0;
        int power;
        int skill;
        int attackCount;
        int critChance;
        int stance;
        byte statusElement;
        byte inflictedStatus;
        byte familyBonusMask;
        byte attackerStatus;
        if (attackerIsHero) {
            if ((power = Renderer.heroBattleStats[attacker][3] + getAttack(attacker)) >= 255) {
                power = 255;
            }
            if ((skill = Renderer.heroBattleStats[attacker][2] + getHitRate(attacker)) >= 255) {
                skill = 255;
            }
            attackCount = (byte)(skill / 32 + 1);
            if (Game.saveData.members[attacker].classId != 2 && Game.saveData.members[attacker].classId != 8 || Game.saveData.members[attacker].weaponSlot != 0) {
                critChance = Game.saveData.members[attacker].weaponSlot;
            }
            else {
                attackCount <<= 1;
                critChance = Game.saveData.members[attacker].level << 1;
            }
            stance = Renderer.heroBattleStats[attacker][7];
            statusElement = 0;
            inflictedStatus = 0;
            familyBonusMask = (byte)Game.weaponTable[Game.saveData.members[attacker].weaponSlot][6];
            raceBonusMask = (byte)Game.weaponTable[Game.saveData.members[attacker].weaponSlot][7];
            attackerStatus = Game.saveData.members[attacker].status;
        }
        else {
            power = unitStats[attacker][14];
            attackCount = unitStats[attacker][12];
            stance = unitStats[attacker][25];
            skill = unitStats[attacker][13];
            critChance = unitStats[attacker][15];
            statusElement = (byte)unitStats[attacker][16];
            inflictedStatus = (byte)unitStats[attacker][17];
            familyBonusMask = 0;
            attackerStatus = (byte)unitStats[attacker][24];
        }
        int evasion;
        int defense;
        int statusResist;
        int targetRace;
        int targetFamily;
        int immunity;
        byte targetStatus;
        if (targetIsHero) {
            evasion = heroBattleStats[target][0];
            defense = heroBattleStats[target][1] + getDefense(target);
            statusResist = heroBattleStats[target][4];
            targetRace = 0;
            targetFamily = 0;
            immunity = heroBattleStats[target][6];
            targetStatus = Game.saveData.members[target].status;
        }
        else {
            evasion = unitStats[target][10];
            defense = unitStats[target][11];
            statusResist = unitStats[target][19];
            targetRace = unitStats[target][18];
            targetFamily = unitStats[target][20];
            immunity = unitStats[target][21];
            targetStatus = (byte)unitStats[target][24];
        }
        int hitChance = 168;
        if ((attackerStatus & 0x8) != 0x0) {
            hitChance -= 40;
        }
        if ((targetStatus & 0x8) != 0x0) {
            hitChance += 40;
        }
        if ((familyBonusMask & targetFamily) != 0x0 || (raceBonusMask & targetRace) != 0x0) {
            power += 4;
            hitChance += 40;
        }
        if ((targetStatus & 0x30) != 0x0) {
            power += power / 4;
        }
        else if ((hitChance += skill - evasion) <= 0) {
            hitChance = 1;
        }
        if (critChance >= hitChance) {
            critChance = hitChance;
        }
        int swings = attackCount;
        int crits = 0;
        int hits = 0;
        int totalDamage = 0;
        if (swings == 0) {
            swings = 1;
        }
        if (stance == 2) {
            swings <<= 1;
        }
        else if (stance == 0) {
            swings /= 2;
        }
        for (int i = 0; i < swings; ++i) {
            final int roll = (Game.random.nextInt() >>> 1) % 201;
            final int damageRoll = power + (Game.random.nextInt() >>> 1) % power;
            if (hitChance >= roll) {
                int damage;
                if ((damage = damageRoll - defense) <= 0) {
                    damage = 1;
                }
                ++hits;
                if (critChance >= roll) {
                    damage += damageRoll;
                    ++crits;
                }
                totalDamage += damage;
                if (inflictedStatus != 0) {
                    int baseChance = 100;
                    if ((immunity & statusElement) != 0x0) {
                        baseChance = 0;
                    }
                    int inflictChance;
                    if ((inflictChance = baseChance - statusResist) <= 0) {
                        inflictChance = 1;
                    }
                    if (inflictChance >= (Game.random.nextInt() >>> 1) % 201) {
                        if (targetIsHero) {
                            pendingStatuses[target][pendingStatusCounts[target]] = inflictedStatus;
                            ++pendingStatusCounts[target];
                        }
                        else {
                            pendingStatuses[target + 4][pendingStatusCounts[target + 4]] = inflictedStatus;
                            ++pendingStatusCounts[target + 4];
                        }
                    }
                }
            }
        }
        if (totalDamage >= 9999) {
            totalDamage = 9999;
        }
        Renderer.attackResult[0] = totalDamage;
        Renderer.attackResult[1] = hits;
        Renderer.attackResult[2] = crits;
    }

    private static int skillOfItem(final int item) {
        short skill = 0;
        if (item == 1) {
            skill = 91;
        }
        else if (item == 2) {
            skill = 92;
        }
        else if (item == 3) {
            skill = 93;
        }
        else if (item >= 7 && item < 48) {
            skill = Game.weaponTable[item - 7][5];
        }
        else if (item >= 48) {
            skill = Game.armorTable[item - 48][3];
        }
        return skill;
    }

    private static boolean removeFallenEnemies() {
        int fleeing = 0;
        int pending = 0;
        int index = 0;
        while (true) {
            if (index >= Renderer.unitStats.length) {
                if (Renderer.counter >= 2) {
                    Renderer.counter = 0;
                    return true;
                }
                break;
            }
            else {
                if ((Renderer.unitStats[index][24] & 0x1) != 0x0 && Renderer.unitStats[index][26] == 1) {
                    if (Renderer.counter >= 2) {
                        Renderer.unitStats[index][26] = 0;
                    }
                    if (Renderer.unitStats[index][30] == 3) {
                        fleeing = 1;
                    }
                    pending = 1;
                }
                ++index;
            }
        }
        if (pending != 0) {
            if (Renderer.counter == 0) {
                if (fleeing != 0) {
                    Game.playSound(1, 21);
                }
                else {
                    Game.playSound(1, 19);
                }
            }
            ++Renderer.counter;
            return false;
        }
        return true;
    }

    private static boolean updateBossDeath() {
        boolean active;
        if ((Renderer.unitStats[0][24] & 0x1) != 0x0 && Renderer.unitStats[0][26] == 1) {
            active = true;
            if (Renderer.counter >= Renderer.enemySprites[0].measure(0) + 30) {
                Renderer.unitStats[0][26] = 0;
                Renderer.counter = 0;
                active = false;
            }
        }
        else {
            active = false;
        }
        if (active) {
            if (Renderer.counter == 0 || Renderer.counter == 4) {
                // white flash over the battle area
                Game.playSound(1, 35);
                Renderer.canvasGraphics.setColor(16777215);
                Renderer.canvasGraphics.fillRect(0, 0, 320, 145);
            }
            else if (Renderer.counter == 10) {
                Game.playSound(1, 20);
                DataReader.vibrate(8580);
            }
            if (Renderer.battleId == 123 && Renderer.counter > 30) {
                ++Renderer.unitStats[0][2];
            }
            ++Renderer.counter;
        }
        else {
            Game.stopSounds(1);
        }
        return !active;
    }

    // Returns 0 for a downed target, 10000 for a miss, else the effect amount.
    private static int evaluateSkill(final byte side, final int target, final int skill) {
        int resistance;
        int weakness;
        int immunity;
        int status;
        int targetPower;
        if ((side & 0x2) != 0x0) {
            resistance = unitStats[target][19];
            weakness = unitStats[target][20];
            immunity = unitStats[target][21];
            status = unitStats[target][24];
            targetPower = unitStats[target][23];
        }
        else {
            resistance = heroBattleStats[target][4];
            weakness = 0;
            immunity = heroBattleStats[target][6];
            status = saveData.members[target].status;
            targetPower = saveData.members[target].hp;
        }
        int result = 0;
        switch (Game.skillTable[skill][4]) {
            case 1: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                int critChance = 148 + Game.skillTable[skill][8] - resistance;
                int base = Game.skillTable[skill][2];
                if ((weakness & Game.skillTable[skill][3]) != 0x0) {
                    base += base / 2;
                }
                if ((immunity & Game.skillTable[skill][3]) != 0x0) {
                    base /= 2;
                }
                if (base <= 0) {
                    base = 1;
                }
                result = base + (Game.random.nextInt() >>> 1) % base;
                if (critChance >= (Game.random.nextInt() >>> 1) % 201) {
                    result <<= 1;
                }
                if (result >= 9999) {
                    result = 9999;
                    break;
                }
                break;
            }
            case 2: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                if ((unitStats[target][18] & 0x8) == 0x0) {
                    result = 10000;
                    break;
                }
                final int critChance = 172 + Game.skillTable[skill][8] - resistance;
                char base = Game.skillTable[skill][2];
                if (base <= 0) {
                    base = '\u0001';
                }
                result = base + (Game.random.nextInt() >>> 1) % base;
                if (critChance >= (Game.random.nextInt() >>> 1) % 201) {
                    result <<= 1;
                }
                if (result >= 9999) {
                    result = 9999;
                    break;
                }
                break;
            }
            case 3: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                if ((status & Game.skillTable[skill][2]) != 0x0) {
                    result = 10000;
                    break;
                }
                int chance = 148 + Game.skillTable[skill][8] - resistance;
                if ((weakness & Game.skillTable[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.skillTable[skill][3]) != 0x0) {
                    chance -= 148;
                }
                if (chance < (Game.random.nextInt() >>> 1) % 201) {
                    result = 10000;
                    break;
                }
                result = 1;
                break;
            }
            case 4: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                int chance = 148 + Game.skillTable[skill][8] - resistance;
                if ((weakness & Game.skillTable[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.skillTable[skill][3]) != 0x0) {
                    chance -= 148;
                }
                if (chance < (Game.random.nextInt() >>> 1) % 201) {
                    result = 10000;
                    break;
                }
                result = 1;
                break;
            }
            case 5: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                int chance = 148 + Game.skillTable[skill][8] - resistance;
                if ((weakness & Game.skillTable[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.skillTable[skill][3]) != 0x0) {
                    chance -= 148;
                }
                if (chance < (Game.random.nextInt() >>> 1) % 201) {
                    result = 10000;
                    break;
                }
                result = 1;
                break;
            }
            case 7: {
                if ((status & 0x3) != 0x0) {
                    if ((side & 0x2) != 0x0) {
                        result = 0;
                        break;
                    }
                    result = 10000;
                    break;
                }
                else {
                    final char base = Game.skillTable[skill][2];
                    result = -(base + (Game.random.nextInt() >>> 1) % base);
                    break;
                }
            }
            case 15: {
                if ((status & 0x3) != 0x0) {
                    if ((side & 0x2) != 0x0) {
                        result = 0;
                        break;
                    }
                    result = 10000;
                    break;
                }
                else {
                    result = -9999;
                    break;
                }
            }
            case 18: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                if (targetPower > 300 || (status & Game.skillTable[skill][2]) != 0x0) {
                    result = 10000;
                    break;
                }
                if ((immunity & Game.skillTable[skill][3]) != 0x0) {
                    result = 10000;
                    break;
                }
                result = 1;
                break;
            }
            case 17: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                int chance = 148 + Game.skillTable[skill][8] - resistance;
                if ((weakness & Game.skillTable[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.skillTable[skill][3]) != 0x0) {
                    chance -= 148;
                }
                if (chance < (Game.random.nextInt() >>> 1) % 201) {
                    result = 10000;
                    break;
                }
                result = 1;
                break;
            }
            case 8: {
                if ((status & Game.skillTable[skill][2]) == 0x0) {
                    result = 10000;
                    break;
                }
                if ((Game.skillTable[skill][2] & 0x1) != 0x0) {
                    int amount = -1;
                    if (Game.skillTable[skill][8] == 255) {
                        amount = -saveData.members[target].hp;
                    }
                    result = amount;
                    break;
                }
                result = 1;
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16: {
                if ((status & 0x3) != 0x0) {
                    if ((side & 0x2) != 0x0) {
                        result = 0;
                        break;
                    }
                    result = 10000;
                    break;
                }
                else {
                    result = 1;
                    break;
                }
            }
            case 14: {
                result = 1;
                break;
            }
        }
        return result;
    }

    private void stepTurn() {
        if (Renderer.actionQueue[Renderer.actionIndex] < 4) {
            if ((Game.saveData.members[Renderer.actionQueue[Renderer.actionIndex]].status & 0x33) != 0x0 || heroesSkipped) {
                if ((Game.saveData.members[Renderer.actionQueue[Renderer.actionIndex]].status & 0x10) != 0x0) {
                    if ((Game.random.nextInt() >>> 1) % 100 < 25) {
                        removeStatus((byte)16, Renderer.actionQueue[Renderer.actionIndex]);
                    }
                }
                if ((Game.saveData.members[Renderer.actionQueue[Renderer.actionIndex]].status & 0x20) != 0x0) {
                    if (Game.saveData.members[Renderer.actionQueue[Renderer.actionIndex]].hp - (Game.random.nextInt() >>> 1) % 81 > 0) {
                        removeStatus((byte)32, Renderer.actionQueue[Renderer.actionIndex]);
                    }
                }
                if (++Renderer.actionIndex >= Renderer.actionQueue.length) {
                    targetIndex = 23;
                }
            }
            else {
                switch (Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][0]) {
                    case 0: {
                        startLoad(1, Game.weaponTable[Game.saveData.members[Renderer.actionQueue[Renderer.actionIndex]].weaponSlot][0]);
                        break;
                    }
                }
                targetIndex = 31;
            }
        }
        else if ((Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][24] & 0x33) != 0x0 || Renderer.enemiesSkipped) {
            if ((Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][24] & 0x10) != 0x0) {
                if ((Game.random.nextInt() >>> 1) % 100 < 10) {
                    removeStatus((byte)16, Renderer.actionQueue[Renderer.actionIndex]);
                }
            }
            if ((Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][24] & 0x20) != 0x0) {
                if (Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][7] - (Game.random.nextInt() >>> 1) % 81 > 0) {
                    removeStatus((byte)32, Renderer.actionQueue[Renderer.actionIndex]);
                }
            }
            if (++Renderer.actionIndex >= Renderer.actionQueue.length) {
                targetIndex = 23;
            }
        }
        else {
            int enemy = Renderer.actionQueue[Renderer.actionIndex] - 4;
            if ((Renderer.unitStats[enemy][24] & 0xFFFFFF80) != 0x0) {
                if ((Game.random.nextInt() >>> 1) % 100 < 25) {
                    removeStatus((byte)(-128), enemy + 4);
                }
            }
            planning: {
                if ((Renderer.unitStats[enemy][24] & 0xFFFFFF80) == 0x0) {
                    final int enemyLevel = Renderer.unitStats[enemy][8];
                    final int heroLevel = Game.saveData.members[0].level << 1;
                    final int fleeRoll = (Game.random.nextInt() >>> 1) % 50;
                    if ((Game.battleRecords[battleId * 15 + 1] & 0xFF) != 0x0 || enemyLevel == 255 || enemyLevel - heroLevel + fleeRoll >= 80) {
                        int aliveCount = 0;
                        for (int i = 0; i < 4; ++i) {
                            if ((Game.saveData.members[i].status & 0x3) == 0x0) {
                                ++aliveCount;
                            }
                        }
                        final int[] alive = new int[aliveCount];
                        int filled = 0;
                        for (int j = 0; j < 4; ++j) {
                            if ((Game.saveData.members[j].status & 0x3) == 0x0) {
                                alive[filled] = j;
                                ++filled;
                            }
                        }
                        Renderer.unitStats[enemy][31] = -1;
                        for (int k = 0; k < alive.length; ++k) {
                            if ((Game.random.nextInt() >>> 1) % 2 == 0) {
                                Renderer.unitStats[enemy][31] = alive[k];
                                break;
                            }
                        }
                        if (Renderer.unitStats[enemy][31] == -1) {
                            Renderer.unitStats[enemy][31] = alive[alive.length - 1];
                        }
                        if (Renderer.unitStats[enemy][3] >= Renderer.enemyAiTable.length - 1) {
                            Renderer.unitStats[enemy][30] = 0;
                            break planning;
                        }
                        if ((Game.random.nextInt() >>> 1) % 129 < Renderer.enemyAiTable[Renderer.unitStats[enemy][3]][0] && (Renderer.unitStats[enemy][24] & 0x40) == 0x0) {
                            Renderer.unitStats[enemy][30] = 1;
                            Renderer.unitStats[enemy][9] = Renderer.enemyAiTable[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][28] + 2];
                            // advance to the next listed action, wrapping at the end of the list
                            do {
                                ++Renderer.unitStats[enemy][28];
                                if (Renderer.unitStats[enemy][28] + 2 < 10 && Renderer.enemyAiTable[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][28] + 2] != 255) {
                                    break planning;
                                }
                            } while (Renderer.unitStats[enemy][28] + 2 < 10);
                            Renderer.unitStats[enemy][28] = 0;
                            break planning;
                        }
                        if ((Game.random.nextInt() >>> 1) % 129 < Renderer.enemyAiTable[Renderer.unitStats[enemy][3]][1]) {
                            Renderer.unitStats[enemy][30] = 2;
                            Renderer.unitStats[enemy][9] = Renderer.enemyAiTable[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][29] + 11];
                            do {
                                ++Renderer.unitStats[enemy][29];
                                if (Renderer.unitStats[enemy][29] + 11 < 15 && Renderer.enemyAiTable[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][29] + 11] != 255) {
                                    break planning;
                                }
                            } while (Renderer.unitStats[enemy][29] + 11 < 15);
                            Renderer.unitStats[enemy][29] = 0;
                            break planning;
                        }
                        Renderer.unitStats[enemy][30] = 0;
                    }
                    else {
                        Renderer.unitStats[enemy][30] = 3;
                    }
                }
                else {
                    final int[] activeUnitIndices = activeUnitIndices();
                    Renderer.unitStats[enemy][31] = activeUnitIndices[(Game.random.nextInt() >>> 1) % activeUnitIndices.length];
                    Renderer.unitStats[enemy][30] = 0;
                }
            }
            if (Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][30] == 1 || Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][30] == 2) {
                startLoad(2, Game.skillTable[Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][9]][5]);
            }
            targetIndex = 31;
        }
    }

    static {
        Renderer.heroBattleStats = new int[4][8];
        Renderer.enemySprites = new Sprite[4];
        Renderer.soldierPoses = new byte[] { 0, 0, 0, 0 };
        Renderer.counter = 0;
        Renderer.attackResult = new int[] { 0, 0, 0 };
    }


    // Applies an item's effect to a party member, or to an enemy when bit 1 of mode is set.
    private static void applyItemEffect(byte mode, int unit, int item) {
        if ((mode & 2) != 0) {
            if (unitAmounts[unit] == 10000 || unitAmounts[unit] == 0) {
                return;
            }
        } else if (partyAmounts[unit] == 10000 || partyAmounts[unit] == 0) {
            return;
        }
        switch (Game.skillTable[item][4]) {
            case '\u0003':
            case '\u0012':
                if ((mode & 2) != 0) {
                    applyStatus((byte) Game.skillTable[item][2], unit + 4);
                    unitAmounts[unit] = 0;
                    break;
                }
                applyStatus((byte) Game.skillTable[item][2], unit);
                if ((Game.skillTable[item][2] & 1) != 0) {
                    Game.saveData.members[unit].hp = 0;
                    fillStatusList();
                }
                partyAmounts[unit] = 0;
                break;
            case '\u0004':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    if (unitStats[unit][25] <= 0) {
                        unitAmounts[unit] = 10000;
                        return;
                    }
                    unitStats[unit][25]--;
                    break;
                }
                partyAmounts[unit] = 0;
                if (heroBattleStats[unit][7] <= 0) {
                    partyAmounts[unit] = 10000;
                    return;
                }
                if (heroBattleStats[unit][7] >= 2) {
                    heroBattleStats[unit][7] = 1;
                    if ((soldierEffects[unit] & 0x100) != 0) {
                        soldierEffects[unit] &= 0x6ff;
                        if (savedSoldierEffects[unit] != 0) {
                            soldierEffects[unit] = savedSoldierEffects[unit] | soldierEffects[unit] & 6;
                            savedSoldierEffects[unit] = 0;
                        }
                    }
                    break;
                }
                heroBattleStats[unit][7] = 0;
                savedSoldierEffects[unit] = soldierEffects[unit] & ~6;
                soldierEffects[unit] = 0x200 | soldierEffects[unit] & 6;
                break;
            case '\u0005':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    if (unitStats[unit][8] <= 0) {
                        unitAmounts[unit] = 10000;
                        return;
                    }
                    unitStats[unit][8] -= Game.skillTable[item][2];
                    if (unitStats[unit][8] <= 0) {
                        unitStats[unit][8] = 0;
                    }
                }
                break;
            case '\b':
                if ((mode & 2) == 0) {
                    removeStatus((byte) Game.skillTable[item][2], unit);
                    if ((Game.skillTable[item][2] & 1) == 0) {
                        partyAmounts[unit] = 0;
                        break;
                    }
                    if (item == 29) {
                        soldierPoses[unit] = 0;
                    }
                }
                break;
            case '\t':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    unitStats[unit][11] += Game.skillTable[item][2];
                    if (unitStats[unit][11] >= 255) {
                        unitStats[unit][11] = 255;
                    }
                    break;
                }
                partyAmounts[unit] = 0;
                heroBattleStats[unit][1] += Game.skillTable[item][2];
                if (heroBattleStats[unit][1] >= 255) {
                    heroBattleStats[unit][1] = 255;
                }
                soldierEffects[unit] = 1 | soldierEffects[unit] & 6;
                break;
            case '\n':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    unitStats[unit][21] |= Game.skillTable[item][2];
                    break;
                }
                partyAmounts[unit] = 0;
                heroBattleStats[unit][6] |= Game.skillTable[item][2];
                if (item == 7) {
                    soldierEffects[unit] = 8 | soldierEffects[unit] & 6;
                    break;
                }
                if (item == 11) {
                    soldierEffects[unit] = 0x10 | soldierEffects[unit] & 6;
                    break;
                }
                if (item == 15) {
                    soldierEffects[unit] = 0x20 | soldierEffects[unit] & 6;
                    break;
                }
                if (item == 27) {
                    soldierEffects[unit] = 0x40 | soldierEffects[unit] & 6;
                    break;
                }
                if (item == 31) {
                    soldierEffects[unit] = 0x80 | soldierEffects[unit] & 6;
                }
                break;
            case '\u000b':
                if ((mode & 2) == 0) {
                    partyAmounts[unit] = 0;
                    heroBattleStats[unit][3] += Game.skillTable[item][2];
                    if (heroBattleStats[unit][3] > 255) {
                        heroBattleStats[unit][3] = 255;
                    }
                    heroBattleStats[unit][2] += Game.skillTable[item][8];
                    if (heroBattleStats[unit][2] > 255) {
                        heroBattleStats[unit][2] = 255;
                    }
                }
                break;
            case '\f':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    if (unitStats[unit][25] >= 2) {
                        unitAmounts[unit] = 10000;
                        return;
                    }
                    unitStats[unit][25]++;
                    break;
                }
                partyAmounts[unit] = 0;
                if (heroBattleStats[unit][7] >= 2) {
                    partyAmounts[unit] = 10000;
                    return;
                }
                if (heroBattleStats[unit][7] <= 0) {
                    heroBattleStats[unit][7] = 1;
                    if ((soldierEffects[unit] & 0x200) != 0) {
                        soldierEffects[unit] &= 0x5ff;
                        if (savedSoldierEffects[unit] != 0) {
                            soldierEffects[unit] = savedSoldierEffects[unit] | soldierEffects[unit] & 6;
                            savedSoldierEffects[unit] = 0;
                        }
                    }
                    break;
                }
                heroBattleStats[unit][7] = 2;
                savedSoldierEffects[unit] = soldierEffects[unit] & ~6;
                soldierEffects[unit] = 0x100 | soldierEffects[unit] & 6;
                break;
            case '\r':
                if ((mode & 2) == 0) {
                    partyAmounts[unit] = 0;
                    heroBattleStats[unit][3] += Game.skillTable[item][2];
                    if (heroBattleStats[unit][3] >= 255) {
                        heroBattleStats[unit][3] = 255;
                    }
                }
                break;
            case '\u000e':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    unitStats[unit][10] -= Game.skillTable[item][2];
                    if (unitStats[unit][10] <= 0) {
                        unitStats[unit][10] = 0;
                    }
                    break;
                }
                partyAmounts[unit] = 0;
                heroBattleStats[unit][0] -= Game.skillTable[item][2];
                if (heroBattleStats[unit][0] <= 0) {
                    heroBattleStats[unit][0] = 0;
                }
                break;
            case '\u000f':
                if ((mode & 2) != 0) {
                    unitStats[unit][24] = 0;
                    for (int i = 0; i < statusLists[unit + 4].length; i++) {
                        statusLists[unit + 4][i] = 0;
                    }
                    break;
                }
                Game.saveData.members[unit].status = 0;
                for (int i = 0; i < statusLists[unit].length; i++) {
                    statusLists[unit][i] = 0;
                }
                break;
            case '\u0010':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    unitStats[unit][10] += Game.skillTable[item][2];
                    if (unitStats[unit][10] >= 255) {
                        unitStats[unit][10] = 255;
                    }
                    break;
                }
                partyAmounts[unit] = 0;
                heroBattleStats[unit][0] += Game.skillTable[item][2];
                if (heroBattleStats[unit][0] >= 255) {
                    heroBattleStats[unit][0] = 255;
                }
                if (item == 4) {
                    soldierEffects[unit] |= 2;
                    break;
                }
                soldierEffects[unit] |= 4;
                break;
            case '\u0011':
                if ((mode & 2) != 0) {
                    unitAmounts[unit] = 0;
                    unitStats[unit][21] = 0;
                    break;
                }
                partyAmounts[unit] = 0;
                heroBattleStats[unit][6] = 0;
                soldierEffects[unit] = 0x400 | soldierEffects[unit] & 6;
                savedSoldierEffects[unit] = 0;
                break;
            default:
                break;
        }
        if ((mode & 2) == 0) {
            applySoldierTint(unit);
        }
    }

    private static void selectNextSlot(boolean next) {
        if (next) {
            nextSlot = -1;
            for(int i = activeSlot + 1;i < 4;++i) {
                if ((Game.saveData.members[i].status & 51) == 0) {
                    nextSlot = i;
                    return;
                }
            }
        } else {
            nextSlot = -2;
            for(int i = activeSlot - 1;i >= 0;--i) {
                if ((Game.saveData.members[i].status & 51) == 0) {
                    nextSlot = i;
                    return;
                }
            }
        }
    }

    private static boolean advanceLunge(int unit) {
        soldierPoses[unit] = 4;
        if (slotOffsetX[unit] == 24) {
            soldierPoses[unit] = 0;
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
        soldierPoses[unit] = 5;
        if (slotOffsetX[unit] <= 0) {
            animFrames[unit] = 0;
            soldierPoses[unit] = 0;
            return true;
        } else {
            ++animFrames[unit];
            slotOffsetX[unit] -= 6;
            return false;
        }
    }

    private static boolean waitTurn(int unit) {
        int framesOver = windUpFrame - 10;
        soldierPoses[unit] = 10;
        if (framesOver > 0) {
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
                soldierPoses[i] = 5;
                slotOffsetX[i] -= 12;
                if (270 + i * 5 - slotOffsetX[i] <= DataReader.displayWidth) {
                    isDone = false;
                }
            }
        }

        return isDone;
    }

    private static boolean recoilStep(int unit) {
        runReady[unit] = false;
        soldierPoses[unit] = 7;
        if (animFrames[unit] == 0) {
            DataReader.vibrate(132);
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
                    soldierPoses[unit] = 9;
                } else if (actionPlans[unit][0] == 3) {
                    runReady[unit] = true;
                    soldierPoses[unit] = 6;
                } else {
                    soldierPoses[unit] = 0;
                }
            } else {
                soldierPoses[unit] = 3;
            }

            return true;
        } else {
            ++animFrames[unit];
            return false;
        }
    }

    private static boolean jumpAnimation(int idx) {
        soldierPoses[idx] = 8;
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

    private static boolean stepTextBounce() {
        if (bounceStep == 7) {
            bounceStep = 0;
            return true;
        } else {
            if (bounceStep != 1 && bounceStep != 3) {
                if (bounceStep == 2) {
                    textBounceY += 4;
                } else {
                    textBounceY = 0;
                }
            } else {
                textBounceY = 8;
            }

            ++bounceStep;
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
                helpTextId = -1;
            }

            if (currentIndex == 1) {
                hidePanel(commandMenu);
                Game.setSoftKeys(149, 150);
            }

            if (currentIndex == 6) {
                Game.setSoftKeys(-2, -2);
            }

            if (currentIndex == 3) {
                hidePanel(skillMenu);
            }

            if (currentIndex == 4) {
                hidePanel(bagMenu);
                hidePanel(gearMenu);
            }

            if (targetIndex == 28) {
                resetPanels();
            }

            if (targetIndex == 1) {
                bringToFront(commandMenu);
                commandMenu.selectIndex(lastChoices[activeSlot][0]);
                for(firstStandingMember = 0;firstStandingMember < 4 && (Game.saveData.members[firstStandingMember].status & 3) != 0;++firstStandingMember) {
                    ;
                }

                if (activeSlot <= firstStandingMember) {
                    Game.setSoftKeys(149, -1);
                } else {
                    Game.setSoftKeys(149, 150);
                }
            }

            if (targetIndex == 3) {
                commandMenu.ready = false;
                bringToFront(skillMenu);
                skillMenu.selectIndex(lastChoices[activeSlot][1]);
            }

            if (targetIndex == 4) {
                commandMenu.ready = false;
                if (lastChoices[activeSlot][1] >= 0) {
                    bringToFront(bagMenu);
                    bagMenu.selectIndex(lastChoices[activeSlot][1]);
                } else {
                    bringToFront(gearMenu);
                    gearMenu.selectIndex(100 + lastChoices[activeSlot][1]);
                }
            }
        }

        super.syncIndex();
    }

    // Loads the battle tables from the resource pack.
    public Renderer() {
        short[] unusedDefaults = {-1, -1, -1, -1};
        reservedItems = new int[4];
        loadedBackground = -1;
        DataReader.open("cp", Game.tableFileStarts);
        byte[] actionData;
        int actionCount = DataReader.readShort(actionData = DataReader.readEntry(15), 0);
        int actionPos = 2;
        enemyKinds = new short[actionCount][22];
        for (int row = 0; row < actionCount; row++) {
            enemyKinds[row][0] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][1] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][2] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][3] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][4] = (short) DataReader.readShort(actionData, actionPos);
            actionPos += 2;
            enemyKinds[row][5] = (short) DataReader.readShort(actionData, actionPos);
            actionPos += 2;
            enemyKinds[row][6] = (short) DataReader.readShort(actionData, actionPos);
            actionPos += 2;
            enemyKinds[row][7] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][8] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][9] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][10] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][11] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][12] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][13] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][14] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][15] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][16] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][17] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][18] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][19] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][20] = (short) (actionData[actionPos++] & 0xff);
            enemyKinds[row][21] = (short) (actionData[actionPos++] & 0xff);
        }
        byte[] enemyData;
        int enemyCount = DataReader.readShort(enemyData = DataReader.readEntry(16), 0);
        int enemyPos = 2;
        enemyAiTable = new short[enemyCount][16];
        for (int row = 0; row < enemyCount; row++) {
            enemyAiTable[row][0] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][1] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][2] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][3] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][4] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][5] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][6] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][7] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][8] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][9] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][10] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][11] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][12] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][13] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][14] = (short) (enemyData[enemyPos++] & 0xff);
            enemyAiTable[row][15] = (short) (enemyData[enemyPos++] & 0xff);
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
        statusTintColors = new int[expCount];
        for (int level = 0; level < expCount; level++) {
            statusTintColors[level] = DataReader.readInt(expData, expPos);
            expPos += 4;
        }
        animFrames = new byte[4];
        slotOffsetX = new short[4];
        slotOffsetY = new byte[4];
        runReady = new boolean[4];
        actionPlans = new int[4][3];
        statusLists = new byte[13][8];
        pendingStatuses = new byte[13][8];
        pendingStatusCounts = new byte[13];
        heroBattleStats = new int[4][8];
        soldierEffects = new int[4];
        savedSoldierEffects = new int[4];
        DataReader.close();
    }

    public final void prepareBattle(int background, int battle) {
        backgroundIndex = background;
        requestedBattle = battle;
        Game.pageIndex = 0;
        backgroundReady = false;
        enemiesReady = false;
    }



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
                if (backgroundIndex != loadedBackground || backgroundSprite == null) {
                    DataReader.open("bg", Game.backgroundFileStarts);
                    backgroundSprite = Game.getEntity(60, 0 + 2 * animTable[backgroundIndex][0], 1 + 2 * animTable[backgroundIndex][0]);
                    DataReader.close();
                    loadedBackground = backgroundIndex;
                }

                backgroundX = 160;
                DataReader.screenGraphics.setColor(0);
                backgroundSprite.palette = animTable[backgroundIndex][2];
                DataReader.screenGraphics.setClip(0, 0, DataReader.screenImage.getWidth(), DataReader.screenImage.getHeight());
                DataReader.screenGraphics.fillRect(0, 0, DataReader.screenImage.getWidth(), DataReader.screenImage.getHeight());
                backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);

                int row;
                int col;
                for (row = 0; row < statusLists.length; ++row) {
                    for (col = 0; col < statusLists[row].length; ++col) {
                        statusLists[row][col] = 0;
                    }
                }

                for (row = 0; row < 4; ++row) {
                    slotOffsetX[row] = 0;
                    slotOffsetY[row] = 0;
                    runReady[row] = false;
                    soldierEffects[row] = 0;
                    savedSoldierEffects[row] = 0;
                    applySoldierTint(row);
                    soldierPoses[row] = 0;

                    // Re-apply every status bit the member still carries
                    for (col = 0; col < 8; ++col) {
                        byte bit = (byte) (1 << col);
                        if ((Game.saveData.members[row].status & bit) != 0) {
                            applyStatus(bit, row);
                        }
                    }
                }

                refreshFlags();
                backgroundReady = true;
                Game.pageIndex = 2;
                break;

            case 2:
                counter = 0;
                setupBattle(requestedBattle);
                pendingStats = new int[4][6];
                partyAmounts = new int[4];
                unitAmounts = new int[unitStats.length];
                actionQueue = new int[unitStats.length + 4];

                for (row = 0; row < unitStats.length; ++row) {
                    if (unitStats[row][26] == 1) {
                        int unitId = unitStats[row][0];
                        unitStats[row][3] = enemyKinds[unitId][0];
                        unitStats[row][5] = enemyKinds[unitId][4];
                        unitStats[row][6] = enemyKinds[unitId][5];
                        unitStats[row][7] = enemyKinds[unitId][6];
                        unitStats[row][8] = enemyKinds[unitId][7];
                        unitStats[row][9] = enemyKinds[unitId][8];
                        unitStats[row][10] = enemyKinds[unitId][9];
                        unitStats[row][11] = enemyKinds[unitId][10];
                        unitStats[row][12] = enemyKinds[unitId][11];
                        unitStats[row][13] = enemyKinds[unitId][12];
                        unitStats[row][14] = enemyKinds[unitId][13];
                        unitStats[row][15] = enemyKinds[unitId][14];
                        unitStats[row][16] = enemyKinds[unitId][15];
                        unitStats[row][17] = enemyKinds[unitId][16];
                        unitStats[row][18] = enemyKinds[unitId][17];
                        unitStats[row][19] = enemyKinds[unitId][18];
                        unitStats[row][20] = enemyKinds[unitId][19];
                        unitStats[row][21] = enemyKinds[unitId][20];
                        unitStats[row][22] = enemyKinds[unitId][21];
                        unitStats[row][23] = unitStats[row][7];
                        unitStats[row][25] = 1;

                        for (col = 0; col < 4; ++col) {
                            if (unitId == (255 & battleRecords[battleId * 15 + 3 + col * 3])) {
                                unitStats[row][37] = col;
                                Sprite sprite;
                                unitStats[row][38] = (sprite = enemySprites[col]).frameWidth(0) - sprite.anchorX(0);
                                unitStats[row][33] = rangeOf(enemySprites[col]);
                                unitStats[row][34] = enemySprites[col].imageData.width;
                                unitStats[row][35] = enemySprites[col].imageData.height;
                                break;
                            }
                        }
                    } else {
                        applyStatus((byte) 1, row + 4);
                    }
                }

                Game.pageIndex = 3;
                enemiesReady = true;
                break;

            case 3:
                for (row = 0; row < 4; ++row) {
                    heroBattleStats[row][2] = 0;
                    heroBattleStats[row][1] = 0;
                    heroBattleStats[row][0] = Game.getEvasion(row);
                    heroBattleStats[row][6] = Game.getElementMask(row);
                    heroBattleStats[row][4] = Game.saveData.members[row].magicBase;
                    heroBattleStats[row][3] = 0;
                    heroBattleStats[row][5] = 0;
                    heroBattleStats[row][7] = 1;
                }

                currentIndex = 0;
                enemiesSkipped = false;
                heroesSkipped = false;
                // Initiative roll from the lead member's stats, reduced by the encounter's own value
                if ((255 & battleRecords[battleId * 15 + 1]) != 1) {
                    int roll;
                    if ((roll = (roll = 2 * ((Game.saveData.members[0].attack + Game.saveData.members[0].resist) / 8) + (random.nextInt() >>> 1) % (100 - (Game.saveData.members[0].attack + Game.saveData.members[0].resist) / 8)) - (255 & battleRecords[battleId * 15 + 2])) >= 90) {
                        enemiesSkipped = true;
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
                Game.prefetchSound(0, 15);
                targetIndex = 0;
                currentIndex = 0;
                resetPanels();
                (enemyListMenu = new Menu()).setContent(0, 145, 160, 58, true, null, null);
                enemyListMenu.cellTexts = new byte[4][];
                enemyListMenu.secondaryTexts = new byte[4][];
                enemyListMenu.columnCount = 1;
                enemyListMenu.visibleRows = 4;
                enemyListMenu.scrollable = false;
                fillEnemyList();
                addPanel(enemyListMenu);
                (partyListMenu = new Menu()).setContent(160, 145, 160, 58, true, null, null);
                partyListMenu.visibleRows = 4;
                partyListMenu.columnCount = 1;
                partyListMenu.cellTexts = new byte[4][];
                partyListMenu.secondaryTexts = new byte[4][];
                partyListMenu.cellStyles = new int[4];
                partyListMenu.scrollable = false;
                fillStatusList();
                addPanel(partyListMenu);
                commandMenu = new Menu();
                byte[][] options;
                (options = new byte[4][])[0] = DataReader.loadString(13);
                options[1] = DataReader.loadString(50);
                options[2] = DataReader.loadString(49);
                options[3] = DataReader.loadString(14);
                commandMenu.setContent(80, 145, 80, 58, true, options, null);
                commandMenu.visibleRows = 4;
                commandMenu.layoutCells(true);
                commandMenu.computeColumnOffsets();
                commandMenu.focusable = true;
                commandMenu.ready = false;
                addPanel(commandMenu);

                for (int option = 0; option < 4; ++option) {
                    commandMenu.setStateIndex(option + 6);
                    commandMenu.selectIndex(0);
                    commandMenu.saveState();
                }

                (skillMenu = new Menu()).setContent(0, 145, 320, 58, true, null, null);
                skillMenu.rowHeaders = new byte[8][];
                skillMenu.cellTexts = new byte[24][];
                skillMenu.icons = new int[24];
                skillMenu.cellStyles = new int[24];
                skillMenu.focusable = true;
                skillMenu.rowHeaderWidth = 40;
                skillMenu.visibleRows = 4;
                skillMenu.columnCount = 3;
                skillMenu.ready = false;
                addPanel(skillMenu);
                (bagMenu = new Menu()).setContent(0, 145, 320, 58, true, null, null);
                bagMenu.cellTexts = new byte[86][];
                bagMenu.secondaryTexts = new byte[86][];
                bagMenu.icons = new int[86];
                bagMenu.cellStyles = new int[86];
                bagMenu.focusable = true;
                bagMenu.visibleRows = 4;
                bagMenu.columnCount = 2;
                bagMenu.ready = false;
                bagMenu.hasPrev = true;
                addPanel(bagMenu);
                (gearMenu = new Menu()).setContent(0, 145, 320, 58, true, null, null);
                gearMenu.cellTexts = new byte[itemIds.length][];
                gearMenu.icons = new int[itemIds.length];
                gearMenu.focusable = true;
                gearMenu.visibleRows = 4;
                gearMenu.columnCount = 1;
                gearMenu.ready = false;
                gearMenu.hasNext = true;
                addPanel(gearMenu);
                helpTextId = -1;
                curtainHeight = 0;
                hitMarksRequested = false;
                firstStandingMember = 0;
                return true;
        }

        return false;
    }

    private static void setupBattle(int battle) {
        int count = 0;
        battleId = battle;
        int idx;
        int n;
        layoutType = battleRecords[battle * 15] & 255;
        unitIndices = encounterGroups[battleRecords[battleId * 15] & 255];
        int main_idx;
        switch (layoutType) {
            case 0:
                unitStats = new int[9][39];

                for (idx = 0; idx < 9; ++idx) {
                    unitStats[idx][26] = 0;
                }

                for (idx = 0; idx < 4; ++idx) {
                    if ((battleRecords[battle * 15 + 3 + idx * 3] & 255) != 255) {
                        for (n = (random.nextInt() >>> 1) % ((battleRecords[battle * 15 + 3 + idx * 3 + 2] & 255) - (battleRecords[battle * 15 + 3 + idx * 3 + 1] & 255) + 1) + (battleRecords[battle * 15 + 3 + idx * 3 + 1] & 255); n > 0 && count < 9; ++count) {
                            unitStats[count][26] = 1;
                            unitStats[count][0] = battleRecords[battle * 15 + 3 + idx * 3] & 255;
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
                    if ((battleRecords[battle * 15 + 3 + slotIdx * 3] & 255) != 255) {
                        n = (random.nextInt() >>> 1) % ((battleRecords[battle * 15 + 3 + slotIdx * 3 + 2] & 255) - (battleRecords[battle * 15 + 3 + slotIdx * 3 + 1] & 255) + 1) + (battleRecords[battle * 15 + 3 + slotIdx * 3 + 1] & 255);
                        if (enemyKinds[(battleRecords[battle * 15 + 3 + slotIdx * 3] & 255)][1] == 0) {
                            while (n > 0 && main_idx < 8) {
                                unitStats[main_idx][26] = 1;
                                unitStats[main_idx][0] = battleRecords[battle * 15 + 3 + slotIdx * 3] & 255;
                                unitStats[main_idx][1] = 0 + eightSlotLayout[main_idx][0];
                                unitStats[main_idx][2] = eightSlotLayout[main_idx][1];
                                --n;
                                ++main_idx;
                            }
                        } else {
                            while (n > 0 && small_idx < 2) {
                                unitStats[small_idx][26] = 1;
                                unitStats[small_idx][0] = battleRecords[battle * 15 + 3 + slotIdx * 3] & 255;
                                unitStats[small_idx][1] = 0 + eightSlotLayout[small_idx][0];
                                unitStats[small_idx][2] = eightSlotLayout[small_idx][1];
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
                    if ((battleRecords[battle * 15 + 3 + idx * 3] & 255) != 255) {
                        for (n = (random.nextInt() >>> 1) % ((battleRecords[battle * 15 + 3 + idx * 3 + 2] & 255) - (battleRecords[battle * 15 + 3 + idx * 3 + 1] & 255) + 1) + (battleRecords[battle * 15 + 3 + idx * 3 + 1] & 255); n > 0 && count < 4; ++count) {
                            unitStats[count][26] = 1;
                            unitStats[count][0] = battleRecords[battle * 15 + 3 + idx * 3] & 255;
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
                unitStats[0][0] = battleRecords[battle * 15 + 3] & 255;
                unitStats[0][1] = 5;
                unitStats[0][2] = 14;
                break;

            case 4:
                unitStats = new int[1][39];
                unitStats[0][26] = 1;
                unitStats[0][0] = battleRecords[battle * 15 + 3] & 255;
                unitStats[0][1] = 35;
                unitStats[0][2] = 30;
        }

        for (idx = 0; idx < unitStats.length; ++idx) {
            unitStats[idx][2] -= 12;
        }

        System.gc();
        DataReader.open("ms", Game.monsterFileStarts);
        DataReader.freeEntry(14);
        n = 0;
        Game.releaseCharacters();

        // Load the sprite and name of each enemy kind, packing their image data one after another
        for (main_idx = 0; main_idx < 4; ++main_idx) {
            if ((idx = battleRecords[battle * 15 + 3 + main_idx * 3] & 255) != 255) {
                entities[main_idx + 61].imageData.buffer = Game.recordBuffer;
                entities[main_idx + 61].imageData.offset = n;
                enemySprites[main_idx] = Game.getEntity(main_idx + 61, 0 + 2 * enemyKinds[idx][2], 1 + 2 * enemyKinds[idx][2]);
                enemyNames[main_idx] = DataReader.loadString(idx + 1129);
                n += entities[main_idx + 61].imageData.size;
            }
        }

        DataReader.unloadTextPage(14);
        DataReader.close();
    }

    private static void fillEnemyList() {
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
                        int later = 0;
                        for (int other = group + 1; other < 4; ++other) {
                            if (groups[other][0] != -1) {
                                ++later;
                            }
                        }
                        // A name too wide for one line is split at its last zero byte, when a
                        // second row is still free for the kinds after it
                        if (DataReader.measureText(label = enemyNames[unitStats[unit][37]]) + DataReader.measureText(DataReader.toBytes(" " + groups[group][1])) > 150 && line + 2 + later <= 4) {
                            int split;
                            for (split = label.length - 1; split > 0 && label[split] != 0; --split) {
                            }

                            if (split == 0) {
                                enemyListMenu.cellTexts[line] = label;
                                enemyListMenu.secondaryTexts[line] = DataReader.toBytes("");
                                ++line;
                            } else {
                                enemyListMenu.cellTexts[line] = new byte[split];

                                for (int pos = 0; pos < split; ++pos) {
                                    enemyListMenu.cellTexts[line][pos] = label[pos];
                                }

                                enemyListMenu.secondaryTexts[line] = DataReader.toBytes("");
                                ++line;
                                int start = split + 1;
                                enemyListMenu.cellTexts[line] = new byte[label.length - start];

                                for (int pos = start; pos < label.length; ++pos) {
                                    enemyListMenu.cellTexts[line][pos - start] = label[pos];
                                }
                            }

                            enemyListMenu.secondaryTexts[line] = DataReader.toBytes("" + groups[group][1]);
                        } else {
                            enemyListMenu.cellTexts[line] = label;
                            enemyListMenu.secondaryTexts[line] = DataReader.toBytes("" + groups[group][1]);
                        }

                        ++line;
                        break;
                    }
                }
            }
        }

        while (line < 4) {
            enemyListMenu.cellTexts[line] = DataReader.toBytes("");
            enemyListMenu.secondaryTexts[line] = DataReader.toBytes("");
            ++line;
        }

        DataReader.unloadTextPage(14);
        enemyListMenu.layoutCells(true);
        enemyListMenu.contentLeft = 5;
    }

    private static void fillStatusList() {
        for (int member = 0; member < 4; ++member) {
            if (Game.saveData.members[member].hp == 0) {
                partyListMenu.cellStyles[member] = 3;
            } else if (Game.saveData.members[member].hp <= Game.saveData.members[member].maxHp / 10) {
                partyListMenu.cellStyles[member] = 1;
            } else {
                partyListMenu.cellStyles[member] = 0;
            }

            partyListMenu.cellTexts[member] = Game.saveData.members[member].name;
            partyListMenu.secondaryTexts[member] = DataReader.toBytes(Game.saveData.members[member].hp + "/" + Game.saveData.members[member].maxHp);
        }

        partyListMenu.layoutCells(true);
        partyListMenu.contentLeft = 5;
        partyListMenu.colored = true;
    }

    private void fillSkillList() {
        int item = 0;

        for (int level = 0; level < 8; ++level) {
            skillMenu.rowHeaders[level] = DataReader.toBytes("L" + (level + 1) + " " + Game.saveData.members[activeSlot].skillUses[level] + "/" + Game.saveData.members[activeSlot].skillMaxUses[level]);

            for (int slot = 0; slot < 3; ++slot) {
                byte skill = Game.saveData.members[activeSlot].skills[level][slot];
                if (skillTable[skill][0] != '\u0001' && (Game.saveData.members[activeSlot].status & 64) == 0 && Game.saveData.members[activeSlot].skillUses[level] != 0) {
                    skillMenu.cellStyles[item] = 0;
                } else {
                    skillMenu.cellStyles[item] = 1;
                }

                skillMenu.cellTexts[item] = DataReader.loadString(575 + (skill << 1));
                if (skill > 0 && skill < 33) {
                    skillMenu.icons[item] = 13;
                } else if (skill >= 33) {
                    skillMenu.icons[item] = 14;
                } else {
                    skillMenu.icons[item] = -1;
                }

                ++item;
            }
        }

        skillMenu.visibleRows = 0;
        skillMenu.layoutCells(true);
        helpTextId = -1;
    }


    private void fillItemMenus() {
        for (int slot = 0; slot < 86; slot++) {
            if (Game.saveData.items[slot][0] != 0) {
                if (Game.saveData.items[slot][1] != 0 && Game.saveData.items[slot][0] != 4 && Game.saveData.items[slot][0] != 5 && Game.saveData.items[slot][0] != 6) {
                    bagMenu.cellStyles[slot] = 0;
                } else {
                    bagMenu.cellStyles[slot] = 1;
                }
                bagMenu.icons[slot] = Game.itemTable[Game.saveData.items[slot][0]][2];
                if (bagMenu.icons[slot] == 255) {
                    bagMenu.icons[slot] = -1;
                }
                bagMenu.cellTexts[slot] = DataReader.loadString(346 + 2 * Game.saveData.items[slot][0]);
                bagMenu.secondaryTexts[slot] = DataReader.toBytes(new StringBuffer().append("").append(Game.saveData.items[slot][1]).toString());
            } else {
                bagMenu.icons[slot] = -1;
                bagMenu.cellTexts[slot] = DataReader.toBytes("");
                bagMenu.secondaryTexts[slot] = DataReader.toBytes("");
            }
        }
        bagMenu.visibleRows = 0;
        bagMenu.layoutCells(true);
        bagMenu.circular = false;
        for (int slot = 0; slot < itemIds.length; slot++) {
            if (itemIds[slot] == 0) {
                gearMenu.cellTexts[slot] = DataReader.toBytes("");
                gearMenu.icons[slot] = -1;
            } else {
                gearMenu.cellTexts[slot] = DataReader.loadString(346 + 2 * itemIds[slot]);
                gearMenu.icons[slot] = Game.itemTable[itemIds[slot]][2];
            }
        }
        gearMenu.visibleRows = 0;
        gearMenu.layoutCells(true);
        gearMenu.circular = false;
        helpTextId = -1;
    }

    private void handleMenuInput() {
        switch (currentIndex) {
            case 0:
                return;
            case 1:
                {
                    if ((chosenCommand = updateFocused()) == -2) {
                        if (activeSlot > firstStandingMember) {
                            Game.playSound(1, 8);
                            selectNextSlot(false);
                            targetIndex = 2;
                            actionPlans[activeSlot][0] = -1;
                            // give back the item reserved by the previous command
                            if (nextSlot >= 0 && reservedItems[nextSlot] != 0) {
                                Game.saveData.items[Game.findItemIndex(reservedItems[nextSlot])][1]++;
                                reservedItems[nextSlot] = 0;
                            }
                        }
                        return;
                    }
                    int choice = chosenCommand;
                    if (choice >= 0) {
                        if (lastChoices[activeSlot][0] != choice) {
                            lastChoices[activeSlot][1] = 0;
                        }
                        lastChoices[activeSlot][0] = choice;
                    }
                    switch (choice) {
                        case 0:
                            resetTargetCursor(2);
                            actionPlans[activeSlot][0] = 0;
                            targetScope = 2;
                            delayTicks = 1;
                            targetIndex = 5;
                            return;
                        case 1:
                            delayTicks = 1;
                            targetIndex = 3;
                            fillSkillList();
                            return;
                        case 2:
                            if (Game.saveData.members[activeSlot].weaponSlot == 0) {
                                itemIds[0] = 0;
                            } else {
                                itemIds[0] = Game.saveData.members[activeSlot].weaponSlot + 7;
                            }
                            if (Game.saveData.members[activeSlot].bodySlot == 0) {
                                itemIds[1] = 0;
                            } else {
                                itemIds[1] = Game.saveData.members[activeSlot].bodySlot + 48;
                            }
                            if (Game.saveData.members[activeSlot].handSlot == 0) {
                                itemIds[2] = 0;
                            } else {
                                itemIds[2] = Game.saveData.members[activeSlot].handSlot + 48;
                            }
                            if (Game.saveData.members[activeSlot].headSlot == 0) {
                                itemIds[3] = 0;
                            } else {
                                itemIds[3] = Game.saveData.members[activeSlot].headSlot + 48;
                            }
                            if (Game.saveData.members[activeSlot].footSlot == 0) {
                                itemIds[4] = 0;
                            } else {
                                itemIds[4] = Game.saveData.members[activeSlot].footSlot + 48;
                            }
                            delayTicks = 1;
                            targetIndex = 4;
                            fillItemMenus();
                            return;
                        case 3:
                            selectNextSlot(true);
                            targetIndex = 2;
                            actionPlans[activeSlot][0] = 3;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 2:
                return;
            case 3:
                {
                    int selection = updateFocused();
                    helpTextId = 576 + 2 * Game.saveData.members[activeSlot].skills[skillMenu.selected / 3][skillMenu.selected % 3];
                    if (selection == -2) {
                        Game.playSound(1, 8);
                        targetIndex = 1;
                        helpTextId = -1;
                        return;
                    }
                    if (selection != -1) {
                        int row = selection / 3;
                        int column = selection % 3;
                        if (Game.skillTable[Game.saveData.members[activeSlot].skills[row][column]][0] != '\u0001' && Game.saveData.members[activeSlot].skillUses[row] != 0
                                && (Game.saveData.members[activeSlot].status & 0x40) == 0 && Game.saveData.members[activeSlot].skills[row][column] != 0) {
                            Game.playSound(1, 1);
                            lastChoices[activeSlot][1] = selection;
                            delayTicks = 1;
                            targetIndex = 5;
                            actionPlans[activeSlot][2] = Game.saveData.members[activeSlot].skills[row][column];
                            actionPlans[activeSlot][0] = 1;
                            resetTargetCursor(targetScope = Game.skillTable[actionPlans[activeSlot][2]][1]);
                            return;
                        }
                        Game.playSound(1, 2);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    int selection;
                    if ((selection = updateFocused()) == -1) {
                        if (activePanel == bagMenu) {
                            helpTextId = 347 + 2 * Game.saveData.items[bagMenu.selected][0];
                        } else {
                            helpTextId = 347 + 2 * itemIds[gearMenu.selected];
                        }
                    }
                    if (activePanel == gearMenu && gearMenu.atLast) {
                        gearMenu.ready = false;
                        bringToFront(bagMenu);
                        bagMenu.selected = 0;
                        bagMenu.clampScroll();
                        return;
                    }
                    if (activePanel == bagMenu && bagMenu.atFirst) {
                        bagMenu.ready = false;
                        bringToFront(gearMenu);
                        gearMenu.selected = itemIds.length - 1;
                        gearMenu.clampScroll();
                        return;
                    }
                    if (selection == -2) {
                        Game.playSound(1, 8);
                        targetIndex = 1;
                        helpTextId = -1;
                        return;
                    }
                    if (selection != -1) {
                        if (activePanel == bagMenu) {
                            if (Game.saveData.items[selection][0] == 4 || Game.saveData.items[selection][0] == 5 || Game.saveData.items[selection][0] == 6
                                    || Game.saveData.items[selection][1] == 0) {
                                Game.playSound(1, 2);
                                return;
                            }
                        } else if (itemIds[gearMenu.selected] == 0) {
                            Game.playSound(1, 2);
                            return;
                        }
                        Game.playSound(1, 1);
                        int itemId;
                        if (bagMenu.ready) {
                            lastChoices[activeSlot][1] = selection;
                            itemId = Game.saveData.items[selection][0];
                            Game.saveData.items[selection][1]--;
                            reservedItems[activeSlot] = itemId;
                        } else {
                            lastChoices[activeSlot][1] = selection - 100;
                            itemId = itemIds[selection];
                            reservedItems[activeSlot] = 0;
                        }
                        actionPlans[activeSlot][0] = 2;
                        actionPlans[activeSlot][2] = itemId;
                        delayTicks = 1;
                        targetIndex = 5;
                        if (itemId == 1) {
                            targetScope = Game.skillTable[91][1];
                        } else if (itemId == 2) {
                            targetScope = Game.skillTable[92][1];
                        } else if (itemId == 3) {
                            targetScope = Game.skillTable[93][1];
                        } else if (itemId >= 7 && itemId < 48) {
                            targetScope = Game.skillTable[Game.weaponTable[itemId - 7][5]][1];
                            if (Game.weaponTable[itemId - 7][5] == 0) {
                                selectNextSlot(true);
                                targetIndex = 2;
                            }
                        } else if (itemId >= 48) {
                            targetScope = Game.skillTable[Game.armorTable[itemId - 48][3]][1];
                            if (Game.armorTable[itemId - 48][3] == 0) {
                                selectNextSlot(true);
                                targetIndex = 2;
                            }
                        }
                        resetTargetCursor(targetScope);
                        return;
                    }
                    break;
                }
            case 5:
                if (DataReader.isPressed(20512L)) {
                    Game.playSound(1, 1);
                    if (targetScope == 2) {
                        actionPlans[activeSlot][1] = encounterGroups[layoutType][targetCursor];
                    } else if (targetScope == 16) {
                        actionPlans[activeSlot][1] = targetCursor;
                    } else if (targetScope == 4) {
                        actionPlans[activeSlot][1] = activeSlot;
                    }
                    selectNextSlot(true);
                    targetIndex = 2;
                    helpTextId = -1;
                    return;
                }
                if (DataReader.isPressed(8192L)) {
                    Game.playSound(1, 8);
                    if (chosenCommand == 1) {
                        targetIndex = 3;
                        return;
                    }
                    if (chosenCommand == 2) {
                        if (reservedItems[activeSlot] != 0) {
                            Game.saveData.items[Game.findItemIndex(reservedItems[activeSlot])][1]++;
                            reservedItems[activeSlot] = 0;
                        }
                        targetIndex = 4;
                        return;
                    }
                    targetIndex = 1;
                    return;
                }
                if (targetScope == 2) {
                    moveTargetCursor();
                    return;
                }
                if (targetScope == 16) {
                    if (DataReader.isPressed(131076L)) {
                        if (targetCursor > 0) {
                            targetCursor--;
                        } else {
                            targetCursor = 3;
                        }
                        Game.playSound(1, 0);
                        return;
                    }
                    if (DataReader.isPressed(262400L)) {
                        if (targetCursor < 3) {
                            targetCursor++;
                        } else {
                            targetCursor = 0;
                        }
                        Game.playSound(1, 0);
                    }
                    return;
                }
                break;
            case 7:
                return;
            case 8:
                return;
            case 23:
                return;
            case 26:
                if (DataReader.isPressed(20512L)) {
                    if (rewardLineIndex < rewardLines.length - 1) {
                        rewardLineIndex++;
                        return;
                    }
                    targetIndex = 28;
                    deactivate();
                }
                break;
            default:
                break;
        }
    }

    // moves the target cursor to the next valid target in the pressed direction
    private static void moveTargetCursor() {
        int cursor = targetCursor;
        int searching = 1;
        search: {
            if (DataReader.isPressed(131076L)) {
                cursor--;
                while (searching != 0) {
                    for (int index = 0; index < targetablePositions.length; index++) {
                        if (targetablePositions[index] == cursor) {
                            searching = 0;
                            break;
                        }
                    }
                    if (searching != 0) {
                        cursor--;
                    }
                    if (cursor < 0) {
                        cursor = targetablePositions[targetablePositions.length - 1];
                        break;
                    }
                }
            } else if (DataReader.isPressed(262400L)) {
                cursor++;
                while (searching != 0) {
                    for (int index = 0; index < targetablePositions.length; index++) {
                        if (targetablePositions[index] == cursor) {
                            searching = 0;
                            break;
                        }
                    }
                    if (searching != 0) {
                        cursor++;
                    }
                    if (cursor >= encounterGroups[layoutType].length) {
                        cursor = targetablePositions[0];
                        break;
                    }
                }
            } else {
                if (DataReader.isPressed(65600L)) {
                    int index = 0;
                    while (true) {
                        if (encounterWeights[layoutType][index] == cursor) {
                            cursor = index;
                            forward: while (true) {
                                cursor++;
                                while (searching != 0) {
                                    if (cursor >= encounterWeights[layoutType].length) {
                                        cursor = 0;
                                    }
                                    for (int slot = 0; slot < targetablePositions.length; slot++) {
                                        if (targetablePositions[slot] == encounterWeights[layoutType][cursor]) {
                                            cursor = encounterWeights[layoutType][cursor];
                                            searching = 0;
                                            break;
                                        }
                                    }
                                    if (searching != 0) {
                                        continue forward;
                                    }
                                }
                                break search;
                            }
                        }
                        index++;
                    }
                }
                if (DataReader.isPressed(32784L)) {
                    int index = 0;
                    while (true) {
                        if (encounterWeights[layoutType][index] == cursor) {
                            cursor = index;
                            backward: while (true) {
                                cursor--;
                                while (searching != 0) {
                                    if (cursor < 0) {
                                        cursor = encounterWeights[layoutType].length - 1;
                                    }
                                    for (int slot = 0; slot < targetablePositions.length; slot++) {
                                        if (targetablePositions[slot] == encounterWeights[layoutType][cursor]) {
                                            cursor = encounterWeights[layoutType][cursor];
                                            searching = 0;
                                            break;
                                        }
                                    }
                                    if (searching != 0) {
                                        continue backward;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        if (targetCursor != cursor) {
            Game.playSound(1, 0);
        }
        targetCursor = cursor;
    }

    public final void paint(Graphics target) {
        canvasGraphics = target;
        switch (currentIndex) {
            case 28:
            case 38:
                drawScene(true, false);
                break;
            case 100:
                Game.drawLoading(canvasGraphics);
                break;
            case 1000:
            case 1001:
                break;
            default:
                drawScene(true, true);
                break;
        }
        switch (currentIndex) {
            case 5:
                switch (targetScope) {
                    case 1:
                        if (frameCounter % 2 == 0) {
                            drawTargetCursors(true, true);
                        }
                        break;
                    case 2:
                        drawTargetCursors(false, true);
                        break;
                    case 4:
                    case 16:
                        drawTargetCursors(false, false);
                        break;
                    case 8:
                        if (frameCounter % 2 == 0) {
                            drawTargetCursors(true, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                drawValueTexts();
                break;
            case 26:
                if (battleId != 123) {
                    Game.drawText(canvasGraphics, 0, 0, DataReader.displayWidth, -1, rewardLines[rewardLineIndex], -1);
                }
                break;
            case 27:
                Game.drawPartyRow(canvasGraphics, 0, -1, 16, -1);
                break;
            case 28:
                canvasGraphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, DataReader.displayWidth, curtainHeight);
                canvasGraphics.fillRect(0, DataReader.displayHeight - curtainHeight, DataReader.displayWidth, curtainHeight);
                break;
            case 29:
                if (heroesSkipped) {
                    Game.drawPartyRow(canvasGraphics, 0, -1, 9, -1);
                    break;
                }
                if (enemiesSkipped) {
                    Game.drawPartyRow(canvasGraphics, 0, -1, 10, -1);
                }
                break;
            case 32:
                if (actionQueue[actionIndex] < 4) {
                    if (slotOffsetX[actionQueue[actionIndex]] == 24) {
                        switch (actionPlans[actionQueue[actionIndex]][0]) {
                            case 1:
                                {
                                    int member = actionQueue[actionIndex];
                                    int bannerStyle;
                                    if (actionPlans[actionQueue[actionIndex]][2] > 32) {
                                        bannerStyle = 14;
                                    } else {
                                        bannerStyle = 13;
                                    }
                                    Game.drawTitled(canvasGraphics, 575 + 2 * actionPlans[actionQueue[actionIndex]][2], bannerStyle);
                                    int posX = 282 + member * 5 - slotOffsetX[member];
                                    int posY = 55 + member * 22 - slotOffsetY[member];
                                    if (actionPlans[actionQueue[actionIndex]][2] > 32) {
                                        sparkleSprite.drawSprite(canvasGraphics, 0, windUpFrame % 8, posX, posY);
                                        break;
                                    }
                                    sparkleSprite.drawSprite(canvasGraphics, 1, windUpFrame % 9, posX, posY);
                                    break;
                                }
                            case 2:
                                Game.drawTitled(canvasGraphics, 346 + 2 * actionPlans[actionQueue[actionIndex]][2], (byte) Game.itemTable[actionPlans[actionQueue[actionIndex]][2]][2]);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] != 0) {
                        drawUnitActionName(unitIndices[index]);
                    }
                }
                break;
            case 33:
                for (int index = 0; index < 4; index++) {
                    if (actionQueue[actionIndex] == index) {
                        if (hitCount >= 2) {
                            drawHeroAttack(actionQueue[actionIndex], 1);
                        } else if (hitCount > 0) {
                            drawHeroAttack(actionQueue[actionIndex], 0);
                        } else {
                            drawHeroAttack(actionQueue[actionIndex], -1);
                        }
                    }
                    drawSoldier(index);
                }
                drawIcons(true, true);
                if (attackResult[2] != 0 && attackFrame == 3) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 34:
                if ((unitStats[actionQueue[actionIndex] - 4][24] & ~0x7f) != 0) {
                    int posX = unitStats[unitStats[actionQueue[actionIndex] - 4][31]][1];
                    int posY = unitStats[unitStats[actionQueue[actionIndex] - 4][31]][2];
                    int extent = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (unitStats[unitStats[actionQueue[actionIndex] - 4][31]][0] == (Game.battleRecords[battleId * 15 + (3 + slot * 3)] & 0xff)) {
                            extent = rangeOf(enemySprites[slot]);
                            posX += enemySprites[slot].frameWidth(0) / 2;
                            posY += enemySprites[slot].frameHeight(0) / 2;
                            break;
                        }
                    }
                    int lift;
                    if (extent < 15) {
                        lift = 0;
                    } else {
                        lift = extent / 3 << 1;
                    }
                    drawMarker(unitStats[actionQueue[actionIndex] - 4][22], posX, posY + lift, hitCount >= 2 ? 1 : 0);
                } else {
                    int posX = 282 + unitStats[actionQueue[actionIndex] - 4][31] * 5 - slotOffsetX[unitStats[actionQueue[actionIndex] - 4][31]];
                    int posY = 36 + unitStats[actionQueue[actionIndex] - 4][31] * 22 - slotOffsetY[unitStats[actionQueue[actionIndex] - 4][31]];
                    if (unitStats[actionQueue[actionIndex] - 4][22] == 1 || unitStats[actionQueue[actionIndex] - 4][22] == 5 || unitStats[actionQueue[actionIndex] - 4][22] == 7) {
                        hitMarkSprite.mirrorX = posX;
                    }
                    if (hitCount >= 2) {
                        drawMarker(unitStats[actionQueue[actionIndex] - 4][22], posX, posY, 1);
                    } else if (heroDodged) {
                        hitMarkSprite.mirrorX = -1;
                        drawMarker(10, posX, posY, 0);
                    } else {
                        drawMarker(unitStats[actionQueue[actionIndex] - 4][22], posX, posY, 0);
                    }
                    hitMarkSprite.mirrorX = -1;
                }
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] == 1) {
                        drawUnitActionName(unitIndices[index]);
                    }
                }
                if (attackResult[2] != 0 && attackFrame == 3) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 35:
                if (!needsRedraw && actionPlans[actionQueue[actionIndex]][2] == 55) {
                    drawShakingBackground();
                } else {
                    drawScene(animFrame <= 0, animFrame <= 0);
                }
                drawHeroSkillEffect();
                break;
            case 36:
                if (!needsRedraw && unitStats[actionQueue[actionIndex] - 4][9] == 71) {
                    drawShakingBackground();
                } else {
                    drawScene(false, true);
                }
                drawEnemySkillEffect();
                break;
            case 38:
            case 39:
                if (actionQueue[actionIndex] >= 4) {
                    for (int index = 0; index < unitIndices.length; index++) {
                        if (unitStats[unitIndices[index]][26] == 1) {
                            if (unitStats[unitIndices[index]][30] == 3) {
                                drawUnitFade(unitIndices[index]);
                            } else {
                                drawUnit(unitIndices[index], false);
                            }
                        }
                    }
                    for (int index = 0; index < unitIndices.length; index++) {
                        if (unitStats[unitIndices[index]][26] == 1 && unitStats[unitIndices[index]][30] != 3) {
                            drawUnitActionName(unitIndices[index]);
                        }
                    }
                    break;
                }
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] == 1) {
                        drawUnit(unitIndices[index], false);
                    }
                }
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] == 1) {
                        drawUnitActionName(unitIndices[index]);
                    }
                }
                break;
            case 40:
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] == 1 && ((unitStats[unitIndices[index]][24] & 3) == 0 || (Game.battleRecords[battleId * 15] & 0xff) != 3)) {
                        drawUnitActionName(unitIndices[index]);
                    }
                }
                if (currentIndex == targetIndex) {
                    drawValueTexts();
                    if (hitCount != 0) {
                        drawHitCount(actionQueue[actionIndex]);
                    }
                }
                break;
            default:
                break;
        }
        canvasGraphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        paintPanels(canvasGraphics);
        if (currentIndex != 5 && helpTextId != -1) {
            Game.drawPartyRow(canvasGraphics, 0, -1, helpTextId, 658100);
        }
    }

    /*
     * Draws one frame of the effect animation for the action at the head of the queue onto
     * canvasGraphics, inside a 320x145 area. It reads the action's plan row to get the opcode and the
     * acting slot or unit. The opcode's row in Game.skillTable supplies a layout mode in column 1, an
     * animation id in column 6 and flag bits in column 7. The per-slot and per-unit modes draw
     * soldiers, units and statuses themselves and return early. The other modes work out a sprite
     * anchor, may paint a backdrop, draw soldiers and units, and then draw an opcode-specific effect
     * over them.
     */

    private static void drawHeroSkillEffect() {
        if (animFrame <= 0) return;
        int i = animFrame - 1;
        boolean animateUnits = false;
        // The opcode indexes Game.skillTable, so every row used must have at least eight columns.
        int opcode = actionPlans[actionQueue[actionIndex]][2];
        char effectFlags = Game.skillTable[opcode][7];
        char spriteId = Game.skillTable[opcode][6];
        // The clip is reset first so that a clip left by earlier drawing cannot cut off this
        // frame.
        canvasGraphics.setClip(0, 0, 320, 145);
        // Bit 0 of column 7 is passed to every drawUnit call in this frame.
        if ((effectFlags & 1) > 0) animateUnits = true;
        int sprX, sprY;
        // The default layout and the bit-1 variants of modes 8 and 1 draw everything and return.
        // Mode 2, and modes 8 and 1 without the bit, only set the anchor and then continue to the
        // shared stages below.
        switch (Game.skillTable[opcode][1]) {
            default:
                int col = actionPlans[actionQueue[actionIndex]][1];
                // Sprite position of the acting slot
                sprX = col * 5 + 282 - Renderer.slotOffsetX[col];
                sprY = col * 22 + 52 + Renderer.slotOffsetY[col];
                // The effect is drawn straight after its own slot's soldier, so soldiers in later
                // slots are painted over it.
                for (int n = 0; n < 4; n++) {
                    drawSoldier(n);
                    if (col == n) {
                        if (opcode == 46) drawStarRing(sprX, sprY, i);
                        else if (opcode == 4) drawBurst(sprX, sprY, i, col, true);
                        else if (opcode == 31) {
                             // The top of the clip rises 32 px per frame: with sprY 96, i = 1
                             // gives 64, and from i = 3 on it is held at 0.
                             int clipY = sprY - (i << 5);
                             if (clipY < 0) clipY = 0;
                             canvasGraphics.setClip(0, clipY, 320, 145);
                             Game.effectSprite.drawSprite(canvasGraphics, Game.skillTable[opcode][6], i, sprX, sprY);
                             canvasGraphics.setClip(0, 0, 320, 145);
                        }
                        else Game.effectSprite.drawSprite(canvasGraphics, Game.skillTable[opcode][6], i, sprX, sprY);
                    }
                }
                
                // All units are drawn before any status, so no unit covers another unit's status.
                for (int n = 0; n < unitIndices.length; n++) {
                   if (unitStats[unitIndices[n]][26] == 1) drawUnit(unitIndices[n], animateUnits);
                }
                for (int n = 0; n < unitIndices.length; n++) {
                   if (unitStats[unitIndices[n]][26] == 1) drawUnitActionName(unitIndices[n]);
                }
                // From frame 15, opcode 4 paints everything white, leaving only the icons drawn
                // after it visible.
                if (opcode == 4 && i >= 15) {
                    canvasGraphics.setColor(0xFFFFFF);  // white flash
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                Renderer.drawIcons(true, true);
                canvasGraphics.setClip(0, 0, 320, 145);
                return;
                
            case 2:
                {
                    // The anchor sits at the unit's horizontal centre (column 1 plus half of
                    // column 35) and at column 2 plus the column 33 and 34 top offset.
                    int top = unitStats[actionPlans[actionQueue[actionIndex]][1]][33] + unitStats[actionPlans[actionQueue[actionIndex]][1]][34];
                    sprX = unitStats[actionPlans[actionQueue[actionIndex]][1]][35] / 2 + unitStats[actionPlans[actionQueue[actionIndex]][1]][1];
                    sprY = top + unitStats[actionPlans[actionQueue[actionIndex]][1]][2];
                }
                break;
                
            case 8:
                // This test uses bit 1 of column 7, the same value held in effectFlags.
                if ((Game.skillTable[opcode][7] & 2) > 0) {
                    // Staggered animation over all four slots
                    for (int x = 0; x < 4; x++) {
                        drawSoldier(x);
                        // offset timing for each slot
                        boolean flag = Game.effectSprite.isFinished(Game.skillTable[opcode][6], i - (x << 2));
                        if (i - (x << 2) >= 0 && !flag) {
                            sprX = 282 + x * 5 - Renderer.slotOffsetX[x];
                            sprY = 52 + x * 22 + Renderer.slotOffsetY[x];
                            // The mode is shared effectSprite state, so it must be set before the
                            // drawSprite call below.
                            if (opcode == 7 || opcode == 11 || opcode == 15 || opcode == 27) {
                                if (opcode == 11) Game.effectSprite.palette = 4;
                                else if (opcode == 7) Game.effectSprite.palette = 3;
                                else if (opcode == 15) Game.effectSprite.palette = 2;
                                else if (opcode == 27) Game.effectSprite.palette = 1;
                                
                                // After five frames the sprite moves up
                                if (i - (x << 2) >= 5) {
                                    // The climb is 32 px per frame after local frame 5, so local
                                    // frame 7 lifts the sprite by 64.
                                    sprY -= (i - (x << 2) - 5) << 5;
                                }
                            }
                            Game.effectSprite.drawSprite(canvasGraphics, spriteId, i - (x << 2), sprX, sprY);
                        }
                    }
                    // This mode draws every unit whose state is nonzero, while the other modes
                    // require exactly 1.
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] != 0)
                            drawUnit(unitIndices[n], animateUnits);
                    }
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] != 0)
                            drawUnitActionName(unitIndices[n]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                // Without bit 1, the anchor is the origin and drawing continues to the shared
                // stages.
                sprX = 0;
                sprY = 0;
                break;

            case 1:
                if ((effectFlags & 2) > 0) {
                    for (int x = 0; x < 4; x++) {
                        drawSoldier(x);
                    }
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] == 1) {
                            drawUnit(unitIndices[n], animateUnits);
                            // The lag is two frames per position in unitIndices, not per unit id.
                            boolean flag = Game.effectSprite.isFinished(spriteId, i - (n << 1));
                            if (i - (n << 1) >= 0 && !flag) {
                                int top = unitStats[unitIndices[n]][33] + unitStats[unitIndices[n]][34];
                                sprX = unitStats[unitIndices[n]][35] / 2 + unitStats[unitIndices[n]][1];
                                sprY = top + unitStats[unitIndices[n]][2];
                                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i - (n << 1), sprX, sprY);
                            }
                        }
                    }
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] == 1)
                            drawUnitActionName(unitIndices[n]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                // The Y of -12 matches the canvas top offset used by the full-screen effects
                // below.
                sprX = 0;
                sprY = -12;
                break;
        }
        // Controls whether icons are drawn; only opcode 44 clears it, because its full fill would
        // hide everything drawn before it.
        boolean showIcons = true;
        // Backdrop stage: it runs before soldiers and units, so they are drawn over it.
        switch (opcode) {
            case 35:
                fillBackdrop(i);
                break;
            case 44:
            // Black through frame 39, then a grey ramp from 36 at i = 40 to 252 at i = 46, then
            // white from frame 47.
            if (i < 40) {
                    canvasGraphics.setColor(0);
                } else if (i < 47) {
                    int col = (i - 39) * 0x24;
                    col = Game.rgb(col, col, col);
                    canvasGraphics.setColor(col);
                } else {
                    canvasGraphics.setColor(0xFFFFFF);
                }
                canvasGraphics.fillRect(0, 0, 320, 145);
                showIcons = false;
                break;
            case 55:
                // From frames 10 to 27, the clip's left edge moves 11 px left per frame: 136 at i
                // = 10, 4 at i = 22 and -51 at i = 27.
                if (i>=10 && i<28) {
                    canvasGraphics.setClip(136-11*(i-10), -12, 320, 145);
                    Game.effectSprite.drawSprite(canvasGraphics, 3, i, 0, -12); // screen wipe transition effect
                    canvasGraphics.setClip(0, 0, 320, 145);
                }
                // From frame 32, the screen is white with a black box the size of sprite spriteId at (0,
                // -12), and spriteId plays from frame i - 30.
                if (i >= 32) {
                    int spriteW = Game.effectSprite.frameWidth(spriteId);
                    int spriteH = Game.effectSprite.frameHeight(spriteId);
                    canvasGraphics.setClip(0, 0, 320, 145);
                    canvasGraphics.setColor(0xFFFFFF);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, -12, spriteW, spriteH);
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i - 30, 0, -12);
            }
                break;
        }
        for (int n = 0; n < 4; n++) {
            drawSoldier(n);
        }
        // Opcode 35 draws only the acting unit over its backdrop; every other opcode draws all
        // units whose state is 1.
        if (opcode == 35) {
            drawUnit(actionPlans[actionQueue[actionIndex]][1], animateUnits);
        } else {
             for (int n = 0; n < unitIndices.length; n++) {
                 if (unitStats[unitIndices[n]][26] == 1) drawUnit(unitIndices[n], animateUnits);
             }
        }
        if (showIcons) drawIcons(true, true);
        
        // Main Opcode Render Switch
        switch (opcode) {
            case 58:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, sprX, sprY);
                // There are seven layers: layer x starts at frame x, draws image 6 - x, and its
                // reveal grows 30 px upward per frame until frame 14.
                for (int x = 0; x < 7; x++) {
                     if (i >= x && i < 15) {
                         int startY = sprY - (i - x) * 30;
                         if (startY < 0) startY = 0;
                         canvasGraphics.setClip(0, startY, 320, (i - x) * 30);
                         Game.effectSprite.draw(canvasGraphics, 6 - x, sprX - 24, sprY - 165);
                         canvasGraphics.setClip(0, 0, 320, 145);
                     }
                }
                if (i >= 39) {
                    canvasGraphics.setColor(0xFFFFFF);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 6:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, 106, 72);
                if (i > 5 && i < 22) {
                    for (int n = 0; n < 6; n++) {
                        // Six points 60 degrees apart, at radius 24, turn 20 degrees per frame;
                        // the division by 1000 treats the trig results as scaled by 1000.
                        int offX = 24 * Game.cosDeg(i * 20 + n * 60) / 1000;
                        int offY = 24 * Game.sinDeg(i * 20 + n * 60) / 1000;
                        Game.effectSprite.drawSprite(canvasGraphics, 2, i, 106 + offX, 72 + offY);
                    }
                }
                break;
            case 14:
                {
                 // The offset runs from 25 at i = 0 down to 0 at i = 25 and then grows again, but
                 // frames 21 to 29 are forced still.
                 int shakeX = Math.abs(25 - i);
                 int shakeY = Math.abs(25 - i);
                 if (i > 20 && i < 30) { shakeX = 0; shakeY = 0; } // Static frame in middle
                 // The action is triggered on the first frame only.
                 if (i == 0) Game.playSound(1, 0x29);
                 Game.effectSprite.drawAnimated(canvasGraphics, spriteId, 30, -12, i, shakeX, shakeY, 2);
                }
                break;
            case 32:
                {
                 // This matches opcode 31's rising reveal, but the clip height shrinks so its
                 // bottom stays at 145.
                 int clipY = sprY - (i << 5);
                 if (clipY < 0) clipY = 0;
                 canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
                 Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, sprX, sprY);
                 canvasGraphics.setClip(0, 0, 320, 145);
                }
                break;
            case 40:
                Game.effectSprite.drawSprite(canvasGraphics, Game.skillTable[opcode][6], i, sprX, sprY);
                if (i >= 2 && i < 38) {
                     // l counts down from 28 at i = 2 to 0 at i = 30, so the angle step (l*l)/3
                     // slows the spin. The radius m falls from 63 to its floor of 37 at frame 28.
                     // Example: at i = 2 the base angle is 784/3 = 261.
                     int l = 30 - i;
                     int m = 65 - i;
                     if (l < 0) l = 0;
                     if (m < 37) m = 37;
                     for (int n = 0; n < 4; n++) {
                         int px = sprX + 55 + (m * Game.sinDeg((l * l) / 3 + n * 90 + 90)) / 1000;
                         int py = sprY + 69 + (m * Game.cosDeg((l * l) / 3 + n * 90 + 90)) / 1000;
                         // The second ring is offset 45 degrees, and both rings play three frames
                         // behind i.
                         Game.effectSprite.drawSprite(canvasGraphics, n + 4, i - 3, px, py);
                         px = sprX + 58 + (m * Game.sinDeg((l * l) / 3 + n * 90 + 45)) / 1000;
                         py = sprY + 72 + (m * Game.cosDeg((l * l) / 3 + n * 90 + 45)) / 1000;
                         Game.effectSprite.drawSprite(canvasGraphics, 8, i - 3, px, py);
                     }
                }
                break;
            case 49:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, 0, 72);
                // Frames 21 to 24 tint the screen red: green and blue go 255, 195, 135 and then
                // 75.
                if (i >= 21 && i < 25) {
                    canvasGraphics.setColor(Game.rgb(0xFF, 0xFF - (i - 21) * 0x3C, 0xFF - (i - 21) * 0x3C));
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                if (i == 15 || i == 18) {
                     canvasGraphics.setColor(0xFFFFFF);
                     canvasGraphics.fillRect(0, 0, 320, 145);
                }
                // At frame 24, backgroundSprite paints onto DataReader.screenGraphics instead of
                // canvasGraphics.
                if (i == 24) {
                    Renderer.backgroundSprite.palette = Renderer.animTable[Renderer.backgroundIndex][2];
                    Renderer.backgroundSprite.draw(DataReader.screenGraphics, Renderer.animTable[Renderer.backgroundIndex][1], Renderer.backgroundX, 0, 0);
                }
                break;
            case 54:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, 160, 72);
                // The target point is raised by half the acting unit's column 34 height.
                int targetY = sprY - Renderer.unitStats[Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][1]][34] / 2;
                if (i >= 0 && i < 10) Game.effectSprite.drawSprite(canvasGraphics, 1, i, sprX, targetY);
                // The phases are: frames 8 to 14 show a ring of radius 16 turning 10 degrees per
                // frame; 15 to 18 shrink it by 4 per frame; 19 to 24 move one point toward (160,
                // 72); 25 to 37 play animation 3; 38 to 40 play animation 4.
                if (i > 7) {
                    if (i < 15) {
                         for (int n = 0; n < 6; n++) {
                             int px = sprX + 16 * Game.cosDeg((i * 10) + n * 60) / 1000;
                             int py = targetY + 16 * Game.sinDeg((i * 10) + n * 60) / 1000;
                             Game.effectSprite.drawSprite(canvasGraphics, 2, i, px, py);
                         }
                    } else if (i < 19) { // Converge
                        for (int n = 0; n < 6; n++) {
                             int px = sprX + (16 - ((i - 15) << 2)) * Game.cosDeg((i * 10) + n * 60) / 1000;
                             int py = targetY + (16 - ((i - 15) << 2)) * Game.sinDeg((i * 10) + n * 60) / 1000;
                             Game.effectSprite.drawSprite(canvasGraphics, 2, i, px, py);
                        }
                    } else if (i < 25) {
                        // Each step is a whole fifth of the gap, rounded down: with sprX 292 the
                        // step is 26, so at i = 24 px is 162, not exactly 160.
                        int px = sprX - ((sprX - 160) / 5) * (i - 19);
                        int py = targetY - ((targetY - 72) / 5) * (i - 19);
                        Game.effectSprite.drawSprite(canvasGraphics, 2, i, px, py);
                    } else if (i < 38) {
                        Game.effectSprite.drawSprite(canvasGraphics, 3, i - 25, 160, 72);
                    } else if (i <= 40) {
                        Game.effectSprite.drawSprite(canvasGraphics, 4, i - 38, 160, 72);
                    }
                }
                break;
            case 52:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, sprX, sprY);
                if (i >= 2 && i < 35) {
                     // The radius follows l down to a floor of 10, and eight points 45 degrees
                     // apart cycle through images 4 to 7, starting three frames late.
                     int l = 30 - i;
                     int m = l;
                     if (l < 0) l = 0;
                     if (m < 10) m = 10;
                     for (int n = 0; n < 8; n++) {
                         int px = sprX - 8 + (m * Game.sinDeg((l * l) / 3 + n * 45 + 90)) / 1000;
                         int py = sprY - 32 + (m * Game.cosDeg((l * l) / 3 + n * 45 + 90)) / 1000;
                         Game.effectSprite.drawSprite(canvasGraphics, 4 + (n % 4), i - 3, px, py);
                     }
                }
                break;
            case 64:
                 if (Renderer.unitAmounts[Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][1]] == 10000) {
                     Game.effectSprite.drawSprite(canvasGraphics, 7, i, 213, 72);
                 } else {
                     // The target is the same raised point as in opcode 54.
                     int targetYVal = sprY - Renderer.unitStats[Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][1]][34] / 2;
                     Game.effectSprite.drawSprite(canvasGraphics, 5, i, 213, 72);
                     if (i >= 25) {
                         if (i < 30) Game.effectSprite.drawSprite(canvasGraphics, 6, i, sprX, targetYVal);
                         else if (i < 42) Game.effectSprite.drawSprite(canvasGraphics, 4, i, sprX, targetYVal);
                         else if (i < 55) Game.effectSprite.drawSprite(canvasGraphics, 4, i, sprX, targetYVal - ((i - 41) * (i - 41)));
                     }
                     // Up to four particles, with particle n starting at frame 30 + n. n % 2 picks
                     // the left or right side (±12), and n / 2 picks a row 16 px lower.
                     for (int n = 0; n < 4 && i >= 30 + n; n++) {
                         if (i < 40) {
                             // Particles travel in a straight line from (213, 72) over 10 - n
                             // frames; for n = 0 at i = 39 they have covered 9 of 10 steps.
                             int k1 = 213 - ((213 - sprX + 12 - (n % 2) * 24) / (10 - n)) * (i - 30 - n);
                             int k2 = 72 - ((72 - targetYVal + ((n / 2) << 4)) / (10 - n)) * (i - 30 - n);
                             Game.effectSprite.drawSprite(canvasGraphics, 8, i, k1, k2);
                         } else if (i < 42) {
                             // At frames 40 and 41, the particles hold the exact target point.
                             int k1 = 213 - (213 - sprX + 12 - (n % 2) * 24);
                             int k2 = 72 - (72 - targetYVal + ((n / 2) << 4));
                             Game.effectSprite.drawSprite(canvasGraphics, 8, i, k1, k2);
                         } else if (i < 55) {
                             int k1 = sprX - 12 + (n % 2) * 24;
                             // From frame 42, the rise is (i - 41) squared: 1 px at i = 42 and 169
                             // px at i = 54.
                             int k2 = (targetYVal - ((n / 2) << 4)) - (i - 41) * (i - 41);
                             Game.effectSprite.drawSprite(canvasGraphics, 8, i, k1, k2);
                         }
                     }
                }
                break;
            case 55:
                // This is the second stage for opcode 55: animation 1 from frame 10 to 24, then a
                // white flash at frames 28 and 29.
                if (i >= 10 && i < 25) {
                    Game.effectSprite.drawSprite(canvasGraphics, 1, i - 10, 0, -12);
                }
                if (i >= 28 && i < 30) {
                     canvasGraphics.setColor(0xFFFFFF);
                     canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 53:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, 60, 72);
                if (i >= 20 && i < 60) {
                    // Three orbiters around (60, 72), each drawn as image 33 lowered by 30 px, use
                    // different speeds, phases and radii.
                    int k1 = 60 + 32 * Game.sinDeg(Math.abs(i * 20 + 0x78)) / 1000;
                    int k2 = 72 + 32 * Game.cosDeg(Math.abs(i * 20 + 0x78)) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 33, k1, k2 + 30);
                    k1 = 60 + 32 * Game.sinDeg(Math.abs(i * 15 + 0xF0)) / 1000;
                    k2 = 72 + 20 * Game.cosDeg(Math.abs(i * 15 + 0xF0)) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 33, k1, k2 + 30);
                    k1 = 60 + 40 * Game.cosDeg(i * 15 + 180) / 1000;
                    k2 = 72 + 32 * Game.sinDeg(i * 15 + 180) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 33, k1, k2 + 30);
                }
                break;
            default:
                Game.effectSprite.drawSprite(canvasGraphics, spriteId, i, sprX, sprY);
                break;
        }
        
        // Additional Overlays
        if (opcode == 26) {
            if (Renderer.animFrame >= 11 && Renderer.animFrame < 21) {
                Game.effectSprite.drawSprite(canvasGraphics, 4, Renderer.animFrame - 11, 0, 0);
            }
        }
        
        // Only this shared path ends with the top edge at -12; the early-return modes leave the
        // clip at (0, 0).
        canvasGraphics.setClip(0, -12, 320, 145);
    }


    /*
     * Renders a battle frame while an enemy's skill effect plays. The acting enemy is found through
     * actionQueue[actionIndex] minus 4, and its column 9 picks a row of skillTable whose columns 1, 6 and 7
     * give the placement mode, the effect sprite and the flag bits. Depending on the mode, the party,
     * the enemies in unitIndices and the effect sprite are drawn in layered passes, either staggered per
     * member or enemy, or attached to the one targeted enemy. Afterwards, overlays, screen flashes,
     * sounds and follow-up actions for each skill run off the local frame, which is animFrame minus
     * one. Every path leaves the clip at the 320 by 145 rectangle, so later drawing starts from it.
     */

    // Draws one frame of the current skill effect together with the party and the enemies.
    private static void drawEnemySkillEffect() {
        // Frame 0 is the first frame of the effect. firstFrame marks it so that one-off setup,
        // such as setting effectSprite.mirrorX, happens only once.
        int frame = animFrame - 1;
        int firstFrame = frame == 0 ? 1 : 0;
        int showParty = 0;
        // The acting enemy's column 9 selects the skillTable row. In column 7, bit 1 enables the
        // alternate party pose, bit 2 enables staggered per-target drawing, and bit 128 sets
        // effectSprite.mirrorX on the first frame.
        int skill = unitStats[actionQueue[actionIndex] - 4][9];
        char flags = skillTable[skill][7];
        char spriteId = skillTable[skill][6];
        if ((flags & 1) != 0) {
            showParty = 1;
        }
        int effectX = 0;
        int effectY = 0;
        // Column 1 chooses the placement. Mode 1 with bit 2 covers every member, mode 2 one
        // member, mode 8 with bit 2 every drawn enemy, and any other value the single targeted
        // enemy. Modes 1 and 8 without bit 2, and mode 2, continue into the shared code below; the
        // other paths draw everything themselves and return.
        switch (skillTable[skill][1]) {
            case 1: {
                if ((flags & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        drawSoldier(i);
                        // Each member starts the sprite 4 frames after the previous one. At frame
                        // 10, members 0 to 2 show frames 10, 6 and 2, and member 3 is skipped
                        // because its frame is negative. Members whose sprite has finished are
                        // also skipped.
                        boolean finished = effectSprite.isFinished(spriteId, frame - (i << 2));
                        if (frame - (i << 2) < 0 || finished) continue;
                        // The sprite sits 12 px right of and 24 px below the member slot, adjusted
                        // by the member's offsets.
                        int x = 270 + i * 5 + 12 - slotOffsetX[i];
                        int y = 28 + i * 22 + 24 + slotOffsetY[i];
                        effectSprite.drawSprite(canvasGraphics, spriteId, frame - (i << 2), x, y);
                    }
                    // Bodies of all drawn enemies go first and overlays follow in a second pass,
                    // so no body covers another enemy's overlay.
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        drawPlainUnit(unitIndices[i]);
                    }
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        drawUnitActionName(unitIndices[i]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                // Reads the same value as flags. On the first frame, bit 128 sets effectSprite.mirrorX
                // to 160.
                if (firstFrame != 0 && (skillTable[unitStats[actionQueue[actionIndex] - 4][9]][7] & 128) != 0) {
                    effectSprite.mirrorX = 160;
                }
                effectX = 0;
                effectY = -12;
                // Skills 66, 70, 76 and 78 anchor at (270, 72) instead of (0, -12).
                if (skill != 66 && skill != 70 && skill != 76 && skill != 78) break;
                effectX = 270;
                effectY = 72;
                break;
            }
            case 2: {
                // The actor's column 31 is the targeted member, and the effect is centred on that
                // member's slot. On the first frame, bit 128 copies this x into effectSprite.mirrorX.
                effectX = 282 + unitStats[actionQueue[actionIndex] - 4][31] * 5 - slotOffsetX[unitStats[actionQueue[actionIndex] - 4][31]];
                effectY = 52 + unitStats[actionQueue[actionIndex] - 4][31] * 22 + slotOffsetY[unitStats[actionQueue[actionIndex] - 4][31]];
                if (firstFrame == 0 || (flags & 128) == 0) break;
                effectSprite.mirrorX = effectX;
                break;
            }
            case 8: {
                if ((flags & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        // With bit 1 set, members whose state has neither of the two low bits set
                        // are drawn in alternate pose 9 with frameCounter; all others are drawn
                        // normally.
                        if (showParty == 0 || (saveData.members[i].status & 3) != 0) {
                            drawSoldier(i);
                            continue;
                        }
                        entities[saveData.members[i].spriteIndex].drawAnimated(canvasGraphics, 9, 270 + i * 5 - slotOffsetX[i], 28 + i * 22 - slotOffsetY[i], frameCounter, 10, 8, 2);
                    }
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] == 1) {
                            drawPlainUnit(unitIndices[i]);
                        }
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        // The stagger here is 2 frames per position in unitIndices, not per enemy
                        // index, and the sprite is painted right after that enemy's body.
                        boolean finished = effectSprite.isFinished(spriteId, frame - (i << 1));
                        if (frame - (i << 1) < 0 || finished) continue;
                        // The sprite is centred on half of column 35 and placed columns 33 plus 34
                        // below the enemy's y.
                        int x = unitStats[unitIndices[i]][35] / 2 + unitStats[unitIndices[i]][1];
                        int y = unitStats[unitIndices[i]][33] + unitStats[unitIndices[i]][34] + unitStats[unitIndices[i]][2];
                        // Skill 11 rises out of a clip whose top climbs 32 px per frame from y,
                        // clamped at 0. After local frame 5 the sprite itself also moves up 32 px
                        // per frame, so at local frame 7 the clip top is y - 224 and the sprite is
                        // 64 px higher.
                        if (skill == 11) {
                            effectSprite.palette = 4;
                            int clipY = y - (frame - (i << 1) << 5);
                            if (clipY < 0) {
                                clipY = 0;
                            }
                            if (frame - (i << 1) >= 5) {
                                y -= frame - (i << 1) - 5 << 5;
                            }
                            canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
                            effectSprite.drawSprite(canvasGraphics, spriteId, frame - (i << 1), x, y);
                            canvasGraphics.setClip(0, 0, 320, 145);
                            continue;
                        }
                        effectSprite.drawSprite(canvasGraphics, spriteId, frame - (i << 1), x, y);
                    }
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        drawUnitActionName(unitIndices[i]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                if (firstFrame != 0 && (flags & 128) != 0) {
                    effectSprite.mirrorX = 160;
                }
                effectX = 0;
                effectY = 0;
                break;
            }
            default: {
                // The target is the enemy named by the actor's column 31. targetY lands three
                // quarters of column 34 below column 33, plus the enemy's y; for example, a column
                // 34 of 40 gives column 33 + 30 + y.
                int baseY = unitStats[unitStats[actionQueue[actionIndex] - 4][31]][33] + unitStats[unitStats[actionQueue[actionIndex] - 4][31]][34];
                int targetX = unitStats[unitStats[actionQueue[actionIndex] - 4][31]][35] / 2 + unitStats[unitStats[actionQueue[actionIndex] - 4][31]][1];
                int targetY = baseY + unitStats[unitStats[actionQueue[actionIndex] - 4][31]][2] - unitStats[unitStats[actionQueue[actionIndex] - 4][31]][34] / 4;
                for (int i = 0; i < 4; ++i) {
                    drawSoldier(i);
                }
                for (int i = 0; i < unitIndices.length; ++i) {
                    if (unitStats[unitIndices[i]][26] == 1) {
                        drawPlainUnit(unitIndices[i]);
                    }
                    // The effect is painted right after the target's body, so enemies later in
                    // unitIndices and the overlay pass both cover it.
                    if (unitStats[actionQueue[actionIndex] - 4][31] != unitIndices[i]) continue;
                    switch (skill) {
                        case 31: {
                            // Uses the same rising clip as skill 11, 32 px per frame, but measured
                            // from targetY and with the sprite held still.
                            int clipY = targetY - (frame << 5);
                            if (clipY < 0) {
                                clipY = 0;
                            }
                            canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
                            effectSprite.drawSprite(canvasGraphics, skillTable[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, targetX, targetY);
                            canvasGraphics.setClip(0, 0, 320, 145);
                            break;
                        }
                        case 46: {
                            drawStarRing(targetX, targetY, frame);
                            break;
                        }
                        case 4: {
                            drawBurst(targetX, targetY, frame, 0, false);
                            break;
                        }
                        default: {
                            effectSprite.drawSprite(canvasGraphics, spriteId, frame, targetX, targetY);
                        }
                    }
                }
                for (int i = 0; i < unitIndices.length; ++i) {
                    if (unitStats[unitIndices[i]][26] != 1) continue;
                    drawUnitActionName(unitIndices[i]);
                }
                canvasGraphics.setClip(0, 0, 320, 145);
                return;
            }
        }
        // Skill 71 draws its first stages before the party, so they sit behind the combatants.
        // Frames 10 to 27 reveal sprite 3 through a clip that starts 136 px wide and grows 11 px
        // per frame. From frame 32 the screen is whitened, a black box the size of the sprite is
        // placed at the right edge, and the sprite plays from its frame 2.
        if (skill == 71) {
            if (frame >= 10 && frame < 28) {
                canvasGraphics.setClip(0, -12, 136 + (frame - 10) * 11, 145);
                effectSprite.drawSprite(canvasGraphics, 3, frame, 0, -12);
                canvasGraphics.setClip(0, 0, 320, 145);
            }
            if (frame >= 32) {
                int width = effectSprite.frameWidth(spriteId);
                int height = effectSprite.frameHeight(spriteId);
                canvasGraphics.setClip(0, 0, 320, 145);
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(320 - width, -12, width, height);
                effectSprite.drawSprite(canvasGraphics, spriteId, frame - 30, 0, -12);
            }
        }
        // Skill 35 replaces the party with fillBackdrop and draws only the member named in column
        // 31.
        if (skill == 35) {
            fillBackdrop(frame);
            drawSoldier(unitStats[actionQueue[actionIndex] - 4][31]);
        } else {
            for (int i = 0; i < 4; ++i) {
                // Skill 80 forces the alternate pose for eligible members even when bit 1 is
                // clear.
                if (skill != 80 && showParty == 0 || (saveData.members[i].status & 3) != 0) {
                    drawSoldier(i);
                    continue;
                }
                entities[saveData.members[i].spriteIndex].drawAnimated(canvasGraphics, 9, 270 + i * 5 - slotOffsetX[i], 28 + i * 22 - slotOffsetY[i], frameCounter, 10, 8, 2);
            }
        }
        for (int i = 0; i < unitIndices.length; ++i) {
            if (unitStats[unitIndices[i]][26] != 1) continue;
            drawPlainUnit(unitIndices[i]);
        }
        for (int i = 0; i < unitIndices.length; ++i) {
            if (unitStats[unitIndices[i]][26] != 1) continue;
            drawUnitActionName(unitIndices[i]);
        }
        drawIcons(true, true);
        // Everything below draws over the icons, and only while the timer is positive, meaning
        // frame is 0 or more.
        if (animFrame <= 0) {
            return;
        }
        // These skills override the anchor chosen in the switch.
        if (skill == 90) {
            effectX = 270;
            effectY = -12;
        } else if (skill == 89) {
            // Skill 89 sweeps to x 80 and back over measure(spriteId) frames. With 20 frames, half
            // is 10, so frames 5, 10 and 15 give x of 40, 80 and 40.
            int frames = effectSprite.measure(spriteId);
            int half = frames >> 1;
            if (frame < half) {
                effectX = frame * 80 / half;
            } else {
                effectX = 80 * (frames - frame) / half;
            }
            effectY = -12;
        } else if (skill == 80 || skill == 86) {
            effectX = 320;
            effectY = -12;
        } else if (skill == 82) {
            effectX = 320;
            effectY = -12;
        } else if (skill == 65) {
            // Skill 65 holds at x 0 for 9 frames, then moves linearly toward 80 over the remaining
            // measured frames. Skill 75 moves linearly from the start.
            if (frame < 9) {
                effectX = 0;
            } else {
                effectX = 80 * (frame - 9) / (effectSprite.measure(spriteId) - 9);
            }
            effectY = -12;
        } else if (skill == 75) {
            effectX = frame * 80 / effectSprite.measure(spriteId);
            effectY = -12;
        } else if (skill == 79 || skill == 81 || skill == 83) {
            effectX = 180;
            effectY = 72;
        }
        // Skill 6 adds six copies of sprite 2 on a 32 px circle, 60 degrees apart and turning 20
        // degrees per frame. cosDeg and sinDeg are scaled by 1000, so at frame 6 the first copy,
        // at 120 degrees, sits at x 270 + 32 * -500 / 1000 = 254.
        if (skill == 6) {
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, 270, 72);
            if (frame > 5 && frame < 22) {
                for (int i = 0; i < 6; ++i) {
                    int x = 270 + 32 * cosDeg(frame * 20 + i * 60) / 1000;
                    int y = 72 + 32 * sinDeg(frame * 20 + i * 60) / 1000;
                    effectSprite.drawSprite(canvasGraphics, 2, frame, x, y);
                }
            }
        } else if (skill == 71) {
            // Sets effectSprite.mirrorX on every frame. Sprite 1 then plays from frame 10 to 24, and
            // frames 28 and 29 flash white.
            effectSprite.mirrorX = 160;
            if (frame >= 10 && frame < 25) {
                effectSprite.drawSprite(canvasGraphics, 1, frame - 10, 0, -12);
            }
            if (frame >= 28 && frame < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (skill == 58 || skill == 67) {
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, effectX, effectY);
            // Seven icons, numbered 6 down to 0, start one frame apart. Each is revealed upward
            // from effectY through a clip that grows 30 px per frame, up to frame 15.
            for (int i = 0; i < 7; ++i) {
                if (frame < i || frame >= 15) continue;
                int clipY = effectY - (frame - i) * 30;
                if (clipY < 0) {
                    clipY = 0;
                }
                canvasGraphics.setClip(0, clipY, 320, (frame - i) * 30);
                effectSprite.draw(canvasGraphics, 6 - i, effectX - 24, effectY - 165);
                canvasGraphics.setClip(0, 0, 320, 145);
            }
        } else if (skill == 87) {
            // playSound(1, 24) fires once, on frame 5. Four streaks fly from the acting enemy
            // to each member with quadratic easing frame * frame / 100, so they are a quarter of
            // the way at frame 5 and arrive at frame 10.
            if (frame == 5) {
                playSound(1, 24);
            }
            int baseY = unitStats[actionQueue[actionIndex] - 4][33] + unitStats[actionQueue[actionIndex] - 4][34] / 2;
            int startX = unitStats[actionQueue[actionIndex] - 4][35] / 2 + unitStats[actionQueue[actionIndex] - 4][1];
            int startY = baseY + unitStats[actionQueue[actionIndex] - 4][2];
            for (int i = 0; i < 4; ++i) {
                int endX = 270 + i * 5 + 12 - slotOffsetX[i];
                int endY = 28 + i * 22 + 12 + slotOffsetY[i];
                int x = startX + (endX - startX) * frame * frame / 100;
                int y = startY + (endY - startY) * frame * frame / 100;
                canvasGraphics.setColor(0xFFFFFF);
                // Frame 0 draws one line and frame 1 draws two; later frames draw five staggered
                // lines.
                if (frame == 0) {
                    canvasGraphics.drawLine(x, y, x + 8, y);
                    continue;
                }
                if (frame == 1) {
                    canvasGraphics.drawLine(x, y + 2, x + 8, y + 2);
                    canvasGraphics.drawLine(x, y - 2, x + 8, y - 2);
                    continue;
                }
                canvasGraphics.drawLine(x + 3, y - 8, x + 3 + 8, y - 8);
                canvasGraphics.drawLine(x + 4, y - 4, x + 4 + 8, y - 4);
                canvasGraphics.drawLine(x - 5, y, x - 5 + 8, y);
                canvasGraphics.drawLine(x - 3, y + 4, x - 3 + 8, y + 4);
                canvasGraphics.drawLine(x, y + 8, x + 8, y + 8);
            }
        } else if (skill == 62) {
            effectSprite.drawSprite(canvasGraphics, skillTable[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, 150, effectY);
        } else if (unitStats[actionQueue[actionIndex] - 4][9] == 40) {
            effectSprite.drawSprite(canvasGraphics, skillTable[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, 160, effectY);
            if (frame >= 2 && frame < 38) {
                // spin falls to 0 by frame 30 and the angle uses spin * spin / 3, so the ring of
                // sprites 4 to 7 turns fast at first and then stops. The radius shrinks from 58 at
                // frame 2 to its floor of 37 at frame 23, and each spark trails its sprite by 45
                // degrees.
                int spin = 30 - frame > 0 ? 30 - frame : 0;
                int radius = 60 - frame < 37 ? 37 : 60 - frame;
                for (int i = 0; i < 4; ++i) {
                    int x = 215 + radius * sinDeg(spin * spin / 3 + i * 90 + 90) / 1000;
                    int y = effectY + 69 + radius * cosDeg(spin * spin / 3 + i * 90 + 90) / 1000;
                    effectSprite.drawSprite(canvasGraphics, i + 4, frame - 3, x, y);
                    int sparkX = 218 + radius * sinDeg(spin * spin / 3 + i * 90 + 45) / 1000;
                    int sparkY = effectY + 72 + radius * cosDeg(spin * spin / 3 + i * 90 + 45) / 1000;
                    effectSprite.drawSprite(canvasGraphics, 8, frame - 3, sparkX, sparkY);
                }
            }
        } else if (skill == 52) {
            // Skill 52 places eight sprites, cycling through 4 to 7, on a radius that shrinks from
            // 28 to 10. They circle a point 8 px left of and 32 px above the effect.
            effectY += 12;
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, effectX, effectY);
            if (frame >= 2 && frame < 35) {
                int spin = 30 - frame > 0 ? 30 - frame : 0;
                int radius = 30 - frame < 10 ? 10 : 30 - frame;
                for (int i = 0; i < 8; ++i) {
                    int x = effectX - 8 + radius * sinDeg(spin * spin / 3 + i * 45 + 90) / 1000;
                    int y = effectY - 32 + radius * cosDeg(spin * spin / 3 + i * 45 + 90) / 1000;
                    effectSprite.drawSprite(canvasGraphics, 4 + i % 4, frame - 3, x, y);
                }
            }
        } else if (skill == 54) {
            // effectSprite.mirrorX is 160 only while the main sprite is drawn, and it is reset to -1
            // before the smaller parts.
            effectSprite.mirrorX = 160;
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, 160, 72);
            effectSprite.mirrorX = -1;
            effectY -= 12;
            if (frame >= 0 && frame < 10) {
                effectSprite.drawSprite(canvasGraphics, 1, frame, effectX, effectY);
            }
            // Six sparks circle at 16 px. From frame 15 to 18 the radius shrinks by 4 px per frame
            // (16, 12, 8, 4). After that, a single spark travels a fifth of the way toward (160,
            // 72) on each frame.
            if (frame > 7 && frame < 15) {
                for (int i = 0; i < 6; ++i) {
                    int x = effectX + 16 * cosDeg(frame * 10 + i * 60) / 1000;
                    int y = effectY + 16 * sinDeg(frame * 10 + i * 60) / 1000;
                    effectSprite.drawSprite(canvasGraphics, 2, frame, x, y);
                }
            } else if (frame >= 15 && frame < 19) {
                for (int i = 0; i < 6; ++i) {
                    int x = effectX + (16 - (frame - 15 << 4) / 4) * cosDeg(frame * 10 + i * 60) / 1000;
                    int y = effectY + (16 - (frame - 15 << 4) / 4) * sinDeg(frame * 10 + i * 60) / 1000;
                    effectSprite.drawSprite(canvasGraphics, 2, frame, x, y);
                }
            } else if (frame >= 19 && frame < 25) {
                int x = effectX - (effectX - 160) / 5 * (frame - 19);
                int y = effectY - (effectY - 72) / 5 * (frame - 19);
                effectSprite.drawSprite(canvasGraphics, 2, frame, x, y);
            } else if (frame >= 25 && frame < 38) {
                effectSprite.drawSprite(canvasGraphics, 3, frame - 25, 160, 72);
            } else if (frame >= 38 && frame <= 40) {
                effectSprite.drawSprite(canvasGraphics, 4, frame - 38, 160, 72);
            }
        } else if (skill == 32) {
            int clipY = effectY - (frame << 5);
            if (clipY < 0) {
                clipY = 0;
            }
            canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, effectX, effectY);
            canvasGraphics.setClip(0, 0, 320, 145);
        } else if (skill == 48) {
            effectSprite.mirrorX = 160;
            effectSprite.drawSprite(canvasGraphics, 1, frame, 0, 72);
        } else if (skill == 50) {
            effectSprite.drawSprite(canvasGraphics, 1, frame, 180, 72);
        } else if (skill == 53) {
            int bodyY = 102;
            effectSprite.mirrorX = 160;
            // Between frames 20 and 59 the body bobs between y 102 and 54, because 24 * cos / 1000
            // - 24 ranges from 0 to -48. Meanwhile three copies of icon 33 orbit around (280,
            // 102).
            if (frame >= 20 && frame < 60) {
                bodyY += 24 * cosDeg(Math.abs(frame * 20)) / 1000 - 24;
            }
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, 40, bodyY);
            effectSprite.mirrorX = -1;
            if (frame >= 20 && frame < 60) {
                int x1 = 280 + 16 * sinDeg(Math.abs(frame * 20 + 120)) / 1000;
                int y1 = 102 + 32 * cosDeg(Math.abs(frame * 20 + 120)) / 1000;
                effectSprite.draw(canvasGraphics, 33, x1, y1);
                int x2 = 280 + 8 * sinDeg(Math.abs(frame * 15 + 240)) / 1000;
                int y2 = 102 + 20 * cosDeg(Math.abs(frame * 15 + 240)) / 1000;
                effectSprite.draw(canvasGraphics, 33, x2, y2);
                int x3 = 280 + 20 * cosDeg(frame * 15 + 180) / 1000;
                int y3 = 102 + 32 * sinDeg(frame * 15 + 180) / 1000;
                effectSprite.draw(canvasGraphics, 33, x3, y3);
            }
        } else if (skill == 49) {
            effectSprite.drawSprite(canvasGraphics, spriteId, frame, 0, 72);
            if (frame >= 21 && frame < 25) {
                // Frames 21 to 24 tint the screen from white toward red, as green and blue drop by
                // 60 per step and end at (255, 75, 75). Frames 15 and 18 each flash white.
                canvasGraphics.setColor(rgb(255, 255 - (frame - 21) * 60, 255 - (frame - 21) * 60));
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 15) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 18) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 24) {
                backgroundSprite.palette = animTable[backgroundIndex][2];
                backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
            }
        } else if (skill == 64) {
            // Skill 64 plays only sprite 7 when the target's unitAmounts entry equals 10000;
            // otherwise it runs the longer sequence below.
            if (unitAmounts[unitStats[actionQueue[actionIndex] - 4][31]] == 10000) {
                effectSprite.mirrorX = 160;
                effectSprite.drawSprite(canvasGraphics, 7, frame, 106, 72);
            } else {
                effectY -= 12;
                effectSprite.mirrorX = 160;
                effectSprite.drawSprite(canvasGraphics, 5, frame, 106, 72);
                effectSprite.mirrorX = -1;
                if (frame >= 25 && frame < 30) {
                    effectSprite.drawSprite(canvasGraphics, 6, frame, effectX, effectY);
                }
                if (frame >= 30 && frame < 42) {
                    effectSprite.drawSprite(canvasGraphics, 4, frame, effectX, effectY);
                }
                if (frame >= 42 && frame < 55) {
                    effectSprite.drawSprite(canvasGraphics, 4, frame, effectX, effectY - (frame - 41) * (frame - 41));
                }
                // Four fragments leave (106, 72) one frame apart from frame 30. By frame 40 they
                // reach points 12 px either side of effectX and 0 or 16 px above effectY, where
                // they hold for two frames. From frame 42 to 54 they rise together with the sprite
                // by (frame - 41) squared.
                for (int i = 0; i < 4; ++i) {
                    if (frame >= i + 30 && frame < 40) {
                        int x = 106 - (106 - effectX + 12 - i % 2 * 24) / (10 - i) * (frame - 30 - i);
                        int y = 72 - (72 - effectY + (i / 2 << 4)) / (10 - i) * (frame - 30 - i);
                        effectSprite.drawSprite(canvasGraphics, 8, frame, x, y);
                    }
                    if (frame >= 40 && frame < 42) {
                        int x = 106 - (106 - effectX + 12 - i % 2 * 24);
                        int y = 72 - (72 - effectY + (i / 2 << 4));
                        effectSprite.drawSprite(canvasGraphics, 8, frame, x, y);
                    }
                    if (frame < 42 || frame >= 55) continue;
                    int x = effectX - 12 + i % 2 * 24;
                    int y = effectY - (i / 2 << 4);
                    effectSprite.drawSprite(canvasGraphics, 8, frame, x, y - (frame - 41) * (frame - 41));
                }
            }
        } else if (skill == 71) {
            if (frame >= 10 && frame < 25) {
                effectSprite.drawSprite(canvasGraphics, 1, frame - 10, 0, 0);
            }
            if (frame >= 28 && frame < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (skill == 69) {
            // The screen is white for two frames, and playSound(1, 44) fires at frame 4. It
            // then fades from white by 25 per frame down to (5, 5, 5) at frame 14, and is black
            // for frames 15 to 17.
            if (frame < 2) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 4) {
                playSound(1, 44);
            }
            if (frame >= 4 && frame < 15) {
                canvasGraphics.setColor(rgb(255 - (frame - 4) * 25, 255 - (frame - 4) * 25, 255 - (frame - 4) * 25));
                canvasGraphics.fillRect(0, 0, 320, 145);
            } else if (frame >= 15 && frame < 18) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (skill == 72 || skill == 74) {
            // playSound(1, 44) fires on frame 1, and the sprite is drawn 12 px higher.
            if (frame == 1) {
                playSound(1, 44);
            }
            effectSprite.drawSprite(canvasGraphics, skillTable[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, effectX, effectY - 12);
        } else {
            effectSprite.drawSprite(canvasGraphics, skillTable[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, effectX, effectY);
        }
        // DataReader.vibrate(66) is called on every frame within these ranges, not just once.
        if (skill == 81 && frame >= 2 && frame < 22) {
            DataReader.vibrate(66);
        }
        if (skill == 73 && frame > 0 && frame < 39) {
            DataReader.vibrate(66);
        }
        // Skills 65 and 75 flash white on frames 35 to 37. The listed skills flash only on frame
        // 0.
        if (skill != 65 && skill != 75) {
            if ((skill == 67 || skill == 68 || skill == 72 || skill == 73 || skill == 74 || skill == 88) && frame == 0) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (frame >= 35 && frame < 38) {
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
        canvasGraphics.setClip(0, 0, 320, 145);
    }


    /*
     * Draws one frame of a battle screen onto the shared canvasGraphics, inside a 320x145 area.
     * drawScene is the public entry: it clears and clips that area, blits the background, then layers
     * party soldiers, enemy units and status icons in that order, so later layers cover earlier ones.
     * All state is static and shared: frameCounter times every blink and icon flip, and soldierEffects holds
     * a per-slot status bitmask. unitStats rows hold per-unit values by column, and the slot*, cost
     * and count arrays place the floating texts. canvasGraphics must be assigned before any draw
     * method runs.
     */

    /**
     * Always draws animation 2 at the centre; for frames 2 to 34 it also draws eight sparks, 45
     * degrees apart, on a ring that spins faster as frame grows. Example: frame 10 gives spin 15
     * and dist 100/5 = 20, so spark 0 sits at angle 15*15/2 + 90 = 202. For frame 3, dist is 9/5
     * = 1, which the clamp lifts to 20.
     */
    private static void drawStarRing(int centerX, int centerY, int frame)
    {
        effectSprite.drawSprite(canvasGraphics, 2, frame, centerX, centerY);
        if (frame < 2 || frame >= 35) return;
        int spin = frame + 5;
        int dist = (frame * frame) / 5;
        if (spin < 0) spin = 0;
        if (dist < 20) dist = 20;
        // eight sparks spinning around the centre
        for (int i2 = 0; i2 < 8; i2++)
        {
            // The sinDeg and cosDeg results are divided by 1000, so they are treated as
            // thousandths; the -8 and -20 shift the ring relative to the centre.
            int x = centerX - 8 - dist * Game.sinDeg(spin * spin / 2 + i2 * 45 + 90) / 1000;
            int y = centerY - 20 + dist * Game.cosDeg(spin * spin / 2 + i2 * 45 + 90) / 1000;
            // Sparks cycle through frames 9 to 12 (i2 % 4).
            effectSprite.drawSprite(canvasGraphics, 9 + i2 % 4, frame - 3, x, y);
        }
    }

    /**
     * Fades the battle area from black to white over intensity 20 to 34; any value below 20 stays
     * black.
     */
    private static void fillBackdrop(int intensity)
    {
        if (intensity < 20)
        {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
        else if (intensity >= 20 && intensity < 35)
        {
            // Each step adds 17 to every channel: intensity 27 gives grey 7*17 = 119, and 34 gives
            // 238, just short of the white used from 35 on.
            int c = Game.rgb((intensity - 20) * 17, (intensity - 20) * 17, (intensity - 20) * 17);
            canvasGraphics.setColor(c);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
        else if (intensity >= 35)
        {
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
    }

    /**
     * Plays a burst over frames 0 to 14. Frame 0 draws one copy at the centre; frames 1 to 5 draw
     * two rings of four copies, one ring 5 px behind the other; frames 6 to 9 hold at radius 25;
     * frames 10 to 14 spiral inward. Example: frame 4 draws rings of radius 10 and 15. useSoldier
     * picks the soldier's frame group 30 at offset (-12, -24); otherwise effect sprite image 5 at (-24,
     * -36).
     */
    private static void drawBurst(int centerX, int centerY, int frame, int soldierSlot, boolean useSoldier)
    {
        if (useSoldier)
        {
            if (frame == 0)
            {
                Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, centerX - 12, centerY - 24);
            }
            if (frame >= 2 && frame < 6)
            {
                int radius = (frame - 2) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 24 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
            if (frame > 0 && frame < 6)
            {
                int radius = (frame - 1) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 24 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
            if (frame >= 6 && frame < 10)
            {
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + 25 * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 24 + 25 * Game.cosDeg(i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
            // The inward spiral draws only on even frameCounter values, so it flickers in this
            // branch.
            if (frameCounter % 2 == 0 && frame >= 10 && frame < 15)
            {
                int rot = 20 * (frame - 4);
                // Frame 12 gives radius 10 and rot 160; frame 14 computes 0, which is raised to 2.
                int radius = 25 - ((frame - 9) * 5);
                if (radius < 2)
                {
                    radius = 2;
                }
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + radius * Game.sinDeg(rot + i2 * 90) / 1000;
                    int y = centerY - 24 + radius * Game.cosDeg(rot + i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
        }
        else
        {
            if (frame == 0)
            {
                Game.effectSprite.draw(canvasGraphics, 5, centerX - 24, centerY - 36);
            }
            if (frame >= 2 && frame < 6)
            {
                int radius = (frame - 2) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 36 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 5, x, y);
                }
            }
            if (frame > 0 && frame < 6)
            {
                int radius = (frame - 1) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 36 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 5, x, y);
                }
            }
            if (frame >= 6 && frame < 10)
            {
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + 25 * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 36 + 25 * Game.cosDeg(i2 * 90) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 5, x, y);
                }
            }
            if (frame >= 10 && frame < 15)
            {
                int rot = 40 * (frame - 4);
                int radius = 25 - ((frame - 9) * 5);
                // Here the floor is 5, and rot grows 40 per frame, twice the soldier branch.
                if (radius < 5)
                {
                    radius = 5;
                }
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + radius * Game.sinDeg(rot + i2 * 90) / 1000;
                    int y = centerY - 36 + radius * Game.cosDeg(rot + i2 * 90) / 1000;
                    Game.effectSprite.draw(canvasGraphics, 5, x, y);
                }
            }
        }
        // Triggers action (1, 41) once, on the burst's first frame, for both branches.
        if (frame == 0)
        {
            Game.playSound(1, 41);
        }
    }

    /**
     * Both sides load animation row backgroundIndex into backgroundSprite; the player side also refreshes all
     * four soldiers' tints.
     */
    private static void redrawBackground(boolean retintSoldiers)
    {
        if (!retintSoldiers)
        {
            backgroundSprite.palette = animTable[backgroundIndex][2];
            backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
        }
        else
        {
            backgroundSprite.palette = animTable[backgroundIndex][2];
            backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
            for (int slot = 0; slot < 4; slot++)
            {
                applySoldierTint(slot);
            }
        }
    }

    /**
     * Tints a soldier from its status bitmask. When any bit other than 1 and 2 is set, each set
     * bit 0 to 10 applies its statusTintColors colour at 200. Otherwise the tint is set to 0xff000000 at
     * 0. Example: soldierEffects = 6 has only the blink bits, so (6 & ~6) == 0 and the tint is set back.
     */
    private static void applySoldierTint(int slot)
    {
        if (slot >= 4)
        {
            return;
        }
        // status bits 1 and 2 are shown by blinking, not by a tint
        if ((soldierEffects[slot] & ~6) != 0)
        {
            for (int i2 = 0; i2 < 11; i2++)
            {
                if ((soldierEffects[slot] & 1 << i2) != 0)
                {
                    if (i2 == 1 || i2 == 2)
                    {
                        continue;
                    }
                    Game.entities[Game.saveData.members[slot].spriteIndex].setTint(statusTintColors[i2], 200);
                }
            }
        }
        else
        {
            Game.entities[Game.saveData.members[slot].spriteIndex].setTint(0xff000000, 0);
        }
    }

    /**
     * Draws a party soldier at (270 + slot*5 - offsetX, 28 + slot*22 - offsetY); with zero
     * offsets, slot 1 sits at (275, 50). Flags 6, 9 and 11 animate from frameCounter; others use
     * animFrames.
     */
    private static void drawSoldier(int soldierSlot)
    {
        // With status value 2, a second copy 12 px to the right appears on two frames out of every
        // four.
        if ((soldierEffects[soldierSlot] & 2) != 0 && frameCounter % 4 < 2)
        {
            if (soldierPoses[soldierSlot] == 6 || soldierPoses[soldierSlot] == 9 || soldierPoses[soldierSlot] == 11)
            {
                Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, soldierPoses[soldierSlot] + 30, frameCounter, (270 + soldierSlot * 5 - slotOffsetX[soldierSlot]) + 12, (28 + soldierSlot * 22) - slotOffsetY[soldierSlot]);
            }
            else
            {
                Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, soldierPoses[soldierSlot] + 30, animFrames[soldierSlot], (270 + soldierSlot * 5 - slotOffsetX[soldierSlot]) + 12, (28 + soldierSlot * 22) - slotOffsetY[soldierSlot]);
            }
        }
        // With status value 4, the soldier is skipped when frameCounter % 8 is 6 or 7, giving a
        // short blink.
        if ((soldierEffects[soldierSlot] & 4) != 0 && frameCounter % 8 >= 6)
        {
            return;
        }
        if (soldierPoses[soldierSlot] == 6 || soldierPoses[soldierSlot] == 9 || soldierPoses[soldierSlot] == 11)
        {
            Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, soldierPoses[soldierSlot] + 30, frameCounter, 270 + soldierSlot * 5 - slotOffsetX[soldierSlot], 28 + soldierSlot * 22 - slotOffsetY[soldierSlot]);
        }
        else
        {
            Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, soldierPoses[soldierSlot] + 30, animFrames[soldierSlot], 270 + soldierSlot * 5 - slotOffsetX[soldierSlot], 28 + soldierSlot * 22 - slotOffsetY[soldierSlot]);
        }
    }

    /**
     * Draws two frames from hitMarkSprite: 2*size + frame and 21 more than that. Example: size 1
     * and frame 2 give frames 4 and 25.
     */
    private static void drawMarker(int size, int centerX, int centerY, int frame)
    {
        int tick = attackFrame - 1;
        hitMarkSprite.drawSprite(canvasGraphics, (size << 1) + frame, tick, centerX, centerY, false);
        hitMarkSprite.drawSprite(canvasGraphics, 21 + (size << 1) + frame, tick, centerX, centerY, false);
    }

    /**
     * Finds the acting unit through actionPlans[actionQueue[actionIndex]][1]. It draws a marker
     * near that unit, and an effect sprite frame at the party slot.
     */
    private static void drawHeroAttack(int slot, int markerIndex)
    {
        int[] u = unitStats[actionPlans[actionQueue[actionIndex]][1]];
        int cx = u[1];
        int cy = u[2];
        int targetSlot = markerIndex;
        int height = rangeOf(enemySprites[u[37]]);
        int prevW = u[34];
        int prevH = u[35];
        int centerX = prevW / 2;
        int centerY = prevH / 2;
        int yOffset = 0;
        if (height < 15)
        {
            yOffset = 0;
        }
        else
        {
            // Sprite ranges below 15 give no lift; otherwise two thirds are used, so 30 gives 20.
            yOffset = (height / 3) << 1;
        }
        // markerIndex -1 skips the unit marker and draws effect sprite frame 0 at the slot.
        if (markerIndex == -1)
        {
            targetSlot = 0;
        }
        else
        {
            // The marker's x adds half of column 35 and its y adds half of column 34 plus the
            // lift.
            drawMarker(Game.weaponTable[Game.saveData.members[slot].weaponSlot][1], cx + centerY, cy + centerX + yOffset, markerIndex);
        }
        effectSprite.drawSprite(canvasGraphics, targetSlot, attackFrame - 1, 270 + slot * 5 - slotOffsetX[slot], 28 + slot * 22 - slotOffsetY[slot], false);
    }

    /**
     * Draws the combo label. Slots 0 to 3 are party soldiers and 4 and up are unit indices plus 4.
     * It does nothing when hitCount is 0.
     */
    private static void drawHitCount(int slot)
    {
        if (hitCount == 0)
        {
            return;
        }
        byte[] label;
        if (hitCount == 1)
        {
            label = DataReader.loadString(18);
        }
        else
        {
            DataReader.setField(5, new StringBuffer().append("").append(hitCount).toString());
            label = DataReader.loadString(17);
        }
        int labelW;
        if (slot < 4)
        {
            labelW = DataReader.measureText(label);
            int x = (270 + slot * 5 - slotOffsetX[slot]) + 8;
            // Keeps the centred label inside the 320 px width: a label 40 wide at x 300 would
            // reach 320, so x becomes 299.
            if (x + (labelW / 2) >= DataReader.displayWidth)
            {
                x = DataReader.displayWidth - (labelW / 2) - 1;
            }
            DataReader.setTextStyle(5);
            DataReader.drawText(canvasGraphics, label, x, (28 + slot * 22 - slotOffsetY[slot]) - textBounceY, 3);
        }
        else
        {
            slot -= 4;
            int[] u = unitStats[slot];
            // Skips a unit with any flag bit at or above value 128 when its column 31 equals its
            // own index.
            if ((u[24] & ~127) != 0 && u[31] == slot)
            {
                return;
            }
            int h = rangeOf(enemySprites[u[37]]) + (enemySprites[u[37]].imageData.height / 3);
            h += 4;
            int xOffset = 0;
            // The x offset grows with the unit's size class: 16, 24 or 56.
            if (enemyKinds[u[0]][1] == 0)
            {
                xOffset = 16;
            }
            if (enemyKinds[u[0]][1] == 1)
            {
                xOffset = 24;
            }
            if (enemyKinds[u[0]][1] == 2)
            {
                xOffset = 56;
            }
            int x = u[1] + xOffset;
            labelW = DataReader.measureText(label);
            // Clamps at the left edge, the mirror of the party-side clamp.
            if ((x - (labelW / 2)) < 0)
            {
                x = (labelW / 2) + 1;
            }
            DataReader.setTextStyle(5);
            DataReader.drawText(canvasGraphics, label, x, u[2] - textBounceY + h, 3);
        }
        // Restores style 0; the early returns skip this because they never change the style.
        DataReader.setTextStyle(0);
    }

    /**
     * Draws the floating numbers for party slots (partyAmounts) and units (unitAmounts); zero entries draw
     * nothing. Only the magnitude is drawn and the sign picks the style, so -35 shows "35" in
     * style 2 and 35 in style 0.
     */
    private static void drawValueTexts()
    {
        for (int i = 0; i < partyAmounts.length; i++)
        {
            if (partyAmounts[i] != 0)
            {
                int x = (270 + i * 5 - slotOffsetX[i]) + 8;
                int y = (44 + i * 22 - slotOffsetY[i]) - textBounceY;
                if (partyAmounts[i] == 10000)
                {
                    DataReader.drawTextId(canvasGraphics, 19, x, y, 3);
                }
                else
                {
                    byte[] text = DataReader.toBytes(Integer.toString(partyAmounts[i] > 0 ? partyAmounts[i] : -partyAmounts[i]));
                    if (partyAmounts[i] > 0)
                    {
                        DataReader.setTextStyle(0);
                    }
                    else
                    {
                        DataReader.setTextStyle(2);
                    }
                    DataReader.drawText(canvasGraphics, text, x, y, 3);
                }
            }
        }
        for (int i = 0; i < unitAmounts.length; i++)
        {
            if (unitAmounts[i] != 0)
            {
                int x = unitStats[i][1];
                int y = unitStats[i][2] - textBounceY;
                // The size class moves the number by (16,20), (24,40) or (56,72) from the unit's
                // position.
                if (enemyKinds[unitStats[i][0]][1] == 0)
                {
                    x += 16;
                    y += 20;
                }
                else if (enemyKinds[unitStats[i][0]][1] == 1)
                {
                    x += 24;
                    y += 40;
                }
                else if (enemyKinds[unitStats[i][0]][1] == 2)
                {
                    x += 56;
                    y += 72;
                }
                if (unitAmounts[i] == 10000)
                {
                    byte[] text = DataReader.loadString(19);
                    int uw = DataReader.measureText(text) / 2;
                    // Only the fixed text is clamped at the left edge; numbers are not.
                    if (x - uw < 0)
                    {
                        x = uw;
                    }
                    DataReader.drawTextId(canvasGraphics, 19, x, y, 3);
                }
                else
                {
                    byte[] text = DataReader.toBytes(Integer.toString(unitAmounts[i] > 0 ? unitAmounts[i] : -unitAmounts[i]));
                    if (unitAmounts[i] > 0)
                    {
                        DataReader.setTextStyle(0);
                    }
                    else
                    {
                        DataReader.setTextStyle(2);
                    }
                    DataReader.drawText(canvasGraphics, text, x, y, 3);
                }
            }
        }
    }

    /**
     * Redraws the background shifted 4 px left or right on alternate frames, making it shake.
     * Anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private static void drawShakingBackground()
    {
        canvasGraphics.setClip(0, 0, 320, 145);
        int offsetX;
        if (frameCounter % 2 == 0)
        {
            offsetX = -4;
        }
        else
        {
            offsetX = 4;
        }
        canvasGraphics.drawImage(DataReader.screenImage, offsetX, 0, 20);
    }

    /**
     * Draws status icons: a cell byte equal to 64 >>> sp (64, 32, 16, 8 or 4) picks icon pair
     * 2*sp. frameCounter % 10 / 5 alternates 0 and 1 every five frames, so each icon flips between
     * its two images. Unit icons use the pairs 10 higher.
     */
    private static void drawIcons(boolean showPartyStatus, boolean showEnemyStatus)
    {
        if (showPartyStatus)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                // Party icons show only when the member's state has both low bits clear.
                if ((Game.saveData.members[slot].status & 3) == 0)
                {
                    for (int sp = 0; sp < 5; sp++)
                    {
                        if (statusLists[slot][0] == (byte)(64 >>> sp))
                        {
                            Game.fontSmall.draw(canvasGraphics, (sp << 1) + frameCounter % 10 / 5, 280 + slot * 5 - slotOffsetX[slot], 28 + slot * 22 - slotOffsetY[slot]);
                        }
                    }
                }
            }
        }
        if (showEnemyStatus)
        {
            for (int i = 0; i < unitIndices.length; i++)
            {
                if (unitStats[unitIndices[i]][26] == 1)
                {
                    int tm = unitStats[unitIndices[i]][33];
                    for (int sp = 0; sp < 5; sp++)
                    {
                        if (statusLists[unitIndices[i] + 4][0] == (byte)(64 >>> sp))
                        {
                            Game.fontSmall.draw(canvasGraphics, (sp << 1) + 10 + frameCounter % 10 / 5, unitStats[unitIndices[i]][1], unitStats[unitIndices[i]][2] + tm);
                        }
                    }
                }
            }
        }
    }

    private static void drawPlainUnit(int slotIndex)
    {
        drawUnit(slotIndex, false);
    }

    /**
     * Chooses a pose from column 32, then draws the unit's slot sprite. Below 0 gives 0, 0 gives
     * the table pose, 1 gives 0, 2 gives 11, 3 gives 10, 4 gives 11, and 5 and up the table pose.
     * Column 36 equal to 1 or 2 then forces 10 or 11. With animated set it draws animated at y + column 33;
     * otherwise a plain draw.
     */
    private static void drawUnit(int slotIndex, boolean animated)
    {
        int[] u = unitStats[slotIndex];
        Sprite anim = enemySprites[u[37]];
        short pose = 0;
        if (u[32] >= 0)
        {
            pose = enemyKinds[unitStats[slotIndex][0]][3];
        }
        if (u[32] > 0)
        {
            pose = 10;
        }
        if (u[32] >= 2)
        {
            pose = 11;
        }
        if (u[32] >= 3)
        {
            pose = 10;
        }
        if (u[32] >= 4)
        {
            pose = 11;
        }
        if (u[32] >= 5)
        {
            pose = enemyKinds[u[0]][3];
        }
        if (u[32] == 1)
        {
            pose = 0;
        }
        if (u[36] == 1)
        {
            pose = 10;
        }
        else if (u[36] == 2)
        {
            pose = 11;
        }
        // poses 10 and 11 map to the last two poses of the sprite
        if (animated)
        {
            // Flag bits at or above 128 set a horizontal draw offset from the unit's x, column 38
            // and half the first frame's width.
            if ((u[24] & ~127) != 0)
            {
                anim.mirrorX = (u[1] + u[38]) + (anim.frameWidth(0) / 2);
            }
            if (pose == 10)
            {
                anim.pose = anim.imageData.poseCount - 2;
            }
            else if (pose == 11)
            {
                anim.pose = anim.imageData.poseCount - 1;
            }
            else
            {
                anim.pose = pose;
            }
            anim.drawAnimated(canvasGraphics, 0, u[1], u[2] + u[33], frameCounter, 15, 16, 8);
            // Reset to -1 because the slot sprite is shared by other units drawn after this one.
            anim.mirrorX = -1;
            return;
        }
        if ((u[24] & ~127) != 0)
        {
            anim.mirrorX = (u[1] + u[38]) + (anim.frameWidth(0) / 2);
        }
        if (pose == 10)
        {
            anim.pose = anim.imageData.poseCount - 2;
        }
        else if (pose == 11)
        {
            anim.pose = anim.imageData.poseCount - 1;
        }
        else
        {
            anim.pose = pose;
        }
        anim.draw(canvasGraphics, 0, u[1], u[2]);
        anim.mirrorX = -1;
    }

    /**
     * Acts only while column 32 is 1 to 7. Modes 1 and 2 draw a titled value 575 + 2*column 9,
     * with id 13 at 32 or less, 14 at 64 or less, and -1 above that. Example: 40 gives id 14 and
     * value 655. Mode 3 sets text argument 10 to the sprite slot's name before drawing frame 15.
     */
    private static void drawUnitActionName(int slotIndex)
    {
        int[] u = unitStats[slotIndex];
        if (u[32] == 0 || u[32] > 7)
        {
            return;
        }
        int id = -1;
        if (u[30] == 1 || u[30] == 2)
        {
            if (u[9] <= 32)
            {
                id = 13;
            }
            else if (u[9] <= 64)
            {
                id = 14;
            }
            Game.drawTitled(canvasGraphics, 575 + u[9] * 2, id);
        }
        else if (u[30] == 3)
        {
            DataReader.setField(10, DataReader.toText(enemyNames[u[37]]));
            Game.drawPartyRow(canvasGraphics, 0, -1, 15, -1);
        }
    }

    /**
     * Draws the unit's effect at step 4 - counter, so it runs in the reverse order of counter.
     */
    private static void drawUnitFade(int slotIndex)
    {
        int[] u = unitStats[slotIndex];
        Sprite anim = enemySprites[u[37]];
        anim.pose = enemyKinds[u[0]][3];
        anim.drawEffect(canvasGraphics, u[1], u[2], 4 - counter, false);
    }

    /**
     * Draws cursor markers. onEnemies marks units with cursor frame 1: all units with column 26
     * set to 1 when allTargets is true, else only encounterGroups[layoutType][targetCursor].
     * Otherwise it marks party slots with frame 0: all members whose state has both low bits
     * clear, or just targetCursor.
     */
    private static void drawTargetCursors(boolean allTargets, boolean onEnemies)
    {
        if (onEnemies)
        {
            int i;
            if (allTargets)
            {
                for (i = 0; i < unitStats.length; i++)
                {
                    int[] u = unitStats[i];
                    if (u[26] == 1)
                    {
                        int dw = u[35];
                        // Units are marked at x + column 35 and y + half of column 34 + column 33.
                        int dh = (u[34] / 2) + u[33];
                        Game.cursorSprite.draw(canvasGraphics, 1, u[1] + dw, u[2] + dh);
                    }
                }
            }
            else
            {
                int[] u = unitStats[encounterGroups[layoutType][targetCursor]];
                int dw = u[35];
                int dh = (u[34] / 2) + u[33];
                Game.cursorSprite.draw(canvasGraphics, 1, u[1] + dw, u[2] + dh);
            }
            return;
        }
        int dw;
        int dh;
        if (allTargets)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                if ((Game.saveData.members[slot].status & 3) == 0)
                {
                    dw = slot * 5 - slotOffsetX[slot];
                    dh = 22 * slot - slotOffsetY[slot];
                    // Party cursors sit 15 px left and 8 px below the slot base, so slot 0 with no
                    // offsets gets (255, 36).
                    Game.cursorSprite.draw(canvasGraphics, 0, dw + 270 - 15, dh + 28 + 8);
                }
            }
        }
        else
        {
            dw = 5 * targetCursor - slotOffsetX[targetCursor];
            dh = 22 * targetCursor - slotOffsetY[targetCursor];
            Game.cursorSprite.draw(canvasGraphics, 0, dw + 270 - 15, dh + 28 + 8);
        }
    }

    /**
     * Builds the scene in layers, each covering the ones before: black fill and clip, then the
     * background at the origin. Soldiers come next when showParty is set, units when
     * showEnemies is set. Icons always come last, so they stay on top.
     */
    public static void drawScene(boolean showParty, boolean showEnemies)
    {
        Graphics g = canvasGraphics;
        g.setColor(0);
        g.fillRect(0, 0, 320, 145);
        g.setClip(0, 0, 320, 145);
        g.drawImage(DataReader.screenImage, 0, 0, 20);
        int slot = 0;
        if (showParty)
        {
            for (slot = 0; slot < 4; slot++)
            {
                drawSoldier(slot);
            }
        }
        if (showEnemies)
        {
            for (slot = 0; slot < unitIndices.length; slot++)
            {
                if (unitStats[unitIndices[slot]][26] == 1)
                {
                    // Units with either low flag bit set draw as effects rather than plain
                    // sprites.
                    if ((unitStats[unitIndices[slot]][24] & 3) != 0)
                    {
                        // & 0xff reads the signed byte as 0 to 255 before comparing it with record
                        // type 3 and the unit type id.
                        if ((Game.battleRecords[battleId * 15] & 0xff) == 3)
                        {
                            if (unitStats[unitIndices[slot]][0] == (Game.battleRecords[battleId * 15 + 3] & 0xff))
                            {
                                enemySprites[0].pose = enemyKinds[unitStats[unitIndices[slot]][0]][3];
                                enemySprites[0].drawEffect(canvasGraphics, unitStats[unitIndices[slot]][1], unitStats[unitIndices[slot]][2], counter, true);
                            }
                            // This check runs once per flagged unit, so at counter 1 or 5 the
                            // white fill also covers every unit and soldier drawn before it.
                            if (counter == 1 || counter == 5)
                            {
                                canvasGraphics.setColor(0xffffff);
                                canvasGraphics.fillRect(0, 0, 320, 145);
                            }
                        }
                        else
                        {
                            drawUnitFade(unitIndices[slot]);
                        }
                    }
                    else
                    {
                        drawUnit(unitIndices[slot], false);
                    }
                }
            }
        }
        drawIcons(showParty, showEnemies);
    }



    // Advances the battle state machine by one frame; returns 1 from state 28, 2 from state 27, otherwise 0.
    public final int update() {
        int result = 0;
        boolean damagePending = false;
        if (soundOn) {
            if (currentIndex == 28 && curtainHeight >= 0) {
                curtainHeight = 125;
            }

            markAllDirty();
            soundOn = false;
        }

        ++frameCounter;
        if (frameCounter >= 14400) {
            frameCounter = 0;
        }

        if (musicEnabled && DataReader.frameCounter % 10 == 0 && !isSoundPlaying(0, battleMusic) && currentIndex != 26 && currentIndex != 27 && currentIndex != 28) {
            playSound(0, battleMusic);
        }

        if (delayTicks <= 0) {
            handleMenuInput();
            switch(currentIndex) {
                case 0:
                    if (!hitMarksRequested) {
                        hitMarksRequested = true;
                        startLoad(3, 0);
                    }

                    for(int i = 0; i < 4; ++i) {
                        actionPlans[i][0] = 4;
                        reservedItems[i] = 0;
                    }

                    for(int i = 0; i < 4; ++i) {
                        for(int j = 0; j < 2; ++j) {
                            lastChoices[i][j] = 0;
                        }
                    }

                    for(int i = 0; i < 4; ++i) {
                        if ((Game.saveData.members[i].status & 51) == 0) {
                            activeSlot = nextSlot = i;
                            break;
                        }
                    }

                    targetablePositions = activeSlotIndices();
                    if (heroesSkipped || enemiesSkipped) {
                        delayTicks = 20;
                        targetIndex = 29;
                    } else {
                        targetIndex = 2;
                    }

                    chosenCommand = 0;
                    break;
                case 2:
                    if (nextSlot == -2) {
                        if (retreatLunge(activeSlot)) {
                            nextSlot = activeSlot;
                        }
                    } else if (activeSlot != nextSlot && retreatLunge(activeSlot)) {
                        switch(actionPlans[activeSlot][0]) {
                            case 0:
                            case 2:
                                soldierPoses[activeSlot] = 3;
                                break;
                            case 1:
                                soldierPoses[activeSlot] = 9;
                                break;
                            default:
                                break;
                            case 3:
                                soldierPoses[activeSlot] = 6;
                        }

                        activeSlot = nextSlot;
                        if (nextSlot == -1) {
                            targetIndex = 7;
                            activeSlot = 0;
                            nextSlot = 0;
                            chosenCommand = 0;
                            break;
                        }

                        chosenCommand = lastChoices[activeSlot][0];
                    }

                    if (nextSlot >= 0 && advanceLunge(nextSlot)) {
                        chosenCommand = lastChoices[activeSlot][0];
                        targetIndex = 1;
                        bringToFront(commandMenu);
                        commandMenu.setStateIndex(6 + activeSlot);
                    }
                    break;
                case 5:
                    if (targetScope == 4) {
                        targetCursor = activeSlot;
                    }
                    break;
                case 7:
                    if (getLoadStatus() == 0) {
                        shuffleOrder();
                        setSoftKeys(-2, -2);

                        for(int i = 0; i < 4; ++i) {
                            if (reservedItems[i] != 0) {
                                addItem(reservedItems[i], 1);
                            }

                            if (reservedItems[i] > 6) {
                                reservedItems[i] = 0;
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
                        pendingStatusCounts[i] = 0;
                    }

                    attackFrame = 0;
                    hitCount = 0;
                    bounceStep = 0;
                    heroDodged = false;
                    stepTurn();
                    break;
                case 19:
                    ++animFrame;
                    if (animFrame > 20) {
                        targetIndex = 42;
                        helpTextId = -1;
                    }
                    break;
                case 23:
                    for(int i = 0; i < partyAmounts.length; ++i) {
                        if ((Game.saveData.members[i].status & 4) != 0) {
                            partyAmounts[i] = Game.saveData.members[i].maxHp / 20;
                            damagePending = true;
                        }
                    }

                    for(int i = 0; i < unitAmounts.length; ++i) {
                        if ((unitStats[i][24] & 1) == 0) {
                            if ((unitStats[i][24] & 4) != 0) {
                                unitAmounts[i] = unitStats[i][7] / 20;
                                damagePending = true;
                            }

                            if ((unitStats[i][18] & 128) != 0) {
                                unitAmounts[i] = -unitStats[i][7] / 20;
                                damagePending = true;
                            }
                        }
                    }

                    if (stepTextBounce() || !damagePending) {
                        // 10000 marks a value that is not applied.
                        for(int i = 0; i < unitAmounts.length; ++i) {
                            if (unitAmounts[i] != 10000) {
                                unitStats[i][23] = unitStats[i][23] - unitAmounts[i];
                            }

                            if (unitStats[i][23] >= unitStats[i][7]) {
                                unitStats[i][23] = unitStats[i][7];
                            }

                            if (unitStats[i][23] <= 0 && (unitStats[i][24] & 1) == 0) {
                                unitStats[i][23] = 1;
                            }

                            unitAmounts[i] = 0;
                        }

                        for(int i = 0; i < 4; ++i) {
                            Game.saveData.members[i].hp = (short) (Game.saveData.members[i].hp - partyAmounts[i]);
                            if (Game.saveData.members[i].hp >= Game.saveData.members[i].maxHp) {
                                Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
                            }

                            if (Game.saveData.members[i].hp <= 0 && (Game.saveData.members[i].status & 1) == 0) {
                                Game.saveData.members[i].hp = 0;
                                applyStatus((byte)1, i);
                            }

                            partyAmounts[i] = 0;
                        }

                        fillStatusList();
                        enemiesSkipped = false;
                        heroesSkipped = false;
                        boolean found = false;

                        for(int i = 0; i < 4; ++i) {
                            if ((Game.saveData.members[i].status & 51) == 0) {
                                found = true;
                                activeSlot = nextSlot = i;
                                break;
                            }
                        }

                        if (found) {
                            targetablePositions = activeSlotIndices();
                            targetIndex = 2;
                        } else {
                            targetIndex = 7;
                        }

                        for(int i = 0; i < 4; ++i) {
                            reservedItems[i] = 0;
                        }
                    }

                    finishTurn();
                    break;
                case 26:
                    for(int i = 0; i < 4; ++i) {
                        soldierPoses[i] = 11;
                    }
                    break;
                case 27:
                    if (DataReader.isPressed(20512L)) {
                        for(int i = 0; i < 4; ++i) {
                            soldierEffects[i] = 0;
                            savedSoldierEffects[i] = 0;
                            applySoldierTint(i);
                        }

                        result = 2;
                    }
                    break;
                case 28:
                    Game.setSoftKeys(-1, -1);
                    if (battleId == 123) {
                        ++exitWaitFrames;
                        if (exitWaitFrames <= 10) {
                            break;
                        }
                    }

                    if (curtainHeight == 0) {
                        DataReader.releaseSounds();
                        Game.stopSounds(1);
                        Game.stopSounds(0);
                    }

                    curtainHeight += 10;
                    if (curtainHeight >= 145) {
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
                            if (enemySprites[i] != null) {
                                enemySprites[i] = null;
                            }

                            soldierEffects[i] = 0;
                            savedSoldierEffects[i] = 0;
                            applySoldierTint(i);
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
                    windUpFrame = 0;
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
                                    unitAmounts[target] = attackResult[0];
                                    if (attackResult[1] != 0) {
                                        hitCount = attackResult[1];
                                    } else {
                                        hitCount = 0;
                                        unitAmounts[target] = 10000;
                                    }
                                } else {
                                    computeDamage(false, true, actionQueue[actionIndex] - 4, target);
                                    partyAmounts[target] = attackResult[0];
                                    if (attackResult[1] != 0) {
                                        animFrames[target] = 0;
                                        hitCount = attackResult[1];
                                    } else {
                                        hitCount = 0;
                                        partyAmounts[target] = 10000;
                                        if ((random.nextInt() >>> 1) % 2 == 0 && Game.saveData.members[target].level != 0 && Game.saveData.members[target].level <= 24 && (Game.saveData.members[target].status & 48) == 0) {
                                            heroDodged = true;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                unitStats[actionQueue[actionIndex] - 4][5] = 0;
                                unitStats[actionQueue[actionIndex] - 4][6] = 0;
                                break;
                            default:
                                switch(Game.skillTable[skill][1]) {
                                    case 1:
                                        for(int i = 0; i < partyAmounts.length; ++i) {
                                            partyAmounts[i] = evaluateSkill((byte)0, i, skill);
                                        }
                                        break;
                                    case 2: {
                                        int chosen = unitStats[actionQueue[actionIndex] - 4][31];
                                        partyAmounts[chosen] = evaluateSkill((byte)0, chosen, skill);
                                        break;
                                    }
                                    case 8:
                                        for(int i = 0; i < unitAmounts.length; ++i) {
                                            unitAmounts[i] = evaluateSkill((byte)2, i, skill);
                                        }
                                        break;
                                    default: {
                                        int chosen;
                                        if (Game.skillTable[skill][1] == 4) {
                                            chosen = actionQueue[actionIndex] - 4;
                                        } else {
                                            int[] candidates = activeUnitIndices();
                                            chosen = candidates[(random.nextInt() >>> 1) % candidates.length];
                                        }

                                        unitStats[actionQueue[actionIndex] - 4][31] = chosen;
                                        unitAmounts[chosen] = evaluateSkill((byte)2, chosen, skill);
                                    }
                                }

                                switch(skill) {
                                    case 65:
                                    case 75:
                                        backgroundSprite.palette = animTable[backgroundIndex][2];
                                        backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                        break;
                                    default:
                                        backgroundSprite.palette = animTable[backgroundIndex][2];
                                        backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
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
                                    if (windUpFrame++ == 0) {
                                        startLoad(2, Game.skillTable[actionPlans[actionQueue[actionIndex]][2]][5]);
                                        Game.playSound(1, 13);
                                        backgroundSprite.palette = animTable[backgroundIndex][2];
                                        backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                    }

                                    if (waitTurn(actionQueue[actionIndex])) {
                                        backgroundSprite.palette = animTable[backgroundIndex][2];
                                        backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                        done = true;
                                    }
                                }
                                break;
                            case 2:
                                if (advanceLunge(actionQueue[actionIndex])) {
                                    int itemSkill;
                                    if (windUpFrame == 0 && (itemSkill = skillOfItem(actionPlans[actionQueue[actionIndex]][2])) != 0) {
                                        startLoad(2, Game.skillTable[itemSkill][5]);
                                    }

                                    soldierPoses[actionQueue[actionIndex]] = 10;
                                    ++windUpFrame;
                                    if (windUpFrame > 10 && getLoadStatus() == 0) {
                                        animFrames[actionQueue[actionIndex]] = 0;
                                        soldierPoses[actionQueue[actionIndex]] = 0;
                                        done = true;
                                        if (reservedItems[actionQueue[actionIndex]] != 0) {
                                            Game.removeItem(reservedItems[actionQueue[actionIndex]], 1);
                                            reservedItems[actionQueue[actionIndex]] = 0;
                                        }

                                        if ((itemSkill = skillOfItem(actionPlans[actionQueue[actionIndex]][2])) == 0) {
                                            next = 19;
                                            helpTextId = 11;
                                            animFrame = 0;
                                        } else {
                                            actionPlans[actionQueue[actionIndex]][0] = 1;
                                            actionPlans[actionQueue[actionIndex]][2] = itemSkill;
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
                                        soldierPoses[actionQueue[actionIndex]] = 0;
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
                        ++windUpFrame;
                        int skill = unitStats[actionQueue[actionIndex] - 4][9];
                        switch(unitStats[actionQueue[actionIndex] - 4][30]) {
                            case 0:
                                if (advanceEnemyStep(5)) {
                                    done = true;
                                    if (attackResult[1] == 0 && !heroDodged) {
                                        next = 40;
                                    } else {
                                        next = 34;
                                    }
                                }
                                break;
                            case 3:
                                if (advanceEnemyStep(10)) {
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
                                            backgroundSprite.palette = animTable[backgroundIndex][2];
                                            backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                            break;
                                        default:
                                            backgroundSprite.palette = animTable[backgroundIndex][2];
                                            backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                    }
                                }

                                if (advanceEnemyStep(10)) {
                                    next = 36;
                                    done = true;
                                }
                        }
                    }

                    if (getLoadStatus() == 0 && done) {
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
                    } else if (heroDodged || (unitStats[actionQueue[actionIndex] - 4][24] & -128) != 0) {
                        if (attackFrame > 10) {
                            unitStats[actionQueue[actionIndex] - 4][32] = 0;
                            targetIndex = 40;
                        }
                    } else if (recoilStep(unitStats[actionQueue[actionIndex] - 4][31])) {
                        unitStats[actionQueue[actionIndex] - 4][32] = 0;
                        targetIndex = 40;
                    }

                    ++attackFrame;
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
                        if (Game.skillTable[skill][1] == 2) {
                            targetMissed = partyAmounts[unitStats[actionQueue[actionIndex] - 4][31]] == 10000;
                        }

                        switch(skill) {
                            case 65:
                            case 75:
                                if (animFrame == 0) {
                                    backgroundSprite.palette = animTable[backgroundIndex][2];
                                    backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                }

                                if (animFrame == 37) {
                                    backgroundSprite.palette = animTable[backgroundIndex][2];
                                    backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                }
                                break;
                            default:
                                if (animFrame == 0) {
                                    backgroundSprite.palette = animTable[backgroundIndex][2];
                                    backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                                }
                        }
                    } else {
                        skill = actionPlans[actionQueue[actionIndex]][2];
                        enemyHitFrame = animFrame - 12;
                        partyHitFrame = animFrame - (unitIndices.length << 1);
                        if (Game.skillTable[skill][1] == 2) {
                            targetMissed = unitAmounts[actionPlans[actionQueue[actionIndex]][1]] == 10000;
                        }
                    }

                    char effectId = Game.skillTable[skill][6];
                    if (Game.skillTable[skill][1] == 8 && (Game.skillTable[skill][7] & 2) != 0) {
                        if (Game.effectSprite.isFinished(effectId, enemyHitFrame)) {
                            hit = true;
                        }
                    } else if (Game.skillTable[skill][1] == '\u0001' && (Game.skillTable[skill][7] & 2) != 0) {
                        if (Game.effectSprite.isFinished(effectId, partyHitFrame)) {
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
                                if (Game.effectSprite.isFinished(effectId, animFrame)) {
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
                                    if (Game.effectSprite.isFinished(7, animFrame)) {
                                        hit = true;
                                    }
                                } else if (Game.effectSprite.isFinished(effectId, animFrame)) {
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
                                redrawBackground(false);
                            } else if (animFrame == 32) {
                                redrawBackground(true);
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
                                redrawBackground(false);
                            } else if (animFrame == 25) {
                                redrawBackground(true);
                            }
                            break;
                        case 63:
                            if (animFrame < 2) {
                                ++attackFrame;
                                backgroundSprite.palette = animTable[backgroundIndex][2];
                                backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                            }
                    }

                    switch(skill) {
                        case 3:
                        case 23:
                        case 71:
                            Game.effectSprite.palette = 2;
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
                            Game.effectSprite.palette = 1;
                            break;
                        case 59:
                            Game.effectSprite.palette = 3;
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

                        Game.stopSounds(1);
                        if (Game.skillTable[effectSkill][1] == partyWideType) {
                            for(int i = 0; i < partyAmounts.length; ++i) {
                                applyItemEffect((byte)0, i, effectSkill);
                            }
                        } else if (Game.skillTable[effectSkill][1] == enemyWideType) {
                            for(int i = 0; i < unitStats.length; ++i) {
                                applyItemEffect((byte)2, i, effectSkill);
                            }
                        } else if (Game.skillTable[effectSkill][1] == 4) {
                            applyItemEffect(singleSide, effectTarget, effectSkill);
                        } else if (Game.skillTable[effectSkill][1] == singleType) {
                            applyItemEffect((byte)0, effectTarget, effectSkill);
                        } else {
                            applyItemEffect((byte)2, effectTarget, effectSkill);
                        }

                        needsRedraw = false;
                        backgroundSprite.palette = animTable[backgroundIndex][2];
                        backgroundSprite.draw(DataReader.screenGraphics, animTable[backgroundIndex][1], backgroundX, 0, 0);
                    }
                    break;
                }
                case 38:
                    if (actionQueue[actionIndex] < 4) {
                        if (backOffAll()) {
                            targetIndex = 28;
                        }
                    } else if (removeFallenEnemies()) {
                        targetIndex = 40;
                    }
                    break;
                case 40: {
                    for(int i = 0; i < 13; ++i) {
                        for(int j = 0; j < pendingStatusCounts[i]; ++j) {
                            applyStatus(pendingStatuses[i][j], i);
                        }

                        pendingStatusCounts[i] = 0;
                    }

                    for(int i = 0; i < partyAmounts.length; ++i) {
                        if (partyAmounts[i] != 0) {
                            damagePending = true;
                            break;
                        }
                    }

                    for(int i = 0; i < unitAmounts.length; ++i) {
                        if (unitAmounts[i] != 0) {
                            damagePending = true;
                            break;
                        }
                    }

                    if (stepTextBounce() || !damagePending) {
                        boolean enemyDown = false;
                        hitCount = 0;

                        for(int i = 0; i < unitAmounts.length; ++i) {
                            if (unitAmounts[i] != 10000) {
                                unitStats[i][23] = unitStats[i][23] - unitAmounts[i];
                            }

                            if (unitStats[i][23] >= unitStats[i][7]) {
                                unitStats[i][23] = unitStats[i][7];
                            }

                            if (unitStats[i][23] <= 0) {
                                unitStats[i][23] = 0;
                                applyStatus((byte)1, i + 4);
                                enemyDown = true;
                            }

                            unitAmounts[i] = 0;
                        }

                        if (enemyDown) {
                            fillEnemyList();
                            markAllDirty();
                        }

                        boolean partyChanged = false;

                        for(int i = 0; i < 4; ++i) {
                            if (partyAmounts[i] != 10000) {
                                Game.saveData.members[i].hp = (short) (Game.saveData.members[i].hp - partyAmounts[i]);
                                partyChanged = true;
                            }

                            if (Game.saveData.members[i].hp >= Game.saveData.members[i].maxHp) {
                                Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
                            }

                            if (Game.saveData.members[i].hp <= 0) {
                                Game.saveData.members[i].hp = 0;
                                applyStatus((byte)1, i);
                            }

                            partyAmounts[i] = 0;
                        }

                        if (partyChanged) {
                            fillStatusList();
                            markAllDirty();
                        }

                        if (actionQueue[actionIndex] < 4) {
                            int encounterType = battleRecords[battleId * 15] & 255;
                            if (encounterType == 3) {
                                if (updateBossDeath()) {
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
                                int encounterType = battleRecords[battleId * 15] & 255;
                                if (encounterType == 3) {
                                    if (updateBossDeath()) {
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
                                    soldierPoses[i] = 3;
                                    break;
                                case 1:
                                    soldierPoses[i] = 9;
                                    break;
                                default:
                                    soldierPoses[i] = 0;
                                    break;
                                case 3:
                                    runReady[i] = true;
                                    soldierPoses[i] = 6;
                            }
                        }
                    }

                    finishTurn();
                    break;
                }
                case 42:
                    if (removeFallenEnemies() && (actionQueue[actionIndex] >= 4 || retreatLunge(actionQueue[actionIndex]))) {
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

        refreshFlags();
        return result;
    }

    // -----------------------------------------------------------------------
    // Status flags
    // -----------------------------------------------------------------------

    /** Refresh slot flags from combatant HP and status effects. */
    private static void refreshFlags() {
        int i = 0;
        while (i < 4) {
            runReady[i] = false;
            // Only slots whose flag is 0 or 3 can become 1. HP is compared with maxHp / 10 using
            // integer division, so maxHp 95 gives a threshold of 9. Mask 124 covers status bits 4
            // through 64.
            if ((soldierPoses[i] == 0 || soldierPoses[i] == 3)
                    && (saveData.members[i].hp <= saveData.members[i].maxHp / 10
                    || (saveData.members[i].status & 124) != 0)) {
                soldierPoses[i] = 1;
            }
            // The later checks overwrite earlier results, so bit 2 (flag 12) beats bit 1 (flag 2),
            // and both beat the low-HP flag.
            if ((saveData.members[i].status & 1) != 0) {
                soldierPoses[i] = 2;
            }
            if ((saveData.members[i].status & 2) != 0) {
                soldierPoses[i] = 12;
            }
            i++;
        }
    }

    // -----------------------------------------------------------------------
    // Background loading thread
    // -----------------------------------------------------------------------

    public final void run() {
        // Priority 1 is Thread.MIN_PRIORITY.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (loaderRunning) {
            try {
                // Each finished load calls startLoad(-1, -1), which resets loadType and sets the
                // status to 0. The loop then falls to default and sleeps 100 ms per pass until a
                // new request is posted.
                switch (loadType) {
                    case 0:
                        // Type 0 calls stepState on every pass until it returns true.
                        if (stepState()) {
                            startLoad(-1, -1);
                        }
                        break;

                    case 1: {
                        // Load the pair of resources selected by loadId.
                        DataReader.open("w", weaponFileStarts);
                        // Entity ids are 2 * loadId and 2 * loadId + 1 within table 23.
                        effectSprite = loadEntity(23, 0 + (2 * loadId), 1 + (2 * loadId));
                        effectSprite.load();
                        DataReader.close();
                        System.gc();
                        startLoad(-1, -1);
                        break;
                    }
                    case 2:
                        openEffect(loadId);
                        animFrame = 0;
                        System.gc();
                        startLoad(-1, -1);
                        break;

                    case 3: {
                        // Load the two battle sprites from their tables.
                        DataReader.open("w", weaponFileStarts);
                        hitMarkSprite = loadEntity(22, 24, 25);
                        hitMarkSprite.load();
                        // The second table is opened while the first is still open, and a single
                        // close follows both loads.
                        DataReader.open("c", uiFileStarts);
                        sparkleSprite = loadEntity(59, 20, 21);
                        sparkleSprite.load();
                        DataReader.close();
                        System.gc();
                        startLoad(-1, -1);
                        break;
                    }
                    default:
                        Thread.sleep(100L);
                        break;
                }
            } catch (Exception e) {
                new StringBuffer().append("ERROR: BattleScene Thread (load=").append(loadType).append(" id=").append(loadId).append(").  e=").append(e.getMessage());
                // loadType is left unchanged here, so the next pass retries the same load while
                // the status reads 2.
                setResult(2);
            }
        }
        setResult(-2);
    }

    // -----------------------------------------------------------------------
    // Thread control
    // -----------------------------------------------------------------------

    /** Stop the loading thread. */
    public static void requestStop() {
        synchronized (lock) {
            loaderRunning = false;
        }
    }

    /**
     * Poll the current load status.
     *
     * @return current status code, or -2 when the thread is not running
     */
    public static int getLoadStatus() {
        synchronized (dataLock) {
            // Once the thread is stopped, this reports -2 whatever loadStatus holds.
            if (loaderRunning) {
                return loadStatus;
            }
            return -2;
        }
    }

    /** Set the status code while the thread is running. */
    private static void setResult(int status) {
        synchronized (dataLock) {
            // Writes made after a stop are dropped, so the status reported stays -2.
            if (loaderRunning) {
                loadStatus = status;
            }
        }
    }

    /**
     * Start the loading thread if needed and post a new load request.
     * <br>-1 = nothing to do
     *
     * @param loadTypeId type of load to perform
     * @param resourceId identifier within that type
     */
    public final void startLoad(int loadTypeId, int resourceId) {
        synchronized (lock) {
            // The first call starts the thread with loadType -1, so it idles until the request
            // below is posted. Later calls only post a new request.
            if (!loaderRunning) {
                loadStatus = 0;
                loaderRunning = true;
                loadType = -1;
                loadId = -1;
                new Thread(this).start();
            }
        }
        synchronized (dataLock) {
            loadType = loadTypeId;
            loadId = resourceId;
            // A type of -1 means idle (0); any other type marks the request pending (1) until the
            // thread clears it.
            if (loadType == -1) {
                loadStatus = 0;
            } else {
                loadStatus = 1;
            }
        }
    }

}

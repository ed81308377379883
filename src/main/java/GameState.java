/*
 * Runs battle turn logic on shared static state. Each combatant has eight status slots in masks:
 * indices 0 to 3 are party members held in playerData, and 4 upward are enemies held in unitStats
 * at index minus 4. shuffleTurnOrder fills turnOrder and resets listStart. advanceTurn then
 * handles one combatant per call and sets pendingPage to move the screen on, while performAction
 * turns the chosen action into damageResult, altWaitTimers and delays. checkTurnEnd detects a
 * fallen side; on victory finishTurn shares out experience and gold, rolls level-up gains into
 * optionListTiles and builds resultLines, and applyStatChanges adds those gains to the members.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen {

	public static Sprite	attacker;
	public static Sprite	targetSprite;
	public static int		seatCountdown;
	private short			expoUnavailable;
	public static int[]		damageResult	= { 0, 0, 0 };
	private int[]			hudValues		= new int[5];
	public static int		blinkTimer;
	public static int		centerX;
	public static int[][]	partyGains		= new int[4][8];
	public static int		phaseStep		= 0;
	public static int		selectedIndex;
	public static Sprite	hpGauge;
	public static int		colorWord;
	public static int		phaseFlags;
	private int				spLabelTile;
	private static Sprite[]	memberSprites	= new Sprite[4];
	private static byte[][]	memberData		= new byte[4][];
	public static int[][]	actionData;
	private int[]			effectQueues;
	public static int		actionGap;
	public static int		scrollOffset;
	public static int		spriteSize;
	public static int		actionTiles;
	public static byte[]	waitTimes;
	public static byte[]	actionStates	= {
		0, 0, 0, 0
											};
	public static byte[][]	masks;
	public static byte[][]	altMasks;
	public static byte[]	frontSeqs;
	public static int[]		partyComps;
	public static short[]	itemCounts;
	public static byte[]	heroFlags;
	public static boolean[]	usable;
	public static int		activeIndex		= 0;
	public static int		activeIndex2	= 0;
	public static int		activeSide1		= 0;
	public static int		actionLevel;
	public static int		activeSide2		= 0;
	public static int		turnTimer		= 0;
	public static int[]		delays;
	public static int[]		altWaitTimers;
	public static int[][]	optionListTiles;
	private static int[][]	lastChoice		= new int[4][2];
	public static int[]		turnOrder;
	public static int		listStart;
	public static boolean	autoBattle;
	public static boolean	defeatShown;
	public static Graphics	offscreenGraphics;
	public static short[][]	itemTable;
	public static int[][]	unitStats;
	public static byte[][]	resultLines;
	public static int		waitTimer;
	public static int		waitTime;
	public boolean			dirty;
	public static Panel		mainPanel;
	public static Panel		helpPanel;
	public static Panel		statusPanel;
	public static Panel		itemPanel;
	public static Panel		skillPanel;
	public static Panel		targetPanel;
	public static Panel		messagePanel;
	public int				cursorTiles;
	public static int		optionTiles;
	public static int		curOptions;
	public static int		itemTiles;
	public static boolean	isPaused		= false;
	public static int[]		slotFlags;
	public static byte[][]	classGrowth;
	public static byte[][][] growthTable;
	public static short[][]	enemyTable;
	public static int		opponentLists;
	public static byte[][]	optionCoords;
	public static byte[]	formation;
	public static byte[][]	heroHpBars;
	public static int[]		healTargets;
	public static final byte[][] LAYOUT_NINE	= {
		{ 10, 58 },
		{ 10, 16 },
		{ 10, 100 },
		{ 46, 58 },
		{ 46, 16 },
		{ 46, 100 },
		{ 82, 58 },
		{ 82, 16 },
		{ 82, 100 }
											};
	public static final byte[][] LAYOUT_EIGHT	= {
		{ 5, 12 },
		{ 5, 76 },
		{ 60, 58 },
		{ 60, 16 },
		{ 60, 100 },
		{ 95, 58 },
		{ 95, 16 },
		{ 95, 100 }
											};
	public static final byte[][] LAYOUT_FOUR	= {
		{ 10, 12 },
		{ 10, 76 },
		{ 60, 12 },
		{ 60, 76 }
											};
	private boolean			redraw;
	private static byte[][]	heroMpBars;
	public static int[]		confusionTiles;
	public static int		backOptions;
	public static int		blinkDelay;
	public boolean			waiting;
	public static boolean	noWalls;

	/**
	 * Stops and resets all sounds, then closes player slot 23 only when it is the current player,
	 * clearing currentPlayer so the closed player is not referenced afterwards.
	 */
	public final void stopBattleSounds() {
		Screen.stopAllSounds();
		Screen.resetSounds();
		if (Screen.currentPlayer != null && Screen.currentPlayer == Screen.players[23]) {
			Screen.closePlayer(23);
			Screen.currentPlayer = null;
		}
	}

	/**
	 * Makes one pass per row, moving each nonzero status one slot toward index 0 when the slot
	 * before it is empty; a status behind two empty slots moves only one place, so {0,0,5} becomes
	 * {0,5,0}.
	 */
	private static void compactSlots() {
		for (int i = 0; i < masks.length; i++) {
			for (int a = 1; a < 8; a++) {
				if (masks[i][a] != 0 && masks[i][a - 1] == 0) {
					masks[i][a - 1] = masks[i][a];
					masks[i][a] = 0;
				}
			}
		}
	}

	/**
	 * Puts a status at slot 0 of a combatant, doing nothing when the same value already sits in
	 * any slot. For party members, a status with value 1 or 2 wipes the other slots and resets
	 * that member's per-battle values; any other status is ORed into statusFlags after the
	 * existing slots shift back. Enemies get the same front insertion, but values 1 or 2 collapse
	 * to status 1 and zero column 23.
	 */
	private static void setSlotStatus(byte status, int memIndex) {
		for (int i = 0; i < 8; i++) {
			if (masks[memIndex][i] == status) {
				return;
			}
		}
		if (memIndex < 4) {
			if ((status & '\003') != 0) {
				for (int i = 0; i < masks[memIndex].length; i++) {
					masks[memIndex][i] = 0;
				}
				partyComps[memIndex] = 0;
				slotFlags[memIndex] = 0;
				drawStatusRing(memIndex);
				partyGains[memIndex][2] = 0;
				partyGains[memIndex][1] = 0;
				// The partyGains row is rebuilt with total defense at 0, agility at 4, resistance
				// at 6 and 1 at 7, and everything else zero.
				partyGains[memIndex][0] = Screen.getTotalDefense(memIndex);
				partyGains[memIndex][6] = Screen.getResistance(memIndex);
				partyGains[memIndex][4] = playerData.members[memIndex].agility;
				partyGains[memIndex][3] = 0;
				partyGains[memIndex][5] = 0;
				partyGains[memIndex][7] = 1;
				masks[memIndex][0] = status;
				playerData.members[memIndex].statusFlags = status;
				if (status == 1) {
					playerData.members[memIndex].turnCount = 0;
				}
			} else {
				playerData.members[memIndex].statusFlags |= status;
				// Scans from index 6 down, shifting each occupied slot right when the next one is
				// free, which vacates slot 0; in a full row nothing moves, so slot 0 is
				// overwritten.
				for (int i = 6; i >= 0; i--) {
					if (masks[memIndex][i] != 0) {
						if (masks[memIndex][i + 1] == 0) {
							masks[memIndex][i + 1] = masks[memIndex][i];
							masks[memIndex][i] = 0;
						}
					}
				}
			}
			// Statuses with any bit of 0x33 set force action type 4, which clearSlotStatus maps to
			// state 0 and performAction ignores.
			if ((status & 0x33) != 0) {
				actionData[memIndex][0] = 4;
			}
			masks[memIndex][0] = status;
		} else {
			if ((status & '\003') != 0) {
				unitStats[memIndex - 4][23] = 0;
				status = 1;
			}
			unitStats[memIndex - 4][24] |= status;
			// A negative byte status, one with its top bit set, is recorded in column 24 but never
			// stored in the slots.
			if ((status & ~0x7f) != 0) {
				return;
			}
			for (int i = 6; i >= 0; i--) {
				if (masks[memIndex][i] != 0) {
					if (masks[memIndex][i + 1] == 0) {
						masks[memIndex][i + 1] = masks[memIndex][i];
						masks[memIndex][i] = 0;
					}
				}
			}
			masks[memIndex][0] = status;
		}
	}

	/**
	 * Zeroes every slot holding the status, compacting after each removal, then rebuilds the flag
	 * word as the OR of the remaining slots, so a flag held in no slot does not survive. For
	 * members it also picks the next actionStates entry from the pending action type: 0 or 2 give
	 * 3, 1 gives 9, 3 gives 6 with usable set, and anything else gives 0.
	 */
	private static void clearSlotStatus(byte status, int memIndex) {
		for (int i = 0; i < 8; i++) {
			if (masks[memIndex][i] == status) {
				masks[memIndex][i] = 0;
				compactSlots();
			}
		}
		if (memIndex < 4) {
			playerData.members[memIndex].statusFlags = 0;
			for (int i = 0; i < masks[memIndex].length; i++) {
				playerData.members[memIndex].statusFlags |= masks[memIndex][i];
			}
			if (actionData[memIndex][0] == 0 || actionData[memIndex][0] == 2) {
				actionStates[memIndex] = 3;
			} else if (actionData[memIndex][0] == 1) {
				actionStates[memIndex] = 9;
			} else if (actionData[memIndex][0] == 3) {
				usable[memIndex] = true;
				actionStates[memIndex] = 6;
			} else {
				actionStates[memIndex] = 0;
			}
		} else {
			unitStats[memIndex - 4][24] = 0;
			for (int i = 0; i < masks[memIndex].length; i++) {
				unitStats[memIndex - 4][24] |= masks[memIndex][i];
			}
		}
	}

	/**
	 * Returns positions in the optionCoords row chosen by opponentLists whose unit has column 26
	 * equal to 1; the array is sized by counting such units across all of unitStats.
	 */
	private static int[] listUnitsInSide() {
		int count = 0;
		for (int i = 0; i < unitStats.length; i++) {
			if (unitStats[i][26] == 1) {
				count++;
			}
		}
		int[] units = new int[count];
		int currcount = 0;
		for (int i = 0; i < optionCoords[opponentLists].length; i++) {
			if (unitStats[optionCoords[opponentLists][i]][26] == 1) {
				units[currcount] = i;
				currcount++;
			}
		}
		return units;
	}

	/**
	 * Uses two passes, one to size and one to fill, and returns in ascending order the unitStats
	 * indices whose column 26 is 1; the array is empty when none qualify.
	 */
	private static int[] listReadyUnits() {
		int count = 0;
		for (int i = 0; i < unitStats.length; i++) {
			if (unitStats[i][26] == 1) {
				count++;
			}
		}
		int[] units = new int[count];
		int currcount = 0;
		for (int i = 0; i < unitStats.length; i++) {
			if (unitStats[i][26] == 1) {
				units[currcount] = i;
				currcount++;
			}
		}
		return units;
	}

	/**
	 * Resolves the action of the combatant at turnOrder[listStart]. In its actionData row, column
	 * 0 is the action type, 1 the target and 2 the entry id. Type 0 runs computeDamage, type 1
	 * spends a charge and uses entry d, and type 2 first maps d through lookupItemCost. Column 1
	 * of the entry selects the output: 1 scores every unit into altWaitTimers, 8 scores every
	 * delays slot, 2 scores one unit target, and any other value scores one delays slot.
	 */
	private static void performAction() {
		int d, d1;
		d = actionData[turnOrder[listStart]][2];
		d1 = actionData[turnOrder[listStart]][1];
		switch (actionData[turnOrder[listStart]][0]) {
		case 0:
			if (unitStats[d1][26] != 1) {
				int[] units = listReadyUnits();
				// The unsigned shift clears the sign bit so the remainder is never negative; a
				// target whose column 26 is no longer 1 is replaced by a random ready unit, and
				// the new index is written back.
				actionData[turnOrder[listStart]][1] = units[(random.nextInt() >>> 1) % units.length];
				d1 = actionData[turnOrder[listStart]][1];
			}
			computeDamage(true, false, turnOrder[listStart], d1);
			actionLevel = damageResult[1];
			// A zero damageResult[1] stores 10000 for the target in place of the damage value.
			if (damageResult[1] == 0) {
				altWaitTimers[d1] = 10000;
			} else {
				altWaitTimers[d1] = damageResult[0];
			}
			break;
		case 1:
			// A member with status 64 gets seatCountdown -1 and neither spends a charge nor scores
			// anything.
			if ((playerData.members[turnOrder[listStart]].statusFlags & 64) != 0) {
				seatCountdown = -1;
				return;
			}
			// Four ids share one charge counter: id d uses slot (d - 1) % 32 / 4, so ids 1 to 4
			// use slot 0 and id 37 uses slot 1.
			playerData.members[turnOrder[listStart]].charges[(d - 1) % 32 / 4]--;
			if (Screen.textLines[d][1] == 1) {
				for (int i = 0; i < unitStats.length; i++) {
					altWaitTimers[i] = computeAttackScore((byte) 2, i, d);
				}
			} else if (Screen.textLines[d][1] == 8) {
				for (int i = 0; i < delays.length; i++) {
					delays[i] = computeAttackScore((byte) 0, i, d);
				}
			} else if (Screen.textLines[d][1] == 2) {
				if (unitStats[d1][26] != 1) {
					int[] units = listReadyUnits();
					actionData[turnOrder[listStart]][1] = units[(random.nextInt() >>> 1) % units.length];
					d1 = actionData[turnOrder[listStart]][1];
				}
				altWaitTimers[d1] = computeAttackScore((byte) 2, d1, d);
			} else {
				delays[d1] = computeAttackScore((byte) 0, d1, d);
			}
			break;
		case 2:
			// An item whose lookup gives 0 ends the action with nothing scored.
			d = lookupItemCost(d);
			if (d == 0) {
				return;
			}
			if (Screen.textLines[d][1] == 1) {
				for (int i = 0; i < unitStats.length; i++) {
					altWaitTimers[i] = computeAttackScore((byte) 2, i, d);
				}
			} else if (Screen.textLines[d][1] == 8) {
				for (int i = 0; i < delays.length; i++) {
					delays[i] = computeAttackScore((byte) 0, i, d);
				}
			} else if (Screen.textLines[d][1] == 2) {
				if (unitStats[d1][26] != 1) {
					int[] units = listReadyUnits();
					d1 = units[(random.nextInt() >>> 1) % units.length];
					actionData[turnOrder[listStart]][1] = d1;
				}
				altWaitTimers[d1] = computeAttackScore((byte) 2, d1, d);
			} else {
				delays[d1] = computeAttackScore((byte) 0, d1, d);
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Auto battle always succeeds, and a map entry whose byte at selectedIndex * 15 + 1 is 1
	 * always fails. Otherwise a roll below attack plus spirit plus defense must beat a roll below
	 * the average, over ready units, of ((column 8 - 100) >> 4) + column 10; column 8 = 132 with
	 * column 10 = 10 gives 2 + 10 = 12.
	 */
	private static boolean rollSuccess(int memIndex) {
		int avg = 0;
		if (autoBattle) {
			return true;
		}
		if ((mapBytes[selectedIndex * 15 + 1] & 255) == 1) {
			return false;
		}
		int avgmem = playerData.members[memIndex].attack + playerData.members[memIndex].spirit
			+ playerData.members[memIndex].defense;
		int[] units = listReadyUnits();
		for (int i = 0; i < units.length; i++) {
			avg += (unitStats[units[i]][8] - 100) >> 4;
			avg += unitStats[units[i]][10];
		}
		avg /= units.length;
		if (avg == 0) {
			avg = 1;
		}
		if ((random.nextInt() >>> 1) % avgmem > (random.nextInt() >>> 1) % avg) {
			return true;
		}
		return false;
	}

	/**
	 * Only valid for enemies. It counts column 32 up once per call and returns true once the count
	 * reaches defaultTick; with defaultTick 3 and a count starting at 0, three calls return false
	 * and the fourth returns true, and the count is never reset here.
	 */
	private static boolean waitTick(int defaultTick) {
		if (unitStats[turnOrder[listStart] - 4][32] < defaultTick * 1) {
			unitStats[turnOrder[listStart] - 4][32]++;
			return false;
		}
		return true;
	}

	/**
	 * Checks both sides for defeat, where status value 1 or 2 marks a fallen combatant. A fully
	 * fallen party saves party state in mode 3, runs menu action 18 and sets page 27. An enemy
	 * side with every unit fallen and none with column 26 equal to 1 runs finishTurn, then sets
	 * page 28 for selectedIndex 123, or otherwise runs menu action 16 and sets page 26.
	 */
	private void checkTurnEnd() {

		boolean allDead = true;
		for (int i = 0; i < playerData.members.length; i++) {
			// still standing
			if ((playerData.members[i].statusFlags & 3) == 0) {
				allDead = false;
			}
		}
		if (allDead) {
			Screen.savePartyState((Hero) null, 3);
			Screen.handleMenuAction(0, 18);
			Screen.setCursorPosition(154, -1);
			this.pendingPage = 27;
			fillPartyMenu();
		}

		allDead = true;
		for (int i = 0; i < unitStats.length; i++) {
			if ((unitStats[i][24] & 3) == 0 || unitStats[i][26] == 1) {
				allDead = false;
			}
		}
		if (allDead) {
			waitTimer = 0;
			finishTurn();
			expoUnavailable = 0;
			if (selectedIndex == 123)
				this.pendingPage = 28;
			else {
				Screen.handleMenuAction(0, 16);
				this.pendingPage = 26;
			}
		}
	}

	/**
	 * The header code picks actionGap: 2 takes the first heal target, 4 takes activeIndex, and any
	 * other value leaves 0.
	 */
	private static void setHealAmount(int readHeader) {
		actionGap = 0;
		if (readHeader == 2) {
			actionGap = healTargets[0];
		} else if (readHeader == 4) {
			actionGap = activeIndex;
		}
	}

	/**
	 * Adds the gains in optionListTiles to all four members, capping only hp at 999; column 2
	 * raises both attack and magic.
	 */
	private static void applyStatChanges() {
		for (int i = 0; i < 4; i++) {
			playerData.members[i].hp += optionListTiles[i][0];
			if (playerData.members[i].hp > 999) {
				playerData.members[i].hp = 999;
			}
			playerData.members[i].mp += optionListTiles[i][1];
			playerData.members[i].attack += optionListTiles[i][2];
			playerData.members[i].magic += optionListTiles[i][2];
			playerData.members[i].defense += optionListTiles[i][3];
			playerData.members[i].vitality += optionListTiles[i][4];
			playerData.members[i].spirit += optionListTiles[i][5];
		}
	}

	// Hands out experience and gold for the won battle and builds the result lines.
	private static void finishTurn() {
		int survivors = 0;
		int lineCount = 0;
		int expTotal = 0;
		int goldTotal = 0;
		// An enemy with status value 1 pays out columns 5 and 6, and lineCount becomes 2 to cover
		// the two summary lines.
		for (int i = 0; i < unitStats.length; i++) {
			if ((unitStats[i][24] & 1) != 0) {
				expTotal += unitStats[i][5];
				goldTotal += unitStats[i][6];
				lineCount = 2;
			}
		}
		for (int i = 0; i < 4; i++) {
			if ((playerData.members[i].statusFlags & 3) == 0) {
				survivors++;
			}
		}
		// Experience is split evenly among standing members with a floor of 1, so 250 shared by 3
		// survivors gives 83 each.
		int share;
		if ((share = expTotal / survivors) == 0) {
			share = 1;
		}
		for (int i = 0; i < 4; i++) {
			if ((playerData.members[i].statusFlags & 3) == 0) {
				playerData.members[i].exp += share;
				// Experience is capped at 999999; the loop below then levels up while exp reaches
				// expTable[level - 1], stopping at level 50.
				if (playerData.members[i].exp > 999999) {
					playerData.members[i].exp = 999999;
				}
				// one pass per level gained
				while (playerData.members[i].level < 50
					&& playerData.members[i].exp >= expTable[playerData.members[i].level - 1]) {
					// Each of the six gains is granted when the class growth row for the current
					// level has a nonzero entry, or else by a one-in-eight roll; hp gains 20 to 24
					// and each other stat gains 1.
					if (growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][0] != 0
						|| (random.nextInt() >>> 1) % 8 == 0) {
						optionListTiles[i][0] += 20 + (random.nextInt() >>> 1) % 5;
					}
					if (growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][1] != 0
						|| (random.nextInt() >>> 1) % 8 == 0) {
						optionListTiles[i][1]++;
					}
					if (growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][2] != 0
						|| (random.nextInt() >>> 1) % 8 == 0) {
						optionListTiles[i][2]++;
					}
					if (growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][3] != 0
						|| (random.nextInt() >>> 1) % 8 == 0) {
						optionListTiles[i][3]++;
					}
					if (growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][4] != 0
						|| (random.nextInt() >>> 1) % 8 == 0) {
						optionListTiles[i][4]++;
					}
					if (growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][5] != 0
						|| (random.nextInt() >>> 1) % 8 == 0) {
						optionListTiles[i][5]++;
					}
					// Every level also adds vitality, including vitality gained so far, divided by
					// 4 plus 1 to hp, so vitality 30 with 2 pending gives 8 + 1 = 9.
					optionListTiles[i][0] += (playerData.members[i].vitality + optionListTiles[i][4]) / 4 + 1;
					playerData.members[i].luck += classGrowth[playerData.members[i].classId][0];
					playerData.members[i].agility += classGrowth[playerData.members[i].classId][1];
					// Classes 3 and above also raise each of eight resistances from growth columns
					// 13 down to 6, each capped at 9.
					if (playerData.members[i].classId >= 3) {
						for (int r = 0; r < 8; r++) {
							playerData.members[i].resistances[r] +=
								growthTable[playerData.members[i].classId % 6][playerData.members[i].level - 1][13 - r];
							if (playerData.members[i].resistances[r] > 9) {
								playerData.members[i].resistances[r] = 9;
							}
						}
					}
					playerData.members[i].level++;
				}
				// An hp gain is trimmed to the headroom below 999. A member already at 999 gets
				// only a name line, marked by the 999 value that later skips the amount line,
				// while any other gain takes two lines.
				if (optionListTiles[i][0] != 0) {
					if (optionListTiles[i][0] + playerData.members[i].hp > 999) {
						optionListTiles[i][0] = 999 - playerData.members[i].hp;
					}
					if (playerData.members[i].hp == 999) {
						lineCount++;
						optionListTiles[i][0] = 999;
					} else {
						lineCount += 2;
					}
				}
				// Each other nonzero gain adds one line, matching the format calls below.
				for (int s = 1; s < optionListTiles[i].length; s++) {
					if (optionListTiles[i][s] != 0) {
						lineCount++;
					}
				}
			}
		}
		// The array is filled in the same order lineCount was summed: two summary lines, then for
		// each member a name line, an optional hp line and one line per other gain.
		resultLines = new byte[lineCount][];
		int line = 0;
		// Arguments 2 and 3 carry the experience share and the gold total for the summary lines;
		// argument 1 is set per member below.
		Messages.setArg(2, "" + share);
		Messages.setArg(3, "" + goldTotal);
		resultLines[line++] = Messages.format(0);
		resultLines[line++] = Messages.format(1);
		playerData.gold += goldTotal;
		Screen.setCursorPosition(selectedIndex == 123 ? -1 : 154, -1);
		if (playerData.gold > 999999) {
			playerData.gold = 999999;
		}
		for (int i = 0; i < 4; i++) {
			if (optionListTiles[i][0] != 0) {
				Messages.setArg(1, playerData.members[i].name);
				resultLines[line++] = Messages.format(2);
				if (optionListTiles[i][0] < 999) {
					Messages.setArg(4, "" + optionListTiles[i][0]);
					resultLines[line++] = Messages.format(3);
				}
				if (optionListTiles[i][1] != 0) {
					resultLines[line++] = Messages.format(4);
				}
				if (optionListTiles[i][2] != 0) {
					resultLines[line++] = Messages.format(5);
				}
				if (optionListTiles[i][3] != 0) {
					resultLines[line++] = Messages.format(6);
				}
				if (optionListTiles[i][4] != 0) {
					resultLines[line++] = Messages.format(7);
				}
				if (optionListTiles[i][5] != 0) {
					resultLines[line++] = Messages.format(8);
				}
			}
		}
	}

	/**
	 * Resets turnOrder to 0 through n - 1 and applies 17 random swaps, some possibly of a slot
	 * with itself; listStart returns to 0 so advanceTurn begins at the new head.
	 */
	private static void shuffleTurnOrder() {
		listStart = 0;
		for (int i = 0; i < turnOrder.length; i++) {
			turnOrder[i] = i;
		}
		for (int i = 0; i < 17; i++) {
			int first = (random.nextInt() >>> 1) % turnOrder.length;
			int second = (random.nextInt() >>> 1) % turnOrder.length;
			int swap = turnOrder[first];
			turnOrder[first] = turnOrder[second];
			turnOrder[second] = swap;
		}
	}

	/**
	 * Handles the combatant at turnOrder[listStart]. One that cannot act, because of status bits
	 * 1, 2, 16 or 32 or because autoBattle or defeatShown applies to its side, may recover before
	 * it is skipped: status 16 clears with a 10 percent chance for enemies and 25 percent for
	 * members. After the last entry, page 23 is set. Otherwise an enemy picks its action through
	 * chooseAction and a member's skill or item updates unit states, and both lead to page 31.
	 */
	private void advanceTurn() {
		if (turnOrder[listStart] >= 4) {
			if ((unitStats[turnOrder[listStart] - 4][24] & 51) != 0 || autoBattle) {
				if ((unitStats[turnOrder[listStart] - 4][24] & 16) != 0) {
					if ((random.nextInt() >>> 1) % 100 < 10) {
						clearSlotStatus((byte) 16, turnOrder[listStart]);
					}
				}
				if ((unitStats[turnOrder[listStart] - 4][24] & 32) != 0) {
					if (unitStats[turnOrder[listStart] - 4][7]
						- (random.nextInt() >>> 1) % 81 >= 1) {
						clearSlotStatus((byte) 32, turnOrder[listStart]);
					}
				}
				listStart++;
				// While entries remain, no page is set, so the next call handles the next
				// combatant.
				if (listStart < turnOrder.length) {
					return;
				}
				this.pendingPage = 23;
				return;
			}
			chooseAction(turnOrder[listStart] - 4);
			this.pendingPage = 31;
		} else {
			if ((playerData.members[turnOrder[listStart]].statusFlags & 51) != 0 || defeatShown) {
				if ((playerData.members[turnOrder[listStart]].statusFlags & 16) != 0) {
					if ((random.nextInt() >>> 1) % 100 < 25) {
						clearSlotStatus((byte) 16, turnOrder[listStart]);
					}
				}
				if ((playerData.members[turnOrder[listStart]].statusFlags & 32) != 0) {
					// Status 32 clears when hp minus a roll of 0 to 80 stays at least 1, so hp 50
					// clears it on 50 of the 81 rolls.
					if (playerData.members[turnOrder[listStart]].hp
						- (random.nextInt() >>> 1) % 81 >= 1) {
						clearSlotStatus((byte) 32, turnOrder[listStart]);
					}
				}
				listStart++;
				if (listStart < turnOrder.length) {
					return;
				}
				this.pendingPage = 23;
				return;
			}
			char[][] textLines = Screen.textLines;
			int targetIndex;
			// A skill uses its entry id from column 2 directly; an item goes through
			// lookupItemCost, and a result of 0 skips the update. Column 5 of the entry is passed
			// to updateUnitStates.
			switch (actionData[turnOrder[listStart]][0]) {
			case 1:
				targetIndex = actionData[turnOrder[listStart]][2];
				updateUnitStates(textLines[targetIndex][5]);
				break;
			case 2:
				targetIndex = lookupItemCost(actionData[turnOrder[listStart]][2]);
				if (targetIndex == 0) {
					break;
				}
				updateUnitStates(textLines[targetIndex][5]);
				break;
			}
			this.pendingPage = 31;
		}
	}
}

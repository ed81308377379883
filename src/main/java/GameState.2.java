/*
 * Battle rules for a turn-based fight: it picks enemy actions, resolves physical attacks, scores
 * action effects against a target, and runs short phase animations frame by frame. Party members
 * are addressed by slot 0–3 through slotStats and Screen.playerData, and enemies by row in
 * unitStats. Status effects from both sides share effectQueues and bufferCounts, with enemy rows
 * offset by 4. computeDamage returns nothing and writes its totals into calcResult. Each phase
 * updater uses enemyCount as a frame counter, returning false while its sequence runs and true
 * once it ends. Every random draw uses (nextInt() >>> 1) % n, which clears the sign bit so the
 * result falls in 0..n-1.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen {
  public static Sprite activeMon;
  public static Sprite defender;
  // Result of computeDamage: [0] total damage, [1] hits landed, [2] strong hits
  public static int[] calcResult = { 0, 0, 0 };
  public static int selectedSlot2;
  /**
   * Four party slots by eight columns; computeDamage reads columns 0–4, 6 and 7, and
   * computeAttackScore reads columns 4 and 6.
   */
  public static int[][] slotStats = new int[4][8];
  public static int selectedIndex;
  public static int fadeStep;
  private static Sprite[] heroes= new Sprite[4];
  /**
   * Rows 0–3 belong to party slots and rows 4 onward to enemies; bufferCounts holds each row's
   * next write position and is incremented after each queued effect.
   */
  public static byte[][] effectQueues;
  public static byte[] bufferCounts;
  /**
   * Used as the frame counter by both phase updaters, which reset it to 0 when their sequence
   * ends, so only one phase should run at a time.
   */
  public static int enemyCount = 0;
  public static Graphics canvasGraphics;
  public static int[][] unitStats;
  public static short[][] abilityTable;

  /**
   * Ids 1–3 return fixed values, 7–47 read tileFlags[id-7][5], and 48 or above read
   * terrainStats[id-48][3]; 0, 4–6 and negative ids return 0, so id 50 reads terrainStats[2][3].
   */
  private static int lookupItemCost(int itemId) {
    short cost = 0;
    short value;
    if (itemId == 1) {
      value = 91;
    } else if (itemId == 2) {
      value = 92;
    } else if (itemId == 3) {
      value = 93;
    } else {
      short[] row;
      int col;
      if (itemId >= 7 && itemId < 48) {
        row = Screen.tileFlags[itemId - 7];
        col = 5;
      } else {
        if (itemId < 48)
          return cost;
        row = Screen.terrainStats[itemId - 48];
        col = 3;
      }
      value = row[col];
    }
    cost = value;
    return cost;
  }

  private static void chooseAction(int unit) {
    // The mask 0xFFFFFF80 tests bit 7 and every higher bit, so a negative stored flag also
    // matches; a matching unit has a 25% chance per call to clear it through slot unit+4.
    if ((unitStats[unit][24] & 0xFFFFFF80) != 0 && ((Screen.random.nextInt() >>> 1) % 100) < 25) {
      clearSlotStatus((byte) -128, unit + 4);
    }
    if ((unitStats[unit][24] & 0xFFFFFF80) != 0) {
      // While the flag is still set, the target comes at random from listReadyUnits and the action
      // kind (column 30) is 0.
      int[] ready = listReadyUnits();
      unitStats[unit][31] = ready[(Screen.random.nextInt() >>> 1) % ready.length];
      unitStats[unit][30] = 0;
      return;
    }
    int hpValue = unitStats[unit][8];
    int threshold = Screen.playerData.members[0].reach * 2;
    int roll = (Screen.random.nextInt() >>> 1) % 50;
    // Example: column 8 = 60 and reach 10 give 60 - 20 + roll, with roll in 0..49, so kind 3 is
    // chosen when roll < 40, a 40-in-50 chance, provided the map byte is 0.
    if ((Screen.mapBytes[selectedIndex * 15 + 1] & 255) == 0 && hpValue != 255
        && (hpValue - threshold + roll) < 80) {
      unitStats[unit][30] = 3;
      return;
    }
    int freeCount = 0;
    for (int m = 0; m < 4; m++) {
      if ((Screen.playerData.members[m].statusFlags & 3) == 0) {
        freeCount++;
      }
    }
    int[] free = new int[freeCount];
    int idx = 0;
    for (int n = 0; n < 4; n++) {
      if ((Screen.playerData.members[n].statusFlags & 3) == 0) {
        free[idx] = n;
        idx++;
      }
    }
    // Pick a random target among the party members that can still act
    unitStats[unit][31] = -1;
    // Each free member in order is taken with chance 1/2, and the last one also takes the
    // fallback, so with three free members the odds are 1/2, 1/4 and 1/4.
    for (int k = 0; k < free.length; k++) {
      if (((Screen.random.nextInt() >>> 1) % 2) == 0) {
        unitStats[unit][31] = free[k];
        break;
      }
    }
    if (unitStats[unit][31] == -1) {
      unitStats[unit][31] = free[free.length - 1];
    }
    // The unit's abilityTable row comes from column 3, and the table's last row never offers
    // abilities; column 0 of that row is the chance out of 129 for kind 1, and column 1 the chance
    // for kind 2.
    if (unitStats[unit][3] < abilityTable.length - 1) {
      if (((Screen.random.nextInt() >>> 1) % 129) < abilityTable[unitStats[unit][3]][0]
          && (unitStats[unit][24] & 64) == 0) {
        unitStats[unit][30] = 1;
        // Column 28 is a cursor over entries 2..9; after the current entry is stored in column 9,
        // the cursor moves to the next entry that is not 255, or wraps to 0 if it passes entry 9.
        unitStats[unit][9] = abilityTable[unitStats[unit][3]]
            [unitStats[unit][28] + 2];
        do {
          unitStats[unit][28]++;
          if (unitStats[unit][28] + 2 < 10 && abilityTable[unitStats[unit][3]]
              [unitStats[unit][28] + 2] != 255)
            return;
        } while (unitStats[unit][28] + 2 < 10);
        unitStats[unit][28] = 0;
        return;
      } else if (((Screen.random.nextInt() >>> 1) % 129) < abilityTable[unitStats[unit][3]][1]) {
        unitStats[unit][30] = 2;
        // Same rotation for kind 2, with column 29 as a cursor over entries 11..14.
        unitStats[unit][9] = abilityTable[unitStats[unit][3]]
            [unitStats[unit][29] + 11];
        do {
          unitStats[unit][29]++;
          if (unitStats[unit][29] + 11 < 15 && abilityTable[unitStats[unit][3]]
              [unitStats[unit][29] + 11] != 255) {
            return;
          }
        } while (unitStats[unit][29] + 11 < 15);
        unitStats[unit][29] = 0;
        return;
      }
    }
    unitStats[unit][30] = 0;
  }

  private static void computeDamage(boolean attackerInParty, boolean defenderInParty, int attacker, int defender) {
    int spare3 = 0;
    int spare4 = 0;
    int spare5 = 0;
    int spare6 = 0;
    int spare7 = 0;
    int spare8 = 0;
    int spare9 = 0;
    int spare10 = 0;
    byte extraFlags = 0;
    int spare11 = 0;
    int spare12 = 0;
    int spare13 = 0;
    int spare14 = 0;
    int spare15 = 0;
    int spare16 = 0;
    int spare17 = 0;
    int spare18 = 0;
    int atk;
    int def;
    int hitCount;
    int hitLimit;
    int row;
    byte elemMask;
    byte effectId;
    byte elemA;
    byte attackerFlags;
    if (attackerInParty) {
      // Both party values are capped at 255 before use; the hit count is def/32 + 1, so def 100
      // gives 4 swings.
      if ((atk = slotStats[attacker][3]
          + Screen.getAttackStat(attacker)) >= 255)
        atk = 255;
      if ((def = slotStats[attacker][2]
          + Screen.getMaxHitPoints(attacker)) >= 255)
        def = 255;
      hitCount = (byte) ((def / 32) + 1);
      int rangeValue;
      // Class 2 or 8 with tileIndex 0 doubles the swings and takes its limit from reach * 2;
      // otherwise the limit is tileIndex.
      if ((Screen.playerData.members[attacker].classId == 2
          || Screen.playerData.members[attacker].classId == 8)
          && Screen.playerData.members[attacker].tileIndex == 0) {
        hitCount *= 2;
        rangeValue = Screen.playerData.members[attacker].reach * 2;
      } else
        rangeValue = Screen.playerData.members[attacker].tileIndex - 0;
      hitLimit = rangeValue;
      row = slotStats[attacker][7];
      elemMask = 0;
      effectId = 0;
      elemA = (byte) Screen.tileFlags
          [Screen.playerData.members[attacker].tileIndex - 0][6];
      extraFlags = (byte) Screen.tileFlags
          [Screen.playerData.members[attacker].tileIndex - 0][7];
      attackerFlags = Screen.playerData.members[attacker].statusFlags;
    } else {
      // Enemy attackers carry every value ready-made in unitStats and have no elemA or extraFlags
      // bits.
      atk = unitStats[attacker][14];
      hitCount = unitStats[attacker][12];
      row = unitStats[attacker][25];
      def = unitStats[attacker][13];
      hitLimit = unitStats[attacker][15];
      elemMask = (byte) unitStats[attacker][16];
      effectId = (byte) unitStats[attacker][17];
      elemA = 0;
      attackerFlags = (byte) unitStats[attacker][24];
    }
    byte attackerStatus = attackerFlags;
    int defenderHp;
    int defenderDefense;
    int defenderEvasion;
    int defenderDefFlags;
    int defenderResist;
    int defenderMask;
    byte defenderFlags;
    if (defenderInParty) {
      defenderHp = slotStats[defender][0];
      defenderDefense = slotStats[defender][1]
          + Screen.getPhysicalAttack(defender);
      defenderEvasion = slotStats[defender][4];
      defenderDefFlags = 0;
      defenderResist = 0;
      defenderMask = slotStats[defender][6];
      defenderFlags = Screen.playerData.members[defender].statusFlags;
    } else {
      defenderHp = unitStats[defender][10];
      defenderDefense = unitStats[defender][11];
      defenderEvasion = unitStats[defender][19];
      defenderDefFlags = unitStats[defender][18];
      defenderResist = unitStats[defender][20];
      defenderMask = unitStats[defender][21];
      defenderFlags = (byte) unitStats[defender][24];
    }
    byte defenderStatus = defenderFlags;
    // Base accuracy is 168 out of a 0..200 roll; bit 8 on the attacker lowers it by 40, and bit 8
    // on the defender raises it by 40.
    int hitChance = 168;
    if ((attackerStatus & 8) != 0)
      hitChance -= 40;
    if ((defenderStatus & 8) != 0)
      hitChance += 80 / 2;
    if ((elemA & defenderResist) != 0
        || (extraFlags & defenderDefFlags) != 0) {
      atk += 4;
      hitChance += 80 / 2;
    }
    // Bits 0x30 on the defender give +25% atk and skip the def-versus-defenderHp term; otherwise
    // that term can push accuracy to 0 or below, which is floored at 1.
    if ((defenderStatus & 0x30) != 0)
      atk += atk / 4;
    else {
      if ((hitChance += def - defenderHp) <= 0)
        hitChance = 1;
    }
    // The strong-hit threshold never exceeds accuracy, so every strong hit is also a hit.
    if (hitLimit >= hitChance) {
      hitLimit = hitChance;
    }
    int loops = hitCount;
    int hitCountOk = 0;
    int tries = 0;
    int totalDamage = 0;
    int spare35 = 0;
    if (loops == 0)
      loops = 1;
    int scaledHits;
    // Row 2 doubles the swings and row 0 halves them with integer division, so a single swing in
    // row 0 becomes none and the result is all zeros.
    if (row == 2) {
      scaledHits = loops * 2;
      loops = scaledHits;
    } else if (row == 0) {
      scaledHits = loops / 2;
      loops = scaledHits;
    }
    for (int hit = 0; hit < loops; hit++) {
      int roll = (Screen.random.nextInt() >>> 1) % 201;
      // Raw damage falls in atk..2*atk-1 and is drawn on every swing, even one that misses.
      int rawDamage = atk + (Screen.random.nextInt() >>> 1) % atk;
      if (hitChance >= roll) {
        int dealt;
        // Example: atk 20, raw 27 and defense 15 deal 12; a roll under hitLimit adds raw again for
        // 39, and it is counted in calcResult[2].
        if ((dealt = rawDamage - defenderDefense) <= 0)
          dealt = 1;
        tries++;
        if (hitLimit >= roll) {
          dealt += rawDamage;
          hitCountOk++;
        }
        totalDamage += dealt;
        if (effectId != 0) {
          // Effect chance starts at 100, or 0 when defenderMask shares bits with elemMask; evasion
          // is subtracted with a floor of 1, so some chance out of 201 always remains.
          int evadeChance = 100;
          if ((defenderMask & elemMask) != 0)
            evadeChance = 0;
          int evadeScore;
          if ((evadeScore = evadeChance - defenderEvasion) <= 0)
            evadeScore = 1;
          if (evadeScore >= (Screen.random.nextInt() >>> 1) % 201) {
            // Queue the status effect on the defender; enemies use slots after the party's 4
            byte[] queue;
            int queueOwner;
            if (defenderInParty) {
              effectQueues[defender][bufferCounts[defender]] = effectId;
              queue = bufferCounts;
              queueOwner = defender;
            } else {
              effectQueues[defender + 4][bufferCounts[defender + 4]] = effectId;
              queue = bufferCounts;
              queueOwner = defender + 4;
            }
            queue[queueOwner]++;
          }
        }
      }
    }
    // Only the total is capped at 9999, so the individual hits are not limited.
    if (totalDamage >= 9999)
      totalDamage = 9999;
    calcResult[0] = totalDamage;
    calcResult[1] = tries;
    calcResult[2] = hitCountOk;
  }

  private static boolean updateEnemyPhase() {
    int found = 0;
    int alertFlag = 0;
    // Flagged units are those with bit 1 in column 24 and column 26 == 1; column 26 is cleared
    // only on the call where the counter has reached 2.
    for (int u = 0; u < unitStats.length; u++) {
      if ((unitStats[u][24] & 1) != 0 && unitStats[u][26] == 1) {
        if (enemyCount >= 2) {
          unitStats[u][26] = 0;
        }
        if (unitStats[u][30] == 3) {
          alertFlag = 1;
        }
        found = 1;
      }
    }
    if (enemyCount >= 2) {
      enemyCount = 0;
      return true;
    }
    if (found != 0) {
      // The message is requested only on the first frame, 21 if any flagged unit's action kind is
      // 3 and 19 otherwise; two frames later the phase ends.
      if (enemyCount == 0) {
        int menuSlot;
        int messageId;
        if (alertFlag != 0) {
          menuSlot = 1;
          messageId = 21;
        } else {
          menuSlot = 1;
          messageId = 19;
        }
        Screen.handleMenuAction(menuSlot, messageId);
      }
      enemyCount++;
      return false;
    }
    return true;
  }

  private static boolean updatePlayerPhase() {
    int active = 0;
    // Only unit 0 is checked; it stays active for heroes[0].getFrameLength(0) + 30 frames, after
    // which column 26 is cleared and the counter reset.
    if ((unitStats[0][24] & 1) != 0 && unitStats[0][26] == 1) {
      active = 1;
      if (enemyCount >= (heroes[0].getFrameLength(0) + (3 * 10))) {
        unitStats[0][26] = 0;
        enemyCount = 0;
        active = 0;
      }
    }
    if (active != 0) {
      // Frames 0 and 4 paint a white rectangle over the full width, leaving out the bottom 58
      // pixels; frame 10 shows text 8580.
      if (enemyCount == 0 || enemyCount == (2 * 2)) {
        // Flash the screen white
        Screen.handleMenuAction(1, 35);
        canvasGraphics.setColor(0xFFFFFF);
        canvasGraphics.fillRect(0, 0, Display.displayWidth,
            ((Display.displayHeight - 0) - 58));
      } else if (enemyCount == 10) {
        Screen.handleMenuAction(1, 20);
        Display.showText(8580);
      }
      // On map index 123, after frame 30, unitStats[0][2] rises by one each frame until the phase
      // ends.
      if (selectedIndex == 123 && enemyCount > 30) {
        unitStats[0][2]++;
      }
      enemyCount++;
      return false;
    }
    Screen.disableMenuItems(1);
    return true;
  }

  private static int computeAttackScore(byte mode, int unit, int action) {
    int result = 0;
    int defenseValue;
    int resistValue;
    int modValue;
    int flagsRaw;
    int weightRaw;
    // Bit 2 of mode selects enemy stats from unitStats; otherwise the party slot is read, with no
    // resist value.
    if ((mode & 2) != 0) {
      defenseValue = unitStats[unit][19];
      resistValue = unitStats[unit][20];
      modValue = unitStats[unit][21];
      flagsRaw = unitStats[unit][24];
      weightRaw = unitStats[unit][23];
    } else {
      defenseValue = slotStats[unit][4];
      resistValue = 0;
      modValue = slotStats[unit][6];
      flagsRaw = Screen.playerData.members[unit].statusFlags;
      weightRaw = Screen.playerData.members[unit].weight;
    }
    int weight = weightRaw;
    // Column 4 of the action row picks the rule. 10000 marks no effect, 0 an incapacitated target
    // (flags & 3), and a negative value a restore amount; types without a case return 0.
    switch (Screen.textLines[action][4]) {
      case 1: {
        if ((flagsRaw & 3) != 0) {
          return 0;
        }
        int hitScore = (100 + 48)
            + Screen.textLines[action][8] - defenseValue;
        // Example: power 20 with a resist match becomes 30, and the result falls in 30..59,
        // doubled on a hit to 60..118, capped at 9999.
        int basePower = (Screen.textLines[action][2]);
        if ((resistValue & Screen.textLines[action][3]) != 0) {
          basePower += basePower / 2;
        }
        if ((modValue & Screen.textLines[action][3]) != 0) {
          basePower /= 2;
        }
        if (basePower <= 0) {
          basePower = 1;
        }
        result = basePower + ((Screen.random.nextInt() >>> 1) % basePower);
        if (hitScore >= ((Screen.random.nextInt() >>> 1) % 201)) {
          result <<= 1;
        }
        if (result >= 9999) {
          result = 9999;
        }
        break;
      }
      case 2: {
        if ((flagsRaw & 3) != 0) {
          return 0;
        }
        // This reads unitStats[unit][18] whatever mode is, and without bit 8 there the action has
        // no effect.
        if ((unitStats[unit][18] & 8) == 0) {
          return 10000;
        }
        int hitScore = (100 + 72)
            + Screen.textLines[action][8] - defenseValue;
        char charPower;
        if ((charPower = Screen.textLines[action][2]) <= 0) {
          charPower = 1;
        }
        result = charPower + ((Screen.random.nextInt() >>> 1) % charPower);
        if (hitScore >= ((Screen.random.nextInt() >>> 1) % 201)) {
          result <<= 1;
        }
        if (result >= 9999) {
          result = 9999;
        }
        break;
      }
      case 3: {
        if ((flagsRaw & 3) != 0) {
          return 0;
        }
        // A target already carrying the action's column-2 bits gets 10000; otherwise a resist
        // match adds 40 to the hit score and a mod match takes 148 away.
        if ((flagsRaw & Screen.textLines[action][2]) != 0) {
          return 10000;
        }
        int hitScore = (100 + 48)
            + Screen.textLines[action][8] - defenseValue;
        if ((resistValue & Screen.textLines[action][3]) != 0) {
          hitScore += 40;
        }
        if ((modValue & Screen.textLines[action][3]) != 0) {
          hitScore -= 148;
        }
        if (hitScore >= ((Screen.random.nextInt() >>> 1) % 201)) {
          result = 1;
        } else {
          result = 10000;
        }
        break;
      }
      case 7: {
        if ((flagsRaw & 3) != 0) {
          int value;
          return value = (mode & 2) != 0 ? 0 : 10000;
        }
        char charPower;
        int value;
        // The result is the negated roll power..2*power-1, so 10 yields -10..-19.
        result = -(value = (charPower = Screen.textLines[action][2])
            + ((Screen.random.nextInt() >>> 1) % charPower));
        break;
      }
      case 8:
        // Type 8 works only on targets already holding the column-2 bits; an odd mask returns -1,
        // or the member's negated power when column 8 is 0xFF.
        if ((flagsRaw & Screen.textLines[action][2]) == 0) {
          return 10000;
        } else if ((Screen.textLines[action][2] & 1) != 0) {
          int value = -1;
          if (Screen.textLines[action][8] == '\u00ff') {
            value = -Screen.playerData.members[unit].power;
          }
          return value;
        } else
          result = 1;
        break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 16: {
        if ((flagsRaw & 3) != 0) {
          int value;
          return value = (mode & 2) != 0 ? 0 : 10000;
        }
        result = 1;
        break;
      }
      case 14:
        result = 1;
        break;
      case 4:
      case 5: {
        if ((flagsRaw & 3) != 0) {
          return 0;
        }
        int hitScore = (100 + 48)
            + Screen.textLines[action][8] - defenseValue;
        if ((resistValue & Screen.textLines[action][3]) != 0) {
          hitScore += 40;
        }
        if ((modValue & Screen.textLines[action][3]) != 0) {
          hitScore -= 148;
        }
        if (hitScore >= ((Screen.random.nextInt() >>> 1) % 201)) {
          result = 1;
        } else {
          result = 10000;
        }
        break;
      }
      case 15: {
        if ((flagsRaw & 3) != 0) {
          int value;
          return value = (mode & 2) != 0 ? 0 : 10000;
        }
        result = -9999;
        break;
      }
      case 17: {
        if ((flagsRaw & 3) != 0) {
          return 0;
        }
        int hitScore = (100 + 48)
            + Screen.textLines[action][8] - defenseValue;
        if ((resistValue & Screen.textLines[action][3]) != 0) {
          hitScore += 40;
        }
        if ((modValue & Screen.textLines[action][3]) != 0) {
          hitScore -= 148;
        }
        if (hitScore >= ((Screen.random.nextInt() >>> 1) % 201)) {
          result = 1;
        } else {
          result = 10000;
        }
        break;
      }
      case 18:
        if ((flagsRaw & 3) != 0) {
          return 0;
        }
        // Weight over 300, held bits or a mod match each block the effect.
        if (weight > 300
            || (flagsRaw & Screen.textLines[action][2]) != 0) {
          return 10000;
        }
        if ((modValue & Screen.textLines[action][3]) != 0) {
          return 10000;
        } else
          result = 1;
        break;
    }
    return result;
  }

}

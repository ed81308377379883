import javax.microedition.lcdui.Graphics;

public final class Renderer extends Game implements Runnable {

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
            if ((power = Renderer.scratch[attacker][3] + getSpeed(attacker)) >= 255) {
                power = 255;
            }
            if ((skill = Renderer.scratch[attacker][2] + getAttack(attacker)) >= 255) {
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
            stance = Renderer.scratch[attacker][7];
            statusElement = 0;
            inflictedStatus = 0;
            familyBonusMask = (byte)Game.shortRows[Game.saveData.members[attacker].weaponSlot][6];
            raceBonusMask = (byte)Game.shortRows[Game.saveData.members[attacker].weaponSlot][7];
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
            evasion = scratch[target][0];
            defense = scratch[target][1] + getDefense(target);
            statusResist = scratch[target][4];
            targetRace = 0;
            targetFamily = 0;
            immunity = scratch[target][6];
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
                            drops[target][dirtyCounts[target]] = inflictedStatus;
                            ++dirtyCounts[target];
                        }
                        else {
                            drops[target + 4][dirtyCounts[target + 4]] = inflictedStatus;
                            ++dirtyCounts[target + 4];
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

    private static int findSlotIndex(final int id) {
        short slot = 0;
        if (id == 1) {
            slot = 91;
        }
        else if (id == 2) {
            slot = 92;
        }
        else if (id == 3) {
            slot = 93;
        }
        else if (id >= 7 && id < 48) {
            slot = (short)Game.shortRows[id - 7][5];
        }
        else if (id >= 48) {
            slot = (short)Game.flagTable[id - 48][3];
        }
        return slot;
    }

    private static boolean updateWarning() {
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
                    Game.triggerAction(1, 21);
                }
                else {
                    Game.triggerAction(1, 19);
                }
            }
            ++Renderer.counter;
            return false;
        }
        return true;
    }

    private static boolean updateIntro() {
        boolean active;
        if ((Renderer.unitStats[0][24] & 0x1) != 0x0 && Renderer.unitStats[0][26] == 1) {
            active = true;
            if (Renderer.counter >= Renderer.slots[0].measure(0) + 30) {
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
                Game.triggerAction(1, 35);
                Renderer.canvasGraphics.setColor(16777215);
                Renderer.canvasGraphics.fillRect(0, 0, 320, 145);
            }
            else if (Renderer.counter == 10) {
                Game.triggerAction(1, 20);
                DataReader.playSound(8580);
            }
            if (Renderer.battleStep == 123 && Renderer.counter > 30) {
                ++Renderer.unitStats[0][2];
            }
            ++Renderer.counter;
        }
        else {
            Game.enableGroup(1);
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
            resistance = scratch[target][4];
            weakness = 0;
            immunity = scratch[target][6];
            status = saveData.members[target].status;
            targetPower = saveData.members[target].hp;
        }
        int result = 0;
        switch (Game.charRows[skill][4]) {
            case 1: {
                if ((status & 0x3) != 0x0) {
                    result = 0;
                    break;
                }
                int critChance = 148 + Game.charRows[skill][8] - resistance;
                int base = Game.charRows[skill][2];
                if ((weakness & Game.charRows[skill][3]) != 0x0) {
                    base += base / 2;
                }
                if ((immunity & Game.charRows[skill][3]) != 0x0) {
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
                final int critChance = 172 + Game.charRows[skill][8] - resistance;
                char base = Game.charRows[skill][2];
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
                if ((status & Game.charRows[skill][2]) != 0x0) {
                    result = 10000;
                    break;
                }
                int chance = 148 + Game.charRows[skill][8] - resistance;
                if ((weakness & Game.charRows[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.charRows[skill][3]) != 0x0) {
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
                int chance = 148 + Game.charRows[skill][8] - resistance;
                if ((weakness & Game.charRows[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.charRows[skill][3]) != 0x0) {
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
                int chance = 148 + Game.charRows[skill][8] - resistance;
                if ((weakness & Game.charRows[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.charRows[skill][3]) != 0x0) {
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
                    final char base = Game.charRows[skill][2];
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
                if (targetPower > 300 || (status & Game.charRows[skill][2]) != 0x0) {
                    result = 10000;
                    break;
                }
                if ((immunity & Game.charRows[skill][3]) != 0x0) {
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
                int chance = 148 + Game.charRows[skill][8] - resistance;
                if ((weakness & Game.charRows[skill][3]) != 0x0) {
                    chance += 40;
                }
                if ((immunity & Game.charRows[skill][3]) != 0x0) {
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
                if ((status & Game.charRows[skill][2]) == 0x0) {
                    result = 10000;
                    break;
                }
                if ((Game.charRows[skill][2] & 0x1) != 0x0) {
                    int amount = -1;
                    if (Game.charRows[skill][8] == 255) {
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
                        startLoad(1, Game.shortRows[Game.saveData.members[Renderer.actionQueue[Renderer.actionIndex]].weaponSlot][0]);
                        break;
                    }
                }
                targetIndex = 31;
            }
        }
        else if ((Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][24] & 0x33) != 0x0 || Renderer.autoMode) {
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
                    if ((Game.glyphBytes[battleStep * 15 + 1] & 0xFF) != 0x0 || enemyLevel == 255 || enemyLevel - heroLevel + fleeRoll >= 80) {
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
                        if (Renderer.unitStats[enemy][3] >= Renderer.enemyStats.length - 1) {
                            Renderer.unitStats[enemy][30] = 0;
                            break planning;
                        }
                        if ((Game.random.nextInt() >>> 1) % 129 < Renderer.enemyStats[Renderer.unitStats[enemy][3]][0] && (Renderer.unitStats[enemy][24] & 0x40) == 0x0) {
                            Renderer.unitStats[enemy][30] = 1;
                            Renderer.unitStats[enemy][9] = Renderer.enemyStats[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][28] + 2];
                            // advance to the next listed action, wrapping at the end of the list
                            do {
                                ++Renderer.unitStats[enemy][28];
                                if (Renderer.enemyStats[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][28] + 2] != 255) {
                                    break planning;
                                }
                            } while (Renderer.unitStats[enemy][28] + 2 < 10);
                            Renderer.unitStats[enemy][28] = 0;
                            break planning;
                        }
                        if ((Game.random.nextInt() >>> 1) % 129 < Renderer.enemyStats[Renderer.unitStats[enemy][3]][1]) {
                            Renderer.unitStats[enemy][30] = 2;
                            Renderer.unitStats[enemy][9] = Renderer.enemyStats[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][29] + 11];
                            do {
                                ++Renderer.unitStats[enemy][29];
                                if (Renderer.enemyStats[Renderer.unitStats[enemy][3]][Renderer.unitStats[enemy][29] + 11] != 255) {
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
                startLoad(2, Game.charRows[Renderer.unitStats[Renderer.actionQueue[Renderer.actionIndex] - 4][9]][5]);
            }
            targetIndex = 31;
        }
    }

    static {
        Renderer.scratch = new int[4][8];
        Renderer.slots = new Sprite[4];
        Renderer.flags = new byte[] { 0, 0, 0, 0 };
        Renderer.counter = 0;
        Renderer.attackResult = new int[] { 0, 0, 0 };
    }
}

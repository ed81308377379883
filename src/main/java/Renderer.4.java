import javax.microedition.lcdui.Graphics;

public final class Renderer extends Game implements Runnable {
    private static Sprite effectSprite;
    private static Sprite spellSprite;
    private static int spellDelay;
    private short savedValue;
    private static int[] flashState = {0, 0, 0};
    private int[] equipItems = new int[5];
    private static int frameCounter;
    private static int flashPhase;
    private static int[][] partyValues = new int[4][8];
    private static int blinkCounter = 0;
    private static int battleIndex;
    private static Sprite[] enemySprites = new Sprite[4];
    private static int[][] commands;
    private int[] reservedItems;
    private static int targetCursor;
    private static int menuRefresh;
    private static int targetType;
    private static int lastCommand;
    private static byte[] partyFlags = {0, 0, 0, 0};
    private static byte[][] formationData;
    private static byte[] hitFlags;
    private static short[] memberOffsetX;
    private static byte[] memberOffsetY;
    private static boolean[] memberActive;
    private static int currentMember = 0;
    private static int roundCounter = 0;
    private static int itemSlot = 0;
    private static int hitResult;
    private static int phaseTimer = 0;
    private static int phaseStep = 0;
    private static int[][] lastChoice = new int[4][2];
    public static int[] turnOrder;
    public static int turnIndex;
    private static boolean secondaryResult;
    private static boolean primaryResult;
    public static Graphics graphics;
    private static int[][] enemies;
    private static byte[][] introPages;
    private static int pageIndex;
    private static int barHeight;
    private boolean altAttack;
    private static Menu skillMenu;
    private static Menu itemMenu;
    private static Menu equipMenu;
    private int helpText;
    private static int formationIndex;
    private static byte[][] targetSlots;
    private static byte[] enemyOrder;
    private static byte[][] targetRows;
    private static int[] validTargets;
    private boolean skipSpecial;
    private static int firstMember;
    private static boolean specialMode;

    private void fillItemMenus() {
        for (int slot = 0; slot < 86; slot++) {
            if (Game.gameData.items[slot][0] != 0) {
                if (Game.gameData.items[slot][1] != 0 && Game.gameData.items[slot][0] != 4 && Game.gameData.items[slot][0] != 5 && Game.gameData.items[slot][0] != 6) {
                    itemMenu.disabled[slot] = 0;
                } else {
                    itemMenu.disabled[slot] = 1;
                }
                itemMenu.icons[slot] = Game.itemTable[Game.gameData.items[slot][0]][2];
                if (itemMenu.icons[slot] == 255) {
                    itemMenu.icons[slot] = -1;
                }
                itemMenu.labels[slot] = Core.getText(346 + 2 * Game.gameData.items[slot][0]);
                itemMenu.counts[slot] = Core.toText(new StringBuffer().append("").append(Game.gameData.items[slot][1]).toString());
            } else {
                itemMenu.icons[slot] = -1;
                itemMenu.labels[slot] = Core.toText("");
                itemMenu.counts[slot] = Core.toText("");
            }
        }
        itemMenu.scrollOffset = 0;
        itemMenu.layout(true);
        itemMenu.changed = false;
        for (int slot = 0; slot < equipItems.length; slot++) {
            if (equipItems[slot] == 0) {
                equipMenu.labels[slot] = Core.toText("");
                equipMenu.icons[slot] = -1;
            } else {
                equipMenu.labels[slot] = Core.getText(346 + 2 * equipItems[slot]);
                equipMenu.icons[slot] = Game.itemTable[equipItems[slot]][2];
            }
        }
        equipMenu.scrollOffset = 0;
        equipMenu.layout(true);
        equipMenu.changed = false;
        helpText = -1;
    }

    private void handleInput() {
        switch (state) {
            case 0:
                return;
            case 1:
                {
                    if ((lastCommand = readMenuInput()) == -2) {
                        Renderer self = this;
                        if (currentMember > firstMember) {
                            Game.playSound(1, 8);
                            confirmCommand(false);
                            self.targetIndex = 2;
                            commands[currentMember][0] = -1;
                            // give back the item reserved by the previous command
                            if (itemSlot >= 0 && self.reservedItems[itemSlot] != 0) {
                                Game.gameData.items[Game.findItem(self.reservedItems[itemSlot])][1]++;
                                self.reservedItems[itemSlot] = 0;
                            }
                        }
                        return;
                    }
                    int choice = lastCommand;
                    Renderer self = this;
                    if (choice >= 0) {
                        if (lastChoice[currentMember][0] != choice) {
                            lastChoice[currentMember][1] = 0;
                        }
                        lastChoice[currentMember][0] = choice;
                    }
                    switch (choice) {
                        case 0:
                            prepareTargets(2);
                            commands[currentMember][0] = 0;
                            targetType = 2;
                            menuRefresh = 1;
                            self.targetIndex = 5;
                            return;
                        case 1:
                            menuRefresh = 1;
                            self.targetIndex = 3;
                            self.fillSkillMenu();
                            return;
                        case 2:
                            if (Game.gameData.members[currentMember].weapon == 0) {
                                self.equipItems[0] = 0;
                            } else {
                                self.equipItems[0] = Game.gameData.members[currentMember].weapon + 7;
                            }
                            if (Game.gameData.members[currentMember].armor == 0) {
                                self.equipItems[1] = 0;
                            } else {
                                self.equipItems[1] = Game.gameData.members[currentMember].armor + 48;
                            }
                            if (Game.gameData.members[currentMember].shield == 0) {
                                self.equipItems[2] = 0;
                            } else {
                                self.equipItems[2] = Game.gameData.members[currentMember].shield + 48;
                            }
                            if (Game.gameData.members[currentMember].helmet == 0) {
                                self.equipItems[3] = 0;
                            } else {
                                self.equipItems[3] = Game.gameData.members[currentMember].helmet + 48;
                            }
                            if (Game.gameData.members[currentMember].accessory == 0) {
                                self.equipItems[4] = 0;
                            } else {
                                self.equipItems[4] = Game.gameData.members[currentMember].accessory + 48;
                            }
                            menuRefresh = 1;
                            self.targetIndex = 4;
                            self.fillItemMenus();
                            return;
                        case 3:
                            confirmCommand(true);
                            self.targetIndex = 2;
                            commands[currentMember][0] = 3;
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
                    int selection = readMenuInput();
                    helpText = 576 + 2 * Game.gameData.members[currentMember].skills[skillMenu.cursor / 3][skillMenu.cursor % 3];
                    if (selection == -2) {
                        Game.playSound(1, 8);
                        targetIndex = 1;
                        helpText = -1;
                        return;
                    }
                    if (selection != -1) {
                        int row = selection / 3;
                        int column = selection % 3;
                        if (Game.skillTable[Game.gameData.members[currentMember].skills[row][column]][0] != '\u0001' && Game.gameData.members[currentMember].skillLevels[row] != 0
                                && (Game.gameData.members[currentMember].status & 0x40) == 0 && Game.gameData.members[currentMember].skills[row][column] != 0) {
                            Game.playSound(1, 1);
                            lastChoice[currentMember][1] = selection;
                            menuRefresh = 1;
                            targetIndex = 5;
                            commands[currentMember][2] = Game.gameData.members[currentMember].skills[row][column];
                            commands[currentMember][0] = 1;
                            prepareTargets(targetType = Game.skillTable[commands[currentMember][2]][1]);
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
                    if ((selection = readMenuInput()) == -1) {
                        if (activeMenu == itemMenu) {
                            helpText = 347 + 2 * Game.gameData.items[itemMenu.cursor][0];
                        } else {
                            helpText = 347 + 2 * equipItems[equipMenu.cursor];
                        }
                    }
                    if (activeMenu == equipMenu && equipMenu.atEnd) {
                        equipMenu.focused = false;
                        setActiveMenu(itemMenu);
                        itemMenu.cursor = 0;
                        itemMenu.refresh();
                        return;
                    }
                    if (activeMenu == itemMenu && itemMenu.atStart) {
                        itemMenu.focused = false;
                        setActiveMenu(equipMenu);
                        equipMenu.cursor = equipItems.length - 1;
                        equipMenu.refresh();
                        return;
                    }
                    if (selection == -2) {
                        Game.playSound(1, 8);
                        targetIndex = 1;
                        helpText = -1;
                        return;
                    }
                    if (selection != -1) {
                        if (activeMenu == itemMenu) {
                            if (Game.gameData.items[selection][0] == 4 || Game.gameData.items[selection][0] == 5 || Game.gameData.items[selection][0] == 6
                                    || Game.gameData.items[selection][1] == 0) {
                                Game.playSound(1, 2);
                                return;
                            }
                        } else if (equipItems[equipMenu.cursor] == 0) {
                            Game.playSound(1, 2);
                            return;
                        }
                        Game.playSound(1, 1);
                        int itemId;
                        if (itemMenu.focused) {
                            lastChoice[currentMember][1] = selection;
                            itemId = Game.gameData.items[selection][0];
                            Game.gameData.items[selection][1]--;
                            reservedItems[currentMember] = itemId;
                        } else {
                            lastChoice[currentMember][1] = selection - 100;
                            itemId = equipItems[selection];
                            reservedItems[currentMember] = 0;
                        }
                        commands[currentMember][0] = 2;
                        commands[currentMember][2] = itemId;
                        menuRefresh = 1;
                        targetIndex = 5;
                        if (itemId == 1) {
                            targetType = Game.skillTable[91][1];
                        } else if (itemId == 2) {
                            targetType = Game.skillTable[92][1];
                        } else if (itemId == 3) {
                            targetType = Game.skillTable[93][1];
                        } else if (itemId >= 7 && itemId < 48) {
                            targetType = Game.skillTable[Game.weaponTable[itemId - 7][5]][1];
                            if (Game.weaponTable[itemId - 7][5] == 0) {
                                confirmCommand(true);
                                targetIndex = 2;
                            }
                        } else if (itemId >= 48) {
                            targetType = Game.skillTable[Game.armorTable[itemId - 48][3]][1];
                            if (Game.armorTable[itemId - 48][3] == 0) {
                                confirmCommand(true);
                                targetIndex = 2;
                            }
                        }
                        prepareTargets(targetType);
                        return;
                    }
                    break;
                }
            case 5:
                if (Core.isPressed(20512L)) {
                    Game.playSound(1, 1);
                    if (targetType == 2) {
                        commands[currentMember][1] = targetSlots[formationIndex][targetCursor];
                    } else if (targetType == 16) {
                        commands[currentMember][1] = targetCursor;
                    } else if (targetType == 4) {
                        commands[currentMember][1] = currentMember;
                    }
                    confirmCommand(true);
                    targetIndex = 2;
                    helpText = -1;
                    return;
                }
                if (Core.isPressed(8192L)) {
                    Game.playSound(1, 8);
                    if (lastCommand == 1) {
                        targetIndex = 3;
                        return;
                    }
                    if (lastCommand == 2) {
                        if (reservedItems[currentMember] != 0) {
                            Game.gameData.items[Game.findItem(reservedItems[currentMember])][1]++;
                            reservedItems[currentMember] = 0;
                        }
                        targetIndex = 4;
                        return;
                    }
                    targetIndex = 1;
                    return;
                }
                if (targetType == 2) {
                    moveTargetCursor();
                    return;
                }
                if (targetType == 16) {
                    if (Core.isPressed(131076L)) {
                        if (targetCursor > 0) {
                            targetCursor--;
                        } else {
                            targetCursor = 3;
                        }
                        Game.playSound(1, 0);
                        return;
                    }
                    if (Core.isPressed(262400L)) {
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
                if (Core.isPressed(20512L)) {
                    if (pageIndex < introPages.length - 1) {
                        pageIndex++;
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
            if (Core.isPressed(131076L)) {
                cursor--;
                while (searching != 0) {
                    for (int index = 0; index < validTargets.length; index++) {
                        if (validTargets[index] == cursor) {
                            searching = 0;
                            break;
                        }
                    }
                    if (searching != 0) {
                        cursor--;
                    }
                    if (cursor < 0) {
                        cursor = validTargets[validTargets.length - 1];
                        break;
                    }
                }
            } else if (Core.isPressed(262400L)) {
                cursor++;
                while (searching != 0) {
                    for (int index = 0; index < validTargets.length; index++) {
                        if (validTargets[index] == cursor) {
                            searching = 0;
                            break;
                        }
                    }
                    if (searching != 0) {
                        cursor++;
                    }
                    if (cursor >= targetSlots[formationIndex].length) {
                        cursor = validTargets[0];
                        break;
                    }
                }
            } else {
                if (Core.isPressed(65600L)) {
                    int index = 0;
                    while (true) {
                        if (targetRows[formationIndex][index] == cursor) {
                            cursor = index;
                            forward: while (true) {
                                cursor++;
                                while (searching != 0) {
                                    if (cursor >= targetRows[formationIndex].length) {
                                        cursor = 0;
                                    }
                                    for (int slot = 0; slot < validTargets.length; slot++) {
                                        if (validTargets[slot] == targetRows[formationIndex][cursor]) {
                                            cursor = targetRows[formationIndex][cursor];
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
                if (Core.isPressed(32784L)) {
                    int index = 0;
                    while (true) {
                        if (targetRows[formationIndex][index] == cursor) {
                            cursor = index;
                            backward: while (true) {
                                cursor--;
                                while (searching != 0) {
                                    if (cursor < 0) {
                                        cursor = targetRows[formationIndex].length - 1;
                                    }
                                    for (int slot = 0; slot < validTargets.length; slot++) {
                                        if (validTargets[slot] == targetRows[formationIndex][cursor]) {
                                            cursor = targetRows[formationIndex][cursor];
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

    public final void render(Graphics target) {
        graphics = target;
        switch (state) {
            case 28:
            case 38:
                drawBackground(true, false);
                break;
            case 100:
                Game.drawLoading(graphics);
                break;
            case 1000:
            case 1001:
                break;
            default:
                drawBackground(true, true);
                break;
        }
        switch (state) {
            case 5:
                switch (targetType) {
                    case 1:
                        if (blinkCounter % 2 == 0) {
                            drawTargetMarker(true, true);
                        }
                        break;
                    case 2:
                        drawTargetMarker(false, true);
                        break;
                    case 4:
                    case 16:
                        drawTargetMarker(false, false);
                        break;
                    case 8:
                        if (blinkCounter % 2 == 0) {
                            drawTargetMarker(true, false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                drawTargets();
                break;
            case 26:
                if (battleIndex != 123) {
                    Game.drawText(graphics, 0, 0, 320, -1, introPages[pageIndex], -1);
                }
                break;
            case 27:
                Game.drawMessage(graphics, 0, -1, 16, -1);
                break;
            case 28:
                graphics.setClip(0, 0, 320, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, barHeight);
                graphics.fillRect(0, 220 - barHeight, 320, barHeight);
                break;
            case 29:
                if (primaryResult) {
                    Game.drawMessage(graphics, 0, -1, 9, -1);
                    break;
                }
                if (secondaryResult) {
                    Game.drawMessage(graphics, 0, -1, 10, -1);
                }
                break;
            case 32:
                if (turnOrder[turnIndex] < 4) {
                    if (memberOffsetX[turnOrder[turnIndex]] == 24) {
                        switch (commands[turnOrder[turnIndex]][0]) {
                            case 1:
                                {
                                    int member = turnOrder[turnIndex];
                                    int bannerStyle;
                                    if (commands[turnOrder[turnIndex]][2] > 32) {
                                        bannerStyle = 14;
                                    } else {
                                        bannerStyle = 13;
                                    }
                                    Game.drawSkillName(graphics, 575 + 2 * commands[turnOrder[turnIndex]][2], bannerStyle);
                                    int posX = 282 + member * 5 - memberOffsetX[member];
                                    int posY = 55 + member * 22 - memberOffsetY[member];
                                    if (commands[turnOrder[turnIndex]][2] > 32) {
                                        spellSprite.drawFrame(graphics, 0, frameCounter % 8, posX, posY);
                                        break;
                                    }
                                    spellSprite.drawFrame(graphics, 1, frameCounter % 9, posX, posY);
                                    break;
                                }
                            case 2:
                                Game.drawItemName(graphics, 346 + 2 * commands[turnOrder[turnIndex]][2], (byte) Game.itemTable[commands[turnOrder[turnIndex]][2]][2]);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                for (int index = 0; index < enemyOrder.length; index++) {
                    if (enemies[enemyOrder[index]][26] != 0) {
                        drawEnemyEffect(enemyOrder[index]);
                    }
                }
                break;
            case 33:
                for (int index = 0; index < 4; index++) {
                    if (turnOrder[turnIndex] == index) {
                        if (hitResult >= 2) {
                            drawMemberPose(turnOrder[turnIndex], 1);
                        } else if (hitResult > 0) {
                            drawMemberPose(turnOrder[turnIndex], 0);
                        } else {
                            drawMemberPose(turnOrder[turnIndex], -1);
                        }
                    }
                    drawMember(index);
                }
                drawBattlers(true, true);
                if (flashState[2] != 0 && flashPhase == 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 34:
                if ((enemies[turnOrder[turnIndex] - 4][24] & ~0x7f) != 0) {
                    int posX = enemies[enemies[turnOrder[turnIndex] - 4][31]][1];
                    int posY = enemies[enemies[turnOrder[turnIndex] - 4][31]][2];
                    int extent = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (enemies[enemies[turnOrder[turnIndex] - 4][31]][0] == (Game.battleData[battleIndex * 15 + (3 + slot * 3)] & 0xff)) {
                            extent = spriteExtent(enemySprites[slot]);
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
                    drawEffect(enemies[turnOrder[turnIndex] - 4][22], posX, posY + lift, hitResult >= 2 ? 1 : 0);
                } else {
                    int posX = 282 + enemies[turnOrder[turnIndex] - 4][31] * 5 - memberOffsetX[enemies[turnOrder[turnIndex] - 4][31]];
                    int posY = 36 + enemies[turnOrder[turnIndex] - 4][31] * 22 - memberOffsetY[enemies[turnOrder[turnIndex] - 4][31]];
                    if (enemies[turnOrder[turnIndex] - 4][22] == 1 || enemies[turnOrder[turnIndex] - 4][22] == 5 || enemies[turnOrder[turnIndex] - 4][22] == 7) {
                        effectSprite.drawX = posX;
                    }
                    if (hitResult >= 2) {
                        drawEffect(enemies[turnOrder[turnIndex] - 4][22], posX, posY, 1);
                    } else if (altAttack) {
                        effectSprite.drawX = -1;
                        drawEffect(10, posX, posY, 0);
                    } else {
                        drawEffect(enemies[turnOrder[turnIndex] - 4][22], posX, posY, 0);
                    }
                    effectSprite.drawX = -1;
                }
                for (int index = 0; index < enemyOrder.length; index++) {
                    if (enemies[enemyOrder[index]][26] == 1) {
                        drawEnemyEffect(enemyOrder[index]);
                    }
                }
                if (flashState[2] != 0 && flashPhase == 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 35:
                if (!skipSpecial && commands[turnOrder[turnIndex]][2] == 55) {
                    drawSpecialAction();
                } else {
                    drawBackground(spellDelay <= 0, spellDelay <= 0);
                }
                drawPartyAction();
                break;
            case 36:
                if (!skipSpecial && enemies[turnOrder[turnIndex] - 4][9] == 71) {
                    drawSpecialAction();
                } else {
                    drawBackground(false, true);
                }
                drawEnemyAction();
                break;
            case 38:
            case 39:
                if (turnOrder[turnIndex] >= 4) {
                    for (int index = 0; index < enemyOrder.length; index++) {
                        if (enemies[enemyOrder[index]][26] == 1) {
                            if (enemies[enemyOrder[index]][30] == 3) {
                                drawEnemyFade(enemyOrder[index]);
                            } else {
                                drawEnemy(enemyOrder[index], false);
                            }
                        }
                    }
                    for (int index = 0; index < enemyOrder.length; index++) {
                        if (enemies[enemyOrder[index]][26] == 1 && enemies[enemyOrder[index]][30] != 3) {
                            drawEnemyEffect(enemyOrder[index]);
                        }
                    }
                    break;
                }
                for (int index = 0; index < enemyOrder.length; index++) {
                    if (enemies[enemyOrder[index]][26] == 1) {
                        drawEnemy(enemyOrder[index], false);
                    }
                }
                for (int index = 0; index < enemyOrder.length; index++) {
                    if (enemies[enemyOrder[index]][26] == 1) {
                        drawEnemyEffect(enemyOrder[index]);
                    }
                }
                break;
            case 40:
                for (int index = 0; index < enemyOrder.length; index++) {
                    if (enemies[enemyOrder[index]][26] == 1 && ((enemies[enemyOrder[index]][24] & 3) == 0 || (Game.battleData[battleIndex * 15] & 0xff) != 3)) {
                        drawEnemyEffect(enemyOrder[index]);
                    }
                }
                if (state == targetIndex) {
                    drawTargets();
                    if (hitResult != 0) {
                        drawMemberStatus(turnOrder[turnIndex]);
                    }
                }
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 320, 220);
        drawOverlay(graphics);
        if (state != 5 && helpText != -1) {
            Game.drawMessage(graphics, 0, -1, helpText, 658100);
        }
    }
}

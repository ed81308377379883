import javax.microedition.lcdui.Graphics;

public final class Renderer extends Game implements Runnable {

    private void fillItemMenus() {
        for (int slot = 0; slot < 86; slot++) {
            if (Game.saveData.items[slot][0] != 0) {
                if (Game.saveData.items[slot][1] != 0 && Game.saveData.items[slot][0] != 4 && Game.saveData.items[slot][0] != 5 && Game.saveData.items[slot][0] != 6) {
                    helpMenu.cellBackgrounds[slot] = 0;
                } else {
                    helpMenu.cellBackgrounds[slot] = 1;
                }
                helpMenu.icons[slot] = Game.charNames[Game.saveData.items[slot][0]][2];
                if (helpMenu.icons[slot] == 255) {
                    helpMenu.icons[slot] = -1;
                }
                helpMenu.cellImages[slot] = DataReader.loadString(346 + 2 * Game.saveData.items[slot][0]);
                helpMenu.secondaryImages[slot] = DataReader.toBytes(new StringBuffer().append("").append(Game.saveData.items[slot][1]).toString());
            } else {
                helpMenu.icons[slot] = -1;
                helpMenu.cellImages[slot] = DataReader.toBytes("");
                helpMenu.secondaryImages[slot] = DataReader.toBytes("");
            }
        }
        helpMenu.visibleRows = 0;
        helpMenu.layoutCells(true);
        helpMenu.circular = false;
        for (int slot = 0; slot < itemIds.length; slot++) {
            if (itemIds[slot] == 0) {
                listMenu.cellImages[slot] = DataReader.toBytes("");
                listMenu.icons[slot] = -1;
            } else {
                listMenu.cellImages[slot] = DataReader.loadString(346 + 2 * itemIds[slot]);
                listMenu.icons[slot] = Game.charNames[itemIds[slot]][2];
            }
        }
        listMenu.visibleRows = 0;
        listMenu.layoutCells(true);
        listMenu.circular = false;
        pendingCount = -1;
    }

    private void handleMenuInput() {
        switch (currentIndex) {
            case 0:
                return;
            case 1:
                {
                    if ((battleState = updateFocused()) == -2) {
                        Renderer self = this;
                        if (activeSlot > maxUnitIndex) {
                            Game.triggerAction(1, 8);
                            selectNextSlot(false);
                            self.targetIndex = 2;
                            actionPlans[activeSlot][0] = -1;
                            // give back the item reserved by the previous command
                            if (lastAction >= 0 && self.damageLog[lastAction] != 0) {
                                Game.saveData.items[Game.findItemIndex(self.damageLog[lastAction])][1]++;
                                self.damageLog[lastAction] = 0;
                            }
                        }
                        return;
                    }
                    int choice = battleState;
                    Renderer self = this;
                    if (choice >= 0) {
                        if (lastChoices[activeSlot][0] != choice) {
                            lastChoices[activeSlot][1] = 0;
                        }
                        lastChoices[activeSlot][0] = choice;
                    }
                    switch (choice) {
                        case 0:
                            setResultFor(2);
                            actionPlans[activeSlot][0] = 0;
                            actionType = 2;
                            delayTicks = 1;
                            self.targetIndex = 5;
                            return;
                        case 1:
                            delayTicks = 1;
                            self.targetIndex = 3;
                            self.fillSkillList();
                            return;
                        case 2:
                            if (Game.saveData.members[activeSlot].weaponSlot == 0) {
                                self.itemIds[0] = 0;
                            } else {
                                self.itemIds[0] = Game.saveData.members[activeSlot].weaponSlot + 7;
                            }
                            if (Game.saveData.members[activeSlot].bodySlot == 0) {
                                self.itemIds[1] = 0;
                            } else {
                                self.itemIds[1] = Game.saveData.members[activeSlot].bodySlot + 48;
                            }
                            if (Game.saveData.members[activeSlot].handSlot == 0) {
                                self.itemIds[2] = 0;
                            } else {
                                self.itemIds[2] = Game.saveData.members[activeSlot].handSlot + 48;
                            }
                            if (Game.saveData.members[activeSlot].headSlot == 0) {
                                self.itemIds[3] = 0;
                            } else {
                                self.itemIds[3] = Game.saveData.members[activeSlot].headSlot + 48;
                            }
                            if (Game.saveData.members[activeSlot].footSlot == 0) {
                                self.itemIds[4] = 0;
                            } else {
                                self.itemIds[4] = Game.saveData.members[activeSlot].footSlot + 48;
                            }
                            delayTicks = 1;
                            self.targetIndex = 4;
                            self.fillItemMenus();
                            return;
                        case 3:
                            selectNextSlot(true);
                            self.targetIndex = 2;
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
                    pendingCount = 576 + 2 * Game.saveData.members[activeSlot].itemSlots[actionMenu.selected / 3][actionMenu.selected % 3];
                    if (selection == -2) {
                        Game.triggerAction(1, 8);
                        targetIndex = 1;
                        pendingCount = -1;
                        return;
                    }
                    if (selection != -1) {
                        int row = selection / 3;
                        int column = selection % 3;
                        if (Game.charRows[Game.saveData.members[activeSlot].itemSlots[row][column]][0] != '\u0001' && Game.saveData.members[activeSlot].skillUses[row] != 0
                                && (Game.saveData.members[activeSlot].status & 0x40) == 0 && Game.saveData.members[activeSlot].itemSlots[row][column] != 0) {
                            Game.triggerAction(1, 1);
                            lastChoices[activeSlot][1] = selection;
                            delayTicks = 1;
                            targetIndex = 5;
                            actionPlans[activeSlot][2] = Game.saveData.members[activeSlot].itemSlots[row][column];
                            actionPlans[activeSlot][0] = 1;
                            setResultFor(actionType = Game.charRows[actionPlans[activeSlot][2]][1]);
                            return;
                        }
                        Game.triggerAction(1, 2);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    int selection;
                    if ((selection = updateFocused()) == -1) {
                        if (activePanel == helpMenu) {
                            pendingCount = 347 + 2 * Game.saveData.items[helpMenu.selected][0];
                        } else {
                            pendingCount = 347 + 2 * itemIds[listMenu.selected];
                        }
                    }
                    if (activePanel == listMenu && listMenu.atLast) {
                        listMenu.ready = false;
                        bringToFront(helpMenu);
                        helpMenu.selected = 0;
                        helpMenu.clampScroll();
                        return;
                    }
                    if (activePanel == helpMenu && helpMenu.atFirst) {
                        helpMenu.ready = false;
                        bringToFront(listMenu);
                        listMenu.selected = itemIds.length - 1;
                        listMenu.clampScroll();
                        return;
                    }
                    if (selection == -2) {
                        Game.triggerAction(1, 8);
                        targetIndex = 1;
                        pendingCount = -1;
                        return;
                    }
                    if (selection != -1) {
                        if (activePanel == helpMenu) {
                            if (Game.saveData.items[selection][0] == 4 || Game.saveData.items[selection][0] == 5 || Game.saveData.items[selection][0] == 6
                                    || Game.saveData.items[selection][1] == 0) {
                                Game.triggerAction(1, 2);
                                return;
                            }
                        } else if (itemIds[listMenu.selected] == 0) {
                            Game.triggerAction(1, 2);
                            return;
                        }
                        Game.triggerAction(1, 1);
                        int itemId;
                        if (helpMenu.ready) {
                            lastChoices[activeSlot][1] = selection;
                            itemId = Game.saveData.items[selection][0];
                            Game.saveData.items[selection][1]--;
                            damageLog[activeSlot] = itemId;
                        } else {
                            lastChoices[activeSlot][1] = selection - 100;
                            itemId = itemIds[selection];
                            damageLog[activeSlot] = 0;
                        }
                        actionPlans[activeSlot][0] = 2;
                        actionPlans[activeSlot][2] = itemId;
                        delayTicks = 1;
                        targetIndex = 5;
                        if (itemId == 1) {
                            actionType = Game.charRows[91][1];
                        } else if (itemId == 2) {
                            actionType = Game.charRows[92][1];
                        } else if (itemId == 3) {
                            actionType = Game.charRows[93][1];
                        } else if (itemId >= 7 && itemId < 48) {
                            actionType = Game.charRows[Game.shortRows[itemId - 7][5]][1];
                            if (Game.shortRows[itemId - 7][5] == 0) {
                                selectNextSlot(true);
                                targetIndex = 2;
                            }
                        } else if (itemId >= 48) {
                            actionType = Game.charRows[Game.flagTable[itemId - 48][3]][1];
                            if (Game.flagTable[itemId - 48][3] == 0) {
                                selectNextSlot(true);
                                targetIndex = 2;
                            }
                        }
                        setResultFor(actionType);
                        return;
                    }
                    break;
                }
            case 5:
                if (DataReader.isPressed(20512L)) {
                    Game.triggerAction(1, 1);
                    if (actionType == 2) {
                        actionPlans[activeSlot][1] = encounterGroups[battleType][activeUnit];
                    } else if (actionType == 16) {
                        actionPlans[activeSlot][1] = activeUnit;
                    } else if (actionType == 4) {
                        actionPlans[activeSlot][1] = activeSlot;
                    }
                    selectNextSlot(true);
                    targetIndex = 2;
                    pendingCount = -1;
                    return;
                }
                if (DataReader.isPressed(8192L)) {
                    Game.triggerAction(1, 8);
                    if (battleState == 1) {
                        targetIndex = 3;
                        return;
                    }
                    if (battleState == 2) {
                        if (damageLog[activeSlot] != 0) {
                            Game.saveData.items[Game.findItemIndex(damageLog[activeSlot])][1]++;
                            damageLog[activeSlot] = 0;
                        }
                        targetIndex = 4;
                        return;
                    }
                    targetIndex = 1;
                    return;
                }
                if (actionType == 2) {
                    moveTargetCursor();
                    return;
                }
                if (actionType == 16) {
                    if (DataReader.isPressed(131076L)) {
                        if (activeUnit > 0) {
                            activeUnit--;
                        } else {
                            activeUnit = 3;
                        }
                        Game.triggerAction(1, 0);
                        return;
                    }
                    if (DataReader.isPressed(262400L)) {
                        if (activeUnit < 3) {
                            activeUnit++;
                        } else {
                            activeUnit = 0;
                        }
                        Game.triggerAction(1, 0);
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
                    if (eventCount < introFrames.length - 1) {
                        eventCount++;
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
        int cursor = activeUnit;
        int searching = 1;
        search: {
            if (DataReader.isPressed(131076L)) {
                cursor--;
                while (searching != 0) {
                    for (int index = 0; index < availableIds.length; index++) {
                        if (availableIds[index] == cursor) {
                            searching = 0;
                            break;
                        }
                    }
                    if (searching != 0) {
                        cursor--;
                    }
                    if (cursor < 0) {
                        cursor = availableIds[availableIds.length - 1];
                        break;
                    }
                }
            } else if (DataReader.isPressed(262400L)) {
                cursor++;
                while (searching != 0) {
                    for (int index = 0; index < availableIds.length; index++) {
                        if (availableIds[index] == cursor) {
                            searching = 0;
                            break;
                        }
                    }
                    if (searching != 0) {
                        cursor++;
                    }
                    if (cursor >= encounterGroups[battleType].length) {
                        cursor = availableIds[0];
                        break;
                    }
                }
            } else {
                if (DataReader.isPressed(65600L)) {
                    int index = 0;
                    while (true) {
                        if (encounterWeights[battleType][index] == cursor) {
                            cursor = index;
                            forward: while (true) {
                                cursor++;
                                while (searching != 0) {
                                    if (cursor >= encounterWeights[battleType].length) {
                                        cursor = 0;
                                    }
                                    for (int slot = 0; slot < availableIds.length; slot++) {
                                        if (availableIds[slot] == encounterWeights[battleType][cursor]) {
                                            cursor = encounterWeights[battleType][cursor];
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
                        if (encounterWeights[battleType][index] == cursor) {
                            cursor = index;
                            backward: while (true) {
                                cursor--;
                                while (searching != 0) {
                                    if (cursor < 0) {
                                        cursor = encounterWeights[battleType].length - 1;
                                    }
                                    for (int slot = 0; slot < availableIds.length; slot++) {
                                        if (availableIds[slot] == encounterWeights[battleType][cursor]) {
                                            cursor = encounterWeights[battleType][cursor];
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
        if (activeUnit != cursor) {
            Game.triggerAction(1, 0);
        }
        activeUnit = cursor;
    }

    public final void paint(Graphics target) {
        canvasGraphics = target;
        switch (currentIndex) {
            case 28:
            case 38:
                drawScene(true, false);
                break;
            case 100:
                Game.drawInfo(canvasGraphics);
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
                switch (actionType) {
                    case 1:
                        if (frameCounter % 2 == 0) {
                            drawShadows(true, true);
                        }
                        break;
                    case 2:
                        drawShadows(false, true);
                        break;
                    case 4:
                    case 16:
                        drawShadows(false, false);
                        break;
                    case 8:
                        if (frameCounter % 2 == 0) {
                            drawShadows(true, false);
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
                if (battleStep != 123) {
                    Game.drawText(canvasGraphics, 0, 0, 320, -1, introFrames[eventCount], -1);
                }
                break;
            case 27:
                Game.drawPartyRow(canvasGraphics, 0, -1, 16, -1);
                break;
            case 28:
                canvasGraphics.setClip(0, 0, 320, 220);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 320, borderHeight);
                canvasGraphics.fillRect(0, 220 - borderHeight, 320, borderHeight);
                break;
            case 29:
                if (heroesSkipped) {
                    Game.drawPartyRow(canvasGraphics, 0, -1, 9, -1);
                    break;
                }
                if (autoMode) {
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
                                        cursorSprite2.drawSprite(canvasGraphics, 0, animFrame2 % 8, posX, posY);
                                        break;
                                    }
                                    cursorSprite2.drawSprite(canvasGraphics, 1, animFrame2 % 9, posX, posY);
                                    break;
                                }
                            case 2:
                                Game.drawTitled(canvasGraphics, 346 + 2 * actionPlans[actionQueue[actionIndex]][2], (byte) Game.charNames[actionPlans[actionQueue[actionIndex]][2]][2]);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] != 0) {
                        drawUnitStatus(unitIndices[index]);
                    }
                }
                break;
            case 33:
                for (int index = 0; index < 4; index++) {
                    if (actionQueue[actionIndex] == index) {
                        if (pendingDelay >= 2) {
                            drawSelection(actionQueue[actionIndex], 1);
                        } else if (pendingDelay > 0) {
                            drawSelection(actionQueue[actionIndex], 0);
                        } else {
                            drawSelection(actionQueue[actionIndex], -1);
                        }
                    }
                    drawSoldier(index);
                }
                drawIcons(true, true);
                if (attackResult[2] != 0 && baseY == 3) {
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
                        if (unitStats[unitStats[actionQueue[actionIndex] - 4][31]][0] == (Game.glyphBytes[battleStep * 15 + (3 + slot * 3)] & 0xff)) {
                            extent = rangeOf(slots[slot]);
                            posX += slots[slot].frameWidth(0) / 2;
                            posY += slots[slot].frameHeight(0) / 2;
                            break;
                        }
                    }
                    int lift;
                    if (extent < 15) {
                        lift = 0;
                    } else {
                        lift = extent / 3 << 1;
                    }
                    drawMarker(unitStats[actionQueue[actionIndex] - 4][22], posX, posY + lift, pendingDelay >= 2 ? 1 : 0);
                } else {
                    int posX = 282 + unitStats[actionQueue[actionIndex] - 4][31] * 5 - slotOffsetX[unitStats[actionQueue[actionIndex] - 4][31]];
                    int posY = 36 + unitStats[actionQueue[actionIndex] - 4][31] * 22 - slotOffsetY[unitStats[actionQueue[actionIndex] - 4][31]];
                    if (unitStats[actionQueue[actionIndex] - 4][22] == 1 || unitStats[actionQueue[actionIndex] - 4][22] == 5 || unitStats[actionQueue[actionIndex] - 4][22] == 7) {
                        currentEntity.offset = posX;
                    }
                    if (pendingDelay >= 2) {
                        drawMarker(unitStats[actionQueue[actionIndex] - 4][22], posX, posY, 1);
                    } else if (autoBattle) {
                        currentEntity.offset = -1;
                        drawMarker(10, posX, posY, 0);
                    } else {
                        drawMarker(unitStats[actionQueue[actionIndex] - 4][22], posX, posY, 0);
                    }
                    currentEntity.offset = -1;
                }
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] == 1) {
                        drawUnitStatus(unitIndices[index]);
                    }
                }
                if (attackResult[2] != 0 && baseY == 3) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 35:
                if (!needsRedraw && actionPlans[actionQueue[actionIndex]][2] == 55) {
                    drawScrollingBackground();
                } else {
                    drawScene(animFrame <= 0, animFrame <= 0);
                }
                drawFrame();
                break;
            case 36:
                if (!needsRedraw && unitStats[actionQueue[actionIndex] - 4][9] == 71) {
                    drawScrollingBackground();
                } else {
                    drawScene(false, true);
                }
                drawSkillEffect();
                break;
            case 38:
            case 39:
                if (actionQueue[actionIndex] >= 4) {
                    for (int index = 0; index < unitIndices.length; index++) {
                        if (unitStats[unitIndices[index]][26] == 1) {
                            if (unitStats[unitIndices[index]][30] == 3) {
                                drawUnitSprite(unitIndices[index]);
                            } else {
                                drawUnit(unitIndices[index], false);
                            }
                        }
                    }
                    for (int index = 0; index < unitIndices.length; index++) {
                        if (unitStats[unitIndices[index]][26] == 1 && unitStats[unitIndices[index]][30] != 3) {
                            drawUnitStatus(unitIndices[index]);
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
                        drawUnitStatus(unitIndices[index]);
                    }
                }
                break;
            case 40:
                for (int index = 0; index < unitIndices.length; index++) {
                    if (unitStats[unitIndices[index]][26] == 1 && ((unitStats[unitIndices[index]][24] & 3) == 0 || (Game.glyphBytes[battleStep * 15] & 0xff) != 3)) {
                        drawUnitStatus(unitIndices[index]);
                    }
                }
                if (currentIndex == targetIndex) {
                    drawValueTexts();
                    if (pendingDelay != 0) {
                        drawCountLabel(actionQueue[actionIndex]);
                    }
                }
                break;
            default:
                break;
        }
        canvasGraphics.setClip(0, 0, 320, 220);
        paintPanels(canvasGraphics);
        if (currentIndex != 5 && pendingCount != -1) {
            Game.drawPartyRow(canvasGraphics, 0, -1, pendingCount, 658100);
        }
    }
}

import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends Game
{
    // memberIcons: Sprite frame for each party member

    // slotPositions: Screen position of each party member's sprite

    /**
     * redrawAll: Shared across instances: update code sets it, and each paint layout clears it
     * after its one-shot redraw.
     */

    private void initPanel() {
        DataReader.open("c", Game.slotTable);
        // The sprite is loaded between opening and closing database "c".
        this.mainFont = Game.getEntity(70, 14, 15);
        DataReader.close();
    }

    private int updateState(int choice, int shopType, int pickIdx) {
        // Flag (0,7) is raised at most every 10th frame and only in states 1, 2, 10 and 11. It is
        // never raised once (0,7) or (0,19) is set, and state 8 sets (0,19).
        if (this.dialogVisible && (choice == 1 || choice == 2 || choice == 10 || choice == 11) && DataReader.frameCounter % 10 == 0 && !Game.isActionReady(0, 7) && !Game.isActionReady(0, 19))
            Game.triggerAction(0, 7);
        // While bannerHeight is nonzero, no state logic or input runs; each call only takes one
        // tick off. The state-12 cleanup and the delay timer below still run.
        if (this.bannerHeight == 0) {
            switch (choice) {
                case 0: {
                    Game.enableGroup(0);
                    this.highlightIndex = 1;
                    updateMemberIcons(0);
                    this.actionPhase = 0;
                    // The panels are built on the first entry only, and state 0 must run before
                    // any state that polls hintPanel.
                    if (this.hintPanel == null)
                        initPanels();
                    if (shopType == 0) {
                        Game.setHudBadges(149, 91);
                        choice = 1;
                        this.bannerWidth = 0;
                        this.bannerY = 16;
                        // Both panel images are replaced together; updateHintPanel below uses the
                        // new pair.
                        this.hintPanel.cellImages = new byte[][]{DataReader.loadString(90), DataReader.loadString(91)};
                    } else {
                        Game.openMinigame(10);
                        this.playerFrames = listActiveMembers();
                        choice = 10;
                        if (this.playerFrames != null) {
                            Game.setHudBadges(149, 91);
                            this.bannerY = 21;
                        } else {
                            Game.setHudBadges(-1, 91);
                            this.bannerY = 20;
                        }
                        this.hintPanel.cellImages = new byte[][]{DataReader.loadString(38), DataReader.loadString(39)};
                    }
                    updateHintPanel();
                    this.hintPanel.selected = 0;
                    this.hintPanel.visibleRows = 0;
                    this.hintPanel.layout();
                    this.hintPanel.ready = true;
                    break;
                }
                case 1: {
                    this.hintPanel.handleInput();
                    if (DataReader.isPressed(8192L)) {
                        Game.triggerAction(1, 8);
                        choice = 12;
                        leaveShop();
                        break;
                    }
                    if (DataReader.isPressed(20512L)) {
                        if (this.hintPanel.selected == 0) {
                            // Only the gold check happens here. For shopType 0 the gold is taken
                            // after the second confirmation in state 2; otherwise state 11 takes a
                            // cost each time it revives a member.
                            if (Game.saveData.gold >= Game.cellTable[pickIdx][shopType]) {
                                this.boxHeight = 0;
                                if (shopType == 0) {
                                    Game.triggerAction(1, 1);
                                    this.bannerY = 17;
                                    // The text swaps to chunks 38/39 for the confirmation step;
                                    // state 2 restores 90/91 when it backs out.
                                    this.hintPanel.cellImages[0] = DataReader.loadString(38);
                                    this.hintPanel.cellImages[1] = DataReader.loadString(39);
                                    Game.setHudBadges(149, 150);
                                    return 2;
                                }
                                Game.setHudBadges(-2, -2);
                                this.bannerY = 22;
                                // State 11 increments animTick on every call, so it starts from 0
                                // here.
                                PartyScreen.animTick = 0;
                                choice = 11;
                                break;
                            }
                            // Not enough gold: the delay shows box 70 for ten calls before falling
                            // back to bannerY.
                            Game.triggerAction(1, 2);
                            this.bannerX = 10;
                            this.bannerWidth = 10;
                            if (shopType == 0) {
                                this.bannerY = 16;
                                break;
                            }
                            this.bannerY = 17;
                            break;
                        }
                        Game.triggerAction(1, 1);
                        choice = 12;
                        leaveShop();
                        break;
                    }
                    break;
                }
                case 2: {
                    this.hintPanel.handleInput();
                    if (DataReader.isPressed(8192L)) {
                        Game.triggerAction(1, 8);
                        this.bannerY = 16;
                        choice = 1;
                        Game.setHudBadges(149, 91);
                        this.hintPanel.cellImages[0] = DataReader.loadString(90);
                        this.hintPanel.cellImages[1] = DataReader.loadString(91);
                        break;
                    }
                    if (DataReader.isPressed(20512L)) {
                        Game.triggerAction(1, 1);
                        if (this.hintPanel.selected == 0) {
                            // Gold is checked again on the second confirmation, and only then
                            // deducted. Getting past state 1 does not guarantee the purchase goes
                            // through.
                            if (Game.saveData.gold >= Game.cellTable[pickIdx][shopType]) {
                                redrawAll = true;
                                this.bannerY = 18;
                                Game.saveData.gold -= Game.cellTable[pickIdx][shopType];
                                // redrawAll asks the painter for one full redraw of the static
                                // parts after the party has changed.
                                recoverParty(0);
                                Game.setHudBadges(-1, -1);
                                choice = 8;
                                break;
                            }
                            this.bannerX = 10;
                            this.bannerWidth = 10;
                            this.bannerY = 16;
                            break;
                        }
                        Game.setHudBadges(149, 91);
                        this.bannerY = 16;
                        this.hintPanel.cellImages[0] = DataReader.loadString(90);
                        this.hintPanel.cellImages[1] = DataReader.loadString(91);
                        choice = 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    Game.setHudBadges(149, 150);
                    Game.showShop = this.rowIndex;
                    Game.ensureMenu();
                    Game.battleMode = false;
                    Game.battleWide = false;
                    // Only the first entry is passed false as the last argument; entries are
                    // numbered from 1.
                    for (int i = 0; i < 3; i++)
                        Game.setPartyMember(Game.playerSlots[i], i + 1, (i != 0));
                    Game.setIcon(DataReader.loadString(83));
                    Game.pushMessage(DataReader.loadString(84), false);
                    Game.layoutMenu();
                    Game.selectSlot(Game.showShop);
                    choice = 4;
                    break;
                }
                case 4: {
                    switch (Game.getSelectedId()) {
                        // -2 backs out: the party snapshot is dropped and the menu leaves through
                        // state 12.
                        case -2: {
                            Game.triggerAction(1, 8);
                            Game.playerSlots = null;
                            choice = 12;
                            leaveShop();
                            break;
                        }
                        // -1 means nothing was chosen yet; the highlighted row is tracked so that
                        // rebuilding the list in state 3 restores it.
                        case -1: {
                            Game.showShop = Game.getSelected();
                            break;
                        }
                        default: {
                            this.rowIndex = Game.showShop;
                            Game.triggerAction(1, 1);
                            choice = 5;
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    Game.refreshPlayerSlot(Game.saveData);
                    Game.ensureMenu();
                    Game.battleMode = true;
                    Game.battleWide = false;
                    Game.setPartyMember(Game.saveData, -1, false);
                    Game.setIcon(DataReader.loadString(83));
                    // The label is followed by the slot number counted from 1, so slot 0 appears
                    // as 1.
                    Game.pushMessage(DataReader.toBytes(new StringBuffer().append(Game.getString(85)).append(" ").append(1 + this.rowIndex).toString()), false);
                    Game.pushMessage(DataReader.loadString(86), true);
                    // Row 87 is offered only when the chosen slot's first member has a nonzero
                    // maxHp.
                    if (Game.playerSlots[this.rowIndex].members[0].maxHp != 0)
                        Game.pushMessage(DataReader.loadString(87), true);
                    Game.layoutMenu();
                    Game.selectSlot(0);
                    // Row 1 is preselected because choosing row 0 in state 6 commits the party to
                    // the slot.
                    Game.settingsMenu.selected = (Game.showShop = 1);
                    choice = 6;
                    break;
                }
                case 6: {
                    switch (Game.settingsMenu.handleInput()) {
                        case -2: {
                            Game.triggerAction(1, 8);
                            choice = 3;
                            break;
                        }
                        case -1: {
                            break;
                        }
                        default: {
                            // The chosen row is also recorded in showShop. Row 0 commits through
                            // state 20, and any other row returns to the slot list.
                            if ((Game.showShop = Game.settingsMenu.selected) == 0) {
                                Game.triggerAction(1, 1);
                                choice = 20;
                                Game.setHudBadges(-2, -2);
                                break;
                            }
                            Game.triggerAction(1, 8);
                            choice = 3;
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    if (DataReader.isPressed(8192L)) {
                        Game.triggerAction(1, 1);
                        choice = 3;
                        break;
                    }
                    break;
                }
                case 8: {
                    Game.setHudBadges(-1, -1);
                    this.boxHeight = 0;
                    this.rowIndex = Game.activeMember;
                    // The snapshot is rebuilt from partyAt for slots 0 to 2 each time the recovery
                    // finishes.
                    Game.playerSlots = new PartySet[3];
                    for (int i = 0; i < Game.playerSlots.length; i++)
                        Game.playerSlots[i] = Game.loadSaveData(i);
                    Game.triggerAction(0, 19);
                    // No break here: state 8 resets boxHeight and falls into state 9 on the same
                    // call, so the first increment happens right away. Reaching 29 takes 29 calls
                    // before state 3.
                    choice = 9;
                }
                // fall through
                case 9: {
                    // Only the waiting states count frames; stop waiting after 28
                    this.boxHeight++;
                    if (this.boxHeight > 28)
                        choice = 3;
                    break;
                }
                case 10: {
                    if (this.playerFrames != null) {
                        this.bannerY = 21;
                        if (DataReader.isPressed(8192L)) {
                            Game.triggerAction(1, 8);
                            choice = 12;
                            leaveShop();
                            break;
                        }
                        if (DataReader.isPressed(20512L)) {
                            Game.triggerAction(1, 1);
                            this.bannerY = 17;
                            choice = 1;
                            break;
                        }
                        // Moving past either end wraps around: with 3 entries, stepping back from
                        // 0 goes to 2 and stepping forward from 2 goes to 0.
                        if (DataReader.isPressed(131076L) || DataReader.isPressed(32784L)) {
                            Game.triggerAction(1, 0);
                            if (Game.selectedIndex > 0) {
                                Game.selectedIndex--;
                                break;
                            }
                            Game.selectedIndex = this.playerFrames.length - 1;
                            break;
                        }
                        if (DataReader.isPressed(262400L) || DataReader.isPressed(65600L)) {
                            Game.triggerAction(1, 0);
                            if (Game.selectedIndex < this.playerFrames.length - 1) {
                                Game.selectedIndex++;
                                break;
                            }
                            Game.selectedIndex = 0;
                            break;
                        }
                        if (DataReader.isPressed(65600L)) {
                            Game.triggerAction(1, 0);
                            Game.selectedIndex = 0;
                            break;
                        }
                        if (DataReader.isPressed(32784L)) {
                            Game.triggerAction(1, 0);
                            Game.selectedIndex = this.playerFrames.length - 1;
                            break;
                        }
                        break;
                    }
                    this.bannerY = 20;
                    if (DataReader.isPressed(8192L)) {
                        Game.triggerAction(1, 1);
                        choice = 12;
                        leaveShop();
                        break;
                    }
                    break;
                }
                case 11: {
                    redrawAll = true;
                    PartyScreen.animTick++;
                    if (Game.minigame.checkHit(1, PartyScreen.animTick)) {
                        int index = this.playerFrames[Game.selectedIndex];
                        BattleMenu self = this;
                        boolean done;
                        // Only a member with bit 0x1 is changed: all flags are cleared and hp is
                        // set to exactly 1. Nothing happens to the member otherwise.
                        if ((Game.saveData.members[index].status & 0x1) != 0) {
                            Game.saveData.members[index].status = 0;
                            Game.saveData.members[index].hp = 1;
                            Game.saveData.gold -= Game.cellTable[self.delayFrames][self.charSpeed];
                            done = true;
                        } else
                            done = false;
                        if (done) {
                            // The list shrinks after a revive, so memberIndex is pulled back to
                            // the new last entry, e.g. index 2 in a list that drops to 2 entries
                            // becomes 1. When the list becomes null, the index is left as it is
                            // and state 10 uses only the null branch.
                            this.playerFrames = listActiveMembers();
                            if (this.playerFrames != null && Game.selectedIndex >= this.playerFrames.length)
                                Game.selectedIndex = this.playerFrames.length - 1;
                            updateMemberIcons(0);
                            redrawAll = true;
                            choice = 10;
                            if (this.playerFrames == null)
                                Game.setHudBadges(-1, 91);
                            else
                                Game.setHudBadges(149, 91);
                        }
                    }
                    break;
                }
                case 20: {
                    Game.saveSlot(Game.saveData, this.rowIndex);
                    // This stores the Game.saveData reference itself in the slot, not a copy, so
                    // later changes to Game.saveData also show up there.
                    Game.playerSlots[this.rowIndex] = Game.saveData;
                    choice = 7;
                    Game.setHudBadges(-1, 150);
                    break;
                }
            }
        } else
            this.bannerHeight--;
        // This is checked after the switch, so the cleanup runs on the same call that enters state
        // 12. It also runs while the cooldown is counting down.
        if (choice == 12) {
            Game.enableGroup(0);
            this.mainFont = null;
        }
        // While bannerWidth is positive, bannerX keeps the value set with it and the timer
        // counts down; once it reaches zero, bannerX follows bannerY on every call. Setting
        // both to 10 holds the value 10 for ten calls, counting the setting call, and the eleventh
        // call switches to bannerY.
        if (this.bannerWidth <= 0)
            this.bannerX = this.bannerY;
        else
            this.bannerWidth--;
        return choice;
    }

    /**
     * mode 0 adds 1000 hp and 10 to each of the 8 values, mode 1 adds 30 hp, mode 2 adds 60 hp,
     * and mode 3 adds 999 hp plus 10 to each value. Every result is clamped to its max, e.g. hp 40
     * of 120 gives 70 under mode 1 and 120 under mode 0. Members with flag bit 0x1 are skipped.
     */
    private static void recoverParty(int mode) {
        int total = 1000;
        int stat = 10;
        if (mode == 1) {
            total = 30;
            stat = 0;
        }
        if (mode == 2) {
            total = 60;
            stat = 0;
        }
        if (mode == 3)
            total = 999;
        for (int i = 0; i < 4; i++) {
            if ((Game.saveData.members[i].status & 0x1) == 0) {
                for (int s = 0; s < 8; s++) {
                    Game.saveData.members[i].skillUses[s] += stat;
                    if (Game.saveData.members[i].skillUses[s] > Game.saveData.members[i].skillMaxUses[s])
                        Game.saveData.members[i].skillUses[s] = Game.saveData.members[i].skillMaxUses[s];
                }
                Game.saveData.members[i].hp += total;
                if (Game.saveData.members[i].hp > Game.saveData.members[i].maxHp)
                    Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
            }
        }
    }

    /**
     * Returns the indices of members whose flag bit 0x1 is set, in member order: bits on members 1
     * and 3 give {1, 3}. Returns null rather than an empty array when none match, so callers test
     * for null.
     */
    private static int[] listActiveMembers() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            if ((Game.saveData.members[i].status & 0x1) != 0)
                n++;
        }
        if (n == 0)
            return null;
        // The second pass fills the array sized by the first, so both passes must use the same
        // test.
        int[] idx = new int[n];
        n = 0;
        for (int j = 0; j < 4; j++) {
            if ((Game.saveData.members[j].status & 0x1) != 0) {
                idx[n] = j;
                n++;
            }
        }
        return idx;
    }

    /**
     * scriptStep picks the layout, and each layout draws only while delayTicks equals
     * scriptStep. The top frame and status box are drawn after every layout so they stay on top.
     */
    private void drawSpellShop(Graphics g) {
        // Counts drawn icons so each one takes the next row, 11 pixels below the last one,
        // starting at y 74.
        int k1 = 0;
        // Forces a single drawScreen, then clears the request. State 0 redraws the scene every
        // frame anyway.
        if (Game.dirty) {
            drawScreen(g);
            Game.dirty = false;
        }
        switch (scriptStep) {
            case 0:
                drawScreen(g);
                break;

            case 1:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        g.setColor(0);
                        g.fillRect(0, 116, 320, 57);
                        Game.drawFrame(g, 240, 82, 80, 91);
                        if (charSpeed == 3 || charSpeed == 4)
                            Game.drawBevelBox(g, 0, 172, 320, 32, 0xA0AB4);
                        else
                            Game.drawBevelBox(g, 0, 172, 320, 32, 0xA0AB4);
                        g.setColor(0);
                        g.fillRect(59, 41, 86, 75);
                        // The sprite area is blacked out first because sprites are drawn over the
                        // previous frame.
                        for (int i = 0; i < 4; i++) {
                            Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                        }
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                }
                break;

            case 2:
                if (delayTicks == scriptStep) {
                    Game.fillFrame(g, 240, 82, 80, 91);
                    drawStatusBox(g);
                    Game.drawRect(g, 88, 245, 92, 6);
                    Game.drawRect(g, 89, 245, 114, 6);
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    }
                    if (charSpeed < 2)
                        drawComparisonMarks(g, Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]);
                    Game.drawText(g, "" + destY, 315, 103, 10);
                    Game.drawText(g, "" + Game.countItems(Game.mapLayers[this.charSpeed][this.delayFrames][audioHandler.selected]), 315, 125, 10);
                    drawBottomBar(g, 347 + 2 * Game.mapLayers[this.charSpeed][this.delayFrames][audioHandler.selected]);
                }
                break;

            case 3:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.fillFrame(g, 0, 116, 241, 57);
                        Game.drawRect(g, 88, 245, 92, 6);
                        Game.drawText(g, "" + destY, 315, 103, 10);
                        Game.drawRect(g, 89, 245, 114, 6);
                        Game.drawText(g, "" + Game.countItems(Game.mapLayers[this.charSpeed][this.delayFrames][audioHandler.selected]), 315, 125, 10);
                        drawBottomBar(g, 347 + 2 * Game.mapLayers[this.charSpeed][this.delayFrames][audioHandler.selected]);
                        redrawAll = false;
                    }
                    drawBetInfo(g, true, Game.mapLayers[this.charSpeed][this.delayFrames][audioHandler.selected]);
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++)
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    if (charSpeed < 2) {
                        drawComparisonMarks(g, Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]);
                    }
                }
                break;

            case 4:
                if (delayTicks == scriptStep) {
                    g.setColor(0);
                    g.fillRect(240, 82, 80, 91);
                    if (redrawAll) {
                        drawStatusBox(g);
                        redrawAll = false;
                    }
                    paintPanels(g, true);
                    drawBottomBar(g, 347 + 2 * Game.saveData.items[this.bottomPanel.selected][0]);
                }
                break;

            case 5:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        g.setColor(0);
                        g.fillRect(0, 116, 320, 57);
                        drawSidePanels(g);
                        Game.drawRect(g, 88, 245, 92, 6);
                        Game.drawText(g, "" + Game.saveData.items[this.bottomPanel.selected][1], 315, 103, 10);
                        Game.drawRect(g, 89, 245, 114, 6);
                        Game.drawText(g, "" + Game.countItems(Game.saveData.items[this.bottomPanel.selected][0]), 315, 125, 10);
                        drawBottomBar(g, 347 + 2 * Game.saveData.items[this.bottomPanel.selected][0]);
                        redrawAll = false;
                    }
                    paintPanels(g, true);
                    drawBetInfo(g, false, Game.saveData.items[this.bottomPanel.selected][0]);
                }
                break;

            case 6:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.drawFrame(g, 240, 71, 80, 102);
                        if (charSpeed == 3 || charSpeed == 4)
                            Game.drawBevelBox(g, 0, 172, 320, 32, 0xA0AB4);
                        else
                            Game.drawBevelBox(g, 0, 172, 320, 32, 0xA0AB4);
                        g.setColor(0);
                        g.fillRect(59, 41, 86, 75);
                        for (int i = 0; i < 4; i++) {
                            Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                        }
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                }
                break;

            case 7:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.drawFrame(g, 240, 71, 80, 102);
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    drawStatusBox(g);
                    for (int i = 0; i < 4; i++)
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    Game.fillFrame(g, 240, 71, 80, 102);
                    // Bits 0-5 of field 9 select icons 26-31, and bits 8-13 select icons 32-37,
                    // checked as pairs in that interleaved order. With bits 0 and 8 set, icon 26
                    // is drawn at y 74 and icon 32 at y 85.
                    for (int i = 0; i < 6; i++) {
                        if ((Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][9] & 1 << i) != 0) {
                            Game.drawRect(g, i + 26, 280, 74 + k1 * 11, 17);
                            k1++;
                        }
                        if ((Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][9] & 0x100 << i) != 0) {
                            Game.drawRect(g, i + 26 + 6, 280, 74 + k1 * 11, 17);
                            k1++;
                        }
                    }
                    drawBottomBar(g, 576 + 2 * Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]);
                }
                break;

            case 8:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.fillFrame(g, 240, 71, 80, 102);
                        for (int i = 0; i < 6; i++) {
                            if ((Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][9] & 1 << i) != 0) {
                                Game.drawRect(g, i + 26, 280, 74 + k1 * 11, 17);
                                k1++;
                            }
                            if ((Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][9] & 0x100 << i) != 0) {
                                Game.drawRect(g, i + 26 + 6, 280, 74 + k1 * 11, 17);
                                k1++;
                            }
                        }
                        drawStatusBox(g);
                        drawBottomBar(g, 576 + 2 * Game.mapLayers[this.charSpeed][this.delayFrames][audioHandler.selected]);
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        Game.entities[Game.saveData.members[i].spriteIndex].drawSprite(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    }
                    // The pointer is drawn last so it sits over the member sprite in slot
                    // Game.selectedSlot.
                    Game.cursorSprite.draw(g, 0, slotPositions[Game.selectedSlot][0] - 12, slotPositions[Game.selectedSlot][1] + 5);
                }
                break;
        }
        Game.drawFrame(g, 0, 0, 320, 21);
        // The box id is 60 plus bannerX. During a shortage delay that is 70; otherwise it is
        // 60 plus bannerY, e.g. 76 for bannerY 16.
        Game.drawRect(g, 60 + this.bannerX, 5, 10, 6);
    }
}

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
        Engine.readDatabase("c", Game.resourceId);
        // The sprite is loaded between opening and closing database "c".
        this.mainFont = Game.loadSprite(70, 14, 15);
        Engine.closeDatabase();
    }

    private int updateState(int choice, int shopType, int pickIdx) {
        // Flag (0,7) is raised at most every 10th frame and only in states 1, 2, 10 and 11. It is
        // never raised once (0,7) or (0,19) is set, and state 8 sets (0,19).
        if (this.dialogVisible && (choice == 1 || choice == 2 || choice == 10 || choice == 11) && Engine.frameCounter % 10 == 0 && !Game.hasFlag(0, 7) && !Game.hasFlag(0, 19))
            Game.setFlag(0, 7);
        // While bannerHeight is nonzero, no state logic or input runs; each call only takes one
        // tick off. The state-12 cleanup and the delay timer below still run.
        if (this.bannerHeight == 0) {
            switch (choice) {
                case 0: {
                    Game.setScene(0);
                    this.highlightIndex = 1;
                    updateMemberIcons(0);
                    this.actionPhase = 0;
                    // The panels are built on the first entry only, and state 0 must run before
                    // any state that polls hintPanel.
                    if (this.hintPanel == null)
                        initPanels();
                    if (shopType == 0) {
                        Game.playSound(149, 91);
                        choice = 1;
                        this.bannerWidth = 0;
                        this.bannerY = 16;
                        // Both panel images are replaced together; updateHintPanel below uses the
                        // new pair.
                        this.hintPanel.images = new byte[][]{Engine.readChunk(90), Engine.readChunk(91)};
                    } else {
                        Game.playSound(10);
                        this.playerFrames = listActiveMembers();
                        choice = 10;
                        if (this.playerFrames != null) {
                            Game.playSound(149, 91);
                            this.bannerY = 21;
                        } else {
                            Game.playSound(-1, 91);
                            this.bannerY = 20;
                        }
                        this.hintPanel.images = new byte[][]{Engine.readChunk(38), Engine.readChunk(39)};
                    }
                    updateHintPanel();
                    this.hintPanel.selected = 0;
                    this.hintPanel.scroll = 0;
                    this.hintPanel.setActive(true);
                    this.hintPanel.visible = true;
                    break;
                }
                case 1: {
                    this.hintPanel.poll();
                    if (Engine.pressed(8192L)) {
                        Game.setFlag(1, 8);
                        choice = 12;
                        leaveShop();
                        break;
                    }
                    if (Engine.pressed(20512L)) {
                        if (this.hintPanel.selected == 0) {
                            // Only the gold check happens here. For shopType 0 the gold is taken
                            // after the second confirmation in state 2; otherwise state 11 takes a
                            // cost each time it revives a member.
                            if (Game.party.gold >= Game.costs[pickIdx][shopType]) {
                                this.boxHeight = 0;
                                if (shopType == 0) {
                                    Game.setFlag(1, 1);
                                    this.bannerY = 17;
                                    // The text swaps to chunks 38/39 for the confirmation step;
                                    // state 2 restores 90/91 when it backs out.
                                    this.hintPanel.images[0] = Engine.readChunk(38);
                                    this.hintPanel.images[1] = Engine.readChunk(39);
                                    Game.playSound(149, 150);
                                    return 2;
                                }
                                Game.playSound(-2, -2);
                                this.bannerY = 22;
                                // State 11 increments animTick on every call, so it starts from 0
                                // here.
                                PartyScreen.animTick = 0;
                                choice = 11;
                                break;
                            }
                            // Not enough gold: the delay shows box 70 for ten calls before falling
                            // back to bannerY.
                            Game.setFlag(1, 2);
                            this.bannerX = 10;
                            this.bannerWidth = 10;
                            if (shopType == 0) {
                                this.bannerY = 16;
                                break;
                            }
                            this.bannerY = 17;
                            break;
                        }
                        Game.setFlag(1, 1);
                        choice = 12;
                        leaveShop();
                        break;
                    }
                    break;
                }
                case 2: {
                    this.hintPanel.poll();
                    if (Engine.pressed(8192L)) {
                        Game.setFlag(1, 8);
                        this.bannerY = 16;
                        choice = 1;
                        Game.playSound(149, 91);
                        this.hintPanel.images[0] = Engine.readChunk(90);
                        this.hintPanel.images[1] = Engine.readChunk(91);
                        break;
                    }
                    if (Engine.pressed(20512L)) {
                        Game.setFlag(1, 1);
                        if (this.hintPanel.selected == 0) {
                            // Gold is checked again on the second confirmation, and only then
                            // deducted. Getting past state 1 does not guarantee the purchase goes
                            // through.
                            if (Game.party.gold >= Game.costs[pickIdx][shopType]) {
                                redrawAll = true;
                                this.bannerY = 18;
                                Game.party.gold -= Game.costs[pickIdx][shopType];
                                // redrawAll asks the painter for one full redraw of the static
                                // parts after the party has changed.
                                recoverParty(0);
                                Game.playSound(-1, -1);
                                choice = 8;
                                break;
                            }
                            this.bannerX = 10;
                            this.bannerWidth = 10;
                            this.bannerY = 16;
                            break;
                        }
                        Game.playSound(149, 91);
                        this.bannerY = 16;
                        this.hintPanel.images[0] = Engine.readChunk(90);
                        this.hintPanel.images[1] = Engine.readChunk(91);
                        choice = 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    Game.playSound(149, 150);
                    Game.showShop = this.selectedMember;
                    Game.clearMenu();
                    Game.multiSelect = false;
                    Game.confirmMode = false;
                    // Only the first entry is passed false as the last argument; entries are
                    // numbered from 1.
                    for (int i = 0; i < 3; i++)
                        Game.showParty(Game.parties[i], i + 1, (i != 0));
                    Game.addLine(Engine.readChunk(83));
                    Game.addLine(Engine.readChunk(84), false);
                    Game.showMenu();
                    Game.setMenuIndex(Game.showShop);
                    choice = 4;
                    break;
                }
                case 4: {
                    switch (Game.pollMenu()) {
                        // -2 backs out: the party snapshot is dropped and the menu leaves through
                        // state 12.
                        case -2: {
                            Game.setFlag(1, 8);
                            Game.parties = null;
                            choice = 12;
                            leaveShop();
                            break;
                        }
                        // -1 means nothing was chosen yet; the highlighted row is tracked so that
                        // rebuilding the list in state 3 restores it.
                        case -1: {
                            Game.showShop = Game.readSelection();
                            break;
                        }
                        default: {
                            this.selectedMember = Game.showShop;
                            Game.setFlag(1, 1);
                            choice = 5;
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    Game.showParty(Game.party);
                    Game.clearMenu();
                    Game.multiSelect = true;
                    Game.confirmMode = false;
                    Game.showParty(Game.party, -1, false);
                    Game.addLine(Engine.readChunk(83));
                    // The label is followed by the slot number counted from 1, so slot 0 appears
                    // as 1.
                    Game.addLine(Engine.localize(new StringBuffer().append(Game.label(85)).append(" ").append(1 + this.selectedMember).toString()), false);
                    Game.addLine(Engine.readChunk(86), true);
                    // Row 87 is offered only when the chosen slot's first member has a nonzero
                    // maxHp.
                    if (Game.parties[this.selectedMember].members[0].maxHp != 0)
                        Game.addLine(Engine.readChunk(87), true);
                    Game.showMenu();
                    Game.setMenuIndex(0);
                    // Row 1 is preselected because choosing row 0 in state 6 commits the party to
                    // the slot.
                    Game.dialogMenu.selected = (Game.showShop = 1);
                    choice = 6;
                    break;
                }
                case 6: {
                    switch (Game.dialogMenu.poll()) {
                        case -2: {
                            Game.setFlag(1, 8);
                            choice = 3;
                            break;
                        }
                        case -1: {
                            break;
                        }
                        default: {
                            // The chosen row is also recorded in showShop. Row 0 commits through
                            // state 20, and any other row returns to the slot list.
                            if ((Game.showShop = Game.dialogMenu.selected) == 0) {
                                Game.setFlag(1, 1);
                                choice = 20;
                                Game.playSound(-2, -2);
                                break;
                            }
                            Game.setFlag(1, 8);
                            choice = 3;
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    if (Engine.pressed(8192L)) {
                        Game.setFlag(1, 1);
                        choice = 3;
                        break;
                    }
                    break;
                }
                case 8: {
                    Game.playSound(-1, -1);
                    this.boxHeight = 0;
                    this.selectedMember = Game.activeMember;
                    // The snapshot is rebuilt from partyAt for slots 0 to 2 each time the recovery
                    // finishes.
                    Game.parties = new PartySet[3];
                    for (int i = 0; i < Game.parties.length; i++)
                        Game.parties[i] = Game.partyAt(i);
                    Game.setFlag(0, 19);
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
                        if (Engine.pressed(8192L)) {
                            Game.setFlag(1, 8);
                            choice = 12;
                            leaveShop();
                            break;
                        }
                        if (Engine.pressed(20512L)) {
                            Game.setFlag(1, 1);
                            this.bannerY = 17;
                            choice = 1;
                            break;
                        }
                        // Moving past either end wraps around: with 3 entries, stepping back from
                        // 0 goes to 2 and stepping forward from 2 goes to 0.
                        if (Engine.pressed(131076L) || Engine.pressed(32784L)) {
                            Game.setFlag(1, 0);
                            if (Game.memberIndex > 0) {
                                Game.memberIndex--;
                                break;
                            }
                            Game.memberIndex = this.playerFrames.length - 1;
                            break;
                        }
                        if (Engine.pressed(262400L) || Engine.pressed(65600L)) {
                            Game.setFlag(1, 0);
                            if (Game.memberIndex < this.playerFrames.length - 1) {
                                Game.memberIndex++;
                                break;
                            }
                            Game.memberIndex = 0;
                            break;
                        }
                        if (Engine.pressed(65600L)) {
                            Game.setFlag(1, 0);
                            Game.memberIndex = 0;
                            break;
                        }
                        if (Engine.pressed(32784L)) {
                            Game.setFlag(1, 0);
                            Game.memberIndex = this.playerFrames.length - 1;
                            break;
                        }
                        break;
                    }
                    this.bannerY = 20;
                    if (Engine.pressed(8192L)) {
                        Game.setFlag(1, 1);
                        choice = 12;
                        leaveShop();
                        break;
                    }
                    break;
                }
                case 11: {
                    redrawAll = true;
                    PartyScreen.animTick++;
                    if (Game.ticker.isDue(1, PartyScreen.animTick)) {
                        int index = this.playerFrames[Game.memberIndex];
                        BattleMenu self = this;
                        boolean done;
                        // Only a member with bit 0x1 is changed: all flags are cleared and hp is
                        // set to exactly 1. Nothing happens to the member otherwise.
                        if ((Game.party.members[index].flags & 0x1) != 0) {
                            Game.party.members[index].flags = 0;
                            Game.party.members[index].hp = 1;
                            Game.party.gold -= Game.costs[self.delayFrames][self.charSpeed];
                            done = true;
                        } else
                            done = false;
                        if (done) {
                            // The list shrinks after a revive, so memberIndex is pulled back to
                            // the new last entry, e.g. index 2 in a list that drops to 2 entries
                            // becomes 1. When the list becomes null, the index is left as it is
                            // and state 10 uses only the null branch.
                            this.playerFrames = listActiveMembers();
                            if (this.playerFrames != null && Game.memberIndex >= this.playerFrames.length)
                                Game.memberIndex = this.playerFrames.length - 1;
                            updateMemberIcons(0);
                            redrawAll = true;
                            choice = 10;
                            if (this.playerFrames == null)
                                Game.playSound(-1, 91);
                            else
                                Game.playSound(149, 91);
                        }
                    }
                    break;
                }
                case 20: {
                    Game.showParty(Game.party, this.selectedMember);
                    // This stores the Game.party reference itself in the slot, not a copy, so
                    // later changes to Game.party also show up there.
                    Game.parties[this.selectedMember] = Game.party;
                    choice = 7;
                    Game.playSound(-1, 150);
                    break;
                }
            }
        } else
            this.bannerHeight--;
        // This is checked after the switch, so the cleanup runs on the same call that enters state
        // 12. It also runs while the cooldown is counting down.
        if (choice == 12) {
            Game.setScene(0);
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
            if ((Game.party.members[i].flags & 0x1) == 0) {
                for (int s = 0; s < 8; s++) {
                    Game.party.members[i].values[s] += stat;
                    if (Game.party.members[i].values[s] > Game.party.members[i].maxValues[s])
                        Game.party.members[i].values[s] = Game.party.members[i].maxValues[s];
                }
                Game.party.members[i].hp += total;
                if (Game.party.members[i].hp > Game.party.members[i].maxHp)
                    Game.party.members[i].hp = Game.party.members[i].maxHp;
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
            if ((Game.party.members[i].flags & 0x1) != 0)
                n++;
        }
        if (n == 0)
            return null;
        // The second pass fills the array sized by the first, so both passes must use the same
        // test.
        int[] idx = new int[n];
        n = 0;
        for (int j = 0; j < 4; j++) {
            if ((Game.party.members[j].flags & 0x1) != 0) {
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
        if (Game.needsRedraw) {
            drawScreen(g);
            Game.needsRedraw = false;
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
                            Game.fillBox(g, 0, 172, 320, 32, 0xA0AB4);
                        else
                            Game.fillBox(g, 0, 172, 320, 32, 0xA0AB4);
                        g.setColor(0);
                        g.fillRect(59, 41, 86, 75);
                        // The sprite area is blacked out first because sprites are drawn over the
                        // previous frame.
                        for (int i = 0; i < 4; i++) {
                            Game.sprites[Game.party.members[i].spriteIndex].draw(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                        }
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                }
                break;

            case 2:
                if (delayTicks == scriptStep) {
                    Game.eraseBox(g, 240, 82, 80, 91);
                    drawStatusBox(g);
                    Game.drawBox(g, 88, 245, 92, 6);
                    Game.drawBox(g, 89, 245, 114, 6);
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        Game.sprites[Game.party.members[i].spriteIndex].draw(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    }
                    if (charSpeed < 2)
                        drawComparisonMarks(g, Game.optionIds[charSpeed][delayFrames][audioHandler.selected]);
                    Game.drawText(g, "" + destY, 315, 103, 10);
                    Game.drawText(g, "" + Game.formatValue(Game.optionIds[this.charSpeed][this.delayFrames][audioHandler.selected]), 315, 125, 10);
                    drawBottomBar(g, 347 + 2 * Game.optionIds[this.charSpeed][this.delayFrames][audioHandler.selected]);
                }
                break;

            case 3:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.eraseBox(g, 0, 116, 241, 57);
                        Game.drawBox(g, 88, 245, 92, 6);
                        Game.drawText(g, "" + destY, 315, 103, 10);
                        Game.drawBox(g, 89, 245, 114, 6);
                        Game.drawText(g, "" + Game.formatValue(Game.optionIds[this.charSpeed][this.delayFrames][audioHandler.selected]), 315, 125, 10);
                        drawBottomBar(g, 347 + 2 * Game.optionIds[this.charSpeed][this.delayFrames][audioHandler.selected]);
                        redrawAll = false;
                    }
                    drawBetInfo(g, true, Game.optionIds[this.charSpeed][this.delayFrames][audioHandler.selected]);
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++)
                        Game.sprites[Game.party.members[i].spriteIndex].draw(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    if (charSpeed < 2) {
                        drawComparisonMarks(g, Game.optionIds[charSpeed][delayFrames][audioHandler.selected]);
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
                    drawBottomBar(g, 347 + 2 * Game.party.statTable[this.bottomPanel.selected][0]);
                }
                break;

            case 5:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        g.setColor(0);
                        g.fillRect(0, 116, 320, 57);
                        drawSidePanels(g);
                        Game.drawBox(g, 88, 245, 92, 6);
                        Game.drawText(g, "" + Game.party.statTable[this.bottomPanel.selected][1], 315, 103, 10);
                        Game.drawBox(g, 89, 245, 114, 6);
                        Game.drawText(g, "" + Game.formatValue(Game.party.statTable[this.bottomPanel.selected][0]), 315, 125, 10);
                        drawBottomBar(g, 347 + 2 * Game.party.statTable[this.bottomPanel.selected][0]);
                        redrawAll = false;
                    }
                    paintPanels(g, true);
                    drawBetInfo(g, false, Game.party.statTable[this.bottomPanel.selected][0]);
                }
                break;

            case 6:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.drawFrame(g, 240, 71, 80, 102);
                        if (charSpeed == 3 || charSpeed == 4)
                            Game.fillBox(g, 0, 172, 320, 32, 0xA0AB4);
                        else
                            Game.fillBox(g, 0, 172, 320, 32, 0xA0AB4);
                        g.setColor(0);
                        g.fillRect(59, 41, 86, 75);
                        for (int i = 0; i < 4; i++) {
                            Game.sprites[Game.party.members[i].spriteIndex].draw(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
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
                        Game.sprites[Game.party.members[i].spriteIndex].draw(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    Game.eraseBox(g, 240, 71, 80, 102);
                    // Bits 0-5 of field 9 select icons 26-31, and bits 8-13 select icons 32-37,
                    // checked as pairs in that interleaved order. With bits 0 and 8 set, icon 26
                    // is drawn at y 74 and icon 32 at y 85.
                    for (int i = 0; i < 6; i++) {
                        if ((Game.itemFlags[Game.optionIds[charSpeed][delayFrames][audioHandler.selected]][9] & 1 << i) != 0) {
                            Game.drawBox(g, i + 26, 280, 74 + k1 * 11, 17);
                            k1++;
                        }
                        if ((Game.itemFlags[Game.optionIds[charSpeed][delayFrames][audioHandler.selected]][9] & 0x100 << i) != 0) {
                            Game.drawBox(g, i + 26 + 6, 280, 74 + k1 * 11, 17);
                            k1++;
                        }
                    }
                    drawBottomBar(g, 576 + 2 * Game.optionIds[charSpeed][delayFrames][audioHandler.selected]);
                }
                break;

            case 8:
                if (delayTicks == scriptStep) {
                    if (redrawAll) {
                        Game.eraseBox(g, 240, 71, 80, 102);
                        for (int i = 0; i < 6; i++) {
                            if ((Game.itemFlags[Game.optionIds[charSpeed][delayFrames][audioHandler.selected]][9] & 1 << i) != 0) {
                                Game.drawBox(g, i + 26, 280, 74 + k1 * 11, 17);
                                k1++;
                            }
                            if ((Game.itemFlags[Game.optionIds[charSpeed][delayFrames][audioHandler.selected]][9] & 0x100 << i) != 0) {
                                Game.drawBox(g, i + 26 + 6, 280, 74 + k1 * 11, 17);
                                k1++;
                            }
                        }
                        drawStatusBox(g);
                        drawBottomBar(g, 576 + 2 * Game.optionIds[this.charSpeed][this.delayFrames][audioHandler.selected]);
                        redrawAll = false;
                    }
                    paintPanels(g, false);
                    g.setColor(0);
                    g.fillRect(59, 41, 86, 75);
                    for (int i = 0; i < 4; i++) {
                        Game.sprites[Game.party.members[i].spriteIndex].draw(g, this.memberIcons[i], this.letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
                    }
                    // The pointer is drawn last so it sits over the member sprite in slot
                    // Game.slotIndex.
                    Game.pointer.draw(g, 0, slotPositions[Game.slotIndex][0] - 12, slotPositions[Game.slotIndex][1] + 5);
                }
                break;
        }
        Game.drawFrame(g, 0, 0, 320, 21);
        // The box id is 60 plus bannerX. During a shortage delay that is 70; otherwise it is
        // 60 plus bannerY, e.g. 76 for bannerY 16.
        Game.drawBox(g, 60 + this.bannerX, 5, 10, 6);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Draws the scrolling map view with its actors, dialog box and screen effects, and runs the shop,
 * spell shop and inn screens.
 */
public final class BattleMenu
extends Game
{

    /**
     * playerPos: Index 0 and 1 are the player's tile column and row, and index 2 is the facing used
     * to pick the sprite row.
     */

    /**
     * blockSize: Pixels already moved into the current step along areaIndex and lastTurn. The map
     * origin and the walk frame are both derived from it.
     */

    /**
     * delayTicks: A change to this value takes effect at the start of the next updateShop call.
     * That call sets redrawAll and calls updateMenuState exactly once.
     */
    /**
     * bannerX: While bannerWidth is above zero, bannerX is held. When it runs out, bannerX becomes
     * bannerY.
     */
    /**
     * bannerHeight: While this is nonzero, updateShop reads no input and only counts it down.
     */
    /**
     * destX: Number of units in the pending buy or sell. The clamps below keep it at 1 or more.
     */

    /**
     * Nothing but the transition bars is drawn while a state change is still pending.
     */
    private void paintScreen(Graphics graphics)
    {
        if (currentIndex != targetIndex)
        {
            if (targetIndex == 10)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, currentLevel);
                graphics.fillRect(0, 220 - currentLevel, 320, currentLevel);
            }
            return;
        }
        switch (highlightIndex)
        {
        case 0:
            renderMap(graphics);
            graphics.setClip(0, 0, 320, 220);
            if (lineStep == 1 && lastCellY == 1)
            {
                graphics.setColor(animFrame);
                graphics.fillRect(0, 0, 320, 220);
            }
            drawPlayerSprite(graphics);
            drawCursorSprite(graphics);
            paintPlayer(graphics);
            sortDrawOrder();
            // actors in draw order; a negative entry stands for the player
            for (int i = 0; i < frameData.length; i++)
            {
                if (-1 < frameData[i])
                {
                    byte actor = frameData[i];
                    // The player's tile is drawn at 152,110, near the screen centre. The shift and
                    // divide cancel, so the origin moves by blockSize pixels during a step. For
                    // example, with tile column 10, blockSize 4 and areaIndex 1, the value is
                    // 152 - (160 - 4) = -4.
                    int originX = 152 - ((playerPos[0] << 4) - (blockSize * areaIndex << 4) / 16);
                    int originY = 110 - ((playerPos[1] << 4) - (blockSize * lastTurn << 4) / 16);
                    int direction = 0;
                    boolean visible;
                    if (actorStates[actor] == 0)
                    {
                        visible = false;
                    }
                    else
                    {
                        // Visible tile window with one spare tile on each side. For tile column 20
                        // this gives minX = 168/16 - 1 = 9 and maxX = 488/16 + 1 = 31.
                        int minX = ((playerPos[0] << 4) - 152) / 16 - 1;
                        int maxX = ((playerPos[0] << 4) + 168) / 16 + 1;
                        int minY = ((playerPos[1] << 4) - 110) / 16 - 1;
                        int maxY = ((playerPos[1] << 4) + 110) / 16 + 1;
                        // A negative actorSprites hides the actor. Party layer 1 shows only
                        // alt-layer actors, layer 0 shows only the others, and any other layer
                        // shows both.
                        visible = actorSprites[actor] >= 0
                                && actorX[actor] >= minX && maxX >= actorX[actor]
                                && actorY[actor] >= minY && maxY >= actorY[actor]
                                && !(Game.saveData.layer == 1 && !actorVisible[actor])
                                && !(Game.saveData.layer == 0 && actorVisible[actor]);
                    }
                    if (visible)
                    {
                        // Case 14 faces down row 4 unless flag 36 is set. Case 19 has only rows 0
                        // and 2. Any other facing outside 0..3 falls back to row 0.
                        switch (actorSprites[actor])
                        {
                        case 14:
                            if (Game.saveData.flags[36])
                            {
                                direction = actorDirection[actor];
                                break;
                            }
                            direction = 4;
                            break;
                        case 19:
                            if (actorDirection[actor] == 1)
                            {
                                direction = 2;
                            }
                            else
                            {
                                direction = 0;
                            }
                            break;
                        default:
                            if (actorDirection[actor] >= 0 && actorDirection[actor] <= 3)
                            {
                                direction = actorDirection[actor];
                            }
                            break;
                        }
                        // The shift and divide cancel, so the offset is simply step direction
                        // times progress in pixels.
                        int offsetX = (actorDeltaX[actor] * actorProgress[actor] << 4) / 16;
                        int offsetY = (actorDeltaY[actor] * actorProgress[actor] << 4) / 16;
                        // Sprites in actorSprites are shared by every actor of that kind. The
                        // palette is therefore set just for this draw and put back to -1
                        // afterwards.
                        Game.fontArray[actorSprites[actor]].mode = actorPose[actor];
                        // The 6-pixel lift matches the player, who is drawn at y 104 instead of
                        // 110.
                        Game.fontArray[actorSprites[actor]]
                                .drawSprite(graphics, direction, actorFrame[actor], originX + (actorX[actor] << 4) + offsetX,
                                originY + (actorY[actor] << 4) + offsetY - 6);
                        Game.fontArray[actorSprites[actor]].mode = -1;
                    }
                }
                else
                {
                    if (isTransformed())
                    {
                        drawTransformed(graphics);
                    }
                    else if (isState(6))
                    {
                        graphics.setClip(152, 110, 16, 16);
                        // Walk frame from step progress. For example, blockSize 0..7 gives frame
                        // 0 and 8..15 gives frame 1.
                        int frame = (blockSize << 1) / 16;
                        Game.entities[Game.saveData.members[0].spriteIndex].drawSprite(graphics, playerPos[2], frame, 152, 110 + gridOffsetY);
                        graphics.setClip(0, 0, 320, 220);
                    }
                    else if (scrollReady && Game.saveData.vehicle < 2)
                    {
                        // On map 0, with both the party tile and the marker tile in these
                        // ranges, the bottom 4 pixels of the player sprite are clipped off.
                        if (Game.saveData.mapId == 0 && getTile(Game.saveData.position[0], Game.saveData.position[1]) >= 15
                                && getTile(Game.saveData.position[0], Game.saveData.position[1]) <= 20 && getTile(barHeight, boxWidth) >= 15
                                && getTile(barHeight, boxWidth) <= 23)
                        {
                            graphics.setClip(152, 104, 16, 12);
                        }
                        if (Game.saveData.vehicle == 1)
                        {
                            int direction = playerPos[2];
                            if (blockSize != 0)
                            {
                                // A moving vehicle uses sprite rows 4..7 instead of the standing
                                // rows 0..3.
                                direction += 4;
                            }
                            if (isVehicleIdle())
                            {
                                fontLarge.drawSprite(graphics, direction, 1, 152, 104);
                            }
                            else
                            {
                                fontLarge.drawSprite(graphics, direction, DataReader.frameCounter, 152, 104);
                            }
                        }
                        else
                        {
                            int frame = (blockSize << 1) / 16;
                            Game.entities[Game.saveData.members[0].spriteIndex].drawSprite(graphics, playerPos[2], frame, 152, 104);
                        }
                        graphics.setClip(0, 0, 320, 220);
                    }
                    graphics.setClip(0, 0, 320, 220);
                }
            }
            switch (fontWidth)
            {
            case 1:
                // Open and close animation: the box grows or shrinks around y 27, the centre of
                // the full 54-pixel box.
                Game.drawFrame(graphics, 0, 27 - dialogMode / 2, 320, dialogMode);
                break;
            case 2:
                Game.drawFrame(graphics, 0, 0, 320, 54);
                if (dialogHeight > 0)
                {
                    for (int line = 0; line < dialogHeight; line++)
                    {
                        Game.drawText(graphics, dialogLines[dialogSize][line], 5, 5 + line * 11 + 5, 6);
                    }
                }
                // the current line is revealed character by character
                Game.drawText(graphics, dialogLines[dialogSize][dialogHeight].substring(0, dialogPage), 5, 5 + dialogHeight * 11 + 5, 6);
                break;
            case 3:
                Game.drawFrame(graphics, 0, 0, 320, 54);
                for (int line = 0; line < 4; line++)
                {
                    Game.drawText(graphics, dialogLines[dialogSize][line], 5, 5 + line * 11 + 5, 6);
                }
                break;
            case 4:
                Game.drawFrame(graphics, 0, 27 - dialogMode / 2, 320, dialogMode);
                break;
            default:
                break;
            }
            switch (lineStep)
            {
            case 2:
                if (lastCellY >= 0 && lastCellY <= 2)
                {
                    graphics.setColor(Game.rgb(0, 0, 0));
                    graphics.fillRect(0, 0, 320, gridOffsetX);
                    graphics.fillRect(0, 220 - gridOffsetX, 320, gridOffsetX);
                }
                break;
            case 3:
                if (lastCellY >= 0 && lastCellY <= 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, currentLevel);
                    graphics.fillRect(0, 220 - currentLevel, 320, currentLevel);
                }
                break;
            case 4:
                if (lastCellY == 2)
                {
                    Game.minigame.drawSprite(graphics, 0, frameSkip, 160, 118);
                }
                break;
            case 5:
                if (lastCellY == 2)
                {
                    Game.minigame.drawSprite(graphics, 1, frameSkip, 160, 118);
                }
                break;
            case 7:
                if (lastCellY == 2)
                {
                    Game.minigame.drawSprite(graphics, borderWidth, frameSkip, borderHeight, cellCols);
                }
                break;
            default:
                break;
            }
            paintIndicator(graphics);
            graphics.setClip(0, 0, 320, 220);
            graphics.setColor(0);
            return;
        case 1:
            if (sceneMode == 8)
            {
                drawSpellShop(graphics);
                return;
            }
            paintScreen(graphics, charIndex);
            return;
        case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 220);
            break;
        default:
            break;
        }
    }

    /**
     * Returns from the shop to the map. It restores the player's facing and screen mode, requests
     * state 2 and switches to it at once, so paintScreen does not hold on the pending-state
     * branch.
     */
    private void leaveShop()
    {
        Game.enableGroup(0);
        delayTicks = 0;
        playerPos[2] = 0;
        actionPhase = 0;
        highlightIndex = 0;
        loaded = true;
        targetIndex = 2;
        requestState(2);
        Game.setHudBadges(-1, 154);
        System.gc();
    }

    /**
     * Runs one frame of the item or spell shop and returns true on the frame the player leaves.
     */
    private boolean updateShop()
    {
        boolean finished = false;
        letterboxSize++;
        // letterboxSize cycles 0..99.
        if (letterboxSize >= 100)
        {
            letterboxSize = 0;
        }
        if (hintPanel == null)
        {
            initPanels();
        }
        if (delayTicks != scriptStep)
        {
            redrawAll = true;
            scriptStep = delayTicks;
            updateMenuState();
        }
        // Every 10th frame, sound 7 is restarted on channel 0 if it has stopped. This does not
        // happen in state 0.
        if (dialogVisible && DataReader.frameCounter % 10 == 0 && scriptStep != 0 && !Game.isActionReady(0, 7))
        {
            Game.triggerAction(0, 7);
        }
        // During a cooldown the current message stays up and key presses are dropped.
        if (bannerHeight == 0)
        {
            switch (scriptStep)
            {
            case 0:
                DataReader.setKeyDelay(5);
                Game.enableGroup(0);
                Game.setHudBadges(149, 91);
                // The two bytes that follow in the script give the shop type and level. They must
                // be read exactly once, here.
                charSpeed = readByte();
                delayFrames = readByte();
                bannerWidth = 0;
                bannerX = 0;
                bannerY = 0;
                initPanel();
                highlightIndex = 1;
                updateMemberIcons(0);
                actionPhase = 0;
                // Types above 2, other than 5, open the spell shop at state 6. Type 5 switches to
                // level 1 once flag 10 is set.
                if (charSpeed > 2 && charSpeed != 5)
                {
                    bannerY = 16;
                    delayTicks = 6;
                }
                else
                {
                    delayTicks = 1;
                    if (charSpeed == 5 && Game.saveData.flags[10])
                    {
                        delayFrames = 1;
                    }
                }
                buildMenuItems();
                break;
            case 1:
                {
                    int choice;
                    switch (choice = hintPanel.handleInput())
                    {
                    case -2:
                        Game.triggerAction(1, 8);
                        finished = true;
                        leaveShop();
                        break;
                    case -1:
                        if (hintPanel.selectionChanged)
                        {
                            redrawAll = true;
                        }
                        break;
                    default:
                        Game.triggerAction(1, 1);
                        if (choice == 0)
                        {
                            if (charSpeed == 1)
                            {
                                // Armor item ids start at 48 in flagTable and weapon ids start at
                                // 7 in shortRows. Other shop types show no preview.
                                updateMemberIcons(Game.flagTable[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected] - 48][0]);
                            }
                            else if (charSpeed == 0)
                            {
                                updateMemberIcons(Game.shortRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected] - 7][2]);
                            }
                            delayTicks = 2;
                            bannerY = 2;
                            break;
                        }
                        if (choice == 1)
                        {
                            delayTicks = 4;
                            bannerY = 6;
                            break;
                        }
                        finished = true;
                        leaveShop();
                        break;
                    }
                    break;
                }
            case 2:
                if (bannerWidth <= 0)
                {
                    int slot;
                    if ((slot = Game.findItemIndex(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected])) == -1)
                    {
                        destY = 0;
                    }
                    else
                    {
                        destY = Game.saveData.items[slot][1];
                    }
                    switch (audioHandler.handleInput())
                    {
                    case -2:
                        Game.setHudBadges(149, 150);
                        Game.triggerAction(1, 8);
                        bannerX = 1;
                        updateMemberIcons(0);
                        delayTicks = 1;
                        break;
                    case -1:
                        if (audioHandler.selectionChanged)
                        {
                            redrawAll = true;
                            if (charSpeed == 1)
                            {
                                updateMemberIcons(Game.flagTable[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected] - 48][0]);
                            }
                            else if (charSpeed == 0)
                            {
                                updateMemberIcons(Game.shortRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected] - 7][2]);
                            }
                            int newSlot;
                            if ((newSlot = Game.findItemIndex(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected])) == -1)
                            {
                                destY = 0;
                                break;
                            }
                            destY = Game.saveData.items[newSlot][1];
                        }
                        break;
                    default:
                        Game.dirty = true;
                        // An item is refused when 99 are already held, counting owned and equipped
                        // ones together.
                        if (destY + Game.countItems(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]) == 99)
                        {
                            Game.triggerAction(1, 2);
                            bannerHeight = 20;
                            bannerX = 3;
                            bannerY = 2;
                            bannerWidth = 20;
                            break;
                        }
                        // Together these checks guarantee that at least one unit is both
                        // affordable and under the cap when state 3 is entered. That keeps the
                        // clamps there from reaching 0.
                        if (Game.charNames[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][0] > Game.saveData.gold)
                        {
                            Game.triggerAction(1, 2);
                            bannerHeight = 20;
                            bannerX = 4;
                            bannerY = 2;
                            bannerWidth = 20;
                            break;
                        }
                        Game.triggerAction(1, 1);
                        this.destX = 1;
                        bannerY = 5;
                        delayTicks = 3;
                        break;
                    }
                }
                break;
            case 3:
                {
                    bannerX = 5;
                    if (DataReader.isPressed(8192L))
                    {
                        Game.triggerAction(1, 8);
                        delayTicks = 2;
                        bannerY = 2;
                        break;
                    }
                    if (DataReader.isPressed(20512L))
                    {
                        Game.triggerAction(1, 10);
                        // Ids of 89 and up set flag 10 and move this shop to level 1. Flag 10 also
                        // fixes the level on later visits and lifts the one-unit limit for type 5.
                        if (Game.mapLayers[charSpeed][delayFrames][audioHandler.selected] < 89)
                        {
                            Game.addItem(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected], this.destX);
                            Game.saveData.gold -= this.destX * Game.charNames[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][0];
                        }
                        else
                        {
                            Game.saveData.gold -= this.destX * Game.charNames[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][0];
                            Game.addItem(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected], this.destX);
                            Game.saveData.flags[10] = true;
                            delayFrames = 1;
                        }
                        bannerHeight = 20;
                        bannerX = 8;
                        bannerY = 1;
                        Game.setHudBadges(-2, -2);
                        bannerWidth = 20;
                        delayTicks = 2;
                        break;
                    }
                    int oldQuantity = this.destX;
                    // Type 5 without flag 10 only ever sells one unit at a time.
                    if (charSpeed != 5 || Game.saveData.flags[10])
                    {
                        if (DataReader.isPressed(262400L))
                        {
                            this.destX -= 10;
                        }
                        else if (DataReader.isPressed(131076L))
                        {
                            this.destX += 10;
                        }
                        else if (DataReader.isPressed(65600L))
                        {
                            this.destX++;
                        }
                        else if (DataReader.isPressed(32784L))
                        {
                            this.destX--;
                        }
                    }
                    if (this.destX <= 0)
                    {
                        this.destX = 1;
                    }
                    // no more than 99 of an item, counting the equipped ones
                    if (this.destX + destY + Game.countItems(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]) > 99)
                    {
                        this.destX = 99 - (destY + Game.countItems(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]));
                    }
                    // The gold clamp runs last, so it wins over the 99 cap. For example, at price
                    // 30 with 100 gold, asking for 5 gives 6*30 > 100, so destX becomes 3.
                    if ((this.destX + 1) * Game.charNames[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][0] > Game.saveData.gold)
                    {
                        this.destX = Game.saveData.gold / Game.charNames[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][0];
                    }
                    if (oldQuantity != this.destX)
                    {
                        Game.triggerAction(1, 0);
                        redrawAll = true;
                    }
                    break;
                }
            case 4:
                if (bannerWidth <= 0)
                {
                    switch (bottomPanel.handleInput())
                    {
                    case -2:
                        Game.triggerAction(1, 8);
                        bannerY = 1;
                        delayTicks = 1;
                        break;
                    case -1:
                        break;
                    default:
                        if (Game.saveData.items[bottomPanel.selected][1] == 0)
                        {
                            Game.triggerAction(1, 2);
                            break;
                        }
                        Game.triggerAction(1, 1);
                        this.destX = 1;
                        bannerY = 7;
                        delayTicks = 5;
                        break;
                    }
                }
                break;
            case 5:
                {
                    int oldQuantity = this.destX;
                    bannerX = 7;
                    if (DataReader.isPressed(8192L))
                    {
                        Game.triggerAction(1, 8);
                        bannerY = 6;
                        delayTicks = 4;
                        break;
                    }
                    if (DataReader.isPressed(20512L))
                    {
                        Game.triggerAction(1, 10);
                        bannerHeight = 20;
                        bannerX = 8;
                        bannerY = 6;
                        bannerWidth = 20;
                        // items sell for half their price
                        Game.saveData.gold += this.destX * (Game.charNames[Game.saveData.items[bottomPanel.selected][0]][0] / 2);
                        // The unit price is halved before multiplying. A price of 25 sells 3 units
                        // for 3*12 = 36. The price is read from the slot before removeItem changes
                        // it.
                        Game.removeItem(Game.saveData.items[bottomPanel.selected][0], this.destX);
                        // Gold is capped at 999999 only after the sale is added.
                        if (Game.saveData.gold > 999999)
                        {
                            Game.saveData.gold = 999999;
                        }
                        delayTicks = 4;
                        break;
                    }
                    if (DataReader.isPressed(262400L))
                    {
                        this.destX -= 10;
                    }
                    else if (DataReader.isPressed(131076L))
                    {
                        this.destX += 10;
                    }
                    else if (DataReader.isPressed(65600L))
                    {
                        this.destX++;
                    }
                    else if (DataReader.isPressed(32784L))
                    {
                        this.destX--;
                    }
                    if (this.destX <= 0)
                    {
                        this.destX = 1;
                    }
                    // Quantity is clamped to the count held in the selected slot, which state 4
                    // checked to be nonzero.
                    if (this.destX > Game.saveData.items[bottomPanel.selected][1])
                    {
                        this.destX = Game.saveData.items[bottomPanel.selected][1];
                    }
                    if (oldQuantity != this.destX)
                    {
                        Game.triggerAction(1, 0);
                    }
                    break;
                }
            case 6:
                updateMemberIcons(0);
                switch (hintPanel.handleInput())
                {
                case -2:
                    Game.triggerAction(1, 8);
                    finished = true;
                    leaveShop();
                    break;
                case -1:
                    if (hintPanel.selectionChanged)
                    {
                        redrawAll = true;
                    }
                    break;
                default:
                    Game.triggerAction(1, 1);
                    // In this state the choice comes from hintPanel.selected. Entry 0 learns a
                    // spell, entry 1 leaves, and any other entry does nothing.
                    if (hintPanel.selected == 0)
                    {
                        bannerY = 19;
                        // The preview uses column 9 of the shop's first spell, which is the same
                        // mask that learnSpell tests.
                        updateMemberIcons(Game.charRows[Game.mapLayers[charSpeed][delayFrames][0]][9]);
                        delayTicks = 7;
                        break;
                    }
                    if (hintPanel.selected == 1)
                    {
                        finished = true;
                        leaveShop();
                    }
                    break;
                }
                break;
            case 7:
                switch (audioHandler.handleInput())
                {
                case -2:
                    Game.triggerAction(1, 8);
                    bannerY = 9;
                    delayTicks = 6;
                    break;
                case -1:
                    if (audioHandler.selectionChanged)
                    {
                        redrawAll = true;
                        updateMemberIcons(Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][9]);
                    }
                    break;
                default:
                    // Column 10 of charRows is the spell's price. Gold is checked only here, not
                    // in learnSpell.
                    if (Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][10] > Game.saveData.gold)
                    {
                        bannerHeight = 10;
                        bannerX = 10;
                        bannerY = 9;
                        bannerWidth = 10;
                        Game.triggerAction(1, 2);
                        break;
                    }
                    Game.triggerAction(1, 1);
                    bannerY = 11;
                    Game.selectedSlot = 0;
                    delayTicks = 8;
                    break;
                }
                break;
            case 8:
                bannerX = 11;
                if (DataReader.isPressed(8192L))
                {
                    Game.triggerAction(1, 8);
                    updateMemberIcons(Game.charRows[Game.mapLayers[charSpeed][delayFrames][audioHandler.selected]][9]);
                    bannerY = 9;
                    delayTicks = 7;
                    break;
                }
                if (DataReader.isPressed(20512L))
                {
                    // Success or failure, control returns to state 7. learnSpell has already
                    // queued the result message.
                    if (learnSpell(Game.mapLayers[charSpeed][delayFrames][audioHandler.selected], Game.selectedSlot))
                    {
                        Game.triggerAction(1, 10);
                    }
                    else
                    {
                        Game.triggerAction(1, 2);
                    }
                    delayTicks = 7;
                    break;
                }
                if (!DataReader.isPressed(131076L) && !DataReader.isPressed(32784L))
                {
                    if (!DataReader.isPressed(262400L) && !DataReader.isPressed(65600L))
                    {
                        break;
                    }
                    Game.triggerAction(1, 0);
                    // The member cursor wraps around members 0..3.
                    if (++Game.selectedSlot > 3)
                    {
                        Game.selectedSlot = 0;
                    }
                    break;
                }
                Game.triggerAction(1, 0);
                if (--Game.selectedSlot < 0)
                {
                    Game.selectedSlot = 3;
                }
                break;
            default:
                break;
            }
        }
        else
        {
            bannerHeight--;
        }
        // The map music is restarted only on the frame the shop closes.
        if (finished)
        {
            Game.triggerAction(0, scrollPhaseX2);
        }
        // bannerX changes only after the timer reaches 0.
        if (bannerWidth <= 0)
        {
            bannerX = bannerY;
        }
        else
        {
            bannerWidth--;
        }
        // HUD layout: during a cooldown it uses (-2,-2). The list states 0, 1 and 6 use 149,91,
        // and all other states use 149,150.
        if (bannerHeight > 0)
        {
            Game.setHudBadges(-2, -2);
        }
        else if (scriptStep != 0 && scriptStep != 1 && scriptStep != 6)
        {
            if (scriptStep != 0)
            {
                Game.setHudBadges(149, 150);
            }
        }
        else
        {
            Game.setHudBadges(149, 91);
        }
        return finished;
    }

    /**
     * Runs the inn screen. Returns true once updateState reports state 12.
     */
    private boolean updateService()
    {
        switch (scriptStep)
        {
        // As in the shop, the two script bytes for type and level are read once, on entry.
        case 0:
            DataReader.setKeyDelay(5);
            charIndex = 0;
            charSpeed = readByte();
            delayFrames = readByte();
            redrawAll = true;
            scriptStep = 1;
            bannerWidth = 0;
            bannerX = 0;
            bannerY = 0;
            initPanel();
            break;
        case 1:
            charIndex = updateState(charIndex, charSpeed, delayFrames);
            // State 12 ends the inn. The sprite reference is dropped before returning true.
            if (charIndex == 12)
            {
                mainFont = null;
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Tries to put spell into the member's list. It sets the result message and a 10-tick cooldown
     * in every case, and takes the price only on success.
     */
    private boolean learnSpell(int spell, int member)
    {
        // Each group of 32 spell ids covers 8 schools of 4 spells. For example, spell 37 gives (36
        // % 32) / 4 = school 1.
        int school = (spell - 1) % 32 / 4;
        // Column 9 holds a mask of who may learn the spell. An empty intersection with the
        // member's mask refuses it.
        if ((Game.charRows[spell][9] & Game.saveData.members[member].equipMask()) == 0)
        {
            bannerHeight = 10;
            bannerX = 14;
            bannerY = 9;
            bannerWidth = 10;
            return false;
        }
        // The whole school is checked for a duplicate before any empty slot is filled, so a spell
        // is never stored twice.
        for (int slot = 0; slot < 3; slot++)
        {
            if (Game.saveData.members[member].itemSlots[school][slot] == spell)
            {
                bannerHeight = 10;
                bannerX = 15;
                bannerY = 9;
                bannerWidth = 10;
                return false;
            }
        }
        for (int slot = 0; slot < 3; slot++)
        {
            // A slot value of 0 means empty. The spell id is stored as a byte.
            if (Game.saveData.members[member].itemSlots[school][slot] == 0)
            {
                Game.saveData.members[member].itemSlots[school][slot] = (byte) spell;
                Game.saveData.gold -= Game.charRows[spell][10];
                bannerHeight = 10;
                bannerX = 12;
                bannerY = 9;
                bannerWidth = 10;
                return true;
            }
        }
        // All three slots of the school are taken.
        bannerHeight = 10;
        bannerX = 13;
        bannerY = 9;
        bannerWidth = 10;
        return false;
    }

}

import javax.microedition.lcdui.Graphics;

/**
 * Draws the scrolling map view with its actors, dialog box and screen effects, and runs the shop,
 * spell shop and inn screens.
 */
public final class BattleMenu
extends Game
{

    private Module module;

    private int baseIndex;

    private int[] slotCounts;

    private int[] slotIds;

    private byte[] flagBytes;

    /**
     * Index 0 and 1 are the player's tile column and row, and index 2 is the facing used to pick
     * the sprite row.
     */
    private int[] playerState;

    private static Sprite vehicleSprite;

    /**
     * Pixels already moved into the current step along scrollDirX and scrollDirY. The map origin
     * and the walk frame are both derived from it.
     */
    private int stepOffset;
    private int markerX = 37;
    private int markerY = 53;
    private Sprite extraSprite;
    private int barHeight;
    private int screenMode;
    private boolean resumed = false;
    private int scrollDirX = 0;
    private int scrollDirY = 0;
    private int tickCount;
    private byte[] rawBuffer;
    private boolean canSelect;
    private int walkTimer;
    private int[] actorStates;
    private int[] actorX;
    private int[] actorY;
    private int[] actorTargets;
    private int[] actorFacing;
    private int[] actorKind;
    private int[] actorTurnState;
    private int[] actorAnimType;
    private int[] actorTimer;

    private int[] actorFrame;

    private int[] actorParam;

    private int[] actorStepX;

    private int[] actorStepY;

    private boolean[] actorAltPhase;

    private int[] actorStepProgress;

    private int stepSize = 4;
    private static short[] lookupTable;
    private byte[] mapBytes;
    private int layerIndex;
    private int effectType;
    private int effectPhase;
    private int effectFrame;
    private int effectAnim;
    private int effectX;
    private int effectY;
    private int flashColor;
    private int effectBarHeight;
    private int playerOffsetY;
    private int menuType;
    private int menuState;
    private int menuCounter = 0;
    private int dialogState = 5;
    private String[][] dialogLines;
    private int dialogBoxHeight;
    private int dialogChars;
    private int dialogIndex;
    private int dialogLine;
    private int serviceState;
    private int shopType;
    private int shopLevel;
    /**
     * A change to this value takes effect at the start of the next updateShop call. That call sets
     * redraw and calls refreshMenus exactly once.
     */
    private int nextMenuState;
    private boolean loopMusic;
    /**
     * While messageTimer is above zero, messageId is held. When it runs out, messageId becomes
     * nextMessageId.
     */
    private int messageId;
    private int nextMessageId;
    private int messageTimer;
    /**
     * While this is nonzero, updateShop reads no input and only counts it down.
     */
    private int cooldownTicks = 0;
    private Sprite serviceSprite;
    /**
     * Number of units in the pending buy or sell. The clamps below keep it at 1 or more.
     */
    private int quantity;
    private int ownedCount;
    private int frameTick = 0;
    public static boolean redraw;
    private static int musicId;
    private static Menu mainMenu;
    private static Menu itemMenu;
    private static Menu sellMenu;

    /**
     * Nothing but the transition bars is drawn while a state change is still pending.
     */
    private void paintScreen(Graphics graphics)
    {
        if (currentState != requestedState)
        {
            if (requestedState == 10)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, barHeight);
                graphics.fillRect(0, 220 - barHeight, 320, barHeight);
            }
            return;
        }
        switch (screenMode)
        {
        case 0:
            drawBackground(graphics);
            graphics.setClip(0, 0, 320, 220);
            if (effectType == 1 && effectPhase == 1)
            {
                graphics.setColor(flashColor);
                graphics.fillRect(0, 0, 320, 220);
            }
            drawGround(graphics);
            drawDecor(graphics);
            drawObjects(graphics);
            sortActors();
            // actors in draw order; a negative entry stands for the player
            for (int i = 0; i < rawBuffer.length; i++)
            {
                if (-1 < rawBuffer[i])
                {
                    byte actor = rawBuffer[i];
                    // The player's tile is drawn at 152,110, near the screen centre. The shift and
                    // divide cancel, so the origin moves by stepOffset pixels during a step. For
                    // example, with tile column 10, stepOffset 4 and scrollDirX 1, the value is
                    // 152 - (160 - 4) = -4.
                    int originX = 152 - ((playerState[0] << 4) - (stepOffset * scrollDirX << 4) / 16);
                    int originY = 110 - ((playerState[1] << 4) - (stepOffset * scrollDirY << 4) / 16);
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
                        int minX = ((playerState[0] << 4) - 152) / 16 - 1;
                        int maxX = ((playerState[0] << 4) + 168) / 16 + 1;
                        int minY = ((playerState[1] << 4) - 110) / 16 - 1;
                        int maxY = ((playerState[1] << 4) + 110) / 16 + 1;
                        // A negative actorTurnState hides the actor. Party phase 1 shows only
                        // alt-phase actors, phase 0 shows only the others, and any other phase
                        // shows both.
                        visible = actorTurnState[actor] >= 0
                                && actorX[actor] >= minX && maxX >= actorX[actor]
                                && actorY[actor] >= minY && maxY >= actorY[actor]
                                && !(Game.party.phase == 1 && !actorAltPhase[actor])
                                && !(Game.party.phase == 0 && actorAltPhase[actor]);
                    }
                    if (visible)
                    {
                        // Case 14 faces down row 4 unless flag 36 is set. Case 19 has only rows 0
                        // and 2. Any other facing outside 0..3 falls back to row 0.
                        switch (actorTurnState[actor])
                        {
                        case 14:
                            if (Game.party.flags[36])
                            {
                                direction = actorFacing[actor];
                                break;
                            }
                            direction = 4;
                            break;
                        case 19:
                            if (actorFacing[actor] == 1)
                            {
                                direction = 2;
                            }
                            else
                            {
                                direction = 0;
                            }
                            break;
                        default:
                            if (actorFacing[actor] >= 0 && actorFacing[actor] <= 3)
                            {
                                direction = actorFacing[actor];
                            }
                            break;
                        }
                        // The shift and divide cancel, so the offset is simply step direction
                        // times progress in pixels.
                        int offsetX = (actorStepX[actor] * actorStepProgress[actor] << 4) / 16;
                        int offsetY = (actorStepY[actor] * actorStepProgress[actor] << 4) / 16;
                        // Sprites in actorSprites are shared by every actor of that kind. The
                        // palette is therefore set just for this draw and put back to -1
                        // afterwards.
                        Game.actorSprites[actorTurnState[actor]].palette = actorAnimType[actor];
                        // The 6-pixel lift matches the player, who is drawn at y 104 instead of
                        // 110.
                        Game.actorSprites[actorTurnState[actor]]
                                .draw(graphics, direction, actorFrame[actor], originX + (actorX[actor] << 4) + offsetX,
                                originY + (actorY[actor] << 4) + offsetY - 6);
                        Game.actorSprites[actorTurnState[actor]].palette = -1;
                    }
                }
                else
                {
                    if (isTransformed())
                    {
                        drawTransformed(graphics);
                    }
                    else if (checkFlag(6))
                    {
                        graphics.setClip(152, 110, 16, 16);
                        // Walk frame from step progress. For example, stepOffset 0..7 gives frame
                        // 0 and 8..15 gives frame 1.
                        int frame = (stepOffset << 1) / 16;
                        Game.memberSprites[Game.party.members[0].spriteIndex].draw(graphics, playerState[2], frame, 152, 110 + playerOffsetY);
                        graphics.setClip(0, 0, 320, 220);
                    }
                    else if (canSelect && Game.party.vehicle < 2)
                    {
                        // On layer 0, with both the party tile and the marker tile in these
                        // ranges, the bottom 4 pixels of the player sprite are clipped off.
                        if (Game.party.layer == 0 && tileAt(Game.party.position[0], Game.party.position[1]) >= 15
                                && tileAt(Game.party.position[0], Game.party.position[1]) <= 20 && tileAt(markerX, markerY) >= 15
                                && tileAt(markerX, markerY) <= 23)
                        {
                            graphics.setClip(152, 104, 16, 12);
                        }
                        if (Game.party.vehicle == 1)
                        {
                            int direction = playerState[2];
                            if (stepOffset != 0)
                            {
                                // A moving vehicle uses sprite rows 4..7 instead of the standing
                                // rows 0..3.
                                direction += 4;
                            }
                            if (isVehicleIdle())
                            {
                                vehicleSprite.draw(graphics, direction, 1, 152, 104);
                            }
                            else
                            {
                                vehicleSprite.draw(graphics, direction, DataReader.frameCount, 152, 104);
                            }
                        }
                        else
                        {
                            int frame = (stepOffset << 1) / 16;
                            Game.memberSprites[Game.party.members[0].spriteIndex].draw(graphics, playerState[2], frame, 152, 104);
                        }
                        graphics.setClip(0, 0, 320, 220);
                    }
                    graphics.setClip(0, 0, 320, 220);
                }
            }
            switch (dialogState)
            {
            case 1:
                // Open and close animation: the box grows or shrinks around y 27, the centre of
                // the full 54-pixel box.
                Game.drawWindow(graphics, 0, 27 - dialogBoxHeight / 2, 320, dialogBoxHeight);
                break;
            case 2:
                Game.drawWindow(graphics, 0, 0, 320, 54);
                if (dialogLine > 0)
                {
                    for (int line = 0; line < dialogLine; line++)
                    {
                        Game.drawText(graphics, dialogLines[dialogIndex][line], 5, 5 + line * 11 + 5, 6);
                    }
                }
                // the current line is revealed character by character
                Game.drawText(graphics, dialogLines[dialogIndex][dialogLine].substring(0, dialogChars), 5, 5 + dialogLine * 11 + 5, 6);
                break;
            case 3:
                Game.drawWindow(graphics, 0, 0, 320, 54);
                for (int line = 0; line < 4; line++)
                {
                    Game.drawText(graphics, dialogLines[dialogIndex][line], 5, 5 + line * 11 + 5, 6);
                }
                break;
            case 4:
                Game.drawWindow(graphics, 0, 27 - dialogBoxHeight / 2, 320, dialogBoxHeight);
                break;
            default:
                break;
            }
            switch (effectType)
            {
            case 2:
                if (effectPhase >= 0 && effectPhase <= 2)
                {
                    graphics.setColor(Game.rgb(0, 0, 0));
                    graphics.fillRect(0, 0, 320, effectBarHeight);
                    graphics.fillRect(0, 220 - effectBarHeight, 320, effectBarHeight);
                }
                break;
            case 3:
                if (effectPhase >= 0 && effectPhase <= 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, barHeight);
                    graphics.fillRect(0, 220 - barHeight, 320, barHeight);
                }
                break;
            case 4:
                if (effectPhase == 2)
                {
                    Game.fxSprite.draw(graphics, 0, effectFrame, 160, 118);
                }
                break;
            case 5:
                if (effectPhase == 2)
                {
                    Game.fxSprite.draw(graphics, 1, effectFrame, 160, 118);
                }
                break;
            case 7:
                if (effectPhase == 2)
                {
                    Game.fxSprite.draw(graphics, effectAnim, effectFrame, effectX, effectY);
                }
                break;
            default:
                break;
            }
            drawOverlay(graphics);
            graphics.setClip(0, 0, 320, 220);
            graphics.setColor(0);
            return;
        case 1:
            if (menuType == 8)
            {
                drawSpellShop(graphics);
                return;
            }
            drawService(graphics, serviceState);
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
        Game.stopSound(0);
        nextMenuState = 0;
        playerState[2] = 0;
        menuCounter = 0;
        screenMode = 0;
        resumed = true;
        requestedState = 2;
        changeState(2);
        Game.setHud(-1, 154);
        System.gc();
    }

    /**
     * Runs one frame of the item or spell shop and returns true on the frame the player leaves.
     */
    private boolean updateShop()
    {
        boolean finished = false;
        frameTick++;
        // frameTick cycles 0..99.
        if (frameTick >= 100)
        {
            frameTick = 0;
        }
        if (mainMenu == null)
        {
            createMenus();
        }
        if (nextMenuState != menuState)
        {
            redraw = true;
            menuState = nextMenuState;
            refreshMenus();
        }
        // Every 10th frame, sound 7 is restarted on channel 0 if it has stopped. This does not
        // happen in state 0.
        if (loopMusic && DataReader.frameCount % 10 == 0 && menuState != 0 && !Game.isSoundPlaying(0, 7))
        {
            Game.playSound(0, 7);
        }
        // During a cooldown the current message stays up and key presses are dropped.
        if (cooldownTicks == 0)
        {
            switch (menuState)
            {
            case 0:
                DataReader.setKeyDelay(5);
                Game.stopSound(0);
                Game.setHud(149, 91);
                // The two bytes that follow in the script give the shop type and level. They must
                // be read exactly once, here.
                shopType = readByte();
                shopLevel = readByte();
                messageTimer = 0;
                messageId = 0;
                nextMessageId = 0;
                resetMenus();
                screenMode = 1;
                setPreview(0);
                menuCounter = 0;
                // Types above 2, other than 5, open the spell shop at state 6. Type 5 switches to
                // level 1 once flag 10 is set.
                if (shopType > 2 && shopType != 5)
                {
                    nextMessageId = 16;
                    nextMenuState = 6;
                }
                else
                {
                    nextMenuState = 1;
                    if (shopType == 5 && Game.party.flags[10])
                    {
                        shopLevel = 1;
                    }
                }
                setupShop();
                break;
            case 1:
                {
                    int choice;
                    switch (choice = mainMenu.update())
                    {
                    case -2:
                        Game.playSound(1, 8);
                        finished = true;
                        leaveShop();
                        break;
                    case -1:
                        if (mainMenu.changed)
                        {
                            redraw = true;
                        }
                        break;
                    default:
                        Game.playSound(1, 1);
                        if (choice == 0)
                        {
                            if (shopType == 1)
                            {
                                // Armor item ids start at 48 in armorTable and weapon ids start at
                                // 7 in weaponTable. Other shop types show no preview.
                                setPreview(Game.armorTable[Game.shopItems[shopType][shopLevel][itemMenu.selected] - 48][0]);
                            }
                            else if (shopType == 0)
                            {
                                setPreview(Game.weaponTable[Game.shopItems[shopType][shopLevel][itemMenu.selected] - 7][2]);
                            }
                            nextMenuState = 2;
                            nextMessageId = 2;
                            break;
                        }
                        if (choice == 1)
                        {
                            nextMenuState = 4;
                            nextMessageId = 6;
                            break;
                        }
                        finished = true;
                        leaveShop();
                        break;
                    }
                    break;
                }
            case 2:
                if (messageTimer <= 0)
                {
                    int slot;
                    if ((slot = Game.findItem(Game.shopItems[shopType][shopLevel][itemMenu.selected])) == -1)
                    {
                        ownedCount = 0;
                    }
                    else
                    {
                        ownedCount = Game.party.inventory[slot][1];
                    }
                    switch (itemMenu.update())
                    {
                    case -2:
                        Game.setHud(149, 150);
                        Game.playSound(1, 8);
                        messageId = 1;
                        setPreview(0);
                        nextMenuState = 1;
                        break;
                    case -1:
                        if (itemMenu.changed)
                        {
                            redraw = true;
                            if (shopType == 1)
                            {
                                setPreview(Game.armorTable[Game.shopItems[shopType][shopLevel][itemMenu.selected] - 48][0]);
                            }
                            else if (shopType == 0)
                            {
                                setPreview(Game.weaponTable[Game.shopItems[shopType][shopLevel][itemMenu.selected] - 7][2]);
                            }
                            int newSlot;
                            if ((newSlot = Game.findItem(Game.shopItems[shopType][shopLevel][itemMenu.selected])) == -1)
                            {
                                ownedCount = 0;
                                break;
                            }
                            ownedCount = Game.party.inventory[newSlot][1];
                        }
                        break;
                    default:
                        Game.dataChanged = true;
                        // An item is refused when 99 are already held, counting owned and equipped
                        // ones together.
                        if (ownedCount + Game.equippedCount(Game.shopItems[shopType][shopLevel][itemMenu.selected]) == 99)
                        {
                            Game.playSound(1, 2);
                            cooldownTicks = 20;
                            messageId = 3;
                            nextMessageId = 2;
                            messageTimer = 20;
                            break;
                        }
                        // Together these checks guarantee that at least one unit is both
                        // affordable and under the cap when state 3 is entered. That keeps the
                        // clamps there from reaching 0.
                        if (Game.itemTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][0] > Game.party.gold)
                        {
                            Game.playSound(1, 2);
                            cooldownTicks = 20;
                            messageId = 4;
                            nextMessageId = 2;
                            messageTimer = 20;
                            break;
                        }
                        Game.playSound(1, 1);
                        this.quantity = 1;
                        nextMessageId = 5;
                        nextMenuState = 3;
                        break;
                    }
                }
                break;
            case 3:
                {
                    messageId = 5;
                    if (DataReader.keyPressed(8192L))
                    {
                        Game.playSound(1, 8);
                        nextMenuState = 2;
                        nextMessageId = 2;
                        break;
                    }
                    if (DataReader.keyPressed(20512L))
                    {
                        Game.playSound(1, 10);
                        // Ids of 89 and up set flag 10 and move this shop to level 1. Flag 10 also
                        // fixes the level on later visits and lifts the one-unit limit for type 5.
                        if (Game.shopItems[shopType][shopLevel][itemMenu.selected] < 89)
                        {
                            Game.addItem(Game.shopItems[shopType][shopLevel][itemMenu.selected], this.quantity);
                            Game.party.gold -= this.quantity * Game.itemTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][0];
                        }
                        else
                        {
                            Game.party.gold -= this.quantity * Game.itemTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][0];
                            Game.addItem(Game.shopItems[shopType][shopLevel][itemMenu.selected], this.quantity);
                            Game.party.flags[10] = true;
                            shopLevel = 1;
                        }
                        cooldownTicks = 20;
                        messageId = 8;
                        nextMessageId = 1;
                        Game.setHud(-2, -2);
                        messageTimer = 20;
                        nextMenuState = 2;
                        break;
                    }
                    int oldQuantity = this.quantity;
                    // Type 5 without flag 10 only ever sells one unit at a time.
                    if (shopType != 5 || Game.party.flags[10])
                    {
                        if (DataReader.keyPressed(262400L))
                        {
                            this.quantity -= 10;
                        }
                        else if (DataReader.keyPressed(131076L))
                        {
                            this.quantity += 10;
                        }
                        else if (DataReader.keyPressed(65600L))
                        {
                            this.quantity++;
                        }
                        else if (DataReader.keyPressed(32784L))
                        {
                            this.quantity--;
                        }
                    }
                    if (this.quantity <= 0)
                    {
                        this.quantity = 1;
                    }
                    // no more than 99 of an item, counting the equipped ones
                    if (this.quantity + ownedCount + Game.equippedCount(Game.shopItems[shopType][shopLevel][itemMenu.selected]) > 99)
                    {
                        this.quantity = 99 - (ownedCount + Game.equippedCount(Game.shopItems[shopType][shopLevel][itemMenu.selected]));
                    }
                    // The gold clamp runs last, so it wins over the 99 cap. For example, at price
                    // 30 with 100 gold, asking for 5 gives 6*30 > 100, so quantity becomes 3.
                    if ((this.quantity + 1) * Game.itemTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][0] > Game.party.gold)
                    {
                        this.quantity = Game.party.gold / Game.itemTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][0];
                    }
                    if (oldQuantity != this.quantity)
                    {
                        Game.playSound(1, 0);
                        redraw = true;
                    }
                    break;
                }
            case 4:
                if (messageTimer <= 0)
                {
                    switch (sellMenu.update())
                    {
                    case -2:
                        Game.playSound(1, 8);
                        nextMessageId = 1;
                        nextMenuState = 1;
                        break;
                    case -1:
                        break;
                    default:
                        if (Game.party.inventory[sellMenu.selected][1] == 0)
                        {
                            Game.playSound(1, 2);
                            break;
                        }
                        Game.playSound(1, 1);
                        this.quantity = 1;
                        nextMessageId = 7;
                        nextMenuState = 5;
                        break;
                    }
                }
                break;
            case 5:
                {
                    int oldQuantity = this.quantity;
                    messageId = 7;
                    if (DataReader.keyPressed(8192L))
                    {
                        Game.playSound(1, 8);
                        nextMessageId = 6;
                        nextMenuState = 4;
                        break;
                    }
                    if (DataReader.keyPressed(20512L))
                    {
                        Game.playSound(1, 10);
                        cooldownTicks = 20;
                        messageId = 8;
                        nextMessageId = 6;
                        messageTimer = 20;
                        // items sell for half their price
                        Game.party.gold += this.quantity * (Game.itemTable[Game.party.inventory[sellMenu.selected][0]][0] / 2);
                        // The unit price is halved before multiplying. A price of 25 sells 3 units
                        // for 3*12 = 36. The price is read from the slot before removeItem changes
                        // it.
                        Game.removeItem(Game.party.inventory[sellMenu.selected][0], this.quantity);
                        // Gold is capped at 999999 only after the sale is added.
                        if (Game.party.gold > 999999)
                        {
                            Game.party.gold = 999999;
                        }
                        nextMenuState = 4;
                        break;
                    }
                    if (DataReader.keyPressed(262400L))
                    {
                        this.quantity -= 10;
                    }
                    else if (DataReader.keyPressed(131076L))
                    {
                        this.quantity += 10;
                    }
                    else if (DataReader.keyPressed(65600L))
                    {
                        this.quantity++;
                    }
                    else if (DataReader.keyPressed(32784L))
                    {
                        this.quantity--;
                    }
                    if (this.quantity <= 0)
                    {
                        this.quantity = 1;
                    }
                    // Quantity is clamped to the count held in the selected slot, which state 4
                    // checked to be nonzero.
                    if (this.quantity > Game.party.inventory[sellMenu.selected][1])
                    {
                        this.quantity = Game.party.inventory[sellMenu.selected][1];
                    }
                    if (oldQuantity != this.quantity)
                    {
                        Game.playSound(1, 0);
                    }
                    break;
                }
            case 6:
                setPreview(0);
                switch (mainMenu.update())
                {
                case -2:
                    Game.playSound(1, 8);
                    finished = true;
                    leaveShop();
                    break;
                case -1:
                    if (mainMenu.changed)
                    {
                        redraw = true;
                    }
                    break;
                default:
                    Game.playSound(1, 1);
                    // In this state the choice comes from mainMenu.selected. Entry 0 learns a
                    // spell, entry 1 leaves, and any other entry does nothing.
                    if (mainMenu.selected == 0)
                    {
                        nextMessageId = 19;
                        // The preview uses column 9 of the shop's first spell, which is the same
                        // mask that learnSpell tests.
                        setPreview(Game.spellTable[Game.shopItems[shopType][shopLevel][0]][9]);
                        nextMenuState = 7;
                        break;
                    }
                    if (mainMenu.selected == 1)
                    {
                        finished = true;
                        leaveShop();
                    }
                    break;
                }
                break;
            case 7:
                switch (itemMenu.update())
                {
                case -2:
                    Game.playSound(1, 8);
                    nextMessageId = 9;
                    nextMenuState = 6;
                    break;
                case -1:
                    if (itemMenu.changed)
                    {
                        redraw = true;
                        setPreview(Game.spellTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][9]);
                    }
                    break;
                default:
                    // Column 10 of spellTable is the spell's price. Gold is checked only here, not
                    // in learnSpell.
                    if (Game.spellTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][10] > Game.party.gold)
                    {
                        cooldownTicks = 10;
                        messageId = 10;
                        nextMessageId = 9;
                        messageTimer = 10;
                        Game.playSound(1, 2);
                        break;
                    }
                    Game.playSound(1, 1);
                    nextMessageId = 11;
                    Game.memberCursor = 0;
                    nextMenuState = 8;
                    break;
                }
                break;
            case 8:
                messageId = 11;
                if (DataReader.keyPressed(8192L))
                {
                    Game.playSound(1, 8);
                    setPreview(Game.spellTable[Game.shopItems[shopType][shopLevel][itemMenu.selected]][9]);
                    nextMessageId = 9;
                    nextMenuState = 7;
                    break;
                }
                if (DataReader.keyPressed(20512L))
                {
                    // Success or failure, control returns to state 7. learnSpell has already
                    // queued the result message.
                    if (learnSpell(Game.shopItems[shopType][shopLevel][itemMenu.selected], Game.memberCursor))
                    {
                        Game.playSound(1, 10);
                    }
                    else
                    {
                        Game.playSound(1, 2);
                    }
                    nextMenuState = 7;
                    break;
                }
                if (!DataReader.keyPressed(131076L) && !DataReader.keyPressed(32784L))
                {
                    if (!DataReader.keyPressed(262400L) && !DataReader.keyPressed(65600L))
                    {
                        break;
                    }
                    Game.playSound(1, 0);
                    // The member cursor wraps around members 0..3.
                    if (++Game.memberCursor > 3)
                    {
                        Game.memberCursor = 0;
                    }
                    break;
                }
                Game.playSound(1, 0);
                if (--Game.memberCursor < 0)
                {
                    Game.memberCursor = 3;
                }
                break;
            default:
                break;
            }
        }
        else
        {
            cooldownTicks--;
        }
        // The map music is restarted only on the frame the shop closes.
        if (finished)
        {
            Game.playSound(0, musicId);
        }
        // messageId changes only after the timer reaches 0.
        if (messageTimer <= 0)
        {
            messageId = nextMessageId;
        }
        else
        {
            messageTimer--;
        }
        // HUD layout: during a cooldown it uses (-2,-2). The list states 0, 1 and 6 use 149,91,
        // and all other states use 149,150.
        if (cooldownTicks > 0)
        {
            Game.setHud(-2, -2);
        }
        else if (menuState != 0 && menuState != 1 && menuState != 6)
        {
            if (menuState != 0)
            {
                Game.setHud(149, 150);
            }
        }
        else
        {
            Game.setHud(149, 91);
        }
        return finished;
    }

    /**
     * Runs the inn screen. Returns true once updateInn reports state 12.
     */
    private boolean updateService()
    {
        switch (menuState)
        {
        // As in the shop, the two script bytes for type and level are read once, on entry.
        case 0:
            DataReader.setKeyDelay(5);
            serviceState = 0;
            shopType = readByte();
            shopLevel = readByte();
            redraw = true;
            menuState = 1;
            messageTimer = 0;
            messageId = 0;
            nextMessageId = 0;
            resetMenus();
            break;
        case 1:
            serviceState = updateInn(serviceState, shopType, shopLevel);
            // State 12 ends the inn. The sprite reference is dropped before returning true.
            if (serviceState == 12)
            {
                serviceSprite = null;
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
        if ((Game.spellTable[spell][9] & Game.party.members[member].spellMask()) == 0)
        {
            cooldownTicks = 10;
            messageId = 14;
            nextMessageId = 9;
            messageTimer = 10;
            return false;
        }
        // The whole school is checked for a duplicate before any empty slot is filled, so a spell
        // is never stored twice.
        for (int slot = 0; slot < 3; slot++)
        {
            if (Game.party.members[member].spells[school][slot] == spell)
            {
                cooldownTicks = 10;
                messageId = 15;
                nextMessageId = 9;
                messageTimer = 10;
                return false;
            }
        }
        for (int slot = 0; slot < 3; slot++)
        {
            // A slot value of 0 means empty. The spell id is stored as a byte.
            if (Game.party.members[member].spells[school][slot] == 0)
            {
                Game.party.members[member].spells[school][slot] = (byte) spell;
                Game.party.gold -= Game.spellTable[spell][10];
                cooldownTicks = 10;
                messageId = 12;
                nextMessageId = 9;
                messageTimer = 10;
                return true;
            }
        }
        // All three slots of the school are taken.
        cooldownTicks = 10;
        messageId = 13;
        nextMessageId = 9;
        messageTimer = 10;
        return false;
    }

}

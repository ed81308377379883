/*
 * A shop-and-service screen driven one frame at a time: updateStartup reads two bytes into chapter
 * and category, loads a preview sprite, then calls updateSelection on each frame until that state
 * machine reaches state 12. updateSelection covers several flows. States 1 and 2 are a paid
 * restore, ending in a fade and a reload of the three save slots (8, 9). States 3 to 7 choose a
 * slot and save the party. States 10 and 11 pick a member whose status bit 0x1 is set and clear it
 * for a price. paintScreen2 draws according to layoutType. The logic and painting code share
 * needsRedraw, cooldown, and the hint fields actionKind, nextCode and hintTimer. selectShopItem
 * and equipItem set the same hint fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {
    private int[] tileTypes;
    private int frameCount;
    private int layoutType;
    private int activeState;
    private boolean paused;
    private int mapId;
    private int chapter;
    private int category;
    /**
     * Animation row passed to drawFrame for each of the four members, indexed 0 to 3 like
     * party.members.
     */
    private int[] levels = new int[4];
    private int[] availableSlots;
    private int[] prevX;
    private int[] entityLastTimer;
    private int[] entityMoveX;
    private int[] entityTarget;
    private int[] itemPrices;
    private int maxSlots = 4;
    private int[] effectOffsetsY;
    private int cellOffsetX;
    private int effectTick;
    private int mode;
    private boolean dirty4;
    private int pendingSlot;
    private int lastDirection = 0;
    /**
     * Message code that actionKind falls back to once hintTimer has run out; setting only nextCode
     * changes the status line on the next expiry.
     */
    private int nextCode;
    /**
     * Code drawn in the top strip as text id 60 + actionKind, so a value of 10 shows text 70.
     */
    private int actionKind;
    /**
     * Frames left before actionKind is replaced by nextCode; 10 keeps a short message up for ten
     * updateSelection calls.
     */
    private int hintTimer;
    private boolean autoMode;
    /**
     * While non-zero, updateSelection skips its whole state switch and only counts down, so input
     * is ignored for that many calls.
     */
    private int cooldown = 0;
    private static short[][] shortTable;
    private static byte[] byteTable;
    private static byte[] palette;
    private Sprite charPreview;
    private int panY = 0;
    private int bonusCount;
    /**
     * Draw positions of the four members, as {x, y} per member index. For a 320-pixel-high screen,
     * member 0 is at (220, 126) and members 1 to 3 are at (290, 60), (290, 126) and (290, 193).
     * Both y values depend on screenHeight when the object is built, and state 0 writes them
     * again.
     */
    private int[][] buttonPositions = {{220, BitMask.screenHeight / 2 - 100 + 66}, {290, BitMask.screenHeight / 2 - 100}, {290, BitMask.screenHeight / 2 - 100 + 66},
            {290, BitMask.screenHeight / 2 - 100 + 133}};
    private int animTick3 = 0;
    /**
     * Static flag set by the update code and cleared by the painter once it has drawn the parts
     * that are only refreshed on demand.
     */
    public static boolean needsRedraw;
    /**
     * The static menus outlive a single screen object; state 0 builds them through initWidgets
     * only while mainMenu is still null.
     */
    private static Menu mainMenu;
    private static Menu detailPanel;
    /**
     * Its selected index picks the shop item that paintScreen2 shows for the current chapter and
     * category.
     */
    private static Menu activeRenderer;

    /** Select a shop item; returns false and shows a hint when the party cannot afford it. */
    private boolean selectShopItem(int index) {
        needsRedraw = true;
        // Column 9 of the item row is passed to setFilter before the price is checked, so the
        // filter changes even when the purchase is refused.
        setFilter(GameBase.itemTable[GameBase.shopItems[chapter][category][index]][9]);
        // Column 10 holds the price. Spending exactly all the gold is allowed, because only a
        // price strictly greater than the gold fails.
        if (GameBase.itemTable[GameBase.shopItems[chapter][category][index]][10] > GameBase.party.gold) {
            // A failed purchase shows message 10 for ten frames, then reverts to code 9, and
            // blocks input for ten calls.
            cooldown = 10;
            actionKind = 10;
            nextCode = 9;
            hintTimer = 10;
            return false;
        }
        // On success, no hint timer is started, so code 11 takes over on the next updateSelection
        // call whose hintTimer is already zero.
        nextCode = 11;
        return true;
    }

    /** Update the service screen. Returns true once the screen has been closed. */
    private boolean updateStartup() {
        switch (layoutType) {
            case 0 :
                // mapId doubles as the updateSelection state, and resetting it to 0 makes the next
                // frame run the setup branch.
                mapId = 0;
                // The two reads are order-dependent: the first byte becomes chapter and the second
                // becomes category, and both later index shopItems and servicePrices.
                chapter = readByte();
                category = readByte();
                needsRedraw = true;
                layoutType = 1;
                hintTimer = 0;
                actionKind = 0;
                nextCode = 0;
                // The preview sprite is loaded once, here; it is dropped when state 12 is reached.
                openStartDialog();
                break;

            case 1 :
                int prevMapId = mapId;
                mapId = updateSelection(mapId, chapter, category);
                // drawState is redrawn only when a frame changed the state, not on every frame.
                if (mapId != prevMapId) drawState(stateCode);

                // State 12 is the exit state that every cancel path sets, and returning true tells
                // the caller the screen is finished.
                if (mapId == 12) {
                    charPreview = null;
                    return true;
                }
        }
        return false;
    }

    /** Put an item into a free equipment slot of a member and pay for it. */
    private boolean equipItem(int itemId, int memberIndex) {
        // Items come in blocks of 32, with four ids per equipment group. For example, id 45 gives
        // (44 % 32) / 4 = 3, and id 1 gives group 0, so the group always falls in 0 to 7.
        int group = (itemId - 1) % 32 / 4;
        // Column 9 is a bit set of who may use the item. If none of its bits overlap the member's
        // equipMask, the purchase fails with message 14.
        if ((GameBase.itemTable[itemId][9] & GameBase.party.members[memberIndex].equipMask()) == 0) {
            cooldown = 10;
            actionKind = 14;
            nextCode = 9;
            hintTimer = 10;
            return false;
        }
        // Each group holds three slots; owning the same id already fails with message 15 before
        // any free slot is looked at.
        for (int i = 0; i < 3; i++) {
            if (GameBase.party.members[memberIndex].equipment[group][i] == itemId) {
                cooldown = 10;
                actionKind = 15;
                nextCode = 9;
                hintTimer = 10;
                return false;
            }
        }
        // A slot value of 0 means empty, and the item goes into the lowest empty slot; the id is
        // stored as a byte.
        for (int i = 0; i < 3; i++) {
            if (GameBase.party.members[memberIndex].equipment[group][i] == 0) {
                GameBase.party.members[memberIndex].equipment[group][i] = (byte) itemId;
                // Affordability is tested separately by selectShopItem; this method only subtracts
                // the column-10 price.
                GameBase.party.gold -= GameBase.itemTable[itemId][10];
                cooldown = 10;
                actionKind = 12;
                nextCode = 9;
                hintTimer = 10;
                return true;
            }
        }
        // Reached only when all three slots of the group are filled with other items; it reports
        // message 13.
        cooldown = 10;
        actionKind = 13;
        nextCode = 9;
        hintTimer = 10;
        return false;
    }

    /** Load the preview sprite from resource pack "c". */
    private void openStartDialog() {
        // The pack has to be open while loadSprite reads from it and is closed straight
        // afterwards.
        BitMask.openPack("c", GameBase.packIndex);
        charPreview = GameBase.loadSprite(70, 14, 15, 0);
        BitMask.closePack();
    }

    /** Run one step of the selection screen and return the next state. */
    private int updateSelection(int state, int chapter, int category) {
        // The list menu is shown again on the setup frame and whenever the game is suspended.
        if (GameBase.suspended || state == 0) showListMenu();

        // In auto mode, sound 7 is restarted every tenth tick during the menu states 1, 2, 10 and
        // 11, but only while neither sound 7 nor sound 19 is already playing.
        if (autoMode == true) {
            if ((state == 1 || state == 2 || state == 10 || state == 11) && (BitMask.tick % 10 == 0)
                    && (!GameBase.isSoundPlaying(0, 7) && !GameBase.isSoundPlaying(0, 19))) GameBase.playSound(0, 7);
        }

        // Only states 8 and 9 reach the timeout counter after the switch.
        update:
        if (cooldown == 0) {
            switch (state) {
                // Setup: it stops music, resets the filter and builds the menu. Chapter 0 then
                // goes to the paid-restore menu (state 1), and any other chapter goes to the
                // member list (state 10).
                case 0 :
                    GameBase.stopSound(0);
                    mode = 1;
                    GameBase.inMenu = true;
                    setFilter(0);
                    lastDirection = 0;
                    // Lazy creation means that later screens reuse the same static menus.
                    if (mainMenu == null) initWidgets();
                    if (chapter == 0) {
                        GameBase.setSoftKeys(149, 150);
                        state = 1;
                        hintTimer = 0;
                        nextCode = 16;
                        mainMenu.labels = new byte[][]{BitMask.getText(90), BitMask.getText(91)};
                    } else {
                        GameBase.setSoftKeys(149, 150);
                        GameBase.setBackdrop(10);
                        // A null result means no member qualifies, which leaves state 10 only the
                        // exit key and the message code 20.
                        availableSlots = getUnlockedSlots();
                        state = 10;
                        if (availableSlots != null) {
                            nextCode = 21;
                        } else {
                            nextCode = 20;
                        }
                        mainMenu.labels = new byte[][]{BitMask.getText(38), BitMask.getText(39)};
                    }
                    // The menu is reset on each entry: first entry selected, no scroll,
                    // wrap-around, no highlight and no scrollbar.
                    mainMenu.setBounds(0, 48, 100, 130);
                    mainMenu.selected = 0;
                    mainMenu.scrollOffset = 0;
                    mainMenu.layout();
                    mainMenu.wrap = true;
                    mainMenu.highlight = -1;
                    mainMenu.scrollbar = false;
                    // Ten calls of input lockout keep the key press that opened the screen from
                    // also choosing a menu entry.
                    cooldown = 10;

                    // The positions are rewritten from the current screenHeight, so they stay
                    // correct even if the screen size differs from when the object was built.
                    buttonPositions[0][0] = 220;
                    buttonPositions[0][1] = BitMask.screenHeight / 2 - 100 + 66;
                    buttonPositions[1][0] = 290;
                    buttonPositions[1][1] = BitMask.screenHeight / 2 - 100;
                    buttonPositions[2][0] = 290;
                    buttonPositions[2][1] = BitMask.screenHeight / 2 - 100 + 66;
                    buttonPositions[3][0] = 290;
                    buttonPositions[3][1] = BitMask.screenHeight / 2 - 100 + 133;
                    break update;

                case 1 :
                    // update returns -2 to leave, -1 while nothing has been chosen, and any other
                    // value once an entry has been picked.
                    switch (mainMenu.update()) {
                        case -2 :
                            GameBase.playSound(1, 8);
                            state = 12;
                            resetGame();
                            break;

                        case -1 :
                            break;

                        default :
                            if (mainMenu.selected == 0) {
                                // The price is looked up as servicePrices[category][chapter]. If
                                // the party is short, it gets message 10, and the fallback code
                                // depends on the chapter.
                                if (GameBase.party.gold < GameBase.servicePrices[category][chapter]) {
                                    GameBase.playSound(1, 2);
                                    actionKind = 10;
                                    hintTimer = 10;
                                    if (chapter == 0) {
                                        nextCode = 16;
                                    } else {
                                        nextCode = 17;
                                    }
                                } else {
                                    frameCount = 0;
                                    // In chapter 0, the first confirmation only relabels the menu
                                    // and moves to state 2, where a second choice actually pays.
                                    if (chapter == 0) {
                                        GameBase.playSound(1, 1);
                                        nextCode = 17;
                                        mainMenu.labels[0] = BitMask.getText(38);
                                        mainMenu.labels[1] = BitMask.getText(39);

                                        GameBase.setSoftKeys(149, 150);
                                        return 2;
                                    }
                                    // For other chapters, this branch starts the fade effect from
                                    // frame 0 and moves to state 11, where the chosen member is
                                    // changed.
                                    GameBase.setSoftKeys(-1, -1);
                                    nextCode = 22;
                                    Effect.frame = 0;
                                    state = 11;
                                }
                            } else {
                                // The second entry leaves the screen the same way as a cancel, but
                                // plays the confirm sound.
                                GameBase.playSound(1, 1);
                                state = 12;
                                resetGame();
                            }
                            break;
                    }
                    break update;

                case 2 :
                    switch (mainMenu.update()) {
                        case -2 :
                            GameBase.playSound(1, 8);
                            // A cancel that came from a touch target of 1 leaves the screen; any
                            // other cancel returns to state 1 and restores its labels.
                            if (GameBase.touchedIndex != -1 && GameBase.touchTargets[GameBase.touchedIndex] == 1) {
                                state = 12;
                                resetGame();
                            } else {
                                nextCode = 16;
                                needsRedraw = true;
                                state = 1;
                                GameBase.setSoftKeys(149, 150);
                                mainMenu.labels[0] = BitMask.getText(90);
                                mainMenu.labels[1] = BitMask.getText(91);
                            }
                            break;

                        case -1 :
                            break;

                        default :
                            GameBase.playSound(1, 1);
                            if (mainMenu.selected == 0) {
                                // The price is checked a second time here, because gold could have
                                // changed since state 1.
                                if (GameBase.party.gold < GameBase.servicePrices[category][chapter]) {
                                    actionKind = 10;
                                    hintTimer = 10;
                                    nextCode = 16;
                                } else {
                                    needsRedraw = true;
                                    GameBase.startFade(0);
                                    nextCode = 18;
                                    // The price is paid before the boost is applied, and the fade
                                    // started just above runs while state 8 reloads the save
                                    // slots.
                                    GameBase.party.gold -= GameBase.servicePrices[category][chapter];
                                    // Type 0 is the largest boost: +1000 HP and +10 to each stat,
                                    // both capped at the maximum.
                                    applyPowerBoost(0);
                                    GameBase.setSoftKeys(-1, -1);
                                    state = 8;
                                }
                            } else {
                                // Declining returns to the first menu. Only the left soft key is
                                // set here, whereas state 0 set both.
                                GameBase.setSoftKeys(149, -1);
                                nextCode = 16;
                                mainMenu.labels[0] = BitMask.getText(90);
                                mainMenu.labels[1] = BitMask.getText(91);
                                needsRedraw = true;
                                state = 1;
                            }
                            break;
                    }
                    break update;

                case 3 :
                    // This builds a list of the three save slots plus one extra item, and reopens
                    // it on the slot that was chosen last.
                    GameBase.setSoftKeys(149, 150);
                    GameBase.listIndex = selectedMember;
                    GameBase.clearList();
                    GameBase.listShowsParty = false;
                    GameBase.listShowsDetails = false;
                    for (int i = 0; i < 3; i++) {
                        GameBase.addPartyEntry(GameBase.saveSlots[i], i + 1, i != 0);
                    }
                    GameBase.setListTitle(BitMask.getText(83));
                    GameBase.addListItem(BitMask.getText(84), false);
                    GameBase.buildList();
                    GameBase.openList(GameBase.listIndex);
                    state = 4;
                    drawState(stateCode);
                    break update;

                case 4 :
                    // In the slot list, a cancel discards the loaded slots and exits. The -1
                    // branch keeps listIndex tracking the cursor so that a confirm can read the
                    // slot directly.
                    switch (GameBase.updateList()) {
                        case -2 :
                            GameBase.playSound(1, 8);
                            GameBase.saveSlots = null;
                            state = 12;
                            resetGame();
                            break;
                        case -1 :
                            GameBase.listIndex = GameBase.currentListIndex();
                            break;
                        default :
                            selectedMember = GameBase.listIndex;
                            GameBase.playSound(1, 1);
                            state = 5;
                            break;
                    }
                    break update;

                case 5 :
                    // This builds the detail list for the chosen slot: the party entry, then a
                    // label made of text 85 and the slot number counted from 1, then text 86.
                    GameBase.preparePartyData(GameBase.party);
                    GameBase.clearList();
                    GameBase.listShowsParty = true;
                    GameBase.listShowsDetails = false;
                    GameBase.addPartyEntry(GameBase.party, -1, false);
                    GameBase.setListTitle(BitMask.getText(83));
                    GameBase.addListItem(BitMask.toText(GameBase.getString(85) + " " + (1 + selectedMember)), false);

                    GameBase.addListItem(BitMask.getText(86), true);

                    // Text 87 is added only when the stored slot's first member has a non-zero
                    // maxHp.
                    if (GameBase.saveSlots[selectedMember].members[0].maxHp != 0) GameBase.addListItem(BitMask.getText(87), true);

                    GameBase.buildList();
                    GameBase.openList(0);
                    // The cursor starts on entry 1, so entry 0, which overwrites the slot, needs a
                    // deliberate move before it is chosen.
                    GameBase.listIndex = 1;
                    GameBase.listMenu.selected = 1;
                    state = 6;
                    break update;

                case 6 :
                    switch (GameBase.listMenu.update()) {
                        case -2 :
                            GameBase.playSound(1, 8);
                            state = 3;
                            break;
                        case -1 :
                            break;
                        default :
                            GameBase.listIndex = GameBase.listMenu.selected;
                            // Entry 0 writes the party to disk and also replaces the cached slot,
                            // so the list shown next matches what was saved.
                            if (GameBase.listIndex == 0) {
                                GameBase.playSound(1, 1);
                                GameBase.saveParty(GameBase.party, selectedMember);

                                GameBase.saveSlots[selectedMember] = GameBase.party;
                                state = 7;
                                needsRedraw = true;
                                GameBase.setSoftKeys(-1, 150);
                                break;
                            }
                            // Every other entry counts as going back, with the cancel sound, to
                            // the slot list.
                            GameBase.playSound(1, 8);
                            state = 3;
                            break;
                    }
                    break update;

                case 7 :
                    // The screen waits here after saving until the key mask 8192 is pressed, then
                    // shows the slot list again.
                    if (BitMask.keyPressed(8192L, 8192L)) {
                        GameBase.playSound(1, 1);
                        state = 3;
                    }
                    break update;

                case 8 :
                    // The three save slots are reloaded from storage into a fresh array, and the
                    // selection follows GameBase.chosenSlot.
                    GameBase.setSoftKeys(-1, -1);
                    frameCount = 0;

                    selectedMember = GameBase.chosenSlot;

                    GameBase.saveSlots = new Party[3];
                    for (int i = 0; i < GameBase.saveSlots.length; i++) {
                        GameBase.saveSlots[i] = GameBase.loadParty(i);
                    }
                    GameBase.playSound(0, 19);
                    state = 9;
                    break;

                // Waiting state. Like state 8, it falls through to the frame counter below, which
                // later moves to state 3.
                case 9 :
                    break;

                case 10 :
                    // With no qualifying member, only the key mask 8192 does anything, and it
                    // exits the screen.
                    if (availableSlots == null) {
                        nextCode = 20;

                        if (BitMask.keyPressed(8192L, 8192L)) {
                            GameBase.playSound(1, 1);
                            state = 12;
                            resetGame();
                        }
                    } else {
                        nextCode = 21;

                        if (BitMask.keyPressed(8192L, 8192L)) {
                            GameBase.playSound(1, 8);
                            state = 12;
                            resetGame();
                        } else if (BitMask.keyPressed(20512L, 20512L)) {
                            GameBase.playSound(1, 1);
                            nextCode = 17;
                            needsRedraw = true;
                            state = 1;
                        } else if (BitMask.keyPressed(131076L, 131136L)) {
                            GameBase.playSound(1, 0);
                            if (GameBase.listCursor > 0) {
                                GameBase.listCursor--;
                            } else {
                                GameBase.listCursor = availableSlots.length - 1;
                            }
                        } else if (BitMask.keyPressed(262400L, 262160L)) {
                            GameBase.playSound(1, 0);
                            if (GameBase.listCursor < availableSlots.length - 1) {
                                GameBase.listCursor++;
                            } else {
                                GameBase.listCursor = 0;
                            }
                        } else if (BitMask.keyPressed(65600L, 65792L)) {
                            GameBase.playSound(1, 0);
                            GameBase.listCursor = 0;
                        } else if (BitMask.keyPressed(32784L, 32772L)) {
                            GameBase.playSound(1, 0);
                            GameBase.listCursor = availableSlots.length - 1;
                        }

                        // With inputMode 0, the cursor drives touchedIndex. Otherwise a touch on
                        // targets 0 to 3 sets the cursor through touchTargets.
                        if (BitMask.inputMode == 0) {
                            GameBase.touchedIndex = GameBase.listCursor;
                        } else if (GameBase.touchedIndex >= 0 && GameBase.touchedIndex < 4) {
                            GameBase.listCursor = GameBase.touchTargets[GameBase.touchedIndex];
                        }
                    }
                    break update;

                case 11 :
                    // Effect.frame advances on every call, and the member is changed only after
                    // fader.advance reports true for that frame.
                    needsRedraw = true;
                    Effect.frame++;
                    // Because of the && short-circuit, unlockSlot, and with it the payment, runs
                    // only once the fade step has returned true.
                    if (GameBase.fader.advance(1, Effect.frame) && unlockSlot(availableSlots[GameBase.listCursor])) {
                        availableSlots = getUnlockedSlots();
                        // The cursor is clamped after the list shrinks. For example, with three
                        // entries and the cursor on index 2, one member cleared leaves two
                        // entries, so the cursor moves to 1.
                        if (availableSlots != null && GameBase.listCursor >= availableSlots.length) GameBase.listCursor = availableSlots.length - 1;
                        setFilter(0);
                        needsRedraw = true;
                        state = 10;
                        if (availableSlots == null) {
                            GameBase.setSoftKeys(-1, 150);
                        } else {
                            GameBase.setSoftKeys(149, 150);
                        }
                    }
                    break update;

                default :
                    break update;
            }
            // Only states 8 and 9 get here. frameCount is reset to 0 in state 8, and the limit is
            // screenHeight / 8 + 1. On a 320-pixel screen the limit is 41, so the 42nd count
            // switches to state 3.
            frameCount += 1;
            if (frameCount > BitMask.screenHeight / 8 + 1) state = 3;
        } else {
            // A blocked call still runs the exit and hint handling below, so messages keep timing
            // out during a lockout.
            cooldown -= 1;
        }
        // Leaving the screen stops channel 0 and drops the preview sprite before updateStartup
        // sees state 12.
        if (state == 12) {
            GameBase.stopSound(0);
            charPreview = null;
        }
        // While hintTimer is above zero, the message shown in actionKind stays and the timer
        // counts down. At zero, actionKind follows nextCode on every call.
        if (hintTimer <= 0) {
            actionKind = nextCode;
        } else {
            hintTimer--;
        }
        return state;
    }

    /**
     * Adds HP and stat points to every member whose status bit 0x1 is clear, capped at each
     * maximum. Type 0 gives +1000 HP and +10 stats; type 1 gives +30 HP and type 2 gives +60 HP,
     * both without stats; type 3 gives +999 HP and +10 stats. Any other value acts like type 0.
     * For example, type 1 takes 40 of 120 HP to 70.
     */
    private static void applyPowerBoost(int boostType) {
        int hpBoost = 1000;
        int statBoost = 10;
        if (boostType == 1) {
            hpBoost = 30;
            statBoost = 0;
        } else if (boostType == 2) {
            hpBoost = 60;
            statBoost = 0;
        } else if (boostType == 3) {
            hpBoost = 999;
        }
        for (int i = 0; i < 4; i++) {
            // Members with bit 0x1 set are skipped completely, so they get neither HP nor stats.
            if ((GameBase.party.members[i].status & 0x1) == 0) {
                for (int j = 0; j < 8; j++) {
                    GameBase.party.members[i].stats[j] += statBoost;
                    // Each of the eight stats is clamped separately against its own maxStats
                    // entry.
                    if (GameBase.party.members[i].stats[j] > GameBase.party.members[i].maxStats[j]) GameBase.party.members[i].stats[j] = GameBase.party.members[i].maxStats[j];
                }
                GameBase.party.members[i].hp += hpBoost;
                if (GameBase.party.members[i].hp > GameBase.party.members[i].maxHp) GameBase.party.members[i].hp = GameBase.party.members[i].maxHp;
            }
        }
    }

    /**
     * Returns, in ascending order, the indices of members whose status bit 0x1 is set, or null
     * when there are none. A first pass counts them so the array is sized exactly; for example,
     * members 1 and 3 flagged give {1, 3}.
     */
    private static int[] getUnlockedSlots() {
        int count = 0;
        for (int i = 0; i < 4; i++)
            if ((GameBase.party.members[i].status & 0x1) != 0) count++;
        if (count == 0) return null;
        int[] slots = new int[count];
        int idx = 0;
        for (int i = 0; i < 4; i++) {
            if ((GameBase.party.members[i].status & 0x1) != 0) {
                slots[idx] = i;
                idx++;
            }
        }
        return slots;
    }

    /**
     * Clears the whole status of a flagged member, sets its HP to 1 and charges
     * servicePrices[category][chapter]. It returns false and changes nothing if bit 0x1 is already
     * clear.
     */
    private boolean unlockSlot(int slotIdx) {
        if ((GameBase.party.members[slotIdx].status & 0x1) != 0) {
            GameBase.party.members[slotIdx].status = 0;
            GameBase.party.members[slotIdx].hp = 1;
            GameBase.party.gold -= GameBase.servicePrices[category][chapter];
            return true;
        }
        return false;
    }

    /** Draw the current screen state. */
    private void paintScreen2(Graphics graphics) {
        int supportIndex = 0;
        // Nothing is drawn while the update side has moved to a layout that activeState has not
        // caught up with, or while the game is suspended.
        if (layoutType != activeState) return;
        if (GameBase.suspended) return;
        // A full-repaint request draws the base screen first, and then the case for the layout
        // still draws on top of it.
        if (GameBase.repaintAll) {
            drawScreen(graphics);
            GameBase.repaintAll = false;
        }

        switch (layoutType) {
            case 0 :
                drawScreen(graphics);
                break;

            case 1 :
                if (activeState == layoutType) {
                    // This layout repaints the member column only when needsRedraw is set. The
                    // black rectangle starts at x 204 and is 106 wide, so it covers both button
                    // columns at x 220 and x 290.
                    if (needsRedraw) {
                        graphics.setColor(0);
                        graphics.fillRect(204, BitMask.screenHeight / 2 - 100, 106, 200);
                        for (int i = 0; i < 4; i++) {
                            GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, levels[i], animTick3,
                                    buttonPositions[i][0], buttonPositions[i][1], true);
                        }
                        needsRedraw = false;
                    }
                    drawWidgets(graphics);
                }

                break;

            case 2 :
                if (activeState == layoutType) {
                    // Shop view: an info panel on the right with two captions, texts 88 and 89,
                    // and their values, bonusCount and the item value, right-aligned 5 pixels from
                    // the edge.
                    GameBase.drawPanel(graphics, BitMask.screenWidth - 100, 109, 100, BitMask.screenHeight - 68 - 109 + 1);
                    drawHeader(graphics);
                    GameBase.drawText(graphics, 88, BitMask.screenWidth - 100 + 5, 121, 6);
                    GameBase.drawText(graphics, 89, BitMask.screenWidth - 100 + 5, 151, 6);
                    drawWidgets(graphics);
                    GameBase.drawPanel(graphics, 0, 49, BitMask.screenWidth, 60);
                    for (int i = 0; i < 4; i++) {
                        GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, levels[i], animTick3,
                                buttonPositions[i][0], buttonPositions[i][1], true);
                    }

                    // Costs are drawn only for chapters 0 and 1.
                    if (chapter < 2) drawCosts(graphics, (GameBase.shopItems[chapter][category][activeRenderer.selected]));
                    GameBase.drawString(graphics, "" + bonusCount, BitMask.screenWidth - 100 + 100 - 5, 136, 10);
                    GameBase.drawString(graphics, ""
                            + (GameBase.getItemValue(GameBase.shopItems[chapter][category][activeRenderer.selected])), BitMask.screenWidth - 100 + 100 - 5, 166, 10);
                    // The status text id is 350 + 2 × item id; for example, item 7 gives text 364.
                    drawStatusBar(graphics, (350 + ((2 * (GameBase.shopItems[chapter][category][activeRenderer.selected])))));
                }
                break;

            case 3 :
                if (activeState == layoutType) {
                    // This is the same info as layout 2, drawn on a wider panel, with the upgrade
                    // details added for the selected shop item.
                    GameBase.drawPanel(graphics, 0, 109, BitMask.screenWidth - 100 + 1, BitMask.screenHeight - 68 - 109 + 1);
                    GameBase.drawText(graphics, 88, BitMask.screenWidth - 100 + 5, 121, 6);
                    GameBase.drawString(graphics, "" + bonusCount, BitMask.screenWidth - 100 + 100 - 5, 136, 10);

                    GameBase.drawText(graphics, 89, BitMask.screenWidth - 100 + 5, 151, 6);
                    GameBase.drawString(graphics, ""
                            + (GameBase.getItemValue(GameBase.shopItems[chapter][category][activeRenderer.selected])), BitMask.screenWidth - 100 + 100 - 5, 166, 10);
                    drawStatusBar(graphics, (350 + ((2 * (GameBase.shopItems[chapter][category][activeRenderer.selected])))));
                    needsRedraw = false;
                    drawUpgradeInfo(graphics, true, GameBase.shopItems[chapter][category][activeRenderer.selected]);
                    drawWidgets(graphics);
                    GameBase.drawPanel(graphics, 0, 49, BitMask.screenWidth, 60);
                    for (int i = 0; i < 4; i++) {
                        GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, levels[i], animTick3,
                                buttonPositions[i][0], buttonPositions[i][1], true);
                    }

                    if (chapter < 2) drawCosts(graphics, (GameBase.shopItems[chapter][category][activeRenderer.selected]));
                }
                break;

            case 4 :
                if (activeState == layoutType) {
                    if (needsRedraw != false) {
                        drawHeader(graphics);
                        needsRedraw = false;
                    }
                    drawWidgets(graphics);
                    // The status bar follows column 0 of the party item picked in detailPanel,
                    // using the same 350 + 2 × id rule.
                    drawStatusBar(graphics, (350 + ((2 * GameBase.party.items[detailPanel.selected][0]))));
                }
                break;

            case 5 :
                if (activeState == layoutType) {
                    graphics.setColor(0);
                    // Owned-item view: the area below the header is cleared to black, and the
                    // quantity in column 1 of the party item replaces bonusCount.
                    graphics.fillRect(0, 109, BitMask.screenWidth, BitMask.screenHeight - 68 - 109 + 1);
                    drawPanels(graphics);
                    GameBase.drawText(graphics, 88, BitMask.screenWidth - 100 + 5, 121, 6);
                    GameBase.drawString(graphics, "" + GameBase.party.items[detailPanel.selected][1], BitMask.screenWidth - 100 + 100 - 5, 136, 10);

                    GameBase.drawText(graphics, 89, BitMask.screenWidth - 100 + 5, 151, 6);
                    GameBase.drawString(graphics, ""
                            + (GameBase.getItemValue(GameBase.party.items[detailPanel.selected][0])), BitMask.screenWidth - 100 + 100 - 5, 166, 10);
                    drawStatusBar(graphics, (350 + ((2 * (GameBase.party.items[detailPanel.selected][0])))));
                    needsRedraw = false;
                    drawWidgets(graphics);
                    drawUpgradeInfo(graphics, false, GameBase.party.items[detailPanel.selected][0]);
                }
                break;

            case 6 :
                if (activeState == layoutType) {
                    if (needsRedraw) {
                        graphics.setColor(0);
                        graphics.fillRect(204, BitMask.screenHeight / 2 - 100, 106, 200);
                        for (int i = 0; i < 4; i++) {
                            GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, levels[i], animTick3,
                                    buttonPositions[i][0], buttonPositions[i][1], true);
                        }
                        needsRedraw = false;
                    }

                    drawWidgets(graphics);
                }

                break;

            case 7 :
            case 8 :
                if (activeState == layoutType) {
                    if (needsRedraw) {

                        // Layouts 7 and 8 are drawn the same way. The right panel is wiped only on
                        // request, while the header, the members and the list of flags are redrawn
                        // on every paint.
                        GameBase.clearPanel(graphics, BitMask.screenWidth - 100, 109, 100, BitMask.screenHeight - 68 - 109 + 1);
                        needsRedraw = false;
                    }
                    drawWidgets(graphics);
                    GameBase.drawPanel(graphics, 0, 49, BitMask.screenWidth, 60);
                    drawHeader(graphics);
                    for (int i = 0; i < 4; i++) {
                        GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, levels[i], animTick3,
                                buttonPositions[i][0], buttonPositions[i][1], true);
                    }
                    GameBase.drawPanel(graphics, BitMask.screenWidth - 100, 109, 100, BitMask.screenHeight - 68 - 109 + 1);
                    // Bit i of column 9 adds text i + 26, and bit 8 + i adds text i + 32. Matching
                    // lines stack 15 pixels apart from y 112, so bits 0 and 9 give text 26 at y
                    // 112 and text 33 at y 127.
                    for (int i = 0; i < 6; i++) {
                        int tx = BitMask.screenWidth - 100 + 50;

                        if ((GameBase.itemTable[GameBase.shopItems[chapter][category][activeRenderer.selected]][9] & (1 << i)) != 0) {
                            GameBase.drawText(graphics, i + 26, tx, 112 + supportIndex * 15, 17);
                            supportIndex++;
                        }
                        if ((GameBase.itemTable[GameBase.shopItems[chapter][category][activeRenderer.selected]][9] & (256 << i)) != 0) {
                            GameBase.drawText(graphics, (i + 26 + 6), tx, 112 + supportIndex * 15, 17);
                            supportIndex++;
                        }
                    }
                    // This layout uses the base 579 instead of 350, still adding twice the item
                    // id.
                    drawStatusBar(graphics, (579 + ((2 * GameBase.shopItems[chapter][category][activeRenderer.selected]))));

                    // The pointer is drawn 12 pixels left of and 5 pixels below the member chosen
                    // by GameBase.targetMember.
                    GameBase.pointerSprite.draw(graphics, 0, buttonPositions[GameBase.targetMember][0] - 12, buttonPositions[GameBase.targetMember][1] + 5);
                }

                break;
        }

        // The 25-pixel top strip is cleared and redrawn on every paint, whatever the layout, so
        // the current actionKind message is always shown.
        GameBase.clearPanel(graphics, 0, 0, BitMask.screenWidth, 25);

        GameBase.drawText(graphics, 60 + actionKind, 5, 12, 6);
    }

    /**
     * Draws each member's current frame beside its button position, centred on an offset of 30 and
     * placed 15 pixels higher. When the screen is taller than it is wide, the -10 adjustment is
     * added to the x coordinate.
     */
    private void paintSlotLabels(Graphics graphics) {
        for (int i = 0; i < 4; i++) {

            int labelWidth = GameBase.characterSprites[GameBase.party.members[i].spriteIndex].getFrame(levels[i], animTick3, true);
            // The value from getFrame is passed to getFrameWidth, and subtracting half that width
            // centres the sprite on x offset 30.
            int labelX = 30 - GameBase.characterSprites[GameBase.party.members[i].spriteIndex].getFrameWidth(labelWidth) / 2;
            int yOffset = ((BitMask.screenHeight > BitMask.screenWidth) ? -10 : 0);

            GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawFrame(graphics, levels[i], animTick3,
                    buttonPositions[i][0] + labelX + yOffset,
                    buttonPositions[i][1] - 15, true);
        }
    }
}

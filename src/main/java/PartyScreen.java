import javax.microedition.lcdui.Graphics;

/**
 * Party menu screen covering items, skills, equipment and member status.
 */
public final class PartyScreen extends Game {
    private static int tick;

    private static int slideX;

    private static int slideY;

    private static int slideStep;

    private static int selected;

    private static int[] frames = new int[4];

    private static short[][] matches;

    public static int animTick;

    private static int skillId;

    private static int elementMask;
    private static byte[] flagIndex = new byte[]{46, 45, 48, 47};

    private static int panelHeight;

    private static int rowHeight;

    private static int scrollOffset = 0;

    private static int visibleRows = 4;

    private static int cursor;

    private static Menu skillMenu;

    private static Menu slotMenu;

    private static Menu levelMenu;

    private static Menu targetMenu;

    private static Menu mainMenu;

    private static Menu commandMenu;

    private static Menu itemMenu;

    private static Menu equipMenu;

    private static Menu actionMenu;

    private static Menu statMenu;

    private static Menu detailMenu;

    private static String[] statLabels = new String[4];

    private static String[] statValues = new String[4];

    private static int[] statFlags = new int[4];

    private static int returnState;

    private static int afterState;

    private static int animId;

    private static int animDir;

    private static int animStep;

    private static boolean dirty;

    private static int titleWidth = 0;

    static {
        // Unused tables.
        int[] keyCodes = {'1', '2', 'l', 'm', 'n', 'h', 'o'};
        short[] values = {0x0015, 0x004d, 0x007f};
    }

    /** Enters the party screen and builds the top menu. */
    public final void enter() {
        // A state of -1 differs from nextState 0, so enterState sets up the top menu on the next
        // frame.
        this.state = -1;
        this.nextState = 0;
        Game.repaint = true;
        initMenus();
        resetScreen();
    }

    /** {@inheritDoc} */
    public final void releaseMenus() {
        PartyScreen.skillMenu = null;
        PartyScreen.slotMenu = null;
        PartyScreen.levelMenu = null;
        PartyScreen.targetMenu = null;
        PartyScreen.mainMenu = null;
        PartyScreen.commandMenu = null;
        PartyScreen.itemMenu = null;
        PartyScreen.equipMenu = null;
        PartyScreen.actionMenu = null;
        PartyScreen.statMenu = null;
        PartyScreen.detailMenu = null;
        for (int i = 0; i < 4; i++) {
            PartyScreen.statLabels[i] = null;
            PartyScreen.statValues[i] = null;
        }
    }

    /** Refreshes sprite frame & dirty flag from status. */
    private static void updateSlots(boolean notifyRedraw) {
        for (int i = 0; i < 4; i++) {
            int prev = frames[i];
            // Frame priority is bit 0x4, then 0x2, then 0x1, then low HP. Low HP means at most a
            // tenth of maxHp by integer division. Example: with maxHp 95 the threshold is 9, so 9
            // HP shows frame 31 and 10 HP shows frame 30.
            if ((Game.party.members[i].status & 0x4) != 0) {
                frames[i] = 31;
            } else if ((Game.party.members[i].status & 0x2) != 0) {
                frames[i] = 42;
            } else if ((Game.party.members[i].status & 0x1) != 0) {
                frames[i] = 32;
            } else if (Game.party.members[i].hp <= Game.party.members[i].maxHp / 10) {
                frames[i] = 31;
            } else {
                frames[i] = 30;
            }
            // A frame change only marks the screen dirty when the caller asks. The swap step
            // passes false and repaints the overlay itself right after.
            if (prev != frames[i] && notifyRedraw) {
                dirty = true;
            }
        }
    }

    /**
     * Checks if a skill can be used on a member.
     * 
     * @param sk skill id
     * @param m member index
     * @return usable
     */
    private static boolean canUseSkill(int sk, int m) {
        boolean ok = false;
        // Column 4 of skillTable selects the kind. Kinds other than 0, 7, 8 and 15 are never
        // usable from this screen.
        switch (Game.skillTable[sk][4]) {
            case 0:
                ok = true;
                break;
            case 7:
            case 15: // Kind 07,0F: HP changed.
                // Single-target heals need a target below max HP with neither bit 0x1 nor 0x2 set.
                // Group heals are usable when any such member is hurt, whatever m is.
                if (Game.skillTable[sk][1] == 0x10) {
                    if (Game.party.members[m].hp != Game.party.members[m].maxHp
                            && (Game.party.members[m].status & 0x3) == 0) {
                        ok = true;
                    }
                } else {
                    for (int j = 0; j < 4; j++) {
                        if (Game.party.members[j].hp != Game.party.members[j].maxHp
                                && (Game.party.members[j].status & 0x3) == 0) {
                            ok = true;
                        }
                    }
                }
                break;
            case 8: // Kind 08: Status changed.
                // Kind 8 is usable only if the target has at least one of the bits in column 2,
                // the same bits applySkill clears.
                if ((Game.party.members[m].status & Game.skillTable[sk][2]) != 0) {
                    ok = true;
                }
                break;
        }
        return ok;
    }

    /**
     * Applies a skill's effect to a target member.
     * 
     * @param sk skill id
     * @param m member index
     */
    private static void applySkill(int sk, int m) {
        switch (Game.skillTable[sk][4]) {
            case 7: // Kind 07: HP changed.
                {
                    char base = Game.skillTable[sk][2];
                    // amt is base plus a value from 0 to base-1; base 20 gives 20 to 39. The
                    // unsigned shift keeps the dividend, and so the remainder, non-negative. A
                    // base of 0 would throw ArithmeticException.
                    int amt = base + (Game.random.nextInt() >>> 1) % base;
                    // With column 1 equal to 0x10 only member m is healed. Any other value heals
                    // every member with neither bit 0x1 nor 0x2 set, and m is ignored.
                    if (Game.skillTable[sk][1] == 0x10) {
                        if ((Game.party.members[m].status & 0x3) == 0) {
                            Game.party.members[m].hp += amt;
                            // HP is capped at maxHp after the random amount is added.
                            if (Game.party.members[m].hp >= Game.party.members[m].maxHp) {
                                Game.party.members[m].hp = Game.party.members[m].maxHp;
                                break;
                            }
                            break;
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
                            if ((Game.party.members[i].status & 0x3) == 0) {
                                Game.party.members[i].hp += amt;
                                if (Game.party.members[i].hp >= Game.party.members[i].maxHp) {
                                    Game.party.members[i].hp = Game.party.members[i].maxHp;
                                }
                            }
                        }
                    }
                    break;
                }
            case 8: // Kind 08: Status changed.
                // 0xFF minus the skill's mask clears those bits; example: mask 0x02 gives 0xFD.
                // Because msk has no bits above 0xFF, any higher status bits are cleared too.
                int msk = 0xFF - Game.skillTable[sk][2];
                Game.party.members[m].status &= msk;
                // After the bits are cleared, skill 0x12 leaves the target at 1 HP and skill 0x1D
                // at full HP.
                if (sk == 0x12) {
                    Game.party.members[m].hp = 1;
                }
                if (sk == 0x1D) {
                    Game.party.members[m].hp = Game.party.members[m].maxHp;
                }
                break;
            case 15: // Kind 0F: full HP restore.
                // Kind 0x0F only acts on a target with neither bit 0x1 nor 0x2 set.
                if ((Game.party.members[m].status & 0x3) == 0) {
                    Game.party.members[m].hp = Game.party.members[m].maxHp;
                    Game.party.members[m].status &= 0x3;
                }
                break;
        }
    }

    /** 
     * Replaces the equipped item in a slot, refunding the old item to inventory.
     * 
     * @param t replacement item id
     */
    private static void setSlotValue(int m, int idx, short t) {
        // s becomes 1 when the old item needs no new inventory row: either the slot was empty, or
        // a row already holding the old id had its count raised. idx 0 to 4 selects weapon, head,
        // body, hand and foot; any other idx changes nothing.
        int s = 0;
        switch (idx) {
            case 0: // Weapon
                if (Game.party.members[m].weaponSlot == 0) {
                    s = 1;
                }
                // One pass both refunds the old item and takes one of t. A row whose count drops
                // to 0 also has its id set to 0, so the row can be reused later.
                for (int i = 0; i < Game.party.items.length; i++) {
                    if (Game.party.items[i][0] == Game.party.members[m].weaponSlot + 0x07) {
                        Game.party.items[i][1]++;
                        s = 1;
                    }
                    if (Game.party.items[i][0] == t) {
                        Game.party.items[i][1]--;
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][0] = 0;
                        }
                    }
                }
                // An old item with no row of its own goes into the first row whose count is 0. If
                // every row has a nonzero count, the old item is not stored anywhere.
                if (s == 0) {
                    for (int i = 0; i < Game.party.items.length; i++) {
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][1]++;
                            Game.party.items[i][0] = (short) (Game.party.members[m].weaponSlot + 0x07);
                            break;
                        }
                    }
                }
                // Slot values are stored as item id minus 0x07 for weapons and item id minus 0x30
                // for the other four slots. Passing 0x80 as t leaves 0x79 in the weapon slot or
                // 0x50 in the others. That is why every 0x80 call is followed by clearSlot.
                Game.party.members[m].weaponSlot = (byte) (t - 0x07);
                break;
            case 1: //Head
                if (Game.party.members[m].headSlot == 0) {
                    s = 1;
                }
                for (int i = 0; i < Game.party.items.length; i++) {
                    if (Game.party.items[i][0] == Game.party.members[m].headSlot + 0x30) {
                        Game.party.items[i][1]++;
                        s = 1;
                    }
                    if (Game.party.items[i][0] == t) {
                        Game.party.items[i][1]--;
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][0] = 0;
                        }
                    }
                }
                if (s == 0) {
                    for (int i = 0; i < Game.party.items.length; i++) {
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][1]++;
                            Game.party.items[i][0] = (short) (Game.party.members[m].headSlot + 0x30);
                            break;
                        }
                    }
                }
                Game.party.members[m].headSlot = (byte) (t - 0x30);
                break;
            case 2: //Body
                if (Game.party.members[m].bodySlot == 0) {
                    s = 1;
                }
                for (int i = 0; i < Game.party.items.length; i++) {
                    if (Game.party.items[i][0] == Game.party.members[m].bodySlot + 0x30) {
                        Game.party.items[i][1]++;
                        s = 1;
                    }
                    if (Game.party.items[i][0] == t) {
                        Game.party.items[i][1]--;
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][0] = 0;
                        }
                    }
                }
                if (s == 0) {
                    for (int i = 0; i < Game.party.items.length; i++) {
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][1]++;
                            Game.party.items[i][0] = (short) (Game.party.members[m].bodySlot + 0x30);
                            break;
                        }
                    }
                }
                Game.party.members[m].bodySlot = (byte) (t - 0x30);
                break;
            case 3: //Hand
                if (Game.party.members[m].handSlot == 0) {
                    s = 1;
                }
                for (int i = 0; i < Game.party.items.length; i++) {
                    if (Game.party.items[i][0] == Game.party.members[m].handSlot + 0x30) {
                        Game.party.items[i][1]++;
                        s = 1;
                    }
                    if (Game.party.items[i][0] == t) {
                        Game.party.items[i][1]--;
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][0] = 0;
                        }
                    }
                }
                if (s == 0) {
                    for (int i = 0; i < Game.party.items.length; i++) {
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][1]++;
                            Game.party.items[i][0] = (short) (Game.party.members[m].handSlot + 0x30);
                            break;
                        }
                    }
                }
                Game.party.members[m].handSlot = (byte) (t - 0x30);
                break;
            case 4: //Foot
                if (Game.party.members[m].footSlot == 0) {
                    s = 1;
                }
                for (int i = 0; i < Game.party.items.length; i++) {
                    if (Game.party.items[i][0] == Game.party.members[m].footSlot + 0x30) {
                        Game.party.items[i][1]++;
                        s = 1;
                    }
                    if (Game.party.items[i][0] == t) {
                        Game.party.items[i][1]--;
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][0] = 0;
                        }
                    }
                }
                if (s == 0) {
                    for (int i = 0; i < Game.party.items.length; i++) {
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][1]++;
                            Game.party.items[i][0] = (short) (Game.party.members[m].footSlot + 0x30);
                            break;
                        }
                    }
                }
                Game.party.members[m].footSlot = (byte) (t - 0x30);
                break;
        }
    }

    /** Auto-equips the best usable gear for a member. */
    private static void applyRegen(int m) {
        short[][] list;
        int[] dmg = new int[2];
        if ((list = findUsable(m, 0)) != null) //Weapon
        {
            // Each candidate is compared with attack as it stands after any swap made earlier in
            // this loop. The slot ends up holding the highest-attack candidate, not just the last
            // one that beat the starting weapon.
            for (int i = 0; i < list.length; i += 1) {
                if (Game.attack(m) < Game.attackWith(m, (byte) (list[i][0] - 0x07))) {
                    setSlotValue(m, 0, list[i][0]);
                }
            }
        }
        // Jobs 8 and 2 drop the weapon when twice the level is at least the attack total. Example:
        // at level 10, an attack of 20 or less empties the slot. The 0x80 call refunds the weapon
        // and clearSlot then overwrites the leftover slot value.
        if (Game.party.members[m].jobId == 8 || Game.party.members[m].jobId == 2) {
            if ((Game.party.members[m].level << 1) >= Game.attack(m)) {
                setSlotValue(m, 0, (short) 0x80);
                clearSlot(0, m);
            }
        }
        for (int idx = 1; idx <= 4; idx += 1) {
            if ((list = findUsable(m, idx)) != null) {
                for (int i = 0; i < list.length; i += 1) {
                    // For the four non-weapon slots a candidate wins on intellect, and agility
                    // only breaks a tie.
                    dmg[0] = Game.intellect(m);
                    dmg[1] = Game.magicAttackWith(m, idx, (byte) (list[i][0] - 0x30));
                    if (dmg[0] < dmg[1]) {
                        setSlotValue(m, idx, list[i][0]);
                    } else if (dmg[0] == dmg[1]) {
                        if (Game.agility(m) < Game.magicDefenseWith(m, idx, (byte) (list[i][0] - 0x30))) {
                            setSlotValue(m, idx, list[i][0]);
                        }
                    }
                }
            }
        }
        // For the same two jobs, a level at or above intellect empties all four non-weapon slots.
        // Each slot's item is refunded before the slot is cleared.
        if (Game.party.members[m].jobId == 0x8 || Game.party.members[m].jobId == 0x2) {
            if (Game.party.members[m].level >= Game.intellect(m)) {
                setSlotValue(m, 1, (short) 0x80);
                clearSlot(1, m);
                setSlotValue(m, 2, (short) 0x80);
                clearSlot(2, m);
                setSlotValue(m, 3, (short) 0x80);
                clearSlot(3, m);
                setSlotValue(m, 4, (short) 0x80);
                clearSlot(4, m);
            }
        }
    }

    /**
     * Sets an equipment slot to empty without returning the item.
     * 
     * @param idx slot index
     */
    private static void clearSlot(int idx, int m) {
        switch (idx) {
            case 0:
                Game.party.members[m].weaponSlot = 0;
                break;
            case 1:
                Game.party.members[m].headSlot = 0;
                break;
            case 2:
                Game.party.members[m].bodySlot = 0;
                break;
            case 3:
                Game.party.members[m].handSlot = 0;
                break;
            case 4:
                Game.party.members[m].footSlot = 0;
                break;
        }
    }

    /**
     * Finds inventory items matching a slot category usable by a member.
     * 
     * @param slotType slot category
     * @return matching item rows, or null if none
     */
    private static short[][] findUsable(int m, int slotType) {
        int j = 0;
        // There is room for 40 matching row indexes. An inventory with more than 40 rows inside
        // one id range would run past this buffer.
        int[] i = new int[40];
        int minId = 0;
        int maxId = 0;
        switch (slotType) {
            case 0: //Weapon
                minId = 0x08;
                maxId = 0x2F;
                break;
            case 1: //Head
                minId = 0x41;
                maxId = 0x49;
                break;
            case 2: //Body
                minId = 0x4A;
                maxId = 0x50;
                break;
            case 3: //Hand
                minId = 0x31;
                maxId = 0x40;
                break;
            case 4: //Foot
                minId = 0x51;
                maxId = 0x58;
                break;
        }
        for (int idx = 0; idx < Game.party.items.length; idx++) {
            if (Game.party.items[idx][0] >= minId && Game.party.items[idx][0] <= maxId) {
                if (slotType == 0) {
                    if ((Game.equipTable[Game.party.items[idx][0] - 0x07][2]
                            & Game.party.members[m].equipMask()) != 0) {
                        i[j] = idx;
                        j++;
                    }
                } else {
                    if ((Game.accessoryTable[Game.party.items[idx][0] - 0x30][0]
                            & Game.party.members[m].equipMask()) != 0) {
                        i[j] = idx;
                        j++;
                    }
                }
            }
        }
        if (j == 0) {
            return null;
        }
        short[][] list = new short[j][2];
        for (int idx = 0; idx < list.length; idx++) {
            // The rows collected here are the inventory's own short[] arrays, not copies. A count
            // or id changed through Game.party.items shows up in this list too. setSlotValue calls
            // made while walking the list can therefore alter entries that have not been visited
            // yet.
            list[idx] = Game.party.items[i[idx]];
        }
        return list;
    }

    /** {@inheritDoc} */
    public final void resetScreen() {
        super.resetScreen();
        PartyScreen.skillMenu = null;
        PartyScreen.slotMenu = null;
        PartyScreen.levelMenu = null;
        PartyScreen.targetMenu = null;
        // The main menu is rebuilt with its highlighted row kept.
        if (PartyScreen.mainMenu != null) {
            int sel = PartyScreen.mainMenu.index;
            PartyScreen.mainMenu = null;
            initMenus();
            (PartyScreen.mainMenu).index = sel;
        }
        PartyScreen.commandMenu = null;
        PartyScreen.itemMenu = null;
        PartyScreen.equipMenu = null;
        PartyScreen.actionMenu = null;
        PartyScreen.statMenu = null;
        PartyScreen.detailMenu = null;
    }

    /**
     * Runs one party menu frame and the active sub-menu navigation.
     * 
     * @return result code for the caller, 0 to stay on this screen
     */
    public final int runFrame() {
        // Besides 0, the codes returned are 1 on leaving, 3 and 2 for skills 0x16 and 0x33, 5 to 7
        // for item ids 4 to 6, and 4 after the confirmation dialog is accepted.
        int r;
        // In autoMode, event 0x0b goes out on channel 0 at most once every 10 frames, and only
        // while hasEvent reports it absent.
        if (Game.autoMode && DataReader.frameCount % 10 == 0 && !Game.hasEvent(0, 0x0b)) {
            Game.sendEvent(0, 0x0b);
        }
        if (Game.fullRedraw) {
            dirty = true;
        }
        // tick cycles 0 to 99. Blinking uses tick % 2 and the status icon uses tick % 10 / 5. Both
        // 2 and 10 divide 100, so the wrap causes no visible jump.
        if (++tick >= 100) {
            tick = 0;
        }
        // Frames are refreshed every frame, so HP or status changes made by effects show without a
        // state change.
        updateSlots(true);
        switch (this.state) {
            case 0: // Top menu.
                // An update result of -2 means back, -1 means nothing chosen, and any other value
                // is the chosen row.
                if ((r = mainMenu.update()) == -2) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    this.nextState = 9;
                } else if (r != -1) {
                    Game.sendEvent(1, 1);
                    selectAction(r);
                }
                break;
            case 1: // Item list.
                switch (itemMenu.update()) {
                    case -1:
                        break;
                    case -2:
                        Game.clearEvent(1);
                        Game.sendEvent(1, 0x08);
                        // Back first cancels a pending pick-up. Only with nothing picked does it
                        // return to the command menu.
                        if (Game.selectedSlot != -1) {
                            Game.selectedSlot = -1;
                            itemMenu.previousIndex = -1;
                        } else {
                            this.nextState = 12;
                            Game.repaint = true;
                        }
                        break;
                    default:
                        Game.sendEvent(1, 1);
                        // Items take two presses. The first marks selectedSlot; a second press on
                        // the same row uses the item, and a press on another row swaps the two
                        // rows.
                        if (Game.selectedSlot != -1) {
                            short id = Game.party.items[Game.selectedSlot][0];
                            if (Game.selectedSlot == itemMenu.index) {
                                // Only ids 1 to 6 are used from here. Id 0, an empty row, is
                                // refused, and any other id opens the details page, state 13.
                                if (id <= 0 || id > 6) {
                                    if (id != 0) {
                                        this.nextState = 13;
                                    } else {
                                        Game.sendEvent(1, 2);
                                    }
                                    Game.repaint = true;
                                    break;
                                }
                                // Ids 1, 2 and 3 act through skills 0x5B, 0x5C and 0x5D, using
                                // target selection in state 22 and the skillTable rows of those
                                // skills.
                                if (id == 1) {
                                    skillId = 0x5B;
                                } else if (id == 2) {
                                    skillId = 0x5C;
                                } else if (id == 3) {
                                    skillId = 0x5D;
                                } else {
                                    Game.repaint = true;
                                    // Ids 4 to 6 work only in party mode 0 or 2 and only in
                                    // chapter 0. They leave the screen with codes 5, 6 and 7 after
                                    // Game.addItem is called with the same id and 1.
                                    if (Game.party.mode == 0 || Game.party.mode == 2) {
                                        if (Game.party.chapter != 0) {
                                            Game.sendEvent(1, 2);
                                            break;
                                        }
                                        if (id == 4) {
                                            Game.addItem(4, 1);
                                            Game.sendEvent(1, 1);
                                            return 5;
                                        }
                                        if (id == 5) {
                                            Game.addItem(5, 1);
                                            Game.sendEvent(1, 1);
                                            return 6;
                                        }
                                        if (id == 6) {
                                            Game.addItem(6, 1);
                                            Game.sendEvent(1, 1);
                                            return 7;
                                        }
                                    } else {
                                        Game.sendEvent(1, 2);
                                        break;
                                    }
                                }
                                this.nextState = 22;
                            } else {
                                // The menu's parallel label, count and icon arrays are swapped
                                // along with the inventory rows, so the list matches the new order
                                // without a rebuild.
                                short[] t = Game.party.items[itemMenu.index];
                                Game.party.items[itemMenu.index] = Game.party.items[Game.selectedSlot];
                                Game.party.items[Game.selectedSlot] = t;
                                byte[] ts = itemMenu.items[itemMenu.index];
                                itemMenu.items[itemMenu.index] = itemMenu.items[Game.selectedSlot];
                                itemMenu.items[Game.selectedSlot] = ts;
                                byte[] tv = itemMenu.values[itemMenu.index];
                                itemMenu.values[itemMenu.index] = itemMenu.values[Game.selectedSlot];
                                itemMenu.values[Game.selectedSlot] = tv;
                                int ti = itemMenu.icons[itemMenu.index];
                                itemMenu.icons[itemMenu.index] = itemMenu.icons[Game.selectedSlot];
                                itemMenu.icons[Game.selectedSlot] = ti;
                                itemMenu.previousIndex = -1;
                                Game.selectedSlot = -1;
                            }
                            Game.repaint = true;
                        } else {
                            Game.selectedSlot = itemMenu.index;
                            itemMenu.previousIndex = Game.selectedSlot;
                        }
                        break;
                }
                break;
            case 2: // Skill slot list.
                if (DataReader.isPressed(2)) {
                    Game.sendEvent(1, 0);
                    // Steps back to the previous member, wrapping 3 to 0, and skips members with
                    // bit 0x1 or 0x2 set. At least one member must have both bits clear, or the
                    // loop below never ends.
                    if (--selected < 0) {
                        selected = 3;
                    }
                    while ((Game.party.members[selected].status & 0x3) != 0) {
                        if (--selected < 0) {
                            selected = 3;
                        }
                    }
                    refreshMenus(this.state);
                    configureMenus(this.state);
                    Game.repaint = true;
                } else if (DataReader.isPressed(8)) {
                    Game.sendEvent(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    while ((Game.party.members[selected].status & 0x3) != 0) {
                        if (++selected > 3) {
                            selected = 0;
                        }
                    }
                    refreshMenus(this.state);
                    configureMenus(this.state);
                    Game.repaint = true;
                } else {
                    switch (slotMenu.update()) {
                        case -2:
                            if (Game.counts[2] == 0) {
                                slotMenu.setFocus(0);
                            }
                            Game.clearEvent(1);
                            Game.sendEvent(1, 0x08);
                            this.nextState = 14;
                            break;
                        case -1:
                            break;
                        default:
                            // The row is the level whose use count its three skills share; the
                            // column picks the skill within it.
                            int slot = slotMenu.row();
                            Game.activeSkill = Game.party.members[selected].skillIds[slot][slotMenu.column()];
                            // skillMenu entry 0 uses the skill. The other entry sends a non-empty
                            // slot to the delete confirmation, state 15.
                            if (skillMenu.index == 0) {
                                // Refused cases are a column 0 of 0x02, a level row with no uses
                                // left, an empty slot, and skills 0x16 or 0x33 during chapter 0.
                                // fillTargets greys out the same cases except the empty slot.
                                if (Game.skillTable[Game.activeSkill][0] == 0x02
                                        || Game.party.members[selected].skillUses[slot] == 0
                                        || Game.activeSkill == 0
                                        || (Game.party.chapter == 0
                                                && (Game.activeSkill == 0x16 || Game.activeSkill == 0x33)))
                                {
                                    Game.clearEvent(1);
                                    Game.sendEvent(1, 2);
                                } else {
                                    Game.sendEvent(1, 1);
                                    // Skills 0x16 and 0x33 spend their use here and leave the
                                    // screen at once. Other skills spend it later, on confirming a
                                    // target in state 16.
                                    if (Game.activeSkill == 0x16) {
                                        Game.party.members[selected].skillUses[slot]--;
                                        return 3;
                                    } else if (Game.activeSkill == 0x33) {
                                        Game.party.members[selected].skillUses[slot]--;
                                        return 2;
                                    } else {
                                        this.nextState = 16;
                                    }
                                }
                            } else {
                                if (Game.activeSkill != 0) {
                                    Game.sendEvent(1, 1);
                                    this.nextState = 15;
                                } else {
                                    Game.clearEvent(1);
                                    Game.sendEvent(1, 2);
                                }
                            }
                            break;
                    }
                }
                break;
            case 3: // Equipment commands.
                // Unlike states 2, 14 and 19, cycling here does not skip members with bit 0x1 or
                // 0x2 set.
                if (DataReader.isPressed(2)) {
                    Game.sendEvent(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    fillStatMenu(this.state);
                    Game.repaint = true;
                } else if (DataReader.isPressed(8)) {
                    Game.sendEvent(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    fillStatMenu(this.state);
                    Game.repaint = true;
                } else {
                    switch (actionMenu.update()) {
                        case -2:
                            Game.clearEvent(1);
                            Game.sendEvent(1, 0x08);
                            this.nextState = 10;
                            Game.repaint = true;
                            break;
                        case -1:
                            break;
                        default:
                            Game.sendEvent(1, 1);
                            // actionMenu entries are 0 equip, 1 automatic and 2 remove. Entries 0
                            // and 2 both continue through slot selection, state 19.
                            if (actionMenu.index == 1) {
                                // Two passes run. The second compares every candidate against the
                                // stats left by the first.
                                applyRegen(selected);
                                applyRegen(selected);
                                Game.repaint = true;
                                fillStatMenu(this.state);
                            } else {
                                this.nextState = 19;
                            }
                            break;
                    }
                }
                break;
            case 4: // Member status.
                if (DataReader.isPressed(8192)) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    Game.repaint = true;
                    this.nextState = 10;
                } else if (DataReader.isPressed(2)) {
                    Game.sendEvent(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    Game.repaint = true;
                } else if (DataReader.isPressed(8)) {
                    Game.sendEvent(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    Game.repaint = true;
                }
                break;
            case 5: // Member order selection.
                if (DataReader.isPressed(8192)) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    this.nextState = 10;
                } else if (DataReader.isPressed(20512)) {
                    // A swap needs a target with neither bit 0x1 nor 0x2 set that differs from the
                    // member picked in state 10.
                    if ((Game.party.members[memberCursor[0]].status & 0x3) == 0
                            && selected != memberCursor[0]) {
                        Game.sendEvent(1, 1);
                        // The slide offsets are reset so state 11 starts from rest.
                        slideX = 0;
                        slideY = 0;
                        slideStep = 0;
                        this.nextState = 11;
                    } else {
                        Game.clearEvent(1);
                        Game.sendEvent(1, 2);
                    }
                    break;
                } else if (DataReader.isPressed(131076)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] > 0) {
                        memberCursor[0]--;
                    } else {
                        memberCursor[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] < 3) {
                        memberCursor[0]++;
                    } else {
                        memberCursor[0] = 0;
                    }
                }
                // cursor mirrors memberCursor[0] so clampScroll can keep the highlighted row
                // inside the visible window.
                cursor = memberCursor[0];
                clampScroll();
                break;
            case 6: // Map page.
                if (DataReader.isPressed(8192)) {
                    Game.sendEvent(1, 0x08);
                    Game.closeMenu();
                    this.nextState = 0;
                } else {
                    Game.updateMenu();
                }
                break;
            case 7: // Shop page.
                if (Game.shopMenu == null) {
                    Game.openShop();
                }
                Game.updateShop();
                // There is no break here. The first shop frame also runs the list update under
                // case 27.
                this.nextState = 27;
            case 27: // Shop list.
                if ((r = Game.shopMenu.update()) >= 0) {
                    Game.sendEvent(1, 0x01);
                    Game.selectShop(r);
                    this.nextState = 28;
                }
                if (r == -2) {
                    Game.sendEvent(1, 0x08);
                    this.nextState = 0;
                }
                break;
            case 8: // Confirmation dialog.
                {
                    Game.beginScene();
                    Game.windowOpen = true;
                    Game.windowReady = false;
                    Game.showParty(Game.party, -1, false);
                    Game.showMessage(DataReader.loadString(0x68));
                    Game.showMessage(DataReader.loadString(0x69), false);
                    Game.endScene();
                    Game.setMode(0);
                    // Option 1 starts highlighted; only choosing option 0 in state 25 goes on to
                    // state 40.
                    Game.optionMenu.index = Game.menuResult = 1;
                    this.nextState = 25;
                    break;
                }
            case 9: // Leave the menu.
                // nextState is reset to 0 so the next entry starts at the top menu. Returning 1
                // hands control back to the caller.
                Game.clearEvent(0);
                this.nextState = 0;
                return 1;
            case 10: // Member selection.
                if (DataReader.isPressed(8192)) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    this.nextState = 0;
                } else if (DataReader.isPressed(20512)) {
                    // Members with bit 0x1 or 0x2 set may still be picked for equipment (3) or
                    // status (4), but not for skills or order.
                    if ((Game.party.members[memberCursor[0]].status & 0x3) == 0
                            || returnState == 4 || returnState == 3) {
                        Game.sendEvent(1, 1);
                        selected = memberCursor[0];
                        this.nextState = returnState;
                        // The skill page is entered at its header, state 14, and a returnState of
                        // 19 enters equipment at state 3.
                        switch (this.nextState) {
                            case 2:
                                this.nextState = 14;
                                break;
                            case 19:
                                this.nextState = 3;
                                break;
                        }
                    } else {
                        Game.clearEvent(1);
                        Game.sendEvent(1, 2);
                    }
                    break;
                } else if (DataReader.isPressed(131076)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] > 0) {
                        memberCursor[0]--;
                    } else {
                        memberCursor[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] < 3) {
                        memberCursor[0]++;
                    } else {
                        memberCursor[0] = 0;
                    }
                }
                cursor = memberCursor[0];
                clampScroll();
                break;
            case 11: // Member swap animation.
                // With fewer than four visible rows the slide is skipped and the swap happens on
                // the next frame.
                if (visibleRows != 4 && slideStep != 4) {
                    slideStep = 3;
                    slideX = 0;
                    slideY = 0;
                }
                switch (slideStep) {
                    case 0:
                        // Step 0 moves out 12 px in one frame. Step 1 then moves 12 px per frame
                        // until the gap between the two rows is covered; rows 0 and 3 at rowHeight
                        // 48 need 144 px over 12 frames. Step 2 moves back, step 3 swaps and step
                        // 4 returns.
                        slideX += 12;
                        if (slideX >= 12) {
                            slideX = 12;
                            slideStep = 1;
                        }
                        break;
                    case 1:
                        slideY += 12;
                        if (slideY >= Math.abs(memberCursor[0] - selected) * rowHeight) {
                            slideY = Math.abs(memberCursor[0] - selected) * rowHeight;
                            slideStep = 2;
                        }
                        break;
                    case 2:
                        slideX -= 12;
                        if (slideX <= 0) {
                            slideX = 0;
                            slideStep = 3;
                        }
                        break;
                    case 3:
                        // Step 4 hands back to member selection on the next frame, so the
                        // repainted overlay shows for one frame first.
                        slideStep = 4;
                        // The members swap only after the slide ends. frames follow the member
                        // index, so updateSlots runs again, and the overlay is repainted straight
                        // into the back buffer.
                        Combatant mb = Game.party.members[memberCursor[0]];
                        Game.party.members[memberCursor[0]] = Game.party.members[selected];
                        Game.party.members[selected] = mb;
                        updateSlots(false);
                        paintOverlay(DataReader.screen);
                        break;
                    case 4:
                        this.nextState = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 12: // Item command menu.
                handleCommand(commandMenu.update());
                break;
            case 13: // Item details.
                if (DataReader.isPressed(8192)) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    this.nextState = 1;
                }
                break;
            case 14: // Skill page header menu.
                if (DataReader.isPressed(2)) {
                    Game.sendEvent(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    while ((Game.party.members[selected].status & 0x3) != 0) {
                        if (--selected < 0) {
                            selected = 3;
                        }
                    }
                    refreshMenus(this.state);
                    configureMenus(this.state);
                    Game.repaint = true;
                } else if (DataReader.isPressed(8)) {
                    Game.sendEvent(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    while ((Game.party.members[selected].status & 0x3) != 0) {
                        if (++selected > 3) {
                            selected = 0;
                        }
                    }
                    refreshMenus(this.state);
                    configureMenus(this.state);
                    Game.repaint = true;
                } else {
                    switch (skillMenu.update()) {
                        case -2:
                            Game.clearEvent(1);
                            Game.sendEvent(1, 0x08);
                            this.nextState = 10;
                            Game.repaint = true;
                            break;
                        case -1:
                            if (skillMenu.moved) {
                                skillMenu.syncCursor(memberCursor);
                            }
                            break;
                        default:
                            skillMenu.syncCursor(memberCursor);
                            Game.sendEvent(1, 1);
                            this.nextState = 2;
                            break;
                    }
                }
                break;
            case 15: // Skill delete confirmation.
                switch (targetMenu.update()) {
                    case -1:
                        if (targetMenu.moved) {
                            targetMenu.syncCursor(memberCursor);
                        }
                        break;
                    case -2:
                        break;
                    default:
                        Game.sendEvent(1, 1);
                        // Entry 0 deletes by setting the skill id to 0; entry 1 keeps the skill.
                        if (targetMenu.index == 0) //Delete
                        {
                            Game.party.members[selected].skillIds[slotMenu.row()][slotMenu.column()] = 0;
                        }
                        this.nextState = 2;
                        break;
                }
                break;
            case 16: // Skill target selection.
                if (DataReader.isPressed(8192)) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    this.nextState = 2;
                } else if (DataReader.isPressed(20512)) {
                    if (canUseSkill(Game.activeSkill, memberCursor[0])) {
                        // The use is spent on confirming, before the effect plays. The current
                        // page is painted into the back buffer so the effect draws over it.
                        Game.party.members[selected].skillUses[slotMenu.row()]--;
                        paintState(DataReader.screen);
                        this.nextState = 26;
                        // The sequence is state 26 to create the effect, then 17 to play it, then
                        // 18 to apply it. Skill 0x15 faces 1; all others face -1.
                        afterState = 17;
                        animId = Game.skillTable[Game.activeSkill][5];
                        animDir = -1;
                        animStep = 0;
                        if (Game.activeSkill == 0x15) {
                            animDir = 1;
                        }
                    } else {
                        Game.clearEvent(1);
                        Game.sendEvent(1, 2);
                    }
                } else if (DataReader.isPressed(131076)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] > 0) {
                        memberCursor[0]--;
                    } else {
                        memberCursor[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] < 3) {
                        memberCursor[0]++;
                    } else {
                        memberCursor[0] = 0;
                    }
                }
                cursor = memberCursor[0];
                clampScroll();
                break;
            case 17: // Skill effect animation.
                animTick++;
                // advance gets the frame count since the effect started and returns true once it
                // has finished.
                if (Game.effect.advance(Game.skillTable[Game.activeSkill][6], animTick)) {
                    this.nextState = 18;
                }
                break;
            case 18: // Skill applied.
                // For kind 7 with column 1 not equal to 0x10, the target index is ignored and all
                // members are affected.
                applySkill(Game.activeSkill, memberCursor[0]);
                // Target selection continues while the level row still has uses.
                if (Game.party.members[selected].skillUses[slotMenu.row()] != 0) {
                    this.nextState = 16;
                } else {
                    this.nextState = 2;
                }
                break;
            case 19: // Equipment slot selection.
                if (DataReader.isPressed(2)) {
                    Game.sendEvent(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    while ((Game.party.members[selected].status & 0x3) != 0) {
                        if (--selected < 0) {
                            selected = 3;
                        }
                    }
                    fillStatMenu(this.state);
                    Game.repaint = true;
                } else if (DataReader.isPressed(8)) {
                    Game.sendEvent(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    while ((Game.party.members[selected].status & 0x3) != 0) {
                        if (++selected > 3) {
                            selected = 0;
                        }
                    }
                    fillStatMenu(this.state);
                    Game.repaint = true;
                } else {
                    switch (statMenu.update()) {
                        case -2:
                            statMenu.setFocus(0);
                            Game.clearEvent(1);
                            Game.sendEvent(1, 0x08);
                            this.nextState = 3;
                            break;
                        case -1:
                            // In remove mode the comparison column follows the highlighted slot.
                            if (actionMenu.index == 2)
                            {
                                if (statMenu.moved) {
                                    updateStatLabels(this.state);
                                }
                            }
                            break;
                        default:
                            if (actionMenu.index == 0) {
                                // matches stays set for state 20 and for the drawing code. A null
                                // result keeps the screen in state 19.
                                if ((matches = findUsable(selected, statMenu.index)) == null) {
                                    Game.clearEvent(1);
                                    Game.sendEvent(1, 2);
                                } else {
                                    Game.sendEvent(1, 1);
                                    this.nextState = 20;
                                    detailMenu.index = 0;
                                }
                            } else if (actionMenu.index == 2) {
                                // Removing from an empty slot is refused.
                                boolean empty = false;
                                Game.repaint = true;
                                switch (statMenu.index) {
                                    case 0:
                                        if (Game.party.members[selected].weaponSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 1:
                                        if (Game.party.members[selected].headSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 2:
                                        if (Game.party.members[selected].bodySlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 3:
                                        if (Game.party.members[selected].handSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 4:
                                        if (Game.party.members[selected].footSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                }
                                if (!empty) {
                                    Game.sendEvent(1, 1);
                                    // 0x80 refunds the equipped item; clearSlot then empties the
                                    // slot.
                                    setSlotValue(selected, statMenu.index, (short) 0x80);
                                    clearSlot(statMenu.index, selected);
                                    fillStatMenu(this.state);
                                } else {
                                    Game.sendEvent(1, 2);
                                }
                            }
                            break;
                    }
                }
                break;
            case 20: // Equipment candidate list.
                switch (detailMenu.update()) {
                    case -1:
                        if (detailMenu.moved) {
                            updateStatLabels(this.state);
                        }
                        break;
                    case -2:
                        Game.clearEvent(1);
                        Game.sendEvent(1, 0x08);
                        this.nextState = 19;
                        break;
                    default:
                        Game.sendEvent(1, 1);
                        // The chosen row belongs to the inventory. setSlotValue refunds the old
                        // item and takes one of the new one.
                        setSlotValue(selected, statMenu.index, matches[detailMenu.index][0]);
                        this.nextState = 19;
                        break;
                }
                break;
            case 21: // Key item list.
                switch (equipMenu.update()) {
                    case -1:
                        Game.repaint = true;
                        break;
                    case -2:
                        Game.clearEvent(1);
                        Game.sendEvent(1, 0x08);
                        if (Game.selectedSlot != -1) {
                            Game.selectedSlot = -1;
                            equipMenu.previousIndex = -1;
                            Game.repaint = true;
                        } else {
                            this.nextState = 12;
                        }
                        break;
                    default:
                        Game.sendEvent(1, 1);
                        if (Game.selectedSlot != -1) {
                            if (Game.selectedSlot == equipMenu.index) {
                                // Each usable key item works once. Its flag is checked, then set
                                // before the screen leaves through state 9.
                                if (Game.party.keyItems[equipMenu.index] == 0x63)
                                {
                                    if (Game.party.chapter == 3
                                            && ((Game.party.partyIds[0] == 0x013 && Game.party.partyIds[1] == 0x015)
                                                    || (Game.party.partyIds[0] == 0x013
                                                            && Game.party.partyIds[1] == 0x013)
                                                    || (Game.party.partyIds[0] == 0x012
                                                            && Game.party.partyIds[1] == 0x014)
                                                    || (Game.party.partyIds[0] == 0x014
                                                            && Game.party.partyIds[1] == 0x014))
                                            && Game.party.flags[0x28] == false) {
                                        Game.party.flags[0x28] = true;
                                        this.nextState = 9;
                                    } else {
                                        Game.clearEvent(1);
                                        Game.sendEvent(1, 2);
                                    }
                                } else if (Game.party.keyItems[equipMenu.index] == 0x68)
                                {
                                    if (Game.party.flags[0x29] == false) {
                                        this.nextState = 9;
                                        Game.party.flags[0x29] = true;
                                    } else {
                                        Game.clearEvent(1);
                                        Game.sendEvent(1, 2);
                                    }
                                } else if (Game.party.keyItems[equipMenu.index] == 0x5a)
                                {
                                    if (Game.party.chapter == 21
                                            && Game.party.partyIds[0] == 0x015
                                            && Game.party.partyIds[1] == 0x012
                                            && Game.party.flags[0x2A] == false) {
                                        Game.party.flags[0x2A] = true;
                                        this.nextState = 9;
                                    } else {
                                        Game.clearEvent(1);
                                        Game.sendEvent(1, 2);
                                    }
                                } else if (Game.party.keyItems[equipMenu.index] == 0x64)
                                {
                                    // Key item 0x64 works only in chapter 0 with position[0] from
                                    // 0xD6 to 0xE0 and position[1] from 0xE4 to 0xEB, bounds
                                    // included.
                                    if (Game.party.chapter == 0 && Game.party.position[0] >= 0xD6
                                            && Game.party.position[0] <= 0xE0 && Game.party.position[1] >= 0xE4
                                            && Game.party.position[1] <= 0xEB
                                            && Game.party.flags[0x2C] == false) {
                                        Game.party.flags[0x2C] = true;
                                        this.nextState = 9;
                                    } else {
                                        Game.clearEvent(1);
                                        Game.sendEvent(1, 2);
                                    }
                                } else {
                                    Game.clearEvent(1);
                                    Game.sendEvent(1, 2);
                                }
                                Game.repaint = true;
                            } else {
                                short t = Game.party.keyItems[equipMenu.index];
                                // previousIndex was set equal to selectedSlot at pick-up, so it
                                // stands for the first row picked.
                                Game.party.keyItems[equipMenu.index] = Game.party.keyItems[equipMenu.previousIndex];
                                Game.party.keyItems[equipMenu.previousIndex] = t;
                                byte[] ta = equipMenu.items[equipMenu.index];
                                equipMenu.items[equipMenu.index] = equipMenu.items[equipMenu.previousIndex];
                                equipMenu.items[equipMenu.previousIndex] = ta;
                                Game.repaint = true;
                                equipMenu.previousIndex = -1;
                                Game.selectedSlot = -1;
                            }
                        } else {
                            Game.selectedSlot = equipMenu.index;
                            equipMenu.previousIndex = Game.selectedSlot;
                        }
                        break;
                }
                break;
            case 22: // Item target selection.
                if (DataReader.isPressed(8192)) {
                    Game.clearEvent(1);
                    Game.sendEvent(1, 0x08);
                    this.nextState = 1;
                } else if (DataReader.isPressed(20512)) {
                    // Items reuse canUseSkill with the skill chosen for their id.
                    if (canUseSkill(PartyScreen.skillId, memberCursor[0])) {
                        this.nextState = 26;
                        afterState = 23;
                        animId = Game.skillTable[PartyScreen.skillId][5];
                        animDir = -1;
                        animStep = 0;
                        if (PartyScreen.skillId == 0x5D) {
                            animDir = 1;
                        }
                    } else {
                        Game.clearEvent(1);
                        Game.sendEvent(1, 2);
                    }
                } else if (DataReader.isPressed(131076)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] > 0) {
                        memberCursor[0]--;
                    } else {
                        memberCursor[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.sendEvent(1, 0);
                    if (memberCursor[0] < 3) {
                        memberCursor[0]++;
                    } else {
                        memberCursor[0] = 0;
                    }
                }
                cursor = memberCursor[0];
                clampScroll();
                break;
            case 23: // Item effect animation.
                animTick++;
                if (Game.effect.advance(Game.skillTable[PartyScreen.skillId][6], animTick)) {
                    this.nextState = 24;
                }
                break;
            case 24: // Item applied.
                applySkill(PartyScreen.skillId, memberCursor[0]);
                // The count is read again after addItem. A nonzero count keeps targeting and
                // refreshes the shown number; zero blanks the row and returns to the list.
                Game.addItem(Game.party.items[Game.selectedSlot][0], 1);
                if (Game.party.items[Game.selectedSlot][1] != 0) {
                    this.nextState = 22;
                    itemMenu.values[Game.selectedSlot] = DataReader
                            .toBytes(String.valueOf(Game.party.items[Game.selectedSlot][1]));
                } else {
                    this.nextState = 1;
                    itemMenu.items[Game.selectedSlot] = DataReader.toBytes("");
                    itemMenu.values[Game.selectedSlot] = DataReader.toBytes("");
                }
                break;
            case 25: // Confirmation menu.
                switch (Game.optionMenu.update()) {
                    case -1:
                        if (Game.optionMenu.moved) {
                            // menuResult follows the highlighted option even before it is
                            // confirmed.
                            Game.menuResult = Game.optionMenu.index;
                        }
                        break;
                    case -2:
                        Game.sendEvent(1, 0x08);
                        this.nextState = 0;
                        break;
                    default:
                        Game.menuResult = Game.optionMenu.index;
                        if (Game.menuResult == 0) {
                            // Setting state and nextState both to 40 skips enterState's switch and
                            // the repaint check below. The next frame runs case 40, which returns
                            // 4.
                            this.state = 40;
                            this.nextState = 40;
                            Game.setSoftKeys(-2, -2);
                        } else {
                            Game.sendEvent(1, 0x08);
                            this.nextState = 0;
                        }
                        break;
                }
                break;
            case 26: // Effect start.
                // The effect is created on the first frame. On the third frame control passes to
                // afterState with animTick reset to 0.
                if (animStep == 0) {
                    Game.effect = Game.createEffect(animId);
                    Game.effect.start();
                    Game.effect.facing = animDir;
                }
                if (animStep > 1) {
                    animTick = 0;
                    this.nextState = afterState;
                }
                animStep++;
                break;
            case 28: // Shop detail scroll.
                if (DataReader.isPressed(8192)) {
                    Game.sendEvent(1, 0x08);
                    this.nextState = 7;
                } else {
                    if (DataReader.isHeld(262400)) {
                        // Scrolling left is allowed only while the right edge, scrollX plus
                        // scrollMax, lies past 0x96. Scrolling right is allowed only while scrollX
                        // is below 0.
                        if (Game.scrollX + Game.scrollMax > 0x96) {
                            Game.sendEvent(1, 0);
                            Game.scrollX -= DataReader.scrollStep;
                        }
                    } else if (DataReader.isHeld(131076)) {
                        if (Game.scrollX < 0) {
                            Game.sendEvent(1, 0);
                            Game.scrollX += DataReader.scrollStep;
                        }
                    }
                }
                break;
            case 40: // Confirmed.
                Game.clearEvent(0);
                Game.clearEvent(1);
                DataReader.clearState();
                Game.enterParty(Game.party, 3);
                return 4;
        }
        if (this.state != this.nextState) {
            // A move into member selection forces no repaint unless it comes from order selection
            // or the swap; enterState still marks the screen dirty.
            if (this.nextState != 10 || this.state == 5 || this.state == 11) {
                Game.repaint = true;
            }
        }
        return 0;
    }

    /**
     * Handles the top-level inventory command menu.
     * 
     * @param r command menu result
     */
    private void handleCommand(int r) {
        switch (r) {
            case -1:
                // A -1 result with no cursor movement returns without repainting.
                if (commandMenu.moved) {
                    break;
                }
                return;
            default:
                // Only non-negative results reach this branch; -2 is handled below.
                commandMenu.syncCursor(memberCursor);
                Game.sendEvent(1, 1);
                if (r == 1) //Sort
                {
                    int h;
                    for (int i = 0; i < Game.party.items.length; i++) {
                        // Empty rows, with count 0, get id 0xff so they sort after every real
                        // item. Their ids go back to 0 after the sort.
                        if (Game.party.items[i][1] == 0) {
                            Game.party.items[i][0] = 0xff;
                        }
                    }
                    // Gaps follow 1, 4, 13, 40 and so on, starting at the first one above length /
                    // 3. Example: 20 rows sort with gaps 13, 4 and 1. The final gap of 1 is a
                    // plain insertion sort, so the result is always fully ordered.
                    for (h = 1; h <= Game.party.items.length / 3; h = h * 3 + 1) {
                    }
                    while (h > 0) {
                        for (int i = h; i < Game.party.items.length; i++) {
                            short[] y = Game.party.items[i];
                            int j = i;
                            // Because of >=, rows with equal ids keep no particular order.
                            while (j > h - 1 && Game.party.items[j - h][0] >= y[0]) {
                                Game.party.items[j] = Game.party.items[j - h];
                                j -= h;
                            }
                            Game.party.items[j] = y;
                        }
                        h = (h - 1) / 3;
                    }
                    for (int i = 0; i < Game.party.items.length; i++) {
                        if (Game.party.items[i][0] == 0xff) {
                            Game.party.items[i][0] = 0;
                        }
                    }
                    refreshItems();
                } else {
                    Game.selectedSlot = -1;
                    if (r == 0) //Item
                    {
                        this.nextState = 1;
                    } else if (r == 2) //Key items
                    {
                        this.nextState = 21;
                    }
                    // previousIndex keeps the chosen command highlighted while the list has focus.
                    commandMenu.previousIndex = commandMenu.index;
                }
                break;
            case -2:
                Game.clearEvent(1);
                Game.sendEvent(1, 0x08);
                Game.repaint = true;
                this.nextState = 0;
                return;
        }
        Game.repaint = true;
    }

    /**
     * Maps a main-menu row to the corresponding party sub-screen transition.
     * 
     * @param r main menu option
     */
    private void selectAction(int r) {
        // Main menu rows 0, 5, 6 and 7 go straight to states 12, 6, 7 and 8. Rows 1 to 4 go
        // through member selection, with their target state of 2 to 5 kept in returnState.
        if (r + 1 == 1 || r + 1 == 8 || r + 1 == 6 || r + 1 == 7) {
            this.nextState = r + 1;
            switch (this.nextState) {
                case 1: //State index 1.
                    this.nextState = 12;
                    break;
                case 6: //State index 6.
                    Game.openMap();
                    break;
            }
        } else {
            this.nextState = 10;
            returnState = r + 1;
        }
    }

    /** Bootstraps the appropriate party sub-menu when switching states. */
    public final void enterState() {
        // Setup only runs when the state changes; super.enterState runs either way.
        if (this.state != this.nextState) {
            dirty = true;
            // Soft keys 149 and 150 are the default; several cases below override them.
            Game.setSoftKeys(149, 150);
            switch (this.nextState) {
                case 0: //State index 0.
                    setLayout(203);
                    mainMenu.previousIndex = -1;
                    mainMenu.active = true;
                    mainMenu.show();
                    break;
                case 1: //State index 1.
                    Game.selectedSlot = -1;
                    // Menus are built on first use. Later entries only refresh the labels, so the
                    // counts reflect items used since.
                    if (commandMenu == null) {
                        createMenus();
                    } else {
                        refreshItems();
                    }
                    itemMenu.visible = true;
                    equipMenu.visible = false;
                    commandMenu.active = false;
                    commandMenu.previousIndex = 0;
                    itemMenu.previousIndex = -1;
                    itemMenu.index = 0;
                    itemMenu.active = true;
                    itemMenu.setBounds(0, 30, 320, 141);
                    itemMenu.scroll = 0;
                    itemMenu.padding = 11;
                    itemMenu.layout(true);
                    itemMenu.show();
                    if (itemMenu.scroll < itemMenu.maxScroll()) {
                        itemMenu.refresh(false);
                    }
                    itemMenu.enabled = false;
                    commandMenu.setBounds(0, 0, 160, 30);
                    commandMenu.layout(true);
                    commandMenu.measure();
                    itemMenu.setStyle(5);
                    break;
                case 2: //State index 2.
                case 14: //State index 14.
                case 15: //State index 15.
                    if (skillMenu == null) {
                        skillMenu = new Menu();
                        skillMenu.init(0, 0, 200, 30, true, null);
                        skillMenu.items = new byte[][]{
                                DataReader.loadString(0x81),
                                DataReader.loadString(0x84),
                        };
                    }
                    if (slotMenu == null) {
                        slotMenu = new Menu();
                        slotMenu.init(0, 66, 320, 105, true, null);
                        // The skill page holds 8 level rows of 3 skills each: 8 labels and 24
                        // items.
                        slotMenu.labels = new byte[8][];
                        slotMenu.items = new byte[24][];
                        slotMenu.icons = new int[24];
                        slotMenu.disabled = new int[24];
                    }
                    if (targetMenu == null) {
                        targetMenu = new Menu();
                        targetMenu.init(270, 96, 50, 50, true, null);
                        // Entry 0 of this menu deletes, as handled in state 15.
                        targetMenu.items = new byte[][]{
                                DataReader.loadString(0x26),
                                DataReader.loadString(0x27),
                        };
                    }
                    if (levelMenu == null) {
                        levelMenu = new Menu();
                        levelMenu.init(0, 66, 320, 30, true, null);
                        levelMenu.labels = new byte[1][];
                        // The level menu holds a single row of three skills.
                        levelMenu.items = new byte[3][];
                        levelMenu.icons = new int[3];
                        levelMenu.disabled = new int[3];
                    }
                    slotMenu.active = false;
                    slotMenu.previousIndex = -1;
                    skillMenu.active = false;
                    skillMenu.previousIndex = -1;
                    if (this.nextState == 2)
                    {
                        slotMenu.active = true;
                        skillMenu.previousIndex = skillMenu.index;
                    } else if (this.nextState == 14)
                    {
                        skillMenu.active = true;
                    } else if (this.nextState == 15)
                    {
                        Game.setSoftKeys(149, -1);
                        skillMenu.previousIndex = skillMenu.index;
                        // Setting previousIndex to the chosen column keeps that skill highlighted.
                        levelMenu.previousIndex = slotMenu.column();
                        targetMenu.active = true;
                    }
                    refreshMenus(this.nextState);
                    configureMenus(this.nextState);
                    // The header returns to its first entry only when entered from member
                    // selection.
                    if (this.state == 10 && this.nextState == 14)
                    {
                        skillMenu.setFocus(0);
                    }
                    // State 15 shows levelMenu instead, so the slot menu's style is left alone.
                    if (this.nextState != 15) {
                        slotMenu.setStyle(1 + selected);
                    }
                    break;
                case 3: //State index 3.
                case 19: //State index 19.
                case 20: //State index 20.
                    if (actionMenu == null) {
                        actionMenu = new Menu();
                        actionMenu.init(0, 0, 240, 30, true, null);
                        actionMenu.items = new byte[][]{
                                DataReader.loadString(0x6C),
                                DataReader.loadString(0x87),
                                DataReader.loadString(0x88),
                        };
                    }
                    if (statMenu == null) {
                        statMenu = new Menu();
                        statMenu.init(75, 62, 245, 50, false, null);
                        statMenu.labels = new byte[5][];
                        statMenu.items = new byte[5][];
                        statMenu.icons = new int[5];
                        // These are the same slot label ids the status page draws, 0x7C to 0x80.
                        statMenu.labels[0] = DataReader.loadString(0x7C);
                        statMenu.labels[1] = DataReader.loadString(0x7D);
                        statMenu.labels[2] = DataReader.loadString(0x7E);
                        statMenu.labels[3] = DataReader.loadString(0x7F);
                        statMenu.labels[4] = DataReader.loadString(0x80);
                    }
                    if (detailMenu == null) {
                        detailMenu = new Menu();
                        detailMenu.init(0, 117, 192, 54, true, null);
                    }
                    detailMenu.active = false;
                    detailMenu.previousIndex = -1;
                    statMenu.active = false;
                    statMenu.previousIndex = -1;
                    actionMenu.active = false;
                    actionMenu.previousIndex = -1;
                    // Only the menu of the target state takes input. The others keep previousIndex
                    // to show the last choice.
                    if (this.nextState == 3) {
                        actionMenu.active = true;
                    } else if (this.nextState == 19) {
                        statMenu.active = true;
                        actionMenu.previousIndex = actionMenu.index;
                    } else if (this.nextState == 20) {
                        detailMenu.active = true;
                        detailMenu.index = 0;
                        actionMenu.previousIndex = actionMenu.index;
                        statMenu.previousIndex = statMenu.index;
                    }
                    fillStatMenu(this.nextState);
                    actionMenu.setBounds(0, 0, 240, 30);
                    (actionMenu).columns = 3;
                    statMenu.setBounds(75, 62, 245, 50);
                    (statMenu).spacing = 30;
                    (statMenu).scroll = 0;
                    (statMenu).padding = 11;
                    (statMenu).columns = 1;
                    detailMenu.setBounds(0, 117, 192, 54);
                    (detailMenu).columns = 1;
                    (detailMenu).scroll = 0;
                    (detailMenu).padding = 11;
                    actionMenu.columns = 3;
                    (actionMenu).scroll = 0;
                    (actionMenu).padding = 0;
                    (actionMenu).layout(true);
                    (actionMenu).measure();
                    (statMenu).scroll = 0;
                    (statMenu).padding = 11;
                    (statMenu).layout(true);
                    (detailMenu).scroll = 0;
                    (detailMenu).padding = 11;
                    (detailMenu).layout(false);
                    // The command row returns to its first entry only when entered from member
                    // selection.
                    if (this.state == 10 && this.nextState == 3) {
                        actionMenu.setFocus(0);
                    }
                    break;
                case 4: //State index 4.
                    Game.setSoftKeys(-1, 150);
                    break;
                case 6: //State index 6.
                    Game.setSoftKeys(-1, 150);
                    break;
                case 9: //State index 9.
                case 11: //State index 11.
                    Game.setSoftKeys(-2, -2);
                    setLayout(203);
                    break;
                case 10: //State index 10.
                    setLayout(203);
                    break;
                case 12: //State index 12.
                    if (commandMenu == null) {
                        createMenus();
                    } else {
                        refreshItems();
                    }
                    commandMenu.previousIndex = -1;
                    commandMenu.active = true;
                    itemMenu.active = false;
                    equipMenu.active = false;
                    itemMenu.visible = true;
                    equipMenu.visible = false;
                    commandMenu.setBounds(0, 0, 160, 30);
                    commandMenu.index = 0;
                    commandMenu.layout(true);
                    commandMenu.measure();
                    itemMenu.setBounds(0, 30, 320, 141);
                    itemMenu.scroll = 0;
                    itemMenu.padding = 11;
                    itemMenu.layout(true);
                    if (itemMenu.scroll < itemMenu.maxScroll()) {
                        itemMenu.refresh(false);
                    }
                    break;
                case 13: //State index 13.
                    Game.setSoftKeys(-1, 150);
                    break;
                case 16: //State index 16.
                case 22: //State index 22.
                    setLayout(171);
                    break;
                case 17: //State index 17.
                case 23: //State index 23.
                case 26: //State index 26.
                    Game.setSoftKeys(-2, -2);
                    setLayout(171);
                    break;
                case 21: //State index 21.
                    itemMenu.visible = false;
                    equipMenu.visible = true;
                    commandMenu.active = false;
                    equipMenu.active = true;
                    equipMenu.show();
                    break;
                case 28: //State index 28.
                    Game.setSoftKeys(-1, 150);
                    break;
            }
            // On leaving the top menu its row is recorded and the menu is deactivated, so it draws
            // as inactive behind sub-screens.
            if (this.state == 0) {
                mainMenu.previousIndex = mainMenu.index;
                mainMenu.active = false;
            }
        }
        super.enterState();
    }

    /** Builds the item command, item list and key item menus. */
    private static void createMenus() {
        commandMenu = new Menu();
        byte[][] cmds = new byte[3][];
        cmds[0] = DataReader.loadString(0x81);
        cmds[1] = DataReader.loadString(0x82);
        cmds[2] = DataReader.loadString(0x83);
        commandMenu.init(0, 0, 160, 30, true, cmds);
        commandMenu.columns = 3;
        commandMenu.layout(true);
        commandMenu.measure();
        itemMenu = new Menu();
        itemMenu.init(0, 30, 320, 141, true, null);
        refreshItems();
        itemMenu.columns = 2;
        itemMenu.layout(true);
        if (itemMenu.scroll < itemMenu.maxScroll()) {
            itemMenu.refresh(false);
        }
        equipMenu = new Menu();
        equipMenu.init(0, 30, 320, 141, true, null);
        // There are 20 key item slots. Empty slots get blank labels so menu indexes stay aligned
        // with keyItems.
        byte[][] eqItems = new byte[20][];
        for (int idx = 0; idx < 20; idx++) {
            if (Game.party.keyItems[idx] != 0) {
                // An item's name string id is 0x15a + 2 × id and its description id is 0x15b + 2 ×
                // id. Example: id 5 uses 0x164 and 0x165.
                eqItems[idx] = DataReader.loadString(0x15a + (Game.party.keyItems[idx] << 1));
            } else {
                eqItems[idx] = DataReader.toBytes("");
            }
        }
        (equipMenu).items = eqItems;
        equipMenu.columns = 2;
        equipMenu.layout(true);
    }

    /** Rebuilds item list labels, icons, and counts. */
    private static void refreshItems() {
        int len = Game.party.items.length;
        int[] icons = new int[len];
        byte[][] names = new byte[len][];
        byte[][] counts = new byte[len][];
        for (int idx = 0; idx < len; idx++) {
            char icon;
            // An icon of 0xFF means none and becomes -1. Empty rows still index itemTable by their
            // id, so id 0 must have a row.
            if ((icon = Game.itemTable[Game.party.items[idx][0]][2]) != 0xFF) {
                icons[idx] = icon;
            } else {
                icons[idx] = -1;
            }
            if (Game.party.items[idx][1] != 0) {
                names[idx] = DataReader.loadString(0x15a + (Game.party.items[idx][0] << 1));
                counts[idx] = DataReader.toBytes(String.valueOf(Game.party.items[idx][1]));
            } else {
                names[idx] = DataReader.toBytes("");
                counts[idx] = DataReader.toBytes("");
            }
        }
        itemMenu.items = names;
        itemMenu.icons = icons;
        itemMenu.values = counts;
    }

    /**
     * Draws the party screen back buffer and current menu frame.
     */
    public final void paint(Graphics g) {
        // The back buffer is rebuilt only when something marked it, and all three flags are
        // cleared after the rebuild.
        if (dirty || Game.fullRedraw || Game.repaint) {
            DataReader.screen.setClip(0, 0, 320, 220);
            paintState(DataReader.screen);
            dirty = false;
            Game.fullRedraw = false;
            Game.repaint = false;
        }
        // The map, shop, dialog and leaving states draw without the back image.
        if (this.state != 7 && this.state != 27 && this.state != 28 && this.state != 6 && this.state != 8
                && this.state != 9) {
            g.drawImage(DataReader.backImage, 0, 0, 0);
        }
        switch (this.state) {
            case 0: //State index 0.
                mainMenu.draw(g);
                return;
            case 1: //State index 1.
                paintMenus(g);
                DataReader.drawBanner(g, 0x15b + (Game.party.items[itemMenu.index][0] << 1), 5, 171,
                        310, 32, 6);
                return;
            case 2: //State index 2.
                skillMenu.draw(g);
                slotMenu.draw(g);
                DataReader.drawBanner(g, 0x240 + (Game.party.members[selected].skillIds[slotMenu.row()][slotMenu
                        .column()] << 1), 5, 171, 310, 32, 6);
                drawStatusIcon(g, selected, 23, 48 - titleWidth / 2);
                return;
            case 3: //State index 3.
                paintDetailMenus(g, false);
                drawStatusIcon(g, selected, 23, 35);
                return;
            case 4: //State index 4.
                drawStatusIcon(g, selected, 10, 10);
                return;
            case 5: //State index 5.
                mainMenu.draw(g);
                // The selected member's cursor blinks at offset (2, -2) while the target cursor
                // stays steady.
                if (tick % 2 == 0) {
                    paintSlot(g, selected, 2, -2);
                }
                paintSlot(g, memberCursor[0], 0, 0);
                paintScrollArrows(g, true);
                return;
            case 6: //State index 6.
                Game.drawMap(g);
                return;
            case 10: //State index 10.
                mainMenu.draw(g);
                paintSlot(g, memberCursor[0], 0, 0);
                paintScrollArrows(g, true);
                return;
            case 11: //State index 11.
                // Nothing is drawn once the slide reaches step 4; state 10 takes over on the next
                // frame.
                if (slideStep != 4) {
                    if (Game.fullRedraw) {
                        // Flag 2 rebuilds the rows with text only. The sprites are drawn here at
                        // their sliding positions.
                        paintPanel(DataReader.screen, 2);
                        Game.fullRedraw = false;
                    }
                    g.setClip(0, 0, 320, 220);
                    g.drawImage(DataReader.backImage, 0, 0, 20);
                    // Slides the two swapped members past each other.
                    for (int idx = 0; idx < 4; idx++) {
                        if (idx >= scrollOffset && idx < scrollOffset + visibleRows) {
                            int x = 15;
                            int y = 5 + (idx - scrollOffset) * rowHeight + 12;
                            // The selected member always shifts right and the other left. Each
                            // moves vertically toward the other's row.
                            if (selected < memberCursor[0]) {
                                if (selected == idx) {
                                    x = 15 + slideX;
                                    y += slideY;
                                } else if (memberCursor[0] == idx) {
                                    x = 15 - slideX;
                                    y -= slideY;
                                }
                            } else if (selected > memberCursor[0]) {
                                if (selected == idx) {
                                    x = 15 + slideX;
                                    y -= slideY;
                                } else if (memberCursor[0] == idx) {
                                    x = 15 - slideX;
                                    y += slideY;
                                }
                            }
                            Game.sprites[Game.party.members[idx].spriteId].drawFrame(g, frames[idx], 0, x, y, true);
                        }
                    }
                }
                break;
            case 12: //State index 12.
                paintMenus(g);
                if (commandMenu.index == 1)
                {
                    DataReader.drawBanner(g, 106, 5, 171, 310, 32, 6);
                    return;
                }
                break;
            case 13: //State index 13.
                commandMenu.draw(g);
                for (int idx = 0; idx < 4; idx++) {
                    // The portraits are spaced evenly across 310 px: member 0 sits at x 43 and
                    // member 3 at x 276.
                    int px = 5 + ((idx << 1) + 1) * 310 / 8;
                    g.setColor(0x00ffffff);
                    DataReader.drawPortrait(g, Game.party.members[idx].portraitId, px, 56, 17);
                    g.setColor(658100);
                    int x = -(Game.sprites[Game.party.members[idx].spriteId].width(0) >> 1)
                            + Game.sprites[Game.party.members[idx].spriteId].anchorX(0);
                    // elementMask is set by paintSkillPanel inside paintState, which runs before
                    // this switch whenever the screen is dirty.
                    if ((Game.party.members[idx].equipMask() & elementMask) != 0) {
                        Game.sprites[Game.party.members[idx].spriteId].drawFrame(g, 41, tick, px + x, 73, true);
                    } else {
                        Game.sprites[Game.party.members[idx].spriteId].drawPlain(g, 0, px + x, 73);
                    }
                }
                break;
            case 14: //State index 14.
                skillMenu.draw(g);
                drawStatusIcon(g, selected, 23, 48 - titleWidth / 2);
                return;
            case 15: //State index 15.
                skillMenu.draw(g);
                levelMenu.draw(g);
                targetMenu.draw(g);
                DataReader.drawBanner(g, 0x240 + (Game.activeSkill << 1), 5, 171, 310, 32, 6);
                drawStatusIcon(g, selected, 23, 48 - titleWidth / 2);
                return;
            case 16: //State index 16.
                if (state == nextState) {
                    // A single target shows one cursor; otherwise the cursors of all four rows
                    // blink together.
                    if (Game.skillTable[activeSkill][1] == 0x10) {
                        paintSlot(g, memberCursor[0], 0, 0);
                        return;
                    }
                    if (tick % 2 == 0) {
                        for (int idx = 0; idx < 4; idx++) {
                            paintSlot(g, idx, -2, -2);
                        }
                    }
                }
                break;
            case 17: //State index 17.
                {
                    // Skills 0x12 and 0x1d draw the target member centred on a black screen; other
                    // skills draw over the member rows.
                    if (activeSkill != 0x12 && activeSkill != 0x1d) {
                        paintSkillRow(g, activeSkill, animTick - 1);
                        paintScrollArrows(g, false);
                        return;
                    }
                    Sprite p = Game.sprites[Game.party.members[cursor].spriteId];
                    char spriteId = Game.skillTable[activeSkill][6];
                    // Example: a frame 32 px wide gives an offset of 129, so the sprite is drawn
                    // at x 144.
                    int offset = (320 - p.frameWidth(frames[cursor])) / 2 - 15;
                    p.drawFrame(g, frames[cursor], 0, offset + 15, 72, true);
                    Game.effect.drawEffect(g, spriteId, animTick - 1, offset + 27, 104);
                    return;
                }
            case 19: //State index 19.
                {
                    paintMemberStats(g, selected);
                    paintArrows(g, 39);
                    paintDetailMenus(g, false);
                    Combatant member = Game.party.members[selected];
                    int r = -1;
                    switch (statMenu.index) {
                        case 0:
                            // The banner shows the description of the item equipped in the
                            // highlighted slot.
                            if (member.weaponSlot != -1) {
                                r = 0x15b + 2 * (member.weaponSlot + 0x07);
                            }
                            break;
                        case 1:
                            if (member.headSlot != -1) {
                                r = 0x15b + 2 * (member.headSlot + 0x30);
                            }
                            break;
                        case 2:
                            if (member.bodySlot != -1) {
                                r = 0x15b + 2 * (member.bodySlot + 0x30);
                            }
                            break;
                        case 3:
                            if (member.handSlot != -1) {
                                r = 0x15b + 2 * (member.handSlot + 0x30);
                            }
                            break;
                        case 4:
                            if (member.footSlot != -1) {
                                r = 0x15b + 2 * (member.footSlot + 0x30);
                            }
                            break;
                    }
                    if (r != -1) {
                        Game.fillBar(g, 0, 171, 320, 32, 658100);
                        DataReader.drawBanner(g, r, 5, 171, 310, 32, 6);
                    }
                    drawStatusIcon(g, selected, 23, 35);
                    return;
                }
            case 20: //State index 20.
                fillBlack(g);
                paintMemberStats(g, selected);
                paintDetailMenus(g, true);
                drawStatusIcon(g, selected, 23, 35);
                return;
            case 22: //State index 22.
                if (Game.skillTable[skillId][1] == 0x10) {
                    paintSlot(g, memberCursor[0], 0, 0);
                } else {
                    if (tick % 2 == 0) {
                        for (int idx = 0; idx < 4; idx++) {
                            paintSlot(g, idx, -2, -2);
                        }
                    }
                }
                paintScrollArrows(g, true);
                return;
            case 23: //State index 23.
                paintSkillRow(g, skillId, animTick - 1);
                paintScrollArrows(g, false);
                return;
            case 25: //State index 25.
            case 40: //State index 40.
                Game.drawScene(g);
                return;
            case 27: //State index 27.
                Game.drawHud(g);
                return;
            case 28: //State index 28.
                Game.drawInfo(g);
                return;
        }
    }

    private static void fillBlack(Graphics g) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, 320, 220);
    }

    /** Redraws the back buffer for the current state. */
    private void paintState(Graphics g) {
        // States 17 and 18 break out to the shared skill drawing at the end of this method; every
        // other state returns.
        switch (this.state) {
            case 0: //State index 0.
                paintPanel(g, -1);
                return;
            case 2: //State index 2.
                fillBlack(g);
                paintMemberInfo(g, selected);
                paintArrows(g, 41);
                Game.fillBar(g, 0, 171, 320, 32, 658100);
                return;
            case 3: //State index 3.
                fillBlack(g);
                paintMemberStats(g, selected);
                paintArrows(g, 39);
                return;
            case 4: //State index 4.
                {
                    fillBlack(g);
                    int index = selected;
                    Combatant member = Game.party.members[index];
                    Game.drawPanel(g, 0, 0, 320, 70);
                    Game.drawPanel(g, 240, 0, 80, 24);
                    Game.drawPanel(g, 0, 70, 78, 133);
                    Game.drawPanel(g, 78, 70, 242, 133);
                    Game.drawLabelAnchored(g, 0x006d, 280, 12, 3);
                    Game.sprites[member.spriteId].drawFrame(g, frames[index], 0, 10, 10, true);
                    DataReader.drawPortrait(g, member.portraitId, 44, 10, 20);
                    Game.drawLabel(g, 0x1a + member.jobId, 44, 21);
                    Game.drawText(g, Game.label(0x29) + member.level, 44, 32);
                    Game.drawLabelAnchored(g, 0x28, 5, 80, 20);
                    Game.drawTextAnchored(g, member.hp + "" + "/" + member.maxHp, 63, 80, 24);
                    Game.drawLabel(g, 0x2a, 5, 91);
                    // Eight level rows are drawn, 11 px apart.
                    for (int i = 0; i < 8; i++) {
                        Game.drawTextAnchored(g, (Game.label(0x29) + (i + 1)) + "" + "...", 15, 102 + (i * 11), 20);
                        Game.drawTextAnchored(g, member.skillUses[i] + "" + "/" + member.skillMaxUses[i], 63,
                                102 + (i * 11), 24);
                    }
                    Game.drawLabelAnchored(g, 0x70, 160, 32, 20);
                    Game.drawTextAnchored(g, "" + member.exp, 300, 32, 24);
                    Game.drawLabelAnchored(g, 0x71, 160, 0x2b, 20);
                    // Below level 50 the experience still needed comes from expTable[level - 1];
                    // at level 50 label 0x74 is shown instead.
                    if (member.level < 50) {
                        Game.drawTextAnchored(g, "" + (Game.expTable[member.level - 1] - member.exp), 300, 43, 24);
                    } else {
                        Game.drawLabelAnchored(g, 0x74, 300, 43, 24);
                    }
                    Game.drawTextAnchored(g, Game.label(0x72) + "...", 88, 80, 20);
                    Game.drawTextAnchored(g, member.strength + "", 194, 80, 24);
                    Game.drawText(g, Game.label(0x73) + "...", 88, 91);
                    Game.drawTextAnchored(g, member.vitality + "", 194, 91, 24);
                    Game.drawText(g, Game.label(0x75) + "...", 88, 102);
                    Game.drawTextAnchored(g, member.intelligence + "", 194, 102, 24);
                    Game.drawText(g, Game.label(0x76) + "...", 88, 113);
                    Game.drawTextAnchored(g, member.spirit + "", 194, 113, 24);
                    Game.drawText(g, Game.label(0x77) + "...", 88, 124);
                    Game.drawTextAnchored(g, member.luck + "", 194, 124, 24);
                    Game.drawTextAnchored(g, Game.label(0x78) + "...", 204, 80, 20);
                    Game.drawTextAnchored(g, Game.attack(index) + "", 310, 80, 24);
                    Game.drawTextAnchored(g, Game.label(0x79) + "...", 204, 91, 20);
                    Game.drawTextAnchored(g, Game.defense(index) + "", 310, 91, 24);
                    Game.drawTextAnchored(g, Game.label(0x7a) + "...", 204, 102, 20);
                    Game.drawTextAnchored(g, Game.intellect(index) + "", 310, 102, 24);
                    Game.drawTextAnchored(g, Game.label(0x7b) + "...", 204, 113, 20);
                    Game.drawTextAnchored(g, Game.agility(index) + "", 310, 113, 24);
                    Game.drawLabelAnchored(g, 0x7c, 88, 140, 20);
                    Game.drawLabelAnchored(g, 0x7d, 88, 151, 20);
                    Game.drawLabelAnchored(g, 0x7e, 88, 162, 20);
                    Game.drawLabelAnchored(g, 0x7f, 88, 173, 20);
                    Game.drawLabelAnchored(g, 0x80, 88, 184, 20);
                    Game.drawLabelAnchored(g, 0x15a + 2 * (member.weaponSlot + 0x07), 128, 140, 20);
                    Game.drawLabelAnchored(g, 0x15a + 2 * (member.headSlot + 0x30), 128, 151, 20);
                    Game.drawLabelAnchored(g, 0x15a + 2 * (member.bodySlot + 0x30), 128, 162, 20);
                    Game.drawLabelAnchored(g, 0x15a + 2 * (member.handSlot + 0x30), 128, 173, 20);
                    Game.drawLabelAnchored(g, 0x15a + 2 * (member.footSlot + 0x30), 128, 184, 20);
                    int[] iconId = new int[5];
                    // An icon of 0xFF means none. An empty slot indexes itemTable at 0x07 or 0x30.
                    iconId[0] = Game.itemTable[member.weaponSlot + 0x07][2];
                    iconId[1] = Game.itemTable[member.headSlot + 0x30][2];
                    iconId[2] = Game.itemTable[member.bodySlot + 0x30][2];
                    iconId[3] = Game.itemTable[member.handSlot + 0x30][2];
                    iconId[4] = Game.itemTable[member.footSlot + 0x30][2];
                    for (int j = 0; j < 5; j++) {
                        if (iconId[j] != 0xFF) {
                            Game.iconSheet.drawPlain(g, iconId[j], 118, 140 + (j * 11) + 2);
                        }
                    }
                    paintArrows(g, 40);    //Status information
                    return;
                }
            case 5: //State index 5.
                paintOverlay(g);
                return;
            case 9: //State index 9.
                return;
            case 10: //State index 10.
                paintOverlay(g);
                return;
            case 11: //State index 11.
                paintPanel(g, 2);
                return;
            case 13: //State index 13.
                fillBlack(g);
                paintSkillPanel(g, Game.party.items[Game.selectedSlot][0]);
                Game.drawWindow(g, 0, 51, 320, 54);
                return;
            case 14: //State index 14.
                fillBlack(g);
                paintMemberInfo(g, selected);
                paintArrows(g, 41);
                slotMenu.draw(g);
                return;
            case 15: //State index 15.
                fillBlack(g);
                paintMemberInfo(g, selected);
                Game.drawPanel(g, 0, 96, 320, 75);
                Game.drawLabel(g, 0x23f + (Game.activeSkill << 1), 20, 116);
                Game.drawLabel(g, 0x85, 20, 136);
                Game.fillBar(g, 0, 171, 320, 32, 658100);
                return;
            case 16: //State index 16.
                fillBlack(g);
                paintSkillInfo(g, selected);
                paintScrollArrows(g, true);
                return;
            case 17: //State index 17.
                // For skills 0x12 and 0x1d only black is laid down here; paint draws the sprite
                // and effect.
                if (activeSkill != 0x12 && activeSkill != 0x1d) {
                    break;
                }
                fillBlack(g);
                return;
            case 18: //State index 18.
                break;
            case 21: //State index 21.
                fillBlack(g);
                paintMenus(g);
                DataReader.drawBanner(g, 0x15b + (Game.party.keyItems[equipMenu.index] << 1), 5, 171,
                        310, 32, 6);
                return;
            case 22: //State index 22.
                fillBlack(g);
                paintItemInfo(g);
                return;
            case 23: //State index 23.
            case 24: //State index 24.
                fillBlack(g);
                paintItemInfo(g);
                return;
            case 25: //State index 25.
            case 40: //State index 40.
                fillBlack(g);
                Game.drawBars(g);
                return;
            case 26: //State index 26.
                return;
            default:
                return;
        }
        fillBlack(g);
        paintSkillInfo(g, selected);
        paintScrollArrows(g, false);
    }

    /** Draws the status icon for a member with status flag 4 set. */
    private static void drawStatusIcon(Graphics g, int member, int x, int y) {
        if ((Game.party.members[member].status & 0x4) != 0) {
            // The icon alternates between 0x12 and 0x13 every 5 ticks.
            Game.statusIcons.drawPlain(g, 0x12 + (tick % 10 / 5), x, y);
        }
    }

    /** 
     * Draws an item's details and the classes that can equip it.
     * 
     * @param item item id
     */
    private static void paintSkillPanel(Graphics g, int item) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, 320, 220);
        // Ids below 0x07 leave elementMask at its previous value.
        if (item >= 0x07 && item < 0x30) {
            elementMask = Game.equipTable[item - 0x07][2];
        } else if (item >= 0x30) {
            elementMask = Game.accessoryTable[item - 0x30][0];
        }
        Game.drawPanel(g, 160, 0, 160, 30);
        Game.fillBar(g, 0, 171, 320, 32, 658100);    //Soft blue
        Game.drawLabelAnchored(g, 0x31, 240, 15, 3);
        DataReader.drawBanner(g, 0x15b + (item << 1), 5, 171, 310, 32, 6);
        Game.drawPanel(g, 0, 30, 320, 21);
        Game.drawPanel(g, 0, 51, 320, 54);
        Game.drawPanel(g, 0, 105, 320, 66);
        int idx = itemMenu.index;
        char ico;
        // The icon, name and count come from the highlighted row, not from the item parameter.
        if ((ico = Game.itemTable[Game.party.items[idx][0]][2]) != 0xFF) {
            Game.iconSheet.drawPlain(g, ico, 15 - Game.iconSheet.width(ico) - 1, 35);
        }
        if (Game.party.items[idx][1] > 0) {
            Game.drawLabel(g, 0x15a + (Game.party.items[idx][0] << 1), 15, 35);
            Game.drawTextAnchored(g, "" + Game.party.items[idx][1], 155, 35, 24);
        }
        for (int i = 0; i < 12; i++) {
            // Twelve flags are checked: bits 0 to 5, then bits 8 to 13; bits 6 and 7 are skipped.
            // The grid places columns at x 53, 159 and 266 and rows at y 110 to 155.
            int v = 1 << i;
            if (i >= 6) {
                v = 0x100 << (i - 6);
            }
            int x = (i % 3) * 320 / 3 + 53;
            int y = 110 + (i / 3) * 15;
            if ((elementMask & v) != 0) {
                DataReader.setPalette(0);
            } else {
                DataReader.setPalette(1);
            }
            // Label 0x1a + i uses the same base as the job names drawn elsewhere.
            Game.drawLabelAnchored(g, i + 0x1a, x, y, 17);
        }
        DataReader.setPalette(0);
    }

    /** Draws the party target panel for item use. */
    private static void paintItemInfo(Graphics g) {
        Game.drawPanel(g, 0, 0, 219, panelHeight);
        Game.drawPanel(g, 214, 0, 106, 30);
        Game.drawPanel(g, 214, 30, 106, 30);
        Game.drawPanel(g, 214, 60, 106, 111);
        Game.fillBar(g, 0, 171, 320, 32, 658100);
        DataReader.drawBanner(g, 0x15a + (Game.party.items[Game.selectedSlot][0] << 1), 219, 0, 96, 30,
                3);
        DataReader.drawBanner(g, 0x15b + (Game.party.items[Game.selectedSlot][0] << 1), 5, 171,
                310, 32, 6);
        Game.drawLabelAnchored(g, 0x86, 219, 45, 6);
        Game.drawTextAnchored(g, "" + Game.party.items[Game.selectedSlot][1], 315, 45, 10);
        for (int i = 0; i < 4; i++) {
            paintMemberRow(g, i, -1);
        }
        paintScrollArrows(g, false);
    }

    /** Draws skill details for the selected skill level. */
    private static void paintSkillInfo(Graphics g, int member) {
        Game.drawPanel(g, 0, 0, 219, panelHeight);
        Game.drawPanel(g, 214, 0, 106, 30);
        Game.drawPanel(g, 214, 30, 106, 141);
        Game.fillBar(g, 0, 171, 320, 32, 658100);
        byte id = Game.party.members[member].skillIds[slotMenu.row()][slotMenu.column()];
        Game.drawLabelAnchored(g, 0x23f + (id << 1), 267, 15, 3);
        DataReader.drawBanner(g, 0x240 + (id << 1), 5, 171, 310, 32, 6);
        byte s = 0;
        // Ids 1 to 0x20 get icon 13, ids from 0x21 up get icon 14, and id 0 gets none; fillLabels
        // applies the same rule.
        if (id > 0 && id < 0x21) {
            s = 13;
        }
        if (id >= 0x21) {
            s = 14;
        }
        if (s != 0) {
            Game.iconSheet.drawPlain(g, s, 219, 12);
        }
        for (int i = 0; i < 4; i++) {
            paintMemberRow(g, i, -1);
        }
        Game.sprites[Game.party.members[member].spriteId].drawFrame(g, frames[member], 0, 222, 46, true);
        DataReader.drawPortrait(g, Game.party.members[member].portraitId, 246, 50, 20);
        Game.drawTextAnchored(g, Game.label(0x29) + Game.party.members[member].level, 246, 60, 20);
        Game.drawLabelAnchored(g, 0x2a, 219, 80, 20);
        Game.drawTextAnchored(g, (Game.label(0x29) + (slotMenu.row() + 1)) + "... ", 229, 95, 20);
        Game.drawTextAnchored(g, "" + Game.party.members[member].skillUses[slotMenu.row()] + "/"
                + Game.party.members[member].skillMaxUses[slotMenu.row()], 300, 95, 24);
    }

    /**
     * Draws a skill effect over the targeted member rows.
     * @param id skill id
     * @param tick animation tick
     */
    private static void paintSkillRow(Graphics g, int id, int tick) {
        int x = 27;
        char s = Game.skillTable[id][6];
        // Column 1 equal to 0x08 draws the effect on every visible row; otherwise only the cursor
        // row gets it.
        if (Game.skillTable[id][1] == 0x08) {
            for (int i = 0; i < 4; i++) {
                if (i >= scrollOffset && i < scrollOffset + visibleRows) {
                    Game.effect.drawEffect(g, s, tick, x, 49 + (i - scrollOffset) * rowHeight);
                }
            }
        } else {
            Game.effect.drawEffect(g, s, tick, x, 49 + (cursor - scrollOffset) * rowHeight);
        }
    }

    /** Draws the [<] / [>] member cycling hint with label text. */
    private static void paintArrows(Graphics g, int y) {
        Game.iconSheet.drawPlain(g, 0x14, 5, y);
        DataReader.drawBytes(g, DataReader.labelBytes(0x1c), 15, y + 7 + 1, 10);
        Game.iconSheet.drawPlain(g, 0x15, 302, y);
        DataReader.drawBytes(g, DataReader.labelBytes(0x1d), 305, y + 7 + 1, 6);
    }

    /**
     * Draws a party member row in the member list.
     * 
     * @param flags display mode (1=sprite, 2=level, job, HP and skill uses, 4=status icon)
     */
    private static void paintMemberRow(Graphics g, int member, int flags) {
        // Rows outside the scroll window are not drawn, and i is the row within that window. A
        // flags value of -1 sets every bit.
        if (member < scrollOffset || member >= scrollOffset + visibleRows) {
            return;
        }
        int i = member - scrollOffset;
        if ((flags & 0x2) != 0) {
            Game.drawTextAnchored(g, Game.label(0x29) + Game.party.members[member].level + " "
                    + Game.label(0x1a + Game.party.members[member].jobId), 60, 5 + (i * rowHeight), 20);
            DataReader.drawPortrait(g, Game.party.members[member].portraitId, 10, 5
                    + (i * rowHeight), 20);
            Game.drawLabelAnchored(g, 0x28, 42, 5 + (i * rowHeight) 
                                + 12, 20);
            Game.drawTextAnchored(g, Game.party.members[member].hp + "" + "/"
                    + Game.party.members[member].maxHp, 60, 5 + (i * rowHeight) + 12, 20);
            Game.drawLabelAnchored(g, 0x2a, 42, 5 + (i * rowHeight) + 24, 20);
            // The 8 level counts are drawn in two lines of four, 24 px apart.
            for (int j = 0; j < 4; j++) {
                Game.drawTextAnchored(g, Game.party.members[member].skillUses[j] + "" + "/"
                        + Game.party.members[member].skillMaxUses[j], 60 + (j * 24), 5 + (i * rowHeight) + 24,
                        20);
                Game.drawTextAnchored(g, Game.party.members[member].skillUses[j + 4] + "" + "/"
                        + Game.party.members[member].skillMaxUses[j + 4], 60 + (j * 24), 5 + (i * rowHeight) + 36,
                        20);
            }
        }
        if ((flags & 0x1) != 0) {
            Game.sprites[Game.party.members[member].spriteId].drawFrame(g, frames[member], 0, 15, 5
                    + (i * rowHeight) + 12, true);
        }
        if ((flags & 0x4) != 0) {
            if ((Game.party.members[member].status & 0x4) != 0) {
                Game.statusIcons.drawPlain(g, 0x12 + (tick % 10 / 5), 5, i * rowHeight + 12 + 5);
            }
        }
    }

    /**
     * Draws the selection cursor beside a member row.
     */
    private static void paintSlot(Graphics g, int member, int x, int y) {
        if (member < scrollOffset || member >= scrollOffset + visibleRows) {
            return;
        }
        int idx = member - scrollOffset;
        // Example: window row 1 with rowHeight 48 puts the cursor at y 72 plus y.
        Game.cursorSprite.drawPlain(g, 0, 5 + x, 5 + (idx * rowHeight) + 12 + 7 + y);
    }

    /**
     * Draws the equipment menus and the stat comparison panel.
     * 
     * @param focused whether the candidate list shows its description
     */
    private static void paintDetailMenus(Graphics g, boolean focused) {
        actionMenu.draw(g);
        detailMenu.draw(g);
        Game.drawPanel(g, 192, 117, 128, 54);
        Game.drawLabel(g, 0x78, 197, 122);
        Game.drawLabel(g, 0x79, 197, 133);
        Game.drawLabel(g, 0x7a, 197, 144);
        Game.drawLabel(g, 0x7b, 197, 155);
        for (int i = 0; i < 4; i++) {
            DataReader.setPalette(0);
            Game.drawTextAnchored(g, statLabels[i], 192 + 79, 117 + 5 + (i * 11), 24);
            byte[] v = DataReader.toBytes(statValues[i]);
            // statFlags doubles as the palette: 2 for higher, 3 for lower and 0 for unchanged.
            DataReader.setPalette(statFlags[i]);
            DataReader.drawBytes(g, v, 315, 117 + 5 + (i * 11), 24);
        }
        DataReader.setPalette(0);
        Game.fillBar(g, 0, 171, 320, 32, 658100);
        // The index is checked against matches before it is used.
        if (focused && matches != null && detailMenu.index >= 0 && detailMenu.index < matches.length) {
            DataReader.drawBanner(g, 0x15b + (matches[detailMenu.index][0] << 1), 5, 171,
                    310, 32, 6);
        }
        statMenu.draw(g);
    }

    /**
     * Draws the item command, item list and key item menus.
     */
    private static void paintMenus(Graphics g) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, 320, 220);
        commandMenu.draw(g);
        itemMenu.draw(g);
        equipMenu.draw(g);
        Game.drawPanel(g, 160, 0, 160, 30);
        Game.fillBar(g, 0, 171, 320, 32, 658100);
        Game.drawLabelAnchored(g, 0x31, 240, 15, 3);
    }

    /**
     * Draws the top party panel.
     */
    private void paintOverlay(Graphics g) {
        paintPanel(g, -1);
    }

    /** Draws the party main menu layout with member slots and steps. */
    private static void paintPanel(Graphics g, int flags) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, 320, 220);
        Game.drawPanel(g, 0, 0, 219, panelHeight);
        Game.drawPanel(g, 214, 88, 106, 32);
        Game.drawPanel(g, 214, 163, 106, 40);
        Game.drawPanel(g, 214, 120, 106, 43);
        Game.drawLabelAnchored(g, 0x2c, 219, 125, 20);
        Game.drawLabelAnchored(g, 0x2b, 219, 136, 20);
        int id = 0x2d;
        int w = DataReader.labelWidth(0x2d)
                + DataReader.textWidth("" + Game.party.steps);
        // The shorter label 0x2e is used when the label plus the step digits exceed 96 px.
        if (w > 96) {
            id = 0x2e;
        }
        Game.drawLabelAnchored(g, id, 219, 147, 20);
        Game.drawTextAnchored(g, "" + Game.party.gold, 315, 125, 24);
        Game.drawTextAnchored(g, formatValue(Game.party.day), 315, 136, 24);
        Game.drawTextAnchored(g, "" + Game.party.steps, 315, 147, 24);
        mainMenu.draw(g);
        DataReader.drawPortraitBox(g, Game.party.portrait, 219, 88, 96, 32, 3);
        for (int i = 0; i < 4; i++) {
            // hintBar is highlighted at i when the flag is set and at 4 otherwise, then reset to
            // -1 after each option.
            if (Game.party.flags[flagIndex[i]]) {
                hintBar.highlight = i;
            } else {
                hintBar.highlight = 4;
            }
            hintBar.drawOption(g, 0, 229 + (i * 21), 170, 0);
            hintBar.highlight = -1;
            paintMemberRow(g, i, flags);
        }
        paintScrollArrows(g, false);
        // This rebuild already covers any pending repaint request.
        Game.repaint = false;
    }

    /**
     * Draws the member header with name, HP, job, level and sprite.
     */
    private static void paintMemberInfo(Graphics g, int member) {
        Combatant m = Game.party.members[member];
        Game.drawPanel(g, 200, 0, 120, 30);
        Game.drawPanel(g, 0, 30, 320, 36);
        Game.drawLabelAnchored(g, 0x32, 260, 15, 3);
        DataReader.drawPortrait(g, m.portraitId, 100, 38, 4);
        Game.drawLabelAnchored(g, 0x28, 100, 49, 4);
        String hp = m.maxHp + "";
        // maxHp is padded to three characters: 45 becomes " 45".
        while (hp.length() < 3) {
            hp = " " + hp;
        }
        Game.drawTextAnchored(g, m.hp + "" + "/" + hp, 170, 49, 8);
        Game.drawLabelAnchored(g, 0x1a + m.jobId, 180, 49, 4);
        Game.drawTextAnchored(g, Game.label(0x29) + m.level, 180, 38, 4);
        // titleWidth holds the frame height so the sprite, and the status icon in paint, centre on
        // y 48. Example: a height of 32 puts them at y 32.
        titleWidth = Game.sprites[ m.spriteId ]. frameHeight( frames[ member ] );
        Game.sprites[ m.spriteId ].drawFrame( g, frames[ member ], 0, 23, 48-titleWidth/2, true );
        Game.fillBar(g, 0, 171, 320, 32, 658100);
    }

    /**
     * Draws the member's name, job, HP and level above the equipment menus.
     */
    private static void paintMemberStats(Graphics g, int member) {
        Game.drawPanel(g, 240, 0, 80, 30);
        Game.drawLabelAnchored(g, 0x6c, 280, 15, 3);
        Combatant member2 = Game.party.members[member];
        Game.drawPanel(g, 0, 30, 320, 87);
        DataReader.drawPortrait(g, member2.portraitId, 155, 35, 24);
        Game.drawLabelAnchored(g, 0x1a + member2.jobId, 165, 35, 20);
        String m = member2.maxHp + "";
        while (m.length() < 3) {
            m = " " + m;
        }
        Game.drawTextAnchored(g, Game.label(0x28) + " " + member2.hp + "" + "/" + m, 5,
                              62, 20);
        Game.drawTextAnchored(g, Game.label(0x29) + member2.level, 5, 73, 20);
        Game.sprites[member2.spriteId].drawFrame(g, frames[member], 0, 23, 35, true);
    }

    /** Refreshes current stat labels and the comparison values for the active equipment state. */
    private static void updateStatLabels(int cmd) {
        statLabels[0] = Game.attack(selected) + "*";
        statLabels[1] = Game.defense(selected) + "*";
        statLabels[2] = Game.intellect(selected) + "*";
        statLabels[3] = Game.agility(selected) + "*";
        // In remove mode the comparison shows the stats with the highlighted slot empty.
        if (cmd == 19 && actionMenu.index == 2)
        {
            computeStatDiff(selected, statMenu.index, -1);
            return;
        }
        if (cmd == 20) {
            computeStatDiff(selected, statMenu.index, detailMenu.index);
        } else {
            // Outside the comparison states the right-hand column is blank.
            statValues[0] = "";
            statValues[1] = "";
            statValues[2] = "";
            statValues[3] = "";
        }
    }

    /** Refreshes equipment slot list bindings. */
    private static void fillStatMenu(int cmd) {
        updateStatLabels(cmd);
        byte[][] v = statMenu.items;
        Combatant gr = Game.party.members[selected];
        v[0] = DataReader.loadString(0x15a + 2 * (gr.weaponSlot + 0x07));
        v[1] = DataReader.loadString(0x15a + 2 * (gr.headSlot + 0x30));
        v[2] = DataReader.loadString(0x15a + 2 * (gr.bodySlot + 0x30));
        v[3] = DataReader.loadString(0x15a + 2 * (gr.handSlot + 0x30));
        v[4] = DataReader.loadString(0x15a + 2 * (gr.footSlot + 0x30));
        int[] t = statMenu.icons;
        // An empty slot shows no icon.
        t[0] = gr.weaponSlot == 0 ? -1 : Game.itemTable[gr.weaponSlot + 0x07][2];
        t[1] = gr.headSlot == 0 ? -1 : Game.itemTable[gr.headSlot + 0x30][2];
        t[2] = gr.bodySlot == 0 ? -1 : Game.itemTable[gr.bodySlot + 0x30][2];
        t[3] = gr.handSlot == 0 ? -1 : Game.itemTable[gr.handSlot + 0x30][2];
        t[4] = gr.footSlot == 0 ? -1 : Game.itemTable[gr.footSlot + 0x30][2];
        // The candidate list is filled only for state 20, which needs matches to be non-null.
        if (cmd == 20) {    //Candidate item list
            v = new byte[matches.length][];
            t = new int[matches.length];
            for (int i = 0; i < matches.length; i++) {
                int id = matches[i][0];
                int x = Game.itemTable[id][2];
                v[i] = DataReader.loadString(0x15a + (id << 1));
                t[i] = x != 0xFF ? x : -1;
            }
            detailMenu.items = v;
            detailMenu.icons = t;
        } else {
            detailMenu.icons = null;
            detailMenu.items = null;
        }
    }

    /**
     * Builds the top-level party menu.
     */
    private static void initMenus() {
        setLayout(203);
        // The row order decides the state in selectAction: row n leads to state n + 1.
        byte[][] items = new byte[8][];
        items[0] = DataReader.loadString(0x31);
        items[1] = DataReader.loadString(0x32);
        items[2] = DataReader.loadString(0x6c);
        items[3] = DataReader.loadString(0x6d);
        items[4] = DataReader.loadString(0x6e);
        items[5] = DataReader.loadString(0x113);
        items[6] = DataReader.loadString(0x114);
        items[7] = DataReader.loadString(0x68);
        mainMenu = new Menu();
        mainMenu.setStyle(0);
        mainMenu.init(214, 0, 106, 88, true, items);
        mainMenu.scroll = 0;
        mainMenu.layout(true);
        mainMenu.active = true;
        mainMenu.refresh(false);
    }

    /** Draws the scroll arrows when not all member rows fit. */
    private static void paintScrollArrows(Graphics g, boolean largeFrame) {
        // The arrows appear only when not all four rows fit.
        if (visibleRows == 4) {
            return;
        }
        int width = 0;
        if (!largeFrame) {
            width = 12 - 1;
        }
        Game.iconSheet.drawOffset(g, width + 16, 208, 0, 0, false);
        Game.iconSheet.drawOffset(g, width + 15, 208, 0 + panelHeight - 6, 0, false);
    }

    /**
     * Recalculates the party member list row layout for the given panel height.
     * 
     * @param visibleHeight visible
     */
    private static void setLayout(int visibleHeight) {
        panelHeight = visibleHeight;
        visibleRows = 4;
        // A height of 203 gives rows of 48 and keeps all 4. A height of 171 gives 40, so 161 / 48
        // = 3 rows of 53 each. Heights below 58 give 0 rows and a division by zero.
        rowHeight = (visibleHeight - 10) / 4;
        if (rowHeight <= 48) {
            visibleRows = (visibleHeight - 10) / 48;
            rowHeight = (visibleHeight - 10) / visibleRows;
        }
        clampScroll();
    }

    /** Keeps scrollOffset within range of the visible row window. */
    private static void clampScroll() {
        int prev;
        if (visibleRows == 4) {
            scrollOffset = 0;
            return;
        }
        prev = scrollOffset;
        // With 3 visible rows the offset stays between 0 and 1 and moves just enough to keep
        // cursor visible. Any change marks the screen dirty.
        if (scrollOffset > 4 - visibleRows) {
            scrollOffset = 4 - visibleRows;
        }
        if (cursor < scrollOffset) {
            scrollOffset = cursor;
        }
        if (cursor > scrollOffset + (visibleRows - 1)) {
            scrollOffset = cursor - (visibleRows - 1);
        }
        if (scrollOffset != prev) {
            dirty = true;
        }
    }

    /** Refreshes skill slot labels for the current skill page state. */
    private static void refreshMenus(int cmd) {
        // State 15 shows only the level row of the chosen skill, and that row is never greyed out.
        if (cmd != 15) {
            fillLabels(slotMenu, 0, 8, selected);
            fillTargets(slotMenu, 0, 8, selected, skillMenu.index == 0);
        } else {
            int level = slotMenu.row();
            fillLabels(levelMenu, level, level + 1, selected);
            fillTargets(levelMenu, level, level + 1, selected, false);
        }
    }

    /**
     * Repositions and resizes skill menus for full or level-targeting layout.
     * 
     * @param cmd target state (15=level selection)
     */
    private static void configureMenus(int cmd) {
        skillMenu.setBounds(0, 0, 200, 30);
        skillMenu.columns = 2;
        if (cmd != 15) {
            slotMenu.setBounds(0, 66, 320, 105);
            (slotMenu).spacing = 40;
            slotMenu.columns = 3;
        } else {
            levelMenu.setBounds(0, 66, 320, 30);
            (levelMenu).spacing = 40;
            levelMenu.columns = 3;
            targetMenu.setBounds(270, 96, 50, 50);
            targetMenu.columns = 1;
        }
        skillMenu.columns = 2;
        (skillMenu).scroll = 0;
        (skillMenu).padding = 0;
        skillMenu.layout(true);
        if (cmd != 15) {
            (slotMenu).scroll = 0;
            (slotMenu).padding = 0;
            slotMenu.layout(true);
        } else {
            (levelMenu).scroll = 0;
            (levelMenu).padding = 0;
            levelMenu.layout(true);
            (targetMenu).scroll = 0;
            (targetMenu).padding = 0;
            targetMenu.layout(true);
            targetMenu.refresh(true);
        }
    }

    /**
     * Rebuilds skill slot labels, names, and icons for a level range.
     * @param from first skill level row
     * @param to row after the last skill level row
     * @param member party member index
     */
    private static void fillLabels(Menu m, int from, int to, int member) {
        int idx = 0;
        for (int i = from; i < to; i++) {
            // One label per level row, such as "L3 2/5" for row 2 with 2 of 5 uses left. idx / 3
            // maps the three skills of a row to one label.
            m.labels[idx / 3] = DataReader.toBytes("L" + (i + 1) + " "
                    + Game.party.members[member].skillUses[i] + "/"
                    + Game.party.members[member].skillMaxUses[i]);
            for (int j = 0; j < 3; j++) {
                byte eq = Game.party.members[member].skillIds[i][j];
                m.items[idx] = DataReader.loadString(0x23f + (eq << 1));
                if (eq > 0 && eq < 0x21) {
                    m.icons[idx] = 13;
                } else if (eq >= 0x21) {
                    m.icons[idx] = 14;
                } else {
                    m.icons[idx] = -1;
                }
                idx++;
            }
        }
    }

    /**
     * Rebuilds level labels and marks skills that cannot be used.
     * 
     * @param applyDisable apply greyed
     */
    private static void fillTargets(Menu m, int from, int to, int member, boolean applyDisable) {
        int idx = 0;
        for (int i = from; i < to; i++) {
            m.labels[idx / 3] = DataReader.toBytes("L" + (i + 1) + " "
                    + Game.party.members[member].skillUses[i] + "/"
                    + Game.party.members[member].skillMaxUses[i]);
            for (int j = 0; j < 3; j++) {
                byte eq = Game.party.members[member].skillIds[i][j];
                // These refusal rules match state 2's use check, apart from its test for an empty
                // slot.
                if (applyDisable) {
                    if (Game.party.members[member].skillUses[i] == 0
                            || (Game.party.chapter == 0 && (eq == 0x16 || eq == 0x33))
                            || Game.skillTable[eq][0] == 0x02)
                    {
                        m.disabled[idx] = 1;
                        idx++;
                        continue;
                    }
                }
                m.disabled[idx] = 0;
                idx++;
            }
        }
    }

    /**
     * Computes per-stat before/after values for a candidate equipment.
     * 
     * @param slot equipment slot index
     * @param itemId index into the candidate list, or -1 for an empty slot
     */
    private static void computeStatDiff(int member, int slot, int itemId) {
        // itemId is an index into matches; -1 evaluates the slot as empty, with value 0.
        int t = itemId == -1 ? -1 : matches[itemId][0];
        int baseAtk = Game.attack(member);
        int baseDef = Game.defense(member);
        int baseInt = Game.intellect(member);
        int baseAgi = Game.agility(member);
        int newAtk = baseAtk;
        int newDef = baseDef;
        int newInt = baseInt;
        int newAgi = baseAgi;
        int atkFlag = 0;
        int defFlag = 0;
        int intFlag = 0;
        int agiFlag = 0;
        if (slot == 0) //Weapon
        {
            int j = t != -1 ? t - 0x07 : 0;
            newAtk = Game.attackWith(member, (byte) j);
            newDef = Game.defenseWith(member, (byte) j);
            // Flag 3 marks a lower value, 2 a higher one and 0 no change. A weapon changes only
            // attack and defence; other slots change only intellect and agility.
            atkFlag = newAtk < baseAtk ? 3 : newAtk > baseAtk ? 2 : 0;
            defFlag = newDef < baseDef ? 3 : newDef > baseDef ? 2 : 0;
        } else {
            int j = t != -1 ? t - 0x30 : 0;
            newInt = Game.magicAttackWith(member, slot, (byte) j);
            newAgi = Game.magicDefenseWith(member, slot, (byte) j);
            intFlag = newInt < baseInt ? 3 : newInt > baseInt ? 2 : 0;
            agiFlag = newAgi < baseAgi ? 3 : newAgi > baseAgi ? 2 : 0;
        }
        statValues[0] = newAtk + "";
        statFlags[0] = atkFlag;
        statValues[1] = newDef + "";
        statFlags[1] = defFlag;
        statValues[2] = newInt + "";
        statFlags[2] = intFlag;
        statValues[3] = newAgi + "";
        statFlags[3] = agiFlag;
    }
}

/*
 * Runs the party menu as a state machine: update handles one frame of input for the state in
 * currentIndex and writes the next state into targetIndex, syncIndex builds or refocuses the menus
 * whenever the two differ, and paint redraws a back buffer through paintState only when a dirty
 * flag is set, then draws the live menus and cursors on top. The menus, the shown member in
 * selected, the member cursor in offsets[0] and the row layout from setLayout are static fields
 * that all three share, so setup in syncIndex has to run before paint reads them. Item, skill and
 * equipment changes go straight into Game.saveData, and a few states end the screen by returning a
 * nonzero code from update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Party menu screen covering items, skills, equipment and member status.
 */
public final class PartyScreen extends Game {
    /**
     * Frame counter that update wraps from 99 back to 0; blinking cursors test it for even values
     * and drawStatusIcon alternates its frame every five ticks from it.
     */
    private static int tick;

    /**
     * Horizontal slide distance for the member swap in state 11; it rises by 12 to a cap of 12,
     * then falls back to 0.
     */
    private static int slideX;

    /**
     * Vertical slide distance for the member swap, raised 12 per frame until it equals the pixel
     * gap between the two swapped rows.
     */
    private static int slideY;

    /**
     * Step of the swap animation in state 11: 0 slides out, 1 slides along, 2 slides back, 3 swaps
     * the members, 4 returns to member selection.
     */
    private static int slideStep;

    /**
     * Index 0 to 3 of the member shown on the skill, equipment and status pages; the
     * member-cycling keys wrap it around at both ends.
     */
    private static int selected;

    /**
     * Sprite frame per party slot, chosen by updateMemberFrames from status and HP; it is indexed
     * by slot, so it has to be refreshed after members change places.
     */
    private static int[] frames = new int[4];

    /**
     * Inventory rows that fit the chosen equipment slot, as returned by findEquippable; state 20,
     * fillEquipMenus and computeStatDiff all index it with candidateMenu.selected, and it is null
     * when nothing fits.
     */
    private static short[][] matches;

    /**
     * Frames elapsed in the current effect; state 26 zeroes it and states 17 and 23 raise it
     * before testing, so paint draws frame animTick - 1, which starts at 0.
     */
    public static int animTick;

    /**
     * Skill id through which the chosen item acts: 0x5B, 0x5C or 0x5D for item ids 1, 2 and 3;
     * states 22 to 24 read it.
     */
    private static int skillId;

    /**
     * Class bit mask of the item shown on the details page, set by paintItemDetails and read by
     * paint to choose which members animate.
     */
    private static int equipClassMask;
    /**
     * Save flag index for each of the four emblems in paintPanel; emblem i reads
     * Game.saveData.flags[flagIndex[i]].
     */
    private static byte[] flagIndex = new byte[]{46, 45, 48, 47};

    /**
     * Height of the member panel last given to setLayout: 203 on full-height states and 171 where
     * a bottom bar is drawn.
     */
    private static int panelHeight;

    /**
     * Pixel height of one member row, set by setLayout; 48 for a 203 panel and 53 for a 171 panel.
     */
    private static int rowHeight;

    /**
     * First member row shown when fewer than four fit; clampScroll keeps it between 0 and 4 -
     * visibleRows and forces it to 0 when all four fit.
     */
    private static int scrollOffset = 0;

    /**
     * Member rows that fit in the panel; 4 means no scrolling, which paintScrollArrows,
     * clampScroll and the swap animation each test for.
     */
    private static int visibleRows = 4;

    /**
     * Member row the scroll window must keep visible; states 5, 10, 16 and 22 copy offsets[0] into
     * it before calling clampScroll, and the state 17 paint reads it as the target row.
     */
    private static int cursor;

    /**
     * Two-option header of the skill page; option 0 leads to using the chosen skill and any other
     * option to deleting it.
     */
    private static Menu skillMenu;

    /**
     * Grid of eight level rows by three skill columns for the selected member, filled by
     * fillSkillLabels and styled by markUnusableSkills.
     */
    private static Menu slotMenu;

    /**
     * One-row copy of the chosen level, shown beside the delete confirmation in state 15.
     */
    private static Menu levelMenu;

    /**
     * Two-option confirmation; option 0 clears the chosen skill cell, and either option returns to
     * the skill grid.
     */
    private static Menu deleteConfirmMenu;

    /**
     * Eight-row top menu; it is built only by createMainMenu, called from enter and from onReturn,
     * never lazily by syncIndex.
     */
    private static Menu mainMenu;

    /**
     * Three-option bar above the item lists: option 0 opens the item list, 1 sorts the inventory,
     * 2 opens the key items.
     */
    private static Menu commandMenu;

    /**
     * Two-column inventory list whose rows stay in step one to one with Game.saveData.items,
     * including swaps and sorting.
     */
    private static Menu itemMenu;

    /**
     * Two-column list of the 20 key item slots, in the order of Game.saveData.keyItems.
     */
    private static Menu keyItemMenu;

    /**
     * Three equipment commands: option 0 picks a replacement, 1 runs autoEquip, 2 empties a slot.
     */
    private static Menu actionMenu;

    /**
     * Five equipment slots in the order weapon, head, body, hand, foot, the same order that
     * equipItem, clearSlot and findEquippable use for their slot index.
     */
    private static Menu equipSlotMenu;

    /**
     * Replacement list built from matches while in state 20; its row index is the index into
     * matches.
     */
    private static Menu candidateMenu;

    /**
     * Current attack, hit rate, defense and evasion as text for the comparison panel, rebuilt by
     * updateStatTexts.
     */
    private static String[] currentStatTexts = new String[4];

    /**
     * The same four values with the previewed change applied, or empty texts when there is nothing
     * to preview.
     */
    private static String[] candidateStatTexts = new String[4];

    /**
     * Text style for each previewed value: 0 unchanged, 2 higher, 3 lower, as set by
     * computeStatDiff.
     */
    private static int[] statFlags = new int[4];

    /**
     * State that member selection (10) moves to once a member is confirmed; selectAction stores 2
     * to 5 here.
     */
    private static int pendingState;

    /**
     * State to enter when the effect start in state 26 is done: 17 after a skill, 23 after an
     * item.
     */
    private static int afterState;

    /**
     * Effect id loaded in state 26, taken from column 5 of the skill table.
     */
    private static int animId;

    /**
     * Facing given to the effect sprite: -1 normally, 1 for skill 0x15 and item skill 0x5D.
     */
    private static int animDir;

    /**
     * Frames spent in state 26; 0 loads the effect and 2 moves on to afterState.
     */
    private static int animStep;

    /**
     * Repaint flag of this class, separate from Game.dirty; every bare dirty assignment in this
     * class sets this one, and paint redraws the back buffer when either is set.
     */
    private static boolean dirty;

    /**
     * Height of the selected member's current frame, saved by paintMemberInfo; paint subtracts
     * half of it to place the status icon level with the sprite.
     */
    private static int memberSpriteHeight = 0;

    static {
        // Unused tables.
        int[] keyCodes = {'1', '2', 'l', 'm', 'n', 'h', 'o'};
        short[] values = {0x0015, 0x004d, 0x007f};
    }

    /** Enters the party screen and builds the top menu. */
    public final void enter() {
        // A state of -1 differs from nextState 0, so syncIndex sets up the top menu on the next
        // frame.
        this.currentIndex = -1;
        this.targetIndex = 0;
        Game.dirty = true;
        // createMainMenu also calls setLayout(203), so the member rows start at full height with
        // all four visible.
        createMainMenu();
        // onReturn then drops every other menu so each is built fresh on first use; it also
        // rebuilds the main menu just created, keeping its selection at the first row.
        onReturn();
    }

    /** {@inheritDoc} */
    public final void releaseMenus() {
        // The main menu is released too, and only enter can rebuild it from null, because onReturn
        // rebuilds a main menu only when one exists while syncIndex and paint read it directly in
        // state 0.
        PartyScreen.skillMenu = null;
        PartyScreen.slotMenu = null;
        PartyScreen.levelMenu = null;
        PartyScreen.deleteConfirmMenu = null;
        PartyScreen.mainMenu = null;
        PartyScreen.commandMenu = null;
        PartyScreen.itemMenu = null;
        PartyScreen.keyItemMenu = null;
        PartyScreen.actionMenu = null;
        PartyScreen.equipSlotMenu = null;
        PartyScreen.candidateMenu = null;
        // The stat text arrays keep their length of four; only their strings are dropped, and
        // updateStatTexts fills them again before the comparison panel is drawn.
        for (int i = 0; i < 4; i++) {
            PartyScreen.currentStatTexts[i] = null;
            PartyScreen.candidateStatTexts[i] = null;
        }
    }

    /** Refreshes sprite frame & dirty flag from status. */
    private static void updateMemberFrames(boolean notifyRedraw) {
        // The checks run in priority order and the first match wins: status bit 0x4 gives frame
        // 31, 0x2 gives 42, 0x1 gives 32, then HP at or below a tenth of maxHp gives 31, and
        // otherwise 30. Example: maxHp 95 sets the limit at 9, so hp 9 picks 31 and hp 10 picks
        // 30; a maxHp below 10 makes the limit 0.
        for (int i = 0; i < 4; i++) {
            int prev = frames[i];
            if ((Game.saveData.members[i].status & 0x4) != 0) {
                frames[i] = 31;
            } else if ((Game.saveData.members[i].status & 0x2) != 0) {
                frames[i] = 42;
            } else if ((Game.saveData.members[i].status & 0x1) != 0) {
                frames[i] = 32;
            } else if (Game.saveData.members[i].hp <= Game.saveData.members[i].maxHp / 10) {
                frames[i] = 31;
            } else {
                frames[i] = 30;
            }
            // Only a frame that changed marks the screen dirty, and only when notifyRedraw is
            // true; the swap animation passes false because it repaints the panel itself right
            // after.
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
        // The effect kind in column 4 decides; kind 0 always passes and any kind not listed here
        // fails.
        switch (Game.skillTable[sk][4]) {
            case 0:
                ok = true;
                break;
            case 7:
            case 15: // Kind 07,0F: HP changed.
                // Column 1 equal to 0x10 means one target, so member m must be below maxHp with
                // both low status bits clear. Any other value checks the whole party and ignores
                // m. Example: everyone at full HP except member 2 at 40 of 60 with clean status
                // lets a party-wide heal pass whichever m is given.
                if (Game.skillTable[sk][1] == 0x10) {
                    if (Game.saveData.members[m].hp != Game.saveData.members[m].maxHp
                            && (Game.saveData.members[m].status & 0x3) == 0) {
                        ok = true;
                    }
                } else {
                    for (int j = 0; j < 4; j++) {
                        if (Game.saveData.members[j].hp != Game.saveData.members[j].maxHp
                                && (Game.saveData.members[j].status & 0x3) == 0) {
                            ok = true;
                        }
                    }
                }
                break;
            case 8: // Kind 08: Status changed.
                // Kind 8 passes when the target has at least one of the status bits named in
                // column 2, whatever its HP.
                if ((Game.saveData.members[m].status & Game.skillTable[sk][2]) != 0) {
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
        // Kinds other than 7, 8 and 15 change nothing, and no usability is checked here; both
        // callers test canUseSkill before the effect plays.
        switch (Game.skillTable[sk][4]) {
            case 7: // Kind 07: HP changed.
                {
                    char base = Game.skillTable[sk][2];
                    // The shifted random value is never negative, so the bonus runs from 0 to base
                    // - 1. Example: a base of 20 heals between 20 and 39 HP.
                    int amt = base + (Game.random.nextInt() >>> 1) % base;
                    // A single target gains HP only with both low status bits clear, and the
                    // result is capped at maxHp.
                    if (Game.skillTable[sk][1] == 0x10) {
                        if ((Game.saveData.members[m].status & 0x3) == 0) {
                            Game.saveData.members[m].hp += amt;
                            if (Game.saveData.members[m].hp >= Game.saveData.members[m].maxHp) {
                                Game.saveData.members[m].hp = Game.saveData.members[m].maxHp;
                                break;
                            }
                            break;
                        }
                    } else {
                        // The party-wide heal rolls once, so every eligible member gains the same
                        // amount, each capped at its own maxHp.
                        for (int i = 0; i < 4; i++) {
                            if ((Game.saveData.members[i].status & 0x3) == 0) {
                                Game.saveData.members[i].hp += amt;
                                if (Game.saveData.members[i].hp >= Game.saveData.members[i].maxHp) {
                                    Game.saveData.members[i].hp = Game.saveData.members[i].maxHp;
                                }
                            }
                        }
                    }
                    break;
                }
            case 8: // Kind 08: Status changed.
                // For a mask within one byte, 0xFF minus the mask is its bitwise complement in
                // that byte, so the and clears exactly those status bits along with any bits above
                // the low byte. Example: mask 0x06 gives 0xF9.
                int msk = 0xFF - Game.skillTable[sk][2];
                Game.saveData.members[m].status &= msk;
                // After the bits are cleared, skill 0x12 leaves the member at 1 HP and skill 0x1D
                // at full HP.
                if (sk == 0x12) {
                    Game.saveData.members[m].hp = 1;
                }
                if (sk == 0x1D) {
                    Game.saveData.members[m].hp = Game.saveData.members[m].maxHp;
                }
                break;
            // Kind 15 acts on member m only, even when canUseSkill examined the whole party for
            // it.
            case 15: // Kind 0F: full HP restore.
                if ((Game.saveData.members[m].status & 0x3) == 0) {
                    Game.saveData.members[m].hp = Game.saveData.members[m].maxHp;
                    // Inside this branch both low bits are already zero, so keeping only them
                    // clears every status bit.
                    Game.saveData.members[m].status &= 0x3;
                }
                break;
        }
    }

    /** 
     * Replaces the equipped item in a slot, refunding the old item to inventory.
     * 
     * @param t replacement item id
     */
    private static void equipItem(int m, int idx, short t) {
        // refunded becomes 1 when the old item needs no new inventory row: either the slot was
        // empty, or a row already holding the old id had its count raised. idx 0 to 4 selects
        // weapon, head, body, hand and foot; any other idx changes nothing.
        int refunded = 0;
        // Every slot runs the same three passes. The first loop over all rows raises the count of
        // a row already holding the old id and lowers the row holding t, blanking its id once the
        // count reaches 0. If no row took the refund, the first row with count 0 receives the old
        // id with count 1; a row just emptied for t qualifies. Finally the slot takes t minus the
        // base, 0x07 for weapons.
        switch (idx) {
            case 0: // Weapon
                // Example: weaponSlot 3 means item 0x0A. Equipping 0x0C raises the 0x0A row or
                // creates one, lowers the 0x0C row and leaves weaponSlot at 5.
                if (Game.saveData.members[m].weaponSlot == 0) {
                    refunded = 1;
                }
                for (int i = 0; i < Game.saveData.items.length; i++) {
                    if (Game.saveData.items[i][0] == Game.saveData.members[m].weaponSlot + 0x07) {
                        Game.saveData.items[i][1]++;
                        refunded = 1;
                    }
                    // When t equals the old id the same row is raised and then lowered, so its
                    // count ends where it started.
                    if (Game.saveData.items[i][0] == t) {
                        Game.saveData.items[i][1]--;
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][0] = 0;
                        }
                    }
                }
                if (refunded == 0) {
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][1]++;
                            Game.saveData.items[i][0] = (short) (Game.saveData.members[m].weaponSlot + 0x07);
                            break;
                        }
                    }
                }
                // The cast keeps the low byte; a t of 0x80 stores 0x79 here, and each caller that
                // passes 0x80 calls clearSlot right after, so the slot ends empty with the old
                // item refunded.
                Game.saveData.members[m].weaponSlot = (byte) (t - 0x07);
                break;
            // Cases 1 to 4 repeat the weapon passes on their own slot field with base 0x30, so all
            // four armor slots share one id offset.
            case 1: //Head
                if (Game.saveData.members[m].headSlot == 0) {
                    refunded = 1;
                }
                for (int i = 0; i < Game.saveData.items.length; i++) {
                    if (Game.saveData.items[i][0] == Game.saveData.members[m].headSlot + 0x30) {
                        Game.saveData.items[i][1]++;
                        refunded = 1;
                    }
                    if (Game.saveData.items[i][0] == t) {
                        Game.saveData.items[i][1]--;
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][0] = 0;
                        }
                    }
                }
                if (refunded == 0) {
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][1]++;
                            Game.saveData.items[i][0] = (short) (Game.saveData.members[m].headSlot + 0x30);
                            break;
                        }
                    }
                }
                Game.saveData.members[m].headSlot = (byte) (t - 0x30);
                break;
            case 2: //Body
                if (Game.saveData.members[m].bodySlot == 0) {
                    refunded = 1;
                }
                for (int i = 0; i < Game.saveData.items.length; i++) {
                    if (Game.saveData.items[i][0] == Game.saveData.members[m].bodySlot + 0x30) {
                        Game.saveData.items[i][1]++;
                        refunded = 1;
                    }
                    if (Game.saveData.items[i][0] == t) {
                        Game.saveData.items[i][1]--;
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][0] = 0;
                        }
                    }
                }
                if (refunded == 0) {
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][1]++;
                            Game.saveData.items[i][0] = (short) (Game.saveData.members[m].bodySlot + 0x30);
                            break;
                        }
                    }
                }
                Game.saveData.members[m].bodySlot = (byte) (t - 0x30);
                break;
            case 3: //Hand
                if (Game.saveData.members[m].handSlot == 0) {
                    refunded = 1;
                }
                for (int i = 0; i < Game.saveData.items.length; i++) {
                    if (Game.saveData.items[i][0] == Game.saveData.members[m].handSlot + 0x30) {
                        Game.saveData.items[i][1]++;
                        refunded = 1;
                    }
                    if (Game.saveData.items[i][0] == t) {
                        Game.saveData.items[i][1]--;
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][0] = 0;
                        }
                    }
                }
                if (refunded == 0) {
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][1]++;
                            Game.saveData.items[i][0] = (short) (Game.saveData.members[m].handSlot + 0x30);
                            break;
                        }
                    }
                }
                Game.saveData.members[m].handSlot = (byte) (t - 0x30);
                break;
            case 4: //Foot
                if (Game.saveData.members[m].footSlot == 0) {
                    refunded = 1;
                }
                for (int i = 0; i < Game.saveData.items.length; i++) {
                    if (Game.saveData.items[i][0] == Game.saveData.members[m].footSlot + 0x30) {
                        Game.saveData.items[i][1]++;
                        refunded = 1;
                    }
                    if (Game.saveData.items[i][0] == t) {
                        Game.saveData.items[i][1]--;
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][0] = 0;
                        }
                    }
                }
                if (refunded == 0) {
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][1]++;
                            Game.saveData.items[i][0] = (short) (Game.saveData.members[m].footSlot + 0x30);
                            break;
                        }
                    }
                }
                Game.saveData.members[m].footSlot = (byte) (t - 0x30);
                break;
        }
    }

    /** Auto-equips the best usable gear for a member. */
    private static void autoEquip(int m) {
        short[][] list;
        int[] defenseValues = new int[2];
        // Each weapon candidate is compared with whatever is equipped at that moment, so after a
        // swap later candidates must beat the new weapon; the list rows are live inventory rows,
        // so the equipItem calls inside the loop can change entries still to come.
        if ((list = findEquippable(m, 0)) != null) //Weapon
        {
            for (int i = 0; i < list.length; i += 1) {
                if (Game.getAttack(m) < Game.getAttackWith(m, (byte) (list[i][0] - 0x07))) {
                    equipItem(m, 0, list[i][0]);
                }
            }
        }
        // For classes 8 and 2 the weapon comes off again when twice the level is at least the
        // attack. Example: level 10 and attack 20 give 20 >= 20, so the weapon is refunded and the
        // slot emptied.
        if (Game.saveData.members[m].classId == 8 || Game.saveData.members[m].classId == 2) {
            if ((Game.saveData.members[m].level << 1) >= Game.getAttack(m)) {
                equipItem(m, 0, (short) 0x80);
                clearSlot(0, m);
            }
        }
        // Slots 1 to 4 fetch their candidates one slot at a time, after the weapon pass has
        // already changed the inventory.
        for (int idx = 1; idx <= 4; idx += 1) {
            if ((list = findEquippable(m, idx)) != null) {
                for (int i = 0; i < list.length; i += 1) {
                    // For the four non-weapon slots a candidate wins on defense, and evasion
                    // only breaks a tie.
                    defenseValues[0] = Game.getDefense(m);
                    defenseValues[1] = Game.getDefenseWith(m, idx, (byte) (list[i][0] - 0x30));
                    if (defenseValues[0] < defenseValues[1]) {
                        equipItem(m, idx, list[i][0]);
                    } else if (defenseValues[0] == defenseValues[1]) {
                        if (Game.getEvasion(m) < Game.getEvasionWith(m, idx, (byte) (list[i][0] - 0x30))) {
                            equipItem(m, idx, list[i][0]);
                        }
                    }
                }
            }
        }
        // For the same two jobs, a level at or above defense empties all four non-weapon slots.
        // Each slot's item is refunded before the slot is cleared.
        if (Game.saveData.members[m].classId == 0x8 || Game.saveData.members[m].classId == 0x2) {
            if (Game.saveData.members[m].level >= Game.getDefense(m)) {
                equipItem(m, 1, (short) 0x80);
                clearSlot(1, m);
                equipItem(m, 2, (short) 0x80);
                clearSlot(2, m);
                equipItem(m, 3, (short) 0x80);
                clearSlot(3, m);
                equipItem(m, 4, (short) 0x80);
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
        // Only the slot field is zeroed and the inventory is left alone, so callers that want the
        // item back call equipItem with 0x80 first; an idx outside 0 to 4 does nothing.
        switch (idx) {
            case 0:
                Game.saveData.members[m].weaponSlot = 0;
                break;
            case 1:
                Game.saveData.members[m].headSlot = 0;
                break;
            case 2:
                Game.saveData.members[m].bodySlot = 0;
                break;
            case 3:
                Game.saveData.members[m].handSlot = 0;
                break;
            case 4:
                Game.saveData.members[m].footSlot = 0;
                break;
        }
    }

    /**
     * Finds inventory items matching a slot category usable by a member.
     * 
     * @param slotType slot category
     * @return matching item rows, or null if none
     */
    private static short[][] findEquippable(int m, int slotType) {
        int count = 0;
        // Room for up to 40 matching row indexes.
        int[] rowIndexes = new int[40];
        int minId = 0;
        int maxId = 0;
        // Each slot type maps to an inclusive id range, with hand items below head items. Example:
        // a hand item needs an id from 0x31 to 0x40, a foot item from 0x51 to 0x58.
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
        for (int idx = 0; idx < Game.saveData.items.length; idx++) {
            // A row matches when its id is in range and the item's class mask shares a bit with
            // the member's equipMask; weapons read column 2 of weaponTable and armor column 0 of
            // armorTable, each indexed by id minus its base.
            if (Game.saveData.items[idx][0] >= minId && Game.saveData.items[idx][0] <= maxId) {
                if (slotType == 0) {
                    if ((Game.weaponTable[Game.saveData.items[idx][0] - 0x07][2]
                            & Game.saveData.members[m].equipMask()) != 0) {
                        rowIndexes[count] = idx;
                        count++;
                    }
                } else {
                    if ((Game.armorTable[Game.saveData.items[idx][0] - 0x30][0]
                            & Game.saveData.members[m].equipMask()) != 0) {
                        rowIndexes[count] = idx;
                        count++;
                    }
                }
            }
        }
        // null rather than an empty array tells callers there is nothing to offer; state 19 plays
        // the error sound on it and autoEquip skips the slot.
        if (count == 0) {
            return null;
        }
        short[][] list = new short[count][2];
        for (int idx = 0; idx < list.length; idx++) {
            // The rows collected here are the inventory's own short[] arrays, not copies. A count
            // or id changed through Game.saveData.items shows up in this list too. equipItem calls
            // made while walking the list can therefore alter entries that have not been visited
            // yet.
            list[idx] = Game.saveData.items[rowIndexes[idx]];
        }
        return list;
    }

    /** {@inheritDoc} */
    public final void onReturn() {
        // Every menu except the main one is dropped, so syncIndex and createMenus build them again
        // the next time their states are entered.
        super.onReturn();
        PartyScreen.skillMenu = null;
        PartyScreen.slotMenu = null;
        PartyScreen.levelMenu = null;
        PartyScreen.deleteConfirmMenu = null;
        // The main menu is rebuilt with freshly loaded strings, while sel carries its chosen row
        // across.
        if (PartyScreen.mainMenu != null) {
            int sel = PartyScreen.mainMenu.selected;
            PartyScreen.mainMenu = null;
            createMainMenu();
            (PartyScreen.mainMenu).selected = sel;
        }
        PartyScreen.commandMenu = null;
        PartyScreen.itemMenu = null;
        PartyScreen.keyItemMenu = null;
        PartyScreen.actionMenu = null;
        PartyScreen.equipSlotMenu = null;
        PartyScreen.candidateMenu = null;
    }

    /**
     * Runs one party menu frame and the active sub-menu navigation.
     * 
     * @return result code for the caller, 0 to stay on this screen
     */
    public final int update() {
        int r;
        // While musicEnabled, event 0x0b goes out on channel 0 at most once every 10 frames, and only
        // while isSoundPlaying reports it absent.
        if (Game.musicEnabled && DataReader.frameCounter % 10 == 0 && !Game.isSoundPlaying(0, 0x0b)) {
            Game.playSound(0, 0x0b);
        }
        // Game.soundOn forces a back-buffer repaint for every frame it is set; paint clears it
        // after redrawing.
        if (Game.soundOn) {
            dirty = true;
        }
        if (++tick >= 100) {
            tick = 0;
        }
        // Frames are refreshed on every frame, so status or HP changes from a skill or item show
        // without a state change.
        updateMemberFrames(true);
        switch (this.currentIndex) {
            case 0: // Top menu.
                // Going by how every menu result is handled in this method, -1 means nothing
                // chosen this frame, -2 means cancel, and any other value is the chosen row.
                if ((r = mainMenu.handleInput()) == -2) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    // Cancel goes to state 9, which returns 1 to the caller on the next frame.
                    this.targetIndex = 9;
                } else if (r != -1) {
                    Game.playSound(1, 1);
                    selectAction(r);
                }
                break;
            case 1: // Item list.
                // The item list takes two presses: the first marks a row in Game.selectedSlot and
                // highlights it, a second press on the same row uses the item, and a press on a
                // different row swaps the two rows.
                switch (itemMenu.handleInput()) {
                    case -1:
                        break;
                    case -2:
                        Game.stopSounds(1);
                        Game.playSound(1, 0x08);
                        // Cancel first drops a pending pick; only with nothing picked does it
                        // return to the command bar in state 12.
                        if (Game.selectedSlot != -1) {
                            Game.selectedSlot = -1;
                            itemMenu.highlighted = -1;
                        } else {
                            this.targetIndex = 12;
                            Game.dirty = true;
                        }
                        break;
                    default:
                        Game.playSound(1, 1);
                        if (Game.selectedSlot != -1) {
                            short id = Game.saveData.items[Game.selectedSlot][0];
                            if (Game.selectedSlot == itemMenu.selected) {
                                // Id 0 is an empty row and only gets the error sound; ids above 6
                                // open the details page in state 13.
                                if (id <= 0 || id > 6) {
                                    if (id != 0) {
                                        this.targetIndex = 13;
                                    } else {
                                        Game.playSound(1, 2);
                                    }
                                    Game.dirty = true;
                                    break;
                                }
                                // Ids 1, 2 and 3 act through skills 0x5B, 0x5C and 0x5D and go on
                                // to target selection; ids 4 to 6 always either return or break
                                // below, so only ids 1 to 3 reach state 22.
                                if (id == 1) {
                                    skillId = 0x5B;
                                } else if (id == 2) {
                                    skillId = 0x5C;
                                } else if (id == 3) {
                                    skillId = 0x5D;
                                } else {
                                    Game.dirty = true;
                                    // Ids 4 to 6 work only in party mode 0 or 2 and only in
                                    // chapter 0. They leave the screen with codes 5, 6 and 7 after
                                    // Game.removeItem is called with the same id and 1.
                                    if (Game.saveData.vehicle == 0 || Game.saveData.vehicle == 2) {
                                        if (Game.saveData.mapId != 0) {
                                            Game.playSound(1, 2);
                                            break;
                                        }
                                        if (id == 4) {
                                            Game.removeItem(4, 1);
                                            Game.playSound(1, 1);
                                            return 5;
                                        }
                                        if (id == 5) {
                                            Game.removeItem(5, 1);
                                            Game.playSound(1, 1);
                                            return 6;
                                        }
                                        if (id == 6) {
                                            Game.removeItem(6, 1);
                                            Game.playSound(1, 1);
                                            return 7;
                                        }
                                    } else {
                                        Game.playSound(1, 2);
                                        break;
                                    }
                                }
                                this.targetIndex = 22;
                            } else {
                                // The inventory rows are swapped together with the menu's name
                                // texts, count texts and icons, so the list stays in step without
                                // calling refreshItems.
                                short[] t = Game.saveData.items[itemMenu.selected];
                                Game.saveData.items[itemMenu.selected] = Game.saveData.items[Game.selectedSlot];
                                Game.saveData.items[Game.selectedSlot] = t;
                                byte[] ts = itemMenu.cellTexts[itemMenu.selected];
                                itemMenu.cellTexts[itemMenu.selected] = itemMenu.cellTexts[Game.selectedSlot];
                                itemMenu.cellTexts[Game.selectedSlot] = ts;
                                byte[] tv = itemMenu.secondaryTexts[itemMenu.selected];
                                itemMenu.secondaryTexts[itemMenu.selected] =
                                        itemMenu.secondaryTexts[Game.selectedSlot];
                                itemMenu.secondaryTexts[Game.selectedSlot] = tv;
                                int ti = itemMenu.icons[itemMenu.selected];
                                itemMenu.icons[itemMenu.selected] = itemMenu.icons[Game.selectedSlot];
                                itemMenu.icons[Game.selectedSlot] = ti;
                                itemMenu.highlighted = -1;
                                Game.selectedSlot = -1;
                            }
                            Game.dirty = true;
                        } else {
                            // First press: remember the row in Game.selectedSlot and highlight it.
                            Game.selectedSlot = itemMenu.selected;
                            itemMenu.highlighted = Game.selectedSlot;
                        }
                        break;
                }
                break;
            case 2: // Skill slot list.
                // Key mask 2 moves to the previous member and mask 8 to the next, skipping any
                // member with either low status bit set, then the grid is refilled and laid out
                // for that member. Example: from member 0 with member 3 skipped, the next press
                // lands on member 2.
                if (DataReader.isPressed(2)) {
                    Game.playSound(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    while ((Game.saveData.members[selected].status & 0x3) != 0) {
                        if (--selected < 0) {
                            selected = 3;
                        }
                    }
                    refreshSkillMenus(this.currentIndex);
                    layoutSkillMenus(this.currentIndex);
                    Game.dirty = true;
                } else if (DataReader.isPressed(8)) {
                    Game.playSound(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    while ((Game.saveData.members[selected].status & 0x3) != 0) {
                        if (++selected > 3) {
                            selected = 0;
                        }
                    }
                    refreshSkillMenus(this.currentIndex);
                    layoutSkillMenus(this.currentIndex);
                    Game.dirty = true;
                } else {
                    switch (slotMenu.handleInput()) {
                        case -2:
                            // With Game.settingValues[2] at 0 the grid selection is reset with
                            // selectIndex(0) on cancel; with any other value the grid keeps its
                            // place for the next visit.
                            if (Game.settingValues[2] == 0) {
                                slotMenu.selectIndex(0);
                            }
                            Game.stopSounds(1);
                            Game.playSound(1, 0x08);
                            this.targetIndex = 14;
                            break;
                        case -1:
                            break;
                        default:
                            int slot = slotMenu.getSelectedRow();
                            // The chosen cell's skill id goes into Game.activeSkill, which the
                            // target, effect and apply states and paint read afterwards.
                            Game.activeSkill = Game.saveData.members[selected].skills[slot][slotMenu
                                    .getSelectedColumn()];
                            if (skillMenu.selected == 0) {
                                // Refused cases are a column 0 of 0x02, a level row with no uses
                                // left, an empty slot, and skills 0x16 or 0x33 during chapter 0.
                                // markUnusableSkills greys out the same cases except the empty
                                // slot.
                                if (Game.skillTable[Game.activeSkill][0] == 0x02
                                        || Game.saveData.members[selected].skillUses[slot] == 0
                                        || Game.activeSkill == 0
                                        || (Game.saveData.mapId == 0
                                                && (Game.activeSkill == 0x16 || Game.activeSkill == 0x33)))
                                {
                                    Game.stopSounds(1);
                                    Game.playSound(1, 2);
                                } else {
                                    Game.playSound(1, 1);
                                    // Skills 0x16 and 0x33 spend their use here and end the screen
                                    // with codes 3 and 2; every other usable skill goes to target
                                    // selection and spends its use only when a target is
                                    // confirmed.
                                    if (Game.activeSkill == 0x16) {
                                        Game.saveData.members[selected].skillUses[slot]--;
                                        return 3;
                                    } else if (Game.activeSkill == 0x33) {
                                        Game.saveData.members[selected].skillUses[slot]--;
                                        return 2;
                                    } else {
                                        this.targetIndex = 16;
                                    }
                                }
                            } else {
                                // Any other header option asks to delete the chosen skill, which
                                // is refused for an empty cell.
                                if (Game.activeSkill != 0) {
                                    Game.playSound(1, 1);
                                    this.targetIndex = 15;
                                } else {
                                    Game.stopSounds(1);
                                    Game.playSound(1, 2);
                                }
                            }
                            break;
                    }
                }
                break;
            case 3: // Equipment commands.
                // Member cycling on the equipment command bar does not skip members by status,
                // unlike the skill page and slot selection in state 19.
                if (DataReader.isPressed(2)) {
                    Game.playSound(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    fillEquipMenus(this.currentIndex);
                    Game.dirty = true;
                } else if (DataReader.isPressed(8)) {
                    Game.playSound(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    fillEquipMenus(this.currentIndex);
                    Game.dirty = true;
                } else {
                    switch (actionMenu.handleInput()) {
                        case -2:
                            Game.stopSounds(1);
                            Game.playSound(1, 0x08);
                            this.targetIndex = 10;
                            Game.dirty = true;
                            break;
                        case -1:
                            break;
                        default:
                            Game.playSound(1, 1);
                            // Option 1 runs autoEquip twice, the second pass starting from the
                            // gear and inventory the first pass left. Options 0 and 2 go to slot
                            // selection, which reads actionMenu.selected to choose between picking
                            // a replacement and emptying the slot.
                            if (actionMenu.selected == 1) {
                                autoEquip(selected);
                                autoEquip(selected);
                                Game.dirty = true;
                                fillEquipMenus(this.currentIndex);
                            } else {
                                this.targetIndex = 19;
                            }
                            break;
                    }
                }
                break;
            case 4: // Member status.
                // Key mask 8192 returns to member selection; masks 2 and 8 change the member
                // shown, with no status check.
                if (DataReader.isPressed(8192)) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    Game.dirty = true;
                    this.targetIndex = 10;
                } else if (DataReader.isPressed(2)) {
                    Game.playSound(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    Game.dirty = true;
                } else if (DataReader.isPressed(8)) {
                    Game.playSound(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    Game.dirty = true;
                }
                break;
            case 5: // Member order selection.
                if (DataReader.isPressed(8192)) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    this.targetIndex = 10;
                } else if (DataReader.isPressed(20512)) {
                    // selected holds the member confirmed in state 10 and offsets[0] is the second
                    // pick; the swap starts only if that member has both low status bits clear and
                    // is a different row.
                    if ((Game.saveData.members[offsets[0]].status & 0x3) == 0
                            && selected != offsets[0]) {
                        Game.playSound(1, 1);
                        slideX = 0;
                        slideY = 0;
                        slideStep = 0;
                        this.targetIndex = 11;
                    } else {
                        Game.stopSounds(1);
                        Game.playSound(1, 2);
                    }
                    break;
                } else if (DataReader.isPressed(131076)) {
                    Game.playSound(1, 0);
                    if (offsets[0] > 0) {
                        offsets[0]--;
                    } else {
                        offsets[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.playSound(1, 0);
                    if (offsets[0] < 3) {
                        offsets[0]++;
                    } else {
                        offsets[0] = 0;
                    }
                }
                // cursor mirrors offsets[0] so clampScroll can keep the highlighted row
                // inside the visible window.
                cursor = offsets[0];
                clampScroll();
                break;
            case 6: // Map page.
                // Leaving this page saves the settings before returning to the top menu.
                if (DataReader.isPressed(8192)) {
                    Game.playSound(1, 0x08);
                    Game.saveSettings();
                    this.targetIndex = 0;
                } else {
                    Game.handleSettingsInput();
                }
                break;
            case 7: // Shop page.
                // No break at the end of this case: after the list is built once and the state set
                // to 27, control falls into case 27 and takes input in the same frame.
                if (Game.mainMenu == null) {
                    Game.initHelpMenu();
                }
                Game.layoutHelpMenu();
                this.targetIndex = 27;
            case 27: // Shop list.
                // A chosen topic opens the detail page in state 28; cancel returns to the top
                // menu.
                if ((r = Game.mainMenu.handleInput()) >= 0) {
                    Game.playSound(1, 0x01);
                    Game.openHelpTopic(r);
                    this.targetIndex = 28;
                }
                if (r == -2) {
                    Game.playSound(1, 0x08);
                    this.targetIndex = 0;
                }
                break;
            case 8: // Confirmation dialog.
                {
                    // This case runs for one frame only: it builds the slot screen for the current
                    // save, presets both yesNoMenu.selected and Game.showShop to 1, and moves to
                    // state 25.
                    Game.initSlotMenu();
                    Game.confirming = true;
                    Game.compactLayout = false;
                    Game.addSlotPreview(Game.saveData, -1, false);
                    Game.setSlotTitle(DataReader.loadString(0x68));
                    Game.addLogLine(DataReader.loadString(0x69), false);
                    Game.layoutSlotScreen();
                    Game.selectSlot(0);
                    Game.yesNoMenu.selected = Game.showShop = 1;
                    this.targetIndex = 25;
                    break;
                }
            case 9: // Leave the menu.
                // targetIndex goes back to 0 before 1 is returned, so if this screen runs again it
                // heads for the top menu instead of leaving once more.
                Game.stopSounds(0);
                this.targetIndex = 0;
                return 1;
            case 10: // Member selection.
                if (DataReader.isPressed(8192)) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    this.targetIndex = 0;
                } else if (DataReader.isPressed(20512)) {
                    // The member must have both low status bits clear, except when the pending
                    // page is equipment (3) or status (4), which accept anyone.
                    if ((Game.saveData.members[offsets[0]].status & 0x3) == 0
                            || pendingState == 4 || pendingState == 3) {
                        Game.playSound(1, 1);
                        selected = offsets[0];
                        this.targetIndex = pendingState;
                        // The skill page is entered at its header, state 14, and a pendingState of
                        // 19 enters equipment at state 3.
                        switch (this.targetIndex) {
                            case 2:
                                this.targetIndex = 14;
                                break;
                            case 19:
                                this.targetIndex = 3;
                                break;
                        }
                    } else {
                        Game.stopSounds(1);
                        Game.playSound(1, 2);
                    }
                    break;
                } else if (DataReader.isPressed(131076)) {
                    Game.playSound(1, 0);
                    if (offsets[0] > 0) {
                        offsets[0]--;
                    } else {
                        offsets[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.playSound(1, 0);
                    if (offsets[0] < 3) {
                        offsets[0]++;
                    } else {
                        offsets[0] = 0;
                    }
                }
                cursor = offsets[0];
                clampScroll();
                break;
            case 11: // Member swap animation.
                // When the rows scroll the slide is skipped and the next step swaps at once.
                if (visibleRows != 4 && slideStep != 4) {
                    slideStep = 3;
                    slideX = 0;
                    slideY = 0;
                }
                switch (slideStep) {
                    case 0:
                        slideX += 12;
                        if (slideX >= 12) {
                            slideX = 12;
                            slideStep = 1;
                        }
                        break;
                    case 1:
                        slideY += 12;
                        // Example: rows 0 and 2 with rowHeight 48 are 96 pixels apart, reached
                        // after 8 frames of 12.
                        if (slideY >= Math.abs(offsets[0] - selected) * rowHeight) {
                            slideY = Math.abs(offsets[0] - selected) * rowHeight;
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
                        slideStep = 4;
                        // The members swap only after the slide ends. frames follow the member
                        // index, so updateMemberFrames runs again, and the overlay is repainted
                        // straight into the back buffer.
                        Combatant mb = Game.saveData.members[offsets[0]];
                        Game.saveData.members[offsets[0]] = Game.saveData.members[selected];
                        Game.saveData.members[selected] = mb;
                        updateMemberFrames(false);
                        paintOverlay(DataReader.screenGraphics);
                        break;
                    case 4:
                        this.targetIndex = 10;
                        break;
                    default:
                        break;
                }
                break;
            case 12: // Item command menu.
                // handleCommand does all the work for the command bar, including the sort and the
                // moves to the two lists.
                handleCommand(commandMenu.handleInput());
                break;
            case 13: // Item details.
                if (DataReader.isPressed(8192)) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    this.targetIndex = 1;
                }
                break;
            case 14: // Skill page header menu.
                if (DataReader.isPressed(2)) {
                    Game.playSound(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    while ((Game.saveData.members[selected].status & 0x3) != 0) {
                        if (--selected < 0) {
                            selected = 3;
                        }
                    }
                    refreshSkillMenus(this.currentIndex);
                    layoutSkillMenus(this.currentIndex);
                    Game.dirty = true;
                } else if (DataReader.isPressed(8)) {
                    Game.playSound(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    while ((Game.saveData.members[selected].status & 0x3) != 0) {
                        if (++selected > 3) {
                            selected = 0;
                        }
                    }
                    refreshSkillMenus(this.currentIndex);
                    layoutSkillMenus(this.currentIndex);
                    Game.dirty = true;
                } else {
                    switch (skillMenu.handleInput()) {
                        case -2:
                            Game.stopSounds(1);
                            Game.playSound(1, 0x08);
                            this.targetIndex = 10;
                            Game.dirty = true;
                            break;
                        case -1:
                            // An idle frame with a moved cursor passes offsets to the header menu
                            // with setSelectedPosition.
                            if (skillMenu.selectionChanged) {
                                skillMenu.setSelectedPosition(offsets);
                            }
                            break;
                        default:
                            skillMenu.setSelectedPosition(offsets);
                            Game.playSound(1, 1);
                            this.targetIndex = 2;
                            break;
                    }
                }
                break;
            case 15: // Skill delete confirmation.
                // Cancel is ignored on this menu; only a choice leaves it, and both choices go
                // back to the skill grid.
                switch (deleteConfirmMenu.handleInput()) {
                    case -1:
                        if (deleteConfirmMenu.selectionChanged) {
                            deleteConfirmMenu.setSelectedPosition(offsets);
                        }
                        break;
                    case -2:
                        break;
                    default:
                        Game.playSound(1, 1);
                        if (deleteConfirmMenu.selected == 0) //Delete
                        {
                            Game.saveData.members[selected].skills[slotMenu.getSelectedRow()][slotMenu
                                    .getSelectedColumn()] = 0;
                        }
                        this.targetIndex = 2;
                        break;
                }
                break;
            case 16: // Skill target selection.
                if (DataReader.isPressed(8192)) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    this.targetIndex = 2;
                } else if (DataReader.isPressed(20512)) {
                    // canUseSkill checks the member under the cursor; on success one use of the
                    // chosen level row is spent before the effect plays, and the back buffer is
                    // repainted at once so the lower count shows.
                    if (canUseSkill(Game.activeSkill, offsets[0])) {
                        Game.saveData.members[selected].skillUses[slotMenu.getSelectedRow()]--;
                        paintState(DataReader.screenGraphics);
                        this.targetIndex = 26;
                        afterState = 17;
                        animId = Game.skillTable[Game.activeSkill][5];
                        animDir = -1;
                        animStep = 0;
                        // Only skill 0x15 plays its effect with facing 1.
                        if (Game.activeSkill == 0x15) {
                            animDir = 1;
                        }
                    } else {
                        Game.stopSounds(1);
                        Game.playSound(1, 2);
                    }
                } else if (DataReader.isPressed(131076)) {
                    Game.playSound(1, 0);
                    if (offsets[0] > 0) {
                        offsets[0]--;
                    } else {
                        offsets[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.playSound(1, 0);
                    if (offsets[0] < 3) {
                        offsets[0]++;
                    } else {
                        offsets[0] = 0;
                    }
                }
                cursor = offsets[0];
                clampScroll();
                break;
            case 17: // Skill effect animation.
                animTick++;
                // isFinished gets the frame count since the effect started and returns true once it
                // has finished.
                if (Game.effectSprite.isFinished(Game.skillTable[Game.activeSkill][6], animTick)) {
                    this.targetIndex = 18;
                }
                break;
            case 18: // Skill applied.
                applySkill(Game.activeSkill, offsets[0]);
                // While the level row still has uses the player may pick another target; once they
                // run out the skill grid returns.
                if (Game.saveData.members[selected].skillUses[slotMenu.getSelectedRow()] != 0) {
                    this.targetIndex = 16;
                } else {
                    this.targetIndex = 2;
                }
                break;
            case 19: // Equipment slot selection.
                // Same member cycling as the skill page, skipping members with either low status
                // bit set, then the slot texts and the stat preview are refilled.
                if (DataReader.isPressed(2)) {
                    Game.playSound(1, 0);
                    if (--selected < 0) {
                        selected = 3;
                    }
                    while ((Game.saveData.members[selected].status & 0x3) != 0) {
                        if (--selected < 0) {
                            selected = 3;
                        }
                    }
                    fillEquipMenus(this.currentIndex);
                    Game.dirty = true;
                } else if (DataReader.isPressed(8)) {
                    Game.playSound(1, 0);
                    if (++selected > 3) {
                        selected = 0;
                    }
                    while ((Game.saveData.members[selected].status & 0x3) != 0) {
                        if (++selected > 3) {
                            selected = 0;
                        }
                    }
                    fillEquipMenus(this.currentIndex);
                    Game.dirty = true;
                } else {
                    switch (equipSlotMenu.handleInput()) {
                        case -2:
                            // Cancel resets the slot selection with selectIndex(0) before
                            // returning to the command bar.
                            equipSlotMenu.selectIndex(0);
                            Game.stopSounds(1);
                            Game.playSound(1, 0x08);
                            this.targetIndex = 3;
                            break;
                        case -1:
                            // While the empty command is active, moving the slot cursor refreshes
                            // the preview of the stats with that slot empty.
                            if (actionMenu.selected == 2)
                            {
                                if (equipSlotMenu.selectionChanged) {
                                    updateStatTexts(this.currentIndex);
                                }
                            }
                            break;
                        default:
                            if (actionMenu.selected == 0) {
                                // matches is stored before the state change because syncIndex and
                                // fillEquipMenus build the replacement list from it on entering
                                // state 20.
                                if ((matches = findEquippable(selected, equipSlotMenu.selected)) == null) {
                                    Game.stopSounds(1);
                                    Game.playSound(1, 2);
                                } else {
                                    Game.playSound(1, 1);
                                    this.targetIndex = 20;
                                    candidateMenu.selected = 0;
                                }
                            } else if (actionMenu.selected == 2) {
                                // Emptying refuses a slot that is already empty; otherwise the
                                // item is refunded through equipItem, the slot cleared, and the
                                // texts refilled without leaving state 19.
                                boolean empty = false;
                                Game.dirty = true;
                                switch (equipSlotMenu.selected) {
                                    case 0:
                                        if (Game.saveData.members[selected].weaponSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 1:
                                        if (Game.saveData.members[selected].headSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 2:
                                        if (Game.saveData.members[selected].bodySlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 3:
                                        if (Game.saveData.members[selected].handSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                    case 4:
                                        if (Game.saveData.members[selected].footSlot == 0) {
                                            empty = true;
                                        }
                                        break;
                                }
                                if (!empty) {
                                    Game.playSound(1, 1);
                                    equipItem(selected, equipSlotMenu.selected, (short) 0x80);
                                    clearSlot(equipSlotMenu.selected, selected);
                                    fillEquipMenus(this.currentIndex);
                                } else {
                                    Game.playSound(1, 2);
                                }
                            }
                            break;
                    }
                }
                break;
            case 20: // Equipment candidate list.
                switch (candidateMenu.handleInput()) {
                    case -1:
                        // Moving through the list refreshes the preview for the highlighted
                        // replacement.
                        if (candidateMenu.selectionChanged) {
                            updateStatTexts(this.currentIndex);
                        }
                        break;
                    case -2:
                        Game.stopSounds(1);
                        Game.playSound(1, 0x08);
                        this.targetIndex = 19;
                        break;
                    default:
                        Game.playSound(1, 1);
                        // The chosen row belongs to the inventory. equipItem refunds the old
                        // item and takes one of the new one.
                        equipItem(selected, equipSlotMenu.selected, matches[candidateMenu.selected][0]);
                        // Returning to state 19 makes syncIndex refill the slot texts with the new
                        // item.
                        this.targetIndex = 19;
                        break;
                }
                break;
            case 21: // Key item list.
                switch (keyItemMenu.handleInput()) {
                    case -1:
                        // Game.dirty is set on every idle frame here, so the key item back buffer
                        // is redrawn each frame.
                        Game.dirty = true;
                        break;
                    case -2:
                        Game.stopSounds(1);
                        Game.playSound(1, 0x08);
                        if (Game.selectedSlot != -1) {
                            Game.selectedSlot = -1;
                            keyItemMenu.highlighted = -1;
                            Game.dirty = true;
                        } else {
                            this.targetIndex = 12;
                        }
                        break;
                    default:
                        Game.playSound(1, 1);
                        if (Game.selectedSlot != -1) {
                            if (Game.selectedSlot == keyItemMenu.selected) {
                                // Using a key item: four ids have effects, each tied to a place
                                // and a one-time save flag. Success sets the flag and moves to
                                // state 9, which ends the screen with code 1; a failed check or
                                // any other id plays the error sound.
                                if (Game.saveData.keyItems[keyItemMenu.selected] == 0x63)
                                {
                                    // Item 0x63 needs map 3 and one of the four positions one step
                                    // from (0x13, 0x14) along either axis, with flag 0x28 still
                                    // false.
                                    if (Game.saveData.mapId == 3
                                            && ((Game.saveData.mapPos[0] == 0x013
                                                            && Game.saveData.mapPos[1] == 0x015)
                                                    || (Game.saveData.mapPos[0] == 0x013
                                                            && Game.saveData.mapPos[1] == 0x013)
                                                    || (Game.saveData.mapPos[0] == 0x012
                                                            && Game.saveData.mapPos[1] == 0x014)
                                                    || (Game.saveData.mapPos[0] == 0x014
                                                            && Game.saveData.mapPos[1] == 0x014))
                                            && Game.saveData.flags[0x28] == false) {
                                        Game.saveData.flags[0x28] = true;
                                        this.targetIndex = 9;
                                    } else {
                                        Game.stopSounds(1);
                                        Game.playSound(1, 2);
                                    }
                                } else if (Game.saveData.keyItems[keyItemMenu.selected] == 0x68)
                                {
                                    // Item 0x68 has no place check; only its flag 0x29 must still
                                    // be false.
                                    if (Game.saveData.flags[0x29] == false) {
                                        this.targetIndex = 9;
                                        Game.saveData.flags[0x29] = true;
                                    } else {
                                        Game.stopSounds(1);
                                        Game.playSound(1, 2);
                                    }
                                } else if (Game.saveData.keyItems[keyItemMenu.selected] == 0x5a)
                                {
                                    // Item 0x5A needs map 21 at position (0x15, 0x12) with flag
                                    // 0x2A still false.
                                    if (Game.saveData.mapId == 21
                                            && Game.saveData.mapPos[0] == 0x015
                                            && Game.saveData.mapPos[1] == 0x012
                                            && Game.saveData.flags[0x2A] == false) {
                                        Game.saveData.flags[0x2A] = true;
                                        this.targetIndex = 9;
                                    } else {
                                        Game.stopSounds(1);
                                        Game.playSound(1, 2);
                                    }
                                } else if (Game.saveData.keyItems[keyItemMenu.selected] == 0x64)
                                {
                                    // Key item 0x64 works only in chapter 0 with worldPos[0] from
                                    // 0xD6 to 0xE0 and worldPos[1] from 0xE4 to 0xEB, bounds
                                    // included.
                                    if (Game.saveData.mapId == 0 && Game.saveData.worldPos[0] >= 0xD6
                                            && Game.saveData.worldPos[0] <= 0xE0 && Game.saveData.worldPos[1] >= 0xE4
                                            && Game.saveData.worldPos[1] <= 0xEB
                                            && Game.saveData.flags[0x2C] == false) {
                                        Game.saveData.flags[0x2C] = true;
                                        this.targetIndex = 9;
                                    } else {
                                        Game.stopSounds(1);
                                        Game.playSound(1, 2);
                                    }
                                } else {
                                    Game.stopSounds(1);
                                    Game.playSound(1, 2);
                                }
                                Game.dirty = true;
                            } else {
                                // Second press on a different row: swap the two key item ids and
                                // their name texts.
                                short t = Game.saveData.keyItems[keyItemMenu.selected];
                                // highlighted was set equal to selectedSlot at pick-up, so it
                                // stands for the first row picked.
                                Game.saveData.keyItems[keyItemMenu.selected] =
                                        Game.saveData.keyItems[keyItemMenu.highlighted];
                                Game.saveData.keyItems[keyItemMenu.highlighted] = t;
                                byte[] ta = keyItemMenu.cellTexts[keyItemMenu.selected];
                                keyItemMenu.cellTexts[keyItemMenu.selected] = keyItemMenu.cellTexts[keyItemMenu.highlighted];
                                keyItemMenu.cellTexts[keyItemMenu.highlighted] = ta;
                                Game.dirty = true;
                                keyItemMenu.highlighted = -1;
                                Game.selectedSlot = -1;
                            }
                        } else {
                            Game.selectedSlot = keyItemMenu.selected;
                            keyItemMenu.highlighted = Game.selectedSlot;
                        }
                        break;
                }
                break;
            case 22: // Item target selection.
                if (DataReader.isPressed(8192)) {
                    Game.stopSounds(1);
                    Game.playSound(1, 0x08);
                    this.targetIndex = 1;
                } else if (DataReader.isPressed(20512)) {
                    // The target is checked with the item's skill; unlike a skill, nothing is
                    // spent until the item is applied in state 24.
                    if (canUseSkill(PartyScreen.skillId, offsets[0])) {
                        this.targetIndex = 26;
                        afterState = 23;
                        animId = Game.skillTable[PartyScreen.skillId][5];
                        animDir = -1;
                        animStep = 0;
                        if (PartyScreen.skillId == 0x5D) {
                            animDir = 1;
                        }
                    } else {
                        Game.stopSounds(1);
                        Game.playSound(1, 2);
                    }
                } else if (DataReader.isPressed(131076)) {
                    Game.playSound(1, 0);
                    if (offsets[0] > 0) {
                        offsets[0]--;
                    } else {
                        offsets[0] = 3;
                    }
                } else if (DataReader.isPressed(262400)) {
                    Game.playSound(1, 0);
                    if (offsets[0] < 3) {
                        offsets[0]++;
                    } else {
                        offsets[0] = 0;
                    }
                }
                cursor = offsets[0];
                clampScroll();
                break;
            case 23: // Item effect animation.
                animTick++;
                if (Game.effectSprite.isFinished(Game.skillTable[PartyScreen.skillId][6], animTick)) {
                    this.targetIndex = 24;
                }
                break;
            case 24: // Item applied.
                applySkill(PartyScreen.skillId, offsets[0]);
                // The count is read again after removeItem. A nonzero count keeps targeting and
                // refreshes the shown number; zero blanks the row and returns to the list.
                Game.removeItem(Game.saveData.items[Game.selectedSlot][0], 1);
                if (Game.saveData.items[Game.selectedSlot][1] != 0) {
                    this.targetIndex = 22;
                    itemMenu.secondaryTexts[Game.selectedSlot] = DataReader
                            .toBytes(String.valueOf(Game.saveData.items[Game.selectedSlot][1]));
                } else {
                    this.targetIndex = 1;
                    itemMenu.cellTexts[Game.selectedSlot] = DataReader.toBytes("");
                    itemMenu.secondaryTexts[Game.selectedSlot] = DataReader.toBytes("");
                }
                break;
            case 25: // Confirmation menu.
                switch (Game.yesNoMenu.handleInput()) {
                    case -1:
                        if (Game.yesNoMenu.selectionChanged) {
                            // showShop follows the highlighted option even before it is
                            // confirmed.
                            Game.showShop = Game.yesNoMenu.selected;
                        }
                        break;
                    case -2:
                        Game.playSound(1, 0x08);
                        this.targetIndex = 0;
                        break;
                    default:
                        Game.showShop = Game.yesNoMenu.selected;
                        if (Game.showShop == 0) {
                            // Setting state and nextState both to 40 skips syncIndex's switch and
                            // the repaint check below. The next frame runs case 40, which returns
                            // 4.
                            this.currentIndex = 40;
                            this.targetIndex = 40;
                            Game.setSoftKeys(-2, -2);
                        } else {
                            Game.playSound(1, 0x08);
                            this.targetIndex = 0;
                        }
                        break;
                }
                break;
            case 26: // Effect start.
                // Frame 0 loads the effect with its facing, frame 1 waits, and frame 2 zeroes
                // animTick and moves to afterState.
                if (animStep == 0) {
                    Game.effectSprite = Game.loadEffect(animId);
                    Game.effectSprite.load();
                    Game.effectSprite.facing = animDir;
                }
                if (animStep > 1) {
                    animTick = 0;
                    this.targetIndex = afterState;
                }
                animStep++;
                break;
            case 28: // Shop detail scroll.
                if (DataReader.isPressed(8192)) {
                    Game.playSound(1, 0x08);
                    this.targetIndex = 7;
                } else {
                    // Holding mask 262400 lowers scrollOffset by scrollStep while scrollOffset
                    // plus pageHeight is still above 0x96; mask 131076 raises it again while it is
                    // below 0, so the offset never rises past 0.
                    if (DataReader.isKeyHeld(262400)) {
                        if (Game.scrollOffset + Game.pageHeight > 0x96) {
                            Game.playSound(1, 0);
                            Game.scrollOffset -= DataReader.scrollStep;
                        }
                    } else if (DataReader.isKeyHeld(131076)) {
                        if (Game.scrollOffset < 0) {
                            Game.playSound(1, 0);
                            Game.scrollOffset += DataReader.scrollStep;
                        }
                    }
                }
                break;
            case 40: // Confirmed.
                // Both sound channels stop, the loading screen shows, the save goes to slot 3 and
                // code 4 ends the screen.
                Game.stopSounds(0);
                Game.stopSounds(1);
                DataReader.showLoading();
                Game.saveSlot(Game.saveData, 3);
                return 4;
        }
        if (this.currentIndex != this.targetIndex) {
            // A move into member selection forces no repaint unless it comes from order selection
            // or the swap; syncIndex still marks the screen dirty.
            if (this.targetIndex != 10 || this.currentIndex == 5 || this.currentIndex == 11) {
                Game.dirty = true;
            }
        }
        // 0 keeps the caller on this screen; every nonzero code comes from a return inside the
        // switch above.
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
                // With no choice made, a moved cursor falls through to mark the screen dirty,
                // while a frame with no change returns without touching it.
                if (commandMenu.selectionChanged) {
                    break;
                }
                return;
            default:
                commandMenu.setSelectedPosition(offsets);
                Game.playSound(1, 1);
                if (r == 1) //Sort
                {
                    int h;
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        // Empty rows take id 0xFF so the ascending sort by id moves them to the
                        // end; they get id 0 back once sorting is done.
                        if (Game.saveData.items[i][1] == 0) {
                            Game.saveData.items[i][0] = 0xff;
                        }
                    }
                    // The empty loop stops at the first gap in the series 1, 4, 13, 40 that is
                    // above a third of the row count. Example: 30 rows set the limit at 10, so h
                    // stops at 13, and the passes below use gaps 13, 4 and 1.
                    for (h = 1; h <= Game.saveData.items.length / 3; h = h * 3 + 1) {
                    }
                    while (h > 0) {
                        for (int i = h; i < Game.saveData.items.length; i++) {
                            // Whole row arrays are moved, so each id keeps its own count.
                            short[] y = Game.saveData.items[i];
                            int j = i;
                            while (j > h - 1 && Game.saveData.items[j - h][0] >= y[0]) {
                                Game.saveData.items[j] = Game.saveData.items[j - h];
                                j -= h;
                            }
                            Game.saveData.items[j] = y;
                        }
                        h = (h - 1) / 3;
                    }
                    for (int i = 0; i < Game.saveData.items.length; i++) {
                        if (Game.saveData.items[i][0] == 0xff) {
                            Game.saveData.items[i][0] = 0;
                        }
                    }
                    // The menu texts are rebuilt from the reordered rows so the list matches the
                    // inventory.
                    refreshItems();
                } else {
                    // Opening either list clears any pending pick.
                    Game.selectedSlot = -1;
                    if (r == 0) //Item
                    {
                        this.targetIndex = 1;
                    } else if (r == 2) //Key items
                    {
                        this.targetIndex = 21;
                    }
                    // highlighted keeps the chosen command highlighted while the list has focus.
                    commandMenu.highlighted = commandMenu.selected;
                }
                break;
            case -2:
                Game.stopSounds(1);
                Game.playSound(1, 0x08);
                Game.dirty = true;
                this.targetIndex = 0;
                return;
        }
        Game.dirty = true;
    }

    /**
     * Maps a main-menu row to the corresponding party sub-screen transition.
     * 
     * @param r main menu option
     */
    private void selectAction(int r) {
        // Main menu rows 0, 5, 6 and 7 go straight to states 12, 6, 7 and 8. Rows 1 to 4 go
        // through member selection, with their target state of 2 to 5 kept in pendingState.
        if (r + 1 == 1 || r + 1 == 8 || r + 1 == 6 || r + 1 == 7) {
            this.targetIndex = r + 1;
            switch (this.targetIndex) {
                case 1: //State index 1.
                    this.targetIndex = 12;
                    break;
                case 6: //State index 6.
                    // Row 5 reaches state 6 with Game.resetScroll called first.
                    Game.resetScroll();
                    break;
            }
        } else {
            this.targetIndex = 10;
            pendingState = r + 1;
        }
    }

    /** Bootstraps the appropriate party sub-menu when switching states. */
    public final void syncIndex() {
        // Setup only runs when the state changes; super.syncIndex runs either way.
        if (this.currentIndex != this.targetIndex) {
            dirty = true;
            // Every state change starts with soft keys 149 and 150; the cases below change them
            // where a state needs others.
            Game.setSoftKeys(149, 150);
            switch (this.targetIndex) {
                case 0: //State index 0.
                    // The top menu takes focus again with the full-height layout.
                    setLayout(203);
                    mainMenu.highlighted = -1;
                    mainMenu.focusable = true;
                    mainMenu.clampScroll();
                    break;
                case 1: //State index 1.
                    Game.selectedSlot = -1;
                    // commandMenu stands for all three item menus, since createMenus builds them
                    // together; later visits only refresh the item texts.
                    if (commandMenu == null) {
                        createMenus();
                    } else {
                        refreshItems();
                    }
                    itemMenu.ready = true;
                    keyItemMenu.ready = false;
                    commandMenu.focusable = false;
                    // The command bar stays highlighted on its first option while the item list
                    // takes input.
                    commandMenu.highlighted = 0;
                    itemMenu.highlighted = -1;
                    itemMenu.selected = 0;
                    itemMenu.focusable = true;
                    itemMenu.setBounds(0, 30, 320, 141);
                    itemMenu.visibleRows = 0;
                    itemMenu.rowHeight = 11;
                    itemMenu.layoutCells(true);
                    itemMenu.clampScroll();
                    // centerContent runs only when the list has more rows than fit.
                    if (itemMenu.visibleRows < itemMenu.getRowCount()) {
                        itemMenu.centerContent(true, false);
                    }
                    itemMenu.wrapSelection = false;
                    commandMenu.setBounds(0, 0, 160, 30);
                    commandMenu.layoutCells(true);
                    commandMenu.computeColumnOffsets();
                    itemMenu.setStateIndex(5);
                    break;
                case 2: //State index 2.
                case 14: //State index 14.
                case 15: //State index 15.
                    // The four skill menus are built on first use and kept until onReturn or
                    // releaseMenus drops them.
                    if (skillMenu == null) {
                        skillMenu = new Menu();
                        skillMenu.setContent(0, 0, 200, 30, true, null, null);
                        skillMenu.cellTexts = new byte[][]{
                                DataReader.loadString(0x81),
                                DataReader.loadString(0x84),
                        };
                    }
                    if (slotMenu == null) {
                        slotMenu = new Menu();
                        slotMenu.setContent(0, 66, 320, 105, true, null, null);
                        // slotMenu holds 8 level rows of 3 skill cells, 24 cells in all, while
                        // levelMenu holds a single such row.
                        slotMenu.rowHeaders = new byte[8][];
                        slotMenu.cellTexts = new byte[24][];
                        slotMenu.icons = new int[24];
                        slotMenu.cellStyles = new int[24];
                    }
                    if (deleteConfirmMenu == null) {
                        deleteConfirmMenu = new Menu();
                        deleteConfirmMenu.setContent(270, 96, 50, 50, true, null, null);
                        deleteConfirmMenu.cellTexts = new byte[][]{
                                DataReader.loadString(0x26),
                                DataReader.loadString(0x27),
                        };
                    }
                    if (levelMenu == null) {
                        levelMenu = new Menu();
                        levelMenu.setContent(0, 66, 320, 30, true, null, null);
                        levelMenu.rowHeaders = new byte[1][];
                        levelMenu.cellTexts = new byte[3][];
                        levelMenu.icons = new int[3];
                        levelMenu.cellStyles = new int[3];
                    }
                    // Focus and highlights are reset first, then given to the one menu for the
                    // target state: the grid for 2, the header for 14, the delete confirmation for
                    // 15.
                    slotMenu.focusable = false;
                    slotMenu.highlighted = -1;
                    skillMenu.focusable = false;
                    skillMenu.highlighted = -1;
                    if (this.targetIndex == 2)
                    {
                        slotMenu.focusable = true;
                        skillMenu.highlighted = skillMenu.selected;
                    } else if (this.targetIndex == 14)
                    {
                        skillMenu.focusable = true;
                    } else if (this.targetIndex == 15)
                    {
                        Game.setSoftKeys(149, -1);
                        skillMenu.highlighted = skillMenu.selected;
                        // Setting highlighted to the chosen column keeps that skill highlighted.
                        levelMenu.highlighted = slotMenu.getSelectedColumn();
                        deleteConfirmMenu.focusable = true;
                    }
                    refreshSkillMenus(this.targetIndex);
                    layoutSkillMenus(this.targetIndex);
                    // Entering the header from member selection resets it to option 0; returning
                    // from the grid keeps the last option.
                    if (this.currentIndex == 10 && this.targetIndex == 14)
                    {
                        skillMenu.selectIndex(0);
                    }
                    // setStateIndex gets 1 plus the member index, so each member has its own value
                    // from 1 to 4; state 15 leaves it as it was.
                    if (this.targetIndex != 15) {
                        slotMenu.setStateIndex(1 + selected);
                    }
                    break;
                case 3: //State index 3.
                case 19: //State index 19.
                case 20: //State index 20.
                    // The three equipment menus are built on first use and kept until onReturn or
                    // releaseMenus drops them.
                    if (actionMenu == null) {
                        actionMenu = new Menu();
                        actionMenu.setContent(0, 0, 240, 30, true, null, null);
                        actionMenu.cellTexts = new byte[][]{
                                DataReader.loadString(0x6C),
                                DataReader.loadString(0x87),
                                DataReader.loadString(0x88),
                        };
                    }
                    if (equipSlotMenu == null) {
                        equipSlotMenu = new Menu();
                        equipSlotMenu.setContent(75, 62, 245, 50, false, null, null);
                        equipSlotMenu.rowHeaders = new byte[5][];
                        equipSlotMenu.cellTexts = new byte[5][];
                        equipSlotMenu.icons = new int[5];
                        equipSlotMenu.rowHeaders[0] = DataReader.loadString(0x7C);
                        equipSlotMenu.rowHeaders[1] = DataReader.loadString(0x7D);
                        equipSlotMenu.rowHeaders[2] = DataReader.loadString(0x7E);
                        equipSlotMenu.rowHeaders[3] = DataReader.loadString(0x7F);
                        equipSlotMenu.rowHeaders[4] = DataReader.loadString(0x80);
                    }
                    if (candidateMenu == null) {
                        candidateMenu = new Menu();
                        candidateMenu.setContent(0, 117, 192, 54, true, null, null);
                    }
                    candidateMenu.focusable = false;
                    candidateMenu.highlighted = -1;
                    equipSlotMenu.focusable = false;
                    equipSlotMenu.highlighted = -1;
                    actionMenu.focusable = false;
                    actionMenu.highlighted = -1;
                    // Only the menu of the target state takes input. The others keep highlighted
                    // to show the last choice.
                    if (this.targetIndex == 3) {
                        actionMenu.focusable = true;
                    } else if (this.targetIndex == 19) {
                        equipSlotMenu.focusable = true;
                        actionMenu.highlighted = actionMenu.selected;
                    } else if (this.targetIndex == 20) {
                        candidateMenu.focusable = true;
                        candidateMenu.selected = 0;
                        actionMenu.highlighted = actionMenu.selected;
                        equipSlotMenu.highlighted = equipSlotMenu.selected;
                    }
                    // fillEquipMenus runs after focus is set and before the layout calls; for
                    // state 20 it needs matches, which update stores before moving there.
                    fillEquipMenus(this.targetIndex);
                    actionMenu.setBounds(0, 0, 240, 30);
                    (actionMenu).columnCount = 3;
                    equipSlotMenu.setBounds(75, 62, 245, 50);
                    (equipSlotMenu).rowHeaderWidth = 30;
                    (equipSlotMenu).visibleRows = 0;
                    (equipSlotMenu).rowHeight = 11;
                    (equipSlotMenu).columnCount = 1;
                    candidateMenu.setBounds(0, 117, 192, 54);
                    (candidateMenu).columnCount = 1;
                    (candidateMenu).visibleRows = 0;
                    (candidateMenu).rowHeight = 11;
                    actionMenu.columnCount = 3;
                    (actionMenu).visibleRows = 0;
                    (actionMenu).rowHeight = 0;
                    (actionMenu).layoutCells(true);
                    (actionMenu).computeColumnOffsets();
                    (equipSlotMenu).visibleRows = 0;
                    (equipSlotMenu).rowHeight = 11;
                    (equipSlotMenu).layoutCells(true);
                    (candidateMenu).visibleRows = 0;
                    (candidateMenu).rowHeight = 11;
                    (candidateMenu).layoutCells(false);
                    // Only an entry from member selection resets the command bar to option 0.
                    if (this.currentIndex == 10 && this.targetIndex == 3) {
                        actionMenu.selectIndex(0);
                    }
                    break;
                case 4: //State index 4.
                    Game.setSoftKeys(-1, 150);
                    break;
                case 6: //State index 6.
                    Game.setSoftKeys(-1, 150);
                    break;
                case 9: //State index 9.
                // Both states hide the soft keys and use the full-height panel.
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
                    commandMenu.highlighted = -1;
                    commandMenu.focusable = true;
                    itemMenu.focusable = false;
                    keyItemMenu.focusable = false;
                    itemMenu.ready = true;
                    keyItemMenu.ready = false;
                    commandMenu.setBounds(0, 0, 160, 30);
                    commandMenu.selected = 0;
                    commandMenu.layoutCells(true);
                    commandMenu.computeColumnOffsets();
                    itemMenu.setBounds(0, 30, 320, 141);
                    itemMenu.visibleRows = 0;
                    itemMenu.rowHeight = 11;
                    itemMenu.layoutCells(true);
                    if (itemMenu.visibleRows < itemMenu.getRowCount()) {
                        itemMenu.centerContent(true, false);
                    }
                    break;
                case 13: //State index 13.
                    Game.setSoftKeys(-1, 150);
                    break;
                case 16: //State index 16.
                case 22: //State index 22.
                    // Target selection uses the 171 panel, leaving room for the bottom bar;
                    // setLayout then fits three rows of 53 pixels.
                    setLayout(171);
                    break;
                case 17: //State index 17.
                case 23: //State index 23.
                case 26: //State index 26.
                    Game.setSoftKeys(-2, -2);
                    setLayout(171);
                    break;
                case 21: //State index 21.
                    itemMenu.ready = false;
                    keyItemMenu.ready = true;
                    commandMenu.focusable = false;
                    keyItemMenu.focusable = true;
                    keyItemMenu.clampScroll();
                    break;
                case 28: //State index 28.
                    Game.setSoftKeys(-1, 150);
                    break;
            }
            // Leaving the top menu keeps its chosen row highlighted and stops it taking input.
            if (this.currentIndex == 0) {
                mainMenu.highlighted = mainMenu.selected;
                mainMenu.focusable = false;
            }
        }
        super.syncIndex();
    }

    /** Builds the item command, item list and key item menus. */
    private static void createMenus() {
        commandMenu = new Menu();
        byte[][] cmds = new byte[3][];
        cmds[0] = DataReader.loadString(0x81);
        cmds[1] = DataReader.loadString(0x82);
        cmds[2] = DataReader.loadString(0x83);
        commandMenu.setContent(0, 0, 160, 30, true, cmds, null);
        commandMenu.columnCount = 3;
        commandMenu.layoutCells(true);
        commandMenu.computeColumnOffsets();
        itemMenu = new Menu();
        itemMenu.setContent(0, 30, 320, 141, true, null, null);
        refreshItems();
        itemMenu.columnCount = 2;
        itemMenu.layoutCells(true);
        if (itemMenu.visibleRows < itemMenu.getRowCount()) {
            itemMenu.centerContent(true, false);
        }
        keyItemMenu = new Menu();
        keyItemMenu.setContent(0, 30, 320, 141, true, null, null);
        byte[][] keyItemNames = new byte[20][];
        for (int idx = 0; idx < 20; idx++) {
            if (Game.saveData.keyItems[idx] != 0) {
                // Name strings sit at 0x15A plus twice the id and descriptions just above them at
                // 0x15B plus twice the id, which the banners use. Example: key item 0x63 takes its
                // name from string 0x220.
                keyItemNames[idx] = DataReader.loadString(0x15a + (Game.saveData.keyItems[idx] << 1));
            } else {
                // Empty slots get a blank text so every index still has a cell.
                keyItemNames[idx] = DataReader.toBytes("");
            }
        }
        (keyItemMenu).cellTexts = keyItemNames;
        keyItemMenu.columnCount = 2;
        keyItemMenu.layoutCells(true);
    }

    /** Rebuilds item list labels, icons, and counts. */
    private static void refreshItems() {
        int len = Game.saveData.items.length;
        int[] icons = new int[len];
        byte[][] names = new byte[len][];
        byte[][] counts = new byte[len][];
        for (int idx = 0; idx < len; idx++) {
            char icon;
            // Column 2 of itemTable is the icon frame, with 0xFF meaning none, stored as -1; the
            // lookup also runs for empty rows, using id 0.
            if ((icon = Game.itemTable[Game.saveData.items[idx][0]][2]) != 0xFF) {
                icons[idx] = icon;
            } else {
                icons[idx] = -1;
            }
            // Rows with a count of 0 show a blank name and count, whatever id they hold.
            if (Game.saveData.items[idx][1] != 0) {
                names[idx] = DataReader.loadString(0x15a + (Game.saveData.items[idx][0] << 1));
                counts[idx] = DataReader.toBytes(String.valueOf(Game.saveData.items[idx][1]));
            } else {
                names[idx] = DataReader.toBytes("");
                counts[idx] = DataReader.toBytes("");
            }
        }
        itemMenu.cellTexts = names;
        itemMenu.icons = icons;
        itemMenu.secondaryTexts = counts;
    }

    /**
     * Draws the party screen back buffer and current menu frame.
     */
    public final void paint(Graphics g) {
        // The back buffer is redrawn only when this class's flag, Game.soundOn or Game.dirty is
        // set, and all three are cleared together afterwards.
        if (dirty || Game.soundOn || Game.dirty) {
            DataReader.screenGraphics.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
            paintState(DataReader.screenGraphics);
            dirty = false;
            Game.soundOn = false;
            Game.dirty = false;
        }
        // States 6, 7, 8, 9, 27 and 28 skip the back buffer; their case below draws the whole
        // screen, or draws nothing.
        if (this.currentIndex != 7 && this.currentIndex != 27 && this.currentIndex != 28
                && this.currentIndex != 6 && this.currentIndex != 8 && this.currentIndex != 9) {
            g.drawImage(DataReader.screenImage, 0, 0, 0);
        }
        switch (this.currentIndex) {
            case 0: //State index 0.
                mainMenu.paint(g);
                return;
            case 1: //State index 1.
                paintMenus(g);
                // The banner shows the description of the item under the cursor.
                DataReader.drawBanner(g, 0x15b + (Game.saveData.items[itemMenu.selected][0] << 1), 5, 171,
                        310, 32, 6);
                return;
            case 2: //State index 2.
                skillMenu.paint(g);
                slotMenu.paint(g);
                // The banner shows the description of the skill in the grid cell under the cursor.
                DataReader.drawBanner(g, 0x240 + (Game.saveData.members[selected].skills[slotMenu
                        .getSelectedRow()][slotMenu.getSelectedColumn()] << 1), 5, 171, 310, 32, 6);
                // The status icon sits at the same height as the member sprite placed by
                // paintMemberInfo.
                drawStatusIcon(g, selected, 23, 48 - memberSpriteHeight / 2);
                return;
            case 3: //State index 3.
                paintEquipMenus(g, false);
                drawStatusIcon(g, selected, 23, 35);
                return;
            case 4: //State index 4.
                drawStatusIcon(g, selected, 10, 10);
                return;
            case 5: //State index 5.
                mainMenu.paint(g);
                // The first pick blinks on even ticks, drawn 2 pixels right and 2 up, while the
                // moving cursor stays steady.
                if (tick % 2 == 0) {
                    paintMemberCursor(g, selected, 2, -2);
                }
                paintMemberCursor(g, offsets[0], 0, 0);
                paintScrollArrows(g, true);
                return;
            case 6: //State index 6.
                Game.drawSettings(g);
                return;
            case 10: //State index 10.
                mainMenu.paint(g);
                paintMemberCursor(g, offsets[0], 0, 0);
                paintScrollArrows(g, true);
                return;
            case 11: //State index 11.
                if (slideStep != 4) {
                    // Game.soundOn repaints the panel with flags 2, which draws member text but no
                    // sprites, so the sliding sprites can go on top.
                    if (Game.soundOn) {
                        paintPanel(DataReader.screenGraphics, 2);
                        Game.soundOn = false;
                    }
                    g.setClip(0, 0, DataReader.displayWidth, DataReader.displayHeight);
                    g.drawImage(DataReader.screenImage, 0, 0, 20);
                    // Slides the two swapped members past each other.
                    for (int idx = 0; idx < 4; idx++) {
                        // When selected is the lower index it slides right and down while the
                        // other pick slides left and up; when it is the higher index the vertical
                        // directions flip, and every other row stays at x 15.
                        if (idx >= scrollOffset && idx < scrollOffset + visibleRows) {
                            int x = 15;
                            int y = 5 + (idx - scrollOffset) * rowHeight + 12;
                            if (selected < offsets[0]) {
                                if (selected == idx) {
                                    x = 15 + slideX;
                                    y += slideY;
                                } else if (offsets[0] == idx) {
                                    x = 15 - slideX;
                                    y -= slideY;
                                }
                            } else if (selected > offsets[0]) {
                                if (selected == idx) {
                                    x = 15 + slideX;
                                    y -= slideY;
                                } else if (offsets[0] == idx) {
                                    x = 15 - slideX;
                                    y += slideY;
                                }
                            }
                            Game.entities[Game.saveData.members[idx].spriteIndex].drawSprite(g, frames[idx], 0, x, y,
                                    true);
                        }
                    }
                }
                break;
            case 12: //State index 12.
                paintMenus(g);
                if (commandMenu.selected == 1)
                {
                    DataReader.drawBanner(g, 106, 5, 171, 310, 32, 6);
                    return;
                }
                break;
            case 13: //State index 13.
                commandMenu.paint(g);
                for (int idx = 0; idx < 4; idx++) {
                    // The four members are centered in equal columns of the 310-pixel width: x 43,
                    // 121, 198 and 276.
                    int px = 5 + ((idx << 1) + 1) * 310 / 8;
                    g.setColor(0x00ffffff);
                    DataReader.drawText(g, Game.saveData.members[idx].name, px, 56, 17);
                    g.setColor(658100);
                    int x = -(Game.entities[Game.saveData.members[idx].spriteIndex].frameWidth(0) >> 1)
                            + Game.entities[Game.saveData.members[idx].spriteIndex].anchorX(0);
                    // equipClassMask is set by paintItemDetails inside paintState, which runs
                    // before this switch whenever the screen is dirty.
                    if ((Game.saveData.members[idx].equipMask() & equipClassMask) != 0) {
                        // Members that can equip the item animate frame 41 with tick; the rest
                        // show their first frame still.
                        Game.entities[Game.saveData.members[idx].spriteIndex].drawSprite(g, 41, tick, px + x, 73, true);
                    } else {
                        Game.entities[Game.saveData.members[idx].spriteIndex].draw(g, 0, px + x, 73);
                    }
                }
                break;
            case 14: //State index 14.
                skillMenu.paint(g);
                drawStatusIcon(g, selected, 23, 48 - memberSpriteHeight / 2);
                return;
            case 15: //State index 15.
                skillMenu.paint(g);
                levelMenu.paint(g);
                deleteConfirmMenu.paint(g);
                DataReader.drawBanner(g, 0x240 + (Game.activeSkill << 1), 5, 171, 310, 32, 6);
                drawStatusIcon(g, selected, 23, 48 - memberSpriteHeight / 2);
                return;
            case 16: //State index 16.
                // Cursors are drawn only once no state change is pending.
                if (currentIndex == targetIndex) {
                    // Single-target skills, with column 1 at 0x10, show one steady cursor; other
                    // skills blink cursors on all four rows.
                    if (Game.skillTable[activeSkill][1] == 0x10) {
                        paintMemberCursor(g, offsets[0], 0, 0);
                        return;
                    }
                    if (tick % 2 == 0) {
                        for (int idx = 0; idx < 4; idx++) {
                            paintMemberCursor(g, idx, -2, -2);
                        }
                    }
                }
                break;
            case 17: //State index 17.
                {
                    // Skills 0x12 and 0x1D draw the target centered on a black screen with the
                    // effect over it; other skills draw the effect over the member rows.
                    if (activeSkill != 0x12 && activeSkill != 0x1d) {
                        paintSkillEffect(g, activeSkill, animTick - 1);
                        paintScrollArrows(g, false);
                        return;
                    }
                    Sprite p = Game.entities[Game.saveData.members[cursor].spriteIndex];
                    char spriteId = Game.skillTable[activeSkill][6];
                    // Example: a 40-pixel frame on a 320-pixel display gives an offset of 125, so
                    // the sprite is drawn from x 140.
                    int offset = (DataReader.displayWidth - p.frameWidth(frames[cursor])) / 2 - 15;
                    p.drawSprite(g, frames[cursor], 0, offset + 15, 72, true);
                    Game.effectSprite.drawSprite(g, spriteId, animTick - 1, offset + 27, 104);
                    return;
                }
            case 19: //State index 19.
                {
                    paintMemberStats(g, selected);
                    paintArrows(g, 39);
                    paintEquipMenus(g, false);
                    Combatant member = Game.saveData.members[selected];
                    int r = -1;
                    // r is 0x15B plus twice the slot's item id, the description string; the -1
                    // check passes for empty slots, which then show the text for base id 0x07 or
                    // 0x30.
                    switch (equipSlotMenu.selected) {
                        case 0:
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
                        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
                        DataReader.drawBanner(g, r, 5, 171, 310, 32, 6);
                    }
                    drawStatusIcon(g, selected, 23, 35);
                    return;
                }
            case 20: //State index 20.
                fillBlack(g);
                paintMemberStats(g, selected);
                paintEquipMenus(g, true);
                drawStatusIcon(g, selected, 23, 35);
                return;
            case 22: //State index 22.
                if (Game.skillTable[skillId][1] == 0x10) {
                    paintMemberCursor(g, offsets[0], 0, 0);
                } else {
                    if (tick % 2 == 0) {
                        for (int idx = 0; idx < 4; idx++) {
                            paintMemberCursor(g, idx, -2, -2);
                        }
                    }
                }
                paintScrollArrows(g, true);
                return;
            case 23: //State index 23.
                paintSkillEffect(g, skillId, animTick - 1);
                paintScrollArrows(g, false);
                return;
            case 25: //State index 25.
            case 40: //State index 40.
                Game.drawSlotMenu(g);
                return;
            case 27: //State index 27.
                Game.drawHelpMenu(g);
                return;
            case 28: //State index 28.
                Game.drawHelpTopic(g);
                return;
        }
    }

    private static void fillBlack(Graphics g) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
    }

    /** Redraws the back buffer for the current state. */
    private void paintState(Graphics g) {
        // Draws only the static part of each state; paint calls it on the back buffer when a dirty
        // flag is set, and target selection in update also calls it directly.
        switch (this.currentIndex) {
            case 0: //State index 0.
                paintPanel(g, -1);
                return;
            case 2: //State index 2.
                fillBlack(g);
                paintMemberInfo(g, selected);
                paintArrows(g, 41);
                Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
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
                    Combatant member = Game.saveData.members[index];
                    Game.drawFrame(g, 0, 0, 320, 70);
                    Game.drawFrame(g, 240, 0, 80, 24);
                    Game.drawFrame(g, 0, 70, 78, 133);
                    Game.drawFrame(g, 78, 70, 242, 133);
                    Game.drawTextId(g, 0x006d, 280, 12, 3);
                    Game.entities[member.spriteIndex].drawSprite(g, frames[index], 0, 10, 10, true);
                    DataReader.drawText(g, member.name, 44, 10, 20);
                    Game.drawTextIdTopLeft(g, 0x1a + member.classId, 44, 21);
                    Game.drawTextDefault(g, Game.getString(0x29) + member.level, 44, 32);
                    Game.drawTextId(g, 0x28, 5, 80, 20);
                    Game.drawText(g, member.hp + "" + "/" + member.maxHp, 63, 80, 24);
                    Game.drawTextIdTopLeft(g, 0x2a, 5, 91);
                    // Eight level rows of uses, 11 pixels apart starting at y 102.
                    for (int i = 0; i < 8; i++) {
                        Game.drawText(g, (Game.getString(0x29) + (i + 1)) + "" + "...", 15, 102 + (i * 11), 20);
                        Game.drawText(g, member.skillUses[i] + "" + "/" + member.skillMaxUses[i], 63,
                                102 + (i * 11), 24);
                    }
                    Game.drawTextId(g, 0x70, 160, 32, 20);
                    Game.drawText(g, "" + member.exp, 300, 32, 24);
                    Game.drawTextId(g, 0x71, 160, 0x2b, 20);
                    // Below level 50 the shown value is expTable[level - 1] minus exp. Example:
                    // level 10 with exp 900 and expTable[9] at 1200 shows 300; at level 50 and
                    // above text 0x74 replaces it.
                    if (member.level < 50) {
                        Game.drawText(g, "" + (Game.expTable[member.level - 1] - member.exp), 300, 43, 24);
                    } else {
                        Game.drawTextId(g, 0x74, 300, 43, 24);
                    }
                    Game.drawText(g, Game.getString(0x72) + "...", 88, 80, 20);
                    Game.drawText(g, member.speed + "", 194, 80, 24);
                    Game.drawTextDefault(g, Game.getString(0x73) + "...", 88, 91);
                    Game.drawText(g, member.attack + "", 194, 91, 24);
                    Game.drawTextDefault(g, Game.getString(0x75) + "...", 88, 102);
                    Game.drawText(g, member.defense + "", 194, 102, 24);
                    Game.drawTextDefault(g, Game.getString(0x76) + "...", 88, 113);
                    Game.drawText(g, member.magic + "", 194, 113, 24);
                    Game.drawTextDefault(g, Game.getString(0x77) + "...", 88, 124);
                    Game.drawText(g, member.resist + "", 194, 124, 24);
                    Game.drawText(g, Game.getString(0x78) + "...", 204, 80, 20);
                    Game.drawText(g, Game.getAttack(index) + "", 310, 80, 24);
                    Game.drawText(g, Game.getString(0x79) + "...", 204, 91, 20);
                    Game.drawText(g, Game.getHitRate(index) + "", 310, 91, 24);
                    Game.drawText(g, Game.getString(0x7a) + "...", 204, 102, 20);
                    Game.drawText(g, Game.getDefense(index) + "", 310, 102, 24);
                    Game.drawText(g, Game.getString(0x7b) + "...", 204, 113, 20);
                    Game.drawText(g, Game.getEvasion(index) + "", 310, 113, 24);
                    Game.drawTextId(g, 0x7c, 88, 140, 20);
                    Game.drawTextId(g, 0x7d, 88, 151, 20);
                    Game.drawTextId(g, 0x7e, 88, 162, 20);
                    Game.drawTextId(g, 0x7f, 88, 173, 20);
                    Game.drawTextId(g, 0x80, 88, 184, 20);
                    // Equipment names use the same id plus base rule as the equipment menus, so an
                    // empty slot shows the text for id 0x07 or 0x30.
                    Game.drawTextId(g, 0x15a + 2 * (member.weaponSlot + 0x07), 128, 140, 20);
                    Game.drawTextId(g, 0x15a + 2 * (member.headSlot + 0x30), 128, 151, 20);
                    Game.drawTextId(g, 0x15a + 2 * (member.bodySlot + 0x30), 128, 162, 20);
                    Game.drawTextId(g, 0x15a + 2 * (member.handSlot + 0x30), 128, 173, 20);
                    Game.drawTextId(g, 0x15a + 2 * (member.footSlot + 0x30), 128, 184, 20);
                    int[] iconId = new int[5];
                    iconId[0] = Game.itemTable[member.weaponSlot + 0x07][2];
                    iconId[1] = Game.itemTable[member.headSlot + 0x30][2];
                    iconId[2] = Game.itemTable[member.bodySlot + 0x30][2];
                    iconId[3] = Game.itemTable[member.handSlot + 0x30][2];
                    iconId[4] = Game.itemTable[member.footSlot + 0x30][2];
                    // Icons sit 2 pixels below each 11-pixel row and are skipped where the table
                    // holds 0xFF.
                    for (int j = 0; j < 5; j++) {
                        if (iconId[j] != 0xFF) {
                            Game.arrowSprite.draw(g, iconId[j], 118, 140 + (j * 11) + 2);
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
                paintItemDetails(g, Game.saveData.items[Game.selectedSlot][0]);
                Game.drawFrame(g, 0, 51, 320, 54);
                return;
            case 14: //State index 14.
                fillBlack(g);
                paintMemberInfo(g, selected);
                paintArrows(g, 41);
                slotMenu.paint(g);
                return;
            case 15: //State index 15.
                fillBlack(g);
                paintMemberInfo(g, selected);
                Game.drawFrame(g, 0, 96, 320, 75);
                Game.drawTextIdTopLeft(g, 0x23f + (Game.activeSkill << 1), 20, 116);
                Game.drawTextIdTopLeft(g, 0x85, 20, 136);
                Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
                return;
            case 16: //State index 16.
                fillBlack(g);
                paintSkillInfo(g, selected);
                paintScrollArrows(g, true);
                return;
            case 17: //State index 17.
                // Other skills break to the shared tail at the end, which state 18 also uses.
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
                DataReader.drawBanner(g, 0x15b + (Game.saveData.keyItems[keyItemMenu.selected] << 1), 5, 171,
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
                Game.drawSlotScreen(g);
                return;
            case 26: //State index 26.
                return;
            default:
                return;
        }
        // Shared tail for states 17 and 18: the skill panel without the large scroll arrows.
        fillBlack(g);
        paintSkillInfo(g, selected);
        paintScrollArrows(g, false);
    }

    /** Draws the status icon for a member with status flag 4 set. */
    private static void drawStatusIcon(Graphics g, int member, int x, int y) {
        // tick % 10 / 5 is 0 for ticks ending in 0 to 4 and 1 for ticks ending in 5 to 9, so
        // frames 0x12 and 0x13 alternate every five frames.
        if ((Game.saveData.members[member].status & 0x4) != 0) {
            Game.fontSmall.draw(g, 0x12 + (tick % 10 / 5), x, y);
        }
    }

    /** 
     * Draws an item's details and the classes that can equip it.
     * 
     * @param item item id
     */
    private static void paintItemDetails(Graphics g, int item) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        // Ids below 0x07 leave equipClassMask at its previous value.
        if (item >= 0x07 && item < 0x30) {
            equipClassMask = Game.weaponTable[item - 0x07][2];
        } else if (item >= 0x30) {
            equipClassMask = Game.armorTable[item - 0x30][0];
        }
        Game.drawFrame(g, 160, 0, 160, 30);
        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);    //Soft blue
        Game.drawTextId(g, 0x31, 240, 15, 3);
        DataReader.drawBanner(g, 0x15b + (item << 1), 5, 171, 310, 32, 6);
        Game.drawFrame(g, 0, 30, 320, 21);
        Game.drawFrame(g, 0, 51, 320, 54);
        Game.drawFrame(g, 0, 105, 320, 66);
        // The count row reads itemMenu.selected while the item id comes from the caller; in state
        // 13 both name the same row, since details open only when the second press lands on the
        // picked row.
        int idx = itemMenu.selected;
        char ico;
        if ((ico = Game.itemTable[Game.saveData.items[idx][0]][2]) != 0xFF) {
            Game.arrowSprite.draw(g, ico, 15 - Game.arrowSprite.frameWidth(ico) - 1, 35);
        }
        if (Game.saveData.items[idx][1] > 0) {
            Game.drawTextIdTopLeft(g, 0x15a + (Game.saveData.items[idx][0] << 1), 15, 35);
            Game.drawText(g, "" + Game.saveData.items[idx][1], 155, 35, 24);
        }
        // Twelve class labels, text ids 0x1A to 0x25, in a 3 by 4 grid at x 53, 159 and 266 and y
        // 110, 125, 140 and 155. Labels 0 to 5 test mask bits 0 to 5 and labels 6 to 11 test bits
        // 8 to 13, so bits 6 and 7 are never tested. Style 0 marks a class that can equip the item
        // and style 1 the rest.
        for (int i = 0; i < 12; i++) {
            int v = 1 << i;
            if (i >= 6) {
                v = 0x100 << (i - 6);
            }
            int x = (i % 3) * 320 / 3 + 53;
            int y = 110 + (i / 3) * 15;
            if ((equipClassMask & v) != 0) {
                DataReader.setTextStyle(0);
            } else {
                DataReader.setTextStyle(1);
            }
            Game.drawTextId(g, i + 0x1a, x, y, 17);
        }
        DataReader.setTextStyle(0);
    }

    /** Draws the party target panel for item use. */
    private static void paintItemInfo(Graphics g) {
        Game.drawFrame(g, 0, 0, 219, panelHeight);
        Game.drawFrame(g, 214, 0, 106, 30);
        Game.drawFrame(g, 214, 30, 106, 30);
        Game.drawFrame(g, 214, 60, 106, 111);
        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
        DataReader.drawBanner(g, 0x15a + (Game.saveData.items[Game.selectedSlot][0] << 1), 219, 0, 96, 30,
                3);
        DataReader.drawBanner(g, 0x15b + (Game.saveData.items[Game.selectedSlot][0] << 1), 5, 171,
                310, 32, 6);
        Game.drawTextId(g, 0x86, 219, 45, 6);
        Game.drawText(g, "" + Game.saveData.items[Game.selectedSlot][1], 315, 45, 10);
        for (int i = 0; i < 4; i++) {
            // Flags -1 has every bit set, so each row gets its sprite, its text lines and its
            // status icon.
            paintMemberRow(g, i, -1);
        }
        paintScrollArrows(g, false);
    }

    /** Draws skill details for the selected skill level. */
    private static void paintSkillInfo(Graphics g, int member) {
        Game.drawFrame(g, 0, 0, 219, panelHeight);
        Game.drawFrame(g, 214, 0, 106, 30);
        Game.drawFrame(g, 214, 30, 106, 141);
        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
        // The skill is read from the grid cell under the cursor, the same cell Game.activeSkill
        // was taken from.
        byte id = Game.saveData.members[member].skills[slotMenu.getSelectedRow()][slotMenu.getSelectedColumn()];
        Game.drawTextId(g, 0x23f + (id << 1), 267, 15, 3);
        DataReader.drawBanner(g, 0x240 + (id << 1), 5, 171, 310, 32, 6);
        byte s = 0;
        // Ids 1 to 0x20 get icon 13, ids from 0x21 up get icon 14, and id 0 gets none;
        // fillSkillLabels applies the same rule.
        if (id > 0 && id < 0x21) {
            s = 13;
        }
        if (id >= 0x21) {
            s = 14;
        }
        if (s != 0) {
            Game.arrowSprite.draw(g, s, 219, 12);
        }
        for (int i = 0; i < 4; i++) {
            paintMemberRow(g, i, -1);
        }
        Game.entities[Game.saveData.members[member].spriteIndex].drawSprite(g, frames[member], 0, 222, 46, true);
        DataReader.drawText(g, Game.saveData.members[member].name, 246, 50, 20);
        Game.drawText(g, Game.getString(0x29) + Game.saveData.members[member].level, 246, 60, 20);
        Game.drawTextId(g, 0x2a, 219, 80, 20);
        Game.drawText(g, (Game.getString(0x29) + (slotMenu.getSelectedRow() + 1)) + "... ", 229, 95, 20);
        Game.drawText(g, "" + Game.saveData.members[member].skillUses[slotMenu.getSelectedRow()] + "/"
                + Game.saveData.members[member].skillMaxUses[slotMenu.getSelectedRow()], 300, 95, 24);
    }

    /**
     * Draws a skill effect over the targeted member rows.
     * @param id skill id
     * @param tick animation tick
     */
    private static void paintSkillEffect(Graphics g, int id, int tick) {
        int x = 27;
        char s = Game.skillTable[id][6];
        // Column 1 equal to 0x08 draws the effect on every visible row; anything else draws it on
        // the cursor row. Example: the 171 layout gives rowHeight 53, so cursor 2 with
        // scrollOffset 0 draws at y 155.
        if (Game.skillTable[id][1] == 0x08) {
            for (int i = 0; i < 4; i++) {
                if (i >= scrollOffset && i < scrollOffset + visibleRows) {
                    Game.effectSprite.drawSprite(g, s, tick, x, 49 + (i - scrollOffset) * rowHeight);
                }
            }
        } else {
            Game.effectSprite.drawSprite(g, s, tick, x, 49 + (cursor - scrollOffset) * rowHeight);
        }
    }

    /** Draws the [<] / [>] member cycling hint with label text. */
    private static void paintArrows(Graphics g, int y) {
        // Frames 0x14 and 0x15 sit at the left and right edges, each with its label text 8 pixels
        // below y.
        Game.arrowSprite.draw(g, 0x14, 5, y);
        DataReader.drawText(g, DataReader.labelBytes(0x1c), 15, y + 7 + 1, 10);
        Game.arrowSprite.draw(g, 0x15, 302, y);
        DataReader.drawText(g, DataReader.labelBytes(0x1d), 305, y + 7 + 1, 6);
    }

    /**
     * Draws a party member row in the member list.
     * 
     * @param flags display mode (1=sprite, 2=level, job, HP and skill uses, 4=status icon)
     */
    private static void paintMemberRow(Graphics g, int member, int flags) {
        // Rows outside the scroll window are skipped, and i is the row's place within the window.
        if (member < scrollOffset || member >= scrollOffset + visibleRows) {
            return;
        }
        int i = member - scrollOffset;
        // Text lines run 12 pixels apart from 5 + i * rowHeight. Example: rowHeight 48 and window
        // row 2 start at y 101. The eight skill-use counts fill two lines of four, 24 pixels apart
        // from x 60.
        if ((flags & 0x2) != 0) {
            Game.drawText(g, Game.getString(0x29) + Game.saveData.members[member].level + " "
                    + Game.getString(0x1a + Game.saveData.members[member].classId), 60, 5 + (i * rowHeight), 20);
            DataReader.drawText(g, Game.saveData.members[member].name, 10, 5
                    + (i * rowHeight), 20);
            Game.drawTextId(g, 0x28, 42, 5 + (i * rowHeight) 
                                + 12, 20);
            Game.drawText(g, Game.saveData.members[member].hp + "" + "/"
                    + Game.saveData.members[member].maxHp, 60, 5 + (i * rowHeight) + 12, 20);
            Game.drawTextId(g, 0x2a, 42, 5 + (i * rowHeight) + 24, 20);
            for (int j = 0; j < 4; j++) {
                Game.drawText(g, Game.saveData.members[member].skillUses[j] + "" + "/"
                        + Game.saveData.members[member].skillMaxUses[j], 60 + (j * 24), 5 + (i * rowHeight) + 24,
                        20);
                Game.drawText(g, Game.saveData.members[member].skillUses[j + 4] + "" + "/"
                        + Game.saveData.members[member].skillMaxUses[j + 4], 60 + (j * 24), 5 + (i * rowHeight) + 36,
                        20);
            }
        }
        if ((flags & 0x1) != 0) {
            Game.entities[Game.saveData.members[member].spriteIndex].drawSprite(g, frames[member], 0, 15, 5
                    + (i * rowHeight) + 12, true);
        }
        if ((flags & 0x4) != 0) {
            if ((Game.saveData.members[member].status & 0x4) != 0) {
                Game.fontSmall.draw(g, 0x12 + (tick % 10 / 5), 5, i * rowHeight + 12 + 5);
            }
        }
    }

    /**
     * Draws the selection cursor beside a member row.
     */
    private static void paintMemberCursor(Graphics g, int member, int x, int y) {
        if (member < scrollOffset || member >= scrollOffset + visibleRows) {
            return;
        }
        int idx = member - scrollOffset;
        // The cursor sits 19 pixels below the row top plus the given offsets. Example: window row
        // 1 with rowHeight 53 puts it at y 77.
        Game.cursorSprite.draw(g, 0, 5 + x, 5 + (idx * rowHeight) + 12 + 7 + y);
    }

    /**
     * Draws the equipment menus and the stat comparison panel.
     * 
     * @param focused whether the candidate list shows its description
     */
    private static void paintEquipMenus(Graphics g, boolean focused) {
        actionMenu.paint(g);
        candidateMenu.paint(g);
        Game.drawFrame(g, 192, 117, 128, 54);
        Game.drawTextIdTopLeft(g, 0x78, 197, 122);
        Game.drawTextIdTopLeft(g, 0x79, 197, 133);
        Game.drawTextIdTopLeft(g, 0x7a, 197, 144);
        Game.drawTextIdTopLeft(g, 0x7b, 197, 155);
        // Current values are right-aligned at x 271 in plain style and previewed values at x 315
        // in the style from statFlags.
        for (int i = 0; i < 4; i++) {
            DataReader.setTextStyle(0);
            Game.drawText(g, currentStatTexts[i], 192 + 79, 117 + 5 + (i * 11), 24);
            byte[] v = DataReader.toBytes(candidateStatTexts[i]);
            DataReader.setTextStyle(statFlags[i]);
            DataReader.drawText(g, v, 315, 117 + 5 + (i * 11), 24);
        }
        DataReader.setTextStyle(0);
        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
        // The replacement's description shows only when the list is focused and its index lies
        // inside matches.
        if (focused && matches != null && candidateMenu.selected >= 0 && candidateMenu.selected < matches.length) {
            DataReader.drawBanner(g, 0x15b + (matches[candidateMenu.selected][0] << 1), 5, 171,
                    310, 32, 6);
        }
        equipSlotMenu.paint(g);
    }

    /**
     * Draws the item command, item list and key item menus.
     */
    private static void paintMenus(Graphics g) {
        g.setColor(0);    //Black
        g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        commandMenu.paint(g);
        itemMenu.paint(g);
        keyItemMenu.paint(g);
        Game.drawFrame(g, 160, 0, 160, 30);
        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
        Game.drawTextId(g, 0x31, 240, 15, 3);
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
        g.fillRect(0, 0, DataReader.displayWidth, DataReader.displayHeight);
        Game.drawFrame(g, 0, 0, 219, panelHeight);
        Game.drawFrame(g, 214, 88, 106, 32);
        Game.drawFrame(g, 214, 163, 106, 40);
        Game.drawFrame(g, 214, 120, 106, 43);
        Game.drawTextId(g, 0x2c, 219, 125, 20);
        Game.drawTextId(g, 0x2b, 219, 136, 20);
        int id = 0x2d;
        // The steps label switches to text 0x2E when label 0x2D plus the step digits is wider than
        // 96 pixels, the room between x 219 and the numbers right-aligned at 315.
        int w = DataReader.measureWidth(0x2d)
                + DataReader.measureText(DataReader.toBytes("" + Game.saveData.steps));
        if (w > 96) {
            id = 0x2e;
        }
        Game.drawTextId(g, id, 219, 147, 20);
        Game.drawText(g, "" + Game.saveData.gold, 315, 125, 24);
        Game.drawText(g, formatTime(Game.saveData.playTime), 315, 136, 24);
        Game.drawText(g, "" + Game.saveData.steps, 315, 147, 24);
        mainMenu.paint(g);
        DataReader.drawWrapped(g, Game.saveData.locationName, 219, 88, 96, 32, 3);
        // Emblems are drawn 21 pixels apart from x 229, and each member row is drawn with the
        // caller's flags in the same pass.
        for (int i = 0; i < 4; i++) {
            // emblemSprite is drawn in palette i when the flag is set and in palette 4 otherwise,
            // then reset to -1 after each option.
            if (Game.saveData.flags[flagIndex[i]]) {
                BattleMenu.emblemSprite.palette = i;
            } else {
                BattleMenu.emblemSprite.palette = 4;
            }
            BattleMenu.emblemSprite.draw(g, 0, 229 + (i * 21), 170, 0);
            BattleMenu.emblemSprite.palette = -1;
            paintMemberRow(g, i, flags);
        }
        paintScrollArrows(g, false);
        // Clearing Game.dirty here also covers the direct repaint from the swap animation, so that
        // repaint does not schedule another.
        Game.dirty = false;
    }

    /**
     * Draws the member header with name, HP, job, level and sprite.
     */
    private static void paintMemberInfo(Graphics g, int member) {
        Combatant m = Game.saveData.members[member];
        Game.drawFrame(g, 200, 0, 120, 30);
        Game.drawFrame(g, 0, 30, 320, 36);
        Game.drawTextId(g, 0x32, 260, 15, 3);
        DataReader.drawText(g, m.name, 100, 38, 4);
        Game.drawTextId(g, 0x28, 100, 49, 4);
        String maxHpText = m.maxHp + "";
        // maxHp is padded to three characters, so 85 becomes " 85" and the HP text keeps its
        // width.
        while (maxHpText.length() < 3) {
            maxHpText = " " + maxHpText;
        }
        Game.drawText(g, m.hp + "" + "/" + maxHpText, 170, 49, 8);
        Game.drawTextId(g, 0x1a + m.classId, 180, 49, 4);
        Game.drawText(g, Game.getString(0x29) + m.level, 180, 38, 4);
        // memberSpriteHeight holds the frame height so the sprite, and the status icon in paint,
        // centre on y 48. Example: a height of 32 puts them at y 32.
        memberSpriteHeight = Game.entities[ m.spriteIndex ]. frameHeight( frames[ member ] );
        Game.entities[ m.spriteIndex ].drawSprite( g, frames[ member ], 0, 23, 48-memberSpriteHeight/2, true );
        Game.drawBevelBox(g, 0, 171, 320, 32, 658100);
    }

    /**
     * Draws the member's name, job, HP and level above the equipment menus.
     */
    private static void paintMemberStats(Graphics g, int member) {
        Game.drawFrame(g, 240, 0, 80, 30);
        Game.drawTextId(g, 0x6c, 280, 15, 3);
        Combatant combatant = Game.saveData.members[member];
        Game.drawFrame(g, 0, 30, 320, 87);
        DataReader.drawText(g, combatant.name, 155, 35, 24);
        Game.drawTextId(g, 0x1a + combatant.classId, 165, 35, 20);
        // The same three-character padding as paintMemberInfo keeps the HP line a fixed width.
        String maxHpText = combatant.maxHp + "";
        while (maxHpText.length() < 3) {
            maxHpText = " " + maxHpText;
        }
        Game.drawText(g, Game.getString(0x28) + " " + combatant.hp + "" + "/" + maxHpText, 5,
                              62, 20);
        Game.drawText(g, Game.getString(0x29) + combatant.level, 5, 73, 20);
        Game.entities[combatant.spriteIndex].drawSprite(g, frames[member], 0, 23, 35, true);
    }

    /** Refreshes current stat texts and the comparison values for the active equipment state. */
    private static void updateStatTexts(int state) {
        // Current values come from the gear equipped now, each with a trailing "*".
        currentStatTexts[0] = Game.getAttack(selected) + "*";
        currentStatTexts[1] = Game.getHitRate(selected) + "*";
        currentStatTexts[2] = Game.getDefense(selected) + "*";
        currentStatTexts[3] = Game.getEvasion(selected) + "*";
        // State 19 under the empty command previews the slot emptied; state 20 previews the
        // highlighted replacement; any other state blanks the preview texts and leaves statFlags
        // as they were.
        if (state == 19 && actionMenu.selected == 2)
        {
            computeStatDiff(selected, equipSlotMenu.selected, -1);
            return;
        }
        if (state == 20) {
            computeStatDiff(selected, equipSlotMenu.selected, candidateMenu.selected);
        } else {
            candidateStatTexts[0] = "";
            candidateStatTexts[1] = "";
            candidateStatTexts[2] = "";
            candidateStatTexts[3] = "";
        }
    }

    /** Refreshes equipment slot list bindings. */
    private static void fillEquipMenus(int state) {
        // The stat preview runs first, so in state 20 matches must already be set.
        updateStatTexts(state);
        byte[][] v = equipSlotMenu.cellTexts;
        Combatant member = Game.saveData.members[selected];
        v[0] = DataReader.loadString(0x15a + 2 * (member.weaponSlot + 0x07));
        v[1] = DataReader.loadString(0x15a + 2 * (member.headSlot + 0x30));
        v[2] = DataReader.loadString(0x15a + 2 * (member.bodySlot + 0x30));
        v[3] = DataReader.loadString(0x15a + 2 * (member.handSlot + 0x30));
        v[4] = DataReader.loadString(0x15a + 2 * (member.footSlot + 0x30));
        int[] t = equipSlotMenu.icons;
        // An empty slot gets no icon, though its name text is still loaded for the base id.
        t[0] = member.weaponSlot == 0 ? -1 : Game.itemTable[member.weaponSlot + 0x07][2];
        t[1] = member.headSlot == 0 ? -1 : Game.itemTable[member.headSlot + 0x30][2];
        t[2] = member.bodySlot == 0 ? -1 : Game.itemTable[member.bodySlot + 0x30][2];
        t[3] = member.handSlot == 0 ? -1 : Game.itemTable[member.handSlot + 0x30][2];
        t[4] = member.footSlot == 0 ? -1 : Game.itemTable[member.footSlot + 0x30][2];
        // Replacement names and icons follow the order of matches, so candidateMenu.selected
        // indexes matches directly.
        if (state == 20) {    //Candidate item list
            v = new byte[matches.length][];
            t = new int[matches.length];
            for (int i = 0; i < matches.length; i++) {
                int id = matches[i][0];
                int x = Game.itemTable[id][2];
                v[i] = DataReader.loadString(0x15a + (id << 1));
                t[i] = x != 0xFF ? x : -1;
            }
            candidateMenu.cellTexts = v;
            candidateMenu.icons = t;
        } else {
            // Outside state 20 the replacement list is emptied.
            candidateMenu.icons = null;
            candidateMenu.cellTexts = null;
        }
    }

    /**
     * Builds the top-level party menu.
     */
    private static void createMainMenu() {
        // setLayout(203) runs first, so the panel drawn with this menu has four rows of 48 pixels.
        setLayout(203);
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
        mainMenu.setStateIndex(0);
        // The menu fills the right column from x 214, above the location box that starts at y 88.
        mainMenu.setContent(214, 0, 106, 88, true, items, null);
        mainMenu.visibleRows = 0;
        mainMenu.layoutCells(true);
        mainMenu.focusable = true;
        mainMenu.centerContent(true, false);
    }

    /** Draws the scroll arrows when not all member rows fit. */
    private static void paintScrollArrows(Graphics g, boolean largeArrows) {
        if (visibleRows == 4) {
            return;
        }
        // Small arrows use frames 11 higher, 27 and 26 instead of 16 and 15; both sit at x 208, at
        // the top of the panel and 6 pixels above its bottom.
        int frameOffset = 0;
        if (!largeArrows) {
            frameOffset = 12 - 1;
        }
        Game.arrowSprite.draw(g, frameOffset + 16, 208, 0, 0, false);
        Game.arrowSprite.draw(g, frameOffset + 15, 208, 0 + panelHeight - 6, 0, false);
    }

    /**
     * Recalculates the party member list row layout for the given panel height.
     * 
     * @param visibleHeight visible
     */
    private static void setLayout(int visibleHeight) {
        // All four rows are kept when each would be taller than 48 pixels; otherwise as many
        // 48-pixel rows as fit are kept and stretched to fill. Example: 203 gives (203 - 10) / 4 =
        // 48, not over 48, so 193 / 48 = 4 rows of 48; 171 gives 40, so 161 / 48 = 3 rows of 53.
        panelHeight = visibleHeight;
        visibleRows = 4;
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
        // The window is first pulled back inside the four rows, then moved just enough to contain
        // cursor. Example: three visible rows, scrollOffset 0 and cursor 3 give scrollOffset 1.
        if (scrollOffset > 4 - visibleRows) {
            scrollOffset = 4 - visibleRows;
        }
        if (cursor < scrollOffset) {
            scrollOffset = cursor;
        }
        if (cursor > scrollOffset + (visibleRows - 1)) {
            scrollOffset = cursor - (visibleRows - 1);
        }
        // A moved window marks the screen dirty so the member rows are redrawn at their new
        // places.
        if (scrollOffset != prev) {
            dirty = true;
        }
    }

    /** Refreshes skill slot labels for the current skill page state. */
    private static void refreshSkillMenus(int state) {
        // Outside state 15 the whole grid is rebuilt, greyed only while header option 0 is chosen;
        // in state 15 only the chosen level row is copied into levelMenu and never greyed.
        if (state != 15) {
            fillSkillLabels(slotMenu, 0, 8, selected);
            markUnusableSkills(slotMenu, 0, 8, selected, skillMenu.selected == 0);
        } else {
            int level = slotMenu.getSelectedRow();
            fillSkillLabels(levelMenu, level, level + 1, selected);
            markUnusableSkills(levelMenu, level, level + 1, selected, false);
        }
    }

    /**
     * Repositions and resizes skill menus for full or level-targeting layout.
     * 
     * @param state target state (15=level selection)
     */
    private static void layoutSkillMenus(int state) {
        // Bounds and column counts are set first, then visibleRows and rowHeight are zeroed before
        // each layoutCells; state 15 lays out the level row and the confirmation instead of the
        // grid.
        skillMenu.setBounds(0, 0, 200, 30);
        skillMenu.columnCount = 2;
        if (state != 15) {
            slotMenu.setBounds(0, 66, 320, 105);
            (slotMenu).rowHeaderWidth = 40;
            slotMenu.columnCount = 3;
        } else {
            levelMenu.setBounds(0, 66, 320, 30);
            (levelMenu).rowHeaderWidth = 40;
            levelMenu.columnCount = 3;
            deleteConfirmMenu.setBounds(270, 96, 50, 50);
            deleteConfirmMenu.columnCount = 1;
        }
        skillMenu.columnCount = 2;
        (skillMenu).visibleRows = 0;
        (skillMenu).rowHeight = 0;
        skillMenu.layoutCells(true);
        if (state != 15) {
            (slotMenu).visibleRows = 0;
            (slotMenu).rowHeight = 0;
            slotMenu.layoutCells(true);
        } else {
            (levelMenu).visibleRows = 0;
            (levelMenu).rowHeight = 0;
            levelMenu.layoutCells(true);
            (deleteConfirmMenu).visibleRows = 0;
            (deleteConfirmMenu).rowHeight = 0;
            deleteConfirmMenu.layoutCells(true);
            deleteConfirmMenu.centerContent(true, true);
        }
    }

    /**
     * Rebuilds skill slot labels, names, and icons for a level range.
     * @param from first skill level row
     * @param to row after the last skill level row
     * @param member party member index
     */
    private static void fillSkillLabels(Menu m, int from, int to, int member) {
        // idx counts cells from 0 whatever from is, so a one-row range writes row header 0 and
        // cells 0 to 2. Each row header is "L" plus the level, uses and maximum, for example "L3
        // 2/5".
        int idx = 0;
        for (int i = from; i < to; i++) {
            m.rowHeaders[idx / 3] = DataReader.toBytes("L" + (i + 1) + " "
                    + Game.saveData.members[member].skillUses[i] + "/"
                    + Game.saveData.members[member].skillMaxUses[i]);
            for (int j = 0; j < 3; j++) {
                byte skill = Game.saveData.members[member].skills[i][j];
                // Skill names sit at 0x23F plus twice the id and descriptions at 0x240 plus twice
                // the id, which paint uses for the banner.
                m.cellTexts[idx] = DataReader.loadString(0x23f + (skill << 1));
                if (skill > 0 && skill < 0x21) {
                    m.icons[idx] = 13;
                } else if (skill >= 0x21) {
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
    private static void markUnusableSkills(Menu m, int from, int to, int member, boolean applyDisable) {
        int idx = 0;
        for (int i = from; i < to; i++) {
            // Writes the same row headers as fillSkillLabels for the same range.
            m.rowHeaders[idx / 3] = DataReader.toBytes("L" + (i + 1) + " "
                    + Game.saveData.members[member].skillUses[i] + "/"
                    + Game.saveData.members[member].skillMaxUses[i]);
            for (int j = 0; j < 3; j++) {
                byte skill = Game.saveData.members[member].skills[i][j];
                // With applyDisable, style 1 marks a cell whose level row has no uses left, whose
                // skill is 0x16 or 0x33 on map 0, or whose skillTable column 0 is 0x02; every
                // other cell gets style 0.
                if (applyDisable) {
                    if (Game.saveData.members[member].skillUses[i] == 0
                            || (Game.saveData.mapId == 0 && (skill == 0x16 || skill == 0x33))
                            || Game.skillTable[skill][0] == 0x02)
                    {
                        m.cellStyles[idx] = 1;
                        idx++;
                        continue;
                    }
                }
                m.cellStyles[idx] = 0;
                idx++;
            }
        }
    }

    /**
     * Computes per-stat before/after values for a candidate equipment.
     * 
     * @param slot equipment slot index
     * @param candidateIndex index into the candidate list, or -1 for an empty slot
     */
    private static void computeStatDiff(int member, int slot, int candidateIndex) {
        // candidateIndex is an index into matches; -1 evaluates the slot as empty, with value 0.
        int itemId = candidateIndex == -1 ? -1 : matches[candidateIndex][0];
        // The base values come from the gear equipped now; the With calls give the values with the
        // slot holding j instead.
        int baseAttack = Game.getAttack(member);
        int baseAccuracy = Game.getHitRate(member);
        int baseDefense = Game.getDefense(member);
        int baseEvasion = Game.getEvasion(member);
        int newAttack = baseAttack;
        int newAccuracy = baseAccuracy;
        int newDefense = baseDefense;
        int newEvasion = baseEvasion;
        int attackFlag = 0;
        int accuracyFlag = 0;
        int defenseFlag = 0;
        int evasionFlag = 0;
        if (slot == 0) //Weapon
        {
            // Example: attack 30 now and 26 with the replacement shows 26 with flag 3, while
            // accuracy left at 12 keeps flag 0.
            int j = itemId != -1 ? itemId - 0x07 : 0;
            newAttack = Game.getAttackWith(member, (byte) j);
            newAccuracy = Game.getHitRateWith(member, (byte) j);
            // Flag 3 marks a lower value, 2 a higher one and 0 no change. A weapon changes only
            // attack and accuracy; other slots change only defense and evasion.
            attackFlag = newAttack < baseAttack ? 3 : newAttack > baseAttack ? 2 : 0;
            accuracyFlag = newAccuracy < baseAccuracy ? 3 : newAccuracy > baseAccuracy ? 2 : 0;
        } else {
            int j = itemId != -1 ? itemId - 0x30 : 0;
            newDefense = Game.getDefenseWith(member, slot, (byte) j);
            newEvasion = Game.getEvasionWith(member, slot, (byte) j);
            defenseFlag = newDefense < baseDefense ? 3 : newDefense > baseDefense ? 2 : 0;
            evasionFlag = newEvasion < baseEvasion ? 3 : newEvasion > baseEvasion ? 2 : 0;
        }
        candidateStatTexts[0] = newAttack + "";
        statFlags[0] = attackFlag;
        candidateStatTexts[1] = newAccuracy + "";
        statFlags[1] = accuracyFlag;
        candidateStatTexts[2] = newDefense + "";
        statFlags[2] = defenseFlag;
        candidateStatTexts[3] = newEvasion + "";
        statFlags[3] = evasionFlag;
    }
}

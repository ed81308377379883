import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
    public static int frameTick = 0;
    public static int slideOffset;
    public static int slideDistance;
    public static int slidePhase;
    public static int selectedUnit;
    public static int[] unitFrames = new int[4];
    public static short[][] currentOptions;
    public static int actionTimer;
    public static int selectedSkill;
    public static int skillFlags;
    public static byte[] slotOrder = {46, 45, 48, 47};
    public static int panelHeight;
    public static int rowHeight;
    public static int scrollOffset = 0;
    public static int visibleRows = 4;
    public static int cursorRow = 0;
    public static Menu unitHeader;
    public static Menu actionMenu;
    public static Menu spellMenu;
    public static Menu itemMenu;
    public static Menu mainMenu2;
    public static Menu topMenu;
    public static Menu inventoryMenu;
    public static Menu equipMenu;
    public static Menu commandMenu;
    public static Menu targetMenu;
    public static Menu optionMenu;
    public static String[] statLabels = new String[4];
    public static String[] statValues = new String[4];
    public static int[] statColors = new int[4];
    public static int pendingState;
    public static int returnState;
    public static int actionDuration;
    public static int actionDir;
    public static int actionStep;
    public static boolean needsRedraw2;
    public static int textWidth2 = 0;

    static {
        int[] ids = {49, 50, 108, 109, 110, 104, 111};
        short[] values = {21, 77, 127};
    }

    public final void initGame() {
        currentPage = -1;
        pendingPage = 0;
        needsRedraw = true;
        createMainMenu();
        layoutButtons(0);
    }

    public final void releaseMenus() {
        unitHeader = null;
        actionMenu = null;
        spellMenu = null;
        itemMenu = null;
        mainMenu2 = null;
        topMenu = null;
        inventoryMenu = null;
        equipMenu = null;
        commandMenu = null;
        targetMenu = null;
        optionMenu = null;
        for (int i = 0; i < 4; ++i) {
            statLabels[i] = null;
            statValues[i] = null;
        }
    }

    private static void updateUnitFrames(boolean needRedraw) {
        for (int i = 0; i < 4; i++) {
            int current = unitFrames[i];
            if ((playerData.party[i].status & 4) != 0) {
                unitFrames[i] = 31;
            } else if ((playerData.party[i].status & 2) != 0) {
                unitFrames[i] = 42;
            } else if ((playerData.party[i].status & 1) != 0) {
                unitFrames[i] = 32;
            } else if (playerData.party[i].hp <= playerData.party[i].maxHp / 10) {
                unitFrames[i] = 31;
            } else {
                unitFrames[i] = 30;
            }
            if (current != unitFrames[i] && needRedraw) {
                needsRedraw2 = true;
            }
        }
    }

    // Shell sort of the inventory by item id; empty slots are moved to the end.
    private static void sortSlots() {
        int h = 1;
        for (int i = 0; i < playerData.inventory.length; i++) {
            if (playerData.inventory[i][1] == 0) {
                playerData.inventory[i][0] = 255;
            }
        }
        for (; h <= playerData.inventory.length / 3; h = h * 3 + 1) {
        }
        for (; h > 0; h = (h - 1) / 3) {
            for (int i = h; i < playerData.inventory.length; i++) {
                short[] slot = playerData.inventory[i];
                int k = i;
                while (k > h - 1 && playerData.inventory[k - h][0] >= slot[0]) {
                    playerData.inventory[k] = playerData.inventory[k - h];
                    k -= h;
                }
                playerData.inventory[k] = slot;
            }
        }
        for (int i = 0; i < playerData.inventory.length; i++) {
            if (playerData.inventory[i][0] == 255) {
                playerData.inventory[i][0] = 0;
            }
        }
    }

    private static boolean canApplySkill(int i, int unit) {
        switch (textLines[i][4]) {
            case 0: {
                return true;
            }
            case 15:
            case 7: {
                if (textLines[i][1] == 16) {
                    if (playerData.party[unit].hp == playerData.party[unit].maxHp) return false;
                    if ((playerData.party[unit].status & 3) != 0) return false;
                    return true;
                }
                boolean bl = false;
                for (int k = 0; k < 4; ++k) {
                    if (playerData.party[k].hp == playerData.party[k].maxHp) continue;
                    if ((playerData.party[k].status & 3) != 0) continue;
                    bl = true;
                }
                return bl;
            }
            case 8: {
                if ((playerData.party[unit].status & textLines[i][2]) != 0) return true;
            }
        }
        return false;
    }

    private static void applySkill(int skill, int unit) {
        switch (textLines[skill][4]) {
            case 7: {
                char range = textLines[skill][2];
                int k = range + (Screen.random.nextInt() >>> 1) % range;
                if (textLines[skill][1] == 16) {
                    if ((playerData.party[unit].status & 3) != 0) return;
                    playerData.party[unit].hp += k;
                    if (playerData.party[unit].hp >= playerData.party[unit].maxHp) {
                        playerData.party[unit].hp = playerData.party[unit].maxHp;
                    }
                    return;
                }
                int j = 0;
                while (j < 4) {
                    if ((playerData.party[j].status & 3) == 0) {
                        playerData.party[j].hp += k;
                        if (playerData.party[j].hp >= playerData.party[j].maxHp) {
                            playerData.party[j].hp = playerData.party[j].maxHp;
                        }
                    }
                    ++j;
                }
                return;
            }
            case 8: {
                int k = 255 - textLines[skill][2];
                playerData.party[unit].status &= k;
                if (skill == 18) {
                    playerData.party[unit].hp = 1;
                }
                if (skill != 29) return;
                playerData.party[unit].hp = playerData.party[unit].maxHp;
                return;
            }
            case 15: {
                if ((playerData.party[unit].status & 3) != 0) return;
                playerData.party[unit].hp = playerData.party[unit].maxHp;
                playerData.party[unit].status &= 3;
                return;
            }
        }
    }

    private static void setSkillSlot(int i, int which, short v) {
        boolean flag = false;
        switch (which) {
            case 0: {
                if (playerData.party[i].weapon == 0) {
                    flag = true;
                }
                for (int k = 0; k < playerData.inventory.length; ++k) {
                    if (playerData.inventory[k][0] == playerData.party[i].weapon + 7) {
                        playerData.inventory[k][1] = (short)(playerData.inventory[k][1] + 1);
                        flag = true;
                    }
                    if (playerData.inventory[k][0] != v) continue;
                    playerData.inventory[k][1] = (short)(playerData.inventory[k][1] - 1);
                    if (playerData.inventory[k][1] != 0) continue;
                    playerData.inventory[k][0] = 0;
                }
                if (!flag) {
                    int j = 0;
                    while (j < playerData.inventory.length) {
                        if (playerData.inventory[j][1] == 0) {
                            playerData.inventory[j][1] = (short)(playerData.inventory[j][1] + 1);
                            playerData.inventory[j][0] = (short)(playerData.party[i].weapon + 7);
                            break;
                        }
                        ++j;
                    }
                }
                playerData.party[i].weapon = (byte)(v - 7);
                return;
            }
            case 1: {
                if (playerData.party[i].shield == 0) {
                    flag = true;
                }
                for (int k = 0; k < playerData.inventory.length; ++k) {
                    if (playerData.inventory[k][0] == playerData.party[i].shield + 48) {
                        playerData.inventory[k][1] = (short)(playerData.inventory[k][1] + 1);
                        flag = true;
                    }
                    if (playerData.inventory[k][0] != v) continue;
                    playerData.inventory[k][1] = (short)(playerData.inventory[k][1] - 1);
                    if (playerData.inventory[k][1] != 0) continue;
                    playerData.inventory[k][0] = 0;
                }
                if (!flag) {
                    int j = 0;
                    while (j < playerData.inventory.length) {
                        if (playerData.inventory[j][1] == 0) {
                            playerData.inventory[j][1] = (short)(playerData.inventory[j][1] + 1);
                            playerData.inventory[j][0] = (short)(playerData.party[i].shield + 48);
                            break;
                        }
                        ++j;
                    }
                }
                playerData.party[i].shield = (byte)(v - 48);
                return;
            }
            case 2: {
                if (playerData.party[i].helmet == 0) {
                    flag = true;
                }
                for (int k = 0; k < playerData.inventory.length; ++k) {
                    if (playerData.inventory[k][0] == playerData.party[i].helmet + 48) {
                        playerData.inventory[k][1] = (short)(playerData.inventory[k][1] + 1);
                        flag = true;
                    }
                    if (playerData.inventory[k][0] != v) continue;
                    playerData.inventory[k][1] = (short)(playerData.inventory[k][1] - 1);
                    if (playerData.inventory[k][1] != 0) continue;
                    playerData.inventory[k][0] = 0;
                }
                if (!flag) {
                    int j = 0;
                    while (j < playerData.inventory.length) {
                        if (playerData.inventory[j][1] == 0) {
                            playerData.inventory[j][1] = (short)(playerData.inventory[j][1] + 1);
                            playerData.inventory[j][0] = (short)(playerData.party[i].helmet + 48);
                            break;
                        }
                        ++j;
                    }
                }
                playerData.party[i].helmet = (byte)(v - 48);
                return;
            }
            case 3: {
                if (playerData.party[i].armor == 0) {
                    flag = true;
                }
                for (int k = 0; k < playerData.inventory.length; ++k) {
                    if (playerData.inventory[k][0] == playerData.party[i].armor + 48) {
                        playerData.inventory[k][1] = (short)(playerData.inventory[k][1] + 1);
                        flag = true;
                    }
                    if (playerData.inventory[k][0] != v) continue;
                    playerData.inventory[k][1] = (short)(playerData.inventory[k][1] - 1);
                    if (playerData.inventory[k][1] != 0) continue;
                    playerData.inventory[k][0] = 0;
                }
                if (!flag) {
                    int j = 0;
                    while (j < playerData.inventory.length) {
                        if (playerData.inventory[j][1] == 0) {
                            playerData.inventory[j][1] = (short)(playerData.inventory[j][1] + 1);
                            playerData.inventory[j][0] = (short)(playerData.party[i].armor + 48);
                            break;
                        }
                        ++j;
                    }
                }
                playerData.party[i].armor = (byte)(v - 48);
                return;
            }
            case 4: {
                if (playerData.party[i].accessory == 0) {
                    flag = true;
                }
                for (int k = 0; k < playerData.inventory.length; ++k) {
                    if (playerData.inventory[k][0] == playerData.party[i].accessory + 48) {
                        playerData.inventory[k][1] = (short)(playerData.inventory[k][1] + 1);
                        flag = true;
                    }
                    if (playerData.inventory[k][0] != v) continue;
                    playerData.inventory[k][1] = (short)(playerData.inventory[k][1] - 1);
                    if (playerData.inventory[k][1] != 0) continue;
                    playerData.inventory[k][0] = 0;
                }
                if (!flag) {
                    int j = 0;
                    while (j < playerData.inventory.length) {
                        if (playerData.inventory[j][1] == 0) {
                            playerData.inventory[j][1] = (short)(playerData.inventory[j][1] + 1);
                            playerData.inventory[j][0] = (short)(playerData.party[i].accessory + 48);
                            break;
                        }
                        ++j;
                    }
                }
                playerData.party[i].accessory = (byte)(v - 48);
                return;
            }
        }
    }

    private static void autoEquip(int unit) {
        int[] array = new int[2];
        short[][] items;
        if ((items = findSlotOptions(unit, 0)) != null) {
            int i = 0;
            while (i < items.length) {
                if (getAttackStat(unit) < computeAttackStat(unit, (byte)(items[i][0] - 7))) {
                    setSkillSlot(unit, 0, items[i][0]);
                }
                ++i;
            }
        }
        if ((playerData.party[unit].job == 8 || playerData.party[unit].job == 2) && playerData.party[unit].level * 2 >= getAttackStat(unit)) {
            setSkillSlot(unit, 0, (short)128);
            clearSlot(0, unit);
        }
        for (int which = 1; which <= 4; ++which) {
            if ((items = findSlotOptions(unit, which)) == null) continue;
            for (int i = 0; i < items.length; ++i) {
                array[0] = getPhysicalAttack(unit);
                array[1] = computePhysicalAttack(unit, which, (byte)(items[i][0] - 48));
                if (array[0] >= array[1] && (array[0] != array[1] || getTotalDefense(unit) >= computeTotalDefense(unit, which, (byte)(items[i][0] - 48)))) continue;
                setSkillSlot(unit, which, items[i][0]);
            }
        }
        if ((playerData.party[unit].job != 8 && playerData.party[unit].job != 2 || playerData.party[unit].level < getPhysicalAttack(unit))) return;
        setSkillSlot(unit, 1, (short)128);
        clearSlot(1, unit);
        setSkillSlot(unit, 2, (short)128);
        clearSlot(2, unit);
        setSkillSlot(unit, 3, (short)128);
        clearSlot(3, unit);
        setSkillSlot(unit, 4, (short)128);
        clearSlot(4, unit);
    }

    private static void clearSlot(int which, int unit) {
        switch (which) {
            case 0: {
                playerData.party[unit].weapon = 0;
                return;
            }
            case 1: {
                playerData.party[unit].shield = 0;
                return;
            }
            case 2: {
                playerData.party[unit].helmet = 0;
                return;
            }
            case 3: {
                playerData.party[unit].armor = 0;
                return;
            }
            case 4: {
                playerData.party[unit].accessory = 0;
                return;
            }
        }
    }

    private static short[][] findSlotOptions(int unit, int which) {
        int kind = 0;
        int[] arrn = new int[40];
        int lo = 0;
        int hi = 0;
        switch (which) {
            case 0: {
                lo = 8;
                hi = 47;
                break;
            }
            case 1: {
                lo = 65;
                hi = 73;
                break;
            }
            case 2: {
                lo = 74;
                hi = 80;
                break;
            }
            case 3: {
                lo = 49;
                hi = 64;
                break;
            }
            case 4: {
                lo = 81;
                hi = 88;
                break;
            }
        }
        for (int id = 0; id < playerData.inventory.length; ++id) {
            if (playerData.inventory[id][0] < lo || playerData.inventory[id][0] > hi || (which == 0 ? (tileFlags[playerData.inventory[id][0] - 7][2] & playerData.party[unit].equipMask()) == 0 : (terrainStats[playerData.inventory[id][0] - 48][0] & playerData.party[unit].equipMask()) == 0)) continue;
            arrn[kind] = id;
            ++kind;
        }
        if (kind == 0) {
            return null;
        }
        short[][] arrs = new short[kind][2];
        int k = 0;
        while (k < arrs.length) {
            arrs[k] = playerData.inventory[arrn[k]];
            ++k;
        }
        return arrs;
    }

    public final int getScreenId() {
        int choice;
        if (musicPaused) {
            refreshLayout();
            needsRedraw2 = true;
        }
        if (leftArrowEnabled && Display.tickCount % 10 == 0 && !isMenuActionActive(0, 11)) {
            handleMenuAction(0, 11);
        }
        if (repaintPending) {
            needsRedraw2 = true;
        }
        updateHotspotSelection(false);
        switch (currentPage) {
            case 5:
            case 10:
            case 16:
            case 22: {
                if (hotspotCount > 0) {
                    if (Display.inputMode == 0) {
                        hotspotSelected = menuRowSizes[0];
                        break;
                    }
                    if (hotspotSelected >= 0 && hotspotSelected <= 3) {
                        menuRowSizes[0] = hotspotTimers[hotspotSelected];
                    }
                }
                break;
            }
            case 6: {
                syncSelection();
                break;
            }
        }
        ++frameTick;
        if (frameTick >= 100) {
            frameTick = 0;
        }
        updateUnitFrames(true);
        switch (currentPage) {
            case 0: {
                choice = mainMenu2.poll();
                if (choice == -2) {
                    disableMenuItems(1);
                    handleMenuAction(1, 8);
                    pendingPage = 9;
                    break;
                }
                if (choice != -1) {
                    handleMenuAction(1, 1);
                    handleMainMenu(choice);
                }
                break;
            }
            case 1: {
                switch (inventoryMenu.poll()) {
                    case -1: {
                        break;
                    }
                    case -2: {
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        if (selectedSlot != -1) {
                            selectedSlot = -1;
                            inventoryMenu.marked = -1;
                            break;
                        }
                        pendingPage = 12;
                        needsRedraw = true;
                        break;
                    }
                    default: {
                        handleMenuAction(1, 1);
                        if (selectedSlot != -1) {
                            short v = playerData.inventory[selectedSlot][0];
                            if (selectedSlot == inventoryMenu.selected) {
                                if (v >= 1 && v <= 6) {
                                    if (v == 1) {
                                        selectedSkill = 91;
                                    } else if (v == 2) {
                                        selectedSkill = 92;
                                    } else if (v == 3) {
                                        selectedSkill = 93;
                                    } else {
                                        needsRedraw = true;
                                        if (playerData.transport != 0 && playerData.transport != 2) {
                                            handleMenuAction(1, 2);
                                            break;
                                        }
                                        if (playerData.mapId != 0) {
                                            handleMenuAction(1, 2);
                                            break;
                                        }
                                        if (v == 4) {
                                            removeItem(4, 1);
                                            handleMenuAction(1, 1);
                                            return 5;
                                        }
                                        if (v == 5) {
                                            removeItem(5, 1);
                                            handleMenuAction(1, 1);
                                            return 6;
                                        }
                                        if (v == 6) {
                                            removeItem(6, 1);
                                            handleMenuAction(1, 1);
                                            return 7;
                                        }
                                    }
                                    pendingPage = 22;
                                } else if (v != 0) {
                                    pendingPage = 13;
                                } else {
                                    handleMenuAction(1, 2);
                                }
                            } else {
                                short[] slot = playerData.inventory[inventoryMenu.selected];
                                playerData.inventory[inventoryMenu.selected] = playerData.inventory[selectedSlot];
                                playerData.inventory[selectedSlot] = slot;
                                byte[] name = inventoryMenu.items[inventoryMenu.selected];
                                inventoryMenu.items[inventoryMenu.selected] = inventoryMenu.items[selectedSlot];
                                inventoryMenu.items[selectedSlot] = name;
                                byte[] count = inventoryMenu.counts[inventoryMenu.selected];
                                inventoryMenu.counts[inventoryMenu.selected] = inventoryMenu.counts[selectedSlot];
                                inventoryMenu.counts[selectedSlot] = count;
                                int icon = inventoryMenu.icons[inventoryMenu.selected];
                                inventoryMenu.icons[inventoryMenu.selected] = inventoryMenu.icons[selectedSlot];
                                inventoryMenu.icons[selectedSlot] = icon;
                                inventoryMenu.marked = -1;
                                selectedSlot = -1;
                            }
                            needsRedraw = true;
                            break;
                        }
                        selectedSlot = inventoryMenu.selected;
                        inventoryMenu.marked = selectedSlot;
                    }
                }
                break;
            }
            case 2: {
                if (Display.keyPressed(2L, 16777216L)) {
                    handleMenuAction(1, 0);
                    if (--selectedUnit < 0) {
                        selectedUnit = 3;
                    }
                    do {
                        if ((playerData.party[selectedUnit].status & 3) == 0) {
                            refreshPanels(currentPage);
                            layoutAll(currentPage);
                            needsRedraw = true;
                            break;
                        }
                        if (--selectedUnit < 0) {
                            selectedUnit = 3;
                        }
                    } while (true);
                    break;
                }
                if (Display.keyPressed(8L, 549755813888L)) {
                    handleMenuAction(1, 0);
                    if (++selectedUnit > 3) {
                        selectedUnit = 0;
                    }
                    do {
                        if ((playerData.party[selectedUnit].status & 3) == 0) {
                            refreshPanels(currentPage);
                            layoutAll(currentPage);
                            needsRedraw = true;
                            break;
                        }
                        if (++selectedUnit > 3) {
                            selectedUnit = 0;
                        }
                    } while (true);
                    break;
                }
                switch (actionMenu.poll()) {
                    case -1: {
                        break;
                    }
                    case -2: {
                        if (optionFlags[2] == 0) {
                            actionMenu.select(0);
                        }
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        pendingPage = 14;
                        break;
                    }
                    default: {
                        int row = actionMenu.row();
                        selectedSpell = playerData.party[selectedUnit].spells[row][actionMenu.column()];
                        if (unitHeader.selected == 0) {
                            if (textLines[selectedSpell][0] != 2 && playerData.party[selectedUnit].mp[row] != 0 && selectedSpell != 0 && (playerData.mapId != 0 || selectedSpell != 22 && selectedSpell != 51)) {
                                handleMenuAction(1, 1);
                                if (selectedSpell == 22) {
                                    playerData.party[selectedUnit].mp[row]--;
                                    return 3;
                                }
                                if (selectedSpell == 51) {
                                    playerData.party[selectedUnit].mp[row]--;
                                    return 2;
                                }
                                pendingPage = 16;
                                break;
                            }
                        } else if (selectedSpell != 0) {
                            handleMenuAction(1, 1);
                            pendingPage = 15;
                            break;
                        }
                        disableMenuItems(1);
                        handleMenuAction(1, 2);
                    }
                }
                break;
            }
            case 3: {
                if (Display.keyPressed(2L, 16777216L)) {
                    handleMenuAction(1, 0);
                    if (--selectedUnit < 0) {
                        selectedUnit = 3;
                    }
                    refreshStats(currentPage);
                    needsRedraw = true;
                    break;
                }
                if (Display.keyPressed(8L, 549755813888L)) {
                    handleMenuAction(1, 0);
                    if (++selectedUnit > 3) {
                        selectedUnit = 0;
                    }
                    refreshStats(currentPage);
                    needsRedraw = true;
                    break;
                }
                switch (commandMenu.poll()) {
                    case -1: {
                        break;
                    }
                    case -2: {
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        pendingPage = 10;
                        needsRedraw = true;
                        break;
                    }
                    default: {
                        handleMenuAction(1, 1);
                        if (commandMenu.selected == 1) {
                            autoEquip(selectedUnit);
                            autoEquip(selectedUnit);
                            needsRedraw = true;
                            refreshStats(currentPage);
                            break;
                        }
                        pendingPage = 19;
                    }
                }
                break;
            }
            case 4: {
                if (Display.keyPressed(8192L, 8192L)) {
                    disableMenuItems(1);
                    handleMenuAction(1, 8);
                    needsRedraw = true;
                    pendingPage = 10;
                    break;
                }
                if (Display.keyPressed(2L, 16777216L)) {
                    handleMenuAction(1, 0);
                    if (--selectedUnit < 0) {
                        selectedUnit = 3;
                    }
                    needsRedraw = true;
                    break;
                }
                if (!Display.keyPressed(8L, 549755813888L)) break;
                handleMenuAction(1, 0);
                if (++selectedUnit > 3) {
                    selectedUnit = 0;
                }
                needsRedraw = true;
                break;
            }
            case 5: {
                if (Display.keyPressed(8192L, 8192L)) {
                    disableMenuItems(1);
                    handleMenuAction(1, 8);
                    pendingPage = 10;
                } else if (Display.keyPressed(33574912L, 33574912L)) {
                    if ((playerData.party[menuRowSizes[0]].status & 3) == 0 && selectedUnit != menuRowSizes[0]) {
                        handleMenuAction(1, 1);
                        slideOffset = 0;
                        slideDistance = 0;
                        slidePhase = 0;
                        pendingPage = 11;
                        break;
                    }
                    disableMenuItems(1);
                    handleMenuAction(1, 2);
                    break;
                } else if (Display.keyPressed(137439084544L, 137439084544L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] > 0) {
                        menuRowSizes[0]--;
                    } else {
                        menuRowSizes[0] = 3;
                    }
                } else if (Display.keyPressed(4456448L, 4456448L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] < 3) {
                        menuRowSizes[0]++;
                    } else {
                        menuRowSizes[0] = 0;
                    }
                }
                cursorRow = menuRowSizes[0];
                clampScroll();
                break;
            }
            case 6: {
                if (Display.keyPressed(8192L, 8192L)) {
                    handleMenuAction(1, 8);
                    closeMenuList();
                    pendingPage = 0;
                    break;
                }
                updateMenuList();
                break;
            }
            case 7: {
                if (mainMenu == null) {
                    initDialogMenu();
                }
                drawDialogMenu();
                pendingPage = 27;
            }
            case 27: {
                choice = mainMenu.poll();
                if (choice >= 0) {
                    handleMenuAction(1, 1);
                    setMenuPage(choice);
                    pendingPage = 28;
                }
                if (choice != -2) break;
                handleMenuAction(1, 8);
                pendingPage = 0;
                break;
            }
            case 8: {
                initGameMenu();
                inDialog = true;
                compactLayout = false;
                enqueueParty(playerData, -1, false);
                setTitleImage(Display.getText(104));
                enqueueMessage(Display.getText(105), false);
                layoutDialogMenu();
                setSelectedIndex(0);
                menuPage = 1;
                dialogMenu.selected = 1;
                pendingPage = 25;
                break;
            }
            case 9: {
                disableMenuItems(0);
                pendingPage = 0;
                return 1;
            }
            case 10: {
                if (Display.keyPressed(8192L, 8192L)) {
                    disableMenuItems(1);
                    handleMenuAction(1, 8);
                    pendingPage = 0;
                } else if (Display.keyPressed(33574912L, 33574912L)) {
                    if ((playerData.party[menuRowSizes[0]].status & 3) != 0 && pendingState != 4 && pendingState != 19) {
                        disableMenuItems(1);
                        handleMenuAction(1, 2);
                        break;
                    }
                    handleMenuAction(1, 1);
                    selectedUnit = menuRowSizes[0];
                    pendingPage = pendingState;
                    switch (pendingPage) {
                        case 2: {
                            pendingPage = 14;
                            break;
                        }
                        case 19: {
                            pendingPage = 3;
                            break;
                        }
                    }
                    break;
                } else if (Display.keyPressed(137439084544L, 137439084544L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] > 0) {
                        menuRowSizes[0]--;
                    } else {
                        menuRowSizes[0] = 3;
                    }
                } else if (Display.keyPressed(4456448L, 4456448L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] < 3) {
                        menuRowSizes[0]++;
                    } else {
                        menuRowSizes[0] = 0;
                    }
                }
                cursorRow = menuRowSizes[0];
                clampScroll();
                break;
            }
            case 11: {
                if (visibleRows != 4 && slidePhase != 4) {
                    slidePhase = 3;
                    slideOffset = 0;
                    slideDistance = 0;
                }
                switch (slidePhase) {
                    case 0: {
                        slideOffset += 12;
                        if (slideOffset < 12) break;
                        slideOffset = 12;
                        slidePhase = 1;
                        break;
                    }
                    case 1: {
                        slideDistance += 12;
                        if (slideDistance < Math.abs(menuRowSizes[0] - selectedUnit) * rowHeight) break;
                        slideDistance = Math.abs(menuRowSizes[0] - selectedUnit) * rowHeight;
                        slidePhase = 2;
                        break;
                    }
                    case 2: {
                        slideOffset -= 12;
                        if (slideOffset > 0) break;
                        slideOffset = 0;
                        slidePhase = 3;
                        break;
                    }
                    case 3: {
                        slidePhase = 4;
                        Unit temp = playerData.party[menuRowSizes[0]];
                        playerData.party[menuRowSizes[0]] = playerData.party[selectedUnit];
                        playerData.party[selectedUnit] = temp;
                        updateUnitFrames(false);
                        paintDefault(Display.offscreenGraphics);
                        break;
                    }
                    case 4: {
                        pendingPage = 10;
                    }
                }
                break;
            }
            case 12: {
                handleDialogResult(topMenu.poll());
                break;
            }
            case 13: {
                if (!Display.keyPressed(8192L, 8192L)) break;
                disableMenuItems(1);
                handleMenuAction(1, 8);
                pendingPage = 1;
                break;
            }
            case 14: {
                if (Display.keyPressed(2L, 16777216L)) {
                    handleMenuAction(1, 0);
                    if (--selectedUnit < 0) {
                        selectedUnit = 3;
                    }
                    do {
                        if ((playerData.party[selectedUnit].status & 3) == 0) {
                            refreshPanels(currentPage);
                            layoutAll(currentPage);
                            needsRedraw = true;
                            break;
                        }
                        if (--selectedUnit < 0) {
                            selectedUnit = 3;
                        }
                    } while (true);
                    break;
                }
                if (Display.keyPressed(8L, 549755813888L)) {
                    handleMenuAction(1, 0);
                    if (++selectedUnit > 3) {
                        selectedUnit = 0;
                    }
                    do {
                        if ((playerData.party[selectedUnit].status & 3) == 0) {
                            refreshPanels(currentPage);
                            layoutAll(currentPage);
                            needsRedraw = true;
                            break;
                        }
                        if (++selectedUnit > 3) {
                            selectedUnit = 0;
                        }
                    } while (true);
                    break;
                }
                switch (unitHeader.poll()) {
                    case -1: {
                        if (!unitHeader.moved) break;
                        unitHeader.storeSelection(menuRowSizes);
                        break;
                    }
                    case -2: {
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        pendingPage = 10;
                        needsRedraw = true;
                        break;
                    }
                    default: {
                        unitHeader.storeSelection(menuRowSizes);
                        handleMenuAction(1, 1);
                        pendingPage = 2;
                    }
                }
                break;
            }
            case 15: {
                switch (itemMenu.poll()) {
                    case -1: {
                        if (!itemMenu.moved) break;
                        itemMenu.storeSelection(menuRowSizes);
                        break;
                    }
                    case -2: {
                        break;
                    }
                    default: {
                        handleMenuAction(1, 1);
                        if (itemMenu.selected == 0) {
                            playerData.party[selectedUnit].spells[actionMenu.row()][actionMenu.column()] = 0;
                        }
                        pendingPage = 2;
                    }
                }
                break;
            }
            case 16: {
                if (Display.keyPressed(8192L, 8192L)) {
                    disableMenuItems(1);
                    handleMenuAction(1, 8);
                    pendingPage = 2;
                } else if (Display.keyPressed(33574912L, 33574912L)) {
                    if (canApplySkill(selectedSpell, menuRowSizes[0])) {
                        playerData.party[selectedUnit].mp[actionMenu.row()]--;
                        paintState(Display.offscreenGraphics);
                        pendingPage = 26;
                        returnState = 17;
                        actionDuration = textLines[selectedSpell][5];
                        actionDir = -1;
                        actionStep = 0;
                        if (selectedSpell == 21) {
                            actionDir = 1;
                        }
                    } else {
                        disableMenuItems(1);
                        handleMenuAction(1, 2);
                    }
                } else if (Display.keyPressed(137439084544L, 137439084544L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] > 0) {
                        menuRowSizes[0]--;
                    } else {
                        menuRowSizes[0] = 3;
                    }
                } else if (Display.keyPressed(4456448L, 4456448L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] < 3) {
                        menuRowSizes[0]++;
                    } else {
                        menuRowSizes[0] = 0;
                    }
                }
                cursorRow = menuRowSizes[0];
                clampScroll();
                break;
            }
            case 17: {
                ++actionTimer;
                if (!effectAnim.isFinished(textLines[selectedSpell][6], actionTimer)) break;
                pendingPage = 18;
                break;
            }
            case 18: {
                applySkill(selectedSpell, menuRowSizes[0]);
                if (playerData.party[selectedUnit].mp[actionMenu.row()] != 0) {
                    pendingPage = 16;
                    break;
                }
                pendingPage = 2;
                break;
            }
            case 19: {
                if (Display.keyPressed(2L, 16777216L)) {
                    handleMenuAction(1, 0);
                    if (--selectedUnit < 0) {
                        selectedUnit = 3;
                    }
                    do {
                        if ((playerData.party[selectedUnit].status & 3) == 0) {
                            refreshStats(currentPage);
                            needsRedraw = true;
                            break;
                        }
                        if (--selectedUnit < 0) {
                            selectedUnit = 3;
                        }
                    } while (true);
                    break;
                }
                if (Display.keyPressed(8L, 549755813888L)) {
                    handleMenuAction(1, 0);
                    if (++selectedUnit > 3) {
                        selectedUnit = 0;
                    }
                    do {
                        if ((playerData.party[selectedUnit].status & 3) == 0) {
                            refreshStats(currentPage);
                            needsRedraw = true;
                            break;
                        }
                        if (++selectedUnit > 3) {
                            selectedUnit = 0;
                        }
                    } while (true);
                    break;
                }
                switch (targetMenu.poll()) {
                    case -1: {
                        if (commandMenu.selected != 2 || !targetMenu.moved) break;
                        refreshStatsTarget(currentPage);
                        break;
                    }
                    case -2: {
                        targetMenu.select(0);
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        pendingPage = 3;
                        break;
                    }
                    default: {
                        if (commandMenu.selected == 0) {
                            currentOptions = findSlotOptions(selectedUnit, targetMenu.selected);
                            if (currentOptions == null) {
                                disableMenuItems(1);
                                handleMenuAction(1, 2);
                                break;
                            }
                            handleMenuAction(1, 1);
                            pendingPage = 20;
                            optionMenu.selected = 0;
                            break;
                        }
                        if (commandMenu.selected != 2) break;
                        boolean emptySlot = false;
                        needsRedraw = true;
                        switch (targetMenu.selected) {
                            case 0: {
                                if (playerData.party[selectedUnit].weapon == 0) {
                                    emptySlot = true;
                                }
                                break;
                            }
                            case 1: {
                                if (playerData.party[selectedUnit].shield == 0) {
                                    emptySlot = true;
                                }
                                break;
                            }
                            case 2: {
                                if (playerData.party[selectedUnit].helmet == 0) {
                                    emptySlot = true;
                                }
                                break;
                            }
                            case 3: {
                                if (playerData.party[selectedUnit].armor == 0) {
                                    emptySlot = true;
                                }
                                break;
                            }
                            case 4: {
                                if (playerData.party[selectedUnit].accessory == 0) {
                                    emptySlot = true;
                                }
                                break;
                            }
                        }
                        if (!emptySlot) {
                            handleMenuAction(1, 1);
                            setSkillSlot(selectedUnit, targetMenu.selected, (short)128);
                            clearSlot(targetMenu.selected, selectedUnit);
                            refreshStats(currentPage);
                            break;
                        }
                        handleMenuAction(1, 2);
                    }
                }
                break;
            }
            case 20: {
                switch (optionMenu.poll()) {
                    case -1: {
                        if (!optionMenu.moved) break;
                        refreshStatsTarget(currentPage);
                        break;
                    }
                    case -2: {
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        pendingPage = 19;
                        break;
                    }
                    default: {
                        handleMenuAction(1, 1);
                        setSkillSlot(selectedUnit, targetMenu.selected, currentOptions[optionMenu.selected][0]);
                        pendingPage = 19;
                    }
                }
                break;
            }
            case 21: {
                switch (equipMenu.poll()) {
                    case -1: {
                        needsRedraw = true;
                        break;
                    }
                    case -2: {
                        disableMenuItems(1);
                        handleMenuAction(1, 8);
                        if (selectedSlot != -1) {
                            selectedSlot = -1;
                            equipMenu.marked = -1;
                            needsRedraw = true;
                            break;
                        }
                        pendingPage = 12;
                        break;
                    }
                    default: {
                        handleMenuAction(1, 1);
                        if (selectedSlot != -1) {
                            if (selectedSlot == equipMenu.selected) {
                                if (playerData.keyItems[equipMenu.selected] == 99) {
                                    if (playerData.mapId == 3 && (playerData.mapPos[0] == 19 && playerData.mapPos[1] == 21 || playerData.mapPos[0] == 19 && playerData.mapPos[1] == 19 || playerData.mapPos[0] == 18 && playerData.mapPos[1] == 20 || playerData.mapPos[0] == 20 && playerData.mapPos[1] == 20) && !playerData.flags[40]) {
                                        playerData.flags[40] = true;
                                        pendingPage = 9;
                                    } else {
                                        disableMenuItems(1);
                                        handleMenuAction(1, 2);
                                    }
                                } else if (playerData.keyItems[equipMenu.selected] == 104) {
                                    if (!playerData.flags[41]) {
                                        pendingPage = 9;
                                        playerData.flags[41] = true;
                                    } else {
                                        disableMenuItems(1);
                                        handleMenuAction(1, 2);
                                    }
                                } else if (playerData.keyItems[equipMenu.selected] == 90) {
                                    if (playerData.mapId == 21 && playerData.mapPos[0] == 21 && playerData.mapPos[1] == 18 && !playerData.flags[42]) {
                                        playerData.flags[42] = true;
                                        pendingPage = 9;
                                    } else {
                                        disableMenuItems(1);
                                        handleMenuAction(1, 2);
                                    }
                                } else if (playerData.keyItems[equipMenu.selected] == 100) {
                                    if (playerData.mapId == 0 && playerData.worldPos[0] >= 214 && playerData.worldPos[0] <= 224 && playerData.worldPos[1] >= 228 && playerData.worldPos[1] <= 235 && !playerData.flags[44]) {
                                        playerData.flags[44] = true;
                                        pendingPage = 9;
                                    } else {
                                        disableMenuItems(1);
                                        handleMenuAction(1, 2);
                                    }
                                } else {
                                    disableMenuItems(1);
                                    handleMenuAction(1, 2);
                                }
                                needsRedraw = true;
                                break;
                            }
                            short t1 = playerData.keyItems[equipMenu.selected];
                            playerData.keyItems[equipMenu.selected] = playerData.keyItems[equipMenu.marked];
                            playerData.keyItems[equipMenu.marked] = t1;
                            byte[] t1a = equipMenu.items[equipMenu.selected];
                            equipMenu.items[equipMenu.selected] = equipMenu.items[equipMenu.marked];
                            equipMenu.items[equipMenu.marked] = t1a;
                            needsRedraw = true;
                            equipMenu.marked = -1;
                            selectedSlot = -1;
                            break;
                        }
                        selectedSlot = equipMenu.selected;
                        equipMenu.marked = selectedSlot;
                    }
                }
                break;
            }
            case 22: {
                if (Display.keyPressed(8192L, 8192L)) {
                    disableMenuItems(1);
                    handleMenuAction(1, 8);
                    pendingPage = 1;
                } else if (Display.keyPressed(33574912L, 33574912L)) {
                    if (canApplySkill(selectedSkill, menuRowSizes[0])) {
                        pendingPage = 26;
                        returnState = 23;
                        actionDuration = textLines[selectedSkill][5];
                        actionDir = -1;
                        actionStep = 0;
                        if (selectedSkill == 93) {
                            actionDir = 1;
                        }
                    } else {
                        disableMenuItems(1);
                        handleMenuAction(1, 2);
                    }
                } else if (Display.keyPressed(137439084544L, 137439084544L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] > 0) {
                        menuRowSizes[0]--;
                    } else {
                        menuRowSizes[0] = 3;
                    }
                } else if (Display.keyPressed(4456448L, 4456448L)) {
                    handleMenuAction(1, 0);
                    if (menuRowSizes[0] < 3) {
                        menuRowSizes[0]++;
                    } else {
                        menuRowSizes[0] = 0;
                    }
                }
                cursorRow = menuRowSizes[0];
                clampScroll();
                break;
            }
            case 23: {
                ++actionTimer;
                if (!effectAnim.isFinished(textLines[selectedSkill][6], actionTimer)) break;
                pendingPage = 24;
                break;
            }
            case 24: {
                applySkill(selectedSkill, menuRowSizes[0]);
                removeItem(playerData.inventory[selectedSlot][0], 1);
                if (playerData.inventory[selectedSlot][1] != 0) {
                    pendingPage = 22;
                    inventoryMenu.counts[selectedSlot] = Display.toBytes(String.valueOf(playerData.inventory[selectedSlot][1]));
                    break;
                }
                pendingPage = 1;
                inventoryMenu.items[selectedSlot] = Display.toBytes("");
                inventoryMenu.counts[selectedSlot] = Display.toBytes("");
                break;
            }
            case 25: {
                switch (dialogMenu.poll()) {
                    case -1: {
                        if (!dialogMenu.moved) break;
                        menuPage = dialogMenu.selected;
                        break;
                    }
                    case -2: {
                        handleMenuAction(1, 8);
                        pendingPage = 0;
                        break;
                    }
                    default: {
                        menuPage = dialogMenu.selected;
                        if (menuPage == 0) {
                            currentPage = 40;
                            pendingPage = 40;
                            setCursorPosition(-2, -2);
                            break;
                        }
                        handleMenuAction(1, 8);
                        pendingPage = 0;
                    }
                }
                break;
            }
            case 26: {
                // Start the effect animation on the first frame, hand over to the follow-up page after two frames.
                if (actionStep == 0) {
                    effectAnim = loadEffect(actionDuration);
                    effectAnim.active = true;
                    effectAnim.direction = actionDir;
                }
                if (actionStep > 1) {
                    actionTimer = 0;
                    pendingPage = returnState;
                }
                ++actionStep;
                break;
            }
            case 28: {
                if (Display.keyPressed(8192L, 8192L)) {
                    handleMenuAction(1, 8);
                    pendingPage = 7;
                } else if (Display.keyHeld(4456448L, 4456448L)) {
                    if (menuScroll + menuHeight > Display.height - 17 - 54 - 54) {
                        handleMenuAction(1, 0);
                        menuScroll -= Display.scrollStep;
                    }
                } else if (Display.keyHeld(137439084544L, 137439084544L) && menuScroll < 0) {
                    handleMenuAction(1, 0);
                    menuScroll += Display.scrollStep;
                }
                updateHotspots();
                break;
            }
            case 40: {
                disableMenuItems(0);
                disableMenuItems(1);
                Display.setLoading(true);
                savePartyState(playerData, 3);
                return 4;
            }
        }
        if (currentPage != pendingPage && (pendingPage != 10 || currentPage == 5 || currentPage == 11)) {
            needsRedraw = true;
        }
        clearHotspotMask();
        return 0;
    }

    private void handleDialogResult(int result) {
        switch (result) {
            case -2: {
                disableMenuItems(1);
                handleMenuAction(1, 8);
                needsRedraw = true;
                pendingPage = 0;
                return;
            }
            case -1: {
                if (!topMenu.moved) {
                    return;
                }
                break;
            }
            default: {
                topMenu.storeSelection(menuRowSizes);
                handleMenuAction(1, 1);
                if (result == 1) {
                    sortSlots();
                    fillSkillList();
                } else {
                    selectedSlot = -1;
                    if (result == 0) {
                        pendingPage = 1;
                    } else if (result == 2) {
                        pendingPage = 21;
                    }
                    topMenu.marked = topMenu.selected;
                }
            }
        }
        needsRedraw = true;
    }

    private void handleMainMenu(int selection) {
        if (selection + 1 == 1 || selection + 1 == 8 || selection + 1 == 6 || selection + 1 == 7) {
            pendingPage = selection + 1;
            switch (pendingPage) {
                case 1: {
                    pendingPage = 12;
                    break;
                }
                case 6: {
                    resetMenuScroll();
                    break;
                }
            }
        } else {
            pendingPage = 10;
            pendingState = selection + 1;
            if (pendingState == 3) {
                pendingState = 19;
            }
        }
    }

    public final void syncPage() {
        if (currentPage != pendingPage) {
            needsRedraw2 = true;
            setCursorPosition(150, 151);
            switch (pendingPage) {
                case 0: {
                    setLayout(Display.height - 0 - 44);
                    mainMenu2.marked = -1;
                    mainMenu2.active = true;
                    break;
                }
                case 1: {
                    selectedSlot = -1;
                    if (topMenu == null) {
                        createMenus();
                    } else {
                        fillSkillList();
                    }
                    inventoryMenu.focused = true;
                    equipMenu.focused = false;
                    topMenu.active = false;
                    topMenu.marked = 0;
                    inventoryMenu.marked = -1;
                    inventoryMenu.selected = 0;
                    inventoryMenu.active = true;
                    inventoryMenu.setBounds(0, 46, Display.width, Display.height - 0 - 46 - 44);
                    inventoryMenu.scrollY = 0;
                    inventoryMenu.itemHeight = 40;
                    inventoryMenu.layout();
                    inventoryMenu.ensureVisible();
                    if (inventoryMenu.scrollY < inventoryMenu.maxScroll()) {
                        inventoryMenu.scrollToSelection(true, false);
                    }
                    topMenu.setBounds(0, 0, 180, 46);
                    topMenu.layout();
                    topMenu.fitWidth();
                    inventoryMenu.setStyle(5);
                    break;
                }
                case 2:
                case 14:
                case 15: {
                    ensureActionMenus();
                    resetMenuCursors();
                    if (pendingPage == 2) {
                        actionMenu.active = true;
                        unitHeader.marked = unitHeader.selected;
                    } else if (pendingPage == 14) {
                        unitHeader.active = true;
                    } else if (pendingPage == 15) {
                        setCursorPosition(150, -1);
                        unitHeader.marked = unitHeader.selected;
                        spellMenu.marked = actionMenu.column();
                        itemMenu.active = true;
                    }
                    refreshPanels(pendingPage);
                    layoutAll(pendingPage);
                    if (currentPage == 10 && pendingPage == 14) {
                        unitHeader.select(0);
                    }
                    if (pendingPage != 15) {
                        actionMenu.setStyle(1 + selectedUnit);
                    }
                    break;
                }
                case 3:
                case 19:
                case 20: {
                    ensureBottomMenus();
                    resetBottomMenus();
                    if (pendingPage == 3) {
                        commandMenu.active = true;
                    } else if (pendingPage == 19) {
                        targetMenu.active = true;
                        commandMenu.marked = commandMenu.selected;
                    } else if (pendingPage == 20) {
                        optionMenu.active = true;
                        optionMenu.selected = 0;
                        commandMenu.marked = commandMenu.selected;
                        targetMenu.marked = targetMenu.selected;
                    }
                    refreshStats(pendingPage);
                    layoutBottom();
                    if (currentPage == 10 && pendingPage == 3) {
                        commandMenu.select(0);
                    }
                    break;
                }
                case 4: {
                    setCursorPosition(-1, 151);
                    break;
                }
                case 6: {
                    setCursorPosition(-1, 151);
                    break;
                }
                case 9:
                case 11: {
                    setCursorPosition(-2, -2);
                    setLayout(Display.height - 0 - 44);
                    break;
                }
                case 10: {
                    setLayout(Display.height - 0 - 44);
                    break;
                }
                case 12: {
                    if (topMenu == null) {
                        createMenus();
                    } else {
                        fillSkillList();
                    }
                    topMenu.marked = -1;
                    topMenu.active = true;
                    inventoryMenu.active = false;
                    equipMenu.active = false;
                    inventoryMenu.focused = true;
                    equipMenu.focused = false;
                    topMenu.setBounds(0, 0, 180, 46);
                    topMenu.selected = 0;
                    topMenu.layout();
                    topMenu.fitWidth();
                    inventoryMenu.setBounds(0, 46, Display.width, Display.height - 0 - 46 - 44);
                    inventoryMenu.scrollY = 0;
                    inventoryMenu.itemHeight = 40;
                    inventoryMenu.layout();
                    if (inventoryMenu.scrollY < inventoryMenu.maxScroll()) {
                        inventoryMenu.scrollToSelection(true, false);
                    }
                    break;
                }
                case 13: {
                    setCursorPosition(-1, 151);
                    break;
                }
                case 17:
                case 23:
                case 26: {
                    setCursorPosition(-2, -2);
                }
                case 16:
                case 22: {
                    setLayout(Display.height - 0 - 44);
                    break;
                }
                case 21: {
                    inventoryMenu.focused = false;
                    equipMenu.focused = true;
                    topMenu.active = false;
                    equipMenu.active = true;
                    equipMenu.ensureVisible();
                    break;
                }
                case 28: {
                    setCursorPosition(-1, 151);
                    break;
                }
            }
            if (currentPage == 0) {
                mainMenu2.marked = mainMenu2.selected;
                mainMenu2.active = false;
            }
            layoutButtons(pendingPage);
        }
        super.syncPage();
    }

    private void refreshLayout() {
        if (mainMenu2 != null) {
            mainMenu2.setBounds(Display.width - (Display.width / 3 - 4), 0, Display.width / 3 - 4, Display.height - 0 - 40 - 44);
            mainMenu2.scrollY = 0;
            mainMenu2.itemHeight = 40;
            mainMenu2.layout();
            mainMenu2.scrollToSelection(true, false);
            setLayout((currentPage != 16 && currentPage != 22 && currentPage != 17 && currentPage != 23 && currentPage != 26 ? Display.height : Display.height) - 0 - 44);
        }
        if (currentPage == 2 || currentPage == 14 || currentPage == 15) {
            layoutAll(currentPage);
        }
        if (currentPage == 3 || currentPage == 19 || currentPage == 20) {
            layoutBottom();
        }
        if (currentPage == 1 || currentPage == 12 || currentPage == 21 || currentPage == 13) {
            topMenu.setBounds(0, 0, 180, 46);
            topMenu.layout();
            topMenu.fitWidth();
            inventoryMenu.setBounds(0, 46, Display.width, Display.height - 0 - 46 - 44);
            inventoryMenu.scrollY = 0;
            inventoryMenu.itemHeight = 40;
            inventoryMenu.layout();
            if (inventoryMenu.scrollY < inventoryMenu.maxScroll()) {
                inventoryMenu.scrollToSelection(true, false);
            }
            equipMenu.setBounds(0, 46, Display.width, Display.height - 0 - 46 - 44);
            equipMenu.scrollY = 0;
            equipMenu.itemHeight = 40;
            equipMenu.layout();
        }
        if (currentPage == 27) {
            drawDialogMenu();
        }
        if (currentPage == 28) {
            setMenuPage(shownPage);
        }
        if (currentPage == 25) {
            layoutDialogMenu();
        }
        if (currentPage == 6) {
            resetMenuScroll();
        }
        layoutButtons(currentPage);
        needsRedraw = true;
        musicPaused = false;
    }

    private void createMenus() {
        topMenu = new Menu();
        byte[][] arrby = new byte[3][];
        arrby[0] = Display.getText(129);
        arrby[1] = Display.getText(130);
        arrby[2] = Display.getText(131);
        topMenu.init(0, 0, 180, 46, true, arrby, (byte[][])null);
        topMenu.columns = 3;
        topMenu.layout();
        topMenu.fitWidth();
        inventoryMenu = new Menu();
        inventoryMenu.init(0, 46, Display.width, Display.height - 0 - 46 - 44, true, (byte[][])null, (byte[][])null);
        BattleScreen.fillSkillList();
        inventoryMenu.columns = 2;
        inventoryMenu.layout();
        if (inventoryMenu.scrollY < inventoryMenu.maxScroll()) {
            inventoryMenu.scrollToSelection(true, false);
        }
        equipMenu = new Menu();
        equipMenu.init(0, 46, Display.width, Display.height - 0 - 46 - 44, true, (byte[][])null, (byte[][])null);
        BattleScreen.fillEquipList();
        equipMenu.columns = 2;
        equipMenu.layout();
        inventoryMenu.autoScroll = false;
        equipMenu.autoScroll = false;
    }

    private static void fillSkillList() {
        int length = playerData.inventory.length;
        int[] aux_array = new int[length];
        byte[][] arrby = new byte[length][];
        byte[][] arrby2 = new byte[length][];
        int i = 0;
        while (i < length) {
            aux_array[i] = labelLines[playerData.inventory[i][0]][2] == 255 ? -1 : (int)labelLines[playerData.inventory[i][0]][2];
            if (playerData.inventory[i][1] != 0) {
                arrby[i] = Display.getText(344 + 2 * playerData.inventory[i][0]);
                arrby2[i] = Display.toBytes(String.valueOf(playerData.inventory[i][1]));
            } else {
                arrby[i] = Display.toBytes("");
                arrby2[i] = Display.toBytes("");
            }
            i++;
        }
        inventoryMenu.items = arrby;
        inventoryMenu.icons = aux_array;
        inventoryMenu.counts = arrby2;
    }

    private static void fillEquipList() {
        byte[][] arrby = new byte[20][];
        int i = 0;
        while (i < 20) {
            arrby[i] = playerData.keyItems[i] != 0 ? Display.getText(344 + 2 * playerData.keyItems[i]) : Display.toBytes("");
            i++;
        }
        equipMenu.items = arrby;
    }

    private void layoutButtons(int screen) {
        Screen.clearHotspotMask();
        switch (screen) {
            case 0:
            case 1:
            case 12:
            case 13:
            case 21: {
                Screen.initHotspots(1);
                Screen.setHotspot(0, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                break;
            }
            case 2: {
                Screen.initHotspots(3);
                Screen.setHotspot(0, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                Screen.setHotspot(1, 3, 47, 40, 40, 2L, 16777216L, 0);
                Screen.setHotspot(2, Display.width - 3 - 40, 47, 40, 40, 8L, 549755813888L, 0);
                break;
            }
            case 3:
            case 14:
            case 19: {
                Screen.initHotspots(3);
                Screen.setHotspot(0, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                Screen.setHotspot(1, 3, 47, 40, 40, 2L, 16777216L, 0);
                Screen.setHotspot(2, Display.width - 3 - 40, 47, 40, 40, 8L, 549755813888L, 0);
                break;
            }
            case 4: {
                Screen.initHotspots(3);
                Screen.setHotspot(0, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                Screen.setHotspot(1, 3, 41, 40, 40, 2L, 16777216L, 0);
                Screen.setHotspot(2, Display.width - 3 - 40, 41, 40, 40, 8L, 549755813888L, 0);
                break;
            }
            case 5:
            case 10:
            case 16:
            case 22: {
                Screen.initHotspots(5);
                Screen.hotspotSelected = menuRowSizes[0];
                int i = 0;
                while (i < 4) {
                    Screen.setHotspot(i, 3, 5 + i * rowHeight, Display.width - (Display.width / 3 - 4) + 5 - 6 - 1, Display.height > Display.width ? 4 * (Display.height > Display.width ? 11 : 9) : 4 * (Display.height > Display.width ? 11 : 9) + 2, 33574912L, 33574912L, i);
                    ++i;
                }
                Screen.setHotspot(4, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                break;
            }
            case 6: {
                Screen.layoutMenuList();
                break;
            }
            case 20: {
                Screen.initHotspots(1);
                Screen.setHotspot(0, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                break;
            }
            case 27: {
                Screen.initHotspots(1);
                Screen.setHotspot(0, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                break;
            }
            case 28: {
                Screen.initHotspots(3);
                Screen.setHotspot(0, 0 + (Display.width - 40) / 2, 20, 40, 40, 137439084544L, 137439084544L, 0);
                Screen.setHotspot(1, 0 + (Display.width - 40) / 2, 17 + (Display.height - 17) - 43, 40, 40, 4456448L, 4456448L, 0);
                Screen.setHotspot(2, Display.width - 44 + 3 - 1, Display.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
                Screen.updateHotspots();
                break;
            }
            default: {
                Screen.hotspotCount = 0;
            }
        }
    }

    private static void paintMainMenu(Graphics g) {
        mainMenu2.paint(g);
    }

    public final void paintScreen(Graphics g) {
        if (needsRedraw2 || repaintPending || needsRedraw) {
            Display.offscreenGraphics.setClip(0, 0, Display.width, Display.height);
            paintState(Display.offscreenGraphics);
            needsRedraw2 = false;
            repaintPending = false;
            needsRedraw = false;
        }
        if (currentPage != 7 && currentPage != 27 && currentPage != 28 && currentPage != 6 && currentPage != 8 && currentPage != 9) {
            g.drawImage(Display.offscreenImage, 0, 0, 0);
        }
        switch (currentPage) {
            case 0: {
                paintMainMenu(g);
                return;
            }
            case 1: {
                paintBackdrop(g);
                Display.drawTextBox(g, 345 + 2 * playerData.inventory[inventoryMenu.selected][0], 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
                return;
            }
            case 2: {
                unitHeader.paint(g);
                actionMenu.paint(g);
                Display.drawTextBox(g, 574 + 2 * playerData.party[selectedUnit].spells[actionMenu.row()][actionMenu.column()], 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
                paintUnitDetail2(g, selectedUnit, 33, 69 - textWidth2 / 2);
                return;
            }
            case 3: {
                paintStatPanelSide(g, false);
                paintUnitDetail2(g, selectedUnit, 33, 55);
                return;
            }
            case 4: {
                paintUnitDetail2(g, selectedUnit, 10, 10);
                return;
            }
            case 5: {
                paintMainMenu(g);
                if (frameTick % 2 == 0) {
                    paintPartySlot(g, selectedUnit, 2, -2);
                }
                paintPartySlot(g, menuRowSizes[0], 0, 0);
                paintScrollArrows(g, true);
                return;
            }
            case 6: {
                drawMenuList(g);
                return;
            }
            case 10: {
                paintMainMenu(g);
                paintPartySlot(g, menuRowSizes[0], 0, 0);
                paintScrollArrows(g, true);
                return;
            }
            case 11: {
                if (slidePhase != 4) {
                    if (repaintPending) {
                        paintStatPanel(Display.offscreenGraphics, 2);
                        repaintPending = false;
                    }
                    g.setClip(0, 0, Display.width, Display.height);
                    g.drawImage(Display.offscreenImage, 0, 0, 20);
                    int i = 0;
                    while (i < 4) {
                        if (i >= scrollOffset && i < scrollOffset + visibleRows) {
                            int x = 15;
                            int y = 5 + (i - scrollOffset) * rowHeight + (Display.height > Display.width ? 11 : 9);
                            y += 0;
                            if (selectedUnit < menuRowSizes[0]) {
                                if (selectedUnit == i) {
                                    x = 15 + slideOffset;
                                    y += slideDistance;
                                } else if (menuRowSizes[0] == i) {
                                    x = 15 - slideOffset;
                                    y -= slideDistance;
                                }
                            } else if (selectedUnit > menuRowSizes[0]) {
                                if (selectedUnit == i) {
                                    x = 15 + slideOffset;
                                    y -= slideDistance;
                                } else if (menuRowSizes[0] == i) {
                                    x = 15 - slideOffset;
                                    y += slideDistance;
                                }
                            }
                            Screen.fontCache[playerData.party[i].spriteIndex].drawFrame(g, unitFrames[i], 0, x, y, true);
                        }
                        ++i;
                    }
                }
                return;
            }
            case 12: {
                paintBackdrop(g);
                if (topMenu.selected == 1) {
                    Display.drawTextBox(g, 106, 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
                }
                return;
            }
            case 13: {
                topMenu.paint(g);
                int i = 0;
                while (i < 4) {
                    int x = 3 + (2 * i + 1) * (Display.width - 6) / 8;
                    g.setColor(16777215);
                    Display.drawBytes(g, playerData.party[i].name, x, 66, 17);
                    g.setColor(658100);
                    int textWidth = -(Screen.fontCache[playerData.party[i].spriteIndex].frameWidth(0) >> 1) + Screen.fontCache[playerData.party[i].spriteIndex].offsetX(0);
                    if ((playerData.party[i].equipMask() & skillFlags) != 0) {
                        Screen.fontCache[playerData.party[i].spriteIndex].drawFrame(g, 41, frameTick, x + textWidth, 79, true);
                    } else {
                        Screen.fontCache[playerData.party[i].spriteIndex].draw(g, 0, x + textWidth, 79);
                    }
                    ++i;
                }
                break;
            }
            case 14: {
                unitHeader.paint(g);
                paintUnitDetail2(g, selectedUnit, 33, 69 - textWidth2 / 2);
                return;
            }
            case 15: {
                unitHeader.paint(g);
                itemMenu.paint(g);
                Display.drawTextBox(g, 574 + (selectedSpell << 1), 3, Display.height - 0 - 44, Display.width - 6, 44, 0, 6);
                paintUnitDetail2(g, selectedUnit, 33, 69 - textWidth2 / 2);
                return;
            }
            case 16: {
                if (currentPage == pendingPage) {
                    if (textLines[selectedSpell][1] == 16) {
                        paintPartySlot(g, menuRowSizes[0], 0, 0);
                        return;
                    }
                    if (frameTick % 2 == 0) {
                        int i = 0;
                        while (i < 4) {
                            paintPartySlot(g, i, -2, -2);
                            ++i;
                        }
                        return;
                    }
                }
                return;
            }
            case 17: {
                if (selectedSpell != 18 && selectedSpell != 29) {
                    paintSlotPanel2(g, selectedSpell, actionTimer - 1);
                    paintScrollArrows(g, false);
                    return;
                }
                Sprite font = Screen.fontCache[playerData.party[cursorRow].spriteIndex];
                char effect = textLines[selectedSpell][6];
                int x = (Display.width - font.animWidth(unitFrames[cursorRow], 0)) / 2 - 15;
                int y = Display.height / 4;
                int stage = y + 5 + (Display.height > Display.width ? 11 : 9);
                stage += 0;
                font.drawFrame(g, unitFrames[cursorRow], 0, x + 15, stage, true);
                Screen.effectAnim.draw(g, effect, actionTimer - 1, x + 27, y + 49);
                return;
            }
            case 19: {
                paintUnitTop2(g, selectedUnit);
                paintArrowLabels(g);
                paintStatPanelSide(g, false);
                Unit unit = playerData.party[selectedUnit];
                int textId = -1;
                switch (targetMenu.selected) {
                    case 0: {
                        if (unit.weapon != -1) {
                            textId = 345 + 2 * (unit.weapon - -7);
                        }
                        break;
                    }
                    case 1: {
                        if (unit.shield != -1) {
                            textId = 345 + 2 * (unit.shield - -48);
                        }
                        break;
                    }
                    case 2: {
                        if (unit.helmet != -1) {
                            textId = 345 + 2 * (unit.helmet - -48);
                        }
                        break;
                    }
                    case 3: {
                        if (unit.armor != -1) {
                            textId = 345 + 2 * (unit.armor - -48);
                        }
                        break;
                    }
                    case 4: {
                        if (unit.accessory != -1) {
                            textId = 345 + 2 * (unit.accessory - -48);
                        }
                        break;
                    }
                }
                if (textId != -1) {
                    drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
                    Display.drawTextBox(g, textId, 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
                }
                paintUnitDetail2(g, selectedUnit, 33, 55);
                return;
            }
            case 20: {
                fillBackground(g);
                paintUnitTop2(g, selectedUnit);
                paintStatPanelSide(g, true);
                if (currentPage == 20) {
                    return;
                }
                paintUnitDetail2(g, selectedUnit, 33, 55);
                return;
            }
            case 22: {
                if (textLines[selectedSkill][1] == 16) {
                    paintPartySlot(g, menuRowSizes[0], 0, 0);
                } else if (frameTick % 2 == 0) {
                    int i = 0;
                    while (i < 4) {
                        paintPartySlot(g, i, -2, -2);
                        ++i;
                    }
                }
                paintScrollArrows(g, true);
                break;
            }
            case 23: {
                paintSlotPanel2(g, selectedSkill, actionTimer - 1);
                paintScrollArrows(g, false);
                return;
            }
            case 25:
            case 40: {
                drawActiveMenu(g);
                return;
            }
            case 27: {
                drawMainScreen(g);
                return;
            }
            case 28: {
                drawMenuPage(g);
                return;
            }
            default: {
                return;
            }
        }
        drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
    }

    private static void fillBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
    }

    private void paintState(Graphics g) {
        switch (currentPage) {
            case 0: {
                paintDefault(g);
                return;
            }
            case 2: {
                fillBackground(g);
                paintUnitCard(g, selectedUnit);
                paintArrowLabels(g);
                drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
                drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
                return;
            }
            case 3: {
                fillBackground(g);
                paintUnitTop2(g, selectedUnit);
                paintArrowLabels(g);
                return;
            }
            case 4: {
                fillBackground(g);
                paintStatusPage(g, selectedUnit);
                paintArrowLabels(g);
                drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
                return;
            }
            case 5: {
                paintDefault(g);
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                paintDefault(g);
                return;
            }
            case 11: {
                paintStatPanel(g, 2);
                return;
            }
            case 13: {
                fillBackground(g);
                paintSkillPicker(g, playerData.inventory[selectedSlot][0]);
                drawPanelBase(g, 0, 63, Display.width, 49);
                drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
                return;
            }
            case 14: {
                fillBackground(g);
                paintUnitCard(g, selectedUnit);
                paintArrowLabels(g);
                actionMenu.paint(g);
                drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
                return;
            }
            case 15: {
                fillBackground(g);
                paintEquipScreen(g, selectedUnit);
                drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width, 44, 658100);
                return;
            }
            case 16: {
                fillBackground(g);
                paintUnitDetail(g, selectedUnit);
                paintScrollArrows(g, true);
                return;
            }
            case 17: {
                if (selectedSpell != 18 && selectedSpell != 29) break;
                fillBackground(g);
                return;
            }
            case 18: {
                break;
            }
            case 21: {
                fillBackground(g);
                paintBackdrop(g);
                Display.drawTextBox(g, 345 + 2 * playerData.keyItems[equipMenu.selected], 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
                return;
            }
            case 22: {
                fillBackground(g);
                paintStatPanel3(g);
                return;
            }
            case 23:
            case 24: {
                fillBackground(g);
                paintStatPanel3(g);
                drawBevelPanel(g, Display.width - 44, Display.height - 44, 44, 44);
                return;
            }
            case 25:
            case 40: {
                fillBackground(g);
                paintDialogFrame(g, false);
                return;
            }
            case 26: {
                drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
                return;
            }
            default: {
                return;
            }
        }
        fillBackground(g);
        paintUnitDetail(g, selectedUnit);
        paintScrollArrows(g, false);
    }

    private static void paintStatusPage(Graphics g, int unit) {
        Unit u = playerData.party[unit];
        drawBevelPanel(g, 0, 0, Display.width, 84);
        drawBevelPanel(g, Display.width - 80, 0, 80, 24);
        drawBevelPanel(g, 0, 84, 78, Display.height - 0 - 84);
        drawBevelPanel(g, 78, 84, Display.width - 78, Display.height - 0 - 84);
        Screen.drawPanel(g, 109, Display.width - 80 + 40, 12, 3);
        Screen.fontCache[u.spriteIndex].drawFrame(g, unitFrames[unit], 0, 10, 10, true);
        Display.drawBytes(g, u.name, 44, 10, 20);
        Screen.drawPanel(g, 26 + u.job, 44, 21);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(u.level).toString(), 44, 32);
        Screen.drawPanel(g, 40, 3, 92, 20);
        Screen.drawText(g, new StringBuffer().append(u.hp).append("/").append(u.maxHp).toString(), 65, 92, 24);
        Screen.drawPanel(g, 42, 3, 103);
        for (int i = 0; i < 8; i++) {
            Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(i + 1).append("...").toString(), 13, 114 + i * 11, 20);
            Screen.drawText(g, new StringBuffer().append(u.mp[i]).append("/").append(u.maxMp[i]).toString(), 65, 114 + i * 11, 24);
        }
        Screen.drawPanel(g, 112, 44, 43, 20);
        Screen.drawText(g, new StringBuffer().append("").append(u.exp).toString(), Display.width - 40, 43, 24);
        Screen.drawPanel(g, 113, 44, 54, 20);
        if (u.level < 50) {
            Screen.drawText(g, new StringBuffer().append("").append(expTable[u.level - 1] - u.exp).toString(), Display.width - 40, 54, 24);
        } else {
            Screen.drawPanel(g, 116, Display.width - 40, 54, 24);
        }
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(114)).append("...").toString(), 86, 92, 20);
        Screen.drawText(g, new StringBuffer().append(u.strength).append("").toString(), 78 + (Display.width - 78) / 2 - 5, 92, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(115)).append("...").toString(), 86, 103);
        Screen.drawText(g, new StringBuffer().append(u.agility).append("").toString(), 78 + (Display.width - 78) / 2 - 5, 103, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(117)).append("...").toString(), 86, 114);
        Screen.drawText(g, new StringBuffer().append(u.vitality).append("").toString(), 78 + (Display.width - 78) / 2 - 5, 114, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(118)).append("...").toString(), 86, 125);
        Screen.drawText(g, new StringBuffer().append(u.intellect).append("").toString(), 78 + (Display.width - 78) / 2 - 5, 125, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(119)).append("...").toString(), 86, 136);
        Screen.drawText(g, new StringBuffer().append(u.spirit).append("").toString(), 78 + (Display.width - 78) / 2 - 5, 136, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(120)).append("...").toString(), 78 + (Display.width - 78) / 2 + 5, 92, 20);
        Screen.drawText(g, new StringBuffer().append(getAttackStat(unit)).append("").toString(), 78 + (Display.width - 78) - 3 - 5, 92, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(121)).append("...").toString(), 78 + (Display.width - 78) / 2 + 5, 103, 20);
        Screen.drawText(g, new StringBuffer().append(getMaxHitPoints(unit)).append("").toString(), 78 + (Display.width - 78) - 3 - 5, 103, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(122)).append("...").toString(), 78 + (Display.width - 78) / 2 + 5, 114, 20);
        Screen.drawText(g, new StringBuffer().append(getPhysicalAttack(unit)).append("").toString(), 78 + (Display.width - 78) - 3 - 5, 114, 24);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(123)).append("...").toString(), 78 + (Display.width - 78) / 2 + 5, 125, 20);
        Screen.drawText(g, new StringBuffer().append(getTotalDefense(unit)).append("").toString(), 78 + (Display.width - 78) - 3 - 5, 125, 24);
        Screen.drawPanel(g, 124, 86, 152, 20);
        Screen.drawPanel(g, 125, 86, 163, 20);
        Screen.drawPanel(g, 126, 86, 174, 20);
        Screen.drawPanel(g, 127, 86, 185, 20);
        Screen.drawPanel(g, 128, 86, 196, 20);
        Screen.drawPanel(g, 344 + 2 * (u.weapon - -7), 126, 152, 20);
        Screen.drawPanel(g, 344 + 2 * (u.shield - -48), 126, 163, 20);
        Screen.drawPanel(g, 344 + 2 * (u.helmet - -48), 126, 174, 20);
        Screen.drawPanel(g, 344 + 2 * (u.armor - -48), 126, 185, 20);
        Screen.drawPanel(g, 344 + 2 * (u.accessory - -48), 126, 196, 20);
        int[] icons = new int[5];
        icons[0] = labelLines[u.weapon - -7][2];
        icons[1] = labelLines[u.shield - -48][2];
        icons[2] = labelLines[u.helmet - -48][2];
        icons[3] = labelLines[u.armor - -48][2];
        icons[4] = labelLines[u.accessory - -48][2];
        for (int i = 0; i < 5; i++) {
            if (icons[i] != 255) {
                Screen.fontLarge.draw(g, icons[i], 116, 152 + i * 11 + 2);
            }
        }
    }

    private static void paintUnitDetail2(Graphics g, int index, int x, int y) {
        if ((playerData.party[index].status & 4) != 0) {
            Screen.fontSmall.draw(g, 18 + frameTick % 10 / 5, x, y);
        }
    }

    private static void paintSkillPicker(Graphics g, int i) {
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        if (i >= 7 && i < 48) {
            skillFlags = tileFlags[i - 7][2];
        } else if (i >= 48) {
            skillFlags = terrainStats[i - 48][0];
        }
        drawBevelPanel(g, 180, 0, Display.width - 180, 46);
        drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
        Screen.drawPanel(g, 49, 180 + (Display.width - 180) / 2, 23, 3);
        Display.drawTextBox(g, 345 + 2 * i, 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
        drawBevelPanel(g, 0, 46, Display.width, 17);
        drawBevelPanel(g, 0, 63, Display.width, 49);
        drawBevelPanel(g, 0, 112, Display.width, Display.height - 0 - 44 - 46 - 17 - 49);
        int selected = inventoryMenu.selected;
        char element = labelLines[playerData.inventory[selected][0]][2];
        if (element != 255) {
            Screen.fontLarge.draw(g, element, 15 - Screen.fontLarge.frameWidth(element) - 1, 51);
        }
        if (playerData.inventory[selected][1] > 0) {
            Screen.drawPanel(g, 344 + 2 * playerData.inventory[selected][0], 15, 49);
            Screen.drawText(g, new StringBuffer().append("").append(playerData.inventory[selected][1]).toString(), Display.width / 2 - 5, 49, 24);
        }
        int i2 = 0;
        while (i2 < 12) {
            int mask = 1 << i2;
            if (i2 >= 6) {
                mask = 256 << i2 - 6;
            }
            int x = i2 % 3 * Display.width / 3 + Display.width / 6;
            int y = 115 + (i2 / 3) * 15;
            Display.setTextColor((skillFlags & mask) != 0 ? 0 : 1);
            Screen.drawPanel(g, 26 + i2, x, y, 17);
            ++i2;
        }
        Display.setTextColor(0);
    }

    private void paintStatPanel3(Graphics g) {
        drawBevelPanel(g, 0, 0, Display.width - (Display.width / 3 - 4) + 5, panelHeight);
        drawBevelPanel(g, Display.width - (Display.width / 3 - 4), 0, Display.width / 3 - 4, 30);
        drawBevelPanel(g, Display.width - (Display.width / 3 - 4), 30, Display.width / 3 - 4, 30);
        drawBevelPanel(g, Display.width - (Display.width / 3 - 4), 60, Display.width / 3 - 4, Display.height - 0 - 44 - 60);
        drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
        Display.drawTextBox(g, 344 + 2 * playerData.inventory[selectedSlot][0], Display.width - (Display.width / 3 - 4) + 3, 0, Display.width / 3 - 4 - 6, 30, 0, 3);
        Display.drawTextBox(g, 345 + 2 * playerData.inventory[selectedSlot][0], 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
        Screen.drawPanel(g, 134, Display.width - (Display.width / 3 - 4) + 3, 45, 6);
        Screen.drawText(g, new StringBuffer().append("").append(playerData.inventory[selectedSlot][1]).toString(), Display.width - (Display.width / 3 - 4) + 3 + (Display.width / 3 - 4 - 6), 45, 10);
        int i = 0;
        while (i < 4) {
            paintUnitRow2(g, i, -1);
            ++i;
        }
        paintScrollArrows(g, false);
    }

    private void paintUnitDetail(Graphics g, int unit) {
        drawBevelPanel(g, 0, 0, Display.width - (Display.width / 3 - 4) + 5, panelHeight);
        drawBevelPanel(g, Display.width - (Display.width / 3 - 4), 0, Display.width / 3 - 4, 30);
        drawBevelPanel(g, Display.width - (Display.width / 3 - 4), 30, Display.width / 3 - 4, Display.height - 0 - 44 - 30);
        drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
        byte spell = playerData.party[unit].spells[actionMenu.row()][actionMenu.column()];
        Screen.drawPanel(g, 573 + 2 * spell, Display.width - (Display.width / 3 - 4) + (Display.width / 3 - 4) / 2, 15, 3);
        Display.drawTextBox(g, 574 + 2 * spell, 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
        if (spell >= 1 && spell < 33) {
            Screen.fontLarge.draw(g, 13, Display.width - (Display.width / 3 - 4) + 3, 12);
        }
        if (spell >= 33) {
            Screen.fontLarge.draw(g, 14, Display.width - (Display.width / 3 - 4) + 3, 12);
        }
        for (int i = 0; i < 4; i++) {
            paintUnitRow2(g, i, -1);
        }
        Screen.fontCache[playerData.party[unit].spriteIndex].drawFrame(g, unitFrames[unit], 0, Display.width - (Display.width / 3 - 4) + 1, 46, true);
        Display.drawBytes(g, playerData.party[unit].name, Display.width - (Display.width / 3 - 4) + 24, 46, 20);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(playerData.party[unit].level).toString(), Display.width - (Display.width / 3 - 4) + 24, 57, 20);
        Screen.drawPanel(g, 42, Display.width - (Display.width / 3 - 4) + 3, 80, 20);
        if (215 > 30 + (Display.height - 0 - 44 - 30) - 3) {
            Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(actionMenu.row() + 1).append("... ").toString(), Display.width - (Display.width / 3 - 4) + 3 + 10, 95, 20);
            Screen.drawText(g, new StringBuffer().append("").append(playerData.party[unit].mp[actionMenu.row()]).append("/").append(playerData.party[unit].maxMp[actionMenu.row()]).toString(), Display.width - (Display.width / 3 - 4) + (Display.width / 3 - 4) - 6 - 10, 95, 24);
        } else {
            for (int i = 0; i < 8; i++) {
                Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(i + 1).append("... ").toString(), Display.width - (Display.width / 3 - 4) + 3 + 10, 95 + i * 15, 20);
                Screen.drawText(g, new StringBuffer().append("").append(playerData.party[unit].mp[i]).append("/").append(playerData.party[unit].maxMp[i]).toString(), Display.width - (Display.width / 3 - 4) + (Display.width / 3 - 4) - 6 - 10, 95 + i * 15, 24);
            }
        }
        drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
    }

    private static void paintSlotPanel2(Graphics g, int skill, int frame) {
        char icon = textLines[skill][6];
        if (textLines[skill][1] == 8) {
            int i = 0;
            while (i < 4) {
                if (i >= scrollOffset && i < scrollOffset + visibleRows) {
                    Screen.effectAnim.draw(g, icon, frame, 27, 49 + (i - scrollOffset) * rowHeight);
                }
                ++i;
            }
        } else {
            Screen.effectAnim.draw(g, icon, frame, 27, 49 + (cursorRow - scrollOffset) * rowHeight);
        }
    }

    private static void paintArrowLabels(Graphics g) {
        boolean show = true;
        if (Display.getKeyLabel(28).length == 0) {
            show = false;
        }
        if (show && Display.getKeyLabel(29).length == 0) {
            show = false;
        }
        if (show) {
            Display.drawBytes(g, Display.getKeyLabel(28), 16, hotspotRects[1][1] + hotspotRects[1][3] / 2 + 0, 10);
            Display.drawBytes(g, Display.getKeyLabel(29), Display.width - 3 - 13 + 0, hotspotRects[2][1] + hotspotRects[2][3] / 2 + 0, 6);
        }
    }

    private static void paintBackdrop(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        topMenu.paint(g);
        inventoryMenu.paint(g);
        equipMenu.paint(g);
        drawBevelPanel(g, 180, 0, Display.width - 180, 46);
        drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
        Screen.drawPanel(g, 49, 180 + (Display.width - 180) / 2, 23, 3);
        drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
    }

    private void paintDefault(Graphics g) {
        paintStatPanel(g, -1);
    }

    private void paintStatPanel(Graphics g, int mode) {
        fillBackground(g);
        drawBevelPanel(g, 0, 0, Display.width - (Display.width / 3 - 4) + 5, panelHeight);
        drawBevelPanel(g, Display.width / 3, Display.height - 0 - 44, Display.width - Display.width / 3 - 44, 44);
        drawBevelPanel(g, Display.width - (Display.width / 3 - 4), Display.height - 0 - 40 - 44, Display.width / 3 - 4, 40);
        drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width / 3, 44);
        Screen.drawPanel(g, 44, 3, Display.height - 0 - 44 + 3 - 1, 20);
        Screen.drawPanel(g, 43, 3, Display.height - 0 - 44 + 3 + 11 - 1, 20);
        int label = 45;
        if (Display.textWidth(45) + Display.stringWidth(new StringBuffer().append("").append(playerData.gold).toString()) > Display.width / 3 - 6) {
            label = 46;
        }
        Screen.drawPanel(g, label, 3, Display.height - 0 - 44 + 3 + 22 - 1, 20);
        Screen.drawText(g, new StringBuffer().append("").append(playerData.gold).toString(), 3 + (Display.width / 3 - 6), Display.height - 0 - 44 + 3, 24);
        Screen.drawText(g, formatValue(playerData.playTime), 3 + (Display.width / 3 - 6), Display.height - 0 - 44 + 3 + 11, 24);
        Screen.drawText(g, new StringBuffer().append("").append(playerData.stepCount).toString(), 3 + (Display.width / 3 - 6), Display.height - 0 - 44 + 3 + 22, 24);
        mainMenu2.paint(g);
        Display.drawTextBox(g, playerData.locationName, Display.width / 3 + 3, Display.height - 0 - 44, Display.width - Display.width / 3 - 44 - 6, 44, 0, 3);
        drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
        for (int i = 0; i < 4; i++) {
            if (playerData.flags[slotOrder[i]]) {
                Screen.emblemSprite.frameOverride = i;
            } else {
                Screen.emblemSprite.frameOverride = 4;
            }
            Screen.emblemSprite.drawAnchored(g, 0, Display.width - (Display.width / 3 - 4) + 3 + (Display.width / 3 - 4 - 6 - 48 - 3 * ((Display.width / 3 - 4 - 6 - 48) / 5)) / 2 + i * ((Display.width / 3 - 4 - 6 - 48) / 5 + 12), Display.height - 0 - 40 - 44 + 20 - 13, 0);
            Screen.emblemSprite.frameOverride = -1;
            paintUnitRow2(g, i, mode);
        }
        paintScrollArrows(g, false);
        needsRedraw = false;
    }

    private static void paintPartySlot(Graphics g, int unit, int xShift, int yShift) {
        if (unit >= scrollOffset && unit < scrollOffset + visibleRows) {
            int index = unit - scrollOffset;
            Screen.fontHeading.draw(g, 0, 5 + xShift, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9) + 7 + yShift);
        }
    }

    private static void paintUnitRow2(Graphics g, int unit, int mode) {
        if (unit >= scrollOffset && unit < scrollOffset + visibleRows) {
            int index = unit - scrollOffset;
            if ((mode & 2) != 0) {
                Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(playerData.party[unit].level).append(" ").append(getLocalizedString(26 + playerData.party[unit].job)).toString(), 60, 5 + index * rowHeight, 20);
                Display.drawBytes(g, playerData.party[unit].name, 10, 5 + index * rowHeight, 20);
                Screen.drawPanel(g, 40, 42, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9), 20);
                Screen.drawText(g, new StringBuffer().append(playerData.party[unit].hp).append("/").append(playerData.party[unit].maxHp).toString(), 60, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9), 20);
                Screen.drawPanel(g, 42, 42, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9) * 2, 20);
                int i = 0;
                while (i < 4) {
                    Screen.drawText(g, new StringBuffer().append(playerData.party[unit].mp[i]).append("/").append(playerData.party[unit].maxMp[i]).toString(), 60 + i * 24, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9) * 2, 20);
                    Screen.drawText(g, new StringBuffer().append(playerData.party[unit].mp[i + 4]).append("/").append(playerData.party[unit].maxMp[i + 4]).toString(), 60 + i * 24, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9) * 3, 20);
                    ++i;
                }
            }
            if ((mode & 1) != 0) {
                Screen.fontCache[playerData.party[unit].spriteIndex].drawFrame(g, unitFrames[unit], 0, 15, 5 + index * rowHeight + (Display.height > Display.width ? 11 : 9), true);
            }
            if ((mode & 4) != 0 && (playerData.party[unit].status & 4) != 0) {
                Screen.fontSmall.draw(g, 18 + frameTick % 10 / 5, 5, 0 + index * rowHeight + (Display.height > Display.width ? 11 : 9) + 5);
            }
        }
    }

    private static void clampScroll() {
        if (visibleRows == 4) {
            scrollOffset = 0;
            return;
        }
        int oldScrollOffset = scrollOffset;
        if (scrollOffset > 4 - visibleRows) {
            scrollOffset = 4 - visibleRows;
        }
        if (cursorRow < scrollOffset) {
            scrollOffset = cursorRow;
        }
        if (cursorRow > scrollOffset + (visibleRows - 1)) {
            scrollOffset = cursorRow - (visibleRows - 1);
        }
        if (scrollOffset != oldScrollOffset) {
            needsRedraw2 = true;
        }
    }

    private static void paintScrollArrows(Graphics g, boolean up) {
        if (visibleRows == 4) {
            return;
        }
        int down = 0;
        if (!up) {
            down = 11;
        }
        Screen.fontLarge.drawTransformed(g, 16 + down, Display.width - (Display.width / 3 - 4) + 5 - 8 - 3, 0, 0, false);
        Screen.fontLarge.drawTransformed(g, 15 + down, Display.width - (Display.width / 3 - 4) + 5 - 8 - 3, 0 + panelHeight - 6, 0, false);
    }

    private static void createMainMenu() {
        setLayout(Display.height - 0 - 44);
        byte[][] arrby = new byte[8][];
        arrby[0] = Display.getText(49);
        arrby[1] = Display.getText(50);
        arrby[2] = Display.getText(108);
        arrby[3] = Display.getText(109);
        arrby[4] = Display.getText(110);
        arrby[5] = Display.getText(274);
        arrby[6] = Display.getText(275);
        arrby[7] = Display.getText(104);
        mainMenu2 = new Menu();
        mainMenu2.setStyle(0);
        mainMenu2.init(Display.width - (Display.width / 3 - 4), 0, Display.width / 3 - 4, Display.height - 0 - 40 - 44, true, arrby, (byte[][])null);
        mainMenu2.scrollY = 0;
        mainMenu2.layout();
        mainMenu2.active = true;
        mainMenu2.scrollToSelection(true, false);
    }

    private static void setLayout(int height) {
        panelHeight = height;
        visibleRows = 4;
        rowHeight = (height - 5) / 4;
        clampScroll();
    }

    private static void paintUnitCard(Graphics g, int unit) {
        Unit u = playerData.party[unit];
        drawBevelPanel(g, Display.width - (Display.width - (5 * Display.width >> 3) - 0), 0, Display.width - (5 * Display.width >> 3) - 0, 46);
        drawBevelPanel(g, 0, 46, Display.width, 46);
        Screen.drawPanel(g, 50, Display.width - (Display.width - (5 * Display.width >> 3) - 0) + (Display.width - (5 * Display.width >> 3) - 0) / 2, 23, 3);
        Display.drawBytes(g, u.name, 0 + Display.width / 2 + 15 - 5 - 66, 59, 4);
        Screen.drawPanel(g, 40, 0 + Display.width / 2 + 15 - 5 - 66, 70, 4);
        // Max HP is left-padded with spaces to three characters.
        String maxText = new StringBuffer().append(u.maxHp).toString();
        while (maxText.length() < 3) {
            maxText = new StringBuffer().append(" ").append(maxText).toString();
        }
        Screen.drawText(g, new StringBuffer().append(u.hp).append("/").append(maxText).toString(), 0 + Display.width / 2 + 15 - 5, 70, 8);
        Screen.drawPanel(g, 26 + u.job, 0 + Display.width / 2 + 15 + 5, 70, 4);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(u.level).toString(), 0 + Display.width / 2 + 15 + 5, 59, 4);
        textWidth2 = Screen.fontCache[u.spriteIndex].animHeight(unitFrames[unit], 0);
        Screen.fontCache[u.spriteIndex].drawFrame(g, unitFrames[unit], 0, 33, 69 - textWidth2 / 2, true);
        drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
    }

    private static void paintEquipScreen(Graphics g, int unit) {
        paintUnitCard(g, unit);
        drawBevelPanel(g, 0, 92 + (Display.height > Display.width ? 46 : 0), Display.width, Display.height - 0 - 44 - (92 + (Display.height > Display.width ? 46 : 0)));
        Screen.drawPanel(g, 573 + 2 * selectedSpell, 20, 92 + (Display.height > Display.width ? 46 : 0) + 20);
        Screen.drawPanel(g, 133, 20, 92 + (Display.height > Display.width ? 46 : 0) + 20 + 20);
    }

    private static void ensureActionMenus() {
        if (unitHeader == null) {
            unitHeader = new Menu();
            unitHeader.init(0, 0, 5 * Display.width >> 3, 46, true, (byte[][])null, (byte[][])null);
            unitHeader.items = new byte[][]{Display.getText(129), Display.getText(132)};
        }
        if (actionMenu == null) {
            actionMenu = new Menu();
            actionMenu.init(0, 92, Display.width, Display.height - 0 - 44 - 92, true, (byte[][])null, (byte[][])null);
            actionMenu.headers = new byte[8][];
            actionMenu.items = new byte[24][];
            actionMenu.icons = new int[24];
            actionMenu.disabled = new int[24];
            actionMenu.autoScroll = false;
        }
        if (itemMenu == null) {
            itemMenu = new Menu();
            itemMenu.init(Display.width - 50, Display.height > Display.width ? 92 + (Display.height > Display.width ? 46 : 0) : Display.height - 86, 50, 86, true, (byte[][])null, (byte[][])null);
            itemMenu.items = new byte[][]{Display.getText(38), Display.getText(39)};
        }
        if (spellMenu == null) {
            spellMenu = new Menu();
            spellMenu.init(0, 92, Display.width, Display.height > Display.width ? 46 : 0, true, (byte[][])null, (byte[][])null);
            spellMenu.headers = new byte[1][];
            spellMenu.items = new byte[3][];
            spellMenu.icons = new int[3];
            spellMenu.disabled = new int[3];
        }
    }

    private static void layoutBottomMenus2(int mainType) {
        unitHeader.setBounds(0, 0, 5 * Display.width >> 3, 46);
        unitHeader.columns = 2;
        if (mainType != 15) {
            actionMenu.setBounds(0, 92, Display.width, Display.height - 0 - 44 - 92);
            actionMenu.cellWidth = 40;
            actionMenu.grid = true;
            actionMenu.columns = 3;
        } else {
            spellMenu.setBounds(0, 92, Display.width, Display.height > Display.width ? 46 : 0);
            spellMenu.cellWidth = 40;
            spellMenu.grid = true;
            spellMenu.columns = 3;
            itemMenu.setBounds(Display.width - 50, Display.height > Display.width ? 92 + (Display.height > Display.width ? 46 : 0) : Display.height - 86, 50, 86);
            itemMenu.columns = 1;
        }
    }

    private static void refreshPanels(int mainType) {
        if (mainType != 15) {
            fillUnitLabels(actionMenu, 0, 8, selectedUnit);
            markUnusableSpells(actionMenu, 0, 8, selectedUnit, unitHeader.selected == 0);
            return;
        }
        int row = actionMenu.row();
        fillUnitLabels(spellMenu, row, row + 1, selectedUnit);
        markUnusableSpells(spellMenu, row, row + 1, selectedUnit, false);
    }

    private static void resetActionMenus(int mainType) {
        unitHeader.columns = 2;
        unitHeader.scrollY = 0;
        unitHeader.itemHeight = 0;
        unitHeader.layout();
        if (mainType != 15) {
            actionMenu.scrollY = 0;
            actionMenu.itemHeight = 0;
            actionMenu.layout();
            return;
        }
        spellMenu.scrollY = 0;
        spellMenu.itemHeight = 0;
        spellMenu.layout();
        itemMenu.scrollY = 0;
        itemMenu.itemHeight = 0;
        itemMenu.layout();
        itemMenu.scrollToSelection(true, true);
    }

    private static void layoutAll(int mainType) {
        layoutBottomMenus2(mainType);
        resetActionMenus(mainType);
    }

    private static void resetMenuCursors() {
        actionMenu.active = false;
        actionMenu.marked = -1;
        unitHeader.active = false;
        unitHeader.marked = -1;
    }

    private static void fillUnitLabels(Menu menu, int start, int end, int unit) {
        int j = 0;
        int i = start;
        while (i < end) {
            menu.headers[j / 3] = Display.toBytes(new StringBuffer().append("L").append(i + 1).append(" ").append(playerData.party[unit].mp[i]).append("/").append(playerData.party[unit].maxMp[i]).toString());
            int k = 0;
            while (k < 3) {
                byte element = playerData.party[unit].spells[i][k];
                menu.items[j] = Display.getText(573 + 2 * element);
                if (element >= 1 && element < 33) {
                    menu.icons[j] = 13;
                } else if (element >= 33) {
                    menu.icons[j] = 14;
                } else {
                    menu.icons[j] = -1;
                }
                ++k;
                ++j;
            }
            ++i;
        }
    }

    private static void markUnusableSpells(Menu menu, int start, int end, int unit, boolean check) {
        int j = 0;
        int i = start;
        while (i < end) {
            menu.headers[j / 3] = Display.toBytes(new StringBuffer().append("L").append(i + 1).append(" ").append(playerData.party[unit].mp[i]).append("/").append(playerData.party[unit].maxMp[i]).toString());
            int k = 0;
            while (k < 3) {
                byte element = playerData.party[unit].spells[i][k];
                if (check && (playerData.party[unit].mp[i] == 0 || playerData.mapId == 0 && (element == 22 || element == 51) || textLines[element][0] == '\u0002')) {
                    menu.disabled[j] = 1;
                } else {
                    menu.disabled[j] = 0;
                }
                ++k;
                ++j;
            }
            ++i;
        }
    }

    private void paintUnitTop2(Graphics g, int unit) {
        drawBevelPanel(g, Display.width - (Display.width - (3 * Display.width >> 2) - 0), 0, Display.width - (3 * Display.width >> 2) - 0, 46);
        Screen.drawPanel(g, 108, Display.width - (Display.width - (3 * Display.width >> 2) - 0) + (Display.width - (3 * Display.width >> 2) - 0) / 2, 23, 3);
        if (currentPage == 20) {
            return;
        }
        Unit u = playerData.party[unit];
        drawBevelPanel(g, 0, 46, Display.width, Display.height - 46);
        Display.drawBytes(g, u.name, 0 + Display.width / 2 - 5, 55, 24);
        Screen.drawPanel(g, 26 + u.job, 0 + Display.width / 2 + 5, 55, 20);
        // Max HP is left-padded with spaces to three characters.
        String maxText = new StringBuffer().append(u.maxHp).toString();
        while (maxText.length() < 3) {
            maxText = new StringBuffer().append(" ").append(maxText).toString();
        }
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(40)).append(" ").append(u.hp).append("/").append(maxText).toString(), 3, 86, 20);
        Screen.drawText(g, new StringBuffer().append(getLocalizedString(41)).append(u.level).toString(), 3, 97, 20);
        Screen.fontCache[u.spriteIndex].drawFrame(g, unitFrames[unit], 0, 33, 55, true);
    }

    private static void ensureBottomMenus() {
        if (commandMenu == null) {
            commandMenu = new Menu();
            commandMenu.init(0, 0, 3 * Display.width >> 2, 46, true, (byte[][])null, (byte[][])null);
            commandMenu.items = new byte[][]{Display.getText(108), Display.getText(136), Display.getText(137)};
        }
        if (targetMenu == null) {
            targetMenu = new Menu();
            targetMenu.init(83, 86, Display.width - 83 - 3, Display.height > Display.width ? 46 + (Display.height - 46) - 86 - 3 : Display.height - 46 - 86 - 6, false, (byte[][])null, (byte[][])null);
            targetMenu.headers = new byte[5][];
            targetMenu.items = new byte[5][];
            targetMenu.icons = new int[5];
            targetMenu.headers[0] = Display.getText(124);
            targetMenu.headers[1] = Display.getText(125);
            targetMenu.headers[2] = Display.getText(126);
            targetMenu.headers[3] = Display.getText(127);
            targetMenu.headers[4] = Display.getText(128);
            targetMenu.autoScroll = false;
        }
        if (optionMenu == null) {
            optionMenu = new Menu();
            optionMenu.init(80, 46, Display.width - 80, Display.height - 0 - 44 - 46, true, (byte[][])null, (byte[][])null);
            optionMenu.autoScroll = false;
        }
    }

    private static void layoutStatMenus2Pre2() {
        commandMenu.setBounds(0, 0, 3 * Display.width >> 2, 46);
        commandMenu.columns = 3;
        targetMenu.setBounds(83, 86, Display.width - 83 - 3, Display.height > Display.width ? 46 + (Display.height - 46) - 86 - 3 : Display.height - 46 - 86 - 6);
        targetMenu.cellWidth = 30;
        targetMenu.scrollY = 0;
        targetMenu.columns = 1;
        optionMenu.setBounds(80, 46, Display.width - 80, Display.height - 0 - 44 - 46);
        optionMenu.columns = 1;
        optionMenu.scrollY = 0;
    }

    private static void refreshStatsTarget(int index) {
        statLabels[0] = new StringBuffer().append(getAttackStat(selectedUnit)).append("*").toString();
        statLabels[1] = new StringBuffer().append(getMaxHitPoints(selectedUnit)).append("*").toString();
        statLabels[2] = new StringBuffer().append(getPhysicalAttack(selectedUnit)).append("*").toString();
        statLabels[3] = new StringBuffer().append(getTotalDefense(selectedUnit)).append("*").toString();
        if (index == 19 && commandMenu.selected == 2) {
            updateStatStrings(selectedUnit, targetMenu.selected, -1);
        } else if (index == 20) {
            updateStatStrings(selectedUnit, targetMenu.selected, optionMenu.selected);
        } else {
            statValues[0] = "";
            statValues[1] = "";
            statValues[2] = "";
            statValues[3] = "";
        }
    }

    private static void fillTargetItems() {
        targetMenu.items[0] = Display.getText(344 + 2 * (playerData.party[selectedUnit].weapon - -7));
        targetMenu.items[1] = Display.getText(344 + 2 * (playerData.party[selectedUnit].shield - -48));
        targetMenu.items[2] = Display.getText(344 + 2 * (playerData.party[selectedUnit].helmet - -48));
        targetMenu.items[3] = Display.getText(344 + 2 * (playerData.party[selectedUnit].armor - -48));
        targetMenu.items[4] = Display.getText(344 + 2 * (playerData.party[selectedUnit].accessory - -48));
        targetMenu.icons[0] = playerData.party[selectedUnit].weapon == 0 ? -1 : (int)labelLines[playerData.party[selectedUnit].weapon - -7][2];
        targetMenu.icons[1] = playerData.party[selectedUnit].shield == 0 ? -1 : (int)labelLines[playerData.party[selectedUnit].shield - -48][2];
        targetMenu.icons[2] = playerData.party[selectedUnit].helmet == 0 ? -1 : (int)labelLines[playerData.party[selectedUnit].helmet - -48][2];
        targetMenu.icons[3] = playerData.party[selectedUnit].armor == 0 ? -1 : (int)labelLines[playerData.party[selectedUnit].armor - -48][2];
        targetMenu.icons[4] = playerData.party[selectedUnit].accessory == 0 ? -1 : (int)labelLines[playerData.party[selectedUnit].accessory - -48][2];
    }

    private static void updateOptionItems(int index) {
        if (index == 20) {
            fillOptionItems();
        } else {
            optionMenu.icons = null;
            optionMenu.items = null;
        }
    }

    private static void resetEquipScroll() {
        commandMenu.columns = 3;
        commandMenu.scrollY = 0;
        commandMenu.itemHeight = 0;
        commandMenu.layout();
        commandMenu.fitWidth();
        targetMenu.scrollY = 0;
        targetMenu.itemHeight = 40;
        targetMenu.layout();
        optionMenu.scrollY = 0;
        optionMenu.itemHeight = 40;
        optionMenu.relayout(false);
    }

    private static void refreshStats(int index) {
        refreshStatsTarget(index);
        fillTargetItems();
        updateOptionItems(index);
    }

    private static void layoutBottom() {
        layoutStatMenus2Pre2();
        resetEquipScroll();
    }

    private static void resetBottomMenus() {
        optionMenu.active = false;
        optionMenu.marked = -1;
        targetMenu.active = false;
        targetMenu.marked = -1;
        commandMenu.active = false;
        commandMenu.marked = -1;
    }

    private static void paintBottomBar(Graphics g, boolean compact) {
        int y = 111 + (Display.height - 0 - 44 - 108 - 44 - 6) / 2;
        int startY = 108;
        int startHeight = Display.height - 0 - 44 - 108;
        if (compact) {
            startY = 46;
            startHeight = Display.height - 0 - 44 - 46;
        }
        drawBevelPanel(g, 0, startY, 80, startHeight);
        Screen.drawPanel(g, 120, 3, y);
        Screen.drawPanel(g, 121, 3, y + 11);
        Screen.drawPanel(g, 122, 3, y + 22);
        Screen.drawPanel(g, 123, 3, y + 33);
        int i = 0;
        while (i < 4) {
            Display.setTextColor(0);
            Screen.drawText(g, statLabels[i], 50, y + i * 11, 24);
            byte[] text = Display.toBytes(statValues[i]);
            Display.setTextColor(statColors[i]);
            Display.drawBytes(g, text, 77, y + i * 11, 24);
            ++i;
        }
        Display.setTextColor(0);
    }

    private static void paintStatPanelSide(Graphics g, boolean mainType) {
        commandMenu.paint(g);
        optionMenu.focused = mainType;
        targetMenu.focused = !mainType;
        optionMenu.paint(g);
        if (mainType) {
            drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
            if (mainType && currentOptions != null && optionMenu.selected >= 0 && optionMenu.selected < currentOptions.length) {
                Display.drawTextBox(g, 345 + 2 * currentOptions[optionMenu.selected][0], 3, Display.height - 0 - 44, Display.width - 44 - 6, 44, 0, 6);
            }
        } else {
            drawBevelPanel(g, 0, Display.height - 0 - 44, Display.width - 44, 44, 658100);
        }
        paintBottomBar(g, mainType);
        drawIconButton(g, Display.width - 44, Display.height - 44, 44, 44);
        targetMenu.paint(g);
    }

    private static void updateStatStrings(int unit, int slot, int option) {
        short item = option == -1 ? (short) -1 : currentOptions[option][0];
        int attack = getAttackStat(unit);
        int hitPoints = getMaxHitPoints(unit);
        int physical = getPhysicalAttack(unit);
        int defense = getTotalDefense(unit);
        int newAttack = attack;
        int newHitPoints = hitPoints;
        int newPhysical = physical;
        int newDefense = defense;
        int defenseColor = 0;
        int physicalColor = 0;
        int hitPointsColor = 0;
        int attackColor = 0;
        if (slot == 0) {
            int id = item != -1 ? item - 7 : 0;
            newAttack = computeAttackStat(unit, (byte) id);
            newHitPoints = computeMaxHitPoints(unit, (byte) id);
            attackColor = newAttack < attack ? 3 : newAttack > attack ? 2 : 0;
            hitPointsColor = newHitPoints < hitPoints ? 3 : newHitPoints > hitPoints ? 2 : 0;
        } else {
            int id = item != -1 ? item - 48 : 0;
            newPhysical = computePhysicalAttack(unit, slot, (byte) id);
            newDefense = computeTotalDefense(unit, slot, (byte) id);
            physicalColor = newPhysical < physical ? 3 : newPhysical > physical ? 2 : 0;
            defenseColor = newDefense < defense ? 3 : newDefense > defense ? 2 : 0;
        }
        statValues[0] = new StringBuffer().append(newAttack).append("").toString();
        statColors[0] = attackColor;
        statValues[1] = new StringBuffer().append(newHitPoints).append("").toString();
        statColors[1] = hitPointsColor;
        statValues[2] = new StringBuffer().append(newPhysical).append("").toString();
        statColors[2] = physicalColor;
        statValues[3] = new StringBuffer().append(newDefense).append("").toString();
        statColors[3] = defenseColor;
    }

    private static void fillOptionItems() {
        byte[][] names2 = new byte[currentOptions.length][];
        int[] lineIndices2 = new int[currentOptions.length];
        int i = 0;
        while (i < currentOptions.length) {
            short id = currentOptions[i][0];
            char k = labelLines[id][2];
            names2[i] = Display.getText(344 + 2 * id);
            lineIndices2[i] = k != 255 ? (int)k : -1;
            ++i;
        }
        optionMenu.items = names2;
        optionMenu.icons = lineIndices2;
    }
}

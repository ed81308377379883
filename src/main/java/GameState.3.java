/**
 * Holds shared state for four player slots and four enemy-side slots in static arrays, and
 * advances per-slot effects and motion frame by frame. applyEffect reads an effect row from
 * Screen.textLines by opcode, branches on its column 4, and changes slot stats, status flags and
 * wait timers; a timer of 0 or 10000 means there is nothing to resolve. The step methods each move
 * one slot by one frame, using slotFlags as the frame counter and heights as the position, and
 * return true only when their sequence ends, so callers repeat them each tick until then. syncPage
 * runs leave-page work keyed on currentPage, then enter-page work keyed on pendingPage, on the
 * shared menus before delegating to Screen.syncPage.
 */
public final class GameState extends Screen
{
    /**
     * Player-side stat rows; columns 0 to 3 and 6 are capped at 255 by applyEffect, and column 7
     * is a three-level counter (0, 1, 2) moved one step by effect types 4 and 12.
     */
    public static int[][] slotStats = new int[4][8];
    public static int selectedIndex = 0;
    public static int selectedSlot2;
    public static int[][] actionData;
    /**
     * Player-side effect timer; applyEffect returns early when it is 0 or 10000, and resolving an
     * effect sets it to 0 so the same effect is not applied twice.
     */
    public static int[] durations;
    /**
     * Enemy-side counterpart of durations, with the same 0 and 10000 meaning.
     */
    public static int[] altWaitTimers;
    /**
     * Enemy-side stat rows; applyEffect touches columns 8, 10, 11, 21, 24 and 25, with column 25
     * kept between 0 and 2.
     */
    public static int[][] unitStats;
    
    
    /**
     * Per-slot frame counter shared by the step methods; each resets it to 0 when its sequence
     * finishes.
     */
    public static byte[] slotFlags;
    /**
     * Per-slot motion code written by the step methods (4 rise, 5 fall, 7 action, 8 spin, 10 wait)
     * and by actionStep's follow-up choice.
     */
    public static byte[] actionStates = {0, 0, 0, 0};
    /**
     * Rows 0 to 3 are player slots and rows 4 to 7 enemy slots, so the array needs at least eight
     * rows.
     */
    public static byte[][] selectionMasks;
    /**
     * The bits with values 2 and 4 (mask 6) survive most rewrites; the other bits hold a single
     * marker that is replaced whole.
     */
    public static int[] flags;
    /**
     * Flags saved when column 7 of slotStats leaves 1, with bits 2 and 4 removed so that restoring
     * cannot overwrite their live values.
     */
    public static int[] pendingFlags;
    public static boolean[] attacking;
    public static int activeIndex = 0;
    public static int activeIndex2;
    public static int phaseFlags = 0;
    public static int pendingTicks = 0;
    
   
    public static short[] heights;
    public static int seatCountdown;
    public static byte[] heightOffsets;
    public int cursorId;
    public static int activeSlot;

    public static int fadeStep;
    private short fadeTimer;
    public static int animFrame;
    public static Sprite defender;
    public static int animationTimer = 0;
    public static Sprite activeMon;
    /**
     * Per activeIndex, [0] is the last action menu index and [1] the last submenu index; a
     * negative [1] selects downCursor instead of bagMenu.
     */
    private static int[][] lastChoice = new int[4][2];
    
    public static Menu infoPane;
    public static Menu bagMenu;
    public static Menu downCursor;
    public static Menu actionMenu;
    private boolean animDone;

    
    // 按效果类型结算持续效果；isEnemy 的第 2 位表示敌方
    private static void applyEffect(byte isEnemy, int slot, int opcode)
    {
        // 0 表示没有效果，10000 表示效果已结束
        if( (isEnemy & 2) != 0 ) {
            if( altWaitTimers[slot] == 10000 || altWaitTimers[slot] == 0 ) {
                return;
            }
        }
        else {
            if( durations[slot] == 10000 || durations[slot] == 0 ) {
                return;
            }
        }

        int ioffset = 0;

        // Column 4 of the effect row picks the effect type, column 2 carries an amount or a bit
        // mask, and column 8 a second amount used by type 11.
        switch( Screen.textLines[opcode][4] )
        {
        case 3:
        case 18:
            if( (isEnemy & 2) != 0 ) {
                // Enemy statuses are stored four slots past the player ones.
                setSlotStatus((byte) Screen.textLines[opcode][2], slot + 4);
                altWaitTimers[slot] = 0;
                break;
            }
            setSlotStatus((byte) Screen.textLines[opcode][2], slot);
            // Mask bit 1 also zeroes the unit's guard timer and refreshes the party menu.
            if( (Screen.textLines[opcode][2] & 1) != 0 ) {
                Screen.playerData.units[slot].guardTimer = 0;
                fillPartyMenu();
            }
            durations[slot] = 0;
            break;

        case 4:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                // Counter column 25 drops by one per call; once it is 0 the timer becomes 10000
                // and later calls return at once.
                if (unitStats[slot][25] <= 0 ) {
                    altWaitTimers[slot] = 10000;
                    return;
                }
                unitStats[slot][25]--;
                break;
            }
            durations[slot] = 0;
            // Steps column 7 down: 2 becomes 1 and clears marker 0x100 (the 0x6ff mask also drops
            // every bit above 0x400); 1 becomes 0 and saves flags before setting 0x200; at 0 the
            // timer is set to 10000.
            if (slotStats[slot][7] <= 0) {
                durations[slot] = 10000;
                return;
            }
            if (slotStats[slot][7] >= 2) {
                slotStats[slot][7] = 1;
                if((flags[slot] & 0x100) != 0) {
                    flags[slot] &= 0x6ff;
                    // 恢复暂存的状态位
                    if (pendingFlags[slot] != 0) {
                        // Keeps the live bits 2 and 4 and takes every other bit from the saved
                        // copy.
                        flags[slot] = pendingFlags[slot] | (flags[slot] & 6);
                        pendingFlags[slot] = 0;
                    }
                }
            }
            else {
                slotStats[slot][7] = 0;
                // 0xFFFFFFF9 clears exactly the bits with values 2 and 4.
                pendingFlags[slot] = flags[slot] & 0xFFFFFFF9;
                flags[slot] = 0x200 | (flags[slot] & 6);
            }
            break;

        case 5:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                if (unitStats[slot][8] <= 0) {
                    altWaitTimers[slot] = 10000;
                    return;
                }
                // Subtracts the row's amount and floors at 0; e.g. 3 minus 5 gives 0.
                unitStats[slot][8] -= Screen.textLines[opcode][2];
                if (unitStats[slot][8] <= 0) {
                    unitStats[slot][8] = 0;
                }
            }
            break;

        case 8:
            if( (isEnemy & 2) == 0 ) {
                // When mask bit 1 is set the duration is left alone, and only opcode 29 also
                // resets the slot's motion code.
                clearSlotStatus((byte) Screen.textLines[opcode][2], slot);
                if( (Screen.textLines[opcode][2] & 1) == 0 ) {
                    durations[slot] = 0;
                }
                else if( opcode == 29 ) {
                    actionStates[slot] = 0;
                }
            }
            break;

        case 9:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                unitStats[slot][11] += Screen.textLines[opcode][2];
                // Adds and caps, so 250 plus 10 gives 255.
                if (unitStats[slot][11] >= 255) {
                    unitStats[slot][11] = 255;
                }
            }
            else {
                durations[slot] = 0;
                slotStats[slot][1] += Screen.textLines[opcode][2];
                if (slotStats[slot][1] >= 255) {
                    slotStats[slot][1] = 255;
                }
                // Replaces the marker with 1 while keeping bits 2 and 4.
                flags[slot] = 1 | (flags[slot] & 6);
            }
            break;

        case 10:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                // ORs the mask in, so bits already set stay set.
                unitStats[slot][21] |= Screen.textLines[opcode][2];
            }
            else {
                durations[slot] = 0;
                slotStats[slot][6] |= Screen.textLines[opcode][2];
                // Only these opcodes set a marker (8, 16, 32, 64, 128); any other opcode leaves
                // flags unchanged.
                if (opcode == 7) {
                    flags[slot] = 8| (flags[slot] & 6);
                }
                else if (opcode == 11) {
                    flags[slot] = 16| (flags[slot] & 6);
                }
                else if (opcode == 15) {
                    flags[slot] = 32| (flags[slot] & 6);
                }
                else if (opcode == 27) {
                    flags[slot] = 64| (flags[slot] & 6);
                }
                else if (opcode == 31) {
                    flags[slot] = 128| (flags[slot] & 6);
                }
            }
            break;

        case 11:
            if( (isEnemy & 2) == 0 ) {
                durations[slot] = 0;
                // Raises column 3 by the row's column 2 and column 2 by the row's column 8, each
                // capped at 255.
                slotStats[slot][3] += Screen.textLines[opcode][2];
                if (slotStats[slot][3] > 255) {
                    slotStats[slot][3] = 255;
                }
                slotStats[slot][2] += Screen.textLines[opcode][8];
                if (slotStats[slot][2] > 255) {
                    slotStats[slot][2] = 255;
                }
            }
            break;

        case 12:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                // Mirror of type 4: column 25 rises by one up to 2, after which the timer becomes
                // 10000.
                if (unitStats[slot][25] >= 2) {
                    altWaitTimers[slot] = 10000;
                    return;
                }
                unitStats[slot][25]++;
                break;
            }
            durations[slot] = 0;
            // Steps column 7 up: 0 becomes 1 and clears 0x200 (0x5ff also drops every bit above
            // 0x400); 1 becomes 2 and saves flags before setting 0x100; at 2 the timer is set to
            // 10000.
            if( slotStats[slot][7] >= 2 ) {
                durations[slot] = 10000;
                return;
            }
            if( slotStats[slot][7] <= 0 ) {
                slotStats[slot][7] = 1;
                if((flags[slot] & 0x200) != 0) {
                    flags[slot] &= 0x5ff;
                    // 恢复暂存的状态位
                    if (pendingFlags[slot] != 0) {
                        flags[slot] = pendingFlags[slot] | (flags[slot] & 6);
                        pendingFlags[slot] = 0;
                    }
                }
            }
            else {
                slotStats[slot][7] = 2;
                pendingFlags[slot] = flags[slot] & 0xFFFFFFF9;
                flags[slot] = 0x100 | (flags[slot] & 6);
            }
            break;

        case 13:
            if( (isEnemy & 2) == 0 ) {
                durations[slot] = 0;
                slotStats[slot][3] += Screen.textLines[opcode][2];
                if (slotStats[slot][3] >= 255) {
                    slotStats[slot][3] = 255;
                }
            }
            break;

        case 14:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                unitStats[slot][10] -= Screen.textLines[opcode][2];
                if (unitStats[slot][10] <= 0) {
                    unitStats[slot][10] = 0;
                }
            }
            else {
                durations[slot] = 0;
                // Lowers the stat by the row's amount, floored at 0.
                slotStats[slot][0] -= Screen.textLines[opcode][2];
                if (slotStats[slot][0] <= 0) {
                    slotStats[slot][0] = 0;
                }
            }
            break;

        case 15:
            if( (isEnemy & 2) != 0 ) {
                // Wipes the status and every selection entry for the slot without touching either
                // timer.
                unitStats[slot][24] = 0;
                for( ioffset = 0; ioffset < selectionMasks[slot + 4].length; ioffset++) {
                    selectionMasks[slot + 4][ioffset] = 0;
                }
            }
            else {
                Screen.playerData.units[slot].statusFlags = 0;
                for( ioffset = 0; ioffset < selectionMasks[slot].length; ioffset++) {
                    selectionMasks[slot][ioffset] = 0;
                }
            }
            break;

        case 16:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                unitStats[slot][10] += Screen.textLines[opcode][2];
                if (unitStats[slot][10] >= 255) {
                    unitStats[slot][10] = 255;
                }
            }
            else {
                durations[slot] = 0;
                slotStats[slot][0] += Screen.textLines[opcode][2];
                if (slotStats[slot][0] >= 255) {
                    slotStats[slot][0] = 255;
                }
                // Opcode 4 sets bit 2 and any other opcode bit 4, the bits that the mask 6
                // rewrites preserve.
                if( opcode == 4 ) {
                    flags[slot] |= 2;
                }
                else {
                    flags[slot] |= 4;
                }
            }
            break;

        case 17:
            if( (isEnemy & 2) != 0 ) {
                altWaitTimers[slot] = 0;
                unitStats[slot][21] = 0;
            }
            else {
                durations[slot] = 0;
                slotStats[slot][6] = 0;
                // Dropping pendingFlags here means no later step of column 7 restores the old
                // marker.
                flags[slot] = 1024 | (flags[slot] & 6);
                pendingFlags[slot] = 0;
            }
            break;
        }

        // Only player slots redraw their status ring.
        if( (isEnemy & 2) == 0 ) {
            // 刷新buff图标
            drawStatusRing(slot);
        }
    }

    /**
     * With true, searches forward from activeIndex + 1 for the first unit with none of bits 0x33
     * set, leaving -1 if none; with false, searches backward and leaves -2. E.g. activeIndex 1,
     * unit 2 flagged, unit 3 clear gives 3.
     */
    private static void selectSlot(boolean flag)
    {
        int i;
        
        if(flag) {
        	selectedIndex = -1;
            for(i = activeIndex + 1; i < 4; i++)
                if((Screen.playerData.units[i].statusFlags & 0x33) == 0)
                {
                    selectedIndex = i;
                    return;
                }

            return;
        }
        selectedIndex = -2;
        for(i = activeIndex - 1; i >= 0; i--)
            if((Screen.playerData.units[i].statusFlags & 0x33) == 0)
            {
                selectedIndex = i;
                return;
            }

    }
    
    /**
     * Adds 6 per call and clamps at 24; from 0 it reaches 24 on the fourth call and returns true
     * on the fifth.
     */
    private static boolean riseStep(int slot)
    {
        actionStates[slot] = 4;
        if(heights[slot] == 24)
        {
            actionStates[slot] = 0;
            slotFlags[slot] = 0;
            return true;
        }
        slotFlags[slot]++;
        heights[slot] += 6;
        if(heights[slot] >= 24)
            heights[slot] = 24;
        return false;
    }
    
    /**
     * Subtracts 6 per call with no clamp, so a height that is not a multiple of 6 ends below 0;
     * returns true once it is at or below 0.
     */
    private static boolean fallStep(int slot)
    {
    	actionStates[slot] = 5;
        if(heights[slot] <= 0)
        {
            slotFlags[slot] = 0;
            actionStates[slot] = 0;
            return true;
        }
        slotFlags[slot]++;
        heights[slot] -= 6;
        return false;
    }

    /**
     * Finishes only when selectedSlot2 exceeds 10; this method never changes selectedSlot2, so it
     * keeps counting frames until something else does.
     */
    private static boolean waitStep(int slot)
    {
        int i = selectedSlot2 - 10;
        actionStates[slot] = 10;
        if(i > 0)
        {
        	slotFlags[slot] = 0;
            return true;
        } else
        {
        	slotFlags[slot]++;
            return false;
        }
    }
    
    /**
     * Lowers every unit without bits 1 or 2 by 12 per call and returns true only once each such
     * unit's computed position is past screenWidth; the margin term is 0 when viewWidth exceeds
     * screenWidth, else 68. With no such units it returns true at once.
     */
    private static boolean retreatAll()
    {

        boolean flag = true;
        for(int i = 0; i < 4; i++)
            if((Screen.playerData.units[i].statusFlags & 3) == 0)
            {
            	slotFlags[i]++;
                actionStates[i] = 5;
                heights[i] -= 12;
                if(Display.screenWidth - ((Display.viewWidth > Display.screenWidth ? 0 : 68) + 50) + i * 5 - heights[i] <= Display.screenWidth)
                    flag = false;
            }

        return flag;
    }

    /**
     * Frame 0 plays sound 132 and lowers by 1, frame 2 raises by 2 and frame 3 lowers by 1, so
     * height ends unchanged; the ninth call finishes.
     */
    private static boolean actionStep(int slot)
    {
        attacking[slot] = false;
        actionStates[slot] = 7;
        
        if(slotFlags[slot] == 0)
        {
            Display.playSound(132);
            heights[slot]--;
        }
        if(slotFlags[slot] == 2)
            heights[slot] += 2;
        if(slotFlags[slot] == 3)
            heights[slot]--;
        
        if(slotFlags[slot] >= 8)
        {
        	slotFlags[slot] = 0;
            // Follow-up code from actionData: 0 or 2 gives 3, 1 gives 9, 3 gives 6 and sets
            // attacking, anything else gives 0.
            if(actionData[slot][0] != 0 && actionData[slot][0] != 2)
                if(actionData[slot][0] == 1)
                	actionStates[slot] = 9;
                else
                if(actionData[slot][0] == 3)
                {
                	attacking[slot] = true;
                	actionStates[slot] = 6;
                } else
                	actionStates[slot] = 0;
            else
            	actionStates[slot] = 3;

            return true;
        } else
        {
        	slotFlags[slot]++;
            return false;
        }
    }
    
    private static boolean spinStep(int slot)
    {
        actionStates[slot] = 8;
        // Per-frame height and offset deltas: frames 1 to 4 add 6 to height and +2, +1, -1, -2 to
        // the offset, so height gains 24 and the offset returns to its start.
        int psl[][] = {
            {
                0, 0
            }, {
                6, 2
            }, {
                6, 1
            }, {
                6, -1
            }, {
                6, -2
            }, {
                0, 0
            }, {
                0, 0
            }, {
                0, 0
            }, {
                0, 0
            }, {
                0, 0
            }
        };
        
        // Frames 0 to 9 apply table rows; the eleventh call, with the counter at 10, finishes.
        if(slotFlags[slot] > 9)
        {
        	slotFlags[slot] = 0;
            return true;
        } else
        {
            heights[slot] += psl[slotFlags[slot]][0];
            heightOffsets[slot] += psl[slotFlags[slot]][1];
        	slotFlags[slot]++;
        	return false;
        }
    }
    
    /**
     * Sixteen calls make one cycle; ticks 6 to 8 reuse the deltas of ticks 2 to 4. Traced,
     * phaseFlags goes 0, 8, 12, 14, 10, 0, 4, 6, 2, then 0 for ticks 9 to 15, and the call at tick
     * 15 resets the counter and returns true.
     */
    private static boolean updatePhase()
    {
        if(pendingTicks < 9)
        {
            int i = pendingTicks;
            if(i > 5)
                i -= 4;
            phaseFlags = i != 1 ? i != 2 ? i != 3 ? i != 4 ? 0 : phaseFlags - 4 : phaseFlags + 2 : phaseFlags + 4 : phaseFlags + 8;
        } else
        {
            phaseFlags = 0;
        }
        if(pendingTicks == 15)
        {
            pendingTicks = 0;
            return true;
        } else
        {
        	pendingTicks++;
            return false;
        }
    }

    public final boolean isNotFinished()
    {
        // Page 28 is the end page; syncPage clears the widgets when it is entered.
        return currentPage != 28;
    }

    /**
     * Distance from the anchor to the right edge of frame 0.
     */
    private static int measureLeft(Sprite sprite)
    {
        return sprite.getFrameWidth(0, 0) - sprite.getAnchorX(0);
    }

    private static int measureRight(Sprite sprite)
    {
        // Frame 0's height minus its anchor Y.
        return sprite.getFrameHeight(0, 0) - sprite.getAnchorY(0);
    }
    
    public final void syncPage()
    {
        // All work below runs only on a page change; super.syncPage always runs.
        if(currentPage != pendingPage)
        {
            if(pendingPage != 19)
            {
            	// Page 19 keeps the current cursorId.
            	cursorId = -1;
            }
            if(currentPage == 1)
            {
                Screen.setCursorPosition(150, 151);
            }
            // Entering page 5 restores the highlight to the selected entry, pages 3 and 4 keep it,
            // and every other page clears it.
            if(pendingPage == 5)
            {
                if(actionMenu.selected != -1)
                	actionMenu.highlighted = actionMenu.selected;
            } else
            if(pendingPage != 3 && pendingPage != 4)
            	actionMenu.highlighted = -1;
            if(currentPage == 6)
            {
                Screen.setCursorPosition(-2, -2);
            }
            if(currentPage == 7)
            {
            	Screen.markWidgetClean(actionMenu);
            }
            // Pages 3 and 4 set actionMenu.ready to false on entry, so leaving them sets it back.
            if(currentPage == 3)
            {
            	actionMenu.ready = true;
            	Screen.markWidgetClean(infoPane);
            }
            if(currentPage == 4)
            {
                actionMenu.ready = true;
                Screen.markWidgetClean(bagMenu);
                Screen.markWidgetClean(downCursor);
            }
            if(pendingPage == 28)
            {
                clearWidgets();
            }
            if(pendingPage == 1)
            {
            	actionMenu.highlighted = -1;
                actionMenu.focusable = true;
                focusWidget(actionMenu);
                actionMenu.selectIndex(lastChoice[activeIndex][0]);
                int i;
                // activeSlot becomes the first unit with neither bit 1 nor 2 set, or 4 if every
                // unit has one.
                for(i = 0; i < 4 && (Screen.playerData.units[i].statusFlags & 3) != 0; i++);
                activeSlot = i;
                // The second coordinate is 151 only when activeIndex is past that first available
                // slot, otherwise -1.
                Screen.setCursorPosition(150, activeIndex > activeSlot ? 151 : -1);
            }
            if(pendingPage == 3)
            {
            	actionMenu.ready = false;
                focusWidget(infoPane);
                infoPane.selectIndex(lastChoice[activeIndex][1]);
            }
            if(pendingPage == 4)
            {
            	actionMenu.ready = false;
                // A negative stored choice is offset by 100 for downCursor, so -3 selects index
                // 97.
                if(lastChoice[activeIndex][1] >= 0)
                {
                    focusWidget(bagMenu);
                    bagMenu.selectIndex(lastChoice[activeIndex][1]);
                } else
                {
                    focusWidget(downCursor);
                    downCursor.selectIndex(100 + lastChoice[activeIndex][1]);
                }
            }
            drawOverlay(pendingPage);
        }
        super.syncPage();
    }
}

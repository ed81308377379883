/**
 * Loads the battle data tables from numbered resources into static arrays that the rest of the
 * program reads, and builds the touch hotspot rectangles for each overlay mode from unit
 * positions, column offsets and the screen size. The constructor parses every table in a fixed
 * order and then zeroes the per-slot working arrays, so building a new instance resets this shared
 * state. drawOverlay reads unitStats, groupMembers, heights and heightOffsets, so those must
 * already hold current positions when it runs. setStage records the current stage and frame and
 * restarts the stage counter.
 */
public final class GameState extends Screen {
    public static Sprite activeMon;
    public static int selectedSlot2;
    /**
     * Four slots of eight ints; the constructor reallocates it, so each new instance starts from
     * zeros.
     */
    public static int[][] slotStats = new int[4][8];
    public static int stage;
    public static int fadeStep;
    private int frame;
    /**
     * Sprites picked by column 37 of a unitStats row when drawOverlay measures a visible unit's x
     * offset.
     */
    private static Sprite[] heroes = new Sprite[4];
    public static int[][] actionData;
    private int[] pendingItem;
    public static int columnIndex;
    public static int cursorY3;
    public static int chosenAction;
    public static byte[] slotFlags;
    public static byte[][] selectionMasks;
    public static byte[][] effectQueues;
    public static byte[] bufferCounts;
    public static int[] flags;
    /**
     * Per-column amounts subtracted from the x of each of the four column hotspots; heightOffsets
     * does the same for y.
     */
    public static short[] heights;
    public static byte[] heightOffsets;
    public static boolean[] attacking;
    public static int activeIndex = 0;
    public static short[][] enemyTemplates;
    /**
     * Per-unit rows; drawOverlay treats column 26 equal to 1 as visible, columns 1 and 2 as the
     * base x and y, 33 as a y offset, 34 as height, 35 as width and 38 as an x offset.
     */
    public static int[][] unitStats;
    public static int[] pendingFlags;
    public static byte[][] pairTable;
    public static byte[][][] cellGrid;
    public static short[][] abilityTable;
    public static int activeSet;
    /**
     * Row activeSet lists unit indices in display order; groupCounts holds a value for each member
     * at the same position.
     */
    public static byte[][] groupMembers;
    public static byte[][] groupCounts;
    private static byte[][] animFrames;
    public static int[] cachedLevels;
    public static int activeSlot;

    // Rebuilds the touch hotspots for the given overlay mode.
    private static void drawOverlay(int mode) {
        Screen.clearHotspotMask();
        int index = 0;
        switch (mode) {
            case 1: {
                // When activeIndex is not past activeSlot the mode gets an empty hotspot list.
                if (GameState.activeIndex <= GameState.activeSlot) {
                    Screen.initHotspots(0);
                    return;
                }
                Screen.initHotspots(1);
                int width = 40;
                // yres greater than xres means a portrait screen, which gets a taller button
                // placed higher above the bottom. At 240x320 the top is 320-58-46 = 216; at
                // 320x240 it is 240-166-40 = 34.
                int height = (Engine.yres > Engine.xres) ? 46 : 40;
                int top = (Engine.yres > Engine.xres) ? Engine.yres - 0 - 58 - 46 : Engine.yres - 0 - 166 - 40;
                Screen.setHotspot(0, Engine.xres - width, top, width, height, 1L << 13, 1L << 13, 0);
                break;
            }
            // Any mode not listed gets no hotspots and returns early, so it also skips the
            // trailing button that mode 5 adds.
            default: {
                Screen.initHotspots(0);
                return;
            }
            case 3:
            case 4: {
                Screen.initHotspots(1);
                // Modes 3 and 4 place one 40x40 button at the right edge, 126 pixels above the
                // bottom in landscape and 166 in portrait; at 240x320 its top is 320-166-40 = 114.
                int be2 = 126;
                if (Engine.yres > Engine.xres) {
                    be2 = 166;
                }
                Screen.setHotspot(0, Engine.xres - 40, Engine.yres - 0 - be2 - 40, 40, 40, 1L << 13, 1L << 13, 0);
                break;
            }
            case 5: {
                // Each sub-mode allocates one more slot than the targets it fills, so the spare
                // slot at index takes the shared button written after this switch.
                switch (GameState.cursorY3) {
                    case 1: {
                        Screen.initHotspots(2);
                        // The minimum corner starts at the screen size and the maximum at zero, so
                        // the first visible unit sets the bounds and later ones only widen them.
                        int gx = Engine.xres;
                        int gy = Engine.yres;
                        int gw = 0;
                        int gh = 0;
                        // Bounding box of all visible units.
                        for (int i = 0; i < GameState.unitStats.length; ++i) {
                            final byte ti = GameState.groupMembers[GameState.activeSet][i];
                            if (GameState.unitStats[ti][26] == 1) {
                                // The value measureRight returns for the unit's sprite shifts both
                                // x bounds of that unit.
                                final int offset = measureRight(GameState.heroes[GameState.unitStats[ti][37]]);
                                if (gx > GameState.unitStats[ti][1] + offset) {
                                    gx = GameState.unitStats[ti][1] + offset;
                                }
                                if (gy > GameState.unitStats[ti][2] + GameState.unitStats[ti][33]) {
                                    gy = GameState.unitStats[ti][2] + GameState.unitStats[ti][33];
                                }
                                if (gw < GameState.unitStats[ti][1] + GameState.unitStats[ti][35] + offset) {
                                    gw = GameState.unitStats[ti][1] + GameState.unitStats[ti][35] + offset;
                                }
                                if (gh < GameState.unitStats[ti][2] + GameState.unitStats[ti][33] + GameState.unitStats[ti][34]) {
                                    gh = GameState.unitStats[ti][2] + GameState.unitStats[ti][33] + GameState.unitStats[ti][34];
                                }
                            }
                        }
                        // The box is grown by one pixel on each side; bounds 100..140 give a
                        // hotspot at x 99 with width 42.
                        Screen.setHotspot(index++, gx - 1, gy - 1, gw - gx + 2, gh - gy + 2, (1L << 25) | (1L << 14), (1L << 25) | (1L << 14), 0);
                        Screen.hotspotSelected = 0;
                        break;
                    }
                    case 2: {
                        // One hotspot per unit plus the button; hidden units still take their slot
                        // with a zero-size rectangle at (-1,-1), so hotspot i always matches
                        // position i in the group.
                        Screen.initHotspots(GameState.unitStats.length + 1);
                        for (int i = 0; i < GameState.unitStats.length; ++i) {
                            int gx = -1;
                            int gy = -1;
                            int gw = 0;
                            int gh = 0;
                            final byte ti = GameState.groupMembers[GameState.activeSet][i];
                            if (GameState.unitStats[ti][26] == 1) {
                                // This sub-mode uses column 38 as the x offset instead of
                                // measuring the sprite.
                                gx = GameState.unitStats[ti][1] + GameState.unitStats[ti][38] - 1;
                                gy = GameState.unitStats[ti][2] + GameState.unitStats[ti][33] - 1;
                                gw = GameState.unitStats[ti][35] + 2;
                                gh = GameState.unitStats[ti][34] + 2;
                            }
                            Screen.setHotspot(index++, gx, gy, gw, gh, (1L << 25) | (1L << 14), (1L << 25) | (1L << 14), i);
                        }
                        // Shrink hotspots in the same column so they do not overlap the next one below.
                        for (int i = 0; i < GameState.unitStats.length; ++i) {
                            // Only the lower-indexed hotspot is trimmed, and only when it starts
                            // above the other. With the same x, i at y 50 with height 30 and j at
                            // y 70, i's height becomes 70-50-1 = 19, so it ends at row 69.
                            for (int j = i + 1; j < GameState.unitStats.length; ++j) {
                                final int[] ti2 = Screen.hotspots[i];
                                final int[] tj = Screen.hotspots[j];
                                if (ti2[0] == tj[0]) {
                                    if (ti2[1] < tj[1]) {
                                        if (ti2[1] + ti2[3] >= tj[1]) {
                                            ti2[3] = tj[1] - ti2[1] - 1;
                                        }
                                    }
                                }
                            }
                        }
                        // The hotspot matching the current column starts selected.
                        Screen.hotspotSelected = GameState.columnIndex;
                        break;
                    }
                    case 4: {
                        Screen.initHotspots(2);
                        // Column c sits at x = xres - (50 portrait or 118 landscape) + c*5 -
                        // heights[c], and at y = (yres-218)/2 + (10 portrait or -5+19 = 14
                        // landscape) + c*40 - heightOffsets[c]. At 240x320, column 1 with zero
                        // offsets gives (195, 101), so the 40x40 hotspot starts at (181, 87).
                        final int hsx = Engine.xres - ((Engine.yres > Engine.xres) ? 50 : 118) + GameState.columnIndex * 5 - GameState.heights[GameState.columnIndex];
                        final int hsy = (Engine.yres - 0 - 58 - 160) / 2 + ((Engine.yres > Engine.xres) ? (10) : 15 - 20) + ((Engine.yres > Engine.xres) ? 0 : 10 + 9) + GameState.columnIndex * 40 - GameState.heightOffsets[GameState.columnIndex];
                        final int hsw = 0;
                        final int hsh = 0;
                        Screen.setHotspot(index++, hsx - 14, hsy - 14, 40, 40, (1L << 25) | (1L << 14), (1L << 25) | (1L << 14), GameState.columnIndex);
                        break;
                    }
                    case 8: {
                        Screen.initHotspots(2);
                        int gx = Engine.xres;
                        int gy = Engine.yres;
                        int gw = 0;
                        int gh = 0;
                        // One offset, from the first party member's font sprite, is added to the x
                        // of all four columns.
                        final int offset = measureRight(Screen.fontCache[Screen.playerData.members[0].fontIndex]);
                        // The box covers all four column cells, each taken as 21 wide and 24 tall
                        // from its computed corner.
                        for (int i = 0; i < 4; ++i) {
                            if (gx > Engine.xres - ((Engine.yres > Engine.xres) ? 50 : 118) + i * 5 - GameState.heights[i] + offset) {
                                gx = Engine.xres - ((Engine.yres > Engine.xres) ? 50 : 118) + i * 5 - GameState.heights[i] + offset;
                            }
                            if (gy > (Engine.yres - 0 - 58 - 160) / 2 + ((Engine.yres > Engine.xres) ? 10 : 15 - 20) + ((Engine.yres > Engine.xres) ? 0 : 10 + 9) + i * 40 - GameState.heightOffsets[i]) {
                                gy = (Engine.yres - 0 - 58 - 160) / 2 + ((Engine.yres > Engine.xres) ? 10 : 15 - 20) + ((Engine.yres > Engine.xres) ? 0 : 10 + 9) + i * 40 - GameState.heightOffsets[i];
                            }
                            if (gw < Engine.xres - ((Engine.yres > Engine.xres) ? 50 : 118) + i * 5 - GameState.heights[i] + offset + 21) {
                                gw = Engine.xres - ((Engine.yres > Engine.xres) ? 50 : 118) + i * 5 - GameState.heights[i] + offset + 21;
                            }
                            if (gh < (Engine.yres - 0 - 58 - 160) / 2 + ((Engine.yres > Engine.xres) ? 10 : 15 - 20) + ((Engine.yres > Engine.xres) ? 0 : 10 + 9) + i * 40 - GameState.heightOffsets[i] + 24) {
                                gh = (Engine.yres - 0 - 58 - 160) / 2 + ((Engine.yres > Engine.xres) ? 10 : 15 - 20) + ((Engine.yres > Engine.xres) ? 0 : 10 + 9) + i * 40 - GameState.heightOffsets[i] + 24;
                            }
                        }
                        // The box is kept at least 40 pixels in each direction; a 21-wide span
                        // becomes gw = gx + 40.
                        if (gw - gx < 40) {
                            gw = gx + 40;
                        }
                        if (gh - gy < 40) {
                            gh = gy + 40;
                        }
                        Screen.setHotspot(index++, gx - 1, gy - 1, gw - gx + 2, gh - gy + 2, (1L << 25) | (1L << 14), (1L << 25) | (1L << 14), 0);
                        Screen.hotspotSelected = 0;
                        break;
                    }
                    case 16: {
                        Screen.initHotspots(5);
                        // One 40x40 hotspot per column, using the same position formula as
                        // sub-mode 4 and passing the column number as its value.
                        for (int i = 0; i < 4; ++i) {
                            final int hsx3 = Engine.xres - ((Engine.yres > Engine.xres) ? 50 : 118) + i * 5 - GameState.heights[i];
                            final int hsy3 = (Engine.yres - 0 - 58 - 160) / 2 + ((Engine.yres > Engine.xres) ? (10) : 15 - 20) + ((Engine.yres > Engine.xres) ? 0 : 10 + 9) + i * 40 - GameState.heightOffsets[i];
                            Screen.setHotspot(index++, hsx3 - 14, hsy3 - 14, 40, 40, (1L << 25) | (1L << 14), (1L << 25) | (1L << 14), i);
                        }
                        Screen.hotspotSelected = 0;
                        break;
                    }
                }
                // Every mode 5 sub-mode ends with the same right-edge button as mode 1, written at
                // the next free index after the targets.
                final int width = 40;
                int height = (Engine.yres > Engine.xres) ? 46 : 40;
                int top = (Engine.yres > Engine.xres) ? Engine.yres - 0 - 58 - 46 : Engine.yres - 0 - 166 - 40;
                Screen.setHotspot(index, Engine.xres - width, top, width, height, 1L << 13, 1L << 13, 0);
                break;
            }
            case 26:
            case 27: {
                Screen.initHotspots(1);
                final int we = 0;
                final int ye = 3;
                final int he = 3;
                // One strip across the bottom: x 2, y yres-102, width xres-4 and height 42, so at
                // 240x320 it is (2, 218, 236, 42).
                Screen.setHotspot(0, we + ye - 1, Engine.yres - 0 - 58 - 46 + he - 1, Engine.xres - 6 + 2, 46 - 6 + 2, (1L << 25) | (1L << 14), (1L << 25) | (1L << 14), 0);
                break;
            }
        }
    }

    public GameState() {
        final short[] defaults = {-1, -1, -1, -1};
        this.pendingItem = new int[4];
        GameState.fadeStep = -1;
        Engine.loadFontData("cp", 30, Screen.titleMenuOffset);
        // Each record follows a 2-byte count: four unsigned bytes, three shorts read by
        // Engine.readShort, then fifteen unsigned bytes, for 25 bytes per record. Masking with
        // 0xFF keeps byte fields in 0..255; a count of 3 consumes 2 + 75 bytes.
        final byte[] buf = Engine.readResource(15);
        int pos = 0;
        int len = Engine.readShort(buf, pos);
        pos += 2;
        GameState.enemyTemplates = new short[len][22];
        for (int i = 0; i < len; ++i) {
            GameState.enemyTemplates[i][0] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][1] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][2] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][3] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][4] = (short)Engine.readShort(buf, pos);
            pos += 2;
            GameState.enemyTemplates[i][5] = (short)Engine.readShort(buf, pos);
            pos += 2;
            GameState.enemyTemplates[i][6] = (short)Engine.readShort(buf, pos);
            pos += 2;
            GameState.enemyTemplates[i][7] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][8] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][9] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][10] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][11] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][12] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][13] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][14] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][15] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][16] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][17] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][18] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][19] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][20] = (short)(buf[pos++] & 0xFF);
            GameState.enemyTemplates[i][21] = (short)(buf[pos++] & 0xFF);
        }
        final byte[] buf2 = Engine.readResource(16);
        int pos21 = 0;
        len = Engine.readShort(buf2, pos21);
        pos21 += 2;
        // Each ability record is sixteen unsigned bytes following the count.
        GameState.abilityTable = new short[len][16];
        for (int j = 0; j < len; ++j) {
            GameState.abilityTable[j][0] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][1] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][2] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][3] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][4] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][5] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][6] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][7] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][8] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][9] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][10] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][11] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][12] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][13] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][14] = (short)(buf2[pos21++] & 0xFF);
            GameState.abilityTable[j][15] = (short)(buf2[pos21++] & 0xFF);
        }
        final byte[] buf3 = Engine.readResource(4);
        int mm = 0;
        // This table has no count prefix and always reads 6*49*14 = 4116 raw signed bytes.
        GameState.cellGrid = new byte[6][49][14];
        for (int i2 = 0; i2 < 6; ++i2) {
            for (int j2 = 0; j2 < 49; ++j2) {
                for (int k = 0; k < 14; ++k) {
                    GameState.cellGrid[i2][j2][k] = buf3[mm++];
                }
            }
        }
        final byte[] buf4 = Engine.readResource(20);
        int idx = 0;
        // Twelve fixed pairs, 24 bytes, with no count prefix.
        GameState.pairTable = new byte[12][2];
        for (int i3 = 0; i3 < 12; ++i3) {
            for (int j3 = 0; j3 < 2; ++j3) {
                GameState.pairTable[i3][j3] = buf4[idx++];
            }
        }
        final byte[] buf5 = Engine.readResource(21);
        int mm2 = 0;
        GameState.groupMembers = new byte[5][];
        GameState.groupCounts = new byte[5][0];
        for (int i4 = 0; i4 < 5; ++i4) {
            // Each of the five groups starts with a one-byte count, followed by that many (member,
            // count) byte pairs. The count is a signed byte, so a value above 127 is negative and
            // the array allocation throws NegativeArraySizeException.
            final byte n36 = buf5[mm2++];
            GameState.groupMembers[i4] = new byte[n36];
            GameState.groupCounts[i4] = new byte[n36];
            for (int j4 = 0; j4 < n36; ++j4) {
                GameState.groupMembers[i4][j4] = buf5[mm2++];
                GameState.groupCounts[i4][j4] = buf5[mm2++];
            }
        }
        final byte[] buf6 = Engine.readResource(22);
        int mm3 = 0;
        len = Engine.readShort(buf6, mm3);
        mm3 += 2;
        // Count-prefixed triples kept as signed bytes, without the 0xFF mask used above.
        GameState.animFrames = new byte[len][3];
        for (int i5 = 0; i5 < len; ++i5) {
            for (int j5 = 0; j5 < 3; ++j5) {
                GameState.animFrames[i5][j5] = buf6[mm3++];
            }
        }
        final byte[] buf7 = Engine.readResource(23);
        int mm4 = 0;
        len = Engine.readShort(buf7, mm4);
        mm4 += 2;
        // A 2-byte count, then one 4-byte int from Engine.readInt per entry.
        GameState.cachedLevels = new int[len];
        for (int i6 = 0; i6 < len; ++i6) {
            GameState.cachedLevels[i6] = Engine.readInt(buf7, mm4);
            mm4 += 4;
        }
        // Working arrays are reallocated on every construction, clearing any values a previous
        // instance left in these statics.
        GameState.slotFlags = new byte[4];
        GameState.heights = new short[4];
        GameState.heightOffsets = new byte[4];
        GameState.attacking = new boolean[4];
        GameState.actionData = new int[4][3];
        GameState.selectionMasks = new byte[13][8];
        GameState.effectQueues = new byte[13][8];
        GameState.bufferCounts = new byte[13];
        GameState.slotStats = new int[4][8];
        GameState.flags = new int[4];
        GameState.pendingFlags = new int[4];
        Engine.reset();
    }

    /**
     * The stage is static and seen by all code, while frame belongs to this instance; zeroing
     * Screen.stageCounter makes the new stage count from its start.
     */
    public final void setStage(final int stage, final int frame) {
        GameState.stage = stage;
        this.frame = frame;
        Screen.stageCounter = 0;
    }

}

// Battle screen: places the enemy formation, loads the battle sprites and builds the battle menus.
public final class GameState extends Screen {
    public static Sprite markerSprite;

    public static Sprite cursorSprite;

    public static int seatCountdown;

    private int[] optionSlots = new int[5];

    public static int selectedSlot;

    public static int selectedSlot2;

    public static int[][] slotStats = new int[4][8];

    public static int animationTimer = 0;

    public static int selectedIndex;

    public static Sprite backgroundSprite;

    public static int backgroundId;

    public static int loadedBackgroundId;

    private int frame;

    private static Sprite[] heroes = new Sprite[4];

    private static byte[][] dataBlocks = new byte[4][];

    public static int activeCount;

    public static byte actionStates[] = {
        0, 0, 0, 0
    };

    public static byte selectionMasks[][];

    public static int flags[];

    public static short heights[];

    public static byte heightOffsets[];

    public static boolean attacking[];

    public static int animFrame = 0;

    public static int columnIndex = 0;

    public static int durations[];

    public static int altWaitTimers[];

    public static int levelUps[][];

    public static int turnOrder[];

    public static boolean autoBattle;

    public static boolean defeatShown;

    public static short enemyTemplates[][];

    public static int unitStats[][];

    public static int stage;

    public static Menu headerMenu;

    public static Menu menuList;

    public static Menu actionMenu;

    public static Menu infoPane;

    public static Menu bagMenu;

    public static Menu downCursor;

    public static Menu footerPane;

    public int cursorId;

    public static int offsetX;

    public static int blinkTimer;

    public static int centerX;

    public static int statusTimers[];

    public static int activeSet;

    public static byte groupMembers[][];

    public static byte activeUnits[];

    public static final byte trainingCosts[][] = { { 10, 58 }, { 10, 16 }, { 10, 100 }, { 46, 58 }, { 46, 16 }, { 46, 100 }, { 82, 58 }, { 82, 16 }, { 82, 100 } };

    public static final byte shopPrices[][] = { { 5, 12 }, { 5, 76 }, { 60, 58 }, { 60, 16 }, { 60, 100 }, { 95, 58 }, { 95, 16 }, { 95, 100 } };

    public static final byte questRewards[][] = { { 10, 12 }, { 10, 76 }, { 60, 12 }, { 60, 76 } };

    private boolean busy;

    private static byte[][] animFrames;

    public static int activeSlot;

    // Runs one step of battle loading per call; returns true once everything is ready.
    public final boolean loadBattle()
    {
        // Each call runs only the case for the current Screen.loadPhase and then moves it on (0,
        // 1, 2, 3, 4, then 100), so a full load takes six calls. Only phase 100 returns true. Any
        // other phase value falls to default and returns false without advancing.
        switch(Screen.loadPhase)
        {
        case 0:
            System.gc();
            io.loadResource(0);
            Screen.loadPhase = 1;
            break;

        case 1:
            // The background is reloaded only when backgroundId differs from the last loaded id or
            // nothing is loaded yet. A later battle with the same backgroundId reuses the sprite
            // and skips the archive.
            if(loadedBackgroundId != backgroundId || backgroundSprite == null)
            {
                io.openArchive("bg", 28, Screen.backgroundTable);
                // Loads images 2n and 2n+1 of the bg archive into slot 60, with n taken from
                // column 0 of this background's animFrames row; for n = 3 that is images 6 and 7.
                backgroundSprite = Screen.loadFont(60, 0 + 2 * animFrames[backgroundId][0], 1 + 2 * animFrames[backgroundId][0]);
                io.closeArchive();
                loadedBackgroundId = backgroundId;
            }
            // centerX is half the screen width, for example 120 on a 240-wide screen, and the
            // background frame is drawn at that x.
            centerX = io.screenWidth >> 1;
            io.bufferGraphics.setColor(0);
            backgroundSprite.currentAnim = animFrames[backgroundId][2];
            // The clip is widened to the whole buffer first, so the black fill clears the entire
            // image rather than only a region left clipped by earlier drawing.
            io.bufferGraphics.setClip(0, 0, io.bufferImage.getWidth(), io.bufferImage.getHeight());
            io.bufferGraphics.fillRect(0, 0, io.bufferImage.getWidth(), io.bufferImage.getHeight());
            backgroundSprite.draw(io.bufferGraphics, animFrames[backgroundId][1], centerX, 0, 0);
            for(int i = 0; i < selectionMasks.length; i++)
                for(int j = 0; j < selectionMasks[i].length; j++)
                    selectionMasks[i][j] = 0;

            // Clears the per-member battle state of all four party members before their saved
            // status bits are reapplied below.
            for(int i = 0; i < 4; i++)
            {
                heights[i] = 0;
                heightOffsets[i] = 0;
                attacking[i] = false;
                flags[i] = 0;
                statusTimers[i] = 0;
                drawStatusRing(i);
                actionStates[i] = 0;
                // re-apply every status bit the party member carries
                for(int j = 0; j < 8; j++)
                {
                    // Walks bits 0 to 7. For j = 7 the cast gives -128, which still ANDs correctly
                    // against the member's statusFlags.
                    byte mask = (byte)(1 << j);
                    if((Screen.playerData.members[i].statusFlags & mask) != 0)
                        setSlotStatus(mask, i);
                }
            }
            // Called once, after every member's bits have been applied.
            updateSlotStatus();
            Screen.loadPhase = 2;
            break;

        case 2:
            animFrame = 0;
            // Must run before the arrays below, because it allocates unitStats with a
            // formation-dependent row count that those arrays are sized from.
            setupEnemies(frame);
            levelUps = new int[4][6];
            durations = new int[4];
            altWaitTimers = new int[unitStats.length];
            // Has room for every enemy slot plus four party entries; formation 0 with nine slots
            // gives 13.
            turnOrder = new int[unitStats.length + 4];
            // Only occupied slots (column 26 equal to 1) receive template stats. An empty slot
            // instead gets status bit 1 on index i + 4, which numbers enemies after the four party
            // slots.
            for(int i = 0; i < unitStats.length; i++)
                if(unitStats[i][26] == 1)
                {
                    int templateId = unitStats[i][0];
                    // Template column 0 goes to stat 3, and template columns 4 to 21 go to stats 5
                    // to 22 in order.
                    unitStats[i][3] = enemyTemplates[templateId][0];
                    unitStats[i][5] = enemyTemplates[templateId][4];
                    unitStats[i][6] = enemyTemplates[templateId][5];
                    unitStats[i][7] = enemyTemplates[templateId][6];
                    unitStats[i][8] = enemyTemplates[templateId][7];
                    unitStats[i][9] = enemyTemplates[templateId][8];
                    unitStats[i][10] = enemyTemplates[templateId][9];
                    unitStats[i][11] = enemyTemplates[templateId][10];
                    unitStats[i][12] = enemyTemplates[templateId][11];
                    unitStats[i][13] = enemyTemplates[templateId][12];
                    unitStats[i][14] = enemyTemplates[templateId][13];
                    unitStats[i][15] = enemyTemplates[templateId][14];
                    unitStats[i][16] = enemyTemplates[templateId][15];
                    unitStats[i][17] = enemyTemplates[templateId][16];
                    unitStats[i][18] = enemyTemplates[templateId][17];
                    unitStats[i][19] = enemyTemplates[templateId][18];
                    unitStats[i][20] = enemyTemplates[templateId][19];
                    unitStats[i][21] = enemyTemplates[templateId][20];
                    unitStats[i][22] = enemyTemplates[templateId][21];
                    // Column 23 starts equal to column 7 as copied just above.
                    unitStats[i][23] = unitStats[i][7];
                    unitStats[i][25] = 1;
                    // Finds which of the battle record's four entries carries this template id.
                    // The first match stores its entry index in column 37 and that entry's sprite
                    // measurements in columns 33, 34, 35 and 38. With no match these columns stay
                    // 0.
                    for(int k = 0; k < 4; k++)
                        if(templateId == (Screen.mapBytes[selectedIndex * 15 + (3 + 3 * k)] & 0xff))
                        {
                            unitStats[i][37] = k;
                            unitStats[i][38] = measureRight(heroes[k]);
                            unitStats[i][33] = measureLeft(heroes[k]);
                            unitStats[i][34] = heroes[k].bounds.width;
                            unitStats[i][35] = heroes[k].bounds.height;
                            break;
                        }
                }
                else
                {
                    setSlotStatus((byte)1, i + 4);
                }
            Screen.loadPhase = 3;
            break;

        case 3:
            for(int i = 0; i < 4; i++)
            {
                slotStats[i][2] = 0;
                slotStats[i][1] = 0;
                // Each member's row is rebuilt from Screen's party values and current health, with
                // column 7 set to 1 and the rest cleared.
                slotStats[i][0] = Screen.partyBaseStat(i);
                slotStats[i][6] = Screen.partySecondaryStat(i);
                slotStats[i][4] = Screen.playerData.members[i].health;
                slotStats[i][3] = 0;
                slotStats[i][5] = 0;
                slotStats[i][7] = 1;
            }
            super.subState = 0;
            // Depends on selectedIndex, which setupEnemies set during phase 2.
            rollOutcome();
            Screen.loadPhase = 4;
            break;

        case 4:
            io.openArchive("w", 26, Screen.partySpriteTable);
            for(int i = 0; i < 4; i++)
            {
                // The sprite index s comes from the member's job. Slot 10 + s gets images 2s and
                // 2s+1, so two members with the same job share one slot.
                short spriteIndex = Screen.jobSprites[Screen.playerData.members[i].jobId][0];
                Screen.createSlotSprite(10 + spriteIndex, 0 + 2 * spriteIndex, 1 + 2 * spriteIndex, 0);
                Screen.sprites[10 + spriteIndex].visible = true;
            }
            markerSprite = Screen.createSlotSprite(22, 24, 25, 0);
            markerSprite.visible = true;
            io.openArchive("c", 32, Screen.cursorSpriteTable);
            cursorSprite = Screen.createSlotSprite(59, 20, 21, 0);
            cursorSprite.visible = true;
            io.closeArchive();
            Screen.loadPhase = 100;
            break;

        case 100:
            // buildMenus reads unitStats and dataBlocks, so it runs only after phase 2 has filled
            // them.
            timer = 0;
            super.subState = 0;
            buildMenus();
            stage = 0;
            activeSlot = 0;
            return true;

        default:
            break;
        }
        return false;
    }

    // Places the enemy units of the given battle in the formation its first map byte selects.
    private static void setupEnemies(int i)
    {
        // The battle record is 15 bytes at mapBytes[i * 15]. Byte 0 picks the formation, bytes 1
        // and 2 are read by rollOutcome, and entry k (0 to 3) uses bytes 3 + 3k to 5 + 3k as
        // template id (255 means empty), minimum count and maximum count. selectedIndex keeps i
        // for those later reads.
        selectedIndex = i;
        int j = 0;
        activeSet = mapBytes[i * 15 + 0] & 0xff;
        // The group chosen by byte 0 of the record.
        activeUnits = groupMembers[mapBytes[selectedIndex * 15 + 0] & 0xff];
        switch(activeSet)
        {
        default:
            break;
        case 0:
   			// Formation 0 has nine slots, all marked empty before entries fill them in order.
   			unitStats = new int[9][39];
   			for(int k = 0; k < 9; k++) unitStats[k][26] = 0;
   			for(int l = 0; l < 4; l++)
   				if((mapBytes[i * 15 + 3 + l * 3] & 0xff) != 255)
   				{
   					// The unit count is min + ((nextInt >>> 1) % (max - min + 1)); the shift makes
   					// the value non-negative. For min 2 and max 4 this gives 2 to 4 units. Filling
   					// stops at nine slots, so later entries can be cut short.
   					for(int k = (random.nextInt() >>> 1) % ((mapBytes[i * 15 + (3 + l * 3 + 2)] & 0xff) - (mapBytes[i * 15 + (3 + l * 3 + 1)] & 0xff) + 1) + (mapBytes[i * 15 + (3 + l * 3 + 1)] & 0xff); k > 0 && j < 9; k--)
   					{
   						unitStats[j][26] = 1;
   						unitStats[j][0] = mapBytes[i * 15 + (3 + l * 3)] & 0xff;
   						// The slot's pair from trainingCosts goes into columns 1 and 2. When the
   						// screen is at least as wide as tall, 68 is added to the first value.
   						unitStats[j][1] = trainingCosts[j][0] + (io.screenHeight <= io.screenWidth ? 68 : 0);
   						unitStats[j][2] = trainingCosts[j][1];
   						j++;
   					}

   				}

   			break;

        case 1:
        {
   			unitStats = new int[8][39];
   			for(int i1 = 0; i1 < 8; i1++)
   				unitStats[i1][26] = 0;

   			// In formation 1, slots 0 and 1 take templates whose column 1 is nonzero, and slots 2
   			// to 7 take those whose column 1 is zero. Each group fills in order and drops extra
   			// units once full.
   			int i2 = 2;
   			int k2 = 0;
   			for(int k3 = 0; k3 < 4; k3++)
   				if((mapBytes[i * 15 + 3 + k3 * 3] & 0xff) != 255)
   				{
   					int l1 = (random.nextInt() >>> 1) % ((mapBytes[i * 15 + (3 + k3 * 3 + 2)] & 0xff) - (mapBytes[i * 15 + (3 + k3 * 3 + 1)] & 0xff) + 1) + (mapBytes[i * 15 + (3 + k3 * 3 + 1)] & 0xff);
   					if(enemyTemplates[mapBytes[i * 15 + 3 + k3 * 3] & 0xff][1] == 0)
   					{
   						for(; l1 > 0 && i2 < 8; i2++)
   						{
   							unitStats[i2][26] = 1;
   							unitStats[i2][0] = mapBytes[i * 15 + 3 + k3 * 3] & 0xff;
   							unitStats[i2][1] = shopPrices[i2][0] + (io.screenHeight <= io.screenWidth ? 68 : 0);
   							unitStats[i2][2] = shopPrices[i2][1];
   							l1--;
   						}

   					} else
   					{
   						for(; l1 > 0 && k2 < 2; k2++)
   						{
   							unitStats[k2][26] = 1;
   							unitStats[k2][0] = mapBytes[i * 15 + 3 + k3 * 3] & 0xff;
   							unitStats[k2][1] = shopPrices[k2][0] + (io.screenHeight <= io.screenWidth ? 68 : 0);
   							unitStats[k2][2] = shopPrices[k2][1];
   							l1--;
   						}

   					}
   				}

   			break;
        }

        case 2:
   			unitStats = new int[4][39];
   			for(int j1 = 0; j1 < 4; j1++)
   				unitStats[j1][26] = 0;

   			for(int i3 = 0; i3 < 4; i3++)
   				if((mapBytes[i * 15 + (3 + i3 * 3)] & 0xff) != 255)
   				{
   					// Same count rule as formation 0, capped at four slots, with pairs from
   					// questRewards.
   					for(int i2 = (random.nextInt() >>> 1) % ((mapBytes[i * 15 + (3 + i3 * 3 + 2)] & 0xff) - (mapBytes[i * 15 + (3 + i3 * 3 + 1)] & 0xff) + 1) + (mapBytes[i * 15 + (3 + i3 * 3 + 1)] & 0xff); i2 > 0 && j < 4; i2--)
   					{
   						unitStats[j][26] = 1;
   						unitStats[j][0] = mapBytes[i * 15 + (3 + i3 * 3)] & 0xff;
   						unitStats[j][1] = questRewards[j][0] + (io.screenHeight <= io.screenWidth ? 68 : 0);
   						unitStats[j][2] = questRewards[j][1];
   						j++;
   					}

   				}
   			break;

        case 3:
   			// Formations 3 and 4 place a single unit from entry 0 only, with fixed column 1 and 2
   			// values.
   			unitStats = new int[1][39];
   			unitStats[0][26] = 1;
   			unitStats[0][0] = mapBytes[i * 15 + 3] & 0xff;
   			unitStats[0][1] = 5 + (io.screenHeight <= io.screenWidth ? 68 : 0);
   			unitStats[0][2] = 14;
   			break;

        case 4:
   			unitStats = new int[1][39];
   			unitStats[0][26] = 1;
   			unitStats[0][0] = mapBytes[i * 15 + 3] & 0xff;
   			unitStats[0][1] = 35 + (io.screenHeight <= io.screenWidth ? 68 : 0);
   			unitStats[0][2] = 30;
   			break;

        }
        // For a 320-tall screen: (320 - 58 - 160) / 2 = 51. That value is added to column 2 of
        // every slot below; 58 matches the height buildMenus gives the bottom menus.
        blinkTimer = (((io.screenHeight - 0) - 58) - 160) / 2;
        // 68 when the screen is at least as wide as tall and 0 otherwise, the same 68 added to
        // column 1 above.
        offsetX = io.screenHeight > io.screenWidth ? 0 : 68;
        for(int j2 = 0; j2 < unitStats.length; j2++)
        {
  			unitStats[j2][2] += blinkTimer;
        }
		
		System.gc();
		
        // The ms archive and resource 14 stay open across loadTitleFonts and the per-entry loads
        // below, and are released and closed only at the end.
        io.openArchive("ms", 116, battleMenuOffset);
        io.loadResource(14);
		
        loadTitleFonts();

  		for(int l = 0; l < 4; l++)
  		{
  			int templateId;
            // For each non-empty entry l, slot 61 + l gets images 2t and 2t+1, where t is the
            // template's column 2. dataBlocks[l] gets string 1127 + templateId.
            if((templateId = mapBytes[i * 15 + (3 + 3 * l)] & 0xff) != 255)
            {
                heroes[l] = loadFont(61 + l, 0 + 2 * enemyTemplates[templateId][2], 1 + 2 * enemyTemplates[templateId][2]);
				dataBlocks[l] = io.getString(1127 + templateId);
            }
        }

		io.releaseResource(14);
		io.closeArchive();
    }

    // Rolls the two outcome flags from the lead member's stats and the battle's difficulty byte.
    private static void rollOutcome()
    {
        // Both flags are cleared first, so a record whose byte 1 equals 1 returns with both false.
        autoBattle = false;
        defeatShown = false;
        if((mapBytes[selectedIndex * 15 + 1] & 0xff) == 1) return;
        // For strength 40 and speed 40, i = 10, and j = 20 + (0..89) - byte 2. With byte 2 at 0
        // that spans 20 to 109; 90 or more sets autoBattle and 10 or less sets defeatShown.
        int i = (playerData.members[0].strength + playerData.members[0].speed) / 8;
        int j = i << 1;

        j += (random.nextInt() >>> 1) % (100 - i);

        j -= mapBytes[selectedIndex * 15 + 2] & 0xff;

        // The high case is tested first, and each branch returns, so at most one flag is set.
        if (j >= 90) {
        	autoBattle = true;
        	return;
        }

        if (j <= 10) {
        	defeatShown = true;
        	return;
        }        
        
    }

    private static void showMapGraphic(int i)
    {
        // The map graphic starts at frame 0 with both animation indices at -1, and seatCountdown
        // restarts at 0.
        Screen.mapGraphic = Screen.loadMapGraphic(i);
        Screen.mapGraphic.visible = true;
        Screen.mapGraphic.nextAnim = -1;
        Screen.mapGraphic.currentAnim = -1;
        Screen.mapGraphic.frameIndex = 0;
        seatCountdown = 0;
    }

    private void buildMenus() {
        resetWidgets();
        
        footerPane = new Menu();
        
        // In portrait every dimension is 0. In landscape the footer is a 62 by 58 box at the
        // bottom-right corner, and ready follows the same orientation test.
        footerPane.setContent(io.screenHeight > io.screenWidth ? 0 : io.screenWidth - (io.screenHeight > io.screenWidth ? 0 : 62), io.screenHeight > io.screenWidth ? 0 : io.screenHeight - 58, io.screenHeight > io.screenWidth ? 0 : 62, io.screenHeight > io.screenWidth ? 0 : 58, true, (byte[][])null, (byte[][])null);
        this.addWidget(footerPane);
        boolean footerReady = io.screenWidth > io.screenHeight;
        footerPane.ready = footerReady;
        
        headerMenu = new Menu();
        
        // The header takes the left half of the bottom 58 rows. menuList takes the right half,
        // narrowed by the footer's 62 pixels in landscape.
        headerMenu.setContent(0, io.screenHeight - 0 - 58, io.screenWidth / 2, 58, true, (byte[][])null, (byte[][])null);
        headerMenu.cellImages = new byte[4][];
        headerMenu.secondaryImages = new byte[4][];
        headerMenu.columnCount = 1;
        headerMenu.visibleRows = 4;
        headerMenu.scrollable = false;
        
        fillHeaderMenu();
        this.addWidget(headerMenu);
        
        menuList = new Menu();
        
        menuList.setContent(io.screenWidth / 2, io.screenHeight - 0 - 58, io.screenWidth - io.screenWidth / 2 - (io.screenHeight > io.screenWidth ? 0 : 62), 58, true, (byte[][])null, (byte[][])null);
        menuList.visibleRows = 4;
        menuList.columnCount = 1;
        menuList.cellImages = new byte[4][];
        menuList.secondaryImages = new byte[4][];
        menuList.cellBackgrounds = new int[4];
        menuList.scrollable = false;
        
        fillPartyMenu();
        addWidget(menuList);
        
        actionMenu = new Menu();
        byte[][] actionLabels = new byte[4][];
        actionLabels[0] = io.getString(13);
        actionLabels[1] = io.getString(50);
        actionLabels[2] = io.getString(49);
        actionLabels[3] = io.getString(14);
        
        // In portrait this is a strip 46 tall and screenWidth - 40 wide at x 0, just above the
        // 58-row menus. In landscape it is a 62-wide, 166-tall column at the right edge reaching
        // the bottom. The row and column counts below follow the same orientation.
        actionMenu.setContent(
            io.screenHeight > io.screenWidth ? 0 : io.screenWidth - (io.screenHeight > io.screenWidth ? io.screenWidth - 40 : 62),
            io.screenHeight > io.screenWidth ? io.screenHeight - 0 - 58 - (io.screenHeight > io.screenWidth ? 46 : 166) : io.screenHeight - 0 - (io.screenHeight > io.screenWidth ? 46 : 166), 
            io.screenHeight > io.screenWidth ? io.screenWidth - 40 : 62, 
            io.screenHeight > io.screenWidth ? 46 : 166, 
            true, 
            actionLabels, (byte[][])null);
        
        if(io.screenWidth > io.screenHeight)
        {        	
        	actionMenu.columnCount = 1;
        	actionMenu.visibleRows = 4;
        }
        else
        {
        	actionMenu.columnCount = 4;
        	actionMenu.visibleRows = 1;
        }
        
        actionMenu.layout();
        actionMenu.computeColumnOffsets();
        
        
        actionMenu.focusable = true;
        actionMenu.ready = false;
        this.addWidget(actionMenu);
        
        // Stores a first-entry selection under state indices 6 to 9.
        for(int j = 0; j < 4; j++)
        {
        	actionMenu.setStateIndex(6 + j);
        	actionMenu.selectIndex(0);
        	actionMenu.saveState();
        }
        
        infoPane = new Menu();
        
        // infoPane, bagMenu and downCursor all use the same full-width bottom rectangle, 166 tall
        // in portrait and 126 in landscape. Each starts with ready false.
        infoPane.setContent(0, io.screenHeight - 0 - (io.screenHeight > io.screenWidth ? 166 : 126), io.screenWidth, io.screenHeight > io.screenWidth ? 166 : 126, true, (byte[][])null, (byte[][])null);
        infoPane.rowHeaders = new byte[8][];
        infoPane.cellImages = new byte[24][];
        infoPane.icons = new int[24];
        infoPane.cellBackgrounds = new int[24];
        infoPane.focusable = true;
        infoPane.leftExtra = 40;
        infoPane.compact = true;
        infoPane.visibleRows = 0;
        infoPane.rowHeight = 0;
        infoPane.columnCount = 3;
        infoPane.ready = false;
        infoPane.wrapSelection = false;
        addWidget(infoPane);
        
        bagMenu = new Menu();
        bagMenu.setContent(0, io.screenHeight - 0 - (io.screenHeight > io.screenWidth ? 166 : 126), io.screenWidth, io.screenHeight > io.screenWidth ? 166 : 126, true, (byte[][])null, (byte[][])null);
        // The bag has room for 86 cells shown in two columns of four visible rows.
        bagMenu.cellImages = new byte[86][];
        bagMenu.secondaryImages = new byte[86][];
        bagMenu.icons = new int[86];
        bagMenu.cellBackgrounds = new int[86];
        bagMenu.focusable = true;
        bagMenu.visibleRows = 4;
        bagMenu.columnCount = 2;
        bagMenu.ready = false;
        bagMenu.hasPrev = true;
        bagMenu.wrapSelection = false;
        addWidget(bagMenu);
        
        downCursor = new Menu();
        downCursor.setContent(0, io.screenHeight - 0 - (io.screenHeight > io.screenWidth ? 166 : 126), io.screenWidth, io.screenHeight > io.screenWidth ? 166 : 126, true, (byte[][])null, (byte[][])null);
        // The number of cells follows optionSlots.length, so resizing that array resizes this
        // menu.
        downCursor.cellImages = new byte[optionSlots.length][];
        downCursor.icons = new int[optionSlots.length];
        downCursor.focusable = true;
        downCursor.visibleRows = 4;
        downCursor.columnCount = 1;
        downCursor.ready = false;
        downCursor.hasNext = true;
        downCursor.wrapSelection = false;
        addWidget(downCursor);
        cursorId = -1;
    	
    }

    // Lists each enemy kind with its count; a name too wide for half the screen is split at its last zero byte.
    private static void fillHeaderMenu()
    {
        // Up to four enemy kinds, each a pair of template id (-1 marks a free row) and unit count.
        int counts[][] = { 
                {
                    -1, 0
                }, {
                    -1, 0
                }, {
                    -1, 0
                }, {
                    -1, 0
                } 
            };
        
        for(int i = 0; i < unitStats.length; i++)
        {
        	// Units with bit 0 of column 24 set are not counted.
        	if((unitStats[i][24] & 1) != 0) continue;
			// A unit adds to the first row already holding its template id, otherwise it claims
			// the first free row. A fifth distinct id finds no row and is not listed.
			searchLoop: for(int kind = 0; kind < 4; kind++)
			{
				if(counts[kind][0] == unitStats[i][0])
				{
					counts[kind][1]++;
					break searchLoop;
				}
				if(counts[kind][0] == -1)
				{
					counts[kind][0] = unitStats[i][0];
					counts[kind][1]++;
					break searchLoop;
				}
			}
        }

        int j = 0;
        for(int k = 0; k < 4; k++)
        {
        	if(counts[k][0] == -1) continue;
			// The first unit of each kind supplies the name, through its entry index in column 37.
			for(int unit = 0; unit < unitStats.length; unit++)
			{
				if(counts[k][0] == unitStats[unit][0])
				{

					int width = io.textWidth(dataBlocks[unitStats[unit][37]]) + io.textWidth(io.encode(" " + counts[k][1]));
					int later = 0;
					for(int m = k + 1; m < 4; m++)
						if(counts[m][0] != -1)
							later++;
					// The test is the name plus " " and the count against half the screen width
					// minus 6, and a split needs a second row still free for the kinds after it.
					if(width > io.screenWidth / 2 - 6 && j + 2 + later <= 4)
					{
						int split;
						// Scans back from the last byte to the last zero byte. With a 10-byte name
						// and a zero at index 5, the first row gets bytes 0 to 4 with no count,
						// and the second row gets bytes 6 to 9 with the count.
						for(split = (dataBlocks[unitStats[unit][37]]).length - 1; split > 0; split--)
							if((dataBlocks[unitStats[unit][37]])[split] == 0)
								break;
						headerMenu.cellImages[j] = new byte[split];
						for(int c = 0; c < split; c++)
							headerMenu.cellImages[j][c] = (dataBlocks[unitStats[unit][37]])[c];
						headerMenu.secondaryImages[j] = io.encode("");
						j++;
						headerMenu.cellImages[j] = new byte[(dataBlocks[unitStats[unit][37]]).length - ++split];
						for(int c = split; c < (dataBlocks[unitStats[unit][37]]).length; c++)
							headerMenu.cellImages[j][c - split] = (dataBlocks[unitStats[unit][37]])[c];
						headerMenu.secondaryImages[j] = io.encode("" + counts[k][1]);
						j++;
					}
					else
					{
						headerMenu.cellImages[j] = dataBlocks[unitStats[unit][37]];
						headerMenu.secondaryImages[j] = io.encode("" + counts[k][1]);
						j++;
					}
					break;
				}
			}
		}

        // Pads the remaining rows with empty strings so all four header cells hold text.
        for(; j < 4; j++)
        {
        	headerMenu.cellImages[j] = io.encode("");
        	headerMenu.secondaryImages[j] = io.encode("");
        }

        io.releaseResource(14);
        headerMenu.layout();
        headerMenu.contentLeft = 3;
    }
}

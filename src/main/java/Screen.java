/*
 * Serves as the base of every game screen and as a store of static state and helpers that all
 * screens share. Each subclass implements process and paint, and can stack up to ten menus, the
 * topmost of which is the active one. Every static field (save data, lookup tables, the
 * slot-indexed sprite cache, settings, hotspots, story text) is visible to whichever screen is
 * current. Save data and settings round-trip through Engine records: loadSave reads fields in
 * exactly the order writeSave emits them and caches each slot's bytes. Touch input reaches screens
 * indirectly, because updateHotspots maps the pointer onto rectangles registered with setHotspot
 * and ORs their key masks into Engine's key state; story text is typed out by updateStory and
 * drawStory, which take turns through the storyPending flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses provide process and paint. Instance fields hold per-screen menu, state and timer
 * data, while static fields persist across screens, so a static value written by one screen is
 * what the next one reads.
 */
public abstract class Screen {
    /**
     * Every pack array is a pair {0, n}; MG_PACK and SS_PACK are passed to Engine.openPackage
     * together with the same n (80 and 49) as the separate count argument.
     */
    public static final int[] PACK_28;
    public static final int[] PACK_20;
    public static final int[] MG_PACK;
    public static final int[] PACK_116;
    public static final int[] PACK_48;
    public static final int[] PACK_58;
    public static final int[] PACK_26;
    public static final int[] PACK_32;
    public static final int[] PACK_30;
    public static final int[] PACK_69;
    public static final int[] SS_PACK;
    /**
     * Menu stack: menus[0..menuCount-1] are drawn bottom to top, and activeMenu is whichever menu
     * was last added or brought forward by focusMenu. The array holds ten entries, so callers must
     * keep menuCount below ten between resetMenus calls.
     */
    public Menu activeMenu;
    public Menu[] menus = new Menu[10];
    public int menuCount;
    public boolean menusVisible;
    /**
     * Parallel arrays indexed by sprite slot, 74 slots after initSprites. spriteImages,
     * spriteFrames and spritePacks record what a slot holds, so loadSpriteTinted can return that
     * sprite without reloading it.
     */
    public static Sprite[] sprites;
    public static int[] spriteImages;
    public static int[] spriteFrames;
    public static String[] spritePacks;
    public static Random random;
    public static int mode;
    /**
     * applyState copies nextState into state, so a screen can request a change during process and
     * have it take effect at a point it chooses.
     */
    public int state;
    public int nextState;
    public static boolean selectionChanged;
    public static boolean paused;
    public static boolean redraw;
    public static int tick;
    public static SaveData saveData;
    public static byte[] tileData;
    public static byte[] mapData;
    public static char[][] charTable;
    public static char[][] altCharTable;
    public static short[][] weaponTable;
    public static short[][] armorTable;
    public static short[][][] areaTables;
    public static short[][] shopTable;
    public static int[] values;
    public static short[][] regions;
    public static int version;
    public static Sprite fontSprite;
    public static Sprite cursorSprite;
    public static Sprite iconSprite;
    public static Sprite effectSprite;
    public static Sprite enemySprite;
    public static Sprite portraitSprite;
    public static Sprite uiSprite;
    public static Sprite backgroundSprite;
    public static Sprite[] characterSprites;
    public static Sprite mapSprite;
    /**
     * Used by updatePlayTime: timerStart is the last sample time and timerRemainder carries the
     * milliseconds not yet counted as a whole second.
     */
    public boolean timerRunning;
    public long timerStart;
    public long timerRemainder;
    public static byte[][] locationInfo;
    public static byte[] heroBaseStats;
    public static SaveData[] saveSlots;
    public int timer;
    public static int cursorX;
    public static int cursorY;
    /**
     * A toast is shown while toastTime is positive; updateToast counts it down once per call and
     * drops the text at zero.
     */
    public static byte[] toastText;
    public static int toastTime;
    /**
     * When false, fillPanel skips redrawing hotspots inside the panel it fills; drawToast clears
     * it only while drawing its own panel.
     */
    public static boolean patternEnabled;
    public static int scrollX;
    public static int scrollY;
    public static int scrollWidth;
    public static int scrollHeight;
    public static Menu helpTopicsMenu;
    public static int loadingFrame;
    public static Sprite loadingSprite;
    public static Menu yesNoMenu;
    /**
     * Text ids of the help topic titles, one per row of HELP_PAGES and in the same order.
     */
    public static final int[] HELP_TOPICS;
    public static int helpTopic;
    public static int helpScroll;
    public static int helpHeight;
    /**
     * Layout of the open help topic: each row holds a text id and its top and bottom pixel offsets
     * within the scrolled content; only the first helpLineCount rows are valid.
     */
    public static int[][] helpLines;
    public static int helpLineCount;
    /**
     * For each help topic, the text ids drawn one below another on its page; openHelpTopic uses at
     * most 18 of them.
     */
    public static final int[][] HELP_PAGES;
    /**
     * Hotspots are parallel arrays indexed 0..hotspotCount-1. Each has a rectangle {x, y, width,
     * height}, a pair of key masks that are always compared as a unit, a value, and flag bits, of
     * which bit 1 makes the hotspot drawable.
     */
    public static int hotspotCount;
    public static boolean hotspotsLocked;
    public static int[][] hotspotRects;
    public static long[][] hotspotKeys;
    public static byte[] hotspotFlags;
    public static int[] hotspotValues;
    public static int focusedHotspot;
    public static int extraRectCount;
    public static int[][] extraRects;
    /**
     * Set to -1 while no hotspot is pressed. Otherwise it counts the updateHotspots calls since
     * the press began, which updateHotspots and handleSettingsInput use to repeat an action on
     * every fourth tick.
     */
    public static int pressTicks;
    /**
     * Key bits that updateHotspots last ORed into Engine's key state, or -1 when none are
     * outstanding.
     */
    public static long injectedKeys;
    /**
     * Per-record byte cache for save slots. recordLoaded marks that a slot's record has been read
     * or written; from then on recordCache holds its bytes, or null when the slot is empty.
     */
    public static byte[][] recordCache;
    public static boolean[] recordLoaded;
    public static int[] slotValues;
    /**
     * Settings list paging: optionIndex is the selected row, firstOption is the first row on
     * screen and visibleOptions is how many rows fit.
     */
    public static int optionIndex;
    public static int visibleOptions;
    public static int firstOption;
    public int[] coords = new int[2];
    public static int optionTick;
    public int result;
    public short[][] grid;
    public short[][] savedGrid;
    public int counter;
    /**
     * settings[i] ranges from 0 to settingMax[i]. In settingTexts[i], entry 0 is the setting's
     * label, entry 1+2v names value v and entry 2+2v is the description shown while that row is
     * selected. settingOrder maps on-screen rows to setting indices and does not contain 2.
     */
    public static int[] settings;
    public static int[] settingMax;
    public static int[] settingOrder;
    public static int settingCount;
    public static int[][] settingTexts;
    /**
     * Slot screen geometry computed by layoutSlotScreen: the preview panel height, the y where the
     * slot list or confirm area begins, and the width of one of four hero columns.
     */
    public static int slotPanelHeight;
    public static int slotListTop;
    public static int slotColumnWidth;
    /**
     * Message lines shown above the slot list, up to ten, managed by addLogLine and clearLog.
     */
    public static byte[][] logLines;
    public static int logCount;
    /**
     * Up to three save summaries with their displayed slot numbers; a number of -1 hides the
     * label.
     */
    public static SaveData[] slotPreviews;
    public static int[] slotNumbers;
    public static int slotPreviewCount;
    public static byte[] slotTitle;
    /**
     * While confirming, layoutSlotScreen, drawSlotMenu and getSlotAction work with the yes/no menu
     * instead of the slot menu.
     */
    public static boolean confirming;
    public static boolean compactLayout;
    public static Menu slotMenu;
    /**
     * Index of a package entry that loadSave reads instead of a record; -1 when there is none, and
     * loadSave resets it after every load.
     */
    public static int pendingSaveEntry;
    /**
     * Sine values for 0 to 90 degrees in one-degree steps, scaled by 1000; sin and cos fold every
     * other angle onto these 91 entries.
     */
    private static short[] sineTable;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int[] musicIds;
    public static int[] soundIds;
    /**
     * Story paging state, counted in wrapped lines. shownLines is the line currently being typed,
     * typedChars is the character index reached in storyText, and pageStarts holds the first line
     * of each page followed by totalLines as an end marker.
     */
    private static int linesPerPage;
    private static int totalLines;
    private static int shownLines;
    private static int page;
    private static int pageCount;
    private static long lastTypeTime;
    private static int typedChars;
    private static int wrapWidth;
    private static int boxHeight;
    public static byte[] storyText;
    /**
     * Set whenever a story redraw is owed. drawStory clears it and updateStory does nothing while
     * it is set, so typing advances at most once per drawn frame.
     */
    public static boolean storyPending;
    public static short[] storyLines;
    public static int[] pageStarts;

    static {
        int[] reservedRange = {0, 3};
        PACK_28 = new int[]{0, 28};
        PACK_20 = new int[]{0, 20};
        MG_PACK = new int[]{0, 80};
        PACK_116 = new int[]{0, 116};
        PACK_48 = new int[]{0, 48};
        PACK_58 = new int[]{0, 58};
        PACK_26 = new int[]{0, 26};
        PACK_32 = new int[]{0, 32};
        PACK_30 = new int[]{0, 30};
        PACK_69 = new int[]{0, 69};
        SS_PACK = new int[]{0, 49};
        int[] reservedSlots = {0, 1, 2, 3, 4, 5, 6, 7, 23, 24, 60, 61, 62, 63, 64, 39, 40, 46, 56, 71};
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        saveData = new SaveData();
        areaTables = new short[6][][];
        shopTable = new short[7][2];
        patternEnabled = true;
        loadingFrame = 0;
        loadingSprite = null;
        yesNoMenu = null;
        HELP_TOPICS = new int[]{225, 226, 227, 228, 229, 230, 231, 232, 233, 234};
        helpTopic = 0;
        helpScroll = 0;
        helpHeight = 0;
        helpLines = new int[18][3];
        helpLineCount = 0;
        HELP_PAGES = new int[][]{{235}, {236}, {237}, {238}, {239}, {240}, {245, 255, 320, 320, 246, 256, 257, 260},
                {262, 320, 264, 266, 267, 268, 320, 269, 320, 270}, {271}, {272}};
        hotspotsLocked = false;
        extraRects = new int[1][4];
        recordCache = new byte[4][];
        recordLoaded = new boolean[4];
        slotValues = new int[10];
        settings = new int[6];
        // Setting 3 has three values (0, 1, 2); every other setting has two.
        settingMax = new int[]{1, 1, 1, 2, 1, 1};
        settingOrder = new int[]{0, 1, 3, 4, 5};
        settingCount = 6;
        settingTexts = new int[][]{{278, 283, 287, 282, 286}, {279, 285, 289, 284, 288}, {326, 327, 328, 329, 330},
                {303, 295, 299, 296, 300, 285, 302}, {280, 285, 291, 284, 290}, {281, 285, 293, 284, 292}};
        logLines = new byte[10][];
        slotPreviews = new SaveData[3];
        slotNumbers = new int[3];
        slotTitle = null;
        confirming = false;
        compactLayout = false;
        slotMenu = null;
        pendingSaveEntry = -1;
        sineTable = new short[]{0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 225, 241, 258, 275, 292, 309, 325,
                342, 358, 374, 390, 406, 422, 438, 454, 469, 484, 500, 515, 529, 544, 559, 573, 587, 601, 615, 629, 642,
                656, 669, 682, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866, 874,
                882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987, 990,
                992, 994, 996, 997, 998, 999, 999, 1000};
        // 22 music ids and 60 sound-effect ids, indexed by the index passed to playSound. An entry
        // of -1 means the effect has no sound and playSound skips it. stopSounds iterates exactly
        // these lengths.
        musicIds = new int[]{32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 32778, 32779, 32780,
                32781, 32782, 32783, 32784, 32785, 32786, 32787, 32788, 32789};
        soundIds = new int[]{8214, 8215, 8216, 8217, -1, -1, 8218, 8219, 8220, 8221, 8222, 8223, 8224, -1, 8226, 8227, 8228,
                8229, -1, 8230, 8231, 8232, 8233, -1, 8234, 8235, 8236, 8237, 8238, 8239, 8240, 8241, 8242, 8243, 8244,
                8245, 8246, 8247, 8248, 8249, 8250, 8251, -1, 8252, 8253, 8254, 8255, -1, -1, 8256, 8257, -1, -1, 8258,
                8259, -1, 8260, 8261, 8262, 8263};
        linesPerPage = 0;
        totalLines = 0;
        shownLines = 0;
        page = 0;
        pageCount = 0;
        lastTypeTime = 0L;
        typedChars = 0;
        wrapWidth = 0;
        boxHeight = 0;
        storyText = null;
        storyPending = false;
        storyLines = null;
        pageStarts = null;
    }

    /**
     * Drops every menu and the active one, and re-enables menu drawing.
     */
    public final void resetMenus() {
        activeMenu = null;
        for (int i = 0; i < menus.length; i++) {
            menus[i] = null;
        }
        menuCount = 0;
        menusVisible = true;
    }

    /**
     * Pushes a menu on top and makes it active. No bound is checked here, so the caller must stay
     * within the ten-entry array.
     */
    public final void addMenu(Menu menu) {
        menus[menuCount] = menu;
        this.activeMenu = menu;
        menuCount++;
    }

    /**
     * Draws from index 0 upward so later menus paint over earlier ones; nothing is drawn while
     * menusVisible is false.
     */
    public final void drawMenus(Graphics graphics) {
        if (!menusVisible) {
            return;
        }
        for (int i = 0; i < menuCount; i++) {
            menus[i].draw(graphics);
        }
    }

    /**
     * Returns -1 when no menu is active, otherwise the active menu's own selection result.
     */
    public final int getActiveSelection() {
        if (activeMenu == null) {
            return -1;
        }
        return activeMenu.getSelection();
    }

    /**
     * Marks the menu focused and, unless it is already on top, moves it to the top by shifting
     * every later entry down one place, then makes it active; for example [A, B, C] with A focused
     * becomes [B, C, A]. When the stack is empty or the menu is already on top, activeMenu is left
     * unchanged.
     */
    public final void focusMenu(Menu menu) {
        menu.focused = true;
        if (menuCount != 0 && menus[menuCount - 1] != menu) {
            // move the menu to the top of the stack
            for (int i = 0; i < menuCount; i++) {
                if (menus[i] == menu) {
                    for (int j = i + 1; j < menuCount; j++) {
                        menus[j - 1] = menus[j];
                    }
                    menus[menuCount - 1] = menu;
                }
            }
            this.activeMenu = menu;
            return;
        }
    }

    /**
     * Only clears the flag; stack order and activeMenu stay as they are.
     */
    public static void unfocusMenu(Menu menu) {
        menu.focused = false;
    }

    /**
     * Must run before any load or release call, since those index these arrays directly.
     */
    public static void initSprites() {
        sprites = new Sprite[74];
        spriteImages = new int[74];
        spriteFrames = new int[74];
        spritePacks = new String[74];
    }

    public static Sprite loadSprite(int slot, int imageId, int framesId) {
        return loadSpriteTinted(slot, imageId, framesId, -1);
    }

    /**
     * Returns the cached sprite when the slot already holds the same image and frame ids from the
     * same resource. The resource name is compared by reference, so an equal but distinct String
     * counts as a miss.
     */
    public static Sprite loadSpriteTinted(int slot, int imageId, int framesId, int tint) {
        if (sprites[slot] != null && spriteImages[slot] == imageId && spriteFrames[slot] == framesId
                && spritePacks[slot] == Engine.resourceName) {
            return sprites[slot];
        }
        // An unlocked sprite is discarded and replaced, with a collection in between so the old
        // image can be freed before the new one loads. A locked sprite keeps its object and only
        // has its animation reset.
        if (sprites[slot] == null || !sprites[slot].locked) {
            sprites[slot] = null;
            System.gc();
            sprites[slot] = new Sprite();
        }
        if (sprites[slot].locked) {
            sprites[slot].animation = -1;
            sprites[slot].tick = 0;
        }
        // Each load reads from the most recently selected resource, so the image resource and then
        // the frames resource must be selected before the matching load.
        Engine.selectResource(imageId);
        sprites[slot].loadImage();
        Engine.selectResource(framesId);
        sprites[slot].loadFrames(false);
        spriteImages[slot] = imageId;
        spriteFrames[slot] = framesId;
        spritePacks[slot] = Engine.resourceName;
        // A tint of -1 means none. The cache hit above returns before this point, so an already
        // loaded sprite keeps its current palette.
        if (tint != -1) {
            sprites[slot].palette.setTint(tint);
            sprites[slot].palette.apply();
        }
        return sprites[slot];
    }

    /**
     * Releases sprite slots 30 to 58.
     */
    public static void releaseMapSprites() {
        for (int i = 0; i < 29; i++) {
            releaseSprite(30 + i);
        }
        System.gc();
    }

    /**
     * Releases sprite slots 61 to 64.
     */
    public static void releaseBattleSprites() {
        for (int i = 0; i < 4; i++) {
            releaseSprite(61 + i);
        }
        System.gc();
    }

    /**
     * Releases sprite slots 10 to 21.
     */
    public static void releaseMenuSprites() {
        for (int i = 0; i < 12; i++) {
            releaseSprite(10 + i);
        }
        System.gc();
    }

    /**
     * Clearing the ids guarantees that the next load for this slot misses the cache; a locked
     * sprite keeps its object and is refilled in place by that load.
     */
    public static void releaseSprite(int slot) {
        if (sprites[slot] != null) {
            spriteImages[slot] = -1;
            spriteFrames[slot] = -1;
            if (sprites[slot].locked) {
                return;
            }
            sprites[slot] = null;
            System.gc();
        }
    }

    /**
     * Looks the id up in the engine's text data and decodes the bytes into a String.
     */
    public static String getString(int textId) {
        return Engine.decodeText(Engine.getText(textId));
    }

    /**
     * Draws the toast in a box half the screen wide and two text lines tall at the top left, with
     * hotspot redrawing inside the panel suppressed.
     */
    public static void drawToast(Graphics graphics) {
        if (toastTime > 0) {
            patternEnabled = false;
            drawMessageBytes(graphics, 0, 0, Engine.width / 2, 2 * Engine.lineHeight + 6, toastText, -1);
            patternEnabled = true;
        }
    }

    /**
     * Call once per tick. For example, showToast(text, 10) keeps the toast for ten calls, and the
     * tenth clears the text and forces a full repaint so the box disappears.
     */
    public static void updateToast() {
        if (toastTime > 0) {
            toastTime--;
            if (toastTime == 0) {
                toastText = null;
                redraw = true;
                GameCanvas.fullRepaint = true;
            }
        }
    }

    public static void showToast(byte[] text, int duration) {
        toastText = text;
        toastTime = duration;
    }

    /**
     * Cycles setting 3 through 0, 1 and 2 and shows the new value as a toast. The value's text id
     * decides the outputs: 0 gives 295, so music is on and effects are off; 1 gives 296, effects
     * only; 2 gives 285, neither.
     */
    public static void cycleSoundSetting() {
        int soundMode = (settings[3] + 1) % 3;
        settings[3] = soundMode;
        showToast(Engine.encodeText(new StringBuffer().append(getString(settingTexts[3][0])).append(":\n")
                .append(getString(settingTexts[3][1 + 2 * soundMode])).toString()), 10);
        int textId;
        boolean music = (textId = settingTexts[3][1 + soundMode * 2]) == 297 || textId == 295;
        boolean sound = textId == 297 || textId == 296;
        // Whatever is switched off is stopped before the new flags are stored and handed to
        // Engine; music is stopped track by track and also through Engine.
        if (!music) {
            stopSounds(0);
        }
        if (!sound) {
            stopSounds(1);
        }
        if (!music) {
            Engine.stopMusic();
        }
        musicEnabled = music;
        soundEnabled = sound;
        Engine.setSoundOptions(musicEnabled, soundEnabled, false);
    }

    /**
     * Flips setting 4 between 0 and 1 and shows it as a toast. It vibrates briefly when the
     * setting was just enabled, then persists all settings.
     */
    public static void toggleVibration() {
        int vibration = 1 - settings[4];
        settings[4] = vibration;
        showToast(Engine.encodeText(new StringBuffer().append(getString(settingTexts[4][0])).append(":\n")
                .append(getString(settingTexts[4][1 + 2 * vibration])).toString()), 10);
        Engine.setVibration(vibration == 1);
        if (vibration == 1) {
            Engine.vibrate(66);
        }
        saveSettings();
    }

    /**
     * Hook with an empty default, for subclasses to override.
     */
    public void onShow() {}

    public abstract int process();

    public abstract void paint(Graphics graphics);

    /**
     * Makes a requested state change take effect; calling it again without a new request changes
     * nothing.
     */
    public void applyState() {
        if (state != nextState) {
            state = nextState;
        }
    }

    public static void drawTextId(Graphics graphics, int textId, int x, int y, int anchor) {
        Engine.drawTextId(graphics, textId, x, y, anchor);
    }

    /**
     * Encodes the Java String into the engine's text bytes before drawing.
     */
    public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        Engine.drawText(graphics, Engine.encodeText(text), x, y, anchor);
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT in MIDP.
     */
    public static void drawStringTopLeft(Graphics graphics, String text, int x, int y) {
        drawString(graphics, text, x, y, 20);
    }

    public static void drawTextIdTopLeft(Graphics graphics, int textId, int x, int y) {
        drawTextId(graphics, textId, x, y, 20);
    }

    /**
     * Stores the display name for the saved position in data.locationName. Text bank 13 is opened
     * here and closed on both paths; data with area -1 is left untouched.
     */
    public static void updateLocationName(SaveData data) {
        if (data.area == -1) {
            return;
        }
        Engine.openTextBank(13);
        short area = data.area;
        int px = data.position[0];
        int py = data.position[1];
        short mapId = data.mapId;
        int region = 0;
        // In area 0 the name comes from the region list. Each region is an inclusive rectangle
        // {minX, minY, maxX, maxY}, and the last one containing the position wins. Inside the same
        // loop, maps 61 to 65 force the last region, and maps 29 to 33 at x 170..220, y 35..90
        // force region 24 unless region 23 was chosen. With no regions, region 0 is used.
        if (area == 0) {
            for (int i = 0; i < regions.length; i++) {
                if (regions[i][0] <= px && regions[i][1] <= py && regions[i][2] >= px && regions[i][3] >= py) {
                    region = i;
                }
                if (mapId >= 61 && mapId <= 65) {
                    region = regions.length - 1;
                }
                if (170 <= px && 35 <= py && 220 >= px && 90 >= py && region != 23 && mapId >= 29 && mapId <= 33) {
                    region = 24;
                }
            }
            data.locationName = Engine.getText(1095 + region);
            Engine.closeTextBank(13);
            return;
        }
        // Other areas use locationInfo[area]: entry 0 offsets the base name and entry 1 is a
        // signed number whose magnitude is passed as parameter 8. A negative number picks text
        // 1125, a positive one 1126, and zero the plain name; for example entry 1 = -3 sets
        // parameter 8 to "3" and selects 1125.
        Engine.setParam(7, 1095 + locationInfo[area][0]);
        Engine.setParamString(8, new StringBuffer().append("")
                .append(locationInfo[area][1] > 0 ? (int) locationInfo[area][1] : -locationInfo[area][1]).toString());
        int textId;
        if (locationInfo[area][1] < 0) {
            textId = 1125;
        } else if (locationInfo[area][1] > 0) {
            textId = 1126;
        } else {
            textId = 1095 + locationInfo[area][0];
        }
        data.locationName = Engine.getText(textId);
        Engine.closeTextBank(13);
    }

    /**
     * Restarts the sampling interval and drops any carried milliseconds, whether the timer is
     * starting or stopping.
     */
    public final void setTimerRunning(boolean running) {
        this.timerRunning = running;
        timerStart = System.currentTimeMillis();
        timerRemainder = 0L;
    }

    /**
     * Adds whole elapsed seconds to saveData.playTime. Intervals of zero, below zero or 30 seconds
     * and over are discarded, but timerStart is still reset, so a long pause or a clock change is
     * simply not counted.
     */
    public final void updatePlayTime() {
        if (timerRunning) {
            long elapsed = System.currentTimeMillis() - timerStart;
            if (0L < elapsed && elapsed < 30000L) {
                // Leftover milliseconds carry into the next call: with 700 ms carried and 450
                // elapsed, the total of 1150 gives one second and leaves 150.
                int seconds = (int) ((elapsed + timerRemainder) / 1000L);
                saveData.playTime += seconds;
                // 359940 seconds is 99 hours 59 minutes.
                if (saveData.playTime > 359940) {
                    saveData.playTime = 359940;
                }
                timerRemainder += elapsed - seconds * 1000;
            }
            timerStart = System.currentTimeMillis();
        }
    }

    /**
     * Formats as hours:minutes, with minutes always two digits and seconds dropped. For example,
     * 3725 gives hours 1 and minutes 62 - 60 = 2, so "1:02".
     */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 - hours * 60;
        return new StringBuffer().append(hours).append(":").append(minutes / 10).append(minutes % 10).toString();
    }

    /**
     * Ids 0 to 88 are stackable items, 89 to 105 are key items, and any other id adds gold.
     * Returns false only when the item cannot be stored.
     */
    public final boolean addItem(int itemId, int amount) {
        if (isItem(itemId)) {
            int slot;
            if ((slot = findItem(itemId)) != -1) {
                // Refused when held plus equipped copies already exceed 98; otherwise the sum is
                // capped at 99. For example, 95 held with 2 equipped gives 97, so adding 5 is
                // allowed and stores 99.
                if (saveData.items[slot][1] + countEquipped(itemId) > 98) {
                    return false;
                }
                saveData.items[slot][1] += amount;
                if (saveData.items[slot][1] > 99) {
                    saveData.items[slot][1] = 99;
                }
                return true;
            }
            int freeSlot;
            // A new stack takes the first slot whose id is 0, that is the first free slot, with
            // the amount stored as given.
            if ((freeSlot = findItem(0)) != -1) {
                saveData.items[freeSlot][0] = (short) itemId;
                saveData.items[freeSlot][1] = (short) amount;
                return true;
            }
        } else {
            if (!isKeyItem(itemId)) {
                int gain;
                // Amounts -1 and -2 stand for fixed sums of 45000 and 65000 gold; the total is
                // capped at 999999.
                if (amount == -1) {
                    gain = 45000;
                } else if (amount == -2) {
                    gain = 65000;
                } else {
                    gain = amount;
                }
                saveData.gold = saveData.gold + gain;
                if (999999 < saveData.gold) {
                    saveData.gold = 999999;
                }
                return true;
            }
            // Key items are never duplicated: one already held reports success without being
            // stored again.
            if (findKeyItem(itemId) != -1) {
                return true;
            }
            int freeSlot;
            if ((freeSlot = findKeyItem(0)) != -1) {
                saveData.keyItems[freeSlot] = (short) itemId;
                return true;
            }
        }
        return false;
    }

    /**
     * Subtracts from a stack and frees the slot by setting its id to 0 once fewer than one
     * remains. A key item's slot is cleared whatever the amount, and any other id subtracts gold.
     */
    public final boolean removeItem(int itemId, int amount) {
        if (isItem(itemId)) {
            int slot;
            if ((slot = findItem(itemId)) != -1) {
                saveData.items[slot][1] -= amount;
                if (saveData.items[slot][1] < 1) {
                    saveData.items[slot][0] = 0;
                }
                return true;
            }
        } else if (isKeyItem(itemId)) {
            int slot;
            if ((slot = findKeyItem(itemId)) != -1) {
                saveData.keyItems[slot] = 0;
                return true;
            }
        } else {
            saveData.gold -= amount;
        }
        return false;
    }

    /**
     * Linear search of the stack slots; passing 0 finds the first free slot. Returns -1 when the
     * id is absent.
     */
    public static int findItem(int itemId) {
        for (int i = 0; i < saveData.items.length; i++) {
            if (saveData.items[i][0] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the key item slots, where 0 also finds a free slot.
     */
    public static int findKeyItem(int itemId) {
        for (int i = 0; i < saveData.keyItems.length; i++) {
            if (saveData.keyItems[i] == itemId) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyItem(int itemId) {
        if (89 <= itemId && itemId <= 105) {
            return true;
        }
        return false;
    }

    public static boolean isItem(int itemId) {
        if (0 <= itemId && itemId <= 88) {
            return true;
        }
        return false;
    }

    /**
     * Loads the graphic into mapSprite, restarts its tick and sets it looping with no animation
     * chosen.
     */
    public static void loadMapSprite(int index) {
        mapSprite = loadMapGraphic(index);
        mapSprite.tick = 0;
        mapSprite.looping = true;
        mapSprite.animation = -1;
        mapSprite.nextAnimation = -1;
    }

    /**
     * Graphic n uses package entries 2n for the image and 2n+1 for the frames, always in sprite
     * slot 23; for example, index 3 loads entries 6 and 7. The package is open only around the
     * load.
     */
    public static Sprite loadMapGraphic(int index) {
        Engine.openPackage("mg", 80, MG_PACK);
        Sprite sprite = loadSprite(23, 0 + 2 * index, 1 + 2 * index);
        Engine.closePackage();
        System.gc();
        return sprite;
    }

    public static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public static void drawMessage(Graphics graphics, int x, int y, int width, int height, int textId, int color) {
        drawMessageBytes(graphics, x, y, width, height, Engine.getText(textId), color);
    }

    /**
     * A height of -1 sizes the box to its text: lines are counted at the inner width (3 pixels of
     * padding per side), at least one line, plus 6 pixels. For example, 2 lines at a line height
     * of 12 give 30. A color of -1 uses the default panel color.
     */
    public static void drawMessageBytes(Graphics graphics, int x, int y, int width, int height, byte[] text, int color) {
        if (height == -1) {
            int lines;
            if ((lines = Engine.countLines(text, width - 6)) == 0) {
                lines = 1;
            }
            height = 6 + Engine.lineHeight * lines;
        }
        if (color == -1) {
            drawPanel(graphics, x, y, width, height);
        } else {
            drawPanelColored(graphics, x, y, width, height, color);
        }
        Engine.drawTextBox(graphics, text, x + 3, y + 3, width - 6, height - 6, 0, 3);
    }

    /**
     * Centres the text in the panel. When icon is not -1, that icon frame is drawn 2 pixels left
     * of where the centred text begins and centred vertically.
     */
    public static void drawButton(Graphics graphics, int x, int y, int width, int height, int textId, int icon) {
        if (height == -1) {
            height = 6 + Engine.lineHeight;
        }
        drawPanel(graphics, x, y, width, height);
        int textWidth = Engine.textIdWidth(textId);
        Engine.drawTextId(graphics, textId, x + width / 2, y + height / 2, 3);
        if (icon != -1) {
            iconSprite.drawFrame(graphics, icon, x + (width - textWidth) / 2 - iconSprite.getFrameWidth(icon) - 2,
                    y + (height - iconSprite.getFrameHeight(icon) >> 1));
        }
    }

    /**
     * The dot count follows the low two bits of frameCount: 0 shows one dot, 1 shows two, and 2 or
     * 3 show three. The loading sprite moves 4 pixels right per loadingFrame.
     */
    public static void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        graphics.setColor(16777215);
        String dots = ".";
        if ((Engine.frameCount & 3) >= 1) {
            dots = new StringBuffer().append(dots).append(".").toString();
        }
        if ((Engine.frameCount & 3) >= 2) {
            dots = new StringBuffer().append(dots).append(".").toString();
        }
        drawString(graphics, new StringBuffer().append(getString(51)).append(dots).toString(), 10, Engine.height - 22, 16);
        if (loadingSprite != null) {
            loadingSprite.drawAnimation(graphics, 3, loadingFrame & 1, 10 + loadingFrame * 4, Engine.height - 44);
        }
    }

    /**
     * Creates the topic menu once but reloads its item texts on every call, so the items follow
     * whatever text data is current. The menu is then laid out in the panel below the 17-pixel
     * header, leaving room for the 44-pixel back button.
     */
    public static void initHelpMenu() {
        if (helpTopicsMenu == null) {
            helpTopicsMenu = new Menu();
        }
        byte[][] topics = new byte[HELP_TOPICS.length][];
        for (int i = 0; i < HELP_TOPICS.length; i++) {
            topics[i] = Engine.getText(HELP_TOPICS[i]);
        }
        helpTopicsMenu.init(3, 20, Engine.width - 44 - 6, Engine.height - 0 - 17 - 6, true, topics, (byte[][]) null);
        helpTopicsMenu.framed = false;
        helpTopicsMenu.itemHeight = 40;
        helpTopicsMenu.itemWidth = Engine.width * 2 / 3;
        helpTopicsMenu.rows = 0;
        helpTopicsMenu.columns = 0;
        helpTopicsMenu.centered = true;
        helpTopicsMenu.layout();
        helpTopicsMenu.refresh(true, true);
    }

    /**
     * Reapplies the bounds used by initHelpMenu after the screen size changes; does nothing before
     * the menu exists.
     */
    public static void layoutHelpMenu() {
        if (helpTopicsMenu != null) {
            helpTopicsMenu.setBounds(3, 20, Engine.width - 44 - 6, Engine.height - 0 - 17 - 6);
            helpTopicsMenu.refresh(true, true);
        }
    }

    /**
     * The header is split into a title panel and a 60-pixel panel holding text 275; the topic list
     * fills the rest, with the back button in the bottom-right 44-pixel square.
     */
    public static void drawHelpMenu(Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        drawPanel(graphics, Engine.width - 60, 0, 60, 17);
        drawPanel(graphics, 0, 0, Engine.width - 60, 17);
        Engine.drawTextId(graphics, 275, Engine.width - 60 + 30, 8, 3);
        drawPanel(graphics, 0, 17, Engine.width, Engine.height - 0 - 17);
        helpTopicsMenu.draw(graphics);
        drawBackButton(graphics, Engine.width - 44, Engine.height - 44, 44, 44);
    }

    /**
     * Lays out the chosen topic as a column of wrapped texts: each entry's top is the running
     * height, and its bottom adds its wrapped line count times the line height. For example,
     * entries of 3 and 2 lines at line height 12 give [0, 36] and [36, 60], and helpHeight becomes
     * 60. Entries beyond 18 are dropped to fit helpLines.
     */
    public static void openHelpTopic(int topic) {
        helpTopic = topic;
        helpScroll = 0;
        helpHeight = 0;
        helpLineCount = HELP_PAGES[helpTopic].length;
        if (helpLineCount > 18) {
            helpLineCount = 18;
        }
        for (int i = 0; i < helpLineCount; i++) {
            helpLines[i][0] = HELP_PAGES[helpTopic][i];
            helpLines[i][1] = helpHeight;
            helpHeight += Engine.countTextIdLines(helpLines[i][0], Engine.width - 46) * Engine.lineHeight;
            helpLines[i][2] = helpHeight;
        }
    }

    /**
     * The text viewport starts at y 71, is the screen height minus 125 tall and is inset 23 pixels
     * on each side. Content shorter than the viewport is centred, and a negative helpScroll moves
     * everything up.
     */
    public static void drawHelpTopic(Graphics graphics) {
        graphics.setClip(0, 0, Engine.width, Engine.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        drawPanel(graphics, 0, 17, Engine.width, Engine.height - 17);
        drawPanel(graphics, Engine.width - 60, 0, 60, 17);
        drawPanel(graphics, 0, 0, Engine.width - 60, 17);
        Engine.drawTextId(graphics, 275, Engine.width - 60 + 30, 8, 3);
        Engine.drawTextId(graphics, HELP_TOPICS[helpTopic], 0 + (Engine.width - 60) / 2, 8, 3);
        graphics.setClip(23, 71, Engine.width - 46, Engine.height - 17 - 54 - 54);
        int top = helpScroll + 71;
        if (helpHeight < Engine.height - 17 - 54 - 54) {
            top += (Engine.height - 17 - 54 - 54 - helpHeight) / 2;
        }
        for (int i = 0; i < helpLineCount; i++) {
            int lineTop = helpLines[i][1] + top;
            int lineBottom;
            // Only entries overlapping the viewport are drawn, each given the space down to the
            // viewport bottom; the clip cuts off the rest.
            if ((lineBottom = helpLines[i][2] + top) > 71 && lineTop < 71 + (Engine.height - 17 - 54 - 54)) {
                Engine.drawTextIdBox(graphics, helpLines[i][0], 23, lineTop, Engine.width - 46,
                        71 + (Engine.height - 17 - 54 - 54) - lineTop, 0, 20);
            }
        }
        // The clip is restored before the back button is drawn, because the button lies outside
        // the viewport.
        graphics.setClip(0, 0, Engine.width, Engine.height);
        drawBackButton(graphics, Engine.width - 44, Engine.height - 44, 44, 44);
    }

    /**
     * Both scroll hotspots are hidden first, then shown only when the content is taller than the
     * viewport. The hotspot keyed 137439084544L appears once the content has been scrolled up
     * (helpScroll below 0), and the one keyed 4456448L appears while content still extends below
     * the viewport bottom.
     */
    public static void updateHelpArrows() {
        clearHotspotFlags(findHotspot(4456448L, 4456448L), 1);
        clearHotspotFlags(findHotspot(137439084544L, 137439084544L), 1);
        if (helpHeight > Engine.height - 17 - 54 - 54) {
            if (helpScroll < 0) {
                setHotspotFlags(findHotspot(137439084544L, 137439084544L), 1);
            }
            if (helpScroll + helpHeight > Engine.height - 17 - 54 - 54) {
                setHotspotFlags(findHotspot(4456448L, 4456448L), 1);
            }
        }
    }

    /**
     * While a hotspot press is held, this acts only on every fourth tick, which gives auto-repeat;
     * with no press (pressTicks -1) it acts on every call.
     */
    public static void handleSettingsInput() {
        if (pressTicks != -1 && pressTicks % 4 != 0) {
            return;
        }
        // These two masks move the selection by one row, clamped to the list, with a click only
        // when the selection actually moves. scrollSettings then keeps the row visible and
        // rebuilds the hotspots.
        if (Engine.isKeyPressed(137439084544L, 137439084544L)) {
            if (optionIndex > 0) {
                playSound(1, 0);
                optionIndex--;
            }
            scrollSettings();
            return;
        }
        if (Engine.isKeyPressed(4456448L, 4456448L)) {
            if (optionIndex < settingCount - 1) {
                playSound(1, 0);
                optionIndex++;
            }
            scrollSettings();
            return;
        }
        int soundType;
        // These two masks step the selected setting down or up with wraparound: decreasing from 0
        // gives settingMax (2 for setting 3), and increasing past the maximum gives 0. Changes to
        // settings 3 and 4 are applied at once, but nothing is written to the record here.
        if (Engine.isKeyPressed(8421376L, 8421376L)) {
            int setting = settingOrder[optionIndex];
            settings[setting]--;
            if (settings[setting] < 0) {
                settings[setting] = settingMax[setting];
            }
            // Same rule as cycleSoundSetting: the value's text id decides whether music and
            // effects are enabled.
            if (setting == 3) {
                int textId;
                musicEnabled = (textId = settingTexts[3][1 + settings[3] * 2]) == 297 || textId == 295;
                soundEnabled = textId == 297 || textId == 296;
                Engine.applySoundOptions(musicEnabled, soundEnabled);
            }
            if (settingOrder[optionIndex] == 4) {
                int vibration;
                Engine.setVibration((vibration = settings[4]) == 1);
                if (vibration == 1) {
                    Engine.vibrate(66);
                }
            }
            soundType = 1;
        } else {
            if (!Engine.isKeyPressed(67174400L, 67174400L)) {
                return;
            }
            int setting = settingOrder[optionIndex];
            settings[setting]++;
            if (settings[setting] > settingMax[setting]) {
                settings[setting] = 0;
            }
            if (setting == 3) {
                int textId;
                musicEnabled = (textId = settingTexts[3][1 + settings[3] * 2]) == 297 || textId == 295;
                soundEnabled = textId == 297 || textId == 296;
                Engine.applySoundOptions(musicEnabled, soundEnabled);
            }
            if (settingOrder[optionIndex] == 4) {
                int vibration;
                Engine.setVibration((vibration = settings[4]) == 1);
                if (vibration == 1) {
                    Engine.vibrate(66);
                }
            }
            soundType = 1;
        }
        playSound(soundType, 0);
    }

    /**
     * Fits as many 44-pixel rows as remain after 160 pixels of header, footer and margins, but no
     * more rows than there are settings; for example, a height of 320 fits 3.
     */
    public static void initSettings() {
        firstOption = 0;
        visibleOptions = (Engine.height - 0 - 44 - 30 - 6 - 80) / 44;
        visibleOptions = visibleOptions <= settingCount ? visibleOptions : settingCount;
        scrollSettings();
    }

    /**
     * Moves the window only when the list is longer than it: first pulls it back if it runs past
     * the end, then shifts it so optionIndex is inside. For example, with 6 settings, 3 visible,
     * firstOption 0 and optionIndex 4, firstOption becomes 2. Hotspots are rebuilt every time,
     * since the side buttons follow the selected row.
     */
    public static void scrollSettings() {
        if (visibleOptions < settingCount) {
            if (firstOption + visibleOptions > settingCount) {
                firstOption = settingCount - visibleOptions;
            }
            if (optionIndex < firstOption) {
                firstOption = optionIndex;
            } else if (optionIndex > firstOption + (visibleOptions - 1)) {
                firstOption = optionIndex - (visibleOptions - 1);
            }
        }
        layoutSettingsHotspots();
    }

    /**
     * Draws a header split into two thirds and one third with texts 138 and 111, a body with the
     * visible rows, and a footer holding the selected value's description. Rows start at the same
     * computed top as layoutSettingsHotspots, offset so that label and value sit inside each
     * 44-pixel hotspot row.
     */
    public static void drawSettings(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height);
        drawPanel(graphics, 0, 0, Engine.width * 2 / 3, 30);
        drawPanel(graphics, Engine.width * 2 / 3, 0, Engine.width - Engine.width * 2 / 3, 30);
        drawPanel(graphics, 0, 30, Engine.width, Engine.height - 0 - 44 - 30);
        drawPanel(graphics, 0, Engine.height - 0 - 44, Engine.width - 44, 44);
        drawTextId(graphics, 138, 0 + Engine.width * 2 / 3 / 2, 15, 3);
        drawTextId(graphics, 111, Engine.width * 2 / 3 + (Engine.width - Engine.width * 2 / 3) / 2, 15, 3);
        int labelY = 73 + (Engine.height - 0 - 44 - 30 - 6 - visibleOptions * 44 - 40 - 40) / 2;
        labelY += 11;
        int valueY = labelY + 11;
        int option = firstOption;
        int row = 0;
        while (row < visibleOptions) {
            int setting = settingOrder[option];
            drawTextId(graphics, settingTexts[setting][0], 0 + Engine.width / 2, labelY + row * 44, 17);
            // settings << 1 is 2v, so entry 1+2v names the current value and entry 2+2v describes
            // it.
            String value = getString(settingTexts[setting][1 + (settings[setting] << 1)]);
            if (option == optionIndex) {
                Engine.drawTextIdBox(graphics, settingTexts[setting][2 + (settings[setting] << 1)], 3,
                        Engine.height - 0 - 44 + 3, Engine.width - 44 - 6 - 44, 38, 0, 6);
            }
            drawString(graphics, value, 0 + Engine.width / 2, valueY + row * 44, 17);
            row++;
            option++;
        }
        drawBackButton(graphics, Engine.width - 44, Engine.height - 44, 44, 44);
    }

    /**
     * Built once with texts 38 and 39 side by side; its bounds are set later by layoutSlotScreen.
     */
    public static void initYesNoMenu() {
        if (yesNoMenu == null) {
            yesNoMenu = new Menu();
            yesNoMenu.init(0, 0, 0, 0, true, (byte[][]) null, (byte[][]) null);
            yesNoMenu.items = new byte[2][];
            yesNoMenu.items[0] = Engine.getText(38);
            yesNoMenu.items[1] = Engine.getText(39);
            yesNoMenu.columns = 2;
            yesNoMenu.rows = 1;
            yesNoMenu.centered = true;
        }
    }

    public static int getRowHeight() {
        return Engine.lineHeight + Engine.fontPadding();
    }

    public static final int getEvasion(int hero) {
        return getEvasionWith(hero, 0, (byte) 0);
    }

    // slot 1..4 replaces the helmet, armor, shield or gloves with the given item
    public static int getEvasionWith(int hero, int slot, byte item) {
        // Evasion is the hero's base minus column 2 of armorTable for each of the four pieces.
        // Equipment bytes index armorTable directly, so an empty slot, stored as 0, still reads
        // row 0. For example, base 50 with pieces worth 3, 5, 0 and 2 gives 40.
        short base = saveData.heroes[hero].baseEvasion;
        byte helmet = slot == 1 ? item : saveData.heroes[hero].helmet;
        byte armor = slot == 2 ? item : saveData.heroes[hero].armor;
        byte shield = slot == 3 ? item : saveData.heroes[hero].shield;
        byte gloves = slot == 4 ? item : saveData.heroes[hero].gloves;
        return base - (armorTable[shield][2] + armorTable[helmet][2] + armorTable[armor][2] + armorTable[gloves][2]);
    }

    public static final int getDefense(int hero) {
        return getDefenseWith(hero, 0, (byte) 0);
    }

    /**
     * Defence sums column 1 of the four pieces. A hero of job 2 or 8 with all four slots empty
     * gets their level instead, so a level-15 hero of job 2 wearing nothing has defence 15.
     */
    public static int getDefenseWith(int hero, int slot, byte item) {
        byte helmet = slot == 1 ? item : saveData.heroes[hero].helmet;
        byte armor = slot == 2 ? item : saveData.heroes[hero].armor;
        byte shield = slot == 3 ? item : saveData.heroes[hero].shield;
        byte gloves = slot == 4 ? item : saveData.heroes[hero].gloves;
        if (saveData.heroes[hero].job != 2 && saveData.heroes[hero].job != 8 || shield != 0 || helmet != 0
                || armor != 0 || gloves != 0) {
            return armorTable[shield][1] + armorTable[helmet][1] + armorTable[armor][1] + armorTable[gloves][1];
        }
        return saveData.heroes[hero].level;
    }

    public static final int getHitRate(int hero) {
        return getHitRateWith(hero, saveData.heroes[hero].weapon);
    }

    /**
     * Base hit rate plus column 4 of the weapon's row.
     */
    public static int getHitRateWith(int hero, byte weapon) {
        return saveData.heroes[hero].baseHitRate + weaponTable[weapon][4];
    }

    public static final int getAttack(int hero) {
        return getAttackWith(hero, saveData.heroes[hero].weapon);
    }

    /**
     * Half the strength, at least 1, plus column 3 of the weapon's row; jobs 2 and 8 fighting with
     * weapon 0 get twice their level instead. For example, strength 9 gives 4 plus the weapon
     * value, and strength 1 gives 1.
     */
    public static int getAttackWith(int hero, byte weapon) {
        int attack;
        if (saveData.heroes[hero].job != 2 && saveData.heroes[hero].job != 8 || weapon != 0) {
            int strength;
            if ((strength = saveData.heroes[hero].strength / 2) <= 0) {
                strength = 1;
            }
            attack = strength + weaponTable[weapon][3];
        } else {
            attack = saveData.heroes[hero].level * 2;
        }
        return attack;
    }

    /**
     * ORs column 4 of the four pieces, so a bit set by any piece is set in the result.
     */
    public static int getElementMask(int hero) {
        return armorTable[saveData.heroes[hero].shield][4] | armorTable[saveData.heroes[hero].helmet][4]
                | armorTable[saveData.heroes[hero].armor][4] | armorTable[saveData.heroes[hero].gloves][4];
    }

    /**
     * Reads ten consecutive bytes of heroBaseStats per hero, in field order, then starts the hero
     * at full HP and full charges for the first row. Java bytes are signed, so each stat must lie
     * in -128..127.
     */
    public static Hero createHero(int index) {
        Hero hero = new Hero();
        int offset = 10 * index;
        hero.maxHp = (short) heroBaseStats[offset++];
        hero.strength = heroBaseStats[offset++];
        hero.agility = heroBaseStats[offset++];
        hero.vitality = heroBaseStats[offset++];
        hero.intellect = heroBaseStats[offset++];
        hero.spirit = heroBaseStats[offset++];
        hero.baseHitRate = (short) heroBaseStats[offset++];
        hero.baseEvasion = (short) heroBaseStats[offset++];
        hero.magicDefense = (short) heroBaseStats[offset++];
        hero.maxCharges[0] = heroBaseStats[offset];
        hero.hp = hero.maxHp;
        hero.charges[0] = hero.maxCharges[0];
        return hero;
    }

    public static int findItemSlot(int itemId) {
        for (int i = 0; i < saveData.items.length; i++) {
            if (saveData.items[i][0] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts how many of the four heroes wear the item. Item ids map to stored equipment numbers
     * by range: weapons 8..47 store id - 7, while shields 49..64, helmets 65..73, armour 74..80
     * and gloves 81..88 store id - 48. For example, item 70 matches heroes whose helmet is 22; ids
     * outside these ranges count 0.
     */
    public static int countEquipped(int itemId) {
        int category = -1;
        int count = 0;
        if (itemId >= 8 && itemId <= 47) {
            category = 0;
        } else if (itemId >= 65 && itemId <= 73) {
            category = 1;
        } else if (itemId >= 74 && itemId <= 80) {
            category = 2;
        } else if (itemId >= 49 && itemId <= 64) {
            category = 3;
        } else if (itemId >= 81 && itemId <= 88) {
            category = 4;
        }
        for (int i = 0; i < 4; i++) {
            // A break leaves the switch and reaches count++, while continue skips to the next
            // hero.
            switch (category) {
                case 0:
                    if (saveData.heroes[i].weapon + 7 == itemId) {
                        break;
                    }
                    continue;
                case 1:
                    if (saveData.heroes[i].helmet + 48 == itemId) {
                        break;
                    }
                    continue;
                case 2:
                    if (saveData.heroes[i].armor + 48 == itemId) {
                        break;
                    }
                    continue;
                case 3:
                    if (saveData.heroes[i].shield + 48 == itemId) {
                        break;
                    }
                    continue;
                case 4:
                    if (saveData.heroes[i].gloves + 48 == itemId) {
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Fills the panel interior, inset 2 pixels on each side so the border drawn afterwards covers
     * the edge. Unless bit value 2 of Engine.options is set or patternEnabled is false, hotspots
     * are then redrawn clipped to this panel so that those overlapping it stay visible on top of
     * the fill, and the caller's clip is restored. drawHotspots never calls fillPanel, so this
     * does not recurse.
     */
    public static void fillPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x + 3 - 1, y + 3 - 1, width - 4, height - 4);
        if ((Engine.options & 2) != 2 && patternEnabled) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(x, y, width, height);
            drawHotspots(graphics, false);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static void fillPanelDefault(Graphics graphics, int x, int y, int width, int height) {
        fillPanel(graphics, x, y, width, height, 658100);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        drawPanelColored(graphics, x, y, width, height, 658100);
    }

    public static void drawPanelRgb(Graphics graphics, int x, int y, int width, int height, int red, int green, int blue) {
        drawPanelColored(graphics, x, y, width, height, rgb(red, green, blue));
    }

    /**
     * Width and height are reduced by one so that x + width and y + height address the last pixel
     * column and row. The lines then build a rounded border in layers, from the black outline
     * inward to the white inner edge.
     */
    public static void drawPanelColored(Graphics graphics, int x, int y, int width, int height, int color) {
        fillPanel(graphics, x, y, width, height, color);
        width--;
        height--;
        graphics.setColor(0);
        graphics.drawLine(x, y + 2, x + 2, y);
        graphics.drawLine(x, y + 3, x + 3, y);
        graphics.drawLine(x + width, y + 2, x - 2 + width, y);
        graphics.drawLine(x + width, y + 3, x - 3 + width, y);
        graphics.drawLine(x + width, y - 2 + height, x - 2 + width, y + height);
        graphics.drawLine(x + width, y - 3 + height, x - 3 + width, y + height);
        graphics.drawLine(x, y - 2 + height, x + 2, y + height);
        graphics.drawLine(x, y - 3 + height, x + 3, y + height);
        graphics.drawLine(x + 3, y + 2, x - 3 + width, y + 2);
        graphics.drawLine(x + 3, y - 2 + height, x - 3 + width, y - 2 + height);
        graphics.drawLine(x + 2, y + 3, x + 2, y - 3 + height);
        graphics.drawLine(x - 2 + width, y + 3, x - 2 + width, y - 3 + height);
        graphics.setColor(8421504);
        graphics.drawLine(x + 1, y + 2, x + 2, y + 1);
        graphics.drawLine(x - 1 + width, y + 2, x - 2 + width, y + 1);
        graphics.drawLine(x - 1 + width, y - 2 + height, x - 2 + width, y - 1 + height);
        graphics.drawLine(x + 1, y - 2 + height, x + 2, y - 1 + height);
        graphics.setColor(2631720);
        graphics.drawLine(x + 4, y, x - 4 + width, y);
        graphics.drawLine(x + 4, y + height, x - 4 + width, y + height);
        graphics.drawLine(x, y + 4, x, y - 4 + height);
        graphics.drawLine(x + width, y + 4, x + width, y - 4 + height);
        graphics.setColor(12895428);
        graphics.fillRect(x + 2, y + 2, 1, 1);
        graphics.fillRect(x - 2 + width, y + 2, 1, 1);
        graphics.fillRect(x - 2 + width, y - 2 + height, 1, 1);
        graphics.fillRect(x + 2, y - 2 + height, 1, 1);
        graphics.setColor(16777215);
        graphics.drawLine(x + 3, y + 1, x - 3 + width, y + 1);
        graphics.drawLine(x + 3, y - 1 + height, x - 3 + width, y - 1 + height);
        graphics.drawLine(x + 1, y + 3, x + 1, y - 3 + height);
        graphics.drawLine(x - 1 + width, y + 3, x - 1 + width, y - 3 + height);
    }

    /**
     * Interpolates each channel linearly per row, from topColor at row 0 toward bottomColor, which
     * the last row approaches but never reaches; for example, with height 4, row 2 is the exact
     * midpoint. A height of 0 draws nothing and so never divides by zero.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
        int topRed = topColor >> 16 & 0xff;
        int topGreen = topColor >> 8 & 0xff;
        int topBlue = topColor & 0xff;
        int bottomRed = bottomColor >> 16 & 0xff;
        int bottomGreen = bottomColor >> 8 & 0xff;
        int bottomBlue = bottomColor & 0xff;
        for (int row = 0; row < height; row++) {
            graphics.setColor(rgb((bottomRed * row + topRed * (height - row)) / height,
                    (bottomGreen * row + topGreen * (height - row)) / height,
                    (bottomBlue * row + topBlue * (height - row)) / height));
            graphics.fillRect(x, y, width, 1);
            y++;
        }
    }

    /**
     * Components are expected in 0..255 and are not masked.
     */
    public static final int rgb(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Removes the last row from the settings list by shrinking settingCount; scrolling and
     * hotspots use the new count from the next scrollSettings call on.
     */
    public static void hideLastSetting() {
        settingCount--;
    }

    /**
     * Takes its bytes from the first available source: a pending package entry, then the slot's
     * cached bytes, then the record itself, which is read only once per slot and copied into the
     * cache. An empty or missing source yields a default SaveData. Fields are read in exactly the
     * order writeSave writes them, so both methods must change together.
     */
    public static SaveData loadSave(int slot) {
        ByteArrayInputStream stream = null;
        if (pendingSaveEntry != -1) {
            Engine.openPackage("ss", 49, SS_PACK);
            byte[] bytes = Engine.readEntry(pendingSaveEntry);
            stream = new ByteArrayInputStream(bytes);
            Engine.closePackage();
        } else if (recordLoaded[slot]) {
            if (recordCache[slot] != null) {
                stream = new ByteArrayInputStream(recordCache[slot]);
            }
        } else {
            // recordLoaded is set even when the record is empty, so later calls find the null
            // cache and skip the record.
            if ((stream = Engine.openRecord(slot)) != null && stream.available() > 0) {
                int available = stream.available();
                recordCache[slot] = new byte[available];
                for (int i = 0; i < available; i++) {
                    recordCache[slot][i] = (byte) (stream.read() & 0xff);
                }
                stream = new ByteArrayInputStream(recordCache[slot]);
            }
            recordLoaded[slot] = true;
        }
        SaveData data = new SaveData();
        if (stream != null && stream.available() > 0) {
            Hero[] heroes = data.heroes;
            for (int i = 0; i < heroes.length; i++) {
                int nameId = readInt(stream);
                heroes[i].job = readShort(stream);
                heroes[i].status = (byte) (stream.read() & 0xff);
                heroes[i].level = (byte) (stream.read() & 0xff);
                heroes[i].experience = readInt(stream);
                heroes[i].maxHp = readShort(stream);
                heroes[i].hp = readShort(stream);
                byte[] name;
                // A name id other than -1 names the hero by text nameId + 156. An id of -1, which
                // writeSave always writes, is followed by a length byte and that many 8-bit
                // characters.
                if (nameId != -1) {
                    name = Engine.getText(nameId + 156);
                } else {
                    int length = stream.read();
                    String text = "";
                    for (int j = 0; j < length; j++) {
                        text = new StringBuffer().append(text).append((char) (stream.read() & 0xff)).toString();
                    }
                    name = Engine.encodeText(text);
                }
                heroes[i].name = name;
                for (int j = 0; j < 8; j++) {
                    heroes[i].maxCharges[j] = (byte) (stream.read() & 0xff);
                    heroes[i].charges[j] = (byte) (stream.read() & 0xff);
                    heroes[i].spells[j][0] = (byte) (stream.read() & 0xff);
                    heroes[i].spells[j][1] = (byte) (stream.read() & 0xff);
                    heroes[i].spells[j][2] = (byte) (stream.read() & 0xff);
                }
                heroes[i].strength = (byte) (stream.read() & 0xff);
                heroes[i].agility = (byte) (stream.read() & 0xff);
                heroes[i].vitality = (byte) (stream.read() & 0xff);
                heroes[i].intellect = (byte) (stream.read() & 0xff);
                heroes[i].spirit = (byte) (stream.read() & 0xff);
                heroes[i].baseHitRate = readShort(stream);
                heroes[i].baseEvasion = readShort(stream);
                heroes[i].magicDefense = readShort(stream);
                heroes[i].weapon = (byte) (stream.read() & 0xff);
                heroes[i].helmet = (byte) (stream.read() & 0xff);
                heroes[i].armor = (byte) (stream.read() & 0xff);
                heroes[i].shield = (byte) (stream.read() & 0xff);
                heroes[i].gloves = (byte) (stream.read() & 0xff);
            }
            short[][] items = data.items;
            for (int i = 0; i < items.length; i++) {
                items[i][0] = (short) (stream.read() & 0xff);
                items[i][1] = (short) (stream.read() & 0xff);
            }
            short[] keyItems = data.keyItems;
            for (int i = 0; i < keyItems.length; i++) {
                keyItems[i] = (short) (stream.read() & 0xff);
            }
            // mapId and area are read as signed bytes, so a stored 255 comes back as -1.
            data.mapId = (short) (byte) stream.read();
            data.gold = readInt(stream);
            data.playTime = readInt(stream);
            data.counter = readInt(stream);
            data.area = (short) (byte) stream.read();
            data.position[0] = stream.read() & 0xff;
            data.position[1] = stream.read() & 0xff;
            data.position[2] = stream.read() & 0xff;
            // Only two bytes of lastPosition are stored, so its third coordinate is copied from
            // position.
            data.lastPosition[0] = stream.read() & 0xff;
            data.lastPosition[1] = stream.read() & 0xff;
            data.lastPosition[2] = data.position[2];
            data.shipPosition[0] = stream.read() & 0xff;
            data.shipPosition[1] = stream.read() & 0xff;
            data.shipPosition[2] = stream.read() & 0xff;
            data.airshipPosition[0] = stream.read() & 0xff;
            data.airshipPosition[1] = stream.read() & 0xff;
            data.airshipPosition[2] = stream.read() & 0xff;
            data.vehicle = (short) stream.read();
            boolean[] eventFlags = data.eventFlags;
            for (int i = 0; i < eventFlags.length; i++) {
                if (stream.read() == 1) {
                    eventFlags[i] = true;
                }
            }
            boolean[] treasureFlags = data.treasureFlags;
            for (int i = 0; i < treasureFlags.length; i++) {
                if (stream.read() == 1) {
                    treasureFlags[i] = true;
                }
            }
            data.questStage = (short) (stream.read() & 0xff);
            data.questStep = (short) (stream.read() & 0xff);
            for (int i = 0; i < 36; i++) {
                data.counters[i] = readShort(stream);
            }
            data.difficulty = (byte) stream.read();
        }
        System.gc();
        // locationName is not stored, so it is rebuilt from the loaded area and position.
        updateLocationName(data);
        pendingSaveEntry = -1;
        return data;
    }

    /**
     * The settings record must be exactly 6 bytes. When it is missing, empty or of another size,
     * the other settings keep their values and setting 5 is set to 1. Setting 3 is never taken
     * from the record, so it keeps its current value.
     */
    public static void loadSettings() {
        ByteArrayInputStream stream;
        if ((stream = Engine.openRecord(4)) != null && stream.available() != 0) {
            if (stream.available() != 6) {
                settings[5] = 1;
                return;
            }
            for (int i = 0; i < 6; i++) {
                int value = stream.read();
                if (i != 3) {
                    settings[i] = value;
                }
            }
            System.gc();
            return;
        }
        settings[5] = 1;
    }

    /**
     * Serialises data in the order loadSave reads it and writes the bytes to the slot's record;
     * null data writes an empty record. The cache is updated either way, so the next loadSave for
     * this slot returns these bytes, or a default SaveData for null, without touching the record.
     */
    public static void writeSave(SaveData data, int slot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
        if (data != null) {
            updateLocationName(data);
            Hero[] heroes = data.heroes;
            for (int i = 0; i < heroes.length; i++) {
                // Names are always stored inline, so the id is written as -1.
                writeInt(-1, stream);
                writeShort(heroes[i].job, stream);
                stream.write(heroes[i].status);
                stream.write(heroes[i].level);
                writeInt(heroes[i].experience, stream);
                writeShort(heroes[i].maxHp, stream);
                writeShort(heroes[i].hp, stream);
                String name = Engine.decodeText(heroes[i].name);
                // The length and each character are truncated to 8 bits, so a name must have at
                // most 255 characters, each with a code below 256.
                stream.write((byte) name.length());
                for (int j = 0; j < name.length(); j++) {
                    stream.write((byte) name.charAt(j));
                }
                for (int j = 0; j < 8; j++) {
                    stream.write(heroes[i].maxCharges[j]);
                    stream.write(heroes[i].charges[j]);
                    stream.write(heroes[i].spells[j][0]);
                    stream.write(heroes[i].spells[j][1]);
                    stream.write(heroes[i].spells[j][2]);
                }
                stream.write(heroes[i].strength);
                stream.write(heroes[i].agility);
                stream.write(heroes[i].vitality);
                stream.write(heroes[i].intellect);
                stream.write(heroes[i].spirit);
                writeShort(heroes[i].baseHitRate, stream);
                writeShort(heroes[i].baseEvasion, stream);
                writeShort(heroes[i].magicDefense, stream);
                stream.write(heroes[i].weapon);
                stream.write(heroes[i].helmet);
                stream.write(heroes[i].armor);
                stream.write(heroes[i].shield);
                stream.write(heroes[i].gloves);
            }
            short[][] items = data.items;
            for (int i = 0; i < items.length; i++) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so item ids, counts and
                // key item ids must fit in 0..255 to round-trip.
                stream.write(items[i][0]);
                stream.write(items[i][1]);
            }
            short[] keyItems = data.keyItems;
            for (int i = 0; i < keyItems.length; i++) {
                stream.write(keyItems[i]);
            }
            stream.write(data.mapId);
            writeInt(data.gold, stream);
            writeInt(data.playTime, stream);
            writeInt(data.counter, stream);
            stream.write(data.area);
            stream.write(data.position[0]);
            stream.write(data.position[1]);
            stream.write(data.position[2]);
            stream.write(data.lastPosition[0]);
            stream.write(data.lastPosition[1]);
            stream.write(data.shipPosition[0]);
            stream.write(data.shipPosition[1]);
            stream.write(data.shipPosition[2]);
            stream.write(data.airshipPosition[0]);
            stream.write(data.airshipPosition[1]);
            stream.write(data.airshipPosition[2]);
            stream.write(data.vehicle);
            boolean[] eventFlags = data.eventFlags;
            for (int i = 0; i < eventFlags.length; i++) {
                stream.write(eventFlags[i] ? 1 : 0);
            }
            boolean[] treasureFlags = data.treasureFlags;
            for (int i = 0; i < treasureFlags.length; i++) {
                stream.write(treasureFlags[i] ? 1 : 0);
            }
            stream.write(data.questStage);
            stream.write(data.questStep);
            for (int i = 0; i < 36; i++) {
                writeShort(data.counters[i], stream);
            }
            stream.write(data.difficulty);
        }
        Engine.writeRecord(slot, stream);
        System.gc();
        recordLoaded[slot] = true;
        if (data == null) {
            recordCache[slot] = null;
        } else {
            recordCache[slot] = stream.toByteArray();
        }
    }

    /**
     * Writes the six settings in index order as one 6-byte record, which is the size loadSettings
     * checks for.
     */
    public static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(6);
        for (int i = 0; i < 6; i++) {
            stream.write((byte) settings[i]);
        }
        Engine.writeRecord(4, stream);
        System.gc();
    }

    /**
     * Appending uses the next of three entries and ignores any beyond that; otherwise the list is
     * replaced by a single entry at index 0.
     */
    public static void addSlotPreview(SaveData data, int number, boolean append) {
        int index = 0;
        if (append) {
            if (slotPreviewCount == 3) {
                return;
            }
            index = slotPreviewCount++;
        } else {
            clearSlotPreviews();
            slotPreviewCount = 1;
        }
        slotPreviews[index] = data;
        slotNumbers[index] = number;
    }

    /**
     * Leaves slotPreviewCount unchanged; addSlotPreview sets it right after calling this.
     */
    public static void clearSlotPreviews() {
        for (int i = 0; i < 3; i++) {
            slotPreviews[i] = null;
        }
    }

    /**
     * Works like addSlotPreview but for up to ten log lines; clearLog also resets the count.
     */
    public static void addLogLine(byte[] line, boolean append) {
        int index = 0;
        if (append) {
            if (logCount == 10) {
                return;
            }
            index = logCount++;
        } else {
            clearLog();
            logCount = 1;
        }
        logLines[index] = line;
    }

    public static void clearLog() {
        for (int i = 0; i < 10; i++) {
            logLines[i] = null;
        }
        logCount = 0;
    }

    /**
     * Four hero columns share the width minus 30 pixels on each side; for example, a width of 240
     * gives columns of 45. While confirming, the list area starts 127 pixels above the bottom and
     * the yes/no menu goes either full width under the preview in the compact layout, or in the
     * right-hand strip: 80 pixels wide in portrait with buttons side by side, 140 in landscape
     * with buttons stacked. Otherwise the slot menu is a 46-pixel strip under the header.
     */
    public static void layoutSlotScreen() {
        slotPanelHeight = 83;
        slotColumnWidth = Engine.width - 30 - 30;
        slotColumnWidth /= 4;
        Menu menu;
        boolean first;
        boolean second;
        if (confirming) {
            slotListTop = Engine.height - 0 - 83;
            slotListTop -= 44;
            // yesNoMenu may not exist yet, so it is checked before use.
            if (yesNoMenu == null) {
                return;
            }
            yesNoMenu.pressedItem = -1;
            int x;
            int y;
            int width;
            int bottom;
            int offset;
            if (compactLayout) {
                yesNoMenu.columns = 2;
                yesNoMenu.rows = 1;
                x = 0;
                y = 24 + slotPanelHeight;
                width = Engine.width;
                bottom = Engine.height - 0;
                offset = 24 + slotPanelHeight;
            } else {
                int rows;
                if (Engine.width > Engine.height) {
                    yesNoMenu.columns = 1;
                    rows = 2;
                } else {
                    yesNoMenu.columns = 2;
                    rows = 1;
                }
                yesNoMenu.rows = rows;
                x = Engine.width - (Engine.height > Engine.width ? 80 : 140);
                y = 24;
                width = Engine.height > Engine.width ? 80 : 140;
                bottom = slotListTop;
                offset = 24;
            }
            yesNoMenu.setBounds(x, y, width, bottom - offset);
            menu = yesNoMenu;
            first = true;
            second = true;
        } else {
            slotListTop = 24;
            if (slotMenu == null) {
                return;
            }
            slotMenu.setBounds(0, 24, Engine.width, 46);
            menu = slotMenu;
            first = true;
            second = false;
        }
        menu.refresh(first, second);
    }

    /**
     * Draws nothing for an index with no preview. The 83-pixel block is centred vertically; four
     * columns start 15 pixels in, each slotColumnWidth wide with 10-pixel gaps, showing the name,
     * a portrait frame chosen by job, maximum HP and level. Two rows below hold location, gold,
     * play time and counter. A preview whose first hero has 0 HP is drawn as text 47 instead.
     */
    public static void drawSlotPreview(Graphics graphics, int index, int x, int y, int width, int height) {
        // Only indices of filled previews pass this check.
        if (index >= slotPreviewCount) {
            return;
        }
        drawPanel(graphics, x, y, width, height);
        SaveData data = slotPreviews[index];
        int top = y + 3 + (height - 83) / 2;
        int left = x + 15;
        int step = slotColumnWidth + 10;
        if (data.heroes[0].hp != 0) {
            for (int i = 0; i < 4; i++) {
                int column = left + i * step;
                portraitSprite.drawFrame(graphics, data.heroes[i].job,
                        column + (slotColumnWidth - portraitSprite.getFrameWidth(data.heroes[i].job)) / 2, top + 11);
                Engine.drawText(graphics, data.heroes[i].name, column + slotColumnWidth / 2, top + 0, 1);
                drawTextId(graphics, 40, column, top + 33 + 0, 20);
                Engine.drawNumber(graphics, data.heroes[i].maxHp, column + slotColumnWidth, top + 33 + 0, 8);
                drawTextId(graphics, 41, column, top + 44 + 0, 20);
                Engine.drawNumber(graphics, data.heroes[i].level, column + slotColumnWidth, top + 44 + 0, 8);
            }
            Engine.drawText(graphics, data.locationName, left, top + 55 + 0, 20);
            drawString(graphics, new StringBuffer().append(getString(44)).append("   ").append(data.gold).toString(),
                    width - 15, top + 55 + 0, 8);
            drawStringTopLeft(graphics, new StringBuffer().append(getString(43)).append(" ")
                    .append(formatTime(data.playTime)).toString(), left, top + 66 + 0);
            drawString(graphics, new StringBuffer().append(data.counter).append(" ").append(getString(45)).toString(),
                    width - 15, top + 66 + 0, 8);
            return;
        }
        drawTextId(graphics, 47, x + width / 2, y + height / 2, 3);
    }

    /**
     * The compact layout shows only preview 0 under a title bar.
     */
    public static void drawCompactSlots(Graphics graphics) {
        drawPanel(graphics, 0, 0, Engine.width, 24);
        Engine.drawText(graphics, slotTitle, Engine.width / 2, 12, 3);
        drawSlotPreview(graphics, 0, 0, 24, Engine.width, slotPanelHeight);
        if (slotNumbers[0] != -1) {
            drawStringTopLeft(graphics, new StringBuffer().append("").append(slotNumbers[0]).toString(), 3, 27);
        }
    }

    /**
     * Needs slotMenu to exist, since the preview shown is the slot menu's selection. The left
     * panel, slotListTop tall, lists the log lines, each placed below the previous one by its
     * wrapped line count. The preview fills the space below, minus the 46-pixel slot strip when
     * not confirming and the 44-pixel button row when withButtons is set.
     */
    public static void drawSlotScreen(Graphics graphics, boolean withButtons) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.width, Engine.height - 0);
        if (compactLayout) {
            drawCompactSlots(graphics);
            return;
        }
        drawPanel(graphics, Engine.width - (Engine.height > Engine.width ? 80 : 140), 0,
                Engine.height > Engine.width ? 80 : 140, 24);
        if (slotTitle != null) {
            Engine.drawText(graphics, slotTitle, Engine.width - (Engine.height > Engine.width ? 80 : 140)
                    + (Engine.height > Engine.width ? 80 : 140) / 2, 12, 3);
        }
        int logWidth = Engine.width - (Engine.height > Engine.width ? 80 : 140);
        if (confirming) {
            logWidth = Engine.width - (Engine.height > Engine.width ? 80 : 140);
        }
        drawPanelColored(graphics, 0, 0, logWidth, slotListTop, 658100);
        int lineY = 3;
        for (int i = 0; i < logCount; i++) {
            Engine.drawTextBox(graphics, logLines[i], 3, lineY, logWidth - 0 - 6, Engine.height, 0, 20);
            lineY += Engine.countLines(logLines[i], logWidth - 0 - 6) * Engine.lineHeight;
        }
        int previewTop = 0 + slotListTop;
        if (!confirming) {
            previewTop += 46;
        }
        int previewHeight = Engine.height - 0 - previewTop;
        if (withButtons) {
            previewHeight -= 44;
        }
        int selected = slotMenu.selected;
        drawSlotPreview(graphics, selected, 0, previewTop, Engine.width, previewHeight);
        if (withButtons) {
            drawPanel(graphics, 0, Engine.height - 0 - 44, Engine.width - 44, 44);
            drawBackButton(graphics, Engine.width - 44, Engine.height - 44, 44, 44);
        }
        if (slotNumbers[selected] != -1) {
            drawStringTopLeft(graphics, new StringBuffer().append("").append(slotNumbers[selected]).toString(), 3,
                    previewTop + 3);
        }
    }

    /**
     * Draws whichever menu layoutSlotScreen positioned for the current mode.
     */
    public static void drawSlotMenu(Graphics graphics) {
        (confirming ? yesNoMenu : slotMenu).draw(graphics);
    }

    public static void setSlotTitle(byte[] title) {
        slotTitle = title;
    }

    /**
     * Creates the yes/no menu as well, since confirming switches to it; the slot menu is built
     * once, with three items labelled by text 85 and a number.
     */
    public static void initSlotMenu() {
        initYesNoMenu();
        if (slotMenu == null) {
            slotMenu = new Menu();
            slotMenu.init(0, 0, 0, 0, true, (byte[][]) null, (byte[][]) null);
            slotMenu.items = new byte[3][];
            slotMenu.items[0] = Engine.encodeText(new StringBuffer().append(getString(85)).append(" 1").toString());
            slotMenu.items[1] = Engine.encodeText(new StringBuffer().append(getString(85)).append(" 2").toString());
            slotMenu.items[2] = Engine.encodeText(new StringBuffer().append(getString(85)).append(" 3").toString());
            slotMenu.columns = 1;
            slotMenu.rows = 3;
            slotMenu.centered = true;
            slotMenu.scrolling = false;
        }
    }

    /**
     * Only slots that have a preview can be selected; other values are ignored.
     */
    public static void selectSlot(int slot) {
        if (slot >= slotPreviewCount) {
            return;
        }
        slotMenu.selected = slot;
    }

    public static int getSelectedSlot() {
        return slotMenu.selected;
    }

    /**
     * Returns -1 while confirming, so slot choices are ignored then.
     */
    public static int getSlotAction() {
        int action = -1;
        if (!confirming) {
            action = slotMenu.getSelection();
        }
        return action;
    }

    /**
     * Big-endian: the most significant byte is written first.
     */
    public static void writeInt(int value, ByteArrayOutputStream stream) {
        stream.write(value >>> 24 & 0xff);
        stream.write(value >>> 16 & 0xff);
        stream.write(value >>> 8 & 0xff);
        stream.write(value >>> 0 & 0xff);
    }

    /**
     * Reverses writeInt; for example, bytes 00 00 01 2C give 300.
     */
    public static int readInt(ByteArrayInputStream stream) {
        return (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
    }

    public static void writeShort(short value, ByteArrayOutputStream stream) {
        stream.write(value >>> 8 & 0xff);
        stream.write(value >>> 0 & 0xff);
    }

    /**
     * The cast restores the sign: bytes FF FE give 65534, which becomes -2.
     */
    public static short readShort(ByteArrayInputStream stream) {
        return (short) ((stream.read() << 8) + (stream.read() << 0));
    }

    // sine of an angle in degrees, scaled by 1000
    public static int sin(int angle) {
        // Negative angles are first raised by whole turns. The angle modulo 180 is folded onto
        // 0..90 as 90 - |90 - a|, and the result is negative from 180 to 359. For example, 210
        // folds to 30, giving -500.
        for (; angle < 0; angle += 360) {}
        if (180 > angle % 360) {
            return sineTable[90 - Math.abs(90 - angle % 180)];
        }
        return -sineTable[90 - Math.abs(90 - angle % 180)];
    }

    // cosine of an angle in degrees, scaled by 1000
    public static int cos(int angle) {
        // Reads the table at |90 - a|, where a is the angle modulo 180, and negates the result
        // from 90 to 270 inclusive; for example, 120 reads index 30 and returns -500. At 90 and
        // 270 the entry is 0, so the sign does not matter there.
        for (; angle < 0; angle += 360) {}
        int normalized;
        if ((normalized = angle % 360) >= 90 && 270 >= normalized) {
            return -sineTable[Math.abs(90 - angle % 180)];
        }
        return sineTable[Math.abs(90 - angle % 180)];
    }

    public static int getSoundId(int type, int index) {
        if (type == 0) {
            return musicIds[index];
        }
        return soundIds[index];
    }

    /**
     * Returns at once when the category is disabled or the same sound is already playing. Music
     * loops forever except indices 0, 16, 18 and 19, which play once. Starting music first stops
     * any other track, and index 0 also sets GameCanvas.musicDelay to 10. An id of -1 plays
     * nothing, though other music has already been stopped by then.
     */
    public static void playSound(int type, int index) {
        if (type == 0 && !musicEnabled || type == 1 && !soundEnabled) {
            return;
        }
        int soundId = getSoundId(type, index);
        int loops = 1;
        if (type == 0 && index != 0 && index != 19 && index != 16 && index != 18) {
            loops = -1;
        }
        if (isSoundPlaying(type, index)) {
            return;
        }
        if (type == 0) {
            stopSounds(0);
        }
        if (type == 0 && index == 0) {
            GameCanvas.musicDelay = 10;
        }
        if (soundId != -1) {
            Engine.playSound(soundId, loops);
        }
    }

    public static boolean isSoundPlaying(int type, int index) {
        int soundId;
        if ((soundId = getSoundId(type, index)) != -1) {
            return Engine.isSoundPlaying(soundId);
        }
        return false;
    }

    /**
     * Type 0 stops every playing music track and any other type stops every playing effect;
     * entries of -1 are skipped.
     */
    public static void stopSounds(int type) {
        if (type == 0) {
            for (int i = 0; i < 22; i++) {
                if (musicIds[i] != -1 && Engine.isSoundPlaying(musicIds[i]) && musicIds[i] != -1) {
                    Engine.stopSound(musicIds[i]);
                }
            }
        } else {
            for (int i = 0; i < 60; i++) {
                if (soundIds[i] != -1 && Engine.isSoundPlaying(soundIds[i]) && soundIds[i] != -1) {
                    Engine.stopSound(soundIds[i]);
                }
            }
        }
    }

    /**
     * Does nothing without storyText. Resets progress to the start and rewraps only when the box
     * size has changed or no wrapped lines exist. The wrapped data has three leading entries and
     * then a pair per line: the line's end index in storyText and its width, hence (length - 3) /
     * 2 lines. Pages hold height / lineHeight lines; for example, 7 lines at 3 per page give
     * pageCount 3 and pageStarts {0, 3, 6, 7}.
     */
    public static void startStory(int width, int height) {
        if (storyText == null) {
            return;
        }
        storyPending = true;
        redraw = true;
        shownLines = 0;
        page = 0;
        typedChars = 0;
        if (wrapWidth != width || boxHeight != height || storyLines == null) {
            wrapWidth = width;
            boxHeight = height;
            storyLines = Engine.wrapText(storyText, width);
            totalLines = (storyLines.length - 3) / 2;
            linesPerPage = height / Engine.lineHeight;
            pageCount = (totalLines + linesPerPage - 1) / linesPerPage;
            pageStarts = new int[pageCount + 1];
            pageStarts[pageCount] = totalLines;
            for (int i = 0; i < pageCount; i++) {
                pageStarts[i] = i * linesPerPage;
            }
        }
    }

    /**
     * Does nothing while a redraw is owed. Each time more than 100 ms have passed, two more
     * characters are revealed; using the absolute time difference keeps this going if the clock
     * moves back.
     */
    public static void updateStory() {
        if (storyPending) {
            return;
        }
        if (!isPageComplete()) {
            long now;
            if (((now = System.currentTimeMillis()) - lastTypeTime > 0L ? now - lastTypeTime
                    : -(now - lastTypeTime)) > 100L) {
                typedChars += 2;
                lastTypeTime = now;
            }
            // Once typing passes the current line's end index, typedChars jumps to end + 1, the
            // start of the next line, and that line becomes current.
            int lineEnd = 2 * shownLines + 3;
            if (typedChars > storyLines[lineEnd]) {
                typedChars = storyLines[lineEnd] + 1;
                shownLines++;
            }
            storyPending = true;
        }
        if (shownLines >= totalLines) {
            shownLines = totalLines;
        }
    }

    /**
     * A first press completes the current page at once; a second press moves to the next page's
     * first line, except on the last page. typedChars is then set to the first character after
     * line shownLines - 1.
     */
    public static void nextStoryPage() {
        if (page >= pageCount) {
            return;
        }
        if (!isPageComplete()) {
            shownLines = pageStarts[page + 1];
        } else if (page < pageCount - 1) {
            shownLines = pageStarts[++page];
        }
        typedChars = storyLines[2 * (shownLines - 1) + 3] + 1;
        redraw = true;
        storyPending = true;
    }

    /**
     * With fromPageStart, the whole page up to the current line is drawn; otherwise only the
     * current line is drawn, moved down to its row, over what is already on screen. The last drawn
     * line is cut at typedChars, each line is centred by its width, and a story shorter than one
     * page is centred vertically. storyPending is cleared in every case.
     */
    public static void drawStory(Graphics graphics, boolean fromPageStart, int x, int y) {
        int firstLine = shownLines;
        int lastLine = shownLines;
        int offset = 0;
        if (fromPageStart) {
            firstLine = pageStarts[page];
        }
        if (lastLine >= pageStarts[page + 1]) {
            lastLine = pageStarts[page + 1] - 1;
        }
        if (totalLines < linesPerPage) {
            y += (boxHeight - totalLines * Engine.lineHeight) / 2;
        }
        if (lastLine >= firstLine) {
            if (!fromPageStart) {
                y += Engine.lineHeight * (firstLine - pageStarts[page]);
            }
            // Each line starts one past the previous line's end index, so the first drawn line's
            // start is taken from the line before it.
            if (firstLine != 0) {
                offset = storyLines[2 * (firstLine - 1) + 3] + 1;
            }
            int lineY = y;
            graphics.setClip(0, 0, Engine.width, Engine.height);
            for (int line = firstLine; line <= lastLine; line++) {
                int index = line * 2 + 3;
                int lineX = x + (wrapWidth - storyLines[index + 1]) / 2;
                int end = storyLines[index];
                if (line == lastLine && end > typedChars) {
                    end = typedChars;
                }
                Engine.drawTextRange(graphics, storyText, lineX, lineY, offset, end, 20);
                lineY += Engine.lineHeight;
                offset = storyLines[index] + 1;
            }
            storyPending = false;
            return;
        }
        storyPending = false;
    }

    /**
     * A page is complete once the line being typed reaches the next page's first line.
     */
    public static boolean isPageComplete() {
        if (shownLines >= pageStarts[page + 1]) {
            return true;
        }
        return false;
    }

    public static boolean isStoryComplete() {
        if (shownLines >= totalLines) {
            return true;
        }
        return false;
    }

    /**
     * Zeroing wrapWidth, together with the null storyLines, forces the next startStory to rewrap
     * even for the same box size.
     */
    public static void clearStory() {
        pageStarts = null;
        storyLines = null;
        storyText = null;
        wrapWidth = 0;
    }

    /**
     * Resets focus. When the count is unchanged the arrays are reused: every rectangle is marked
     * unplaced at -1,-1 with size 0 and its keys are cleared, but flags and values keep their
     * earlier contents, and the drawing routines skip unplaced rectangles. A different count
     * allocates fresh zeroed arrays.
     */
    public static void initHotspots(int count) {
        focusedHotspot = -1;
        if (count == hotspotCount) {
            for (int i = 0; i < count; i++) {
                int[] rect;
                (rect = hotspotRects[i])[0] = -1;
                rect[1] = -1;
                rect[2] = 0;
                rect[3] = 0;
                hotspotKeys[i][0] = 0L;
                hotspotKeys[i][1] = 0L;
            }
            return;
        }
        hotspotCount = count;
        hotspotRects = new int[count][4];
        hotspotKeys = new long[count][2];
        hotspotValues = new int[count];
        hotspotFlags = new byte[count];
    }

    /**
     * Placing a hotspot sets its flags to exactly 1, which makes it drawable and clears every
     * other flag bit.
     */
    public static void setHotspot(int index, int x, int y, int width, int height, long key, long altKey, int value) {
        int[] rect;
        (rect = hotspotRects[index])[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        hotspotKeys[index][0] = key;
        hotspotKeys[index][1] = altKey;
        hotspotValues[index] = value;
        hotspotFlags[index] = 1;
    }

    /**
     * Searches from the highest index, so when several hotspots share the masks the last one wins;
     * returns -1 when none matches both masks exactly.
     */
    public static int findHotspot(long key, long altKey) {
        for (int i = hotspotCount - 1; i >= 0; i--) {
            if (hotspotHasKeys(i, key, altKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores a negative index, such as the -1 returned by findHotspot, and calls made before any
     * hotspots exist.
     */
    public static void setHotspotFlags(int index, int flags) {
        if (hotspotKeys != null && index >= 0 && index <= hotspotCount) {
            hotspotFlags[index] |= (byte) flags;
            return;
        }
    }

    public static void clearHotspotFlags(int index, int flags) {
        if (hotspotKeys != null && index >= 0 && index <= hotspotCount) {
            hotspotFlags[index] &= ~(byte) flags;
            return;
        }
    }

    /**
     * extraRects has a single entry; extraRectCount decides whether drawHotspots draws it.
     */
    public static void setExtraRect(int index, int[] rect) {
        extraRects[index][0] = rect[0];
        extraRects[index][1] = rect[1];
        extraRects[index][2] = rect[2];
        extraRects[index][3] = rect[3];
    }

    public static void setExtraRectBounds(int index, int x, int y, int width, int height) {
        extraRects[index][0] = x;
        extraRects[index][1] = y;
        extraRects[index][2] = width;
        extraRects[index][3] = height;
    }

    // maps the pointer position onto hotspots and injects their keys
    public static void updateHotspots(boolean proximity) {
        if (hotspotCount == 0) {
            return;
        }
        // Lifting the pointer releases the lock. While locked, pointer input is ignored, focus is
        // dropped and the press counter is reset.
        if (Engine.pointerState == 0) {
            hotspotsLocked = false;
        }
        if (hotspotsLocked) {
            if (focusedHotspot != -1) {
                selectionChanged = true;
                redraw = true;
            }
            pressTicks = -1;
            focusedHotspot = -1;
            return;
        }
        int ticks;
        if (Engine.pointerState != 0) {
            int px = Engine.pointerX;
            int py = Engine.pointerY;
            int previous = focusedHotspot;
            long keys = -1L;
            int i = 0;
            // Hotspots are tested in index order, and the first hit ends the scan. Hotspots with
            // the four masks handleSettingsInput uses for navigation are handled in one of two
            // ways. In proximity mode they are hit near their top-left corner and fire on the
            // first tick or whenever pointer state is not 3. Otherwise they need a strict hit and
            // fire on the first tick and every fourth after that. All other hotspots need a strict
            // hit and fire only in pointer state 3.
            while (true) {
                if (i < hotspotCount) {
                    if (!hotspotHasKeys(i, 137439084544L, 137439084544L) && !hotspotHasKeys(i, 4456448L, 4456448L)
                            && !hotspotHasKeys(i, 8421376L, 8421376L) && !hotspotHasKeys(i, 67174400L, 67174400L)) {
                        if (!contains(px, py, hotspotRects[i])) {
                            i++;
                            continue;
                        }
                        focusedHotspot = i;
                        if (Engine.pointerState == 3) {
                            keys = Engine.keyMask(hotspotKeys[i][0], hotspotKeys[i][1]);
                        }
                    } else if (proximity) {
                        if (!isNear(px, py, hotspotRects[i])) {
                            i++;
                            continue;
                        }
                        focusedHotspot = i;
                        if (pressTicks == -1 || Engine.pointerState != 3) {
                            keys = Engine.keyMask(hotspotKeys[i][0], hotspotKeys[i][1]);
                        }
                    } else {
                        if (!contains(px, py, hotspotRects[i])) {
                            i++;
                            continue;
                        }
                        focusedHotspot = i;
                        if (pressTicks == -1 || pressTicks % 4 == 3) {
                            keys = Engine.keyMask(hotspotKeys[i][0], hotspotKeys[i][1]);
                        }
                    }
                }
                if (focusedHotspot != previous) {
                    selectionChanged = true;
                    redraw = true;
                }
                // New keys replace the previous injection: old bits are cleared first if they
                // differ, then the new ones are ORed into both the held and the pressed keys.
                if (keys != -1L) {
                    if (keys != injectedKeys) {
                        releaseInjectedKeys();
                    }
                    injectedKeys = keys;
                    Engine.keysHeld |= injectedKeys;
                    Engine.keysPressed |= injectedKeys;
                }
                // With no hit, focus stays where it was. pressTicks advances only while something
                // is focused; if nothing is focused, the method returns and leaves pressTicks
                // unchanged.
                if (focusedHotspot != -1) {
                    ticks = pressTicks + 1;
                    break;
                }
                return;
            }
        } else {
            // When the pointer is released, focus and the press counter are reset.
            if (focusedHotspot != -1) {
                selectionChanged = true;
                redraw = true;
            }
            focusedHotspot = -1;
            ticks = -1;
        }
        pressTicks = ticks;
    }

    /**
     * Draws each hotspot whose flag bit 1 is set, except those keyed 4294967296L. Arrow masks use
     * uiSprite frames 0 to 3, or 4 to 7 when focused: the pairs 2L/16777216L and 8L/549755813888L
     * sit on the rectangle's left and right edges, and the other four are inset by (size - 25) /
     * 2. Other hotspots get a highlight in highlightMode, except the 8192L hotspot, and a button
     * frame otherwise. Extra rectangles are drawn pressed.
     */
    public static void drawHotspots(Graphics graphics, boolean highlightMode) {
        for (int i = 0; i < hotspotCount; i++) {
            if ((hotspotFlags[i] & 1) != 0) {
                int[] rect = hotspotRects[i];
                if (!hotspotHasKeys(i, 4294967296L, 4294967296L)) {
                    if (hotspotHasKeys(i, 2L, 16777216L)) {
                        uiSprite.drawFrameAnchored(graphics, focusedHotspot == i ? 6 : 2, rect[0], rect[1] + rect[3] / 2, 0);
                    } else if (hotspotHasKeys(i, 8L, 549755813888L)) {
                        uiSprite.drawFrameAnchored(graphics, focusedHotspot == i ? 7 : 3, rect[0] + rect[2],
                                rect[1] + rect[3] / 2, 0);
                    } else if (hotspotHasKeys(i, 8421376L, 8421376L)) {
                        uiSprite.drawFrameAnchored(graphics, focusedHotspot == i ? 6 : 2, rect[0] + (rect[2] - 25) / 2,
                                rect[1] + rect[3] / 2, 0);
                    } else if (hotspotHasKeys(i, 67174400L, 67174400L)) {
                        uiSprite.drawFrameAnchored(graphics, focusedHotspot == i ? 7 : 3,
                                rect[0] + rect[2] - (rect[2] - 25) / 2, rect[1] + rect[3] / 2, 0);
                    } else if (hotspotHasKeys(i, 137439084544L, 137439084544L)) {
                        uiSprite.drawFrameAnchored(graphics, focusedHotspot == i ? 4 : 0, rect[0] + rect[2] / 2,
                                rect[1] + (rect[3] - 25) / 2, 0);
                    } else if (hotspotHasKeys(i, 4456448L, 4456448L)) {
                        uiSprite.drawFrameAnchored(graphics, focusedHotspot == i ? 5 : 1, rect[0] + rect[2] / 2,
                                rect[1] + rect[3] - (rect[3] - 25) / 2, 0);
                    } else if (highlightMode && !hotspotHasKeys(i, 8192L, 8192L)) {
                        drawHighlight(graphics, rect[0], rect[1], rect[2], rect[3], focusedHotspot == i);
                    } else {
                        drawButtonFrame(graphics, rect[0], rect[1], rect[2], rect[3], i == focusedHotspot);
                    }
                }
            }
        }
        for (int i = 0; i < extraRectCount; i++) {
            drawButtonFrame(graphics, extraRects[i][0], extraRects[i][1], extraRects[i][2], extraRects[i][3], true);
        }
    }

    /**
     * Draws a white bevel around every placed hotspot keyed with either of the two masks; the
     * settings rows use 33574912L.
     */
    public static void drawHotspotOutlines(Graphics graphics) {
        for (int i = 0; i < hotspotCount; i++) {
            int[] rect;
            if (((rect = hotspotRects[i])[0] != -1 || rect[1] != -1)
                    && (hotspotHasKeys(i, 33574912L, 33574912L) || hotspotHasKeys(i, 33570816L, 33570816L))) {
                int color = 16777215;
                drawBevel(graphics, rect[0], rect[1], rect[2] - 1, rect[3] - 1, color, color);
            }
        }
    }

    /**
     * Clears the injected bits from both held and pressed keys and marks none as outstanding.
     */
    public static void releaseInjectedKeys() {
        if (hotspotCount != 0 && injectedKeys != -1L) {
            Engine.keysHeld &= ~injectedKeys;
            Engine.keysPressed &= ~injectedKeys;
            injectedKeys = -1L;
            return;
        }
    }

    /**
     * Both masks must match exactly; a hotspot with any extra bit does not match.
     */
    public static boolean hotspotHasKeys(int index, long key, long altKey) {
        return hotspotKeys[index][0] == key && hotspotKeys[index][1] == altKey;
    }

    /**
     * Strict comparisons exclude the border: rect {10, 10, 20, 20} accepts x from 11 to 29.
     */
    public static boolean contains(int px, int py, int[] rect) {
        return px > rect[0] && px < rect[0] + rect[2] && py > rect[1] && py < rect[1] + rect[3];
    }

    // Manhattan distance from the rectangle's corner against a quarter of its size
    public static boolean isNear(int px, int py, int[] rect) {
        // For example, rect {100, 50, 40, 40} has a threshold of 20, so (110, 55) at distance 15
        // is near and (130, 50) at distance 30 is not.
        return (px - rect[0] > 0 ? px - rect[0] : -(px - rect[0])) + (py - rect[1] > 0 ? py - rect[1] : -(py - rect[1]))
                < (rect[2] + rect[3]) / 4;
    }

    public static void drawBackButton(Graphics graphics, int x, int y, int width, int height) {
        drawPanel(graphics, x, y, width, height);
        uiSprite.drawFrameAnchored(graphics, 8, x + width / 2, y + height / 2, 0);
    }

    /**
     * A wider, 84-pixel back button: the icon is centred in its right 44 pixels and text 91 is
     * centred 22 pixels from its left edge.
     */
    public static void drawBackButtonWithLabel(Graphics graphics) {
        drawPanel(graphics, Engine.width - 84, Engine.height - 44, 84, 44);
        uiSprite.drawFrameAnchored(graphics, 8, Engine.width - 44 + 22, Engine.height - 44 + 22, 0);
        drawTextId(graphics, 91, Engine.width - 84 + 3 - 1 + 20, Engine.height - 44 + 22, 3);
    }

    /**
     * Builds 5 + visibleOptions hotspots. Each visible option gets a 120-wide row whose value is
     * its row number, and the back button sits at index visibleOptions. Decrease and increase
     * buttons flanking the selected row take the next two indices. The two scroll arrows come last
     * and are placed only when the list is longer than the window and the selection is not already
     * at that end; unplaced arrows stay at -1,-1 and are not drawn.
     */
    public static void layoutSettingsHotspots() {
        initHotspots(5 + visibleOptions);
        // Uses the same vertical formula as drawSettings, so the hotspots line up with the drawn
        // rows.
        int top = 73 + (Engine.height - 0 - 44 - 30 - 6 - visibleOptions * 44 - 40 - 40) / 2;
        top += 2;
        for (int i = 0; i < visibleOptions; i++) {
            setHotspot(i, 0 + Engine.width / 2 - 100 + 40, top + i * 44, 120, 40, 33574912L, 33574912L, i);
        }
        setHotspot(visibleOptions, Engine.width - 44 + 3 - 1, Engine.height - 44 + 3 - 1, 40, 40, 8192L, 8192L, 0);
        setHotspot(visibleOptions + 1, 0 + Engine.width / 2 - 100, top + (optionIndex - firstOption) * 44, 40, 40,
                8421376L, 8421376L, 0);
        setHotspot(visibleOptions + 2, 0 + Engine.width / 2 + 100 - 40, top + (optionIndex - firstOption) * 44, 40, 40,
                67174400L, 67174400L, 0);
        if (visibleOptions < settingCount) {
            if (optionIndex > 0) {
                setHotspot(visibleOptions + 3, (Engine.width - 40) / 2, 33, 40, 40, 137439084544L, 137439084544L, 0);
            }
            if (optionIndex < settingCount - 1) {
                setHotspot(visibleOptions + 4, (Engine.width - 40) / 2, 30 + (Engine.height - 0 - 44 - 30) - 3 - 40, 40,
                        40, 4456448L, 4456448L, 0);
            }
        }
    }

    /**
     * Without a pointer, focus follows the keyboard selection. With one, a focused row hotspot
     * selects its option, and the hotspots are rebuilt so the side buttons move to that row; since
     * rebuilding clears focus, the row index is restored afterwards.
     */
    public static void syncSettingsFocus() {
        if (hotspotCount > 0) {
            int focus;
            if (Engine.pointerState == 0) {
                focus = optionIndex - firstOption;
            } else {
                if (focusedHotspot < 0 || focusedHotspot >= visibleOptions) {
                    return;
                }
                optionIndex = firstOption + focusedHotspot;
                int current = focusedHotspot;
                layoutSettingsHotspots();
                focus = current;
            }
            focusedHotspot = focus;
        }
    }

    /**
     * Skips unplaced rectangles; a selected one gets a translucent fill before the cut-corner
     * outline is drawn.
     */
    public static void drawHighlight(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        if (x == -1 && y == -1) {
            return;
        }
        width--;
        height--;
        if (selected) {
            Blend.fillAlphaRect(graphics, x + 1, y + 1, width - 1, height - 1, 1886417056);
        }
        graphics.setColor(3822591);
        graphics.fillRect(x + 2, y, width - 3, 1);
        graphics.fillRect(x + 2, y + height, width - 3, 1);
        graphics.fillRect(x, y + 2, 1, height - 3);
        graphics.fillRect(x + width, y + 2, 1, height - 3);
        graphics.fillRect(x + 1, y + 1, 1, 1);
        graphics.fillRect(x + width - 1, y + 1, 1, 1);
        graphics.fillRect(x + 1, y + height - 1, 1, 1);
        graphics.fillRect(x + width - 1, y + height - 1, 1, 1);
    }

    /**
     * Light top and left edges and dark bottom and right edges, with corner pixels stepped inward
     * so the frame looks rounded.
     */
    public static void drawBevel(Graphics graphics, int x, int y, int width, int height, int lightColor, int darkColor) {
        graphics.setColor(lightColor);
        graphics.fillRect(x + 2, y, width - 3, 1);
        graphics.fillRect(x, y + 2, 1, height - 3);
        graphics.fillRect(x + 1, y + 1, 1, 1);
        graphics.setColor(darkColor);
        graphics.fillRect(x + 2, y + height, width - 3, 1);
        graphics.fillRect(x + width, y + 2, 1, height - 3);
        graphics.fillRect(x + width - 1, y + 1, 1, 1);
        graphics.fillRect(x + 1, y + height - 1, 1, 1);
        graphics.fillRect(x + width - 1, y + height - 1, 1, 1);
    }

    /**
     * Skips unplaced rectangles; otherwise draws a gradient fill plus a bevel, with different
     * colour pairs for the pressed and normal states.
     */
    public static void drawButtonFrame(Graphics graphics, int x, int y, int width, int height, boolean pressed) {
        if (x == -1 && y == -1) {
            return;
        }
        width--;
        height--;
        if (pressed) {
            fillGradient(graphics, x + 1, y + 1, width - 1, height - 1, 922359, 3229951);
            drawBevel(graphics, x, y, width, height, 197575, 6318334);
        } else {
            fillGradient(graphics, x + 1, y + 1, width - 1, height - 1, 5592266, 3617988);
            drawBevel(graphics, x, y, width, height, 7108349, 1578908);
        }
    }
}

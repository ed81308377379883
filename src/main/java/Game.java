/*
 * Holds the state and helpers shared by every screen. Party stats come from the equipment in
 * saveData, looked up in armorTable and weaponTable rows, and items and gold are tracked the same
 * way. Save and settings records are stored through DataReader, Sprite entities are cached by id,
 * and framed boxes are drawn here. The options list, help pages, save-slot browser and timed text
 * reveal keep their state in static fields, each driven by a setup call, an update on input or
 * time, and a draw call. Subclasses supply update and paint, and each instance also owns a stack
 * of Menu panels and a play-time timer that feeds saveData.playTime.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public abstract class Game {

	static final int[] backgroundFileStarts = {
			0, 2, 3, 4, 5, 6, 7, 8,
			9, 10, 12, 14, 16, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28
	};

	static final int[] tilesetFileStarts = {
			0, 10, 11, 12, 13, 14, 15, 17,
			18, 19, 20
	};

	/**
	 * Passed to DataReader.open with the "mg" prefix whenever loadEffect reads a sprite.
	 */
	private static int[] effectFileStarts = {
			0, 1, 2, 3, 4, 9, 17, 18, 20, 21,
			24, 25, 27, 28, 29, 31, 33, 34, 35, 36,
			37, 38, 39, 42, 43, 44, 45, 46, 48, 50,
			51, 52, 54, 55, 56, 57, 58, 59, 60, 61,
			62, 66, 67, 68, 71, 74, 75, 76, 77, 78,
			79, 80
	};

	static final int[] monsterFileStarts = { 0, 9, 17, 25, 33, 39, 46, 53, 59, 67, 75, 83, 91, 97, 105, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116 };
	static final int[] jobSpriteFileStarts = { 0, 5, 9, 13, 17, 20, 24, 29, 33, 37, 41, 44, 47, 48 };
	static final int[] npcFileStarts = { 0, 9, 19, 29, 38, 50, 58 };
	static final int[] weaponFileStarts = { 0, 7, 13, 19, 24, 25, 26 };
	static final int[] uiFileStarts = { 0, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23, 27, 28 };
	static final int[] tableFileStarts = { 0, 4, 12, 15, 28, 30 };
	static final int[] mapFileStarts = { 0, 1, 5, 8, 10, 16, 19, 23, 28, 32, 35, 43, 50, 55, 58, 61, 66, 69 };
	/**
	 * Passed to DataReader.open with the "ss" prefix when loadSaveData reads a pending
	 * packaged blob.
	 */
	private static int[] saveFileStarts = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49 };

	/**
	 * Topmost panel of panelStack; updateFocused routes input to it.
	 */
	Menu activePanel;

	/**
	 * Paint order of open panels, bottom first; only the first panelCount entries are used, so
	 * at most ten panels can be open.
	 */
	private Menu[] panelStack = new Menu[10];

	private int panelCount;

	/**
	 * While false, paintPanels draws nothing.
	 */
	private boolean active;

	/**
	 * Cache of 72 sprite slots indexed by entity id; the parallel image entry, frame entry and
	 * archive arrays record what filled each slot so loadEntity can hand back an unchanged sprite
	 * without reloading.
	 */
	static Sprite[] entities;

	private static int[] entityImageEntries;
	private static int[] entityFrameEntries;

	private static String[] entityArchives;

	/**
	 * Allocated with 12321 bytes in initSpriteCache.
	 */
	static byte[] recordBuffer;

	// Entities whose sprites stay pinned once loaded
	private static int[] pinnedIds = {
			0, 1, 2, 3, 4, 5, 6, 7,
			23, 24, 60, 61, 62, 63, 64, 39,
			40, 46, 56, 71
	};

	/**
	 * Seeded from the clock, so sequences differ between runs.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * syncIndex copies targetIndex into this field.
	 */
	public int currentIndex;

	public int targetIndex;

	public static boolean soundOn;

	/**
	 * Set to request a repaint when a message expires or the text reveal starts or turns a page.
	 */
	public static boolean dirty;

	public static int screenWidth;

	/**
	 * Set to 2 when setting 6 changes; while positive, drawSettings draws nothing and drawHud skips
	 * its badges.
	 */
	public static int overlayDelay;

	/**
	 * The active party; every stat, item and gold helper below reads and writes it.
	 */
	public static PartySet saveData = new PartySet();

	public static byte[] battleRecords;

	public static byte[] encounterTable;

	public static char[][] skillTable;

	public static char[][] itemTable;

	public static short[][] weaponTable;

	public static short[][] armorTable;

	public static short[][][] shopWares = new short[6][][];

	public static short[][] servicePrices = new short[7][2];

	public static int[] expTable;

	/**
	 * Rows of {minX, minY, maxX, maxY} that updateLocationName tests a position against.
	 */
	public static short[][] zoneBounds;

	public static int selectedIndex;

	/**
	 * Item row picked for a swap in the party menu (-1 for none); the shops and the service
	 * screens keep their member cursor here.
	 */
	public static int selectedSlot;
	public static int activeSkill;
	/**
	 * Row chosen in the yes/no menu of the save-slot browser; 1 is preselected.
	 */
	public static int showShop;
	public static int activeMember;
	/**
	 * Step counter of the field's loading and teardown states, advanced once per frame.
	 */
	public static int loadStep;

	public static Sprite fontSmall;
	public static Sprite fontLarge;
	public static Sprite arrowSprite;
	public static Sprite cursorSprite;
	public static Sprite iconSprite;
	public static Sprite statFont;

	public static Sprite[] fontArray;

	public static Sprite effectSprite;

	/**
	 * Field sprites loaded with the map resources (entry 28 of "c") and for the ending (entity 26).
	 */
	public static Sprite cpSprite;
	public static Sprite endingSprite;

	/**
	 * Play-time timer; timerRemainder carries milliseconds not yet counted as whole seconds.
	 */
	private boolean timerRunning;
	private long timerStart;
	private long timerRemainder;

	/**
	 * Rows indexed by a slot type; column 0 is added to text id 1097 and column 1 is a signed
	 * amount shown without its sign.
	 */
	public static byte[][] mapInfo;

	/**
	 * Ten bytes per record, read by readRecord.
	 */
	static byte[] jobBaseStats;

	/**
	 * Up to four save sets whose labels onReturn recomputes.
	 */
	public static PartySet[] playerSlots;

	protected int status;

	public int[] offsets = new int[2];

	protected int stepCount;
	protected short[][] tileRows;
	protected short[][] overlayRows;
	protected int rowIndex;

	/**
	 * Uses getEvasionWith with slot 0, so only the four pieces currently worn count.
	 */
	protected static final int getEvasion(int member) {
		return getEvasionWith(member, 0, (byte) 0);
	}

	/**
	 * Slots 1 to 4 put piece in place of the helmet, armor, shield or accessory so a menu can
	 * preview a change, and slot 0 keeps all four worn. The result is defenseBase minus column 2
	 * of each piece's armorTable row: defenseBase 50 with pieces giving 3, 2, 0 and 0 yields 45. An
	 * empty slot (0) still reads armorTable row 0.
	 */
	protected static int getEvasionWith(int member, int slot, byte piece) {
		short baseEvasion = saveData.members[member].defenseBase;
		byte helmet = slot == 1 ? piece : saveData.members[member].headSlot;
		byte armor = slot == 2 ? piece : saveData.members[member].bodySlot;
		byte shield = slot == 3 ? piece : saveData.members[member].handSlot;
		byte accessory = slot == 4 ? piece : saveData.members[member].footSlot;
		return baseEvasion - (armorTable[shield][2] + armorTable[helmet][2] + armorTable[armor][2] + armorTable[accessory][2]);
	}

	protected static final int getDefense(int member) {
		return getDefenseWith(member, 0, (byte) 0);
	}

	/**
	 * Sums column 1 of the four pieces' armorTable rows, with the same slot substitution as
	 * getEvasionWith. Kinds 2 and 8 with nothing worn at all return level instead of the sum.
	 */
	protected static int getDefenseWith(int member, int slot, byte piece) {
		byte helmet = slot == 1 ? piece : saveData.members[member].headSlot;
		byte armor = slot == 2 ? piece : saveData.members[member].bodySlot;
		byte shield = slot == 3 ? piece : saveData.members[member].handSlot;
		byte accessory = slot == 4 ? piece : saveData.members[member].footSlot;

		if ((saveData.members[member].classId == 2 || saveData.members[member].classId == 8)
				&& shield == 0 && helmet == 0 && armor == 0 && accessory == 0) {
			return saveData.members[member].level;
		}
		return armorTable[shield][1] + armorTable[helmet][1] + armorTable[armor][1] + armorTable[accessory][1];
	}

	protected static final int getHitRate(int member) {
		return getHitRateWith(member, saveData.members[member].weaponSlot);
	}

	/**
	 * attackBase plus column 4 of the weapon's weaponTable row; the weapon is a parameter so a
	 * candidate can be compared with the one held.
	 */
	protected static int getHitRateWith(int member, byte weapon) {
		return saveData.members[member].attackBase + weaponTable[weapon][4];
	}

	protected static final int getAttack(int member) {
		return getAttackWith(member, saveData.members[member].weaponSlot);
	}

	/**
	 * Kinds 2 and 8 with no weapon get level doubled. Everyone else gets half of speed, at least
	 * 1, plus column 3 of the weapon row: speed 7 gives 3 plus the column, while speed 1 gives 0,
	 * which is raised to 1.
	 */
	protected static int getAttackWith(int member, byte weapon) {
		int attack;
		if ((saveData.members[member].classId == 2 || saveData.members[member].classId == 8) && weapon == 0) {
			attack = saveData.members[member].level << 1;
		} else {
			int halfSpeed = saveData.members[member].speed / 2;
			attack = (halfSpeed > 0 ? halfSpeed : 1) + weaponTable[weapon][3];
		}
		return attack;
	}

	/**
	 * Bitwise OR of column 4 over the four worn pieces, so each piece can add bits but none can
	 * remove them.
	 */
	protected static int getElementMask(int member) {
		return armorTable[saveData.members[member].handSlot][4]
				| armorTable[saveData.members[member].headSlot][4]
				| armorTable[saveData.members[member].bodySlot][4]
				| armorTable[saveData.members[member].footSlot][4];
	}

	/**
	 * Record i starts at byte 10*i, so record 3 spans bytes 30 to 39. Only the first item slot is
	 * filled, hp is copied from maxHp, and the first skillUses is copied from the skillMaxUses byte.
	 */
	static Combatant readRecord(int index) {
		Combatant record = new Combatant();
		int offset = index * 10;
		record.maxHp = jobBaseStats[offset++];
		record.speed = jobBaseStats[offset++];
		record.attack = jobBaseStats[offset++];
		record.defense = jobBaseStats[offset++];
		record.magic = jobBaseStats[offset++];
		record.resist = jobBaseStats[offset++];
		record.attackBase = jobBaseStats[offset++];
		record.defenseBase = jobBaseStats[offset++];
		record.magicBase = jobBaseStats[offset++];
		record.skillMaxUses[0] = jobBaseStats[offset];
		record.hp = record.maxHp;
		record.skillUses[0] = record.skillMaxUses[0];
		return record;
	}

	/**
	 * Returns the first item row whose id matches, or -1; searching for 0 finds the first empty
	 * row.
	 */
	public static int findSlotIndex2(int id) {
		for (int slot = 0; slot < saveData.items.length; slot++) {
			if (saveData.items[slot][0] == id) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Counts how many of the four members currently equip the item id. The id range picks the
	 * slot: weapons are stored as id minus 7 and other pieces as id minus 48, so id 50 falls in
	 * 49..64 and matches a shield value of 2. Ids outside every range return 0.
	 */
	public static int countItems(int id) {
		int slotType = -1;
		int count = 0;

		if (id >= 8 && id <= 47) {
			slotType = 0;
		} else if (id >= 65 && id <= 73) {
			slotType = 1;
		} else if (id >= 74 && id <= 80) {
			slotType = 2;
		} else if (id >= 49 && id <= 64) {
			slotType = 3;
		} else if (id >= 81 && id <= 88) {
			slotType = 4;
		}

		for (int member = 0; member < 4; member++) {
			switch (slotType) {
				case 0:
					if (saveData.members[member].weaponSlot + 7 == id) {
						count++;
					}
					break;
				case 1:
					if (saveData.members[member].headSlot + 48 == id) {
						count++;
					}
					break;
				case 2:
					if (saveData.members[member].bodySlot + 48 == id) {
						count++;
					}
					break;
				case 3:
					if (saveData.members[member].handSlot + 48 == id) {
						count++;
					}
					break;
				case 4:
					if (saveData.members[member].footSlot + 48 == id) {
						count++;
					}
					break;
				default:
					break;
			}
		}
		return count;
	}

	/**
	 * Fills the box inset by 4 pixels on each side: x 0 and width 320 fill columns 4 through 315,
	 * leaving the border to drawBevelBox.
	 */
	public static void drawRect(Graphics graphics, int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x + 5 - 1, y + 5 - 1, width - 8, height - 8);
	}

	public static void fillFrame(Graphics graphics, int x, int y, int width, int height) {
		drawRect(graphics, x, y, width, height, 0x0A0AB4);
	}

	public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		drawBevelBox(graphics, x, y, width, height, 0x0A0AB4);
	}

	/**
	 * rgb packs value, max and color as the red, green and blue bytes of the fill color of an 80
	 * by 21 box at y 20.
	 */
	public static void drawGauge(Graphics graphics, int x, int value, int max, int color) {
		drawBevelBox(graphics, x, 20, 80, 21, rgb(value, max, color));
	}

	/**
	 * Fills the interior first, then draws the clipped-corner border over it. Width and height are
	 * decreased by one so x+width and y+height address the last pixel column and row. The layers
	 * go black outline, grey corner dots, dark grey outer edges, light grey inner edges and a
	 * white inner rectangle, and later layers overwrite earlier ones.
	 */
	public static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int color) {
		drawRect(graphics, x, y, width, height, color);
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
		graphics.drawLine(x + 4, y + 3, x - 4 + width, y + 3);
		graphics.drawLine(x + 4, y - 3 + height, x - 4 + width, y - 3 + height);
		graphics.drawLine(x + 3, y + 4, x + 3, y - 4 + height);
		graphics.drawLine(x - 3 + width, y + 4, x - 3 + width, y - 4 + height);
		graphics.setColor(0x808080);
		graphics.drawLine(x + 1, y + 2, x + 2, y + 1);
		graphics.fillRect(x + 3, y + 3, 1, 1);
		graphics.drawLine(x - 1 + width, y + 2, x - 2 + width, y + 1);
		graphics.fillRect(x - 3 + width, y + 3, 1, 1);
		graphics.drawLine(x - 1 + width, y - 2 + height, x - 2 + width, y - 1 + height);
		graphics.fillRect(x - 3 + width, y - 3 + height, 1, 1);
		graphics.drawLine(x + 1, y - 2 + height, x + 2, y - 1 + height);
		graphics.fillRect(x + 3, y - 3 + height, 1, 1);
		graphics.setColor(0x282828);
		graphics.drawLine(x + 4, y, x - 4 + width, y);
		graphics.drawLine(x + 4, y + height, x - 4 + width, y + height);
		graphics.drawLine(x, y + 4, x, y - 4 + height);
		graphics.drawLine(x + width, y + 4, x + width, y - 4 + height);
		graphics.setColor(0xC4C4C4);
		graphics.drawLine(x + 3, y + 1, x - 3 + width, y + 1);
		graphics.drawLine(x + 3, y - 1 + height, x - 3 + width, y - 1 + height);
		graphics.drawLine(x + 1, y + 3, x + 1, y - 3 + height);
		graphics.drawLine(x - 1 + width, y + 3, x - 1 + width, y - 3 + height);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
	}

	/**
	 * Frame of one Menu cell: a vertical gradient with a two-tone bevel, in lit colors when
	 * pressed. x and y both -1 draw nothing.
	 */
	public static void drawTileFrame(Graphics graphics, int x, int y, int width, int height, boolean pressed) {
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

	/**
	 * Fills one row at a time, blending from topColor at the top to bottomColor at the bottom.
	 */
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor) {
		for (int row = 0; row < height; row++) {
			graphics.setColor(rgb(((bottomColor >> 16 & 0xFF) * row + (topColor >> 16 & 0xFF) * (height - row)) / height,
					((bottomColor >> 8 & 0xFF) * row + (topColor >> 8 & 0xFF) * (height - row)) / height,
					((bottomColor & 0xFF) * row + (topColor & 0xFF) * (height - row)) / height));
			graphics.fillRect(x, y + row, width, 1);
		}
	}

	/**
	 * Top and left edges in lightColor, bottom and right edges in darkColor, with cut corners.
	 */
	private static void drawBevel(Graphics graphics, int x, int y, int width, int height, int lightColor, int darkColor) {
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
	 * No masking is applied, so any argument above 255 spills into the next channel.
	 */
	public static final int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	/**
	 * Chooses a byte source, parses a PartySet in the exact order saveSlot writes, refreshes its
	 * locationName and returns it. A pending packaged blob wins over slot storage. A slot's stored bytes
	 * are read only once and kept in slotData for later calls. With no bytes the set keeps its
	 * defaults.
	 */
	public static PartySet loadSaveData(int slot) {
		ByteArrayInputStream stream = null;
		if (pendingLoad != -1) {
			DataReader.open("ss", saveFileStarts);
			byte[] bytes = DataReader.readEntry(pendingLoad);
			stream = new ByteArrayInputStream(bytes);
			DataReader.close();
		} else {
			// A slot marked loaded with null data is known to be empty, so the stream stays null
			// and a default set is returned.
			if (slotLoaded[slot]) {
				if (slotData[slot] != null) {
					stream = new ByteArrayInputStream(slotData[slot]);
				}
			} else {
				// Copies every byte into slotData so later loads of this slot never touch the
				// store again.
				if ((stream = DataReader.openStream(slot)) != null && stream.available() > 0) {
					int available = stream.available();
					slotData[slot] = new byte[available];
					for (int index = 0; index < available; index++) {
						slotData[slot][index] = (byte) stream.read();
					}
					stream = new ByteArrayInputStream(slotData[slot]);
				}
				// Marked loaded even when the record was missing or empty, which records the slot
				// as empty.
				slotLoaded[slot] = true;
			}
		}
		PartySet set = new PartySet();
		if (stream != null && stream.available() > 0) {
			Combatant[] members = set.members;
			for (int member = 0; member < members.length; member++) {
				// A nameId of -1 means the name follows inline as a length byte plus one byte per
				// character; any other value selects text id nameId + 155. saveSlot always writes
				// -1.
				int nameId = readInt(stream);
				members[member].classId = readShort(stream);
				members[member].status = (byte) stream.read();
				members[member].level = (byte) stream.read();
				members[member].exp = readInt(stream);
				members[member].maxHp = readShort(stream);
				members[member].hp = readShort(stream);

				if (nameId != -1) {
					members[member].name = DataReader.loadString(nameId + 155);
				} else {
					int length = stream.read();
					String text = "";
					for (int c = 0; c < length; c++) {
						// Each byte is masked to 0..255 and becomes one char, the inverse of
						// saveSlot keeping the low byte of each char.
						text = new StringBuffer().append(text).append((char) (stream.read() & 0xFF)).toString();
					}
					members[member].name = DataReader.toBytes(text);
				}

				for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
					members[member].skillMaxUses[slotIndex] = (byte) stream.read();
					members[member].skillUses[slotIndex] = (byte) stream.read();
					members[member].skills[slotIndex][0] = (byte) stream.read();
					members[member].skills[slotIndex][1] = (byte) stream.read();
					members[member].skills[slotIndex][2] = (byte) stream.read();
				}

				members[member].speed = (byte) stream.read();
				members[member].attack = (byte) stream.read();
				members[member].defense = (byte) stream.read();
				members[member].magic = (byte) stream.read();
				members[member].resist = (byte) stream.read();
				members[member].attackBase = readShort(stream);
				members[member].defenseBase = readShort(stream);
				members[member].magicBase = readShort(stream);
				members[member].weaponSlot = (byte) stream.read();
				members[member].headSlot = (byte) stream.read();
				members[member].bodySlot = (byte) stream.read();
				members[member].handSlot = (byte) stream.read();
				members[member].footSlot = (byte) stream.read();
			}

			int row;
			int key;
			short[][] items = set.items;
			for (row = 0; row < items.length; row++) {
				// Masked reads give 0..255, matching saveSlot, which writes only the low byte of
				// each short.
				items[row][0] = (short) (stream.read() & 0xFF);
				items[row][1] = (short) (stream.read() & 0xFF);
			}

			short[] keyItems = set.keyItems;
			for (key = 0; key < keyItems.length; key++) {
				keyItems[key] = (short) (stream.read() & 0xFF);
			}

			set.tileUnderPlayer = (byte) stream.read();
			set.gold = readInt(stream);
			set.playTime = readInt(stream);
			set.steps = readInt(stream);
			set.mapId = (byte) stream.read();
			set.worldPos[0] = stream.read() & 0xFF;
			set.worldPos[1] = stream.read() & 0xFF;
			set.worldPos[2] = stream.read() & 0xFF;
			set.mapPos[0] = stream.read() & 0xFF;
			set.mapPos[1] = stream.read() & 0xFF;
			// Not stored; saveSlot writes only two mapPos bytes, and the third is copied
			// from worldPos[2].
			set.mapPos[2] = set.worldPos[2];
			set.shipPos[0] = stream.read() & 0xFF;
			set.shipPos[1] = stream.read() & 0xFF;
			set.shipPos[2] = stream.read() & 0xFF;
			set.airshipPos[0] = stream.read() & 0xFF;
			set.airshipPos[1] = stream.read() & 0xFF;
			set.airshipPos[2] = stream.read() & 0xFF;
			set.vehicle = (short) stream.read();

			boolean[] eventFlags = set.flags;
			for (int flag = 0; flag < eventFlags.length; flag++) {
				// Only a byte of exactly 1 sets a flag; any other value leaves it false.
				if (stream.read() == 1) {
					eventFlags[flag] = true;
				}
			}

			boolean[] treasuresTaken = set.itemsTaken;
			for (int flag = 0; flag < treasuresTaken.length; flag++) {
				if (stream.read() == 1) {
					treasuresTaken[flag] = true;
				}
			}

			set.rank = (short) (stream.read() & 0xFF);
			set.sub = (short) (stream.read() & 0xFF);

			for (int index = 0; index < 36; index++) {
				set.stack[index] = readShort(stream);
			}

			set.stackTop = (byte) stream.read();
		}

		// pendingLoad returns to -1 so the next call reads slot storage again.
		System.gc();
		updateLocationName(set);
		pendingLoad = -1;
		return set;
	}

	/**
	 * Allocates the 72-slot entity cache and prebuilds entity 23 and entities 61 to 64 with fixed
	 * frames and animations, so those slots are never null afterwards.
	 */
	static void initSpriteCache() {
		entities = new Sprite[72];
		entityImageEntries = new int[72];
		entityFrameEntries = new int[72];
		entityArchives = new String[72];

		entities[23] = new Sprite();
		entities[23].setFrame(84, 161, 13, 1232, 144);
		entities[23].imageData = new Animation();
		entities[23].imageData.configure(5, 23, 26880);

		recordBuffer = new byte[12321];
		for (int i = 0; i < 4; i++) {
			entities[i + 61] = new Sprite();
			entities[i + 61].setFrame(1, 1, 0, 1, 0);
			entities[i + 61].imageData = new Animation();
			entities[i + 61].imageData.configure(6, 32, 0);
		}
	}

	/**
	 * Reads the base tables from "cp" at start-up: entries 0-2 are the battle records, the
	 * encounter table and the members' start records as plain bytes; entries 3 and 5-12 are
	 * tables, each a u16 row count, a u8 column count and then every value as an s16 (entry 12
	 * holds the six shops' tables back to back); entry 8 is a u16 count and then s32 values.
	 */
	static void loadTables() {
		DataReader.open("cp", tableFileStarts);
		battleRecords = DataReader.readEntry(0);
		encounterTable = DataReader.readEntry(1);
		jobBaseStats = DataReader.readEntry(2);
		short[][] skills = readTable(DataReader.readEntry(3), new int[1]);
		skillTable = new char[skills.length][];
		short[][] items = readTable(DataReader.readEntry(5), new int[1]);
		itemTable = new char[items.length][];
		for (int row = 0; row < skills.length || row < items.length; row++) {
			if (row < skills.length) {
				skillTable[row] = toChars(skills[row]);
			}
			if (row < items.length) {
				itemTable[row] = toChars(items[row]);
			}
		}
		weaponTable = readTable(DataReader.readEntry(6), new int[1]);
		armorTable = readTable(DataReader.readEntry(7), new int[1]);
		byte[] exp = DataReader.readEntry(8);
		expTable = new int[exp.length < 2 ? 0 : DataReader.readShort(exp, 0)];
		for (int level = 0; level < expTable.length; level++) {
			expTable[level] = DataReader.readInt(exp, 2 + (level << 2));
		}
		zoneBounds = readTable(DataReader.readEntry(9), new int[1]);
		short[][] places = readTable(DataReader.readEntry(10), new int[1]);
		mapInfo = new byte[places.length][2];
		for (int row = 0; row < places.length; row++) {
			for (int column = 0; column < 2 && column < places[row].length; column++) {
				mapInfo[row][column] = (byte) places[row][column];
			}
		}
		short[][] prices = readTable(DataReader.readEntry(11), new int[1]);
		for (int row = 0; row < prices.length && row < servicePrices.length; row++) {
			servicePrices[row] = prices[row];
		}
		byte[] shops = DataReader.readEntry(12);
		int[] at = new int[1];
		for (int shop = 0; shop < shopWares.length; shop++) {
			shopWares[shop] = readTable(shops, at);
		}
		DataReader.close();
	}

	/**
	 * Reads one table at at[0] and leaves at[0] after it; past the end of the bytes it is empty.
	 */
	private static short[][] readTable(byte[] bytes, int[] at) {
		if (at[0] + 3 > bytes.length) {
			return new short[0][0];
		}
		short[][] table = new short[DataReader.readShort(bytes, at[0])][bytes[at[0] + 2] & 0xFF];
		at[0] += 3;
		for (int row = 0; row < table.length; row++) {
			for (int column = 0; column < table[row].length; column++, at[0] += 2) {
				table[row][column] = (short) DataReader.readShort(bytes, at[0]);
			}
		}
		return table;
	}

	private static char[] toChars(short[] values) {
		char[] chars = new char[values.length];
		for (int index = 0; index < values.length; index++) {
			chars[index] = (char) values[index];
		}
		return chars;
	}

	/**
	 * Pushes the phase to every cached sprite and skips empty slots.
	 */
	static void updateSlots(int phase) {
		for (int slot = 0; slot < 72; slot++) {
			if (entities[slot] != null) {
				entities[slot].setPhase(phase);
			}
		}
	}

	static Sprite getEntity(int id, int imageEntry, int frameEntry) {
		return loadEntity(id, imageEntry, frameEntry);
	}

	/**
	 * Returns the cached sprite when image entry, frame entry and archive all match. Otherwise a
	 * still-loaded sprite is reused with its frame reset to -1, or a fresh Sprite replaces it. The
	 * pinned flag is recomputed from pinnedIds. DataReader's entry is set to imageEntry for
	 * prepare and then to frameEntry before setReady, so this order must be kept. The new keys are
	 * recorded last.
	 */
	static Sprite loadEntity(int id, int imageEntry, int frameEntry) {
		if (entities[id] != null && entityImageEntries[id] == imageEntry
				&& entityFrameEntries[id] == frameEntry && entityArchives[id] == DataReader.archivePrefix) {
			return entities[id];
		}

		if (entities[id] == null || !entities[id].loaded) {
			// The old reference is dropped and the collector run before allocating, so two sprites
			// never need to fit in memory at once.
			entities[id] = null;
			System.gc();
			entities[id] = new Sprite();
		}

		if (entities[id].loaded) {
			entities[id].palette = -1;
		}

		entities[id].pinned = false;

		for (int index = 0; index < pinnedIds.length; index++) {
			if (pinnedIds[index] == id) {
				entities[id].pinned = true;
			}
		}

		DataReader.seek(imageEntry);
		entities[id].prepare();
		DataReader.seek(frameEntry);
		entities[id].setReady(true);
		entityImageEntries[id] = imageEntry;
		entityFrameEntries[id] = frameEntry;
		entityArchives[id] = DataReader.archivePrefix;
		return entities[id];
	}

	/**
	 * Releases entities 30 through 58.
	 */
	static void releaseSprites() {
		for (int id = 0; id < 29; id++) {
			releaseEntity(id + 30);
		}
		System.gc();
	}

	/**
	 * Releases entities 61 through 64.
	 */
	static void releaseCharacters() {
		for (int id = 0; id < 4; id++) {
			releaseEntity(id + 61);
		}
		System.gc();
	}

	/**
	 * Releases entities 10 through 21.
	 */
	static void releaseTiles() {
		for (int id = 0; id < 12; id++) {
			releaseEntity(id + 10);
		}
		System.gc();
	}

	/**
	 * Clears the cache keys so the next loadEntity always reloads. A sprite still reporting loaded
	 * keeps its object; otherwise the slot is emptied.
	 */
	static void releaseEntity(int id) {
		if (entities[id] != null) {
			entityImageEntries[id] = -1;
			entityFrameEntries[id] = -1;
			if (entities[id].loaded) {
				return;
			}
			entities[id] = null;
			System.gc();
		}
	}

	public static String getString(int id) {
		return DataReader.toText(DataReader.loadString(id));
	}

	/**
	 * Draws the pending message in a 160-wide box two text lines plus 10 pixels tall, and only
	 * while messageTimer is positive.
	 */
	public static void drawMessage(Graphics graphics) {
		if (messageTimer > 0) {
			drawText(graphics, 0, 0, 160, 2 * DataReader.lineHeight + 10, messageBytes, -1);
		}
	}

	/**
	 * Counts down once per call. On reaching zero it drops the text, requests a repaint and sets
	 * BattleMenu.redrawAll.
	 */
	public static void tickMessage() {
		if (messageTimer > 0) {
			messageTimer--;
			if (messageTimer == 0) {
				messageBytes = null;
				dirty = true;
				BattleMenu.redrawAll = true;
			}
		}
	}

	/**
	 * A message stays for 10 tickMessage calls.
	 */
	private static void setMessage(byte[] bytes) {
		messageBytes = bytes;
		messageTimer = 10;
	}

	/**
	 * Flips setting 3 between 0 and 1 and shows "title:\nvalue", with the title from column 0 of
	 * settingTexts row 3 and the value from column 1 + 2*value. The value text id then sets the
	 * gates: 299 or 297 enables keys, and 299 or 298 enables the map. A gate being turned off has
	 * its group released first. For example, value 1 reads 287, so both groups are released and
	 * DataReader.releaseSounds runs.
	 */
	public static void cycleSoundSetting() {
		int value = (settingValues[3] + 1) % 2;
		settingValues[3] = value;
		setMessage(
				DataReader.toBytes(
						new StringBuffer().append(DataReader.toText(DataReader.loadString(settingTexts[3][0])))
								.append(":\n")
								.append(DataReader.toText(DataReader.loadString(settingTexts[3][1 + (value << 1)])))
								.toString()
				)
		);

		int valueTextId = settingTexts[3][1 + (value << 1)];
		boolean musicOn = valueTextId == 299 || valueTextId == 297;
		boolean effectsOn = valueTextId == 299 || valueTextId == 298;

		if (!musicOn) {
			stopSounds(0);
		}
		if (!effectsOn) {
			stopSounds(1);
		}
		if (!musicOn) {
			DataReader.releaseSounds();
		}

		musicEnabled = musicOn;
		effectsEnabled = effectsOn;
		DataReader.setSoundsEnabled(musicEnabled, effectsEnabled);
	}

	/**
	 * Flips setting 4, switches sound to match and plays sound 66 when it turns on. Unlike
	 * cycleSoundSetting, it saves the settings record at once.
	 */
	public static void toggleVibration() {
		int value = 1 - settingValues[4];
		settingValues[4] = value;
		setMessage(
				DataReader.toBytes(
						new StringBuffer().append(DataReader.toText(DataReader.loadString(settingTexts[4][0])))
								.append(":\n")
								.append(DataReader.toText(DataReader.loadString(settingTexts[4][1 + (value << 1)])))
								.toString()
				)
		);

		DataReader.setVibration(value == 1);
		if (value == 1) {
			DataReader.vibrate(66);
		}
		saveSettings();
	}

	public void onShow() {
	}

	public abstract int update();

	public abstract void paint(Graphics graphics);

	public void syncIndex() {
		if (currentIndex != targetIndex) {
			currentIndex = targetIndex;
		}
	}

	/**
	 * Draws text id textId through DataReader.drawTextId at x, y with the given anchor; no rectangle
	 * is filled.
	 */
	public static void drawTextId(Graphics graphics, int textId, int x, int y, int anchor) {
		DataReader.drawTextId(graphics, textId, x, y, anchor);
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int align) {
		DataReader.drawText(graphics, DataReader.toBytes(text), x, y, align);
	}

	public static void drawTextDefault(Graphics graphics, String text, int x, int y) {
		drawText(graphics, text, x, y, 20);
	}

	public static void drawTextIdTopLeft(Graphics graphics, int textId, int x, int y) {
		drawTextId(graphics, textId, x, y, 20);
	}

	/**
	 * Builds slot.locationName inside DataReader section 13 and does nothing for mapId -1. Map 0
	 * names the location: the last zoneBounds row containing the position gives text id 1097 +
	 * zone. Other maps take their label from the mapInfo row: negative and positive amounts
	 * choose texts 1127 and 1128, with fields 7 and 8 set first, and 0 uses the row's own text.
	 */
	public static void updateLocationName(PartySet slot) {
		if (slot.mapId == -1) {
			return;
		}

		DataReader.freeEntry(13);
		short mapId = slot.mapId;
		int x = slot.worldPos[0];
		int y = slot.worldPos[1];
		short tile = slot.tileUnderPlayer;
		int zone = 0;

		if (mapId == 0) {
			for (int index = 0; index < zoneBounds.length; index++) {
				if (zoneBounds[index][0] <= x && zoneBounds[index][1] <= y
						&& zoneBounds[index][2] >= x && zoneBounds[index][3] >= y) {
					zone = index;
				}

				// Tested on every pass after the bounds check, so these overrides win over any
				// matching row; zone != 23 uses the zone found so far.
				if (tile >= 61 && tile <= 65) {
					zone = zoneBounds.length - 1;
				}

				if (170 <= x && 35 <= y && 220 >= x && 90 >= y && zone != 23 && tile >= 29 && tile <= 33) {
					zone = 24;
				}
			}

			slot.locationName = DataReader.loadString(zone + 1097);
			DataReader.unloadTextPage(13);
			return;
		}

		DataReader.setArg(7, 1097 + mapInfo[mapId][0]);
		// Field 8 gets the amount without its sign: -5 becomes "5".
		DataReader.setField(8, new StringBuffer().append("").append(mapInfo[mapId][1] > 0 ? (int) mapInfo[mapId][1] : -mapInfo[mapId][1]).toString());

		if (mapInfo[mapId][1] < 0) {
			slot.locationName = DataReader.loadString(1127);
		} else if (mapInfo[mapId][1] > 0) {
			slot.locationName = DataReader.loadString(1128);
		} else {
			slot.locationName = DataReader.loadString(1097 + mapInfo[mapId][0]);
		}
		DataReader.unloadTextPage(13);
	}

	/**
	 * Restarts counting and discards any leftover milliseconds.
	 */
	protected final void startTimer() {
		timerRunning = true;
		timerStart = System.currentTimeMillis();
		timerRemainder = 0L;
	}

	/**
	 * Converts elapsed milliseconds plus the carried remainder into whole seconds. Gaps of zero,
	 * negative or 30 seconds and more are dropped, but timerStart is still reset. With remainder 0
	 * and 1500 ms elapsed, 1 second is added and 500 carried; a further 700 ms makes 1200, adds 1
	 * second and leaves 200.
	 */
	protected final void accumulateTime() {
		if (timerRunning) {
			long elapsed = System.currentTimeMillis() - timerStart;
			if (0L < elapsed && elapsed < 30000L) {
				int seconds = (int) ((elapsed + timerRemainder) / 1000L);
				saveData.playTime += seconds;
				// Cap at 99:59
				if (saveData.playTime > 359940) {
					saveData.playTime = 359940;
				}
				timerRemainder += elapsed - seconds * 1000;
			}
			timerStart = System.currentTimeMillis();
		}
	}

	/**
	 * Hours are unpadded, minutes are two digits and seconds are dropped: 3725 gives hours 1 and
	 * minutes 62 - 60 = 2, so "1:02".
	 */
	protected static String formatTime(int totalSeconds) {
		int hours = totalSeconds / 3600;
		int minutes = totalSeconds / 60 - hours * 60;
		return new StringBuffer().append(hours).append(":").append(minutes / 10).append(minutes % 10).toString();
	}

	/**
	 * Ids 0 to 88 are stackable items, 89 to 105 are key items held once, and anything else is
	 * gold. An existing stack is refused when its count plus the copies worn by members exceeds
	 * 98; otherwise count is added and the stack capped at 99. A new stack takes the first empty
	 * row. Gold counts -1 and -2 stand for 45000 and 65000, and gold is capped at 999999. A key
	 * item already owned still returns true.
	 */
	protected static boolean addItem(int id, int count) {
		if (isItemId(id)) {
			int itemIndex;
			if ((itemIndex = findItemIndex(id)) != -1) {
				// The test ignores count, so only the cap at 99 limits a large addition.
				if (saveData.items[itemIndex][1] + countItems(id) > 98) {
					return false;
				}
				saveData.items[itemIndex][1] += count;
				if (saveData.items[itemIndex][1] > 99) {
					saveData.items[itemIndex][1] = 99;
				}
				return true;
			}

			int emptyIndex;
			if ((emptyIndex = findItemIndex(0)) != -1) {
				saveData.items[emptyIndex][0] = (short) id;
				saveData.items[emptyIndex][1] = (short) count;
				return true;
			}
		} else {
			if (!isKeyItem(id)) {
				if (count == -1) {
					saveData.gold += 45000;
				} else if (count == -2) {
					saveData.gold += 65000;
				} else {
					saveData.gold += count;
				}
				if (999999 < saveData.gold) {
					saveData.gold = 999999;
				}
				return true;
			}

			if (findKeyItemIndex(id) != -1) {
				return true;
			}

			int keyIndex;
			if ((keyIndex = findKeyItemIndex(0)) != -1) {
				saveData.keyItems[keyIndex] = (short) id;
				return true;
			}
		}
		return false;
	}

	/**
	 * Stacks lose count and their id is cleared once they reach zero or below. Key items are
	 * cleared whatever the count. Gold is subtracted with no lower bound and the call returns
	 * false.
	 */
	protected static boolean removeItem(int id, int count) {
		if (isItemId(id)) {
			int itemIndex;
			if ((itemIndex = findItemIndex(id)) != -1) {
				saveData.items[itemIndex][1] -= count;
				if (saveData.items[itemIndex][1] <= 0) {
					saveData.items[itemIndex][0] = 0;
				}
				return true;
			}
		} else if (isKeyItem(id)) {
			int keyIndex;
			if ((keyIndex = findKeyItemIndex(id)) != -1) {
				saveData.keyItems[keyIndex] = 0;
				return true;
			}
		} else {
			saveData.gold -= count;
		}
		return false;
	}

	/**
	 * Searching for 0 finds the first empty item row.
	 */
	protected static int findItemIndex(int id) {
		for (int index = 0; index < saveData.items.length; index++) {
			if (saveData.items[index][0] == id) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Searches keyItems; searching for 0 finds the first free key slot.
	 */
	private static int findKeyItemIndex(int id) {
		for (int index = 0; index < saveData.keyItems.length; index++) {
			if (saveData.keyItems[index] == id) {
				return index;
			}
		}
		return -1;
	}

	protected static boolean isKeyItem(int id) {
		if (89 <= id && id <= 105) {
			return true;
		}
		return false;
	}

	protected static boolean isItemId(int id) {
		if (id >= 0 && id <= 88) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the sprite and sets frame and state to -1 so it starts from no frame.
	 */
	public static void openEffect(int id) {
		effectSprite = loadEffect(id);
		effectSprite.load();
		effectSprite.palette = -1;
		effectSprite.mirrorX = -1;
	}

	/**
	 * Minigame id n uses entries 2n and 2n+1 as the image and frame entries of entity 23, so id 3
	 * loads entries 6 and 7.
	 */
	protected static Sprite loadEffect(int id) {
		DataReader.open("mg", effectFileStarts);
		int imageEntry = 0 + (id << 1);
		int frameEntry = 1 + (id << 1);

		int index = imageEntry;
		Sprite sprite = loadEntity(23, imageEntry, frameEntry);

		DataReader.close();
		System.gc();
		return sprite;
	}

	/**
	 * With both soft-key labels -1 nothing is drawn. Otherwise the bottom bar is framed, and its
	 * labels, leftSoftKeyLabel left-anchored at x 5 and rightSoftKeyLabel (the right soft key)
	 * right-anchored at x 315, are skipped while overlayDelay is positive.
	 */
	public static void drawHud(Graphics graphics) {
		if (leftSoftKeyLabel == -1 && rightSoftKeyLabel == -1) {
			return;
		}

		drawFrame(graphics, 0, 203, 320, 17);
		if (overlayDelay > 0) {
			return;
		}

		if (leftSoftKeyLabel >= 0) {
			drawTextId(graphics, leftSoftKeyLabel, 5, 212, 6);
		}

		if (rightSoftKeyLabel >= 0) {
			drawTextId(graphics, rightSoftKeyLabel, 315, 212, 10);
		}
	}

	public static void setSoftKeys(int leftLabel, int rightLabel) {
		Game.leftSoftKeyLabel = leftLabel;
		Game.rightSoftKeyLabel = rightLabel;
	}

	/**
	 * Full-width text box for a single text id.
	 */
	static void drawPartyRow(Graphics graphics, int y, int height, int textId, int color) {
		drawText(graphics, 0, y, 320, height, DataReader.loadString(textId), color);
	}

	/**
	 * A height of -1 sizes the box to its wrapped text: 10 + lineHeight per line, counting at
	 * least one line even for empty text. A color of -1 draws the standard frame, and any other
	 * value draws a bevel box of that color. Text is inset by 5 pixels.
	 */
	static void drawText(Graphics graphics, int x, int y, int width, int height, byte[] bytes, int color) {
		if (height == -1) {
			int lines;
			if ((lines = DataReader.wrapLines(bytes, width - 10)) == 0) {
				lines = 1;
			}
			height = 10 + DataReader.lineHeight * lines;
		}

		if (color == -1) {
			drawFrame(graphics, 0, y, width, height);
		} else {
			drawBevelBox(graphics, 0, y, width, height, color);
		}

		DataReader.drawWrapped(graphics, bytes, 5, y + 5, width - 10, height - 10, 3);
	}

	/**
	 * The title is centered at x 160, and the optional arrow sits 3 pixels left of the title's
	 * left edge, centered vertically. A 100-pixel title starts at x 110, so an 8-pixel arrow is
	 * drawn at x 99.
	 */
	static void drawTitled(Graphics graphics, int textId, int iconIndex) {
		int titleHeight = 10 + DataReader.lineHeight;
		drawFrame(graphics, 0, 0, 320, titleHeight);
		int titleWidth = DataReader.measureWidth(textId);
		DataReader.drawTextId(graphics, textId, 160, 0 + titleHeight / 2, 3);

		if (iconIndex != -1) {
			arrowSprite.draw(graphics, iconIndex, 0 + (320 - titleWidth) / 2 - arrowSprite.frameWidth(iconIndex) - 3, 0 + (titleHeight - arrowSprite.frameHeight(iconIndex) >> 1));
		}
	}

	/**
	 * Loading screen. The low two bits of DataReader.frameCounter choose the dots: 0 gives ".", 1
	 * gives "..", and 2 or 3 give "...". loadingSprite alternates between two frames and moves 4
	 * pixels per loadingFrame.
	 */
	static void drawLoading(Graphics graphics) {
		graphics.setClip(0, 0, 320, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 220);
		graphics.setColor(0xFFFFFF);

		String dots = ".";
		if ((DataReader.frameCounter & 3) > 0) {
			dots = new StringBuffer().append(dots).append(".").toString();
		}
		if ((DataReader.frameCounter & 3) >= 2) {
			dots = new StringBuffer().append(dots).append(".").toString();
		}

		drawText(graphics, new StringBuffer().append(DataReader.toText(DataReader.loadString(51))).append(dots).toString(), 10, 198, 16);
		if (loadingSprite != null) {
			loadingSprite.drawSprite(graphics, 3, loadingFrame & 1, 10 + (loadingFrame << 2), 176);
		}
	}

	/**
	 * Reuses one Menu and refills its labels with every help page title each call.
	 */
	static void initHelpMenu() {
		if (mainMenu == null) {
			mainMenu = new Menu();
		}

		byte[][] labels = new byte[pageIds.length][];
		for (int index = 0; index < pageIds.length; index++) {
			labels[index] = DataReader.loadString(pageIds[index]);
		}

		mainMenu.setContent(0, 21, 320, 182, true, labels, null);
		mainMenu.rowHeight = 11;
		mainMenu.visibleRows = 0;
		mainMenu.focusable = true;
		mainMenu.layout();
		mainMenu.layoutCells(true);
	}

	static void layoutHelpMenu() {
		if (mainMenu != null) {
			mainMenu.setBounds(0, 21, 320, 182);
			mainMenu.layoutCells(true);
		}
	}

	/**
	 * Draws the help menu screen; mainMenu must already exist.
	 */
	static void drawHelpMenu(Graphics graphics) {
		graphics.setClip(0, 0, 320, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 220);
		drawFrame(graphics, 260, 0, 60, 21);
		drawFrame(graphics, 0, 0, 260, 21);
		DataReader.drawTextId(graphics, 276, 290, 10, 3);
		mainMenu.paint(graphics);
	}

	/**
	 * Keeps at most 18 rows of the chosen page. Each row stores its text id and its top and bottom
	 * in pixels: rows of 3 and 2 lines at lineHeight 12 span 0 to 36 and 36 to 60, giving
	 * pageHeight 60.
	 */
	static void openHelpTopic(int page) {
		currentPage = page;
		scrollOffset = 0;
		pageHeight = 0;

		if ((pageRowCount = pageGroups[currentPage].length) > 18) {
			pageRowCount = 18;
		}

		for (int row = 0; row < pageRowCount; row++) {
			pageRows[row][0] = pageGroups[currentPage][row];
			pageRows[row][1] = pageHeight;
			pageHeight += DataReader.rowCount(pageRows[row][0]) * DataReader.lineHeight;
			pageRows[row][2] = pageHeight;
		}
	}

	/**
	 * Rows are drawn into a 150-pixel viewport from y 37 to 187. scrollOffset is added to every
	 * row, so it is zero or negative when scrolled. A page shorter than the viewport is centered:
	 * pageHeight 60 starts at 37 + 45 = 82. Only rows overlapping the viewport are drawn. The up
	 * arrow appears once scrolled and the down arrow while content runs past the bottom.
	 */
	static void drawHelpTopic(Graphics graphics) {
		graphics.setClip(0, 0, 320, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 220);
		drawFrame(graphics, 0, 21, 320, 182);
		drawFrame(graphics, 260, 0, 60, 21);
		drawFrame(graphics, 0, 0, 260, 21);
		DataReader.drawTextId(graphics, 276, 290, 10, 3);
		DataReader.drawTextId(graphics, pageIds[currentPage], 130, 10, 3);

		graphics.setClip(25, 37, 270, 150);
		int top = scrollOffset + 37;
		if (pageHeight < 150) {
			top += (150 - pageHeight) / 2;
		}

		for (int row = 0; row < pageRowCount; row++) {
			int rowY = pageRows[row][1] + top;
			if (pageRows[row][2] + top > 37 && rowY < 187) {
				DataReader.drawBanner(graphics, pageRows[row][0], 25, rowY, 270, 187 - rowY, 20);
			}
		}

		graphics.setClip(0, 0, 320, 220);
		if (arrowSprite != null) {
			if (scrollOffset < 0) {
				arrowSprite.draw(graphics, 16, 156, 31, 0, false);
			}
			if (scrollOffset + pageHeight > 150) {
				arrowSprite.draw(graphics, 15, 156, 187, 0, false);
			}
		}
	}

	/**
	 * Drives the options list. The first two key groups move the cursor with wrap-around, and the
	 * last two step the selected value down or up, wrapping between 0 and settingMax. Setting 3
	 * updates the key and map gates without releasing groups as cycleSoundSetting does, setting 4
	 * switches sound, and setting 6 sets overlayDelay. Values changed here are not saved.
	 */
	public static void handleSettingsInput() {
		if (DataReader.isPressed(131076L)) {
			if (settingIndex > 0) {
				playSound(1, 0);
				settingIndex--;
			} else {
				playSound(1, 0);
				settingIndex = settingCount - 1;
			}
			clampScroll();
			return;
		}

		if (DataReader.isPressed(262400L)) {
			if (settingIndex < settingCount - 1) {
				playSound(1, 0);
				settingIndex++;
			} else {
				playSound(1, 0);
				settingIndex = 0;
			}
			clampScroll();
			return;
		}

		if (DataReader.isPressed(32784L)) {
			int setting = settingOrder[settingIndex];
			settingValues[setting]--;
			if (settingValues[setting] < 0) {
				settingValues[setting] = settingMax[setting];
			}
			if (setting == 3) {
				int valueTextId;
				musicEnabled = (valueTextId = settingTexts[3][1 + (settingValues[3] << 1)]) == 299 || valueTextId == 297;
				effectsEnabled = valueTextId == 299 || valueTextId == 298;
				DataReader.setSoundsEnabled(musicEnabled, effectsEnabled);
			}
			if (settingOrder[settingIndex] == 4) {
				int vibration;
				DataReader.setVibration((vibration = settingValues[4]) == 1);
				if (vibration == 1) {
					DataReader.vibrate(66);
				}
			}
			if (settingOrder[settingIndex] == 6) {
				overlayDelay = 2;
			}
			playSound(1, 0);
			return;
		}

		if (DataReader.isPressed(65600L)) {
			int setting = settingOrder[settingIndex];
			settingValues[setting]++;
			if (settingValues[setting] > settingMax[setting]) {
				settingValues[setting] = 0;
			}
			if (setting == 3) {
				int valueTextId;
				musicEnabled = (valueTextId = settingTexts[3][1 + (settingValues[3] << 1)]) == 299 || valueTextId == 297;
				effectsEnabled = valueTextId == 299 || valueTextId == 298;
				DataReader.setSoundsEnabled(musicEnabled, effectsEnabled);
			}
			if (settingOrder[settingIndex] == 4) {
				int vibration;
				DataReader.setVibration((vibration = settingValues[4]) == 1);
				if (vibration == 1) {
					DataReader.vibrate(66);
				}
			}
			if (settingOrder[settingIndex] == 6) {
				overlayDelay = 2;
			}
			playSound(1, 0);
		}
	}

	/**
	 * Shows at most four rows, fewer when the list is shorter.
	 */
	public static void resetScroll() {
		firstRow = 0;
		visibleRows = 4;
		visibleRows = 4 <= settingCount ? visibleRows : settingCount;
		clampScroll();
	}

	/**
	 * Keeps the window inside the list and the cursor inside the window. With seven settings and
	 * four rows, moving to row 6 gives firstRow 3 (rows 3 to 6), and wrapping to 0 gives firstRow
	 * 0.
	 */
	private static void clampScroll() {
		if (visibleRows < settingCount) {
			if (firstRow + visibleRows > settingCount) {
				firstRow = settingCount - visibleRows;
			}
			if (settingIndex < firstRow) {
				firstRow = settingIndex;
			} else if (settingIndex > firstRow + (visibleRows - 1)) {
				firstRow = settingIndex - (visibleRows - 1);
			}
		}
	}

	/**
	 * Rows are 27 pixels apart and centered in the list frame: with four rows, top is 41 + (123 -
	 * 108 - 12) / 2 = 42, and values sit 11 pixels below their titles. The selected value is
	 * wrapped in angle brackets, gets the cursor sprite to its left and shows its description from
	 * column 2 + 2*value in the bottom frame.
	 */
	public static void drawSettings(Graphics graphics) {
		if (overlayDelay > 0) {
			return;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 220);
		drawFrame(graphics, 0, 0, 213, 30);
		drawFrame(graphics, 213, 0, 107, 30);
		drawFrame(graphics, 0, 30, 320, 133);
		drawFrame(graphics, 0, 163, 320, 40);
		drawTextId(graphics, 137, 106, 15, 3);
		drawTextId(graphics, 111, 266, 15, 3);

		int top;
		int bottom = (top = 41 + (123 - visibleRows * 27 - 6 - 6) / 2) + 11;
		int index = firstRow;

		for (int row = 0; row < visibleRows; row++) {
			int labelIndex = settingOrder[index];
			drawTextId(graphics, settingTexts[labelIndex][0], 160, top + row * 27, 17);
			String value;
			// Row 6 of settingTexts has only a title, so its value is a font name looked up through
			// languageIds.
			if (labelIndex == 6) {
				value = DataReader.toText(DataReader.languageNames[DataReader.languageIds[settingValues[6]]]);
			} else {
				value = DataReader.toText(DataReader.loadString(settingTexts[labelIndex][1 + (settingValues[labelIndex] << 1)]));
			}

			if (index == settingIndex) {
				byte[] bytes = DataReader.toBytes(value = new StringBuffer().append("<").append(value).append(">").toString());
				cursorSprite.draw(graphics, 0, 160 - (DataReader.measureText(bytes) >> 1) - 16, bottom + row * 27);
				// Row 6 has no description either
				if (labelIndex != 6) {
					DataReader.drawBanner(graphics, settingTexts[labelIndex][2 + (settingValues[labelIndex] << 1)], 5, 168, 310, 30, 6);
				}
			}

			drawText(graphics, value, 160, bottom + row * 27, 17);
			index++;
		}

		if (visibleRows < settingCount && arrowSprite != null) {
			arrowSprite.draw(graphics, 16, 156, 35, 0, false);
			arrowSprite.draw(graphics, 15, 156, 152, 0, false);
		}
	}

	/**
	 * Built once with two rows labeled by texts 38 and 39; the region is set later by layoutSlotScreen.
	 */
	public static void initYesNoMenu() {
		if (yesNoMenu == null) {
			yesNoMenu = new Menu();
			yesNoMenu.setContent(0, 0, 0, 0, true, null, null);
			yesNoMenu.cellTexts = new byte[2][];
			yesNoMenu.cellTexts[0] = DataReader.loadString(38);
			yesNoMenu.cellTexts[1] = DataReader.loadString(39);
			yesNoMenu.visibleRows = 2;
			yesNoMenu.columnCount = 1;
			yesNoMenu.focusable = true;
		}
	}

	/**
	 * Reloads the chosen font, then drops the cached menus so their labels are rebuilt in that
	 * font, recreates the settings menu at once and recomputes every save label.
	 */
	public void onReturn() {
		DataReader.loadLanguage(DataReader.languageIds[settingValues[6]]);
		mainMenu = null;
		yesNoMenu = null;
		initYesNoMenu();
		slotTabMenu = null;
		updateLocationName(saveData);
		if (playerSlots != null) {
			for (int slot = 0; slot < playerSlots.length; slot++) {
				if (playerSlots[slot] != null) {
					updateLocationName(playerSlots[slot]);
				}
			}
		}
	}

	final void resetPanels() {
		activePanel = null;
		for (int slot = 0; slot < panelStack.length; slot++) {
			panelStack[slot] = null;
		}
		panelCount = 0;
		active = true;
	}

	/**
	 * Stops paintPanels from drawing until resetPanels runs.
	 */
	final void deactivate() {
		active = false;
		if (active) {
			markAllDirty();
		}
	}

	/**
	 * Pushes the panel on top, makes it active and marks it for painting.
	 */
	final void addPanel(Menu panel) {
		panelStack[panelCount] = panel;
		panel.dirty = true;
		activePanel = panel;
		panelCount++;
	}

	/**
	 * Paints bottom to top so later panels cover earlier ones; only dirty panels are drawn, and
	 * each is cleared after drawing.
	 */
	final void paintPanels(Graphics graphics) {
		if (!active) {
			return;
		}

		for (int slot = 0; slot < panelCount; slot++) {
			if (panelStack[slot].dirty) {
				panelStack[slot].paint(graphics);
				panelStack[slot].dirty = false;
			}
		}
	}

	/**
	 * Lets the active panel handle input through handleInput and marks it for repainting when
	 * its cursor moved or highlighted is set. Returns -1 with no active panel.
	 */
	final int updateFocused() {
		if (activePanel == null) {
			return -1;
		}

		int previous = activePanel.selected;
		int selected = activePanel.handleInput();
		if (activePanel.selected != previous || activePanel.highlighted != -1) {
			activePanel.dirty = true;
		}
		return selected;
	}

	/**
	 * Moves the panel to the top by shifting the entries above it down one place, so A, B, C with
	 * A brought up becomes B, C, A. All panels are marked dirty because the overlap order changes.
	 */
	final void bringToFront(Menu panel) {
		panel.ready = true;
		panel.dirty = true;
		if (panelCount == 0 || panelStack[panelCount - 1] == panel) {
			return;
		}

		for (int slot = 0; slot < panelCount; slot++) {
			panelStack[slot].dirty = true;
			if (panelStack[slot] == panel) {
				for (int next = slot + 1; next < panelCount; next++) {
					panelStack[next - 1] = panelStack[next];
				}
				panelStack[panelCount - 1] = panel;
			}
		}
		activePanel = panel;
	}

	/**
	 * Unfocuses the panel and repaints all panels; it stays in the stack.
	 */
	final void hidePanel(Menu panel) {
		panel.ready = false;
		for (int slot = 0; slot < panelCount; slot++) {
			panelStack[slot].dirty = true;
		}
	}

	final void markAllDirty() {
		for (int slot = 0; slot < panelCount; slot++) {
			panelStack[slot].dirty = true;
		}
	}

	/**
	 * Sends the table-0 code only while keys are enabled.
	 */
	public static void prefetchMusic(int index) {
		if (!musicEnabled) {
			return;
		}

		int soundId;
		if ((soundId = getSoundId(0, index)) != -1) {
			DataReader.loadSound(soundId);
		}
	}

	public static void prefetchSound(int table, int index) {
		int soundId;
		if ((soundId = getSoundId(table, index)) != -1) {
			DataReader.loadSound(soundId);
		}
	}

	/**
	 * Table 0 needs musicEnabled and table 1 needs effectsEnabled. Nothing happens when the code's slot
	 * is already available. For table 0 the whole group is released first, and index 0 also sets
	 * BattleMenu.musicDelay to 10. The code is then pressed and released with 1.
	 */
	public static void playSound(int table, int index) {
		if (table == 0 && !musicEnabled || table == 1 && !effectsEnabled) {
			return;
		}

		int soundId = getSoundId(table, index);
		if (isSoundPlaying(table, index)) {
			return;
		}

		if (table == 0) {
			stopSounds(0);
		}

		if (table == 0 && index == 0) {
			BattleMenu.musicDelay = 10;
		}

		if (soundId != -1) {
			DataReader.loadSound(soundId);
		}
		if (soundId != -1) {
			DataReader.startSound(soundId, 1);
		}
	}

	/**
	 * A code of -1 never counts as ready.
	 */
	public static boolean isSoundPlaying(int table, int index) {
		int soundId;
		if ((soundId = getSoundId(table, index)) != -1) {
			return DataReader.isSoundPlaying(soundId);
		}
		return false;
	}

	/**
	 * Releases every code in the chosen group that DataReader reports available; table 0 has 22
	 * codes and any other table 60.
	 */
	public static void stopSounds(int table) {
		if (table == 0) {
			for (int index = 0; index < 22; index++) {
				if (musicIds[index] != -1 && DataReader.isSoundPlaying(musicIds[index])) {
					if (musicIds[index] != -1) {
						DataReader.stopSound(musicIds[index]);
					}
				}
			}
		} else {
			for (int index = 0; index < 60; index++) {
				if (effectIds[index] != -1 && DataReader.isSoundPlaying(effectIds[index])) {
					if (effectIds[index] != -1) {
						DataReader.stopSound(effectIds[index]);
					}
				}
			}
		}
	}

	/**
	 * The index must be below 22 for table 0 and below 60 otherwise.
	 */
	private static int getSoundId(int table, int index) {
		if (table == 0) {
			return musicIds[index];
		}
		return effectIds[index];
	}

	/**
	 * Returns the sine times 1000. Negative angles are raised by 360, angle % 180 is folded into
	 * 0..90 by 90 - |90 - a|, and the sign comes from which half of the circle the angle lies in.
	 * For 210: 210 % 180 = 30 indexes 500, and 210 is in the second half, so the result is -500.
	 */
	public static int sinDeg(int angle) {
		while (angle < 0) {
			angle += 360;
		}
		if (180 > angle % 360) {
			return sinTable[90 - Math.abs(90 - angle % 180)];
		}
		return -sinTable[90 - Math.abs(90 - angle % 180)];
	}

	/**
	 * Cosine times 1000 read as sinTable[|90 - angle % 180|], negative from 90 to 270 inclusive.
	 * For 120: |90 - 120| = 30 gives 500, negated to -500. For 60: index 30 gives 500.
	 */
	public static int cosDeg(int angle) {
		while (angle < 0) {
			angle += 360;
		}
		int normalized;
		if ((normalized = angle % 360) >= 90 && 270 >= normalized) {
			return -sinTable[Math.abs(90 - angle % 180)];
		}
		return sinTable[Math.abs(90 - angle % 180)];
	}

	/**
	 * Music sound codes (0x8000 marks MIDI) for table 0, indexed by prefetchMusic and playSound.
	 */
	private static int[] musicIds = {
			32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775,
			32776, 32777, 32778, 32779, 32780, 32781, 32782, 32783,
			32784, 32785, 32786, 32787, 32788, 32789
	};

	/**
	 * Sound-effect codes for table 1; every entry is -1, so table-1 lookups never send or report a
	 * code.
	 */
	private static int[] effectIds = {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * Gates for table-1 and table-0 actions, derived from setting 3.
	 */
	public static boolean effectsEnabled;
	public static boolean musicEnabled;

	public static int pageIndex;
	public static Sprite loadingSprite;
	public static Menu yesNoMenu;

	/**
	 * Title text id of each help page; pageGroups holds the body text ids of the same page.
	 */
	private static int[] pageIds = { 224, 225, 226, 227, 228, 229, 230, 231, 232, 233 };
	private static int currentPage;
	public static int scrollOffset;
	public static int pageHeight;
	/**
	 * Per visible page row: text id, top and bottom in pixels.
	 */
	private static int[][] pageRows = new int[18][3];
	private static int pageRowCount;
	private static int[][] pageGroups = {
			{ 234 }, { 235 }, { 236 }, { 237 }, { 238 }, { 239 }, { 250, 253 },
			{ 261, 322, 262, 322, 263, 265, 267, 322, 270, 322, 268, 269, 322, 271 },
			{ 272 }, { 273 }
	};

	/**
	 * Raw save bytes per slot; a slot marked loaded with null bytes is empty.
	 */
	private static byte[][] slotData = new byte[4][];
	private static boolean[] slotLoaded = new boolean[4];
	public static int[] slotValues = new int[10];
	/**
	 * While true, Menu ignores pointer input until the pointer is released.
	 */
	public static boolean hotspotsLocked;

	/**
	 * Index 3 is the control mode, 4 is sound and 6 is the font choice; the seven values are
	 * stored as one byte each in record 4.
	 */
	public static int[] settingValues = new int[7];
	public static int[] settingMax = { 1, 1, 1, 1, 1, 1, 1 };
	public static int settingIndex;
	/**
	 * Maps each list row to a setting index.
	 */
	private static int[] settingOrder = { 0, 1, 2, 3, 4, 5, 6 };
	private static int settingCount = 7;
	private static int visibleRows;
	private static int firstRow;

	/**
	 * Per setting: column 0 is the title id, and value v uses column 1 + 2v for its name and 2 +
	 * 2v for its description.
	 */
	public static int[][] settingTexts = {
			{ 280, 285, 289, 284, 288 },
			{ 281, 287, 291, 286, 290 },
			{ 328, 329, 330, 331, 332 },
			{ 305, 297, 301, 287, 304 },
			{ 282, 287, 293, 286, 292 },
			{ 283, 287, 295, 286, 294 },
			{ 277 }
	};

	private static int leftSoftKeyLabel;
	public static int rightSoftKeyLabel;
	private static byte[] messageBytes;
	static int messageTimer;
	public static int messageVisible;
	public static int scrollAmount;
	public static int menuOpen;
	public static int menuCursor;
	public static Menu mainMenu;
	public static int loadingFrame;

	/**
	 * Up to ten message lines drawn stacked by drawSlotScreen.
	 */
	private static byte[][] logLines = new byte[10][];
	private static int logCount;

	/**
	 * Up to three save sets shown by the slot browser, with slotNumbers holding the slot
	 * number drawn beside each, or -1 for none.
	 */
	private static PartySet[] slotPreviews = new PartySet[3];
	private static int[] slotNumbers = new int[3];
	private static int slotPreviewCount;

	private static byte[] slotTitle;

	public static boolean confirming;
	public static boolean compactLayout;

	private static int slotPanelHeight;
	public static int slotListTop;
	private static int slotColumnWidth;

	private static Menu slotTabMenu;
	/**
	 * When not -1, the next loadSaveData reads this packaged blob instead of a slot.
	 */
	public static int pendingLoad = -1;

	// State of the paged, progressively revealed text
	private static int linesPerPage;
	/**
	 * lineBreaks is filled by DataReader.breakLines; entry 2i+3 is the last character index of
	 * line i and entry 2i+4 is its width. pageStarts holds each page's first line, followed by
	 * lineTotal as a sentinel.
	 */
	private static int lineTotal;
	private static int revealLine;
	private static int revealPage;
	private static int pageTotal;
	private static long lastRevealTime;
	private static int revealChars;
	private static int revealWidth;
	private static int revealHeight;
	public static byte[] revealText;
	/**
	 * True while a reveal step waits to be drawn; advanceReveal does nothing until drawReveal
	 * clears it.
	 */
	private static boolean revealPending;
	private static short[] lineBreaks;
	private static int[] pageStarts;

	/**
	 * In battle mode the two-row settings menu goes either below the status panel or into an
	 * 80-pixel column at the right. Otherwise the three-tab menu takes a 32-pixel strip under the
	 * 24-pixel header.
	 */
	static void layoutSlotScreen() {
		slotPanelHeight = 87;
		slotColumnWidth = 260;
		slotColumnWidth = 65;

		if (confirming) {
			slotListTop = 116;
			if (yesNoMenu != null) {
				yesNoMenu.anchorIndex = -1;
				if (compactLayout) {
					yesNoMenu.visibleRows = 2;
					yesNoMenu.columnCount = 1;
					yesNoMenu.setBounds(0, 24 + slotPanelHeight, 320, 203 - (24 + slotPanelHeight));
				} else {
					yesNoMenu.visibleRows = 2;
					yesNoMenu.columnCount = 1;
					yesNoMenu.setBounds(240, 24, 80, slotListTop - 24);
				}
				yesNoMenu.layoutCells(true);
				return;
			}
		} else {
			slotListTop = 24;
			if (slotTabMenu != null) {
				slotTabMenu.setBounds(0, 24, 320, 32);
				slotTabMenu.layoutCells(false);
			}
		}
	}

	/**
	 * Summarizes one save set in four columns, each slotColumnWidth + 10 apart from x 15, so x 15, 90,
	 * 165 and 240 at width 65. The 87-pixel block is centered in the given height. A set whose
	 * first member has hp 0 shows text 47 centered instead.
	 */
	private static void drawSlotPreview(Graphics graphics, int slot, int y, int height) {
		if (slot >= slotPreviewCount) {
			return;
		}

		drawFrame(graphics, 0, y, 320, height);
		PartySet set = slotPreviews[slot];
		int rowY = y + 5 + (height - 87) / 2;
		int slotWidth = slotColumnWidth + 10;

		if (set.members[0].hp != 0) {
			for (int member = 0; member < 4; member++) {
				int cellX = 15 + member * slotWidth;
				statFont.draw(graphics, set.members[member].classId, cellX + (slotColumnWidth - statFont.frameWidth(set.members[member].classId)) / 2, rowY + 11);
				DataReader.drawText(graphics, set.members[member].name, cellX + slotColumnWidth / 2, rowY, 1);
				drawTextId(graphics, 40, cellX, rowY + 33, 20);
				DataReader.drawNumber(graphics, set.members[member].maxHp, cellX + slotColumnWidth, rowY + 33);
				drawTextId(graphics, 41, cellX, rowY + 44, 20);
				DataReader.drawNumber(graphics, set.members[member].level, cellX + slotColumnWidth, rowY + 44);
			}

			DataReader.drawText(graphics, set.locationName, 15, rowY + 55, 20);
			drawText(graphics, new StringBuffer().append(DataReader.toText(DataReader.loadString(44))).append("   ").append(set.gold).toString(), 305, rowY + 55, 8);
			drawTextDefault(graphics, new StringBuffer().append(DataReader.toText(DataReader.loadString(43))).append(" ").append(formatTime(set.playTime)).toString(), 15, rowY + 66);
			drawText(graphics, new StringBuffer().append(set.steps).append(" ").append(DataReader.toText(DataReader.loadString(45))).toString(), 305, rowY + 66, 8);
			return;
		}

		drawTextId(graphics, 47, 160, y + height / 2, 3);
	}

	/**
	 * The wide layout shows the header and slot 0 below it. Otherwise the header sits at the
	 * right, the message lines stack down a box at the left, the tab strip follows when not in
	 * battle mode, and the selected slot fills the rest down to y 203. Outside battle mode menuY
	 * is 24 + 32 = 56, leaving 147 pixels.
	 */
	static void drawSlotScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 220);
		if (compactLayout) {
			drawFrame(graphics, 0, 0, 320, 24);
			DataReader.drawText(graphics, slotTitle, 160, 12, 3);
			drawSlotPreview(graphics, 0, 24, slotPanelHeight);
			if (slotNumbers[0] != -1) {
				drawTextDefault(graphics, new StringBuffer().append("").append(slotNumbers[0]).toString(), 5, 29);
			}
			return;
		}

		drawFrame(graphics, 240, 0, 80, 24);
		if (slotTitle != null) {
			DataReader.drawText(graphics, slotTitle, 280, 12, 3);
		}

		drawBevelBox(graphics, 0, 0, 240, slotListTop, 0x0A0AB4);

		int y = 5;
		for (int line = 0; line < logCount; line++) {
			DataReader.drawWrapped(graphics, logLines[line], 5, y, 230, 220, 20);
			y += DataReader.wrapLines(logLines[line], 230) * DataReader.lineHeight;
		}

		int menuY = 0 + slotListTop;
		if (!confirming) {
			menuY += 32;
		}

		int menuHeight = 203 - menuY;
		int selected = slotTabMenu.selected;
		drawSlotPreview(graphics, selected, menuY, menuHeight);
		if (slotNumbers[selected] != -1) {
			drawTextDefault(graphics, new StringBuffer().append("").append(slotNumbers[selected]).toString(), 5, menuY + 5);
		}
	}

	/**
	 * Paints the settings menu in battle mode and the tab menu otherwise.
	 */
	public static void drawSlotMenu(Graphics graphics) {
		if (confirming) {
			yesNoMenu.paint(graphics);
			return;
		}
		slotTabMenu.paint(graphics);
	}

	static void setSlotTitle(byte[] title) {
		slotTitle = title;
	}

	/**
	 * Appending adds up to three sets and ignores further ones; otherwise the list is cleared and
	 * the set becomes its only entry.
	 */
	static void addSlotPreview(PartySet set, int slot, boolean append) {
		int index = 0;
		if (append) {
			if (slotPreviewCount == 3) {
				return;
			}
			index = slotPreviewCount++;
		} else {
			for (int member = 0; member < 3; member++) {
				slotPreviews[member] = null;
			}
			slotPreviewCount = 1;
		}

		slotPreviews[index] = set;
		slotNumbers[index] = slot;
	}

	/**
	 * Appending keeps up to ten lines and ignores more; otherwise the lines are cleared and this
	 * becomes the only one.
	 */
	static void addLogLine(byte[] bytes, boolean append) {
		int index = 0;
		if (append) {
			if (logCount == 10) {
				return;
			}
			index = logCount++;
		} else {
			for (int line = 0; line < 10; line++) {
				logLines[line] = null;
			}
			logCount = 0;
			logCount = 1;
		}

		logLines[index] = bytes;
	}

	/**
	 * The tab menu has three columns labeled with text 85 followed by " 1", " 2" and " 3".
	 */
	static void initSlotMenu() {
		initYesNoMenu();
		if (slotTabMenu == null) {
			slotTabMenu = new Menu();
			slotTabMenu.setContent(0, 0, 0, 0, true, null, null);
			slotTabMenu.cellTexts = new byte[3][];
			slotTabMenu.cellTexts[0] = DataReader.toBytes(new StringBuffer().append(DataReader.toText(DataReader.loadString(85))).append(" 1").toString());
			slotTabMenu.cellTexts[1] = DataReader.toBytes(new StringBuffer().append(DataReader.toText(DataReader.loadString(85))).append(" 2").toString());
			slotTabMenu.cellTexts[2] = DataReader.toBytes(new StringBuffer().append(DataReader.toText(DataReader.loadString(85))).append(" 3").toString());
			slotTabMenu.visibleRows = 1;
			slotTabMenu.columnCount = 3;
			slotTabMenu.focusable = true;
		}
	}

	/**
	 * Ignores slots that are not filled.
	 */
	static void selectSlot(int slot) {
		if (slot >= slotPreviewCount) {
			return;
		}
		slotTabMenu.selected = slot;
	}

	static int getSelectedSlot() {
		return slotTabMenu.selected;
	}

	/**
	 * Always -1 in battle mode; otherwise the tab menu handles input and returns its selection.
	 */
	static int getSlotAction() {
		int id = -1;
		if (!confirming) {
			id = slotTabMenu.handleInput();
		}
		return id;
	}

	/**
	 * Big-endian, high byte first, the order readInt expects.
	 */
	private static void writeInt(int value, ByteArrayOutputStream stream) {
		stream.write(value >>> 24);
		stream.write(value >>> 16 & 0xFF);
		stream.write(value >>> 8 & 0xFF);
		stream.write(value & 0xFF);
	}

	/**
	 * Past the end each read returns -1, so a short record decodes to meaningless values without
	 * an error.
	 */
	private static int readInt(ByteArrayInputStream stream) {
		return (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + stream.read();
	}

	private static void writeShort(short value, ByteArrayOutputStream stream) {
		stream.write(value >>> 8 & 0xFF);
		stream.write(value & 0xFF);
	}

	/**
	 * Casting to short restores the sign: bytes 0xFF and 0xFE give -2.
	 */
	private static short readShort(ByteArrayInputStream stream) {
		return (short) ((stream.read() << 8) + stream.read());
	}

	/**
	 * Writes the layout loadSaveData parses, after refreshing the label. Names are always stored
	 * inline with nameId -1, one low byte per char. stream.write keeps only the low 8 bits, so
	 * shorts written with it lose higher bits. A null set writes an empty record and marks the
	 * slot empty. The slotData cache is updated so later loads match.
	 */
	public static void saveSlot(PartySet set, int slot) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
		if (set != null) {
			updateLocationName(set);
			Combatant[] members = set.members;
			for (int member = 0; member < members.length; member++) {
				writeInt(-1, stream);
				writeShort(members[member].classId, stream);
				stream.write(members[member].status);
				stream.write(members[member].level);
				writeInt(members[member].exp, stream);
				writeShort(members[member].maxHp, stream);
				writeShort(members[member].hp, stream);

				String text = DataReader.toText(members[member].name);
				stream.write((byte) text.length());
				for (int index = 0; index < text.length(); index++) {
					stream.write((byte) text.charAt(index));
				}

				for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
					stream.write(members[member].skillMaxUses[slotIndex]);
					stream.write(members[member].skillUses[slotIndex]);
					stream.write(members[member].skills[slotIndex][0]);
					stream.write(members[member].skills[slotIndex][1]);
					stream.write(members[member].skills[slotIndex][2]);
				}

				stream.write(members[member].speed);
				stream.write(members[member].attack);
				stream.write(members[member].defense);
				stream.write(members[member].magic);
				stream.write(members[member].resist);
				writeShort(members[member].attackBase, stream);
				writeShort(members[member].defenseBase, stream);
				writeShort(members[member].magicBase, stream);
				stream.write(members[member].weaponSlot);
				stream.write(members[member].headSlot);
				stream.write(members[member].bodySlot);
				stream.write(members[member].handSlot);
				stream.write(members[member].footSlot);
			}

			short[][] items = set.items;
			for (int row = 0; row < items.length; row++) {
				stream.write(items[row][0]);
				stream.write(items[row][1]);
			}

			short[] keyItems = set.keyItems;
			for (int key = 0; key < keyItems.length; key++) {
				stream.write(keyItems[key]);
			}

			stream.write(set.tileUnderPlayer);
			writeInt(set.gold, stream);
			writeInt(set.playTime, stream);
			writeInt(set.steps, stream);
			stream.write(set.mapId);
			stream.write(set.worldPos[0]);
			stream.write(set.worldPos[1]);
			stream.write(set.worldPos[2]);
			stream.write(set.mapPos[0]);
			stream.write(set.mapPos[1]);
			stream.write(set.shipPos[0]);
			stream.write(set.shipPos[1]);
			stream.write(set.shipPos[2]);
			stream.write(set.airshipPos[0]);
			stream.write(set.airshipPos[1]);
			stream.write(set.airshipPos[2]);
			stream.write(set.vehicle);

			boolean[] eventFlags = set.flags;
			for (int flag = 0; flag < eventFlags.length; flag++) {
				stream.write(eventFlags[flag] ? 1 : 0);
			}

			boolean[] treasuresTaken = set.itemsTaken;
			for (int flag = 0; flag < treasuresTaken.length; flag++) {
				stream.write(treasuresTaken[flag] ? 1 : 0);
			}

			stream.write(set.rank);
			stream.write(set.sub);

			for (int index = 0; index < 36; index++) {
				writeShort(set.stack[index], stream);
			}

			stream.write(set.stackTop);
		}

		DataReader.writeBlob(slot, stream);
		System.gc();
		slotLoaded[slot] = true;
		if (set == null) {
			slotData[slot] = null;
			return;
		}
		slotData[slot] = stream.toByteArray();
	}

	/**
	 * Record 4 must hold exactly seven bytes, or setting 5 is set to 1 and nothing else is read.
	 * The same happens when no record exists. Index 3 is skipped, so the control mode keeps its
	 * current value. The chosen font is loaded after reading.
	 */
	public static void loadSettings() {
		ByteArrayInputStream stream;
		if ((stream = DataReader.openStream(4)) != null && stream.available() != 0) {
			if (stream.available() != 7) {
				settingValues[5] = 1;
				return;
			}

			for (int index = 0; index < 7; index++) {
				int value = stream.read();
				if (index != 3) {
					settingValues[index] = value;
				}
			}

			DataReader.loadLanguage(DataReader.languageIds[settingValues[6]]);
			System.gc();
			return;
		}
		settingValues[5] = 1;
	}

	public static void saveSettings() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(7);
		for (int index = 0; index < 7; index++) {
			stream.write((byte) settingValues[index]);
		}
		DataReader.writeBlob(4, stream);
		System.gc();
	}

	/**
	 * Does nothing without text. Resets to the first page and line, and recomputes breaks and
	 * pages only when the size changed or the breaks were cleared. With 7 lines, height 36 and
	 * lineHeight 12, there are 3 lines per page, (7 + 2) / 3 = 3 pages and pageStarts {0, 3, 6,
	 * 7}.
	 */
	static void startReveal(int width, int height) {
		if (revealText == null) {
			return;
		}
		revealPending = true;
		dirty = true;
		revealLine = 0;
		revealPage = 0;
		revealChars = 0;
		if (revealWidth != width || revealHeight != height || lineBreaks == null) {
			revealWidth = width;
			revealHeight = height;
			lineTotal = ((lineBreaks = DataReader.breakLines(revealText, width)).length - 3) / 2;
			linesPerPage = height / DataReader.lineHeight;
			pageTotal = (lineTotal + linesPerPage - 1) / linesPerPage;
			pageStarts = new int[pageTotal + 1];
			pageStarts[pageTotal] = lineTotal;
			for (int page = 0; page < pageTotal; page++) {
				pageStarts[page] = page * linesPerPage;
			}
		}
	}

	/**
	 * Adds two characters once more than 100 ms has passed. Passing the current line's last
	 * character moves revealChars to the next line's start and advances revealLine. Each step
	 * waits for drawReveal before the next.
	 */
	static void advanceReveal() {
		if (revealPending) {
			return;
		}
		if (!isPageRevealed()) {
			long now = System.currentTimeMillis();
			// Reveal two more characters every 100 ms
			if ((now - lastRevealTime > 0L ? now - lastRevealTime : -(now - lastRevealTime)) > 100L) {
				revealChars += 2;
				lastRevealTime = now;
			}
			int index = 2 * revealLine + 3;
			if (revealChars > lineBreaks[index]) {
				revealChars = lineBreaks[index] + 1;
				revealLine++;
			}
			revealPending = true;
		}
		if (revealLine >= lineTotal) {
			revealLine = lineTotal;
		}
	}

	/**
	 * The first call finishes the current page at once, and a later call turns to the next page;
	 * on the last page it only re-completes. revealChars is set just past the end of the line
	 * before revealLine.
	 */
	static void nextRevealPage() {
		if (revealPage >= pageTotal) {
			return;
		}
		if (!isPageRevealed()) {
			revealLine = pageStarts[revealPage + 1];
		} else if (revealPage < pageTotal - 1) {
			revealLine = pageStarts[++revealPage];
		}
		revealChars = lineBreaks[2 * (revealLine - 1) + 3] + 1;
		dirty = true;
		revealPending = true;
	}

	/**
	 * With wholePage it draws from the page's first line through revealLine; otherwise only the
	 * current line, at its own row. Each line is centered horizontally by its width, and text
	 * shorter than one page is centered vertically. The last drawn line stops at revealChars, and
	 * revealPending is cleared either way.
	 */
	static void drawReveal(Graphics graphics, boolean wholePage, int x, int y) {
		int first = revealLine;
		int last = revealLine;
		int start = 0;
		if (wholePage) {
			first = pageStarts[revealPage];
		}
		if (last >= pageStarts[revealPage + 1]) {
			last = pageStarts[revealPage + 1] - 1;
		}
		if (lineTotal < linesPerPage) {
			y += (revealHeight - lineTotal * DataReader.lineHeight) / 2;
		}
		if (last >= first) {
			if (!wholePage) {
				y += DataReader.lineHeight * (first - pageStarts[revealPage]);
			}
			if (first != 0) {
				start = lineBreaks[2 * (first - 1) + 3] + 1;
			}
			int lineY = y;
			graphics.setClip(0, 0, 320, 220);
			for (; first <= last; first++) {
				int index = (first << 1) + 3;
				int lineX = x + (revealWidth - lineBreaks[index + 1]) / 2;
				int end = lineBreaks[index];
				if (first == last && end > revealChars) {
					end = revealChars;
				}
				DataReader.drawRange(graphics, revealText, lineX, lineY, start, end, 20);
				lineY += DataReader.lineHeight;
				start = lineBreaks[index] + 1;
			}
			revealPending = false;
			return;
		}
		revealPending = false;
	}

	/**
	 * True once revealLine reaches the next page's first line.
	 */
	static boolean isPageRevealed() {
		if (revealLine >= pageStarts[revealPage + 1]) {
			return true;
		}
		return false;
	}

	static boolean isRevealComplete() {
		if (revealLine >= lineTotal) {
			return true;
		}
		return false;
	}

	/**
	 * Setting revealWidth to 0 forces startReveal to recompute the layout.
	 */
	static void clearReveal() {
		pageStarts = null;
		lineBreaks = null;
		revealText = null;
		revealWidth = 0;
	}

	/**
	 * Sine of each whole degree from 0 to 90 times 1000, rounded; index 30 holds 500 and index 90
	 * holds 1000.
	 */
	private static short[] sinTable = {
			0, 17, 34, 52, 69, 87, 104, 121,
			139, 156, 173, 190, 207, 225, 241, 258,
			275, 292, 309, 325, 342, 358, 374, 390,
			406, 422, 438, 454, 469, 484, 500, 515,
			529, 544, 559, 573, 587, 601, 615, 629,
			642, 656, 669, 682, 694, 707, 719, 731,
			743, 754, 766, 777, 788, 798, 809, 819,
			829, 838, 848, 857, 866, 874, 882, 891,
			898, 906, 913, 920, 927, 933, 939, 945,
			951, 956, 961, 965, 970, 974, 978, 981,
			984, 987, 990, 992, 994, 996, 997, 998,
			999, 999, 1000
	};
}

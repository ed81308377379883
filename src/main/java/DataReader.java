/*
 * The game's full-screen Canvas and the static helpers every screen uses. A thread steps the
 * current screen about every 66 ms: it snapshots the keys into the pressed, held and released
 * masks, counts the frame, updates the screen, commits its state and repaints. The rest reads
 * resource archives and texts from the jar, measures and draws text with the MIDP font, keeps
 * the save slots and settings in the record store, and plays sounds and vibration.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class DataReader extends Canvas implements Runnable {

	public static final int displayWidth = 320;
	public static final int displayHeight = 220;

	/**
	 * Screen-sized image shared as battle backdrop, overview map buffer and menu background, and
	 * screenGraphics is its Graphics.
	 */
	public static Image screenImage;
	public static Graphics screenGraphics;

	/**
	 * Counts frames from the start; animations and blinking read it.
	 */
	public static int frameCounter;

	/**
	 * Key bits: 0-9 digit keys, 10 '#', 11 '*', 12 left soft key, 13 right soft key, 14 fire,
	 * 15 left, 16 right, 17 up, 18 down. keyDown holds the keys pressed since the last frame,
	 * keyHeld those down now and keyReleased those let go since the last frame.
	 */
	public static long keyDown;
	public static long keyHeld;
	public static long keyReleased;

	/**
	 * Pointer state (0 none, 1 down, 2 drag, 3 released) and position. The keypad build has no
	 * pointer, so they stay 0.
	 */
	public static int inputState;
	public static int pointerX;
	public static int pointerY;

	/**
	 * Pixels a held left or right key scrolls per frame.
	 */
	public static int scrollStep = 8;

	/**
	 * Sprite transform used when a caller keeps the default.
	 */
	public static int defaultTransform;

	/**
	 * Prefix of the archive opened last; sprite caches compare it by reference.
	 */
	public static String archivePrefix;

	/**
	 * Entry chosen by the last seek.
	 */
	public static int entry;

	/**
	 * Language ids in the order of the language setting, each language's name by id, and the
	 * ending logo frame for each setting value.
	 */
	public static int[] languageIds;
	public static byte[][] languageNames;
	public static int[] spriteFrames;

	private static Font font;
	public static int lineHeight;

	/**
	 * The screen run by the loop.
	 */
	public static Game current;

	private static DataReader canvas;
	private static javax.microedition.lcdui.Display display;

	// Keys reported by the event thread since the last snapshot, and frames left with input locked
	private static long newKeys;
	private static long downKeys;
	private static long upKeys;
	private static int keyDelay;

	private static boolean loading;

	// The open archive: its file table, the loaded file and the selected entry's bounds in it
	private static int[] files;
	private static int file;
	private static byte[] data;
	private static int pos;
	private static int end;

	private static int language;
	private static byte[][] texts;
	private static byte[][] args = new byte[11][];

	private static final int[] palette = { 0xFFFFFF, 0x808080, 0x60FF60, 0xFF6060, 0x60C0FF, 0xFFFF40 };
	private static int textColor = 0xFFFFFF;

	// Players by sound slot (id & 0x7F); ids with bit 15 set are music
	private static Player[] players = new Player[128];
	private static boolean musicOn = true;
	private static boolean effectsOn = true;
	private static boolean vibrationOn = true;

	/**
	 * Reads the language list: resource "/l" holds a count byte and then each name as a u16
	 * length and its bytes. Language k reads its texts from "/t" + k. Without the list there is
	 * one language with an empty name.
	 */
	public DataReader(javax.microedition.lcdui.Display display) {
		setFullScreenMode(true);
		canvas = this;
		DataReader.display = display;
		screenImage = Image.createImage(displayWidth, displayHeight);
		screenGraphics = screenImage.getGraphics();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();

		byte[] list = readResource("/l");
		languageIds = new int[list.length > 0 ? list[0] & 0xFF : 1];
		spriteFrames = languageIds;
		languageNames = new byte[languageIds.length][];
		languageNames[0] = new byte[0];
		for (int id = 0, at = 1; at < list.length; id++) {
			languageIds[id] = id;
			System.arraycopy(list, at + 2, languageNames[id] = new byte[readShort(list, at) & 0xFFFF], 0, languageNames[id].length);
			at += 2 + languageNames[id].length;
		}
	}

	private static boolean running;

	public void start() {
		running = true;
		new Thread(this).start();
	}

	/**
	 * Ends the loop after its current frame and stops every sound.
	 */
	public void stop() {
		running = false;
		releaseSounds();
	}

	/**
	 * Each frame snapshots the keys, counts the frame, steps the screen and repaints, then sleeps
	 * for the rest of its 66 ms.
	 */
	public void run() {
		while (running) {
			long time = System.currentTimeMillis();
			synchronized (this) {
				keyDown = newKeys;
				keyHeld = downKeys | newKeys;
				keyReleased = upKeys;
				newKeys = 0L;
				upKeys = 0L;
			}
			if (keyDelay > 0) {
				keyDelay--;
				keyDown = 0L;
				keyHeld = 0L;
			}
			frameCounter++;
			if (loading && ++Game.loadingFrame > 75) {
				Game.loadingFrame = 0;
			}
			step();
			repaint();
			serviceRepaints();
			time += 66 - System.currentTimeMillis();
			try {
				Thread.sleep(time > 5 ? time : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The start: 0 start-up, 1 the slot browser is built, 2 it waits for a slot, 4 the field is
	 * built on the chosen save, or at once on the game kept in slot 3 (auto-save, quit), 3 it
	 * runs until its update returns 1 (game over, ending, quit), which brings the browser back.
	 */
	private static int phase;

	private void step() {
		switch (phase) {
			case 0:
				Game.loadSettings();
				setVibration(Game.settingValues[4] == 1);
				setSoundsEnabled(Game.musicEnabled, Game.effectsEnabled);
				Game.settingMax[6] = languageIds.length - 1;
				Game.initSpriteCache();
				Game.loadTables();
				open("c", Game.uiFileStarts);
				Game.arrowSprite = Game.getEntity(24, 4, 5);
				Game.cursorSprite = Game.getEntity(71, 0, 1);
				Game.statFont = Game.getEntity(69, 6, 7);
				Game.loadingSprite = Game.getEntity(27, 12, 13);
				close();
				Game.saveData = Game.loadSaveData(3);
				phase = Game.saveData.members[0].maxHp == 0 ? 1 : 4;
				break;
			case 1:
				hideLoading();
				Game.playerSlots = new PartySet[3];
				Game.initSlotMenu();
				Game.confirming = false;
				Game.compactLayout = false;
				for (int slot = 0; slot < 3; slot++) {
					Game.playerSlots[slot] = Game.loadSaveData(slot);
					Game.addSlotPreview(Game.playerSlots[slot], slot + 1, slot != 0);
				}
				Game.setSlotTitle(loadString(83));
				Game.addLogLine(loadString(84), false);
				Game.layoutSlotScreen();
				Game.selectSlot(Game.activeMember);
				Game.setSoftKeys(149, -1);
				phase = 2;
				break;
			case 2:
				int slot = Game.getSlotAction();
				if (slot >= 0) {
					// An empty slot starts a new game from the packaged start save
					if (Game.playerSlots[slot].members[0].maxHp == 0) {
						Game.pendingLoad = 0;
						Game.playerSlots[slot] = Game.loadSaveData(slot);
					}
					Game.saveData = Game.playerSlots[slot];
					Game.activeMember = slot;
					phase = 4;
				}
				break;
			case 4:
				// Each member's second sprite (slot member, images 4 * class and the next)
				open("ch", Game.jobSpriteFileStarts);
				for (int member = 0; member < 4; member++) {
					Game.saveData.members[member].secondSprite = member;
					Game.getEntity(member, Game.saveData.members[member].classId << 2, 1 + (Game.saveData.members[member].classId << 2));
				}
				close();
				current = new BattleMenu();
				current.startTimer();
				phase = 3;
				break;
			default:
				if (current.update() == 1) {
					current = null;
					phase = 1;
					break;
				}
				current.syncIndex();
				break;
		}
	}

	/**
	 * While loading, the loading screen replaces the current screen; over the current screen go
	 * the soft-key bar and the message box; before the field runs, the slot browser is shown
	 * with its soft-key bar.
	 */
	public void paint(Graphics graphics) {
		if (loading) {
			Game.drawLoading(graphics);
		} else if (current != null) {
			current.paint(graphics);
			Game.drawHud(graphics);
			Game.drawMessage(graphics);
		} else if (phase == 2) {
			Game.drawSlotScreen(graphics);
			Game.drawSlotMenu(graphics);
			Game.drawHud(graphics);
		}
	}

	protected synchronized void keyPressed(int code) {
		long bit = keyBit(code);
		newKeys |= bit;
		downKeys |= bit;
	}

	protected synchronized void keyReleased(int code) {
		long bit = keyBit(code);
		downKeys &= ~bit;
		upKeys |= bit;
	}

	/**
	 * Digits map to bits 0-9, '#' and '*' to 10 and 11, the soft keys (-6 left, -7 right) to 12
	 * and 13, and the game actions fire, left, right, up and down to 14-18.
	 */
	private long keyBit(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return 1L << code - KEY_NUM0;
		}
		switch (code) {
			case KEY_POUND:
				return 1L << 10;
			case KEY_STAR:
				return 1L << 11;
			case -6:
				return 1L << 12;
			case -7:
				return 1L << 13;
			default:
				break;
		}
		switch (getGameAction(code)) {
			case FIRE:
				return 1L << 14;
			case LEFT:
				return 1L << 15;
			case RIGHT:
				return 1L << 16;
			case UP:
				return 1L << 17;
			case DOWN:
				return 1L << 18;
			default:
				return 0L;
		}
	}

	public static boolean isPressed(long mask) {
		return (keyDown & mask) != 0L;
	}

	public static boolean isKeyHeld(long mask) {
		return (keyHeld & mask) != 0L;
	}

	/**
	 * The mask for the current orientation; the keypad build is never rotated, so always the
	 * first.
	 */
	public static long keyMaskFor(long mask, long rotated) {
		return mask;
	}

	/**
	 * True while keys stay held from earlier frames with none newly pressed, so key repeat may
	 * be throttled; a fresh press is not ready and acts at once.
	 */
	public static boolean isReady() {
		return keyDown == 0L && keyHeld != 0L;
	}

	/**
	 * Forgets every key, including those still held, until they are pressed again.
	 */
	public static void resetInput() {
		keyDown = keyHeld = keyReleased = 0L;
		synchronized (canvas) {
			newKeys = downKeys = upKeys = 0L;
		}
	}

	/**
	 * Ignores the keys for the next frames.
	 */
	public static void setKeyDelay(int frames) {
		keyDelay = frames;
	}

	public static void requestRepaint() {
		canvas.repaint();
	}

	public static void showLoading() {
		loading = true;
		Game.loadingFrame = 0;
	}

	public static void hideLoading() {
		loading = false;
	}

	/**
	 * A missing resource reads as no bytes.
	 */
	private static byte[] readResource(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = DataReader.class.getResourceAsStream(name);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	/**
	 * Opens the archive with this prefix. table holds cumulative entry counts: file k, resource
	 * "/" + prefix + k, holds entries table[k] to table[k + 1] - 1, as one s32 length per entry
	 * followed by the entries back to back.
	 */
	public static void open(String prefix, int[] table) {
		archivePrefix = prefix;
		files = table;
		file = -1;
	}

	public static void close() {
		files = null;
		data = null;
		file = -1;
	}

	/**
	 * Selects an entry, loading its file when another one is loaded. Reads then start at the
	 * entry's first byte; past its last byte they give 0, so a missing file reads as empty
	 * entries.
	 */
	public static void seek(int index) {
		int k = 0;
		while (files[k + 1] <= index) {
			k++;
		}
		if (k != file) {
			data = null;
			System.gc();
			data = readResource("/" + archivePrefix + k);
			file = k;
		}
		entry = index;
		int count = files[k + 1] - files[k];
		end = 4 * count;
		for (int i = files[k]; i <= index; i++) {
			pos = end;
			end += data.length < 4 * count ? 0 : readInt(data, 4 * (i - files[k]));
		}
	}

	private static int read() {
		return pos < end ? data[pos++] & 0xFF : 0;
	}

	public static short readUnsignedByte() {
		return (short) read();
	}

	public static byte readByte() {
		return (byte) read();
	}

	public static int readUnsignedShort() {
		return read() << 8 | read();
	}

	public static short readShort() {
		return (short) readUnsignedShort();
	}

	public static int readInt() {
		return readUnsignedShort() << 16 | readUnsignedShort();
	}

	public static int readRgb() {
		return read() << 16 | readUnsignedShort();
	}

	public static void readFully(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) read();
		}
	}

	public static byte[] readBytes(int count) {
		byte[] bytes = new byte[count];
		readFully(bytes);
		return bytes;
	}

	/**
	 * The whole entry.
	 */
	public static byte[] readEntry(int index) {
		seek(index);
		return readBytes(end - pos);
	}

	/**
	 * Signed 16-bit big-endian value at offset.
	 */
	public static int readShort(byte[] bytes, int offset) {
		return (short) ((bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF);
	}

	public static int readInt(byte[] bytes, int offset) {
		return readShort(bytes, offset) << 16 | readShort(bytes, offset + 2) & 0xFFFF;
	}

	/**
	 * Selects a language and reads its texts from "/t" + id: a u16 count, then each text as a u16
	 * length and its bytes. A missing file leaves no texts.
	 */
	public static void loadLanguage(int id) {
		language = id;
		byte[] bytes = readResource("/t" + id);
		byte[][] list = new byte[bytes.length > 1 ? readShort(bytes, 0) & 0xFFFF : 0][];
		for (int i = 0, at = 2; i < list.length; i++) {
			System.arraycopy(bytes, at + 2, list[i] = new byte[readShort(bytes, at) & 0xFFFF], 0, list[i].length);
			at += 2 + list[i].length;
		}
		texts = list;
	}

	/**
	 * Text groups are loaded and dropped by callers to save memory; here every text of the
	 * language stays loaded, so there is nothing to do.
	 */
	public static void freeEntry(int group) {
	}

	public static void unloadTextPage(int group) {
	}

	/**
	 * Key labels, apart from the texts: 28 and 29 name the keys 1 and 3 that turn the party
	 * menu's pages from member to member. Other ids have no label.
	 */
	public static byte[] labelBytes(int id) {
		return toBytes(id == 28 ? "1" : id == 29 ? "3" : "");
	}

	/**
	 * Text by id with its placeholders filled: "%1" to "%10" stand for the arguments set by
	 * setField and setArg. An unknown id gives no bytes.
	 */
	public static byte[] loadString(int id) {
		if (texts == null) {
			loadLanguage(language);
		}
		byte[] text = id >= 0 && id < texts.length ? texts[id] : new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length);
		for (int i = 0; i < text.length; i++) {
			int slot;
			if (text[i] == '%' && i + 1 < text.length && (slot = text[i + 1] - '0') >= 0 && slot <= 9) {
				i++;
				if (slot == 1 && i + 1 < text.length && text[i + 1] == '0') {
					slot = 10;
					i++;
				}
				if (args[slot] != null) {
					out.write(args[slot], 0, args[slot].length);
				}
			} else {
				out.write(text[i]);
			}
		}
		return out.toByteArray();
	}

	public static void setField(int slot, String value) {
		args[slot] = toBytes(value);
	}

	public static void setArg(int slot, int textId) {
		args[slot] = loadString(textId);
	}

	/**
	 * One byte per character, ISO-8859-1.
	 */
	public static byte[] toBytes(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) text.charAt(i);
		}
		return bytes;
	}

	public static String toText(byte[] bytes) {
		return toText(bytes, 0, bytes.length);
	}

	private static String toText(byte[] bytes, int from, int to) {
		char[] chars = new char[to - from];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (bytes[from + i] & 0xFF);
		}
		return new String(chars);
	}

	public static int measureText(byte[] text) {
		return measureText(text, 0, text.length - 1);
	}

	/**
	 * Width of the characters from index from to index to, both included.
	 */
	public static int measureText(byte[] text, int from, int to) {
		return font.stringWidth(toText(text, from, to + 1));
	}

	public static int measureWidth(int textId) {
		return measureText(loadString(textId));
	}

	/**
	 * Wraps at spaces and breaks at '\n' so that no line is wider than width, unless a single word
	 * is. Entry 0 is the line count, 1 the widest line and 2 the block height; line i ends before
	 * index entry 2i+3 (its space, newline or the text's end, where the next line starts one
	 * later) and is entry 2i+4 pixels wide. Empty text has no lines.
	 */
	public static short[] breakLines(byte[] text, int width) {
		short[] lines = new short[5 + 2 * text.length];
		int count = 0;
		int start = 0;
		int space = -1;
		for (int i = 0; i <= text.length; i++) {
			if (i < text.length && text[i] != ' ' && text[i] != '\n') {
				continue;
			}
			if (space >= 0 && measureText(text, start, i - 1) > width) {
				lines[3 + 2 * count] = (short) space;
				lines[4 + 2 * count++] = (short) measureText(text, start, space - 1);
				start = space + 1;
			}
			space = i;
			if (i < text.length ? text[i] == '\n' : i > start) {
				lines[3 + 2 * count] = (short) i;
				lines[4 + 2 * count++] = (short) measureText(text, start, i - 1);
				start = i + 1;
				space = -1;
			}
		}
		short[] result = new short[3 + 2 * count];
		System.arraycopy(lines, 0, result, 0, result.length);
		result[0] = (short) count;
		for (int i = 0; i < count; i++) {
			result[1] = result[1] > result[4 + 2 * i] ? result[1] : result[4 + 2 * i];
		}
		result[2] = (short) (count * lineHeight);
		return result;
	}

	public static int wrapLines(byte[] text, int width) {
		return breakLines(text, width)[0];
	}

	/**
	 * Lines of a text at the width of the help pages.
	 */
	public static int rowCount(int textId) {
		return wrapLines(loadString(textId), displayWidth - 50);
	}

	/**
	 * Styles: 0 normal, 1 disabled, 2 higher, 3 lower, 4 and 5 highlights.
	 */
	public static void setTextStyle(int style) {
		textColor = palette[style];
	}

	public static void drawText(Graphics graphics, byte[] text, int x, int y, int anchor) {
		drawRange(graphics, text, x, y, 0, text.length, anchor);
	}

	/**
	 * Draws the characters from index from up to, not including, index to. Anchors combine
	 * HCENTER, LEFT or RIGHT with TOP, VCENTER or BOTTOM; TOP | LEFT when a part is missing.
	 */
	public static void drawRange(Graphics graphics, byte[] text, int x, int y, int from, int to, int anchor) {
		String line = toText(text, from, to);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= font.stringWidth(line) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= font.stringWidth(line);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		graphics.setFont(font);
		graphics.setColor(textColor);
		graphics.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right-aligned at x, top at y.
	 */
	public static void drawNumber(Graphics graphics, int value, int x, int y) {
		drawText(graphics, toBytes(String.valueOf(value)), x, y, Graphics.TOP | Graphics.RIGHT);
	}

	public static void drawTextId(Graphics graphics, int textId, int x, int y, int anchor) {
		drawText(graphics, loadString(textId), x, y, anchor);
	}

	/**
	 * Wraps the text to width and places the block in the box by the anchor: lines left, centered
	 * or right, and the block at the top, middle or bottom. Lines past the box are still drawn, so
	 * callers clip.
	 */
	public static void drawWrapped(Graphics graphics, byte[] text, int x, int y, int width, int height, int anchor) {
		short[] lines = breakLines(text, width);
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (height - lines[2]) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += height - lines[2];
		}
		x += (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
		for (int i = 0, start = 0; i < lines[0]; i++) {
			drawRange(graphics, text, x, y, start, lines[3 + 2 * i], anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP);
			start = lines[3 + 2 * i] + 1;
			y += lineHeight;
		}
	}

	public static void drawBanner(Graphics graphics, int textId, int x, int y, int width, int height, int anchor) {
		drawWrapped(graphics, loadString(textId), x, y, width, height, anchor);
	}

	/**
	 * Save slots are records 0 to 3 and the settings record 4, each the single record of store
	 * "s" + record. Null when the store does not exist.
	 */
	public static ByteArrayInputStream openStream(int record) {
		try {
			RecordStore store = RecordStore.openRecordStore("s" + record, false);
			byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return new ByteArrayInputStream(bytes != null ? bytes : new byte[0]);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeBlob(int record, ByteArrayOutputStream stream) {
		try {
			RecordStore store = RecordStore.openRecordStore("s" + record, true);
			byte[] bytes = stream.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates and prefetches the player of a sound id from resource "/s" + (id & 0x7F): MIDI for
	 * music (bit 15 set), WAV otherwise. A missing resource stays silent.
	 */
	public static void loadSound(int id) {
		if (players[id & 0x7F] != null) {
			return;
		}
		byte[] bytes = readResource("/s" + (id & 0x7F));
		if (bytes.length == 0) {
			return;
		}
		Player player = null;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(bytes), (id & 0x8000) != 0 ? "audio/midi" : "audio/x-wav");
			player.prefetch();
			players[id & 0x7F] = player;
		} catch (Exception e) {
			if (player != null) {
				player.close();
			}
		}
	}

	/**
	 * Plays a prefetched sound loops times, unless music or effects are switched off.
	 */
	public static void startSound(int id, int loops) {
		Player player = players[id & 0x7F];
		if (player == null || !((id & 0x8000) != 0 ? musicOn : effectsOn)) {
			return;
		}
		try {
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the sound and rewinds it.
	 */
	public static void stopSound(int id) {
		Player player = players[id & 0x7F];
		if (player != null) {
			try {
				player.stop();
				player.setMediaTime(0L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True while the sound plays.
	 */
	public static boolean isSoundPlaying(int id) {
		Player player = players[id & 0x7F];
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * Stops and frees every player; the next play prefetches again.
	 */
	public static void releaseSounds() {
		for (int slot = 0; slot < players.length; slot++) {
			if (players[slot] != null) {
				players[slot].close();
				players[slot] = null;
			}
		}
	}

	public static void setSoundsEnabled(boolean music, boolean effects) {
		musicOn = music;
		effectsOn = effects;
	}

	public static void setVibration(boolean vibration) {
		vibrationOn = vibration;
	}

	/**
	 * Vibrates for the given milliseconds when vibration is on.
	 */
	public static void vibrate(int duration) {
		if (vibrationOn) {
			display.vibrate(duration);
		}
	}
}

/*
 * Builds and draws one game screen. readLevel reads a level record from the "m" resource through
 * the shared BitMask reader, strictly in file order: header values, a run-length tile map, map
 * points, then one fixed-layout record per entity, whose type sets its movement and blocking
 * values. It then reads the level's messages, marks collected items on the map and loads one
 * sprite per entity type used from the "np" resource. paint chooses what to draw from screenMode:
 * flat fills, overlays, a scrolling text box, a wrapping map view with on-screen buttons, or the
 * main screen.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {

	private Overlay				battle;
	private BattleScene			scene;
	private static short[][]	shortTable;
	private int					stateValue;
	private int					mapWidth;
	private int					mapHeight;
	private byte[][]			messages;
	private static Sprite		sharedSprite;
	private Sprite				localSprite;
	private int					counter;
	private int					handleTurn;
	private int					boxX;
	private int					boxY;
	private int					boxW;
	private int					boxH;
	private int					stripeHeight;
	private boolean				dirty3					= false;
	private byte[]				byteBuffer;
	private int					animTick;
	private int[]				scriptIds;
	private int[]				counters;
	private int[]				effectOffsetsX;
	private int[]				effectOffsetsY;
	private int[]				states;
	private int[]				itemPrices;
	private int[]				counters2;
	private int[]				difficultyFlags;
	private int[]				maxCounterTimers;
	private int[]				spriteType;
	private int[]				entityParams;
	private int[]				momentum;
	private int[]				blockFlags;
	private int[]				states2;
	private int[]				counters5;
	private int[]				groupDelays;
	private int[]				states5;
	private int[]				interpX;
	private int[]				interpY;
	private int[]				entityX;
	private int[]				entityY;
	private int[]				velX;
	private boolean[]			counters2Running;
	private int[]				velY;
	private int[]				altTimers;
	private int[]				entityTimers;
	private long[]				entityTimes;
	private static byte[]		decodedFromBit;
	private static byte[]		markerX;
	private static byte[]		markerY;
	private int[]				xMap;
	private int[]				yMap;
	private byte[]				mapPos;
	private static int			levelValue;
	private static int			currentPropertyId;
	private static int			healthAnim;
	private static int			difficulty;
	private static int			weather;
	private static byte[]		decoded;
	private boolean				enabled;
	private int					lightDist;
	private int					stepCounter;
	/**
	 * Its length caps zoomIndex in the map view: the zoom-in button shows only while zoomIndex is
	 * below 4.
	 */
	private static int[]		ANIM_TYPE_TABLE			= { 2, 4, 8, 12, 16 };
	private int					zoomIndex				= 0;
	private int					zoomNormal				= 1;
	private int					tileSize				= 1;
	private int					viewBufX;
	private int					viewBufY;
	/**
	 * Bit mask of the arrow buttons drawn in the map view: 4 up, 8 down, 1 left, 2 right.
	 */
	private byte				selection;
	private int					viewRealWidth;
	private int					viewRealHeight;
	private int					selectX;
	private int					selectY;
	private int					viewX;
	private int					viewY;
	/**
	 * Map mode 16 draws nothing at all until this is set.
	 */
	private boolean				mapVisible				= false;

	/**
	 * Every read comes from the single stream opened here, so the order of the BitMask calls below
	 * must match the resource layout exactly; moving any read shifts all later values.
	 */
	private void readLevel(int id) {
		BitMask.open("m", GameBase.menu);
		BitMask.seek(id);
		levelValue = BitMask.readShort();
		currentPropertyId = BitMask.readShort();
		healthAnim = BitMask.readShort();
		difficulty = BitMask.readShort();
		weather = BitMask.readByte();
		int temp = 0;
		// Number of map columns; each column record then starts with its own length.
		int w = BitMask.readLength();
		// levels 62 and 17 get no 24-tile border
		if (id == 62 || id == 17) {
			mapWidth = w;
		} else {
			mapWidth = w + 24;
		}
		for (int i = 0; i < w; i++) {
			temp = BitMask.readLength();
			// Only level 62 skips the 24-row border; level 17 keeps it for the height.
			if (id == 62) {
				mapHeight = temp;
			} else {
				mapHeight = temp + 24;
			}
			// The first column's height sizes this clearing pass, so the whole padded map starts
			// at tile 0 before any data is written.
			if (i == 0) {
				for (int n = 0; n < mapWidth; n++) {
					for (int m = 0; m < mapHeight; m++) {
						setTile(n, m, 0);
					}
				}
			}
			int x;
			for (int j = 0; j < temp; j++) {
				// values of 128 and above start a run: low 7 bits are the tile, next value the run length
				if ((x = BitMask.readShort()) >= 128) {
					x &= 127;
					// Example: values 130 then 4 give tile 2 on rows j to j+3; j is advanced
					// inside the loop so the outer loop resumes after the run.
					int k = BitMask.readShort();
					setTile(i, j, x);
					while (k > 1) {
						setTile(i, ++j, x);
						k--;
					}
				} else {
					setTile(i, j, x);
				}
			}
		}
		if (id != 62 && id != 17) {
			for (int i = w; i < w + 24; i++) {
				mapHeight = temp + 24;
			}
		}
		// empty tiles take the level's default tile
		for (int i = 0; i < mapWidth; i++) {
			for (int j = 0; j < mapHeight; j++) {
				if (getTile(i, j) == 0) {
					setTile(i, j, decoded[id]);
				}
			}
		}

		int count = BitMask.readCountWide();
		byte b = 0;
		xMap = new int[count];
		yMap = new int[count];
		mapPos = new byte[count];
		// Stored positions are one above the raw value, and b keeps the largest one; an empty list
		// leaves b at 0.
		for (int i = 0; i < count; i++) {
			xMap[i] = BitMask.readShort();
			yMap[i] = BitMask.readShort();
			mapPos[i] = (byte) (BitMask.readShort() + 1);
			if (b < mapPos[i]) {
				b = mapPos[i];
			}
		}
		// animTick keeps the entity count, and every per-entity array below is sized to it.
		int entityCount = BitMask.readCountWide();
		animTick = entityCount;
		scriptIds = new int[entityCount];
		counters = new int[entityCount];
		effectOffsetsX = new int[entityCount];
		effectOffsetsY = new int[entityCount];
		states = new int[entityCount];
		itemPrices = new int[entityCount];
		maxCounterTimers = new int[entityCount];
		counters2 = new int[entityCount];
		difficultyFlags = new int[entityCount];
		spriteType = new int[entityCount];
		entityParams = new int[entityCount];
		altTimers = new int[entityCount];
		entityTimers = new int[entityCount];
		states2 = new int[entityCount];
		counters2Running = new boolean[entityCount];
		counters2 = new int[entityCount];
		difficultyFlags = new int[entityCount];
		momentum = new int[entityCount];
		blockFlags = new int[entityCount];
		states2 = new int[entityCount];
		counters5 = new int[entityCount];
		entityX = new int[entityCount];
		entityY = new int[entityCount];
		groupDelays = new int[entityCount];
		states5 = new int[entityCount];
		interpX = new int[entityCount];
		interpY = new int[entityCount];
		velX = new int[entityCount];
		velY = new int[entityCount];
		entityTimes = new long[entityCount];
		for (int i = 0; i < entityCount; i++) {
			scriptIds[i] = i;
			counters[i] = 100;
			groupDelays[i] = effectOffsetsX[i] = BitMask.readShort();
			states5[i] = effectOffsetsY[i] = BitMask.readShort();
			states[i] = effectOffsetsX[i];
			itemPrices[i] = effectOffsetsY[i];
			// Offset by the largest map position so these values never fall in the range used by
			// the map points.
			maxCounterTimers[i] = BitMask.readShort() + b + 1;
			difficultyFlags[i] = counters2[i] = BitMask.readShort();
			spriteType[i] = BitMask.readByte();
			entityParams[i] = BitMask.readShort();
			altTimers[i] = BitMask.readShort();
			counters2Running[i] = BitMask.readShort() != 0;

			// Type 9 always gets altTimers 2, whatever the record held.
			switch (spriteType[i]) {
				case 9:
					altTimers[i] = 2;
					break;
				default:
					break;
			}
			// Default of 3; the listed types lower or raise it, and some only when altTimers is 0.
			momentum[i] = 3;
			switch (spriteType[i]) {
				case 1:
				case 2:
				case 3:
				case 12:
				case 16:
				case 17:
				case 26:
					if (altTimers[i] == 0) {
						momentum[i] = 1;
					}
					break;
				case 4:
				case 6:
				case 11:
				case 13:
					if (altTimers[i] == 0) {
						momentum[i] = 2;
					}
					break;
				case 9:
				case 28:
					momentum[i] = 5;
					break;
				case 20:
					momentum[i] = 2;
					break;
				case 21:
				case 23:
				case 25:
					momentum[i] = 1;
					break;
				case 24:
					momentum[i] = 3;
					break;
				case 27:
					if (id == 18) {
						momentum[i] = 5;
					}
					break;
				default:
					break;
			}
			blockFlags[i] = 0;
			switch (spriteType[i]) {
				case 1:
				case 4:
				case 6:
				case 11:
				case 12:
				case 13:
				case 16:
				case 17:
				case 21:
				case 23:
				case 26:
					if (altTimers[i] == 0) {
						blockFlags[i] = 1;
					}
					break;
				case 9:
				case 10:
				case 15:
				case 18:
				case 20:
				case 24:
				case 25:
				case 27:
				case 28:
					blockFlags[i] = 1;
					break;
				default:
					break;
			}
			counters5[i] = randomBelow(1);
			// The random spread shrinks as momentum grows: 20 for momentum 1, 10 for 2, and 5 for
			// any other value.
			switch (momentum[i]) {
				case 1:
					states2[i] = randomBelow(20);
					break;
				case 2:
					states2[i] = randomBelow(10);
					break;
				default:
					states2[i] = randomBelow(5);
					break;
			}
		}
		// Levels 6 and 53 copy the random values between their first entities so those entities
		// start in step.
		switch (id) {
			case 6:
				counters5[0] = counters5[1];
				states2[0] = states2[1];
				break;
			case 53:
				counters5[0] = counters5[1];
				states2[1] = states2[2];
				break;
			default:
				break;
		}
		// Must run before close, as the message block follows the entity records in the same
		// stream.
		messages = readMessages();
		BitMask.close();
		// Each collected item that belongs to the current level turns its marker tile into tile
		// 46.
		for (int i = 0; i < decodedFromBit.length; i++) {
			if (decodedFromBit[i] == GameBase.progress.levelId && GameBase.progress.collected[i]) {
				setTile(markerX[i], markerY[i], 46);
			}
		}
		// The old sprite set is dropped and tiles are cleared before the new sprites load.
		GameBase.spriteTypes = (Sprite[]) null;
		GameBase.clearTiles();
		BitMask.open("np", GameBase.npcName);
		// Holds 29 types, indexed by spriteType; each type used loads only once. Example: type 5
		// calls loadSprite(35, 10, 11).
		GameBase.spriteTypes = new Sprite[29];
		for (int i = 0; i < spriteType.length; i++) {
			if ((temp = spriteType[i]) != -1) {
				if (GameBase.spriteTypes[temp] == null) {
					GameBase.spriteTypes[temp] = GameBase.loadSprite(30 + temp, 0 + (temp << 1), 1 + (temp << 1));
				}
			}
		}
		BitMask.close();
	}
	/**
	 * Reads a count and then that many length-prefixed byte strings.
	 */
	private static byte[][] readMessages() {
		byte[][] list2;
		short b = 0;
		try {
			list2 = new byte[b = BitMask.readSize()][];
			for (int i = 0; i < b; i++) {
				list2[i] = BitMask.readBytes(BitMask.readSize());
			}
		} catch (Exception e) {

			// If the count read fails, b is still 0 and the result is empty; a later failure gives
			// b empty entries.
			return new byte[b][0];
		}
		return list2;
	}
	public final void paint(Graphics g) {
		switch (screenMode) {
			case 12:
			case 30:
				g.setColor(0xffffff);
				paintGrid(g);
				return;
			case 4:
				g.setColor(0);
				paintGrid(g);
				return;
			case 0:
			case 1:
			case 13:
			case 22:
				g.setColor(0, 0, 0);
				g.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				g.fillRect(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				return;
			case 7:
			case 14:
			case 21:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				return;
			case 5:
				battle.paint(g);
				return;
			case 6:
				paintScreen(g);
				return;
			case 8:
				// The scene is drawn only once the target mode has been reached; before that the
				// frame is left untouched.
				if (targetMode == screenMode) {
					scene.paint(g);
				}
				return;
			case 16:
				if (!mapVisible) {
					return;
				}
				Graphics g3 = g;
				int xLeft = viewX * tileSize;
				int xRight = viewY * tileSize;
				// Horizontal offset into the wrapping map buffer, brought back inside it once when
				// it passes the buffer width; the next line does the same vertically.
				int yTop = (viewX - selectX) * tileSize + viewBufX;
				int yBottom = (viewY - selectY) * tileSize + viewBufY;
				if (yTop > viewRealWidth) {
					yTop -= viewRealWidth;
				}
				if (yBottom > viewRealHeight) {
					yBottom -= viewRealHeight;
				}
				// True when the screen width fits before the buffer's right edge, so no vertical
				// seam has to be drawn.
				boolean inWidth = (yTop < xLeft || yTop <= viewRealWidth - BitMask.screenWidth);
				boolean inHeight = (yBottom < xRight || yBottom <= viewRealHeight - BitMask.screenHeight);
				// The view is drawn as one, two or four pieces. Example: buffer width 400, screen
				// 240, offset 300 with the seam case taken: the first piece is 100 wide and the
				// rest, 140 wide, comes from the buffer's left edge.
				if (inWidth) {
					if (inHeight) {
						// whole screen in one piece
						drawClippedImage(0, 0, BitMask.screenWidth, BitMask.screenHeight, 0 - yTop, 0 - yBottom, g3);
					} else {
						// split at the horizontal wrap line
						int accessWidth = viewRealHeight - yBottom;
						drawClippedImage(0, 0, BitMask.screenWidth, accessWidth, 0 - yTop, 0 - yBottom, g3);
						drawClippedImage(0, accessWidth, BitMask.screenWidth, BitMask.screenHeight - accessWidth, 0 - yTop, accessWidth, g3);
					}
				} else if (inHeight) {
					// split at the vertical wrap line
					int accessWidth = viewRealWidth - yTop;
					drawClippedImage(0, 0, accessWidth, BitMask.screenHeight, 0 - yTop, 0 - yBottom, g3);
					drawClippedImage(accessWidth, 0, BitMask.screenWidth - accessWidth, BitMask.screenHeight, accessWidth, 0 - yBottom, g3);
				} else {
					int accessWidth = viewRealWidth - yTop;
					int accessHeight = viewRealHeight - yBottom;
					// topleft
					drawClippedImage(0, 0, accessWidth, accessHeight, 0 - yTop, 0 - yBottom, g3);
					// topright
					drawClippedImage(accessWidth, 0, BitMask.screenWidth - accessWidth, accessHeight, accessWidth, 0 - yBottom, g3);
					// bottomleft
					drawClippedImage(0, accessHeight, accessWidth, BitMask.screenHeight - accessHeight, 0 - yTop, accessHeight, g3);
					// remaining - bottomright
					drawClippedImage(accessWidth, accessHeight, BitMask.screenWidth - accessWidth, BitMask.screenHeight - accessHeight, accessWidth, accessHeight, g3);
				}
				// The pieces narrow the clip, so it must be reset before markers and buttons are
				// drawn.
				g3.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				paintMarkers(g);
				// Each button uses its highlighted frame when GameBase.selected holds its index: 0
				// to 3 for arrows, 4 zoom in, 5 zoom out, 6 the bottom-right button.
				if ((selection & 4) != 0) {
					GameBase.buttonSprite.draw(g, (GameBase.selected == 0 ? 4 : 0), 85, BitMask.screenHeight - 85 - 42, 0);
				}
				if ((selection & 8) != 0) {
					GameBase.buttonSprite.draw(g, (GameBase.selected == 1 ? 5 : 1), 85, BitMask.screenHeight - 85 + 42, 0);
				}
				if ((selection & 1) != 0) {
					GameBase.buttonSprite.draw(g, (GameBase.selected == 2 ? 6 : 2), 43, BitMask.screenHeight - 85, 0);
				}
				if ((selection & 2) != 0) {
					GameBase.buttonSprite.draw(g, (GameBase.selected == 3 ? 7 : 3), 127, BitMask.screenHeight - 85, 0);
				}

				if (zoomIndex < ANIM_TYPE_TABLE.length - 1) {
					GameBase.buttonSprite.draw(g, (GameBase.selected == 4 ? 9 : 8), BitMask.screenWidth - 60 - 1, 1, 0);
					GameBase.iconSprite.draw(g, 9, BitMask.screenWidth - 60 - 1 + 30, 31, 0);
				}
				if (zoomIndex > 0) {
					GameBase.buttonSprite.draw(g, (GameBase.selected == 5 ? 9 : 8), 1, 1, 0);
					GameBase.iconSprite.draw(g, 10, 31, 31, 0);
				}
				GameBase.buttonSprite.draw(g, (GameBase.selected == 6 ? 9 : 8), BitMask.screenWidth - 60 - 1, BitMask.screenHeight - 60 - 1, 0);
				GameBase.iconSprite.draw(g, 8, BitMask.screenWidth - 60 - 1 + 30, BitMask.screenHeight - 60 - 1 + 30, 0);
				return;
			case 23:
			case 24:
				GameBase.paintPage(g);
				return;
			case 15:
				return;
			case 31:
				paintOverlay(g);
				return;
			case 2:
				// Otherwise mode 2 falls through to the main screen.
				if (lightDist == 6 && stepCounter >= 2) {
					GameBase.pageIndex = stepCounter - 2;
					GameBase.paintPage(g);
					return;
				}
				break;
			case 18:
			case 19:
			case 20:
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				GameBase.logo.drawImage(g, BitMask.images[GameBase.imageIndex[6]], BitMask.screenWidth / 2, BitMask.screenHeight / 2);
				// blinking prompt, shown for half of every 16 frames
				if (screenMode == 19 && BitMask.frameTick % 16 < 8) {
					BitMask.setPaintMode(0);
					GameBase.drawIcon(g, 333, BitMask.screenWidth / 2, BitMask.screenHeight * 5 / 6, 3);
					BitMask.setPaintMode(0);
				}
				return;
			case 11:
				paintOverlay(g);
				g.setClip(boxX + 0, boxY + 0 + 10, boxW, boxH - 0 - 10 - 10);

				int srcY = 0;
				// The text starts at the bottom of the box and moves up one pixel each time
				// counter grows.
				int startY = boxY + boxH - 10 - counter - 1;
				// Whole lines above the top edge are skipped, not drawn clipped. Example: boxY 20,
				// startY 5, line height 10 gives srcY 2 and startY 25.
				if (startY < boxY + 10) {
					srcY = (boxY + 10 - startY) / GameBase.lineHeight();
					startY += srcY * GameBase.lineHeight();
				}

				BitMask.drawRows(g, handleTurn, boxX, startY, boxW, boxH - 0 - 10 - 10 + 2 * GameBase.lineHeight(), srcY, 1);

				g.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				GameBase.drawFrame(g, false);
				GameBase.drawIcon(g, 152, BitMask.screenWidth - 20 * 3 - 5 - 1 + 30, BitMask.screenHeight - 20 * 3 - 5 - 1 + 30, 3);

				if (stripeHeight > 0) {

					// Rounds up so the last partial 5-pixel band is covered; each band gets
					// stripeHeight lines at its top.
					for (int i = 0; i < (BitMask.screenHeight + 5 - 1) / 5; i++) {
						for (int j = 0; j < stripeHeight; j++) {
							g.drawLine(0, i * 5 + j, BitMask.screenWidth, i * 5 + j);
						}
					}
				}
				return;
			// Like mode 2, mode 50 falls through to the main screen below the switch.
			case 50:
				break;
			case 51:
				return;
			default:
				return;
		}
		// modes that break out of the switch draw the main screen
		paintScreen(g);
	}

}

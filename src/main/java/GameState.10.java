/*
 * Draws the battle scene's animated layers onto the shared canvasGraphics, all driven by static
 * state that other code fills in before drawing. The right-hand party of four is placed by a fixed
 * layout taken from Display.width and Display.height, with per-unit heights and heightOffsets
 * nudging each sprite. Enemies are placed from rows of unitStats. Counters such as animFrame,
 * animationTimer and a caller-supplied step decide which frame, blink phase or colour is shown.
 * The playfield is the screen minus a 58-pixel strip at the bottom, and every full-area fill or
 * clip stops above that strip.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so one battle's state is shared by all callers, and canvasGraphics must
 * be assigned before any draw method runs.
 */
public final class GameState extends Screen {
	public static Sprite activeMon;
	public static int calcResult[] = {0, 0, 0};
	public static int selectedSlot2;
	public static int animationTimer;
	public static int animFrame = 0;
	public static int selectedIndex;
	public static Sprite cursorSprite;
	public static int stage;
	public static int fadeStep;
	/**
	 * Indexed by party slot 0 to 3; a slot may be null, and each use first checks for null and for
	 * a template byte of 255.
	 */
	private static Sprite heroes[] = new Sprite[4];
	/**
	 * A row is chosen through turnOrder[selectedSlot], and its column 1 selects the unitStats row
	 * that drawUnitInfo reads.
	 */
	public static int actionData[][];
	public static int columnIndex;
	/**
	 * Frame used for a party unit whose action state is not 6, 9 or 11; those three states cycle
	 * through animFrame instead.
	 */
	public static byte[] slotFlags;
	public static byte[] actionStates = {0, 0, 0, 0};
	/**
	 * Per-unit bit mask: value 2 adds a ghost copy, value 4 makes the sprite blink, and bits 0 and
	 * 3 to 10 pick tint colours from cachedLevels.
	 */
	public static int flags[];
	public static short heights[];
	public static byte[] heightOffsets;
	public static int activeIndex2 = 0;
	public static int actionLevel;
	/**
	 * Subtracted from the y of damage text and numbers, so raising it moves them upward together.
	 */
	public static int phaseFlags = 0;
	/**
	 * Per party unit value to print; 0 prints nothing and 10000 prints message 19 instead of a
	 * number.
	 */
	public static int durations[];
	/**
	 * Enemy counterpart of durations, indexed by unitStats row.
	 */
	public static int altWaitTimers[];
	public static int turnOrder[];
	public static int selectedSlot;
	public static Graphics canvasGraphics;
	public static short enemyTemplates[][];
	/**
	 * Enemy rows: column 0 is the enemyTemplates index, 1 and 2 are x and y, 34 and 35 are box
	 * height and width, and 37 picks the heroes entry.
	 */
	public static int unitStats[][];
	public static int animCounter;
	public static int centerX;
	private static byte animFrames[][];
	public static int cachedLevels[];
	
	/**
	 * Draws part 2 of mapGraphic at (x, y), then for frames 2 to 34 adds eight spinning rays.
	 * Frame 5 gives radius 25 / 5 = 5, which is raised to 20; frame 34 gives 1156 / 5 = 231, so
	 * the rays fly outward quickly once frame reaches 10. The angle grows with spin squared, so
	 * the spin speeds up. sinDegrees and cosDegrees are scaled by 1000, hence the division.
	 */
	private static void drawRing(int x, int y, int frame) {
		Screen.mapGraphic.drawFrame(canvasGraphics, 2, frame, x, y);
		if(frame >= 2 && frame < 35) {
			int spin;
			int radius;
			if((spin = frame + 5) < 0) {
				spin = 0;
			}
			if((radius = (frame * frame) / 5) < 20) {
				radius = 20;
			}
			for(int ray = 0; ray < 8; ray++) {
				int px = x - 8 - (radius * Screen.sinDegrees(spin * spin / 2 + ray * 45 + 90)) / 1000;
				int py = y - 20 + (radius * Screen.cosDegrees(spin * spin / 2 + ray * 45 + 90)) / 1000;
				// The rays cycle through four images, 9 to 12, and play frame - 3 of them.
				Screen.mapGraphic.drawFrame(canvasGraphics, 9 + ray % 4, frame - 3, px, py);
			}
		}
	}

	/**
	 * Runs one step of a fade over the playfield. At step 1 the affected sprites start action 255
	 * in mode 1, and at step 35 they return to action 0. With allSlots the four heroes get this;
	 * otherwise only the given party unit's sprite does. The whole playfield is filled on every
	 * call, so steps before 20 are solid black.
	 */
	private static void fadeScreen(int step, int unit, boolean allSlots) {
		if(allSlots) {
			if(step == 1) {
				for(int slot = 0; slot < 4; slot++) {
					int template;
					// Each map record is 15 bytes long; slot n's template byte sits at offset 3 +
					// n * 3, and 255 marks an empty slot.
					if(heroes[slot] != null && ((template = Screen.mapBytes[(selectedIndex * 15 + (3 + slot * 3))] & 0xff) != 255)) {
						heroes[slot].playAction(255, 1, -1, enemyTemplates[template][3]);
					}
				}
			} else
			if(step == 35) {
				for(int slot = 0; slot < 4; slot++) {
					int template;
					if(heroes[slot] != null && ((template = Screen.mapBytes[(selectedIndex * 15 + (3 + slot * 3))] & 0xff) != 255)) {
						heroes[slot].playAction(0, 0, -1, enemyTemplates[template][3]);
					}
				}
			}
		} else if(step == 1) {
			Sprite sprite = Screen.fontCache[Screen.playerData.units[unit].spriteId];
			int level = 255;
			int mode = 1;
			sprite.playAction(level, mode, -1, 0);
		} else if(step == 35) {
			Sprite sprite1 = Screen.fontCache[Screen.playerData.units[unit].spriteId];
			int level = 0;
			int mode = 0;
			sprite1.playAction(level, mode, -1, 0);
		}
		// Black before step 20, a grey ramp up to step 35, white afterwards
		int color;
		if(step < 20) {
			color = 0;
		} else
		if(step >= 20 && step < 35) {
			// Each step adds 17 to every channel: step 20 is 0 and step 34 is 14 * 17 = 238, so
			// the ramp is nearly white when step 35 switches to pure white.
			color = Screen.packRgb((step - 20) * 17, (step - 20) * 17, (step - 20) * 17);
		} else {
			if(step < 35) {
				return;
			}
			color = 0xffffff;
		}
		canvasGraphics.setColor(color);
		canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
	}
	
	/**
	 * Draws a burst that splits into four copies and then spirals back in, over a step count from
	 * 0 to 14. With onUnit the copies are the unit's own sprite, action 30, centred on a 24 by 48
	 * box; otherwise they are mapGraphic part 5, centred on a 48 by 72 box. Step 0 draws a single
	 * copy, steps 1 to 5 push four copies outward 5 pixels per step, steps 6 to 9 hold them at 25
	 * pixels, and steps 10 to 14 rotate them while shrinking the radius.
	 */
	private static void drawEffect(int x, int y, int step, int unit, boolean onUnit) {
		if(onUnit) {
			if(step == 0) {
				Screen.fontCache[Screen.playerData.units[unit].spriteId].drawFrame(canvasGraphics, 30, 0, x - 24 / 2, y - 48 / 2);
			}
			// The second ring trails the first by one step, so during steps 2 to 5 each direction
			// shows two copies 5 pixels apart.
			if(step >= 2 && step < 6) {
				int radius = (step - 2) * 5;
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 24 / 2) + (radius * Screen.sinDegrees(dir * 90)) / 1000;
					int py = (y - 48 / 2) + (radius * Screen.cosDegrees(dir * 90)) / 1000;
					Screen.fontCache[Screen.playerData.units[unit].spriteId].drawFrame(canvasGraphics, 30, 0, px, py);
				}
			}
			if(step >= 1 && step < 6) {
				int radius = (step - 1) * 5;
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 24 / 2) + (radius * Screen.sinDegrees(dir * 90)) / 1000;
					int py = (y - 48 / 2) + (radius * Screen.cosDegrees(dir * 90)) / 1000;
					Screen.fontCache[Screen.playerData.units[unit].spriteId].drawFrame(canvasGraphics, 30, 0, px, py);
				}
			}
			if(step >= 6 && step < 10) {
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 24 / 2) + (25 * Screen.sinDegrees(dir * 90)) / 1000;
					int py = (y - 48 / 2) + (25 * Screen.cosDegrees(dir * 90)) / 1000;
					Screen.fontCache[Screen.playerData.units[unit].spriteId].drawFrame(canvasGraphics, 30, 0, px, py);
				}
			}
			// On a unit the spiral is drawn only on even animFrame values, so it flickers. The
			// radius at step 10 is 20 and at step 14 is 0, which is raised to 2.
			if(animFrame % 2 == 0 && step >= 10 && step < 15) {
				int angle = (step - 4) * 20;
				int radius = 25 - (step - 9) * 5;
				if(radius < 2) {
					radius = 2;
				}
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 24 / 2) + (radius * Screen.sinDegrees(angle + dir * 90)) / 1000;
					int py = (y - 48 / 2) + (radius * Screen.cosDegrees(angle + dir * 90)) / 1000;
					Screen.fontCache[Screen.playerData.units[unit].spriteId].drawFrame(canvasGraphics, 30, 0, px, py);
				}
			}
		} else {
			if(step == 0) {
				Screen.mapGraphic.drawPart(canvasGraphics, 5, x - 48 / 2, y - 72 / 2);
			}
			if(step >= 2 && step < 6) {
				int radius = (step - 2) * 5;
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 48 / 2) + (radius * Screen.sinDegrees(dir * 90)) / 1000;
					int py = (y - 72 / 2) + (radius * Screen.cosDegrees(dir * 90)) / 1000;
					Screen.mapGraphic.drawPart(canvasGraphics, 5, px, py);
				}
			}
			if(step >= 1 && step < 6) {
				int radius = (step - 1) * 5;
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 48 / 2) + (radius * Screen.sinDegrees(dir * 90)) / 1000;
					int py = (y - 72 / 2) + (radius * Screen.cosDegrees(dir * 90)) / 1000;
					Screen.mapGraphic.drawPart(canvasGraphics, 5, px, py);
				}
			}
			if(step >= 6 && step < 10) {
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 48 / 2) + (25 * Screen.sinDegrees(dir * 90)) / 1000;
					int py = (y - 72 / 2) + (25 * Screen.cosDegrees(dir * 90)) / 1000;
					Screen.mapGraphic.drawPart(canvasGraphics, 5, px, py);
				}
			}
			if(step >= 10 && step < 15) {
				// Turns twice as fast as the unit version, 40 degrees per step, and stops
				// shrinking at 5 pixels.
				int angle = (step - 4) * 40;
				int radius = 25 - (step - 9) * 5;
				if(radius < 5) {
					radius = 5;
				}
				for(int dir = 0; dir < 4; dir++) {
					int px = (x - 48 / 2) + (radius * Screen.sinDegrees(angle + dir * 90)) / 1000;
					int py = (y - 72 / 2) + (radius * Screen.cosDegrees(angle + dir * 90)) / 1000;
					Screen.mapGraphic.drawPart(canvasGraphics, 5, px, py);
				}
			}
		}
		if(step == 0) {
			// Only step 0 triggers this call, so a burst runs it once when the step starts at 0.
			Screen.handleMenuAction(1, 41);
		}
	}
	
	/**
	 * Puts the cursor sprite, the party sprites and the heroes into their resting actions. Without
	 * animate the actions are set at once. With animate they are played as short transitions and
	 * each unit's tint is refreshed too. Status bit value 2 chooses action 1 over action 0 for a
	 * party unit.
	 */
	private static void refreshUnits(boolean animate) {
		if(!animate) {
			// The stage row of animFrames supplies the cursor's action in column 2 and its source
			// region in column 1.
			cursorSprite.setAction(animFrames[stage][2]);
			cursorSprite.frame = animFrames[stage][2];
			cursorSprite.setSource(Display.sceneImage, animFrames[stage][1], centerX, 0, 0);
			for(int unit = 0; unit < 4; unit++) {
				if((Screen.playerData.units[unit].status & 2) != 0) {
					Sprite sprite = Screen.fontCache[Screen.playerData.units[unit].spriteId];
					int action = 1;
					sprite.setAction(action);
				} else {
					Sprite sprite1 = Screen.fontCache[Screen.playerData.units[unit].spriteId];
					int action = 0;
					sprite1.setAction(action);
				}
				int template;
				if(heroes[unit] != null && ((template = Screen.mapBytes[(selectedIndex * 15 + (3 + unit * 3))] & 0xff) != 255)) {
					heroes[unit].setAction(enemyTemplates[template][3]);
				}
			}
			return;
		}
		cursorSprite.playAction(animationTimer, 5, -1, animFrames[stage][2]);
		cursorSprite.frame = animFrames[stage][2];
		cursorSprite.setSource(Display.sceneImage, animFrames[stage][1], centerX, 0, 0);
		for(int unit = 0; unit < 4; unit++) {
			if((Screen.playerData.units[unit].status & 2) != 0) {
				Sprite sprite2 = Screen.fontCache[Screen.playerData.units[unit].spriteId];
				int first = 0;
				int second = 0;
				int third = 1;
				int action = 1;
				sprite2.playAction(first, second, third, action);
			} else {
				Sprite sprite3 = Screen.fontCache[Screen.playerData.units[unit].spriteId];
				int first = 0;
				int second = 0;
				int third = 1;
				int action = 0;
				sprite3.playAction(first, second, third, action);
			}
			drawStatusRing(unit);
			int template;
			if(heroes[unit] != null && ((template = Screen.mapBytes[(selectedIndex * 15 + (3 + unit * 3))] & 0xff) != 255)) {
				heroes[unit].playAction(0, 0, 0, enemyTemplates[template][3]);
			}
		}
	}

	/**
	 * Applies the tint for a party unit's flags; indexes of 4 and above are enemy slots and are
	 * ignored.
	 */
	private static void drawStatusRing(int unit) {
		if(unit >= 4) {
			return;
		}
		// Bits 1 and 2 do not tint the sprite
		if((flags[unit] & ~6) != 0) {
			int bit = 0;
			do {
				if(bit >= 11) {
					break;
				}
				// setTint is called once for each set bit from 0 to 10 in rising order, so
				// cachedLevels must have an entry for every such bit that can be set.
				if((flags[unit] & (1 << bit)) != 0 && bit != 1 && bit != 2) {
					int color = cachedLevels[bit];
					int strength = 200;
					Screen.fontCache[Screen.playerData.units[unit].spriteId].setTint(0, 1, color, strength);
				}
				bit++;
			} while(true);
		} else {
			Sprite sprite = Screen.fontCache[Screen.playerData.units[unit].spriteId];
			int first = 0;
			int second = 1;
			// With no tinting bits set, the tint is reset to colour 0xff000000 at strength 0.
			sprite.setTint(first, second, 0xff000000, 0);
		}
	}
	
	/**
	 * Draws a party unit at its row. Flag value 2 adds a copy 12 pixels to the right on two of
	 * every four frames. Flag value 4 hides the main sprite when animFrame % 8 is 6 or 7, which
	 * makes it blink. Portrait example at 240 by 320: px = 190 + 5 * unit - heights[unit], rowY =
	 * (320 - 58 - 160) / 2 + 10 = 61, and each later unit sits 40 pixels lower.
	 */
	private static void drawUnitSprites(int unit) {
		if((flags[unit] & 2) != 0 && animFrame % 4 < 2) {
			Sprite sprite;
			Graphics graphics;
			int action;
			int frame;
			int px;
			int rowY;
			int slot;
			if(actionStates[unit] != 6 && actionStates[unit] != 9 && actionStates[unit] != 11) {
				sprite = Screen.fontCache[Screen.playerData.units[unit].spriteId];
				graphics = canvasGraphics;
				action = actionStates[unit] + 30;
				frame = slotFlags[unit];
				px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + unit * 5 - heights[unit] + 12;
				if(Display.height > Display.width) {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
				} else {
					// In landscape the margin is 68 pixels wider, and the row base gains 19
					// pixels: at 320 by 240, (240 - 58 - 160) / 2 - 5 + 19 = 25.
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
				}
				slot = unit;
			} else {
				sprite = Screen.fontCache[Screen.playerData.units[unit].spriteId];
				graphics = canvasGraphics;
				action = actionStates[unit] + 30;
				frame = animFrame;
				px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + unit * 5 - heights[unit] + 12;
				if(Display.height > Display.width) {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
				} else {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
				}
				slot = unit;
			}
			sprite.drawFrame(graphics, action, frame, px, rowY + slot * 40 - heightOffsets[unit]);
		}
		if((flags[unit] & 4) == 0 || animFrame % 8 < 6) {
			Sprite sprite1;
			Graphics graphics1;
			int action;
			int frame;
			int px;
			int rowY;
			int slot;
			if(actionStates[unit] != 6 && actionStates[unit] != 9 && actionStates[unit] != 11) {
				sprite1 = Screen.fontCache[Screen.playerData.units[unit].spriteId];
				graphics1 = canvasGraphics;
				action = actionStates[unit] + 30;
				frame = slotFlags[unit];
				px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + unit * 5 - heights[unit];
				if(Display.height > Display.width) {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
				} else {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
				}
				slot = unit;
			} else {
				sprite1 = Screen.fontCache[Screen.playerData.units[unit].spriteId];
				graphics1 = canvasGraphics;
				action = actionStates[unit] + 30;
				frame = animFrame;
				px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + unit * 5 - heights[unit];
				if(Display.height > Display.width) {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
				} else {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
				}
				slot = unit;
			}
			sprite1.drawFrame(graphics1, action, frame, px, rowY + slot * 40 - heightOffsets[unit]);
		}
	}
	
	/**
	 * Draws two layers of the same icon from activeMon, a base at icon * 2 + offset and an overlay
	 * 21 actions later, both at frame animationTimer - 1.
	 */
	private static void drawStatusIcon(int icon, int x, int y, int offset) {
		int frame = animationTimer - 1;
		activeMon.drawFrame(canvasGraphics, icon * 2 + offset, frame, x, y, false);
		activeMon.drawFrame(canvasGraphics, 21 + icon * 2 + offset, frame, x, y, false);
	}

	/**
	 * Draws the acting unit's status icon over its current target and then the unit's own sprite
	 * in its party row. The target's box centre places the icon, lowered by two thirds of the
	 * hero's measured left edge when that edge is 15 or more; for example, left 20 gives (20 / 3)
	 * * 2 = 12. A pose of -1 skips the icon and draws the unit with action 0.
	 */
	private static void drawUnitInfo(int unit, int pose) {
		int stats[] = unitStats[actionData[turnOrder[selectedSlot]][1]];
		int baseX = stats[1];
		int baseY = stats[2];
		int action = pose;
		int left = measureLeft(heroes[stats[37]]);
		int boxHeight = stats[34];
		int boxWidth = stats[35];
		int halfHeight = boxHeight / 2;
		int halfWidth = boxWidth / 2;
		int lift = left >= 15 ? (left / 3) * 2 : 0;
		if(pose == -1) {
			action = 0;
		} else {
			drawStatusIcon(Screen.tileFlags[Screen.playerData.units[unit].tileIndex][1], baseX + halfWidth, baseY + halfHeight + lift, pose);
		}
		// The unit's sprite comes from fontCache entry 10 plus column 0 of its tile's flags.
		Sprite sprite = Screen.fontCache[10 + Screen.tileFlags[Screen.playerData.units[unit].tileIndex][0]];
		Graphics graphics = canvasGraphics;
		int frame = animationTimer - 1;
		int px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + unit * 5 - heights[unit];
		int rowY;
		if(Display.height > Display.width) {
			rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
		} else {
			rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
		}
		sprite.drawFrame(graphics, action, frame, px, rowY + unit * 40 - heightOffsets[unit], false);
	}

	/**
	 * Prints the action-level label over a target: nothing at level 0, text 18 at level 1, and
	 * text 17 with the level filled in above that. Targets 0 to 3 use the party row layout shifted
	 * 10 pixels right. Targets 4 and up map to the enemy row target - 4.
	 */
	private static void drawDamageText(int target) {
		int offsetX = 0;
		if(actionLevel == 0) {
			return;
		}
		int textId;
		if(actionLevel == 1) {
			textId = 18;
		} else {
			Display.setTextArg(5, "" + actionLevel);
			textId = 17;
		}
		byte text[] = Display.loadText(textId);
		int px;
		int py;
		if(target < 4) {
			Display.setTextColor(5);
			px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + target * 5 - heights[target] + 10;
			int rowY;
			if(Display.height > Display.width) {
				rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
			} else {
				rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
			}
			py = rowY + target * 40 - heightOffsets[target] - phaseFlags;
		} else {
			// Indices from 4 upwards address the enemy side
			target -= 4;
			int stats[];
			// An enemy row is skipped when column 24 has a bit above 0x7f and column 31 equals the
			// row's own index.
			if(((stats = unitStats[target])[24] & ~0x7f) != 0 && stats[31] == target) {
				return;
			}
			int lift = measureLeft(heroes[stats[37]]) + heroes[stats[37]].layout.width / 3;
			lift += 4;
			// Size class 0, 1 or 2 in the template shifts the text 16, 24 or 56 pixels right; any
			// other class keeps 0.
			if(enemyTemplates[stats[0]][1] == 0) {
				offsetX = 16;
			}
			if(enemyTemplates[stats[0]][1] == 1) {
				offsetX = 24;
			}
			if(enemyTemplates[stats[0]][1] == 2) {
				offsetX = 56;
			}
			Display.setTextColor(5);
			px = stats[1] + offsetX;
			py = stats[2] - phaseFlags + lift;
		}
		Display.drawText(canvasGraphics, text, px, py, 3);
		// The colour is reset to 0 so later text is not drawn in colour 5.
		Display.setTextColor(0);
	}

	/**
	 * Prints the pending numbers for party units and then for enemies. heights and heightOffsets
	 * must be at least as long as durations, and unitStats as long as altWaitTimers. The sign only
	 * chooses the colour: a negative value prints its magnitude in colour 2, a positive one in
	 * colour 0, so -35 shows as 35 in colour 2.
	 */
	private static void drawDamageNumbers() {
		for(int i = 0; i < durations.length; i++) {
			if(durations[i] != 0) {
				int px = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + i * 5 - heights[i] + 10;
				int rowY;
				if(Display.height > Display.width) {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
				} else {
					rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
				}
				int py = rowY + 16 + i * 40 - heightOffsets[i] - phaseFlags;
				if(durations[i] == 10000) {
					Display.drawMessage(canvasGraphics, 19, px, py, 3);
				} else {
					byte digits[] = Display.encodeText(Integer.toString(durations[i] <= 0 ? -durations[i] : durations[i]));
					Display.setTextColor(durations[i] <= 0 ? 2 : 0);
					Display.drawText(canvasGraphics, digits, px, py, 3);
				}
			}
		}

		for(int j = 0; j < altWaitTimers.length; j++) {
			if(altWaitTimers[j] != 0) {
				int px = unitStats[j][1];
				int py = unitStats[j][2] - phaseFlags;
				// Enemy numbers are offset by size class: 16 by 20, 24 by 40 or 56 by 72 pixels.
				// Any other class prints at the row's raw position.
				if(enemyTemplates[unitStats[j][0]][1] == 0) {
					px += 16;
					py += 20;
				} else
				if(enemyTemplates[unitStats[j][0]][1] == 1) {
					px += 24;
					py += 40;
				} else
				if(enemyTemplates[unitStats[j][0]][1] == 2) {
					px += 56;
					py += 72;
				}
				if(altWaitTimers[j] == 10000) {
					Display.drawMessage(canvasGraphics, 19, px, py, 3);
				} else {
					byte digits[] = Display.encodeText(Integer.toString(altWaitTimers[j] <= 0 ? -altWaitTimers[j] : altWaitTimers[j]));
					Display.setTextColor(altWaitTimers[j] <= 0 ? 2 : 0);
					Display.drawText(canvasGraphics, digits, px, py, 3);
				}
			}
		}
	}

	/**
	 * Draws the backdrop image with its top-left corner at the shake offset (anchor 20 is
	 * Graphics.TOP | Graphics.LEFT). The playfield clip is left in place after the call, so later
	 * drawing on canvasGraphics stays above the bottom strip.
	 */
	private static void drawBackdrop() {
		canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
		// Shake the backdrop sideways on alternate frames
		int shakeX = animFrame % 2 == 0 ? -4 : 4;
		canvasGraphics.drawImage(Display.backdropImage, shakeX, 0, 20);
	}
}

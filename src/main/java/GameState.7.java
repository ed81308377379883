/*
 * Draws the battle screen and keeps the shared battle state in static fields that other code reads
 * and writes. paintScreen is the entry point. It stores the Graphics in canvasGraphics so the
 * private draw helpers can use it, then draws the base frame chosen by the current page, then one
 * overlay for that page, and finally the widgets and an optional top label. Most overlays find the
 * acting unit through turnOrder[selectedSlot]. Values below 4 index per-slot arrays such as
 * heights, and values of 4 or more index unitStats after subtracting 4. cancelAction undoes a
 * queued action and returns its reserved item to the inventory.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen
{
	public static int fadeStep;
	/**
	 * Four sprites, indexed in step with the four map bytes compared in page 34, used only to
	 * measure an offset and a centre for the status icon.
	 */
	private static Sprite[] heroes = new Sprite[4];
	/**
	 * Rows of unitStats to visit when drawing unit markers and units; each entry is used directly
	 * as a unitStats row.
	 */
	public static byte[] activeUnits;
	public static byte[] slotFlags;

	public static int actionLevel;
	public static Sprite activeMon;
	public static Sprite defender;
	public static int[][] actionData;
	public static int activeIndex = 0;

	/**
	 * Item ids reserved by queued actions, indexed by pendingItemIndex; 0 means nothing is
	 * reserved in that slot.
	 */
	private int[] pendingItem;
	public static int pendingItemIndex = 0;
	public static int[][] unitStats;

	/**
	 * Only element 2 is read here; when it is nonzero and animationTimer is 3, pages 33 and 34
	 * cover the upper area with white.
	 */
	public static int[] calcResult = new int[3];
	public static int selectedIndex;
	/**
	 * Maps a selection slot to an actor, as described above; it is always read at selectedSlot in
	 * this file.
	 */
	public static int[] turnOrder;
	public static Sprite cursorSprite;
	public static int selectedSlot;
	public static int selectedSlot2;
	public static int activeSlot;

	public static int animationTimer;
	public int cursorId;
	public static Menu actionMenu;
	public static Menu bagMenu;
	public static int phaseFlags = 0;
	public static int pendingTicks = 0;
	public static int seatCountdown;
	public static boolean autoBattle;
	public static int cursorY3;
	
	public static boolean defeatShown;

	public static int animFrame = 0;
	public static int animCounter;



	/**
	 * Set at the start of every unpaused paintScreen call and read by every static draw helper, so
	 * the helpers only work while a paint is under way.
	 */
	public static Graphics canvasGraphics;



	/**
	 * Per-slot horizontal offset subtracted from the computed x of slot-based icons; heightOffsets
	 * is subtracted from y in the same way.
	 */
	public static short[] heights;
	public static byte[] heightOffsets;
	public static byte[][] backgrounds;

	private boolean animDone;
	public static boolean animating;
	public static int barHeight;
	public boolean dirty;
	public boolean dirty2;

	// Clears the queued action of the active slot and gives back its reserved item.
	private void cancelAction()
	{
		// Nothing is queued past activeSlot, so there is no action to clear and the soft keys and
		// menu are left as they are.
		if(activeIndex <= activeSlot)
		{
			return;
		}

		Screen.setSoftKeys(1, 8);
		setMenuVisible(false);
		// Sets the page to move to next. Page 40 draws damage numbers only while currentPage
		// equals pendingPage.
		pendingPage = 2;
		actionData[activeIndex][0] = -1;
		// A negative index means no item slot is linked to this action, so the action is cleared
		// but nothing is refunded.
		if(pendingItemIndex < 0)
		{
			return;
		}

		if(pendingItem[pendingItemIndex] != 0)
		{
			// Adds one to the count column of the inventory row found by findItem. The pending
			// slot is then zeroed so a second cancel cannot refund the same item twice.
			Screen.inventory.items[Screen.findItem(pendingItem[pendingItemIndex])][1]++;
			pendingItem[pendingItemIndex] = 0;
		}
	}

	public final void paintScreen(Graphics graphics)
	{
		// While music is paused no drawing happens at all; only page 36 records that its animation
		// is still running.
		if(Screen.musicPaused)
		{
			if(super.currentPage == 36)
			{
				animating = true;
			}

		}
		else
		{
			canvasGraphics = graphics;
			switch(super.currentPage)
			{
				// Pages 28 and 38 draw the base frame with the second flag off, pages 100, 1000
				// and 1001 get no base frame, and every other page draws it with both flags on.
				case 28: // '\034'
				case 38:
					renderFrame(true, false);
					break;

				case 100:
				case 1000:
				case 1001:
					break;

				default:
					renderFrame(true, true);
					break;
			}

			switch(super.currentPage)
			{
				default:
					break;

				case 26: // '\032'
					// The value 123 of selectedIndex suppresses the whole panel, label and bevel,
					// on this page.
					if(selectedIndex != 123)
					{
						Screen.drawLabeledPanel(canvasGraphics, 0, 0, Display.screenWidth, -1, backgrounds[animCounter], -1);
						Screen.drawBevelPanel(canvasGraphics, Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? Display.screenWidth - (Display.screenHeight > Display.screenWidth ? Display.screenWidth - 40 : 62) : 0, Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : (Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 166 : 46) : Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46)), Display.screenWidth, Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46);
						Screen.drawPanel(canvasGraphics, 154, Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? Display.screenWidth - (Display.screenHeight > Display.screenWidth ? Display.screenWidth - 40 : 62) + Display.screenWidth / 2 : Display.screenWidth / 2, Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) + (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) / 2 : Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166) + (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) / 2 : Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) + (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) / 2, 3);
					}
					break;

				case 40: // '('
					for(int i = 0; i < activeUnits.length; ++i)
					{
						// A unit gets a marker only when column 26 is 1, and when either the low
						// two bits of column 24 are clear or the map record's first byte, read
						// unsigned, is not 3.
						if(unitStats[activeUnits[i]][26] == 1 && ((unitStats[activeUnits[i]][24] & 3) == 0 || (Screen.mapBytes[selectedIndex * 15] & 255) != 3))
						{
							drawUnitMarker(activeUnits[i]);
						}
					}

					// Damage numbers are drawn only once the page has reached the page that
					// cancelAction and others store in pendingPage.
					if(super.currentPage == pendingPage)
					{
						drawDamageNumbers();
						if(actionLevel != 0)
						{
							drawDamageText(turnOrder[selectedSlot]);
						}
					}
					break;

				case 5: // '\005'
					Screen.drawHotspotOutlines(canvasGraphics);
					// Values 1 and 8 make the cursor blink by drawing it only on even animFrame
					// values, 2, 4 and 16 draw it steadily, and any other value draws no cursor.
					switch(cursorY3)
					{
						case 1:
							if(animFrame % 2 == 0)
							{
								drawCursor(true, true);
							}
							break;

						case 2:
							drawCursor(false, true);
							break;

						case 4:
						case 16:
							drawCursor(false, false);
							break;

						case 8:
							if(animFrame % 2 == 0)
							{
								drawCursor(true, false);
							}
							break;
					}

					Screen.drawIconButton(canvasGraphics, Display.screenWidth - 40, Display.screenHeight > Display.screenWidth ? (Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166)) : (Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166)) - (Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? 46 : 166 : 40), 40, Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? 46 : 166 : 40);
					break;

				case 23: // '\027'
					drawDamageNumbers();
					break;

				case 27: // '\033'
					Screen.drawLabeledPanel(canvasGraphics, 0, 0, Display.screenWidth, -1, 16, -1);
					Screen.drawBevelPanel(canvasGraphics, Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? Display.screenWidth - (Display.screenHeight > Display.screenWidth ? Display.screenWidth - 40 : 62) : 0, Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : (Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 166 : 46) : Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46)), Display.screenWidth, Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46);
					Screen.drawPanel(canvasGraphics, 154, Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? Display.screenWidth - (Display.screenHeight > Display.screenWidth ? Display.screenWidth - 40 : 62) + Display.screenWidth / 2 : Display.screenWidth / 2, Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) + (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) / 2 : Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166) + (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) / 2 : Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) + (Display.screenHeight > Display.screenWidth && Display.screenHeight <= Display.screenWidth ? 166 : 46) / 2, 3);
					break;

				case 28: // '\034'
					// The clip is reset to the full screen before the black bars are drawn, so the
					// bars are not cut off by clipping left over from renderFrame.
					canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
					drawBars();
					break;

				case 33: // '!'
					for(int i = 0; i < 4; ++i)
					{
						// The info is drawn just before the sprites of the matching unit, so that
						// unit's sprites paint over it. The second argument is 1 when actionLevel
						// is at least 2, 0 when it is 1, and -1 when it is 0 or below.
						if(turnOrder[selectedSlot] == i)
						{
							drawUnitInfo(actionLevel >= 2 ? turnOrder[selectedSlot] : (actionLevel > 0 ? turnOrder[selectedSlot] : turnOrder[selectedSlot]), actionLevel >= 2 ? 1 : (actionLevel > 0 ? 0 : -1));
						}

						drawUnitSprites(i);
					}

					drawBattleLayer(true, true);
					if(calcResult[2] != 0 && animationTimer == 3)
					{
						// The white fill stops 58 pixels above the bottom, which leaves the bottom
						// strip visible.
						canvasGraphics.setColor(16777215);
						canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 0 - 58);
					}
					break;

				case 29: // '\035'
					if(defeatShown)
					{
						Screen.drawLabeledPanel(canvasGraphics, 0, 0, Display.screenWidth, -1, 9, -1);
					}
					else if(autoBattle)
					{
						Screen.drawLabeledPanel(canvasGraphics, 0, 0, Display.screenWidth, -1, 10, -1);
					}
					break;

				case 3: // '\003'
					// A label one third of the screen wide and 25 pixels high, placed just above a
					// bottom area of 166 pixels in portrait or 126 in landscape. For example, on a
					// 240 by 320 portrait screen it starts at y = 320 - 166 - 25 = 129.
					Screen.drawLabeledPanel(canvasGraphics, 0, Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 166 : 126) - 25, Display.screenWidth / 3, 25, 50, -1);
					Screen.drawIconButton(canvasGraphics, Display.screenWidth - 40, Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 166 : 126) - 40, 40, 40);
					break;

				case 4: // '\004'
					// The label shows 49 while the bag menu has focus and 108 otherwise.
					Screen.drawLabeledPanel(canvasGraphics, 0, Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 166 : 126) - 25, Display.screenWidth / 3, 25, focusedWidget == bagMenu ? 49 : 108, -1);
					Screen.drawIconButton(canvasGraphics, Display.screenWidth - 40, Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 166 : 126) - 40, 40, 40);
					break;

				case 32: // ' '
					if(turnOrder[selectedSlot] < 4)
					{
						// The status or icon is drawn only when this slot's heights entry is
						// exactly 24. Column 0 of the slot's actionData then chooses between them,
						// and any value other than 1 or 2 draws nothing.
						if(heights[turnOrder[selectedSlot]] == 24)
						{
							switch(actionData[turnOrder[selectedSlot]][0])
							{
								default:
									break;

								case 1:
									drawUnitStatus(turnOrder[selectedSlot]);
									break;

								case 2:
									drawUnitIcon();
							}
						}
					}
					else
					{
						for(int i = 0; i < activeUnits.length; ++i)
						{
							if(unitStats[activeUnits[i]][26] != 0)
							{
								drawUnitMarker(activeUnits[i]);
							}
						}
					}
					break;

				case 34: // '"'
					// Any bit from bit 7 upward in column 24 selects placement at another unit.
					// Column 31 gives that unit's unitStats row, and its columns 1 and 2 give the
					// start position.
					if((unitStats[turnOrder[selectedSlot] - 4][24] & -128) != 0)
					{
						int x = unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][1];
						int y = unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][2];
						int offset = 0;

						for(int k = 0; k < 4; ++k)
						{
							// Each map record is 15 bytes long, and bytes 3, 6, 9 and 12 are
							// compared, read unsigned, with the target's column 0. For example,
							// selectedIndex 2 and k 1 read byte 36. The first match picks the
							// sprite that sets the centring and offset.
							if(unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][0] == (Screen.mapBytes[selectedIndex * 15 + (3 + 3 * k)] & 255))
							{
								offset = measureLeft(heroes[k]);
								x += heroes[k].getWidth(0) / 2;
								y += heroes[k].getHeight(0) / 2;
								break;
							}
						}

						// Offsets under 15 add nothing to y. Larger offsets add two thirds,
						// rounded down at the division, so an offset of 20 adds 20 / 3 * 2 = 12.
						drawStatusIcon(unitStats[turnOrder[selectedSlot] - 4][22], x, y + (offset < 15 ? 0 : offset / 3 * 2), actionLevel >= 2 ? 1 : 0);
					}
					else
					{
						// Without the bit, column 31 is a slot number that positions the icon on
						// the right-hand column. In portrait x is width - 50 + 12 + 5 * slot -
						// heights[slot], so width 240 and slot 1 give 207 when heights is 0.
						// Landscape takes 68 more off x.
						int x = Display.screenWidth - ((Display.screenHeight > Display.screenWidth ? 0 : 68) + 50) + 12 + unitStats[turnOrder[selectedSlot] - 4][31] * 5 - heights[unitStats[turnOrder[selectedSlot] - 4][31]];
						int y = Display.screenHeight > Display.screenWidth ? (Display.screenHeight - 0 - 58 - 160) / 2 + (Display.screenHeight > Display.screenWidth ? 10 : -5) : (Display.screenHeight - 0 - 58 - 160) / 2 + (Display.screenHeight > Display.screenWidth ? 10 : -5) + 10 + 9;
						// On a 320 pixel high portrait screen the base y is (320 - 218) / 2 + 10 =
						// 61. Slot 1 then gives 61 + 8 + 40 = 109, minus its heightOffsets entry.
						y = y + 8 + unitStats[turnOrder[selectedSlot] - 4][31] * 40 - heightOffsets[unitStats[turnOrder[selectedSlot] - 4][31]];

						if(unitStats[turnOrder[selectedSlot] - 4][22] == 1 || unitStats[turnOrder[selectedSlot] - 4][22] == 5 || unitStats[turnOrder[selectedSlot] - 4][22] == 7)
						{
							activeMon.fixedX = x;
						}

						int icon;
						if(actionLevel >= 2)
						{
							icon = unitStats[turnOrder[selectedSlot] - 4][22];
						}
						else if(dirty)
						{
							activeMon.fixedX = -1;
							icon = 10;
						}
						else
						{
							icon = unitStats[turnOrder[selectedSlot] - 4][22];
						}

						drawStatusIcon(icon, x, y, actionLevel >= 2 ? 1 : 0);
						activeMon.fixedX = -1;
					}

					for(int i = 0; i < activeUnits.length; ++i)
					{
						if(unitStats[activeUnits[i]][26] == 1)
						{
							drawUnitMarker(activeUnits[i]);
						}
					}

					if(calcResult[2] != 0 && animationTimer == 3)
					{
						canvasGraphics.setColor(16777215);
						canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 0 - 58);
					}
					break;

				case 35: // '#'
					// The full base frame is used once the animation is done or the action's
					// column 2 is not 55; otherwise only the backdrop is drawn. Both flags turn on
					// only when seatCountdown has reached 0 or below.
					if(animDone || actionData[turnOrder[selectedSlot]][2] != 55)
					{
						renderFrame(seatCountdown <= 0, seatCountdown <= 0);
					}
					else
					{
						drawBackdrop();
					}

					drawScene();
					break;

				case 36: // '$'
					// Same choice as page 35, but keyed on column 9 of the actor's unitStats row
					// being 71, and the frame is drawn with the first flag off.
					if(animDone || unitStats[turnOrder[selectedSlot] - 4][9] != 71)
					{
						renderFrame(false, true);
					}
					else
					{
						drawBackdrop();
					}

					drawScene2();
					break;

				case 38: // '&'
				case 39: // '\''
					// All units are drawn in one pass and all markers in a second pass, so no unit
					// is drawn over another unit's marker.
					if(turnOrder[selectedSlot] < 4)
					{
						for(int i = 0; i < activeUnits.length; ++i)
						{
							if(unitStats[activeUnits[i]][26] == 1)
							{
								drawUnit(activeUnits[i]);
							}
						}

						for(int i = 0; i < activeUnits.length; ++i)
						{
							if(unitStats[activeUnits[i]][26] == 1)
							{
								drawUnitMarker(activeUnits[i]);
							}
						}
					}
					else
					{
						for(int i = 0; i < activeUnits.length; ++i)
						{
							if(unitStats[activeUnits[i]][26] == 1)
							{
								// For actors from 4 upward, units whose column 30 is 3 are drawn
								// only as an outline and get no marker.
								if(unitStats[activeUnits[i]][30] == 3)
								{
									drawUnitOutline(activeUnits[i]);
								}
								else
								{
									drawUnit(activeUnits[i]);
								}
							}
						}

						for(int i = 0; i < activeUnits.length; ++i)
						{
							if(unitStats[activeUnits[i]][26] == 1 && unitStats[activeUnits[i]][30] != 3)
							{
								drawUnitMarker(activeUnits[i]);
							}
						}
					}
					break;

				case 1: // '\001'
					// When an action is queued past activeSlot only the icon button is drawn.
					// Otherwise control falls through into page 2 and may draw the bevel panel
					// instead.
					if(activeIndex > activeSlot)
					{
						Screen.drawIconButton(canvasGraphics, Display.screenWidth - 40, Display.screenHeight > Display.screenWidth ? (Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166)) : (Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166)) - (Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? 46 : 166 : 40), 40, Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? 46 : 166 : 40);
						break;
					}

				case 2: // '\002'
					// The bevel is drawn only in portrait and only once actionMenu reports ready.
					if(Display.screenWidth < Display.screenHeight && actionMenu.ready)
					{
						Screen.drawBevelPanel(canvasGraphics, Display.screenWidth - 40, Display.screenHeight > Display.screenWidth ? (Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166)) : (Display.screenHeight > Display.screenWidth ? Display.screenHeight - 0 - 58 - (Display.screenHeight > Display.screenWidth ? 46 : 166) : Display.screenHeight - 0 - (Display.screenHeight > Display.screenWidth ? 46 : 166)) - (Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? 46 : 166 : 40), 40, Display.screenHeight > Display.screenWidth ? Display.screenHeight > Display.screenWidth ? 46 : 166 : 40);
					}
			}

			// The clip is reset again so the widgets drawn next are not limited by any clip set by
			// the overlays.
			canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			drawWidgets(canvasGraphics);
			// Page 5 never shows the top label, and a cursorId of -1 turns it off on every other
			// page.
			if(super.currentPage != 5 && this.cursorId != -1)
			{
				Screen.drawLabeledPanel(canvasGraphics, 0, 0, Display.screenWidth, -1, this.cursorId, 658100);
			}

		}
	}

	private static void drawBars()
	{
		canvasGraphics.setColor(0);
		// barHeight sets the thickness of each bar, one at the top and one at the bottom of the
		// screen; a value of 0 draws nothing.
		canvasGraphics.fillRect(0, 0, Display.screenWidth, barHeight);
		canvasGraphics.fillRect(0, Display.screenHeight - barHeight, Display.screenWidth, barHeight);
	}

	private static void drawUnitStatus(int slot)
	{
		// The label id is 573 plus twice the action's column 2, and values above 32 use style 14
		// instead of 13. The action is read through turnOrder[selectedSlot], and page 32 passes
		// that same value as slot, so label and position refer to one actor.
		Screen.drawLabeledButton(canvasGraphics, 0, 0, Display.screenWidth, -1, 573 + 2 * actionData[turnOrder[selectedSlot]][2], actionData[turnOrder[selectedSlot]][2] > 32 ? 14 : 13);

		int x = Display.screenWidth - ((Display.screenHeight > Display.screenWidth ? 0 : 68) + 50) + 12 + slot * 5 - heights[slot];
		int y = Display.screenHeight > Display.screenWidth ? (Display.screenHeight - 0 - 58 - 160) / 2 + (Display.screenHeight > Display.screenWidth ? 10 : -5) : (Display.screenHeight - 0 - 58 - 160) / 2 + (Display.screenHeight > Display.screenWidth ? 10 : -5) + 10 + 9;
		// This adds 27 to the shared slot base y, where page 34 adds 8, so this icon sits lower in
		// the slot.
		y = y + 24 + 3 + slot * 40 - heightOffsets[slot];

		if(actionData[turnOrder[selectedSlot]][2] > 32)
		{
			// Row 0 frames are drawn only for indexes 0 to 7 and row 1 frames only for 0 to 8.
			// Larger values of selectedSlot2 draw nothing but the label.
			if(selectedSlot2 >= 8)
			{
				return;
			}

			defender.draw(canvasGraphics, 0, selectedSlot2, x, y);
		}
		else
		{
			if(selectedSlot2 >= 9)
			{
				return;
			}

			defender.draw(canvasGraphics, 1, selectedSlot2, x, y);
		}

	}

	private static void drawUnitIcon()
	{
		// The label id is 344 plus twice the action's column 2. Its style comes from column 2 of
		// the labelLines row picked by that same value, cast to a byte.
		Screen.drawLabeledButton(canvasGraphics, 0, 0, Display.screenWidth, -1, 344 + 2 * actionData[turnOrder[selectedSlot]][2], (byte)Screen.labelLines[actionData[turnOrder[selectedSlot]][2]][2]);
	}
}

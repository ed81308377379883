import javax.microedition.lcdui.Graphics;

public final class BattleMenu extends Game
{

	/**
	 * slotPositions: Slot 0 stands alone on the left and slots 1 to 3 form a column at x 110, 25 pixels apart.
	 */

	private void paintScreen(Graphics g, int state)
	{
		// A full repaint runs once and then clears the flag. In area 0, states 3 and 5 get only
		// the black fill here.
		if (Game.dirty)
		{
			g.setColor(0);
			// 16777215 is 0xFFFFFF, white, which later text drawing uses.
			g.fillRect(0, 0, 320, 220);
			g.setColor(16777215);
			
			if (charSpeed == 0)
			{
				switch (state)
				{
					case 3:
					case 5:
						break;
						
					case 7:
						drawBattle(g);
						break;
						
					default:
						drawIdleScreen(g);
						break;
				}
			}
			else
			{
				drawActiveScreen(g);
			}
			
			Game.dirty = false;
		}
		
		// letterboxSize runs 0 to 99 and advances once per paint, so the even-frame cursor shows on
		// every other paint.
		letterboxSize++;
		
		if (letterboxSize >= 100)
		{
			letterboxSize = 0;
		}
		
		switch (state)
		{
			case 0:
				
				return;
				
			case 1:
				
				// redrawAll is static and consumed here, so the idle screen is redrawn in full only
				// once per request.
				if (charSpeed == 0 && redrawAll)
				{
					g.setColor(0);
					g.fillRect(0, 0, 320, 220);
					g.setColor(16777215);
					drawIdleScreen(g);
					redrawAll = false;
				}
				
				if (charSpeed != 0)
				{
					g.setColor(0);
					// This black rectangle spans x 59 to 144 and y 41 to 115, erasing the old
					// frames of all four slots before they are drawn again.
					g.fillRect(59, 41, 86, 75);
					
					for (int i = 0; i < 4; ++i)
					{
						entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
					}
					
					// blinking cursor next to the selected slot
					if (letterboxSize % 2 == 0)
					{
						// This path reads playerFrames without a null check, so it must be
						// filled before state 1 is painted in a non-zero area. It maps the
						// selected entry to one of the four slots.
						cursorSprite.draw(g, 0, slotPositions[playerFrames[selectedIndex]][0] - 16, slotPositions[playerFrames[selectedIndex]][1] + 5);
					}
				}
				
				hintPanel.paint(g);
				
				if (charSpeed == 0)
				{
					drawFrame(g, 0, 0, 320, 21);
					drawRect(g, 60 + bannerX, 5, 10, 6);
					return;
				}
				
				drawFrame(g, 0, 0, 320, 21);
				DataReader.drawBanner(g, 60 + bannerX, 5, 0, 310, 21, 6);
				return;
				
			case 2:
				
				hintPanel.paint(g);
				drawFrame(g, 0, 0, 320, 21);
				drawRect(g, 60 + bannerX, 5, 10, 6);
				return;
				
			case 4:
				
				drawBattle(g);
				drawOverlay(g);
				return;
				
			case 6:
			case 20:
				
				drawBattle(g);
				drawOverlay(g);
				return;
				
			case 7:
				
				if (redrawAll)
				{
					drawBattle(g);
					redrawAll = false;
				}
				
				fillFrame(g, 0, 0, 240, Game.battleHeight);
				// The text is string 85, the stage number counted from 1, a line break, then
				// string 92.
				DataReader.drawWrapped(g, DataReader.toBytes(new StringBuffer().append(getString(85)).append(" ").append(1 + rowIndex).append("\n").append(getString(92)).toString()), 0, 0, 240, Game.battleHeight, 3);
				drawFrame(g, 240, 24, 80, Game.battleHeight - 24);
				return;
				
			case 8:
			case 9:
				
				g.setColor(0);
				g.setClip(0, 0, 320, 220);
				g.fillRect(0, 0, 320, 220);
				renderMap(g);
				drawPlayerSprite(g);
				drawCursorSprite(g);
				paintPlayer(g);
				
				// border around the view, boxHeight * 4 pixels wide
				g.fillRect(0, 0, 320, boxHeight << 2);
				// With boxHeight 5 each band is 20 pixels, and the side bands run from y 20 for
				// 220 - 40 = 180 pixels.
				g.fillRect(0, 220 - (boxHeight << 2), 320, boxHeight << 2);
				g.fillRect(0, boxHeight << 2, boxHeight << 2, 220 - (boxHeight << 3));
				g.fillRect(320 - (boxHeight << 2), boxHeight << 2, boxHeight << 2, 220 - (boxHeight << 3));
				
				// While an action is pending only the status sprite is drawn, and the header text
				// is skipped.
				if (isActionPending())
				{
					drawStatusSprite(g);
					g.setColor(rgb(255, 255, 255));
					return;
				}
				
				// The clip starts inside the border bands, so the header panel drawn at 0,0 is cut
				// where the border covers it.
				g.setClip(boxHeight << 2, boxHeight << 2, 320 - (boxHeight << 3), 220 - (boxHeight << 2));
				drawFrame(g, 0, 0, 320, 21);
				drawRect(g, 60 + bannerX, 5, 10, 6);
				// The full clip is restored so the next paint is not limited to the inner area.
				g.setClip(0, 0, 320, 220);
				return;
				
			case 10:
				
				if (charSpeed == 1 && redrawAll)
				{
					g.setColor(0);
					g.fillRect(0, 0, 320, 220);
					g.setColor(16777215);
					drawActiveScreen(g);
					redrawAll = false;
				}
				
				drawStatusBox(g);
				g.setColor(0);
				g.fillRect(59, 41, 86, 75);
				
				for (int i = 0; i < 4; ++i)
				{
					entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
				}
				
				if (playerFrames != null)
				{
					cursorSprite.draw(g, 0, slotPositions[playerFrames[selectedIndex]][0] - 12, slotPositions[playerFrames[selectedIndex]][1] + 5);
				}
				
				drawFrame(g, 0, 0, 320, 21);
				DataReader.drawBanner(g, 60 + bannerX, 5, 0, 310, 21, 6);
				return;
				
			case 11:
				
				g.setColor(0);
				g.fillRect(0, 0, 320, 220);
				
				int slot = playerFrames[selectedIndex];
				// The sprite is centred on the 320-pixel width; a frame 40 wide gives x = 140.
				int centerX = (320 - entities[saveData.members[slot].spriteIndex].frameWidth(memberIcons[slot])) / 2;
				
				entities[saveData.members[slot].spriteIndex].drawSprite(g, memberIcons[slot], letterboxSize, centerX, 55, true);
				minigame.drawSprite(g, 1, PartyScreen.animTick, 160, 79);
				
				break;
				
			default:
				
				break;
		}
	}
	
	private void buildMenuItems()
	{
		byte[][] menuListItems;
		
		// Areas 0 to 2 and 5 list three entries and areas 3 and 4 drop text 97. Selection and
		// scroll are reset so a shorter list cannot keep an out-of-range selection.
		if (charSpeed <= 2 || charSpeed == 5)
		{
			menuListItems = new byte[3][];
			menuListItems[0] = DataReader.loadString(96);
			menuListItems[1] = DataReader.loadString(97);
			menuListItems[2] = DataReader.loadString(91);
		}
		else
		{
			menuListItems = new byte[2][];
			menuListItems[0] = DataReader.loadString(96);
			menuListItems[1] = DataReader.loadString(91);
		}
		
		updateHintPanel();
		hintPanel.cellImages = menuListItems;
		hintPanel.selected = 0;
		hintPanel.visibleRows = 0;
		hintPanel.layoutCells(true);
	}
	
	private void drawIdleScreen(Graphics g)
	{
		if (isActionPending())
		{
			// Anchor 20 is TOP | LEFT, so the image's top-left corner sits at the origin.
			g.drawImage(DataReader.screenImage, 0, 0, 20);
			g.setClip(0, 0, 320, 220);
			drawStatusSprite(g);
			g.setColor(rgb(255, 255, 255));
		}
		else
		{
			drawFrame(g, 0, 150, 10, 150);
			drawFrame(g, 0, 116, 241, 57);
			drawRect(g, 93, 40, 30, 3);
			drawStatusBox(g);
			drawFrame(g, 0, 172, 320, 32);
			drawFrame(g, 240, 71, 80, 102);
			drawRect(g, 94, 5, 182, 6);
			drawText(g, new StringBuffer().append(cellTable[delayFrames][charSpeed]).append(" ").append(getString(44)).toString(), 236, 126, 10);
			
			drawColumnGraphic(g, 1, 250, 150, 100);
			
			for (int i = 0; i < 4; ++i)
			{
				entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
			}
		
			mainFont.draw(g, charSpeed + 6, 10, 51);
			g.setColor(rgb(255, 255, 255));
		}
	}
	
	private void drawActiveScreen(Graphics g)
	{
		drawFrame(g, 0, 0, 320, 21);
		DataReader.drawBanner(g, 60 + bannerX, 5, 0, 310, 21, 6);
		
		drawFrame(g, 0, 150, 10, 150);
		drawRect(g, 95, 40, 30, 3);
		drawStatusBox(g);
		drawFrame(g, 0, 172, 320, 32);
		drawFrame(g, 0, 116, 241, 57);
		drawFrame(g, 240, 71, 80, 102);
		drawText(g, new StringBuffer().append(cellTable[delayFrames][charSpeed]).append(" ").append(getString(44)).toString(), 236, 137, 10);
	
		mainFont.draw(g, charSpeed + 6, 10, 51);
		
		for (int i = 0; i < 4; ++i)
		{
			entities[saveData.members[i].spriteIndex].drawSprite(g, memberIcons[i], letterboxSize, slotPositions[i][0], slotPositions[i][1], true);
		}
	}
	
	private void drawColumnGraphic(Graphics g, int mode, int rVal, int gVal, int bVal)
	{
		// Modes 0 and 1 draw the column and its base, mode 0 adds the dark notches and mode 3
		// draws the striped column. Mode 2 or any value above 3 draws nothing.
		if (mode < 2)
		{
			for (int i = 0; i < 16; ++i)
			{
				// Each pattern value scales the channels after integer division. With 250, 150,
				// 100 a value of 9 gives 9*25, 9*15, 9*10 = 225, 135, 90.
				g.setColor(rgb(codeSequence[i] * (rVal / 10), codeSequence[i] * (gVal / 10), codeSequence[i] * (bVal / 10)));
				g.drawLine(i + 43, 49, i + 43, 104);
				// The lower lip uses value - 1 and a divisor of 15, so a pattern value of 1 draws
				// black and 9 gives 8*16 = 128 red for rVal 250.
				g.setColor(rgb((codeSequence[i] - 1) * (rVal / 15), (codeSequence[i] - 1) * (gVal / 15), (codeSequence[i] - 1) * (bVal / 15)));
				g.drawLine(i + 43, 104, i + 43, 106);
			}
		}
		
		if (mode == 0)
		{
			
			g.setColor(rgb(0, 0, 0));
			
			for (int i = 0; i < 7; ++i)
			{
				g.setColor(rgb(0, 0, 0));
				
				// Rows are 8 pixels apart, so seven rows put the notches at y 51 to 99 and 55 to
				// 103, inside the column's 49 to 104 span.
				g.drawLine(43, 51 + (i << 3), 46, 51 + (i << 3));
				g.drawLine(47, 55 + (i << 3), 50, 55 + (i << 3));
				g.drawLine(51, 51 + (i << 3), 54, 51 + (i << 3));
				g.drawLine(55, 55 + (i << 3), 58, 55 + (i << 3));
			}
		}
		
		if (mode < 2)
		{
			g.setColor(rgb(7 * (rVal / 10), 7 * (gVal / 10), 7 * (bVal / 10)));
			g.drawRect(44, 108, 13, 4);
			g.setColor(rgb(4 * (rVal / 10), 4 * (gVal / 10), 4 * (bVal / 10)));
			g.drawRect(45, 109, 11, 2);
			
			g.setColor(rgb(8 * (rVal / 10), 8 * (gVal / 10), 8 * (bVal / 10)));
			g.drawLine(46, 110, 55, 110);
			
			g.setColor(rgb(5 * (rVal / 10), 5 * (gVal / 10), 5 * (bVal / 10)));
			g.drawLine(44, 108, 57, 108);
			g.fillRect(45, 110, 1, 1);
			g.fillRect(56, 110, 1, 1);
			g.fillRect(44, 112, 1, 1);
			g.fillRect(57, 112, 1, 1);
			
			g.setColor(rgb(3 * (rVal / 15), 3 * (gVal / 15), 3 * (bVal / 15)));
			g.drawLine(43, 107, 58, 107);
			g.drawLine(44, 113, 57, 113);
			g.drawLine(43, 109, 43, 111);
			g.drawLine(58, 109, 58, 111);
			
		}
		
		if (mode == 3)
		{
			g.setColor(rgb(250, 100, 75));
			g.fillRect(43, 49, 17, 55);
			g.setColor (rgb(220, 220, 75));
		
			for (int i = 0; i < 27; ++i)
			{
				// The i % 2 term shifts every other stripe one pixel right. 27 rows two pixels
				// apart cover y 49 to 105.
				g.drawLine(44 + i % 2, 49 + (i << 1), 44 + i % 2, 49 + (i << 1) + 2);
				g.drawLine(49 + i % 2, 49 + (i << 1), 49 + i % 2, 49 + (i << 1) + 2);
				g.drawLine(52 + i % 2, 49 + (i << 1), 52 + i % 2, 49 + (i << 1) + 2);
				g.drawLine(58 + i % 2, 49 + (i << 1), 58 + i % 2, 49 + (i << 1) + 2);
			}
			
			g.setColor (rgb(175, 175, 35));
			g.drawLine(43, 104, 59, 104);
			
			for (int i = 0; i < 9; ++i)
			{
				g.setColor(rgb(175, 175, 35));
				g.drawLine(43 + (i << 1), 106, 43 + (i << 1), 111);
				
				// The last short line would fall at x 60, one past the 43 to 59 fill, so it is
				// skipped for i = 8.
				if (i < 8)
				{
					g.drawLine(43 + (i << 1) + 1, 106, 43 + (i << 1) + 1, 107);
				}
				g.setColor (rgb(200, 100, 75));
				g.drawLine(43 + (i << 1), 106, 43 + (i << 1), 107);
			}
		}
	}
	
	private void drawSidePanels(Graphics g)
	{
		switch (charSpeed)
		{
			case 3:
			case 4:
			
				drawFrame(g, 0, 116, 241, 57);
				drawFrame(g, 240, 71, 80, 102);
				
				break;
			
			default:
			
				if (scriptStep == 3 || scriptStep == 5)
				{
					drawFrame(g, 0, 116, 241, 57);
					drawFrame(g, 240, 82, 80, 91);
				}
				else
				{
					drawFrame(g, 0, 116, 241, 57);
					drawFrame(g, 240, 82, 80, 91);
				}	
		}
	}
	
	private void drawComparisonMarks(Graphics g, int actionId)
	{
		int[] hitEvasionRate = new int[2];
		
		// Ids 8 to 47 index shortRows at actionId - 7, giving rows 1 to 40. Every other id goes
		// to flagTable at actionId - 48, so an id of 7 or less gives a negative index and
		// throws.
		if (actionId > 7 && actionId < 48)
		{
			for (int i = 0; i < 4; ++i)
			{
				if ((shortRows[actionId - 7][2] & saveData.members[i].equipMask()) != 0)
				{
					hitEvasionRate[0] = getDefenseValue(i, (byte)(actionId - 7));
					hitEvasionRate[1] = getAttackPower(i, (byte)(actionId - 7));
					
					if (hitEvasionRate[0] < getSpeed(i))
					{
						arrowSprite.draw(g, 25, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
					}
					else if (hitEvasionRate[0] > getSpeed(i))
					{
						arrowSprite.draw(g, 24, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
					}
					else
					{
						drawText(g, "=", slotPositions[i][0] - 8, slotPositions[i][1] + 12, 6);
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < 4; ++i)
			{
				if ((flagTable[actionId - 48][0] & saveData.members[i].equipMask()) != 0)
				{
					if (actionId >= 49 && actionId <= 64)
					{
						hitEvasionRate[0] = calcBonus(i, 3, (byte)(actionId - 48));
						hitEvasionRate[1] = calcStat(i, 3, (byte)(actionId - 48));
					}
					else if (actionId >= 65 && actionId <= 73)
					{
						hitEvasionRate[0] = calcBonus(i, 1, (byte)(actionId - 48));
						hitEvasionRate[1] = calcStat(i, 1, (byte)(actionId - 48));
					}
					else if (actionId >= 74 && actionId <= 80)
					{
						hitEvasionRate[0] = calcBonus(i, 2, (byte)(actionId - 48));
						hitEvasionRate[1] = calcStat(i, 2, (byte)(actionId - 48));
					}
					else if (actionId >= 81 && actionId <= 88)
					{
						hitEvasionRate[0] = calcBonus(i, 4, (byte)(actionId - 48));
						hitEvasionRate[1] = calcStat(i, 4, (byte)(actionId - 48));
					}
					
					// Ids of 48 or above 88 match no range above and compare with a rate of 0,
					// since the array is fresh on every call.
					if (hitEvasionRate[0] < getDefense(i))
					{
						arrowSprite.draw(g, 25, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
					}
					else
					{
						if (hitEvasionRate[0] > getDefense(i))
						{
							arrowSprite.draw(g, 24, slotPositions[i][0] - 8, slotPositions[i][1] + 12, 0, false);
						}
						else
						{
							drawText(g, "=", slotPositions[i][0] - 8, slotPositions[i][1] + 12, 6);
						}
					}
				}
			}
		}
		
		g.setColor(rgb(255, 255, 255));
	}
	
	private void drawBetInfo(Graphics g, boolean flag, int i)
	{
		fillFrame(g, 0, 116, 241, 57);
		// Item names use text id 346 + 2 * item id, the same spacing as the shop and inventory
		// lists below.
		drawRect(g, 346 + (i << 1), 5, 126, 6);
		drawText(g, new StringBuffer().append("").append(destX).toString(), 236, 126, 10);
		
		if (flag)
		{
			drawText(g, new StringBuffer().append(destX * charNames[i][0]).append(" ").append(getString(44)).toString(), 236, 148, 10);
		}
		else
		{
			// Without the flag the unit price is halved before the multiply; a price of 15 pays 7
			// per unit, so a bet of 3 gives 21.
			drawText(g, new StringBuffer().append(destX * (charNames[i][0] / 2)).append(" ").append(getString(44)).toString(), 236, 148, 10);
		}
	}
	
	private void initPanels()
	{
		hintPanel = new Menu();
		hintPanel.columnCount = 1;
		hintPanel.ready = true;
		
		if (charSpeed == 1)
		{
			hintPanel.setContent(240, 40, 80, 32, true, null, null);
		}
		else
		{
			hintPanel.setContent(240, 40, 80, 43, true, null, null);
		}
		
		audioHandler = new Menu();
		audioHandler.columnCount = 1;
		audioHandler.circular = true;
		audioHandler.rowHeight = 11;
		
		bottomPanel = new Menu();
		bottomPanel.setContent(0, 116, 320, 57, true, null, null);
		bottomPanel.ready = false;
		bottomPanel.columnCount = 2;
		bottomPanel.rowHeight = 11;
	}
	
	/**
	 * The flag picks the inventory panel over the shop list. Both panels are static and are
	 * replaced on each initPanels call.
	 */
	private static void paintPanels(Graphics g, boolean flag)
	{
		hintPanel.paint(g);
		
		if (flag)
		{
			bottomPanel.paint(g);
		}
		else
		{
			audioHandler.paint(g);
		}
	}
	
	private void updateMenuState()
	{
		// States 0, 1 and 6 always get keys 149 and 91. The other states get -2 for both keys when
		// delayTicks is 1.
		if (scriptStep == 1 || scriptStep == 6 || scriptStep == 0)
		{
			setHudBadges(149, 91);
		}
		else if (delayTicks == 1)
		{
			setHudBadges(-2, -2);
		}
		else
		{
			setHudBadges(149, 150);
		}
		
		switch (scriptStep)
		{
			case 0:
				
				break;
				
			case 1:
				
				hintPanel.highlighted = -1;
				hintPanel.focusable = true;
				
				audioHandler.setContent(0, 116, 241, 57, true, null, null);
				bottomPanel.ready = false;
				bottomPanel.selected = 0;
				audioHandler.selected = 0;
				
				break;
				
			case 2:
				
				audioHandler.ready = true;
				hintPanel.focusable = false;
				hintPanel.highlighted = hintPanel.selected;
				
				byte props1[][], props2[][];
				// Index 5 of a shop row holds the entry count and indices 0 to count-1 hold item
				// ids, so a row can list at most five items before the loop would read the count
				// as an id.
				props2 = new byte[Game.mapLayers[charSpeed][delayFrames][5]][];
				props1 = new byte[props2.length][];
				
				for (int i = 0; i < props2.length; ++i)
				{
					props2[i] = DataReader.loadString(346 + 2 * Game.mapLayers[charSpeed][delayFrames][i]);
					props1[i] = DataReader.toBytes(String.valueOf((int)Game.charNames[Game.mapLayers[charSpeed][delayFrames][i]][0]));
				}
				
				audioHandler.secondaryImages = props1;
				audioHandler.visibleRows = 0;
				audioHandler.setBounds(0, 116, 241, 57);
				audioHandler.circular = true;
				audioHandler.cellImages = props2;
				audioHandler.layoutCells(false);
				
				if (audioHandler.visibleRows < audioHandler.getRowCount())
				{
					audioHandler.centerContent(true, false);
				}
				
				audioHandler.focusable = true;
				
				break;
				
			case 3:
				
				audioHandler.ready = false;
				break;
				
			case 4:
				
				bottomPanel.ready = true;
				byte[][] props3, props4;
				// Each inventory row is item id, quantity. A quantity of 0 gives empty strings, so
				// row positions stay matched to inventory indices.
				int[] formationState = new int[(props3 = new byte[Game.saveData.items.length][]).length];
				props4 = new byte[formationState.length][];
				
				for (int i = 0; i < formationState.length; ++i)
				{
					formationState[i] = -1;
					
					if (Game.saveData.items[i][1] != 0)
					{
						char classId;
						
						// An item whose column 2 holds 255 keeps the icon at -1, the same as an
						// empty row.
						if ((classId = Game.charNames[Game.saveData.items[i][0]][2]) != 255)
						{
							formationState[i] = (int)classId;
						}
						
						props3[i] = DataReader.loadString(346 + 2 * Game.saveData.items[i][0]);
						props4[i] = DataReader.toBytes(String.valueOf(Game.saveData.items[i][1]));
					}
					else
					{
						props3[i] = DataReader.toBytes("");
						props4[i] = DataReader.toBytes("");
					}
				}
				
				bottomPanel.cellImages = props3;
				bottomPanel.secondaryImages = props4;
				bottomPanel.icons = formationState;
				bottomPanel.visibleRows = 0;
				audioHandler.setContent(0, 116, 241, 57, true, null, null);
				bottomPanel.layoutCells(false);
				
				if (bottomPanel.visibleRows < bottomPanel.getRowCount())
				{
					bottomPanel.centerContent(true, false);
				}
				
				hintPanel.focusable = false;
				hintPanel.highlighted = hintPanel.selected;
				bottomPanel.focusable = true;
				
				break;
				
			case 5:
				
				bottomPanel.ready = false;
				break;
				
			case 6:
				
				hintPanel.highlighted = -1;
				hintPanel.focusable = true;
				
				audioHandler.setContent(0, 116, 241, 57, true, null, null);
				bottomPanel.ready = false;
				
				break;
				
			case 7:
				
				hintPanel.focusable = false;
				hintPanel.highlighted = hintPanel.selected;
				audioHandler.focusable = true;
				audioHandler.highlighted = -1;
				
				byte props5[][], props6[][];
				short itemQuantity;
				
				props5 = new byte[itemQuantity = Game.mapLayers[charSpeed][delayFrames][5]][];
				props6 = new byte[itemQuantity][];
				
				for (int i = 0; i < itemQuantity; ++i)
				{
					props5[i] = DataReader.loadString(575 + 2 * Game.mapLayers[charSpeed][delayFrames][i]);
					// The level shown is (id - 1) % 32 / 4 + 1, so it runs from 1 to 8; id 37
					// gives 36 % 32 = 4, 4 / 4 = 1, level 2.
					props6[i] = DataReader.toBytes(new StringBuffer().append(getString(41)).append((Game.mapLayers[charSpeed][delayFrames][i] - 1) % 32 / 4 + 1).append("   ").append(Integer.toString(Game.charRows[Game.mapLayers[charSpeed][delayFrames][i]][10])).toString());
				}
				
				audioHandler.cellImages = props5;
				audioHandler.secondaryImages = props6;
				audioHandler.visibleRows = 0;
				
				audioHandler.setBounds(0, 116, 241, 57);
				
				audioHandler.circular = true;
				audioHandler.cellImages = props5;
				audioHandler.layoutCells(false);
				
				if (audioHandler.visibleRows < audioHandler.getRowCount())
				{
					audioHandler.centerContent(true, false);
				}
				
				break;
				
			case 8:
				
				audioHandler.focusable = false;
				audioHandler.highlighted = audioHandler.selected;
				
				break;
		}
		
	}
	
	private void drawStatusBox(Graphics g)
	{
		if (sceneMode == 9 && charSpeed == 1)
		{
			drawFrame(g, 240, 10, 120, 40);
			drawText(g, new StringBuffer().append(saveData.gold).append(" ").append(getString(44)).toString(), 315, 30, 10);
		}
		else
		{
			drawFrame(g, 240, 10, 120, 40);
			drawText(g, new StringBuffer().append(saveData.gold).append(" ").append(getString(44)).toString(), 315, 30, 10);
		}
	}
	
	private void drawBottomBar(Graphics g, int faceIndex)
	{
		if (charSpeed == 3 || charSpeed == 4)
		{
			drawBevelBox(g, 0, 172, 320, 32, 658100);
		}
		else
		{
			drawBevelBox(g, 0, 172, 320, 32, 658100);
		}
	
		switch (charSpeed)
		{
			case 3:
			
			case 4:
				
				drawRect(g, 0, 172, 320, 32, 658100);
				DataReader.drawBanner(g, faceIndex, 5, 172, 310, 32, 6);
				
				break;
			
			case 0:
			
			case 1:
			
			case 2:
			
			case 5:
				
				drawRect(g, 0, 172, 320, 32, 658100);
				DataReader.drawBanner(g, faceIndex, 5, 172, 310, 32, 6);
				break;
		}
	}
}

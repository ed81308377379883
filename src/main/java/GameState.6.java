/**
 * Runs the battle command menus for one party member at a time: it lays out the party, action,
 * move and item menus, fills them from the member at activeIndex, and on each update turns the
 * focused menu's choice into a command in actionData. updateState dispatches on the current page.
 * Page 1 picks an action through selectAction, pages 3 and 4 pick a move or an item, and page 5
 * picks a target according to cursorY3 before selectSlot moves on to page 2. Every transition is
 * requested by writing pendingPage rather than switching pages directly. An item taken from the
 * bag has its count lowered as soon as it is chosen, and it is kept in pendingItem so that each
 * path that backs out can put it back.
 */
public final class GameState extends Screen
{

	/**
	 * One row per party member: [0] is the last action index chosen and [1] is the last sub-choice
	 * inside it; selectAction resets [1] to 0 when the action changes.
	 */
	private static int lastChoice[][] = new int[ 4 ][ 2 ];
	/**
	 * Indexed by party member: [0] is the command kind (0 to 3, as written by selectAction and
	 * updateState), [1] the target and [2] the move or item id.
	 */
	public static int[][] actionData;
	/**
	 * Per member, the id of an item already taken out of the bag but not yet committed; 0 means
	 * none, so nothing needs to be given back.
	 */
	private int[] pendingItem;
	/**
	 * Equipped item ids of the active member in weapon, armor, shield, helmet, accessory order,
	 * shifted into inventory id space (weapon +7, the rest +48); 0 marks an empty slot.
	 */
	private int[] itemSlots = new int[ 5 ];

	public static short[][] enemyTemplates;
	public static byte[][] backgrounds;
	public static int activeIndex = 0;

	private static void fillPartyMenu()
	{
		for ( int i = 0; i < 4; i++ )
		{
			// Background 3 marks a fallen member and 1 marks one at or below a tenth of max HP,
			// using integer division; for example, maxHp 95 gives a threshold of 9.
			menuList.cellBackgrounds[ i ] = ( Screen.party.members[ i ].hp == 0 ? 3 : Screen.party.members[ i ].hp <= Screen.party.members[ i ].maxHp / 10 ? 1 : 0 );
			menuList.cellImages[ i ] = Screen.party.members[ i ].portrait;
			menuList.secondaryImages[ i ] = MainCanvas.createText( Screen.party.members[ i ].hp + "/" + Screen.party.members[ i ].maxHp );
		}

		menuList.layout();
		menuList.contentLeft = 3;
	}

	private void fillMoveMenu()
	{
		// Eight skill rows of three moves give 24 cells; cell counts 0..23 across rows, so
		// updateState recovers row and column with p / 3 and p % 3.
		for ( int i = 0, cell = 0; i < 8; i++ )
		{
			infoPane.rowHeaders[ i ] = MainCanvas.createText( "L" + ( i + 1 ) + " " + Screen.party.members[ activeIndex ].skillLevels[ i ] + "/" + Screen.party.members[ activeIndex ].skillMaxLevels[ i ] );

			for ( int slot = 0; slot < 3; slot++, cell++ )
			{
				byte moveId = Screen.party.members[ activeIndex ].moveIds[ i ][ slot ];
				// Greyed out under the same test updateState applies on confirm (move flag, status
				// bit 0x40, zero skill level), so both places must change together.
				infoPane.cellBackgrounds[ cell ] = ( Screen.textLines[ moveId ][ 0 ] != 1 && ( Screen.party.members[ activeIndex ].statusFlags & 0x40 ) == 0 && Screen.party.members[ activeIndex ].skillLevels[ i ] != 0 ? 0 : 1 );
				// Move names sit at 573 + 2 * id, and updateState shows the text at 574 + 2 * id
				// as cursorId for the highlighted move.
				infoPane.cellImages[ cell ] = MainCanvas.loadTextById( 573 + 2 * moveId );
				// Icon 13 for ids 1 to 32, 14 for 33 and above, and none for id 0.
				infoPane.icons[ cell ] = ( moveId < 1 || moveId >= 33 ? moveId >= 33 ? 14 : -1 : 13 );
			}

		}

		infoPane.visibleRows = 0;
		infoPane.layout();
		cursorId = -1;
	}

	private void fillItemMenus()
	{
		for ( int i = 0; i < 86; i++ )
		{
			if ( Screen.party.inventory[ i ][ 0 ] != 0 )
			{
				// Greyed out when the count is 0 or the id is 4, 5 or 6, which are the same cases
				// page 4 rejects on confirm.
				bagMenu.cellBackgrounds[ i ] = ( Screen.party.inventory[ i ][ 1 ] == 0 || Screen.party.inventory[ i ][ 0 ] == 4 || Screen.party.inventory[ i ][ 0 ] == 5 || Screen.party.inventory[ i ][ 0 ] == 6 ? 1 : 0 );
				bagMenu.icons[ i ] = Screen.labelLines[ Screen.party.inventory[ i ][ 0 ] ][ 2 ];

				// A label value of 255 means the item has no icon.
				if ( bagMenu.icons[ i ] == 255 )
				{
					bagMenu.icons[ i ] = -1;
				}

				bagMenu.cellImages[ i ] = MainCanvas.loadTextById( 344 + 2 * Screen.party.inventory[ i ][ 0 ] );
				bagMenu.secondaryImages[ i ] = MainCanvas.createText( "" + Screen.party.inventory[ i ][ 1 ] );
			}
			else
			{
				bagMenu.icons[ i ] = -1;
				bagMenu.cellImages[ i ] = MainCanvas.createText("");
				bagMenu.secondaryImages[ i ] = MainCanvas.createText("");
			}
		}

		bagMenu.visibleRows = 0;
		bagMenu.layout();
		// Non-circular, so scrolling off the end raises the overflow flags that page 4 uses to
		// pass focus between the bag and the equipped list.
		bagMenu.circular = false;

		// The equipped list is the second menu on the item page; empty slots get blank text and no
		// icon.
		for ( int j = 0; j < itemSlots.length; j++ )
		{
			if ( itemSlots[ j ] == 0 )
			{
				downCursor.cellImages[ j ] =  MainCanvas.createText("");
				downCursor.icons[ j ] = -1;
			}
			else
			{
				downCursor.cellImages[ j ] = MainCanvas.loadTextById( 344 + 2 * itemSlots[ j ] );
				downCursor.icons[ j ] = Screen.labelLines[ itemSlots[ j ] ][ 2 ];
			}
		}

		downCursor.visibleRows = 0;
		downCursor.layout();
		downCursor.circular = false;
		cursorId = -1;
	}

	private static void layoutMenus()
	{
		headerMenu.setBounds( 0, MainCanvas.longSide - 58, MainCanvas.shortSide / 2, 58 );
		headerMenu.layout();
		headerMenu.contentLeft = 3;
		// The bottom 58 pixels are split between the header and party menus; when the screen is
		// not taller than it is wide, 62 pixels are left on the right for footerPane.
		menuList.setBounds( MainCanvas.shortSide / 2, MainCanvas.longSide - 58, MainCanvas.shortSide - MainCanvas.shortSide / 2 - ( MainCanvas.longSide > MainCanvas.shortSide ? 0 : 62 ), 58 );
		menuList.layout();
		menuList.contentLeft = 3;

		if ( MainCanvas.shortSide > MainCanvas.longSide )
		{
			// Only reached when shortSide > longSide, so every ternary takes its second branch:
			// footerPane sits at (shortSide - 62, longSide - 58) with size 62 by 58.
			footerPane.setContent( MainCanvas.longSide > MainCanvas.shortSide ? 0 : MainCanvas.shortSide - ( MainCanvas.longSide > MainCanvas.shortSide ? 0 : 62 ), MainCanvas.longSide > MainCanvas.shortSide ? 0 : MainCanvas.longSide - 58, MainCanvas.longSide > MainCanvas.shortSide ? 0 : 62, MainCanvas.longSide > MainCanvas.shortSide ? 0 : 58, true, ( byte[][] ) null, ( byte[][] )null );
		}

		footerPane.ready = MainCanvas.shortSide > MainCanvas.longSide;

		// With longSide > shortSide the bar spans shortSide - 40 by 46 just above the bottom
		// strip; for 240 by 320 that is (0, 216) at 200 by 46. Otherwise it is a column 62 wide
		// and 166 high at the right edge.
		actionMenu.setBounds( MainCanvas.longSide > MainCanvas.shortSide ? 0 : MainCanvas.shortSide - ( MainCanvas.longSide > MainCanvas.shortSide ? MainCanvas.shortSide - 40 : 62 ), MainCanvas.longSide > MainCanvas.shortSide ? MainCanvas.longSide - 58 - ( MainCanvas.longSide > MainCanvas.shortSide ? 46 : 166 ) : MainCanvas.longSide - ( MainCanvas.longSide > MainCanvas.shortSide ? 46 : 166 ), ( MainCanvas.longSide > MainCanvas.shortSide ? MainCanvas.shortSide : 62 ) - ( MainCanvas.longSide > MainCanvas.shortSide ? 40 : 0 ), ( MainCanvas.longSide > MainCanvas.shortSide ? 46 : 166 ) );

		if ( MainCanvas.shortSide > MainCanvas.longSide )
		{
			actionMenu.columnCount = 1;
			actionMenu.visibleRows = 4;
			actionMenu.layout();
		}
		else
		{
			actionMenu.columnCount = 4;
			actionMenu.visibleRows = 1;
			actionMenu.layout();
			actionMenu.computeColumnOffsets();
		}

		infoPane.visibleRows = 0;
		infoPane.rowHeight = 0;
		// The move, bag and equipped panes share one full-width area above the bottom; it is 166
		// high when longSide > shortSide and 126 otherwise.
		infoPane.setBoundsAndLayout( 0, MainCanvas.longSide - ( MainCanvas.longSide > MainCanvas.shortSide ? 166 : 126 ), MainCanvas.shortSide, ( MainCanvas.longSide > MainCanvas.shortSide ? 166 : 126 ) );
		bagMenu.setBoundsAndLayout( 0, MainCanvas.longSide - ( MainCanvas.longSide > MainCanvas.shortSide ? 166 : 126 ), MainCanvas.shortSide, ( MainCanvas.longSide > MainCanvas.shortSide ? 166 : 126 ) );
		downCursor.setBoundsAndLayout( 0, MainCanvas.longSide - ( MainCanvas.longSide > MainCanvas.shortSide ? 166 : 126 ), MainCanvas.shortSide, ( MainCanvas.longSide > MainCanvas.shortSide ? 166 : 126 ) );
		Screen.musicPaused = false;
	}

	private void updateState()
	{
		switch ( super.currentPage )
		{
		case 0:
			return;

		case 1:
			// An id of -2 means the menu was backed out of; any id of 0 or more is an action
			// index.
			chosenAction = getFocusedWidgetId();

			if ( chosenAction == -2 )
			{
				cancelAction();
				return;
			}

			selectAction( chosenAction );
			return;

		case 2:
			return;

		case 3:
		{
			int p = getFocusedWidgetId();
			// The help text follows the highlighted move on every frame, before any confirm.
			cursorId = 574 + 2 * Screen.party.members[ activeIndex ].moveIds[ infoPane.selected / 3 ][ infoPane.selected % 3 ];

			if ( p == -2 )
			{
				Screen.handleMenuAction( 1, 8 );
				pendingPage = 1;
				cursorId = -1;
			}
			else if ( p != -1 )
			{
				int row = p / 3;
				int col = p % 3;

				// The same enable test as fillMoveMenu, plus a nonzero move id; a failing move
				// only triggers handleMenuAction(1, 2) and the page stays.
				if ( Screen.textLines[ Screen.party.members[ activeIndex ].moveIds[ row ][ col ] ][ 0 ] != 1 && Screen.party.members[ activeIndex ].skillLevels[ row ] != 0 && ( Screen.party.members[ activeIndex ].statusFlags & 0x40 ) == 0 && Screen.party.members[ activeIndex ].moveIds[ row ][ col ] != 0 )
				{
					Screen.handleMenuAction( 1, 1 );
					lastChoice[ activeIndex ][ 1 ] = p;
					cursorX3 = 1;
					pendingPage = 5;
					actionData[ activeIndex ][ 2 ] = Screen.party.members[ activeIndex ].moveIds[ row ][ col ];
					actionData[ activeIndex ][ 0 ] = 1;
					// Column 1 of the move's textLines row gives the target mode that page 5 acts
					// on (2, 16 or 4).
					cursorY3 = Screen.textLines[ actionData[ activeIndex ][ 2 ] ][ 1 ];
					setHealAmount( cursorY3 );
				}
				else
				{
					Screen.handleMenuAction( 1, 2 );
				}
			}

			break;
		}

		case 4:
		{
			int p = getFocusedWidgetId();

			if ( p == -1 )
			{
				// While nothing is confirmed, the help text describes the highlighted entry of
				// whichever list has focus.
				cursorId = 345 + 2 * ( focusedWidget == bagMenu ? Screen.party.inventory[ bagMenu.selected ][ 0 ] : itemSlots[ downCursor.selected ] );
			}

			// scrolling past the edge of one list moves the focus to the other list
			if ( focusedWidget == downCursor && downCursor.overflowDown )
			{
				// Clearing ready on the list that loses focus matters: the confirm branch below
				// checks bagMenu.ready to tell which list the choice came from.
				downCursor.ready = false;
				setFocusedWidget( bagMenu );
				bagMenu.selected = 0;
				bagMenu.ensureSelectionVisible();
				bagMenu.cursorOffset = downCursor.cursorOffset;
				return;
			}

			if ( focusedWidget == bagMenu && bagMenu.overflowUp )
			{
				bagMenu.ready = false;
				setFocusedWidget( downCursor );
				// Moving up out of the bag lands on the last equipped slot, and copying
				// cursorOffset keeps the pointer row aligned.
				downCursor.selected = itemSlots.length - 1;
				downCursor.ensureSelectionVisible();
				downCursor.cursorOffset = bagMenu.cursorOffset;
				return;
			}

			if ( p == -2 )
			{
				Screen.handleMenuAction( 1, 8 );
				pendingPage = 1;
				cursorId = -1;
			}
			else if ( p != -1 )
			{
				if ( focusedWidget == bagMenu )
				{
					if ( Screen.party.inventory[ p ][ 0 ] == 4 || Screen.party.inventory[ p ][ 0 ] == 5 || Screen.party.inventory[ p ][ 0 ] == 6 || Screen.party.inventory[ p ][ 1 ] == 0 )
					{
						Screen.handleMenuAction( 1, 2 );
						return;
					}
				}
				else if ( itemSlots[ downCursor.selected ] == 0 )
				{
					Screen.handleMenuAction( 1, 2 );
					return;
				}

				Screen.handleMenuAction( 1, 1 );
				int item;

				// A bag item has its count lowered at once and is remembered so that cancelling
				// can restore it; an equipped item is not used up, so nothing is held.
				if ( bagMenu.ready )
				{
					lastChoice[ activeIndex ][ 1 ] = p;
					item = Screen.party.inventory[ p ][ 0 ];
					Screen.party.inventory[ p ][ 1 ]--;
					pendingItem[ activeIndex ] = item;
				}
				else
				{
					lastChoice[ activeIndex ][ 1 ] = p - 100;
					item = itemSlots[ p ];
					pendingItem[ activeIndex ] = 0;
				}

				actionData[ activeIndex ][ 0 ] = 2;
				actionData[ activeIndex ][ 2 ] = item;
				cursorX3 = 1;
				pendingPage = 5;

				// Ids 1 to 3 use fixed textLines rows 91 to 93, ids 7 to 47 index weaponTable and
				// ids 48 and up index armorTable. Ids 4 to 6 match no branch, but the bag already
				// rejects them.
				if ( item == 1 )
				{
					cursorY3 = Screen.textLines[ 91 ][ 1 ];
				}
				else if ( item == 2 )
				{
					cursorY3 = Screen.textLines[ 92 ][ 1 ];
				}
				else if ( item == 3 )
				{
					cursorY3 = Screen.textLines[ 93 ][ 1 ];
				}
				else if ( item >= 7 && item < 48 )
				{
					cursorY3 = Screen.textLines[ Screen.weaponTable[ item - 7 ][ 5 ] ][ 1 ];

					// A target mode of 0 means no target is chosen: the command goes straight to
					// page 2 and page 5 is skipped.
					if ( Screen.weaponTable[ item - 7 ][ 5 ] == 0 )
					{
						selectSlot(true);
						pendingPage = 2;
					}
				}
				else if ( item >= 48 )
				{
					cursorY3 = Screen.textLines[ Screen.armorTable[ item - 48 ][ 3 ] ][ 1 ];

					if ( Screen.armorTable[ item - 48 ][ 3 ] == 0 )
					{
						selectSlot(true);
						pendingPage = 2;
					}
				}

				setHealAmount( cursorY3 );
			}

			break;
		}

		case 5:
		{
			// While a target is being chosen, the action menu stays live so a pointer can switch
			// to another action.
			int polled = actionMenu.pollSelection();

			if ( actionMenu.pointerInside && actionMenu.highlighted != actionMenu.selected )
			{
				// Switching away from an item action gives the held bag item back.
				if ( chosenAction == 2 && pendingItem[ activeIndex ] != 0 )
				{
					Screen.party.inventory[ Screen.inventorySlotOf( pendingItem[ activeIndex ] ) ][ 1 ]++;
					pendingItem[ activeIndex ] = 0;
				}

				actionMenu.highlighted = actionMenu.selected;
				dirty2 = true;
			}

			if ( MainCanvas.phase == 3 && dirty2 && !actionMenu.pointerInside )
			{
				pendingPage = 1;
				return;
			}

			long l = 0L;

			if ( actionMenu.highlighted != -1 )
			{
				// When nothing has changed and action 0 is polled again, a confirm key press is
				// faked by OR-ing its mask into the key state; the same bits are cleared at the
				// end, so they never carry into the next frame.
				if ( dirty2 || polled != actionMenu.highlighted || polled != 0 )
				{
					if ( polled >= 0 )
					{
						if ( actionMenu.highlighted == 2 && pendingItem[ activeIndex ] != 0 )
						{
							Screen.party.inventory[ Screen.inventorySlotOf( pendingItem[ activeIndex ] ) ][ 1 ]++;
							pendingItem[ activeIndex ] = 0;
						}

						selectAction( polled );
						drawOverlay( 5 );
						actionMenu.highlighted = polled;
						chosenAction = polled;
						return;
					}
				}
				else
				{
					l = MainCanvas.readKeys( 33574912L, 33574912L );
					MainCanvas.keysHeld |= l;
					MainCanvas.keysPressed |= l;
				}
			}

			// Clears the selection so the next poll reports only a fresh pick.
			actionMenu.selected = -1;

			if ( MainCanvas.isKeyDown( 33574912L, 33574912L ) )
			{
				Screen.handleMenuAction( 1, 1 );

				// Mode 2 targets the group member under the cursor, mode 16 uses the column index
				// itself and mode 4 targets the acting member; any other mode leaves the target
				// unchanged.
				if ( cursorY3 == 2 )
				{
					actionData[ activeIndex ][ 1 ] = groupMembers[ activeSet ][ columnIndex ];
				}
				else if ( cursorY3 == 16 )
				{
					actionData[ activeIndex ][ 1 ] = columnIndex;
				}
				else if ( cursorY3 == 4 )
				{
					actionData[ activeIndex ][ 1 ] = activeIndex;
				}

				selectSlot(true);
				pendingPage = 2;
				cursorId = -1;
			}
			else if ( MainCanvas.isKeyDown( 8192L, 8192L ) )
			{
				Screen.handleMenuAction( 1, 8 );

				// Backing out returns to the page the command came from, and an item that was held
				// goes back to the bag.
				if(chosenAction == 1)
				{
					pendingPage = 3;
				}
				else if(chosenAction == 2)
				{
					if ( pendingItem[ activeIndex ] != 0 )
					{
						Screen.party.inventory[ Screen.inventorySlotOf( pendingItem[ activeIndex ] ) ][ 1 ]++;
						pendingItem[ activeIndex ] = 0;
					}

					pendingPage = 4;
				}
				else
				{
					pendingPage = 1;
				}
			}
			else if ( cursorY3 == 2 )
			{
				moveCursor();
			}
			else if ( cursorY3 == 16 )
			{
				shiftColumn();
			}

			if ( l != 0L )
			{
				MainCanvas.keysHeld &= ~l;
				MainCanvas.keysPressed &= ~l;
			}

			return;
		}

		case 7:
		case 8:
		case 23:
			return;

		case 26:
			if ( MainCanvas.isKeyDown( 33574912L, 33574912L ) )
			{
				// Each confirm steps through backgrounds; confirming on the last one requests page
				// 28 and clears active.
				if ( animCounter < backgrounds.length - 1 )
				{
					animCounter++;
				}
				else
				{
					pendingPage = 28;
					active = false;
				}
			}
			break;

		default:
			break;
		}
	}

	private static void shiftColumn()
	{
		// Left and right cycle columnIndex through 0..3 with wraparound (0 moving left becomes 3);
		// the feedback action is sent only when a key moved it.
		if ( MainCanvas.isKeyDown( 137439084544L, 137439084544L ) )
		{
			if ( columnIndex > 0 )
			{
				columnIndex--;
			}
			else
			{
				columnIndex = 3;
			}
		}
		else if ( MainCanvas.isKeyDown( 4456448L, 4456448L ) )
		{
			if ( columnIndex < 3 )
			{
				columnIndex++;
			}
			else
			{
				columnIndex = 0;
			}
		}
		else
		{
			return;
		}

		Screen.handleMenuAction( 1, 0 );
	}

	private static void moveCursor()
	{
		int i = columnIndex;
		boolean flag = true;

		// Left scans down for the next value listed in actionOrder; going below 0 wraps to the
		// last actionOrder entry. For example, with actionOrder {0, 2, 3} and columnIndex 2, it
		// checks 1, then stops at 0.
		if ( MainCanvas.isKeyDown( 137439084544L, 137439084544L ) )
		{
			for ( i--; flag; )
			{
				for ( int n = 0; n < actionOrder.length; n++ )
				{
					if ( actionOrder[ n ] == i )
					{
						flag = false;
						break;
					}
				}

				if ( flag )
				{
					i--;
				}

				if ( i < 0 )
				{
					i = actionOrder[ actionOrder.length - 1 ];
					break;
				}
			}
		}
		else if ( MainCanvas.isKeyDown( 4456448L, 4456448L ) )
		{
			// Right scans upward the same way; passing groupMembers[activeSet].length wraps to
			// actionOrder[0]. For example, from 3 with length 4 it tries 4, reaches 5 and wraps to
			// 0.
			for ( i++; flag; )
			{
				for ( int n = 0; n < actionOrder.length; n++ )
				{
					if ( actionOrder[ n ] == i )
					{
						flag = false;
						break;
					}
				}

				if ( flag )
				{
					i++;
				}

				if ( i >= groupMembers[ activeSet ].length )
				{
					i = actionOrder[ 0 ];
					break;
				}
			}
		}
		else if ( MainCanvas.isKeyDown( 67174400L, 67174400L ) )
		{
			// Up and down work on positions: the current value must appear in
			// groupCounts[activeSet], and the walk wraps around that row until it finds an entry
			// listed in actionOrder, whose value becomes the cursor.
			int index = 0;
			for(; groupCounts[activeSet][index] != i; index++) { };

			i = index;
			label0:
			for (i++; flag; i++)
			{
				if (i >= groupCounts[activeSet].length)
				{
					i = 0;
				}

				for (int n = 0; n < actionOrder.length; n++)
				{
					if (actionOrder[n] == groupCounts[activeSet][i])
					{
						flag = false;
						i = groupCounts[activeSet][i];
						break label0;
					}
				}

				if (flag)
				{
					continue;
				}

				break;
			}
		}
		else if ( MainCanvas.isKeyDown( 8421376L, 8421376L ) )
		{
			int index = 0;
			for(; groupCounts[activeSet][index] != i; index++) { };

			i = index;
			label0:
			for (i--; flag; i--)
			{
				if (i < 0)
				{
					i = groupCounts[activeSet].length - 1;
				}

				for (int n = 0; n < actionOrder.length; n++)
				{
					if (actionOrder[n] == groupCounts[activeSet][i])
					{
						flag = false;
						i = groupCounts[activeSet][i];
						break label0;
					}
				}

				if (flag)
				{
					continue;
				}

				break;
			}
		}

		// Feedback is sent only when the cursor actually moved.
		if ( columnIndex != i )
		{
			Screen.handleMenuAction( 1, 0 );
		}

		columnIndex = i;
	}

	private void selectAction( int action )
	{
		dirty2 = false;

		if ( action >= 0 )
		{
			// The remembered sub-choice belongs to one action, so it is reset when a different
			// action is chosen.
			if ( lastChoice[ activeIndex ][ 0 ] != action )
			{
				lastChoice[ activeIndex ][ 1 ] = 0;
			}
			lastChoice[ activeIndex ][ 0 ] = action;
		}

		switch ( action )
		{
		case 0:
			// Action 0 needs no submenu; it goes straight to targeting in mode 2.
			setHealAmount( 2 );
			actionData[ activeIndex ][ 0 ] = 0;
			cursorY3 = 2;
			cursorX3 = 1;
			pendingPage = 5;
			break;

		case 1:
			cursorX3 = 1;
			pendingPage = 3;
			fillMoveMenu();
			break;

		case 2:
			// Equipment ids are shifted into inventory id space so that updateState can index
			// weaponTable with item - 7 and armorTable with item - 48.
			itemSlots[ 0 ] = ( Screen.party.members[ activeIndex ].weapon == 0 ? 0 : Screen.party.members[ activeIndex ].weapon + 7 );
			itemSlots[ 1 ] = ( Screen.party.members[ activeIndex ].armor == 0 ? 0 : Screen.party.members[ activeIndex ].armor + 48 );
			itemSlots[ 2 ] = ( Screen.party.members[ activeIndex ].shield == 0 ? 0 : Screen.party.members[ activeIndex ].shield + 48 );
			itemSlots[ 3 ] = ( Screen.party.members[ activeIndex ].helmet == 0 ? 0 : Screen.party.members[ activeIndex ].helmet + 48 );
			itemSlots[ 4 ] = ( Screen.party.members[ activeIndex ].accessory == 0 ? 0 : Screen.party.members[ activeIndex ].accessory + 48 );
			cursorX3 = 1;
			pendingPage = 4;
			fillItemMenus();
			break;

		case 3:
			// Action 3 needs neither a submenu nor a target, so it goes straight to page 2.
			selectSlot(true);
			pendingPage = 2;
			actionData[ activeIndex ][ 0 ] = 3;
			break;

		default:
			break;
		}
	}

	public static Sprite activeMon;
	public static Sprite sprite2;
	public static int selectedSlot2;
	public static int animationTimer;
	public static int selectedIndex;
	public static int fadeStep;
	private static Sprite[] heroes = new Sprite[4];
	public static int chosenAction;
	/**
	 * The target cursor: 0..3 in column mode, or a member value in group mode, as moveCursor
	 * compares it with actionOrder.
	 */
	public static int columnIndex;
	public static int cursorX3;
	/**
	 * Target mode for page 5: 2 moves the cursor through group members, 16 moves it through
	 * columns, 4 targets the acting member and 0 skips targeting.
	 */
	public static int cursorY3;
	public static byte[] slotFlags;

	public static int animCounter;

	public static Menu headerMenu;
	public static Menu menuList;
	public static Menu actionMenu;
	public static Menu infoPane;
	public static Menu bagMenu;
	public static Menu downCursor;
	public static Menu footerPane;
	/**
	 * Text id shown as help for the highlighted entry; -1 shows none.
	 */
	public int cursorId;
	public static int activeSet;
	public static byte[][] groupMembers;
	public static byte[][] groupCounts;
	public static int[] actionOrder;
	private boolean redrawPending;
	/**
	 * Set when a pointer switches actions during targeting and cleared by selectAction; with phase
	 * 3 and the pointer outside the menu, it sends the flow back to page 1.
	 */
	public boolean dirty2;

}

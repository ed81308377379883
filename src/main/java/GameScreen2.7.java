/*
 * Draws the field screen and runs a shop as a phase machine advanced one step per call. paintField
 * branches on screenMode: mode 0 draws the ground and tile layers, then the NPCs and hero in
 * drawOrder, then the upper layer, effects, HUD and touch buttons; mode 1 draws an event; mode 2
 * clears to black. updateShop sets nextShopPhase during a call, and the next call copies it into
 * shopPhase and runs onPhaseChange before any input is read. inputDelay and messageTimer hold back
 * input and keep a short message on screen; exitShop puts the screen back into field mode. The
 * shop phases share quantity, ownedCount, shopType, shopLevel and the menu selections.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {

	private static short[][] tileMap;
	private int animationValue;
	private int tileCount;
	// Hero tile x, tile y and facing.
	private int[] hero;
	private static Sprite rideSprite;
	private static Sprite cursorSprite;
	private static Sprite arrowSprite;
	/**
	 * Progress of the hero's current step in sixteenths of a 24-pixel tile; moveStep * dir * 24 /
	 * 16 turns it into pixels, so 8 gives a 12-pixel shift.
	 */
	private int moveStep;
	/**
	 * Previous tile position. When it and the current tile hold certain tile ids, paintField clips
	 * the bottom of the hero sprite.
	 */
	private int prevX = 37;
	private int prevY = 53;
	private Sprite frameSprite;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	/**
	 * Vertical shift of the lines that paintScanlines draws every 5 pixels.
	 */
	private int scanlineOffset;
	/**
	 * Height of the black bars drawn at the top and bottom while moving toward target state 10.
	 */
	private int barHeight;
	/**
	 * 0 draws the field, 1 draws an event, 2 fills the screen black.
	 */
	private int screenMode;
	private int scrollX;
	private int scrollY;
	private boolean leftShop = false;
	/**
	 * Multiplied with moveStep to give the hero step offset; moveDirY pairs with it for the
	 * vertical axis.
	 */
	private int moveDirX = 0;
	private int moveDirY = 0;
	private int viewTimer;
	// Draw order of the field: an NPC index, or a negative value for the hero.
	private byte[] drawOrder;
	private boolean heroVisible;
	private int npcCount;
	private int[] npcIds;
	private int[] npcActive;
	private int[] npcX;
	private int[] npcY;
	private int[] npcState;
	private int[] npcType;
	private int[] npcPalette;
	private int[] npcScripts;
	private int[] npcFrame;
	private int[] npcTimers;
	private int[] npcDirX;
	private int[] npcDirY;
	/**
	 * An NPC set to true is shown only in world phase 1, and one set to false only in world phase
	 * 0.
	 */
	private boolean[] npcPhaseFlag;
	/**
	 * NPC step progress, scaled by 24/16 to pixels in the same way as moveStep.
	 */
	private int[] npcStep;
	private static int npcLimit;
	private boolean scrolling;
	private int backgroundMode;
	private int backgroundType;
	private int backgroundColor;
	private int heroOffsetY;
	private int eventType;
	/**
	 * Current shop phase; nextShopPhase holds the pending one until the start of the next
	 * updateShop call.
	 */
	private int shopPhase;
	private boolean rideFlag;
	private int idleTimer = 0;
	private int eventParam;
	private int shopType;
	private int shopLevel;
	private int nextShopPhase;
	private boolean ambientSound;
	/**
	 * Message shown this call; defaultMessageId replaces it once messageTimer has run down.
	 */
	private int messageId;
	private int defaultMessageId;
	private int messageTimer;
	/**
	 * Calls left during which shop input is ignored and the soft keys are disabled.
	 */
	private int inputDelay = 0;
	/**
	 * Number of items to buy or sell in phases 3 and 5.
	 */
	private int quantity;
	/**
	 * Inventory count of the stock item under the buy cursor, or 0 if no slot holds it.
	 */
	private int ownedCount;
	private int frameTick = 0;
	public static boolean needsRepaint;
	private static int exitSound;
	private static Menu mainMenu;
	private static Menu itemMenu;
	private static Menu sellMenu;
	private static int clearColor;

	/**
	 * Until state reaches targetState, nothing but the transition bars is drawn. After that the
	 * draw order is the lower layers, sprites sorted by sortDrawOrder, then the upper layers, so
	 * sprites land between the tile layers.
	 */
	private void paintField(Graphics graphics) {
		if (state != targetState) {
			if (targetState == 10) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, BitMask.screenWidth, barHeight);
				graphics.fillRect(0, BitMask.screenHeight - barHeight, BitMask.screenWidth, barHeight);
			}
			return;
		}
		switch (screenMode) {
			case 0:
				{
					paintGround(graphics);
					graphics.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
					if (backgroundMode == 1 && backgroundType == 1) {
						graphics.setColor(backgroundColor);
						graphics.fillRect(0, 0, BitMask.screenWidth, BitMask.screenHeight);
					}
					paintLowerLayer(graphics);
					paintTileLayer(graphics);
					paintObjects(graphics);
					sortDrawOrder();
					for (int i = 0; i < drawOrder.length; i++) {
						if (-1 < drawOrder[i]) {
							byte index = drawOrder[i];
							// Screen position of tile (0,0), keeping the hero centred. For
							// example, with a width of 240, hero[0] = 10, moveStep 8 and moveDirX
							// 1: 108 - (240 - 12) = -120.
							int originX = (BitMask.screenWidth - 24 >> 1) - (hero[0] * 24 - moveStep * moveDirX * 24 / 16);
							int originY = (BitMask.screenHeight >> 1) - (hero[1] * 24 - moveStep * moveDirY * 24 / 16);
							int frame = 0;
							// Only NPCs near the screen and matching the world phase are drawn.
							boolean visible;
							if (npcActive[index] == 0) {
								visible = false;
							} else {
								// Tile bounds of the view plus a one-tile margin. With a width of
								// 240 and hero[0] = 10, minX = 132 / 24 - 1 = 4 and maxX = 372 /
								// 24 + 1 = 16.
								int minX = (hero[0] * 24 - (BitMask.screenWidth - 24 >> 1)) / 24 - 1;
								int maxX = (hero[0] * 24 + (BitMask.screenWidth - (BitMask.screenWidth - 24 >> 1))) / 24 + 1;
								int minY = (hero[1] * 24 - (BitMask.screenHeight >> 1)) / 24 - 1;
								int maxY = (hero[1] * 24 + (BitMask.screenHeight - (BitMask.screenHeight >> 1))) / 24 + 1;
								// A negative type is hidden here, and it could not index
								// npcSprites in any case.
								if (npcType[index] < 0) {
									visible = false;
								} else if (npcX[index] < minX || maxX < npcX[index]) {
									visible = false;
								} else if (npcY[index] < minY || maxY < npcY[index]) {
									visible = false;
								} else if (GameBase.player.worldPhase == 1 && !npcPhaseFlag[index]) {
									visible = false;
								} else if (GameBase.player.worldPhase == 0 && npcPhaseFlag[index]) {
									visible = false;
								} else {
									visible = true;
								}
							}
							if (visible) {
								// Type 14 takes its frame from npcState only while flags[36] is
								// set, and uses frame 4 otherwise. Type 19 shows frame 2 in state
								// 1 and frame 0 in any other state. Every other type uses a state
								// from 0 to 3 as its frame, and frame 0 for any other state.
								switch (npcType[index]) {
									case 14:
										if (GameBase.player.flags[36]) {
											frame = npcState[index];
											break;
										}
										frame = 4;
										break;
									case 19:
										if (npcState[index] == 1) {
											frame = 2;
										} else {
											frame = 0;
										}
										break;
									default:
										if (npcState[index] >= 0 && npcState[index] <= 3) {
											frame = npcState[index];
										}
										break;
								}
								int shiftX = npcDirX[index] * npcStep[index] * 24 / 16;
								int shiftY = npcDirY[index] * npcStep[index] * 24 / 16;
								// NPCs of the same type share one sprite, so the palette is set
								// for this draw only and then reset to -1.
								GameBase.npcSprites[npcType[index]].palette = npcPalette[index];
								GameBase.npcSprites[npcType[index]]
										.drawFrame(graphics, frame, npcFrame[index], originX + npcX[index] * 24 + shiftX,
										originY + npcY[index] * 24 + shiftY - 6);
								GameBase.npcSprites[npcType[index]].palette = -1;
							}
						} else {
							if (hasCustomHero()) {
								paintCustomHero(graphics);
							} else if (hasStatus(6)) {
								// While status 6 holds, the hero is clipped to its own 24x24 cell
								// and drawn at heroOffsetY instead of the usual -6 raise.
								graphics.setClip((BitMask.screenWidth - 24 >> 1), (BitMask.screenHeight >> 1), 24, 24);
								// Walking frame: moveStep 0 to 7 gives 0 and 8 to 15 gives 1.
								int step = (moveStep << 1) / 16;
								GameBase.heroSprites[GameBase.player.members[0].spriteIndex]
										.drawFrame(graphics, hero[2], step, (BitMask.screenWidth - 24 >> 1), (BitMask.screenHeight >> 1) + heroOffsetY);
								graphics.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
							} else if (heroVisible && GameBase.player.rideState < 2) {
								// On map type 0, standing on tile 15 to 20 with the previous tile
								// between 15 and 23, the 18-row clip cuts the sprite's lowest 6
								// drawn pixels.
								if (GameBase.player.mapType == 0
										&& getTile(GameBase.player.position[0], GameBase.player.position[1]) >= 15
										&& getTile(GameBase.player.position[0], GameBase.player.position[1]) <= 20
										&& getTile(prevX, prevY) >= 15
										&& getTile(prevX, prevY) <= 23) {
									graphics.setClip((BitMask.screenWidth - 24 >> 1), (BitMask.screenHeight >> 1) - 6, 24, 18);
								}
								// Ride frames 4 to 7 are the moving versions of the facings 0 to
								// 3. While idle, the animation column stays at 1 instead of
								// following the global tick.
								if (GameBase.player.rideState == 1) {
									int frame = hero[2];
									if (moveStep != 0) {
										frame += 4;
									}
									if (isRideIdle()) {
										rideSprite.drawFrame(graphics, frame, 1, (BitMask.screenWidth - 24 >> 1), (BitMask.screenHeight >> 1) - 6);
									} else {
										rideSprite.drawFrame(graphics, frame, BitMask.tick, (BitMask.screenWidth - 24 >> 1), (BitMask.screenHeight >> 1) - 6);
									}
								} else {
									int step = (moveStep << 1) / 16;
									GameBase.heroSprites[GameBase.player.members[0].spriteIndex]
											.drawFrame(graphics, hero[2], step, (BitMask.screenWidth - 24 >> 1), (BitMask.screenHeight >> 1) - 6);
								}
								graphics.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
							}
							// The clip is reset after every hero branch so that later layers draw
							// to the full screen.
							graphics.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
						}
					}
					paintUpperLayer(graphics);
					paintEffects(graphics);
					paintHud(graphics);
					graphics.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
					graphics.setColor(0);
					// Touch controls: direction pad, optional item button, action buttons.
					if (GameBase.rightSoftKey == 154) {
						GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 0 ? 4 : 0, 85, BitMask.screenHeight - 85 - 42, 0);
						GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 1 ? 5 : 1, 85, BitMask.screenHeight - 85 + 42, 0);
						GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 2 ? 6 : 2, 43, BitMask.screenHeight - 85, 0);
						GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 3 ? 7 : 3, 127, BitMask.screenHeight - 85, 0);
						if (hasItemButton()) {
							GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 4 ? 10 : 11, BitMask.screenWidth - 60 - 1 - 80, BitMask.screenHeight - 60 - 1, 0);
							GameBase.drawText(graphics, 335, BitMask.screenWidth - 60 - 1 - 80 + 40, BitMask.screenHeight - 60 - 1 + 30, 3);
						}
						GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 5 ? 9 : 8, BitMask.screenWidth - 60 - 1, BitMask.screenHeight - 60 - 1, 0);
						GameBase.drawText(graphics, 154, BitMask.screenWidth - 60 - 1 + 30, BitMask.screenHeight - 60 - 1 + 30, 3);
						if (GameBase.player.mapType == 0) {
							GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 6 ? 9 : 8, BitMask.screenWidth - 60 - 1, 1, 0);
							GameBase.drawText(graphics, 309, BitMask.screenWidth - 60 - 1 + 30, 31, 3);
						}
					}
					// The left button uses the same spot as the item button and is checked with
					// touchIndex 0. The method returns after it, as the field drawing is complete.
					if (GameBase.leftSoftKey == 153) {
						GameBase.touchButtons.draw(graphics, GameBase.touchIndex == 0 ? 10 : 11, BitMask.screenWidth - 60 - 1 - 80, BitMask.screenHeight - 60 - 1, 0);
						GameBase.drawText(graphics, 153, BitMask.screenWidth - 60 - 1 - 80 + 40, BitMask.screenHeight - 60 - 1 + 30, 3);
						return;
					}
					break;
				}
			case 1:
				// Event type 8 has its own painter; every other event is drawn with eventParam.
				if (eventType == 8) {
					paintSpecialEvent(graphics);
					return;
				}
				paintEvent(graphics, eventParam);
				return;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, BitMask.screenWidth, BitMask.screenHeight);
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the screen to clearColor, draws frameSprite anchored to the bottom-right corner of
	 * the box, then covers 10-pixel bands at the box's top and bottom edges in clearColor.
	 */
	private void paintFrame(Graphics graphics) {
		graphics.setColor(clearColor);
		graphics.setClip(0, 0, BitMask.screenWidth, BitMask.screenHeight);
		graphics.fillRect(0, 0, BitMask.screenWidth, BitMask.screenHeight);
		frameSprite.draw(graphics, 0, boxX + boxWidth - frameSprite.getWidth(0), boxY + boxHeight - frameSprite.getHeight(0));
		graphics.fillRect(boxX, boxY, boxWidth, 10);
		graphics.fillRect(boxX, boxY + boxHeight - 10, boxWidth, 10);
	}

	private void paintScanlines(Graphics graphics) {
		for (int i = 0; i <= (BitMask.screenHeight + 5 - 1) / 5; i++) {
			graphics.drawLine(0, i * 5 + scanlineOffset, BitMask.screenWidth, i * 5 + scanlineOffset);
		}
	}

	/**
	 * Clears the pending phase so the next updateShop call puts shopPhase back to 0, faces the
	 * hero to 0, switches the screen back to field mode and changes to state 2. The soft-key right
	 * value 154 is the one paintField tests before drawing the touch controls.
	 */
	private void exitShop() {
		GameBase.clearTransition(0);
		nextShopPhase = 0;
		hero[2] = 0;
		idleTimer = 0;
		screenMode = 0;
		leftShop = true;
		targetState = 2;
		changeMode(2);
		GameBase.setSoftKeys(-1, 154);
		refreshState(state);
		System.gc();
	}

	/**
	 * Runs one shop step and returns true if the shop was left during this call.
	 */
	private boolean updateShop() {
		boolean exited = false;
		// Phase 0 is the entry phase, so resources are loaded when a shop opens and after any
		// reload request.
		if (GameBase.needsReload || shopPhase == 0) {
			loadShopResources();
		}
		// Cycles frameTick through 0 to 99.
		frameTick++;
		if (frameTick >= 100) {
			frameTick = 0;
		}
		if (mainMenu == null) {
			createMenus();
		}
		// A phase chosen in the previous call takes effect here, before input, so onPhaseChange
		// and refreshState see the new phase.
		if (nextShopPhase != shopPhase) {
			needsRepaint = true;
			shopPhase = nextShopPhase;
			onPhaseChange();
			refreshState(state);
		}
		// Every tenth tick the ambient sound is restarted if it has stopped.
		if (ambientSound && shopPhase != 0 && BitMask.tick % 10 == 0 && !GameBase.isSoundPlaying(0, 7)) {
			GameBase.playSound(0, 7);
		}
		// In phase 8, a touched button from 1 to 4 picks the equipment slot through touchActions.
		// The item menu only takes the touch once all buttons are released.
		if (shopPhase == 8) {
			if (GameBase.touchMode > 0) {
				if (BitMask.touchState == 0) {
					GameBase.touchIndex = -1;
				} else if (GameBase.touchIndex > 0 && GameBase.touchIndex <= 4) {
					GameBase.selectedSlot = GameBase.touchActions[GameBase.touchIndex];
				}
				if (GameBase.touchIndex == -1) {
					itemMenu.choose();
				}
			}
		}
		// While inputDelay is above 0, phase handling is skipped and the delay counts down
		// instead.
		if (inputDelay == 0) {
			switch (shopPhase) {
				case 0:
					GameBase.clearTransition(0);
					GameBase.setSoftKeys(149, -1);
					// The shop type and stock level come from two bytes. Types above 2 other than
					// 5 use the phase 6 menu; the rest use buy/sell in phase 1, and type 5 moves
					// to stock level 1 once flags[10] is set.
					shopType = readByte();
					shopLevel = readByte();
					messageTimer = 0;
					messageId = 0;
					defaultMessageId = 0;
					resetShop();
					screenMode = 1;
					GameBase.inMenu = true;
					setPreviewItem(0);
					idleTimer = 0;
					if (shopType > 2 && shopType != 5) {
						defaultMessageId = 16;
						nextShopPhase = 6;
					} else {
						nextShopPhase = 1;
						if (shopType == 5 && GameBase.player.flags[10]) {
							shopLevel = 1;
						}
					}
					layoutShop();
					break;
				case 1:
					{
						// Buy / sell / leave.
						int choice;
						// choose returns -2 on cancel and -1 while nothing is picked. Option 0
						// buys, 1 sells, and any other option leaves.
						switch (choice = mainMenu.choose()) {
							case -2:
								GameBase.playSound(1, 8);
								exited = true;
								exitShop();
								break;
							case -1:
								if (mainMenu.changed) {
									needsRepaint = true;
								}
								break;
							default:
								GameBase.playSound(1, 1);
								if (choice == 0) {
									if (shopType == 1) {
										// Armor stock ids start at 48 and weapon ids at 7, so
										// stock id 50 previews armorData[2][0].
										setPreviewItem(GameBase.armorData[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex] - 48][0]);
									} else if (shopType == 0) {
										setPreviewItem(GameBase.weaponData[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex] - 7][2]);
									}
									nextShopPhase = 2;
									defaultMessageId = 2;
									break;
								}
								if (choice == 1) {
									nextShopPhase = 4;
									defaultMessageId = 6;
									break;
								}
								exited = true;
								exitShop();
								break;
						}
						break;
					}
				case 2:
					// The list is not read while a timed message is still showing.
					if (messageTimer <= 0) {
						int slot;
						if ((slot = GameBase.findItemSlot(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex])) == -1) {
							ownedCount = 0;
						} else {
							ownedCount = GameBase.player.inventory[slot][1];
						}
						int choice;
						switch (choice = itemMenu.choose()) {
							case -2:
								GameBase.playSound(1, 8);
								// A cancel that comes from touch action 1 leaves the whole shop
								// instead of going back to the main menu.
								if (GameBase.touchIndex != -1 && GameBase.touchActions[GameBase.touchIndex] == 1) {
									exited = true;
									exitShop();
									break;
								}
								GameBase.setSoftKeys(149, 150);
								messageId = 1;
								setPreviewItem(0);
								nextShopPhase = 1;
								break;
							case -1:
								if (itemMenu.changed) {
									needsRepaint = true;
									if (shopType == 1) {
										setPreviewItem(GameBase.armorData[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex] - 48][0]);
									} else if (shopType == 0) {
										setPreviewItem(GameBase.weaponData[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex] - 7][2]);
									}
									int newSlot;
									if ((newSlot = GameBase.findItemSlot(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex])) == -1) {
										ownedCount = 0;
										break;
									}
									ownedCount = GameBase.player.inventory[newSlot][1];
								}
								break;
							default:
								needsRepaint = true;
								if (shopType == 1) {
									setPreviewItem(GameBase.armorData[GameBase.shopStock[shopType][shopLevel][choice] - 48][0]);
								} else if (shopType == 0) {
									setPreviewItem(GameBase.weaponData[GameBase.shopStock[shopType][shopLevel][choice] - 7][2]);
								}
								// Already carrying the maximum of this item.
								if (ownedCount + GameBase.countOwned(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]) == 99) {
									GameBase.playSound(1, 2);
									inputDelay = 20;
									messageId = 3;
									defaultMessageId = 2;
									messageTimer = 20;
									break;
								}
								// Not enough gold for one.
								if (GameBase.itemPrices[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][0] > GameBase.player.gold) {
									GameBase.playSound(1, 2);
									inputDelay = 20;
									messageId = 4;
									defaultMessageId = 2;
									messageTimer = 20;
									break;
								}
								GameBase.playSound(1, 1);
								// Buying starts at one item, which the checks above allow.
								this.quantity = 1;
								defaultMessageId = 5;
								nextShopPhase = 3;
								break;
						}
					}
					break;
				case 3:
					messageId = 5;
					// Back returns to the item list and keeps the cursor on its item.
					if (BitMask.isKeyPressed(8192L, 8192L)) {
						GameBase.playSound(1, 8);
						if (GameBase.touchIndex != -1 && GameBase.touchActions[GameBase.touchIndex] == 1) {
							exited = true;
							exitShop();
							break;
						}
						nextShopPhase = 2;
						defaultMessageId = 2;
					} else if (BitMask.isKeyPressed(20512L, 20512L)) {
						GameBase.playSound(1, 10);
						// Stock ids from 89 up are charged, added, set flags[10] and move to stock
						// level 1, which later visits to a type 5 shop also use.
						if (GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex] < 89) {
							GameBase.addItem(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex], this.quantity);
							GameBase.player.gold -= this.quantity * GameBase.itemPrices[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][0];
						} else {
							GameBase.player.gold -= this.quantity * GameBase.itemPrices[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][0];
							GameBase.addItem(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex], this.quantity);
							GameBase.player.flags[10] = true;
							shopLevel = 1;
						}
						inputDelay = 20;
						messageId = 8;
						defaultMessageId = 1;
						messageTimer = 20;
						nextShopPhase = 2;
					} else {
						// The four key tests change the count by -10, +10, +1 and -1. Before
						// flags[10] is set, a type 5 shop keeps the count at 1.
						int previous = this.quantity;
						if (shopType != 5 || GameBase.player.flags[10]) {
							if (BitMask.isKeyPressed(262400L, 262160L)) {
								this.quantity -= 10;
							} else if (BitMask.isKeyPressed(131076L, 131136L)) {
								this.quantity += 10;
							} else if (BitMask.isKeyPressed(65600L, 65792L)) {
								this.quantity++;
							} else if (BitMask.isKeyPressed(32784L, 32772L)) {
								this.quantity--;
							}
						}
						// Clamped in order: at least 1, then the owned total capped at 99 (95
						// owned allows 4), then what gold can pay for.
						if (this.quantity <= 0) {
							this.quantity = 1;
						}
						if (this.quantity + ownedCount + GameBase.countOwned(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]) > 99) {
							this.quantity = 99 - (ownedCount + GameBase.countOwned(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]));
						}
						// At price 30 with 100 gold, raising the count to 11 fails 12 * 30 <= 100,
						// so it drops to 100 / 30 = 3. Phase 2 requires enough gold for one item,
						// so this result is at least 1.
						if ((this.quantity + 1) * GameBase.itemPrices[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][0] > GameBase.player.gold) {
							this.quantity = GameBase.player.gold / GameBase.itemPrices[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][0];
						}
						if (previous != this.quantity) {
							GameBase.playSound(1, 0);
						}
					}
					// true selects the buy side of the shared trade update.
					updateTrade(true);
					break;
				case 4:
					if (messageTimer <= 0) {
						switch (sellMenu.choose()) {
							case -2:
								GameBase.playSound(1, 8);
								if (GameBase.touchIndex != -1 && GameBase.touchActions[GameBase.touchIndex] == 1) {
									exited = true;
									exitShop();
									break;
								}
								defaultMessageId = 1;
								nextShopPhase = 1;
								break;
							case -1:
								break;
							default:
								// An empty inventory slot cannot be sold; it plays the refusal
								// sound and stays in the list.
								if (GameBase.player.inventory[sellMenu.selectedIndex][1] == 0) {
									GameBase.playSound(1, 2);
									break;
								}
								GameBase.playSound(1, 1);
								this.quantity = 1;
								defaultMessageId = 7;
								nextShopPhase = 5;
								break;
						}
					}
					break;
				case 5:
					{
						int previous = this.quantity;
						messageId = 7;
						if (BitMask.isKeyPressed(8192L, 8192L)) {
							GameBase.playSound(1, 8);
							if (GameBase.touchIndex != -1 && GameBase.touchActions[GameBase.touchIndex] == 1) {
								exited = true;
								exitShop();
								break;
							}
							defaultMessageId = 6;
							nextShopPhase = 4;
						} else if (BitMask.isKeyPressed(20512L, 20512L)) {
							GameBase.playSound(1, 10);
							inputDelay = 20;
							messageId = 8;
							defaultMessageId = 6;
							messageTimer = 20;
							// Items sell for half their price.
							GameBase.player.gold += this.quantity * (GameBase.itemPrices[GameBase.player.inventory[sellMenu.selectedIndex][0]][0] / 2);
							GameBase.removeItem(GameBase.player.inventory[sellMenu.selectedIndex][0], this.quantity);
							// The total gold is capped at 999999 after the sale.
							if (GameBase.player.gold > 999999) {
								GameBase.player.gold = 999999;
							}
							nextShopPhase = 4;
						} else {
							if (BitMask.isKeyPressed(262400L, 262160L)) {
								this.quantity -= 10;
							} else if (BitMask.isKeyPressed(131076L, 131136L)) {
								this.quantity += 10;
							} else if (BitMask.isKeyPressed(65600L, 65792L)) {
								this.quantity++;
							} else if (BitMask.isKeyPressed(32784L, 32772L)) {
								this.quantity--;
							}
							if (this.quantity <= 0) {
								this.quantity = 1;
							}
							// The count is kept between 1 and the number held in the chosen slot.
							if (this.quantity > GameBase.player.inventory[sellMenu.selectedIndex][1]) {
								this.quantity = GameBase.player.inventory[sellMenu.selectedIndex][1];
							}
							if (previous != this.quantity) {
								GameBase.playSound(1, 0);
							}
						}
						updateTrade(false);
						break;
					}
				case 6:
					// The phase 6 menu opens with no item preview. Option 0 previews the first
					// stock item and moves on through phase 7, option 1 leaves, and any other
					// option does nothing.
					setPreviewItem(0);
					switch (mainMenu.choose()) {
						case -2:
							GameBase.playSound(1, 8);
							exited = true;
							exitShop();
							break;
						case -1:
							if (mainMenu.changed) {
								needsRepaint = true;
							}
							break;
						default:
							GameBase.playSound(1, 1);
							if (mainMenu.selectedIndex == 0) {
								defaultMessageId = 19;
								setPreviewItem(GameBase.itemData[GameBase.shopStock[shopType][shopLevel][0]][9]);
								nextShopPhase = 7;
								break;
							}
							if (mainMenu.selectedIndex == 1) {
								exited = true;
								exitShop();
							}
							break;
					}
					break;
				case 7:
					// Phase 7 lasts one call, so its phase-change handling runs before phase 8.
					nextShopPhase = 8;
					break;
				case 8:
					messageId = 11;
					if (BitMask.isKeyPressed(8192L, 8192L)) {
						GameBase.playSound(1, 8);
						if (GameBase.touchIndex != -1 && GameBase.touchActions[GameBase.touchIndex] == 1) {
							exited = true;
							exitShop();
						} else {
							setPreviewItem(GameBase.itemData[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][9]);
							defaultMessageId = 9;
							nextShopPhase = 6;
						}
					} else if (BitMask.isKeyPressed(20512L, 20512L)) {
						// The sound confirms only if the item can be equipped and equip succeeds
						// for the selected slot.
						if (canEquip(itemMenu.selectedIndex) && equip(GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex], GameBase.selectedSlot)) {
							GameBase.playSound(1, 10);
						} else {
							GameBase.playSound(1, 2);
						}
					} else if (BitMask.isKeyPressed(32784L, 32772L)) {
						GameBase.playSound(1, 0);
						// The selected slot cycles through 0 to 3 and wraps at both ends.
						if (--GameBase.selectedSlot < 0) {
							GameBase.selectedSlot = 3;
						}
					} else if (BitMask.isKeyPressed(65600L, 65792L)) {
						GameBase.playSound(1, 0);
						if (++GameBase.selectedSlot > 3) {
							GameBase.selectedSlot = 0;
						}
					}
					if (itemMenu.changed) {
						needsRepaint = true;
						setPreviewItem(GameBase.itemData[GameBase.shopStock[shopType][shopLevel][itemMenu.selectedIndex]][9]);
					}
					break;
				default:
					break;
			}
		} else {
			inputDelay--;
		}
		if (exited) {
			GameBase.playSound(0, exitSound);
		}
		// A message set with messageTimer 20 stays for 20 calls, then falls back to
		// defaultMessageId.
		if (messageTimer <= 0) {
			messageId = defaultMessageId;
		} else {
			messageTimer--;
		}
		if (inputDelay > 0) {
			// The soft keys are hidden and disabled for as long as input is delayed.
			GameBase.setSoftKeys(-2, -2);
			GameBase.disableKey(GameBase.softKey(0));
			GameBase.disableKey(GameBase.softKey(1));
		} else {
			GameBase.enableKey(GameBase.softKey(0));
			GameBase.enableKey(GameBase.softKey(1));
			// Phases 0, 1 and 6 use the menu soft-key labels; all other phases use back labels.
			// After leaving the shop the field labels set by exitShop are kept.
			if (!exited && shopPhase != 0 && shopPhase != 1 && shopPhase != 6) {
				GameBase.setSoftKeys(149, 150);
			} else if (!exited) {
				GameBase.setSoftKeys(149, 91);
			}
		}
		return exited;
	}
}

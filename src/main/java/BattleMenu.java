import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends Game {
	private Renderer renderer;
	private PartyScreen commandMenu;
	private int[] memberIcons = new int[4];
	private static short[][] spriteTable;
	private int command;
	private int mapWidth;
	private int mapHeight;
	private short[] tileTable = new short[256];
	private byte[] tileData = new byte[5888];
	private short[] levelStarts = new short[23];
	private boolean needsRedraw;
	private byte[] mapData = new byte[17197];
	private byte[][] levelBuffers;
	private int[] doorY;
	private int[] doorIndices;
	private byte[] mapTex;
	private int cellWidth;
	private int cellHeight;
	private byte[] mapBuffer = new byte[7920];
	private byte[] scratchBuffer;
	private byte[][] eventData;
	private int[] playerPos;
	private static Sprite fontLarge;
	private static Sprite bodySprite;
	static Sprite emblemSprite;
	private int blockSize;
	private int barHeight = 37;
	private int boxWidth = 53;
	private int boxHeight;
	private Sprite infoPanel;
	private int boxY;
	private int speedMode;
	private long lastCheckTime;
	private int enableMode;
	private int lastKey;
	private int nextFrame;
	private int startX;
	private boolean lockInput = false;
	private int startY = 0;
	private int warpSrc = 0;
	private int warpDst;
	private int currentLevel;
	private boolean soundOn = false;
	private boolean gameActive = false;
	private int highlightIndex;
	private int moveSpeed = 4;
	private int cellSize;
	private int stepCounter;
	private static short[][] markerPositions;
	private boolean loaded = false;
	private int areaIndex = 0;
	private int lastTurn = 0;
	private int oldLevel;
	private byte[] frameData;
	private boolean scrollReady;

	// actors
	private int actorCount;
	private int[] actorIds;
	// 0 inactive, 100 ready, 110 idle, 200 walking, 300/310 running
	private int[] actorStates;
	private int[] actorX;
	private int[] actorY;
	private int[] actorStartX;
	private int[] actorStartY;
	private int[] actorDirection;
	private int[] actorTargets;
	private int[] actorEvent;
	private int[] actorSprites;
	private int[] actorPose;
	private int[] actorAnimRate;
	private int[] actorAnimated;
	private int[] actorAnimTick;
	private int[] actorFrame;
	private int[] actorOldX;
	private int[] actorOldY;
	private int[] actorNextX;
	private int[] actorNextY;
	private int[] actorDeltaX;
	private int[] actorDeltaY;
	private int[] actorCooldown;
	private boolean[] actorVisible;
	private int[] actorProgress;
	private int[] actorSpeeds;
	private int[] actorStep;
	private long[] actorDeadlines;
	private int switchCycle = 4;
	private int savedSpeed;
	private int savedAnimRate;

	private static byte[] defaultTiles;
	private static byte[] tileFlags;
	private static byte[] tileColors;
	private static short[] frameOffsets;
	private static short[] frameSizes;
	private static short[][] spriteGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
			{203, 207, 210}};
	private int[] moveQueue;
	private int[] pageList;
	private byte[] rawBuffer;
	private int moveCount;
	private static int fillCount;
	private static int imageIndex;
	private static int colorShift;
	private static int flashTimer;
	private static int loadedOverlay;
	private static int levelType;
	private static int bonus;
	private static int cooldownTimer;
	private static byte[] blinkPattern;
	private Sprite cursor;
	private boolean cutsceneActive;
	private int cursorX;
	private int cursorY;
	private int lineStep;
	private int lastCellY;
	private int frameSkip;
	private int lineCount;
	private int borderWidth;
	private int borderHeight;
	private int cellCols;
	private int cellRows;
	private int fadeIndex;
	private int animFrame;
	private int gridOffsetX;
	private int gridOffsetY;
	private int sceneMode;
	private int scriptStep;
	private boolean firstMove;
	private boolean pendingSpecial;
	private int scriptActor;
	private int scriptDirection;
	private boolean dirty;
	private boolean blinking;
	private boolean pendingSave;
	private boolean inputLocked;
	private boolean eventRunning;
	private int talkTarget = -1;
	private int menuIndex = 0;
	private int menuCount;
	private boolean musicPlaying;
	private boolean scrollLocked;
	private boolean done;
	private boolean resetPending;
	private int scrollOffset = -4;
	private int selectedSlot = -1;
	private int[] eventQueue = new int[100];
	private int eventCount = 0;
	private int moveStep = 0;
	private int gameSeconds;
	private int pauseFrames;
	private int runSpeed = 4;
	private int actionPhase = 0;
	private static boolean soundEnabled;
	private int fontHeight;
	private int fontWidth = 5;
	private String dialogText;
	private int dialogId;
	private String[][] dialogLines;
	private int dialogMode;
	private int dialogPage;
	private int dialogOpen;
	private int dialogSize;
	private int dialogHeight;
	private int charIndex;
	private int charSpeed;
	private int delayFrames;
	private int delayTicks;
	private boolean dialogVisible;
	private int bannerX;
	private int bannerY;
	private int bannerWidth;
	private int bannerHeight = 0;
	private Sprite mainFont;
	private int destX;
	private int destY;
	private int[] playerFrames;
	private int[][] slotPositions = {{75, 66}, {110, 41}, {110, 66}, {110, 91}};
	private int letterboxSize = 0;
	public static boolean redrawAll;
	private byte[] codeSequence = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
	private int displayX;
	private int displayY;
	private static int scrollPhaseX2;
	public static int lastResult;
	private static byte[] colorBuffer = new byte[3];
	private byte[] scriptBytes;
	private int bufferPosition;
	private byte[][] tileBuffers;
	private int loadedLevel = -1;
	private static Image[][] tileImages = new Image[2][];
	private static Menu hintPanel;
	private static Menu audioHandler;
	private static Menu bottomPanel;
	private static int[] bitmasks = {2, 8, 12, 16};
	private int highScore = 0;
	private int selectionRow = 0;
	private int selectionCol = 0;
	private int visibleRows = 4;
	private int pageNumber = 1;
	private int pageCount = 1;
	private int fruitTimer;
	private int bonusScore;
	private int turnPhase;
	private int actionType;
	private int actionIndex;
	private int bitmapState;
	private byte lastInput;
	private int bufWidth;
	private int bufHeight;
	private int bufTileX;
	private int bufTileY;
	private int coinCount;
	private int bonusTimer;
	private int bonusThreshold;
	private int fruitBonus;
	private int fruitFlag;
	private int ghostsEaten;
	private static int viewLeft;
	private static int viewTop;
	private static int viewRight;
	private static int viewBottom;
	private static int viewWidth;
	private static int viewHeight;
	static boolean clipDirty;
	static Image backBuffer = null;
	static Graphics backGraphics = null;
	private static int clipX;
	private static int clipY;
	private static boolean clipSet = false;
	private static boolean bufferReady = false;
	private static int screenWidth;
	private static int screenHeight;
	private boolean encounterPending = false;
	private boolean encounterActive = false;
	private boolean encounterDone = false;

	private void updateActors() {
		if (sceneMode == 8 || sceneMode == 9 || sceneMode == 10 || sceneMode == 34 || isActionPending()
				|| inputLocked || eventRunning || isBusy()) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		for (int i = 0; i < actorCount; i++) {
			switch (actorStates[i]) {
				case 100:
					// State 100 lasts exactly one tick before the actor is idle.
					actorStates[i] = 110;
					break;
				case 110:
					if (0 < actorCooldown[i]) {
						actorCooldown[i]--;
					}
					// Actors with speed 0 never wander. Others move only once their deadline has
					// passed. A failed startMove drops them back to 100.
					if (actorSpeeds[i] != 0 && currentTimeMillis >= actorDeadlines[i]
							&& startMove(i, pickDirection(i), actorSpeeds[i])) {
						actorStates[i] = 200;
					}
					break;
				case 200:
					if (0 < actorCooldown[i]) {
						actorCooldown[i]--;
					}
					updateFacing(i);
					actorProgress[i] += actorStep[i];
					// A tile takes 16 progress units. startMove already added the first step, so
					// at speed 4 the values are 4, 8, 12, 16 and the actor lands on its third tick
					// here. actorX/actorY change only on arrival, so they hold the start tile for
					// the whole step.
					if (15 < actorProgress[i]) {
						actorProgress[i] = 0;
						actorStep[i] = 0;
						actorX[i] = actorNextX[i];
						actorY[i] = actorNextY[i];
						actorDeadlines[i] = currentTimeMillis + idleDelay(i);
						actorStates[i] = 100;
					}
					break;
				// Running ignores the deadline and uses runSpeed. If blocked, startMove returns
				// the actor to 100, which ends the run.
				case 300:
					if (startMove(i, pickDirection(i), runSpeed)) {
						actorStates[i] = 310;
					}
					break;
				// Unlike 200, cooldown does not count down while running.
				case 310:
					updateFacing(i);
					actorProgress[i] += actorStep[i];
					if (15 < actorProgress[i]) {
						actorProgress[i] = 0;
						actorStep[i] = 0;
						actorX[i] = actorNextX[i];
						actorY[i] = actorNextY[i];
						actorDeadlines[i] = currentTimeMillis + idleDelay(i);
						actorStates[i] = 100;
					}
					break;
				default:
					break;
			}
		}
		for (int i = 0; i < actorCount; i++) {
			// Frames change only for active actors that are animated or mid-step.
			if (actorStates[i] != 0 && (actorAnimated[i] != 0 || actorProgress[i] != 0)) {
				switch (actorSprites[i]) {
					case 19:
						if (actorAnimTick[i] == 0 && 0 < actorFrame[i]) {
							DataReader.playSound(66);
						}
						break;
					case 27:
						// Only on map 18, and only once the frame counter reaches measure(0).
						// The counter then restarts at 0.
						if (Game.saveData.mapId == 18 && Game.fontArray[actorSprites[i]].measure(0) <= actorFrame[i]) {
							int pose;
							// Pose 4 alternates with a flagged pose. From pose 4 the next pose
							// whose flag is set is chosen, and from any other pose the actor
							// returns to 4. switchCycle is a field, so each pick resumes after the
							// previous one. Starting from 4, the check order is flags 45, 46, 47,
							// 48, giving poses 1, 0, 3, 2. Five passes allow one pass spent on
							// state 4 plus one test of each flag.
							choosePose: {
								if (actorPose[i] == 4) {
									// cycle through the four poses, taking the first one whose flag is set
									for (int n = 0; n < 5; n++) {
										switch (switchCycle) {
											case 0:
												switchCycle = 3;
												if (Game.saveData.flags[46]) {
													pose = 0;
													break choosePose;
												}
												break;
											case 1:
												switchCycle = 0;
												if (Game.saveData.flags[45]) {
													pose = 1;
													break choosePose;
												}
												break;
											case 2:
												switchCycle = 1;
												if (Game.saveData.flags[48]) {
													pose = 2;
													break choosePose;
												}
												break;
											case 3:
												switchCycle = 2;
												if (Game.saveData.flags[47]) {
													pose = 3;
													break choosePose;
												}
												break;
											case 4:
												switchCycle = 1;
												break;
											default:
												break;
										}
									}
									// Reached only when no flag is set. The cycle restarts from 4
									// and pose 4 is kept.
									switchCycle = 4;
								}
								pose = 4;
							}
							actorPose[i] = pose;
							Game.fontArray[actorSprites[i]].pose = actorPose[i];
							actorFrame[i] = 0;
						}
						break;
					default:
						break;
				}
				// Running actors (300/310) advance one frame every tick. Others advance once per
				// 20, 10, 3 or 2 ticks for anim rates 1 to 4, every tick for rate 5, and never for
				// other rates. The continue skips the frame increment for this actor only.
				if (actorStates[i] != 300 && actorStates[i] != 310) {
					switch (actorAnimRate[i]) {
						case 1:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 20) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 2:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 10) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 3:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 3) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 4:
							actorAnimTick[i]++;
							if (actorAnimTick[i] >= 2) {
								actorAnimTick[i] = 0;
								break;
							}
							continue;
						case 5:
							break;
						default:
							continue;
					}
					actorFrame[i]++;
				} else {
					actorFrame[i]++;
				}
			}
		}
	}

	private void activateActor(int id) {
		int i = 0;
		while (i < actorCount) {
			// Only the first actor with this id is looked at. If it is already active, its state
			// is left as is.
			if (actorIds[i] != id) {
				i++;
				continue;
			}
			if (actorStates[i] == 0) {
				actorStates[i] = 100;
				return;
			}
			break;
		}
	}

	private void deactivateActor(int id) {
		for (int i = 0; i < actorCount; i++) {
			if (actorIds[i] == id) {
				actorStates[i] = 0;
				// Redraws both the actor's tile and the tile above it.
				drawTile(actorX[i], actorY[i]);
				drawTile(actorX[i], actorY[i] - 1);
				return;
			}
		}
	}

	/**
	 * Returns true once the move is finished or dropped. Step 0 reads actor and direction from the
	 * script and overrides speed (4, or 2 for sprite 19) and anim rate (3). The saved values are
	 * restored on every true return.
	 */
	private boolean runScriptedMove() {
		switch (scriptStep) {
			case 0:
				scriptActor = readUnsignedByte();
				scriptDirection = readUnsignedByte();
				savedSpeed = actorSpeeds[scriptActor];
				savedAnimRate = actorAnimRate[scriptActor];
				actorSpeeds[scriptActor] = 4;
				actorAnimRate[scriptActor] = 3;
				if (actorSprites[scriptActor] == 19) {
					actorSpeeds[scriptActor] = 2;
				}
				scriptStep = 1;
				// fall through
			case 1: {
				int actor = scriptActor;
				boolean started;
				// An inactive actor counts as started. Step 2 then waits until its state is 100 or
				// 110.
				if (actorStates[actor] == 0) {
					started = true;
				} else if (actorStates[actor] != 110) {
					started = false;
				} else {
					switch (scriptDirection) {
						case 0:
							actorDeltaX[actor] = 0;
							actorDeltaY[actor] = 1;
							break;
						case 1:
							actorDeltaX[actor] = -1;
							actorDeltaY[actor] = 0;
							break;
						case 2:
							actorDeltaX[actor] = 0;
							actorDeltaY[actor] = -1;
							break;
						case 3:
							actorDeltaX[actor] = 1;
							actorDeltaY[actor] = 0;
							break;
						default:
							break;
					}
					// Unlike startMove, scripted moves skip canMoveTo and wrap at map edges
					// instead of refusing.
					actorOldX[actor] = actorX[actor];
					actorOldY[actor] = actorY[actor];
					actorNextX[actor] = actorX[actor] + actorDeltaX[actor];
					actorNextY[actor] = actorY[actor] + actorDeltaY[actor];
					// wrap around the map edges
					if (actorNextX[actor] < 0) {
						actorNextX[actor] = mapWidth - 1;
					}
					if (mapWidth <= actorNextX[actor]) {
						actorNextX[actor] = 0;
					}
					if (actorNextY[actor] < 0) {
						actorNextY[actor] = mapHeight - 1;
					}
					if (mapHeight <= actorNextY[actor]) {
						actorNextY[actor] = 0;
					}
					int step;
					// A speed of 0 or less still advances 1 unit per tick, so the step always
					// completes.
					if ((step = actorSpeeds[actor]) <= 0) {
						step = 1;
					}
					actorStep[actor] = step;
					actorProgress[actor] += actorStep[actor];
					actorStates[actor] = 200;
					started = true;
				}
				if (!started) {
					actorSpeeds[scriptActor] = savedSpeed;
					actorAnimRate[scriptActor] = savedAnimRate;
					return true;
				}
				scriptStep = 2;
				break;
			}
			case 2:
				if (actorStates[scriptActor] != 100 && actorStates[scriptActor] != 110) {
					break;
				}
				actorSpeeds[scriptActor] = savedSpeed;
				actorAnimRate[scriptActor] = savedAnimRate;
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Milliseconds to add to the current time: random(4000) for speed 1, random(500) for speed 4,
	 * and 0 for any other speed.
	 */
	private int idleDelay(int actor) {
		int delay = 0;
		switch (actorSpeeds[actor]) {
			case 1:
				delay = randomInt(4000);
				break;
			case 4:
				delay = randomInt(500);
				break;
			default:
				break;
		}
		return delay;
	}

	private int pickDirection(int actor) {
		int direction = 2;
		// Up to ten random tries. If none passes canMoveTo, the last direction is returned anyway
		// and startMove rejects it. Codes: 0 down (y+1), 1 left, 2 up, 3 right.
		for (int tries = 0; tries < 10; tries++) {
			int x = actorX[actor];
			int y = actorY[actor];
			if ((direction = randomInt(4)) == 2) {
				y--;
			}
			if (direction == 0) {
				y++;
			}
			if (direction == 1) {
				x--;
			}
			if (direction == 3) {
				x++;
			}
			if (canPlaceAt(x, y, actor)) {
				break;
			}
		}
		return direction;
	}

	private boolean startMove(int actor, int direction, int speed) {
		switch (direction) {
			case 0:
				actorDeltaX[actor] = 0;
				actorDeltaY[actor] = 1;
				break;
			case 1:
				actorDeltaX[actor] = -1;
				actorDeltaY[actor] = 0;
				break;
			case 2:
				actorDeltaX[actor] = 0;
				actorDeltaY[actor] = -1;
				break;
			case 3:
				actorDeltaX[actor] = 1;
				actorDeltaY[actor] = 0;
				break;
			default:
				break;
		}
		actorOldX[actor] = actorX[actor];
		actorOldY[actor] = actorY[actor];
		actorNextX[actor] = actorX[actor] + actorDeltaX[actor];
		actorNextY[actor] = actorY[actor] + actorDeltaY[actor];
		// canMoveTo runs before the edge checks, so an off-map target it accepts still fails
		// below. Self-driven actors never wrap; they only get the far edge written to actorNext
		// and fall back to 100.
		if (!canPlaceAt(actorNextX[actor], actorNextY[actor], actor)) {
			actorStates[actor] = 100;
			return false;
		}
		if (actorNextX[actor] < 0) {
			actorNextX[actor] = mapWidth - 1;
			actorStates[actor] = 100;
			return false;
		}
		if (mapWidth <= actorNextX[actor]) {
			actorNextX[actor] = 0;
			actorStates[actor] = 100;
			return false;
		}
		if (actorNextY[actor] < 0) {
			actorNextY[actor] = mapHeight - 1;
			actorStates[actor] = 100;
			return false;
		}
		if (mapHeight <= actorNextY[actor]) {
			actorNextY[actor] = 0;
			actorStates[actor] = 100;
			return false;
		}
		actorStep[actor] = speed;
		actorProgress[actor] += actorStep[actor];
		return true;
	}

	private void updateFacing(int actor) {
		// If both deltas are set, the vertical one wins because it is checked last.
		if (actorDeltaX[actor] == 1) {
			actorDirection[actor] = 3;
		}
		if (actorDeltaX[actor] == -1) {
			actorDirection[actor] = 1;
		}
		if (actorDeltaY[actor] == 1) {
			actorDirection[actor] = 0;
		}
		if (actorDeltaY[actor] == -1) {
			actorDirection[actor] = 2;
		}
	}

	/**
	 * A moving actor is found at its start tile. Returns the lowest matching index, or -1.
	 */
	private int actorAt(int x, int y) {
		for (int i = 0; i < actorCount; i++) {
			if (x == actorX[i] && y == actorY[i] && actorStates[i] != 0) {
				return i;
			}
		}
		return -1;
	}

	private void interactActor(int actor, int action) {
		if (actorStates[actor] == 0) {
			return;
		}
		switch (action) {
			case 1:
				// talkTarget is set only for non-empty event data; null or empty data does
				// nothing.
				if (eventData[actorEvent[actor]] != null) {
					if (eventData[actorEvent[actor]].length <= 0) {
						return;
					}
					talkTarget = actor;
					return;
				}
				break;
			case 2:
				// With runSpeed above 4, the actor reacts only when cooldown is at least 6,
				// otherwise at least 8. Cooldown is not changed here.
				if (4 < runSpeed) {
					if (actorCooldown[actor] < 6) {
						return;
					}
				} else if (actorCooldown[actor] < 8) {
					break;
				}
				// Idle actors (100/110) start running. A walking actor whose target is not near
				// the player changes its step mid-move instead.
				if (actorStates[actor] != 110 && actorStates[actor] != 100) {
					if (actorStates[actor] == 200) {
						int nextX = actorNextX[actor];
						int nextY = actorNextY[actor];
						// Near means the target tile is the player's tile or one of its four
						// orthogonal neighbours.
						boolean nearPlayer = (nextX == playerPos[0] && nextY == playerPos[1])
								|| (nextX + 1 == playerPos[0] && nextY == playerPos[1])
								|| (nextX - 1 == playerPos[0] && nextY == playerPos[1])
								|| (nextX == playerPos[0] && nextY + 1 == playerPos[1])
								|| (nextX == playerPos[0] && nextY - 1 == playerPos[1]);
						if (!nearPlayer) {
							// A new step is taken only when progress is a multiple of it, so
							// progress still lands exactly on 16. For example, runSpeed 8 at
							// progress 8 gives 16; at progress 4 it falls back to a step of 4.
							if (actorProgress[actor] % runSpeed == 0) {
								actorStep[actor] = runSpeed;
								return;
							}
							if (actorProgress[actor] % 4 == 0) {
								actorStep[actor] = 4;
							}
						}
					}
					break;
				}
				actorStates[actor] = 300;
				return;
			default:
				break;
		}
	}

	/**
	 * Positive counters count down but stop at 1, so this never brings one to 0. Zero or negative
	 * counters are left alone.
	 */
	private static void tickStatusTurns() {
		for (int i = 0; i < Game.saveData.members.length; i++) {
			if (0 < Game.saveData.members[i].hp) {
				Game.saveData.members[i].hp--;
				if (Game.saveData.members[i].hp <= 0) {
					Game.saveData.members[i].hp = 1;
				}
			}
		}
	}

	/**
	 * Reads members 0 to 3. Status bit 2 takes priority over bit 1. Only members with neither bit
	 * get 41, and only when their element mask overlaps elementMask.
	 */
	private void updateMemberIcons(int elementMask) {
		for (int i = 0; i < 4; i++) {
			if ((Game.saveData.members[i].status & 2) != 0) {
				memberIcons[i] = 42;
			} else if ((Game.saveData.members[i].status & 1) != 0) {
				memberIcons[i] = 32;
			} else {
				memberIcons[i] = 30;
			}
			if (memberIcons[i] == 30 && (elementMask & Game.saveData.members[i].equipMask()) != 0) {
				memberIcons[i] = 41;
			}
		}
	}

	/**
	 * No copy holds this or drawTransformed (the touch copy lacks them too). Taken as status bit 128,
	 * the one status bit no copy reads, on a lead whose second sprite (the slot only the class change
	 * loads, and no screen draws) is loaded.
	 */
	private boolean isTransformed() {
		return (Game.saveData.members[0].status & 128) != 0 && Game.entities[Game.saveData.members[0].secondSprite] != null;
	}

	/**
	 * Draws the lead from its second sprite where paintScreen draws the walking lead.
	 */
	private void drawTransformed(Graphics graphics) {
		Game.entities[Game.saveData.members[0].secondSprite].drawSprite(graphics, playerPos[2], (blockSize << 1) / 16, 152, 104);
	}

	/**
	 * Vehicle 1 holds frame 1 while no step is under way and animates while it moves.
	 */
	private boolean isVehicleIdle() {
		return blockSize == 0;
	}

	/**
	 * The per-frame tail of update(): play time and the base class's message timer.
	 */
	private void updateCommon() {
		accumulateTime();
		Game.tickMessage();
	}
}

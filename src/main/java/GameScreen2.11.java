/*
 * Keeps a 256-by-256 tile grid, a byte script cursor and the touch slot layouts for a screen built
 * on GameBase. update2 calls drawState to rebuild the slot layout whenever the screen is about to
 * change, and the layout depends on the screen number, mode, currentMode, layoutType and mapId.
 * Scripts are byte arrays read through scriptPos. setScript resets the cursor, nextOpcode moves
 * one byte into currentMode, and the read methods then consume operands, returning 0 once past the
 * end. useSkill, shouldEncounter and terrainType read the tile at playerPos together with static
 * tables, and useSkill ends by loading a three-byte script that carries a message code.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {
  private BattleScreen battle;
  private MenuScreen menu;
  private static short[][] areaTable;
  private int baseValue;
  private int cycleCount;
  // 256×256 地图格，按 (x << 8) + y 索引。
  private byte[] tiles = new byte[65536];
  /**
   * Index 0 and 1 are the grid x and y passed to getTile. Index 2 is passed as a frame number to
   * the sprites in drawHud. Index 1 is also the sort key that sortSlots uses for negative buffer
   * entries.
   */
  private int[] playerPos;
  private static SpriteSheet display;
  private static SpriteSheet iconB;
  private static SpriteSheet effectSprite;
  private int animFrame;
  private int frameCount;
  private SpriteSheet anim;
  private int boxX;
  private int boxY;
  private int boxW;
  private int boxH;
  private boolean flagged = false;
  private int mode;
  private static short[][] rooms;
  private boolean dirty3 = false;
  private int lastDrawFlip;
  private byte[] buffer;
  private int[] rowOffsets;
  private int[] effectOffsetsY;
  private int[] effectOffsetsX;
  private int[] effectKinds;
  private int[] effectTimers;
  private int[] effectFrames;
  private int[] effectTargets;
  private int[] effectValues;
  private static byte[] tileKindsA;
  private static byte[] palette;
  private static byte[] byteTable;
  private static short[] tileCostsA;
  private static short[] tileCostsB;
  /**
   * Each row lists slot indices that useSkill resolves together: a success on any member sets the
   * flag of every member.
   */
  private static short[][] groups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
      {203, 207, 210}};
  private int pending;
  private static int cachedPhase;
  private static int animTick2;
  private static int levelSeedB;
  private static int defaultTerrain;
  private static int fixedTerrain;
  private static int cachedKey;
  private boolean paused;
  private int currentMode;
  private int layoutType;
  private boolean canScroll;
  private boolean slowMove;
  /**
   * Percent threshold for shouldEncounter. Starting at -4 means the first checks cannot trigger,
   * since randomBelow(100) is never negative. It rises by one per failed check up to 15, and it
   * drops to between -5 and -2 after an encounter.
   */
  private int encounterRoll = -4;
  private int mapId;
  private int chapter;
  private int category;
  private boolean autoMode;
  private int actionKind;
  private int[] availableSlots;
  /**
   * Holds x,y pairs per button id, looked up through the entries of availableSlots when drawState
   * lays out mapId 10. The y values are offsets from half the screen height.
   */
  private int[][] buttonPositions = {{220, BitMask.screenHeight / 2 - 100 + 66}, {290, BitMask.screenHeight / 2 - 100},
      {290, BitMask.screenHeight / 2 - 100 + 66}, {290, BitMask.screenHeight / 2 - 100 + 133}};
  private int stepState;
  private int stepArg;
  private static int autoTarget;
  public static int autoDelay;
  /**
   * Shared buffer that useSkill refills: byte 0 is opcode 10 and bytes 1-2 hold the message code,
   * high byte first. Because the buffer is static and reused, each call overwrites the script that
   * may still be being read.
   */
  private static byte[] scriptHeader = new byte[3];
  private byte[] mapBytes;
  private int scriptPos;
  private byte[][] mapRows;
  /**
   * Stays -1 when the current script was given straight to setScript rather than taken from
   * mapRows by loadScript.
   */
  private int scriptIndex = -1;
  private int cmdCount = 0;
  private int cellStep = 1;
  private byte edgeFlags;
  private boolean ready = false;

  /**
   * Clears every slot sprite and rebuilds the touch layout for the given state. The slot at the
   * bottom-right corner, 60 px square, recurs in most layouts.
   */
  private void drawState(int state) {
    resetSprites();
    // States not listed in the switch keep zero slots.
    slotCount = 0;
    switch (state) {
      case 2:
        if (mode == 1) {
          if (currentMode == 8) {
            switch (layoutType) {
              default:
                slotCount = 0;
                selectedSlot = 0;
                break;
              case 1:
              case 6:
                setSlotCount(1);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                break;

              case 2:
              case 4:
              case 7:
                setSlotCount(2);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                setSlotSprite(1, BitMask.screenWidth - 128 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 1);
                break;
              case 3:
              case 5:
                setSlotCount(5);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);

                setSlotSprite(1, 5, 124, 60, 60, 32784L, 32772L, 0);
                setSlotSprite(2, 0 + (BitMask.screenWidth - 100 + 1) - 5 - 60, 124, 60, 60, 65600L, 65792L, 0);
                setSlotSprite(3, (0 + (BitMask.screenWidth - 100 + 1) - 100) / 2, 189, 100, 60, 20512L, 20512L, 0);
                setSlotSprite(4, BitMask.screenWidth - 128 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 1);
                break;

              case 8: {
                setSlotCount(6);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                // Four equal columns share the screen width minus 13. For a width of 240,
                // slotWidth is 227/4 = 56 and startX is (227-224+1)/2 = 2, so the columns start at
                // x = 7, 64, 121 and 178.
                int slotWidth = (BitMask.screenWidth - 10 - 3) / 4;
                int startX = (BitMask.screenWidth - 10 - 3 - (slotWidth << 2) + 1) / 2;
                for (int idx = 0; idx < 4; idx++) {
                  setSlotSprite(idx + 1, startX + 5 + idx * (slotWidth + 1), 53, slotWidth, 51, 20512L, 20512L, idx);
                }
                setSlotSprite(5, BitMask.screenWidth - 128 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 1);
                break;
              }
            }
          } else {
            switch (mapId) {
              default:
                slotCount = 0;
                selectedSlot = 0;
                break;
              case 5:
              case 3:
              case 4:
                setSlotCount(1);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                break;
              case 1:
                setSlotCount(1);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                break;
              case 10:
                // Adds one slot per listed button plus a final corner slot, so the corner slot's
                // index equals availableSlots.length. Portrait screens shift the buttons 10 px
                // left.
                if (availableSlots != null) {
                  setSlotCount(availableSlots.length + 1);
                  for (int i = 0; i < availableSlots.length; i++) {
                    int button = availableSlots[i];
                    setSlotSprite(i, buttonPositions[button][0] + (BitMask.screenHeight > BitMask.screenWidth ? -10 : 0),
                        buttonPositions[button][1] - 15, 60, 60, 20512L, 20512L, i);
                  }
                  setSlotSprite(availableSlots.length, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60,
                      8192L, 8192L, 0);
                } else {
                  setSlotCount(1);
                  setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                }
                break;
              case 7:
                setSlotCount(1);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                break;
              case 2:
                setSlotCount(2);
                setSlotSprite(0, BitMask.screenWidth - 68 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 0);
                setSlotSprite(1, BitMask.screenWidth - 128 + 5 - 1, BitMask.screenHeight - 68 + 5 - 1, 60, 60, 8192L, 8192L, 1);
                break;
            }
          }
        } else {
          // Slots 0 and 1 sit above and below the point (85, screenHeight-85), and slots 2 and 3
          // sit to its left and right. The last three sit at the screen corners.
          setSlotCount(7);
          setSlotSprite(0, 85, BitMask.screenHeight - 85 - 42, 85, 85, 131076L, 131136L, 0);
          setSlotSprite(1, 85, BitMask.screenHeight - 85 + 42, 85, 85, 262400L, 262160L, 0);
          setSlotSprite(2, 43, BitMask.screenHeight - 85, 85, 85, 32784L, 32772L, 0);
          setSlotSprite(3, 127, BitMask.screenHeight - 85, 85, 85, 65600L, 65792L, 0);
          setSlotSprite(4, BitMask.screenWidth - 60 - 1 - 80, BitMask.screenHeight - 60 - 1, 80, 60, 16416L, 16416L, 0);
          setSlotSprite(5, BitMask.screenWidth - 60 - 1, BitMask.screenHeight - 60 - 1, 60, 60, 8192L, 8192L, 0);
          setSlotSprite(6, BitMask.screenWidth - 60 - 1, 1, 60, 60, 1L, 1L, 0);
        }
        break;
      case 16:
        setSlotCount(7);
        setSlotSprite(0, 85, BitMask.screenHeight - 85 - 42, 85, 85, 131076L, 131136L, 0);
        setSlotSprite(1, 85, BitMask.screenHeight - 85 + 42, 85, 85, 262400L, 262160L, 0);
        setSlotSprite(2, 43, BitMask.screenHeight - 85, 85, 85, 32784L, 32772L, 0);
        setSlotSprite(3, 127, BitMask.screenHeight - 85, 85, 85, 65600L, 65792L, 0);
        setSlotSprite(4, BitMask.screenWidth - 60 - 1, 1, 60, 60, 4096L, 4096L, 0);
        setSlotSprite(5, 1, 1, 60, 60, 1L, 1L, 0);
        setSlotSprite(6, BitMask.screenWidth - 60 - 1, BitMask.screenHeight - 60 - 1, 60, 60, 8192L, 8192L, 0);
        break;
      case 11:
        setSlotCount(1);
        setSlotSprite(0, BitMask.screenWidth - 60 - 5 - 1, BitMask.screenHeight - 60 - 5 - 1, 60, 60, 8192L, 8192L, 0);
        break;
      case 19:

        setSlotCount(1);
        // A single slot covers the whole screen.
        setSlotSprite(0, 0, 0, BitMask.screenWidth, BitMask.screenHeight, 4096L, 4096L, 0);
        break;
    }
  }


  /**
   * Sizes the box from frame 0 of anim, clamped to the screen width and to the screen height minus
   * 60, then centres it in that area. For a 300x200 frame on a 240x320 screen this gives boxW 240
   * and boxX 0, with boxH 200 and boxY (260-200)/2 = 30. If anim is null, the previous box is
   * kept.
   */
  private void centerPanel() {
    if (anim == null) {
      return;
    }
    boxW = anim.width(0);
    boxH = anim.height(0);
    if (boxW > BitMask.screenWidth) {
      boxW = BitMask.screenWidth;
    }
    if (boxH > BitMask.screenHeight - 60) {
      boxH = BitMask.screenHeight - 60;
    }
    boxX = (BitMask.screenWidth - boxW) / 2;
    boxY = (BitMask.screenHeight - 60 - boxH) / 2;

  }


  /**
   * Returns the first index whose kind equals gameState.currentKind and whose palette and
   * byteTable entries match the pair, or -1 if none does. useSkill passes these same two table
   * entries to setTile as x and y.
   */
  private static int findEntry(int paletteValue, int byteValue) {
    for (int found = 0; found < tileKindsA.length; found++) {
      if (gameState.currentKind == tileKindsA[found] && paletteValue == palette[found] && byteValue == byteTable[found]) {
        return found;
      }
    }
    return -1;
  }

  /**
   * A slot that is already flagged loads mapRows script 8 and returns false without rolling.
   * Otherwise checkRoll decides success from the two cost tables. On success the slot, or its
   * whole group, is flagged and tile 46 is written at the stored cell.
   */
  private boolean useSkill(int slot) {
    if (gameState.flags[slot]) {
      loadScript(8);
      return false;
    }
    boolean ok;
    if (ok = checkRoll(tileCostsA[slot], tileCostsB[slot])) {
      int found = -1;
      search:
      for (int g = 0; g < groups.length; g++) {
        for (int m = 0; m < groups[g].length; m++) {
          if (groups[g][m] == slot) {
            found = g;
            break search;
          }
        }
      }
      int group = found;
      if (group == -1) {
        gameState.flags[slot] = true;
        setTile(palette[slot], byteTable[slot], 46);
        repaintCell(palette[slot], byteTable[slot]);
      } else {
        // Every member of the group is flagged, but only members whose kind matches the current
        // kind get their cell rewritten, so cells of other kinds keep their tile.
        for (int n = 0; n < groups[group].length; n++) {
          int id = groups[group][n];
          gameState.flags[id] = true;
          if (gameState.currentKind == tileKindsA[id]) {
            setTile(palette[id], byteTable[id], 46);
            repaintCell(palette[id], byteTable[id]);
          }
        }
      }
    }
    // The message code is 59 on failure, otherwise it is chosen from the cost tables. For the
    // special case, a tileCostsA of 100 gives 561+100-89 = 572 and also sets unlocked[8].
    int code;
    if (!ok) {
      code = 59;
    } else if (isBoss(tileCostsA[slot])) {
      BitMask.showMessage(6, 349 + 2 * tileCostsA[slot]);
      code = 54;
    } else if (isSpecial(tileCostsA[slot])) {
      setChoice(0, 0);
      code = 561 + tileCostsA[slot] - 89;
      if (tileCostsA[slot] == 100) {
        gameState.unlocked[8] = true;
      }
    } else if (tileCostsB[slot] == -1) {
      code = 56;
    } else if (tileCostsB[slot] == -2) {
      code = 57;
    } else {
      BitMask.showMessage(3, tileCostsB[slot] + "");
      code = 58;
    }
    // The code is split high byte first: 572 becomes bytes 2 and 60.
    scriptHeader[0] = 10;
    scriptHeader[1] = (byte) (code >> 8);
    scriptHeader[2] = (byte) code;
    // setScript makes 10 the currentMode at once, which leaves the two code bytes for
    // readUnsignedShort.
    setScript(scriptHeader);
    return ok;
  }


  private boolean hasScript() {
    if (mapBytes != null) {
      return true;
    }
    return false;
  }

  /**
   * At the end of the array, or on a 0 byte, returns false and sets currentMode to 0 without
   * advancing, so 0 acts as a terminator and repeated calls keep returning false. Each new opcode
   * resets layoutType, which drawState reads.
   */
  private boolean nextOpcode() {
    if (mapBytes.length - 1 < scriptPos) {
      currentMode = 0;
      return false;
    }
    if (mapBytes[scriptPos] == 0) {
      currentMode = 0;
      return false;
    }
    currentMode = mapBytes[scriptPos++];
    layoutType = 0;

    return true;
  }

  /**
   * Signed read that returns 0 past the end without moving the cursor.
   */
  private byte readByte() {
    if (mapBytes.length - 1 < scriptPos) {
      return 0;
    }
    return mapBytes[scriptPos++];
  }

  /**
   * Masks with 255 so the result is 0 to 255.
   */
  private int readUnsignedByte() {
    if (mapBytes.length - 1 < scriptPos) {
      return 0;
    }
    return mapBytes[scriptPos++] & 255;
  }

  /**
   * Needs two bytes left; with only one left it returns 0 and leaves that byte unread. The bytes
   * 2, 60 read back as 572.
   */
  private int readUnsignedShort() {
    if (mapBytes.length - 1 < scriptPos + 1) {
      return 0;
    }
    int hi = mapBytes[scriptPos++] & 255;
    return hi << 8 | mapBytes[scriptPos++] & 255;
  }

  /**
   * mapBytes must not be null here, because nextOpcode reads its length at once. scriptIndex is
   * cleared, and loadScript sets it afterwards.
   */
  private void setScript(byte[] script) {
    mapBytes = script;
    scriptPos = 0;
    nextOpcode();
    canScroll = false;
    scriptIndex = -1;
  }

  /**
   * Script indexes 4 and 5 also clear the target.
   */
  private void loadScript(int index) {
    setScript(mapRows[index]);
    scriptIndex = index;
    if (scriptIndex == 4 || scriptIndex == 5) {
      setTarget(-1, -1);
    }
  }


  /**
   * The unsigned shift drops the sign bit, so the result lies in 0 to bound-1. bound must be
   * positive.
   */
  private static int randomBelow(int bound) {
    return (random.nextInt() >>> 1) % bound;
  }


  /**
   * Insertion sort of buffer by ascending y. Entries of 0 or more use effectOffsetsY, and negative
   * entries use the player's y. Equal keys end up in reverse of their prior order, because the
   * inner loop only stops on a strictly smaller key.
   */
  private void sortSlots() {
    for (int i = 1; i < buffer.length; i++) {
      byte cur = buffer[i];
      int key = cur >= 0 ? effectOffsetsY[cur] : playerPos[1];
      int j = i;
      while (j > 0) {
        byte prev = buffer[j - 1];
        if (key > (prev >= 0 ? effectOffsetsY[prev] : playerPos[1])) {
          break;
        }
        buffer[j] = prev;
        j--;
      }
      buffer[j] = cur;
    }
  }


  /**
   * historyTop points at the last stored entry and is -1 when empty. Once it passes 34, every
   * entry shifts left by one and the oldest is lost, so history must hold at least 36 entries. The
   * method returns true on every call.
   */
  private static boolean pushHistory(short value) {
    if (34 < gameState.historyTop) {
      for (int i = 0; i < gameState.history.length - 1; i++) {
        gameState.history[i] = gameState.history[i + 1];
      }
      gameState.historyTop--;
    }
    gameState.historyTop++;
    gameState.history[gameState.historyTop] = value;
    return true;
  }

  /**
   * Returns 0 when the history is empty.
   */
  private static int popHistory() {
    if (gameState.historyTop < 0) {
      return 0;
    }
    return gameState.history[gameState.historyTop--];
  }

  /**
   * For kind 0, tiles 55-60 pick row 64 or 65 at random and tiles 61-65 pick row 66. Other tiles
   * pick a row from the 32-cell block: at (65, 40) that is 64/32 + (40/32 << 3) = 10. The method
   * then returns one of the 8 entries in that row of tileIndex, read unsigned. Other kinds use
   * fixedTerrain, and -1 means there is no entry.
   */
  private int chooseTileIndex() {
    int index;
    if (gameState.currentKind == 0) {
      if (getTile(playerPos[0], playerPos[1]) >= 55 && getTile(playerPos[0], playerPos[1]) <= 60) {
        index = 64 + (random.nextInt() >>> 1) % 2;
      } else if (getTile(playerPos[0], playerPos[1]) >= 61 && getTile(playerPos[0], playerPos[1]) <= 65) {
        index = 66;
      } else {
        index = (playerPos[0] - 1) / 32 + (playerPos[1] / 32 << 3);
      }
    } else {
      index = fixedTerrain;
    }
    if (index == -1) {
      return -1;
    }
    return tileIndex[(index << 3) + (random.nextInt() >>> 1) % 8] & 255;
  }

  /**
   * For kind 0, tiles 15-23 give 1, 24-28 give 4, and 29-33 or 49 give 5. Tiles 55-60 give 3
   * inside any room rectangle (x0, y0, x1, y1 inclusive) and 2 outside, tiles 61-65 give 6, and
   * all others give 0. Other kinds return defaultTerrain.
   */
  private int terrainType() {
    byte tile = getTile(playerPos[0], playerPos[1]);
    if (gameState.currentKind == 0) {
      if (tile < 15 || tile > 23) {
        if (tile >= 24 && tile <= 28) {
          return 4;
        }
        if (tile >= 29 && tile <= 33) {
          return 5;
        }
        if (tile == 49) {
          return 5;
        }
        if (tile >= 55 && tile <= 60) {
          for (int r = 0; r < rooms.length; r++) {
            if (rooms[r][0] <= playerPos[0] && rooms[r][2] >= playerPos[0] && rooms[r][1] <= playerPos[1] && rooms[r][3] >= playerPos[1]) {
              return 3;
            }
          }
          return 2;
        }
        if (tile >= 61 && tile <= 65) {
          return 6;
        }
        return 0;
      }
      return 1;
    }
    return defaultTerrain;
  }

  /**
   * Both checks run while screen still differs from nextScreen, before super.update2. Screens 5
   * and 8 skip the layout rebuild because battle and menu handle them.
   */
  public final void update2() {
    if (screen != 5 && screen != 8 && screen != nextScreen) {
      drawState(nextScreen);
    }
    if (screen != nextScreen && nextScreen == 12) {
      setTarget(-1, -1);
    }
    super.update2();
    if (screen == 5) {
      battle.update2();
    } else if (screen == 8) {
      menu.onSceneChange();
    }
  }


  /**
   * Counts autoDelay down first, then acts only on every tenth frame. For kind 0, phases 3 and 2
   * force targets 12 and 8. The choice is made only when canUse returns false for both the target
   * and 0.
   */
  private static void tickAutoSelect() {
    if (autoDelay > 0) {
      autoDelay--;
    } else if (BitMask.frameCounter % 10 != 0) {
    } else {
      int target;
      if (gameState.currentKind == 0) {
        if (gameState.phase == 3) {
          target = 12;
        } else if (gameState.phase == 2) {
          target = 8;
        } else {
          target = autoTarget;
        }
      } else {
        target = autoTarget;
      }
      if (target != -1 && !canUse(0, target) && !canUse(0, 0)) {
        resetSelection(0);
        setChoice(0, target);
      }
    }
  }

  /**
   * For kind 0, tile 38, cell (153,147) and phase 3 never trigger, and phase 2 caps the threshold
   * at 1. Those cases, trap tiles and cells with no tile index all return without changing
   * encounterRoll. A threshold of 5 gives a 5 percent chance.
   */
  private boolean shouldEncounter() {
    if (gameState.currentKind == 0) {
      if (38 == getTile(playerPos[0], playerPos[1])) {
        return false;
      }
      if (playerPos[0] == 153 && playerPos[1] == 147) {
        return false;
      }
      if (gameState.phase == 3) {
        return false;
      }
      if (gameState.phase == 2 && 1 < encounterRoll) {
        encounterRoll = 1;
      }
    }
    if (checkTrapTile()) {
      return false;
    }
    if (chooseTileIndex() == -1) {
      return false;
    }
    if (randomBelow(100) < encounterRoll) {
      encounterRoll = -2 - randomBelow(4);
      return true;
    }
    encounterRoll++;
    if (15 < encounterRoll) {
      encounterRoll = 15;
    }
    return false;
  }

  // ----------------------------
  // 文字换行
  // ----------------------------

  private static String[][] wrapText(String text) {
    // Splits text into rows of four lines, wrapping at spaces once a line would pass
    // screenWidth-10. "%n" or "%N" ends a line, and "%c" or "%C" ends it and starts a new row. The
    // loop runs up to i == length so the last word is flushed as a hard break.
    byte[] bytes = BitMask.toBytes(text);
    Vector rows = new Vector();
    int count = 0;
    int start = 0;
    int wordStart = 0;
    int lineWidth = 0;
    int length = text.length();
    for (int i = 0; i <= length; i++) {
      int resetLine = 0;
      int hardBreak = 0;
      int space = 0;
      if (i == length || text.startsWith("%n", i) || text.startsWith("%N", i)) {
        hardBreak = 1;
      } else if (text.startsWith("%c", i) || text.startsWith("%C", i)) {
        resetLine = 1;
      } else if (text.charAt(i) == ' ') {
        space = 1;
      }

      if (space != 0 || hardBreak != 0 || resetLine != 0) {
        // Measures the word from wordStart up to the character before the break.
        int w = BitMask.measureText(bytes, wordStart, i - 1);
        if (lineWidth > 0 && lineWidth + w > BitMask.screenWidth - 10) {
          count = addWrappedLine(rows, count, text.substring(start, wordStart));
          start = wordStart;
          wordStart = i;
          lineWidth = w;
        } else {
          wordStart = i;
          lineWidth += w;
        }

        if (hardBreak != 0 || resetLine != 0) {
          count = addWrappedLine(rows, count, text.substring(start, i));
          // Skips the second character of the two-character marker, so the next line starts just
          // after it.
          i++;
          start = i + 1;
          wordStart = i + 1;
          lineWidth = 0;
          if (resetLine != 0) {
            count = 0;
          }
        }
      }
    }

    String[][] result = new String[rows.size()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = (String[]) rows.elementAt(i);
    }
    return result;
  }

  /**
   * count is the next free line in the last row; 0 opens a new row of four empty strings. After
   * the fourth line, count wraps to 0 so the next line opens a new row.
   */
  private static int addWrappedLine(Vector rows, int count, String text) {
    String[] cells;
    if (count == 0) {
      cells = new String[4];
      for (int c = 0; c < cells.length; c++) {
        cells[c] = "";
      }
      rows.addElement(cells);
    } else {
      cells = (String[]) rows.elementAt(rows.size() - 1);
    }
    cells[count++] = text.trim();
    if (count == 4) {
      count = 0;
    }
    return count;
  }

  private boolean isBusy() {
    if (stepState != 0) {
      return true;
    }
    return false;
  }

  /**
   * Starts the step sequence in state 1. arg later picks the text that drawHud shows in phase 0.
   */
  private void beginStep(int arg) {
    stepState = 1;
    stepArg = arg;
  }

  /**
   * Moves one state per call. State 1 clears the target, state 2 sets dirty3, and state 3 sets up
   * a selection at mapId 8 and rebuilds the layout. State 4 polls updateSelection, rebuilding the
   * layout when mapId changes, and finishes when mapId reaches 12 by setting stepState back to 0,
   * which makes isBusy false.
   */
  private void runStep2() {
    switch (stepState) {
      case 0:
        break;
      case 1:
        setTarget(-1, -1);
        stepState = 2;
        break;
      case 2:
        dirty3 = true;
        stepState = 3;
        break;
      case 3:
        mapId = 8;
        autoMode = false;
        chapter = 0;
        category = 0;
        mode = 1;
        actionKind = 16;
        frameCount = 0;
        stepState = 4;
        drawState(screen);
        break;
      case 4: {
        int next;
        if ((next = updateSelection(mapId, chapter, category)) != mapId) {
          mapId = next;
          drawState(screen);
        }
        if (mapId == 12) {
          autoMode = true;
          mode = 0;
          stepState = 0;
        }
        break;
      }
    }
  }

  private void drawHud(Graphics graphics) {
    switch (gameState.phase) {
      case 1:
        // Phases 1 and 2 draw at ((screenWidth-24)/2, screenHeight/2-6).
        display.draw(graphics, playerPos[2], 0, 0 + (BitMask.screenWidth - 24 >> 1), 0 + (BitMask.screenHeight >> 1) - 6);
        break;
      case 2:
        // Skipped only when the player tile is (153,147) and animFrame is 0.
        if ((gameState.playerTile[0] == 153 && gameState.playerTile[1] == 147 && animFrame == 0 ? 1 : 0) == 0) {
          iconB.draw(graphics, playerPos[2], lastDrawFlip, 0 + (BitMask.screenWidth - 24 >> 1), 0 + (BitMask.screenHeight >> 1) - 6);
        }
        break;
      case 3:
        effectSprite.draw(graphics, gameState.partyIds[2], 0, 112, 106);
        break;
      case 0:
        // stepArg 0, 1 and 2 show text ids 17, 18 and 19; other values draw nothing.
        switch (stepArg) {
          default:
            break;
          case 0:
            textRenderer.drawText(graphics, 17, BitMask.screenWidth / 2, BitMask.screenHeight / 2);
            break;
          case 1:
            textRenderer.drawText(graphics, 18, BitMask.screenWidth / 2, BitMask.screenHeight / 2);
            break;
          case 2:
            textRenderer.drawText(graphics, 19, BitMask.screenWidth / 2, BitMask.screenHeight / 2);
            break;
        }
        break;
    }
  }

  /**
   * While isBusy2 is true, returns false without consuming the operand, so it is read again on a
   * later call. When pending is non-zero the byte becomes autoTarget, which tickAutoSelect uses;
   * otherwise the byte is consumed and dropped.
   */
  private boolean readChoice() {
    if (isBusy2()) {
      return false;
    }
    int value = readUnsignedByte();
    if ((pending != 0 ? 1 : 0) != 0) {
      autoTarget = value;
      selectItem(value);
      return true;
    }
    return true;
  }

  private boolean readTarget() {
    if (isBusy2()) {
      return false;
    }
    int value;
    // Operand 60 calls setChoice(0, 0); any other value is passed as setChoice(1, value).
    if ((value = readUnsignedByte()) == 60) {
      setChoice(0, 0);
    } else {
      setChoice(1, value);
    }
    return true;
  }


  /**
   * x and y must be 0 to 255. (153,147) maps to 153*256+147 = 39315. A y above 255 spills into the
   * next x column, and an index outside the array throws ArrayIndexOutOfBoundsException.
   */
  private void setTile(int x, int y, int value) {
    tiles[(x << 8) + y] = (byte) value;
  }

  private byte getTile(int x, int y) {
    return tiles[(x << 8) + y];
  }


  public final void resetGame2() {
    menu.leave();
  }


  /**
   * Clears the command count and edge flags, recentres the view, and marks the screen not ready.
   */
  private void resetState() {
    cmdCount = 0;
    edgeFlags = 0;
    recenterView();
    ready = false;
  }


}

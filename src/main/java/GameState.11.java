/*
 * Draws one frame of a battle scene onto the shared canvasGraphics, which must be set before any
 * drawing method runs. drawBattle fills the screen black, clips to the area above the bottom 58
 * pixels, copies MainCanvas.screenImage, then draws the background, the four hero slots, each
 * living enemy and finally the selection glyphs on top. All state lives in static fields shared
 * with other code. unitStats rows are indexed by unit id, activeUnits lists the ids to draw,
 * selectionMasks keeps heroes in rows 0–3 and enemies at id + 4, and animFrame and enemyCount
 * drive animation timing.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen {
    public static Sprite mainSprite;
    public static Sprite auxSprite;
    public static int battlePhase;
    public static int battleStep;
    public static int animFrame = 0;
    public static int selectedIndex;
    public static int battleTurn;
    /**
     * Picked by column 37 of a unit row in drawUnitSprite and drawUnitOutline, while drawHighlight
     * always uses slot 0.
     */
    private static Sprite[] heroes = new Sprite[4];
    /**
     * Indexed like heroes, by column 37 of a unit row; drawUnitMarker decodes the entry into a
     * text parameter.
     */
    private static byte[][] dataBlocks = new byte[4][];
    public static int currentSelectedId;
    /**
     * Only the first byte of each row is read, and it is compared against one of the five single
     * bits 64, 32, 16, 8 and 4.
     */
    public static byte[][] selectionMasks;
    public static short[] heights;
    public static byte[] heightOffsets;
    public static int enemyCount = 0;
    public static int battleOption;
    public static Graphics canvasGraphics;
    public static short[][] enemyTemplates;
    public static int[][] unitStats;
    public static boolean isPaused = false;
    public static int activeGroupIndex;
    public static byte[][] groupMembers;
    public static byte[] activeUnits;
    private boolean active;
    public boolean ready;
    public static boolean finished;

    private static void drawUnitSprites(boolean friendly, boolean enemy) {
        if (friendly) {
            for (int i = 0; i < 4; i++) {
                if ((Screen.party.members[i].state & 3) == 0) {
                    for (int j = 0; j < 5; j++) {
                        if (selectionMasks[i][0] == (byte) (64 >>> j)) {
                            // Glyph index j*2 + animFrame%10/5 flips between two frames every five
                            // ticks: animFrame 7 gives 7/5 = 1, so j*2+1. In portrait with width
                            // 240, slot 1 and heights 0, x = 240-50+10+5 = 205. Landscape moves x
                            // left by another 68 and y down by 14.
                            Screen.fontSmall.draw(canvasGraphics, j * 2 + 0 + animFrame % 10 / 5, MainCanvas.screenWidth - ((MainCanvas.screenHeight > MainCanvas.screenWidth ? 0 : 68) + 50) + 10 + i * 5 - heights[i], (MainCanvas.screenHeight > MainCanvas.screenWidth ? (MainCanvas.screenHeight - 0 - 58 - 160) / 2 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? 10 : -5) : (MainCanvas.screenHeight - 0 - 58 - 160) / 2 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? 10 : -5) + 10 + 9) + 0 + i * 40 - heightOffsets[i]);
                        }
                    }
                }
            }
        }
        if (enemy) {
            for (int i = 0; i < activeUnits.length; i++) {
                // Column 26 must equal 1 for an enemy to be drawn here or in drawBattle.
                if (unitStats[activeUnits[i]][26] == 1) {
                    int offsetY = unitStats[activeUnits[i]][33];
                    for (int c = 0; c < 5; c++) {
                        if (selectionMasks[activeUnits[i] + 4][0] == (byte) (64 >>> c)) {
                            // Enemy glyphs start at index 10, so they never share frames with the
                            // hero glyphs 0–9.
                            Screen.fontSmall.draw(canvasGraphics, c * 2 + 10 + animFrame % 10 / 5, unitStats[activeUnits[i]][1], unitStats[activeUnits[i]][2] + offsetY);
                        }
                    }
                }
            }
        }
    }

    private static void drawUnit(int i) {
        drawUnitSprite(i, isPaused);
    }

    private static void drawUnitSprite(int idx, boolean drawShadow) {
        int currentFrame = 0;
        int[] unit = unitStats[idx];
        Sprite sprite = heroes[unit[37]];

        // The cascade keeps only the last match. Negative column 32 leaves frame 0, 0 gives the
        // template frame, 1 is forced back to 0, 2 and 4 give 11, 3 gives 10, and 5 or more give
        // the template frame. Column 36 set to 1 or 2 then overrides with 10 or 11.
        if (unit[32] >= 0) currentFrame = (int) enemyTemplates[unitStats[idx][0]][3];
        if (unit[32] >= 1) currentFrame = 10;
        if (unit[32] >= 2) currentFrame = 11;
        if (unit[32] >= 3) currentFrame = 10;
        if (unit[32] >= 4) currentFrame = 11;
        if (unit[32] >= 5) currentFrame = (int) enemyTemplates[unit[0]][3];
        if (unit[32] == 1) currentFrame = 0;
        if (unit[36] == 1) currentFrame = 10;
        else if (unit[36] == 2) currentFrame = 11;

        // 10 and 11 select the second-to-last and last frame of the sprite
        if (drawShadow) {
            // Any bit above the low seven in column 24 makes the sprite use a horizontal offset
            // built from the unit x, column 38 and half the first frame's width.
            if ((unit[24] & ~0x7f) != 0)
                sprite.xOffset = unit[1] + unit[38] + sprite.getFrameWidth(0) / 2;

            // A template frame that is itself 10 or 11 is also remapped to the last frames.
            sprite.frame = currentFrame == 11 ? (sprite.data.frameCount - 1) : (currentFrame == 10 ? (sprite.data.frameCount - 2) : currentFrame);
            // Used when isPaused is true; this overload also shifts y by column 33 and passes
            // animFrame.
            sprite.draw(canvasGraphics, 0, unit[1], unit[2] + unit[33], animFrame, 15, 16, 8);
        } else {
            if ((unit[24] & ~0x7f) != 0)
                sprite.xOffset = unit[1] + unit[38] + sprite.getFrameWidth(0) / 2;

            sprite.frame = currentFrame == 11 ? (sprite.data.frameCount - 1) : (currentFrame == 10 ? (sprite.data.frameCount - 2) : currentFrame);
            sprite.draw(canvasGraphics, 0, unit[1], unit[2]);
        }
        // Reset after drawing because the sprite object is shared across units, so a stale offset
        // would carry into the next unit drawn with it.
        sprite.xOffset = -1;
    }

    private static void drawUnitMarker(int idx) {
        int[] unit;
        // Markers appear only for column 32 values other than 0 and not above 7, which includes
        // negative values.
        if ((unit = unitStats[idx])[32] == 0 || unit[32] > 7) return;

        if (unit[30] == 1 || unit[30] == 2) {
            int color = -1;
            // Value 32 or less picks colour 13, 33–64 picks 14, and anything higher keeps -1. The
            // label id grows by two per step, so value 5 reads label 583.
            if (unit[9] <= 32) color = 13;
            else if (unit[9] <= 64) color = 14;

            Screen.drawLabeledButton(canvasGraphics, 0, 0, MainCanvas.screenWidth, -1, 573 + 2 * unit[9], color);
        } else if (unit[30] == 3) {
            // The text parameter must be set before the panel is drawn, because panel 15 is drawn
            // right after it.
            MainCanvas.setTextParam(10, MainCanvas.decodeValue(dataBlocks[unit[37]]));
            Screen.drawLabeledPanel(canvasGraphics, 0, 0, MainCanvas.screenWidth, -1, 15, -1);
        }
    }

    private static void drawUnitOutline(int idx) {
        int[] unit = unitStats[idx];
        Sprite sprite = heroes[unit[37]];
        sprite.frame = (int) enemyTemplates[unit[0]][3];
        // Passes 4 - enemyCount, where drawHighlight passes enemyCount itself with the last flag
        // true.
        sprite.draw(canvasGraphics, 0, unit[1], unit[2], 4, 4 - enemyCount, false);
    }

    private static void drawHighlight(int index) {
        // mapBytes holds 15-byte records; selectedIndex 2 reads byte 33 and compares it with the
        // unit's type id in column 0.
        if (unitStats[index][0] == (Screen.mapBytes[selectedIndex * 15 + 3] & 0xFF)) {
            heroes[0].frame = (int) enemyTemplates[unitStats[index][0]][3];
            heroes[0].draw(canvasGraphics, 0, unitStats[index][1], unitStats[index][2], 4, enemyCount, true);
        }
        // on these steps the battle area is covered with white
        if (enemyCount == 1 || enemyCount == 5)
        {
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight - 0 - 58);
        }
    }

    /**
     * In single-select mode a cursor is drawn on every eligible target and the method returns.
     * Otherwise one cursor is drawn at currentSelectedId, which indexes a hero slot or, for units,
     * the active group's member list.
     */
    private static void drawCursor(boolean singleSelect, boolean isUnitTargeting) {
        int x, y;
        Sprite sprite;
        if (isUnitTargeting) {
            if (singleSelect) {
                for (int i = 0; i < unitStats.length; i++) {
                    int[] unit;
                    if ((unit = unitStats[i])[26] == 1) {
                        int offset = unit[35];
                        // The cursor sits at half of column 34 plus column 33 below the unit y,
                        // shifted right by column 35.
                        int offsetH = unit[34] / 2 + unit[33];
                        Screen.fontHeading.draw(canvasGraphics, 1, unit[1] + offset, unit[2] + offsetH);
                    }
                }
                return;
            }
            // get cursor location
            int[] unit = unitStats[groupMembers[activeGroupIndex][currentSelectedId]];
            x = unit[35];
            y = unit[34] / 2 + unit[33];
            sprite = Screen.fontHeading;
            sprite.draw(canvasGraphics, 1, unit[1] + x, unit[2] + y);
        } else {
            if (singleSelect) {
                for (int i = 0; i < 4; i++) {
                    // A hero slot gets a cursor only when the low two state bits are clear, the
                    // same test the hero glyphs use.
                    if ((Screen.party.members[i].state & 3) == 0) {
                        x = i * 5 - heights[i];
                        y = i * 40 - heightOffsets[i];
                        Screen.fontHeading.draw(canvasGraphics, 0,
                            MainCanvas.screenWidth - ((MainCanvas.screenHeight > MainCanvas.screenWidth ? 0 : 68) + 50) + x - 10 - 5, (MainCanvas.screenHeight > MainCanvas.screenWidth ? (MainCanvas.screenHeight - 0 - 58 - 160) / 2 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? 10 : -5) : (MainCanvas.screenHeight - 0 - 58 - 160) / 2 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? 10 : -5) + 10 + 9) + y + 8);
                    }
                }
                return;
            }
            // get cursor location
            x = currentSelectedId * 5 - heights[currentSelectedId];
            y = currentSelectedId * 40 - heightOffsets[currentSelectedId];
            sprite = Screen.fontHeading;
            sprite.draw(canvasGraphics, 0,
                MainCanvas.screenWidth - ((MainCanvas.screenHeight > MainCanvas.screenWidth ? 0 : 68) + 50) + x - 10 - 5, (MainCanvas.screenHeight > MainCanvas.screenWidth ? (MainCanvas.screenHeight - 0 - 58 - 160) / 2 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? 10 : -5) : (MainCanvas.screenHeight - 0 - 58 - 160) / 2 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? 10 : -5) + 10 + 9) + y + 8);
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // This clip stays in force for all later drawing in the frame, so nothing reaches the
        // bottom 58-pixel strip. Anchor 20 is the MIDP TOP|LEFT.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight - 0 - 58);
        g.drawImage(MainCanvas.screenImage, 0, 0, 20);
    }

    // redraws the background, the heroes, the enemies and their status marks
    private void drawBattle(boolean friendly, boolean enemy) {
        clearScreen(canvasGraphics);
        Screen.drawBackground(canvasGraphics, super.screenMode == 5);
        if (friendly) {
            for (int i = 0; i < 4; i++) {
                drawHero(i);
            }
        }
        if (enemy) {
            for (int i = 0; i < activeUnits.length; i++) {
                if (unitStats[activeUnits[i]][26] == 1) {
                    // Either of the low two bits of column 24 replaces the normal draw. Byte 0 of
                    // the selected map record then chooses between the highlight (value 3) and the
                    // outline.
                    if ((unitStats[activeUnits[i]][24] & 3) != 0) {
                        if ((Screen.mapBytes[selectedIndex * 15 + 0] & 0xFF) == 3) {
                            drawHighlight(activeUnits[i]);
                        } else {
                            drawUnitOutline(activeUnits[i]);
                        }
                    } else {
                        drawUnit(activeUnits[i]);
                    }
                }
            }
        }
        // Glyphs are drawn after all units so they always appear on top of them.
        drawUnitSprites(friendly, enemy);
    }
}

/*
 * Renders one frame of the current battle action's effect animation onto canvasGraphics, working
 * only from shared static state. The action is actionData[turnOrder[selectedSlot]]: column 1 is
 * the acting unit and column 2 is a row of Screen.textLines. That row's column 1 picks a placement
 * mode, column 6 the animation set and column 7 flag bits. Per-target modes draw their effect,
 * sprites and markers and then return early. The other modes compute an anchor x/y and continue:
 * background effects, then sprites and overlay, then foreground effects. canvasGraphics and the
 * battle tables must be filled before drawScene is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all callers share one battle's state and drawScene reads it without
 * receiving parameters.
 */
public final class GameState extends Screen {
    public static Sprite activeMon;
    /**
     * drawScene treats this as a 1-based frame counter: zero or below draws nothing, and any
     * positive value draws frame seatCountdown - 1.
     */
    public static int seatCountdown;
    public static int[] calcResult = {
            0, 0, 0
    };
    public static int selectedIndex;
    public static Sprite cursorSprite;
    public static int stage;
    public static int textStartX;
    /**
     * Four hero slots; null slots are skipped when effect 44 moves them.
     */
    private static Sprite[] heroes = new Sprite[4];
    /**
     * Rows are indexed by turnOrder entries; drawScene reads column 1 as the acting unit index and
     * column 2 as the effect row in Screen.textLines.
     */
    public static int[][] actionData;
    /**
     * Per-slot adjustments: heights is subtracted from an effect's x and heightOffsets is added to
     * its y when the effect is placed on one of the four slots.
     */
    public static short[] heights;
    public static byte[] heightOffsets;
    public static int homeX;
    public static int[] altWaitTimers;
    public static int[] turnOrder;
    public static int selectedSlot;
    public static Graphics canvasGraphics;
    public static short[][] enemyTemplates;
    /**
     * Per-unit rows: columns 1 and 2 give a base position, 33 to 35 add offsets (35 is halved to
     * centre horizontally), and column 26 decides whether a unit is drawn.
     */
    public static int[][] unitStats;
    public static int centerX;
    /**
     * Each entry indexes unitStats; its order sets the stagger of per-target effects.
     */
    public static byte[] activeUnits;
    /**
     * Indexed by stage; effect 49 reads columns 1 and 2 when it reconfigures cursorSprite.
     */
    private static byte[][] animFrames;
    public static boolean animating;

    // Draws the effect animation of the action taken in the current turn.
    private static void drawScene() {
        // A counter of zero means no effect is running, so nothing, not even sprites, is drawn.
        if (seatCountdown <= 0) {
            return;
        }
        // For example, seatCountdown 1 draws frame 0.
        int frm = seatCountdown - 1;
        boolean flip = false;
        int effect = actionData[turnOrder[selectedSlot]][2];
        char flags1 = Screen.textLines[effect][7];
        char aniSet = Screen.textLines[effect][6];
        // Limits drawing to the full width and the screen height minus 58 pixels.
        canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
        // Bit 0 of the flags mirrors the unit sprites for the whole effect.
        if ((flags1 & 0x01) != 0) {
            flip = true;
        }
        int x;
        int y;
        // Modes 1 and 8 with flag bit 1 set play the effect on many targets and return. Without
        // that bit they use a fixed anchor. Mode 2 anchors on the acting unit. Every other mode
        // plays on the acting unit's slot and returns.
        switch (Screen.textLines[effect][1]) {
            case 1:
                // Each unit whose column 26 equals 1 gets its own copy of the effect, delayed 2
                // frames per position in activeUnits. At frm 5, position 0 shows frame 5 and
                // position 2 frame 1; position 3 would ask for frame -1 and is skipped.
                if ((flags1 & 0x02) != 0) {
                    for (int i = 0; i < 4; i++) {
                        drawUnitSprites(i);
                    }
                    for (int i = 0; i < activeUnits.length; i++) {
                        if (unitStats[activeUnits[i]][26] == 1) {
                            drawUnitSprite(activeUnits[i], flip);
                            boolean offscreen = Screen.mapGraphic.isOffscreen(aniSet, frm - i * 2);
                            if (frm - i * 2 >= 0 && !offscreen) {
                                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm - i * 2, unitStats[activeUnits[i]][35] / 2 + unitStats[activeUnits[i]][1],
                                        unitStats[activeUnits[i]][33] + unitStats[activeUnits[i]][34] + unitStats[activeUnits[i]][2]);
                            }
                        }
                    }
                    // Markers go in a second pass so they sit above every sprite and effect.
                    for (int i = 0; i < activeUnits.length; i++) {
                        if (unitStats[activeUnits[i]][26] == 1) {
                            drawUnitMarker(activeUnits[i]);
                        }
                    }
                    canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                    return;
                }
                // The anchor x is 0 in portrait and 68 in landscape, and y centres a 160-pixel
                // band in the clipped height: with a height of 320, (320 - 58 - 160) / 2 = 51.
                x = (Display.screenHeight > Display.screenWidth) ? 0 : 68;
                y = (Display.screenHeight - 58 - 160) / 2;
                break;
            case 2: {
                // The anchor is the acting unit's horizontal centre (column 1 plus half of column
                // 35) and its column 2 position plus offsets 33 and 34.
                int actingMon = actionData[turnOrder[selectedSlot]][1];
                x = unitStats[actingMon][35] / 2 + unitStats[actingMon][1];
                y = unitStats[actingMon][33] + unitStats[actingMon][34] + unitStats[actingMon][2];
                break;
            }
            case 8:
                // This tests the same bit 1 as flags1; the effect plays on all four slots, each
                // delayed 4 frames more than the one before.
                if ((Screen.textLines[effect][7] & 2) != 0) {
                    for (int i = 0; i < 4; i++) {
                        drawUnitSprites(i);
                        boolean offscreen = Screen.mapGraphic.isOffscreen(aniSet, frm - i * 4);
                        if (frm - i * 4 >= 0 && !offscreen) {
                            // With a 240-wide portrait screen this is 240 - 50 + 12 + 5i -
                            // heights[i] = 202 + 5i - heights[i], so each slot sits a little
                            // further right.
                            int xp = Display.screenWidth - (((Display.screenHeight > Display.screenWidth) ? 0 : 68) + 50) + 12 + i * 5 - heights[i];
                            int yp;
                            if (Display.screenHeight > Display.screenWidth) {
                                yp = (Display.screenHeight - 58 - 160) / 2 + 10;
                            } else {
                                yp = (Display.screenHeight - 58 - 160) / 2 - 5 + 10 + 9;
                            }
                            // Each slot is placed 40 pixels below the previous one.
                            yp += 24 + i * 40 + heightOffsets[i];
                            // These four effects each set a different mapGraphic.frameNo before
                            // drawing. From the sixth frame of a slot's own timeline they rise 32
                            // pixels per frame, so a local frame of 7 lifts the effect by 64
                            // pixels.
                            if (effect == 7 || effect == 11 || effect == 15 || effect == 27) {
                                if (effect == 11) {
                                    Screen.mapGraphic.frameNo = 4;
                                } else if (effect == 7) {
                                    Screen.mapGraphic.frameNo = 3;
                                } else if (effect == 15) {
                                    Screen.mapGraphic.frameNo = 2;
                                } else if (effect == 27) {
                                    Screen.mapGraphic.frameNo = 1;
                                }
                                if (frm - i * 4 >= 5) {
                                    yp -= (frm - i * 4 - 5) * 32;
                                }
                            }
                            Screen.mapGraphic.draw(canvasGraphics, aniSet, frm - i * 4, xp, yp);
                        }
                    }
                    for (int i = 0; i < activeUnits.length; i++) {
                        // Unlike the other modes, mode 8 draws any unit whose column 26 is
                        // non-zero, not just those equal to 1.
                        if (unitStats[activeUnits[i]][26] != 0) {
                            drawUnitSprite(activeUnits[i], flip);
                        }
                    }
                    for (int i = 0; i < activeUnits.length; i++) {
                        if (unitStats[activeUnits[i]][26] != 0) {
                            drawUnitMarker(activeUnits[i]);
                        }
                    }
                    canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                    return;
                }
                // The fixed anchor for mode 8 is the top edge of the screen.
                x = (Display.screenHeight > Display.screenWidth) ? 0 : 68;
                y = 0;
                break;
            default: {
                // The acting unit index is also used as a slot index into heights and
                // heightOffsets. The loop below only draws the effect when that index is 0 to 3.
                int actingMon = actionData[turnOrder[selectedSlot]][1];
                int xp = Display.screenWidth - (((Display.screenHeight > Display.screenWidth) ? 0 : 68) + 50) + 12 + actingMon * 5 - heights[actingMon];
                int yp;
                if (Display.screenHeight > Display.screenWidth) {
                    yp = (Display.screenHeight - 58 - 160) / 2 + 10;
                } else {
                    yp = (Display.screenHeight - 58 - 160) / 2 - 5 + 10 + 9;
                }
                yp += 24 + actingMon * 40 + heightOffsets[actingMon];
                for (int i = 0; i < 4; i++) {
                    drawUnitSprites(i);
                    // Drawing the effect right after its own slot's sprites lets later slots
                    // overdraw it.
                    if (actingMon == i) {
                        if (effect == 46) {
                            drawSpecialEffect(xp, yp, frm);
                        } else if (effect == 4) {
                            drawEffect(xp, yp, frm, actingMon, true);
                        } else if (effect == 31) {
                            // For effect 31 the clip's top edge moves up 32 pixels per frame and
                            // stops at 0, so the animation shows more of itself above yp each
                            // frame.
                            int sy = yp - frm * 32;
                            if (sy < 0) {
                                sy = 0;
                            }
                            canvasGraphics.setClip(0, sy, Display.screenWidth, Display.screenHeight - 58);
                            Screen.mapGraphic.draw(canvasGraphics, Screen.textLines[effect][6], frm, xp, yp);
                            canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                        } else {
                            Screen.mapGraphic.draw(canvasGraphics, Screen.textLines[effect][6], frm, xp, yp);
                        }
                    }
                }
                for (int i = 0; i < activeUnits.length; i++) {
                    if (unitStats[activeUnits[i]][26] == 1) {
                        drawUnitSprite(activeUnits[i], flip);
                    }
                }
                for (int i = 0; i < activeUnits.length; i++) {
                    if (unitStats[activeUnits[i]][26] == 1) {
                        drawUnitMarker(activeUnits[i]);
                    }
                }
                // Effect 4 ends by whiting out the whole battle area from frame 15 on.
                if (effect == 4 && frm >= 15) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                }
                // On this path the overlay comes last, above the effect.
                drawBattleOverlay(true, true);
                canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                return;
            }
        }
        // Only mode 2, and modes 1 and 8 without flag bit 1, reach this point. The first switch
        // draws what belongs under the sprites and overlay; the second switch draws what belongs
        // over them.
        boolean drawOverlay = true;
        switch (effect) {
            case 35:
                // Effect 35 fades the acting unit before any sprites are drawn.
                fadeScreen(frm, actionData[turnOrder[selectedSlot]][1], true);
                break;
            case 44: {
                // mapBytes holds 15 bytes per selectedIndex, with slot entries at offsets 3, 6, 9
                // and 12; 255 marks an empty slot. Frame 1 moves each present hero with 255, 1 and
                // frame 47 moves it back with 0, 0, using column 3 of its enemy template.
                if (frm == 1) {
                    for (int i = 0; i < 4; i++) {
                        int midx;
                        if (heroes[i] != null && (midx = Screen.mapBytes[selectedIndex * 15 + (3 + i * 3)] & 0xff) != 255) {
                            heroes[i].moveTo(255, 1, -1, enemyTemplates[midx][3]);
                        }
                    }
                }
                if (frm == 47) {
                    for (int i = 0; i < 4; i++) {
                        int midx;
                        if (heroes[i] != null && (midx = Screen.mapBytes[selectedIndex * 15 + (3 + i * 3)] & 0xff) != 255) {
                            heroes[i].moveTo(0, 0, -1, enemyTemplates[midx][3]);
                        }
                    }
                }
                // The fill stays black through frame 39, then brightens 36 per frame (frame 40 is
                // 36, frame 46 is 252) and turns white from frame 47. The overlay is turned off so
                // it does not cover the fill.
                if (frm < 40) {
                    canvasGraphics.setColor(0);
                } else if (frm < 47) {
                    canvasGraphics.setColor(Screen.packRgb((frm - 39) * 36, (frm - 39) * 36, (frm - 39) * 36));
                } else {
                    canvasGraphics.setColor(0xffffff);
                }
                canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                drawOverlay = false;
                break;
            }
            case 55:
                // During frames 10 to 27 the clip's left edge slides from x 136 leftwards 11
                // pixels per frame, reaching -51 at frame 27, which reveals animation set 3 from
                // right to left.
                if (frm >= 10 && frm < 28) {
                    canvasGraphics.setClip(136 - (frm - 10) * 11, (Display.screenHeight - 58 - 160) / 2, Display.screenWidth, Display.screenHeight - 58);
                    Screen.mapGraphic.draw(canvasGraphics, 3, frm, 0, (Display.screenHeight - 58 - 160) / 2);
                    canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                }
                // From frame 32 the screen turns white with a black box the size of the set's
                // frame 0, and the set plays inside it starting at frame 2 (frm - 30).
                if (frm >= 32) {
                    int width = Screen.mapGraphic.width(aniSet, 0);
                    int height = Screen.mapGraphic.height(aniSet, 0);
                    canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, (Display.screenHeight - 58 - 160) / 2, width, height);
                    Screen.mapGraphic.draw(canvasGraphics, aniSet, frm - 30, 0, (Display.screenHeight - 58 - 160) / 2);
                }
                break;
            default:
                break;
        }
        // Sprites are drawn after the background effects so they appear over them.
        for (int i = 0; i < 4; i++) {
            drawUnitSprites(i);
        }
        // Effect 35 shows only the acting unit instead of every unit whose column 26 is 1.
        if (effect == 35) {
            drawUnitSprite(actionData[turnOrder[selectedSlot]][1], flip);
        } else {
            for (int i = 0; i < activeUnits.length; i++) {
                if (unitStats[activeUnits[i]][26] == 1) {
                    drawUnitSprite(activeUnits[i], flip);
                }
            }
        }
        if (drawOverlay) {
            drawBattleOverlay(true, true);
        }
        // These foreground effects sit above the sprites and overlay and mostly use the anchor x/y
        // from the first switch.
        switch (effect) {
            case 6: {
                int xp = Display.screenWidth / 3;
                int yp = (Display.screenHeight - 58) / 2;
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, xp, yp);
                if (frm > 5 && frm < 22) {
                    for (int i = 0; i < 6; i++) {
                        // The sin/cos results are divided by 1000, so they are treated as scaled
                        // by 1000. Six sparks 60 degrees apart, at radius 24, turn 20 degrees per
                        // frame during frames 6 to 21.
                        int x3 = xp + 24 * cosDegrees(frm * 20 + i * 60) / 1000;
                        int y3 = yp + 24 * sinDegrees(frm * 20 + i * 60) / 1000;
                        Screen.mapGraphic.draw(canvasGraphics, 2, frm, x3, y3);
                    }
                }
                break;
            }
            case 14: {
                // The stretch is the distance from frame 25 (frm 10 gives 15) and is forced to 0
                // for frames 21 to 29.
                int stretchX = Math.abs(25 - frm);
                int stretchY = Math.abs(25 - frm);
                if (frm > 20 && frm < 30) {
                    stretchX = 0;
                    stretchY = 0;
                }
                if (frm == 0) {
                    // This runs only once, on the first frame of effect 14.
                    Screen.handleMenuAction(1, 41);
                }
                Screen.mapGraphic.drawScaled(canvasGraphics, aniSet, 30 + ((Display.screenHeight > Display.screenWidth) ? 0 : 68), (Display.screenHeight - 58 - 160) / 2, frm, stretchX, stretchY, 2);
                break;
            }
            case 32: {
                // Works like effect 31, but the clip's height shrinks by sy so its bottom edge
                // stays at the bottom of the battle area.
                int sy = y - frm * 32;
                if (sy < 0) {
                    sy = 0;
                }
                canvasGraphics.setClip(0, sy, Display.screenWidth, Display.screenHeight - 58 - sy);
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, x, y);
                canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                break;
            }
            case 40:
                Screen.mapGraphic.draw(canvasGraphics, Screen.textLines[effect][6], frm, x, y);
                // Four pairs of sparks circle the anchor. wait falls from 28 to 0 at frame 30, and
                // its square over 3 sets the angle, so the spin slows down. The radius falls from
                // 63 to a floor of 37 from frame 28. At frm 10 the angle offset is 400 / 3 = 133
                // and the radius is 55.
                if (frm >= 2 && frm < 38) {
                    int wait = 30 - frm;
                    int charge = 65 - frm;
                    if (wait < 0) {
                        wait = 0;
                    }
                    if (charge < 37) {
                        charge = 37;
                    }
                    for (int i = 0; i < 4; i++) {
                        int x2 = 55 + x + charge * sinDegrees(wait * wait / 3 + i * 90 + 90) / 1000;
                        int y2 = 69 + y + charge * cosDegrees(wait * wait / 3 + i * 90 + 90) / 1000;
                        Screen.mapGraphic.draw(canvasGraphics, 4 + i, frm - 3, x2, y2);
                        x2 = 58 + x + charge * sinDegrees(wait * wait / 3 + i * 90 + 45) / 1000;
                        y2 = 72 + y + charge * cosDegrees(wait * wait / 3 + i * 90 + 45) / 1000;
                        Screen.mapGraphic.draw(canvasGraphics, 8, frm - 3, x2, y2);
                    }
                }
                break;
            case 49:
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, (Display.screenHeight > Display.screenWidth) ? 0 : 68, (Display.screenHeight - 58) / 2);
                // Frames 21 to 24 tint the screen red by lowering green and blue through 255, 195,
                // 135 and 75.
                if (frm >= 21 && frm < 25) {
                    canvasGraphics.setColor(Screen.packRgb(255, 255 - (frm - 21) * 60, 255 - (frm - 21) * 60));
                    canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                }
                // Single white flashes on frames 15 and 18.
                if (frm == 15 || frm == 18) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                }
                // At frame 24 cursorSprite is rebuilt from the current stage's animFrames entry
                // and placed on the mode panel at centerX.
                if (frm == 24) {
                    cursorSprite.setTiles(10, 5, 1, animFrames[stage][2]);
                    cursorSprite.frameNo = animFrames[stage][2];
                    cursorSprite.setPanelDirect(Display.modePanel, animFrames[stage][1], centerX, 0, 0);
                }
                break;
            case 52:
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, x, y);
                // Eight sparks 45 degrees apart use the slowing spin of effect 40. Their radius
                // shrinks from 28 to a floor of 10 at frame 20, and they cycle through sets 4 to
                // 7.
                if (frm >= 2 && frm < 35) {
                    int wait = 30 - frm;
                    int charge = 30 - frm;
                    if (wait < 0) {
                        wait = 0;
                    }
                    if (charge < 10) {
                        charge = 10;
                    }
                    for (int i = 0; i < 8; i++) {
                        int x2 = x - 8 + charge * sinDegrees(wait * wait / 3 + i * 45 + 90) / 1000;
                        int y2 = y - 32 + charge * cosDegrees(wait * wait / 3 + i * 45 + 90) / 1000;
                        Screen.mapGraphic.draw(canvasGraphics, 4 + i % 4, frm - 3, x2, y2);
                    }
                }
                break;
            case 53:
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, 60 + ((Display.screenHeight > Display.screenWidth) ? 0 : 68), (Display.screenHeight - 58) / 2);
                // Frames 20 to 59 send three copies of image 33 along different orbits around a
                // point 30 pixels below the screen centre.
                if (frm >= 20 && frm < 60) {
                    int xp = 60 + ((Display.screenHeight > Display.screenWidth) ? 0 : 68) + 32 * sinDegrees(Math.abs(frm * 20 + 120)) / 1000;
                    int yp = (Display.screenHeight - 58) / 2 + 30 + 32 * cosDegrees(Math.abs(frm * 20 + 120)) / 1000;
                    Screen.mapGraphic.drawAt(canvasGraphics, 33, xp, yp);
                    xp = 60 + ((Display.screenHeight > Display.screenWidth) ? 0 : 68) + 32 * sinDegrees(Math.abs(frm * 15 + 240)) / 1000;
                    yp = (Display.screenHeight - 58) / 2 + 30 + 20 * cosDegrees(Math.abs(frm * 15 + 240)) / 1000;
                    Screen.mapGraphic.drawAt(canvasGraphics, 33, xp, yp);
                    xp = 60 + ((Display.screenHeight > Display.screenWidth) ? 0 : 68) + 40 * cosDegrees(frm * 15 + 180) / 1000;
                    yp = (Display.screenHeight - 58) / 2 + 30 + 32 * sinDegrees(frm * 15 + 180) / 1000;
                    Screen.mapGraphic.drawAt(canvasGraphics, 33, xp, yp);
                }
                break;
            case 54: {
                int xp = Display.screenWidth / 2;
                int yp = (Display.screenHeight - 58) / 2;
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, xp, yp);
                // The starting point is half the acting unit's column 34 above the anchor.
                int starty = y - unitStats[actionData[turnOrder[selectedSlot]][1]][34] / 2;
                if (frm >= 0 && frm < 10) {
                    Screen.mapGraphic.draw(canvasGraphics, 1, frm, x, starty);
                }
                // The phases are: set 1 at the unit for frames 0 to 9, a ring of radius 16 for
                // frames 8 to 14, and the ring shrinking 4 pixels per frame for frames 15 to 18.
                // Then one spark flies to the centre, set 3 plays for frames 25 to 37 and set 4
                // for frames 38 to 40.
                if (frm <= 7) {
                    break;
                }
                if (frm < 15) {
                    for (int i = 0; i < 6; i++) {
                        int x4 = x + 16 * cosDegrees(frm * 10 + i * 60) / 1000;
                        int y4 = starty + 16 * sinDegrees(frm * 10 + i * 60) / 1000;
                        Screen.mapGraphic.draw(canvasGraphics, 2, frm, x4, y4);
                    }
                    break;
                }
                if (frm < 19) {
                    for (int i = 0; i < 6; i++) {
                        int x4 = x + (16 - (frm - 15) * 4) * cosDegrees(frm * 10 + i * 60) / 1000;
                        int y4 = starty + (16 - (frm - 15) * 4) * sinDegrees(frm * 10 + i * 60) / 1000;
                        Screen.mapGraphic.draw(canvasGraphics, 2, frm, x4, y4);
                    }
                    break;
                }
                if (frm < 25) {
                    // The step is divided by 5 before it is multiplied, so it is rounded toward
                    // zero. With x 100 and xp 120 the step is -4, and frm 22 gives 100 + 12 = 112.
                    int x4 = x - (x - xp) / 5 * (frm - 19);
                    int y4 = starty - (starty - yp) / 5 * (frm - 19);
                    Screen.mapGraphic.draw(canvasGraphics, 2, frm, x4, y4);
                    break;
                }
                if (frm < 38) {
                    Screen.mapGraphic.draw(canvasGraphics, 3, frm - 25, xp, yp);
                    break;
                }
                if (frm <= 40) {
                    Screen.mapGraphic.draw(canvasGraphics, 4, frm - 38, xp, yp);
                }
                break;
            }
            case 55:
                // This is the foreground half of effect 55; its background half was drawn in the
                // first switch.
                if (frm >= 10 && frm < 25) {
                    Screen.mapGraphic.draw(canvasGraphics, 1, frm - 10, 0, (Display.screenHeight - 58 - 160) / 2);
                }
                if (frm >= 28 && frm < 30) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                }
                break;
            case 58:
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, x, y);
                // Pieces 6 down to 0 each start i frames later. Each piece's clip is a band just
                // above y that grows upward 30 pixels per frame until frame 14.
                for (int i = 0; i < 7; i++) {
                    if (frm >= i && frm < 15) {
                        int sy = y - (frm - i) * 30;
                        if (sy < 0) {
                            sy = 0;
                        }
                        canvasGraphics.setClip(0, sy, Display.screenWidth, (frm - i) * 30);
                        Screen.mapGraphic.drawAt(canvasGraphics, 6 - i, x - 24, y - 165);
                        canvasGraphics.setClip(0, 0, Display.screenWidth, Display.screenHeight - 58);
                    }
                }
                // From frame 39 the screen stays white.
                if (frm >= 39) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight - 58);
                }
                break;
            case 64: {
                int xp = 2 * Display.screenWidth / 3;
                int yp = (Display.screenHeight - 58) / 2;
                // A timer value of exactly 10000 switches the acting unit to a single alternate
                // animation, set 7.
                if (altWaitTimers[actionData[turnOrder[selectedSlot]][1]] == 10000) {
                    Screen.mapGraphic.draw(canvasGraphics, 7, frm, xp, yp);
                    break;
                }
                int starty = y - unitStats[actionData[turnOrder[selectedSlot]][1]][34] / 2;
                Screen.mapGraphic.draw(canvasGraphics, 5, frm, xp, yp);
                // The piece at the unit plays set 6 for frames 25 to 29 and set 4 for frames 30 to
                // 41. For frames 42 to 54 set 4 rises by the square of the frames since 41, so
                // frame 45 lifts it 16 pixels.
                if (frm >= 25) {
                    if (frm < 30) {
                        Screen.mapGraphic.draw(canvasGraphics, 6, frm, x, starty);
                    } else if (frm < 42) {
                        Screen.mapGraphic.draw(canvasGraphics, 4, frm, x, starty);
                    } else if (frm < 55) {
                        Screen.mapGraphic.draw(canvasGraphics, 4, frm, x, starty - (frm - 41) * (frm - 41));
                    }
                }
                // Particle i starts at frame 30 + i and flies from (xp, yp) to a corner around the
                // unit: 12 pixels left or right, 0 or 16 up. The trip takes 10 - i frames, and
                // that divisor is never zero because i stays below 4. The particles hold still
                // during frames 40 and 41, then rise with the unit piece and disappear at 55.
                for (int i = 0; i < 4 && frm >= 30 + i; i++) {
                    int x5;
                    int y5;
                    if (frm < 40) {
                        x5 = xp - (xp - x + 12 - i % 2 * 24) / (10 - i) * (frm - 30 - i);
                        y5 = yp - (yp - starty + i / 2 * 16) / (10 - i) * (frm - 30 - i);
                    } else if (frm < 42) {
                        x5 = xp - (xp - x + 12 - i % 2 * 24);
                        y5 = yp - (yp - starty + i / 2 * 16);
                    } else {
                        if (frm >= 55) {
                            continue;
                        }
                        x5 = x - 12 + i % 2 * 24;
                        y5 = starty - i / 2 * 16 - (frm - 41) * (frm - 41);
                    }
                    Screen.mapGraphic.draw(canvasGraphics, 8, frm, x5, y5);
                }
                break;
            }
            default:
                Screen.mapGraphic.draw(canvasGraphics, aniSet, frm, x, y);
                break;
        }
        // Effect 26 adds set 4 as an extra layer on frames 10 to 19. tileLayers is set to 0 for
        // this draw and put back to 1 after it.
        if (effect == 26 && seatCountdown >= 11 && seatCountdown < 21) {
            Screen.mapGraphic.tileLayers = 0;
            Screen.mapGraphic.draw(canvasGraphics, 4, seatCountdown - 11, (Display.screenHeight > Display.screenWidth) ? 0 : 68, 0);
            Screen.mapGraphic.tileLayers = 1;
        }
        // This final clip starts at the top of the 160-pixel band rather than at 0, unlike the
        // clip set on the early-return paths.
        canvasGraphics.setClip(0, (Display.screenHeight - 58 - 160) / 2, Display.screenWidth, Display.screenHeight - 58);
    }
}

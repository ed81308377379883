/*
 * Draws one frame of the effect animation for the action at the head of the queue onto
 * canvasGraphics, inside a 320x145 area. It reads the action's plan row to get the opcode and the
 * acting slot or unit. The opcode's row in Game.charRows supplies a layout mode in column 1, an
 * animation id in column 6 and flag bits in column 7. The per-slot and per-unit modes draw
 * soldiers, units and statuses themselves and return early. The other modes work out a sprite
 * anchor, may paint a backdrop, draw soldiers and units, and then draw an opcode-specific effect
 * over them.
 */
import javax.microedition.lcdui.Graphics;

// Animation playback for the current action
public final class Renderer extends Game implements Runnable {
    /**
     * One-based frame counter: zero or less draws nothing, and drawFrame passes animFrame - 1 to
     * every animation call as the frame index.
     */
    // (field animFrame)

    /**
     * Rows are indexed through actionQueue; drawFrame reads column 1 as the acting slot or unit
     * index and column 2 as the opcode.
     */
    // (field actionPlans)

    /**
     * Per-slot adjustments for slots 0 to 3: the X value is subtracted from the slot's base X and
     * the Y value is added to its base Y.
     */
    // (field slotOffsetX)
    /**
     * Indexed by the acting unit; opcode 64 draws only its single alternate animation when this
     * holds 10000.
     */
    // (field counts)
    /**
     * Holds row indices into actionPlans, and actionIndex picks the entry being animated.
     */
    // (field actionQueue)
    /**
     * Columns read here: 1 and 2 give position, 33 plus 34 gives the top offset, 34 alone gives
     * the height that is halved, 35 gives the width that is halved, and 26 is the state tested
     * before a unit is drawn.
     */
    // (field unitStats)
    /**
     * Lists the unitStats rows to draw, in drawing order; the per-unit mode staggers timing by
     * position in this array.
     */
    // (field unitIndices)
    /**
     * Row animIndex supplies the animation in column 1 and the variant in column 2 for animator,
     * used only at frame 24 of opcode 49.
     */
    // (field animTable)


    private static void drawFrame() {
        if (animFrame <= 0) return;
        int i = animFrame - 1;
        boolean flag1 = false;
        // The opcode indexes Game.charRows, so every row used must have at least eight columns.
        int opcode = actionPlans[actionQueue[actionIndex]][2];
        char c1 = Game.charRows[opcode][7];
        char c2 = Game.charRows[opcode][6];
        // The clip is reset first so that a clip left by earlier drawing cannot cut off this
        // frame.
        canvasGraphics.setClip(0, 0, 320, 145);
        // Bit 0 of column 7 is passed to every drawUnit call in this frame.
        if ((c1 & 1) > 0) flag1 = true;
        int sprX, sprY;
        // The default layout and the bit-1 variants of modes 8 and 1 draw everything and return.
        // Mode 2, and modes 8 and 1 without the bit, only set the anchor and then continue to the
        // shared stages below.
        switch (Game.charRows[opcode][1]) {
            default:
                int col = actionPlans[actionQueue[actionIndex]][1];
                // Sprite position of the acting slot
                sprX = col * 5 + 282 - Renderer.slotOffsetX[col];
                sprY = col * 22 + 52 + Renderer.slotOffsetY[col];
                // The effect is drawn straight after its own slot's soldier, so soldiers in later
                // slots are painted over it.
                for (int n = 0; n < 4; n++) {
                    drawSoldier(n);
                    if (col == n) {
                        if (opcode == 46) drawStarRing(sprX, sprY, i);
                        else if (opcode == 4) drawBurst(sprX, sprY, i, col, true);
                        else if (opcode == 31) {
                             // The top of the clip rises 32 px per frame: with sprY 96, i = 1
                             // gives 64, and from i = 3 on it is held at 0.
                             int clipY = sprY - (i << 5);
                             if (clipY < 0) clipY = 0;
                             canvasGraphics.setClip(0, clipY, 320, 145);
                             Game.minigame.drawSprite(canvasGraphics, Game.charRows[opcode][6], i, sprX, sprY);
                             canvasGraphics.setClip(0, 0, 320, 145);
                        }
                        else Game.minigame.drawSprite(canvasGraphics, Game.charRows[opcode][6], i, sprX, sprY);
                    }
                }
                
                // All units are drawn before any status, so no unit covers another unit's status.
                for (int n = 0; n < unitIndices.length; n++) {
                   if (unitStats[unitIndices[n]][26] == 1) drawUnit(unitIndices[n], flag1);
                }
                for (int n = 0; n < unitIndices.length; n++) {
                   if (unitStats[unitIndices[n]][26] == 1) drawUnitStatus(unitIndices[n]);
                }
                // From frame 15, opcode 4 paints everything white, leaving only the icons drawn
                // after it visible.
                if (opcode == 4 && i >= 15) {
                    canvasGraphics.setColor(0xFFFFFF);  // white flash
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                Renderer.drawIcons(true, true);
                canvasGraphics.setClip(0, 0, 320, 145);
                return;
                
            case 2:
                {
                    // The anchor sits at the unit's horizontal centre (column 1 plus half of
                    // column 35) and at column 2 plus the column 33 and 34 top offset.
                    int top = unitStats[actionPlans[actionQueue[actionIndex]][1]][33] + unitStats[actionPlans[actionQueue[actionIndex]][1]][34];
                    sprX = unitStats[actionPlans[actionQueue[actionIndex]][1]][35] / 2 + unitStats[actionPlans[actionQueue[actionIndex]][1]][1];
                    sprY = top + unitStats[actionPlans[actionQueue[actionIndex]][1]][2];
                }
                break;
                
            case 8:
                // This test uses bit 1 of column 7, the same value held in c1.
                if ((Game.charRows[opcode][7] & 2) > 0) {
                    // Staggered animation over all four slots
                    for (int x = 0; x < 4; x++) {
                        drawSoldier(x);
                        // offset timing for each slot
                        boolean flag = Game.minigame.checkHit(Game.charRows[opcode][6], i - (x << 2));
                        if (i - (x << 2) >= 0 && !flag) {
                            sprX = 282 + x * 5 - Renderer.slotOffsetX[x];
                            sprY = 52 + x * 22 + Renderer.slotOffsetY[x];
                            // The mode is shared minigame state, so it must be set before the
                            // drawSprite call below.
                            if (opcode == 7 || opcode == 11 || opcode == 15 || opcode == 27) {
                                if (opcode == 11) Game.minigame.mode = 4;
                                else if (opcode == 7) Game.minigame.mode = 3;
                                else if (opcode == 15) Game.minigame.mode = 2;
                                else if (opcode == 27) Game.minigame.mode = 1;
                                
                                // After five frames the sprite moves up
                                if (i - (x << 2) >= 5) {
                                    // The climb is 32 px per frame after local frame 5, so local
                                    // frame 7 lifts the sprite by 64.
                                    sprY -= (i - (x << 2) - 5) << 5;
                                }
                            }
                            Game.minigame.drawSprite(canvasGraphics, c2, i - (x << 2), sprX, sprY);
                        }
                    }
                    // This mode draws every unit whose state is nonzero, while the other modes
                    // require exactly 1.
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] != 0)
                            drawUnit(unitIndices[n], flag1);
                    }
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] != 0)
                            drawUnitStatus(unitIndices[n]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                // Without bit 1, the anchor is the origin and drawing continues to the shared
                // stages.
                sprX = 0;
                sprY = 0;
                break;

            case 1:
                if ((c1 & 2) > 0) {
                    for (int x = 0; x < 4; x++) {
                        drawSoldier(x);
                    }
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] == 1) {
                            drawUnit(unitIndices[n], flag1);
                            // The lag is two frames per position in unitIndices, not per unit id.
                            boolean flag = Game.minigame.checkHit(c2, i - (n << 1));
                            if (i - (n << 1) >= 0 && !flag) {
                                int top = unitStats[unitIndices[n]][33] + unitStats[unitIndices[n]][34];
                                sprX = unitStats[unitIndices[n]][35] / 2 + unitStats[unitIndices[n]][1];
                                sprY = top + unitStats[unitIndices[n]][2];
                                Game.minigame.drawSprite(canvasGraphics, c2, i - (n << 1), sprX, sprY);
                            }
                        }
                    }
                    for (int n = 0; n < unitIndices.length; n++) {
                        if (unitStats[unitIndices[n]][26] == 1)
                            drawUnitStatus(unitIndices[n]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                // The Y of -12 matches the canvas top offset used by the full-screen effects
                // below.
                sprX = 0;
                sprY = -12;
                break;
        }
        // Controls whether icons are drawn; only opcode 44 clears it, because its full fill would
        // hide everything drawn before it.
        boolean group = true;
        // Backdrop stage: it runs before soldiers and units, so they are drawn over it.
        switch (opcode) {
            case 35:
                fillBackdrop(i);
                break;
            case 44:
            // Black through frame 39, then a grey ramp from 36 at i = 40 to 252 at i = 46, then
            // white from frame 47.
            if (i < 40) {
                    canvasGraphics.setColor(0);
                } else if (i < 47) {
                    int col = (i - 39) * 0x24;
                    col = Game.rgb(col, col, col);
                    canvasGraphics.setColor(col);
                } else {
                    canvasGraphics.setColor(0xFFFFFF);
                }
                canvasGraphics.fillRect(0, 0, 320, 145);
                group = false;
                break;
            case 55:
                // From frames 10 to 27, the clip's left edge moves 11 px left per frame: 136 at i
                // = 10, 4 at i = 22 and -51 at i = 27.
                if (i>=10 && i<28) {
                    canvasGraphics.setClip(136-11*(i-10), -12, 320, 145);
                    Game.minigame.drawSprite(canvasGraphics, 3, i, 0, -12); // screen wipe transition effect
                    canvasGraphics.setClip(0, 0, 320, 145);
                }
                // From frame 32, the screen is white with a black box the size of sprite c2 at (0,
                // -12), and c2 plays from frame i - 30.
                if (i >= 32) {
                    int spriteW = Game.minigame.frameWidth(c2);
                    int spriteH = Game.minigame.frameHeight(c2);
                    canvasGraphics.setClip(0, 0, 320, 145);
                    canvasGraphics.setColor(0xFFFFFF);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, -12, spriteW, spriteH);
                Game.minigame.drawSprite(canvasGraphics, c2, i - 30, 0, -12);
            }
                break;
        }
        for (int n = 0; n < 4; n++) {
            drawSoldier(n);
        }
        // Opcode 35 draws only the acting unit over its backdrop; every other opcode draws all
        // units whose state is 1.
        if (opcode == 35) {
            drawUnit(actionPlans[actionQueue[actionIndex]][1], flag1);
        } else {
             for (int n = 0; n < unitIndices.length; n++) {
                 if (unitStats[unitIndices[n]][26] == 1) drawUnit(unitIndices[n], flag1);
             }
        }
        if (group) drawIcons(true, true);
        
        // Main Opcode Render Switch
        switch (opcode) {
            case 58:
                Game.minigame.drawSprite(canvasGraphics, c2, i, sprX, sprY);
                // There are seven layers: layer x starts at frame x, draws image 6 - x, and its
                // reveal grows 30 px upward per frame until frame 14.
                for (int x = 0; x < 7; x++) {
                     if (i >= x && i < 15) {
                         int startY = sprY - (i - x) * 30;
                         if (startY < 0) startY = 0;
                         canvasGraphics.setClip(0, startY, 320, (i - x) * 30);
                         Game.minigame.draw(canvasGraphics, 6 - x, sprX - 24, sprY - 165);
                         canvasGraphics.setClip(0, 0, 320, 145);
                     }
                }
                if (i >= 39) {
                    canvasGraphics.setColor(0xFFFFFF);
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 6:
                Game.minigame.drawSprite(canvasGraphics, c2, i, 106, 72);
                if (i > 5 && i < 22) {
                    for (int n = 0; n < 6; n++) {
                        // Six points 60 degrees apart, at radius 24, turn 20 degrees per frame;
                        // the division by 1000 treats the trig results as scaled by 1000.
                        int offX = 24 * Game.cosDeg(i * 20 + n * 60) / 1000;
                        int offY = 24 * Game.sinDeg(i * 20 + n * 60) / 1000;
                        Game.minigame.drawSprite(canvasGraphics, 2, i, 106 + offX, 72 + offY);
                    }
                }
                break;
            case 14:
                {
                 // The offset runs from 25 at i = 0 down to 0 at i = 25 and then grows again, but
                 // frames 21 to 29 are forced still.
                 int shakeX = Math.abs(25 - i);
                 int shakeY = Math.abs(25 - i);
                 if (i > 20 && i < 30) { shakeX = 0; shakeY = 0; } // Static frame in middle
                 // The action is triggered on the first frame only.
                 if (i == 0) Game.triggerAction(1, 0x29);
                 Game.minigame.drawAnimated(canvasGraphics, c2, 30, -12, i, shakeX, shakeY, 2);
                }
                break;
            case 32:
                {
                 // This matches opcode 31's rising reveal, but the clip height shrinks so its
                 // bottom stays at 145.
                 int clipY = sprY - (i << 5);
                 if (clipY < 0) clipY = 0;
                 canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
                 Game.minigame.drawSprite(canvasGraphics, c2, i, sprX, sprY);
                 canvasGraphics.setClip(0, 0, 320, 145);
                }
                break;
            case 40:
                Game.minigame.drawSprite(canvasGraphics, Game.charRows[opcode][6], i, sprX, sprY);
                if (i >= 2 && i < 38) {
                     // l counts down from 28 at i = 2 to 0 at i = 30, so the angle step (l*l)/3
                     // slows the spin. The radius m falls from 63 to its floor of 37 at frame 28.
                     // Example: at i = 2 the base angle is 784/3 = 261.
                     int l = 30 - i;
                     int m = 65 - i;
                     if (l < 0) l = 0;
                     if (m < 37) m = 37;
                     for (int n = 0; n < 4; n++) {
                         int px = sprX + 55 + (m * Game.sinDeg((l * l) / 3 + n * 90 + 90)) / 1000;
                         int py = sprY + 69 + (m * Game.cosDeg((l * l) / 3 + n * 90 + 90)) / 1000;
                         // The second ring is offset 45 degrees, and both rings play three frames
                         // behind i.
                         Game.minigame.drawSprite(canvasGraphics, n + 4, i - 3, px, py);
                         px = sprX + 58 + (m * Game.sinDeg((l * l) / 3 + n * 90 + 45)) / 1000;
                         py = sprY + 72 + (m * Game.cosDeg((l * l) / 3 + n * 90 + 45)) / 1000;
                         Game.minigame.drawSprite(canvasGraphics, 8, i - 3, px, py);
                     }
                }
                break;
            case 49:
                Game.minigame.drawSprite(canvasGraphics, c2, i, 0, 72);
                // Frames 21 to 24 tint the screen red: green and blue go 255, 195, 135 and then
                // 75.
                if (i >= 21 && i < 25) {
                    canvasGraphics.setColor(Game.rgb(0xFF, 0xFF - (i - 21) * 0x3C, 0xFF - (i - 21) * 0x3C));
                    canvasGraphics.fillRect(0, 0, 320, 145);
                }
                if (i == 15 || i == 18) {
                     canvasGraphics.setColor(0xFFFFFF);
                     canvasGraphics.fillRect(0, 0, 320, 145);
                }
                // At frame 24, animator paints onto DataReader.lock instead of
                // canvasGraphics.
                if (i == 24) {
                    Renderer.animator.mode = Renderer.animTable[Renderer.animIndex][2];
                    Renderer.animator.draw(DataReader.lock, Renderer.animTable[Renderer.animIndex][1], Renderer.soundId, 0, 0);
                }
                break;
            case 54:
                Game.minigame.drawSprite(canvasGraphics, c2, i, 160, 72);
                // The target point is raised by half the acting unit's column 34 height.
                int targetY = sprY - Renderer.unitStats[Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][1]][34] / 2;
                if (i >= 0 && i < 10) Game.minigame.drawSprite(canvasGraphics, 1, i, sprX, targetY);
                // The phases are: frames 8 to 14 show a ring of radius 16 turning 10 degrees per
                // frame; 15 to 18 shrink it by 4 per frame; 19 to 24 move one point toward (160,
                // 72); 25 to 37 play animation 3; 38 to 40 play animation 4.
                if (i > 7) {
                    if (i < 15) {
                         for (int n = 0; n < 6; n++) {
                             int px = sprX + 16 * Game.cosDeg((i * 10) + n * 60) / 1000;
                             int py = targetY + 16 * Game.sinDeg((i * 10) + n * 60) / 1000;
                             Game.minigame.drawSprite(canvasGraphics, 2, i, px, py);
                         }
                    } else if (i < 19) { // Converge
                        for (int n = 0; n < 6; n++) {
                             int px = sprX + (16 - ((i - 15) << 2)) * Game.cosDeg((i * 10) + n * 60) / 1000;
                             int py = targetY + (16 - ((i - 15) << 2)) * Game.sinDeg((i * 10) + n * 60) / 1000;
                             Game.minigame.drawSprite(canvasGraphics, 2, i, px, py);
                        }
                    } else if (i < 25) {
                        // Each step is a whole fifth of the gap, rounded down: with sprX 292 the
                        // step is 26, so at i = 24 px is 162, not exactly 160.
                        int px = sprX - ((sprX - 160) / 5) * (i - 19);
                        int py = targetY - ((targetY - 72) / 5) * (i - 19);
                        Game.minigame.drawSprite(canvasGraphics, 2, i, px, py);
                    } else if (i < 38) {
                        Game.minigame.drawSprite(canvasGraphics, 3, i - 25, 160, 72);
                    } else if (i <= 40) {
                        Game.minigame.drawSprite(canvasGraphics, 4, i - 38, 160, 72);
                    }
                }
                break;
            case 52:
                Game.minigame.drawSprite(canvasGraphics, c2, i, sprX, sprY);
                if (i >= 2 && i < 35) {
                     // The radius follows l down to a floor of 10, and eight points 45 degrees
                     // apart cycle through images 4 to 7, starting three frames late.
                     int l = 30 - i;
                     int m = l;
                     if (l < 0) l = 0;
                     if (m < 10) m = 10;
                     for (int n = 0; n < 8; n++) {
                         int px = sprX - 8 + (m * Game.sinDeg((l * l) / 3 + n * 45 + 90)) / 1000;
                         int py = sprY - 32 + (m * Game.cosDeg((l * l) / 3 + n * 45 + 90)) / 1000;
                         Game.minigame.drawSprite(canvasGraphics, 4 + (n % 4), i - 3, px, py);
                     }
                }
                break;
            case 64:
                 if (Renderer.counts[Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][1]] == 10000) {
                     Game.minigame.drawSprite(canvasGraphics, 7, i, 213, 72);
                 } else {
                     // The target is the same raised point as in opcode 54.
                     int targetYVal = sprY - Renderer.unitStats[Renderer.actionPlans[Renderer.actionQueue[Renderer.actionIndex]][1]][34] / 2;
                     Game.minigame.drawSprite(canvasGraphics, 5, i, 213, 72);
                     if (i >= 25) {
                         if (i < 30) Game.minigame.drawSprite(canvasGraphics, 6, i, sprX, targetYVal);
                         else if (i < 42) Game.minigame.drawSprite(canvasGraphics, 4, i, sprX, targetYVal);
                         else if (i < 55) Game.minigame.drawSprite(canvasGraphics, 4, i, sprX, targetYVal - ((i - 41) * (i - 41)));
                     }
                     // Up to four particles, with particle n starting at frame 30 + n. n % 2 picks
                     // the left or right side (±12), and n / 2 picks a row 16 px lower.
                     for (int n = 0; n < 4 && i >= 30 + n; n++) {
                         if (i < 40) {
                             // Particles travel in a straight line from (213, 72) over 10 - n
                             // frames; for n = 0 at i = 39 they have covered 9 of 10 steps.
                             int k1 = 213 - ((213 - sprX + 12 - (n % 2) * 24) / (10 - n)) * (i - 30 - n);
                             int k2 = 72 - ((72 - targetYVal + ((n / 2) << 4)) / (10 - n)) * (i - 30 - n);
                             Game.minigame.drawSprite(canvasGraphics, 8, i, k1, k2);
                         } else if (i < 42) {
                             // At frames 40 and 41, the particles hold the exact target point.
                             int k1 = 213 - (213 - sprX + 12 - (n % 2) * 24);
                             int k2 = 72 - (72 - targetYVal + ((n / 2) << 4));
                             Game.minigame.drawSprite(canvasGraphics, 8, i, k1, k2);
                         } else if (i < 55) {
                             int k1 = sprX - 12 + (n % 2) * 24;
                             // From frame 42, the rise is (i - 41) squared: 1 px at i = 42 and 169
                             // px at i = 54.
                             int k2 = (targetYVal - ((n / 2) << 4)) - (i - 41) * (i - 41);
                             Game.minigame.drawSprite(canvasGraphics, 8, i, k1, k2);
                         }
                     }
                }
                break;
            case 55:
                // This is the second stage for opcode 55: animation 1 from frame 10 to 24, then a
                // white flash at frames 28 and 29.
                if (i >= 10 && i < 25) {
                    Game.minigame.drawSprite(canvasGraphics, 1, i - 10, 0, -12);
                }
                if (i >= 28 && i < 30) {
                     canvasGraphics.setColor(0xFFFFFF);
                     canvasGraphics.fillRect(0, 0, 320, 145);
                }
                break;
            case 53:
                Game.minigame.drawSprite(canvasGraphics, c2, i, 60, 72);
                if (i >= 20 && i < 60) {
                    // Three orbiters around (60, 72), each drawn as image 33 lowered by 30 px, use
                    // different speeds, phases and radii.
                    int k1 = 60 + 32 * Game.sinDeg(Math.abs(i * 20 + 0x78)) / 1000;
                    int k2 = 72 + 32 * Game.cosDeg(Math.abs(i * 20 + 0x78)) / 1000;
                    Game.minigame.draw(canvasGraphics, 33, k1, k2 + 30);
                    k1 = 60 + 32 * Game.sinDeg(Math.abs(i * 15 + 0xF0)) / 1000;
                    k2 = 72 + 20 * Game.cosDeg(Math.abs(i * 15 + 0xF0)) / 1000;
                    Game.minigame.draw(canvasGraphics, 33, k1, k2 + 30);
                    k1 = 60 + 40 * Game.cosDeg(i * 15 + 180) / 1000;
                    k2 = 72 + 32 * Game.sinDeg(i * 15 + 180) / 1000;
                    Game.minigame.draw(canvasGraphics, 33, k1, k2 + 30);
                }
                break;
            default:
                Game.minigame.drawSprite(canvasGraphics, c2, i, sprX, sprY);
                break;
        }
        
        // Additional Overlays
        if (opcode == 26) {
            if (Renderer.animFrame >= 11 && Renderer.animFrame < 21) {
                Game.minigame.drawSprite(canvasGraphics, 4, Renderer.animFrame - 11, 0, 0);
            }
        }
        
        // Only this shared path ends with the top edge at -12; the early-return modes leave the
        // clip at (0, 0).
        canvasGraphics.setClip(0, -12, 320, 145);
    }

}

/*
 * Draws one frame of a battle screen onto the shared canvasGraphics, inside a 320x145 area.
 * drawScene is the public entry: it clears and clips that area, blits the background, then layers
 * party soldiers, enemy units and status icons in that order, so later layers cover earlier ones.
 * All state is static and shared: frameCounter times every blink and icon flip, and counters holds
 * a per-slot status bitmask. unitStats rows hold per-unit values by column, and the slot*, cost
 * and count arrays place the floating texts. canvasGraphics must be assigned before any draw
 * method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer extends Game implements Runnable {

    /**
     * Tint colours indexed by status bit number 0 to 10; drawStatusIcons passes one entry to
     * setTint for each set bit.
     */
    // (field expTable)

    /**
     * Sprite whose frames drawMarker draws.
     */
    // (field currentEntity)

    /**
     * Selects a 15-byte record in Game.glyphBytes; drawScene reads byte 0 of it as a type and
     * byte 3 as a unit type id.
     */
    // (field battleStep)

    /**
     * Rows are indexed by actionQueue entries; column 1 of a row is a unitStats index.
     */
    // (field actionPlans)

    /**
     * Four shared sprites, chosen per unit by unitStats column 37; drawUnit changes pose and
     * offset on them before drawing.
     */
    // (field slots)

    /**
     * Party slot that gets the single cursor in drawShadows; it also indexes a row of
     * encounterGroups.
     */
    // (field activeUnit)

    /**
     * Per party slot, added to 30 to pick the soldier's frame group; values 6, 9 and 11 animate
     * from frameCounter instead of animFrames.
     */
    // (field flags)

    /**
     * Rows 0 to 3 belong to party slots and rows 4 and up to units (unit index + 4); element 0 is
     * compared with the single-bit bytes 64, 32, 16, 8 and 4.
     */
    // (field cellData)

    /**
     * Per party slot status bitmask: value 2 adds a blinking shifted copy, value 4 hides the
     * soldier on some frames, and the other bits tint.
     */
    // (field counters)

    /**
     * Subtracted from the slot base x of 270 + slot*5.
     */
    // (field slotOffsetX)

    /**
     * Subtracted from the slot base y of 28 + slot*22.
     */
    // (field slotOffsetY)

    /**
     * Per party slot value drawn under the soldier; 10000 draws text 19 instead of a number.
     */
    // (field costs)

    /**
     * Per unit value drawn over the unit, with the same sign and 10000 rules as costs.
     */
    // (field counts)

    /**
     * 0 hides the count label, 1 uses text 18, and any other value is passed as argument 5 of text
     * 17.
     */
    // (field pendingDelay)

    /**
     * Subtracted from the y of every label and value text.
     */
    // (field menuPage)

    /**
     * Encoded name per sprite slot, read by drawUnitStatus through unitStats column 37.
     */
    // (field labelBytes)
    /**
     * Frame index per party slot for soldiers whose flag does not animate.
     */
    // (field animFrames)
    /**
     * Rows per battleType whose entries are unitStats indices.
     */
    // (field encounterGroups)

    /**
     * Target of every draw call in this class.
     */
    // (field canvasGraphics)

    /**
     * Row per unit type id (unitStats column 0): column 1 is a size class 0, 1 or 2 that picks
     * text offsets, and column 3 is the default pose.
     */
    // (field actionTable)

    /**
     * One int row per unit: column 0 is the type id, 1 and 2 the position, 24 flag bits, 26 set to
     * 1 when drawn, 32 a pose step, 33 a y offset, 36 a pose override, 37 the sprite slot and 38
     * an x adjustment.
     */
    // (field unitStats)

    /**
     * unitStats indices drawn in list order, so later units overlap earlier ones.
     */
    // (field unitIndices)

    /**
     * Drives every blink: %2 jitter, %4 and %8 soldier blinks, and %10/5 icon flips.
     */
    // (field frameCounter)

    /**
     * Row animIndex gives the flags in column 2 and the animation id in column 1 for animator.
     */
    // (field animTable)

    /**
     * Effect step: drawUnitSprite draws 4 - counter, and drawScene flashes white when it is 1 or
     * 5.
     */
    // (field counter)

    /**
     * Always draws frame 2 at the centre; for radius 2 to 34 it also draws eight sparks, 45
     * degrees apart, on a ring that spins faster as radius grows. Example: radius 10 gives spin 15
     * and dist 100/5 = 20, so spark 0 sits at angle 15*15/2 + 90 = 202. For radius 3, dist is 9/5
     * = 1, which the clamp lifts to 20.
     */
    private static void drawStarRing(int centerX, int centerY, int radius)
    {
        minigame.drawSprite(canvasGraphics, 2, radius, centerX, centerY);
        if (radius < 2 || radius >= 35) return;
        int spin = radius + 5;
        int dist = (radius * radius) / 5;
        if (spin < 0) spin = 0;
        if (dist < 20) dist = 20;
        // eight sparks spinning around the centre
        for (int i2 = 0; i2 < 8; i2++)
        {
            // The sinDeg and cosDeg results are divided by 1000, so they are treated as
            // thousandths; the -8 and -20 shift the ring relative to the centre.
            int x = centerX - 8 - dist * Game.sinDeg(spin * spin / 2 + i2 * 45 + 90) / 1000;
            int y = centerY - 20 + dist * Game.cosDeg(spin * spin / 2 + i2 * 45 + 90) / 1000;
            // Sparks cycle through frames 9 to 12 (i2 % 4).
            minigame.drawSprite(canvasGraphics, 9 + i2 % 4, radius - 3, x, y);
        }
    }

    /**
     * Fades the battle area from black to white over intensity 20 to 34; any value below 20 stays
     * black.
     */
    private static void fillBackdrop(int intensity)
    {
        if (intensity < 20)
        {
            canvasGraphics.setColor(0x000000);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
        else if (intensity >= 20 && intensity < 35)
        {
            // Each step adds 17 to every channel: intensity 27 gives grey 7*17 = 119, and 34 gives
            // 238, just short of the white used from 35 on.
            int c = Game.rgb((intensity - 20) * 17, (intensity - 20) * 17, (intensity - 20) * 17);
            canvasGraphics.setColor(c);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
        else if (intensity >= 35)
        {
            canvasGraphics.setColor(0xffffff);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
    }

    /**
     * Plays a burst over frames 0 to 14. Frame 0 draws one copy at the centre; frames 1 to 5 draw
     * two rings of four copies, one ring 5 px behind the other; frames 6 to 9 hold at radius 25;
     * frames 10 to 14 spiral inward. Example: frame 4 draws rings of radius 10 and 15. transparent
     * picks the soldier's frame group 30 at offset (-12, -24); otherwise minigame image 5 at (-24,
     * -36).
     */
    private static void drawBurst(int centerX, int centerY, int frame, int soldierSlot, boolean transparent)
    {
        if (transparent)
        {
            if (frame == 0)
            {
                Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, centerX - 12, centerY - 24);
            }
            if (frame >= 2 && frame < 6)
            {
                int radius = (frame - 2) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 24 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
            if (frame > 0 && frame < 6)
            {
                int radius = (frame - 1) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 24 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
            if (frame >= 6 && frame < 10)
            {
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + 25 * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 24 + 25 * Game.cosDeg(i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
            // The inward spiral draws only on even frameCounter values, so it flickers in this
            // branch.
            if (frameCounter % 2 == 0 && frame >= 10 && frame < 15)
            {
                int rot = 20 * (frame - 4);
                // Frame 12 gives radius 10 and rot 160; frame 14 computes 0, which is raised to 2.
                int radius = 25 - ((frame - 9) * 5);
                if (radius < 2)
                {
                    radius = 2;
                }
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 12 + radius * Game.sinDeg(rot + i2 * 90) / 1000;
                    int y = centerY - 24 + radius * Game.cosDeg(rot + i2 * 90) / 1000;
                    Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, 30, 0, x, y);
                }
            }
        }
        else
        {
            if (frame == 0)
            {
                Game.minigame.draw(canvasGraphics, 5, centerX - 24, centerY - 36);
            }
            if (frame >= 2 && frame < 6)
            {
                int radius = (frame - 2) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 36 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.minigame.draw(canvasGraphics, 5, x, y);
                }
            }
            if (frame > 0 && frame < 6)
            {
                int radius = (frame - 1) * 5;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + radius * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 36 + radius * Game.cosDeg(i2 * 90) / 1000;
                    Game.minigame.draw(canvasGraphics, 5, x, y);
                }
            }
            if (frame >= 6 && frame < 10)
            {
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + 25 * Game.sinDeg(i2 * 90) / 1000;
                    int y = centerY - 36 + 25 * Game.cosDeg(i2 * 90) / 1000;
                    Game.minigame.draw(canvasGraphics, 5, x, y);
                }
            }
            if (frame >= 10 && frame < 15)
            {
                int rot = 40 * (frame - 4);
                int radius = 25 - ((frame - 9) * 5);
                // Here the floor is 5, and rot grows 40 per frame, twice the soldier branch.
                if (radius < 5)
                {
                    radius = 5;
                }
                for (int i2 = 0; i2 < 4; i2++)
                {
                    int x = centerX - 24 + radius * Game.sinDeg(rot + i2 * 90) / 1000;
                    int y = centerY - 36 + radius * Game.cosDeg(rot + i2 * 90) / 1000;
                    Game.minigame.draw(canvasGraphics, 5, x, y);
                }
            }
        }
        // Triggers action (1, 41) once, on the burst's first frame, for both branches.
        if (frame == 0)
        {
            Game.triggerAction(1, 41);
        }
    }

    /**
     * Both sides load animation row animIndex into animator; the player side also refreshes all
     * four soldiers' tints.
     */
    private static void drawHud(boolean isPlayerSide)
    {
        if (!isPlayerSide)
        {
            animator.mode = animTable[animIndex][2];
            animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
        }
        else
        {
            animator.mode = animTable[animIndex][2];
            animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
            for (int slot = 0; slot < 4; slot++)
            {
                drawStatusIcons(slot);
            }
        }
    }

    /**
     * Tints a soldier from its status bitmask. When any bit other than 1 and 2 is set, each set
     * bit 0 to 10 applies its expTable colour at 200. Otherwise the tint is set to 0xff000000 at
     * 0. Example: counters = 6 has only the blink bits, so (6 & ~6) == 0 and the tint is set back.
     */
    private static void drawStatusIcons(int slot)
    {
        if (slot >= 4)
        {
            return;
        }
        // status bits 1 and 2 are shown by blinking, not by a tint
        if ((counters[slot] & ~6) != 0)
        {
            for (int i2 = 0; i2 < 11; i2++)
            {
                if ((counters[slot] & 1 << i2) != 0)
                {
                    if (i2 == 1 || i2 == 2)
                    {
                        continue;
                    }
                    Game.entities[Game.saveData.members[slot].spriteIndex].setTint(expTable[i2], 200);
                }
            }
        }
        else
        {
            Game.entities[Game.saveData.members[slot].spriteIndex].setTint(0xff000000, 0);
        }
    }

    /**
     * Draws a party soldier at (270 + slot*5 - offsetX, 28 + slot*22 - offsetY); with zero
     * offsets, slot 1 sits at (275, 50). Flags 6, 9 and 11 animate from frameCounter; others use
     * animFrames.
     */
    private static void drawSoldier(int soldierSlot)
    {
        // With status value 2, a second copy 12 px to the right appears on two frames out of every
        // four.
        if ((counters[soldierSlot] & 2) != 0 && frameCounter % 4 < 2)
        {
            if (flags[soldierSlot] == 6 || flags[soldierSlot] == 9 || flags[soldierSlot] == 11)
            {
                Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, flags[soldierSlot] + 30, frameCounter, (270 + soldierSlot * 5 - slotOffsetX[soldierSlot]) + 12, (28 + soldierSlot * 22) - slotOffsetY[soldierSlot]);
            }
            else
            {
                Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, flags[soldierSlot] + 30, animFrames[soldierSlot], (270 + soldierSlot * 5 - slotOffsetX[soldierSlot]) + 12, (28 + soldierSlot * 22) - slotOffsetY[soldierSlot]);
            }
        }
        // With status value 4, the soldier is skipped when frameCounter % 8 is 6 or 7, giving a
        // short blink.
        if ((counters[soldierSlot] & 4) != 0 && frameCounter % 8 >= 6)
        {
            return;
        }
        if (flags[soldierSlot] == 6 || flags[soldierSlot] == 9 || flags[soldierSlot] == 11)
        {
            Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, flags[soldierSlot] + 30, frameCounter, 270 + soldierSlot * 5 - slotOffsetX[soldierSlot], 28 + soldierSlot * 22 - slotOffsetY[soldierSlot]);
        }
        else
        {
            Game.entities[Game.saveData.members[soldierSlot].spriteIndex].drawSprite(canvasGraphics, flags[soldierSlot] + 30, animFrames[soldierSlot], 270 + soldierSlot * 5 - slotOffsetX[soldierSlot], 28 + soldierSlot * 22 - slotOffsetY[soldierSlot]);
        }
    }

    /**
     * Draws two frames from currentEntity: 2*size + frame and 21 more than that. Example: size 1
     * and frame 2 give frames 4 and 25.
     */
    private static void drawMarker(int size, int centerX, int centerY, int frame)
    {
        int z = baseY - 1;
        currentEntity.drawSprite(canvasGraphics, (size << 1) + frame, z, centerX, centerY, false);
        currentEntity.drawSprite(canvasGraphics, 21 + (size << 1) + frame, z, centerX, centerY, false);
    }

    /**
     * Finds the acting unit through actionPlans[actionQueue[actionIndex]][1]. It draws a marker
     * near that unit, and a minigame frame at the party slot.
     */
    private static void drawSelection(int slot, int markerIndex)
    {
        int[] u = unitStats[actionPlans[actionQueue[actionIndex]][1]];
        int cx = u[1];
        int cy = u[2];
        int targetSlot = markerIndex;
        int height = rangeOf(slots[u[37]]);
        int prevW = u[34];
        int prevH = u[35];
        int centerX = prevW / 2;
        int centerY = prevH / 2;
        int yOffset = 0;
        if (height < 15)
        {
            yOffset = 0;
        }
        else
        {
            // Sprite ranges below 15 give no lift; otherwise two thirds are used, so 30 gives 20.
            yOffset = (height / 3) << 1;
        }
        // markerIndex -1 skips the unit marker and draws minigame frame 0 at the slot.
        if (markerIndex == -1)
        {
            targetSlot = 0;
        }
        else
        {
            // The marker's x adds half of column 35 and its y adds half of column 34 plus the
            // lift.
            drawMarker(Game.shortRows[Game.saveData.members[slot].weaponSlot][1], cx + centerY, cy + centerX + yOffset, markerIndex);
        }
        minigame.drawSprite(canvasGraphics, targetSlot, baseY - 1, 270 + slot * 5 - slotOffsetX[slot], 28 + slot * 22 - slotOffsetY[slot], false);
    }

    /**
     * Draws the combo label. Slots 0 to 3 are party soldiers and 4 and up are unit indices plus 4.
     * It does nothing when pendingDelay is 0.
     */
    private static void drawCountLabel(int slot)
    {
        if (pendingDelay == 0)
        {
            return;
        }
        byte[] label;
        if (pendingDelay == 1)
        {
            label = DataReader.loadString(18);
        }
        else
        {
            DataReader.setField(5, new StringBuffer().append("").append(pendingDelay).toString());
            label = DataReader.loadString(17);
        }
        int labelW;
        if (slot < 4)
        {
            labelW = DataReader.measureText(label);
            int x = (270 + slot * 5 - slotOffsetX[slot]) + 8;
            // Keeps the centred label inside the 320 px width: a label 40 wide at x 300 would
            // reach 320, so x becomes 299.
            if (x + (labelW / 2) >= 320)
            {
                x = 320 - (labelW / 2) - 1;
            }
            DataReader.setTextStyle(5);
            DataReader.drawText(canvasGraphics, label, x, (28 + slot * 22 - slotOffsetY[slot]) - menuPage, 3);
        }
        else
        {
            slot -= 4;
            int[] u = unitStats[slot];
            // Skips a unit with any flag bit at or above value 128 when its column 31 equals its
            // own index.
            if ((u[24] & ~127) != 0 && u[31] == slot)
            {
                return;
            }
            int h = rangeOf(slots[u[37]]) + (slots[u[37]].imageData.height / 3);
            h += 4;
            int xOffset = 0;
            // The x offset grows with the unit's size class: 16, 24 or 56.
            if (actionTable[u[0]][1] == 0)
            {
                xOffset = 16;
            }
            if (actionTable[u[0]][1] == 1)
            {
                xOffset = 24;
            }
            if (actionTable[u[0]][1] == 2)
            {
                xOffset = 56;
            }
            int x = u[1] + xOffset;
            labelW = DataReader.measureText(label);
            // Clamps at the left edge, the mirror of the party-side clamp.
            if ((x - (labelW / 2)) < 0)
            {
                x = (labelW / 2) + 1;
            }
            DataReader.setTextStyle(5);
            DataReader.drawText(canvasGraphics, label, x, u[2] - menuPage + h, 3);
        }
        // Restores style 0; the early returns skip this because they never change the style.
        DataReader.setTextStyle(0);
    }

    /**
     * Draws the floating numbers for party slots (costs) and units (counts); zero entries draw
     * nothing. Only the magnitude is drawn and the sign picks the style, so -35 shows "35" in
     * style 2 and 35 in style 0.
     */
    private static void drawValueTexts()
    {
        for (int i = 0; i < costs.length; i++)
        {
            if (costs[i] != 0)
            {
                int x = (270 + i * 5 - slotOffsetX[i]) + 8;
                int y = (44 + i * 22 - slotOffsetY[i]) - menuPage;
                if (costs[i] == 10000)
                {
                    DataReader.drawIcon(canvasGraphics, 19, x, y, 3);
                }
                else
                {
                    byte[] text = DataReader.toBytes(Integer.toString(costs[i] > 0 ? costs[i] : -costs[i]));
                    if (costs[i] > 0)
                    {
                        DataReader.setTextStyle(0);
                    }
                    else
                    {
                        DataReader.setTextStyle(2);
                    }
                    DataReader.drawText(canvasGraphics, text, x, y, 3);
                }
            }
        }
        for (int i = 0; i < counts.length; i++)
        {
            if (counts[i] != 0)
            {
                int x = unitStats[i][1];
                int y = unitStats[i][2] - menuPage;
                // The size class moves the number by (16,20), (24,40) or (56,72) from the unit's
                // position.
                if (actionTable[unitStats[i][0]][1] == 0)
                {
                    x += 16;
                    y += 20;
                }
                else if (actionTable[unitStats[i][0]][1] == 1)
                {
                    x += 24;
                    y += 40;
                }
                else if (actionTable[unitStats[i][0]][1] == 2)
                {
                    x += 56;
                    y += 72;
                }
                if (counts[i] == 10000)
                {
                    byte[] text = DataReader.loadString(19);
                    int uw = DataReader.measureText(text) / 2;
                    // Only the fixed text is clamped at the left edge; numbers are not.
                    if (x - uw < 0)
                    {
                        x = uw;
                    }
                    DataReader.drawIcon(canvasGraphics, 19, x, y, 3);
                }
                else
                {
                    byte[] text = DataReader.toBytes(Integer.toString(counts[i] > 0 ? counts[i] : -counts[i]));
                    if (counts[i] > 0)
                    {
                        DataReader.setTextStyle(0);
                    }
                    else
                    {
                        DataReader.setTextStyle(2);
                    }
                    DataReader.drawText(canvasGraphics, text, x, y, 3);
                }
            }
        }
    }

    /**
     * Redraws the background shifted 4 px left or right on alternate frames, making it shake.
     * Anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private static void drawScrollingBackground()
    {
        canvasGraphics.setClip(0, 0, 320, 145);
        int offsetX;
        if (frameCounter % 2 == 0)
        {
            offsetX = -4;
        }
        else
        {
            offsetX = 4;
        }
        canvasGraphics.drawImage(DataReader.screenImage, offsetX, 0, 20);
    }

    /**
     * Draws status icons: a cell byte equal to 64 >>> sp (64, 32, 16, 8 or 4) picks icon pair
     * 2*sp. frameCounter % 10 / 5 alternates 0 and 1 every five frames, so each icon flips between
     * its two images. Unit icons use the pairs 10 higher.
     */
    private static void drawIcons(boolean showPartyStatus, boolean showEnemyStatus)
    {
        if (showPartyStatus)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                // Party icons show only when the member's state has both low bits clear.
                if ((Game.saveData.members[slot].status & 3) == 0)
                {
                    for (int sp = 0; sp < 5; sp++)
                    {
                        if (cellData[slot][0] == (byte)(64 >>> sp))
                        {
                            Game.fontSmall.draw(canvasGraphics, (sp << 1) + frameCounter % 10 / 5, 280 + slot * 5 - slotOffsetX[slot], 28 + slot * 22 - slotOffsetY[slot]);
                        }
                    }
                }
            }
        }
        if (showEnemyStatus)
        {
            for (int i = 0; i < unitIndices.length; i++)
            {
                if (unitStats[unitIndices[i]][26] == 1)
                {
                    int tm = unitStats[unitIndices[i]][33];
                    for (int sp = 0; sp < 5; sp++)
                    {
                        if (cellData[unitIndices[i] + 4][0] == (byte)(64 >>> sp))
                        {
                            Game.fontSmall.draw(canvasGraphics, (sp << 1) + 10 + frameCounter % 10 / 5, unitStats[unitIndices[i]][1], unitStats[unitIndices[i]][2] + tm);
                        }
                    }
                }
            }
        }
    }

    private static void drawPlainUnit(int slotIndex)
    {
        drawUnit(slotIndex, false);
    }

    /**
     * Chooses a pose from column 32, then draws the unit's slot sprite. Below 0 gives 0, 0 gives
     * the table pose, 1 gives 0, 2 gives 11, 3 gives 10, 4 gives 11, and 5 and up the table pose.
     * Column 36 equal to 1 or 2 then forces 10 or 11. composite draws animated at y + column 33;
     * otherwise a plain draw.
     */
    private static void drawUnit(int slotIndex, boolean composite)
    {
        int[] u = unitStats[slotIndex];
        Sprite anim = slots[u[37]];
        short pose = 0;
        if (u[32] >= 0)
        {
            pose = actionTable[unitStats[slotIndex][0]][3];
        }
        if (u[32] > 0)
        {
            pose = 10;
        }
        if (u[32] >= 2)
        {
            pose = 11;
        }
        if (u[32] >= 3)
        {
            pose = 10;
        }
        if (u[32] >= 4)
        {
            pose = 11;
        }
        if (u[32] >= 5)
        {
            pose = actionTable[u[0]][3];
        }
        if (u[32] == 1)
        {
            pose = 0;
        }
        if (u[36] == 1)
        {
            pose = 10;
        }
        else if (u[36] == 2)
        {
            pose = 11;
        }
        // poses 10 and 11 map to the last two poses of the sprite
        if (composite)
        {
            // Flag bits at or above 128 set a horizontal draw offset from the unit's x, column 38
            // and half the first frame's width.
            if ((u[24] & ~127) != 0)
            {
                anim.offset = (u[1] + u[38]) + (anim.frameWidth(0) / 2);
            }
            if (pose == 10)
            {
                anim.pose = anim.imageData.poseCount - 2;
            }
            else if (pose == 11)
            {
                anim.pose = anim.imageData.poseCount - 1;
            }
            else
            {
                anim.pose = pose;
            }
            anim.drawAnimated(canvasGraphics, 0, u[1], u[2] + u[33], frameCounter, 15, 16, 8);
            // Reset to -1 because the slot sprite is shared by other units drawn after this one.
            anim.offset = -1;
            return;
        }
        if ((u[24] & ~127) != 0)
        {
            anim.offset = (u[1] + u[38]) + (anim.frameWidth(0) / 2);
        }
        if (pose == 10)
        {
            anim.pose = anim.imageData.poseCount - 2;
        }
        else if (pose == 11)
        {
            anim.pose = anim.imageData.poseCount - 1;
        }
        else
        {
            anim.pose = pose;
        }
        anim.draw(canvasGraphics, 0, u[1], u[2]);
        anim.offset = -1;
    }

    /**
     * Acts only while column 32 is 1 to 7. Modes 1 and 2 draw a titled value 575 + 2*column 9,
     * with id 13 at 32 or less, 14 at 64 or less, and -1 above that. Example: 40 gives id 14 and
     * value 655. Mode 3 sets text argument 10 to the sprite slot's name before drawing frame 15.
     */
    private static void drawUnitStatus(int slotIndex)
    {
        int[] u = unitStats[slotIndex];
        if (u[32] == 0 || u[32] > 7)
        {
            return;
        }
        int id = -1;
        if (u[30] == 1 || u[30] == 2)
        {
            if (u[9] <= 32)
            {
                id = 13;
            }
            else if (u[9] <= 64)
            {
                id = 14;
            }
            Game.drawTitled(canvasGraphics, 575 + u[9] * 2, id);
        }
        else if (u[30] == 3)
        {
            DataReader.setField(10, DataReader.toText(labelBytes[u[37]]));
            Game.drawPartyRow(canvasGraphics, 0, -1, 15, -1);
        }
    }

    /**
     * Draws the unit's effect at step 4 - counter, so it runs in the reverse order of counter.
     */
    private static void drawUnitSprite(int slotIndex)
    {
        int[] u = unitStats[slotIndex];
        Sprite anim = slots[u[37]];
        anim.pose = actionTable[u[0]][3];
        anim.drawEffect(canvasGraphics, u[1], u[2], 4 - counter, false);
    }

    /**
     * Draws cursor markers. includeSelf marks units with cursor frame 1: all units with column 26
     * set to 1 when showTarget is true, else only encounterGroups[battleType][activeUnit].
     * Otherwise it marks party slots with frame 0: all members whose state has both low bits
     * clear, or just activeUnit.
     */
    private static void drawShadows(boolean showTarget, boolean includeSelf)
    {
        if (includeSelf)
        {
            int i;
            if (showTarget)
            {
                for (i = 0; i < unitStats.length; i++)
                {
                    int[] u = unitStats[i];
                    if (u[26] == 1)
                    {
                        int dw = u[35];
                        // Units are marked at x + column 35 and y + half of column 34 + column 33.
                        int dh = (u[34] / 2) + u[33];
                        Game.cursorSprite.draw(canvasGraphics, 1, u[1] + dw, u[2] + dh);
                    }
                }
            }
            else
            {
                int[] u = unitStats[encounterGroups[battleType][activeUnit]];
                int dw = u[35];
                int dh = (u[34] / 2) + u[33];
                Game.cursorSprite.draw(canvasGraphics, 1, u[1] + dw, u[2] + dh);
            }
            return;
        }
        int dw;
        int dh;
        if (showTarget)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                if ((Game.saveData.members[slot].status & 3) == 0)
                {
                    dw = slot * 5 - slotOffsetX[slot];
                    dh = 22 * slot - slotOffsetY[slot];
                    // Party cursors sit 15 px left and 8 px below the slot base, so slot 0 with no
                    // offsets gets (255, 36).
                    Game.cursorSprite.draw(canvasGraphics, 0, dw + 270 - 15, dh + 28 + 8);
                }
            }
        }
        else
        {
            dw = 5 * activeUnit - slotOffsetX[activeUnit];
            dh = 22 * activeUnit - slotOffsetY[activeUnit];
            Game.cursorSprite.draw(canvasGraphics, 0, dw + 270 - 15, dh + 28 + 8);
        }
    }

    /**
     * Builds the scene in layers, each covering the ones before: black fill and clip, then the
     * background at the origin. Soldiers come next when showAmbientEffect is set, units when
     * showEffect is set. Icons always come last, so they stay on top.
     */
    public static void drawScene(boolean showAmbientEffect, boolean showEffect)
    {
        Graphics g = canvasGraphics;
        g.setColor(0);
        g.fillRect(0, 0, 320, 145);
        g.setClip(0, 0, 320, 145);
        g.drawImage(DataReader.screenImage, 0, 0, 20);
        int slot = 0;
        if (showAmbientEffect)
        {
            for (slot = 0; slot < 4; slot++)
            {
                drawSoldier(slot);
            }
        }
        if (showEffect)
        {
            for (slot = 0; slot < unitIndices.length; slot++)
            {
                if (unitStats[unitIndices[slot]][26] == 1)
                {
                    // Units with either low flag bit set draw as effects rather than plain
                    // sprites.
                    if ((unitStats[unitIndices[slot]][24] & 3) != 0)
                    {
                        // & 0xff reads the signed byte as 0 to 255 before comparing it with record
                        // type 3 and the unit type id.
                        if ((Game.glyphBytes[battleStep * 15] & 0xff) == 3)
                        {
                            if (unitStats[unitIndices[slot]][0] == (Game.glyphBytes[battleStep * 15 + 3] & 0xff))
                            {
                                slots[0].pose = actionTable[unitStats[unitIndices[slot]][0]][3];
                                slots[0].drawEffect(canvasGraphics, unitStats[unitIndices[slot]][1], unitStats[unitIndices[slot]][2], counter, true);
                            }
                            // This check runs once per flagged unit, so at counter 1 or 5 the
                            // white fill also covers every unit and soldier drawn before it.
                            if (counter == 1 || counter == 5)
                            {
                                canvasGraphics.setColor(0xffffff);
                                canvasGraphics.fillRect(0, 0, 320, 145);
                            }
                        }
                        else
                        {
                            drawUnitSprite(unitIndices[slot]);
                        }
                    }
                    else
                    {
                        drawUnit(unitIndices[slot], false);
                    }
                }
            }
        }
        drawIcons(showAmbientEffect, showEffect);
    }

}

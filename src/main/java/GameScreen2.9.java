/*
 * Draws one screen of the game onto a MIDP Graphics and sets up the menus it shows, with an item
 * quantity panel, stat-change arrows for four party members and the soft keys. paintScreen is the
 * entry point: it picks a layout by the screen id and the chapter, draws the base layer only when
 * GameBase.fullRepaint or needsRedraw is set, and draws the overlays on every call. animTick,
 * advanced once per paint, drives the cursor blink and sprite animation. initWidgets creates the
 * three static menus that initTextBox, drawWidgets and updateUpgrades use, so it has to run before
 * them. updateUpgrades shows or hides command pairs by the current quantity, the gold and the
 * inventory, and drawUpgradeInfo prints the matching totals.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameBase {

    /**
     * Animation index for each of the four party slots (0–3), passed as the animation or frame
     * argument when a member's sprite is drawn.
     */
    private int[] levels = new int[4];
    private static short[][] shortTable;
    private int listTop;
    private int valueMin;
    private static Sprite display;
    private static Sprite iconSprite;
    private static Sprite effectSprite;
    private int frameCount;
    private Sprite anim;
    private int mode;
    private int panX = 0;
    private int panY = 0;
    private boolean dirty;
    private int[] slotCosts;
    private int[] tileWeights;
    private int[] entityTimer;
    private int[] entityLastTimer;
    private int[] entityTarget;
    private int[] tileTypes;
    private int[] entityPrevY;
    private int offsetY;
    private static byte[] byteTable;
    private int currentMode;
    private int layoutType;
    private int mapId;
    private int chapter;
    private int category;
    private int actionKind;
    private Sprite charPreview;
    private int purchaseCount;
    private int bonusCount;
    private int[] availableSlots;
    /**
     * One x,y anchor per party slot, placed around the vertical centre of the screen; for example
     * screenHeight 320 gives y values 126, 60, 126 and 193. drawBoard and drawCosts index it by
     * party slot, and the cursor indexes it through availableSlots.
     */
    private int[][] buttonPositions = {
        {220, MainCanvas.screenHeight / 2 - 100 + 66},
        {290, MainCanvas.screenHeight / 2 - 100},
        {290, MainCanvas.screenHeight / 2 - 100 + 66},
        {290, MainCanvas.screenHeight / 2 - 100 + 133}
    };
    /**
     * Per-paint counter kept in the range 0..99, used for the cursor blink and as the animation
     * time of character sprites.
     */
    private int animTick = 0;
    /**
     * Shared flag that asks screens 1, 7 and 10 to rebuild their background on the next paint;
     * each of those clears it after redrawing.
     */
    public static boolean needsRedraw;
    /**
     * Sixteen brightness multipliers, one for each pixel column of the shaded strip in drawBar.
     */
    private byte[] paletteSteps = {5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4};
    /**
     * The three menus are static, so every instance shares the ones created by the latest
     * initWidgets call.
     */
    private static Menu mainMenu;
    private static Menu activeRenderer;
    private static Menu detailPanel;
    private int cellStep = 1;

    /**
     * Does nothing while GameBase.suspended is set. Otherwise it draws the one-time base layer,
     * then the overlay for the given id, then the soft keys unless a map view suppresses them.
     */
    private void paintScreen(Graphics graphics, int id) {
        if (GameBase.suspended) {
            return;
        }
        // The base layer is drawn once and the flag is cleared, so later frames only repaint
        // overlays. In chapter 0, ids 3 and 5 leave the cleared black screen.
        if (GameBase.fullRepaint) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0xffffff);
            if (chapter == 0) {
                switch (id) {
                    case 3:
                    case 5:
                        break;
                    case 7:
                        GameBase.drawBackground(graphics, true);
                        break;
                    default:
                        drawBoard(graphics);
                        break;
                }
            } else {
                drawSidebar(graphics);
            }
            GameBase.fullRepaint = false;
        }
        // Wrapping at 100 keeps the value small; the blink test only uses its parity.
        animTick++;
        if (animTick >= 100) {
            animTick = 0;
        }
        switch (id) {
            case 1:
                if (needsRedraw) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.setColor(0xffffff);
                    if (chapter == 0) {
                        drawBoard(graphics);
                    } else {
                        drawSidebar(graphics);
                    }
                    needsRedraw = false;
                }
                // Blanks the slot-label column before the labels are redrawn. The column moves 10
                // px left when the screen is taller than it is wide.
                if (chapter != 0) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(204 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? -10 : 0), MainCanvas.screenHeight / 2 - 100 - 15, 106, 200);
                    paintSlotLabels(graphics);
                    // the cursor blinks on every other tick
                    if ((animTick % 2) == 0) {
                        // GameBase.selection indexes availableSlots, not the party, so the cursor
                        // lands on the slot stored at that position. Here availableSlots must be
                        // non-null and selection must be within its length.
                        int shift = MainCanvas.screenHeight > MainCanvas.screenWidth ? -10 : 0;
                        GameBase.cursorSprite.drawFrame(graphics, 0, buttonPositions[availableSlots[GameBase.selection]][0] + (-12 + shift), buttonPositions[availableSlots[GameBase.selection]][1] - 10);
                    }
                }
                mainMenu.paint(graphics);
                GameBase.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, 25);
                GameBase.drawLabel(graphics, 60 + actionKind, 5, 12, 6);
                break;
            case 2:
                mainMenu.paint(graphics);
                GameBase.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, 25);
                GameBase.drawLabel(graphics, 60 + actionKind, 5, 12, 6);
                break;
            case 4:
                GameBase.drawBackground(graphics, true);
                GameBase.drawDialog(graphics);
                break;
            case 6:
                GameBase.drawBackground(graphics, false);
                GameBase.drawDialog(graphics);
                break;
            case 7: {
                if (needsRedraw) {
                    GameBase.drawBackground(graphics, true);
                    needsRedraw = false;
                }
                // The text panel leaves 100 px on the right in portrait and 140 px in landscape
                // for the side panel drawn two lines below.
                GameBase.drawPanel(graphics, 0, 0, MainCanvas.screenWidth - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 100 : 140), GameBase.textAreaHeight);
                // The message is text 85, the 1-based stage number taken from stageIndex, a line
                // break and text 92, wrapped to fit the panel.
                MainCanvas.drawWrappedText(graphics, MainCanvas.wrapText("" + GameBase.getText(85) + " " + (1 + stageIndex) + "\n" + GameBase.getText(92)), 0, 0, MainCanvas.screenWidth - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 100 : 140), GameBase.textAreaHeight, 3);
                GameBase.drawPanel(graphics, MainCanvas.screenWidth - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 100 : 140), 24, MainCanvas.screenHeight > MainCanvas.screenWidth ? 100 : 140, 0 + GameBase.textAreaHeight - 24);
                break;
            }
            case 8:
            case 9:
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawMap(graphics);
                drawPlayer(graphics);
                drawMarker(graphics);
                drawEffect(graphics);
                // black border around the map view
                graphics.fillRect(0, 0, MainCanvas.screenWidth, frameCount << 2);
                graphics.fillRect(0, MainCanvas.screenHeight - (frameCount << 2), MainCanvas.screenWidth, frameCount << 2);
                // frameCount << 2 is the border thickness. For example, frameCount 3 gives 12 px
                // strips at the top and bottom, and side strips 24 px shorter than the screen
                // placed between them.
                graphics.fillRect(0, frameCount << 2, frameCount << 2, MainCanvas.screenHeight - (frameCount << 3));
                graphics.fillRect(MainCanvas.screenWidth - (frameCount << 2), frameCount << 2, frameCount << 2, MainCanvas.screenHeight - (frameCount << 3));
                // While busy, only the HUD is added and the method returns early, so neither the
                // header nor the soft keys are drawn this frame.
                if (isBusy()) {
                    drawHud(graphics);
                    graphics.setColor(GameBase.rgb(255, 255, 255));
                    return;
                }
                // Clips the header drawing so it starts inside the border, then restores the
                // full-screen clip.
                graphics.setClip(frameCount << 2, frameCount << 2, MainCanvas.screenWidth - (frameCount << 3), MainCanvas.screenHeight - (frameCount << 2));
                GameBase.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, 25);
                GameBase.drawLabel(graphics, 60 + actionKind, 5, 12, 6);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                break;
            case 10:
                // Screen 10 rebuilds its background only in chapter 1, and only when flagged.
                if (chapter == 1 && needsRedraw) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    graphics.setColor(0xffffff);
                    drawSidebar(graphics);
                    needsRedraw = false;
                }
                drawHeader(graphics);
                graphics.setColor(0x000000);
                graphics.fillRect(204 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? -10 : 0), MainCanvas.screenHeight / 2 - 100 - 15, 106, 200);
                GameBase.drawSideFrame(graphics, false);
                paintSlotLabels(graphics);
                // The cursor is skipped when no slot list exists. Case 1 has no such check.
                if (availableSlots != null) {
                    int shift = MainCanvas.screenHeight > MainCanvas.screenWidth ? -10 : 0;
                    GameBase.cursorSprite.drawFrame(graphics, 0, buttonPositions[availableSlots[GameBase.selection]][0] + (-12 + shift), buttonPositions[availableSlots[GameBase.selection]][1] - 10);
                }
                GameBase.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, 25);
                GameBase.drawLabel(graphics, 60 + actionKind, 5, 12, 6);
                break;
            case 11: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // Clears the screen and shows the selected member alone. The sprite is centred by
                // the width of the frame it is showing; for example, screen width 240 and frame
                // width 48 give x 96, a quarter of the way down.
                int slot = availableSlots[GameBase.selection];
                Sprite sprite = GameBase.characterSprites[GameBase.party.members[slot].spriteIndex];
                int x = (MainCanvas.screenWidth - sprite.frameWidth(levels[slot])) / 2;
                int y = MainCanvas.screenHeight / 4;
                GameBase.characterSprites[GameBase.party.members[slot].spriteIndex].drawAnimation(graphics, levels[slot], animTick, x, y, true);
                // The action counter is drawn over the sprite, 12 px right and 24 px down from its
                // anchor.
                GameBase.numberSprite.drawNumber(graphics, 1, BattleScene.actionCounter, x + 12, y + 24);
                break;
            }
        }
        // the soft-key area is left out for some map views while a mode is active
        if (mode == 0 || currentMode != 9 && currentMode != 0 || mapId != 9 && mapId != 6 && mapId != 11 && mapId != 3) {
            // mapId 2 uses the full soft-key bar; every other id gets the 68 by 68 corner block.
            if (mapId != 2) {
                GameBase.drawSoftKeys(graphics, MainCanvas.screenWidth - 68, MainCanvas.screenHeight - 68, 68, 68);
            } else {
                GameBase.drawSoftKeyBar(graphics);
            }
        }
    }

    /**
     * Builds the main menu's entries. Chapters above 2 other than 5 get two texts (96 and 91) and
     * the rest also get 97. This is the same chapter rule initWidgets uses to pick the menu height
     * of 130 or 190.
     */
    private void initTextBox() {
        byte[][] texts;
        if (chapter > 2 && chapter != 5) {
            texts = new byte[][]{MainCanvas.loadText(96), MainCanvas.loadText(91)};
        } else {
            texts = new byte[][]{MainCanvas.loadText(96), MainCanvas.loadText(97), MainCanvas.loadText(91)};
        }
        // Layout runs before the items are set. Selection and scroll are then reset to the top,
        // and refresh applies the new list.
        layoutMainMenu();
        mainMenu.items = texts;
        mainMenu.selectedIndex = 0;
        mainMenu.scrollOffset = 0;
        mainMenu.refresh();
    }

    /**
     * Base layer for chapter 0 on most ids. It has the gold box, cost strip, tinted column, all
     * four party members and the chapter's preview frame; while busy it shows only the backdrop
     * and the HUD.
     */
    private void drawBoard(Graphics graphics) {
        if (isBusy()) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the backdrop is placed at the top-left
            // corner.
            graphics.drawImage(MainCanvas.backdrop, 0, 0, 20);
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            drawHud(graphics);
            graphics.setColor(GameBase.rgb(255, 255, 255));
            return;
        }
        GameBase.drawBox(graphics, 0, 150, 10, 150);
        GameBase.drawBox(graphics, MainCanvas.screenWidth - 100, 10, 120, 40);
        GameBase.drawPanel(graphics, 0, MainCanvas.screenHeight - 68, MainCanvas.screenWidth, 68);
        // The strip above the bottom panel is 55 px tall in portrait and 25 px in landscape. It is
        // split into a left panel (screenWidth - 79 wide) and an 80 px right panel that overlap by
        // one pixel.
        GameBase.drawPanel(graphics, 0, MainCanvas.screenHeight - 68 - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25), MainCanvas.screenWidth - 80 + 1, MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25);
        GameBase.drawPanel(graphics, MainCanvas.screenWidth - 80, MainCanvas.screenHeight - 68 - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25), 80, MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25);
        GameBase.drawString(graphics, GameBase.party.gold + " " + GameBase.getText(44), MainCanvas.screenWidth - 100 + 100 - 5, 36, 10);
        GameBase.drawLabel(graphics, 93, 50, 36, 3);
        GameBase.drawLabel(graphics, 94, 5, MainCanvas.screenHeight - 68 + 5 + 7, 6);
        // The price comes from serviceCosts[category][chapter], followed by text 44, and is placed
        // 5 px in from the right edge of the left strip.
        GameBase.drawString(graphics, GameBase.serviceCosts[category][chapter] + " " + GameBase.getText(44), 0 + (MainCanvas.screenWidth - 80 + 1) - 5, MainCanvas.screenHeight - 68 - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25) + 5 + 7, 10);
        // Kind 1 draws the shaded column with its base but without notches, tinted by 250, 150,
        // 100.
        drawBar(graphics, 1, MainCanvas.screenHeight / 2 - 100 - 10, 250, 150, 100);
        // All four party slots are drawn here, whatever availableSlots holds.
        for (int i = 0; i < 4; i++) {
            GameBase.characterSprites[GameBase.party.members[i].spriteIndex].drawAnimation(graphics, levels[i], animTick, buttonPositions[i][0], buttonPositions[i][1], true);
        }
        charPreview.drawFrame(graphics, chapter + 6, 100, MainCanvas.screenHeight / 2 - 100 + 45);
        graphics.setColor(GameBase.rgb(255, 255, 255));
    }

    /**
     * Base layer for chapters other than 0. It repeats drawBoard's bottom panels and cost, adds
     * the header and the slot labels, and has no gold box, tinted column or party sprites.
     */
    private void drawSidebar(Graphics graphics) {
        GameBase.drawBox(graphics, 0, 150, 10, 150);
        GameBase.drawPanel(graphics, 0, MainCanvas.screenHeight - 68, MainCanvas.screenWidth, 68);
        GameBase.drawPanel(graphics, 0, MainCanvas.screenHeight - 68 - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25), MainCanvas.screenWidth - 80 + 1, MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25);
        GameBase.drawPanel(graphics, MainCanvas.screenWidth - 80, MainCanvas.screenHeight - 68 - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25), 80, MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25);
        GameBase.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, 25);
        GameBase.drawLabel(graphics, 60 + actionKind, 5, 12, 6);
        GameBase.drawLabel(graphics, 95, 50, 36, 3);
        GameBase.drawString(graphics, GameBase.serviceCosts[category][chapter] + " " + GameBase.getText(44), 0 + (MainCanvas.screenWidth - 80 + 1) - 5, MainCanvas.screenHeight - 68 - (MainCanvas.screenHeight > MainCanvas.screenWidth ? 55 : 25) + 5 + 7, 10);
        charPreview.drawFrame(graphics, chapter + 6, 120 + (MainCanvas.screenHeight > MainCanvas.screenWidth ? -10 : 0), MainCanvas.screenHeight / 2 - 100 + 45 - 15);
        paintSlotLabels(graphics);
    }

    /**
     * Draws a 180 px tall column at x 188 and up, starting at top, plus a base below it. Kinds 0
     * and 1 use the colour arguments, kind 3 uses fixed colours, and any other kind draws nothing.
     */
    private void drawBar(Graphics graphics, int kind, int top, int red, int green, int blue) {
        // kinds 0 and 1: shaded column tinted by the given colour, with a small base
        if (kind < 2) {
            for (int k = 0; k < 16; k++) {
                // Each channel is divided before it is multiplied. For example, red 250 gives 25
                // and step 9 gives 225 for the column; the base row uses (9 - 1) * (250 / 15) = 8
                // * 16 = 128.
                graphics.setColor(GameBase.rgb(paletteSteps[k] * (red / 10), paletteSteps[k] * (green / 10), paletteSteps[k] * (blue / 10)));
                graphics.drawLine(k + 188, top, k + 188, top + 180);
                graphics.setColor(GameBase.rgb((paletteSteps[k] - 1) * (red / 15), (paletteSteps[k] - 1) * (green / 15), (paletteSteps[k] - 1) * (blue / 15)));
                graphics.drawLine(k + 188, top + 180, k + 188, top + 180 + 2);
            }
        }
        // kind 0 adds dark notches near the top
        if (kind == 0) {
            graphics.setColor(GameBase.rgb(0, 0, 0));
            // The 2 px shift places the notches slightly below the top. It is undone afterwards so
            // the base below stays at top + 180.
            top += 2;
            for (int k = 0; k < 7; k++) {
                graphics.setColor(GameBase.rgb(0, 0, 0));
                // Seven rows 8 px apart, each made of four 4 px dashes that alternate between two
                // heights 4 px apart.
                graphics.drawLine(188, top + (k << 3), 191, top + (k << 3));
                graphics.drawLine(192, top + 4 + (k << 3), 195, top + 4 + (k << 3));
                graphics.drawLine(196, top + (k << 3), 199, top + (k << 3));
                graphics.drawLine(200, top + 4 + (k << 3), 203, top + 4 + (k << 3));
            }
            top -= 2;
        }
        if (kind < 2) {
            // The base sits from top + 183 to top + 189. Its rings and corner pixels use tints 7,
            // 4, 8, 5 and 3 of the same channel fractions.
            graphics.setColor(GameBase.rgb(7 * (red / 10), 7 * (green / 10), 7 * (blue / 10)));
            graphics.drawRect(189, top + 180 + 4, 13, 4);
            graphics.setColor(GameBase.rgb(4 * (red / 10), 4 * (green / 10), 4 * (blue / 10)));
            graphics.drawRect(190, top + 180 + 5, 11, 2);
            graphics.setColor(GameBase.rgb(8 * (red / 10), 8 * (green / 10), 8 * (blue / 10)));
            graphics.drawLine(191, top + 180 + 6, 200, top + 180 + 6);
            graphics.setColor(GameBase.rgb(5 * (red / 10), 5 * (green / 10), 5 * (blue / 10)));
            graphics.drawLine(189, top + 180 + 4, 202, top + 180 + 4);
            graphics.fillRect(190, top + 180 + 6, 1, 1);
            graphics.fillRect(201, top + 180 + 6, 1, 1);
            graphics.fillRect(189, top + 180 + 8, 1, 1);
            graphics.fillRect(202, top + 180 + 8, 1, 1);
            graphics.setColor(GameBase.rgb(3 * (red / 15), 3 * (green / 15), 3 * (blue / 15)));
            graphics.drawLine(188, top + 180 + 3, 203, top + 180 + 3);
            graphics.drawLine(189, top + 180 + 9, 202, top + 180 + 9);
            graphics.drawLine(188, top + 180 + 5, 188, top + 180 + 7);
            graphics.drawLine(203, top + 180 + 5, 203, top + 180 + 7);
        }
        // kind 3: striped column in fixed colours
        if (kind == 3) {
            // Kind 3 ignores the colour arguments and fills a 17 px wide column.
            graphics.setColor(GameBase.rgb(250, 100, 75));
            graphics.fillRect(188, top, 17, 180);
            graphics.setColor(GameBase.rgb(220, 220, 75));
            // 90 short lines spaced 2 px apart cover the 180 px height. Adding k % 2 shifts every
            // other line one pixel right, which gives the stripes a zigzag.
            for (int k = 0; k < 90; k++) {
                graphics.drawLine(189 + k % 2, top + (k << 1), 189 + k % 2, top + (k << 1) + 2);
                graphics.drawLine(194 + k % 2, top + (k << 1), 194 + k % 2, top + (k << 1) + 2);
                graphics.drawLine(197 + k % 2, top + (k << 1), 197 + k % 2, top + (k << 1) + 2);
                graphics.drawLine(203 + k % 2, top + (k << 1), 203 + k % 2, top + (k << 1) + 2);
            }
            graphics.setColor(GameBase.rgb(175, 175, 35));
            graphics.drawLine(188, top + 180, 204, top + 180);
            // Nine posts 2 px apart form the base. The first eight get a short second line beside
            // them, and each post is then recoloured at its top two pixels.
            for (int k = 0; k < 9; k++) {
                graphics.setColor(GameBase.rgb(175, 175, 35));
                graphics.drawLine(188 + (k << 1), top + 180 + 2, 188 + (k << 1), top + 180 + 7);
                if (k < 8) {
                    graphics.drawLine(188 + (k << 1) + 1, top + 180 + 2, 188 + (k << 1) + 1, top + 180 + 3);
                }
                graphics.setColor(GameBase.rgb(200, 100, 75));
                graphics.drawLine(188 + (k << 1), top + 180 + 2, 188 + (k << 1), top + 180 + 3);
            }
        }
    }

    /**
     * Draws two panels side by side from y 109 down to the bottom panel, the right one 100 px
     * wide. It draws nothing for layout types 1 and 6, where drawWidgets shows only the main menu.
     */
    private void drawPanels(Graphics graphics) {
        if (layoutType == 1 || layoutType == 6) {
            return;
        }
        switch (chapter) {
            case 3:
            case 4:
                GameBase.drawPanel(graphics, 0, 109, MainCanvas.screenWidth - 100 + 1, MainCanvas.screenHeight - 68 - 109 + 1);
                GameBase.drawPanel(graphics, MainCanvas.screenWidth - 100, 109, 100, MainCanvas.screenHeight - 68 - 109 + 1);
                break;
            default:
                GameBase.drawPanel(graphics, 0, 109, MainCanvas.screenWidth - 100 + 1, MainCanvas.screenHeight - 68 - 109 + 1);
                GameBase.drawPanel(graphics, MainCanvas.screenWidth - 100, 109, 100, MainCanvas.screenHeight - 68 - 109 + 1);
                break;
        }
    }

    /**
     * Item indices 8 to 47 read equipTable[index - 7]; any other index reads gearTable[index -
     * 48]. For each slot whose equipMask shares a bit with the item's mask, it draws icon 25 if
     * the stat would drop, icon 24 if it would rise, and "=" if it would stay the same.
     */
    private void drawCosts(Graphics graphics, int index) {
        int[] values = new int[2];
        if (index > 7 && index < 48) {
            for (int slot = 0; slot < 4; slot++) {
                if ((GameBase.equipTable[index - 7][2] & GameBase.party.members[slot].equipMask()) != 0) {
                    values[0] = GameBase.statWithEquip(slot, (byte) (index - 7));
                    values[1] = GameBase.secondStatWithEquip(slot, (byte) (index - 7));
                    if (values[0] < GameBase.currentStat(slot)) {
                        GameBase.arrowIcons.drawIcon(graphics, 25, buttonPositions[slot][0] - 8, buttonPositions[slot][1] + 12, 0, false);
                    } else if (values[0] > GameBase.currentStat(slot)) {
                        GameBase.arrowIcons.drawIcon(graphics, 24, buttonPositions[slot][0] - 8, buttonPositions[slot][1] + 12, 0, false);
                    } else {
                        GameBase.drawString(graphics, "=", buttonPositions[slot][0] - 8, buttonPositions[slot][1] + 12, 6);
                    }
                }
            }
        } else {
            for (int slot = 0; slot < 4; slot++) {
                if ((GameBase.gearTable[index - 48][0] & GameBase.party.members[slot].equipMask()) != 0) {
                    // The sub-range picks the gear category: 49–64 is 3, 65–73 is 1, 74–80 is 2
                    // and 81–88 is 4. For example, index 50 calls statWithGear(slot, 3, 2). Index
                    // 48, or any index above 88, leaves values[0] at 0 for the comparison.
                    if (index >= 49 && index <= 64) {
                        values[0] = GameBase.statWithGear(slot, 3, (byte) (index - 48));
                        values[1] = GameBase.secondStatWithGear(slot, 3, (byte) (index - 48));
                    } else if (index >= 65 && index <= 73) {
                        values[0] = GameBase.statWithGear(slot, 1, (byte) (index - 48));
                        values[1] = GameBase.secondStatWithGear(slot, 1, (byte) (index - 48));
                    } else if (index >= 74 && index <= 80) {
                        values[0] = GameBase.statWithGear(slot, 2, (byte) (index - 48));
                        values[1] = GameBase.secondStatWithGear(slot, 2, (byte) (index - 48));
                    } else if (index >= 81 && index <= 88) {
                        values[0] = GameBase.statWithGear(slot, 4, (byte) (index - 48));
                        values[1] = GameBase.secondStatWithGear(slot, 4, (byte) (index - 48));
                    }
                    if (values[0] < GameBase.currentGearStat(slot)) {
                        GameBase.arrowIcons.drawIcon(graphics, 25, buttonPositions[slot][0] - 8, buttonPositions[slot][1] + 12, 0, false);
                    } else if (values[0] > GameBase.currentGearStat(slot)) {
                        GameBase.arrowIcons.drawIcon(graphics, 24, buttonPositions[slot][0] - 8, buttonPositions[slot][1] + 12, 0, false);
                    } else {
                        GameBase.drawString(graphics, "=", buttonPositions[slot][0] - 8, buttonPositions[slot][1] + 12, 6);
                    }
                }
            }
        }
        graphics.setColor(GameBase.rgb(255, 255, 255));
    }

    /**
     * Hides both command pairs first, so each call rebuilds their visibility from the current
     * state. The first pair appears only when more than one unit is chosen.
     */
    private void updateUpgrades(boolean full) {
        GameBase.hideCommands(GameBase.commandPair(0x8010L, 0x8004L));
        GameBase.hideCommands(GameBase.commandPair(0x10040L, 0x10100L));
        if (purchaseCount > 1) {
            GameBase.showCommands(GameBase.commandPair(0x8010L, 0x8004L));
        }
        boolean ok;
        if (full) {
            // In full mode the next unit is allowed only if the total held stays under 99 and one
            // more unit is affordable. For example, with price 30, quantity 3 and gold 100, 4 × 30
            // = 120 exceeds the gold, so the pair stays hidden.
            ok = purchaseCount + bonusCount + GameBase.ownedCount(GameBase.shopItems[chapter][category][activeRenderer.selectedIndex]) < 99
                    && (purchaseCount + 1) * GameBase.itemCosts[GameBase.shopItems[chapter][category][activeRenderer.selectedIndex]][0] <= GameBase.party.gold;
        } else {
            // Otherwise the quantity may rise only while it stays below the amount stored in the
            // inventory row chosen in detailPanel.
            ok = purchaseCount < GameBase.party.inventory[detailPanel.selectedIndex][1];
        }
        if (ok) {
            GameBase.showCommands(GameBase.commandPair(0x10040L, 0x10100L));
        }
    }

    /**
     * Clears the left panel and prints the item's label (349 + 2 × type), the quantity and the
     * total. The non-full total uses half the price, divided first; for example, price 25 gives 12
     * per unit, so 3 units cost 36.
     */
    private void drawUpgradeInfo(Graphics graphics, boolean full, int type) {
        GameBase.clearPanel(graphics, 0, 109, MainCanvas.screenWidth - 100 + 1, MainCanvas.screenHeight - 68 - 109 + 1);
        GameBase.drawLabel(graphics, 349 + (type << 1), 0 + (MainCanvas.screenWidth - 100 + 1) / 2, 121, 3);
        GameBase.drawString(graphics, "" + purchaseCount, 0 + (MainCanvas.screenWidth - 100 + 1) / 2, 151, 3);
        if (full) {
            GameBase.drawString(graphics, purchaseCount * GameBase.itemCosts[type][0] + " " + GameBase.getText(44), 0 + (MainCanvas.screenWidth - 100 + 1) / 2, 166, 3);
        } else {
            GameBase.drawString(graphics, purchaseCount * (GameBase.itemCosts[type][0] / 2) + " " + GameBase.getText(44), 0 + (MainCanvas.screenWidth - 100 + 1) / 2, 166, 3);
        }
        GameBase.drawLabel(graphics, full ? 96 : 97, (0 + (MainCanvas.screenWidth - 100 + 1) - 100) / 2 + 50, 219, 3);
    }

    /**
     * Replaces the three shared menus. mainMenu is 130 or 190 px tall by the same chapter rule
     * initTextBox uses for its item count. activeRenderer gets no bounds here, while detailPanel
     * is a two-column area from y 109 down to the bottom panel.
     */
    private void initWidgets() {
        mainMenu = new Menu();
        mainMenu.columns = 1;
        mainMenu.bordered = true;
        int height;
        if (chapter > 2 && chapter != 5) {
            height = 130;
        } else {
            height = 190;
        }
        mainMenu.setBounds(0, 48, 100, height, true, null);
        activeRenderer = new Menu();
        activeRenderer.columns = 1;
        activeRenderer.wrapping = true;
        activeRenderer.scrollBar = false;
        detailPanel = new Menu();
        detailPanel.setBounds(0, 109, MainCanvas.screenWidth, MainCanvas.screenHeight - 68 - 109 + 1, true, null);
        detailPanel.bordered = false;
        detailPanel.columns = 2;
        detailPanel.scrollBar = false;
    }

    /**
     * Layout types 1 and 6 show only mainMenu; every other layout paints the item list and the
     * detail panel instead.
     */
    private void drawWidgets(Graphics graphics) {
        if (layoutType == 1 || layoutType == 6) {
            mainMenu.paint(graphics);
            return;
        }
        activeRenderer.paint(graphics);
        detailPanel.paint(graphics);
    }

}

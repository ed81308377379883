import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMenu extends Game
{

    // Pops two operands from the script stack and pushes the result of the selected operation
    private boolean applyArithmetic()
    {
        int operand = readUnsignedByte();
        int b = pop();
        int a = pop();

        switch (operand)
        {
        case 0: // '\0'
            push(a + b);
            return true;

        case 1: // '\001'
            push(a - b);
            return true;

        case 2: // '\002'
            push(a * b);
            return true;

        case 3: // '\003'
            push(a / b);
            return true;

        // Case 4 pushes 1 for equal operands and case 5 pushes 1 for unequal ones. An unknown code
        // consumes both operands and pushes nothing.
        case 4: // '\004'
            push(a != b ? 0 : 1);
            return true;

        case 5: // '\005'
            push(a == b ? 0 : 1);
            return true;

        case 6: // '\006'
            push(b >= a ? 1 : 0);
            return true;

        case 7: // '\007'
            push(b <= a ? 1 : 0);
            return true;

        case 8: // '\b'
            push(b > a ? 1 : 0);
            return true;

        case 9: // '\t'
            push(b < a ? 1 : 0);
            return true;
        }
        return true;
    }

    private boolean storeValue()
    {
        // The value is popped before the mode byte is read, and any index bytes follow the mode in
        // the script. The casts keep only the low bits, so 70000 stored through (short) becomes
        // 4464.
        int value = pop();
        int mode = readUnsignedByte();

        switch (mode)
        {
        case 1: // '\001'
            {
                int row = readUnsignedByte();
                int col = readUnsignedByte();
                Game.saveData.items[row][col] = (short)value;
                return true;
            }

        case 2: // '\002'
            {
                int idx = readUnsignedByte();
                Game.saveData.keyItems[idx] = (short)value;
                return true;
            }

        case 3: // '\003'
            Game.saveData.direction = (byte)value;
            return true;

        case 4: // '\004'
            Game.saveData.gold = value;
            return true;

        case 5: // '\005'
            Game.saveData.playTime = value;
            return true;

        case 6: // '\006'
            Game.saveData.steps = value;
            return true;

        case 7: // '\007'
            {
                int idx = readUnsignedByte();
                Game.saveData.position[idx] = value;
                return true;
            }

        case 8: // '\b'
            Game.saveData.mapId = (short)value;
            return true;

        case 9: // '\t'
            {
                int idx = readUnsignedByte();
                Game.saveData.partyIds[idx] = value;
                return true;
            }

        case 10: // '\n'
            playerPos[2] = (short)value;
            return true;

        case 11: // '\013'
            {
                int idx = readUnsignedByte();
                Game.saveData.playerState[idx] = value;
                return true;
            }

        case 12: // '\f'
            {
                int idx = readUnsignedByte();
                Game.saveData.startPos[idx] = value;
                return true;
            }

        case 13: // '\r'
            Game.saveData.vehicle = (short)value;
            return true;

        case 14: // '\016'
            {
                int idx = readUnsignedByte();
                Game.saveData.flags[idx] = value != 0;
                // Writing any of flags 45 to 48 also sets loaded.
                if (idx >= 45 && idx <= 48)
                {
                    gameActive = true;
                }
                return true;
            }

        case 15: // '\017'
            {
                int idx = readUnsignedByte();
                Game.saveData.itemsTaken[idx] = value != 0;
                return true;
            }

        case 16: // '\020'
            {
                int tx = readUnsignedByte();
                int ty = readUnsignedByte();
                // The tile is changed first so that drawTile paints the new value.
                setTile(tx, ty, (byte)value);
                drawTile(tx, ty);
                return true;
            }
        }
        // An unknown mode still consumes the popped value but reads no further bytes.
        return true;
    }

    // Script value stack
    private boolean push(int value)
    {
        if (100 - 1 < selectedSlot)
        {
            return false;
        } else
        {
            eventQueue[++selectedSlot] = value;
            return true;
        }
    }

    private int pop()
    {
        // Popping an empty stack yields 0 rather than failing.
        if (selectedSlot < 0)
        {
            return 0;
        } else
        {
            return eventQueue[selectedSlot--];
        }
    }

    private void collectItem()
    {
        // Map 0 is excluded. Elsewhere tile 14 becomes tile 13 and is redrawn at once.
        if (Game.saveData.mapId == 0)
        {
            return;
        }
        if (getTile(gameSeconds, pauseFrames) == 14)
        {
            setTile(gameSeconds, pauseFrames, 13);
            drawTile(gameSeconds, pauseFrames);
            if (soundEnabled)
            {
                Game.triggerAction(1, 3);
            }
        }
    }

    /**
     * exclude lets an actor test a tile without being blocked by itself. Actors whose state is 0
     * are ignored. Both the current and the next tile of every other actor are blocked, so two
     * movers cannot claim the same square.
     */
    private boolean canPlaceAt(int x, int y, int exclude)
    {
        if (!isPassable(x, y))
        {
            return false;
        }

        if (playerPos[0] == x && playerPos[1] == y)
        {
            return false;
        }

        if (barHeight == x && boxWidth == y)
        {
            return false;
        }

        for (int i = 0; i < actorCount; i++)
        {
            if (actorStates[i] == 0 || i == exclude)
            {
                continue;
            }

            if (x == actorX[i] && y == actorY[i])
            {
                return false;
            }

            if (x == actorNextX[i] && y == actorNextY[i])
            {
                return false;
            }
        }

        if (getTile(x, y) == 13 || getTile(x, y) == 14)
        {
            return false;
        }

        // moveQueue[i] and pageList[i] are read as an x/y pair of blocked coordinates.
        for (int i = 0; i < moveQueue.length; i++)
        {
            if (x == moveQueue[i] && y == pageList[i])
            {
                return false;
            }
        }

        return true;
    }

    private boolean isPassable(int x, int y)
    {
        // These per-map tile exceptions are passable before any mode rule is applied.
        switch (Game.saveData.mapId)
        {
        case 0: // '\0'
            if (getTile(x, y) == 103)
            {
                return true;
            }
            break;

        case 10: // '\n'
            if (getTile(x, y) == 60)
            {
                return true;
            }
            break;

        case 18: // '\022'
            if (getTile(x, y) == 42)
            {
                return true;
            }
            break;
        }

        // Modes 0 and 1 pass tiles below command. Mode 2 passes only the listed tile ranges,
        // plus tile 57 while flags[43] is set. Any higher mode passes everything.
        if (Game.saveData.vehicle <= 1)
        {
            if (getTile(x, y) < command)
            {
                return true;
            }
            if (isNearTarget(x, y))
            {
                return true;
            }
        } else
        if (Game.saveData.vehicle == 2)
        {
            if (61 <= getTile(x, y) && getTile(x, y) <= 65 ||
                5 <= getTile(x, y) && getTile(x, y) <= 9 ||
                Game.saveData.flags[43] && getTile(x, y) == 57)
            {
                return true;
            }

        } else
        {
            return true;
        }
        return false;
    }

    private boolean beginWalk()
    {
        // The first call reads its operands and returns false. Later calls return true without
        // reading again.
        switch (scriptStep)
        {
        case 0: // '\0'
            startY = readUnsignedByte();
            warpSrc = readUnsignedByte();
            lockInput = true;
            stepCounter = 0;
            targetIndex = 3;
            scriptStep = 1;
            break;

        case 1: // '\001'
            return true;
        }
        return false;
    }

    private boolean readActionIndex()
    {
        byte value = readByte();
        playerPos[2] = value;
        actionPhase = value;
        return true;
    }

    private boolean applyDelay()
    {
        // The byte is signed, so a value above 127 reads as negative and, like 0, is clamped to 1.
        // Index 3 vibrates for 3 * 66 = 198 ms.
        byte index = readByte();

        if (index <= 0)
        {
            index = 1;
        }

        int seekPos = index * 66;

        DataReader.playSound(seekPos);
        return true;
    }

    private boolean runScript()
    {
        // This method runs across several calls and returns true only when state 4 completes.
        // States 0 and 1 each wait until isBusy() is false.
        switch (scriptStep)
        {
        case 0: // '\0'
            if (!isBusy())
            {
                Game.enableGroup(1);
                Game.enableGroup(0);
                Game.triggerAction(1, 59);
                requestState(3);
                Game.setHudBadges(-1, -1);
                scriptStep = 1;
            }
            break;

        case 1: // '\001'
            if (!isBusy())
            {
                scriptStep = 2;
            }
            break;

        case 2: // '\002'
            byte targetMap = readByte();
            int x = readUnsignedByte();
            int y = readUnsignedByte();
            int facing = readUnsignedByte();

            // A target map of 0 clears pendingTarget instead of recording history.
            if (targetMap == 0)
            {
                Game.saveData.stackTop = -1;
            } else
            if (!inputLocked && Game.saveData.mapId != targetMap)
            {
                // History is pushed only for a real map change outside a pending save, in the
                // order map, x, y, tile set, so it pops back in reverse.
                pushStack(Game.saveData.mapId);
                pushStack((short)playerPos[0]);
                pushStack((short)playerPos[1]);
                pushStack(Game.saveData.layer);
            }

            loadLevel(targetMap, false);

            // Wrapping happens after loadLevel so that it uses the new map's size; x 70 on a
            // 64-wide map becomes 6. With map 0 and x = y = 0, the position loadLevel set is kept.
            if (targetMap != 0 || x != 0 || y != 0)
            {
                x %= mapWidth;
                y %= mapHeight;
                playerPos[0] = (short)x;
                playerPos[1] = (short)y;
            }

            playerPos[2] = facing;
            actionPhase = facing;
            scriptStep = 3;
            break;

        case 3: // '\003'
            prepareStart();
            scriptStep = 4;
            break;

        case 4: // '\004'
            // These locals shadow the static wrap fields, which are set only through resetWrap.
            boolean wrapX = Game.saveData.mapId == 0 ||
                Game.saveData.mapId == 17 ||
                Game.saveData.mapId == 62;

            boolean wrapY = Game.saveData.mapId == 0 ||
                Game.saveData.mapId == 62;

            resetWrap(wrapX, wrapY);
            checkFlag();

            moveCount = 1;
            inputLocked = false;
            eventRunning = false;
            dirty = false;
            return true;

        default:
            break;
        }
        return false;

    }

    private static boolean checkFlag()
    {
        // Any exception here is swallowed and reported as false.
        try
        {
            if (Game.settingValues[5] == 1)
            {
                Game.saveSlot(Game.saveData, 3);
            }
            return true;
        } catch (Exception exception)
        {
            return false;
        }
    }

    private boolean runDialog(boolean flag)
    {
        switch (scriptStep)
        {
        case 0: // '\0'
            if (!isBusy())
            {
                Game.setHudBadges(153, -1);
                dialogId = readUnsignedShort();
                if (flag)
                {
                    // With the flag set, the id is offset into a second range of dialog entries.
                    dialogId += 763;
                }
                dialogText = Game.getString(dialogId);
                String text = dialogText;
                byte data[] = DataReader.toBytes(text);
                Vector lines = new Vector();
                int lineWidth = 0;
                int startIndex = 0;
                int lastBreakIndex = 0;
                int currentPixelWidth = 0;
                int textLen = text.length();

                // Wraps the text into lines no wider than 310 pixels
                for (int i = 0; i <= textLen; i++)
                {
                    boolean breakOnSpace = false;
                    boolean isExplicitBreak = false;
                    boolean isCenterMarker = false;

                    // Reaching the end of the text counts as a break, so the final line is always
                    // flushed.
                    if (i == textLen ||
                        text.startsWith("%n", i) ||
                        text.startsWith("%N", i))
                    {
                        isExplicitBreak = true;
                    } else if (text.startsWith("%c", i) ||
                        text.startsWith("%C", i))
                    {
                        isCenterMarker = true;
                    } else if (text.charAt(i) == ' ')
                    {
                        breakOnSpace = true;
                    }

                    if (!breakOnSpace && !isExplicitBreak && !isCenterMarker)
                    {
                        continue;
                    }

                    int charWidth = DataReader.measureText(data, lastBreakIndex, i - 1);

                    // When the next word would push the line past 310 px, the text up to the
                    // previous break is emitted and the word starts the new line.
                    if (currentPixelWidth + charWidth > 310)
                    {
                        lineWidth = addTableCell(lines, lineWidth,
                            text.substring(startIndex, lastBreakIndex));
                        startIndex = lastBreakIndex;
                        lastBreakIndex = i;
                        currentPixelWidth = charWidth;
                    } else
                    {
                        lastBreakIndex = i;
                        currentPixelWidth += charWidth;
                    }

                    if (isExplicitBreak || isCenterMarker)
                    {
                        lineWidth = addTableCell(lines, lineWidth,
                            text.substring(startIndex, i));
                        // Markers are two characters long. The extra increment skips the marker
                        // letter, and the text resumes after it.
                        i++;
                        startIndex = i + 1;
                        lastBreakIndex = i + 1;
                        currentPixelWidth = 0;

                        if (isCenterMarker)
                        {
                            // A centre marker also resets the count passed to appendLine.
                            lineWidth = 0;
                        }
                    }
                }

                String result[][] = new String[lines.size()][];

                // Each element is a page of lines, read later as dialogLines[page][line].
                for (int idx = 0; idx < result.length; idx++)
                {
                    result[idx] = (String[])lines
                        .elementAt(idx);
                }

                dialogLines = result;
                scriptStep = 1;
                fontWidth = 1;
                dialogSize = 0;
            }
            break;

        case 1: // '\001'
            // The box grows 9 px per tick up to 54, taking six ticks from 0. A later page starts
            // here at full height and proceeds at once.
            if (dialogMode < 54)
            {
                dialogMode += 9;
            } else
            {
                dialogMode = 54;
                dialogPage = 0;
                // Holding key 0 reveals 20 characters per tick instead of 2.
                if (Game.settingValues[0] == 1)
                {
                    dialogOpen = 20;
                } else
                {
                    dialogOpen = 2;
                }
                // dialogHeight is the index of the line being revealed, from 0 to 3.
                dialogHeight = 0;
                scriptStep = 2;
                fontWidth = 2;
            }
            break;

        case 2: // '\002'
            dialogPage += dialogOpen;
            if (Game.settingValues[0] == 1 || DataReader.isPressed(20512L))
            {
                // A skip jumps to the end of the last line, so the page finishes on this tick.
                dialogHeight = 3;
                dialogPage = dialogLines[dialogSize][dialogHeight].length();
            }
            if (dialogPage >= dialogLines[dialogSize][dialogHeight].length())
            {
                dialogPage = 0;
                dialogHeight++;
                if (dialogHeight >= 4)
                {
                    scriptStep = 3;
                    fontWidth = 3;
                }
            }
            break;

        case 3: // '\003'
            if (DataReader.isPressed(20512L))
            {
                dialogSize++;
                if (dialogSize >= dialogLines.length)
                {
                    scriptStep = 4;
                    fontWidth = 4;
                } else
                {
                    scriptStep = 1;
                    fontWidth = 1;
                }
            }
            break;

        case 4: // '\004'
            // The box shrinks 9 px per tick, and the method returns true once when it reaches 16
            // px or less. After that, state 5 always returns false.
            if (dialogMode > 16)
            {
                dialogMode -= 9;
            } else
            {
                scriptStep = 5;
                fontWidth = 5;
                Game.setHudBadges(-2, -2);
                return true;
            }
            break;

        default:
            return false;
        }
        return false;
    }

    private boolean scriptOpenAt()
    {
        int x = readUnsignedByte();
        int y = readUnsignedByte();
        Game.addItem(x, y);
        return true;
    }

    private boolean scriptCloseAt()
    {
        int x = readUnsignedByte();
        int y = readUnsignedByte();
        Game.removeItem(x, y);
        return true;
    }

    private static boolean hasFlag26()
    {
        if (Game.saveData.mapId == 0 && Game.saveData.flags[26])
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Scrolls the tile buffer, redrawing only the newly exposed columns and rows when possible
    private void renderMap(Graphics g)
    {

        int xOffset = 0;
        lastTurn = 0;
        areaIndex = 0;
        int x = playerPos[0];
        int y = playerPos[1];

        if (eventCount > 0)
        {
            eventCount--;

            switch (actionPhase)
            {
            case 0: // '\0'
                lastTurn = -1;
                break;

            case 1: // '\001'
                areaIndex = 1;
                break;

            case 2: // '\002'
                lastTurn = 1;
                break;

            case 3: // '\003'
                areaIndex = -1;
                break;
            }

            // moveStep is pixels moved per frame and must be nonzero while eventCount is
            // positive. With moveStep 4, fraction is 4 frames per 16-pixel tile, and after the
            // decrement xOffset runs 4, 8, 12, 16 as eventCount falls 3, 2, 1, 0.
            int fraction = 16 / moveStep;
            xOffset = moveStep * (fraction - eventCount);
            x = gameSeconds;
            y = pauseFrames;
        }

        screenWidth = (x << 4) -
            xOffset * areaIndex;

        screenHeight = (y << 4) -
            xOffset * lastTurn;

        // These offsets put the focus tile at pixel (152,110) of the 320x220 view, so
        // screenWidth/screenHeight become the view's top-left corner in map pixels.
        screenWidth -= 152;
        screenHeight -= 110;

        if (clipSet)
        {
            int width = viewWidth << 4;

            for (; screenWidth < 0; screenWidth += width)
            {
            }

            for (; screenWidth >= width; screenWidth -= width)
            {
            }
        }

        if (bufferReady)
        {
            int height = viewHeight << 4;

            for (; screenHeight < 0; screenHeight += height)
            {
            }

            for (; screenHeight >= height; screenHeight -= height)
            {
            }

        }

        boolean needsRedraw = clipDirty;
        // A full rebuild happens when clipDirty is false (it is set true only at the end of this
        // method) or when markDirty was called; otherwise only the newly exposed strips are drawn.
        needsRedraw = !needsRedraw || loaded;

        if (!needsRedraw)
        {
            int dx = screenWidth - (viewLeft << 4);

            if (dx < 0)
            {
                // The tile buffer is a 21x15-tile ring (336x240 px) with origin (left, top).
                // Moving the view left by 20 px gives (20+15)/16 = 2 new columns, drawn at the new
                // origin.
                int leftStripWidth = (-dx + 15) / 16;

                // A jump of a whole buffer width or more cannot be patched strip by strip, so it
                // falls back to a full rebuild.
                if (leftStripWidth >= 21)
                {
                    needsRedraw = true;
                } else
                {
                    viewLeft -= leftStripWidth;
                    viewRight -= leftStripWidth;

                    if (viewRight < 0)
                    {
                        viewRight += 21;
                    }

                    if (clipSet && viewLeft < 0)
                    {
                        viewLeft += viewWidth;
                    }

                    drawWrappedTiles(viewLeft, viewTop,
                        leftStripWidth, 15);
                }
            } else
            if (dx > 16)
            {
                int rightStripWidth = (dx - 1) / 16;

                if (rightStripWidth >= 21)
                {
                    needsRedraw = true;
                } else
                {
                    viewLeft += rightStripWidth;
                    viewRight += rightStripWidth;

                    if (viewRight >= 21)
                    {
                        viewRight -= 21;
                    }

                    if (clipSet && viewLeft >= viewWidth)
                    {
                        viewLeft -= viewWidth;
                    }

                    drawWrappedTiles(viewLeft + 21 -
                        rightStripWidth, viewTop,
                        rightStripWidth, 15);
                }
            }

        }

        if (!needsRedraw)
        {
            int dy = screenHeight - (viewTop << 4);

            if (dy < 0)
            {
                int topStripHeight = (-dy + 15) / 16;

                if (topStripHeight >= 15)
                {
                    needsRedraw = true;
                } else
                {
                    viewTop -= topStripHeight;
                    viewBottom -= topStripHeight;

                    if (viewBottom < 0)
                    {
                        viewBottom += 15;
                    }

                    if (bufferReady && viewTop < 0)
                    {
                        viewTop += viewHeight;
                    }

                    drawWrappedTiles(viewLeft, viewTop, 21,
                        topStripHeight);
                }
            } else
            if (dy > 20)
            {
                int bottomStripHeight = (dy - 1) / 16;

                if (bottomStripHeight >= 15)
                {
                    needsRedraw = true;
                } else
                {
                    viewTop += bottomStripHeight;
                    viewBottom += bottomStripHeight;

                    if (viewBottom >= 15)
                    {
                        viewBottom -= 15;
                    }

                    if (bufferReady && viewTop >= viewHeight)
                    {
                        viewTop -= viewHeight;
                    }

                    drawWrappedTiles(viewLeft, viewTop + 15 -
                        bottomStripHeight, 21,
                        bottomStripHeight);
                }
            }
        }

        if (needsRedraw)
        {
            // Integer division truncates toward zero, so a negative pixel position steps back one
            // more tile. For example, -5/16 is 0 and becomes tile -1.
            viewLeft = screenWidth / 16;

            if (screenWidth < 0)
            {
                viewLeft--;
            }

            if (clipSet)
            {
                for (; viewLeft < 0; viewLeft += viewWidth)
                {
                }

                for (; viewLeft >= viewWidth; viewLeft -= viewWidth)
                {
                }
            }

            viewTop = screenHeight / 16;

            if (screenHeight < 0)
            {
                viewTop--;
            }

            if (bufferReady && viewTop < 0)
            {
                for (; viewTop < 0; viewTop += viewHeight)
                {
                }

                for (; viewTop >= viewHeight; viewTop -= viewHeight)
                {
                }

            }

            // After a full rebuild the ring origin is the buffer's top-left again.
            viewRight = 0;
            viewBottom = 0;
            drawWrappedTiles(viewLeft, viewTop, 21, 15);
        }

        loaded = false;
        clipDirty = true;

        int srcTileX = viewRight << 4;
        int srcTileY = viewBottom << 4;
        int destLeftPx = ((viewRight - viewLeft) << 4) + screenWidth;
        int destTopPx = ((viewBottom - viewTop) << 4) + screenHeight;

        // This folds the buffer origin's screen position back into the 336x240 ring.
        if (destLeftPx > 336)
        {
            destLeftPx -= 336;
        }

        if (destTopPx > 240)
        {
            destTopPx -= 240;
        }

        boolean isOnScreenX = destLeftPx >= srcTileX && destLeftPx > 16;
        boolean isOnScreenY = destTopPx >= srcTileY && destTopPx > 20;

        isOnScreenX = !isOnScreenX;
        isOnScreenY = !isOnScreenY;

        // The view is copied from the ring buffer in one, two or four pieces, split at
        // breakX/breakY where the ring wraps around its 336 or 240 px edge.
        if (isOnScreenX)
        {
            if (isOnScreenY)
            {
                drawOffscreenImage(0, 0, 320, 220,
                    0 - destLeftPx, 0 - destTopPx, g);
            } else
            {
                int breakY = 240 - destTopPx;
                drawOffscreenImage(0, 0, 320, breakY,
                    0 - destLeftPx, 0 - destTopPx, g);
                drawOffscreenImage(0, breakY, 320, 220 - breakY,
                    0 - destLeftPx, breakY, g);
            }
        } else
        if (isOnScreenY)
        {
            int breakX = 336 - destLeftPx;
            drawOffscreenImage(0, 0, breakX, 220,
                0 - destLeftPx, 0 - destTopPx, g);
            drawOffscreenImage(breakX, 0, 320 - breakX, 220,
                breakX, 0 - destTopPx, g);
        } else
        {
            int breakX = 336 - destLeftPx;
            int breakY = 240 - destTopPx;
            drawOffscreenImage(0, 0, breakX, breakY,
                0 - destLeftPx, 0 - destTopPx, g);
            drawOffscreenImage(breakX, 0, 320 - breakX, breakY,
                breakX, 0 - destTopPx, g);
            drawOffscreenImage(0, breakY, breakX, 220 - breakY,
                0 - destLeftPx, breakY, g);
            drawOffscreenImage(breakX, breakY, 320 - breakX, 220 - breakY,
                breakX, breakY, g);
        }

        // Restores the clip to the full 320x220 view after the piecewise copies.
        setClipRect(0, 0, 320, 220, g);
    }

    private void markDirty()
    {
        loaded = true;
    }

    private void drawTile(int x, int y)
    {
        // While a full rebuild is pending it will repaint every tile, so a single-tile draw is
        // skipped.
        if (loaded)
        {
            return;
        }

        // Only tiles inside the current 21x15 buffered window are drawn; the others are painted
        // when they scroll into view.
        if (x < viewLeft || x >= viewLeft + 21)
        {
            return;
        }
        if (y < viewTop || y >= viewTop + 15)
        {
            return;
        } else
        {
            drawWrappedTiles(x, y, 1, 1);
            return;
        }
    }

    private void drawCursorSprite(Graphics g)
    {
        boolean flag = false;
        if (Game.saveData.mapId == 0 && Game.saveData.flags[34])
        {
            // The fixed point (153,147) is drawn only on map 0 with flags[34] set and the player
            // within 8 tiles of it on both axes.
            if (153 >= playerPos[0] - 8 && playerPos[0] + 8 >= 153)
            {
                if (147 >= playerPos[1] - 8 && playerPos[1] + 8 >= 147)
                {
                    flag = true;
                }
            }
        }

        if (flag)
        {
            int i = 153;
            int j = 147;
            if (mapWidth <= 153)
            {
                i = 153 - mapWidth;
            }

            if (i < 0)
            {
                i += mapWidth;
            }

            if (mapHeight <= 147)
            {
                j = 147 - mapHeight;
            }

            if (j < 0)
            {
                j += mapHeight;
            }

            int srcX = 152 - ((playerPos[0] << 4) -
                (blockSize * areaIndex << 4) / 16);
            int srcY = 110 - ((playerPos[1] << 4) -
                (blockSize * lastTurn << 4) / 16);
            // These offsets are 153*16 and 147*16, the fixed point's pixel position, so srcX/srcY
            // become its screen position; the checks below then wrap it by one map size.
            srcX += 2448;
            srcY += 2352;

            if (srcX < 0)
            {
                srcX += mapWidth << 4;
            }

            if (mapWidth << 4 <= srcX)
            {
                srcX -= mapWidth << 4;
            }

            if (srcY < 0)
            {
                srcY += mapHeight << 4;
            }

            if (mapHeight << 4 <= srcY)
            {
                srcY -= mapHeight << 4;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(tileImages[Game.saveData.layer][getTile(i, j)],
                srcX, srcY, 20);
        }
    }

    private boolean isSpecialTile(int x, int y)
    {
        if (Game.saveData.mapId == 0 && 55 <= getTile(x, y) && getTile(x, y) <= 60)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static void ensureEnableMode()
    {
        if (Game.saveData.vehicle == 0)
        {
            Game.saveData.vehicle = 1;
        }
    }

    private void drawPlayerSprite(Graphics g)
    {
        boolean flag = false;
        if ((Game.saveData.mapId == 0 && Game.saveData.flags[16]) ||
            Game.saveData.mapId == 0 && Game.saveData.flags[16])
        {
            flag = true;
        }
        if (flag)
        {
            int sx = 152 - (playerPos[0] << 4);
            int sy = 110 - (playerPos[1] << 4);
            int mode = DataReader.defaultIndex;
            int frame = Game.saveData.playerState[2];
            if (Game.saveData.vehicle != 2)
            {
                sx += (blockSize * areaIndex << 4) / 16;
                sy += (blockSize * lastTurn << 4) / 16;
                mode = 0;
            } else
            if (blockSize != 0)
            {
                frame += 4;
            }
            // playerState holds a tile position drawn relative to the player. If it lands off
            // screen, it is shifted by one map width or height so wrapped maps still show it.
            int drawX = sx + (Game.saveData.playerState[0] << 4);
            if (320 < drawX)
            {
                drawX -= mapWidth << 4;
            } else
            if (drawX < -16)
            {
                drawX += mapWidth << 4;
            }
            int drawY = sy + (Game.saveData.playerState[1] << 4);
            if (208 < drawY)
            {
                drawY -= mapHeight << 4;
            } else
            if (drawY < -16)
            {
                drawY += mapHeight << 4;
            }
            boolean animate;
            if (Game.saveData.playerState[0] == 153 &&
                Game.saveData.playerState[1] == 147 && blockSize == 0)
            {
                animate = true;
            } else
            {
                animate = false;
            }
            // Nothing is drawn while the position equals the fixed point (153,147) and blockSize
            // is 0, but oldLevel is still updated.
            if (!animate)
            {
                bodySprite.drawSprite(g, frame, mode, drawX, drawY - 6);
            }

            oldLevel = mode;
        }
    }

    private static boolean isNearTarget(int x, int y)
    {
        if (Game.saveData.mapId != 0)
        {
            return false;
        }
        if (!Game.saveData.flags[16])
        {
            return false;
        }
        if (Game.saveData.playerState[0] != x || Game.saveData.playerState[1] != y)
        {
            return false;
        }
        if (5 <= Game.saveData.direction && Game.saveData.direction <= 9 ||
            55 <= Game.saveData.direction && Game.saveData.direction <= 59)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void syncPlayerState()
    {
        if (Game.saveData.vehicle == 0)
        {
            // playerPos becomes the same array as Game.saveData.playerState, so later writes through
            // either name affect both.
            playerPos = Game.saveData.playerState;
            Game.saveData.vehicle = 2;
            triggerDefaultAction();
            return;
        }
        Game.saveData.position[0] = playerPos[0];
        Game.saveData.position[1] = playerPos[1];
        Game.saveData.position[2] = playerPos[2];
    }
}

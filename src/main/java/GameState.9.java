import javax.microedition.lcdui.Graphics;

public final class GameState extends Screen {
    public static Sprite unitSprites;
    public static int seatCountdown;
    public static int[] calcResult = {0, 0, 0};
    public static int animFrame = 0;
    public static int intermissionTicks;
    public static Sprite cursorSprite;
    public static int stage;
    public static int roundPhase;
    public static short[] heights;
    public static byte[] heightOffsets;
    public static int actionLevel;
    public static int fadeStep = 0;
    public static int[] durations;
    public static int[] turnOrder;
    public static int selectedSlot;
    public static Graphics canvasGraphics;
    public static int[][] unitStats;
    public static int centerX;
    public static byte[] activeUnits;
    private static byte[][] animFrames;
    public boolean dirty2;
    public static boolean animating;

    // Draws the current frame of the active skill animation over the battle scene.
    private static void drawScene2() {
        int frame = seatCountdown - 1;
        boolean firstFrame = frame == 0;
        if (animating) {
            firstFrame = true;
        }
        animating = false;
        boolean party = false;
        int skillId = unitStats[turnOrder[selectedSlot] - 4][9];
        char seat = Screen.textLines[skillId][7];
        char kind = Screen.textLines[skillId][6];
        if ((seat & 1) != 0) {
            party = true;
        }
        int drawX;
        int drawY;
        switch (Screen.textLines[skillId][1]) {
            case '\u0001': {
                if ((seat & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        drawUnitSprites(i);
                        boolean skipped = Screen.mapGraphic.isFrameSkipped(kind, frame - i * 4);
                        if (frame - i * 4 >= 0 && !skipped) {
                            int sx = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + i * 5 + 12 - heights[i];
                            int rowY;
                            if (Display.height > Display.width) {
                                rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
                            } else {
                                rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
                            }
                            int sy = rowY + i * 40 + 24 + heightOffsets[i];
                            Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame - i * 4, sx, sy);
                        }
                    }

                    for (int i = 0; i < activeUnits.length; ++i) {
                        if (unitStats[activeUnits[i]][26] == 1) {
                            drawUnit(activeUnits[i]);
                        }
                    }

                    for (int i = 0; i < activeUnits.length; ++i) {
                        if (unitStats[activeUnits[i]][26] == 1) {
                            drawUnitMarker(activeUnits[i]);
                        }
                    }

                    canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                    return;
                }

                if (firstFrame && (seat & 0x80) != 0) {
                    Screen.mapGraphic.anchorX = Display.width / 2;
                }

                drawX = Screen.mapGraphic.anchorX == -1 ? -(Display.height > Display.width ? 0 : 68) : Display.height > Display.width ? 0 : 68;
                drawY = (Display.height - 0 - 58 - 160) / 2;
                if (skillId == 66 || skillId == 70 || skillId == 76 || skillId == 78) {
                    drawX = Display.width - ((Display.height > Display.width ? 0 : 68) + 50);
                    drawY = (Display.height - 0 - 58) / 2 - 0;
                }
                break;
            }
            case '\u0002': {
                drawX = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + 12 + unitStats[turnOrder[selectedSlot] - 4][31] * 5 - heights[unitStats[turnOrder[selectedSlot] - 4][31]];
                int rowY;
                if (Display.height > Display.width) {
                    rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
                } else {
                    rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
                }
                drawY = rowY + 24 + unitStats[turnOrder[selectedSlot] - 4][31] * 40 + heightOffsets[unitStats[turnOrder[selectedSlot] - 4][31]];
                if (firstFrame && (seat & 0x80) != 0) {
                    Screen.mapGraphic.anchorX = drawX;
                }
                break;
            }
            case '\b': {
                if ((seat & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        if (party && (Screen.playerData.members[i].flags & 3) == 0) {
                            Sprite Battle_Draw_Img = Screen.fontCache[Screen.playerData.members[i].spriteId];
                            Graphics Battle_Draw_Grp = canvasGraphics;
                            int Battle_Draw_x = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + i * 5 - heights[i];
                            int rowY;
                            if (Display.height > Display.width) {
                                rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
                            } else {
                                rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
                            }
                            int Battle_Draw_y = rowY + i * 40 - heightOffsets[i];
                            Battle_Draw_Img.drawTiled(Battle_Draw_Grp, 9, Battle_Draw_x, Battle_Draw_y, animFrame, 10, 8, 2);
                        } else {
                            drawUnitSprites(i);
                        }
                    }

                    for (int i = 0; i < activeUnits.length; ++i) {
                        if (unitStats[activeUnits[i]][26] == 1) {
                            drawUnit(activeUnits[i]);
                        }

                        if (unitStats[activeUnits[i]][26] == 1) {
                            boolean skipped = Screen.mapGraphic.isFrameSkipped(kind, frame - i * 2);
                            if (frame - i * 2 >= 0 && !skipped) {
                                int Battle_Draw_x = unitStats[activeUnits[i]][35] / 2 + unitStats[activeUnits[i]][1];
                                int Battle_Draw_y = unitStats[activeUnits[i]][33] + unitStats[activeUnits[i]][34] + unitStats[activeUnits[i]][2];
                                if (skillId == 11) {
                                    Screen.mapGraphic.currentFrame = 4;
                                    int view_y = Battle_Draw_y - (frame - i * 2) * 32;
                                    if (view_y < 0) {
                                        view_y = 0;
                                    }
                                    if (frame - i * 2 >= 5) {
                                        Battle_Draw_y -= (frame - i * 2 - 5) * 32;
                                    }
                                    canvasGraphics.setClip(0, view_y, Display.width, Display.height - 0 - 58 - view_y);
                                    Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame - i * 2, Battle_Draw_x, Battle_Draw_y);
                                    canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                                } else {
                                    Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame - i * 2, Battle_Draw_x, Battle_Draw_y);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < activeUnits.length; ++i) {
                        if (unitStats[activeUnits[i]][26] == 1) {
                            drawUnitMarker(activeUnits[i]);
                        }
                    }

                    canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                    return;
                }

                if (firstFrame && (seat & 0x80) != 0) {
                    Screen.mapGraphic.anchorX = Display.width / 2;
                }

                drawX = -(Display.height > Display.width ? 0 : 68);
                drawY = 0;
                break;
            }
            default: {
                int unit_draw_y = unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][33] + unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][34];
                int Battle_Draw_x = unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][35] / 2 + unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][1];
                int Battle_Draw_y = unit_draw_y + unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][2] - unitStats[unitStats[turnOrder[selectedSlot] - 4][31]][34] / 4;

                for (int j = 0; j < 4; ++j) {
                    drawUnitSprites(j);
                }

                for (int i = 0; i < activeUnits.length; ++i) {
                    if (unitStats[activeUnits[i]][26] == 1) {
                        drawUnit(activeUnits[i]);
                    }

                    // The effect is drawn right after its target unit so it overlaps in order.
                    if (unitStats[turnOrder[selectedSlot] - 4][31] == activeUnits[i]) {
                        switch (skillId) {
                            case 4: {
                                drawEffect(Battle_Draw_x, Battle_Draw_y, frame, 0, false);
                                break;
                            }
                            case 31: {
                                int view_y = Battle_Draw_y - frame * 32;
                                if (view_y < 0) {
                                    view_y = 0;
                                }
                                canvasGraphics.setClip(0, view_y, Display.width, Display.height - 0 - 58 - view_y);
                                Screen.mapGraphic.drawFrame(canvasGraphics, Screen.textLines[unitStats[turnOrder[selectedSlot] - 4][9]][6], frame, Battle_Draw_x, Battle_Draw_y);
                                canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                                break;
                            }
                            case 46: {
                                drawRing(Battle_Draw_x, Battle_Draw_y, frame);
                                break;
                            }
                            default: {
                                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, Battle_Draw_x, Battle_Draw_y);
                                break;
                            }
                        }
                    }
                }

                for (int i = 0; i < activeUnits.length; ++i) {
                    if (unitStats[activeUnits[i]][26] == 1) {
                        drawUnitMarker(activeUnits[i]);
                    }
                }

                canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                return;
            }
        }

        if (skillId == 71) {
            if (frame >= 10 && frame < 28) {
                canvasGraphics.setClip(0, (Display.height - 0 - 58 - 160) / 2, 136 + (frame - 10) * 11, Display.height - 0 - 58);
                Screen.mapGraphic.drawFrame(canvasGraphics, 3, frame, 0, (Display.height - 0 - 58 - 160) / 2);
                canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
            }

            if (frame >= 32) {
                int sx = Screen.mapGraphic.frameWidth(kind, 0);
                int sy = Screen.mapGraphic.frameHeight(kind, 0);
                canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(Display.width - sx, (Display.height - 0 - 58 - 160) / 2, sx, sy);
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame - 30, 0, (Display.height - 0 - 58 - 160) / 2);
            }
        }

        if (skillId == 35) {
            fadeScreen(frame, unitStats[turnOrder[selectedSlot] - 4][31], false);
            drawUnitSprites(unitStats[turnOrder[selectedSlot] - 4][31]);
        } else {
            for (int i = 0; i < 4; ++i) {
                if (skillId == 80 || party) {
                    if ((Screen.playerData.members[i].flags & 3) == 0) {
                        Sprite Battle_Draw_Img = Screen.fontCache[Screen.playerData.members[i].spriteId];
                        Graphics Battle_Draw_Grp = canvasGraphics;
                        int Battle_Draw_x = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + i * 5 - heights[i];
                        int rowY;
                        if (Display.height > Display.width) {
                            rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
                        } else {
                            rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
                        }
                        int Battle_Draw_y = rowY + i * 40 - heightOffsets[i];
                        Battle_Draw_Img.drawTiled(Battle_Draw_Grp, 9, Battle_Draw_x, Battle_Draw_y, animFrame, 10, 8, 2);
                    } else {
                        drawUnitSprites(i);
                    }
                } else {
                    drawUnitSprites(i);
                }
            }
        }

        for (int i = 0; i < activeUnits.length; ++i) {
            if (unitStats[activeUnits[i]][26] == 1) {
                drawUnit(activeUnits[i]);
            }
        }

        for (int i = 0; i < activeUnits.length; ++i) {
            if (unitStats[activeUnits[i]][26] == 1) {
                drawUnitMarker(activeUnits[i]);
            }
        }

        drawStatusBars(true, true);
        if (seatCountdown > 0) {
            if (skillId == 90) {
                drawX = Display.width - ((Display.height > Display.width ? 0 : 68) + 50);
                drawY = (Display.height - 0 - 58 - 160) / 2;
            } else if (skillId == 89) {
                // Slides across the screen and back over the length of the animation.
                int total = Screen.mapGraphic.frameCount(kind);
                int half = total >> 1;
                int span;
                int progress;
                if (frame < half) {
                    span = Display.width - 240;
                    progress = frame;
                } else {
                    span = Display.width - 240;
                    progress = total - frame;
                }
                drawX = span * progress / half;
                drawY = (Display.height - 0 - 58 - 160) / 2;
            } else if (skillId != 80 && skillId != 86) {
                if (skillId == 82) {
                    drawX = Display.width - (Display.height > Display.width ? 0 : 68);
                    drawY = (Display.height - 0 - 58 - 160) / 2;
                } else if (skillId == 65) {
                    int offset;
                    if (frame < 9) {
                        offset = 0;
                    } else {
                        int steps = Screen.mapGraphic.frameCount(kind) - 9;
                        offset = (Display.width - 240) * (frame - 9) / steps;
                    }
                    drawX = offset;
                    drawY = (Display.height - 0 - 58 - 160) / 2;
                } else if (skillId == 75) {
                    int total = Screen.mapGraphic.frameCount(kind);
                    drawX = (Display.width - 240) * frame / total;
                    drawY = (Display.height - 0 - 58 - 160) / 2;
                } else if (skillId == 79 || skillId == 81 || skillId == 83) {
                    drawX = Display.width - 140 - (Display.height > Display.width ? 0 : 68);
                    drawY = (Display.height - 0 - 58 >> 1) - 0;
                }
            } else {
                drawX = Display.width - (Display.height > Display.width ? 0 : 68);
                drawY = (Display.height - 0 - 58 - 160) / 2 - 0;
            }

            if (skillId == 6) {
                int x = Display.width - ((Display.height > Display.width ? 0 : 68) + 50);
                int y = (Display.height - 0 - 58) / 2;
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, x, y);
                if (frame > 5 && frame < 22) {
                    for (int j = 0; j < 6; ++j) {
                        int effect_x = x + 32 * cosDegrees(frame * 20 + j * 60) / 1000;
                        int effect_y = y + 32 * sinDegrees(frame * 20 + j * 60) / 1000;
                        Screen.mapGraphic.drawFrame(canvasGraphics, 2, frame, effect_x, effect_y);
                    }
                }
            } else if (skillId == 71) {
                Screen.mapGraphic.anchorX = Display.width / 2;
                if (frame >= 10 && frame < 25) {
                    Screen.mapGraphic.drawFrame(canvasGraphics, 1, frame - 10, 0, (Display.height - 0 - 58 - 160) / 2);
                }

                if (frame >= 28 && frame < 30) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }
            } else if (skillId == 58 || skillId == 67) {
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, drawX, drawY);

                for (int i = 0; i < 7; ++i) {
                    if (frame >= i && frame < 15) {
                        int view_y = drawY - (frame - i) * 30;
                        if (view_y < 0) {
                            view_y = 0;
                        }

                        canvasGraphics.setClip(0, view_y, Display.width, (frame - i) * 30);
                        Screen.mapGraphic.drawModule(canvasGraphics, 6 - i, drawX - 24, drawY - 165);
                        canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
                    }
                }
            } else if (skillId == 87) {
                if (frame == 5) {
                    Screen.handleMenuAction(1, 24);
                }

                int unit_draw_y = unitStats[turnOrder[selectedSlot] - 4][33] + unitStats[turnOrder[selectedSlot] - 4][34] / 2;
                int Battle_Draw_x = unitStats[turnOrder[selectedSlot] - 4][35] / 2 + unitStats[turnOrder[selectedSlot] - 4][1];
                int Battle_Draw_y = unit_draw_y + unitStats[turnOrder[selectedSlot] - 4][2];

                for (int j = 0; j < 4; ++j) {
                    int loop_draw_x = Display.width - ((Display.height > Display.width ? 0 : 68) + 50) + j * 5 + 12 - heights[j];
                    int rowY;
                    if (Display.height > Display.width) {
                        rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5);
                    } else {
                        rowY = (Display.height - 0 - 58 - 160) / 2 + (Display.height > Display.width ? 10 : -5) + 10 + 9;
                    }
                    int loop_draw_y = rowY + j * 40 + 12 + heightOffsets[j];
                    loop_draw_x = Battle_Draw_x + (loop_draw_x - Battle_Draw_x) * frame * frame / 100;
                    loop_draw_y = Battle_Draw_y + (loop_draw_y - Battle_Draw_y) * frame * frame / 100;
                    canvasGraphics.setColor(16777215);
                    if (frame == 0) {
                        canvasGraphics.drawLine(loop_draw_x, loop_draw_y, loop_draw_x + 8, loop_draw_y);
                    } else if (frame == 1) {
                        canvasGraphics.drawLine(loop_draw_x, loop_draw_y + 2, loop_draw_x + 8, loop_draw_y + 2);
                        canvasGraphics.drawLine(loop_draw_x, loop_draw_y - 2, loop_draw_x + 8, loop_draw_y - 2);
                    } else {
                        canvasGraphics.drawLine(loop_draw_x + 3, loop_draw_y - 8, loop_draw_x + 3 + 8, loop_draw_y - 8);
                        canvasGraphics.drawLine(loop_draw_x + 4, loop_draw_y - 4, loop_draw_x + 4 + 8, loop_draw_y - 4);
                        canvasGraphics.drawLine(loop_draw_x - 5, loop_draw_y, loop_draw_x - 5 + 8, loop_draw_y);
                        canvasGraphics.drawLine(loop_draw_x - 3, loop_draw_y + 4, loop_draw_x - 3 + 8, loop_draw_y + 4);
                        canvasGraphics.drawLine(loop_draw_x, loop_draw_y + 8, loop_draw_x + 8, loop_draw_y + 8);
                    }
                }
            } else if (skillId == 62) {
                drawX = Display.width - 170 - (Display.height > Display.width ? 0 : 68);
                Screen.mapGraphic.drawFrame(canvasGraphics, Screen.textLines[unitStats[turnOrder[selectedSlot] - 4][9]][6], frame, drawX, drawY);
            } else if (unitStats[turnOrder[selectedSlot] - 4][9] == 40) {
                int midX = Display.width / 2;
                Screen.mapGraphic.drawFrame(canvasGraphics, Screen.textLines[unitStats[turnOrder[selectedSlot] - 4][9]][6], frame, midX, drawY);
                if (frame >= 2 && frame < 38) {
                    int rx = 30 - frame;
                    int ry = 60 - frame;
                    if (rx < 0) {
                        rx = 0;
                    }

                    if (ry < 37) {
                        ry = 37;
                    }

                    for (int j = 0; j < 4; ++j) {
                        int effect_x = 110 / 2 + midX + ry * sinDegrees(rx * rx / 3 + j * 90 + 90) / 1000;
                        int effect_y = 138 / 2 + drawY + ry * cosDegrees(rx * rx / 3 + j * 90 + 90) / 1000;
                        Screen.mapGraphic.drawFrame(canvasGraphics, 4 + j, frame - 3, effect_x, effect_y);
                        effect_x = 116 / 2 + midX + ry * sinDegrees(rx * rx / 3 + j * 90 + 45) / 1000;
                        effect_y = 144 / 2 + drawY + ry * cosDegrees(rx * rx / 3 + j * 90 + 45) / 1000;
                        Screen.mapGraphic.drawFrame(canvasGraphics, 8, frame - 3, effect_x, effect_y);
                    }
                }
            } else if (skillId == 52) {
                drawY += 12;
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, drawX, drawY);
                if (frame >= 2 && frame < 35) {
                    int rx = 30 - frame;
                    int ry = 30 - frame;
                    if (rx < 0) {
                        rx = 0;
                    }

                    if (ry < 10) {
                        ry = 10;
                    }

                    for (int j = 0; j < 8; ++j) {
                        int effect_x = drawX - 16 / 2 + ry * sinDegrees(rx * rx / 3 + j * 45 + 90) / 1000;
                        int effect_y = drawY - 64 / 2 + ry * cosDegrees(rx * rx / 3 + j * 45 + 90) / 1000;
                        Screen.mapGraphic.drawFrame(canvasGraphics, 4 + j % 4, frame - 3, effect_x, effect_y);
                    }
                }
            } else if (skillId == 54) {
                int midX = Display.width / 2;
                int midY = (Display.height - 0 - 58) / 2;
                Screen.mapGraphic.anchorX = Display.width / 2;
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, midX, midY);
                Screen.mapGraphic.anchorX = -1;
                drawY -= 12;
                if (frame >= 0 && frame < 10) {
                    Screen.mapGraphic.drawFrame(canvasGraphics, 1, frame, drawX, drawY);
                }

                if (frame > 7 && frame < 15) {
                    for (int j = 0; j < 6; ++j) {
                        int effect_x = drawX + 16 * cosDegrees(frame * 10 + j * 60) / 1000;
                        int effect_y = drawY + 16 * sinDegrees(frame * 10 + j * 60) / 1000;
                        Screen.mapGraphic.drawFrame(canvasGraphics, 2, frame, effect_x, effect_y);
                    }
                } else if (frame >= 15 && frame < 19) {
                    for (int j = 0; j < 6; ++j) {
                        int effect_x = drawX + (16 - (frame - 15) * 16 / 4) * cosDegrees(frame * 10 + j * 60) / 1000;
                        int effect_y = drawY + (16 - (frame - 15) * 16 / 4) * sinDegrees(frame * 10 + j * 60) / 1000;
                        Screen.mapGraphic.drawFrame(canvasGraphics, 2, frame, effect_x, effect_y);
                    }
                } else if (frame >= 19 && frame < 25) {
                    int effect_x = drawX - (drawX - midX) / 5 * (frame - 19);
                    int effect_y = drawY - (drawY - midY) / 5 * (frame - 19);
                    Screen.mapGraphic.drawFrame(canvasGraphics, 2, frame, effect_x, effect_y);
                } else if (frame >= 25 && frame < 38) {
                    Screen.mapGraphic.drawFrame(canvasGraphics, 3, frame - 25, midX, midY);
                } else if (frame >= 38 && frame <= 40) {
                    Screen.mapGraphic.drawFrame(canvasGraphics, 4, frame - 38, midX, midY);
                }
            } else if (skillId == 32) {
                int view_y = drawY - frame * 32;
                if (view_y < 0) {
                    view_y = 0;
                }
                canvasGraphics.setClip(0, view_y, Display.width, Display.height - 0 - 58 - view_y);
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, drawX, drawY);
                canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
            } else if (skillId == 48) {
                Screen.mapGraphic.anchorX = Display.width / 2;
                drawX = Display.height > Display.width ? 0 : 68;
                drawY = (Display.height - 0 - 58) / 2 - 0;
                Screen.mapGraphic.drawFrame(canvasGraphics, 1, frame, drawX, drawY);
            } else if (skillId == 50) {
                drawX = Display.width - 140 - (Display.height > Display.width ? 0 : 68);
                drawY = (Display.height - 0 - 58) / 2 - 0;
                Screen.mapGraphic.drawFrame(canvasGraphics, 1, frame, drawX, drawY);
            } else if (skillId == 53) {
                int bobY = (Display.height - 0 - 58) / 2 + 30;
                Screen.mapGraphic.anchorX = Display.width / 2;
                if (frame >= 20 && frame < 60) {
                    bobY += 24 * cosDegrees(Math.abs(frame * 20)) / 1000 - 24;
                }
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, 40 + (Display.height > Display.width ? 0 : 68), bobY);
                Screen.mapGraphic.anchorX = -1;
                if (frame >= 20 && frame < 60) {
                    int effect_x = Display.width - 40 - (Display.height > Display.width ? 0 : 68) + 16 * sinDegrees(Math.abs(frame * 20 + 120)) / 1000;
                    int effect_y = (Display.height - 0 - 58) / 2 + 30 + 32 * cosDegrees(Math.abs(frame * 20 + 120)) / 1000;
                    Screen.mapGraphic.drawModule(canvasGraphics, 33, effect_x, effect_y);
                    effect_x = Display.width - 40 - (Display.height > Display.width ? 0 : 68) + 8 * sinDegrees(Math.abs(frame * 15 + 240)) / 1000;
                    effect_y = (Display.height - 0 - 58) / 2 + 30 + 20 * cosDegrees(Math.abs(frame * 15 + 240)) / 1000;
                    Screen.mapGraphic.drawModule(canvasGraphics, 33, effect_x, effect_y);
                    effect_x = Display.width - 40 - (Display.height > Display.width ? 0 : 68) + 20 * cosDegrees(frame * 15 + 180) / 1000;
                    effect_y = (Display.height - 0 - 58) / 2 + 30 + 32 * sinDegrees(frame * 15 + 180) / 1000;
                    Screen.mapGraphic.drawModule(canvasGraphics, 33, effect_x, effect_y);
                }
            } else if (skillId == 49) {
                Screen.mapGraphic.drawFrame(canvasGraphics, kind, frame, Display.height > Display.width ? 0 : 68, (Display.height - 0 - 58) / 2 - 0);
                if (frame >= 21 && frame < 25) {
                    canvasGraphics.setColor(Screen.packRgb(255, 255 - (frame - 21) * 60, 255 - (frame - 21) * 60));
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }

                if (frame == 15) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }

                if (frame == 18) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }

                if (frame == 24) {
                    cursorSprite.setFrameInfo(10, 5, 1, animFrames[stage][2]);
                    cursorSprite.currentFrame = animFrames[stage][2];
                    cursorSprite.drawImage(Display.image, animFrames[stage][1], centerX, 0, 0);
                }
            } else if (skillId == 64) {
                int startX = Display.width / 3;
                int startY = (Display.height - 0 - 58) / 2;
                if (durations[unitStats[turnOrder[selectedSlot] - 4][31]] == 10000) {
                    Screen.mapGraphic.anchorX = Display.width / 2;
                    Screen.mapGraphic.drawFrame(canvasGraphics, 7, frame, startX, startY);
                } else {
                    drawY -= 12;
                    Screen.mapGraphic.anchorX = Display.width / 2;
                    Screen.mapGraphic.drawFrame(canvasGraphics, 5, frame, startX, startY);
                    Screen.mapGraphic.anchorX = -1;
                    if (frame >= 25 && frame < 30) {
                        Screen.mapGraphic.drawFrame(canvasGraphics, 6, frame, drawX, drawY);
                    }

                    if (frame >= 30 && frame < 42) {
                        Screen.mapGraphic.drawFrame(canvasGraphics, 4, frame, drawX, drawY);
                    }

                    if (frame >= 42 && frame < 55) {
                        Screen.mapGraphic.drawFrame(canvasGraphics, 4, frame, drawX, drawY - (frame - 41) * (frame - 41));
                    }

                    for (int j = 0; j < 4; ++j) {
                        if (frame >= 30 + j && frame < 40) {
                            int effect_x2 = startX - (startX - drawX + 12 - j % 2 * 24) / (10 - j) * (frame - 30 - j);
                            int effect_y2 = startY - (startY - drawY + j / 2 * 16) / (10 - j) * (frame - 30 - j);
                            Screen.mapGraphic.drawFrame(canvasGraphics, 8, frame, effect_x2, effect_y2);
                        }

                        if (frame >= 40 && frame < 42) {
                            int effect_x2 = startX - (startX - drawX + 12 - j % 2 * 24);
                            int effect_y2 = startY - (startY - drawY + j / 2 * 16);
                            Screen.mapGraphic.drawFrame(canvasGraphics, 8, frame, effect_x2, effect_y2);
                        }

                        if (frame >= 42 && frame < 55) {
                            int effect_x2 = drawX - 12 + j % 2 * 24;
                            int effect_y2 = drawY - j / 2 * 16;
                            Screen.mapGraphic.drawFrame(canvasGraphics, 8, frame, effect_x2, effect_y2 - (frame - 41) * (frame - 41));
                        }
                    }
                }
            } else if (skillId == 71) {
                if (frame >= 10 && frame < 25) {
                    Screen.mapGraphic.drawFrame(canvasGraphics, 1, frame - 10, 0, 0);
                }

                if (frame >= 28 && frame < 30) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }
            } else if (skillId == 69) {
                if (frame < 2) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }

                if (frame == 4) {
                    Screen.handleMenuAction(1, 44);
                }

                if (frame >= 4 && frame < 15) {
                    int red = 255 - (frame - 4) * 25;
                    canvasGraphics.setColor(Screen.packRgb(red, red, red));
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                } else if (frame >= 15 && frame < 18) {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }
            } else if (skillId != 72 && skillId != 74) {
                if (skillId == 57) {
                    drawY += 0;
                }

                Screen.mapGraphic.drawFrame(canvasGraphics, Screen.textLines[unitStats[turnOrder[selectedSlot] - 4][9]][6], frame, drawX, drawY);
            } else {
                if (frame == 1) {
                    Screen.handleMenuAction(1, 44);
                }

                Screen.mapGraphic.drawFrame(canvasGraphics, Screen.textLines[unitStats[turnOrder[selectedSlot] - 4][9]][6], frame, drawX, drawY - 12);
            }

            if (skillId == 81 && frame >= 2 && frame < 22) {
                Display.setMode(66);
            }

            if (skillId == 73 && frame >= 1 && frame < 39) {
                Display.setMode(66);
            }

            if (skillId == 65 || skillId == 75) {
                if (frame >= 35 && frame < 38) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
                }
            } else if ((skillId == 67 || skillId == 68 || skillId == 72 || skillId == 73 || skillId == 74 || skillId == 88) && frame == 0) {
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, Display.width, Display.height - 0 - 58);
            }

            canvasGraphics.setClip(0, 0, Display.width, Display.height - 0 - 58);
        }
    }
}

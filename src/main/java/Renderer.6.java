/*
 * Renders a battle frame while an enemy's skill effect plays. The acting enemy is found through
 * actionQueue[actionIndex] minus 4, and its column 9 picks a row of charRows whose columns 1, 6 and 7
 * give the placement mode, the effect sprite and the flag bits. Depending on the mode, the party,
 * the enemies in unitIndices and the effect sprite are drawn in layered passes, either staggered per
 * member or enemy, or attached to the one targeted enemy. Afterwards, overlays, screen flashes,
 * sounds and follow-up actions for each skill run off the local frame, which is animFrame minus
 * one. Every path leaves the clip at the 320 by 145 rectangle, so later drawing starts from it.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer
extends Game
implements Runnable {
    /**
     * Counts frames of the running effect. drawSkillEffect works on animFrame minus one, so a
     * value of 1 is frame 0, and a value of 0 or less stops before the overlay stage.
     */
    // (field animFrame)
    /**
     * Passed as the animation tick when party members are drawn in their alternate pose.
     */
    // (field frameCounter)
    /**
     * Started at frame 24 of skill 49, with the speed and resource taken from
     * animTable[animIndex].
     */
    // (field animator)
    /**
     * Per-member pixel offsets that are combined with the base slot position 270 + 5i, 28 + 22i
     * wherever effects or poses are placed on party members.
     */
    // (field slotOffsetX)
    /**
     * Indexed by enemy. Skill 64 compares the targeted enemy's entry with 10000 to choose its
     * short variant.
     */
    // (field counts)
    /**
     * Entries of 4 and above name enemies: the entry minus 4 is the unitStats row of the enemy
     * acting this turn.
     */
    // (field actionQueue)
    /**
     * Rows per enemy. Columns 1 and 2 are added as x and y, columns 33, 34 and 35 place effects on
     * the body, 9 holds the skill and 31 the target index. Only rows whose column 26 equals 1 are
     * drawn.
     */
    // (field unitStats)
    /**
     * Enemy indices in painting order, so later entries are drawn over earlier ones.
     */
    // (field unitIndices)
    /**
     * Row animIndex supplies the resource in column 1 and the speed in column 2 for
     * animator.
     */
    // (field animTable)

    // Draws one frame of the current skill effect together with the party and the enemies.
    private static void drawSkillEffect() {
        // Frame 0 is the first frame of the effect. firstFrame marks it so that one-off setup,
        // such as setting minigame.offset, happens only once.
        int frame = animFrame - 1;
        int firstFrame = frame == 0 ? 1 : 0;
        int showParty = 0;
        // The acting enemy's column 9 selects the charRows row. In column 7, bit 1 enables the
        // alternate party pose, bit 2 enables staggered per-target drawing, and bit 128 sets
        // minigame.offset on the first frame.
        int skill = unitStats[actionQueue[actionIndex] - 4][9];
        char flags = charRows[skill][7];
        char spriteId = charRows[skill][6];
        if ((flags & 1) != 0) {
            showParty = 1;
        }
        int effectX = 0;
        int effectY = 0;
        // Column 1 chooses the placement. Mode 1 with bit 2 covers every member, mode 2 one
        // member, mode 8 with bit 2 every drawn enemy, and any other value the single targeted
        // enemy. Modes 1 and 8 without bit 2, and mode 2, continue into the shared code below; the
        // other paths draw everything themselves and return.
        switch (charRows[skill][1]) {
            case 1: {
                if ((flags & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        drawSoldier(i);
                        // Each member starts the sprite 4 frames after the previous one. At frame
                        // 10, members 0 to 2 show frames 10, 6 and 2, and member 3 is skipped
                        // because its frame is negative. Members whose sprite has finished are
                        // also skipped.
                        boolean finished = minigame.checkHit(spriteId, frame - (i << 2));
                        if (frame - (i << 2) < 0 || finished) continue;
                        // The sprite sits 12 px right of and 24 px below the member slot, adjusted
                        // by the member's offsets.
                        int x = 270 + i * 5 + 12 - slotOffsetX[i];
                        int y = 28 + i * 22 + 24 + slotOffsetY[i];
                        minigame.drawSprite(canvasGraphics, spriteId, frame - (i << 2), x, y);
                    }
                    // Bodies of all drawn enemies go first and overlays follow in a second pass,
                    // so no body covers another enemy's overlay.
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        drawPlainUnit(unitIndices[i]);
                    }
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        drawUnitStatus(unitIndices[i]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                // Reads the same value as flags. On the first frame, bit 128 sets minigame.offset
                // to 160.
                if (firstFrame != 0 && (charRows[unitStats[actionQueue[actionIndex] - 4][9]][7] & 128) != 0) {
                    minigame.offset = 160;
                }
                effectX = 0;
                effectY = -12;
                // Skills 66, 70, 76 and 78 anchor at (270, 72) instead of (0, -12).
                if (skill != 66 && skill != 70 && skill != 76 && skill != 78) break;
                effectX = 270;
                effectY = 72;
                break;
            }
            case 2: {
                // The actor's column 31 is the targeted member, and the effect is centred on that
                // member's slot. On the first frame, bit 128 copies this x into minigame.offset.
                effectX = 282 + unitStats[actionQueue[actionIndex] - 4][31] * 5 - slotOffsetX[unitStats[actionQueue[actionIndex] - 4][31]];
                effectY = 52 + unitStats[actionQueue[actionIndex] - 4][31] * 22 + slotOffsetY[unitStats[actionQueue[actionIndex] - 4][31]];
                if (firstFrame == 0 || (flags & 128) == 0) break;
                minigame.offset = effectX;
                break;
            }
            case 8: {
                if ((flags & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        // With bit 1 set, members whose state has neither of the two low bits set
                        // are drawn in alternate pose 9 with frameCounter; all others are drawn
                        // normally.
                        if (showParty == 0 || (saveData.members[i].status & 3) != 0) {
                            drawSoldier(i);
                            continue;
                        }
                        entities[saveData.members[i].spriteIndex].drawAnimated(canvasGraphics, 9, 270 + i * 5 - slotOffsetX[i], 28 + i * 22 - slotOffsetY[i], frameCounter, 10, 8, 2);
                    }
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] == 1) {
                            drawPlainUnit(unitIndices[i]);
                        }
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        // The stagger here is 2 frames per position in unitIndices, not per enemy
                        // index, and the sprite is painted right after that enemy's body.
                        boolean finished = minigame.checkHit(spriteId, frame - (i << 1));
                        if (frame - (i << 1) < 0 || finished) continue;
                        // The sprite is centred on half of column 35 and placed columns 33 plus 34
                        // below the enemy's y.
                        int x = unitStats[unitIndices[i]][35] / 2 + unitStats[unitIndices[i]][1];
                        int y = unitStats[unitIndices[i]][33] + unitStats[unitIndices[i]][34] + unitStats[unitIndices[i]][2];
                        // Skill 11 rises out of a clip whose top climbs 32 px per frame from y,
                        // clamped at 0. After local frame 5 the sprite itself also moves up 32 px
                        // per frame, so at local frame 7 the clip top is y - 224 and the sprite is
                        // 64 px higher.
                        if (skill == 11) {
                            minigame.mode = 4;
                            int clipY = y - (frame - (i << 1) << 5);
                            if (clipY < 0) {
                                clipY = 0;
                            }
                            if (frame - (i << 1) >= 5) {
                                y -= frame - (i << 1) - 5 << 5;
                            }
                            canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
                            minigame.drawSprite(canvasGraphics, spriteId, frame - (i << 1), x, y);
                            canvasGraphics.setClip(0, 0, 320, 145);
                            continue;
                        }
                        minigame.drawSprite(canvasGraphics, spriteId, frame - (i << 1), x, y);
                    }
                    for (int i = 0; i < unitIndices.length; ++i) {
                        if (unitStats[unitIndices[i]][26] != 1) continue;
                        drawUnitStatus(unitIndices[i]);
                    }
                    canvasGraphics.setClip(0, 0, 320, 145);
                    return;
                }
                if (firstFrame != 0 && (flags & 128) != 0) {
                    minigame.offset = 160;
                }
                effectX = 0;
                effectY = 0;
                break;
            }
            default: {
                // The target is the enemy named by the actor's column 31. targetY lands three
                // quarters of column 34 below column 33, plus the enemy's y; for example, a column
                // 34 of 40 gives column 33 + 30 + y.
                int baseY = unitStats[unitStats[actionQueue[actionIndex] - 4][31]][33] + unitStats[unitStats[actionQueue[actionIndex] - 4][31]][34];
                int targetX = unitStats[unitStats[actionQueue[actionIndex] - 4][31]][35] / 2 + unitStats[unitStats[actionQueue[actionIndex] - 4][31]][1];
                int targetY = baseY + unitStats[unitStats[actionQueue[actionIndex] - 4][31]][2] - unitStats[unitStats[actionQueue[actionIndex] - 4][31]][34] / 4;
                for (int i = 0; i < 4; ++i) {
                    drawSoldier(i);
                }
                for (int i = 0; i < unitIndices.length; ++i) {
                    if (unitStats[unitIndices[i]][26] == 1) {
                        drawPlainUnit(unitIndices[i]);
                    }
                    // The effect is painted right after the target's body, so enemies later in
                    // unitIndices and the overlay pass both cover it.
                    if (unitStats[actionQueue[actionIndex] - 4][31] != unitIndices[i]) continue;
                    switch (skill) {
                        case 31: {
                            // Uses the same rising clip as skill 11, 32 px per frame, but measured
                            // from targetY and with the sprite held still.
                            int clipY = targetY - (frame << 5);
                            if (clipY < 0) {
                                clipY = 0;
                            }
                            canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
                            minigame.drawSprite(canvasGraphics, charRows[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, targetX, targetY);
                            canvasGraphics.setClip(0, 0, 320, 145);
                            break;
                        }
                        case 46: {
                            drawStarRing(targetX, targetY, frame);
                            break;
                        }
                        case 4: {
                            drawBurst(targetX, targetY, frame, 0, false);
                            break;
                        }
                        default: {
                            minigame.drawSprite(canvasGraphics, spriteId, frame, targetX, targetY);
                        }
                    }
                }
                for (int i = 0; i < unitIndices.length; ++i) {
                    if (unitStats[unitIndices[i]][26] != 1) continue;
                    drawUnitStatus(unitIndices[i]);
                }
                canvasGraphics.setClip(0, 0, 320, 145);
                return;
            }
        }
        // Skill 71 draws its first stages before the party, so they sit behind the combatants.
        // Frames 10 to 27 reveal sprite 3 through a clip that starts 136 px wide and grows 11 px
        // per frame. From frame 32 the screen is whitened, a black box the size of the sprite is
        // placed at the right edge, and the sprite plays from its frame 2.
        if (skill == 71) {
            if (frame >= 10 && frame < 28) {
                canvasGraphics.setClip(0, -12, 136 + (frame - 10) * 11, 145);
                minigame.drawSprite(canvasGraphics, 3, frame, 0, -12);
                canvasGraphics.setClip(0, 0, 320, 145);
            }
            if (frame >= 32) {
                int width = minigame.frameWidth(spriteId);
                int height = minigame.frameHeight(spriteId);
                canvasGraphics.setClip(0, 0, 320, 145);
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(320 - width, -12, width, height);
                minigame.drawSprite(canvasGraphics, spriteId, frame - 30, 0, -12);
            }
        }
        // Skill 35 replaces the party with fillBackdrop and draws only the member named in column
        // 31.
        if (skill == 35) {
            fillBackdrop(frame);
            drawSoldier(unitStats[actionQueue[actionIndex] - 4][31]);
        } else {
            for (int i = 0; i < 4; ++i) {
                // Skill 80 forces the alternate pose for eligible members even when bit 1 is
                // clear.
                if (skill != 80 && showParty == 0 || (saveData.members[i].status & 3) != 0) {
                    drawSoldier(i);
                    continue;
                }
                entities[saveData.members[i].spriteIndex].drawAnimated(canvasGraphics, 9, 270 + i * 5 - slotOffsetX[i], 28 + i * 22 - slotOffsetY[i], frameCounter, 10, 8, 2);
            }
        }
        for (int i = 0; i < unitIndices.length; ++i) {
            if (unitStats[unitIndices[i]][26] != 1) continue;
            drawPlainUnit(unitIndices[i]);
        }
        for (int i = 0; i < unitIndices.length; ++i) {
            if (unitStats[unitIndices[i]][26] != 1) continue;
            drawUnitStatus(unitIndices[i]);
        }
        drawIcons(true, true);
        // Everything below draws over the icons, and only while the timer is positive, meaning
        // frame is 0 or more.
        if (animFrame <= 0) {
            return;
        }
        // These skills override the anchor chosen in the switch.
        if (skill == 90) {
            effectX = 270;
            effectY = -12;
        } else if (skill == 89) {
            // Skill 89 sweeps to x 80 and back over measure(spriteId) frames. With 20 frames, half
            // is 10, so frames 5, 10 and 15 give x of 40, 80 and 40.
            int frames = minigame.measure(spriteId);
            int half = frames >> 1;
            if (frame < half) {
                effectX = frame * 80 / half;
            } else {
                effectX = 80 * (frames - frame) / half;
            }
            effectY = -12;
        } else if (skill == 80 || skill == 86) {
            effectX = 320;
            effectY = -12;
        } else if (skill == 82) {
            effectX = 320;
            effectY = -12;
        } else if (skill == 65) {
            // Skill 65 holds at x 0 for 9 frames, then moves linearly toward 80 over the remaining
            // measured frames. Skill 75 moves linearly from the start.
            if (frame < 9) {
                effectX = 0;
            } else {
                effectX = 80 * (frame - 9) / (minigame.measure(spriteId) - 9);
            }
            effectY = -12;
        } else if (skill == 75) {
            effectX = frame * 80 / minigame.measure(spriteId);
            effectY = -12;
        } else if (skill == 79 || skill == 81 || skill == 83) {
            effectX = 180;
            effectY = 72;
        }
        // Skill 6 adds six copies of sprite 2 on a 32 px circle, 60 degrees apart and turning 20
        // degrees per frame. cosDeg and sinDeg are scaled by 1000, so at frame 6 the first copy,
        // at 120 degrees, sits at x 270 + 32 * -500 / 1000 = 254.
        if (skill == 6) {
            minigame.drawSprite(canvasGraphics, spriteId, frame, 270, 72);
            if (frame > 5 && frame < 22) {
                for (int i = 0; i < 6; ++i) {
                    int x = 270 + 32 * cosDeg(frame * 20 + i * 60) / 1000;
                    int y = 72 + 32 * sinDeg(frame * 20 + i * 60) / 1000;
                    minigame.drawSprite(canvasGraphics, 2, frame, x, y);
                }
            }
        } else if (skill == 71) {
            // Sets minigame.offset on every frame. Sprite 1 then plays from frame 10 to 24, and
            // frames 28 and 29 flash white.
            minigame.offset = 160;
            if (frame >= 10 && frame < 25) {
                minigame.drawSprite(canvasGraphics, 1, frame - 10, 0, -12);
            }
            if (frame >= 28 && frame < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (skill == 58 || skill == 67) {
            minigame.drawSprite(canvasGraphics, spriteId, frame, effectX, effectY);
            // Seven icons, numbered 6 down to 0, start one frame apart. Each is revealed upward
            // from effectY through a clip that grows 30 px per frame, up to frame 15.
            for (int i = 0; i < 7; ++i) {
                if (frame < i || frame >= 15) continue;
                int clipY = effectY - (frame - i) * 30;
                if (clipY < 0) {
                    clipY = 0;
                }
                canvasGraphics.setClip(0, clipY, 320, (frame - i) * 30);
                minigame.draw(canvasGraphics, 6 - i, effectX - 24, effectY - 165);
                canvasGraphics.setClip(0, 0, 320, 145);
            }
        } else if (skill == 87) {
            // triggerAction(1, 24) fires once, on frame 5. Four streaks fly from the acting enemy
            // to each member with quadratic easing frame * frame / 100, so they are a quarter of
            // the way at frame 5 and arrive at frame 10.
            if (frame == 5) {
                triggerAction(1, 24);
            }
            int baseY = unitStats[actionQueue[actionIndex] - 4][33] + unitStats[actionQueue[actionIndex] - 4][34] / 2;
            int startX = unitStats[actionQueue[actionIndex] - 4][35] / 2 + unitStats[actionQueue[actionIndex] - 4][1];
            int startY = baseY + unitStats[actionQueue[actionIndex] - 4][2];
            for (int i = 0; i < 4; ++i) {
                int endX = 270 + i * 5 + 12 - slotOffsetX[i];
                int endY = 28 + i * 22 + 12 + slotOffsetY[i];
                int x = startX + (endX - startX) * frame * frame / 100;
                int y = startY + (endY - startY) * frame * frame / 100;
                canvasGraphics.setColor(0xFFFFFF);
                // Frame 0 draws one line and frame 1 draws two; later frames draw five staggered
                // lines.
                if (frame == 0) {
                    canvasGraphics.drawLine(x, y, x + 8, y);
                    continue;
                }
                if (frame == 1) {
                    canvasGraphics.drawLine(x, y + 2, x + 8, y + 2);
                    canvasGraphics.drawLine(x, y - 2, x + 8, y - 2);
                    continue;
                }
                canvasGraphics.drawLine(x + 3, y - 8, x + 3 + 8, y - 8);
                canvasGraphics.drawLine(x + 4, y - 4, x + 4 + 8, y - 4);
                canvasGraphics.drawLine(x - 5, y, x - 5 + 8, y);
                canvasGraphics.drawLine(x - 3, y + 4, x - 3 + 8, y + 4);
                canvasGraphics.drawLine(x, y + 8, x + 8, y + 8);
            }
        } else if (skill == 62) {
            minigame.drawSprite(canvasGraphics, charRows[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, 150, effectY);
        } else if (unitStats[actionQueue[actionIndex] - 4][9] == 40) {
            minigame.drawSprite(canvasGraphics, charRows[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, 160, effectY);
            if (frame >= 2 && frame < 38) {
                // spin falls to 0 by frame 30 and the angle uses spin * spin / 3, so the ring of
                // sprites 4 to 7 turns fast at first and then stops. The radius shrinks from 58 at
                // frame 2 to its floor of 37 at frame 23, and each spark trails its sprite by 45
                // degrees.
                int spin = 30 - frame > 0 ? 30 - frame : 0;
                int radius = 60 - frame < 37 ? 37 : 60 - frame;
                for (int i = 0; i < 4; ++i) {
                    int x = 215 + radius * sinDeg(spin * spin / 3 + i * 90 + 90) / 1000;
                    int y = effectY + 69 + radius * cosDeg(spin * spin / 3 + i * 90 + 90) / 1000;
                    minigame.drawSprite(canvasGraphics, i + 4, frame - 3, x, y);
                    int sparkX = 218 + radius * sinDeg(spin * spin / 3 + i * 90 + 45) / 1000;
                    int sparkY = effectY + 72 + radius * cosDeg(spin * spin / 3 + i * 90 + 45) / 1000;
                    minigame.drawSprite(canvasGraphics, 8, frame - 3, sparkX, sparkY);
                }
            }
        } else if (skill == 52) {
            // Skill 52 places eight sprites, cycling through 4 to 7, on a radius that shrinks from
            // 28 to 10. They circle a point 8 px left of and 32 px above the effect.
            effectY += 12;
            minigame.drawSprite(canvasGraphics, spriteId, frame, effectX, effectY);
            if (frame >= 2 && frame < 35) {
                int spin = 30 - frame > 0 ? 30 - frame : 0;
                int radius = 30 - frame < 10 ? 10 : 30 - frame;
                for (int i = 0; i < 8; ++i) {
                    int x = effectX - 8 + radius * sinDeg(spin * spin / 3 + i * 45 + 90) / 1000;
                    int y = effectY - 32 + radius * cosDeg(spin * spin / 3 + i * 45 + 90) / 1000;
                    minigame.drawSprite(canvasGraphics, 4 + i % 4, frame - 3, x, y);
                }
            }
        } else if (skill == 54) {
            // minigame.offset is 160 only while the main sprite is drawn, and it is reset to -1
            // before the smaller parts.
            minigame.offset = 160;
            minigame.drawSprite(canvasGraphics, spriteId, frame, 160, 72);
            minigame.offset = -1;
            effectY -= 12;
            if (frame >= 0 && frame < 10) {
                minigame.drawSprite(canvasGraphics, 1, frame, effectX, effectY);
            }
            // Six sparks circle at 16 px. From frame 15 to 18 the radius shrinks by 4 px per frame
            // (16, 12, 8, 4). After that, a single spark travels a fifth of the way toward (160,
            // 72) on each frame.
            if (frame > 7 && frame < 15) {
                for (int i = 0; i < 6; ++i) {
                    int x = effectX + 16 * cosDeg(frame * 10 + i * 60) / 1000;
                    int y = effectY + 16 * sinDeg(frame * 10 + i * 60) / 1000;
                    minigame.drawSprite(canvasGraphics, 2, frame, x, y);
                }
            } else if (frame >= 15 && frame < 19) {
                for (int i = 0; i < 6; ++i) {
                    int x = effectX + (16 - (frame - 15 << 4) / 4) * cosDeg(frame * 10 + i * 60) / 1000;
                    int y = effectY + (16 - (frame - 15 << 4) / 4) * sinDeg(frame * 10 + i * 60) / 1000;
                    minigame.drawSprite(canvasGraphics, 2, frame, x, y);
                }
            } else if (frame >= 19 && frame < 25) {
                int x = effectX - (effectX - 160) / 5 * (frame - 19);
                int y = effectY - (effectY - 72) / 5 * (frame - 19);
                minigame.drawSprite(canvasGraphics, 2, frame, x, y);
            } else if (frame >= 25 && frame < 38) {
                minigame.drawSprite(canvasGraphics, 3, frame - 25, 160, 72);
            } else if (frame >= 38 && frame <= 40) {
                minigame.drawSprite(canvasGraphics, 4, frame - 38, 160, 72);
            }
        } else if (skill == 32) {
            int clipY = effectY - (frame << 5);
            if (clipY < 0) {
                clipY = 0;
            }
            canvasGraphics.setClip(0, clipY, 320, 145 - clipY);
            minigame.drawSprite(canvasGraphics, spriteId, frame, effectX, effectY);
            canvasGraphics.setClip(0, 0, 320, 145);
        } else if (skill == 48) {
            minigame.offset = 160;
            minigame.drawSprite(canvasGraphics, 1, frame, 0, 72);
        } else if (skill == 50) {
            minigame.drawSprite(canvasGraphics, 1, frame, 180, 72);
        } else if (skill == 53) {
            int bodyY = 102;
            minigame.offset = 160;
            // Between frames 20 and 59 the body bobs between y 102 and 54, because 24 * cos / 1000
            // - 24 ranges from 0 to -48. Meanwhile three copies of icon 33 orbit around (280,
            // 102).
            if (frame >= 20 && frame < 60) {
                bodyY += 24 * cosDeg(Math.abs(frame * 20)) / 1000 - 24;
            }
            minigame.drawSprite(canvasGraphics, spriteId, frame, 40, bodyY);
            minigame.offset = -1;
            if (frame >= 20 && frame < 60) {
                int x1 = 280 + 16 * sinDeg(Math.abs(frame * 20 + 120)) / 1000;
                int y1 = 102 + 32 * cosDeg(Math.abs(frame * 20 + 120)) / 1000;
                minigame.draw(canvasGraphics, 33, x1, y1);
                int x2 = 280 + 8 * sinDeg(Math.abs(frame * 15 + 240)) / 1000;
                int y2 = 102 + 20 * cosDeg(Math.abs(frame * 15 + 240)) / 1000;
                minigame.draw(canvasGraphics, 33, x2, y2);
                int x3 = 280 + 20 * cosDeg(frame * 15 + 180) / 1000;
                int y3 = 102 + 32 * sinDeg(frame * 15 + 180) / 1000;
                minigame.draw(canvasGraphics, 33, x3, y3);
            }
        } else if (skill == 49) {
            minigame.drawSprite(canvasGraphics, spriteId, frame, 0, 72);
            if (frame >= 21 && frame < 25) {
                // Frames 21 to 24 tint the screen from white toward red, as green and blue drop by
                // 60 per step and end at (255, 75, 75). Frames 15 and 18 each flash white.
                canvasGraphics.setColor(rgb(255, 255 - (frame - 21) * 60, 255 - (frame - 21) * 60));
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 15) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 18) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 24) {
                animator.mode = animTable[animIndex][2];
                animator.draw(DataReader.lock, animTable[animIndex][1], soundId, 0, 0);
            }
        } else if (skill == 64) {
            // Skill 64 plays only sprite 7 when the target's counts entry equals 10000;
            // otherwise it runs the longer sequence below.
            if (counts[unitStats[actionQueue[actionIndex] - 4][31]] == 10000) {
                minigame.offset = 160;
                minigame.drawSprite(canvasGraphics, 7, frame, 106, 72);
            } else {
                effectY -= 12;
                minigame.offset = 160;
                minigame.drawSprite(canvasGraphics, 5, frame, 106, 72);
                minigame.offset = -1;
                if (frame >= 25 && frame < 30) {
                    minigame.drawSprite(canvasGraphics, 6, frame, effectX, effectY);
                }
                if (frame >= 30 && frame < 42) {
                    minigame.drawSprite(canvasGraphics, 4, frame, effectX, effectY);
                }
                if (frame >= 42 && frame < 55) {
                    minigame.drawSprite(canvasGraphics, 4, frame, effectX, effectY - (frame - 41) * (frame - 41));
                }
                // Four fragments leave (106, 72) one frame apart from frame 30. By frame 40 they
                // reach points 12 px either side of effectX and 0 or 16 px above effectY, where
                // they hold for two frames. From frame 42 to 54 they rise together with the sprite
                // by (frame - 41) squared.
                for (int i = 0; i < 4; ++i) {
                    if (frame >= i + 30 && frame < 40) {
                        int x = 106 - (106 - effectX + 12 - i % 2 * 24) / (10 - i) * (frame - 30 - i);
                        int y = 72 - (72 - effectY + (i / 2 << 4)) / (10 - i) * (frame - 30 - i);
                        minigame.drawSprite(canvasGraphics, 8, frame, x, y);
                    }
                    if (frame >= 40 && frame < 42) {
                        int x = 106 - (106 - effectX + 12 - i % 2 * 24);
                        int y = 72 - (72 - effectY + (i / 2 << 4));
                        minigame.drawSprite(canvasGraphics, 8, frame, x, y);
                    }
                    if (frame < 42 || frame >= 55) continue;
                    int x = effectX - 12 + i % 2 * 24;
                    int y = effectY - (i / 2 << 4);
                    minigame.drawSprite(canvasGraphics, 8, frame, x, y - (frame - 41) * (frame - 41));
                }
            }
        } else if (skill == 71) {
            if (frame >= 10 && frame < 25) {
                minigame.drawSprite(canvasGraphics, 1, frame - 10, 0, 0);
            }
            if (frame >= 28 && frame < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (skill == 69) {
            // The screen is white for two frames, and triggerAction(1, 44) fires at frame 4. It
            // then fades from white by 25 per frame down to (5, 5, 5) at frame 14, and is black
            // for frames 15 to 17.
            if (frame < 2) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
            if (frame == 4) {
                triggerAction(1, 44);
            }
            if (frame >= 4 && frame < 15) {
                canvasGraphics.setColor(rgb(255 - (frame - 4) * 25, 255 - (frame - 4) * 25, 255 - (frame - 4) * 25));
                canvasGraphics.fillRect(0, 0, 320, 145);
            } else if (frame >= 15 && frame < 18) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (skill == 72 || skill == 74) {
            // triggerAction(1, 44) fires on frame 1, and the sprite is drawn 12 px higher.
            if (frame == 1) {
                triggerAction(1, 44);
            }
            minigame.drawSprite(canvasGraphics, charRows[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, effectX, effectY - 12);
        } else {
            minigame.drawSprite(canvasGraphics, charRows[unitStats[actionQueue[actionIndex] - 4][9]][6], frame, effectX, effectY);
        }
        // DataReader.playSound(66) is called on every frame within these ranges, not just once.
        if (skill == 81 && frame >= 2 && frame < 22) {
            DataReader.playSound(66);
        }
        if (skill == 73 && frame > 0 && frame < 39) {
            DataReader.playSound(66);
        }
        // Skills 65 and 75 flash white on frames 35 to 37. The listed skills flash only on frame
        // 0.
        if (skill != 65 && skill != 75) {
            if ((skill == 67 || skill == 68 || skill == 72 || skill == 73 || skill == 74 || skill == 88) && frame == 0) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, 320, 145);
            }
        } else if (frame >= 35 && frame < 38) {
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.fillRect(0, 0, 320, 145);
        }
        canvasGraphics.setClip(0, 0, 320, 145);
    }

}

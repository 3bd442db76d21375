import javax.microedition.lcdui.Image;

/**
 * Menu screens are painted from spriteTable rows. A row's entries start at index 6 and name other
 * rows, whose [3] is the entry type, [1] the text id (-1 none, -2 built by describeEntry) and [0]
 * a kind code.
 */
public final class GameEngine extends BaseCanvas {

    private void drawGameScreen() {
        int lineHeight = textRenderers[3].getFontHeight();
        int spacing = textRenderers[3].getLineSpacing();
        // These two cards repaint fully on every frame, whatever set needsRedraw2.
        if (cardCount == 10 || cardCount == 46) {
            needsRedraw2 = true;
        }

        if (needsRedraw2) {
            drawOverlay2();

            if (cardCount == 0) {
                showMessage(GameMain.getText(345));
                drawLabel(textRenderers[3], 4, GameMain.getText(439), 120, 71, 17);
                drawLabel(textRenderers[3], 4, GameMain.getText(438), 120, 51, 17);
            }

            if (cardCount == 23 || cardCount == 24 || cardCount == 92 || cardCount == 93 || cardCount == 94
                    || cardCount == 95 || cardCount == 96) {

                // The framed panel and title are drawn only when the current row lists at least
                // one entry.
                if (spriteTable[actionQueue[stackTop]].length - 6 != 0) {
                    Animation background = hudSprites[7];
                    Animation itemSprites = hudIcons[18];
                    GameMain.setColor(0);
                    GameMain.fillRect(0, 50, GameMain.screenWidth(), 185);
                    background.setPalette(0);
                    GameMain.graphics.setClip(0, 50, GameMain.screenWidth(), 185);
                    background.drawFrame(GameMain.graphics, 0, 120, 50, 0, 0, 0);
                    GameMain.graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                    itemSprites.setPalette(1);
                    itemSprites.drawFrame(GameMain.graphics, 4, 120, 128, 0, 0, 0);
                    itemSprites.drawFrame(GameMain.graphics, 5, 120, 128, 0, 0, 0);
                    String label;
                    if (cardCount == 23) {
                        label = GameMain.getText(100);
                    } else if (cardCount == 24) {
                        label = GameMain.getText(11);
                    } else {
                        label = GameMain.getText(487);
                    }

                    drawLabel(textRenderers[3], 4, label, 20, 48, 20);
                }
            } else {
                showStatusText();
            }

            if (cardCount == 48) {
                hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 340, 0, 0, 0);
            }

            drawMenuLabels();
            if (cardCount == 46) {
                // statistics screen: two plain counts followed by two formatted amounts
                drawOverlay2();
                int[] stats = new int[]{0, 0, 0, 0};
                stats[0] = profileSlot;
                stats[1] = failCount;
                stats[2] = savedC;
                // gridSize must be a valid row of grid.
                stats[3] = grid[gridSize][1];
                Animation font = textRenderers[0];
                int rowY = 60;
                // The rows sit 25 pixels apart starting at y 60. Names come from texts 433 to 436,
                // and values are right-aligned 10 pixels from the edge.
                for (int row = 0; row < 4; row++) {
                    font.setPalette(1);
                    String name = GameMain.getText(row + 433);
                    font.drawString(GameMain.graphics, name, 10, rowY, 20);
                    font.setPalette(0);
                    String value;
                    if (row < 2) {
                        value = "" + stats[row];
                    } else {
                        value = formatAmount(stats[row]);
                    }

                    font.drawString(GameMain.graphics, value, GameMain.screenWidth() - 10, rowY, 24);
                    rowY += 25;
                }

                hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 290, 0);
                drawLabelEx(font, 0, GameMain.getText(437), 100, 185, 130, GameMain.screenHeight() >> 1, 0, 20);
                drawMenuLabels();
                applySlots();
                adjustSlots();
            } else {
                // Entries start at index 6 of the current row. On the bottom of the stack the last
                // entry is not counted.
                int entryCount = spriteTable[actionQueue[stackTop]].length - 6;
                if (stackTop == 0) {
                    entryCount--;
                }

                int freeHeight = GameMain.screenHeight();
                for (int checkEntry = 0; checkEntry < entryCount; checkEntry++) {
                    short entry = spriteTable[actionQueue[stackTop]][checkEntry + 6];
                    if (spriteTable[entry][3] == 13) {
                        // The shift binds looser than the sum, so a type 13 row reserves
                        // (lineHeight + spacing) * 4, e.g. (14 + 4) * 4 = 72 pixels. Type 15 rows
                        // reserve nothing.
                        freeHeight -= lineHeight + spacing << 2;
                    } else if (spriteTable[entry][3] != 15) {
                        freeHeight -= lineHeight + spacing;
                    }
                }

                // Whatever height the entries leave free is split evenly above and below. For
                // example, 320 - 3 * 18 = 266 gives y = 133.
                int y = freeHeight >> 1;
                if (cardCount == 0) {
                    int rows = spriteTable[actionQueue[stackTop]].length - 6;
                    rows--;
                    // The main card leaves its last entry out of the count and centres on y 180.
                    // With 5 entries and lineHeight + spacing = 18, rows is 4, and y = 180 - (4 *
                    // 18 >> 1) = 144.
                    y = 180 - (rows * (lineHeight + spacing) >> 1);
                } else if (cardCount != 23 && cardCount != 24 && cardCount != 93 && cardCount != 92 && cardCount != 94
                        && cardCount != 95 && cardCount != 96) {
                    if (cardCount != 49 && (cardCount != 6 && cardCount != 10 && cardCount != 1 && cardCount != 9
                            && cardCount != 45 && cardCount != 8) && cardCount != 41 && cardCount != 52
                            && cardCount == 50) {
                    }
                } else {
                    int rows = spriteTable[actionQueue[stackTop]].length - 6;
                    y = 150 - (rows * (lineHeight + spacing) >> 1);
                }

                int selectorTop = y;
                if (cardCount == 12) {
                }

                // move the selector down to the focused entry
                for (int skipEntry = 0; skipEntry < focusIndex; skipEntry++) {
                    short entry = spriteTable[actionQueue[stackTop]][skipEntry + 6];
                    if (spriteTable[entry][3] != 15 && (spriteTable[entry][1] != -2 || spriteTable[entry][0] != 5)) {
                        if (spriteTable[entry][3] == 13) {
                            selectorTop += 93;
                        } else {
                            selectorTop += lineHeight + spacing + 3;
                        }
                    }
                }

                // The selector is drawn only when some entry has type 0, 2 or 9. The loop stops at
                // the first one.
                boolean hasMenuOptions = false;
                for (int checkMenu = 0; !hasMenuOptions && checkMenu < entryCount; checkMenu++) {
                    short menuType;
                    if ((menuType = spriteTable[spriteTable[actionQueue[stackTop]][checkMenu + 6]][3]) == 0
                            || menuType == 2 || menuType == 9) {
                        hasMenuOptions = true;
                    }
                }

                if (hasMenuOptions) {
                    drawSelector(selectorTop);
                }

                // Only the first itemCount2 entries are drawn, while layout above used the full
                // entry count.
                for (int drawIndex = 0; drawIndex < itemCount2; drawIndex++) {
                    short entry = spriteTable[actionQueue[stackTop]][drawIndex + 6];
                    if (spriteTable[entry][3] != 15 && (spriteTable[entry][1] != -2 || spriteTable[entry][0] != 5)) {
                        int colorIndex = 7;
                        if (focusIndex == drawIndex) {
                            colorIndex = 0;
                        }

                        // Entries 145 to 150 get a lock icon at the right edge, 4 pixels above the
                        // row.
                        if (entry == 145 || entry == 146 || entry == 147 || entry == 148 || entry == 149
                                || entry == 150) {
                            drawLockIcon(GameMain.graphics, GameMain.screenWidth() - 10, y - 4, 24);
                        }

                        switch (spriteTable[entry][3]) {
                            case 1:
                                // codeLength counts time spent on idle animation 27. After more
                                // than 4000 of frameTime, one of the animations from 28 upward
                                // plays once and the counter restarts.
                                if (codeLength > 4000) {
                                    int pick = GameMain.randomInt(0, 8);
                                    codeBuffer.setSequence(pick + 27 + 1, 1);
                                    codeLength = 0;
                                }

                                // A finished one-shot falls back to animation 27, looping (-1).
                                if (codeBuffer.isDone()) {
                                    codeBuffer.setSequence(27, -1);
                                } else if (codeBuffer.getSequence() != 27) {
                                    codeOffset += GameMain.frameTime;
                                    // A non-idle animation advances one step each time its
                                    // accumulated time reaches frameCount * 80.
                                    if (codeOffset >= codeBuffer.getFrameCount() * 80) {
                                        codeOffset = 0;
                                        codeBuffer.advance(1);
                                    }
                                }

                                if (codeBuffer.getSequence() == 27) {
                                    codeLength += GameMain.frameTime;
                                }

                                // The clip is narrowed for the animation and restored to the full
                                // 240x320 afterwards, so later labels are not cut.
                                GameMain.graphics.setClip(0, 180, 240, 152);
                                backgroundSprite.drawFrame(GameMain.graphics, 0, -1, 315, 0);
                                codeBuffer.draw();
                                GameMain.graphics.setClip(0, 0, 240, 320);
                                break;
                            case 3:
                                // Type 3 falls through to type 2 with the unfocused colour forced.
                                // Its value loses the arrow brackets further down.
                                colorIndex = 7;
                            case 2: {
                                if (spriteTable[entry][1] != -1) {
                                    String label;
                                    if (spriteTable[entry][1] == -2) {
                                        label = describeEntry(entry);
                                    } else {
                                        label = GameMain.getText(spriteTable[entry][1]);
                                    }

                                    textRenderers[2].measure(label);
                                    String value;
                                    // The text id picks which setting is shown between the " < "
                                    // and " >" arrows.
                                    switch (spriteTable[entry][1]) {
                                        case -2:
                                            switch (spriteTable[entry][0]) {
                                                case 6:
                                                    if (counters4[5] != 1) {
                                                        value = " < " + GameMain.getText(240 + counters4[3]) + " >";
                                                    } else {
                                                        value = " < " + GameMain.getText(242 + counters4[7]) + " >";
                                                    }
                                                    break;
                                                case 41:
                                                    value = " < " + formatAmount(baseCounter) + " >";
                                                    // Drawing this row also clears message when the
                                                    // session status is 1.
                                                    if (session != null && session.status == 1) {
                                                        message = null;
                                                    }
                                                    break;
                                                default:
                                                    value = " <(TBD)>";
                                                    break;
                                            }
                                            break;
                                        case 15:
                                            value = " < " + (paused2 ? GameMain.getText(20) : GameMain.getText(21)) + " >";
                                            break;
                                        case 94:
                                            value = " < " + (paused2 ? GameMain.getText(98) : GameMain.getText(99)) + " >";
                                            break;
                                        case 95:
                                            value = " < " + (firstFrame ? GameMain.getText(98) : GameMain.getText(99)) + " >";
                                            break;
                                        case 104:
                                            value = " < " + (paused2 ? GameMain.getText(109) : GameMain.getText(110)) + " >";
                                            break;
                                        case 105:
                                            value = " < " + (firstFrame ? GameMain.getText(109) : GameMain.getText(110)) + " >";
                                            break;
                                        case 224:
                                            value = " < " + (inputMode == 0 ? GameMain.getText(225) : GameMain.getText(226)) + " >";
                                            break;
                                        case 228:
                                            value = " < " + GameMain.getText(235 + counters4[5]) + " >";
                                            break;
                                        case 229:
                                            value = " < " + GameMain.getText(237 + counters4[1]) + " >";
                                            break;
                                        case 230:
                                            value = " < " + difficulty3 + " >";
                                            break;
                                        case 414:
                                            value = " < " + (Actor.isPrimary(anchorX) ? GameMain.getText(420) : GameMain.getText(421)) + " >";
                                            break;
                                        case 415:
                                            // dragX, cursorDir and anchorZ are stored zero-based
                                            // and shown one-based, so the initial -1 shows as 0.
                                            value = " < " + (dragX + 1) + " >";
                                            break;
                                        case 416:
                                            value = " < " + (cursorDir + 1) + " >";
                                            break;
                                        case 417:
                                            value = " < " + (anchorZ + 1) + " >";
                                            break;
                                        default:
                                            value = "";
                                            break;
                                    }

                                    if (spriteTable[entry][3] == 3) {
                                        // The arrows and padding are stripped, so " < 3 >" becomes
                                        // "3".
                                        value = value.replace('<', ' ').replace('>', ' ').trim();
                                    }

                                    if (label != "") {
                                        // In state 16 (except card 41), and on card 92, the value
                                        // follows the label with a 2-pixel gap. Otherwise the
                                        // label sits 1/16 of the width from the left and the value
                                        // is right-aligned 1/16 from the right edge (anchor 24 is
                                        // MIDP's RIGHT | TOP).
                                        if (GameMain.gameState == 16 && cardCount != 41 || cardCount == 92) {
                                            drawLabel(textRenderers[3], colorIndex, label, 32, y, 20);
                                            // A focused label (colour 0) gets value colour 1, and
                                            // all others get 0.
                                            int valueColor = (colorIndex == 0) ? 1 : 0;
                                            textRenderers[3].measure(label);
                                            int labelWidth = Animation.lastWidth() + 2;
                                            drawLabel(textRenderers[2], valueColor, value, labelWidth + 32, y + 1, 20);
                                        } else {
                                            drawLabel(textRenderers[3], colorIndex, label, GameMain.screenWidth() >> 4, y, 20);
                                            int valueColor = (colorIndex == 0) ? 1 : 0;
                                            drawLabel(textRenderers[2], valueColor, value,
                                                    GameMain.screenWidth() - (GameMain.screenWidth() >> 4), y + 1, 24);
                                        }
                                    } else {
                                        drawLabel(textRenderers[2], colorIndex, value, GameMain.screenWidth() >> 1, y, 20);
                                    }
                                }
                                break;
                            }
                            case 4:
                                if (cardCount == 41) {
                                    drawSelectedEntry(entry, y, colorIndex);
                                } else {
                                    drawSelectedEntry(entry, y, colorIndex);
                                }
                                break;
                            case 5:
                            case 6:
                                // layoutRow returns the height it used. Type 6 passes true. Cards
                                // 8 and 17 then pin the next row to y 245.
                                y += layoutRow(entry, y, (GameMain.screenWidth() >> 1) + 20, spriteTable[entry][3] == 6);
                                if (cardCount == 8 || cardCount == 17) {
                                    y = 245;
                                }
                                break;
                            case 8:
                                drawOption(entry, y, colorIndex);
                                // This relies on drawOption leaving the measured text width in
                                // Animation. With width 240 and text 100, the left wipe sits at
                                // (140 >> 1) - 7 = 63 and the right one at (240 + 100 + 7) >> 1 =
                                // 173. 16777215 is 0xFFFFFF, white.
                                drawWipe(0, (GameMain.screenWidth() - Animation.lastWidth() >> 1) - 7,
                                        y + (textRenderers[2].getLineSpacing() >> 2), 7, 16777215);
                                drawWipe(1, GameMain.screenWidth() + Animation.lastWidth() + 7 >> 1,
                                        y + (textRenderers[2].getLineSpacing() >> 2), 7, 16777215);
                                break;
                            case 9:
                                drawNameBox(y, focusIndex == drawIndex);
                                // Remembered so the partial-repaint path can redraw only the name
                                // box at this row.
                                lastRowY = y;
                                break;
                            case 10:
                                if (cardCount == 41) {
                                    drawEntry(entry, y);
                                } else {
                                    drawEntry(entry, y);
                                }
                                break;
                            case 11:
                                if (spriteTable[entry][1] != -1) {
                                    String label;
                                    if (spriteTable[entry][1] == -2) {
                                        label = describeEntry(entry);
                                    } else {
                                        label = GameMain.getText(spriteTable[entry][1]);
                                    }

                                    drawLabel(textRenderers[2], colorIndex, label, GameMain.screenWidth() >> 1, y, 17);
                                }
                                break;
                            case 13:
                                // Resetting to -1 lets drawBlinkCursor's increment land on tick 0,
                                // so the blink phase restarts on every full redraw.
                                blinkTick2 = -1;
                                drawBlinkCursor();
                                cursorVisible2 = true;
                                layoutRow(entry, y, (GameMain.screenWidth() >> 1) + (GameMain.screenWidth() >> 2) - 5, false);
                                // A type 13 row takes 71 extra pixels on top of the normal row
                                // step added below.
                                y += 71;
                                break;
                            case 14:
                                if (spriteTable[entry][1] != -1) {
                                    String label;
                                    if (spriteTable[entry][1] == -2) {
                                        label = describeEntry(entry);
                                    } else {
                                        label = GameMain.getText(spriteTable[entry][1]);
                                    }

                                    int width = GameMain.screenWidth();
                                    int rightX = width - (width >> 4);
                                    textRenderers[2].measure(label);
                                    drawLabel(textRenderers[3], 7, label, 32, y, 20);
                                    cursorSprites[2].drawFrame(GameMain.graphics, 14, rightX - 10, y, 0);
                                }
                                break;
                            default:
                                if (spriteTable[entry][0] != 5) {
                                    drawOption(entry, y, colorIndex);
                                }
                                break;
                        }

                        y += lineHeight + spacing + 3;
                    }
                }
            }
        } else {
            // Without a full redraw, only the focused name box is repainted. The bounds check
            // keeps the lookup inside the entry list.
            if (itemCount2 > 0 && focusIndex < itemCount2) {
                short entry = spriteTable[actionQueue[stackTop]][6 + focusIndex];
                if (spriteTable[entry][3] == 9) {
                    drawNameBox(lastRowY, true);
                }
            }
        }

        if (cardCount == 49) {
            drawSlots();
        }
    }

    private void loadLanguage() {
        // difficultyLevel indexes the five suffixes, so it must be 0 to 4.
        dialogText = languageSuffixes[difficultyLevel];
        // Each getText call sits between loads. helpText is read after bank 5 is loaded and the
        // labels after bank 0, and bank 2 stays loaded afterwards.
        GameMain.loadTextPack(dialogText, 5);
        helpText = GameMain.getText(0);
        GameMain.loadTextPack(dialogText, 0);

        for (int key = 0; key < 20; key++) {
            labels[key] = GameMain.getText(key + 0);
        }

        GameMain.loadTextPack(dialogText, 2);
        updateMenuLineCount();
    }

    private static void drawBackground() {
        // A pending clear is one-shot. That frame shows only black, and the sprites resume on the
        // next call.
        if (needsClear) {
            needsClear = false;
            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            return;
        }

        hudSprites[7].setPalette(0);
        // Without hudSprites[6], the screen is blacked out first and hudSprites[7] is also drawn
        // lower, at y 181, with flag 3.
        if (hudSprites[6] != null) {
            hudSprites[6].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 128, 0);
        } else {
            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            hudSprites[7].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 181, 3);
        }

        hudSprites[7].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 128, 0);
    }

    private void drawBlinkCursor() {
        int width = GameMain.screenWidth();
        int leftX = width >> 3;
        int rightX = width - (width >> 4);
        // The tick wraps at 120, a multiple of both the 20-tick blink and the 30-tick arrow cycle.
        // The marker uses frame 12 on ticks 7 to 19 and frame 28 on ticks 0 to 6.
        blinkTick2 = (blinkTick2 + 1) % 120;
        int lastPage;
        if (cardCount == 59) {
            // Card 59 pages through sizeTable and reads scores from table 3.
            lastPage = sizeTable.length - 1;
            byte score;
            // A zero score draws the blinking marker, and any other score draws its rating.
            if ((score = answerTable[computeOffset(3, pageIndex)]) == 0) {
                if (blinkTick2 % 20 > 6) {
                    cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, 238, 0);
                } else {
                    cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, 238, 0);
                }
            } else {
                drawRating(rightX - 10, 238, score);
            }
        } else {
            // Other cards have pages 0 to 2, or 0 to 1 for card 53. Their table is (cardCount -
            // 51) >> 1, so card 51 maps to 0, 53 to 1 and 55 to 2.
            lastPage = 2;
            if (cardCount == 53) {
                lastPage = 1;
            }

            if (!isBitSet((cardCount - 51) >> 1, pageIndex)) {
                if (blinkTick2 % 20 > 6) {
                    cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, 233, 0);
                } else {
                    cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, 233, 0);
                }
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 13, rightX - 10, 233, 0);
                byte score;
                if ((score = answerTable[computeOffset((cardCount - 51) >> 1, pageIndex)]) == 0) {
                    if (blinkTick2 % 20 > 6) {
                        cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, 255, 0);
                    } else {
                        cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, 255, 0);
                    }
                } else {
                    drawRating(rightX - 10, 257, score);
                }
            }
        }

        // page arrows, hidden at the first and last page
        int arrowY = (GameMain.screenHeight() >> 1) - 10;
        // The left arrow is hidden on page 0 and the right one on lastPage. Each alternates frames
        // every 15 ticks.
        if (pageIndex != 0) {
            if (blinkTick2 % 30 > 14) {
                cursorSprites[2].drawFrame(GameMain.graphics, 2, leftX >> 2, arrowY, 0);
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 3, leftX >> 2, arrowY, 0);
            }
        }

        if (pageIndex != lastPage) {
            if (blinkTick2 % 30 > 14) {
                cursorSprites[2].drawFrame(GameMain.graphics, 4, rightX, arrowY, 0);
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 5, rightX, arrowY, 0);
            }
        }
    }

    private void drawSlots() {
        int lineHeight = textRenderers[3].getFontHeight();
        int spacing = textRenderers[3].getLineSpacing();
        int width = GameMain.screenWidth();
        int rightX = width - (width >> 4);
        int height = GameMain.screenHeight();
        int rowCount = spriteTable[actionQueue[stackTop]].length - 6;
        // Rows are centred using lineHeight + spacing, but stepped with an extra 3 pixels each.
        int y = (height - rowCount * (lineHeight + spacing)) >> 1;
        blinkTick2 = (blinkTick2 + 1) % 120;

        for (int row = 0; row < rowCount; row++) {
            int table = row;
            int size = 3;
            // Row 3 checks every size in sizeTable against table 3, and rows 0 to 2 check their
            // levelTiles length. Any later row checks three slots in its own table.
            if (row == 3) {
                size = sizeTable.length;
                table = 3;
            } else if (row < 3) {
                size = levelTiles[row].length;
            }

            boolean hasOpen = false;
            for (int slot = 0; slot < size && !hasOpen; slot++) {
                if (answerTable[computeOffset(table, slot)] == 0) {
                    hasOpen = true;
                }
            }

            // A row with no zero entry left draws frame 13, 35 pixels above the row.
            if (!hasOpen) {
                cursorSprites[2].drawFrame(GameMain.graphics, 13, rightX - 10, y - 35, 0);
            } else if (blinkTick2 % 20 > 6) {
                cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, y, 0);
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, y, 0);
            }

            y += lineHeight + spacing + 3;
        }
    }

    /**
     * Frames 15 to 27 run from the best rating to the worst. The steps are 95, 90, 80, 70 and 60,
     * then every 5 down to 25. Anything lower, negatives included, gets frame 27.
     */
    private static void drawRating(int x, int y, int score) {
        if (score >= 95) {
            cursorSprites[2].drawFrame(GameMain.graphics, 15, x, y, 0);
        } else if (score >= 90) {
            cursorSprites[2].drawFrame(GameMain.graphics, 16, x, y, 0);
        } else if (score >= 80) {
            cursorSprites[2].drawFrame(GameMain.graphics, 17, x, y, 0);
        } else if (score >= 70) {
            cursorSprites[2].drawFrame(GameMain.graphics, 18, x, y, 0);
        } else if (score >= 60) {
            cursorSprites[2].drawFrame(GameMain.graphics, 19, x, y, 0);
        } else if (score >= 55) {
            cursorSprites[2].drawFrame(GameMain.graphics, 20, x, y, 0);
        } else if (score >= 50) {
            cursorSprites[2].drawFrame(GameMain.graphics, 21, x, y, 0);
        } else if (score >= 45) {
            cursorSprites[2].drawFrame(GameMain.graphics, 22, x, y, 0);
        } else if (score >= 40) {
            cursorSprites[2].drawFrame(GameMain.graphics, 23, x, y, 0);
        } else if (score >= 35) {
            cursorSprites[2].drawFrame(GameMain.graphics, 24, x, y, 0);
        } else if (score >= 30) {
            cursorSprites[2].drawFrame(GameMain.graphics, 25, x, y, 0);
        } else if (score >= 25) {
            cursorSprites[2].drawFrame(GameMain.graphics, 26, x, y, 0);
        } else {
            cursorSprites[2].drawFrame(GameMain.graphics, 27, x, y, 0);
        }
    }

    private static void drawTitleScreen() {
        hudSprites[0].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 0, 0);
        hudSprites[0].drawFrame(GameMain.graphics, 2, GameMain.screenWidth() >> 1, 0, 0);
        hudSprites[0].drawFrame(GameMain.graphics, 1, GameMain.screenWidth() >> 1, GameMain.screenHeight(), 0);
        textRenderers[0].drawString(GameMain.graphics, GameMain.getText(451), GameMain.screenWidth() >> 1,
                GameMain.screenHeight() - 15, 3);
    }

    private void drawSelector(int yPos) {
        // This centres the icon on the text line. With lineHeight 16 and spacing 4 it lands at
        // yPos + 5. selectorY keeps the value.
        selectorY = yPos + ((textRenderers[3].getFontHeight() - textRenderers[3].getLineSpacing()) >> 1) - 1;
        hudIcons[18].drawFrame(GameMain.graphics, 9, GameMain.screenWidth() >> 1, selectorY, 0);
    }

    private void drawOverlay2() {
        // Card 93 with no dialog draws no background at all.
        if (cardCount == 93 && dialogIndex == -1) {
            return;
        }

        // The first matching branch wins. In state 28 and these dialogs, the full-screen image
        // replaces the background. If there is no image, nothing is drawn.
        if (GameMain.gameState == 28 || dialogIndex == 33 || dialogIndex == 35 || dialogIndex == 42) {
            if (backgroundImage != null) {
                GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
                return;
            }
        } else if (cardCount == 41 && GameMain.gameState == 16) {
            drawBackground();
        } else if (cardCount == 46 && GameMain.gameState == 9) {
            drawBackground();
            showMessage(GameMain.getText(284));
        } else if (GameMain.gameState == 39 && menuState == 1 || GameMain.gameState == 28 && cardCount == 41) {
            drawBackground();
        } else if (GameMain.gameState == 9 && cardCount == 4) {
            drawBackground();
            String label;
            if (counters4[4] == 1) {
                label = GameMain.getText(4);
            } else if (counters4[4] == 0) {
                label = GameMain.getText(3);
            } else {
                label = GameMain.getText(5);
            }

            showMessage(label);
        } else if (GameMain.gameState != 22 && cardCount != 35 && cardCount != 34) {
            if (GameMain.gameState != 16) {
                drawBackground();
            } else {
                drawOverlay();
            }
        } else {
            // State 22 and cards 34 and 35 clear to blue before the background is drawn.
            clearScreenBlue();
            drawBackground();
        }
    }
}

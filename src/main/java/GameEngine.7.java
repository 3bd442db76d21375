public final class GameEngine extends GameMain {

    private void showMessage(String message) {
        // Action 53 on top of the queue gets a trailing space on the message.
        if (this.actionQueue != null && this.actionQueue[this.stackTop] == 53) {
            textRenderers[3].measure(message + " ");
        } else {
            textRenderers[3].measure(message);
        }

        // The gap is doubled and then halved, so the text sits one line gap below textY.
        int lineGap = textRenderers[3].getLineSpacing() << 1;
        int textY = (textRenderers[3].lastHeight() >> 1) + 8;
        GameMain.setColor(0);
        if (hudSprites[5] != null) {
            hudSprites[5].setPalette(0);
            hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
        }

        drawLabel(textRenderers[3], 4, message, 120, textY + (lineGap >> 1), 17);
    }

    private void showStatusText() {
        if (spriteTable[this.actionQueue[this.stackTop]][2] > 0) {
            String message = GameMain.getText(spriteTable[this.actionQueue[this.stackTop]][2]);
            // Card count 35 replaces the status text with title text 267.
            if (this.cardCount == 35) {
                this.showTitle();
            } else {
                this.showMessage(message);
            }
        }
    }

    private void drawEntry(int entry, int y) {
        // spriteTable[entry][1] is -1 for no text, -2 for text built by describeEntry, and
        // otherwise a text id.
        if (spriteTable[entry][1] != -1) {
            String text;
            if (spriteTable[entry][1] == -2) {
                text = this.describeEntry(entry);
            } else {
                text = GameMain.getText(spriteTable[entry][1]);
            }

            drawLabelEx(textRenderers[2], 0, text, GameMain.screenWidth() >> 1, y, GameMain.screenWidth(), GameMain.screenHeight(), 0, 17);
        }
    }

    private void drawOption(int entry, int y, int color) {
        if (spriteTable[entry][1] != -1) {
            String text;
            if (spriteTable[entry][1] == -2) {
                text = this.describeEntry(entry);
            } else {
                text = GameMain.getText(spriteTable[entry][1]);
            }

            this.drawMenuLine(text, y, color, false);
        }
    }

    private void drawMenuLine(String text, int y, int color, boolean unused) {
        Animation font = textRenderers[3];
        font.measure(text);
        int x = 32;
        // Card count 1 moves labels from x 32 to a sixteenth of the screen width.
        if (this.cardCount == 1) {
            x = GameMain.screenWidth() >> 4;
        }
        drawLabel(font, color, text, x, y, 20);
    }

    private void drawSelectedEntry(int entry, int y, int color) {
        if (spriteTable[entry][1] != -1) {
            String text;
            if (spriteTable[entry][1] == -2) {
                text = this.describeEntry(entry);
            } else {
                text = GameMain.getText(spriteTable[entry][1]);
            }

            textRenderers[2].measure(text);
            // The selector bar is drawn only for the highlighted colour 1.
            if (color == 1) {
                this.drawSelector(y);
            }

            drawLabelEx(textRenderers[2], color, text, GameMain.screenWidth() >> 1, y, GameMain.screenWidth() - 10, 28, 0, 3);
        }
    }

    private int layoutRow(int entry, int y, int width, boolean centered) {
        Animation font = textRenderers[0];
        int fontHeight = font.getFontHeight();
        int lineGap = font.getLineSpacing();
        int extraHeight = 0;
        String text;
        if (spriteTable[entry][1] == -2) {
            text = this.describeEntry(entry);
        } else if (spriteTable[entry][1] == 42) {
            text = this.formatMessage(spriteTable[entry][1]);
        } else {
            text = GameMain.getText(spriteTable[entry][1]);
        }

        int anchor = 17;
        if (centered) {
            anchor = 3;
        }
        drawLabelEx(font, 0, text, GameMain.screenWidth() >> 1, y, width, GameMain.screenHeight() - y, 0, anchor);
        if (this.lineSpacing != null) {
            // The returned value is the height of the lines past the first, halved when centred.
            // For example, three lines with height 12 and gap 2 give 28, or 14 when centred. It is
            // 0 when lineSpacing is null.
            extraHeight = (fontHeight + lineGap) * (this.lineSpacing[0] - 1);
            if (centered) {
                extraHeight >>= 1;
            }
        }
        return extraHeight;
    }

    private void drawNameBox(int y, boolean showCursor) {
        int fontHeight = textRenderers[0].getFontHeight();
        int lineGap = textRenderers[0].getLineSpacing();
        GameMain.setColor(0);
        // (width-150)>>1 centres the 150-pixel box, because >> binds looser than -.
        GameMain.fillRect(GameMain.screenWidth() - 150 >> 1, y, 150, fontHeight + lineGap + 1);
        GameMain.setColor(16777215);
        GameMain.drawRect(GameMain.screenWidth() - 150 >> 1, y - 1, 150, fontHeight + lineGap + 1);
        int textY = y + (lineGap >> 1);
        drawLabel(textRenderers[0], 0, this.textBuffer.toString(), GameMain.screenWidth() >> 1, textY - 1, 17);
        textRenderers[0].measure(this.textBuffer.toString());
        if (showCursor) {
            // Blinking caret right after the entered text
            int cursorX = (GameMain.screenWidth() + Animation.lastWidth() >> 1) + 2;
            int cursorHeight = textRenderers[0].getFontHeight() - 4;
            int cursorY = textY + 2;
            if (advanceBlink(500)) {
                GameMain.setColor(16777215);
                GameMain.drawLine(cursorX, cursorY, cursorX, cursorY + cursorHeight);
            }

        }
    }

    private void drawLanguageMenu() {
        int fontHeight = textRenderers[3].getFontHeight();
        int lineGap = textRenderers[3].getLineSpacing();
        // The menu repaints only when flagged and clears the flag afterwards, so later frames cost
        // nothing until something sets it again.
        if (this.needsRedraw2) {
            this.drawOverlay2();
            // headingTexts holds pairs: the even entry is a language name and the odd entry is the
            // heading in that language. The heading follows the focused language.
            drawLabel(textRenderers[2], 0, headingTexts[(this.focusIndex << 1) + 1], GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 4, 17);
            this.drawMenuLabels();
            int y = GameMain.screenHeight() >> 2;
            // The loop runs over languageSuffixes, so headingTexts needs two entries per suffix,
            // ten in all.
            for (int idx = 0; idx < this.languageSuffixes.length; ++idx) {
                int color = 7;
                if (this.focusIndex == idx) {
                    color = 1;
                    this.drawSelector(y);
                }

                this.drawMenuLine(headingTexts[idx << 1], y, color, false);
                y += fontHeight + lineGap + 3;
            }

            this.needsRedraw2 = false;
        }

    }

    private void showTitle() {
        this.showMessage(GameMain.getText(267));
    }

    private void drawEntryRow(int y, Card[] cards, int count) {
        if (this.needsRedraw2) {
            int rowY = y + (cursorSprites[1].getFrameHeight(0) >> 1);
            // The row is five cards plus four gaps of a quarter card width. With 20-pixel cards on
            // a 240-pixel screen, the row is 120 wide, the first centre is at x 70 and each step
            // is 25.
            int cardsWidth = cursorSprites[1].getFrameWidth(0) * 5;
            int rowWidth = cardsWidth + (cursorSprites[1].getFrameWidth(0) >> 2 << 2);
            int x = (GameMain.screenWidth() - rowWidth >> 1) + (cursorSprites[1].getFrameWidth(0) >> 1);

            for (int index = 0; index < 5; ++index) {
                int frame;
                if (index >= count) {
                    sprites[4].drawFrame(GameMain.graphics, 3, x, rowY, 0, 0, 0);
                } else if ((frame = (cards[index].getRank() << 2) + cards[index].getSuit()) >= 0) {
                    cursorSprites[1].drawFrame(GameMain.graphics, frame, x, rowY, 0, 0, 0);
                }

                x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
            }

        }
    }

    private void drawStatsPanel(boolean detailed) {
        if (this.needsRedraw2) {
            int titleHeight = textRenderers[0].getFontHeight();
            int y = (GameMain.screenHeight() >> 2) - (titleHeight << 1);
            this.drawOverlay2();
            this.drawMenuLabels();
            this.showTitle();
            int fontHeight = textRenderers[0].getFontHeight();
            int lineGap = textRenderers[0].getLineSpacing();
            int firstText;
            int rowCount;
            if (!detailed) {
                firstText = 270;
                rowCount = 3;
            } else {
                y += fontHeight + lineGap;
                firstText = 273;
                rowCount = 6;
            }

            for (int row = 0; row < rowCount; ++row) {
                String label = this.formatMessage(firstText + row);
                if (rowCount == 6) {
                    drawLabel(textRenderers[0], 0, label, 2, y, 20);
                    String value = "";
                    switch (firstText + row) {
                        case 273:
                            value = value + this.slotOneValue;
                            break;
                        case 274:
                            // When stateCounter is -9 the percent sign goes before the number.
                            value = value + (stateCounter == -9 ? "%" + this.attackPct : this.attackPct + "%");
                            break;
                        case 275:
                            value = value + (stateCounter == -9 ? "%" + this.defensePct : this.defensePct + "%");
                            break;
                        case 276:
                            value = value + (stateCounter == -9 ? "%" + this.shareB : this.shareB + "%");
                            break;
                        case 277:
                            value = value + (stateCounter == -9 ? "%" + this.magicPct : this.magicPct + "%");
                            break;
                        case 278:
                            value = value + (stateCounter == -9 ? "%" + this.luckPct : this.luckPct + "%");
                            break;
                        default:
                            break;
                    }

                    drawLabel(textRenderers[0], 1, value, GameMain.screenWidth() - 2, y, 24);
                    // The shift binds looser than +, so this moves down two full rows.
                    y += fontHeight + lineGap << 1;
                } else {
                    drawLabelEx(textRenderers[0], 0, label, GameMain.screenWidth() >> 1, y, GameMain.screenWidth(), GameMain.screenHeight() - y, 0, 17);
                    y += (fontHeight + lineGap) * this.lineSpacing[0];
                }

                if (firstText + row == 270 || firstText + row == 272 || firstText + row == 271) {
                    int rank;
                    if (firstText + row == 271) {
                        rank = 10 - this.effectG;
                    } else if (firstText + row == 270) {
                        rank = 10 - this.armorLevel;
                    } else {
                        rank = 10 - this.bootsLevel;
                    }

                    // Ranks 0 to 9 map to texts 188 to 197. Rank 10 or more has no text and
                    // switches to palette 1, which draws card backs only.
                    if (rank < 10 && rank >= 0) {
                        drawLabel(textRenderers[0], 0, GameMain.getText(rank + 188), GameMain.screenWidth() >> 1, y, 17);
                    }

                    int cardsTop = y + (fontHeight + lineGap);
                    int cardsY = cardsTop + (cursorSprites[1].getFrameHeight(0) >> 1);
                    int cardsWidth = cursorSprites[1].getFrameWidth(0) * 5;
                    int rowWidth = cardsWidth + (cursorSprites[1].getFrameWidth(0) >> 2 << 2);
                    int x = (GameMain.screenWidth() - rowWidth >> 1) + (cursorSprites[1].getFrameWidth(0) >> 1);
                    if (rank < 10 && rank >= 0) {
                        cursorSprites[1].setPalette(0);
                    } else {
                        cursorSprites[1].setPalette(1);
                    }

                    for (int card = 0; card < 5; ++card) {
                        int frame;
                        if (firstText + row == 271) {
                            frame = (this.colX[card] << 2) + this.colY[card];
                        } else if (firstText + row == 270) {
                            frame = (this.armorSlots[card] << 2) + this.armorTypes[card];
                        } else {
                            frame = (this.bonusA[card] << 2) + this.bonusB[card];
                        }

                        // Real faces are drawn only with palette 0, so a hand without a rank
                        // always shows backs.
                        if (frame >= 0 && cursorSprites[1].getPalette() == 0) {
                            cursorSprites[1].drawFrame(GameMain.graphics, frame, x, cardsY + 4, 0, 0, 0);
                        } else {
                            cursorSprites[1].drawFrame(GameMain.graphics, 0, 0, x, cardsY + 4, 0, 0, 0);
                        }

                        x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
                    }

                    y = cardsTop + (cursorSprites[1].getFrameHeight(0) + fontHeight);
                }
            }

            this.needsRedraw2 = false;
        }

    }

    private void drawCityPanel() {
        int fontHeight = textRenderers[0].getFontHeight();
        int lineGap = textRenderers[0].getLineSpacing();
        // Nothing is drawn unless a redraw was requested.
        if (!this.needsRedraw2) {
            return;
        }
        this.drawOverlay2();
        this.drawMenuLabels();
        this.showStatusText();
        int y = textRenderers[2].getFontHeight() << 1;
        y += 14;
        int cardsWidth = cursorSprites[1].getFrameWidth(0) * 5;
        int rowWidth = cardsWidth + (cursorSprites[1].getFrameWidth(0) >> 2 << 2);
        int startX = (GameMain.screenWidth() - rowWidth >> 1) + (cursorSprites[1].getFrameWidth(0) >> 1);
        cursorSprites[1].setPalette(0);

        for (int hand = 0; hand < 3; ++hand) {
            int x = startX;
            drawLabel(textRenderers[0], 1, this.formatMessage(hand + 89), GameMain.screenWidth() >> 1, y, 17);
            int rankY = y + (fontHeight + lineGap);
            int rank;
            int cardsY;
            // Hand h keeps its level in word 5+h*6 and its five cards right after it; hand 1 uses
            // word 11 and cards 12 to 16. A level of 0 gives rank 10, which shows text 266 and
            // card backs.
            if ((rank = 10 - this.getSlotValue(5 + hand * 6)) >= 10) {
                drawLabel(textRenderers[0], 0, GameMain.getText(266), GameMain.screenWidth() >> 1, rankY, 17);
                cardsY = rankY + ((cursorSprites[1].getFrameHeight(0) >> 1) + fontHeight + lineGap);

                for (int card = 1; card <= 5; ++card) {
                    cursorSprites[1].drawFrame(GameMain.graphics, 0, 0, x, cardsY + 7, 0, 0, 0);
                    x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
                }
            } else {
                drawLabel(textRenderers[0], 0, GameMain.getText(rank + 188), GameMain.screenWidth() >> 1, rankY, 17);
                cardsY = rankY + ((cursorSprites[1].getFrameHeight(0) >> 1) + fontHeight);

                for (int card = 1; card <= 5; ++card) {
                    int packed;
                    // Packed card: low 13 bits hold the rank, bits 13-14 the suit
                    if ((packed = this.getSlotValue(5 + hand * 6 + card)) < 32767) {
                        cursorSprites[1].drawFrame(GameMain.graphics, ((packed & 0x1fff) << 2) + (packed >> 13 & 3), x, cardsY + 7, 0, 0, 0);
                    } else {
                        sprites[4].drawFrame(GameMain.graphics, 3, x, cardsY + 7, 0, 0, 0);
                    }
                    x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
                }
            }

            y = cardsY + (fontHeight + lineGap + (cursorSprites[1].getFrameHeight(0) >> 1));
        }

        this.needsRedraw2 = false;
    }

    private int countActiveSlots() {
        int count = 0;
        int mode = this.counters4[4];

        for (int stage = 0; stage < stageTable.length; ++stage) {
            if (this.countSetBits(stage) != 0) {
                ++count;
            }
        }

        // Mode 0 always offers at least two slots, even with no active stages.
        if (mode == 0 && count < 2) {
            count = 2;
        }

        return count;
    }

    private int countSetBits(int stage) {
        int count = 0;

        for (int entry = 0; entry < stageTable[stage][1]; ++entry) {
            // Each stage entry is a pair (group, bit) naming bit group*8+bit of grid word 0; for
            // example, the pair (1,3) tests bit 11. A stage counts once if any of its bits is set.
            if ((this.grid[this.gridSize][0] >> (stageTable[stage][2 + (entry << 1)] << 3) + stageTable[stage][2 + (entry << 1) + 1] & 1) == 1) {
                ++count;
            }
        }

        return count;
    }

    private void initSelection() {
        if (this.counters4[4] == 2) {
            // In mode 2 the list has retryCount3+2 items and the cursor starts on retryCount3. In
            // other modes the list has one extra item, slot 0, ahead of the active stages.
            this.itemCount2 = this.retryCount3 + 2;
            this.cursorIndex = this.retryCount3;
            this.scrollStep = 0;
        } else {
            this.itemCount2 = this.countActiveSlots() + 1;
            if (this.counters4[4] == 0) {
                this.cursorIndex = 1;
            } else if (this.cursorIndex == -15) {
                this.cursorIndex = 0;
            } else {
                this.cursorIndex = this.itemCount2 - 1;
            }

            this.updateSlotCursor();
        }

        // The panel is anchored at the HUD module for the cursor slot, with the same centre-x and
        // +128 offsets that drawSlotIcons uses.
        this.pageX = hudSprites[2].getFrameX(0, this.cursorIndex + boxWidth) + (GameMain.screenWidth() >> 1);
        this.pageY = hudSprites[2].getFrameY(0, this.cursorIndex + boxWidth) + 128;
        boxHeight = 0;
    }

    private void updateSlotCursor() {
        if (this.cursorIndex == 0) {
            this.pageY2 = 2;
        } else {
            // Slot 0 always lists two rows. Slot n lists one row per set bit of stage n-1, and the
            // row choice restarts at 0.
            this.pageY2 = this.countSetBits(this.cursorIndex - 1);
        }

        this.rowHeight = 0;
    }

    private void drawSlotIcons() {
        int centerX = GameMain.screenWidth() >> 1;
        int slot = 0;

        for (int module = 0; module < hudSprites[2].getFrameModuleCount(0); ++module) {
            int type = hudSprites[2].getFrameModule(0, module);
            int offsetX = hudSprites[2].getFrameX(0, module);
            int offsetY = hudSprites[2].getFrameY(0, module);
            // Modules of type 8 are slot placeholders, numbered in draw order. Slot 0 has its own
            // icon, slots past itemCount2 use frame 2 and the cursor slot uses frame 1.
            if (type == 8) {
                if (slot == 0) {
                    hudSprites[4].drawFrame(GameMain.graphics, 0, centerX + offsetX, offsetY + 128, 0);
                } else if (slot >= this.itemCount2) {
                    hudSprites[3].drawFrame(GameMain.graphics, 2, centerX + offsetX, offsetY + 128, 0);
                } else if (slot == this.cursorIndex) {
                    hudSprites[3].drawFrame(GameMain.graphics, 1, centerX + offsetX, offsetY + 128, 0);
                } else {
                    hudSprites[3].drawFrame(GameMain.graphics, 0, centerX + offsetX, offsetY + 128, 0);
                }

                ++slot;
            } else {
                hudSprites[2].drawModule(GameMain.graphics, type, centerX + offsetX, offsetY + 128, 0);
            }
        }

    }

    private void drawDetailPanel() {
        int fontHeight = textRenderers[0].getFontHeight();
        int lineGap = textRenderers[0].getLineSpacing();
        int rowY = 98;
        // The box gets one row more than the entries it lists.
        int boxHeight = (this.pageY2 + 1) * (fontHeight + lineGap);
        GameMain.setColor(6144);
        GameMain.fillRect(35, 94, 169, boxHeight);
        GameMain.setColor(14344);
        GameMain.drawRect(35, 94, 169, boxHeight);
        // Until boxHeight reaches 4 only the empty box is drawn.
        if (GameEngine.boxHeight != 4) {
            return;
        }
        int rowX = (GameMain.screenWidth() - 169 >> 1) + (cursorSprites[2].getFrameHeight(1) << 2) / 3;

        for (int slot = 0; slot < this.pageY2; ++slot) {
            int color = 0;
            if (this.rowHeight == slot) {
                color = 1;
                cursorSprites[2].drawFrame(GameMain.graphics, 1, rowX, rowY + (lineGap >> 1) + 2, 0);
            }

            String label;
            if (this.cursorIndex != 0) {
                if (stageTable[this.cursorIndex - 1][2 + (slot << 1)] == 0) {
                    label = GameMain.getText(235);
                    GameMain.getText(297 + stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1]);
                } else if (stageTable[this.cursorIndex - 1][2 + (slot << 1)] == 1) {
                    label = GameMain.getText(236);
                    GameMain.getText(303 + stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1]);
                } else {
                    label = "";
                }
            } else {
                label = GameMain.getText(slot + 84);
            }

            if (this.rowHeight == slot) {
                int headerY = 98 + hudSprites[2].getFrameHeight(0);
                drawLabel(textRenderers[3], 4, GameMain.getText(296), GameMain.screenWidth() >> 1, headerY, 17);
                int textY = headerY + (lineGap + fontHeight << 1);
                if (this.cursorIndex == 0) {
                    drawLabelEx(textRenderers[0], 0, GameMain.getText(322), 7, textY, GameMain.screenWidth() - 15, GameMain.screenHeight() - textY, 0, 20);
                } else {
                    drawLabelEx(textRenderers[0], 0, GameMain.getText(311 + this.cursorIndex - 1), 7, textY, GameMain.screenWidth() - 15, GameMain.screenHeight() - textY, 0, 20);
                    // lineSpacing[0] is taken as the number of lines the description box used, so
                    // the info line sits just below it.
                    int infoY = textY + ((lineGap + fontHeight) * this.lineSpacing[0] + 2);
                    String firstLabel = GameMain.getText(309) + ":";
                    textRenderers[0].measure(firstLabel);
                    drawLabel(textRenderers[0], 1, firstLabel, 7, infoY, 20);
                    int valueX = 7 + (Animation.charSpacing + textRenderers[0].lastWidth());
                    if (stageTable[this.cursorIndex - 1][2 + (slot << 1)] == 0) {
                        int entry = stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1];
                        String firstValue = formatAmount(levelTable[entry][5]) + "  ";
                        drawLabel(textRenderers[0], 0, firstValue, valueX, infoY, 20);
                        textRenderers[0].measure(firstValue);
                        int secondLabelX = valueX + Animation.charSpacing;
                        String secondLabel = GameMain.getText(310) + ":";
                        textRenderers[0].measure(secondLabel);
                        int secondLabelWidth = Animation.charSpacing + textRenderers[0].lastWidth();
                        int secondValueX = secondLabelWidth;
                        String secondValue = formatAmount(levelTable[entry][7]);
                        textRenderers[0].measure(secondValue);
                        // Wrap the second pair onto the next line if it does not fit
                        if (secondLabelX + (secondLabelWidth + Animation.charSpacing) > GameMain.screenWidth() - 7) {
                            infoY += fontHeight + lineGap;
                            secondLabelX = 7;
                            secondValueX += 7;
                        } else {
                            secondValueX += secondLabelX;
                        }

                        drawLabel(textRenderers[0], 1, secondLabel, secondLabelX, infoY, 20);
                        drawLabel(textRenderers[0], 0, secondValue, secondValueX, infoY, 20);
                    } else {
                        int entry = stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1];
                        String firstValue = formatAmount(difficultyTable[entry][4]);
                        drawLabel(textRenderers[0], 0, firstValue, valueX, infoY, 20);
                    }
                }
            }

            drawLabel(textRenderers[0], color, label, rowX + (cursorSprites[2].getFrameHeight(1) >> 1), rowY + (lineGap >> 1), 20);
            rowY += fontHeight + lineGap;
        }
    }

    private void resetSlot() {
        int index;
        for (index = 0; index < 28; ++index) {
            this.grid[this.gridSize][index] = 0;
        }

        for (index = 1; index < 3; ++index) {
            this.grid[this.gridSize][index] = 0;
        }

        // Sets bit 0 of word 0, so a stage entry (0,0) counts as active after a reset.
        this.grid[this.gridSize][0] |= 1;

        for (index = 0; index < 5; ++index) {
            // -1 in words 23 to 27 marks each flag entry as empty for getFlagBits.
            this.grid[this.gridSize][index + 23] = -1;
        }

        for (index = 0; index < 3; ++index) {
            // A zero hand level makes drawCityPanel show that hand as empty.
            this.grid[this.gridSize][5 + index * 6] = 0;
        }

    }

    private void setSlotName(String name, int slot) {
        this.labels2[slot] = name;
        this.buildSaveData(true);
    }

    private int getSlotValue(int index) {
        // gridSize of -1 means no slot is selected; reads then give -1 and writes are dropped.
        // Indices outside 0 to 27 read as 0.
        if (this.gridSize == -1) {
            return -1;
        } else {
            return index >= 0 && index < 28 ? this.grid[this.gridSize][index] : 0;
        }
    }

    private void setSlotValue(int index, int value) {
        if (this.gridSize == -1) {
            return;
        }

        if (index >= 0 && index < 28) {
            this.grid[this.gridSize][index] = value;
        }

    }

    private int getFlagBits(int index, boolean lowHalf) {
        // Modes 0 and 2 keep no flag words here and always report 0.
        if (this.counters4[4] != 0 && this.counters4[4] != 2) {
            // Words 23 to 27 hold -1 for an empty entry, which resetSlot writes; that value is
            // returned as is for either half.
            if (this.grid[this.gridSize][index + 23] == -1) {
                return -1;
            } else {
                int bits;
                // Low half is the value masked to 16 bits; high half uses a signed shift, so it
                // keeps the sign. For example, 0x00030005 gives 5 low and 3 high.
                return index >= 0 && index < 5 ? (lowHalf ? (bits = this.grid[this.gridSize][index + 23] & '\uffff') : (bits = this.grid[this.gridSize][index + 23] >> 16)) : (bits = -1);
            }
        } else {
            return 0;
        }
    }

    private void drawPrompt() {
        int color;
        // The prompt blinks between colours 1 and 0 every 500.
        if (advanceBlink(500)) {
            color = 1;
        } else {
            color = 0;
        }
        drawLabelEx(textRenderers[0], color, GameMain.getText(344), GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 1, GameMain.screenWidth() - 16, GameMain.screenHeight(), 0, 3);
    }
}

import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameMain {

    private static void drawAnswerList(Graphics target) {
        // Bit 8192 redirects all drawing to backGraphics; the caller's target is kept in
        // savedGraphics.
        if ((redrawFlags & 8192) != 0 && target != backGraphics) {
            savedGraphics = target;
            target = backGraphics;
        }

        int color = 0;
        scoreBase = textRenderers[0].getFontHeight() - 4;
        // The shift binds after the addition, so this reserves four row steps above 293: with
        // scoreBase 12 it gives 293 - 64 = 229.
        int y = 15 + 278 - (4 + scoreBase << 2);
        int listTop = y;
        // Offsets the right column by half a row step per missing item, which centres it against
        // the left column. With 5 labels, 3 items and scoreBase 12, the offset is 2 * 8 = 16.
        int gap = (choiceLabels.length - altItemNames.length) * ((scoreBase >> 1) + 2);

        textRenderers[0].setPalette(0);
        idleLimit = 300;
        timerBase = 300;
        advanceTimer();

        int maxLabelW = 0;
        for (int c = 0; c < choiceLabels.length; c++) {
            textRenderers[0].measure(choiceLabels[c]);

            int w;
            if ((w = Animation.lastWidth()) > maxLabelW) {
                maxLabelW = w;
            }
        }

        int maxAltW = 0;
        for (int c = 0; c < altItemNames.length; c++) {
            textRenderers[0].measure(altItemNames[c]);

            int w;
            if ((w = Animation.lastWidth()) > maxAltW) {
                maxAltW = w;
            }
        }

        // labelX and altX are column centres, because the strings are drawn with anchor 17
        // (HCENTER | TOP).
        int labelX = 6 + (maxLabelW >> 1) + 6 - 4;
        int altX = 234 - 6 - (maxAltW >> 1) - 1;

        int spare;
        // Any width beyond 72 spare pixels pulls both columns inward by half the excess. With
        // widths 40 and 60, spare is 112, so each column moves 20 pixels.
        if ((spare = 240 - (maxLabelW + maxAltW + 12 + 12 + 4)) > 72) {
            labelX += spare - 72 >> 1;
            altX -= spare - 72 >> 1;
        }

        // Connecting lines between each chosen label and its matched item
        for (int slot = 0; slot < choiceSlots.length; slot++) {
            int on = 0;
            // -1 marks a left row that has not been linked yet.
            if (choiceSlots[slot] != -1) {
                if (!answerShown) {
                    color = 65280;
                    on = 1;
                } else if (countdownMs > 2000L) {
                    // 65280 is pure green and 16711680 pure red. Past 2000, a slot's link is
                    // hidden once the answer is correct and idleTicks2 has reached idleLimit.
                    color = answerSlots[slot] == choiceSlots[slot] ? '\uff00' : 16711680;
                    on = isCorrect && idleTicks2 >= idleLimit ? 0 : 1;
                } else if (answerSlots[slot] == choiceSlots[slot]) {
                    // At 2000 or below, only links that match the answer are drawn; mismatches are
                    // redrawn by the next block.
                    color = 65280;
                    on = 1;
                }

                if (on != 0) {
                    // 1677721600 only sets the top byte above the RGB colour.
                    GameMain.setColor(1677721600 | color);
                    GameMain.drawLine(labelX + (maxLabelW >> 1) + 7 + 4,
                            listTop + slot * (scoreBase + 4) + (scoreBase >> 1) + 4,
                            altX - (maxAltW >> 1) - 7, listTop + gap + choiceSlots[slot] * (scoreBase + 4)
                                    + (scoreBase >> 1) + 4);
                }
            }
        }

        // Draws the expected link for every wrong slot. 1677786880 equals 1677721600 | 65280. At
        // exactly 2000 this block does not run.
        if (countdownMs < 2000L && answerShown && idleTicks2 < idleLimit) {
            for (int slot = 0; slot < answerSlots.length; slot++) {
                if (choiceSlots[slot] != answerSlots[slot]) {
                    GameMain.setColor(1677786880);
                    GameMain.drawLine(labelX + (maxLabelW >> 1) + 7 + 4,
                            listTop + slot * (scoreBase + 4) + (scoreBase >> 1) + 4,
                            altX - (maxAltW >> 1) - 7, listTop + gap + answerSlots[slot] * (scoreBase + 4)
                                    + (scoreBase >> 1) + 4);
                }
            }
        }

        for (int slot = 0; slot < choiceLabels.length; slot++) {
            int rowColor = 5;
            textRenderers[0].setPalette(0);
            // A left row is highlighted when the cursor is in the left column (columnIndex == -1),
            // or when it is the row already picked as columnIndex.
            if (!answerShown && (slot == cursorPos2 && columnIndex == -1 || slot == columnIndex)) {
                color = 65280;
                rowColor = 2;
                textRenderers[0].setPalette(1);
            }

            int argb;
            // drawColor keeps only the low 24 RGB bits.
            drawColor = (argb = color | 1677721600) & 16777215;
            drawRowFrame(rowColor, labelX - (maxLabelW >> 1) - 7, y - 2 + 3, maxLabelW + 14, false);
            textRenderers[0].drawString(target, choiceLabels[slot], labelX, y, 17);
            y += scoreBase + 4;
        }

        // The right column restarts from the top, shifted by the centring gap.
        y = listTop + gap;
        for (int row = 0; row < altItemNames.length; row++) {
            int rowColor = 5;
            textRenderers[0].setPalette(0);
            if (!answerShown && (row == cursorPos2 && columnIndex != -1)) {
                color = 65280;
                rowColor = 2;
                textRenderers[0].setPalette(1);
            }

            drawColor = (color | 1677721600) & 16777215;
            drawRowFrame(rowColor, altX - (maxAltW >> 1) - 7, y - 2 + 3, maxAltW + 14, false);
            textRenderers[0].drawString(target, altItemNames[row], altX, y, 17);
            y += scoreBase + 4;
        }
    }

    /**
     * Frame style selects the body frame. style+4 (narrow) or style+8 is the left cap and style+12
     * is the right cap, all taken from hudIcons[17].
     */
    private static void drawRowFrame(int style, int x, int y, int w, boolean narrow) {
        // The body is clipped to the frame width so it cannot spill past the right cap.
        GameMain.graphics.setClip(x, y, w + 2, 320);
        hudIcons[17].drawFrame(GameMain.graphics, style, x + 1, y, 0);
        // This resets the clip to the full 240x320 screen, not to any earlier clip.
        GameMain.graphics.setClip(0, 0, 240, 320);
        if (narrow)
            hudIcons[17].drawFrame(GameMain.graphics, style + 4, x, y, 0);
        else
            hudIcons[17].drawFrame(GameMain.graphics, style + 8, x, y, 0);
        hudIcons[17].drawFrame(GameMain.graphics, style + 12, x + w, y, 0);
    }

    private static void drawChoiceRows(Graphics graphics) {
        int color = 0;
        scoreBase = textRenderers[0].getFontHeight() - 4;
        // Four row steps above 293. A title of three or more lines pushes the list down by one
        // line.
        int y = 293 - (4 + scoreBase << 2);
        int lineCount;
        if ((lineCount = Animation.countLines(titleText)) >= 3) {
            y += textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing();
        }

        idleLimit = 300;
        timerBase = 300;
        advanceTimer();
        for (int row = 0; row < choiceLabels.length; row++) {
            if (row == cursorPos2 && !answerShown) {
                textRenderers[0].setPalette(5);
            } else {
                textRenderers[0].setPalette(0);
            }

            // Styles as used below: 5 plain, 2 cursor, 3 wrong, 4 right.
            int style = 5;
            if (isModeTwo && itemSelected[row]) {
                color = 1;
            }

            if (!answerShown) {
                if (row == cursorPos2) {
                    style = 2;
                }
            } else if (isModeTwo) {
                // When several items can be selected, items in answerSlots are right (4 if
                // selected, 3 if missed). A selected item not in the answer is 3. These marks show
                // only while idleTicks2 < idleLimit.
                int k;
                for (k = 0; k < answerSlots.length && answerSlots[k] != row; k++) {
                }

                if (k != answerSlots.length) {
                    color = 1;
                    if (idleTicks2 < idleLimit)
                        if (itemSelected[row]) {
                            style = 4;
                        } else {
                            style = 3;
                        }
                } else {
                    color = 0;
                    if (itemSelected[row] && idleTicks2 < idleLimit) {
                        style = 3;
                    }
                }
            } else if (row == choiceSlots[0]) {
                // With a single pick, choiceSlots[0] is the picked row. A wrong pick is marked 3,
                // and the right row gets 4 while idleTicks2 < idleLimit.
                if (choiceSlots[0] == answerSlots[0]) {
                    if (idleTicks2 < idleLimit && idleTicks2 < idleLimit) {
                        style = 4;
                    }
                } else {
                    style = 3;
                }
            } else if (row == answerSlots[0] && choiceSlots[0] != answerSlots[0] && idleTicks2 < idleLimit) {
                style = 4;
            }

            int marked = 0;
            // In ordering mode, choiceSlots holds picked rows in pick order. The scan stops at the
            // first -1, so entries after a gap are ignored.
            if (isModeOne) {
                for (int k = 0; k < choiceSlots.length && choiceSlots[k] != -1; k++) {
                    if (choiceSlots[k] == row) {
                        if (answerShown) {
                            if (row != answerSlots[k]) {
                                marked = 1;
                            }

                            // While idleTicks2 < idleLimit, a picked row shows right or wrong.
                            // After that it returns to plain style 5.
                            if (idleTicks2 < idleLimit) {
                                if (row != answerSlots[k]) {
                                    style = 3;
                                } else {
                                    style = 4;
                                }
                                break;
                            }
                            style = 5;
                        }
                        break;
                    }
                }
            }

            drawRowFrame(style, 15, y - 2 + 3, 205, true);
            if (isModeOne) {
                for (int k = 0; k < choiceSlots.length && choiceSlots[k] != -1; k++) {
                    if (choiceSlots[k] == row) {
                        // Pick order number, 1-based, drawn at x 216.
                        textRenderers[0].drawString(graphics,
                                new StringBuffer().append(k + 1)
                                        .append(".")
                                        .toString(),
                                15 + 201, y, 17);
                        break;
                    }
                }
            }

            if (color != 0) {
                // color is set per row and cleared at the end of each pass, so the mark never
                // carries over.
                sprites[0].drawFrame(graphics, 6, 15 + 201, y - 2 + scoreBase, 0);
            }

            textRenderers[0].drawString(graphics, choiceLabels[row], 6 + 120, y, 17);
            textRenderers[0].drawString(graphics,
                    new StringBuffer().append("")
                            .append(row + 1)
                            .append(".")
                            .toString(),
                    6 + 17, y, 17);
            // After the answer, a row's expected position is drawn at x 228, using palette 4 when
            // the pick was misplaced.
            if (answerShown && isModeOne) {
                int k;
                for (k = 0; k < answerSlots.length && answerSlots[k] != row; k++) {
                }

                if (k != answerSlots.length) {
                    if (marked != 0) {
                        textRenderers[0].setPalette(4);
                    } else {
                        textRenderers[0].setPalette(0);
                    }

                    textRenderers[0].drawString(graphics,
                            new StringBuffer().append(k + 1)
                                    .append(".")
                                    .toString(),
                            15 + 213, y, 17);
                }
            }

            y += scoreBase + 4;
            color = 0;
        }
    }

    // Resolves the %E, %H and %Y markers of a text; mode selects which alternative is kept.
    private static String expandTemplate(int textId, int mode) {
        String text;
        // The search restarts from the start of the text on every pass, so every % must be
        // followed by E, H or Y. Otherwise the same marker is found again on the next pass.
        for (int pos = (text = getText(textId)).indexOf("%")
; pos != -1; pos = text.indexOf("%")) {
            int code;
            switch (code = charCodeAt(text, pos + 1))
  {
                case 69:
                    // %E is dropped, and everything after it is kept.
                    if (text.length() > pos + 2) {
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(pos + 2)).toString();
                    } else {
                        text = text.substring(0, pos);
                    }
                    break;
                case 72:
                    // Mode 0 cuts from %H up to the next % and keeps that % for the next pass; any
                    // other mode drops only the marker. %Y works the other way round. Example:
                    // "%Ha%Yb%E" gives "b" in mode 0 and "a" in mode 1.
                    if (mode == 0) {
                        int end = text.indexOf("%", pos + 1);
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(end)).toString();
                    } else {
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(pos + 2)).toString();
                    }
                    break;
                case 89:
                    if (mode == 0) {
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(pos + 2)).toString();
                    } else {
                        int end = text.indexOf("%", pos + 1);
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(end)).toString();
                    }
                    break;
            }
        }

        return text;
    }

    private static void showResultText(int slot, int kind, int value) {
        hintMask = 0;
        setFocusIndex(slot);
        int textId;
        // The prefix text id is slot + 155.
        String prefix = new StringBuffer().append(getText(textId = slot + 155
)).append(" ").toString();
        String result;
        if (kind == 9) {
            result = new StringBuffer().append(prefix).append(expandTemplate(202, slot)).toString();
        } else if (kind == 6) {
            StringBuffer buffer = new StringBuffer().append(prefix).append(expandTemplate(203, slot)).append(" ");
            result = buffer.append(getText(value)).toString();
            applySlotFlags(slot);
        } else {
            String body;
            if (kind == 7 || kind == 8) {
                body = expandTemplate(194, slot);
            } else {
                // rowIdsA has 7 entries, so every other kind must lie in 0..5.
                body = expandTemplate(rowIdsA[kind], slot);
            }
            if (kind == 0) {
                StringBuffer buffer = new StringBuffer().append(prefix).append(body).append(" ");
                // Shows the same sum that applySlotAction stores for action 0.
                result = buffer.append(getText(204)).append(" ").append(formatAmount(previousSlotValue(slot) + value)).toString();
            } else if (kind == 1) {
                result = new StringBuffer().append(prefix).append(body).append(" ").append(formatAmount(value)).toString();
            } else if (kind == 7) {
                StringBuffer buffer = new StringBuffer().append(prefix).append(body).append(" ").append(formatAmount(levelScoreA)).append(" (");
                result = buffer.append(getText(109)).append(")").toString();
            } else if (kind == 8) {
                StringBuffer buffer = new StringBuffer().append(prefix).append(body).append(" ").append(formatAmount(levelScoreB)).append(" (");
                result = buffer.append(getText(108)).append(")").toString();
            } else {
                result = new StringBuffer().append(prefix).append(body).toString();
            }
        }

        drawTextLine(result, textRenderers[0]);
        savedParam1 = kind;
        savedParam2 = slot;
        savedParam3 = value;
        // The shown values are kept in savedParam1..3 alongside nextAction 9.
        nextAction = 9;
    }

    // Bits 7..6 of the slot masks address the two cell cards, bits 5..1 the five banner cards.
    private static void applySlotFlags(int slot) {
        // All cards are first marked. The bits below then unmark and show, or highlight, only the
        // cards named in this slot's masks.
        resetSprites(true);
        int bit = 7;
        for (int side = 0; side < 2; side++) {
            if ((delayA[slot] >> bit & 1) == 1) {
                cellSprites[slot][side].setVisible(true);
                cellSprites[slot][side].setMarked(false);
            }
            if ((delayB[slot] >> bit & 1) == 1) {
                cellSprites[slot][side].setHighlighted(true);
            }
            bit--;
        }

        for (int band = 0; band < 5; band++) {
            if ((delayA[slot] >> bit & 1) == 1) {
                bannerSprites[band].setVisible(true);
                bannerSprites[band].setMarked(false);
            }
            if ((delayB[slot] >> bit & 1) == 1) {
                bannerSprites[band].setHighlighted(true);
            }
            bit--;
        }

        redrawFlags |= 1024;
    }

    private static void resetSprites(boolean marked) {
        for (int i = 0; i < 5; i++) {
            if (bannerSprites[i] != null) {
                bannerSprites[i].setHighlighted(false);
                bannerSprites[i].setMarked(marked);
            }
        }

        redrawFlags |= 1024;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 2; j++) {
                if (cellSprites[i][j] != null) {
                    cellSprites[i][j].setHighlighted(false);
                    cellSprites[i][j].setMarked(marked);
                }
            }
        }
    }

    private static void applySlotAction(int slot, int action, int value) {
        // Any action clears this slot's hint bit.
        hintMask &= ~(1 << slot);
        if (action == 4) {
            dirtyMask |= 1 << slot;
            cellSprites[slot][0].setSelected(false);
            cellSprites[slot][1].setSelected(false);
            cellSprites[slot][0].setVisible(false);
            cellSprites[slot][1].setVisible(false);
        } else if (action == 0) {
            // slotLabelIds drops by exactly what slotCounters gains, so their sum stays the same
            // for actions 0, 2 and 5. Example: counter 10, label 50, previous 20, value 5 gives 25
            // and 35, total 60.
            int next = previousSlotValue(slot) + value;
            slotLabelIds[slot] -= next - slotCounters[slot];
            slotCounters[slot] = next;
        } else if (action == 1) {
            // Action 1 subtracts the new value itself, not the difference from the old counter.
            slotCounters[slot] = value;
            slotLabelIds[slot] -= value;
        } else if (action == 2) {
            int prev = previousSlotValue(slot);
            slotLabelIds[slot] -= prev - slotCounters[slot];
            slotCounters[slot] = prev;
        } else if (action == 5) {
            slotCounters[slot] = slotLabelIds[slot];
            slotLabelIds[slot] = 0;
        } else if (action == 7) {
            // A level score of 0 falls back to the passed value.
            slotCounters[slot] = levelScoreA == 0 ? value : levelScoreA;
            slotLabelIds[slot] -= levelScoreA == 0 ? value : levelScoreA;
        } else if (action == 8) {
            slotCounters[slot] = levelScoreB == 0 ? value : levelScoreB;
            slotLabelIds[slot] -= levelScoreB == 0 ? value : levelScoreB;
        } else if (action == 3) {
            // -1 is non-zero, so previousSlotValue returns it; starCount maps it to 0.
            slotCounters[slot] = -1;
        } else if (action == 6) {
            resetSprites(false);
        }

        slotValues[slot] = starCount(slotCounters[slot]);
    }

    // Walks backwards (wrapping around) to the nearest slot with a non-zero counter.
    private static int previousSlotValue(int slot) {
        // The ninth step lands back on the slot itself, so its own counter is checked last. The
        // result is 0 only when all nine counters are 0.
        int idx = slot;
        for (int n = 0; n < 9; n++) {
            if (--idx == -1) {
                idx = 8;
            }
            if (slotCounters[idx] != 0) {
                return slotCounters[idx];
            }
        }

        return 0;
    }

    private static void drawTextLine(String text, Animation font) {
        drawTextLineAt(text, 0, 13, font);
    }

    private static void drawTextLineAt(String text, int unusedA, int unusedB, Animation font) {
        // With flag 64 set, no banner is shown and nextAction goes straight to 0.
        if ((flags & 64) != 0) {
            nextAction = 0;
            return;
        }

        startBanner(text, 0, 13, font);
        nextAction = 5;
    }

    private static void initSlots() {
        nextAction = 0;
        (effectPlayers = new ImageLayer[2])[0] = new ImageLayer();
        effectPlayers[0].setTarget(auxWidgets[3]);
        effectPlayers[0].setSize(0, -1);
        effectPlayers[1] = new ImageLayer();
        effectPlayers[1].setTarget(auxWidgets[5]);
        effectPlayers[1].setSize(-1, 1);
        // effectPlayers must exist before setFocus, which positions effectPlayers[0] from
        // focusPositions.
        setFocus(0);
        effectMask = 0;
        slotCounters = new int[9];
        slotLabelIds = new int[9];
        labels3 = new String[9];
        levelLoaded = false;
        activeChannelMask = 0;
        dirtyMask = 0;
        hintMask = 0;
        itemCount3 = 0;
        checksumValue = 0;
        levelScoreA = 0;
        levelScoreB = 0;
        heroX = 0;
        focusIndex4 = -1;
        cellSprites = new Card[9][2];
        bannerSprites = new Card[5];
        slotValues = new int[9];
        effectActive = false;
        dialogType2 = 3;
        // -5 clears only the bit with value 4.
        flags &= -5;
    }

    /**
     * Reuses the counter arrays, so initSlots must have run first. activeChannelMask and hintMask
     * are left as they are.
     */
    private static void resetSlots() {
        dirtyMask = 0;
        cellSprites = new Card[9][2];
        bannerSprites = new Card[5];
        effectMask = 0;
        hideHpText = false;
        flashPhase = false;
        checksumValue = 0;
        heroX = 0;
        for (int i = 0; i < 9; i++) {
            slotCounters[i] = 0;
            slotLabelIds[i] = 0;
            slotValues[i] = 0;
        }

        redrawFlags |= 1024;
    }

    private static void setBannerSprite(int index, int a, int b) {
        if (bannerSprites == null) {
            bannerSprites = new Card[5];
        }

        // index must lie in 0..4, and both arguments are truncated to a byte.
        bannerSprites[index] = new Card((byte) a, (byte) b);
        bannerSprites[index].setVisible(false);
    }

    private static void setCellSprites(int index, int a, int b, int c, int d) {
        if (cellSprites == null) {
            cellSprites = new Card[9][2];
        }

        cellSprites[index][0] = new Card((byte) a, (byte) b);
        cellSprites[index][0].setVisible(false);
        cellSprites[index][0].setSelected(false);
        cellSprites[index][1] = new Card((byte) c, (byte) d);
        cellSprites[index][1].setVisible(false);
        cellSprites[index][1].setSelected(false);
    }

    private static void setFocus(int index) {
        focusIndexA = index;
        altSlotA = index;
        // With more than two active slots, altSlotA moves to the next active slot after the focus.
        if (countActiveChannels() > 2) {
            altSlotA = findNextSlot(focusIndexA);
        }

        altSlotB = findNextSlot(altSlotA);
        if (focusIndexA >= 0) {
            effectPlayers[0].setOffset(focusPositions[focusIndexA << 1],
                    focusPositions[(focusIndexA << 1) + 1]);
        }
    }

    private static int findNextSlot(int from) {
        // Wraps around and never returns from itself; the result is -1 when no other slot is
        // active.
        for (int step = 1; step < 9; step++) {
            int idx = (from + step) % 9;
            if ((activeChannelMask & 1 << idx) != 0) {
                return idx;
            }
        }

        return -1;
    }

    private static int countActiveChannels() {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if ((activeChannelMask & 1 << i) != 0) {
                count++;
            }
        }

        return count;
    }

    // Interpolates a sprite between two slot positions; index 9 stands for the centre.
    private static void drawMoveAnim(Graphics graphics, int step, int total) {
        // Indices below 9 are slots, read from paletteP as x,y pairs. Any other value is the
        // centre (120, 60).
        int fromX = pendingZ;
        int x0;
        int y0;
        if (pendingX < 9) {
            x0 = paletteP[pendingX << 1];
            y0 = paletteP[(pendingX << 1) + 1];
        } else {
            x0 = 6 + 114;
            y0 = 6 + 54;
        }

        int x1;
        int y1;
        if (pendingY < 9) {
            x1 = paletteP[pendingY << 1];
            y1 = paletteP[(pendingY << 1) + 1];
        } else {
            x1 = 6 + 114;
            y1 = 6 + 54;
        }

        // During action 6 the frame comes from the slot's star count rather than pendingZ.
        if (nextAction == 6) {
            fromX = slotValues[pendingX];
        }

        // Linear step with integer division, so total must be non-zero. From x 20 to 120 at step 3
        // of 10 gives 50.
        sprites[0].drawFrame(graphics, fromX + 0, x0 + (x1 - x0) * step / total, y0 + (y1 - y0) * step / total, 0);
    }

    private static void startMove() {
        // With flag 64 set, the final frame is drawn at once (step == total), which zeroes every
        // slot. Otherwise action 6 is scheduled from phase 0.
        if ((flags & 64) != 0) {
            pendingY = 9;
            drawMoveFrame(GameMain.graphics, 1, 1);
        } else {
            pendingY = 9;
            nextAction = 6;
            phase2 = 0;
        }
    }

    private static void drawMoveFrame(Graphics graphics, int step, int total) {
        pendingZ = 1;
        for (int i = 0; i < 9; i++) {
            pendingX = i;
            drawMoveAnim(graphics, step, total);
            // Slots are cleared only on the last step, after they are drawn.
            if (step == total) {
                slotValues[i] = 0;
                slotCounters[i] = 0;
            }
        }
    }

    private static void startFinalMove() {
        // With flag 64 set, active slots are walked in order from altSlotA. Missing cards are
        // replaced by placeholders, and every card is hidden and selected. The walk needs altSlotA
        // to be a valid slot and at least one active slot.
        if ((flags & 64) != 0) {
            pageIndex2 = altSlotA;
            int done = 0;
            int count = 0;
            do {
                if (cellSprites[pageIndex2][0] == null || cellSprites[pageIndex2][1] == null) {
                    cellSprites[pageIndex2][0] = new Card((byte) 13, (byte) 4);
                    cellSprites[pageIndex2][1] = new Card((byte) 13, (byte) 4);
                }

                cellSprites[pageIndex2][0].setVisible(false);
                cellSprites[pageIndex2][0].setSelected(true);
                cellSprites[pageIndex2][1].setVisible(false);
                cellSprites[pageIndex2][1].setSelected(true);
                pageIndex2 = findNextSlot(pageIndex2);
                count++;
                // Stops after visiting as many slots as are active.
                if (count == countActiveChannels()) {
                    done = 1;
                }
            } while (done == 0);

            actionQueued = false;
        } else {
            nextAction = 7;
            phase2 = 0;
            pageIndex2 = altSlotA;
        }
    }

    private static int scoreBand(int score) {
        // Thresholds descend; anything below 25, including negative scores, gives band 12.
        if (score >= 95) {
            return 0;
        }
        if (score >= 90) {
            return 0;
        }
        if (score >= 80) {
            return 2;
        }
        if (score >= 70) {
            return 3;
        }
        if (score >= 60) {
            return 4;
        }
        if (score >= 55) {
            return 5;
        }
        if (score >= 50) {
            return 6;
        }
        if (score >= 45) {
            return 7;
        }
        if (score >= 40) {
            return 8;
        }
        if (score >= 35) {
            return 9;
        }
        if (score >= 30) {
            return 10;
        }
        if (score >= 25) {
            return 11;
        }
        return 12;
    }

    private static int starCount(int value) {
        // 80+ gives 3, 40..79 gives 2, 20..39 gives 1, 1..19 gives 4, and 0 or below gives 0.
        if (value >= 80) {
            return 3;
        }
        if (value >= 40) {
            return 2;
        }
        if (value >= 20) {
            return 1;
        }
        if (value > 0) {
            return 4;
        }
        return 0;
    }

    private static void setDialog(int type, int text, boolean isRaw) {
        // A type 0 dialog is not opened while hasUnlocks() holds.
        if (type == 0 && hasUnlocks()) {
            return;
        }

        blinkTicks = 0;
        if (!isRaw) {
            // Wrapped to 162 pixels. The raw flag picks getText over getShiftedText.
            dialogText2 = textRenderers[0].wrap(getShiftedText(text), 162);
        } else {
            Animation li = textRenderers[0];
            int unused = text;
            dialogText2 = li.wrap(getText(text), 162);
        }

        // The measured height and width are read back from static state, so the reads must follow
        // this call.
        textRenderers[0].measure(dialogText2);
        dialogH = Animation.lastHeight() + 8;
        // Every type except 2 reserves one extra line.
        if (type != 2) {
            dialogH += textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing();
        }

        dialogW = Animation.lastWidth() + 8;
        dialogType2 = type;
    }

    private void closeDialog() {
        // Closing a type 0 dialog also sets the menu selection. Type 3 means no dialog is open.
        if (dialogType2 == 0) {
            setMenuSelection(4, 9);
        }

        dialogType2 = 3;
        dialogText2 = null;
    }

    private static boolean isDialogOpen() {
        if (dialogType2 != 3) {
            return true;
        }
        return false;
    }

    // Builds (value, original index) pairs once and sorts them.
    private static void ensureSortedLevels() {
        // Built once; later changes to shortTableB are not picked up.
        if (levelData == null) {
            levelData = new short[shortTableB.length][2];
            for (int i = 0; i < shortTableB.length; i++) {
                levelData[i][0] = shortTableB[i];
                // The original index is kept so entries can be traced back after sorting. It is
                // stored as a short, so it must stay within 32767.
                levelData[i][1] = (short) i;
            }

            short[][] levels;
            sortLevels(levels = levelData, 0, levels.length - 1);
        }
    }

}

public final class GameEngine extends GameMain {

    /**
     * Paints the table HUD for the current state and subState. It honours needsRedraw2 and
     * actionPending, and clears needsRedraw2 at the end except in state 1.
     */
    private void paintHud() {
        // During states 7 to 9 on an opponent's turn, the HUD is redrawn each call so the banner
        // animation advances.
        if (state >= 7 && state <= 9 && session.getCurrentSeat().isOpponent()) {
            needsRedraw2 = true;
            actionPending = true;
        }
        if (session.needsRefresh()) {
            needsRedraw2 = true;
            actionPending = true;
        }
        if (needsRedraw2) {
            if (dirty2) {
                // Returning here leaves the method before the state switch and the soft-key panel,
                // and needsRedraw2 stays set, so the whole HUD is painted again on the next call
                // once dirty2 clears.
                return;
            }
            if (dirty2) {
                return;
            }
            actionPending = true;
            drawOverlay();
            if (!animating && !cardsDealt) {
                Animation font = textRenderers[4];
                if (actor.getChips() > 0) {
                    drawDigits(0, 212, 280);
                    if (!session.done) {
                        itemSprites[5].drawFrame(graphics, 2, 120, 256, 0, 0, 0);
                    }
                    drawLabel(font, 0, formatAmount(actor.getChips()), 237, 284, 24);
                }
                // Stake chips are shown only during phases 1 to 5, and not in state 12 or state 4.
                if (session.done && session.getPhase() >= 1 && session.getPhase() <= 5 && state != 12 && state != 4
                        && actor.getBet() > 0 && !isRowEmpty(0)) {
                    drawDigits(7, 120, 265);
                    drawLabel(font, 0, formatAmount(actor.getBet()), 120, 265, 17);
                }
                if (session.done) {
                    if (activeSeat.getChips() > 0) {
                        drawDigits(14, 212, 198);
                        drawLabel(font, 0, formatAmount(activeSeat.getChips()), 237, 196, 24);
                        if (state != 12 && state != 13 && state != 14) {
                            drawPanel(136, 318, cursorVisible, cursorPos);
                            if (session.revealCards) {
                                for (int seat = 0; seat < session.getSeatCount(); seat++) {
                                    if (session.isSeatActive(seat)) {
                                        Card[] cards = session.seats[seat].getCards();
                                        session.seats[seat].isOpponent();
                                        // Each active seat shows two cards, 14 px apart from x
                                        // 112. Opponents are drawn at y 182 and other seats at y
                                        // 283.
                                        int cardX = 112;
                                        int cardY = session.seats[seat].isOpponent() ? 182 : 283;
                                        for (int k = 0; k < 2; k++) {
                                            GameEngine2.drawCard(graphics, cards[k], 0, cardX, cardY);
                                            cardX += 14;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (session.getPhase() >= 1 && session.getPhase() <= 5 && state != 12 && state != 4
                            && activeSeat.getBet() > 0 && !isRowEmpty(14)) {
                        drawDigits(21, 120, 198);
                        drawLabel(font, 0, formatAmount(activeSeat.getBet()), 120, 198, 17);
                        if (state != 12 && state != 13 && state != 14) {
                            drawPanel(136, 318, cursorVisible, cursorPos);
                            if (session.revealCards) {
                                for (int seat = 0; seat < session.getSeatCount(); seat++) {
                                    if (session.isSeatActive(seat)) {
                                        Card[] cards = session.seats[seat].getCards();
                                        session.seats[seat].isOpponent();
                                        int cardX = 112;
                                        int cardY = session.seats[seat].isOpponent() ? 182 : 283;
                                        for (int k = 0; k < 2; k++) {
                                            GameEngine2.drawCard(graphics, cards[k], 0, cardX, cardY);
                                            cardX += 14;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Banner announcing the current player's move.
            if ((state == 7 || state == 8 || state == 9) && session.getCurrentSeat().isOpponent() && (!finished || state == 8)) {
                if (session.done) {
                    int elapsed = GameMain.frameTime;
                    if (!hasItem) {
                        frameAccum = 0;
                        hasItem = true;
                        // The action is picked once per turn, when hasItem is first false. It is 1
                        // unless the previous pick was 1, in which case it is 8, so successive
                        // turns alternate between 1 and 8. selectedIndex starts at -1, so the
                        // first pick is 1.
                        if (selectedIndex != 1) {
                            session.getCurrentSeat().setKind(1);
                            selectOption(1);
                            selectedIndex = 1;
                        } else {
                            session.getCurrentSeat().setKind(8);
                            selectOption(8);
                            selectedIndex = 8;
                        }
                    }
                    frameAccum += elapsed;
                }
                int delta = GameMain.frameTime;
                Animation banner = hudIcons[18];
                banner.setPalette(1);
                if (!flagB) {
                    if (!haveSelection) {
                        animTick = 0;
                        haveSelection = true;
                        reversing = false;
                        if (blinkTimer2 > 0 && !session.done) {
                            session.getCurrentSeat().setKind(1);
                        }
                        Actor player = session.getCurrentSeat();
                        String text = player.getName() + ' ';
                        for (int dot = 0; dot < 3; dot++) {
                            text = text + '.';
                        }
                        String withLabel = text + getText(24);
                        String fullText = withLabel + " " + formatAmount(player.getChips());
                        // If code expansion throws, the unexpanded text is kept and the banner
                        // still draws.
                        try {
                            fullText = expandCodes(fullText, player.getTags());
                        } catch (Exception e) {
                        }
                        Animation font = textRenderers[4];
                        // The shared width is cleared before measuring, so the centring below is
                        // computed from this text. For example, 100 px of text on a 240-wide
                        // screen gives textX 70.
                        Animation.lastWidth = 0;
                        font.measure(fullText);
                        textX = (screenWidth() >> 1) - (Animation.lastWidth >> 1);
                    }
                    // While reversing, the timer counts back down and is clamped at 0, so the
                    // banner replays its phases in reverse and never goes negative.
                    if (reversing) {
                        animTick -= delta;
                        if (animTick < 0) {
                            animTick = 0;
                        }
                    } else {
                        animTick += delta;
                    }
                    int bannerY = 28;
                    Animation portrait = null;
                    if (session.done) {
                        bannerY = 116;
                    }
                    // First 150 ms: the two banner halves slide in from opposite edges. offset =
                    // animTick * 120 / 150, so at animTick 75 the offset is 60. On a 240-wide
                    // screen (half 120), frame 6 is drawn at x -60 and frame 7 at x 300.
                    if (animTick < 150) {
                        int offset = animTick * 120 / 150;
                        int half = screenWidth() >> 1;
                        banner.drawFrame(graphics, 6, offset - half, bannerY - 1 + 128, 1);
                        int right = half + screenWidth();
                        banner.drawFrame(graphics, 7, right - offset, bannerY + 1 + 77, 1);
                    } else {
                        int open;
                        // After the slide, the band opens by 15 px per 175 ms, capped at 15. At
                        // animTick 325 it is fully open, giving a 30 px strip centred on bannerY.
                        if ((open = (animTick - 150) * 15 / 175) > 15) {
                            open = 15;
                        }
                        setColor(12296);
                        fillRect(0, bannerY - open, 240, open << 1);
                        if (!session.done) {
                            // The player's level is clamped before it indexes the portrait array.
                            // A null entry means no portrait, and the caption falls back to
                            // text-relative placement.
                            int level = mGetLevel(session.getCurrentSeat().getCharacter());
                            if ((portrait = cursorSprites2[level]) != null) {
                                int start = 240 + (portrait.getFrameWidth(0) >> 1);
                                int portraitX;
                                // The portrait slides in from just past the right edge and stops
                                // at x 30. With a frame 60 wide, start is 270 and it reaches 30
                                // when (animTick - 150) * 270 / 450 >= 240, which is at animTick
                                // 550.
                                if ((portraitX = start - (animTick - 150) * start / 450) < 30) {
                                    portraitX = 30;
                                }
                                // The clip limits the portrait to the opening band, so it is
                                // revealed as the band grows. The full-screen clip is restored
                                // straight after so later drawing is not cut.
                                graphics.setClip(0, bannerY - open, 240, open << 1);
                                portrait.drawFrame(graphics, 0, portraitX, bannerY, 0, 0, 0);
                                graphics.setClip(0, 0, screenWidth(), screenHeight());
                            }
                        }
                        banner.drawFrame(graphics, 6, screenWidth() >> 1, bannerY - open + 128, 1);
                        banner.drawFrame(graphics, 7, screenWidth() >> 1, bannerY + open + 77, 1);
                    }
                    // The caption appears only after 775 ms, once the band and the portrait have
                    // settled. Setting finished here lets the banner block stop being entered,
                    // except in state 8.
                    if (animTick > 775) {
                        String caption = session.getCurrentSeat().getName();
                        int captionX;
                        if (portrait != null) {
                            // With a portrait, the caption starts 12 px right of the portrait's
                            // right half. A 60-wide frame gives x 72. Without one, the caption
                            // starts 20 px right of the centred text position.
                            captionX = 30 + (portrait.getFrameWidth(0) >> 1) + 12;
                        } else {
                            captionX = textX + 20;
                        }
                        Animation font = textRenderers[4];
                        if (state == 9) {
                            Actor player = session.getCurrentSeat();
                            byte action = player.getKind();
                            String spaced = caption + ' ';
                            caption = spaced + getText(action + 19);
                            // For actions 3 and 4 no stake amount is appended after the action
                            // text.
                            if (action != 4 && action != 3) {
                                String withStake = caption + " " + formatAmount(player.getBet());
                                font.measure(withStake);
                                caption = withStake;
                            }
                            try {
                                caption = expandCodes(caption, player.getTags());
                            } catch (Exception e) {
                            }
                        }
                        font.setPalette(0);
                        font.measure(caption);
                        // This keeps the caption inside the 240 px width. For example, captionX
                        // 100 with a width of 150 is pulled back to 88, leaving a 2 px margin.
                        if (captionX + Animation.lastWidth() >= 240) {
                            captionX = 240 - Animation.lastWidth() - 2;
                        }
                        font.drawString(graphics, caption, captionX, bannerY - 7 - 4, 68);
                        finished = true;
                    }
                }
            }
            if (clearFlag || state == 2) {
                session.drawTable(graphics);
            }

            // Win history graph.
            if (debugMode) {
                drawMessage();
            } else if (historyCount > 1 && (historyCount - 1) % 3 == 0) {
                if (session.getPhase() != 1 && bonusScore <= 0) {
                    if ((historyCount - 1) % 6 != 0) {
                        // The counter steps 2 to 3. In state 3 it becomes 4 while state 15 is
                        // showing, and otherwise calls updateHistory. The branch below resets 4 to
                        // 0 before updating.
                        if (counter == 2) {
                            counter = 3;
                        }
                        if (counter == 3) {
                            if (state == 15) {
                                counter = 4;
                            } else {
                                drawResultsPanel();
                            }
                        }
                    }
                } else {
                    // This decrements once per call while this branch is taken. Positive values
                    // keep the graph path active outside phase 1.
                    bonusScore--;
                    if ((historyCount - 1) % 6 == 0) {
                        drawLabel(textRenderers[0], 0, getText(317), 8, 11, 20);
                        int top = 14 + textRenderers[0].getFontHeight();
                        setColor(0);
                        fillRect(8, top, 94, 30);
                        setColor(16777215);
                        drawLine(8, top + 30, 102, top + 30);
                        drawLabel(textRenderers[0], 0, "0", 8, top + 30 + 1, 17);
                        for (int mark = 1; mark <= 2; mark++) {
                            // Two tick marks split the 94 px axis in half: x 55 and 102. With
                            // historyCount 7, they are labelled 3 and 6.
                            int markX = mark * 94 / 2;
                            markX += 8;
                            drawLine(markX, top + 30, markX, top + 30 - 3);
                            drawLabel(textRenderers[0], 0, "" + mark * (historyCount - 1 >> 1), markX, top + 30 + 1, 17);
                        }
                        drawLine(5, top, 8, top);
                        drawLine(8, top, 8, top + 30);
                        if (historyCount != 1) {
                            // The step is kept in fixed point, so points do not bunch up through
                            // integer rounding. For example, 7 entries give about 15.67 px per
                            // step across 94 px.
                            int step = toFixed(94) / (historyCount - 1);
                            int lastX = -1;
                            int lastY = -1;
                            int max = -1;
                            for (int k = 0; k < historyCount; k++) {
                                if (historyBuffer[k] > max) {
                                    max = historyBuffer[k];
                                }
                            }
                            setColor(16711680);
                            // The line is clipped to the inside of the axes. The clip is reset to
                            // the full 240x320 screen after the loop.
                            graphics.setClip(9, 14 + textRenderers[0].getFontHeight(), 93, 30);
                            for (int k = 0; k < historyCount; k++) {
                                // A -1 entry ends the plotted series. Entries after it are not
                                // drawn even if historyCount is larger.
                                if (historyBuffer[k] == -1) {
                                    break;
                                }
                                int pointX = 8 + fromFixed(k * step);
                                // Values are scaled against the largest entry, so the maximum
                                // touches the top of the 30 px box and the other values sit
                                // proportionally lower.
                                int pointY = top + 30 - historyBuffer[k] * 30 / max;
                                if (lastX != -1 && lastY != -1 && pointX != -1 && pointY != -1) {
                                    drawLine(lastX, lastY, pointX, pointY);
                                }
                                lastX = pointX;
                                lastY = pointY;
                            }
                            graphics.setClip(0, 0, 240, 320);
                        }
                    } else if (state != 15) {
                        if (counter == 4) {
                            counter = 0;
                        }
                        drawResultsPanel();
                    }
                }
            }

            if (state != 12) {
                // The blinking text alternates palettes according to advanceBlink(500). Otherwise
                // the plain label is drawn at the same place.
                if (blinkOn2 && state <= 5 && session.getPhase() <= 2) {
                    int palette;
                    if (advanceBlink(500)) {
                        palette = 0;
                    } else {
                        palette = 1;
                    }
                    drawLabel(textRenderers[0], palette, getText(339), 238, 5, 10);
                } else {
                    drawLabel(textRenderers[4], 0, formatMessage(41), 238, 5, 10);
                }
            }
            // The bet panel is shown for a player still in the hand during the betting states
            // after phase 1, or for an all-in player in states 11 and 12.
            if (!actor.hasFolded() && (state >= 3 && state <= 11 && session.getPhase() > 1 && state != 4
                    || actor.isAllIn() && (state == 11 || state == 12))) {
                int panelY = 306;
                if (session.done) {
                    panelY = 318;
                }
                drawPanel(136, panelY, cursorVisible, cursorPos);
            }
        }

        switch (state) {
            case 3:
                if (!dirty2 && session.getPhase() > 2 && session.getPhase() < 6) {
                    if (!flagA) {
                        drawBanner(graphics);
                    } else if (needsRedraw2) {
                        drawBanner(graphics);
                    }
                }
                break;
            case 5:
            case 6:
                if (session.getPhase() > 2 && session.getPhase() < 6) {
                    if (needsRedraw2) {
                        drawBanner(graphics);
                    }
                    drawStars();
                }
                break;
            case 9:
                if (session.getCurrentSeat().isOpponent()) {
                    // On an opponent's turn the bar drains by 10 per call before finished is set.
                    // For example, 25 goes to 15, 5, -5, and finished is set on the following
                    // call.
                    if (barState >= 0) {
                        barState -= 10;
                    } else {
                        finished = true;
                    }
                } else {
                    finished = true;
                }
                break;
            case 12:
                if (needsRedraw2) {
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    graphics.setClip(0, 5, screenWidth(), 55);
                    backdrop.setPalette(0);
                    backdrop.drawFrame(graphics, 0, screenWidth() >> 1, -100, 0);
                    graphics.setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 6, screenWidth() >> 1, 133, 1);
                    frame.drawFrame(graphics, 7, screenWidth() >> 1, 139, 1);
                    int textWidth = screenWidth() - 40;
                    String message;
                    if ((message = session.getMessage()) != null) {
                        // Element 0 of the wrap result is read as the number of lines. Spacing is
                        // tightened only for three or more lines.
                        short[] lines = textRenderers[4].wrapText(message, textWidth);
                        int spacing = textRenderers[4].getLineSpacing();
                        // Tighten line spacing for long messages.
                        if (lines[0] > 2) {
                            textRenderers[4].setLineSpacing(spacing >> 3);
                        }
                        drawLabelEx(textRenderers[4], 0, message, screenWidth() >> 1, 29, textWidth, 15, 0, 3);
                        // The font is shared, so its normal spacing is put back right after this
                        // one message is drawn. Other text then keeps the usual gap.
                        if (lines[0] > 2) {
                            textRenderers[4].setLineSpacing(spacing);
                        }
                        session.drawMessageIcons(graphics);
                    }
                }
                break;
            case 13:
            case 14:
                if (!debugMode) {
                    Animation frame = hudIcons[18];
                    Animation font = textRenderers[0];
                    int lineHeight = font.getFontHeight();
                    int spacing = font.getLineSpacing();
                    Animation backdrop = hudSprites[7];
                    int titlePalette;
                    int framePalette;
                    int bonusPalette;
                    if (state == 14) {
                        backdrop.setPalette(3);
                        titlePalette = 5;
                        framePalette = 2;
                        bonusPalette = 11;
                    } else {
                        backdrop.setPalette(0);
                        titlePalette = 4;
                        framePalette = 1;
                        bonusPalette = 1;
                    }
                    graphics.setClip(0, 205, screenWidth(), 104);
                    backdrop.drawFrame(graphics, 0, 120, 128, 0, 0, 0);
                    graphics.setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(framePalette);
                    frame.drawFrame(graphics, 2, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 200, 0, 0, 0);
                    if (dialogTitle != null) {
                        drawLabel(textRenderers[3], titlePalette, dialogTitle, 10, 214, 36);
                    }
                    // Any dialog type other than 4 shows only the body text and leaves the switch
                    // at the break below. Only type 4 draws the three credit rows.
                    if (dialogType != 4) {
                        String body = "";
                        if (dialogBody != null) {
                            body = body + dialogBody;
                        }
                        drawLabelEx(font, 0, body, 10, 256, screenWidth() - 20, 100, 0, 6);
                        break;
                    }
                    int rowY = lineHeight + 225 + spacing;
                    String before;
                    // In game type 1 the bonus is added on top of the current credits. In other
                    // types the credits already include it. With credits 500 and bonus 100, type 1
                    // shows 500, +100, 600, and other types show 400, +100, 500.
                    if (session.gameMode == 1) {
                        before = formatAmount(getSlotValue(1));
                    } else {
                        before = formatAmount(getSlotValue(1) - bonus);
                    }
                    drawLabel(font, 0, getText(328), 10, rowY, 6);
                    drawLabel(font, 0, before, 230, rowY, 10);
                    int bonusY = rowY + (lineHeight + spacing);
                    String gain = "+" + formatAmount(bonus);
                    drawLabel(font, bonusPalette, getText(327), 10, bonusY, 6);
                    drawLabel(font, bonusPalette, gain, 230, bonusY, 10);
                    int totalY = bonusY + (lineHeight + spacing);
                    String after;
                    if (session.gameMode == 1) {
                        after = formatAmount(getSlotValue(1) + bonus);
                    } else {
                        after = formatAmount(getSlotValue(1));
                    }
                    drawLabel(font, 0, getText(329), 10, totalY, 6);
                    drawLabel(font, 0, after, 230, totalY, 10);
                }
                break;
            case 15:
                if (!dirty2) {
                    drawDialog(getText(64), getText(5), getText(6), confirmFlag);
                }
                break;
            case 18:
                setMenuSelection(1, -1);
                if (needsRedraw2) {
                    Animation font = textRenderers[0];
                    Animation smallFont = textRenderers[4];
                    Animation titleFont = textRenderers[3];
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    Animation keypad = hudIcons[17];
                    setColor(0);
                    fillRect(0, 50, screenWidth(), 185);
                    backdrop.setPalette(0);
                    backdrop.drawFrame(graphics, 0, 120, 50, 0, 0, 0);
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
                    keypad.drawFrame(graphics, 18, 120, 128, 0, 0, 0);
                    sprites[7].drawFrame(graphics, 0, 180, 120, 0, 0, 0);
                    String leftText = getText(28);
                    smallFont.drawString(graphics, leftText, 152, 115, 3);
                    String rightText = getText(26);
                    smallFont.drawString(graphics, rightText, 210, 115, 3);
                    String upText = getText(31);
                    smallFont.drawString(graphics, upText, 180, 91, 3);
                    String downText = getText(30);
                    smallFont.drawString(graphics, downText, 180, 140, 3);
                    drawLabel(titleFont, 4, getText(10), 50, 68, 36);
                    drawLabelEx(font, 1, getText(11), 8, 80, 140, screenHeight(), 0, 20);
                    drawLabelEx(font, 0, getText(12), 8, 134, 225, screenHeight(), 0, 20);
                    if (!animating && !cardsDealt) {
                        drawMenuLabelsSafe();
                    }
                    // States 18 to 20 clear the flag themselves once drawn, so the help page is
                    // painted once per redraw request instead of every call.
                    needsRedraw2 = false;
                }
                break;
            case 19:
                setMenuSelection(1, -1);
                if (needsRedraw2) {
                    Animation font = textRenderers[0];
                    Animation titleFont = textRenderers[3];
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    setColor(0);
                    fillRect(0, 50, screenWidth(), 185);
                    backdrop.setPalette(0);
                    setClip(0, 50, screenWidth(), 189);
                    backdrop.drawFrame(graphics, 0, 120, 50, 0, 0, 0);
                    setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
                    drawLabel(titleFont, 4, getText(243), 7, 65, 36);
                    drawLabelEx(font, 0, getText(244), 120, 150, 215, 130, 0, 3);
                    hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                    if (!animating && !cardsDealt) {
                        drawMenuLabelsSafe();
                    }
                    needsRedraw2 = false;
                }
                break;
            case 20:
                setMenuSelection(1, -1);
                if (needsRedraw2) {
                    Animation font = textRenderers[0];
                    Animation titleFont = textRenderers[3];
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    setColor(0);
                    fillRect(0, 50, screenWidth(), 185);
                    backdrop.setPalette(0);
                    setClip(0, 50, screenWidth(), 185);
                    backdrop.drawFrame(graphics, 0, 120, 50, 0, 0, 0);
                    setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
                    drawLabel(titleFont, 4, getText(243), 7, 65, 36);
                    drawLabelEx(font, 0, getText(245), 120, 150, 215, 130, 0, 3);
                    hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                    if (!animating && !cardsDealt) {
                        drawMenuLabelsSafe();
                    }
                    needsRedraw2 = false;
                }
                break;
            case 21:
                paintMenu(graphics);
                break;
            case 22:
                paintResult(graphics);
                break;
            default:
                break;
        }

        // Soft-key panel at the bottom of the screen.
        hudPanel:
        if ((needsRedraw2 || actionPending) && (state > 1 || counters2[0] > 1) && !animating && !cardsDealt) {
            Animation buttons = sprites[0];
            Animation keyFrame = sprites[7];
            Animation font = textRenderers[4];
            if (!dirty2 && state != 15 && state != 13 && state != 4 && state != 14 && state != 21 && state != 22
                    && state != 18 && state != 19 && state != 20) {
                if (needsRedraw2) {
                    if (!confirmed) {
                        keyFrame.drawFrame(graphics, 0, 44, 286, 0, 0, 0);
                    }
                    if (autoSave && !debugMode) {
                        textRenderers[4].drawString(graphics, labels[2], 69, 283, 3);
                    }
                }
                font.setPalette(0);
                switch (subState) {
                    case 0:
                        if (actor.getChips() > 0) {
                            boolean highlight = false;
                            // Blinking toggles the highlight on for ticks 1 to 9 and 16 to 24, and
                            // off for 10 to 14 and 25 to 29. From tick 30 on it stays on. A redraw
                            // is forced at ticks 15 and 30.
                            if (blinking) {
                                if (blinkTick < 30) {
                                    if (++blinkTick % 15 < 10) {
                                        highlight = true;
                                        if (blinkTick % 15 == 0) {
                                            needsRedraw2 = true;
                                        }
                                    } else {
                                        highlight = false;
                                    }
                                } else {
                                    highlight = true;
                                }
                            }
                            if (needsRedraw2) {
                                // The hint is not drawn on frames where the history block is
                                // active, so the two do not overlap at the top.
                                if (highlight && (historyCount <= 1 || (historyCount - 1) % 3 != 0)) {
                                    textRenderers[4].drawString(graphics, getText(14), 25, 0, 20);
                                }
                                byte[] options;
                                if ((options = actor.getOptions())[0] != 6 && isPendingFor(0)) {
                                    String upText = getText(31);
                                    font.drawString(graphics, upText, 44, 262, 3);
                                }
                                if ((options[0] == 0 || options[0] == 1) && isPendingFor(3)) {
                                    getText(26 + options[0]);
                                    font.drawString(graphics, "+$", 69, 283, 3);
                                }
                                if (options[1] != 6) {
                                    String label = getText(26 + options[1]);
                                    boolean wide = false;
                                    font.measure(label);
                                    // A label 48 px or wider is drawn from x 1 instead of being
                                    // centred on x 24.
                                    if (Animation.lastWidth() >> 1 >= 24) {
                                        wide = true;
                                    }
                                    if (options[1] == 2) {
                                        if (isPendingFor(2)) {
                                            // The amount is the smaller of the room left under the
                                            // table limit and the player's chips. For example,
                                            // limit 1000, total bet 400 and chips 300 gives 300.
                                            int room = session.getCurrentBet() - actor.getBet();
                                            int chips = actor.getChips();
                                            int amount;
                                            if (room > chips) {
                                                amount = chips;
                                            } else {
                                                amount = room;
                                            }
                                            font.measure(formatAmount(amount));
                                            if (Animation.lastWidth() >> 1 < 24) {
                                                if (wide) {
                                                    font.drawString(graphics, label, 1, 287, 36);
                                                } else {
                                                    font.drawString(graphics, label, 24, 283, 33);
                                                }
                                                font.drawString(graphics, formatAmount(amount), 24, 282, 17);
                                            } else {
                                                if (wide) {
                                                    font.drawString(graphics, label, 1, 281, 6);
                                                } else {
                                                    font.drawString(graphics, label, 24, 281, 3);
                                                }
                                                String amountText = formatAmount(amount);
                                                // Amounts of five digits or more are drawn from x 1
                                                // instead of being centred on x 26.
                                                if (amount > 9999) {
                                                    font.drawString(graphics, amountText, 1, 284, 20);
                                                } else {
                                                    font.drawString(graphics, amountText, 26, 284, 17);
                                                }
                                            }
                                        }
                                    } else if (isPendingFor(2)) {
                                        if (wide) {
                                            font.drawString(graphics, label, 1, 283, 6);
                                        } else {
                                            font.drawString(graphics, label, 24, 283, 3);
                                        }
                                    }
                                }
                                if (options[2] != 6 && isPendingFor(1)) {
                                    String downText = getText(26 + options[2]);
                                    font.drawString(graphics, downText, 44, 304, 3);
                                }
                            }
                        }
                        break hudPanel;
                    case 1:
                        if (needsRedraw2) {
                            // The limit here adds the minimum raise to the room left under the
                            // table limit. It decides whether the raise text is shown and which
                            // left arrow frame is used.
                            int limit = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                            String raiseText = getText(32);
                            String coinsLabel = getText(34);
                            getText(39);
                            getText(37);
                            String stakeText = formatAmount(actor.getWager() + actor.getBet());
                            if (session.getBetUnit() > session.getSmallStep() + session.getLargeStep()
                                    && session.getBetUnit() >= limit && isPendingFor(0)) {
                                font.drawString(graphics, raiseText, 44, 262, 3);
                            }
                            font.measure(stakeText);
                            int pad;
                            // A stake text wider than 37 px pushes the arrows outward. Left goes
                            // to x 17 and right to x 71, instead of 23 and 65.
                            if (Animation.lastWidth() > 37) {
                                pad = 8;
                            } else {
                                pad = 2;
                            }
                            int leftX = 25 - pad;
                            int rightX = pad + 63;
                            if (actor.getWager() > limit) {
                                buttons.drawFrame(graphics, 8, leftX, 287, 0);
                            } else {
                                cursorSprites[2].drawFrame(graphics, 0, leftX, 287, 0);
                            }
                            // No right arrow is drawn once the round bet equals the player's
                            // chips.
                            if (actor.getWager() != actor.getChips()) {
                                buttons.drawFrame(graphics, 7, rightX, 287, 0);
                            }
                            if (isPendingFor(4)) {
                                font.drawString(graphics, stakeText, 44, 283, 3);
                                font.measure(stakeText);
                            }
                            if (isPendingFor(1)) {
                                font.drawString(graphics, coinsLabel, 44, 304, 3);
                                font.drawString(graphics, formatAmount(coins), 60, 304, 20);
                            }
                        }
                        break hudPanel;
                    case 2:
                        drawDialog(getText(60), getText(5), getText(6), confirmFlag);
                        break hudPanel;
                    case 3:
                        break;
                    case 4: {
                        String prompt;
                        if (session.altPrompt) {
                            prompt = getText(62);
                        } else {
                            prompt = getText(61);
                        }
                        drawDialog(prompt, getText(5), getText(6), confirmFlag);
                        break;
                    }
                    default:
                        break hudPanel;
                }
                // Only subStates 3 and 4 reach this prompt. Every other subState leaves the
                // labelled block through break hudPanel.
                String prompt;
                if (actor.canCheck()) {
                    prompt = getText(59);
                } else {
                    prompt = getText(58);
                }
                drawDialog(prompt, getText(5), getText(6), confirmFlag);
            }
        }

        if (needsRedraw2) {
            if (!animating && !cardsDealt) {
                drawMenuLabelsSafe();
            }
            // In state 1 the flag stays set, so that state is redrawn on every call. Every other
            // state waits for the next request.
            if (state != 1) {
                needsRedraw2 = false;
            }
        }
    }
}

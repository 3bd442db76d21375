import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameMain {
    /**
     * Returns five preset cards for levels 198 to 207; any other level gets five nulls.
     */
    private static Card[] buildSlots(int level) {
        Card[] slots = {
                null, null, null, null, null
        };
        switch (level) {
            case 198:
                slots[0] = new Card((byte) 12, (byte) 2);
                slots[1] = new Card((byte) 11, (byte) 2);
                slots[2] = new Card((byte) 10, (byte) 2);
                slots[3] = new Card((byte) 9, (byte) 2);
                slots[4] = new Card((byte) 8, (byte) 2);
                break;
            case 199:
                slots[0] = new Card((byte) 9, (byte) 2);
                slots[1] = new Card((byte) 8, (byte) 2);
                slots[2] = new Card((byte) 7, (byte) 2);
                slots[3] = new Card((byte) 6, (byte) 2);
                slots[4] = new Card((byte) 5, (byte) 2);
                break;
            case 200:
                slots[0] = new Card((byte) 12, (byte) 2);
                slots[1] = new Card((byte) 12, (byte) 0);
                slots[2] = new Card((byte) 12, (byte) 1);
                slots[3] = new Card((byte) 12, (byte) 3);
                slots[4] = new Card((byte) 11, (byte) 2);
                break;
            case 201:
                slots[0] = new Card((byte) 12, (byte) 2);
                slots[1] = new Card((byte) 12, (byte) 0);
                slots[2] = new Card((byte) 12, (byte) 1);
                slots[3] = new Card((byte) 11, (byte) 3);
                slots[4] = new Card((byte) 11, (byte) 0);
                break;
            case 202:
                slots[0] = new Card((byte) 10, (byte) 1);
                slots[1] = new Card((byte) 8, (byte) 1);
                slots[2] = new Card((byte) 5, (byte) 1);
                slots[3] = new Card((byte) 4, (byte) 1);
                slots[4] = new Card((byte) 0, (byte) 1);
                break;
            case 203:
                slots[0] = new Card((byte) 9, (byte) 2);
                slots[1] = new Card((byte) 8, (byte) 0);
                slots[2] = new Card((byte) 7, (byte) 0);
                slots[3] = new Card((byte) 6, (byte) 1);
                slots[4] = new Card((byte) 5, (byte) 3);
                break;
            case 204:
                slots[0] = new Card((byte) 11, (byte) 2);
                slots[1] = new Card((byte) 11, (byte) 0);
                slots[2] = new Card((byte) 11, (byte) 1);
                slots[3] = new Card((byte) 5, (byte) 3);
                slots[4] = new Card((byte) 6, (byte) 3);
                break;
            case 205:
                slots[0] = new Card((byte) 11, (byte) 1);
                slots[1] = new Card((byte) 11, (byte) 2);
                slots[2] = new Card((byte) 10, (byte) 0);
                slots[3] = new Card((byte) 10, (byte) 3);
                slots[4] = new Card((byte) 8, (byte) 1);
                break;
            case 206:
                slots[0] = new Card((byte) 10, (byte) 2);
                slots[1] = new Card((byte) 10, (byte) 1);
                slots[2] = new Card((byte) 7, (byte) 0);
                slots[3] = new Card((byte) 3, (byte) 3);
                slots[4] = new Card((byte) 2, (byte) 0);
                break;
            case 207:
                slots[0] = new Card((byte) 11, (byte) 1);
                slots[1] = new Card((byte) 6, (byte) 0);
                slots[2] = new Card((byte) 4, (byte) 3);
                slots[3] = new Card((byte) 2, (byte) 3);
                slots[4] = new Card((byte) 1, (byte) 0);
                break;
        }
        return slots;
    }

    private void drawOverlay() {
        if (!session.done) {
            GameEngine self = this;
            int index = 0;
            // cellData holds three ints per cell. Word 0 packs x in the low 16 bits and y in the
            // high 16. Word 1 packs the sprite index in bits 0-7, a handler marker in bits 8-15
            // (255 means draw the sprite directly), the module in bits 16-23 and the value passed
            // to drawModule in bits 24-31.
            for (int i = 0; i < self.cellCount; i++) {
                // Bit 3 of the top byte hides the cell.
                if (((self.cellData[i * 3 + 1] >>> 24) & 0x8) != 8) {
                    if (((self.cellData[i * 3 + 1] >> 8) & 0xff) != 255) {
                        if (self.cellHandlers[index] != null) {
                            self.cellHandlers[index].draw();
                        }
                        index++;
                    } else if (itemSprites[self.cellData[i * 3 + 1] & 0xff] != null) {
                        itemSprites[self.cellData[i * 3 + 1] & 0xff]
                                .drawFrame(graphics, self.cellData[i * 3 + 1] >> 16 & 0xff, self.cellData[i * 3] & 0xffff,
                                        self.cellData[i * 3] >> 16 & 0xffff, self.cellData[i * 3 + 1] >>> 24);
                    }
                } else if (((self.cellData[i * 3 + 1] >> 8) & 0xff) != 255) {
                    // Hidden handler cells still advance index, so cellHandlers stays aligned with
                    // the handler cells in cellData.
                    index++;
                }
            }
        } else {
            Animation sprite9 = itemSprites[9];
            Animation sprite5 = itemSprites[5];
            sprite9.drawFrame(graphics, 0, screenWidth() / 2, 0, 0, 0, 0);
            sprite5.drawFrame(graphics, 0, screenWidth() / 2, screenHeight() - sprite5.getFrameHeight(0), 0, 0, 0);
        }
        if (!this.dirty2) {
            // Highlights and the session are skipped in states 18..22 and while dirty2 is set.
            // Highlights additionally need a phase of 3..6, a state other than 5 or 6, and an idle
            // session.
            if ((this.state < 18) || (this.state > 22)) {
                if ((((this.state != 6) && (this.state != 5)) && (!session.isBusy())) && (
                        (session.getPhase() >= 3) && (session.getPhase() <= 6))) {
                    session.drawHighlights(graphics);
                }
                session.draw(graphics);
            }
        }
    }

    /**
     * Checks the seven denominations of the row at start + 7.
     */
    private boolean isRowEmpty(int start) {
        int sum = 0;
        for (int k = (start + 7) - 1; k > start - 1; k--) {
            sum += bitBuffer[k + 7];
        }
        if (sum == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds {@code value} to the chip row at {@code start + 7}, taking from each of
     * the seven denominations in {@link ChipValues#chipValues} (largest first) no
     * more chips than the row at {@code start} holds. Any remainder is added via
     * {@link #applyValue}.
     *
     * @param start row offset
     * @param value the amount to add; {@code 0} clears the row instead.
     */
    public final void setValueAt(int start, int value) {
        // Zero clears the target row at start + 7, not the row at start.
        if (value == 0) {
            int base = start;
            GameEngine self = this;
            for (int k = (base + 7) - 1; k > base - 1; k--) {
                self.bitBuffer[k + 7] = 0;
            }
            return;
        }
        // Rows lie 7 bytes apart. The row at start supplies the limits and the row at start + 7
        // receives the chips.
        for (int k = (start + 7) - 1; k > start - 1; k--) {
            int idx = k + 7;
            int share = value / ChipValues.chipValues[k - start];
            if (bitBuffer[k] < share) {
                // This sets share to bitBuffer[k], so a denomination never takes more chips than
                // the row at start holds. For example, if value allows 5 chips but that row holds
                // 3, then 3 are added and the rest is left for smaller denominations.
                share -= (share - bitBuffer[k]);
            }
            bitBuffer[idx] = (byte) (bitBuffer[idx] + share);
            value -= share * ChipValues.chipValues[k - start];
        }
        // The remainder goes through add mode, which caps each slot at 8 and may fall back to
        // rebuilding the row from actor's chips.
        if (value > 0) {
            applyValue(start + 7, value, 1);
        }
    }

    /**
     * Splits {@code value} over the seven denominations in
     * {@link ChipValues#chipValues} (largest first, at most 8 chips each) at offsets
     * {@code start..start+6} and applies them under the chosen {@code mode}. When
     * adding or subtracting cannot place the whole amount, the row is rebuilt in
     * replace mode from the chips of {@link #activeSeat} (row 14) or {@link #actor}.
     *
     * @param start row offset (e.g. {@code 0} or {@code 14})
     * @param value desired amount
     * @param mode  0 = replace, 1 = add, 2 = subtract
     */
    private void applyValue(int start, int value, int mode) {
        // A pass that cannot place the whole amount in add or subtract mode switches to replace
        // mode and rebuilds the row from the owner's chips. A second shortfall, now in replace
        // mode, returns, so there are at most two passes. A zero or negative value leaves the row
        // untouched, even in replace mode.
        while (value > 0) {
            for (int j = 6; j > -1; j--) {
                int slot = start + j;
                int amount = value / ChipValues.chipValues[j];
                if (amount > 8) {
                    amount = 8;
                }
                if (mode == 0) {
                    bitBuffer[slot] = (byte) amount;
                }
                if (mode == 1) {
                    bitBuffer[slot] = (byte) (bitBuffer[slot] + amount);
                    if (bitBuffer[slot] > 8) {
                        // Only the chips that fit under the cap of 8 count against value, so the
                        // overflow stays in value as a remainder.
                        amount -= bitBuffer[slot] - 8;
                        bitBuffer[slot] = 8;
                    }
                }
                if (mode == 2) {
                    bitBuffer[slot] = (byte) (bitBuffer[slot] - amount);
                    if (bitBuffer[slot] < 0) {
                        // The slot is negative here, so amount shrinks to the chips that were
                        // actually there before the slot is floored at 0.
                        amount += bitBuffer[slot];
                        bitBuffer[slot] = 0;
                    }
                }
                value -= amount * ChipValues.chipValues[j];
            }
            if (value > 0) {
                if (mode != 0) {
                    mode = 0;
                    // Row 14 belongs to activeSeat. Every other start, including the start + 7
                    // rows that setValueAt passes, is rebuilt from actor.
                    if (start == 14) {
                        value = activeSeat.getChips();
                    } else {
                        value = this.actor.getChips();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Adds chips to row 0 for a positive {@code amount2}, removes them for a negative one.
     *
     * @param amount2 chip delta.
     */
    public final void adjustCounter(int amount2) {
        // A delta of zero changes nothing.
        if (amount2 > 0) {
            applyValue(0, amount2, 1);
        }
        if (amount2 < 0) {
            applyValue(0, -amount2, 2);
        }
    }

    /**
     * Replaces the chips of row 0 with {@code count}.
     */
    public final void setCounter(int count) {
        // A count of 0 or below leaves the row as it is, because applyValue acts only on a
        // positive value.
        applyValue(0, count, 0);
    }

    /**
     * Adds chips to row 14 for a positive {@code amount2}, removes them for a negative one.
     */
    public final void adjustSecondary(int amount2) {
        if (amount2 > 0) {
            applyValue(14, amount2, 1);
        }
        if (amount2 < 0) {
            applyValue(14, -amount2, 2);
        }
    }

    /**
     * Replaces the chips of row 14 with {@code amount2}.
     */
    public final void setSecondary(int amount2) {
        applyValue(14, amount2, 0);
    }

    /**
     * Draws the chip piles of one row, one pile per non-empty denomination, in at
     * most two lines of four. The random generator is reseeded from
     * {@link #startTime} while drawing and from the clock afterwards.
     *
     * @param start row offset into {@link #bitBuffer}
     * @param x     x of the chip piles
     * @param y     y of the bottom of the first pile; later piles step by 3 px
     */
    private void drawDigits(int start, int x, int y) {
        x += 5;
        int count = 0;
        for (int k = 0; k < 7; k++) {
            if (bitBuffer[start + k] > 0) {
                count++;
            }
        }
        // More than four non-empty denominations wrap to a second line. Raising the group by 8 px
        // keeps both lines around y.
        if (count > 4) {
            count = 4;
            y -= 8;
        }
        int half = count / 2;
        // This centres the piles on x. With 3 piles, half is 1, so the first pile starts 13 px
        // left of and 3 px above the shifted x, y.
        int x0 = x - (half * 13);
        int y0 = y - (half * 3);
        int x2 = x0;
        int y2 = y0;
        int stepCount = 0;
        int yy = y0;
        long time = this.startTime;
        for (int k = 0; k < 7; k++) {
            GameMain.setRandomSeed(time);
            // Each denomination reseeds from a chain that starts at startTime, so for a given
            // startTime the piles come out the same on every frame.
            GameMain.setRandomSeed(time = GameMain.randomInt(0, GameMain.randomBound((int) time)));
            if (bitBuffer[start + k] > 0) {
                for (int n = 0; n < bitBuffer[start + k]; n++) {
                    // The result is unused; the call only advances the generator once per chip,
                    // keeping the chain in step.
                    GameMain.randomInt(0, 100);
                    sprites[6].setPalette(k);
                    sprites[6].drawFrame(graphics, 0, x2, yy, 0, 0, 0);
                    // Each chip in a pile sits 2 px above the previous one.
                    yy -= 2;
                }
                stepCount++;
                if (stepCount == 4) {
                    x2 = x0 - 2;
                    y2 = y0 + 8;
                } else {
                    x2 += 13;
                    y2 += 3;
                }
                yy = y2;
            }
        }
        // Reseeding from the clock keeps later random calls from repeating the fixed drawing
        // sequence.
        GameMain.setRandomSeed(System.currentTimeMillis());
    }

    /**
     * Draws the table cards revealed so far and reveals the next one once
     * {@link #bonusTimer} reaches its position; sets {@link #finished} when no
     * card is left to reveal.
     */
    private void drawStars() {
        if (this.dirty2) {
            return;
        }
        Card[] slots = session.getTableCards();
        // This centres the row on x = 120; five cards start at 120 - 2 * 29 = 62.
        int x = 120 - ((slots.length >> 1) * 29);
        int y = session.done ? 232 : 148;
        for (int i = 0; i < this.difficulty; i++) {
            GameEngine2.drawCard(graphics, slots[i], 0, x, y);
            x += 29;
        }
        int flag = 0;
        for (int i2 = 0; i2 < 9; i2++) {
            if ((session.isSeatActive(i2) && (session.seats[i2].status == 5))) {
                flag = 1;
            }
        }
        if (this.difficulty < slots.length && slots[this.difficulty] != null) {
            // bonusTimer counts up to the x of the next card. It grows by 8 instead of 15 per
            // frame when any active seat has status 5, which slows the reveal.
            if (this.bonusTimer < x) {
                sprites[4].drawFrame(graphics, 3, x, y, 0, 0, 0);
                if (flag != 0) {
                    this.bonusTimer += 8;
                    return;
                } else {
                    this.bonusTimer += 15;
                    return;
                }
            } else {
                GameEngine2.drawCard(graphics, slots[this.difficulty], 0, x, y);
                this.bonusTimer = 0;
                this.difficulty++;
                SoundPlayer.enqueue(0, 22, 1, paused2 ? 100 : 0, 0);
                return;
            }
        }
        // Reached once every slot is shown or the next slot is null.
        this.finished = true;
    }

    private void drawPanel(int x, int y, boolean selected, int count) {
        Animation font = textRenderers[4];
        // An actor that has not folded while the session is locked gets no panel.
        if ((!this.actor.hasFolded()) && (!session.locked)) {
            Card[] slots = this.actor.getCards();
            if (!selected) {
                if ((this.subState == 2) || (this.subState == 3)) {
                    blinkOn = false;
                } else if (this.subState == 4) {
                    blinkOn = false;
                } else {
                    // idleTimer stops growing just past 3000 ms, and from then on the hint blinks.
                    if (idleTimer <= 3000) {
                        idleTimer += GameMain.frameTime;
                    }
                    if (idleTimer >= 3000) {
                        advanceBlink(1000);
                    }
                }
                sprites[3].drawFrame(graphics, 0, 136, y, 0, 0, 0);
                if (((((hintIndex == -1) && (idleTimer >= 3000)) && (
                        blinkOn)) && (
                        !actionLocked)) && (
                        (this.state != 1) && (!dirty2))) {
                    if ((!confirmed2) && (
                            (!GameEngine2.hintSuppressed))) {
                        int savedSpacing = font.getLineSpacing();
                        // The spacing is cut to one eighth for this text only and restored right
                        // after, because textRenderers[4] is shared.
                        font.setLineSpacing(savedSpacing >> 3);
                        String text = GameMain.getText(13);
                        boolean savedDirty = session.done;
                        drawLabelEx(font, 0, text, 136, 290, 85, 65, 0, 3);
                        font.setLineSpacing(savedSpacing);
                    }
                }
            } else {
                if (idleTimer > 0) {
                    idleTimer = 0;
                }
                sprites[3].drawFrame(graphics, count > 0 ? 1 : 0, 136, y, 0, 0, 0);
                if (count > 0) {
                    for (int i = 0; i < 2; i++) {
                        // The frame is 2 + suit * 4 + (count - 1); suit 2 with count 3 gives frame
                        // 12. The variant is rank - 1.
                        int frame = 2 + (slots[i].getSuit() * 4) + (count - 1);
                        sprites[3].setVariant(slots[i].getRank() - 1);
                        sprites[3].drawFrame(graphics, frame, 136 - ((1 - i) * 15), y, 0, 0, 0);
                    }
                }
            }
        } else if (this.actor.hasFolded()) {
            Card[] slots = this.actor.getCards();
            int savedFrame = sprites[3].getPalette();
            // Folded hands draw in palette 1, and the previous palette is restored at the end.
            sprites[3].setPalette(1);
            if (!selected) {
                if ((this.subState == 2) || (this.subState == 3)) {
                    blinkOn = false;
                } else if (this.subState == 4) {
                    blinkOn = false;
                } else {
                    if (idleTimer <= 3000) {
                        idleTimer += GameMain.frameTime;
                    }
                    if (idleTimer >= 3000) {
                        advanceBlink(1000);
                    }
                }
                sprites[3].drawFrame(graphics, 0, 136, y, 0, 0, 0);
                if (((((hintIndex == -1) && (idleTimer >= 3000)) && (
                        blinkOn)) && (
                        !actionLocked)) && (
                        (this.state != 1) && (!dirty2))) {
                    if ((!confirmed2) && (
                            (!GameEngine2.hintSuppressed))) {
                        int savedSpacing = font.getLineSpacing();
                        font.setLineSpacing(savedSpacing >> 3);
                        String text = GameMain.getText(13);
                        boolean savedDirty = session.done;
                        drawLabelEx(font, 0, text, 136, 290, 85, 65, 0, 3);
                        font.setLineSpacing(savedSpacing);
                    }
                }
            } else {
                if (idleTimer > 0) {
                    idleTimer = 0;
                }
                sprites[3].drawFrame(graphics, count > 0 ? 1 : 0, 136, y, 0, 0, 0);
                if (count > 0) {
                    for (int i = 0; i < 2; i++) {
                        int frame = 2 + (slots[i].getSuit() * 4) + (count - 1);
                        sprites[3].setVariant(slots[i].getRank() - 1);
                        sprites[3].drawFrame(graphics, frame, 136 - ((1 - i) * 15), y, 0, 0, 0);
                    }
                }
            }
            sprites[3].setPalette(savedFrame);
        }
    }

    public final void showMessage(String text, boolean urgent) {
        // An urgent message waits in pendingMessage, replacing any earlier one, until the current
        // message is dismissed.
        if (urgent) {
            hasPendingMsg = true;
            pendingMessage = text;
        } else if ((message != null) && (
                (!message.equals("\n")) && (message.length() >= 1))) {
            message = new StringBuffer().append(message).append("\n").append(text)
                    .toString();
        } else {
            message = text;
        }
        // debugMode marks a message as on screen; updateMessage clears it.
        debugMode = true;
        messageTimer = 0;
        this.needsRedraw2 = true;
    }

    private void updateMessage() {
        messageTimer += GameMain.frameTime;
        // The message stays for 2500 ms unless key 5 or 11 is positive, or key 19 is negative in
        // states 0, 17, 21 or 22, or key 18 or 5 is negative in state -1 with cardCount 4.
        if (((((messageTimer < 2500) && (
                message != null)) && (
                GameMain.keyStates[5] <= 0)) && (
                GameMain.keyStates[11] <= 0)) && ((GameMain.keyStates[19] >= 0) || ((((this.state != 0) && (
                this.state != 21)) && (this.state != 22)) && (this.state != 17)))
                && ((GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0)
                        || (this.state != -1) || (this.cardCount != 4))) {
            // While the message stays, negative values of key 18 or 5 are dropped.
            if ((GameMain.keyStates[18] < 0) || (GameMain.keyStates[5] < 0)) {
                GameMain.clearKeys();
            }
            return;
        }
        this.needsRedraw2 = true;
        GameMain.clearKeys();
        if (hasPendingMsg) {
            // message is nulled first, so the pending text replaces it instead of being appended.
            message = null;
            showMessage(pendingMessage, false);
            hasPendingMsg = false;
            pendingMessage = null;
            return;
        }
        debugMode = false;
        message = null;
    }

    private void drawMessage() {
        if (GameMain.gameState != 16) {
            GameMain.setColor(0);
            GameMain.fillRect(0, 130, screenWidth(), 100);
            GameMain.setColor(16777215);
            GameMain.drawRect(0, 130, screenWidth() - 1, 99);
        }
        if (message != null && !this.dirty2) {
            Animation icon = hudIcons[18];
            int savedSpacing = textRenderers[4].getLineSpacing();
            textRenderers[4].setLineSpacing(savedSpacing >> 3);
            short[] sizes;
            // The box height is (first wrapText entry + 1) lines of fontHeight + lineSpacing,
            // measured with the reduced spacing. The box is centred on y = 148.
            int height = ((sizes = textRenderers[4].wrapText(message, 180))[0] + 1) * (textRenderers[4].getFontHeight() + textRenderers[4].getLineSpacing());
            int y = 148 - (height >> 1);
            GameMain.setColor(0);
            GameMain.fillRect(0, y, screenWidth(), height);
            GameMain.setColor(16777215);
            GameMain.drawRect(0, y, screenWidth() - 1, height - 1);
            icon.setPalette(1);
            icon.drawFrame(graphics, 6, screenWidth() >> 1, y + 128, 1);
            icon.drawFrame(graphics, 7, screenWidth() >> 1, y + height + 77, 1);
            drawLabelEx(textRenderers[4], 0, message, screenWidth() >> 1, 143, 180, screenHeight(), 0, 3);
            textRenderers[4].setLineSpacing(savedSpacing);
        }
    }

    private void setMenuState(int type) {
        dialogType = type;
        dialogTitle = null;
        dialogBody = null;
        // Type 4 sets only the title. Types 3 and above 4 leave both strings null.
        switch (dialogType) {
            case 0:
                dialogTitle = GameMain.getText(330);
                dialogBody = GameMain.getText(334);
                return;
            case 1:
                dialogTitle = GameMain.getText(331);
                if (this.counters4[4] == 1) {
                    dialogBody = formatMessage(323);
                    return;
                } else if (this.counters4[4] == 2) {
                    dialogBody = formatMessage(324);
                    return;
                } else {
                    dialogBody = formatMessage(325);
                    return;
                }
            case 2:
                dialogTitle = GameMain.getText(331);
                if (this.counters4[4] != 0) {
                    dialogBody = GameMain.getText(332);
                    return;
                } else {
                    dialogBody = GameMain.getText(333);
                    return;
                }
            case 4:
                dialogTitle = GameMain.getText(335);
                return;
            default:
                return;
        }
    }

    private void drawDialog(String s1, String s2, String s3, boolean b) {
        String text = new StringBuffer().append(s1).append("\n ").toString();
        // The dialog draws only while actionPending is set, and clears it at the end, so each
        // request draws once.
        if (this.actionPending) {
            Animation font = textRenderers[2];
            Animation icon = hudIcons[18];
            int lineHeight = font.getFontHeight();
            int spacing = font.getLineSpacing();
            lineSpacing = font.wrapText(text, screenWidth() - 16);
            // The height is the wrapped lines plus three extra line heights and 7 px.
            int height = (lineSpacing[0] + 3) * (lineHeight + spacing) + 7;
            // Subtraction binds before >>, so this is (screenHeight - height) / 2.
            int y = screenHeight() - height >> 1;
            // The clip limits the background repaint below to the dialog box; it is reset after
            // drawing.
            setClip(0, y, screenWidth(), height);
            if (GameMain.gameState == 9) {
                drawBackground();
            } else if (GameMain.gameState == 5) {
                GameMain.setColor(0);
                GameMain.fillRect(0, 0, screenWidth(), screenHeight());
            } else if (GameMain.gameState == 28 && ((this.cardCount == 94) || (this.cardCount == 95) || (this.cardCount == 96))) {
                if ((GameMain.gameState == 28 && ((this.cardCount == 94) || (this.cardCount == 95) || (this.cardCount == 96)))) {
                    paintScene(graphics);
                }
            } else {
                drawOverlay();
            }
            GameMain.setColor(0);
            GameMain.fillRect(0, y, screenWidth(), height);
            icon.setPalette(1);
            icon.drawFrame(graphics, 6, screenWidth() >> 1, y + 128, 1);
            icon.drawFrame(graphics, 7, screenWidth() >> 1, y + height + 77, 1);
            int textY;
            int lineY = textY = y + (lineHeight + spacing >> 1);
            int optionY = textY + ((lineHeight + spacing) * lineSpacing[0] + (spacing << 1));
            // When b is set, the cursor sits by s2 and s2 uses palette 1 while s3 uses 0;
            // otherwise it is the other way round.
            if (b) {
                font.measure(s2);
                drawSelector(optionY);
            } else {
                font.measure(s3);
                drawSelector(optionY + (lineHeight + spacing));
            }
            // 17 equals Graphics.HCENTER | Graphics.TOP.
            drawLabelEx(textRenderers[2], 0, text, screenWidth() >> 1, lineY, screenWidth() - 16, (lineHeight + spacing) * 3, 0, 17);
            font.setPalette(!b ? 0 : 1);
            font.drawString(graphics, s2, screenWidth() >> 1, optionY, 17);
            font.setPalette(b ? 0 : 1);
            font.drawString(graphics, s3, screenWidth() >> 1, optionY + (lineHeight + spacing), 17);
            this.actionPending = false;
            GameMain.setClip(0, 0, screenWidth(), screenHeight());
            font.setPalette(0);
        }
    }

    private void showDialog(String s1, String s2, String s3, boolean b) {
        drawDialog(s1, s2, s3, b);
    }

    /**
     * Draws a wedge of lines that change by 2 px per step. Types 0 and 1 use vertical lines and
     * types 2 and 3 horizontal ones. Types 0 and 2 grow from 1 to size about a fixed centre, while
     * 1 and 3 shrink from size. For size 5, type 0 draws spans of 1, 3 and 5 at x, x + 1 and x +
     * 2. Other types only set the colour.
     */
    private static void drawWipe(int type, int x, int y, int size, int color) {
        if (size < 1) {
            return;
        }
        GameMain.setColor(color);
        switch (type) {
            case 0:
                int step = 1;
                int mid = y + (size >> 1);
                while (step <= size) {
                    GameMain.drawLine(x, mid, x, mid + step);
                    step += 2;
                    mid--;
                    x++;
                }
                break;
            case 1:
                int step2 = size;
                while (step2 > 0) {
                    GameMain.drawLine(x, y, x, y + step2);
                    step2 -= 2;
                    y++;
                    x++;
                }
                break;
            case 2:
                int step3 = 1;
                int mid2 = x + (size >> 1);
                while (step3 <= size) {
                    GameMain.drawLine(mid2, y, mid2 + step3, y);
                    step3 += 2;
                    mid2--;
                    y++;
                }
                break;
            case 3:
                int step4 = size;
                while (step4 > 0) {
                    GameMain.drawLine(x, y, x + step4, y);
                    step4 -= 2;
                    y++;
                    x++;
                }
                break;
        }
    }

    public final void selectOption(int option) {
        if (this.effectB == null) {
            return;
        }
        this.effectB.setSequence(-1, -1);
        this.effectB.setSequence(option, 1);
        this.holdTimer = 0;
    }

    public final void clearOption(int option) {
        if (this.effectB == null) {
            return;
        }
        this.effectB.setSequence(-1, -1);
        this.effectB.setSequence(0, -1);
        this.holdTimer = 0;
    }

    private boolean isAnimating() {
        // This is also true while holdTimer is 0, right after selectOption or clearOption resets
        // it.
        if (this.effectB != null && (this.effectB.getSequence() != 0 || this.holdTimer == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the effect animation to ({@code x}, {@code y}), advances it once every
     * {@code getFrameDelay() * 80} ms of accumulated {@code delta}, draws it during
     * states 3..11 and resets it through {@link #clearOption} once it is done.
     */
    public final void updateAnimation(int x, int y, int delta) {
        if (this.effectB == null) {
            return;
        }
        this.effectB.setOrigin(x, y);
        if (isAnimating()) {
            this.holdTimer += delta;
            // With a frame delay of 3, the animation advances every 240 ms of accumulated delta.
            if (this.holdTimer >= this.effectB.getFrameDelay() * 80) {
                this.holdTimer = 0;
                this.effectB.advance(1);
            }
        }
        // activeSeat must be set whenever state is 3..11 and phase exceeds 1. A folded seat's
        // effect shows only while instance is animating.
        if (this.state >= 3 && this.state <= 11 && session.getPhase() > 1 && (!this.activeSeat.hasFolded() || (this.activeSeat.hasFolded() && instance.isAnimating()))) {
            this.effectB.draw();
        }
        if (this.effectB.isDone()) {
            clearOption(0);
        }
    }

    public final void attach(Object a1, Object a2) {
        setup(a1, a2);
        instance = this;
        midlet = (GloftMHM2) a1;
        adBanner = new UiScreen(this, midlet, 240, 320);
        cursorSprites = new Animation[5];
        sprites = new Animation[15];
        itemSprites = new Animation[12];
        hudSprites = new Animation[8];
        iconSprites = new Animation[29];
        iconSprites2 = new Animation[29];
        cursorSprites2 = new Animation[7];
        textRenderers = new Animation[8];
        labels = new String[20];
        counters4 = new int[17];
        counters2 = new int[15];
        this.cursorSpeed = 0;
        this.animating = false;
        this.cardsDealt = false;
        this.difficulty3 = (byte) 9;
        paused2 = false;
        firstFrame = true;
        this.needsRedraw2 = true;
        this.actionPending = true;
        this.counters = new int[54];
        // Three ints per cell give room for 20 cells.
        this.cellData = new int[60];
        Animation.wrapBuffer = new short[400];
        this.shuffleOrder = new int[5];
        this.armorSlots = new int[5];
        this.armorTypes = new int[5];
        sharedValues = new int[5];
        this.colX = new int[5];
        this.colY = new int[5];
        this.bonusA = new int[5];
        this.bonusB = new int[5];
        GameMain.resetKeyMap();
        GameMain.mapKey(true, -1, 1);
        GameMain.mapKey(true, -2, 2);
        GameMain.mapKey(true, -3, 3);
        GameMain.mapKey(true, -4, 4);
        GameMain.mapKey(true, -5, 5);
        GameMain.mapKey(false, -6, 18);
        GameMain.mapKey(false, -7, 19);
        // Canvas key codes 48..57 ('0'..'9') map to 6..15, 42 ('*') to 16 and 35 ('#') to 17.
        for (int i = 0; i < 10; i++) {
            GameMain.mapKey(false, i + 48, i + 6);
        }
        GameMain.mapKey(false, 42, 16);
        GameMain.mapKey(false, 35, 17);
        drawColorHigh = -1;
        drawColorLow = -1;
        mode2 = -1;
        this.loadedFlag = false;
        this.pendingSwap = false;
        // getAppProperty returns null when the property is absent.
        messageText = ((MIDlet) midlet).getAppProperty("Vodafone-Url");
    }

    public static GameEngine getInstance() {
        return instance;
    }

    public final void onHidden() {
        super.onHidden();
        // The banner is paused and resumed only at the end of a level.
        if (isEndOfLevel()) {
            adBanner.setPaused(true);
        }
    }

    public final void onShown() {
        if (isEndOfLevel()) {
            adBanner.setPaused(false);
        }
    }

}

public final class GameEngine
extends GameMain {

    // Draws the results chart: two curves over up to five entries with a 0..10 scale.
    private void drawResults() {
        int top = GameMain.screenHeight() / 3;
        // When nothing has changed, only the prompt is repainted and the chart is left as it was.
        if (!this.needsRedraw2) {
            if (this.grid[this.gridSize][2] <= 1) {
                this.drawPrompt();
            }
            return;
        }
        // There are six columns: data points sit at columns 1 to 5 and grid lines at 2 to 5. The
        // chart spans half the screen height in ten rows.
        int colWidth = GameMain.screenWidth() / 6;
        int chartHeight = GameMain.screenHeight() >> 1;
        int rowHeight = chartHeight / 10;
        this.drawOverlay2();
        GameMain.setColor(0);
        GameMain.fillRect(0, 0, GameMain.screenWidth(), 150);
        this.drawMenuLabels();
        if (this.grid[this.gridSize][2] <= 1) {
            this.drawPrompt();
            this.needsRedraw2 = false;
            return;
        }
        this.showTitle();
        String string = GameMain.getText(342);
        drawLabel(textRenderers[0], 4, string, 120, 58, 3);
        String string2 = GameMain.getText(341);
        drawLabel(textRenderers[0], 9, string2, 120, 73, 3);
        GameMain.setColor(3355443);
        for (int col = 1; col < 5; ++col) {
            GameMain.drawLine(colWidth + col * colWidth, top + chartHeight + 8, colWidth + col * colWidth, top + 8);
        }
        int prevX = -1;
        int prevY = -1;
        GameMain.setColor(65280);
        // getFlagBits returns -1 after the last entry, so a curve has at most five points and may
        // be cut short.
        for (int col = 0; col < 5 && this.getFlagBits(col, true) != -1; ++col) {
            int x = colWidth + col * colWidth;
            // chartHeight / 100 is truncated before multiplying. For example, a height of 320
            // gives chartHeight 160, so one pixel per point, and a value of 50 plots 50 pixels
            // above the baseline.
            int y = top + chartHeight - chartHeight / 100 * this.getFlagBits(col, true);
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                GameMain.drawLine(prevX, prevY + 8, x, y + 8);
            }
            prevX = x;
            prevY = y;
        }
        int prevX2 = -1;
        int prevY2 = -1;
        GameMain.setColor(16711680);
        for (int col = 0; col < 5 && this.getFlagBits(col, false) != -1; ++col) {
            int x = colWidth + col * colWidth;
            // The extra -1 lifts the second curve one pixel, so where both curves share a value it
            // stays visible beside the first.
            int y = top + chartHeight - chartHeight / 100 * this.getFlagBits(col, false) - 1;
            if (prevX2 != -1 && prevY2 != -1 && x != -1 && y != -1) {
                GameMain.drawLine(prevX2, prevY2 + 8, x, y + 8);
            }
            prevX2 = x;
            prevY2 = y;
        }
        GameMain.setColor(0xFFFFFF);
        // Row 0 is the top of the scale and is labelled 10; row 10 is the baseline and is labelled
        // 0.
        for (int row = 0; row <= 10; ++row) {
            GameMain.drawLine(colWidth, top + row * rowHeight + 8, colWidth - (colWidth >> 3), top + row * rowHeight + 8);
            drawLabel(textRenderers[0], 0, new StringBuffer().append("").append(10 - row).toString(), colWidth - (colWidth >> 2), top + row * rowHeight + 8, 10);
        }
        drawLabel(textRenderers[0], 0, GameMain.getText(263), GameMain.screenWidth() - colWidth, top + chartHeight + rowHeight + 8, 3);
        GameMain.drawLine(colWidth, top + chartHeight + 8, GameMain.screenWidth() - colWidth, top + chartHeight + 8);
        GameMain.drawLine(colWidth, top + chartHeight + 8, colWidth, top + 8);
        String string4 = GameMain.getText(337);
        drawLabel(textRenderers[0], 4, string4, 20, 98, 3);
        String separator = " / ";
        drawLabel(textRenderers[0], 0, separator, 30, 98, 3);
        String string5 = GameMain.getText(340);
        drawLabel(textRenderers[0], 9, string5, 40, 98, 3);
        String string6 = GameMain.getText(339);
        drawLabel(textRenderers[0], 4, string6, 20, 288, 3);
        drawLabel(textRenderers[0], 0, separator, 30, 288, 3);
        String string7 = GameMain.getText(338);
        drawLabel(textRenderers[0], 9, string7, 40, 288, 3);
        // Clearing the flag means the chart is drawn once for each time it is marked dirty.
        this.needsRedraw2 = false;
    }

    private void beginTurn() {
        counter = 0;
        this.counter0 = 0;
        this.cursorSpeed = 3;
        // The turn counter starts at 3, or at 4 for card 47.
        if (this.cardCount == 47) {
            this.cursorSpeed = 4;
        }
        if (session != null && session.status == 1) {
            this.writeSaveData(true);
            // Keys 3 to 10 and 21 to 22 lock input outside mode 1, but only keys 3 to 10 are
            // remembered in lastKey2.
            if (session.gameMode != 1 && (this.state >= 3 && this.state <= 10 || this.state == 22 || this.state == 21)) {
                blockCommands = true;
                if (!(this.state == 22 || this.state == 21)) {
                    lastKey2 = this.state;
                }
            }
        }
        this.actionCounter = 0;
        this.needsRedraw2 = true;
        // actionLocked is cleared only while input is not locked.
        if (!blockCommands && actionLocked) {
            actionLocked = false;
        }
        if (confirmed2) {
            confirmed2 = false;
        }
        this.setPhase(8);
    }

    // Moves the menu selection up or down, skipping entries that cannot be selected.
    private void navigateMenu() {
        int state;
        int found = 0;
        int item = 0;
        // The recursive calls below keep moving until they land on an entry they do not skip, so
        // give up early unless at least one entry has state 0 or 2.
        while (found == 0 && item < this.itemCount2) {
            state = spriteTable[this.actionQueue[this.stackTop]][item + 6];
            if (((state = spriteTable[state][3]) == 0 || state == 2)) {
                found = 1;
            }
            ++item;
        }
        if (found == 0) {
            return;
        }
        // Modes 1 and 8 move up and wrap to the last item; modes 2 and 14 move down and wrap to
        // the first.
        if (mode2 == 1 || mode2 == 8) {
            if (this.focusIndex > 0) {
                --this.focusIndex;
                if (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][1] == -2 && spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][0] == 5) {
                    --this.focusIndex;
                }
                // Moving up past a state-3 entry may go below zero, so wrap to the last item.
                if (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 3) {
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = this.itemCount2 - 1;
                    }
                }
            } else {
                this.focusIndex = this.itemCount2 - 1;
            }
            this.needsRedraw2 = true;
            // Cards 36 and 38 do not skip entries, so the cursor may rest on any item.
            if (this.cardCount == 36 || this.cardCount == 38) {
                return;
            }
            // Entries with column 1 equal to -1, column 0 equal to 5, or state 1, 4, 5, 6, 10, 13
            // or 14 cannot hold the cursor, so take another step in the same direction.
            if (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][1] == -1 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 4 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 10 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 5 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 6 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 13 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 1 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 14 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][0] == 5) {
                this.navigateMenu();
            }
        }
        if (mode2 == 2 || mode2 == 14) {
            if (this.focusIndex < this.itemCount2 - 1) {
                ++this.focusIndex;
                if (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][1] == -2 && spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][0] == 5) {
                    ++this.focusIndex;
                }
                if (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 3) {
                    ++this.focusIndex;
                }
            } else {
                this.focusIndex = 0;
            }
            this.needsRedraw2 = true;
            if (this.cardCount == 36 || this.cardCount == 38) {
                return;
            }
            if (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][1] == -1 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 4 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 10 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 5 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 6 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 13 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 1 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 14 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][0] == 5) {
                this.navigateMenu();
            }
        }
        if (this.needsRedraw2) {
            if (this.cardCount == 36) return;
            // A state-9 entry sets the selection to 1 once textBuffer holds more than two
            // characters, and to -1 otherwise.
            if (this.focusIndex < this.itemCount2 && spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 9) {
                if (this.textBuffer.length() > 2) {
                    setMenuSelection(1, spriteTable[this.actionQueue[this.stackTop]][5]);
                    return;
                }
                setMenuSelection(-1, spriteTable[this.actionQueue[this.stackTop]][5]);
                return;
            }
            if (!debugMode) {
                // Other entries take the selection from columns 4 and 5 of the current menu row,
                // but not in debug mode.
                setMenuSelection(spriteTable[this.actionQueue[this.stackTop]][4], spriteTable[this.actionQueue[this.stackTop]][5]);
                return;
            }
        }
    }

    private String describeEntry(int entryIndex) {
        String string;
        switch (spriteTable[entryIndex][0]) {
            
            case 14:
            case 15:
            case 16: {
                // Codes 14 to 16 map to name slots 0 to 2. A null or empty name shows the default
                // string.
                int slot = spriteTable[entryIndex][0] - 14;
                String name = this.labels2[slot];
                if (name != null && name.length() != 0) {
                    return name;
                }
                return GameMain.getText(81);
            }
            case 20:
            case 21: 
            case 22: {
                // Codes 20 to 22 read the same slots 0 to 2 but use a different default string.
                int slot = spriteTable[entryIndex][0] - 20;
                String name = this.labels2[slot];
                if (name != null) {
                    if (name.length() != 0) return name;
                }
                return GameMain.getText(83);
            }
            
           
            case 17: {
                string = GameMain.getText(104);
                // Resetting state to 0 makes entry 148 selectable in navigateMenu once its text has
                // been built.
                spriteTable[148][3] = 0;
                return string;
            }
            case 30: {
                return formatAmount(this.getSlotValue(1));
            }
            case 31: {
                return formatAmount(this.getSlotValue(3));
            }
            case 32: {
                return formatAmount(this.getSlotValue(4));
            }
            case 62: {
                if (this.cardCount == 59) return GameMain.getText(86);
                string = GameMain.getText(401);
                // The subtraction is done before the shift. For example, cardCount 55 gives (55 -
                // 51) >> 1 = 2.
                if (this.isBitSet(this.cardCount - 51 >> 1, pageIndex)) {
                    // State 0 lets navigateMenu stop on entry 105; state 14 makes it skip that
                    // entry.
                    spriteTable[105][3] = 0;
                    return string;
                }
                spriteTable[105][3] = 14;
                return string;
            }
            case 63: {
                return GameMain.getText(400);
            }
            case 60: {
                int baseId;
                if (this.cardCount == 59) {
                    baseId = 390;
                } else {
                    // Each card pair owns three strings chosen by pageIndex. For example,
                    // cardCount 53 with pageIndex 2 gives 380 + 1 * 3 + 2 = 385.
                    baseId = 380 + (this.cardCount - 51 >> 1) * 3;
                }
                return GameMain.getText(baseId + pageIndex);
            }
            case 61: {
                int baseId;
                if (this.cardCount == 59) {
                    baseId = 364;
                } else {
                    baseId = 354 + (this.cardCount - 51 >> 1) * 3;
                }
                return GameMain.getText(baseId + pageIndex);
            }
            case 48: {
                int textId;
                switch (this.cardCount) {
                    // Even cardCount values 50 to 58 pick strings 349 to 353. Any other value uses
                    // 348.
                    case 50: {
                        textId = 349;
                        break;
                    }
                    case 52: {
                        textId = 350;
                        break;
                    }
                    case 54: {
                        textId = 351;
                        break;
                    }
                    case 56: {
                        textId = 352;
                        break;
                    }
                    case 58: {
                        textId = 353;
                        break;
                    }
                    default: {
                        textId = 348;
                        break;
                    }
                }
                return GameMain.getText(textId);
            }
            case 29: {
                return "(LEVEL INFO)";
            }
            case 41: {
                if (this.counters4[5] != 0) return GameMain.getText(309);
                return new StringBuffer().append(GameMain.getText(288)).append(this.baseCounter).toString();
            }
            case 19: {
                // There is no null check here, so labels2[cursor] must be non-null. An empty
                // name is shown as the default label numbered from 1.
                String name = this.labels2[cursor];
                if (name.length() == 0) {
                    name = new StringBuffer().append(GameMain.getText(83)).append(" ").append(cursor + 1).toString();
                }
                return name;
            }
            case 43: {
                return new StringBuffer().append("(").append(formatAmount(difficultyTable[this.counters4[6]][4])).append(" - ").append(formatAmount(difficultyTable[this.counters4[6]][5])).append(")").toString();
            }
            case 44: {
                if (GameMain.gameState == 16) return new StringBuffer().append(GameMain.getText(291)).append(" ").append(formatAmount(this.grid[this.gridSize][1])).toString();
                return new StringBuffer().append(GameMain.getText(291)).append(" ").append(formatAmount(this.grid[this.gridSize][1])).toString();
            }
            case 6: {
                if (this.counters4[5] == 1) return GameMain.getText(232);
                return GameMain.getText(233);
            }
            case 98: {
                string = GameMain.getText(489);
                if (worldIndex == 3 || stageIndex == 2) return GameMain.getText(489);
                // For example, worldIndex 1 and stageIndex 1 give string 490 + 5 = 495. worldIndex
                // 3 or stageIndex 2 fall back to 489.
                return GameMain.getText(490 + (worldIndex * 3 + stageIndex + 1));
            }
            case 101: {
                // For any entry other than 148, this falls through to the generic placeholder.
                if (entryIndex != 148) break;
                string = GameMain.getText(104);
                spriteTable[148][3] = 0;
                return string;
            }
        }
        // Unhandled codes return this placeholder.
        return "(DYNAMIC ENTRY)";
    }
}

public final class GameScreen extends BaseCanvas {

    private static final int FLAG_CONFIRMED = 2;
    private static final int FLAG_4096 = 4096;
    private static final int FLAG_SCROLL_LEFT = 131072;
    private static final int FLAG_512 = 512;
    private static final int FLAG_1024 = 1024;
    private static final int FLAG_16384 = 16384;
    private static final int FLAG_256 = 256;
    private static final int FLAG_8 = 8;
    private static final int FLAG_SHOW_ARROWS = 128;

    private static final int ACTION_RETURN_TO_MENU = 0;
    private static final int ACTION_ADVANCE_TURN = 1;
    private static final int ACTION_SHOW_MENU = 2;
    private static final int ACTION_PREPARE_LEVEL = 5;
    private static final int ACTION_RESET_DISPLAY = 6;
    private static final int ACTION_NEXT_SCREEN = 7;
    private static final int ACTION_RELOAD_LEVEL = 8;
    private static final int ACTION_APPLY_SCROLL_DELTA = 9;
    private static final int ACTION_CLEANUP_RESOURCE = 10;
    private static final int ACTION_CLEANUP_RESOURCE2 = 11;

    private static final int MODE_NORMAL = 0;
    private static final int MODE_SCROLL_LEFT = 1;
    static final int MODE_SCROLL_RIGHT = 2;
    private static final int MODE_BLINK = 3;
    private static final int MODE_RESET = 4;
    private static final int MODE_DISPLAY = 5;
    private static final int MODE_SHOW_MENU = 6;
    private static final int MODE_DELAY = 7;
    private static final int MODE_IDLE = 8;

    private static final int REDRAW_CURSOR = 512;

    private static final int DISPLAY_VISIBLE = 8;

    /**
     * direction 0 draws a page of bodyScripts with bodyLines. direction 1 draws a page of
     * menuScripts with lineTexts and the typing state. A missing table or page draws nothing.
     */
    private static void drawPage(int slotIndex, boolean clearHighlight, int direction) {
        if ((bodyScripts == null && direction == 0)
            || (menuScripts == null && direction == 1)) {
            return;
        }
        int pos = 0, textBottom = 0;
        short[] script;
        if ((script = direction == 0 ? bodyScripts[slotIndex] : menuScripts[slotIndex]) == null) {
            return;
        }
        // A first short of 3 selects the list layout. It holds records of four shorts (type, x, y,
        // text index), and type 4 also draws frame 24 seven pixels left of the item.
        if (script[pos] == 3) {
            int page = slotIndex;
            short[] entries = script;
            for (int n = pos; n < entries.length; ) {
                int marked = 0;
                if (entries[n] == 4) {
                    marked = 1;
                }
                n++;
                short x = entries[n++];
                short y = entries[n++];
                currentLine = lineTexts[entries[n]];
                textRenderers[0].drawString(graphics, currentLine, x, y, 20);
                n++;
                if (marked != 0) {
                    sprites[0].drawFrame(graphics, 24, x - 7, y, 0);
                }
            }
            textRenderers[0].drawString(graphics, new StringBuffer().append(page + 1)
                .append("/").append(totalPages).toString(),
                           120,
                           319,
                           33);
        } else {
            // Only type-0 records are drawn as typed text. Any other record is skipped as four
            // shorts.
            for (int k = pos; k < script.length; ) {
                if (script[k] == 0) {
                    k++;
                    short x = script[k++];
                    short y = script[k++];

                    short[] temp = null;
                    String s;
                    if (direction == 0) {
                        s = bodyLines[script[k]];
                    } else {
                        if ((flags & FLAG_512) != 0
                            || currentLine == null) {
                            currentLine = lineTexts[script[k]];
                            currentLine = expandMarkers(currentLine);
                            flags &= ~FLAG_512;
                            lineLength = currentLine.length();
                            charPos = 0;
                            lineFinished = true;
                            hasChoices = false;
                            choiceCursor = 0;
                            // highlightLine is the furthest page whose text has been fully shown.
                            // A page at or before it is shown whole at once instead of being typed
                            // again.
                            if (highlightLine >= slotIndex) {
                                showNextArrow = true;
                            } else {
                                showNextArrow = false;
                            }
                            choiceCount = 0;
                            choiceShown = false;
                        }
                        // Flag 0x10 removes the first '#' so the next part of the line can be
                        // typed. Unless FLAG_256 is set, the shortened text is written back to
                        // lineTexts, so the pause is used up and a revisit will not stop there
                        // again.
                        if ((flags & 0x10) != 0) {
                            int j = currentLine.indexOf('#');
                            currentLine = j < 0
                                ? currentLine
                                : new StringBuffer()
                                .append(currentLine.substring(
                                    0, j))
                                .append(currentLine.substring(j + 1))
                                .toString();
                            lineLength = currentLine.length();
                            if ((flags & FLAG_256) == 0) {
                                lineTexts[script[k]] = currentLine;
                            }
                            flags &= ~0x10;
                            lineFinished = true;
                        }
                        lineEnded = false;
                        // 35 is '#', a pause point: typing stops there and waits for a key. With
                        // no '#' left, the whole line is the target.
                        int end = currentLine.indexOf(35);
                        if (end == -1) {
                            end = currentLine.length();
                            // This runs only on the frame after typing reached the end
                            // (lineFinished was cleared then) with no pause left. The page then
                            // counts as read, and highlightLine only ever moves forward.
                            if (!showNextArrow && !lineFinished) {
                                showNextArrow = true;

                                if (slotIndex > highlightLine) {
                                    highlightLine = slotIndex;
                                }
                            }
                        }
                        // Text is revealed two characters per draw. A page already read jumps
                        // straight to the pause point or the line end.
                        if (showNextArrow) {
                            charPos = end;
                        } else {
                            charPos += 2;
                        }
                        if (charPos >= end) {
                            lineEnded = true;
                            charPos = end;
                            lineFinished = false;
                        }
                        s = currentLine;
                        if (charPos < lineLength) {
                            // 92 is a backslash. When the cut would land right after one, the
                            // reveal takes one more character, so an escape pair such as the \0 or
                            // \1 left by expandMarkers is never split across frames.
                            if (charCodeAt(s, charPos - 1) == 92) {
                                charPos++;
                            }
                            s = s.substring(0, charPos);
                        } else {
                            // The whole line is visible, so no pause arrow is needed. lineEnded
                            // stays true only while typing is stopped at a '#'.
                            lineEnded = false;
                        }
                        int wrapWidth = charWidth;
                        int boxHeight = (textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing())
                                 * 9;
                        temp = textRenderers[0].wrapText(s, wrapWidth);
                        textBottom = y
                             + temp[0] * (textRenderers[0].getFontHeight()
                                          + textRenderers[0].getLineSpacing());
                        // The box holds nine rows, and extra rows become scroll positions. 12
                        // wrapped rows give choiceCount 3, so choiceCursor runs 0 to 3.
                        // REDRAW_CURSOR is requested only the first time overflow is seen for this
                        // line.
                        if (temp[0] > 9) {
                            choiceCount = temp[0] - 9;
                            hasChoices = true;
                            if (!choiceShown) {
                                choiceShown = true;
                                redrawFlags |= REDRAW_CURSOR;
                            }
                        } else {
                            hasChoices = false;
                        }
                        textRenderers[0].measure(s);
                        // Arrow 2 either marks a pause beside the text, moved up one row pitch per
                        // scrolled row, or sits at the box bottom (y + boxHeight - 6) while more
                        // rows lie below and typing is done.
                        if (lineEnded) {
                            int arrowY = y
                                     + (Animation.lastHeight() + 2)
                                     - ((textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing()) *
                                        choiceCursor);
                            cursorMarkers[2].setOffset(textLeft
                                            + (charWidth >> 1), arrowY);
                            flags |= FLAG_SHOW_ARROWS;
                        } else if (hasChoices && choiceCursor < choiceCount &&
                                   !lineFinished) {
                            cursorMarkers[2].setOffset(
                                textLeft
                                + (charWidth >> 1),
                                y + boxHeight + 4 - 10);
                            flags |= FLAG_SHOW_ARROWS;
                        } else {
                            flags &= ~FLAG_SHOW_ARROWS;
                        }
                        // Arrow 3 shows only while the text is scrolled down.
                        if (hasChoices && choiceCursor > 0) {
                            flags |= FLAG_SCROLL_LEFT;
                        } else {
                            flags &= ~FLAG_SCROLL_LEFT;
                        }

                    }

                    textRenderers[0].drawWrappedText(graphics, s, temp, x, y - 10
                                           , choiceCursor, 9, 20);
                    k++;
                } else {
                    k += 4;
                }
            }

            int pages = 0;
            if (direction != 0) {
                pages = totalPages;
            } else {
                pages = bodyPageCount;
            }
            textRenderers[0].drawString(graphics, new StringBuffer().append(slotIndex +
                1).append("/").append(pages).toString(),
                           120,
                           319,
                           33);
            // The closing prompt appears only in state 34, on the last page, once the line is
            // typed in full. It is drawn while blinkTimer3 is above 9, and redraw 0x41 is
            // requested when the timer is 0.
            if (GameMain.gameState == 34 && ((slotIndex + 1) == pages) && charPos == currentLine.length()) {
                if (blinkTimer3 > 9) {
                    int textId = 24;

                    String s1 = GameMain.getText(textId);
                    // This centres the prompt between the text and a 20 px margin above the bottom
                    // edge at 320. The subtraction binds before the shift, so textBottom 200 gives
                    // 200 + (100 >> 1) = 250.
                    int promptY = textBottom
                             + (320 - (textBottom + 20)
                                >> 1);
                    short promptLines[] = textRenderers[3].wrapText(s1,
                        GameMain.screenWidth() >> 1);
                    textRenderers[3].drawWrappedText(graphics, s1, promptLines, 160,
                               promptY, 0, -1, 2 | 1);
                } else if (blinkTimer3 == 0) {
                    redrawFlags |= 0x41;
                }
            }
        }
    }

    private static boolean drawArrows(int x, int y, boolean left) {
        boolean drawn = false;
        if (cursorMarkers == null) {
            return drawn;
        }
        // Arrow animations freeze while busy or during a transition, so they resume from the same
        // frame.
        if (!isDialogOpen() && !transitioning) {
            cursorMarkers[0].advance(1);
            cursorMarkers[1].advance(1);
            cursorMarkers[2].advance(1);
            cursorMarkers[3].advance(1);
        }
        if (x > 0 && !left) {
            cursorMarkers[0].draw();
            drawn = true;
        }
        // Arrow 1 (next page) shows only when showNextArrow is set and the current list has a page
        // after x. The current list is the menu for y 1 and the body for y 0.
        if (!(y == 1 && x < totalPages - 1) &&
            (y != 0 || x >= bodyPageCount - 1) || !showNextArrow) {
        } else {
            cursorMarkers[1].draw();
            drawn = true;
        }
        if ((flags & FLAG_SHOW_ARROWS) != 0) {
            cursorMarkers[2].draw();
            drawn = true;
        }
        if ((flags & FLAG_SCROLL_LEFT) != 0) {
            cursorMarkers[3].draw();
            drawn = true;
        }
        return drawn;
    }

    // Turns each \Gnn marker into \0 or \1 and records the referenced indices.
    private static String expandMarkers(String line) {
        String text = line;
        int index = 0;
        String digits = "";

        // captureCount restarts at zero for every line.
        for (int number = captureCount = 0;
             (index = text.indexOf("\\G")) != -1; ) {
            // Each marker needs exactly two decimal digits after \G, otherwise substring or
            // parseInt throws. \G03 becomes \1 and records 2, while \G00 becomes \0 and records
            // nothing. At most seven indices are kept, and numbers at or above shortTableB.length
            // are replaced but not recorded. The loop ends because neither replacement contains
            // \G.
            digits = text.substring(index + 2, index + 4);
            number = Integer.parseInt(digits, 10);
            String prefix = text.substring(0, index);
            String suffix = text.substring(index + 4);
            if (number == 0) {
                text = new StringBuffer().append(prefix).append("\\0").
                       append(suffix).toString();
            } else {
                if (number < shortTableB.length &&
                    captureCount <
                    captureSlots.length - 1) {
                    captureSlots[captureCount] = number - 1;
                    captureCount++;
                }
                text = new StringBuffer().append(prefix).append("\\1").
                       append(suffix).toString();
            }
        }

        return text;
    }

    /**
     * phase4 0 pages and scrolls text, unless FLAG_1024 is set. phase4 1 picks an option
     * once modeTimer is positive, and phase4 2 leaves to state 47. Each action accepts two key
     * codes.
     */
    private void handleKey(int key) {
        int previousLine = bannerIndex;
        if (phase4 == 0 && (flags & FLAG_1024) == 0) {
            if (key == 10 || key == 3) {
                if (bannerIndex > 0)
                    bannerIndex--;
            } else if (key == 8 || key == 1) {
                if (hasChoices && choiceCursor > 0) {
                    redrawFlags |= REDRAW_CURSOR;
                    choiceCursor--;
                }
            } else if (key == 14 || key == 2) {
                if (hasChoices &&
                    choiceCursor < choiceCount) {
                    redrawFlags |= REDRAW_CURSOR;
                    choiceCursor++;
                }
            } else if (key == 12 || key == 4) {
                if (bannerIndex < totalPages - 1) {
                    bannerIndex++;
                }
            } else if (key == 5 || key == 11) {
                if (bannerIndex < totalPages - 1) {
                    bannerIndex++;
                } else if (scriptMode == MODE_RESET) {
                    flags &= ~(FLAG_SCROLL_LEFT);
                    flags &= ~(FLAG_SHOW_ARROWS);
                    clearLineCache(1);
                    modeTimer = 0;
                    bannerIndex = 0;
                    redrawFlags |= 4096;
                }
            }
        } else if (phase4 == 1 && modeTimer > 0) {
            if (key == 2 || key == 14) {
                // optionCount2 must be positive for the modulo, and the cursor wraps at both ends.
                cursorPos2 = (cursorPos2 + 1) % optionCount2;
                redrawFlags |= 16384;
            } else if (key == 1 || key == 8) {
                cursorPos2 = cursorPos2 == 0 ? optionCount2 - 1
                                               : cursorPos2 - 1;
                redrawFlags |= 16384;
            } else if (key == 5 || key == 11) {
                // best starts at 0, so negative votes never count as best. totalScoreA collects
                // the chosen votes and totalScoreB the best possible, so B minus A is the points
                // missed. A top-voted pick plays sound 20 and sets allRight. A zero-vote pick that
                // is not the best plays 21, and any other pick is silent. When all votes are zero,
                // every pick counts as best.
                byte best = 0;
                for (int j = 0; j < optionCount2; j++) {
                    if (optionVotes[j] > best) {
                        best = optionVotes[j];
                    }
                }

                totalScoreA += optionVotes[cursorPos2];
                totalScoreB += best;
                if (optionVotes[cursorPos2] == best) {
                    SoundPlayer.enqueue(0, 20, 1, paused2 ? 100 : 0, 0);
                    allRight = true;
                } else if (optionVotes[cursorPos2] == 0) {
                    SoundPlayer.enqueue(0, 21, 1, paused2 ? 100 : 0, 0);
                }
                modeTimer = 0;
                phase4 = 0;
                bannerIndex = 0;
                redrawFlags |= FLAG_4096;
            }
        } else if (phase4 == 2) {
            setPhase(47);
        }
        // musicOn follows whether key 6 is held.
        if (GameMain.isKeyPressed(6)) {
            musicOn = true;
        } else if (GameMain.isKeyReleased(6)) {
            musicOn = false;
        }
        if (levelLoaded) {
            initSlots();
        }
        // A page change sets FLAG_512 so drawPage reloads the line and restarts typing.
        if (bannerIndex != previousLine) {
            flags |= FLAG_512;
            redrawFlags |= FLAG_4096;
        }
    }

    // Parses the packed script table; each block keeps the offset of its line data in its last two bytes.
    private void loadScripts(byte[] data) {
        int i = 0;
        // Counts are read as signed bytes, so a count above 127 comes out negative. Script ids and
        // line counts are 16-bit values, low byte first.
        int scriptCount = data[i++];
        scriptBlocks = new byte[scriptCount][][];
        scriptIds = new short[scriptCount];
        scriptCursors = new short[scriptCount];
        scriptOffsets = new int[scriptCount][];
        blockValues = new int[scriptCount][];

        for (int script = 0; script < scriptCount; script++) {
            scriptIds[script] =
                (short) ((data[i++] & 255) + ((data[i++] & 255) << 8));
            scriptCursors[script] = 0;
            int blockCount = data[i++];
            // The two bytes after the block count are skipped unread.
            i += 2;
            scriptBlocks[script] = new byte[blockCount][];
            scriptOffsets[script] = new int[blockCount];
            blockValues[script] = new int[blockCount];
            blockFlags = new int[blockCount];

            for (int block = 0; block < blockCount; block++) {
                int body = i;
                byte blockType = data[i++];
                blockFlags[block] = data[i++];
                // Types 2 and 3 carry two more bytes, which are read as a value only for type 3.
                // Other types carry none. So line data starts 6 bytes into a type 2 or 3 block and
                // 4 bytes into any other.
                switch (blockType) {
                case 2:
                    blockValues[script][block] = 0;
                    i += 2;
                    break;

                case 3:
                    blockValues[script][block] = GameMain.readShort(data, i);
                    i += 2;
                    break;
                }
                int lineCount = (short) ((data[i++] & 255) + ((data[i++] & 255) << 8));
                int dataStart = i;

                for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    i += 2;
                    int opCount = data[i++];

                    for (int op = 0; op < opCount; op++) {
                        byte code = data[i++];
                        // Opcodes from 70 up get their length from opcodeLength. Lower codes have
                        // fixed operand sizes, and unlisted ones have none.
                        if (code >= 70) {
                            i += getCommandSize(code);
                            continue;
                        }
                        switch (code) {
                        case 21:
                            i += 4;
                            break;

                        case 22:
                            i++;
                            break;

                        case 23:
                        case 24:
                            i += 4;
                            break;

                        case 13:
                            i += 5;
                            break;

                        case 11:
                        case 12:
                            i += 4;
                            break;
                        }
                    }
                }

                int blockSize = i - body;
                // The two extra bytes hold the line-data offset, low byte first. Playback bounds
                // use length - 2, so this trailer is never read as a line.
                scriptBlocks[script][block] = new byte[blockSize + 2];
                scriptOffsets[script][block] = dataStart - body;
                System.arraycopy(data, body, scriptBlocks[script][block], 0,
                                              blockSize);
                scriptBlocks[script][block][blockSize] =
                    (byte) scriptOffsets[script][block];
                scriptBlocks[script][block][blockSize + 1] =
                    (byte) (scriptOffsets[script][block] >> 8);
            }
        }

        scriptTimers = new short[scriptCount];
        scriptsPaused = false;

        // -1 marks a script that has not been started. startScript sets 0, and a finished,
        // unconfirmed script gets -2. updateScripts skips every negative timer.
        for (int script = 0; script < scriptTimers.length; script++) {
            scriptTimers[script] = -1;
        }

        for (int script = 0; script < scriptIds.length; script++) {
            byte[][] blocks = scriptBlocks[script];

            scriptCursors[script] = 0;

            for (int block = 0; block < blocks.length; block++) {
                byte bytes[] = blocks[block];
                scriptOffsets[script][block] = bytes[bytes.length - 2] & 255;
                scriptOffsets[script][block] +=
                    (bytes[bytes.length - 1] << 8) & 255;
            }
        }
    }

    /**
     * This rewinds every block of the script to its first line, using the offset kept in the block
     * trailer.
     */
    private static void refreshOffsets(int scriptIndex) {
        byte[][] blocks = scriptBlocks[scriptIndex];
        for (int n = 0; n < blocks.length; n++) {
            byte bytes[] = blocks[n];
            scriptOffsets[scriptIndex][n] = bytes[bytes.length - 2] & 255;
            scriptOffsets[scriptIndex][n] +=
                        (bytes[bytes.length - 1] << 8) & 255;
        }
    }

    private void startScript(int scriptIndex, boolean flag) {
        refreshOffsets(scriptIndex);
        scriptTimers[scriptIndex] = 0;
        waitCounter = 0;
        activeScript = scriptIndex;
        scriptCursors[activeScript] = 0;
        waitLimit = 0;
        scriptMode = MODE_IDLE;
        lastScript = -1;
    }

    /**
     * Only the block at the script's cursor runs. scriptMode is reset to idle first, so only an
     * opcode run in this call can stop the loop early, by setting MODE_DISPLAY, MODE_BLINK or
     * MODE_SHOW_MENU. The method returns false once the block's data runs out.
     */
    private boolean runScript() {
        scriptMode = MODE_IDLE;
        modeTimer = 0;

        int scriptIndex = activeScript;
        int cursor = scriptCursors[scriptIndex];
        byte[][] blocks = scriptBlocks[scriptIndex];
        byte[] bytes = blocks[cursor];
        int pos = scriptOffsets[scriptIndex][cursor];
        if (pos >= bytes.length - 2) {
            return false;
        }
        // Bit 64 is set only while lines run in this method.
        flags |= 64;
        // The action queued before this run is performed once here, then cleared.
        switch (nextAction) {
        case ACTION_ADVANCE_TURN:
            advanceTurn();
            break;
        case ACTION_SHOW_MENU:
            if (itemCount3 == 3) {
                startThreeSlotMenu();
            } else if (itemCount3 == 4) {
                startFourSlotMenu();
            } else {
                startFiveSlotMenu();
            }
            break;
        case ACTION_PREPARE_LEVEL:
            effectActive = false;
            break;
        case ACTION_RESET_DISPLAY:
            drawMoveFrame(graphics, 1, 1);
            break;
        case ACTION_NEXT_SCREEN:
        case ACTION_RELOAD_LEVEL:
            startFinalMove();
            break;
        case ACTION_APPLY_SCROLL_DELTA:
            effectActive = false;
            applySlotAction(savedParam2, savedParam1, savedParam3);
            break;
        case ACTION_CLEANUP_RESOURCE:
        case ACTION_CLEANUP_RESOURCE2:
            effectMask &= ~DISPLAY_VISIBLE;
            break;
        }
        nextAction = ACTION_RETURN_TO_MENU;
        do {
            short stepTime = GameMain.readShort(bytes, pos);
            pos += 2;
            byte opCount = GameMain.readByte(bytes, pos);
            pos++;
            for (int l = 0; l < opCount; l++) {
                byte code = GameMain.readByte(bytes, pos);
                pos++;
                if (code >= 70) {
                    pos += executeCommand(code, bytes, pos, 0, 0);
                }
            }

            scriptOffsets[scriptIndex][cursor] = pos;
            scriptTimers[scriptIndex] = stepTime;
            if (scriptOffsets[scriptIndex][cursor] >= bytes.length - 2) {
                flags &= ~64;
                return false;
            }
        } while (scriptMode != MODE_DISPLAY &&
                 scriptMode != MODE_BLINK &&
                 scriptMode != MODE_SHOW_MENU);
        flags &= ~64;
        return true;
    }

    private void updateScripts() {
        // This first decides from the current wait mode whether the wait has ended, then steps
        // every running script by one tick.
        GameEngine self = this;
        if (scriptMode == MODE_SCROLL_LEFT) {
            modeTimer--;
            if (modeTimer <= 0) {
                self.resetEffect();
            }
        } else if (scriptMode == MODE_NORMAL) {
            self.resetEffect();
        } else if (scriptMode == MODE_SCROLL_RIGHT) {
            if (nextAction == ACTION_RETURN_TO_MENU) {
                self.resetEffect();
            }
        } else if (scriptMode == MODE_BLINK) {
            if (waitCounter <= 0) {
                actionQueued = false;
                self.resetEffect();
            }
        } else if (scriptMode == MODE_RESET) {
            if (modeTimer == 0) {
                self.resetEffect();
            }
        } else if (scriptMode == MODE_DISPLAY) {
            if (modeTimer == 0) {
                self.resetEffect();
            }
        } else if (scriptMode == MODE_SHOW_MENU) {
            if (!isDialogOpen()) {
                self.resetEffect();
            }
        } else if (scriptMode == MODE_DELAY && !actionQueued &&
                   nextAction == ACTION_RETURN_TO_MENU) {
            self.resetEffect();
        }
        if (scriptsPaused) {
            return;
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptTimers[script] < 0) {
                continue;
            }
            boolean otherFinished = true;
            byte[][] blocks = scriptBlocks[script];
            // The timer is read before it is incremented, so the first tick sees time 0.
            short time = scriptTimers[script]++;

            // Only the block at the script's cursor is stepped, and this loop runs once.
            for (int block = scriptCursors[script], lastBlock = scriptCursors[script] + 1;
                 block < lastBlock; block++) {
                byte bytes[] = blocks[block];
                if (scriptOffsets[script][block] <
                    bytes.length - 2) {
                    int pos = scriptOffsets[script][block];
                    short stepTime = GameMain.readShort(bytes, pos);
                    pos += 2;
                    byte opCount = GameMain.readByte(bytes, pos);
                    pos++;
                    for (int op = 0; op < opCount; op++) {
                        byte code = GameMain.readByte(bytes, pos);
                        pos++;
                        if (code >= 70) {
                            pos += executeCommand(code, bytes,
                                pos, time,
                                stepTime);
                            continue;
                        }
                        switch (code) {
                        case 21:
                            pos += 2;
                            pos += 2;
                            break;

                        case 22:
                            if (time == stepTime) {
                                pos++;
                            }
                            break;

                        case 23:
                            int setBits = GameMain.readByte(bytes, pos) & 255;
                            pos++;
                            blockFlags[block] |= setBits;
                            break;

                        case 24:
                            int clearBits = GameMain.readByte(bytes, pos) & 255;
                            pos++;
                            blockFlags[block] &= ~clearBits;
                            break;

                        case 13:
                            pos += 2;
                            pos += 2;
                            break;

                        case 11:
                            pos += 2;
                            pos += 2;
                            break;

                        case 12:
                            pos += 2;
                            pos += 2;
                            break;
                        }
                    }

                    // An opcode that sets FLAG_16384 holds the line on its current step and keeps
                    // the script alive. The flag is cleared again here.
                    if ((flags & FLAG_16384) != 0) {
                        otherFinished = false;
                        flags &= ~FLAG_16384;
                    } else {
                        // A line's operations run on every tick, but the offset moves past the
                        // line only once time reaches its stepTime.
                        if (stepTime == time) {
                            scriptOffsets[script][block] = pos;
                        } else if (stepTime < time) {
                            scriptOffsets[script][block] = pos;
                        }

                        if (scriptOffsets[script][block]
                            < bytes.length - 2) {
                            otherFinished = false;
                        }
                    }
                }
            }

            // When the block is done, FLAG_CONFIRMED makes the script start over with timer 0, and
            // otherwise -2 stops it. Either way, FLAG_8 reports the finish.
            if (otherFinished && !scriptsPaused) {
                if ((flags &
                     FLAG_CONFIRMED) == 0) {
                    scriptTimers[script] = -2;
                } else {
                    refreshOffsets(script);
                    scriptTimers[script] = 0;
                }

                flags |= FLAG_8;
            }
        }
    }
}

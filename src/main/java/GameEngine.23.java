import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain {

    // Record layout: text id, argument count with literal flags, then one id per argument.
    private static String readTextRecord(byte[] data, int pos) {
        // Big-endian 16-bit id. The masks undo Java's sign extension of bytes, so bytes 0x01 0x2C
        // give 300.
        int value = (data[pos] << 8 & 65280) | (data[pos + 1] & 255);
        pos += 2;
        // The top three bits of the flag byte give the argument count (0..7). Argument k's literal
        // flag is bit 4 - k, so the first argument uses bit 4.
        byte count = (byte) (data[pos] >> 5 & 0x7);
        int[] ids = new int[count];
        String[] parts = new String[count];
        boolean[] isLiteral = new boolean[count];
        int k;
        for (k = 0; k < count; k++) {
            isLiteral[k] = ((data[pos] >> 4 - k & 0x1) == 1);
        }
        pos++;
        for (k = 0; k < count; k++) {
            ids[k] = (data[pos] << 8 & 65280) | (data[pos + 1] & 255);
            pos += 2;
            // A literal argument is shown as the number itself instead of being looked up as a
            // string id.
            if (isLiteral[k]) {
                parts[k] = ids[k] + "";
                continue;
            }
            int id = ids[k];
            parts[k] = GameMain.getText(id);
        }
        String text = getShiftedText(value);
        if (count != 0)
            text = formatMessage(text, parts);
        // Leaves the read position just past this record (3 + 2 * count bytes), so the caller can
        // read the next record from dataOffset.
        dataOffset = pos;
        return text;
    }

    private static String lookupText(int idx) {
        // When the category's flag is set, the table holds plain numbers and shows them as text;
        // otherwise the entries are string ids.
        if (flagTable[categoryIndex])
            return layoutTable[categoryIndex][idx] + "";
        short id = layoutTable[categoryIndex][idx];
        return GameMain.getText(id);
    }

    private static int skipRecord(int pos, byte[] data) {
        // The first byte is an unsigned payload length. At pos 10 with a length byte of 4, the
        // next record starts at 15.
        return pos + (data[pos] & 255) + 1;
    }

    private static String chooseScoreText(int bonus, int streak, boolean quick) {
        // Fixed point with 8 fraction bits: 12800 / (len << 8) is 50 / len truncated, so the
        // streak adds at most about 50 points and the bonus adds half of itself. With 10 entries,
        // streak 8 and bonus 80 this gives 40 + 40 = 80, which is not above 80, so index 3. An
        // empty entry list divides by zero, and more than 50 entries makes scale 0.
        int scale = 12800 / (levelTable2[worldIndex][stageIndex].length << 8);
        int factor = scale * (streak << 8);
        factor >>= 8;
        int pct = factor + (bonus >> 1);
        // Only exactly 100 picks index 0; a value above 100 falls into the "> 90" tier. Anything
        // at or below 20, including negatives, keeps index 9.
        int index = 9;
        if (pct == 100) {
            index = 0;
        } else if (pct > 90) {
            index = 1;
        } else if (pct > 80) {
            index = 2;
        } else if (pct > 70) {
            index = 3;
        } else if (pct > 60) {
            index = 4;
        } else if (pct > 50) {
            index = 5;
        } else if (pct > 40) {
            index = 6;
        } else if (pct > 30) {
            index = 7;
        } else if (pct > 20) {
            index = 8;
        }
        // The table ids step by 2, so each tier owns a pair of strings; the last entry of the
        // stage uses the second one.
        if (currentEntry == (levelTable2[worldIndex][stageIndex]).length - 1)
            return GameMain.getText(shortTableC[index] + 1);
        return GameMain.getText(shortTableC[index]);
    }

    private static String getShiftedText(int id) {
        // Ids handed to this method are offset by 543 before the lookup.
        return GameMain.getText(id + 542 + 1);
    }

    // Replaces "%s<digit>" placeholders with the matching argument.
    private static String formatMessage(String template, String[] args) {
        String result = "";
        int start = 0;
        int end = template.indexOf('%');
        if (end < 0)
            return template;
        start = 0;
        end = 0;
        do {
            // When no '%' is left, or '%' is the last character, the rest is copied literally and
            // the loop ends.
            if ((end = template.indexOf('%', end)) < 0 || end == template.length() - 1) {
                result = result + template.substring(start);
                end = -1;
                continue;
            }
            if (charCodeAt(template, end + 1) != 115) {
                charCodeAt(template, end + 1);
            }
            // Only the digit two characters after '%' selects the argument, and the character
            // between is not enforced. With {"7", "10"}, "Score %s0 of %s1" becomes "Score 7 of
            // 10".
            int param = charCodeAt(template, end + 2) - 48;
            if (param >= 0 && param <= 9) {
                result = result + template.substring(start, end);
                result = result + args[param];
                start = end + 2 + 1;
                end = start;
                continue;
            }
            // A '%' not followed by a digit is kept in the output, and the search resumes after
            // it.
            end++;
        } while (end >= 0);
        return result;
    }

    public static int charCodeAt(String s, int index) {
        if (stateCounter == -8)
            return s.charAt(index) & 255;
        return s.charAt(index);
    }

    private static String formatAmount(int amount) {
        String res = "";
        // These frame values put "$" in front, with "-$" for negatives. The others append it, and
        // a sign comes from groupDigits.
        if (stateCounter == 1 || stateCounter == 5 || stateCounter == -10) {
            if (amount < 0) {
                res = "-$" + groupDigits(Math.abs(amount));
            } else {
                res = "$" + groupDigits(amount);
            }
        } else if (stateCounter != -7 && stateCounter != -9 && stateCounter != -12) {
            if (stateCounter == 3 || stateCounter == 4 || stateCounter == 2 || stateCounter == -8 || stateCounter == -11) {
                res = groupDigits(amount) + getThousandsSeparator() + "$";
            } else {
                res = groupDigits(amount) + "$";
            }
        } else {
            res = groupDigits(amount) + "$";
        }
        return res;
    }

    private static String getThousandsSeparator() {
        String char1 = "";
        // Frame value -8 uses a single space; every other value uses the three-character sequence.
        if (stateCounter != -8) {
            char1 = String.valueOf('\u00e2') + String.valueOf('\u0098') + String.valueOf('\u00ba');
        } else {
            char1 = " ";
        }
        return char1;
    }

    private static String groupDigits(int amount) {
        String res = "" + amount;
        // For these frame values, amounts below 10000 stay ungrouped: 5000 stays "5000", but 12345
        // is grouped.
        if (((stateCounter != 2 && stateCounter != 5 && stateCounter != -8 && stateCounter != -11 && stateCounter != -9) || amount >= 10000)) {
            // Separators are inserted from the right, so the positions still to visit lie to their
            // left and are not shifted, whatever the separator's length. For stateCounter 1,
            // 1234567 becomes "1,234,567". Frame values matched by no branch get no separator.
            for (int pos = res.length() - 3; pos > 0; pos -= 3) {
                if (stateCounter == 1) {
                    res = res.substring(0, pos) + "," + res.substring(pos);
                    continue;
                }
                if (stateCounter == 3 || stateCounter == 4 || stateCounter == -10 || stateCounter == -9) {
                    res = res.substring(0, pos) + "." + res.substring(pos);
                    continue;
                }
                if (stateCounter == 5 || stateCounter == 2 || stateCounter == -11 || stateCounter == -7 || stateCounter == -8 || stateCounter == -12)
                    res = res.substring(0, pos) + getThousandsSeparator() + res.substring(pos);
            }
            return res;
        }
        return res;
    }

    private static void setDrawColor(int color) {
        // Keeps only the 24 RGB bits and drops the top byte.
        drawColor = color & 0xFFFFFF;
    }

    // Fills a rectangle inside the current clip, then restores clip and color.
    private static void fillClippedRect(int x, int y, int w, int h) {
        int oldClipX = GameMain.getClipX();
        int oldClipY = GameMain.getClipY();
        int oldClipWidth = GameMain.getClipWidth();
        int oldClipHeight = GameMain.getClipHeight();
        // Clips to the overlap of the requested rectangle and the current clip, so the fill never
        // draws outside the caller's clip.
        GameMain.graphics.setClip(
                (x > oldClipX) ? x : oldClipX,
                (y > oldClipY) ? y : oldClipY,
                ((x + w < oldClipX + oldClipWidth) ? x + w : oldClipX + oldClipWidth) - ((x > oldClipX) ? x : oldClipX),
                ((y + h < oldClipY + oldClipHeight) ? y + h : oldClipY + oldClipHeight) - ((y > oldClipY) ? y : oldClipY));
        int oldColor = GameMain.currentColor();
        GameMain.graphics.setColor(drawColor);
        GameMain.graphics.fillRect(x, y, w, h);
        // Restores the caller's color and clip afterwards.
        GameMain.graphics.setColor(oldColor);
        GameMain.graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void initLayout(int x, int y, int width, int style, int mode) {
        if (mode == 0) {
            bodyScripts = new short[20][];
            bodyPageCount = 0;
            bodyLines = new String[40];
        } else {
            menuScripts = new short[20][];
            lineFlags = new byte[20];
            lineTexts = new String[40];
            currentLine = null;
            blinkTimer3 = 0;
            totalPages = 0;
        }
        textLeft = x;
        originY = y;
        charWidth = width;
        layoutStyle = style;
        highlightLine = -1;
        // 160 shorts hold 40 runs of four, matching the 40 slots of the text arrays. Only 20
        // commits fit in menuScripts.
        runBuffer = new short[160];
        textCount = 0;
        runLength = 0;
        lineOffsetY = 0;
        lineBreakPending = false;
        alignMode = 0;
        lineState = -1;
        wrappedText = null;
        bannerIndex = 0;
        // The markers are built once and reused, so sprites[0] and backgroundImage must be ready
        // before the first call. Only markers 2 and 3 follow the layout.
        if (cursorMarkers == null) {
            cursorMarkers = new ImageLayer[4];
            cursorMarkers[0] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[1] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[2] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[3] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[0].setSize(0, -1);
            cursorMarkers[1].setSize(1, -1);
            cursorMarkers[2].setSize(2, -1);
            cursorMarkers[3].setSize(3, -1);
            cursorMarkers[0].setImage(backgroundImage, 0, 0);
            cursorMarkers[1].setImage(backgroundImage, 0, 0);
            cursorMarkers[2].setImage(backgroundImage, 0, 0);
            cursorMarkers[3].setImage(backgroundImage, 0, 0);
            cursorMarkers[0].setOffset(104, 317);
            cursorMarkers[1].setOffset(136, 317);
        }
        cursorMarkers[2].setOffset((textLeft + (charWidth >> 1)), originY);
        // Marker 3 sits 6 pixels above marker 2, both centred on the layout width.
        cursorMarkers[3].setOffset((textLeft + (charWidth >> 1)), originY - 1 - 5);
        redrawFlags |= 0x1000;
    }

    private static void clearLineCache(int mode) {
        // Mode 0 releases the wrap cache; any other mode releases the menu scripts, mirroring
        // initLayout.
        if (mode == 0) {
            if (bodyScripts != null)
                for (int i = 0; i < 20; i++)
                    bodyScripts[i] = (short[]) null;
            bodyScripts = (short[][]) null;
            bodyLines = (String[]) null;
            bodyPageCount = 0;
            return;
        }
        if (menuScripts != null)
            for (int i = 0; i < 20; i++)
                menuScripts[i] = (short[]) null;
        menuScripts = (short[][]) null;
        lineTexts = (String[]) null;
        currentLine = null;
        totalPages = 0;
    }

    // "\B" starts an indented block, "\E" ends each indented segment.
    private static void addWrappedLine(String text, int flag) {
        // Index 0 does not count, so a text starting with "\B" is laid out as a plain line. Every
        // "\B" must be followed by a "\E", or substring throws.
        if (text.indexOf("\\B") > 0) {
            String head = text;
            int start = text.indexOf("\\B");
            String rest = head;
            wrappedText = textRenderers[0].wrap(head.substring(0, start), charWidth);
            textRenderers[0].measure(wrappedText);
            // lastHeight reflects the measure call just above, so measuring must come before this
            // read.
            int lineH = Animation.lastHeight() + textRenderers[0].getLineSpacing();
            // Each run is four shorts: kind, x, y and an index into lineTexts. Kind 3 is the
            // heading and kind 4 an indented segment.
            runBuffer[runLength++] = 3;
            runBuffer[runLength++] = (short) textLeft;
            runBuffer[runLength++] = (short) (originY + lineOffsetY);
            runBuffer[runLength++] = (short) textCount;
            lineTexts[textCount++] = wrappedText;
            lineOffsetY += lineH;
            do {
                String tail = rest.substring(start + 2);
                int end = tail.indexOf("\\E");
                String segment = tail.substring(0, end);
                rest = tail.substring(end + 2);
                // Segments are indented by 10 pixels and wrapped 10 pixels narrower, so their
                // right edge matches plain lines.
                wrappedText = textRenderers[0].wrap(segment, charWidth - 10);
                textRenderers[0].measure(wrappedText);
                int segH = Animation.lastHeight() + textRenderers[0].getLineSpacing();
                runBuffer[runLength++] = 4;
                runBuffer[runLength++] = (short) (textLeft + 10);
                runBuffer[runLength++] = (short) (originY + lineOffsetY);
                runBuffer[runLength++] = (short) textCount;
                lineTexts[textCount++] = wrappedText;
                lineOffsetY += segH;
            } while ((start = rest.indexOf("\\B")) >= 0);
            return;
        }
        wrappedText = textRenderers[0].wrap(text, charWidth);
        textRenderers[0].measure(wrappedText);
        int lineH = Animation.lastHeight() + textRenderers[0].getLineSpacing();
        runBuffer[runLength++] = 0;
        if (alignMode == 0) {
            runBuffer[runLength++] = (short) textLeft;
        } else if (alignMode == 1) {
            // The subtraction binds before the shift: with a width of 200 and a line of 120, x is
            // textLeft + 40.
            runBuffer[runLength++] = (short) (textLeft + (charWidth - Animation.lastWidth() >> 1));
        }
        runBuffer[runLength++] = (short) (originY + lineOffsetY);
        runBuffer[runLength++] = (short) textCount;
        lineTexts[textCount++] = wrappedText;
        lineOffsetY += lineH;
    }

    private static void commitLineCache(int mode) {
        // An entry already marked 100 keeps that mark; any other entry takes the current
        // lineState.
        if (lineFlags[totalPages] != 100)
            lineFlags[totalPages] = (byte) lineState;
        // A lineState of 100 applies to a single commit only.
        if (lineState == 100)
            lineState = -1;
        // Copied into a new array so runBuffer can be reused for the next entry.
        menuScripts[totalPages] = new short[runLength];
        for (int i = 0; i < runLength; i++)
            menuScripts[totalPages][i] = runBuffer[i];
        runLength = 0;
        lineOffsetY = 0;
        totalPages++;
    }

    private void drawQuiz(Graphics canvas) {
        boolean isInactive = false;
        switch (phase4) {
            case 1:
                GameMain.graphics.setClip(0, 0, 240, 320);
                drawBottomBar(GameMain.graphics);
                GameMain.graphics.setClip(0, 0, 240, 200);
                GameMain.setColor(0);
                GameMain.fillRect(0, 0, 240, 200);
                GameMain.graphics.setClip(0, 0, 240, 320);
                drawBanner(canvas);
                redrawFlags |= 0x2;
                break;
            case 2:
                setMenuSelection(4, -1);
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                // Pattern shared by the phases: while 0x200 is set, the bottom panel (y 181..319)
                // is drawn into backGraphics, and the caller's canvas is parked in savedGraphics
                // and restored afterwards.
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                    // Clears 0x200 so the panel is built once, and sets 0x40 so the block after
                    // the switch blits the background image.
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics)
                        canvas = savedGraphics;
                }
                break;
            case 3:
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if (idleTimeout <= 0) {
                    if ((redrawFlags & 0x200) != 0) {
                        if (canvas != backGraphics) {
                            savedGraphics = canvas;
                            canvas = backGraphics;
                        }
                        canvas.setClip(0, 181, 240, 139);
                        drawBottomBar(canvas);
                        drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                        drawTitle(canvas);
                        drawQuestionCounter(canvas);
                        redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                        if (canvas == backGraphics) canvas = savedGraphics;
                    }
                    if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                        canvas.setClip(0, 181, 240, 139);
                        canvas.drawImage(backgroundImage, 0, 0, 0);
                        drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                        if (isModeThree) {
                            drawAnswerList(canvas);
                        } else {
                            drawChoiceRows(canvas);
                        }
                        // Clears 0x4000, 0x40 and 0x1 and sets 0x2, so the background blit after
                        // the switch is skipped for this frame.
                        redrawFlags = (redrawFlags &= ~0x4000) & ~0x41 | 0x2;
                    }
                    isInactive = true;
                    if (answerShown)
                        ;
                }
                break;
            case 4:
                isInactive = true;
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                    drawTitle(canvas);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) canvas = savedGraphics;
                }
                if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                    canvas.setClip(0, 181, 240, 139);
                    canvas.drawImage(backgroundImage, 0, 0, 0);
                    drawHeader(canvas, 0, -1, 513, 3, ((519) + computeOffset(worldIndex, stageIndex)));
                    if (isModeThree) {
                        drawAnswerList(canvas);
                    } else {
                        drawChoiceRows(canvas);
                    }
                    redrawFlags = (redrawFlags &= ~0x4000) & ~0x41 | 0x2;
                }
                break;
            case 5:
                setMenuSelection(4, 9);
                paintScene(canvas);
                // blinkTimer3 cycles 0..30, and the message is hidden during the first 10 of every
                // 31 frames.
                if (++blinkTimer3 > 30)
                    blinkTimer3 = 0;
                if (blinkTimer3 >= 10) {
                    int msgId = 24;
                    String msg = GameMain.getText(msgId);
                    short[] widths = textRenderers[3].wrapText(msg, 140);
                    textRenderers[3].drawWrappedText(GameMain.graphics, msg, widths, GameMain.screenWidth() >> 1, 95, 0, -1, 0x3);
                }
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 0, 240, 320);
                    if (isCorrect) {
                        textRenderers[0].setStyle(9);
                        textRenderers[0].setPalette(0);
                        hudSprites[7].setPalette(0);
                        hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                        drawHeader(canvas, 1, 1, 514, 4, -1);
                    } else {
                        textRenderers[0].setStyle(11);
                        textRenderers[0].setPalette(0);
                        hudSprites[7].setPalette(3);
                        hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                        drawHeader(canvas, 2, 0, 515, 5, -1);
                    }
                    promptText = expandMarkers(promptText);
                    textRenderers[0].drawString(canvas, promptText, 0, 250, 6);
                    textRenderers[0].setStyle(5);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) {
                        canvas = savedGraphics;
                    }
                }
                break;
            case 6:
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if ((redrawFlags & 0x200) != 0) {
                    countdownMs = 0L;
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    hudIcons[8].drawFrame(canvas, 1, 30, 340, 0);
                    // Percentage of entries scored so far: 7 of 10 entries gives 70.
                    int pct = 100 * bestScore / (currentEntry + 1);
                    wrappedText = textRenderers[0].wrap(chooseScoreText(pct, bestScore, false), 120);
                    textRenderers[0].measure(wrappedText);
                    int boxH = Animation.lastHeight() + 10;
                    int boxW = Animation.lastWidth() + 10;
                    textRenderers[0].drawString(canvas, wrappedText, 104 + (boxW >> 1), 248 - (boxH >> 1) + 5, 17);
                    // 0x41 makes the block after the switch blit the background over the bottom
                    // area in this same call.
                    redrawFlags = (redrawFlags &= ~0x200) | 0x41;
                    setMenuSelection(4, 3);
                    if (canvas == backGraphics)
                        canvas = savedGraphics;
                }
                break;
            case 7:
                setMenuSelection(4, 9);
                paintScene(canvas);
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 0, 240, 320);
                    textRenderers[0].setPalette(0);
                    hudSprites[7].setPalette(0);
                    hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                    drawHeader(canvas, 1, 1, 514, 4, -1);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) {
                        canvas = savedGraphics;
                    }
                }
                if (advanceBlink(500)) {
                    int panelY = (hintText != null) ? 280 : 260;
                    textRenderers[0].setPalette(0);
                    textRenderers[0].drawString(canvas, GameMain.getText(488), 120, panelY, 3);
                } else {
                    // Until advanceBlink(500) is true, 0x200 is set again, so the panel is rebuilt
                    // every frame.
                    redrawFlags |= 0x200;
                }
                break;
            default:
                break;
        }
        GameMain.graphics.setClip(0, 0, 240, 320);
        if (phase4 == 7 || phase4 == 5 || phase4 == 4 || phase4 == 2 || phase4 == 3) {
            int y = -20;
            // One icon per point of bestScore, each 2 pixels above the previous.
            for (int n = 0; n < bestScore; n++) {
                hudIcons[20].drawFrame(GameMain.graphics, 0, 228, y, 0, 0, 0);
                y -= 2;
            }
        }
        if (phase4 == 7) {
            drawHeader(canvas, 1, 1, 514, 4, -1);
        } else if (phase4 == 5) {
            if (isCorrect) {
                drawHeader(canvas, 1, 1, 514, 4, -1);
            } else {
                drawHeader(canvas, 2, 0, 515, 5, -1);
            }
        }
        if (isInactive) {
            Graphics graphics = canvas;
            canvas.setClip(174, 191, 70, 20);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // Counts down from 60 seconds in milliseconds. At 10 seconds or less both fonts switch
            // palette.
            int remaining = 60000 - elapsedMs;
            Animation digits = hudIcons[2];
            if (remaining <= 10000) {
                digits.setPalette(1);
                textRenderers[0].setPalette(4);
            } else {
                digits.setPalette(0);
                textRenderers[0].setPalette(0);
            }
            int rightX = GameMain.screenWidth() - 5;
            int limit = 100;
            String timerText = GameMain.getText(100);
            textRenderers[0].measure(timerText);
            // elapsedMs % 1000 / 100 > 5 holds for the last 400 ms of each second, so under 5
            // seconds the label and digit blink.
            if (remaining > 5000 || elapsedMs % 1000 / 100 > 5)
                textRenderers[0].drawString(graphics, timerText, 234, 206, 40);
            int numX = rightX - (Animation.charSpacing + textRenderers[0].lastWidth());
            // Two digits from 10 seconds up: with 42300 ms left, "2" is drawn at numX and "4" to
            // its left. Below zero a blinking "0" is shown.
            if (remaining >= 10000) {
                digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
                int tensX = numX - (textRenderers[0].lastWidth() + 2);
                digits.drawString(graphics, "" + remaining / 10000, tensX, 206, 40);
            } else if (remaining >= 5000) {
                digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
            } else if (remaining >= 0) {
                if (elapsedMs % 1000 / 100 > 5)
                    digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
            } else if (elapsedMs % 1000 / 100 > 5) {
                digits.drawString(graphics, "0", numX, 206, 40);
            }
        }
        if ((redrawFlags & 0x41) != 0) {
            canvas.setClip(0, 181, 240, 139);
            canvas.drawImage(backgroundImage, 0, 0, 0);
            redrawFlags = (redrawFlags |= 0x2) & ~0x41;
        }
        if (phase4 == 7 && hintText != null) {
            textRenderers[0].setStyle(9);
            String text = expandMarkers(hintText);
            GameMain.graphics.setClip(0, 0, 240, 320);
            if (text != null) {
                textRenderers[0].setPalette(0);
                textRenderers[0].drawString(canvas, text, 0, 240, 6);
            }
            textRenderers[0].setStyle(5);
        }
        // Limits the menu labels to the bottom 30 pixels.
        GameMain.graphics.setClip(0, 290, 240, 30);
        drawMenuLabelsSafe();
    }

    private static void drawQuestionCounter(Graphics g) {
        // Shows a 1-based "n/total" and is hidden once currentEntry reaches the total.
        if (currentEntry < (levelTable2[worldIndex][stageIndex]).length) {
            textRenderers[0].setPalette(0);
            textRenderers[0].drawString(g, (currentEntry + 1) + "/" + (levelTable2[worldIndex][stageIndex]).length, 120, 319, 33);
        }
    }

    private static void drawTitle(Graphics g) {
        textRenderers[0].setPalette(0);
        textRenderers[0].drawString(g, titleText, 15, 202, 0);
    }

    private static void setChoiceTitle(String text) {
        titleText = text;
        // Wrapped to 210 pixels.
        titleText = textRenderers[0].wrap(titleText, 320 - 110);
    }

}

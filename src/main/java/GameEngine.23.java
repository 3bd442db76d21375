import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain {
    private static int tickCounter;
    private static int frameStep;
    public static boolean soundEnabled;
    public static boolean fastMode;
    private static boolean scriptsEnabled;
    private static int leftSoftKey;
    private static int rightSoftKey;
    static SpriteFont[] sprites;
    private static SpriteFont[] hudSprites;
    static SpriteFont[] fonts;
    static SpriteFont[] iconSprites2;
    public boolean dirty;
    public boolean dirty2;
    private static int itemCount = 0;
    private int barState;
    public static boolean debugMode;
    static int frameCounter;
    private static int blinkTimer3 = 0;
    private static int elapsedMs;
    private static int bestScore;
    private static int worldIndex;
    private static int stageIndex;
    private static int currentEntry;
    private static boolean answerShown;
    private static boolean isCorrect;
    private static boolean isModeThree;
    private static byte categoryIndex;
    private static String promptText;
    private static String hintText;
    private static String titleText;
    private static int idleTimeout = -1;
    private static int dataOffset;
    private static int drawColor;
    private static int redrawFlags;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    private static short[][] menuScripts;
    private static int cacheCount;
    private static String[] lineTexts;
    private static String lastLine;
    private static byte[] lineFlags;
    private static short[][] wrapCache;
    private static int wrapCount;
    private static String[] wrapTexts;
    private static int originX;
    private static int originY;
    private static int maxWidth;
    private static int layoutStyle;
    private static short[] runBuffer;
    private static int runLength;
    private static int textCount;
    private static int lineOffsetY;
    private static boolean lineBreakPending;
    private static int alignMode;
    private static int lineState;
    private static ImageLayer[] cursorMarkers;
    private static int lastPhase = -1;
    private static short[] shortTableC = {344, 346, 348, 350, 352, 354, 356, 358, 360, 362};
    private static boolean[] flagTable;
    private static short[][] layoutTable;
    private static int[][][] levelTable2;
    private static SpriteFont[] hudIcons;
    private static String currentLine;
    private static int bannerIndex;
    private static long countdownMs;
    private static Graphics savedGraphics;
    private static int phase4;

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
            parts[k] = GameMain.getString(id);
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
        return GameMain.getString(id);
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
            return GameMain.getString(shortTableC[index] + 1);
        return GameMain.getString(shortTableC[index]);
    }

    private static String getText(int id) {
        return GameMain.getString(id);
    }

    private static String getShiftedText(int id) {
        // Ids handed to this method are offset by 543 before the lookup.
        return GameMain.getString(id + 542 + 1);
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
        if (frameCounter == -8)
            return s.charAt(index) & 255;
        return s.charAt(index);
    }

    private static String formatAmount(int amount) {
        String res = "";
        // These frame values put "$" in front, with "-$" for negatives. The others append it, and
        // a sign comes from groupDigits.
        if (frameCounter == 1 || frameCounter == 5 || frameCounter == -10) {
            if (amount < 0) {
                res = "-$" + groupDigits(Math.abs(amount));
            } else {
                res = "$" + groupDigits(amount);
            }
        } else if (frameCounter != -7 && frameCounter != -9 && frameCounter != -12) {
            if (frameCounter == 3 || frameCounter == 4 || frameCounter == 2 || frameCounter == -8 || frameCounter == -11) {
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
        if (frameCounter != -8) {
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
        if (((frameCounter != 2 && frameCounter != 5 && frameCounter != -8 && frameCounter != -11 && frameCounter != -9) || amount >= 10000)) {
            // Separators are inserted from the right, so the positions still to visit lie to their
            // left and are not shifted, whatever the separator's length. For frameCounter 1,
            // 1234567 becomes "1,234,567". Frame values matched by no branch get no separator.
            for (int pos = res.length() - 3; pos > 0; pos -= 3) {
                if (frameCounter == 1) {
                    res = res.substring(0, pos) + "," + res.substring(pos);
                    continue;
                }
                if (frameCounter == 3 || frameCounter == 4 || frameCounter == -10 || frameCounter == -9) {
                    res = res.substring(0, pos) + "." + res.substring(pos);
                    continue;
                }
                if (frameCounter == 5 || frameCounter == 2 || frameCounter == -11 || frameCounter == -7 || frameCounter == -8 || frameCounter == -12)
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
        int oldClipX = GameMain.clipX();
        int oldClipY = GameMain.clipY();
        int oldClipWidth = GameMain.clipWidth();
        int oldClipHeight = GameMain.clipHeight();
        // Clips to the overlap of the requested rectangle and the current clip, so the fill never
        // draws outside the caller's clip.
        GameMain.screen.setClip(
                (x > oldClipX) ? x : oldClipX,
                (y > oldClipY) ? y : oldClipY,
                ((x + w < oldClipX + oldClipWidth) ? x + w : oldClipX + oldClipWidth) - ((x > oldClipX) ? x : oldClipX),
                ((y + h < oldClipY + oldClipHeight) ? y + h : oldClipY + oldClipHeight) - ((y > oldClipY) ? y : oldClipY));
        int oldColor = GameMain.currentColor();
        GameMain.screen.setColor(drawColor);
        GameMain.screen.fillRect(x, y, w, h);
        // Restores the caller's color and clip afterwards.
        GameMain.screen.setColor(oldColor);
        GameMain.screen.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void initLayout(int x, int y, int width, int style, int mode) {
        if (mode == 0) {
            wrapCache = new short[20][];
            wrapCount = 0;
            wrapTexts = new String[40];
        } else {
            menuScripts = new short[20][];
            lineFlags = new byte[20];
            lineTexts = new String[40];
            lastLine = null;
            blinkTimer3 = 0;
            cacheCount = 0;
        }
        originX = x;
        originY = y;
        maxWidth = width;
        layoutStyle = style;
        lastPhase = -1;
        // 160 shorts hold 40 runs of four, matching the 40 slots of the text arrays. Only 20
        // commits fit in menuScripts.
        runBuffer = new short[160];
        textCount = 0;
        runLength = 0;
        lineOffsetY = 0;
        lineBreakPending = false;
        alignMode = 0;
        lineState = -1;
        currentLine = null;
        bannerIndex = 0;
        // The markers are built once and reused, so sprites[0] and backgroundImage must be ready
        // before the first call. Only markers 2 and 3 follow the layout.
        if (cursorMarkers == null) {
            cursorMarkers = new ImageLayer[4];
            cursorMarkers[0] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[1] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[2] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[3] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[0].setFrame(0, -1);
            cursorMarkers[1].setFrame(1, -1);
            cursorMarkers[2].setFrame(2, -1);
            cursorMarkers[3].setFrame(3, -1);
            cursorMarkers[0].setBackground(backgroundImage, 0, 0);
            cursorMarkers[1].setBackground(backgroundImage, 0, 0);
            cursorMarkers[2].setBackground(backgroundImage, 0, 0);
            cursorMarkers[3].setBackground(backgroundImage, 0, 0);
            cursorMarkers[0].setPosition(104, 317);
            cursorMarkers[1].setPosition(136, 317);
        }
        cursorMarkers[2].setPosition((originX + (maxWidth >> 1)), originY);
        // Marker 3 sits 6 pixels above marker 2, both centred on the layout width.
        cursorMarkers[3].setPosition((originX + (maxWidth >> 1)), originY - 1 - 5);
        redrawFlags |= 0x1000;
    }

    private static void clearLineCache(int mode) {
        // Mode 0 releases the wrap cache; any other mode releases the menu scripts, mirroring
        // initLayout.
        if (mode == 0) {
            if (wrapCache != null)
                for (int i = 0; i < 20; i++)
                    wrapCache[i] = (short[]) null;
            wrapCache = (short[][]) null;
            wrapTexts = (String[]) null;
            wrapCount = 0;
            return;
        }
        if (menuScripts != null)
            for (int i = 0; i < 20; i++)
                menuScripts[i] = (short[]) null;
        menuScripts = (short[][]) null;
        lineTexts = (String[]) null;
        lastLine = null;
        cacheCount = 0;
    }

    // "\B" starts an indented block, "\E" ends each indented segment.
    private static void addWrappedLine(String text, int flag) {
        // Index 0 does not count, so a text starting with "\B" is laid out as a plain line. Every
        // "\B" must be followed by a "\E", or substring throws.
        if (text.indexOf("\\B") > 0) {
            String head = text;
            int start = text.indexOf("\\B");
            String rest = head;
            currentLine = fonts[0].wrapText(head.substring(0, start), maxWidth);
            fonts[0].measure(currentLine);
            // lastHeight reflects the measure call just above, so measuring must come before this
            // read.
            int lineH = SpriteFont.lastHeight() + fonts[0].lineGap();
            // Each run is four shorts: kind, x, y and an index into lineTexts. Kind 3 is the
            // heading and kind 4 an indented segment.
            runBuffer[runLength++] = 3;
            runBuffer[runLength++] = (short) originX;
            runBuffer[runLength++] = (short) (originY + lineOffsetY);
            runBuffer[runLength++] = (short) textCount;
            lineTexts[textCount++] = currentLine;
            lineOffsetY += lineH;
            do {
                String tail = rest.substring(start + 2);
                int end = tail.indexOf("\\E");
                String segment = tail.substring(0, end);
                rest = tail.substring(end + 2);
                // Segments are indented by 10 pixels and wrapped 10 pixels narrower, so their
                // right edge matches plain lines.
                currentLine = fonts[0].wrapText(segment, maxWidth - 10);
                fonts[0].measure(currentLine);
                int segH = SpriteFont.lastHeight() + fonts[0].lineGap();
                runBuffer[runLength++] = 4;
                runBuffer[runLength++] = (short) (originX + 10);
                runBuffer[runLength++] = (short) (originY + lineOffsetY);
                runBuffer[runLength++] = (short) textCount;
                lineTexts[textCount++] = currentLine;
                lineOffsetY += segH;
            } while ((start = rest.indexOf("\\B")) >= 0);
            return;
        }
        currentLine = fonts[0].wrapText(text, maxWidth);
        fonts[0].measure(currentLine);
        int lineH = SpriteFont.lastHeight() + fonts[0].lineGap();
        runBuffer[runLength++] = 0;
        if (alignMode == 0) {
            runBuffer[runLength++] = (short) originX;
        } else if (alignMode == 1) {
            // The subtraction binds before the shift: with a width of 200 and a line of 120, x is
            // originX + 40.
            runBuffer[runLength++] = (short) (originX + (maxWidth - SpriteFont.lastWidth() >> 1));
        }
        runBuffer[runLength++] = (short) (originY + lineOffsetY);
        runBuffer[runLength++] = (short) textCount;
        lineTexts[textCount++] = currentLine;
        lineOffsetY += lineH;
    }

    private static void commitLineCache(int mode) {
        // An entry already marked 100 keeps that mark; any other entry takes the current
        // lineState.
        if (lineFlags[cacheCount] != 100)
            lineFlags[cacheCount] = (byte) lineState;
        // A lineState of 100 applies to a single commit only.
        if (lineState == 100)
            lineState = -1;
        // Copied into a new array so runBuffer can be reused for the next entry.
        menuScripts[cacheCount] = new short[runLength];
        for (int i = 0; i < runLength; i++)
            menuScripts[cacheCount][i] = runBuffer[i];
        runLength = 0;
        lineOffsetY = 0;
        cacheCount++;
    }

    private void paintScreen(Graphics canvas) {
        boolean isInactive = false;
        switch (phase4) {
            case 1:
                GameMain.screen.setClip(0, 0, 240, 320);
                drawBottomBar(GameMain.screen);
                GameMain.screen.setClip(0, 0, 240, 200);
                GameMain.setColor(0);
                GameMain.fillRect(0, 0, 240, 200);
                GameMain.screen.setClip(0, 0, 240, 320);
                drawBanner(canvas);
                redrawFlags |= 0x2;
                break;
            case 2:
                setMenuSelection(4, -1);
                paintScene(canvas);
                drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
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
                    drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                    // Clears 0x200 so the panel is built once, and sets 0x40 so the block after
                    // the switch blits the background image.
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics)
                        canvas = savedGraphics;
                }
                break;
            case 3:
                paintScene(canvas);
                drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if (idleTimeout <= 0) {
                    if ((redrawFlags & 0x200) != 0) {
                        if (canvas != backGraphics) {
                            savedGraphics = canvas;
                            canvas = backGraphics;
                        }
                        canvas.setClip(0, 181, 240, 139);
                        drawBottomBar(canvas);
                        drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                        drawTitle(canvas);
                        drawQuestionCounter(canvas);
                        redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                        if (canvas == backGraphics) canvas = savedGraphics;
                    }
                    if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                        canvas.setClip(0, 181, 240, 139);
                        canvas.drawImage(backgroundImage, 0, 0, 0);
                        drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                        if (isModeThree) {
                            drawSecondary(canvas);
                        } else {
                            drawPrimary(canvas);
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
                drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                    drawTitle(canvas);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) canvas = savedGraphics;
                }
                if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                    canvas.setClip(0, 181, 240, 139);
                    canvas.drawImage(backgroundImage, 0, 0, 0);
                    drawPrompt(canvas, 0, -1, 513, 3, ((519) + computeOffset(worldIndex, stageIndex)));
                    if (isModeThree) {
                        drawSecondary(canvas);
                    } else {
                        drawPrimary(canvas);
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
                    String msg = GameMain.getString(msgId);
                    short[] widths = fonts[3].wrapLines(msg, 140);
                    fonts[3].drawLines(GameMain.screen, msg, widths, GameMain.screenWidth() >> 1, 95, 0, -1, 0x3);
                }
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 0, 240, 320);
                    if (isCorrect) {
                        fonts[0].setStyle(9);
                        fonts[0].setPalette(0);
                        hudSprites[7].setPalette(0);
                        hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                        drawPrompt(canvas, 1, 1, 514, 4, -1);
                    } else {
                        fonts[0].setStyle(11);
                        fonts[0].setPalette(0);
                        hudSprites[7].setPalette(3);
                        hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                        drawPrompt(canvas, 2, 0, 515, 5, -1);
                    }
                    promptText = resolveText(promptText);
                    fonts[0].drawString(canvas, promptText, 0, 250, 6);
                    fonts[0].setStyle(5);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) {
                        canvas = savedGraphics;
                    }
                }
                break;
            case 6:
                paintScene(canvas);
                drawPrompt(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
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
                    currentLine = fonts[0].wrapText(chooseScoreText(pct, bestScore, false), 120);
                    fonts[0].measure(currentLine);
                    int boxH = SpriteFont.lastHeight() + 10;
                    int boxW = SpriteFont.lastWidth() + 10;
                    fonts[0].drawString(canvas, currentLine, 104 + (boxW >> 1), 248 - (boxH >> 1) + 5, 17);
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
                    fonts[0].setPalette(0);
                    hudSprites[7].setPalette(0);
                    hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                    drawPrompt(canvas, 1, 1, 514, 4, -1);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) {
                        canvas = savedGraphics;
                    }
                }
                if (isReady(500)) {
                    int panelY = (hintText != null) ? 280 : 260;
                    fonts[0].setPalette(0);
                    fonts[0].drawString(canvas, GameMain.getString(488), 120, panelY, 3);
                } else {
                    // Until isReady(500) is true, 0x200 is set again, so the panel is rebuilt
                    // every frame.
                    redrawFlags |= 0x200;
                }
                break;
            default:
                break;
        }
        GameMain.screen.setClip(0, 0, 240, 320);
        if (phase4 == 7 || phase4 == 5 || phase4 == 4 || phase4 == 2 || phase4 == 3) {
            int y = -20;
            // One icon per point of bestScore, each 2 pixels above the previous.
            for (int n = 0; n < bestScore; n++) {
                hudIcons[20].drawFrameTransformed(GameMain.screen, 0, 228, y, 0, 0, 0);
                y -= 2;
            }
        }
        if (phase4 == 7) {
            drawPrompt(canvas, 1, 1, 514, 4, -1);
        } else if (phase4 == 5) {
            if (isCorrect) {
                drawPrompt(canvas, 1, 1, 514, 4, -1);
            } else {
                drawPrompt(canvas, 2, 0, 515, 5, -1);
            }
        }
        if (isInactive) {
            Graphics graphics = canvas;
            canvas.setClip(174, 191, 70, 20);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // Counts down from 60 seconds in milliseconds. At 10 seconds or less both fonts switch
            // palette.
            int remaining = 60000 - elapsedMs;
            SpriteFont digits = hudIcons[2];
            if (remaining <= 10000) {
                digits.setPalette(1);
                fonts[0].setPalette(4);
            } else {
                digits.setPalette(0);
                fonts[0].setPalette(0);
            }
            int rightX = GameMain.screenWidth() - 5;
            int limit = 100;
            String timerText = GameMain.getString(100);
            fonts[0].measure(timerText);
            // elapsedMs % 1000 / 100 > 5 holds for the last 400 ms of each second, so under 5
            // seconds the label and digit blink.
            if (remaining > 5000 || elapsedMs % 1000 / 100 > 5)
                fonts[0].drawString(graphics, timerText, 234, 206, 40);
            int numX = rightX - (SpriteFont.letterSpacing + fonts[0].charWidth());
            // Two digits from 10 seconds up: with 42300 ms left, "2" is drawn at numX and "4" to
            // its left. Below zero a blinking "0" is shown.
            if (remaining >= 10000) {
                digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
                int tensX = numX - (fonts[0].charWidth() + 2);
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
            fonts[0].setStyle(9);
            String text = resolveText(hintText);
            GameMain.screen.setClip(0, 0, 240, 320);
            if (text != null) {
                fonts[0].setPalette(0);
                fonts[0].drawString(canvas, text, 0, 240, 6);
            }
            fonts[0].setStyle(5);
        }
        // Limits the menu labels to the bottom 30 pixels.
        GameMain.screen.setClip(0, 290, 240, 30);
        drawMenuLabelsSafe();
    }

    private static void drawQuestionCounter(Graphics g) {
        // Shows a 1-based "n/total" and is hidden once currentEntry reaches the total.
        if (currentEntry < (levelTable2[worldIndex][stageIndex]).length) {
            fonts[0].setPalette(0);
            fonts[0].drawString(g, (currentEntry + 1) + "/" + (levelTable2[worldIndex][stageIndex]).length, 120, 319, 33);
        }
    }

    private static void drawTitle(Graphics g) {
        fonts[0].setPalette(0);
        fonts[0].drawString(g, titleText, 15, 202, 0);
    }

    private static void setTitle(String text) {
        titleText = text;
        // Wrapped to 210 pixels.
        titleText = fonts[0].wrapText(titleText, 320 - 110);
    }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain {

    private static void initLevelList() {
        int[] values = new int[shortTableB.length];
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = levelData[idx][0];
            // Clears bitMask so no level starts out disabled in the list.
            values[idx] &= ~bitMask;
        }
        setItems(10, values, 5, false);
        int maxWidth = 0;
        for (int index = 0; index < shortTableB.length; index++) {
            short code;
            String text = GameMain.getText(code = shortTableB[index]);
            textRenderers[2].measure(text);
            if (Animation.lastWidth > maxWidth) {
                maxWidth = Animation.lastWidth;
            }
        }
        int freeWidth;
        // Centres the widest label. When less than 36 pixels would be left free, a fixed 18-pixel
        // margin is used instead. For example, with width 240 and maxWidth 150 this gives 45.
        if ((freeWidth = GameMain.screenWidth() - maxWidth) < 36) {
            textX2 = 18;
        } else {
            textX2 = freeWidth >> 1;
        }
        counterP = 0;
        // Without any unlocked id no row can match, so the scan for the first unlocked row is
        // skipped.
        if (captureCount > 0) {
            while (!isUnlocked(counterP)) {
                counterP++;
            }
        }
    }

    private static boolean isLabelBefore(int firstId, int secondId) {
        int firstCopy = firstId;
        String firstLabel = GameMain.getText(firstId);
        int secondCopy = secondId;
        String secondLabel = GameMain.getText(secondId);
        // When stateCounter is -8, raw String.compareTo order is used and no sort keys are built.
        if (stateCounter != -8) {
            firstLabel = toSortKey(firstLabel);
            secondLabel = toSortKey(secondLabel);
        }
        // Equal labels count as "before". The scans in sortLevels stop on their index bounds
        // rather than on a strict comparison.
        if (firstLabel.compareTo(secondLabel) <= 0) {
            return true;
        }
        return false;
    }

    // Quicksort of the rows by the label text of their first entry.
    private static void sortLevels(short[][] table, int low, int high) {
        int pivotPos;
        // Sorts the inclusive range low..high with the last row as pivot. It recurses on the left
        // part and loops on the right part, so only the left side deepens the stack.
        for (; high > low; low = pivotPos + 1) {
            int pivot = high;
            int left = low;
            short[][] arr = table;
            int leftScan = left - 1;
            int rightScan = pivot;
            while (rightScan > leftScan) {
                do {
                    leftScan++;
                } while (isLabelBefore(arr[leftScan][0], arr[pivot][0]) && leftScan < pivot);
                short value;
                do {
                    value = arr[pivot][0];
                    rightScan--;
                } while (isLabelBefore(value, arr[rightScan][0]) && rightScan > left && rightScan != left);
                if (leftScan >= rightScan) {
                    break;
                }
                // Whole rows are swapped, so all columns of a row stay together.
                swapLevels(arr, leftScan, rightScan);
            }
            swapLevels(arr, leftScan, pivot);
            pivotPos = leftScan;
            sortLevels(table, low, pivotPos - 1);
        }
    }

    private static void swapLevels(short[][] table, int first, int second) {
        short[] temp = table[first];
        table[first] = table[second];
        table[second] = temp;
    }

    private static void drawLevelList() {
        int selected = intTableO[counterP] & ~flagMaskHigh;
        int visibleCount = 0;
        if (phase4 == 0) {
            GameMain.graphics.setClip(0, 65, 240, 104);
            // During the slide, one extra row is drawn so the row entering the window fills the
            // gap left by the one leaving it.
            visibleCount = counterS + 1;
            // After six frames the slide ends. The wrapped text of string id selected + 1 is
            // prepared for the detail view.
            if (countdownMs == 6L) {
                phase4 = 4;
                countdownMs = 0L;
                int labelIndex;
                wrappedText = textRenderers[0].wrap(GameMain.getText(labelIndex = selected + 1), 222);
            } else {
                wrappedText = null;
                countdownMs += 1L;
            }
        } else if (phase4 == 4) {
            visibleCount = counterS;
            GameMain.graphics.setClip(0, 0, 240, 320);
            int labelIndex;
            wrappedText = textRenderers[0].wrap(GameMain.getText(labelIndex = selected + 1), 222);
            textRenderers[0].measure(wrappedText);
            textRenderers[0].setPalette(0);
            textRenderers[0].drawString(GameMain.graphics, wrappedText, 120, 258 + (stateCounter == -8 ? 4 : 0), 3);
            textRenderers[0].setPalette(1);
            Animation font = textRenderers[3];
            Graphics canvas = GameMain.graphics;
            int selectedCopy = selected;
            font.drawString(canvas, GameMain.getText(selected), 120, 196, 3);
            GameMain.graphics.setClip(0, 65, 240, 104);
            redrawFlags &= ~4;
        }
        int rowCount = visibleCount;
        // Slide offset grows over the six animation frames. For example, countdownMs 3 gives 20 *
        // 3 / 6 = 10 pixels, which is half of a 20-pixel row.
        int scrollStep = (int) (20L * countdownMs / 6L);
        int slideOffset = phase4 == 4 ? 0 : -20;
        if (!movingUp) {
            scrollStep = -scrollStep;
            slideOffset = -slideOffset;
        }
        int rowY = 0;
        int selectedFlags = intTableO[counterP] & ~flagMaskHigh;
        GameMain.graphics.setClip(0, 59, 240, 104);
        for (int row = 0; row < rowCount; row++) {
            // Row indices wrap modulo counterR, so counterR must be nonzero.
            int index = (counterQ + row) % counterR;
            int flagsCopy = intTableO[index] & ~flagMaskHigh;
            if (selectedFlags == flagsCopy) {
                if (index == counterP && phase4 == 4) {
                    textRenderers[2].setPalette(1);
                    hudIcons[18].drawFrame(GameMain.graphics, 10, GameMain.screenWidth() >> 1, rowY + 79 + slideOffset + 3, 0);
                } else {
                    textRenderers[2].setPalette(1);
                }
            } else {
                textRenderers[2].setPalette(0);
            }
            if (isUnlocked(index)) {
                sprites[0].drawFrame(GameMain.graphics, 6, textX2 - 9, rowY + 79 + slideOffset + scrollStep + 2, 0, 0, 0);
            }
            Animation font = textRenderers[2];
            Graphics canvas = GameMain.graphics;
            int flagsCopy2 = flagsCopy;
            font.drawString(canvas, GameMain.getText(flagsCopy), textX2, rowY + 79 + slideOffset + scrollStep, 6);
            rowY += 20;
        }
        redrawFlags |= 2;
        GameMain.graphics.setClip(0, 0, 240, 320);
    }

    private static void updateWidgets() {
        for (int idx = 0; idx < labels4.length; idx++) {
            labels4[idx].advance(1);
            labels4[idx].draw();
        }
    }

    private static boolean isUnlocked(int levelIdx) {
        boolean found = false;
        // Linear search of the first captureCount ids. The array holds 8 ids.
        for (int k = 0; k < captureCount && !found; k++) {
            if (levelData[levelIdx][1] == captureSlots[k]) {
                found = true;
            }
        }
        return found;
    }

    private static boolean handleNavigation() {
        int key = GameMain.getKey();
        int previousCounter = counterP;
        if (key != 1 && key != 8) {
            if (key == 2 || key == 14) {
                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                if (++counterP == counterR) {
                    counterP = 0;
                }
                movingUp = false;
            }
        } else {
            SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
            if (--counterP < 0) {
                counterP = counterR - 1;
            }
            movingUp = true;
        }
        if (key == 7 || key == 9) {
            SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
            // Steps at least once, then keeps stepping with wrap until it reaches an unlocked row.
            // When captureCount is 0 it moves exactly one row.
            do {
                if (--counterP < 0) {
                    counterP = counterR - 1;
                }
                movingUp = true;
            } while (!isUnlocked(counterP) && captureCount > 0);
        } else if (key == 13 || key == 15) {
            SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
            do {
                if (++counterP == counterR) {
                    counterP = 0;
                }
                movingUp = false;
            } while (!isUnlocked(counterP) && captureCount > 0);
        }
        // Keeps the selection centred with counterS >> 1 rows above it, clamped at both ends. With
        // counterS 5 and counterR 10, counterP 6 gives 6 + 2 < 10, so counterQ is 4.
        if (counterP - (counterS >> 1) - 1 < 0) {
            counterQ = 0;
            showScrollbar = true;
            if (counterP - (counterS >> 1) == 0 && movingUp) {
                showScrollbar = false;
            }
        } else if (counterP + (counterS >> 1) >= counterR) {
            showScrollbar = true;
            counterQ = counterR - counterS;
        } else {
            showScrollbar = false;
            if (counterP + (counterS >> 1) == counterR - 1 && movingUp) {
                showScrollbar = true;
            }
            counterQ = counterP - (counterS >> 1);
        }
        if (previousCounter != counterP) {
            // Equivalent to setting bits 4 and 0x10. It is set only when the selection actually
            // moved.
            redrawFlags = (redrawFlags |= 4) | 0x10;
            return true;
        }
        return false;
    }

    // Builds a sort key: a two-byte UTF-8 initial is folded to its base letter plus a rank digit.
    private static String toSortKey(String text) {
        // The text must have at least one character, and at least two when it starts with a
        // non-ASCII byte, because substring(2) runs on that path.
        String first = text.substring(0, 1);
        String rest = text.substring(1);
        int firstChar;
        String key;
        // An ASCII initial gets rank "0", so it sorts before every variant key of the same letter,
        // which carry ranks 1 to 3.
        if ((firstChar = charCodeAt(text, 0)) < 128) {
            key = new StringBuffer().append(first).append("0").toString();
        } else {
            // Decodes the two-byte UTF-8 sequence into its code point: the low 5 bits of the lead
            // byte and the low 6 bits of the next byte. For example, 0xC3 followed by 0x80 gives
            // (3 << 6) | 0 = 192, which falls in the 192..197 range and yields "A0".
            int code = (firstChar & 0x1f) << 6 | charCodeAt(text, 1) & 0x3f;
            String prefix = "";
            rest = text.substring(2);
            switch (code) {
                case 130:
                    key = "C1";
                    break;
                case 132:
                    key = "D1";
                    break;
                case 134:
                    key = "E1";
                    break;
                case 136:
                    key = "N1";
                    break;
                case 138:
                    key = "S1";
                    break;
                case 139:
                    key = "R1";
                    break;
                case 142:
                    key = "Z1";
                    break;
                case 145:
                    key = "T1";
                    break;
                case 162:
                    key = "G1";
                    break;
                case 164:
                    key = "S2";
                    break;
                case 166:
                    key = "A1";
                    break;
                case 168:
                    key = "C2";
                    break;
                case 172:
                    key = "Z3";
                    break;
                case 175:
                    key = "E2";
                    break;
                case 178:
                    key = "Z2";
                    break;
                case 180:
                    key = "N2";
                    break;
                case 182:
                    key = "S3";
                    break;
                case 184:
                    key = "I1";
                    break;
                case 185:
                    key = "L1";
                    break;
                case 208:
                    key = "D2";
                    break;
                case 216:
                    key = "O1";
                    break;
                case 221:
                    key = "Y1";
                    break;
                case 223:
                    key = "S0s";
                    break;
                default:
                    if (code >= 192 && code <= 197) {
                        key = "A0";
                        break;
                    }
                    if (code == 198) {
                        key = "A0e";
                        break;
                    }
                    if (code == 199) {
                        key = "C0";
                        break;
                    }
                    if (code >= 200 && code <= 203) {
                        key = "E0";
                        break;
                    }
                    if (code >= 204 && code <= 207) {
                        key = "I0";
                        break;
                    }
                    if (code == 209) {
                        key = "N0";
                        break;
                    }
                    if (code >= 210 && code <= 214) {
                        key = "O0";
                        break;
                    }
                    if (code >= 217 && code <= 220) {
                        key = "U0";
                        break;
                    }
                    // Any initial not listed sorts after all the mapped letters. The prefix here
                    // is always empty.
                    key = new StringBuffer().append(prefix).append("Z9").toString();
                    break;
            }
        }
        // The rest of the text is kept unchanged after the key, so ties on the initial are broken
        // by the remaining characters.
        return new StringBuffer().append(key).append(rest).toString();
    }

    private static void setItems(int startIndex, int[] values, int visibleCount, boolean reset) {
        intTableO = new int[values.length];
        int kept = 0;
        for (int idx = 0; idx < values.length; idx++) {
            // Entries with any flagMaskMid bit are dropped and the kept ones are packed at the
            // front. counterR counts only the kept entries, and the slots after them stay 0.
            if ((values[idx] & flagMaskMid) == 0) {
                intTableO[kept] = values[idx];
                kept++;
            }
        }
        counterR = kept;
        int visibleCopy = visibleCount;
        counterS = visibleCount;
        counterQ = 0;
        // Scrolls the window so the current selection is its last visible row. For example,
        // counterS 5 and counterP 7 give counterQ 3.
        if (counterP > counterS - 1) {
            counterQ = counterP - (counterS - 1);
        }
        // A selection that is out of range or carries bitMask falls back to the first entry
        // without bitMask. If every kept entry carries it, counterP ends at counterR.
        if (counterP < 0 || counterP >= values.length || (intTableO[counterP] & bitMask) == bitMask) {
            int firstFree;
            for (firstFree = 0; firstFree < counterR && (intTableO[firstFree] & bitMask) != 0; firstFree++) {
            }
            counterP = firstFree;
        }
        counterT = -1;
    }

    private static void handleCursorKeys() {
        int key = GameMain.getKey();
        int previousCounter = counterP;
        if (key == 1 || key == 8) {
            do {
                // Moving above the window scrolls it up by one row. The loop stops only on an
                // entry without bitMask.
                if (--counterP < counterQ) {
                    counterQ--;
                }
                if (counterP < 0) {
                    counterP = counterR - 1;
                    // Wrapping to the bottom shows the last counterS rows, or starts at 0 when
                    // there are fewer rows than that.
                    counterQ = 0 > counterR - counterS ? 0 : counterR - counterS;
                }
            } while ((intTableO[counterP] & bitMask) == bitMask);
        }
        if (key == 2 || key == 14) {
            do {
                // Moving below the window scrolls it down by one row. Wrapping to the top resets
                // the window to 0.
                if (++counterP > counterQ + counterS - 1) {
                    counterQ++;
                }
                if (counterP == counterR) {
                    counterP = 0;
                    counterQ = 0;
                }
            } while ((intTableO[counterP] & bitMask) == bitMask);
        }
        if (previousCounter != counterP) {
            redrawFlags = (redrawFlags = (redrawFlags |= 0x4000) | 4) | 0x10;
        }
    }

    private static void drawLevelItems(int x, int y, int width, int height) {
        int barWidth = 140 * blinkTicks / 6;
        if ((redrawFlags & 4) != 0 || (redrawFlags & 1) != 0) {
            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
            // Once the reveal is complete, bit 4 is cleared so the list is not redrawn until a key
            // sets it again.
            if (blinkTicks >= 6) {
                GameMain.graphics.setClip(0, 180, 240, 81);
                redrawFlags &= ~4;
            } else {
                // Reveals the list from the centre of a 140-pixel band starting at x 76. For
                // example, blinkTicks 3 gives a width of 70 and a left edge of 76 + 35 = 111.
                GameMain.graphics.setClip(76 + (140 - barWidth >> 1), 180, barWidth, 81);
            }
            Graphics canvas = GameMain.graphics;
            int unusedRow = 0;
            int textLeft = 146;
            int baseY = 220;
            Graphics canvas1 = canvas;
            // Centres up to counterS rows, spaced 20 pixels apart, around y 220. For example, 3
            // rows are drawn at 200, 220 and 240.
            int textY = baseY - ((counterR < counterS ? counterR : counterS) - 1) * 10;
            // A counterT other than -1 shifts the list down by 10 pixels in total.
            if (counterT != -1) {
                textY -= 10;
                textY += 20;
            }
            for (int row = 0; row < counterR; row++) {
                String text;
                if (intTableO != null) {
                    int flagsValue;
                    text = GameMain.getText(flagsValue = intTableO[row] & ~flagMaskHigh);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    int unusedValue = 0;
                    text = buffer.append(GameMain.getText(0)).append(" ").append(row + 1).toString();
                }
                String trimmed;
                // Trailing spaces are trimmed, so the centred text is measured without them.
                while (true) {
                    trimmed = text;
                    if (charCodeAt(text, trimmed.length() - 1) != 32) {
                        break;
                    }
                    text = trimmed.substring(0, trimmed.length() - 1);
                }
                if (row == 0) {
                    // In these two mode and stage cases row 0 is disabled, and a cursor resting on
                    // it moves to row 1.
                    if (GameMain.gameState == 39 && stageIndex + 1 == byteTableX[worldIndex] && worldIndex + 1 == 3) {
                        intTableO[0] |= bitMask;
                        if (counterP == 0) {
                            counterP++;
                        }
                    } else if (GameMain.gameState == 48 && stageIndex + 1 == 8) {
                        intTableO[0] |= bitMask;
                        if (counterP == 0) {
                            counterP++;
                        }
                    } else {
                        intTableO[0] &= ~bitMask;
                    }
                }
                textRenderers[0].measure(trimmed);
                // Rows with bitMask are skipped, but they still take up their 20-pixel slot.
                if ((intTableO[row] & bitMask) != bitMask) {
                    if (row == counterP) {
                        textRenderers[0].setPalette(textRenderers[0].highlightPalette());
                        textRenderers[0].drawString(canvas1, trimmed, textLeft, textY, 3);
                    } else {
                        textRenderers[0].setPalette(0);
                        textRenderers[0].drawString(canvas1, trimmed, textLeft, textY, 3);
                    }
                }
                textY += 20;
            }
            GameMain.graphics.setClip(0, 0, 240, 320);
            redrawFlags |= 2;
        }
    }

    private void drawProgress() {
        if (progressVisible) {
            GameMain.graphics.setClip(0, 0, 240, 320);
            if (progressClear) {
                GameMain.graphics.setColor(0);
                GameMain.graphics.fillRect(0, 0, 240, 320);
            }
            if (progressVisible) {
                int width;
                // frameCount2 must be greater than 1. For example, frame 5 of 11 gives a width of
                // 120 * 5 / 10 = 60, and the result is capped at 120.
                if ((width = 120 * frame / (frameCount2 - 1)) > 120) {
                    width = 120;
                }
                drawProgressBar(width, 120, false);
            }
        }
    }

    private void onEnterScreen() {
        needsRefresh = true;
        if (textRenderers[0] != null) {
            textRenderers[0].setStyle(7);
        }
        counterP = 0;
        // The last entry is disabled when slot 0 holds 0. The other entries are disabled when
        // their flag reads 0, except entry 0, which is always enabled.
        for (int idx = 0; idx < flags2.length; idx++) {
            if (idx == flags2.length - 1) {
                if (readSlotValue(0, 0) == 0) {
                    flags2[idx] |= bitMask;
                } else {
                    flags2[idx] &= ~bitMask;
                }
            } else if (readFlag(idx, 0) == 0 && idx != 0) {
                flags2[idx] |= bitMask;
            } else {
                flags2[idx] &= ~bitMask;
            }
        }
        setItems(1, flags2, 5, false);
        setMenuSelection(4, -1);
        // Bit 0x2000 of flags skips the level load and banner on this entry. It is cleared below,
        // so the next entry runs them.
        if ((flags & 0x2000) == 0) {
            setMenuSelection(-1, 2);
            if (musicEnabled) {
                flags = 0;
                bannerIndex = 0;
                levelLoaded = true;
                GameMain.openPack("/3");
                byte[] data = GameMain.readEntry(levelIds[worldIndex]);
                GameMain.closePack();
                loadScripts(data);
                // The stored tile is looked up only when both indices fall inside levelTiles.
                if (levelTiles.length > worldIndex && levelTiles[worldIndex].length > stageIndex) {
                    short tileValue = levelTiles[worldIndex][stageIndex];
                    int scan = 0;
                    int foundIndex;
                    // Finds the position of the tile value in scriptIds. When the value is
                    // absent, -1 is passed to startScript.
                    while (true) {
                        if (scan >= scriptIds.length) {
                            foundIndex = -1;
                            break;
                        }
                        if (scriptIds[scan] == tileValue) {
                            foundIndex = scan;
                            break;
                        }
                        scan++;
                    }
                    int index = foundIndex;
                    startScript(index, true);
                }
                // Cleared after loading, so the pack is read only once until musicEnabled is set
                // again.
                musicEnabled = false;
            }
            int stringId;
            bannerSub = GameMain.getText(stringId = 516 + worldIndex);
            int stringIdB;
            bannerSubAlt = GameMain.getText(stringIdB = 530 + computeOffset(worldIndex, stageIndex));
            showBanner(bannerSub, textRenderers[3]);
            doubleSize = true;
            frameIntervalMs = 4000L;
            countdownMs = 4000L;
        }
        flags &= ~0x2000;
        // Net effect is to set 0x300 and clear 0x2000.
        redrawFlags = (redrawFlags = (redrawFlags = (redrawFlags |= 0x300) | 0x100) | 0x200) & ~0x2000;
        setPhase(34);
        musicOn = false;
    }

    private void drawResultScreen() {
        if (menuState == 0) {
            // Once all four values have reached their final state, the page is left as drawn and
            // nothing is redrawn.
            if (scoreShown && timeShown && countShown && bonusShown) {
                return;
            }
            // The current target is saved only when it is not already backGraphics, so
            // savedGraphics never ends up holding backGraphics.
            if (GameMain.graphics != backGraphics) {
                savedGraphics = GameMain.graphics;
                GameMain.graphics = backGraphics;
            }
            GameMain.graphics.setClip(0, 0, 240, 320);
            GameMain.graphics.setColor(0);
            GameMain.fillRect(0, 0, 240, 320);
            hudSprites[7].setPalette(1);
            hudSprites[7].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(1);
            hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(0);
            textRenderers[0].setPalette(0);
            textRenderers[3].setPalette(3);
            int textId = 280;
            String headline = GameMain.getText(280);
            textRenderers[3].drawString(GameMain.graphics, headline, 120, 17, 17);
            int subId;
            String subtitle = GameMain.getText(subId = 519 + computeOffset(worldIndex, stageIndex));
            textRenderers[0].drawString(GameMain.graphics, subtitle, 120, 55, 3);
            textRenderers[0].setPalette(0);
            Animation font = textRenderers[0];
            Graphics canvas = GameMain.graphics;
            int labelA = 283;
            font.drawString(canvas, GameMain.getText(283), 30, 105, 20);
            textRenderers[0].setPalette(0);
            Animation font1 = textRenderers[0];
            Graphics canvas1 = GameMain.graphics;
            int labelB = 282;
            font1.drawString(canvas1, GameMain.getText(282), 30, 80, 20);
            textRenderers[3].setPalette(3);
            Animation font2 = textRenderers[3];
            Graphics canvas2 = GameMain.graphics;
            int labelC = 284;
            font2.drawString(canvas2, GameMain.getText(284), 30, 145, 20);
            hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 296, 0);
            elapsedTicks += GameMain.frameTime;
            textRenderers[0].setPalette(0);
            int countValue;
            // Each figure cycles until its own time mark (1000, 2000, 3000 and 4000 ms of
            // elapsedTicks), then shows its final value. The flag keeps it final on later frames.
            if (elapsedTicks <= 1000 && !countShown) {
                countValue = elapsedTicks % 10;
            } else {
                countValue = bestScore;
                countShown = true;
            }
            textRenderers[0].drawString(GameMain.graphics, new StringBuffer().append("").append(countValue).append("/").append(levelCount).toString(), 210, 80, 24);
            // Average per level rounded half up to whole units, so levelCount must be nonzero. For
            // example, 25500 over 3 gives 8500, which rounds to 9.
            int scoreValue = totalElapsed / levelCount / 1000;
            if (totalElapsed / levelCount % 1000 >= 500) {
                scoreValue++;
            }
            int timeValue;
            if (elapsedTicks <= 2000 && !scoreShown) {
                timeValue = elapsedTicks % 100;
            } else {
                timeValue = scoreValue;
                scoreShown = true;
            }
            textRenderers[0].setPalette(0);
            Animation font3 = textRenderers[0];
            Graphics canvas3 = GameMain.graphics;
            StringBuffer buffer = new StringBuffer().append("\n").append(timeValue).append(" ");
            int textIdB = 100;
            font3.drawString(canvas3, buffer.append(GameMain.getText(100)).toString(), 210, 105, 24);
            if (elapsedTicks <= 3000 && !timeShown) {
                hudIcons[6].drawFrame(GameMain.graphics, elapsedTicks % 13, 180, 140, 24);
            } else {
                timeShown = true;
                hudIcons[6].drawFrame(GameMain.graphics, bonusCount3, 180, 140, 24);
            }
            if (elapsedTicks > 4000 || bonusShown) {
                bonusShown = true;
                int percent;
                // currentEntry + 1 is the divisor. For example, bestScore 3 with currentEntry 4
                // gives 60.
                String bonusText = chooseScoreText(percent = 100 * bestScore / (currentEntry + 1), bestScore, false);
                drawLabelEx(textRenderers[0], 0, bonusText, 105, 210, 110, 150, 0, 20);
            }
            if (scoreShown && timeShown && countShown && bonusShown) {
                drawMenuLabelsSafe();
            }
            if (GameMain.graphics == backGraphics) {
                GameMain.graphics = savedGraphics;
            }
            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
            return;
        }
        if (menuState == 1) {
            // The static page is rebuilt only when bits 0x300 are set, and those bits are cleared
            // afterwards.
            if ((redrawFlags & 0x300) != 0) {
                if (GameMain.graphics != backGraphics) {
                    savedGraphics = GameMain.graphics;
                    GameMain.graphics = backGraphics;
                }
                GameMain.graphics.setClip(0, 0, 240, 320);
                GameMain.graphics.setColor(0);
                GameMain.graphics.fillRect(0, 0, 240, 320);
                hudSprites[7].setPalette(1);
                hudSprites[7].drawFrame(GameMain.graphics, 0, 120, 128, 0);
                hudSprites[5].setPalette(1);
                hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
                hudSprites[5].setPalette(0);
                hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 296, 0);
                textRenderers[0].setPalette(0);
                int textId = 285;
                String headline = GameMain.getText(285);
                textRenderers[3].setPalette(3);
                textRenderers[3].drawString(GameMain.graphics, headline, 120, 17, 17);
                int subId;
                String subtitle = GameMain.getText(subId = 519 + computeOffset(worldIndex, stageIndex));
                textRenderers[0].drawString(GameMain.graphics, subtitle, 120, 55, 3);
                textRenderers[0].setPalette(0);
                textRenderers[0].drawString(GameMain.graphics, wrappedText, 120, 97, 3);
                // The next-stage preview is shown only while the stage offset + 1 is below 8.
                if (computeOffset(worldIndex, stageIndex) + 1 < 8) {
                    int textIdC = 287;
                    String hint = GameMain.getText(287);
                    textRenderers[0].drawString(GameMain.graphics, hint, 30, 140, 20);
                    textRenderers[0].setPalette(5);
                    int textIdD = 286;
                    String label = GameMain.getText(286);
                    String labelLine = new StringBuffer().append(label).append(": ").toString();
                    textRenderers[0].drawString(GameMain.graphics, labelLine, 30, 155, 20);
                    textRenderers[0].measure(labelLine);
                    int nextId;
                    String nextText = GameMain.getText(nextId = 519 + computeOffset(worldIndex, stageIndex + 1));
                    drawLabelEx(textRenderers[0], 5, nextText, 30, 165, GameMain.screenWidth() - 33, GameMain.screenHeight(), 0, 20);
                }
                if (GameMain.graphics == backGraphics) {
                    GameMain.graphics = savedGraphics;
                }
                redrawFlags &= ~0x300;
            }
            // Copies the page to the screen when bit 0x01 or 0x10 is set, then clears 0x10 and
            // sets 2.
            if ((redrawFlags & 0x11) != 0) {
                GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
                redrawFlags = (redrawFlags &= ~0x10) | 2;
            }
            int colorValue = 1509949440;
            // The mask removes the top byte, so drawColor becomes 0.
            drawColor = 0x5a000000 & 0xffffff;
            drawLevelItems(180, 80, 140, 76);
            drawMenuLabelsSafe();
        }
    }
}

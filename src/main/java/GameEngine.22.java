/**
 * Most of this state is static. It is shared by every instance and lasts across handleState calls;
 * only currentBet and barState belong to one instance.
 */
public final class GameEngine extends GameMain {

    /**
     * Runs the entry work for a state. 1 starts a game and clears the totals. 2 loads the next
     * entry's record, or leaves when none is left. 3 to 6 run per-step updates. Every state ends
     * recorded in phase4.
     */
    private void handleState(int state) {
        switch (state) {
            case 1: {
                initSlots();
                bestScore = 0;
                levelCount = 0;
                retryCount2 = 0;
                correctScore = 0;
                countdownMs = 2000;
                totalElapsed = 0;
                elapsedMs = 0;

                // All 9 cells lose their style and their per-cell counters and values.
                for (int i = 0; i < 9; i++) {
                    setCellSprites(i, 0, 0, 0, 0);

                    slotCounters[i]    = 0;
                    slotValues[i]      = 0;
                }

                for (int i = 0; i < bannerSprites.length; i++) {
                    setBannerSprite(i, 0, 0);
                }

                effectMask = 0;
                activeChannelMask = 0;

                if (scriptBlocks != null) {
                    for (int i = 0; i < scriptIds.length; i++) {
                        // Only non-negative indices become -2. Negative markers are left as they
                        // are.
                        if (scriptTimers[i] >= 0) {
                            scriptTimers[i] = -2;
                        }
                    }

                    // Restores the initial value 8.
                    scriptMode = 8;
                    scriptsPaused = false;
                }

                nextAction = 0;
            } break;
            case 2: {
                for (int i = 0; i < bannerSprites.length; i++) {
                    bannerSprites[i] = null;
                }

                cursorPos2 = 0;
                columnIndex = 0;

                for (int i = 0; i < choiceSlots.length; i++) {
                    choiceSlots[i] = -1;
                }

                focusIndex3 = 0;
                answerShown = false;
                movePos = 0;
                countdownMs = 750;
                int prevValue = -1;

                // -1 means no entry has been shown yet, so there is no previous value to compare.
                if (currentEntry != -1) {
                    prevValue = levelTable2[worldIndex][stageIndex][currentEntry];
                }

                // Moves to the next entry. Running past the table's end goes to screen 38 below.
                currentEntry += 1;

                if (currentEntry < levelTable2[worldIndex][stageIndex].length) {

                    int entryValue = levelTable2[worldIndex][stageIndex][currentEntry];
                    // The used-record mask is cleared only when the entry value changes.
                    // Consecutive entries with the same value draw from one record set without
                    // repeats, so such a run must not be longer than that set.
                    if (entryValue != prevValue || currentEntry == -1) {
                        usedSlotMask = 0x0;
                        slotCount = 0;
                    }

                    // Count the records stored in this entry
                    if (slotCount == 0) {
                        int i = entryValue;
                        int pos = 0;
                        int count = 0;


                        GameMain.openPack("/4");
                        byte[] BYTES = GameMain.readEntry(i);

                        while (pos < BYTES.length) {
                            pos = skipRecord(pos, BYTES);
                            count++;
                        }

                        GameMain.closePack();
                        slotCount = count;
                    }

                    // Counts the records not yet used. The mask is an int, so only record indices
                    // 0 to 31 get bits of their own.
                    int r = slotCount;
                    int j = -1;

                    for (int i = 0; i < slotCount; i++) {
                        if ((usedSlotMask & (1 << i)) != 0) {
                            r--;
                        }
                    }


                    // Pick a random record not yet used in this round
                    r = randomInt(0, r);

                    // Walks to the (r+1)-th clear bit. Example: usedSlotMask = 0b0101, slotCount =
                    // 4, r drawn as 1. The first pass lands on bit 0, which is set, so it moves on
                    // to 1. The second pass lands on bit 2, which is set, so it moves on to 3.
                    // qIndex is 3.
                    for (int i = 0; i <= r; i++) {
                        j++;
                        while ((usedSlotMask & (1 << j)) != 0) {
                            j++;
                        }
                    }

                    int qIndex = j;
                    usedSlotMask |= (1 << qIndex);
                    elapsedMs = 0;
                    int slotBase = qIndex;
                    int i = 0;
                    byte[] codesA = new byte[5];
                    byte[] codesB = new byte[4];
                    byte[] codesC = new byte[5];
                    boolean[] hasTile = new boolean[9];
                    boolean[] flagged = new boolean[9];
                    boolean[] hasFlag = new boolean[9];
                    byte[][] subIds = new byte[9][2];
                    boolean[][] hasSubEntry = new boolean[9][2];
                    int[][][] subValues = new int[9][2][];
                    byte[][] sideIds = new byte[2][];
                    byte[][] sideSlots = new byte[2][];
                    int[][] sideValues = new int[2][];
                    actionTargets = null;
                    actionTargetSlots = null;
                    actionValues = null;
                    movePos = 0;
                    moveCodesB = null;
                    moveTypesB = null;
                    moveDelaysB = null;
                    scrollLimit = 0;
                    effectIds = null;
                    effectValues = null;
                    extraEffectIds = null;
                    extraEffectValues = null;

                    for (int ti = 0; ti < 9; ti++) {
                        frameEffectIds[ti] = null;
                        frameEffectValues[ti] = null;
                        frameTimingIds[ti] = null;
                        frameTimingValues[ti] = null;
                    }

                    hintText = null;
                    resetSlots();
                    hintMask = 0;
                    activeMask = 0;
                    activeChannelMask = 0;
                    altIconIndex = -1;
                    for (int ci = 0; ci < 9; ci++) {
                        counters3[ci] = 0;
                    }
                    flagMaskA = 0;
                    flagMaskB = 0;
                    leftTopMask = 0;
                    rightTopMask = 0;
                    leftBottomMask = 0;
                    maskD = 0;
                    maskE = 0;
                    loweredMask = 0;

                    GameMain.openPack("/4");
                    byte[] BYTES = GameMain.readEntry(levelTable2[worldIndex][stageIndex][currentEntry]);

                    for (int si = 0; si < slotBase; si++) {
                        i = skipRecord(i, BYTES);
                    }

                    // Skips the record's first byte, which is not read.
                    i++;
                    // readTextRecord leaves dataOffset just past the string it read. That is how the
                    // cursor moves over text of varying length here and below.
                    String title = readTextRecord(BYTES, i);
                    promptText = readTextRecord(BYTES, dataOffset);
                    int cursor = dataOffset;
                    // Header byte: bit 7 hint present, bits 6 and 5 the mode (0 to 3), bits 4 to 2
                    // the option count (0 to 7).
                    int hasHint = ((BYTES[cursor] >> 7) & 0x1) == 1 ? 1 : 0;
                    isModeOne = ((BYTES[cursor] >> 5) & 0x3) == 1;
                    isModeTwo = ((BYTES[cursor] >> 5) & 0x3) == 2;
                    isModeThree = ((BYTES[cursor] >> 5) & 0x3) == 3;
                    int optionCount = (BYTES[cursor] >> 2) & 0x7;
                    cursor++;

                    if (hasHint != 0) {
                        hintText = readTextRecord(BYTES, cursor);
                        cursor = dataOffset;
                    } else {
                        hintText = null;
                    }

                    categoryIndex = BYTES[cursor];
                    cursor++;
                    codesA[0] = (byte)(BYTES[cursor] >> 4);
                    hasIcons = ((BYTES[cursor] >> 3) & 0x1) == 1;
                    int hasFooter = ((BYTES[cursor] >> 2) & 0x1) == 1 ? 1 : 0;
                    int hasAltIcons = ((BYTES[cursor] >> 1) & 0x1) == 1 ? 1 : 0;
                    cursor++;
                    codesA[1] = (byte) ((BYTES[cursor] >> 4) & 0xF);
                    codesA[2] = (byte) ((BYTES[cursor]) & 0xF);
                    cursor++;
                    codesA[3] = (byte) ((BYTES[cursor] >> 4) & 0xF);
                    codesA[4] = (byte) (BYTES[cursor] & 0xF);
                    cursor++;

                    // A code of 15 marks an empty slot
                    for (int xi = 0; xi < codesA.length; xi++) {
                        codesA[xi] = (codesA[xi] == 15) ? -1 : codesA[xi];
                    }

                    codesB[0] = (byte) ((BYTES[cursor] >> 4) & 0xF);
                    codesB[1] = (byte) ((BYTES[cursor]) & 0xF);
                    cursor++;
                    codesB[2] = (byte) ((BYTES[cursor] >> 4) & 0xF);
                    codesB[3] = (byte) (BYTES[cursor] & 0xF);
                    cursor++;

                    for (int xi = 0; xi < codesB.length; xi++) {
                        codesB[xi] = (codesB[xi] == 15) ? -1 : codesB[xi];
                    }

                    // Five 2-bit codes: four in one byte, the fifth in the top bits of the next.
                    if (isModeThree) {
                        codesC[0] = (byte) ((BYTES[cursor] >> 6) & 0x3);
                        codesC[1] = (byte) ((BYTES[cursor] >> 4) & 0x3);
                        codesC[2] = (byte) ((BYTES[cursor] >> 2) & 0x3);
                        codesC[3] = (byte) (BYTES[cursor] & 0x3);
                        cursor++;
                        codesC[4] = (byte) ((BYTES[cursor] >> 6) & 0x3);
                        cursor++;
                    }

                    // Both indices are stored plus one, so a nibble of 0 gives -1. Example: nibble
                    // 3 gives index 2.
                    byte startIndex = (byte)(((BYTES[cursor] >>4) & 0xF) - 1);
                    hintIndex2 = (byte)(((BYTES[cursor]) & 0xF) - 1);
                    cursor++;

                    // Two 4-bit values per byte
                    if (hasIcons) {
                        // Packed high nibble first. An odd count leaves the last low nibble unread
                        // but still steps past its byte. Example: 5 weights take 3 bytes.
                        cellWeights = new short[layoutTable[categoryIndex].length];
                        for (int wi = 0; wi < layoutTable[categoryIndex].length; wi++) {
                            if ((wi + 1) % 2 != 0) {
                                cellWeights[wi] = (short)((BYTES[cursor] >> 4) & 0xF);
                                if (wi == layoutTable[categoryIndex].length - 1) {
                                    cursor++;
                                }
                            } else {
                                cellWeights[wi] = (short)(BYTES[cursor] & 0xF);
                                cursor++;
                            }
                        }
                    }

                    highlightId = -1;

                    if (hasFooter != 0) {
                        // Only the upper bits of this byte are read; the low nibble is skipped.
                        highlightId = (((int)BYTES[cursor]) >> 4) & 0xFF;
                        cursor++;
                        footerText = readTextRecord(BYTES, cursor);
                        cursor = dataOffset;
                    }

                    int e;

                    if (hasAltIcons != 0) {
                        altIconIndex = (short)((((int)BYTES[cursor]) >> 4) & 0xFF);
                        cursor++;
                        altIconIds = new short[layoutTable[categoryIndex].length];
                        for (e = 0; e < layoutTable[categoryIndex].length; e++) {
                            if ((e % 2) == 0) {
                                altIconIds[e] = (short)((BYTES[cursor] >> 4) & 0xF);
                                if ((e + 1) == layoutTable[categoryIndex].length) {
                                    cursor++;
                                }
                            } else {
                                altIconIds[e] = (short)(BYTES[cursor] & 0xF);
                                cursor++;
                            }
                        }
                    }

                    // Both nibbles are stored plus one. A side that has any sub entries needs a
                    // nibble from 1 to 9 here, or the wrap-around walk starts at tile -1 or past
                    // 8.
                    byte sideStartA = (byte)(((BYTES[cursor] >> 4) & 0xF) - 1);
                    byte sideStartB = (byte)(((BYTES[cursor]) & 0xF) - 1);
                    cursor++;
                    // Big-endian 32-bit. Example: bytes 00 00 01 2C give 300.
                    checksumValue = (BYTES[cursor++] & 255) << 24;
                    checksumValue += (BYTES[cursor++] & 255) << 16;
                    checksumValue += (BYTES[cursor++] & 255) << 8;
                    checksumValue += BYTES[cursor++] & 255;
                    heroX = starCount(checksumValue);
                    // Two unsigned 16-bit big-endian scores, 0 to 65535 each.
                    levelScoreA = (BYTES[cursor++] & 255) << 8;
                    levelScoreA += BYTES[cursor++] & 255;
                    levelScoreB = (BYTES[cursor++] & 255) << 8;
                    levelScoreB += BYTES[cursor++] & 255;
                    int hpMode;

                    // A mode of 3 matches no branch. hideHpText and isInverted keep the values
                    // from the previous record. The same holds for flashModeA below.
                    if ((hpMode = ((int)(BYTES[cursor]) >> 6) & 0x03) == 0) {
                        hideHpText = true;
                        isInverted = false;
                    } else if (hpMode == 1) {
                        hideHpText = false;
                        isInverted = false;
                    } else if (hpMode == 2) {
                        hideHpText = true;
                        isInverted = true;
                    }

                    int flashModeA;

                    if ((flashModeA = ((int)(BYTES[cursor]) >> 4) & 0x03) == 0) {
                        flashPhase = true;
                        flashingA = false;
                    } else if (flashModeA == 1) {
                        flashPhase = false;
                        flashingA = false;
                    } else if (flashModeA == 2) {
                        flashPhase = true;
                        flashingA = true;
                    }

                    int flashModeB;

                    // This is decoded after flashModeA, so mode 1 here clears flashPhase even when
                    // flashModeA set it. Mode 3 changes nothing.
                    if ((flashModeB = ((int)(BYTES[cursor]) >> 2) & 0x03) == 0) {
                        flashingB = false;
                    } else if (flashModeB == 1) {
                        flashPhase = false;
                        flashingB = false;
                    }else if (flashModeB == 2) {
                        flashingB = true;
                    }

                    cursor++;

                    // Five banner bytes: bit 7 visible, bits 6 to 3 colour, bits 2 and 1 state,
                    // bit 0 flagMaskA. The slots were set to null on entering this state, so the
                    // next two calls need setBannerSprite to store a sprite in slot j1.
                    for (int j1 = 0; j1 < 5; j1++) {
                        boolean visible = ((BYTES[cursor] >> 7) & 0x1) == 1;
                        setBannerSprite(j1, (byte)((BYTES[cursor] >> 3) & 0xF), (byte)((BYTES[cursor] >> 1) & 0x3));
                        bannerSprites[j1].setVisible(visible);
                        bannerSprites[j1].setSelected(visible);

                        if ((BYTES[cursor] & 0x1) == 1) {
                            flagMaskA |= 1 << j1;
                        }
                        cursor++;
                    }

                    redrawFlags |= 0x400;

                    // One byte, most significant bit first: bit 7 is banner 0 and bit 3 is banner
                    // 4.
                    for (int j1 = 0; j1 < 5; j1++) {
                        if (((BYTES[cursor] >> (7 - j1)) & 0x1) == 1) {
                            flagMaskB |= 1 << j1;
                        }
                    }
                    cursor++;
                    int shift = 6;

                    // Four 2-bit tile codes per byte
                    for (int ti = 0; ti < 9; ti++) {
                        int tileCode = ((BYTES[cursor] >> (shift)) & 0x3);

                        hasTile[ti] = false;

                        // Codes per tile: 0 is inactive, 2 is active without a data block, and 1
                        // and 3 are active with a data block, 3 also being flagged. Every tile
                        // sets or clears its dirtyMask bit, so no bit carries over from the last
                        // record.
                        if (tileCode == 2) {
                            dirtyMask |= (1 << ti);
                            activeChannelMask |= (1 << ti);
                        } else if (tileCode == 0) {
                            dirtyMask &= ~(1 << ti);
                            activeChannelMask &= ~(1 << ti);
                        } else {
                            hasTile[ti] = true;
                            dirtyMask &= ~(1 << ti);
                            activeChannelMask |= (1 << ti);
                            if (tileCode == 3) {
                                flagged[ti] = true;
                            }
                        }

                        shift -= 2;
                        // 9 codes fill two bytes and the top two bits of a third. The ti == 8 test
                        // steps past that partly used byte.
                        if (shift == -2 || ti == 8) {
                            shift = 6;
                            cursor++;
                        }
                    }

                    // effectMask is only ever OR-ed here. Its bits build up across records until
                    // state 1 clears it.
                    if (((BYTES[cursor] >> 7) & 0x1) == 1) {
                        effectMask |= 0x1;
                    }

                    if (((BYTES[cursor] >> 6) & 0x1) == 1) {
                        effectMask |= 0x2;
                    }

                    if (((BYTES[cursor] >> 5) & 0x1) == 1) {
                        effectMask |= 0x4;
                    }

                    // combinedFlags folds the next three bits onto the same 0x1, 0x2 and 0x4
                    // positions. It is the union of both sets.
                    combinedFlags = effectMask;

                    if (((BYTES[cursor] >> 4) & 0x1) == 1) {
                        combinedFlags |= 0x1;
                    }

                    if (((BYTES[cursor] >> 3) & 0x1) == 1) {
                        combinedFlags |= 0x2;
                    }

                    if (((BYTES[cursor] >> 2) & 0x1) == 1) {
                        combinedFlags |= 0x4;
                    }

                    cursor++;
                    // The count is the top three bits (0 to 7); the rest of the byte is not read.
                    int effectCount = (BYTES[cursor++] >> 5) & 0x07;

                    if (effectCount != 0) {
                        effectIds = new byte[effectCount];
                        effectValues = new int[effectCount];

                        for (int j1 = 0; j1 < effectCount; j1++) {
                            effectIds[j1] = (byte)((BYTES[cursor++] >> 4) & 0xF);

                            // Each effect is an id in a high nibble. A 16-bit big-endian value
                            // follows only when lengthTableB has a non-zero length for that id.
                            // Otherwise the value stays 0 and no bytes are consumed.
                            if (lengthTableB[effectIds[j1]] >= 1) {
                                effectValues[j1] = (BYTES[cursor++] & 0xFF);
                                effectValues[j1] <<= 8;
                                effectValues[j1] += (BYTES[cursor++] & 0xFF);
                            }
                        }
                    } else {
                        effectIds = null;
                        effectValues = null;
                    }

                    int extraCount = (BYTES[cursor++] >> 5) & 0x07;

                    if (extraCount != 0) {
                        extraEffectIds = new byte[extraCount];
                        extraEffectValues = new int[extraCount];

                        for (int m = 0; m < extraCount; m++) {
                            extraEffectIds[m] = (byte)((BYTES[cursor++] >> 4) & 0xF);

                            if (lengthTableB[extraEffectIds[m]] >= 1) {
                                extraEffectValues[m] = (BYTES[cursor++] & 0xFF);
                                extraEffectValues[m] <<= 8;
                                extraEffectValues[m] += (BYTES[cursor++] & 0xFF);
                            }
                        }
                    } else {
                        extraEffectIds = null;
                        extraEffectValues = null;
                    }

                    // Only tiles coded 1 or 3 carry a data block. Tiles coded 0 or 2 consume no
                    // bytes and keep the null effect lists set above.
                    for (int ti = 0; ti < 9; ti++) {
                        if (hasTile[ti]) {
                            for (int si = 0; si < 2; si++) {
                                // Flag byte: bits 7 and 6 are the two sub entries, then the
                                // lowered, E, left-bottom and D masks, then bit 1 for activeMask.
                                // Bit 0 is not read.
                                hasSubEntry[ti][si] = ((BYTES[cursor] >> (7 - si)) & 0x1) == 1;
                            }

                            if (((BYTES[cursor] >> 5) & 0x1) == 1) {
                                loweredMask |= 1 << ti;
                            }

                            if (((BYTES[cursor] >> 4) & 0x1) == 1) {
                                maskE |= 1 << ti;
                            }

                            if (((BYTES[cursor] >> 3) & 0x1) == 1) {
                                leftBottomMask |= 1 << ti;
                            }

                            if (((BYTES[cursor] >> 2) & 0x1) == 1) {
                                maskD |= 1 << ti;
                            }

                            hasFlag[ti] = ((BYTES[cursor] >> 1) & 0x1) == 1;
                            if (hasFlag[ti]) {
                                activeMask |= 1 << ti;
                            }

                            cursor++;

                            // Each sprite byte matches a banner byte: visible bit, 4-bit colour,
                            // 2-bit state, and a low bit that goes into leftTopMask for A and
                            // rightTopMask for B.
                            boolean visibleA = ((BYTES[cursor] >> 7) & 0x1) == 1;
                            byte colorA = (byte)((BYTES[cursor] >> 3) & 0xF);
                            byte stateA = (byte)((BYTES[cursor] >> 1) & 0x3);
                            if ((BYTES[cursor] & 0x1) == 1) {
                                leftTopMask |= 1 << ti;
                            }

                            cursor++;

                            boolean visibleB = ((BYTES[cursor] >> 7) & 0x1) == 1;
                            byte colorB = (byte)((BYTES[cursor] >> 3) & 0xF);
                            byte stateB = (byte)((BYTES[cursor] >> 1) & 0x3);
                            if ((BYTES[cursor] & 0x1) == 1) {
                                rightTopMask |= 1 << ti;
                            }

                            cursor++;

                            delayA[ti] = BYTES[cursor] & 0xFF;
                            cursor++;
                            delayB[ti] = BYTES[cursor] & 0xFF;
                            cursor++;
                            // The three 16-bit fields are big-endian, each 0 to 65535.
                            slotCounters[ti] = (BYTES[cursor++] & 0xFF) << 8;
                            slotCounters[ti] += (BYTES[cursor++] & 0xFF);
                            slotValues[ti] = starCount(slotCounters[ti]);
                            counters3[ti] = (BYTES[cursor++] & 0xFF) << 8;
                            counters3[ti] += (BYTES[cursor++] & 0xFF);
                            slotLabelIds    [ti]    = (BYTES[cursor++] & 0xFF) << 8;
                            slotLabelIds    [ti]    += (BYTES[cursor++] & 0xFF);

                            for (int si = 0; si < 2; si++) {
                                if (hasSubEntry[ti][si]) {
                                    subIds[ti][si] = (byte)((BYTES[cursor++] >> 4) & 0xF);

                                    // lengthTableA gives how many 16-bit values follow this sub
                                    // entry's id.
                                    if (lengthTableA[subIds[ti][si]] >= 1) {
                                        subValues[ti][si] = new int[lengthTableA[subIds[ti][si]]];

                                        for (int j1 = 0; j1 < lengthTableA[subIds[ti][si]]; j1++) {
                                            subValues[ti][si][j1] = (BYTES[cursor++] & 0xFF);
                                            subValues[ti][si][j1] <<= 8;
                                            subValues[ti][si][j1] += (BYTES[cursor++] & 0xFF);
                                        }
                                    } else {
                                        // A sub entry with no listed values still gets one 0. The
                                        // side collection below always reads element [0].
                                        subValues[ti][si] = new int[1];
                                        subValues[ti][si][0] = 0;
                                    }
                                }
                            }

                            int frameEffectCount = (BYTES[cursor++] >> 5) & 0x07;

                            if (frameEffectCount != 0) {
                                frameEffectIds[ti] = new byte[frameEffectCount];
                                frameEffectValues[ti] = new int[frameEffectCount];

                                for (int j1 = 0; j1 < frameEffectCount; j1++) {
                                    frameEffectIds[ti][j1] = (byte)((BYTES[cursor++] >> 4) & 0xF);

                                    if (lengthTableB[frameEffectIds[ti][j1]] >= 1) {
                                        frameEffectValues[ti][j1] = (BYTES[cursor++] & 0xFF);
                                        frameEffectValues[ti][j1] <<= 8;
                                        frameEffectValues[ti][j1] += (BYTES[cursor++] & 0xFF);
                                    }
                                }
                            } else {
                                frameEffectIds[ti] = null;
                                frameEffectValues[ti] = null;
                            }

                            int frameTimingCount = (BYTES[cursor++] >> 5) & 0x07;

                            if (frameTimingCount != 0) {
                                frameTimingIds[ti] = new byte[frameTimingCount];
                                frameTimingValues[ti] = new int[frameTimingCount];

                                for (int j1 = 0; j1 < frameTimingCount; j1++) {
                                    frameTimingIds[ti][j1] = (byte)((BYTES[cursor++] >> 4) & 0xF);

                                    if (lengthTableB[frameTimingIds[ti][j1]] >= 1) {
                                        frameTimingValues[ti][j1] = (BYTES[cursor++] & 0xFF);
                                        frameTimingValues[ti][j1] <<= 8;
                                        frameTimingValues[ti][j1] += (BYTES[cursor++] & 0xFF);
                                    }
                                }
                            } else {
                                frameTimingIds[ti] = null;
                                frameTimingValues[ti] = null;
                            }

                            // Styling comes first. The select and visibility calls below act on
                            // the sprites in cellSprites[ti] afterwards.
                            setCellSprites(ti, colorA, stateA, colorB, stateB);

                            if (flagged[ti]) {
                                cellSprites[ti][0].setSelected(false);
                                cellSprites[ti][1].setSelected(false);
                            } else {
                                cellSprites[ti][0].setSelected(true);
                                cellSprites[ti][1].setSelected(true);
                            }

                            cellSprites[ti][0].setVisible(visibleA);
                            cellSprites[ti][1].setVisible(visibleB);
                        }
                    }

                    // Everything after this works only on the decoded fields.
                    GameMain.closePack();

                    // Collect the sub entries of each side, starting at the side's start tile and wrapping around
                    for (int si = 0; si < 2; si++) {
                        int sideCount = 0;

                        for (int ti = 0; ti < 9; ti++) {
                            if (hasSubEntry[ti][si]) {
                                sideCount++;
                            }
                        }

                        if (sideCount > 0) {
                            sideIds[si] = new byte[sideCount];
                            sideSlots[si] = new byte[sideCount];
                            sideValues[si] = new int[sideCount];
                            int j1 = 0;
                            int idx;

                            if (si == 0) {
                                idx = sideStartA;
                            } else {
                                idx = sideStartB;
                            }

                            // Visits all 9 tiles once, beginning at the side's start tile.
                            // Example: start 7, entries on tiles 2 and 8, gives the order 8 then
                            // 2. A side with no entries leaves its three arrays null.
                            for (int ti = 0; ti < 9; ti++) {
                                if (hasSubEntry[idx][si]) {
                                    sideSlots[si][j1] = (byte)idx;
                                    sideIds[si][j1] = subIds[idx][si];
                                    sideValues[si][j1] = subValues[idx][si][0];
                                    j1++;
                                }

                                if(++idx == 9) {
                                    idx = 0;
                                }
                            }
                        }

                        switch (si) {
                            case 0:
                                actionTargetSlots = sideSlots[si];
                                actionTargets = sideIds[si];
                                actionValues = sideValues[si];
                                break;
                            case 1:
                                moveTypesB = sideSlots[si];
                                moveCodesB = sideIds[si];
                                moveDelaysB = sideValues[si];
                                break;
                        }
                    }

                    setFocus(startIndex);

                    // With fewer than five layout items, and outside mode three, one option per
                    // item is offered.
                    if ((layoutTable[categoryIndex].length < 5) && !isModeThree) {
                        optionCount = layoutTable[categoryIndex].length;
                    }

                    itemSelected = new boolean[optionCount];

                    for (int j1 = 0; j1 < optionCount; j1++) {
                        itemSelected[j1] = false;
                    }

                    if (!isModeThree) {
                        String[] answerLabels = new String[optionCount];
                        // An entry becomes true once its layout item has been placed. The filler
                        // below skips those items.
                        boolean[] unused = new boolean[layoutTable[categoryIndex].length];
                        int remainingSlots = answerLabels.length;
                        short[] answerIconWeights = null;
                        short[] answerIconIds = null;

                        if (hasIcons) {
                            answerIconWeights = new short[answerLabels.length];
                        }

                        if (altIconIndex != -1) {
                            answerIconIds = new short[answerLabels.length];
                        }

                        for (i = 0; i < layoutTable[categoryIndex].length; i++) {
                            unused[i] = false;
                        }

                        for (i = 0; i < answerLabels.length; i++) {
                            answerLabels[i] = null;
                        }

                        for (i = 0; i < answerSlots.length; i++) {
                            answerSlots[i] = -1;
                        }

                        // A listed first code keeps the listed order: label i is codesB[i].
                        // Positions past the listed codes stay null here. The random fill only
                        // runs in the other branch.
                        if (codesB[0] != -1) {
                            i = 0;

                            while ((i < codesB.length) && (codesB[i] != -1)) {
                                answerLabels[i] = lookupText(codesB[i]);

                                if (hasIcons) {
                                    answerIconWeights[i] = cellWeights[codesB[i]];
                                }

                                if (altIconIndex != -1) {
                                    answerIconIds[i] = altIconIds[codesB[i]];
                                }

                                unused[codesB[i]] = true;
                                i++;
                            }

                            // Each answer slot is the index of the same code in codesB. An answer
                            // not found there stays -1.
                            for (i = 0; i < codesA.length; i++) {
                                if (codesA[i] != -1) {
                                    for (int j1 = 0; j1 < codesB.length; j1++) {
                                        if (codesA[i] == codesB[j1]) {
                                            answerSlots[i] = j1;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Place the answers at random free positions
                            for (i = 0; i < codesA.length; i++) {
                                if (codesA[i] != -1) {
                                    // remainingSlots counts the positions still null, so the walk
                                    // below lands on one of them.
                                    int pick = randomInt(0, remainingSlots);

                                    for (int j1 = 0; j1 <= pick; j1++) {
                                        answerSlots[i]++;
                                        while (answerLabels[answerSlots[i]] != null) {
                                            answerSlots[i]++;
                                        }
                                    }

                                    answerLabels[answerSlots[i]] = lookupText(codesA[i]);

                                    if (hasIcons) {
                                        answerIconWeights[answerSlots[i]] = cellWeights[codesA[i]];
                                    }

                                    if (altIconIndex != -1) {
                                        answerIconIds[answerSlots[i]] = altIconIds[codesA[i]];
                                    }

                                    remainingSlots--;
                                    unused[codesA[i]] = true;
                                }
                            }

                            for (i = 0; (codesB[i] != -1) && (i < codesB.length); i++) {
                                int pick = randomInt(0, remainingSlots);
                                int slot = -1;

                                for (int j1 = 0; j1 <= pick; j1++) {
                                    slot++;
                                    while (answerLabels[slot] != null) {
                                        slot++;
                                    }
                                }

                                answerLabels[slot] = lookupText(codesB[i]);

                                if (hasIcons) {
                                    answerIconWeights[slot] = cellWeights[codesB[i]];
                                }

                                if (altIconIndex != -1) {
                                    answerIconIds[slot] = altIconIds[codesB[i]];
                                }

                                remainingSlots--;
                                unused[codesB[i]] = true;
                            }

                            // Fill the remaining positions with random unused items
                            for (i = 0; i < answerLabels.length; i++) {
                                if (answerLabels[i] == null) {
                                    // Draws among layout items not yet placed. Layout length minus
                                    // the labels placed so far is that count when every placed
                                    // item was distinct. Example: 8 items, 4 options, 1 answer
                                    // placed gives remainingSlots 3, so the draw is over 8 - 1 = 7
                                    // items. The layout needs at least optionCount distinct items.
                                    int pick = randomInt(0, layoutTable[categoryIndex].length - (answerLabels.length - remainingSlots));
                                    int slot = -1;

                                    for (int j1 = 0; j1 <= pick; j1++) {
                                        slot++;
                                        while (unused[slot]) {
                                            slot++;
                                        }
                                    }

                                    answerLabels[i] = lookupText(slot);

                                    if (hasIcons) {
                                        answerIconWeights[i] = cellWeights[slot];
                                    }

                                    if (altIconIndex != -1) {
                                        answerIconIds[i] = altIconIds[slot];
                                    }

                                    unused[slot] = true;
                                    remainingSlots--;
                                }
                            }
                        }

                        // From here on, cellWeights and altIconIds are indexed by option position,
                        // not by layout item, and they line up with choiceLabels.
                        if (hasIcons) {
                            cellWeights = answerIconWeights;
                        }

                        if (altIconIndex != -1) {
                            altIconIds = answerIconIds;
                        }

                        choiceLabels = answerLabels;
                    } else {
                        // These aliases reuse the decoded arrays. The labels come from codesA and
                        // codesB, and codesC holds, for each first-column item, the index of its
                        // partner in codesB.
                        byte[] answerLabels = codesC;
                        byte[] remainingSlots = codesB;
                        byte[] itemNames = codesA;
                        // Both counts assume non-empty codes come first. The loops below read
                        // indices 0 to count - 1.
                        i = 0;

                        for (int j1 = 0; j1 < remainingSlots.length; j1++) {
                            if (remainingSlots[j1] != -1) {
                                i++;
                            }
                        }

                        int primaryCount = 0;

                        for (int j1 = 0; j1 < itemNames.length; j1++) {
                            if (itemNames[j1] != -1) {
                                primaryCount++;
                            }
                        }

                        String[] primaryLabels = new String[primaryCount];
                        String[] secondaryLabels = new String[i];
                        int[] originalOrderMapping = new int[primaryCount];
                        int[] shuffledOrderMapping = new int[i];

                        for (int j1 = 0; j1 < primaryCount; j1++) {
                            primaryLabels[j1] = null;
                        }

                        for (i = 0; i < secondaryLabels.length; i++) {
                            secondaryLabels[i] = null;
                        }

                        for (i = 0; i < answerSlots.length; i++) {
                            answerSlots[i] = -1;
                        }

                        // Shuffle both label lists and keep track of how they pair up
                        for (i = 0; i < primaryLabels.length; i++) {
                            int pick = randomInt(0, primaryLabels.length - i);
                            int slot = -1;

                            for (int j1 = 0; j1 <= pick; j1++) {
                                slot++;
                                while (primaryLabels[slot] != null) {
                                    slot++;
                                }
                            }

                            primaryLabels[slot] = lookupText(itemNames[i]);
                            // Records the partner index at the slot this item landed in, so the
                            // pairing follows the shuffle. codesC values must be below the
                            // second-column count.
                            originalOrderMapping[slot] = answerLabels[i];
                        }

                        for (i = 0; i < secondaryLabels.length; i++) {
                            int pick = randomInt(0, secondaryLabels.length - i);
                            int slot = -1;

                            for (int j1 = 0; j1 <= pick; j1++) {
                                slot++;
                                while (secondaryLabels[slot] != null) {
                                    slot++;
                                }
                            }

                            secondaryLabels[slot] = lookupText(remainingSlots[i]);
                            shuffledOrderMapping[i] = slot;
                        }

                        // answerSlots[p] ends up as the shown position of the second-column label
                        // that pairs with the first-column label shown at p. Example: codesC = {1,
                        // 0}, A lands at 1 and B at 0, X at 1 and Y at 0. Then answerSlots[0] =
                        // shuffledOrderMapping[0] = 1, so B pairs with X, and answerSlots[1] = 0,
                        // so A pairs with Y.
                        for (i = 0; i < primaryLabels.length; i++) {
                            answerSlots[i] = shuffledOrderMapping[originalOrderMapping[i]];
                        }

                        choiceLabels = primaryLabels;
                        altItemNames = secondaryLabels;
                    }

                    setChoiceTitle(title);
                    // Wraps at width 190 with the first font. The hint and footer are wrapped only
                    // when the record has them.
                    promptText = textRenderers[0].wrap(promptText, 190);

                    if (hasHint != 0) {
                        hintText = textRenderers[0].wrap(hintText, 190);
                    }

                    if (hasFooter != 0) {
                        footerText = textRenderers[0].wrap(footerText, 190);
                    }
                } else {
                    setPhase(38);
                }

                // -1 marks that there is no effect list. Otherwise scrollLimit stays 0.
                if (effectIds == null) {
                    scrollLimit = -1;
                }

                // Banner 0 showing starts the countdown that state 3 waits on before redrawing.
                // idleTimeout is not touched otherwise.
                if ((bannerSprites[0] != null) && bannerSprites[0].isVisible()) {
                    idleTimeout = 5000;
                }

                redrawFlags |= 0x4000;
                redrawFlags |= 0x200;
            } break;
            case 6: {
                redrawFlags |= 0x200;
            } break;
            case 3: {
                // Runs only once the countdown set in state 2 is used up, or when none was started
                // (initial -1).
                if (idleTimeout <= 0) {
                    redrawFlags = (redrawFlags | 0x4000);
                    redrawFlags = (redrawFlags | 0x200);

                    if (isModeTwo) {
                        setMenuSelection(4, 1);
                    }

                    // hintMask is seeded from activeMask before computeHintMask runs.
                    hintMask = activeMask;
                    computeHintMask();
                }
            } break;
            case 4: {
                movePos = 0;
                scrollLimit = 0;

                // Same marker as above, for the extra effect list.
                if (extraEffectIds == null) {
                    scrollLimit = -1;
                }

                // Adds this record's time to the running total before the delta is applied.
                totalElapsed += elapsedMs;
                setMenuSelection(4, -1);
            } break;
            case 5: {
                // With a highlight id, choiceSlots[0] has to hold a real position by now. It was
                // -1 after state 2.
                if ((highlightId != -1) && lookupText(highlightId).equals(choiceLabels[choiceSlots[0]])) {
                    promptText = footerText;
                }

                hintMask = activeMask;
                // Re-seeds hintMask from this record's activeMask and zeroes the countdown and
                // flash count.
                redrawFlags |= 0x200;
                countdownMs = 0;
                flashCount = 0;

                // Either flashing flag turns flashPhase back on.
                if (flashingA || flashingB) {
                    flashPhase = true;
                }
            }
        }

        // Stored after the switch, so the handlers above still see the previous state here.
        phase4 = state;
    }
}

// This excerpt is part 22 of 29 of the class GameEngine, which extends GameMain. It covers
// the key-handling state machine of a quiz round, the answer checking, the hint mask,
// the script stepping and the sprite-state updates.
public final class GameEngine extends GameMain{

    /*
     * Advances the quiz round by one step for the given key code.
     */
    private void onKeyPressed(int key) {
        // phase4 picks the step. Nearly every branch returns after one piece of work, so each call
        // does one thing. Phase 0 jumps straight to phase 4.
        switch (phase4) {
            case 0:
                phase4 = 4;
                return;
            case 1:
                if (!doubleSize) {
                    doubleSize = true;
                    bannerSub = GameMain.getText(516 + worldIndex);
                    bannerSubAlt = GameMain.getText(530 + computeOffset(worldIndex, stageIndex));
                    // doubleSize guards this block, so the banner texts load and the countdown
                    // doubles once per visit, not on every call.
                    countdownMs <<= 1;
                    startBanner(bannerSub, 0, 13, textRenderers[3]);
                }
                // Keys 5, 11 and 19 skip the banner. The countdown only runs down on calls without
                // one of these keys.
                if (key == 5 || key == 11 || key == 19) {
                    doubleSize = false;
                    effectActive = false;
                    setMenuSelection(4, -1);
                    handleState(2);
                    return;
                } else if ((countdownMs -= GameMain.frameTime) <= 0) {
                    doubleSize = false;
                    effectActive = false;
                    setMenuSelection(4, -1);
                    handleState(2);
                    return;
                } else {
                    return;
                }
            case 2:
                if (effectIds != null) {
                    if (!stepScript(effectIds, effectValues)) {
                        return;
                    }
                    effectIds = null;
                }
                if (actionTargets != null) {
                    // scrollLimit is also the cursor of stepScript. It is set to 0 right after
                    // each action, so any value other than -1 means the frame script of the
                    // previous action (slot movePos - 1) still has to run. movePos is at least 1
                    // here.
                    if (scrollLimit != -1) {
                        if (nextAction == 0) {
                            if (frameEffectIds[actionTargetSlots[movePos - 1]] != null) {
                                if (!stepScript(frameEffectIds[actionTargetSlots[movePos - 1]], frameEffectValues[actionTargetSlots[movePos - 1]])) {
                                    return;
                                }
                                scrollLimit = -1;
                                return;
                            }
                            scrollLimit = -1;
                            return;
                        }
                        return;
                    } else if (movePos < actionTargetSlots.length) {
                        if (actionTargets == null || movePos >= actionTargetSlots.length || nextAction != 0) {
                            return;
                        }
                        // Actions are spaced 750 ms apart. The first one waits for whatever
                        // countdownMs held on entry.
                        countdownMs -= GameMain.frameTime;
                        if (countdownMs >= 0) {
                            return;
                        }
                        countdownMs = 750;
                        showResultText(actionTargetSlots[movePos], actionTargets[movePos], actionValues[movePos]);
                        movePos = (byte) (movePos + 1);
                        // Setting the cursor to 0 hands the next calls to the frame-script branch
                        // above.
                        scrollLimit = 0;
                        return;
                    }
                }
                // With every action done, the round waits here until idleTimeout goes negative.
                if (idleTimeout < 0) {
                    handleState(3);
                    waitTicks = 0;
                    blinkTimer3 = 0;
                    return;
                }
                return;
            case 3:
                if (idleTimeout <= 0) {
                    if (!answerShown) {
                        if (key == 5 || key == 11) {
                            if (idleTimeout > 0) {
                                idleTimeout = -1;
                                return;
                            }
                            int k;
                            int filled;
                            if (isModeOne) {
                                // Mode one records picks in order, and a picked item cannot be
                                // picked again.
                                choiceSlots[focusIndex3++] = cursorPos2;
                                itemSelected[cursorPos2] = true;
                                filled = 0;
                                // The number of picks needed is the count of answer slots that are
                                // not -1.
                                for (k = 0; k < answerSlots.length; k++) {
                                    if (answerSlots[k] != -1) {
                                        filled++;
                                    }
                                }
                                if (focusIndex3 == filled) {
                                    isCorrect = true;
                                    for (k = 0; k < answerSlots.length; k++) {
                                        // Order matters: the k-th pick must equal the k-th answer
                                        // slot. Slots holding -1 are ignored.
                                        if (answerSlots[k] != -1 && answerSlots[k] != choiceSlots[k]) {
                                            isCorrect = false;
                                            break;
                                        }
                                    }
                                    setMenuSelection(4, -1);
                                    answerShown = true;
                                    redrawFlags |= 16384;
                                } else {
                                    setMenuSelection(4, 10);
                                    cursorPos2 = 0;
                                    // Moves the cursor to the first unpicked item. At least one
                                    // must remain, or this loop does not end.
                                    while (itemSelected[cursorPos2]) {
                                        cursorPos2 = (cursorPos2 + 1) % choiceLabels.length;
                                    }
                                    redrawFlags |= 16384;
                                }
                            } else if (isModeTwo) {
                                // Mode two toggles items into a set, and the set is judged only on
                                // key 19.
                                itemSelected[cursorPos2] = !itemSelected[cursorPos2];
                                redrawFlags |= 16384;
                            } else if (isModeThree) {
                                // Mode three first takes a column, then takes that column's item
                                // from altItemNames.
                                if (columnIndex == -1) {
                                    columnIndex = cursorPos2;
                                    cursorPos2 = 0;
                                } else {
                                    choiceSlots[columnIndex] = cursorPos2;
                                    itemSelected[cursorPos2] = true;
                                    filled = 0;
                                    for (k = 0; k < choiceSlots.length; k++) {
                                        if (choiceSlots[k] != -1) {
                                            filled++;
                                        }
                                    }
                                    // The answer is complete once every label has a choice. All
                                    // five slots are compared, so unused slots must hold -1 in
                                    // both arrays.
                                    if (filled == choiceLabels.length) {
                                        isCorrect = true;
                                        for (k = 0; k < answerSlots.length; k++) {
                                            if (answerSlots[k] != choiceSlots[k]) {
                                                isCorrect = false;
                                            }
                                        }
                                        setMenuSelection(4, -1);
                                        answerShown = true;
                                        redrawFlags |= 16384;
                                    } else {
                                        setMenuSelection(4, 10);
                                        // columnIndex stays set after a choice, so the next choice
                                        // fills the first column still empty without a column
                                        // pick.
                                        cursorPos2 = columnIndex;
                                        // move to the first column still without a choice
                                        for (k = 0; k < choiceSlots.length && choiceSlots[k] != -1; k++) {
                                        }
                                        if (k < choiceSlots.length) {
                                            columnIndex = k;
                                        }
                                    }
                                }
                                redrawFlags |= 16384;
                            } else {
                                // Any other mode is a single pick judged at once.
                                choiceSlots[0] = cursorPos2;
                                answerShown = true;
                                isCorrect = false;
                                if (choiceSlots[0] == answerSlots[0]) {
                                    isCorrect = true;
                                }
                            }
                            if (answerShown) {
                                // Called after every judged answer, right or wrong. It counts the
                                // round and starts the result timer.
                                onRoundWon();
                            }
                        }
                        if (key == 14 || key == 10 || key == 2) {
                            if (isModeThree && columnIndex != -1) {
                                cursorPos2 = (cursorPos2 + 1) % altItemNames.length;
                            } else {
                                cursorPos2 = (cursorPos2 + 1) % choiceLabels.length;
                            }
                            // In mode one the cursor skips picked items in both directions,
                            // wrapping around.
                            if (isModeOne) {
                                while (itemSelected[cursorPos2]) {
                                    cursorPos2 = (cursorPos2 + 1) % choiceLabels.length;
                                }
                            }
                            redrawFlags |= 16384;
                            computeHintMask();
                        }
                        if (key == 1 || key == 8 || key == 12) {
                            if (isModeThree && columnIndex != -1) {
                                cursorPos2 = cursorPos2 == 0 ? altItemNames.length - 1 : cursorPos2 - 1;
                            } else {
                                cursorPos2 = cursorPos2 == 0 ? choiceLabels.length - 1 : cursorPos2 - 1;
                            }
                            if (isModeOne) {
                                while (itemSelected[cursorPos2]) {
                                    cursorPos2 = cursorPos2 == 0 ? choiceLabels.length - 1 : cursorPos2 - 1;
                                }
                            }
                            redrawFlags |= 16384;
                            computeHintMask();
                        }
                        if (key == 19) {
                            // Key 19 clears every pick in modes one and three, and submits the set
                            // in mode two.
                            if (isModeOne || isModeThree) {
                                setMenuSelection(4, -1);
                                focusIndex3 = 0;
                                cursorPos2 = 0;
                                columnIndex = 0;
                                for (int i5 = 0; i5 < choiceSlots.length; i5++) {
                                    choiceSlots[i5] = -1;
                                }
                                for (int i5 = 0; i5 < itemSelected.length; i5++) {
                                    itemSelected[i5] = false;
                                }
                                redrawFlags |= 16384;
                            } else if (isModeTwo) {
                                setMenuSelection(4, -1);
                                answerShown = true;
                                isCorrect = true;
                                for (int i5 = 0; i5 < itemSelected.length; i5++) {
                                    boolean expected = false;
                                    int i2 = 0;
                                    // An item is expected if any answer slot holds its index.
                                    // Every item must be selected exactly when it is expected.
                                    while (i2 < answerSlots.length) {
                                        if (i5 == answerSlots[i2]) {
                                            expected = true;
                                        }
                                        i2++;
                                    }
                                    if (expected != itemSelected[i5]) {
                                        isCorrect = false;
                                        break;
                                    }
                                }
                                onRoundWon();
                                redrawFlags |= 16384;
                            }
                        }
                        // Answering time is summed only while no answer is shown.
                        elapsedMs += GameMain.frameTime;
                        return;
                    }
                    // The result timer comes from onRoundWon: 2000 ms, or 4000 ms in mode three.
                    countdownMs -= GameMain.frameTime;
                    redrawFlags |= 16384;
                    if (countdownMs <= 0) {
                        handleState(4);
                    }
                    // Fires on exactly one frame of mode three's 4000 ms timer, the frame that
                    // crosses 2000 ms. With frameMs 50, going from 2030 to 1980 triggers, but
                    // going from 1980 to 1930 does not. A correct answer moves on early.
                    if (isModeThree && countdownMs < 2000 && countdownMs + GameMain.frameTime >= 2000) {
                        if (isCorrect) {
                            handleState(4);
                            return;
                        } else {
                            idleTicks2 = idleLimit;
                            return;
                        }
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                if (extraEffectIds != null) {
                    if (!stepScript(extraEffectIds, extraEffectValues)) {
                        return;
                    }
                    extraEffectIds = null;
                }
                if (moveCodesB != null) {
                    if (scrollLimit != -1) {
                        if (nextAction == 0) {
                            if (frameTimingIds[moveTypesB[movePos - 1]] != null) {
                                if (!stepScript(frameTimingIds[moveTypesB[movePos - 1]], frameTimingValues[moveTypesB[movePos - 1]])) {
                                    return;
                                }
                                scrollLimit = -1;
                                return;
                            }
                            scrollLimit = -1;
                            return;
                        }
                        return;
                    } else if (movePos >= moveTypesB.length) {
                        if (moveCodesB[0] == 6) {
                            if (hintIndex2 != -1) {
                                applySlotFlags(hintIndex2);
                            } else {
                                resetSprites(false);
                                applyStateSprites();
                            }
                        }
                    } else if (moveCodesB == null || movePos >= moveTypesB.length || nextAction != 0) {
                        return;
                    } else {
                        showResultText(moveTypesB[movePos], moveCodesB[movePos], moveDelaysB[movePos]);
                        movePos = (byte) (movePos + 1);
                        scrollLimit = 0;
                        return;
                    }
                }
                if (isCorrect) {
                    redrawFlags |= 512;
                    handleState(7);
                    resetBlinkTimer();
                    return;
                }
                handleState(5);
                return;
            case 5:
                countdownMs -= GameMain.frameTime;
                if (countdownMs <= 0) {
                    // The flash toggles every 300 ms and stops after seven toggles.
                    countdownMs = 300;
                    if ((flashingA || flashingB) && flashCount != 7) {
                        flashPhase = !flashPhase;
                        flashCount++;
                    }
                }
                if (key != 18 && key != 5 && key != 11) {
                    if (key == 19) {
                        dialogIndex = 36;
                        musicTimer = bannerIndex;
                        setPhase(49);
                        needsRedraw2 = true;
                        return;
                    }
                    return;
                } else if (currentEntry == levelTable2[worldIndex][stageIndex].length - 1) {
                    resetSlots();
                    activeChannelMask = 0;
                    handleState(6);
                    levelScoreA = 0;
                    levelScoreB = 0;
                    closeDialog();
                    return;
                } else {
                    handleState(2);
                    closeDialog();
                    return;
                }
            case 6:
                if (key == 19 || key == 5 || key == 11) {
                    setMenuSelection(4, -1);
                    handleState(2);
                    return;
                }
                return;
            case 7:
                waitTicks++;
                // Leaves on its own after 130 calls.
                if (key == 5 || key == 11 || waitTicks > 130) {
                    if (currentEntry == levelTable2[worldIndex][stageIndex].length - 1) {
                        resetSlots();
                        activeChannelMask = 0;
                        handleState(6);
                        levelScoreA = 0;
                        levelScoreB = 0;
                        closeDialog();
                        return;
                    }
                    handleState(2);
                    closeDialog();
                    return;
                } else if (key == 17 || hintIndex2 != -1) {
                    handleState(5);
                    return;
                } else if (key == 19) {
                    dialogIndex = 36;
                    musicTimer = bannerIndex;
                    setPhase(49);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
    
    /**
     * Scores a judged answer. With icons, both totals use only the first slot: retryCount2 always
     * gains the expected item's weight, and correctScore gains the chosen item's weight when the
     * answer is right. Without icons each round counts one, and a sound plays for right or wrong.
     */
    private static void onRoundWon() {
        levelCount++;
        if (isCorrect) {
            bestScore++;
        }
        if (hasIcons) {
            retryCount2 += cellWeights[answerSlots[0]];
            if (isCorrect) {
                correctScore += cellWeights[choiceSlots[0]];
            }
        } else {
            retryCount2++;
            if (isCorrect) {
                correctScore++;
                SoundPlayer.enqueue(0, 20, 1, paused2 ? 100 : 0, 0);
                allRight = true;
            } else {
                SoundPlayer.enqueue(0, 21, 1, paused2 ? 100 : 0, 0);
            }
        }
        // Mode three needs the longer timer so the 2000 ms check in onKeyPressed can fire partway
        // through.
        if (isModeThree) {
            countdownMs = 4000;
        } else {
            countdownMs = 2000;
        }
        idleTicks2 = 0;
        // With a move list, the sprite update waits for phase 4 of onKeyPressed.
        if (moveCodesB == null) {
            applyStateSprites();
        }
    }
    
    /**
     * An altIconIndex of -1 leaves hintMask unchanged. Case 0 marks one bit. Case 1 marks three
     * successive nextBit positions, and all of them must be below 32.
     */
    private static void computeHintMask() {
        if (altIconIndex != -1) {
            int i2;
            int i;
            switch (altIconIndex) {
                case 0:
                    hintMask = 1 << altIconIds[cursorPos2];
                    return;
                case 1:
                    boolean noneVisible = true;
                    for (i = 0; i < bannerSprites.length; i++) {
                        if (bannerSprites[i].isVisible()) {
                            noneVisible = false;
                            break;
                        }
                    }
                    int bit = findNextSlot(focusIndexA);
                    if (noneVisible) {
                        // With no banner sprite visible, the start moves two more positions.
                        bit = findNextSlot(findNextSlot(bit));
                    }
                    // Each unit of altIconIds moves three positions, so a value of 2 advances six.
                    i2 = altIconIds[cursorPos2] * 3;
                    for (i = 0; i < i2; i++) {
                        bit = findNextSlot(bit);
                    }
                    hintMask = 0;
                    hintMask += 1 << bit;
                    i = findNextSlot(bit);
                    hintMask += 1 << i;
                    bit = findNextSlot(i);
                    hintMask += 1 << bit;
                    return;
                default:
                    return;
            }
        }
    }
    
    /**
     * Runs a script one opcode per call, using scrollLimit as the cursor. The caller must set
     * scrollLimit to 0 first, because at -1 the array read throws. It returns false while ops
     * remain or an action is pending. It returns true only on the call after the last op, once
     * nextAction is 0, and leaves scrollLimit at -1. A three-op script therefore needs at least
     * four calls. args must be at least as long as ops.
     */
    private static boolean stepScript(byte[] ops, int[] args) {
        if (scrollLimit < ops.length) {
            byte op = ops[scrollLimit];
            int arg = args[scrollLimit];
            byte code = op;
            // While an action is still running the cursor does not move, so the same op is tried
            // again on the next call. Unknown codes are only skipped.
            if (nextAction == 0) {
                int k;
                switch (code) {
                    case 0:
                        startFinalMove();
                        actionQueued = true;
                        altPage = false;
                        for (k = 0; k < 9; k++) {
                            cellCounts[k] = 0;
                        }
                        break;
                    case 1:
                        startMove();
                        break;
                    case 2:
                        beginTurn(true, arg);
                        break;
                    case 3:
                        setDialog(2, arg, false);
                        break;
                }
                scrollLimit++;
            }
            return false;
        } else if (nextAction != 0) {
            return false;
        } else {
            scrollLimit = -1;
            return true;
        }
    }
    
    /**
     * Copies the pending masks onto the sprites: 5 banner sprites, then 9 cells with two sprites
     * each. For the same bit, a toggle mask wins over the matching show mask.
     */
    private static void applyStateSprites() {
        int i;
        for (i = 0; i < 5; i++) {
            if ((flagMaskA & 1 << i) != 0) {
                toggleSprite(bannerSprites[i]);
            } else if ((flagMaskB & 1 << i) != 0) {
                bannerSprites[i].setHighlighted(true);
                bannerSprites[i].setVisible(true);
                bannerSprites[i].setSelected(true);
            }
        }
        redrawFlags |= 1024;
        for (i = 0; i < 9; i++) {
            // Same as activeMask &= ~(1 << i). Each bit is rebuilt and set only by loweredMask,
            // never when maskE marks the cell dirty.
            activeMask &= (1 << i) ^ -1;
            if ((maskE & 1 << i) != 0) {
                dirtyMask |= 1 << i;
            } else if ((loweredMask & 1 << i) != 0) {
                activeMask |= 1 << i;
            }
            if ((leftTopMask & 1 << i) != 0) {
                toggleSprite(cellSprites[i][0]);
            } else if ((leftBottomMask & 1 << i) != 0) {
                cellSprites[i][0].setHighlighted(true);
                cellSprites[i][0].setVisible(true);
                cellSprites[i][0].setSelected(true);
            }
            if ((rightTopMask & 1 << i) != 0) {
                toggleSprite(cellSprites[i][1]);
            } else if ((maskD & 1 << i) != 0) {
                cellSprites[i][1].setHighlighted(true);
                cellSprites[i][1].setVisible(true);
                cellSprites[i][1].setSelected(true);
            }
            // slotCounters must hold at least 9 entries.
            slotCounters[i] = counters3[i];
        }
        effectMask = combinedFlags;
        if (isInverted) {
            hideHpText = false;
        }
    }
    
    /**
     * A card that is already both selected and visible gets flag 2 instead of being hidden.
     * Otherwise its visibility flips and it is marked selected.
     */
    private static void toggleSprite(Card card) {
        if (card.isSelected() && card.isVisible()) {
            card.addFlags(2);
            return;
        }
        card.setVisible(!card.isVisible());
        card.setSelected(true);
    }
    
}

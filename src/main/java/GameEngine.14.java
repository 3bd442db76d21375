import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain {
    // Runs one frame of the current game state.
    public final void updateState3() {
        switch (GameMain.gameState) {
            case 0:
                // With no language chosen yet, the first suffix is used. stateCounter always
                // tracks difficultyLevel + 1, so it is 0 here.
                difficultyLevel = -1;
                stateCounter = difficultyLevel + 1;
                selectionLocked = true;
                dialogText = ((difficultyLevel >= 0) ? languageSuffixes[difficultyLevel] : languageSuffixes[0]);
                SoundPlayer.init(23);
                setResourceRoot("/0");
                setEncoding("ISO-8859-1");
                loadTextPack(dialogText, 0);
                // labels needs at least 20 entries, or this loop throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 20; i++)
                    labels[i] = getText(i + 0);
                openPack("/7");
                cursorSprites[0] = new Animation();
                // The entry has to be read while pack "/7" is open. Preparing and building the
                // animation come after closePack.
                cursorSprites[0].load(readEntry(0), 0);
                closePack();
                cursorSprites[0].buildModuleImages(0, 0, -1, -1);
                cursorSprites[0].releaseData();
                this.scoreboard = new AnimPlayer(cursorSprites[0], screenWidth() >> 1, screenHeight() >> 1);
                this.scoreboard.setSequence(0, 1);
                this.actionCounter = 0;
                setPhase(1);
                mapKey(true, -8, 17);
                loadFlags |= 0x1;
                loadFlags |= 0x2;
                break;
            case 1:
                this.barState = 0;
                this.actionCounter = 0;
                this.needsRedraw2 = true;
                setMenuSelection(-1, -1);
                setPhase(2);
                break;
            case 2:
                // The splash holds for 2700 frameTime units after its animation finishes, then
                // loading starts.
                if (this.scoreboard.isDone()) {
                    this.barState += frameTime;
                    if (this.barState >= 2700)
                        setPhase(3);
                }
                clearScreenLight();
                // scoreboard is nulled in phase 4, so the draw is guarded.
                if (this.scoreboard != null) {
                    this.scoreboard.draw();
                    this.scoreboard.advance(frameTime);
                }
                break;
            case 3:
                if (this.needsRedraw2) {
                    clearScreenLight();
                    cursorSprites[0].drawFrame(graphics, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                }
                // The progress bar counts actionCounter out of 21 steps. Load steps 0 to 9 run
                // here, then phase 8 takes over at 10.
                fillRect(75, 275, 92, 7);
                drawProgressBar(this.actionCounter, 21, true);
                mLoadRes2(this.actionCounter++);
                if (this.actionCounter == 10) {
                    setColor(0);
                    this.cursorSpeed = 0;
                    // Section 5 supplies helpText, which phase 13 shows with " ..." while results
                    // load.
                    loadTextPack(dialogText, 5);
                    helpText = getText(0);
                    setPhase(8);
                }
                break;
            case 4:
                selectionLocked = false;
                this.scoreboard = null;
                this.needsRedraw2 = true;
                this.actionPending = true;
                setMenuSelection(1, -1);
                setPhase(5);
                break;
            case 5:
                if (pauseRequested) {
                    clearKeys();
                    this.confirmFlag = false;
                    this.needsRedraw2 = true;
                    this.actionPending = true;
                    paused2 = false;
                }
                if (this.needsRedraw2) {
                    drawOverlay2();
                    drawMenuTitle();
                    this.needsRedraw2 = false;
                    this.actionPending = true;
                }
                drawDialog(getText(0), getText(220), getText(221), paused2);
                // A negative keyStates entry counts as pressed. Any of these four keys flips the
                // yes/no choice.
                if (keyStates[1] < 0 || keyStates[8] < 0 || keyStates[2] < 0 || keyStates[14] < 0) {
                    paused2 = !paused2;
                    this.actionPending = true;
                    // Ending the frame here stops a toggle and a confirm from both acting in one
                    // frame.
                    break;
                }
                if (keyStates[18] < 0 || keyStates[5] < 0) {
                    this.needsRedraw2 = true;
                    finishSoundPrompt();
                    cursorSprites[0] = null;
                    setPhase(6);
                }
                break;
            case 6:
                loadGameData();
                this.needsRedraw2 = true;
                setMenuSelection(1, -1);
                setPhase(7);
                // The yes/no answer kept in paused2 selects 100 or 0 for this enqueue argument.
                SoundPlayer.enqueue(0, 0, 1, paused2 ? 100 : 0, 0);
                break;
            case 7: {
                if (this.needsRedraw2) {
                    drawTitleScreen();
                    this.needsRedraw2 = false;
                }
                int padding = textRenderers[3].getLineSpacing();
                int lineHeight = textRenderers[3].getFontHeight();
                // The clip is a band twice the height of the padding plus three lines, starting
                // that same distance above y 290. With padding 2 and line height 10 it covers y
                // 258 to 322, centred on the blinking prompt. The shift applies to the whole sum.
                setClip(0, 290 - (padding + lineHeight * 3), screenWidth(), padding + lineHeight * 3 << 1);
                // The title is redrawn only inside that band, which erases the previous blink
                // state of the prompt.
                drawTitleScreen();
                setClip(0, 0, screenWidth(), screenHeight());
                if (advanceBlink(500))
                    drawLabelEx(textRenderers[2], 0, getText(334), screenWidth() >> 1, 290, screenWidth(), 50, 0, 3);
                if (keyStates[5] < 0 || keyStates[11] < 0) {
                    clearKeys();
                    this.cursorSpeed = 0;
                    this.needsRedraw2 = true;
                    setPhase(9);
                }
                break;
            }
            case 8:
                this.state = -1;
                mInitRes2(this.actionCounter++);
                textRenderers[0].resetPalette();
                graphics.setClip(0, 0, 240, 320);
                if (waitingNext) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // cursorSprites[0] is released in phase 5, so this draw is skipped once the sound
                // prompt has been answered.
                if (this.needsRedraw2 && cursorSprites[0] != null) {
                    clearScreenLight();
                    cursorSprites[0].drawFrame(graphics, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                }
                // On first launch, the bar is offset by 10 so it continues the 21-step bar from
                // phase 3. Later visits draw an 11-step bar over the menu background.
                if (soundReady) {
                    drawProgressBar(this.actionCounter + 10, 21, true);
                } else {
                    drawOverlay2();
                    drawProgressBar(this.actionCounter, 11, false);
                }
                if (this.actionCounter == 11) {
                    if (soundReady) {
                        hudIcons[18].setPalette(1);
                        soundReady = false;
                    }
                    // cursorSpeed picks where loading ends up. 0 goes to language and settings
                    // loading (19), 2 goes to the intro (22), and 5 or 6 open a screen from
                    // actionQueue before the menu.
                    if (this.cursorSpeed > 0) {
                        if (this.cursorSpeed == 2) {
                            this.phase = 0;
                            setMenuSelection(3, -1);
                            setPhase(22);
                            // This break leaves the state switch, so phase 9 is not set.
                            break;
                        }
                        if (this.cursorSpeed == 5) {
                            // classroomFlag picks actionQueue slot 0 with cardCount 0. Otherwise
                            // slot 1 or 2 is used with cardCount 49 or 59. actionQueue needs at
                            // least three entries.
                            if (classroomFlag) {
                                this.cardCount = 0;
                                this.stackTop = 0;
                                mSetSubMenuText(this.actionQueue[this.stackTop]);
                            } else {
                                this.cardCount = 49;
                                this.stackTop = 1;
                                mSetSubMenuText(this.actionQueue[this.stackTop]);
                            }
                        } else if (this.cursorSpeed == 6) {
                            if (classroomFlag) {
                                this.cardCount = 0;
                                this.stackTop = 0;
                                mSetSubMenuText(this.actionQueue[this.stackTop]);
                            } else {
                                this.cardCount = 59;
                                this.stackTop = 2;
                                mSetSubMenuText(this.actionQueue[this.stackTop]);
                            }
                        }
                        setPhase(9);
                    } else {
                        setPhase(19);
                    }
                }
                break;
            case 9:
                updateMenu();
                break;
            case 12:
                // This arms the one-time jingle that phase 13 plays when playerMode is 1.
                introShown = true;
                if (!this.animating && !this.cardsDealt) {
                    if (!battleFlag) {
                        resetRound();
                        // tick parity chooses between the two ranges of tip strings, starting at
                        // 152 and at 113.
                        if ((tick & 0x1) == 0) {
                            altText = getText(randomInt(0, 10) + 152);
                            altLabel = getText(112);
                        } else {
                            altText = getText(randomInt(0, 35) + 113);
                            altLabel = getText(112);
                        }
                    } else {
                        prepareBattleResults();
                    }
                    this.actionCounter = 0;
                } else {
                    this.actionCounter = 0;
                }
                animFrame = 0;
                lastTimeMs = 0L;
                loadTextPack(dialogText, 5);
                helpText = getText(0);
                getText(4);
                this.needsRedraw2 = true;
                setMenuSelection(-1, -1);
                setPhase(13);
                break;
            case 13:
                lastTimeMs += frameTime;
                // Result load steps run for counter values 0 to 23. The counter stops growing
                // while commandSet is set.
                if (this.actionCounter < 24) {
                    runCommand(this.actionCounter);
                }
                if (!this.commandSet)
                    this.actionCounter++;
                if (this.needsRedraw2) {
                    graphics.setClip(0, 0, 240, 320);
                    this.needsRedraw2 = false;
                }
                if (!this.animating && !this.cardsDealt) {
                    drawBackground();
                    if (altText != null) {
                        textRenderers[3].setPalette(4);
                        if (altLabel != null)
                            textRenderers[3].drawString(graphics, altLabel, 120, 80, 17);
                        drawLabelEx(textRenderers[0], 0, altText, (screenWidth() >> 1), (screenHeight() >> 1) + (screenHeight() >> 4), (screenWidth() - 30), (screenHeight()), 0, 3);
                    }
                } else {
                    int y = 80 + textRenderers[2].getFontHeight();
                    textRenderers[0].setPalette(0);
                    // y grows before each row, so the first name sits one line plus padding below
                    // the heading line.
                    for (int i = 0; i < session.getSeatCount(); i++) {
                        if (session.isSeatTaken(i) && session.getSeat(i).hasFinished()) {
                            y += textRenderers[2].getFontHeight() + textRenderers[2].getLineSpacing();
                            textRenderers[0].setPalette(0);
                            textRenderers[0].drawString(graphics, session.getSeat(i).getName(), 20, y, 20);
                            textRenderers[0].drawString(graphics, String.valueOf(session.getSeat(i).getScore()), 140, y, 20);
                        }
                    }
                }
                if (this.actionCounter < 24) {
                    if (this.animating) {
                        drawLoadingAnimation();
                        if (advanceBlink(500)) {
                            textRenderers[0].setPalette(0);
                        } else {
                            textRenderers[0].setPalette(1);
                        }
                        textRenderers[0].drawString(graphics, new StringBuffer().append(helpText).append(" ...").toString(), 120, 310, 3);
                    } else if (!this.cardsDealt) {
                        drawProgressBar(10, 100, false);
                    }
                } else {
                    if (this.animating) {
                        this.needsRedraw2 = true;
                        drawLoadingAnimation();
                    } else if (session.gameMode == 1 && introShown) {
                        introShown = false;
                        playJingle(true);
                    }
                    if (advanceBlink(500)) {
                        textRenderers[0].setPalette(0);
                    } else {
                        textRenderers[0].setPalette(1);
                    }
                    int timeUp = 0;
                    // Results stay on screen for at least 3000 of lastTimeMs before moving on.
                    if (lastTimeMs > 3000L)
                        timeUp = 1;
                    if (timeUp == 1) {
                        clearKeys();
                        if (!this.hasScript && session.gameMode == 1)
                            playJingle(true);
                        this.hintIndex = -1;
                        message = null;
                        debugMode = false;
                        messageTimer = 0;
                        // In a normal round, a single active player restarts straight away, while
                        // several go through phase 15. A battle or blocked round clears its flag
                        // and resumes in lastKey2.
                        if (!battleFlag && !blockCommands) {
                            if (session.getActiveCount() == 1) {
                                updateTurn(true, true);
                                setPhase(16);
                                this.hasScript = false;
                                this.bonusActive = false;
                            } else {
                                setPhase(15);
                            }
                        } else {
                            if (battleFlag)
                                battleFlag = false;
                            if (blockCommands)
                                blockCommands = false;
                            this.dirty2 = false;
                            this.needsRedraw2 = true;
                            setState(lastKey2);
                            setPhase(16);
                            this.hasScript = false;
                            this.bonusActive = false;
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                break;
            case 15:
                // Only one of animating or cardsDealt is cleared per pass. A round that was
                // neither is reset, and ended is set unless a script or bonus was active.
                if (!this.animating && !this.cardsDealt) {
                    if (this.hasScript || this.bonusActive) {
                        this.allowRetry = false;
                    } else {
                        resetRecords();
                        this.allowRetry = false;
                        ended = true;
                    }
                } else if (this.animating) {
                    this.animating = false;
                } else if (this.cardsDealt) {
                    this.cardsDealt = false;
                }
                menuReady = true;
                this.dirty2 = false;
                this.needsRedraw2 = true;
                setMenuSelection(4, -1);
                setState((byte) 1);
                setPhase(16);
                dialogIndex = -1;
                this.hasScript = false;
                this.bonusActive = false;
                break;
            case 16:
                // The timer advances only while dirty2 is clear. paintHud may set dirty2 or use
                // up the time within the same frame, which is why both are checked again below.
                if (!this.dirty2) {
                    paintHud();
                    if (isPlayingState())
                        drawLabel(textRenderers[0], 0, new StringBuffer().append(getText(458)).append((timeLimitMs + 500L) / 1000L).toString(), 238, 20, 24);
                    int timeUp;
                    if (timeLimitMs <= 0L) {
                        resetGame(false);
                        timeUp = 1;
                    } else if (this.dirty2) {
                        timeUp = (timeLimitMs <= 0L) ? 1 : 0;
                    } else if (isPlayingState()) {
                        // elapsedMs2 is updated every timed frame. If it is stale on entry, the
                        // first delta is over 500 and gets dropped instead of taking away time.
                        long now = System.currentTimeMillis();
                        long delta = now - elapsedMs2;
                        elapsedMs2 = now;
                        // Ignore long pauses and clock jumps.
                        if (delta > 500L || delta < 0L)
                            delta = 0L;
                        timeLimitMs -= delta;
                        if (timeLimitMs <= 0L)
                            resetGame(false);
                        timeUp = (timeLimitMs <= 0L) ? 1 : 0;
                    } else {
                        timeUp = 0;
                    }
                    // When time runs out, updateState is skipped for this frame.
                    if (timeUp != 0)
                        break;
                }
                updateState();
                break;
            case 19:
                // Two headings per language, kept in pairs at 2i and 2i+1, so 5 suffixes fill all
                // 10 slots. The loop leaves dialogText on the last suffix.
                headingTexts = new String[10];
                for (int i = 0; i < this.languageSuffixes.length; i++) {
                    dialogText = this.languageSuffixes[i];
                    loadTextPack(dialogText, 2);
                    headingTexts[i << 1] = getText(251);
                    headingTexts[(i << 1) + 1] = getText(252);
                }
                loadSettings();
                loadProgress();
                loadScores();
                loadUnlocks();
                loadOptions();
                loadStats();
                // The stored setting is 1-based, so 0 means unset and becomes -1.
                difficultyLevel = readSaveByte(2) - 1;
                stateCounter = difficultyLevel + 1;
                if (difficultyLevel == -1) {
                    // The language is saved only when the device locale matched an entry.
                    difficultyLevel = LocaleMatcher.matchLocale(LocaleCodes.localeCodes);
                    stateCounter = difficultyLevel + 1;
                    if (difficultyLevel != -1)
                        writeSaveRecord(2);
                }
                finishLoading();
                if (difficultyLevel != -1) {
                    loadLanguage();
                    setPhase(4);
                    return;
                }
                // No language could be determined, so the first suffix is used as a default and
                // the language screen opens. Its 5 items match languageSuffixes.
                difficultyLevel = 0;
                stateCounter = difficultyLevel + 1;
                dialogText = this.languageSuffixes[difficultyLevel];
                this.needsRedraw2 = true;
                mOpenMenu(18);
                setPhase(9);
                this.focusIndex = difficultyLevel;
                this.itemCount2 = 5;
                break;
            case 20:
                updateInfoScreen();
                break;
            case 22:
                updateState2();
                if (this.bonus > 0) {
                    updateBonus();
                    drawBonus();
                }
                break;
            case 25: {
                setMenuSelection(-1, -1);
                // Start the transition queued in loopCount.
                int transition = loopCount;
                finished2 = false;
                progressVisible = true;
                frame = 0;
                phase3 = transition;
                // Only type 1 sets a length (32). Other types keep the previous frameCount2.
                switch (transition) {
                    case 1:
                        frameCount2 = 32;
                        break;
                    default:
                        break;
                }
                progressClear = true;
                waitingNext = true;
                if (session != null && blockCommands) {
                    blockCommands = false;
                    if (actionLocked)
                        actionLocked = false;
                    // A failed save is ignored so the transition still starts.
                    try {
                        saveSession(true);
                    } catch (Exception ex) {}
                }
                setPhase(26);
                drawProgress();
                break;
            }
            case 26:
                loadStep();
                // finished2 is cleared when the transition starts. Once it is set again, the
                // transition ends in layoutY.
                if (progressVisible && finished2) {
                    progressVisible = false;
                    musicEnabled = true;
                    setPhase(layoutY);
                }
                drawProgress();
                break;
            case 27:
                mOpenMenu(134);
                transitioning = true;
                this.needsRedraw2 = true;
                SoundPlayer.stopAll();
                setPhase(28);
                break;
            case 28:
                try {
                    // An exception from updateMenu is logged so flushScreen still runs this frame.
                    updateMenu();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Error : ").append(ex.getMessage()).toString());
                }
                flushScreen();
                break;
            case 33:
                onEnterScreen();
                break;
            case 34: {
                // blinkTimer3 cycles 0 to 29 here, and needsRedraw2 is set each time it wraps to
                // 0.
                blinkTimer3 = (blinkTimer3 + 1) % 30;
                int key = getKey();
                input: {
                    // While countdownMs is non-negative the stage banner is showing. Keys 5, 11
                    // and 19 skip it. Any other frame counts it down by frameTime.
                    if (countdownMs >= 0L) {
                        if (key != 5 && key != 11 && key != 19) {
                            countdownMs -= frameTime;
                            frameIntervalMs -= frameTime;
                            if (countdownMs > 0L) {
                                graphics.setClip(0, 0, 240, 320);
                                drawBottomBar(graphics);
                                graphics.setClip(0, 0, 240, 200);
                                setColor(0);
                                fillRect(0, 0, 240, 200);
                                graphics.setClip(0, 0, 240, 320);
                                drawBanner(graphics);
                                flushScreen();
                                // Leaving the labelled block skips all line navigation and
                                // updateScripts for this frame. Countdown is still non-negative, so
                                // the scene drawing below is skipped too.
                                break input;
                            }
                            // On the frame the countdown runs out, control falls through into
                            // normal input handling. The key read this frame is still live.
                            frameIntervalMs = -1L;
                            doubleSize = false;
                            effectActive = false;
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            setMenuSelection(4, hasHint() ? 9 : -1);
                        } else {
                            // Clearing key stops the skip press from also acting as a confirm or
                            // help key below.
                            key = -1;
                            doubleSize = false;
                            effectActive = false;
                            frameIntervalMs = -1L;
                            countdownMs = -1L;
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            setMenuSelection(4, hasHint() ? 9 : -1);
                        }
                    }
                    // Until dialogAnimDone is set, the arrow is hidden for 14 of every 26 ticks
                    // (remainder 0 to 13) and a background redraw is requested. After that it
                    // stays on.
                    if (!dialogAnimDone && dialogTicks % 26 <= 13) {
                        setRightSelection(-1);
                        redrawFlags |= 0x41;
                    } else {
                        setRightSelection(9);
                    }
                    dialogTicks++;
                    // Both exits store 33 as the state to come back to, not 34. Re-entering runs
                    // the stage intro again. Help also keeps bannerIndex in musicTimer, which phase
                    // 51 restores.
                    if (key == 18 || pauseRequested) {
                        dialogIndex = 33;
                        flags |= 0x2000;
                        setPhase(27);
                        redrawFlags = 0;
                    } else if (key == 19) {
                        dialogIndex = 33;
                        flags |= 0x2000;
                        musicTimer = bannerIndex;
                        setPhase(49);
                    }
                    // Confirm skips the typing only for dialog types 0 and 1, and only once
                    // blinkTicks has reached 13.
                    if ((dialogType2 == 0 || dialogType2 == 1) && (key == 5 || key == 11) && blinkTicks >= 13)
                        closeDialog();
                    if (scriptMode != 6) {
                        int previous = bannerIndex;
                        if (key != 8 && key != 1) {
                            if (key == 12 || key == 4 || key == 2 || key == 14) {
                                // Keys 12 and 4 step forward through lines already reached
                                // (highlightLine >= bannerIndex) without running the script.
                                // waitLimit always records the furthest line reached.
                                if (highlightLine >= bannerIndex && (key == 12 || key == 4) && bannerIndex < totalPages - 1) {
                                    bannerIndex++;
                                    if (waitLimit < bannerIndex)
                                        waitLimit = bannerIndex;
                                    if ((flags & 0x8000) != 0)
                                        flags &= 0xFFFF7FFF;
                                } else if (bannerIndex <= totalPages - 1) {
                                    if (scriptMode != 5 && scriptMode != 3)
                                        runScript();
                                    // In scriptMode 5, the line equal to waitLimit holds the
                                    // reader. Forward keys then move through choices, or reset
                                    // modeTimer to 0 when there are none.
                                    if (scriptMode == 5 && waitLimit == bannerIndex || scriptMode == 6) {
                                        if (hasChoices && choiceCursor < choiceCount) {
                                            redrawFlags |= 0x200;
                                            choiceCursor++;
                                        } else {
                                            modeTimer = (scriptMode == 6) ? modeTimer : 0;
                                        }
                                    } else if (bannerIndex < totalPages - 1) {
                                        if (hasChoices && choiceCursor < choiceCount) {
                                            redrawFlags |= 0x200;
                                            choiceCursor++;
                                        } else {
                                            bannerIndex++;
                                            if (waitLimit < bannerIndex)
                                                waitLimit = bannerIndex;
                                        }
                                    }
                                }
                            } else if ((key == 5 || key == 11) && bannerIndex <= totalPages - 1) {
                                if (scriptMode != 5 && scriptMode != 3)
                                    runScript();
                                if (scriptMode == 5 && waitLimit == bannerIndex || scriptMode == 6) {
                                    if (lineFinished) {
                                        // Jump to the end of the current line segment.
                                        int end;
                                        // Character 35 is '#'. For example, with "ab#cd" charPos
                                        // jumps to 2, which ends the typing at the segment marker
                                        // rather than at the end of the line.
                                        if ((end = currentLine.indexOf(35)) == -1)
                                            end = currentLine.length();
                                        charPos = end;
                                    } else {
                                        modeTimer = (scriptMode == 6) ? modeTimer : 0;
                                    }
                                } else if (bannerIndex < totalPages - 1) {
                                    if (lineFinished) {
                                        charPos = currentLine.length();
                                    } else {
                                        bannerIndex++;
                                        if (waitLimit < bannerIndex)
                                            waitLimit = bannerIndex;
                                    }
                                } else if (lineFinished) {
                                    charPos = currentLine.length();
                                } else {
                                    // Last line read: mark the stage as done in the save data.
                                    unlockMask = readShort(this.saveBuffer, 783);
                                    int bit = flatIndex(worldIndex, stageIndex);
                                    unlockMask |= 1 << bit;
                                    writeShort(this.saveBuffer, 783, unlockMask);
                                    markBit(worldIndex, stageIndex);
                                    setPhase(35);
                                }
                            }
                        } else if (hasChoices && choiceCursor > 0) {
                            redrawFlags |= 0x200;
                            choiceCursor--;
                        }
                        int current = bannerIndex;
                        // lineFlags holds a script id per line. Moving onto a line with a
                        // different id restarts that script at the new line. The values 100 and -1
                        // never trigger a restart.
                        if (levelLoaded) {
                            initSlots();
                        } else if (previous != current && lineFlags[previous] != lineFlags[current] && lineFlags[current] != 100 && lineFlags[current] != -1) {
                            initSlots();
                            resetEffect();
                            actionQueued = false;
                            scriptMode = 8;
                            refreshOffsets(activeScript);
                            scriptCursors[activeScript] = (short) lineFlags[bannerIndex];
                            scriptTimers[activeScript] = 0;
                            waitLimit = bannerIndex;
                        } else if (lineFlags[bannerIndex] == 100) {
                            lineFlags[bannerIndex] = -1;
                            waitCounter--;
                        }
                        if (current != previous) {
                            rateC = -1;
                            flags |= 0x200;
                            redrawFlags |= 0x1000;
                        }
                    }
                    updateScripts();
                }
                if (countdownMs < 0L) {
                    if (!transitioning || (redrawFlags & 0x2000) != 0) {
                        paintScene(graphics);
                        // The stage is rendered into backGraphics, and graphics is pointed back at
                        // the saved target afterwards. Setting 0x40 then asks for backgroundImage
                        // to be blitted into the lower band.
                        if ((redrawFlags & 0x200) != 0 || (redrawFlags & 0x1000) != 0 || (flags & 0x10) != 0) {
                            if (graphics != backGraphics) {
                                savedGraphics = graphics;
                                graphics = backGraphics;
                            }
                            graphics.setClip(0, 0, 240, 320);
                            drawBottomBar(graphics);
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            graphics.setClip(0, 181, 240, 139);
                            // Restore only when the swap above took effect, so a frame that
                            // already drew into backGraphics keeps it.
                            if (graphics == backGraphics)
                                graphics = savedGraphics;
                            redrawFlags &= 0xFFFFFDFF;
                            redrawFlags &= 0xFFFFEFFF;
                            redrawFlags |= 0x40;
                        }
                        // Bits 0x40 and 0x1 both force the blit. 0x40 is cleared once used, and
                        // 0x1 is cleared at the end of every frame.
                        if ((redrawFlags & 0x41) != 0) {
                            // The band from y 181 with height 139 reaches exactly the bottom of
                            // the 320-pixel screen.
                            graphics.setClip(0, 181, 240, 139);
                            graphics.drawImage(backgroundImage, 0, 0, 0);
                            redrawFlags |= 0x2;
                            redrawFlags &= 0xFFFFFFBF;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        if (needsRefresh) {
                            textRenderers[0].setPalette(0);
                            drawPage(bannerIndex, true, 1);
                            drawArrows(bannerIndex, 1, true);
                        }
                        // Header text id is 519 plus the stage's index.
                        drawHeader(graphics, 1, -1, 512, 4, 519 + computeOffset(worldIndex, stageIndex));
                        graphics.setClip(0, 0, 240, 320);
                        flushScreen();
                    }
                }
                if (blinkTimer3 == 0)
                    this.needsRedraw2 = true;
                break;
            }
            case 35:
                textRenderers[0].setStyle(5);
                // Coming back from the pause menu restores the menu origin saved in phase 37.
                // Otherwise a new quiz opens.
                if ((flags & 0x2000) != 0) {
                    setMenuSelection(this.menuOriginX, this.menuOriginY);
                } else {
                    currentEntry = -1;
                    setMenuSelection(-1, 2);
                    handleState(1);
                }
                flags &= 0xFFFFDFFF;
                redrawFlags |= 0x300;
                redrawFlags |= 0x100;
                redrawFlags |= 0x200;
                redrawFlags &= 0xFFFFDFFF;
                musicOn = false;
                setPhase(37);
                break;
            case 36:
                flags &= 0xFFFFDFFF;
                setMenuSelection(4, -1);
                redrawFlags |= 0x300;
                redrawFlags |= 0x100;
                redrawFlags |= 0x200;
                redrawFlags &= 0xFFFFDFFF;
                setPhase(37);
                break;
            case 37: {
                int key = getKey();
                // Pausing is blocked while phase4 is 1. The current bannerIndex is saved as
                // menuOrigin for phase 35.
                if ((key == 18 || pauseRequested) && phase4 != 1) {
                    dialogIndex = 35;
                    flags |= 0x2000;
                    this.menuOriginX = drawColorHigh;
                    this.menuOriginY = drawColorLow;
                    setPhase(27);
                    redrawFlags = 0;
                } else {
                    onKeyPressed(key);
                }
                drawQuiz(graphics);
                flushScreen();
                break;
            }
            case 38: {
                clearKeys();
                counterP = 0;
                elapsedTicks = 0;
                scoreShown = false;
                countShown = false;
                timeShown = false;
                bonusShown = false;
                int percent;
                // Integer percent of bestScore over levelCount, for example 7 of 9 gives 77. A
                // levelCount of 0 throws ArithmeticException. A result of 0 is raised to 1.
                if ((percent = 100 * bestScore / levelCount) == 0)
                    percent = 1;
                bonusCount3 = scoreBand(percent);
                // answerTable holds bytes, so it keeps the best percent per stage. It is written
                // and saved only when the new value is strictly higher.
                if (percent > answerTable[computeOffset(worldIndex, stageIndex)]) {
                    answerTable[computeOffset(worldIndex, stageIndex)] = (byte) percent;
                    saveScores();
                }
                setItems(3, intTableJ, 3, false);
                counterT = 279;
                menuState = 0;
                setMenuSelection(-1, 3);
                setDrawColor(1509949440);
                redrawFlags |= 0x300;
                redrawFlags |= 0x10;
                redrawFlags |= 0x1;
                setPhase(39);
                break;
            }
            case 39: {
                int key = getKey();
                if (menuState == 0) {
                    // Operator precedence groups this as (all four shown AND key 19) OR key 5 OR
                    // key 11. So 5 and 11 always get in, while 19 only works once every result
                    // field has been revealed.
                    if (scoreShown && countShown && timeShown && bonusShown && key == 19 || key == 5 || key == 11) {
                        // The first confirm press while fields are still revealing shows all of
                        // them at once. Only a later press turns to page 1.
                        if (scoreShown && countShown && timeShown && bonusShown) {
                            bannerIndex = 1;
                            menuState = 1;
                            mOpenMenu(141);
                            transitioning = true;
                            this.needsRedraw2 = true;
                            clearKeys();
                            wrappedText = getShiftedText(shortGridA[worldIndex][stageIndex]);
                            wrappedText = textRenderers[0].wrap(wrappedText, 190);
                            redrawFlags |= 0x300;
                            redrawFlags |= 0x10;
                            redrawFlags |= 0x4;
                        } else {
                            // The reveal timer jumps to 4001 and all four fields are marked shown
                            // in one step.
                            elapsedTicks = 4001;
                            drawResultScreen();
                            timeShown = true;
                            scoreShown = true;
                            countShown = true;
                            bonusShown = true;
                            flushScreen();
                        }
                    }
                } else if (menuState == 1) {
                    handleCursorKeys();
                    // Choices are accepted only when blinkTicks is 6, that is, when the panel is
                    // fully open.
                    if (blinkTicks == 6 && (key == 18 || key == 5 || key == 11)) {
                        if (counterP == 0) {
                            // Moves to the next stage, wrapping into the next world once
                            // stageIndex + 1 reaches that world's stage count. worldIndex is not
                            // bounded here.
                            if (stageIndex + 1 >= byteTableX[worldIndex]) {
                                stageIndex = 0;
                                worldIndex++;
                            } else {
                                stageIndex++;
                            }
                            bannerIndex = -1;
                            // Banner texts come from 516 plus the world and 530 plus the stage
                            // index.
                            bannerSub = getText(516 + worldIndex);
                            bannerSubAlt = getText(530 + computeOffset(worldIndex, stageIndex));
                            frameIntervalMs = 4000L;
                            layoutY = 33;
                            loopCount = 1;
                            transitioning = false;
                        } else if ((intTableO[counterP] & ~flagMaskHigh) != 87 && (intTableO[counterP] & ~flagMaskHigh) != 89) {
                            if ((intTableO[counterP] & ~flagMaskHigh) == 88) {
                                System.out.println("STATE_MENU_MAIN");
                                this.cursorSpeed = 5;
                                classroomFlag = true;
                                setMenuSelection(-1, -1);
                                this.needsRedraw2 = true;
                                setPhase(8);
                                transitioning = false;
                            }
                        } else {
                            bannerIndex = -1;
                            layoutY = 35;
                            transitioning = false;
                        }
                    }
                    // On this page, bannerIndex is reused as the slide direction. Positive opens the
                    // panel up to 6, and negative closes it down to 0. A full close with loopCount
                    // 1 starts the transition in phase 25.
                    if (bannerIndex > 0) {
                        blinkTicks++;
                        if (blinkTicks > 6) {
                            blinkTicks = 6;
                            bannerIndex = 0;
                        }
                    } else if (bannerIndex < 0) {
                        blinkTicks--;
                        if (blinkTicks < 0) {
                            blinkTicks = 0;
                            bannerIndex = 0;
                            if (loopCount == 1)
                                setPhase(25);
                        }
                    }
                }
                drawResultScreen();
                break;
            }
            case 40:
                initLayout(5, 70, 230, 120, 0);
                bannerIndex = 0;
                setMenuSelection(4, -1);
                setPhase(41);
                break;
            case 41: {
                int key = getKey();
                // Key 19 leaves to phase 29. Keys 10 and 3 move up and keys 12 and 4 move down,
                // within 0 to bodyPageCount - 1.
                if (key == 19) {
                    clearLineCache(0);
                    setPhase(29);
                } else if (key == 18 || key == 5 || key == 11) {
                    clearLineCache(0);
                    System.out.println("STATE_MENU_MAIN");
                } else if (key == 10 || key == 3) {
                    if (bannerIndex > 0)
                        bannerIndex--;
                } else if ((key == 12 || key == 4) && bannerIndex < bodyPageCount - 1) {
                    bannerIndex++;
                }
                graphics.setColor(8978312);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                drawBox(5, 70, 230, 120);
                drawPage(bannerIndex, true, 0);
                drawArrows(bannerIndex, 0, false);
                flushScreen();
                break;
            }
            case 42:
                initLevel();
                break;
            case 43: {
                if (!doubleSize) {
                    doubleSize = true;
                    bannerSub = new StringBuffer().append(getText(291)).append(" ").append(stageIndex + 1).toString();
                    bannerSubAlt = " ";
                    // This runs only on the first frame of the banner, because doubleSize
                    // guards it. It doubles the countdown, for example 2000 to 4000.
                    countdownMs <<= 1;
                    startBanner(bannerSub, 0, 13, textRenderers[3]);
                }
                int key = getKey();
                if (key == 5 || key == 11 || key == 19) {
                    doubleSize = false;
                    effectActive = false;
                    setMenuSelection(4, -1);
                    setPhase(44);
                } else if ((countdownMs -= frameTime) <= 0L) {
                    doubleSize = false;
                    effectActive = false;
                    setMenuSelection(4, -1);
                    setPhase(44);
                }
                graphics.setClip(0, 0, 240, 320);
                drawBottomBar(graphics);
                graphics.setClip(0, 0, 240, 200);
                setColor(0);
                fillRect(0, 0, 240, 200);
                graphics.setClip(0, 0, 240, 320);
                drawBanner(graphics);
                flushScreen();
                redrawFlags |= 0x2;
                break;
            }
            case 44: {
                handleCursorKeys();
                int key = getKey();
                if (key == 18 || pauseRequested) {
                    dialogIndex = 42;
                    flags |= 0x2000;
                    setPhase(27);
                    redrawFlags = 0;
                } else {
                    handleKey(key);
                }
                if (phase4 != 2)
                    updateScripts();
                if (!transitioning || (redrawFlags & 0x2000) != 0) {
                    paintScene(graphics);
                    drawHeader(graphics, 1, -1, -1, 4, -2);
                    graphics.setClip(0, 181, 240, 139);
                    if ((redrawFlags & 0x200) != 0 || (redrawFlags & 0x1000) != 0 || (flags & 0x10) != 0) {
                        if (graphics != backGraphics) {
                            savedGraphics = graphics;
                            graphics = backGraphics;
                        }
                        graphics.setClip(0, 181, 240, 139);
                        drawBottomBar(graphics);
                        drawHeader(graphics, 1, -1, -1, 4, -2);
                        if (phase4 == 0) {
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            if ((flags & 0x400) == 0);
                        } else {
                            textRenderers[0].setPalette(0);
                            textRenderers[0].drawString(graphics, titleText, 20, 206, 0);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        if (graphics == backGraphics)
                            graphics = savedGraphics;
                        redrawFlags &= 0xFFFFFDFF;
                        redrawFlags &= 0xFFFFEFFF;
                        redrawFlags |= 0x4000;
                        redrawFlags |= 0x40;
                    }
                    if ((redrawFlags & 0x41) != 0) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        redrawFlags &= 0xFFFFFFBF;
                        redrawFlags |= 0x2;
                    }
                    if (phase4 == 0 && (flags & 0x400) == 0) {
                        drawPage(bannerIndex, true, 1);
                        if (showNextArrow && bannerIndex == totalPages - 1) {
                            // blinkTimer3 runs 0 to 30 here, and the "next" text shows on values
                            // 10 and above, which is 21 of every 31 frames.
                            if (++blinkTimer3 > 30)
                                blinkTimer3 = 0;
                            if (blinkTimer3 >= 10) {
                                graphics.setClip(0, 0, 240, 320);
                                String text = getText(24);
                                short[] lines = textRenderers[3].wrapText(text, 140);
                                textRenderers[3].drawWrappedText(graphics, text, lines, screenWidth() >> 1, 95, 0, -1, 3);
                            }
                        }
                    }
                    if (phase4 == 1) {
                        if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                            graphics.drawImage(backgroundImage, 0, 0, 0);
                            drawChoiceRows(graphics);
                            redrawFlags &= 0xFFFFBFFF;
                            redrawFlags |= 0x2;
                        }
                    } else if (drawArrows(bannerIndex, 1, false)) {
                        redrawFlags |= 0x40;
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                flushScreen();
                break;
            }
            case 47: {
                counterP = 0;
                menuState = 0;
                blinkTicks = 0;
                elapsedTicks = 0;
                countShown = false;
                // This set has 8 stages. The next one is loaded ahead while the results show.
                if (stageIndex + 1 < 8) {
                    setMenuSelection(5, 3);
                } else {
                    setMenuSelection(5, -1);
                }
                if (stageIndex + 1 < 8)
                    loadStage(stageIndex + 1, 0, 1);
                int percent;
                // Same percent rule as phase 38, using totalScoreA over totalScoreB. These entries
                // use world index 3 in computeOffset.
                if ((percent = 100 * totalScoreA / totalScoreB) == 0)
                    percent = 1;
                bonusCount3 = scoreBand(percent);
                int entry = computeOffset(3, stageIndex);
                if (percent > answerTable[entry]) {
                    answerTable[entry] = (byte) percent;
                    saveScores();
                }
                setItems(3, intTableK, 3, false);
                counterT = 279;
                redrawFlags |= 0x300;
                redrawFlags |= 0x10;
                redrawFlags |= 0x1;
                redrawFlags |= 0x4;
                redrawFlags |= 0x8;
                setMenuSelection(1, -1);
                setPhase(48);
                break;
            }
            case 48: {
                int key = getKey();
                handleCursorKeys();
                if (key == 18 || key == 5 || key == 11) {
                    if (!countShown) {
                        // The count reveal jumps to 1001 instead of waiting.
                        elapsedTicks = 1001;
                        drawScoreScreen();
                    } else if (blinkTicks == 6) {
                        // Cursor 0 goes to the next stage, only when one exists. Cursor 1 replays
                        // the current stage, and any other value returns to the menu with
                        // cursorSpeed 6.
                        if (counterP == 0) {
                            if (stageIndex + 1 < 8) {
                                stageIndex++;
                                try {
                                    // A failed text load is ignored so the stage still loads.
                                    loadTextSection(dialogText, 1, 14 + stageIndex);
                                } catch (Exception ex) {}
                                loadStage(stageIndex, 0, 1);
                                setPhase(42);
                            }
                        } else if (counterP == 1) {
                            setPhase(42);
                        } else {
                            this.cursorSpeed = 6;
                            setMenuSelection(-1, -1);
                            this.needsRedraw2 = true;
                            classroomFlag = true;
                            setPhase(8);
                        }
                    }
                }
                drawScoreScreen();
                break;
            }
            case 49:
                textRenderers[0].setStyle(9);
                // The help intro (phase 50) is shown only until dialogAnimDone has been set. After
                // that, help opens directly on phase 51.
                if (dialogAnimDone) {
                    setMenuSelection(-1, 5);
                } else {
                    setMenuSelection(1, -1);
                }
                textRenderers[3].setPalette(4);
                hudIcons[18].setPalette(1);
                hudSprites[7].setPalette(0);
                hudSprites[7].setPalette(0);
                bannerIndex = 0;
                countdownMs = 0L;
                ensureSortedLevels();
                initLevelList();
                phase4 = 4;
                wrappedText = null;
                labels4 = new ImageLayer[2];
                labels4[0] = new ImageLayer(sprites[0], 0, 0);
                labels4[1] = new ImageLayer(sprites[0], 0, 0);
                labels4[0].setSize(2, -1);
                labels4[1].setSize(3, -1);
                labels4[0].setImage(backgroundImage, 0, 0);
                labels4[1].setImage(backgroundImage, 0, 0);
                labels4[0].setOffset(120, 167);
                labels4[1].setOffset(120, 62);
                setDrawColor(-1107296256);
                redrawFlags |= 0x300;
                redrawFlags |= 0x1000;
                if (dialogAnimDone) {
                    setPhase(51);
                } else {
                    setPhase(50);
                }
                break;
            case 50: {
                int key = getKey();
                // dialogAnimDone is static and set on the first intro frame, so the intro is seen
                // once per run.
                dialogAnimDone = true;
                this.updateHelpIntro();
                if (key == 18 || key == 5 || key == 11) {
                    setMenuSelection(-1, 5);
                    redrawFlags |= 0x300;
                    redrawFlags |= 0x1000;
                    setPhase(51);
                }
                // The key above may already have moved on to phase 51. In that case this frame
                // draws nothing.
                if (GameMain.gameState == 50) {
                    if (graphics != backGraphics) {
                        savedGraphics = graphics;
                        graphics = backGraphics;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Exceptions are caught so the graphics target is always restored below.
                    try {
                        drawBackground();
                        this.showMessage(getText(45));
                    } catch (Exception ex) {}
                    if (graphics == backGraphics)
                        graphics = savedGraphics;
                    redrawFlags &= 0xFFFFFCFF;
                    flags &= 0xFFFFFDFF;
                    redrawFlags &= 0xFFFFEFFF;
                    redrawFlags |= 0x10;
                    // 0x10 was set just above, so the intro text is drawn every frame of this
                    // phase.
                    if ((redrawFlags & 0x10) != 0 || (redrawFlags & 0x4) != 0 || (redrawFlags & 0x1) != 0) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        wrappedText = textRenderers[0].wrap(getText(372), 222);
                        textRenderers[0].measure(wrappedText);
                        textRenderers[0].setPalette(0);
                        textRenderers[0].drawString(graphics, wrappedText, 120, 160, 3);
                        redrawFlags &= 0xFFFFFFEF;
                    }
                    flushScreen();
                }
                break;
            }
            case 51: {
                if (handleNavigation()) {
                    countdownMs = 0L;
                    if (showScrollbar) {
                        phase4 = 4;
                    } else {
                        phase4 = 0;
                    }
                }
                int key = getKey();
                if (key == 19) {
                    SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                    // captureCount is kept only when help was opened from the stage dialog (33).
                    if (dialogIndex != 33)
                        captureCount = 0;
                    // In a battle, state is kept in lastKey and dialogIndex is cleared before
                    // resuming.
                    if (battleFlag) {
                        this.lastKey = this.state;
                        dialogIndex = -1;
                        resumeBattle();
                    } else {
                        bannerIndex = musicTimer;
                        // Returning to phase 8 needs cursorSpeed 5 and classroomFlag so loading
                        // ends on actionQueue slot 0.
                        if (dialogIndex == 8) {
                            this.cursorSpeed = 5;
                            classroomFlag = true;
                        }
                        setPhase(dialogIndex);
                    }
                }
                // A full redraw goes into backGraphics, then graphics is switched back and 0x10 asks
                // for the page to be redrawn on top.
                if ((redrawFlags & 0x300) != 0 || (redrawFlags & 0x1000) != 0 || (redrawFlags & 0x1) != 0) {
                    if (graphics != backGraphics) {
                        savedGraphics = graphics;
                        graphics = backGraphics;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    try {
                        drawBackground();
                        this.showMessage(getText(45));
                    } catch (Exception ex) {}
                    if (graphics == backGraphics)
                        graphics = savedGraphics;
                    redrawFlags &= 0xFFFFFCFF;
                    flags &= 0xFFFFFDFF;
                    redrawFlags &= 0xFFFFEFFF;
                    redrawFlags |= 0x10;
                }
                if ((redrawFlags & 0x10) != 0 || (redrawFlags & 0x4) != 0 || (redrawFlags & 0x1) != 0) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    drawLevelList();
                    redrawFlags &= 0xFFFFFFEF;
                }
                updateWidgets();
                flushScreen();
                break;
            }
            default:
                break;
        }
        // Bit 0x1 lasts exactly one frame whatever state ran. endFrame runs on every path,
        // including the default case.
        redrawFlags &= 0xFFFFFFFE;
        endFrame();
    }
}

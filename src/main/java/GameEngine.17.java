/**
 * Table game driver; updateState advances a byte state machine held in state.
 */
public class GameEngine extends GameMain {

    // Per-frame update: pause menu, key handling and the table state machine.
    private void updateState() {

        // A skip request acts only in states 7 to 9 with no menu open and nothing confirmed. It is
        // not cleared here; confirming in state 21 clears it.
        if (GameEngine2.menuRequested) {
            if (!dirty2 && !confirmed2 && state >= 7 && state <= 9) {
                setRightSelection(11);
                drawMenuLabels();
            }
        }
        if (GameEngine2.resetRequested) {
            readChecksum();
            GameEngine2.resetRequested = false;
        }

        if (GameMain.pauseRequested) {
            ready = true;
            SoundPlayer.stopAll();

            // The pause menu opens on key-down except in states 13 to 16 and 18 to 20, in
            // subStates 2 to 4 of state 8, or when the menu is already open.
            if (state != 13 && state != 14 && state != 15
                    && state != 16 && state != 18 && state != 19
                    && state != 20
                    && !(state == 8 && (subState == 2 || subState == 3 || subState == 4))
                    && !dirty2) {
                paused = true;
                menuOriginX = drawColorHigh;
                menuOriginY = drawColorLow;
                dirty2 = true;
                // The debug flag's value is kept in savedCheatFlag while it is cleared for the
                // menu.
                GameEngine.savedCheatFlag = GameEngine.debugMode;
                GameEngine.debugMode = false;
                mOpenMenu(42);
            }
            if (dirty2) {
                mPopMenu();
                if (GameMain.pauseRequested && actionQueue[stackTop] == 42)
                    focusIndex = 0;
            }
            // Any key-down restarts the dwell timer used by states 18 to 20.
            dwellTicks = 0;
            confirmFlag = false;
            needsRedraw2 = true;
            needsRedraw2 = false;
            actionPending = true;
        }
        if (!dirty2) {
            // Fast-forward stops channel 0 while it is playing sound 3.
            if (flagB && SoundPlayer.isStarted(0) && SoundPlayer.getCurrentId(0) == 3)
                SoundPlayer.stopChannel(0);
            if (GameEngine.debugMode) {
                updateMessage();
            } else {
                if (((state > 1 && state < 11) || state == 12) && session.getPhase() >= 2
                        && session.getPhase() <= 6) {
                    if (subState == -1 || subState == 0 || subState == 5 || subState == 1) {
                        // cursorPos moves one step per frame toward 4 while key 5 or 11 is active,
                        // and back toward 0 otherwise, clamped to 0..4. Holding for six frames
                        // gives 1, 2, 3, 4, 4, 4, and a redraw is flagged only while the value
                        // still changes.
                        if (GameMain.keyStates[5] <= 0 && GameMain.keyStates[11] <= 0 && !dirty) {
                            if (cursorPos > 0)
                                needsRedraw2 = true;
                            cursorPos--;
                            if (cursorPos < 0) {
                                cursorPos = 0;
                            }
                        } else {
                            if (cursorPos < 4)
                                needsRedraw2 = true;
                            cursorPos++;
                            if (cursorPos > 4) {
                                cursorPos = 4;
                            }
                        }

                        // The cursor shows while cursorPos is above 0 or the session is waiting
                        // for a choice.
                        if (cursorPos > 0 || session.waiting) {
                            cursorVisible = true;
                        } else {
                            cursorVisible = false;
                        }
                        // Outside states 3 and 6, key 6 sets clearFlag on press and clears it on
                        // release, redrawing each time.
                        if (state != 3 && state != 6) {
                            if (GameMain.isKeyPressed(6)) {
                                clearFlag = true;
                                needsRedraw2 = true;
                            } else if (GameMain.isKeyReleased(6) && clearFlag) {
                                clearFlag = false;
                                needsRedraw2 = true;
                            }
                        }
                    }

                    if (state >= 7 && state <= 9) {
                        // A negative key state is treated as a press throughout. With neither skip
                        // key 4 nor 12 pressed, key 19 tries a save. A skip press on an idle seat
                        // sets flagB and zeroes blinkTimer2, so the wait in state 8 ends at
                        // once.
                        if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                            if (!actionLocked) {
                                if (GameMain.keyStates[19] < 0) {
                                    trySaveState();
                                }
                            }
                        } else if (session.getCurrentSeat().isOpponent()) {
                            flagB = true;
                            blinkTimer2 = 0;
                            finished = true;
                        }
                    }
                }
                if (state >= 1 && state <= 12) {
                    if (GameMain.keyStates[18] < 0) {
                        // debugMode is already false on this path, so unlike the key-down path
                        // nothing is stashed before the menu opens. The return skips the rest of
                        // the frame.
                        if (!actionLocked) {
                            dirty2 = true;
                            needsRedraw2 = true;
                            menuOriginX = drawColorHigh;
                            menuOriginY = drawColorLow;
                            mOpenMenu(42);
                            SoundPlayer.stopAll();
                            return;
                        }
                    }
                }

                // Cell handlers advance only in subStates -1, 0 and 1, over the first activeEvents
                // entries.
                if (subState == -1 || subState == 1 || subState == 0) {
                    for (int i = 0; i < activeEvents; i++) {
                        cellHandlers[i].advance(GameMain.frameTime);
                        needsRedraw2 = true;
                        actionPending = true;
                    }
                }

            }

            // The state machine runs whether or not debugMode is on; debug mode skips only the
            // seat input handling above.
            switch (state) {
                case 1:
                    if (session.gameMode == 1) {
                        if (idleCounter == 0) {
                            writeSaveData(true);
                            idleCounter = 0;
                            blinkOn2 = true;
                        } else {
                            idleCounter++;
                            blinkOn2 = false;
                        }
                    }
                    // A queued state in lastKey is assigned directly, bypassing setState, and -1
                    // marks the queue empty.
                    if (lastKey != -1) {
                        state = lastKey;
                        lastKey = -1;
                    }

                    if (session.checkRoundEnd()) {
                        setState((byte) 2);
                        GameEngine2.enterScreen(11);
                    }

                    break;
                case 2:
                    if (GameMain.keyStates[4] < 0 || GameMain.keyStates[12] < 0)
                        flagB = true;
                    setState((byte) 3);
                    frameCount = 0;
                    break;

                case 3:
                    session.waiting = false;
                    if (session.getPhase() > 2 && session.getPhase() < 6) {
                        if (!loadedFlag)
                            refreshDisplay();

                        // While effectActive is set, the round stays unfinished.
                        if (effectActive) {
                            needsRedraw2 = true;
                            finished = false;
                        } else {
                            loadedFlag = false;
                            needsRedraw2 = true;
                            finished = true;
                        }
                    }
                    // Holds every frame until finished is set or the phase is 2.
                    if (session.getPhase() != 2 && !finished)
                        return;
                    if (session.checkRoundEnd()) {
                        // On round end, a done session is reset and goes to state 6; otherwise
                        // state 5 steps the session first.
                        if (session.done) {
                            session.reset();
                            setState((byte) 6);
                        } else
                            setState((byte) 5);
                    }
                    break;
                case 4:

                    // With nextState -1 the session is ticked by elapsed time; any other value
                    // advances it directly. Either way the state moves on once the session reports
                    // busy or a skip key is held.
                    if (nextState == -1)
                        session.tick(GameMain.frameTime);
                    else
                        session.advance();
                    // Keep waiting while the session is idle and no skip key is held
                    if (!session.isAnimationDone() && GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                        needsRedraw2 = true;
                        break;
                    }
                    if (nextState != -1) {
                        setState(nextState);
                    } else {
                        // pendingSwap makes the next updateTurn call pass false as its second
                        // argument, once.
                        if (pendingSwap) {
                            updateTurn(true, false);
                            pendingSwap = false;
                        } else {
                            updateTurn(true, true);
                        }
                    }
                    break;
                case 5:
                    if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                        if (!actionLocked) {
                            if (GameMain.keyStates[19] < 0) {
                                trySaveState();
                            }
                        }
                        // The session is stepped until its phase leaves 1. A skip key resets it
                        // and jumps straight to state 6.
                        session.step(GameMain.frameTime);
                        if (session.getPhase() != 1) {
                            setState((byte) 6);
                        } else {
                            needsRedraw2 = true;
                        }
                    } else {
                        flagB = true;
                        session.reset();
                        setState((byte) 6);
                    }
                    break;

                case 6:
                    if (session.getPhase() != 2) {
                        frameCount += GameMain.frameTime;
                        if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                            // Outside phase 2, the state holds until frameCount reaches
                            // scrollOffset2 and finished is set. Holding skip key 4 or 12 ends the
                            // wait early.
                            if (frameCount < scrollOffset2 || !finished)
                                return;
                        }
                    }
                    updateAllSeats();
                    // A new round starts only while at least one remains and helpOpen is clear;
                    // otherwise the table moves to state 10.
                    if (!helpOpen && session.getRemaining() >= 1) {
                        session.nextRound();
                        setState((byte) 7);
                        return;
                    }
                    setState((byte) 10);
                    break;

                case 7:
                    if (session.getCurrentSeat().isRunning())
                        finished = true;

                    if (finished != false) {
                        if (session.getCurrentSeat().isOpponent()) {
                            session.getCurrentSeat().resetState();
                        } else if (session.getCurrentSeat().isRunning()) {
                            subState = 0;
                            actor.stage = 6;
                            SoundPlayer.enqueue(0, 15, 1,
                                     GameEngine.paused2 ? 100 : 0,
                                    0);
                        }
                        setState((byte) 8);

                        if (session.getCurrentSeat().isRunning())
                            GameEngine2.enterScreen(12);
                    }
                    break;

                case 8:
                    if (session.getCurrentSeat().isOpponent()) {
                        frameCount += GameMain.frameTime;
                        // Waits until more than blinkTimer2 ticks have passed, unless
                        // fast-forwarding, in which case processStageAction(false) is also
                        // skipped.
                        if (frameCount > blinkTimer2 || flagB) {
                            session.clearRound();
                            if (!flagB)
                                processStageAction(false);
                            frameCount = 0;

                            // Kinds 0, 1 and 2 become 3, kind 3 becomes 2, and kinds 4 and 5 are
                            // set to themselves. Other kinds are left alone, and a done session
                            // also selects the matching option.
                            switch (session.getCurrentSeat().getKind()) {
                                case 0:
                                case 1:
                                case 2:
                                    session.getCurrentSeat().setKind(3);
                                    if (session.done)
                                        selectOption(3);
                                    break;
                                case 3:
                                    session.getCurrentSeat().setKind(2);
                                    if (session.done)
                                        selectOption(2);
                                    break;
                                case 4:
                                    session.getCurrentSeat().setKind(4);
                                    if (session.done)
                                        selectOption(4);
                                    break;
                                case 5:
                                    session.getCurrentSeat().setKind(5);
                                    if (session.done)
                                        selectOption(5);
                                    break;
                                default:
                                    break;
                            }
                            setState((byte) 9);
                        }
                    } else if (session.getCurrentSeat().isRunning()) {
                        needsRedraw2 = true;
                        // The first running-seat visit goes through states 18, 19 and 20. State 20
                        // sets ended and returns here, and because ended is static, later visits
                        // go straight to updateGameState.
                        if (!ended)
                            setState((byte) 18);
                        else {
                            boolean processed = updateGameState();
                            if (!processed) {
                                // The actor moves to state 5 once its count reaches a positive
                                // maximum, except for kind 4.
                                if (actor.getChips() > 0 && actor.getWager() == actor.getChips()
                                        && actor.getKind() != 4)
                                    actor.setState((byte) 5);
                                session.clearRound();
                                // Every kind except 6 adds to counters2[14]. Kind 0 also adds to
                                // counters2[5] when frameDelay is nonzero, else to counters2[6].
                                // For example, kind 2 adds one each to counters2[3] and
                                // counters2[14].
                                switch (actor.getKind()) {
                                    case 0:
                                        if (frameDelay != 0) {
                                            counters2[5]++;
                                            counters2[14]++;
                                        } else {
                                            counters2[6]++;
                                            counters2[14]++;
                                        }
                                        break;
                                    case 1:
                                        counters2[4]++;
                                        counters2[14]++;
                                        break;
                                    case 2:
                                        counters2[3]++;
                                        counters2[14]++;
                                        break;
                                    case 3:
                                        counters2[2]++;
                                        counters2[14]++;
                                        break;
                                    case 4:
                                        counters2[1]++;
                                        counters2[14]++;
                                        break;
                                    case 5:
                                        counters2[7]++;
                                        counters2[14]++;
                                        break;
                                    case 6:
                                        break;
                                    default:
                                        counters2[14]++;
                                        break;
                                }
                                processStageAction(true);
                                flagB = false;
                                subState = -1;
                                setState((byte) 9);
                            }
                        }
                    }
                    break;

                case 9:
                    if (!flagB) {
                        if (session.getCurrentSeat().isOpponent()) {
                            if (!reversing) {
                                frameCount += GameMain.frameTime;
                                // After more than 1000 ticks on an idle seat, animTick is set to
                                // 775, and reversing stops this from re-arming. The state holds,
                                // with finished cleared, while animTick is positive.
                                if (frameCount > 1000) {
                                    animTick = 775;
                                    reversing = true;
                                }
                            }
                            if (animTick > 0) {
                                finished = false;
                                return;
                            }

                            haveSelection = false;
                            if (session.done)
                                hasItem = false;
                        }

                        if (finished) {
                            if (session.getActiveCount() <= 1) {
                                setState((byte) 11);
                                return;
                            }
                            if (session.hasBonus()) {
                                if (session.getCurrentSeat().isRunning()) {
                                    // frameDelay carries the actor kind into the next round, where
                                    // a nonzero value sends kind 0 to counters2[5] instead of
                                    // counters2[6].
                                    frameDelay = actor.getKind();
                                }
                                session.nextRound();

                                setState((byte) 7);
                                return;
                            }
                            if (session.getRemaining() <= 1) {
                                helpOpen = true;
                            }
                            setState((byte) 10);
                        }
                    } else {
                        if (session.getCurrentSeat().isOpponent()) {
                            haveSelection = false;
                            if (session.done)
                                hasItem = false;
                        }

                        // Fast-forward resolves rounds in a loop within one frame. Idle seats are
                        // reset and skipped with continue. The loop leaves at a seat that must
                        // play (state 7), when the actor cannot move (state 10), or when the
                        // session finishes or active seats drop to one (state 11).
                        while (session.getActiveCount() > 1) {
                            if (!helpOpen && session.hasBonus()) {
                                session.nextRound();
                                if (session.getCurrentSeat().isOpponent()) {
                                    session.getCurrentSeat().resetState();
                                    session.clearRound();
                                    continue;
                                }
                                frameDelay = actor.getKind();
                                flagB = false;

                                setState((byte) 7);
                                return;
                            }
                            // When one round or none remains, an actor that cannot move ends
                            // fast-forward in state 10. Otherwise helpOpen stops the bonus path
                            // from starting new rounds.
                            if (session.getRemaining() <= 1) {
                                if (!actor.canMove()) {
                                    flagB = false;
                                    helpOpen = false;
                                    setState((byte) 10);
                                    return;
                                }
                                helpOpen = true;
                            }
                            session.rotateTurn();
                            tallyEvents();
                            // Outside phase 6, the loop looks for the next seat with a move; phase
                            // 6 finishes the session and ends at state 11.
                            if (session.getPhase() != 6) {
                                session.checkRoundEnd();
                                updateAllSeats();
                                if (session.hasNext()) {
                                    session.nextRound();
                                    if (session.getCurrentSeat().isOpponent()) {
                                        session.getCurrentSeat().resetState();
                                        session.clearRound();
                                        continue;
                                    }
                                    frameDelay = actor.getKind();
                                    flagB = false;
                                    helpOpen = false;
                                    setState((byte) 7);
                                    return;
                                }
                                helpOpen = true;
                                continue;
                            }
                            session.finish();
                            setState((byte) 11);
                            return;
                        }

                        setState((byte) 11);
                    }
                    break;

                case 10:
                    session.clearPending();
                    session.prepareRound();
                    session.rotateTurn();
                    tallyEvents();
                    if (session.getPhase() != 6) {
                        if (!session.hasNext())
                            helpOpen = true;
                        // flagA is set when either helpOpen or flagB is set.
                        flagA = helpOpen || flagB;
                        nextState = 3;
                    } else {
                        session.checkRoundEnd();
                        nextState = 11;
                    }
                    // A done session jumps straight to nextState. Otherwise state 4 first runs the
                    // session and then applies nextState.
                    if (session.done) {
                        setState(nextState);
                        return;
                    }
                    setState((byte) 4);
                    break;

                case 11:
                    if (session.done) {
                        session.getCurrentSeat().setKind(0);
                        selectOption(0);
                    }
                    setState((byte) 12);
                    if (GameEngine2.saveRequested) {
                        // A save requested from the state 21 panel is written here with the
                        // current lockedMask, and the flag is cleared so it is written once.
                        GameMain.writeInt(saveBuffer, Constants.saveSlot,
                                GameEngine2.lockedMask);
                        GameEngine2.saveRequested = false;
                    }
                    updateTurn(false, true);
                    if (session.gameMode == 1)
                        writeSaveData(true);
                    break;
                case 12:
                    // frameCount freezes while session.waiting is set. The 5000-tick timeout below
                    // therefore applies only before a choice is made; after that, only skip key 4
                    // or 12 moves on.
                    if (!session.waiting)
                        frameCount += GameMain.frameTime;

                    if (actor.canMove() && session.getPhase() < 5) {
                        // Key 2, key 14 or a held key 14 starts waiting and sets the pair by
                        // phase: phase 2 gives (0, 5), phase 3 gives (3, 2) and phase 4 gives (4,
                        // 1).
                        if ((GameMain.keyStates[2] < 0 || GameMain.keyStates[14] < 0
                                || GameMain.isKeyHeld(14)) && !session.waiting) {
                            needsRedraw2 = true;
                            session.waiting = true;
                            byte kind;
                            if ((kind = session.getPhase()) == 2) {
                                session.setPair(0, 5);
                            } else if (kind == 3) {
                                session.setPair(3, 2);
                            } else if (kind == 4) {
                                session.setPair(4, 1);
                            }
                        }
                        if (!session.waiting) {
                            textRenderers[4].drawString(GameMain.graphics,
                                    GameMain.getText(35), 44, 304, 3);
                            setMenuSelection(4, 11);
                            subState = 5;
                        }
                    }
                    if (session.waiting) {
                        setMenuSelection(4, 11);
                        subState = 5;
                    }
                    // Without waiting, the hand holds for up to 5000 ticks, or until key 5, key 11
                    // or a skip key is pressed.
                    if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0
                            && (GameMain.keyStates[5] >= 0 && GameMain.keyStates[11] >= 0
                            || session.waiting) && frameCount < 5000) {
                        if (GameMain.keyStates[19] < 0) {
                            trySaveState();
                        }
                        return;
                    }
                    session.waiting = false;
                    session.nextHand();

                    if (session.getHand() == null) {
                        session.clearPending();
                        session.resetRound();
                        nextState = -1;
                        // With hands exhausted, a done session updates the turn at once. Otherwise
                        // state 4 runs the session with nextState -1, and pendingSwap makes it
                        // call updateTurn(true, false) once.
                        if (session.done) {
                            updateTurn(true, false);
                        } else {
                            setState((byte) 4);
                            pendingSwap = true;
                        }
                    } else {
                        frameCount = 0;
                        needsRedraw2 = true;
                    }
                    break;

                case 13:
                case 14:
                    idleTicks += GameMain.frameTime;
                    if (GameMain.keyStates[5] > 0 || GameMain.keyStates[11] > 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0) {
                        GameMain.clearKeys();
                        needsRedraw2 = true;
                        idleTicks = 0;
                        resetGame(true);
                    }
                    break;

                case 15:
                    // Any navigation key (1, 8, 2 or 14) only toggles confirmFlag; a confirm key
                    // then acts on its value.
                    if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                            && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                        if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                            if (GameMain.keyStates[19] < 0) {
                                computeRates();
                                cursorSpeed = 2;
                                needsRedraw2 = true;
                                setMenuSelection(-1, -1);
                                setPhase(8);
                            }
                            break;
                        }
                        // With confirmFlag set and counters4[4] equal to 1, the grid value is
                        // checked against the minimum from difficultyTable. Below it, the table
                        // returns to phase 8; otherwise menu 80 opens.
                        if (confirmFlag) {
                            int minLevel = difficultyTable[counters4[6]][4];
                            if (counters4[4] == 1) {
                                if (grid[gridSize][1] < minLevel) {
                                    cursorSpeed = 2;
                                    setPhase(8);
                                } else {
                                    dirty2 = true;
                                    needsRedraw2 = true;
                                    menuOriginX = drawColorHigh;
                                    baseCounter = difficultyTable[counters4[6]][4];
                                    GameMain.loadTextPack(GameEngine.dialogText, 2);
                                    mOpenMenu(80);
                                }
                                return;
                            }
                            needsRedraw2 = true;
                            // The bet is 100 times the session multiplier, so a multiplier of 3
                            // bets 300.
                            actor.applyCost(100 * session.getMultiplier());
                            actor.refresh();
                            actor.setState((byte) 1);
                            session.setActor(actor, 0);
                            session.commit();
                            setState((byte) 1);
                            break;
                        }
                        // Confirming with confirmFlag clear leaves for phase 8, the same as key
                        // 19.
                        cursorSpeed = 2;
                        setMenuSelection(-1, -1);
                        needsRedraw2 = true;
                        computeRates();
                        setPhase(8);
                        break;
                    }
                    confirmFlag = !confirmFlag;
                    actionPending = true;
                    break;

                case 16:
                    // Holds until debugMode is off.
                    if (!debugMode) {
                        setState((byte) 1);
                        animating = true;
                        needsRedraw2 = true;
                        paintHud();
                        setPhase(12);
                    }
                    break;

                case 18:
                case 19:
                case 20:
                    if (dwellTicks >= 500 && (GameMain.keyStates[5] < 0 || GameMain.keyStates[11] < 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0)) {
                        setMenuSelection(-1, -1);
                        actionPending = true;
                        dwellTicks = 0;
                        needsRedraw2 = true;
                        // States 18 and 19 advance by direct assignment without setState; only the
                        // last step goes through setState, back to state 8.
                        if (state == 18) {
                            state = 19;
                        } else if (state == 19) {
                            state = 20;
                        } else {
                            ended = true;
                            buildSaveData(false);
                            setState((byte) 8);
                            if (session.getCurrentSeat().isRunning())
                                GameEngine2.enterScreen(12);
                        }
                    } else if ((dwellTicks += GameMain.frameTime) >= 500) {
                        needsRedraw2 = true;
                        actionPending = true;
                        setMenuSelection(1, -1);
                    }
                    break;

                case 21:
                    // panelX2 moves by minus panelAlpha each frame. Setting panelAlpha to -32
                    // slides it 32 per frame until it passes maxPos, where the state in lastKey2
                    // is restored.
                    panelX2 -= panelAlpha;
                    if (heroLevel == 1) {
                        if (panelX2 <= Layout.minPos) {
                            panelX2 = Layout.minPos;
                        } else if (panelX2 > Layout.maxPos) {
                            panelX2 = Layout.maxPos;
                            setState(lastKey2);
                        }
                        needsRedraw2 = true;
                    } else {
                        // When heroLevel is not 1, the panel stops 30 past minPos and also moves
                        // vertically, clamped between minDepth and 30.
                        if (panelX2 <= Layout.minPos + 30) {
                            panelX2 = Layout.minPos + 30;
                        } else if (panelX2 > Layout.maxPos) {
                            panelX2 = Layout.maxPos;
                            setState(lastKey2);
                        }
                        panelY2 += panelAlpha;
                        if (panelY2 >= 30) {
                            panelY2 = 30;
                        } else if (panelY2 < Layout.minDepth) {
                            panelY2 = Layout.minDepth;
                        }
                        needsRedraw2 = true;
                    }
                    if (GameMain.keyStates[5] < 0 || GameMain.keyStates[11] < 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0) {
                        GameMain.clearKeys();
                        GameEngine2.nextMode = 3;
                        GameEngine2.menuRequested = false;

                        if (heroLevel == 1) {
                            // Choice 0 opens menu 151 and returns, so the panel does not start
                            // closing.
                            if (choice == 0) {
                                final String message = dialogText;
                                dirty2 = true;
                                needsRedraw2 = true;
                                lastSelectionA = drawColorHigh;
                                lastSelectionB = drawColorLow;
                                GameMain.loadTextPack(message, 2);
                                mOpenMenu(151);
                                return;
                            } else if (choice == 1) {
                                // Choice 1 sets bit buttonState in unlockedMask, and choice 2 sets
                                // it in lockedMask. For example, buttonState 3 ORs in 8. Choice 2
                                // also requests a save that state 11 writes.
                                GameEngine2.unlockedMask |= 1 << buttonState;
                            } else {
                                GameEngine2.lockedMask |= 1 << buttonState;
                                GameEngine2.saveRequested = true;
                            }
                        }

                        panelAlpha = -32;
                    } else if (GameMain.keyStates[1] < 0 || GameMain.keyStates[8] < 0) {
                        GameMain.clearKeys();
                        // choice wraps within 0..2.
                        if (--choice < 0) {
                            choice = 2;
                        }
                        needsRedraw2 = true;
                    } else if (GameMain.keyStates[2] < 0 || GameMain.keyStates[14] < 0) {
                        GameMain.clearKeys();
                        if (++choice > 2) {
                            choice = 0;
                        }
                        needsRedraw2 = true;
                    }
                    break;

                case 22:
                    int moveDir = -1;
                    panelX2 += moveDir * panelAlpha;
                    if (panelX2 <= Layout.minPos + 30) {
                        panelX2 = Layout.minPos + 30;
                    } else if (panelX2 > Layout.maxPos) {
                        panelX2 = Layout.maxPos;
                        final byte savedKey = lastKey2;
                        setMenuSelection(4, 11);
                        drawMenuLabels();

                        needsRedraw2 = true;
                        actionPending = true;
                        setState(savedKey);
                        confirmed2 = false;
                    }
                    panelY2 += panelAlpha;
                    if (panelY2 >= 30) {
                        panelY2 = 30;
                    } else if (panelY2 < Layout.minDepth) {
                        panelY2 = Layout.minDepth;
                    }
                    needsRedraw2 = true;
                    if (GameMain.keyStates[5] < 0 || GameMain.keyStates[11] < 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0) {
                        // The first confirm records the highlighted choice and the second closes
                        // the panel. Key 19 clears a recorded choice, or closes the panel if none
                        // is recorded.
                        if (chosenOption == -1) {
                            chosenOption = choice;
                        } else {
                            panelAlpha = -32;
                        }
                    } else if (GameMain.keyStates[19] < 0) {
                        if (chosenOption == -1) {
                            panelAlpha = -32;
                        } else {
                            chosenOption = -1;
                        }
                    } else if (GameMain.keyStates[1] < 0 || GameMain.keyStates[8] < 0) {
                        // choice wraps over optionCount entries; with optionCount 0 it becomes -1.
                        if (--choice < 0) {
                            choice = optionCount - 1;
                        }
                        needsRedraw2 = true;
                    } else if (GameMain.keyStates[2] < 0 || GameMain.keyStates[14] < 0) {
                        if (++choice > optionCount - 1) {
                            choice = 0;
                        }
                        needsRedraw2 = true;
                    }
                    break;

                default:
                    break;
            }
        } else {
            // While the menu is open, only the layout refreshes. The first such frame after the
            // key-down path redraws and clears paused.
            updateMenu();
            if (paused != false) {
                needsRedraw2 = true;
                paused = false;
            }
        }
    }

    /**
     * True only while state 4 is ticking the session with no queued state.
     */
    public final boolean isIdle() {
        return state == 4 && nextState == -1;
    }

}

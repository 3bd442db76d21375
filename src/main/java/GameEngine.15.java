/**
 * Betting input and phase handling for the seat held in actor. Most of the state is static and
 * shared by all instances.
 */
public final class GameEngine extends GameMain {
    /**
     * previousPhase must be read before gameState is overwritten. actionCounter is reset for
     * every phase. Phase 12 returns early with a redraw and a cleared menu selection. Phases 8,
     * 26, 13 and 3 stop sound channel 0. Phase 9 queues clip 0 only when no cards are counted,
     * channel 0 is idle and the previous phase was not 7.
     */
    private void setPhase(int phase) {
        actionCounter = 0;
        GameMain.previousPhase = GameMain.gameState;
        GameMain.gameState = phase;
        if (phase == 8) {
            dialogIndex = -1;
        }
        if (GameMain.gameState == 12) {
            needsRedraw2 = true;
            setMenuSelection(-1, -1);
            return;
        }
        if (GameMain.gameState != 8 && GameMain.gameState != 26 && GameMain.gameState != 13
                && GameMain.gameState != 3) {
            if (GameMain.gameState == 9 && cardCount == 0 && !SoundPlayer.isStarted(0)
                    && GameMain.previousPhase != 7) {
                SoundPlayer.enqueue(0, 0, 1, paused2 ? 100 : 0, 0);
                return;
            }
            if (GameMain.gameState == 16 || GameMain.gameState == 37 || GameMain.gameState == 34
                    || GameMain.gameState == 44) {
                finishedFlag = true;
            }
            return;
        }
        SoundPlayer.stopChannel(0);
    }

    /**
     * Mode 2 updates no seats. Every taken seat updates, and active seats then also update their
     * hand.
     */
    private static void updateAllSeats() {
        if (session.getGameMode() == 2) {
            return;
        }
        for (int i = 0; i < session.getSeatCount(); i++) {
            if (session.isSeatTaken(i)) {
                Actor s = session.getSeat(i);
                if (s.isActive()) {
                    s.update();
                    s.updateHand();
                } else {
                    s.update();
                }
            }
        }
    }

    /**
     * Stage 4 and unknown stages queue nothing. At stage 5, clip 14 is queued first; channel 0 is
     * then stopped when the hand is over and it is playing anything other than clip 3.
     */
    private void processStageAction(boolean showWinningCards) {
        switch (session.getCurrentSeat().getKind()) {
            case 0:
                SoundPlayer.enqueue(0, 13, 1, paused2 ? 100 : 0, 0);
                return;
            case 1:
                SoundPlayer.enqueue(0, 19, 1, paused2 ? 100 : 0, 0);
                return;
            case 2:
                SoundPlayer.enqueue(0, 13, 1, paused2 ? 100 : 0, 0);
                return;
            case 3:
                SoundPlayer.enqueue(0, 12, 1, paused2 ? 100 : 0, 0);
                break;
            case 5:
                SoundPlayer.enqueue(0, 14, 1, paused2 ? 100 : 0, 0);
                if (session.isHandOver() && SoundPlayer.isStarted(0) && SoundPlayer.getCurrentId(0) != 3) {
                    SoundPlayer.stopChannel(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void resetBlinkTimer() {
        blinkTimer = 0;
        blinkOn = false;
    }

    /**
     * Toggles blinkOn once more than the threshold has built up, dropping the overshoot. With
     * threshold 100 and a delta of 40 the timer reads 40, 80, 120: the third call toggles and
     * restarts at 0.
     */
    private static boolean advanceBlink(int nextBlinkThreshold) {
        blinkTimer += GameMain.frameTime;
        if (blinkTimer > nextBlinkThreshold) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        return blinkOn;
    }

    protected final void refresh() {
        super.refresh();
    }

    /**
     * Makes subState hint run once 600 frameTime units have passed. expected tells that case
     * which path scheduled it. A new call replaces any pending action.
     */
    private void scheduleAction(int hint, int expected) {
        hintIndex = hint;
        timeoutCounter = 10 * 60;
        expectedAction = expected;
    }

    /**
     * True when nothing is scheduled, when value is not the scheduled one, or during the on half
     * of the blink, so only the scheduled item blinks. Each call advances the shared blink timer.
     */
    private boolean isPendingFor(int value) {
        return hintIndex == -1 || value != expectedAction || advanceBlink(100);
    }

    /**
     * Runs one frame of betting input for the seat held in actor. It returns true while the turn is
     * still open (waiting for a key, a prompt answer or a scheduled delay) and false once an
     * action is settled.
     */
    private boolean updateGameState() {
        if (hintIndex != -1) {
            boolean paused = true;
            // The delay counts down in frameTime units, so its length in frames depends on the
            // frame time.
            timeoutCounter -= GameMain.frameTime;

            if (timeoutCounter < 0) {
                // The scheduled action is carried out once its delay has run out
                subState = (byte) hintIndex;

                // What each delayed action does: 0, 6 and 8 apply option 1, 1 sets the raise
                // amount, 2-4 open confirmation prompts, and 9 only resumes. The method keeps
                // returning true wherever paused stays set.
                switch (subState) {
                    case 0:
                        // expectedAction 1 means the action was already set when it was scheduled,
                        // so only the wait was needed. Option 5 is not applied here and keeps the
                        // turn open.
                        if (expectedAction != 1) {
                            byte validActions = actor.getAction(1);

                            if (validActions != 5) {
                                actor.setAction(validActions);

                                if (validActions == 2) {
                                    int amountToCall = session.getCurrentBet() - actor.getBet();
                                    int playerStack = actor.getChips();

                                    // A call never takes more than the stack: owing 80 with 50
                                    // chips wagers 50.
                                    int callAmount = (amountToCall > playerStack) ? playerStack : amountToCall;
                                    actor.setWager(callAmount);
                                }
                                paused = false;
                            }
                            needsRedraw2 = true;
                        } else {
                            paused = false;
                        }
                        break;

                    case 1:
                        // expectedAction 4 follows a submitted raise and ends the turn. Value 1
                        // resets the wager to the minimum raise. Any other value sets one bet
                        // unit, or the whole stack if smaller. In the last two cases the seat
                        // stays in raise mode.
                        if (expectedAction == 4) {
                            paused = false;
                        } else if (expectedAction != 1) {
                            int raiseStep = actor.getChips() - session.getBetUnit();

                            if (raiseStep >= 0) {
                                actor.setWager(session.getBetUnit());
                            } else {
                                actor.setWager(actor.getChips());
                            }
                        } else {
                            int amountToCall = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                            if (actor.getChips() <= amountToCall) {
                                actor.setWager(actor.getChips());
                            } else {
                                actor.setWager(amountToCall);
                            }

                            if ((drawColorLow == 11 || drawColorHigh == 11) && GameEngine2.menuRequested) {
                                drawColorHigh = 4;
                            } else {
                                setMenuSelection(4, 5);
                            }
                        }
                        needsRedraw2 = true;
                        break;

                    case 2:
                        confirmFlag = false;
                        needsRedraw2 = true;
                        actionPending = true;
                        actionLocked = true;
                        break;

                    case 3:
                        confirmFlag = false;
                        needsRedraw2 = true;
                        actionPending = true;
                        actionLocked = true;
                        break;

                    case 4:
                        confirmFlag = false;
                        needsRedraw2 = true;
                        actionPending = true;
                        actionLocked = true;
                        break;

                    case 6: {
                        byte validActions = actor.getAction(1);

                        if (validActions != 5) {
                            actor.setAction(validActions);

                            if (validActions == 2) {
                                int amountToCall = session.getCurrentBet() - actor.getBet();
                                int playerStack = actor.getChips();

                                int callAmount = (amountToCall > playerStack) ? playerStack : amountToCall;
                                actor.setWager(callAmount);
                            }
                            paused = false;
                        }
                        needsRedraw2 = true;
                        subState = 0;
                        break;
                    }
                    case 8: {
                        byte validActions = actor.getAction(1);
                        actor.setAction(validActions);

                        if (validActions == 2) {
                            int amountToCall = session.getCurrentBet() - actor.getBet();
                            int playerStack = actor.getChips();

                            int callAmount = (amountToCall > playerStack) ? playerStack : amountToCall;
                            actor.setWager(callAmount);
                        }
                        paused = false;
                        needsRedraw2 = true;
                        subState = 0;
                        break;
                    }
                    case 9:
                        subState = 0;
                        paused = false;
                        break;
                    default:
                        break;
                }

                hintIndex = -1;
            } else {
                needsRedraw2 = true;
            }

            if (paused) {
                return true;
            }
            autoSave = true;
            return false;
        }

        // A seat with no chips gets action 5, the code also used for all-in, without waiting for
        // input.
        if (actor.getChips() <= 0) {
            actor.setAction((byte) 5);
            return false;
        }

        byte validAction1 = actor.getAction(0);
        byte validAction2 = actor.getAction(1);
        byte validAction3 = actor.getAction(2);

        // Option 6 in all three slots leaves nothing to choose, so the turn ends at once.
        if (validAction1 == 6 && validAction2 == 6 && validAction3 == 6) {
            return false;
        }

        switch (subState) {
            case 0:
                if (!session.timerStopped) {
                    session.stopTimer();
                }

                // dirty marks that the per-turn setup has run. It is cleared whenever an action is
                // scheduled or committed, so the next turn repeats the setup.
                if (!dirty) {
                    autoSave = false;
                    needsRedraw2 = true;
                    blinkTick = 0;
                    dirty = true;

                    // Count the seats still in the hand and those of them that can no longer act
                    int idlePlayers = 0;
                    int activePlayersInHand = 0;
                    for (int i = 0; i < session.seats.length; i++) {
                        Actor s = session.seats[i];
                        if (s != null && s.isActive()) {
                            activePlayersInHand++;
                            if (s.hasNoChips() || s.isAway()) {
                                idlePlayers++;
                            }
                        }
                    }

                    // blinking is false when every seat in the hand is out of chips or away, and
                    // also when none is active. The suggestion menu only opens while blinking is
                    // true.
                    if (activePlayersInHand == idlePlayers) {
                        blinking = false;
                    } else {
                        blinking = true;
                    }
                }

                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0) {
                    // Key routing while no prompt is open. Key 1 or 8 goes to the all-in prompt
                    // below. Key 3 or 10 with consecutiveChecks at 0, or an already confirmed
                    // action, submits option 1. Key 4 or 12 enters raise mode, key 2 or 14 sets
                    // action 4, and otherwise key 17 opens the suggestion menu.
                    if ((GameMain.keyStates[3] >= 0 && GameMain.keyStates[10] >= 0 || consecutiveChecks != 0)
                            && !session.actionConfirmed) {
                        if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                            if (GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                                // confirmed2 keeps the menu from being rebuilt on later frames
                                // while it stays set. actionLocked keeps the menu closed while a
                                // prompt is pending.
                                if (GameMain.keyStates[17] == 1 && !confirmed2 && !actionLocked && blinking) {
                                    chosenOption = -1;
                                    confirmed2 = true;

                                    // Build the list of suggested actions with their amounts
                                    Actor firstSeat = session.seats[0];
                                    int tableType = session.getTableType();
                                    int callAmount = session.getCurrentBet() - firstSeat.getBet();
                                    int minimumRaise = session.getBetUnit();
                                    // Suggested amounts are fractions of the bet unit plus what is
                                    // owed. With a bet unit of 40 and 10 owed: first lies between
                                    // 30 and 50, bet2 is 40 with fewer than three players in the
                                    // hand or 36 otherwise, and raise is 20. Each amount is passed
                                    // through computeScrollTarget.
                                    int randomRaise = GameMain.randomInt(minimumRaise >> 1, minimumRaise);
                                    int first = computeScrollTarget(randomRaise + callAmount, false);
                                    int bet2;
                                    int choice2;

                                    if (session.getActiveCount() < 3) {
                                        bet2 = computeScrollTarget((minimumRaise >> 1) + (minimumRaise >> 2) + callAmount, true);
                                        choice2 = 398;
                                    } else {
                                        bet2 = computeScrollTarget((minimumRaise << 1) / 3 + callAmount, true);
                                        choice2 = 399;
                                    }

                                    int raise = computeScrollTarget((minimumRaise >> 2) + callAmount, false);

                                    // Table types 2 and 3 share a layout and type 4 has three
                                    // entries. Any other type leaves optionCount and the label
                                    // arrays as they were. Texts 394 and 395 are used when nothing
                                    // is owed, 392 and 393 otherwise.
                                    switch (tableType) {
                                        case 1:
                                            optionCount = 4;
                                            labelIds[0] = 382;
                                            labelIds[1] = 384;
                                            labelIds[2] = 383;
                                            labelIds[3] = 385;
                                            labelIds2[0] = 387;
                                            labelIds2[1] = 389;
                                            labelIds2[2] = 388;
                                            labelIds2[3] = 390;

                                            if (callAmount == 0) {
                                                labelTexts[0] = GameMain.getText(394);
                                            } else {
                                                labelTexts[0] = GameMain.getText(392);
                                            }
                                            labelValues[0] = 396;

                                            if (callAmount == 0) {
                                                labelTexts[1] = GameMain.getText(395) + " " + formatAmount(first) + ".";
                                            } else {
                                                labelTexts[1] = GameMain.getText(393) + " " + formatAmount(first) + ".";
                                            }
                                            labelValues[1] = 397;

                                            if (callAmount == 0) {
                                                labelTexts[2] = GameMain.getText(395) + " " + formatAmount(first) + ".";
                                            } else {
                                                labelTexts[2] = GameMain.getText(393) + " " + formatAmount(first) + ".";
                                            }
                                            labelValues[2] = 397;

                                            if (callAmount == 0) {
                                                labelTexts[3] = GameMain.getText(395) + " " + formatAmount(bet2) + ".";
                                            } else {
                                                labelTexts[3] = GameMain.getText(393) + " " + formatAmount(bet2) + ".";
                                            }
                                            labelValues[3] = choice2;
                                            break;
                                        case 2:
                                        case 3:
                                            optionCount = 4;
                                            labelIds[0] = 382;
                                            labelIds[1] = 386;
                                            labelIds[2] = 383;
                                            labelIds[3] = 385;
                                            labelIds2[0] = 387;
                                            labelIds2[1] = 391;
                                            labelIds2[2] = 388;
                                            labelIds2[3] = 390;

                                            if (callAmount == 0) {
                                                labelTexts[0] = GameMain.getText(394);
                                            } else {
                                                labelTexts[0] = GameMain.getText(392);
                                            }
                                            labelValues[0] = 396;

                                            // Seats above level 2 get the smaller raise suggestion
                                            // as their second entry. Others get an entry without
                                            // an amount.
                                            if (firstSeat.getLevel() > 2) {
                                                if (callAmount == 0) {
                                                    labelTexts[1] = GameMain.getText(395) + " " + formatAmount(raise) + ".";
                                                } else {
                                                    labelTexts[1] = GameMain.getText(393) + " " + formatAmount(raise) + ".";
                                                }
                                                labelValues[1] = 400;
                                            } else {
                                                if (callAmount == 0) {
                                                    labelTexts[1] = GameMain.getText(394);
                                                } else {
                                                    labelTexts[1] = GameMain.getText(392);
                                                }
                                                labelValues[1] = 401;
                                            }

                                            if (callAmount == 0) {
                                                labelTexts[2] = GameMain.getText(395) + " " + formatAmount(first) + ".";
                                            } else {
                                                labelTexts[2] = GameMain.getText(393) + " " + formatAmount(first) + ".";
                                            }
                                            labelValues[2] = 397;

                                            if (callAmount == 0) {
                                                labelTexts[3] = GameMain.getText(395) + " " + formatAmount(bet2) + ".";
                                            } else {
                                                labelTexts[3] = GameMain.getText(393) + " " + formatAmount(bet2) + ".";
                                            }
                                            labelValues[3] = choice2;
                                            break;
                                        case 4:
                                            optionCount = 3;
                                            labelIds[0] = 382;
                                            labelIds[1] = 383;
                                            labelIds[2] = 385;
                                            labelIds2[0] = 387;
                                            labelIds2[1] = 388;
                                            labelIds2[2] = 390;

                                            if (callAmount == 0) {
                                                labelTexts[0] = GameMain.getText(394);
                                            } else {
                                                labelTexts[0] = GameMain.getText(392);
                                            }
                                            labelValues[0] = 396;

                                            if (callAmount == 0) {
                                                labelTexts[1] = GameMain.getText(395) + " " + formatAmount(first) + ".";
                                            } else {
                                                labelTexts[1] = GameMain.getText(393) + " " + formatAmount(first) + ".";
                                            }
                                            labelValues[1] = 397;

                                            if (callAmount == 0) {
                                                labelTexts[2] = GameMain.getText(395) + " " + formatAmount(bet2) + ".";
                                            } else {
                                                labelTexts[2] = GameMain.getText(393) + " " + formatAmount(bet2) + ".";
                                            }
                                            labelValues[2] = choice2;
                                            break;
                                        default:
                                            break;
                                    }
                                    // A failed save is ignored, so the menu still counts as
                                    // opened.
                                    try {
                                        trySaveState();
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            }

                            // When something is still owed and the seat is not all in, action 4 is
                            // applied after the delay. Otherwise the subState 3 prompt asks first,
                            // with its answer preset to no.
                            actor.setAction((byte) 4);
                            if (session.getCurrentBet() - actor.getBet() != 0 && !actor.isAllIn()) {
                                if (dirty) {
                                    dirty = false;
                                }
                                scheduleAction(0, 1);
                                break;
                            }
                            confirmFlag = false;
                            scheduleAction(3, 1);
                            break;
                        }

                        // The opening raise is what is owed plus the minimum raise. A stack no
                        // larger than that commits all chips with action 5.
                        if (validAction1 == 0 || validAction1 == 1) {
                            int amountToCall = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                            if (actor.getChips() <= amountToCall) {
                                actor.setAction((byte) 5);
                                actor.setWager(actor.getChips());
                            } else {
                                actor.setAction(validAction1);
                                actor.setWager(amountToCall);
                            }
                            subState = 1;
                            coins = amountToCall + actor.getBet();
                            // -1 makes the up/down adjustments and the acceleration counter inert
                            // until key 3, 10, 4 or 12 is released, which resets it to 0 at the
                            // end of this method. This stops the key 4/12 press that opened raise
                            // mode from also raising the amount.
                            consecutiveChecks = -1;
                            if ((drawColorLow == 11 || drawColorHigh == 11) && GameEngine2.menuRequested) {
                                drawColorHigh = 4;
                            } else {
                                setMenuSelection(4, 5);
                            }
                        }
                        needsRedraw2 = true;
                        break;
                    }

                    // The seat's option 1 is applied after the delay if the engine gives neither
                    // warning or the warning was already confirmed. Otherwise the subState 4
                    // prompt asks first. actionConfirmed is cleared here, so the next action warns
                    // again.
                    if (validAction2 != 6) {
                        session.submitAction(validAction2);
                        if (!session.raiseWarning && !session.callWarning || session.actionConfirmed) {
                            if (dirty) {
                                dirty = false;
                            }
                            session.actionConfirmed = false;
                            scheduleAction(subState, 2);
                            break;
                        }
                        scheduleAction(4, 2);
                    }
                    break;
                }

                // The current subState is saved in blockLength so that a cancelled all-in prompt
                // returns to it.
                if (validAction1 != 6) {
                    blockLength = subState;
                    scheduleAction(2, 0);
                    session.submitAction(5);
                }
                break;

            case 1: {
                // Holding the keys makes the amount change faster
                if ((GameMain.isKeyHeld(3) || GameMain.isKeyHeld(10) || GameMain.isKeyHeld(4) || GameMain.isKeyHeld(12))
                        && consecutiveChecks >= 0) {
                    consecutiveChecks++;
                }

                if (!dirty) {
                    dirty = true;
                }

                int raiseStep;

                // Step size by consecutiveChecks: 0-9 gives the small step, 10-19 the large step,
                // 20-39 twice it, 40-79 four times it, and 80 or more eight times it. With a large
                // step of 10 that is 10, 20, 40, 80.
                if (consecutiveChecks < 10) {
                    raiseStep = session.getSmallStep();
                } else if (consecutiveChecks < 20) {
                    raiseStep = session.getLargeStep();
                } else if (consecutiveChecks < 40) {
                    raiseStep = session.getLargeStep() << 1;
                } else if (consecutiveChecks < 80) {
                    raiseStep = session.getLargeStep() << 2;
                } else {
                    raiseStep = session.getLargeStep() << 3;
                }

                // A key state triggers a step when it is negative, or positive and a multiple of
                // 4. A held key therefore repeats at counts 4, 8, 12 and so on. A negative state
                // also restarts the acceleration.
                if ((GameMain.keyStates[3] != 0 && (GameMain.keyStates[3] < 0 || (GameMain.keyStates[3] & 3) == 0)
                        || GameMain.keyStates[10] != 0 && (GameMain.keyStates[10] < 0 || (GameMain.keyStates[10] & 3) == 0))
                        && consecutiveChecks >= 0) {
                    if (GameMain.keyStates[3] < 0 || GameMain.keyStates[10] < 0) {
                        consecutiveChecks = 0;
                    }

                    GameMain.clearKeys();

                    int minAllowed = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();

                    // Lowering never goes under the minimum raise. A step that would cross it
                    // clamps to minAllowed, and pressing down while already at or below it leaves
                    // raise mode through finishTurn. Example: minAllowed 60, wager 70, step 20
                    // gives 60, and the next press finishes the turn.
                    if (actor.getWager() - raiseStep > minAllowed) {
                        actor.addWager(-raiseStep);
                    } else if (actor.getWager() <= minAllowed) {
                        finishTurn();
                    } else {
                        actor.setWager(minAllowed);
                    }

                    needsRedraw2 = true;
                } else if ((GameMain.keyStates[4] != 0 && (GameMain.keyStates[4] < 0 || (GameMain.keyStates[4] & 3) == 0)
                        || GameMain.keyStates[12] != 0 && (GameMain.keyStates[12] < 0 || (GameMain.keyStates[12] & 3) == 0))
                        && consecutiveChecks >= 0) {
                    if (GameMain.keyStates[4] < 0 || GameMain.keyStates[12] < 0) {
                        consecutiveChecks = 0;
                    }

                    GameMain.clearKeys();

                    int availableBet = session.getCurrentBet() - actor.getBet() + session.getMaxRaiseAmount();

                    // Raising is capped by both the table maximum and the stack. Example: owed 20
                    // and max raise 100 give a cap of 120. With wager 110, step 20 and 500 chips
                    // the wager becomes 120; with 125 chips it becomes 125.
                    if (actor.getWager() + raiseStep < availableBet && actor.getWager() + raiseStep < actor.getChips()) {
                        actor.addWager(raiseStep);
                    } else if (actor.getWager() + raiseStep < actor.getChips()) {
                        actor.setWager(availableBet);
                    } else {
                        actor.setWager(actor.getChips());
                    }

                    needsRedraw2 = true;
                } else if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0) {
                    if (GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                        if (GameMain.keyStates[5] >= 0 && GameMain.keyStates[11] >= 0) {
                            // With no other key down, key 19 leaves raise mode with option 1 and
                            // the owed amount.
                            if (GameMain.keyStates[19] < 0) {
                                setMenuSelection(4, -1);
                                finishTurn();
                            }
                        } else {
                            // Key 5 or 11 submits the raise. Delayed case 1 with expectedAction 4
                            // then ends the turn.
                            setMenuSelection(4, -1);
                            System.out.println("ACTION RAISE OR BET = " + validAction1);
                            if (dirty) {
                                dirty = false;
                            }
                            scheduleAction(1, 4);
                            session.submitAction(validAction1);
                        }
                    } else {
                        // Key 2 or 14 resets the wager to the minimum raise after the delay.
                        scheduleAction(1, 1);
                    }
                } else {
                    // With key 1 or 8 down, the wager becomes one bet unit after the delay. This
                    // only happens when that unit exceeds both steps combined and covers the
                    // minimum raise.
                    int minAllowed = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                    if (session.getBetUnit() > session.getLargeStep() + session.getSmallStep()
                            && session.getBetUnit() >= minAllowed) {
                        scheduleAction(1, 0);
                    }
                }

                // clearFlag follows key 6 from press to release, and each change requests a
                // redraw.
                if (GameMain.isKeyPressed(6)) {
                    clearFlag = true;
                    needsRedraw2 = true;
                    break;
                }
                if (GameMain.isKeyReleased(6) && clearFlag) {
                    clearFlag = false;
                    needsRedraw2 = true;
                }
                break;
            }

            case 2:
                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                        && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                    // All-in prompt. Any of keys 1, 8, 2 or 14 toggles the answer, key 18 or 5
                    // accepts it, and key 19 alone cancels. confirmFlag starts false, so accepting
                    // without toggling cancels. Cancelling restores the subState saved in
                    // blockLength.
                    if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                        if (GameMain.keyStates[19] < 0) {
                            SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                            hintIndex = -1;
                            subState = blockLength;
                            needsRedraw2 = true;
                            actionLocked = false;
                        }
                        break;
                    }
                    actionLocked = false;
                    if (confirmFlag) {
                        if (dirty) {
                            dirty = false;
                        }
                        autoSave = true;
                        subState = 0;
                        actor.setWager(actor.getChips());
                        actor.setAction((byte) 5);
                        GameEngine2.allInCount++;
                        return false;
                    }
                    SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                    hintIndex = -1;
                    subState = blockLength;
                    needsRedraw2 = true;
                    break;
                }
                confirmFlag = !confirmFlag;
                actionPending = true;
                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                break;

            case 3:
                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                        && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                    // Same keys as the all-in prompt. Cancelling returns to subState 0, and
                    // confirming ends the turn with the action already set.
                    if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                        if (GameMain.keyStates[19] < 0) {
                            SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                            hintIndex = -1;
                            subState = 0;
                            needsRedraw2 = true;
                            actionLocked = false;
                        }
                        break;
                    }
                    actionLocked = false;
                    if (confirmFlag) {
                        if (dirty) {
                            dirty = false;
                        }
                        autoSave = true;
                        return false;
                    }
                    SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                    hintIndex = -1;
                    subState = 0;
                    needsRedraw2 = true;
                    break;
                }
                confirmFlag = !confirmFlag;
                actionPending = true;
                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                break;

            case 4:
                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                        && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                    // Same keys as the all-in prompt. Confirming sets action 2 and
                    // session.actionConfirmed, so a later pass through subState 0 submits without
                    // warning again.
                    if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                        if (GameMain.keyStates[19] < 0) {
                            SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                            hintIndex = -1;
                            subState = 0;
                            needsRedraw2 = true;
                            actionLocked = false;
                        }
                        break;
                    }
                    actionLocked = false;
                    if (confirmFlag) {
                        if (dirty) {
                            dirty = false;
                        }
                        session.actionConfirmed = true;
                        autoSave = true;
                        actor.setAction((byte) 2);
                        return false;
                    }
                    SoundPlayer.enqueue(0, 18, 1, paused2 ? 100 : 0, 0);
                    hintIndex = -1;
                    subState = 0;
                    needsRedraw2 = true;
                    break;
                }
                confirmFlag = !confirmFlag;
                actionPending = true;
                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                break;
            default:
                break;
        }

        // Releasing the amount keys stops the acceleration
        if (GameMain.isKeyReleased(3) || GameMain.isKeyReleased(10)
                || GameMain.isKeyReleased(4) || GameMain.isKeyReleased(12)) {
            consecutiveChecks = 0;
        }

        return true;
    }

    /**
     * Leaves raise mode with option 1, wagering exactly the owed amount, and clears the menu
     * highlight.
     */
    private void finishTurn() {
        actor.setAction(actor.getAction(1));
        actor.setWager(session.getCurrentBet() - actor.getBet());
        subState = 0;
        needsRedraw2 = true;
        setMenuSelection(4, -1);
    }

    /**
     * Packs one random word into each of the first 32 entries, so randomBits must hold at least 32
     * ints. Layout from high to low: bit 31 is 0 or 1, bits 25-30 a value 0..14, bits 17-24 an x
     * in 0..screenWidth, bits 8-16 a y in -screenHeight..0, and bits 0-7 are always zero.
     */
    private void fillBitBuffer() {
        for (int i = 0; i < 32; i++) {
            randomBits[i] = 0;

            randomBits[i] &= 0x7FFFFFFF;
            randomBits[i] |= ((GameMain.randomInt(0, 1) & 0x01) << 31);

            randomBits[i] &= 0x81FFFFFF;
            randomBits[i] |= ((GameMain.randomInt(0, 0x0E) & 0x3F) << 25);

            randomBits[i] &= 0xFE01FFFF;
            // Only the low 8 bits of x are kept, so a screen wider than 255 wraps: x = 300 is
            // stored as 44.
            randomBits[i] |= ((GameMain.randomInt(0, GameMain.screenWidth()) & 0xFF) << 17);

            randomBits[i] &= 0xFFFE00FF;
            // The negative y is stored as a 9-bit two's complement field, so a reader must
            // sign-extend bit 16 of the word. For example, y = -50 is stored as 462 (0x1CE).
            // Values below -256 do not round-trip.
            randomBits[i] |= ((GameMain.randomInt(-GameMain.screenHeight(), 0) & 0x1FF) << 8);

            randomBits[i] &= 0xFFFFFF00;
        }
    }

}

public final class GameEngine extends BaseCanvas {
    // Runs the action of the focused entry in the current menu.
    private void dispatchAction() {
        // Guard clause: Check if the indices are valid before proceeding
        if (itemCount2 == 0 || focusIndex >= itemCount2) {
            return;
        }
        final short nextState = spriteTable[actionQueue[stackTop]][6 + focusIndex];
        // These cardCount values are paged screens: 59 has 8 pages, 53 has 2, the others 3. Paging
        // forward stops at the last page and back stops at page 0; neither wraps.
        if (cardCount == 51 || cardCount == 53 || cardCount == 55 || cardCount == 57 || cardCount == 59) {
            int nextState1;
            if (cardCount == 59) {
                nextState1 = 8;
            } else {
                nextState1 = 3;
                if (cardCount == 53) {
                    nextState1--;
                }
            }
            if (mode2 != 3 && mode2 != 10) {
                if ((mode2 == 4 || mode2 == 12) && pageIndex != nextState1 - 1) {
                    // Each page change puts focus back on entry 4.
                    focusIndex = 4;
                    pageIndex = (pageIndex + 1) % nextState1;
                    SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    needsRedraw2 = true;
                }
            } else if (pageIndex != 0) {
                // Adding nextState1 - 1 before the modulo steps back one page without a negative
                // remainder; with 3 pages, page 2 becomes (2 + 2) % 3 = 1. Page 0 never wraps
                // because of the check above.
                pageIndex = (pageIndex + (nextState1 - 1)) % nextState1;
                focusIndex = 4;
                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                needsRedraw2 = true;
            }
        } else if ((spriteTable[nextState][3] == 2 || spriteTable[nextState][3] == 8) && (mode2 >= 0 || spriteTable[nextState][1] == -2)) {
            switch (spriteTable[nextState][1]) {
                case 230: {
                    if (mode2 == 3 || mode2 == 10) {
                        // Any value other than 9 becomes 9, so difficulty3 only alternates between
                        // 6 and 9 after the first press.
                        difficulty3 = (byte) (difficulty3 == 9 ? 6 : 9);
                        needsRedraw2 = true;
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 4 || mode2 == 12) {
                        difficulty3 = (byte) (difficulty3 == 9 ? 6 : 9);
                        needsRedraw2 = true;
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);

                    }
                    break;
                }

                case -2: {
                    switch (spriteTable[nextState][0]) {
                        case 6:
                            if (mode2 >= 0) {
                                if (counters4[5] != 1) {
                                    moveCursor(3, 2);
                                } else {
                                    moveCursor(7, 3);
                                }
                            }
                            break;
                        case 41: {
                            // adjusts baseCounter within the limits, faster the longer a key is held
                            int minValue = difficultyTable[counters4[6]][4];
                            int maxValue = difficultyTable[counters4[6]][5];
                            if ((GameMain.isKeyHeld(3) || GameMain.isKeyHeld(10) || GameMain.isKeyHeld(4) || GameMain.isKeyHeld(12))
                                    && consecutiveChecks >= 0) {
                                consecutiveChecks++;
                            }
                            int step;
                            // The step doubles at 10, 20, 40 and 80 held checks; with a base step
                            // of 5 and 25 checks the value moves by 20.
                            if (consecutiveChecks < 10) {
                                step = difficultyTable[counters4[6]][7];
                            } else if (consecutiveChecks < 20) {
                                step = difficultyTable[counters4[6]][7] << 1;
                            } else if (consecutiveChecks < 40) {
                                step = difficultyTable[counters4[6]][7] << 2;
                            } else if (consecutiveChecks < 80) {
                                step = difficultyTable[counters4[6]][7] << 3;
                            } else {
                                step = difficultyTable[counters4[6]][7] << 4;
                            }
                            // The upper limit can never exceed grid[gridSize][1], even if the
                            // table allows more.
                            if (maxValue > grid[gridSize][1]) {
                                maxValue = grid[gridSize][1];
                            }
                            // Decrease is checked first, so holding both directions lowers the
                            // value. A key acts when its state is negative or its low two bits are
                            // clear, and a negative consecutiveChecks blocks both the ramp and the
                            // change.
                            if ((GameMain.keyStates[3] != 0 && (GameMain.keyStates[3] < 0 || (GameMain.keyStates[3] & 3) == 0)
                                    || GameMain.keyStates[10] != 0 && (GameMain.keyStates[10] < 0 || (GameMain.keyStates[10] & 3) == 0))
                                    && consecutiveChecks >= 0) {
                                // A negative key state restarts the ramp, so the first step of a
                                // new press is always the base step.
                                if (GameMain.keyStates[3] < 0 || GameMain.keyStates[10] < 0) {
                                    consecutiveChecks = 0;
                                }
                                GameMain.clearKeys();
                                baseCounter -= step;
                                if (baseCounter < minValue) {
                                    baseCounter = minValue;
                                }
                                needsRedraw2 = true;
                            } else if ((GameMain.keyStates[4] != 0 && (GameMain.keyStates[4] < 0 || (GameMain.keyStates[4] & 3) == 0)
                                    || GameMain.keyStates[12] != 0 && (GameMain.keyStates[12] < 0 || (GameMain.keyStates[12] & 3) == 0))
                                    && consecutiveChecks >= 0) {
                                if (GameMain.keyStates[4] < 0 || GameMain.keyStates[12] < 0) {
                                    consecutiveChecks = 0;
                                }
                                GameMain.clearKeys();
                                baseCounter += step;
                                if (baseCounter > maxValue) {
                                    baseCounter = maxValue;
                                }
                                needsRedraw2 = true;
                            }
                            if (GameMain.isKeyReleased(3) || GameMain.isKeyReleased(10) || GameMain.isKeyReleased(4) || GameMain.isKeyReleased(12)) {
                                consecutiveChecks = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 228: {
                    moveCursor(5, 2);
                    break;
                }

                case 229: {
                    moveCursor(1, 3);
                    break;
                }
                case 94:
                case 104:
                case 15: {
                    if (mode2 == 4 || mode2 == 3 || mode2 == 10 || mode2 == 12 || mode2 == 11 || mode2 == 5 || mode2 == 18) {
                        // mode2 is set to -1 so later calls run only -2 entries until mode2
                        // changes again. When paused2 ends up false, all sound stops and nothing
                        // else runs.
                        mode2 = -1;
                        paused2 = !paused2;
                        needsRedraw2 = true;
                        if (!paused2) {
                            SoundPlayer.stopAll();
                            return;
                        }
                        // Entry 94 clears dirtyFlag and starts track 0; 104 and 15 play effect 17
                        // instead.
                        if (spriteTable[nextState][1] == 94) {
                            dirtyFlag = false;
                            SoundPlayer.enqueue(0, 0, 1, 100, 0);
                        } else {
                            SoundPlayer.enqueue(0, 17, 1, paused2 ? 100 : 0, 0);
                        }
                    }
                    return;
                }

                case 224: {

                    if (mode2 == 4 || mode2 == 3 || mode2 == 10 || mode2 == 12 || mode2 == 11 || mode2 == 5 || mode2 == 18) {
                        // The mask keeps inputMode alternating between 0 and 1.
                        inputMode = (byte) ((inputMode + 1) & 1);
                        needsRedraw2 = true;
                    }
                    break;
                }
                case 105:
                case 95: {
                    if (mode2 == 4 || mode2 == 3 || mode2 == 10 || mode2 == 12 || mode2 == 11 || mode2 == 5 || mode2 == 18) {
                        firstFrame = !firstFrame;
                        needsRedraw2 = true;
                        // The device vibrates only when firstFrame turns on; the sound plays
                        // either way.
                        if (firstFrame) {
                            GameMain.vibrate(100);
                        }
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    }
                    break;
                }

                case 415:
                {
                    if (mode2 == 4 || mode2 == 12) {
                        dragX = (byte) (1 + dragX);
                        // fadeState must be nonzero here: it starts at 0 and only case 414 sets it
                        // (to 5), and a zero divisor throws ArithmeticException.
                        dragX %= fadeState;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 3 || mode2 == 10) {
                        // Backward stepping wraps 0 to fadeState - 1, so dragX cycles
                        // 0..fadeState-1.
                        dragX = (byte) (-1 + dragX);
                        if (dragX == -1) {
                            dragX = (byte) (-1 + fadeState);
                        }
                        dragX %= fadeState;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    }

                    break;
                }

                case 414:
                {
                    if (mode2 == 4 || mode2 == 12 || mode2 == 3 || mode2 == 10) {
                        // anchorX moves by 2 in the direction isPrimary picks; fadeState, cursorX
                        // and cursorY are then fixed at 5, 2 and 6.
                        anchorX = (byte) (Actor.isPrimary(anchorX) ? anchorX + 2 : anchorX - 2);
                        Actor.isPrimary(anchorX);
                        fadeState = 5;
                        Actor.isPrimary(anchorX);
                        cursorX = 2;
                        cursorY = 6;

                        // Existing indices are cut down into the new ranges; an unset -1 stays -1,
                        // because Java's % keeps the sign of the left operand.
                        dragX %= fadeState;
                        cursorDir %= cursorX;
                        anchorZ %= cursorY;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    }
                    break;
                }

                case 416:
                {
                    if (mode2 == 4 || mode2 == 12) {
                        cursorDir = (byte) (1 + cursorDir);
                        cursorDir %= cursorX;

                        // cursorDir is in 0..cursorX-1, so anchorX becomes 5 or 6 when primary and
                        // 7 or 8 otherwise.
                        if (Actor.isPrimary(anchorX)) {
                            anchorX = (byte) (cursorDir + 5);
                        } else {
                            anchorX = (byte) (cursorDir + 7);
                        }
                        // anchorY always mirrors dragX before emitSlot runs.
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 3 || mode2 == 10) {
                        cursorDir = (byte) (-1 + cursorDir);
                        if (cursorDir == -1) {
                            cursorDir = (byte) (-1 + cursorX);
                        }

                        if (Actor.isPrimary(anchorX)) {
                            anchorX = (byte) (cursorDir + 5);
                        } else {
                            anchorX = (byte) (cursorDir + 7);
                        }

                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    }
                    break;
                }

                case 417:
                {
                    if (mode2 == 4 || mode2 == 12) {
                        // anchorZ cycles through 0..cursorY-1, wrapping both ways.
                        anchorZ = (byte) (1 + anchorZ);
                        anchorZ %= cursorY;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 3 || mode2 == 10) {
                        anchorZ = (byte) (anchorZ - 1);
                        if (anchorZ == -1) {
                            anchorZ = (byte) (cursorY - 1);
                        }
                        anchorZ %= cursorY;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                    }
                    break;
                }
                default:
                    break;

            }
        }
    }

    private static void saveState(int savedX1, int savedY1, int savedZ1) {
        savedX = savedX1;

        savedY = savedY1;

        savedZ = savedZ1;
    }
}

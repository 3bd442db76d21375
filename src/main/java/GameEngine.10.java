public final class GameEngine extends BaseCanvas {
    public static boolean soundEnabled;

    static GameSprite[] sprites;
    static GameSprite[] iconSprites2;

    private Picture scoreboard;

    public static boolean paused2;
    private static boolean firstFrame;

    public byte difficulty3;

    private int cursorIndex;
    private byte inputMode;

    public int[] counters4;

    public int cardCount;

    public boolean needsRedraw2;  // true when the screen must be repainted

    private byte fadeState = 0;
    private byte cursorX = 0;
    private byte cursorY = 0;
    public byte anchorX = -1;
    public byte anchorY = -1;
    private byte dragX = -1;
    private byte cursorDir = -1;
    public byte anchorZ = -1;
    private static int consecutiveChecks;  // how long an adjust key has been held
    private int[] actionQueue;

    private int stackTop;

    private int focusIndex;


    private int itemCount2;

    int[][] grid;

    int gridSize;

    /**
     * In dispatchAction, 3 or 10 steps backward, 4 or 12 steps forward, and -1 follows a pause
     * toggle.
     */
    private static int mode2;

    private static int savedX;
    private static int savedY;
    private static int savedZ;

    private int baseCounter;

    boolean dirtyFlag = false;

    private static int pageIndex;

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
                    SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
                    needsRedraw2 = true;
                }
            } else if (pageIndex != 0) {
                // Adding nextState1 - 1 before the modulo steps back one page without a negative
                // remainder; with 3 pages, page 2 becomes (2 + 2) % 3 = 1. Page 0 never wraps
                // because of the check above.
                pageIndex = (pageIndex + (nextState1 - 1)) % nextState1;
                focusIndex = 4;
                SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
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
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 4 || mode2 == 12) {
                        difficulty3 = (byte) (difficulty3 == 9 ? 6 : 9);
                        needsRedraw2 = true;
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);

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
                            int minValue = adjustLimits[counters4[6]][4];
                            int maxValue = adjustLimits[counters4[6]][5];
                            if ((BaseCanvas.keyHeld(3) || BaseCanvas.keyHeld(10) || BaseCanvas.keyHeld(4) || BaseCanvas.keyHeld(12))
                                    && consecutiveChecks >= 0) {
                                consecutiveChecks++;
                            }
                            int step;
                            // The step doubles at 10, 20, 40 and 80 held checks; with a base step
                            // of 5 and 25 checks the value moves by 20.
                            if (consecutiveChecks < 10) {
                                step = adjustLimits[counters4[6]][7];
                            } else if (consecutiveChecks < 20) {
                                step = adjustLimits[counters4[6]][7] << 1;
                            } else if (consecutiveChecks < 40) {
                                step = adjustLimits[counters4[6]][7] << 2;
                            } else if (consecutiveChecks < 80) {
                                step = adjustLimits[counters4[6]][7] << 3;
                            } else {
                                step = adjustLimits[counters4[6]][7] << 4;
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
                            if ((BaseCanvas.keyStates[3] != 0 && (BaseCanvas.keyStates[3] < 0 || (BaseCanvas.keyStates[3] & 3) == 0)
                                    || BaseCanvas.keyStates[10] != 0 && (BaseCanvas.keyStates[10] < 0 || (BaseCanvas.keyStates[10] & 3) == 0))
                                    && consecutiveChecks >= 0) {
                                // A negative key state restarts the ramp, so the first step of a
                                // new press is always the base step.
                                if (BaseCanvas.keyStates[3] < 0 || BaseCanvas.keyStates[10] < 0) {
                                    consecutiveChecks = 0;
                                }
                                BaseCanvas.acknowledgeKey();
                                baseCounter -= step;
                                if (baseCounter < minValue) {
                                    baseCounter = minValue;
                                }
                                needsRedraw2 = true;
                            } else if ((BaseCanvas.keyStates[4] != 0 && (BaseCanvas.keyStates[4] < 0 || (BaseCanvas.keyStates[4] & 3) == 0)
                                    || BaseCanvas.keyStates[12] != 0 && (BaseCanvas.keyStates[12] < 0 || (BaseCanvas.keyStates[12] & 3) == 0))
                                    && consecutiveChecks >= 0) {
                                if (BaseCanvas.keyStates[4] < 0 || BaseCanvas.keyStates[12] < 0) {
                                    consecutiveChecks = 0;
                                }
                                BaseCanvas.acknowledgeKey();
                                baseCounter += step;
                                if (baseCounter > maxValue) {
                                    baseCounter = maxValue;
                                }
                                needsRedraw2 = true;
                            }
                            if (BaseCanvas.keyReleased(3) || BaseCanvas.keyReleased(10) || BaseCanvas.keyReleased(4) || BaseCanvas.keyReleased(12)) {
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
                            SoundPlayer.startTrack(0);
                        } else {
                            SoundPlayer.play(0, 17, 1, paused2 ? 100 : 0, 0);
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
                            BaseCanvas.vibrate(100);
                        }
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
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
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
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
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
                    }

                    break;
                }

                case 414:
                {
                    if (mode2 == 4 || mode2 == 12 || mode2 == 3 || mode2 == 10) {
                        // anchorX moves by 2 in the direction isPrimary picks; fadeState, cursorX
                        // and cursorY are then fixed at 5, 2 and 6.
                        anchorX = (byte) (CharacterLook.isPrimary(anchorX) ? anchorX + 2 : anchorX - 2);
                        CharacterLook.isPrimary(anchorX);
                        fadeState = 5;
                        CharacterLook.isPrimary(anchorX);
                        cursorX = 2;
                        cursorY = 6;

                        // Existing indices are cut down into the new ranges; an unset -1 stays -1,
                        // because Java's % keeps the sign of the left operand.
                        dragX %= fadeState;
                        cursorDir %= cursorX;
                        anchorZ %= cursorY;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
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
                        if (CharacterLook.isPrimary(anchorX)) {
                            anchorX = (byte) (cursorDir + 5);
                        } else {
                            anchorX = (byte) (cursorDir + 7);
                        }
                        // anchorY always mirrors dragX before emitSlot runs.
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 3 || mode2 == 10) {
                        cursorDir = (byte) (-1 + cursorDir);
                        if (cursorDir == -1) {
                            cursorDir = (byte) (-1 + cursorX);
                        }

                        if (CharacterLook.isPrimary(anchorX)) {
                            anchorX = (byte) (cursorDir + 5);
                        } else {
                            anchorX = (byte) (cursorDir + 7);
                        }

                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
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
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
                    } else if (mode2 == 3 || mode2 == 10) {
                        anchorZ = (byte) (anchorZ - 1);
                        if (anchorZ == -1) {
                            anchorZ = (byte) (cursorY - 1);
                        }
                        anchorZ %= cursorY;
                        anchorY = dragX;
                        emitSlot();
                        SoundPlayer.play(0, 16, 1, paused2 ? 100 : 0, 0);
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

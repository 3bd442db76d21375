import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameMain
{

    private static int getCommandSize(final int n) {
        // Opcodes start at 70, so opcode 70 reads entry 0; any opcode below 70 gives a negative
        // index.
        return rankDelta[n - 70];
    }

    // Runs one script command when its line is the active one; returns the command's encoded size.
    private int executeCommand(int opcode, final byte[] data, int offset, int line, final int activeLine) {
        // The size is looked up before the line check so the caller can step over commands on
        // inactive lines without running them.
        final int size = getCommandSize(opcode);
        if (line != activeLine) {
            return size;
        }
        switch (opcode) {
            case 71:
                resetSlots();
                break;
            case 72: {
                // Bytes are masked to 0 to 255. The last operand is read without advancing,
                // because offset is local to this call.
                int first = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int second = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                setBannerSprite(first, second, GameMain.readByte(data, offset) & 0xFF);
                break;
            }
            case 73: {
                int first = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int second = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int third = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int fourth = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                setCellSprites(first, second, third, fourth, GameMain.readByte(data, offset) & 0xFF);
                break;
            }
            case 74: {
                int frame = GameMain.readByte(data, offset) & 0xFF;
                // While bit 0x40 of flags is set, the effect is not started and the state stays as
                // it was.
                if ((flags & 0x40) == 0) {
                    effectMask |= 8;
                    focusPos = frame;
                    effectPlayers[1].setSize(0 + focusPos, 1);
                    effectPlayers[1].setOffset(120, 100);
                    nextAction = 10;
                    phase2 = 0;
                }
                break;
            }
            case 75: {
                short type = GameMain.readShort(data, offset);
                offset += 2;
                short value = GameMain.readShort(data, offset);
                scriptsPaused = true;
                scriptMode = type;
                if (type == 1) {
                    // Scales value by 25/1000 and rounds half up: 1000 gives 25 ticks and 60 gives
                    // (1500 + 500) / 1000 = 2.
                    modeTimer = (value * 25 + 500) / 1000;
                    break;
                }
                if (type == 3 && (flags & 8) == 0) {
                    waitCounter++;
                    break;
                }
                // Types 4 and 5 fall through to a one-tick delay. Type 7 restarts the column
                // animation from frame 0. Any other type only sets scriptMode and scriptsPaused.
                if (type != 4 && type != 5) {
                    if (type == 7) {
                        actionQueued = true;
                        altPage = false;
                        for (int k = 0; k < 9; k++) {
                            cellCounts[k] = 0;
                        }
                    }
                    break;
                }
                modeTimer = 1;
                break;
            }
            case 76: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                // Java shifts an int by the low 5 bits only, so bit 32 would act on bit 0.
                activeChannelMask |= 1 << bit;
                break;
            }
            case 77: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                activeChannelMask &= ~(1 << bit);
                break;
            }
            case 78:
                resetChoices();
                break;
            case 79:
                setFocusIndex(GameMain.readByte(data, offset) & 0xFF);
                break;
            case 80: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int row = GameMain.readByte(data, offset) & 0xFF;
                // row must be below 7, the length of rowIdsA.
                labels3[index] = GameMain.getText(rowIdsA[row]);
                break;
            }
            case 81: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                dirtyMask |= 1 << bit;
                break;
            }
            case 82: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                // 255 clears every bit. Other values must be 0 to 31, since a Java int shift uses
                // only the low 5 bits.
                if (bit == 255) {
                    dirtyMask = 0;
                    break;
                }
                dirtyMask &= ~(1 << bit);
                break;
            }
            case 83: {
                int source = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int target = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int param = GameMain.readByte(data, offset) & 0xFF;
                // With bit 0x40 set, the action is dropped and nextAction goes back to 0 instead
                // of 3.
                if ((flags & 0x40) != 0) {
                    nextAction = 0;
                    break;
                }
                pendingX = source;
                pendingY = target;
                pendingZ = param;
                nextAction = 3;
                phase2 = 0;
                break;
            }
            case 84: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int level = GameMain.readByte(data, offset) & 0xFF;
                // Indexes 0 to 8 address a column. Any larger index sets the overall heroX
                // instead.
                if (index < 9) {
                    slotValues[index] = level;
                    break;
                }
                heroX = level;
                break;
            }
            case 85:
                effectMask = GameMain.readByte(data, offset) & 0xFF;
                break;
            case 86:
                setFocus(GameMain.readByte(data, offset) & 0xFF);
                break;
            case 87: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                // index must be below 9, the length of effectIds2.
                short textId = effectIds2[index];
                Animation font = textRenderers[0];
                // Same 0x40 rule as command 83: no banner, nextAction reset to 0.
                if ((flags & 0x40) != 0) {
                    nextAction = 0;
                    break;
                }
                showBanner(GameMain.getText(textId), font);
                nextAction = 5;
                break;
            }
            case 88:
                startThreeSlotMenu();
                break;
            case 89:
                startFourSlotMenu();
                break;
            case 90:
                startFiveSlotMenu();
                break;
            case 91:
                closeDialog();
                break;
            case 92:
                beginTurn(false, GameMain.readByte(data, offset) & 0xFF);
                break;
            case 93:
                // While bit 1 of flags is set, all text box commands (93 to 98) are ignored.
                if ((flags & 0x1) == 0) {
                    int style = GameMain.readByte(data, offset) & 0xFF;
                    if (style == 0) {
                        initLayout(5, 70, 230, 120, style);
                        break;
                    }
                    initLayout(94, 207, 136, 103, style);
                }
                break;
            case 94:
                if ((flags & 0x1) == 0) {
                    short textId = GameMain.readShort(data, offset);
                    addWrappedLine(getShiftedText(textId), 1);
                    // Adds half a line of the first font below the appended text.
                    int halfHeight = textRenderers[0].getFontHeight() >> 1;
                    lineOffsetY += halfHeight;
                }
                break;
            case 95:
                if ((flags & 0x1) == 0) {
                    short textId = GameMain.readShort(data, offset);
                    commitLineCache(1);
                    addWrappedLine(getShiftedText(textId), 1);
                }
                break;
            case 96:
                if ((flags & 0x1) == 0) {
                    commitLineCache(1);
                }
                break;
            case 97:
                if ((flags & 0x1) == 0) {
                    int mode = GameMain.readByte(data, offset) & 0xFF;
                    // Mode 0 selects alignMode 1 and mode 1 selects 0. Other values leave the
                    // alignment unchanged.
                    if (mode == 0) {
                        alignMode = 1;
                        break;
                    }
                    if (mode == 1) {
                        alignMode = 0;
                    }
                }
                break;
            case 98:
                if ((flags & 0x1) == 0) {
                    lineState = 100;
                }
                break;
            case 99: {
                short mask = GameMain.readShort(data, offset);
                flags |= mask;
                break;
            }
            case 100: {
                short mask = GameMain.readShort(data, offset);
                // Clearing bit 0x400 also requests redraw 0x1000.
                if ((mask & 0x400) != 0) {
                    redrawFlags |= 0x1000;
                }
                flags &= ~mask;
                break;
            }
            case 101:
                lineState = GameMain.readByte(data, offset) & 0xFF;
                break;
            case 102: {
                int column = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int row = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                // Cells can be empty, so flag changes on a missing card are ignored.
                if (cellSprites[column][row] != null) {
                    cellSprites[column][row].addFlags(flag);
                }
                break;
            }
            case 103: {
                int column = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int row = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                if (cellSprites[column][row] != null) {
                    cellSprites[column][row].clearFlags(flag);
                }
                break;
            }
            case 104: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                if (bannerSprites[index] != null) {
                    bannerSprites[index].addFlags(flag);
                    redrawFlags |= 0x400;
                }
                break;
            }
            case 105: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                if (bannerSprites[index] != null) {
                    bannerSprites[index].clearFlags(flag);
                    redrawFlags |= 0x400;
                }
                break;
            }
            case 106: {
                short titleId = GameMain.readShort(data, offset);
                offset += 2;
                int count = GameMain.readByte(data, offset) & 0xFF;
                // Command 106 sizes both arrays to count, and each later 107 fills the next entry
                // in order. More than count 107 commands before the next 106 would index past the
                // end.
                choiceLabels = new String[count];
                optionVotes = new byte[count];
                optionCount2 = 0;
                setChoiceTitle(getShiftedText(titleId));
                phase4 = 1;
                redrawFlags |= 0x200;
                cursorPos2 = 0;
                setFocusIndex(0);
                break;
            }
            case 107: {
                short labelId = GameMain.readShort(data, offset);
                offset += 2;
                int value = GameMain.readByte(data, offset) & 0xFF;
                // optionCount2 is the fill position, reset to 0 by command 106.
                choiceLabels[optionCount2] = getShiftedText(labelId);
                optionVotes[optionCount2] = (byte) value;
                optionCount2++;
                break;
            }
            case 108:
                closeChoices();
                break;
            case 109: {
                int first = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int second = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                showResultText(first, second, GameMain.readInt(data, offset));
                break;
            }
            case 110: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int score = GameMain.readInt(data, offset);
                slotCounters[index] = score;
                // The level is always recomputed from the new score, so it stays consistent with
                // slotCounters.
                slotValues[index] = starCount(slotCounters[index]);
                break;
            }
            case 111: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int bonus = GameMain.readInt(data, offset);
                slotLabelIds[index] = bonus;
                break;
            }
            case 112: {
                short low = GameMain.readShort(data, offset);
                offset += 2;
                short high = GameMain.readShort(data, offset);
                levelScoreA = low;
                levelScoreB = high;
                break;
            }
            case 113: {
                int total = GameMain.readInt(data, offset);
                checksumValue = total;
                heroX = starCount(total);
                break;
            }
            case 114:
                phase4 = 2;
                break;
            case 116: {
                int column = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                setColumnFlag(column, GameMain.readShort(data, offset), true);
                break;
            }
            case 117:
                refreshColumns();
                break;
            case 118: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                hintMask |= 1 << bit;
                break;
            }
            case 119: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                // 255 clears the whole lock mask, as in command 82.
                if (bit == 255) {
                    hintMask = 0;
                    break;
                }
                hintMask &= ~(1 << bit);
                break;
            }
            case 120: {
                // Saves the selected value of the current slot and the line before this one. Bit
                // 0x8000 marks that a save is pending for command 121.
                int slot = activeScript;
                short selection = scriptCursors[slot];
                lastScript = scriptOffsets[slot][selection];
                savedLimit = line - 1;
                flags |= 0x8000;
                break;
            }
            case 121: {
                int slot = activeScript;
                short selection = scriptCursors[slot];
                // Restores at most once per save, because lastScript is set back to -1 afterwards.
                // Bit 0x4000 records that a restore took place.
                if (lastScript != -1 && (flags & 0x8000) != 0) {
                    scriptOffsets[slot][selection] = lastScript;
                    lastScript = -1;
                    scriptTimers[slot] = (short) savedLimit;
                    flags |= 0x4000;
                }
                break;
            }
            case 122:
                redrawFlags |= 0x1000;
                rateC++;
                break;
            case 123:
                // Only the byte value 1 turns this on. Any other value turns it off.
                needsRefresh = GameMain.readByte(data, offset) == 1;
                System.out.println(new StringBuffer().append("CCMD_SHOW_LESSON = ").append(needsRefresh).toString());
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Restores the defaults that command 75 overrides. scriptsPaused always ends false.
     */
    private void resetEffect() {
        scriptMode = 8;
        modeTimer = 0;
        boolean changed = scriptMode != 8;

        if (changed) {
            return;
        }
        scriptsPaused = false;
    }

    /**
     * Banner with no vertical offset and a hold of 13 ticks.
     */
    private static void showBanner(final String s, final Animation animation) {
        startBanner(s, 0, 13, animation);
    }

    /**
     * bannerYl is an offset from y 100. Text layout is done once here rather than on every draw.
     */
    private static void startBanner(final String bannerMessage, final int bannerYl, final int bannerHold, final Animation bannerFont) {
        GameEngine.bannerFont = bannerFont;
        GameEngine.effectActive = true;
        GameEngine.bannerFading = false;
        GameEngine.bannerTicks = 0;
        GameEngine.bannerMessage = bannerMessage;
        GameEngine.bannerY = bannerYl;
        GameEngine.bannerFont.measure(GameEngine.bannerMessage);
        GameEngine.bannerHold = bannerHold;
    }

    /**
     * Advances the banner state on each call, so the timing follows the draw rate. Ticks rise to
     * the hold limit, then fall back to 0 while fading, and the banner hides below 0.
     */
    private static void drawBanner(final Graphics graphics) {
        final Animation animation = GameEngine.hudIcons[18];
        if (!GameEngine.effectActive) {
            return;
        }
        if (GameEngine.bannerFading) {
            if (--GameEngine.bannerTicks < 0) {
                GameEngine.bannerTicks = 0;
                GameEngine.effectActive = false;
            }
        }
        else {
            GameEngine.bannerTicks++;
            // Hold plus 3 slide-in ticks plus 3 growth ticks. For example, a hold of 13 gives 19,
            // or 38 when doubleSize is set.
            int n = GameEngine.bannerHold + 3 + 3;
            if (GameEngine.doubleSize) {
                n <<= 1;
            }
            if (GameEngine.bannerTicks > n) {
                GameEngine.bannerTicks = n;
                GameEngine.bannerFading = true;
            }
        }
        final int n3 = 100 + GameEngine.bannerY;
        int n4;
        // During the first 3 ticks the two edge frames slide in from opposite sides, 40 px per
        // tick: tick 1 gives 40 and tick 2 gives 80.
        if (GameEngine.bannerTicks < 3) {
            n4 = GameEngine.bannerTicks * 120 / 3;
            if (GameMain.gameState == 34) {
                animation.setPalette(3);
            }
            else if (GameMain.gameState != 37 && GameMain.gameState != 44 && GameMain.gameState != 43) {
                animation.setPalette(1);
            }
            else {
                animation.setPalette(0);
            }
            final int n5 = GameMain.screenWidth() >> 1;
            animation.drawFrame(graphics, 6, n4 - n5, n3 - 1 + 128, 1);
            animation.drawFrame(graphics, 7, n5 + GameMain.screenWidth() - n4, n3 + 1 + 77, 1);
        }
        else {
            // (ticks - 3) * 40 exceeds 15 from tick 4 on, so the bar reaches its full half-height
            // of 15 (30 when doubled) in one step.
            if ((n4 = (GameEngine.bannerTicks - 3) * 120 / 3) > 15) {
                n4 = 15;
            }
            if (GameEngine.doubleSize) {
                n4 <<= 1;
            }
            graphics.setColor(12296);
            // The band is 2 * n4 tall, centred on n3.
            graphics.fillRect(0, n3 - n4, 240, n4 << 1);
            if (GameMain.gameState == 34) {
                animation.setPalette(3);
            }
            else if (GameMain.gameState != 37 && GameMain.gameState != 44 && GameMain.gameState != 43) {
                animation.setPalette(1);
            }
            else {
                animation.setPalette(0);
            }
            animation.drawFrame(graphics, 6, GameMain.screenWidth() >> 1, n3 - n4 + 128, 1);
            animation.drawFrame(graphics, 7, GameMain.screenWidth() >> 1, n3 + n4 + 77, 1);
        }
        // Text appears only after the 6 opening ticks.
        if (GameEngine.bannerTicks <= 6) {
            return;
        }
        if (GameEngine.doubleSize) {
            GameEngine.bannerFont.setPalette(4);
            // The sub line shows once ticks pass 22, or at any time while fading.
            if ((!GameEngine.bannerFading && GameEngine.bannerTicks > 22) || GameEngine.bannerFading) {
                if (GameEngine.bannerSubAlt == " ") {
                    GameEngine.bannerFont.drawString(graphics, GameEngine.bannerSub, 120, n3 + 5, 3);
                }
                else {
                    GameEngine.bannerFont.drawString(graphics, GameEngine.bannerSub, 120, n3 - 5, 3);
                }
            }
            if (GameEngine.bannerFading && GameEngine.bannerTicks < 35 && GameEngine.bannerSubAlt != " ") {
                GameEngine.bannerFont.drawString(graphics, GameEngine.bannerSubAlt, 120, n3 + 15, 3);
            }
        }
        else {
            GameEngine.bannerFont.setPalette(0);
            GameEngine.bannerFont.drawString(graphics, GameEngine.bannerMessage, 120, n3 - 2, 3);
        }
    }

    /**
     * b selects face-up cards at paletteN positions. Otherwise face-down cards are drawn at
     * paletteO positions. Both tables hold an x,y pair per column at 2i and 2i+1.
     */
    private static void drawChoices(final Graphics graphics, final boolean b) {
        for (int i = 0; i < 9; ++i) {
            int previousMode = -1;
            Card previousCard = null;
            // Up to two cards per column. The second is placed right of the first by the width of
            // the frame the first used.
            for (int j = 0; j < 2; ++j) {
                int x = GameEngine.paletteO[i << 1];
                int y = GameEngine.paletteO[(i << 1) + 1];
                final Card card = GameEngine.cellSprites[i][j];
                int mode = -1;
                if (b && card != null && card.isVisible()) {
                    x = GameEngine.paletteN[i << 1];
                    y = GameEngine.paletteN[(i << 1) + 1];
                    // Position tweak applied only to column 8 on one screen, world, stage and
                    // entry combination.
                    if (GameMain.gameState == 37 && GameEngine.worldIndex == 0 && GameEngine.stageIndex == 3 && GameEngine.currentEntry == 9 && i == 8) {
                        x -= 8;
                        y += 6;
                    }
                    if (card.isMarked(2)) {
                        mode = 1;
                    }
                    else {
                        mode = 0;
                    }
                }
                else if (!b && card != null && !card.isVisible()) {
                    mode = 2;
                }
                if (mode != -1) {
                    // A selected card shifts 1 px, and the one beside it also moves, to keep room
                    // for the highlight border.
                    if (j != 0) {
                        x += previousMode == 2 ? GameEngine.hudIcons[22].getFrameWidth(5) : GameEngine.hudIcons[22].getFrameWidth(0);
                        if (card.isHighlighted()) {
                            x++;
                        }
                        if (previousCard != null && previousCard.isHighlighted()) {
                            x++;
                        }
                    }
                    else if (card.isHighlighted()) {
                        x--;
                    }
                    if (card.isHighlighted()) {
                        GameMain.setColor(16776960);
                        // The highlight is 1 px larger than the card frame on every side.
                        graphics.fillRect(x - (GameEngine.hudIcons[22].getFrameWidth(0) >> 1) - 1, y - (GameEngine.hudIcons[22].getFrameHeight(0) >> 1) - 1,
                                GameEngine.hudIcons[22].getFrameWidth(0) + 2, GameEngine.hudIcons[22].getFrameHeight(0) + 2);
                    }
                    if (j == 1 && mode == 2) {
                        x -= GameEngine.hudIcons[22].getFrameWidth(5) / 2;
                    }
                    if (card != null && card.isSelected()) {
                        final Animation cardFrames = GameEngine.hudIcons[22];
                        final Animation rankFont = GameEngine.hudIcons[23];
                        final Animation suitIcons = GameEngine.hudIcons[24];
                        if (mode != 0 && mode != 1) {
                            if (mode == 2) {
                                if (GameEngine.actionQueued) {
                                    int animationIndex;
                                    if (GameEngine.altPage) {
                                        animationIndex = i + 9;
                                    }
                                    else {
                                        animationIndex = i;
                                    }
                                    // cellCounts holds the frame of each column's animation. Only
                                    // pageIndex2 advances, so columns play one after another.
                                    cardFrames.drawAnimationFrame(graphics, animationIndex, GameEngine.cellCounts[i], x, y, 0);
                                    if (GameEngine.pageIndex2 == i) {
                                        GameEngine.cellCounts[GameEngine.pageIndex2]++;
                                        // On the last frame the counter is held there rather than
                                        // wrapping.
                                        if (GameEngine.cellCounts[GameEngine.pageIndex2] == cardFrames.getFrameCount(GameEngine.pageIndex2)) {
                                            GameEngine.cellCounts[GameEngine.pageIndex2] = cardFrames.getFrameCount(GameEngine.pageIndex2) - 1;
                                            if (GameEngine.altPage) {
                                                if (GameEngine.pageIndex2 == GameEngine.focusIndexA && GameEngine.pageIndex2 != GameEngine.altSlotA
                                                        || GameEngine.pageIndex2 == GameEngine.altSlotB && countActiveChannels() == 2 || countActiveChannels() == 1
                                                        || GameEngine.pageIndex2 == -1) {
                                                    GameEngine.actionQueued = false;
                                                    GameEngine.nextAction = 0;
                                                }
                                            }
                                            else if (GameEngine.pageIndex2 == GameEngine.focusIndexA && GameEngine.pageIndex2 != GameEngine.altSlotA
                                                    || GameEngine.pageIndex2 == GameEngine.altSlotB && countActiveChannels() == 2 || countActiveChannels() == 1
                                                    || GameEngine.pageIndex2 == -1) {
                                                // End of the first page: switch to the second set of
                                                // animations (index i + 9), starting again from
                                                // frame 0.
                                                GameEngine.altPage = true;
                                                for (int k = 0; k < 9; k++) {
                                                    GameEngine.cellCounts[k] = 0;
                                                }
                                                GameEngine.nextAction = 8;
                                            }
                                            if (countActiveChannels() > 1) {
                                                GameEngine.pageIndex2 = findNextSlot(GameEngine.pageIndex2);
                                            }
                                        }
                                    }
                                }
                                else {
                                    cardFrames.drawFrame(graphics, 5, x, y, 0, 0, 0);
                                }
                            }
                        }
                        else {
                            cardFrames.drawFrame(graphics, mode + 0, x, y, 0, 0, 0);
                            // Suits 1 and 2 use rank palette 1 and the others palette 0.
                            if (card.getSuit() != 2 && card.getSuit() != 1) {
                                rankFont.setPalette(0);
                            }
                            else {
                                rankFont.setPalette(1);
                            }
                            rankFont.drawFrame(graphics, card.getRank(), x + 1, y - 6 + 1, 0, 0, 0);
                            suitIcons.drawFrame(graphics, card.getSuit(), x + 1, y + 6 + 2, 0, 0, 0);
                        }
                    }
                    // A face-down column shows only its first card.
                    if (mode == 2) {
                        break;
                    }
                }
                previousMode = mode;
                previousCard = card;
            }
        }
    }

    private static void drawBottomBar(final Graphics graphics) {
        // Restricts drawing to the bar area. The clip is widened back to the full screen before
        // returning.
        graphics.setClip(0, 181, 240, 139);
        // Screens 33 and 34, and screen 27 showing dialog 33, use the alternate palettes 2 and 3.
        if (GameMain.gameState != 33 && GameMain.gameState != 34 && (GameMain.gameState != 27 || GameEngine.dialogIndex != 33)) {
            GameEngine.hudSprites[7].setPalette(1);
            GameEngine.hudSprites[7].drawFrame(graphics, 0, 120, 128, 0);
            GameEngine.hudIcons[18].setPalette(0);
        }
        else {
            GameEngine.hudSprites[7].setPalette(2);
            GameEngine.hudSprites[7].drawFrame(graphics, 0, 120, 128, 0);
            GameEngine.hudIcons[18].setPalette(3);
        }
        graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
    }

    /**
     * With i == -2 and n3 == -1, the prompt shows text 291 followed by the 1-based stage number.
     * With i == -1, text n3 is anchored at x 235, with icon frame n2 unless n2 is -1. Otherwise
     * the text starts at x 12.
     */
    private static void drawHeader(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int i) {
        GameEngine.hudIcons[18].setPalette(n);
        GameEngine.hudIcons[18].drawFrame(graphics, 0, 120, 128, 0);
        if (i == -2 && n3 == -1) {
            final StringBuffer sb = new StringBuffer();
            String s = sb.append(GameMain.getText(291)).append(" ").append(GameEngine.stageIndex + 1).toString();
            GameEngine.textRenderers[3].setPalette(n4);
            GameEngine.textRenderers[3].drawString(graphics, s, 67, 177, 20);
        }
        else if (i == -1) {
            if (n2 != -1) {
                GameEngine.hudIcons[17].drawFrame(graphics, n2, 120, 128, 0);
            }
            GameEngine.textRenderers[3].setPalette(n4);
            final Animation font = GameEngine.textRenderers[3];
            font.drawString(graphics, GameMain.getText(n3), 235, 177, 24);
        }
        else {
            GameEngine.textRenderers[3].setPalette(n4);
            final Animation font = GameEngine.textRenderers[3];
            font.drawString(graphics, GameMain.getText(n3), 12, 177, 20);
        }
        // A non-negative i also draws hint text i, anchored at x 235.
        if (i > -1) {
            final Animation font = GameEngine.textRenderers[3];
            font.measure(GameMain.getText(n3));
            final Animation hintFont = GameEngine.textRenderers[0];
            final String hint = GameMain.getText(i);
            hintFont.setPalette(0);
            hintFont.drawString(graphics, hint, 235, 174, 24);
        }
    }

    /**
     * Accumulates frame time and wraps to 0 once it passes idleLimit + timerBase.
     */
    private static void advanceTimer() {
        GameEngine.idleTicks2 += GameMain.frameTime;
        if (GameEngine.idleTicks2 > GameEngine.idleLimit + GameEngine.timerBase) {
            GameEngine.idleTicks2 = 0;
        }
    }

    static {
        // One frame counter per column of the 9-column grid.
        cellCounts = new int[9];
        actionQueued = false;
        altPage = false;
    }

}

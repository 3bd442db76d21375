public final class GameEngine extends GameMain {

    @Override
    public final void activate() {
        super.activate();
        this.needsRedraw2 = true;
        this.actionPending = true;
        SoundPlayer.resetPending(0);
        // Bit 0 of redrawFlags and bit 0x10000 of flags are raised, so the next frame
        // redraws and updates after resuming.
        redrawFlags |= 1;
        flags |= 0x10000;
    }

    @Override
    public final void release() {
        // Save data is built before cleanup, while the game state is still in place.
        this.buildSaveData(true);
        super.cleanup();
        super.release();
    }

    public final byte getMode() {
        return this.state;
    }

    // Runs one loading step; steps from 15 on also place the actor of seat (step - 15).
    private void runCommand(int step) {
        try {
            int index = step;
            // Steps above 15 all run case 15. The seat handled there is step - 15, so steps 15 to
            // 23 place seats 0 to 8, while the player swap inside case 15 runs only when step is
            // exactly 15.
            if (index > 15) {
                index = 15;
            }

            // Fixed once per step, before any case runs. Game mode 2, a dealt hand or a bonus
            // round all load the single-character asset set instead of the per-seat one.
            boolean singleMode = this.counters4[4] == 2 || this.cardsDealt || this.bonusActive;
            // Only steps 0, 3 and 7 can set commandSet along with actionCounter. Every other step
            // leaves it false.
            this.commandSet = false;

            switch(index) {
                case 0:
                    if (this.cardsDealt) {
                        this.mUnloadRes(false);
                    }

                    GameMain.loadTextPack(dialogText, 3);
                    if (this.animating || this.cardsDealt) {
                        this.actionCounter = 2;
                        this.commandSet = true;
                    }
                    break;
                case 1: {
                    int mode = this.counters4[4];
                    int source = this.counters4[5];
                    // Leaving mode 1 clears blockCommands along with the confirmed2 and
                    // actionLocked flags that go with it.
                    if (blockCommands && mode != 1) {
                        blockCommands = false;
                        if (confirmed2) {
                            confirmed2 = false;
                        }

                        if (actionLocked) {
                            actionLocked = false;
                        }
                    }

                    // With battleFlag or blockCommands set, no new session is built. If a session
                    // exists, only seat 0 is re-dressed with the anchor values, and the rest of
                    // this step is skipped.
                    if (battleFlag || blockCommands) {
                        if (session != null) {
                            session.seatCharacter[0] = instance.anchorX;
                            session.seatOutfit[0] = instance.anchorZ;
                            session.seatColor[0] = instance.anchorY;
                            session.seats[0].color = this.anchorY;
                            session.seats[0].outfit = this.anchorZ;
                            session.seats[0].reset();
                        }
                        break;
                    }

                    if (mode == 0) {
                        int tier = this.counters4[7];
                        int level = this.counters4[1];
                        // Tier sets the pair in counters4[9] and [10] to 10/20, 50/100, or 100/200
                        // for any tier above 1. Source 1 uses the level as the map id directly,
                        // and other sources offset it by 3.
                        if (source == 1) {
                            if (tier == 0) {
                                this.counters4[9] = 10;
                                this.counters4[10] = 20;
                            } else if (tier == 1) {
                                this.counters4[9] = 50;
                                this.counters4[10] = 100;
                            } else {
                                this.counters4[9] = 100;
                                this.counters4[10] = 200;
                            }

                            this.counters4[2] = level + 0;
                        } else {
                            this.counters4[2] = level + 3;
                            this.counters4[8] = 1;
                        }

                        // Level 0 gives 30, level 1 gives 60, and any higher level gives 100.
                        if (level == 0) {
                            this.counters4[11] = 30;
                        } else if (level == 1) {
                            this.counters4[11] = 60;
                        } else {
                            this.counters4[11] = 100;
                        }

                        this.counters4[12] = 8;
                        this.counters4[16] = 1;
                        this.baseValue = 0;
                        this.bonus = 0;
                        this.counterC = 0;
                    } else if (mode == 1) {
                        int row = this.counters4[6];
                        if (source == 1) {
                            this.counters4[2] = difficultyTable[row][0];
                            this.counters4[9] = difficultyTable[row][6];
                            this.counters4[10] = difficultyTable[row][7];
                            this.counters4[11] = difficultyTable[row][1];
                            this.counters4[12] = difficultyTable[row][2];
                            this.counters4[16] = difficultyTable[row][3];
                            // In mode 1 with source 1, baseCounter is charged up front: it is
                            // taken from slot 1 and from savedC and kept as baseValue.
                            this.baseValue = this.baseCounter;
                            this.setSlotValue(1, this.getSlotValue(1) - this.baseCounter);
                            this.savedC -= this.baseCounter;
                        } else {
                            this.counters4[2] = levelTable[row][0];
                            this.counters4[8] = levelTable[row][4];
                            this.counters4[11] = levelTable[row][1];
                            this.counters4[12] = levelTable[row][2];
                            this.counters4[16] = levelTable[row][3];
                            this.counters4[3] = 0;
                            this.baseValue = levelTable[row][5];
                            // difficulty3 becomes 6 for row 0 and 9 for any other row. It is used
                            // later by assignSeats when seats are not restored.
                            if (row == 0) {
                                this.difficulty3 = 6;
                            } else {
                                this.difficulty3 = 9;
                            }
                        }

                        this.bonus = 0;
                        this.counterC = 0;
                    } else {
                        int level;
                        if ((level = this.counters4[1]) == 0) {
                            this.counters4[11] = 30;
                        } else if (level == 1) {
                            this.counters4[11] = 60;
                        } else {
                            this.counters4[11] = 100;
                        }

                        this.counters4[8] = 1;
                        this.counters4[2] = level + 3;
                    }

                    // counters4[2] is the map id chosen above. Its data is in place in
                    // GameEngine2.mapData before the session is constructed.
                    int mapId = this.counters4[2];
                    GameMain.openPack("/16");
                    GameEngine2.mapData = (byte[]) GameMain.readPackObject(mapId);
                    GameMain.closePack();
                    // A fresh 28-byte buffer is allocated per load, and readChecksum runs after
                    // session setup.
                    this.bitBuffer = new byte[28];
                    this.startTime = System.currentTimeMillis();
                    session = new GameEngine2(this.counters4);
                    this.lastKey = -1;
                    this.actor = new Actor((byte) 9, session, 0);
                    // Counters are applied in normal play, and also in a bonus round even though
                    // that round counts as single mode.
                    if (!singleMode || this.bonusActive) {
                        session.applyCounters(this.counters);
                    }

                    // Seats are restored from the save buffer only when a script is present and
                    // source is not 1. Otherwise they are dealt fresh using difficulty3.
                    if (this.hasScript && source != 1) {
                        session.seatCharacter[0] = instance.anchorX;
                        session.seatOutfit[0] = instance.anchorZ;
                        session.seatColor[0] = instance.anchorY;

                        // Seat s of a saved game reads its character, color and outfit from 245 +
                        // s, 254 + s and 263 + s. For example, seat 3 uses 248, 257 and 266. Seat
                        // 0 comes from the anchors instead.
                        for(int seat = 1; seat < session.seatCharacter.length; ++seat) {
                            session.seatCharacter[seat] = this.saveBuffer[seat + 245];
                            session.seatColor[seat] = this.saveBuffer[seat + 254];
                            session.seatOutfit[seat] = this.saveBuffer[seat + 263];
                        }
                    } else {
                        session.assignSeats(this.difficulty3);
                    }

                    session.setup(this.actor, this.counters, this.baseCounter);
                    this.readChecksum();

                    // The first five bitmap rows are marked unset with -1 for each new session.
                    for(int i = 0; i < 5; ++i) {
                        sharedValues[i] = -1;
                    }

                    if (this.hasScript && source != 1) {
                        session.phase = this.saveBuffer[149];
                        session.currentSeat = this.saveBuffer[150];
                        session.moveCount = GameMain.readInt(this.saveBuffer, 151);
                        if (session.layout == 0) {
                            session.cursorX = GameEngine2.startPositions[session.currentSeat << 1];
                            session.cursorY = GameEngine2.startPositions[(session.currentSeat << 1) + 1];
                        }

                        for(int i = 0; i < this.shuffleOrder.length; ++i) {
                            this.shuffleOrder[i] = this.saveBuffer[i + 326];
                        }

                        this.retryCount3 = this.saveBuffer[331];

                        // Each seat has a 10-byte record starting at 152. Bytes 0 to 5 hold
                        // action, direction, frame, tick, targetSeat and delay, and an int at +6
                        // holds the position. Seat 8 ends at 241, right before roundState at 242.
                        for(int seat = 0; seat < 9; ++seat) {
                            int offset = seat * 10;
                            int position;
                            // A stored position of -1 marks an empty seat. The actor is dropped
                            // here, and the block below then clears that seat's character, color
                            // and outfit.
                            if ((position = GameMain.readInt(this.saveBuffer, offset + 152 + 6)) == -1) {
                                session.seats[seat] = null;
                            }

                            if (session.seats[seat] == null) {
                                session.seatCharacter[seat] = -1;
                                session.seatColor[seat] = 0;
                                session.seatOutfit[seat] = 0;
                            } else {
                                Actor seatActor;
                                (seatActor = session.seats[seat]).action = this.saveBuffer[offset + 152];
                                seatActor.direction = this.saveBuffer[offset + 152 + 1];
                                seatActor.frame = this.saveBuffer[offset + 152 + 2];
                                seatActor.tick = this.saveBuffer[offset + 152 + 3];
                                seatActor.delay = this.saveBuffer[offset + 152 + 5];
                                seatActor.targetSeat = this.saveBuffer[offset + 152 + 4];
                                seatActor.moveTo(position);
                                if (seat != 0) {
                                    byte character = session.seatCharacter[seat];
                                    byte color = session.seatColor[seat];
                                    byte outfit = session.seatOutfit[seat];
                                    // In game type 2 or a bonus round, every restored non-zero
                                    // seat shows the current shuffled character rather than its
                                    // saved one.
                                    if (session.gameMode == 2 || this.bonusActive) {
                                        character = (byte) this.shuffleOrder[this.retryCount3];
                                    }

                                    seatActor.position = GameEngine2.positionOf(color, outfit, character);
                                    seatActor.character = character;
                                    seatActor.color = color;
                                    seatActor.outfit = outfit;
                                }

                                // Character 9 always takes the anchor color and outfit. Characters
                                // below 5 or above 8 get color -1 and outfit 0, and only 5 to 8
                                // keep their saved look.
                                if (seatActor.getCharacter() == 9) {
                                    seatActor.color = this.anchorY;
                                    seatActor.outfit = this.anchorZ;
                                } else if (seatActor.getCharacter() < 5 || seatActor.getCharacter() > 8) {
                                    seatActor.color = -1;
                                    seatActor.outfit = 0;
                                }
                            }
                        }

                        session.roundState = this.saveBuffer[242];
                        session.roundStep = this.saveBuffer[243];
                        session.roundExtra = this.saveBuffer[244];

                        // Saved ints are 4 bytes apart. Totals fill 272 to 295 and bonuses fill
                        // 296 to 319, followed by usedFlags at 320, usedCount at 325 and
                        // shuffleOrder at 326.
                        for(int i = 0; i < 6; ++i) {
                            session.totals[i] = GameMain.readInt(this.saveBuffer, 272 + (i << 2));
                        }

                        for(int i = 0; i < 6; ++i) {
                            session.bonuses[i] = GameMain.readInt(this.saveBuffer, 296 + (i << 2));
                        }

                        for(int i = 0; i < session.usedFlags.length; ++i) {
                            session.usedFlags[i] = this.saveBuffer[i + 320] != 0;
                        }

                        session.usedCount = this.saveBuffer[325];

                        // counters2 ints start at 332, and the next field, armorLevel, is at 392.
                        for(int i = 0; i < this.counters2.length; ++i) {
                            this.counters2[i] = GameMain.readInt(this.saveBuffer, 332 + (i << 2));
                        }

                        this.armorLevel = this.saveBuffer[392];

                        for(int i = 0; i < 5; ++i) {
                            this.armorSlots[i] = this.saveBuffer[i + 393];
                            this.armorTypes[i] = this.saveBuffer[i + 398];
                        }

                        this.effectF = GameMain.readInt(this.saveBuffer, 403);
                        this.effectG = this.saveBuffer[407];

                        for(int i = 0; i < 5; ++i) {
                            this.colX[i] = this.saveBuffer[i + 408];
                            this.colY[i] = this.saveBuffer[i + 413];
                        }

                        this.effectJ = GameMain.readInt(this.saveBuffer, 418);
                        this.bootsLevel = this.saveBuffer[422];

                        for(int i = 0; i < 5; ++i) {
                            this.bonusA[i] = this.saveBuffer[i + 423];
                            this.bonusB[i] = this.saveBuffer[i + 428];
                        }

                        // History is capped at 60 entries, which matches the 60 ints read from 433
                        // to 672. roundIndex follows at 673.
                        if (session.moveCount > 60) {
                            this.historyCount = 60;
                        } else {
                            this.historyCount = session.moveCount;
                        }

                        for(int i = 0; i < 60; ++i) {
                            this.historyBuffer[i] = GameMain.readInt(this.saveBuffer, 433 + (i << 2));
                        }

                        GameEngine2.roundIndex = this.saveBuffer[673];

                        for(int i = 0; i < 9; ++i) {
                            GameEngine2.seatScores[i] = GameMain.readInt(this.saveBuffer, 674 + (i << 2));
                        }
                    }
                    break;
                }
                case 2: {
                    if (singleMode) {
                        GameMain.openPack("/12");
                        int character = this.shuffleOrder[this.retryCount3];
                        iconSprites2[character + 0] = new Animation();
                        iconSprites2[character + 0].load(GameMain.readEntry(character + 0), 0);
                        GameMain.closePack();
                    } else {
                        byte[] characters;
                        int[] keys = new int[(characters = session.getSeatCharacters()).length];

                        for(int i = 0; i < keys.length; ++i) {
                            keys[i] = characters[i];
                        }

                        // Characters are visited in sorted order. A value of -1 marks an empty
                        // seat and is skipped, character 9 loads the anchorX icon, and each icon
                        // loads only once.
                        int[] order = GameMain.sortIndices(keys);
                        GameMain.openPack("/10");

                        for(int i = 0; i < characters.length; ++i) {
                            byte character;
                            if ((character = characters[order[i]]) != -1) {
                                if (character == 9) {
                                    character = this.anchorX;
                                }

                                if (iconSprites[character + 0] == null) {
                                    iconSprites[character + 0] = new Animation();
                                    iconSprites[character + 0].load(GameMain.readEntry(character + 0), 0);
                                }
                            }
                        }

                        // Icons 5 to 8 each take five palettes from consecutive entries starting
                        // at 9, 14, 19 and 24. For example, icon 7 uses entries 19 to 23.
                        if (iconSprites[5] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 9);
                                iconSprites[5].setPalette(i, palette);
                            }
                        }

                        if (iconSprites[6] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 14);
                                iconSprites[6].setPalette(i, palette);
                            }
                        }

                        if (iconSprites[7] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 19);
                                iconSprites[7].setPalette(i, palette);
                            }
                        }

                        if (iconSprites[8] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 24);
                                iconSprites[8].setPalette(i, palette);
                            }
                        }

                        GameMain.closePack();
                    }
                    break;
                }
                case 3: {
                    if (!singleMode) {
                        byte[] characters;
                        int[] keys = new int[(characters = session.getSeatCharacters()).length];

                        for(int i = 0; i < keys.length; ++i) {
                            keys[i] = characters[i];
                        }

                        int[] order = GameMain.sortIndices(keys);
                        int needsFifth = 0;
                        int needsSixth = 0;
                        GameMain.openPack("/12");

                        for(int i = 0; i < characters.length; ++i) {
                            byte character;
                            if ((character = characters[order[i]]) != -1 && character != 9) {
                                int level;
                                // Levels 5 and 6 live in archive /11, entries 0 and 1. They are
                                // only noted here, so that /12 is closed before /11 is opened.
                                if ((level = this.mGetLevel(character)) == 5) {
                                    needsFifth = 1;
                                } else if (level == 6) {
                                    needsSixth = 1;
                                } else if (cursorSprites2[level] == null) {
                                    cursorSprites2[level] = new Animation();
                                    cursorSprites2[level].load(GameMain.readEntry(level), 0);
                                }
                            }
                        }

                        GameMain.closePack();
                        if (needsFifth != 0 || needsSixth != 0) {
                            GameMain.openPack("/11");
                            if (needsFifth != 0 && cursorSprites2[5] == null) {
                                cursorSprites2[5] = new Animation();
                                cursorSprites2[5].load(GameMain.readEntry(0), 0);
                                cursorSprites2[5].buildModuleImages(0, 0, 0, -1);
                                cursorSprites2[5].releaseData();
                            }

                            if (needsSixth != 0 && cursorSprites2[6] == null) {
                                cursorSprites2[6] = new Animation();
                                cursorSprites2[6].load(GameMain.readEntry(1), 0);
                                cursorSprites2[6].buildModuleImages(0, 0, 0, -1);
                                cursorSprites2[6].releaseData();
                            }

                            GameMain.closePack();
                        }
                    }

                    // If both flags are set, cardsDealt wins because it is checked last, so
                    // actionCounter ends up 7 rather than 15.
                    if (this.animating) {
                        this.actionCounter = 15;
                        this.commandSet = true;
                    }

                    if (this.cardsDealt) {
                        this.actionCounter = 7;
                        this.commandSet = true;
                    }
                    break;
                }
                case 4:
                    // Archive /2 stays open through step 5 and is closed by step 6, so those steps
                    // must stay paired.
                    GameMain.openPack("/2");
                    // textRenderers[4] becomes the same object as textRenderers[0], so loading textRenderers[0] also fills
                    // textRenderers[4].
                    textRenderers[4] = textRenderers[0];
                    textRenderers[0].load(GameMain.readEntry(0), 0);
                    textRenderers[3].load(GameMain.readEntry(3), 0);
                    break;
                case 6:
                    GameMain.closePack();
                    break;
                case 7: {
                    byte stageId = session.getStageId();
                    if (singleMode) {
                        GameMain.openPack("/13");
                        int frame = this.getSomethingLevel();
                        if (itemSprites[5] == null) {
                            itemSprites[5] = new Animation();
                            itemSprites[5].load(GameMain.readEntry(5), 0);
                            itemSprites[5].setPalette(frame);
                        }

                        if (itemSprites[9] == null) {
                            itemSprites[9] = new Animation();
                            itemSprites[9].load(GameMain.readEntry(9), 0);
                            itemSprites[9].buildModuleImages(0, 0, -1, -1);
                            itemSprites[9].releaseData();
                            itemSprites[9].setPalette(0);
                        }

                        GameMain.closePack();
                        if (this.cardsDealt) {
                            this.actionCounter = 11;
                            this.commandSet = true;
                        }
                    } else {
                        int pos = 0;
                        this.cellCount = 0;
                        this.activeEvents = 0;
                        GameMain.openPack("/14");
                        byte[] data = GameMain.readEntry(stageId + 0);
                        GameMain.closePack();
                        short[] values = new short[20];

                        // Each record: a count byte, then that many little-endian 16-bit values
                        while (pos < data.length) {
                            int count;
                            // A zero count byte is a padding record and adds no cell. A record
                            // holds at most 20 values because values has 20 slots, and fields 1 to
                            // 8 are read after it.
                            if ((count = data[pos++] & 0xff) != 0) {
                                for(int k = 0; k < count; ++k) {
                                    values[k] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                                }

                                // Word 0 packs x in the low 16 bits and y in the high 16 bits,
                                // both taken unsigned. For example, x = 40 and y = 100 give 40 |
                                // 100 << 16 = 6553640.
                                this.cellData[this.cellCount * 3] = values[1] & 0xffff | (values[2] & 0xffff) << 16;
                                this.cellData[this.cellCount * 3 + 1] = values[3] & 0xff;
                                if (values[4] == -1) {
                                    values[4] = 255;
                                }

                                // Word 1 packs kind (bits 0-7), animation (8-15), values[5]
                                // (16-23) and layer (24-31). An animation of -1 has been turned
                                // into 255, which means "no animation".
                                this.cellData[this.cellCount * 3 + 1] |= (values[4] & 0xff) << 8;
                                this.cellData[this.cellCount * 3 + 1] |= (values[5] & 0xff) << 16;
                                this.cellData[this.cellCount * 3 + 1] |= (values[8] & 0xff) << 24;
                                this.cellData[this.cellCount * 3 + 2] = values[7] & 0xff;
                                // Only cells with a real animation count as events. This count
                                // sizes cellHandlers, and step 10 fills that array using the same
                                // test, so the two must stay in step.
                                if ((this.cellData[this.cellCount * 3 + 1] >> 8 & 0xff) != 255) {
                                    ++this.activeEvents;
                                }

                                ++this.cellCount;
                            }
                        }

                        this.cellHandlers = new AnimPlayer[this.activeEvents];
                    }
                    break;
                }
                case 8:
                    GameMain.openPack("/7");
                    cursorSprites[2].load(GameMain.readEntry(2), 0);
                    cursorSprites[2].buildModuleImages(0, 0, 0, -1);
                    cursorSprites[2].releaseData();
                    GameMain.closePack();
                    GameMain.openPack("/13");
                    hudIcons[17].load(GameMain.readEntry(10), 0);
                    hudIcons[17].buildModuleImages(0, 15, 15, -1);
                    hudIcons[17].releaseData();
                    GameMain.closePack();
                    if (!singleMode) {
                        // Each kind a cell uses gets an empty Animation first. Then entries 0 to
                        // 11 are loaded only for the slots created, so shared kinds are loaded
                        // once.
                        for(int i = 0; i < this.cellCount; ++i) {
                            int kind = this.cellData[i * 3 + 1] & 0xff;
                            if (itemSprites[kind] == null) {
                                itemSprites[kind] = new Animation();
                            }
                        }

                        GameMain.openPack("/13");

                        for(int i = 0; i < 12; ++i) {
                            if (itemSprites[i] != null) {
                                itemSprites[i].load(GameMain.readEntry(i), 0);
                            }
                        }

                        GameMain.closePack();
                    }
                    break;
                case 9:
                    GameMain.openPack("/13");
                    hudIcons[18].load(GameMain.readEntry(11), 0);
                    hudIcons[18].buildModuleImages(2, 0, -1, -1);
                    hudIcons[18].releaseData();
                    GameMain.closePack();
                    GameMain.openPack("/8");
                    hudSprites[6] = new Animation();
                    hudSprites[6].load(GameMain.readEntry(6), 0);
                    hudSprites[6].buildModuleImages(0, 0, -1, -1);
                    hudSprites[6].setPalette(0);
                    hudSprites[6].releaseData();
                    hudSprites[7].load(GameMain.readEntry(7), 0);
                    hudSprites[7].buildModuleImages(3, 0, -1, -1);
                    hudSprites[7].releaseData();
                    hudSprites[5] = new Animation();
                    hudSprites[5].load(GameMain.readEntry(5), 0);
                    hudSprites[5].buildModuleImages(0, 0, -1, -1);
                    hudSprites[5].setPalette(0);
                    hudSprites[5].releaseData();
                    GameMain.closePack();
                    if (!singleMode) {
                        for(int i = 0; i < this.cellCount; ++i) {
                            int kind = this.cellData[i * 3 + 1] & 0xff;
                            if (itemSprites[kind] != null) {
                                // Kind 5 takes its frame from getSomethingLevel, and every other kind
                                // uses the frame stored in cell word 2.
                                if (kind == 5) {
                                    int frame = this.getSomethingLevel();
                                    itemSprites[kind].setPalette(frame);
                                } else {
                                    itemSprites[kind].buildModuleImages(this.cellData[i * 3 + 2] & 0xff, 0, -1, -1);
                                    itemSprites[kind].setPalette(this.cellData[i * 3 + 2] & 0xff);
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    if (!singleMode) {
                        int handler = 0;

                        for(int i = 0; i < this.cellCount; ++i) {
                            if ((this.cellData[i * 3 + 1] >> 8 & 0xff) != 255) {
                                this.cellHandlers[handler] = new AnimPlayer();
                                this.cellHandlers[handler].setAnim(itemSprites[this.cellData[i * 3 + 1] & 0xff]);
                                // The unsigned shift keeps layer values of 128 and above from
                                // turning negative.
                                this.cellHandlers[handler].facing = this.cellData[i * 3 + 1] >>> 24;
                                this.cellHandlers[handler].setSequence(this.cellData[i * 3 + 1] >> 8 & 0xff, -1);
                                this.cellHandlers[handler].setOrigin(this.cellData[i * 3] & 0xffff, this.cellData[i * 3] >> 16 & 0xffff);
                                handler++;
                            }
                        }
                    }
                    break;
                case 11:
                    GameMain.openPack("/9");
                    if (!this.cardsDealt) {
                        sprites[0] = new Animation();
                        sprites[0].load(GameMain.readEntry(0), 0);
                        sprites[1] = new Animation();
                        sprites[1].load(GameMain.readEntry(1), 0);
                        sprites[2] = new Animation();
                        sprites[2].load(GameMain.readEntry(2), 0);
                        sprites[3] = new Animation();
                        sprites[3].load(GameMain.readEntry(3), 0);
                        sprites[4] = new Animation();
                        sprites[4].load(GameMain.readEntry(4), 0);
                        sprites[6] = new Animation();
                        sprites[6].load(GameMain.readEntry(6), 0);
                        sprites[7] = new Animation();
                        sprites[7].load(GameMain.readEntry(7), 0);
                        sprites[11] = new Animation();
                        sprites[11].load(GameMain.readEntry(11), 0);
                    }

                    // Sprite 8 is used in normal play and sprite 5 with the effect player in
                    // single mode. Step 12 prepares whichever one was loaded.
                    if (!singleMode) {
                        sprites[8] = new Animation();
                        sprites[8].load(GameMain.readEntry(8), 0);
                    } else {
                        sprites[5] = new Animation();
                        sprites[5].load(GameMain.readEntry(5), 0);
                        this.effectB = new AnimPlayer();
                        this.effectB.setAnim(sprites[5]);
                        this.effectB.setSequence(0, -1);
                    }

                    if (!this.cardsDealt) {
                        sprites[9] = new Animation();
                        sprites[9].load(GameMain.readEntry(9), 0);
                        byte[] palette0 = GameMain.readEntry(12);
                        byte[] palette1 = GameMain.readEntry(13);
                        byte[] palette2 = GameMain.readEntry(14);
                        // Entries 12 to 14 become palettes 0 to 2 of menu sprite 3.
                        sprites[3].setPalette(0, palette0);
                        sprites[3].setPalette(1, palette1);
                        sprites[3].setPalette(2, palette2);
                    }

                    GameMain.closePack();
                    if (this.cardsDealt) {
                        GameMain.openPack("/7");
                        cursorSprites[2].load(GameMain.readEntry(2), 0);
                        cursorSprites[2].buildModuleImages(0, 0, 0, -1);
                        cursorSprites[2].releaseData();
                        GameMain.closePack();
                    }
                    break;
                case 12:
                    // These conditions mirror step 11, which must already have created each sprite
                    // prepared here.
                    if (!this.cardsDealt) {
                        sprites[0].buildModuleImages(0, 0, -1, -1);
                        sprites[0].releaseData();
                        sprites[2].buildModuleImages(0, 0, -1, -1);
                        sprites[2].releaseData();
                        sprites[4].buildModuleImages(0, 0, -1, -1);
                        sprites[4].releaseData();
                        sprites[7].buildModuleImages(0, 0, -1, -1);
                        sprites[7].releaseData();
                        sprites[11].buildModuleImages(0, 0, -1, -1);
                        sprites[11].releaseData();
                    }

                    if (!singleMode) {
                        sprites[8].buildModuleImages(0, 0, -1, -1);
                        sprites[8].releaseData();
                        break;
                    }

                    sprites[5].buildModuleImages(0, 0, -1, -1);
                    sprites[5].releaseData();
                    break;
                case 13:
                    // Level music is track 4 + levelIndex, and the fixed effect tracks follow.
                    this.levelIndex = this.getSomethingLevel();
                    SoundPlayer.loadPlayer("/6", 4 + this.levelIndex);
                    SoundPlayer.loadPlayer("/6", 1);
                    SoundPlayer.loadPlayer("/6", 2);
                    SoundPlayer.loadPlayer("/6", 3);
                    SoundPlayer.loadPlayer("/6", 12);
                    SoundPlayer.loadPlayer("/6", 13);
                    SoundPlayer.loadPlayer("/6", 14);
                    SoundPlayer.loadPlayer("/6", 15);
                    SoundPlayer.loadPlayer("/6", 19);
                    SoundPlayer.loadPlayer("/6", 20);
                    SoundPlayer.loadPlayer("/6", 21);
                    SoundPlayer.loadPlayer("/6", 22);
                    break;
                case 14:
                    GameMain.openPack("/1");
                    Actor.animData = GameMain.readEntry(0);
                    // The animation data starts with an 8-byte header: an int frame count at 0 and
                    // an int frame size at 4.
                    Actor.headerSize = 8;
                    Actor.frameCount = GameMain.readInt(Actor.animData, 0);
                    Actor.frameSize = GameMain.readInt(Actor.animData, 4);
                    GameMain.closePack();
                    Actor.speedTable = new int[13][13];

                    for(int i = 0; i < 13; ++i) {
                        for(int k = 0; k < 13; ++k) {
                            // This equals distance * 100 (1024 * 1000 / 10240 = 100). For example,
                            // a distance of 7 gives 7168000 / 10240 = 700. The product is formed
                            // in int before dividing, so a distance above 2097 would overflow.
                            Actor.speedTable[i][k] = (GameEngine2.distanceTable[i][k] << 10) * 1000 / 10240;
                        }
                    }
                    break;
                case 15: {
                    Actor[] actors = session.seats;
                    // On the first placement step only, the player actor is moved into seat 1 and
                    // its old seat is cleared. Game type 2 keeps seats as they are but is still
                    // marked as swapped.
                    if (singleMode && step == 15 && !battleFlag && !blockCommands) {
                        if (session.gameMode != 2) {
                            Actor player = null;

                            for(int i = 0; i < actors.length; ++i) {
                                if (actors[i] != null && actors[i].isOpponent()) {
                                    player = actors[i];
                                    actors[i] = null;
                                    break;
                                }
                            }

                            actors[1] = player;
                            int oldSeat = player.seat;
                            session.seatCharacter[oldSeat] = -1;
                            session.seatColor[oldSeat] = 0;
                            session.seatOutfit[oldSeat] = 0;
                            session.seatCharacter[1] = player.character;
                            session.seatColor[1] = (byte) player.color;
                            session.seatOutfit[1] = (byte) player.outfit;
                            player.seat = 1;
                        }

                        session.done = true;
                        this.activeSeat = actors[1];
                        this.activeSeat.moveTo(this.activeSeat.homePosition());
                        this.activeSeat.setState((byte) 32);
                    }

                    int seat = step - 15;
                    if (actors[seat] != null && actors[seat].isPlaced()) {
                        actors[seat].reset();
                        // While battleFlag or blockCommands is set, placed actors are reset but
                        // not put into state 1.
                        if (!battleFlag && !blockCommands) {
                            actors[seat].setState((byte) 1);
                        }

                        actors[seat].destination = actors[seat].homePosition();
                    }

                    // The session is finished only after the last seat, 8, when restoring from a
                    // script.
                    if (this.hasScript && seat == 8 && !battleFlag && !blockCommands) {
                        session.finishLoad();
                    }
                    break;
                }
                default:
                    break;
            }

            // Every step reports progress and then pauses 20 ms.
            GameMain.freeMemory();
            Thread.sleep(20L);
        } catch (Throwable thrown) {
            // Any failure, including checked exceptions, leaves through rethrow.
            throw rethrow(thrown);
        }
    }

}

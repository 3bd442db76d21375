public final class GameEngine extends GameMain {
    /**
     * With bImage false, only sprite references are dropped. With bImage true, images, the menu
     * player and sound players are also released, and session is cleared unless the stage or the
     * actors are retained. session may therefore be null after this call.
     */
    private void mUnloadRes(boolean bImage) {
        this.cellHandlers = null;
        int i;
        for (i = 0; i < 12; ++i) {
            itemSprites[i] = null;
        }
        mResetSpriteFrame(textRenderers[3], 5);
        mResetSpriteFrame(textRenderers[0], 11);
        mResetSpriteFrame(hudIcons[18], 2);
        mResetSpriteFrame(hudSprites[7], 3);
        mResetSpriteFrame(cursorSprites[2], 0);
        mResetSpriteFrame(hudIcons[17], 0);
        if (bImage) {
            sprites[8] = null;
            sprites[0] = null;
            sprites[1] = null;
            sprites[2] = null;
            sprites[3] = null;
            sprites[4] = null;
            sprites[6] = null;
            sprites[7] = null;
            sprites[9] = null;
            hudSprites[6] = null;
            sprites[5] = null;
            sprites[11] = null;
            hudSprites[5] = null;
            this.effectB = null;
        }
        if (bImage) {
            Actor.sharedSprite = null;
            for (i = 0; i < 13; ++i) {
                // sharedSprites may already be null, so each of the 13 slots is checked before it
                // is cleared.
                if (Actor.sharedSprites != null) {
                    Actor.sharedSprites[i] = null;
                }
            }

            Actor.sharedSprites = null;
        }

        if (session != null) {
            if (bImage) {
                if (!battleFlag && !blockCommands) {
                    session.background = null;

                    for(i = 0; i < session.seats.length; ++i) {
                        session.seats[i] = null;
                    }

                    this.actor = null;
                    this.activeSeat = null;
                }

                for(i = 0; i < 29; ++i) {
                    iconSprites[i] = null;
                }
            } else if (!battleFlag && !blockCommands) {
                for(i = 0; i < session.seats.length; ++i) {
                    if (session.seats[i] != null) {
                        session.seats[i].sprite = null;
                    }
                }

                for(i = 0; i < 29; ++i) {
                    iconSprites[i] = null;
                }
            }

            for(i = 0; i < 29; ++i) {
                iconSprites2[i] = null;
            }

            for(i = 0; i < 7; ++i) {
                cursorSprites2[i] = null;
            }

            // Stage and actors survive when either retain flag is set. Only a full image unload
            // with neither flag set drops the shared cache and the game instance.
            if (bImage && !battleFlag && !blockCommands) {
                GameEngine2.sharedCache = null;
                session = null;
            }
        }

        if (bImage) {
            // The music player index moves with levelIndex, so the offset must still match the
            // player that was loaded when this runs.
            SoundPlayer.releasePlayer(4 + this.levelIndex);
            SoundPlayer.releasePlayer(3);
            SoundPlayer.releasePlayer(1);
            SoundPlayer.releasePlayer(2);
            SoundPlayer.releasePlayer(12);
            SoundPlayer.releasePlayer(13);
            SoundPlayer.releasePlayer(14);
            SoundPlayer.releasePlayer(15);
            SoundPlayer.releasePlayer(19);
            SoundPlayer.releasePlayer(20);
            SoundPlayer.releasePlayer(21);
            SoundPlayer.releasePlayer(22);
        }

        GameMain.freeMemory();
    }

    /**
     * Uses the retry count when music type [4] is 2. Otherwise it needs session to be non-null.
     */
    private int getSomethingLevel() {
        return this.counters4[4] != 2 ? session.getCurrentLevel() : this.retryCount3;
    }

    /**
     * Levels 0 to 4 pass through, 5 and 6 map to 5, and 7 or above map to 6. For example, 9 gives
     * 6. Negative values are returned unchanged.
     */
    static int mGetLevel(int level) {
        return level >= 7 ? 6 : (level >= 5 ? 5 : level);
    }

    // builds the cached images of every module used by the animation, for the given palette
    static void mAddBackFrame(Animation anim, int i, int col) {
        // A non-negative remap index sends every frame module through remapTable before its image
        // is looked up. Only missing images are built, so repeat calls cost little.
        int j = anim.getRemapIndex();

        for(int k = 0; k < anim.getFrameCount(i); ++k) {
            int m = anim.getAnimFrame(i, k);

            for(int n = 0; n < anim.getFrameModuleCount(m); ++n) {
                int o = anim.getFrameModule(m, n);
                if (j >= 0) {
                    o = anim.remapTable[j][o];
                }

                if (anim.getModuleImage(o, col) == null) {
                    anim.buildModuleImages(col, o, o, -1);
                }
            }
        }

    }

    // releases the cached images of every module used by the animation, for the given palette
    static void mClearBackFrame(Animation anim, int i, int col) {
        // The same remapping as mAddBackFrame is used, so both methods touch the same module
        // images for the same frame and palette.
        int j = anim.getRemapIndex();

        for(int k = 0; k < anim.getFrameCount(i); ++k) {
            int m = anim.getAnimFrame(i, k);

            for(int n = 0; n < anim.getFrameModuleCount(m); ++n) {
                int o = anim.getFrameModule(m, n);
                if (j >= 0) {
                    o = anim.remapTable[j][o];
                }

                if (anim.getModuleImage(o, col) != null) {
                    anim.freeModuleImage(col, o);
                }
            }
        }

    }

    /**
     * Each call performs one loading step and then collects garbage and pauses 20 ms. Level values
     * with no case still collect and pause. Any exception is rethrown unchecked.
     */
    private void mInitRes2(int level) {
        try {
            switch(level) {
                case 0:
                    // Modes 2 to 4 and 7 or above do a full unload first. Modes 5 and 6 release
                    // game resources instead.
                    if (this.cursorSpeed >= 2 && this.cursorSpeed != 5 && this.cursorSpeed != 6) {
                        this.mUnloadRes(true);
                    }

                    if (this.cursorSpeed >= 5) {
                        releaseAssets();
                    }

                    GameMain.loadTextPack(dialogText, 2);
                    break;
                case 1:
                    GameMain.openPack("/13");
                    this.backgroundSprite = new Animation();
                    this.backgroundSprite.load(GameMain.readEntry(8), 0);
                    this.backgroundSprite.buildModuleImages(0, 0, -1, -1);
                    this.backgroundSprite.releaseData();
                    this.backgroundSprite.setPalette(0);
                    GameMain.closePack();
                    // Each portrait has five palettes, read from consecutive pack entries: 9–13,
                    // 14–18, 19–23 and 24–28.
                    this.labelTable = new Animation[4];
                    GameMain.openPack("/10");
                    this.labelTable[0] = new Animation();
                    this.labelTable[0].load(GameMain.readEntry(5), 0);

                    int i;
                    byte[] bbuf;
                    for(i = 0; i < 5; ++i) {
                        bbuf = GameMain.readEntry(i + 9);
                        this.labelTable[0].setPalette(i, bbuf);
                    }

                    this.labelTable[1] = new Animation();
                    this.labelTable[1].load(GameMain.readEntry(6), 0);

                    for(i = 0; i < 5; ++i) {
                        bbuf = GameMain.readEntry(i + 14);
                        this.labelTable[1].setPalette(i, bbuf);
                    }

                    this.labelTable[2] = new Animation();
                    this.labelTable[2].load(GameMain.readEntry(7), 0);
                    if (this.labelTable[2] != null) {
                        for(i = 0; i < 5; ++i) {
                            bbuf = GameMain.readEntry(i + 19);
                            this.labelTable[2].setPalette(i, bbuf);
                        }
                    }

                    this.labelTable[3] = new Animation();
                    this.labelTable[3].load(GameMain.readEntry(8), 0);
                    if (this.labelTable[3] != null) {
                        for(i = 0; i < 5; ++i) {
                            bbuf = GameMain.readEntry(i + 24);
                            this.labelTable[3].setPalette(i, bbuf);
                        }
                    }

                    GameMain.closePack();
                    this.codeBuffer = new AnimPlayer();
                    break;
                case 2:
                    // Pack "/2" stays open through steps 3 and 4. Step 4 still reads object 5 from
                    // it and is the one that closes it, so these steps must run in order with no
                    // other pack opened between them.
                    GameMain.openPack("/2");
                    if (textRenderers[3] == null) {
                        textRenderers[3] = new Animation();
                    }

                    textRenderers[3].load(GameMain.readEntry(3), 0);
                    // Slot 4 and slot 0 hold the same object, so the load into slot 0 on the next
                    // line also fills slot 4.
                    textRenderers[4] = textRenderers[0];
                    textRenderers[0].load(GameMain.readEntry(0), 0);
                    textRenderers[2].load(GameMain.readEntry(2), 0);
                    break;
                case 3:
                    textRenderers[2].releaseData();
                    break;
                case 4:
                    byte[] charMap = (byte[])GameMain.readPackObject(5);
                    textRenderers[3].setCharMap(charMap);
                    // The integer division truncates. For example, a spacing of 20 becomes 3.
                    textRenderers[3].setLineSpacing(textRenderers[3].getLineSpacing() / 6);
                    GameMain.closePack();
                    break;
                case 5:
                    GameMain.openPack("/8");
                    hudSprites[1] = new Animation();
                    hudSprites[1].load(GameMain.readEntry(1), 0);
                    hudSprites[2] = new Animation();
                    hudSprites[2].load(GameMain.readEntry(2), 0);
                    hudSprites[3] = new Animation();
                    hudSprites[3].load(GameMain.readEntry(3), 0);
                    hudSprites[4] = new Animation();
                    hudSprites[4].load(GameMain.readEntry(4), 0);
                    hudSprites[6] = new Animation();
                    hudSprites[6].load(GameMain.readEntry(6), 0);
                    hudSprites[7] = new Animation();
                    hudSprites[7].load(GameMain.readEntry(7), 0);
                    hudSprites[5] = new Animation();
                    hudSprites[5].load(GameMain.readEntry(5), 0);
                    GameMain.closePack();
                    // If frame 0 has no module 8, the count stays 0 and the first index stays -1.
                    boxTop = 0;
                    boxWidth = -1;
                    this.pageX = 0;

                    // count the modules of type 8 and remember the first one
                    for(int k = 0; k < hudSprites[2].getFrameModuleCount(0); ++k) {
                        if (hudSprites[2].getFrameModule(0, k) == 8) {
                            ++boxTop;
                            if (boxWidth == -1) {
                                boxWidth = k;
                            }
                        }
                    }
                    break;
                case 6:
                    GameMain.openPack("/7");
                    cursorSprites[1] = new Animation();
                    cursorSprites[1].load(GameMain.readEntry(1), 0);
                    // cursorSprites[2] is not created here. It must already exist, since mLoadRes2
                    // step 0 creates it.
                    cursorSprites[2].load(GameMain.readEntry(2), 0);
                    cursorSprites[2].buildModuleImages(0, 1, -1, -1);
                    cursorSprites[2].releaseData();
                    cursorSprites[3] = new Animation();
                    cursorSprites[3].load(GameMain.readEntry(3), 0);
                    cursorSprites[3].buildModuleImages(0, 0, -1, -1);
                    cursorSprites[3].releaseData();
                    GameMain.openPack("/9");
                    sprites[4] = new Animation();
                    sprites[4].load(GameMain.readEntry(4), 0);
                    sprites[4].buildModuleImages(0, 0, -1, -1);
                    sprites[4].releaseData();
                    sprites[7] = new Animation();
                    sprites[7].load(GameMain.readEntry(7), 0);
                    sprites[7].buildModuleImages(0, 0, -1, -1);
                    sprites[7].releaseData();
                    GameMain.closePack();
                    break;
                case 8:
                    // Images are built before releaseData, because building needs the loaded data.
                    // Slots 6 and 5 also get palette 0 selected.
                    hudSprites[1].buildModuleImages(0, 0, -1, -1);
                    hudSprites[1].releaseData();
                    hudSprites[6].buildModuleImages(0, 0, -1, -1);
                    hudSprites[6].setPalette(0);
                    hudSprites[6].releaseData();
                    hudSprites[7].buildModuleImages(0, 0, -1, -1);
                    hudSprites[7].releaseData();
                    hudSprites[5].buildModuleImages(0, 0, -1, -1);
                    hudSprites[5].setPalette(0);
                    hudSprites[5].releaseData();
                    hudSprites[2].buildModuleImages(0, 0, -1, -1);
                    hudSprites[2].releaseData();
                    hudSprites[3].buildModuleImages(0, 0, -1, -1);
                    hudSprites[3].releaseData();
                    hudSprites[4].buildModuleImages(0, 0, -1, -1);
                    hudSprites[4].releaseData();
                    break;
                case 10:
                    this.mInitMainMenu();
                    this.mOpenMenu(0);
                    if (this.cursorSpeed == 5) {
                        if (classroomFlag) {
                            this.setMode(0);
                        } else {
                            this.setMode(91);
                        }
                    } else if (this.cursorSpeed == 6) {
                        if (classroomFlag) {
                            this.setMode(0);
                        } else {
                            this.setMode(101);
                        }
                    } else if (this.cursorSpeed >= 2 && this.cursorSpeed != 4) {
                        if (this.counters4[4] == 1) {
                            // The unlock needs a score of exactly 20000000, type [5] equal to 0,
                            // and type [6] on the last stage.
                            if (this.bonus == 20000000 && this.counters4[5] == 0 && this.counters4[6] == levelTable.length - 1) {
                                // The bit index is stageTable.length - 1, because + binds
                                // tighter than <<. For example, a length of 8 sets bit 7 (0x80) in
                                // boxLeft.
                                boxLeft |= 1 << 0 + stageTable.length - 1;
                                this.mOpenMenu(84);
                            } else {
                                if (this.counters4[5] == 1) {
                                    this.applyChanges();
                                    this.saveBuffer[129] = 0;
                                    this.saveProgress(true);
                                }

                                this.setMode(26);
                            }
                        } else if (this.counters4[4] == 0) {
                            this.setMode(this.currentMode);
                        } else if (this.counters4[4] == 2) {
                            this.setMode(2);
                        } else if (this.bonus == 0) {
                            this.setMode(2);
                        } else if (this.retryCount3 < 4) {
                            ++this.retryCount3;
                            this.mOpenMenu(26);
                        } else {
                            this.saveBuffer[129] = 0;
                            this.saveProgress(false);
                            this.mOpenMenu(84);
                        }
                    } else {
                        if (this.cursorSpeed == 4 && this.counters4[5] == 1 && this.counters4[4] == 1) {
                            this.applyChanges();
                            this.saveBuffer[129] = 0;
                            this.saveProgress(true);
                        }

                        this.currentBet = 0;
                    }

                    // This runs on every path through the branch above, after any mode that branch
                    // set or menu it opened.
                    this.setMode(0);
                    resetBlinkTimer();
                    this.dirty2 = false;
                    menuReady = true;
                    this.needsRedraw2 = true;
                    this.randomBits = new int[32];
                    this.fillBitBuffer();
                    break;
                default:
                    break;
            }

            GameMain.freeMemory();
            Thread.sleep(20L);
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    // a palette of -1 releases the module images of every palette
    static void mResetSpriteFrame(Animation anim, int palette) {
        int i;
        if (palette == -1) {
            for(i = 0; i < anim.paletteCount; ++i) {
                mResetSpriteFrame(anim, i);
            }
        } else {
            for(i = 0; i < anim.getModuleCount(); ++i) {
                anim.freeModuleImage(palette, i);
            }
        }

    }

    /**
     * labelTable must already be allocated by mInitRes2 step 1, or the loop below throws
     * NullPointerException.
     */
    private void mUnloadRes2() {
        hudSprites[2] = null;
        hudSprites[3] = null;
        hudSprites[4] = null;
        this.codeBuffer = null;
        this.backgroundSprite = null;

        for(int i = 0; i < 4; ++i) {
            this.labelTable[i] = null;
        }

        hudSprites[1] = null;
        hudSprites[6] = null;
        mResetSpriteFrame(cursorSprites[2], 0);
        mResetSpriteFrame(textRenderers[0], 4);
        cursorSprites[3] = null;
        sprites[7] = null;
        GameMain.freeMemory();
    }

    private void mLoadRes2(int level) {
        switch(level) {
            case 0:
                GameMain.openPack("/7");
                cursorSprites[4] = new Animation();
                cursorSprites[4].load(GameMain.readEntry(4), 0);
                GameMain.closePack();
                // These two objects are only created here. cursorSprites[2] is loaded later, in
                // mInitRes2 step 6.
                cursorSprites[2] = new Animation();
                hudIcons[17] = new Animation();
                GameMain.openPack("/12");
                hudIcons[8] = new Animation();
                hudIcons[8].load(GameMain.readEntry(2), 0);
                GameMain.closePack();
                GameMain.openPack("/8");
                hudSprites[0] = new Animation();
                hudSprites[0].load(GameMain.readEntry(0), 0);
                GameMain.closePack();
                break;
            case 1:
                cursorSprites[4].buildModuleImages(0, 0, -1, -1);
                cursorSprites[4].releaseData();
                hudSprites[0].buildModuleImages(0, 0, -1, -1);
                hudSprites[0].releaseData();
                break;
            case 2:
                GameMain.openPack("/2");
                textRenderers[0] = new Animation();
                textRenderers[0].load(GameMain.readEntry(0), 0);
                textRenderers[2] = new Animation();
                textRenderers[2].load(GameMain.readEntry(2), 0);
                // Both fonts share one character map. Slot 0 uses a fixed spacing of -3, while
                // slot 2's own spacing is divided by 6.
                byte[] charMap = (byte[])GameMain.readPackObject(5);
                textRenderers[0].setCharMap(charMap);
                textRenderers[0].setLineSpacing(-3);
                textRenderers[2].setCharMap(charMap);
                textRenderers[2].setLineSpacing(textRenderers[2].getLineSpacing() / 6);
                GameMain.closePack();
                break;
            case 3:
                // Palettes 0 and 1 are built for both fonts, and the data is kept.
                textRenderers[0].buildModuleImages(0, 1, -1, -1);
                textRenderers[0].buildModuleImages(1, 1, -1, -1);
                textRenderers[2].buildModuleImages(0, 0, -1, -1);
                textRenderers[2].buildModuleImages(1, 0, -1, -1);
                break;
            case 4:
                GameMain.openPack("/13");
                hudIcons[18] = new Animation();
                hudIcons[18].load(GameMain.readEntry(11), 0);
                GameMain.closePack();
                break;
            case 5:
                // Only palette 1 is built before the data is released, so no other palette can be
                // built later.
                hudIcons[18].buildModuleImages(1, 0, -1, -1);
                hudIcons[18].releaseData();
                break;
            case 6:
            default:
                break;
            case 7:
                SoundPlayer.loadPlayer("/6", 16);
                SoundPlayer.loadPlayer("/6", 17);
                SoundPlayer.loadPlayer("/6", 0);
                break;
            case 8:
                GameMain.openPack("/15");
                Actor.actionTable = (int[][])GameMain.readPackObject(0);
                GameEngine2.mapLayers = (byte[][])GameMain.readPackObject(1);
                GameMain.readPackObject(2);
                GameEngine2.mapIndex = (int[])GameMain.readPackObject(3);
                GameEngine2.mapWidths = (byte[])GameMain.readPackObject(4);
                GameEngine2.mapHeights = (byte[])GameMain.readPackObject(5);
                GameEngine2.mapTiles = (byte[])GameMain.readPackObject(6);
                GameEngine2.mapAttributes = (byte[])GameMain.readPackObject(7);
                GameEngine2.mapObjects = (byte[])GameMain.readPackObject(8);
                GameEngine2.mapEvents = (byte[])GameMain.readPackObject(9);
                GameMain.closePack();
                this.labels2 = new String[1];

                int i;
                for(i = 0; i < 1; ++i) {
                    this.labels2[0] = "";
                }

                this.grid = new int[1][];

                for(i = 0; i < 1; ++i) {
                    this.grid[0] = new int[28];
                }

                this.gridSize = 0;
                // The buffer has 8 bytes more than the colour table.
                answerTable = new byte[8 + sizeTable.length];
                break;
        }

    }

    private void mInitMainMenu() {
        // Allocation happens only on the first call, when the stack is null. Later calls keep the
        // existing stack and cursors.
        if (this.actionQueue == null) {
            this.menuHistory = new int[10];
            this.actionQueue = new int[10];
            this.stackTop = 0;
            answered = new boolean[6];

            for(int index = 0; index < 6; ++index) {
                answered[index] = true;
            }

            this.mInitMenuState(0);
        }
    }

    private void mOpenMenu(int menuID) {
        // Setting the depth to 0 replaces the root of the stack, dropping every open submenu.
        this.stackTop = 0;
        this.mSetSubMenuText(menuID);
    }

    private void mPushMenu(int menuID) {
        // This test reads the menu being left, because the depth has not been incremented yet.
        // State 16 with menu 72 also reloads the text pack.
        if (spriteTable[this.actionQueue[this.stackTop]][0] == 2 || GameMain.gameState == 16 && menuID == 72) {
            GameMain.loadTextPack(dialogText, 2);
        }

        // The depth is incremented even when the limit is exceeded and the menu text is not set.
        ++this.stackTop;
        if (this.stackTop > 10) {
            System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
        } else {
            this.mSetSubMenuText(menuID);
        }

        // The per-menu setup below runs only for menus without entries. Menus with entries only
        // check menu 24.
        if (this.itemCount2 == 0) {
            if (this.cursorIndex != -15) {
                this.cursorIndex = 0;
            }

            switch(this.cardCount) {
                case -1:
                case 0:
                case 18:
                case 19:
                case 25:
                case 47:
                case 94:
                case 95:
                case 96:
                    this.actionPending = true;
                    this.confirmFlag = false;
                    return;
                case 2:
                    GameMain.loadTextPack(dialogText, 4);
                    this.label = "";

                    // Text entries 2 to 13 are joined with blank lines and then wrapped at width
                    // 220.
                    for(int i5 = 0; i5 < 12; ++i5) {
                        this.label = this.label + GameMain.getText(i5 + 2) + "\n\n";
                    }

                    textRenderers[0].wrapText(this.label, 220);
                    setPhases(menuLineCount, 1, menuLineCount);
                    this.cursorIndex = 0;
                    setMenuSelection(spriteTable[this.actionQueue[this.stackTop]][4], spriteTable[this.actionQueue[this.stackTop]][5]);
                    this.needsRedraw2 = true;
                    return;
                case 3:
                    this.label = "";

                    for(int i5 = 0; i5 < 2; ++i5) {
                        this.label = this.label + this.formatMessage(i5 + 216) + "\n\n";
                    }

                    textRenderers[0].wrapText(this.label, 220);
                    // start the scrolling text below the visible area
                    this.scrollTarget = -(Animation.wrapBuffer[0] * (textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing()));
                    // Subtracting -100 adds 100. For example, 20 lines of height 10 with spacing 2
                    // give -240 + 100 = -140.
                    this.scrollTarget -= -100;
                    this.finished = false;
                    this.animPhase = 0;
                    this.barState = 240;
                    this.frameCount = 0;
                    this.needsRedraw2 = true;
                    setMenuSelection(spriteTable[this.actionQueue[this.stackTop]][4], spriteTable[this.actionQueue[this.stackTop]][5]);
                    return;
                case 17:
                    cursor = 0;
                    return;
                case 23:
                    setMenuSelection(this.menuOriginX, this.menuOriginY);
                    debugMode = savedCheatFlag;
                    this.dirty2 = false;
                    this.needsRedraw2 = true;
                    SoundPlayer.setDelay(20);
                    return;
                case 26:
                    this.label = "";

                    for(int i5 = 0; i5 < 10; ++i5) {
                        // "\\0" puts a backslash followed by the digit 0 into the text, not a NUL
                        // character.
                        this.label = this.label + GameMain.getText(i5 + 188) + "\\0\n\n\n\n\n";
                    }

                    textRenderers[0].wrapText(this.label, 220);
                    setPhases(3, 187, 3);
                    setMenuSelection(spriteTable[this.actionQueue[this.stackTop]][4], spriteTable[this.actionQueue[this.stackTop]][5]);
                    this.needsRedraw2 = true;
                    return;
                case 27:
                    setMenuSelection(spriteTable[this.actionQueue[this.stackTop]][4], spriteTable[this.actionQueue[this.stackTop]][5]);
                    this.needsRedraw2 = true;
                    return;
                case 35:
                    this.effectF = this.getSlotValue(3);
                    // Math.abs(Integer.MIN_VALUE) is still negative, so the clamp below is still
                    // needed after abs.
                    this.effectJ = Math.abs(this.getSlotValue(4));
                    if (this.effectF < 0) {
                        this.effectF = 0;
                    }

                    if (this.effectJ < 0) {
                        this.effectJ = 0;
                    }
                    break;
                case 101:
                case 103:
                    return;
                case 102:
                    storeProgress(1);
                    return;
                default:
                    break;
            }

            return;
        }

        if (this.dirty2 && this.cardCount == 24) {
            GameMain.loadTextPack(dialogText, 2);
        }

    }

    /**
     * This resets the selection to the first selectable entry. A scroll value of -15 is kept as it
     * is; any other value is cleared.
     */
    private void mPopMenu() {
        this.focusIndex = 0;
        if (this.cursorIndex != -15) {
            this.cursorIndex = 0;
        }

        // skip the entries that cannot be selected
        while(this.itemCount2 > this.focusIndex && (spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][1] == -1 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 4 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 10 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 5 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 6 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 3 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 15 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 14 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 13 || spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 1)) {
            ++this.focusIndex;
        }

        if (this.focusIndex == this.itemCount2) {
            this.focusIndex = 0;
        }

    }

    private void mInitMenuState(int menuID) {
        GameMain.clearKeys();
        consecutiveChecks = 0;
        int rh = textRenderers[3].getFontHeight();
        // The ID comes from the menuID row and the item count from the stack top. These agree
        // because mSetSubMenuText stores menuID at the top first.
        this.cardCount = spriteTable[menuID][0];
        // A menu table row holds six header values and then one child menu index per entry. A row
        // of length 9 therefore gives 3 items.
        this.itemCount2 = spriteTable[this.actionQueue[this.stackTop]].length - 6;
        this.mPopMenu();
        // The row height is twice the font line height. For example, 12 gives 24.
        this.menuAnimStart = rh << 1;
        // The first selectable entry being an input entry (type 9) moves the cursor to 1 once the
        // input text is longer than two characters, and to -1 otherwise.
        if (this.itemCount2 > 0 && this.focusIndex < this.itemCount2 && spriteTable[spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex]][3] == 9) {
            if (this.textBuffer.length() > 2) {
                setMenuSelection(1, spriteTable[this.actionQueue[this.stackTop]][5]);
            } else {
                setMenuSelection(-1, spriteTable[this.actionQueue[this.stackTop]][5]);
            }
        } else {
            setMenuSelection(spriteTable[this.actionQueue[this.stackTop]][4], spriteTable[this.actionQueue[this.stackTop]][5]);
        }

        if (this.cardCount == 4) {
            this.initSelection();
        } else if (this.cardCount == 38) {
            // Menu 38 has one item per set bit in music type [0], not one per table entry.
            this.itemCount2 = this.countSetBits(this.counters4[0]);
            this.focusIndex = 0;
        }

        if (menuID == 0) {
            this.currentBet = 0;
        }

        if (this.cardCount == 1) {
            int idx = 0;
            if (this.labels2[idx].length() > 0 || this.hasSaveData()) {
                // Element 8 is the third child of the current row. This changes the shared menu
                // table, so the choice between 150 and 88 lasts until the next time this menu
                // opens.
                spriteTable[this.actionQueue[this.stackTop]][8] = 150;
                return;
            }

            spriteTable[this.actionQueue[this.stackTop]][8] = 88;
        }

    }

    private void mSetSubMenuText(int menuID) {
        // The stack slot must be written before mInitMenuState, which reads the row at the top of
        // the stack to count items and place the cursor.
        this.actionQueue[this.stackTop] = menuID;
        this.menuHistory[this.stackTop] = 0;
        this.mInitMenuState(menuID);
    }
}

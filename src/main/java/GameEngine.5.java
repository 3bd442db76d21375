public final class GameEngine extends GameMain {
    public static boolean g_bGeneralSFx;
    public static boolean g_bFastMode;
    private static boolean g_bOptionFlag;
    static Animation[] g_animPack7;
    static Animation[] g_animPack9;
    private static Animation[] g_animSlots;
    private static Animation[] g_animPack8;
    static Animation[] g_animPack2;
    static Animation[] g_animStageSprites;
    static Animation[] g_animStageOverlays;
    static Animation[] g_animStageEffects;
    public static boolean g_bGlobalFlag;
    private int m_nMusicOffset;
    private int m_nMenuScroll;
    private boolean m_bExit;
    private StringBuffer m_sbInputText;
    public int[] g_aMusicType;
    public int m_nRetryCount;
    public int m_nCurMenuID;
    private int m_nMusicID;
    private byte g_nSlotOrChapter;
    public static GameEngine2 g_game;
    private int g_nScore;
    public int m_nCurrentBet;
    public Actor m_actorPrimary;
    private Actor m_actorSecondary;
    private byte[] m_tempGroup;
    private int m_nCounterForFake;
    private String m_sTempMsg;
    public boolean g_bMenuDirty;
    private boolean m_bHiddenTrick;
    private int m_nGameMode;
    private boolean m_bOptionFlag;
    public boolean g_bActive;
    private int m_nScrollTimer;
    private int m_nScrollHeight;
    private int m_nScrollStep;
    private boolean m_bScrollDone;
    public byte g_nVIndex = -1;
    private Animation m_animTitle = null;
    private Animation[] m_animPortraits;
    private AnimPlayer m_animPlayer = null;
    private AnimPlayer m_animPlayerMenu;
    private int m_nStat3;
    private int m_nStat4;
    public static int[] g_aSpriteIndexTable;
    private byte[] g_saveFileBuffer;
    public static boolean g_bDebugMode;
    private static boolean g_bCompanionDestroyed;
    private static boolean g_bDoubleScreenMode;
    private static int g_nMenuTimer;
    private static boolean[] g_aMainMenuEnabled;
    private int[] m_aMenuCursor;
    private int[] m_aMenuStack;
    private int m_nMenuDepth;
    private int m_nMenuSel;
    private int m_nMenuItemCount;
    private int m_nMenuRowHeight;
    private static int g_nUnlockFlags;
    private static int g_nSpecialCount;
    private static int g_nFirstSpecialIndex;
    private int m_nSpecialIndex;
    private String[] m_aNameSlots;
    int[][] g_aCommandGroup;
    int m_nCommandCount;
    private static int g_nMenuCounter;
    private int g_nMainMenuY;
    private int g_nMainMenuGirlChangeY;
    private int m_nScrollY = 0;
    boolean m_bStateFlag = false;
    private AnimPlayer[] m_animPlayers;
    static int g_nGirlChangeCountDown;
    private static String g_sSubMenuText;
    private static int g_nSubMenuRow = 3;
    private int[] m_aTempValues;
    public static int g_nJackpot = 0;
    public static boolean g_bHoldFlag = false;
    public static int g_nButtonClicked;
    public static int g_nCurMenuSelTextRow;
    private static boolean g_bRetainStage = false;
    private static boolean g_bRetainActors = false;
    private static byte[] g_aColorBuffer;
    static final short[] g_aColorNum;
    private static boolean g_bReturnToMain;
    private static Animation[] g_animPackMisc;

    /**
     * With bImage false, only sprite references are dropped. With bImage true, images, the menu
     * player and sound players are also released, and g_game is cleared unless the stage or the
     * actors are retained. g_game may therefore be null after this call.
     */
    private void mUnloadRes(boolean bImage) {
        this.m_animPlayers = null;
        int i;
        for (i = 0; i < 12; ++i) {
            g_animSlots[i] = null;
        }
        mResetSpriteFrame(g_animPack2[3], 5);
        mResetSpriteFrame(g_animPack2[0], 11);
        mResetSpriteFrame(g_animPackMisc[18], 2);
        mResetSpriteFrame(g_animPack8[7], 3);
        mResetSpriteFrame(g_animPack7[2], 0);
        mResetSpriteFrame(g_animPackMisc[17], 0);
        if (bImage) {
            g_animPack9[8] = null;
            g_animPack9[0] = null;
            g_animPack9[1] = null;
            g_animPack9[2] = null;
            g_animPack9[3] = null;
            g_animPack9[4] = null;
            g_animPack9[6] = null;
            g_animPack9[7] = null;
            g_animPack9[9] = null;
            g_animPack8[6] = null;
            g_animPack9[5] = null;
            g_animPack9[11] = null;
            g_animPack8[5] = null;
            this.m_animPlayerMenu = null;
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

        if (g_game != null) {
            if (bImage) {
                if (!g_bRetainStage && !g_bRetainActors) {
                    g_game.background = null;

                    for(i = 0; i < g_game.actors.length; ++i) {
                        g_game.actors[i] = null;
                    }

                    this.m_actorPrimary = null;
                    this.m_actorSecondary = null;
                }

                for(i = 0; i < 29; ++i) {
                    g_animStageSprites[i] = null;
                }
            } else if (!g_bRetainStage && !g_bRetainActors) {
                for(i = 0; i < g_game.actors.length; ++i) {
                    if (g_game.actors[i] != null) {
                        g_game.actors[i].sprite = null;
                    }
                }

                for(i = 0; i < 29; ++i) {
                    g_animStageSprites[i] = null;
                }
            }

            for(i = 0; i < 29; ++i) {
                g_animStageOverlays[i] = null;
            }

            for(i = 0; i < 7; ++i) {
                g_animStageEffects[i] = null;
            }

            // Stage and actors survive when either retain flag is set. Only a full image unload
            // with neither flag set drops the shared cache and the game instance.
            if (bImage && !g_bRetainStage && !g_bRetainActors) {
                GameEngine2.sharedCache = null;
                g_game = null;
            }
        }

        if (bImage) {
            // The music player index moves with m_nMusicOffset, so the offset must still match the
            // player that was loaded when this runs.
            SoundPlayer.releasePlayer(4 + this.m_nMusicOffset);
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

        GameMain.collectGarbage();
    }

    /**
     * Uses the retry count when music type [4] is 2. Otherwise it needs g_game to be non-null.
     */
    private int getSomethingLevel() {
        return this.g_aMusicType[4] != 2 ? g_game.getCurrentLevel() : this.m_nRetryCount;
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

        for(int k = 0; k < anim.getAnimFrameCount(i); ++k) {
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

        for(int k = 0; k < anim.getAnimFrameCount(i); ++k) {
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
                    if (this.m_nGameMode >= 2 && this.m_nGameMode != 5 && this.m_nGameMode != 6) {
                        this.mUnloadRes(true);
                    }

                    if (this.m_nGameMode >= 5) {
                        mReleaseGameRes();
                    }

                    GameMain.loadTextPack(g_sSubMenuText, 2);
                    break;
                case 1:
                    GameMain.openPack("/13");
                    this.m_animTitle = new Animation();
                    this.m_animTitle.load(GameMain.readPackEntry(8), 0);
                    this.m_animTitle.buildModuleImages(0, 0, -1, -1);
                    this.m_animTitle.releaseData();
                    this.m_animTitle.setCurrentPalette(0);
                    GameMain.closePack();
                    // Each portrait has five palettes, read from consecutive pack entries: 9–13,
                    // 14–18, 19–23 and 24–28.
                    this.m_animPortraits = new Animation[4];
                    GameMain.openPack("/10");
                    this.m_animPortraits[0] = new Animation();
                    this.m_animPortraits[0].load(GameMain.readPackEntry(5), 0);

                    int i;
                    byte[] bbuf;
                    for(i = 0; i < 5; ++i) {
                        bbuf = GameMain.readPackEntry(i + 9);
                        this.m_animPortraits[0].loadPalette(i, bbuf);
                    }

                    this.m_animPortraits[1] = new Animation();
                    this.m_animPortraits[1].load(GameMain.readPackEntry(6), 0);

                    for(i = 0; i < 5; ++i) {
                        bbuf = GameMain.readPackEntry(i + 14);
                        this.m_animPortraits[1].loadPalette(i, bbuf);
                    }

                    this.m_animPortraits[2] = new Animation();
                    this.m_animPortraits[2].load(GameMain.readPackEntry(7), 0);
                    if (this.m_animPortraits[2] != null) {
                        for(i = 0; i < 5; ++i) {
                            bbuf = GameMain.readPackEntry(i + 19);
                            this.m_animPortraits[2].loadPalette(i, bbuf);
                        }
                    }

                    this.m_animPortraits[3] = new Animation();
                    this.m_animPortraits[3].load(GameMain.readPackEntry(8), 0);
                    if (this.m_animPortraits[3] != null) {
                        for(i = 0; i < 5; ++i) {
                            bbuf = GameMain.readPackEntry(i + 24);
                            this.m_animPortraits[3].loadPalette(i, bbuf);
                        }
                    }

                    GameMain.closePack();
                    this.m_animPlayer = new AnimPlayer();
                    break;
                case 2:
                    // Pack "/2" stays open through steps 3 and 4. Step 4 still reads object 5 from
                    // it and is the one that closes it, so these steps must run in order with no
                    // other pack opened between them.
                    GameMain.openPack("/2");
                    if (g_animPack2[3] == null) {
                        g_animPack2[3] = new Animation();
                    }

                    g_animPack2[3].load(GameMain.readPackEntry(3), 0);
                    // Slot 4 and slot 0 hold the same object, so the load into slot 0 on the next
                    // line also fills slot 4.
                    g_animPack2[4] = g_animPack2[0];
                    g_animPack2[0].load(GameMain.readPackEntry(0), 0);
                    g_animPack2[2].load(GameMain.readPackEntry(2), 0);
                    break;
                case 3:
                    g_animPack2[2].releaseData();
                    break;
                case 4:
                    byte[] charMap = (byte[])GameMain.readPackObject(5);
                    g_animPack2[3].setCharMap(charMap);
                    // The integer division truncates. For example, a spacing of 20 becomes 3.
                    g_animPack2[3].setLineSpacing(g_animPack2[3].getLineSpacing() / 6);
                    GameMain.closePack();
                    break;
                case 5:
                    GameMain.openPack("/8");
                    g_animPack8[1] = new Animation();
                    g_animPack8[1].load(GameMain.readPackEntry(1), 0);
                    g_animPack8[2] = new Animation();
                    g_animPack8[2].load(GameMain.readPackEntry(2), 0);
                    g_animPack8[3] = new Animation();
                    g_animPack8[3].load(GameMain.readPackEntry(3), 0);
                    g_animPack8[4] = new Animation();
                    g_animPack8[4].load(GameMain.readPackEntry(4), 0);
                    g_animPack8[6] = new Animation();
                    g_animPack8[6].load(GameMain.readPackEntry(6), 0);
                    g_animPack8[7] = new Animation();
                    g_animPack8[7].load(GameMain.readPackEntry(7), 0);
                    g_animPack8[5] = new Animation();
                    g_animPack8[5].load(GameMain.readPackEntry(5), 0);
                    GameMain.closePack();
                    // If frame 0 has no module 8, the count stays 0 and the first index stays -1.
                    g_nSpecialCount = 0;
                    g_nFirstSpecialIndex = -1;
                    this.m_nSpecialIndex = 0;

                    // count the modules of type 8 and remember the first one
                    for(int k = 0; k < g_animPack8[2].getFrameModuleCount(0); ++k) {
                        if (g_animPack8[2].getFrameModule(0, k) == 8) {
                            ++g_nSpecialCount;
                            if (g_nFirstSpecialIndex == -1) {
                                g_nFirstSpecialIndex = k;
                            }
                        }
                    }
                    break;
                case 6:
                    GameMain.openPack("/7");
                    g_animPack7[1] = new Animation();
                    g_animPack7[1].load(GameMain.readPackEntry(1), 0);
                    // g_animPack7[2] is not created here. It must already exist, since mLoadRes2
                    // step 0 creates it.
                    g_animPack7[2].load(GameMain.readPackEntry(2), 0);
                    g_animPack7[2].buildModuleImages(0, 1, -1, -1);
                    g_animPack7[2].releaseData();
                    g_animPack7[3] = new Animation();
                    g_animPack7[3].load(GameMain.readPackEntry(3), 0);
                    g_animPack7[3].buildModuleImages(0, 0, -1, -1);
                    g_animPack7[3].releaseData();
                    GameMain.openPack("/9");
                    g_animPack9[4] = new Animation();
                    g_animPack9[4].load(GameMain.readPackEntry(4), 0);
                    g_animPack9[4].buildModuleImages(0, 0, -1, -1);
                    g_animPack9[4].releaseData();
                    g_animPack9[7] = new Animation();
                    g_animPack9[7].load(GameMain.readPackEntry(7), 0);
                    g_animPack9[7].buildModuleImages(0, 0, -1, -1);
                    g_animPack9[7].releaseData();
                    GameMain.closePack();
                    break;
                case 8:
                    // Images are built before releaseData, because building needs the loaded data.
                    // Slots 6 and 5 also get palette 0 selected.
                    g_animPack8[1].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[1].releaseData();
                    g_animPack8[6].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[6].setCurrentPalette(0);
                    g_animPack8[6].releaseData();
                    g_animPack8[7].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[7].releaseData();
                    g_animPack8[5].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[5].setCurrentPalette(0);
                    g_animPack8[5].releaseData();
                    g_animPack8[2].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[2].releaseData();
                    g_animPack8[3].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[3].releaseData();
                    g_animPack8[4].buildModuleImages(0, 0, -1, -1);
                    g_animPack8[4].releaseData();
                    break;
                case 10:
                    this.mInitMainMenu();
                    this.mOpenMenu(0);
                    if (this.m_nGameMode == 5) {
                        if (g_bReturnToMain) {
                            this.setMode(0);
                        } else {
                            this.setMode(91);
                        }
                    } else if (this.m_nGameMode == 6) {
                        if (g_bReturnToMain) {
                            this.setMode(0);
                        } else {
                            this.setMode(101);
                        }
                    } else if (this.m_nGameMode >= 2 && this.m_nGameMode != 4) {
                        if (this.g_aMusicType[4] == 1) {
                            // The unlock needs a score of exactly 20000000, type [5] equal to 0,
                            // and type [6] on the last stage.
                            if (this.g_nScore == 20000000 && this.g_aMusicType[5] == 0 && this.g_aMusicType[6] == g_aStageTable.length - 1) {
                                // The bit index is g_aStageFlags.length - 1, because + binds
                                // tighter than <<. For example, a length of 8 sets bit 7 (0x80) in
                                // g_nUnlockFlags.
                                g_nUnlockFlags |= 1 << 0 + g_aStageFlags.length - 1;
                                this.mOpenMenu(84);
                            } else {
                                if (this.g_aMusicType[5] == 1) {
                                    this.mSetSubMenuBarCursor2();
                                    this.g_saveFileBuffer[129] = 0;
                                    this.saveSystemStatusData(true);
                                }

                                this.setMode(26);
                            }
                        } else if (this.g_aMusicType[4] == 0) {
                            this.setMode(this.m_nMusicID);
                        } else if (this.g_aMusicType[4] == 2) {
                            this.setMode(2);
                        } else if (this.g_nScore == 0) {
                            this.setMode(2);
                        } else if (this.m_nRetryCount < 4) {
                            ++this.m_nRetryCount;
                            this.mOpenMenu(26);
                        } else {
                            this.g_saveFileBuffer[129] = 0;
                            this.saveSystemStatusData(false);
                            this.mOpenMenu(84);
                        }
                    } else {
                        if (this.m_nGameMode == 4 && this.g_aMusicType[5] == 1 && this.g_aMusicType[4] == 1) {
                            this.mSetSubMenuBarCursor2();
                            this.g_saveFileBuffer[129] = 0;
                            this.saveSystemStatusData(true);
                        }

                        this.m_nCurrentBet = 0;
                    }

                    // This runs on every path through the branch above, after any mode that branch
                    // set or menu it opened.
                    this.setMode(0);
                    mStartBlinkTimer();
                    this.g_bActive = false;
                    g_bDoubleScreenMode = true;
                    this.g_bMenuDirty = true;
                    this.m_aTempValues = new int[32];
                    this.mInitPaletteTable();
                    break;
                default:
                    break;
            }

            GameMain.collectGarbage();
            Thread.sleep(20L);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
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
     * m_animPortraits must already be allocated by mInitRes2 step 1, or the loop below throws
     * NullPointerException.
     */
    private void mUnloadRes2() {
        g_animPack8[2] = null;
        g_animPack8[3] = null;
        g_animPack8[4] = null;
        this.m_animPlayer = null;
        this.m_animTitle = null;

        for(int i = 0; i < 4; ++i) {
            this.m_animPortraits[i] = null;
        }

        g_animPack8[1] = null;
        g_animPack8[6] = null;
        mResetSpriteFrame(g_animPack7[2], 0);
        mResetSpriteFrame(g_animPack2[0], 4);
        g_animPack7[3] = null;
        g_animPack9[7] = null;
        GameMain.collectGarbage();
    }

    private void mLoadRes2(int level) {
        switch(level) {
            case 0:
                GameMain.openPack("/7");
                g_animPack7[4] = new Animation();
                g_animPack7[4].load(GameMain.readPackEntry(4), 0);
                GameMain.closePack();
                // These two objects are only created here. g_animPack7[2] is loaded later, in
                // mInitRes2 step 6.
                g_animPack7[2] = new Animation();
                g_animPackMisc[17] = new Animation();
                GameMain.openPack("/12");
                g_animPackMisc[8] = new Animation();
                g_animPackMisc[8].load(GameMain.readPackEntry(2), 0);
                GameMain.closePack();
                GameMain.openPack("/8");
                g_animPack8[0] = new Animation();
                g_animPack8[0].load(GameMain.readPackEntry(0), 0);
                GameMain.closePack();
                break;
            case 1:
                g_animPack7[4].buildModuleImages(0, 0, -1, -1);
                g_animPack7[4].releaseData();
                g_animPack8[0].buildModuleImages(0, 0, -1, -1);
                g_animPack8[0].releaseData();
                break;
            case 2:
                GameMain.openPack("/2");
                g_animPack2[0] = new Animation();
                g_animPack2[0].load(GameMain.readPackEntry(0), 0);
                g_animPack2[2] = new Animation();
                g_animPack2[2].load(GameMain.readPackEntry(2), 0);
                // Both fonts share one character map. Slot 0 uses a fixed spacing of -3, while
                // slot 2's own spacing is divided by 6.
                byte[] charMap = (byte[])GameMain.readPackObject(5);
                g_animPack2[0].setCharMap(charMap);
                g_animPack2[0].setLineSpacing(-3);
                g_animPack2[2].setCharMap(charMap);
                g_animPack2[2].setLineSpacing(g_animPack2[2].getLineSpacing() / 6);
                GameMain.closePack();
                break;
            case 3:
                // Palettes 0 and 1 are built for both fonts, and the data is kept.
                g_animPack2[0].buildModuleImages(0, 1, -1, -1);
                g_animPack2[0].buildModuleImages(1, 1, -1, -1);
                g_animPack2[2].buildModuleImages(0, 0, -1, -1);
                g_animPack2[2].buildModuleImages(1, 0, -1, -1);
                break;
            case 4:
                GameMain.openPack("/13");
                g_animPackMisc[18] = new Animation();
                g_animPackMisc[18].load(GameMain.readPackEntry(11), 0);
                GameMain.closePack();
                break;
            case 5:
                // Only palette 1 is built before the data is released, so no other palette can be
                // built later.
                g_animPackMisc[18].buildModuleImages(1, 0, -1, -1);
                g_animPackMisc[18].releaseData();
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
                this.m_aNameSlots = new String[1];

                int i;
                for(i = 0; i < 1; ++i) {
                    this.m_aNameSlots[0] = "";
                }

                this.g_aCommandGroup = new int[1][];

                for(i = 0; i < 1; ++i) {
                    this.g_aCommandGroup[0] = new int[28];
                }

                this.m_nCommandCount = 0;
                // The buffer has 8 bytes more than the colour table.
                g_aColorBuffer = new byte[8 + g_aColorNum.length];
                break;
        }

    }

    private void mInitMainMenu() {
        // Allocation happens only on the first call, when the stack is null. Later calls keep the
        // existing stack and cursors.
        if (this.m_aMenuStack == null) {
            this.m_aMenuCursor = new int[10];
            this.m_aMenuStack = new int[10];
            this.m_nMenuDepth = 0;
            g_aMainMenuEnabled = new boolean[6];

            for(int index = 0; index < 6; ++index) {
                g_aMainMenuEnabled[index] = true;
            }

            this.mInitMenuState(0);
        }
    }

    private void mOpenMenu(int menuID) {
        // Setting the depth to 0 replaces the root of the stack, dropping every open submenu.
        this.m_nMenuDepth = 0;
        this.mSetSubMenuText(menuID);
    }

    private void mPushMenu(int menuID) {
        // This test reads the menu being left, because the depth has not been incremented yet.
        // State 16 with menu 72 also reloads the text pack.
        if (g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][0] == 2 || GameMain.g_nGameState == 16 && menuID == 72) {
            GameMain.loadTextPack(g_sSubMenuText, 2);
        }

        // The depth is incremented even when the limit is exceeded and the menu text is not set.
        ++this.m_nMenuDepth;
        if (this.m_nMenuDepth > 10) {
            System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
        } else {
            this.mSetSubMenuText(menuID);
        }

        // The per-menu setup below runs only for menus without entries. Menus with entries only
        // check menu 24.
        if (this.m_nMenuItemCount == 0) {
            if (this.m_nMenuScroll != -15) {
                this.m_nMenuScroll = 0;
            }

            switch(this.m_nCurMenuID) {
                case -1:
                case 0:
                case 18:
                case 19:
                case 25:
                case 47:
                case 94:
                case 95:
                case 96:
                    this.m_bHiddenTrick = true;
                    this.m_bExit = false;
                    return;
                case 2:
                    GameMain.loadTextPack(g_sSubMenuText, 4);
                    this.m_sTempMsg = "";

                    // Text entries 2 to 13 are joined with blank lines and then wrapped at width
                    // 220.
                    for(int i5 = 0; i5 < 12; ++i5) {
                        this.m_sTempMsg = this.m_sTempMsg + GameMain.getText(i5 + 2) + "\n\n";
                    }

                    g_animPack2[0].wrapText(this.m_sTempMsg, 220);
                    setPhases(g_nSubMenuRow, 1, g_nSubMenuRow);
                    this.m_nMenuScroll = 0;
                    mSetSubMenuBarCursor(g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][4], g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
                    this.g_bMenuDirty = true;
                    return;
                case 3:
                    this.m_sTempMsg = "";

                    for(int i5 = 0; i5 < 2; ++i5) {
                        this.m_sTempMsg = this.m_sTempMsg + this.mGetSysText(i5 + 216) + "\n\n";
                    }

                    g_animPack2[0].wrapText(this.m_sTempMsg, 220);
                    // start the scrolling text below the visible area
                    this.m_nScrollY = -(Animation.wrapInfo[0] * (g_animPack2[0].getLineHeight() + g_animPack2[0].getLineSpacing()));
                    // Subtracting -100 adds 100. For example, 20 lines of height 10 with spacing 2
                    // give -240 + 100 = -140.
                    this.m_nScrollY -= -100;
                    this.m_bScrollDone = false;
                    this.m_nScrollStep = 0;
                    this.m_nScrollHeight = 240;
                    this.m_nScrollTimer = 0;
                    this.g_bMenuDirty = true;
                    mSetSubMenuBarCursor(g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][4], g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
                    return;
                case 17:
                    g_nMenuCounter = 0;
                    return;
                case 23:
                    mSetSubMenuBarCursor(this.g_nMainMenuY, this.g_nMainMenuGirlChangeY);
                    g_bDebugMode = g_bCompanionDestroyed;
                    this.g_bActive = false;
                    this.g_bMenuDirty = true;
                    SoundPlayer.setDelay(20);
                    return;
                case 26:
                    this.m_sTempMsg = "";

                    for(int i5 = 0; i5 < 10; ++i5) {
                        // "\\0" puts a backslash followed by the digit 0 into the text, not a NUL
                        // character.
                        this.m_sTempMsg = this.m_sTempMsg + GameMain.getText(i5 + 188) + "\\0\n\n\n\n\n";
                    }

                    g_animPack2[0].wrapText(this.m_sTempMsg, 220);
                    setPhases(3, 187, 3);
                    mSetSubMenuBarCursor(g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][4], g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
                    this.g_bMenuDirty = true;
                    return;
                case 27:
                    mSetSubMenuBarCursor(g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][4], g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
                    this.g_bMenuDirty = true;
                    return;
                case 35:
                    this.m_nStat3 = this.getStatValue(3);
                    // Math.abs(Integer.MIN_VALUE) is still negative, so the clamp below is still
                    // needed after abs.
                    this.m_nStat4 = Math.abs(this.getStatValue(4));
                    if (this.m_nStat3 < 0) {
                        this.m_nStat3 = 0;
                    }

                    if (this.m_nStat4 < 0) {
                        this.m_nStat4 = 0;
                    }
                    break;
                case 101:
                case 103:
                    return;
                case 102:
                    mSaveSystemCurrentStatusData(1);
                    return;
                default:
                    break;
            }

            return;
        }

        if (this.g_bActive && this.m_nCurMenuID == 24) {
            GameMain.loadTextPack(g_sSubMenuText, 2);
        }

    }

    /**
     * This resets the selection to the first selectable entry. A scroll value of -15 is kept as it
     * is; any other value is cleared.
     */
    private void mPopMenu() {
        this.m_nMenuSel = 0;
        if (this.m_nMenuScroll != -15) {
            this.m_nMenuScroll = 0;
        }

        // skip the entries that cannot be selected
        while(this.m_nMenuItemCount > this.m_nMenuSel && (g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][1] == -1 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 4 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 10 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 5 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 6 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 3 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 15 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 14 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 13 || g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 1)) {
            ++this.m_nMenuSel;
        }

        if (this.m_nMenuSel == this.m_nMenuItemCount) {
            this.m_nMenuSel = 0;
        }

    }

    private void mInitMenuState(int menuID) {
        GameMain.clearKeys();
        g_nMenuTimer = 0;
        int rh = g_animPack2[3].getLineHeight();
        // The ID comes from the menuID row and the item count from the stack top. These agree
        // because mSetSubMenuText stores menuID at the top first.
        this.m_nCurMenuID = g_aMenuTable[menuID][0];
        // A menu table row holds six header values and then one child menu index per entry. A row
        // of length 9 therefore gives 3 items.
        this.m_nMenuItemCount = g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]].length - 6;
        this.mPopMenu();
        // The row height is twice the font line height. For example, 12 gives 24.
        this.m_nMenuRowHeight = rh << 1;
        // The first selectable entry being an input entry (type 9) moves the cursor to 1 once the
        // input text is longer than two characters, and to -1 otherwise.
        if (this.m_nMenuItemCount > 0 && this.m_nMenuSel < this.m_nMenuItemCount && g_aMenuTable[g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][6 + this.m_nMenuSel]][3] == 9) {
            if (this.m_sbInputText.length() > 2) {
                mSetSubMenuBarCursor(1, g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
            } else {
                mSetSubMenuBarCursor(-1, g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
            }
        } else {
            mSetSubMenuBarCursor(g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][4], g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][5]);
        }

        if (this.m_nCurMenuID == 4) {
            this.mInitSelection();
        } else if (this.m_nCurMenuID == 38) {
            // Menu 38 has one item per set bit in music type [0], not one per table entry.
            this.m_nMenuItemCount = this.mCountBits(this.g_aMusicType[0]);
            this.m_nMenuSel = 0;
        }

        if (menuID == 0) {
            this.m_nCurrentBet = 0;
        }

        if (this.m_nCurMenuID == 1) {
            int idx = 0;
            if (this.m_aNameSlots[idx].length() > 0 || this.hasSaveData()) {
                // Element 8 is the third child of the current row. This changes the shared menu
                // table, so the choice between 150 and 88 lasts until the next time this menu
                // opens.
                g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][8] = 150;
                return;
            }

            g_aMenuTable[this.m_aMenuStack[this.m_nMenuDepth]][8] = 88;
        }

    }

    private void mSetSubMenuText(int menuID) {
        // The stack slot must be written before mInitMenuState, which reads the row at the top of
        // the stack to count items and place the cursor.
        this.m_aMenuStack[this.m_nMenuDepth] = menuID;
        this.m_aMenuCursor[this.m_nMenuDepth] = 0;
        this.mInitMenuState(menuID);
    }
}

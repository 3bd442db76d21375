import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameMain {

    public static boolean staticFlag;
    public static boolean extraFlag;
    private static boolean localFlag;
    private static GloftMHM2 midlet;
    static Animation[] sprites;
    private static Animation[] panelSprites;
    static Animation[] fonts;
    static Animation[] effectSprites;
    private int menuRef;
    private boolean levelSelected;
    private int[] stateTable;
    private StringBuffer textBuffer;
    public int[] menuParams;
    public int screenId;
    private byte playMode;
    public boolean resumeRequested;
    public boolean interrupted;
    private int tickCount;
    private byte cursorX = 0;
    private byte cursorY = 0;
    private byte selectedRow = -1;
    private byte selectedColumn = -1;
    private Animation backgroundSprite = null;
    public static boolean globalBusy;
    private static int level;
    static int loadStep;
    private static String resourcePath;
    private static boolean introActive = true;
    private static int levelFlags;
    private static boolean levelStarted;
    private static int stageIndex;
    private static int[] moveRefs = new int[5];
    private static boolean isBusy;
    private static int fadeColor;
    private static int redrawFlags;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int totalScore;
    private static int levelScore;
    private static byte[][][] levelLayers;
    private static short[] levelShorts;
    private static short[] levelOffsets;
    private static int[][] levelGrid;
    private static short[] levelIndices;
    private static int[][] levelLinks;
    private static int finalFrame;
    private static int countUpTime;
    private static boolean countUpDone;
    private static boolean needsInit = true;
    private static int bitMask;
    private static int fadeStep;
    private static int[] entryFlags;
    private static byte[] offsetSizes;
    static final short[] sizeTable;
    private static long idleTimer;
    private static Image lockImage;
    private static UiScreen advertSystem;
    private static Animation[] scoreSprites;
    private static int scoreState;
    private static long levelDelay;
    private static Graphics savedGraphics;
    private static int levelTimer;

    private void initLevel() {
        isBusy = false;
        fonts[0].setMode(5);

        for (int i1 = 0; i1 < entryFlags.length; ++i1) {
            boolean needsUpdate = false;

            if (i1 == entryFlags.length - 1) {
                needsUpdate = (this.getLastEntryStatus(0, 0) == 0);
            } else {
                // Entry 0 always has the mask bit cleared; any other entry except the last gets it
                // only when its status is 0.
                needsUpdate = !((this.getEntryStatus(i1, 0) != 0) || (i1 == 0));
            }

            if (needsUpdate) {
                // Set the mask bit on this entry
                entryFlags[i1] |= bitMask;
            } else {
                // Clear the mask bit on this entry
                entryFlags[i1] &= ~bitMask;
            }

        }

        setEntryFlags(1, entryFlags, 5, false);

        setSoftKeys(4, -1);
        this.setPhase(44);

        // Bit 0x2000 means the level is already loaded and only the screen is rebuilt
        if ((levelFlags & 0x2000) == 0) {
            setSoftKeys(-1, 2);
            this.setPhase(43);

            levelFlags = 0;
            scoreState = 0;
            levelTimer = 0;
            levelStarted = true;

            totalScore = 0;
            levelScore = 0;

            for (int i1 = 0; i1 < moveRefs.length; ++i1) {
                moveRefs[i1] = -1;
            }

            GameMain.openPack("/5");

            // stageIndex must be a valid index into sizeTable. The pack is closed before the bytes
            // are parsed.
            byte[] levelBytes = GameMain.readPackEntry((int) sizeTable[stageIndex]);
            GameMain.closePack();
            // Old level arrays are dropped before freeMemory so they can be reclaimed before
            // loadLevelData allocates the new ones.
            GameEngine.levelLayers = null;
            GameEngine.levelShorts = null;
            GameEngine.levelIndices = null;
            GameEngine.levelOffsets = null;
            GameEngine.levelGrid = null;
            GameEngine.levelLinks = null;

            GameMain.freeMemory();
            loadLevelData(levelBytes);
            this.prepareLevel(0, true);
            // This is a 2-second delay in milliseconds.
            levelDelay = 2 * 1000;
        }

        // Bit 0x2000 is cleared on both paths, so the next call reloads the level unless the bit
        // is set again.
        levelFlags &= ~0x2000;
        fadeColor = 0x4458fefd;
        // Only the 24-bit RGB part is kept, giving 0x58FEFD.
        fadeColor &= 0xffffff;
        redrawFlags |= 0x300;
        redrawFlags |= 0x100;
        redrawFlags |= 0x200;
        redrawFlags &= ~0x2000;
        needsInit = false;
    }

    private void drawScoreScreen() {

        if ((redrawFlags & 0x300) != 0) {

            // Draw into the offscreen buffer
            if (GameMain.graphics != offscreenGraphics) {
                savedGraphics = GameMain.graphics;
                GameMain.graphics = offscreenGraphics;
            }

            GameMain.graphics.setClip(0, 0, 240, 320);

            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            panelSprites[7].setPalette(1);
            panelSprites[7].paintFrame(GameMain.graphics, 0, 120, 128, 0);
            panelSprites[5].setPalette(1);
            panelSprites[5].paintFrame(GameMain.graphics, 0, 120, 128, 0);
            panelSprites[5].setPalette(0);

            int i1;

            fonts[0].setPalette(0);
            fonts[3].setPalette(3);
            String s = GameMain.getString(288);
            fonts[3].drawString(GameMain.graphics, s, 120, 17, 17);

            // String ids for stage names start at 364, so stage 2 uses 366.
            int menuScoreId = 364 + stageIndex;
            s = GameMain.getString(menuScoreId);
            fonts[0].drawString(GameMain.graphics, s, 120, 55, 3);

            fonts[0].setPalette(0);
            s = GameMain.getString(289);
            fonts[0].drawString(GameMain.graphics, s, 30, 80, 20);

            fonts[0].setPalette(0);
            s = GameMain.getString(290);
            fonts[0].drawString(GameMain.graphics, s, 30, 105, 20);

            s = new StringBuffer().append("").append(levelScore).toString();
            fonts[0].drawString(GameMain.graphics, s, 210, 105, 24);

            fonts[3].setPalette(3);

            s = GameMain.getString(284);
            fonts[3].drawString(GameMain.graphics, s, 30, 145, 20);

            // Trophy
            scoreSprites[8].paintFrame(GameMain.graphics, 1, 30, 296, 0);

            if (!countUpDone) {
                // Roll the score for the first second, then show the final value
                if (countUpTime <= 1000 && !countUpDone) {
                    i1 = countUpTime;
                    i1 = i1 % 10;
                    scoreSprites[6].paintFrame(GameMain.graphics, countUpTime % 13, 180, 140, 24);
                } else {
                    i1 = totalScore;
                    countUpDone = true;
                    scoreSprites[6].paintFrame(GameMain.graphics, finalFrame, 180, 140, 24);
                }

                s = new StringBuffer().append("").append(i1).toString();
                fonts[0].drawString(GameMain.graphics, s, 210, 80, 24);

                countUpTime += GameMain.frameDelta;
            }

            // The real screen graphics must be restored before the copy below, or the buffer would
            // be drawn onto itself.
            if (GameMain.graphics == offscreenGraphics) {
                GameMain.graphics = savedGraphics;
            }

            GameMain.graphics.drawImage(offscreenImage, 0, 0, 0);

            if (countUpDone) {
                // The 0x300 bits stay set through the whole count-up, so the panel is rebuilt
                // every frame until the final value has been drawn.
                redrawFlags &= ~0x300;
            }
        }

        // Only bit 0x10 is cleared here, so while bit 0x1 stays set the buffer is copied to the
        // screen on every call.
        if ((redrawFlags & 0x11) != 0) {
            GameMain.graphics.drawImage(offscreenImage, 0, 0, 0);

            redrawFlags &= ~0x10;
            redrawFlags |= 0x2;
        }

        // Once counting ends, fadeStep rises each call and requests bit 0x4. When it would pass 6
        // it is held at 6 and scoreState returns to 0.
        if (countUpDone) {
            if (++fadeStep > 6) {
                fadeStep = 6;
                scoreState = 0;
            } else {
                redrawFlags |= 0x4;
            }
        }

        fadeColor = 0x5a000000;
        // The masked value is 0, so the fade colour is black.
        fadeColor &= 0xffffff;
        drawLevelItems(180, 80, 140, 76);
        repaintScreen();

    }

    private static int computeOffset(int i1, int j1) {
        int k1 = j1;

        if (i1 != 3) {
            // The offset is j1 plus the first i1 sizes. With sizes {2, 4} and i1 = 2, j1 = 10
            // gives 16. Index 3 uses a fixed 8 instead.
            for (int l1 = 0; l1 < i1; ++l1) {
                k1 += GameEngine.offsetSizes[l1];
            }
        } else {
            k1 += 8;
        }

        return k1;
    }

    private String getText2(int i1) {
        return GameMain.getString(i1);
    }

    private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
        try {
            if (GameEngine.lockImage == null) {
                GameEngine.lockImage = Image.createImage("/lock.png");
            }

            // Bits 1, 8, 2 and 32 are the MIDP HCENTER, RIGHT, VCENTER and BOTTOM anchors. They
            // are turned into a top-left position so the image can be drawn with anchor 0.
            if ((anchor & 1) != 0) {
                x -= GameEngine.lockImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= GameEngine.lockImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= GameEngine.lockImage.getHeight() >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= GameEngine.lockImage.getHeight();
            }
            if (GameEngine.lockImage != null) {
                g.drawImage(GameEngine.lockImage, x, y, 0);
            }

        } catch (Exception ex) {
            // Fallback icon: white box with a red cross
            GameEngine.lockImage = Image.createImage(10, 10);
            // The placeholder is stored in lockImage, so it is drawn from the next call on but not
            // on the call that failed.
            final Graphics graphics2 = GameEngine.lockImage.getGraphics();

            graphics2.setColor(16777215);
            graphics2.fillRect(0, 0, 10, 10);

            graphics2.setColor(0);
            graphics2.drawRect(0, 0, 9, 9);

            graphics2.setColor(16711680);
            graphics2.drawLine(1, 1, 8, 8);
            graphics2.drawLine(8, 1, 1, 8);
        }
    }

    private boolean isPlayingState() {
        // Only modes 7, 8 and 9 count as playing, and never while the intro is running.
        return !introActive && (this.playMode == 9 || this.playMode == 7 || this.playMode == 8);
    }

    private void resetGame(boolean resetTimer) {
        if (resetTimer) {
            idleTimer = 0L;
        } else {
            // Both flags are set before the message and pause, so the code they run sees the
            // interruption.
            this.interrupted = true;
            this.resumeRequested = true;
            this.showMessage(155);
            this.pauseGame(true);
            GameMain.loadResource(resourcePath, 2);
            storeProgress(2);
        }
    }

    private static byte readSaveByte(int idx) {
        try {

            RecordStore rs = RecordStore.openRecordStore("MHM2Demo.sav", true);

            if (rs.getNumRecords() > 0) {

                byte[] data = rs.getRecord(1);

                rs.closeRecordStore();
                // Returns byte 2 of record 1, which is the first record added. The result is 0
                // when the store is empty or any record-store call throws.
                return data[2];
            }
            rs.closeRecordStore();

        } catch (Exception e) {
        }

        return 0;
    }

    private static void incrementSaveByte(byte[] data, int idx) {
        if (idx == 2) {
            // Index 2 holds level + 1, so level 0 is saved as 1. Other indices wrap from 127 to
            // -128.
            data[idx] = (byte) (level + 1);
        } else {
            data[idx]++;
        }
    }

    private static void writeSaveRecord(int cur) {
        try {

            RecordStore rs = RecordStore.openRecordStore("MHM2Demo.sav", true);

            // The first save creates a 4-byte record; later saves rewrite record 1. Errors are
            // ignored.
            if (rs.getNumRecords() <= 0) {
                byte[] data = new byte[4];

                incrementSaveByte(data, 2);

                rs.addRecord(data, 0, data.length);
            } else {

                byte[] data = rs.getRecord(1);

                incrementSaveByte(data, 2);

                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public final void openLink(String link) {
        try {
            ((MIDlet) GloftMHM2.instance).platformRequest(link);
        } catch (Exception ex) {
        }
    }

    public static String getButtonLabel(int id) {
        String str = null;

        // Any id other than -1000 or -1001 gives null.
        if (id == -1000) {
            str = advertSystem.getLabel(5, level);
        } else if (id == -1001) {
            str = advertSystem.getLabel(3, level);
        }

        return str;
    }

    private boolean isEndOfLevel() {
        // && binds tighter than ||. Either state 9 on screen 102, or state 16 on screen 103 after
        // an interruption.
        return (GameMain.state == 9 && screenId == 102 || (GameMain.state == 16 && interrupted && screenId == 103));
    }

    private static void storeProgress(int state) {
        advertSystem.setState(state, level);
    }

    private void handleKeys() {
        int key = 0;

        // The first pressed key in this order wins, and only one bit is sent to processKeys.
        if (GameMain.keys[5] < 0) {
            key = 4;
        } else if (GameMain.keys[18] < 0) {
            key = 1;
        } else if (GameMain.keys[19] < 0) {
            key = 2;
        } else if (GameMain.keys[1] < 0) {
            key = 8;
        } else if (GameMain.keys[2] < 0) {
            key = 16;
        }

        int action;

        if ((action = advertSystem.processKeys(key)) != 1) {
            if (action == 3) {
                beginTurn();
            } else if (action == 5) {
                // nothing to do
            } else if (action == 4) {
                // Shutdown runs before release.
                super.shutdown();
                super.release();
            }
        } else {
            this.menuParams[4] = 0;
            this.initSelection();
            this.menuParams[0] = this.menuRef - 1;
            this.setPhase(12);

            // This is 90 seconds in milliseconds.
            GameEngine.idleTimer = 1 * 90 * 1000;

        }
    }

}

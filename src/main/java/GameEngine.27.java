import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameMain {

    private void initLevel() {
        answerShown = false;
        textRenderers[0].setStyle(5);

        for (int i1 = 0; i1 < flags2.length; ++i1) {
            boolean needsUpdate = false;

            if (i1 == flags2.length - 1) {
                needsUpdate = (this.readSlotValue(0, 0) == 0);
            } else {
                // Entry 0 always has the mask bit cleared; any other entry except the last gets it
                // only when its status is 0.
                needsUpdate = !((this.readFlag(i1, 0) != 0) || (i1 == 0));
            }

            if (needsUpdate) {
                // Set the mask bit on this entry
                flags2[i1] |= bitMask;
            } else {
                // Clear the mask bit on this entry
                flags2[i1] &= ~bitMask;
            }

        }

        setItems(1, flags2, 5, false);

        setMenuSelection(4, -1);
        this.setPhase(44);

        // Bit 0x2000 means the level is already loaded and only the screen is rebuilt
        if ((flags & 0x2000) == 0) {
            setMenuSelection(-1, 2);
            this.setPhase(43);

            flags = 0;
            bannerIndex = 0;
            phase4 = 0;
            levelLoaded = true;

            totalScoreA = 0;
            totalScoreB = 0;

            for (int i1 = 0; i1 < choiceSlots.length; ++i1) {
                choiceSlots[i1] = -1;
            }

            GameMain.openPack("/5");

            // stageIndex must be a valid index into sizeTable. The pack is closed before the bytes
            // are parsed.
            byte[] levelBytes = GameMain.readEntry((int) sizeTable[stageIndex]);
            GameMain.closePack();
            // Old level arrays are dropped before freeMemory so they can be reclaimed before
            // loadLevelData allocates the new ones.
            GameEngine.scriptBlocks = null;
            GameEngine.scriptIds = null;
            GameEngine.scriptCursors = null;
            GameEngine.scriptTimers = null;
            GameEngine.scriptOffsets = null;
            GameEngine.blockValues = null;

            GameMain.freeMemory();
            loadScripts(levelBytes);
            this.startScript(0, true);
            // This is a 2-second delay in milliseconds.
            countdownMs = 2 * 1000;
        }

        // Bit 0x2000 is cleared on both paths, so the next call reloads the level unless the bit
        // is set again.
        flags &= ~0x2000;
        drawColor = 0x4458fefd;
        // Only the 24-bit RGB part is kept, giving 0x58FEFD.
        drawColor &= 0xffffff;
        redrawFlags |= 0x300;
        redrawFlags |= 0x100;
        redrawFlags |= 0x200;
        redrawFlags &= ~0x2000;
        musicOn = false;
    }

    private void drawScoreScreen() {

        if ((redrawFlags & 0x300) != 0) {

            // Draw into the offscreen buffer
            if (GameMain.graphics != backGraphics) {
                savedGraphics = GameMain.graphics;
                GameMain.graphics = backGraphics;
            }

            GameMain.graphics.setClip(0, 0, 240, 320);

            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            hudSprites[7].setPalette(1);
            hudSprites[7].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(1);
            hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(0);

            int i1;

            textRenderers[0].setPalette(0);
            textRenderers[3].setPalette(3);
            String s = GameMain.getText(288);
            textRenderers[3].drawString(GameMain.graphics, s, 120, 17, 17);

            // String ids for stage names start at 364, so stage 2 uses 366.
            int menuScoreId = 364 + stageIndex;
            s = GameMain.getText(menuScoreId);
            textRenderers[0].drawString(GameMain.graphics, s, 120, 55, 3);

            textRenderers[0].setPalette(0);
            s = GameMain.getText(289);
            textRenderers[0].drawString(GameMain.graphics, s, 30, 80, 20);

            textRenderers[0].setPalette(0);
            s = GameMain.getText(290);
            textRenderers[0].drawString(GameMain.graphics, s, 30, 105, 20);

            s = new StringBuffer().append("").append(totalScoreB).toString();
            textRenderers[0].drawString(GameMain.graphics, s, 210, 105, 24);

            textRenderers[3].setPalette(3);

            s = GameMain.getText(284);
            textRenderers[3].drawString(GameMain.graphics, s, 30, 145, 20);

            // Trophy
            hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 296, 0);

            if (!countShown) {
                // Roll the score for the first second, then show the final value
                if (elapsedTicks <= 1000 && !countShown) {
                    i1 = elapsedTicks;
                    i1 = i1 % 10;
                    hudIcons[6].drawFrame(GameMain.graphics, elapsedTicks % 13, 180, 140, 24);
                } else {
                    i1 = totalScoreA;
                    countShown = true;
                    hudIcons[6].drawFrame(GameMain.graphics, bonusCount3, 180, 140, 24);
                }

                s = new StringBuffer().append("").append(i1).toString();
                textRenderers[0].drawString(GameMain.graphics, s, 210, 80, 24);

                elapsedTicks += GameMain.frameTime;
            }

            // The real screen graphics must be restored before the copy below, or the buffer would
            // be drawn onto itself.
            if (GameMain.graphics == backGraphics) {
                GameMain.graphics = savedGraphics;
            }

            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);

            if (countShown) {
                // The 0x300 bits stay set through the whole count-up, so the panel is rebuilt
                // every frame until the final value has been drawn.
                redrawFlags &= ~0x300;
            }
        }

        // Only bit 0x10 is cleared here, so while bit 0x1 stays set the buffer is copied to the
        // screen on every call.
        if ((redrawFlags & 0x11) != 0) {
            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);

            redrawFlags &= ~0x10;
            redrawFlags |= 0x2;
        }

        // Once counting ends, blinkTicks rises each call and requests bit 0x4. When it would pass 6
        // it is held at 6 and bannerIndex returns to 0.
        if (countShown) {
            if (++blinkTicks > 6) {
                blinkTicks = 6;
                bannerIndex = 0;
            } else {
                redrawFlags |= 0x4;
            }
        }

        drawColor = 0x5a000000;
        // The masked value is 0, so the fade colour is black.
        drawColor &= 0xffffff;
        drawLevelItems(180, 80, 140, 76);
        drawMenuLabelsSafe();

    }

    private static int computeOffset(int i1, int j1) {
        int k1 = j1;

        if (i1 != 3) {
            // The offset is j1 plus the first i1 sizes. With sizes {2, 4} and i1 = 2, j1 = 10
            // gives 16. Index 3 uses a fixed 8 instead.
            for (int l1 = 0; l1 < i1; ++l1) {
                k1 += GameEngine.byteTableX[l1];
            }
        } else {
            k1 += 8;
        }

        return k1;
    }

    private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
        try {
            if (GameEngine.backgroundImage2 == null) {
                GameEngine.backgroundImage2 = Image.createImage("/lock.png");
            }

            // Bits 1, 8, 2 and 32 are the MIDP HCENTER, RIGHT, VCENTER and BOTTOM anchors. They
            // are turned into a top-left position so the image can be drawn with anchor 0.
            if ((anchor & 1) != 0) {
                x -= GameEngine.backgroundImage2.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= GameEngine.backgroundImage2.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= GameEngine.backgroundImage2.getHeight() >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= GameEngine.backgroundImage2.getHeight();
            }
            if (GameEngine.backgroundImage2 != null) {
                g.drawImage(GameEngine.backgroundImage2, x, y, 0);
            }

        } catch (Exception ex) {
            // Fallback icon: white box with a red cross
            GameEngine.backgroundImage2 = Image.createImage(10, 10);
            // The placeholder is stored in backgroundImage2, so it is drawn from the next call on but not
            // on the call that failed.
            final Graphics graphics2 = GameEngine.backgroundImage2.getGraphics();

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
        return !autoSave && (this.state == 9 || this.state == 7 || this.state == 8);
    }

    private void resetGame(boolean resetTimer) {
        if (resetTimer) {
            timeLimitMs = 0L;
        } else {
            // Both flags are set before the message and pause, so the code they run sees the
            // interruption.
            this.dirty2 = true;
            this.needsRedraw2 = true;
            this.showMessage(GameMain.getText(155), false);
            this.pauseGame(true);
            GameMain.loadTextPack(dialogText, 2);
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
            // Index 2 holds difficultyLevel + 1, so difficultyLevel 0 is saved as 1. Other indices
            // wrap from 127 to -128.
            data[idx] = (byte) (difficultyLevel + 1);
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
            str = adBanner.getString(5, difficultyLevel);
        } else if (id == -1001) {
            str = adBanner.getString(3, difficultyLevel);
        }

        return str;
    }

    private boolean isEndOfLevel() {
        // && binds tighter than ||. Either state 9 on screen 102, or state 16 on screen 103 after
        // an interruption.
        return (GameMain.gameState == 9 && cardCount == 102 || (GameMain.gameState == 16 && dirty2 && cardCount == 103));
    }

    private static void storeProgress(int state) {
        adBanner.openScreen(state, difficultyLevel);
    }

    private void handleKeys() {
        int key = 0;

        // The first pressed key in this order wins, and only one bit is sent to processKeys.
        if (GameMain.keyStates[5] < 0) {
            key = 4;
        } else if (GameMain.keyStates[18] < 0) {
            key = 1;
        } else if (GameMain.keyStates[19] < 0) {
            key = 2;
        } else if (GameMain.keyStates[1] < 0) {
            key = 8;
        } else if (GameMain.keyStates[2] < 0) {
            key = 16;
        }

        int action;

        if ((action = adBanner.handleInput(key)) != 1) {
            if (action == 3) {
                beginTurn();
            } else if (action == 5) {
                // nothing to do
            } else if (action == 4) {
                // Shutdown runs before release.
                super.cleanup();
                super.release();
            }
        } else {
            this.counters4[4] = 0;
            this.initSelection();
            this.counters4[0] = this.cursorIndex - 1;
            this.setPhase(12);

            // This is 90 seconds in milliseconds.
            GameEngine.timeLimitMs = 1 * 90 * 1000;

        }
    }

}

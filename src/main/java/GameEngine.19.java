import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain {

    /** Runs one step of the staged resource loader. */
    private void loadStep()
    {
        if (phase3 == 1)
        {
            switch (frame)
            {
                case 0:
                    // A battle reload keeps textRenderers[0] loaded, which is why step 4 skips
                    // reloading it. Failures in either cleanup are ignored so loading goes on.
                    if (battleFlag)
                    {
                        try
                        {
                            mUnloadRes(true);
                        }
                        catch (Exception e) { }
                    }
                    else
                    {
                        try
                        {
                            mUnloadRes2();
                        }
                        catch (Exception e) { }
                    }
                    // readEntry reads from whichever pack is open, so steps run in strict order.
                    // This pack serves steps 3 and 4 and is closed in step 5; /17 spans steps 6-7,
                    // /13 steps 8-11, /9 steps 12-17 and /10 steps 18-25. Steps 1 and 2 do no work
                    // but still wait.
                    openPack("/2");
                    break;

                case 3:
                    textRenderers[3].load(readEntry(3), 0);
                    break;

                case 4:
                    if (!battleFlag)
                    {
                        textRenderers[0].load(readEntry(0), 0);
                    }
                    // Both slots share textRenderers[0], so releasing it frees all three;
                    // releaseAssets clears hudIcons[2] for that reason.
                    hudIcons[2] = textRenderers[0];
                    textRenderers[4] = textRenderers[0];
                    break;

                case 5:
                    closePack();
                    break;

                case 6:
                    openPack("/17");
                    auxWidgets[3] = new Animation();
                    auxWidgets[3].load(readEntry(1), 0);
                    auxWidgets[3].buildModuleImages(0, 0, -1, -1);
                    auxWidgets[3].releaseData();
                    break;

                case 7:
                    auxWidgets[5] = new Animation();
                    auxWidgets[5].load(readEntry(2), 0);
                    auxWidgets[5].buildModuleImages(0, 0, -1, -1);
                    auxWidgets[5].releaseData();
                    closePack();
                    break;

                case 8:
                    openPack("/13");
                    hudIcons[14] = new Animation();
                    hudIcons[14].load(readEntry(0), 0);
                    hudIcons[14].setPalette(0);
                    break;

                case 9:
                    hudIcons[15] = new Animation();
                    hudIcons[15].load(readEntry(7), 0);
                    hudIcons[15].setPalette(1);
                    hudIcons[16] = new Animation();
                    hudIcons[16].load(readEntry(6), 0);
                    hudIcons[16].setPalette(0);
                    break;

                case 10:
                    // hudIcons[17] and hudIcons[18] are not created here and must already exist;
                    // releaseAssets resets their frame tables instead of dropping them.
                    hudIcons[17].load(readEntry(10), 0);
                    hudIcons[17].buildModuleImages(0, 0, 14, -1);
                    hudIcons[17].releaseData();
                    hudIcons[17].setPalette(0);
                    break;

                case 11:
                    if (!battleFlag)
                    {
                        hudIcons[18].load(readEntry(11), 0);
                        hudIcons[18].buildModuleImages(0, 0, -1, -1);
                        hudIcons[18].buildModuleImages(2, 0, -1, -1);
                        hudIcons[18].buildModuleImages(3, 0, -1, -1);
                        hudIcons[18].releaseData();
                    }
                    closePack();
                    break;

                case 12:
                    openPack("/9");
                    hudIcons[22] = new Animation();
                    hudIcons[22].load(readEntry(4), 0);
                    hudIcons[22].buildModuleImages(0, 0, -1, -1);
                    hudIcons[22].releaseData();
                    break;

                case 13:
                    sprites[8] = new Animation();
                    sprites[8].load(readEntry(8), 0);
                    sprites[8].buildModuleImages(0, 0, -1, -1);
                    sprites[8].releaseData();
                    break;

                case 14:
                    hudIcons[23] = new Animation();
                    hudIcons[23].load(readEntry(1), 0);
                    hudIcons[23].setPalette(0);
                    break;

                case 15:
                    hudIcons[24] = new Animation();
                    hudIcons[24].load(readEntry(2), 0);
                    hudIcons[24].buildModuleImages(0, 0, -1, -1);
                    hudIcons[24].releaseData();
                    break;

                case 16:
                    sprites[0] = new Animation();
                    sprites[0].load(readEntry(0), 0);
                    sprites[0].buildModuleImages(0, 0, -1, -1);
                    sprites[0].releaseData();
                    break;

                case 17:
                    hudIcons[20] = new Animation();
                    hudIcons[20].load(readEntry(6), 0);
                    for (int i = 0; i < 7; i++)
                    {
                        hudIcons[20].buildModuleImages(i, 0, -1, -1);
                    }

                    hudIcons[20].releaseData();
                    hudIcons[20].setPalette(0);
                    closePack();
                    break;

                case 18:
                    openPack("/10");
                    hudIcons[37] = new Animation();
                    hudIcons[37].load(readEntry(5), 0);
                    break;

                case 19:
                    hudIcons[38] = new Animation();
                    hudIcons[38].load(readEntry(6), 0);
                    break;

                case 20:
                    hudIcons[39] = new Animation();
                    hudIcons[39].load(readEntry(7), 0);
                    break;

                case 21:
                    hudIcons[40] = new Animation();
                    hudIcons[40].load(readEntry(8), 0);
                    break;

                case 22:
                    // Each of hudIcons[37..40] takes 5 parts from consecutive entries: 9-13,
                    // 14-18, 19-23, then 24-28. The null check skips a slot whose load step did
                    // not fill it.
                    if (hudIcons[37] != null)
                    {
                        for (int part = 0; part < 5; part++)
                        {
                            byte data[] = readEntry(part + 9);
                            hudIcons[37].setPalette(part, data);
                        }

                    }
                    break;

                case 23:
                    if (hudIcons[38] != null)
                    {
                        for (int part = 0; part < 5; part++)
                        {
                            byte data[] = readEntry(part + 14);
                            hudIcons[38].setPalette(part, data);
                        }

                    }
                    break;

                case 24:
                    if (hudIcons[39] != null)
                    {
                        for (int part = 0; part < 5; part++)
                        {
                            byte data[] = readEntry(part + 19);
                            hudIcons[39].setPalette(part, data);
                        }

                    }
                    break;

                case 25:
                    if (hudIcons[40] != null)
                    {
                        for (int part = 0; part < 5; part++)
                        {
                            byte data[] = readEntry(part + 24);
                            hudIcons[40].setPalette(part, data);
                        }

                    }
                    closePack();
                    break;

                case 26:
                    for (int cell = 0; cell < 9; cell++)
                    {
                        // Each cell's row (0 to 3 in keyRowOffsets) picks one of hudIcons[37..40],
                        // so several cells can point at the same Animation. Only the first 9 of
                        // the 10 keyDirections entries are read.
                        int slot = cell;
                        int row;
                        if (cell != 0)
                        {
                            row = keyRowOffsets[slot];
                            cellX[slot] = (byte)keyDirections[slot];
                            cellY[slot] = (byte)colOffsets[slot];
                        }
                        else
                        {
                            cellX[slot] = (byte)keyDirections[slot];
                            cellY[slot] = (byte)colOffsets[slot];
                            // The first cell follows the shared instance's anchor
                            row = instance.anchorX - 5;
                            cellX[slot] = instance.anchorY;
                            cellY[slot] = instance.anchorZ;
                        }
                        int source = row;
                        int sizeIndex = cell;
                        cells[cell] = new ImageLayer();
                        cells[cell].setTarget(hudIcons[source + 37]);
                        // cellSizes holds a (size, flags) pair per cell and cellPositions an (x,
                        // y) pair, so cell 3 reads entries 6 and 7 of each.
                        cells[cell].setSize(cellSizes[sizeIndex << 1], -1);
                        cells[cell].addFlags(0 | cellSizes[(sizeIndex << 1) + 1]);
                        cells[cell].setOffset(cellPositions[cell << 1], cellPositions[(cell << 1) + 1]);
                    }

                    for (int cell = 0; cell < 9; cell++)
                    {
                        int value = cellX[cell];
                        if (cell == 0)
                        {
                            value = instance.anchorY;
                        }
                        cells[cell].getTarget().setVariant(value);
                    }

                    break;

                case 27:
                    {
                        int height = 320;
                        int width = 240;
                        // The 240x320 back buffer is created once and reused by later loads until
                        // releaseAssets drops it.
                        if (backgroundImage == null)
                        {
                            backgroundImage = Image.createImage(240, 320);
                        }
                        if (backGraphics == null)
                        {
                            backGraphics = backgroundImage.getGraphics();
                        }
                        break;
                    }

                case 28:
                    openPack("/7");
                    hudIcons[21] = new Animation();
                    hudIcons[21].load(readEntry(1), 0);
                    hudIcons[21].buildModuleImages(0, 0, -1, -1);
                    hudIcons[21].releaseData();
                    hudIcons[21].setPalette(0);
                    closePack();
                    break;

                case 29:
                    if (!battleFlag)
                    {
                        openPack("/17");
                        hudIcons[6] = new Animation();
                        hudIcons[6].load(readEntry(0), 0);
                        closePack();
                    }
                    break;

                case 30:
                    openPack("/8");
                    if (!battleFlag)
                    {
                        // In battle mode hudSprites[7] is left as it was. hudSprites[5] gets only
                        // frame 0 and no state 1.
                        hudSprites[7].load(readEntry(7), 0);
                        hudSprites[7].buildModuleImages(2, 0, -1, -1);
                        hudSprites[7].buildModuleImages(1, 0, -1, -1);
                        hudSprites[7].buildModuleImages(3, 0, -1, -1);
                        hudSprites[7].releaseData();
                    }
                    hudSprites[5] = new Animation();
                    hudSprites[5].load(readEntry(5), 0);
                    hudSprites[5].buildModuleImages(0, 0, -1, -1);
                    if (!battleFlag)
                    {
                        hudSprites[5].buildModuleImages(1, 0, -1, -1);
                        hudSprites[5].setPalette(1);
                    }
                    hudSprites[5].releaseData();
                    closePack();
                    break;

                case 31:
                    try
                    {
                        // The last world reads entry 14 + stageIndex without openText, so stage 2
                        // gives entry 16. Other worlds look the entry up in
                        // shortGridZ[worldIndex][stageIndex].
                        if (worldIndex == flags2.length - 1)
                        {
                            loadTextSection(dialogText, 1, 14 + stageIndex);
                        }
                        else
                        {
                            loadTextPack(dialogText, 1);
                            loadTextSection(dialogText, 1, shortGridZ[worldIndex][stageIndex]);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println((new StringBuffer()).append("Error loading text : ").append(e.getMessage()).toString());
                    }
                    break;

                default:
                    break;
            }
            // Each step frees memory and yields 20 ms, so a call costs at least that long.
            try
            {
                freeMemory();
                Thread.sleep(20L);
            }
            catch (Exception e) { }
        }
        // The step counter moves on even when phase3 is not 1. finished2 is set once it reaches
        // frameCount2 and stays set.
        if (!finished2 && ++frame >= frameCount2)
        {
            finished2 = true;
        }
    }

    /**
     * Mirrors loadStep. Objects the loader created are nulled. Shared ones have only the frame
     * tables it built reset, e.g. frames 0, 2 and 3 of hudIcons[18] and 1 to 3 of hudSprites[7].
     */
    private static void releaseAssets()
    {
        textRenderers[0].releaseData();
        hudIcons[2] = null;
        mResetSpriteFrame(textRenderers[3], 6);
        mResetSpriteFrame(textRenderers[3], 3);
        mResetSpriteFrame(textRenderers[3], 5);
        mResetSpriteFrame(textRenderers[0], 11);
        mResetSpriteFrame(textRenderers[0], 7);
        auxWidgets[3] = null;
        auxWidgets[5] = null;
        mResetSpriteFrame(hudIcons[18], 0);
        mResetSpriteFrame(hudIcons[18], 2);
        mResetSpriteFrame(hudIcons[18], 3);
        mResetSpriteFrame(hudSprites[7], 1);
        mResetSpriteFrame(hudSprites[7], 2);
        mResetSpriteFrame(hudSprites[7], 3);
        sprites[8] = null;
        sprites[0] = null;
        mResetSpriteFrame(hudIcons[17], 0);
        hudIcons[22] = null;
        hudIcons[23] = null;
        hudIcons[24] = null;
        hudIcons[37] = null;
        hudIcons[38] = null;
        hudIcons[39] = null;
        hudIcons[40] = null;
        hudIcons[21] = null;
        hudIcons[6] = null;
        hudIcons[20] = null;
        hudIcons[14] = null;
        hudSprites[5] = null;
        hudIcons[15] = null;
        hudIcons[16] = null;
        cursorMarkers = null;
        labels4 = null;
        backgroundImage = null;
        backGraphics = null;
        effectPlayers = null;
        cellSprites = null;
        bannerSprites = null;
        slotValues = null;
        for (int i = 0; i < 9; i++)
        {
            cells[i] = null;
        }

        // A failure while freeing memory is ignored, because the references are already cleared.
        try
        {
            freeMemory();
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

}

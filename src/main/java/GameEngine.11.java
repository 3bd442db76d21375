import javax.microedition.lcdui.Graphics;

/**
 * Screen logic on top of GameMain. Most fields are static, so they are shared by every instance.
 */
public final class GameEngine extends GameMain {
    private static int tickCounter;
    private static int cheatDivisor;
    public static boolean soundEnabled;
    public static boolean fastMode;
    private static boolean cheatFlagTwo;
    private static int drawColorHigh;
    private static int drawColorLow;
    private int selectedIndex = -1;
    private static GloftMHM2 midlet;
    static Animation[] cursorSprites;
    static Animation[] sprites;
    private static Animation[] itemSprites;
    private static Animation[] hudSprites;
    static Animation[] fonts;
    static Animation[] iconSprites2;
    private AnimPlayer scoreboard;
    private String[] labels;
    public static boolean paused2;
    private int cursorIndex;
    private boolean confirmFlag;
    private int[] counters;
    /**
     * Text being typed on a name entry screen; it is held to 8 characters.
     */
    private StringBuffer textBuffer;
    private byte inputMode;
    /**
     * counters4[4] sets the map screen's behaviour: 2 walks automatically, 1 offers a list, and 0
     * skips region 0.
     */
    public int[] counters4;
    public int retryCount3;
    private int actionCounter;
    public int cardCount;
    private int currentMode;
    private byte lastKey = -1;
    private byte subState;
    private byte profileSlot;
    private byte failCount;
    private int savedC;
    private int coins;
    public static GameEngine2 session;
    private int baseValue;
    public int currentBet;
    public boolean dirty;
    private String label;
    public boolean needsRedraw2;
    private boolean actionPending;
    private int cursorSpeed;
    public boolean dirty2;
    /**
     * tickA counts frameTime since the last digit key; tickB is the next letter index for that
     * key.
     */
    private static int tickA;
    private static int tickB;
    /**
     * scrollOffset holds the digit key read this frame and bonusCount the previous one.
     */
    private static int scrollOffset;
    private static int bonusCount;
    private int frameCount;
    private int barState;
    /**
     * Height of each letterbox bar in pixels.
     */
    private int animPhase;
    private boolean finished;
    public byte pendingChoice = -1;
    private Animation extraAnimation = null;
    public static int[] sharedValues;
    private byte[] saveData;
    public static boolean popupActive;
    private static int popupTimer;
    /**
     * menuStack[menuDepth] is the id of the screen on top; depth 0 is the root.
     */
    private int[] menuStack;
    private int menuDepth;
    private int menuSelection;
    private int menuItemCount;
    private int menuTop;
    private static int regionCount;
    private static int regionOffset;
    /**
     * Map cursor state: 0 at rest, 1 easing, 2 snapping, 3 list opening, 4 list in use.
     */
    private static int mapCursorState;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    private int listCount;
    private int listIndex;
    private int autoTimer;
    private int blinkPhase;
    private static int listResult;
    private String[] slotNames;
    int[][] slotData;
    int currentSlot;
    private static int keyAction;
    private static int dialogTitleId;
    private static int dialogLeftId;
    private static int dialogRightId;
    private static int pageCount;
    private static int pageTitleId;
    private static int scrollLimit;
    /**
     * Menu mode restored when the popup closes.
     */
    private int savedHigh;
    private int savedLow;
    private int minScroll = 0;
    /**
     * Only a step other than -1 is clamped between minScroll and 240.
     */
    private int scrollStep = -1;
    private static boolean progressFlag = false;
    private static boolean questFlag = false;
    private static int chosenIndex;
    static int chosenNumber;
    private static boolean returnToMap;
    private static String noticeText;
    public static int globalMode = 0;
    public static boolean globalFlag = false;
    public static int globalIndex;
    private static boolean challengeActive = false;
    private static boolean bonusFlag = false;
    private static boolean storyFlag = false;
    private static int stateFlags;
    private static boolean bonusActive = false;
    private static boolean continueMode;
    private static boolean restartMode;
    private static boolean unlockFlag;
    private static String savedStatusText;
    private int resumeHigh = -1;
    private int resumeLow = -1;
    private static Overlay overlay;
    private static boolean pendingSync;

    // Per-frame input handling and drawing of the current menu screen.
    private void updateMenu() {
        // A resume forces a full repaint and a frame redraw, because the screens below draw only
        // while needsRedraw2 or actionPending is set. The dialog choice also goes back to false.
        if(GameMain.resumed) {
            this.confirmFlag = false;
            this.needsRedraw2 = true;
            this.actionPending = true;
        }
        // hudSprites[0] is dropped unless a return to the map is pending.
        if(hudSprites[0] != null && !returnToMap) {
            hudSprites[0] = null;
        }
        keyAction = GameMain.readKey();
        // While a popup is open, it takes the input for this frame. When it closes, the menu mode
        // saved in savedHigh and savedLow is put back. Cards 20 to 22 shown in mode (1, -1) are
        // also left through a synthesized key 19.
        if(popupActive) {
            popupTimer = 0;
            this.updatePopup();
            if(!popupActive) {
                if(this.cardCount >= 20 && this.cardCount <= 22 && drawColorHigh == 1 && drawColorLow == -1) {
                    keyAction = 19;
                    this.handleCommonKeys();
                    GameMain.clearKeys();
                }
                this.setMenuMode(this.savedHigh, this.savedLow);
            }
            // Without a resume, the screen under the popup is not redrawn. After a resume, the
            // code falls through so the whole screen is repainted.
            if(!GameMain.resumed) {
                return;
            }
        }
        // Named so list handling in case 4 can leave the whole screen switch.
        states: switch(this.cardCount) {
            case -1:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 25:
            case 47:
            case 94:
            case 95:
            case 96:
                {
                    if(this.needsRedraw2) {
                        if(GameMain.gameState == 9) {
                            drawBackground();
                        } else if(GameMain.gameState == 28 && (this.cardCount == 94 || this.cardCount == 95 || this.cardCount == 96)) {
                            this.drawGameScreen();
                        } else {
                            this.drawMenuBackground();
                        }
                    }
                    if(this.cardCount != 94 && this.cardCount != 95 && this.cardCount != 96) {
                        this.drawDialog("" + GameMain.getText(dialogTitleId), GameMain.getText(dialogLeftId),
                                GameMain.getText(dialogRightId), this.confirmFlag);
                    } else {
                        this.drawDialog(this.slotTitle(dialogTitleId), GameMain.getText(dialogLeftId),
                                GameMain.getText(dialogRightId), this.confirmFlag);
                    }
                    if(this.actionPending || this.needsRedraw2) {
                        this.drawFrame();
                    }
                    this.needsRedraw2 = false;
                    if(keyAction != 1 && keyAction != 2 && keyAction != 8 && keyAction != 14) {
                        if(keyAction != 18 && keyAction != 5 && keyAction != 11) {
                            if(keyAction == 19) {
                                this.handleCommonKeys();
                            }
                        } else {
                            // The confirming key is consumed here; later steps that need a key set
                            // keyAction themselves.
                            keyAction = -1;
                            // A dialog with title 335 is opened below by setDialog(335, ...)
                            // together with pushScreen(34). Declining it therefore drops two stack
                            // entries.
                            if(dialogTitleId != 323 && dialogTitleId != 346) {
                                if(dialogTitleId == 335) {
                                    if(!this.confirmFlag) {
                                        this.menuDepth -= 2;
                                        this.openScreen(this.menuStack[this.menuDepth]);
                                        this.needsRedraw2 = true;
                                    } else {
                                        this.saveData[129] = 0;
                                        this.saveProgress(true);
                                        this.menuDepth--;
                                        // A slot with an empty name goes to name entry (screen 53)
                                        // with a fresh buffer. A named slot goes to screen 26.
                                        if(this.slotNames[this.currentSlot].length() == 0) {
                                            this.textBuffer = new StringBuffer();
                                            this.inputMode = 0;
                                            this.openScreen(53);
                                        } else {
                                            this.openScreen(26);
                                        }
                                        this.needsRedraw2 = true;
                                    }
                                } else if(this.confirmFlag) {
                                    switch(this.cardCount) {
                                        case -1:
                                            this.setState(20);
                                            break;
                                        case 18:
                                            this.saveProgress(true);
                                            this.menuDepth = 0;
                                            this.openScreen(0);
                                            this.needsRedraw2 = true;
                                            break;
                                        case 19:
                                        case 20:
                                        case 21:
                                        case 22:
                                            {
                                                // Erase the current save slot.
                                                int slot = this.currentSlot;
                                                if(slot == this.currentSlot) {
                                                    this.clearSlot();
                                                    this.currentSlot = 0;
                                                }
                                                this.slotNames[slot] = "";
                                                this.profileSlot = 0;
                                                this.failCount = 0;
                                                this.savedC = 0;
                                                progressFlag = false;
                                                questFlag = false;
                                                bonusFlag = false;
                                                storyFlag = false;
                                                unlockFlag = false;
                                                this.saveData[129] = 0;
                                                this.resetInventory();
                                                // The save is written after the inventory reset but
                                                // before the stat, progress, record, quest and map
                                                // resets.
                                                this.saveProgress(true);
                                                this.resetStats();
                                                this.resetProgress();
                                                this.resetRecords();
                                                this.resetQuests();
                                                this.resetMap();
                                                // Key 19 is synthesized so handleCommonKeys leaves
                                                // the dialog. clearKeys then stops the real key
                                                // state from acting again next frame.
                                                keyAction = 19;
                                                this.handleCommonKeys();
                                                GameMain.clearKeys();
                                                break;
                                            }
                                        case 25:
                                        case 47:
                                            this.confirmExit();
                                            break;
                                        case 94:
                                        case 95:
                                            // Card 95 sets continueMode. Card 94 clears
                                            // continueMode and sets restartMode.
                                            if(this.cardCount == 95) {
                                                continueMode = true;
                                            } else {
                                                continueMode = false;
                                                restartMode = true;
                                            }
                                            if(challengeActive) {
                                                challengeActive = false;
                                            }
                                            if(bonusActive) {
                                                bonusActive = false;
                                            }
                                            pendingSync = false;
                                            stateFlags &= ~0x2000;
                                            this.cursorSpeed = 5;
                                            this.needsRedraw2 = true;
                                            this.setState(8);
                                            break;
                                        case 96:
                                            this.setState(20);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    keyAction = 19;
                                    this.handleCommonKeys();
                                    GameMain.clearKeys();
                                }
                            } else if(this.confirmFlag && dialogTitleId == 323) {
                                if(this.saveData[135] == this.counters4[4]) {
                                    if(this.counters4[4] == 1 && this.saveData[148] != this.currentSlot) {
                                        this.selectOption(0);
                                        this.needsRedraw2 = true;
                                    } else {
                                        this.loadSlot();
                                    }
                                } else {
                                    this.selectOption(0);
                                    this.needsRedraw2 = true;
                                }
                            } else {
                                // Any other case, meaning a 346 dialog or a declined 323, asks
                                // again with dialog 335 stacked on top.
                                setDialog(335, 220, 221);
                                this.pushScreen(34);
                                this.needsRedraw2 = true;
                            }
                        }
                    } else {
                        // Keys 1, 2, 8 and 14 all toggle between the two dialog answers.
                        this.confirmFlag = !this.confirmFlag;
                        this.actionPending = true;
                        this.needsRedraw2 = true;
                    }
                    // Once screen 34 has just been pushed, the frame ends here before the popup is
                    // drawn.
                    if(this.needsRedraw2 && this.menuStack[this.menuDepth] == 34) {
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if(keyAction != 1 && keyAction != 8) {
                        if(keyAction == 2 || keyAction == 14) {
                            if(this.cursorIndex < pageCount - 1) {
                                this.cursorIndex++;
                                Sound.play(0, 16, 1, paused2 ? 100 : 0, 0);
                            }
                            this.needsRedraw2 = true;
                        }
                    } else {
                        if(this.cursorIndex > 0) {
                            this.cursorIndex--;
                            Sound.play(0, 16, 1, paused2 ? 100 : 0, 0);
                        }
                        this.needsRedraw2 = true;
                    }
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawFrame();
                    }
                    String title = GameMain.getText(pageTitleId);
                    int line = this.cursorIndex;
                    if(this.needsRedraw2) {
                        if(line > 0 && line < scrollLimit) {
                            this.drawArrow(2, 230, 60, 7, 16777215);
                        }
                        if(line >= 0 && line < scrollLimit - 1) {
                            this.drawArrow(3, 230, 296, 7, 16777215);
                        }
                        int offset = line * 20;
                        this.drawTitle(title);
                        this.drawScrollText(fonts[0], 0, this.label, 10, 60, 220, 240, offset, 20, 20);
                    }
                    this.needsRedraw2 = false;
                    this.handleCommonKeys();
                    break;
                }
            case 3:
                {
                    this.handleCommonKeys();
                    if(!this.finished) {
                        // Letterbox bars slide in before the text starts scrolling.
                        if(this.animPhase < GameMain.screenHeight() >> 2) {
                            this.animPhase += 10;
                        } else {
                            this.animPhase = GameMain.screenHeight() >> 2;
                            this.finished = true;
                        }
                    } else {
                        this.frameCount += GameMain.frameTime;
                        // The text moves at most one scrollStep per frame. frameCount is reset
                        // after each step, so time beyond 20 is dropped.
                        if(this.frameCount > 20) {
                            this.barState += this.scrollStep;
                            // With the default step of -1, nothing is clamped. The text just
                            // scrolls up until it reaches minScroll, and then a synthesized key 19
                            // leaves the screen.
                            if(this.scrollStep != -1) {
                                if(this.barState > 240) {
                                    this.barState = 240;
                                } else if(this.barState <= this.minScroll) {
                                    this.barState = this.minScroll;
                                }
                            }
                            if(this.barState <= this.minScroll) {
                                keyAction = 19;
                                this.handleCommonKeys();
                                GameMain.clearKeys();
                            }
                            this.frameCount = 0;
                        }
                    }
                    this.needsRedraw2 = true;
                    this.drawScene();
                    if(this.finished) {
                        fonts[0].drawLines(GameMain.graphics, this.label, Animation.lineBreaks, GameMain.screenWidth() >> 1,
                                this.barState, 0, Animation.lineBreaks.length, 17);
                    }
                    // The bars are painted after the text so they cover it at the top and bottom.
                    GameMain.setColor(0);
                    GameMain.fillRect(0, 0, GameMain.screenWidth(), this.animPhase);
                    GameMain.fillRect(0, GameMain.screenHeight() - this.animPhase, GameMain.screenWidth(), this.animPhase);
                    this.drawFrame();
                    break;
                }
            case 4:
                {
                    if(this.counters4[4] == 2) {
                        // Automatic walk along the regions, one step every 800 ms.
                        if(this.cursorIndex != this.retryCount3 || mapCursorState == 0) {
                            this.autoTimer += GameMain.frameTime;
                            if(this.autoTimer >= 800) {
                                this.autoTimer = 0;
                                // The walk pauses while the cursor is still easing onto region
                                // retryCount3. Once it settles, one more step goes to retryCount3
                                // + 1, and the next tick after that ends the walk with state 12.
                                // Reaching the last region ends it the same way.
                                if(this.cursorIndex - 1 == this.retryCount3 || this.cursorIndex >= regionCount - 1) {
                                    this.setState(12);
                                    // This break leaves the whole states switch, so the map is not
                                    // drawn this frame; only the popup check at the end still
                                    // runs.
                                    break;
                                }
                                this.cursorIndex++;
                                mapCursorState = 1;
                                this.targetX = hudSprites[2].getFrameX(0, this.cursorIndex + regionOffset) + (GameMain.screenWidth() >> 1);
                                this.targetY = hudSprites[2].getFrameY(0, this.cursorIndex + regionOffset) + 128;
                                this.needsRedraw2 = true;
                            }
                        }
                    } else {
                        // blinkPhase cycles 0 to 3, so the arrows below shift by 0 or 1 pixel.
                        this.blinkPhase = this.blinkPhase + 1 & 3;
                        if(keyAction != 3 && keyAction != 10) {
                            if(keyAction != 4 && keyAction != 12) {
                                // Confirming is accepted only while the cursor is at rest. In mode
                                // 1 it opens the list with listResult set to listCount - 1, which
                                // becomes -1 for an empty list.
                                if(mapCursorState == 0 && (keyAction == 5 || keyAction == 11 || keyAction == 18)) {
                                    if(this.counters4[4] == 0) {
                                        this.handleCommonKeys();
                                    } else if(this.counters4[4] == 1) {
                                        listResult = this.listCount - 1;
                                        mapCursorState = 3;
                                        this.needsRedraw2 = true;
                                        keyAction = -1;
                                    }
                                } else if(keyAction == 19) {
                                    // Key 19 leaves the map when no list is open. With a list
                                    // open, it only closes the list.
                                    if(mapCursorState < 3) {
                                        this.handleCommonKeys();
                                        break;
                                    }
                                    mapCursorState = 0;
                                    this.needsRedraw2 = true;
                                }
                            } else if(this.cursorIndex < this.menuItemCount - 1) {
                                this.cursorIndex++;
                                mapCursorState = 1;
                                this.targetX = hudSprites[2].getFrameX(0, this.cursorIndex + regionOffset) + (GameMain.screenWidth() >> 1);
                                this.targetY = hudSprites[2].getFrameY(0, this.cursorIndex + regionOffset) + 128;
                                this.onRegionChanged();
                                this.needsRedraw2 = true;
                            }
                        } else if(this.cursorIndex > 0 && this.counters4[4] != 0 || this.cursorIndex > 1 && this.counters4[4] == 0) {
                            this.cursorIndex--;
                            mapCursorState = 1;
                            this.targetX = hudSprites[2].getFrameX(0, this.cursorIndex + regionOffset) + (GameMain.screenWidth() >> 1);
                            this.targetY = hudSprites[2].getFrameY(0, this.cursorIndex + regionOffset) + 128;
                            this.onRegionChanged();
                            this.needsRedraw2 = true;
                        }
                    }
                    switch(mapCursorState) {
                        case 1:
                            // Ease the cursor halfway towards its target each frame.
                            this.cursorX += this.targetX - this.cursorX >> 1;
                            this.cursorY += this.targetY - this.cursorY >> 1;
                            if(this.targetX - this.cursorX >> 1 == 0 && this.targetY - this.cursorY >> 1 == 0) {
                                mapCursorState = 2;
                            }
                            this.needsRedraw2 = true;
                            break;
                        case 2:
                            this.cursorX = this.targetX;
                            this.cursorY = this.targetY;
                            mapCursorState = 0;
                            this.needsRedraw2 = true;
                            break;
                        case 3:
                            // An empty list closes at once without being drawn.
                            if(listResult == -1) {
                                mapCursorState = 0;
                                break;
                            }
                            mapCursorState = 4;
                            this.needsRedraw2 = true;
                            break;
                        case 4:
                            if(keyAction != 1 && keyAction != 8) {
                                if(keyAction != 2 && keyAction != 14) {
                                    if(keyAction != 5 && keyAction != 11 && keyAction != 18) {
                                        break;
                                    }
                                    this.handleCommonKeys();
                                    if(popupActive) {
                                        break;
                                    }
                                    // If handleCommonKeys opened a popup, only the inner switch is
                                    // left so the map is still drawn beneath it. Otherwise the
                                    // rest of this card's drawing is skipped.
                                    break states;
                                }
                                if(this.listIndex < this.listCount - 1) {
                                    this.listIndex++;
                                    this.needsRedraw2 = true;
                                }
                                break;
                            }
                            if(this.listIndex > 0) {
                                this.listIndex--;
                                this.needsRedraw2 = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // This happens once per visit: the menu mode is saved for the popup to
                    // restore, and currentBet is set to -1 below. Region names are texts from 253
                    // onward for index 1 and up; index 0 uses text 321.
                    if(this.counters4[4] == 0 && this.currentBet == 1) {
                        this.savedHigh = drawColorHigh;
                        this.savedLow = drawColorLow;
                        this.setMenuMode(1, -1);
                        this.showMessage(GameMain.getText(294) + " \\3" + GameMain.getText(253 + this.getRegion() - 1),
                                false);
                    }
                    Animation font = fonts[0];
                    int spacing = font.getSpacing();
                    int fontHeight = font.getFontHeight();
                    if(this.needsRedraw2) {
                        this.drawScene();
                    }
                    int left = GameMain.screenWidth() >> 4;
                    int y = 53;
                    if(this.counters4[4] == 1) {
                        if(this.needsRedraw2) {
                            drawText(fonts[0], 0, this.slotNames[this.currentSlot], left, 53, 6);
                        }
                        // Mode 1 adds the slot name and the slot's value slotData[slot][1] as two
                        // rows, pushing the region row down by two line heights.
                        int rowY = 53 + (spacing + fontHeight);
                        String caption = GameMain.getText(92) + ": ";
                        font.measure(caption);
                        if(this.needsRedraw2) {
                            drawText(fonts[0], 0, caption, left, rowY, 6);
                            drawText(fonts[0], 0, formatNumber(this.slotData[this.currentSlot][1]), left + Animation.lastWidth, rowY, 6);
                        }
                        y = rowY + (spacing + fontHeight);
                    }
                    String regionCaption = GameMain.getText(93) + ": ";
                    font.measure(regionCaption);
                    // Animation.lastWidth is read as the width of the string last passed to
                    // measure, so each measure call must stay right before its read.
                    int x = Animation.lastWidth + left;
                    // Without a full redraw, only the region row is repainted inside a clip. This
                    // lets the arrows blink without redrawing the map.
                    if(!this.needsRedraw2) {
                        GameMain.setClip(0, y + 5, GameMain.screenWidth(), spacing + fontHeight + 3);
                        this.drawScene();
                        GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                    }
                    drawText(fonts[0], 0, regionCaption, left, y, 20);
                    String regionName;
                    if(this.cursorIndex == 0) {
                        regionName = GameMain.getText(321);
                    } else {
                        regionName = GameMain.getText(253 + this.cursorIndex - 1);
                    }
                    font.measure(regionName);
                    if(this.cursorIndex > 0 && this.counters4[4] != 0 || this.cursorIndex > 1 && this.counters4[4] == 0) {
                        // Each arrow is drawn twice: the larger one in colour 0 first, then the
                        // smaller one in 16777215 on top.
                        this.drawArrow(0, x - (this.blinkPhase >> 1), y + 5, 10, 0);
                        this.drawArrow(0, x - (this.blinkPhase >> 1), y + 5, 7, 16777215);
                    }
                    x += 7;
                    drawText(fonts[0], 0, regionName, x, y, 20);
                    int rightX = x + (Animation.lastWidth + 3);
                    // The right arrow is hidden only on the last item, menuItemCount - 1.
                    if(this.cursorIndex != this.menuItemCount - 1) {
                        this.drawArrow(1, rightX + (this.blinkPhase >> 1), y + 5, 10, 0);
                        this.drawArrow(1, rightX + (this.blinkPhase >> 1), y + 5, 7, 16777215);
                    }
                    if(this.needsRedraw2) {
                        this.drawMap();
                        int cx = this.cursorX;
                        int cy = this.cursorY;
                        int markerWidth = hudSprites[3].getFrameWidth(0);
                        int markerHeight = hudSprites[3].getFrameHeight(0);
                        // Crosshair lines around the map cursor.
                        GameMain.setClip(0, 98, GameMain.screenWidth(), hudSprites[2].getFrameHeight(0));
                        GameMain.setColor(12255232);
                        GameMain.drawLine(0, cy, cx - 1 - (markerWidth >> 1), cy);
                        GameMain.drawLine(cx + (markerWidth >> 1) + 1, cy, GameMain.screenWidth(), cy);
                        GameMain.drawLine(cx, 0, cx, cy - 1 - (markerHeight >> 1));
                        GameMain.drawLine(cx, cy + (markerHeight >> 1) + 1, cx, GameMain.screenHeight());
                        GameMain.drawRect(cx - 1 - (markerWidth >> 1), cy - 1 - (markerHeight >> 1), markerWidth + 1, markerHeight + 1);
                        GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                        if(mapCursorState == 0) {
                            String markerLabel;
                            if(this.cursorIndex == 0) {
                                markerLabel = GameMain.getText(321);
                            } else {
                                markerLabel = GameMain.getText(253 + this.cursorIndex - 1);
                            }
                            // The label goes on the side of the marker facing the screen centre so
                            // it stays on screen.
                            if(cx > GameMain.screenWidth() >> 1) {
                                drawText(fonts[0], 0, markerLabel, cx - markerWidth, cy, 40);
                            } else {
                                drawText(fonts[0], 0, markerLabel, cx + markerWidth, cy, 36);
                            }
                        }
                        if(mapCursorState >= 3 && this.counters4[4] == 1) {
                            this.drawList();
                        } else if(this.counters4[4] != 2) {
                            int infoSpacing = fonts[0].getSpacing();
                            int infoHeight = fonts[0].getFontHeight();
                            int infoY = 98 + hudSprites[2].getFrameHeight(0);
                            drawText(fonts[3], 4, GameMain.getText(296), 120, infoY, 17);
                            int textY = infoY + (infoHeight + infoSpacing << 1);
                            if(this.cursorIndex == 0) {
                                this.drawWrappedText(fonts[0], 0, GameMain.getText(322), 7, textY, GameMain.screenWidth() - 15,
                                        GameMain.screenHeight() - textY, 0, 20);
                            } else {
                                this.drawWrappedText(fonts[0], 0, GameMain.getText(311 + this.cursorIndex - 1), 7, textY,
                                        GameMain.screenWidth() - 15, GameMain.screenHeight() - textY, 0, 20);
                            }
                        }
                        if(this.counters4[4] != 2) {
                            this.drawFrame();
                        }
                        // While a popup is open, needsRedraw2 stays set, so the map keeps
                        // repainting fully underneath it.
                        if(!popupActive) {
                            this.needsRedraw2 = false;
                        }
                    }
                    if(this.counters4[4] == 0 && this.currentBet == 1) {
                        this.needsRedraw2 = true;
                        this.currentBet = -1;
                    }
                    break;
                }
            case 26:
                {
                    if(keyAction != 1 && keyAction != 8) {
                        if(keyAction == 2 || keyAction == 14) {
                            if(this.cursorIndex < pageCount - 1) {
                                this.cursorIndex++;
                                Sound.play(0, 16, 1, paused2 ? 100 : 0, 0);
                            }
                            this.needsRedraw2 = true;
                        }
                    } else {
                        if(this.cursorIndex > 0) {
                            this.cursorIndex--;
                            Sound.play(0, 16, 1, paused2 ? 100 : 0, 0);
                        }
                        this.needsRedraw2 = true;
                    }
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawFrame();
                    }
                    String title = GameMain.getText(pageTitleId);
                    int line = this.cursorIndex;
                    if(this.needsRedraw2) {
                        if(line > 0 && line < scrollLimit) {
                            this.drawArrow(2, 230, 60, 7, 16777215);
                        }
                        if(line >= 0 && line < scrollLimit - 1) {
                            this.drawArrow(3, 230, 296, 7, 16777215);
                        }
                        int offset = line * 20;
                        this.drawTitle(title);
                        // The bottom 45 pixels are clipped off while the page text is drawn.
                        GameMain.graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight() - 45);
                        fonts[0].reset();
                        this.drawWrappedText(fonts[0], 0, this.label, 10, 60, 220, 260, offset, 20);
                        GameMain.graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                        cursorSprites[1].selectFrame(0);
                        // Each page shows its own rows of entries.
                        switch(offset) {
                            case 0:
                                this.drawEntryRow(78, loadEntries(198), 5);
                                this.drawEntryRow(137, loadEntries(199), 5);
                                this.drawEntryRow(197, loadEntries(200), 4);
                                this.drawEntryRow(256, loadEntries(201), 5);
                                break;
                            case 20:
                                this.drawEntryRow(78, loadEntries(202), 5);
                                this.drawEntryRow(137, loadEntries(203), 5);
                                this.drawEntryRow(197, loadEntries(204), 3);
                                this.drawEntryRow(256, loadEntries(205), 4);
                                break;
                            case 40:
                                this.drawEntryRow(78, loadEntries(206), 2);
                                this.drawEntryRow(137, loadEntries(207), 1);
                                break;
                            default:
                                break;
                        }
                    }
                    this.needsRedraw2 = false;
                    this.handleCommonKeys();
                    break;
                }
            case 27:
                {
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawTitle(GameMain.getText(162));
                        this.drawFrame();
                    }
                    Animation keyFont = fonts[4];
                    sprites[7].paintFrame(GameMain.graphics, 0, 120, 270, 0, 0, 0);
                    String leftText = GameMain.getText(37);
                    keyFont.drawString(GameMain.graphics, leftText, 92, 265, 3);
                    String rightText = GameMain.getText(38);
                    keyFont.drawString(GameMain.graphics, rightText, 150, 265, 3);
                    String upText = GameMain.getText(39);
                    keyFont.drawString(GameMain.graphics, upText, 120, 241, 3);
                    String downText = GameMain.getText(40);
                    keyFont.drawString(GameMain.graphics, downText, 120, 290, 3);
                    this.drawWrappedText(fonts[0], 0, GameMain.getText(113), GameMain.screenWidth() >> 1, 138,
                            GameMain.screenWidth() - 30, GameMain.screenHeight(), 0, 3);
                    this.needsRedraw2 = false;
                    this.handleCommonKeys();
                    break;
                }
            case 34:
                this.updateConfirm();
                this.handleCommonKeys();
                break;
            case 35:
                this.updateRecords();
                this.handleCommonKeys();
                break;
            case 36:
                {
                    this.drawListMenu();
                    this.navigateMenu();
                    // A choice is taken only while menuDepth is below 10. Going back pops a level
                    // only above the root and when menuTable[screen][5] is not -1.
                    if(keyAction != 18 && keyAction != 5 && keyAction != 11 || this.menuDepth >= 10) {
                        if(keyAction == 19 && this.menuDepth > 0 && menuTable[this.menuStack[this.menuDepth]][5] != -1) {
                            this.menuDepth--;
                            this.openScreen(this.menuStack[this.menuDepth]);
                            this.needsRedraw2 = true;
                        }
                        break;
                    }
                    // chosenIndex is zero-based and chosenNumber is one-based.
                    chosenNumber = (chosenIndex = this.menuSelection) + 1;
                    this.applyChoice();
                    this.triggerEvent(2);
                    if(returnToMap) {
                        this.enterMap();
                        this.selectOption(0);
                        this.needsRedraw2 = true;
                        this.setState(4);
                        returnToMap = false;
                        break;
                    }
                    keyAction = 19;
                    this.handleCommonKeys();
                    GameMain.clearKeys();
                    break;
                }
            case 38:
                {
                    int spacing = fonts[3].getSpacing();
                    int fontHeight = fonts[3].getFontHeight();
                    if(this.needsRedraw2) {
                        int top = this.menuTop;
                        int region = this.counters4[0];
                        this.drawScene();
                        drawText(fonts[2], 0, GameMain.getText(region + 253), GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 4, 17);
                        this.drawFrame();
                        int y = top + (spacing + fontHeight);
                        for(int item = 0; item < this.menuItemCount; item++) {
                            int highlight = 0;
                            if(this.menuSelection == item) {
                                highlight = 1;
                            }
                            // Each item has two columns in rewardTable[region], starting at column
                            // 2: a type (0 uses text 235, 1 uses text 236) and an amount. Item 1
                            // uses columns 4 and 5.
                            if(rewardTable[region][2 + (item << 1)] == 0) {
                                this.drawMenuLine(GameMain.getText(235) + " " + rewardTable[region][2 + (item << 1) + 1], y, highlight, false);
                            }
                            if(rewardTable[region][2 + (item << 1)] == 1) {
                                this.drawMenuLine(GameMain.getText(236) + " " + rewardTable[region][2 + (item << 1) + 1], y, highlight, false);
                            }
                            // Rows are two line heights apart.
                            y += spacing + fontHeight << 1;
                        }
                        this.needsRedraw2 = false;
                    }
                    this.navigateMenu();
                    this.handleCommonKeys();
                    break;
                }
            case 39:
                this.drawSettings(false);
                this.handleCommonKeys();
                break;
            case 101:
                {
                    if(this.menuDepth > 1 && this.menuStack[this.menuDepth - 1] == 39 || this.menuStack[this.menuDepth] == 151) {
                        drawBackground();
                    } else {
                        this.drawScene();
                    }
                    this.drawWrappedText(fonts[3], 1, this.loadText(446), 120, 160, GameMain.screenWidth() - 10, GameMain.screenHeight(), 0, 33);
                    this.drawWrappedText(fonts[3], 4, this.loadText(447), 120, 240, GameMain.screenWidth() - 10, GameMain.screenHeight(), 0, 3);
                    this.drawFrame();
                    // On screen 151, key 19 pops one level, shows noticeText and restores the menu
                    // mode saved in resumeHigh and resumeLow.
                    if(GameMain.keyStates[19] < 0) {
                        if(this.menuStack[this.menuDepth] != 151) {
                            this.handleCommonKeys();
                            break;
                        }
                        this.menuDepth--;
                        this.dirty2 = false;
                        this.needsRedraw2 = true;
                        GameMain.showNotice(noticeText, 3);
                        this.setMenuMode(this.resumeHigh, this.resumeLow);
                        break;
                    }
                    if(GameMain.keyStates[11] >= 0 && GameMain.keyStates[5] >= 0 && GameMain.keyStates[18] >= 0) {
                        break;
                    }
                    // A confirming key only restores the saved status text.
                    GameMain.statusText = savedStatusText;
                    break;
                }
            case 102:
                {
                    this.updateOverlay();
                    Graphics graphics = GameMain.graphics;
                    overlay.paint(graphics);
                    break;
                }
            case 103:
                {
                    this.updateOverlay();
                    Graphics graphics = GameMain.graphics;
                    overlay.paint(graphics);
                    break;
                }
            default:
                {
                    if(this.menuItemCount != 0 && this.menuSelection < this.menuItemCount) {
                        short item = menuTable[this.menuStack[this.menuDepth]][6 + this.menuSelection];
                        if(menuTable[item][3] == 9) {
                            // Multi-tap text entry on the number keys.
                            boolean changed = false;
                            tickA += GameMain.frameTime;
                            if((scrollOffset = GameMain.readKey()) >= 6 && scrollOffset <= 15) {
                                // A digit key 6..15 appends the first letter of keyLetters[key -
                                // 6] in three cases: a different key was pressed last, the key has
                                // a single letter, or more than 800 frameTime units have passed.
                                // Otherwise the last character cycles through that key's letters.
                                // The text is capped at 8 characters.
                                if(this.textBuffer.length() < 8 && (scrollOffset != bonusCount || keyLetters[scrollOffset - 6].length == 1 || tickA > 800)) {
                                    this.textBuffer.append(keyLetters[scrollOffset - 6][0]);
                                    tickA = 0;
                                    tickB = 0;
                                } else if(this.textBuffer.length() <= 8) {
                                    if(tickB >= keyLetters[scrollOffset - 6].length) {
                                        tickB = 0;
                                    }
                                    if(this.textBuffer.length() > 0) {
                                        this.textBuffer.setCharAt(this.textBuffer.length() - 1, keyLetters[scrollOffset - 6][tickB]);
                                    }
                                }
                                bonusCount = scrollOffset;
                                // tickB is the index of the next letter for the same key, wrapping
                                // with the key's letter count. Three quick presses give letters 0,
                                // 1 and 2.
                                tickB = (tickB + 1) % keyLetters[scrollOffset - 6].length;
                                tickA = 0;
                                changed = true;
                            } else if(GameMain.keyStates[17] < 0) {
                                tickA = 0;
                                if(this.textBuffer.length() > 0 && this.textBuffer.length() <= 8) {
                                    this.textBuffer.deleteCharAt(this.textBuffer.length() - 1);
                                    bonusCount = 0;
                                    tickB = 0;
                                    changed = true;
                                }
                            }
                            // Only lengths 2 and 3 switch the menu mode. The mode set at length 2
                            // stays for lengths 0 and 1, and the mode set at 3 stays up to 8.
                            if(changed && (this.textBuffer.length() == 2 || this.textBuffer.length() == 3)) {
                                this.needsRedraw2 = true;
                                if(this.textBuffer.length() == 3) {
                                    this.setMenuMode(1, menuTable[this.menuStack[this.menuDepth]][5]);
                                } else {
                                    this.setMenuMode(-1, menuTable[this.menuStack[this.menuDepth]][5]);
                                }
                            }
                            // The digit is consumed so navigateMenu and handleCommonKeys do not
                            // act on it as well.
                            if(changed) {
                                keyAction = -1;
                            }
                        }
                    }
                    this.updateMenuInput();
                    this.navigateMenu();
                    this.handleCommonKeys();
                    // Cards 4, 34, 35, 38 and 39 have their own cases above. They can only match
                    // here because updateMenuInput, navigateMenu or handleCommonKeys changed
                    // cardCount this frame. These cards return without drawGameScreen and without
                    // drawing the popup.
                    if(!this.dirty2 && this.cardCount == 23 || !this.dirty2 && this.cardCount == 41 && GameMain.gameState == 16
                            || this.cardCount == 4 || this.cardCount == 34 || this.cardCount == 37
                            || this.cardCount == 39 || this.cardCount == 38 || this.cardCount == 35) {
                        if(this.cardCount == 4) {
                            this.drawMapOverlay();
                        }
                        return;
                    }
                    // The switch value was read once, so these cards can also only appear here
                    // after a change made during this frame. They are left undrawn by
                    // drawGameScreen.
                    if(this.cardCount != 2 && this.cardCount != 26 && this.cardCount != 27 && this.cardCount != 36
                            && this.cardCount != 17 && this.cardCount != -1 && this.cardCount != 47 && this.cardCount != 101) {
                        this.drawGameScreen();
                        this.needsRedraw2 = false;
                    }
                    // Card 17 is covered by a full 240 by 320 fill.
                    if(this.cardCount == 17) {
                        GameMain.graphics.setColor(524288);
                        GameMain.graphics.fillRect(0, 0, 240, 320);
                    }
                    break;
                }
        }
        if(popupActive) {
            this.drawPopup();
        }
    }
}

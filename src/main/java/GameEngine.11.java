import javax.microedition.lcdui.Graphics;

/**
 * Screen logic on top of GameMain. Most fields are static, so they are shared by every instance.
 */
public final class GameEngine extends GameMain {
    // Per-frame input handling and drawing of the current menu screen.
    private void updateMenu() {
        // A resume forces a full repaint and a frame redraw, because the screens below draw only
        // while needsRedraw2 or actionPending is set. The dialog choice also goes back to false.
        if(GameMain.pauseRequested) {
            this.confirmFlag = false;
            this.needsRedraw2 = true;
            this.actionPending = true;
        }
        // hudSprites[0] is dropped unless a return to the map is pending.
        if(hudSprites[0] != null && !selectionLocked) {
            hudSprites[0] = null;
        }
        mode2 = GameMain.getKey();
        // While a popup is open, it takes the input for this frame. When it closes, the menu mode
        // saved in menuOriginX and menuOriginY is put back. Cards 20 to 22 shown in mode (1, -1) are
        // also left through a synthesized key 19.
        if(debugMode) {
            messageTimer = 0;
            this.updateMessage();
            if(!debugMode) {
                if(this.cardCount >= 20 && this.cardCount <= 22 && drawColorHigh == 1 && drawColorLow == -1) {
                    mode2 = 19;
                    this.processTurn();
                    GameMain.clearKeys();
                }
                this.setMenuSelection(this.menuOriginX, this.menuOriginY);
            }
            // Without a resume, the screen under the popup is not redrawn. After a resume, the
            // code falls through so the whole screen is repainted.
            if(!GameMain.pauseRequested) {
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
                            this.drawOverlay();
                        }
                    }
                    if(this.cardCount != 94 && this.cardCount != 95 && this.cardCount != 96) {
                        this.drawDialog("" + GameMain.getText(savedX), GameMain.getText(savedY),
                                GameMain.getText(savedZ), this.confirmFlag);
                    } else {
                        this.drawDialog(GameMain.getText(savedX), GameMain.getText(savedY),
                                GameMain.getText(savedZ), this.confirmFlag);
                    }
                    if(this.actionPending || this.needsRedraw2) {
                        this.drawMenuLabels();
                    }
                    this.needsRedraw2 = false;
                    if(mode2 != 1 && mode2 != 2 && mode2 != 8 && mode2 != 14) {
                        if(mode2 != 18 && mode2 != 5 && mode2 != 11) {
                            if(mode2 == 19) {
                                this.processTurn();
                            }
                        } else {
                            // The confirming key is consumed here; later steps that need a key set
                            // mode2 themselves.
                            mode2 = -1;
                            // A dialog with title 335 is opened below by saveState(335, ...)
                            // together with mPushMenu(34). Declining it therefore drops two stack
                            // entries.
                            if(savedX != 323 && savedX != 346) {
                                if(savedX == 335) {
                                    if(!this.confirmFlag) {
                                        this.stackTop -= 2;
                                        this.mSetSubMenuText(this.actionQueue[this.stackTop]);
                                        this.needsRedraw2 = true;
                                    } else {
                                        this.saveBuffer[129] = 0;
                                        this.saveProgress(true);
                                        this.stackTop--;
                                        // A slot with an empty name goes to name entry (screen 53)
                                        // with a fresh buffer. A named slot goes to screen 26.
                                        if(this.labels2[this.gridSize].length() == 0) {
                                            this.textBuffer = new StringBuffer();
                                            this.inputMode = 0;
                                            this.mSetSubMenuText(53);
                                        } else {
                                            this.mSetSubMenuText(26);
                                        }
                                        this.needsRedraw2 = true;
                                    }
                                } else if(this.confirmFlag) {
                                    switch(this.cardCount) {
                                        case -1:
                                            this.setPhase(20);
                                            break;
                                        case 18:
                                            this.saveProgress(true);
                                            this.stackTop = 0;
                                            this.mSetSubMenuText(0);
                                            this.needsRedraw2 = true;
                                            break;
                                        case 19:
                                        case 20:
                                        case 21:
                                        case 22:
                                            {
                                                // Erase the current save slot.
                                                int slot = this.gridSize;
                                                if(slot == this.gridSize) {
                                                    this.resetSlot();
                                                    this.gridSize = 0;
                                                }
                                                this.labels2[slot] = "";
                                                this.profileSlot = 0;
                                                this.failCount = 0;
                                                this.savedC = 0;
                                                ended = false;
                                                vibrate = false;
                                                resumeFlag = false;
                                                blockCommands = false;
                                                resetPending = false;
                                                this.saveBuffer[129] = 0;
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
                                                // Key 19 is synthesized so processTurn leaves
                                                // the dialog. clearKeys then stops the real key
                                                // state from acting again next frame.
                                                mode2 = 19;
                                                this.processTurn();
                                                GameMain.clearKeys();
                                                break;
                                            }
                                        case 25:
                                        case 47:
                                            this.beginTurn();
                                            break;
                                        case 94:
                                        case 95:
                                            // Card 95 sets classroomFlag. Card 94 clears
                                            // classroomFlag and sets needsClear.
                                            if(this.cardCount == 95) {
                                                classroomFlag = true;
                                            } else {
                                                classroomFlag = false;
                                                needsClear = true;
                                            }
                                            if(battleFlag) {
                                                battleFlag = false;
                                            }
                                            if(allRight) {
                                                allRight = false;
                                            }
                                            transitioning = false;
                                            flags &= ~0x2000;
                                            this.cursorSpeed = 5;
                                            this.needsRedraw2 = true;
                                            this.setPhase(8);
                                            break;
                                        case 96:
                                            this.setPhase(20);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    mode2 = 19;
                                    this.processTurn();
                                    GameMain.clearKeys();
                                }
                            } else if(this.confirmFlag && savedX == 323) {
                                if(this.saveBuffer[135] == this.counters4[4]) {
                                    if(this.counters4[4] == 1 && this.saveBuffer[148] != this.gridSize) {
                                        this.mOpenMenu(0);
                                        this.needsRedraw2 = true;
                                    } else {
                                        this.loadState();
                                    }
                                } else {
                                    this.mOpenMenu(0);
                                    this.needsRedraw2 = true;
                                }
                            } else {
                                // Any other case, meaning a 346 dialog or a declined 323, asks
                                // again with dialog 335 stacked on top.
                                saveState(335, 220, 221);
                                this.mPushMenu(34);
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
                    if(this.needsRedraw2 && this.actionQueue[this.stackTop] == 34) {
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if(mode2 != 1 && mode2 != 8) {
                        if(mode2 == 2 || mode2 == 14) {
                            if(this.cursorIndex < phaseA - 1) {
                                this.cursorIndex++;
                                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                            }
                            this.needsRedraw2 = true;
                        }
                    } else {
                        if(this.cursorIndex > 0) {
                            this.cursorIndex--;
                            SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                        }
                        this.needsRedraw2 = true;
                    }
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawMenuLabels();
                    }
                    String title = GameMain.getText(phaseB);
                    int line = this.cursorIndex;
                    if(this.needsRedraw2) {
                        if(line > 0 && line < phaseC) {
                            this.drawWipe(2, 230, 60, 7, 16777215);
                        }
                        if(line >= 0 && line < phaseC - 1) {
                            this.drawWipe(3, 230, 296, 7, 16777215);
                        }
                        int offset = line * 20;
                        this.showMessage(title);
                        this.drawScrollText(textRenderers[0], 0, this.label, 10, 60, 220, 240, offset, 20, 20);
                    }
                    this.needsRedraw2 = false;
                    this.processTurn();
                    break;
                }
            case 3:
                {
                    this.processTurn();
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
                        // The text moves at most one shift per frame. frameCount is reset
                        // after each step, so time beyond 20 is dropped.
                        if(this.frameCount > 20) {
                            this.barState += this.shift;
                            // With the default step of -1, nothing is clamped. The text just
                            // scrolls up until it reaches scrollTarget, and then a synthesized key 19
                            // leaves the screen.
                            if(this.shift != -1) {
                                if(this.barState > 240) {
                                    this.barState = 240;
                                } else if(this.barState <= this.scrollTarget) {
                                    this.barState = this.scrollTarget;
                                }
                            }
                            if(this.barState <= this.scrollTarget) {
                                mode2 = 19;
                                this.processTurn();
                                GameMain.clearKeys();
                            }
                            this.frameCount = 0;
                        }
                    }
                    this.needsRedraw2 = true;
                    this.drawOverlay2();
                    if(this.finished) {
                        textRenderers[0].drawWrappedText(GameMain.graphics, this.label, Animation.wrapBuffer, GameMain.screenWidth() >> 1,
                                this.barState, 0, Animation.wrapBuffer.length, 17);
                    }
                    // The bars are painted after the text so they cover it at the top and bottom.
                    GameMain.setColor(0);
                    GameMain.fillRect(0, 0, GameMain.screenWidth(), this.animPhase);
                    GameMain.fillRect(0, GameMain.screenHeight() - this.animPhase, GameMain.screenWidth(), this.animPhase);
                    this.drawMenuLabels();
                    break;
                }
            case 4:
                {
                    if(this.counters4[4] == 2) {
                        // Automatic walk along the regions, one step every 800 ms.
                        if(this.cursorIndex != this.retryCount3 || boxHeight == 0) {
                            this.scrollStep += GameMain.frameTime;
                            if(this.scrollStep >= 800) {
                                this.scrollStep = 0;
                                // The walk pauses while the cursor is still easing onto region
                                // retryCount3. Once it settles, one more step goes to retryCount3
                                // + 1, and the next tick after that ends the walk with state 12.
                                // Reaching the last region ends it the same way.
                                if(this.cursorIndex - 1 == this.retryCount3 || this.cursorIndex >= boxTop - 1) {
                                    this.setPhase(12);
                                    // This break leaves the whole states switch, so the map is not
                                    // drawn this frame; only the popup check at the end still
                                    // runs.
                                    break;
                                }
                                this.cursorIndex++;
                                boxHeight = 1;
                                this.pageWidth = hudSprites[2].getFrameX(0, this.cursorIndex + boxWidth) + (GameMain.screenWidth() >> 1);
                                this.visibleSlots = hudSprites[2].getFrameY(0, this.cursorIndex + boxWidth) + 128;
                                this.needsRedraw2 = true;
                            }
                        }
                    } else {
                        // scrollPos cycles 0 to 3, so the arrows below shift by 0 or 1 pixel.
                        this.scrollPos = this.scrollPos + 1 & 3;
                        if(mode2 != 3 && mode2 != 10) {
                            if(mode2 != 4 && mode2 != 12) {
                                // Confirming is accepted only while the cursor is at rest. In mode
                                // 1 it opens the list with iconCount set to pageY2 - 1, which
                                // becomes -1 for an empty list.
                                if(boxHeight == 0 && (mode2 == 5 || mode2 == 11 || mode2 == 18)) {
                                    if(this.counters4[4] == 0) {
                                        this.processTurn();
                                    } else if(this.counters4[4] == 1) {
                                        iconCount = this.pageY2 - 1;
                                        boxHeight = 3;
                                        this.needsRedraw2 = true;
                                        mode2 = -1;
                                    }
                                } else if(mode2 == 19) {
                                    // Key 19 leaves the map when no list is open. With a list
                                    // open, it only closes the list.
                                    if(boxHeight < 3) {
                                        this.processTurn();
                                        break;
                                    }
                                    boxHeight = 0;
                                    this.needsRedraw2 = true;
                                }
                            } else if(this.cursorIndex < this.itemCount2 - 1) {
                                this.cursorIndex++;
                                boxHeight = 1;
                                this.pageWidth = hudSprites[2].getFrameX(0, this.cursorIndex + boxWidth) + (GameMain.screenWidth() >> 1);
                                this.visibleSlots = hudSprites[2].getFrameY(0, this.cursorIndex + boxWidth) + 128;
                                this.updateSlotCursor();
                                this.needsRedraw2 = true;
                            }
                        } else if(this.cursorIndex > 0 && this.counters4[4] != 0 || this.cursorIndex > 1 && this.counters4[4] == 0) {
                            this.cursorIndex--;
                            boxHeight = 1;
                            this.pageWidth = hudSprites[2].getFrameX(0, this.cursorIndex + boxWidth) + (GameMain.screenWidth() >> 1);
                            this.visibleSlots = hudSprites[2].getFrameY(0, this.cursorIndex + boxWidth) + 128;
                            this.updateSlotCursor();
                            this.needsRedraw2 = true;
                        }
                    }
                    switch(boxHeight) {
                        case 1:
                            // Ease the cursor halfway towards its target each frame.
                            this.pageX += this.pageWidth - this.pageX >> 1;
                            this.pageY += this.visibleSlots - this.pageY >> 1;
                            if(this.pageWidth - this.pageX >> 1 == 0 && this.visibleSlots - this.pageY >> 1 == 0) {
                                boxHeight = 2;
                            }
                            this.needsRedraw2 = true;
                            break;
                        case 2:
                            this.pageX = this.pageWidth;
                            this.pageY = this.visibleSlots;
                            boxHeight = 0;
                            this.needsRedraw2 = true;
                            break;
                        case 3:
                            // An empty list closes at once without being drawn.
                            if(iconCount == -1) {
                                boxHeight = 0;
                                break;
                            }
                            boxHeight = 4;
                            this.needsRedraw2 = true;
                            break;
                        case 4:
                            if(mode2 != 1 && mode2 != 8) {
                                if(mode2 != 2 && mode2 != 14) {
                                    if(mode2 != 5 && mode2 != 11 && mode2 != 18) {
                                        break;
                                    }
                                    this.processTurn();
                                    if(debugMode) {
                                        break;
                                    }
                                    // If processTurn opened a popup, only the inner switch is
                                    // left so the map is still drawn beneath it. Otherwise the
                                    // rest of this card's drawing is skipped.
                                    break states;
                                }
                                if(this.rowHeight < this.pageY2 - 1) {
                                    this.rowHeight++;
                                    this.needsRedraw2 = true;
                                }
                                break;
                            }
                            if(this.rowHeight > 0) {
                                this.rowHeight--;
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
                        this.menuOriginX = drawColorHigh;
                        this.menuOriginY = drawColorLow;
                        this.setMenuSelection(1, -1);
                        this.showMessage(GameMain.getText(294) + " \\3" + GameMain.getText(253 + this.countActiveSlots() - 1),
                                false);
                    }
                    Animation font = textRenderers[0];
                    int spacing = font.getLineSpacing();
                    int fontHeight = font.getFontHeight();
                    if(this.needsRedraw2) {
                        this.drawOverlay2();
                    }
                    int left = GameMain.screenWidth() >> 4;
                    int y = 53;
                    if(this.counters4[4] == 1) {
                        if(this.needsRedraw2) {
                            drawLabel(textRenderers[0], 0, this.labels2[this.gridSize], left, 53, 6);
                        }
                        // Mode 1 adds the slot name and the slot's value grid[slot][1] as two
                        // rows, pushing the region row down by two line heights.
                        int rowY = 53 + (spacing + fontHeight);
                        String caption = GameMain.getText(92) + ": ";
                        font.measure(caption);
                        if(this.needsRedraw2) {
                            drawLabel(textRenderers[0], 0, caption, left, rowY, 6);
                            drawLabel(textRenderers[0], 0, formatAmount(this.grid[this.gridSize][1]), left + Animation.lastWidth, rowY, 6);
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
                        this.drawOverlay2();
                        GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                    }
                    drawLabel(textRenderers[0], 0, regionCaption, left, y, 20);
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
                        this.drawWipe(0, x - (this.scrollPos >> 1), y + 5, 10, 0);
                        this.drawWipe(0, x - (this.scrollPos >> 1), y + 5, 7, 16777215);
                    }
                    x += 7;
                    drawLabel(textRenderers[0], 0, regionName, x, y, 20);
                    int rightX = x + (Animation.lastWidth + 3);
                    // The right arrow is hidden only on the last item, itemCount2 - 1.
                    if(this.cursorIndex != this.itemCount2 - 1) {
                        this.drawWipe(1, rightX + (this.scrollPos >> 1), y + 5, 10, 0);
                        this.drawWipe(1, rightX + (this.scrollPos >> 1), y + 5, 7, 16777215);
                    }
                    if(this.needsRedraw2) {
                        this.drawSlotIcons();
                        int cx = this.pageX;
                        int cy = this.pageY;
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
                        if(boxHeight == 0) {
                            String markerLabel;
                            if(this.cursorIndex == 0) {
                                markerLabel = GameMain.getText(321);
                            } else {
                                markerLabel = GameMain.getText(253 + this.cursorIndex - 1);
                            }
                            // The label goes on the side of the marker facing the screen centre so
                            // it stays on screen.
                            if(cx > GameMain.screenWidth() >> 1) {
                                drawLabel(textRenderers[0], 0, markerLabel, cx - markerWidth, cy, 40);
                            } else {
                                drawLabel(textRenderers[0], 0, markerLabel, cx + markerWidth, cy, 36);
                            }
                        }
                        if(boxHeight >= 3 && this.counters4[4] == 1) {
                            this.drawDetailPanel();
                        } else if(this.counters4[4] != 2) {
                            int infoSpacing = textRenderers[0].getLineSpacing();
                            int infoHeight = textRenderers[0].getFontHeight();
                            int infoY = 98 + hudSprites[2].getFrameHeight(0);
                            drawLabel(textRenderers[3], 4, GameMain.getText(296), 120, infoY, 17);
                            int textY = infoY + (infoHeight + infoSpacing << 1);
                            if(this.cursorIndex == 0) {
                                this.drawLabelEx(textRenderers[0], 0, GameMain.getText(322), 7, textY, GameMain.screenWidth() - 15,
                                        GameMain.screenHeight() - textY, 0, 20);
                            } else {
                                this.drawLabelEx(textRenderers[0], 0, GameMain.getText(311 + this.cursorIndex - 1), 7, textY,
                                        GameMain.screenWidth() - 15, GameMain.screenHeight() - textY, 0, 20);
                            }
                        }
                        if(this.counters4[4] != 2) {
                            this.drawMenuLabels();
                        }
                        // While a popup is open, needsRedraw2 stays set, so the map keeps
                        // repainting fully underneath it.
                        if(!debugMode) {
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
                    if(mode2 != 1 && mode2 != 8) {
                        if(mode2 == 2 || mode2 == 14) {
                            if(this.cursorIndex < phaseA - 1) {
                                this.cursorIndex++;
                                SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                            }
                            this.needsRedraw2 = true;
                        }
                    } else {
                        if(this.cursorIndex > 0) {
                            this.cursorIndex--;
                            SoundPlayer.enqueue(0, 16, 1, paused2 ? 100 : 0, 0);
                        }
                        this.needsRedraw2 = true;
                    }
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawMenuLabels();
                    }
                    String title = GameMain.getText(phaseB);
                    int line = this.cursorIndex;
                    if(this.needsRedraw2) {
                        if(line > 0 && line < phaseC) {
                            this.drawWipe(2, 230, 60, 7, 16777215);
                        }
                        if(line >= 0 && line < phaseC - 1) {
                            this.drawWipe(3, 230, 296, 7, 16777215);
                        }
                        int offset = line * 20;
                        this.showMessage(title);
                        // The bottom 45 pixels are clipped off while the page text is drawn.
                        GameMain.graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight() - 45);
                        textRenderers[0].resetPalette();
                        this.drawLabelEx(textRenderers[0], 0, this.label, 10, 60, 220, 260, offset, 20);
                        GameMain.graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                        cursorSprites[1].setPalette(0);
                        // Each page shows its own rows of entries.
                        switch(offset) {
                            case 0:
                                this.drawEntryRow(78, buildSlots(198), 5);
                                this.drawEntryRow(137, buildSlots(199), 5);
                                this.drawEntryRow(197, buildSlots(200), 4);
                                this.drawEntryRow(256, buildSlots(201), 5);
                                break;
                            case 20:
                                this.drawEntryRow(78, buildSlots(202), 5);
                                this.drawEntryRow(137, buildSlots(203), 5);
                                this.drawEntryRow(197, buildSlots(204), 3);
                                this.drawEntryRow(256, buildSlots(205), 4);
                                break;
                            case 40:
                                this.drawEntryRow(78, buildSlots(206), 2);
                                this.drawEntryRow(137, buildSlots(207), 1);
                                break;
                            default:
                                break;
                        }
                    }
                    this.needsRedraw2 = false;
                    this.processTurn();
                    break;
                }
            case 27:
                {
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.showMessage(GameMain.getText(162));
                        this.drawMenuLabels();
                    }
                    Animation keyFont = textRenderers[4];
                    sprites[7].drawFrame(GameMain.graphics, 0, 120, 270, 0, 0, 0);
                    String leftText = GameMain.getText(37);
                    keyFont.drawString(GameMain.graphics, leftText, 92, 265, 3);
                    String rightText = GameMain.getText(38);
                    keyFont.drawString(GameMain.graphics, rightText, 150, 265, 3);
                    String upText = GameMain.getText(39);
                    keyFont.drawString(GameMain.graphics, upText, 120, 241, 3);
                    String downText = GameMain.getText(40);
                    keyFont.drawString(GameMain.graphics, downText, 120, 290, 3);
                    this.drawLabelEx(textRenderers[0], 0, GameMain.getText(113), GameMain.screenWidth() >> 1, 138,
                            GameMain.screenWidth() - 30, GameMain.screenHeight(), 0, 3);
                    this.needsRedraw2 = false;
                    this.processTurn();
                    break;
                }
            case 34:
                this.drawResults();
                this.processTurn();
                break;
            case 35:
                this.drawCityPanel();
                this.processTurn();
                break;
            case 36:
                {
                    this.drawLanguageMenu();
                    this.navigateMenu();
                    // A choice is taken only while stackTop is below 10. Going back pops a level
                    // only above the root and when spriteTable[screen][5] is not -1.
                    if(mode2 != 18 && mode2 != 5 && mode2 != 11 || this.stackTop >= 10) {
                        if(mode2 == 19 && this.stackTop > 0 && spriteTable[this.actionQueue[this.stackTop]][5] != -1) {
                            this.stackTop--;
                            this.mSetSubMenuText(this.actionQueue[this.stackTop]);
                            this.needsRedraw2 = true;
                        }
                        break;
                    }
                    // difficultyLevel is zero-based and stateCounter is one-based.
                    stateCounter = (difficultyLevel = this.focusIndex) + 1;
                    this.loadLanguage();
                    this.writeSaveRecord(2);
                    if(selectionLocked) {
                        this.enterMap();
                        this.mOpenMenu(0);
                        this.needsRedraw2 = true;
                        this.setPhase(4);
                        selectionLocked = false;
                        break;
                    }
                    mode2 = 19;
                    this.processTurn();
                    GameMain.clearKeys();
                    break;
                }
            case 38:
                {
                    int spacing = textRenderers[3].getLineSpacing();
                    int fontHeight = textRenderers[3].getFontHeight();
                    if(this.needsRedraw2) {
                        int top = this.menuAnimStart;
                        int region = this.counters4[0];
                        this.drawOverlay2();
                        drawLabel(textRenderers[2], 0, GameMain.getText(region + 253), GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 4, 17);
                        this.drawMenuLabels();
                        int y = top + (spacing + fontHeight);
                        for(int item = 0; item < this.itemCount2; item++) {
                            int highlight = 0;
                            if(this.focusIndex == item) {
                                highlight = 1;
                            }
                            // Each item has two columns in stageTable[region], starting at column
                            // 2: a type (0 uses text 235, 1 uses text 236) and an amount. Item 1
                            // uses columns 4 and 5.
                            if(stageTable[region][2 + (item << 1)] == 0) {
                                this.drawMenuLine(GameMain.getText(235) + " " + stageTable[region][2 + (item << 1) + 1], y, highlight, false);
                            }
                            if(stageTable[region][2 + (item << 1)] == 1) {
                                this.drawMenuLine(GameMain.getText(236) + " " + stageTable[region][2 + (item << 1) + 1], y, highlight, false);
                            }
                            // Rows are two line heights apart.
                            y += spacing + fontHeight << 1;
                        }
                        this.needsRedraw2 = false;
                    }
                    this.navigateMenu();
                    this.processTurn();
                    break;
                }
            case 39:
                this.drawStatsPanel(false);
                this.processTurn();
                break;
            case 101:
                {
                    if(this.stackTop > 1 && this.actionQueue[this.stackTop - 1] == 39 || this.actionQueue[this.stackTop] == 151) {
                        drawBackground();
                    } else {
                        this.drawOverlay2();
                    }
                    this.drawLabelEx(textRenderers[3], 1, this.formatMessage(446), 120, 160, GameMain.screenWidth() - 10, GameMain.screenHeight(), 0, 33);
                    this.drawLabelEx(textRenderers[3], 4, this.formatMessage(447), 120, 240, GameMain.screenWidth() - 10, GameMain.screenHeight(), 0, 3);
                    this.drawMenuLabels();
                    // On screen 151, key 19 pops one level, shows dialogText and restores the menu
                    // mode saved in lastSelectionA and lastSelectionB.
                    if(GameMain.keyStates[19] < 0) {
                        if(this.actionQueue[this.stackTop] != 151) {
                            this.processTurn();
                            break;
                        }
                        this.stackTop--;
                        this.dirty2 = false;
                        this.needsRedraw2 = true;
                        GameMain.loadTextPack(dialogText, 3);
                        this.setMenuSelection(this.lastSelectionA, this.lastSelectionB);
                        break;
                    }
                    if(GameMain.keyStates[11] >= 0 && GameMain.keyStates[5] >= 0 && GameMain.keyStates[18] >= 0) {
                        break;
                    }
                    // A confirming key only restores the saved status text.
                    GameMain.statusText = messageText;
                    break;
                }
            case 102:
                {
                    this.handleKeys();
                    Graphics graphics = GameMain.graphics;
                    adBanner.paint(graphics);
                    break;
                }
            case 103:
                {
                    this.handleKeys();
                    Graphics graphics = GameMain.graphics;
                    adBanner.paint(graphics);
                    break;
                }
            default:
                {
                    if(this.itemCount2 != 0 && this.focusIndex < this.itemCount2) {
                        short item = spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex];
                        if(spriteTable[item][3] == 9) {
                            // Multi-tap text entry on the number keys.
                            boolean changed = false;
                            fadeTimer += GameMain.frameTime;
                            if((choiceIndex = GameMain.getKey()) >= 6 && choiceIndex <= 15) {
                                // A digit key 6..15 appends the first letter of keyLetters[key -
                                // 6] in three cases: a different key was pressed last, the key has
                                // a single letter, or more than 800 frameTime units have passed.
                                // Otherwise the last character cycles through that key's letters.
                                // The text is capped at 8 characters.
                                if(this.textBuffer.length() < 8 && (choiceIndex != bonusCount || keyLetters[choiceIndex - 6].length == 1 || fadeTimer > 800)) {
                                    this.textBuffer.append(keyLetters[choiceIndex - 6][0]);
                                    fadeTimer = 0;
                                    tickB = 0;
                                } else if(this.textBuffer.length() <= 8) {
                                    if(tickB >= keyLetters[choiceIndex - 6].length) {
                                        tickB = 0;
                                    }
                                    if(this.textBuffer.length() > 0) {
                                        this.textBuffer.setCharAt(this.textBuffer.length() - 1, keyLetters[choiceIndex - 6][tickB]);
                                    }
                                }
                                bonusCount = choiceIndex;
                                // tickB is the index of the next letter for the same key, wrapping
                                // with the key's letter count. Three quick presses give letters 0,
                                // 1 and 2.
                                tickB = (tickB + 1) % keyLetters[choiceIndex - 6].length;
                                fadeTimer = 0;
                                changed = true;
                            } else if(GameMain.keyStates[17] < 0) {
                                fadeTimer = 0;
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
                                    this.setMenuSelection(1, spriteTable[this.actionQueue[this.stackTop]][5]);
                                } else {
                                    this.setMenuSelection(-1, spriteTable[this.actionQueue[this.stackTop]][5]);
                                }
                            }
                            // The digit is consumed so navigateMenu and processTurn do not
                            // act on it as well.
                            if(changed) {
                                mode2 = -1;
                            }
                        }
                    }
                    this.dispatchAction();
                    this.navigateMenu();
                    this.processTurn();
                    // Cards 4, 34, 35, 38 and 39 have their own cases above. They can only match
                    // here because dispatchAction, navigateMenu or processTurn changed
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
        if(debugMode) {
            this.drawMessage();
        }
    }
}

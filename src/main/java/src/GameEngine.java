import javax.microedition.lcdui.Graphics;

public final class GameEngine extends GameMain {
    /**
     * Each case resets the fields that the new state relies on and then records the state.
     * Unlisted values are ignored.
     */
    private void setState(byte newState) {
      // This runs before the switch. Any transition out of state 12, or a repeated entry into it,
      // stops channel 0 while it plays sound 3.
      if (this.state == 12 && SoundPlayer.isStarted(0) && SoundPlayer.getCurrentId(0) == 3) {
	SoundPlayer.stopChannel(0);
      }

      switch(newState) {
        case 1: {
          this.cursorVisible = false;
          this.cursorPos = 0;
          this.dirty = false;
          this.dirty2 = false;
          this.needsRedraw2 = true;
          confirmed = false;
          this.helpOpen = false;
          this.flagB = false;
          this.mode = 0;
          this.subState = -1;
          this.scrollOffset2 = 2000;
          // counters2[0] counts only entries from a different state. The menu selection below is
          // set only while that count is at most 1.
          if (this.state != newState) {
            this.counters2[0]++;
          }

          this.frameDelay = 6;
          if (this.counters2[0] <= 1) {
            this.setMenuSelection(4, 11);
          }

          // lastKey2 starts at -1 and is only set by trySaveState. The retry count therefore
          // survives a return to state 1 after a saved interruption.
          if (lastKey2 < 0) {
            this.retryCount = 0;
          }
          this.state = newState;
          break;
        }
        case 2: {
          this.helpOpen = false;
          this.flagB = false;
          this.blinkTimer2 = 0;
          this.flagA = true;
          this.frameCount = 0;
          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 3: {
          this.bonusTimer = 0;
          boolean previousFlagA = this.flagA;
          this.finished = true;
          if (session.getPhase() == 3) {
             // Each of rounds 3 to 5 raises difficulty to a floor (0, 3 or 4) and never lowers it.
             // Any other round resets it to 0.
             if (this.difficulty < 0) {
                this.difficulty = 0;
             }
          } else if (session.getPhase() == 4) {
             if (this.difficulty < 3) {
                this.difficulty = 3;
             }
          } else if (session.getPhase() == 5) {
             if (this.difficulty < 4) {
                this.difficulty = 4;
             }
          } else {
             this.difficulty = 0;
          }

          this.clearFlag = false;
          if (session.getPhase() > 1) {
            autoSave = false;
          }

          this.frameCount = 0;
          this.needsRedraw2 = true;
          this.refreshDisplay();
          if (session.getPhase() >= 3) {
            this.subState = -1;
            int color = 4;
            drawColorHigh = 4;
          }
          this.state = newState;
          break;
        }
        case 4: {
          this.needsRedraw2 = true;
          if (session.getActiveCount() > 1 || actor.hasFolded()) {
            this.subState = 5;
            this.setMenuSelection(4, 11);
          } else {
            this.subState = -1;
            int color = 4;
            drawColorHigh = 4;
          }
          this.state = newState;
          break;
        }
        case 5: {
          if (session.getPhase() == 1) {
            if (session.getActiveCount() > 1 || actor.hasFolded()) {
               this.subState = 5;
               this.setMenuSelection(4, 11);
            } else {
               this.subState = -1;
               int color = 4;
               drawColorHigh = 4;
            }
          }

          autoSave = true;
          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 6: {
          this.frameCount = 0;
          boolean previousFlagA = this.flagA;
          this.finished = true;
          this.clearFlag = false;
          this.needsRedraw2 = true;
          if (session.getPhase() >= 3) {
             if (session.getActiveCount() > 1 || actor.hasFolded()) {
                this.subState = 5;
                this.setMenuSelection(4, 11);
             } else {
                this.subState = -1;
                int color = 4;
                drawColorHigh = 4;
             }
          }
          this.state = newState;
          break;
        }
        case 7: {
          if (session.getCurrentSeat().isRunning()) {
            if (!this.flagB) {
              this.animPhase = 0;
              this.finished = false;
              this.subState = 5;
              this.setMenuSelection(4, 11);
            } else {
              this.finished = true;
            }

            this.lastChoice = GameMain.randomInt(0, 3);
            int chosen = this.lastChoice;
            this.blinkTimer2 = 0;
          } else {
            this.animPhase = 0;
            this.blinkTimer2 = 0;
            this.finished = false;
          }

          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 8: {
          this.frameCount = 0;
          if (session.getCurrentSeat().isRunning()) {
            if (!this.flagB) {
               this.subState = 5;
               this.setMenuSelection(4, 11);
            }
          } else {
            autoSave = false;
            if (this.subState == 1) {
               this.setMenuSelection(4, 5);
            } else {
               int color = 4;
               drawColorHigh = 4;
            }
          }

          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 9: {
          if (session.getCurrentSeat().isRunning()) {
            if (!this.flagB) {
              this.animPhase = 52;
              this.finished = false;
              this.subState = 5;
              this.setMenuSelection(4, 11);
            } else {
              this.finished = true;
            }
          } else {
            this.animPhase = 52;
            this.finished = false;
          }

          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 10: {
          this.needsRedraw2 = true;
          if (session.getPhase() > 5) {
            this.subState = -1;
            int color = 4;
            drawColorHigh = 4;
          }
          this.state = newState;
          break;
        }
        case 11: {
          this.clearFlag = false;
          this.needsRedraw2 = true;
          this.subState = -1;
          int color = 4;
          drawColorHigh = 4;
          this.state = newState;
          break;
        }
        // The guard makes finishRound, the round-6 counters and the result sound happen once, even
        // if state 12 is entered again.
        case 12: {
          if (this.state != 12) {
            this.frameCount = 0;
            session.finishRound();
            if (session.getPhase() == 6 && !actor.hasFolded()) {
               this.counters2[8]++;
            }

            if (actor.hasWon()) {
               if (session.getPhase() == 6) {
                  this.counters2[9]++;
               }

               SoundPlayer.enqueue(0, 20, 1, paused2 ? 100 : 0, 0);
             } else {
               SoundPlayer.enqueue(0, 21, 1, paused2 ? 100 : 0, 0);
             }
          }

           if (session.gameOver) {
              autoSave = true;
           }

           this.needsRedraw2 = true;
           this.subState = 5;
           this.setMenuSelection(4, 11);
           this.state = newState;
           break;
        }
        case 13: case 14: {
          autoSave = false;
          GameEngine2.menuRequested = false;
          this.needsRedraw2 = true;
          this.state = newState;
          // The state is assigned above before it is read through self. Entering 14 therefore
          // selects menu state 0, and entering 13 selects menu state 1.
          GameEngine self = this;
          idleTicks = 0;
          if (session.gameMode == 1 && session.playMode != 1) {
            this.applyChanges();
            // Byte 129 is cleared before the save data is built. This only happens in gameMode 1
            // outside playMode 1.
            this.saveBuffer[129] = 0;
            GameEngine copy = this;
            this.buildSaveData(true);
          }

          if (self.state == 14) {
            self.setMenuState(0);
          } else {
            self.setMenuState(1);
          }

          this.subState = -1;
          this.setMenuSelection(1, -1);
          confirmed = true;
          this.computeRates();
          break;
        }
        case 15: {
          this.needsRedraw2 = true;
          this.actionPending = true;
          debugMode = false;
          this.setMenuSelection(1, 6);
          this.state = newState;
          break;
        }
        case 16: {
          this.needsRedraw2 = true;
          autoSave = false;
          this.subState = -1;
          this.state = newState;
          this.setMenuSelection(-1, -1);
          String text;
          if (session.getPlayerCount() > 1) {
            text = GameMain.getText(66);
          } else {
            text = GameMain.getText(65);
          }

          // When a message is already present, a newline is prefixed so the new text starts on its
          // own line.
          if (message == null || message.length() < 1) {
            this.showMessage(text, false);
          } else {
            this.showMessage("\n" + text, false);
          }
          break;
        }
        case 18: {
          dwellTicks = 0;
          this.setMenuSelection(-1, -1);
          this.state = newState;
          this.needsRedraw2 = true;
          this.actionPending = true;
          break;
        }
        case 21: {
          dwellTicks = 0;
          this.setMenuSelection(1, -1);
          this.state = newState;
          this.needsRedraw2 = true;
          this.actionPending = true;
          GameMain.clearKeys();
          break;
        }
        case 22: {
          dwellTicks = 0;
          this.setMenuSelection(1, 5);
          this.state = newState;
          this.needsRedraw2 = true;
          this.actionPending = true;
          break;
        }
        // Any value without a case leaves every field unchanged, including the state.
        default:
          break;
      }

   }

   /**
    * The debug argument only gates the state changes, sounds and session.endTurn. Bets, counters
    * and bonus values are updated even when it is false.
    */
   private void updateTurn(boolean debug, boolean animPhase) {
      // The session receives true only when debug is false and animPhase is true.
      session.update(!debug && animPhase);
      // The && binds before the ||, so cheatFlagTwo forces this branch on its own. It is cleared
      // below, so the forcing happens once.
      if (actor.getChips() > 0 && session.getStage() < 2 || cheatFlagTwo) {
         if (cheatFlagTwo) {
            cheatFlagTwo = false;
         }

         if (session.playMode == 0) {
            this.currentBet = 1;
            if (session.gameMode == 1) {
               int level = this.counters4[6];
               this.bonus = levelTable[level][7];
               this.counterC = levelTable[level][8];
               ++this.profileSlot;
            }

            if (session.gameMode == 2 && session.seats[1].getChips() == 0 && animPhase) {
               this.bonus = 1;
            }
         } else if (session.gameMode == 1 && session.playMode == 1) {
            this.bonus = actor.getChips();
         }

         if (debug) {
            this.setState((byte)13);
            SoundPlayer.enqueue(0, 1, 1, paused2 ? 100 : 0, 0);
         }

         this.currentMode = 1;
         return;
      } else if (actor.getChips() <= 0) {
         boolean success = false;
         if (session.playMode == 0) {
            if (session.gameMode == 1) {
               if (!animPhase) {
                  int level = this.counters4[6];
                  int maxBet = levelTable[level][6];
                  if (this.currentBet <= maxBet) {
                     // The shift binds looser than the minus, so columns come in pairs from 7
                     // onward. Bet 1 reads columns 7 and 8, bet 2 reads 9 and 10. A bet above
                     // column 6's maximum sets nothing and counts as a failure.
                     this.bonus = levelTable[level][7 + (this.currentBet - 1 << 1)];
                     this.counterC = levelTable[level][7 + (this.currentBet - 1 << 1) + 1];
                     success = true;
                  }

                  if (success) {
                     ++this.profileSlot;
                  } else {
                     ++this.failCount;
                  }
               }
            } else {
               if (session.gameMode == 2 && animPhase) {
                  this.bonus = 0;
               }

               // A bet above 3 always fails. When counters4[4] is 2, only a bet of 1 succeeds.
               if (this.currentBet <= 3) {
                  if (this.counters4[4] != 2) {
                     success = true;
                  } else if (this.currentBet == 1) {
                     success = true;
                  } else {
                     success = false;
                  }
               }
            }

            if (success) {
               if (debug) {
                  this.setState((byte)13);
                  SoundPlayer.enqueue(0, 1, 1, paused2 ? 100 : 0, 0);
               }
            } else if (debug) {
               this.setState((byte)14);
               SoundPlayer.enqueue(0, 2, 1, paused2 ? 100 : 0, 0);
            }

            this.currentMode = 1;
            return;
         }

         // When the requirement is not met, this returns without setting currentMode, unlike the
         // other paths.
         if (this.counters4[4] == 1) {
            int required = difficultyTable[this.counters4[6]][4];
            if (this.grid[this.gridSize][1] < required) {
               if (debug) {
                  this.setState((byte)14);
                  SoundPlayer.enqueue(0, 2, 1, paused2 ? 100 : 0, 0);
               }

               return;
            }
         }

         this.allowRetry = false;
         if (debug) {
            session.endTurn();
            this.setState((byte)15);
         }
      } else {
         this.allowRetry = false;
         if (debug) {
            session.endTurn();
            // A finished session goes to state 16 and skips the next-round handling below.
            if (session.isFinished()) {
               this.setState((byte)16);
               return;
            }
         }

         if (session.hasNextRound()) {
            if (debug) {
               this.setState((byte)1);
            }

            this.cardsDealt = true;
            this.needsRedraw2 = true;
            this.paintHud();
            if (debug) {
               this.setPhase(12);
            }
         } else if (debug) {
            this.setState((byte)1);
         }
      }

   }

   /**
    * Acts only when a menu request or confirmed2 is pending and the state is 7, 8 or 9. It stores
    * that state in lastKey2 before switching away.
    */
   private void trySaveState() {
      if (!GameEngine2.menuRequested && !confirmed2) {
            return;
         } else if (state < 7 || state > 9) {
            return;
         }

       choice = 0;

       lastKey2 = state;

       // confirmed2 takes precedence over a menu request.
       if (confirmed2) {
            setState((byte)22);
       } else if (GameEngine2.menuRequested) {
            setState((byte)21);
            // For heroLevel 1, this returns before panelY2 is set, so panelY2 keeps its previous
            // value.
            if (heroLevel == 1) {
                panelX2 = Layout.textX;
                panelAlpha = 32;
                return;
            }
       } else {
            return;
       }

       panelX2 = Layout.textX;
       panelY2 = Layout.iconX;
       panelAlpha = 32;
   }

   /**
    * Draws only while needsRedraw2 is set. heroLevel 1 shows a three-option list. Other levels
    * show a header and body chosen by buttonState.
    */
   private void paintMenu(Graphics throwaway) {
      if (!needsRedraw2) {
         return;
        } else {

      Animation boardSprite = hudSprites[7];
      Animation panelSprite = hudIcons[18];
      Animation font = textRenderers[0];
      Animation iconSprite = hudIcons[8];
      int wrapWidth = GameMain.screenWidth() - 30;

      if (heroLevel == 1) {
      GameMain.setColor(0);
        // Fill the background
      GameMain.fillRect(0, 50, GameMain.screenWidth(), 100);
      boardSprite.setPalette(0);
      // The clip keeps the board frame inside the band below the top 50 pixels. It is reset to the
      // full screen before the panel is drawn.
      throwaway.setClip(0, 50, GameMain.screenWidth(), 185);
      boardSprite.drawFrame(throwaway, 0, 120, 50, 0, 0, 0);
      throwaway.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
      panelSprite.setPalette(1);
      panelSprite.drawFrame(throwaway, 4, 120, 128, 0, 0, 0);
      panelSprite.drawFrame(throwaway, 5, 120, 128, 0, 0, 0);
      panelSprite.drawFrame(throwaway, 3, 120, 128, 0, 0, 0);
      // buttonState is offset by 11 to select the string from 361 onward.
      int textIndex = buttonState - 11;
      String[] args;
      (args = new String[1])[0] = GameMain.getText(textIndex + 361);
      String title = GameMain.getText(348);
      String template = GameMain.getText(376);
      String text = formatMessage(template, args);

      short[] lines = font.wrapText(text, wrapWidth);
      drawLabel(textRenderers[3], 4, title, 20, 65, 36);
      font.setPalette(1);

      font.drawWrappedText(throwaway, text, lines, panelX2, Layout.titleY - 35, 0, -1, 17);

      // Option list, the selected one highlighted
      for(int option = 0; option < 3; option++) {
         int rowY = Layout.menuY - 40 + option * 15;
         if (option == choice) {
            font.setPalette(1);
         } else {
            font.setPalette(0);
         }
         String label = GameMain.getText(option + 377);
         if (option == 0) {
            // The lock icons beside the first row are drawn through GameMain.graphics, not
            // the context passed in.
            Graphics screen = GameMain.graphics;
            int arrowY = rowY;
            int arrowX = 30;
            Graphics screenCopy = screen;
            this.drawLockIcon(screen, 30, arrowY, 4);
            this.drawLockIcon(screenCopy, GameMain.screenWidth() - 30, rowY, 8);
         }
         font.drawString(throwaway, label, panelX2, rowY, 17);
      }
      } else {
         GameMain.setColor(0);

           // Fill the background
         GameMain.fillRect(0, 50, GameMain.screenWidth(), 100);
         boardSprite.setPalette(0);
         throwaway.setClip(0, 50, GameMain.screenWidth(), 185);
         boardSprite.drawFrame(throwaway, 0, 120, 50, 0, 0, 0);

         throwaway.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
         panelSprite.setPalette(1);
         panelSprite.drawFrame(throwaway, 4, 120, 128, 0, 0, 0);
         panelSprite.drawFrame(throwaway, 5, 120, 128, 0, 0, 0);

         iconSprite.drawFrame(throwaway, 1, panelY2, 340, 0);

         String title = GameMain.getText(349);

         // Header and body strings are indexed directly by buttonState, from 350 and from 402.
         String header = GameMain.getText(350 + buttonState);

         String text = GameMain.getText(402 + buttonState);

         short[] lines = font.wrapText(text, wrapWidth);

         drawLabel(textRenderers[3], 4, title, 20, 65, 36);
           // Header text
         font.setPalette(1);
         font.drawString(throwaway, header, panelX2 - 30, Layout.titleY - 20, 17);

         font.setPalette(0);
         font.drawWrappedText(throwaway, text, lines, panelX2 - 30, Layout.bodyY + 25, 0, -1, 17);
      }

      }
   }

   private void paintResult(Graphics graphics) {
      if (!this.needsRedraw2) {
       return;
      } else {
        Animation boardSprite = hudSprites[7];
        Animation panelSprite = hudIcons[18];
        Animation font = textRenderers[0];
        Animation iconSprite = hudIcons[8];
        int savedSpacing = font.getLineSpacing();
        // Text spacing
        font.setLineSpacing(savedSpacing >> 3);

        GameMain.setColor(0);

        // Fill the background
        GameMain.fillRect(0, 50, GameMain.screenWidth(), 184);
        boardSprite.setPalette(0);
        graphics.setClip(0, 50, GameMain.screenWidth(), -10);
        boardSprite.drawFrame(graphics, 0, 120, 50, 0, 0, 0);

        // Reset the clip to the whole screen
        graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());

        panelSprite.setPalette(1);
        panelSprite.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
        panelSprite.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
        // Wrap width for the text
        int wrapWidth = GameMain.screenWidth() - 2;
        iconSprite.drawFrame(graphics, 1, panelY2, 334, 0);

        String title = GameMain.getText(380);
        drawLabel(textRenderers[3], 4, title, 5, 65, 36);

        // With no option chosen, the prompt and option list are shown. Otherwise the description
        // and value of the chosen option are shown.
        if (chosenOption == -1) {
        String prompt = GameMain.getText(381);

        short[] promptLines = font.wrapText(prompt, wrapWidth);
        font.setPalette(0);
        font.drawWrappedText(graphics, prompt, promptLines, panelX2 - 30, Layout.titleY + 2 - 33, 0, -1, 17);

        int lineHeight = font.getFontHeight() + font.getLineSpacing();
        int totalHeight = 0;
        int gap = 0;

        for(int option = 0; option < optionCount; ++option) {
           // The first element of the wrap result is used as the row's line count.
           totalHeight += lineHeight * font.wrapText(GameMain.getText(labelIds[option]), wrapWidth)[0];
        }

        int freeSpace;
        // Leftover height in the 100-pixel area is shared between the rows only if at least 20 is
        // free and there are two or more options. For example, three one-line options at line
        // height 12 use 36, which leaves 64 and gives a gap of 32.
        if ((freeSpace = 100 - totalHeight) >= 20 && optionCount > 1) {
           gap = freeSpace / (optionCount - 1);
        }

        // Start position for the options
        int rowY = 78;

        for(int option = 0; option < optionCount; ++option) {
        if (option == choice) {
           font.setPalette(1);
        } else {
           font.setPalette(0);
        }

        String label = GameMain.getText(labelIds[option]);
        short[] labelLines = font.wrapText(label, 238);
        font.drawWrappedText(graphics, label, labelLines, 120, rowY + 35, 0, -1, 17);
        rowY += lineHeight * labelLines[0] + gap;
        }
        } else {
        panelSprite.drawFrame(graphics, 3, 120, 110, 0, 0, 0);
        String description = GameMain.getText(labelIds2[chosenOption]);
        short[] descriptionLines = font.wrapText(description, wrapWidth);
        font.setPalette(0);
        font.drawWrappedText(graphics, description, descriptionLines, panelX2 - 30, Layout.titleY, 0, -1, 3);
        font.setPalette(0);
        String valueText = GameMain.getText(labelValues[chosenOption]) + " " + labelTexts[chosenOption];
        font.drawWrappedText(graphics, valueText, font.wrapText(valueText, wrapWidth), panelX2 - 30, Layout.titleY + 80, 0, -1, 3);
        }

        font.setLineSpacing(savedSpacing);
        }
          }

  // Snaps the offset to the step grid and clamps it to the actor's maximum
  private int computeScrollTarget(int curOffset, boolean roundUp) {
    // Snapping counts from minOffset, not from zero. An offset below minOffset is raised straight
    // to it.
    int minOffset = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
    int step = session.getSmallStep();
    int maxOffset = actor.getChips() + actor.getBonusPoints();
    int target = 0;
    if (curOffset < minOffset) {
       target = minOffset;
    } else {
       int remainder = curOffset - minOffset;
       int base = minOffset;

       // The loop uses a strict comparison, so a remainder equal to one full step stays in place
       // and then rounds up to base + step.
       while(remainder > step) {
          remainder -= step;
          base += step;
       }

       // Ties go down unless roundUp is set. With minOffset 10, step 20 and curOffset 45, the loop
       // leaves base 30 and remainder 15, which is more than half of 20, so the target is 50. With
       // curOffset 40 the remainder is exactly 10, so the target is 30, or 50 when roundUp is
       // true.
       if (remainder >= step >> 1 && (remainder != step >> 1 || roundUp)) {
          if (remainder > step >> 1 || remainder == step >> 1 && roundUp) {
             target = base + step;
          }
       } else {
          target = base;
       }
    }

    // The clamp runs after snapping, so a small maxOffset can return a target below minOffset or
    // off the step grid.
    if (target > maxOffset) {
       target = maxOffset;
    }
    return target;
 }
}

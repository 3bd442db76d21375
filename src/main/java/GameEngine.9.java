/**
 * Menu and turn handling on top of GameMain. Many fields are static, so every instance shares
 * them, including session and the quiz progress in answered.
 */
public final class GameEngine extends GameMain {

   /**
    * Handles one turn of menu input. mode2 values 18, 5 and 11 confirm the focused item; 19 steps
    * back. Negative mode2 does nothing beyond the cursor, slot and shift updates above it.
    */
   private void processTurn() {
      if (this.cursorVisible2) {
         this.drawBlinkCursor();
      }

      if (this.cardCount == 49) {
         this.drawSlots();
      }

      // On cardCount 3, keys 1 or 8 give a shift of 8, keys 2 or 14 give -8, and anything else
      // resets it to -1.
      if (this.cardCount == 3) {
         if (GameMain.keyStates[1] > 0 || GameMain.keyStates[8] > 0) {
            this.shift = 8;
         } else if (GameMain.keyStates[2] > 0 || GameMain.keyStates[14] > 0) {
            this.shift = -8;
         } else {
            this.shift = -1;
         }
      }

      if (mode2 >= 0) {
         int selectedAction;
         // Confirming only acts while stackTop is below 10, because actionQueue is indexed by
         // stackTop.
         if ((mode2 == 18 || mode2 == 5 || mode2 == 11) && this.stackTop < 10) {
            // The sound is queued only if channel 0 is not already started and finishedFlag is
            // set. Clearing the flag stops it being queued again on the next turn.
            if (GameMain.gameState == 9 && this.cardCount == 46 && !SoundPlayer.isStarted(0) && this.finishedFlag) {
               SoundPlayer.enqueue(0, 0, 1, paused2 ? 100 : 0, 0);
               this.finishedFlag = false;
            }

            // These cards return here after resetting the stack to depth 2 and opening menu 26, so
            // they never reach the card checks further down.
            if (this.cardCount == 46 || this.cardCount == 40) {
               this.stackTop = 2;
               this.mPushMenu(26);
               this.mOpenMenu(0);
               this.needsRedraw2 = true;
               return;
            }

            // Nothing happens when itemCount2 is 0 or the focus lies past the last item.
            if (this.itemCount2 != 0 && this.itemCount2 > this.focusIndex) {
               // Focus 1 on card 0 or card 23 shows messageText as the status line instead of
               // running an action.
               if ((this.cardCount != 0 || this.focusIndex != 1) && (this.cardCount != 23 || this.focusIndex != 1)) {
                  switch(this.cardCount) {
                  case 48:
                  case 50:
                  case 52:
                  case 54:
                  case 56:
                  case 58:
                     // Quiz cards are even numbers from 48 to 58, so quizSlot is 0, 2, ..., 10. It
                     // maps to menu 91 + quizSlot and to answered[quizSlot / 2]. For example, card
                     // 52 gives slot 4, menu 95 and answered[2].
                     int quizSlot = this.cardCount - 48;
                     this.stackTop--;
                     this.mPushMenu(quizSlot + 91);
                     this.needsRedraw2 = true;
                     answered[quizSlot >> 1] = false;
                     this.writeFlagByte();
                     pageIndex = 0;
                     return;
                  default:
                     if (this.cardCount == 9) {
                        // Columns 6 and up of a menu's spriteTable row hold the action id of each
                        // item, so focusIndex selects a column.
                        selectedAction = spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex];
                        if (spriteTable[selectedAction][0] == 10) {
                           this.emitPrologue();
                           this.emitSlot();
                        }
                     }

                     if (this.cardCount == 4) {
                        // Row 0 is a special entry: it picks action 31 or 33 by difficulty and
                        // then parks cursorIndex at -15. Rows from 1 up map to stage cursorIndex -
                        // 1.
                        if (this.cursorIndex == 0) {
                           if (this.rowHeight == 0) {
                              selectedAction = 31;
                           } else {
                              selectedAction = 33;
                           }

                           this.cursorIndex = -15;
                        } else {
                           this.counters4[0] = this.cursorIndex - 1;
                           if (this.counters4[4] == 0) {
                              this.setPhase(12);
                              return;
                           }

                           // Each difficulty has a pair of columns starting at column 2.
                           // Difficulty 1, for example, reads columns 4 and 5.
                           this.counters4[5] = stageTable[this.counters4[0]][2 + (this.rowHeight << 1)];
                           this.counters4[6] = stageTable[this.counters4[0]][2 + (this.rowHeight << 1) + 1];
                           if (this.counters4[5] == 0) {
                              // The price in levelTable column 5 is compared with
                              // grid[gridSize][1]. If the price is higher, item 0 still proceeds,
                              // without the deduction further down. Any other item shows text 293
                              // and stays put.
                              if (levelTable[this.counters4[6]][5] > this.grid[this.gridSize][1]) {
                                 if (this.counters4[6] == 0) {
                                    this.baseCounter = levelTable[this.counters4[6]][5];
                                    this.checkSaveMatch();
                                    this.setPhase(12);
                                    return;
                                 }

                                 // The current selection is remembered here so the back path can
                                 // restore it when dirty2 is set and the stack is empty.
                                 this.menuOriginX = drawColorHigh;
                                 this.menuOriginY = drawColorLow;
                                 setMenuSelection(1, -1);
                                 this.showMessage(GameMain.getText(293), false);
                                 this.needsRedraw2 = true;
                                 return;
                              }

                              // The price is taken from slot 1 only when no script is attached.
                              this.baseCounter = levelTable[this.counters4[6]][5];
                              this.checkSaveMatch();
                              if (!this.hasScript) {
                                 this.setSlotValue(1, this.getSlotValue(1) - this.baseCounter);
                              }

                              this.setPhase(12);
                              return;
                           }

                           // The same affordability check as above, but against difficultyTable
                           // column 4. If it passes, action 72 runs and baseCounter carries the
                           // price forward.
                           if (difficultyTable[this.counters4[6]][4] > this.grid[this.gridSize][1]) {
                              this.menuOriginX = drawColorHigh;
                              this.menuOriginY = drawColorLow;
                              setMenuSelection(1, -1);
                              this.showMessage(GameMain.getText(293), false);
                              this.needsRedraw2 = true;
                              return;
                           }

                           selectedAction = 72;
                           this.baseCounter = difficultyTable[this.counters4[6]][4];
                        }
                     } else {
                        if (this.cardCount == 45) {
                           this.counters4[4] = 2;
                           // fills shuffleOrder with a random permutation of 0..4
                           int usedMask = 0;

                           for(int index = 0; index < 5; ++index) {
                              // pick is a rank among the 5 - index unused slots. The loop below
                              // turns it into a slot number. Example: with slots 0 and 2 used,
                              // pick 1 selects slot 3. pick must be below 5 - index, or no slot
                              // matches and pick is kept unchanged.
                              int pick = GameMain.randomInt(0, 5 - index);
                              int freeCount = 0;

                              for(int slot = 0; slot < 5; ++slot) {
                                 if ((usedMask & 1 << slot) == 0) {
                                    if (pick == freeCount) {
                                       pick = slot;
                                       break;
                                    }

                                    ++freeCount;
                                 }
                              }

                              usedMask |= 1 << pick;
                              this.shuffleOrder[index] = pick;
                           }

                           this.retryCount3 = 0;
                           this.setPhase(12);
                           return;
                        }

                        if (this.cardCount == 41) {
                           // On screen 16 the purchase is applied before session.setActor and
                           // commit, so the committed actor already carries the new cost and
                           // status 1.
                           if (GameMain.gameState == 16) {
                              GameMain.loadTextPack(dialogText, 3);
                              this.dirty2 = false;
                              this.needsRedraw2 = true;
                              this.baseValue += this.baseCounter;
                              this.actor.applyCost(this.baseCounter);
                              this.actor.refresh();
                              this.actor.setState((byte)1);
                              this.setSlotValue(1, this.getSlotValue(1) - this.baseCounter);
                              this.savedC -= this.baseCounter;
                              session.setActor(this.actor, 0);
                              session.commit();
                              this.subState = -1;
                              setMenuSelection(4, -1);
                              this.setState((byte)1);
                              return;
                           }

                           this.checkSaveMatch();
                           this.setPhase(12);
                           return;
                        }

                        if (this.cardCount == 40) {
                           selectedAction = 69;
                        } else if (this.cardCount == 10) {
                           // The buffer is allocated on first use with Constants.SAVE_SIZE bytes,
                           // which must be more than 713.
                           if (this.saveBuffer == null) {
                              this.saveBuffer = null;
                              if (this.saveBuffer == null) {
                                 this.saveBuffer = new byte[Constants.SAVE_SIZE];
                              }
                           }

                           // Byte 710 is set to 1, and the anchors are stored in reverse order: Z
                           // at 711, Y at 712, X at 713.
                           this.saveBuffer[710] = 1;
                           this.saveBuffer[713] = this.anchorX;
                           this.saveBuffer[712] = this.anchorY;
                           this.saveBuffer[711] = this.anchorZ;
                           // The stack drops one level, or two when no deferred action is pending,
                           // in which case action 149 runs.
                           --this.stackTop;
                           if (this.savedState != -1) {
                              selectedAction = this.savedState;
                              this.savedState = -1;
                           } else {
                              --this.stackTop;
                              selectedAction = 149;
                           }
                        } else {
                           selectedAction = spriteTable[this.actionQueue[this.stackTop]][6 + this.focusIndex];
                        }
                     }

                     // Column 3 of an action row is its type. Types 0, 8 and 11 branch on column
                     // 0. Unless a case returns early, they end by pushing the action as a menu.
                     switch(spriteTable[selectedAction][3]) {
                     case 0:
                     case 8:
                     case 11:
                        switch(spriteTable[selectedAction][0]) {
                        case -1:
                           this.release();
                           break;
                        default:
                           // Actions 1 and 2 differ only in counters4[4]: 1 sets it to 0 and 2
                           // sets it to 2. Both reset entries 1, 3 and 5.
                           if (selectedAction == 1 || selectedAction == 2) {
                              if (selectedAction == 1) {
                                 this.counters4[4] = 0;
                              } else {
                                 this.counters4[4] = 2;
                              }

                              this.counters4[5] = 0;
                              this.counters4[3] = 1;
                              this.counters4[1] = 0;
                           }
                           break;
                        case 4:
                        case 6:
                           // An empty first label sends the player to name entry (action 64), and
                           // an absent restore sends them to action 57. The original action is
                           // kept in savedState and resumed after name entry.
                           if (this.labels2[0].length() == 0) {
                              this.savedState = selectedAction;
                              selectedAction = 64;
                              this.textBuffer = new StringBuffer();
                           } else if (!this.hasRestoreData()) {
                              this.savedState = selectedAction;
                              selectedAction = 57;
                              this.emitPrologue();
                           }

                           // This runs only if the action was not redirected above. The saved
                           // state is loaded only while counters4[4] stays 1 and counters4[5]
                           // reads 0 after readCounts.
                           if (spriteTable[selectedAction][0] == 4) {
                              this.counters4[4] = 1;
                              if (this.hasSaveData()) {
                                 this.readCounts();
                                 if (this.counters4[4] == 1 && this.counters4[5] == 0) {
                                    this.loadState();
                                 }
                              }
                           }
                           break;
                        case 5:
                           return;
                        case 12:
                           this.textBuffer = new StringBuffer(this.labels2[0]);
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        case 17:
                           layoutY = 49;
                           loopCount = 1;
                           if (GameMain.gameState == 9) {
                              dialogIndex = 8;
                           } else {
                              battleFlag = true;
                              if (confirmed2) {
                                 confirmed2 = false;
                              } else if (this.state != 21) {
                                 lastKey2 = this.state;
                              }
                           }

                           this.setPhase(25);
                           bannerIndex = -1;
                           break;
                        case 18:
                           saveState(218, 220, 221);
                           break;
                        case 19:
                           saveState(111, 220, 221);
                           break;
                        case 25:
                           saveState(4, 5, 6);
                           break;
                        case 47:
                           saveState(0, 5, 6);
                           break;
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                        case 58:
                           if (this.labels2[0].length() == 0) {
                              this.savedState = selectedAction;
                              selectedAction = 64;
                              this.textBuffer = new StringBuffer();
                           } else if (!this.hasRestoreData()) {
                              this.savedState = selectedAction;
                              selectedAction = 57;
                              this.emitPrologue();
                           } else {
                              int quizIndex = spriteTable[selectedAction][0] - 48;
                              // An already answered quiz falls through and opens the action menu
                              // instead of the quiz menu.
                              if (!answered[quizIndex >> 1]) {
                                 this.mPushMenu(quizIndex + 91);
                                 this.needsRedraw2 = true;
                                 pageIndex = 0;
                                 return;
                              }
                           }
                           break;
                        case 62:
                        case 64:
                        case 66:
                        case 68:
                        case 70:
                        case 72:
                        case 74:
                        case 76:
                        case 78:
                        case 80:
                        case 82:
                           if (spriteTable[selectedAction][0] == 62) {
                              // Subtraction binds before the shift, so card 55 gives world (55 -
                              // 51) >> 1 = 2. Card 59 uses the last entry of flags2 instead.
                              frameIntervalMs = 4000L;
                              if (this.cardCount == 59) {
                                 worldIndex = flags2.length - 1;
                                 stageIndex = pageIndex;
                                 layoutY = 42;
                              } else {
                                 worldIndex = this.cardCount - 51 >> 1;
                                 stageIndex = pageIndex;
                                 layoutY = 33;
                              }
                           } else {
                              worldIndex = categoryOf(spriteTable[selectedAction][0]);
                              stageIndex = subcategoryOf(spriteTable[selectedAction][0]);
                              layoutY = 33;
                           }

                           loopCount = 1;
                           this.cursorVisible2 = false;
                           this.setPhase(25);
                           bannerIndex = -1;
                           needsClear = true;
                           resetPending = true;
                           break;
                        case 63:
                        case 65:
                        case 67:
                        case 69:
                        case 71:
                        case 73:
                        case 75:
                        case 77:
                        case 79:
                        case 81:
                        case 83:
                           if (spriteTable[selectedAction][0] == 63) {
                              worldIndex = this.cardCount - 51 >> 1;
                              stageIndex = pageIndex;
                           } else {
                              worldIndex = categoryOf(spriteTable[selectedAction][0]);
                              stageIndex = subcategoryOf(spriteTable[selectedAction][0]);
                           }

                           layoutY = 35;
                           loopCount = 1;
                           this.cursorVisible2 = false;
                           this.setPhase(25);
                           bannerIndex = -1;
                           needsClear = true;
                           resetPending = true;
                           break;
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 88:
                        case 89:
                        case 90:
                        case 91:
                           worldIndex = flags2.length - 1;
                           short optionId = spriteTable[selectedAction][0];
                           int optionStage = 0;
                           // Only id 85 gives stage 1. Ids 84 and 86 to 91 all use stage 0.
                           switch(optionId) {
                           case 84:
                              optionStage = 0;
                              break;
                           case 85:
                              optionStage = 1;
                           }

                           stageIndex = optionStage;
                           layoutY = 42;
                           loopCount = 1;
                           this.setPhase(25);
                           bannerIndex = -1;
                           break;
                        case 93:
                           transitioning = false;
                           // The result is every bit set except 0x2000, that is -8193.
                           redrawFlags = -1;
                           redrawFlags |= 768;
                           redrawFlags |= 256;
                           redrawFlags |= 512;
                           redrawFlags &= -8193;
                           redrawFlags |= 2;
                           this.setPhase(dialogIndex);
                           dialogIndex = -1;
                           break;
                        case 94:
                           saveState(539, 540, 541);
                           break;
                        case 95:
                           saveState(538, 540, 541);
                           break;
                        case 96:
                           saveState(25, 540, 541);
                           break;
                        case 98:
                           // byteTableX holds the stage count per world. After the last stage,
                           // phase 8 runs; otherwise the next stage starts in phase 25.
                           if (stageIndex + 1 >= byteTableX[worldIndex]) {
                              System.out.println("CLASSROOM = 94");
                              transitioning = false;
                              flags &= -8193;
                              this.cursorSpeed = 5;
                              classroomFlag = false;
                              this.needsRedraw2 = true;
                              this.setPhase(8);
                           } else {
                              System.out.println("NEXT QUIZ");
                              transitioning = false;
                              ++stageIndex;
                              layoutY = 33;
                              musicEnabled = true;
                              blinkTicks = 0;
                              bannerIndex = 0;
                              this.setPhase(25);
                           }
                           break;
                        case 99:
                           layoutY = 35;
                           this.setPhase(25);
                        }

                        this.mPushMenu(selectedAction);
                        this.needsRedraw2 = true;
                        return;
                     case 7:
                        if (spriteTable[selectedAction][0] == 17) {
                           // Adding 22 keeps the value non-negative, so this steps forward by one
                           // and wraps 21 to 0.
                           cursor = (cursor + 22 + 1) % 22;
                        }

                        this.needsRedraw2 = true;
                        return;
                     default:
                        if (spriteTable[selectedAction][3] == 2 && (spriteTable[selectedAction][1] == 82 || spriteTable[selectedAction][1] == 252)) {
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        }

                        if (spriteTable[selectedAction][0] == 6) {
                           this.counters4[4] = 0;
                           this.needsRedraw2 = true;
                           this.mPushMenu(26);
                           return;
                        }

                        if (spriteTable[selectedAction][0] == 38) {
                           this.counters4[0] = this.cursorIndex - 1;
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        }

                        if (spriteTable[selectedAction][0] == 5) {
                           return;
                        }

                        if (spriteTable[selectedAction][0] == 41) {
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        }

                        // Names need at least 3 characters. Shorter input only triggers a redraw.
                        if (spriteTable[selectedAction][3] == 9 && this.textBuffer.length() > 2) {
                           if (spriteTable[selectedAction][0] == 12) {
                              if (this.labels2[0].length() == 0) {
                                 // gridSize and inputMode are read before setSlotName and written
                                 // back afterwards, so resetSlot and the grid write use this slot.
                                 int slot = this.gridSize;
                                 byte mode = this.inputMode;
                                 this.setSlotName(this.textBuffer.toString(), slot);
                                 this.gridSize = slot;
                                 this.resetSlot();
                                 // The low 24 bits are kept and bit 0 of the mode goes into bit
                                 // 24. For example, 0x00ABCDEF with mode 1 becomes 0x01ABCDEF.
                                 this.grid[this.gridSize][0] = this.grid[this.gridSize][0] & 16777215 | (mode & 1) << 24;
                                 this.buildSaveData(true);
                              } else {
                                 this.setSlotName(this.textBuffer.toString(), 0);
                              }

                              // This resumes the action deferred for name entry, unless restore
                              // data is still missing, in which case it goes to action 57.
                              if (this.savedState != -1) {
                                 if (!this.hasRestoreData()) {
                                    this.mSetSubMenuText(57);
                                    this.emitPrologue();
                                 } else {
                                    this.mSetSubMenuText(this.savedState);
                                    this.savedState = -1;
                                    this.counters4[4] = 1;
                                    if (this.hasSaveData()) {
                                       this.readCounts();
                                       if (this.counters4[4] == 1 && this.counters4[5] == 0) {
                                          this.loadState();
                                       }
                                    }
                                 }
                              } else {
                                 // With nothing deferred, this returns to the previous menu on the
                                 // stack.
                                 --this.stackTop;
                                 this.mSetSubMenuText(this.actionQueue[this.stackTop]);
                              }
                           }

                           this.needsRedraw2 = true;
                           return;
                        }
                     }
                  }
               } else {
                  GameMain.statusText = messageText;
               }
            }
         } else {
            if (mode2 == 19) {
               this.cursorVisible2 = false;
               if (GameMain.gameState == 9 && (this.cardCount == 6 || this.cardCount == 45 || this.cardCount == 4) && !SoundPlayer.isStarted(0) && this.finishedFlag) {
                  SoundPlayer.enqueue(0, 0, 1, paused2 ? 100 : 0, 0);
                  this.finishedFlag = false;
               }

               if (this.cardCount == 10) {
                  this.restoreSelection();
                  this.savedState = -1;
               }

               if (this.cardCount == 12) {
                  this.savedState = -1;
                  this.textBuffer = null;
               }

               if (this.cardCount == 92) {
                  transitioning = false;
                  redrawFlags = -1;
                  redrawFlags |= 768;
                  redrawFlags |= 256;
                  redrawFlags |= 512;
                  redrawFlags &= -8193;
                  redrawFlags |= 2;
                  this.setPhase(dialogIndex);
                  dialogIndex = -1;
                  return;
               }

               if (this.cardCount == 41 && GameMain.gameState == 16) {
                  return;
               }

               // A menu can be left only above the root, and only if its column 5 is not -1. Menus
               // with ids 2, 24 and 3 in column 0 have side effects on the way out.
               if (this.stackTop > 0 && spriteTable[this.actionQueue[this.stackTop]][5] != -1) {
                  if (spriteTable[this.actionQueue[this.stackTop]][0] == 2) {
                     GameMain.loadTextPack(dialogText, 2);
                  }

                  if (spriteTable[this.actionQueue[this.stackTop]][0] == 24) {
                     GameMain.loadTextPack(dialogText, 3);
                  }

                  if (spriteTable[this.actionQueue[this.stackTop]][0] == 3) {
                     SoundPlayer.setDelay(-1);
                  }

                  --this.stackTop;
                  this.mSetSubMenuText(this.actionQueue[this.stackTop]);
                  this.needsRedraw2 = true;
               } else if (this.dirty2 && this.stackTop == 0) {
                  setMenuSelection(this.menuOriginX, this.menuOriginY);
                  this.dirty2 = false;
                  this.needsRedraw2 = true;
               }

               cursor = 0;
            }

         }
      }
   }

   /**
    * mode2 3 or 10 steps back and mode2 4 or 12 steps forward, wrapping within 0..count-1. With
    * count 5, 0 steps back to 4 and 4 steps forward to 0. count must be positive and the entry
    * already within range.
    */
   private void moveCursor(int index, int count) {
      if (mode2 != 3 && mode2 != 10) {
         if (mode2 == 4 || mode2 == 12) {
            this.counters4[index] = (this.counters4[index] + count + 1) % count;
            this.needsRedraw2 = true;
         }
      } else {
         this.counters4[index] = (this.counters4[index] + count - 1) % count;
         this.needsRedraw2 = true;
      }

   }
}

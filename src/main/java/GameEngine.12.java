public final class GameEngine extends GameMain {
  private static void setPhases(int value1, int value2, int value3) {
    phaseA = value1;
    phaseB = value2;
    phaseC = value3;
  }

  private void setMode(int mode) {
    switch (mode) {
      case 1:
        stackTop = 0;
        // Entry 0 stays as the root and the top entry is the menu that opens. Mode 1 pushes 26
        // above it while a next stage exists.
        actionQueue[stackTop++] = 0;
        actionQueue[stackTop] = 1;
        int slot = countActiveSlots() + 1;
        if (currentBet == 1 && slot <= stageTable.length) {
          stackTop++;
          actionQueue[stackTop] = 26;
        }

        mSetSubMenuText(actionQueue[stackTop]);
        break;
      case 2:
        stackTop = 0;
        actionQueue[stackTop++] = 0;
        actionQueue[stackTop] = 2;
        mSetSubMenuText(actionQueue[stackTop]);
        break;
      case 26:
        stackTop = 0;
        actionQueue[stackTop++] = 0;
        actionQueue[stackTop] = 26;
        mSetSubMenuText(actionQueue[stackTop]);
        break;
      case 91:
        stackTop = 0;
        actionQueue[stackTop++] = 0;
        actionQueue[stackTop] = 91;
        mSetSubMenuText(actionQueue[stackTop]);
        break;
      default:
        // Unknown modes leave actionQueue and stackTop as they are.
        mOpenMenu(0);
    }

  }
  
  private void updateState2() {
    mode2 = GameMain.getKey();
    if (phase == 0) {
      drawStatsPanel(false);
    } else if (phase == 1) {
      drawStatsPanel(true);
    } else if (phase == 2) {
      drawResults();
    } else {
      // Phase 3 needs no key; forcing 18 here advances it to the finish step on this call.
      mode2 = 18;
    }

    if (mode2 == 5 || mode2 == 11 || mode2 == 18) {
      mode2 = -1;
      needsRedraw2 = true;
      ++phase;
      if (phase == 2) {
        if (counters4[4] == 1) {
          int line = sourceLine;
          int rate = rateD;
          int size;
          // keeps the last five packed entries, newest last
          if ((size = grid[gridSize][2]) < 5) {
            grid[gridSize][size + 23] = line & '\uffff' | (rate & '\uffff') << 16;
          } else {
            int packed = line & '\uffff' | (rate & '\uffff') << 16;

            // Every entry shifts one place toward index 23. The oldest entry falls off and the new
            // one lands at 27.
            for (int k = 4; k >= 0; --k) {
              int old = grid[gridSize][k + 23];
              grid[gridSize][k + 23] = packed;
              packed = old;
            }
          }

          ++grid[gridSize][2];
          // After the very first recorded entry, the results phase is skipped.
          if (grid[gridSize][2] <= 1) {
            ++phase;
          }
        } else {
          ++phase;
        }
      }

      if (phase > 3) {
        int slot;
        if (counters4[4] == 0) {
          if (currentBet <= 3 && menuReady) {
            saveBuffer[129] = 0;
          }

          if (currentBet == 1) {
            if ((slot = countActiveSlots() + 1) <= stageTable.length) {
              // With two active slots the next slot is 3, so bit 2 is set. Going past stageTable
              // resets currentBet.
              boxLeft |= 1 << (slot - 1);
            } else {
              currentBet = 0;
            }
          }

          buildSaveData(false);
        }
        setPhase(9);
        mSetSubMenuText(actionQueue[stackTop]);
      }
    }

  }
  
  private void applyChanges() {
    boxLeft |= counterC;
    grid[gridSize][0] |= counterC;
    int slot;
    // A bonus that would drive slot 1 negative clamps it to 0. savedC is then left unchanged.
    if (getSlotValue(1) + bonus >= 0) {
      setSlotValue(1, getSlotValue(1) + bonus);
      if (counters4[5] == 1) {
        savedC += bonus;
      }
    } else {
      setSlotValue(1, 0);
    }

    // each entry packs a 13-bit value with a 2-bit type above it
    int v5;
    if ((v5 = getSlotValue(5)) < armorLevel) {
      grid[gridSize][5] = armorLevel;

      for (slot = 0; slot < 5; ++slot) {
        int packed;
        // Only 13 bits of the value are kept, with the 2-bit type above them. For example, value
        // 100 with type 2 packs to 100 | 2<<13 = 16484.
        int entry = packed = 0 | armorSlots[slot] & 8191;
        packed = entry & 8191 | (armorTypes[slot] & 3) << 13;
        grid[gridSize][slot + 5 + 1] = packed;
      }
    }

    int v3;
    if ((v3 = getSlotValue(3)) < effectF) {
      setSlotValue(3, effectF);
      grid[gridSize][11] = effectG;

      for (slot = 0; slot < 5; ++slot) {
        int packed;
        int entry = packed = 0 | colX[slot] & 8191;
        packed = entry & 8191 | (colY[slot] & 3) << 13;
        grid[gridSize][slot + 11 + 1] = packed;
      }
    }

    int v4;
    // For this record a lower value is better, unlike the two records above it.
    if ((v4 = getSlotValue(4)) > effectJ) {
      setSlotValue(4, effectJ);
      grid[gridSize][17] = bootsLevel;

      for (slot = 0; slot < 5; ++slot) {
        int packed;
        int entry = packed = 0 | bonusA[slot] & 8191;
        packed = entry & 8191 | (bonusB[slot] & 3) << 13;
        grid[gridSize][slot + 17 + 1] = packed;
      }
    }

  }
  
  private static int categoryOf(int code) {
    int result = 0;
    // Codes come in blocks of six from 64. For example, 73 gives (73-64)/6 = 1. Any other code
    // returns 0, the same as the first block.
    switch (code) {
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
        result = 0;
        break;
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
        result = 1;
        break;
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
        result = 2;
        break;
      default:
        break;
    }

    return result;
  }
  
  private static int subcategoryOf(int code) {
    int result = 0;
    // Inside each block of six, codes pair up: 73 gives ((73-64)%6)/2 = 1. Codes 82 and 83 and
    // unknown codes give 0.
    switch (code) {
      case 64:
      case 65:
      case 70:
      case 71:
      case 76:
      case 77:
      case 82:
      case 83:
        result = 0;
        break;
      case 66:
      case 67:
      case 72:
      case 73:
      case 78:
      case 79:
        result = 1;
        break;
      case 68:
      case 69:
      case 74:
      case 75:
      case 80:
      case 81:
        result = 2;
        break;
      default:
        break;
    }

    return result;
  }
  
  private void emitSlot() {
    // anchorX must be at least 5; anchorX 5 selects labelTable[0].
    int index = anchorX - 5;
    labelTable[index].setVariant(anchorY);
    labelTable[index].setPalette(anchorZ);
    codeBuffer.setAnim(labelTable[index]);
    codeBuffer.setSequence(27, -1);
    codeLength = 0;
  }
  
  private void emitPrologue() {
    codeOffset = 0;
    codeLength = 0;
    Actor.isPrimary(anchorX);
    fadeState = 5;
    Actor.isPrimary(anchorX);
    cursorX = 2;
    cursorY = 6;
    dragX = anchorY;
    // This yields labelTable's index when isPrimary passes, and an index lowered by 2 otherwise.
    cursorDir = (byte) (anchorX - (Actor.isPrimary(anchorX) ? 5 : 7));
    codeBuffer.setOrigin(48, 247);
    codeBuffer.setAnim(labelTable[anchorX - 5]);
    codeBuffer.facing |= 1;
    codeBuffer.setSequence(27, -1);
  }
  
  // Fills the record header; with force, also the name and the per-slot grid data.
  private byte[] buildSaveData(boolean force) {
    // When force is false this always starts from a fresh buffer. When force is true an existing
    // buffer is reused, so bytes past the header written earlier are kept.
    if (saveBuffer == null || !force) {
      saveBuffer = null;
      if (saveBuffer == null) {
        saveBuffer = new byte[Constants.SAVE_SIZE];
      }
    }

    saveBuffer[0] = (byte) difficultyLevel;
    saveBuffer[1] = (byte) (ended ? 1 : 0);
    saveBuffer[2] = (byte) (vibrate ? 1 : 0);
    // This byte is inverted: 1 means sound is off.
    saveBuffer[3] = (byte) (soundOn ? 0 : 1);
    saveBuffer[4] = (byte) (firstFrame ? 1 : 0);
    saveBuffer[5] = (byte) boxLeft;
    saveBuffer[6] = (byte) (boxLeft >> 8 & 255);
    saveBuffer[7] = (byte) (boxLeft >> 16 & 255);
    saveBuffer[8] = (byte) (boxLeft >> 24);
    writeInt(saveBuffer, Constants.SEED_OFFSET, GameEngine2.seedA);
    int pos = 9;
    if (force) {
      int i;
      int cursor;
      for (i = 0; i < 1; ++i) {
        cursor = 0;
        if (labels2[0] != null) {  
          byte[] bytes = null;
          // UTF-8 is used only when stateCounter is -8. Otherwise the platform default encoding is
          // used.
          if (stateCounter != -8) {
            bytes = labels2[0].getBytes();
          } else {
            try {
              bytes = labels2[0].getBytes("UTF-8");
            } catch (Exception e) {
              bytes = null;
            }
          }

          while (cursor < bytes.length) {
            saveBuffer[pos++] = bytes[cursor++];
          }
        }

        // The name is zero-padded to 8 bytes, so a shorter name still leaves pos at 17.
        while (cursor < 8) {
          saveBuffer[pos++] = 0;
          ++cursor;
        }
      }

      for (i = 0; i < 1; ++i) {
        if (labels2[i] != null) {
          for (int k = 0; k < 28; ++k) {
            saveBuffer[pos++] = (byte) grid[i][k];
            saveBuffer[pos++] = (byte) (grid[i][k] >> 8 & 255);
            saveBuffer[pos++] = (byte) (grid[i][k] >> 16 & 255);
            saveBuffer[pos++] = (byte) (grid[i][k] >> 24);
          }

          saveBuffer[723] = profileSlot;
          saveBuffer[724] = failCount;
          writeInt(saveBuffer, 725, savedC);
        } else {
          // A grid row is 28 ints of 4 bytes, so it takes 112 bytes. With a 9-byte header and an
          // 8-byte name this ends at 129, which is the save marker byte.
          pos += 112;
        }
      }
    }

    return saveBuffer;
  }
  
  private void clearSaveData() {
    saveBuffer = null;
  }

  private void writeSaveData(boolean force) {
    boolean firstSlotEmpty = false;
    saveBuffer = buildSaveData(true);
    saveBuffer[129] = 1;
    saveBuffer[130] = (byte) (session.active && counters4[4] != 2 ? 1 : 0);

    int k;
    for (k = 0; k < 17; ++k) {
      saveBuffer[k + 131] = (byte) counters4[k];
    }

    saveBuffer[148] = (byte) gridSize;
    saveBuffer[149] = session.phase;
    saveBuffer[150] = session.currentSeat;
    writeInt(saveBuffer, 151, session.moveCount);

    // There are nine slot records of 10 bytes each, at 152 to 241. Each holds six kind bytes, with
    // targetSeat at +4 and delay at +5, then a 4-byte count at +6. A count of -1 marks an absent or
    // emptied slot.
    for (k = 0; k < 9; ++k) {
      int base = k * 10;
      int count = 0;
      if (session.seats[k] != null) {
        if (state != 12) {
          count = session.seats[k].count;
        } else {
          count = session.seats[k].computeCount();
        }

        if (count == 0) {
          if (k == 0) {
            firstSlotEmpty = true;
          } else {
            for (int j = 0; j < 6; ++j) {
              saveBuffer[base + 152 + j] = 0;
            }

            writeInt(saveBuffer, base + 152 + 6, -1);
          }
        } else {
          saveBuffer[base + 152] = (byte) session.seats[k].action;
          saveBuffer[base + 152 + 1] = (byte) session.seats[k].direction;
          saveBuffer[base + 152 + 2] = (byte) session.seats[k].frame;
          saveBuffer[base + 152 + 3] = (byte) session.seats[k].tick;
          saveBuffer[base + 152 + 5] = (byte) session.seats[k].delay;
          saveBuffer[base + 152 + 4] = (byte) session.seats[k].targetSeat;
          writeInt(saveBuffer, base + 152 + 6, count);
        }
      } else {
        for (int j = 0; j < 6; ++j) {
          saveBuffer[base + 152 + j] = 0;
        }

        writeInt(saveBuffer, base + 152 + 6, -1);
      }
    }

    // If slot 0 has no count, the marker is cleared, so hasSaveData reports no resumable save.
    if (firstSlotEmpty) {
      saveBuffer[129] = 0;
    }

    k = session.roundState;
    saveBuffer[242] = (byte) k;
    saveBuffer[243] = (byte) session.roundStep;
    saveBuffer[244] = (byte) session.roundExtra;

    // The three arrays sit 9 bytes apart, at 245, 254 and 263. seatCharacter may hold at most 9 entries,
    // and seatColor and seatOutfit must be at least as long.
    for (k = 0; k < session.seatCharacter.length; ++k) {
      saveBuffer[k + 245] = session.seatCharacter[k];
      saveBuffer[k + 254] = session.seatColor[k];
      saveBuffer[k + 263] = session.seatOutfit[k];
    }

    for (k = 0; k < 6; ++k) {
      writeInt(saveBuffer, 272 + (k << 2), session.totals[k]);
    }

    for (k = 0; k < 6; ++k) {
      writeInt(saveBuffer, 296 + (k << 2), session.bonuses[k]);
    }

    for (k = 0; k < session.usedFlags.length; ++k) {
      saveBuffer[k + 320] = (byte) (session.usedFlags[k] ? 1 : 0);
    }

    saveBuffer[325] = (byte) session.usedCount;

    for (k = 0; k < shuffleOrder.length; ++k) {
      saveBuffer[k + 326] = (byte) shuffleOrder[k];
    }

    saveBuffer[331] = (byte) retryCount3;

    // Writing starts at 332 and byte 392 is used next, so at most 15 ints fit here.
    for (k = 0; k < counters2.length; ++k) {
      writeInt(saveBuffer, 332 + (k << 2), counters2[k]);
    }

    saveBuffer[392] = (byte) armorLevel;

    for (k = 0; k < 5; ++k) {
      saveBuffer[k + 393] = (byte) armorSlots[k];
      saveBuffer[k + 398] = (byte) armorTypes[k];
    }

    writeInt(saveBuffer, 403, effectF);
    saveBuffer[407] = (byte) effectG;

    for (k = 0; k < 5; ++k) {
      saveBuffer[k + 408] = (byte) colX[k];
      saveBuffer[k + 413] = (byte) colY[k];
    }

    writeInt(saveBuffer, 418, effectJ);
    saveBuffer[422] = (byte) bootsLevel;

    for (k = 0; k < 5; ++k) {
      saveBuffer[k + 423] = (byte) bonusA[k];
      saveBuffer[k + 428] = (byte) bonusB[k];
    }

    for (k = 0; k < 60; ++k) {
      writeInt(saveBuffer, 433 + (k << 2), historyBuffer[k]);
    }

    saveBuffer[673] = (byte) GameEngine2.roundIndex;

    for (k = 0; k < 9; ++k) {
      writeInt(saveBuffer, 674 + (k << 2), GameEngine2.seatScores[k]);
    }
  }
  
  private boolean hasSaveData() {
    if (saveBuffer != null && saveBuffer[129] != 0) {
      return true;
    }
    return false;
  }
  
  private void readCounts() {
    for (int k = 0; k < 17; ++k) {
      // Bytes are signed, so a stored counter above 127 reads back negative.
      counters4[k] = saveBuffer[k + 131];
    }

  }
  
  private void loadState() {
    if (!battleFlag && !blockCommands) {
      readCounts();
      hasScript = true;
      gameOver = true;
    }

    // Resuming the bonus needs the marker set to exactly 1, byte 130 set, and counters4[4] equal
    // to 1.
    bonusActive = saveBuffer[129] == 1 && saveBuffer[130] != 0 && counters4[4] == 1;
    needsRedraw2 = true;
    setPhase(12);
  }
  
  private void checkSaveMatch() {
    // Byte 131+k holds counters4[k], so bytes 135, 136 and 137 are counters 4, 5 and 6.
    if (hasSaveData() && saveBuffer[135] == 1 && gridSize == saveBuffer[148] && saveBuffer[131] == counters4[0] && saveBuffer[137] == counters4[6] && saveBuffer[136] == counters4[5]) {
      hasScript = true;
      needsRedraw2 = true;
    }

  }
  
  private void restoreSelection() {
    // Byte 710 flags a stored selection in bytes 711 to 713. Otherwise a random one is picked and
    // shown.
    if (saveBuffer != null && saveBuffer[710] == 1) {
      anchorX = saveBuffer[713];
      anchorZ = saveBuffer[711];
      anchorY = saveBuffer[712];
    } else {
      anchorX = 5;
      anchorZ = (byte) GameMain.randomInt(0, 6);
      anchorY = (byte) GameMain.randomInt(0, 5);
      emitSlot();
    }

  }
  
  private boolean hasRestoreData() {
    if (saveBuffer == null) {
      return false;
    }
    if (saveBuffer[710] == 0) {
      return false;
    }

    return true;
  }
  
  private void resetSaveBuffer() {
    saveBuffer = null;
    if (saveBuffer == null || saveBuffer.length != Constants.SAVE_SIZE) {
      allocateSaveBuffer();
    }

  }
  
  private void allocateSaveBuffer() {
    saveBuffer = new byte[Constants.SAVE_SIZE];
  }
  
  private static boolean hasUnlocks() {
    if (unlockMask > 0) {
      return true;
    }

    return false;
  }
  
  private static int flatIndex(int group, int item) {
    int sum = 0;
    // This is the sum of the group sizes before group, plus item. With sizes 3 and 4, group 1 item
    // 2 gives 5. The result is used as a bit of the 16-bit unlockMask.
    for (int k = 0; k < group; ++k) {
      sum += byteTableX[k];
    }
    sum += item;

    return sum;
  }
  
  private int readFlag(int index, int unused) {
    return saveBuffer[index + 729];
  }
  
  private int readSlotValue(int unused1, int unused2) {
    return saveBuffer[758];
  }
  
  private void writeSlotValue(int index, int unused1, int unused2) {
    saveBuffer[758 + index * 3] = 1;
  }
  
  private boolean isBitSet(int group, int item) {
    int flat = flatIndex(group, item);
    if ((unlockMask & 1 << flat) != 0) {
      return true;
    }

    return false;
  }
  
  private void readBitFlags() {
    unlockMask = GameMain.readShort(saveBuffer, 783);
    for (int i1 = 0; i1 < 3; ++i1) {
      for (int i2 = 0; i2 < byteTableX[i1]; ++i2) {
        int flat = flatIndex(i1, i2);
        if ((unlockMask & 1 << flat) != 0) {
          markBit(i1, i2);
        }
      }
    }

  }
  
  private void readChecksum() {
    // Both seeds restart from the value buildSaveData wrote.
    GameEngine2.seedB = GameEngine2.seedA = GameMain.readInt(saveBuffer, Constants.SEED_OFFSET);
  }
  
  private static void markBit(int group, int item) {
    int offset = 0;

    for (int k = 0; k < group; ++k) {
      offset += byteTableX[k] << 1;
    }

    // Each item takes two rows. With byteTableX[0] = 3, group 1 item 2 gives row 105+2+6+4 = 117.
    spriteTable[offset + 105 + 2 + (item << 1)][3] = 11;
  }
  
  private void writeBytes() {
    for (int k = 0; k < answerTable.length; ++k) {
      writeByte(saveBuffer, k + 785, answerTable[k]);
    }

  }
  
  private void readBytes() {
    for (int k = 0; k < answerTable.length; ++k) {
      // answerTable starts at 785, just after the two-byte unlockMask at 783.
      answerTable[k] = GameMain.readByte(saveBuffer, k + 785);
    }

  }
  
  private void readFlagByte() {
    int flags = GameMain.readByte(saveBuffer, Constants.FLAGS_OFFSET);

    // a set bit marks the entry as not answered; bit 6 holds the dialog flag
    for (int k = 0; k < 6; ++k) {
      if ((flags >> k & 1) == 1) {
        answered[k] = false;
      } else {
        answered[k] = true;
      }
    }

    if ((flags >> 6 & 1) == 1) {
      dialogAnimDone = true;
    } else {
      dialogAnimDone = false;
    }

  }
  
  private void writeFlagByte() {
    byte flags = 0;

    for (int k = 0; k < 6; ++k) {
      if (!answered[k]) {
        // A bit is set for entries not answered. For example, entries 0 and 2 unanswered with the
        // dialog done gives 1+4+64 = 69.
        flags += 1 << k;
      }
    }

    if (dialogAnimDone) {
      flags += 64;
    }

    writeByte(saveBuffer, Constants.FLAGS_OFFSET, flags);
  }
  
  public final void drawItems() {
    int index = 0;

    int cell;
    // Every cell whose marker byte (bits 8 to 15 of word 1) is not 255 owns a handler and advances
    // index, whether it is drawn or not. This keeps cellHandlers[index] lined up with those cells.
    // Each cell takes three ints: word 0 holds x in the low 16 bits and y in the high 16. Word 1
    // holds the sprite index, the marker, the frame and a top flag byte whose bit value 8 means
    // visible.
    for (cell = 0; cell < cellCount; ++cell) {
      if ((cellData[cell * 3 + 1] >>> 24 & 8) == 8) {
        if ((cellData[cell * 3 + 1] >> 8 & 255) != 255) {
          cellHandlers[index].draw();
          ++index;
        } else {
          itemSprites[cellData[cell * 3 + 1] & 255].drawFrame(GameMain.graphics, cellData[cell * 3 + 1] >> 16 & 255, cellData[cell * 3] & '\uffff', cellData[cell * 3] >> 16 & '\uffff', cellData[cell * 3 + 1] >>> 24);
        }
      } else if ((cellData[cell * 3 + 1] >> 8 & 255) != 255) {
        ++index;
      }
    }

  }
  
  private static void drawLabel(Animation target, int frame, String text, int x, int y, int align) {
    target.setPalette(frame);
    target.drawString(GameMain.graphics, text, x, y, align);
  }
  
  private void drawLabelEx(Animation target, int frame, String text, int x, int y, int width, int unused, int styleA, int styleB) {
    drawScrollText(target, frame, text, x, y, width, unused, styleA, -1, styleB);
  }
  
  private void drawScrollText(Animation target, int frame, String text, int x, int y, int width, int unused, int styleA, int flagX, int styleB) {
    if (text == null) {
      return;
    }
    // lineSpacing keeps the layout of the last text drawn.
    target.setPalette(frame);
    lineSpacing = target.wrapText(text, width);
    target.drawWrappedText(GameMain.graphics, text, lineSpacing, x, y, styleA, flagX, styleB);
  }
}

public final class GameEngine extends GameMain {
    /**
     * Moves each of the 32 packed slot entries (direction bit 31, power bits
     * 25-30, x bits 17-24, y bits 8-16, frame bits 0-7); starts over once all
     * of them are below the bottom of the screen.
     */
    private void adjustSlots() {
        int fullCount = 0;
        for (int i = 0; i < 32; i++) {
            int power = randomBits[i] >> 25 & 0x3f;
            if ((randomBits[i] >> 31 & 1) == 0) {
                if (GameMain.randomInt(0, 32) >= 8)
                    ++power;
                if (power > 14) {
                    // Power above 14 flips the direction bit so the slot starts falling back, and
                    // power is clamped to 14.
                    randomBits[i] = randomBits[i] & 0x7fffffff | ((randomBits[i] >> 31 & 1) + 1 & 1 & 1) << 31;
                    power = 14;
                }
                randomBits[i] = randomBits[i] & 0x81ffffff | (power & 0x3f) << 25;
                // X moves by power minus 7 and wraps within 8 bits. Power 10 moves it right by 3,
                // and power 3 moves it left by 4 (x 2 becomes 254).
                randomBits[i] = randomBits[i] & 0xfe01ffff
                        | ((randomBits[i] >> 17 & 0xff) + (randomBits[i] >> 25 & 0x3f) - 7 & 0xff) << 17;
                // While power is below 7 the slot drops faster: y grows by twice the shortfall, so
                // power 3 adds 8. Otherwise it adds 1. Y wraps within 9 bits.
                if (power < 7) {
                    randomBits[i] = randomBits[i] & ~0x1ff00
                            | ((randomBits[i] >> 8 & 0x1ff) + (7 - (randomBits[i] >> 25 & 0x3f) << 1) & 0x1ff) << 8;
                } else {
                    randomBits[i] = randomBits[i] & ~0x1ff00
                            | ((randomBits[i] >> 8 & 0x1ff) + 1 & 0x1ff) << 8;
                }
            } else {
                if (GameMain.randomInt(0, 32) >= 8)
                    --power;
                if (power < 0) {
                    // Power below 0 flips the direction bit back to rising, and power is clamped
                    // to 0.
                    randomBits[i] = randomBits[i] & 0x7fffffff | ((randomBits[i] >> 31 & 1) + 1 & 1 & 1) << 31;
                    power = 0;
                }
                randomBits[i] = randomBits[i] & 0x81ffffff | (power & 0x3f) << 25;
                randomBits[i] = randomBits[i] & 0xfe01ffff
                        | ((randomBits[i] >> 17 & 0xff) + (randomBits[i] >> 25 & 0x3f) - 7 & 0xff) << 17;
                // This mirrors the rising branch around 14: power 10 adds 8 to y.
                if (power > 7) {
                    randomBits[i] = randomBits[i] & ~0x1ff00
                            | ((randomBits[i] >> 8 & 0x1ff) + (14 - (randomBits[i] >> 25 & 0x3f) << 1) & 0x1ff) << 8;
                } else {
                    randomBits[i] = randomBits[i] & ~0x1ff00
                            | ((randomBits[i] >> 8 & 0x1ff) + 1 & 0x1ff) << 8;
                }
            }
            // Maps power 0 to 14 onto frames 0 to frameCount-1. With 9 frames, power 7 gives frame
            // 4 and power 14 gives frame 8.
            int newStateIdx = GameMain
                    .fromFixed(GameMain.toFixed(randomBits[i] >> 25 & 0x3f) / 14 * (hudSprites[1].getFrameCount(0) - 1));
            if ((randomBits[i] >> 8 & 0x1ff) > GameMain.screenHeight())
                ++fullCount;
            randomBits[i] = randomBits[i] & ~0xff | newStateIdx & 0xff;
        }
        // Only when every one of the 32 slots is below the screen is the buffer refilled.
        // Otherwise the next applySlots call draws them.
        if (fullCount == 32)
            fillBitBuffer();
        else
            needsRedraw2 = true;
    }

    /**
     * Draws all 32 slots at their packed position and frame.
     */
    private void applySlots() {
        // The packed word holds the frame in bits 0-7, x in bits 17-24 and y in bits 8-16.
        if (needsRedraw2) {
            for (int i = 0; i < 32; i++)
                hudSprites[1].drawAnimationFrame(GameMain.graphics, 0, randomBits[i] & 0xff,
                        randomBits[i] >> 17 & 0xff, randomBits[i] >> 8 & 0x1ff, 0);
        }
    }

    /**
     * Counts a finished round in stage 3 by its outcome.
     */
    private void tallyEvents() {
        if (session.getPhase() != 3)
            return;
        if (actor.hasFolded())
            return;
        // counters2[10] is the total, and indexes 11 to 13 split it by outcome. computeRates turns
        // these into the three shares.
        ++counters2[10];
        if (session.primaryValue == 0)
            ++counters2[11];
        else if (session.secondaryValue == 0)
            ++counters2[12];
        else
            ++counters2[13];
    }

    /**
     * Records the highest-scoring turn result with its variable assignments.
     */
    public final void setTopRecord(int newEffectF, int newEffectG, int[] newColX, int[] newColY) {
        {
            // Using < rather than <= means an equal score replaces the stored one.
            if (newEffectF < effectF)
                return;
            effectF = newEffectF;
            effectG = newEffectG;
            // Only the first 5 entries are copied, so both arrays need at least 5 elements.
            for (int i = 0; i < 5; i++) {
                colX[i] = newColX[i];
                colY[i] = newColY[i];
            }
        }
    }

    /**
     * Records the lowest-scoring turn result with its variable assignments.
     */
    public final void setLowRecord(int newEffectJ, int newBootsLevel, int[] newBonusA, int[] newBonusB) {
        {
            // Using > means an equal score replaces the stored one.
            if (newEffectJ > effectJ)
                return;
            effectJ = newEffectJ;
            bootsLevel = newBootsLevel;
            for (int i = 0; i < 5; i++) {
                bonusA[i] = newBonusA[i];
                bonusB[i] = newBonusB[i];
            }
        }
    }

    /**
     * Records the best overall result, ranked first by level and then by the
     * slot comparison.
     */
    public final void setBestRecord(int newArmorLevel, int[] newArmorSlots, int[] newArmorTypes) {
        {
            if (newArmorLevel < armorLevel) {
                return;
            }
            int cmp;
            if ((cmp = GameEngine2.compareLevels(armorLevel, newArmorLevel)) == 0) {
                cmp = GameEngine2.compareSlots(armorSlots, newArmorSlots, armorLevel);
            }
            // The current record is kept unless the comparison ranks the new one strictly higher.
            if (cmp >= 0)
                return;
            armorLevel = newArmorLevel;
            for (int i = 0; i < 5; i++) {
                armorSlots[i] = newArmorSlots[i];
                armorTypes[i] = newArmorTypes[i];
            }
        }
    }

    /**
     * Clears all accumulated best-record and stat state back to zero/default
     * values.
     */
    private void resetRecords() {
        for (int i = 0; i < counters2.length; i++) {
            counters2[i] = 0;
        }
        armorLevel = 0;
        for (int i = 0; i < 5; i++) {
            // A value of -1 marks an empty slot.
            armorSlots[i] = -1;
            armorTypes[i] = -1;
        }
        effectF = 0;
        effectG = 0;
        for (int i = 0; i < 5; i++) {
            colX[i] = -1;
            colY[i] = -1;
        }
        effectJ = 0;
        bootsLevel = 0;
        for (int i = 0; i < 5; i++) {
            bonusA[i] = -1;
            bonusB[i] = -1;
        }
    }

    /**
     * Computes percentage-based display stats from the raw counters.
     */
    private void computeRates() {
        slotOneValue = counters2[0];
        if (counters2[8] > 0)
            defensePct = counters2[9] * 100 / counters2[8];
        else
            defensePct = 0;
        if (counters2[10] > 0)
            attackPct = counters2[10] * 100 / counters2[0];
        else
            attackPct = 0;
        if (counters2[10] > 0) {
            magicPct = counters2[11] * 100 / counters2[10];
            shareB = counters2[12] * 100 / counters2[10];
            luckPct = counters2[13] * 100 / counters2[10];
            int total;
            // Integer division can leave the three shares short of 100. The remainder goes to
            // luckPct, or to shareB if luckPct is 0. Counts 1, 1, 1 give 33 + 33 + 33 = 99, so
            // luckPct becomes 34.
            if ((total = magicPct + shareB + luckPct) < 100) {
                if (luckPct > 0)
                    luckPct += 100 - total;
                else
                    shareB += 100 - total;
            }
        } else {
            magicPct = 0;
            shareB = 0;
            luckPct = 0;
        }
        sourceLine = attackPct;
        if (counters2[14] > 0) {
            int base;
            // rateD is zero unless counters2[14] exceeds counters2[1].
            int diff = (base = counters2[14]) - counters2[1];
            int sum = counters2[4] + counters2[5] + counters2[6] + counters2[7];
            if (diff > 0)
                rateD = sum * 100 / diff;
            else
                rateD = 0;
        } else
            rateD = 0;
    }

    /**
     * Shows the banner text for the current stage and marks it as shown.
     */
    private void refreshDisplay() {
        if (session.done) {
            // Text index 15 belongs to stage 3, and each later stage uses the next index.
            startBanner(GameMain.getText(15 + (session.getPhase() - 3)), 16, 13, textRenderers[4]);
        } else {
            showBanner(GameMain.getText(15 + (session.getPhase() - 3)), textRenderers[4]);
        }
        loadedFlag = true;
    }
}

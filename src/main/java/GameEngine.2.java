import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain
{


  /**
   * Clears every cheat flag and arms the digit buffer.
   */
  private static void resetCheatState()
  {
    fastMode = false;
	  allInCheat = false;
	  cheatModeTwo = false;
    soundEnabled = false;
    cheatFlagTwo = false;
    tickCounter = 0;
    cheatDivisor = 1;
    // Four passes leave cheatDivisor at 10000, so the digit buffer holds a rolling five-digit
    // code.
    for(int i = 1; i < 5; i++)
      cheatDivisor *= 10;

  }

  private static void appendCheatDigit(int digit)
	{
		// Keeping only the last four digits before appending caps the code at five digits: 12345
		// followed by 6 becomes 2345 * 10 + 6 = 23456.
		tickCounter %= cheatDivisor;
		tickCounter = tickCounter * 10 + digit;
	}

	// Collects digit keys into a five-digit code and applies it when confirmed.
	private void checkCheatKeys()
	{
		// cheatDivisor stays 0 until resetCheatState runs; without this guard the modulo in
		// appendCheatDigit would throw ArithmeticException.
		if (cheatDivisor == 0) return;
		if (GameMain.isKeyPressed(6)) appendCheatDigit(0);
		if (GameMain.isKeyPressed(7)) appendCheatDigit(1);
		// Keys 1, 3, 4 and 2 also enter digits 2, 4, 6 and 8, so a code can be typed either way.
		if (GameMain.isKeyPressed(8) || GameMain.isKeyPressed(1)) appendCheatDigit(2);
		if (GameMain.isKeyPressed(9)) appendCheatDigit(3);
		if (GameMain.isKeyPressed(10) || GameMain.isKeyPressed(3)) appendCheatDigit(4);
		if (GameMain.isKeyPressed(11)) appendCheatDigit(5);
		if (GameMain.isKeyPressed(12) || GameMain.isKeyPressed(4)) appendCheatDigit(6);
		if (GameMain.isKeyPressed(13)) appendCheatDigit(7);
		if (GameMain.isKeyPressed(14) || GameMain.isKeyPressed(2)) appendCheatDigit(8);
		if (GameMain.isKeyPressed(15)) appendCheatDigit(9);
		if (GameMain.isKeyPressed(16))
		{
			switch (tickCounter)
			{
			case 12341:
				boxLeft = -1;
				for (int i = 0; i < 1; i++)
				{
					// Assumes grid and grid[0] exist with at least two columns; the loop body runs
					// exactly once.
					grid[0][0] |= 0xFFFFFF;
					grid[0][1] = 10000000;
				}
				break;
			case 13137:
				fastMode = false;
				cheatModeTwo = true;
				break;
			case 14321:
				fastMode = true;
				cheatModeTwo = false;
				break;
			case 19731:
				soundEnabled = true;
				break;
			case 35719:
				allInCheat = !allInCheat;
				String allInMsg = "CHEAT :: ALL_IN: " + allInCheat;
				break;
			case 71398:
				cheatFlagTwo = true;
				break;
			}
			// The buffer is cleared on every confirm, whether or not the code matched.
			tickCounter = 0;
		}
	}

	private static void setMenuSelection(int leftIndex, int rightIndex)
	{
		// While selectionLocked is set, the right label is always hidden.
		if (selectionLocked) rightIndex = -1;
		drawColorHigh = leftIndex;
		drawColorLow = rightIndex;
	}

	private static void setRightSelection(int rightIndex)
	{
		if (selectionLocked) rightIndex = -1;
		drawColorLow = rightIndex;
	}

  private void drawTimerBar(boolean alignRight)
  {
    // Only drawn in states 7 to 9, and never while dirty2 or confirmed2 is set.
    if(!GameEngine2.menuRequested || dirty2 || confirmed2 || state < 7 ||  state > 9)
        return;
	  if(GameEngine2.timerBlinkTicks < 0)
    {
      if(alignRight)
      {
          sprites[0].drawFrame(GameMain.graphics, 28, GameMain.screenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
          return;
      }
      sprites[0].drawFrame(GameMain.graphics, 28, 1, GameMain.screenHeight() - 1, 0, 0, 0);
      return;
    } else
    if(--GameEngine2.timerBlinkTicks % 30 >= 9)
    {
      if(alignRight)
      {
          sprites[0].drawFrame(GameMain.graphics, 28, GameMain.screenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
          return;
      }
      sprites[0].drawFrame(GameMain.graphics, 28, 1, GameMain.screenHeight() - 1, 0, 0, 0);
      return;
    }
  }

  // Draws the left and right soft-key labels.
  private void drawMenuLabels()
  {
    int savedLeft = -1, savedRight = -1;
    // In debug mode, or while actions are locked in game mode 16, the labels are overridden for
    // this draw only and the saved values are restored at the end. The early return below comes
    // before any override, so nothing needs restoring there.
    if(debugMode)
    {
      savedLeft = drawColorHigh;
      savedRight = drawColorLow;
      if(state != 0 && state != 21 && state != 22 && state != 17)
      {
        if(state != -1)
        {
          if(subState != 1)
            return;
          setMenuSelection(-1, 5);
        }
      } else
        setMenuSelection(-1, 2);
    } else
    if(actionLocked && GameMain.gameState == 16 && !dirty2)
    {
      savedLeft = drawColorHigh;
      savedRight = drawColorLow;
      setMenuSelection(1, 5);
    }
    // The pending reset hides both labels and is consumed; in debug or locked mode the restore at
    // the end puts the saved values back anyway.
    if(resetPending)
    {
      setMenuSelection(-1, -1);
      resetPending = false;
    }
    // Values 4, 9 and 11 select icons or the timer; any other non-negative value indexes labels.
    if(drawColorHigh > -1)
    {
      if(drawColorHigh == 4)
      {
        if(state == 18 || state == 19 || state == 20)
        {
        	// skip for these states
        } else
        {
				sprites[0].drawFrame(GameMain.graphics, 12, 1, GameMain.screenHeight() - 1, 0, 0, 0);
        }
      } else
      if(drawColorHigh == 9)
        sprites[0].drawFrame(GameMain.graphics, 5, 1, GameMain.screenHeight() - 1, 0, 0, 0);
		else
		if(drawColorHigh == 11)
        drawTimerBar(false);
        else
		  drawLabel(textRenderers[0], 0, labels[drawColorHigh], 4, GameMain.screenHeight() - 16, 20);
    }
    if(drawColorLow > -1)
      if(drawColorLow == 4)
      {
        if(state == 18 || state == 19 || state == 20)
        {
        	// skip for these states
        } else
        {
				sprites[0].drawFrame(GameMain.graphics, 12, GameMain.screenWidth() - (sprites[0].getFrameWidth(12) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
        }
      } else
      if(drawColorLow == 9)
        sprites[0].drawFrame(GameMain.graphics, 5, GameMain.screenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
        else
			if (drawColorLow == 11)
				drawTimerBar(true);
			else
				drawLabel(textRenderers[0], 0, labels[drawColorLow], GameMain.screenWidth() - 4, GameMain.screenHeight() - 16, 24);
    if(debugMode)
    {
      drawColorHigh = savedLeft;
      drawColorLow = savedRight;
		} else if (actionLocked && GameMain.gameState == 16 && !dirty2) {
			drawColorHigh = savedLeft;
			drawColorLow = savedRight;
		}
  }

  // Draws the soft-key labels, ignoring any exception.
  private void drawMenuLabelsSafe()
  {
    // Exceptions from drawing, such as a label index outside labels, are dropped so the rest of
    // the frame still draws.
    try
    {
      drawMenuLabels();
    } catch(Exception e) { }
  }

  private static void clearScreenBlue()
  {
    GameMain.setColor(0);
    // The clip is widened to the full screen first so an earlier clip cannot cut the fill short.
    GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
    GameMain.fillRect(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
  }

  private static void clearScreenLight()
  {
    GameMain.setColor(0xf8f8f8);
    GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
    GameMain.fillRect(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
  }

	final void resetHistory()
	{
		// Allocated on first use; -1 marks an empty slot.
		if (historyBuffer == null) historyBuffer = new int[60];
		for (int i = 0; i < 60; i++) historyBuffer[i] = -1;
		historyCount = 0;
	}

	/**
	 * Appends to the 60-entry history, shifting out the oldest value when full. resetHistory must
	 * run first because the buffer starts null.
	 */
	public final void pushHistory(int value)
	{
		if (historyCount == 60)
		{
			System.arraycopy(historyBuffer, 1, historyBuffer, 0, 59);
			historyCount--;
		}
		historyBuffer[historyCount] = value;
		historyCount++;
	}

	/**
	 * Draws the sliding results panel from the session entries; nothing is drawn while
	 * counters4[4] is 2.
	 */
	private void drawResultsPanel()
	{
		if (counters4[4] == 2)
		{
			return;
		}
		Animation font = textRenderers[0];
		int cellWidth = sprites[11].getFrameWidth(0);
		int rowHeight = sprites[11].getFrameHeight(0);
		int colStep = sprites[11].getFrameWidth(2);
		int headerPad = sprites[11].getFrameWidth(3);
		int rowStep = sprites[11].getFrameWidth(4);
		int lastPad = sprites[11].getFrameWidth(5);
		int bottomStep = sprites[11].getFrameWidth(6);
		int bottomPad = sprites[11].getFrameWidth(7);
		int y = 0;
		session.refresh();
		if (!ready)
		{
			// counter drives the panel: 0 measures, 1 slides in 4 px per call, 2 holds (no case,
			// so it only draws), 3 slides out and 4 stops drawing.
			switch (counter)
			{
  			case 0:
  				int maxNameWidth = 0;
  				int maxAmountWidth = 0;
  				itemCount = 0;
  				// Walks rankOrder from index 8 down and stops at the first empty or zero-amount
  				// entry, so only that leading run is measured.
  				for (int i = 8; i >= 0; i--)
  				{
  					int entryIndex = GameEngine2.rankOrder[i];
  					if (session.seats[entryIndex] == null || session.seats[entryIndex].getChips() == 0) break;
  					itemCount++;
  					font.measure(session.seats[entryIndex].getName());
  					if (maxNameWidth < Animation.lastWidth) maxNameWidth = Animation.lastWidth;
  					font.measure("" + formatAmount(session.seats[entryIndex].getChips()));
  					if (maxAmountWidth < Animation.lastWidth) maxAmountWidth = Animation.lastWidth;
  				}

  				// The +1 rounds up past the truncated division: a 50 px name with 16 px cells
  				// gives 50 / 16 + 1 = 4 cells.
  				columnCount = maxNameWidth / cellWidth + 1;
  				// Amount column in whole tiles with 10 px of slack beyond the end piece: a 40 px
  				// amount, 12 px end piece and 8 px tiles give (40 + 10 - 12) / 8 + 1 = 5.
  				if (maxAmountWidth > headerPad) frameCounter2 = (maxAmountWidth + 10 - headerPad) / sprites[11].getFrameWidth(2) + 1;
  				else frameCounter2 = 1;

  				blinkCounter = columnCount * cellWidth + sprites[11].getFrameWidth(1) + frameCounter2 * sprites[11].getFrameWidth(2) + headerPad;
  				// blinkCounter is the full panel width; starting offsetY at minus that width
  				// places the panel just off the left edge before it slides in.
  				offsetY = -blinkCounter;
  				counter = 1;
  				break;
  			case 1:
  				offsetY += 4;
  				if (offsetY >= 0)
  				{
  					offsetY = 0;
  					counter = 2;
  				}
  				break;
  			case 3:
  				offsetY -= 4;
  				if (offsetY <= -blinkCounter)
  				{
  					offsetY = -blinkCounter;
  					counter = 4;
  				}
  				break;
  			case 4:
  				return;
  			}
		} else
		{
			// When ready is set, the animation step is skipped for one call and the flag is
			// cleared.
			ready = false;
		}
		int rowX = offsetY;
		// Integer division can leave up to one tile's width uncovered before the end piece.
		int topTileCount = (blinkCounter - lastPad) / sprites[11].getFrameWidth(4);
		for (int tile = 0; tile < topTileCount; tile++)
		{
			sprites[11].drawFrame(GameMain.graphics, 4, rowX, 0, 0, 0, 0);
			rowX += rowStep;
		}
		sprites[11].drawFrame(GameMain.graphics, 5, rowX, 0, 0, 0, 0);
		int rowY = y + sprites[11].getFrameHeight(4);
		// This loop and the text loop keep the same entries, non-null with a positive amount or
		// pending amount, so each text line gets one frame row as long as rankOrder lists each of
		// the nine entries once.
		for (int row = 0; row < 9; row++)
		{
			if (session.seats[row] == null) continue;
			if (session.seats[row].getChips() > 0 || session.seats[row].getPendingAmount() > 0)
			{
				int cellX = offsetY;
				for (int col = 0; col < columnCount; col++)
				{
					sprites[11].drawFrame(GameMain.graphics, 0, cellX, rowY, 0, 0, 0);
					cellX += cellWidth;
				}
				sprites[11].drawFrame(GameMain.graphics, 1, cellX, rowY, 0, 0, 0);
				int amountX = cellX + sprites[11].getFrameWidth(1);
				for (int col = 0; col < frameCounter2; col++)
				{
					sprites[11].drawFrame(GameMain.graphics, 2, amountX, rowY, 0, 0, 0);
					amountX += colStep;
				}
				sprites[11].drawFrame(GameMain.graphics, 3, amountX, rowY, 0, 0, 0);
				rowY += rowHeight;
			}
		}

		int bottomTileCount = (blinkCounter - bottomPad) / bottomStep;
		int bottomX = offsetY;
		for (int tile = 0; tile < bottomTileCount; tile++)
		{
			sprites[11].drawFrame(GameMain.graphics, 6, bottomX, rowY, 0, 0, 0);
			bottomX += bottomStep;
		}
		sprites[11].drawFrame(GameMain.graphics, 7, bottomX, rowY, 0, 0, 0);
		drawLabel(font, 1, getText(336), offsetY + (blinkCounter >> 1), 0, 17);
		int amountColumnX = offsetY + columnCount * cellWidth + sprites[11].getFrameWidth(1);
		// Text starts at the middle of the first row under the header tile, raised by 2 px.
		y += (rowHeight >> 1) + sprites[11].getFrameHeight(4) - 2;
		int amountWidth = frameCounter2 * colStep + headerPad - 10;
		for (int rank = 8; rank >= 0; rank--)
		{
			int entryIndex = GameEngine2.rankOrder[rank];
			if (session.seats[entryIndex] == null) continue;
			if (session.seats[entryIndex].getChips() <= 0 && session.seats[entryIndex].getPendingAmount() <= 0)
			{
				continue;
			}
			int colorIndex;
			if (session.seats[entryIndex].isRunning())
			{
				colorIndex = 1;
			} else
			{
				colorIndex = 0;
			}
			drawLabel(font, colorIndex, session.seats[entryIndex].getName(), offsetY + 8, y - 1, 6);
			String amountText;
			// Char code 36 is '$': amounts ending in it are aligned to the right end of the amount
			// column, others start 5 px into it.
			if (charCodeAt(amountText = formatAmount(session.seats[entryIndex].getChips()), amountText.length() - 1) == 36)
			{
				drawLabel(font, colorIndex, amountText, amountColumnX + amountWidth, y - 1, 10);
			} else
			{
				drawLabel(font, colorIndex, amountText, amountColumnX + 5, y - 1, 6);
			}
			y += rowHeight;
		}
	}

  private static void drawProgressBar(int i, int j, boolean flag)
  {
    if(flag)
    {
      // Subtraction binds tighter than the shift, so this centers the 90 px bar: on a 240 px
      // screen barX is (240 - 90) / 2 = 75.
      int barX = GameMain.screenWidth() - 90 >> 1;
      if(i < j)
      {
        GameMain.setColor(0xd1d1d1);
        GameMain.fillRect(barX, 275, 90, 3);
        GameMain.setColor(0xffcf03);
        // The division runs first, so the fill grows in whole steps: with j = 7 and i = 3 it is 12
        // * 3 = 36 px rather than 38, and with j above 90 it stays 0 until i reaches j. j must be
        // positive whenever i < j.
        GameMain.fillRect(barX, 275, (90 / j) * i, 3);
      } else
      {
        GameMain.setColor(0xffcf03);
        GameMain.fillRect(barX, 275, 90, 3);
      }
    } else
    {
      Animation gfx = hudIcons[18];
      Animation font = textRenderers[3];
      Animation cursorGfx = cursorSprites[4];
      if(gfx != null)
      {
        gfx.setPalette(1);
        gfx.drawFrame(GameMain.graphics, 9, 120, 270, 0, 0, 0);
      }
      if(font != null && helpText != null)
      {
        font.setPalette(4);
        font.drawString(GameMain.graphics, helpText, 150, 277, 33);
      }
      if(cursorGfx != null)
      {
        cursorGfx.drawAnimationFrame(GameMain.graphics, 0, animFrame, GameMain.screenWidth() >> 1, 130, 0);
        animFrame++;
        // Wraps the cursor animation back to its first frame after the last one.
        if(animFrame >= cursorGfx.getFrameCount(0))
          animFrame = 0;
      }
    }
  }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain
{

	private static void paintScene(Graphics g)
	{
		int width;
		int height;
		int dx;
		int dy;

		// While transitioning is set the whole frame is skipped, so nothing here advances: no idleTimeout
		// countdown, no effect update, no phase2 step.
		if (transitioning)
		{
			return;
		}
		// Flags 0x100 and 0x400 both ask for the static backdrop to be repainted. It goes into
		// backGraphics, and the caller's Graphics is kept in savedGraphics so it can be swapped
		// back afterwards.
		if (((redrawFlags & 0x100) != 0) || ((redrawFlags & 0x400) != 0))
		{
			if (g != backGraphics)
			{
				savedGraphics = g;
				g = backGraphics;
			}
			g.setClip(0, 0, 240, 181);
			g.setColor(0);
			// The fill covers 240x320, but the clip above limits it to the top 181 rows.
			g.fillRect(0, 0, width = 240, height = 320);

			g.setClip(0, 0, GameMain.screenWidth(), 181);

			if (GameMain.gameState == 33 || GameMain.gameState == 34 || (GameMain.gameState == 27 && dialogIndex == 33))
			{
				hudIcons[14].drawFrame(g, 0, 120, -53, 0);
				hudIcons[14].drawFrame(g, 1, 120, 202, 0);
				hudIcons[15].setPalette(1);
				hudIcons[15].drawFrame(g, 0, 120, 102, 0);
				hudIcons[16].drawFrame(g, 0, 120, 100, 0);
			}
			else
			{
				hudIcons[14].drawFrame(g, 0, 120, -53, 0);
				hudIcons[14].drawFrame(g, 1, 120, 202, 0);
				hudIcons[15].setPalette(1);
				hudIcons[15].drawFrame(g, 0, 120, 102, 0);
				hudIcons[16].drawFrame(g, 0, 120, 100, 0);
			}

			g.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());

			if (g == backGraphics)
			{
				g = savedGraphics;
			}
			// Both flags are cleared only after the repaint, so one request gives exactly one
			// repaint.
			redrawFlags &= ~0x100;
			redrawFlags &= ~0x400;
		}

		if (((redrawFlags & 0x2000) != 0) && g != backGraphics)
		{
			savedGraphics = g;
			g = backGraphics;
		}
		g.setClip(0, 0, width = 240, height = 181);
		g.drawImage(backgroundImage, 0, 0, 0);
		// idleTimeout counts down by frame time and stops once it goes negative. The
		// 4000/3000/2000/1000 thresholds below stage the intro by it.
		if (idleTimeout >= 0)
		{
			idleTimeout -= GameMain.frameTime;
		}
		Graphics g2 = g;
		if (actionQueued)
		{
			int frame = 0;
			if (pageIndex2 < 9 && pageIndex2 >= 0)
			{
				frame = cellCounts[pageIndex2];
			}
			// clamp to the last frame of the animation
			int frames = sprites[8].getFrameCount(pageIndex2 + 1);
			if (frame >= frames)
			{
				// This sets frame to frames - 1. With 6 frames and a count of 9, it gives 9 - (9 -
				// 6 + 1) = 5. With 0 frames it gives -1, which the next check raises to 0.
				frame -= frame - frames + 1;
			}
			if (frame < 0)
			{
				frame = 0;
			}
			sprites[8].drawAnimationFrame(g2, pageIndex2 + 1, frame, 119, 44, 0);
		}
		else
		{
			sprites[8].drawFrame(g2, 0, 119, 44, 0, 0, 0);
		}

		// The overlay is drawn twice: once below the cells (false) and once above them (true,
		// further down).
		if ((idleTimeout <= 4000) || actionQueued)
		{
			drawChoices(g2, false);
		}

		if (idleTimeout <= 3000)
		{
			// The row is centred on x = 120 at 29 px per card. With 5 cards it starts at 120 - 2 *
			// 29 = 62. Only visible cards advance x, so hidden ones leave no gap.
			int bannerStartX = 120 - (bannerSprites.length >> 1) * 29;
			for (int i = 0; i < bannerSprites.length; i++)
			{
				// Above 2000 ms only the first 3 cards show, and above 1000 ms only the first 4.
				if (idleTimeout > 2000 && i == 3) break;
				if (idleTimeout > 1000 && i == 4) break;
				if (bannerSprites[i] != null && bannerSprites[i].isSelected())
				{
					// A face-up card uses frame 4 * rank + suit in hudIcons[21]. A face-down card
					// uses frame 3 of hudIcons[22].
					int bannerFrame = bannerSprites[i].isVisible() ? 4 * bannerSprites[i].getRank() + bannerSprites[i].getSuit() : 3;
					int bannerYOffset = 0;
					if (bannerSprites[i].isLocked())
					{
						bannerYOffset = -5;
					}
					if (bannerSprites[i].isHighlighted())
					{
						// yellow rectangle behind the selected card, centred on its sprite
						g2.setColor(0xffff00);
						g2.fillRect(bannerStartX - (hudIcons[21].getFrameWidth(bannerFrame)
										 >> 1)
									- 1,
									94 - (hudIcons[21].getFrameHeight(bannerFrame)
										  >> 1)
									- 1
									+ bannerYOffset,
									hudIcons[21].getFrameWidth(bannerFrame)
							 + 2,
									hudIcons[21].getFrameHeight(bannerFrame)
							 + 2);
					}
					hudIcons[bannerSprites[i].isVisible() ? 21 : 22].drawFrame(g2, bannerFrame, bannerStartX, 94 + bannerYOffset, 0, 0, 0);
					bannerStartX += 29;
				}
			}
		}

		for (int i = 0; i < 1; i++)
		{
			if ((effectMask & 1) != 0)
			{
				effectPlayers[0].draw();
			}
			// The effect is advanced every frame, even while bit 1 of effectMask keeps it hidden.
			effectPlayers[0].advance(1);
		}

		if (nextAction != 6)
		{
			for (int i = 0; i < 9; i++)
			{
				int cellX;
				int cellY;

				cellX = paletteP[i << 1];
				cellY = paletteP[(i << 1) + 1];
				textRenderers[0].setPalette(0);
				sprites[0].drawFrame(g2, slotValues[i], cellX, cellY, 0);
			}
		}
		sprites[0].drawFrame(g2, heroX, 120, 60, 0);
		if (checksumValue != 0 && !hideHpText)
		{
			textRenderers[0].setPalette(0);
			textRenderers[0].drawString(g2, formatAmount(checksumValue), 120, 70, 33);
		}

		for (int i = 0; i < 9; i++)
		{
			int updateMode = 0; // always 0
			String str;
			if ((activeChannelMask & (1 << i)) != 0)
			{
				if ((dirtyMask & (1 << i)) != 0)
				{
					cells[i].getTarget().setPalette(cells[i].getTarget().paletteCount - 1);
				}
				else
				{
					// This is the static cellY array, not the locals of the loop above. A dirty
					// slot uses the sprite's last palette instead.
					cells[i].getTarget().setPalette(cellY[i]);
				}
				cells[i].getTarget().setVariant(cellX[i]);
				if (updateMode == 0)
				{
					cells[i].draw();
				}
				// allRight restarts every active cell at size + 6 in mode 4. It is cleared only
				// after this loop, so all nine cells see it in the same frame.
				if (allRight)
				{
					width = cellSizes[i << 1];
					cells[i].setSize(width + 6, 4);
				}
				cells[i].advance(1);
				// A finished one-shot animation falls back to the base size, looping with -1.
				if (cells[i].isDone())
				{
					width = cellSizes[i << 1];
					cells[i].setSize(width, -1);
				}
				dx = cellPositions[i << 1] + intTableD[i << 1];
				dy = cellPositions[(i << 1) + 1] + intTableD[(i << 1) + 1];
				if (musicOn)
				{
					str = formatAmount(slotLabelIds[i]);
				}
				else
				{
					str = GameMain.getText(155 + i);
				}
				textRenderers[0].measure(str);
				width = Animation.lastWidth() + 2;
				height = Animation.lastHeight() + 2;
				if ((hintMask & (1 << i)) != 0)
				{
					// The mask drops the top byte, so drawColor holds only RGB, e.g. 0xafffff00
					// becomes 0xffff00.
					drawColor = 0xafffff00 & 0xffffff;
				}
				else
				{
					if ((dirtyMask & (1 << i)) != 0)
					{
						drawColor = 0xafbbbbbb & 0xffffff;
					}
					else
					{
						drawColor = 0xaf2964a1 & 0xffffff;
					}
				}
				int align; // 33 = bottom centre, 36 = bottom left, 40 = bottom right
				if (i == 3 || i == 2)
				{ // slots 2 and 3 sit at the left edge
					dx = 2;
					align = 36;
					// The box spans dy - height + 1 to dy, so its bottom lines up with the
					// bottom-anchored text.
					fillClippedRect(dx, dy - height + 1, width, height);
				}
				else if (i == 6 || i == 7)
				{ // slots 6 and 7 sit at the right edge
					dx = 240;
					align = 40;
					fillClippedRect(dx - width, dy - height + 1, width, height);
				}
				else
				{
					align = 33;
					fillClippedRect(dx - (width >> 1), dy - height + 1, width, height);
				}
				textRenderers[0].drawString(g2, str, dx, dy, align);
			}

			// A positive counter is printed as a number, and -1 shows icon frame 6. Zero and other
			// negatives draw nothing.
			if (slotCounters[i] > 0)
			{
				int labelX = cellPositions[i << 1] + intTableE[i << 1];
				// width is reused here as the label's y coordinate.
				width = cellPositions[(i << 1) + 1] + intTableE[(i << 1) + 1];
				textRenderers[0].setPalette(0);
				textRenderers[0].drawString(g2, formatAmount(slotCounters[i]), labelX, width, 33);
			}
			else if (slotCounters[i] == -1)
			{
				int labelX = cellPositions[i << 1] + intTableE[i << 1];
				width = cellPositions[(i << 1) + 1] + intTableE[(i << 1) + 1];
				sprites[0].drawFrame(g2, 6, labelX, width, 0);
			}
		}

		if (levelScoreA != 0 && levelScoreB != 0 && !flashPhase)
		{
			textRenderers[0].setPalette(0);
			textRenderers[0].drawString(g2, formatAmount(levelScoreA) + "/" + formatAmount(levelScoreB), 120,
							   12,
							   33);
		}

		if (allRight)
		{
			allRight = false;
		}
		if (idleTimeout <= 4000)
		{
			drawChoices(g2, true);
		}

		if ((effectMask & 8) != 0)
		{
			effectPlayers[1].draw();
		}
		effectPlayers[1].advance(1);

		switch (nextAction)
		{
		case 1:
		{
			animateMove();
			break;
		}
		case 2:
		{
			// phase2 packs card index and step: 23 means card 2, step 3. Steps 0-4 show a card
			// face down and 5-9 face up. Cards 3 and 4 have no face-down stage.
			int bannerIndex = phase2 / 10;
			int step = phase2 % 10;
			if (step < 5 && bannerIndex < 3)
			{
				if (bannerIndex == 0 && bannerSprites[bannerIndex] == null)
				{
					bannerSprites[bannerIndex] = new Card((byte) 10, (byte) 3);
				}
				else if (bannerIndex == 1 && bannerSprites[bannerIndex] == null)
				{
					bannerSprites[bannerIndex] = new Card((byte) 8, (byte) 2);
				}
				else if (bannerIndex == 2 && bannerSprites[bannerIndex] == null)
				{
					bannerSprites[bannerIndex] = new Card((byte) 7, (byte) 3);
				}
				bannerSprites[bannerIndex].setSelected(true);
				bannerSprites[bannerIndex].setVisible(false);
			}
			else if (step >= 5)
			{
				if (bannerIndex == 3 && bannerSprites[bannerIndex] == null)
				{
					bannerSprites[bannerIndex] = new Card((byte) 1, (byte) 2);
				}
				else if (bannerIndex == 4 && bannerSprites[bannerIndex] == null)
				{
					bannerSprites[bannerIndex] = new Card((byte) 8, (byte) 1);
				}
				bannerSprites[bannerIndex].setSelected(true);
				bannerSprites[bannerIndex].setVisible(true);
				// The deal ends when the last card of itemCount3 turns up. The 0x400 and 0x800
				// redraw flags are then raised.
				if (bannerIndex + 1 == itemCount3)
				{
					nextAction = 0;
					redrawFlags |= 0x400;
					redrawFlags |= 0x800;
				}
			}
			break;
		}
		case 3:
		{
			drawMoveAnim(g2, phase2, 19);
			if (phase2 == 19)
			{
				nextAction = 0;
			}
			break;
		}
		case 5:
		{
			if (!transitioning)
			{
				drawBanner(g2);
			}
			if (!effectActive)
			{
				nextAction = 0;
			}
			break;
		}
		case 6:
		{
			drawMoveFrame(g2, phase2, 19);
			if (phase2 == 19)
			{
				nextAction = 0;
			}
			break;
		}
		case 7:
		case 8:
		{
			if (pageIndex2 >= 0)
			{
				int side = altPage ? 1 : 0;
				if (cellSprites[pageIndex2][side] == null)
				{
					cellSprites[pageIndex2][side] = new Card((byte) 13, (byte) 4);
					cellSprites[pageIndex2][side].setVisible(false);
					cellSprites[pageIndex2][side].setSelected(true);
				}
				else
				{
					if (cellSprites[pageIndex2][side].isVisible())
					{
						cellSprites[pageIndex2][side].setVisible(false);
					}
					if (!cellSprites[pageIndex2][side].isSelected())
					{
						cellSprites[pageIndex2][side].setSelected(true);
					}
				}
			}
			break;
		}
		case 9:
		{
			if (!transitioning)
			{
				drawBanner(g2);
			}
			if (!effectActive)
			{
				// These are the arguments stored in savedParam2, savedParam1 and savedParam3,
				// passed in that order.
				applySlotAction(savedParam2, savedParam1, savedParam3);
				nextAction = 0;
			}
			break;
		}
		case 10:
		{
			if (effectPlayers[1].isDone())
			{
				nextAction = 11;
				// Animation 3 + focusPos is chosen by the target slot, and phase2 restarts the
				// flight timer.
				effectPlayers[1].setSize(3 + focusPos, 1);
				phase2 = 0;
			}
			break;
		}
		case 11:
		{
			// focusPos 0 targets focusIndexA, 1 targets altSlotA, and any other value targets
			// altSlotB.
			int startX = focusPos == 0 ? focusIndexA : (focusPos == 1 ? altSlotA : altSlotB);
			int destX = focusPositions[startX << 1];
			int destY = focusPositions[(startX << 1) + 1];
			int peakTime = phase2;
			// The effect flies linearly from (120,100) over getLength() * 3 frames. With a length
			// of 4 it is halfway at phase2 = 6. The last update happens at T - 1, so it stops one
			// step short of the target. A length of 0 skips the division.
			int topTimeAt = effectPlayers[1].getCount() * 3;
			if (peakTime < topTimeAt)
			{
				effectPlayers[1].setOffset(120 + ((destX - 120) * peakTime) / topTimeAt,
								   100 + ((destY - 100) * peakTime) / topTimeAt);
			}
			if (effectPlayers[1].isDone())
			{
				nextAction = 0;
				effectMask &= ~8;
			}
			break;
		}
		default:
			break;
		}
		// the dialog box opens over 13 frames, then its prompt blinks
		if (isDialogOpen() && dialogText2 != null)
		{
			// With dialogW 130 and blinkTicks 6, the visible width is 130 * 6 / 13 = 60 px,
			// centred on x = 120.
			width = ((dialogW * blinkTicks) / 13);
			if (blinkTicks == 13)
			{
				g2.setClip(0, 0, 240, 320);
				drawColor = 0xc8000000 & 0xffffff;
				fillClippedRect(120 - (dialogW >> 1), 90 - (dialogH >> 1), dialogW, dialogH);
				g2.setColor(0xffffff);
				GameMain.drawRect(120 - (dialogW >> 1), 90 - (dialogH >> 1), dialogW, dialogH);
				textRenderers[0].drawString(g2, dialogText2, 120, 90 - (dialogH >> 1) + 4, 17);
				if (dialogType2 == 0 || dialogType2 == 1)
				{
					// The prompt shows on ticks 14-25 of every 26. Soft key 9 is offered only
					// while it is visible.
					if ((dialogTicks % 26) > 13)
					{
						textRenderers[0].drawString(g2, GameMain.getText(24), 120, 90 + (dialogH >> 1), 33);
						setRightSelection(9);
					}
					else if (!dialogAnimDone)
					{
						setRightSelection(-1);
						redrawFlags |= 0x41;
					}
				}
				else if (!dialogAnimDone)
				{
					setRightSelection(-1);
					redrawFlags |= 0x41;
				}
			}
			else
			{
				g2.setClip(120 - (width >> 1), 0, width, 320);
				drawColor = 0xc8000000 & 0xffffff;
				fillClippedRect(120 - (dialogW >> 1), 90 - (dialogH >> 1), dialogW, dialogH);
				g2.setColor(0xffffff);
				GameMain.drawRect(120 - (dialogW >> 1), 90 - (dialogH >> 1), dialogW, dialogH);
				textRenderers[0].drawString(g2, dialogText2, 120, 90 - (dialogH >> 1) + 4, 17);
				if (dialogType2 == 0 || dialogType2 == 1)
				{
					if ((dialogTicks % 26) > 13)
					{
						textRenderers[0].drawString(g2, GameMain.getText(24), 120, 90 + (dialogH >> 1), 33);
					}
				}
				g2.setClip(0, 0, 240, 320);
				blinkTicks++;
			}
			dialogTicks++;
		}

		// phase2 stands still while a banner is up, which pauses every phase2-timed action.
		if (!effectActive)
		{
			phase2++;
		}
		g.setClip(0, 0, 240, 320);
	}

	private static void setFocusIndex(int newFocus)
	{
		// Negative values and 0xff both mean no focus. The old cell shrinks back to its base size
		// before the new one grows by 1.
		if (focusIndex4 >= 0 && focusIndex4 != 0xff)
		{
			int size = cellSizes[focusIndex4 << 1];
			cells[focusIndex4].setSize(size, 2);
		}
		focusIndex4 = newFocus;
		hintMask = 0;
		if (focusIndex4 > -1)
		{
			hintMask |= 1 << focusIndex4;
		}
		if (focusIndex4 >= 0 && focusIndex4 != 0xff)
		{
			int size = cellSizes[focusIndex4 << 1];
			cells[focusIndex4].setSize(size + 1, 2);
		}
	}

	private static void startThreeSlotMenu()
	{
		itemCount3 = 3;
		// Flag 0x40 skips the deal animation and shows the cards face up at once.
		if ((flags & 0x40) != 0)
		{
			for (int i = 0; i < itemCount3; i++)
			{
				if (i == 0 && bannerSprites[i] == null)
				{
					bannerSprites[i] = new Card((byte) 10, (byte) 3);
				}
				else if (i == 1 && bannerSprites[i] == null)
				{
					bannerSprites[i] = new Card((byte) 8, (byte) 2);
				}
				else if (i == 2 && bannerSprites[i] == null)
				{
					bannerSprites[i] = new Card((byte) 7, (byte) 3);
				}
				bannerSprites[i].setSelected(true);
				bannerSprites[i].setVisible(true);
			}
			redrawFlags |= 0x100;
			redrawFlags |= 0x800;
			return;
		}
		nextAction = 2;
		phase2 = 0;
		// Bit 0x800 stays clear until the deal finishes and sets it again.
		redrawFlags &= ~0x800;
	}

	private static void startFourSlotMenu()
	{
		itemCount3 = 4;
		if ((flags & 0x40) != 0)
		{
			if (bannerSprites[itemCount3 - 1] == null)
			{
				bannerSprites[itemCount3 - 1] = new Card((byte) 1, (byte) 2);
			}
			bannerSprites[itemCount3 - 1].setSelected(true);
			bannerSprites[itemCount3 - 1].setVisible(true);
			redrawFlags |= 0x100;
			return;
		}
		nextAction = 2;
		// Starting at 30 animates only card 3, and starting at 40 only card 4.
		phase2 = 30;
	}

	private static void startFiveSlotMenu()
	{
		itemCount3 = 5;
		if ((flags & 0x40) != 0)
		{
			if (bannerSprites[itemCount3 - 1] == null)
			{
				bannerSprites[itemCount3 - 1] = new Card((byte) 1, (byte) 2);
			}
			bannerSprites[itemCount3 - 1].setSelected(true);
			bannerSprites[itemCount3 - 1].setVisible(true);
			redrawFlags |= 0x100;
		}
		else
		{
			nextAction = 2;
			phase2 = 40;
		}
	}

	private static void beginTurn(boolean reshuffle, int count)
	{
		pendingFlag = reshuffle;
		pendingCount = count;
		if (pendingFlag)
		{
			// Animation 1 is used when reshuffling and 2 otherwise. pendingCount moves are played
			// back to back.
			effectPlayers[0].setSize(1, 1);
		}
		else
		{
			effectPlayers[0].setSize(2, 1);
		}
		nextAction = 1;
		phase2 = 0;
	}

	private static void animateMove()
	{
		int step;
		int from = focusIndexA;
		int to = altSlotA;
		int fromX = focusPositions[from << 1];
		int fromY = focusPositions[(from << 1) + 1];
		int toX = focusPositions[to << 1];
		int toY = focusPositions[(to << 1) + 1];
		int elapsed = phase2;
		// the move starts 3 frames in and takes 11 frames
		if ((step = (elapsed - 3)) > 11)
		{
			step = 0;
		}
		if (step > 0)
		{
			effectPlayers[0].setOffset(fromX + ((toX - fromX)
										 * step) / 11, fromY + ((toY - fromY)
												  * step) / 11);
		}
		if (effectPlayers[0].isDone())
		{
			effectPlayers[0].setSize(0, -1);
			nextAction = 0;
			// With more than two players the move lands on altSlotA, otherwise on altSlotB.
			if (countActiveChannels() > 2)
			{
				setFocus(altSlotA);
			}
			else
			{
				setFocus(altSlotB);
			}
			// beginTurn resets phase2, so each repeated move restarts its own 3-frame delay.
			if (--pendingCount > 0)
			{
				beginTurn(pendingFlag, pendingCount);
			}
		}
	}
}

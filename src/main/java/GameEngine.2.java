import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameMain
{
	// Cheat code state
	private static int tickCounter;
	private static int cheatDivisor;
	public static boolean soundEnabled;
	public static boolean fastMode;
	public static boolean cheatModeTwo;
	private static boolean cheatFlagTwo;
	public static boolean allInCheat;
	private static int drawColorHigh;
	private static int drawColorLow;

private static int counter = 0;
	private static int columnCount = 0;
	private static int frameCounter2 = 0;
	private static int blinkCounter = 0;
	private static int itemCount = 0;
  static Animation[] cursorSprites;
  private static int offsetY = 0;
	public byte anchorX = -1;
	public byte anchorY = -1;
	public byte anchorZ = -1;
	static Animation[] sprites;
	static Animation[] fonts;
  private String[] labels;
  public int[] counters4;
  private byte state;
  private byte subState;
  public static GameEngine2 session;
  private boolean ready;
  public boolean needsRedraw2;
  public boolean dirty2;
	public static int[] bitmapRows;
	private int historyCount;
	private int[] historyBuffer;
	public static boolean debugMode;
	boolean dirtyFlag = false;
	private static String helpText;
  private static byte animFrame = 0;
	private static boolean selectionLocked;
	private static boolean confirmed2 = false;
  private static short[] shortTableB;
  private static short[] shortTableC;
  private static int[] intTableD;
  private static int[] intTableE;
  static
  {
    shortTableB = new short[]
    {
      373, 375, 377, 379, 381, 383, 385, 387, 389, 391, 393, 395, 397, 399, 401,
      403, 405, 407, 409, 411, 413, 415, 417, 419, 421, 423, 425, 427, 429, 431,
      433, 435, 437, 439, 441, 443, 445, 447, 449, 451, 453, 455, 457, 459, 461,
      463, 465, 467, 469, 471, 473, 475, 477, 479, 481, 483, 485
    };
    shortTableC = new short[]
    {
      344, 346, 348, 350, 352, 354, 356, 358, 360, 362
    };
    intTableD = new int[]
    {
      0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, -6, 0, 0, 0
    };
    intTableE = new int[]
    {
      -6, -39, 10, -44, 17, -38, 9, 31, 11, 45, -3, 45, -7, 31, -15, -37, -18, -46
    };
  }
	int gridSize;
  int[][] grid;
  private static int[] intTableF;
	private static short[] lengthTableA;
	private static short[] lengthTableB;
	private static boolean[] flagTable;
	private static short[][] layoutTable;
	private static int[][][] levelTable2;
	private static int bitMask;
	private static int flagMaskMid;
	private static int flagMaskHigh;
	private static int[] intTableO;
	private static int counterP;
	private static int counterQ;
	private static int counterR;
	private static int counterS;
	private static int counterT;
	private static int blinkTicks;
  private static int[] flags2;
  private static short[] levelIds;
  private static byte[] byteTableX;
  private static short[][] levelTiles;
  private static short[][] shortGridZ;
  private static short[][] shortGridA;
  static final short[] sizeTable = { 0, 1, 2, 3, 4, 5, 6, 7 };
	private static int[] intTableJ;
	private static int[] intTableK;
	private static boolean musicEnabled;
	private static int musicTimer;
	private static boolean classroomFlag;
	private static boolean needsClear;
	private static boolean resetPending;
  private static boolean actionLocked;
  private static boolean dialogAnimDone;
  private static int[] paletteK;
	private static int[] focusPositions;
	private static int[] cellPositions;
  private static int[] paletteN;
  private static int[] paletteO;
  private static int[] paletteP;
	private static long timeLimitMs;
	private static long elapsedMs2;
  private static Image backgroundImage2;
  private static String messageText;
  private int lastSelectionA = -1;
  private int lastSelectionB = -1;
	private static UiScreen adBanner;
  private static boolean transitioning;
  private static Animation[] hudIcons;
  private static Animation[] auxWidgets;
  private static String currentLine;
  private static int bannerIndex;
	private static long countdownMs;
	private static long frameIntervalMs;
  private static int menuState;
  private static Graphics savedGraphics;
  private static int phase4;
  private static int layoutY;
  private static int dialogIndex;

  static
  {
    int[] intTableG = {-25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40};
    intTableF = new int[] {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
    lengthTableA = new short[] {1, 1, 0, 0, 0, 0, 1, 0, 0, 0};
    boolean[] flagTableA = {true, true, true, true, true, true, false, true, true, true};
    lengthTableB = new short[] {0, 0, 1, 1};
    boolean[] flagTableB = {true, true, true, false};
    flagTable = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false,
        false, false, false, false, false, false, false, false, false, false, false};
    layoutTable = new short[][] {{226, 227, 228, 229, 230}, {155, 157, 159, 160, 162}, {159, 160, 162, 169}, {157, 162, 170},
        {157, 162, 171}, {155, 157, 162}, {263, 264, 170}, {263, 264, 171}, {327, 328}, {172, 173, 174, 175},
        {175, 177, 178}, {172, 174, 175, 178}, {177, 178, 180}, {176, 178, 179}, {172, 173, 174, 179},
        {182, 183, 184, 185}, {179, 181, 186}, {179, 181, 187}, {265, 266, 267, 268}, {218, 222, 217, 215, 223},
        {198, 196, 200}, {218, 222, 217, 215, 219}, {196, 197, 198, 200}, {196, 197, 198}, {196, 199, 198, 200},
        {197, 196, 198, 200, 223}, {197, 196, 198, 200, 199}, {200, 196, 198, 201, 199}, {200, 199, 198, 197},
        {196, 197, 199, 200}, {198, 196, 200}, {199, 197, 200}, {241, 232, 243, 240}, {239, 242, 233, 237},
        {242, 235, 238, 236}, {244, 245, 246, 235}, {116, 117, 118, 119}, {120, 121, 122, 123},
        {120, 121, 124, 125}, {126, 127, 128, 129, 130, 131}, {120, 121, 122}, {121, 122, 123}, {247, 248, 249},
        {251, 252, 253, 254}, {255, 256, 257, 258}, {259, 260, 261, 262}, {263, 264}, {269, 270, 271},
        {272, 273, 274}, {275, 276, 278, 277}, {329, 330, 332, 331}, {333, 334, 335, 336}, {338, 337, 339, 340},
        {332, 329, 339, 340}, {332, 329, 331, 330, 337, 341, 342, 343}, {332, 329, 330, 200, 196, 198},
        {332, 329, 331, 330, 198, 200, 196}, {155, 158, 161, 272, 273, 274}, {1, 2, 3, 4, 5},
        {0, 1, 2, 3, 4, 5}, {3, 6, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 3, 4, 5}, {1, 4, 9, 14},
        {1, 2, 3, 4}, {4, 41, 44}, {4, 52, 8}, {4, 8, 16, 32}, {2, 4, 8, 12}, {6, 8, 12, 16}, {12, 13, 15},
        {20, 25, 30, 33}, {3, 4, 5, 6}, {22, 4, 9}, {292, 293, 294, 295}, {307, 305, 297, 298},
        {306, 319, 305, 308}, {322, 307, 313, 312}, {317, 300, 316, 318}, {320, 319, 316, 321},
        {315, 308, 316, 317}, {323, 324, 313, 317}, {304, 302, 316}, {319, 316, 299}, {304, 303, 316},
        {322, 326, 313, 312}};
    levelTable2 = new int[][][] {{{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
        {15, 16, 17, 18, 19, 20, 21, 22, 23, 24}},
        {{25, 26, 27, 28, 29, 30, 31, 32, 33, 34}, {35, 36, 37, 38, 39, 40, 41, 42, 43, 44}},
        {{45, 46, 47, 48, 49, 50, 51, 52, 53, 54}, {55, 56, 57, 58, 59, 60, 61, 62, 63, 64},
        {65, 66, 67, 68, 69, 70, 71, 72, 73, 74}}};
    // Integer.MIN_VALUE has only the top bit set; entries ORed with it keep their low value with
    // that bit added.
    bitMask = Integer.MIN_VALUE;
    // 0x20000000, bit 29 alone; flagMaskHigh below is 0xF0000000, the top four bits.
    flagMaskMid = 536870912;
    flagMaskHigh = -268435456;
    int[] intTableI = {0x1d | bitMask, 32, 0x2d | bitMask, 0x23 | bitMask, 0x24 | bitMask, 0x25 | bitMask, 38};
    flags2 = new int[] {50, 0x33 | bitMask, 0x34 | bitMask, 0x35 | bitMask, 0x36 | bitMask};
    levelIds = new short[] {0, 1, 2};
    int[][] groups = {{59, 60, 61}, {62, 63}, {65, 66, 67}};
    byteTableX = new byte[] {3, 2, 3};
    levelTiles = new short[][] {{57, 55, 56}, {41, 2}, {57, 2, 41}};
    shortGridZ = new short[][] {{6, 7, 8}, {9, 10}, {11, 12, 13}};
    shortGridA = new short[][] {{55, 57, 80}, {92, 51}, {7, 12, 30}};
    int[] colorTableB = {291, 291, 291, 291, 291, 291, 291, 291};
    int[] colorTableC = {39, 0x28 | bitMask, 0x24 | bitMask, 41, 31};
    int[] intTableN = {56, 57};
    intTableJ = new int[] {286, 87, 88};
    intTableK = new int[] {91, 92, 88};
    int[] intTableL = {89, 90, 88};
    musicEnabled = true;
    musicTimer = 0;
    classroomFlag = false;
    needsClear = false;
    resetPending = false;
    actionLocked = false;
    dialogAnimDone = false;
    paletteK = new int[] {120, 172, 71, 173, 19, 142, 33, 51, 80, 39, 158, 39, 209, 52, 222, 142, 168, 172};
    focusPositions = new int[] {98, 141, 55, 140, 18, 114, 45, 63, 97, 51, 143, 51, 195, 63, 222, 114, 185, 140};
    cellPositions = new int[] {124, 172, 68, 168, 11, 150, 12, 50, 63, 30, 177, 30, 225, 52, 229, 150, 176, 168};
    paletteN = new int[] {112, 144, 75, 141, 34, 129, 38, 56, 72, 51, 150, 51, 196, 56, 186, 129, 165, 141};
    paletteO = new int[] {121, 141, 77, 140, 36, 127, 36, 61, 78, 47, 162, 47, 204, 61, 204, 127, 163, 140};
    paletteP = new int[] {122, 126, 79, 130, 35, 116, 36, 81, 78, 67, 162, 67, 204, 81, 205, 116, 161, 130};
    timeLimitMs = 90000L;
    elapsedMs2 = 0L;
    backgroundImage2 = null;
    messageText = null;
    adBanner = null;
    hudIcons = new Animation[41];
    auxWidgets = new Animation[6];
    frameIntervalMs = 4000L;
  }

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
				focusIndex2 = -1;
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
	private static int focusIndex2;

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
    if(!GameEngine2.timerVisible || dirty2 || confirmed2 || state < 7 ||  state > 9)
        return;
	  if(GameEngine2.timerBlinkTicks < 0)
    {
      if(alignRight)
      {
          sprites[0].drawFrame(GameMain.screenGraphics, 28, GameMain.getScreenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.getScreenHeight() - 1, 0, 0, 0);
          return;
      }
      sprites[0].drawFrame(GameMain.screenGraphics, 28, 1, GameMain.getScreenHeight() - 1, 0, 0, 0);
      return;
    } else
    if(--GameEngine2.timerBlinkTicks % 30 >= 9)
    {
      if(alignRight)
      {
          sprites[0].drawFrame(GameMain.screenGraphics, 28, GameMain.getScreenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.getScreenHeight() - 1, 0, 0, 0);
          return;
      }
      sprites[0].drawFrame(GameMain.screenGraphics, 28, 1, GameMain.getScreenHeight() - 1, 0, 0, 0);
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
    if(actionLocked && GameMain.gameMode == 16 && !dirty2)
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
				sprites[0].drawFrame(GameMain.screenGraphics, 12, 1, GameMain.getScreenHeight() - 1, 0, 0, 0);
        }
      } else
      if(drawColorHigh == 9)
        sprites[0].drawFrame(GameMain.screenGraphics, 5, 1, GameMain.getScreenHeight() - 1, 0, 0, 0);
		else
		if(drawColorHigh == 11)
        drawTimerBar(false);
        else
		  drawLabel(fonts[0], 0, labels[drawColorHigh], 4, GameMain.getScreenHeight() - 16, 20);
    }
    if(drawColorLow > -1)
      if(drawColorLow == 4)
      {
        if(state == 18 || state == 19 || state == 20)
        {
        	// skip for these states
        } else
        {
				sprites[0].drawFrame(GameMain.screenGraphics, 12, GameMain.getScreenWidth() - (sprites[0].getFrameWidth(12) + 1), GameMain.getScreenHeight() - 1, 0, 0, 0);
        }
      } else
      if(drawColorLow == 9)
        sprites[0].drawFrame(GameMain.screenGraphics, 5, GameMain.getScreenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.getScreenHeight() - 1, 0, 0, 0);
        else
			if (drawColorLow == 11)
				drawTimerBar(true);
			else
				drawLabel(fonts[0], 0, labels[drawColorLow], GameMain.getScreenWidth() - 4, GameMain.getScreenHeight() - 16, 24);
    if(debugMode)
    {
      drawColorHigh = savedLeft;
      drawColorLow = savedRight;
		} else if (actionLocked && GameMain.gameMode == 16 && !dirty2) {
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
    GameMain.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
    GameMain.fillRect(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
  }

  private static void clearScreenLight()
  {
    GameMain.setColor(0xf8f8f8);
    GameMain.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
    GameMain.fillRect(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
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
		Animation font = fonts[0];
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
  					if (session.entries[entryIndex] == null || session.entries[entryIndex].getAmount() == 0) break;
  					itemCount++;
  					font.measureText(session.entries[entryIndex].getName());
  					if (maxNameWidth < Animation.lastTextWidth) maxNameWidth = Animation.lastTextWidth;
  					font.measureText("" + formatAmount(session.entries[entryIndex].getAmount()));
  					if (maxAmountWidth < Animation.lastTextWidth) maxAmountWidth = Animation.lastTextWidth;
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
			sprites[11].drawFrame(GameMain.screenGraphics, 4, rowX, 0, 0, 0, 0);
			rowX += rowStep;
		}
		sprites[11].drawFrame(GameMain.screenGraphics, 5, rowX, 0, 0, 0, 0);
		int rowY = y + sprites[11].getFrameHeight(4);
		// This loop and the text loop keep the same entries, non-null with a positive amount or
		// pending amount, so each text line gets one frame row as long as rankOrder lists each of
		// the nine entries once.
		for (int row = 0; row < 9; row++)
		{
			if (session.entries[row] == null) continue;
			if (session.entries[row].getAmount() > 0 || session.entries[row].getPendingAmount() > 0)
			{
				int cellX = offsetY;
				for (int col = 0; col < columnCount; col++)
				{
					sprites[11].drawFrame(GameMain.screenGraphics, 0, cellX, rowY, 0, 0, 0);
					cellX += cellWidth;
				}
				sprites[11].drawFrame(GameMain.screenGraphics, 1, cellX, rowY, 0, 0, 0);
				int amountX = cellX + sprites[11].getFrameWidth(1);
				for (int col = 0; col < frameCounter2; col++)
				{
					sprites[11].drawFrame(GameMain.screenGraphics, 2, amountX, rowY, 0, 0, 0);
					amountX += colStep;
				}
				sprites[11].drawFrame(GameMain.screenGraphics, 3, amountX, rowY, 0, 0, 0);
				rowY += rowHeight;
			}
		}

		int bottomTileCount = (blinkCounter - bottomPad) / bottomStep;
		int bottomX = offsetY;
		for (int tile = 0; tile < bottomTileCount; tile++)
		{
			sprites[11].drawFrame(GameMain.screenGraphics, 6, bottomX, rowY, 0, 0, 0);
			bottomX += bottomStep;
		}
		sprites[11].drawFrame(GameMain.screenGraphics, 7, bottomX, rowY, 0, 0, 0);
		drawLabel(font, 1, getString(336), offsetY + (blinkCounter >> 1), 0, 17);
		int amountColumnX = offsetY + columnCount * cellWidth + sprites[11].getFrameWidth(1);
		// Text starts at the middle of the first row under the header tile, raised by 2 px.
		y += (rowHeight >> 1) + sprites[11].getFrameHeight(4) - 2;
		int amountWidth = frameCounter2 * colStep + headerPad - 10;
		for (int rank = 8; rank >= 0; rank--)
		{
			int entryIndex = GameEngine2.rankOrder[rank];
			if (session.entries[entryIndex] == null) continue;
			if (session.entries[entryIndex].getAmount() <= 0 && session.entries[entryIndex].getPendingAmount() <= 0)
			{
				continue;
			}
			int colorIndex;
			if (session.entries[entryIndex].isHighlighted())
			{
				colorIndex = 1;
			} else
			{
				colorIndex = 0;
			}
			drawLabel(font, colorIndex, session.entries[entryIndex].getName(), offsetY + 8, y - 1, 6);
			String amountText;
			// Char code 36 is '$': amounts ending in it are aligned to the right end of the amount
			// column, others start 5 px into it.
			if (charCodeAt(amountText = formatAmount(session.entries[entryIndex].getAmount()), amountText.length() - 1) == 36)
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
      int barX = GameMain.getScreenWidth() - 90 >> 1;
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
      Animation font = fonts[3];
      Animation cursorGfx = cursorSprites[4];
      if(gfx != null)
      {
        gfx.setPalette(1);
        gfx.drawFrame(GameMain.screenGraphics, 9, 120, 270, 0, 0, 0);
      }
      if(font != null && helpText != null)
      {
        font.setPalette(4);
        font.drawText(GameMain.screenGraphics, helpText, 150, 277, 33);
      }
      if(cursorGfx != null)
      {
        cursorGfx.drawAnimationFrame(GameMain.screenGraphics, 0, animFrame, GameMain.getScreenWidth() >> 1, 130, 0);
        animFrame++;
        // Wraps the cursor animation back to its first frame after the last one.
        if(animFrame >= cursorGfx.getFrameCount(0))
          animFrame = 0;
      }
    }
  }

}

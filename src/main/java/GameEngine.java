import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state below is static, so every GameEngine instance shares it, and values persist until
 * reassigned. Instance fields are the exception and start fresh with each object.
 */
public final class GameEngine extends GameMain {
    private static int cheatCodeDigits;
    private static int cheatCodeModulus;
    public static boolean soundEnabled;
    public static boolean fastMode;
    public static boolean revealCardsCheat;
    private static boolean winTableCheat;
    public static boolean allInCheat;
    private static int softKeyLeftLabel;
    private static int softKeyRightLabel;
    // letters cycled by each numeric key, last entry is the digit itself
    private static char[][] keyLetters = {{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * Six rows of eight values. The first column runs 6 to 11 in step with the row index. Being
     * final fixes only the array reference, so any class can still overwrite the rows.
     */
    public static final int[][] difficultyTable = {{6, 10, 4, 0, 50, 200, 1, 2}, {7, 30, 5, 0, 100, 500, 5, 10},
            {8, 50, 7, 1, 1000, 5000, 10, 20}, {9, 70, 8, 1, 4000, 8000, 100, 200},
            {10, 90, 8, 1, 6000, 100000, 300, 600}, {11, 100, 8, 1, 50000, 250000, 500, 1000}};
    /**
     * Eight rows whose lengths differ (11, 13, 15, 13, 17, 17, 17, 17), so readers must bound by
     * each row's length. The first column runs 12 to 19. Index 6 holds the number of value pairs
     * that follow it, so row length is 7 + 2 * row[6]. For example, row 0 has row[6] = 2, giving 7
     * + 4 = 11 entries. Largest value is 20000000, well inside int range.
     */
    private static int[][] levelTable = {{12, 10, 1, 0, 1, 0, 2, 100, 258, 50, 258},
            {13, 20, 2, 0, 1, 100, 3, 300, 516, 150, 516, 75, 0},
            {14, 30, 3, 1, 3, 250, 4, 3500, 1032, 2000, 1032, 1000, 1024, 500, 0},
            {15, 50, 5, 1, 1, 2000, 3, 10000, 16, 5000, 16, 2500, 0},
            {16, 60, 3, 1, 3, 7500, 5, 100000, 6176, 50000, 6176, 25000, 6144, 10000, 2048, 5000, 0},
            {17, 70, 4, 1, 4, 50000, 5, 1000000, 8256, 500000, 8256, 250000, 8256, 100000, 8192, 50000, 8192},
            {18, 90, 3, 1, 3, 500000, 5, 7500000, 128, 3500000, 0, 1500000, 0, 750000, 0, 500000, 0},
            {19, 100, 6, 1, 3, 1000000, 5, 20000000, 0, 5000000, 0, 2500000, 0, 1000000, 0, 500000, 0}};
    /**
     * Each row is an id, then a count n at index 1, then n pairs, so row length is 2 + 2 * row[1].
     * For example, {3, 2, 0, 3, 1, 2} has n = 2 and six entries. The first column jumps from 6 to
     * 8, so a row's id is not its index. The second value of pairs starting with 0 runs 0 to 7
     * across the rows.
     */
    private static int[][] stageTable = {{0, 1, 0, 0}, {1, 3, 0, 1, 1, 0, 1, 1}, {2, 1, 0, 2}, {3, 2, 0, 3, 1, 2}, {4, 1, 0, 4},
            {5, 3, 0, 5, 1, 3, 1, 4}, {6, 2, 0, 6, 1, 5}, {8, 1, 0, 7}};
    /**
     * Starts at -1, below any array index, until a value is assigned.
     */
    private int selectedIndex = -1;
    private static GloftMHM2 midlet;
    static Animation[] cursorSprites;
    static Animation[] sprites;
    private static Animation[] itemSprites;
    private static Animation[] hudSprites;
    static Animation[] textRenderers;
    static Animation[] seatSprites;
    static Animation[] singleModeSprites;
    static Animation[] levelPortraits;
    private AnimPlayer splashPlayer;
    private String[] labels;
    public static boolean soundOptionOn;
    private static boolean vibrationOptionOn;
    private int levelMusicIndex;
    public byte tableSeatCount;
    private int cursorIndex;
    private boolean confirmFlag;
    private int[] counters;
    private StringBuffer textBuffer;
    private byte inputMode;
    public int[] counters4;
    public int[] shuffleOrder;
    public int tourOpponentIndex;
    private int loadingStepIndex;
    private boolean loadStepJumped;
    public int currentMenuId;
    private int currentMode;
    private byte state;
    /**
     * A byte starting at -1, which no key array index can equal until a key is stored.
     */
    private byte lastKey = -1;
    private byte subState;
    private byte subStateBeforeAllIn;
    private byte tournamentsWon;
    private byte tournamentsLost;
    private int totalWinnings;
    private int minRaiseTotal;
    public static GameEngine2 session;
    private int buyInsPaid;
    private int bonus;
    private int prizeUnlockBits;
    public int currentBet;
    public Actor actor;
    private Actor headsUpOpponent;
    /**
     * Chip counts, seven denominations per row, with rows starting at multiples of 7. applyChipAmount
     * keeps the counts it writes within 0..8.
     */
    private byte[] chipPileCounts;
    private long chipPileSeed;
    private boolean holeCardsLifted;
    public boolean dirty;
    private int holeCardLift;
    private byte mode;
    private boolean clearFlag;
    private String label;
    private boolean paused;
    private boolean ready;
    public boolean needsRedraw2;
    private boolean actionPending;
    private int menuLoadSource;
    private boolean animating;
    private boolean cardsDealt;
    private boolean hasScript;
    private boolean bonusActive;
    public boolean dirty2;
    private boolean allowRetry;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static int counter = 0;
    private static int resultsNameCells = 0;
    private static int resultsAmountTiles = 0;
    private static int resultsPanelWidth = 0;
    private static int resultsRowCount = 0;
    private static int offsetY = 0;
    private static int lineStart = 0;
    private static int nameEntryIdleMs;
    private static int nameEntryLetterIndex;
    private static int nameEntryKey;
    private static int lastNameEntryKey;
    private boolean bettingClosed;
    private boolean streetWithoutBetting;
    private boolean fastForward;
    private byte frameDelay;
    private int frameCount;
    private int opponentActionDelay;
    private int streetPauseMs;
    private int barState;
    private int animPhase;
    private int boardCardsShown;
    private int boardRevealX;
    private boolean finished;
    private int[] handStatCounts;
    private byte avatarColorCount = 0;
    private byte avatarBodyCount = 0;
    private byte avatarOutfitCount = 0;
    /**
     * avatarCharacter, avatarColor and avatarOutfit start at -1, outside any index range, until set.
     */
    public byte avatarCharacter = -1;
    public byte avatarColor = -1;
    /**
     * avatarColorChoice and avatarBodyChoice also start at -1 rather than the byte default of 0.
     */
    private byte avatarColorChoice = -1;
    private byte avatarBodyChoice = -1;
    public byte avatarOutfit = -1;
    private Animation backgroundSprite = null;
    private Animation[] avatarAnims;
    private AnimPlayer avatarPlayer = null;
    private int avatarStepTime = 0;
    private int avatarIdleTime = 0;
    private int animTick;
    private int textX;
    private int lastChoice;
    private boolean haveSelection;
    private boolean reversing;
    private int frameAccum;
    private boolean opponentPosePicked;
    private AnimPlayer poseEffect;
    private int poseEffectTime;
    private int bestHandLevel;
    private int[] bestHandRanks;
    private int[] bestHandSuits;
    private int biggestWinAmount;
    private int biggestWinHandLevel;
    private int[] biggestWinRanks;
    private int[] biggestWinSuits;
    private int biggestLossAmount;
    private int biggestLossHandLevel;
    private int[] biggestLossRanks;
    private int[] biggestLossSuits;
    private int handsPlayedTotal;
    private int showdownsWonPct;
    private int flopsSeenPct;
    private int flopsAfterCheckPct;
    private int flopsAfterCallPct;
    private int flopsAfterRaisePct;
    private int chartFlopsSeenPct;
    private int chartAggressionPct;
    /**
     * Public, static and never initialized here, so it stays null until some code assigns it.
     */
    public static int[] sharedValues;
    private int scheduledDelay;
    private int expectedAction;
    private int scheduledAction;
    /**
     * A single static reference shared across the class; it holds whatever GameEngine was last
     * stored in it.
     */
    private static GameEngine instance;
    private byte[] saveBuffer;
    private int historyCount;
    private int[] historyBuffer;
    private boolean stageBannerShown;
    private static String message;
    public static boolean messageOnScreen;
    private static boolean savedMessageOnScreen;
    private static int messageTimer;
    private static int dialogType;
    private static int idleTicks;
    private static String dialogTitle;
    private static String dialogBody;
    private static boolean confirmed;
    private static boolean hasPendingMsg;
    private static String pendingMessage;
    private static int idleCounter;
    private static boolean savingNoticeOn;
    private static boolean menuReady;
    private static int valueKeyHeldFrames;
    private boolean pendingSwap;
    private static boolean[] answered;
    private int[] menuHistory;
    private int[] menuStack;
    private int menuDepth;
    /**
     * Starts at -1 so it cannot be mistaken for a stored state index of 0.
     */
    private int savedState = -1;
    private int focusIndex;
    private int menuItemCount;
    private int menuListTop;
    private static int nameBoxY = 0;
    /**
     * Rows hold five or six leading values followed by a tail of varying length (none up to
     * eight). The row {0, -1, -1, 15, -2} has only five entries, so index 5 is not always present.
     * Any read past index 4 must check the row length. Column 1 mixes non-negative values with the
     * markers -1, -2 and -1001, so code must test those before using the value as an index. Every
     * value fits in a short.
     */
    private static short[][] menuTable = {{0, -1, -1, 0, 1, -1, 152, 153, 146, 145, 147, 3, 5, 4, 6, 7},
            {6, 3, 3, 0, 1, 5, 87, 8, 9, 10}, {45, 5, 5, 0, 1, 5, 9, 10}, {8, 11, 11, 0, 1, 5, 52, 19, 20, 21, 148},
            {1, 7, 7, 0, 1, 5, 17, 149, 150, 18}, {5, -2, -1, 0, 1, 5}, {3, 12, -1, 0, -1, 5}, {-1, 13, -1, 0, 1, 5},
            {6, 228, -1, 2, 1, 5}, {6, -2, -1, 2, 1, 5}, {6, 229, -1, 2, 1, 5}, {7, 80, -1, 10, 1, 5},
            {7, -1, -1, 0, 1, 5}, {14, -2, 4, 0, 1, 5}, {15, -2, 4, 0, 1, 5}, {16, -2, 4, 0, 1, 5},
            {7, -1, -1, 0, 1, 5}, {1, 94, -1, 2, 1, 5}, {36, 252, 252, 2, 1, 5, 17, 17, 17, 17, 17},
            {2, 100, 100, 0, -1, 5}, {26, 101, 101, 0, -1, 5}, {27, 162, 162, 0, -1, 5}, {17, -2, -1, 0, -1, 5},
            {29, -2, -1, 4, 1, 5}, {30, -2, -1, 4, 1, 5}, {7, -1, -1, 4, 1, 5}, {4, 4, 4, 0, 1, 5},
            {7, -1, -1, 0, 1, 5}, {7, 84, 84, 0, 1, 5, 52, 31, 52, 32, 52, 33}, {7, -1, -1, 0, 1, 5},
            {18, 88, -1, 0, 1, 5}, {35, 84, 84, 0, -1, 5}, {7, -1, -1, 0, -1, 5, 44, 45, 46, 46, 47, 46, 48, 49},
            {34, 85, 85, 0, -1, 5}, {19, 110, -1, 0, 1, 5}, {23, 100, -1, 4, 1, 5}, {23, -1, -1, 0, 1, 5},
            {23, 101, -1, 0, 1, 5}, {23, 104, -1, 2, 1, 5}, {24, 106, -1, 0, 1, 5, 19, 20, 21, 148},
            {25, 107, -1, 0, 1, 5}, {-1, 108, -1, 0, 1, 5}, {23, 100, 100, 0, 1, 5, 37, 154, 38, 39, 85, 41},
            {23, 100, -1, 0, 1, 5, 37, 154, 38, 86, 41}, {7, -1, -1, 4, 1, 5}, {31, -2, -1, 4, 1, 5},
            {7, -1, -1, 4, 1, 5}, {32, -2, -1, 4, 1, 5}, {7, -1, -1, 4, 1, 5}, {33, -2, -1, 4, 1, 5},
            {28, 223, -1, 10, 1, 5}, {28, -2, -1, 9, 1, 5}, {28, -1, -1, 4, 1, 5}, {28, -1, 81, 0, 1, 5, 50, 52, 51},
            {7, -1, 4, 0, 1, 5, 23, 24, 25, 26, 26, 28, 29, 30}, {38, -1, 4, 4, 1, 5}, {9, 29, 29, 0, 1, 5, 64, 57},
            {10, 31, 31, 0, 1, 5, 58, 59, 60, 61, 62, 52, 52, 52}, {10, 414, -1, 2, 1, 5}, {10, 415, -1, 2, 1, 5},
            {10, 416, -1, 2, 1, 5}, {10, 417, -1, 2, 1, 5}, {10, -2, -1, 1, 1, 5}, {11, 32, 32, 12, 1, 5},
            {12, 33, 33, 0, 1, 5, 65, 67, 66}, {12, 34, -1, 10, 1, 5}, {12, -2, -1, 9, 1, 5}, {12, -1, -1, 4, 1, 5},
            {40, -2, 284, 0, 3, -1, 69}, {5, 285, -1, 5, 1, -1}, {41, -2, 286, 4, 1, 5, 52, 77, 52, 71},
            {41, -2, -1, 0, 1, 5}, {41, -2, 236, 4, 1, 5, 73, 75, 52, 76, 52, 82}, {41, 292, -1, 10, 1, 5},
            {42, -2, -1, 4, 1, 5}, {43, -2, -1, 4, 1, 5}, {41, -2, -1, 2, 1, 5}, {41, 287, -1, 5, 1, 5},
            {41, -2, -1, 4, -1, 5, 79}, {41, 293, -1, 5, 1, 5}, {41, -2, 236, 4, 1, -1, 73, 75, 52, 76, 52, 82},
            {44, -2, -1, 10, 1, 5}, {44, -2, -1, 10, 1, 5}, {46, 283, -1, 5, 1, 5}, {46, -2, 284, 0, 3, -1, 83},
            {47, 337, -1, 0, 1, 5}, {47, 338, -1, 0, 1, 5}, {6, 230, -1, 2, 1, 5}, {0, -1, -1, 15, -2},
            {48, 374, 374, 0, 1, 5, 90, 52, 52, 52, 52}, {48, -2, -1, 6, 1, 5, 91},
            {49, 374, 374, 0, 1, 5, 92, 94, 96, 100}, {50, 375, 375, 0, 1, 5, 90, 52, 52, 52, 52},
            {51, 375, 375, 0, 1, 5, 52, 102, 52, 103, 104, 105}, {52, 376, 376, 0, 1, 5, 90, 52, 52, 52, 52},
            {53, 376, 376, 0, 1, 5, 52, 102, 52, 103, 104, 105}, {54, 377, 377, 0, 1, 5, 90, 52, 52, 52, 52},
            {55, 377, 377, 0, 1, 5, 52, 102, 52, 103, 104, 105}, {56, 378, 378, 0, 1, 5, 90, 52, 52, 52, 52},
            {57, 378, 378, 0, 1, 5, 52, 102, 52, 103, 104, 105}, {58, 379, 379, 0, 1, 5, 90, 52, 52, 52, 52},
            {59, 379, 379, 0, 1, 5, 52, 102, 52, 103, 104}, {60, -2, -1, 4, 1, 5}, {61, -2, -1, 13, 1, 5},
            {62, -2, -1, 0, 1, 5}, {63, -2, -1, 0, 1, 5}, {64, 380, 380, 0, 1, 5}, {65, 400, 400, 5, 1, 5},
            {66, 381, 381, 0, 1, 5}, {67, 400, 400, 5, 1, 5}, {68, 382, 382, 0, 1, 5}, {69, 400, 400, 5, 1, 5},
            {70, 383, 383, 0, 1, 5}, {71, 400, 400, 5, 1, 5}, {72, 384, 384, 0, 1, 5}, {73, 400, 400, 5, 1, 5},
            {74, 385, 385, 0, 1, 5}, {75, 400, 400, 5, 1, 5}, {76, 386, 386, 0, 1, 5}, {77, 400, 400, 5, 1, 5},
            {78, 387, 387, 0, 1, 5}, {79, 400, 400, 5, 1, 5}, {80, 388, 388, 0, 1, 5}, {81, 400, 400, 5, 1, 5},
            {82, 389, 389, 0, 1, 5}, {83, 400, 400, 5, 1, 5}, {84, 390, 390, 0, 1, 5}, {85, 391, 391, 0, 1, 5},
            {86, 392, 392, 0, 1, 5}, {87, 393, 393, 0, 1, 5}, {88, 394, 394, 0, 1, 5}, {89, 395, 395, 0, 1, 5},
            {90, 396, 396, 0, 1, 5}, {91, 397, 397, 0, 1, 5}, {92, 487, -1, 0, 1, 5, 136, 137, 138, 139, 140},
            {92, 487, -1, 4, 1, 5}, {93, 39, -1, 0, 1, 5}, {94, 41, -1, 0, 1, 5}, {92, 15, -1, 2, 1, 5},
            {95, 31, -1, 0, 1, 5}, {96, 38, -1, 0, 1, 5}, {97, 285, -1, 0, 1, -1, 142, 143, 144, 139},
            {97, 279, -1, 4, 1, -1}, {98, -2, -1, 0, 1, -1}, {99, 87, -1, 0, 1, -1}, {101, 5, -1, 0, 18, 5},
            {101, 4, -1, 0, 18, 5}, {101, 374, -1, 0, 18, 5}, {101, -2, -1, 0, 18, 5}, {101, 29, -1, 0, 18, 5},
            {101, 110, -1, 0, 18, 5}, {101, -2, -1, 0, 18, 5}, {102, 440, -1, 0, -1, -1}, {0, -1001, -1, 0, -1, -1},
            {23, -1001, -1, 0, -1, -1}, {103, -1, -1, 0, -1, -1}};
    private static int stageUnlockBits;
    private static int mapRegionCount;
    private static int firstRegionModule;
    private static int boxHeight;
    private int mapCursorX;
    private int mapCursorY;
    private int mapTargetX;
    private int mapTargetY;
    private int regionListLength;
    private int rowHeight;
    private int scrollStep;
    private int arrowBlinkPhase;
    private static int regionListLastIndex;
    private String[] profileNames;
    int[][] profileRecords;
    int currentProfile;
    private static int menuKey;
    private static int cursor;
    private static int dialogQuestionId;
    private static int dialogYesTextId;
    private static int dialogNoTextId;
    private static int helpPageCount;
    private static int helpTitleId;
    private static int helpArrowPageCount;
    private static int selectorY;
    private int savedSoftKeyLeft;
    private int savedSoftKeyRight;
    private int blinkCursorTick = 0;
    private boolean blinkCursorShown = false;
    int phase;
    private int buyInAmount;
    private int scrollTarget = 0;
    /**
     * Starts at -1 rather than the default 0.
     */
    private int shift = -1;
    boolean dirtyFlag = false;
    private boolean finishedFlag = false;
    private static boolean soundOn = true;
    private static boolean ended = false;
    private static boolean vibrate = false;
    private int[] cellData;
    private int cellCount;
    private int activeEvents;
    private AnimPlayer[] cellHandlers;
    private short[] lastTextLines;
    private static String loadingTipText;
    private static String loadingTipTitle;
    private static String helpText;
    private static boolean firstLoadPending = true;
    private static boolean jinglePending;
    private static byte animFrame = 0;
    private static long loadScreenMs = 0L;
    private static int difficultyLevel;
    /**
     * Always kept at difficultyLevel + 1.
     */
    static int languageNumber;
    private static boolean selectionLocked;
    private static String dialogText;
    private static String[] headingTexts;
    /**
     * Five suffixes, so a selecting index must stay in 0 to 4.
     * The order here sets the headingTexts pairs and the 5 entries of the language menu.
     */
    private String[] languageSuffixes = {"/EN", "/FR", "/DE", "/IT", "/ES"};
    private static int helpPagesForLanguage = 3;
    private int frameLimit = 120;
    private int retryCount;
    private int[] particleWords;
    private byte nextState;
    private static int idleTimer = 0;
    public static int bonusScore = 0;
    private static int blinkTick = 0;
    private static boolean autoSave = true;
    public static boolean gameOver = false;
    private static int dwellTicks;
    public static int offeredTipId;
    public static int tipPanelKind;
    public static int choice;
    /**
     * Static byte at -1, kept separately from the instance field lastKey.
     */
    private static byte resumeTableState = -1;
    private static boolean tableLeftForMenu = false;
    private static boolean resumeFlag = false;
    private static boolean careerTableSuspended = false;
    private static int sidePanelX = 0;
    private static int sidePanelIconX = 0;
    private static int sidePanelSpeed = 0;
    private static int optionCount = 0;
    /**
     * advisorOptionTextIds, advisorDescriptionIds, advisorActionTexts and advisorLeadTextIds are
     * parallel arrays of five. optionCount should stay within 0 to 5 when it bounds them.
     */
    private static int[] advisorOptionTextIds = new int[5];
    private static int[] advisorDescriptionIds = new int[5];
    private static String[] advisorActionTexts = new String[5];
    private static int[] advisorLeadTextIds = new int[5];
    /**
     * -1 lies outside the five option slots, so it never matches a real choice.
     */
    private static int chosenOption = -1;
    private static boolean advisorOpen = false;
    private static boolean blinking = false;
    private static int transitionType;
    private static int frame;
    private static int transitionLength;
    private static int loopCount;
    private static boolean waitingNext;
    private static boolean transitionDone;
    private static boolean progressVisible;
    private static boolean progressClear;
    private static int pageIndex;
    /**
     * Copy of the short at byte offset 783 of saveBuffer, one bit per completed stage.
     */
    private static short completedStageBits;
    private static int continuePromptBlink = 0;
    /**
     * Bit 0x2000 is set when a state sends the player to the pause menu (phase 27). Phase 35 reads
     * it to restore the saved menu origin instead of opening a fresh quiz, then clears it.
     */
    private static int flags;
    /**
     * Best percent per stage index, stored as a byte, raised only when improved.
     */
    private static byte[] bestStageScores;
    private static int tableActionFrame;
    private static int nextAction;
    private static boolean levelLoaded;
    private static int pendingSeatAction;
    private static int pendingSeatActionSeat;
    private static int pendingSeatActionValue;
    private static boolean allRight = false;
    private static int flashCount;
    private static int usedRecordMask;
    private static int entryRecordCount;
    private static int totalElapsed;
    private static int elapsedMs;
    private static int answeredCount;
    private static int correctAnswerCount;
    private static int possibleScore;
    private static int correctScore;
    private static int worldIndex;
    private static int stageIndex;
    private static int currentEntry;
    private static int quizCursor;
    private static int columnIndex;
    /**
     * choiceSlots and answerSlots both hold five entries, the same size as the label arrays above.
     */
    private static int[] choiceSlots = new int[5];
    private static boolean answerShown;
    private static boolean isCorrect;
    private static int orderedPickCount;
    private static int[] answerSlots = new int[5];
    private static String[] choiceLabels;
    private static String[] altItemNames;
    private static boolean[] itemSelected;
    private static boolean isModeOne;
    private static boolean isModeTwo;
    private static boolean isModeThree;
    private static byte categoryIndex;
    private static String promptText;
    private static String hintText;
    private static String footerText;
    private static int footerChoiceTextId;
    private static String titleText;
    private static boolean hasOptionWeights;
    private static short[] optionWeights;
    private static short optionSeatHintMode;
    private static short[] optionSeatHints;
    private static byte[] questionActionIds;
    private static byte[] questionActionSeats;
    private static int[] questionActionValues;
    private static byte quizActionIndex;
    private static byte[] resultActionIds;
    private static byte[] resultActionSeats;
    private static int[] resultActionValues;
    private static int scriptStep;
    private static byte[] introScriptOps;
    private static int[] introScriptArgs;
    private static byte[] resultScriptOps;
    private static int[] resultScriptArgs;
    /**
     * These four per-seat tables each have nine slots, matching resultSlotCounters, cardRevealBits, cardHighlightBits,
     * dealFrames, cells, cellX and seatAvatarPalettes. Loops over one set rely on the shared bound of 9. Each
     * slot stays null until an inner array is assigned.
     */
    private static byte[][] seatScriptOps = new byte[9][];
    private static int[][] seatScriptArgs = new int[9][];
    private static byte[][] seatResultScriptOps = new byte[9][];
    private static int[][] seatResultScriptArgs = new int[9][];
    private static int activeMask;
    private static int bannerToggleMask;
    private static int bannerRevealMask;
    private static int resultEffectMask;
    private static int leftCardToggleMask;
    private static int rightCardToggleMask;
    private static int leftCardRevealMask;
    private static int rightCardRevealMask;
    private static int resultDirtyMask;
    private static int resultActiveMask;
    private static int[] resultSlotCounters = new int[9];
    private static boolean revealPotAmountOnResult;
    private static boolean flashingA;
    private static boolean flashingB;
    private static int[] cardRevealBits = new int[9];
    private static int[] cardHighlightBits = new int[9];
    /**
     * Starts at -1 rather than 0, so a zero value can be told apart from an unset one.
     */
    private static int boardRevealCountdown = -1;
    private static int correctResultFrames;
    private static int textRecordEnd;
    private static int drawColor;
    /**
     * Redraw request bits used by the states here. 0x1 forces a redraw for one frame only and is
     * cleared at the end of every frame. 0x40 asks for a blit of backgroundImage. 0x200 and 0x1000
     * ask for the stage to be redrawn. 0x2000 lets drawing go ahead during a transition. 0x4000
     * asks for the info panel in classroomPhase 1.
     */
    private static int redrawFlags;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    private static short[][] linePageRuns;
    private static int totalPages;
    private static String[] lineTexts;
    private static String currentLine;
    private static byte[] lineFlags;
    private static short[][] bodyPageRuns;
    private static int bodyPageCount;
    private static String[] bodyLines;
    private static int textLeft;
    private static int layoutTop;
    private static int layoutWidth;
    private static int layoutStyle;
    private static short[] runBuffer;
    private static int runLength;
    private static int textCount;
    private static int lineOffsetY;
    private static boolean lineBreakPending;
    private static int alignMode;
    private static int lineState;
    private static int rateC;
    private static ImageLayer[] cursorMarkers;
    private static int lineLength = 0;
    private static int charPos = 0;
    /**
     * -1 matches no line index.
     */
    private static int highlightLine = -1;
    private static boolean showNextArrow = false;
    private static boolean lineFinished = false;
    private static boolean hasChoices = false;
    private static int choiceCursor = 0;
    private static int choiceCount = 0;
    private static boolean choiceShown = false;
    private static boolean lineEnded = false;
    private static byte[] optionVotes;
    private static int voteOptionCount;
    private static int votePointsScored;
    private static int votePointsPossible;
    private static byte[][][] scriptBlocks;
    private static short[] scriptIds;
    private static short[] scriptTimers;
    private static int[][] scriptOffsets;
    private static short[] scriptCursors;
    private static int activeScript;
    private static int[][] blockFlags;
    private static boolean scriptsPaused;
    private static int[][] blockValues;
    private static int savedScriptOffset = 0;
    private static int savedScriptLine = 0;
    /**
     * 54 entries, each between 0 and 6, so an index into this array must stay below 54.
     */
    private static byte[] commandSizes = {0, 0, 3, 5, 1, 4, 1, 1, 0, 1, 2, 1, 1, 3, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 2, 2, 0, 1, 0,
            2, 2, 1, 3, 3, 2, 2, 4, 3, 0, 6, 5, 5, 4, 4, 0, 2, 3, 0, 1, 1, 0, 0, 0, 1};
    /**
     * 8 is the starting script mode, and any script restart sets it back to 8.
     */
    private static int scriptMode = 8;
    private static int modeTimer;
    private static int waitCounter;
    private static int waitLimit;
    private static ImageLayer[] effectPlayers;
    private static int buttonMovesLeft;
    private static boolean buttonMoveReshuffle;
    private static int dealerSeat;
    private static int focusPos;
    private static int revealSeat;
    private static int smallBlindSeat;
    private static int bigBlindSeat;
    private static int potAmount;
    private static boolean hidePotAmount;
    private static boolean hideBlindAmounts;
    private static int potChipFrame;
    private static int smallBlindAmount;
    private static int bigBlindAmount;
    private static Card[][] holeCards;
    private static Card[] boardCards;
    private static int effectMask;
    private static int[] seatBets;
    private static int[] seatChipStacks;
    private static int[] seatBetChipFrames;
    private static String[] seatActionTexts;
    private static int seatedMask;
    private static int foldedSeatMask;
    private static int focusedSeat;
    private static int highlightedSeatMask;
    private static int chipMoveFrom;
    private static int chipMoveTo;
    private static int chipMoveFrame;
    private static int boardCardsToDeal;
    private static int dealSeat;
    private static int[] dealFrames = new int[9];
    private static boolean dealingCards = false;
    private static boolean dealingSecondCard = false;
    private static int answerLinkBlinkMs;
    private static int answerLinkShowMs;
    private static int answerLinkHideMs;
    private static int scoreBase;
    private static int resultGrade;
    private static int resultRevealMs;
    private static boolean averageTimeShown;
    private static boolean gradeShown;
    private static boolean countShown;
    private static boolean remarkShown;
    /**
     * cells, cellX and seatAvatarPalettes are parallel nine-slot arrays: index i in each describes the same
     * cell.
     */
    private static ImageLayer[] cells = new ImageLayer[9];
    private static int[] cellX = new int[9];
    private static int[] seatAvatarPalettes = new int[9];
    private static Animation bannerFont = null;
    private static boolean bannerActive = false;
    private static boolean bannerFading;
    private static boolean doubleSize = false;
    private static int bannerTicks;
    private static String bannerMessage;
    private static String bannerSub;
    private static String bannerSubAlt;
    private static int bannerY;
    private static int bannerHold;
    /**
     * Nine entries, matching the nine-slot cell arrays. Values lie in 0 to 3.
     */
    private static int[] seatCharacterRows = {0, 2, 3, 1, 0, 1, 0, 2, 3};
    /**
     * Nine entries with values 0 to 3, parallel to seatCharacterRows.
     */
    private static int[] seatOutfitPalettes = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    /**
     * Ten entries with values 0 to 2, the same count as keyLetters has rows.
     */
    private static int[] seatColorVariants = {0, 1, 0, 2, 1, 2, 1, 2, 2, 1};
    private static boolean showStackAmounts = true;
    private static int lessonDialogType = 3;
    private static String lessonDialogText;
    private static int dialogTicks;
    private static int lessonDialogWidth;
    private static int lessonDialogHeight;
    private static boolean showLessonText = true;
    private static short[][] sortedGlossary;
    private static ImageLayer[] glossaryArrows;
    private static boolean movingUp;
    private static boolean showScrollbar;
    private static int[] linkedTermIndices = new int[8];
    private static int linkedTermCount = 0;
    private static int glossaryTextX;
    private static short[] seatActionTextIds = {188, 189, 190, 191, 192, 193, 195};
    /**
     * Nine ids stored as shorts. 195 also appears in seatActionTextIds.
     */
    private static short[] lessonBannerTextIds = {111, 112, 113, 114, 115, 195, 272, 273, 274};
    private static short[] glossaryTermIds;
    private static short[] scoreRemarkTextIds;
    private static int[] seatNameOffsets;
    private static int[] seatBetTextOffsets;
    private static int[] seatAvatarSequences;
    private static short[] subEntryValueCounts;
    private static short[] scriptOpArgCounts;
    private static boolean[] flagTable;
    private static short[][] layoutTable;
    private static int[][][] stageRecordEntries;
    private static int listItemDisabledBit;
    private static int listItemHiddenBit;
    private static int listItemFlagBits;
    private static int[] listItems;
    private static int listCursor;
    private static int listScrollTop;
    private static int listLength;
    private static int listVisibleRows;
    private static int listTitleTextId;
    private static int blinkTicks;
    private static int[] worldMenuItems;
    private static short[] levelIds;
    private static byte[] worldStageCounts;
    private static short[][] levelTiles;
    private static short[][] lessonTextSections;
    private static short[][] resultsPageTextIds;
    static final short[] sizeTable = { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static int[] quizResultsMenuItems;
    private static int[] choiceResultsMenuItems;
    private static boolean lessonLoadPending;
    private static int savedPageIndex;
    private static boolean classroomFlag;
    private static boolean needsClear;
    private static boolean resetPending;
    private static boolean actionLocked;
    private static boolean dialogAnimDone;
    private static int[] paletteK;
    private static int[] dealerMarkerPositions;
    private static int[] seatPositions;
    private static int[] faceUpCardPositions;
    private static int[] faceDownCardPositions;
    private static int[] seatChipPositions;
    private static long timeLimitMs;
    private static long elapsedMs2;
    private static Image lockIconImage;
    private static String messageText;
    private int savedSoftKeyLeftLabel = -1;
    private int savedSoftKeyRightLabel = -1;
    private static UiScreen adBanner;
    private static boolean transitioning;
    private static Animation[] hudIcons;
    private static Animation[] auxWidgets;
    private static String wrappedText;
    private static int currentPageIndex;
    private static long countdownMs;
    private static long frameIntervalMs;
    private static int menuState;
    private static Graphics savedGraphics;
    private static int classroomPhase;
    private static int stateAfterTransition;
    /**
     * The state to come back to after the pause menu or help: 33, 35 or 42, or -1 when cleared.
     */
    private static int pauseReturnState;
    private int counter0;
    private static int loadFlags;
  static
  {
    glossaryTermIds = new short[]
    {
      373, 375, 377, 379, 381, 383, 385, 387, 389, 391, 393, 395, 397, 399, 401,
      403, 405, 407, 409, 411, 413, 415, 417, 419, 421, 423, 425, 427, 429, 431,
      433, 435, 437, 439, 441, 443, 445, 447, 449, 451, 453, 455, 457, 459, 461,
      463, 465, 467, 469, 471, 473, 475, 477, 479, 481, 483, 485
    };
    scoreRemarkTextIds = new short[]
    {
      344, 346, 348, 350, 352, 354, 356, 358, 360, 362
    };
    seatNameOffsets = new int[]
    {
      0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, -6, 0, 0, 0
    };
    seatBetTextOffsets = new int[]
    {
      -6, -39, 10, -44, 17, -38, 9, 31, 11, 45, -3, 45, -7, 31, -15, -37, -18, -46
    };
  }

  static
  {
    seatAvatarSequences = new int[] {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
    subEntryValueCounts = new short[] {1, 1, 0, 0, 0, 0, 1, 0, 0, 0};
    scriptOpArgCounts = new short[] {0, 0, 1, 1};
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
    stageRecordEntries = new int[][][] {{{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
        {15, 16, 17, 18, 19, 20, 21, 22, 23, 24}},
        {{25, 26, 27, 28, 29, 30, 31, 32, 33, 34}, {35, 36, 37, 38, 39, 40, 41, 42, 43, 44}},
        {{45, 46, 47, 48, 49, 50, 51, 52, 53, 54}, {55, 56, 57, 58, 59, 60, 61, 62, 63, 64},
        {65, 66, 67, 68, 69, 70, 71, 72, 73, 74}}};
    // Integer.MIN_VALUE has only the top bit set; entries ORed with it keep their low value with
    // that bit added.
    listItemDisabledBit = Integer.MIN_VALUE;
    // 0x20000000, bit 29 alone; listItemFlagBits below is 0xF0000000, the top four bits.
    listItemHiddenBit = 536870912;
    listItemFlagBits = -268435456;
    worldMenuItems = new int[] {50, 0x33 | listItemDisabledBit, 0x34 | listItemDisabledBit, 0x35 | listItemDisabledBit, 0x36 | listItemDisabledBit};
    levelIds = new short[] {0, 1, 2};
    worldStageCounts = new byte[] {3, 2, 3};
    levelTiles = new short[][] {{57, 55, 56}, {41, 2}, {57, 2, 41}};
    lessonTextSections = new short[][] {{6, 7, 8}, {9, 10}, {11, 12, 13}};
    resultsPageTextIds = new short[][] {{55, 57, 80}, {92, 51}, {7, 12, 30}};
    quizResultsMenuItems = new int[] {286, 87, 88};
    choiceResultsMenuItems = new int[] {91, 92, 88};
    lessonLoadPending = true;
    savedPageIndex = 0;
    classroomFlag = false;
    needsClear = false;
    resetPending = false;
    actionLocked = false;
    dialogAnimDone = false;
    paletteK = new int[] {120, 172, 71, 173, 19, 142, 33, 51, 80, 39, 158, 39, 209, 52, 222, 142, 168, 172};
    dealerMarkerPositions = new int[] {98, 141, 55, 140, 18, 114, 45, 63, 97, 51, 143, 51, 195, 63, 222, 114, 185, 140};
    seatPositions = new int[] {124, 172, 68, 168, 11, 150, 12, 50, 63, 30, 177, 30, 225, 52, 229, 150, 176, 168};
    faceUpCardPositions = new int[] {112, 144, 75, 141, 34, 129, 38, 56, 72, 51, 150, 51, 196, 56, 186, 129, 165, 141};
    faceDownCardPositions = new int[] {121, 141, 77, 140, 36, 127, 36, 61, 78, 47, 162, 47, 204, 61, 204, 127, 163, 140};
    seatChipPositions = new int[] {122, 126, 79, 130, 35, 116, 36, 81, 78, 67, 162, 67, 204, 81, 205, 116, 161, 130};
    timeLimitMs = 90000L;
    elapsedMs2 = 0L;
    lockIconImage = null;
    messageText = null;
    adBanner = null;
    hudIcons = new Animation[41];
    auxWidgets = new Animation[6];
    frameIntervalMs = 4000L;
    resetCheatState();
  }


  /**
   * Clears every cheat flag and arms the digit buffer.
   */
  private static void resetCheatState()
  {
    fastMode = false;
	  allInCheat = false;
	  revealCardsCheat = false;
    soundEnabled = false;
    winTableCheat = false;
    cheatCodeDigits = 0;
    cheatCodeModulus = 1;
    // Four passes leave cheatCodeModulus at 10000, so the digit buffer holds a rolling five-digit
    // code.
    for(int i = 1; i < 5; i++)
      cheatCodeModulus *= 10;

  }

  private static void appendCheatDigit(int digit)
	{
		// Keeping only the last four digits before appending caps the code at five digits: 12345
		// followed by 6 becomes 2345 * 10 + 6 = 23456.
		cheatCodeDigits %= cheatCodeModulus;
		cheatCodeDigits = cheatCodeDigits * 10 + digit;
	}

	// Collects digit keys into a five-digit code and applies it when confirmed.
	private void checkCheatKeys()
	{
		// cheatCodeModulus stays 0 until resetCheatState runs; without this guard the modulo in
		// appendCheatDigit would throw ArithmeticException.
		if (cheatCodeModulus == 0) return;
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
			switch (cheatCodeDigits)
			{
			case 12341:
				stageUnlockBits = -1;
				for (int i = 0; i < 1; i++)
				{
					// Assumes profileRecords and profileRecords[0] exist with at least two columns; the loop body runs
					// exactly once.
					profileRecords[0][0] |= 0xFFFFFF;
					profileRecords[0][1] = 10000000;
				}
				break;
			case 13137:
				fastMode = false;
				revealCardsCheat = true;
				break;
			case 14321:
				fastMode = true;
				revealCardsCheat = false;
				break;
			case 19731:
				soundEnabled = true;
				break;
			case 35719:
				allInCheat = !allInCheat;
				break;
			case 71398:
				winTableCheat = true;
				break;
			}
			// The buffer is cleared on every confirm, whether or not the code matched.
			cheatCodeDigits = 0;
		}
	}

	private static void setSoftKeyLabels(int leftIndex, int rightIndex)
	{
		// While selectionLocked is set, the right label is always hidden.
		if (selectionLocked) rightIndex = -1;
		softKeyLeftLabel = leftIndex;
		softKeyRightLabel = rightIndex;
	}

	private static void setRightSoftKeyLabel(int rightIndex)
	{
		if (selectionLocked) rightIndex = -1;
		softKeyRightLabel = rightIndex;
	}

  private void drawTimerBar(boolean alignRight)
  {
    // Only drawn in states 7 to 9, and never while dirty2 or advisorOpen is set.
    if(!GameEngine2.tipPending || dirty2 || advisorOpen || state < 7 ||  state > 9)
        return;
	  if(GameEngine2.tipBlinkTicks < 0)
    {
      if(alignRight)
      {
          sprites[0].drawFrame(GameMain.graphics, 28, GameMain.screenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
          return;
      }
      sprites[0].drawFrame(GameMain.graphics, 28, 1, GameMain.screenHeight() - 1, 0, 0, 0);
      return;
    } else
    if(--GameEngine2.tipBlinkTicks % 30 >= 9)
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
  private void drawSoftKeyLabels()
  {
    int savedLeft = -1, savedRight = -1;
    // In debug mode, or while actions are locked in game mode 16, the labels are overridden for
    // this draw only and the saved values are restored at the end. The early return below comes
    // before any override, so nothing needs restoring there.
    if(messageOnScreen)
    {
      savedLeft = softKeyLeftLabel;
      savedRight = softKeyRightLabel;
      if(state != 0 && state != 21 && state != 22 && state != 17)
      {
        if(state != -1)
        {
          if(subState != 1)
            return;
          setSoftKeyLabels(-1, 5);
        }
      } else
        setSoftKeyLabels(-1, 2);
    } else
    if(actionLocked && GameMain.gameState == 16 && !dirty2)
    {
      savedLeft = softKeyLeftLabel;
      savedRight = softKeyRightLabel;
      setSoftKeyLabels(1, 5);
    }
    // The pending reset hides both labels and is consumed; in debug or locked mode the restore at
    // the end puts the saved values back anyway.
    if(resetPending)
    {
      setSoftKeyLabels(-1, -1);
      resetPending = false;
    }
    // Values 4, 9 and 11 select icons or the timer; any other non-negative value indexes labels.
    if(softKeyLeftLabel > -1)
    {
      if(softKeyLeftLabel == 4)
      {
        if(state == 18 || state == 19 || state == 20)
        {
        	// skip for these states
        } else
        {
				sprites[0].drawFrame(GameMain.graphics, 12, 1, GameMain.screenHeight() - 1, 0, 0, 0);
        }
      } else
      if(softKeyLeftLabel == 9)
        sprites[0].drawFrame(GameMain.graphics, 5, 1, GameMain.screenHeight() - 1, 0, 0, 0);
		else
		if(softKeyLeftLabel == 11)
        drawTimerBar(false);
        else
		  drawLabel(textRenderers[0], 0, labels[softKeyLeftLabel], 4, GameMain.screenHeight() - 16, 20);
    }
    if(softKeyRightLabel > -1)
      if(softKeyRightLabel == 4)
      {
        if(state == 18 || state == 19 || state == 20)
        {
        	// skip for these states
        } else
        {
				sprites[0].drawFrame(GameMain.graphics, 12, GameMain.screenWidth() - (sprites[0].getFrameWidth(12) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
        }
      } else
      if(softKeyRightLabel == 9)
        sprites[0].drawFrame(GameMain.graphics, 5, GameMain.screenWidth() - (sprites[0].getFrameWidth(5) + 1), GameMain.screenHeight() - 1, 0, 0, 0);
        else
			if (softKeyRightLabel == 11)
				drawTimerBar(true);
			else
				drawLabel(textRenderers[0], 0, labels[softKeyRightLabel], GameMain.screenWidth() - 4, GameMain.screenHeight() - 16, 24);
    if(messageOnScreen)
    {
      softKeyLeftLabel = savedLeft;
      softKeyRightLabel = savedRight;
		} else if (actionLocked && GameMain.gameState == 16 && !dirty2) {
			softKeyLeftLabel = savedLeft;
			softKeyRightLabel = savedRight;
		}
  }

  // Draws the soft-key labels, ignoring any exception.
  private void drawSoftKeyLabelsSafe()
  {
    // Exceptions from drawing, such as a label index outside labels, are dropped so the rest of
    // the frame still draws.
    try
    {
      drawSoftKeyLabels();
    } catch(Exception e) { }
  }

  private static void clearScreenBlack()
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
		session.sortRanks();
		if (!ready)
		{
			// counter drives the panel: 0 measures, 1 slides in 4 px per call, 2 holds (no case,
			// so it only draws), 3 slides out and 4 stops drawing.
			switch (counter)
			{
  			case 0:
  				int maxNameWidth = 0;
  				int maxAmountWidth = 0;
  				resultsRowCount = 0;
  				// Walks rankOrder from index 8 down and stops at the first empty or zero-amount
  				// entry, so only that leading run is measured.
  				for (int i = 8; i >= 0; i--)
  				{
  					int entryIndex = GameEngine2.rankOrder[i];
  					if (session.seats[entryIndex] == null || session.seats[entryIndex].getChips() == 0) break;
  					resultsRowCount++;
  					font.measure(session.seats[entryIndex].getName());
  					if (maxNameWidth < Animation.lastWidth) maxNameWidth = Animation.lastWidth;
  					font.measure("" + formatAmount(session.seats[entryIndex].getChips()));
  					if (maxAmountWidth < Animation.lastWidth) maxAmountWidth = Animation.lastWidth;
  				}

  				// The +1 rounds up past the truncated division: a 50 px name with 16 px cells
  				// gives 50 / 16 + 1 = 4 cells.
  				resultsNameCells = maxNameWidth / cellWidth + 1;
  				// Amount column in whole tiles with 10 px of slack beyond the end piece: a 40 px
  				// amount, 12 px end piece and 8 px tiles give (40 + 10 - 12) / 8 + 1 = 5.
  				if (maxAmountWidth > headerPad) resultsAmountTiles = (maxAmountWidth + 10 - headerPad) / sprites[11].getFrameWidth(2) + 1;
  				else resultsAmountTiles = 1;

  				resultsPanelWidth = resultsNameCells * cellWidth + sprites[11].getFrameWidth(1) + resultsAmountTiles * sprites[11].getFrameWidth(2) + headerPad;
  				// resultsPanelWidth is the full panel width; starting offsetY at minus that width
  				// places the panel just off the left edge before it slides in.
  				offsetY = -resultsPanelWidth;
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
  				if (offsetY <= -resultsPanelWidth)
  				{
  					offsetY = -resultsPanelWidth;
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
		int topTileCount = (resultsPanelWidth - lastPad) / sprites[11].getFrameWidth(4);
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
			if (session.seats[row].getChips() > 0 || session.seats[row].getHandBet() > 0)
			{
				int cellX = offsetY;
				for (int col = 0; col < resultsNameCells; col++)
				{
					sprites[11].drawFrame(GameMain.graphics, 0, cellX, rowY, 0, 0, 0);
					cellX += cellWidth;
				}
				sprites[11].drawFrame(GameMain.graphics, 1, cellX, rowY, 0, 0, 0);
				int amountX = cellX + sprites[11].getFrameWidth(1);
				for (int col = 0; col < resultsAmountTiles; col++)
				{
					sprites[11].drawFrame(GameMain.graphics, 2, amountX, rowY, 0, 0, 0);
					amountX += colStep;
				}
				sprites[11].drawFrame(GameMain.graphics, 3, amountX, rowY, 0, 0, 0);
				rowY += rowHeight;
			}
		}

		int bottomTileCount = (resultsPanelWidth - bottomPad) / bottomStep;
		int bottomX = offsetY;
		for (int tile = 0; tile < bottomTileCount; tile++)
		{
			sprites[11].drawFrame(GameMain.graphics, 6, bottomX, rowY, 0, 0, 0);
			bottomX += bottomStep;
		}
		sprites[11].drawFrame(GameMain.graphics, 7, bottomX, rowY, 0, 0, 0);
		drawLabel(font, 1, getText(336), offsetY + (resultsPanelWidth >> 1), 0, 17);
		int amountColumnX = offsetY + resultsNameCells * cellWidth + sprites[11].getFrameWidth(1);
		// Text starts at the middle of the first row under the header tile, raised by 2 px.
		y += (rowHeight >> 1) + sprites[11].getFrameHeight(4) - 2;
		int amountWidth = resultsAmountTiles * colStep + headerPad - 10;
		for (int rank = 8; rank >= 0; rank--)
		{
			int entryIndex = GameEngine2.rankOrder[rank];
			if (session.seats[entryIndex] == null) continue;
			if (session.seats[entryIndex].getChips() <= 0 && session.seats[entryIndex].getHandBet() <= 0)
			{
				continue;
			}
			int colorIndex;
			if (session.seats[entryIndex].isHuman())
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

  private static void drawProgressBar(int step, int stepCount, boolean drawBar)
  {
    if(drawBar)
    {
      // Subtraction binds tighter than the shift, so this centers the 90 px bar: on a 240 px
      // screen barX is (240 - 90) / 2 = 75.
      int barX = GameMain.screenWidth() - 90 >> 1;
      if(step < stepCount)
      {
        GameMain.setColor(0xd1d1d1);
        GameMain.fillRect(barX, 275, 90, 3);
        GameMain.setColor(0xffcf03);
        // The division runs first, so the fill grows in whole steps: with stepCount = 7 and step = 3
        // it is 12 * 3 = 36 px rather than 38, and with stepCount above 90 it stays 0 until step
        // reaches stepCount. stepCount must be positive whenever step < stepCount.
        GameMain.fillRect(barX, 275, (90 / stepCount) * step, 3);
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

    /**
     * Returns five preset cards for levels 198 to 207; any other level gets five nulls.
     */
    private static Card[] buildExampleHand(int level) {
        Card[] slots = {
                null, null, null, null, null
        };
        switch (level) {
            case 198:
                slots[0] = new Card((byte) 12, (byte) 2);
                slots[1] = new Card((byte) 11, (byte) 2);
                slots[2] = new Card((byte) 10, (byte) 2);
                slots[3] = new Card((byte) 9, (byte) 2);
                slots[4] = new Card((byte) 8, (byte) 2);
                break;
            case 199:
                slots[0] = new Card((byte) 9, (byte) 2);
                slots[1] = new Card((byte) 8, (byte) 2);
                slots[2] = new Card((byte) 7, (byte) 2);
                slots[3] = new Card((byte) 6, (byte) 2);
                slots[4] = new Card((byte) 5, (byte) 2);
                break;
            case 200:
                slots[0] = new Card((byte) 12, (byte) 2);
                slots[1] = new Card((byte) 12, (byte) 0);
                slots[2] = new Card((byte) 12, (byte) 1);
                slots[3] = new Card((byte) 12, (byte) 3);
                slots[4] = new Card((byte) 11, (byte) 2);
                break;
            case 201:
                slots[0] = new Card((byte) 12, (byte) 2);
                slots[1] = new Card((byte) 12, (byte) 0);
                slots[2] = new Card((byte) 12, (byte) 1);
                slots[3] = new Card((byte) 11, (byte) 3);
                slots[4] = new Card((byte) 11, (byte) 0);
                break;
            case 202:
                slots[0] = new Card((byte) 10, (byte) 1);
                slots[1] = new Card((byte) 8, (byte) 1);
                slots[2] = new Card((byte) 5, (byte) 1);
                slots[3] = new Card((byte) 4, (byte) 1);
                slots[4] = new Card((byte) 0, (byte) 1);
                break;
            case 203:
                slots[0] = new Card((byte) 9, (byte) 2);
                slots[1] = new Card((byte) 8, (byte) 0);
                slots[2] = new Card((byte) 7, (byte) 0);
                slots[3] = new Card((byte) 6, (byte) 1);
                slots[4] = new Card((byte) 5, (byte) 3);
                break;
            case 204:
                slots[0] = new Card((byte) 11, (byte) 2);
                slots[1] = new Card((byte) 11, (byte) 0);
                slots[2] = new Card((byte) 11, (byte) 1);
                slots[3] = new Card((byte) 5, (byte) 3);
                slots[4] = new Card((byte) 6, (byte) 3);
                break;
            case 205:
                slots[0] = new Card((byte) 11, (byte) 1);
                slots[1] = new Card((byte) 11, (byte) 2);
                slots[2] = new Card((byte) 10, (byte) 0);
                slots[3] = new Card((byte) 10, (byte) 3);
                slots[4] = new Card((byte) 8, (byte) 1);
                break;
            case 206:
                slots[0] = new Card((byte) 10, (byte) 2);
                slots[1] = new Card((byte) 10, (byte) 1);
                slots[2] = new Card((byte) 7, (byte) 0);
                slots[3] = new Card((byte) 3, (byte) 3);
                slots[4] = new Card((byte) 2, (byte) 0);
                break;
            case 207:
                slots[0] = new Card((byte) 11, (byte) 1);
                slots[1] = new Card((byte) 6, (byte) 0);
                slots[2] = new Card((byte) 4, (byte) 3);
                slots[3] = new Card((byte) 2, (byte) 3);
                slots[4] = new Card((byte) 1, (byte) 0);
                break;
        }
        return slots;
    }

    private void drawOverlay() {
        if (!session.headsUp) {
            int index = 0;
            // cellData holds three ints per cell. Word 0 packs x in the low 16 bits and y in the
            // high 16. Word 1 packs the sprite index in bits 0-7, a handler marker in bits 8-15
            // (255 means draw the sprite directly), the module in bits 16-23 and the value passed
            // to drawModule in bits 24-31.
            for (int i = 0; i < this.cellCount; i++) {
                // Bit 3 of the top byte hides the cell.
                if (((this.cellData[i * 3 + 1] >>> 24) & 0x8) != 8) {
                    if (((this.cellData[i * 3 + 1] >> 8) & 0xff) != 255) {
                        if (this.cellHandlers[index] != null) {
                            this.cellHandlers[index].draw();
                        }
                        index++;
                    } else if (itemSprites[this.cellData[i * 3 + 1] & 0xff] != null) {
                        itemSprites[this.cellData[i * 3 + 1] & 0xff]
                                .drawFrame(graphics, this.cellData[i * 3 + 1] >> 16 & 0xff, this.cellData[i * 3] & 0xffff,
                                        this.cellData[i * 3] >> 16 & 0xffff, this.cellData[i * 3 + 1] >>> 24);
                    }
                } else if (((this.cellData[i * 3 + 1] >> 8) & 0xff) != 255) {
                    // Hidden handler cells still advance index, so cellHandlers stays aligned with
                    // the handler cells in cellData.
                    index++;
                }
            }
        } else {
            Animation sprite5 = itemSprites[5];
            itemSprites[9].drawFrame(graphics, 0, screenWidth() / 2, 0, 0, 0, 0);
            sprite5.drawFrame(graphics, 0, screenWidth() / 2, screenHeight() - sprite5.getFrameHeight(0), 0, 0, 0);
        }
        if (!this.dirty2) {
            // Highlights and the session are skipped in states 18..22 and while dirty2 is set.
            // Highlights additionally need a phase of 3..6, a state other than 5 or 6, and an idle
            // session.
            if ((this.state < 18) || (this.state > 22)) {
                if ((((this.state != 6) && (this.state != 5)) && (!session.isBusy())) && (
                        (session.getPhase() >= 3) && (session.getPhase() <= 6))) {
                    session.drawHighlights(graphics);
                }
                session.draw(graphics);
            }
        }
    }

    /**
     * Checks the seven denominations of the row at start + 7.
     */
    private boolean isBetPileEmpty(int start) {
        int sum = 0;
        for (int k = (start + 7) - 1; k > start - 1; k--) {
            sum += chipPileCounts[k + 7];
        }
        if (sum == 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds {@code value} to the chip row at {@code start + 7}, taking from each of
     * the seven denominations in {@link ChipValues#chipValues} (largest first) no
     * more chips than the row at {@code start} holds. Any remainder is added via
     * {@link #applyChipAmount}.
     *
     * @param start row offset
     * @param value the amount to add; {@code 0} clears the row instead.
     */
    public final void moveChipsToBetPile(int start, int value) {
        // Zero clears the target row at start + 7, not the row at start.
        if (value == 0) {
            for (int k = (start + 7) - 1; k > start - 1; k--) {
                chipPileCounts[k + 7] = 0;
            }
            return;
        }
        // Rows lie 7 bytes apart. The row at start supplies the limits and the row at start + 7
        // receives the chips.
        for (int k = (start + 7) - 1; k > start - 1; k--) {
            int idx = k + 7;
            int share = value / ChipValues.chipValues[k - start];
            if (chipPileCounts[k] < share) {
                // This sets share to chipPileCounts[k], so a denomination never takes more chips than
                // the row at start holds. For example, if value allows 5 chips but that row holds
                // 3, then 3 are added and the rest is left for smaller denominations.
                share -= (share - chipPileCounts[k]);
            }
            chipPileCounts[idx] = (byte) (chipPileCounts[idx] + share);
            value -= share * ChipValues.chipValues[k - start];
        }
        // The remainder goes through add mode, which caps each slot at 8 and may fall back to
        // rebuilding the row from actor's chips.
        if (value > 0) {
            applyChipAmount(start + 7, value, 1);
        }
    }

    /**
     * Splits {@code value} over the seven denominations in
     * {@link ChipValues#chipValues} (largest first, at most 8 chips each) at offsets
     * {@code start..start+6} and applies them under the chosen {@code mode}. When
     * adding or subtracting cannot place the whole amount, the row is rebuilt in
     * replace mode from the chips of {@link #headsUpOpponent} (row 14) or {@link #actor}.
     *
     * @param start row offset (e.g. {@code 0} or {@code 14})
     * @param value desired amount
     * @param mode  0 = replace, 1 = add, 2 = subtract
     */
    private void applyChipAmount(int start, int value, int mode) {
        // A pass that cannot place the whole amount in add or subtract mode switches to replace
        // mode and rebuilds the row from the owner's chips. A second shortfall, now in replace
        // mode, returns, so there are at most two passes. A zero or negative value leaves the row
        // untouched, even in replace mode.
        while (value > 0) {
            for (int j = 6; j > -1; j--) {
                int slot = start + j;
                int amount = value / ChipValues.chipValues[j];
                if (amount > 8) {
                    amount = 8;
                }
                if (mode == 0) {
                    chipPileCounts[slot] = (byte) amount;
                }
                if (mode == 1) {
                    chipPileCounts[slot] = (byte) (chipPileCounts[slot] + amount);
                    if (chipPileCounts[slot] > 8) {
                        // Only the chips that fit under the cap of 8 count against value, so the
                        // overflow stays in value as a remainder.
                        amount -= chipPileCounts[slot] - 8;
                        chipPileCounts[slot] = 8;
                    }
                }
                if (mode == 2) {
                    chipPileCounts[slot] = (byte) (chipPileCounts[slot] - amount);
                    if (chipPileCounts[slot] < 0) {
                        // The slot is negative here, so amount shrinks to the chips that were
                        // actually there before the slot is floored at 0.
                        amount += chipPileCounts[slot];
                        chipPileCounts[slot] = 0;
                    }
                }
                value -= amount * ChipValues.chipValues[j];
            }
            if (value > 0) {
                if (mode != 0) {
                    mode = 0;
                    // Row 14 belongs to headsUpOpponent. Every other start, including the start + 7
                    // rows that moveChipsToBetPile passes, is rebuilt from actor.
                    if (start == 14) {
                        value = headsUpOpponent.getChips();
                    } else {
                        value = this.actor.getChips();
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Adds chips to row 0 for a positive {@code amount}, removes them for a negative one.
     *
     * @param amount chip delta.
     */
    public final void adjustPlayerChipPile(int amount) {
        // A delta of zero changes nothing.
        if (amount > 0) {
            applyChipAmount(0, amount, 1);
        }
        if (amount < 0) {
            applyChipAmount(0, -amount, 2);
        }
    }

    /**
     * Replaces the chips of row 0 with {@code count}.
     */
    public final void setPlayerChipPile(int count) {
        // A count of 0 or below leaves the row as it is, because applyChipAmount acts only on a
        // positive value.
        applyChipAmount(0, count, 0);
    }

    /**
     * Adds chips to row 14 for a positive {@code amount}, removes them for a negative one.
     */
    public final void adjustOpponentChipPile(int amount) {
        if (amount > 0) {
            applyChipAmount(14, amount, 1);
        }
        if (amount < 0) {
            applyChipAmount(14, -amount, 2);
        }
    }

    /**
     * Replaces the chips of row 14 with {@code amount}.
     */
    public final void setOpponentChipPile(int amount) {
        applyChipAmount(14, amount, 0);
    }

    /**
     * Draws the chip piles of one row, one pile per non-empty denomination, in at
     * most two lines of four. The random generator is reseeded from
     * {@link #chipPileSeed} while drawing and from the clock afterwards.
     *
     * @param start row offset into {@link #chipPileCounts}
     * @param x     x of the chip piles
     * @param y     y of the bottom of the first pile; later piles step by 3 px
     */
    private void drawChipPiles(int start, int x, int y) {
        x += 5;
        int count = 0;
        for (int k = 0; k < 7; k++) {
            if (chipPileCounts[start + k] > 0) {
                count++;
            }
        }
        // More than four non-empty denominations wrap to a second line. Raising the group by 8 px
        // keeps both lines around y.
        if (count > 4) {
            count = 4;
            y -= 8;
        }
        int half = count / 2;
        // This centres the piles on x. With 3 piles, half is 1, so the first pile starts 13 px
        // left of and 3 px above the shifted x, y.
        int x0 = x - (half * 13);
        int y0 = y - (half * 3);
        int x2 = x0;
        int y2 = y0;
        int stepCount = 0;
        int yy = y0;
        long time = this.chipPileSeed;
        for (int k = 0; k < 7; k++) {
            GameMain.setRandomSeed(time);
            // Each denomination reseeds from a chain that starts at chipPileSeed, so for a given
            // chipPileSeed the piles come out the same on every frame.
            GameMain.setRandomSeed(time = GameMain.randomInt(0, GameMain.randomBound((int) time)));
            if (chipPileCounts[start + k] > 0) {
                for (int n = 0; n < chipPileCounts[start + k]; n++) {
                    // The result is unused; the call only advances the generator once per chip,
                    // keeping the chain in step.
                    GameMain.randomInt(0, 100);
                    sprites[6].setPalette(k);
                    sprites[6].drawFrame(graphics, 0, x2, yy, 0, 0, 0);
                    // Each chip in a pile sits 2 px above the previous one.
                    yy -= 2;
                }
                stepCount++;
                if (stepCount == 4) {
                    x2 = x0 - 2;
                    y2 = y0 + 8;
                } else {
                    x2 += 13;
                    y2 += 3;
                }
                yy = y2;
            }
        }
        // Reseeding from the clock keeps later random calls from repeating the fixed drawing
        // sequence.
        GameMain.setRandomSeed(System.currentTimeMillis());
    }

    /**
     * Draws the table cards revealed so far and reveals the next one once
     * {@link #boardRevealX} reaches its position; sets {@link #finished} when no
     * card is left to reveal.
     */
    private void drawBoardCards() {
        if (this.dirty2) {
            return;
        }
        Card[] slots = session.getTableCards();
        // This centres the row on x = 120; five cards start at 120 - 2 * 29 = 62.
        int x = 120 - ((slots.length >> 1) * 29);
        int y = session.headsUp ? 232 : 148;
        for (int i = 0; i < this.boardCardsShown; i++) {
            GameEngine2.drawCard(graphics, slots[i], 0, x, y);
            x += 29;
        }
        int flag = 0;
        for (int i2 = 0; i2 < 9; i2++) {
            if ((session.isSeatActive(i2) && (session.seats[i2].status == 5))) {
                flag = 1;
            }
        }
        if (this.boardCardsShown < slots.length && slots[this.boardCardsShown] != null) {
            // boardRevealX counts up to the x of the next card. It grows by 8 instead of 15 per
            // frame when any active seat has status 5, which slows the reveal.
            if (this.boardRevealX < x) {
                sprites[4].drawFrame(graphics, 3, x, y, 0, 0, 0);
                if (flag != 0) {
                    this.boardRevealX += 8;
                    return;
                } else {
                    this.boardRevealX += 15;
                    return;
                }
            } else {
                GameEngine2.drawCard(graphics, slots[this.boardCardsShown], 0, x, y);
                this.boardRevealX = 0;
                this.boardCardsShown++;
                SoundPlayer.enqueue(0, 22, 1, soundOptionOn ? 100 : 0, 0);
                return;
            }
        }
        // Reached once every slot is shown or the next slot is null.
        this.finished = true;
    }

    private void drawHoleCards(int x, int y, boolean lifted, int liftStep) {
        Animation font = textRenderers[4];
        // An actor that has not folded while the session is locked gets no panel.
        if ((!this.actor.hasFolded()) && (!session.locked)) {
            Card[] slots = this.actor.getCards();
            if (!lifted) {
                if ((this.subState == 2) || (this.subState == 3)) {
                    blinkOn = false;
                } else if (this.subState == 4) {
                    blinkOn = false;
                } else {
                    // idleTimer stops growing just past 3000 ms, and from then on the hint blinks.
                    if (idleTimer <= 3000) {
                        idleTimer += GameMain.frameTime;
                    }
                    if (idleTimer >= 3000) {
                        advanceBlink(1000);
                    }
                }
                sprites[3].drawFrame(graphics, 0, 136, y, 0, 0, 0);
                if (((((scheduledAction == -1) && (idleTimer >= 3000)) && (
                        blinkOn)) && (
                        !actionLocked)) && (
                        (this.state != 1) && (!dirty2))) {
                    if ((!advisorOpen) && (
                            (!GameEngine2.hintSuppressed))) {
                        int savedSpacing = font.getLineSpacing();
                        // The spacing is cut to one eighth for this text only and restored right
                        // after, because textRenderers[4] is shared.
                        font.setLineSpacing(savedSpacing >> 3);
                        String text = GameMain.getText(13);
                        drawLabelEx(font, 0, text, 136, 290, 85, 65, 0, 3);
                        font.setLineSpacing(savedSpacing);
                    }
                }
            } else {
                if (idleTimer > 0) {
                    idleTimer = 0;
                }
                sprites[3].drawFrame(graphics, liftStep > 0 ? 1 : 0, 136, y, 0, 0, 0);
                if (liftStep > 0) {
                    for (int i = 0; i < 2; i++) {
                        // The frame is 2 + suit * 4 + (liftStep - 1); suit 2 with liftStep 3 gives
                        // frame 12. The variant is rank - 1.
                        int frame = 2 + (slots[i].getSuit() * 4) + (liftStep - 1);
                        sprites[3].setVariant(slots[i].getRank() - 1);
                        sprites[3].drawFrame(graphics, frame, 136 - ((1 - i) * 15), y, 0, 0, 0);
                    }
                }
            }
        } else if (this.actor.hasFolded()) {
            Card[] slots = this.actor.getCards();
            int savedPalette = sprites[3].getPalette();
            // Folded hands draw in palette 1, and the previous palette is restored at the end.
            sprites[3].setPalette(1);
            if (!lifted) {
                if ((this.subState == 2) || (this.subState == 3)) {
                    blinkOn = false;
                } else if (this.subState == 4) {
                    blinkOn = false;
                } else {
                    if (idleTimer <= 3000) {
                        idleTimer += GameMain.frameTime;
                    }
                    if (idleTimer >= 3000) {
                        advanceBlink(1000);
                    }
                }
                sprites[3].drawFrame(graphics, 0, 136, y, 0, 0, 0);
                if (((((scheduledAction == -1) && (idleTimer >= 3000)) && (
                        blinkOn)) && (
                        !actionLocked)) && (
                        (this.state != 1) && (!dirty2))) {
                    if ((!advisorOpen) && (
                            (!GameEngine2.hintSuppressed))) {
                        int savedSpacing = font.getLineSpacing();
                        font.setLineSpacing(savedSpacing >> 3);
                        String text = GameMain.getText(13);
                        drawLabelEx(font, 0, text, 136, 290, 85, 65, 0, 3);
                        font.setLineSpacing(savedSpacing);
                    }
                }
            } else {
                if (idleTimer > 0) {
                    idleTimer = 0;
                }
                sprites[3].drawFrame(graphics, liftStep > 0 ? 1 : 0, 136, y, 0, 0, 0);
                if (liftStep > 0) {
                    for (int i = 0; i < 2; i++) {
                        int frame = 2 + (slots[i].getSuit() * 4) + (liftStep - 1);
                        sprites[3].setVariant(slots[i].getRank() - 1);
                        sprites[3].drawFrame(graphics, frame, 136 - ((1 - i) * 15), y, 0, 0, 0);
                    }
                }
            }
            sprites[3].setPalette(savedPalette);
        }
    }

    public final void showMessage(String text, boolean urgent) {
        // An urgent message waits in pendingMessage, replacing any earlier one, until the current
        // message is dismissed.
        if (urgent) {
            hasPendingMsg = true;
            pendingMessage = text;
        } else if ((message != null) && (
                (!message.equals("\n")) && (message.length() >= 1))) {
            message = new StringBuffer().append(message).append("\n").append(text)
                    .toString();
        } else {
            message = text;
        }
        // messageOnScreen marks a message as on screen; updateMessage clears it.
        messageOnScreen = true;
        messageTimer = 0;
        this.needsRedraw2 = true;
    }

    private void updateMessage() {
        messageTimer += GameMain.frameTime;
        // The message stays for 2500 ms unless key 5 or 11 is positive, or key 19 is negative in
        // states 0, 17, 21 or 22, or key 18 or 5 is negative in state -1 with currentMenuId 4.
        if (((((messageTimer < 2500) && (
                message != null)) && (
                GameMain.keyStates[5] <= 0)) && (
                GameMain.keyStates[11] <= 0)) && ((GameMain.keyStates[19] >= 0) || ((((this.state != 0) && (
                this.state != 21)) && (this.state != 22)) && (this.state != 17)))
                && ((GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0)
                        || (this.state != -1) || (this.currentMenuId != 4))) {
            // While the message stays, negative values of key 18 or 5 are dropped.
            if ((GameMain.keyStates[18] < 0) || (GameMain.keyStates[5] < 0)) {
                GameMain.clearKeys();
            }
            return;
        }
        this.needsRedraw2 = true;
        GameMain.clearKeys();
        if (hasPendingMsg) {
            // message is nulled first, so the pending text replaces it instead of being appended.
            message = null;
            showMessage(pendingMessage, false);
            hasPendingMsg = false;
            pendingMessage = null;
            return;
        }
        messageOnScreen = false;
        message = null;
    }

    private void drawMessage() {
        if (GameMain.gameState != 16) {
            GameMain.setColor(0);
            GameMain.fillRect(0, 130, screenWidth(), 100);
            GameMain.setColor(16777215);
            GameMain.drawRect(0, 130, screenWidth() - 1, 99);
        }
        if (message != null && !this.dirty2) {
            Animation icon = hudIcons[18];
            int savedSpacing = textRenderers[4].getLineSpacing();
            textRenderers[4].setLineSpacing(savedSpacing >> 3);
            short[] sizes;
            // The box height is (first wrapText entry + 1) lines of fontHeight + line spacing,
            // measured with the reduced spacing. The box is centred on y = 148.
            int height = ((sizes = textRenderers[4].wrapText(message, 180))[0] + 1) * (textRenderers[4].getFontHeight() + textRenderers[4].getLineSpacing());
            int y = 148 - (height >> 1);
            GameMain.setColor(0);
            GameMain.fillRect(0, y, screenWidth(), height);
            GameMain.setColor(16777215);
            GameMain.drawRect(0, y, screenWidth() - 1, height - 1);
            icon.setPalette(1);
            icon.drawFrame(graphics, 6, screenWidth() >> 1, y + 128, 1);
            icon.drawFrame(graphics, 7, screenWidth() >> 1, y + height + 77, 1);
            drawLabelEx(textRenderers[4], 0, message, screenWidth() >> 1, 143, 180, screenHeight(), 0, 3);
            textRenderers[4].setLineSpacing(savedSpacing);
        }
    }

    private void setMenuState(int type) {
        dialogType = type;
        dialogTitle = null;
        dialogBody = null;
        // Type 4 sets only the title. Types 3 and above 4 leave both strings null.
        switch (dialogType) {
            case 0:
                dialogTitle = GameMain.getText(330);
                dialogBody = GameMain.getText(334);
                return;
            case 1:
                dialogTitle = GameMain.getText(331);
                if (this.counters4[4] == 1) {
                    dialogBody = formatMessage(323);
                    return;
                } else if (this.counters4[4] == 2) {
                    dialogBody = formatMessage(324);
                    return;
                } else {
                    dialogBody = formatMessage(325);
                    return;
                }
            case 2:
                dialogTitle = GameMain.getText(331);
                if (this.counters4[4] != 0) {
                    dialogBody = GameMain.getText(332);
                    return;
                } else {
                    dialogBody = GameMain.getText(333);
                    return;
                }
            case 4:
                dialogTitle = GameMain.getText(335);
                return;
            default:
                return;
        }
    }

    private void drawDialog(String prompt, String firstChoice, String secondChoice, boolean firstChosen) {
        String text = new StringBuffer().append(prompt).append("\n ").toString();
        // The dialog draws only while actionPending is set, and clears it at the end, so each
        // request draws once.
        if (this.actionPending) {
            Animation font = textRenderers[2];
            Animation icon = hudIcons[18];
            int lineHeight = font.getFontHeight();
            int spacing = font.getLineSpacing();
            lastTextLines = font.wrapText(text, screenWidth() - 16);
            // The height is the wrapped lines plus three extra line heights and 7 px.
            int height = (lastTextLines[0] + 3) * (lineHeight + spacing) + 7;
            // Subtraction binds before >>, so this is (screenHeight - height) / 2.
            int y = screenHeight() - height >> 1;
            // The clip limits the background repaint below to the dialog box; it is reset after
            // drawing.
            setClip(0, y, screenWidth(), height);
            if (GameMain.gameState == 9) {
                drawBackground();
            } else if (GameMain.gameState == 5) {
                GameMain.setColor(0);
                GameMain.fillRect(0, 0, screenWidth(), screenHeight());
            } else if (GameMain.gameState == 28 && ((this.currentMenuId == 94) || (this.currentMenuId == 95) || (this.currentMenuId == 96))) {
                if ((GameMain.gameState == 28 && ((this.currentMenuId == 94) || (this.currentMenuId == 95) || (this.currentMenuId == 96)))) {
                    paintScene(graphics);
                }
            } else {
                drawOverlay();
            }
            GameMain.setColor(0);
            GameMain.fillRect(0, y, screenWidth(), height);
            icon.setPalette(1);
            icon.drawFrame(graphics, 6, screenWidth() >> 1, y + 128, 1);
            icon.drawFrame(graphics, 7, screenWidth() >> 1, y + height + 77, 1);
            int textY;
            int lineY = textY = y + (lineHeight + spacing >> 1);
            int optionY = textY + ((lineHeight + spacing) * lastTextLines[0] + (spacing << 1));
            // When firstChosen is set, the cursor sits by firstChoice and firstChoice uses palette 1
            // while secondChoice uses 0; otherwise it is the other way round.
            if (firstChosen) {
                font.measure(firstChoice);
                drawSelector(optionY);
            } else {
                font.measure(secondChoice);
                drawSelector(optionY + (lineHeight + spacing));
            }
            // 17 equals Graphics.HCENTER | Graphics.TOP.
            drawLabelEx(textRenderers[2], 0, text, screenWidth() >> 1, lineY, screenWidth() - 16, (lineHeight + spacing) * 3, 0, 17);
            font.setPalette(!firstChosen ? 0 : 1);
            font.drawString(graphics, firstChoice, screenWidth() >> 1, optionY, 17);
            font.setPalette(firstChosen ? 0 : 1);
            font.drawString(graphics, secondChoice, screenWidth() >> 1, optionY + (lineHeight + spacing), 17);
            this.actionPending = false;
            GameMain.setClip(0, 0, screenWidth(), screenHeight());
            font.setPalette(0);
        }
    }

    private void showDialog(String prompt, String firstChoice, String secondChoice, boolean firstChosen) {
        drawDialog(prompt, firstChoice, secondChoice, firstChosen);
    }

    /**
     * Draws a wedge of lines that change by 2 px per step. Types 0 and 1 use vertical lines and
     * types 2 and 3 horizontal ones. Types 0 and 2 grow from 1 to size about a fixed centre, while
     * 1 and 3 shrink from size. For size 5, type 0 draws spans of 1, 3 and 5 at x, x + 1 and x +
     * 2. Other types only set the colour.
     */
    private static void drawArrowHead(int type, int x, int y, int size, int color) {
        if (size < 1) {
            return;
        }
        GameMain.setColor(color);
        switch (type) {
            case 0:
                int step = 1;
                int mid = y + (size >> 1);
                while (step <= size) {
                    GameMain.drawLine(x, mid, x, mid + step);
                    step += 2;
                    mid--;
                    x++;
                }
                break;
            case 1:
                int step2 = size;
                while (step2 > 0) {
                    GameMain.drawLine(x, y, x, y + step2);
                    step2 -= 2;
                    y++;
                    x++;
                }
                break;
            case 2:
                int step3 = 1;
                int mid2 = x + (size >> 1);
                while (step3 <= size) {
                    GameMain.drawLine(mid2, y, mid2 + step3, y);
                    step3 += 2;
                    mid2--;
                    y++;
                }
                break;
            case 3:
                int step4 = size;
                while (step4 > 0) {
                    GameMain.drawLine(x, y, x + step4, y);
                    step4 -= 2;
                    y++;
                    x++;
                }
                break;
        }
    }

    public final void playPoseEffect(int option) {
        if (this.poseEffect == null) {
            return;
        }
        this.poseEffect.setSequence(-1, -1);
        this.poseEffect.setSequence(option, 1);
        this.poseEffectTime = 0;
    }

    public final void resetPoseEffect(int option) {
        if (this.poseEffect == null) {
            return;
        }
        this.poseEffect.setSequence(-1, -1);
        this.poseEffect.setSequence(0, -1);
        this.poseEffectTime = 0;
    }

    private boolean isPoseEffectPlaying() {
        // This is also true while poseEffectTime is 0, right after playPoseEffect or resetPoseEffect resets
        // it.
        if (this.poseEffect != null && (this.poseEffect.getSequence() != 0 || this.poseEffectTime == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the effect animation to ({@code x}, {@code y}), advances it once every
     * {@code getFrameDelay() * 80} ms of accumulated {@code delta}, draws it during
     * states 3..11 and resets it through {@link #resetPoseEffect} once it is done.
     */
    public final void updatePoseEffect(int x, int y, int delta) {
        if (this.poseEffect == null) {
            return;
        }
        this.poseEffect.setOrigin(x, y);
        if (isPoseEffectPlaying()) {
            this.poseEffectTime += delta;
            // With a frame delay of 3, the animation advances every 240 ms of accumulated delta.
            if (this.poseEffectTime >= this.poseEffect.getFrameDelay() * 80) {
                this.poseEffectTime = 0;
                this.poseEffect.advance(1);
            }
        }
        // headsUpOpponent must be set whenever state is 3..11 and phase exceeds 1. A folded seat's
        // effect shows only while instance is animating.
        if (this.state >= 3 && this.state <= 11 && session.getPhase() > 1 && (!this.headsUpOpponent.hasFolded() || (this.headsUpOpponent.hasFolded() && instance.isPoseEffectPlaying()))) {
            this.poseEffect.draw();
        }
        if (this.poseEffect.isDone()) {
            resetPoseEffect(0);
        }
    }

    public final void attach(Object a1, Object a2) {
        setup(a1, a2);
        instance = this;
        midlet = (GloftMHM2) a1;
        adBanner = new UiScreen(this, midlet, 240, 320);
        cursorSprites = new Animation[5];
        sprites = new Animation[15];
        itemSprites = new Animation[12];
        hudSprites = new Animation[8];
        seatSprites = new Animation[29];
        singleModeSprites = new Animation[29];
        levelPortraits = new Animation[7];
        textRenderers = new Animation[8];
        labels = new String[20];
        counters4 = new int[17];
        handStatCounts = new int[15];
        this.menuLoadSource = 0;
        this.animating = false;
        this.cardsDealt = false;
        this.tableSeatCount = 9;
        soundOptionOn = false;
        vibrationOptionOn = true;
        this.needsRedraw2 = true;
        this.actionPending = true;
        this.counters = new int[54];
        // Three ints per cell give room for 20 cells.
        this.cellData = new int[60];
        Animation.wrapBuffer = new short[400];
        this.shuffleOrder = new int[5];
        this.bestHandRanks = new int[5];
        this.bestHandSuits = new int[5];
        sharedValues = new int[5];
        this.biggestWinRanks = new int[5];
        this.biggestWinSuits = new int[5];
        this.biggestLossRanks = new int[5];
        this.biggestLossSuits = new int[5];
        GameMain.resetKeyMap();
        GameMain.mapKey(true, -1, 1);
        GameMain.mapKey(true, -2, 2);
        GameMain.mapKey(true, -3, 3);
        GameMain.mapKey(true, -4, 4);
        GameMain.mapKey(true, -5, 5);
        GameMain.mapKey(false, -6, 18);
        GameMain.mapKey(false, -7, 19);
        // Canvas key codes 48..57 ('0'..'9') map to 6..15, 42 ('*') to 16 and 35 ('#') to 17.
        for (int i = 0; i < 10; i++) {
            GameMain.mapKey(false, i + 48, i + 6);
        }
        GameMain.mapKey(false, 42, 16);
        GameMain.mapKey(false, 35, 17);
        softKeyLeftLabel = -1;
        softKeyRightLabel = -1;
        menuKey = -1;
        this.stageBannerShown = false;
        this.pendingSwap = false;
        // getAppProperty returns null when the property is absent.
        messageText = ((MIDlet) midlet).getAppProperty("Vodafone-Url");
    }

    public static GameEngine getInstance() {
        return instance;
    }

    public final void onHidden() {
        super.onHidden();
        // The banner is paused and resumed only at the end of a level.
        if (isEndOfLevel()) {
            adBanner.setPaused(true);
        }
    }

    public final void onShown() {
        if (isEndOfLevel()) {
            adBanner.setPaused(false);
        }
    }


    @Override
    public final void activate() {
        super.activate();
        this.needsRedraw2 = true;
        this.actionPending = true;
        SoundPlayer.resetPending(0);
        // Bit 0 of redrawFlags and bit 0x10000 of flags are raised, so the next frame
        // redraws and updates after resuming.
        redrawFlags |= 1;
        flags |= 0x10000;
    }

    @Override
    public final void release() {
        // Save data is built before cleanup, while the game state is still in place.
        this.buildSaveData(true);
        super.cleanup();
        super.release();
    }

    public final byte getTableState() {
        return this.state;
    }

    // Runs one loading step; steps from 15 on also place the actor of seat (step - 15).
    private void loadTableStep(int step) {
        try {
            int index = step;
            // Steps above 15 all run case 15. The seat handled there is step - 15, so steps 15 to
            // 23 place seats 0 to 8, while the player swap inside case 15 runs only when step is
            // exactly 15.
            if (index > 15) {
                index = 15;
            }

            // Fixed once per step, before any case runs. Game mode 2, a dealt hand or a bonus
            // round all load the single-character asset set instead of the per-seat one.
            boolean singleMode = this.counters4[4] == 2 || this.cardsDealt || this.bonusActive;
            // Only steps 0, 3 and 7 can set loadStepJumped along with loadingStepIndex. Every other step
            // leaves it false.
            this.loadStepJumped = false;

            switch(index) {
                case 0:
                    if (this.cardsDealt) {
                        this.unloadTableResources(false);
                    }

                    GameMain.loadTextPack(dialogText, 3);
                    if (this.animating || this.cardsDealt) {
                        this.loadingStepIndex = 2;
                        this.loadStepJumped = true;
                    }
                    break;
                case 1: {
                    int mode = this.counters4[4];
                    int source = this.counters4[5];
                    // A table of another mode than the career's clears careerTableSuspended along with
                    // the advisorOpen and actionLocked flags that go with it, so the kept career
                    // session is reused by a career table alone.
                    if (careerTableSuspended && mode != 1) {
                        careerTableSuspended = false;
                        if (advisorOpen) {
                            advisorOpen = false;
                        }

                        if (actionLocked) {
                            actionLocked = false;
                        }
                    }

                    // With tableLeftForMenu or careerTableSuspended set, no new session is built. If a session
                    // exists, only seat 0 is re-dressed with the anchor values, and the rest of
                    // this step is skipped.
                    if (tableLeftForMenu || careerTableSuspended) {
                        if (session != null) {
                            session.seatCharacter[0] = instance.avatarCharacter;
                            session.seatOutfit[0] = instance.avatarOutfit;
                            session.seatColor[0] = instance.avatarColor;
                            session.seats[0].color = this.avatarColor;
                            session.seats[0].outfit = this.avatarOutfit;
                            session.seats[0].reset();
                        }
                        break;
                    }

                    if (mode == 0) {
                        int tier = this.counters4[7];
                        int level = this.counters4[1];
                        // Tier sets the pair in counters4[9] and [10] to 10/20, 50/100, or 100/200
                        // for any tier above 1. Source 1 uses the level as the map id directly,
                        // and other sources offset it by 3.
                        if (source == 1) {
                            if (tier == 0) {
                                this.counters4[9] = 10;
                                this.counters4[10] = 20;
                            } else if (tier == 1) {
                                this.counters4[9] = 50;
                                this.counters4[10] = 100;
                            } else {
                                this.counters4[9] = 100;
                                this.counters4[10] = 200;
                            }

                            this.counters4[2] = level + 0;
                        } else {
                            this.counters4[2] = level + 3;
                            this.counters4[8] = 1;
                        }

                        // Level 0 gives 30, level 1 gives 60, and any higher level gives 100.
                        if (level == 0) {
                            this.counters4[11] = 30;
                        } else if (level == 1) {
                            this.counters4[11] = 60;
                        } else {
                            this.counters4[11] = 100;
                        }

                        this.counters4[12] = 8;
                        this.counters4[16] = 1;
                        this.buyInsPaid = 0;
                        this.bonus = 0;
                        this.prizeUnlockBits = 0;
                    } else if (mode == 1) {
                        int row = this.counters4[6];
                        if (source == 1) {
                            this.counters4[2] = difficultyTable[row][0];
                            this.counters4[9] = difficultyTable[row][6];
                            this.counters4[10] = difficultyTable[row][7];
                            this.counters4[11] = difficultyTable[row][1];
                            this.counters4[12] = difficultyTable[row][2];
                            this.counters4[16] = difficultyTable[row][3];
                            // In mode 1 with source 1, buyInAmount is charged up front: it is
                            // taken from slot 1 and from totalWinnings and kept as buyInsPaid.
                            this.buyInsPaid = this.buyInAmount;
                            this.setSlotValue(1, this.getSlotValue(1) - this.buyInAmount);
                            this.totalWinnings -= this.buyInAmount;
                        } else {
                            this.counters4[2] = levelTable[row][0];
                            this.counters4[8] = levelTable[row][4];
                            this.counters4[11] = levelTable[row][1];
                            this.counters4[12] = levelTable[row][2];
                            this.counters4[16] = levelTable[row][3];
                            this.counters4[3] = 0;
                            this.buyInsPaid = levelTable[row][5];
                            // tableSeatCount becomes 6 for row 0 and 9 for any other row. It is used
                            // later by assignSeats when seats are not restored.
                            if (row == 0) {
                                this.tableSeatCount = 6;
                            } else {
                                this.tableSeatCount = 9;
                            }
                        }

                        this.bonus = 0;
                        this.prizeUnlockBits = 0;
                    } else {
                        int level;
                        if ((level = this.counters4[1]) == 0) {
                            this.counters4[11] = 30;
                        } else if (level == 1) {
                            this.counters4[11] = 60;
                        } else {
                            this.counters4[11] = 100;
                        }

                        this.counters4[8] = 1;
                        this.counters4[2] = level + 3;
                        this.bonus = 0;
                    }

                    // counters4[2] is the map id chosen above. Its data is in place in
                    // GameEngine2.mapData before the session is constructed.
                    int mapId = this.counters4[2];
                    GameMain.openPack("/16");
                    GameEngine2.mapData = (byte[]) GameMain.readPackObject(mapId);
                    GameMain.closePack();
                    // A fresh 28-byte buffer is allocated per load, and readRandomSeeds runs after
                    // session setup.
                    this.chipPileCounts = new byte[28];
                    this.chipPileSeed = System.currentTimeMillis();
                    session = new GameEngine2(this.counters4);
                    this.lastKey = -1;
                    this.actor = new Actor((byte) 9, session, 0);
                    // Counters are applied in normal play, and also in a bonus round even though
                    // that round counts as single mode.
                    if (!singleMode || this.bonusActive) {
                        session.applyCounters(this.counters);
                    }

                    // Seats are restored from the save buffer only when a script is present and
                    // source is not 1. Otherwise they are dealt fresh using tableSeatCount.
                    if (this.hasScript && source != 1) {
                        session.seatCharacter[0] = instance.avatarCharacter;
                        session.seatOutfit[0] = instance.avatarOutfit;
                        session.seatColor[0] = instance.avatarColor;

                        // Seat s of a saved game reads its character, color and outfit from 245 +
                        // s, 254 + s and 263 + s. For example, seat 3 uses 248, 257 and 266. Seat
                        // 0 comes from the anchors instead.
                        for(int seat = 1; seat < session.seatCharacter.length; ++seat) {
                            session.seatCharacter[seat] = this.saveBuffer[seat + 245];
                            session.seatColor[seat] = this.saveBuffer[seat + 254];
                            session.seatOutfit[seat] = this.saveBuffer[seat + 263];
                        }
                    } else {
                        session.assignSeats(this.tableSeatCount);
                    }

                    session.setup(this.actor, this.counters, this.buyInAmount);
                    this.readRandomSeeds();

                    // The first five bitmap rows are marked unset with -1 for each new session.
                    for(int i = 0; i < 5; ++i) {
                        sharedValues[i] = -1;
                    }

                    if (this.hasScript && source != 1) {
                        session.phase = this.saveBuffer[149];
                        session.buttonSeat = this.saveBuffer[150];
                        session.handsDealt = GameMain.readInt(this.saveBuffer, 733);
                        if (session.layout == 0) {
                            session.buttonX = GameEngine2.buttonSpots[session.buttonSeat << 1];
                            session.buttonY = GameEngine2.buttonSpots[(session.buttonSeat << 1) + 1];
                        }

                        for(int i = 0; i < this.shuffleOrder.length; ++i) {
                            this.shuffleOrder[i] = this.saveBuffer[i + 326];
                        }

                        this.tourOpponentIndex = this.saveBuffer[331];

                        // Each seat has a 10-byte record starting at 152. Bytes 0 to 5 hold
                        // action, direction, frame, tick, targetSeat and delay, and an int at +6
                        // holds the position. Seat 8 ends at 241, right before handsAtLevel at 242.
                        for(int seat = 0; seat < 9; ++seat) {
                            int offset = seat * 10;
                            int position;
                            // A stored position of -1 marks an empty seat. The actor is dropped
                            // here, and the block below then clears that seat's character, color
                            // and outfit.
                            if ((position = GameMain.readInt(this.saveBuffer, offset + 152 + 6)) == -1) {
                                session.seats[seat] = null;
                            }

                            if (session.seats[seat] == null) {
                                session.seatCharacter[seat] = -1;
                                session.seatColor[seat] = 0;
                                session.seatOutfit[seat] = 0;
                            } else {
                                Actor seatActor;
                                (seatActor = session.seats[seat]).action = this.saveBuffer[offset + 152];
                                seatActor.direction = this.saveBuffer[offset + 152 + 1];
                                seatActor.frame = this.saveBuffer[offset + 152 + 2];
                                seatActor.tick = this.saveBuffer[offset + 152 + 3];
                                seatActor.delay = this.saveBuffer[offset + 152 + 5];
                                seatActor.targetSeat = this.saveBuffer[offset + 152 + 4];
                                seatActor.moveTo(position);
                                if (seat != 0) {
                                    byte character = session.seatCharacter[seat];
                                    byte color = session.seatColor[seat];
                                    byte outfit = session.seatOutfit[seat];
                                    // In game type 2 or a bonus round, every restored non-zero
                                    // seat shows the current shuffled character rather than its
                                    // saved one.
                                    if (session.gameMode == 2 || this.bonusActive) {
                                        character = (byte) this.shuffleOrder[this.tourOpponentIndex];
                                    }

                                    seatActor.lookCode = GameEngine2.lookCodeOf(color, outfit, character);
                                    seatActor.character = character;
                                    seatActor.color = color;
                                    seatActor.outfit = outfit;
                                }

                                // Character 9 always takes the anchor color and outfit. Characters
                                // below 5 or above 8 get color -1 and outfit 0, and only 5 to 8
                                // keep their saved look.
                                if (seatActor.getCharacter() == 9) {
                                    seatActor.color = this.avatarColor;
                                    seatActor.outfit = this.avatarOutfit;
                                } else if (seatActor.getCharacter() < 5 || seatActor.getCharacter() > 8) {
                                    seatActor.color = -1;
                                    seatActor.outfit = 0;
                                }
                            }
                        }

                        session.handsAtLevel = this.saveBuffer[242];
                        session.lastPlace = this.saveBuffer[243];
                        session.tablesLeft = this.saveBuffer[244];

                        // Saved ints are 4 bytes apart. Totals fill 272 to 295 and bonuses fill
                        // 296 to 319, followed by usedFlags at 320, usedCount at 325 and
                        // shuffleOrder at 326.
                        for(int i = 0; i < 6; ++i) {
                            session.otherTablePlayers[i] = GameMain.readInt(this.saveBuffer, 272 + (i << 2));
                        }

                        for(int i = 0; i < 6; ++i) {
                            session.bonuses[i] = GameMain.readInt(this.saveBuffer, 296 + (i << 2));
                        }

                        for(int i = 0; i < session.usedFlags.length; ++i) {
                            session.usedFlags[i] = this.saveBuffer[i + 320] != 0;
                        }

                        session.usedCount = this.saveBuffer[325];

                        // handStatCounts ints start at 332, and the next field, bestHandLevel, is at 392.
                        for(int i = 0; i < this.handStatCounts.length; ++i) {
                            this.handStatCounts[i] = GameMain.readInt(this.saveBuffer, 332 + (i << 2));
                        }

                        this.bestHandLevel = this.saveBuffer[392];

                        for(int i = 0; i < 5; ++i) {
                            this.bestHandRanks[i] = this.saveBuffer[i + 393];
                            this.bestHandSuits[i] = this.saveBuffer[i + 398];
                        }

                        this.biggestWinAmount = GameMain.readInt(this.saveBuffer, 403);
                        this.biggestWinHandLevel = this.saveBuffer[407];

                        for(int i = 0; i < 5; ++i) {
                            this.biggestWinRanks[i] = this.saveBuffer[i + 408];
                            this.biggestWinSuits[i] = this.saveBuffer[i + 413];
                        }

                        this.biggestLossAmount = GameMain.readInt(this.saveBuffer, 418);
                        this.biggestLossHandLevel = this.saveBuffer[422];

                        for(int i = 0; i < 5; ++i) {
                            this.biggestLossRanks[i] = this.saveBuffer[i + 423];
                            this.biggestLossSuits[i] = this.saveBuffer[i + 428];
                        }

                        // History is capped at 60 entries, which matches the 60 ints read from 433
                        // to 672. blindLevel follows at 673.
                        if (session.handsDealt > 60) {
                            this.historyCount = 60;
                        } else {
                            this.historyCount = session.handsDealt;
                        }

                        for(int i = 0; i < 60; ++i) {
                            this.historyBuffer[i] = GameMain.readInt(this.saveBuffer, 433 + (i << 2));
                        }

                        GameEngine2.blindLevel = this.saveBuffer[673];

                        for(int i = 0; i < 9; ++i) {
                            GameEngine2.seatStacks[i] = GameMain.readInt(this.saveBuffer, 674 + (i << 2));
                        }
                    }
                    break;
                }
                case 2: {
                    if (singleMode) {
                        GameMain.openPack("/12");
                        int character = this.shuffleOrder[this.tourOpponentIndex];
                        singleModeSprites[character + 0] = new Animation();
                        singleModeSprites[character + 0].load(GameMain.readEntry(character + 0), 0);
                        GameMain.closePack();
                    } else {
                        byte[] characters;
                        int[] keys = new int[(characters = session.getSeatCharacters()).length];

                        for(int i = 0; i < keys.length; ++i) {
                            keys[i] = characters[i];
                        }

                        // Characters are visited in sorted order. A value of -1 marks an empty
                        // seat and is skipped, character 9 loads the avatarCharacter icon, and each icon
                        // loads only once.
                        int[] order = GameMain.sortIndices(keys);
                        GameMain.openPack("/10");

                        for(int i = 0; i < characters.length; ++i) {
                            byte character;
                            if ((character = characters[order[i]]) != -1) {
                                if (character == 9) {
                                    character = this.avatarCharacter;
                                }

                                if (seatSprites[character + 0] == null) {
                                    seatSprites[character + 0] = new Animation();
                                    seatSprites[character + 0].load(GameMain.readEntry(character + 0), 0);
                                }
                            }
                        }

                        // Icons 5 to 8 each take five palettes from consecutive entries starting
                        // at 9, 14, 19 and 24. For example, icon 7 uses entries 19 to 23.
                        if (seatSprites[5] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 9);
                                seatSprites[5].setPalette(i, palette);
                            }
                        }

                        if (seatSprites[6] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 14);
                                seatSprites[6].setPalette(i, palette);
                            }
                        }

                        if (seatSprites[7] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 19);
                                seatSprites[7].setPalette(i, palette);
                            }
                        }

                        if (seatSprites[8] != null) {
                            for(int i = 0; i < 5; ++i) {
                                byte[] palette = GameMain.readEntry(i + 24);
                                seatSprites[8].setPalette(i, palette);
                            }
                        }

                        GameMain.closePack();
                    }
                    break;
                }
                case 3: {
                    if (!singleMode) {
                        byte[] characters;
                        int[] keys = new int[(characters = session.getSeatCharacters()).length];

                        for(int i = 0; i < keys.length; ++i) {
                            keys[i] = characters[i];
                        }

                        int[] order = GameMain.sortIndices(keys);
                        int needsFifth = 0;
                        int needsSixth = 0;
                        GameMain.openPack("/12");

                        for(int i = 0; i < characters.length; ++i) {
                            byte character;
                            if ((character = characters[order[i]]) != -1 && character != 9) {
                                int level;
                                // Levels 5 and 6 live in archive /11, entries 0 and 1. They are
                                // only noted here, so that /12 is closed before /11 is opened.
                                if ((level = this.characterPortraitIndex(character)) == 5) {
                                    needsFifth = 1;
                                } else if (level == 6) {
                                    needsSixth = 1;
                                } else if (levelPortraits[level] == null) {
                                    levelPortraits[level] = new Animation();
                                    levelPortraits[level].load(GameMain.readEntry(level), 0);
                                }
                            }
                        }

                        GameMain.closePack();
                        if (needsFifth != 0 || needsSixth != 0) {
                            GameMain.openPack("/11");
                            if (needsFifth != 0 && levelPortraits[5] == null) {
                                levelPortraits[5] = new Animation();
                                levelPortraits[5].load(GameMain.readEntry(0), 0);
                                levelPortraits[5].buildModuleImages(0, 0, 0, -1);
                                levelPortraits[5].releaseData();
                            }

                            if (needsSixth != 0 && levelPortraits[6] == null) {
                                levelPortraits[6] = new Animation();
                                levelPortraits[6].load(GameMain.readEntry(1), 0);
                                levelPortraits[6].buildModuleImages(0, 0, 0, -1);
                                levelPortraits[6].releaseData();
                            }

                            GameMain.closePack();
                        }
                    }

                    // If both flags are set, cardsDealt wins because it is checked last, so
                    // loadingStepIndex ends up 7 rather than 15.
                    if (this.animating) {
                        this.loadingStepIndex = 15;
                        this.loadStepJumped = true;
                    }

                    if (this.cardsDealt) {
                        this.loadingStepIndex = 7;
                        this.loadStepJumped = true;
                    }
                    break;
                }
                case 4:
                    // Archive /2 stays open through step 5 and is closed by step 6, so those steps
                    // must stay paired.
                    GameMain.openPack("/2");
                    // textRenderers[4] becomes the same object as textRenderers[0], so loading textRenderers[0] also fills
                    // textRenderers[4].
                    textRenderers[4] = textRenderers[0];
                    textRenderers[0].load(GameMain.readEntry(0), 0);
                    textRenderers[3].load(GameMain.readEntry(3), 0);
                    break;
                case 6:
                    GameMain.closePack();
                    break;
                case 7: {
                    byte stageId = session.getStageId();
                    if (singleMode) {
                        GameMain.openPack("/13");
                        int frame = this.getActiveLevel();
                        if (itemSprites[5] == null) {
                            itemSprites[5] = new Animation();
                            itemSprites[5].load(GameMain.readEntry(5), 0);
                            itemSprites[5].setPalette(frame);
                        }

                        if (itemSprites[9] == null) {
                            itemSprites[9] = new Animation();
                            itemSprites[9].load(GameMain.readEntry(9), 0);
                            itemSprites[9].buildModuleImages(0, 0, -1, -1);
                            itemSprites[9].releaseData();
                            itemSprites[9].setPalette(0);
                        }

                        GameMain.closePack();
                        if (this.cardsDealt) {
                            this.loadingStepIndex = 11;
                            this.loadStepJumped = true;
                        }
                    } else {
                        int pos = 0;
                        this.cellCount = 0;
                        this.activeEvents = 0;
                        GameMain.openPack("/14");
                        byte[] data = GameMain.readEntry(stageId + 0);
                        GameMain.closePack();
                        short[] values = new short[20];

                        // Each record: a count byte, then that many little-endian 16-bit values
                        while (pos < data.length) {
                            int count;
                            // A zero count byte is a padding record and adds no cell. A record
                            // holds at most 20 values because values has 20 slots, and fields 1 to
                            // 8 are read after it.
                            if ((count = data[pos++] & 0xff) != 0) {
                                for(int k = 0; k < count; ++k) {
                                    values[k] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                                }

                                // Word 0 packs x in the low 16 bits and y in the high 16 bits,
                                // both taken unsigned. For example, x = 40 and y = 100 give 40 |
                                // 100 << 16 = 6553640.
                                this.cellData[this.cellCount * 3] = values[1] & 0xffff | (values[2] & 0xffff) << 16;
                                this.cellData[this.cellCount * 3 + 1] = values[3] & 0xff;
                                if (values[4] == -1) {
                                    values[4] = 255;
                                }

                                // Word 1 packs kind (bits 0-7), animation (8-15), values[5]
                                // (16-23) and layer (24-31). An animation of -1 has been turned
                                // into 255, which means "no animation".
                                this.cellData[this.cellCount * 3 + 1] |= (values[4] & 0xff) << 8;
                                this.cellData[this.cellCount * 3 + 1] |= (values[5] & 0xff) << 16;
                                this.cellData[this.cellCount * 3 + 1] |= (values[8] & 0xff) << 24;
                                this.cellData[this.cellCount * 3 + 2] = values[7] & 0xff;
                                // Only cells with a real animation count as events. This count
                                // sizes cellHandlers, and step 10 fills that array using the same
                                // test, so the two must stay in step.
                                if ((this.cellData[this.cellCount * 3 + 1] >> 8 & 0xff) != 255) {
                                    ++this.activeEvents;
                                }

                                ++this.cellCount;
                            }
                        }

                        this.cellHandlers = new AnimPlayer[this.activeEvents];
                    }
                    break;
                }
                case 8:
                    GameMain.openPack("/7");
                    cursorSprites[2].load(GameMain.readEntry(2), 0);
                    cursorSprites[2].buildModuleImages(0, 0, 0, -1);
                    cursorSprites[2].releaseData();
                    GameMain.closePack();
                    GameMain.openPack("/13");
                    hudIcons[17].load(GameMain.readEntry(10), 0);
                    hudIcons[17].buildModuleImages(0, 15, 15, -1);
                    hudIcons[17].releaseData();
                    GameMain.closePack();
                    if (!singleMode) {
                        // Each kind a cell uses gets an empty Animation first. Then entries 0 to
                        // 11 are loaded only for the slots created, so shared kinds are loaded
                        // once.
                        for(int i = 0; i < this.cellCount; ++i) {
                            int kind = this.cellData[i * 3 + 1] & 0xff;
                            if (itemSprites[kind] == null) {
                                itemSprites[kind] = new Animation();
                            }
                        }

                        GameMain.openPack("/13");

                        for(int i = 0; i < 12; ++i) {
                            if (itemSprites[i] != null) {
                                itemSprites[i].load(GameMain.readEntry(i), 0);
                            }
                        }

                        GameMain.closePack();
                    }
                    break;
                case 9:
                    GameMain.openPack("/13");
                    hudIcons[18].load(GameMain.readEntry(11), 0);
                    hudIcons[18].buildModuleImages(2, 0, -1, -1);
                    hudIcons[18].releaseData();
                    GameMain.closePack();
                    GameMain.openPack("/8");
                    hudSprites[6] = new Animation();
                    hudSprites[6].load(GameMain.readEntry(6), 0);
                    hudSprites[6].buildModuleImages(0, 0, -1, -1);
                    hudSprites[6].setPalette(0);
                    hudSprites[6].releaseData();
                    hudSprites[7].load(GameMain.readEntry(7), 0);
                    hudSprites[7].buildModuleImages(3, 0, -1, -1);
                    hudSprites[7].releaseData();
                    hudSprites[5] = new Animation();
                    hudSprites[5].load(GameMain.readEntry(5), 0);
                    hudSprites[5].buildModuleImages(0, 0, -1, -1);
                    hudSprites[5].setPalette(0);
                    hudSprites[5].releaseData();
                    GameMain.closePack();
                    if (!singleMode) {
                        for(int i = 0; i < this.cellCount; ++i) {
                            int kind = this.cellData[i * 3 + 1] & 0xff;
                            if (itemSprites[kind] != null) {
                                // Kind 5 takes its frame from getActiveLevel, and every other kind
                                // uses the frame stored in cell word 2.
                                if (kind == 5) {
                                    int frame = this.getActiveLevel();
                                    itemSprites[kind].setPalette(frame);
                                } else {
                                    itemSprites[kind].buildModuleImages(this.cellData[i * 3 + 2] & 0xff, 0, -1, -1);
                                    itemSprites[kind].setPalette(this.cellData[i * 3 + 2] & 0xff);
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    if (!singleMode) {
                        int handler = 0;

                        for(int i = 0; i < this.cellCount; ++i) {
                            if ((this.cellData[i * 3 + 1] >> 8 & 0xff) != 255) {
                                this.cellHandlers[handler] = new AnimPlayer();
                                this.cellHandlers[handler].setAnim(itemSprites[this.cellData[i * 3 + 1] & 0xff]);
                                // The unsigned shift keeps layer values of 128 and above from
                                // turning negative.
                                this.cellHandlers[handler].drawFlags = this.cellData[i * 3 + 1] >>> 24;
                                this.cellHandlers[handler].setSequence(this.cellData[i * 3 + 1] >> 8 & 0xff, -1);
                                this.cellHandlers[handler].setOrigin(this.cellData[i * 3] & 0xffff, this.cellData[i * 3] >> 16 & 0xffff);
                                handler++;
                            }
                        }
                    }
                    break;
                case 11:
                    GameMain.openPack("/9");
                    if (!this.cardsDealt) {
                        sprites[0] = new Animation();
                        sprites[0].load(GameMain.readEntry(0), 0);
                        sprites[1] = new Animation();
                        sprites[1].load(GameMain.readEntry(1), 0);
                        sprites[2] = new Animation();
                        sprites[2].load(GameMain.readEntry(2), 0);
                        sprites[3] = new Animation();
                        sprites[3].load(GameMain.readEntry(3), 0);
                        sprites[4] = new Animation();
                        sprites[4].load(GameMain.readEntry(4), 0);
                        sprites[6] = new Animation();
                        sprites[6].load(GameMain.readEntry(6), 0);
                        sprites[7] = new Animation();
                        sprites[7].load(GameMain.readEntry(7), 0);
                        sprites[11] = new Animation();
                        sprites[11].load(GameMain.readEntry(11), 0);
                    }

                    // Sprite 8 is used in normal play and sprite 5 with the effect player in
                    // single mode. Step 12 prepares whichever one was loaded.
                    if (!singleMode) {
                        sprites[8] = new Animation();
                        sprites[8].load(GameMain.readEntry(8), 0);
                    } else {
                        sprites[5] = new Animation();
                        sprites[5].load(GameMain.readEntry(5), 0);
                        this.poseEffect = new AnimPlayer();
                        this.poseEffect.setAnim(sprites[5]);
                        this.poseEffect.setSequence(0, -1);
                    }

                    if (!this.cardsDealt) {
                        sprites[9] = new Animation();
                        sprites[9].load(GameMain.readEntry(9), 0);
                        byte[] palette0 = GameMain.readEntry(12);
                        byte[] palette1 = GameMain.readEntry(13);
                        byte[] palette2 = GameMain.readEntry(14);
                        // Entries 12 to 14 become palettes 0 to 2 of menu sprite 3.
                        sprites[3].setPalette(0, palette0);
                        sprites[3].setPalette(1, palette1);
                        sprites[3].setPalette(2, palette2);
                    }

                    GameMain.closePack();
                    if (this.cardsDealt) {
                        GameMain.openPack("/7");
                        cursorSprites[2].load(GameMain.readEntry(2), 0);
                        cursorSprites[2].buildModuleImages(0, 0, 0, -1);
                        cursorSprites[2].releaseData();
                        GameMain.closePack();
                    }
                    break;
                case 12:
                    // These conditions mirror step 11, which must already have created each sprite
                    // prepared here.
                    if (!this.cardsDealt) {
                        sprites[0].buildModuleImages(0, 0, -1, -1);
                        sprites[0].releaseData();
                        sprites[2].buildModuleImages(0, 0, -1, -1);
                        sprites[2].releaseData();
                        sprites[4].buildModuleImages(0, 0, -1, -1);
                        sprites[4].releaseData();
                        sprites[7].buildModuleImages(0, 0, -1, -1);
                        sprites[7].releaseData();
                        sprites[11].buildModuleImages(0, 0, -1, -1);
                        sprites[11].releaseData();
                    }

                    if (!singleMode) {
                        sprites[8].buildModuleImages(0, 0, -1, -1);
                        sprites[8].releaseData();
                        break;
                    }

                    sprites[5].buildModuleImages(0, 0, -1, -1);
                    sprites[5].releaseData();
                    break;
                case 13:
                    // Level music is track 4 + levelMusicIndex, and the fixed effect tracks follow.
                    this.levelMusicIndex = this.getActiveLevel();
                    SoundPlayer.loadPlayer("/6", 4 + this.levelMusicIndex);
                    SoundPlayer.loadPlayer("/6", 1);
                    SoundPlayer.loadPlayer("/6", 2);
                    SoundPlayer.loadPlayer("/6", 3);
                    SoundPlayer.loadPlayer("/6", 12);
                    SoundPlayer.loadPlayer("/6", 13);
                    SoundPlayer.loadPlayer("/6", 14);
                    SoundPlayer.loadPlayer("/6", 15);
                    SoundPlayer.loadPlayer("/6", 19);
                    SoundPlayer.loadPlayer("/6", 20);
                    SoundPlayer.loadPlayer("/6", 21);
                    SoundPlayer.loadPlayer("/6", 22);
                    break;
                case 14:
                    GameMain.openPack("/1");
                    Actor.animData = GameMain.readEntry(0);
                    // The animation data starts with an 8-byte header: an int frame count at 0 and
                    // an int frame size at 4.
                    Actor.headerSize = 8;
                    Actor.frameCount = GameMain.readInt(Actor.animData, 0);
                    Actor.frameSize = GameMain.readInt(Actor.animData, 4);
                    GameMain.closePack();
                    Actor.speedTable = new int[13][13];

                    for(int i = 0; i < 13; ++i) {
                        for(int k = 0; k < 13; ++k) {
                            // This equals distance * 100 (1024 * 1000 / 10240 = 100). For example,
                            // a distance of 7 gives 7168000 / 10240 = 700. The product is formed
                            // in int before dividing, so a distance above 2097 would overflow.
                            Actor.speedTable[i][k] = (GameEngine2.distanceTable[i][k] << 10) * 1000 / 10240;
                        }
                    }
                    break;
                case 15: {
                    Actor[] actors = session.seats;
                    // On the first placement step only, the player actor is moved into seat 1 and
                    // its old seat is cleared. Game type 2 keeps seats as they are but is still
                    // marked as swapped.
                    if (singleMode && step == 15 && !tableLeftForMenu && !careerTableSuspended) {
                        if (session.gameMode != 2) {
                            Actor player = null;

                            for(int i = 0; i < actors.length; ++i) {
                                if (actors[i] != null && actors[i].isOpponent()) {
                                    player = actors[i];
                                    actors[i] = null;
                                    break;
                                }
                            }

                            actors[1] = player;
                            int oldSeat = player.seat;
                            session.seatCharacter[oldSeat] = -1;
                            session.seatColor[oldSeat] = 0;
                            session.seatOutfit[oldSeat] = 0;
                            session.seatCharacter[1] = player.character;
                            session.seatColor[1] = (byte) player.color;
                            session.seatOutfit[1] = (byte) player.outfit;
                            player.seat = 1;
                        }

                        session.headsUp = true;
                        this.headsUpOpponent = actors[1];
                        this.headsUpOpponent.moveTo(this.headsUpOpponent.homePosition());
                        this.headsUpOpponent.setState((byte) 32);
                    }

                    int seat = step - 15;
                    if (actors[seat] != null && actors[seat].isPlaced()) {
                        actors[seat].reset();
                        // While tableLeftForMenu or careerTableSuspended is set, placed actors are reset but
                        // not put into state 1.
                        if (!tableLeftForMenu && !careerTableSuspended) {
                            actors[seat].setState((byte) 1);
                        }

                        actors[seat].destination = actors[seat].homePosition();
                    }

                    // The session is finished only after the last seat, 8, when restoring from a
                    // script.
                    if (this.hasScript && seat == 8 && !tableLeftForMenu && !careerTableSuspended) {
                        session.finishLoad();
                    }
                    break;
                }
                default:
                    break;
            }

            // Every step reports progress and then pauses 20 ms.
            GameMain.freeMemory();
            Thread.sleep(20L);
        } catch (Throwable thrown) {
            // Any failure, including checked exceptions, leaves through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * With fullUnload false, only sprite references are dropped. With fullUnload true, images,
     * the menu player and sound players are also released, and session is cleared unless the
     * stage or the actors are retained. session may therefore be null after this call.
     */
    private void unloadTableResources(boolean fullUnload) {
        this.cellHandlers = null;
        int i;
        for (i = 0; i < 12; ++i) {
            itemSprites[i] = null;
        }
        freePaletteModuleImages(textRenderers[3], 5);
        freePaletteModuleImages(textRenderers[0], 11);
        freePaletteModuleImages(hudIcons[18], 2);
        freePaletteModuleImages(hudSprites[7], 3);
        freePaletteModuleImages(cursorSprites[2], 0);
        freePaletteModuleImages(hudIcons[17], 0);
        if (fullUnload) {
            sprites[8] = null;
            sprites[0] = null;
            sprites[1] = null;
            sprites[2] = null;
            sprites[3] = null;
            sprites[4] = null;
            sprites[6] = null;
            sprites[7] = null;
            sprites[9] = null;
            hudSprites[6] = null;
            sprites[5] = null;
            sprites[11] = null;
            hudSprites[5] = null;
            this.poseEffect = null;
        }
        if (fullUnload) {
            Actor.sharedSprite = null;
            for (i = 0; i < 13; ++i) {
                // sharedSprites may already be null, so each of the 13 slots is checked before it
                // is cleared.
                if (Actor.sharedSprites != null) {
                    Actor.sharedSprites[i] = null;
                }
            }

            Actor.sharedSprites = null;
        }

        if (session != null) {
            if (fullUnload) {
                if (!tableLeftForMenu && !careerTableSuspended) {
                    session.background = null;

                    for(i = 0; i < session.seats.length; ++i) {
                        session.seats[i] = null;
                    }

                    this.actor = null;
                    this.headsUpOpponent = null;
                }

                for(i = 0; i < 29; ++i) {
                    seatSprites[i] = null;
                }
            } else if (!tableLeftForMenu && !careerTableSuspended) {
                for(i = 0; i < session.seats.length; ++i) {
                    if (session.seats[i] != null) {
                        session.seats[i].sprite = null;
                    }
                }

                for(i = 0; i < 29; ++i) {
                    seatSprites[i] = null;
                }
            }

            for(i = 0; i < 29; ++i) {
                singleModeSprites[i] = null;
            }

            for(i = 0; i < 7; ++i) {
                levelPortraits[i] = null;
            }

            // Stage and actors survive when either retain flag is set. Only a full image unload
            // with neither flag set drops the shared cache and the game instance.
            if (fullUnload && !tableLeftForMenu && !careerTableSuspended) {
                GameEngine2.sharedCache = null;
                session = null;
            }
        }

        if (fullUnload) {
            // The music player index moves with levelMusicIndex, so the offset must still match the
            // player that was loaded when this runs.
            SoundPlayer.releasePlayer(4 + this.levelMusicIndex);
            SoundPlayer.releasePlayer(3);
            SoundPlayer.releasePlayer(1);
            SoundPlayer.releasePlayer(2);
            SoundPlayer.releasePlayer(12);
            SoundPlayer.releasePlayer(13);
            SoundPlayer.releasePlayer(14);
            SoundPlayer.releasePlayer(15);
            SoundPlayer.releasePlayer(19);
            SoundPlayer.releasePlayer(20);
            SoundPlayer.releasePlayer(21);
            SoundPlayer.releasePlayer(22);
        }

        GameMain.freeMemory();
    }

    /**
     * Game mode 2 (counters4[4]) uses the tour opponent index. Otherwise session must be non-null.
     */
    private int getActiveLevel() {
        return this.counters4[4] != 2 ? session.getCurrentLevel() : this.tourOpponentIndex;
    }

    /**
     * Levels 0 to 4 pass through, 5 and 6 map to 5, and 7 or above map to 6. For example, 9 gives
     * 6. Negative values are returned unchanged.
     */
    static int characterPortraitIndex(int level) {
        return level >= 7 ? 6 : (level >= 5 ? 5 : level);
    }

    // builds the cached images of every module used by the animation, for the given palette
    static void buildAnimModuleImages(Animation anim, int animIndex, int palette) {
        // A non-negative remap index sends every frame module through remapTable before its image
        // is looked up. Only missing images are built, so repeat calls cost little.
        int remapIndex = anim.getRemapIndex();

        for(int frameIndex = 0; frameIndex < anim.getFrameCount(animIndex); ++frameIndex) {
            int frame = anim.getAnimFrame(animIndex, frameIndex);

            for(int moduleSlot = 0; moduleSlot < anim.getFrameModuleCount(frame); ++moduleSlot) {
                int module = anim.getFrameModule(frame, moduleSlot);
                if (remapIndex >= 0) {
                    module = anim.remapTable[remapIndex][module];
                }

                if (anim.getModuleImage(module, palette) == null) {
                    anim.buildModuleImages(palette, module, module, -1);
                }
            }
        }

    }

    // releases the cached images of every module used by the animation, for the given palette
    static void freeAnimModuleImages(Animation anim, int animIndex, int palette) {
        // The same remapping as buildAnimModuleImages is used, so both methods touch the same module
        // images for the same frame and palette.
        int remapIndex = anim.getRemapIndex();

        for(int frameIndex = 0; frameIndex < anim.getFrameCount(animIndex); ++frameIndex) {
            int frame = anim.getAnimFrame(animIndex, frameIndex);

            for(int moduleSlot = 0; moduleSlot < anim.getFrameModuleCount(frame); ++moduleSlot) {
                int module = anim.getFrameModule(frame, moduleSlot);
                if (remapIndex >= 0) {
                    module = anim.remapTable[remapIndex][module];
                }

                if (anim.getModuleImage(module, palette) != null) {
                    anim.freeModuleImage(palette, module);
                }
            }
        }

    }

    /**
     * Each call performs one loading step and then collects garbage and pauses 20 ms. Step values
     * with no case still collect and pause. Any exception is rethrown unchecked.
     */
    private void loadMenuStep(int step) {
        try {
            switch(step) {
                case 0:
                    // Modes 2 to 4 and 7 or above do a full unload first. Modes 5 and 6 release
                    // game resources instead.
                    if (this.menuLoadSource >= 2 && this.menuLoadSource != 5 && this.menuLoadSource != 6) {
                        this.unloadTableResources(true);
                    }

                    if (this.menuLoadSource >= 5) {
                        releaseAssets();
                    }

                    GameMain.loadTextPack(dialogText, 2);
                    break;
                case 1:
                    GameMain.openPack("/13");
                    this.backgroundSprite = new Animation();
                    this.backgroundSprite.load(GameMain.readEntry(8), 0);
                    this.backgroundSprite.buildModuleImages(0, 0, -1, -1);
                    this.backgroundSprite.releaseData();
                    this.backgroundSprite.setPalette(0);
                    GameMain.closePack();
                    // Each portrait has five palettes, read from consecutive pack entries: 9–13,
                    // 14–18, 19–23 and 24–28.
                    this.avatarAnims = new Animation[4];
                    GameMain.openPack("/10");
                    this.avatarAnims[0] = new Animation();
                    this.avatarAnims[0].load(GameMain.readEntry(5), 0);

                    int i;
                    byte[] bbuf;
                    for(i = 0; i < 5; ++i) {
                        bbuf = GameMain.readEntry(i + 9);
                        this.avatarAnims[0].setPalette(i, bbuf);
                    }

                    this.avatarAnims[1] = new Animation();
                    this.avatarAnims[1].load(GameMain.readEntry(6), 0);

                    for(i = 0; i < 5; ++i) {
                        bbuf = GameMain.readEntry(i + 14);
                        this.avatarAnims[1].setPalette(i, bbuf);
                    }

                    this.avatarAnims[2] = new Animation();
                    this.avatarAnims[2].load(GameMain.readEntry(7), 0);
                    if (this.avatarAnims[2] != null) {
                        for(i = 0; i < 5; ++i) {
                            bbuf = GameMain.readEntry(i + 19);
                            this.avatarAnims[2].setPalette(i, bbuf);
                        }
                    }

                    this.avatarAnims[3] = new Animation();
                    this.avatarAnims[3].load(GameMain.readEntry(8), 0);
                    if (this.avatarAnims[3] != null) {
                        for(i = 0; i < 5; ++i) {
                            bbuf = GameMain.readEntry(i + 24);
                            this.avatarAnims[3].setPalette(i, bbuf);
                        }
                    }

                    GameMain.closePack();
                    this.avatarPlayer = new AnimPlayer();
                    break;
                case 2:
                    // Pack "/2" stays open through steps 3 and 4. Step 4 still reads object 5 from
                    // it and is the one that closes it, so these steps must run in order with no
                    // other pack opened between them.
                    GameMain.openPack("/2");
                    if (textRenderers[3] == null) {
                        textRenderers[3] = new Animation();
                    }

                    textRenderers[3].load(GameMain.readEntry(3), 0);
                    // Slot 4 and slot 0 hold the same object, so the load into slot 0 on the next
                    // line also fills slot 4.
                    textRenderers[4] = textRenderers[0];
                    textRenderers[0].load(GameMain.readEntry(0), 0);
                    textRenderers[2].load(GameMain.readEntry(2), 0);
                    break;
                case 3:
                    textRenderers[2].releaseData();
                    break;
                case 4:
                    byte[] charMap = (byte[])GameMain.readPackObject(5);
                    textRenderers[3].setCharMap(charMap);
                    // The integer division truncates. For example, a spacing of 20 becomes 3.
                    textRenderers[3].setLineSpacing(textRenderers[3].getLineSpacing() / 6);
                    GameMain.closePack();
                    break;
                case 5:
                    GameMain.openPack("/8");
                    hudSprites[1] = new Animation();
                    hudSprites[1].load(GameMain.readEntry(1), 0);
                    hudSprites[2] = new Animation();
                    hudSprites[2].load(GameMain.readEntry(2), 0);
                    hudSprites[3] = new Animation();
                    hudSprites[3].load(GameMain.readEntry(3), 0);
                    hudSprites[4] = new Animation();
                    hudSprites[4].load(GameMain.readEntry(4), 0);
                    hudSprites[6] = new Animation();
                    hudSprites[6].load(GameMain.readEntry(6), 0);
                    hudSprites[7] = new Animation();
                    hudSprites[7].load(GameMain.readEntry(7), 0);
                    hudSprites[5] = new Animation();
                    hudSprites[5].load(GameMain.readEntry(5), 0);
                    GameMain.closePack();
                    // If frame 0 has no module 8, the count stays 0 and the first index stays -1.
                    mapRegionCount = 0;
                    firstRegionModule = -1;
                    this.mapCursorX = 0;

                    // count the modules of type 8 and remember the first one
                    for(int k = 0; k < hudSprites[2].getFrameModuleCount(0); ++k) {
                        if (hudSprites[2].getFrameModule(0, k) == 8) {
                            ++mapRegionCount;
                            if (firstRegionModule == -1) {
                                firstRegionModule = k;
                            }
                        }
                    }
                    break;
                case 6:
                    GameMain.openPack("/7");
                    cursorSprites[1] = new Animation();
                    cursorSprites[1].load(GameMain.readEntry(1), 0);
                    // cursorSprites[2] is not created here. It must already exist, since loadStartupStep
                    // step 0 creates it.
                    cursorSprites[2].load(GameMain.readEntry(2), 0);
                    cursorSprites[2].buildModuleImages(0, 1, -1, -1);
                    cursorSprites[2].releaseData();
                    cursorSprites[3] = new Animation();
                    cursorSprites[3].load(GameMain.readEntry(3), 0);
                    cursorSprites[3].buildModuleImages(0, 0, -1, -1);
                    cursorSprites[3].releaseData();
                    GameMain.openPack("/9");
                    sprites[4] = new Animation();
                    sprites[4].load(GameMain.readEntry(4), 0);
                    sprites[4].buildModuleImages(0, 0, -1, -1);
                    sprites[4].releaseData();
                    sprites[7] = new Animation();
                    sprites[7].load(GameMain.readEntry(7), 0);
                    sprites[7].buildModuleImages(0, 0, -1, -1);
                    sprites[7].releaseData();
                    GameMain.closePack();
                    break;
                case 8:
                    // Images are built before releaseData, because building needs the loaded data.
                    // Slots 6 and 5 also get palette 0 selected.
                    hudSprites[1].buildModuleImages(0, 0, -1, -1);
                    hudSprites[1].releaseData();
                    hudSprites[6].buildModuleImages(0, 0, -1, -1);
                    hudSprites[6].setPalette(0);
                    hudSprites[6].releaseData();
                    hudSprites[7].buildModuleImages(0, 0, -1, -1);
                    hudSprites[7].releaseData();
                    hudSprites[5].buildModuleImages(0, 0, -1, -1);
                    hudSprites[5].setPalette(0);
                    hudSprites[5].releaseData();
                    hudSprites[2].buildModuleImages(0, 0, -1, -1);
                    hudSprites[2].releaseData();
                    hudSprites[3].buildModuleImages(0, 0, -1, -1);
                    hudSprites[3].releaseData();
                    hudSprites[4].buildModuleImages(0, 0, -1, -1);
                    hudSprites[4].releaseData();
                    break;
                case 10:
                    this.mInitMainMenu();
                    this.mOpenMenu(0);
                    if (this.menuLoadSource == 5) {
                        if (classroomFlag) {
                            this.restoreMenuStack(0);
                        } else {
                            this.restoreMenuStack(91);
                        }
                    } else if (this.menuLoadSource == 6) {
                        if (classroomFlag) {
                            this.restoreMenuStack(0);
                        } else {
                            this.restoreMenuStack(101);
                        }
                    } else if (this.menuLoadSource >= 2 && this.menuLoadSource != 4) {
                        if (this.counters4[4] == 1) {
                            // The unlock needs a score of exactly 20000000, type [5] equal to 0,
                            // and type [6] on the last stage.
                            if (this.bonus == 20000000 && this.counters4[5] == 0 && this.counters4[6] == levelTable.length - 1) {
                                // The bit index is stageTable.length - 1, because + binds
                                // tighter than <<. For example, a length of 8 sets bit 7 (0x80) in
                                // stageUnlockBits.
                                stageUnlockBits |= 1 << 0 + stageTable.length - 1;
                                this.mOpenMenu(84);
                            } else {
                                if (this.counters4[5] == 1) {
                                    this.applyChanges();
                                    this.saveBuffer[129] = 0;
                                    this.saveProgress(true);
                                }

                                this.restoreMenuStack(26);
                            }
                        } else if (this.counters4[4] == 0) {
                            this.restoreMenuStack(this.currentMode);
                        } else if (this.bonus == 0) {
                            this.restoreMenuStack(2);
                        } else if (this.tourOpponentIndex < 4) {
                            ++this.tourOpponentIndex;
                            this.mOpenMenu(26);
                        } else {
                            this.saveBuffer[129] = 0;
                            this.saveProgress(false);
                            this.mOpenMenu(84);
                        }
                    } else {
                        if (this.menuLoadSource == 4 && this.counters4[5] == 1 && this.counters4[4] == 1) {
                            this.applyChanges();
                            this.saveBuffer[129] = 0;
                            this.saveProgress(true);
                        }

                        this.currentBet = 0;
                    }

                    resetBlinkTimer();
                    this.dirty2 = false;
                    menuReady = true;
                    this.needsRedraw2 = true;
                    this.particleWords = new int[32];
                    this.seedParticles();
                    break;
                default:
                    break;
            }

            GameMain.freeMemory();
            Thread.sleep(20L);
        } catch (Throwable undeclared$) {
            throw rethrow(undeclared$);
        }
    }

    // a palette of -1 releases the module images of every palette
    static void freePaletteModuleImages(Animation anim, int palette) {
        int i;
        if (palette == -1) {
            for(i = 0; i < anim.paletteCount; ++i) {
                freePaletteModuleImages(anim, i);
            }
        } else {
            for(i = 0; i < anim.getModuleCount(); ++i) {
                anim.freeModuleImage(palette, i);
            }
        }

    }

    /**
     * avatarAnims must already be allocated by loadMenuStep step 1, or the loop below throws
     * NullPointerException.
     */
    private void unloadMenuResources() {
        hudSprites[2] = null;
        hudSprites[3] = null;
        hudSprites[4] = null;
        this.avatarPlayer = null;
        this.backgroundSprite = null;

        for(int i = 0; i < 4; ++i) {
            this.avatarAnims[i] = null;
        }

        hudSprites[1] = null;
        hudSprites[6] = null;
        freePaletteModuleImages(cursorSprites[2], 0);
        freePaletteModuleImages(textRenderers[0], 4);
        cursorSprites[3] = null;
        sprites[7] = null;
        GameMain.freeMemory();
    }

    private void loadStartupStep(int step) {
        switch(step) {
            case 0:
                GameMain.openPack("/7");
                cursorSprites[4] = new Animation();
                cursorSprites[4].load(GameMain.readEntry(4), 0);
                GameMain.closePack();
                // These two objects are only created here. cursorSprites[2] is loaded later, in
                // loadMenuStep step 6.
                cursorSprites[2] = new Animation();
                hudIcons[17] = new Animation();
                GameMain.openPack("/12");
                hudIcons[8] = new Animation();
                hudIcons[8].load(GameMain.readEntry(2), 0);
                GameMain.closePack();
                GameMain.openPack("/8");
                hudSprites[0] = new Animation();
                hudSprites[0].load(GameMain.readEntry(0), 0);
                GameMain.closePack();
                break;
            case 1:
                cursorSprites[4].buildModuleImages(0, 0, -1, -1);
                cursorSprites[4].releaseData();
                hudSprites[0].buildModuleImages(0, 0, -1, -1);
                hudSprites[0].releaseData();
                break;
            case 2:
                GameMain.openPack("/2");
                textRenderers[0] = new Animation();
                textRenderers[0].load(GameMain.readEntry(0), 0);
                textRenderers[2] = new Animation();
                textRenderers[2].load(GameMain.readEntry(2), 0);
                // Both fonts share one character map. Slot 0 uses a fixed spacing of -3, while
                // slot 2's own spacing is divided by 6.
                byte[] charMap = (byte[])GameMain.readPackObject(5);
                textRenderers[0].setCharMap(charMap);
                textRenderers[0].setLineSpacing(-3);
                textRenderers[2].setCharMap(charMap);
                textRenderers[2].setLineSpacing(textRenderers[2].getLineSpacing() / 6);
                GameMain.closePack();
                break;
            case 3:
                // Palettes 0 and 1 are built for both fonts, and the data is kept.
                textRenderers[0].buildModuleImages(0, 1, -1, -1);
                textRenderers[0].buildModuleImages(1, 1, -1, -1);
                textRenderers[2].buildModuleImages(0, 0, -1, -1);
                textRenderers[2].buildModuleImages(1, 0, -1, -1);
                break;
            case 4:
                GameMain.openPack("/13");
                hudIcons[18] = new Animation();
                hudIcons[18].load(GameMain.readEntry(11), 0);
                GameMain.closePack();
                break;
            case 5:
                // Only palette 1 is built before the data is released, so no other palette can be
                // built later.
                hudIcons[18].buildModuleImages(1, 0, -1, -1);
                hudIcons[18].releaseData();
                break;
            case 6:
            default:
                break;
            case 7:
                SoundPlayer.loadPlayer("/6", 16);
                SoundPlayer.loadPlayer("/6", 17);
                SoundPlayer.loadPlayer("/6", 0);
                break;
            case 8:
                GameMain.openPack("/15");
                Actor.actionTable = (int[][])GameMain.readPackObject(0);
                GameEngine2.mapLayers = (byte[][])GameMain.readPackObject(1);
                GameMain.readPackObject(2);
                GameEngine2.mapIndex = (int[])GameMain.readPackObject(3);
                GameEngine2.mapWidths = (byte[])GameMain.readPackObject(4);
                GameEngine2.mapHeights = (byte[])GameMain.readPackObject(5);
                GameEngine2.mapTiles = (byte[])GameMain.readPackObject(6);
                GameEngine2.mapAttributes = (byte[])GameMain.readPackObject(7);
                GameEngine2.mapObjects = (byte[])GameMain.readPackObject(8);
                GameEngine2.mapEvents = (byte[])GameMain.readPackObject(9);
                GameMain.closePack();
                this.profileNames = new String[1];

                int i;
                for(i = 0; i < 1; ++i) {
                    this.profileNames[0] = "";
                }

                this.profileRecords = new int[1][];

                for(i = 0; i < 1; ++i) {
                    this.profileRecords[0] = new int[28];
                }

                this.currentProfile = 0;
                // The buffer has 8 bytes more than the colour table.
                bestStageScores = new byte[8 + sizeTable.length];
                break;
        }

    }

    private void mInitMainMenu() {
        // Allocation happens only on the first call, when the stack is null. Later calls keep the
        // existing stack and cursors.
        if (this.menuStack == null) {
            this.menuHistory = new int[10];
            this.menuStack = new int[10];
            this.menuDepth = 0;
            answered = new boolean[6];

            for(int index = 0; index < 6; ++index) {
                answered[index] = true;
            }

            this.mInitMenuState(0);
        }
    }

    private void mOpenMenu(int menuID) {
        // Setting the depth to 0 replaces the root of the stack, dropping every open submenu.
        this.menuDepth = 0;
        this.mSetSubMenuText(menuID);
    }

    private void mPushMenu(int menuID) {
        // This test reads the menu being left, because the depth has not been incremented yet.
        // State 16 with menu 72 also reloads the text pack.
        if (menuTable[this.menuStack[this.menuDepth]][0] == 2 || GameMain.gameState == 16 && menuID == 72) {
            GameMain.loadTextPack(dialogText, 2);
        }

        // The depth is incremented even when the limit is exceeded and the menu text is not set.
        ++this.menuDepth;
        if (this.menuDepth >= 10) {
            System.out.println(">@--- WRONG: m_currentMenuDepth > MENU_IDX.MAX_DEPTH!");
        } else {
            this.mSetSubMenuText(menuID);
        }

        // The per-menu setup below runs only for menus without entries. Menus with entries only
        // check menu 24.
        if (this.menuItemCount == 0) {
            if (this.cursorIndex != -15) {
                this.cursorIndex = 0;
            }

            switch(this.currentMenuId) {
                case -1:
                case 0:
                case 18:
                case 19:
                case 25:
                case 47:
                case 94:
                case 95:
                case 96:
                    this.actionPending = true;
                    this.confirmFlag = false;
                    return;
                case 2:
                    GameMain.loadTextPack(dialogText, 4);
                    this.label = "";

                    // Text entries 2 to 13 are joined with blank lines and then wrapped at width
                    // 220.
                    for(int i5 = 0; i5 < 12; ++i5) {
                        this.label = this.label + GameMain.getText(i5 + 2) + "\n\n";
                    }

                    textRenderers[0].wrapText(this.label, 220);
                    setHelpPages(helpPagesForLanguage, 1, helpPagesForLanguage);
                    this.cursorIndex = 0;
                    setSoftKeyLabels(menuTable[this.menuStack[this.menuDepth]][4], menuTable[this.menuStack[this.menuDepth]][5]);
                    this.needsRedraw2 = true;
                    return;
                case 3:
                    this.label = "";

                    for(int i5 = 0; i5 < 2; ++i5) {
                        this.label = this.label + this.formatMessage(i5 + 216) + "\n\n";
                    }

                    textRenderers[0].wrapText(this.label, 220);
                    // start the scrolling text below the visible area
                    this.scrollTarget = -(Animation.wrapBuffer[0] * (textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing()));
                    // Subtracting -100 adds 100. For example, 20 lines of height 10 with spacing 2
                    // give -240 + 100 = -140.
                    this.scrollTarget -= -100;
                    this.finished = false;
                    this.animPhase = 0;
                    this.barState = 240;
                    this.frameCount = 0;
                    this.needsRedraw2 = true;
                    setSoftKeyLabels(menuTable[this.menuStack[this.menuDepth]][4], menuTable[this.menuStack[this.menuDepth]][5]);
                    return;
                case 17:
                    cursor = 0;
                    return;
                case 23:
                    setSoftKeyLabels(this.savedSoftKeyLeft, this.savedSoftKeyRight);
                    messageOnScreen = savedMessageOnScreen;
                    this.dirty2 = false;
                    this.needsRedraw2 = true;
                    SoundPlayer.setDelay(20);
                    return;
                case 26:
                    this.label = "";

                    for(int i5 = 0; i5 < 10; ++i5) {
                        // "\\0" puts a backslash followed by the digit 0 into the text, not a NUL
                        // character.
                        this.label = this.label + GameMain.getText(i5 + 188) + "\\0\n\n\n\n\n";
                    }

                    textRenderers[0].wrapText(this.label, 220);
                    setHelpPages(3, 187, 3);
                    setSoftKeyLabels(menuTable[this.menuStack[this.menuDepth]][4], menuTable[this.menuStack[this.menuDepth]][5]);
                    this.needsRedraw2 = true;
                    return;
                case 27:
                    setSoftKeyLabels(menuTable[this.menuStack[this.menuDepth]][4], menuTable[this.menuStack[this.menuDepth]][5]);
                    this.needsRedraw2 = true;
                    return;
                case 35:
                    this.biggestWinAmount = this.getSlotValue(3);
                    // Math.abs(Integer.MIN_VALUE) is still negative, so the clamp below is still
                    // needed after abs.
                    this.biggestLossAmount = Math.abs(this.getSlotValue(4));
                    if (this.biggestWinAmount < 0) {
                        this.biggestWinAmount = 0;
                    }

                    if (this.biggestLossAmount < 0) {
                        this.biggestLossAmount = 0;
                    }
                    break;
                case 101:
                case 103:
                    return;
                case 102:
                    storeProgress(1);
                    return;
                default:
                    break;
            }

            return;
        }

        if (this.dirty2 && this.currentMenuId == 24) {
            GameMain.loadTextPack(dialogText, 2);
        }

    }

    /**
     * This resets the selection to the first selectable entry. A scroll value of -15 is kept as it
     * is; any other value is cleared.
     */
    private void selectFirstEntry() {
        this.focusIndex = 0;
        if (this.cursorIndex != -15) {
            this.cursorIndex = 0;
        }

        // skip the entries that cannot be selected
        while(this.menuItemCount > this.focusIndex && (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][1] == -1 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 4 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 10 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 5 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 6 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 3 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 15 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 14 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 13 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 1)) {
            ++this.focusIndex;
        }

        if (this.focusIndex == this.menuItemCount) {
            this.focusIndex = 0;
        }

    }

    private void mInitMenuState(int menuID) {
        GameMain.clearKeys();
        valueKeyHeldFrames = 0;
        int rh = textRenderers[3].getFontHeight();
        // The ID comes from the menuID row and the item count from the stack top. These agree
        // because mSetSubMenuText stores menuID at the top first.
        this.currentMenuId = menuTable[menuID][0];
        // A menu table row holds six header values and then one child menu index per entry. A row
        // of length 9 therefore gives 3 items.
        this.menuItemCount = menuTable[this.menuStack[this.menuDepth]].length - 6;
        this.selectFirstEntry();
        // The row height is twice the font line height. For example, 12 gives 24.
        this.menuListTop = rh << 1;
        // The first selectable entry being an input entry (type 9) moves the cursor to 1 once the
        // input text is longer than two characters, and to -1 otherwise.
        if (this.menuItemCount > 0 && this.focusIndex < this.menuItemCount && menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 9) {
            if (this.textBuffer.length() > 2) {
                setSoftKeyLabels(1, menuTable[this.menuStack[this.menuDepth]][5]);
            } else {
                setSoftKeyLabels(-1, menuTable[this.menuStack[this.menuDepth]][5]);
            }
        } else {
            setSoftKeyLabels(menuTable[this.menuStack[this.menuDepth]][4], menuTable[this.menuStack[this.menuDepth]][5]);
        }

        if (this.currentMenuId == 4) {
            this.initSelection();
        } else if (this.currentMenuId == 38) {
            // Menu 38 has one item per set bit in music type [0], not one per table entry.
            this.menuItemCount = this.countSetBits(this.counters4[0]);
            this.focusIndex = 0;
        }

        if (menuID == 0) {
            this.currentBet = 0;
        }

        if (this.currentMenuId == 1) {
            int idx = 0;
            if (this.profileNames[idx].length() > 0 || this.hasSaveData()) {
                // Element 8 is the third child of the current row. This changes the shared menu
                // table, so the choice between 150 and 88 lasts until the next time this menu
                // opens.
                menuTable[this.menuStack[this.menuDepth]][8] = 150;
                return;
            }

            menuTable[this.menuStack[this.menuDepth]][8] = 88;
        }

    }

    private void mSetSubMenuText(int menuID) {
        // The stack slot must be written before mInitMenuState, which reads the row at the top of
        // the stack to count items and place the cursor.
        this.menuStack[this.menuDepth] = menuID;
        this.menuHistory[this.menuDepth] = 0;
        this.mInitMenuState(menuID);
    }
/**
 * Menu screens are painted from menuTable rows. A row's entries start at index 6 and name other
 * rows, whose [3] is the entry type, [1] the text id (-1 none, -2 built by describeEntry) and [0]
 * a kind code.
 */

    private void drawGameScreen() {
        int lineHeight = textRenderers[3].getFontHeight();
        int spacing = textRenderers[3].getLineSpacing();
        // These two cards repaint fully on every frame, whatever set needsRedraw2.
        if (currentMenuId == 10 || currentMenuId == 46) {
            needsRedraw2 = true;
        }

        if (needsRedraw2) {
            drawMenuBackground();

            if (currentMenuId == 0) {
                showMessage(GameMain.getText(345));
                drawLabel(textRenderers[3], 4, GameMain.getText(439), 120, 71, 17);
                drawLabel(textRenderers[3], 4, GameMain.getText(438), 120, 51, 17);
            }

            if (currentMenuId == 23 || currentMenuId == 24 || currentMenuId == 92 || currentMenuId == 93 || currentMenuId == 94
                    || currentMenuId == 95 || currentMenuId == 96) {

                // The framed panel and title are drawn only when the current row lists at least
                // one entry.
                if (menuTable[menuStack[menuDepth]].length - 6 != 0) {
                    Animation background = hudSprites[7];
                    Animation itemSprites = hudIcons[18];
                    GameMain.setColor(0);
                    GameMain.fillRect(0, 50, GameMain.screenWidth(), 185);
                    background.setPalette(0);
                    GameMain.graphics.setClip(0, 50, GameMain.screenWidth(), 185);
                    background.drawFrame(GameMain.graphics, 0, 120, 50, 0, 0, 0);
                    GameMain.graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                    itemSprites.setPalette(1);
                    itemSprites.drawFrame(GameMain.graphics, 4, 120, 128, 0, 0, 0);
                    itemSprites.drawFrame(GameMain.graphics, 5, 120, 128, 0, 0, 0);
                    String label;
                    if (currentMenuId == 23) {
                        label = GameMain.getText(100);
                    } else if (currentMenuId == 24) {
                        label = GameMain.getText(11);
                    } else {
                        label = GameMain.getText(487);
                    }

                    drawLabel(textRenderers[3], 4, label, 20, 48, 20);
                }
            } else {
                showStatusText();
            }

            if (currentMenuId == 48) {
                hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 340, 0, 0, 0);
            }

            drawSoftKeyLabels();
            if (currentMenuId == 46) {
                // statistics screen: two plain counts followed by two formatted amounts
                drawMenuBackground();
                int[] stats = new int[]{0, 0, 0, 0};
                stats[0] = tournamentsWon;
                stats[1] = tournamentsLost;
                stats[2] = totalWinnings;
                // currentProfile must be a valid row of profileRecords.
                stats[3] = profileRecords[currentProfile][1];
                Animation font = textRenderers[0];
                int rowY = 60;
                // The rows sit 25 pixels apart starting at y 60. Names come from texts 433 to 436,
                // and values are right-aligned 10 pixels from the edge.
                for (int row = 0; row < 4; row++) {
                    font.setPalette(1);
                    String name = GameMain.getText(row + 433);
                    font.drawString(GameMain.graphics, name, 10, rowY, 20);
                    font.setPalette(0);
                    String value;
                    if (row < 2) {
                        value = "" + stats[row];
                    } else {
                        value = formatAmount(stats[row]);
                    }

                    font.drawString(GameMain.graphics, value, GameMain.screenWidth() - 10, rowY, 24);
                    rowY += 25;
                }

                hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 290, 0);
                drawLabelEx(font, 0, GameMain.getText(437), 100, 185, 130, GameMain.screenHeight() >> 1, 0, 20);
                drawSoftKeyLabels();
                drawParticles();
                moveParticles();
            } else {
                // Entries start at index 6 of the current row. On the bottom of the stack the last
                // entry is not counted.
                int entryCount = menuTable[menuStack[menuDepth]].length - 6;
                if (menuDepth == 0) {
                    entryCount--;
                }

                int freeHeight = GameMain.screenHeight();
                for (int checkEntry = 0; checkEntry < entryCount; checkEntry++) {
                    short entry = menuTable[menuStack[menuDepth]][checkEntry + 6];
                    if (menuTable[entry][3] == 13) {
                        // The shift binds looser than the sum, so a type 13 row reserves
                        // (lineHeight + spacing) * 4, e.g. (14 + 4) * 4 = 72 pixels. Type 15 rows
                        // reserve nothing.
                        freeHeight -= lineHeight + spacing << 2;
                    } else if (menuTable[entry][3] != 15) {
                        freeHeight -= lineHeight + spacing;
                    }
                }

                // Whatever height the entries leave free is split evenly above and below. For
                // example, 320 - 3 * 18 = 266 gives y = 133.
                int y = freeHeight >> 1;
                if (currentMenuId == 0) {
                    int rows = menuTable[menuStack[menuDepth]].length - 6;
                    rows--;
                    // The main card leaves its last entry out of the count and centres on y 180.
                    // With 5 entries and lineHeight + spacing = 18, rows is 4, and y = 180 - (4 *
                    // 18 >> 1) = 144.
                    y = 180 - (rows * (lineHeight + spacing) >> 1);
                } else if (currentMenuId != 23 && currentMenuId != 24 && currentMenuId != 93 && currentMenuId != 92 && currentMenuId != 94
                        && currentMenuId != 95 && currentMenuId != 96) {
                    if (currentMenuId != 49 && (currentMenuId != 6 && currentMenuId != 10 && currentMenuId != 1 && currentMenuId != 9
                            && currentMenuId != 45 && currentMenuId != 8) && currentMenuId != 41 && currentMenuId != 52
                            && currentMenuId == 50) {
                    }
                } else {
                    int rows = menuTable[menuStack[menuDepth]].length - 6;
                    y = 150 - (rows * (lineHeight + spacing) >> 1);
                }

                int selectorTop = y;
                if (currentMenuId == 12) {
                }

                // move the selector down to the focused entry
                for (int skipEntry = 0; skipEntry < focusIndex; skipEntry++) {
                    short entry = menuTable[menuStack[menuDepth]][skipEntry + 6];
                    if (menuTable[entry][3] != 15 && (menuTable[entry][1] != -2 || menuTable[entry][0] != 5)) {
                        if (menuTable[entry][3] == 13) {
                            selectorTop += 93;
                        } else {
                            selectorTop += lineHeight + spacing + 3;
                        }
                    }
                }

                // The selector is drawn only when some entry has type 0, 2 or 9. The loop stops at
                // the first one.
                boolean hasMenuOptions = false;
                for (int checkMenu = 0; !hasMenuOptions && checkMenu < entryCount; checkMenu++) {
                    short menuType;
                    if ((menuType = menuTable[menuTable[menuStack[menuDepth]][checkMenu + 6]][3]) == 0
                            || menuType == 2 || menuType == 9) {
                        hasMenuOptions = true;
                    }
                }

                if (hasMenuOptions) {
                    drawSelector(selectorTop);
                }

                // Only the first menuItemCount entries are drawn, while layout above used the full
                // entry count.
                for (int drawIndex = 0; drawIndex < menuItemCount; drawIndex++) {
                    short entry = menuTable[menuStack[menuDepth]][drawIndex + 6];
                    if (menuTable[entry][3] != 15 && (menuTable[entry][1] != -2 || menuTable[entry][0] != 5)) {
                        int colorIndex = 7;
                        if (focusIndex == drawIndex) {
                            colorIndex = 0;
                        }

                        // Entries 145 to 150 get a lock icon at the right edge, 4 pixels above the
                        // row.
                        if (entry == 145 || entry == 146 || entry == 147 || entry == 148 || entry == 149
                                || entry == 150) {
                            drawLockIcon(GameMain.graphics, GameMain.screenWidth() - 10, y - 4, 24);
                        }

                        switch (menuTable[entry][3]) {
                            case 1:
                                // avatarIdleTime counts time spent on idle animation 27. After more
                                // than 4000 of frameTime, one of the animations from 28 upward
                                // plays once and the counter restarts.
                                if (avatarIdleTime > 4000) {
                                    int pick = GameMain.randomInt(0, 8);
                                    avatarPlayer.setSequence(pick + 27 + 1, 1);
                                    avatarIdleTime = 0;
                                }

                                // A finished one-shot falls back to animation 27, looping (-1).
                                if (avatarPlayer.isDone()) {
                                    avatarPlayer.setSequence(27, -1);
                                } else if (avatarPlayer.getSequence() != 27) {
                                    avatarStepTime += GameMain.frameTime;
                                    // A non-idle animation advances one step each time its
                                    // accumulated time reaches frameCount * 80.
                                    if (avatarStepTime >= avatarPlayer.getFrameCount() * 80) {
                                        avatarStepTime = 0;
                                        avatarPlayer.advance(1);
                                    }
                                }

                                if (avatarPlayer.getSequence() == 27) {
                                    avatarIdleTime += GameMain.frameTime;
                                }

                                // The clip is narrowed for the animation and restored to the full
                                // 240x320 afterwards, so later labels are not cut.
                                GameMain.graphics.setClip(0, 180, 240, 152);
                                backgroundSprite.drawFrame(GameMain.graphics, 0, -1, 315, 0);
                                avatarPlayer.draw();
                                GameMain.graphics.setClip(0, 0, 240, 320);
                                break;
                            case 3:
                                // Type 3 falls through to type 2 with the unfocused colour forced.
                                // Its value loses the arrow brackets further down.
                                colorIndex = 7;
                            case 2: {
                                if (menuTable[entry][1] != -1) {
                                    String label;
                                    if (menuTable[entry][1] == -2) {
                                        label = describeEntry(entry);
                                    } else {
                                        label = GameMain.getText(menuTable[entry][1]);
                                    }

                                    textRenderers[2].measure(label);
                                    String value;
                                    // The text id picks which setting is shown between the " < "
                                    // and " >" arrows.
                                    switch (menuTable[entry][1]) {
                                        case -2:
                                            switch (menuTable[entry][0]) {
                                                case 6:
                                                    if (counters4[5] != 1) {
                                                        value = " < " + GameMain.getText(240 + counters4[3]) + " >";
                                                    } else {
                                                        value = " < " + GameMain.getText(242 + counters4[7]) + " >";
                                                    }
                                                    break;
                                                case 41:
                                                    value = " < " + formatAmount(buyInAmount) + " >";
                                                    // Drawing this row also clears message when the
                                                    // session status is 1.
                                                    if (session != null && session.status == 1) {
                                                        message = null;
                                                    }
                                                    break;
                                                default:
                                                    value = " <(TBD)>";
                                                    break;
                                            }
                                            break;
                                        case 15:
                                            value = " < " + (soundOptionOn ? GameMain.getText(20) : GameMain.getText(21)) + " >";
                                            break;
                                        case 94:
                                            value = " < " + (soundOptionOn ? GameMain.getText(98) : GameMain.getText(99)) + " >";
                                            break;
                                        case 95:
                                            value = " < " + (vibrationOptionOn ? GameMain.getText(98) : GameMain.getText(99)) + " >";
                                            break;
                                        case 104:
                                            value = " < " + (soundOptionOn ? GameMain.getText(109) : GameMain.getText(110)) + " >";
                                            break;
                                        case 105:
                                            value = " < " + (vibrationOptionOn ? GameMain.getText(109) : GameMain.getText(110)) + " >";
                                            break;
                                        case 224:
                                            value = " < " + (inputMode == 0 ? GameMain.getText(225) : GameMain.getText(226)) + " >";
                                            break;
                                        case 228:
                                            value = " < " + GameMain.getText(235 + counters4[5]) + " >";
                                            break;
                                        case 229:
                                            value = " < " + GameMain.getText(237 + counters4[1]) + " >";
                                            break;
                                        case 230:
                                            value = " < " + tableSeatCount + " >";
                                            break;
                                        case 414:
                                            value = " < " + (Actor.isMaleBody(avatarCharacter) ? GameMain.getText(420) : GameMain.getText(421)) + " >";
                                            break;
                                        case 415:
                                            // avatarColorChoice, avatarBodyChoice and avatarOutfit are stored zero-based
                                            // and shown one-based, so the initial -1 shows as 0.
                                            value = " < " + (avatarColorChoice + 1) + " >";
                                            break;
                                        case 416:
                                            value = " < " + (avatarBodyChoice + 1) + " >";
                                            break;
                                        case 417:
                                            value = " < " + (avatarOutfit + 1) + " >";
                                            break;
                                        default:
                                            value = "";
                                            break;
                                    }

                                    if (menuTable[entry][3] == 3) {
                                        // The arrows and padding are stripped, so " < 3 >" becomes
                                        // "3".
                                        value = value.replace('<', ' ').replace('>', ' ').trim();
                                    }

                                    if (label.length() != 0) {
                                        // In state 16 (except menu 41), and on menu 92, the value
                                        // follows the label with a 2-pixel gap. Otherwise the
                                        // label sits 1/16 of the width from the left and the value
                                        // is right-aligned 1/16 from the right edge (anchor 24 is
                                        // MIDP's RIGHT | TOP).
                                        if (GameMain.gameState == 16 && currentMenuId != 41 || currentMenuId == 92) {
                                            drawLabel(textRenderers[3], colorIndex, label, 32, y, 20);
                                            // A focused label (colour 0) gets value colour 1, and
                                            // all others get 0.
                                            int valueColor = (colorIndex == 0) ? 1 : 0;
                                            textRenderers[3].measure(label);
                                            int labelWidth = Animation.lastWidth() + 2;
                                            drawLabel(textRenderers[2], valueColor, value, labelWidth + 32, y + 1, 20);
                                        } else {
                                            drawLabel(textRenderers[3], colorIndex, label, GameMain.screenWidth() >> 4, y, 20);
                                            int valueColor = (colorIndex == 0) ? 1 : 0;
                                            drawLabel(textRenderers[2], valueColor, value,
                                                    GameMain.screenWidth() - (GameMain.screenWidth() >> 4), y + 1, 24);
                                        }
                                    } else {
                                        drawLabel(textRenderers[2], colorIndex, value, GameMain.screenWidth() >> 1, y, 20);
                                    }
                                }
                                break;
                            }
                            case 4:
                                if (currentMenuId == 41) {
                                    drawSelectedEntry(entry, y, colorIndex);
                                } else {
                                    drawSelectedEntry(entry, y, colorIndex);
                                }
                                break;
                            case 5:
                            case 6:
                                // layoutRow returns the height it used. Type 6 passes true. Cards
                                // 8 and 17 then pin the next row to y 245.
                                y += layoutRow(entry, y, (GameMain.screenWidth() >> 1) + 20, menuTable[entry][3] == 6);
                                if (currentMenuId == 8 || currentMenuId == 17) {
                                    y = 245;
                                }
                                break;
                            case 8:
                                drawOption(entry, y, colorIndex);
                                // This relies on drawOption leaving the measured text width in
                                // Animation. With width 240 and text 100, the left wipe sits at
                                // (140 >> 1) - 7 = 63 and the right one at (240 + 100 + 7) >> 1 =
                                // 173. 16777215 is 0xFFFFFF, white.
                                drawArrowHead(0, (GameMain.screenWidth() - Animation.lastWidth() >> 1) - 7,
                                        y + (textRenderers[2].getLineSpacing() >> 2), 7, 16777215);
                                drawArrowHead(1, GameMain.screenWidth() + Animation.lastWidth() + 7 >> 1,
                                        y + (textRenderers[2].getLineSpacing() >> 2), 7, 16777215);
                                break;
                            case 9:
                                drawNameBox(y, focusIndex == drawIndex);
                                // Remembered so the partial-repaint path can redraw only the name
                                // box at this row.
                                nameBoxY = y;
                                break;
                            case 10:
                                if (currentMenuId == 41) {
                                    drawEntry(entry, y);
                                } else {
                                    drawEntry(entry, y);
                                }
                                break;
                            case 11:
                                if (menuTable[entry][1] != -1) {
                                    String label;
                                    if (menuTable[entry][1] == -2) {
                                        label = describeEntry(entry);
                                    } else {
                                        label = GameMain.getText(menuTable[entry][1]);
                                    }

                                    drawLabel(textRenderers[2], colorIndex, label, GameMain.screenWidth() >> 1, y, 17);
                                }
                                break;
                            case 13:
                                // Resetting to -1 lets drawBlinkCursor's increment land on tick 0,
                                // so the blink phase restarts on every full redraw.
                                blinkCursorTick = -1;
                                drawBlinkCursor();
                                blinkCursorShown = true;
                                layoutRow(entry, y, (GameMain.screenWidth() >> 1) + (GameMain.screenWidth() >> 2) - 5, false);
                                // A type 13 row takes 71 extra pixels on top of the normal row
                                // step added below.
                                y += 71;
                                break;
                            case 14:
                                if (menuTable[entry][1] != -1) {
                                    String label;
                                    if (menuTable[entry][1] == -2) {
                                        label = describeEntry(entry);
                                    } else {
                                        label = GameMain.getText(menuTable[entry][1]);
                                    }

                                    int width = GameMain.screenWidth();
                                    int rightX = width - (width >> 4);
                                    textRenderers[2].measure(label);
                                    drawLabel(textRenderers[3], 7, label, 32, y, 20);
                                    cursorSprites[2].drawFrame(GameMain.graphics, 14, rightX - 10, y, 0);
                                }
                                break;
                            default:
                                if (menuTable[entry][0] != 5) {
                                    drawOption(entry, y, colorIndex);
                                }
                                break;
                        }

                        y += lineHeight + spacing + 3;
                    }
                }
            }
        } else {
            // Without a full redraw, only the focused name box is repainted. The bounds check
            // keeps the lookup inside the entry list.
            if (menuItemCount > 0 && focusIndex < menuItemCount) {
                short entry = menuTable[menuStack[menuDepth]][6 + focusIndex];
                if (menuTable[entry][3] == 9) {
                    drawNameBox(nameBoxY, true);
                }
            }
        }

        if (currentMenuId == 49) {
            drawWorldProgressMarks();
        }
    }

    private void loadLanguage() {
        // difficultyLevel indexes the five suffixes, so it must be 0 to 4.
        dialogText = languageSuffixes[difficultyLevel];
        // Each getText call sits between loads. helpText is read after bank 5 is loaded and the
        // labels after bank 0, and bank 2 stays loaded afterwards.
        GameMain.loadTextPack(dialogText, 5);
        helpText = GameMain.getText(0);
        GameMain.loadTextPack(dialogText, 0);

        for (int key = 0; key < 20; key++) {
            labels[key] = GameMain.getText(key + 0);
        }

        GameMain.loadTextPack(dialogText, 2);
        updateHelpPagesForLanguage();
    }

    private static void drawBackground() {
        // A pending clear is one-shot. That frame shows only black, and the sprites resume on the
        // next call.
        if (needsClear) {
            needsClear = false;
            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            return;
        }

        hudSprites[7].setPalette(0);
        // Without hudSprites[6], the screen is blacked out first and hudSprites[7] is also drawn
        // lower, at y 181, with flag 3.
        if (hudSprites[6] != null) {
            hudSprites[6].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 128, 0);
        } else {
            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            hudSprites[7].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 181, 3);
        }

        hudSprites[7].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 128, 0);
    }

    private void drawBlinkCursor() {
        int width = GameMain.screenWidth();
        int leftX = width >> 3;
        int rightX = width - (width >> 4);
        // The tick wraps at 120, a multiple of both the 20-tick blink and the 30-tick arrow cycle.
        // The marker uses frame 12 on ticks 7 to 19 and frame 28 on ticks 0 to 6.
        blinkCursorTick = (blinkCursorTick + 1) % 120;
        int lastPage;
        if (currentMenuId == 59) {
            // Menu 59 pages through sizeTable and reads scores from table 3.
            lastPage = sizeTable.length - 1;
            byte score;
            // A zero score draws the blinking marker, and any other score draws its rating.
            if ((score = bestStageScores[computeOffset(3, pageIndex)]) == 0) {
                if (blinkCursorTick % 20 > 6) {
                    cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, 238, 0);
                } else {
                    cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, 238, 0);
                }
            } else {
                drawRating(rightX - 10, 238, score);
            }
        } else {
            // Other menus have pages 0 to 2, or 0 to 1 for menu 53. Their table is (currentMenuId -
            // 51) >> 1, so menu 51 maps to 0, 53 to 1 and 55 to 2.
            lastPage = 2;
            if (currentMenuId == 53) {
                lastPage = 1;
            }

            if (!isStageCompleted((currentMenuId - 51) >> 1, pageIndex)) {
                if (blinkCursorTick % 20 > 6) {
                    cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, 233, 0);
                } else {
                    cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, 233, 0);
                }
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 13, rightX - 10, 233, 0);
                byte score;
                if ((score = bestStageScores[computeOffset((currentMenuId - 51) >> 1, pageIndex)]) == 0) {
                    if (blinkCursorTick % 20 > 6) {
                        cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, 255, 0);
                    } else {
                        cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, 255, 0);
                    }
                } else {
                    drawRating(rightX - 10, 257, score);
                }
            }
        }

        // page arrows, hidden at the first and last page
        int arrowY = (GameMain.screenHeight() >> 1) - 10;
        // The left arrow is hidden on page 0 and the right one on lastPage. Each alternates frames
        // every 15 ticks.
        if (pageIndex != 0) {
            if (blinkCursorTick % 30 > 14) {
                cursorSprites[2].drawFrame(GameMain.graphics, 2, leftX >> 2, arrowY, 0);
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 3, leftX >> 2, arrowY, 0);
            }
        }

        if (pageIndex != lastPage) {
            if (blinkCursorTick % 30 > 14) {
                cursorSprites[2].drawFrame(GameMain.graphics, 4, rightX, arrowY, 0);
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 5, rightX, arrowY, 0);
            }
        }
    }

    private void drawWorldProgressMarks() {
        int lineHeight = textRenderers[3].getFontHeight();
        int spacing = textRenderers[3].getLineSpacing();
        int width = GameMain.screenWidth();
        int rightX = width - (width >> 4);
        int height = GameMain.screenHeight();
        int rowCount = menuTable[menuStack[menuDepth]].length - 6;
        // Rows are centred using lineHeight + spacing, but stepped with an extra 3 pixels each.
        int y = (height - rowCount * (lineHeight + spacing)) >> 1;
        blinkCursorTick = (blinkCursorTick + 1) % 120;

        for (int row = 0; row < rowCount; row++) {
            int table = row;
            int size = 3;
            // Row 3 checks every size in sizeTable against table 3, and rows 0 to 2 check their
            // levelTiles length. Any later row checks three slots in its own table.
            if (row == 3) {
                size = sizeTable.length;
                table = 3;
            } else if (row < 3) {
                size = levelTiles[row].length;
            }

            boolean hasOpen = false;
            for (int slot = 0; slot < size && !hasOpen; slot++) {
                if (bestStageScores[computeOffset(table, slot)] == 0) {
                    hasOpen = true;
                }
            }

            // A row with no zero entry left draws frame 13, 35 pixels above the row.
            if (!hasOpen) {
                cursorSprites[2].drawFrame(GameMain.graphics, 13, rightX - 10, y - 35, 0);
            } else if (blinkCursorTick % 20 > 6) {
                cursorSprites[2].drawFrame(GameMain.graphics, 12, rightX - 10, y, 0);
            } else {
                cursorSprites[2].drawFrame(GameMain.graphics, 28, rightX - 10, y, 0);
            }

            y += lineHeight + spacing + 3;
        }
    }

    /**
     * Frames 15 to 27 run from the best rating to the worst. The steps are 95, 90, 80, 70 and 60,
     * then every 5 down to 25. Anything lower, negatives included, gets frame 27.
     */
    private static void drawRating(int x, int y, int score) {
        if (score >= 95) {
            cursorSprites[2].drawFrame(GameMain.graphics, 15, x, y, 0);
        } else if (score >= 90) {
            cursorSprites[2].drawFrame(GameMain.graphics, 16, x, y, 0);
        } else if (score >= 80) {
            cursorSprites[2].drawFrame(GameMain.graphics, 17, x, y, 0);
        } else if (score >= 70) {
            cursorSprites[2].drawFrame(GameMain.graphics, 18, x, y, 0);
        } else if (score >= 60) {
            cursorSprites[2].drawFrame(GameMain.graphics, 19, x, y, 0);
        } else if (score >= 55) {
            cursorSprites[2].drawFrame(GameMain.graphics, 20, x, y, 0);
        } else if (score >= 50) {
            cursorSprites[2].drawFrame(GameMain.graphics, 21, x, y, 0);
        } else if (score >= 45) {
            cursorSprites[2].drawFrame(GameMain.graphics, 22, x, y, 0);
        } else if (score >= 40) {
            cursorSprites[2].drawFrame(GameMain.graphics, 23, x, y, 0);
        } else if (score >= 35) {
            cursorSprites[2].drawFrame(GameMain.graphics, 24, x, y, 0);
        } else if (score >= 30) {
            cursorSprites[2].drawFrame(GameMain.graphics, 25, x, y, 0);
        } else if (score >= 25) {
            cursorSprites[2].drawFrame(GameMain.graphics, 26, x, y, 0);
        } else {
            cursorSprites[2].drawFrame(GameMain.graphics, 27, x, y, 0);
        }
    }

    private static void drawTitleScreen() {
        hudSprites[0].drawFrame(GameMain.graphics, 0, GameMain.screenWidth() >> 1, 0, 0);
        hudSprites[0].drawFrame(GameMain.graphics, 2, GameMain.screenWidth() >> 1, 0, 0);
        hudSprites[0].drawFrame(GameMain.graphics, 1, GameMain.screenWidth() >> 1, GameMain.screenHeight(), 0);
        textRenderers[0].drawString(GameMain.graphics, GameMain.getText(451), GameMain.screenWidth() >> 1,
                GameMain.screenHeight() - 15, 3);
    }

    private void drawSelector(int yPos) {
        // This centres the icon on the text line. With lineHeight 16 and spacing 4 it lands at
        // yPos + 5. selectorY keeps the value.
        selectorY = yPos + ((textRenderers[3].getFontHeight() - textRenderers[3].getLineSpacing()) >> 1) - 1;
        hudIcons[18].drawFrame(GameMain.graphics, 9, GameMain.screenWidth() >> 1, selectorY, 0);
    }

    private void drawMenuBackground() {
        // Menu 93 with no dialog draws no background at all.
        if (currentMenuId == 93 && pauseReturnState == -1) {
            return;
        }

        // The first matching branch wins. In state 28 and these dialogs, the full-screen image
        // replaces the background. If there is no image, nothing is drawn.
        if (GameMain.gameState == 28 || pauseReturnState == 33 || pauseReturnState == 35 || pauseReturnState == 42) {
            if (backgroundImage != null) {
                GameMain.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
                GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
                return;
            }
        } else if (currentMenuId == 41 && GameMain.gameState == 16) {
            drawBackground();
        } else if (currentMenuId == 46 && GameMain.gameState == 9) {
            drawBackground();
            showMessage(GameMain.getText(284));
        } else if (GameMain.gameState == 39 && menuState == 1 || GameMain.gameState == 28 && currentMenuId == 41) {
            drawBackground();
        } else if (GameMain.gameState == 9 && currentMenuId == 4) {
            drawBackground();
            String label;
            if (counters4[4] == 1) {
                label = GameMain.getText(4);
            } else if (counters4[4] == 0) {
                label = GameMain.getText(3);
            } else {
                label = GameMain.getText(5);
            }

            showMessage(label);
        } else if (GameMain.gameState != 22 && currentMenuId != 35 && currentMenuId != 34) {
            if (GameMain.gameState != 16) {
                drawBackground();
            } else {
                drawOverlay();
            }
        } else {
            // State 22 and menus 34 and 35 clear to black before the background is drawn.
            clearScreenBlack();
            drawBackground();
        }
    }

    private void showMessage(String message) {
        // Action 53 on top of the queue gets a trailing space on the message.
        if (this.menuStack != null && this.menuStack[this.menuDepth] == 53) {
            textRenderers[3].measure(message + " ");
        } else {
            textRenderers[3].measure(message);
        }

        // The gap is doubled and then halved, so the text sits one line gap below textY.
        int lineGap = textRenderers[3].getLineSpacing() << 1;
        int textY = (textRenderers[3].lastHeight() >> 1) + 8;
        GameMain.setColor(0);
        if (hudSprites[5] != null) {
            hudSprites[5].setPalette(0);
            hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
        }

        drawLabel(textRenderers[3], 4, message, 120, textY + (lineGap >> 1), 17);
    }

    private void showStatusText() {
        if (menuTable[this.menuStack[this.menuDepth]][2] > 0) {
            String message = GameMain.getText(menuTable[this.menuStack[this.menuDepth]][2]);
            // Menu 35 replaces the status text with title text 267.
            if (this.currentMenuId == 35) {
                this.showTitle();
            } else {
                this.showMessage(message);
            }
        }
    }

    private void drawEntry(int entry, int y) {
        // menuTable[entry][1] is -1 for no text, -2 for text built by describeEntry, and
        // otherwise a text id.
        if (menuTable[entry][1] != -1) {
            String text;
            if (menuTable[entry][1] == -2) {
                text = this.describeEntry(entry);
            } else {
                text = GameMain.getText(menuTable[entry][1]);
            }

            drawLabelEx(textRenderers[2], 0, text, GameMain.screenWidth() >> 1, y, GameMain.screenWidth(), GameMain.screenHeight(), 0, 17);
        }
    }

    private void drawOption(int entry, int y, int color) {
        if (menuTable[entry][1] != -1) {
            String text;
            if (menuTable[entry][1] == -2) {
                text = this.describeEntry(entry);
            } else {
                text = GameMain.getText(menuTable[entry][1]);
            }

            this.drawMenuLine(text, y, color, false);
        }
    }

    private void drawMenuLine(String text, int y, int color, boolean unused) {
        Animation font = textRenderers[3];
        font.measure(text);
        int x = 32;
        // Menu 1 moves labels from x 32 to a sixteenth of the screen width.
        if (this.currentMenuId == 1) {
            x = GameMain.screenWidth() >> 4;
        }
        drawLabel(font, color, text, x, y, 20);
    }

    private void drawSelectedEntry(int entry, int y, int color) {
        if (menuTable[entry][1] != -1) {
            String text;
            if (menuTable[entry][1] == -2) {
                text = this.describeEntry(entry);
            } else {
                text = GameMain.getText(menuTable[entry][1]);
            }

            textRenderers[2].measure(text);
            // The selector bar is drawn only for the highlighted colour 1.
            if (color == 1) {
                this.drawSelector(y);
            }

            drawLabelEx(textRenderers[2], color, text, GameMain.screenWidth() >> 1, y, GameMain.screenWidth() - 10, 28, 0, 3);
        }
    }

    private int layoutRow(int entry, int y, int width, boolean centered) {
        Animation font = textRenderers[0];
        int fontHeight = font.getFontHeight();
        int lineGap = font.getLineSpacing();
        int extraHeight = 0;
        String text;
        if (menuTable[entry][1] == -2) {
            text = this.describeEntry(entry);
        } else if (menuTable[entry][1] == 42) {
            text = this.formatMessage(menuTable[entry][1]);
        } else {
            text = GameMain.getText(menuTable[entry][1]);
        }

        int anchor = 17;
        if (centered) {
            anchor = 3;
        }
        drawLabelEx(font, 0, text, GameMain.screenWidth() >> 1, y, width, GameMain.screenHeight() - y, 0, anchor);
        if (this.lastTextLines != null) {
            // The returned value is the height of the lines past the first, halved when centred.
            // For example, three lines with height 12 and gap 2 give 28, or 14 when centred. It is
            // 0 when lastTextLines is null.
            extraHeight = (fontHeight + lineGap) * (this.lastTextLines[0] - 1);
            if (centered) {
                extraHeight >>= 1;
            }
        }
        return extraHeight;
    }

    private void drawNameBox(int y, boolean showCursor) {
        int fontHeight = textRenderers[0].getFontHeight();
        int lineGap = textRenderers[0].getLineSpacing();
        GameMain.setColor(0);
        // (width-150)>>1 centres the 150-pixel box, because >> binds looser than -.
        GameMain.fillRect(GameMain.screenWidth() - 150 >> 1, y, 150, fontHeight + lineGap + 1);
        GameMain.setColor(16777215);
        GameMain.drawRect(GameMain.screenWidth() - 150 >> 1, y - 1, 150, fontHeight + lineGap + 1);
        int textY = y + (lineGap >> 1);
        drawLabel(textRenderers[0], 0, this.textBuffer.toString(), GameMain.screenWidth() >> 1, textY - 1, 17);
        textRenderers[0].measure(this.textBuffer.toString());
        if (showCursor) {
            // Blinking caret right after the entered text
            int caretX = (GameMain.screenWidth() + Animation.lastWidth() >> 1) + 2;
            int caretHeight = textRenderers[0].getFontHeight() - 4;
            int caretY = textY + 2;
            if (advanceBlink(500)) {
                GameMain.setColor(16777215);
                GameMain.drawLine(caretX, caretY, caretX, caretY + caretHeight);
            }

        }
    }

    private void drawLanguageMenu() {
        int fontHeight = textRenderers[3].getFontHeight();
        int lineGap = textRenderers[3].getLineSpacing();
        // The menu repaints only when flagged and clears the flag afterwards, so later frames cost
        // nothing until something sets it again.
        if (this.needsRedraw2) {
            this.drawMenuBackground();
            // headingTexts holds pairs: the even entry is a language name and the odd entry is the
            // heading in that language. The heading follows the focused language.
            drawLabel(textRenderers[2], 0, headingTexts[(this.focusIndex << 1) + 1], GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 4, 17);
            this.drawSoftKeyLabels();
            int y = GameMain.screenHeight() >> 2;
            // The loop runs over languageSuffixes, so headingTexts needs two entries per suffix,
            // ten in all.
            for (int idx = 0; idx < this.languageSuffixes.length; ++idx) {
                int color = 7;
                if (this.focusIndex == idx) {
                    color = 1;
                    this.drawSelector(y);
                }

                this.drawMenuLine(headingTexts[idx << 1], y, color, false);
                y += fontHeight + lineGap + 3;
            }

            this.needsRedraw2 = false;
        }

    }

    private void showTitle() {
        this.showMessage(GameMain.getText(267));
    }

    private void drawEntryRow(int y, Card[] cards, int count) {
        if (this.needsRedraw2) {
            int rowY = y + (cursorSprites[1].getFrameHeight(0) >> 1);
            // The row is five cards plus four gaps of a quarter card width. With 20-pixel cards on
            // a 240-pixel screen, the row is 120 wide, the first centre is at x 70 and each step
            // is 25.
            int cardsWidth = cursorSprites[1].getFrameWidth(0) * 5;
            int rowWidth = cardsWidth + (cursorSprites[1].getFrameWidth(0) >> 2 << 2);
            int x = (GameMain.screenWidth() - rowWidth >> 1) + (cursorSprites[1].getFrameWidth(0) >> 1);

            for (int index = 0; index < 5; ++index) {
                int frame;
                if (index >= count) {
                    sprites[4].drawFrame(GameMain.graphics, 3, x, rowY, 0, 0, 0);
                } else if ((frame = (cards[index].getRank() << 2) + cards[index].getSuit()) >= 0) {
                    cursorSprites[1].drawFrame(GameMain.graphics, frame, x, rowY, 0, 0, 0);
                }

                x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
            }

        }
    }

    private void drawStatsPanel(boolean detailed) {
        if (this.needsRedraw2) {
            int titleHeight = textRenderers[0].getFontHeight();
            int y = (GameMain.screenHeight() >> 2) - (titleHeight << 1);
            this.drawMenuBackground();
            this.drawSoftKeyLabels();
            this.showTitle();
            int fontHeight = textRenderers[0].getFontHeight();
            int lineGap = textRenderers[0].getLineSpacing();
            int firstText;
            int rowCount;
            if (!detailed) {
                firstText = 270;
                rowCount = 3;
            } else {
                y += fontHeight + lineGap;
                firstText = 273;
                rowCount = 6;
            }

            for (int row = 0; row < rowCount; ++row) {
                String label = this.formatMessage(firstText + row);
                if (rowCount == 6) {
                    drawLabel(textRenderers[0], 0, label, 2, y, 20);
                    String value = "";
                    switch (firstText + row) {
                        case 273:
                            value = value + this.handsPlayedTotal;
                            break;
                        case 274:
                            // When languageNumber is -9 the percent sign goes before the number.
                            value = value + (languageNumber == -9 ? "%" + this.flopsSeenPct : this.flopsSeenPct + "%");
                            break;
                        case 275:
                            value = value + (languageNumber == -9 ? "%" + this.showdownsWonPct : this.showdownsWonPct + "%");
                            break;
                        case 276:
                            value = value + (languageNumber == -9 ? "%" + this.flopsAfterCallPct : this.flopsAfterCallPct + "%");
                            break;
                        case 277:
                            value = value + (languageNumber == -9 ? "%" + this.flopsAfterCheckPct : this.flopsAfterCheckPct + "%");
                            break;
                        case 278:
                            value = value + (languageNumber == -9 ? "%" + this.flopsAfterRaisePct : this.flopsAfterRaisePct + "%");
                            break;
                        default:
                            break;
                    }

                    drawLabel(textRenderers[0], 1, value, GameMain.screenWidth() - 2, y, 24);
                    // The shift binds looser than +, so this moves down two full rows.
                    y += fontHeight + lineGap << 1;
                } else {
                    drawLabelEx(textRenderers[0], 0, label, GameMain.screenWidth() >> 1, y, GameMain.screenWidth(), GameMain.screenHeight() - y, 0, 17);
                    y += (fontHeight + lineGap) * this.lastTextLines[0];
                }

                if (firstText + row == 270 || firstText + row == 272 || firstText + row == 271) {
                    int rank;
                    if (firstText + row == 271) {
                        rank = 10 - this.biggestWinHandLevel;
                    } else if (firstText + row == 270) {
                        rank = 10 - this.bestHandLevel;
                    } else {
                        rank = 10 - this.biggestLossHandLevel;
                    }

                    // Ranks 0 to 9 map to texts 188 to 197. Rank 10 or more has no text and
                    // switches to palette 1, which draws card backs only.
                    if (rank < 10 && rank >= 0) {
                        drawLabel(textRenderers[0], 0, GameMain.getText(rank + 188), GameMain.screenWidth() >> 1, y, 17);
                    }

                    int cardsTop = y + (fontHeight + lineGap);
                    int cardsY = cardsTop + (cursorSprites[1].getFrameHeight(0) >> 1);
                    int cardsWidth = cursorSprites[1].getFrameWidth(0) * 5;
                    int rowWidth = cardsWidth + (cursorSprites[1].getFrameWidth(0) >> 2 << 2);
                    int x = (GameMain.screenWidth() - rowWidth >> 1) + (cursorSprites[1].getFrameWidth(0) >> 1);
                    if (rank < 10 && rank >= 0) {
                        cursorSprites[1].setPalette(0);
                    } else {
                        cursorSprites[1].setPalette(1);
                    }

                    for (int card = 0; card < 5; ++card) {
                        int frame;
                        if (firstText + row == 271) {
                            frame = (this.biggestWinRanks[card] << 2) + this.biggestWinSuits[card];
                        } else if (firstText + row == 270) {
                            frame = (this.bestHandRanks[card] << 2) + this.bestHandSuits[card];
                        } else {
                            frame = (this.biggestLossRanks[card] << 2) + this.biggestLossSuits[card];
                        }

                        // Real faces are drawn only with palette 0, so a hand without a rank
                        // always shows backs.
                        if (frame >= 0 && cursorSprites[1].getPalette() == 0) {
                            cursorSprites[1].drawFrame(GameMain.graphics, frame, x, cardsY + 4, 0, 0, 0);
                        } else {
                            cursorSprites[1].drawFrame(GameMain.graphics, 0, 0, x, cardsY + 4, 0, 0, 0);
                        }

                        x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
                    }

                    y = cardsTop + (cursorSprites[1].getFrameHeight(0) + fontHeight);
                }
            }

            this.needsRedraw2 = false;
        }

    }

    private void drawRecordHands() {
        int fontHeight = textRenderers[0].getFontHeight();
        int lineGap = textRenderers[0].getLineSpacing();
        // Nothing is drawn unless a redraw was requested.
        if (!this.needsRedraw2) {
            return;
        }
        this.drawMenuBackground();
        this.drawSoftKeyLabels();
        this.showStatusText();
        int y = textRenderers[2].getFontHeight() << 1;
        y += 14;
        int cardsWidth = cursorSprites[1].getFrameWidth(0) * 5;
        int rowWidth = cardsWidth + (cursorSprites[1].getFrameWidth(0) >> 2 << 2);
        int startX = (GameMain.screenWidth() - rowWidth >> 1) + (cursorSprites[1].getFrameWidth(0) >> 1);
        cursorSprites[1].setPalette(0);

        for (int hand = 0; hand < 3; ++hand) {
            int x = startX;
            drawLabel(textRenderers[0], 1, this.formatMessage(hand + 89), GameMain.screenWidth() >> 1, y, 17);
            int rankY = y + (fontHeight + lineGap);
            int rank;
            int cardsY;
            // Hand h keeps its level in word 5+h*6 and its five cards right after it; hand 1 uses
            // word 11 and cards 12 to 16. A level of 0 gives rank 10, which shows text 266 and
            // card backs.
            if ((rank = 10 - this.getSlotValue(5 + hand * 6)) >= 10) {
                drawLabel(textRenderers[0], 0, GameMain.getText(266), GameMain.screenWidth() >> 1, rankY, 17);
                cardsY = rankY + ((cursorSprites[1].getFrameHeight(0) >> 1) + fontHeight + lineGap);

                for (int card = 1; card <= 5; ++card) {
                    cursorSprites[1].drawFrame(GameMain.graphics, 0, 0, x, cardsY + 7, 0, 0, 0);
                    x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
                }
            } else {
                drawLabel(textRenderers[0], 0, GameMain.getText(rank + 188), GameMain.screenWidth() >> 1, rankY, 17);
                cardsY = rankY + ((cursorSprites[1].getFrameHeight(0) >> 1) + fontHeight);

                for (int card = 1; card <= 5; ++card) {
                    int packed;
                    // Packed card: low 13 bits hold the rank, bits 13-14 the suit
                    if ((packed = this.getSlotValue(5 + hand * 6 + card)) < 32767) {
                        cursorSprites[1].drawFrame(GameMain.graphics, ((packed & 0x1fff) << 2) + (packed >> 13 & 3), x, cardsY + 7, 0, 0, 0);
                    } else {
                        sprites[4].drawFrame(GameMain.graphics, 3, x, cardsY + 7, 0, 0, 0);
                    }
                    x += cursorSprites[1].getFrameWidth(0) + (cursorSprites[1].getFrameWidth(0) >> 2);
                }
            }

            y = cardsY + (fontHeight + lineGap + (cursorSprites[1].getFrameHeight(0) >> 1));
        }

        this.needsRedraw2 = false;
    }

    private int countUnlockedStages() {
        int count = 0;
        int mode = this.counters4[4];

        for (int stage = 0; stage < stageTable.length; ++stage) {
            if (this.countSetBits(stage) != 0) {
                ++count;
            }
        }

        // Mode 0 always offers at least two slots, even with no active stages.
        if (mode == 0 && count < 2) {
            count = 2;
        }

        return count;
    }

    private int countSetBits(int stage) {
        int count = 0;

        for (int entry = 0; entry < stageTable[stage][1]; ++entry) {
            // Each stage entry is a pair (group, bit) naming bit group*8+bit of profileRecords word 0; for
            // example, the pair (1,3) tests bit 11. A stage counts once if any of its bits is set.
            if ((this.profileRecords[this.currentProfile][0] >> (stageTable[stage][2 + (entry << 1)] << 3) + stageTable[stage][2 + (entry << 1) + 1] & 1) == 1) {
                ++count;
            }
        }

        return count;
    }

    private void initSelection() {
        if (this.counters4[4] == 2) {
            // In mode 2 the list has tourOpponentIndex+2 items and the cursor starts on tourOpponentIndex. In
            // other modes the list has one extra item, slot 0, ahead of the active stages.
            this.menuItemCount = this.tourOpponentIndex + 2;
            this.cursorIndex = this.tourOpponentIndex;
            this.scrollStep = 0;
        } else {
            this.menuItemCount = this.countUnlockedStages() + 1;
            if (this.counters4[4] == 0) {
                this.cursorIndex = 1;
            } else if (this.cursorIndex == -15) {
                this.cursorIndex = 0;
            } else {
                this.cursorIndex = this.menuItemCount - 1;
            }

            this.updateRegionList();
        }

        // The panel is anchored at the HUD module for the cursor slot, with the same centre-x and
        // +128 offsets that drawMapRegions uses.
        this.mapCursorX = hudSprites[2].getFrameX(0, this.cursorIndex + firstRegionModule) + (GameMain.screenWidth() >> 1);
        this.mapCursorY = hudSprites[2].getFrameY(0, this.cursorIndex + firstRegionModule) + 128;
        boxHeight = 0;
    }

    private void updateRegionList() {
        if (this.cursorIndex == 0) {
            this.regionListLength = 2;
        } else {
            // Slot 0 always lists two rows. Slot n lists one row per set bit of stage n-1, and the
            // row choice restarts at 0.
            this.regionListLength = this.countSetBits(this.cursorIndex - 1);
        }

        this.rowHeight = 0;
    }

    private void drawMapRegions() {
        int centerX = GameMain.screenWidth() >> 1;
        int slot = 0;

        for (int module = 0; module < hudSprites[2].getFrameModuleCount(0); ++module) {
            int type = hudSprites[2].getFrameModule(0, module);
            int offsetX = hudSprites[2].getFrameX(0, module);
            int offsetY = hudSprites[2].getFrameY(0, module);
            // Modules of type 8 are slot placeholders, numbered in draw order. Slot 0 has its own
            // icon, slots past menuItemCount use frame 2 and the cursor slot uses frame 1.
            if (type == 8) {
                if (slot == 0) {
                    hudSprites[4].drawFrame(GameMain.graphics, 0, centerX + offsetX, offsetY + 128, 0);
                } else if (slot >= this.menuItemCount) {
                    hudSprites[3].drawFrame(GameMain.graphics, 2, centerX + offsetX, offsetY + 128, 0);
                } else if (slot == this.cursorIndex) {
                    hudSprites[3].drawFrame(GameMain.graphics, 1, centerX + offsetX, offsetY + 128, 0);
                } else {
                    hudSprites[3].drawFrame(GameMain.graphics, 0, centerX + offsetX, offsetY + 128, 0);
                }

                ++slot;
            } else {
                hudSprites[2].drawModule(GameMain.graphics, type, centerX + offsetX, offsetY + 128, 0);
            }
        }

    }

    private void drawDetailPanel() {
        int fontHeight = textRenderers[0].getFontHeight();
        int lineGap = textRenderers[0].getLineSpacing();
        int rowY = 98;
        // The box gets one row more than the entries it lists.
        int boxHeight = (this.regionListLength + 1) * (fontHeight + lineGap);
        GameMain.setColor(6144);
        GameMain.fillRect(35, 94, 169, boxHeight);
        GameMain.setColor(14344);
        GameMain.drawRect(35, 94, 169, boxHeight);
        // Until boxHeight reaches 4 only the empty box is drawn.
        if (GameEngine.boxHeight != 4) {
            return;
        }
        int rowX = (GameMain.screenWidth() - 169 >> 1) + (cursorSprites[2].getFrameHeight(1) << 2) / 3;

        for (int slot = 0; slot < this.regionListLength; ++slot) {
            int color = 0;
            if (this.rowHeight == slot) {
                color = 1;
                cursorSprites[2].drawFrame(GameMain.graphics, 1, rowX, rowY + (lineGap >> 1) + 2, 0);
            }

            String label;
            if (this.cursorIndex != 0) {
                if (stageTable[this.cursorIndex - 1][2 + (slot << 1)] == 0) {
                    label = GameMain.getText(235);
                    GameMain.getText(297 + stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1]);
                } else if (stageTable[this.cursorIndex - 1][2 + (slot << 1)] == 1) {
                    label = GameMain.getText(236);
                    GameMain.getText(303 + stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1]);
                } else {
                    label = "";
                }
            } else {
                label = GameMain.getText(slot + 84);
            }

            if (this.rowHeight == slot) {
                int headerY = 98 + hudSprites[2].getFrameHeight(0);
                drawLabel(textRenderers[3], 4, GameMain.getText(296), GameMain.screenWidth() >> 1, headerY, 17);
                int textY = headerY + (lineGap + fontHeight << 1);
                if (this.cursorIndex == 0) {
                    drawLabelEx(textRenderers[0], 0, GameMain.getText(322), 7, textY, GameMain.screenWidth() - 15, GameMain.screenHeight() - textY, 0, 20);
                } else {
                    drawLabelEx(textRenderers[0], 0, GameMain.getText(311 + this.cursorIndex - 1), 7, textY, GameMain.screenWidth() - 15, GameMain.screenHeight() - textY, 0, 20);
                    // lastTextLines[0] is taken as the number of lines the description box used, so
                    // the info line sits just below it.
                    int infoY = textY + ((lineGap + fontHeight) * this.lastTextLines[0] + 2);
                    String firstLabel = GameMain.getText(309) + ":";
                    textRenderers[0].measure(firstLabel);
                    drawLabel(textRenderers[0], 1, firstLabel, 7, infoY, 20);
                    int valueX = 7 + (Animation.charSpacing + textRenderers[0].lastWidth());
                    if (stageTable[this.cursorIndex - 1][2 + (slot << 1)] == 0) {
                        int entry = stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1];
                        String firstValue = formatAmount(levelTable[entry][5]) + "  ";
                        drawLabel(textRenderers[0], 0, firstValue, valueX, infoY, 20);
                        textRenderers[0].measure(firstValue);
                        int secondLabelX = valueX + Animation.charSpacing + textRenderers[0].lastWidth();
                        String secondLabel = GameMain.getText(310) + ":";
                        textRenderers[0].measure(secondLabel);
                        int secondLabelWidth = Animation.charSpacing + textRenderers[0].lastWidth();
                        int secondValueX = secondLabelWidth;
                        String secondValue = formatAmount(levelTable[entry][7]);
                        textRenderers[0].measure(secondValue);
                        // Wrap the second pair onto the next line if it does not fit
                        if (secondLabelX + (secondLabelWidth + Animation.charSpacing) > GameMain.screenWidth() - 7) {
                            infoY += fontHeight + lineGap;
                            secondLabelX = 7;
                            secondValueX += 7;
                        } else {
                            secondValueX += secondLabelX;
                        }

                        drawLabel(textRenderers[0], 1, secondLabel, secondLabelX, infoY, 20);
                        drawLabel(textRenderers[0], 0, secondValue, secondValueX, infoY, 20);
                    } else {
                        int entry = stageTable[this.cursorIndex - 1][2 + (slot << 1) + 1];
                        String firstValue = formatAmount(difficultyTable[entry][4]);
                        drawLabel(textRenderers[0], 0, firstValue, valueX, infoY, 20);
                    }
                }
            }

            drawLabel(textRenderers[0], color, label, rowX + (cursorSprites[2].getFrameHeight(1) >> 1), rowY + (lineGap >> 1), 20);
            rowY += fontHeight + lineGap;
        }
    }

    private void resetProfileData() {
        int index;
        for (index = 0; index < 28; ++index) {
            this.profileRecords[this.currentProfile][index] = 0;
        }

        for (index = 1; index < 3; ++index) {
            this.profileRecords[this.currentProfile][index] = 0;
        }

        // Sets bit 0 of word 0, so a stage entry (0,0) counts as active after a reset.
        this.profileRecords[this.currentProfile][0] |= 1;

        for (index = 0; index < 5; ++index) {
            // -1 in words 23 to 27 marks each flag entry as empty for getChartPoint.
            this.profileRecords[this.currentProfile][index + 23] = -1;
        }

        for (index = 0; index < 3; ++index) {
            // A zero hand level makes drawRecordHands show that hand as empty.
            this.profileRecords[this.currentProfile][5 + index * 6] = 0;
        }

    }

    private void setProfileName(String name, int slot) {
        this.profileNames[slot] = name;
        this.buildSaveData(true);
    }

    private int getSlotValue(int index) {
        // currentProfile of -1 means no slot is selected; reads then give -1 and writes are dropped.
        // Indices outside 0 to 27 read as 0.
        if (this.currentProfile == -1) {
            return -1;
        } else {
            return index >= 0 && index < 28 ? this.profileRecords[this.currentProfile][index] : 0;
        }
    }

    private void setSlotValue(int index, int value) {
        if (this.currentProfile == -1) {
            return;
        }

        if (index >= 0 && index < 28) {
            this.profileRecords[this.currentProfile][index] = value;
        }

    }

    private int getChartPoint(int index, boolean lowHalf) {
        // Modes 0 and 2 keep no flag words here and always report 0.
        if (this.counters4[4] != 0 && this.counters4[4] != 2) {
            // Words 23 to 27 hold -1 for an empty entry, which resetProfileData writes; that value is
            // returned as is for either half.
            if (this.profileRecords[this.currentProfile][index + 23] == -1) {
                return -1;
            } else {
                int bits;
                // Low half is the value masked to 16 bits; high half uses a signed shift, so it
                // keeps the sign. For example, 0x00030005 gives 5 low and 3 high.
                return index >= 0 && index < 5 ? (lowHalf ? (bits = this.profileRecords[this.currentProfile][index + 23] & '\uffff') : (bits = this.profileRecords[this.currentProfile][index + 23] >> 16)) : (bits = -1);
            }
        } else {
            return 0;
        }
    }

    private void drawPrompt() {
        int color;
        // The prompt blinks between colours 1 and 0 every 500.
        if (advanceBlink(500)) {
            color = 1;
        } else {
            color = 0;
        }
        drawLabelEx(textRenderers[0], color, GameMain.getText(344), GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 1, GameMain.screenWidth() - 16, GameMain.screenHeight(), 0, 3);
    }

    // Draws the results chart: two curves over up to five entries with a 0..10 scale.
    private void drawResults() {
        int top = GameMain.screenHeight() / 3;
        // When nothing has changed, only the prompt is repainted and the chart is left as it was.
        if (!this.needsRedraw2) {
            if (this.profileRecords[this.currentProfile][2] <= 1) {
                this.drawPrompt();
            }
            return;
        }
        // There are six columns: data points sit at columns 1 to 5 and grid lines at 2 to 5. The
        // chart spans half the screen height in ten rows.
        int colWidth = GameMain.screenWidth() / 6;
        int chartHeight = GameMain.screenHeight() >> 1;
        int rowHeight = chartHeight / 10;
        this.drawMenuBackground();
        GameMain.setColor(0);
        GameMain.fillRect(0, 0, GameMain.screenWidth(), 150);
        this.drawSoftKeyLabels();
        if (this.profileRecords[this.currentProfile][2] <= 1) {
            this.drawPrompt();
            this.needsRedraw2 = false;
            return;
        }
        this.showTitle();
        String string = GameMain.getText(342);
        drawLabel(textRenderers[0], 4, string, 120, 58, 3);
        String string2 = GameMain.getText(341);
        drawLabel(textRenderers[0], 9, string2, 120, 73, 3);
        GameMain.setColor(3355443);
        for (int col = 1; col < 5; ++col) {
            GameMain.drawLine(colWidth + col * colWidth, top + chartHeight + 8, colWidth + col * colWidth, top + 8);
        }
        int prevX = -1;
        int prevY = -1;
        GameMain.setColor(65280);
        // getChartPoint returns -1 after the last entry, so a curve has at most five points and may
        // be cut short.
        for (int col = 0; col < 5 && this.getChartPoint(col, true) != -1; ++col) {
            int x = colWidth + col * colWidth;
            // A value of 100 plots at the top of the scale, chartHeight pixels above the baseline.
            int y = top + chartHeight - chartHeight * this.getChartPoint(col, true) / 100;
            if (prevX != -1 && prevY != -1 && x != -1 && y != -1) {
                GameMain.drawLine(prevX, prevY + 8, x, y + 8);
            }
            prevX = x;
            prevY = y;
        }
        int prevX2 = -1;
        int prevY2 = -1;
        GameMain.setColor(16711680);
        for (int col = 0; col < 5 && this.getChartPoint(col, false) != -1; ++col) {
            int x = colWidth + col * colWidth;
            // The extra -1 lifts the second curve one pixel, so where both curves share a value it
            // stays visible beside the first.
            int y = top + chartHeight - chartHeight * this.getChartPoint(col, false) / 100 - 1;
            if (prevX2 != -1 && prevY2 != -1 && x != -1 && y != -1) {
                GameMain.drawLine(prevX2, prevY2 + 8, x, y + 8);
            }
            prevX2 = x;
            prevY2 = y;
        }
        GameMain.setColor(0xFFFFFF);
        // Row 0 is the top of the scale and is labelled 10; row 10 is the baseline and is labelled
        // 0.
        for (int row = 0; row <= 10; ++row) {
            GameMain.drawLine(colWidth, top + row * rowHeight + 8, colWidth - (colWidth >> 3), top + row * rowHeight + 8);
            drawLabel(textRenderers[0], 0, new StringBuffer().append("").append(10 - row).toString(), colWidth - (colWidth >> 2), top + row * rowHeight + 8, 10);
        }
        drawLabel(textRenderers[0], 0, GameMain.getText(263), GameMain.screenWidth() - colWidth, top + chartHeight + rowHeight + 8, 3);
        GameMain.drawLine(colWidth, top + chartHeight + 8, GameMain.screenWidth() - colWidth, top + chartHeight + 8);
        GameMain.drawLine(colWidth, top + chartHeight + 8, colWidth, top + 8);
        String string4 = GameMain.getText(337);
        drawLabel(textRenderers[0], 4, string4, 20, 98, 3);
        String separator = " / ";
        drawLabel(textRenderers[0], 0, separator, 30, 98, 3);
        String string5 = GameMain.getText(340);
        drawLabel(textRenderers[0], 9, string5, 40, 98, 3);
        String string6 = GameMain.getText(339);
        drawLabel(textRenderers[0], 4, string6, 20, 288, 3);
        drawLabel(textRenderers[0], 0, separator, 30, 288, 3);
        String string7 = GameMain.getText(338);
        drawLabel(textRenderers[0], 9, string7, 40, 288, 3);
        // Clearing the flag means the chart is drawn once for each time it is marked dirty.
        this.needsRedraw2 = false;
    }

    private void beginTurn() {
        counter = 0;
        this.counter0 = 0;
        this.menuLoadSource = 3;
        // The turn counter starts at 3, or at 4 for menu 47.
        if (this.currentMenuId == 47) {
            this.menuLoadSource = 4;
        }
        if (session != null && session.status == 1) {
            this.writeSaveData(true);
            // A career tournament (the game Career offers to continue) left mid-hand, in states 3
            // to 10, 21 or 22, keeps its session for its own resume in careerTableSuspended; states 3 to
            // 10 are remembered in resumeTableState.
            if (session.gameMode == 1 && session.playMode == 0 && (this.state >= 3 && this.state <= 10 || this.state == 22 || this.state == 21)) {
                careerTableSuspended = true;
                if (!(this.state == 22 || this.state == 21)) {
                    resumeTableState = this.state;
                }
            }
        }
        this.loadingStepIndex = 0;
        this.needsRedraw2 = true;
        // actionLocked is cleared only while input is not locked.
        if (!careerTableSuspended && actionLocked) {
            actionLocked = false;
        }
        if (advisorOpen) {
            advisorOpen = false;
        }
        this.enterGameState(8);
    }

    // Moves the menu selection up or down, skipping entries that cannot be selected.
    private void navigateMenu() {
        int state;
        int found = 0;
        int item = 0;
        // The recursive calls below keep moving until they land on an entry they do not skip, so
        // give up early unless at least one entry has state 0 or 2.
        while (found == 0 && item < this.menuItemCount) {
            state = menuTable[this.menuStack[this.menuDepth]][item + 6];
            if (((state = menuTable[state][3]) == 0 || state == 2)) {
                found = 1;
            }
            ++item;
        }
        if (found == 0) {
            return;
        }
        // Modes 1 and 8 move up and wrap to the last item; modes 2 and 14 move down and wrap to
        // the first.
        if (menuKey == 1 || menuKey == 8) {
            if (this.focusIndex > 0) {
                --this.focusIndex;
                if (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][1] == -2 && menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][0] == 5) {
                    --this.focusIndex;
                }
                // Moving up past a state-3 entry may go below zero, so wrap to the last item.
                if (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 3) {
                    --this.focusIndex;
                    if (this.focusIndex < 0) {
                        this.focusIndex = this.menuItemCount - 1;
                    }
                }
            } else {
                this.focusIndex = this.menuItemCount - 1;
            }
            this.needsRedraw2 = true;
            // Menus 36 and 38 do not skip entries, so the cursor may rest on any item.
            if (this.currentMenuId == 36 || this.currentMenuId == 38) {
                return;
            }
            // Entries with column 1 equal to -1, column 0 equal to 5, or state 1, 4, 5, 6, 10, 13
            // or 14 cannot hold the cursor, so take another step in the same direction.
            if (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][1] == -1 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 4 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 10 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 5 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 6 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 13 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 1 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 14 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][0] == 5) {
                this.navigateMenu();
            }
        }
        if (menuKey == 2 || menuKey == 14) {
            if (this.focusIndex < this.menuItemCount - 1) {
                ++this.focusIndex;
                if (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][1] == -2 && menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][0] == 5) {
                    ++this.focusIndex;
                }
                if (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 3) {
                    ++this.focusIndex;
                }
            } else {
                this.focusIndex = 0;
            }
            this.needsRedraw2 = true;
            if (this.currentMenuId == 36 || this.currentMenuId == 38) {
                return;
            }
            if (menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][1] == -1 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 4 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 10 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 5 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 6 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 13 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 1 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 14 || menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][0] == 5) {
                this.navigateMenu();
            }
        }
        if (this.needsRedraw2) {
            if (this.currentMenuId == 36) return;
            // A state-9 entry sets the selection to 1 once textBuffer holds more than two
            // characters, and to -1 otherwise.
            if (this.focusIndex < this.menuItemCount && menuTable[menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex]][3] == 9) {
                if (this.textBuffer.length() > 2) {
                    setSoftKeyLabels(1, menuTable[this.menuStack[this.menuDepth]][5]);
                    return;
                }
                setSoftKeyLabels(-1, menuTable[this.menuStack[this.menuDepth]][5]);
                return;
            }
            if (!messageOnScreen) {
                // Other entries take the selection from columns 4 and 5 of the current menu row,
                // but not in debug mode.
                setSoftKeyLabels(menuTable[this.menuStack[this.menuDepth]][4], menuTable[this.menuStack[this.menuDepth]][5]);
                return;
            }
        }
    }

    private String describeEntry(int entryIndex) {
        String string;
        switch (menuTable[entryIndex][0]) {
            
            case 14:
            case 15:
            case 16: {
                // Codes 14 to 16 map to name slots 0 to 2. A null or empty name shows the default
                // string.
                int slot = menuTable[entryIndex][0] - 14;
                String name = this.profileNames[slot];
                if (name != null && name.length() != 0) {
                    return name;
                }
                return GameMain.getText(81);
            }
            case 20:
            case 21: 
            case 22: {
                // Codes 20 to 22 read the same slots 0 to 2 but use a different default string.
                int slot = menuTable[entryIndex][0] - 20;
                String name = this.profileNames[slot];
                if (name != null) {
                    if (name.length() != 0) return name;
                }
                return GameMain.getText(83);
            }
            
           
            case 17: {
                string = GameMain.getText(104);
                // Resetting state to 0 makes entry 148 selectable in navigateMenu once its text has
                // been built.
                menuTable[148][3] = 0;
                return string;
            }
            case 30: {
                return formatAmount(this.getSlotValue(1));
            }
            case 31: {
                return formatAmount(this.getSlotValue(3));
            }
            case 32: {
                return formatAmount(this.getSlotValue(4));
            }
            case 62: {
                if (this.currentMenuId == 59) return GameMain.getText(86);
                string = GameMain.getText(401);
                // The subtraction is done before the shift. For example, currentMenuId 55 gives (55 -
                // 51) >> 1 = 2.
                if (this.isStageCompleted(this.currentMenuId - 51 >> 1, pageIndex)) {
                    // State 0 lets navigateMenu stop on entry 105; state 14 makes it skip that
                    // entry.
                    menuTable[105][3] = 0;
                    return string;
                }
                menuTable[105][3] = 14;
                return string;
            }
            case 63: {
                return GameMain.getText(400);
            }
            case 60: {
                int baseId;
                if (this.currentMenuId == 59) {
                    baseId = 390;
                } else {
                    // Each card pair owns three strings chosen by pageIndex. For example,
                    // currentMenuId 53 with pageIndex 2 gives 380 + 1 * 3 + 2 = 385.
                    baseId = 380 + (this.currentMenuId - 51 >> 1) * 3;
                }
                return GameMain.getText(baseId + pageIndex);
            }
            case 61: {
                int baseId;
                if (this.currentMenuId == 59) {
                    baseId = 364;
                } else {
                    baseId = 354 + (this.currentMenuId - 51 >> 1) * 3;
                }
                return GameMain.getText(baseId + pageIndex);
            }
            case 48: {
                int textId;
                switch (this.currentMenuId) {
                    // Even currentMenuId values 50 to 58 pick strings 349 to 353. Any other value uses
                    // 348.
                    case 50: {
                        textId = 349;
                        break;
                    }
                    case 52: {
                        textId = 350;
                        break;
                    }
                    case 54: {
                        textId = 351;
                        break;
                    }
                    case 56: {
                        textId = 352;
                        break;
                    }
                    case 58: {
                        textId = 353;
                        break;
                    }
                    default: {
                        textId = 348;
                        break;
                    }
                }
                return GameMain.getText(textId);
            }
            case 29: {
                return "(LEVEL INFO)";
            }
            case 41: {
                if (this.counters4[5] != 0) return GameMain.getText(309);
                return new StringBuffer().append(GameMain.getText(288)).append(this.buyInAmount).toString();
            }
            case 19: {
                // There is no null check here, so profileNames[cursor] must be non-null. An empty
                // name is shown as the default label numbered from 1.
                String name = this.profileNames[cursor];
                if (name.length() == 0) {
                    name = new StringBuffer().append(GameMain.getText(83)).append(" ").append(cursor + 1).toString();
                }
                return name;
            }
            case 43: {
                return new StringBuffer().append("(").append(formatAmount(difficultyTable[this.counters4[6]][4])).append(" - ").append(formatAmount(difficultyTable[this.counters4[6]][5])).append(")").toString();
            }
            case 44: {
                if (GameMain.gameState == 16) return new StringBuffer().append(GameMain.getText(291)).append(" ").append(formatAmount(this.profileRecords[this.currentProfile][1])).toString();
                return new StringBuffer().append(GameMain.getText(291)).append(" ").append(formatAmount(this.profileRecords[this.currentProfile][1])).toString();
            }
            case 6: {
                if (this.counters4[5] == 1) return GameMain.getText(232);
                return GameMain.getText(233);
            }
            case 98: {
                string = GameMain.getText(489);
                if (worldIndex == 3 || stageIndex == 2) return GameMain.getText(489);
                // For example, worldIndex 1 and stageIndex 1 give string 490 + 5 = 495. worldIndex
                // 3 or stageIndex 2 fall back to 489.
                return GameMain.getText(490 + (worldIndex * 3 + stageIndex + 1));
            }
            case 101: {
                // For any entry other than 148, this falls through to the generic placeholder.
                if (entryIndex != 148) break;
                string = GameMain.getText(104);
                menuTable[148][3] = 0;
                return string;
            }
        }
        // Unhandled codes return this placeholder.
        return "(DYNAMIC ENTRY)";
    }
/**
 * Menu and turn handling on top of GameMain. Many fields are static, so every instance shares
 * them, including session and the quiz progress in answered.
 */

   /**
    * Handles one turn of menu input. menuKey values 18, 5 and 11 confirm the focused item; 19 steps
    * back. Negative menuKey does nothing beyond the cursor, slot and shift updates above it.
    */
   private void processTurn() {
      if (this.blinkCursorShown) {
         this.drawBlinkCursor();
      }

      if (this.currentMenuId == 49) {
         this.drawWorldProgressMarks();
      }

      // On currentMenuId 3, keys 1 or 8 give a shift of 8, keys 2 or 14 give -8, and anything else
      // resets it to -1.
      if (this.currentMenuId == 3) {
         if (GameMain.keyStates[1] > 0 || GameMain.keyStates[8] > 0) {
            this.shift = 8;
         } else if (GameMain.keyStates[2] > 0 || GameMain.keyStates[14] > 0) {
            this.shift = -8;
         } else {
            this.shift = -1;
         }
      }

      if (menuKey >= 0) {
         int selectedAction;
         // Confirming only acts while menuDepth is below 10, because menuStack is indexed by
         // menuDepth.
         if ((menuKey == 18 || menuKey == 5 || menuKey == 11) && this.menuDepth < 10) {
            // The sound is queued only if channel 0 is not already started and finishedFlag is
            // set. Clearing the flag stops it being queued again on the next turn.
            if (GameMain.gameState == 9 && this.currentMenuId == 46 && !SoundPlayer.isStarted(0) && this.finishedFlag) {
               SoundPlayer.enqueue(0, 0, 1, soundOptionOn ? 100 : 0, 0);
               this.finishedFlag = false;
            }

            // These cards return here after resetting the stack to depth 2 and opening menu 26, so
            // they never reach the card checks further down.
            if (this.currentMenuId == 46 || this.currentMenuId == 40) {
               this.menuDepth = 2;
               this.mPushMenu(26);
               this.mOpenMenu(0);
               this.needsRedraw2 = true;
               return;
            }

            // Nothing happens when menuItemCount is 0 or the focus lies past the last item.
            if (this.menuItemCount != 0 && this.menuItemCount > this.focusIndex) {
               // Focus 1 on card 0 or card 23 shows messageText as the status line instead of
               // running an action.
               if ((this.currentMenuId != 0 || this.focusIndex != 1) && (this.currentMenuId != 23 || this.focusIndex != 1)) {
                  switch(this.currentMenuId) {
                  case 48:
                  case 50:
                  case 52:
                  case 54:
                  case 56:
                  case 58:
                     // Quiz cards are even numbers from 48 to 58, so quizSlot is 0, 2, ..., 10. It
                     // maps to menu 91 + quizSlot and to answered[quizSlot / 2]. For example, card
                     // 52 gives slot 4, menu 95 and answered[2].
                     int quizSlot = this.currentMenuId - 48;
                     this.menuDepth--;
                     this.mPushMenu(quizSlot + 91);
                     this.needsRedraw2 = true;
                     answered[quizSlot >> 1] = false;
                     this.writeAnsweredQuizFlags();
                     pageIndex = 0;
                     return;
                  default:
                     if (this.currentMenuId == 9) {
                        // Columns 6 and up of a menu's menuTable row hold the action id of each
                        // item, so focusIndex selects a column.
                        selectedAction = menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex];
                        if (menuTable[selectedAction][0] == 10) {
                           this.initAvatarEditor();
                           this.applyAvatarLook();
                        }
                     }

                     if (this.currentMenuId == 4) {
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
                              this.enterGameState(12);
                              return;
                           }

                           // Each difficulty has a pair of columns starting at column 2.
                           // Difficulty 1, for example, reads columns 4 and 5.
                           this.counters4[5] = stageTable[this.counters4[0]][2 + (this.rowHeight << 1)];
                           this.counters4[6] = stageTable[this.counters4[0]][2 + (this.rowHeight << 1) + 1];
                           if (this.counters4[5] == 0) {
                              // The price in levelTable column 5 is compared with
                              // profileRecords[currentProfile][1]. If the price is higher, item 0 still proceeds,
                              // without the deduction further down. Any other item shows text 293
                              // and stays put.
                              if (levelTable[this.counters4[6]][5] > this.profileRecords[this.currentProfile][1]) {
                                 if (this.counters4[6] == 0) {
                                    this.buyInAmount = levelTable[this.counters4[6]][5];
                                    this.checkSaveMatch();
                                    this.enterGameState(12);
                                    return;
                                 }

                                 // The current selection is remembered here so the back path can
                                 // restore it when dirty2 is set and the stack is empty.
                                 this.savedSoftKeyLeft = softKeyLeftLabel;
                                 this.savedSoftKeyRight = softKeyRightLabel;
                                 setSoftKeyLabels(1, -1);
                                 this.showMessage(GameMain.getText(293), false);
                                 this.needsRedraw2 = true;
                                 return;
                              }

                              // The price is taken from slot 1 only when no script is attached.
                              this.buyInAmount = levelTable[this.counters4[6]][5];
                              this.checkSaveMatch();
                              if (!this.hasScript) {
                                 this.setSlotValue(1, this.getSlotValue(1) - this.buyInAmount);
                              }

                              this.enterGameState(12);
                              return;
                           }

                           // The same affordability check as above, but against difficultyTable
                           // column 4. If it passes, action 72 runs and buyInAmount carries the
                           // price forward.
                           if (difficultyTable[this.counters4[6]][4] > this.profileRecords[this.currentProfile][1]) {
                              this.savedSoftKeyLeft = softKeyLeftLabel;
                              this.savedSoftKeyRight = softKeyRightLabel;
                              setSoftKeyLabels(1, -1);
                              this.showMessage(GameMain.getText(293), false);
                              this.needsRedraw2 = true;
                              return;
                           }

                           selectedAction = 72;
                           this.buyInAmount = difficultyTable[this.counters4[6]][4];
                        }
                     } else {
                        if (this.currentMenuId == 45) {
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

                           this.tourOpponentIndex = 0;
                           if (this.hasSaveData()) {
                              setDialogTextIds(323, 220, 221);
                              this.mPushMenu(34);
                              this.needsRedraw2 = true;
                              return;
                           }

                           this.enterGameState(12);
                           return;
                        }

                        if (this.currentMenuId == 41) {
                           // On screen 16 the purchase is applied before session.setActor and
                           // commit, so the committed actor already carries the new cost and
                           // status 1.
                           if (GameMain.gameState == 16) {
                              GameMain.loadTextPack(dialogText, 3);
                              this.dirty2 = false;
                              this.needsRedraw2 = true;
                              this.buyInsPaid += this.buyInAmount;
                              this.actor.setChips(this.buyInAmount);
                              this.actor.resetStanding();
                              this.actor.setState((byte)1);
                              this.setSlotValue(1, this.getSlotValue(1) - this.buyInAmount);
                              this.totalWinnings -= this.buyInAmount;
                              session.setActor(this.actor, 0);
                              session.commit();
                              this.subState = -1;
                              setSoftKeyLabels(4, -1);
                              this.setState((byte)1);
                              return;
                           }

                           this.checkSaveMatch();
                           this.enterGameState(12);
                           return;
                        }

                        if (this.currentMenuId == 40) {
                           selectedAction = 69;
                        } else if (this.currentMenuId == 10) {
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
                           this.saveBuffer[713] = this.avatarCharacter;
                           this.saveBuffer[712] = this.avatarColor;
                           this.saveBuffer[711] = this.avatarOutfit;
                           // The stack drops one level, or two when no deferred action is pending,
                           // in which case action 149 runs.
                           --this.menuDepth;
                           if (this.savedState != -1) {
                              selectedAction = this.savedState;
                              this.savedState = -1;
                           } else {
                              --this.menuDepth;
                              selectedAction = 149;
                           }
                        } else {
                           selectedAction = menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex];
                        }
                     }

                     // Column 3 of an action row is its type. Types 0, 8 and 11 branch on column
                     // 0. Unless a case returns early, they end by pushing the action as a menu.
                     switch(menuTable[selectedAction][3]) {
                     case 0:
                     case 8:
                     case 11:
                        switch(menuTable[selectedAction][0]) {
                        case -1:
                           setDialogTextIds(menuTable[selectedAction][1], 220, 221);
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
                           if (this.profileNames[0].length() == 0) {
                              this.savedState = selectedAction;
                              selectedAction = 64;
                              this.textBuffer = new StringBuffer();
                           } else if (!this.hasRestoreData()) {
                              this.savedState = selectedAction;
                              selectedAction = 57;
                              this.initAvatarEditor();
                           }

                           // This runs only if the action was not redirected above. The saved
                           // game is offered (dialog 323 over this menu), and its counters read,
                           // only if it is a career tournament: bytes 135 and 136 (counters 4 and
                           // 5) hold 1 and 0. Any other saved game leaves the career's counters.
                           if (menuTable[selectedAction][0] == 4) {
                              this.counters4[4] = 1;
                              if (this.hasSaveData()) {
                                 if (this.saveBuffer[135] == 1 && this.saveBuffer[136] == 0) {
                                    this.readSavedTableSetup();
                                    setDialogTextIds(323, 220, 221);
                                    selectedAction = 34;
                                 }
                              }
                           }
                           break;
                        case 5:
                           return;
                        case 12:
                           this.textBuffer = new StringBuffer(this.profileNames[0]);
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        case 17:
                           stateAfterTransition = 49;
                           loopCount = 1;
                           if (GameMain.gameState == 9) {
                              pauseReturnState = 8;
                           } else {
                              tableLeftForMenu = true;
                              if (advisorOpen) {
                                 advisorOpen = false;
                              } else if (this.state != 21) {
                                 resumeTableState = this.state;
                              }
                           }

                           this.enterGameState(25);
                           currentPageIndex = -1;
                           break;
                        case 18:
                           setDialogTextIds(218, 220, 221);
                           break;
                        case 19:
                           setDialogTextIds(111, 220, 221);
                           break;
                        case 25:
                           setDialogTextIds(4, 5, 6);
                           break;
                        case 47:
                           setDialogTextIds(0, 5, 6);
                           break;
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                        case 58:
                           if (this.profileNames[0].length() == 0) {
                              this.savedState = selectedAction;
                              selectedAction = 64;
                              this.textBuffer = new StringBuffer();
                           } else if (!this.hasRestoreData()) {
                              this.savedState = selectedAction;
                              selectedAction = 57;
                              this.initAvatarEditor();
                           } else {
                              int quizIndex = menuTable[selectedAction][0] - 48;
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
                           if (menuTable[selectedAction][0] == 62) {
                              // Subtraction binds before the shift, so card 55 gives world (55 -
                              // 51) >> 1 = 2. Card 59 uses the last entry of worldMenuItems instead.
                              frameIntervalMs = 4000L;
                              if (this.currentMenuId == 59) {
                                 worldIndex = worldMenuItems.length - 1;
                                 stageIndex = pageIndex;
                                 stateAfterTransition = 42;
                              } else {
                                 worldIndex = this.currentMenuId - 51 >> 1;
                                 stageIndex = pageIndex;
                                 stateAfterTransition = 33;
                              }
                           } else {
                              worldIndex = categoryOf(menuTable[selectedAction][0]);
                              stageIndex = subcategoryOf(menuTable[selectedAction][0]);
                              stateAfterTransition = 33;
                           }

                           loopCount = 1;
                           this.blinkCursorShown = false;
                           this.enterGameState(25);
                           currentPageIndex = -1;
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
                           if (menuTable[selectedAction][0] == 63) {
                              worldIndex = this.currentMenuId - 51 >> 1;
                              stageIndex = pageIndex;
                           } else {
                              worldIndex = categoryOf(menuTable[selectedAction][0]);
                              stageIndex = subcategoryOf(menuTable[selectedAction][0]);
                           }

                           stateAfterTransition = 35;
                           loopCount = 1;
                           this.blinkCursorShown = false;
                           this.enterGameState(25);
                           currentPageIndex = -1;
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
                           worldIndex = worldMenuItems.length - 1;
                           short optionId = menuTable[selectedAction][0];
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
                           stateAfterTransition = 42;
                           loopCount = 1;
                           this.enterGameState(25);
                           currentPageIndex = -1;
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
                           this.enterGameState(pauseReturnState);
                           pauseReturnState = -1;
                           break;
                        case 94:
                           setDialogTextIds(539, 540, 541);
                           break;
                        case 95:
                           setDialogTextIds(538, 540, 541);
                           break;
                        case 96:
                           setDialogTextIds(25, 540, 541);
                           break;
                        case 98:
                           // worldStageCounts holds the stage count per world. After the last stage,
                           // phase 8 runs; otherwise the next stage starts in phase 25.
                           if (stageIndex + 1 >= worldStageCounts[worldIndex]) {
                              System.out.println("CLASSROOM = 94");
                              transitioning = false;
                              flags &= -8193;
                              this.menuLoadSource = 5;
                              classroomFlag = false;
                              this.needsRedraw2 = true;
                              this.enterGameState(8);
                           } else {
                              System.out.println("NEXT QUIZ");
                              transitioning = false;
                              ++stageIndex;
                              stateAfterTransition = 33;
                              lessonLoadPending = true;
                              blinkTicks = 0;
                              currentPageIndex = 0;
                              this.enterGameState(25);
                           }
                           break;
                        case 99:
                           stateAfterTransition = 35;
                           this.enterGameState(25);
                        }

                        this.mPushMenu(selectedAction);
                        this.needsRedraw2 = true;
                        return;
                     case 7:
                        if (menuTable[selectedAction][0] == 17) {
                           // Adding 22 keeps the value non-negative, so this steps forward by one
                           // and wraps 21 to 0.
                           cursor = (cursor + 22 + 1) % 22;
                        }

                        this.needsRedraw2 = true;
                        return;
                     default:
                        if (menuTable[selectedAction][3] == 2 && (menuTable[selectedAction][1] == 82 || menuTable[selectedAction][1] == 252)) {
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        }

                        if (menuTable[selectedAction][0] == 6) {
                           this.counters4[4] = 0;
                           this.needsRedraw2 = true;
                           this.mPushMenu(26);
                           return;
                        }

                        if (menuTable[selectedAction][0] == 38) {
                           this.counters4[0] = this.cursorIndex - 1;
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        }

                        if (menuTable[selectedAction][0] == 5) {
                           return;
                        }

                        if (menuTable[selectedAction][0] == 41) {
                           this.mPushMenu(selectedAction);
                           this.needsRedraw2 = true;
                           return;
                        }

                        // Names need at least 3 characters. Shorter input only triggers a redraw.
                        if (menuTable[selectedAction][3] == 9 && this.textBuffer.length() > 2) {
                           if (menuTable[selectedAction][0] == 12) {
                              if (this.profileNames[0].length() == 0) {
                                 // currentProfile and inputMode are read before setProfileName and written
                                 // back afterwards, so resetProfileData and the profileRecords write use this slot.
                                 int slot = this.currentProfile;
                                 byte mode = this.inputMode;
                                 this.setProfileName(this.textBuffer.toString(), slot);
                                 this.currentProfile = slot;
                                 this.resetProfileData();
                                 // The low 24 bits are kept and bit 0 of the mode goes into bit
                                 // 24. For example, 0x00ABCDEF with mode 1 becomes 0x01ABCDEF.
                                 this.profileRecords[this.currentProfile][0] = this.profileRecords[this.currentProfile][0] & 16777215 | (mode & 1) << 24;
                                 this.buildSaveData(true);
                              } else {
                                 this.setProfileName(this.textBuffer.toString(), 0);
                              }

                              // This resumes the action deferred for name entry, unless restore
                              // data is still missing, in which case it goes to action 57.
                              if (this.savedState != -1) {
                                 if (!this.hasRestoreData()) {
                                    this.mSetSubMenuText(57);
                                    this.initAvatarEditor();
                                 } else {
                                    this.mSetSubMenuText(this.savedState);
                                    this.savedState = -1;
                                    this.counters4[4] = 1;
                                    if (this.hasSaveData()) {
                                       if (this.saveBuffer[135] == 1 && this.saveBuffer[136] == 0) {
                                          this.readSavedTableSetup();
                                          setDialogTextIds(323, 220, 221);
                                          --this.menuDepth;
                                          this.mPushMenu(34);
                                       }
                                    }
                                 }
                              } else {
                                 // With nothing deferred, this returns to the previous menu on the
                                 // stack.
                                 --this.menuDepth;
                                 this.mSetSubMenuText(this.menuStack[this.menuDepth]);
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
            if (menuKey == 19) {
               this.blinkCursorShown = false;
               if (GameMain.gameState == 9 && (this.currentMenuId == 6 || this.currentMenuId == 45 || this.currentMenuId == 4) && !SoundPlayer.isStarted(0) && this.finishedFlag) {
                  SoundPlayer.enqueue(0, 0, 1, soundOptionOn ? 100 : 0, 0);
                  this.finishedFlag = false;
               }

               if (this.currentMenuId == 10) {
                  this.restoreSelection();
                  this.savedState = -1;
               }

               if (this.currentMenuId == 12) {
                  this.savedState = -1;
                  this.textBuffer = null;
               }

               if (this.currentMenuId == 92) {
                  transitioning = false;
                  redrawFlags = -1;
                  redrawFlags |= 768;
                  redrawFlags |= 256;
                  redrawFlags |= 512;
                  redrawFlags &= -8193;
                  redrawFlags |= 2;
                  this.enterGameState(pauseReturnState);
                  pauseReturnState = -1;
                  return;
               }

               if (this.currentMenuId == 41 && GameMain.gameState == 16) {
                  return;
               }

               // A menu can be left only above the root, and only if its column 5 is not -1. Menus
               // with ids 2, 24 and 3 in column 0 have side effects on the way out.
               if (this.menuDepth > 0 && menuTable[this.menuStack[this.menuDepth]][5] != -1) {
                  if (menuTable[this.menuStack[this.menuDepth]][0] == 2) {
                     GameMain.loadTextPack(dialogText, 2);
                  }

                  if (menuTable[this.menuStack[this.menuDepth]][0] == 24) {
                     GameMain.loadTextPack(dialogText, 3);
                  }

                  if (menuTable[this.menuStack[this.menuDepth]][0] == 3) {
                     SoundPlayer.setDelay(-1);
                  }

                  --this.menuDepth;
                  this.mSetSubMenuText(this.menuStack[this.menuDepth]);
                  this.needsRedraw2 = true;
               } else if (this.dirty2 && this.menuDepth == 0) {
                  setSoftKeyLabels(this.savedSoftKeyLeft, this.savedSoftKeyRight);
                  this.dirty2 = false;
                  this.needsRedraw2 = true;
               }

               cursor = 0;
            }

         }
      }
   }

   /**
    * menuKey 3 or 10 steps back and menuKey 4 or 12 steps forward, wrapping within 0..count-1. With
    * count 5, 0 steps back to 4 and 4 steps forward to 0. count must be positive and the entry
    * already within range.
    */
   private void moveCursor(int index, int count) {
      if (menuKey != 3 && menuKey != 10) {
         if (menuKey == 4 || menuKey == 12) {
            this.counters4[index] = (this.counters4[index] + count + 1) % count;
            this.needsRedraw2 = true;
         }
      } else {
         this.counters4[index] = (this.counters4[index] + count - 1) % count;
         this.needsRedraw2 = true;
      }

   }
    // Runs the action of the focused entry in the current menu.
    private void dispatchAction() {
        // Guard clause: Check if the indices are valid before proceeding
        if (menuItemCount == 0 || focusIndex >= menuItemCount) {
            return;
        }
        final short entryRow = menuTable[menuStack[menuDepth]][6 + focusIndex];
        // These currentMenuId values are paged screens: 59 has 8 pages, 53 has 2, the others 3. Paging
        // forward stops at the last page and back stops at page 0; neither wraps.
        if (currentMenuId == 51 || currentMenuId == 53 || currentMenuId == 55 || currentMenuId == 57 || currentMenuId == 59) {
            int pageCount;
            if (currentMenuId == 59) {
                pageCount = 8;
            } else {
                pageCount = 3;
                if (currentMenuId == 53) {
                    pageCount--;
                }
            }
            if (menuKey != 3 && menuKey != 10) {
                if ((menuKey == 4 || menuKey == 12) && pageIndex != pageCount - 1) {
                    // Each page change puts focus back on entry 4.
                    focusIndex = 4;
                    pageIndex = (pageIndex + 1) % pageCount;
                    SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    needsRedraw2 = true;
                }
            } else if (pageIndex != 0) {
                // Adding pageCount - 1 before the modulo steps back one page without a negative
                // remainder; with 3 pages, page 2 becomes (2 + 2) % 3 = 1. Page 0 never wraps
                // because of the check above.
                pageIndex = (pageIndex + (pageCount - 1)) % pageCount;
                focusIndex = 4;
                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                needsRedraw2 = true;
            }
        } else if ((menuTable[entryRow][3] == 2 || menuTable[entryRow][3] == 8) && (menuKey >= 0 || menuTable[entryRow][1] == -2)) {
            switch (menuTable[entryRow][1]) {
                case 230: {
                    if (menuKey == 3 || menuKey == 10) {
                        // Any value other than 9 becomes 9, so tableSeatCount only alternates between
                        // 6 and 9 after the first press.
                        tableSeatCount = (byte) (tableSeatCount == 9 ? 6 : 9);
                        needsRedraw2 = true;
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    } else if (menuKey == 4 || menuKey == 12) {
                        tableSeatCount = (byte) (tableSeatCount == 9 ? 6 : 9);
                        needsRedraw2 = true;
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);

                    }
                    break;
                }

                case -2: {
                    switch (menuTable[entryRow][0]) {
                        case 6:
                            if (menuKey >= 0) {
                                if (counters4[5] != 1) {
                                    moveCursor(3, 2);
                                } else {
                                    moveCursor(7, 3);
                                }
                            }
                            break;
                        case 41: {
                            // adjusts buyInAmount within the limits, faster the longer a key is held
                            int minValue = difficultyTable[counters4[6]][4];
                            int maxValue = difficultyTable[counters4[6]][5];
                            if ((GameMain.isKeyHeld(3) || GameMain.isKeyHeld(10) || GameMain.isKeyHeld(4) || GameMain.isKeyHeld(12))
                                    && valueKeyHeldFrames >= 0) {
                                valueKeyHeldFrames++;
                            }
                            int step;
                            // The step doubles at 10, 20, 40 and 80 held checks; with a base step
                            // of 5 and 25 checks the value moves by 20.
                            if (valueKeyHeldFrames < 10) {
                                step = difficultyTable[counters4[6]][7];
                            } else if (valueKeyHeldFrames < 20) {
                                step = difficultyTable[counters4[6]][7] << 1;
                            } else if (valueKeyHeldFrames < 40) {
                                step = difficultyTable[counters4[6]][7] << 2;
                            } else if (valueKeyHeldFrames < 80) {
                                step = difficultyTable[counters4[6]][7] << 3;
                            } else {
                                step = difficultyTable[counters4[6]][7] << 4;
                            }
                            // The upper limit can never exceed profileRecords[currentProfile][1], even if the
                            // table allows more.
                            if (maxValue > profileRecords[currentProfile][1]) {
                                maxValue = profileRecords[currentProfile][1];
                            }
                            // Decrease is checked first, so holding both directions lowers the
                            // value. A key acts when its state is negative or its low two bits are
                            // clear, and a negative valueKeyHeldFrames blocks both the ramp and the
                            // change.
                            if ((GameMain.keyStates[3] != 0 && (GameMain.keyStates[3] < 0 || (GameMain.keyStates[3] & 3) == 0)
                                    || GameMain.keyStates[10] != 0 && (GameMain.keyStates[10] < 0 || (GameMain.keyStates[10] & 3) == 0))
                                    && valueKeyHeldFrames >= 0) {
                                // A negative key state restarts the ramp, so the first step of a
                                // new press is always the base step.
                                if (GameMain.keyStates[3] < 0 || GameMain.keyStates[10] < 0) {
                                    valueKeyHeldFrames = 0;
                                }
                                GameMain.clearKeys();
                                buyInAmount -= step;
                                if (buyInAmount < minValue) {
                                    buyInAmount = minValue;
                                }
                                needsRedraw2 = true;
                            } else if ((GameMain.keyStates[4] != 0 && (GameMain.keyStates[4] < 0 || (GameMain.keyStates[4] & 3) == 0)
                                    || GameMain.keyStates[12] != 0 && (GameMain.keyStates[12] < 0 || (GameMain.keyStates[12] & 3) == 0))
                                    && valueKeyHeldFrames >= 0) {
                                if (GameMain.keyStates[4] < 0 || GameMain.keyStates[12] < 0) {
                                    valueKeyHeldFrames = 0;
                                }
                                GameMain.clearKeys();
                                buyInAmount += step;
                                if (buyInAmount > maxValue) {
                                    buyInAmount = maxValue;
                                }
                                needsRedraw2 = true;
                            }
                            if (GameMain.isKeyReleased(3) || GameMain.isKeyReleased(10) || GameMain.isKeyReleased(4) || GameMain.isKeyReleased(12)) {
                                valueKeyHeldFrames = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 228: {
                    moveCursor(5, 2);
                    break;
                }

                case 229: {
                    moveCursor(1, 3);
                    break;
                }
                case 94:
                case 104:
                case 15: {
                    if (menuKey == 4 || menuKey == 3 || menuKey == 10 || menuKey == 12 || menuKey == 11 || menuKey == 5 || menuKey == 18) {
                        // menuKey is set to -1 so later calls run only -2 entries until menuKey
                        // changes again. When soundOptionOn ends up false, all sound stops and nothing
                        // else runs.
                        menuKey = -1;
                        soundOptionOn = !soundOptionOn;
                        needsRedraw2 = true;
                        if (!soundOptionOn) {
                            SoundPlayer.stopAll();
                            return;
                        }
                        // Entry 94 clears dirtyFlag and starts track 0; 104 and 15 play effect 17
                        // instead.
                        if (menuTable[entryRow][1] == 94) {
                            dirtyFlag = false;
                            SoundPlayer.enqueue(0, 0, 1, 100, 0);
                        } else {
                            SoundPlayer.enqueue(0, 17, 1, soundOptionOn ? 100 : 0, 0);
                        }
                    }
                    return;
                }

                case 224: {

                    if (menuKey == 4 || menuKey == 3 || menuKey == 10 || menuKey == 12 || menuKey == 11 || menuKey == 5 || menuKey == 18) {
                        // The mask keeps inputMode alternating between 0 and 1.
                        inputMode = (byte) ((inputMode + 1) & 1);
                        needsRedraw2 = true;
                    }
                    break;
                }
                case 105:
                case 95: {
                    if (menuKey == 4 || menuKey == 3 || menuKey == 10 || menuKey == 12 || menuKey == 11 || menuKey == 5 || menuKey == 18) {
                        vibrationOptionOn = !vibrationOptionOn;
                        needsRedraw2 = true;
                        // The device vibrates only when vibrationOptionOn turns on; the sound plays
                        // either way.
                        if (vibrationOptionOn) {
                            GameMain.vibrate(100);
                        }
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    }
                    break;
                }

                case 415:
                {
                    if (menuKey == 4 || menuKey == 12) {
                        avatarColorChoice = (byte) (1 + avatarColorChoice);
                        // avatarColorCount is 5 here: initAvatarEditor sets it whenever the editor
                        // opens, and case 414 sets it again.
                        avatarColorChoice %= avatarColorCount;
                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    } else if (menuKey == 3 || menuKey == 10) {
                        // Backward stepping wraps 0 to avatarColorCount - 1, so avatarColorChoice cycles
                        // 0..avatarColorCount-1.
                        avatarColorChoice = (byte) (-1 + avatarColorChoice);
                        if (avatarColorChoice == -1) {
                            avatarColorChoice = (byte) (-1 + avatarColorCount);
                        }
                        avatarColorChoice %= avatarColorCount;
                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    }

                    break;
                }

                case 414:
                {
                    if (menuKey == 4 || menuKey == 12 || menuKey == 3 || menuKey == 10) {
                        // avatarCharacter moves by 2 in the direction isMaleBody picks; avatarColorCount, avatarBodyCount
                        // and avatarOutfitCount are then fixed at 5, 2 and 6.
                        avatarCharacter = (byte) (Actor.isMaleBody(avatarCharacter) ? avatarCharacter + 2 : avatarCharacter - 2);
                        Actor.isMaleBody(avatarCharacter);
                        avatarColorCount = 5;
                        Actor.isMaleBody(avatarCharacter);
                        avatarBodyCount = 2;
                        avatarOutfitCount = 6;

                        // Existing indices are cut down into the new ranges; an unset -1 stays -1,
                        // because Java's % keeps the sign of the left operand.
                        avatarColorChoice %= avatarColorCount;
                        avatarBodyChoice %= avatarBodyCount;
                        avatarOutfit %= avatarOutfitCount;
                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    }
                    break;
                }

                case 416:
                {
                    if (menuKey == 4 || menuKey == 12) {
                        avatarBodyChoice = (byte) (1 + avatarBodyChoice);
                        avatarBodyChoice %= avatarBodyCount;

                        // avatarBodyChoice is in 0..avatarBodyCount-1, so avatarCharacter becomes 5 or 6
                        // when primary and 7 or 8 otherwise.
                        if (Actor.isMaleBody(avatarCharacter)) {
                            avatarCharacter = (byte) (avatarBodyChoice + 5);
                        } else {
                            avatarCharacter = (byte) (avatarBodyChoice + 7);
                        }
                        // avatarColor always mirrors avatarColorChoice before applyAvatarLook runs.
                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    } else if (menuKey == 3 || menuKey == 10) {
                        avatarBodyChoice = (byte) (-1 + avatarBodyChoice);
                        if (avatarBodyChoice == -1) {
                            avatarBodyChoice = (byte) (-1 + avatarBodyCount);
                        }

                        if (Actor.isMaleBody(avatarCharacter)) {
                            avatarCharacter = (byte) (avatarBodyChoice + 5);
                        } else {
                            avatarCharacter = (byte) (avatarBodyChoice + 7);
                        }

                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    }
                    break;
                }

                case 417:
                {
                    if (menuKey == 4 || menuKey == 12) {
                        // avatarOutfit cycles through 0..avatarOutfitCount-1, wrapping both ways.
                        avatarOutfit = (byte) (1 + avatarOutfit);
                        avatarOutfit %= avatarOutfitCount;
                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    } else if (menuKey == 3 || menuKey == 10) {
                        avatarOutfit = (byte) (avatarOutfit - 1);
                        if (avatarOutfit == -1) {
                            avatarOutfit = (byte) (avatarOutfitCount - 1);
                        }
                        avatarOutfit %= avatarOutfitCount;
                        avatarColor = avatarColorChoice;
                        applyAvatarLook();
                        SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                    }
                    break;
                }
                default:
                    break;

            }
        }
    }

    private static void setDialogTextIds(int questionId, int yesTextId, int noTextId) {
        dialogQuestionId = questionId;

        dialogYesTextId = yesTextId;

        dialogNoTextId = noTextId;
    }
/**
 * Screen logic on top of GameMain. Most fields are static, so they are shared by every instance.
 */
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
        menuKey = GameMain.getKey();
        // While a popup is open, it takes the input for this frame. When it closes, the menu mode
        // saved in savedSoftKeyLeft and savedSoftKeyRight is put back. Cards 20 to 22 shown in mode (1, -1) are
        // also left through a synthesized key 19.
        if(messageOnScreen) {
            messageTimer = 0;
            this.updateMessage();
            if(!messageOnScreen) {
                if(this.currentMenuId >= 20 && this.currentMenuId <= 22 && softKeyLeftLabel == 1 && softKeyRightLabel == -1) {
                    menuKey = 19;
                    this.processTurn();
                    GameMain.clearKeys();
                }
                this.setSoftKeyLabels(this.savedSoftKeyLeft, this.savedSoftKeyRight);
            }
            // Without a resume, the screen under the popup is not redrawn. After a resume, the
            // code falls through so the whole screen is repainted.
            if(!GameMain.pauseRequested) {
                return;
            }
        }
        // Named so list handling in case 4 can leave the whole screen switch.
        states: switch(this.currentMenuId) {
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
                        } else if(GameMain.gameState == 28 && (this.currentMenuId == 94 || this.currentMenuId == 95 || this.currentMenuId == 96)) {
                            this.drawGameScreen();
                        } else {
                            this.drawOverlay();
                        }
                    }
                    if(this.currentMenuId != 94 && this.currentMenuId != 95 && this.currentMenuId != 96) {
                        this.drawDialog("" + GameMain.getText(dialogQuestionId), GameMain.getText(dialogYesTextId),
                                GameMain.getText(dialogNoTextId), this.confirmFlag);
                    } else {
                        this.drawDialog(GameMain.getText(dialogQuestionId), GameMain.getText(dialogYesTextId),
                                GameMain.getText(dialogNoTextId), this.confirmFlag);
                    }
                    if(this.actionPending || this.needsRedraw2) {
                        this.drawSoftKeyLabels();
                    }
                    this.needsRedraw2 = false;
                    if(menuKey != 1 && menuKey != 2 && menuKey != 8 && menuKey != 14) {
                        if(menuKey != 18 && menuKey != 5 && menuKey != 11) {
                            if(menuKey == 19) {
                                this.processTurn();
                            }
                        } else {
                            // The confirming key is consumed here; later steps that need a key set
                            // menuKey themselves.
                            menuKey = -1;
                            // A dialog with title 335 is opened below by setDialogTextIds(335, ...)
                            // together with mPushMenu(34). Declining it therefore drops two stack
                            // entries.
                            if(dialogQuestionId != 323 && dialogQuestionId != 346) {
                                if(dialogQuestionId == 335) {
                                    if(!this.confirmFlag) {
                                        this.menuDepth -= 2;
                                        this.mSetSubMenuText(this.menuStack[this.menuDepth]);
                                        this.needsRedraw2 = true;
                                    } else {
                                        // Starting over drops the saved game and the session
                                        // kept for its resume.
                                        this.saveBuffer[129] = 0;
                                        careerTableSuspended = false;
                                        this.saveProgress(true);
                                        this.menuDepth--;
                                        // A slot with an empty name goes to name entry (screen 53)
                                        // with a fresh buffer. A named slot goes to screen 26.
                                        if(this.profileNames[this.currentProfile].length() == 0) {
                                            this.textBuffer = new StringBuffer();
                                            this.inputMode = 0;
                                            this.mSetSubMenuText(53);
                                        } else {
                                            this.mSetSubMenuText(26);
                                        }
                                        this.needsRedraw2 = true;
                                    }
                                } else if(this.confirmFlag) {
                                    switch(this.currentMenuId) {
                                        case -1:
                                            this.enterGameState(20);
                                            break;
                                        case 18:
                                            this.saveProgress(true);
                                            this.menuDepth = 0;
                                            this.mSetSubMenuText(0);
                                            this.needsRedraw2 = true;
                                            break;
                                        case 19:
                                        case 20:
                                        case 21:
                                        case 22:
                                            {
                                                // Erase the current save slot.
                                                int slot = this.currentProfile;
                                                if(slot == this.currentProfile) {
                                                    this.resetProfileData();
                                                    this.currentProfile = 0;
                                                }
                                                this.profileNames[slot] = "";
                                                this.tournamentsWon = 0;
                                                this.tournamentsLost = 0;
                                                this.totalWinnings = 0;
                                                ended = false;
                                                vibrate = false;
                                                resumeFlag = false;
                                                careerTableSuspended = false;
                                                resetPending = false;
                                                this.saveBuffer[129] = 0;
                                                this.clearStageUnlocks();
                                                // The save is written after the inventory reset but
                                                // before the stat, progress, record, quiz flag and map
                                                // resets.
                                                this.saveProgress(true);
                                                this.resetStats();
                                                this.resetProgress();
                                                this.resetRecords();
                                                this.resetAnsweredQuizFlags();
                                                this.resetMap();
                                                // Key 19 is synthesized so processTurn leaves
                                                // the dialog. clearKeys then stops the real key
                                                // state from acting again next frame.
                                                menuKey = 19;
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
                                            if(this.currentMenuId == 95) {
                                                classroomFlag = true;
                                            } else {
                                                classroomFlag = false;
                                                needsClear = true;
                                            }
                                            if(tableLeftForMenu) {
                                                tableLeftForMenu = false;
                                            }
                                            if(allRight) {
                                                allRight = false;
                                            }
                                            transitioning = false;
                                            flags &= ~0x2000;
                                            this.menuLoadSource = 5;
                                            this.needsRedraw2 = true;
                                            this.enterGameState(8);
                                            break;
                                        case 96:
                                            this.enterGameState(20);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    menuKey = 19;
                                    this.processTurn();
                                    GameMain.clearKeys();
                                }
                            } else if(this.confirmFlag && dialogQuestionId == 323) {
                                if(this.saveBuffer[135] == this.counters4[4]) {
                                    if(this.counters4[4] == 1 && this.saveBuffer[148] != this.currentProfile) {
                                        this.mOpenMenu(0);
                                        this.needsRedraw2 = true;
                                    } else {
                                        this.resumeSavedGame();
                                    }
                                } else {
                                    this.mOpenMenu(0);
                                    this.needsRedraw2 = true;
                                }
                            } else {
                                // Any other case, meaning a 346 dialog or a declined 323, asks
                                // again with dialog 335 stacked on top.
                                setDialogTextIds(335, 220, 221);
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
                    if(this.needsRedraw2 && this.menuStack[this.menuDepth] == 34) {
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if(menuKey != 1 && menuKey != 8) {
                        if(menuKey == 2 || menuKey == 14) {
                            if(this.cursorIndex < helpPageCount - 1) {
                                this.cursorIndex++;
                                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                            }
                            this.needsRedraw2 = true;
                        }
                    } else {
                        if(this.cursorIndex > 0) {
                            this.cursorIndex--;
                            SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                        }
                        this.needsRedraw2 = true;
                    }
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawSoftKeyLabels();
                    }
                    String title = GameMain.getText(helpTitleId);
                    int line = this.cursorIndex;
                    if(this.needsRedraw2) {
                        if(line > 0 && line < helpArrowPageCount) {
                            this.drawArrowHead(2, 230, 60, 7, 16777215);
                        }
                        if(line >= 0 && line < helpArrowPageCount - 1) {
                            this.drawArrowHead(3, 230, 296, 7, 16777215);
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
                                menuKey = 19;
                                this.processTurn();
                                GameMain.clearKeys();
                            }
                            this.frameCount = 0;
                        }
                    }
                    this.needsRedraw2 = true;
                    this.drawMenuBackground();
                    if(this.finished) {
                        textRenderers[0].drawWrappedText(GameMain.graphics, this.label, Animation.wrapBuffer, GameMain.screenWidth() >> 1,
                                this.barState, 0, Animation.wrapBuffer.length, 17);
                    }
                    // The bars are painted after the text so they cover it at the top and bottom.
                    GameMain.setColor(0);
                    GameMain.fillRect(0, 0, GameMain.screenWidth(), this.animPhase);
                    GameMain.fillRect(0, GameMain.screenHeight() - this.animPhase, GameMain.screenWidth(), this.animPhase);
                    this.drawSoftKeyLabels();
                    break;
                }
            case 4:
                {
                    if(this.counters4[4] == 2) {
                        // Automatic walk along the regions, one step every 800 ms.
                        if(this.cursorIndex != this.tourOpponentIndex || boxHeight == 0) {
                            this.scrollStep += GameMain.frameTime;
                            if(this.scrollStep >= 800) {
                                this.scrollStep = 0;
                                // The walk pauses while the cursor is still easing onto region
                                // tourOpponentIndex. Once it settles, one more step goes to tourOpponentIndex
                                // + 1, and the next tick after that ends the walk with state 12.
                                // Reaching the last region ends it the same way.
                                if(this.cursorIndex - 1 == this.tourOpponentIndex || this.cursorIndex >= mapRegionCount - 1) {
                                    this.enterGameState(12);
                                    // This break leaves the whole states switch, so the map is not
                                    // drawn this frame; only the popup check at the end still
                                    // runs.
                                    break;
                                }
                                this.cursorIndex++;
                                boxHeight = 1;
                                this.mapTargetX = hudSprites[2].getFrameX(0, this.cursorIndex + firstRegionModule) + (GameMain.screenWidth() >> 1);
                                this.mapTargetY = hudSprites[2].getFrameY(0, this.cursorIndex + firstRegionModule) + 128;
                                this.needsRedraw2 = true;
                            }
                        }
                    } else {
                        // arrowBlinkPhase cycles 0 to 3, so the arrows below shift by 0 or 1 pixel.
                        this.arrowBlinkPhase = this.arrowBlinkPhase + 1 & 3;
                        if(menuKey != 3 && menuKey != 10) {
                            if(menuKey != 4 && menuKey != 12) {
                                // Confirming is accepted only while the cursor is at rest. In mode
                                // 1 it opens the list with regionListLastIndex set to regionListLength - 1, which
                                // becomes -1 for an empty list.
                                if(boxHeight == 0 && (menuKey == 5 || menuKey == 11 || menuKey == 18)) {
                                    if(this.counters4[4] == 0) {
                                        this.processTurn();
                                    } else if(this.counters4[4] == 1) {
                                        regionListLastIndex = this.regionListLength - 1;
                                        boxHeight = 3;
                                        this.needsRedraw2 = true;
                                        menuKey = -1;
                                    }
                                } else if(menuKey == 19) {
                                    // Key 19 leaves the map when no list is open. With a list
                                    // open, it only closes the list.
                                    if(boxHeight < 3) {
                                        this.processTurn();
                                        break;
                                    }
                                    boxHeight = 0;
                                    this.needsRedraw2 = true;
                                }
                            } else if(this.cursorIndex < this.menuItemCount - 1) {
                                this.cursorIndex++;
                                boxHeight = 1;
                                this.mapTargetX = hudSprites[2].getFrameX(0, this.cursorIndex + firstRegionModule) + (GameMain.screenWidth() >> 1);
                                this.mapTargetY = hudSprites[2].getFrameY(0, this.cursorIndex + firstRegionModule) + 128;
                                this.updateRegionList();
                                this.needsRedraw2 = true;
                            }
                        } else if(this.cursorIndex > 0 && this.counters4[4] != 0 || this.cursorIndex > 1 && this.counters4[4] == 0) {
                            this.cursorIndex--;
                            boxHeight = 1;
                            this.mapTargetX = hudSprites[2].getFrameX(0, this.cursorIndex + firstRegionModule) + (GameMain.screenWidth() >> 1);
                            this.mapTargetY = hudSprites[2].getFrameY(0, this.cursorIndex + firstRegionModule) + 128;
                            this.updateRegionList();
                            this.needsRedraw2 = true;
                        }
                    }
                    switch(boxHeight) {
                        case 1:
                            // Ease the cursor halfway towards its target each frame.
                            this.mapCursorX += this.mapTargetX - this.mapCursorX >> 1;
                            this.mapCursorY += this.mapTargetY - this.mapCursorY >> 1;
                            if(this.mapTargetX - this.mapCursorX >> 1 == 0 && this.mapTargetY - this.mapCursorY >> 1 == 0) {
                                boxHeight = 2;
                            }
                            this.needsRedraw2 = true;
                            break;
                        case 2:
                            this.mapCursorX = this.mapTargetX;
                            this.mapCursorY = this.mapTargetY;
                            boxHeight = 0;
                            this.needsRedraw2 = true;
                            break;
                        case 3:
                            // An empty list closes at once without being drawn.
                            if(regionListLastIndex == -1) {
                                boxHeight = 0;
                                break;
                            }
                            boxHeight = 4;
                            this.needsRedraw2 = true;
                            break;
                        case 4:
                            if(menuKey != 1 && menuKey != 8) {
                                if(menuKey != 2 && menuKey != 14) {
                                    if(menuKey != 5 && menuKey != 11 && menuKey != 18) {
                                        break;
                                    }
                                    this.processTurn();
                                    if(messageOnScreen) {
                                        break;
                                    }
                                    // If processTurn opened a popup, only the inner switch is
                                    // left so the map is still drawn beneath it. Otherwise the
                                    // rest of this card's drawing is skipped.
                                    break states;
                                }
                                if(this.rowHeight < this.regionListLength - 1) {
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
                        this.savedSoftKeyLeft = softKeyLeftLabel;
                        this.savedSoftKeyRight = softKeyRightLabel;
                        this.setSoftKeyLabels(1, -1);
                        this.showMessage(GameMain.getText(294) + " \\3" + GameMain.getText(253 + this.countUnlockedStages() - 1),
                                false);
                    }
                    Animation font = textRenderers[0];
                    int spacing = font.getLineSpacing();
                    int fontHeight = font.getFontHeight();
                    if(this.needsRedraw2) {
                        this.drawMenuBackground();
                    }
                    int left = GameMain.screenWidth() >> 4;
                    int y = 53;
                    if(this.counters4[4] == 1) {
                        if(this.needsRedraw2) {
                            drawLabel(textRenderers[0], 0, this.profileNames[this.currentProfile], left, 53, 6);
                        }
                        // Mode 1 adds the slot name and the slot's value profileRecords[slot][1] as two
                        // rows, pushing the region row down by two line heights.
                        int rowY = 53 + (spacing + fontHeight);
                        String caption = GameMain.getText(92) + ": ";
                        font.measure(caption);
                        if(this.needsRedraw2) {
                            drawLabel(textRenderers[0], 0, caption, left, rowY, 6);
                            drawLabel(textRenderers[0], 0, formatAmount(this.profileRecords[this.currentProfile][1]), left + Animation.lastWidth, rowY, 6);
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
                        this.drawMenuBackground();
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
                        this.drawArrowHead(0, x - (this.arrowBlinkPhase >> 1), y + 5, 10, 0);
                        this.drawArrowHead(0, x - (this.arrowBlinkPhase >> 1), y + 5, 7, 16777215);
                    }
                    x += 7;
                    drawLabel(textRenderers[0], 0, regionName, x, y, 20);
                    int rightX = x + (Animation.lastWidth + 3);
                    // The right arrow is hidden only on the last item, menuItemCount - 1.
                    if(this.cursorIndex != this.menuItemCount - 1) {
                        this.drawArrowHead(1, rightX + (this.arrowBlinkPhase >> 1), y + 5, 10, 0);
                        this.drawArrowHead(1, rightX + (this.arrowBlinkPhase >> 1), y + 5, 7, 16777215);
                    }
                    if(this.needsRedraw2) {
                        this.drawMapRegions();
                        int cx = this.mapCursorX;
                        int cy = this.mapCursorY;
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
                            this.drawSoftKeyLabels();
                        }
                        // While a popup is open, needsRedraw2 stays set, so the map keeps
                        // repainting fully underneath it.
                        if(!messageOnScreen) {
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
                    if(menuKey != 1 && menuKey != 8) {
                        if(menuKey == 2 || menuKey == 14) {
                            if(this.cursorIndex < helpPageCount - 1) {
                                this.cursorIndex++;
                                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                            }
                            this.needsRedraw2 = true;
                        }
                    } else {
                        if(this.cursorIndex > 0) {
                            this.cursorIndex--;
                            SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                        }
                        this.needsRedraw2 = true;
                    }
                    if(this.needsRedraw2) {
                        drawBackground();
                        this.drawSoftKeyLabels();
                    }
                    String title = GameMain.getText(helpTitleId);
                    int line = this.cursorIndex;
                    if(this.needsRedraw2) {
                        if(line > 0 && line < helpArrowPageCount) {
                            this.drawArrowHead(2, 230, 60, 7, 16777215);
                        }
                        if(line >= 0 && line < helpArrowPageCount - 1) {
                            this.drawArrowHead(3, 230, 296, 7, 16777215);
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
                                this.drawEntryRow(78, buildExampleHand(198), 5);
                                this.drawEntryRow(137, buildExampleHand(199), 5);
                                this.drawEntryRow(197, buildExampleHand(200), 4);
                                this.drawEntryRow(256, buildExampleHand(201), 5);
                                break;
                            case 20:
                                this.drawEntryRow(78, buildExampleHand(202), 5);
                                this.drawEntryRow(137, buildExampleHand(203), 5);
                                this.drawEntryRow(197, buildExampleHand(204), 3);
                                this.drawEntryRow(256, buildExampleHand(205), 4);
                                break;
                            case 40:
                                this.drawEntryRow(78, buildExampleHand(206), 2);
                                this.drawEntryRow(137, buildExampleHand(207), 1);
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
                        this.drawSoftKeyLabels();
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
                this.drawRecordHands();
                this.processTurn();
                break;
            case 36:
                {
                    this.drawLanguageMenu();
                    this.navigateMenu();
                    // A choice is taken only while menuDepth is below 10. Going back pops a level
                    // only above the root and when menuTable[screen][5] is not -1.
                    if(menuKey != 18 && menuKey != 5 && menuKey != 11 || this.menuDepth >= 10) {
                        if(menuKey == 19 && this.menuDepth > 0 && menuTable[this.menuStack[this.menuDepth]][5] != -1) {
                            this.menuDepth--;
                            this.mSetSubMenuText(this.menuStack[this.menuDepth]);
                            this.needsRedraw2 = true;
                        }
                        break;
                    }
                    // difficultyLevel is zero-based and languageNumber is one-based.
                    languageNumber = (difficultyLevel = this.focusIndex) + 1;
                    this.loadLanguage();
                    this.writeSaveRecord(2);
                    if(selectionLocked) {
                        this.enterMap();
                        this.mOpenMenu(0);
                        this.needsRedraw2 = true;
                        this.enterGameState(4);
                        selectionLocked = false;
                        break;
                    }
                    menuKey = 19;
                    this.processTurn();
                    GameMain.clearKeys();
                    break;
                }
            case 38:
                {
                    int spacing = textRenderers[3].getLineSpacing();
                    int fontHeight = textRenderers[3].getFontHeight();
                    if(this.needsRedraw2) {
                        int top = this.menuListTop;
                        int region = this.counters4[0];
                        this.drawMenuBackground();
                        drawLabel(textRenderers[2], 0, GameMain.getText(region + 253), GameMain.screenWidth() >> 1, GameMain.screenHeight() >> 4, 17);
                        this.drawSoftKeyLabels();
                        int y = top + (spacing + fontHeight);
                        for(int item = 0; item < this.menuItemCount; item++) {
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
                    if(this.menuDepth > 1 && this.menuStack[this.menuDepth - 1] == 39 || this.menuStack[this.menuDepth] == 151) {
                        drawBackground();
                    } else {
                        this.drawMenuBackground();
                    }
                    this.drawLabelEx(textRenderers[3], 1, this.formatMessage(446), 120, 160, GameMain.screenWidth() - 10, GameMain.screenHeight(), 0, 33);
                    this.drawLabelEx(textRenderers[3], 4, this.formatMessage(447), 120, 240, GameMain.screenWidth() - 10, GameMain.screenHeight(), 0, 3);
                    this.drawSoftKeyLabels();
                    // On screen 151, key 19 pops one level, shows dialogText and restores the
                    // soft-key labels saved in savedSoftKeyLeftLabel and savedSoftKeyRightLabel.
                    if(GameMain.keyStates[19] < 0) {
                        if(this.menuStack[this.menuDepth] != 151) {
                            this.processTurn();
                            break;
                        }
                        this.menuDepth--;
                        this.dirty2 = false;
                        this.needsRedraw2 = true;
                        GameMain.loadTextPack(dialogText, 3);
                        this.setSoftKeyLabels(this.savedSoftKeyLeftLabel, this.savedSoftKeyRightLabel);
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
                    if(this.menuItemCount != 0 && this.focusIndex < this.menuItemCount) {
                        short item = menuTable[this.menuStack[this.menuDepth]][6 + this.focusIndex];
                        if(menuTable[item][3] == 9) {
                            // Multi-tap text entry on the number keys.
                            boolean changed = false;
                            nameEntryIdleMs += GameMain.frameTime;
                            if((nameEntryKey = GameMain.getKey()) >= 6 && nameEntryKey <= 15) {
                                // A digit key 6..15 appends the first letter of keyLetters[key -
                                // 6] in three cases: a different key was pressed last, the key has
                                // a single letter, or more than 800 frameTime units have passed.
                                // Otherwise the last character cycles through that key's letters.
                                // The text is capped at 8 characters.
                                if(this.textBuffer.length() < 8 && (nameEntryKey != lastNameEntryKey || keyLetters[nameEntryKey - 6].length == 1 || nameEntryIdleMs > 800)) {
                                    this.textBuffer.append(keyLetters[nameEntryKey - 6][0]);
                                    nameEntryIdleMs = 0;
                                    nameEntryLetterIndex = 0;
                                } else if(this.textBuffer.length() <= 8) {
                                    if(nameEntryLetterIndex >= keyLetters[nameEntryKey - 6].length) {
                                        nameEntryLetterIndex = 0;
                                    }
                                    if(this.textBuffer.length() > 0) {
                                        this.textBuffer.setCharAt(this.textBuffer.length() - 1, keyLetters[nameEntryKey - 6][nameEntryLetterIndex]);
                                    }
                                }
                                lastNameEntryKey = nameEntryKey;
                                // nameEntryLetterIndex is the index of the next letter for the same key, wrapping
                                // with the key's letter count. Three quick presses give letters 0,
                                // 1 and 2.
                                nameEntryLetterIndex = (nameEntryLetterIndex + 1) % keyLetters[nameEntryKey - 6].length;
                                nameEntryIdleMs = 0;
                                changed = true;
                            } else if(GameMain.keyStates[17] < 0) {
                                nameEntryIdleMs = 0;
                                if(this.textBuffer.length() > 0 && this.textBuffer.length() <= 8) {
                                    this.textBuffer.deleteCharAt(this.textBuffer.length() - 1);
                                    lastNameEntryKey = 0;
                                    nameEntryLetterIndex = 0;
                                    changed = true;
                                }
                            }
                            // Only lengths 2 and 3 switch the menu mode. The mode set at length 2
                            // stays for lengths 0 and 1, and the mode set at 3 stays up to 8.
                            if(changed && (this.textBuffer.length() == 2 || this.textBuffer.length() == 3)) {
                                this.needsRedraw2 = true;
                                if(this.textBuffer.length() == 3) {
                                    this.setSoftKeyLabels(1, menuTable[this.menuStack[this.menuDepth]][5]);
                                } else {
                                    this.setSoftKeyLabels(-1, menuTable[this.menuStack[this.menuDepth]][5]);
                                }
                            }
                            // The digit is consumed so navigateMenu and processTurn do not
                            // act on it as well.
                            if(changed) {
                                menuKey = -1;
                            }
                        }
                    }
                    this.dispatchAction();
                    this.navigateMenu();
                    this.processTurn();
                    // Cards 4, 34, 35, 38 and 39 have their own cases above. They can only match
                    // here because dispatchAction, navigateMenu or processTurn changed
                    // currentMenuId this frame. These cards return without drawGameScreen and without
                    // drawing the popup.
                    if(!this.dirty2 && this.currentMenuId == 23 || !this.dirty2 && this.currentMenuId == 41 && GameMain.gameState == 16
                            || this.currentMenuId == 4 || this.currentMenuId == 34 || this.currentMenuId == 37
                            || this.currentMenuId == 39 || this.currentMenuId == 38 || this.currentMenuId == 35) {
                        if(this.currentMenuId == 4) {
                            this.drawMapOverlay();
                        }
                        return;
                    }
                    // The switch value was read once, so these cards can also only appear here
                    // after a change made during this frame. They are left undrawn by
                    // drawGameScreen.
                    if(this.currentMenuId != 2 && this.currentMenuId != 26 && this.currentMenuId != 27 && this.currentMenuId != 36
                            && this.currentMenuId != 17 && this.currentMenuId != -1 && this.currentMenuId != 47 && this.currentMenuId != 101) {
                        this.drawGameScreen();
                        this.needsRedraw2 = false;
                    }
                    // Card 17 is covered by a full 240 by 320 fill.
                    if(this.currentMenuId == 17) {
                        GameMain.graphics.setColor(524288);
                        GameMain.graphics.fillRect(0, 0, 240, 320);
                    }
                    break;
                }
        }
        if(messageOnScreen) {
            this.drawMessage();
        }
    }
  private static void setHelpPages(int pageCount, int titleId, int arrowPageCount) {
    helpPageCount = pageCount;
    helpTitleId = titleId;
    helpArrowPageCount = arrowPageCount;
  }

  private void restoreMenuStack(int mode) {
    switch (mode) {
      case 1:
        menuDepth = 0;
        // Entry 0 stays as the root and the top entry is the menu that opens. Mode 1 pushes 26
        // above it while a next stage exists.
        menuStack[menuDepth++] = 0;
        menuStack[menuDepth] = 1;
        int slot = countUnlockedStages() + 1;
        if (currentBet == 1 && slot <= stageTable.length) {
          menuDepth++;
          menuStack[menuDepth] = 26;
        }

        mSetSubMenuText(menuStack[menuDepth]);
        break;
      case 2:
        menuDepth = 0;
        menuStack[menuDepth++] = 0;
        menuStack[menuDepth] = 2;
        mSetSubMenuText(menuStack[menuDepth]);
        break;
      case 26:
        menuDepth = 0;
        menuStack[menuDepth++] = 0;
        menuStack[menuDepth] = 26;
        mSetSubMenuText(menuStack[menuDepth]);
        break;
      case 91:
        menuDepth = 0;
        menuStack[menuDepth++] = 0;
        menuStack[menuDepth] = 91;
        mSetSubMenuText(menuStack[menuDepth]);
        break;
      default:
        // Unknown modes leave menuStack and menuDepth as they are.
        mOpenMenu(0);
    }

  }
  
  private void stepResultsScreen() {
    menuKey = GameMain.getKey();
    if (phase == 0) {
      drawStatsPanel(false);
    } else if (phase == 1) {
      drawStatsPanel(true);
    } else if (phase == 2) {
      drawResults();
    } else {
      // Phase 3 needs no key; forcing 18 here advances it to the finish step on this call.
      menuKey = 18;
    }

    if (menuKey == 5 || menuKey == 11 || menuKey == 18) {
      menuKey = -1;
      needsRedraw2 = true;
      ++phase;
      if (phase == 2) {
        if (counters4[4] == 1) {
          int line = chartFlopsSeenPct;
          int rate = chartAggressionPct;
          int size;
          // keeps the last five packed entries, newest last
          if ((size = profileRecords[currentProfile][2]) < 5) {
            profileRecords[currentProfile][size + 23] = line & '\uffff' | (rate & '\uffff') << 16;
          } else {
            int packed = line & '\uffff' | (rate & '\uffff') << 16;

            // Every entry shifts one place toward index 23. The oldest entry falls off and the new
            // one lands at 27.
            for (int k = 4; k >= 0; --k) {
              int old = profileRecords[currentProfile][k + 23];
              profileRecords[currentProfile][k + 23] = packed;
              packed = old;
            }
          }

          ++profileRecords[currentProfile][2];
          // After the very first recorded entry, the results phase is skipped.
          if (profileRecords[currentProfile][2] <= 1) {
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
            if ((slot = countUnlockedStages() + 1) <= stageTable.length) {
              // With two active slots the next slot is 3, so bit 2 is set. Going past stageTable
              // resets currentBet.
              stageUnlockBits |= 1 << (slot - 1);
            } else {
              currentBet = 0;
            }
          }

          buildSaveData(false);
        }
        enterGameState(9);
        mSetSubMenuText(menuStack[menuDepth]);
      }
    }

  }
  
  private void applyChanges() {
    stageUnlockBits |= prizeUnlockBits;
    profileRecords[currentProfile][0] |= prizeUnlockBits;
    int slot;
    // A bonus that would drive slot 1 negative clamps it to 0. totalWinnings is then left unchanged.
    if (getSlotValue(1) + bonus >= 0) {
      setSlotValue(1, getSlotValue(1) + bonus);
      if (counters4[5] == 1) {
        totalWinnings += bonus;
      }
    } else {
      setSlotValue(1, 0);
    }

    // each entry packs a 13-bit value with a 2-bit type above it
    if (getSlotValue(5) < bestHandLevel) {
      profileRecords[currentProfile][5] = bestHandLevel;

      for (slot = 0; slot < 5; ++slot) {
        int packed;
        // Only 13 bits of the value are kept, with the 2-bit type above them. For example, value
        // 100 with type 2 packs to 100 | 2<<13 = 16484.
        int entry = packed = 0 | bestHandRanks[slot] & 8191;
        packed = entry & 8191 | (bestHandSuits[slot] & 3) << 13;
        profileRecords[currentProfile][slot + 5 + 1] = packed;
      }
    }

    if (getSlotValue(3) < biggestWinAmount) {
      setSlotValue(3, biggestWinAmount);
      profileRecords[currentProfile][11] = biggestWinHandLevel;

      for (slot = 0; slot < 5; ++slot) {
        int packed;
        int entry = packed = 0 | biggestWinRanks[slot] & 8191;
        packed = entry & 8191 | (biggestWinSuits[slot] & 3) << 13;
        profileRecords[currentProfile][slot + 11 + 1] = packed;
      }
    }

    // For this record a lower value is better, unlike the two records above it.
    if (getSlotValue(4) > biggestLossAmount) {
      setSlotValue(4, biggestLossAmount);
      profileRecords[currentProfile][17] = biggestLossHandLevel;

      for (slot = 0; slot < 5; ++slot) {
        int packed;
        int entry = packed = 0 | biggestLossRanks[slot] & 8191;
        packed = entry & 8191 | (biggestLossSuits[slot] & 3) << 13;
        profileRecords[currentProfile][slot + 17 + 1] = packed;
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
  
  private void applyAvatarLook() {
    // avatarCharacter must be at least 5; avatarCharacter 5 selects avatarAnims[0].
    int index = avatarCharacter - 5;
    avatarAnims[index].setVariant(avatarColor);
    avatarAnims[index].setPalette(avatarOutfit);
    avatarPlayer.setAnim(avatarAnims[index]);
    avatarPlayer.setSequence(27, -1);
    avatarIdleTime = 0;
  }
  
  private void initAvatarEditor() {
    avatarStepTime = 0;
    avatarIdleTime = 0;
    Actor.isMaleBody(avatarCharacter);
    avatarColorCount = 5;
    Actor.isMaleBody(avatarCharacter);
    avatarBodyCount = 2;
    avatarOutfitCount = 6;
    avatarColorChoice = avatarColor;
    // This yields avatarAnims's index when isMaleBody passes, and an index lowered by 2 otherwise.
    avatarBodyChoice = (byte) (avatarCharacter - (Actor.isMaleBody(avatarCharacter) ? 5 : 7));
    avatarPlayer.setOrigin(48, 247);
    avatarPlayer.setAnim(avatarAnims[avatarCharacter - 5]);
    avatarPlayer.drawFlags |= 1;
    avatarPlayer.setSequence(27, -1);
  }
  
  // Fills the record header (with force, also the name and the per-slot profileRecords data) and stores it.
  private byte[] buildSaveData(boolean force) {
    // An existing buffer is reused, so bytes past the header written earlier are kept.
    if (saveBuffer == null) {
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
    saveBuffer[4] = (byte) (vibrationOptionOn ? 1 : 0);
    saveBuffer[5] = (byte) stageUnlockBits;
    saveBuffer[6] = (byte) (stageUnlockBits >> 8 & 255);
    saveBuffer[7] = (byte) (stageUnlockBits >> 16 & 255);
    saveBuffer[8] = (byte) (stageUnlockBits >> 24);
    writeInt(saveBuffer, Constants.SEED_OFFSET, GameEngine2.handSeed);
    int pos = 9;
    if (force) {
      int i;
      int cursor;
      for (i = 0; i < 1; ++i) {
        cursor = 0;
        if (profileNames[0] != null) {  
          byte[] bytes = null;
          // UTF-8 is used only when languageNumber is -8. Otherwise the platform default encoding is
          // used.
          if (languageNumber != -8) {
            bytes = profileNames[0].getBytes();
          } else {
            try {
              bytes = profileNames[0].getBytes("UTF-8");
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
        if (profileNames[i] != null) {
          for (int k = 0; k < 28; ++k) {
            saveBuffer[pos++] = (byte) profileRecords[i][k];
            saveBuffer[pos++] = (byte) (profileRecords[i][k] >> 8 & 255);
            saveBuffer[pos++] = (byte) (profileRecords[i][k] >> 16 & 255);
            saveBuffer[pos++] = (byte) (profileRecords[i][k] >> 24);
          }

          saveBuffer[723] = tournamentsWon;
          saveBuffer[724] = tournamentsLost;
          writeInt(saveBuffer, 725, totalWinnings);
        } else {
          // A profileRecords row is 28 ints of 4 bytes, so it takes 112 bytes. With a 9-byte header and an
          // 8-byte name this ends at 129, which is the save marker byte.
          pos += 112;
        }
      }
    }

    storeSave();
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

    saveBuffer[148] = (byte) currentProfile;
    saveBuffer[149] = session.phase;
    saveBuffer[150] = session.buttonSeat;
    writeInt(saveBuffer, 733, session.handsDealt);

    // There are nine slot records of 10 bytes each, at 152 to 241. Each holds six kind bytes, with
    // targetSeat at +4 and delay at +5, then a 4-byte count at +6. A count of -1 marks an absent or
    // emptied slot.
    for (k = 0; k < 9; ++k) {
      int base = k * 10;
      int count = 0;
      if (session.seats[k] != null) {
        if (state != 12) {
          count = session.seats[k].location;
        } else {
          count = session.seats[k].savedLocation();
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

    k = session.handsAtLevel;
    saveBuffer[242] = (byte) k;
    saveBuffer[243] = (byte) session.lastPlace;
    saveBuffer[244] = (byte) session.tablesLeft;

    // The three arrays sit 9 bytes apart, at 245, 254 and 263. seatCharacter may hold at most 9 entries,
    // and seatColor and seatOutfit must be at least as long.
    for (k = 0; k < session.seatCharacter.length; ++k) {
      saveBuffer[k + 245] = session.seatCharacter[k];
      saveBuffer[k + 254] = session.seatColor[k];
      saveBuffer[k + 263] = session.seatOutfit[k];
    }

    for (k = 0; k < 6; ++k) {
      writeInt(saveBuffer, 272 + (k << 2), session.otherTablePlayers[k]);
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

    saveBuffer[331] = (byte) tourOpponentIndex;

    // Writing starts at 332 and byte 392 is used next, so at most 15 ints fit here.
    for (k = 0; k < handStatCounts.length; ++k) {
      writeInt(saveBuffer, 332 + (k << 2), handStatCounts[k]);
    }

    saveBuffer[392] = (byte) bestHandLevel;

    for (k = 0; k < 5; ++k) {
      saveBuffer[k + 393] = (byte) bestHandRanks[k];
      saveBuffer[k + 398] = (byte) bestHandSuits[k];
    }

    writeInt(saveBuffer, 403, biggestWinAmount);
    saveBuffer[407] = (byte) biggestWinHandLevel;

    for (k = 0; k < 5; ++k) {
      saveBuffer[k + 408] = (byte) biggestWinRanks[k];
      saveBuffer[k + 413] = (byte) biggestWinSuits[k];
    }

    writeInt(saveBuffer, 418, biggestLossAmount);
    saveBuffer[422] = (byte) biggestLossHandLevel;

    for (k = 0; k < 5; ++k) {
      saveBuffer[k + 423] = (byte) biggestLossRanks[k];
      saveBuffer[k + 428] = (byte) biggestLossSuits[k];
    }

    for (k = 0; k < 60; ++k) {
      writeInt(saveBuffer, 433 + (k << 2), historyBuffer[k]);
    }

    saveBuffer[673] = (byte) GameEngine2.blindLevel;

    for (k = 0; k < 9; ++k) {
      writeInt(saveBuffer, 674 + (k << 2), GameEngine2.seatStacks[k]);
    }

    storeSave();
  }
  
  private boolean hasSaveData() {
    if (saveBuffer != null && saveBuffer[129] != 0) {
      return true;
    }
    return false;
  }
  
  private void readSavedTableSetup() {
    for (int k = 0; k < 17; ++k) {
      // Bytes are signed, so a stored counter above 127 reads back negative.
      counters4[k] = saveBuffer[k + 131];
    }

  }
  
  private void resumeSavedGame() {
    if (!tableLeftForMenu && !careerTableSuspended) {
      readSavedTableSetup();
      hasScript = true;
      gameOver = true;
    }

    // Resuming the bonus needs the marker set to exactly 1, byte 130 set, and counters4[4] equal
    // to 1.
    bonusActive = saveBuffer[129] == 1 && saveBuffer[130] != 0 && counters4[4] == 1;
    needsRedraw2 = true;
    enterGameState(12);
  }
  
  private void checkSaveMatch() {
    // Byte 131+k holds counters4[k], so bytes 135, 136 and 137 are counters 4, 5 and 6.
    if (hasSaveData() && saveBuffer[135] == 1 && currentProfile == saveBuffer[148] && saveBuffer[131] == counters4[0] && saveBuffer[137] == counters4[6] && saveBuffer[136] == counters4[5]) {
      hasScript = true;
      needsRedraw2 = true;
    }

  }
  
  private void restoreSelection() {
    // Byte 710 flags a stored selection in bytes 711 to 713. Otherwise a random one is picked and
    // shown.
    if (saveBuffer != null && saveBuffer[710] == 1) {
      avatarCharacter = saveBuffer[713];
      avatarOutfit = saveBuffer[711];
      avatarColor = saveBuffer[712];
    } else {
      avatarCharacter = 5;
      avatarOutfit = (byte) GameMain.randomInt(0, 6);
      avatarColor = (byte) GameMain.randomInt(0, 5);
      applyAvatarLook();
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
  
  private static boolean hasCompletedStage() {
    if (completedStageBits > 0) {
      return true;
    }

    return false;
  }
  
  private static int stageBitIndex(int group, int item) {
    int sum = 0;
    // This is the sum of the group sizes before group, plus item. With sizes 3 and 4, group 1 item
    // 2 gives 5. The result is used as a bit of the 16-bit completedStageBits.
    for (int k = 0; k < group; ++k) {
      sum += worldStageCounts[k];
    }
    sum += item;

    return sum;
  }
  
  private int readWorldUnlockFlag(int index, int unused) {
    return saveBuffer[index + 729];
  }
  
  private int readLastWorldUnlockFlag(int unused1, int unused2) {
    return saveBuffer[758];
  }
  
  private void writeSlotValue(int index, int unused1, int unused2) {
    saveBuffer[758 + index * 3] = 1;
  }
  
  private boolean isStageCompleted(int group, int item) {
    int flat = stageBitIndex(group, item);
    if ((completedStageBits & 1 << flat) != 0) {
      return true;
    }

    return false;
  }
  
  private void readCompletedStages() {
    completedStageBits = GameMain.readShort(saveBuffer, 783);
    for (int group = 0; group < 3; ++group) {
      for (int item = 0; item < worldStageCounts[group]; ++item) {
        int flat = stageBitIndex(group, item);
        if ((completedStageBits & 1 << flat) != 0) {
          markStageCompleted(group, item);
        }
      }
    }

  }
  
  private void readRandomSeeds() {
    // Both seeds restart from the value buildSaveData wrote.
    GameEngine2.randomState = GameEngine2.handSeed = GameMain.readInt(saveBuffer, Constants.SEED_OFFSET);
  }
  
  private static void markStageCompleted(int group, int item) {
    int offset = 0;

    for (int k = 0; k < group; ++k) {
      offset += worldStageCounts[k] << 1;
    }

    // Each item takes two rows. With worldStageCounts[0] = 3, group 1 item 2 gives row 105+2+6+4 = 117.
    menuTable[offset + 105 + 2 + (item << 1)][3] = 11;
  }
  
  private void writeBestStageScores() {
    for (int k = 0; k < bestStageScores.length; ++k) {
      writeByte(saveBuffer, k + 785, bestStageScores[k]);
    }

  }
  
  private void readBestStageScores() {
    for (int k = 0; k < bestStageScores.length; ++k) {
      // bestStageScores starts at 785, just after the two-byte completedStageBits at 783.
      bestStageScores[k] = GameMain.readByte(saveBuffer, k + 785);
    }

  }
  
  private void readAnsweredQuizFlags() {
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
  
  private void writeAnsweredQuizFlags() {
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
  
  private static void drawLabel(Animation target, int palette, String text, int x, int y, int align) {
    target.setPalette(palette);
    target.drawString(GameMain.graphics, text, x, y, align);
  }
  
  private void drawLabelEx(Animation target, int palette, String text, int x, int y, int width, int unused, int firstLine, int anchor) {
    drawScrollText(target, palette, text, x, y, width, unused, firstLine, -1, anchor);
  }
  
  private void drawScrollText(Animation target, int palette, String text, int x, int y, int width, int unused, int firstLine, int lineCount, int anchor) {
    if (text == null) {
      return;
    }
    // lastTextLines keeps the layout of the last text drawn.
    target.setPalette(palette);
    lastTextLines = target.wrapText(text, width);
    target.drawWrappedText(GameMain.graphics, text, lastTextLines, x, y, firstLine, lineCount, anchor);
  }
	// Expands the %-codes of a message; %Y, %H and %E mark conditional sections
	public final String formatMessage(int code) {
		int sessionValue;
		if (session != null) {
			sessionValue = session.getRole();
		} else 
			sessionValue = -1;
		int idx = code;
		String text;
		if ((text = GameMain.getText(idx)) == null) {
			return "null";
		}
		int pos = text.indexOf("%");
		// Scanning resumes at n because the two-character code at n has been replaced by its
		// value.
		for (int n = pos; n != -1; n = text.indexOf("%", n)) {
			int c;
			// Conditional codes go to stripCodeAt; every other code is replaced in place by its
			// value, and unknown codes are removed along with the percent sign.
			if ((c = charCodeAt(text, n + 1)) != 'Y' && c != 'H' && c != 'E') {
				String result = text.substring(0, n);
				String piece = "";
				switch (c) {
				case 'P':
					piece = session.getWinnerNames();
					break;
				case 'h':
					piece = session.getHandName();
					break;
				case 'w':
					piece = session.getSidePotLabel();
					break;
				case 'g':
					piece = "HE/SHE";
					break;
				case 'x':
					// %x and %d show zero when there is no session.
					if (session == null) {
						piece = "0";
						break;
					}
					piece += formatAmount(session.getAmount());
					break;
				case 'd':
					piece += formatAmount(session == null ? 0
							: session.getAmount());
					break;
				case 'S':
					piece += formatAmount(session.smallBlind);
					break;
				case 'c':
					piece = "CARDS";
					break;
				case 'B':
					piece += formatAmount(session.bigBlind);
					break;
				case 'v':
					piece = ((MIDlet) midlet)
							.getAppProperty("MIDlet-Version");
					break;
				case 'r':
					// The bet is raised to at least 1 so the lookup starts at message 413: bet 1
					// reads 413 and bet 3 reads 415.
					if (this.currentBet < 1)
						this.currentBet = 1;
					piece += GameMain
							.getText(413 + (this.currentBet - 1));
					break;
				case 'p':
					piece = "(" + this.profileNames[cursor] + ")";
					break;
				case 'm':
					// In this case only the gap is shown, e.g. bonus 30 and base 50 give 20.
					if (this.counters4[5] == 1
							&& this.counters4[4] != 1) {
						piece += formatAmount(Math
								.abs(this.bonus - this.buyInsPaid));
						break;
					}

					piece += formatAmount(this.bonus);
					break;
				case 'n':
					// With slot 1 at 100, bonus 30 and base 50, this shows 80.
					piece += formatAmount((this
							.getSlotValue(1) + this.bonus)
							- this.buyInsPaid);
					break;
				case 'b':
					piece += formatAmount(this.getSlotValue(1));
					break;
				case '1':
					piece += this.handsPlayedTotal;
					break;
				case '2':
					piece += this.showdownsWonPct;
					break;
				case '3':
					piece += this.flopsSeenPct;
					break;
				case '4':
					piece += this.flopsAfterCheckPct;
					break;
				case '5':
					piece += this.flopsAfterCallPct;
					break;
				case '6':
					piece += this.flopsAfterRaisePct;
					break;
				case '7':
					piece += formatAmount(this.biggestWinAmount);
					break;
				case '8':
					piece += formatAmount(Math.abs(this.biggestLossAmount));
					break;
				default:
					break;
				}
				text = result + piece + text.substring(n + 2);
			} else {
				text = stripCodeAt(text, n, sessionValue);
			}
		}
		return (text);
	}

	// Handles the conditional codes %Y, %H and %E at pos, keeping or dropping the section depending on mode
	private static String stripCodeAt(String text, int pos, int mode) {
		if (text == null)
			return "null";
		switch(charCodeAt(text, pos + 1)) {
			case 89:
				if (mode == 0) {
					text = text.substring(0, pos) + text.substring(pos + 2);
				} else {
					int idx;
					if ((idx = text.indexOf("%H", pos + 1)) == -1) {
						idx = text.indexOf("%E", pos + 1);
					}
					text = text.substring(0, pos) + text.substring(idx);
				}
				break;
			case 72:
				if (mode == 0) {
					int idx = text.indexOf("%E", pos + 1);
					text = text.substring(0, pos) + text.substring(idx);
				} else {
					text = text.substring(0, pos) + text.substring(pos + 2);
				}
				break;
			case 69:
				if (text.length() > pos + 2) {
					text = text.substring(0, pos) + text.substring(pos + 2);
				} else {
					text = text.substring(0, pos);
				}
				break;
			default:
				break;
		}
		return text;
	}
	
	private String expandCodes(String text, boolean flag) {
		int mode;
		// A true flag keeps %Y sections, the same as role 0 in formatMessage.
		if (flag) {
			mode = 0;
		} else {
			mode = 1;
		}
		for (int n = text.indexOf("%"); n != -1;) {
			int c;
			if ((c = charCodeAt(text, n + 1)) == 'Y' || c == 'H' || c == 'E')
				text = stripCodeAt(text, n, mode);
			String s = text;
			n = text.indexOf("%");
			int d = 0;
			if (s.length() > n + 1) {
				d = charCodeAt(s, n + 1);
			}
			// skip ahead past codes that are not conditional
			for (; n != -1 && d != 'Y' && d != 'H' && d != 'E'; d = charCodeAt(s, n + 1))
				n = s.indexOf("%", n + 1);
		}
		
		return (text);
	}

	private static void updateHelpPagesForLanguage() {
		// With no language chosen (-1) the count stays as it was; otherwise the listed language
		// codes get four help pages and all others three.
		if (difficultyLevel == -1) {
			return;
		}
		helpPagesForLanguage = 3;
		if (languageNumber == 5 || languageNumber == 2 || languageNumber == -8 || languageNumber == -7 || languageNumber == -12) {
			helpPagesForLanguage = 4;
		}
	}
	
    // Runs one frame of the current game state.
    public final void updateFrame() {
        switch (GameMain.gameState) {
            case 0:
                // With no language chosen yet, the first suffix is used. languageNumber always
                // tracks difficultyLevel + 1, so it is 0 here.
                difficultyLevel = -1;
                languageNumber = difficultyLevel + 1;
                selectionLocked = true;
                dialogText = ((difficultyLevel >= 0) ? languageSuffixes[difficultyLevel] : languageSuffixes[0]);
                SoundPlayer.init(23);
                setResourceRoot("/0");
                setEncoding("ISO-8859-1");
                loadTextPack(dialogText, 0);
                // labels needs at least 20 entries, or this loop throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 20; i++)
                    labels[i] = getText(i + 0);
                openPack("/7");
                cursorSprites[0] = new Animation();
                // The entry has to be read while pack "/7" is open. Preparing and building the
                // animation come after closePack.
                cursorSprites[0].load(readEntry(0), 0);
                closePack();
                cursorSprites[0].buildModuleImages(0, 0, -1, -1);
                cursorSprites[0].releaseData();
                this.splashPlayer = new AnimPlayer(cursorSprites[0], screenWidth() >> 1, screenHeight() >> 1);
                this.splashPlayer.setSequence(0, 1);
                this.loadingStepIndex = 0;
                enterGameState(1);
                mapKey(true, -8, 17);
                loadFlags |= 0x1;
                loadFlags |= 0x2;
                break;
            case 1:
                this.barState = 0;
                this.loadingStepIndex = 0;
                this.needsRedraw2 = true;
                setSoftKeyLabels(-1, -1);
                enterGameState(2);
                break;
            case 2:
                // The splash holds for 2700 frameTime units after its animation finishes, then
                // loading starts.
                if (this.splashPlayer.isDone()) {
                    this.barState += frameTime;
                    if (this.barState >= 2700)
                        enterGameState(3);
                }
                clearScreenLight();
                // splashPlayer is nulled in phase 4, so the draw is guarded.
                if (this.splashPlayer != null) {
                    this.splashPlayer.draw();
                    this.splashPlayer.advance(frameTime);
                }
                break;
            case 3:
                if (this.needsRedraw2) {
                    clearScreenLight();
                    cursorSprites[0].drawFrame(graphics, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                }
                // The progress bar counts loadingStepIndex out of 21 steps. Load steps 0 to 9 run
                // here, then phase 8 takes over at 10.
                fillRect(75, 275, 92, 7);
                drawProgressBar(this.loadingStepIndex, 21, true);
                loadStartupStep(this.loadingStepIndex++);
                if (this.loadingStepIndex == 10) {
                    setColor(0);
                    this.menuLoadSource = 0;
                    // Section 5 supplies helpText, which phase 13 shows with " ..." while results
                    // load.
                    loadTextPack(dialogText, 5);
                    helpText = getText(0);
                    enterGameState(8);
                }
                break;
            case 4:
                selectionLocked = false;
                this.splashPlayer = null;
                this.needsRedraw2 = true;
                this.actionPending = true;
                setSoftKeyLabels(1, -1);
                enterGameState(5);
                break;
            case 5:
                if (pauseRequested) {
                    clearKeys();
                    this.confirmFlag = false;
                    this.needsRedraw2 = true;
                    this.actionPending = true;
                    soundOptionOn = false;
                }
                if (this.needsRedraw2) {
                    drawMenuBackground();
                    drawMenuTitle();
                    this.needsRedraw2 = false;
                    this.actionPending = true;
                }
                drawDialog(getText(0), getText(220), getText(221), soundOptionOn);
                // A negative keyStates entry counts as pressed. Any of these four keys flips the
                // yes/no choice.
                if (keyStates[1] < 0 || keyStates[8] < 0 || keyStates[2] < 0 || keyStates[14] < 0) {
                    soundOptionOn = !soundOptionOn;
                    this.actionPending = true;
                    // Ending the frame here stops a toggle and a confirm from both acting in one
                    // frame.
                    break;
                }
                if (keyStates[18] < 0 || keyStates[5] < 0) {
                    this.needsRedraw2 = true;
                    finishSoundPrompt();
                    cursorSprites[0] = null;
                    enterGameState(6);
                }
                break;
            case 6:
                loadGameData();
                this.needsRedraw2 = true;
                setSoftKeyLabels(1, -1);
                enterGameState(7);
                // The yes/no answer kept in soundOptionOn selects 100 or 0 for this enqueue argument.
                SoundPlayer.enqueue(0, 0, 1, soundOptionOn ? 100 : 0, 0);
                break;
            case 7: {
                if (this.needsRedraw2) {
                    drawTitleScreen();
                    this.needsRedraw2 = false;
                }
                int padding = textRenderers[3].getLineSpacing();
                int lineHeight = textRenderers[3].getFontHeight();
                // The clip is a band twice the height of the padding plus three lines, starting
                // that same distance above y 290. With padding 2 and line height 10 it covers y
                // 258 to 322, centred on the blinking prompt. The shift applies to the whole sum.
                setClip(0, 290 - (padding + lineHeight * 3), screenWidth(), padding + lineHeight * 3 << 1);
                // The title is redrawn only inside that band, which erases the previous blink
                // state of the prompt.
                drawTitleScreen();
                setClip(0, 0, screenWidth(), screenHeight());
                if (advanceBlink(500))
                    drawLabelEx(textRenderers[2], 0, getText(334), screenWidth() >> 1, 290, screenWidth(), 50, 0, 3);
                if (keyStates[5] < 0 || keyStates[11] < 0) {
                    clearKeys();
                    this.menuLoadSource = 0;
                    this.needsRedraw2 = true;
                    enterGameState(9);
                }
                break;
            }
            case 8:
                this.state = -1;
                loadMenuStep(this.loadingStepIndex++);
                textRenderers[0].resetPalette();
                graphics.setClip(0, 0, 240, 320);
                if (waitingNext) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // cursorSprites[0] is released in phase 5, so this draw is skipped once the sound
                // prompt has been answered.
                if (this.needsRedraw2 && cursorSprites[0] != null) {
                    clearScreenLight();
                    cursorSprites[0].drawFrame(graphics, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                }
                // On first launch, the bar is offset by 10 so it continues the 21-step bar from
                // phase 3. Later visits draw an 11-step bar over the menu background.
                if (firstLoadPending) {
                    drawProgressBar(this.loadingStepIndex + 10, 21, true);
                } else {
                    drawMenuBackground();
                    drawProgressBar(this.loadingStepIndex, 11, false);
                }
                if (this.loadingStepIndex == 11) {
                    if (firstLoadPending) {
                        hudIcons[18].setPalette(1);
                        firstLoadPending = false;
                    }
                    // menuLoadSource picks where loading ends up. 0 goes to language and settings
                    // loading (19), 2 goes to the intro (22), and 5 or 6 open a screen from
                    // menuStack before the menu.
                    if (this.menuLoadSource > 0) {
                        if (this.menuLoadSource == 2) {
                            this.phase = 0;
                            setSoftKeyLabels(3, -1);
                            enterGameState(22);
                            // This break leaves the state switch, so phase 9 is not set.
                            break;
                        }
                        if (this.menuLoadSource == 5) {
                            // classroomFlag picks menuStack slot 0 with currentMenuId 0. Otherwise
                            // slot 1 or 2 is used with currentMenuId 49 or 59. menuStack needs at
                            // least three entries.
                            if (classroomFlag) {
                                this.currentMenuId = 0;
                                this.menuDepth = 0;
                                mSetSubMenuText(this.menuStack[this.menuDepth]);
                            } else {
                                this.currentMenuId = 49;
                                this.menuDepth = 1;
                                mSetSubMenuText(this.menuStack[this.menuDepth]);
                            }
                        } else if (this.menuLoadSource == 6) {
                            if (classroomFlag) {
                                this.currentMenuId = 0;
                                this.menuDepth = 0;
                                mSetSubMenuText(this.menuStack[this.menuDepth]);
                            } else {
                                this.currentMenuId = 59;
                                this.menuDepth = 2;
                                mSetSubMenuText(this.menuStack[this.menuDepth]);
                            }
                        }
                        enterGameState(9);
                    } else {
                        enterGameState(19);
                    }
                }
                break;
            case 9:
                updateMenu();
                break;
            case 12:
                // This arms the one-time jingle that phase 13 plays when playerMode is 1.
                jinglePending = true;
                if (!this.animating && !this.cardsDealt) {
                    if (!tableLeftForMenu) {
                        resetRound();
                        // tick parity chooses between the two ranges of tip strings, starting at
                        // 152 and at 113.
                        if ((tick & 0x1) == 0) {
                            loadingTipText = getText(randomInt(0, 10) + 152);
                            loadingTipTitle = getText(112);
                        } else {
                            loadingTipText = getText(randomInt(0, 35) + 113);
                            loadingTipTitle = getText(112);
                        }
                    } else {
                        clearLoadingTip();
                    }
                    this.loadingStepIndex = 0;
                } else {
                    this.loadingStepIndex = 0;
                }
                animFrame = 0;
                loadScreenMs = 0L;
                loadTextPack(dialogText, 5);
                helpText = getText(0);
                getText(4);
                this.needsRedraw2 = true;
                setSoftKeyLabels(-1, -1);
                enterGameState(13);
                break;
            case 13:
                loadScreenMs += frameTime;
                // Result load steps run for counter values 0 to 23. The counter stops growing
                // while loadStepJumped is set.
                if (this.loadingStepIndex < 24) {
                    loadTableStep(this.loadingStepIndex);
                }
                if (!this.loadStepJumped)
                    this.loadingStepIndex++;
                if (this.needsRedraw2) {
                    graphics.setClip(0, 0, 240, 320);
                    this.needsRedraw2 = false;
                }
                if (!this.animating && !this.cardsDealt) {
                    drawBackground();
                    if (loadingTipText != null) {
                        textRenderers[3].setPalette(4);
                        if (loadingTipTitle != null)
                            textRenderers[3].drawString(graphics, loadingTipTitle, 120, 80, 17);
                        drawLabelEx(textRenderers[0], 0, loadingTipText, (screenWidth() >> 1), (screenHeight() >> 1) + (screenHeight() >> 4), (screenWidth() - 30), (screenHeight()), 0, 3);
                    }
                } else {
                    int y = 80 + textRenderers[2].getFontHeight();
                    textRenderers[0].setPalette(0);
                    // y grows before each row, so the first name sits one line plus padding below
                    // the heading line.
                    for (int i = 0; i < session.getSeatCount(); i++) {
                        if (session.isSeatTaken(i) && session.getSeat(i).hasFinished()) {
                            y += textRenderers[2].getFontHeight() + textRenderers[2].getLineSpacing();
                            textRenderers[0].setPalette(0);
                            textRenderers[0].drawString(graphics, session.getSeat(i).getName(), 20, y, 20);
                            textRenderers[0].drawString(graphics, String.valueOf(session.getSeat(i).getPlace()), 140, y, 20);
                        }
                    }
                }
                if (this.loadingStepIndex < 24) {
                    if (this.animating) {
                        drawLoadingAnimation();
                        if (advanceBlink(500)) {
                            textRenderers[0].setPalette(0);
                        } else {
                            textRenderers[0].setPalette(1);
                        }
                        textRenderers[0].drawString(graphics, new StringBuffer().append(helpText).append(" ...").toString(), 120, 310, 3);
                    } else if (!this.cardsDealt) {
                        drawProgressBar(10, 100, false);
                    }
                } else {
                    if (this.animating) {
                        this.needsRedraw2 = true;
                        drawLoadingAnimation();
                    } else if (session.gameMode == 1 && jinglePending) {
                        jinglePending = false;
                        playJingle(true);
                    }
                    if (advanceBlink(500)) {
                        textRenderers[0].setPalette(0);
                    } else {
                        textRenderers[0].setPalette(1);
                    }
                    int timeUp = 0;
                    // Results stay on screen for at least 3000 of loadScreenMs before moving on.
                    if (loadScreenMs > 3000L)
                        timeUp = 1;
                    if (timeUp == 1) {
                        clearKeys();
                        if (!this.hasScript && session.gameMode == 1)
                            playJingle(true);
                        this.scheduledAction = -1;
                        message = null;
                        messageOnScreen = false;
                        messageTimer = 0;
                        // In a normal round, a single active player restarts straight away, while
                        // several go through phase 15. A table left for the menu or a suspended
                        // career tournament clears its flag and resumes in resumeTableState.
                        if (!tableLeftForMenu && !careerTableSuspended) {
                            if (session.getActiveCount() == 1) {
                                resolveHandOutcome(true, true);
                                enterGameState(16);
                                this.hasScript = false;
                                this.bonusActive = false;
                            } else {
                                enterGameState(15);
                            }
                        } else {
                            if (tableLeftForMenu)
                                tableLeftForMenu = false;
                            if (careerTableSuspended)
                                careerTableSuspended = false;
                            this.dirty2 = false;
                            this.needsRedraw2 = true;
                            setState(resumeTableState);
                            enterGameState(16);
                            this.hasScript = false;
                            this.bonusActive = false;
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                break;
            case 15:
                // Only one of animating or cardsDealt is cleared per pass. A round that was
                // neither is reset, and ended is set unless a script or bonus was active.
                if (!this.animating && !this.cardsDealt) {
                    if (this.hasScript || this.bonusActive) {
                        this.allowRetry = false;
                    } else {
                        resetRecords();
                        this.allowRetry = false;
                        ended = true;
                    }
                } else if (this.animating) {
                    this.animating = false;
                } else if (this.cardsDealt) {
                    this.cardsDealt = false;
                }
                menuReady = true;
                this.dirty2 = false;
                this.needsRedraw2 = true;
                setSoftKeyLabels(4, -1);
                setState((byte) 1);
                enterGameState(16);
                pauseReturnState = -1;
                this.hasScript = false;
                this.bonusActive = false;
                break;
            case 16:
                // The timer advances only while dirty2 is clear. paintHud may set dirty2 or use
                // up the time within the same frame, which is why both are checked again below.
                if (!this.dirty2) {
                    paintHud();
                    if (isPlayingState())
                        drawLabel(textRenderers[0], 0, new StringBuffer().append(getText(458)).append((timeLimitMs + 500L) / 1000L).toString(), 238, 20, 24);
                    int timeUp;
                    if (timeLimitMs <= 0L) {
                        resetGame(false);
                        timeUp = 1;
                    } else if (this.dirty2) {
                        timeUp = (timeLimitMs <= 0L) ? 1 : 0;
                    } else if (isPlayingState()) {
                        // elapsedMs2 is updated every timed frame. If it is stale on entry, the
                        // first delta is over 500 and gets dropped instead of taking away time.
                        long now = System.currentTimeMillis();
                        long delta = now - elapsedMs2;
                        elapsedMs2 = now;
                        // Ignore long pauses and clock jumps.
                        if (delta > 500L || delta < 0L)
                            delta = 0L;
                        timeLimitMs -= delta;
                        if (timeLimitMs <= 0L)
                            resetGame(false);
                        timeUp = (timeLimitMs <= 0L) ? 1 : 0;
                    } else {
                        timeUp = 0;
                    }
                    // When time runs out, updateState is skipped for this frame.
                    if (timeUp != 0)
                        break;
                }
                updateState();
                break;
            case 19:
                // Two headings per language, kept in pairs at 2i and 2i+1, so 5 suffixes fill all
                // 10 slots. The loop leaves dialogText on the last suffix.
                headingTexts = new String[10];
                for (int i = 0; i < this.languageSuffixes.length; i++) {
                    dialogText = this.languageSuffixes[i];
                    loadTextPack(dialogText, 2);
                    headingTexts[i << 1] = getText(251);
                    headingTexts[(i << 1) + 1] = getText(252);
                }
                loadSettings();
                loadProgress();
                loadScores();
                loadUnlocks();
                loadOptions();
                loadStats();
                // The stored setting is 1-based, so 0 means unset and becomes -1.
                difficultyLevel = readSaveByte(2) - 1;
                languageNumber = difficultyLevel + 1;
                if (difficultyLevel == -1) {
                    // The language is saved only when the device locale matched an entry.
                    difficultyLevel = LocaleMatcher.matchLocale(LocaleCodes.localeCodes);
                    languageNumber = difficultyLevel + 1;
                    if (difficultyLevel != -1)
                        writeSaveRecord(2);
                }
                finishLoading();
                if (difficultyLevel != -1) {
                    loadLanguage();
                    enterGameState(4);
                    break;
                }
                // No language could be determined, so the first suffix is used as a default and
                // the language screen opens. Its 5 items match languageSuffixes.
                difficultyLevel = 0;
                languageNumber = difficultyLevel + 1;
                dialogText = this.languageSuffixes[difficultyLevel];
                this.needsRedraw2 = true;
                mOpenMenu(18);
                enterGameState(9);
                this.focusIndex = difficultyLevel;
                this.menuItemCount = 5;
                break;
            case 20:
                quitApplication();
                break;
            case 22:
                stepResultsScreen();
                if (this.bonus > 0) {
                    updateBonus();
                    drawBonus();
                }
                break;
            case 25: {
                setSoftKeyLabels(-1, -1);
                // Start the transition queued in loopCount.
                int transition = loopCount;
                transitionDone = false;
                progressVisible = true;
                frame = 0;
                transitionType = transition;
                // Only type 1 sets a length (32). Other types keep the previous transitionLength.
                switch (transition) {
                    case 1:
                        transitionLength = 32;
                        break;
                    default:
                        break;
                }
                progressClear = true;
                waitingNext = true;
                if (session != null && careerTableSuspended) {
                    careerTableSuspended = false;
                    if (actionLocked)
                        actionLocked = false;
                    // A failed save is ignored so the transition still starts.
                    try {
                        saveSession(true);
                    } catch (Exception ex) {}
                }
                enterGameState(26);
                drawProgress();
                break;
            }
            case 26:
                loadStep();
                // transitionDone is cleared when the transition starts. Once it is set again, the
                // transition ends in stateAfterTransition.
                if (progressVisible && transitionDone) {
                    progressVisible = false;
                    lessonLoadPending = true;
                    enterGameState(stateAfterTransition);
                }
                drawProgress();
                break;
            case 27:
                mOpenMenu(134);
                transitioning = true;
                this.needsRedraw2 = true;
                SoundPlayer.stopAll();
                enterGameState(28);
                break;
            case 28:
                try {
                    // An exception from updateMenu is logged so flushScreen still runs this frame.
                    updateMenu();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Error : ").append(ex.getMessage()).toString());
                }
                flushScreen();
                break;
            case 33:
                startLesson();
                break;
            case 34: {
                // continuePromptBlink cycles 0 to 29 here, and needsRedraw2 is set each time it wraps to
                // 0.
                continuePromptBlink = (continuePromptBlink + 1) % 30;
                int key = getKey();
                input: {
                    // While countdownMs is non-negative the stage banner is showing. Keys 5, 11
                    // and 19 skip it. Any other frame counts it down by frameTime.
                    if (countdownMs >= 0L) {
                        if (key != 5 && key != 11 && key != 19) {
                            countdownMs -= frameTime;
                            frameIntervalMs -= frameTime;
                            if (countdownMs > 0L) {
                                graphics.setClip(0, 0, 240, 320);
                                drawBottomBar(graphics);
                                graphics.setClip(0, 0, 240, 200);
                                setColor(0);
                                fillRect(0, 0, 240, 200);
                                graphics.setClip(0, 0, 240, 320);
                                drawBanner(graphics);
                                flushScreen();
                                // Leaving the labelled block skips all line navigation and
                                // updateScripts for this frame. Countdown is still non-negative, so
                                // the scene drawing below is skipped too.
                                break input;
                            }
                            // On the frame the countdown runs out, control falls through into
                            // normal input handling. The key read this frame is still live.
                            frameIntervalMs = -1L;
                            doubleSize = false;
                            bannerActive = false;
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            setSoftKeyLabels(4, hasHint() ? 9 : -1);
                        } else {
                            // Clearing key stops the skip press from also acting as a confirm or
                            // help key below.
                            key = -1;
                            doubleSize = false;
                            bannerActive = false;
                            frameIntervalMs = -1L;
                            countdownMs = -1L;
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            setSoftKeyLabels(4, hasHint() ? 9 : -1);
                        }
                    }
                    // Until dialogAnimDone is set, the arrow is hidden for 14 of every 26 ticks
                    // (remainder 0 to 13) and a background redraw is requested. After that it
                    // stays on.
                    if (!dialogAnimDone && dialogTicks % 26 <= 13) {
                        setRightSoftKeyLabel(-1);
                        redrawFlags |= 0x41;
                    } else {
                        setRightSoftKeyLabel(9);
                    }
                    dialogTicks++;
                    // Both exits store 33 as the state to come back to, not 34. Re-entering runs
                    // the stage intro again. Help also keeps currentPageIndex in savedPageIndex, which phase
                    // 51 restores.
                    if (key == 18 || pauseRequested) {
                        pauseReturnState = 33;
                        flags |= 0x2000;
                        enterGameState(27);
                        redrawFlags = 0;
                    } else if (key == 19) {
                        pauseReturnState = 33;
                        flags |= 0x2000;
                        savedPageIndex = currentPageIndex;
                        enterGameState(49);
                    }
                    // Confirm skips the typing only for dialog types 0 and 1, and only once
                    // blinkTicks has reached 13.
                    if ((lessonDialogType == 0 || lessonDialogType == 1) && (key == 5 || key == 11) && blinkTicks >= 13)
                        closeDialog();
                    if (scriptMode != 6) {
                        int previous = currentPageIndex;
                        if (key != 8 && key != 1) {
                            if (key == 12 || key == 4 || key == 2 || key == 14) {
                                // Keys 12 and 4 step forward through lines already reached
                                // (highlightLine >= currentPageIndex) without running the script.
                                // waitLimit always records the furthest line reached.
                                if (highlightLine >= currentPageIndex && (key == 12 || key == 4) && currentPageIndex < totalPages - 1) {
                                    currentPageIndex++;
                                    if (waitLimit < currentPageIndex)
                                        waitLimit = currentPageIndex;
                                    if ((flags & 0x8000) != 0)
                                        flags &= 0xFFFF7FFF;
                                } else if (currentPageIndex <= totalPages - 1) {
                                    if (scriptMode != 5 && scriptMode != 3)
                                        runScript();
                                    // In scriptMode 5, the line equal to waitLimit holds the
                                    // reader. Forward keys then move through choices, or reset
                                    // modeTimer to 0 when there are none.
                                    if (scriptMode == 5 && waitLimit == currentPageIndex || scriptMode == 6) {
                                        if (hasChoices && choiceCursor < choiceCount) {
                                            redrawFlags |= 0x200;
                                            choiceCursor++;
                                        } else {
                                            modeTimer = (scriptMode == 6) ? modeTimer : 0;
                                        }
                                    } else if (currentPageIndex < totalPages - 1) {
                                        if (hasChoices && choiceCursor < choiceCount) {
                                            redrawFlags |= 0x200;
                                            choiceCursor++;
                                        } else {
                                            currentPageIndex++;
                                            if (waitLimit < currentPageIndex)
                                                waitLimit = currentPageIndex;
                                        }
                                    }
                                }
                            } else if ((key == 5 || key == 11) && currentPageIndex <= totalPages - 1) {
                                if (scriptMode != 5 && scriptMode != 3)
                                    runScript();
                                if (scriptMode == 5 && waitLimit == currentPageIndex || scriptMode == 6) {
                                    if (lineFinished) {
                                        // Jump to the end of the current line segment.
                                        int end;
                                        // Character 35 is '#'. For example, with "ab#cd" charPos
                                        // jumps to 2, which ends the typing at the segment marker
                                        // rather than at the end of the line.
                                        if ((end = currentLine.indexOf(35)) == -1)
                                            end = currentLine.length();
                                        charPos = end;
                                    } else {
                                        modeTimer = (scriptMode == 6) ? modeTimer : 0;
                                    }
                                } else if (currentPageIndex < totalPages - 1) {
                                    if (lineFinished) {
                                        charPos = currentLine.length();
                                    } else {
                                        currentPageIndex++;
                                        if (waitLimit < currentPageIndex)
                                            waitLimit = currentPageIndex;
                                    }
                                } else if (lineFinished) {
                                    charPos = currentLine.length();
                                } else {
                                    // Last line read: mark the stage as done in the save data.
                                    completedStageBits = readShort(this.saveBuffer, 783);
                                    int bit = stageBitIndex(worldIndex, stageIndex);
                                    completedStageBits |= 1 << bit;
                                    writeShort(this.saveBuffer, 783, completedStageBits);
                                    markStageCompleted(worldIndex, stageIndex);
                                    enterGameState(35);
                                }
                            }
                        } else if (hasChoices && choiceCursor > 0) {
                            redrawFlags |= 0x200;
                            choiceCursor--;
                        }
                        int current = currentPageIndex;
                        // lineFlags holds a script id per line. Moving onto a line with a
                        // different id restarts that script at the new line. The values 100 and -1
                        // never trigger a restart.
                        if (levelLoaded) {
                            initLessonTable();
                        } else if (previous != current && lineFlags[previous] != lineFlags[current] && lineFlags[current] != 100 && lineFlags[current] != -1) {
                            initLessonTable();
                            endScriptWait();
                            dealingCards = false;
                            scriptMode = 8;
                            refreshOffsets(activeScript);
                            scriptCursors[activeScript] = (short) lineFlags[currentPageIndex];
                            scriptTimers[activeScript] = 0;
                            waitLimit = currentPageIndex;
                        } else if (lineFlags[currentPageIndex] == 100) {
                            lineFlags[currentPageIndex] = -1;
                            waitCounter--;
                        }
                        if (current != previous) {
                            rateC = -1;
                            flags |= 0x200;
                            redrawFlags |= 0x1000;
                        }
                    }
                    updateScripts();
                }
                if (countdownMs < 0L) {
                    if (!transitioning || (redrawFlags & 0x2000) != 0) {
                        paintScene(graphics);
                        // The stage is rendered into backGraphics, and graphics is pointed back at
                        // the saved target afterwards. Setting 0x40 then asks for backgroundImage
                        // to be blitted into the lower band.
                        if ((redrawFlags & 0x200) != 0 || (redrawFlags & 0x1000) != 0 || (flags & 0x10) != 0) {
                            if (graphics != backGraphics) {
                                savedGraphics = graphics;
                                graphics = backGraphics;
                            }
                            graphics.setClip(0, 0, 240, 320);
                            drawBottomBar(graphics);
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            graphics.setClip(0, 181, 240, 139);
                            // Restore only when the swap above took effect, so a frame that
                            // already drew into backGraphics keeps it.
                            if (graphics == backGraphics)
                                graphics = savedGraphics;
                            redrawFlags &= 0xFFFFFDFF;
                            redrawFlags &= 0xFFFFEFFF;
                            redrawFlags |= 0x40;
                        }
                        // Bits 0x40 and 0x1 both force the blit. 0x40 is cleared once used, and
                        // 0x1 is cleared at the end of every frame.
                        if ((redrawFlags & 0x41) != 0) {
                            // The band from y 181 with height 139 reaches exactly the bottom of
                            // the 320-pixel screen.
                            graphics.setClip(0, 181, 240, 139);
                            graphics.drawImage(backgroundImage, 0, 0, 0);
                            redrawFlags |= 0x2;
                            redrawFlags &= 0xFFFFFFBF;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        if (showLessonText) {
                            textRenderers[0].setPalette(0);
                            drawPage(currentPageIndex, true, 1);
                            drawArrows(currentPageIndex, 1, true);
                        }
                        // Header text id is 519 plus the stage's index.
                        drawHeader(graphics, 1, -1, 512, 4, 519 + computeOffset(worldIndex, stageIndex));
                        graphics.setClip(0, 0, 240, 320);
                        flushScreen();
                    }
                }
                if (continuePromptBlink == 0)
                    this.needsRedraw2 = true;
                break;
            }
            case 35:
                textRenderers[0].setStyle(5);
                // Coming back from the pause menu restores the menu origin saved in phase 37.
                // Otherwise a new quiz opens.
                if ((flags & 0x2000) != 0) {
                    setSoftKeyLabels(this.savedSoftKeyLeft, this.savedSoftKeyRight);
                } else {
                    currentEntry = -1;
                    setSoftKeyLabels(-1, 2);
                    enterQuizState(1);
                }
                flags &= 0xFFFFDFFF;
                redrawFlags |= 0x300;
                redrawFlags |= 0x100;
                redrawFlags |= 0x200;
                redrawFlags &= 0xFFFFDFFF;
                showStackAmounts = false;
                enterGameState(37);
                break;
            case 36:
                flags &= 0xFFFFDFFF;
                setSoftKeyLabels(4, -1);
                redrawFlags |= 0x300;
                redrawFlags |= 0x100;
                redrawFlags |= 0x200;
                redrawFlags &= 0xFFFFDFFF;
                enterGameState(37);
                break;
            case 37: {
                int key = getKey();
                // Pausing is blocked while classroomPhase is 1. The current page index is saved as
                // menuOrigin for phase 35.
                if ((key == 18 || pauseRequested) && classroomPhase != 1) {
                    pauseReturnState = 35;
                    flags |= 0x2000;
                    this.savedSoftKeyLeft = softKeyLeftLabel;
                    this.savedSoftKeyRight = softKeyRightLabel;
                    enterGameState(27);
                    redrawFlags = 0;
                } else {
                    updateQuiz(key);
                }
                drawQuiz(graphics);
                flushScreen();
                break;
            }
            case 38: {
                clearKeys();
                // enterQuizState(2) went one past the last entry to get here; the results page
                // follows the last entry (chooseScoreText's divisor and closing remark read it).
                currentEntry--;
                listCursor = 0;
                resultRevealMs = 0;
                averageTimeShown = false;
                countShown = false;
                gradeShown = false;
                remarkShown = false;
                int percent;
                // Integer percent of correctAnswerCount over answeredCount, for example 7 of 9 gives 77. A
                // answeredCount of 0 throws ArithmeticException. A result of 0 is raised to 1.
                if ((percent = 100 * correctAnswerCount / answeredCount) == 0)
                    percent = 1;
                resultGrade = scoreBand(percent);
                // bestStageScores holds bytes, so it keeps the best percent per stage. It is written
                // and saved only when the new value is strictly higher.
                if (percent > bestStageScores[computeOffset(worldIndex, stageIndex)]) {
                    bestStageScores[computeOffset(worldIndex, stageIndex)] = (byte) percent;
                    saveScores();
                }
                setListItems(3, quizResultsMenuItems, 3, false);
                listTitleTextId = 279;
                menuState = 0;
                setSoftKeyLabels(-1, 3);
                setDrawColor(1509949440);
                redrawFlags |= 0x300;
                redrawFlags |= 0x10;
                redrawFlags |= 0x1;
                // The quiz left the screen clip on the soft-key band; the results page is blitted whole.
                graphics.setClip(0, 0, 240, 320);
                enterGameState(39);
                break;
            }
            case 39: {
                int key = getKey();
                if (menuState == 0) {
                    // Operator precedence groups this as (all four shown AND key 19) OR key 5 OR
                    // key 11. So 5 and 11 always get in, while 19 only works once every result
                    // field has been revealed.
                    if (averageTimeShown && countShown && gradeShown && remarkShown && key == 19 || key == 5 || key == 11) {
                        // The first confirm press while fields are still revealing shows all of
                        // them at once. Only a later press turns to page 1.
                        if (averageTimeShown && countShown && gradeShown && remarkShown) {
                            currentPageIndex = 1;
                            menuState = 1;
                            mOpenMenu(141);
                            transitioning = true;
                            this.needsRedraw2 = true;
                            clearKeys();
                            wrappedText = getShiftedText(resultsPageTextIds[worldIndex][stageIndex]);
                            wrappedText = textRenderers[0].wrap(wrappedText, 190);
                            redrawFlags |= 0x300;
                            redrawFlags |= 0x10;
                            redrawFlags |= 0x4;
                        } else {
                            // The reveal timer jumps to 4001 and all four fields are marked shown
                            // in one step.
                            resultRevealMs = 4001;
                            drawResultScreen();
                            gradeShown = true;
                            averageTimeShown = true;
                            countShown = true;
                            remarkShown = true;
                            flushScreen();
                        }
                    }
                } else if (menuState == 1) {
                    handleCursorKeys();
                    // Choices are accepted only when blinkTicks is 6, that is, when the panel is
                    // fully open.
                    if (blinkTicks == 6 && (key == 18 || key == 5 || key == 11)) {
                        if (listCursor == 0) {
                            // Moves to the next stage, wrapping into the next world once
                            // stageIndex + 1 reaches that world's stage count. worldIndex is not
                            // bounded here.
                            if (stageIndex + 1 >= worldStageCounts[worldIndex]) {
                                stageIndex = 0;
                                worldIndex++;
                            } else {
                                stageIndex++;
                            }
                            currentPageIndex = -1;
                            // Banner texts come from 516 plus the world and 530 plus the stage
                            // index.
                            bannerSub = getText(516 + worldIndex);
                            bannerSubAlt = getText(530 + computeOffset(worldIndex, stageIndex));
                            frameIntervalMs = 4000L;
                            stateAfterTransition = 33;
                            loopCount = 1;
                            transitioning = false;
                        } else if ((listItems[listCursor] & ~listItemFlagBits) != 87 && (listItems[listCursor] & ~listItemFlagBits) != 89) {
                            if ((listItems[listCursor] & ~listItemFlagBits) == 88) {
                                System.out.println("STATE_MENU_MAIN");
                                this.menuLoadSource = 5;
                                classroomFlag = true;
                                setSoftKeyLabels(-1, -1);
                                this.needsRedraw2 = true;
                                enterGameState(8);
                                transitioning = false;
                            }
                        } else {
                            currentPageIndex = -1;
                            stateAfterTransition = 35;
                            loopCount = 1;
                            transitioning = false;
                        }
                    }
                    // On this page, currentPageIndex is reused as the slide direction. Positive opens the
                    // panel up to 6, and negative closes it down to 0. A full close with loopCount
                    // 1 starts the transition in phase 25.
                    if (currentPageIndex > 0) {
                        blinkTicks++;
                        if (blinkTicks > 6) {
                            blinkTicks = 6;
                            currentPageIndex = 0;
                        }
                    } else if (currentPageIndex < 0) {
                        blinkTicks--;
                        if (blinkTicks < 0) {
                            blinkTicks = 0;
                            currentPageIndex = 0;
                            if (loopCount == 1)
                                enterGameState(25);
                        }
                    }
                }
                drawResultScreen();
                break;
            }
            case 40:
                initLayout(5, 70, 230, 120, 0);
                currentPageIndex = 0;
                setSoftKeyLabels(4, -1);
                enterGameState(41);
                break;
            case 41: {
                int key = getKey();
                // Key 19 leaves to phase 29. Keys 10 and 3 move up and keys 12 and 4 move down,
                // within 0 to bodyPageCount - 1.
                if (key == 19) {
                    clearLineCache(0);
                    enterGameState(29);
                } else if (key == 18 || key == 5 || key == 11) {
                    clearLineCache(0);
                    System.out.println("STATE_MENU_MAIN");
                    this.menuLoadSource = 5;
                    classroomFlag = true;
                    setSoftKeyLabels(-1, -1);
                    this.needsRedraw2 = true;
                    enterGameState(8);
                } else if (key == 10 || key == 3) {
                    if (currentPageIndex > 0)
                        currentPageIndex--;
                } else if ((key == 12 || key == 4) && currentPageIndex < bodyPageCount - 1) {
                    currentPageIndex++;
                }
                graphics.setColor(8978312);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                drawBox(5, 70, 230, 120);
                drawPage(currentPageIndex, true, 0);
                drawArrows(currentPageIndex, 0, false);
                flushScreen();
                break;
            }
            case 42:
                initLevel();
                break;
            case 43: {
                if (!doubleSize) {
                    doubleSize = true;
                    bannerSub = new StringBuffer().append(getText(291)).append(" ").append(stageIndex + 1).toString();
                    bannerSubAlt = " ";
                    // This runs only on the first frame of the banner, because doubleSize
                    // guards it. It doubles the countdown, for example 2000 to 4000.
                    countdownMs <<= 1;
                    startBanner(bannerSub, 0, 13, textRenderers[3]);
                }
                int key = getKey();
                if (key == 5 || key == 11 || key == 19) {
                    doubleSize = false;
                    bannerActive = false;
                    setSoftKeyLabels(4, -1);
                    enterGameState(44);
                } else if ((countdownMs -= frameTime) <= 0L) {
                    doubleSize = false;
                    bannerActive = false;
                    setSoftKeyLabels(4, -1);
                    enterGameState(44);
                }
                graphics.setClip(0, 0, 240, 320);
                drawBottomBar(graphics);
                graphics.setClip(0, 0, 240, 200);
                setColor(0);
                fillRect(0, 0, 240, 200);
                graphics.setClip(0, 0, 240, 320);
                drawBanner(graphics);
                flushScreen();
                redrawFlags |= 0x2;
                break;
            }
            case 44: {
                handleCursorKeys();
                int key = getKey();
                if (key == 18 || pauseRequested) {
                    pauseReturnState = 42;
                    flags |= 0x2000;
                    enterGameState(27);
                    redrawFlags = 0;
                } else {
                    handleKey(key);
                }
                if (classroomPhase != 2)
                    updateScripts();
                if (!transitioning || (redrawFlags & 0x2000) != 0) {
                    paintScene(graphics);
                    drawHeader(graphics, 1, -1, -1, 4, -2);
                    graphics.setClip(0, 181, 240, 139);
                    if ((redrawFlags & 0x200) != 0 || (redrawFlags & 0x1000) != 0 || (flags & 0x10) != 0) {
                        if (graphics != backGraphics) {
                            savedGraphics = graphics;
                            graphics = backGraphics;
                        }
                        graphics.setClip(0, 181, 240, 139);
                        drawBottomBar(graphics);
                        drawHeader(graphics, 1, -1, -1, 4, -2);
                        if (classroomPhase == 0) {
                            hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                            if ((flags & 0x400) == 0);
                        } else {
                            textRenderers[0].setPalette(0);
                            textRenderers[0].drawString(graphics, titleText, 20, 206, 0);
                        }
                        graphics.setClip(0, 0, 240, 320);
                        if (graphics == backGraphics)
                            graphics = savedGraphics;
                        redrawFlags &= 0xFFFFFDFF;
                        redrawFlags &= 0xFFFFEFFF;
                        redrawFlags |= 0x4000;
                        redrawFlags |= 0x40;
                    }
                    if ((redrawFlags & 0x41) != 0) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        redrawFlags &= 0xFFFFFFBF;
                        redrawFlags |= 0x2;
                    }
                    if (classroomPhase == 0 && (flags & 0x400) == 0) {
                        drawPage(currentPageIndex, true, 1);
                        if (showNextArrow && currentPageIndex == totalPages - 1) {
                            // continuePromptBlink runs 0 to 30 here, and the "next" text shows on values
                            // 10 and above, which is 21 of every 31 frames.
                            if (++continuePromptBlink > 30)
                                continuePromptBlink = 0;
                            if (continuePromptBlink >= 10) {
                                graphics.setClip(0, 0, 240, 320);
                                String text = getText(24);
                                short[] lines = textRenderers[3].wrapText(text, 140);
                                textRenderers[3].drawWrappedText(graphics, text, lines, screenWidth() >> 1, 95, 0, -1, 3);
                            }
                        }
                    }
                    if (classroomPhase == 1) {
                        if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                            graphics.drawImage(backgroundImage, 0, 0, 0);
                            drawChoiceRows(graphics);
                            redrawFlags &= 0xFFFFBFFF;
                            redrawFlags |= 0x2;
                        }
                    } else if (drawArrows(currentPageIndex, 1, false)) {
                        redrawFlags |= 0x40;
                    }
                    graphics.setClip(0, 0, 240, 320);
                }
                flushScreen();
                break;
            }
            case 47: {
                listCursor = 0;
                menuState = 0;
                blinkTicks = 0;
                resultRevealMs = 0;
                countShown = false;
                // This set has 8 stages. The next one is loaded ahead while the results show.
                if (stageIndex + 1 < 8) {
                    setSoftKeyLabels(5, 3);
                } else {
                    setSoftKeyLabels(5, -1);
                }
                if (stageIndex + 1 < 8)
                    markStageForReload(stageIndex + 1, 0, 1);
                int percent;
                // Same percent rule as phase 38, using votePointsScored over votePointsPossible. These entries
                // use world index 3 in computeOffset.
                if ((percent = 100 * votePointsScored / votePointsPossible) == 0)
                    percent = 1;
                resultGrade = scoreBand(percent);
                int entry = computeOffset(3, stageIndex);
                if (percent > bestStageScores[entry]) {
                    bestStageScores[entry] = (byte) percent;
                    saveScores();
                }
                setListItems(3, choiceResultsMenuItems, 3, false);
                listTitleTextId = 279;
                redrawFlags |= 0x300;
                redrawFlags |= 0x10;
                redrawFlags |= 0x1;
                redrawFlags |= 0x4;
                redrawFlags |= 0x8;
                setSoftKeyLabels(1, -1);
                enterGameState(48);
                break;
            }
            case 48: {
                int key = getKey();
                handleCursorKeys();
                if (key == 18 || key == 5 || key == 11) {
                    if (!countShown) {
                        // The count reveal jumps to 1001 instead of waiting.
                        resultRevealMs = 1001;
                        drawScoreScreen();
                    } else if (blinkTicks == 6) {
                        // Cursor 0 goes to the next stage, only when one exists. Cursor 1 replays
                        // the current stage, and any other value returns to the menu with
                        // menuLoadSource 6.
                        if (listCursor == 0) {
                            if (stageIndex + 1 < 8) {
                                stageIndex++;
                                try {
                                    // A failed text load is ignored so the stage still loads.
                                    loadTextSection(dialogText, 1, 14 + stageIndex);
                                } catch (Exception ex) {}
                                markStageForReload(stageIndex, 0, 1);
                                enterGameState(42);
                            }
                        } else if (listCursor == 1) {
                            enterGameState(42);
                        } else {
                            this.menuLoadSource = 6;
                            setSoftKeyLabels(-1, -1);
                            this.needsRedraw2 = true;
                            classroomFlag = true;
                            enterGameState(8);
                        }
                    }
                }
                drawScoreScreen();
                break;
            }
            case 49:
                textRenderers[0].setStyle(9);
                // The help intro (phase 50) is shown only until dialogAnimDone has been set. After
                // that, help opens directly on phase 51.
                if (dialogAnimDone) {
                    setSoftKeyLabels(-1, 5);
                } else {
                    setSoftKeyLabels(1, -1);
                }
                textRenderers[3].setPalette(4);
                hudIcons[18].setPalette(1);
                hudSprites[7].setPalette(0);
                hudSprites[7].setPalette(0);
                currentPageIndex = 0;
                countdownMs = 0L;
                ensureSortedGlossary();
                initGlossaryList();
                classroomPhase = 4;
                wrappedText = null;
                glossaryArrows = new ImageLayer[2];
                glossaryArrows[0] = new ImageLayer(sprites[0], 0, 0);
                glossaryArrows[1] = new ImageLayer(sprites[0], 0, 0);
                glossaryArrows[0].playSequence(2, -1);
                glossaryArrows[1].playSequence(3, -1);
                glossaryArrows[0].setImage(backgroundImage, 0, 0);
                glossaryArrows[1].setImage(backgroundImage, 0, 0);
                glossaryArrows[0].setOffset(120, 167);
                glossaryArrows[1].setOffset(120, 62);
                setDrawColor(-1107296256);
                // The quiz left the screen clip on the soft-key band; the glossary is blitted whole.
                graphics.setClip(0, 0, 240, 320);
                redrawFlags |= 0x300;
                redrawFlags |= 0x1000;
                if (dialogAnimDone) {
                    enterGameState(51);
                } else {
                    enterGameState(50);
                }
                break;
            case 50: {
                int key = getKey();
                // dialogAnimDone is static and set on the first intro frame, so the intro is seen
                // once per run.
                dialogAnimDone = true;
                this.updateHelpIntro();
                if (key == 18 || key == 5 || key == 11) {
                    setSoftKeyLabels(-1, 5);
                    redrawFlags |= 0x300;
                    redrawFlags |= 0x1000;
                    enterGameState(51);
                }
                // The key above may already have moved on to phase 51. In that case this frame
                // draws nothing.
                if (GameMain.gameState == 50) {
                    if (graphics != backGraphics) {
                        savedGraphics = graphics;
                        graphics = backGraphics;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    // Exceptions are caught so the graphics target is always restored below.
                    try {
                        drawBackground();
                        this.showMessage(getText(45));
                    } catch (Exception ex) {}
                    if (graphics == backGraphics)
                        graphics = savedGraphics;
                    redrawFlags &= 0xFFFFFCFF;
                    flags &= 0xFFFFFDFF;
                    redrawFlags &= 0xFFFFEFFF;
                    redrawFlags |= 0x10;
                    // 0x10 was set just above, so the intro text is drawn every frame of this
                    // phase.
                    if ((redrawFlags & 0x10) != 0 || (redrawFlags & 0x4) != 0 || (redrawFlags & 0x1) != 0) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                        wrappedText = textRenderers[0].wrap(getText(372), 222);
                        textRenderers[0].measure(wrappedText);
                        textRenderers[0].setPalette(0);
                        textRenderers[0].drawString(graphics, wrappedText, 120, 160, 3);
                        redrawFlags &= 0xFFFFFFEF;
                    }
                    flushScreen();
                }
                break;
            }
            case 51: {
                if (handleGlossaryKeys()) {
                    countdownMs = 0L;
                    if (showScrollbar) {
                        classroomPhase = 4;
                    } else {
                        classroomPhase = 0;
                    }
                }
                int key = getKey();
                if (key == 19) {
                    SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                    // linkedTermCount is kept only when help was opened from the stage dialog (33).
                    if (pauseReturnState != 33)
                        linkedTermCount = 0;
                    // In a battle, state is kept in lastKey and pauseReturnState is cleared before
                    // resuming.
                    if (tableLeftForMenu) {
                        this.lastKey = this.state;
                        pauseReturnState = -1;
                        returnToTable();
                    } else {
                        currentPageIndex = savedPageIndex;
                        // Returning to phase 8 needs menuLoadSource 5 and classroomFlag so loading
                        // ends on menuStack slot 0.
                        if (pauseReturnState == 8) {
                            this.menuLoadSource = 5;
                            classroomFlag = true;
                        }
                        enterGameState(pauseReturnState);
                    }
                }
                // A full redraw goes into backGraphics, then graphics is switched back and 0x10 asks
                // for the page to be redrawn on top.
                if ((redrawFlags & 0x300) != 0 || (redrawFlags & 0x1000) != 0 || (redrawFlags & 0x1) != 0) {
                    if (graphics != backGraphics) {
                        savedGraphics = graphics;
                        graphics = backGraphics;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    try {
                        drawBackground();
                        this.showMessage(getText(45));
                    } catch (Exception ex) {}
                    if (graphics == backGraphics)
                        graphics = savedGraphics;
                    redrawFlags &= 0xFFFFFCFF;
                    flags &= 0xFFFFFDFF;
                    redrawFlags &= 0xFFFFEFFF;
                    redrawFlags |= 0x10;
                }
                if ((redrawFlags & 0x10) != 0 || (redrawFlags & 0x4) != 0 || (redrawFlags & 0x1) != 0) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    drawGlossaryList();
                    redrawFlags &= 0xFFFFFFEF;
                }
                drawGlossaryArrows();
                flushScreen();
                break;
            }
            default:
                break;
        }
        // Bit 0x1 lasts exactly one frame whatever state ran. endFrame runs on every path,
        // including the default case.
        redrawFlags &= 0xFFFFFFFE;
        endFrame();
    }
/**
 * Betting input and phase handling for the seat held in actor. Most of the state is static and
 * shared by all instances.
 */
    /**
     * previousPhase must be read before gameState is overwritten. loadingStepIndex is reset for
     * every phase. Phase 12 returns early with a redraw and a cleared menu selection. Phases 8,
     * 26, 13 and 3 stop sound channel 0. Phase 9 queues clip 0 only when no cards are counted,
     * channel 0 is idle and the previous phase was not 7.
     */
    private void enterGameState(int newGameState) {
        loadingStepIndex = 0;
        GameMain.previousPhase = GameMain.gameState;
        GameMain.gameState = newGameState;
        if (newGameState == 8) {
            pauseReturnState = -1;
        }
        if (GameMain.gameState == 12) {
            needsRedraw2 = true;
            setSoftKeyLabels(-1, -1);
            return;
        }
        if (GameMain.gameState != 8 && GameMain.gameState != 26 && GameMain.gameState != 13
                && GameMain.gameState != 3) {
            if (GameMain.gameState == 9 && currentMenuId == 0 && !SoundPlayer.isStarted(0)
                    && GameMain.previousPhase != 7) {
                SoundPlayer.enqueue(0, 0, 1, soundOptionOn ? 100 : 0, 0);
                return;
            }
            if (GameMain.gameState == 16 || GameMain.gameState == 37 || GameMain.gameState == 34
                    || GameMain.gameState == 44) {
                finishedFlag = true;
            }
            return;
        }
        SoundPlayer.stopChannel(0);
    }

    /**
     * Mode 2 updates no seats. Every taken seat updates, and active seats then also update their
     * hand.
     */
    private static void updateAllSeats() {
        if (session.getGameMode() == 2) {
            return;
        }
        for (int i = 0; i < session.getSeatCount(); i++) {
            if (session.isSeatTaken(i)) {
                Actor s = session.getSeat(i);
                if (s.isActive()) {
                    s.clearPose();
                    s.updateHand();
                } else {
                    s.clearPose();
                }
            }
        }
    }

    /**
     * Action 4 and unknown actions queue nothing. At action 5, clip 14 is queued first; channel 0 is
     * then stopped when the hand is over and it is playing anything other than clip 3.
     */
    private void playActionSound(boolean showWinningCards) {
        switch (session.getCurrentSeat().getActionCode()) {
            case 0:
                SoundPlayer.enqueue(0, 13, 1, soundOptionOn ? 100 : 0, 0);
                return;
            case 1:
                SoundPlayer.enqueue(0, 19, 1, soundOptionOn ? 100 : 0, 0);
                return;
            case 2:
                SoundPlayer.enqueue(0, 13, 1, soundOptionOn ? 100 : 0, 0);
                return;
            case 3:
                SoundPlayer.enqueue(0, 12, 1, soundOptionOn ? 100 : 0, 0);
                break;
            case 5:
                SoundPlayer.enqueue(0, 14, 1, soundOptionOn ? 100 : 0, 0);
                if (session.isHandOver() && SoundPlayer.isStarted(0) && SoundPlayer.getCurrentId(0) != 3) {
                    SoundPlayer.stopChannel(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void resetBlinkTimer() {
        blinkTimer = 0;
        blinkOn = false;
    }

    /**
     * Toggles blinkOn once more than the threshold has built up, dropping the overshoot. With
     * threshold 100 and a delta of 40 the timer reads 40, 80, 120: the third call toggles and
     * restarts at 0.
     */
    private static boolean advanceBlink(int nextBlinkThreshold) {
        blinkTimer += GameMain.frameTime;
        if (blinkTimer > nextBlinkThreshold) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        return blinkOn;
    }

    protected final void refresh() {
        super.refresh();
    }

    /**
     * Makes subState hint run once 600 frameTime units have passed. expected tells that case
     * which path scheduled it. A new call replaces any pending action.
     */
    private void scheduleAction(int hint, int expected) {
        scheduledAction = hint;
        scheduledDelay = 10 * 60;
        expectedAction = expected;
    }

    /**
     * True when nothing is scheduled, when value is not the scheduled one, or during the on half
     * of the blink, so only the scheduled item blinks. Each call advances the shared blink timer.
     */
    private boolean isActionLabelVisible(int value) {
        return scheduledAction == -1 || value != expectedAction || advanceBlink(100);
    }

    /**
     * Runs one frame of betting input for the seat held in actor. It returns true while the turn is
     * still open (waiting for a key, a prompt answer or a scheduled delay) and false once an
     * action is settled.
     */
    private boolean updateBettingInput() {
        if (scheduledAction != -1) {
            boolean paused = true;
            // The delay counts down in frameTime units, so its length in frames depends on the
            // frame time.
            scheduledDelay -= GameMain.frameTime;

            if (scheduledDelay < 0) {
                // The scheduled action is carried out once its delay has run out
                subState = (byte) scheduledAction;

                // What each delayed action does: 0, 6 and 8 apply option 1, 1 sets the raise
                // amount, 2-4 open confirmation prompts, and 9 only resumes. The method keeps
                // returning true wherever paused stays set.
                switch (subState) {
                    case 0:
                        // expectedAction 1 means the action was already set when it was scheduled,
                        // so only the wait was needed. Option 5 is not applied here and keeps the
                        // turn open.
                        if (expectedAction != 1) {
                            byte validActions = actor.getOption(1);

                            if (validActions != 5) {
                                actor.setAction(validActions);

                                if (validActions == 2) {
                                    int amountToCall = session.getCurrentBet() - actor.getBet();
                                    int playerStack = actor.getChips();

                                    // A call never takes more than the stack: owing 80 with 50
                                    // chips wagers 50.
                                    int callAmount = (amountToCall > playerStack) ? playerStack : amountToCall;
                                    actor.setWager(callAmount);
                                }
                                paused = false;
                            }
                            needsRedraw2 = true;
                        } else {
                            paused = false;
                        }
                        break;

                    case 1:
                        // expectedAction 4 follows a submitted raise and ends the turn. Value 1
                        // resets the wager to the minimum raise. Any other value sets one bet
                        // unit, or the whole stack if smaller. In the last two cases the seat
                        // stays in raise mode.
                        if (expectedAction == 4) {
                            paused = false;
                        } else if (expectedAction != 1) {
                            int raiseStep = actor.getChips() - session.getPotTotal();

                            if (raiseStep >= 0) {
                                actor.setWager(session.getPotTotal());
                            } else {
                                actor.setWager(actor.getChips());
                            }
                        } else {
                            int amountToCall = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                            if (actor.getChips() <= amountToCall) {
                                actor.setWager(actor.getChips());
                            } else {
                                actor.setWager(amountToCall);
                            }

                            if ((softKeyRightLabel == 11 || softKeyLeftLabel == 11) && GameEngine2.tipPending) {
                                softKeyLeftLabel = 4;
                            } else {
                                setSoftKeyLabels(4, 5);
                            }
                        }
                        needsRedraw2 = true;
                        break;

                    case 2:
                        confirmFlag = false;
                        needsRedraw2 = true;
                        actionPending = true;
                        actionLocked = true;
                        break;

                    case 3:
                        confirmFlag = false;
                        needsRedraw2 = true;
                        actionPending = true;
                        actionLocked = true;
                        break;

                    case 4:
                        confirmFlag = false;
                        needsRedraw2 = true;
                        actionPending = true;
                        actionLocked = true;
                        break;

                    case 6: {
                        byte validActions = actor.getOption(1);

                        if (validActions != 5) {
                            actor.setAction(validActions);

                            if (validActions == 2) {
                                int amountToCall = session.getCurrentBet() - actor.getBet();
                                int playerStack = actor.getChips();

                                int callAmount = (amountToCall > playerStack) ? playerStack : amountToCall;
                                actor.setWager(callAmount);
                            }
                            paused = false;
                        }
                        needsRedraw2 = true;
                        subState = 0;
                        break;
                    }
                    case 8: {
                        byte validActions = actor.getOption(1);
                        actor.setAction(validActions);

                        if (validActions == 2) {
                            int amountToCall = session.getCurrentBet() - actor.getBet();
                            int playerStack = actor.getChips();

                            int callAmount = (amountToCall > playerStack) ? playerStack : amountToCall;
                            actor.setWager(callAmount);
                        }
                        paused = false;
                        needsRedraw2 = true;
                        subState = 0;
                        break;
                    }
                    case 9:
                        subState = 0;
                        paused = false;
                        break;
                    default:
                        break;
                }

                scheduledAction = -1;
            } else {
                needsRedraw2 = true;
            }

            if (paused) {
                return true;
            }
            autoSave = true;
            return false;
        }

        // A seat with no chips gets action 5, the code also used for all-in, without waiting for
        // input.
        if (actor.getChips() <= 0) {
            actor.setAction((byte) 5);
            return false;
        }

        byte betOrRaiseOption = actor.getOption(0);
        byte checkOrCallOption = actor.getOption(1);
        byte foldOption = actor.getOption(2);

        // Option 6 in all three slots leaves nothing to choose, so the turn ends at once.
        if (betOrRaiseOption == 6 && checkOrCallOption == 6 && foldOption == 6) {
            return false;
        }

        switch (subState) {
            case 0:
                if (!session.tipBlinkStopped) {
                    session.stopTipBlink();
                }

                // dirty marks that the per-turn setup has run. It is cleared whenever an action is
                // scheduled or committed, so the next turn repeats the setup.
                if (!dirty) {
                    autoSave = false;
                    needsRedraw2 = true;
                    blinkTick = 0;
                    dirty = true;

                    // Count the seats still in the hand and those of them that can no longer act
                    int idlePlayers = 0;
                    int activePlayersInHand = 0;
                    for (int i = 0; i < session.seats.length; i++) {
                        Actor s = session.seats[i];
                        if (s != null && s.isActive()) {
                            activePlayersInHand++;
                            if (s.hasNoChips() || s.isAway()) {
                                idlePlayers++;
                            }
                        }
                    }

                    // blinking is false when every seat in the hand is out of chips or away, and
                    // also when none is active. The suggestion menu only opens while blinking is
                    // true.
                    if (activePlayersInHand == idlePlayers) {
                        blinking = false;
                    } else {
                        blinking = true;
                    }
                }

                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0) {
                    // Key routing while no prompt is open. Key 1 or 8 goes to the all-in prompt
                    // below. Key 3 or 10 with valueKeyHeldFrames at 0, or an already confirmed
                    // action, submits option 1. Key 4 or 12 enters raise mode, key 2 or 14 sets
                    // action 4, and otherwise key 17 opens the suggestion menu.
                    if ((GameMain.keyStates[3] >= 0 && GameMain.keyStates[10] >= 0 || valueKeyHeldFrames != 0)
                            && !session.actionConfirmed) {
                        if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                            if (GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                                // advisorOpen keeps the menu from being rebuilt on later frames
                                // while it stays set. actionLocked keeps the menu closed while a
                                // prompt is pending.
                                if (GameMain.keyStates[17] == 1 && !advisorOpen && !actionLocked && blinking) {
                                    chosenOption = -1;
                                    advisorOpen = true;

                                    // Build the list of suggested actions with their amounts
                                    Actor firstSeat = session.seats[0];
                                    int street = session.getStreet();
                                    int callAmount = session.getCurrentBet() - firstSeat.getBet();
                                    int potTotal = session.getPotTotal();
                                    // Suggested amounts are fractions of the pot plus what is owed.
                                    // With a pot of 40 and 10 owed: potShareBet lies between 30 and
                                    // 50, largeBet is 40 with fewer than three players in the hand
                                    // or 36 otherwise, and smallBet is 20. Each amount is passed
                                    // through computeScrollTarget.
                                    int randomPotShare = GameMain.randomInt(potTotal >> 1, potTotal);
                                    int potShareBet = computeScrollTarget(randomPotShare + callAmount, false);
                                    int largeBet;
                                    int largeBetLeadId;

                                    if (session.getActiveCount() < 3) {
                                        largeBet = computeScrollTarget((potTotal >> 1) + (potTotal >> 2) + callAmount, true);
                                        largeBetLeadId = 398;
                                    } else {
                                        largeBet = computeScrollTarget((potTotal << 1) / 3 + callAmount, true);
                                        largeBetLeadId = 399;
                                    }

                                    int smallBet = computeScrollTarget((potTotal >> 2) + callAmount, false);

                                    // Streets 2 and 3 share a layout and street 4 has three
                                    // entries. Any other value leaves optionCount and the label
                                    // arrays as they were. Texts 394 and 395 are used when nothing
                                    // is owed, 392 and 393 otherwise.
                                    switch (street) {
                                        case 1:
                                            optionCount = 4;
                                            advisorOptionTextIds[0] = 382;
                                            advisorOptionTextIds[1] = 384;
                                            advisorOptionTextIds[2] = 383;
                                            advisorOptionTextIds[3] = 385;
                                            advisorDescriptionIds[0] = 387;
                                            advisorDescriptionIds[1] = 389;
                                            advisorDescriptionIds[2] = 388;
                                            advisorDescriptionIds[3] = 390;

                                            if (callAmount == 0) {
                                                advisorActionTexts[0] = GameMain.getText(394);
                                            } else {
                                                advisorActionTexts[0] = GameMain.getText(392);
                                            }
                                            advisorLeadTextIds[0] = 396;

                                            if (callAmount == 0) {
                                                advisorActionTexts[1] = GameMain.getText(395) + " " + formatAmount(potShareBet) + ".";
                                            } else {
                                                advisorActionTexts[1] = GameMain.getText(393) + " " + formatAmount(potShareBet) + ".";
                                            }
                                            advisorLeadTextIds[1] = 397;

                                            if (callAmount == 0) {
                                                advisorActionTexts[2] = GameMain.getText(395) + " " + formatAmount(potShareBet) + ".";
                                            } else {
                                                advisorActionTexts[2] = GameMain.getText(393) + " " + formatAmount(potShareBet) + ".";
                                            }
                                            advisorLeadTextIds[2] = 397;

                                            if (callAmount == 0) {
                                                advisorActionTexts[3] = GameMain.getText(395) + " " + formatAmount(largeBet) + ".";
                                            } else {
                                                advisorActionTexts[3] = GameMain.getText(393) + " " + formatAmount(largeBet) + ".";
                                            }
                                            advisorLeadTextIds[3] = largeBetLeadId;
                                            break;
                                        case 2:
                                        case 3:
                                            optionCount = 4;
                                            advisorOptionTextIds[0] = 382;
                                            advisorOptionTextIds[1] = 386;
                                            advisorOptionTextIds[2] = 383;
                                            advisorOptionTextIds[3] = 385;
                                            advisorDescriptionIds[0] = 387;
                                            advisorDescriptionIds[1] = 391;
                                            advisorDescriptionIds[2] = 388;
                                            advisorDescriptionIds[3] = 390;

                                            if (callAmount == 0) {
                                                advisorActionTexts[0] = GameMain.getText(394);
                                            } else {
                                                advisorActionTexts[0] = GameMain.getText(392);
                                            }
                                            advisorLeadTextIds[0] = 396;

                                            // Seats above level 2 get the smaller raise suggestion
                                            // as their second entry. Others get an entry without
                                            // an amount.
                                            if (firstSeat.getLevel() > 2) {
                                                if (callAmount == 0) {
                                                    advisorActionTexts[1] = GameMain.getText(395) + " " + formatAmount(smallBet) + ".";
                                                } else {
                                                    advisorActionTexts[1] = GameMain.getText(393) + " " + formatAmount(smallBet) + ".";
                                                }
                                                advisorLeadTextIds[1] = 400;
                                            } else {
                                                if (callAmount == 0) {
                                                    advisorActionTexts[1] = GameMain.getText(394);
                                                } else {
                                                    advisorActionTexts[1] = GameMain.getText(392);
                                                }
                                                advisorLeadTextIds[1] = 401;
                                            }

                                            if (callAmount == 0) {
                                                advisorActionTexts[2] = GameMain.getText(395) + " " + formatAmount(potShareBet) + ".";
                                            } else {
                                                advisorActionTexts[2] = GameMain.getText(393) + " " + formatAmount(potShareBet) + ".";
                                            }
                                            advisorLeadTextIds[2] = 397;

                                            if (callAmount == 0) {
                                                advisorActionTexts[3] = GameMain.getText(395) + " " + formatAmount(largeBet) + ".";
                                            } else {
                                                advisorActionTexts[3] = GameMain.getText(393) + " " + formatAmount(largeBet) + ".";
                                            }
                                            advisorLeadTextIds[3] = largeBetLeadId;
                                            break;
                                        case 4:
                                            optionCount = 3;
                                            advisorOptionTextIds[0] = 382;
                                            advisorOptionTextIds[1] = 383;
                                            advisorOptionTextIds[2] = 385;
                                            advisorDescriptionIds[0] = 387;
                                            advisorDescriptionIds[1] = 388;
                                            advisorDescriptionIds[2] = 390;

                                            if (callAmount == 0) {
                                                advisorActionTexts[0] = GameMain.getText(394);
                                            } else {
                                                advisorActionTexts[0] = GameMain.getText(392);
                                            }
                                            advisorLeadTextIds[0] = 396;

                                            if (callAmount == 0) {
                                                advisorActionTexts[1] = GameMain.getText(395) + " " + formatAmount(potShareBet) + ".";
                                            } else {
                                                advisorActionTexts[1] = GameMain.getText(393) + " " + formatAmount(potShareBet) + ".";
                                            }
                                            advisorLeadTextIds[1] = 397;

                                            if (callAmount == 0) {
                                                advisorActionTexts[2] = GameMain.getText(395) + " " + formatAmount(largeBet) + ".";
                                            } else {
                                                advisorActionTexts[2] = GameMain.getText(393) + " " + formatAmount(largeBet) + ".";
                                            }
                                            advisorLeadTextIds[2] = largeBetLeadId;
                                            break;
                                        default:
                                            break;
                                    }
                                    // A failed save is ignored, so the menu still counts as
                                    // opened.
                                    try {
                                        openPendingSidePanel();
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            }

                            // When something is still owed and the seat is not all in, action 4 is
                            // applied after the delay. Otherwise the subState 3 prompt asks first,
                            // with its answer preset to no.
                            actor.setAction((byte) 4);
                            if (session.getCurrentBet() - actor.getBet() != 0 && !actor.isAllIn()) {
                                if (dirty) {
                                    dirty = false;
                                }
                                scheduleAction(0, 1);
                                break;
                            }
                            confirmFlag = false;
                            scheduleAction(3, 1);
                            break;
                        }

                        // The opening raise is what is owed plus the minimum raise. A stack no
                        // larger than that commits all chips with action 5.
                        if (betOrRaiseOption == 0 || betOrRaiseOption == 1) {
                            int amountToCall = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                            if (actor.getChips() <= amountToCall) {
                                actor.setAction((byte) 5);
                                actor.setWager(actor.getChips());
                            } else {
                                actor.setAction(betOrRaiseOption);
                                actor.setWager(amountToCall);
                            }
                            subState = 1;
                            minRaiseTotal = amountToCall + actor.getBet();
                            // -1 makes the up/down adjustments and the acceleration counter inert
                            // until key 3, 10, 4 or 12 is released, which resets it to 0 at the
                            // end of this method. This stops the key 4/12 press that opened raise
                            // mode from also raising the amount.
                            valueKeyHeldFrames = -1;
                            if ((softKeyRightLabel == 11 || softKeyLeftLabel == 11) && GameEngine2.tipPending) {
                                softKeyLeftLabel = 4;
                            } else {
                                setSoftKeyLabels(4, 5);
                            }
                        }
                        needsRedraw2 = true;
                        break;
                    }

                    // The seat's option 1 is applied after the delay if the engine gives neither
                    // warning or the warning was already confirmed. Otherwise the subState 4
                    // prompt asks first. actionConfirmed is cleared here, so the next action warns
                    // again.
                    if (checkOrCallOption != 6) {
                        session.checkWarnings(checkOrCallOption);
                        if (!session.raiseWarning && !session.callWarning || session.actionConfirmed) {
                            if (dirty) {
                                dirty = false;
                            }
                            session.actionConfirmed = false;
                            scheduleAction(subState, 2);
                            break;
                        }
                        scheduleAction(4, 2);
                    }
                    break;
                }

                // The current subState is saved in subStateBeforeAllIn so that a cancelled all-in prompt
                // returns to it.
                if (betOrRaiseOption != 6) {
                    subStateBeforeAllIn = subState;
                    scheduleAction(2, 0);
                    session.checkWarnings(5);
                }
                break;

            case 1: {
                // Holding the keys makes the amount change faster
                if ((GameMain.isKeyHeld(3) || GameMain.isKeyHeld(10) || GameMain.isKeyHeld(4) || GameMain.isKeyHeld(12))
                        && valueKeyHeldFrames >= 0) {
                    valueKeyHeldFrames++;
                }

                if (!dirty) {
                    dirty = true;
                }

                int raiseStep;

                // Step size by valueKeyHeldFrames: 0-9 gives the small step, 10-19 the large step,
                // 20-39 twice it, 40-79 four times it, and 80 or more eight times it. With a large
                // step of 10 that is 10, 20, 40, 80.
                if (valueKeyHeldFrames < 10) {
                    raiseStep = session.getSmallStep();
                } else if (valueKeyHeldFrames < 20) {
                    raiseStep = session.getLargeStep();
                } else if (valueKeyHeldFrames < 40) {
                    raiseStep = session.getLargeStep() << 1;
                } else if (valueKeyHeldFrames < 80) {
                    raiseStep = session.getLargeStep() << 2;
                } else {
                    raiseStep = session.getLargeStep() << 3;
                }

                // A key state triggers a step when it is negative, or positive and a multiple of
                // 4. A held key therefore repeats at counts 4, 8, 12 and so on. A negative state
                // also restarts the acceleration.
                if ((GameMain.keyStates[3] != 0 && (GameMain.keyStates[3] < 0 || (GameMain.keyStates[3] & 3) == 0)
                        || GameMain.keyStates[10] != 0 && (GameMain.keyStates[10] < 0 || (GameMain.keyStates[10] & 3) == 0))
                        && valueKeyHeldFrames >= 0) {
                    if (GameMain.keyStates[3] < 0 || GameMain.keyStates[10] < 0) {
                        valueKeyHeldFrames = 0;
                    }

                    GameMain.clearKeys();

                    int minAllowed = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();

                    // Lowering never goes under the minimum raise. A step that would cross it
                    // clamps to minAllowed, and pressing down while already at or below it leaves
                    // raise mode through leaveRaiseMode. Example: minAllowed 60, wager 70, step 20
                    // gives 60, and the next press finishes the turn.
                    if (actor.getWager() - raiseStep > minAllowed) {
                        actor.addWager(-raiseStep);
                    } else if (actor.getWager() <= minAllowed) {
                        leaveRaiseMode();
                    } else {
                        actor.setWager(minAllowed);
                    }

                    needsRedraw2 = true;
                } else if ((GameMain.keyStates[4] != 0 && (GameMain.keyStates[4] < 0 || (GameMain.keyStates[4] & 3) == 0)
                        || GameMain.keyStates[12] != 0 && (GameMain.keyStates[12] < 0 || (GameMain.keyStates[12] & 3) == 0))
                        && valueKeyHeldFrames >= 0) {
                    if (GameMain.keyStates[4] < 0 || GameMain.keyStates[12] < 0) {
                        valueKeyHeldFrames = 0;
                    }

                    GameMain.clearKeys();

                    int availableBet = session.getCurrentBet() - actor.getBet() + session.getMaxRaiseAmount();

                    // Raising is capped by both the table maximum and the stack. Example: owed 20
                    // and max raise 100 give a cap of 120. With wager 110 and step 20 the wager
                    // becomes 120 with 500 or 125 chips, and 115 with 115 chips.
                    if (actor.getWager() + raiseStep < availableBet && actor.getWager() + raiseStep < actor.getChips()) {
                        actor.addWager(raiseStep);
                    } else if (availableBet < actor.getChips()) {
                        actor.setWager(availableBet);
                    } else {
                        actor.setWager(actor.getChips());
                    }

                    needsRedraw2 = true;
                } else if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0) {
                    if (GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                        if (GameMain.keyStates[5] >= 0 && GameMain.keyStates[11] >= 0) {
                            // With no other key down, key 19 leaves raise mode with option 1 and
                            // the owed amount.
                            if (GameMain.keyStates[19] < 0) {
                                setSoftKeyLabels(4, -1);
                                leaveRaiseMode();
                            }
                        } else {
                            // Key 5 or 11 submits the raise. Delayed case 1 with expectedAction 4
                            // then ends the turn.
                            setSoftKeyLabels(4, -1);
                            System.out.println("ACTION RAISE OR BET = " + betOrRaiseOption);
                            if (dirty) {
                                dirty = false;
                            }
                            scheduleAction(1, 4);
                            session.checkWarnings(betOrRaiseOption);
                        }
                    } else {
                        // Key 2 or 14 resets the wager to the minimum raise after the delay.
                        scheduleAction(1, 1);
                    }
                } else {
                    // With key 1 or 8 down, the wager becomes one bet unit after the delay. This
                    // only happens when that unit exceeds both steps combined and covers the
                    // minimum raise.
                    int minAllowed = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                    if (session.getPotTotal() > session.getLargeStep() + session.getSmallStep()
                            && session.getPotTotal() >= minAllowed) {
                        scheduleAction(1, 0);
                    }
                }

                // clearFlag follows key 6 from press to release, and each change requests a
                // redraw.
                if (GameMain.isKeyPressed(6)) {
                    clearFlag = true;
                    needsRedraw2 = true;
                    break;
                }
                if (GameMain.isKeyReleased(6) && clearFlag) {
                    clearFlag = false;
                    needsRedraw2 = true;
                }
                break;
            }

            case 2:
                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                        && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                    // All-in prompt. Any of keys 1, 8, 2 or 14 toggles the answer, key 18 or 5
                    // accepts it, and key 19 alone cancels. confirmFlag starts false, so accepting
                    // without toggling cancels. Cancelling restores the subState saved in
                    // subStateBeforeAllIn.
                    if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                        if (GameMain.keyStates[19] < 0) {
                            SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                            scheduledAction = -1;
                            subState = subStateBeforeAllIn;
                            needsRedraw2 = true;
                            actionLocked = false;
                        }
                        break;
                    }
                    actionLocked = false;
                    if (confirmFlag) {
                        if (dirty) {
                            dirty = false;
                        }
                        autoSave = true;
                        subState = 0;
                        actor.setWager(actor.getChips());
                        actor.setAction((byte) 5);
                        GameEngine2.allInCount++;
                        return false;
                    }
                    SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                    scheduledAction = -1;
                    subState = subStateBeforeAllIn;
                    needsRedraw2 = true;
                    break;
                }
                confirmFlag = !confirmFlag;
                actionPending = true;
                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                break;

            case 3:
                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                        && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                    // Same keys as the all-in prompt. Cancelling returns to subState 0, and
                    // confirming ends the turn with the action already set.
                    if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                        if (GameMain.keyStates[19] < 0) {
                            SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                            scheduledAction = -1;
                            subState = 0;
                            needsRedraw2 = true;
                            actionLocked = false;
                        }
                        break;
                    }
                    actionLocked = false;
                    if (confirmFlag) {
                        if (dirty) {
                            dirty = false;
                        }
                        autoSave = true;
                        return false;
                    }
                    SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                    scheduledAction = -1;
                    subState = 0;
                    needsRedraw2 = true;
                    break;
                }
                confirmFlag = !confirmFlag;
                actionPending = true;
                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                break;

            case 4:
                if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                        && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                    // Same keys as the all-in prompt. Confirming applies option 1, the check or call
                    // that was warned about (the model takes a call's chips itself), and sets
                    // session.actionConfirmed, which nextTurn clears for the next turn.
                    if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                        if (GameMain.keyStates[19] < 0) {
                            SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                            scheduledAction = -1;
                            subState = 0;
                            needsRedraw2 = true;
                            actionLocked = false;
                        }
                        break;
                    }
                    actionLocked = false;
                    if (confirmFlag) {
                        if (dirty) {
                            dirty = false;
                        }
                        session.actionConfirmed = true;
                        autoSave = true;
                        actor.setAction(checkOrCallOption);
                        return false;
                    }
                    SoundPlayer.enqueue(0, 18, 1, soundOptionOn ? 100 : 0, 0);
                    scheduledAction = -1;
                    subState = 0;
                    needsRedraw2 = true;
                    break;
                }
                confirmFlag = !confirmFlag;
                actionPending = true;
                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                break;
            default:
                break;
        }

        // Releasing the amount keys stops the acceleration
        if (GameMain.isKeyReleased(3) || GameMain.isKeyReleased(10)
                || GameMain.isKeyReleased(4) || GameMain.isKeyReleased(12)) {
            valueKeyHeldFrames = 0;
        }

        return true;
    }

    /**
     * Leaves raise mode with option 1, wagering exactly the owed amount, and clears the menu
     * highlight.
     */
    private void leaveRaiseMode() {
        actor.setAction(actor.getOption(1));
        actor.setWager(session.getCurrentBet() - actor.getBet());
        subState = 0;
        needsRedraw2 = true;
        setSoftKeyLabels(4, -1);
    }

    /**
     * Packs one random word into each of the first 32 entries, so particleWords must hold at least 32
     * ints. Layout from high to low: bit 31 is 0 or 1, bits 25-30 a value 0..14, bits 17-24 an x
     * in 0..screenWidth, bits 8-16 a y above the screen (see below), and bits 0-7 are always zero.
     */
    private void seedParticles() {
        for (int i = 0; i < 32; i++) {
            particleWords[i] = 0;

            particleWords[i] &= 0x7FFFFFFF;
            particleWords[i] |= ((GameMain.randomInt(0, 1) & 0x01) << 31);

            particleWords[i] &= 0x81FFFFFF;
            particleWords[i] |= ((GameMain.randomInt(0, 0x0E) & 0x3F) << 25);

            particleWords[i] &= 0xFE01FFFF;
            // Only the low 8 bits of x are kept, so a screen wider than 255 wraps: x = 300 is
            // stored as 44.
            particleWords[i] |= ((GameMain.randomInt(0, GameMain.screenWidth()) & 0xFF) << 17);

            particleWords[i] &= 0xFFFE00FF;
            // The negative y is stored in 9 bits, so y = -50 is stored as 462 (0x1CE). The readers
            // take it unsigned: 462 lies below the screen and wraps to 0 after 50 steps, so the
            // particle falls in from the top. Starts are kept above screenHeight - 512 (-191 for
            // 320), because lower ones would come out on the screen (-300 as 212).
            particleWords[i] |= ((GameMain.randomInt(GameMain.screenHeight() - 511, 0) & 0x1FF) << 8);

            particleWords[i] &= 0xFFFFFF00;
        }
    }

    /**
     * Moves each of the 32 packed particle entries (direction bit 31, power bits
     * 25-30, x bits 17-24, y bits 8-16, frame bits 0-7); starts over once all
     * of them are below the bottom of the screen.
     */
    private void moveParticles() {
        int fullCount = 0;
        for (int i = 0; i < 32; i++) {
            int power = particleWords[i] >> 25 & 0x3f;
            if ((particleWords[i] >> 31 & 1) == 0) {
                if (GameMain.randomInt(0, 32) >= 8)
                    ++power;
                if (power > 14) {
                    // Power above 14 flips the direction bit so the particle starts falling back, and
                    // power is clamped to 14.
                    particleWords[i] = particleWords[i] & 0x7fffffff | ((particleWords[i] >> 31 & 1) + 1 & 1 & 1) << 31;
                    power = 14;
                }
                particleWords[i] = particleWords[i] & 0x81ffffff | (power & 0x3f) << 25;
                // X moves by power minus 7 and wraps within 8 bits. Power 10 moves it right by 3,
                // and power 3 moves it left by 4 (x 2 becomes 254).
                particleWords[i] = particleWords[i] & 0xfe01ffff
                        | ((particleWords[i] >> 17 & 0xff) + (particleWords[i] >> 25 & 0x3f) - 7 & 0xff) << 17;
                // While power is below 7 the particle drops faster: y grows by twice the shortfall, so
                // power 3 adds 8. Otherwise it adds 1. Y wraps within 9 bits.
                if (power < 7) {
                    particleWords[i] = particleWords[i] & ~0x1ff00
                            | ((particleWords[i] >> 8 & 0x1ff) + (7 - (particleWords[i] >> 25 & 0x3f) << 1) & 0x1ff) << 8;
                } else {
                    particleWords[i] = particleWords[i] & ~0x1ff00
                            | ((particleWords[i] >> 8 & 0x1ff) + 1 & 0x1ff) << 8;
                }
            } else {
                if (GameMain.randomInt(0, 32) >= 8)
                    --power;
                if (power < 0) {
                    // Power below 0 flips the direction bit back to rising, and power is clamped
                    // to 0.
                    particleWords[i] = particleWords[i] & 0x7fffffff | ((particleWords[i] >> 31 & 1) + 1 & 1 & 1) << 31;
                    power = 0;
                }
                particleWords[i] = particleWords[i] & 0x81ffffff | (power & 0x3f) << 25;
                particleWords[i] = particleWords[i] & 0xfe01ffff
                        | ((particleWords[i] >> 17 & 0xff) + (particleWords[i] >> 25 & 0x3f) - 7 & 0xff) << 17;
                // This mirrors the rising branch around 14: power 10 adds 8 to y.
                if (power > 7) {
                    particleWords[i] = particleWords[i] & ~0x1ff00
                            | ((particleWords[i] >> 8 & 0x1ff) + (14 - (particleWords[i] >> 25 & 0x3f) << 1) & 0x1ff) << 8;
                } else {
                    particleWords[i] = particleWords[i] & ~0x1ff00
                            | ((particleWords[i] >> 8 & 0x1ff) + 1 & 0x1ff) << 8;
                }
            }
            // Maps power 0 to 14 onto frames 0 to frameCount-1. With 9 frames, power 7 gives frame
            // 4 and power 14 gives frame 8.
            int frameIndex = GameMain
                    .fromFixed(GameMain.toFixed(particleWords[i] >> 25 & 0x3f) / 14 * (hudSprites[1].getFrameCount(0) - 1));
            if ((particleWords[i] >> 8 & 0x1ff) > GameMain.screenHeight())
                ++fullCount;
            particleWords[i] = particleWords[i] & ~0xff | frameIndex & 0xff;
        }
        // Only when every one of the 32 particles is below the screen is the buffer refilled.
        // Otherwise the next drawParticles call draws them.
        if (fullCount == 32)
            seedParticles();
        else
            needsRedraw2 = true;
    }

    /**
     * Draws all 32 particles at their packed position and frame.
     */
    private void drawParticles() {
        // The packed word holds the frame in bits 0-7, x in bits 17-24 and y in bits 8-16.
        if (needsRedraw2) {
            for (int i = 0; i < 32; i++)
                hudSprites[1].drawAnimationFrame(GameMain.graphics, 0, particleWords[i] & 0xff,
                        particleWords[i] >> 17 & 0xff, particleWords[i] >> 8 & 0x1ff, 0);
        }
    }

    /**
     * Counts a finished round in stage 3 by its outcome.
     */
    private void countFlopSeen() {
        if (session.getPhase() != 3)
            return;
        if (actor.hasFolded())
            return;
        // handStatCounts[10] is the total, and indexes 11 to 13 split it by outcome. computeRates turns
        // these into the three shares.
        ++handStatCounts[10];
        if (session.humanPreflopChips == 0)
            ++handStatCounts[11];
        else if (session.humanPreflopRaises == 0)
            ++handStatCounts[12];
        else
            ++handStatCounts[13];
    }

    /**
     * Records the biggest net win of a hand with its hand level, ranks and suits.
     */
    public final void setTopRecord(int netWin, int handLevel, int[] handRanks, int[] handSuits) {
        {
            // Using < rather than <= means an equal score replaces the stored one.
            if (netWin < biggestWinAmount)
                return;
            biggestWinAmount = netWin;
            biggestWinHandLevel = handLevel;
            // Only the first 5 entries are copied, so both arrays need at least 5 elements.
            for (int i = 0; i < 5; i++) {
                biggestWinRanks[i] = handRanks[i];
                biggestWinSuits[i] = handSuits[i];
            }
        }
    }

    /**
     * Records the biggest net loss of a hand (the lowest, negative, result) with its hand level,
     * ranks and suits.
     */
    public final void setLowRecord(int netLoss, int handLevel, int[] handRanks, int[] handSuits) {
        {
            // Using > means an equal score replaces the stored one.
            if (netLoss > biggestLossAmount)
                return;
            biggestLossAmount = netLoss;
            biggestLossHandLevel = handLevel;
            for (int i = 0; i < 5; i++) {
                biggestLossRanks[i] = handRanks[i];
                biggestLossSuits[i] = handSuits[i];
            }
        }
    }

    /**
     * Records the best hand shown down, ranked first by level and then by the
     * rank comparison.
     */
    public final void setBestRecord(int handLevel, int[] handRanks, int[] handSuits) {
        {
            if (handLevel < bestHandLevel) {
                return;
            }
            int cmp;
            if ((cmp = GameEngine2.compareLevels(bestHandLevel, handLevel)) == 0) {
                cmp = GameEngine2.compareRanks(bestHandRanks, handRanks, bestHandLevel);
            }
            // The current record is kept unless the comparison ranks the new one strictly higher.
            if (cmp >= 0)
                return;
            bestHandLevel = handLevel;
            for (int i = 0; i < 5; i++) {
                bestHandRanks[i] = handRanks[i];
                bestHandSuits[i] = handSuits[i];
            }
        }
    }

    /**
     * Clears all accumulated best-record and stat state back to zero/default
     * values.
     */
    private void resetRecords() {
        for (int i = 0; i < handStatCounts.length; i++) {
            handStatCounts[i] = 0;
        }
        bestHandLevel = 0;
        for (int i = 0; i < 5; i++) {
            // A value of -1 marks an empty slot.
            bestHandRanks[i] = -1;
            bestHandSuits[i] = -1;
        }
        biggestWinAmount = 0;
        biggestWinHandLevel = 0;
        for (int i = 0; i < 5; i++) {
            biggestWinRanks[i] = -1;
            biggestWinSuits[i] = -1;
        }
        biggestLossAmount = 0;
        biggestLossHandLevel = 0;
        for (int i = 0; i < 5; i++) {
            biggestLossRanks[i] = -1;
            biggestLossSuits[i] = -1;
        }
    }

    /**
     * Computes percentage-based display stats from the raw counters.
     */
    private void computeRates() {
        handsPlayedTotal = handStatCounts[0];
        if (handStatCounts[8] > 0)
            showdownsWonPct = handStatCounts[9] * 100 / handStatCounts[8];
        else
            showdownsWonPct = 0;
        if (handStatCounts[0] > 0)
            flopsSeenPct = handStatCounts[10] * 100 / handStatCounts[0];
        else
            flopsSeenPct = 0;
        if (handStatCounts[10] > 0) {
            flopsAfterCheckPct = handStatCounts[11] * 100 / handStatCounts[10];
            flopsAfterCallPct = handStatCounts[12] * 100 / handStatCounts[10];
            flopsAfterRaisePct = handStatCounts[13] * 100 / handStatCounts[10];
            int total;
            // Integer division can leave the three shares short of 100. The remainder goes to
            // flopsAfterRaisePct, or to flopsAfterCallPct if flopsAfterRaisePct is 0. Counts 1, 1, 1 give 33 + 33 + 33 = 99, so
            // flopsAfterRaisePct becomes 34.
            if ((total = flopsAfterCheckPct + flopsAfterCallPct + flopsAfterRaisePct) < 100) {
                if (flopsAfterRaisePct > 0)
                    flopsAfterRaisePct += 100 - total;
                else
                    flopsAfterCallPct += 100 - total;
            }
        } else {
            flopsAfterCheckPct = 0;
            flopsAfterCallPct = 0;
            flopsAfterRaisePct = 0;
        }
        chartFlopsSeenPct = flopsSeenPct;
        if (handStatCounts[14] > 0) {
            // chartAggressionPct is zero unless handStatCounts[14] exceeds handStatCounts[1].
            int diff = handStatCounts[14] - handStatCounts[1];
            int sum = handStatCounts[4] + handStatCounts[5] + handStatCounts[6] + handStatCounts[7];
            if (diff > 0)
                chartAggressionPct = sum * 100 / diff;
            else
                chartAggressionPct = 0;
        } else
            chartAggressionPct = 0;
    }

    /**
     * Shows the banner text for the current stage and marks it as shown.
     */
    private void showStageBanner() {
        if (session.headsUp) {
            // Text index 15 belongs to stage 3, and each later stage uses the next index.
            startBanner(GameMain.getText(15 + (session.getPhase() - 3)), 16, 13, textRenderers[4]);
        } else {
            showBanner(GameMain.getText(15 + (session.getPhase() - 3)), textRenderers[4]);
        }
        stageBannerShown = true;
    }
/**
 * Table game driver; updateState advances a byte state machine held in state.
 */

    // Per-frame update: pause menu, key handling and the table state machine.
    private void updateState() {

        // A skip request acts only in states 7 to 9 with no menu open and nothing confirmed. It is
        // not cleared here; confirming in state 21 clears it.
        if (GameEngine2.tipPending) {
            if (!dirty2 && !advisorOpen && state >= 7 && state <= 9) {
                setRightSoftKeyLabel(11);
                drawSoftKeyLabels();
            }
        }
        if (GameEngine2.resetRequested) {
            readRandomSeeds();
            GameEngine2.resetRequested = false;
        }

        if (GameMain.pauseRequested) {
            ready = true;
            SoundPlayer.stopAll();

            // The pause menu opens on key-down except in states 13 to 16 and 18 to 20, in
            // subStates 2 to 4 of state 8, or when the menu is already open.
            if (state != 13 && state != 14 && state != 15
                    && state != 16 && state != 18 && state != 19
                    && state != 20
                    && !(state == 8 && (subState == 2 || subState == 3 || subState == 4))
                    && !dirty2) {
                paused = true;
                savedSoftKeyLeft = softKeyLeftLabel;
                savedSoftKeyRight = softKeyRightLabel;
                dirty2 = true;
                // messageOnScreen's value is kept in savedMessageOnScreen while it is cleared for
                // the menu.
                GameEngine.savedMessageOnScreen = GameEngine.messageOnScreen;
                GameEngine.messageOnScreen = false;
                mOpenMenu(42);
            }
            if (dirty2) {
                selectFirstEntry();
                if (GameMain.pauseRequested && menuStack[menuDepth] == 42)
                    focusIndex = 0;
            }
            // Any key-down restarts the dwell timer used by states 18 to 20.
            dwellTicks = 0;
            confirmFlag = false;
            needsRedraw2 = true;
            needsRedraw2 = false;
            actionPending = true;
        }
        if (!dirty2) {
            checkCheatKeys();
            // Fast-forward stops channel 0 while it is playing sound 3.
            if (fastForward && SoundPlayer.isStarted(0) && SoundPlayer.getCurrentId(0) == 3)
                SoundPlayer.stopChannel(0);
            if (GameEngine.messageOnScreen) {
                updateMessage();
            } else {
                if (((state > 1 && state < 11) || state == 12) && session.getPhase() >= 2
                        && session.getPhase() <= 6) {
                    if (subState == -1 || subState == 0 || subState == 5 || subState == 1) {
                        // holeCardLift moves one step per frame toward 4 while key 5 or 11 is active,
                        // and back toward 0 otherwise, clamped to 0..4. Holding for six frames
                        // gives 1, 2, 3, 4, 4, 4, and a redraw is flagged only while the value
                        // still changes.
                        if (GameMain.keyStates[5] <= 0 && GameMain.keyStates[11] <= 0 && !dirty) {
                            if (holeCardLift > 0)
                                needsRedraw2 = true;
                            holeCardLift--;
                            if (holeCardLift < 0) {
                                holeCardLift = 0;
                            }
                        } else {
                            if (holeCardLift < 4)
                                needsRedraw2 = true;
                            holeCardLift++;
                            if (holeCardLift > 4) {
                                holeCardLift = 4;
                            }
                        }

                        // The hole cards show lifted while holeCardLift is above 0 or the session
                        // shows the rabbit hunt (rabbitHunt).
                        if (holeCardLift > 0 || session.rabbitHunt) {
                            holeCardsLifted = true;
                        } else {
                            holeCardsLifted = false;
                        }
                        // Outside states 3 and 6, key 6 sets clearFlag on press and clears it on
                        // release, redrawing each time.
                        if (state != 3 && state != 6) {
                            if (GameMain.isKeyPressed(6)) {
                                clearFlag = true;
                                needsRedraw2 = true;
                            } else if (GameMain.isKeyReleased(6) && clearFlag) {
                                clearFlag = false;
                                needsRedraw2 = true;
                            }
                        }
                    }

                    if (state >= 7 && state <= 9) {
                        // A negative key state is treated as a press throughout. With neither skip
                        // key 4 nor 12 pressed, key 19 tries a save. A skip press on an opponent's
                        // turn sets fastForward and zeroes opponentActionDelay, so the wait in state 8 ends at
                        // once.
                        if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                            if (!actionLocked) {
                                if (GameMain.keyStates[19] < 0) {
                                    openPendingSidePanel();
                                }
                            }
                        } else if (session.getCurrentSeat().isOpponent()) {
                            fastForward = true;
                            opponentActionDelay = 0;
                            finished = true;
                        }
                    }
                }
                if (state >= 1 && state <= 12) {
                    if (GameMain.keyStates[18] < 0) {
                        // messageOnScreen is already false on this path, so unlike the key-down path
                        // nothing is stashed before the menu opens. The return skips the rest of
                        // the frame.
                        if (!actionLocked) {
                            dirty2 = true;
                            needsRedraw2 = true;
                            savedSoftKeyLeft = softKeyLeftLabel;
                            savedSoftKeyRight = softKeyRightLabel;
                            mOpenMenu(42);
                            SoundPlayer.stopAll();
                            return;
                        }
                    }
                }

                // Cell handlers advance only in subStates -1, 0 and 1, over the first activeEvents
                // entries.
                if (subState == -1 || subState == 1 || subState == 0) {
                    for (int i = 0; i < activeEvents; i++) {
                        cellHandlers[i].advance(GameMain.frameTime);
                        needsRedraw2 = true;
                        actionPending = true;
                    }
                }

            }

            // The state machine runs whether or not messageOnScreen is on; a message on screen skips
            // only the seat input handling above.
            switch (state) {
                case 1:
                    if (session.gameMode == 1) {
                        if (idleCounter == 0) {
                            writeSaveData(true);
                            idleCounter = 0;
                            savingNoticeOn = true;
                        } else {
                            idleCounter++;
                            savingNoticeOn = false;
                        }
                    }
                    // A queued state in lastKey is assigned directly, bypassing setState, and -1
                    // marks the queue empty.
                    if (lastKey != -1) {
                        state = lastKey;
                        lastKey = -1;
                    }

                    if (session.openPhase()) {
                        setState((byte) 2);
                        GameEngine2.offerTip(11);
                    }

                    break;
                case 2:
                    if (GameMain.keyStates[4] < 0 || GameMain.keyStates[12] < 0)
                        fastForward = true;
                    setState((byte) 3);
                    frameCount = 0;
                    break;

                case 3:
                    session.rabbitHunt = false;
                    if (session.getPhase() > 2 && session.getPhase() < 6) {
                        if (!stageBannerShown)
                            showStageBanner();

                        // While bannerActive is set, the round stays unfinished.
                        if (bannerActive) {
                            needsRedraw2 = true;
                            finished = false;
                        } else {
                            stageBannerShown = false;
                            needsRedraw2 = true;
                            finished = true;
                        }
                    }
                    // Holds every frame until finished is set or the phase is 2.
                    if (session.getPhase() != 2 && !finished)
                        return;
                    if (session.openPhase()) {
                        // On round end, a done session is reset and goes to state 6; otherwise
                        // state 5 steps the session first.
                        if (session.headsUp) {
                            session.skipDeal();
                            setState((byte) 6);
                        } else
                            setState((byte) 5);
                    }
                    break;
                case 4:

                    // With nextState -1 the session is ticked by elapsed time; any other value
                    // advances it directly. Either way the state moves on once the session reports
                    // busy or a skip key is held.
                    if (nextState == -1)
                        session.tick(GameMain.frameTime);
                    else
                        session.advance();
                    // Keep waiting while the session is idle and no skip key is held
                    if (!session.isAnimationDone() && GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                        needsRedraw2 = true;
                        break;
                    }
                    if (nextState != -1) {
                        setState(nextState);
                    } else {
                        // pendingSwap makes the next resolveHandOutcome call pass false as its second
                        // argument, once.
                        if (pendingSwap) {
                            resolveHandOutcome(true, false);
                            pendingSwap = false;
                        } else {
                            resolveHandOutcome(true, true);
                        }
                    }
                    break;
                case 5:
                    if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                        if (!actionLocked) {
                            if (GameMain.keyStates[19] < 0) {
                                openPendingSidePanel();
                            }
                        }
                        // The session is stepped until its phase leaves 1. A skip key resets it
                        // and jumps straight to state 6.
                        session.step(GameMain.frameTime);
                        if (session.getPhase() != 1) {
                            setState((byte) 6);
                        } else {
                            needsRedraw2 = true;
                        }
                    } else {
                        fastForward = true;
                        session.skipDeal();
                        setState((byte) 6);
                    }
                    break;

                case 6:
                    if (session.getPhase() != 2) {
                        frameCount += GameMain.frameTime;
                        if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0) {
                            // Outside phase 2, the state holds until frameCount reaches
                            // streetPauseMs and finished is set. Holding skip key 4 or 12 ends the
                            // wait early.
                            if (frameCount < streetPauseMs || !finished)
                                return;
                        }
                    }
                    updateAllSeats();
                    // A new round starts only while at least one remains and bettingClosed is clear;
                    // otherwise the table moves to state 10.
                    if (!bettingClosed && session.getRemaining() >= 1) {
                        session.nextTurn();
                        setState((byte) 7);
                        return;
                    }
                    setState((byte) 10);
                    break;

                case 7:
                    if (session.getCurrentSeat().isHuman())
                        finished = true;

                    if (finished) {
                        if (session.getCurrentSeat().isOpponent()) {
                            session.getCurrentSeat().resetTurn();
                        } else if (session.getCurrentSeat().isHuman()) {
                            subState = 0;
                            actor.actionCode = 6;
                            SoundPlayer.enqueue(0, 15, 1,
                                     GameEngine.soundOptionOn ? 100 : 0,
                                    0);
                        }
                        setState((byte) 8);

                        if (session.getCurrentSeat().isHuman())
                            GameEngine2.offerTip(12);
                    }
                    break;

                case 8:
                    if (session.getCurrentSeat().isOpponent()) {
                        frameCount += GameMain.frameTime;
                        // Waits until more than opponentActionDelay ticks have passed, unless
                        // fast-forwarding, in which case playActionSound(false) is also
                        // skipped.
                        if (frameCount > opponentActionDelay || fastForward) {
                            session.applyAction();
                            if (!fastForward)
                                playActionSound(false);
                            frameCount = 0;

                            // Kinds 0, 1 and 2 become 3, kind 3 becomes 2, and kinds 4 and 5 are
                            // set to themselves. Other kinds are left alone, and a done session
                            // also selects the matching option.
                            switch (session.getCurrentSeat().getActionCode()) {
                                case 0:
                                case 1:
                                case 2:
                                    session.getCurrentSeat().setPose(3);
                                    if (session.headsUp)
                                        playPoseEffect(3);
                                    break;
                                case 3:
                                    session.getCurrentSeat().setPose(2);
                                    if (session.headsUp)
                                        playPoseEffect(2);
                                    break;
                                case 4:
                                    session.getCurrentSeat().setPose(4);
                                    if (session.headsUp)
                                        playPoseEffect(4);
                                    break;
                                case 5:
                                    session.getCurrentSeat().setPose(5);
                                    if (session.headsUp)
                                        playPoseEffect(5);
                                    break;
                                default:
                                    break;
                            }
                            setState((byte) 9);
                        }
                    } else if (session.getCurrentSeat().isHuman()) {
                        needsRedraw2 = true;
                        // The player's first turn goes through states 18, 19 and 20. State 20
                        // sets ended and returns here, and because ended is static, later visits
                        // go straight to updateBettingInput.
                        if (!ended)
                            setState((byte) 18);
                        else {
                            boolean processed = updateBettingInput();
                            if (!processed) {
                                // The actor moves to state 5 once its count reaches a positive
                                // maximum, except for kind 4.
                                if (actor.getChips() > 0 && actor.getWager() == actor.getChips()
                                        && actor.getActionCode() != 4)
                                    actor.setState((byte) 5);
                                session.applyAction();
                                // Every kind except 6 adds to handStatCounts[14]. Kind 0 also adds to
                                // handStatCounts[5] when frameDelay is nonzero, else to handStatCounts[6].
                                // For example, kind 2 adds one each to handStatCounts[3] and
                                // handStatCounts[14].
                                switch (actor.getActionCode()) {
                                    case 0:
                                        if (frameDelay != 0) {
                                            handStatCounts[5]++;
                                            handStatCounts[14]++;
                                        } else {
                                            handStatCounts[6]++;
                                            handStatCounts[14]++;
                                        }
                                        break;
                                    case 1:
                                        handStatCounts[4]++;
                                        handStatCounts[14]++;
                                        break;
                                    case 2:
                                        handStatCounts[3]++;
                                        handStatCounts[14]++;
                                        break;
                                    case 3:
                                        handStatCounts[2]++;
                                        handStatCounts[14]++;
                                        break;
                                    case 4:
                                        handStatCounts[1]++;
                                        handStatCounts[14]++;
                                        break;
                                    case 5:
                                        handStatCounts[7]++;
                                        handStatCounts[14]++;
                                        break;
                                    case 6:
                                        break;
                                    default:
                                        handStatCounts[14]++;
                                        break;
                                }
                                playActionSound(true);
                                fastForward = false;
                                subState = -1;
                                setState((byte) 9);
                            }
                        }
                    }
                    break;

                case 9:
                    if (!fastForward) {
                        if (session.getCurrentSeat().isOpponent()) {
                            if (!reversing) {
                                frameCount += GameMain.frameTime;
                                // After more than 1000 ticks on an opponent's turn, animTick is set to
                                // 775, and reversing stops this from re-arming. The state holds,
                                // with finished cleared, while animTick is positive.
                                if (frameCount > 1000) {
                                    animTick = 775;
                                    reversing = true;
                                }
                            }
                            if (animTick > 0) {
                                finished = false;
                                return;
                            }

                            haveSelection = false;
                            if (session.headsUp)
                                opponentPosePicked = false;
                        }

                        if (finished) {
                            if (session.getActiveCount() <= 1) {
                                setState((byte) 11);
                                return;
                            }
                            if (session.hasPlayerToAct()) {
                                if (session.getCurrentSeat().isHuman()) {
                                    // frameDelay carries the actor kind into the next round, where
                                    // a nonzero value sends kind 0 to handStatCounts[5] instead of
                                    // handStatCounts[6].
                                    frameDelay = actor.getActionCode();
                                }
                                session.nextTurn();

                                setState((byte) 7);
                                return;
                            }
                            if (session.getRemaining() <= 1) {
                                bettingClosed = true;
                            }
                            setState((byte) 10);
                        }
                    } else {
                        if (session.getCurrentSeat().isOpponent()) {
                            haveSelection = false;
                            if (session.headsUp)
                                opponentPosePicked = false;
                        }

                        // Fast-forward resolves rounds in a loop within one frame. Opponent seats are
                        // reset and skipped with continue. The loop leaves at a seat that must
                        // play (state 7), when the actor cannot move (state 10), or when the
                        // session finishes or active seats drop to one (state 11).
                        while (session.getActiveCount() > 1) {
                            if (!bettingClosed && session.hasPlayerToAct()) {
                                session.nextTurn();
                                if (session.getCurrentSeat().isOpponent()) {
                                    session.getCurrentSeat().resetTurn();
                                    session.applyAction();
                                    continue;
                                }
                                frameDelay = actor.getActionCode();
                                fastForward = false;

                                setState((byte) 7);
                                return;
                            }
                            // When one round or none remains, an actor that cannot move ends
                            // fast-forward in state 10. Otherwise bettingClosed stops the bonus path
                            // from starting new rounds.
                            if (session.getRemaining() <= 1) {
                                if (!actor.canMove()) {
                                    fastForward = false;
                                    bettingClosed = false;
                                    setState((byte) 10);
                                    return;
                                }
                                bettingClosed = true;
                            }
                            session.nextStreet();
                            countFlopSeen();
                            // Outside phase 6, the loop looks for the next seat with a move; phase
                            // 6 finishes the session and ends at state 11.
                            if (session.getPhase() != 6) {
                                session.openPhase();
                                updateAllSeats();
                                if (session.hasNext()) {
                                    session.nextTurn();
                                    if (session.getCurrentSeat().isOpponent()) {
                                        session.getCurrentSeat().resetTurn();
                                        session.applyAction();
                                        continue;
                                    }
                                    frameDelay = actor.getActionCode();
                                    fastForward = false;
                                    bettingClosed = false;
                                    setState((byte) 7);
                                    return;
                                }
                                bettingClosed = true;
                                continue;
                            }
                            session.showBoard();
                            setState((byte) 11);
                            return;
                        }

                        setState((byte) 11);
                    }
                    break;

                case 10:
                    session.collectBets();
                    session.prepareRound();
                    session.nextStreet();
                    countFlopSeen();
                    if (session.getPhase() != 6) {
                        if (!session.hasNext())
                            bettingClosed = true;
                        // streetWithoutBetting is set when either bettingClosed or fastForward is set.
                        streetWithoutBetting = bettingClosed || fastForward;
                        nextState = 3;
                    } else {
                        session.openPhase();
                        nextState = 11;
                    }
                    // A done session jumps straight to nextState. Otherwise state 4 first runs the
                    // session and then applies nextState.
                    if (session.headsUp) {
                        setState(nextState);
                        return;
                    }
                    setState((byte) 4);
                    break;

                case 11:
                    if (session.headsUp) {
                        session.getCurrentSeat().setPose(0);
                        playPoseEffect(0);
                    }
                    setState((byte) 12);
                    if (GameEngine2.saveRequested) {
                        // A save requested from the state 21 panel is written here with the
                        // current lockedMask, and the flag is cleared so it is written once.
                        GameMain.writeInt(saveBuffer, Constants.TIPS_OFFSET,
                                GameEngine2.lockedMask);
                        GameEngine2.saveRequested = false;
                    }
                    resolveHandOutcome(false, true);
                    if (session.gameMode == 1)
                        writeSaveData(true);
                    break;
                case 12:
                    // frameCount freezes while session.rabbitHunt is set. The 5000-tick timeout below
                    // therefore applies only before a choice is made; after that, only skip key 4
                    // or 12 moves on.
                    if (!session.rabbitHunt)
                        frameCount += GameMain.frameTime;

                    if (actor.canMove() && session.getPhase() < 5) {
                        // Key 2, key 14 or a held key 14 starts the rabbit hunt and sets its cards by
                        // phase: phase 2 gives (0, 5), phase 3 gives (3, 2) and phase 4 gives (4,
                        // 1).
                        if ((GameMain.keyStates[2] < 0 || GameMain.keyStates[14] < 0
                                || GameMain.isKeyHeld(14)) && !session.rabbitHunt) {
                            needsRedraw2 = true;
                            session.rabbitHunt = true;
                            byte kind;
                            if ((kind = session.getPhase()) == 2) {
                                session.setRabbitCards(0, 5);
                            } else if (kind == 3) {
                                session.setRabbitCards(3, 2);
                            } else if (kind == 4) {
                                session.setRabbitCards(4, 1);
                            }
                        }
                        if (!session.rabbitHunt) {
                            textRenderers[4].drawString(GameMain.graphics,
                                    GameMain.getText(35), 44, 304, 3);
                            setSoftKeyLabels(4, 11);
                            subState = 5;
                        }
                    }
                    if (session.rabbitHunt) {
                        setSoftKeyLabels(4, 11);
                        subState = 5;
                    }
                    // Without the rabbit hunt, the hand holds for up to 5000 ticks, or until key 5, key 11
                    // or a skip key is pressed.
                    if (GameMain.keyStates[4] >= 0 && GameMain.keyStates[12] >= 0
                            && (GameMain.keyStates[5] >= 0 && GameMain.keyStates[11] >= 0
                            || session.rabbitHunt) && frameCount < 5000) {
                        if (GameMain.keyStates[19] < 0) {
                            openPendingSidePanel();
                        }
                        return;
                    }
                    session.rabbitHunt = false;
                    session.nextResult();

                    if (session.getResult() == null) {
                        session.collectBets();
                        session.resetRound();
                        nextState = -1;
                        // With hands exhausted, a done session updates the turn at once. Otherwise
                        // state 4 runs the session with nextState -1, and pendingSwap makes it
                        // call resolveHandOutcome(true, false) once.
                        if (session.headsUp) {
                            resolveHandOutcome(true, false);
                        } else {
                            setState((byte) 4);
                            pendingSwap = true;
                        }
                    } else {
                        frameCount = 0;
                        needsRedraw2 = true;
                    }
                    break;

                case 13:
                case 14:
                    idleTicks += GameMain.frameTime;
                    if (GameMain.keyStates[5] > 0 || GameMain.keyStates[11] > 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0) {
                        GameMain.clearKeys();
                        needsRedraw2 = true;
                        idleTicks = 0;
                        resetGame(true);
                    }
                    break;

                case 15:
                    // Any navigation key (1, 8, 2 or 14) only toggles confirmFlag; a confirm key
                    // then acts on its value.
                    if (GameMain.keyStates[1] >= 0 && GameMain.keyStates[8] >= 0
                            && GameMain.keyStates[2] >= 0 && GameMain.keyStates[14] >= 0) {
                        if (GameMain.keyStates[18] >= 0 && GameMain.keyStates[5] >= 0) {
                            if (GameMain.keyStates[19] < 0) {
                                computeRates();
                                menuLoadSource = 2;
                                needsRedraw2 = true;
                                setSoftKeyLabels(-1, -1);
                                enterGameState(8);
                            }
                            break;
                        }
                        // With confirmFlag set and counters4[4] equal to 1, the profileRecords value is
                        // checked against the minimum from difficultyTable. Below it, the table
                        // returns to phase 8; otherwise menu 80 opens.
                        if (confirmFlag) {
                            int minLevel = difficultyTable[counters4[6]][4];
                            if (counters4[4] == 1) {
                                if (profileRecords[currentProfile][1] < minLevel) {
                                    menuLoadSource = 2;
                                    enterGameState(8);
                                } else {
                                    dirty2 = true;
                                    needsRedraw2 = true;
                                    savedSoftKeyLeft = softKeyLeftLabel;
                                    buyInAmount = difficultyTable[counters4[6]][4];
                                    GameMain.loadTextPack(GameEngine.dialogText, 2);
                                    mOpenMenu(80);
                                }
                                return;
                            }
                            needsRedraw2 = true;
                            // The player buys in with 100 big blinds, so a big blind of 3 gives
                            // 300 chips.
                            actor.setChips(100 * session.getBigBlind());
                            actor.resetStanding();
                            actor.setState((byte) 1);
                            session.setActor(actor, 0);
                            session.commit();
                            setState((byte) 1);
                            break;
                        }
                        // Confirming with confirmFlag clear leaves for phase 8, the same as key
                        // 19.
                        menuLoadSource = 2;
                        setSoftKeyLabels(-1, -1);
                        needsRedraw2 = true;
                        computeRates();
                        enterGameState(8);
                        break;
                    }
                    confirmFlag = !confirmFlag;
                    actionPending = true;
                    break;

                case 16:
                    // Holds until messageOnScreen is off.
                    if (!messageOnScreen) {
                        setState((byte) 1);
                        animating = true;
                        needsRedraw2 = true;
                        paintHud();
                        enterGameState(12);
                    }
                    break;

                case 18:
                case 19:
                case 20:
                    if (dwellTicks >= 500 && (GameMain.keyStates[5] < 0 || GameMain.keyStates[11] < 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0)) {
                        setSoftKeyLabels(-1, -1);
                        actionPending = true;
                        dwellTicks = 0;
                        needsRedraw2 = true;
                        // States 18 and 19 advance by direct assignment without setState; only the
                        // last step goes through setState, back to state 8.
                        if (state == 18) {
                            state = 19;
                        } else if (state == 19) {
                            state = 20;
                        } else {
                            ended = true;
                            buildSaveData(false);
                            setState((byte) 8);
                            if (session.getCurrentSeat().isHuman())
                                GameEngine2.offerTip(12);
                        }
                    } else if ((dwellTicks += GameMain.frameTime) >= 500) {
                        needsRedraw2 = true;
                        actionPending = true;
                        setSoftKeyLabels(1, -1);
                    }
                    break;

                case 21:
                    // sidePanelX moves by minus sidePanelSpeed each frame. Setting sidePanelSpeed to -32
                    // slides it 32 per frame until it passes panelMaxX, where the state in resumeTableState
                    // is restored.
                    sidePanelX -= sidePanelSpeed;
                    if (tipPanelKind == 1) {
                        if (sidePanelX <= Layout.panelMinX) {
                            sidePanelX = Layout.panelMinX;
                        } else if (sidePanelX > Layout.panelMaxX) {
                            sidePanelX = Layout.panelMaxX;
                            setState(resumeTableState);
                        }
                        needsRedraw2 = true;
                    } else {
                        // When tipPanelKind is not 1, the panel stops 30 past panelMinX and the icon
                        // x (sidePanelIconX) also moves, clamped between iconMinX and 30.
                        if (sidePanelX <= Layout.panelMinX + 30) {
                            sidePanelX = Layout.panelMinX + 30;
                        } else if (sidePanelX > Layout.panelMaxX) {
                            sidePanelX = Layout.panelMaxX;
                            setState(resumeTableState);
                        }
                        sidePanelIconX += sidePanelSpeed;
                        if (sidePanelIconX >= 30) {
                            sidePanelIconX = 30;
                        } else if (sidePanelIconX < Layout.iconMinX) {
                            sidePanelIconX = Layout.iconMinX;
                        }
                        needsRedraw2 = true;
                    }
                    if (GameMain.keyStates[5] < 0 || GameMain.keyStates[11] < 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0) {
                        GameMain.clearKeys();
                        GameEngine2.tipRestHands = 3;
                        GameEngine2.tipPending = false;

                        if (tipPanelKind == 1) {
                            // Choice 0 opens menu 151 and returns, so the panel does not start
                            // closing.
                            if (choice == 0) {
                                dirty2 = true;
                                needsRedraw2 = true;
                                savedSoftKeyLeftLabel = softKeyLeftLabel;
                                savedSoftKeyRightLabel = softKeyRightLabel;
                                GameMain.loadTextPack(dialogText, 2);
                                mOpenMenu(151);
                                return;
                            } else if (choice == 1) {
                                // Choice 1 sets bit offeredTipId in unlockedMask, and choice 2 sets
                                // it in lockedMask. For example, offeredTipId 3 ORs in 8. Choice 2
                                // also requests a save that state 11 writes.
                                GameEngine2.unlockedMask |= 1 << offeredTipId;
                            } else {
                                GameEngine2.lockedMask |= 1 << offeredTipId;
                                GameEngine2.saveRequested = true;
                            }
                        }

                        sidePanelSpeed = -32;
                    } else if (GameMain.keyStates[1] < 0 || GameMain.keyStates[8] < 0) {
                        GameMain.clearKeys();
                        // choice wraps within 0..2.
                        if (--choice < 0) {
                            choice = 2;
                        }
                        needsRedraw2 = true;
                    } else if (GameMain.keyStates[2] < 0 || GameMain.keyStates[14] < 0) {
                        GameMain.clearKeys();
                        if (++choice > 2) {
                            choice = 0;
                        }
                        needsRedraw2 = true;
                    }
                    break;

                case 22:
                    sidePanelX -= sidePanelSpeed;
                    if (sidePanelX <= Layout.panelMinX + 30) {
                        sidePanelX = Layout.panelMinX + 30;
                    } else if (sidePanelX > Layout.panelMaxX) {
                        sidePanelX = Layout.panelMaxX;
                        setSoftKeyLabels(4, 11);
                        drawSoftKeyLabels();

                        needsRedraw2 = true;
                        actionPending = true;
                        setState(resumeTableState);
                        advisorOpen = false;
                    }
                    sidePanelIconX += sidePanelSpeed;
                    if (sidePanelIconX >= 30) {
                        sidePanelIconX = 30;
                    } else if (sidePanelIconX < Layout.iconMinX) {
                        sidePanelIconX = Layout.iconMinX;
                    }
                    needsRedraw2 = true;
                    if (GameMain.keyStates[5] < 0 || GameMain.keyStates[11] < 0
                            || GameMain.keyStates[18] < 0 || GameMain.keyStates[5] < 0) {
                        // The first confirm records the highlighted choice and the second closes
                        // the panel. Key 19 clears a recorded choice, or closes the panel if none
                        // is recorded.
                        if (chosenOption == -1) {
                            chosenOption = choice;
                        } else {
                            sidePanelSpeed = -32;
                        }
                    } else if (GameMain.keyStates[19] < 0) {
                        if (chosenOption == -1) {
                            sidePanelSpeed = -32;
                        } else {
                            chosenOption = -1;
                        }
                    } else if (GameMain.keyStates[1] < 0 || GameMain.keyStates[8] < 0) {
                        // choice wraps over optionCount entries; with optionCount 0 it becomes -1.
                        if (--choice < 0) {
                            choice = optionCount - 1;
                        }
                        needsRedraw2 = true;
                    } else if (GameMain.keyStates[2] < 0 || GameMain.keyStates[14] < 0) {
                        if (++choice > optionCount - 1) {
                            choice = 0;
                        }
                        needsRedraw2 = true;
                    }
                    break;

                default:
                    break;
            }
        } else {
            // While the menu is open, only the layout refreshes. The first such frame after the
            // key-down path redraws and clears paused.
            updateMenu();
            if (paused) {
                needsRedraw2 = true;
                paused = false;
            }
        }
    }

    /**
     * True only while state 4 is ticking the session with no queued state.
     */
    public final boolean isIdle() {
        return state == 4 && nextState == -1;
    }


    /**
     * Paints the table HUD for the current state and subState. It honours needsRedraw2 and
     * actionPending, and clears needsRedraw2 at the end except in state 1.
     */
    private void paintHud() {
        // During states 7 to 9 on an opponent's turn, the HUD is redrawn each call so the banner
        // animation advances.
        if (state >= 7 && state <= 9 && session.getCurrentSeat().isOpponent()) {
            needsRedraw2 = true;
            actionPending = true;
        }
        if (session.needsRefresh()) {
            needsRedraw2 = true;
            actionPending = true;
        }
        if (needsRedraw2) {
            if (dirty2) {
                // Returning here leaves the method before the state switch and the soft-key panel,
                // and needsRedraw2 stays set, so the whole HUD is painted again on the next call
                // once dirty2 clears.
                return;
            }
            if (dirty2) {
                return;
            }
            actionPending = true;
            drawOverlay();
            if (!animating && !cardsDealt) {
                Animation font = textRenderers[4];
                if (actor.getChips() > 0) {
                    drawChipPiles(0, 212, 280);
                    if (!session.headsUp) {
                        itemSprites[5].drawFrame(graphics, 2, 120, 256, 0, 0, 0);
                    }
                    drawLabel(font, 0, formatAmount(actor.getChips()), 237, 284, 24);
                }
                // Stake chips are shown only during phases 1 to 5, and not in state 12 or state 4.
                if (session.headsUp && session.getPhase() >= 1 && session.getPhase() <= 5 && state != 12 && state != 4
                        && actor.getBet() > 0 && !isBetPileEmpty(0)) {
                    drawChipPiles(7, 120, 265);
                    drawLabel(font, 0, formatAmount(actor.getBet()), 120, 265, 17);
                }
                if (session.headsUp) {
                    if (headsUpOpponent.getChips() > 0) {
                        drawChipPiles(14, 212, 198);
                        drawLabel(font, 0, formatAmount(headsUpOpponent.getChips()), 237, 196, 24);
                        if (state != 12 && state != 13 && state != 14) {
                            drawHoleCards(136, 318, holeCardsLifted, holeCardLift);
                            if (session.revealCards) {
                                for (int seat = 0; seat < session.getSeatCount(); seat++) {
                                    if (session.isSeatActive(seat)) {
                                        Card[] cards = session.seats[seat].getCards();
                                        // Each active seat shows two cards, 14 px apart from x
                                        // 112. Opponents are drawn at y 182 and other seats at y
                                        // 283.
                                        int cardX = 112;
                                        int cardY = session.seats[seat].isOpponent() ? 182 : 283;
                                        for (int k = 0; k < 2; k++) {
                                            GameEngine2.drawCard(graphics, cards[k], 0, cardX, cardY);
                                            cardX += 14;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (session.getPhase() >= 1 && session.getPhase() <= 5 && state != 12 && state != 4
                            && headsUpOpponent.getBet() > 0 && !isBetPileEmpty(14)) {
                        drawChipPiles(21, 120, 198);
                        drawLabel(font, 0, formatAmount(headsUpOpponent.getBet()), 120, 198, 17);
                        if (state != 12 && state != 13 && state != 14) {
                            drawHoleCards(136, 318, holeCardsLifted, holeCardLift);
                            if (session.revealCards) {
                                for (int seat = 0; seat < session.getSeatCount(); seat++) {
                                    if (session.isSeatActive(seat)) {
                                        Card[] cards = session.seats[seat].getCards();
                                        int cardX = 112;
                                        int cardY = session.seats[seat].isOpponent() ? 182 : 283;
                                        for (int k = 0; k < 2; k++) {
                                            GameEngine2.drawCard(graphics, cards[k], 0, cardX, cardY);
                                            cardX += 14;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Banner announcing the current player's move.
            if ((state == 7 || state == 8 || state == 9) && session.getCurrentSeat().isOpponent() && (!finished || state == 8)) {
                if (session.headsUp) {
                    int elapsed = GameMain.frameTime;
                    if (!opponentPosePicked) {
                        frameAccum = 0;
                        opponentPosePicked = true;
                        // The action is picked once per turn, when opponentPosePicked is first false. It is 1
                        // unless the previous pick was 1, in which case it is 8, so successive
                        // turns alternate between 1 and 8. selectedIndex starts at -1, so the
                        // first pick is 1.
                        if (selectedIndex != 1) {
                            session.getCurrentSeat().setPose(1);
                            playPoseEffect(1);
                            selectedIndex = 1;
                        } else {
                            session.getCurrentSeat().setPose(8);
                            playPoseEffect(8);
                            selectedIndex = 8;
                        }
                    }
                    frameAccum += elapsed;
                }
                int delta = GameMain.frameTime;
                Animation banner = hudIcons[18];
                banner.setPalette(1);
                if (!fastForward) {
                    if (!haveSelection) {
                        animTick = 0;
                        haveSelection = true;
                        reversing = false;
                        if (opponentActionDelay > 0 && !session.headsUp) {
                            session.getCurrentSeat().setPose(1);
                        }
                        Actor player = session.getCurrentSeat();
                        String text = player.getName() + ' ';
                        for (int dot = 0; dot < 3; dot++) {
                            text = text + '.';
                        }
                        String withLabel = text + getText(24);
                        String fullText = withLabel + " " + formatAmount(player.getChips());
                        // If code expansion throws, the unexpanded text is kept and the banner
                        // still draws.
                        try {
                            fullText = expandCodes(fullText, player.isMale());
                        } catch (Exception e) {
                        }
                        Animation font = textRenderers[4];
                        // The shared width is cleared before measuring, so the centring below is
                        // computed from this text. For example, 100 px of text on a 240-wide
                        // screen gives textX 70.
                        Animation.lastWidth = 0;
                        font.measure(fullText);
                        textX = (screenWidth() >> 1) - (Animation.lastWidth >> 1);
                    }
                    // While reversing, the timer counts back down and is clamped at 0, so the
                    // banner replays its phases in reverse and never goes negative.
                    if (reversing) {
                        animTick -= delta;
                        if (animTick < 0) {
                            animTick = 0;
                        }
                    } else {
                        animTick += delta;
                    }
                    int bannerY = 28;
                    Animation portrait = null;
                    if (session.headsUp) {
                        bannerY = 116;
                    }
                    // First 150 ms: the two banner halves slide in from opposite edges. offset =
                    // animTick * 120 / 150, so at animTick 75 the offset is 60. On a 240-wide
                    // screen (half 120), frame 6 is drawn at x -60 and frame 7 at x 300.
                    if (animTick < 150) {
                        int offset = animTick * 120 / 150;
                        int half = screenWidth() >> 1;
                        banner.drawFrame(graphics, 6, offset - half, bannerY - 1 + 128, 1);
                        int right = half + screenWidth();
                        banner.drawFrame(graphics, 7, right - offset, bannerY + 1 + 77, 1);
                    } else {
                        int open;
                        // After the slide, the band opens by 15 px per 175 ms, capped at 15. At
                        // animTick 325 it is fully open, giving a 30 px strip centred on bannerY.
                        if ((open = (animTick - 150) * 15 / 175) > 15) {
                            open = 15;
                        }
                        setColor(12296);
                        fillRect(0, bannerY - open, 240, open << 1);
                        if (!session.headsUp) {
                            // The player's level is clamped before it indexes the portrait array.
                            // A null entry means no portrait, and the caption falls back to
                            // text-relative placement.
                            int level = characterPortraitIndex(session.getCurrentSeat().getCharacter());
                            if ((portrait = levelPortraits[level]) != null) {
                                int start = 240 + (portrait.getFrameWidth(0) >> 1);
                                int portraitX;
                                // The portrait slides in from just past the right edge and stops
                                // at x 30. With a frame 60 wide, start is 270 and it reaches 30
                                // when (animTick - 150) * 270 / 450 >= 240, which is at animTick
                                // 550.
                                if ((portraitX = start - (animTick - 150) * start / 450) < 30) {
                                    portraitX = 30;
                                }
                                // The clip limits the portrait to the opening band, so it is
                                // revealed as the band grows. The full-screen clip is restored
                                // straight after so later drawing is not cut.
                                graphics.setClip(0, bannerY - open, 240, open << 1);
                                portrait.drawFrame(graphics, 0, portraitX, bannerY, 0, 0, 0);
                                graphics.setClip(0, 0, screenWidth(), screenHeight());
                            }
                        }
                        banner.drawFrame(graphics, 6, screenWidth() >> 1, bannerY - open + 128, 1);
                        banner.drawFrame(graphics, 7, screenWidth() >> 1, bannerY + open + 77, 1);
                    }
                    // The caption appears only after 775 ms, once the band and the portrait have
                    // settled. Setting finished here lets the banner block stop being entered,
                    // except in state 8.
                    if (animTick > 775) {
                        String caption = session.getCurrentSeat().getName();
                        int captionX;
                        if (portrait != null) {
                            // With a portrait, the caption starts 12 px right of the portrait's
                            // right half. A 60-wide frame gives x 72. Without one, the caption
                            // starts 20 px right of the centred text position.
                            captionX = 30 + (portrait.getFrameWidth(0) >> 1) + 12;
                        } else {
                            captionX = textX + 20;
                        }
                        Animation font = textRenderers[4];
                        if (state == 9) {
                            Actor player = session.getCurrentSeat();
                            byte action = player.getActionCode();
                            String spaced = caption + ' ';
                            caption = spaced + getText(action + 19);
                            // For actions 3 and 4 no stake amount is appended after the action
                            // text.
                            if (action != 4 && action != 3) {
                                String withStake = caption + " " + formatAmount(player.getBet());
                                font.measure(withStake);
                                caption = withStake;
                            }
                            try {
                                caption = expandCodes(caption, player.isMale());
                            } catch (Exception e) {
                            }
                        }
                        font.setPalette(0);
                        font.measure(caption);
                        // This keeps the caption inside the 240 px width. For example, captionX
                        // 100 with a width of 150 is pulled back to 88, leaving a 2 px margin.
                        if (captionX + Animation.lastWidth() >= 240) {
                            captionX = 240 - Animation.lastWidth() - 2;
                        }
                        font.drawString(graphics, caption, captionX, bannerY - 7 - 4, 68);
                        finished = true;
                    }
                }
            }
            if (clearFlag || state == 2) {
                session.drawSeatCards(graphics);
            }

            // Win history graph.
            if (messageOnScreen) {
                drawMessage();
            } else if (historyCount > 1 && (historyCount - 1) % 3 == 0) {
                if (session.getPhase() != 1 && bonusScore <= 0) {
                    if ((historyCount - 1) % 6 != 0) {
                        // The counter steps 2 to 3. In state 3 it becomes 4 while state 15 is
                        // showing, and otherwise calls updateHistory. The branch below resets 4 to
                        // 0 before updating.
                        if (counter == 2) {
                            counter = 3;
                        }
                        if (counter == 3) {
                            if (state == 15) {
                                counter = 4;
                            } else {
                                drawResultsPanel();
                            }
                        }
                    }
                } else {
                    // This decrements once per call while this branch is taken. Positive values
                    // keep the graph path active outside phase 1.
                    bonusScore--;
                    if ((historyCount - 1) % 6 == 0) {
                        drawLabel(textRenderers[0], 0, getText(317), 8, 11, 20);
                        int top = 14 + textRenderers[0].getFontHeight();
                        setColor(0);
                        fillRect(8, top, 94, 30);
                        setColor(16777215);
                        drawLine(8, top + 30, 102, top + 30);
                        drawLabel(textRenderers[0], 0, "0", 8, top + 30 + 1, 17);
                        for (int mark = 1; mark <= 2; mark++) {
                            // Two tick marks split the 94 px axis in half: x 55 and 102. With
                            // historyCount 7, they are labelled 3 and 6.
                            int markX = mark * 94 / 2;
                            markX += 8;
                            drawLine(markX, top + 30, markX, top + 30 - 3);
                            drawLabel(textRenderers[0], 0, "" + mark * (historyCount - 1 >> 1), markX, top + 30 + 1, 17);
                        }
                        drawLine(5, top, 8, top);
                        drawLine(8, top, 8, top + 30);
                        if (historyCount != 1) {
                            // The step is kept in fixed point, so points do not bunch up through
                            // integer rounding. For example, 7 entries give about 15.67 px per
                            // step across 94 px.
                            int step = toFixed(94) / (historyCount - 1);
                            int lastX = -1;
                            int lastY = -1;
                            int max = -1;
                            for (int k = 0; k < historyCount; k++) {
                                if (historyBuffer[k] > max) {
                                    max = historyBuffer[k];
                                }
                            }
                            setColor(16711680);
                            // The line is clipped to the inside of the axes. The clip is reset to
                            // the full 240x320 screen after the loop.
                            graphics.setClip(9, 14 + textRenderers[0].getFontHeight(), 93, 30);
                            for (int k = 0; k < historyCount; k++) {
                                // A -1 entry ends the plotted series. Entries after it are not
                                // drawn even if historyCount is larger.
                                if (historyBuffer[k] == -1) {
                                    break;
                                }
                                int pointX = 8 + fromFixed(k * step);
                                // Values are scaled against the largest entry, so the maximum
                                // touches the top of the 30 px box and the other values sit
                                // proportionally lower.
                                int pointY = top + 30 - historyBuffer[k] * 30 / max;
                                if (lastX != -1 && lastY != -1 && pointX != -1 && pointY != -1) {
                                    drawLine(lastX, lastY, pointX, pointY);
                                }
                                lastX = pointX;
                                lastY = pointY;
                            }
                            graphics.setClip(0, 0, 240, 320);
                        }
                    } else if (state != 15) {
                        if (counter == 4) {
                            counter = 0;
                        }
                        drawResultsPanel();
                    }
                }
            }

            if (state != 12) {
                // The blinking text alternates palettes according to advanceBlink(500). Otherwise
                // the plain label is drawn at the same place.
                if (savingNoticeOn && state <= 5 && session.getPhase() <= 2) {
                    int palette;
                    if (advanceBlink(500)) {
                        palette = 0;
                    } else {
                        palette = 1;
                    }
                    drawLabel(textRenderers[0], palette, getText(339), 238, 5, 10);
                } else {
                    drawLabel(textRenderers[4], 0, formatMessage(41), 238, 5, 10);
                }
            }
            // The bet panel is shown for a player still in the hand during the betting states
            // after phase 1, or for an all-in player in states 11 and 12.
            if (!actor.hasFolded() && (state >= 3 && state <= 11 && session.getPhase() > 1 && state != 4
                    || actor.isAllIn() && (state == 11 || state == 12))) {
                int panelY = 306;
                if (session.headsUp) {
                    panelY = 318;
                }
                drawHoleCards(136, panelY, holeCardsLifted, holeCardLift);
            }
        }

        switch (state) {
            case 3:
                if (!dirty2 && session.getPhase() > 2 && session.getPhase() < 6) {
                    if (!streetWithoutBetting) {
                        drawBanner(graphics);
                    } else if (needsRedraw2) {
                        drawBanner(graphics);
                    }
                }
                break;
            case 5:
            case 6:
                if (session.getPhase() > 2 && session.getPhase() < 6) {
                    if (needsRedraw2) {
                        drawBanner(graphics);
                    }
                    drawBoardCards();
                }
                break;
            case 9:
                if (session.getCurrentSeat().isOpponent()) {
                    // On an opponent's turn the bar drains by 10 per call before finished is set.
                    // For example, 25 goes to 15, 5, -5, and finished is set on the following
                    // call.
                    if (animPhase >= 0) {
                        animPhase -= 10;
                    } else {
                        finished = true;
                    }
                } else {
                    finished = true;
                }
                break;
            case 12:
                if (needsRedraw2) {
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    graphics.setClip(0, 5, screenWidth(), 55);
                    backdrop.setPalette(0);
                    backdrop.drawFrame(graphics, 0, screenWidth() >> 1, -100, 0);
                    graphics.setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 6, screenWidth() >> 1, 133, 1);
                    frame.drawFrame(graphics, 7, screenWidth() >> 1, 139, 1);
                    int textWidth = screenWidth() - 40;
                    String message;
                    if ((message = session.getMessage()) != null) {
                        // Element 0 of the wrap result is read as the number of lines. Spacing is
                        // tightened only for three or more lines.
                        short[] lines = textRenderers[4].wrapText(message, textWidth);
                        int spacing = textRenderers[4].getLineSpacing();
                        // Tighten line spacing for long messages.
                        if (lines[0] > 2) {
                            textRenderers[4].setLineSpacing(spacing >> 3);
                        }
                        drawLabelEx(textRenderers[4], 0, message, screenWidth() >> 1, 29, textWidth, 15, 0, 3);
                        // The font is shared, so its normal spacing is put back right after this
                        // one message is drawn. Other text then keeps the usual gap.
                        if (lines[0] > 2) {
                            textRenderers[4].setLineSpacing(spacing);
                        }
                        session.drawResultCards(graphics);
                    }
                }
                break;
            case 13:
            case 14:
                if (!messageOnScreen) {
                    Animation frame = hudIcons[18];
                    Animation font = textRenderers[0];
                    int lineHeight = font.getFontHeight();
                    int spacing = font.getLineSpacing();
                    Animation backdrop = hudSprites[7];
                    int titlePalette;
                    int framePalette;
                    int bonusPalette;
                    if (state == 14) {
                        backdrop.setPalette(3);
                        titlePalette = 5;
                        framePalette = 2;
                        bonusPalette = 11;
                    } else {
                        backdrop.setPalette(0);
                        titlePalette = 4;
                        framePalette = 1;
                        bonusPalette = 1;
                    }
                    graphics.setClip(0, 205, screenWidth(), 104);
                    backdrop.drawFrame(graphics, 0, 120, 128, 0, 0, 0);
                    graphics.setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(framePalette);
                    frame.drawFrame(graphics, 2, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 200, 0, 0, 0);
                    if (dialogTitle != null) {
                        drawLabel(textRenderers[3], titlePalette, dialogTitle, 10, 214, 36);
                    }
                    // Any dialog type other than 4 shows only the body text and leaves the switch
                    // at the break below. Only type 4 draws the three credit rows.
                    if (dialogType != 4) {
                        String body = "";
                        if (dialogBody != null) {
                            body = body + dialogBody;
                        }
                        drawLabelEx(font, 0, body, 10, 256, screenWidth() - 20, 100, 0, 6);
                        break;
                    }
                    int rowY = lineHeight + 225 + spacing;
                    String before;
                    // In game type 1 the bonus is added on top of the current credits. In other
                    // types the credits already include it. With credits 500 and bonus 100, type 1
                    // shows 500, +100, 600, and other types show 400, +100, 500.
                    if (session.gameMode == 1) {
                        before = formatAmount(getSlotValue(1));
                    } else {
                        before = formatAmount(getSlotValue(1) - bonus);
                    }
                    drawLabel(font, 0, getText(328), 10, rowY, 6);
                    drawLabel(font, 0, before, 230, rowY, 10);
                    int bonusY = rowY + (lineHeight + spacing);
                    String gain = "+" + formatAmount(bonus);
                    drawLabel(font, bonusPalette, getText(327), 10, bonusY, 6);
                    drawLabel(font, bonusPalette, gain, 230, bonusY, 10);
                    int totalY = bonusY + (lineHeight + spacing);
                    String after;
                    if (session.gameMode == 1) {
                        after = formatAmount(getSlotValue(1) + bonus);
                    } else {
                        after = formatAmount(getSlotValue(1));
                    }
                    drawLabel(font, 0, getText(329), 10, totalY, 6);
                    drawLabel(font, 0, after, 230, totalY, 10);
                }
                break;
            case 15:
                if (!dirty2) {
                    drawDialog(getText(64), getText(5), getText(6), confirmFlag);
                }
                break;
            case 18:
                setSoftKeyLabels(1, -1);
                if (needsRedraw2) {
                    Animation font = textRenderers[0];
                    Animation smallFont = textRenderers[4];
                    Animation titleFont = textRenderers[3];
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    Animation keypad = hudIcons[17];
                    setColor(0);
                    fillRect(0, 50, screenWidth(), 185);
                    backdrop.setPalette(0);
                    backdrop.drawFrame(graphics, 0, 120, 50, 0, 0, 0);
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
                    keypad.drawFrame(graphics, 18, 120, 128, 0, 0, 0);
                    sprites[7].drawFrame(graphics, 0, 180, 120, 0, 0, 0);
                    smallFont.drawString(graphics, getText(28), 152, 115, 3);
                    smallFont.drawString(graphics, getText(26), 210, 115, 3);
                    smallFont.drawString(graphics, getText(31), 180, 91, 3);
                    smallFont.drawString(graphics, getText(30), 180, 140, 3);
                    drawLabel(titleFont, 4, getText(10), 50, 68, 36);
                    drawLabelEx(font, 1, getText(11), 8, 80, 140, screenHeight(), 0, 20);
                    drawLabelEx(font, 0, getText(12), 8, 134, 225, screenHeight(), 0, 20);
                    if (!animating && !cardsDealt) {
                        drawSoftKeyLabelsSafe();
                    }
                    // States 18 to 20 clear the flag themselves once drawn, so the help page is
                    // painted once per redraw request instead of every call.
                    needsRedraw2 = false;
                }
                break;
            case 19:
                setSoftKeyLabels(1, -1);
                if (needsRedraw2) {
                    Animation font = textRenderers[0];
                    Animation titleFont = textRenderers[3];
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    setColor(0);
                    fillRect(0, 50, screenWidth(), 185);
                    backdrop.setPalette(0);
                    setClip(0, 50, screenWidth(), 189);
                    backdrop.drawFrame(graphics, 0, 120, 50, 0, 0, 0);
                    setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
                    drawLabel(titleFont, 4, getText(243), 7, 65, 36);
                    drawLabelEx(font, 0, getText(244), 120, 150, 215, 130, 0, 3);
                    hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                    if (!animating && !cardsDealt) {
                        drawSoftKeyLabelsSafe();
                    }
                    needsRedraw2 = false;
                }
                break;
            case 20:
                setSoftKeyLabels(1, -1);
                if (needsRedraw2) {
                    Animation font = textRenderers[0];
                    Animation titleFont = textRenderers[3];
                    Animation backdrop = hudSprites[7];
                    Animation frame = hudIcons[18];
                    setColor(0);
                    fillRect(0, 50, screenWidth(), 185);
                    backdrop.setPalette(0);
                    setClip(0, 50, screenWidth(), 185);
                    backdrop.drawFrame(graphics, 0, 120, 50, 0, 0, 0);
                    setClip(0, 0, screenWidth(), screenHeight());
                    frame.setPalette(1);
                    frame.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
                    frame.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
                    drawLabel(titleFont, 4, getText(243), 7, 65, 36);
                    drawLabelEx(font, 0, getText(245), 120, 150, 215, 130, 0, 3);
                    hudIcons[8].drawFrame(graphics, 1, 30, 340, 0);
                    if (!animating && !cardsDealt) {
                        drawSoftKeyLabelsSafe();
                    }
                    needsRedraw2 = false;
                }
                break;
            case 21:
                paintMenu(graphics);
                break;
            case 22:
                paintResult(graphics);
                break;
            default:
                break;
        }

        // Soft-key panel at the bottom of the screen.
        hudPanel:
        if ((needsRedraw2 || actionPending) && (state > 1 || handStatCounts[0] > 1) && !animating && !cardsDealt) {
            Animation buttons = sprites[0];
            Animation keyFrame = sprites[7];
            Animation font = textRenderers[4];
            if (!dirty2 && state != 15 && state != 13 && state != 4 && state != 14 && state != 21 && state != 22
                    && state != 18 && state != 19 && state != 20) {
                if (needsRedraw2) {
                    if (!confirmed) {
                        keyFrame.drawFrame(graphics, 0, 44, 286, 0, 0, 0);
                    }
                    if (autoSave && !messageOnScreen) {
                        textRenderers[4].drawString(graphics, labels[2], 69, 283, 3);
                    }
                }
                font.setPalette(0);
                switch (subState) {
                    case 0:
                        if (actor.getChips() > 0) {
                            boolean highlight = false;
                            // Blinking toggles the highlight on for ticks 1 to 9 and 16 to 24, and
                            // off for 10 to 14 and 25 to 29. From tick 30 on it stays on. A redraw
                            // is forced at ticks 15 and 30.
                            if (blinking) {
                                if (blinkTick < 30) {
                                    if (++blinkTick % 15 < 10) {
                                        highlight = true;
                                        if (blinkTick % 15 == 0) {
                                            needsRedraw2 = true;
                                        }
                                    } else {
                                        highlight = false;
                                    }
                                } else {
                                    highlight = true;
                                }
                            }
                            if (needsRedraw2) {
                                // The hint is not drawn on frames where the history block is
                                // active, so the two do not overlap at the top.
                                if (highlight && (historyCount <= 1 || (historyCount - 1) % 3 != 0)) {
                                    textRenderers[4].drawString(graphics, getText(14), 25, 0, 20);
                                }
                                byte[] options;
                                if ((options = actor.getOptions())[0] != 6 && isActionLabelVisible(0)) {
                                    font.drawString(graphics, getText(31), 44, 262, 3);
                                }
                                if ((options[0] == 0 || options[0] == 1) && isActionLabelVisible(3)) {
                                    getText(26 + options[0]);
                                    font.drawString(graphics, "+$", 69, 283, 3);
                                }
                                if (options[1] != 6) {
                                    String label = getText(26 + options[1]);
                                    boolean wide = false;
                                    font.measure(label);
                                    // A label 48 px or wider is drawn from x 1 instead of being
                                    // centred on x 24.
                                    if (Animation.lastWidth() >> 1 >= 24) {
                                        wide = true;
                                    }
                                    if (options[1] == 2) {
                                        if (isActionLabelVisible(2)) {
                                            // The amount is the smaller of the room left under the
                                            // table limit and the player's chips. For example,
                                            // limit 1000, total bet 400 and chips 300 gives 300.
                                            int room = session.getCurrentBet() - actor.getBet();
                                            int chips = actor.getChips();
                                            int amount;
                                            if (room > chips) {
                                                amount = chips;
                                            } else {
                                                amount = room;
                                            }
                                            font.measure(formatAmount(amount));
                                            if (Animation.lastWidth() >> 1 < 24) {
                                                if (wide) {
                                                    font.drawString(graphics, label, 1, 287, 36);
                                                } else {
                                                    font.drawString(graphics, label, 24, 283, 33);
                                                }
                                                font.drawString(graphics, formatAmount(amount), 24, 282, 17);
                                            } else {
                                                if (wide) {
                                                    font.drawString(graphics, label, 1, 281, 6);
                                                } else {
                                                    font.drawString(graphics, label, 24, 281, 3);
                                                }
                                                String amountText = formatAmount(amount);
                                                // Amounts of five digits or more are drawn from x 1
                                                // instead of being centred on x 26.
                                                if (amount > 9999) {
                                                    font.drawString(graphics, amountText, 1, 284, 20);
                                                } else {
                                                    font.drawString(graphics, amountText, 26, 284, 17);
                                                }
                                            }
                                        }
                                    } else if (isActionLabelVisible(2)) {
                                        if (wide) {
                                            font.drawString(graphics, label, 1, 283, 6);
                                        } else {
                                            font.drawString(graphics, label, 24, 283, 3);
                                        }
                                    }
                                }
                                if (options[2] != 6 && isActionLabelVisible(1)) {
                                    font.drawString(graphics, getText(26 + options[2]), 44, 304, 3);
                                }
                            }
                        }
                        break hudPanel;
                    case 1:
                        if (needsRedraw2) {
                            // The limit here adds the minimum raise to the room left under the
                            // table limit. It decides whether the raise text is shown and which
                            // left arrow frame is used.
                            int limit = session.getCurrentBet() - actor.getBet() + session.getMinRaiseAmount();
                            String raiseText = getText(32);
                            String minRaiseLabel = getText(34);
                            getText(39);
                            getText(37);
                            String stakeText = formatAmount(actor.getWager() + actor.getBet());
                            if (session.getPotTotal() > session.getSmallStep() + session.getLargeStep()
                                    && session.getPotTotal() >= limit && isActionLabelVisible(0)) {
                                font.drawString(graphics, raiseText, 44, 262, 3);
                            }
                            font.measure(stakeText);
                            int pad;
                            // A stake text wider than 37 px pushes the arrows outward. Left goes
                            // to x 17 and right to x 71, instead of 23 and 65.
                            if (Animation.lastWidth() > 37) {
                                pad = 8;
                            } else {
                                pad = 2;
                            }
                            int leftX = 25 - pad;
                            int rightX = pad + 63;
                            if (actor.getWager() > limit) {
                                buttons.drawFrame(graphics, 8, leftX, 287, 0);
                            } else {
                                cursorSprites[2].drawFrame(graphics, 0, leftX, 287, 0);
                            }
                            // No right arrow is drawn once the round bet equals the player's
                            // chips.
                            if (actor.getWager() != actor.getChips()) {
                                buttons.drawFrame(graphics, 7, rightX, 287, 0);
                            }
                            if (isActionLabelVisible(4)) {
                                font.drawString(graphics, stakeText, 44, 283, 3);
                                font.measure(stakeText);
                            }
                            if (isActionLabelVisible(1)) {
                                font.drawString(graphics, minRaiseLabel, 44, 304, 3);
                                font.drawString(graphics, formatAmount(minRaiseTotal), 60, 304, 20);
                            }
                        }
                        break hudPanel;
                    case 2:
                        drawDialog(getText(60), getText(5), getText(6), confirmFlag);
                        break hudPanel;
                    case 3:
                        break;
                    case 4: {
                        String prompt;
                        if (session.altPrompt) {
                            prompt = getText(62);
                        } else {
                            prompt = getText(61);
                        }
                        drawDialog(prompt, getText(5), getText(6), confirmFlag);
                        break;
                    }
                    default:
                        break hudPanel;
                }
                // Only subStates 3 and 4 reach this prompt. Every other subState leaves the
                // labelled block through break hudPanel.
                String prompt;
                if (actor.canCheck()) {
                    prompt = getText(59);
                } else {
                    prompt = getText(58);
                }
                drawDialog(prompt, getText(5), getText(6), confirmFlag);
            }
        }

        if (needsRedraw2) {
            if (!animating && !cardsDealt) {
                drawSoftKeyLabelsSafe();
            }
            // In state 1 the flag stays set, so that state is redrawn on every call. Every other
            // state waits for the next request.
            if (state != 1) {
                needsRedraw2 = false;
            }
        }
    }

    /** Runs one step of the staged resource loader. */
    private void loadStep()
    {
        if (transitionType == 1)
        {
            switch (frame)
            {
                case 0:
                    // A reload after leaving the table through the menu keeps textRenderers[0]
                    // loaded, which is why step 4 skips reloading it. Failures in either cleanup are ignored so loading goes on.
                    if (tableLeftForMenu)
                    {
                        try
                        {
                            unloadTableResources(true);
                        }
                        catch (Exception e) { }
                    }
                    else
                    {
                        try
                        {
                            unloadMenuResources();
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
                    if (!tableLeftForMenu)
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
                    if (!tableLeftForMenu)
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
                        // Each cell's row (0 to 3 in seatCharacterRows) picks one of hudIcons[37..40],
                        // so several cells can point at the same Animation. Only the first 9 of
                        // the 10 seatColorVariants entries are read.
                        int row;
                        if (cell != 0)
                        {
                            row = seatCharacterRows[cell];
                            cellX[cell] = (byte)seatColorVariants[cell];
                            seatAvatarPalettes[cell] = (byte)seatOutfitPalettes[cell];
                        }
                        else
                        {
                            cellX[cell] = (byte)seatColorVariants[cell];
                            seatAvatarPalettes[cell] = (byte)seatOutfitPalettes[cell];
                            // The first cell follows the shared instance's anchor
                            row = instance.avatarCharacter - 5;
                            cellX[cell] = instance.avatarColor;
                            seatAvatarPalettes[cell] = instance.avatarOutfit;
                        }
                        cells[cell] = new ImageLayer();
                        cells[cell].setAnimation(hudIcons[row + 37]);
                        // seatAvatarSequences holds a (size, flags) pair per cell and seatPositions an (x,
                        // y) pair, so cell 3 reads entries 6 and 7 of each.
                        cells[cell].playSequence(seatAvatarSequences[cell << 1], -1);
                        cells[cell].addFlags(seatAvatarSequences[(cell << 1) + 1]);
                        cells[cell].setOffset(seatPositions[cell << 1], seatPositions[(cell << 1) + 1]);
                    }

                    for (int cell = 0; cell < 9; cell++)
                    {
                        int value = cellX[cell];
                        if (cell == 0)
                        {
                            value = instance.avatarColor;
                        }
                        cells[cell].getAnimation().setVariant(value);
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
                    if (!tableLeftForMenu)
                    {
                        openPack("/17");
                        hudIcons[6] = new Animation();
                        hudIcons[6].load(readEntry(0), 0);
                        closePack();
                    }
                    break;

                case 30:
                    openPack("/8");
                    if (!tableLeftForMenu)
                    {
                        // With tableLeftForMenu, hudSprites[7] is left as it was. hudSprites[5] gets only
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
                    if (!tableLeftForMenu)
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
                        // lessonTextSections[worldIndex][stageIndex].
                        if (worldIndex == worldMenuItems.length - 1)
                        {
                            loadTextSection(dialogText, 1, 14 + stageIndex);
                        }
                        else
                        {
                            loadTextPack(dialogText, 1);
                            loadTextSection(dialogText, 1, lessonTextSections[worldIndex][stageIndex]);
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
        // The step counter moves on even when transitionType is not 1; transitionDone is set once it reaches
        // transitionLength and stays set.
        if (!transitionDone && ++frame >= transitionLength)
        {
            transitionDone = true;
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
        freePaletteModuleImages(textRenderers[3], 6);
        freePaletteModuleImages(textRenderers[3], 3);
        freePaletteModuleImages(textRenderers[3], 5);
        freePaletteModuleImages(textRenderers[0], 11);
        freePaletteModuleImages(textRenderers[0], 7);
        auxWidgets[3] = null;
        auxWidgets[5] = null;
        freePaletteModuleImages(hudIcons[18], 0);
        freePaletteModuleImages(hudIcons[18], 2);
        freePaletteModuleImages(hudIcons[18], 3);
        freePaletteModuleImages(hudSprites[7], 1);
        freePaletteModuleImages(hudSprites[7], 2);
        freePaletteModuleImages(hudSprites[7], 3);
        sprites[8] = null;
        sprites[0] = null;
        freePaletteModuleImages(hudIcons[17], 0);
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
        glossaryArrows = null;
        backgroundImage = null;
        backGraphics = null;
        effectPlayers = null;
        holeCards = null;
        boardCards = null;
        seatBetChipFrames = null;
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


	private static void paintScene(Graphics g)
	{
		int width;
		int height;
		int dx;
		int dy;

		// While transitioning is set the whole frame is skipped, so nothing here advances: no boardRevealCountdown
		// countdown, no effect update, no tableActionFrame step.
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

			if (GameMain.gameState == 33 || GameMain.gameState == 34 || (GameMain.gameState == 27 && pauseReturnState == 33))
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
		// boardRevealCountdown counts down by frame time and stops once it goes negative. The
		// 4000/3000/2000/1000 thresholds below stage the intro by it.
		if (boardRevealCountdown >= 0)
		{
			boardRevealCountdown -= GameMain.frameTime;
		}
		Graphics g2 = g;
		if (dealingCards)
		{
			int frame = 0;
			if (dealSeat < 9 && dealSeat >= 0)
			{
				frame = dealFrames[dealSeat];
			}
			// clamp to the last frame of the animation
			int frames = sprites[8].getFrameCount(dealSeat + 1);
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
			sprites[8].drawAnimationFrame(g2, dealSeat + 1, frame, 119, 44, 0);
		}
		else
		{
			sprites[8].drawFrame(g2, 0, 119, 44, 0, 0, 0);
		}

		// The overlay is drawn twice: once below the cells (false) and once above them (true,
		// further down).
		if ((boardRevealCountdown <= 4000) || dealingCards)
		{
			drawSeatHoleCards(g2, false);
		}

		if (boardRevealCountdown <= 3000)
		{
			// The row is centred on x = 120 at 29 px per card. With 5 cards it starts at 120 - 2 *
			// 29 = 62. Only visible cards advance x, so hidden ones leave no gap.
			int boardCardX = 120 - (boardCards.length >> 1) * 29;
			for (int i = 0; i < boardCards.length; i++)
			{
				// Above 2000 ms only the first 3 cards show, and above 1000 ms only the first 4.
				if (boardRevealCountdown > 2000 && i == 3) break;
				if (boardRevealCountdown > 1000 && i == 4) break;
				if (boardCards[i] != null && boardCards[i].isSelected())
				{
					// A face-up card uses frame 4 * rank + suit in hudIcons[21]. A face-down card
					// uses frame 3 of hudIcons[22].
					int cardFrame = boardCards[i].isVisible() ? 4 * boardCards[i].getRank() + boardCards[i].getSuit() : 3;
					int cardYOffset = 0;
					if (boardCards[i].isLocked())
					{
						cardYOffset = -5;
					}
					if (boardCards[i].isHighlighted())
					{
						// yellow rectangle behind the selected card, centred on its sprite
						g2.setColor(0xffff00);
						g2.fillRect(boardCardX - (hudIcons[21].getFrameWidth(cardFrame)
										 >> 1)
									- 1,
									94 - (hudIcons[21].getFrameHeight(cardFrame)
										  >> 1)
									- 1
									+ cardYOffset,
									hudIcons[21].getFrameWidth(cardFrame)
							 + 2,
									hudIcons[21].getFrameHeight(cardFrame)
							 + 2);
					}
					hudIcons[boardCards[i].isVisible() ? 21 : 22].drawFrame(g2, cardFrame, boardCardX, 94 + cardYOffset, 0, 0, 0);
					boardCardX += 29;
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
				int chipX;
				int chipY;

				chipX = seatChipPositions[i << 1];
				chipY = seatChipPositions[(i << 1) + 1];
				textRenderers[0].setPalette(0);
				sprites[0].drawFrame(g2, seatBetChipFrames[i], chipX, chipY, 0);
			}
		}
		sprites[0].drawFrame(g2, potChipFrame, 120, 60, 0);
		if (potAmount != 0 && !hidePotAmount)
		{
			textRenderers[0].setPalette(0);
			textRenderers[0].drawString(g2, formatAmount(potAmount), 120, 70, 33);
		}

		for (int i = 0; i < 9; i++)
		{
			int updateMode = 0; // always 0
			String str;
			if ((seatedMask & (1 << i)) != 0)
			{
				if ((foldedSeatMask & (1 << i)) != 0)
				{
					cells[i].getAnimation().setPalette(cells[i].getAnimation().paletteCount - 1);
				}
				else
				{
					// seatAvatarPalettes holds each seat's palette; a folded seat uses the animation's last
					// palette instead (above).
					cells[i].getAnimation().setPalette(seatAvatarPalettes[i]);
				}
				cells[i].getAnimation().setVariant(cellX[i]);
				if (updateMode == 0)
				{
					cells[i].draw();
				}
				// allRight restarts every active cell at size + 6 in mode 4. It is cleared only
				// after this loop, so all nine cells see it in the same frame.
				if (allRight)
				{
					width = seatAvatarSequences[i << 1];
					cells[i].playSequence(width + 6, 4);
				}
				cells[i].advance(1);
				// A finished one-shot animation falls back to the base size, looping with -1.
				if (cells[i].isDone())
				{
					width = seatAvatarSequences[i << 1];
					cells[i].playSequence(width, -1);
				}
				dx = seatPositions[i << 1] + seatNameOffsets[i << 1];
				dy = seatPositions[(i << 1) + 1] + seatNameOffsets[(i << 1) + 1];
				if (showStackAmounts)
				{
					str = formatAmount(seatChipStacks[i]);
				}
				else
				{
					str = GameMain.getText(155 + i);
				}
				textRenderers[0].measure(str);
				width = Animation.lastWidth() + 2;
				height = Animation.lastHeight() + 2;
				if ((highlightedSeatMask & (1 << i)) != 0)
				{
					// The mask drops the top byte, so drawColor holds only RGB, e.g. 0xafffff00
					// becomes 0xffff00.
					drawColor = 0xafffff00 & 0xffffff;
				}
				else
				{
					if ((foldedSeatMask & (1 << i)) != 0)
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
				{ // seats 2 and 3 sit at the left edge
					dx = 2;
					align = 36;
					// The box spans dy - height + 1 to dy, so its bottom lines up with the
					// bottom-anchored text.
					fillClippedRect(dx, dy - height + 1, width, height);
				}
				else if (i == 6 || i == 7)
				{ // seats 6 and 7 sit at the right edge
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

			// A positive bet is printed as an amount, and -1 (a check) shows frame 6 of sprites[0].
			// Zero and other negatives draw nothing.
			if (seatBets[i] > 0)
			{
				int labelX = seatPositions[i << 1] + seatBetTextOffsets[i << 1];
				// width is reused here as the label's y coordinate.
				width = seatPositions[(i << 1) + 1] + seatBetTextOffsets[(i << 1) + 1];
				textRenderers[0].setPalette(0);
				textRenderers[0].drawString(g2, formatAmount(seatBets[i]), labelX, width, 33);
			}
			else if (seatBets[i] == -1)
			{
				int labelX = seatPositions[i << 1] + seatBetTextOffsets[i << 1];
				width = seatPositions[(i << 1) + 1] + seatBetTextOffsets[(i << 1) + 1];
				sprites[0].drawFrame(g2, 6, labelX, width, 0);
			}
		}

		if (smallBlindAmount != 0 && bigBlindAmount != 0 && !hideBlindAmounts)
		{
			textRenderers[0].setPalette(0);
			textRenderers[0].drawString(g2, formatAmount(smallBlindAmount) + "/" + formatAmount(bigBlindAmount), 120,
							   12,
							   33);
		}

		if (allRight)
		{
			allRight = false;
		}
		if (boardRevealCountdown <= 4000)
		{
			drawSeatHoleCards(g2, true);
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
			animateButtonMove();
			break;
		}
		case 2:
		{
			// tableActionFrame packs card index and step: 23 means card 2, step 3. Steps 0-4 show a card
			// face down and 5-9 face up. Cards 3 and 4 have no face-down stage.
			int boardCardIndex = tableActionFrame / 10;
			int step = tableActionFrame % 10;
			if (step < 5 && boardCardIndex < 3)
			{
				if (boardCardIndex == 0 && boardCards[boardCardIndex] == null)
				{
					boardCards[boardCardIndex] = new Card((byte) 10, (byte) 3);
				}
				else if (boardCardIndex == 1 && boardCards[boardCardIndex] == null)
				{
					boardCards[boardCardIndex] = new Card((byte) 8, (byte) 2);
				}
				else if (boardCardIndex == 2 && boardCards[boardCardIndex] == null)
				{
					boardCards[boardCardIndex] = new Card((byte) 7, (byte) 3);
				}
				boardCards[boardCardIndex].setSelected(true);
				boardCards[boardCardIndex].setVisible(false);
			}
			else if (step >= 5)
			{
				if (boardCardIndex == 3 && boardCards[boardCardIndex] == null)
				{
					boardCards[boardCardIndex] = new Card((byte) 1, (byte) 2);
				}
				else if (boardCardIndex == 4 && boardCards[boardCardIndex] == null)
				{
					boardCards[boardCardIndex] = new Card((byte) 8, (byte) 1);
				}
				boardCards[boardCardIndex].setSelected(true);
				boardCards[boardCardIndex].setVisible(true);
				// The deal ends when the last card of boardCardsToDeal turns up. The 0x400 and 0x800
				// redraw flags are then raised.
				if (boardCardIndex + 1 == boardCardsToDeal)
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
			drawChipMove(g2, tableActionFrame, 19);
			if (tableActionFrame == 19)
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
			if (!bannerActive)
			{
				nextAction = 0;
			}
			break;
		}
		case 6:
		{
			drawBetsToPot(g2, tableActionFrame, 19);
			if (tableActionFrame == 19)
			{
				nextAction = 0;
			}
			break;
		}
		case 7:
		case 8:
		{
			if (dealSeat >= 0)
			{
				int side = dealingSecondCard ? 1 : 0;
				if (holeCards[dealSeat][side] == null)
				{
					holeCards[dealSeat][side] = new Card((byte) 13, (byte) 4);
					holeCards[dealSeat][side].setVisible(false);
					holeCards[dealSeat][side].setSelected(true);
				}
				else
				{
					if (holeCards[dealSeat][side].isVisible())
					{
						holeCards[dealSeat][side].setVisible(false);
					}
					if (!holeCards[dealSeat][side].isSelected())
					{
						holeCards[dealSeat][side].setSelected(true);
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
			if (!bannerActive)
			{
				// These are the arguments stored in pendingSeatActionSeat, pendingSeatAction and pendingSeatActionValue,
				// passed in that order.
				applySeatAction(pendingSeatActionSeat, pendingSeatAction, pendingSeatActionValue);
				nextAction = 0;
			}
			break;
		}
		case 10:
		{
			if (effectPlayers[1].isDone())
			{
				nextAction = 11;
				// Animation 3 + focusPos is chosen by the target slot, and tableActionFrame restarts the
				// flight timer.
				effectPlayers[1].playSequence(3 + focusPos, 1);
				tableActionFrame = 0;
			}
			break;
		}
		case 11:
		{
			// focusPos 0 targets dealerSeat, 1 targets smallBlindSeat, and any other value targets
			// bigBlindSeat.
			int startX = focusPos == 0 ? dealerSeat : (focusPos == 1 ? smallBlindSeat : bigBlindSeat);
			int destX = dealerMarkerPositions[startX << 1];
			int destY = dealerMarkerPositions[(startX << 1) + 1];
			int peakTime = tableActionFrame;
			// The effect flies linearly from (120,100) over getLength() * 3 frames. With a length
			// of 4 it is halfway at tableActionFrame = 6. The last update happens at T - 1, so it stops one
			// step short of the target. A length of 0 skips the division.
			int topTimeAt = effectPlayers[1].getSequenceLength() * 3;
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
		if (isDialogOpen() && lessonDialogText != null)
		{
			// With lessonDialogWidth 130 and blinkTicks 6, the visible width is 130 * 6 / 13 = 60 px,
			// centred on x = 120.
			width = ((lessonDialogWidth * blinkTicks) / 13);
			if (blinkTicks == 13)
			{
				g2.setClip(0, 0, 240, 320);
				drawColor = 0xc8000000 & 0xffffff;
				fillClippedRect(120 - (lessonDialogWidth >> 1), 90 - (lessonDialogHeight >> 1), lessonDialogWidth, lessonDialogHeight);
				g2.setColor(0xffffff);
				GameMain.drawRect(120 - (lessonDialogWidth >> 1), 90 - (lessonDialogHeight >> 1), lessonDialogWidth, lessonDialogHeight);
				textRenderers[0].drawString(g2, lessonDialogText, 120, 90 - (lessonDialogHeight >> 1) + 4, 17);
				if (lessonDialogType == 0 || lessonDialogType == 1)
				{
					// The prompt shows on ticks 14-25 of every 26. Soft key 9 is offered only
					// while it is visible.
					if ((dialogTicks % 26) > 13)
					{
						textRenderers[0].drawString(g2, GameMain.getText(24), 120, 90 + (lessonDialogHeight >> 1), 33);
						setRightSoftKeyLabel(9);
					}
					else if (!dialogAnimDone)
					{
						setRightSoftKeyLabel(-1);
						redrawFlags |= 0x41;
					}
				}
				else if (!dialogAnimDone)
				{
					setRightSoftKeyLabel(-1);
					redrawFlags |= 0x41;
				}
			}
			else
			{
				g2.setClip(120 - (width >> 1), 0, width, 320);
				drawColor = 0xc8000000 & 0xffffff;
				fillClippedRect(120 - (lessonDialogWidth >> 1), 90 - (lessonDialogHeight >> 1), lessonDialogWidth, lessonDialogHeight);
				g2.setColor(0xffffff);
				GameMain.drawRect(120 - (lessonDialogWidth >> 1), 90 - (lessonDialogHeight >> 1), lessonDialogWidth, lessonDialogHeight);
				textRenderers[0].drawString(g2, lessonDialogText, 120, 90 - (lessonDialogHeight >> 1) + 4, 17);
				if (lessonDialogType == 0 || lessonDialogType == 1)
				{
					if ((dialogTicks % 26) > 13)
					{
						textRenderers[0].drawString(g2, GameMain.getText(24), 120, 90 + (lessonDialogHeight >> 1), 33);
					}
				}
				g2.setClip(0, 0, 240, 320);
				blinkTicks++;
			}
			dialogTicks++;
		}

		// tableActionFrame stands still while a banner is up, which pauses every tableActionFrame-timed action.
		if (!bannerActive)
		{
			tableActionFrame++;
		}
		g.setClip(0, 0, 240, 320);
	}

	private static void setFocusIndex(int newFocus)
	{
		// Negative values and 0xff both mean no focus. The old cell shrinks back to its base size
		// before the new one grows by 1.
		if (focusedSeat >= 0 && focusedSeat != 0xff)
		{
			int size = seatAvatarSequences[focusedSeat << 1];
			cells[focusedSeat].playSequence(size, 2);
		}
		focusedSeat = newFocus;
		highlightedSeatMask = 0;
		if (focusedSeat > -1)
		{
			highlightedSeatMask |= 1 << focusedSeat;
		}
		if (focusedSeat >= 0 && focusedSeat != 0xff)
		{
			int size = seatAvatarSequences[focusedSeat << 1];
			cells[focusedSeat].playSequence(size + 1, 2);
		}
	}

	private static void dealFlopCards()
	{
		boardCardsToDeal = 3;
		// Flag 0x40 skips the deal animation and shows the cards face up at once.
		if ((flags & 0x40) != 0)
		{
			for (int i = 0; i < boardCardsToDeal; i++)
			{
				if (i == 0 && boardCards[i] == null)
				{
					boardCards[i] = new Card((byte) 10, (byte) 3);
				}
				else if (i == 1 && boardCards[i] == null)
				{
					boardCards[i] = new Card((byte) 8, (byte) 2);
				}
				else if (i == 2 && boardCards[i] == null)
				{
					boardCards[i] = new Card((byte) 7, (byte) 3);
				}
				boardCards[i].setSelected(true);
				boardCards[i].setVisible(true);
			}
			redrawFlags |= 0x100;
			redrawFlags |= 0x800;
			return;
		}
		nextAction = 2;
		tableActionFrame = 0;
		// Bit 0x800 stays clear until the deal finishes and sets it again.
		redrawFlags &= ~0x800;
	}

	private static void dealTurnCard()
	{
		boardCardsToDeal = 4;
		if ((flags & 0x40) != 0)
		{
			if (boardCards[boardCardsToDeal - 1] == null)
			{
				boardCards[boardCardsToDeal - 1] = new Card((byte) 1, (byte) 2);
			}
			boardCards[boardCardsToDeal - 1].setSelected(true);
			boardCards[boardCardsToDeal - 1].setVisible(true);
			redrawFlags |= 0x100;
			return;
		}
		nextAction = 2;
		// Starting at 30 animates only card 3, and starting at 40 only card 4.
		tableActionFrame = 30;
	}

	private static void dealRiverCard()
	{
		boardCardsToDeal = 5;
		if ((flags & 0x40) != 0)
		{
			if (boardCards[boardCardsToDeal - 1] == null)
			{
				boardCards[boardCardsToDeal - 1] = new Card((byte) 8, (byte) 1);
			}
			boardCards[boardCardsToDeal - 1].setSelected(true);
			boardCards[boardCardsToDeal - 1].setVisible(true);
			redrawFlags |= 0x100;
		}
		else
		{
			nextAction = 2;
			tableActionFrame = 40;
		}
	}

	private static void beginTurn(boolean reshuffle, int count)
	{
		buttonMoveReshuffle = reshuffle;
		buttonMovesLeft = count;
		if (buttonMoveReshuffle)
		{
			// Animation 1 is used when reshuffling and 2 otherwise; the buttonMovesLeft moves are
			// played back to back.
			effectPlayers[0].playSequence(1, 1);
		}
		else
		{
			effectPlayers[0].playSequence(2, 1);
		}
		nextAction = 1;
		tableActionFrame = 0;
	}

	private static void animateButtonMove()
	{
		int step;
		int from = dealerSeat;
		// The slide ends where the move lands (see below): smallBlindSeat, or bigBlindSeat with two players.
		int to = countSeated() > 2 ? smallBlindSeat : bigBlindSeat;
		int fromX = dealerMarkerPositions[from << 1];
		int fromY = dealerMarkerPositions[(from << 1) + 1];
		int toX = dealerMarkerPositions[to << 1];
		int toY = dealerMarkerPositions[(to << 1) + 1];
		int elapsed = tableActionFrame;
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
			effectPlayers[0].playSequence(0, -1);
			nextAction = 0;
			// With more than two players the move lands on smallBlindSeat, otherwise on bigBlindSeat.
			if (countSeated() > 2)
			{
				setDealerSeat(smallBlindSeat);
			}
			else
			{
				setDealerSeat(bigBlindSeat);
			}
			// beginTurn resets tableActionFrame, so each repeated move restarts its own 3-frame delay.
			if (--buttonMovesLeft > 0)
			{
				beginTurn(buttonMoveReshuffle, buttonMovesLeft);
			}
		}
	}

    /*
     * Advances the quiz round by one step for the given key code.
     */
    private void updateQuiz(int key) {
        // classroomPhase picks the step. Nearly every branch returns after one piece of work, so each call
        // does one thing. Phase 0 jumps straight to phase 4.
        switch (classroomPhase) {
            case 0:
                classroomPhase = 4;
                return;
            case 1:
                if (!doubleSize) {
                    doubleSize = true;
                    bannerSub = GameMain.getText(516 + worldIndex);
                    bannerSubAlt = GameMain.getText(530 + computeOffset(worldIndex, stageIndex));
                    // doubleSize guards this block, so the banner texts load and the countdown
                    // doubles once per visit, not on every call.
                    countdownMs <<= 1;
                    startBanner(bannerSub, 0, 13, textRenderers[3]);
                }
                // Keys 5, 11 and 19 skip the banner. The countdown only runs down on calls without
                // one of these keys.
                if (key == 5 || key == 11 || key == 19) {
                    doubleSize = false;
                    bannerActive = false;
                    setSoftKeyLabels(4, -1);
                    enterQuizState(2);
                    return;
                } else if ((countdownMs -= GameMain.frameTime) <= 0) {
                    doubleSize = false;
                    bannerActive = false;
                    setSoftKeyLabels(4, -1);
                    enterQuizState(2);
                    return;
                } else {
                    return;
                }
            case 2:
                if (introScriptOps != null) {
                    if (!stepScript(introScriptOps, introScriptArgs)) {
                        return;
                    }
                    introScriptOps = null;
                }
                if (questionActionIds != null) {
                    // scriptStep is the cursor of stepScript. It is set to 0 right after each
                    // action, so any value other than -1 means the seat script of the previous
                    // action (step quizActionIndex - 1) still has to run; quizActionIndex is at least 1
                    // here.
                    if (scriptStep != -1) {
                        if (nextAction == 0) {
                            if (seatScriptOps[questionActionSeats[quizActionIndex - 1]] != null) {
                                if (!stepScript(seatScriptOps[questionActionSeats[quizActionIndex - 1]], seatScriptArgs[questionActionSeats[quizActionIndex - 1]])) {
                                    return;
                                }
                                scriptStep = -1;
                                return;
                            }
                            scriptStep = -1;
                            return;
                        }
                        return;
                    } else if (quizActionIndex < questionActionSeats.length) {
                        if (questionActionIds == null || quizActionIndex >= questionActionSeats.length || nextAction != 0) {
                            return;
                        }
                        // Actions are spaced 750 ms apart. The first one waits for whatever
                        // countdownMs held on entry.
                        countdownMs -= GameMain.frameTime;
                        if (countdownMs >= 0) {
                            return;
                        }
                        countdownMs = 750;
                        announceSeatAction(questionActionSeats[quizActionIndex], questionActionIds[quizActionIndex], questionActionValues[quizActionIndex]);
                        quizActionIndex = (byte) (quizActionIndex + 1);
                        // Setting the cursor to 0 hands the next calls to the frame-script branch
                        // above.
                        scriptStep = 0;
                        return;
                    }
                }
                // With every action done, the round waits here until boardRevealCountdown goes negative.
                if (boardRevealCountdown < 0) {
                    enterQuizState(3);
                    correctResultFrames = 0;
                    continuePromptBlink = 0;
                    return;
                }
                return;
            case 3:
                if (boardRevealCountdown <= 0) {
                    if (!answerShown) {
                        if (key == 5 || key == 11) {
                            if (boardRevealCountdown > 0) {
                                boardRevealCountdown = -1;
                                return;
                            }
                            int k;
                            int filled;
                            if (isModeOne) {
                                // Mode one records picks in order, and a picked item cannot be
                                // picked again.
                                choiceSlots[orderedPickCount++] = quizCursor;
                                itemSelected[quizCursor] = true;
                                filled = 0;
                                // The number of picks needed is the count of answer slots that are
                                // not -1.
                                for (k = 0; k < answerSlots.length; k++) {
                                    if (answerSlots[k] != -1) {
                                        filled++;
                                    }
                                }
                                if (orderedPickCount == filled) {
                                    isCorrect = true;
                                    for (k = 0; k < answerSlots.length; k++) {
                                        // Order matters: the k-th pick must equal the k-th answer
                                        // slot. Slots holding -1 are ignored.
                                        if (answerSlots[k] != -1 && answerSlots[k] != choiceSlots[k]) {
                                            isCorrect = false;
                                            break;
                                        }
                                    }
                                    setSoftKeyLabels(4, -1);
                                    answerShown = true;
                                    redrawFlags |= 16384;
                                } else {
                                    setSoftKeyLabels(4, 10);
                                    quizCursor = 0;
                                    // Moves the cursor to the first unpicked item. At least one
                                    // must remain, or this loop does not end.
                                    while (itemSelected[quizCursor]) {
                                        quizCursor = (quizCursor + 1) % choiceLabels.length;
                                    }
                                    redrawFlags |= 16384;
                                }
                            } else if (isModeTwo) {
                                // Mode two toggles items into a set, and the set is judged only on
                                // key 19.
                                itemSelected[quizCursor] = !itemSelected[quizCursor];
                                redrawFlags |= 16384;
                            } else if (isModeThree) {
                                // Mode three first takes a column, then takes that column's item
                                // from altItemNames.
                                if (columnIndex == -1) {
                                    columnIndex = quizCursor;
                                    quizCursor = 0;
                                } else {
                                    choiceSlots[columnIndex] = quizCursor;
                                    itemSelected[quizCursor] = true;
                                    filled = 0;
                                    for (k = 0; k < choiceSlots.length; k++) {
                                        if (choiceSlots[k] != -1) {
                                            filled++;
                                        }
                                    }
                                    // The answer is complete once every label has a choice. All
                                    // five slots are compared, so unused slots must hold -1 in
                                    // both arrays.
                                    if (filled == choiceLabels.length) {
                                        isCorrect = true;
                                        for (k = 0; k < answerSlots.length; k++) {
                                            if (answerSlots[k] != choiceSlots[k]) {
                                                isCorrect = false;
                                            }
                                        }
                                        setSoftKeyLabels(4, -1);
                                        answerShown = true;
                                        redrawFlags |= 16384;
                                    } else {
                                        setSoftKeyLabels(4, 10);
                                        // columnIndex stays set after a choice, so the next choice
                                        // fills the first column still empty without a column
                                        // pick.
                                        quizCursor = columnIndex;
                                        // move to the first column still without a choice
                                        for (k = 0; k < choiceSlots.length && choiceSlots[k] != -1; k++) {
                                        }
                                        if (k < choiceSlots.length) {
                                            columnIndex = k;
                                        }
                                    }
                                }
                                redrawFlags |= 16384;
                            } else {
                                // Any other mode is a single pick judged at once.
                                choiceSlots[0] = quizCursor;
                                answerShown = true;
                                isCorrect = false;
                                if (choiceSlots[0] == answerSlots[0]) {
                                    isCorrect = true;
                                }
                            }
                            // scoreAnswer is called after every judged answer, right or wrong. It
                            // counts the round and starts the result timer.
                            if (answerShown) {
                                scoreAnswer();
                            }
                        }
                        if (key == 14 || key == 10 || key == 2) {
                            if (isModeThree && columnIndex != -1) {
                                quizCursor = (quizCursor + 1) % altItemNames.length;
                            } else {
                                quizCursor = (quizCursor + 1) % choiceLabels.length;
                            }
                            // In mode one the cursor skips picked items in both directions,
                            // wrapping around.
                            if (isModeOne) {
                                while (itemSelected[quizCursor]) {
                                    quizCursor = (quizCursor + 1) % choiceLabels.length;
                                }
                            }
                            redrawFlags |= 16384;
                            computeHintMask();
                        }
                        if (key == 1 || key == 8 || key == 12) {
                            if (isModeThree && columnIndex != -1) {
                                quizCursor = quizCursor == 0 ? altItemNames.length - 1 : quizCursor - 1;
                            } else {
                                quizCursor = quizCursor == 0 ? choiceLabels.length - 1 : quizCursor - 1;
                            }
                            if (isModeOne) {
                                while (itemSelected[quizCursor]) {
                                    quizCursor = quizCursor == 0 ? choiceLabels.length - 1 : quizCursor - 1;
                                }
                            }
                            redrawFlags |= 16384;
                            computeHintMask();
                        }
                        if (key == 19) {
                            // Key 19 clears every pick in modes one and three, and submits the set
                            // in mode two.
                            if (isModeOne || isModeThree) {
                                setSoftKeyLabels(4, -1);
                                orderedPickCount = 0;
                                quizCursor = 0;
                                columnIndex = 0;
                                for (int i = 0; i < choiceSlots.length; i++) {
                                    choiceSlots[i] = -1;
                                }
                                for (int i = 0; i < itemSelected.length; i++) {
                                    itemSelected[i] = false;
                                }
                                redrawFlags |= 16384;
                            } else if (isModeTwo) {
                                setSoftKeyLabels(4, -1);
                                answerShown = true;
                                isCorrect = true;
                                for (int item = 0; item < itemSelected.length; item++) {
                                    boolean expected = false;
                                    int slot = 0;
                                    // An item is expected if any answer slot holds its index.
                                    // Every item must be selected exactly when it is expected.
                                    while (slot < answerSlots.length) {
                                        if (item == answerSlots[slot]) {
                                            expected = true;
                                        }
                                        slot++;
                                    }
                                    if (expected != itemSelected[item]) {
                                        isCorrect = false;
                                        break;
                                    }
                                }
                                scoreAnswer();
                                redrawFlags |= 16384;
                            }
                        }
                        // Answering time is summed only while no answer is shown.
                        elapsedMs += GameMain.frameTime;
                        return;
                    }
                    // The result timer comes from scoreAnswer: 2000 ms, or 4000 ms in mode three.
                    countdownMs -= GameMain.frameTime;
                    redrawFlags |= 16384;
                    if (countdownMs <= 0) {
                        enterQuizState(4);
                    }
                    // Fires on exactly one frame of mode three's 4000 ms timer, the frame that
                    // crosses 2000 ms. With frameMs 50, going from 2030 to 1980 triggers, but
                    // going from 1980 to 1930 does not. A correct answer moves on early.
                    if (isModeThree && countdownMs < 2000 && countdownMs + GameMain.frameTime >= 2000) {
                        if (isCorrect) {
                            enterQuizState(4);
                            return;
                        } else {
                            answerLinkBlinkMs = answerLinkShowMs;
                            return;
                        }
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                if (resultScriptOps != null) {
                    if (!stepScript(resultScriptOps, resultScriptArgs)) {
                        return;
                    }
                    resultScriptOps = null;
                }
                if (resultActionIds != null) {
                    if (scriptStep != -1) {
                        if (nextAction == 0) {
                            if (seatResultScriptOps[resultActionSeats[quizActionIndex - 1]] != null) {
                                if (!stepScript(seatResultScriptOps[resultActionSeats[quizActionIndex - 1]], seatResultScriptArgs[resultActionSeats[quizActionIndex - 1]])) {
                                    return;
                                }
                                scriptStep = -1;
                                return;
                            }
                            scriptStep = -1;
                            return;
                        }
                        return;
                    } else if (quizActionIndex >= resultActionSeats.length) {
                        if (resultActionIds[0] == 6) {
                            if (revealSeat != -1) {
                                revealSeatHand(revealSeat);
                            } else {
                                resetCardMarks(false);
                                applyResultMasks();
                            }
                        }
                    } else if (resultActionIds == null || quizActionIndex >= resultActionSeats.length || nextAction != 0) {
                        return;
                    } else {
                        announceSeatAction(resultActionSeats[quizActionIndex], resultActionIds[quizActionIndex], resultActionValues[quizActionIndex]);
                        quizActionIndex = (byte) (quizActionIndex + 1);
                        scriptStep = 0;
                        return;
                    }
                }
                if (isCorrect) {
                    redrawFlags |= 512;
                    enterQuizState(7);
                    resetBlinkTimer();
                    return;
                }
                enterQuizState(5);
                return;
            case 5:
                countdownMs -= GameMain.frameTime;
                if (countdownMs <= 0) {
                    // The flash toggles every 300 ms and stops after seven toggles.
                    countdownMs = 300;
                    if ((flashingA || flashingB) && flashCount != 7) {
                        hideBlindAmounts = !hideBlindAmounts;
                        flashCount++;
                    }
                }
                if (key != 18 && key != 5 && key != 11) {
                    if (key == 19) {
                        pauseReturnState = 36;
                        savedPageIndex = currentPageIndex;
                        enterGameState(49);
                        needsRedraw2 = true;
                        return;
                    }
                    return;
                } else if (currentEntry == stageRecordEntries[worldIndex][stageIndex].length - 1) {
                    clearLessonHand();
                    seatedMask = 0;
                    enterQuizState(6);
                    smallBlindAmount = 0;
                    bigBlindAmount = 0;
                    closeDialog();
                    return;
                } else {
                    enterQuizState(2);
                    closeDialog();
                    return;
                }
            case 6:
                if (key == 19 || key == 5 || key == 11) {
                    setSoftKeyLabels(4, -1);
                    enterQuizState(2);
                    return;
                }
                return;
            case 7:
                correctResultFrames++;
                // Leaves on its own after 130 calls.
                if (key == 5 || key == 11 || correctResultFrames > 130) {
                    if (currentEntry == stageRecordEntries[worldIndex][stageIndex].length - 1) {
                        clearLessonHand();
                        seatedMask = 0;
                        enterQuizState(6);
                        smallBlindAmount = 0;
                        bigBlindAmount = 0;
                        closeDialog();
                        return;
                    }
                    enterQuizState(2);
                    closeDialog();
                    return;
                } else if (key == 17 || revealSeat != -1) {
                    enterQuizState(5);
                    return;
                } else if (key == 19) {
                    pauseReturnState = 36;
                    savedPageIndex = currentPageIndex;
                    enterGameState(49);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
    
    /**
     * Scores a judged answer. With option weights, both totals use only the first slot: possibleScore
     * always gains the expected item's weight, and correctScore gains the chosen item's weight when
     * the answer is right. Without weights each answer counts one, and a sound plays for right or
     * wrong.
     */
    private static void scoreAnswer() {
        answeredCount++;
        if (isCorrect) {
            correctAnswerCount++;
        }
        if (hasOptionWeights) {
            possibleScore += optionWeights[answerSlots[0]];
            if (isCorrect) {
                correctScore += optionWeights[choiceSlots[0]];
            }
        } else {
            possibleScore++;
            if (isCorrect) {
                correctScore++;
                SoundPlayer.enqueue(0, 20, 1, soundOptionOn ? 100 : 0, 0);
                allRight = true;
            } else {
                SoundPlayer.enqueue(0, 21, 1, soundOptionOn ? 100 : 0, 0);
            }
        }
        // Mode three needs the longer timer so the 2000 ms check in updateQuiz can fire partway
        // through.
        if (isModeThree) {
            countdownMs = 4000;
        } else {
            countdownMs = 2000;
        }
        answerLinkBlinkMs = 0;
        // With a move list, the sprite update waits for phase 4 of updateQuiz.
        if (resultActionIds == null) {
            applyResultMasks();
        }
    }
    
    /**
     * An optionSeatHintMode of -1 leaves highlightedSeatMask unchanged. Case 0 marks one bit. Case 1 marks three
     * successive nextSeatedAfter seats.
     */
    private static void computeHintMask() {
        if (optionSeatHintMode != -1) {
            int skipCount;
            int i;
            switch (optionSeatHintMode) {
                case 0:
                    highlightedSeatMask = 1 << optionSeatHints[quizCursor];
                    return;
                case 1:
                    boolean noneVisible = true;
                    for (i = 0; i < boardCards.length; i++) {
                        if (boardCards[i].isVisible()) {
                            noneVisible = false;
                            break;
                        }
                    }
                    int bit = nextSeatedAfter(dealerSeat);
                    if (noneVisible) {
                        // With no board card visible, the start moves two more seats.
                        bit = nextSeatedAfter(nextSeatedAfter(bit));
                    }
                    // Each unit of optionSeatHints moves three positions, so a value of 2 advances six.
                    skipCount = optionSeatHints[quizCursor] * 3;
                    for (i = 0; i < skipCount; i++) {
                        bit = nextSeatedAfter(bit);
                    }
                    highlightedSeatMask = 0;
                    highlightedSeatMask += 1 << bit;
                    i = nextSeatedAfter(bit);
                    highlightedSeatMask += 1 << i;
                    bit = nextSeatedAfter(i);
                    highlightedSeatMask += 1 << bit;
                    return;
                default:
                    return;
            }
        }
    }
    
    /**
     * Runs a script one opcode per call, using scriptStep as the cursor. The caller must set
     * scriptStep to 0 first, because at -1 the array read throws. It returns false while ops
     * remain or an action is pending. It returns true only on the call after the last op, once
     * nextAction is 0, and leaves scriptStep at -1. A three-op script therefore needs at least
     * four calls. args must be at least as long as ops.
     */
    private static boolean stepScript(byte[] ops, int[] args) {
        if (scriptStep < ops.length) {
            byte op = ops[scriptStep];
            int arg = args[scriptStep];
            // While an action is still running the cursor does not move, so the same op is tried
            // again on the next call. Unknown codes are only skipped.
            if (nextAction == 0) {
                int k;
                switch (op) {
                    case 0:
                        startHoleCardDeal();
                        dealingCards = true;
                        dealingSecondCard = false;
                        for (k = 0; k < 9; k++) {
                            dealFrames[k] = 0;
                        }
                        break;
                    case 1:
                        startBetsToPot();
                        break;
                    case 2:
                        beginTurn(true, arg);
                        break;
                    case 3:
                        setDialog(2, arg, false);
                        break;
                }
                scriptStep++;
            }
            return false;
        } else if (nextAction != 0) {
            return false;
        } else {
            scriptStep = -1;
            return true;
        }
    }
    
    /**
     * Copies the pending result masks onto the cards: 5 board cards, then 9 seats with two hole
     * cards each. For the same bit, a toggle mask wins over the matching show mask.
     */
    private static void applyResultMasks() {
        int i;
        for (i = 0; i < 5; i++) {
            if ((bannerToggleMask & 1 << i) != 0) {
                toggleCard(boardCards[i]);
            } else if ((bannerRevealMask & 1 << i) != 0) {
                boardCards[i].setHighlighted(true);
                boardCards[i].setVisible(true);
                boardCards[i].setSelected(true);
            }
        }
        redrawFlags |= 1024;
        for (i = 0; i < 9; i++) {
            // Same as activeMask &= ~(1 << i). Each bit is rebuilt and set only by resultActiveMask,
            // never for a seat that resultDirtyMask folds.
            activeMask &= (1 << i) ^ -1;
            if ((resultDirtyMask & 1 << i) != 0) {
                foldedSeatMask |= 1 << i;
            } else if ((resultActiveMask & 1 << i) != 0) {
                activeMask |= 1 << i;
            }
            if ((leftCardToggleMask & 1 << i) != 0) {
                toggleCard(holeCards[i][0]);
            } else if ((leftCardRevealMask & 1 << i) != 0) {
                holeCards[i][0].setHighlighted(true);
                holeCards[i][0].setVisible(true);
                holeCards[i][0].setSelected(true);
            }
            if ((rightCardToggleMask & 1 << i) != 0) {
                toggleCard(holeCards[i][1]);
            } else if ((rightCardRevealMask & 1 << i) != 0) {
                holeCards[i][1].setHighlighted(true);
                holeCards[i][1].setVisible(true);
                holeCards[i][1].setSelected(true);
            }
            // seatBets must hold at least 9 entries.
            seatBets[i] = resultSlotCounters[i];
        }
        effectMask = resultEffectMask;
        if (revealPotAmountOnResult) {
            hidePotAmount = false;
        }
    }
    
    /**
     * A card that is already both selected and visible gets flag 2 instead of being hidden.
     * Otherwise its visibility flips and it is marked selected.
     */
    private static void toggleCard(Card card) {
        if (card.isSelected() && card.isVisible()) {
            card.addFlags(2);
            return;
        }
        card.setVisible(!card.isVisible());
        card.setSelected(true);
    }
    
/**
 * Most of this state is static. It is shared by every instance and lasts across enterQuizState calls;
 * only currentBet and barState belong to one instance.
 */

    /**
     * Runs the entry work for a state. 1 starts a game and clears the totals. 2 loads the next
     * entry's record, or leaves when none is left. 3 to 6 run per-step updates. Every state ends
     * recorded in classroomPhase.
     */
    private void enterQuizState(int state) {
        switch (state) {
            case 1: {
                initLessonTable();
                correctAnswerCount = 0;
                answeredCount = 0;
                possibleScore = 0;
                correctScore = 0;
                countdownMs = 2000;
                totalElapsed = 0;
                elapsedMs = 0;

                // All 9 cells lose their style and their per-cell counters and values.
                for (int i = 0; i < 9; i++) {
                    setHoleCards(i, 0, 0, 0, 0);

                    seatBets[i]    = 0;
                    seatBetChipFrames[i]      = 0;
                }

                for (int i = 0; i < boardCards.length; i++) {
                    setBoardCard(i, 0, 0);
                }

                effectMask = 0;
                seatedMask = 0;

                if (scriptBlocks != null) {
                    for (int i = 0; i < scriptIds.length; i++) {
                        // Only non-negative indices become -2. Negative markers are left as they
                        // are.
                        if (scriptTimers[i] >= 0) {
                            scriptTimers[i] = -2;
                        }
                    }

                    // Restores the initial value 8.
                    scriptMode = 8;
                    scriptsPaused = false;
                }

                nextAction = 0;
            } break;
            case 2: {
                for (int i = 0; i < boardCards.length; i++) {
                    boardCards[i] = null;
                }

                quizCursor = 0;
                columnIndex = 0;

                for (int i = 0; i < choiceSlots.length; i++) {
                    choiceSlots[i] = -1;
                }

                orderedPickCount = 0;
                answerShown = false;
                quizActionIndex = 0;
                countdownMs = 750;
                int prevValue = -1;

                // -1 means no entry has been shown yet, so there is no previous value to compare.
                if (currentEntry != -1) {
                    prevValue = stageRecordEntries[worldIndex][stageIndex][currentEntry];
                }

                // Moves to the next entry. Running past the table's end goes to screen 38 below.
                currentEntry += 1;

                if (currentEntry < stageRecordEntries[worldIndex][stageIndex].length) {

                    int entryValue = stageRecordEntries[worldIndex][stageIndex][currentEntry];
                    // The used-record mask is cleared only when the entry value changes.
                    // Consecutive entries with the same value draw from one record set without
                    // repeats, so such a run must not be longer than that set.
                    if (entryValue != prevValue || currentEntry == -1) {
                        usedRecordMask = 0x0;
                        entryRecordCount = 0;
                    }

                    // Count the records stored in this entry
                    if (entryRecordCount == 0) {
                        int pos = 0;
                        int count = 0;


                        GameMain.openPack("/4");
                        byte[] entryBytes = GameMain.readEntry(entryValue);

                        while (pos < entryBytes.length) {
                            pos = skipRecord(pos, entryBytes);
                            count++;
                        }

                        GameMain.closePack();
                        entryRecordCount = count;
                    }

                    // Counts the records not yet used. The mask is an int, so only record indices
                    // 0 to 31 get bits of their own.
                    int r = entryRecordCount;
                    int j = -1;

                    for (int i = 0; i < entryRecordCount; i++) {
                        if ((usedRecordMask & (1 << i)) != 0) {
                            r--;
                        }
                    }


                    // Pick a random record not yet used in this round
                    r = randomInt(0, r);

                    // Walks to the (r+1)-th clear bit. Example: usedRecordMask = 0b0101, entryRecordCount =
                    // 4, r drawn as 1. The first pass lands on bit 0, which is set, so it moves on
                    // to 1. The second pass lands on bit 2, which is set, so it moves on to 3.
                    // qIndex is 3.
                    for (int i = 0; i <= r; i++) {
                        j++;
                        while ((usedRecordMask & (1 << j)) != 0) {
                            j++;
                        }
                    }

                    int qIndex = j;
                    usedRecordMask |= (1 << qIndex);
                    elapsedMs = 0;
                    int i = 0;
                    byte[] answerCodes = new byte[5];
                    byte[] optionCodes = new byte[4];
                    byte[] pairCodes = new byte[5];
                    boolean[] hasTile = new boolean[9];
                    boolean[] flagged = new boolean[9];
                    boolean[] hasFlag = new boolean[9];
                    byte[][] subIds = new byte[9][2];
                    boolean[][] hasSubEntry = new boolean[9][2];
                    int[][][] subValues = new int[9][2][];
                    byte[][] sideIds = new byte[2][];
                    byte[][] sideSlots = new byte[2][];
                    int[][] sideValues = new int[2][];
                    questionActionIds = null;
                    questionActionSeats = null;
                    questionActionValues = null;
                    quizActionIndex = 0;
                    resultActionIds = null;
                    resultActionSeats = null;
                    resultActionValues = null;
                    scriptStep = 0;
                    introScriptOps = null;
                    introScriptArgs = null;
                    resultScriptOps = null;
                    resultScriptArgs = null;

                    for (int ti = 0; ti < 9; ti++) {
                        seatScriptOps[ti] = null;
                        seatScriptArgs[ti] = null;
                        seatResultScriptOps[ti] = null;
                        seatResultScriptArgs[ti] = null;
                    }

                    hintText = null;
                    clearLessonHand();
                    highlightedSeatMask = 0;
                    activeMask = 0;
                    seatedMask = 0;
                    optionSeatHintMode = -1;
                    for (int ci = 0; ci < 9; ci++) {
                        resultSlotCounters[ci] = 0;
                    }
                    bannerToggleMask = 0;
                    bannerRevealMask = 0;
                    leftCardToggleMask = 0;
                    rightCardToggleMask = 0;
                    leftCardRevealMask = 0;
                    rightCardRevealMask = 0;
                    resultDirtyMask = 0;
                    resultActiveMask = 0;

                    GameMain.openPack("/4");
                    byte[] entryBytes = GameMain.readEntry(stageRecordEntries[worldIndex][stageIndex][currentEntry]);

                    for (int si = 0; si < qIndex; si++) {
                        i = skipRecord(i, entryBytes);
                    }

                    // Skips the record's first byte, which is not read.
                    i++;
                    // readTextRecord leaves textRecordEnd just past the string it read. That is how the
                    // cursor moves over text of varying length here and below.
                    String title = readTextRecord(entryBytes, i);
                    promptText = readTextRecord(entryBytes, textRecordEnd);
                    int cursor = textRecordEnd;
                    // Header byte: bit 7 hint present, bits 6 and 5 the mode (0 to 3), bits 4 to 2
                    // the option count (0 to 7).
                    int hasHint = ((entryBytes[cursor] >> 7) & 0x1) == 1 ? 1 : 0;
                    isModeOne = ((entryBytes[cursor] >> 5) & 0x3) == 1;
                    isModeTwo = ((entryBytes[cursor] >> 5) & 0x3) == 2;
                    isModeThree = ((entryBytes[cursor] >> 5) & 0x3) == 3;
                    int optionCount = (entryBytes[cursor] >> 2) & 0x7;
                    cursor++;

                    if (hasHint != 0) {
                        hintText = readTextRecord(entryBytes, cursor);
                        cursor = textRecordEnd;
                    } else {
                        hintText = null;
                    }

                    categoryIndex = entryBytes[cursor];
                    cursor++;
                    answerCodes[0] = (byte)((entryBytes[cursor] >> 4) & 0xF);
                    hasOptionWeights = ((entryBytes[cursor] >> 3) & 0x1) == 1;
                    int hasFooter = ((entryBytes[cursor] >> 2) & 0x1) == 1 ? 1 : 0;
                    int hasAltIcons = ((entryBytes[cursor] >> 1) & 0x1) == 1 ? 1 : 0;
                    cursor++;
                    answerCodes[1] = (byte) ((entryBytes[cursor] >> 4) & 0xF);
                    answerCodes[2] = (byte) ((entryBytes[cursor]) & 0xF);
                    cursor++;
                    answerCodes[3] = (byte) ((entryBytes[cursor] >> 4) & 0xF);
                    answerCodes[4] = (byte) (entryBytes[cursor] & 0xF);
                    cursor++;

                    // A code of 15 marks an empty slot
                    for (int xi = 0; xi < answerCodes.length; xi++) {
                        answerCodes[xi] = (answerCodes[xi] == 15) ? -1 : answerCodes[xi];
                    }

                    optionCodes[0] = (byte) ((entryBytes[cursor] >> 4) & 0xF);
                    optionCodes[1] = (byte) ((entryBytes[cursor]) & 0xF);
                    cursor++;
                    optionCodes[2] = (byte) ((entryBytes[cursor] >> 4) & 0xF);
                    optionCodes[3] = (byte) (entryBytes[cursor] & 0xF);
                    cursor++;

                    for (int xi = 0; xi < optionCodes.length; xi++) {
                        optionCodes[xi] = (optionCodes[xi] == 15) ? -1 : optionCodes[xi];
                    }

                    // Five 2-bit codes: four in one byte, the fifth in the top bits of the next.
                    if (isModeThree) {
                        pairCodes[0] = (byte) ((entryBytes[cursor] >> 6) & 0x3);
                        pairCodes[1] = (byte) ((entryBytes[cursor] >> 4) & 0x3);
                        pairCodes[2] = (byte) ((entryBytes[cursor] >> 2) & 0x3);
                        pairCodes[3] = (byte) (entryBytes[cursor] & 0x3);
                        cursor++;
                        pairCodes[4] = (byte) ((entryBytes[cursor] >> 6) & 0x3);
                        cursor++;
                    }

                    // Both indices are stored plus one, so a nibble of 0 gives -1. Example: nibble
                    // 3 gives index 2.
                    byte startIndex = (byte)(((entryBytes[cursor] >>4) & 0xF) - 1);
                    revealSeat = ((entryBytes[cursor]) & 0xF) - 1;
                    cursor++;

                    // Two 4-bit values per byte
                    if (hasOptionWeights) {
                        // Packed high nibble first. An odd count leaves the last low nibble unread
                        // but still steps past its byte. Example: 5 weights take 3 bytes.
                        optionWeights = new short[layoutTable[categoryIndex].length];
                        for (int wi = 0; wi < layoutTable[categoryIndex].length; wi++) {
                            if ((wi + 1) % 2 != 0) {
                                optionWeights[wi] = (short)((entryBytes[cursor] >> 4) & 0xF);
                                if (wi == layoutTable[categoryIndex].length - 1) {
                                    cursor++;
                                }
                            } else {
                                optionWeights[wi] = (short)(entryBytes[cursor] & 0xF);
                                cursor++;
                            }
                        }
                    }

                    footerChoiceTextId = -1;

                    if (hasFooter != 0) {
                        // Only the upper bits of this byte are read; the low nibble is skipped.
                        footerChoiceTextId = (entryBytes[cursor] >> 4) & 0xF;
                        cursor++;
                        footerText = readTextRecord(entryBytes, cursor);
                        cursor = textRecordEnd;
                    }

                    int e;

                    if (hasAltIcons != 0) {
                        optionSeatHintMode = (short)((entryBytes[cursor] >> 4) & 0xFF);
                        cursor++;
                        optionSeatHints = new short[layoutTable[categoryIndex].length];
                        for (e = 0; e < layoutTable[categoryIndex].length; e++) {
                            if ((e % 2) == 0) {
                                optionSeatHints[e] = (short)((entryBytes[cursor] >> 4) & 0xF);
                                if ((e + 1) == layoutTable[categoryIndex].length) {
                                    cursor++;
                                }
                            } else {
                                optionSeatHints[e] = (short)(entryBytes[cursor] & 0xF);
                                cursor++;
                            }
                        }
                    }

                    // Both nibbles are stored plus one. A side that has any sub entries needs a
                    // nibble from 1 to 9 here, or the wrap-around walk starts at tile -1 or past
                    // 8.
                    byte sideStartA = (byte)(((entryBytes[cursor] >> 4) & 0xF) - 1);
                    byte sideStartB = (byte)(((entryBytes[cursor]) & 0xF) - 1);
                    cursor++;
                    // Big-endian 32-bit. Example: bytes 00 00 01 2C give 300.
                    potAmount = (entryBytes[cursor++] & 255) << 24;
                    potAmount += (entryBytes[cursor++] & 255) << 16;
                    potAmount += (entryBytes[cursor++] & 255) << 8;
                    potAmount += entryBytes[cursor++] & 255;
                    potChipFrame = chipPileFrame(potAmount);
                    // Two unsigned 16-bit big-endian scores, 0 to 65535 each.
                    smallBlindAmount = (entryBytes[cursor++] & 255) << 8;
                    smallBlindAmount += entryBytes[cursor++] & 255;
                    bigBlindAmount = (entryBytes[cursor++] & 255) << 8;
                    bigBlindAmount += entryBytes[cursor++] & 255;
                    int potAmountMode;

                    // A mode of 3 matches no branch. hidePotAmount and revealPotAmountOnResult keep the values
                    // from the previous record. The same holds for flashModeA below.
                    if ((potAmountMode = (entryBytes[cursor] >> 6) & 0x03) == 0) {
                        hidePotAmount = true;
                        revealPotAmountOnResult = false;
                    } else if (potAmountMode == 1) {
                        hidePotAmount = false;
                        revealPotAmountOnResult = false;
                    } else if (potAmountMode == 2) {
                        hidePotAmount = true;
                        revealPotAmountOnResult = true;
                    }

                    int flashModeA;

                    if ((flashModeA = (entryBytes[cursor] >> 4) & 0x03) == 0) {
                        hideBlindAmounts = true;
                        flashingA = false;
                    } else if (flashModeA == 1) {
                        hideBlindAmounts = false;
                        flashingA = false;
                    } else if (flashModeA == 2) {
                        hideBlindAmounts = true;
                        flashingA = true;
                    }

                    int flashModeB;

                    // This is decoded after flashModeA, so mode 1 here clears hideBlindAmounts even when
                    // flashModeA set it. Mode 3 changes nothing.
                    if ((flashModeB = (entryBytes[cursor] >> 2) & 0x03) == 0) {
                        flashingB = false;
                    } else if (flashModeB == 1) {
                        hideBlindAmounts = false;
                        flashingB = false;
                    }else if (flashModeB == 2) {
                        flashingB = true;
                    }

                    cursor++;

                    // Five board-card bytes: bit 7 visible, bits 6 to 3 rank, bits 2 and 1 suit,
                    // bit 0 bannerToggleMask. The slots were set to null on entering this state, so the
                    // next two calls need setBoardCard to store a sprite in slot j1.
                    for (int j1 = 0; j1 < 5; j1++) {
                        boolean visible = ((entryBytes[cursor] >> 7) & 0x1) == 1;
                        setBoardCard(j1, (byte)((entryBytes[cursor] >> 3) & 0xF), (byte)((entryBytes[cursor] >> 1) & 0x3));
                        boardCards[j1].setVisible(visible);
                        boardCards[j1].setSelected(visible);

                        if ((entryBytes[cursor] & 0x1) == 1) {
                            bannerToggleMask |= 1 << j1;
                        }
                        cursor++;
                    }

                    redrawFlags |= 0x400;

                    // One byte, most significant bit first: bit 7 is board card 0 and bit 3 is
                    // board card 4.
                    for (int j1 = 0; j1 < 5; j1++) {
                        if (((entryBytes[cursor] >> (7 - j1)) & 0x1) == 1) {
                            bannerRevealMask |= 1 << j1;
                        }
                    }
                    cursor++;
                    int shift = 6;

                    // Four 2-bit tile codes per byte
                    for (int ti = 0; ti < 9; ti++) {
                        int tileCode = ((entryBytes[cursor] >> (shift)) & 0x3);

                        hasTile[ti] = false;

                        // Codes per tile: 0 is inactive, 2 is active without a data block, and 1
                        // and 3 are active with a data block, 3 also being flagged. Every tile
                        // sets or clears its foldedSeatMask bit, so no bit carries over from the last
                        // record.
                        if (tileCode == 2) {
                            foldedSeatMask |= (1 << ti);
                            seatedMask |= (1 << ti);
                        } else if (tileCode == 0) {
                            foldedSeatMask &= ~(1 << ti);
                            seatedMask &= ~(1 << ti);
                        } else {
                            hasTile[ti] = true;
                            foldedSeatMask &= ~(1 << ti);
                            seatedMask |= (1 << ti);
                            if (tileCode == 3) {
                                flagged[ti] = true;
                            }
                        }

                        shift -= 2;
                        // 9 codes fill two bytes and the top two bits of a third. The ti == 8 test
                        // steps past that partly used byte.
                        if (shift == -2 || ti == 8) {
                            shift = 6;
                            cursor++;
                        }
                    }

                    // effectMask is only ever OR-ed here. Its bits build up across records until
                    // state 1 clears it.
                    if (((entryBytes[cursor] >> 7) & 0x1) == 1) {
                        effectMask |= 0x1;
                    }

                    if (((entryBytes[cursor] >> 6) & 0x1) == 1) {
                        effectMask |= 0x2;
                    }

                    if (((entryBytes[cursor] >> 5) & 0x1) == 1) {
                        effectMask |= 0x4;
                    }

                    // resultEffectMask folds the next three bits onto the same 0x1, 0x2 and 0x4
                    // positions. It is the union of both sets.
                    resultEffectMask = effectMask;

                    if (((entryBytes[cursor] >> 4) & 0x1) == 1) {
                        resultEffectMask |= 0x1;
                    }

                    if (((entryBytes[cursor] >> 3) & 0x1) == 1) {
                        resultEffectMask |= 0x2;
                    }

                    if (((entryBytes[cursor] >> 2) & 0x1) == 1) {
                        resultEffectMask |= 0x4;
                    }

                    cursor++;
                    // The count is the top three bits (0 to 7); the rest of the byte is not read.
                    int effectCount = (entryBytes[cursor++] >> 5) & 0x07;

                    if (effectCount != 0) {
                        introScriptOps = new byte[effectCount];
                        introScriptArgs = new int[effectCount];

                        for (int j1 = 0; j1 < effectCount; j1++) {
                            introScriptOps[j1] = (byte)((entryBytes[cursor++] >> 4) & 0xF);

                            // Each effect is an id in a high nibble. A 16-bit big-endian value
                            // follows only when scriptOpArgCounts has a non-zero length for that id.
                            // Otherwise the value stays 0 and no bytes are consumed.
                            if (scriptOpArgCounts[introScriptOps[j1]] >= 1) {
                                introScriptArgs[j1] = (entryBytes[cursor++] & 0xFF);
                                introScriptArgs[j1] <<= 8;
                                introScriptArgs[j1] += (entryBytes[cursor++] & 0xFF);
                            }
                        }
                    } else {
                        introScriptOps = null;
                        introScriptArgs = null;
                    }

                    int extraCount = (entryBytes[cursor++] >> 5) & 0x07;

                    if (extraCount != 0) {
                        resultScriptOps = new byte[extraCount];
                        resultScriptArgs = new int[extraCount];

                        for (int m = 0; m < extraCount; m++) {
                            resultScriptOps[m] = (byte)((entryBytes[cursor++] >> 4) & 0xF);

                            if (scriptOpArgCounts[resultScriptOps[m]] >= 1) {
                                resultScriptArgs[m] = (entryBytes[cursor++] & 0xFF);
                                resultScriptArgs[m] <<= 8;
                                resultScriptArgs[m] += (entryBytes[cursor++] & 0xFF);
                            }
                        }
                    } else {
                        resultScriptOps = null;
                        resultScriptArgs = null;
                    }

                    // Only tiles coded 1 or 3 carry a data block. Tiles coded 0 or 2 consume no
                    // bytes and keep the null effect lists set above.
                    for (int ti = 0; ti < 9; ti++) {
                        if (hasTile[ti]) {
                            for (int si = 0; si < 2; si++) {
                                // Flag byte: bits 7 and 6 are the two sub entries, then the resultActive,
                                // resultDirty, leftCardReveal and rightCardReveal masks, then bit 1 for
                                // activeMask. Bit 0 is not read.
                                hasSubEntry[ti][si] = ((entryBytes[cursor] >> (7 - si)) & 0x1) == 1;
                            }

                            if (((entryBytes[cursor] >> 5) & 0x1) == 1) {
                                resultActiveMask |= 1 << ti;
                            }

                            if (((entryBytes[cursor] >> 4) & 0x1) == 1) {
                                resultDirtyMask |= 1 << ti;
                            }

                            if (((entryBytes[cursor] >> 3) & 0x1) == 1) {
                                leftCardRevealMask |= 1 << ti;
                            }

                            if (((entryBytes[cursor] >> 2) & 0x1) == 1) {
                                rightCardRevealMask |= 1 << ti;
                            }

                            hasFlag[ti] = ((entryBytes[cursor] >> 1) & 0x1) == 1;
                            if (hasFlag[ti]) {
                                activeMask |= 1 << ti;
                            }

                            cursor++;

                            // Each hole-card byte matches a board-card byte: visible bit, 4-bit rank,
                            // 2-bit suit, and a low bit that goes into leftCardToggleMask for the left
                            // card and rightCardToggleMask for the right one.
                            boolean leftVisible = ((entryBytes[cursor] >> 7) & 0x1) == 1;
                            byte leftRank = (byte)((entryBytes[cursor] >> 3) & 0xF);
                            byte leftSuit = (byte)((entryBytes[cursor] >> 1) & 0x3);
                            if ((entryBytes[cursor] & 0x1) == 1) {
                                leftCardToggleMask |= 1 << ti;
                            }

                            cursor++;

                            boolean rightVisible = ((entryBytes[cursor] >> 7) & 0x1) == 1;
                            byte rightRank = (byte)((entryBytes[cursor] >> 3) & 0xF);
                            byte rightSuit = (byte)((entryBytes[cursor] >> 1) & 0x3);
                            if ((entryBytes[cursor] & 0x1) == 1) {
                                rightCardToggleMask |= 1 << ti;
                            }

                            cursor++;

                            cardRevealBits[ti] = entryBytes[cursor] & 0xFF;
                            cursor++;
                            cardHighlightBits[ti] = entryBytes[cursor] & 0xFF;
                            cursor++;
                            // The three 16-bit fields are big-endian, each 0 to 65535.
                            seatBets[ti] = (entryBytes[cursor++] & 0xFF) << 8;
                            seatBets[ti] += (entryBytes[cursor++] & 0xFF);
                            seatBetChipFrames[ti] = chipPileFrame(seatBets[ti]);
                            resultSlotCounters[ti] = (entryBytes[cursor++] & 0xFF) << 8;
                            resultSlotCounters[ti] += (entryBytes[cursor++] & 0xFF);
                            seatChipStacks    [ti]    = (entryBytes[cursor++] & 0xFF) << 8;
                            seatChipStacks    [ti]    += (entryBytes[cursor++] & 0xFF);

                            for (int si = 0; si < 2; si++) {
                                if (hasSubEntry[ti][si]) {
                                    subIds[ti][si] = (byte)((entryBytes[cursor++] >> 4) & 0xF);

                                    // subEntryValueCounts gives how many 16-bit values follow this sub
                                    // entry's id.
                                    if (subEntryValueCounts[subIds[ti][si]] >= 1) {
                                        subValues[ti][si] = new int[subEntryValueCounts[subIds[ti][si]]];

                                        for (int j1 = 0; j1 < subEntryValueCounts[subIds[ti][si]]; j1++) {
                                            subValues[ti][si][j1] = (entryBytes[cursor++] & 0xFF);
                                            subValues[ti][si][j1] <<= 8;
                                            subValues[ti][si][j1] += (entryBytes[cursor++] & 0xFF);
                                        }
                                    } else {
                                        // A sub entry with no listed values still gets one 0. The
                                        // side collection below always reads element [0].
                                        subValues[ti][si] = new int[1];
                                        subValues[ti][si][0] = 0;
                                    }
                                }
                            }

                            int frameEffectCount = (entryBytes[cursor++] >> 5) & 0x07;

                            if (frameEffectCount != 0) {
                                seatScriptOps[ti] = new byte[frameEffectCount];
                                seatScriptArgs[ti] = new int[frameEffectCount];

                                for (int j1 = 0; j1 < frameEffectCount; j1++) {
                                    seatScriptOps[ti][j1] = (byte)((entryBytes[cursor++] >> 4) & 0xF);

                                    if (scriptOpArgCounts[seatScriptOps[ti][j1]] >= 1) {
                                        seatScriptArgs[ti][j1] = (entryBytes[cursor++] & 0xFF);
                                        seatScriptArgs[ti][j1] <<= 8;
                                        seatScriptArgs[ti][j1] += (entryBytes[cursor++] & 0xFF);
                                    }
                                }
                            } else {
                                seatScriptOps[ti] = null;
                                seatScriptArgs[ti] = null;
                            }

                            int frameTimingCount = (entryBytes[cursor++] >> 5) & 0x07;

                            if (frameTimingCount != 0) {
                                seatResultScriptOps[ti] = new byte[frameTimingCount];
                                seatResultScriptArgs[ti] = new int[frameTimingCount];

                                for (int j1 = 0; j1 < frameTimingCount; j1++) {
                                    seatResultScriptOps[ti][j1] = (byte)((entryBytes[cursor++] >> 4) & 0xF);

                                    if (scriptOpArgCounts[seatResultScriptOps[ti][j1]] >= 1) {
                                        seatResultScriptArgs[ti][j1] = (entryBytes[cursor++] & 0xFF);
                                        seatResultScriptArgs[ti][j1] <<= 8;
                                        seatResultScriptArgs[ti][j1] += (entryBytes[cursor++] & 0xFF);
                                    }
                                }
                            } else {
                                seatResultScriptOps[ti] = null;
                                seatResultScriptArgs[ti] = null;
                            }

                            // Styling comes first. The select and visibility calls below act on
                            // the sprites in holeCards[ti] afterwards.
                            setHoleCards(ti, leftRank, leftSuit, rightRank, rightSuit);

                            if (flagged[ti]) {
                                holeCards[ti][0].setSelected(false);
                                holeCards[ti][1].setSelected(false);
                            } else {
                                holeCards[ti][0].setSelected(true);
                                holeCards[ti][1].setSelected(true);
                            }

                            holeCards[ti][0].setVisible(leftVisible);
                            holeCards[ti][1].setVisible(rightVisible);
                        }
                    }

                    // Everything after this works only on the decoded fields.
                    GameMain.closePack();

                    // Collect the sub entries of each side, starting at the side's start tile and wrapping around
                    for (int si = 0; si < 2; si++) {
                        int sideCount = 0;

                        for (int ti = 0; ti < 9; ti++) {
                            if (hasSubEntry[ti][si]) {
                                sideCount++;
                            }
                        }

                        if (sideCount > 0) {
                            sideIds[si] = new byte[sideCount];
                            sideSlots[si] = new byte[sideCount];
                            sideValues[si] = new int[sideCount];
                            int j1 = 0;
                            int idx;

                            if (si == 0) {
                                idx = sideStartA;
                            } else {
                                idx = sideStartB;
                            }

                            // Visits all 9 tiles once, beginning at the side's start tile.
                            // Example: start 7, entries on tiles 2 and 8, gives the order 8 then
                            // 2. A side with no entries leaves its three arrays null.
                            for (int ti = 0; ti < 9; ti++) {
                                if (hasSubEntry[idx][si]) {
                                    sideSlots[si][j1] = (byte)idx;
                                    sideIds[si][j1] = subIds[idx][si];
                                    sideValues[si][j1] = subValues[idx][si][0];
                                    j1++;
                                }

                                if(++idx == 9) {
                                    idx = 0;
                                }
                            }
                        }

                        switch (si) {
                            case 0:
                                questionActionSeats = sideSlots[si];
                                questionActionIds = sideIds[si];
                                questionActionValues = sideValues[si];
                                break;
                            case 1:
                                resultActionSeats = sideSlots[si];
                                resultActionIds = sideIds[si];
                                resultActionValues = sideValues[si];
                                break;
                        }
                    }

                    setDealerSeat(startIndex);

                    // With fewer than five layout items, and outside mode three, one option per
                    // item is offered.
                    if ((layoutTable[categoryIndex].length < 5) && !isModeThree) {
                        optionCount = layoutTable[categoryIndex].length;
                    }

                    itemSelected = new boolean[optionCount];

                    for (int j1 = 0; j1 < optionCount; j1++) {
                        itemSelected[j1] = false;
                    }

                    if (!isModeThree) {
                        String[] positionLabels = new String[optionCount];
                        // An entry becomes true once its layout item has been placed. The filler
                        // below skips those items.
                        boolean[] placed = new boolean[layoutTable[categoryIndex].length];
                        int remainingSlots = positionLabels.length;
                        short[] positionWeights = null;
                        short[] positionSeatHints = null;

                        if (hasOptionWeights) {
                            positionWeights = new short[positionLabels.length];
                        }

                        if (optionSeatHintMode != -1) {
                            positionSeatHints = new short[positionLabels.length];
                        }

                        for (i = 0; i < layoutTable[categoryIndex].length; i++) {
                            placed[i] = false;
                        }

                        for (i = 0; i < positionLabels.length; i++) {
                            positionLabels[i] = null;
                        }

                        for (i = 0; i < answerSlots.length; i++) {
                            answerSlots[i] = -1;
                        }

                        // A listed first code keeps the listed order: label i is optionCodes[i].
                        // Positions past the listed codes stay null here. The random fill only
                        // runs in the other branch.
                        if (optionCodes[0] != -1) {
                            i = 0;

                            while ((i < optionCodes.length) && (optionCodes[i] != -1)) {
                                positionLabels[i] = lookupText(optionCodes[i]);

                                if (hasOptionWeights) {
                                    positionWeights[i] = optionWeights[optionCodes[i]];
                                }

                                if (optionSeatHintMode != -1) {
                                    positionSeatHints[i] = optionSeatHints[optionCodes[i]];
                                }

                                placed[optionCodes[i]] = true;
                                i++;
                            }

                            // Each answer slot is the index of the same code in optionCodes. An answer
                            // not found there stays -1.
                            for (i = 0; i < answerCodes.length; i++) {
                                if (answerCodes[i] != -1) {
                                    for (int j1 = 0; j1 < optionCodes.length; j1++) {
                                        if (answerCodes[i] == optionCodes[j1]) {
                                            answerSlots[i] = j1;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Place the answers at random free positions
                            for (i = 0; i < answerCodes.length; i++) {
                                if (answerCodes[i] != -1) {
                                    // remainingSlots counts the positions still null, so the walk
                                    // below lands on one of them.
                                    int pick = randomInt(0, remainingSlots);

                                    for (int j1 = 0; j1 <= pick; j1++) {
                                        answerSlots[i]++;
                                        while (positionLabels[answerSlots[i]] != null) {
                                            answerSlots[i]++;
                                        }
                                    }

                                    positionLabels[answerSlots[i]] = lookupText(answerCodes[i]);

                                    if (hasOptionWeights) {
                                        positionWeights[answerSlots[i]] = optionWeights[answerCodes[i]];
                                    }

                                    if (optionSeatHintMode != -1) {
                                        positionSeatHints[answerSlots[i]] = optionSeatHints[answerCodes[i]];
                                    }

                                    remainingSlots--;
                                    placed[answerCodes[i]] = true;
                                }
                            }

                            for (i = 0; (optionCodes[i] != -1) && (i < optionCodes.length); i++) {
                                int pick = randomInt(0, remainingSlots);
                                int slot = -1;

                                for (int j1 = 0; j1 <= pick; j1++) {
                                    slot++;
                                    while (positionLabels[slot] != null) {
                                        slot++;
                                    }
                                }

                                positionLabels[slot] = lookupText(optionCodes[i]);

                                if (hasOptionWeights) {
                                    positionWeights[slot] = optionWeights[optionCodes[i]];
                                }

                                if (optionSeatHintMode != -1) {
                                    positionSeatHints[slot] = optionSeatHints[optionCodes[i]];
                                }

                                remainingSlots--;
                                placed[optionCodes[i]] = true;
                            }

                            // Fill the remaining positions with random unused items
                            for (i = 0; i < positionLabels.length; i++) {
                                if (positionLabels[i] == null) {
                                    // Draws among layout items not yet placed. Layout length minus
                                    // the labels placed so far is that count when every placed
                                    // item was distinct. Example: 8 items, 4 options, 1 answer
                                    // placed gives remainingSlots 3, so the draw is over 8 - 1 = 7
                                    // items. The layout needs at least optionCount distinct items.
                                    int pick = randomInt(0, layoutTable[categoryIndex].length - (positionLabels.length - remainingSlots));
                                    int slot = -1;

                                    for (int j1 = 0; j1 <= pick; j1++) {
                                        slot++;
                                        while (placed[slot]) {
                                            slot++;
                                        }
                                    }

                                    positionLabels[i] = lookupText(slot);

                                    if (hasOptionWeights) {
                                        positionWeights[i] = optionWeights[slot];
                                    }

                                    if (optionSeatHintMode != -1) {
                                        positionSeatHints[i] = optionSeatHints[slot];
                                    }

                                    placed[slot] = true;
                                    remainingSlots--;
                                }
                            }
                        }

                        // From here on, optionWeights and optionSeatHints are indexed by option position,
                        // not by layout item, and they line up with choiceLabels.
                        if (hasOptionWeights) {
                            optionWeights = positionWeights;
                        }

                        if (optionSeatHintMode != -1) {
                            optionSeatHints = positionSeatHints;
                        }

                        choiceLabels = positionLabels;
                    } else {
                        // The labels come from answerCodes (first column) and optionCodes (second
                        // column), and pairCodes holds, for each first-column item, the index of
                        // its partner in optionCodes.
                        // Both counts assume non-empty codes come first. The loops below read
                        // indices 0 to count - 1.
                        i = 0;

                        for (int j1 = 0; j1 < optionCodes.length; j1++) {
                            if (optionCodes[j1] != -1) {
                                i++;
                            }
                        }

                        int primaryCount = 0;

                        for (int j1 = 0; j1 < answerCodes.length; j1++) {
                            if (answerCodes[j1] != -1) {
                                primaryCount++;
                            }
                        }

                        String[] primaryLabels = new String[primaryCount];
                        String[] secondaryLabels = new String[i];
                        int[] originalOrderMapping = new int[primaryCount];
                        int[] shuffledOrderMapping = new int[i];

                        for (int j1 = 0; j1 < primaryCount; j1++) {
                            primaryLabels[j1] = null;
                        }

                        for (i = 0; i < secondaryLabels.length; i++) {
                            secondaryLabels[i] = null;
                        }

                        for (i = 0; i < answerSlots.length; i++) {
                            answerSlots[i] = -1;
                        }

                        // Shuffle both label lists and keep track of how they pair up
                        for (i = 0; i < primaryLabels.length; i++) {
                            int pick = randomInt(0, primaryLabels.length - i);
                            int slot = -1;

                            for (int j1 = 0; j1 <= pick; j1++) {
                                slot++;
                                while (primaryLabels[slot] != null) {
                                    slot++;
                                }
                            }

                            primaryLabels[slot] = lookupText(answerCodes[i]);
                            // Records the partner index at the slot this item landed in, so the
                            // pairing follows the shuffle. pairCodes values must be below the
                            // second-column count.
                            originalOrderMapping[slot] = pairCodes[i];
                        }

                        for (i = 0; i < secondaryLabels.length; i++) {
                            int pick = randomInt(0, secondaryLabels.length - i);
                            int slot = -1;

                            for (int j1 = 0; j1 <= pick; j1++) {
                                slot++;
                                while (secondaryLabels[slot] != null) {
                                    slot++;
                                }
                            }

                            secondaryLabels[slot] = lookupText(optionCodes[i]);
                            shuffledOrderMapping[i] = slot;
                        }

                        // answerSlots[p] ends up as the shown position of the second-column label
                        // that pairs with the first-column label shown at p. Example: pairCodes = {1,
                        // 0}, A lands at 1 and B at 0, X at 1 and Y at 0. Then answerSlots[0] =
                        // shuffledOrderMapping[0] = 1, so B pairs with X, and answerSlots[1] = 0,
                        // so A pairs with Y.
                        for (i = 0; i < primaryLabels.length; i++) {
                            answerSlots[i] = shuffledOrderMapping[originalOrderMapping[i]];
                        }

                        choiceLabels = primaryLabels;
                        altItemNames = secondaryLabels;
                    }

                    setChoiceTitle(title);
                    // Wraps at width 190 with the first font. The hint and footer are wrapped only
                    // when the record has them.
                    promptText = textRenderers[0].wrap(promptText, 190);

                    if (hasHint != 0) {
                        hintText = textRenderers[0].wrap(hintText, 190);
                    }

                    if (hasFooter != 0) {
                        footerText = textRenderers[0].wrap(footerText, 190);
                    }
                } else {
                    enterGameState(38);
                }

                // -1 marks that there is no intro script. Otherwise scriptStep stays 0.
                if (introScriptOps == null) {
                    scriptStep = -1;
                }

                // Board card 0 showing starts the countdown that state 3 waits on before redrawing.
                // boardRevealCountdown is not touched otherwise.
                if ((boardCards[0] != null) && boardCards[0].isVisible()) {
                    boardRevealCountdown = 5000;
                }

                redrawFlags |= 0x4000;
                redrawFlags |= 0x200;
            } break;
            case 6: {
                redrawFlags |= 0x200;
            } break;
            case 3: {
                // Runs only once the countdown set in state 2 is used up, or when none was started
                // (initial -1).
                if (boardRevealCountdown <= 0) {
                    redrawFlags = (redrawFlags | 0x4000);
                    redrawFlags = (redrawFlags | 0x200);

                    if (isModeTwo) {
                        setSoftKeyLabels(4, 1);
                    }

                    // highlightedSeatMask is seeded from activeMask before computeHintMask runs.
                    highlightedSeatMask = activeMask;
                    computeHintMask();
                }
            } break;
            case 4: {
                quizActionIndex = 0;
                scriptStep = 0;

                // Same marker as above, for the result script.
                if (resultScriptOps == null) {
                    scriptStep = -1;
                }

                // Adds this record's time to the running total before the delta is applied.
                totalElapsed += elapsedMs;
                setSoftKeyLabels(4, -1);
            } break;
            case 5: {
                // With a highlight id, choiceSlots[0] has to hold a real position by now. It was
                // -1 after state 2.
                if ((footerChoiceTextId != -1) && lookupText(footerChoiceTextId).equals(choiceLabels[choiceSlots[0]])) {
                    promptText = footerText;
                }

                highlightedSeatMask = activeMask;
                // Re-seeds highlightedSeatMask from this record's activeMask and zeroes the countdown and
                // flash count.
                redrawFlags |= 0x200;
                countdownMs = 0;
                flashCount = 0;

                // Either flashing flag turns hideBlindAmounts back on.
                if (flashingA || flashingB) {
                    hideBlindAmounts = true;
                }
            }
        }

        // Stored after the switch, so the handlers above still see the previous state here.
        classroomPhase = state;
    }

    // Record layout: text id, argument count with literal flags, then one id per argument.
    private static String readTextRecord(byte[] data, int pos) {
        // Big-endian 16-bit id. The masks undo Java's sign extension of bytes, so bytes 0x01 0x2C
        // give 300.
        int textId = (data[pos] << 8 & 65280) | (data[pos + 1] & 255);
        pos += 2;
        // The top three bits of the flag byte give the argument count (0..7). Argument k's literal
        // flag is bit 4 - k, so the first argument uses bit 4.
        byte count = (byte) (data[pos] >> 5 & 0x7);
        int[] ids = new int[count];
        String[] parts = new String[count];
        boolean[] isLiteral = new boolean[count];
        int k;
        for (k = 0; k < count; k++) {
            isLiteral[k] = ((data[pos] >> 4 - k & 0x1) == 1);
        }
        pos++;
        for (k = 0; k < count; k++) {
            ids[k] = (data[pos] << 8 & 65280) | (data[pos + 1] & 255);
            pos += 2;
            // A literal argument is shown as the number itself instead of being looked up as a
            // string id.
            if (isLiteral[k]) {
                parts[k] = ids[k] + "";
                continue;
            }
            parts[k] = GameMain.getText(ids[k]);
        }
        String text = getShiftedText(textId);
        if (count != 0)
            text = formatMessage(text, parts);
        // Leaves the read position just past this record (3 + 2 * count bytes), so the caller can
        // read the next record from textRecordEnd.
        textRecordEnd = pos;
        return text;
    }

    private static String lookupText(int idx) {
        // When the category's flag is set, the table holds plain numbers and shows them as text;
        // otherwise the entries are string ids.
        if (flagTable[categoryIndex])
            return layoutTable[categoryIndex][idx] + "";
        return GameMain.getText(layoutTable[categoryIndex][idx]);
    }

    private static int skipRecord(int pos, byte[] data) {
        // The first byte is an unsigned payload length. At pos 10 with a length byte of 4, the
        // next record starts at 15.
        return pos + (data[pos] & 255) + 1;
    }

    private static String chooseScoreText(int percent, int correctCount, boolean quick) {
        // Fixed point with 8 fraction bits: 12800 / (len << 8) is 50 / len truncated, so
        // correctCount adds at most about 50 points and percent adds half of itself. With 10
        // entries, correctCount 8 and percent 80 this gives 40 + 40 = 80, which is not above 80,
        // so index 3. An empty entry list divides by zero, and more than 50 entries makes scale 0.
        int scale = 12800 / (stageRecordEntries[worldIndex][stageIndex].length << 8);
        int factor = scale * (correctCount << 8);
        factor >>= 8;
        int pct = factor + (percent >> 1);
        // Only exactly 100 picks index 0; a value above 100 falls into the "> 90" tier. Anything
        // at or below 20, including negatives, keeps index 9.
        int index = 9;
        if (pct == 100) {
            index = 0;
        } else if (pct > 90) {
            index = 1;
        } else if (pct > 80) {
            index = 2;
        } else if (pct > 70) {
            index = 3;
        } else if (pct > 60) {
            index = 4;
        } else if (pct > 50) {
            index = 5;
        } else if (pct > 40) {
            index = 6;
        } else if (pct > 30) {
            index = 7;
        } else if (pct > 20) {
            index = 8;
        }
        // The table ids step by 2, so each tier owns a pair of strings; the last entry of the
        // stage uses the second one.
        if (currentEntry == (stageRecordEntries[worldIndex][stageIndex]).length - 1)
            return GameMain.getText(scoreRemarkTextIds[index] + 1);
        return GameMain.getText(scoreRemarkTextIds[index]);
    }

    private static String getShiftedText(int id) {
        // Ids handed to this method are offset by 543 before the lookup.
        return GameMain.getText(id + 542 + 1);
    }

    // Replaces "%s<digit>" placeholders with the matching argument.
    private static String formatMessage(String template, String[] args) {
        String result = "";
        int start = 0;
        int end = template.indexOf('%');
        if (end < 0)
            return template;
        start = 0;
        end = 0;
        do {
            // When no '%' is left, or no code and digit fit after it, the rest is copied literally
            // and the loop ends.
            if ((end = template.indexOf('%', end)) < 0 || end >= template.length() - 2) {
                result = result + template.substring(start);
                end = -1;
                continue;
            }
            if (charCodeAt(template, end + 1) != 115) {
                charCodeAt(template, end + 1);
            }
            // Only the digit two characters after '%' selects the argument, and the character
            // between is not enforced. With {"7", "10"}, "Score %s0 of %s1" becomes "Score 7 of
            // 10".
            int param = charCodeAt(template, end + 2) - 48;
            if (param >= 0 && param <= 9) {
                result = result + template.substring(start, end);
                result = result + args[param];
                start = end + 2 + 1;
                end = start;
                continue;
            }
            // A '%' not followed by a digit is kept in the output, and the search resumes after
            // it.
            end++;
        } while (end >= 0);
        return result;
    }

    public static int charCodeAt(String s, int index) {
        if (languageNumber == -8)
            return s.charAt(index) & 255;
        return s.charAt(index);
    }

    private static String formatAmount(int amount) {
        String res = "";
        // These languageNumber values put "$" in front, with "-$" for negatives. The others append
        // it, and a sign comes from groupDigits.
        if (languageNumber == 1 || languageNumber == 5 || languageNumber == -10) {
            if (amount < 0) {
                res = "-$" + groupDigits(Math.abs(amount));
            } else {
                res = "$" + groupDigits(amount);
            }
        } else if (languageNumber != -7 && languageNumber != -9 && languageNumber != -12) {
            if (languageNumber == 3 || languageNumber == 4 || languageNumber == 2 || languageNumber == -8 || languageNumber == -11) {
                res = groupDigits(amount) + getThousandsSeparator() + "$";
            } else {
                res = groupDigits(amount) + "$";
            }
        } else {
            res = groupDigits(amount) + "$";
        }
        return res;
    }

    private static String getThousandsSeparator() {
        String separator = "";
        // languageNumber -8 uses a single space; every other value uses the three-character sequence.
        if (languageNumber != -8) {
            separator = String.valueOf('\u00e2') + String.valueOf('\u0098') + String.valueOf('\u00ba');
        } else {
            separator = " ";
        }
        return separator;
    }

    private static String groupDigits(int amount) {
        String res = "" + amount;
        // For these languageNumber values, amounts below 10000 stay ungrouped: 5000 stays "5000", but
        // 12345 is grouped.
        if (((languageNumber != 2 && languageNumber != 5 && languageNumber != -8 && languageNumber != -11 && languageNumber != -9) || amount >= 10000)) {
            // Separators are inserted from the right, so the positions still to visit lie to their
            // left and are not shifted, whatever the separator's length. For languageNumber 1,
            // 1234567 becomes "1,234,567". languageNumber values matched by no branch get no
            // separator. A minus sign is not a digit: no separator goes after it.
            for (int pos = res.length() - 3; pos > (amount < 0 ? 1 : 0); pos -= 3) {
                if (languageNumber == 1) {
                    res = res.substring(0, pos) + "," + res.substring(pos);
                    continue;
                }
                if (languageNumber == 3 || languageNumber == 4 || languageNumber == -10 || languageNumber == -9) {
                    res = res.substring(0, pos) + "." + res.substring(pos);
                    continue;
                }
                if (languageNumber == 5 || languageNumber == 2 || languageNumber == -11 || languageNumber == -7 || languageNumber == -8 || languageNumber == -12)
                    res = res.substring(0, pos) + getThousandsSeparator() + res.substring(pos);
            }
            return res;
        }
        return res;
    }

    private static void setDrawColor(int color) {
        // Keeps only the 24 RGB bits and drops the top byte.
        drawColor = color & 0xFFFFFF;
    }

    // Fills a rectangle inside the current clip, then restores clip and color.
    private static void fillClippedRect(int x, int y, int w, int h) {
        int oldClipX = GameMain.getClipX();
        int oldClipY = GameMain.getClipY();
        int oldClipWidth = GameMain.getClipWidth();
        int oldClipHeight = GameMain.getClipHeight();
        // Clips to the overlap of the requested rectangle and the current clip, so the fill never
        // draws outside the caller's clip.
        GameMain.graphics.setClip(
                (x > oldClipX) ? x : oldClipX,
                (y > oldClipY) ? y : oldClipY,
                ((x + w < oldClipX + oldClipWidth) ? x + w : oldClipX + oldClipWidth) - ((x > oldClipX) ? x : oldClipX),
                ((y + h < oldClipY + oldClipHeight) ? y + h : oldClipY + oldClipHeight) - ((y > oldClipY) ? y : oldClipY));
        int oldColor = GameMain.currentColor();
        GameMain.graphics.setColor(drawColor);
        GameMain.graphics.fillRect(x, y, w, h);
        // Restores the caller's color and clip afterwards.
        GameMain.graphics.setColor(oldColor);
        GameMain.graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private static void initLayout(int x, int y, int width, int style, int mode) {
        if (mode == 0) {
            bodyPageRuns = new short[20][];
            bodyPageCount = 0;
            bodyLines = new String[40];
        } else {
            linePageRuns = new short[20][];
            lineFlags = new byte[20];
            lineTexts = new String[40];
            currentLine = null;
            continuePromptBlink = 0;
            totalPages = 0;
        }
        textLeft = x;
        layoutTop = y;
        layoutWidth = width;
        layoutStyle = style;
        highlightLine = -1;
        // 160 shorts hold 40 runs of four, matching the 40 slots of the text arrays. Only 20
        // commits fit in linePageRuns.
        runBuffer = new short[160];
        textCount = 0;
        runLength = 0;
        lineOffsetY = 0;
        lineBreakPending = false;
        alignMode = 0;
        lineState = -1;
        wrappedText = null;
        currentPageIndex = 0;
        // The markers are built once and reused, so sprites[0] and backgroundImage must be ready
        // before the first call. Only markers 2 and 3 follow the layout.
        if (cursorMarkers == null) {
            cursorMarkers = new ImageLayer[4];
            cursorMarkers[0] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[1] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[2] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[3] = new ImageLayer(sprites[0], 0, 0);
            cursorMarkers[0].playSequence(0, -1);
            cursorMarkers[1].playSequence(1, -1);
            cursorMarkers[2].playSequence(2, -1);
            cursorMarkers[3].playSequence(3, -1);
            cursorMarkers[0].setImage(backgroundImage, 0, 0);
            cursorMarkers[1].setImage(backgroundImage, 0, 0);
            cursorMarkers[2].setImage(backgroundImage, 0, 0);
            cursorMarkers[3].setImage(backgroundImage, 0, 0);
            cursorMarkers[0].setOffset(104, 317);
            cursorMarkers[1].setOffset(136, 317);
        }
        cursorMarkers[2].setOffset((textLeft + (layoutWidth >> 1)), layoutTop);
        // Marker 3 sits 6 pixels above marker 2, both centred on the layout width.
        cursorMarkers[3].setOffset((textLeft + (layoutWidth >> 1)), layoutTop - 1 - 5);
        redrawFlags |= 0x1000;
    }

    private static void clearLineCache(int mode) {
        // Mode 0 releases the wrap cache; any other mode releases the menu scripts, mirroring
        // initLayout.
        if (mode == 0) {
            if (bodyPageRuns != null)
                for (int i = 0; i < 20; i++)
                    bodyPageRuns[i] = null;
            bodyPageRuns = null;
            bodyLines = null;
            bodyPageCount = 0;
            return;
        }
        if (linePageRuns != null)
            for (int i = 0; i < 20; i++)
                linePageRuns[i] = null;
        linePageRuns = null;
        lineTexts = null;
        currentLine = null;
        totalPages = 0;
    }

    // "\B" starts an indented block, "\E" ends each indented segment.
    private static void addWrappedLine(String text, int flag) {
        // Index 0 does not count, so a text starting with "\B" is laid out as a plain line. Every
        // "\B" must be followed by a "\E", or substring throws.
        if (text.indexOf("\\B") > 0) {
            int start = text.indexOf("\\B");
            String rest = text;
            wrappedText = textRenderers[0].wrap(text.substring(0, start), layoutWidth);
            textRenderers[0].measure(wrappedText);
            // lastHeight reflects the measure call just above, so measuring must come before this
            // read.
            int lineH = Animation.lastHeight() + textRenderers[0].getLineSpacing();
            // Each run is four shorts: kind, x, y and an index into lineTexts. Kind 3 is the
            // heading and kind 4 an indented segment.
            runBuffer[runLength++] = 3;
            runBuffer[runLength++] = (short) textLeft;
            runBuffer[runLength++] = (short) (layoutTop + lineOffsetY);
            runBuffer[runLength++] = (short) textCount;
            lineTexts[textCount++] = wrappedText;
            lineOffsetY += lineH;
            do {
                String tail = rest.substring(start + 2);
                int end = tail.indexOf("\\E");
                String segment = tail.substring(0, end);
                rest = tail.substring(end + 2);
                // Segments are indented by 10 pixels and wrapped 10 pixels narrower, so their
                // right edge matches plain lines.
                wrappedText = textRenderers[0].wrap(segment, layoutWidth - 10);
                textRenderers[0].measure(wrappedText);
                int segH = Animation.lastHeight() + textRenderers[0].getLineSpacing();
                runBuffer[runLength++] = 4;
                runBuffer[runLength++] = (short) (textLeft + 10);
                runBuffer[runLength++] = (short) (layoutTop + lineOffsetY);
                runBuffer[runLength++] = (short) textCount;
                lineTexts[textCount++] = wrappedText;
                lineOffsetY += segH;
            } while ((start = rest.indexOf("\\B")) >= 0);
            return;
        }
        wrappedText = textRenderers[0].wrap(text, layoutWidth);
        textRenderers[0].measure(wrappedText);
        int lineH = Animation.lastHeight() + textRenderers[0].getLineSpacing();
        runBuffer[runLength++] = 0;
        if (alignMode == 0) {
            runBuffer[runLength++] = (short) textLeft;
        } else if (alignMode == 1) {
            // The subtraction binds before the shift: with a width of 200 and a line of 120, x is
            // textLeft + 40.
            runBuffer[runLength++] = (short) (textLeft + (layoutWidth - Animation.lastWidth() >> 1));
        }
        runBuffer[runLength++] = (short) (layoutTop + lineOffsetY);
        runBuffer[runLength++] = (short) textCount;
        lineTexts[textCount++] = wrappedText;
        lineOffsetY += lineH;
    }

    private static void commitLineCache(int mode) {
        // An entry already marked 100 keeps that mark; any other entry takes the current
        // lineState.
        if (lineFlags[totalPages] != 100)
            lineFlags[totalPages] = (byte) lineState;
        // A lineState of 100 applies to a single commit only.
        if (lineState == 100)
            lineState = -1;
        // Copied into a new array so runBuffer can be reused for the next entry.
        linePageRuns[totalPages] = new short[runLength];
        for (int i = 0; i < runLength; i++)
            linePageRuns[totalPages][i] = runBuffer[i];
        runLength = 0;
        lineOffsetY = 0;
        totalPages++;
    }

    private void drawQuiz(Graphics canvas) {
        boolean showAnswerTimer = false;
        switch (classroomPhase) {
            case 1:
                GameMain.graphics.setClip(0, 0, 240, 320);
                drawBottomBar(GameMain.graphics);
                GameMain.graphics.setClip(0, 0, 240, 200);
                GameMain.setColor(0);
                GameMain.fillRect(0, 0, 240, 200);
                GameMain.graphics.setClip(0, 0, 240, 320);
                drawBanner(canvas);
                redrawFlags |= 0x2;
                break;
            case 2:
                setSoftKeyLabels(4, -1);
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                // Pattern shared by the phases: while 0x200 is set, the bottom panel (y 181..319)
                // is drawn into backGraphics, and the caller's canvas is parked in savedGraphics
                // and restored afterwards.
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                    // Clears 0x200 so the panel is built once, and sets 0x40 so the block after
                    // the switch blits the background image.
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics)
                        canvas = savedGraphics;
                }
                break;
            case 3:
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if (boardRevealCountdown <= 0) {
                    if ((redrawFlags & 0x200) != 0) {
                        if (canvas != backGraphics) {
                            savedGraphics = canvas;
                            canvas = backGraphics;
                        }
                        canvas.setClip(0, 181, 240, 139);
                        drawBottomBar(canvas);
                        drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                        drawTitle(canvas);
                        drawQuestionCounter(canvas);
                        redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                        if (canvas == backGraphics) canvas = savedGraphics;
                    }
                    if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                        canvas.setClip(0, 181, 240, 139);
                        canvas.drawImage(backgroundImage, 0, 0, 0);
                        drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                        if (isModeThree) {
                            drawAnswerList(canvas);
                        } else {
                            drawChoiceRows(canvas);
                        }
                        // Clears 0x4000, 0x40 and 0x1 and sets 0x2, so the background blit after
                        // the switch is skipped for this frame.
                        redrawFlags = (redrawFlags &= ~0x4000) & ~0x41 | 0x2;
                    }
                    showAnswerTimer = true;
                }
                break;
            case 4:
                showAnswerTimer = true;
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                    drawTitle(canvas);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) canvas = savedGraphics;
                }
                if ((redrawFlags & 0x4000) != 0 || (redrawFlags & 0x1) != 0) {
                    canvas.setClip(0, 181, 240, 139);
                    canvas.drawImage(backgroundImage, 0, 0, 0);
                    drawHeader(canvas, 0, -1, 513, 3, ((519) + computeOffset(worldIndex, stageIndex)));
                    if (isModeThree) {
                        drawAnswerList(canvas);
                    } else {
                        drawChoiceRows(canvas);
                    }
                    redrawFlags = (redrawFlags &= ~0x4000) & ~0x41 | 0x2;
                }
                break;
            case 5:
                setSoftKeyLabels(4, 9);
                paintScene(canvas);
                // continuePromptBlink cycles 0..30, and the message is hidden during the first 10 of every
                // 31 frames.
                if (++continuePromptBlink > 30)
                    continuePromptBlink = 0;
                if (continuePromptBlink >= 10) {
                    String msg = GameMain.getText(24);
                    short[] widths = textRenderers[3].wrapText(msg, 140);
                    textRenderers[3].drawWrappedText(GameMain.graphics, msg, widths, GameMain.screenWidth() >> 1, 95, 0, -1, 0x3);
                }
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 0, 240, 320);
                    if (isCorrect) {
                        textRenderers[0].setStyle(9);
                        textRenderers[0].setPalette(0);
                        hudSprites[7].setPalette(0);
                        hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                        drawHeader(canvas, 1, 1, 514, 4, -1);
                    } else {
                        textRenderers[0].setStyle(11);
                        textRenderers[0].setPalette(0);
                        hudSprites[7].setPalette(3);
                        hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                        drawHeader(canvas, 2, 0, 515, 5, -1);
                    }
                    promptText = expandMarkers(promptText);
                    textRenderers[0].drawString(canvas, promptText, 0, 250, 6);
                    textRenderers[0].setStyle(5);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) {
                        canvas = savedGraphics;
                    }
                }
                break;
            case 6:
                paintScene(canvas);
                drawHeader(canvas, 1, -1, 513, 4, ((519) + computeOffset(worldIndex, stageIndex)));
                if ((redrawFlags & 0x200) != 0) {
                    countdownMs = 0L;
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 181, 240, 139);
                    drawBottomBar(canvas);
                    hudIcons[8].drawFrame(canvas, 1, 30, 340, 0);
                    // Percentage of entries scored so far: 7 of 10 entries gives 70.
                    int pct = 100 * correctAnswerCount / (currentEntry + 1);
                    wrappedText = textRenderers[0].wrap(chooseScoreText(pct, correctAnswerCount, false), 120);
                    textRenderers[0].measure(wrappedText);
                    int boxH = Animation.lastHeight() + 10;
                    int boxW = Animation.lastWidth() + 10;
                    textRenderers[0].drawString(canvas, wrappedText, 104 + (boxW >> 1), 248 - (boxH >> 1) + 5, 17);
                    // 0x41 makes the block after the switch blit the background over the bottom
                    // area in this same call.
                    redrawFlags = (redrawFlags &= ~0x200) | 0x41;
                    setSoftKeyLabels(4, 3);
                    if (canvas == backGraphics)
                        canvas = savedGraphics;
                }
                break;
            case 7:
                setSoftKeyLabels(4, 9);
                paintScene(canvas);
                if ((redrawFlags & 0x200) != 0) {
                    if (canvas != backGraphics) {
                        savedGraphics = canvas;
                        canvas = backGraphics;
                    }
                    canvas.setClip(0, 0, 240, 320);
                    textRenderers[0].setPalette(0);
                    hudSprites[7].setPalette(0);
                    hudSprites[7].drawFrame(canvas, 0, 120, 128, 0);
                    drawHeader(canvas, 1, 1, 514, 4, -1);
                    drawQuestionCounter(canvas);
                    redrawFlags = (redrawFlags &= ~0x200) | 0x40;
                    if (canvas == backGraphics) {
                        canvas = savedGraphics;
                    }
                }
                if (advanceBlink(500)) {
                    int panelY = (hintText != null) ? 280 : 260;
                    textRenderers[0].setPalette(0);
                    textRenderers[0].drawString(canvas, GameMain.getText(488), 120, panelY, 3);
                } else {
                    // Until advanceBlink(500) is true, 0x200 is set again, so the panel is rebuilt
                    // every frame.
                    redrawFlags |= 0x200;
                }
                break;
            default:
                break;
        }
        GameMain.graphics.setClip(0, 0, 240, 320);
        if (classroomPhase == 7 || classroomPhase == 5 || classroomPhase == 4 || classroomPhase == 2 || classroomPhase == 3) {
            int y = -20;
            // One icon per point of correctAnswerCount, each 2 pixels above the previous.
            for (int n = 0; n < correctAnswerCount; n++) {
                hudIcons[20].drawFrame(GameMain.graphics, 0, 228, y, 0, 0, 0);
                y -= 2;
            }
        }
        if (classroomPhase == 7) {
            drawHeader(canvas, 1, 1, 514, 4, -1);
        } else if (classroomPhase == 5) {
            if (isCorrect) {
                drawHeader(canvas, 1, 1, 514, 4, -1);
            } else {
                drawHeader(canvas, 2, 0, 515, 5, -1);
            }
        }
        if (showAnswerTimer) {
            Graphics graphics = canvas;
            canvas.setClip(174, 191, 70, 20);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // Counts down from 60 seconds in milliseconds. At 10 seconds or less both fonts switch
            // palette.
            int remaining = 60000 - elapsedMs;
            Animation digits = hudIcons[2];
            if (remaining <= 10000) {
                digits.setPalette(1);
                textRenderers[0].setPalette(4);
            } else {
                digits.setPalette(0);
                textRenderers[0].setPalette(0);
            }
            int rightX = GameMain.screenWidth() - 5;
            String timerText = GameMain.getText(100);
            textRenderers[0].measure(timerText);
            // elapsedMs % 1000 / 100 > 5 holds for the last 400 ms of each second, so under 5
            // seconds the label and digit blink.
            if (remaining > 5000 || elapsedMs % 1000 / 100 > 5)
                textRenderers[0].drawString(graphics, timerText, 234, 206, 40);
            int numX = rightX - (Animation.charSpacing + textRenderers[0].lastWidth());
            // Two digits from 10 seconds up: with 42300 ms left, "2" is drawn at numX and "4" to
            // its left. Below zero a blinking "0" is shown.
            if (remaining >= 10000) {
                digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
                int tensX = numX - (textRenderers[0].lastWidth() + 2);
                digits.drawString(graphics, "" + remaining / 10000, tensX, 206, 40);
            } else if (remaining >= 5000) {
                digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
            } else if (remaining >= 0) {
                if (elapsedMs % 1000 / 100 > 5)
                    digits.drawString(graphics, "" + remaining / 1000 % 10, numX, 206, 40);
            } else if (elapsedMs % 1000 / 100 > 5) {
                digits.drawString(graphics, "0", numX, 206, 40);
            }
        }
        if ((redrawFlags & 0x41) != 0) {
            canvas.setClip(0, 181, 240, 139);
            canvas.drawImage(backgroundImage, 0, 0, 0);
            redrawFlags = (redrawFlags |= 0x2) & ~0x41;
        }
        if (classroomPhase == 7 && hintText != null) {
            textRenderers[0].setStyle(9);
            String text = expandMarkers(hintText);
            GameMain.graphics.setClip(0, 0, 240, 320);
            if (text != null) {
                textRenderers[0].setPalette(0);
                textRenderers[0].drawString(canvas, text, 0, 240, 6);
            }
            textRenderers[0].setStyle(5);
        }
        // Limits the menu labels to the bottom 30 pixels.
        GameMain.graphics.setClip(0, 290, 240, 30);
        drawSoftKeyLabelsSafe();
    }

    private static void drawQuestionCounter(Graphics g) {
        // Shows a 1-based "n/total" and is hidden once currentEntry reaches the total.
        if (currentEntry < (stageRecordEntries[worldIndex][stageIndex]).length) {
            textRenderers[0].setPalette(0);
            textRenderers[0].drawString(g, (currentEntry + 1) + "/" + (stageRecordEntries[worldIndex][stageIndex]).length, 120, 319, 33);
        }
    }

    private static void drawTitle(Graphics g) {
        textRenderers[0].setPalette(0);
        textRenderers[0].drawString(g, titleText, 15, 202, 0);
    }

    private static void setChoiceTitle(String text) {
        titleText = text;
        // Wrapped to 210 pixels.
        titleText = textRenderers[0].wrap(titleText, 320 - 110);
    }


    private static int getCommandSize(final int opcode) {
        // Opcodes start at 70, so opcode 70 reads entry 0; any opcode below 70 gives a negative
        // index.
        return commandSizes[opcode - 70];
    }

    // Runs one script command when its line is the active one; returns the command's encoded size.
    private int executeCommand(int opcode, final byte[] data, int offset, int line, final int activeLine) {
        // The size is looked up before the line check so the caller can step over commands on
        // inactive lines without running them.
        final int size = getCommandSize(opcode);
        if (line != activeLine) {
            return size;
        }
        switch (opcode) {
            case 71:
                clearLessonHand();
                break;
            case 72: {
                // Bytes are masked to 0 to 255. The last operand is read without advancing,
                // because offset is local to this call.
                int first = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int second = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                setBoardCard(first, second, GameMain.readByte(data, offset) & 0xFF);
                break;
            }
            case 73: {
                int first = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int second = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int third = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int fourth = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                setHoleCards(first, second, third, fourth, GameMain.readByte(data, offset) & 0xFF);
                break;
            }
            case 74: {
                int frame = GameMain.readByte(data, offset) & 0xFF;
                // While bit 0x40 of flags is set, the effect is not started and the state stays as
                // it was.
                if ((flags & 0x40) == 0) {
                    effectMask |= 8;
                    focusPos = frame;
                    effectPlayers[1].playSequence(focusPos, 1);
                    effectPlayers[1].setOffset(120, 100);
                    nextAction = 10;
                    tableActionFrame = 0;
                }
                break;
            }
            case 75: {
                short type = GameMain.readShort(data, offset);
                offset += 2;
                short value = GameMain.readShort(data, offset);
                scriptsPaused = true;
                scriptMode = type;
                if (type == 1) {
                    // Scales value by 25/1000 and rounds half up: 1000 gives 25 ticks and 60 gives
                    // (1500 + 500) / 1000 = 2.
                    modeTimer = (value * 25 + 500) / 1000;
                    break;
                }
                if (type == 3 && (flags & 8) == 0) {
                    waitCounter++;
                    break;
                }
                // Types 4 and 5 fall through to a one-tick delay. Type 7 restarts the seats'
                // deal animation from frame 0. Any other type only sets scriptMode and scriptsPaused.
                if (type != 4 && type != 5) {
                    if (type == 7) {
                        dealingCards = true;
                        dealingSecondCard = false;
                        for (int k = 0; k < 9; k++) {
                            dealFrames[k] = 0;
                        }
                    }
                    break;
                }
                modeTimer = 1;
                break;
            }
            case 76: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                // Java shifts an int by the low 5 bits only, so bit 32 would act on bit 0.
                seatedMask |= 1 << bit;
                break;
            }
            case 77: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                seatedMask &= ~(1 << bit);
                break;
            }
            case 78:
                resetChoices();
                break;
            case 79:
                setFocusIndex(GameMain.readByte(data, offset) & 0xFF);
                break;
            case 80: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int row = GameMain.readByte(data, offset) & 0xFF;
                // row must be below 7, the length of seatActionTextIds.
                seatActionTexts[index] = GameMain.getText(seatActionTextIds[row]);
                break;
            }
            case 81: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                foldedSeatMask |= 1 << bit;
                break;
            }
            case 82: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                // 255 clears every bit. Other values must be 0 to 31, since a Java int shift uses
                // only the low 5 bits.
                if (bit == 255) {
                    foldedSeatMask = 0;
                    break;
                }
                foldedSeatMask &= ~(1 << bit);
                break;
            }
            case 83: {
                int source = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int target = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int param = GameMain.readByte(data, offset) & 0xFF;
                // With bit 0x40 set, the action is dropped and nextAction goes back to 0 instead
                // of 3.
                if ((flags & 0x40) != 0) {
                    nextAction = 0;
                    break;
                }
                chipMoveFrom = source;
                chipMoveTo = target;
                chipMoveFrame = param;
                nextAction = 3;
                tableActionFrame = 0;
                break;
            }
            case 84: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int level = GameMain.readByte(data, offset) & 0xFF;
                // Indexes 0 to 8 address a seat. Any larger index sets the overall potChipFrame
                // instead.
                if (index < 9) {
                    seatBetChipFrames[index] = level;
                    break;
                }
                potChipFrame = level;
                break;
            }
            case 85:
                effectMask = GameMain.readByte(data, offset) & 0xFF;
                break;
            case 86:
                setDealerSeat(GameMain.readByte(data, offset) & 0xFF);
                break;
            case 87: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                // index must be below 9, the length of lessonBannerTextIds.
                short textId = lessonBannerTextIds[index];
                // Same 0x40 rule as command 83: no banner, nextAction reset to 0.
                if ((flags & 0x40) != 0) {
                    nextAction = 0;
                    break;
                }
                showBanner(GameMain.getText(textId), textRenderers[0]);
                nextAction = 5;
                break;
            }
            case 88:
                dealFlopCards();
                break;
            case 89:
                dealTurnCard();
                break;
            case 90:
                dealRiverCard();
                break;
            case 91:
                closeDialog();
                break;
            case 92:
                beginTurn(false, GameMain.readByte(data, offset) & 0xFF);
                break;
            case 93:
                // While bit 1 of flags is set, all text box commands (93 to 98) are ignored.
                if ((flags & 0x1) == 0) {
                    int style = GameMain.readByte(data, offset) & 0xFF;
                    if (style == 0) {
                        initLayout(5, 70, 230, 120, style);
                        break;
                    }
                    initLayout(94, 207, 136, 103, style);
                }
                break;
            case 94:
                if ((flags & 0x1) == 0) {
                    short textId = GameMain.readShort(data, offset);
                    addWrappedLine(getShiftedText(textId), 1);
                    // Adds half a line of the first font below the appended text.
                    lineOffsetY += textRenderers[0].getFontHeight() >> 1;
                }
                break;
            case 95:
                if ((flags & 0x1) == 0) {
                    short textId = GameMain.readShort(data, offset);
                    commitLineCache(1);
                    addWrappedLine(getShiftedText(textId), 1);
                }
                break;
            case 96:
                if ((flags & 0x1) == 0) {
                    commitLineCache(1);
                }
                break;
            case 97:
                if ((flags & 0x1) == 0) {
                    int mode = GameMain.readByte(data, offset) & 0xFF;
                    // Mode 0 selects alignMode 1 and mode 1 selects 0. Other values leave the
                    // alignment unchanged.
                    if (mode == 0) {
                        alignMode = 1;
                        break;
                    }
                    if (mode == 1) {
                        alignMode = 0;
                    }
                }
                break;
            case 98:
                if ((flags & 0x1) == 0) {
                    lineState = 100;
                }
                break;
            case 99: {
                short mask = GameMain.readShort(data, offset);
                flags |= mask;
                break;
            }
            case 100: {
                short mask = GameMain.readShort(data, offset);
                // Clearing bit 0x400 also requests redraw 0x1000.
                if ((mask & 0x400) != 0) {
                    redrawFlags |= 0x1000;
                }
                flags &= ~mask;
                break;
            }
            case 101:
                lineState = GameMain.readByte(data, offset) & 0xFF;
                break;
            case 102: {
                int column = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int row = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                // Cells can be empty, so flag changes on a missing card are ignored.
                if (holeCards[column][row] != null) {
                    holeCards[column][row].addFlags(flag);
                }
                break;
            }
            case 103: {
                int column = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int row = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                if (holeCards[column][row] != null) {
                    holeCards[column][row].clearFlags(flag);
                }
                break;
            }
            case 104: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                if (boardCards[index] != null) {
                    boardCards[index].addFlags(flag);
                    redrawFlags |= 0x400;
                }
                break;
            }
            case 105: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int flag = GameMain.readByte(data, offset) & 0xFF;
                if (boardCards[index] != null) {
                    boardCards[index].clearFlags(flag);
                    redrawFlags |= 0x400;
                }
                break;
            }
            case 106: {
                short titleId = GameMain.readShort(data, offset);
                offset += 2;
                int count = GameMain.readByte(data, offset) & 0xFF;
                // Command 106 sizes both arrays to count, and each later 107 fills the next entry
                // in order. More than count 107 commands before the next 106 would index past the
                // end.
                choiceLabels = new String[count];
                optionVotes = new byte[count];
                voteOptionCount = 0;
                setChoiceTitle(getShiftedText(titleId));
                classroomPhase = 1;
                redrawFlags |= 0x200;
                quizCursor = 0;
                setFocusIndex(0);
                break;
            }
            case 107: {
                short labelId = GameMain.readShort(data, offset);
                offset += 2;
                int value = GameMain.readByte(data, offset) & 0xFF;
                // voteOptionCount is the fill position, reset to 0 by command 106.
                choiceLabels[voteOptionCount] = getShiftedText(labelId);
                optionVotes[voteOptionCount] = (byte) value;
                voteOptionCount++;
                break;
            }
            case 108:
                closeChoices();
                break;
            case 109: {
                int first = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int second = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                announceSeatAction(first, second, GameMain.readInt(data, offset));
                break;
            }
            case 110: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int score = GameMain.readInt(data, offset);
                seatBets[index] = score;
                // The level is always recomputed from the new score, so it stays consistent with
                // seatBets.
                seatBetChipFrames[index] = chipPileFrame(seatBets[index]);
                break;
            }
            case 111: {
                int index = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                int bonus = GameMain.readInt(data, offset);
                seatChipStacks[index] = bonus;
                break;
            }
            case 112: {
                short low = GameMain.readShort(data, offset);
                offset += 2;
                short high = GameMain.readShort(data, offset);
                smallBlindAmount = low;
                bigBlindAmount = high;
                break;
            }
            case 113: {
                int total = GameMain.readInt(data, offset);
                potAmount = total;
                potChipFrame = chipPileFrame(total);
                break;
            }
            case 114:
                classroomPhase = 2;
                break;
            case 116: {
                int column = GameMain.readByte(data, offset) & 0xFF;
                offset++;
                placeSeatBet(column, GameMain.readShort(data, offset), true);
                break;
            }
            case 117:
                collectBetsToPot();
                break;
            case 118: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                highlightedSeatMask |= 1 << bit;
                break;
            }
            case 119: {
                int bit = GameMain.readByte(data, offset) & 0xFF;
                // 255 clears the whole lock mask, as in command 82.
                if (bit == 255) {
                    highlightedSeatMask = 0;
                    break;
                }
                highlightedSeatMask &= ~(1 << bit);
                break;
            }
            case 120: {
                // Saves the selected value of the current slot and the line before this one. Bit
                // 0x8000 marks that a save is pending for command 121.
                int slot = activeScript;
                short selection = scriptCursors[slot];
                savedScriptOffset = scriptOffsets[slot][selection];
                savedScriptLine = line - 1;
                flags |= 0x8000;
                break;
            }
            case 121: {
                int slot = activeScript;
                short selection = scriptCursors[slot];
                // Restores at most once per save, because savedScriptOffset is set back to -1 afterwards.
                // Bit 0x4000 records that a restore took place.
                if (savedScriptOffset != -1 && (flags & 0x8000) != 0) {
                    scriptOffsets[slot][selection] = savedScriptOffset;
                    savedScriptOffset = -1;
                    scriptTimers[slot] = (short) savedScriptLine;
                    flags |= 0x4000;
                }
                break;
            }
            case 122:
                redrawFlags |= 0x1000;
                rateC++;
                break;
            case 123:
                // Only the byte value 1 turns this on. Any other value turns it off.
                showLessonText = GameMain.readByte(data, offset) == 1;
                System.out.println(new StringBuffer().append("CCMD_SHOW_LESSON = ").append(showLessonText).toString());
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Restores the defaults that command 75 overrides. scriptsPaused always ends false.
     */
    private void endScriptWait() {
        scriptMode = 8;
        modeTimer = 0;

        if (scriptMode != 8) {
            return;
        }
        scriptsPaused = false;
    }

    /**
     * Banner with no vertical offset and a hold of 13 ticks.
     */
    private static void showBanner(final String message, final Animation font) {
        startBanner(message, 0, 13, font);
    }

    /**
     * yOffset is an offset from y 100. Text layout is done once here rather than on every draw.
     */
    private static void startBanner(final String message, final int yOffset, final int holdTicks, final Animation font) {
        GameEngine.bannerFont = font;
        GameEngine.bannerActive = true;
        GameEngine.bannerFading = false;
        GameEngine.bannerTicks = 0;
        GameEngine.bannerMessage = message;
        GameEngine.bannerY = yOffset;
        GameEngine.bannerFont.measure(GameEngine.bannerMessage);
        GameEngine.bannerHold = holdTicks;
    }

    /**
     * Advances the banner state on each call, so the timing follows the draw rate. Ticks rise to
     * the hold limit, then fall back to 0 while fading, and the banner hides below 0.
     */
    private static void drawBanner(final Graphics graphics) {
        final Animation edgeFrames = GameEngine.hudIcons[18];
        if (!GameEngine.bannerActive) {
            return;
        }
        if (GameEngine.bannerFading) {
            if (--GameEngine.bannerTicks < 0) {
                GameEngine.bannerTicks = 0;
                GameEngine.bannerActive = false;
            }
        }
        else {
            GameEngine.bannerTicks++;
            // Hold plus 3 slide-in ticks plus 3 growth ticks. For example, a hold of 13 gives 19,
            // or 38 when doubleSize is set.
            int maxTicks = GameEngine.bannerHold + 3 + 3;
            if (GameEngine.doubleSize) {
                maxTicks <<= 1;
            }
            if (GameEngine.bannerTicks > maxTicks) {
                GameEngine.bannerTicks = maxTicks;
                GameEngine.bannerFading = true;
            }
        }
        final int centerY = 100 + GameEngine.bannerY;
        int extent;
        // During the first 3 ticks the two edge frames slide in from opposite sides, 40 px per
        // tick: tick 1 gives 40 and tick 2 gives 80.
        if (GameEngine.bannerTicks < 3) {
            extent = GameEngine.bannerTicks * 120 / 3;
            if (GameMain.gameState == 34) {
                edgeFrames.setPalette(3);
            }
            else if (GameMain.gameState != 37 && GameMain.gameState != 44 && GameMain.gameState != 43) {
                edgeFrames.setPalette(1);
            }
            else {
                edgeFrames.setPalette(0);
            }
            final int halfScreen = GameMain.screenWidth() >> 1;
            edgeFrames.drawFrame(graphics, 6, extent - halfScreen, centerY - 1 + 128, 1);
            edgeFrames.drawFrame(graphics, 7, halfScreen + GameMain.screenWidth() - extent, centerY + 1 + 77, 1);
        }
        else {
            // (ticks - 3) * 40 exceeds 15 from tick 4 on, so the bar reaches its full half-height
            // of 15 (30 when doubled) in one step.
            if ((extent = (GameEngine.bannerTicks - 3) * 120 / 3) > 15) {
                extent = 15;
            }
            if (GameEngine.doubleSize) {
                extent <<= 1;
            }
            graphics.setColor(12296);
            // The band is 2 * extent tall, centred on centerY.
            graphics.fillRect(0, centerY - extent, 240, extent << 1);
            if (GameMain.gameState == 34) {
                edgeFrames.setPalette(3);
            }
            else if (GameMain.gameState != 37 && GameMain.gameState != 44 && GameMain.gameState != 43) {
                edgeFrames.setPalette(1);
            }
            else {
                edgeFrames.setPalette(0);
            }
            edgeFrames.drawFrame(graphics, 6, GameMain.screenWidth() >> 1, centerY - extent + 128, 1);
            edgeFrames.drawFrame(graphics, 7, GameMain.screenWidth() >> 1, centerY + extent + 77, 1);
        }
        // Text appears only after the 6 opening ticks.
        if (GameEngine.bannerTicks <= 6) {
            return;
        }
        if (GameEngine.doubleSize) {
            GameEngine.bannerFont.setPalette(4);
            // The sub line shows once ticks pass 22, or at any time while fading.
            if ((!GameEngine.bannerFading && GameEngine.bannerTicks > 22) || GameEngine.bannerFading) {
                if (GameEngine.bannerSubAlt == " ") {
                    GameEngine.bannerFont.drawString(graphics, GameEngine.bannerSub, 120, centerY + 5, 3);
                }
                else {
                    GameEngine.bannerFont.drawString(graphics, GameEngine.bannerSub, 120, centerY - 5, 3);
                }
            }
            if (GameEngine.bannerFading && GameEngine.bannerTicks < 35 && GameEngine.bannerSubAlt != " ") {
                GameEngine.bannerFont.drawString(graphics, GameEngine.bannerSubAlt, 120, centerY + 15, 3);
            }
        }
        else {
            GameEngine.bannerFont.setPalette(0);
            GameEngine.bannerFont.drawString(graphics, GameEngine.bannerMessage, 120, centerY - 2, 3);
        }
    }

    /**
     * faceUp selects face-up cards at faceUpCardPositions positions. Otherwise face-down cards are drawn at
     * faceDownCardPositions positions. Both tables hold an x,y pair per seat at 2i and 2i+1.
     */
    private static void drawSeatHoleCards(final Graphics graphics, final boolean faceUp) {
        for (int i = 0; i < 9; ++i) {
            int previousMode = -1;
            Card previousCard = null;
            // Up to two cards per seat. The second is placed right of the first by the width of
            // the frame the first used.
            for (int j = 0; j < 2; ++j) {
                int x = GameEngine.faceDownCardPositions[i << 1];
                int y = GameEngine.faceDownCardPositions[(i << 1) + 1];
                final Card card = GameEngine.holeCards[i][j];
                int mode = -1;
                if (faceUp && card != null && card.isVisible()) {
                    x = GameEngine.faceUpCardPositions[i << 1];
                    y = GameEngine.faceUpCardPositions[(i << 1) + 1];
                    // Position tweak applied only to seat 8 on one screen, world, stage and
                    // entry combination.
                    if (GameMain.gameState == 37 && GameEngine.worldIndex == 0 && GameEngine.stageIndex == 3 && GameEngine.currentEntry == 9 && i == 8) {
                        x -= 8;
                        y += 6;
                    }
                    if (card.isMarked(2)) {
                        mode = 1;
                    }
                    else {
                        mode = 0;
                    }
                }
                else if (!faceUp && card != null && !card.isVisible()) {
                    mode = 2;
                }
                if (mode != -1) {
                    // A selected card shifts 1 px, and the one beside it also moves, to keep room
                    // for the highlight border.
                    if (j != 0) {
                        x += previousMode == 2 ? GameEngine.hudIcons[22].getFrameWidth(5) : GameEngine.hudIcons[22].getFrameWidth(0);
                        if (card.isHighlighted()) {
                            x++;
                        }
                        if (previousCard != null && previousCard.isHighlighted()) {
                            x++;
                        }
                    }
                    else if (card.isHighlighted()) {
                        x--;
                    }
                    if (card.isHighlighted()) {
                        GameMain.setColor(16776960);
                        // The highlight is 1 px larger than the card frame on every side.
                        graphics.fillRect(x - (GameEngine.hudIcons[22].getFrameWidth(0) >> 1) - 1, y - (GameEngine.hudIcons[22].getFrameHeight(0) >> 1) - 1,
                                GameEngine.hudIcons[22].getFrameWidth(0) + 2, GameEngine.hudIcons[22].getFrameHeight(0) + 2);
                    }
                    if (j == 1 && mode == 2) {
                        x -= GameEngine.hudIcons[22].getFrameWidth(5) / 2;
                    }
                    if (card != null && card.isSelected()) {
                        final Animation cardFrames = GameEngine.hudIcons[22];
                        final Animation rankFont = GameEngine.hudIcons[23];
                        final Animation suitIcons = GameEngine.hudIcons[24];
                        if (mode != 0 && mode != 1) {
                            if (mode == 2) {
                                if (GameEngine.dealingCards) {
                                    int animationIndex;
                                    if (GameEngine.dealingSecondCard) {
                                        animationIndex = i + 9;
                                    }
                                    else {
                                        animationIndex = i;
                                    }
                                    // dealFrames holds the frame of each seat's animation. Only
                                    // dealSeat advances, so seats play one after another.
                                    cardFrames.drawAnimationFrame(graphics, animationIndex, GameEngine.dealFrames[i], x, y, 0);
                                    if (GameEngine.dealSeat == i) {
                                        GameEngine.dealFrames[GameEngine.dealSeat]++;
                                        // On the last frame the counter is held there rather than
                                        // wrapping.
                                        if (GameEngine.dealFrames[GameEngine.dealSeat] == cardFrames.getFrameCount(GameEngine.dealSeat)) {
                                            GameEngine.dealFrames[GameEngine.dealSeat] = cardFrames.getFrameCount(GameEngine.dealSeat) - 1;
                                            if (GameEngine.dealingSecondCard) {
                                                if (GameEngine.dealSeat == GameEngine.dealerSeat && GameEngine.dealSeat != GameEngine.smallBlindSeat
                                                        || GameEngine.dealSeat == GameEngine.bigBlindSeat && countSeated() == 2 || countSeated() == 1
                                                        || GameEngine.dealSeat == -1) {
                                                    GameEngine.dealingCards = false;
                                                    GameEngine.nextAction = 0;
                                                }
                                            }
                                            else if (GameEngine.dealSeat == GameEngine.dealerSeat && GameEngine.dealSeat != GameEngine.smallBlindSeat
                                                    || GameEngine.dealSeat == GameEngine.bigBlindSeat && countSeated() == 2 || countSeated() == 1
                                                    || GameEngine.dealSeat == -1) {
                                                // End of the first page: switch to the second set of
                                                // animations (index i + 9), starting again from
                                                // frame 0.
                                                GameEngine.dealingSecondCard = true;
                                                for (int k = 0; k < 9; k++) {
                                                    GameEngine.dealFrames[k] = 0;
                                                }
                                                GameEngine.nextAction = 8;
                                            }
                                            if (countSeated() > 1) {
                                                GameEngine.dealSeat = nextSeatedAfter(GameEngine.dealSeat);
                                            }
                                        }
                                    }
                                }
                                else {
                                    cardFrames.drawFrame(graphics, 5, x, y, 0, 0, 0);
                                }
                            }
                        }
                        else {
                            cardFrames.drawFrame(graphics, mode, x, y, 0, 0, 0);
                            // Suits 1 and 2 use rank palette 1 and the others palette 0.
                            if (card.getSuit() != 2 && card.getSuit() != 1) {
                                rankFont.setPalette(0);
                            }
                            else {
                                rankFont.setPalette(1);
                            }
                            rankFont.drawFrame(graphics, card.getRank(), x + 1, y - 6 + 1, 0, 0, 0);
                            suitIcons.drawFrame(graphics, card.getSuit(), x + 1, y + 6 + 2, 0, 0, 0);
                        }
                    }
                    // A face-down seat shows only its first card.
                    if (mode == 2) {
                        break;
                    }
                }
                previousMode = mode;
                previousCard = card;
            }
        }
    }

    private static void drawBottomBar(final Graphics graphics) {
        // Restricts drawing to the bar area. The clip is widened back to the full screen before
        // returning.
        graphics.setClip(0, 181, 240, 139);
        // Screens 33 and 34, and screen 27 showing dialog 33, use the alternate palettes 2 and 3.
        if (GameMain.gameState != 33 && GameMain.gameState != 34 && (GameMain.gameState != 27 || GameEngine.pauseReturnState != 33)) {
            GameEngine.hudSprites[7].setPalette(1);
            GameEngine.hudSprites[7].drawFrame(graphics, 0, 120, 128, 0);
            GameEngine.hudIcons[18].setPalette(0);
        }
        else {
            GameEngine.hudSprites[7].setPalette(2);
            GameEngine.hudSprites[7].drawFrame(graphics, 0, 120, 128, 0);
            GameEngine.hudIcons[18].setPalette(3);
        }
        graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());
    }

    /**
     * With hintId == -2 and textId == -1, the prompt shows text 291 followed by the 1-based stage
     * number. With hintId == -1, text textId is anchored at x 235, with icon frame iconFrame unless
     * iconFrame is -1. Otherwise the text starts at x 12.
     */
    private static void drawHeader(final Graphics graphics, final int panelPalette, final int iconFrame, final int textId, final int textPalette, final int hintId) {
        GameEngine.hudIcons[18].setPalette(panelPalette);
        GameEngine.hudIcons[18].drawFrame(graphics, 0, 120, 128, 0);
        if (hintId == -2 && textId == -1) {
            String s = new StringBuffer().append(GameMain.getText(291)).append(" ").append(GameEngine.stageIndex + 1).toString();
            GameEngine.textRenderers[3].setPalette(textPalette);
            GameEngine.textRenderers[3].drawString(graphics, s, 67, 177, 20);
        }
        else if (hintId == -1) {
            if (iconFrame != -1) {
                GameEngine.hudIcons[17].drawFrame(graphics, iconFrame, 120, 128, 0);
            }
            GameEngine.textRenderers[3].setPalette(textPalette);
            GameEngine.textRenderers[3].drawString(graphics, GameMain.getText(textId), 235, 177, 24);
        }
        else {
            GameEngine.textRenderers[3].setPalette(textPalette);
            GameEngine.textRenderers[3].drawString(graphics, GameMain.getText(textId), 12, 177, 20);
        }
        // A non-negative hintId also draws hint text hintId, anchored at x 235.
        if (hintId > -1) {
            GameEngine.textRenderers[3].measure(GameMain.getText(textId));
            final Animation hintFont = GameEngine.textRenderers[0];
            hintFont.setPalette(0);
            hintFont.drawString(graphics, GameMain.getText(hintId), 235, 174, 24);

        }
    }

    /**
     * Accumulates frame time and wraps to 0 once it passes answerLinkShowMs + answerLinkHideMs.
     */
    private static void advanceAnswerLinkBlink() {
        GameEngine.answerLinkBlinkMs += GameMain.frameTime;
        if (GameEngine.answerLinkBlinkMs > GameEngine.answerLinkShowMs + GameEngine.answerLinkHideMs) {
            GameEngine.answerLinkBlinkMs = 0;
        }
    }

    static {
        // One deal animation frame per seat of the nine.
        dealFrames = new int[9];
        dealingCards = false;
        dealingSecondCard = false;
    }


    private static void drawAnswerList(Graphics target) {
        // Bit 8192 redirects all drawing to backGraphics; the caller's target is kept in
        // savedGraphics.
        if ((redrawFlags & 8192) != 0 && target != backGraphics) {
            savedGraphics = target;
            target = backGraphics;
        }

        int color = 0;
        scoreBase = textRenderers[0].getFontHeight() - 4;
        // The shift binds after the addition, so this reserves four row steps above 293: with
        // scoreBase 12 it gives 293 - 64 = 229.
        int y = 15 + 278 - (4 + scoreBase << 2);
        int listTop = y;
        // Offsets the right column by half a row step per missing item, which centres it against
        // the left column. With 5 labels, 3 items and scoreBase 12, the offset is 2 * 8 = 16.
        int gap = (choiceLabels.length - altItemNames.length) * ((scoreBase >> 1) + 2);

        textRenderers[0].setPalette(0);
        answerLinkShowMs = 300;
        answerLinkHideMs = 300;
        advanceAnswerLinkBlink();

        int maxLabelW = 0;
        for (int c = 0; c < choiceLabels.length; c++) {
            textRenderers[0].measure(choiceLabels[c]);

            int w;
            if ((w = Animation.lastWidth()) > maxLabelW) {
                maxLabelW = w;
            }
        }

        int maxAltW = 0;
        for (int c = 0; c < altItemNames.length; c++) {
            textRenderers[0].measure(altItemNames[c]);

            int w;
            if ((w = Animation.lastWidth()) > maxAltW) {
                maxAltW = w;
            }
        }

        // labelX and altX are column centres, because the strings are drawn with anchor 17
        // (HCENTER | TOP).
        int labelX = 6 + (maxLabelW >> 1) + 6 - 4;
        int altX = 234 - 6 - (maxAltW >> 1) - 1;

        int spare;
        // Any width beyond 72 spare pixels pulls both columns inward by half the excess. With
        // widths 40 and 60, spare is 112, so each column moves 20 pixels.
        if ((spare = 240 - (maxLabelW + maxAltW + 12 + 12 + 4)) > 72) {
            labelX += spare - 72 >> 1;
            altX -= spare - 72 >> 1;
        }

        // Connecting lines between each chosen label and its matched item
        for (int slot = 0; slot < choiceSlots.length; slot++) {
            int on = 0;
            // -1 marks a left row that has not been linked yet.
            if (choiceSlots[slot] != -1) {
                if (!answerShown) {
                    color = 65280;
                    on = 1;
                } else if (countdownMs > 2000L) {
                    // 65280 is pure green and 16711680 pure red. Past 2000, a slot's link is
                    // hidden once the answer is correct and answerLinkBlinkMs has reached answerLinkShowMs.
                    color = answerSlots[slot] == choiceSlots[slot] ? 65280 : 16711680;
                    on = isCorrect && answerLinkBlinkMs >= answerLinkShowMs ? 0 : 1;
                } else if (answerSlots[slot] == choiceSlots[slot]) {
                    // At 2000 or below, only links that match the answer are drawn; mismatches are
                    // redrawn by the next block.
                    color = 65280;
                    on = 1;
                }

                if (on != 0) {
                    // 1677721600 only sets the top byte above the RGB colour.
                    GameMain.setColor(1677721600 | color);
                    GameMain.drawLine(labelX + (maxLabelW >> 1) + 7 + 4,
                            listTop + slot * (scoreBase + 4) + (scoreBase >> 1) + 4,
                            altX - (maxAltW >> 1) - 7, listTop + gap + choiceSlots[slot] * (scoreBase + 4)
                                    + (scoreBase >> 1) + 4);
                }
            }
        }

        // Draws the expected link for every wrong slot. 1677786880 equals 1677721600 | 65280. At
        // exactly 2000 this block does not run.
        if (countdownMs < 2000L && answerShown && answerLinkBlinkMs < answerLinkShowMs) {
            for (int slot = 0; slot < answerSlots.length; slot++) {
                if (choiceSlots[slot] != answerSlots[slot]) {
                    GameMain.setColor(1677786880);
                    GameMain.drawLine(labelX + (maxLabelW >> 1) + 7 + 4,
                            listTop + slot * (scoreBase + 4) + (scoreBase >> 1) + 4,
                            altX - (maxAltW >> 1) - 7, listTop + gap + answerSlots[slot] * (scoreBase + 4)
                                    + (scoreBase >> 1) + 4);
                }
            }
        }

        for (int slot = 0; slot < choiceLabels.length; slot++) {
            int rowColor = 5;
            textRenderers[0].setPalette(0);
            // A left row is highlighted when the cursor is in the left column (columnIndex == -1),
            // or when it is the row already picked as columnIndex.
            if (!answerShown && (slot == quizCursor && columnIndex == -1 || slot == columnIndex)) {
                color = 65280;
                rowColor = 2;
                textRenderers[0].setPalette(1);
            }

            // drawColor keeps only the low 24 RGB bits.
            drawColor = (color | 1677721600) & 16777215;
            drawRowFrame(rowColor, labelX - (maxLabelW >> 1) - 7, y - 2 + 3, maxLabelW + 14, false);
            textRenderers[0].drawString(target, choiceLabels[slot], labelX, y, 17);
            y += scoreBase + 4;
        }

        // The right column restarts from the top, shifted by the centring gap.
        y = listTop + gap;
        for (int row = 0; row < altItemNames.length; row++) {
            int rowColor = 5;
            textRenderers[0].setPalette(0);
            if (!answerShown && (row == quizCursor && columnIndex != -1)) {
                color = 65280;
                rowColor = 2;
                textRenderers[0].setPalette(1);
            }

            drawColor = (color | 1677721600) & 16777215;
            drawRowFrame(rowColor, altX - (maxAltW >> 1) - 7, y - 2 + 3, maxAltW + 14, false);
            textRenderers[0].drawString(target, altItemNames[row], altX, y, 17);
            y += scoreBase + 4;
        }
    }

    /**
     * Frame style selects the body frame. style+4 (narrow) or style+8 is the left cap and style+12
     * is the right cap, all taken from hudIcons[17].
     */
    private static void drawRowFrame(int style, int x, int y, int w, boolean narrow) {
        // The body is clipped to the frame width so it cannot spill past the right cap.
        GameMain.graphics.setClip(x, y, w + 2, 320);
        hudIcons[17].drawFrame(GameMain.graphics, style, x + 1, y, 0);
        // This resets the clip to the full 240x320 screen, not to any earlier clip.
        GameMain.graphics.setClip(0, 0, 240, 320);
        if (narrow)
            hudIcons[17].drawFrame(GameMain.graphics, style + 4, x, y, 0);
        else
            hudIcons[17].drawFrame(GameMain.graphics, style + 8, x, y, 0);
        hudIcons[17].drawFrame(GameMain.graphics, style + 12, x + w, y, 0);
    }

    private static void drawChoiceRows(Graphics graphics) {
        int color = 0;
        scoreBase = textRenderers[0].getFontHeight() - 4;
        // Four row steps above 293. A title of three or more lines pushes the list down by one
        // line.
        int y = 293 - (4 + scoreBase << 2);
        if (Animation.countLines(titleText) >= 3) {

            y += textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing();
        }

        answerLinkShowMs = 300;
        answerLinkHideMs = 300;
        advanceAnswerLinkBlink();
        for (int row = 0; row < choiceLabels.length; row++) {
            if (row == quizCursor && !answerShown) {
                textRenderers[0].setPalette(5);
            } else {
                textRenderers[0].setPalette(0);
            }

            // Styles as used below: 5 plain, 2 cursor, 3 wrong, 4 right.
            int style = 5;
            if (isModeTwo && itemSelected[row]) {
                color = 1;
            }

            if (!answerShown) {
                if (row == quizCursor) {
                    style = 2;
                }
            } else if (isModeTwo) {
                // When several items can be selected, items in answerSlots are right (4 if
                // selected, 3 if missed). A selected item not in the answer is 3. These marks show
                // only while answerLinkBlinkMs < answerLinkShowMs.
                int k;
                for (k = 0; k < answerSlots.length && answerSlots[k] != row; k++) {
                }

                if (k != answerSlots.length) {
                    color = 1;
                    if (answerLinkBlinkMs < answerLinkShowMs)
                        if (itemSelected[row]) {
                            style = 4;
                        } else {
                            style = 3;
                        }
                } else {
                    color = 0;
                    if (itemSelected[row] && answerLinkBlinkMs < answerLinkShowMs) {
                        style = 3;
                    }
                }
            } else if (row == choiceSlots[0]) {
                // With a single pick, choiceSlots[0] is the picked row. A wrong pick is marked 3,
                // and the right row gets 4 while answerLinkBlinkMs < answerLinkShowMs.
                if (choiceSlots[0] == answerSlots[0]) {
                    if (answerLinkBlinkMs < answerLinkShowMs && answerLinkBlinkMs < answerLinkShowMs) {
                        style = 4;
                    }
                } else {
                    style = 3;
                }
            } else if (row == answerSlots[0] && choiceSlots[0] != answerSlots[0] && answerLinkBlinkMs < answerLinkShowMs) {
                style = 4;
            }

            int marked = 0;
            // In ordering mode, choiceSlots holds picked rows in pick order. The scan stops at the
            // first -1, so entries after a gap are ignored.
            if (isModeOne) {
                for (int k = 0; k < choiceSlots.length && choiceSlots[k] != -1; k++) {
                    if (choiceSlots[k] == row) {
                        if (answerShown) {
                            if (row != answerSlots[k]) {
                                marked = 1;
                            }

                            // While answerLinkBlinkMs < answerLinkShowMs, a picked row shows right or wrong.
                            // After that it returns to plain style 5.
                            if (answerLinkBlinkMs < answerLinkShowMs) {
                                if (row != answerSlots[k]) {
                                    style = 3;
                                } else {
                                    style = 4;
                                }
                                break;
                            }
                            style = 5;
                        }
                        break;
                    }
                }
            }

            drawRowFrame(style, 15, y - 2 + 3, 205, true);
            if (isModeOne) {
                for (int k = 0; k < choiceSlots.length && choiceSlots[k] != -1; k++) {
                    if (choiceSlots[k] == row) {
                        // Pick order number, 1-based, drawn at x 216.
                        textRenderers[0].drawString(graphics,
                                new StringBuffer().append(k + 1)
                                        .append(".")
                                        .toString(),
                                15 + 201, y, 17);
                        break;
                    }
                }
            }

            if (color != 0) {
                // color is set per row and cleared at the end of each pass, so the mark never
                // carries over.
                sprites[0].drawFrame(graphics, 6, 15 + 201, y - 2 + scoreBase, 0);
            }

            textRenderers[0].drawString(graphics, choiceLabels[row], 6 + 120, y, 17);
            textRenderers[0].drawString(graphics,
                    new StringBuffer().append("")
                            .append(row + 1)
                            .append(".")
                            .toString(),
                    6 + 17, y, 17);
            // After the answer, a row's expected position is drawn at x 228, using palette 4 when
            // the pick was misplaced.
            if (answerShown && isModeOne) {
                int k;
                for (k = 0; k < answerSlots.length && answerSlots[k] != row; k++) {
                }

                if (k != answerSlots.length) {
                    if (marked != 0) {
                        textRenderers[0].setPalette(4);
                    } else {
                        textRenderers[0].setPalette(0);
                    }

                    textRenderers[0].drawString(graphics,
                            new StringBuffer().append(k + 1)
                                    .append(".")
                                    .toString(),
                            15 + 213, y, 17);
                }
            }

            y += scoreBase + 4;
            color = 0;
        }
    }

    // Resolves the %E, %H and %Y markers of a text; mode selects which alternative is kept.
    private static String expandTemplate(int textId, int mode) {
        String text;
        // The search restarts from the start of the text on every pass, so every % must be
        // followed by E, H or Y. Otherwise the same marker is found again on the next pass.
        for (int pos = (text = getText(textId)).indexOf("%")
; pos != -1; pos = text.indexOf("%")) {
            int code;
            switch (code = charCodeAt(text, pos + 1))
  {
                case 69:
                    // %E is dropped, and everything after it is kept.
                    if (text.length() > pos + 2) {
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(pos + 2)).toString();
                    } else {
                        text = text.substring(0, pos);
                    }
                    break;
                case 72:
                    // Mode 0 cuts from %H up to the next % and keeps that % for the next pass; any
                    // other mode drops only the marker. %Y works the other way round. Example:
                    // "%Ha%Yb%E" gives "b" in mode 0 and "a" in mode 1.
                    if (mode == 0) {
                        int end = text.indexOf("%", pos + 1);
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(end)).toString();
                    } else {
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(pos + 2)).toString();
                    }
                    break;
                case 89:
                    if (mode == 0) {
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(pos + 2)).toString();
                    } else {
                        int end = text.indexOf("%", pos + 1);
                        text = new StringBuffer()
                                .append(text.substring(0, pos))
                                .append(text.substring(end)).toString();
                    }
                    break;
            }
        }

        return text;
    }

    private static void announceSeatAction(int seat, int kind, int value) {
        highlightedSeatMask = 0;
        setFocusIndex(seat);
        // The prefix text id is seat + 155.
        String prefix = new StringBuffer().append(getText(seat + 155)).append(" ").toString();
        String result;
        if (kind == 9) {
            result = new StringBuffer().append(prefix).append(expandTemplate(202, seat)).toString();
        } else if (kind == 6) {
            StringBuffer buffer = new StringBuffer().append(prefix).append(expandTemplate(203, seat)).append(" ");
            result = buffer.append(getText(value)).toString();
            revealSeatHand(seat);
        } else {
            String body;
            if (kind == 7 || kind == 8) {
                body = expandTemplate(194, seat);
            } else {
                // seatActionTextIds has 7 entries, so every other kind must lie in 0..5.
                body = expandTemplate(seatActionTextIds[kind], seat);
            }
            if (kind == 0) {
                StringBuffer buffer = new StringBuffer().append(prefix).append(body).append(" ");
                // Shows the same sum that applySeatAction stores for action 0.
                result = buffer.append(getText(204)).append(" ").append(formatAmount(lastBetBefore(seat) + value)).toString();
            } else if (kind == 1) {
                result = new StringBuffer().append(prefix).append(body).append(" ").append(formatAmount(value)).toString();
            } else if (kind == 7) {
                StringBuffer buffer = new StringBuffer().append(prefix).append(body).append(" ").append(formatAmount(smallBlindAmount)).append(" (");
                result = buffer.append(getText(109)).append(")").toString();
            } else if (kind == 8) {
                StringBuffer buffer = new StringBuffer().append(prefix).append(body).append(" ").append(formatAmount(bigBlindAmount)).append(" (");
                result = buffer.append(getText(108)).append(")").toString();
            } else {
                result = new StringBuffer().append(prefix).append(body).toString();
            }
        }

        showScriptBanner(result, textRenderers[0]);
        pendingSeatAction = kind;
        pendingSeatActionSeat = seat;
        pendingSeatActionValue = value;
        // The shown values are kept in pendingSeatAction, pendingSeatActionSeat and
        // pendingSeatActionValue alongside nextAction 9.
        nextAction = 9;
    }

    // Bits 7..6 of the seat masks address the two hole cards, bits 5..1 the five board cards.
    private static void revealSeatHand(int seat) {
        // All cards are first marked. The bits below then unmark and show, or highlight, only the
        // cards named in this seat's masks.
        resetCardMarks(true);
        int bit = 7;
        for (int side = 0; side < 2; side++) {
            if ((cardRevealBits[seat] >> bit & 1) == 1) {
                holeCards[seat][side].setVisible(true);
                holeCards[seat][side].setMarked(false);
            }
            if ((cardHighlightBits[seat] >> bit & 1) == 1) {
                holeCards[seat][side].setHighlighted(true);
            }
            bit--;
        }

        for (int band = 0; band < 5; band++) {
            if ((cardRevealBits[seat] >> bit & 1) == 1) {
                boardCards[band].setVisible(true);
                boardCards[band].setMarked(false);
            }
            if ((cardHighlightBits[seat] >> bit & 1) == 1) {
                boardCards[band].setHighlighted(true);
            }
            bit--;
        }

        redrawFlags |= 1024;
    }

    private static void resetCardMarks(boolean marked) {
        for (int i = 0; i < 5; i++) {
            if (boardCards[i] != null) {
                boardCards[i].setHighlighted(false);
                boardCards[i].setMarked(marked);
            }
        }

        redrawFlags |= 1024;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 2; j++) {
                if (holeCards[i][j] != null) {
                    holeCards[i][j].setHighlighted(false);
                    holeCards[i][j].setMarked(marked);
                }
            }
        }
    }

    private static void applySeatAction(int seat, int action, int value) {
        // Any action clears this seat's highlight bit.
        highlightedSeatMask &= ~(1 << seat);
        if (action == 4) {
            foldedSeatMask |= 1 << seat;
            holeCards[seat][0].setSelected(false);
            holeCards[seat][1].setSelected(false);
            holeCards[seat][0].setVisible(false);
            holeCards[seat][1].setVisible(false);
        } else if (action == 0) {
            // seatChipStacks drops by exactly what seatBets gains, so their sum stays the same
            // for actions 0, 2 and 5. Example: bet 10, stack 50, previous 20, value 5 gives 25
            // and 35, total 60.
            int next = lastBetBefore(seat) + value;
            // A check marker (-1) stands for no chips in front.
            seatChipStacks[seat] -= next - Math.max(seatBets[seat], 0);
            seatBets[seat] = next;
        } else if (action == 1) {
            // Action 1 subtracts the new value itself, not the difference from the old bet.
            seatBets[seat] = value;
            seatChipStacks[seat] -= value;
        } else if (action == 2) {
            int prev = lastBetBefore(seat);
            seatChipStacks[seat] -= prev - Math.max(seatBets[seat], 0);
            seatBets[seat] = prev;
        } else if (action == 5) {
            // The whole stack joins the chips already in front.
            seatBets[seat] = Math.max(seatBets[seat], 0) + seatChipStacks[seat];
            seatChipStacks[seat] = 0;
        } else if (action == 7) {
            // A blind amount of 0 falls back to the passed value.
            seatBets[seat] = smallBlindAmount == 0 ? value : smallBlindAmount;
            seatChipStacks[seat] -= smallBlindAmount == 0 ? value : smallBlindAmount;
        } else if (action == 8) {
            seatBets[seat] = bigBlindAmount == 0 ? value : bigBlindAmount;
            seatChipStacks[seat] -= bigBlindAmount == 0 ? value : bigBlindAmount;
        } else if (action == 3) {
            // -1 marks the check; lastBetBefore skips it and chipPileFrame maps it to 0.
            seatBets[seat] = -1;
        } else if (action == 6) {
            resetCardMarks(false);
        }

        seatBetChipFrames[seat] = chipPileFrame(seatBets[seat]);
    }

    // Walks backwards (wrapping around) to the nearest slot with chips in front.
    private static int lastBetBefore(int seat) {
        // The ninth step lands back on the seat itself, so its own bet is checked last. The
        // result is 0 when no bet is positive (a check marker -1 counts as none).
        int idx = seat;
        for (int n = 0; n < 9; n++) {
            if (--idx == -1) {
                idx = 8;
            }
            if (seatBets[idx] > 0) {
                return seatBets[idx];
            }
        }

        return 0;
    }

    private static void showScriptBanner(String text, Animation font) {
        showScriptBannerAt(text, 0, 13, font);
    }

    private static void showScriptBannerAt(String text, int unusedA, int unusedB, Animation font) {
        // With flag 64 set, no banner is shown and nextAction goes straight to 0.
        if ((flags & 64) != 0) {
            nextAction = 0;
            return;
        }

        startBanner(text, 0, 13, font);
        nextAction = 5;
    }

    private static void initLessonTable() {
        nextAction = 0;
        (effectPlayers = new ImageLayer[2])[0] = new ImageLayer();
        effectPlayers[0].setAnimation(auxWidgets[3]);
        effectPlayers[0].playSequence(0, -1);
        effectPlayers[1] = new ImageLayer();
        effectPlayers[1].setAnimation(auxWidgets[5]);
        effectPlayers[1].playSequence(-1, 1);
        // effectPlayers must exist before setDealerSeat, which positions effectPlayers[0] from
        // dealerMarkerPositions.
        setDealerSeat(0);
        effectMask = 0;
        seatBets = new int[9];
        seatChipStacks = new int[9];
        seatActionTexts = new String[9];
        levelLoaded = false;
        seatedMask = 0;
        foldedSeatMask = 0;
        highlightedSeatMask = 0;
        boardCardsToDeal = 0;
        potAmount = 0;
        smallBlindAmount = 0;
        bigBlindAmount = 0;
        potChipFrame = 0;
        focusedSeat = -1;
        holeCards = new Card[9][2];
        boardCards = new Card[5];
        seatBetChipFrames = new int[9];
        bannerActive = false;
        lessonDialogType = 3;
        // -5 clears only the bit with value 4.
        flags &= -5;
    }

    /**
     * Reuses the bet and stack arrays, so initLessonTable must have run first. seatedMask and highlightedSeatMask
     * are left as they are.
     */
    private static void clearLessonHand() {
        foldedSeatMask = 0;
        holeCards = new Card[9][2];
        boardCards = new Card[5];
        effectMask = 0;
        hidePotAmount = false;
        hideBlindAmounts = false;
        potAmount = 0;
        potChipFrame = 0;
        for (int i = 0; i < 9; i++) {
            seatBets[i] = 0;
            seatChipStacks[i] = 0;
            seatBetChipFrames[i] = 0;
        }

        redrawFlags |= 1024;
    }

    private static void setBoardCard(int index, int a, int b) {
        if (boardCards == null) {
            boardCards = new Card[5];
        }

        // index must lie in 0..4, and both arguments are truncated to a byte.
        boardCards[index] = new Card((byte) a, (byte) b);
        boardCards[index].setVisible(false);
    }

    private static void setHoleCards(int index, int a, int b, int c, int d) {
        if (holeCards == null) {
            holeCards = new Card[9][2];
        }

        holeCards[index][0] = new Card((byte) a, (byte) b);
        holeCards[index][0].setVisible(false);
        holeCards[index][0].setSelected(false);
        holeCards[index][1] = new Card((byte) c, (byte) d);
        holeCards[index][1].setVisible(false);
        holeCards[index][1].setSelected(false);
    }

    private static void setDealerSeat(int index) {
        dealerSeat = index;
        smallBlindSeat = index;
        // With more than two active slots, smallBlindSeat moves to the next active slot after the dealer.
        if (countSeated() > 2) {
            smallBlindSeat = nextSeatedAfter(dealerSeat);
        }

        bigBlindSeat = nextSeatedAfter(smallBlindSeat);
        if (dealerSeat >= 0) {
            effectPlayers[0].setOffset(dealerMarkerPositions[dealerSeat << 1],
                    dealerMarkerPositions[(dealerSeat << 1) + 1]);
        }
    }

    private static int nextSeatedAfter(int from) {
        // Wraps around and never returns from itself; the result is -1 when no other slot is
        // active.
        for (int step = 1; step < 9; step++) {
            int idx = (from + step) % 9;
            if ((seatedMask & 1 << idx) != 0) {
                return idx;
            }
        }

        return -1;
    }

    private static int countSeated() {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if ((seatedMask & 1 << i) != 0) {
                count++;
            }
        }

        return count;
    }

    // Interpolates a chip pile between two seat positions; index 9 stands for the centre.
    private static void drawChipMove(Graphics graphics, int step, int total) {
        // Indices below 9 are seats, read from seatChipPositions as x,y pairs. Any other value is the
        // centre (120, 60).
        int frame = chipMoveFrame;
        int x0;
        int y0;
        if (chipMoveFrom < 9) {
            x0 = seatChipPositions[chipMoveFrom << 1];
            y0 = seatChipPositions[(chipMoveFrom << 1) + 1];
        } else {
            x0 = 6 + 114;
            y0 = 6 + 54;
        }

        int x1;
        int y1;
        if (chipMoveTo < 9) {
            x1 = seatChipPositions[chipMoveTo << 1];
            y1 = seatChipPositions[(chipMoveTo << 1) + 1];
        } else {
            x1 = 6 + 114;
            y1 = 6 + 54;
        }

        // During action 6 the frame comes from the seat's seatBetChipFrames entry, not chipMoveFrame.
        if (nextAction == 6) {
            frame = seatBetChipFrames[chipMoveFrom];
        }

        // Linear step with integer division, so total must be non-zero. From x 20 to 120 at step 3
        // of 10 gives 50.
        sprites[0].drawFrame(graphics, frame, x0 + (x1 - x0) * step / total, y0 + (y1 - y0) * step / total, 0);
    }

    private static void startBetsToPot() {
        // With flag 64 set, the final frame is drawn at once (step == total), which zeroes every
        // seat's bet. Otherwise action 6 is scheduled from phase 0.
        if ((flags & 64) != 0) {
            chipMoveTo = 9;
            drawBetsToPot(GameMain.graphics, 1, 1);
        } else {
            chipMoveTo = 9;
            nextAction = 6;
            tableActionFrame = 0;
        }
    }

    private static void drawBetsToPot(Graphics graphics, int step, int total) {
        chipMoveFrame = 1;
        for (int i = 0; i < 9; i++) {
            chipMoveFrom = i;
            drawChipMove(graphics, step, total);
            // Bets are cleared only on the last step, after they are drawn.
            if (step == total) {
                seatBetChipFrames[i] = 0;
                seatBets[i] = 0;
            }
        }
    }

    private static void startHoleCardDeal() {
        // With flag 64 set, active slots are walked in order from smallBlindSeat. Missing cards are
        // replaced by placeholders, and every card is hidden and selected. The walk needs smallBlindSeat
        // to be a valid slot and at least one active slot.
        if ((flags & 64) != 0) {
            dealSeat = smallBlindSeat;
            int done = 0;
            int count = 0;
            do {
                if (holeCards[dealSeat][0] == null || holeCards[dealSeat][1] == null) {
                    holeCards[dealSeat][0] = new Card((byte) 13, (byte) 4);
                    holeCards[dealSeat][1] = new Card((byte) 13, (byte) 4);
                }

                holeCards[dealSeat][0].setVisible(false);
                holeCards[dealSeat][0].setSelected(true);
                holeCards[dealSeat][1].setVisible(false);
                holeCards[dealSeat][1].setSelected(true);
                dealSeat = nextSeatedAfter(dealSeat);
                count++;
                // Stops after visiting as many slots as are active.
                if (count == countSeated()) {
                    done = 1;
                }
            } while (done == 0);

            dealingCards = false;
        } else {
            nextAction = 7;
            tableActionFrame = 0;
            dealSeat = smallBlindSeat;
        }
    }

    private static int scoreBand(int score) {
        // Thresholds descend; anything below 25, including negative scores, gives band 12.
        if (score >= 95) {
            return 0;
        }
        if (score >= 90) {
            return 1;
        }
        if (score >= 80) {
            return 2;
        }
        if (score >= 70) {
            return 3;
        }
        if (score >= 60) {
            return 4;
        }
        if (score >= 55) {
            return 5;
        }
        if (score >= 50) {
            return 6;
        }
        if (score >= 45) {
            return 7;
        }
        if (score >= 40) {
            return 8;
        }
        if (score >= 35) {
            return 9;
        }
        if (score >= 30) {
            return 10;
        }
        if (score >= 25) {
            return 11;
        }
        return 12;
    }

    private static int chipPileFrame(int value) {
        // 80+ gives 3, 40..79 gives 2, 20..39 gives 1, 1..19 gives 4, and 0 or below gives 0.
        if (value >= 80) {
            return 3;
        }
        if (value >= 40) {
            return 2;
        }
        if (value >= 20) {
            return 1;
        }
        if (value > 0) {
            return 4;
        }
        return 0;
    }

    private static void setDialog(int type, int text, boolean isRaw) {
        // A type 0 dialog is not opened while hasCompletedStage() holds.
        if (type == 0 && hasCompletedStage()) {
            return;
        }

        blinkTicks = 0;
        if (!isRaw) {
            // Wrapped to 162 pixels. The raw flag picks getText over getShiftedText.
            lessonDialogText = textRenderers[0].wrap(getShiftedText(text), 162);
        } else {
            lessonDialogText = textRenderers[0].wrap(getText(text), 162);
        }

        // The measured height and width are read back from static state, so the reads must follow
        // this call.
        textRenderers[0].measure(lessonDialogText);
        lessonDialogHeight = Animation.lastHeight() + 8;
        // Every type except 2 reserves one extra line.
        if (type != 2) {
            lessonDialogHeight += textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing();
        }

        lessonDialogWidth = Animation.lastWidth() + 8;
        lessonDialogType = type;
    }

    private void closeDialog() {
        // Closing a type 0 dialog also sets the menu selection. Type 3 means no dialog is open.
        if (lessonDialogType == 0) {
            setSoftKeyLabels(4, 9);
        }

        lessonDialogType = 3;
        lessonDialogText = null;
    }

    private static boolean isDialogOpen() {
        if (lessonDialogType != 3) {
            return true;
        }
        return false;
    }

    // Builds (value, original index) pairs once and sorts them.
    private static void ensureSortedGlossary() {
        // Built once; later changes to glossaryTermIds are not picked up.
        if (sortedGlossary == null) {
            sortedGlossary = new short[glossaryTermIds.length][2];
            for (int i = 0; i < glossaryTermIds.length; i++) {
                sortedGlossary[i][0] = glossaryTermIds[i];
                // The original index is kept so entries can be traced back after sorting. It is
                // stored as a short, so it must stay within 32767.
                sortedGlossary[i][1] = (short) i;
            }

            sortGlossary(sortedGlossary, 0, sortedGlossary.length - 1);
        }
    }


    private static void initGlossaryList() {
        int[] values = new int[glossaryTermIds.length];
        for (int idx = 0; idx < values.length; idx++) {
            values[idx] = sortedGlossary[idx][0];
            // Clears listItemDisabledBit so no level starts out disabled in the list.
            values[idx] &= ~listItemDisabledBit;
        }
        setListItems(10, values, 5, false);
        int maxWidth = 0;
        for (int index = 0; index < glossaryTermIds.length; index++) {
            String text = GameMain.getText(glossaryTermIds[index]);
            textRenderers[2].measure(text);
            if (Animation.lastWidth > maxWidth) {
                maxWidth = Animation.lastWidth;
            }
        }
        int freeWidth;
        // Centres the widest label. When less than 36 pixels would be left free, a fixed 18-pixel
        // margin is used instead. For example, with width 240 and maxWidth 150 this gives 45.
        if ((freeWidth = GameMain.screenWidth() - maxWidth) < 36) {
            glossaryTextX = 18;
        } else {
            glossaryTextX = freeWidth >> 1;
        }
        listCursor = 0;
        // Without any unlocked id no row can match, so the scan for the first unlocked row is
        // skipped.
        if (linkedTermCount > 0) {
            while (!isLinkedTerm(listCursor)) {
                listCursor++;
            }
        }
    }

    private static boolean isLabelBefore(int firstId, int secondId) {
        String firstLabel = GameMain.getText(firstId);
        String secondLabel = GameMain.getText(secondId);
        // When languageNumber is -8, raw String.compareTo order is used and no sort keys are built.
        if (languageNumber != -8) {
            firstLabel = toSortKey(firstLabel);
            secondLabel = toSortKey(secondLabel);
        }
        // Equal labels count as "before". The scans in sortGlossary stop on their index bounds
        // rather than on a strict comparison.
        if (firstLabel.compareTo(secondLabel) <= 0) {
            return true;
        }
        return false;
    }

    // Quicksort of the rows by the label text of their first entry.
    private static void sortGlossary(short[][] table, int low, int high) {
        int pivotPos;
        // Sorts the inclusive range low..high with the last row as pivot. It recurses on the left
        // part and loops on the right part, so only the left side deepens the stack.
        for (; high > low; low = pivotPos + 1) {
            int pivot = high;
            int left = low;
            short[][] arr = table;
            int leftScan = left - 1;
            int rightScan = pivot;
            while (rightScan > leftScan) {
                do {
                    leftScan++;
                } while (isLabelBefore(arr[leftScan][0], arr[pivot][0]) && leftScan < pivot);
                short value;
                do {
                    value = arr[pivot][0];
                    rightScan--;
                } while (isLabelBefore(value, arr[rightScan][0]) && rightScan > left && rightScan != left);
                if (leftScan >= rightScan) {
                    break;
                }
                // Whole rows are swapped, so all columns of a row stay together.
                swapGlossaryEntries(arr, leftScan, rightScan);
            }
            swapGlossaryEntries(arr, leftScan, pivot);
            pivotPos = leftScan;
            sortGlossary(table, low, pivotPos - 1);
        }
    }

    private static void swapGlossaryEntries(short[][] table, int first, int second) {
        short[] temp = table[first];
        table[first] = table[second];
        table[second] = temp;
    }

    private static void drawGlossaryList() {
        int selected = listItems[listCursor] & ~listItemFlagBits;
        int visibleCount = 0;
        if (classroomPhase == 0) {
            GameMain.graphics.setClip(0, 65, 240, 104);
            // During the slide, one extra row is drawn so the row entering the window fills the
            // gap left by the one leaving it.
            visibleCount = listVisibleRows + 1;
            // After six frames the slide ends. The wrapped text of string id selected + 1 is
            // prepared for the detail view.
            if (countdownMs == 6L) {
                classroomPhase = 4;
                countdownMs = 0L;
                wrappedText = textRenderers[0].wrap(GameMain.getText(selected + 1), 222);
            } else {
                wrappedText = null;
                countdownMs += 1L;
            }
        } else if (classroomPhase == 4) {
            visibleCount = listVisibleRows;
            GameMain.graphics.setClip(0, 0, 240, 320);
            wrappedText = textRenderers[0].wrap(GameMain.getText(selected + 1), 222);
            textRenderers[0].measure(wrappedText);
            textRenderers[0].setPalette(0);
            textRenderers[0].drawString(GameMain.graphics, wrappedText, 120, 258 + (languageNumber == -8 ? 4 : 0), 3);
            textRenderers[0].setPalette(1);
            textRenderers[3].drawString(GameMain.graphics, GameMain.getText(selected), 120, 196, 3);
            GameMain.graphics.setClip(0, 65, 240, 104);
            redrawFlags &= ~4;
        }
        int rowCount = visibleCount;
        // Slide offset grows over the six animation frames. For example, countdownMs 3 gives 20 *
        // 3 / 6 = 10 pixels, which is half of a 20-pixel row.
        int scrollStep = (int) (20L * countdownMs / 6L);
        int slideOffset = classroomPhase == 4 ? 0 : -20;
        if (!movingUp) {
            scrollStep = -scrollStep;
            slideOffset = -slideOffset;
        }
        int rowY = 0;
        int selectedTextId = listItems[listCursor] & ~listItemFlagBits;
        GameMain.graphics.setClip(0, 59, 240, 104);
        for (int row = 0; row < rowCount; row++) {
            // Row indices wrap modulo listLength, so listLength must be nonzero.
            int index = (listScrollTop + row) % listLength;
            int rowTextId = listItems[index] & ~listItemFlagBits;
            if (selectedTextId == rowTextId) {
                if (index == listCursor && classroomPhase == 4) {
                    textRenderers[2].setPalette(1);
                    hudIcons[18].drawFrame(GameMain.graphics, 10, GameMain.screenWidth() >> 1, rowY + 79 + slideOffset + 3, 0);
                } else {
                    textRenderers[2].setPalette(1);
                }
            } else {
                textRenderers[2].setPalette(0);
            }
            if (isLinkedTerm(index)) {
                sprites[0].drawFrame(GameMain.graphics, 6, glossaryTextX - 9, rowY + 79 + slideOffset + scrollStep + 2, 0, 0, 0);
            }
            textRenderers[2].drawString(GameMain.graphics, GameMain.getText(rowTextId), glossaryTextX, rowY + 79 + slideOffset + scrollStep, 6);
            rowY += 20;
        }
        redrawFlags |= 2;
        GameMain.graphics.setClip(0, 0, 240, 320);
    }

    private static void drawGlossaryArrows() {
        for (int idx = 0; idx < glossaryArrows.length; idx++) {
            glossaryArrows[idx].advance(1);
            glossaryArrows[idx].draw();
        }
    }

    private static boolean isLinkedTerm(int levelIdx) {
        boolean found = false;
        // Linear search of the first linkedTermCount ids. The array holds 8 ids.
        for (int k = 0; k < linkedTermCount && !found; k++) {
            if (sortedGlossary[levelIdx][1] == linkedTermIndices[k]) {
                found = true;
            }
        }
        return found;
    }

    private static boolean handleGlossaryKeys() {
        int key = GameMain.getKey();
        int previousCounter = listCursor;
        if (key != 1 && key != 8) {
            if (key == 2 || key == 14) {
                SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
                if (++listCursor == listLength) {
                    listCursor = 0;
                }
                movingUp = false;
            }
        } else {
            SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
            if (--listCursor < 0) {
                listCursor = listLength - 1;
            }
            movingUp = true;
        }
        if (key == 7 || key == 9) {
            SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
            // Steps at least once, then keeps stepping with wrap until it reaches an unlocked row.
            // When linkedTermCount is 0 it moves exactly one row.
            do {
                if (--listCursor < 0) {
                    listCursor = listLength - 1;
                }
                movingUp = true;
            } while (!isLinkedTerm(listCursor) && linkedTermCount > 0);
        } else if (key == 13 || key == 15) {
            SoundPlayer.enqueue(0, 16, 1, soundOptionOn ? 100 : 0, 0);
            do {
                if (++listCursor == listLength) {
                    listCursor = 0;
                }
                movingUp = false;
            } while (!isLinkedTerm(listCursor) && linkedTermCount > 0);
        }
        // Keeps the selection centred with listVisibleRows >> 1 rows above it, clamped at both ends. With
        // listVisibleRows 5 and listLength 10, listCursor 6 gives 6 + 2 < 10, so listScrollTop is 4.
        if (listCursor - (listVisibleRows >> 1) - 1 < 0) {
            listScrollTop = 0;
            showScrollbar = true;
            if (listCursor - (listVisibleRows >> 1) == 0 && movingUp) {
                showScrollbar = false;
            }
        } else if (listCursor + (listVisibleRows >> 1) >= listLength) {
            showScrollbar = true;
            listScrollTop = listLength - listVisibleRows;
        } else {
            showScrollbar = false;
            if (listCursor + (listVisibleRows >> 1) == listLength - 1 && movingUp) {
                showScrollbar = true;
            }
            listScrollTop = listCursor - (listVisibleRows >> 1);
        }
        if (previousCounter != listCursor) {
            // Equivalent to setting bits 4 and 0x10. It is set only when the selection actually
            // moved.
            redrawFlags = (redrawFlags |= 4) | 0x10;
            return true;
        }
        return false;
    }

    // Builds a sort key: a two-byte UTF-8 initial is folded to its base letter plus a rank digit.
    private static String toSortKey(String text) {
        // The text must have at least one character, and at least two when it starts with a
        // non-ASCII byte, because substring(2) runs on that path.
        String first = text.substring(0, 1);
        String rest = text.substring(1);
        int firstChar;
        String key;
        // An ASCII initial gets rank "0", so it sorts before every variant key of the same letter,
        // which carry ranks 1 to 3.
        if ((firstChar = charCodeAt(text, 0)) < 128) {
            key = new StringBuffer().append(first).append("0").toString();
        } else {
            // Decodes the two-byte UTF-8 sequence into its code point: the low 5 bits of the lead
            // byte and the low 6 bits of the next byte. For example, 0xC3 followed by 0x80 gives
            // (3 << 6) | 0 = 192, which falls in the 192..197 range and yields "A0".
            int code = (firstChar & 0x1f) << 6 | charCodeAt(text, 1) & 0x3f;
            rest = text.substring(2);
            switch (code) {
                case 130:
                    key = "C1";
                    break;
                case 132:
                    key = "D1";
                    break;
                case 134:
                    key = "E1";
                    break;
                case 136:
                    key = "N1";
                    break;
                case 138:
                    key = "S1";
                    break;
                case 139:
                    key = "R1";
                    break;
                case 142:
                    key = "Z1";
                    break;
                case 145:
                    key = "T1";
                    break;
                case 162:
                    key = "G1";
                    break;
                case 164:
                    key = "S2";
                    break;
                case 166:
                    key = "A1";
                    break;
                case 168:
                    key = "C2";
                    break;
                case 172:
                    key = "Z3";
                    break;
                case 175:
                    key = "E2";
                    break;
                case 178:
                    key = "Z2";
                    break;
                case 180:
                    key = "N2";
                    break;
                case 182:
                    key = "S3";
                    break;
                case 184:
                    key = "I1";
                    break;
                case 185:
                    key = "L1";
                    break;
                case 208:
                    key = "D2";
                    break;
                case 216:
                    key = "O1";
                    break;
                case 221:
                    key = "Y1";
                    break;
                case 223:
                    key = "S0s";
                    break;
                default:
                    if (code >= 192 && code <= 197) {
                        key = "A0";
                        break;
                    }
                    if (code == 198) {
                        key = "A0e";
                        break;
                    }
                    if (code == 199) {
                        key = "C0";
                        break;
                    }
                    if (code >= 200 && code <= 203) {
                        key = "E0";
                        break;
                    }
                    if (code >= 204 && code <= 207) {
                        key = "I0";
                        break;
                    }
                    if (code == 209) {
                        key = "N0";
                        break;
                    }
                    if (code >= 210 && code <= 214) {
                        key = "O0";
                        break;
                    }
                    if (code >= 217 && code <= 220) {
                        key = "U0";
                        break;
                    }
                    // Any initial not listed sorts after all the mapped letters.
                    key = "Z9";
                    break;
            }
        }
        // The rest of the text is kept unchanged after the key, so ties on the initial are broken
        // by the remaining characters.
        return new StringBuffer().append(key).append(rest).toString();
    }

    private static void setListItems(int startIndex, int[] values, int visibleCount, boolean reset) {
        listItems = new int[values.length];
        int kept = 0;
        for (int idx = 0; idx < values.length; idx++) {
            // Entries with any listItemHiddenBit bit are dropped and the kept ones are packed at the
            // front. listLength counts only the kept entries, and the slots after them stay 0.
            if ((values[idx] & listItemHiddenBit) == 0) {
                listItems[kept] = values[idx];
                kept++;
            }
        }
        listLength = kept;
        listVisibleRows = visibleCount;
        listScrollTop = 0;
        // Scrolls the window so the current selection is its last visible row. For example,
        // listVisibleRows 5 and listCursor 7 give listScrollTop 3.
        if (listCursor > listVisibleRows - 1) {
            listScrollTop = listCursor - (listVisibleRows - 1);
        }
        // A selection that is out of range or carries listItemDisabledBit falls back to the first entry
        // without listItemDisabledBit. If every kept entry carries it, listCursor ends at listLength.
        if (listCursor < 0 || listCursor >= values.length || (listItems[listCursor] & listItemDisabledBit) == listItemDisabledBit) {
            int firstFree;
            for (firstFree = 0; firstFree < listLength && (listItems[firstFree] & listItemDisabledBit) != 0; firstFree++) {
            }
            listCursor = firstFree;
        }
        listTitleTextId = -1;
    }

    private static void handleCursorKeys() {
        int key = GameMain.getKey();
        int previousCounter = listCursor;
        if (key == 1 || key == 8) {
            do {
                // Moving above the window scrolls it up by one row. The loop stops only on an
                // entry without listItemDisabledBit.
                if (--listCursor < listScrollTop) {
                    listScrollTop--;
                }
                if (listCursor < 0) {
                    listCursor = listLength - 1;
                    // Wrapping to the bottom shows the last listVisibleRows rows, or starts at 0 when
                    // there are fewer rows than that.
                    listScrollTop = 0 > listLength - listVisibleRows ? 0 : listLength - listVisibleRows;
                }
            } while ((listItems[listCursor] & listItemDisabledBit) == listItemDisabledBit);
        }
        if (key == 2 || key == 14) {
            do {
                // Moving below the window scrolls it down by one row. Wrapping to the top resets
                // the window to 0.
                if (++listCursor > listScrollTop + listVisibleRows - 1) {
                    listScrollTop++;
                }
                if (listCursor == listLength) {
                    listCursor = 0;
                    listScrollTop = 0;
                }
            } while ((listItems[listCursor] & listItemDisabledBit) == listItemDisabledBit);
        }
        if (previousCounter != listCursor) {
            redrawFlags = (redrawFlags = (redrawFlags |= 0x4000) | 4) | 0x10;
        }
    }

    private static void drawListItems(int x, int y, int width, int height) {
        int barWidth = 140 * blinkTicks / 6;
        if ((redrawFlags & 4) != 0 || (redrawFlags & 1) != 0) {
            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
            // Once the reveal is complete, bit 4 is cleared so the list is not redrawn until a key
            // sets it again.
            if (blinkTicks >= 6) {
                GameMain.graphics.setClip(0, 180, 240, 81);
                redrawFlags &= ~4;
            } else {
                // Reveals the list from the centre of a 140-pixel band starting at x 76. For
                // example, blinkTicks 3 gives a width of 70 and a left edge of 76 + 35 = 111.
                GameMain.graphics.setClip(76 + (140 - barWidth >> 1), 180, barWidth, 81);
            }
            Graphics canvas = GameMain.graphics;
            int textLeft = 146;
            int baseY = 220;
            // Centres up to listVisibleRows rows, spaced 20 pixels apart, around y 220. For example, 3
            // rows are drawn at 200, 220 and 240.
            int textY = baseY - ((listLength < listVisibleRows ? listLength : listVisibleRows) - 1) * 10;
            // A listTitleTextId other than -1 shifts the list down by 10 pixels in total.
            if (listTitleTextId != -1) {
                textY -= 10;
                textY += 20;
            }
            for (int row = listScrollTop; row < listLength && row < listScrollTop + listVisibleRows; row++) {
                String text;
                if (listItems != null) {
                    text = GameMain.getText(listItems[row] & ~listItemFlagBits);
                } else {
                    text = new StringBuffer().append(GameMain.getText(0)).append(" ").append(row + 1).toString();
                }
                String trimmed;
                // Trailing spaces are trimmed, so the centred text is measured without them.
                while (true) {
                    trimmed = text;
                    if (charCodeAt(text, trimmed.length() - 1) != 32) {
                        break;
                    }
                    text = trimmed.substring(0, trimmed.length() - 1);
                }
                if (row == 0) {
                    // In these two mode and stage cases row 0 is disabled, and a cursor resting on
                    // it moves to row 1.
                    if (GameMain.gameState == 39 && stageIndex + 1 == worldStageCounts[worldIndex] && worldIndex + 1 == 3) {
                        listItems[0] |= listItemDisabledBit;
                        if (listCursor == 0) {
                            listCursor++;
                        }
                    } else if (GameMain.gameState == 48 && stageIndex + 1 == 8) {
                        listItems[0] |= listItemDisabledBit;
                        if (listCursor == 0) {
                            listCursor++;
                        }
                    } else {
                        listItems[0] &= ~listItemDisabledBit;
                    }
                }
                textRenderers[0].measure(trimmed);
                // Rows with listItemDisabledBit are skipped, but they still take up their 20-pixel slot.
                if ((listItems[row] & listItemDisabledBit) != listItemDisabledBit) {
                    if (row == listCursor) {
                        textRenderers[0].setPalette(textRenderers[0].highlightPalette());
                        textRenderers[0].drawString(canvas, trimmed, textLeft, textY, 3);
                    } else {
                        textRenderers[0].setPalette(0);
                        textRenderers[0].drawString(canvas, trimmed, textLeft, textY, 3);
                    }
                }
                textY += 20;
            }
            GameMain.graphics.setClip(0, 0, 240, 320);
            redrawFlags |= 2;
        }
    }

    private void drawProgress() {
        if (progressVisible) {
            GameMain.graphics.setClip(0, 0, 240, 320);
            if (progressClear) {
                GameMain.graphics.setColor(0);
                GameMain.graphics.fillRect(0, 0, 240, 320);
            }
            if (progressVisible) {
                int width;
                // transitionLength must be greater than 1. For example, frame 5 of 11 gives a width of
                // 120 * 5 / 10 = 60, and the result is capped at 120.
                if ((width = 120 * frame / (transitionLength - 1)) > 120) {
                    width = 120;
                }
                drawProgressBar(width, 120, false);
            }
        }
    }

    private void startLesson() {
        showLessonText = true;
        if (textRenderers[0] != null) {
            textRenderers[0].setStyle(7);
        }
        listCursor = 0;
        // The last entry is disabled when slot 0 holds 0. The other entries are disabled when
        // their flag reads 0, except entry 0, which is always enabled.
        for (int idx = 0; idx < worldMenuItems.length; idx++) {
            if (idx == worldMenuItems.length - 1) {
                if (readLastWorldUnlockFlag(0, 0) == 0) {
                    worldMenuItems[idx] |= listItemDisabledBit;
                } else {
                    worldMenuItems[idx] &= ~listItemDisabledBit;
                }
            } else if (readWorldUnlockFlag(idx, 0) == 0 && idx != 0) {
                worldMenuItems[idx] |= listItemDisabledBit;
            } else {
                worldMenuItems[idx] &= ~listItemDisabledBit;
            }
        }
        setListItems(1, worldMenuItems, 5, false);
        setSoftKeyLabels(4, -1);
        // Bit 0x2000 of flags skips the level load and banner on this entry. It is cleared below,
        // so the next entry runs them.
        if ((flags & 0x2000) == 0) {
            setSoftKeyLabels(-1, 2);
            if (lessonLoadPending) {
                flags = 0;
                currentPageIndex = 0;
                levelLoaded = true;
                GameMain.openPack("/3");
                byte[] data = GameMain.readEntry(levelIds[worldIndex]);
                GameMain.closePack();
                loadScripts(data);
                // The stored tile is looked up only when both indices fall inside levelTiles.
                if (levelTiles.length > worldIndex && levelTiles[worldIndex].length > stageIndex) {
                    short tileValue = levelTiles[worldIndex][stageIndex];
                    int scan = 0;
                    int foundIndex;
                    // Finds the position of the tile value in scriptIds. When the value is
                    // absent, -1 is passed to startScript.
                    while (true) {
                        if (scan >= scriptIds.length) {
                            foundIndex = -1;
                            break;
                        }
                        if (scriptIds[scan] == tileValue) {
                            foundIndex = scan;
                            break;
                        }
                        scan++;
                    }
                    startScript(foundIndex, true);
                }
                // Cleared after loading, so the pack is read only once until lessonLoadPending is set
                // again.
                lessonLoadPending = false;
            }
            bannerSub = GameMain.getText(516 + worldIndex);
            bannerSubAlt = GameMain.getText(530 + computeOffset(worldIndex, stageIndex));

            showBanner(bannerSub, textRenderers[3]);
            doubleSize = true;
            frameIntervalMs = 4000L;
            countdownMs = 4000L;
        }
        flags &= ~0x2000;
        // Net effect is to set 0x300 and clear 0x2000.
        redrawFlags = (redrawFlags = (redrawFlags = (redrawFlags |= 0x300) | 0x100) | 0x200) & ~0x2000;
        enterGameState(34);
        showStackAmounts = false;
    }

    private void drawResultScreen() {
        if (menuState == 0) {
            // Once all four values have reached their final state, the page is left as drawn and
            // nothing is redrawn.
            if (averageTimeShown && gradeShown && countShown && remarkShown) {
                return;
            }
            // The current target is saved only when it is not already backGraphics, so
            // savedGraphics never ends up holding backGraphics.
            if (GameMain.graphics != backGraphics) {
                savedGraphics = GameMain.graphics;
                GameMain.graphics = backGraphics;
            }
            GameMain.graphics.setClip(0, 0, 240, 320);
            GameMain.graphics.setColor(0);
            GameMain.fillRect(0, 0, 240, 320);
            hudSprites[7].setPalette(1);
            hudSprites[7].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(1);
            hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(0);
            textRenderers[0].setPalette(0);
            textRenderers[3].setPalette(3);
            String headline = GameMain.getText(280);
            textRenderers[3].drawString(GameMain.graphics, headline, 120, 17, 17);
            String subtitle = GameMain.getText(519 + computeOffset(worldIndex, stageIndex));
            textRenderers[0].drawString(GameMain.graphics, subtitle, 120, 55, 3);
            textRenderers[0].setPalette(0);
            textRenderers[0].drawString(GameMain.graphics, GameMain.getText(283), 30, 105, 20);
            textRenderers[0].setPalette(0);
            textRenderers[0].drawString(GameMain.graphics, GameMain.getText(282), 30, 80, 20);
            textRenderers[3].setPalette(3);
            textRenderers[3].drawString(GameMain.graphics, GameMain.getText(284), 30, 145, 20);
            hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 296, 0);
            resultRevealMs += GameMain.frameTime;
            textRenderers[0].setPalette(0);
            int countValue;
            // Each figure cycles until its own time mark (1000, 2000, 3000 and 4000 ms of
            // resultRevealMs), then shows its final value. The flag keeps it final on later frames.
            if (resultRevealMs <= 1000 && !countShown) {
                countValue = resultRevealMs % 10;
            } else {
                countValue = correctAnswerCount;
                countShown = true;
            }
            textRenderers[0].drawString(GameMain.graphics, new StringBuffer().append("").append(countValue).append("/").append(answeredCount).toString(), 210, 80, 24);
            // Average per level rounded half up to whole units, so answeredCount must be nonzero. For
            // example, 25500 over 3 gives 8500, which rounds to 9.
            int scoreValue = totalElapsed / answeredCount / 1000;
            if (totalElapsed / answeredCount % 1000 >= 500) {
                scoreValue++;
            }
            int timeValue;
            if (resultRevealMs <= 2000 && !averageTimeShown) {
                timeValue = resultRevealMs % 100;
            } else {
                timeValue = scoreValue;
                averageTimeShown = true;
            }
            textRenderers[0].setPalette(0);
            StringBuffer buffer = new StringBuffer().append("\n").append(timeValue).append(" ");
            textRenderers[0].drawString(GameMain.graphics, buffer.append(GameMain.getText(100)).toString(), 210, 105, 24);
            if (resultRevealMs <= 3000 && !gradeShown) {
                hudIcons[6].drawFrame(GameMain.graphics, resultRevealMs % 13, 180, 140, 24);
            } else {
                gradeShown = true;
                hudIcons[6].drawFrame(GameMain.graphics, resultGrade, 180, 140, 24);
            }
            if (resultRevealMs > 4000 || remarkShown) {
                remarkShown = true;
                // currentEntry + 1 is the divisor. For example, correctAnswerCount 3 with currentEntry 4
                // gives 60.
                String bonusText = chooseScoreText(100 * correctAnswerCount / (currentEntry + 1), correctAnswerCount, false);
                drawLabelEx(textRenderers[0], 0, bonusText, 105, 210, 110, 150, 0, 20);
            }
            if (averageTimeShown && gradeShown && countShown && remarkShown) {
                drawSoftKeyLabelsSafe();
            }
            if (GameMain.graphics == backGraphics) {
                GameMain.graphics = savedGraphics;
            }
            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
            return;
        }
        if (menuState == 1) {
            // The static page is rebuilt only when bits 0x300 are set, and those bits are cleared
            // afterwards.
            if ((redrawFlags & 0x300) != 0) {
                if (GameMain.graphics != backGraphics) {
                    savedGraphics = GameMain.graphics;
                    GameMain.graphics = backGraphics;
                }
                GameMain.graphics.setClip(0, 0, 240, 320);
                GameMain.graphics.setColor(0);
                GameMain.graphics.fillRect(0, 0, 240, 320);
                hudSprites[7].setPalette(1);
                hudSprites[7].drawFrame(GameMain.graphics, 0, 120, 128, 0);
                hudSprites[5].setPalette(1);
                hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
                hudSprites[5].setPalette(0);
                hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 296, 0);
                textRenderers[0].setPalette(0);
                String headline = GameMain.getText(285);
                textRenderers[3].setPalette(3);
                textRenderers[3].drawString(GameMain.graphics, headline, 120, 17, 17);
                String subtitle = GameMain.getText(519 + computeOffset(worldIndex, stageIndex));
                textRenderers[0].drawString(GameMain.graphics, subtitle, 120, 55, 3);
                textRenderers[0].setPalette(0);
                textRenderers[0].drawString(GameMain.graphics, wrappedText, 120, 97, 3);
                // The next-stage preview is shown only while the stage offset + 1 is below 8.
                if (computeOffset(worldIndex, stageIndex) + 1 < 8) {
                    String hint = GameMain.getText(287);
                    textRenderers[0].drawString(GameMain.graphics, hint, 30, 140, 20);
                    textRenderers[0].setPalette(5);
                    String label = GameMain.getText(286);
                    String labelLine = new StringBuffer().append(label).append(": ").toString();
                    textRenderers[0].drawString(GameMain.graphics, labelLine, 30, 155, 20);
                    textRenderers[0].measure(labelLine);
                    String nextText = GameMain.getText(519 + computeOffset(worldIndex, stageIndex + 1));
                    drawLabelEx(textRenderers[0], 5, nextText, 30, 165, GameMain.screenWidth() - 33, GameMain.screenHeight(), 0, 20);
                }
                if (GameMain.graphics == backGraphics) {
                    GameMain.graphics = savedGraphics;
                }
                redrawFlags &= ~0x300;
            }
            // Copies the page to the screen when bit 0x01 or 0x10 is set, then clears 0x10 and
            // sets 2.
            if ((redrawFlags & 0x11) != 0) {
                GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);
                redrawFlags = (redrawFlags &= ~0x10) | 2;
            }
            // The mask removes the top byte, so drawColor becomes 0.
            drawColor = 0x5a000000 & 0xffffff;
            drawListItems(180, 80, 140, 76);
            drawSoftKeyLabelsSafe();
        }
    }

    private void initLevel() {
        answerShown = false;
        textRenderers[0].setStyle(5);

        for (int i1 = 0; i1 < worldMenuItems.length; ++i1) {
            boolean needsUpdate = false;

            if (i1 == worldMenuItems.length - 1) {
                needsUpdate = (this.readLastWorldUnlockFlag(0, 0) == 0);
            } else {
                // Entry 0 always has the mask bit cleared; any other entry except the last gets it
                // only when its status is 0.
                needsUpdate = !((this.readWorldUnlockFlag(i1, 0) != 0) || (i1 == 0));
            }

            if (needsUpdate) {
                // Set the mask bit on this entry
                worldMenuItems[i1] |= listItemDisabledBit;
            } else {
                // Clear the mask bit on this entry
                worldMenuItems[i1] &= ~listItemDisabledBit;
            }

        }

        setListItems(1, worldMenuItems, 5, false);

        setSoftKeyLabels(4, -1);
        this.enterGameState(44);

        // Bit 0x2000 means the level is already loaded and only the screen is rebuilt
        if ((flags & 0x2000) == 0) {
            setSoftKeyLabels(-1, 2);
            this.enterGameState(43);

            flags = 0;
            currentPageIndex = 0;
            classroomPhase = 0;
            levelLoaded = true;

            votePointsScored = 0;
            votePointsPossible = 0;

            for (int i1 = 0; i1 < choiceSlots.length; ++i1) {
                choiceSlots[i1] = -1;
            }

            GameMain.openPack("/5");

            // stageIndex must be a valid index into sizeTable. The pack is closed before the bytes
            // are parsed.
            byte[] levelBytes = GameMain.readEntry(sizeTable[stageIndex]);
            GameMain.closePack();
            // Old level arrays are dropped before freeMemory so they can be reclaimed before
            // loadLevelData allocates the new ones.
            GameEngine.scriptBlocks = null;
            GameEngine.scriptIds = null;
            GameEngine.scriptCursors = null;
            GameEngine.scriptTimers = null;
            GameEngine.scriptOffsets = null;
            GameEngine.blockValues = null;

            GameMain.freeMemory();
            loadScripts(levelBytes);
            this.startScript(0, true);
            // This is a 2-second delay in milliseconds.
            countdownMs = 2 * 1000;
        }

        // Bit 0x2000 is cleared on both paths, so the next call reloads the level unless the bit
        // is set again.
        flags &= ~0x2000;
        drawColor = 0x4458fefd;
        // Only the 24-bit RGB part is kept, giving 0x58FEFD.
        drawColor &= 0xffffff;
        redrawFlags |= 0x300;
        redrawFlags |= 0x100;
        redrawFlags |= 0x200;
        redrawFlags &= ~0x2000;
        showStackAmounts = false;
    }

    private void drawScoreScreen() {

        if ((redrawFlags & 0x300) != 0) {

            // Draw into the offscreen buffer
            if (GameMain.graphics != backGraphics) {
                savedGraphics = GameMain.graphics;
                GameMain.graphics = backGraphics;
            }

            GameMain.graphics.setClip(0, 0, 240, 320);

            GameMain.graphics.setColor(0);
            GameMain.graphics.fillRect(0, 0, 240, 320);
            hudSprites[7].setPalette(1);
            hudSprites[7].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(1);
            hudSprites[5].drawFrame(GameMain.graphics, 0, 120, 128, 0);
            hudSprites[5].setPalette(0);

            int i1;

            textRenderers[0].setPalette(0);
            textRenderers[3].setPalette(3);
            String s = GameMain.getText(288);
            textRenderers[3].drawString(GameMain.graphics, s, 120, 17, 17);

            // String ids for stage names start at 364, so stage 2 uses 366.
            int menuScoreId = 364 + stageIndex;
            s = GameMain.getText(menuScoreId);
            textRenderers[0].drawString(GameMain.graphics, s, 120, 55, 3);

            textRenderers[0].setPalette(0);
            s = GameMain.getText(289);
            textRenderers[0].drawString(GameMain.graphics, s, 30, 80, 20);

            textRenderers[0].setPalette(0);
            s = GameMain.getText(290);
            textRenderers[0].drawString(GameMain.graphics, s, 30, 105, 20);

            s = new StringBuffer().append("").append(votePointsPossible).toString();
            textRenderers[0].drawString(GameMain.graphics, s, 210, 105, 24);

            textRenderers[3].setPalette(3);

            s = GameMain.getText(284);
            textRenderers[3].drawString(GameMain.graphics, s, 30, 145, 20);

            // Trophy
            hudIcons[8].drawFrame(GameMain.graphics, 1, 30, 296, 0);

            if (!countShown) {
                // Roll the score for the first second, then show the final value
                if (resultRevealMs <= 1000 && !countShown) {
                    i1 = resultRevealMs % 10;
                    hudIcons[6].drawFrame(GameMain.graphics, resultRevealMs % 13, 180, 140, 24);
                } else {
                    i1 = votePointsScored;
                    countShown = true;
                    hudIcons[6].drawFrame(GameMain.graphics, resultGrade, 180, 140, 24);
                }

                s = new StringBuffer().append("").append(i1).toString();
                textRenderers[0].drawString(GameMain.graphics, s, 210, 80, 24);

                resultRevealMs += GameMain.frameTime;
            }

            // The real screen graphics must be restored before the copy below, or the buffer would
            // be drawn onto itself.
            if (GameMain.graphics == backGraphics) {
                GameMain.graphics = savedGraphics;
            }

            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);

            if (countShown) {
                // The 0x300 bits stay set through the whole count-up, so the panel is rebuilt
                // every frame until the final value has been drawn.
                redrawFlags &= ~0x300;
            }
        }

        // Only bit 0x10 is cleared here, so while bit 0x1 stays set the buffer is copied to the
        // screen on every call.
        if ((redrawFlags & 0x11) != 0) {
            GameMain.graphics.drawImage(backgroundImage, 0, 0, 0);

            redrawFlags &= ~0x10;
            redrawFlags |= 0x2;
        }

        // Once counting ends, blinkTicks rises each call and requests bit 0x4. When it would pass 6
        // it is held at 6 and currentPageIndex returns to 0.
        if (countShown) {
            if (++blinkTicks > 6) {
                blinkTicks = 6;
                currentPageIndex = 0;
            } else {
                redrawFlags |= 0x4;
            }
        }

        drawColor = 0x5a000000;
        // The masked value is 0, so the fade colour is black.
        drawColor &= 0xffffff;
        drawListItems(180, 80, 140, 76);
        drawSoftKeyLabelsSafe();

    }

    private static int computeOffset(int world, int stage) {
        int offset = stage;

        if (world != 3) {
            // The offset is stage plus the first world sizes. With sizes {2, 4} and world = 2,
            // stage = 10 gives 16. Index 3 uses a fixed 8 instead.
            for (int w = 0; w < world; ++w) {
                offset += GameEngine.worldStageCounts[w];
            }
        } else {
            offset += 8;
        }

        return offset;
    }

    private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
        try {
            if (GameEngine.lockIconImage == null) {
                GameEngine.lockIconImage = Image.createImage("/lock.png");
            }

            // Bits 1, 8, 2 and 32 are the MIDP HCENTER, RIGHT, VCENTER and BOTTOM anchors. They
            // are turned into a top-left position so the image can be drawn with anchor 0.
            if ((anchor & 1) != 0) {
                x -= GameEngine.lockIconImage.getWidth() >> 1;
            }
            if ((anchor & 8) != 0) {
                x -= GameEngine.lockIconImage.getWidth();
            }
            if ((anchor & 2) != 0) {
                y -= GameEngine.lockIconImage.getHeight() >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= GameEngine.lockIconImage.getHeight();
            }
            if (GameEngine.lockIconImage != null) {
                g.drawImage(GameEngine.lockIconImage, x, y, 0);
            }

        } catch (Exception ex) {
            // Fallback icon: white box with a red cross
            GameEngine.lockIconImage = Image.createImage(10, 10);
            // The placeholder is stored in lockIconImage, so it is drawn from the next call on but not
            // on the call that failed.
            final Graphics graphics2 = GameEngine.lockIconImage.getGraphics();

            graphics2.setColor(16777215);
            graphics2.fillRect(0, 0, 10, 10);

            graphics2.setColor(0);
            graphics2.drawRect(0, 0, 9, 9);

            graphics2.setColor(16711680);
            graphics2.drawLine(1, 1, 8, 8);
            graphics2.drawLine(8, 1, 1, 8);
        }
    }

    private boolean isPlayingState() {
        // Only modes 7, 8 and 9 count as playing, and never while the intro is running.
        return !autoSave && (this.state == 9 || this.state == 7 || this.state == 8);
    }

    private void resetGame(boolean resetTimer) {
        if (resetTimer) {
            timeLimitMs = 0L;
        } else {
            // Both flags are set before the message and pause, so the code they run sees the
            // interruption.
            this.dirty2 = true;
            this.needsRedraw2 = true;
            this.showMessage(GameMain.getText(155), false);
            this.pauseGame(true);
            GameMain.loadTextPack(dialogText, 2);
            storeProgress(2);
        }
    }

    private static byte readSaveByte(int idx) {
        try {

            RecordStore rs = RecordStore.openRecordStore("MHM2Demo.sav", true);

            if (rs.getNumRecords() > 0) {

                byte[] data = rs.getRecord(1);

                rs.closeRecordStore();
                // Returns byte 2 of record 1, which is the first record added. The result is 0
                // when the store is empty or any record-store call throws.
                return data[2];
            }
            rs.closeRecordStore();

        } catch (Exception e) {
        }

        return 0;
    }

    private static void incrementSaveByte(byte[] data, int idx) {
        if (idx == 2) {
            // Index 2 holds difficultyLevel + 1, so difficultyLevel 0 is saved as 1. Other indices
            // wrap from 127 to -128.
            data[idx] = (byte) (difficultyLevel + 1);
        } else {
            data[idx]++;
        }
    }

    private static void writeSaveRecord(int cur) {
        try {

            RecordStore rs = RecordStore.openRecordStore("MHM2Demo.sav", true);

            // The first save creates a 4-byte record; later saves rewrite record 1. Errors are
            // ignored.
            if (rs.getNumRecords() <= 0) {
                byte[] data = new byte[4];

                incrementSaveByte(data, 2);

                rs.addRecord(data, 0, data.length);
            } else {

                byte[] data = rs.getRecord(1);

                incrementSaveByte(data, 2);

                rs.setRecord(1, data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public final void openLink(String link) {
        try {
            ((MIDlet) GloftMHM2.instance).platformRequest(link);
        } catch (Exception ex) {
        }
    }

    public static String getButtonLabel(int id) {
        String str = null;

        // Any id other than -1000 or -1001 gives null.
        if (id == -1000) {
            str = adBanner.getString(5, difficultyLevel);
        } else if (id == -1001) {
            str = adBanner.getString(3, difficultyLevel);
        }

        return str;
    }

    private boolean isEndOfLevel() {
        // && binds tighter than ||. Either state 9 on screen 102, or state 16 on screen 103 after
        // an interruption.
        return (GameMain.gameState == 9 && currentMenuId == 102 || (GameMain.gameState == 16 && dirty2 && currentMenuId == 103));
    }

    private static void storeProgress(int state) {
        adBanner.openScreen(state, difficultyLevel);
    }

    private void handleKeys() {
        int key = 0;

        // The first pressed key in this order wins, and only one bit is sent to processKeys.
        if (GameMain.keyStates[5] < 0) {
            key = 4;
        } else if (GameMain.keyStates[18] < 0) {
            key = 1;
        } else if (GameMain.keyStates[19] < 0) {
            key = 2;
        } else if (GameMain.keyStates[1] < 0) {
            key = 8;
        } else if (GameMain.keyStates[2] < 0) {
            key = 16;
        }

        int action;

        if ((action = adBanner.handleInput(key)) != 1) {
            if (action == 3) {
                beginTurn();
            } else if (action == 5) {
                // nothing to do
            } else if (action == 4) {
                // Shutdown runs before release.
                super.cleanup();
                super.release();
            }
        } else {
            this.counters4[4] = 0;
            this.initSelection();
            this.counters4[0] = this.cursorIndex - 1;
            this.enterGameState(12);

            // This is 90 seconds in milliseconds.
            GameEngine.timeLimitMs = 1 * 90 * 1000;

        }
    }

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
          this.holeCardsLifted = false;
          this.holeCardLift = 0;
          this.dirty = false;
          this.dirty2 = false;
          this.needsRedraw2 = true;
          confirmed = false;
          this.bettingClosed = false;
          this.fastForward = false;
          this.mode = 0;
          this.subState = -1;
          this.streetPauseMs = 2000;
          // handStatCounts[0] counts only entries from a different state. The menu selection below is
          // set only while that count is at most 1.
          if (this.state != newState) {
            this.handStatCounts[0]++;
          }

          this.frameDelay = 6;
          if (this.handStatCounts[0] <= 1) {
            this.setSoftKeyLabels(4, 11);
          }

          // resumeTableState starts at -1 and is only set by openPendingSidePanel. The retry count therefore
          // survives a return to state 1 after a saved interruption.
          if (resumeTableState < 0) {
            this.retryCount = 0;
          }
          this.state = newState;
          break;
        }
        case 2: {
          this.bettingClosed = false;
          this.fastForward = false;
          this.opponentActionDelay = 0;
          this.streetWithoutBetting = true;
          this.frameCount = 0;
          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 3: {
          this.boardRevealX = 0;
          this.finished = true;
          if (session.getPhase() == 3) {
             // Each of rounds 3 to 5 raises boardCardsShown to a floor (0, 3 or 4) and never lowers it.
             // Any other round resets it to 0.
             if (this.boardCardsShown < 0) {
                this.boardCardsShown = 0;
             }
          } else if (session.getPhase() == 4) {
             if (this.boardCardsShown < 3) {
                this.boardCardsShown = 3;
             }
          } else if (session.getPhase() == 5) {
             if (this.boardCardsShown < 4) {
                this.boardCardsShown = 4;
             }
          } else {
             this.boardCardsShown = 0;
          }

          this.clearFlag = false;
          if (session.getPhase() > 1) {
            autoSave = false;
          }

          this.frameCount = 0;
          this.needsRedraw2 = true;
          this.showStageBanner();
          if (session.getPhase() >= 3) {
            this.subState = -1;
            int color = 4;
            softKeyLeftLabel = 4;
          }
          this.state = newState;
          break;
        }
        case 4: {
          this.needsRedraw2 = true;
          if (session.getActiveCount() > 1 || actor.hasFolded()) {
            this.subState = 5;
            this.setSoftKeyLabels(4, 11);
          } else {
            this.subState = -1;
            int color = 4;
            softKeyLeftLabel = 4;
          }
          this.state = newState;
          break;
        }
        case 5: {
          if (session.getPhase() == 1) {
            if (session.getActiveCount() > 1 || actor.hasFolded()) {
               this.subState = 5;
               this.setSoftKeyLabels(4, 11);
            } else {
               this.subState = -1;
               int color = 4;
               softKeyLeftLabel = 4;
            }
          }

          autoSave = true;
          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 6: {
          this.frameCount = 0;
          this.finished = true;
          this.clearFlag = false;
          this.needsRedraw2 = true;
          if (session.getPhase() >= 3) {
             if (session.getActiveCount() > 1 || actor.hasFolded()) {
                this.subState = 5;
                this.setSoftKeyLabels(4, 11);
             } else {
                this.subState = -1;
                int color = 4;
                softKeyLeftLabel = 4;
             }
          }
          this.state = newState;
          break;
        }
        case 7: {
          if (session.getCurrentSeat().isOpponent()) {
            if (!this.fastForward) {
              this.animPhase = 0;
              this.finished = false;
              this.subState = 5;
              this.setSoftKeyLabels(4, 11);
            } else {
              this.finished = true;
            }

            this.lastChoice = GameMain.randomInt(0, 3);
            int chosen = this.lastChoice;
            this.opponentActionDelay = 0;
          } else {
            this.animPhase = 0;
            this.opponentActionDelay = 0;
            this.finished = false;
          }

          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 8: {
          this.frameCount = 0;
          if (session.getCurrentSeat().isOpponent()) {
            if (!this.fastForward) {
               this.subState = 5;
               this.setSoftKeyLabels(4, 11);
            }
          } else {
            autoSave = false;
            if (this.subState == 1) {
               this.setSoftKeyLabels(4, 5);
            } else {
               int color = 4;
               softKeyLeftLabel = 4;
            }
          }

          this.needsRedraw2 = true;
          this.state = newState;
          break;
        }
        case 9: {
          if (session.getCurrentSeat().isOpponent()) {
            if (!this.fastForward) {
              this.animPhase = 52;
              this.finished = false;
              this.subState = 5;
              this.setSoftKeyLabels(4, 11);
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
            softKeyLeftLabel = 4;
          }
          this.state = newState;
          break;
        }
        case 11: {
          this.clearFlag = false;
          this.needsRedraw2 = true;
          this.subState = -1;
          int color = 4;
          softKeyLeftLabel = 4;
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
               this.handStatCounts[8]++;
            }

            if (actor.hasWon()) {
               if (session.getPhase() == 6) {
                  this.handStatCounts[9]++;
               }

               SoundPlayer.enqueue(0, 20, 1, soundOptionOn ? 100 : 0, 0);
             } else {
               SoundPlayer.enqueue(0, 21, 1, soundOptionOn ? 100 : 0, 0);
             }
          }

           if (session.gameOver) {
              autoSave = true;
           }

           this.needsRedraw2 = true;
           this.subState = 5;
           this.setSoftKeyLabels(4, 11);
           this.state = newState;
           break;
        }
        case 13: case 14: {
          autoSave = false;
          GameEngine2.tipPending = false;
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
          this.setSoftKeyLabels(1, -1);
          confirmed = true;
          this.computeRates();
          break;
        }
        case 15: {
          this.needsRedraw2 = true;
          this.actionPending = true;
          messageOnScreen = false;
          this.setSoftKeyLabels(1, 6);
          this.state = newState;
          break;
        }
        case 16: {
          this.needsRedraw2 = true;
          autoSave = false;
          this.subState = -1;
          this.state = newState;
          this.setSoftKeyLabels(-1, -1);
          String text;
          if (session.getTableCount() > 1) {
            text = GameMain.getText(66);
          } else {
            text = GameMain.getText(65);
          }

          // When a message is already present, showMessage starts the new text on its own line.
          this.showMessage(text, false);
          break;
        }
        case 18: {
          dwellTicks = 0;
          this.setSoftKeyLabels(-1, -1);
          this.state = newState;
          this.needsRedraw2 = true;
          this.actionPending = true;
          break;
        }
        case 21: {
          dwellTicks = 0;
          this.setSoftKeyLabels(1, -1);
          this.state = newState;
          this.needsRedraw2 = true;
          this.actionPending = true;
          GameMain.clearKeys();
          break;
        }
        case 22: {
          dwellTicks = 0;
          this.setSoftKeyLabels(1, 5);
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
    * The debug argument only gates the state changes, sounds and session.endHand. Bets, counters
    * and bonus values are updated even when it is false.
    */
   private void resolveHandOutcome(boolean debug, boolean animPhase) {
      // The session receives true only when debug is false and animPhase is true.
      session.update(!debug && animPhase);
      // The && binds before the ||, so winTableCheat forces this branch on its own. It is cleared
      // below, so the forcing happens once.
      if (actor.getChips() > 0 && session.getPlayersLeft() < 2 || winTableCheat) {
         if (winTableCheat) {
            winTableCheat = false;
         }

         if (session.playMode == 0) {
            this.currentBet = 1;
            if (session.gameMode == 1) {
               int level = this.counters4[6];
               this.bonus = levelTable[level][7];
               this.prizeUnlockBits = levelTable[level][8];
               ++this.tournamentsWon;
            }

            if (session.gameMode == 2 && animPhase && session.seats[1].getChips() == 0) {
               this.bonus = 1;
            }
         } else if (session.gameMode == 1 && session.playMode == 1) {
            this.bonus = actor.getChips();
         }

         if (debug) {
            this.setState((byte)13);
            SoundPlayer.enqueue(0, 1, 1, soundOptionOn ? 100 : 0, 0);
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
                     this.prizeUnlockBits = levelTable[level][7 + (this.currentBet - 1 << 1) + 1];
                     success = true;
                  }

                  if (success) {
                     ++this.tournamentsWon;
                  } else {
                     ++this.tournamentsLost;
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
                  SoundPlayer.enqueue(0, 1, 1, soundOptionOn ? 100 : 0, 0);
               }
            } else if (debug) {
               this.setState((byte)14);
               SoundPlayer.enqueue(0, 2, 1, soundOptionOn ? 100 : 0, 0);
            }

            this.currentMode = 1;
            return;
         }

         // When the requirement is not met, this returns without setting currentMode, unlike the
         // other paths.
         if (this.counters4[4] == 1) {
            int required = difficultyTable[this.counters4[6]][4];
            if (this.profileRecords[this.currentProfile][1] < required) {
               if (debug) {
                  this.setState((byte)14);
                  SoundPlayer.enqueue(0, 2, 1, soundOptionOn ? 100 : 0, 0);
               }

               return;
            }
         }

         this.allowRetry = false;
         if (debug) {
            session.endHand();
            this.setState((byte)15);
         }
      } else {
         this.allowRetry = false;
         if (debug) {
            session.endHand();
            // A finished session goes to state 16 and skips the next-round handling below.
            if (session.pollTableChanged()) {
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
               this.enterGameState(12);
            }
         } else if (debug) {
            this.setState((byte)1);
         }
      }

   }

   /**
    * Acts only when a menu request or advisorOpen is pending and the state is 7, 8 or 9. It stores
    * that state in resumeTableState before switching away.
    */
   private void openPendingSidePanel() {
      if (!GameEngine2.tipPending && !advisorOpen) {
            return;
         } else if (state < 7 || state > 9) {
            return;
         }

       choice = 0;

       resumeTableState = state;

       // advisorOpen takes precedence over a menu request.
       if (advisorOpen) {
            setState((byte)22);
       } else if (GameEngine2.tipPending) {
            setState((byte)21);
            // For tipPanelKind 1, this returns before sidePanelIconX is set, so sidePanelIconX keeps its previous
            // value.
            if (tipPanelKind == 1) {
                sidePanelX = Layout.panelStartX;
                sidePanelSpeed = 32;
                return;
            }
       } else {
            return;
       }

       sidePanelX = Layout.panelStartX;
       sidePanelIconX = Layout.iconStartX;
       sidePanelSpeed = 32;
   }

   /**
    * Draws only while needsRedraw2 is set. tipPanelKind 1 shows a three-option list. Other kinds
    * show a header and body chosen by offeredTipId.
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

      if (tipPanelKind == 1) {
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
      // offeredTipId is offset by 11 to select the string from 361 onward.
      int textIndex = offeredTipId - 11;
      String[] args;
      (args = new String[1])[0] = GameMain.getText(textIndex + 361);
      String title = GameMain.getText(348);
      String template = GameMain.getText(376);
      String text = formatMessage(template, args);

      short[] lines = font.wrapText(text, wrapWidth);
      drawLabel(textRenderers[3], 4, title, 20, 65, 36);
      font.setPalette(1);

      font.drawWrappedText(throwaway, text, lines, sidePanelX, Layout.titleY - 35, 0, -1, 17);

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
            this.drawLockIcon(GameMain.graphics, 30, rowY, 4);
            this.drawLockIcon(GameMain.graphics, GameMain.screenWidth() - 30, rowY, 8);

         }
         font.drawString(throwaway, label, sidePanelX, rowY, 17);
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

         iconSprite.drawFrame(throwaway, 1, sidePanelIconX, 340, 0);

         String title = GameMain.getText(349);

         // Header and body strings are indexed directly by offeredTipId, from 350 and from 402.
         String header = GameMain.getText(350 + offeredTipId);

         String text = GameMain.getText(402 + offeredTipId);

         short[] lines = font.wrapText(text, wrapWidth);

         drawLabel(textRenderers[3], 4, title, 20, 65, 36);
           // Header text
         font.setPalette(1);
         font.drawString(throwaway, header, sidePanelX - 30, Layout.titleY - 20, 17);

         font.setPalette(0);
         font.drawWrappedText(throwaway, text, lines, sidePanelX - 30, Layout.bodyY + 25, 0, -1, 17);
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
        graphics.setClip(0, 50, GameMain.screenWidth(), 185);
        boardSprite.drawFrame(graphics, 0, 120, 50, 0, 0, 0);

        // Reset the clip to the whole screen
        graphics.setClip(0, 0, GameMain.screenWidth(), GameMain.screenHeight());

        panelSprite.setPalette(1);
        panelSprite.drawFrame(graphics, 4, 120, 128, 0, 0, 0);
        panelSprite.drawFrame(graphics, 5, 120, 128, 0, 0, 0);
        // Wrap width for the text
        int wrapWidth = GameMain.screenWidth() - 2;
        iconSprite.drawFrame(graphics, 1, sidePanelIconX, 334, 0);

        String title = GameMain.getText(380);
        drawLabel(textRenderers[3], 4, title, 5, 65, 36);

        // With no option chosen, the prompt and option list are shown. Otherwise the description
        // and value of the chosen option are shown.
        if (chosenOption == -1) {
        String prompt = GameMain.getText(381);

        short[] promptLines = font.wrapText(prompt, wrapWidth);
        font.setPalette(0);
        font.drawWrappedText(graphics, prompt, promptLines, sidePanelX - 30, Layout.titleY + 2 - 33, 0, -1, 17);

        int lineHeight = font.getFontHeight() + font.getLineSpacing();
        int totalHeight = 0;
        int gap = 0;

        for(int option = 0; option < optionCount; ++option) {
           // The first element of the wrap result is used as the row's line count.
           totalHeight += lineHeight * font.wrapText(GameMain.getText(advisorOptionTextIds[option]), wrapWidth)[0];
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

        String label = GameMain.getText(advisorOptionTextIds[option]);
        short[] labelLines = font.wrapText(label, 238);
        font.drawWrappedText(graphics, label, labelLines, 120, rowY + 35, 0, -1, 17);
        rowY += lineHeight * labelLines[0] + gap;
        }
        } else {
        panelSprite.drawFrame(graphics, 3, 120, 110, 0, 0, 0);
        String description = GameMain.getText(advisorDescriptionIds[chosenOption]);
        short[] descriptionLines = font.wrapText(description, wrapWidth);
        font.setPalette(0);
        font.drawWrappedText(graphics, description, descriptionLines, sidePanelX - 30, Layout.titleY, 0, -1, 3);
        font.setPalette(0);
        String valueText = GameMain.getText(advisorLeadTextIds[chosenOption]) + " " + advisorActionTexts[chosenOption];
        font.drawWrappedText(graphics, valueText, font.wrapText(valueText, wrapWidth), sidePanelX - 30, Layout.titleY + 80, 0, -1, 3);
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

    private static final int FLAG_LOOP_SCRIPTS = 2;
    private static final int REDRAW_PAGE_CHANGE = 4096;
    private static final int FLAG_SCROLL_UP_ARROW = 131072;
    private static final int FLAG_RELOAD_LINE = 512;
    private static final int FLAG_PAGE_TEXT_OFF = 1024;
    private static final int FLAG_HOLD_LINE = 16384;
    private static final int FLAG_KEEP_PAUSES = 256;
    private static final int FLAG_SCRIPT_FINISHED = 8;
    private static final int FLAG_CONTINUE_ARROW = 128;

    private static final int ACTION_NONE = 0;
    private static final int ACTION_MOVE_DEALER_BUTTON = 1;
    private static final int ACTION_DEAL_BOARD = 2;
    private static final int ACTION_BANNER = 5;
    private static final int ACTION_BETS_TO_POT = 6;
    private static final int ACTION_DEAL_FIRST_CARDS = 7;
    private static final int ACTION_DEAL_SECOND_CARDS = 8;
    private static final int ACTION_BANNER_THEN_SEAT_ACTION = 9;
    private static final int ACTION_EFFECT_INTRO = 10;
    private static final int ACTION_EFFECT_FLIGHT = 11;

    private static final int MODE_NORMAL = 0;
    private static final int MODE_WAIT_TICKS = 1;
    static final int MODE_WAIT_ACTION = 2;
    private static final int MODE_WAIT_COUNTER = 3;
    private static final int MODE_WAIT_LAST_PAGE = 4;
    private static final int MODE_WAIT_KEY = 5;
    private static final int MODE_WAIT_DIALOG = 6;
    private static final int MODE_WAIT_DEAL = 7;
    private static final int MODE_IDLE = 8;

    private static final int REDRAW_BOTTOM_PANEL = 512;

    private static final int EFFECT_ANIM_VISIBLE = 8;

    /**
     * direction 0 draws a page of bodyPageRuns with bodyLines. direction 1 draws a page of
     * linePageRuns with lineTexts and the typing state. A missing table or page draws nothing.
     */
    private static void drawPage(int page, boolean clearHighlight, int direction) {
        if ((bodyPageRuns == null && direction == 0)
            || (linePageRuns == null && direction == 1)) {
            return;
        }
        int pos = 0, textBottom = 0;
        short[] script;
        if ((script = direction == 0 ? bodyPageRuns[page] : linePageRuns[page]) == null) {
            return;
        }
        // A first short of 3 selects the list layout. It holds records of four shorts (type, x, y,
        // text index), and type 4 also draws frame 24 seven pixels left of the item.
        if (script[pos] == 3) {
            short[] entries = script;
            for (int n = pos; n < entries.length; ) {
                int marked = 0;
                if (entries[n] == 4) {
                    marked = 1;
                }
                n++;
                short x = entries[n++];
                short y = entries[n++];
                currentLine = direction == 0 ? bodyLines[entries[n]] : lineTexts[entries[n]];
                textRenderers[0].drawString(graphics, currentLine, x, y, 20);
                n++;
                if (marked != 0) {
                    sprites[0].drawFrame(graphics, 24, x - 7, y, 0);
                }
            }
            textRenderers[0].drawString(graphics, new StringBuffer().append(page + 1)
                .append("/").append(direction == 0 ? bodyPageCount : totalPages).toString(),
                           120,
                           319,
                           33);
        } else {
            // Only type-0 records are drawn as typed text. Any other record is skipped as four
            // shorts.
            for (int k = pos; k < script.length; ) {
                if (script[k] == 0) {
                    k++;
                    short x = script[k++];
                    short y = script[k++];

                    short[] temp = null;
                    String s;
                    if (direction == 0) {
                        s = bodyLines[script[k]];
                    } else {
                        if ((flags & FLAG_RELOAD_LINE) != 0
                            || currentLine == null) {
                            currentLine = lineTexts[script[k]];
                            currentLine = expandMarkers(currentLine);
                            flags &= ~FLAG_RELOAD_LINE;
                            lineLength = currentLine.length();
                            charPos = 0;
                            lineFinished = true;
                            hasChoices = false;
                            choiceCursor = 0;
                            // highlightLine is the furthest page whose text has been fully shown.
                            // A page at or before it is shown whole at once instead of being typed
                            // again.
                            if (highlightLine >= page) {
                                showNextArrow = true;
                            } else {
                                showNextArrow = false;
                            }
                            choiceCount = 0;
                            choiceShown = false;
                        }
                        // Flag 0x10 removes the first '#' so the next part of the line can be
                        // typed. Unless FLAG_KEEP_PAUSES is set, the shortened text is written back to
                        // lineTexts, so the pause is used up and a revisit will not stop there
                        // again.
                        if ((flags & 0x10) != 0) {
                            int j = currentLine.indexOf('#');
                            currentLine = j < 0
                                ? currentLine
                                : new StringBuffer()
                                .append(currentLine.substring(
                                    0, j))
                                .append(currentLine.substring(j + 1))
                                .toString();
                            lineLength = currentLine.length();
                            if ((flags & FLAG_KEEP_PAUSES) == 0) {
                                lineTexts[script[k]] = currentLine;
                            }
                            flags &= ~0x10;
                            lineFinished = true;
                        }
                        lineEnded = false;
                        // 35 is '#', a pause point: typing stops there and waits for a key. With
                        // no '#' left, the whole line is the target.
                        int end = currentLine.indexOf(35);
                        if (end == -1) {
                            end = currentLine.length();
                            // This runs only on the frame after typing reached the end
                            // (lineFinished was cleared then) with no pause left. The page then
                            // counts as read, and highlightLine only ever moves forward.
                            if (!showNextArrow && !lineFinished) {
                                showNextArrow = true;

                                if (page > highlightLine) {
                                    highlightLine = page;
                                }
                            }
                        }
                        // Text is revealed two characters per draw. A page already read jumps
                        // straight to the pause point or the line end.
                        if (showNextArrow) {
                            charPos = end;
                        } else {
                            charPos += 2;
                        }
                        if (charPos >= end) {
                            lineEnded = true;
                            charPos = end;
                            lineFinished = false;
                        }
                        s = currentLine;
                        if (charPos < lineLength) {
                            // 92 is a backslash. When the cut would land right after one, the
                            // reveal takes one more character, so an escape pair such as the \0 or
                            // \1 left by expandMarkers is never split across frames.
                            if (charCodeAt(s, charPos - 1) == 92) {
                                charPos++;
                            }
                            s = s.substring(0, charPos);
                        } else {
                            // The whole line is visible, so no pause arrow is needed. lineEnded
                            // stays true only while typing is stopped at a '#'.
                            lineEnded = false;
                        }
                        int wrapWidth = layoutWidth;
                        int boxHeight = (textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing())
                                 * 9;
                        temp = textRenderers[0].wrapText(s, wrapWidth);
                        textBottom = y
                             + temp[0] * (textRenderers[0].getFontHeight()
                                          + textRenderers[0].getLineSpacing());
                        // The box holds nine rows, and extra rows become scroll positions. 12
                        // wrapped rows give choiceCount 3, so choiceCursor runs 0 to 3.
                        // REDRAW_BOTTOM_PANEL is requested only the first time overflow is seen for this
                        // line.
                        if (temp[0] > 9) {
                            choiceCount = temp[0] - 9;
                            hasChoices = true;
                            if (!choiceShown) {
                                choiceShown = true;
                                redrawFlags |= REDRAW_BOTTOM_PANEL;
                            }
                        } else {
                            hasChoices = false;
                        }
                        textRenderers[0].measure(s);
                        // Arrow 2 either marks a pause beside the text, moved up one row pitch per
                        // scrolled row, or sits at the box bottom (y + boxHeight - 6) while more
                        // rows lie below and typing is done.
                        if (lineEnded) {
                            int arrowY = y
                                     + (Animation.lastHeight() + 2)
                                     - ((textRenderers[0].getFontHeight() + textRenderers[0].getLineSpacing()) *
                                        choiceCursor);
                            cursorMarkers[2].setOffset(textLeft
                                            + (layoutWidth >> 1), arrowY);
                            flags |= FLAG_CONTINUE_ARROW;
                        } else if (hasChoices && choiceCursor < choiceCount &&
                                   !lineFinished) {
                            cursorMarkers[2].setOffset(
                                textLeft
                                + (layoutWidth >> 1),
                                y + boxHeight + 4 - 10);
                            flags |= FLAG_CONTINUE_ARROW;
                        } else {
                            flags &= ~FLAG_CONTINUE_ARROW;
                        }
                        // Arrow 3 shows only while the text is scrolled down.
                        if (hasChoices && choiceCursor > 0) {
                            flags |= FLAG_SCROLL_UP_ARROW;
                        } else {
                            flags &= ~FLAG_SCROLL_UP_ARROW;
                        }

                    }

                    textRenderers[0].drawWrappedText(graphics, s, temp, x, y - 10
                                           , choiceCursor, 9, 20);
                    k++;
                } else {
                    k += 4;
                }
            }

            int pages = 0;
            if (direction != 0) {
                pages = totalPages;
            } else {
                pages = bodyPageCount;
            }
            textRenderers[0].drawString(graphics, new StringBuffer().append(page +
                1).append("/").append(pages).toString(),
                           120,
                           319,
                           33);
            // The closing prompt appears only in state 34, on the last page, once the line is
            // typed in full. It is drawn while continuePromptBlink is above 9, and redraw 0x41 is
            // requested when the timer is 0.
            if (GameMain.gameState == 34 && ((page + 1) == pages) && charPos == currentLine.length()) {
                if (continuePromptBlink > 9) {
                    int textId = 24;

                    String s1 = GameMain.getText(textId);
                    // This centres the prompt between the text and a 20 px margin above the bottom
                    // edge at 320. The subtraction binds before the shift, so textBottom 200 gives
                    // 200 + (100 >> 1) = 250.
                    int promptY = textBottom
                             + (320 - (textBottom + 20)
                                >> 1);
                    short promptLines[] = textRenderers[3].wrapText(s1,
                        GameMain.screenWidth() >> 1);
                    textRenderers[3].drawWrappedText(graphics, s1, promptLines, 160,
                               promptY, 0, -1, 2 | 1);
                } else if (continuePromptBlink == 0) {
                    redrawFlags |= 0x41;
                }
            }
        }
    }

    private static boolean drawArrows(int page, int direction, boolean hidePreviousArrow) {
        boolean drawn = false;
        if (cursorMarkers == null) {
            return drawn;
        }
        // Arrow animations freeze while busy or during a transition, so they resume from the same
        // frame.
        if (!isDialogOpen() && !transitioning) {
            cursorMarkers[0].advance(1);
            cursorMarkers[1].advance(1);
            cursorMarkers[2].advance(1);
            cursorMarkers[3].advance(1);
        }
        if (page > 0 && !hidePreviousArrow) {
            cursorMarkers[0].draw();
            drawn = true;
        }
        // Arrow 1 (next page) shows only when showNextArrow is set and the current list has a page
        // after this one. The current list is the menu for direction 1 and the body for direction 0.
        if (!(direction == 1 && page < totalPages - 1) &&
            (direction != 0 || page >= bodyPageCount - 1) || !showNextArrow) {
        } else {
            cursorMarkers[1].draw();
            drawn = true;
        }
        if ((flags & FLAG_CONTINUE_ARROW) != 0) {
            cursorMarkers[2].draw();
            drawn = true;
        }
        if ((flags & FLAG_SCROLL_UP_ARROW) != 0) {
            cursorMarkers[3].draw();
            drawn = true;
        }
        return drawn;
    }

    // Turns each \Gnn marker into \0 or \1 and records the referenced indices.
    private static String expandMarkers(String line) {
        String text = line;
        int index = 0;
        String digits = "";

        // linkedTermCount restarts at zero for every line.
        for (int number = linkedTermCount = 0;
             (index = text.indexOf("\\G")) != -1; ) {
            // Each marker needs exactly two decimal digits after \G, otherwise substring or
            // parseInt throws. \G03 becomes \1 and records 2, while \G00 becomes \0 and records
            // nothing. At most seven indices are kept, and numbers at or above glossaryTermIds.length
            // are replaced but not recorded. The loop ends because neither replacement contains
            // \G.
            digits = text.substring(index + 2, index + 4);
            number = Integer.parseInt(digits, 10);
            String prefix = text.substring(0, index);
            String suffix = text.substring(index + 4);
            if (number == 0) {
                text = new StringBuffer().append(prefix).append("\\0").
                       append(suffix).toString();
            } else {
                if (number < glossaryTermIds.length &&
                    linkedTermCount <
                    linkedTermIndices.length - 1) {
                    linkedTermIndices[linkedTermCount] = number - 1;
                    linkedTermCount++;
                }
                text = new StringBuffer().append(prefix).append("\\1").
                       append(suffix).toString();
            }
        }

        return text;
    }

    /**
     * classroomPhase 0 pages and scrolls text, unless FLAG_PAGE_TEXT_OFF is set. classroomPhase 1
     * picks an option once modeTimer is positive, and classroomPhase 2 leaves to state 47. Each action
     * accepts two key codes.
     */
    private void handleKey(int key) {
        int previousPage = currentPageIndex;
        if (classroomPhase == 0 && (flags & FLAG_PAGE_TEXT_OFF) == 0) {
            if (key == 10 || key == 3) {
                if (currentPageIndex > 0)
                    currentPageIndex--;
            } else if (key == 8 || key == 1) {
                if (hasChoices && choiceCursor > 0) {
                    redrawFlags |= REDRAW_BOTTOM_PANEL;
                    choiceCursor--;
                }
            } else if (key == 14 || key == 2) {
                if (hasChoices &&
                    choiceCursor < choiceCount) {
                    redrawFlags |= REDRAW_BOTTOM_PANEL;
                    choiceCursor++;
                }
            } else if (key == 12 || key == 4) {
                if (currentPageIndex < totalPages - 1) {
                    currentPageIndex++;
                }
            } else if (key == 5 || key == 11) {
                if (currentPageIndex < totalPages - 1) {
                    currentPageIndex++;
                } else if (scriptMode == MODE_WAIT_LAST_PAGE) {
                    flags &= ~(FLAG_SCROLL_UP_ARROW);
                    flags &= ~(FLAG_CONTINUE_ARROW);
                    clearLineCache(1);
                    modeTimer = 0;
                    currentPageIndex = 0;
                    redrawFlags |= 4096;
                }
            }
        } else if (classroomPhase == 1 && modeTimer > 0) {
            if (key == 2 || key == 14) {
                // voteOptionCount must be positive for the modulo, and the cursor wraps at both ends.
                quizCursor = (quizCursor + 1) % voteOptionCount;
                redrawFlags |= 16384;
            } else if (key == 1 || key == 8) {
                quizCursor = quizCursor == 0 ? voteOptionCount - 1
                                               : quizCursor - 1;
                redrawFlags |= 16384;
            } else if (key == 5 || key == 11) {
                // best starts at 0, so negative votes never count as best. votePointsScored collects
                // the chosen votes and votePointsPossible the best possible, so votePointsPossible
                // minus votePointsScored is the points missed. A top-voted pick plays sound 20 and
                // sets allRight. A zero-vote pick that is not the best plays 21, and any other pick
                // is silent. When all votes are zero, every pick counts as best.
                byte best = 0;
                for (int j = 0; j < voteOptionCount; j++) {
                    if (optionVotes[j] > best) {
                        best = optionVotes[j];
                    }
                }

                votePointsScored += optionVotes[quizCursor];
                votePointsPossible += best;
                if (optionVotes[quizCursor] == best) {
                    SoundPlayer.enqueue(0, 20, 1, soundOptionOn ? 100 : 0, 0);
                    allRight = true;
                } else if (optionVotes[quizCursor] == 0) {
                    SoundPlayer.enqueue(0, 21, 1, soundOptionOn ? 100 : 0, 0);
                }
                modeTimer = 0;
                classroomPhase = 0;
                currentPageIndex = 0;
                redrawFlags |= REDRAW_PAGE_CHANGE;
            }
        } else if (classroomPhase == 2) {
            enterGameState(47);
        }
        // showStackAmounts follows whether key 6 is held.
        if (GameMain.isKeyPressed(6)) {
            showStackAmounts = true;
        } else if (GameMain.isKeyReleased(6)) {
            showStackAmounts = false;
        }
        if (levelLoaded) {
            initLessonTable();
        }
        // A page change sets FLAG_RELOAD_LINE so drawPage reloads the line and restarts typing.
        if (currentPageIndex != previousPage) {
            flags |= FLAG_RELOAD_LINE;
            redrawFlags |= REDRAW_PAGE_CHANGE;
        }
    }

    // Parses the packed script table; each block keeps the offset of its line data in its last two bytes.
    private void loadScripts(byte[] data) {
        int i = 0;
        // Counts are read as signed bytes, so a count above 127 comes out negative. Script ids and
        // line counts are 16-bit values, low byte first.
        int scriptCount = data[i++];
        scriptBlocks = new byte[scriptCount][][];
        scriptIds = new short[scriptCount];
        scriptCursors = new short[scriptCount];
        scriptOffsets = new int[scriptCount][];
        blockValues = new int[scriptCount][];
        blockFlags = new int[scriptCount][];

        for (int script = 0; script < scriptCount; script++) {
            scriptIds[script] =
                (short) ((data[i++] & 255) + ((data[i++] & 255) << 8));
            scriptCursors[script] = 0;
            int blockCount = data[i++];
            // The two bytes after the block count are skipped unread.
            i += 2;
            scriptBlocks[script] = new byte[blockCount][];
            scriptOffsets[script] = new int[blockCount];
            blockValues[script] = new int[blockCount];
            blockFlags[script] = new int[blockCount];

            for (int block = 0; block < blockCount; block++) {
                int body = i;
                byte blockType = data[i++];
                blockFlags[script][block] = data[i++];
                // Types 2 and 3 carry two more bytes, which are read as a value only for type 3.
                // Other types carry none. So line data starts 6 bytes into a type 2 or 3 block and
                // 4 bytes into any other.
                switch (blockType) {
                case 2:
                    blockValues[script][block] = 0;
                    i += 2;
                    break;

                case 3:
                    blockValues[script][block] = GameMain.readShort(data, i);
                    i += 2;
                    break;
                }
                int lineCount = (short) ((data[i++] & 255) + ((data[i++] & 255) << 8));
                int dataStart = i;

                for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
                    i += 2;
                    int opCount = data[i++];

                    for (int op = 0; op < opCount; op++) {
                        byte code = data[i++];
                        // Opcodes from 70 up get their length from getCommandSize. Lower codes have
                        // fixed operand sizes, and unlisted ones have none.
                        if (code >= 70) {
                            i += getCommandSize(code);
                            continue;
                        }
                        switch (code) {
                        case 21:
                            i += 4;
                            break;

                        case 22:
                            i++;
                            break;

                        case 23:
                        case 24:
                            i++;
                            break;

                        case 13:
                            i += 4;
                            break;

                        case 11:
                        case 12:
                            i += 4;
                            break;
                        }
                    }
                }

                int blockSize = i - body;
                // The two extra bytes hold the line-data offset, low byte first. Playback bounds
                // use length - 2, so this trailer is never read as a line.
                scriptBlocks[script][block] = new byte[blockSize + 2];
                scriptOffsets[script][block] = dataStart - body;
                System.arraycopy(data, body, scriptBlocks[script][block], 0,
                                              blockSize);
                scriptBlocks[script][block][blockSize] =
                    (byte) scriptOffsets[script][block];
                scriptBlocks[script][block][blockSize + 1] =
                    (byte) (scriptOffsets[script][block] >> 8);
            }
        }

        scriptTimers = new short[scriptCount];
        scriptsPaused = false;

        // -1 marks a script that has not been started. startScript sets 0, and a finished,
        // unconfirmed script gets -2. updateScripts skips every negative timer.
        for (int script = 0; script < scriptTimers.length; script++) {
            scriptTimers[script] = -1;
        }

        for (int script = 0; script < scriptIds.length; script++) {
            byte[][] blocks = scriptBlocks[script];

            scriptCursors[script] = 0;

            for (int block = 0; block < blocks.length; block++) {
                byte bytes[] = blocks[block];
                scriptOffsets[script][block] = bytes[bytes.length - 2] & 255;
                scriptOffsets[script][block] +=
                    (bytes[bytes.length - 1] << 8) & 255;
            }
        }
    }

    /**
     * This rewinds every block of the script to its first line, using the offset kept in the block
     * trailer.
     */
    private static void refreshOffsets(int scriptIndex) {
        byte[][] blocks = scriptBlocks[scriptIndex];
        for (int n = 0; n < blocks.length; n++) {
            byte bytes[] = blocks[n];
            scriptOffsets[scriptIndex][n] = bytes[bytes.length - 2] & 255;
            scriptOffsets[scriptIndex][n] +=
                        (bytes[bytes.length - 1] << 8) & 255;
        }
    }

    private void startScript(int scriptIndex, boolean flag) {
        refreshOffsets(scriptIndex);
        scriptTimers[scriptIndex] = 0;
        waitCounter = 0;
        activeScript = scriptIndex;
        scriptCursors[activeScript] = 0;
        waitLimit = 0;
        scriptMode = MODE_IDLE;
        savedScriptOffset = -1;
    }

    /**
     * Only the block at the script's cursor runs. scriptMode is reset to idle first, so only an
     * opcode run in this call can stop the loop early, by setting MODE_WAIT_KEY, MODE_WAIT_COUNTER or
     * MODE_WAIT_DIALOG. The method returns false once the block's data runs out.
     */
    private boolean runScript() {
        scriptMode = MODE_IDLE;
        modeTimer = 0;

        int scriptIndex = activeScript;
        int cursor = scriptCursors[scriptIndex];
        byte[][] blocks = scriptBlocks[scriptIndex];
        byte[] bytes = blocks[cursor];
        int pos = scriptOffsets[scriptIndex][cursor];
        if (pos >= bytes.length - 2) {
            return false;
        }
        // Bit 64 is set only while lines run in this method.
        flags |= 64;
        // The action queued before this run is performed once here, then cleared.
        switch (nextAction) {
        case ACTION_MOVE_DEALER_BUTTON:
            finishButtonMove();
            break;
        case ACTION_DEAL_BOARD:
            if (boardCardsToDeal == 3) {
                dealFlopCards();
            } else if (boardCardsToDeal == 4) {
                dealTurnCard();
            } else {
                dealRiverCard();
            }
            break;
        case ACTION_BANNER:
            bannerActive = false;
            break;
        case ACTION_BETS_TO_POT:
            drawBetsToPot(graphics, 1, 1);
            break;
        case ACTION_DEAL_FIRST_CARDS:
        case ACTION_DEAL_SECOND_CARDS:
            startHoleCardDeal();
            break;
        case ACTION_BANNER_THEN_SEAT_ACTION:
            bannerActive = false;
            applySeatAction(pendingSeatActionSeat, pendingSeatAction, pendingSeatActionValue);
            break;
        case ACTION_EFFECT_INTRO:
        case ACTION_EFFECT_FLIGHT:
            effectMask &= ~EFFECT_ANIM_VISIBLE;
            break;
        }
        nextAction = ACTION_NONE;
        do {
            short stepTime = GameMain.readShort(bytes, pos);
            pos += 2;
            byte opCount = GameMain.readByte(bytes, pos);
            pos++;
            for (int l = 0; l < opCount; l++) {
                byte code = GameMain.readByte(bytes, pos);
                pos++;
                if (code >= 70) {
                    pos += executeCommand(code, bytes, pos, 0, 0);
                } else if (code == 22 || code == 23 || code == 24) {
                    pos++;
                } else if (code == 21 || code == 13 || code == 11 || code == 12) {
                    pos += 4;
                }
            }

            scriptOffsets[scriptIndex][cursor] = pos;
            scriptTimers[scriptIndex] = stepTime;
            if (scriptOffsets[scriptIndex][cursor] >= bytes.length - 2) {
                flags &= ~64;
                return false;
            }
        } while (scriptMode != MODE_WAIT_KEY &&
                 scriptMode != MODE_WAIT_COUNTER &&
                 scriptMode != MODE_WAIT_DIALOG);
        flags &= ~64;
        return true;
    }

    private void updateScripts() {
        // This first decides from the current wait mode whether the wait has ended, then steps
        // every running script by one tick.
        if (scriptMode == MODE_WAIT_TICKS) {
            modeTimer--;
            if (modeTimer <= 0) {
                endScriptWait();
            }
        } else if (scriptMode == MODE_NORMAL) {
            endScriptWait();
        } else if (scriptMode == MODE_WAIT_ACTION) {
            if (nextAction == ACTION_NONE) {
                endScriptWait();
            }
        } else if (scriptMode == MODE_WAIT_COUNTER) {
            if (waitCounter <= 0) {
                dealingCards = false;
                endScriptWait();
            }
        } else if (scriptMode == MODE_WAIT_LAST_PAGE) {
            if (modeTimer == 0) {
                endScriptWait();
            }
        } else if (scriptMode == MODE_WAIT_KEY) {
            if (modeTimer == 0) {
                endScriptWait();
            }
        } else if (scriptMode == MODE_WAIT_DIALOG) {
            if (!isDialogOpen()) {
                endScriptWait();
            }
        } else if (scriptMode == MODE_WAIT_DEAL && !dealingCards &&
                   nextAction == ACTION_NONE) {
            endScriptWait();
        }
        if (scriptsPaused) {
            return;
        }
        for (int script = 0; script < scriptIds.length; script++) {
            if (scriptTimers[script] < 0) {
                continue;
            }
            boolean blockFinished = true;
            byte[][] blocks = scriptBlocks[script];
            // The timer is read before it is incremented, so the first tick sees time 0.
            short time = scriptTimers[script]++;

            // Only the block at the script's cursor is stepped, and this loop runs once.
            for (int block = scriptCursors[script], lastBlock = scriptCursors[script] + 1;
                 block < lastBlock; block++) {
                byte bytes[] = blocks[block];
                if (scriptOffsets[script][block] <
                    bytes.length - 2) {
                    int pos = scriptOffsets[script][block];
                    short stepTime = GameMain.readShort(bytes, pos);
                    pos += 2;
                    byte opCount = GameMain.readByte(bytes, pos);
                    pos++;
                    for (int op = 0; op < opCount; op++) {
                        byte code = GameMain.readByte(bytes, pos);
                        pos++;
                        if (code >= 70) {
                            pos += executeCommand(code, bytes,
                                pos, time,
                                stepTime);
                            continue;
                        }
                        switch (code) {
                        case 21:
                            pos += 2;
                            pos += 2;
                            break;

                        case 22:
                            pos++;
                            break;

                        case 23:
                            int setBits = GameMain.readByte(bytes, pos) & 255;
                            pos++;
                            blockFlags[script][block] |= setBits;
                            break;

                        case 24:
                            int clearBits = GameMain.readByte(bytes, pos) & 255;
                            pos++;
                            blockFlags[script][block] &= ~clearBits;
                            break;

                        case 13:
                            pos += 2;
                            pos += 2;
                            break;

                        case 11:
                            pos += 2;
                            pos += 2;
                            break;

                        case 12:
                            pos += 2;
                            pos += 2;
                            break;
                        }
                    }

                    // An opcode that sets FLAG_HOLD_LINE holds the line on its current step and keeps
                    // the script alive. The flag is cleared again here.
                    if ((flags & FLAG_HOLD_LINE) != 0) {
                        blockFinished = false;
                        flags &= ~FLAG_HOLD_LINE;
                    } else {
                        // A line's operations run on every tick, but the offset moves past the
                        // line only once time reaches its stepTime.
                        if (stepTime == time) {
                            scriptOffsets[script][block] = pos;
                        } else if (stepTime < time) {
                            scriptOffsets[script][block] = pos;
                        }

                        if (scriptOffsets[script][block]
                            < bytes.length - 2) {
                            blockFinished = false;
                        }
                    }
                }
            }

            // When the block is done, FLAG_LOOP_SCRIPTS makes the script start over with timer 0, and
            // otherwise -2 stops it. Either way, FLAG_SCRIPT_FINISHED reports the finish.
            if (blockFinished && !scriptsPaused) {
                if ((flags &
                     FLAG_LOOP_SCRIPTS) == 0) {
                    scriptTimers[script] = -2;
                } else {
                    refreshOffsets(script);
                    scriptTimers[script] = 0;
                }

                flags |= FLAG_SCRIPT_FINISHED;
            }
        }
    }
    // The main save: saveBuffer, built by buildSaveData and writeSaveData, kept as record 1.
    private static final String SAVE_STORE = "MHM2Save";

    private void storeSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    void saveProgress(boolean full) {
        buildSaveData(full);
        storeSave();
    }

    void saveScores() {
        writeBestStageScores();
        storeSave();
    }

    void saveSession(boolean force) {
        writeSaveData(force);
        storeSave();
    }

    // Reads the main save into saveBuffer, or starts an empty one, and applies the header.
    void loadSettings() {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(SAVE_STORE, true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        if (data == null || data.length != Constants.SAVE_SIZE) {
            allocateSaveBuffer();
            return;
        }
        saveBuffer = data;
        ended = saveBuffer[1] != 0;
        vibrate = saveBuffer[2] != 0;
        // Stored inverted: 1 means sound is off.
        soundOn = saveBuffer[3] == 0;
        vibrationOptionOn = saveBuffer[4] != 0;
    }

    // The inverse of buildSaveData with force: unlock bits, name, profileRecords row and the slot bytes.
    void loadProgress() {
        stageUnlockBits = readInt(saveBuffer, 5);
        int len = 0;
        while (len < 8 && saveBuffer[9 + len] != 0) {
            len++;
        }
        if (len > 0 && profileNames != null) {
            profileNames[0] = new String(saveBuffer, 9, len);
            for (int k = 0; k < 28; ++k) {
                profileRecords[0][k] = readInt(saveBuffer, 17 + (k << 2));
            }
            tournamentsWon = saveBuffer[723];
            tournamentsLost = saveBuffer[724];
            totalWinnings = readInt(saveBuffer, 725);
        }
        readRandomSeeds();
    }

    void loadScores() {
        readBestStageScores();
    }

    void loadUnlocks() {
        readCompletedStages();
    }

    void loadOptions() {
        readAnsweredQuizFlags();
    }

    // The avatar (bytes 710-713); the resumable game is read by loadTableStep from saveBuffer.
    void loadStats() {
        restoreSelection();
    }

    // The store is closed by loadSettings.
    void finishLoading() {
    }

    void finishSoundPrompt() {
        soundOn = soundOptionOn;
    }

    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }

    // Confirmed Exit or Quit: save and end the application.
    void quitApplication() {
        release();
    }

    // Soft-key labels are redrawn once a frame has covered them.
    void endFrame() {
        if ((redrawFlags & 0x2) != 0) {
            redrawFlags &= ~0x2;
            drawSoftKeyLabelsSafe();
        }
    }

    void resetRound() {
        resetHistory();
        currentBet = 0;
    }

    // Reload after the in-game help: no tip screen.
    void clearLoadingTip() {
        loadingTipText = null;
        loadingTipTitle = null;
    }

    void returnToTable() {
        enterGameState(12);
    }

    void playJingle(boolean start) {
        SoundPlayer.enqueue(0, 1, 1, soundOptionOn ? 100 : 0, 0);
    }

    void drawLoadingAnimation() {
        Animation spinner = cursorSprites[4];
        if (spinner != null) {
            spinner.drawAnimationFrame(graphics, 0, animFrame, screenWidth() >> 1, 130, 0);
            animFrame++;
            if (animFrame >= spinner.getFrameCount(0))
                animFrame = 0;
        }
    }

    // Time is up in the demo: hold the table behind the in-game advert.
    void pauseGame(boolean hold) {
        SoundPlayer.stopAll();
        mOpenMenu(155);
    }

    // Profile erase.
    void clearStageUnlocks() {
        stageUnlockBits = 0;
    }

    void resetStats() {
        resetHistory();
    }

    void resetProgress() {
        completedStageBits = 0;
        for (int k = 0; k < bestStageScores.length; ++k) {
            bestStageScores[k] = 0;
        }
    }

    void resetAnsweredQuizFlags() {
        for (int k = 0; k < answered.length; ++k) {
            answered[k] = true;
        }
        dialogAnimDone = false;
    }

    void resetMap() {
        cursorIndex = 0;
    }

    // Fast-forward of the pending move (animateButtonMove) at the start of a script.
    void finishButtonMove() {
        effectPlayers[0].playSequence(0, -1);
        setDealerSeat(countSeated() > 2 ? smallBlindSeat : bigBlindSeat);
        buttonMovesLeft = 0;
        nextAction = 0;
    }

    // Lesson script op 78: the highlight and choice state starts anew.
    void resetChoices() {
        highlightedSeatMask = 0;
        quizCursor = 0;
    }

    // Op 108: the option list is complete and can be picked from.
    void closeChoices() {
        modeTimer = 1;
        redrawFlags |= 0x4000;
    }

    // Op 116: a seat puts a bet of the given amount in front of it.
    void placeSeatBet(int seat, int amount, boolean show) {
        applySeatAction(seat, 1, amount);
    }

    // Op 117: the bets go to the pot.
    void collectBetsToPot() {
        startBetsToPot();
    }

    // The lesson's help key is offered while the line names glossary terms.
    boolean hasHint() {
        return linkedTermCount > 0;
    }

    // The intro page is drawn by state 50 itself.
    void updateHelpIntro() {
    }

    // The practice stage is read again by initLevel.
    void markStageForReload(int stage, int unused1, int unused2) {
        flags &= ~0x2000;
    }

    void drawBox(int x, int y, int w, int h) {
        drawRect(x, y, w, h);
    }

    // The boot and menu loaders already hold what the title and menus need.
    void loadGameData() {
    }

    // The title art, while the menus have not dropped it.
    void drawMenuTitle() {
        if (hudSprites[0] != null)
            hudSprites[0].drawFrame(graphics, 0, screenWidth() >> 1, 0, 0);
    }

    // Tournament prize: applyChanges adds it to the bankroll; it is shown over the statistics page.
    void updateBonus() {
    }

    void drawBonus() {
        textRenderers[2].drawString(graphics, "+" + formatAmount(bonus), screenWidth() >> 1, 290, 17);
    }

    // First launch: the language is applied and saved before this.
    void enterMap() {
    }

    // The map screen opened this frame is drawn on the next one.
    void drawMapOverlay() {
        needsRedraw2 = true;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state below is static, so every GameEngine instance shares it, and values persist until
 * reassigned. Instance fields are the exception and start fresh with each object.
 */
public final class GameEngine extends GameMain {
    private static int tickCounter;
    private static int cheatDivisor;
    public static boolean soundEnabled;
    public static boolean fastMode;
    public static boolean cheatModeTwo;
    private static boolean cheatFlagTwo;
    public static boolean allInCheat;
    private static int drawColorHigh;
    private static int drawColorLow;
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
    static Animation[] iconSprites;
    static Animation[] iconSprites2;
    static Animation[] cursorSprites2;
    private AnimPlayer scoreboard;
    private String[] labels;
    public static boolean paused2;
    private static boolean firstFrame;
    private int levelIndex;
    public byte difficulty3;
    private int cursorIndex;
    private boolean confirmFlag;
    private int[] counters;
    private StringBuffer textBuffer;
    private byte inputMode;
    public int[] counters4;
    public int[] shuffleOrder;
    public int retryCount3;
    private int actionCounter;
    private boolean commandSet;
    public int cardCount;
    private int currentMode;
    private byte state;
    /**
     * A byte starting at -1, which no key array index can equal until a key is stored.
     */
    private byte lastKey = -1;
    private byte subState;
    private byte blockLength;
    private byte profileSlot;
    private byte failCount;
    private int savedC;
    private int coins;
    public static GameEngine2 session;
    private int baseValue;
    private int bonus;
    private int counterC;
    public int currentBet;
    public Actor actor;
    private Actor activeSeat;
    /**
     * Chip counts, seven denominations per row, with rows starting at multiples of 7. applyValue
     * keeps the counts it writes within 0..8.
     */
    private byte[] bitBuffer;
    private long startTime;
    private boolean cursorVisible;
    public boolean dirty;
    private int cursorPos;
    private byte mode;
    private boolean clearFlag;
    private String label;
    private boolean paused;
    private boolean ready;
    public boolean needsRedraw2;
    private boolean actionPending;
    private int cursorSpeed;
    private boolean animating;
    private boolean cardsDealt;
    private boolean hasScript;
    private boolean bonusActive;
    public boolean dirty2;
    private boolean allowRetry;
    private static int blinkTimer;
    private static boolean blinkOn;
    private static int counter = 0;
    private static int columnCount = 0;
    private static int frameCounter2 = 0;
    private static int blinkCounter = 0;
    private static int itemCount = 0;
    private static int offsetY = 0;
    private static int lineStart = 0;
    private static int fadeTimer;
    private static int tickB;
    private static int choiceIndex;
    private static int bonusCount;
    private boolean helpOpen;
    private boolean flagA;
    private boolean flagB;
    private byte frameDelay;
    private int frameCount;
    private int blinkTimer2;
    private int scrollOffset2;
    private int barState;
    private int animPhase;
    private int difficulty;
    private int bonusTimer;
    private boolean finished;
    private int[] counters2;
    private byte fadeState = 0;
    private byte cursorX = 0;
    private byte cursorY = 0;
    /**
     * anchorX, anchorY and anchorZ start at -1, outside any index range, until set.
     */
    public byte anchorX = -1;
    public byte anchorY = -1;
    /**
     * dragX and cursorDir also start at -1 rather than the byte default of 0.
     */
    private byte dragX = -1;
    private byte cursorDir = -1;
    public byte anchorZ = -1;
    private Animation backgroundSprite = null;
    private Animation[] labelTable;
    private AnimPlayer codeBuffer = null;
    private int codeOffset = 0;
    private int codeLength = 0;
    private int animTick;
    private int textX;
    private int lastChoice;
    private boolean haveSelection;
    private boolean reversing;
    private int frameAccum;
    private boolean hasItem;
    private AnimPlayer effectB;
    private int holdTimer;
    private int armorLevel;
    private int[] armorSlots;
    private int[] armorTypes;
    private int effectF;
    private int effectG;
    private int[] colX;
    private int[] colY;
    private int effectJ;
    private int bootsLevel;
    private int[] bonusA;
    private int[] bonusB;
    private int slotOneValue;
    private int defensePct;
    private int attackPct;
    private int magicPct;
    private int shareB;
    private int luckPct;
    private int sourceLine;
    private int rateD;
    /**
     * Public, static and never initialized here, so it stays null until some code assigns it.
     */
    public static int[] sharedValues;
    private int timeoutCounter;
    private int expectedAction;
    private int hintIndex;
    /**
     * A single static reference shared across the class; it holds whatever GameEngine was last
     * stored in it.
     */
    private static GameEngine instance;
    private byte[] saveBuffer;
    private int historyCount;
    private int[] historyBuffer;
    private boolean loadedFlag;
    private static String message;
    public static boolean debugMode;
    private static boolean savedCheatFlag;
    private static int messageTimer;
    private static int dialogType;
    private static int idleTicks;
    private static String dialogTitle;
    private static String dialogBody;
    private static boolean confirmed;
    private static boolean hasPendingMsg;
    private static String pendingMessage;
    private static int idleCounter;
    private static boolean blinkOn2;
    private static boolean menuReady;
    private static int consecutiveChecks;
    private boolean pendingSwap;
    private static boolean[] answered;
    private int[] menuHistory;
    private int[] actionQueue;
    private int stackTop;
    /**
     * Starts at -1 so it cannot be mistaken for a stored state index of 0.
     */
    private int savedState = -1;
    private int focusIndex;
    private int itemCount2;
    private int menuAnimStart;
    private static int lastRowY = 0;
    /**
     * Rows hold five or six leading values followed by a tail of varying length (none up to
     * eight). The row {0, -1, -1, 15, -2} has only five entries, so index 5 is not always present.
     * Any read past index 4 must check the row length. Column 1 mixes non-negative values with the
     * markers -1, -2 and -1001, so code must test those before using the value as an index. Every
     * value fits in a short.
     */
    private static short[][] spriteTable = {{0, -1, -1, 0, 1, -1, 152, 153, 146, 145, 147, 3, 5, 4, 6, 7},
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
    private static int boxLeft;
    private static int boxTop;
    private static int boxWidth;
    private static int boxHeight;
    private int pageX;
    private int pageY;
    private int pageWidth;
    private int visibleSlots;
    private int pageY2;
    private int rowHeight;
    private int scrollStep;
    private int scrollPos;
    private static int iconCount;
    private String[] labels2;
    int[][] grid;
    int gridSize;
    private static int mode2;
    private static int cursor;
    private static int savedX;
    private static int savedY;
    private static int savedZ;
    private static int phaseA;
    private static int phaseB;
    private static int phaseC;
    private static int selectorY;
    private int menuOriginX;
    private int menuOriginY;
    private int blinkTick2 = 0;
    private boolean cursorVisible2 = false;
    int phase;
    private int baseCounter;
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
    private short[] lineSpacing;
    private static String altText;
    private static String altLabel;
    private static String helpText;
    private static boolean soundReady = true;
    private static boolean introShown;
    private static byte animFrame = 0;
    private static long lastTimeMs = 0L;
    private static int difficultyLevel;
    /**
     * Always kept at difficultyLevel + 1.
     */
    static int stateCounter;
    private static boolean selectionLocked;
    private static String dialogText;
    private static String[] headingTexts;
    /**
     * Five suffixes, so a selecting index must stay in 0 to 4.
     * The order here sets the headingTexts pairs and the 5 entries of the language menu.
     */
    private String[] languageSuffixes = {"/EN", "/FR", "/DE", "/IT", "/ES"};
    private static int menuLineCount = 3;
    private int frameLimit = 120;
    private int retryCount;
    private int[] randomBits;
    private byte nextState;
    private static int idleTimer = 0;
    public static int bonusScore = 0;
    private static int blinkTick = 0;
    private static boolean autoSave = true;
    public static boolean gameOver = false;
    private static int dwellTicks;
    public static int buttonState;
    public static int heroLevel;
    public static int choice;
    /**
     * Static byte at -1, kept separately from the instance field lastKey.
     */
    private static byte lastKey2 = -1;
    private static boolean battleFlag = false;
    private static boolean resumeFlag = false;
    private static boolean blockCommands = false;
    private static int panelX2 = 0;
    private static int panelY2 = 0;
    private static int panelAlpha = 0;
    private static int optionCount = 0;
    /**
     * labelIds, labelIds2, labelTexts and labelValues are parallel arrays of five. optionCount
     * should stay within 0 to 5 when it bounds them.
     */
    private static int[] labelIds = new int[5];
    private static int[] labelIds2 = new int[5];
    private static String[] labelTexts = new String[5];
    private static int[] labelValues = new int[5];
    /**
     * -1 lies outside the five option slots, so it never matches a real choice.
     */
    private static int chosenOption = -1;
    private static boolean confirmed2 = false;
    private static boolean blinking = false;
    private static int phase3;
    private static int frame;
    private static int frameCount2;
    private static int loopCount;
    private static boolean waitingNext;
    private static boolean finished2;
    private static boolean progressVisible;
    private static boolean progressClear;
    private static int pageIndex;
    /**
     * Copy of the short at byte offset 783 of saveBuffer, one bit per completed stage.
     */
    private static short unlockMask;
    private static int blinkTimer3 = 0;
    /**
     * Bit 0x2000 is set when a state sends the player to the pause menu (phase 27). Phase 35 reads
     * it to restore the saved menu origin instead of opening a fresh quiz, then clears it.
     */
    private static int flags;
    /**
     * Best percent per stage index, stored as a byte, raised only when improved.
     */
    private static byte[] answerTable;
    private static int phase2;
    private static int nextAction;
    private static boolean levelLoaded;
    private static int savedParam1;
    private static int savedParam2;
    private static int savedParam3;
    private static boolean allRight = false;
    private static int flashCount;
    private static int usedSlotMask;
    private static int slotCount;
    private static int totalElapsed;
    private static int elapsedMs;
    private static int levelCount;
    private static int bestScore;
    private static int retryCount2;
    private static int correctScore;
    private static int worldIndex;
    private static int stageIndex;
    private static int currentEntry;
    private static int cursorPos2;
    private static int columnIndex;
    /**
     * choiceSlots and answerSlots both hold five entries, the same size as the label arrays above.
     */
    private static int[] choiceSlots = new int[5];
    private static boolean answerShown;
    private static boolean isCorrect;
    private static int focusIndex3;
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
    private static int highlightId;
    private static String titleText;
    private static boolean hasIcons;
    private static short[] cellWeights;
    private static short altIconIndex;
    private static short[] altIconIds;
    private static byte[] actionTargets;
    private static byte[] actionTargetSlots;
    private static int[] actionValues;
    private static byte movePos;
    private static byte[] moveCodesB;
    private static byte[] moveTypesB;
    private static int[] moveDelaysB;
    private static int scrollLimit;
    private static byte[] effectIds;
    private static int[] effectValues;
    private static byte[] extraEffectIds;
    private static int[] extraEffectValues;
    /**
     * These four per-frame tables each have nine slots, matching counters3, delayA, delayB,
     * cellCounts, cells, cellX and cellY. Loops over one set rely on the shared bound of 9. Each
     * slot stays null until an inner array is assigned.
     */
    private static byte[][] frameEffectIds = new byte[9][];
    private static int[][] frameEffectValues = new int[9][];
    private static byte[][] frameTimingIds = new byte[9][];
    private static int[][] frameTimingValues = new int[9][];
    private static int activeMask;
    private static int flagMaskA;
    private static int flagMaskB;
    private static int combinedFlags;
    private static int leftTopMask;
    private static int rightTopMask;
    private static int leftBottomMask;
    private static int maskD;
    private static int maskE;
    private static int loweredMask;
    private static int[] counters3 = new int[9];
    private static boolean isInverted;
    private static boolean flashingA;
    private static boolean flashingB;
    private static int[] delayA = new int[9];
    private static int[] delayB = new int[9];
    /**
     * Starts at -1 rather than 0, so a zero value can be told apart from an unset one.
     */
    private static int idleTimeout = -1;
    private static int waitTicks;
    private static int dataOffset;
    private static int drawColor;
    /**
     * Redraw request bits used by the states here. 0x1 forces a redraw for one frame only and is
     * cleared at the end of every frame. 0x40 asks for a blit of backgroundImage. 0x200 and 0x1000
     * ask for the stage to be redrawn. 0x2000 lets drawing go ahead during a transition. 0x4000
     * asks for the info panel in phase4 1.
     */
    private static int redrawFlags;
    private static Image backgroundImage;
    private static Graphics backGraphics;
    private static short[][] menuScripts;
    private static int totalPages;
    private static String[] lineTexts;
    private static String currentLine;
    private static byte[] lineFlags;
    private static short[][] bodyScripts;
    private static int bodyPageCount;
    private static String[] bodyLines;
    private static int textLeft;
    private static int originY;
    private static int charWidth;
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
    private static int optionCount2;
    private static int totalScoreA;
    private static int totalScoreB;
    private static byte[][][] scriptBlocks;
    private static short[] scriptIds;
    private static short[] scriptTimers;
    private static int[][] scriptOffsets;
    private static short[] scriptCursors;
    private static int activeScript;
    private static int[] blockFlags;
    private static boolean scriptsPaused;
    private static int[][] blockValues;
    private static int lastScript = 0;
    private static int savedLimit = 0;
    /**
     * 54 entries, each between 0 and 6, so an index into this array must stay below 54.
     */
    private static byte[] rankDelta = {0, 0, 3, 5, 1, 4, 1, 1, 0, 1, 2, 1, 1, 3, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 2, 2, 0, 1, 0,
            2, 2, 1, 3, 3, 2, 2, 4, 3, 0, 6, 5, 5, 4, 4, 0, 2, 3, 0, 1, 1, 0, 0, 0, 1};
    /**
     * 8 is the starting script mode, and any script restart sets it back to 8.
     */
    private static int scriptMode = 8;
    private static int modeTimer;
    private static int waitCounter;
    private static int waitLimit;
    private static ImageLayer[] effectPlayers;
    private static int pendingCount;
    private static boolean pendingFlag;
    private static int focusIndexA;
    private static int focusPos;
    private static int hintIndex2;
    private static int altSlotA;
    private static int altSlotB;
    private static int checksumValue;
    private static boolean hideHpText;
    private static boolean flashPhase;
    private static int heroX;
    private static int levelScoreA;
    private static int levelScoreB;
    private static Card[][] cellSprites;
    private static Card[] bannerSprites;
    private static int effectMask;
    private static int[] slotCounters;
    private static int[] slotLabelIds;
    private static int[] slotValues;
    private static String[] labels3;
    private static int activeChannelMask;
    private static int dirtyMask;
    private static int focusIndex4;
    private static int hintMask;
    private static int pendingX;
    private static int pendingY;
    private static int pendingZ;
    private static int itemCount3;
    private static int pageIndex2;
    private static int[] cellCounts = new int[9];
    private static boolean actionQueued = false;
    private static boolean altPage = false;
    private static int idleTicks2;
    private static int idleLimit;
    private static int timerBase;
    private static int scoreBase;
    private static int bonusCount3;
    private static int elapsedTicks;
    private static boolean scoreShown;
    private static boolean timeShown;
    private static boolean countShown;
    private static boolean bonusShown;
    /**
     * cells, cellX and cellY are parallel nine-slot arrays: index i in each describes the same
     * cell.
     */
    private static ImageLayer[] cells = new ImageLayer[9];
    private static int[] cellX = new int[9];
    private static int[] cellY = new int[9];
    private static Animation bannerFont = null;
    private static boolean effectActive = false;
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
    private static int[] keyRowOffsets = {0, 2, 3, 1, 0, 1, 0, 2, 3};
    /**
     * Nine entries with values 0 to 3, parallel to keyRowOffsets.
     */
    private static int[] colOffsets = {0, 0, 1, 0, 3, 2, 0, 2, 0};
    /**
     * Ten entries with values 0 to 2, the same count as keyLetters has rows.
     */
    private static int[] keyDirections = {0, 1, 0, 2, 1, 2, 1, 2, 2, 1};
    private static boolean musicOn = true;
    private static int dialogType2 = 3;
    private static String dialogText2;
    private static int dialogTicks;
    private static int dialogW;
    private static int dialogH;
    private static boolean needsRefresh = true;
    private static short[][] levelData;
    private static ImageLayer[] labels4;
    private static boolean movingUp;
    private static boolean showScrollbar;
    private static int[] captureSlots = new int[8];
    private static int captureCount = 0;
    private static int textX2;
    private static short[] rowIdsA = {188, 189, 190, 191, 192, 193, 195};
    /**
     * Nine ids stored as shorts. 195 also appears in rowIdsA.
     */
    private static short[] effectIds2 = {111, 112, 113, 114, 115, 195, 272, 273, 274};
    private static short[] shortTableB;
    private static short[] shortTableC;
    private static int[] intTableD;
    private static int[] intTableE;
    private static int[] cellSizes;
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
    private static String wrappedText;
    private static int bannerIndex;
    private static long countdownMs;
    private static long frameIntervalMs;
    private static int menuState;
    private static Graphics savedGraphics;
    private static int phase4;
    private static int layoutY;
    /**
     * The state to come back to after the pause menu or help: 33, 35 or 42, or -1 when cleared.
     */
    private static int dialogIndex;
    private int counter0;
    private static int loadFlags;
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

  static
  {
    int[] intTableG = {-25, -55, 12, -40, 24, -35, 24, 29, 12, 39, -12, 39, -24, 29, -24, -35, -12, -40};
    cellSizes = new int[] {0, 0, 0, 0, 9, 0, 18, 0, 27, 0, 27, 1, 18, 1, 9, 1, 0, 1};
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
}

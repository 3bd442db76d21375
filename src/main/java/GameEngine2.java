/*
 * Runs the poker table: it picks random AI bodies for the seats, shuffles and deals, runs the
 * betting rounds, splits the pots at showdown with side pots and odd chips, eliminates and places
 * players, merges players from simulated other tables, makes the AI decisions, ranks hands and
 * draws the table. A hand begins when openPhase is called in phase 0, which deals and posts
 * blinds; betting then moves through nextTurn and applyAction, nextStreet closes each street, and
 * finishRound pays out once per hand until resetRound or the next deal clears the results. Static
 * fields keep what must survive the table object: seat stacks for the save, the blind level, the
 * random state and the tip masks. Every chip move also calls GameEngine's chip-pile methods so the
 * piles on screen match the stacks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The poker table: no-limit Texas Hold'em for up to 9 seats, the human in seat 0. Phases: 0 no
 * hand, 1 deal, 2 pre-flop, 3 flop, 4 turn, 5 river, 6 showdown. Action codes: 0 bet, 1 raise,
 * 2 call, 3 check, 4 fold, 5 all-in, 6 none.
 */
final class GameEngine2 {
    static byte[] mapData;
    static byte[][] mapLayers;
    static int[] mapIndex;
    static byte[] mapWidths, mapHeights, mapTiles, mapAttributes, mapObjects, mapEvents;
    static Object sharedCache;
    static int blindLevel;
    /**
     * Copy of each seat's chips, refreshed in setup, finishRound, update and commit; finishLoad
     * writes it back into the actors.
     */
    static int[] seatStacks = new int[9];
    /**
     * randomState is the generator state used by rand; handSeed records it as each hand starts.
     */
    static int handSeed, randomState;
    /**
     * Seat numbers ordered by chips, smallest first, as sortRanks leaves them.
     */
    static int[] rankOrder = new int[9];
    static boolean tipPending, hintSuppressed, resetRequested, saveRequested, tipBlinkStopped;
    static int tipBlinkTicks = -1;
    /**
     * lockedMask and unlockedMask hold one bit per tip id; while tipRestHands is above 0 offerTip
     * opens nothing, and startHand counts it down.
     */
    static int lockedMask, unlockedMask, tipRestHands, allInCount;
    // Waypoints 0-8 seats, 9 entrance, 10-12 aisle (x, y), used when mapData gives none.
    private static final short[] WAYPOINTS = {120, 220, 56, 204, 22, 162, 33, 115, 86, 84, 154, 84, 207, 115, 218, 162,
            184, 204, 120, 300, 20, 250, 20, 150, 220, 250};
    /**
     * x, y pairs of the dealer button's spot for each seat.
     */
    static short[] buttonSpots = {120, 190, 81, 181, 61, 157, 68, 130, 99, 112, 141, 112, 172, 130, 179, 157, 159, 181};
    /**
     * Manhattan distance between two waypoints divided by 20: waypoint 0 at (120, 220) and
     * waypoint 9 at (120, 300) are 80 apart, giving 4.
     */
    static int[][] distanceTable = new int[13][13];
    /**
     * Indexed by blindLevel, which setBlinds caps at 11, so the last value repeats at higher
     * levels.
     */
    private static final int[] SMALL_BLINDS = {10, 15, 25, 50, 75, 100, 150, 200, 300, 400, 600, 1000};

    static {
        for (int i = 0; i < 13; i++)
            for (int k = 0; k < 13; k++)
                distanceTable[i][k] = (Math.abs(WAYPOINTS[i << 1] - WAYPOINTS[k << 1]) + Math.abs(WAYPOINTS[(i << 1) + 1] - WAYPOINTS[(k << 1) + 1])) / 20;
    }

    int[] counters4;
    /**
     * Card codes 0-51 as rank << 2 | suit, with deck[52] holding the index of the next card to
     * deal.
     */
    private int[] deck;
    Actor[] seats = new Actor[9];
    /**
     * -1 marks an empty seat; 9 is the human, 0-8 are AI bodies.
     */
    byte[] seatCharacter = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    byte[] seatColor = new byte[9], seatOutfit = new byte[9];
    byte phase, buttonSeat;
    int handsDealt, layout, buttonX, buttonY;
    boolean rabbitHunt, headsUp, locked = true, revealCards, gameOver, active;
    boolean raiseWarning, callWarning, altPrompt, actionConfirmed;
    int gameMode, playMode, status, smallBlind, bigBlind, humanPreflopChips, humanPreflopRaises;
    int handsAtLevel, lastPlace, tablesLeft, usedCount;
    int[] otherTablePlayers = new int[6], bonuses = new int[6];
    boolean[] usedFlags = new boolean[5];
    Object background;
    Card[] shown = new Card[5];
    private Card[] board = new Card[5], rabbitCards;
    /**
     * turn is the seat to act, highBet the highest bet this street, minRaise the smallest legal
     * raise, pot the chips already collected, tableSize one past the highest filled seat, dealTime
     * the ms since the deal, moveFrames and payTime the remaining frames and ms of the collect and
     * payout animations.
     */
    private int turn, highBet, minRaise, pot, tableSize, playersLeft, dealTime, moveFrames, payTime, resultIndex;
    /**
     * One int[23] per pot: winner mask, amount, hand level, pot index, five ranks, five suits,
     * then the share paid to each seat 0-8 at 14 + seat.
     */
    private int[][] results;
    private boolean tableChanged;

    GameEngine2(int[] counters4) {
        this.counters4 = counters4;
        gameMode = counters4[4];
        playMode = counters4[5];
        layout = gameMode == 2 ? 1 : 0;
    }

    // ---- room and helpers ----

    /** Packed location (x | y << 16) of waypoint w, from mapData when it holds 13 waypoints. */
    static int waypointAt(int w) {
        // Needs a count byte of 13 followed by 13 four-byte records, 53 bytes in all; otherwise
        // the built-in table is used.
        if (mapData != null && mapData.length >= 53 && mapData[0] == 13) {
            int o = 1 + (w << 2);
            // Each record holds x then y as little-endian 16-bit values; x is masked to the low
            // half and y shifted into the high half.
            return (mapData[o] & 255 | mapData[o + 1] << 8) & 0xFFFF | (mapData[o + 2] & 255 | mapData[o + 3] << 8) << 16;
        }
        return WAYPOINTS[w << 1] | WAYPOINTS[(w << 1) + 1] << 16;
    }

    static int lookCodeOf(byte color, byte outfit, byte character) {
        // Body in bits 8 and up, outfit and colour in 4 bits each.
        return character << 8 | (outfit & 15) << 4 | (color & 15);
    }

    static int rand(int n) {
        // A linear congruential step; int overflow wraps, and the unsigned shift drops the weakest
        // low bits and keeps the result non-negative, so rand returns 0 to n - 1 for positive n.
        randomState = randomState * 1103515245 + 12345;
        return (randomState >>> 8) % n;
    }

    private static GameEngine engine() {
        return GameEngine.getInstance();
    }

    void applyCounters(int[] counters) {
        deck = counters;
    }

    void assignSeats(byte seatCount) {
        GameEngine e = engine();
        seatCharacter[0] = 9;
        seatColor[0] = e.avatarColor;
        seatOutfit[0] = e.avatarOutfit;
        // The tour fills only seat 1, with the next opponent from the engine's order; other modes
        // fill seats 1 to seatCount - 1.
        if (gameMode == 2)
            seatCharacter[1] = (byte) e.shuffleOrder[e.tourOpponentIndex];
        else
            for (int s = 1; s < seatCount; s++)
                fill(s);
    }

    /** Gives seat s a random AI body that no other seat uses. */
    private void fill(int s) {
        byte c;
        boolean used;
        // Seat 0 holds 9, so at most eight of the bodies 0-8 are taken and the retry loop still
        // has a free one to find.
        do {
            c = (byte) rand(9);
            used = false;
            for (int i = 0; i < 9; i++)
                used |= seatCharacter[i] == c;
        } while (used);
        seatCharacter[s] = c;
        // Colour and outfit vary only for bodies 5-8; lower bodies get 0.
        seatColor[s] = (byte) (c >= 5 ? rand(5) : 0);
        seatOutfit[s] = (byte) (c >= 5 ? rand(6) : 0);
    }

    private Actor newActor(int s, int chips) {
        Actor a = new Actor(seatCharacter[s], this, s);
        // Colour -1 for bodies below 5 makes Actor.draw leave the palette unchanged.
        a.color = seatCharacter[s] >= 5 ? seatColor[s] : -1;
        a.outfit = seatOutfit[s];
        a.lookCode = lookCodeOf(seatColor[s], seatOutfit[s], seatCharacter[s]);
        a.chips = chips;
        // The seat number becomes the walk delay, staggering the avatars' entrance.
        a.delay = (byte) s;
        return seats[s] = a;
    }

    void setup(Actor human, int[] counters, int buyIn) {
        if (deck == null)
            deck = new int[53];
        setBlinds();
        for (int s = 1; s < 9; s++)
            if (seatCharacter[s] != -1) {
                // Stacks are 100 big blinds by default and 1500 in play mode 0; game mode 1 draws
                // a whole number of big blinds from the difficulty row's range, so with 1000 to
                // 2000 and a big blind of 100, rand(11) gives 1000, 1100 and so on up to 2000.
                int chips = 100 * bigBlind;
                if (playMode == 0)
                    chips = 1500;
                else if (gameMode == 1) {
                    int[] row = GameEngine.difficultyTable[counters4[6]];
                    chips = row[4] + rand((row[5] - row[4]) / bigBlind + 1) * bigBlind;
                }
                newActor(s, chips);
                tableSize = s + 1;
            }
        seats[0] = human;
        human.seat = 0;
        human.chips = playMode == 0 ? 1500 : buyIn > 0 ? buyIn : 100 * bigBlind;
        GameEngine e = engine();
        // Play mode 0 simulates counters4[8] tables, at least one; up to six others are tracked,
        // each starting as full as this one.
        int tables = playMode == 0 ? Math.max(1, counters4[8]) : 1;
        for (int t = 0; t < tables - 1 && t < 6; t++)
            otherTablePlayers[t] = tableSize;
        tablesLeft = tables;
        playersLeft = tableSize * tables;
        // The button starts at a random seat below tableSize; startHand moves it on if that seat
        // is not dealt in.
        buttonSeat = (byte) rand(tableSize);
        buttonX = buttonSpots[buttonSeat << 1];
        buttonY = buttonSpots[(buttonSeat << 1) + 1];
        status = 1;
        // The save stores seatStacks: a quit before the first hand ends must keep these stacks.
        for (int s = 0; s < 9; s++)
            seatStacks[s] = chipsOf(s);
        sortRanks();
        if (e != null) {
            human.color = e.avatarColor;
            human.outfit = e.avatarOutfit;
            e.resetHistory();
            e.setPlayerChipPile(human.chips);
        }
    }

    private void setBlinds() {
        smallBlind = playMode == 0 ? SMALL_BLINDS[Math.min(blindLevel, 11)] : counters4[9];
        // Play mode 0 takes the small blind from the level table and doubles it; other modes read
        // both blinds from the counters.
        bigBlind = playMode == 0 ? smallBlind << 1 : counters4[10];
    }

    byte[] getSeatCharacters() {
        return seatCharacter;
    }

    byte getStageId() {
        return (byte) counters4[2];
    }

    int getCurrentLevel() {
        // Game mode 1 reports counters4[6], the rest counters4[1], never above 4.
        return Math.min(4, counters4[4] == 1 ? counters4[6] : counters4[1]);
    }

    void finishLoad() {
        setBlinds();
        // Restores each existing seat's stack from the saved copy, so the seats must be built
        // before this runs.
        for (int s = 0; s < 9; s++)
            if (seats[s] != null)
                seats[s].chips = seatStacks[s];
        phase = 0;
        active = headsUp;
        playersLeft = countPlayers();
        sortRanks();
        GameEngine e = engine();
        e.setPlayerChipPile(seats[0].chips);
        if (headsUp)
            e.setOpponentChipPile(seats[1].chips);
    }

    /** Called when an actor has walked out: frees its seat. */
    void free(int s) {
        seats[s] = null;
        seatCharacter[s] = -1;
    }

    // ---- seats ----

    int getSeatCount() {
        return seats.length;
    }

    boolean isSeatTaken(int s) {
        return seats[s] != null;
    }

    Actor getSeat(int s) {
        return seats[s];
    }

    boolean isSeatActive(int s) {
        return seats[s] != null && seats[s].isActive();
    }

    void sortRanks() {
        for (int i = 0; i < 9; i++)
            rankOrder[i] = i;
        // Insertion sort by chips, ascending; empty seats count 0 and come first, and equal stacks
        // keep seat order.
        for (int i = 1; i < 9; i++)
            for (int k = i; k > 0 && chipsOf(rankOrder[k]) < chipsOf(rankOrder[k - 1]); k--) {
                int t = rankOrder[k];
                rankOrder[k] = rankOrder[k - 1];
                rankOrder[k - 1] = t;
            }
    }

    private int chipsOf(int s) {
        return seats[s] == null ? 0 : seats[s].chips;
    }

    void setActor(Actor a, int s) {
        seats[s] = a;
        a.seat = s;
    }

    void commit() {
        seatStacks[0] = seats[0].chips;
        engine().setPlayerChipPile(seats[0].chips);
    }

    /** Next taken seat after s, clockwise, that is dealt in (hand) or has chips and is not out. */
    private int nextSeat(int s, boolean hand) {
        // After nine steps without a match the loop is back at the starting seat, which is then
        // returned.
        for (int i = 0; i < 9; i++) {
            s = (s + 1) % 9;
            Actor a = seats[s];
            if (a != null && (hand ? a.inHand : a.chips > 0 && !a.out))
                return s;
        }
        return s;
    }

    // ---- hand flow ----

    byte getPhase() {
        return phase;
    }

    boolean openPhase() {
        if (phase == 0)
            startHand();
        else if (phase > 2 && phase < 6)
            for (int i = 0; i < phase; i++)
                shown[i] = board[i];
        else if (phase == 6)
            showBoard();
        updateRevealCards();
        return true;
    }

    private void startHand() {
        if (tipRestHands > 0)
            tipRestHands--;
        handsDealt++;
        handSeed = randomState;
        GameEngine e = engine();
        int n = 0;
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            if (a != null) {
                // Only seats with chips that are not out are dealt in; an all-in status from the
                // last hand returns to seated.
                a.inHand = a.chips > 0 && !a.out;
                a.folded = a.acted = false;
                a.bet = a.handBet = a.won = a.moving = a.wager = 0;
                if (a.inHand) {
                    if (a.status == 5)
                        a.status = 2;
                    a.actionCode = 6;
                    a.setPose(0);
                    n++;
                }
            }
        }
        if (seats[buttonSeat] == null || !seats[buttonSeat].inHand)
            buttonSeat = (byte) nextSeat(buttonSeat, true);
        for (int i = 0; i < 52; i++)
            deck[i] = i;
        // Fisher-Yates shuffle: each position from the top swaps with a random one at or below it.
        for (int i = 51; i > 0; i--) {
            int k = rand(i + 1), t = deck[i];
            deck[i] = deck[k];
            deck[k] = t;
        }
        deck[52] = 0;
        int s = buttonSeat;
        // order is the dealing position counted from the seat after the button; drawSeatCards uses
        // it to show cards 120 ms apart.
        for (int i = 0; i < n; i++) {
            s = nextSeat(s, true);
            seats[s].cards = new Card[2];
            seats[s].order = i;
        }
        for (int r = 0; r < 2; r++)
            for (int i = 0; i < n; i++) {
                s = nextSeat(s, true);
                seats[s].cards[r] = deal();
            }
        // All five board cards are drawn now; shown holds only those turned up, which openPhase
        // and showBoard copy in.
        for (int i = 0; i < 5; i++) {
            board[i] = deal();
            shown[i] = null;
        }
        rabbitCards = null;
        results = null;
        pot = humanPreflopChips = humanPreflopRaises = 0;
        // The human's actions stay locked for a hand they are not dealt into.
        locked = !seats[0].inHand;
        if (e != null)
            e.setPlayerChipPile(seats[0].chips);
        if (headsUp) {
            e.setOpponentChipPile(seats[1].chips);
            e.moveChipsToBetPile(0, 0);
            e.moveChipsToBetPile(14, 0);
        }
        // Heads-up the button posts the small blind, otherwise the next dealt seat does; the big
        // blind comes next and becomes turn, so nextTurn starts after it. A short stack posts only
        // what it has.
        int sb = n == 2 ? buttonSeat : nextSeat(buttonSeat, true);
        turn = nextSeat(sb, true);
        put(seats[sb], Math.min(smallBlind, seats[sb].chips));
        put(seats[turn], Math.min(bigBlind, seats[turn].chips));
        highBet = bigBlind;
        minRaise = bigBlind;
        phase = 1;
        dealTime = 0;
    }

    private Card deal() {
        // deck[52] walks through the shuffled codes; rank is code >> 2 and suit code & 3.
        int c = deck[deck[52]++];
        return new Card((byte) (c >> 2), (byte) (c & 3));
    }

    /** Moves x chips from a's stack to its bet, with the chip-pile callbacks. */
    private void put(Actor a, int x) {
        a.chips -= x;
        a.bet += x;
        a.handBet += x;
        // Status 5 marks an emptied stack as all-in.
        if (a.chips == 0)
            a.status = 5;
        GameEngine e = engine();
        if (e == null)
            return;
        if (a.seat == 0) {
            // Pile 0 is the human's bet pile, 14 the heads-up opponent's.
            e.moveChipsToBetPile(0, x);
            e.adjustPlayerChipPile(-x);
        } else if (headsUp && a.seat == 1) {
            e.moveChipsToBetPile(14, x);
            e.adjustOpponentChipPile(-x);
        }
    }

    void step(int ms) {
        dealTime += ms;
        // The deal lasts 240 ms per active player: 1440 ms with six.
        if (phase == 1 && dealTime >= 240 * getActiveCount())
            phase = 2;
    }

    void skipDeal() {
        if (phase == 1)
            phase = 2;
    }

    void tick(int ms) {
        payTime -= ms;
    }

    void advance() {
        moveFrames--;
    }

    boolean isAnimationDone() {
        return moveFrames <= 0 && payTime <= 0;
    }

    boolean isBusy() {
        return phase == 1 || !isAnimationDone();
    }

    private boolean canAct(Actor a) {
        return a != null && a.inHand && !a.folded && a.chips > 0;
    }

    private boolean needsToAct(Actor a) {
        // A seat with chips acts when it owes chips or has not acted since the last raise; once
        // fewer than two seats can act, only owing matters, so a lone caller facing all-in players
        // is not asked again.
        return canAct(a) && (a.bet < highBet || !a.acted) && (getRemaining() >= 2 || a.bet < highBet);
    }

    int getRemaining() {
        int n = 0;
        for (int s = 0; s < 9; s++)
            if (canAct(seats[s]))
                n++;
        return n;
    }

    void nextTurn() {
        actionConfirmed = false;
        int s = turn;
        for (int i = 0; i < 9; i++) {
            s = (s + 1) % 9;
            if (needsToAct(seats[s])) {
                turn = s;
                Actor a = seats[s];
                int owed = highBet - a.bet;
                // Slot 0 offers bet (nothing owed) or raise only when the stack covers more than
                // the call and another seat can still act; slot 1 is check or call, slot 2 fold.
                a.options[0] = (byte) (a.chips > owed && getRemaining() >= 2 ? (owed == 0 ? 0 : 1) : 6);
                a.options[1] = (byte) (owed == 0 ? 3 : 2);
                a.options[2] = 4;
                a.wager = 0;
                return;
            }
        }
        // Nobody needs to act: the next seat that can act gets turn with all options set to none.
        for (int i = 0; i < 9; i++) {
            s = (s + 1) % 9;
            if (canAct(seats[s])) {
                turn = s;
                Actor a = seats[s];
                a.options[0] = a.options[1] = a.options[2] = 6;
                a.wager = 0;
                return;
            }
        }
    }

    boolean hasPlayerToAct() {
        for (int s = 0; s < 9; s++)
            if (needsToAct(seats[s]))
                return true;
        return false;
    }

    boolean hasNext() {
        return getRemaining() >= 2;
    }

    Actor getCurrentSeat() {
        return seats[turn];
    }

    void applyAction() {
        Actor a = seats[turn];
        // AI seats choose here, just before their action is applied.
        if (a.isOpponent())
            decide(a);
        int owed = highBet - a.bet, x = 0;
        switch (a.actionCode) {
            case 4:
                a.folded = true;
                break;
            case 2:
                x = Math.min(owed, a.chips);
                break;
            case 0:
            case 1:
                // A bet or raise puts in at least the call plus minRaise, capped by the stack:
                // highBet 200, bet 0, minRaise 200 and wager 300 put in 400.
                x = Math.min(Math.max(a.wager, owed + minRaise), a.chips);
                break;
            case 5:
                x = a.chips;
                break;
        }
        a.acted = true;
        put(a, x);
        // Raising to 600 over 200 makes minRaise 400 and clears every other seat's acted flag,
        // reopening the action.
        if (a.bet > highBet) {
            minRaise = Math.max(minRaise, a.bet - highBet);
            highBet = a.bet;
            for (int s = 0; s < 9; s++)
                if (seats[s] != null && seats[s] != a)
                    seats[s].acted = false;
            if (a.seat == 0 && phase == 2)
                humanPreflopRaises++;
        }
        // Counts the human's pre-flop chips from actions here only; blinds go through startHand
        // and are not counted.
        if (a.seat == 0 && phase == 2)
            humanPreflopChips += x;
        updateRevealCards();
    }

    void collectBets() {
        GameEngine e = engine();
        int moved = 0;
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            if (a != null) {
                // moving keeps the collected bet for the slide toward the pot.
                a.moving = a.bet;
                moved += a.bet;
                pot += a.bet;
                a.bet = 0;
            }
        }
        // The 10-frame slide runs only at a full table.
        if (moved > 0 && !headsUp)
            moveFrames = 10;
        if (e != null) {
            e.moveChipsToBetPile(0, 0);
            e.moveChipsToBetPile(14, 0);
        }
    }

    void prepareRound() {
        for (int s = 0; s < 9; s++)
            if (seats[s] != null) {
                seats[s].bet = 0;
                seats[s].acted = false;
            }
        highBet = 0;
        minRaise = bigBlind;
        // Turn starts at the button so nextTurn gives the first action to the seat after it.
        turn = buttonSeat;
    }

    void nextStreet() {
        collectBets();
        prepareRound();
        phase++;
        updateRevealCards();
    }

    void showBoard() {
        for (int i = 0; i < 5; i++)
            shown[i] = board[i];
        updateRevealCards();
    }

    private void updateRevealCards() {
        // Hole cards are revealed by the cheat, or after the deal with at least two players in
        // when it is showdown or nobody has to act and at most one can still bet.
        revealCards = GameEngine.revealCardsCheat || phase > 1 && getActiveCount() >= 2 && (phase == 6 || !hasPlayerToAct() && getRemaining() <= 1);
    }

    int getActiveCount() {
        int n = 0;
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            // Between hands it counts stacks able to play; during a hand, players neither folded
            // nor out of it.
            if (a != null && (phase == 0 ? a.chips > 0 && !a.out : a.isActive()))
                n++;
        }
        return n;
    }

    boolean isHandOver() {
        return getRemaining() <= 1;
    }

    void setRabbitCards(int first, int count) {
        rabbitCards = new Card[5];
        // Copies board cards first to first + count - 1; the others stay null.
        for (int i = first; i < first + count; i++)
            rabbitCards[i] = board[i];
    }

    /** Showdown, pots and payouts; builds one result per pot. Runs once per hand. */
    void finishRound() {
        if (results != null)
            return;
        collectBets();
        moveFrames = 0;
        // An uncalled excess goes back to the seat that bet it.
        int top = -1, second = 0;
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            if (a == null || !a.inHand)
                continue;
            if (top < 0 || a.handBet > seats[top].handBet) {
                if (top >= 0)
                    second = Math.max(second, seats[top].handBet);
                top = s;
            } else
                second = Math.max(second, a.handBet);
        }
        int refund = seats[top].handBet - second;
        seats[top].handBet -= refund;
        seats[top].chips += refund;
        pot -= refund;
        // A showdown needs at least two players left; otherwise no hand is evaluated and levels in
        // the results are 0.
        boolean showdown = getActiveCount() > 1;
        for (int s = 0; s < 9; s++)
            if (isSeatActive(s) && showdown) {
                seats[s].updateHand();
            }
        int[][] list = new int[9][];
        int n = 0, prev = 0;
        // Side pots: each pass takes the smallest active total above prev as level and collects
        // from every dealt seat, folded ones too, the chips between prev and level, or all above
        // prev on the last level. Active 100 and 300 with a folded 200 give a 300 pot for both
        // active seats, then a 300 pot for the 300 seat alone.
        for (;;) {
            int level = Integer.MAX_VALUE;
            for (int s = 0; s < 9; s++)
                if (isSeatActive(s) && seats[s].handBet > prev)
                    level = Math.min(level, seats[s].handBet);
            if (level == Integer.MAX_VALUE)
                break;
            boolean last = true;
            for (int s = 0; s < 9; s++)
                if (isSeatActive(s) && seats[s].handBet > level)
                    last = false;
            int amount = 0, best = -1, mask = 0, nw = 0;
            for (int s = 0; s < 9; s++) {
                Actor a = seats[s];
                if (a == null || !a.inHand)
                    continue;
                amount += Math.min(a.handBet, last ? a.handBet : level) - Math.min(a.handBet, prev);
                if (a.isActive() && a.handBet >= level) {
                    // The first contender counts as best; a better hand clears the winners, an
                    // equal one joins them.
                    int c = best < 0 ? 1 : compare(a, seats[best]);
                    if (c > 0) {
                        best = s;
                        mask = 0;
                        nw = 0;
                    }
                    if (c >= 0) {
                        mask |= 1 << s;
                        nw++;
                    }
                }
            }
            int[] r = new int[23];
            r[0] = mask;
            r[1] = amount;
            r[2] = showdown ? seats[best].level : 0;
            r[3] = n;
            for (int i = 0; i < 5; i++) {
                r[4 + i] = showdown ? seats[best].ranks[i] : -1;
                r[9 + i] = showdown ? seats[best].suits[i] : -1;
            }
            // Equal shares; odd chips one at a time clockwise from the button.
            int s = buttonSeat, odd = amount % nw;
            for (int i = 0; i < 9; i++) {
                s = (s + 1) % 9;
                if ((mask >> s & 1) != 0)
                    r[14 + s] = amount / nw + (odd-- > 0 ? 1 : 0);
            }
            for (s = 0; s < 9; s++)
                if (r[14 + s] > 0) {
                    seats[s].chips += r[14 + s];
                    seats[s].won += r[14 + s];
                }
            list[n++] = r;
            prev = level;
        }
        pot = 0;
        results = new int[n][];
        System.arraycopy(list, 0, results, 0, n);
        resultIndex = 0;
        // The payout slide lasts 600 ms, none heads-up.
        payTime = headsUp ? 0 : 600;
        Actor h = seats[0];
        int alive = 0;
        for (int s = 0; s < 9; s++) {
            seatStacks[s] = chipsOf(s);
            if (chipsOf(s) > 0)
                alive++;
        }
        // The game ends when the human is broke or at most one stack remains across all tables.
        gameOver = h.chips == 0 || alive + playersAtOtherTables() <= 1;
        GameEngine e = engine();
        if (e != null && h.inHand) {
            // Net uses the hand total after the refund, so an uncalled excess does not count as a
            // loss.
            int net = h.won - h.handBet;
            boolean sd = showdown && !h.folded;
            if (sd)
                e.setBestRecord(h.level, h.ranks, h.suits);
            int lv = sd ? h.level : 0;
            int[] none = {-1, -1, -1, -1, -1};
            if (net > 0)
                e.setTopRecord(net, lv, sd ? h.ranks : none, sd ? h.suits : none);
            else if (net < 0)
                e.setLowRecord(net, lv, sd ? h.ranks : none, sd ? h.suits : none);
        }
        pay();
    }

    /** Chip-pile callbacks of the current result. */
    private void pay() {
        // Credits the human's share, and heads-up the opponent's, to the chip piles for the
        // current pot only; nextResult calls it for each following pot.
        int[] r = getResult() == null ? null : results[resultIndex];
        GameEngine e = engine();
        if (r == null || e == null)
            return;
        if (r[14] > 0)
            e.adjustPlayerChipPile(r[14]);
        if (headsUp && r[15] > 0)
            e.adjustOpponentChipPile(r[15]);
    }

    /** Compares the evaluated hands of two seats: >0 when a is better. */
    private static int compare(Actor a, Actor b) {
        int c = compareLevels(a.level, b.level);
        return c != 0 ? c : compareRanks(a.ranks, b.ranks, a.level);
    }

    Object getResult() {
        return results != null && resultIndex < results.length ? results[resultIndex] : null;
    }

    void nextResult() {
        resultIndex++;
        pay();
    }

    String getMessage() {
        int[] r = (int[]) getResult();
        if (r == null)
            return null;
        int nw = 0;
        for (int s = 0; s < 9; s++)
            nw += r[0] >> s & 1;
        // Message 45 for a side pot, 44 for a split, 43 for a win without showdown, 42 for a
        // single winner at showdown.
        return engine().formatMessage(r[3] > 0 ? 45 : nw > 1 ? 44 : r[2] == 0 ? 43 : 42);
    }

    private Actor winner() {
        int[] r = (int[]) getResult();
        for (int s = 0; r != null && s < 9; s++)
            if ((r[0] >> s & 1) != 0)
                return seats[s];
        return null;
    }

    int getRole() {
        Actor w = winner();
        // Role 1 only for a female winner; no winner gives 0.
        return w == null || w.isMale() ? 0 : 1;
    }

    String getWinnerNames() {
        int[] r = (int[]) getResult();
        String p = "";
        for (int s = 0; r != null && s < 9; s++)
            if ((r[0] >> s & 1) != 0)
                p = p.length() == 0 ? seats[s].getName() : p + ", " + seats[s].getName();
        return p;
    }

    String getHandName() {
        int[] r = (int[]) getResult();
        // Text ids count down from 198 by hand level.
        return r == null || r[2] == 0 ? "" : GameMain.getText(198 - r[2]);
    }

    String getSidePotLabel() {
        int[] r = (int[]) getResult();
        return r == null || r[3] == 0 ? "" : GameMain.getText(46);
    }

    int getAmount() {
        int[] r = (int[]) getResult();
        return r == null ? getPotTotal() : r[1];
    }

    void resetRound() {
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            if (a != null) {
                a.inHand = a.folded = a.acted = false;
                a.bet = a.moving = a.wager = 0;
                a.cards = null;
            }
        }
        for (int i = 0; i < 5; i++)
            shown[i] = board[i] = null;
        rabbitCards = null;
        pot = 0;
        phase = 0;
        locked = true;
        revealCards = false;
        tipPending = hintSuppressed = false;
    }

    void update(boolean preliminary) {
        for (int s = 0; s < 9; s++)
            seatStacks[s] = chipsOf(s);
        // The tour (game mode 2) settles its heads-up game at the first call already: the engine
        // gives the tour win (bonus = 1) only there. Elsewhere only the second call eliminates, so
        // a career win (tournamentsWon) is counted once.
        if (preliminary && gameMode != 2)
            return;
        int r = countPlayers();
        GameEngine e = engine();
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            if (a == null || a.out || a.chips > 0)
                continue;
            // Each seat newly broke gets the count of players still in, minus one for every other
            // newly broke seat that put in less: with 5 in and busts of 300 and 500, they take
            // places 5 and 4; equal totals share a place.
            a.place = r;
            for (int k = 0; k < 9; k++) {
                Actor b = seats[k];
                if (b != null && !b.out && b.chips == 0 && b.handBet < a.handBet)
                    a.place--;
            }
        }
        for (int s = 0; s < 9; s++) {
            Actor a = seats[s];
            if (a == null || a.out || a.chips > 0)
                continue;
            a.out = true;
            place(a.place);
            // Opponents walk out with status 3, and Actor.walk frees the seat on leaving; the
            // human's place goes to the engine in play mode 0.
            if (a.isOpponent())
                a.setState((byte) 3);
            else if (playMode == 0 && e != null)
                e.currentBet = a.place;
        }
        r = countPlayers();
        // Each other table loses a player with a 1 in 12 chance per call, each taking the next
        // lower place.
        for (int t = 0; t < 6; t++)
            if (otherTablePlayers[t] > 0 && rand(12) == 0) {
                otherTablePlayers[t]--;
                place(r--);
            }
        playersLeft = countPlayers();
        if (e != null && !preliminary)
            e.pushHistory(seats[0].chips);
        // Status 0 ends the table once fewer than two players remain, or the human is out in play
        // mode 0.
        if (playersLeft < 2 || seats[0].out && playMode == 0)
            status = 0;
        sortRanks();
    }

    private void place(int p) {
        lastPlace = p;
        // Records the first time each of places 1-5 is reached.
        if (p >= 1 && p <= 5 && !usedFlags[p - 1]) {
            usedFlags[p - 1] = true;
            usedCount++;
        }
    }

    /** Players not eliminated, those of the other tables included. */
    private int countPlayers() {
        int n = playersAtOtherTables();
        for (int s = 0; s < 9; s++)
            if (seats[s] != null && !seats[s].out)
                n++;
        return n;
    }

    private int playersAtOtherTables() {
        int n = 0;
        for (int t = 0; t < 6; t++)
            n += otherTablePlayers[t];
        return n;
    }

    int getPlayersLeft() {
        return playersLeft;
    }

    void endHand() {
        // In play mode 0 the blinds rise after 5 hands at a level when counters4[3] is 1,
        // otherwise after 10.
        if (playMode == 0 && ++handsAtLevel >= (counters4[3] == 1 ? 5 : 10)) {
            handsAtLevel = 0;
            blindLevel++;
        }
        setBlinds();
        buttonSeat = (byte) nextSeat(buttonSeat, false);
        int seated = 0, left = playersAtOtherTables();
        for (int s = 0; s < 9; s++)
            if (seats[s] != null && !seats[s].out)
                seated++;
        // When other tables remain and everyone would fit here, or this table is at most half
        // full, each empty or out seat below tableSize takes a newcomer with 1500 chips from the
        // fullest other table, walking in to its seat.
        if (left > 0 && (seated + left <= tableSize || seated <= tableSize / 2)) {
            for (int s = 1; s < tableSize && left > 0; s++)
                if (seats[s] == null || seats[s].out) {
                    int t = 0;
                    for (int k = 1; k < 6; k++)
                        if (otherTablePlayers[k] > otherTablePlayers[t])
                            t = k;
                    otherTablePlayers[t]--;
                    left--;
                    seatCharacter[s] = -1;
                    fill(s);
                    Actor a = newActor(s, 1500);
                    a.setState((byte) 1);
                    a.destination = a.homePosition();
                    seated++;
                }
            tableChanged = true;
        }
        // Tables needed, rounded up: 12 players at 6 seats give (12 + 5) / 6 = 2.
        tablesLeft = (seated + left + tableSize - 1) / tableSize;
    }

    boolean pollTableChanged() {
        boolean c = tableChanged;
        tableChanged = false;
        return c;
    }

    boolean hasNextRound() {
        return false;
    }

    int getTableCount() {
        return tablesLeft;
    }

    // ---- betting ----

    int getCurrentBet() {
        return highBet;
    }

    int getPotTotal() {
        int n = pot;
        for (int s = 0; s < 9; s++)
            n += seats[s] == null ? 0 : seats[s].bet;
        return n;
    }

    int getMinRaiseAmount() {
        return minRaise;
    }

    int getMaxRaiseAmount() {
        Actor a = seats[turn];
        // The largest raise is whatever remains after calling.
        return a.chips - (highBet - a.bet);
    }

    int getSmallStep() {
        return bigBlind;
    }

    int getLargeStep() {
        return 5 * bigBlind;
    }

    void checkWarnings(int action) {
        Actor a = seats[turn];
        int level = a.getLevel();
        // Warns on a call costing at least half the stack with a level of 2 or less, and on a call
        // or check holding level 5 or better.
        callWarning = action == 2 && (highBet - a.bet) * 2 >= a.chips && level <= 2;
        raiseWarning = (action == 2 || action == 3) && level >= 5;
        altPrompt = raiseWarning;
    }

    void stopTipBlink() {
        tipBlinkTicks = -1;
        tipBlinkStopped = true;
    }

    int getStreet() {
        // Street 1 covers the deal and pre-flop, then 2 flop, 3 turn and 4 river and showdown.
        return phase <= 2 ? 1 : Math.min(4, phase - 1);
    }

    int getBigBlind() {
        return bigBlind;
    }

    int getGameMode() {
        return gameMode;
    }

    boolean needsRefresh() {
        for (int s = 0; s < 9; s++)
            if (seats[s] != null && (seats[s].status == 1 || seats[s].status == 3))
                return true;
        // Also keeps refreshing while the button still glides toward its seat spot.
        return phase == 1 || !isAnimationDone() || buttonX != buttonSpots[buttonSeat << 1]
                || buttonY != buttonSpots[(buttonSeat << 1) + 1];
    }

    /** Opens tip id (11 new hand, 12 your turn) unless it is locked, seen, or tips are resting. */
    static void offerTip(int id) {
        if (((lockedMask | unlockedMask) >> id & 1) != 0 || tipRestHands > 0)
            return;
        GameEngine.offeredTipId = id;
        GameEngine.tipPanelKind = 1;
        tipPending = hintSuppressed = true;
        tipBlinkTicks = 90;
        tipBlinkStopped = false;
    }

    // ---- AI ----

    /** Chooses the AI action and wager of seat a from its cards, the board and the bets. */
    private void decide(Actor a) {
        byte[] o = a.options;
        int owed = highBet - a.bet, pot = getPotTotal(), st;
        int level = a.getLevel();
        if (phase <= 2) {
            int hi = Math.max(a.cards[0].getRank(), a.cards[1].getRank());
            int lo = Math.min(a.cards[0].getRank(), a.cards[1].getRank());
            // Pre-flop strength: a pair scores 50 + 4 * rank; other hands 4 * high + 2 * low, plus
            // 8 suited and 6 when the ranks are at most 2 apart. Ranks 12 and 11 suited give 48 +
            // 22 + 8 + 6 = 84; a pair of rank 3 gives 62.
            st = hi == lo ? 50 + hi * 4 : hi * 4 + lo * 2 + (a.cards[0].getSuit() == a.cards[1].getSuit() ? 8 : 0) + (hi - lo <= 2 ? 6 : 0);
        } else {
            // Later streets score 18 per level plus twice the top rank, and 12 more for a draw
            // before the river with less than a straight.
            st = level * 18 + a.ranks[0] * 2;
            if (phase < 5 && level < 5)
                st += draws(a) ? 12 : 0;
        }
        int code;
        if (o[1] == 6)
            code = 6;
        else if (GameEngine.allInCheat && o[0] != 6)
            code = 5;
        else if (rand(100) < counters4[11]) {
            if (owed > 0)
                code = st * (pot + owed) < 100 * owed ? 4 : st < 70 || o[0] == 6 ? 2 : 1;
            else
                code = o[0] != 6 && (st >= 60 || counters4[16] == 1 && rand(100) < counters4[12] * 2) ? 0 : 3;
        } else {
            int r = rand(10);
            code = r < 2 && owed > 0 ? 4 : r < 8 || o[0] == 6 ? o[1] : o[0];
        }
        a.wager = owed;
        if (code == 0 || code == 1) {
            // Raises by 4 to 8 eighths of the pot, scaled by counters4[12] / 8: pot 400 with the
            // lowest draw and a factor of 8 adds 200 to the call.
            a.wager = owed + pot * (4 + rand(5)) / 8 * counters4[12] / 8;
            // A wager the stack cannot cover becomes all-in.
            if (a.wager >= a.chips)
                code = 5;
        }
        a.actionCode = (byte) code;
    }

    /** A flush draw or an open-ended straight draw with the visible board. */
    private boolean draws(Actor a) {
        int[] suit = new int[4];
        int ranks = 0;
        for (int i = 0; i < 7; i++) {
            Card c = i < 2 ? a.cards[i] : shown[i - 2];
            if (c != null) {
                suit[c.getSuit()]++;
                ranks |= 1 << c.getRank();
            }
        }
        // Rank bits i to i + 3 all set, for i 0-9, means four in a row; i & 3 also visits each
        // suit, so four of one suit counts too.
        for (int i = 0; i < 10; i++)
            if ((ranks >> i & 15) == 15 || suit[i & 3] == 4)
                return true;
        return false;
    }

    // ---- hand ranking ----

    static int compareLevels(int a, int b) {
        return a - b;
    }

    static int compareRanks(int[] a, int[] b, int level) {
        for (int i = 0; i < 5; i++)
            if (a[i] != b[i])
                return a[i] - b[i];
        return 0;
    }

    /**
     * Best hand of the first n cards (up to 7): returns the category 1..10 and fills the 5 ranks
     * and suits in significance order (-1 where fewer than 5 cards).
     */
    static int evaluate(Card[] c, int n, int[] ranks, int[] suits) {
        int k = Math.min(n, 5), best = 0;
        int[] r = new int[5], s = new int[5];
        Card[] pick = new Card[5];
        // Tries every subset of the n cards and keeps those with exactly min(n, 5) cards: 21 of
        // the 128 masks for seven cards.
        for (int m = 0; m < 1 << n; m++) {
            int j = 0;
            for (int i = 0; i < n; i++)
                if ((m >> i & 1) != 0 && j++ < k)
                    pick[j - 1] = c[i];
            if (j != k)
                continue;
            int lv = rate(pick, k, r, s);
            // Within a level, the ranks decide against the best found so far.
            if (best == 0 || lv > best || lv == best && compareRanks(r, ranks, lv) > 0) {
                best = lv;
                System.arraycopy(r, 0, ranks, 0, 5);
                System.arraycopy(s, 0, suits, 0, 5);
            }
        }
        return best;
    }

    private static int rate(Card[] c, int k, int[] r, int[] s) {
        int[] cnt = new int[13];
        for (int i = 0; i < k; i++)
            cnt[c[i].getRank()]++;
        int n = 0;
        for (int m = 4; m > 0; m--)
            for (int v = 12; v >= 0; v--)
                if (cnt[v] == m)
                    for (int i = 0; i < k; i++)
                        if (c[i].getRank() == v) {
                            // Orders the cards by group size, then by rank, highest first: a full
                            // house comes out as 8, 8, 8, 3, 3.
                            r[n] = v;
                            s[n++] = c[i].getSuit();
                        }
        for (; n < 5; n++)
            r[n] = s[n] = -1;
        // A straight needs five distinct ranks, which a top group of size 1 proves after the sort;
        // a flush needs all five suits equal.
        boolean flush = k == 5, straight = k == 5 && cnt[r[0]] == 1;
        for (int i = 1; i < k; i++)
            flush &= s[i] == s[0];
        // Ace, 5, 4, 3, 2 sorts as 12, 3, 2, 1, 0; moving the ace last makes it 3, 2, 1, 0, 12, so
        // it ranks below every other straight.
        if (straight && r[0] == 12 && r[1] == 3) {
            int t = s[0];
            for (int i = 0; i < 4; i++) {
                r[i] = r[i + 1];
                s[i] = s[i + 1];
            }
            r[4] = 12;
            s[4] = t;
        }
        straight &= r[0] - r[4] == 4 || r[0] == 3 && r[4] == 12;
        // a is the top group's size, b the third card's and d the fourth's: two pair 9, 9, 4, 4, 2
        // gives a 2 and b 2, and a full house gives a 3 and d 2.
        int a = cnt[r[0]], b = r[2] < 0 ? 0 : cnt[r[2]], d = r[3] < 0 ? 0 : cnt[r[3]];
        // Levels: 10 ace-high straight flush, 9 straight flush, 8 four of a kind, 7 full house, 6
        // flush, 5 straight, 4 three of a kind, 3 two pair, 2 pair, 1 high card.
        if (straight && flush)
            return r[0] == 12 ? 10 : 9;
        if (a == 4)
            return 8;
        if (a == 3 && d == 2)
            return 7;
        if (flush)
            return 6;
        if (straight)
            return 5;
        if (a == 3)
            return 4;
        if (a == 2 && b == 2)
            return 3;
        return a == 2 ? 2 : 1;
    }

    // ---- drawing ----

    static void drawCard(Graphics g, Card c, int flags, int x, int y) {
        // Card faces are frames 4 + rank * 4 + suit; frame 3 is the back that drawSeatCards uses.
        GameEngine.sprites[4].drawFrame(g, 4 + (c.getRank() << 2) + c.getSuit(), x, y, flags);
    }

    Card[] getTableCards() {
        return shown;
    }

    void draw(Graphics g) {
        GameEngine e = engine();
        int ms = GameMain.frameTime;
        for (int s = 0; s < 9; s++)
            if (seats[s] != null)
                seats[s].walk(ms);
        int tx = buttonSpots[buttonSeat << 1], ty = buttonSpots[(buttonSeat << 1) + 1];
        // The button closes a third of the gap each frame: 30 becomes 20, then 13, and a gap of 1
        // ends at 0.
        buttonX = tx - (tx - buttonX) * 2 / 3;
        buttonY = ty - (ty - buttonY) * 2 / 3;
        Animation font = GameEngine.textRenderers[4];
        // The board row sits at y 232 heads-up, 148 otherwise.
        int y = headsUp ? 232 : 148;
        // The pot stands above the board; in the tour (headsUp) the opponent's bet is there, at y 198, so
        // the pot goes higher, below the banner band (101-131) and above the opponent's cards (164-200).
        if (getPotTotal() > 0)
            font.drawString(g, "" + getPotTotal(), 120, headsUp ? 148 : y - 34, 17);
        if (!headsUp) {
            for (int s = 0; s < 9; s++)
                if (seats[s] != null)
                    seats[s].draw(g);
            e.drawItems();
            drawSeatCards(g);
            for (int s = 1; s < 9; s++) {
                Actor a = seats[s];
                if (a == null || a.location == 0)
                    continue;
                // Bets are drawn halfway between the seat and the table centre (120, 150).
                int x = a.location & 0xFFFF, ay = a.location >> 16, bx = (x + 120) >> 1, by = (ay + 150) >> 1;
                font.drawString(g, "" + a.chips, x, ay + 14, 17);
                if (a.bet > 0)
                    font.drawString(g, "" + a.bet, bx, by, 17);
                if (moveFrames > 0 && a.moving > 0)
                    font.drawString(g, "" + a.moving, bx + (120 - bx) * (10 - moveFrames) / 10, by + (y - 34 - by) * (10 - moveFrames) / 10, 17);
                if (payTime > 0 && a.won > 0)
                    font.drawString(g, "" + a.won, 120 + (x - 120) * (600 - payTime) / 600, y + (ay - y) * (600 - payTime) / 600, 17);
            }
            g.setColor(0xFFFFFF);
            g.fillArc(buttonX - 5, buttonY - 5, 10, 10, 0, 360);
        }
        // Street cards appear once openPhase turns them up; in states 5/6 the engine reveals them.
        int st = e.getTableState();
        if (st != 5 && st != 6)
            for (int i = 0; i < 5; i++) {
                // Rabbit cards fill only board spots that were never turned up.
                Card c = shown[i] != null ? shown[i] : rabbitHunt && rabbitCards != null ? rabbitCards[i] : null;
                if (c != null)
                    drawCard(g, c, 0, 62 + 29 * i, y);
            }
        if (headsUp)
            e.updatePoseEffect(120, 96, ms);
    }

    void drawSeatCards(Graphics g) {
        for (int s = 1; s < 9; s++) {
            Actor a = seats[s];
            // During the deal each seat's cards appear 120 ms after the one dealt before it.
            if (a == null || !a.isActive() || a.cards == null || a.location == 0 || phase == 1 && dealTime < 120 * a.order)
                continue;
            int x = a.location & 0xFFFF, y = (a.location >> 16) - 14;
            for (int k = 0; k < 2; k++)
                if (revealCards && phase == 6)
                    drawCard(g, a.cards[k], 0, x - 6 + 12 * k, y);
                else
                    GameEngine.sprites[4].drawFrame(g, 3, x - 6 + 12 * k, y, 0);
        }
    }

    void drawHighlights(Graphics g) {
        // At showdown the pot winner's board cards are framed, otherwise the human's.
        Actor w = phase == 6 && getResult() != null ? winner() : seats[0];
        if (w == null || w.cards == null)
            return;
        w.updateHand();
        g.setColor(0xFFFF00);
        // Frames every board card that is one of the best five, matched by rank and suit.
        for (int i = 0; i < 5; i++)
            for (int k = 0; k < 5 && shown[i] != null; k++)
                if (w.ranks[k] == shown[i].getRank() && w.suits[k] == shown[i].getSuit())
                    g.drawRect(62 + 29 * i - 13, (headsUp ? 232 : 148) - 18, 26, 36);
    }

    void drawResultCards(Graphics g) {
        int[] r = (int[]) getResult();
        if (r == null || r[2] == 0)
            return;
        for (int i = 0; i < 5; i++)
            drawCard(g, new Card((byte) r[4 + i], (byte) r[9 + i]), 0, 72 + 24 * i, 92);
    }
}

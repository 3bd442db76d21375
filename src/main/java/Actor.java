/*
 * Holds one seat's player: the chip stack, the bets and flags of the current hand, the hole cards
 * and the evaluated best hand, plus the position and animation state of its walking avatar.
 * GameEngine2 creates each actor, sets its status and destination, calls walk every frame with the
 * frame time, and calls draw afterwards. walk moves the packed location along a straight line
 * between waypoints; on arrival it seats the actor, and on leaving it removes the avatar and frees
 * the seat if the player is out. updateHand merges the hole cards with the table's turned-up board
 * cards and lets GameEngine2.evaluate fill level, ranks and suits.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One seat of the table: a player (the human or an AI) with a walking avatar. Status 0 out of the
 * room, 1 walking to the seat, 2 seated, 3 walking out, 5 all-in, 32 seated at once.
 */
final class Actor {
    static byte[] animData;
    static int headerSize, frameCount, frameSize;
    static int[][] speedTable;
    static int[][] actionTable;
    static Object sharedSprite;
    static Object[] sharedSprites;
    private static final String[] NAMES = {"Al", "Bea", "Carl", "Dee", "Ed", "Fay", "Gus", "Hal", "Ivy"};

    GameEngine2 table;
    byte character;
    /**
     * location and destination are packed as x | y << 16; location 0 means the avatar is not in
     * the room, so draw skips it and isPlaced is false.
     */
    int color, outfit, seat, lookCode, location, destination;
    byte action, direction, frame, tick, delay, targetSeat;
    Animation sprite;
    byte status;
    byte actionCode = 6;
    int pose;
    byte[] options = {6, 6, 6};
    Card[] cards;
    int chips, bet, wager, handBet, won, moving, place, order;
    boolean inHand, folded, acted, out;
    int level;
    int[] ranks = new int[5], suits = new int[5];
    /**
     * from is the packed start of the walk in progress, 0 when none has begun; walked counts the
     * milliseconds walked so far, capped at the walk's duration.
     */
    private int from, walked;

    Actor(byte character, GameEngine2 s, int seat) {
        this.character = character;
        table = s;
        this.seat = seat;
        // Every new actor starts at the entrance, waypoint 9.
        location = GameEngine2.waypointAt(9);
    }

    /** True for the avatar bodies 5 and 6, false for 7 and 8. */
    static boolean isMaleBody(int character) {
        return character == 5 || character == 6;
    }

    byte getCharacter() {
        return character;
    }

    void moveTo(int target) {
        location = target;
        // Clearing from makes the next walk call start a fresh walk from the new location.
        from = 0;
    }

    int homePosition() {
        return GameEngine2.waypointAt(seat);
    }

    int savedLocation() {
        // A seat with no chips reports location 0, so it comes back unplaced.
        return chips == 0 ? 0 : location;
    }

    void reset() {
        action = frame = tick = 0;
        from = 0;
    }

    boolean isPlaced() {
        return location != 0;
    }

    boolean isHuman() {
        return character == 9;
    }

    boolean isOpponent() {
        return character != 9;
    }

    String getName() {
        // NAMES is indexed by body 0-8; the human, body 9, is always "You".
        return isHuman() ? "You" : NAMES[character];
    }

    boolean isMale() {
        int c = isHuman() ? GameEngine.getInstance().avatarCharacter : character;
        // The human takes the engine's avatar body; for bodies below 5 an even number counts as
        // male, and bodies 5-8 go to isMaleBody.
        return c < 5 ? (c & 1) == 0 : isMaleBody(c);
    }

    void setState(byte s) {
        status = s;
        from = 0;
    }

    byte getActionCode() {
        return actionCode;
    }

    void setAction(byte code) {
        actionCode = code;
    }

    void setPose(int pose) {
        this.pose = pose;
    }

    void resetTurn() {
        actionCode = 6;
        setPose(1);
        wager = 0;
    }

    void clearPose() {
        pose = 0;
    }

    void updateHand() {
        // Room for 2 hole cards and 5 board cards; n counts only the cards present, so before the
        // river evaluate gets fewer than 7.
        Card[] c = new Card[7];
        int n = 0;
        if (cards != null) {
            c[n++] = cards[0];
            c[n++] = cards[1];
        }
        for (int i = 0; i < 5; i++)
            if (table.shown[i] != null)
                c[n++] = table.shown[i];
        level = GameEngine2.evaluate(c, n, ranks, suits);
    }

    void setChips(int chips) {
        this.chips = chips;
    }

    void resetStanding() {
        inHand = folded = acted = out = false;
        place = 0;
    }

    boolean hasFinished() {
        return out;
    }

    int getPlace() {
        return place;
    }

    Card[] getCards() {
        return cards;
    }

    int getChips() {
        return chips;
    }

    int getBet() {
        return bet;
    }

    int getWager() {
        return wager;
    }

    void setWager(int w) {
        wager = w;
    }

    void addWager(int w) {
        wager += w;
    }

    int getHandBet() {
        return handBet;
    }

    int getBonusPoints() {
        return 0;
    }

    byte getOption(int slot) {
        return options[slot];
    }

    byte[] getOptions() {
        return options;
    }

    boolean canCheck() {
        return table.getCurrentBet() == bet;
    }

    boolean isAllIn() {
        return isActive() && chips == 0;
    }

    boolean hasFolded() {
        return folded;
    }

    boolean canMove() {
        return !folded;
    }

    boolean isActive() {
        return inHand && !folded;
    }

    boolean hasNoChips() {
        return chips == 0;
    }

    boolean isAway() {
        return isAllIn();
    }

    boolean hasWon() {
        return won > 0;
    }

    int getLevel() {
        // Re-evaluates on each call, so the level matches the board cards shown at that moment.
        updateHand();
        return level;
    }

    /** Walks toward the destination (status 1) or the entrance (status 3) for ms milliseconds. */
    void walk(int ms) {
        if (status != 1 && status != 3)
            return;
        // delay counts calls, not milliseconds; GameEngine2 sets it to the seat number, so avatars
        // start walking in seat order.
        if (delay > 0) {
            delay--;
            return;
        }
        int to = status == 1 ? destination : GameEngine2.waypointAt(9);
        if (from == 0) {
            from = location == 0 ? GameEngine2.waypointAt(9) : location;
            walked = 0;
        }
        // Duration in ms comes from speedTable row 9 for this seat, plus 1 so it is never 0;
        // without a table it is 1000 ms.
        int time = speedTable == null ? 1000 : speedTable[9][seat] + 1;
        walked = Math.min(walked + ms, time);
        // Percentage of the walk done: 250 ms into a 1000 ms walk gives 25.
        tick = (byte) (walked * 100 / time);
        targetSeat = (byte) (status == 1 ? seat : 9);
        int dx = (to & 0xFFFF) - (from & 0xFFFF), dy = (to >> 16) - (from >> 16);
        // The larger axis picks the facing: 1 for growing x, 3 for shrinking x, 2 for growing y, 0
        // for shrinking y; a tie goes to the vertical pair.
        direction = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
        // The step frame cycles 0-3, changing every 150 ms: at 450 ms it is 3.
        frame = (byte) (walked / 150 & 3);
        // Linear interpolation on each half: from (120, 300) to (56, 204), halfway through gives x
        // 120 - 32 = 88 and y 300 - 48 = 252.
        location = ((from & 0xFFFF) + dx * walked / time) | ((from >> 16) + dy * walked / time) << 16;
        if (walked == time) {
            from = 0;
            frame = 0;
            if (status == 1) {
                // Snaps to the exact target so integer rounding leaves no offset.
                location = to;
                status = 2;
            } else {
                location = 0;
                status = 0;
                // Only an eliminated actor gives up its seat on leaving; others just leave the
                // room.
                if (out)
                    table.free(seat);
            }
        }
    }

    void draw(Graphics g) {
        if (location == 0)
            return;
        if (sprite == null)
            sprite = GameEngine.seatSprites[isHuman() ? GameEngine.getInstance().avatarCharacter : character];
        if (sprite == null)
            return;
        if (color >= 0)
            sprite.setPalette(color);
        sprite.setVariant(outfit);
        // Animation 0 is standing; walking uses 1 + direction with the step frame.
        sprite.drawAnimationFrame(g, status == 1 || status == 3 ? 1 + direction : 0, frame, location & 0xFFFF, location >> 16, 0);
    }
}

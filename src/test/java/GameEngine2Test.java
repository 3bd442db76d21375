/*
 * Tests the table engine GameEngine2 directly, without the emulator: hand levels and tie-breaks,
 * blinds and turn order, raise limits, side pots, split pots, placings, and a long AI run that
 * checks chip totals. Cards are built from two-letter strings, and tables from a 17-slot config
 * array with fixed random state. Each hand test calls the engine in the order the game does:
 * openPhase, skipDeal, then nextTurn and act until hasPlayerToAct is false, then nextStreet and
 * openPhase, and finally finishRound and the result list. evaluate writes into the shared ranks
 * array, so a test reads it straight after each level call.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameEngine2Test {

    private static Card card(String s) {
        // The rank is the index in "23456789TJQKA" (2 is 0, T is 8, A is 12), and the suit is the
        // index in "shdc" (s 0 to c 3).
        return new Card((byte) "23456789TJQKA".indexOf(s.charAt(0)), (byte) "shdc".indexOf(s.charAt(1)));
    }

    private static Card[] cards(String s) {
        // The cards must be separated by single spaces.
        String[] p = s.split(" ");
        Card[] c = new Card[p.length];
        for (int i = 0; i < p.length; i++)
            c[i] = card(p[i]);
        return c;
    }

    /**
     * Filled by each evaluate call with the ranks that decide ties, best first; shared by every
     * test.
     */
    private static int[] ranks = new int[5], suits = new int[5];

    private static int level(String s) {
        Card[] c = cards(s);
        // Returns the hand's level, from 1 for high card to 10 for a royal flush, as
        // handCategories shows.
        return GameEngine2.evaluate(c, c.length, ranks, suits);
    }

    /** A cash table (blinds 5/10) with the given stacks, button at seat 0; all seats scripted. */
    private static GameEngine2 table(int... stacks) {
        return table(false, stacks);
    }

    /** As above; with ai, seats 1.. are AI players. */
    private static GameEngine2 table(boolean ai, int... stacks) {
        int[] c = new int[17];
        c[5] = 1;
        // Slots 9 and 10 hold the 5/10 blinds.
        c[9] = 5;
        c[10] = 10;
        c[11] = 100;
        c[12] = 4;
        GameEngine2 t = new GameEngine2(c);
        for (int s = 1; s < stacks.length; s++)
            t.seatCharacter[s] = (byte) (ai ? s : 9);
        // A fixed seed makes every deal the same from run to run.
        GameEngine2.randomState = 7;
        t.setup(new Actor((byte) 9, t, 0), null, 1000);
        // The stacks overwrite the 1000 chips given by setup.
        for (int s = 0; s < stacks.length; s++)
            t.seats[s].chips = stacks[s];
        t.buttonSeat = 0;
        return t;
    }

    private static void act(GameEngine2 t, int code, int wager) {
        t.getCurrentSeat().setAction((byte) code);
        t.getCurrentSeat().setWager(wager);
        // Works on whichever seat the last nextTurn made current.
        t.applyAction();
    }

    @Test
    public void aNewTableHoldsItsStacksForASaveBeforeTheFirstHandEnds() {
        // The save writes seatStacks; the last table's (a won heads-up game) must not stand for this one's.
        GameEngine2.seatStacks[0] = 101510;
        GameEngine2.seatStacks[1] = 0;
        int[] c = new int[17];
        c[5] = 1;
        c[9] = 5;
        c[10] = 10;
        GameEngine2 t = new GameEngine2(c);
        t.seatCharacter[1] = 9;
        t.setup(new Actor((byte) 9, t, 0), null, 1000);
        assertEquals(t.seats[0].chips, GameEngine2.seatStacks[0]);
        assertEquals(t.seats[1].chips, GameEngine2.seatStacks[1]);
        assertTrue(t.seats[1].chips > 0);
    }

    @Test
    public void handCategories() {
        assertEquals(10, level("As Ks Qs Js Ts 2d 3c"));
        assertEquals(9, level("9h 8h 7h 6h 5h Ah Kd"));
        assertEquals(8, level("7s 7h 7d 7c Ks 2d 3c"));
        assertEquals(7, level("7s 7h 7d Kc Ks Kd 3c"));
        // Three kings (11) come first, then the pair of sevens (5).
        assertArrayEquals(new int[] {11, 11, 11, 5, 5}, ranks);
        assertEquals(6, level("2s 9s Js 4s 6s 6d 6c"));
        assertEquals(5, level("As 2d 3c 4h 5s Kd Kc"));
        // The wheel is ordered five high first, with the ace (12) last.
        assertArrayEquals(new int[] {3, 2, 1, 0, 12}, ranks);
        assertEquals(4, level("Qs Qd Qc 4h 5s 9d 2c"));
        assertEquals(3, level("Qs Qd 4c 4h 5s 9d 2c"));
        // Queens (10), then fours (2), then the best kicker, the nine (7).
        assertArrayEquals(new int[] {10, 10, 2, 2, 7}, ranks);
        assertEquals(2, level("Ah Ad"));
        assertEquals(1, level("Ah Kd 7c 5s 2h"));
    }

    @Test
    public void tiesAreBrokenByRanksInOrder() {
        level("Qs Qd 4c 4h Ks 9d 2c");
        int[] a = ranks.clone();
        level("Qh Qc 4s 4d As 9d 2c");
        // The same two pair with an ace kicker beats the king kicker, and an equal king gives 0.
        assertTrue(GameEngine2.compareRanks(a, ranks, 3) < 0);
        level("Qh Qc 4s 4d Kh 9d 2c");
        assertEquals(0, GameEngine2.compareRanks(a, ranks, 3));
        // A wheel loses to a six-high straight.
        level("As 2d 3c 4h 5s");
        a = ranks.clone();
        level("6s 2d 3c 4h 5s");
        // The wheel's ranks start with 3 against the six-high straight's 4, so it loses.
        assertTrue(GameEngine2.compareRanks(a, ranks, 5) < 0);
        assertTrue(GameEngine2.compareLevels(5, 6) < 0);
    }

    @Test
    public void blindsDealerRotationAndFirstToAct() {
        GameEngine2 t = table(1000, 1000, 1000);
        t.openPhase();
        assertEquals(1, t.getPhase());
        // With the button on seat 0, seat 1 posts the 5 small blind and seat 2 posts the 10 big
        // blind.
        assertEquals(5, t.seats[1].getBet());
        assertEquals(10, t.seats[2].getBet());
        assertEquals(2, t.seats[0].getCards().length);
        t.skipDeal();
        assertEquals(2, t.getPhase());
        t.nextTurn();
        // Before the flop, the seat after the big blind, seat 0, acts first.
        assertSame(t.seats[0], t.getCurrentSeat());
        assertEquals(1, t.getCurrentSeat().getOption(0));
        assertEquals(2, t.getCurrentSeat().getOption(1));
        t.resetRound();
        t.endHand();
        // endHand moves the button one seat on, so the blinds move to seats 2 and 0.
        assertEquals(1, t.buttonSeat);
        t.openPhase();
        assertEquals(5, t.seats[2].getBet());
        assertEquals(10, t.seats[0].getBet());
        // Heads-up: the button posts the small blind and acts first pre-flop.
        GameEngine2 h = table(1000, 1000);
        h.openPhase();
        h.skipDeal();
        assertEquals(5, h.seats[0].getBet());
        h.nextTurn();
        assertSame(h.seats[0], h.getCurrentSeat());
    }

    @Test
    public void bigBlindKeepsOptionAndRoundCloses() {
        GameEngine2 t = table(1000, 1000, 1000);
        t.openPhase();
        t.skipDeal();
        t.nextTurn();
        act(t, 2, 10);
        t.nextTurn();
        assertSame(t.seats[1], t.getCurrentSeat());
        // Seat 1 adds the 5 it still owes to match 10; seat 2, the big blind, must still get its
        // turn.
        act(t, 2, 5);
        assertTrue(t.hasPlayerToAct());
        t.nextTurn();
        assertSame(t.seats[2], t.getCurrentSeat());
        assertEquals(3, t.getCurrentSeat().getOption(1));
        // Once the big blind acts with code 3, nobody is left to act.
        act(t, 3, 0);
        assertFalse(t.hasPlayerToAct());
        t.nextStreet();
        t.openPhase();
        assertEquals(3, t.getPhase());
        assertNotNull(t.getTableCards()[2]);
        assertNull(t.getTableCards()[3]);
        // Three seats at 10 each give a pot of 30; the flop fills table cards 0 to 2 only.
        assertEquals(30, t.getPotTotal());
        t.nextTurn();
        // After the flop, seat 1, left of the button, acts first.
        assertSame(t.seats[1], t.getCurrentSeat());
    }

    @Test
    public void minimumRaiseFollowsTheLastRaise() {
        GameEngine2 t = table(1000, 1000, 1000);
        t.openPhase();
        t.skipDeal();
        t.nextTurn();
        act(t, 1, 40);
        assertEquals(40, t.getCurrentBet());
        // The bet rose from 10 to 40, so the minimum raise is 30.
        assertEquals(30, t.getMinRaiseAmount());
        t.nextTurn();
        // A raise below the minimum is lifted to owed + minimum raise.
        act(t, 1, 40);
        // Seat 1 has 5 in and owes 35; the 40 is lifted to 35 + 30 = 65, so seat 1's bet is 70.
        assertEquals(70, t.seats[1].getBet());
        assertEquals(70, t.getCurrentBet());
        t.nextTurn();
        // Seat 2 has 990 behind and owes 60 to reach 70, so it can raise at most 930.
        assertEquals(990 - 60, t.getMaxRaiseAmount());
        assertTrue(t.hasPlayerToAct());
    }

    @Test
    public void allInBuildsSidePotsAndReturnsUncalledChips() {
        GameEngine2 t = table(100, 300, 500);
        t.openPhase();
        t.skipDeal();
        t.nextTurn();
        // Code 5 with each whole stack puts every seat all in, so no seat is left to act and the
        // cards are revealed.
        act(t, 5, 100);
        t.nextTurn();
        act(t, 5, 300);
        t.nextTurn();
        act(t, 5, 500);
        assertFalse(t.hasPlayerToAct());
        assertEquals(0, t.getRemaining());
        assertTrue(t.revealCards);
        t.seats[0].cards = cards("As Ad");
        t.seats[1].cards = cards("Ks Kd");
        t.seats[2].cards = cards("Qs Qd");
        Card[] b = cards("2c 7h 9d Jc 3s");
        System.arraycopy(b, 0, t.shown, 0, 5);
        t.phase = 6;
        t.finishRound();
        int[] main = (int[]) t.getResult();
        // The main pot is 3 x 100 = 300 and goes to seat 0's aces.
        assertEquals(300, main[1]);
        assertEquals(1, main[0]);
        assertEquals(2, main[2]);
        t.nextResult();
        int[] side = (int[]) t.getResult();
        // The side pot is 2 x 200 = 400 between seats 1 and 2, won by the kings.
        assertEquals(400, side[1]);
        assertEquals(2, side[0]);
        t.nextResult();
        assertNull(t.getResult());
        assertEquals(300, t.seats[0].getChips());
        assertEquals(400, t.seats[1].getChips());
        // Seat 2's 200 above seat 1's 300 was never called and comes back, so 300 + 400 + 200
        // keeps all 900 chips.
        assertEquals(200, t.seats[2].getChips());
        assertTrue(t.seats[0].hasWon());
        assertFalse(t.seats[2].hasWon());
    }

    @Test
    public void splitPotGivesOddChipClockwiseFromButton() {
        GameEngine2 t = table(1000, 1000, 1000);
        t.openPhase();
        t.skipDeal();
        t.nextTurn();
        act(t, 4, 0);
        t.nextTurn();
        act(t, 2, 5);
        t.nextTurn();
        act(t, 3, 0);
        // One chip from seat 0 makes the pot an odd 10 + 10 + 1 = 21.
        t.seats[0].handBet = 1;
        t.seats[1].cards = cards("2s 3d");
        t.seats[2].cards = cards("2h 3c");
        // The board gives seats 1 and 2 the same hand, so they split 21.
        System.arraycopy(cards("As Ks Qd Jc 9h"), 0, t.shown, 0, 5);
        t.phase = 6;
        t.finishRound();
        // The odd chip goes to seat 1, the first of the two clockwise from button seat 0: 11 to
        // seat 1 and 10 to seat 2.
        assertEquals(1000 - 10 + 11, t.seats[1].getChips());
        assertEquals(21, ((int[]) t.getResult())[1]);
        assertEquals(1000 - 10 + 10, t.seats[2].getChips());
    }

    @Test
    public void bustedSeatsGetPlacesOnlyAtTheRealEnd() {
        GameEngine2 t = table(true, 1000, 1000, 1000);
        t.playMode = 0;
        t.seats[1].chips = 0;
        t.seats[2].chips = 0;
        t.seats[1].handBet = 50;
        t.update(true);
        // With true, busted seats are still counted as players.
        assertEquals(3, t.getPlayersLeft());
        t.update(false);
        assertEquals(1, t.getPlayersLeft());
        assertEquals(2, t.seats[1].getPlace());
        // Seat 1, which still had 50 in the hand, gets place 2, and seat 2 gets place 3.
        assertEquals(3, t.seats[2].getPlace());
        assertTrue(t.seats[2].hasFinished());
        assertEquals(3, t.seats[2].status);
        assertEquals(0, t.status);
    }

    @Test
    public void aiPlaysOnlyLegalActionsAndChipsAreKept() {
        GameEngine2 t = table(true, 1000, 1000, 1000, 1000, 1000, 1000);
        // Seat 0 is the human seat; play stops after 200 hands, when fewer than two players are
        // left, or when seat 0 runs out of chips.
        for (int hand = 0; hand < 200 && t.getPlayersLeft() >= 2 && t.seats[0].getChips() > 0; hand++) {
            t.openPhase();
            t.skipDeal();
            while (t.getActiveCount() > 1) {
                if (t.getRemaining() >= 1) {
                    t.nextTurn();
                    while (true) {
                        Actor a = t.getCurrentSeat();
                        byte[] o = a.getOptions().clone();
                        int owed = t.getCurrentBet() - a.getBet(), stack = a.getChips(), min = t.getMinRaiseAmount();
                        if (a.isHuman()) {
                            // The human seat always takes option 1 and puts in what it owes, or
                            // its whole stack if that is less.
                            a.setAction(o[1]);
                            a.setWager(Math.min(owed, stack));
                        }
                        t.applyAction();
                        int k = a.getActionCode(), put = stack - a.getChips();
                        // Code 6 is allowed only when option 1 was 6, and code 4 is always
                        // allowed; otherwise the code must be option 1, or 5, 0 or 1 when option 0
                        // is not 6, where 0 and 1 must also equal option 0.
                        assertTrue(k == 6 ? o[1] == 6 : k == 4 || k == o[1] || (k == 5 || k == 0 || k == 1) && o[0] != 6 && (k == 5 || k == o[0]));
                        assertTrue(a.getChips() >= 0);
                        if (k == 0 || k == 1)
                            assertTrue(put >= owed + min || a.getChips() == 0);
                        if (t.getActiveCount() <= 1 || !t.hasPlayerToAct())
                            break;
                        t.nextTurn();
                    }
                }
                if (t.getActiveCount() <= 1)
                    break;
                t.nextStreet();
                t.openPhase();
                if (t.getPhase() == 6)
                    break;
            }
            t.finishRound();
            while (t.getResult() != null)
                t.nextResult();
            t.collectBets();
            t.resetRound();
            t.update(true);
            t.update(false);
            int sum = 0;
            for (int s = 0; s < 9; s++)
                sum += t.seats[s] == null ? 0 : t.seats[s].getChips();
            // Six seats of 1000 must still hold 6000 chips after every hand.
            assertEquals(6000, sum);
            t.endHand();
        }
    }
}

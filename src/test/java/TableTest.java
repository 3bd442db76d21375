/*
 * Drives the poker table of the running game through its own input, using GameDriver to press
 * keys, read and write its private fields and wait for its states. Tests run in name order against
 * one live game: a through j, including ha, continue the demo started in a, so each starts
 * wherever the previous one left the table, while k, l, m and n each start a fresh demo. The
 * helpers read the table through GameEngine.session and the game's actor, and toHumanTurn advances
 * the other seats until the human may act. Resetting the clock before each test keeps the demo's
 * time-up from landing mid-test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The poker table in the running game, one demo table for the whole class. The table is started
 * behind the demo lock by the calls the upsell screen's "try" makes (handleKeys).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest
{
    /**
     * Raw key codes sent straight to the emulator display in tests f and g, which need a held key
     * rather than GameDriver.press.
     */
    private static final int HASH = 35, FIVE = 53;

    @BeforeClass
    public static void toTheMainMenu()
    {
        GameDriver.startToTheMainMenu();
    }

    /** The demo clock runs during the human's turns; each test gets a fresh 90 s. */
    @Before
    public void freshDemoClock()
    {
        GameDriver.setField("timeLimitMs", Long.valueOf(90000));
    }

    /** The try branch of handleKeys: a quick game (tournament, or cash when asked) with the 90 s clock. */
    private static void tryTheDemo(int cash)
    {
        // Holds the game object's monitor while the mode fields are written and the state is
        // entered, so code synchronizing on the same object sees them together.
        synchronized (GameDriver.game())
        {
            GameEngine g = GameDriver.game();
            g.counters4[4] = 0;
            g.counters4[5] = cash;
            GameDriver.call("initSelection");
            g.counters4[0] = ((Integer) GameDriver.field("cursorIndex")).intValue() - 1;
            GameDriver.call("enterGameState", 12);
            // Written again after entering the state, so the clock starts at 90 s whatever the
            // state entry set.
            GameDriver.setField("timeLimitMs", Long.valueOf(90000));
        }
        // State 13 is the loading screen, reached within 5 s; state 16 is the table, allowed 20 s
        // to load.
        assertTrue("loading", GameDriver.waitForState(5000, 13));
        assertTrue("the table", GameDriver.waitForState(20000, 16));
    }

    private static int num(String name)
    {
        return ((Number) GameDriver.field(name)).intValue();
    }

    private static int state()
    {
        return num("state");
    }

    private static GameEngine2 table()
    {
        return GameEngine.session;
    }

    private static Actor human()
    {
        return GameDriver.game().actor;
    }

    private static boolean humanToAct()
    {
        // The human may act only when all of these hold: the table is on screen, the table is in
        // state 8, the human's seat is current, subState 0 means no raise mode or prompt is open,
        // no blinking button action is scheduled, and dirty2 is clear, meaning no menu covers the
        // table.
        return GameMain.gameState == 16 && state() == 8 && table().getCurrentSeat() == human() && num("subState") == 0
                && num("scheduledAction") == -1 && !GameDriver.game().dirty2;
    }

    /** Lets the table run, fast-forwarding with RIGHT, until the human may act; false at a game end. */
    private static boolean toHumanTurn()
    {
        // A 60 s budget covers several AI turns even with fast-forward; running out is a failure,
        // not a false.
        long end = GameDriver.deadline(60000);
        while (System.currentTimeMillis() < end)
        {
            if (humanToAct())
                return true;
            int s = state();
            // States 13, 14 and 15 end the game (goal screen, game over, rebuy prompt), so no
            // further human turn comes.
            if (GameMain.gameState == 16 && (s == 13 || s == 14 || s == 15))
                return false;
            // RIGHT is pressed only while another seat acts and no menu is open; otherwise the
            // loop just polls every 50 ms.
            if (GameMain.gameState == 16 && !GameDriver.game().dirty2 && table().getCurrentSeat() != human())
                GameDriver.press(GameDriver.RIGHT);
            else
                GameDriver.sleep(50);
        }
        throw new AssertionError("the human's turn never came");
    }

    /** Checks, calls a small bet, or folds to a big one, so the human stays in the game. */
    private static void passTurn()
    {
        // With a big blind of 20, anything up to 40 owed is checked or called with LEFT, and more
        // than that is folded with DOWN.
        GameDriver.press(owed() <= 2 * table().bigBlind ? GameDriver.LEFT : GameDriver.DOWN);
    }

    private static int owed()
    {
        // What the human must add to call, e.g. a table bet of 40 against the human's 20 gives 20;
        // 0 means a free check.
        return table().getCurrentBet() - human().getBet();
    }

    private static int chipsOnTable()
    {
        int sum = 0;
        // Sums every seated player's stack, plus the chips already bet this hand once the phase is
        // past 0, so the total stays fixed while chips only move between players: nine seats of
        // 1500 give 13500.
        for (int s = 0; s < 9; s++)
            if (table().seats[s] != null)
                sum += table().seats[s].getChips() + (table().getPhase() > 0 ? table().seats[s].getHandBet() : 0);
        return sum;
    }

    @Test
    public void a_loadsTheRoomAndDealsTheFirstHand() throws Exception
    {
        tryTheDemo(0);
        assertNotNull("a tip while loading", GameDriver.field("loadingTipText"));
        // Seat 0 is the human, whose sprite is looked up at index 5 instead of by its character
        // number.
        for (int s = 0; s < 9; s++)
            assertTrue("a full table, each seat with its avatar", table().isSeatTaken(s) && table().seatCharacter[s] >= 0
                    && GameEngine.seatSprites[s == 0 ? 5 : table().seatCharacter[s]] != null);
        assertEquals("the human's look", 9, table().seatCharacter[0]);
        assertTrue("cards dealt", GameDriver.waitFor(10000, () -> table().getPhase() >= 2));
        assertEquals(2, human().getCards().length);
        // Checked after the deal, so the posted blinds must appear in the hand bets and not vanish
        // from the sum.
        assertEquals("nobody has chips from nowhere", 9 * 1500, chipsOnTable());
        assertTrue("the blinds are posted", table().getPotTotal() >= 30);
        assertTrue(toHumanTurn());
        assertEquals("pre-flop", 2, table().getPhase());
    }

    @Test
    public void b_otherSeatsActAfterTheirBannerAndRightFastForwards() throws Exception
    {
        // Calls or checks for the human, left at its turn by test a, so the other seats start
        // acting.
        GameDriver.press(GameDriver.LEFT);
        assertTrue(GameDriver.waitFor(5000, () -> state() == 7 && table().getCurrentSeat() != human()));
        Actor first = table().getCurrentSeat();
        long t0 = System.currentTimeMillis();
        // Timed from when the first AI seat gets the turn until it passes the turn on or the hand
        // goes past state 9.
        assertTrue(GameDriver.waitFor(8000, () -> table().getCurrentSeat() != first || state() > 9));
        // No keys are pressed here, so an AI turn lasts longer than 1.2 s; the next wait with
        // RIGHT must be far faster.
        assertTrue("an AI takes its time with the banner", System.currentTimeMillis() - t0 > 1200);
        t0 = System.currentTimeMillis();
        assertTrue(toHumanTurn());
        assertTrue("fast-forward", System.currentTimeMillis() - t0 < 20000);
    }

    @Test
    public void c_callOrCheckAppliesAfterTheBlinkingButton() throws Exception
    {
        // The call is capped by the stack, so a short stack is expected to lose only what it
        // holds.
        int chips = human().getChips(), call = Math.min(owed(), chips);
        GameDriver.press(GameDriver.LEFT);
        assertTrue("the button blinks first", num("scheduledAction") != -1 && state() == 8);
        assertTrue(GameDriver.waitFor(3000, () -> state() == 9 || table().getCurrentSeat() != human()));
        assertEquals(chips - call, human().getChips());
        // The action code tells a check (3) from a call (2) depending on whether anything was
        // owed.
        assertEquals(call == 0 ? 3 : 2, human().getActionCode());
    }

    @Test
    public void d_raiseModeStepsThePotBetAndTheMinimum() throws Exception
    {
        assertTrue(toHumanTurn());
        // The raise starts at the amount owed plus the minimum raise; for example, with 20 owed, a
        // minimum raise of 20 and a step of 10, RIGHT opens at 40, two more RIGHTs give 60 and
        // LEFT gives 50.
        int step = table().getSmallStep(), min = owed() + table().getMinRaiseAmount(), chips = human().getChips();
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("raise mode", 1, num("subState"));
        assertEquals("starts at the minimum", Math.min(min, chips), human().getWager());
        // A stack too small for two steps above the minimum would clip the wager at the stack, so
        // the stepping checks are skipped.
        if (chips <= min + 2 * step)
            return;
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(min + 2 * step, human().getWager());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(min + step, human().getWager());
        GameDriver.press(GameDriver.DOWN);
        // In raise mode DOWN acts through a scheduled action, so the test waits for it to clear
        // before checking the wager.
        assertTrue("back to the minimum", GameDriver.waitFor(2000, () -> num("scheduledAction") == -1 && human().getWager() == min));
        int pot = table().getPotTotal();
        GameDriver.press(GameDriver.UP);
        // UP sets the pot as the wager only when the pot beats one small plus one large step,
        // meets the minimum and fits under the stack; otherwise only the scheduled action is
        // waited out.
        if (pot > table().getSmallStep() + table().getLargeStep() && pot >= min && pot < chips)
            assertTrue("the pot bet", GameDriver.waitFor(2000, () -> num("scheduledAction") == -1 && human().getWager() == pot));
        assertTrue(GameDriver.waitFor(2000, () -> num("scheduledAction") == -1));
        int wager = human().getWager();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(3000, () -> state() == 9 || table().getCurrentSeat() != human()));
        assertEquals("the raise left the stack", chips - wager, human().getChips());
        assertTrue(human().getActionCode() == 0 || human().getActionCode() == 1);
    }

    @Test
    public void e_foldingWhenYouCouldCheckAsksFirst() throws Exception
    {
        boolean asked = false;
        // Up to 16 turns are searched for one where nothing is owed; a game end stops the search
        // early.
        for (int turn = 0; turn < 16 && !asked; turn++)
        {
            if (!toHumanTurn())
                break;
            // A turn that costs chips cannot show the fold prompt, so it is passed and the search
            // goes on.
            if (owed() != 0)
            {
                passTurn();
                continue;
            }
            // Folding when a free check is open opens the confirmation prompt, subState 3, instead
            // of folding at once.
            GameDriver.press(GameDriver.DOWN);
            assertTrue("the fold prompt", GameDriver.waitFor(6000, () -> num("subState") == 3));
            GameDriver.press(GameDriver.FIRE);
            // FIRE straight away takes the default answer, which must keep the hand.
            assertEquals("no is the default answer", 0, num("subState"));
            assertFalse(human().hasFolded());
            asked = true;
            passTurn();
        }
        assertTrue("a free check came up", asked);
    }

    @Test
    public void f_holdingFiveShowsYourCards() throws Exception
    {
        // Waits for a hand in progress: table states 2 to 10 and phases 2 to 6.
        assertTrue(GameDriver.waitFor(30000, () -> state() >= 2 && state() <= 10 && table().getPhase() >= 2 && table().getPhase() <= 6));
        // The key is held and released through the display directly because the cards lift only
        // while 5 is down and drop on release.
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(FIVE);
        assertTrue(GameDriver.waitFor(2000, () -> num("holeCardLift") == 4 && (Boolean) GameDriver.field("holeCardsLifted")));
        d.keyReleased(FIVE);
        assertTrue(GameDriver.waitFor(2000, () -> num("holeCardLift") == 0));
    }

    @Test
    public void g_tipAndAdvisorPanelsOpenAndClose() throws Exception
    {
        assertTrue(toHumanTurn());
        // Forces a tip to be waiting so SOFT_RIGHT opens the tip panel, state 21.
        GameEngine2.tipPending = true;
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("the tip panel", GameDriver.waitFor(2000, () -> state() == 21));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("OK", 1, num("choice"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("closed", GameDriver.waitFor(3000, () -> state() == 8));
        assertFalse(GameEngine2.tipPending);
        // Closing the tip sets a three-hand rest before the next one.
        assertEquals("no new tip for three hands", 3, GameEngine2.tipRestHands);

        assertTrue(toHumanTurn());
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Holding # opens the advisor panel, state 22, with at least three options.
        d.keyPressed(HASH);
        assertTrue("the advisor panel", GameDriver.waitFor(2000, () -> state() == 22));
        d.keyReleased(HASH);
        assertTrue(num("optionCount") >= 3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the advice is chosen", 0, num("chosenOption"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("closed", GameDriver.waitFor(3000, () -> state() == 8));
        assertTrue("still your turn", humanToAct());
        passTurn();
    }

    @Test
    public void h_theInGameMenuResumesHelpsAndAsksBeforeQuitting() throws Exception
    {
        GameDriver.press(GameDriver.SOFT_LEFT);
        // SOFT_LEFT opens the pause menu, 23, over the table, setting dirty2; FIRE on the first
        // item resumes.
        assertTrue(GameDriver.game().dirty2);
        assertEquals("the pause menu", 23, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.FIRE);
        assertFalse("resumed", GameDriver.game().dirty2);

        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // The third item is the sound switch, toggled with RIGHT; the fourth opens help, 24, whose
        // second item shows hand rankings, 26, and two SOFT_RIGHTs return to 23.
        boolean sound = GameEngine.soundOptionOn;
        GameDriver.press(GameDriver.RIGHT);
        assertTrue("sound switched", GameDriver.waitFor(1000, () -> GameEngine.soundOptionOn != sound));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("help", 24, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("hand rankings", 26, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(23, GameDriver.game().currentMenuId);
        // Item 4 asks before quitting, menu 47; FIRE on its default answer returns to the pause
        // menu with the game kept.
        toItem(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("quit?", 47, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("no keeps the game", 23, GameDriver.game().currentMenuId);
        toItem(0);
        GameDriver.press(GameDriver.FIRE);
        assertFalse("resumed", GameDriver.game().dirty2);
        assertEquals(16, GameMain.gameState);
    }

    @Test
    public void ha_theMusicAskedForAgainAtTheTableStartsAfterItsCountdown() throws Exception
    {
        assertTrue(toHumanTurn());
        boolean sound = GameEngine.soundOptionOn;
        GameEngine.soundOptionOn = true;
        try
        {
            // As activate asks when the game is shown again: track 0 after 20 ticks.
            SoundPlayer.stopAll();
            SoundPlayer.resetPending(0);
            assertTrue("the music is back", GameDriver.waitForMusic(true));
        }
        finally
        {
            // Restores the player's sound setting and silences the player, even when the wait
            // fails, so later tests start quiet.
            GameEngine.soundOptionOn = sound;
            SoundPlayer.stopAll();
        }
    }

    private static void toItem(int item)
    {
        // Moves the focus up at most six times, so a missing item fails the assert instead of
        // looping.
        for (int i = 0; i < 6 && num("focusIndex") != item; i++)
            GameDriver.press(GameDriver.UP);
        assertEquals(item, num("focusIndex"));
    }

    @Test
    public void i_allInAsksAndThenPushesTheStack() throws Exception
    {
        assertTrue(toHumanTurn());
        // UP asks before going all-in, subState 2; FIRE on the default answer cancels.
        GameDriver.press(GameDriver.UP);
        assertTrue("the all-in prompt", GameDriver.waitFor(2000, () -> num("subState") == 2));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("cancelled", 0, num("subState"));
        GameDriver.press(GameDriver.UP);
        assertTrue(GameDriver.waitFor(2000, () -> num("subState") == 2));
        // DOWN moves to yes, and FIRE then pushes the whole stack, action code 5.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(3000, () -> human().getChips() == 0));
        assertEquals(5, human().getActionCode());
    }

    @Test
    public void j_showdownPaysThePotsAndTheNextHandMovesTheButton() throws Exception
    {
        // Kept to check that the next hand moves the button.
        int button = table().buttonSeat;
        assertTrue(GameDriver.waitFor(60000, () -> {
            if (state() == 7 && table().getCurrentSeat() != human())
                GameDriver.press(GameDriver.RIGHT);
            return state() == 12;
        }));
        String message = table().getMessage();
        // The winner message must start with the winners' names and hold no unfilled %
        // placeholder.
        assertTrue(message, message.startsWith(table().getWinnerNames()) && message.indexOf('%') < 0);
        // The hand's name appears in the message only when the hand reached phase 6.
        assertTrue(message, table().getPhase() < 6 || message.indexOf(table().getHandName()) > 0);
        assertTrue(GameDriver.waitFor(20000, () -> state() == 2 || state() == 3 || state() == 5 || state() == 13 || state() == 14));
        assertEquals("chips only move", 9 * 1500, chipsOnTable());
        // A game end (state 13 or 14) deals no next hand, so the button is checked only before
        // those states.
        if (state() < 13)
            assertTrue("the button moves", table().buttonSeat != button);
    }

    @Test
    public void k_goingBrokeShowsTheGameOverScreenThenTheUpsell() throws Exception
    {
        tryTheDemo(0);
        while (toHumanTurn())
        {
            // The stack is cut to at most one chip before each all-in, so the human goes broke
            // within a few hands.
            human().chips = Math.min(human().chips, 1);
            GameDriver.press(GameDriver.UP);
            assertTrue(GameDriver.waitFor(2000, () -> num("subState") == 2));
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("game over", 14, state());
        assertEquals(0, human().getChips());
        // The game over screen is already confirmed, so FIRE leads on to the upsell menu, 103.
        assertTrue((Boolean) GameDriver.field("confirmed"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the demo ends in the upsell", GameDriver.waitFor(3000, () -> GameDriver.game().currentMenuId == 103 && GameDriver.game().dirty2));
    }

    @Test
    public void l_theDemoClockCountsDownAndTimeUpHoldsTheTable() throws Exception
    {
        tryTheDemo(0);
        assertTrue(toHumanTurn());
        // Waits 1.5 s and allows the clock to drop between 1 and 2.5 s, leaving room for timing
        // jitter.
        long left = ((Long) GameDriver.field("timeLimitMs")).longValue();
        GameDriver.sleep(1500);
        long now = ((Long) GameDriver.field("timeLimitMs")).longValue();
        assertTrue("your time runs", now < left - 1000 && now > left - 2500);
        // With 300 ms left the clock runs out within the 3 s wait, opening the upsell over a table
        // held in state 8.
        GameDriver.setField("timeLimitMs", Long.valueOf(300));
        assertTrue("time up", GameDriver.waitFor(3000, () -> GameDriver.game().dirty2));
        assertEquals("Demo time is over.", GameDriver.field("message"));
        assertEquals("the upsell", 103, GameDriver.game().currentMenuId);
        GameDriver.sleep(1000);
        assertEquals("the table is held", 8, state());
        assertTrue(GameDriver.game().dirty2);
    }

    @Test
    public void m_aBrokeCashPlayerMayRebuy() throws Exception
    {
        tryTheDemo(1);
        // Cash mode (mode 1) sets a big blind of 20, where the tournament in test a posts at least
        // 30 in blinds.
        assertEquals("cash blinds", 20, table().bigBlind);
        while (toHumanTurn())
        {
            human().chips = Math.min(human().chips, 1);
            GameDriver.press(GameDriver.UP);
            assertTrue(GameDriver.waitFor(2000, () -> num("subState") == 2));
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            // Each lost hand takes time, so the clock is reset every turn to keep the demo from
            // ending before the rebuy prompt.
            GameDriver.setField("timeLimitMs", Long.valueOf(90000));
        }
        assertEquals("rebuy?", 15, state());
        GameDriver.press(GameDriver.DOWN);
        // DOWN toggles the answer; a second press is needed if the first left it at no.
        if (!(Boolean) GameDriver.field("confirmFlag"))
            GameDriver.press(GameDriver.DOWN);
        assertTrue("yes", (Boolean) GameDriver.field("confirmFlag"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(3000, () -> state() != 15));
        // The rebuy gives 100 big blinds, 100 × 20 = 2000, counted with any chips already bet this
        // hand.
        assertEquals("100 big blinds", 2000, human().getChips() + human().getHandBet());
    }

    @Test
    public void n_theLastPlayerWithChipsWins() throws Exception
    {
        tryTheDemo(0);
        assertTrue(toHumanTurn());
        GameDriver.press(GameDriver.DOWN);
        assertTrue(GameDriver.waitFor(30000, () -> {
            if (state() == 7 && table().getCurrentSeat() != human())
                GameDriver.press(GameDriver.RIGHT);
            return state() == 12;
        }));
        // Empties seats 1 to 8 at the showdown under the game's lock, so only the human keeps
        // chips.
        synchronized (GameDriver.game())
        {
            for (int s = 1; s < 9; s++)
                table().seats[s].chips = 0;
        }
        // Leaving the showdown with one player holding chips ends the game on the goal screen,
        // state 13.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the goal screen", GameDriver.waitFor(20000, () -> state() == 13));
        assertEquals(1, table().getPlayersLeft());
    }
}

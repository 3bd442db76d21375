/*
 * Checks single GameEngine behaviours by calling private engine methods through reflection, on a
 * game already at the main menu. A test sets engine fields with GameDriver.setField, makes one
 * call, then asserts on fields or screen pixels. Several tests put back the fields they change, in
 * finally blocks or at the end, so later tests see the state they expect. The hands-played and
 * warning tests let frames run to reach the table, then hold the loop again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plain slips of the joined game, each through the game's own code. The game loop is held
 * (GameMain.paused) while a test calls into the engine, so that no frame runs in between.
 */
public class SlipsTest
{
    @BeforeClass
    public static void toTheMainMenu()
    {
        // Reaching the main menu first gives every test a loaded engine; hold then stops frames
        // from running between the reflective calls.
        GameDriver.startToTheMainMenu();
        GameDriver.hold();
    }

    @AfterClass
    public static void release()
    {
        // Lets the game loop run again once every test here is done.
        GameMain.paused = false;
    }

    /**
     * Looks up a method declared on GameEngine by name and exact parameter types and opens it to
     * access. It is called on target, which is null for static methods. Primitive arguments are
     * boxed by the varargs and unboxed by invoke. An exception thrown by the method arrives
     * wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = GameEngine.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    @Test
    public void conditionalSectionsAfterAPlainCodeAreResolved() throws Exception
    {
        Class<?>[] types = {String.class, boolean.class};
        // The plain %d passes through unchanged. The flag picks the section after %Y when true
        // ("c") and the one after %H when false ("d"), and %E ends the choice.
        assertEquals("A %d B c", call(GameDriver.game(), "expandCodes", types, "A %d B %Yc%Hd%E", true));
        assertEquals("A %d B d", call(GameDriver.game(), "expandCodes", types, "A %d B %Yc%Hd%E", false));
    }

    @Test
    public void aPushAtTheDeepestLevelStaysInsideTheMenuStack() throws Exception
    {
        // Keeps the live stack array and a copy, so any slot written during the push shows as a
        // difference.
        int[] queue = (int[]) GameDriver.field("menuStack");
        int[] before = queue.clone();
        // Depth 9 is the last of ten levels (0 to 9), so a push from here would go past the stack.
        GameDriver.setField("menuDepth", 9);
        try
        {
            call(GameDriver.game(), "mPushMenu", new Class<?>[] {int.class}, 1);
        }
        finally
        {
            // Depth is put back even if the push throws, so later menu tests start from level 0.
            GameDriver.setField("menuDepth", 0);
        }
        assertTrue("no menu is set past the ten levels", java.util.Arrays.equals(before, queue));
    }

    @Test
    public void aWonTourGameMovesOnToTheNextOpponent() throws Exception
    {
        // These values make the state the test names a won tour game at the first opponent;
        // loadMenuStep(10) then acts on them.
        int[] counters4 = (int[]) GameDriver.field("counters4");
        counters4[4] = 2;
        GameDriver.setField("bonus", 1);
        GameDriver.setField("tourOpponentIndex", 0);
        GameDriver.setField("menuLoadSource", 2);
        call(GameDriver.game(), "loadMenuStep", new Class<?>[] {int.class}, 10);
        int[] queue = (int[]) GameDriver.field("menuStack");
        // menuDepth is the index of the top of the stack, so queue[top] is the menu now shown.
        int top = (Integer) GameDriver.field("menuDepth");
        assertEquals("the second opponent is next", 1, GameDriver.field("tourOpponentIndex"));
        assertEquals("the tour map shows", 26, queue[top]);
        // Resets the tour state and reopens menu 0 so later tests start from the main menu.
        counters4[4] = 0;
        GameDriver.setField("menuLoadSource", 0);
        call(GameDriver.game(), "mOpenMenu", new Class<?>[] {int.class}, 0);
    }

    @Test
    public void aHundredPercentPlotsAtTheTopOfTheChart() throws Exception
    {
        int[] counters4 = (int[]) GameDriver.field("counters4");
        // The current profile's row is edited in place, so a clone is kept to copy back
        // afterwards.
        int[] row = ((int[][]) GameDriver.field("profileRecords"))[(Integer) GameDriver.field("currentProfile")];
        int[] saved = row.clone();
        counters4[4] = 1;
        row[2] = 2;
        for (int k = 23; k < 28; k++)
            row[k] = 100;
        GameDriver.setField("needsRedraw2", true);
        call(GameDriver.game(), "drawResults", new Class<?>[0]);
        // 320 / 3 = 106 is the top of the scale; the curves are drawn 8 pixels lower.
        assertEquals(0x00FF00, GameDriver.screenPixels(100, 106 + 8, 1, 1)[0] & 0xFFFFFF);
        // The row and counter are restored so the profile data stays as it was.
        System.arraycopy(saved, 0, row, 0, row.length);
        counters4[4] = 0;
    }

    @Test
    public void theHandsPlayedComeBackFromTheSave() throws Exception
    {
        // restoreSelection runs before state 12 is entered. The loop is then unpaused so real
        // frames can carry the game to the table in state 16.
        call(GameDriver.game(), "restoreSelection", new Class<?>[0]);
        GameMain.paused = false;
        call(GameDriver.game(), "enterGameState", new Class<?>[] {int.class}, 12);
        assertTrue("a quick game at the table", GameDriver.waitForState(30000, 16));
        // The loop is held again before the session's fields are edited, so no frame changes them
        // before the save.
        GameDriver.hold();
        GameEngine2 session = (GameEngine2) GameDriver.field("session");
        // Marker values are set that the rebuilt table must show again.
        session.handsDealt = 7;
        session.seats[0].action = 1;
        session.seats[0].direction = 2;
        session.seats[0].frame = 3;
        call(GameDriver.game(), "writeSaveData", new Class<?>[] {boolean.class}, true);
        // Resuming the saved game rebuilds the table from the save.
        GameDriver.setField("hasScript", true);
        call(GameDriver.game(), "loadTableStep", new Class<?>[] {int.class}, 1);
        assertEquals(7, ((GameEngine2) GameDriver.field("session")).handsDealt);
    }

    @Test
    public void theRiverShownWithoutItsDealIsTheCardTheDealShows() throws Exception
    {
        Object before = GameDriver.field("boardCards");
        int flags = (Integer) GameDriver.field("flags");
        Card[] cards = new Card[5];
        // An empty five-card board and flag 0x40 make the call deal the river alone. The finally
        // block puts both fields back even if the call fails.
        GameDriver.setField("boardCards", cards);
        GameDriver.setField("flags", flags | 0x40);
        try
        {
            call(null, "dealRiverCard", new Class<?>[0]);
        }
        finally
        {
            GameDriver.setField("flags", flags);
            GameDriver.setField("boardCards", before);
        }
        // The card is checked by rank index 8 and suit index 1.
        assertEquals("ten", 8, cards[4].getRank());
        assertEquals("of hearts, not the turn's three of diamonds", 1, cards[4].getSuit());
    }

    @Test
    public void ninetyPercentGetsTheSecondRating() throws Exception
    {
        Class<?>[] types = {int.class};
        // The bands break between 95, 92 and 85: scores in the nineties below the top get band 1.
        assertEquals(0, call(null, "scoreBand", types, 95));
        assertEquals(1, call(null, "scoreBand", types, 92));
        assertEquals(2, call(null, "scoreBand", types, 85));
    }

    /**
     * Sets a field declared directly on class c; inherited fields are not found. Pass null as
     * target for a static field.
     */
    private static void setField(Class<?> c, Object target, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A lesson table of nine seats with 500 chips each and nothing in front. */
    private static void lessonTable() throws Exception
    {
        GameDriver.setField("seatBets", new int[9]);
        GameDriver.setField("seatChipStacks", new int[] {500, 500, 500, 500, 500, 500, 500, 500, 500});
        GameDriver.setField("seatBetChipFrames", new int[9]);
    }

    private static void act(int seat, int action, int value) throws Exception
    {
        // applySeatAction is static, so no engine instance is passed.
        call(null, "applySeatAction", new Class<?>[] {int.class, int.class, int.class}, seat, action, value);
    }

    @Test
    public void aCheckedSeatPaysTheBetItCallsAndNoMore() throws Exception
    {
        lessonTable();
        // Seat 1 checks, seat 2 bets 50, then seat 1 calls. Paying 50 leaves 500 - 50 = 450 in its
        // stack.
        act(1, 3, 0);
        act(2, 0, 50);
        assertEquals("a bet behind a check is its own size", 50, ((int[]) GameDriver.field("seatBets"))[2]);
        act(1, 2, 0);
        assertEquals(50, ((int[]) GameDriver.field("seatBets"))[1]);
        assertEquals(450, ((int[]) GameDriver.field("seatChipStacks"))[1]);
    }

    @Test
    public void allInKeepsTheChipsAlreadyInFront() throws Exception
    {
        lessonTable();
        // 20 is already in front when seat 1 goes all in. The total in front is 500 and the stack
        // is 0, so the 20 is counted within the 500, not added on top.
        act(1, 1, 20);
        act(1, 5, 0);
        assertEquals(500, ((int[]) GameDriver.field("seatBets"))[1]);
        assertEquals(0, ((int[]) GameDriver.field("seatChipStacks"))[1]);
    }

    @Test
    public void theFlopRateOfNoCountedHandsIsZero() throws Exception
    {
        int[] counters = (int[]) GameDriver.field("handStatCounts");
        int[] saved = counters.clone();
        try
        {
            // Every counter is zero but index 10. computeRates must give a flop rate of 0 here,
            // not fail on the empty count.
            java.util.Arrays.fill(counters, 0);
            counters[10] = 1;
            call(GameDriver.game(), "computeRates", new Class<?>[0]);
            assertEquals(0, intField("flopsSeenPct"));
        }
        finally
        {
            // The live counter array is restored in place, since other code holds the same array.
            System.arraycopy(saved, 0, counters, 0, counters.length);
        }
    }

    @Test
    public void negativeAmountsGroupOnlyTheirDigits() throws Exception
    {
        int language = GameEngine.languageNumber;
        try
        {
            // A language that groups with dots and passes negatives on signed.
            GameEngine.languageNumber = 3;
            Class<?>[] types = {int.class};
            // Only the digits are grouped and the minus sign stays in front: -123456 becomes
            // "-123.456". Three digits, as in -500, get no separator.
            assertEquals("-123.456", call(null, "groupDigits", types, -123456));
            assertEquals("-500", call(null, "groupDigits", types, -500));
            assertEquals("1.500", call(null, "groupDigits", types, 1500));
        }
        finally
        {
            // The language number is restored even if an assertion fails.
            GameEngine.languageNumber = language;
        }
    }

    @Test
    public void aPercentSignNearTheEndOfATemplateIsKept() throws Exception
    {
        Class<?>[] types = {String.class, String[].class};
        // %s0 is replaced by the first argument. The lone % before the final period is kept as
        // text.
        assertEquals("Pot 7, up 5%.", call(null, "formatMessage", types, "Pot %s0, up 5%.", new String[] {"7"}));
    }

    @Test
    public void withTwoPlayersTheButtonSlidesToTheOtherSeat() throws Exception
    {
        // The effect layers and seated mask are saved, to be put back in the finally block.
        Object players = GameDriver.field("effectPlayers");
        int mask = (Integer) GameDriver.field("seatedMask");
        ImageLayer layer = new ImageLayer();
        // The move animation is playing (not yet done).
        AnimPlayer frame = (AnimPlayer) fieldOf(layer, "animPlayer");
        // With sequence 0 and repeatsLeft -1, the layer's animation counts as still playing.
        setField(AnimPlayer.class, frame, "sequence", 0);
        setField(AnimPlayer.class, frame, "repeatsLeft", -1);
        // Only the first of the two layers is checked; it is the one moved.
        GameDriver.setField("effectPlayers", new ImageLayer[] {layer, new ImageLayer()});
        try
        {
            // Bits 2 and 5 mark just two seated players, (1 << 2) | (1 << 5) = 36, so the button's
            // next seat is 5.
            GameDriver.setField("seatedMask", (1 << 2) | (1 << 5));
            call(null, "setDealerSeat", new Class<?>[] {int.class}, 2);
            GameDriver.setField("tableActionFrame", 3 + 6);
            call(null, "animateButtonMove", new Class<?>[0]);
            int[] at = (int[]) GameDriver.field("dealerMarkerPositions");
            // Six of the eleven steps from seat 2 toward seat 5.
            assertEquals(at[4] + (at[10] - at[4]) * 6 / 11, ((Integer) fieldOf(layer, "offsetX")).intValue());
        }
        finally
        {
            GameDriver.setField("effectPlayers", players);
            GameDriver.setField("seatedMask", mask);
        }
    }

    private static Object fieldOf(Object target, String name) throws Exception
    {
        // Looks only at fields declared on the target's own runtime class, not on its
        // superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static int intField(String name)
    {
        // Reading through Number accepts any numeric field type and returns it as an int.
        return ((Number) GameDriver.field(name)).intValue();
    }

    private static boolean humanToAct()
    {
        // True only when, at the table in game state 16, the engine is in state 8 and the human's
        // seat is current. subState must also be 0, no action may be scheduled, and no in-game
        // menu (dirty2) may be open.
        return GameMain.gameState == 16 && intField("state") == 8 && GameEngine.session.getCurrentSeat() == GameDriver.game().actor
                && intField("subState") == 0 && intField("scheduledAction") == -1 && !GameDriver.game().dirty2;
    }

    @Test
    public void aConfirmedWarningAboutACheckChecks() throws Exception
    {
        // A quick game at the table, as the demo's try entry starts it.
        synchronized (GameDriver.game())
        {
            GameEngine g = GameDriver.game();
            GameDriver.setField("hasScript", false);
            g.counters4[4] = 0;
            g.counters4[5] = 0;
            call(g, "initSelection", new Class<?>[0]);
            g.counters4[0] = intField("cursorIndex") - 1;
            call(g, "enterGameState", new Class<?>[] {int.class}, 12);
        }
        // Frames must run for the game to reach the table.
        GameMain.paused = false;
        assertTrue("the table", GameDriver.waitForState(30000, 16));
        GameEngine2 table = GameEngine.session;
        Actor human = GameDriver.game().actor;
        // The search ends when the warning has been seen, after 90 seconds, or when the engine
        // state reaches 13 to 15.
        long end = GameDriver.deadline(90000);
        boolean warned = false;
        while (!warned && System.currentTimeMillis() < end)
        {
            GameDriver.setField("timeLimitMs", Long.valueOf(90000));
            int s = intField("state");
            if (s >= 13 && s <= 15)
                break;
            if (!humanToAct())
            {
                // While another seat is to act with no menu open, RIGHT is pressed; in any other
                // case the test just waits 50 ms.
                if (GameMain.gameState == 16 && !GameDriver.game().dirty2 && table.getCurrentSeat() != human)
                    GameDriver.press(GameDriver.RIGHT);
                else
                    GameDriver.sleep(50);
                continue;
            }
            // For example, a current bet of 40 with 20 already in front gives owed = 20.
            int owed = table.getCurrentBet() - human.getBet();
            // Only a free check after the flop can raise the warning. Otherwise the test presses
            // LEFT when the amount owed is at most two big blinds and DOWN when it is more. With a
            // big blind of 10, owed 20 gives LEFT and owed 30 gives DOWN.
            if (owed != 0 || table.shown[2] == null)
            {
                GameDriver.press(owed <= 2 * table.bigBlind ? GameDriver.LEFT : GameDriver.DOWN);
                continue;
            }
            // A straight flush after the flop: checking it is warned about.
            table.shown[0] = new Card((byte) 0, (byte) 0);
            table.shown[1] = new Card((byte) 1, (byte) 0);
            table.shown[2] = new Card((byte) 2, (byte) 0);
            human.cards = new Card[] {new Card((byte) 3, (byte) 0), new Card((byte) 4, (byte) 0)};
            // With nothing owed, LEFT makes the check that the engine warns about.
            GameDriver.press(GameDriver.LEFT);
            long wait = GameDriver.deadline(3000);
            // Waits up to three seconds for subState 4 with no action scheduled.
            while (!(intField("subState") == 4 && intField("scheduledAction") == -1) && System.currentTimeMillis() < wait)
                GameDriver.sleep(20);
            assertEquals("the warning", 4, intField("subState"));
            // DOWN then FIRE confirm the warning; the test then waits up to five seconds for the
            // turn to pass.
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            wait = GameDriver.deadline(5000);
            while (table.getCurrentSeat() == human && System.currentTimeMillis() < wait)
                GameDriver.sleep(20);
            assertEquals("checked", 3, human.getActionCode());
            warned = true;
        }
        // The loop is held again so later tests call the engine with no frames running.
        GameDriver.hold();
        assertTrue("a free check came up after the flop", warned);
    }

    @Test
    public void scriptOperandsAreSteppedAlikeWhenLoadedRunAndPlayed() throws Exception
    {
        // One script of one block. Line 0 at tick 0: effect mask 3, op 13 (four bytes), block flag 8 set.
        // Line 1 at tick 2: op 22 (one byte), block flags 0 cleared, effect mask 5.
        byte[] table = {1, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 3, 85, 3, 13, 1, 2, 3, 4, 23, 8, 2, 0, 3, 22, 24, 24, 0, 85, 5};
        Class<?>[] start = {int.class, boolean.class};
        int mask = intField("effectMask");
        try
        {
            // The table is parsed, script 0 is started, and nextAction is set to 0 before
            // runScript.
            call(GameDriver.game(), "loadScripts", new Class<?>[] {byte[].class}, (Object) table);
            call(GameDriver.game(), "startScript", start, 0, true);
            GameDriver.setField("nextAction", 0);
            call(GameDriver.game(), "runScript", new Class<?>[0]);
            assertEquals("the reader's key runs both lines", 5, intField("effectMask"));
            // The same script is restarted and stepped by frames instead.
            call(GameDriver.game(), "startScript", start, 0, true);
            for (int tick = 0; tick < 3; tick++)
                call(GameDriver.game(), "updateScripts", new Class<?>[0]);
            assertEquals(5, intField("effectMask"));
            assertEquals("op 22's byte is no opcode before its tick", 8, ((int[][]) GameDriver.field("blockFlags"))[0][0]);
        }
        finally
        {
            // effectMask is restored even if an assertion fails.
            GameDriver.setField("effectMask", mask);
        }
    }

    @Test
    public void aListPageOfTheBodyTableShowsItsOwnLines() throws Exception
    {
        // One page run and one body line are set up; drawPage is static and is called for page 0.
        GameDriver.setField("bodyPageRuns", new short[][] {{3, 5, 70, 0}});
        GameDriver.setField("bodyLines", new String[] {"body"});
        call(null, "drawPage", new Class<?>[] {int.class, boolean.class, int.class}, 0, true, 0);
        assertEquals("body", GameDriver.field("currentLine"));
        // Both fields are cleared after the check.
        GameDriver.setField("bodyPageRuns", null);
        GameDriver.setField("bodyLines", null);
    }
}

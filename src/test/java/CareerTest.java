import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career, tour, statistics and save: the jobs behind the demo lock. Each test begins behind the lock
 * with the game's own calls and fields (the lock itself stays as it is), then drives the game with keys.
 * The tests share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
    static final int STAR = 42, HASH = 35, CLEAR = -8;

    @BeforeClass
    public static void toTheMainMenu()
    {
        GameDriver.startToTheMainMenu();
    }

    @Test
    public void a1_profileNameByMultiTap()
    {
        GameDriver.call("mPushMenu", 56);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("name entry", GameDriver.waitForMenu(2000, 12));
        keys('2', '2', '6', '6', '6', '2', '2');
        assertEquals("BOB", text());
        GameDriver.press(HASH);
        assertEquals("# deletes a letter", "BO", text());
        GameDriver.press(CLEAR);
        assertEquals("CLEAR deletes a letter", "B", text());
        GameDriver.press(GameDriver.FIRE);
        assertEquals("two letters cannot be confirmed", 12, GameDriver.game().currentMenuId);
        keys('3', '4', '5', '6', '7', '8', '9', '2');
        assertEquals("at most 8 letters", 8, text().length());
        for (int i = 0; i < 5; i++)
            GameDriver.press(HASH);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back on the profile menu", GameDriver.waitForMenu(2000, 9));
        assertEquals("BDG", ((String[]) GameDriver.field("profileNames"))[0]);
        assertEquals("a new profile: first tournament open, no money", 1, grid()[0]);
    }

    @Test
    public void a2_avatarEditor()
    {
        // The avatar was read (or picked) at start, so the editor has one to show.
        assertEquals(5, ((Byte) GameDriver.field("avatarCharacter")).intValue());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the avatar editor", GameDriver.waitForMenu(2000, 10));
        for (int id : new int[] {414, 415, 416, 417, 420, 421})
            assertTrue("row label or first row's value " + id, GameMain.getText(id).trim().length() > 0);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("type", 7, anchor("avatarCharacter"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.setField("avatarColor", (byte) 0);
        GameDriver.setField("avatarColorChoice", (byte) 0);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("colour", 1, anchor("avatarColor"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("variant", 8, anchor("avatarCharacter"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.setField("avatarOutfit", (byte) 5);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("outfit wraps", 0, anchor("avatarOutfit"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        byte[] save = save();
        assertArrayEquals("stored: flag, outfit, colour, type", new byte[] {1, 0, 1, 8},
                new byte[] {save[710], save[711], save[712], save[713]});
    }

    @Test
    public void b1_careerMapEntryFeeAndNotEnoughMoney()
    {
        GameDriver.call("mOpenMenu", 0);
        // Behind the lock: the root entry of the career is the map row 26 it stands for.
        ((short[][]) GameDriver.field("menuTable"))[0][8] = 26;
        GameDriver.setField("focusIndex", 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the region map", GameDriver.waitForMenu(2000, 4));
        assertEquals("career", 1, counters()[4]);
        assertEquals("home and region 1", 2, GameDriver.field("menuItemCount"));
        // Tournament 1 and cash table 0 open region 2.
        grid()[0] |= 1 << 1 | 1 << 8;
        grid()[1] = 50;
        GameDriver.call("mSetSubMenuText", 26);
        assertEquals(3, GameDriver.field("menuItemCount"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("left: region 1", 1, GameDriver.field("cursorIndex"));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("region 2 lists a tournament and a cash table", 2, GameDriver.field("regionListLength"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("fee 100 with $50: a plain press opens it and leaves it", GameMain.getText(293),
                GameDriver.field("message"));
        assertEquals(9, GameMain.gameState);
        assertEquals(50, grid()[1]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("a key closes the message", null, GameDriver.field("message"));

        grid()[1] = 500;
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the tournament loads", GameDriver.waitForState(2000, 12, 13));
        assertEquals("the entry fee is paid", 400, grid()[1]);
    }

    @Test
    public void b2_cheatCodeTypedAtTheTable() throws Exception
    {
        toTable();
        assertDarkBackdrop("region 2");
        keys('1', '2', '3', '4', '1');
        GameDriver.press(STAR);
        assertEquals("$10,000,000", 10000000, grid()[1]);
        assertEquals("every career table open", 0xFFFFFF, grid()[0] & 0xFFFFFF);
        grid()[0] = 1 | 2 | 256;
    }

    @Test
    public void b3_cashBuyInStepsUpToTheBankroll()
    {
        leaveTable();
        toMap();
        grid()[1] = 120;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("buy-in screen", GameDriver.waitForMenu(2000, 41));
        assertEquals("the table's minimum", 50, GameDriver.field("buyInAmount"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("one big blind up", 52, GameDriver.field("buyInAmount"));
        GameDriver.setField("buyInAmount", 118);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("capped by the bankroll", 120, GameDriver.field("buyInAmount"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(118, GameDriver.field("buyInAmount"));
        grid()[1] = 40;
        GameDriver.call("mOpenMenu", 0);
        toMap();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("$40 is below the table's minimum", GameMain.getText(293), GameDriver.field("message"));
    }

    @Test
    public void c1_careerWinUnlocksAndShowsTheStatistics()
    {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.call("mOpenMenu", 0);
        int[] c4 = counters();
        c4[4] = 1;
        c4[5] = 0;
        c4[6] = 1;
        // The second place of tournament 1 (levelTable row 1): its prize and unlock bits.
        GameDriver.setField("bonus", 150);
        GameDriver.setField("prizeUnlockBits", 516);
        grid()[1] = 0;
        GameDriver.call("applyChanges");
        assertEquals("prize into the bankroll", 150, grid()[1]);
        assertEquals("tournament 2 and cash table 1 open", 1 | 2 | 4 | 256 | 512, grid()[0]);
        int[] c2 = (int[]) GameDriver.field("handStatCounts");
        c2[0] = 20;
        c2[8] = 5;
        c2[9] = 3;
        c2[10] = 8;
        c2[11] = 2;
        c2[12] = 2;
        c2[13] = 4;
        GameDriver.call("computeRates");
        afterGame();
        assertEquals("hands played", 20, GameDriver.field("handsPlayedTotal"));
        assertEquals("flops seen", 40, GameDriver.field("flopsSeenPct"));
        assertEquals("showdowns won", 60, GameDriver.field("showdownsWonPct"));
        assertEquals(25 + 25 + 50, (Integer) GameDriver.field("flopsAfterCallPct") + (Integer) GameDriver.field("flopsAfterCheckPct")
                + (Integer) GameDriver.field("flopsAfterRaisePct"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("detailed page", 1, GameDriver.game().phase);
        int games = grid()[2];
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the game joins the history", games + 1, grid()[2]);
        for (int i = 0; i < 3 && GameMain.gameState == 22; i++)
            GameDriver.press(GameDriver.FIRE);
        assertTrue("back on the map", GameDriver.waitForMenu(3000, 4));
        assertEquals("region 3 is open", 4, GameDriver.field("menuItemCount"));
    }

    @Test
    public void c2_congratulationsAfterTheLastTournament()
    {
        int[] c4 = counters();
        c4[4] = 1;
        c4[5] = 0;
        c4[6] = 7;
        GameDriver.setField("bonus", 20000000);
        afterGame();
        for (int i = 0; i < 4 && GameMain.gameState == 22; i++)
            GameDriver.press(GameDriver.FIRE);
        assertTrue("congratulations", GameDriver.waitForMenu(3000, 46));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("then the main menu", GameDriver.waitForMenu(3000, 0));
    }

    @Test
    public void d1_tourFiveShuffledOpponentsAdvancingAfterAWin()
    {
        GameDriver.call("mOpenMenu", 0);
        GameDriver.call("mPushMenu", 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForState(2000, 12, 13));
        GameDriver.setField("timeLimitMs", 9000000L);
        assertEquals(2, counters()[4]);
        int[] order = ((int[]) GameDriver.field("shuffleOrder")).clone();
        java.util.Arrays.sort(order);
        assertArrayEquals("five opponents", new int[] {0, 1, 2, 3, 4}, order);
        assertEquals(0, GameDriver.field("tourOpponentIndex"));
        toTable();
        // A real win: the opponent shoves every hand (the all-in cheat), the human, far deeper, calls.
        // The results are skipped with RIGHT: FIRE held into the win screen would end the table as the demo does.
        // The win's result is left alone: it stands past the beaten opponent's walk-out (its seat freed), then ends.
        GameEngine.allInCheat = true;
        synchronized (GameDriver.game())
        {
            GameDriver.game().actor.chips = 100000;
        }
        long end = GameDriver.deadline(90000);
        int state;
        while ((state = ((Number) GameDriver.field("state")).intValue()) != 13 && state != 14
                && System.currentTimeMillis() < end)
            if (state == 12 && ((Number) GameDriver.field("bonus")).intValue() == 1)
                assertTrue("the win's result ends by itself after the walk-out",
                        GameDriver.waitFor(6000, () -> GameEngine.session.seats[1] == null)
                        && GameDriver.waitFor(6000, () -> ((Number) GameDriver.field("state")).intValue() == 13));
            else if (state == 8 && GameEngine.session.getCurrentSeat() == GameDriver.game().actor || state == 12)
                GameDriver.press(state == 8 ? GameDriver.LEFT : GameDriver.RIGHT);
            else
                GameDriver.sleep(50);
        GameEngine.allInCheat = false;
        assertEquals("the tour game is won", 13, state);
        assertEquals("the tour win is set", 1, GameDriver.field("bonus"));
        afterGame();
        assertEquals("the next opponent", 1, GameDriver.field("tourOpponentIndex"));
        for (int i = 0; i < 4 && GameMain.gameState == 22; i++)
            GameDriver.press(GameDriver.FIRE);
        assertTrue("the map walks on and the next game loads", GameDriver.waitForState(6000, 12, 13));
    }

    @Test
    public void d2_aTourGameLoadsWithoutTheLastWin() throws Exception
    {
        // The game after d1's win has loaded: its quit is no win, so the tour does not walk on.
        toTable();
        assertDarkBackdrop("tour opponent 2");
        // The model draws the pot; the engine draws the opponent's bet at (120,198), where the pot must not stand.
        assertTrue(GameDriver.waitFor(5000, () -> GameEngine.session.getPotTotal() > 0));
        boolean paused = GameMain.paused;
        GameDriver.hold();
        GameMain.graphics.setColor(0);
        GameMain.graphics.fillRect(0, 0, 240, 320);
        GameEngine.session.draw(GameMain.graphics);
        int[] pot = GameDriver.screenPixels(90, 140, 60, 30), bet = GameDriver.screenPixels(90, 198, 60, 12);
        GameMain.paused = paused;
        assertTrue("the pot", java.util.Arrays.stream(pot).anyMatch(c -> (c & 0xFFFFFF) != 0));
        assertTrue("nothing at the opponent's bet", java.util.Arrays.stream(bet).allMatch(c -> (c & 0xFFFFFF) == 0));
        assertEquals("the win flag is cleared at load", 0, GameDriver.field("bonus"));
        leaveTable();
        assertEquals("a quit tour game goes back to the tour start", 45, GameDriver.game().currentMenuId);
        assertEquals(1, GameDriver.field("tourOpponentIndex"));
    }

    @Test
    public void d3_careerAfterAQuitDemoOrTourGame()
    {
        // A demo or tour game quit at the table is kept, yet Career opens its own map and a new career table.
        GameDriver.call("mOpenMenu", 0);
        GameDriver.setField("focusIndex", 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameEngine2 demo = quitTable();
        assertEquals("the demo game is kept", 0, save()[135]);
        toFirstTournament();
        assertTrue("a new career table", GameEngine.session != demo && GameEngine.session.gameMode == 1);
        leaveTable();
        GameDriver.call("mPushMenu", 2);
        GameDriver.press(GameDriver.FIRE);
        GameEngine2 tour = quitTable();
        assertEquals("the tour game is kept", 2, save()[135]);
        toFirstTournament();
        assertTrue("a new career table", GameEngine.session != tour && !GameEngine.session.headsUp);
        assertDarkBackdrop("a career table after the tour");
        leaveTable();
    }

    @Test
    public void e1_recordsScreen()
    {
        grid()[3] = 5000;
        grid()[4] = -2000;
        toMap();
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("records", GameDriver.waitForMenu(2000, 35));
        assertEquals("biggest win", 5000, GameDriver.field("biggestWinAmount"));
        assertEquals("biggest loss", 2000, GameDriver.field("biggestLossAmount"));
    }

    @Test
    public void f1_saveWrittenAndReadBackAtStart() throws Exception
    {
        // A career tournament, quit at the table: the game is kept to be resumed.
        toFirstTournament();
        GameDriver.sleep(1000);
        quitTable();

        RecordStore rs = RecordStore.openRecordStore("MHM2Save", false);
        byte[] stored = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("resumable game", 1, stored[129]);
        assertEquals("the name", "BDG", new String(stored, 9, 3));

        // A new start reads it back with the loaders of the first-launch state 19.
        GameDriver.setField("saveBuffer", null);
        ((String[]) GameDriver.field("profileNames"))[0] = "";
        grid()[0] = 0;
        GameDriver.setField("avatarCharacter", (byte) 5);
        for (String loader : new String[] {"loadSettings", "loadProgress", "loadScores", "loadUnlocks", "loadOptions",
                "loadStats"})
            GameDriver.call(loader);
        assertEquals("BDG", ((String[]) GameDriver.field("profileNames"))[0]);
        assertEquals(1 | 2 | 4 | 256 | 512, grid()[0]);
        assertEquals("the avatar", 8, anchor("avatarCharacter"));

        // The career asks first, and yes resumes the saved table.
        GameDriver.call("mOpenMenu", 0);
        GameDriver.setField("focusIndex", 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("continue saved game?", GameDriver.waitForMenu(2000, 19));
        assertEquals(323, GameDriver.field("dialogQuestionId"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resumed", GameDriver.waitForState(2000, 12, 13));
        assertEquals("the saved tournament", 0, counters()[6]);
        toTable();
        Object[] seats = (Object[]) GameEngine2.class.getDeclaredField("seats").get(GameDriver.field("session"));
        // Seat record +6 holds the avatar's place in the room (it walks on once the table runs); -1 is
        // an empty seat, which the reader leaves without an Actor.
        for (int k = 0; k < 9; k++)
            assertEquals("seat " + k, GameMain.readInt(stored, 152 + 10 * k + 6) != -1, seats[k] != null);
    }

    @Test
    public void f2_savedGameDeclinedKeptOrLost()
    {
        toTable();
        GameDriver.setField("currentMenuId", 25);
        GameDriver.call("beginTurn");
        assertTrue(GameDriver.waitForState(6000, 9));
        // Career: no, then no to "start over and lose the saved game?": the main menu, the game kept.
        GameDriver.call("mOpenMenu", 0);
        GameDriver.setField("focusIndex", 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForMenu(2000, 19));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(335, GameDriver.field("dialogQuestionId"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back on the main menu", GameDriver.waitForMenu(2000, 0));
        assertEquals("kept", 1, save()[129]);
        // Tour: no, then yes: the saved game is dropped and a fresh tour walks to its first game.
        GameDriver.call("mPushMenu", 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForMenu(2000, 19));
        assertEquals(323, GameDriver.field("dialogQuestionId"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("lost", 0, save()[129]);
        assertTrue("the tour map", GameDriver.waitForMenu(2000, 4));
        assertEquals(2, counters()[4]);
        assertTrue("the first tour game loads", GameDriver.waitForState(6000, 12, 13));
        assertEquals(0, GameDriver.field("tourOpponentIndex"));
    }

    @Test
    public void h1_deleteProfile() throws Exception
    {
        leaveTable();
        GameDriver.call("mOpenMenu", 0);
        GameDriver.call("mPushMenu", 4);
        GameDriver.call("setDialogTextIds", 111, 220, 221);
        GameDriver.call("mPushMenu", 34);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(300);
        assertEquals("", ((String[]) GameDriver.field("profileNames"))[0]);
        RecordStore rs = RecordStore.openRecordStore("MHM2Save", false);
        byte[] stored = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("no name stored", 0, stored[9]);
        assertEquals("no resumable game", 0, stored[129]);
        assertEquals(1, stored[17]);
    }

    // ---- helpers

    /** From the main menu into the career map, as its (locked) root entry would. */
    private static void toMap()
    {
        ((short[][]) GameDriver.field("menuTable"))[0][8] = 26;
        GameDriver.call("mOpenMenu", 0);
        GameDriver.setField("focusIndex", 2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the region map", GameDriver.waitForMenu(3000, 4));
    }

    /** From the main menu into the career's first tournament (region 1), with no money, at its table. */
    private static void toFirstTournament()
    {
        toMap();
        assertEquals("career", 1, counters()[4]);
        grid()[1] = 0;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        toTable();
    }

    /** Waits for the table, passing the loading screen's tips with a key. */
    private static void toTable()
    {
        for (int i = 0; i < 20 && GameMain.gameState != 16; i++)
        {
            GameDriver.sleep(1000);
            if (GameMain.gameState == 13 || GameMain.gameState == 15)
                GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("at the table", 16, GameMain.gameState);
        GameDriver.setField("timeLimitMs", 9000000L);
    }

    /**
     * Between two frames, covers the screen in magenta and draws the table's bottom layer (drawOverlay): its
     * backdrop must hide all of it and be dark, so that the table's white texts read.
     */
    private static void assertDarkBackdrop(String table)
    {
        boolean paused = GameMain.paused;
        GameDriver.hold();
        GameMain.graphics.setColor(0xFF00FF);
        GameMain.graphics.fillRect(0, 0, 240, 320);
        GameDriver.call("drawOverlay");
        int[] rgb = GameDriver.screenPixels(0, 0, 240, 320);
        GameMain.paused = paused;
        int magenta = 0, dark = 0;
        for (int c : rgb)
            if ((c & 0xFFFFFF) == 0xFF00FF)
                magenta++;
            else if ((c & 0x808080) == 0)
                dark++;
        assertEquals(table + ": pixels of the screen before", 0, magenta);
        assertTrue(table + ": a dark backdrop", dark > rgb.length * 9 / 10);
    }

    /** Quits the table with the in-game menu's quit, which keeps the game; returns the table's model. */
    private static GameEngine2 quitTable()
    {
        toTable();
        GameEngine2 table = GameEngine.session;
        GameDriver.setField("currentMenuId", 25);
        GameDriver.call("beginTurn");
        assertTrue("back in the menus", GameDriver.waitForState(6000, 9));
        return table;
    }

    /** Quits the table as quitTable does, then drops the kept game. */
    private static void leaveTable()
    {
        quitTable();
        save()[129] = 0;
    }

    /** A table game has ended: the way back to the menus, as the table's own end does. */
    private static void afterGame()
    {
        GameDriver.setField("menuLoadSource", 2);
        GameDriver.call("enterGameState", 8);
        assertTrue("statistics", GameDriver.waitForState(3000, 22));
    }

    private static void keys(char... digits)
    {
        for (char d : digits)
            GameDriver.press(d);
    }

    private static String text()
    {
        return String.valueOf(GameDriver.field("textBuffer"));
    }

    private static int anchor(String name)
    {
        return ((Byte) GameDriver.field(name)).intValue();
    }

    private static int[] grid()
    {
        return ((int[][]) GameDriver.field("profileRecords"))[0];
    }

    private static int[] counters()
    {
        return (int[]) GameDriver.field("counters4");
    }

    private static byte[] save()
    {
        return (byte[]) GameDriver.field("saveBuffer");
    }
}

/*
 * Runs the real game in the emulator through GameDriver, pressing keys and waiting for states or
 * menus. NAME_ASCENDING makes a_, b_ and c_ run in that order on one running game, so each test
 * starts where the last one left off. a_ takes a first launch to the main menu with French chosen.
 * b_ pauses and resumes at the menu and at the demo table. c_ re-enters the first-launch state to
 * read the language back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest
{
    @Test
    public void a_startsToTheMainMenuAndRemembersTheLanguage() throws Exception
    {
        // The first launch shows menu 36, the language list. One DOWN and FIRE choose its second
        // row, which the checks below find as French.
        GameDriver.start();
        assertTrue("the language list on first launch", GameDriver.waitForMenu(20000, 36));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the sound question", GameDriver.waitForState(5000, 5));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the title screen", GameDriver.waitForState(5000, 7));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the main menu", GameDriver.waitForMenu(5000, 0));
        assertEquals("the ten rows of menu 0: adverts, career, tour, classroom, help, options, credits, exit...", 10,
                ((Integer) GameDriver.field("menuItemCount")).intValue());
        // difficultyLevel holds the chosen language index here, and dialogText holds its pack
        // path.
        assertEquals("French was chosen", 1, ((Integer) GameDriver.field("difficultyLevel")).intValue());
        assertEquals("/FR", GameDriver.field("dialogText"));
    }

    @Test
    public void b_anInterruptionPausesTheGameAndTheTableReturnsToItsMenu() throws Exception
    {
        // pauseApp and startApp go through the MIDlet bridge, as a phone interruption would,
        // rather than through the game's own code.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        assertTrue(GameMain.paused);
        int tick = GameMain.tick;
        GameDriver.sleep(300);
        assertEquals("no frames while paused", tick, GameMain.tick);
        midlet.startApp();
        GameDriver.sleep(300);
        // After startApp, tick advances again and menu 0 is shown.
        assertTrue("the menu again", GameMain.tick > tick && GameDriver.waitForMenu(1000, 0));

        // From the main menu, FrontEndTest.open and two FIRE presses pass state 13 and reach the
        // demo table in state 16.
        FrontEndTest.open(0, 102);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForState(5000, 13));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the demo table", GameDriver.waitForState(15000, 16));
        GameDriver.sleep(500);
        // An interruption at the table keeps game state 16; the check is that dirty2 is set, which
        // the assert names the in-game menu.
        midlet.pauseApp();
        midlet.startApp();
        GameDriver.sleep(500);
        assertTrue("the in-game menu", ((Boolean) GameDriver.field("dirty2")).booleanValue());
        assertEquals(16, GameMain.gameState);
    }

    @Test
    public void c_aSecondStartReadsTheLanguageBack() throws Exception
    {
        // A second start runs the first-launch state again: the stored language skips the list.
        GameDriver.call("enterGameState", 19);
        // Either state 4 or state 5 counts, since the stored language means the list is not shown.
        assertTrue("straight to the sound question", GameDriver.waitForState(5000, 4, 5));
        assertEquals(1, ((Integer) GameDriver.field("difficultyLevel")).intValue());
    }
}

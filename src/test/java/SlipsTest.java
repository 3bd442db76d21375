import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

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
        GameDriver.startToTheMainMenu();
        hold();
    }

    @AfterClass
    public static void release()
    {
        GameMain.paused = false;
    }

    private static void hold()
    {
        GameMain.paused = true;
        GameDriver.sleep(200);
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception
    {
        Method m = GameEngine.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static void set(String name, Object value) throws Exception
    {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameDriver.game(), value);
    }

    @Test
    public void conditionalSectionsAfterAPlainCodeAreResolved() throws Exception
    {
        Class<?>[] types = {String.class, boolean.class};
        assertEquals("A %d B c", call(GameDriver.game(), "expandCodes", types, "A %d B %Yc%Hd%E", true));
        assertEquals("A %d B d", call(GameDriver.game(), "expandCodes", types, "A %d B %Yc%Hd%E", false));
    }

    @Test
    public void aPushAtTheDeepestLevelStaysInsideTheMenuStack() throws Exception
    {
        int[] queue = (int[]) GameDriver.field("actionQueue");
        int[] before = queue.clone();
        set("stackTop", 9);
        try
        {
            call(GameDriver.game(), "mPushMenu", new Class<?>[] {int.class}, 1);
        }
        finally
        {
            set("stackTop", 0);
        }
        assertTrue("no menu is set past the ten levels", java.util.Arrays.equals(before, queue));
    }

    @Test
    public void aWonTourGameMovesOnToTheNextOpponent() throws Exception
    {
        int[] counters4 = (int[]) GameDriver.field("counters4");
        counters4[4] = 2;
        set("bonus", 1);
        set("retryCount3", 0);
        set("cursorSpeed", 2);
        call(GameDriver.game(), "mInitRes2", new Class<?>[] {int.class}, 10);
        int[] queue = (int[]) GameDriver.field("actionQueue");
        int top = (Integer) GameDriver.field("stackTop");
        assertEquals("the second opponent is next", 1, GameDriver.field("retryCount3"));
        assertEquals("the tour map shows", 26, queue[top]);
        counters4[4] = 0;
        set("cursorSpeed", 0);
        call(GameDriver.game(), "mOpenMenu", new Class<?>[] {int.class}, 0);
    }

    @Test
    public void aHundredPercentPlotsAtTheTopOfTheChart() throws Exception
    {
        int[] counters4 = (int[]) GameDriver.field("counters4");
        int[] row = ((int[][]) GameDriver.field("grid"))[(Integer) GameDriver.field("gridSize")];
        int[] saved = row.clone();
        counters4[4] = 1;
        row[2] = 2;
        for (int k = 23; k < 28; k++)
            row[k] = 100;
        set("needsRedraw2", true);
        call(GameDriver.game(), "drawResults", new Class<?>[0]);
        Field f = GameMain.class.getDeclaredField("screenImage");
        f.setAccessible(true);
        int[] rgb = new int[1];
        // 320 / 3 = 106 is the top of the scale; the curves are drawn 8 pixels lower.
        ((Image) f.get(null)).getRGB(rgb, 0, 1, 100, 106 + 8, 1, 1);
        assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
        System.arraycopy(saved, 0, row, 0, row.length);
        counters4[4] = 0;
    }

    @Test
    public void theHandsPlayedComeBackFromTheSave() throws Exception
    {
        call(GameDriver.game(), "restoreSelection", new Class<?>[0]);
        GameMain.paused = false;
        call(GameDriver.game(), "setPhase", new Class<?>[] {int.class}, 12);
        assertTrue("a quick game at the table", GameDriver.waitForState(30000, 16));
        hold();
        GameEngine2 session = (GameEngine2) GameDriver.field("session");
        session.moveCount = 7;
        session.seats[0].action = 1;
        session.seats[0].direction = 2;
        session.seats[0].frame = 3;
        call(GameDriver.game(), "writeSaveData", new Class<?>[] {boolean.class}, true);
        // Resuming the saved game rebuilds the table from the save.
        set("hasScript", true);
        call(GameDriver.game(), "runCommand", new Class<?>[] {int.class}, 1);
        assertEquals(7, ((GameEngine2) GameDriver.field("session")).moveCount);
    }

    @Test
    public void ninetyPercentGetsTheSecondRating() throws Exception
    {
        Class<?>[] types = {int.class};
        assertEquals(0, call(null, "scoreBand", types, 95));
        assertEquals(1, call(null, "scoreBand", types, 92));
        assertEquals(2, call(null, "scoreBand", types, 85));
    }
}

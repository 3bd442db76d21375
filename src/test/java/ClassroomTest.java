import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The classroom behind the demo lock, in one game run: the tests follow each other (name order). The
 * lock is passed from the test only, by pushing the classroom's menu row (89) the locked root entry
 * stands for, after giving the profile a name and a look through the game's own methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassroomTest
{
    @Test
    public void a_lessonListOpensTheFirstLessonThroughTheLoader() throws Exception
    {
        GameDriver.startToTheMainMenu();
        call("setSlotName", "Ann", 0);
        call("restoreSelection");
        call("mPushMenu", 89);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("classroom overview", GameDriver.waitForMenu(3000, 49));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("first visit: the avatar look", GameDriver.waitForMenu(3000, 10));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("lesson 1 intro", GameDriver.waitForMenu(3000, 50));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("lesson 1 pages", GameDriver.waitForMenu(3000, 51));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("staged loader", GameDriver.waitForState(3000, 26));
        assertTrue("the lesson", GameDriver.waitForState(10000, 34));
        assertEquals(0, intField("worldIndex"));
        assertEquals(0, intField("stageIndex"));
    }

    @Test
    public void b_lessonTypesTheTeacherLineStopsAtHashAndDrivesTheTable() throws Exception
    {
        long end = System.currentTimeMillis() + 6000;
        while (intField("countdownMs") >= 0 && System.currentTimeMillis() < end)
            GameDriver.sleep(20);
        GameDriver.press(GameDriver.FIRE);
        // The first line's table script: seat 3 highlighted, seat 2 bets 50.
        assertEquals(8, intField("hintMask") & 8);
        assertEquals(50, ((int[]) GameDriver.field("slotCounters"))[2]);
        waitFor(5000, "lineEnded", Boolean.TRUE);
        String line = (String) GameDriver.field("currentLine");
        assertTrue("typing stops at the '#' pause", line.indexOf('#') > 0);
        assertEquals("one glossary link on the line", 1, intField("captureCount"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(300);
        assertEquals(-1, ((String) GameDriver.field("currentLine")).indexOf('#'));
    }

    @Test
    public void c_glossaryOpensFromTheLessonAndReturnsThere() throws Exception
    {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("glossary", GameDriver.waitForState(3000, 50, 51));
        if (GameMain.gameState == 50)
            GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForState(3000, 51));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back in the lesson", GameDriver.waitForState(3000, 34));
    }

    @Test
    public void d_quizIsAnsweredScoredAndItsBestSaved() throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (GameMain.gameState == 34 && System.currentTimeMillis() < end)
            GameDriver.press(GameDriver.FIRE);
        assertTrue("the quiz", GameDriver.waitForState(3000, 37));
        end = System.currentTimeMillis() + 60000;
        while (GameMain.gameState == 37 && System.currentTimeMillis() < end)
        {
            int phase = intField("phase4");
            if (phase == 3 || phase == 5 || phase == 6 || phase == 7)
                GameDriver.press(GameDriver.FIRE);
            else
                GameDriver.sleep(100);
        }
        assertTrue("results", GameDriver.waitForState(3000, 39));
        assertEquals(5, intField("levelCount"));
        byte[] best = (byte[]) GameDriver.field("answerTable");
        assertTrue("best score kept", best[0] > 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        waitFor(3000, "menuState", 1);
        waitFor(3000, "blinkTicks", 6);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("retry quiz", GameDriver.waitForState(5000, 26));
        assertTrue(GameDriver.waitForState(10000, 37));
        assertEquals(0, intField("levelCount"));
    }

    @Test
    public void e_practiceScoresTheVoteAndSavesItsBest() throws Exception
    {
        // As the practice page's start entry does.
        setField("worldIndex", ((int[]) GameDriver.field("flags2")).length - 1);
        setField("stageIndex", 0);
        setField("layoutY", 42);
        setField("loopCount", 1);
        call("setPhase", 25);
        assertTrue("stage banner", GameDriver.waitForState(10000, 43));
        GameDriver.press(GameDriver.FIRE);
        waitFor(3000, "phase4", 1);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("practice results", GameDriver.waitForState(3000, 48));
        assertEquals(1, intField("totalScoreA"));
        assertEquals(1, intField("totalScoreB"));
        int entry = ((Integer) call("computeOffset", 3, 0)).intValue();
        assertEquals(100, ((byte[]) GameDriver.field("answerTable"))[entry]);
    }

    private static int intField(String name)
    {
        return ((Number) GameDriver.field(name)).intValue();
    }

    private static void waitFor(long ms, String name, Object value)
    {
        long end = System.currentTimeMillis() + ms;
        while (!String.valueOf(GameDriver.field(name)).equals(String.valueOf(value)) && System.currentTimeMillis() < end)
            GameDriver.sleep(20);
        assertEquals(name, String.valueOf(value), String.valueOf(GameDriver.field(name)));
    }

    private static void setField(String name, int value) throws Exception
    {
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class)
            f.setByte(GameDriver.game(), (byte) value);
        else
            f.setInt(GameDriver.game(), value);
    }

    private static Object call(String name, Object... args) throws Exception
    {
        for (Method m : GameEngine.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(GameDriver.game(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class GameStartTest
{
    @Test
    public void startsToTheMainMenuAndRemembersTheLanguage() throws Exception
    {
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
                ((Integer) GameDriver.field("itemCount2")).intValue());
        assertEquals("French was chosen", 1, ((Integer) GameDriver.field("difficultyLevel")).intValue());
        assertEquals("/FR", GameDriver.field("dialogText"));

        // A second start runs the first-launch state again: the stored language skips the list.
        Method setPhase = GameEngine.class.getDeclaredMethod("setPhase", int.class);
        setPhase.setAccessible(true);
        setPhase.invoke(GameDriver.game(), 19);
        assertTrue("straight to the sound question", GameDriver.waitForState(5000, 4, 5));
        assertEquals(1, ((Integer) GameDriver.field("difficultyLevel")).intValue());
    }
}

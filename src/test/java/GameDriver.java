import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host, as the README's headless command does,
 * and drives it with the emulator's key events. Each test class runs in a JVM of its own (pom.xml), so
 * every class starts a fresh game.
 */
final class GameDriver
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    static void start()
    {
        if (started)
            return;
        started = true;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "GloftMHM2.jad", "GloftMHM2"});
    }

    /** Starts the game and takes the first launch to the main menu: English, no sound, the title. */
    static void startToTheMainMenu()
    {
        start();
        check(waitForMenu(20000, 36));
        press(FIRE);
        check(waitForState(5000, 5));
        press(FIRE);
        check(waitForState(5000, 7));
        press(FIRE);
        check(waitForMenu(5000, 0));
    }

    private static void check(boolean reached)
    {
        if (!reached)
            throw new AssertionError("stopped in state " + GameMain.gameState);
    }

    static GameEngine game()
    {
        return GameEngine.getInstance();
    }

    /** Presses and releases a key, each held for a few frames of the game loop. */
    static void press(int keyCode)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(150);
        display.keyReleased(keyCode);
        sleep(150);
    }

    /** Waits until the top-level state is one of the given ones; returns whether it got there. */
    static boolean waitForState(long ms, int... states)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            for (int s : states)
                if (GameMain.gameState == s)
                    return true;
            sleep(20);
        }
        return false;
    }

    /** Waits until the menu with the given id is open (state 9). */
    static boolean waitForMenu(long ms, int menuId)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (GameMain.gameState == 9 && game() != null && game().cardCount == menuId)
                return true;
            sleep(20);
        }
        return false;
    }

    /** Reads a field of the game (static or of the running GameEngine) by name. */
    static Object field(String name)
    {
        try
        {
            Field f = GameEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /** Writes a field of the game (static or of the running GameEngine) by name. */
    static void setField(String name, Object value)
    {
        try
        {
            Field f = GameEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game(), value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }
}

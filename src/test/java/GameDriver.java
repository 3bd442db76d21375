import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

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

    /**
     * The time a wait of ms gives up at. On a busy machine of two cores the game's loaders (a System.gc and
     * 20 ms sleep a step) were seen to take twice their usual time, so every wait allows four times its figure.
     */
    static long deadline(long ms)
    {
        return System.currentTimeMillis() + 4 * ms;
    }

    /** Waits until the condition holds; returns whether it did before the deadline of ms. */
    static boolean waitFor(long ms, BooleanSupplier condition)
    {
        for (long end = deadline(ms); System.currentTimeMillis() < end; sleep(20))
            if (condition.getAsBoolean())
                return true;
        return false;
    }

    /** Waits until the top-level state is one of the given ones; returns whether it got there. */
    static boolean waitForState(long ms, int... states)
    {
        return waitFor(ms, () -> {
            for (int s : states)
                if (GameMain.gameState == s)
                    return true;
            return false;
        });
    }

    /** Waits until the menu with the given id is open (state 9). */
    static boolean waitForMenu(long ms, int menuId)
    {
        return waitFor(ms, () -> GameMain.gameState == 9 && game() != null && game().currentMenuId == menuId);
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

    /**
     * Stops the game loop after the frame it is in: returns once its thread sleeps in GameMain.run itself,
     * with GameMain.paused set, so that no frame runs until the caller clears it.
     */
    static void hold()
    {
        GameMain.paused = true;
        Thread loop;
        try
        {
            Field f = GameMain.class.getDeclaredField("loopThread");
            f.setAccessible(true);
            loop = (Thread) f.get(null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        for (long end = deadline(2000); loop != null && System.currentTimeMillis() < end; sleep(1))
        {
            StackTraceElement[] stack = loop.getStackTrace();
            int i = 0;
            while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread"))
                i++;
            if (i > 0 && i < stack.length && stack[i].getClassName().equals("GameMain")
                    && stack[i].getMethodName().equals("run"))
                return;
        }
    }

    /** The pixels of the game's screen image in the given rectangle, row by row. */
    static int[] screenPixels(int x, int y, int w, int h)
    {
        int[] rgb = new int[w * h];
        try
        {
            Field f = GameMain.class.getDeclaredField("screenImage");
            f.setAccessible(true);
            ((javax.microedition.lcdui.Image) f.get(null)).getRGB(rgb, 0, w, x, y, w, h);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        return rgb;
    }

    /** Waits until sound channel 0 holds the player of track 0 (on) or none (off). */
    static boolean waitForMusic(boolean on) throws Exception
    {
        Field active = SoundPlayer.class.getDeclaredField("activePlayers");
        Field loaded = SoundPlayer.class.getDeclaredField("loadedPlayers");
        active.setAccessible(true);
        loaded.setAccessible(true);
        for (int i = 0; i < 100; i++, sleep(20))
        {
            Object player = ((Object[]) active.get(null))[0];
            if (on ? player != null && player == ((Object[]) loaded.get(null))[0] : player == null)
                return true;
        }
        return false;
    }

    /** Calls a method of the game by name between two frames of its loop. */
    static Object call(String name, Object... args)
    {
        boolean paused = GameMain.paused;
        hold();
        try
        {
            for (Method m : GameEngine.class.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(game(), args);
                }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getCause() != null ? e.getCause().toString() : e.toString());
        }
        finally
        {
            GameMain.paused = paused;
        }
        throw new RuntimeException("no method " + name);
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

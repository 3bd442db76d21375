/*
 * Runs the game on a 240x320 off-screen image that a loop thread updates about every 50 ms and
 * copies to the canvas, with hooks a subclass overrides for each frame, pause and resume. Key
 * events arrive on the UI thread and are recorded under keyLock. Once per frame latchKeys turns
 * them into keyStates, which the frame code reads. Texts and binary packs are read from class-path
 * resources into static tables. setup must run before start, because start uses the display and
 * the loop draws into the image setup creates; the loop ends once gameState drops below zero.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The framework canvas: the game loop in its own thread, the key latch, the screen image and its
 * drawing helpers, the text tables, the resource packs and the byte, random and fixed-point helpers.
 * GameEngine extends it and overrides the hooks (attach, updateFrame, activate, onHidden, onShown,
 * refresh, openLink, release).
 *
 * Text files: root + lang + "/" + section (for example "/0/EN/2"), one string per line, line n is id n;
 * the two characters \n stand for a line break. A part of a section is root + lang + "/" + section + "_"
 * + part and fills ids 543 and up.
 * Packs: int count, int offset[count + 1] (from the end of the header), then the entries; an object
 * entry is a tag byte (1 byte[], 2 short[], 3 int[], 4 byte[][], 5 short[][], 6 int[][]) and its data,
 * every array an int length (-1 for a null row) and its values. All numbers are little-endian.
 */
public class GameMain extends Canvas implements Runnable
{
    /**
     * The loop runs while this is zero or more; cleanup sets it to -1, so run exits after its
     * current sleep.
     */
    static int gameState;
    static int previousPhase;
    static boolean paused;
    /**
     * True only during the first frame after activate, so updateFrame can tell a resumed frame;
     * run clears it after every frame.
     */
    static boolean pauseRequested;
    /**
     * A URL to open once the current frame ends; run nulls it before calling openLink, so each
     * value is opened once.
     */
    static String statusText;
    /**
     * Milliseconds since the previous updated frame, clamped to 0..200, so after a 350 ms stall
     * the frame sees 200.
     */
    static int frameTime;
    static int tick;
    /**
     * Indexed by game key and written by latchKeys: -1 on the frame of a press, 0 when up or
     * during the first HOLD_FRAMES frames of a hold, then 1, 2, 3 and on while still down.
     */
    static int[] keyStates = new int[20];
    static Graphics graphics;

    private static GameMain game;
    private static MIDlet midletRef;
    private static Display displayRef;
    private static Image screenImage;
    private static Thread loopThread;
    private static long lastFrame;
    private static Random rnd = new Random();

    /**
     * Guards the key arrays and lastPressed, which keyPressed and keyReleased write on the UI
     * thread while latchKeys reads them on the loop thread.
     */
    private static final Object keyLock = new Object();
    private static final boolean[] keyDown = new boolean[20];
    private static final boolean[] keyPressEvent = new boolean[20];
    private static final boolean[] keyWasDown = new boolean[20];
    private static final boolean[] keyReleasedNow = new boolean[20];
    // Frames each key has been down since its press; a plain press (up to 300 ms) is not a hold.
    private static final int[] keyDownFrames = new int[20];
    private static final int HOLD_FRAMES = 6;
    /**
     * Key pressed most recently since the last latch; latchKeys turns it into currentKey and
     * resets it to -1.
     */
    private static int lastPressed = -1;
    private static int currentKey = -1;
    /**
     * Up to 32 (code, game key, game-action flag) entries filled in order by mapKey; gameKey takes
     * the first match.
     */
    private static int[] mapCodes = new int[32];
    private static int[] mapKeys = new int[32];
    private static boolean[] mapActions = new boolean[32];
    private static int mapCount;

    private static String textRoot = "/0";
    private static String textEncoding = "ISO-8859-1";
    private static String[] texts = new String[0];
    /**
     * Id of the first line of a section part in the text table.
     */
    private static final int PART_BASE = 543;

    private static byte[] packData;
    private static int packCount;

    public GameMain()
    {
        game = this;
    }

    // ---- life cycle

    public void attach(Object midlet, Object display)
    {
        setup(midlet, display);
    }

    protected void setup(Object midlet, Object display)
    {
        midletRef = (MIDlet) midlet;
        displayRef = (Display) display;
        setFullScreenMode(true);
        // Same size that screenWidth and screenHeight report; every drawing helper draws into this
        // image and paint copies it to the canvas.
        screenImage = Image.createImage(240, 320);
        graphics = screenImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        rnd = new Random();
        keyStates = new int[20];
        textRoot = "/0";
        textEncoding = "ISO-8859-1";
    }

    public void init()
    {
        gameState = 0;
        previousPhase = 0;
        tick = 0;
        paused = false;
        pauseRequested = false;
        clearKeys();
    }

    public void start()
    {
        // Setting the canvas again while it is shown would hide it (and so pause the game) once more.
        if (displayRef.getCurrent() != game)
            displayRef.setCurrent(game);
        // The first start creates the loop thread; later starts, after the MIDlet was paused, only
        // resume.
        if (loopThread == null)
        {
            lastFrame = System.currentTimeMillis();
            loopThread = new Thread(game);
            loopThread.start();
        }
        else
        {
            resume();
        }
    }

    public void pause()
    {
        // onHidden runs once per pause; a second hide while already paused does nothing.
        if (!paused)
            game.onHidden();
    }

    private void resume()
    {
        // Does nothing unless paused, so showNotify on a running game does not clear the keys.
        if (paused)
        {
            game.onShown();
            game.activate();
        }
    }

    public void updateFrame()
    {
    }

    public void activate()
    {
        // Clears keys so a key held while hidden does not count as a fresh press, and restarts the
        // frame clock so the first frameTime after a pause is small instead of the 200 clamp.
        paused = false;
        pauseRequested = true;
        clearKeys();
        lastFrame = System.currentTimeMillis();
    }

    public void onHidden()
    {
        paused = true;
        // A sound failure is swallowed so the game still ends up marked paused.
        try
        {
            SoundPlayer.stopAll();
        }
        catch (Throwable e)
        {
        }
    }

    public void onShown()
    {
    }

    protected void refresh()
    {
        repaint();
    }

    public void openLink(String url)
    {
        try
        {
            midletRef.platformRequest(url);
        }
        catch (Exception e)
        {
        }
    }

    public void cleanup()
    {
        gameState = -1;
        closePack();
    }

    public void release()
    {
        if (gameState >= 0)
            cleanup();
        // Ends the MIDlet through its static instance; cleanup is skipped when gameState already
        // shows it ran.
        GloftMHM2.instance.destroyApp(true);
    }

    public void run()
    {
        while (gameState >= 0)
        {
            long t0 = System.currentTimeMillis();
            if (!paused)
            {
                frameTime = (int) Math.max(0, Math.min(200, t0 - lastFrame));
                lastFrame = t0;
                tick++;
                // Keys are latched before updateFrame, so the whole frame sees one fixed key state
                // while new events keep arriving.
                latchKeys();
                try
                {
                    // An exception in one frame is printed and the loop goes on with the next one.
                    game.updateFrame();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                pauseRequested = false;
                if (statusText != null)
                {
                    String url = statusText;
                    statusText = null;
                    game.openLink(url);
                }
                // serviceRepaints waits until the pending paint is done, so the next frame draws
                // only after this image was copied.
                flushScreen();
            }
            try
            {
                // Aims at 50 ms per frame counting the frame's own time, but always sleeps at
                // least 10 ms: a 45 ms frame sleeps 10. While paused the loop still wakes about
                // every 50 ms.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - t0)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        if (screenImage != null)
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify()
    {
        resume();
        refresh();
    }

    protected void hideNotify()
    {
        pause();
    }

    protected void sizeChanged(int w, int h)
    {
        refresh();
    }

    // ---- keys

    protected void keyPressed(int code)
    {
        int k = gameKey(code);
        // Codes that neither the map nor a game action cover give -1 and are ignored; game key 0
        // is never set.
        if (k <= 0)
            return;
        synchronized (keyLock)
        {
            keyDown[k] = true;
            keyPressEvent[k] = true;
            lastPressed = k;
        }
    }

    protected void keyReleased(int code)
    {
        int k = gameKey(code);
        if (k <= 0)
            return;
        synchronized (keyLock)
        {
            keyDown[k] = false;
        }
    }

    // The map first; a code it lacks reaches the d-pad slots (mapped with the flag set) through its
    // game action.
    private int gameKey(int code)
    {
        for (int i = 0; i < mapCount; i++)
            if (mapCodes[i] == code)
                return mapKeys[i];
        int action;
        try
        {
            // getGameAction may throw for a code the device does not know; that key is then
            // ignored.
            action = getGameAction(code);
        }
        catch (Exception e)
        {
            return -1;
        }
        // Actions other than these five give 0, which skips the second search.
        int raw = action == UP ? -1 : action == DOWN ? -2 : action == LEFT ? -3 : action == RIGHT ? -4 : action == FIRE ? -5 : 0;
        for (int i = 0; raw != 0 && i < mapCount; i++)
            if (mapCodes[i] == raw && mapActions[i])
                return mapKeys[i];
        return -1;
    }

    /**
     * Example with the key held from a press: frame 1 gives -1, frames 2 to 7 (keyDownFrames 1 to
     * 6) give 0, frame 8 gives 1, frame 9 gives 2. On the first frame the key is up,
     * keyReleasedNow is true for that frame only.
     */
    static void latchKeys()
    {
        synchronized (keyLock)
        {
            for (int k = 1; k < 20; k++)
            {
                keyReleasedNow[k] = false;
                if (keyPressEvent[k])
                {
                    keyPressEvent[k] = false;
                    keyStates[k] = -1;
                    keyDownFrames[k] = 0;
                }
                else if (keyDown[k])
                {
                    keyStates[k] = ++keyDownFrames[k] <= HOLD_FRAMES ? 0 : keyStates[k] < 0 ? 1 : keyStates[k] + 1;
                }
                else
                {
                    keyStates[k] = 0;
                    keyReleasedNow[k] = keyWasDown[k];
                }
                // A press and release between two latches leaves keyDown false, but counting the
                // -1 here still reports the release on the next frame.
                keyWasDown[k] = keyDown[k] || keyStates[k] == -1;
            }
            // getKey reports the last pressed key only on the frame it was freshly pressed; on
            // every other frame it gives -1.
            currentKey = lastPressed > 0 && keyStates[lastPressed] == -1 ? lastPressed : -1;
            lastPressed = -1;
        }
    }

    static void resetKeyMap()
    {
        mapCount = 0;
    }

    static void mapKey(boolean gameAction, int keyCode, int gameKey)
    {
        // Once 32 entries exist, further mappings are dropped.
        if (mapCount == mapCodes.length)
            return;
        mapCodes[mapCount] = keyCode;
        mapKeys[mapCount] = gameKey;
        mapActions[mapCount] = gameAction;
        mapCount++;
    }

    static boolean isKeyPressed(int k)
    {
        return keyStates[k] < 0;
    }

    static boolean isKeyHeld(int k)
    {
        return keyStates[k] > 0;
    }

    static boolean isKeyReleased(int k)
    {
        return keyReleasedNow[k];
    }

    static void clearKeys()
    {
        // A key still down after a clear counts as held from the next frame (the step of a ramp repeats).
        for (int k = 0; k < keyStates.length; k++)
        {
            keyStates[k] = 0;
            keyDownFrames[k] = HOLD_FRAMES;
        }
        currentKey = -1;
    }

    static int getKey()
    {
        return currentKey;
    }

    // ---- drawing

    static void flushScreen()
    {
        if (game != null)
        {
            game.repaint();
            game.serviceRepaints();
        }
    }

    static int screenWidth()
    {
        return 240;
    }

    static int screenHeight()
    {
        return 320;
    }

    static void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX()
    {
        return graphics.getClipX();
    }

    static int getClipY()
    {
        return graphics.getClipY();
    }

    static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    static int currentColor()
    {
        return graphics.getColor();
    }

    // ---- text

    static void setResourceRoot(String root)
    {
        textRoot = root;
    }

    static void setEncoding(String enc)
    {
        textEncoding = enc;
    }

    static void loadTextPack(String lang, int section)
    {
        // Replaces the whole table; ids from an earlier section or part are gone.
        texts = readLines(textRoot + lang + "/" + section);
    }

    static void loadTextSection(String lang, int section, int part)
    {
        // The section itself is loaded too: practice is entered with another section current.
        texts = readLines(textRoot + lang + "/" + section);
        String[] lines = readLines(textRoot + lang + "/" + section + "_" + part);
        // Ids below 543 that the section lacks stay null and read as ""; section lines from 543 up
        // are dropped. A 600-line section and a 10-line part give ids 0 to 552.
        String[] all = new String[PART_BASE + lines.length];
        System.arraycopy(texts, 0, all, 0, Math.min(PART_BASE, texts.length));
        System.arraycopy(lines, 0, all, PART_BASE, lines.length);
        texts = all;
    }

    static String getText(int id)
    {
        // Ids of -1000 and below are button labels from GameEngine, not lines of the table.
        if (id <= -1000)
            return GameEngine.getButtonLabel(id);
        // Negative ids above -1000, ids past the table and gaps left by loadTextSection all give
        // "".
        if (id < 0 || id >= texts.length || texts[id] == null)
            return "";
        return texts[id];
    }

    private static String[] readLines(String name)
    {
        byte[] data = readResource(name);
        // A missing file gives an empty table, so getText then returns "" for every id above
        // -1000.
        if (data == null)
            return new String[0];
        String all;
        try
        {
            all = new String(data, textEncoding);
        }
        catch (Exception e)
        {
            // An unsupported encoding name falls back to the platform default.
            all = new String(data);
        }
        // Newlines plus one, so a file ending in a newline has a last, empty line with its own id.
        int count = 1;
        for (int i = 0; i < all.length(); i++)
            if (all.charAt(i) == '\n')
                count++;
        String[] lines = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++)
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            String line = all.substring(start, end);
            // Drops the carriage return of CRLF files so both line endings give the same strings.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            StringBuffer sb = new StringBuffer(line.length());
            for (int i = 0; i < line.length(); i++)
            {
                char c = line.charAt(i);
                // "A\nB" written with a backslash and n becomes A, a line break, B; a backslash
                // not followed by n is kept as is.
                if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
                {
                    sb.append('\n');
                    i++;
                }
                else
                    sb.append(c);
            }
            lines[n] = sb.toString();
            start = end + 1;
        }
        return lines;
    }

    private static byte[] readResource(String name)
    {
        try
        {
            InputStream in = GameMain.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    // ---- packs

    static void openPack(String name)
    {
        closePack();
        packData = readResource(name);
        // The count is the first int; a missing file, one shorter than 4 bytes or a count of 0
        // leaves no pack open, so readEntry returns null.
        packCount = packData == null || packData.length < 4 ? 0 : readInt(packData, 0);
        if (packCount == 0)
            packData = null;
    }

    static byte[] readEntry(int i)
    {
        if (packData == null || i < 0 || i >= packCount)
            return null;
        // Offsets count from the end of the header: with count 2 the header is 16 bytes, and entry
        // 1 spans 16 + offset[1] up to 16 + offset[2].
        int base = 4 + 4 * (packCount + 1);
        int start = readInt(packData, 4 + 4 * i);
        int end = readInt(packData, 8 + 4 * i);
        byte[] entry = new byte[end - start];
        System.arraycopy(packData, base + start, entry, 0, entry.length);
        return entry;
    }

    static Object readPackObject(int i)
    {
        byte[] b = readEntry(i);
        if (b == null)
            return null;
        int tag = b[0];
        // A one-element array so readArray can advance the read position shared by all rows.
        int[] pos = {1};
        if (tag <= 3)
            return readArray(b, pos, tag);
        int rows = readInt(b, pos[0]);
        pos[0] += 4;
        // Tags 4, 5 and 6 are tables whose rows are read as kinds 1, 2 and 3 (tag - 3); each row
        // carries its own length, so rows may differ in length or be null.
        Object[] table = tag == 4 ? (Object[]) new byte[rows][] : tag == 5 ? (Object[]) new short[rows][] : new int[rows][];
        for (int r = 0; r < rows; r++)
            table[r] = readArray(b, pos, tag - 3);
        return table;
    }

    private static Object readArray(byte[] b, int[] pos, int kind)
    {
        int n = readInt(b, pos[0]);
        pos[0] += 4;
        // A null row consumes only its 4-byte length.
        if (n < 0)
            return null;
        int size = kind == 1 ? 1 : kind == 2 ? 2 : 4;
        byte[] bytes = kind == 1 ? new byte[n] : null;
        short[] shorts = kind == 2 ? new short[n] : null;
        int[] ints = kind == 3 ? new int[n] : null;
        for (int k = 0; k < n; k++, pos[0] += size)
        {
            if (kind == 1)
                bytes[k] = b[pos[0]];
            else if (kind == 2)
                shorts[k] = readShort(b, pos[0]);
            else
                ints[k] = readInt(b, pos[0]);
        }
        return kind == 1 ? (Object) bytes : kind == 2 ? (Object) shorts : ints;
    }

    static void closePack()
    {
        packData = null;
        packCount = 0;
    }

    /**
     * Insertion sort of indices by ascending key; the strict > keeps equal keys in index order,
     * and keys itself is not changed. Keys {5, 1, 5} give {1, 0, 2}.
     */
    static int[] sortIndices(int[] keys)
    {
        int[] order = new int[keys.length];
        for (int i = 0; i < order.length; i++)
        {
            int j = i;
            while (j > 0 && keys[order[j - 1]] > keys[i])
            {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    // ---- bytes, little-endian

    static byte readByte(byte[] b, int off)
    {
        return b[off];
    }

    static short readShort(byte[] b, int off)
    {
        // The low byte is masked and the high byte keeps its sign: bytes 0xFE, 0xFF give -2.
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    static int readInt(byte[] b, int off)
    {
        // The top byte is left unmasked so its sign becomes the sign of the int.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static void writeByte(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
    }

    static void writeShort(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
        // Only the low 16 bits are stored; the casts drop the rest.
        b[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] b, int off, int v)
    {
        // Low half first, then the high half taken by v >> 16.
        writeShort(b, off, v);
        writeShort(b, off + 2, v >> 16);
    }

    // ---- random numbers, fixed point, device

    static int randomInt(int lo, int hi)
    {
        // lo is inclusive and hi exclusive: randomInt(3, 6) gives 3, 4 or 5; hi <= lo always gives
        // lo.
        return hi <= lo ? lo : lo + rnd.nextInt(hi - lo);
    }

    static int randomBound(int n)
    {
        // Gives 0 to |n| - 1, ignoring the sign of n: randomBound(-4) gives 0 to 3.
        return n == 0 ? 0 : rnd.nextInt(Math.abs(n));
    }

    static void setRandomSeed(long seed)
    {
        rnd.setSeed(seed);
    }

    static int toFixed(int x)
    {
        // Eight fraction bits: 3 becomes 768.
        return x << 8;
    }

    static int fromFixed(int f)
    {
        // The arithmetic shift rounds down: -128, minus one half, gives -1.
        return f >> 8;
    }

    static void freeMemory()
    {
        System.gc();
    }

    static void vibrate(int ms)
    {
        if (displayRef != null)
            displayRef.vibrate(ms);
    }
}

/*
 * Tests GameMain's static helpers: frame-by-frame key latching, text lookup from language packs,
 * reading pack entries, little-endian number coding, random ranges and index sorting. All tests
 * share one canvas and one key map, both built once in setUp. Each key test feeds device codes
 * through keyPressed and keyReleased on the canvas. It then calls latchKeys to step one frame
 * before reading keyStates, so a change only shows after the next latch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMainTest
{
    /**
     * Built once in setUp and shared by every test; only the key tests use it, to deliver device
     * key events.
     */
    private static GameMain canvas;

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The device is set up before GameMain is constructed, so the canvas is built on it.
        AnimationTest.setUpDevice();
        canvas = new GameMain();
        // Starting from an empty map leaves only the two mappings below: device code -5 to slot 5
        // and 35 to slot 17. Any other code, such as 99, stays unmapped.
        GameMain.resetKeyMap();
        GameMain.mapKey(true, -5, 5);
        GameMain.mapKey(false, 35, 17);
    }

    @Test
    public void keysReadNegativeOnThePressFrameThenCountOnceHeldLongerThanAPress()
    {
        // On the frame the press is latched, the slot reads -1. isKeyPressed is true and getKey
        // names slot 5.
        canvas.keyPressed(-5);
        GameMain.latchKeys();
        assertEquals(-1, GameMain.keyStates[5]);
        assertTrue(GameMain.isKeyPressed(5));
        assertEquals(5, GameMain.getKey());
        // A plain press lasts up to 300 ms (six frames): not yet held, so a message it opens stays.
        for (int frame = 1; frame <= 6; frame++)
        {
            GameMain.latchKeys();
            assertEquals(0, GameMain.keyStates[5]);
        }
        // Once the six plain-press frames have passed, getKey no longer reports the key.
        assertEquals(-1, GameMain.getKey());
        GameMain.latchKeys();
        // The seventh latch after the press starts the held count at 1, and each further latch
        // adds one.
        assertEquals(1, GameMain.keyStates[5]);
        assertTrue(GameMain.isKeyHeld(5));
        GameMain.latchKeys();
        assertEquals(2, GameMain.keyStates[5]);
        // A cleared key that is still down counts on from 1 and is never pressed again.
        GameMain.clearKeys();
        GameMain.latchKeys();
        assertEquals(1, GameMain.keyStates[5]);
        // Release and latch so the key is up before the next press.
        canvas.keyReleased(-5);
        GameMain.latchKeys();
        // A press cleared on its own frame (a step of a ramp) is held from the next frame on.
        canvas.keyPressed(-5);
        GameMain.latchKeys();
        GameMain.clearKeys();
        GameMain.latchKeys();
        assertEquals(1, GameMain.keyStates[5]);
        canvas.keyReleased(-5);
        GameMain.latchKeys();
        // The latch after a release reads 0, and isKeyReleased is true for that one frame only;
        // the next latch drops it.
        assertEquals(0, GameMain.keyStates[5]);
        assertTrue(GameMain.isKeyReleased(5));
        GameMain.latchKeys();
        assertFalse(GameMain.isKeyReleased(5));
    }

    @Test
    public void aTapWithinOneFrameIsStillSeenAndUnmappedKeysAreIgnored()
    {
        // Press and release of 35 both arrive before the latch, with the unmapped 99 among them.
        // The latch still records the tap as a press in slot 17.
        canvas.keyPressed(35);
        canvas.keyReleased(35);
        canvas.keyPressed(99);
        GameMain.latchKeys();
        assertEquals(-1, GameMain.keyStates[17]);
        assertEquals(17, GameMain.getKey());
        // clearKeys acts at once on the current frame, not only at the next latch.
        GameMain.clearKeys();
        assertEquals("clearKeys drops this frame's key", -1, GameMain.getKey());
        GameMain.latchKeys();
        // The tap's release shows on the following latch as state 0.
        assertEquals(0, GameMain.keyStates[17]);
        assertTrue(GameMain.isKeyReleased(17));
    }

    @Test
    public void textsAreReadByLanguageSectionAndPart()
    {
        // Text ids outside the loaded range, large or negative, return an empty string rather than
        // failing.
        GameMain.loadTextPack("/FR", 2);
        assertEquals("Fran\u00e7ais", GameMain.getText(251));
        assertEquals("", GameMain.getText(99999));
        assertEquals("", GameMain.getText(-1));
        // Loading one English section over the French pack changes the text behind id 0. This
        // shows the section takes the place of the loaded texts rather than adding to them.
        GameMain.loadTextSection("/EN", 1, 6);
        assertTrue(GameMain.getText(543).startsWith("Each player gets two "));
        assertEquals("the section itself replaces section 2", "Option", GameMain.getText(0));
    }

    @Test
    public void packsAreReadInAnyOrderAndDecodeTypedObjects()
    {
        // Entries are read out of order (3, then 0, then 1), and each decodes to its own array
        // type; an entry that is not present reads as null.
        GameMain.openPack("/15");
        assertTrue(GameMain.readPackObject(3) instanceof int[]);
        assertTrue(GameMain.readPackObject(0) instanceof int[][]);
        assertTrue(GameMain.readPackObject(1) instanceof byte[][]);
        assertNull(GameMain.readEntry(10));
        // Opening a second pack switches reads to it; entry 22 is raw bytes whose first byte is
        // 'M'.
        GameMain.openPack("/6");
        byte[] midi = GameMain.readEntry(22);
        assertEquals('M', midi[0]);
        // After closePack no entry can be read, so even index 0 returns null.
        GameMain.closePack();
        assertNull(GameMain.readEntry(0));
    }

    @Test
    public void numbersAreLittleEndian()
    {
        // Six bytes leave room for a four-byte int at offset 1 (bytes 1 to 4).
        byte[] b = new byte[6];
        GameMain.writeInt(b, 1, -123456789);
        assertEquals(-123456789, GameMain.readInt(b, 1));
        // Little-endian: the lowest byte of the value lands at the given offset.
        assertEquals((byte) (-123456789 & 0xFF), b[1]);
        // 0xFF80 is stored as 0x80 at offset 0 and 0xFF at offset 1; readShort sign-extends it
        // back to (short) 0xFF80, which is -128.
        GameMain.writeShort(b, 0, 0xFF80);
        assertEquals((short) 0xFF80, GameMain.readShort(b, 0));
        assertEquals((byte) 0x80, b[0]);
    }

    @Test
    public void randomUpperBoundsAreExclusiveAndSortIsStable()
    {
        // 500 draws of randomInt(3, 6) must stay in 3..5 and hit each value. randomBound(-4) stays
        // in 0..3, so a negative bound is used by its size.
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 500; i++)
        {
            int r = GameMain.randomInt(3, 6);
            assertTrue(r >= 3 && r < 6);
            seen[r - 3] = true;
            int b = GameMain.randomBound(-4);
            assertTrue(b >= 0 && b < 4);
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
        // Equal bounds give the lower bound, and a zero bound gives 0.
        assertEquals(7, GameMain.randomInt(7, 7));
        assertEquals(0, GameMain.randomBound(0));
        // sortIndices returns indices ordered by value, ties kept in input order. For values 5, 2,
        // 5, -1, 2, the -1 is at index 3. The 2s are at 1 then 4, and the 5s at 0 then 2, giving
        // {3, 1, 4, 0, 2}.
        assertArrayEquals(new int[] {3, 1, 4, 0, 2}, GameMain.sortIndices(new int[] {5, 2, 5, -1, 2}));
    }
}

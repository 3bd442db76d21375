/*
 * JUnit tests for Animation, which is driven only through its public members and static fields. A
 * headless emulator device is installed once so Font and Image work off a device. A small sprite
 * is built from the DATA byte table. The tests cover parsing, the default sprite on missing or cut
 * data, frame bounds under flip and rotate flags, and clamping of counts, durations and unknown
 * ids. They also cover settings kept across a reload, the module image cache, text measuring and
 * wrapping, and text drawing. Drawing tests render into a black 240x320 image and check the box of
 * lit pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class AnimationTest
{
    // flags 3 (font block and remap tables)
    // 2 modules: 10x6, 4x20
    // frame 0: module 0 at (-5,-3), module 1 at (8,-10); frame 1: module 1 rotated (flag 4) at (0,0)
    // animation 0: frame 1 for 3 ticks at (2,-1), then frame 0 for 0 ticks; animation 1: no steps
    // 2 palettes: red, and one without colours; 1 remap table {1, 0}
    // font block: medium, bold, line spacing -2
    private static final byte[] DATA = bytes(new int[] {
        0x03,
        0x02, 0x00, 10, 6, 4, 20,
        0x02, 0x00,
        2, 0, -5, -3, 0, 1, 8, -10, 0,
        1, 1, 0, 0, 4,
        0x02, 0x00,
        2, 1, 3, 2, -1, 0, 0, 0, 0,
        0,
        2, 1, 0xFF, 0x00, 0x00, 0,
        1, 1, 0,
        1, 1, -2
    });

    /**
     * Keeps the low eight bits of each value, so negatives such as -5 become the matching
     * two's-complement byte and 0xFF fits.
     */
    private static byte[] bytes(int[] values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Font and Image ask the emulator's device for their font manager and display. This sets up
     * the default device the way org.microemu.app.Headless does, without starting a MIDlet. The
     * input method is left out: J2SEInputMethod starts a timer thread that keeps the JVM alive.
     */
    @BeforeClass
    public static void setUpDevice() throws Exception
    {
        // Resources are read from the test class path and platformRequest always declines.
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return AnimationTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // Installed once for the class, so every test's Font and Image calls use this device.
        DeviceFactory.setDevice(DeviceImpl.create(context, AnimationTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    private static Animation sprite()
    {
        Animation a = new Animation();
        a.load(DATA, 0);
        return a;
    }

    @Test
    public void parsesModulesFramesAnimationsPalettesRemapAndFont()
    {
        Animation a = sprite();
        assertEquals(2, a.getModuleCount());
        assertEquals(2, a.getFrameModuleCount(0));
        assertEquals(1, a.getFrameModule(0, 1));
        assertEquals(-5, a.getFrameX(0, 0));
        assertEquals(-10, a.getFrameY(0, 1));
        // frame 0 spans x -5..12 and y -10..10; the rotated 4x20 module of frame 1 lies 20x4
        assertEquals(17, a.getFrameWidth(0));
        assertEquals(20, a.getFrameHeight(0));
        assertEquals(20, a.getFrameWidth(1));
        assertEquals(4, a.getFrameHeight(1));
        assertEquals(2, a.getFrameCount(0));
        assertEquals(1, a.getAnimFrame(0, 0));
        assertEquals(3, a.getFrameDuration(0, 0));
        assertEquals(2, a.paletteCount);
        assertEquals(1, a.remapTable[0][0]);
        a.setVariant(0);
        assertEquals(0, a.getRemapIndex());
        a.setVariant(1);
        // DATA holds one remap table, so only variant 0 finds one.
        assertEquals("no table for variant 1", -1, a.getRemapIndex());
        assertEquals(-2, a.getLineSpacing());
        // The font block is expected to select a proportional bold medium font, compared through
        // its height.
        assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight(),
                a.getFontHeight());
    }

    @Test
    public void missingOrTruncatedDataGivesTheDefaultSprite()
    {
        // Only the first 20 bytes, too few to hold the whole sprite.
        byte[] truncated = new byte[20];
        System.arraycopy(DATA, 0, truncated, 0, truncated.length);
        int[] r = new int[4];
        Animation[] sprites = { new Animation(), sprite(), sprite() };
        // Loading null or cut data into a sprite that was already loaded must reset it to the
        // default, not keep the old contents.
        sprites[1].load(null, 0);
        sprites[2].load(truncated, 0);
        for (int i = 0; i < sprites.length; i++)
        {
            Animation a = sprites[i];
            assertEquals(1, a.getModuleCount());
            assertEquals(1, a.getFrameCount(0));
            assertEquals(1, a.getFrameDuration(0, 0));
            assertEquals(1, a.paletteCount);
            a.getFrameBounds(r, 0, 0, 0, 0, 0);
            // The default is one 8x8 frame centred on the origin.
            assertArrayEquals(new int[] { -4, -4, 4, 4 }, r);
        }
    }

    @Test
    public void frameBoundsAreEdgesMovedByTheStepAndTurnedByTheFlags()
    {
        Animation a = sprite();
        int[] r = new int[4];
        // frame 1 spans 0..20 x 0..4, the step adds (2, -1)
        a.getFrameBounds(r, 0, 0, 100, 50, 0);
        assertArrayEquals(new int[] { 102, 49, 122, 53 }, r);
        a.getFrameBounds(r, 0, 0, 100, 50, 1);
        // Flip X mirrors around x 100: 100 - (2 + 20) = 78 to 100 - 2 = 98.
        assertArrayEquals("flip X", new int[] { 78, 49, 98, 53 }, r);
        a.getFrameBounds(r, 0, 0, 100, 50, 2 | 8);
        // Flip Y mirrors around y 50: 50 - (-1 + 4) = 47 to 50 + 1 = 51.
        assertArrayEquals("flip Y; bit 8 ignored", new int[] { 102, 47, 122, 51 }, r);
        a.getFrameBounds(r, 0, 0, 100, 50, 4);
        // Matches turning each point (x, y) into (-y, x): the step (2, -1) becomes (1, 2) and the
        // 0..20 by 0..4 span becomes x -4..0, y 0..20, giving 97..101 and 52..72.
        assertArrayEquals("rotate 90", new int[] { 97, 52, 101, 72 }, r);
    }

    @Test
    public void durationsAndCountsAreAtLeastOneAndUnknownIndicesDoNotThrow()
    {
        Animation a = sprite();
        int[] r = new int[4];
        assertEquals("a stored 0 lasts 1 tick", 1, a.getFrameDuration(0, 1));
        assertEquals("animation without steps", 1, a.getFrameCount(1));
        // Animation 27 does not exist, yet its count and durations read 1 and its frame index
        // reads -1.
        assertEquals(1, a.getFrameCount(27));
        assertEquals(1, a.getFrameDuration(27, 5));
        assertEquals(-1, a.getAnimFrame(27, 0));
        // Unknown frames, high or negative, measure 8 by 8 and have no modules.
        assertEquals(8, a.getFrameWidth(28));
        assertEquals(8, a.getFrameHeight(-1));
        assertEquals(0, a.getFrameModuleCount(28));
        a.getFrameBounds(r, 27, 0, 10, 10, 0);
        // The default 8x8 box centred on (10, 10).
        assertArrayEquals(new int[] { 6, 6, 14, 14 }, r);
        a.setPalette(11);
        // A null Graphics with unknown frame, animation and palette ids must return without
        // throwing; reaching the end is the check.
        a.drawFrame(null, 28, 0, 0, 0);
        a.drawAnimationFrame(null, 36, 9, 0, 0, 0);
    }

    @Test
    public void reloadKeepsTheLineSpacingSetAndTheStyle()
    {
        Animation a = sprite();
        a.setLineSpacing(-3);
        a.setStyle(9);
        // DATA's font block sets spacing -2, yet the spacing and style set before the reload must
        // survive it.
        a.load(DATA, 0);
        assertEquals(-3, a.getLineSpacing());
        assertEquals(9, a.highlightPalette());
    }

    @Test
    public void builtModuleImagesAreRememberedPerPalette()
    {
        Animation a = sprite();
        // Built for palette 1 only, so the palette 0 image of a module stays absent.
        a.buildModuleImages(1, 0, -1, -1);
        assertTrue(a.getModuleImage(1, 1) != null);
        assertEquals(null, a.getModuleImage(1, 0));
        // Freeing one image leaves the other module's image for the same palette.
        a.freeModuleImage(1, 1);
        assertEquals(null, a.getModuleImage(1, 1));
        assertTrue(a.getModuleImage(0, 1) != null);
    }

    @Test
    public void measureGivesTheWidestLineAndTheBlockHeightWithoutEscapes()
    {
        Animation a = new Animation();
        // An Animation that was never loaded is expected to use the small plain system font, so
        // the test measures with that font.
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        a.setLineSpacing(3);
        a.measure("ab\ncdef");
        assertEquals(f.stringWidth("cdef"), Animation.lastWidth);
        // Spacing goes only between lines: two rows give 2h + 3, not 2h + 6.
        assertEquals(2 * f.getHeight() + 3, Animation.lastHeight());
        // The Java string is a backslash and 1, then ab, then a backslash and 0; escapes add no
        // width.
        a.measure("\\1ab\\0");
        assertEquals(f.stringWidth("ab"), Animation.lastWidth());
        assertEquals(f.getHeight(), Animation.lastHeight);
    }

    @Test
    public void wrapTextPutsTheLineCountFirstAndBreaksAtSpacesAndNewlines()
    {
        Animation a = new Animation();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int limit = f.stringWidth("aaa bbb");
        // A one-element buffer forces wrapText to grow the shared static buffer, and the result
        // must be that same grown array.
        Animation.wrapBuffer = new short[1];
        short[] lines = a.wrapText("aaa bbb ccc", limit);
        assertSame("the shared buffer, grown", Animation.wrapBuffer, lines);
        assertEquals(2, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals(7, lines[2]);
        assertEquals(8, lines[3]);
        assertEquals(11, lines[4]);
        assertEquals("aaa bbb\nccc", a.wrap("aaa bbb ccc", limit));
        lines = a.wrapText("aaa\n\nbbb", limit);
        assertEquals(3, lines[0]);
        assertEquals("empty middle line", lines[3], lines[4]);
        // Empty text has zero lines, both in wrapText and in countLines.
        assertEquals(0, a.wrapText("", limit)[0]);
        assertEquals(3, Animation.countLines("aaa\n\nbbb"));
        assertEquals(0, Animation.countLines(""));
    }

    @Test
    public void aWordWiderThanTheLimitIsSplitButNeverInsideAnEscape()
    {
        Animation a = new Animation();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Ten chars: a, b, a backslash, 1, then c to h; only two chars fit per line, so the word
        // has to be broken.
        String s = "ab\\1cdefgh";
        short[] lines = a.wrapText(s, f.stringWidth("ab"));
        assertTrue(lines[0] >= 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines[0]; i++)
        {
            int start = lines[1 + 2 * i];
            int end = lines[2 + 2 * i];
            assertTrue(end > start);
            assertNotEquals("split after a backslash", '\\', s.charAt(end - 1));
            joined.append(s.substring(start, end));
        }
        // The joined pieces equal s, so pieces are adjacent and no char is lost or repeated.
        assertEquals(s, joined.toString());
    }

    /** Left, top, right and bottom edges (exclusive) of the pixels that are not black. */
    private static int[] lit(Image image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Starts inverted (left w, top h, right -1, bottom -1), so the first lit pixel sets all
        // four edges.
        int[] box = { w, h, -1, -1 };
        for (int i = 0; i < rgb.length; i++)
        {
            // Only the RGB bits count; alpha is ignored.
            if ((rgb[i] & 0xFFFFFF) != 0)
            {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w + 1);
                box[3] = Math.max(box[3], i / w + 1);
            }
        }
        assertTrue("something drawn", box[2] > box[0]);
        return box;
    }

    private static Image blank()
    {
        // Same 240x320 size as the game's screen image.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return image;
    }

    @Test
    public void drawStringPlacesTheBlockByTheAnchorAndRestoresTheGraphics()
    {
        Animation a = new Animation();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = f.stringWidth("Hello");
        int h = f.getHeight();

        Image image = blank();
        Graphics g = image.getGraphics();
        g.setColor(0x123456);
        Font saved = g.getFont();
        a.drawString(g, "Hello", 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        assertEquals(0x123456, g.getColor());
        assertSame(saved, g.getFont());
        int[] box = lit(image);
        // HCENTER and VCENTER centre the w by h block on (120, 160); w - w / 2 lets the right edge
        // allow for odd widths.
        assertTrue(box[0] >= 120 - w / 2 && box[2] <= 120 + w - w / 2);
        assertTrue(box[1] >= 160 - h / 2 && box[3] <= 160 + h - h / 2);

        image = blank();
        a.drawString(image.getGraphics(), "Hello\nHello", 200, 300, Graphics.RIGHT | Graphics.BOTTOM);
        box = lit(image);
        assertTrue(box[0] >= 200 - w && box[2] <= 200);
        // Two lines with BOTTOM at 300 put the first lit row inside the top row, between 300 - 2h
        // and 300 - h.
        assertTrue("two rows above y", box[1] >= 300 - 2 * h && box[1] < 300 - h && box[3] <= 300);

        image = blank();
        a.drawString(image.getGraphics(), "Hello", 10, 100, Graphics.LEFT | Graphics.BASELINE);
        box = lit(image);
        // BASELINE puts the top of the line at 100 minus the font's baseline position.
        assertTrue(box[0] >= 10 && box[1] >= 100 - f.getBaselinePosition() && box[3] <= 100 - f.getBaselinePosition() + h);
    }

    @Test
    public void drawWrappedTextDrawsFromFirstWithEarlierEscapesAndClampsTheCount()
    {
        Animation a = new Animation();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Setting index 4 grows paletteCount to 5.
        a.setPalette(4, new byte[] { 1, 0x00, 0x00, (byte) 0xFF });
        assertEquals(5, a.paletteCount);
        String s = "\\4ab\ncd";
        short[] lines = a.wrapText(s, 200);

        Image image = blank();
        a.drawWrappedText(image.getGraphics(), s, lines, 10, 10, 1, 400, Graphics.TOP | Graphics.LEFT);
        int[] box = lit(image);
        // Only cd is drawn, and at y 10 rather than one row down.
        assertTrue("only row 1, at the top", box[1] >= 10 && box[3] <= 10 + f.getHeight());
        int[] rgb = new int[1];
        for (int x = box[0]; x < box[2]; x++)
        {
            for (int y = box[1]; y < box[3]; y++)
            {
                image.getRGB(rgb, 0, 1, x, y, 1, 1);
                assertEquals("palette 4 is blue", 0, rgb[0] & 0xFFFF00);
            }
        }
    }
}

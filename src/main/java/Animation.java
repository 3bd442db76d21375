import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite made of modules, frames (pieces of modules) and animations (steps through frames),
 * with palettes, and also a text font. The art is missing: modules are blank placeholders of
 * their size, so drawing a frame or a module shows nothing, while the geometry stays real. Text is
 * drawn with the device's Font, in the first colour of the current palette.
 *
 * Data (little-endian): u8 flags (bit 0 font block, bit 1 remap tables); u16 M, M x {u8 w, u8 h};
 * u16 F, F x {u8 n, n x {u8 module, s8 dx, s8 dy, u8 flags}}; u16 A, A x {u8 n, n x {u8 frame,
 * u8 duration, s8 dx, s8 dy}}; u8 P, P x {u8 c, c x {u8 r, u8 g, u8 b}}; [bit 1] u8 T, T x M x u8;
 * [bit 0] u8 size, u8 style, s8 lineSpacing.
 */
final class Animation {

    // One 8x8 module, one frame with that module centred, one one-step animation of duration 1 and
    // one white palette. Used when the data is missing or truncated.
    private static final byte[] DEFAULT_DATA = {
        0x00, 0x01, 0x00, 0x08, 0x08, 0x01, 0x00, 0x01, 0x00, (byte) 0xFC, (byte) 0xFC, 0x00,
        0x01, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x01, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    // The box of an unknown frame: 8x8 centred on the origin, as left, top, right, bottom.
    private static final int[] DEFAULT_BOX = { -4, -4, 4, 4 };

    // Text colours for palettes without a colour of their own. Bright, with no black, because most
    // text sits on black fills.
    private static final int[] TEXT_COLOURS = {
        0xFFFFFF, 0xFFFF00, 0x00FFFF, 0xFF8000, 0x80FF80, 0xFF80FF,
        0xC0C0C0, 0xFFD700, 0x80C0FF, 0xFF6060, 0x60FF60, 0xFFFFA0
    };

    static short[] wrapBuffer;
    static int lastWidth;
    static int lastHeight;
    static int charSpacing = Font.getDefaultFont().charWidth(' ');

    private static Image blankImage;

    int paletteCount;
    short[][] remapTable;

    private int moduleCount;
    private int[][] frameModule;
    private int[][] frameX;
    private int[][] frameY;
    private int[][] frameBox;
    private boolean[] frameFill;
    private int[][] animFrame;
    private int[][] animDuration;
    private int[][] animX;
    private int[][] animY;
    private int[][] palettes;
    private Hashtable builtImages = new Hashtable();

    private int palette;
    private int variant = -1;
    private int style;

    private Font font;
    private int lineSpacing;
    private boolean lineSpacingSet;

    // Palette of the text being drawn, and the one in force when the draw began (for \0).
    private int textPalette;
    private int startPalette;

    Animation() {
        load(null, 0);
    }

    // The char map, a line spacing set by setLineSpacing, the style and the current palette
    // survive a reload.
    void load(byte[] data, int offset) {
        if (data == null) {
            data = DEFAULT_DATA;
            offset = 0;
        }
        try {
            parse(data, offset);
        } catch (ArrayIndexOutOfBoundsException e) {
            parse(DEFAULT_DATA, 0);
        }
    }

    private void parse(byte[] d, int i) {
        int flags = d[i++] & 0xFF;

        int m = u16(d, i);
        i += 2;
        int[] moduleWidth = new int[m];
        int[] moduleHeight = new int[m];
        for (int k = 0; k < m; k++) {
            moduleWidth[k] = d[i++] & 0xFF;
            moduleHeight[k] = d[i++] & 0xFF;
        }

        int f = u16(d, i);
        i += 2;
        int[][] fm = new int[f][];
        int[][] fx = new int[f][];
        int[][] fy = new int[f][];
        int[][] box = new int[f][];
        boolean[] fill = new boolean[f];
        for (int k = 0; k < f; k++) {
            int n = d[i++] & 0xFF;
            fm[k] = new int[n];
            fx[k] = new int[n];
            fy[k] = new int[n];
            box[k] = n == 0 ? DEFAULT_BOX : new int[4];
            for (int p = 0; p < n; p++) {
                int module = fm[k][p] = d[i++] & 0xFF;
                int x = fx[k][p] = d[i++];
                int y = fy[k][p] = d[i++];
                int pieceFlags = d[i++] & 0xFF;
                if ((pieceFlags & 16) != 0) {
                    fill[k] = true;
                }
                int w = module < m ? moduleWidth[module] : 8;
                int h = module < m ? moduleHeight[module] : 8;
                if ((pieceFlags & 4) != 0) {
                    int t = w;
                    w = h;
                    h = t;
                }
                if (p == 0 || x < box[k][0]) box[k][0] = x;
                if (p == 0 || y < box[k][1]) box[k][1] = y;
                if (p == 0 || x + w > box[k][2]) box[k][2] = x + w;
                if (p == 0 || y + h > box[k][3]) box[k][3] = y + h;
            }
        }

        int a = u16(d, i);
        i += 2;
        int[][] af = new int[a][];
        int[][] ad = new int[a][];
        int[][] ax = new int[a][];
        int[][] ay = new int[a][];
        for (int k = 0; k < a; k++) {
            int n = d[i++] & 0xFF;
            af[k] = new int[n];
            ad[k] = new int[n];
            ax[k] = new int[n];
            ay[k] = new int[n];
            for (int s = 0; s < n; s++) {
                af[k][s] = d[i++] & 0xFF;
                ad[k][s] = d[i++] & 0xFF;
                ax[k][s] = d[i++];
                ay[k][s] = d[i++];
            }
        }

        int p = d[i++] & 0xFF;
        int[][] pal = new int[p][];
        for (int k = 0; k < p; k++) {
            pal[k] = readPalette(d, i);
            i += 1 + 3 * pal[k].length;
        }

        short[][] remap = null;
        if ((flags & 2) != 0) {
            int t = d[i++] & 0xFF;
            remap = new short[t][m];
            for (int k = 0; k < t; k++) {
                for (int n = 0; n < m; n++) {
                    remap[k][n] = (short) (d[i++] & 0xFF);
                }
            }
        }

        Font newFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int spacing = 0;
        if ((flags & 1) != 0) {
            int size = d[i++] & 0xFF;
            int fontStyle = d[i++] & 7;
            spacing = d[i++];
            newFont = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle,
                    size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        }

        moduleCount = m;
        frameModule = fm;
        frameX = fx;
        frameY = fy;
        frameBox = box;
        frameFill = fill;
        animFrame = af;
        animDuration = ad;
        animX = ax;
        animY = ay;
        palettes = pal;
        paletteCount = p;
        remapTable = remap;
        font = newFont;
        if (!lineSpacingSet) {
            lineSpacing = spacing;
        }
        builtImages.clear();
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8;
    }

    // One palette record: u8 c, then c colours of r, g, b.
    private static int[] readPalette(byte[] d, int i) {
        int[] colours = new int[d[i] & 0xFF];
        for (int k = 0; k < colours.length; k++) {
            int j = i + 1 + 3 * k;
            colours[k] = (d[j] & 0xFF) << 16 | (d[j + 1] & 0xFF) << 8 | (d[j + 2] & 0xFF);
        }
        return colours;
    }

    // The placeholder art has no images to build, so this only marks them as built.
    void buildModuleImages(int palette, int firstModule, int lastModule, int flags) {
        if (lastModule == -1) {
            lastModule = moduleCount - 1;
        }
        for (int m = firstModule; m <= lastModule; m++) {
            builtImages.put(new Integer((palette << 16) + m), Boolean.TRUE);
        }
    }

    // There is no pixel data to drop; geometry, palettes and font metrics are still needed.
    void releaseData() {
    }

    Image getModuleImage(int module, int palette) {
        if (builtImages.get(new Integer((palette << 16) + module)) == null) {
            return null;
        }
        if (blankImage == null) {
            blankImage = Image.createRGBImage(new int[1], 1, 1, true);
        }
        return blankImage;
    }

    void freeModuleImage(int palette, int module) {
        builtImages.remove(new Integer((palette << 16) + module));
    }

    int getModuleCount() {
        return moduleCount;
    }

    void setPalette(int p) {
        palette = p;
    }

    int getPalette() {
        return palette;
    }

    void setPalette(int p, byte[] data) {
        if (p >= palettes.length) {
            int[][] grown = new int[p + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            paletteCount = p + 1;
        }
        palettes[p] = readPalette(data, 0);
    }

    void resetPalette() {
        palette = 0;
    }

    void setVariant(int v) {
        variant = v;
    }

    int getRemapIndex() {
        return remapTable != null && variant >= 0 && variant < remapTable.length ? variant : -1;
    }

    void setStyle(int s) {
        style = s;
    }

    int highlightPalette() {
        return style;
    }

    private int[] box(int f) {
        return f >= 0 && f < frameBox.length ? frameBox[f] : DEFAULT_BOX;
    }

    int getFrameWidth(int f) {
        int[] b = box(f);
        return b[2] - b[0];
    }

    int getFrameHeight(int f) {
        int[] b = box(f);
        return b[3] - b[1];
    }

    private boolean hasPiece(int f, int k) {
        return f >= 0 && f < frameModule.length && k >= 0 && k < frameModule[f].length;
    }

    int getFrameModuleCount(int f) {
        return f >= 0 && f < frameModule.length ? frameModule[f].length : 0;
    }

    int getFrameModule(int f, int k) {
        return hasPiece(f, k) ? frameModule[f][k] : -1;
    }

    int getFrameX(int f, int k) {
        return hasPiece(f, k) ? frameX[f][k] : 0;
    }

    int getFrameY(int f, int k) {
        return hasPiece(f, k) ? frameY[f][k] : 0;
    }

    private boolean hasStep(int a, int k) {
        return a >= 0 && a < animFrame.length && k >= 0 && k < animFrame[a].length;
    }

    int getFrameCount(int a) {
        return a >= 0 && a < animFrame.length && animFrame[a].length > 0 ? animFrame[a].length : 1;
    }

    int getAnimFrame(int a, int k) {
        return hasStep(a, k) ? animFrame[a][k] : -1;
    }

    int getFrameDuration(int a, int k) {
        return hasStep(a, k) && animDuration[a][k] > 0 ? animDuration[a][k] : 1;
    }

    // Fills r with the left, top, right and bottom edges of step k of animation a drawn at (x, y).
    // The flags rotate 90 degrees clockwise (bit 2), then flip X (bit 0), then flip Y (bit 1).
    void getFrameBounds(int[] r, int a, int k, int x, int y, int flags) {
        int[] b = box(getAnimFrame(a, k));
        int left = b[0];
        int top = b[1];
        int right = b[2];
        int bottom = b[3];
        if (hasStep(a, k)) {
            left += animX[a][k];
            right += animX[a][k];
            top += animY[a][k];
            bottom += animY[a][k];
        }
        int t;
        if ((flags & 4) != 0) {
            t = left;
            left = -bottom;
            bottom = right;
            right = -top;
            top = t;
        }
        if ((flags & 1) != 0) {
            t = left;
            left = -right;
            right = -t;
        }
        if ((flags & 2) != 0) {
            t = top;
            top = -bottom;
            bottom = -t;
        }
        r[0] = x + left;
        r[1] = y + top;
        r[2] = x + right;
        r[3] = y + bottom;
    }

    // The art is blank, so the draws below show nothing, except that a frame with a piece flagged
    // 16 (a full-screen backdrop) is an opaque blank: its box filled in the palette's colour.
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (f >= 0 && f < frameFill.length && frameFill[f]) {
            int[] b = frameBox[f];
            g.setColor(textColour(palette));
            g.fillRect(x + b[0], y + b[1], b[2] - b[0], b[3] - b[1]);
        }
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, f, x + dx, y + dy, flags);
    }

    void drawFrame(Graphics g, int a, int k, int x, int y, int flags, int dx, int dy) {
    }

    void drawAnimationFrame(Graphics g, int a, int k, int x, int y, int flags) {
    }

    void drawModule(Graphics g, int m, int x, int y, int flags) {
    }

    // The device font needs no char map.
    void setCharMap(byte[] map) {
    }

    int getFontHeight() {
        return font.getHeight();
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    void setLineSpacing(int s) {
        lineSpacing = s;
        lineSpacingSet = true;
    }

    static int lastWidth() {
        return lastWidth;
    }

    static int lastHeight() {
        return lastHeight;
    }

    // A backslash and a digit switch the palette; the pair has no width.
    private static boolean isEscape(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    private int width(String s, int start, int end) {
        int w = 0;
        int run = start;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i)) {
                w += font.substringWidth(s, run, i - run);
                run = i + 2;
                i++;
            }
        }
        return w + font.substringWidth(s, run, end - run);
    }

    // Sets lastWidth to the widest line and lastHeight to the height of all lines.
    void measure(String s) {
        int n = 1;
        int w = 0;
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0) {
            w = Math.max(w, width(s, start, end));
            start = end + 1;
            n++;
        }
        lastWidth = Math.max(w, width(s, start, s.length()));
        lastHeight = n * font.getHeight() + (n - 1) * lineSpacing;
    }

    static int countLines(String s) {
        if (s == null || s.length() == 0) {
            return 0;
        }
        int n = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        return n;
    }

    private static void addLine(int start, int end) {
        int n = wrapBuffer[0];
        if (wrapBuffer.length < 3 + 2 * n) {
            short[] grown = new short[2 * (3 + 2 * n)];
            System.arraycopy(wrapBuffer, 0, grown, 0, 1 + 2 * n);
            wrapBuffer = grown;
        }
        wrapBuffer[1 + 2 * n] = (short) start;
        wrapBuffer[2 + 2 * n] = (short) end;
        wrapBuffer[0] = (short) (n + 1);
    }

    // The position after the next character, taking an escape pair as one.
    private static int next(String s, int i) {
        return isEscape(s, i) ? i + 2 : i + 1;
    }

    // Breaks s into lines no wider than maxWidth: greedily at spaces and always at '\n'. A word wider
    // than maxWidth is split by characters. wrapBuffer[0] is the line count, followed by the
    // start and end of each line.
    short[] wrapText(String s, int maxWidth) {
        if (wrapBuffer == null) {
            wrapBuffer = new short[1];
        }
        wrapBuffer[0] = 0;
        int len = s == null ? 0 : s.length();
        int start = 0;
        while (len > 0) {
            int paraEnd = s.indexOf('\n', start);
            if (paraEnd < 0) {
                paraEnd = len;
            }
            int lineStart = start;
            while (true) {
                int end = -1;
                int i = lineStart;
                while (true) {
                    int space = s.indexOf(' ', i);
                    if (space < 0 || space > paraEnd) {
                        space = paraEnd;
                    }
                    if (end >= 0 && width(s, lineStart, space) > maxWidth) {
                        break;
                    }
                    end = space;
                    i = space + 1;
                    if (space == paraEnd) {
                        break;
                    }
                }
                if (width(s, lineStart, end) > maxWidth) {
                    end = next(s, lineStart);
                    while (end < paraEnd && width(s, lineStart, next(s, end)) <= maxWidth) {
                        end = next(s, end);
                    }
                }
                addLine(lineStart, end);
                if (end >= paraEnd) {
                    break;
                }
                lineStart = s.charAt(end) == ' ' ? end + 1 : end;
                if (lineStart >= paraEnd) {
                    break;
                }
            }
            if (paraEnd == len) {
                break;
            }
            start = paraEnd + 1;
        }
        return wrapBuffer;
    }

    // s with '\n' at the line breaks of wrapText.
    String wrap(String s, int maxWidth) {
        short[] lines = wrapText(s, maxWidth);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(s.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        return sb.toString();
    }

    private int textColour(int p) {
        if (p >= 0 && p < palettes.length && palettes[p] != null && palettes[p].length > 0) {
            return palettes[p][0];
        }
        return TEXT_COLOURS[(p < 0 ? 0 : p) % TEXT_COLOURS.length];
    }

    // Top of a block of rows for the vertical part of the anchor.
    private int blockTop(int y, int rows, int anchor) {
        int h = rows * font.getHeight() + (rows - 1) * lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - font.getBaselinePosition();
        }
        return y;
    }

    // Follows the escapes in s from start to end, as drawing would.
    private void scanEscapes(String s, int start, int end) {
        for (int i = start; i < end; i++) {
            if (isEscape(s, i)) {
                int d = s.charAt(i + 1) - '0';
                textPalette = d == 0 ? startPalette : d;
                i++;
            }
        }
    }

    // Draws s[start, end) as one line aligned horizontally by the anchor, switching colour at
    // each escape.
    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        int w = width(s, start, end);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        int run = start;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i)) {
                g.drawSubstring(s, run, i - run, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.substringWidth(s, run, i - run);
                scanEscapes(s, i, i + 2);
                g.setColor(textColour(textPalette));
                run = i + 2;
                i++;
            }
        }
        g.drawSubstring(s, run, end - run, x, y, Graphics.TOP | Graphics.LEFT);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int savedColour = g.getColor();
        Font savedFont = g.getFont();
        g.setFont(font);
        startPalette = textPalette = palette;
        g.setColor(textColour(palette));
        int top = blockTop(y, Math.max(1, countLines(s)), anchor);
        int start = 0;
        int end;
        while ((end = s.indexOf('\n', start)) >= 0) {
            drawLine(g, s, start, end, x, top, anchor);
            top += font.getHeight() + lineSpacing;
            start = end + 1;
        }
        drawLine(g, s, start, s.length(), x, top, anchor);
        g.setColor(savedColour);
        g.setFont(savedFont);
    }

    // Draws rows first to first + count - 1 of lines (from wrapText); count -1 means all rows.
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        if (count <= 0) {
            return;
        }
        int savedColour = g.getColor();
        Font savedFont = g.getFont();
        g.setFont(font);
        startPalette = textPalette = palette;
        scanEscapes(s, 0, lines[1 + 2 * first]);
        g.setColor(textColour(textPalette));
        int top = blockTop(y, count, anchor);
        for (int i = first; i < first + count; i++) {
            drawLine(g, s, lines[1 + 2 * i], lines[2 + 2 * i], x, top, anchor);
            top += font.getHeight() + lineSpacing;
        }
        g.setColor(savedColour);
        g.setFont(savedFont);
    }
}

/*
 * Measures, wraps and draws text for a PicFont. measure and findBreak size text through
 * measureRange, which writes its results into the public fields maxLineWidth and totalHeight, so
 * findBreak overwrites them too. Widths come from the device font for each character found in the
 * font's table. drawChar draws a character with the device font, then fills the set bits of its
 * PicFont glyph rows over it in the current Graphics color; until PicFont.load has filled the rows
 * it draws nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFontRenderer
{

    // The glyphs of this build are blank placeholders, so the device's font draws and sizes them.
    private static final Font DEVICE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final PicFont font;
    final int[][] colors;
    public int spaceWidth;
    private int lineIndex;
    public int leading;
    public int lineHeight;
    public int letterSpacing;
    public int maxLineWidth;
    public int totalHeight;
    public int startIndex;
    public int endIndex;
    byte[] glyphWidths;

    /**
     * Negative leading and letterSpacing pull lines and glyphs closer, and start and end indices
     * of -1 mean the whole string. PicFont.load later sets lineHeight to cellSize + 1.
     */
    public BitmapFontRenderer(PicFont font)
    {
        this.spaceWidth = 8;
        this.lineIndex = 0;
        this.leading = -2;
        this.lineHeight = 12;
        this.letterSpacing = -1;
        this.maxLineWidth = 0;
        this.totalHeight = 0;
        this.startIndex = -1;
        this.endIndex = -1;
        this.font = font;
        this.colors = new int[][] {
                {16777215}, {16777215}
        };
    }

    /**
     * The row index is a glyph's first-row offset from PicFont.findGlyphRow plus the row within
     * the glyph. It reads from the array that matches rowBits.
     */
    private long getGlyphRow(int row)
    {
        if(this.font.rowBits == 16)
            return this.font.rows16[row];
        if(this.font.rowBits == 32)
            return this.font.rows32[row];
        else
            return this.font.rows64[row];
    }

    /**
     * Linear search of the character table; a character not in it is 0 wide. The result is the
     * device width minus letterSpacing, and measureRange adds letterSpacing back: a 6-pixel glyph
     * with letterSpacing -1 gives 7 here and adds 6 to the line.
     */
    public final int glyphWidth(char c)
    {
        for(int i = 0; i < this.font.charTable.length; i++)
            if(this.font.charTable[i] == c)
                return DEVICE_FONT.charWidth(c) - this.letterSpacing;

        return 0;
    }

    public final void measure(String text)
    {
        measureRange(text, startIndex, endIndex);
    }

    /**
     * totalHeight starts at one line and grows by leading + lineHeight per newline, so two lines
     * with the defaults give 12 + (-2 + 12) = 22. '|' adds no width, and control characters other
     * than newline are ignored.
     */
    private void measureRange(String text, int startPos, int endPos)
    {
        this.maxLineWidth = 0;
        this.totalHeight = this.lineHeight;
        int currentWidth = 0;
        int start = startPos >= 0 ? startPos : 0;
        int end = endPos >= 0 ? endPos : text.length();
        for(int pos = start; pos < end; pos++)
        {
            char ch;
            if((ch = text.charAt(pos)) == '|')
                continue;
            if(ch <= ' ')
            {
                if(ch == ' ')
                    currentWidth += this.spaceWidth;
                else
                if(ch == '\n')
                {
                    if(currentWidth > this.maxLineWidth)
                        this.maxLineWidth = currentWidth;
                    currentWidth = 0;
                    this.totalHeight += this.leading + this.lineHeight;
                }
            } else
            {
                currentWidth += glyphWidth(ch) + this.letterSpacing;
            }
        }

        // The last line has no newline after it, so it is compared here.
        if(currentWidth > this.maxLineWidth)
            this.maxLineWidth = currentWidth;
    }

    public final void drawChar(Graphics graphics, char c, int x, int y)
    {
        if(!this.font.loaded)
            return;
        int firstRow;
        if((firstRow = PicFont.findGlyphRow(this.font, c)) < 0)
            return;
        graphics.setFont(DEVICE_FONT);
        graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        int rowY = y;
        // A glyph is cellSize rows, one pixel row each. Bit 0 of each row is the leftmost pixel.
        for(int r = firstRow; r < firstRow + this.font.cellSize; r++)
        {
            long bits = this.getGlyphRow(r);
            int row = rowY++;
            int runStart = 0;
            int runLength = 0;
            // each run of set bits is drawn as one horizontal line
            for(int bit = 0; bit < this.font.rowBits; bit++)
                if((bits & 1L << bit) == 0L)
                {
                    if(runLength > 0)
                        graphics.fillRect(x + runStart, row, runLength, 1);
                    runLength = 0;
                } else
                {
                    // A set bit after a clear one starts a new run at that bit; bits 1 and 2 set
                    // give fillRect(x + 1, row, 2, 1).
                    if(runLength++ == 0)
                        runStart = bit;
                    // A run reaching the last bit has no clear bit to end it, so it is drawn here.
                    if(bit >= this.font.rowBits - 1)
                        graphics.fillRect(x + runStart, row, runLength, 1);
                }

        }

    }

    // Returns the position at which the text from start has to break to stay within maxWidth.
    public final int findBreak(String text, int start, int maxWidth)
    {
        // Words are measured whole and each space adds spaceWidth; breakPos is the end of the last
        // word that fit, or the end of the first word when even that is too wide. Example:
        // maxWidth 50, spaceWidth 8, "ab cd" with 20-wide words: 20, 28, then 48 < 50, so 5 is
        // returned; with maxWidth 40 it is 2.
        int width = 0;
        int pos = start;
        int length = text.length();
        int lineStart = start;
        int breakPos = start;
        boolean inWord = true;
        while(width < maxWidth) 
        {
            if(pos == length || text.charAt(pos) == '\n')
            {
                if(inWord)
                {
                    measureRange(text, lineStart, pos);
                    width += this.maxLineWidth;
                }
                if(width < maxWidth || breakPos == start)
                    breakPos = pos;
                return breakPos;
            }
            if(inWord)
            {
                if(text.charAt(pos) == ' ' || text.charAt(pos) == '|')
                {
                    measureRange(text, lineStart, pos);
                    width += this.maxLineWidth;
                    if(width < maxWidth)
                    {
                        breakPos = pos;
                        inWord = false;
                        // pos stays put, so the next pass treats this space or '|' as a gap.
                        continue;
                    }
                    if(breakPos == start)
                        breakPos = pos;
                    break;
                }
                pos++;
                continue;
            }
            if(text.charAt(pos) == '|')
            {
                pos++;
                continue;
            }
            if(text.charAt(pos) == ' ')
            {
                width += this.spaceWidth;
                pos++;
                continue;
            }
            lineStart = pos;
            inWord = true;
        }
        return breakPos;
    }
}

import java.io.InputStream;

/**
 * The stream holds, in order: a big-endian cell size, a glyph count, 16-bit characters, glyph
 * rows, then one width byte per glyph. Glyphs are cellSize rows, each holding cellSize bits.
 */
final class PicFont
{

	boolean initialized;
	int cellSize;
	int rowBits;
	public BitmapFontRenderer renderer;
	char[] charTable;
	boolean loaded;
	// storage by bit depth
	short[] rows16;
	int[] rows32;
	long[] rows64;

    public PicFont(UiScreen screen)
    {
        this.initialized = false;
        this.renderer = new BitmapFontRenderer(this);
    }

    /**
     * Reads a big-endian 32-bit value. At end of stream read() gives -1, so four such reads yield
     * -1.
     */
    private static int readInt(InputStream stream)
    {
        int value = 0;
        try
        {
            value = stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return value;
    }

    private static char readChar(InputStream stream)
    {
        char value = '\0';
        try
        {
            value = (char)(stream.read() << 8 | stream.read());
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return value;
    }

    public final void load(InputStream stream, int dataSize)
    {
        int count;
        try
        {
            // load the cell size (the character height)
            this.cellSize = readInt(stream);

            // Each line is one pixel taller than a glyph cell.
            this.renderer.lineHeight = this.cellSize + 1;
            short[] shorts;
            int[] ints;
            long[] longs;

            int idx = 0;
            count = readInt(stream);
            this.charTable = new char[count];
            for(idx = 0; idx < count; idx++)
                this.charTable[idx] = readChar(stream);

            // Picks the narrowest row type that holds cellSize bits. For example, a cellSize of
            // 12 uses 16-bit rows of 2 bytes.
            this.rowBits = cellSize <= 16 ? 16 : cellSize <= 32 ? 32 : 64;
            // If dataSize cannot hold 8-byte rows plus the width bytes, rows are read as 32-bit.
            // For example, 100 glyphs at cellSize 40 need 32100 bytes.
            if(this.rowBits == 64 && dataSize < count * 8 * this.cellSize  + count)
                this.rowBits = 32;
            // Each glyph has cellSize rows. For example, 100 glyphs at cellSize 12 in 16-bit
            // rows take 100 * 12 * 2 = 2400 bytes.
            byte[] data = new byte[count * this.cellSize * (this.rowBits >> 3)];
            // One read may return fewer bytes, so reads go on until data is full or the stream
            // ends. If it ends first, loaded stays false and no widths are read, so drawChar draws
            // nothing.
            int got = 0;
            int n;
            while(got < data.length && (n = stream.read(data, got, data.length - got)) > 0)
                got += n;
            this.loaded = got == data.length;
            if(!this.loaded)
                return;
            if(this.rowBits == 16)
            {
                shorts = new short[data.length >> 1];
                // Rows are stored big-endian in every width.
                for(idx = 0; idx < data.length - 1; idx += 2)
                    shorts[idx >> 1] = (short)(((data[idx] & 0xff) << 8) | (data[idx + 1] & 0xff));

                this.rows16 = shorts;
            } else
            if(this.rowBits == 32)
            {
                ints = new int[data.length >> 2];
                for(idx = 0; idx < data.length - 1; idx += 4)
                    ints[idx >> 2] = ((data[idx] & 0xff) << 24) | ((data[idx + 1] & 0xff) << 16) | ((data[idx + 2] & 0xff) << 8) | (data[idx + 3] & 0xff);

                this.rows32 = ints;
            } else
            {
                longs = new long[data.length >> 3];
                for(idx = 0; idx < data.length - 1; idx += 8)
                    longs[idx >> 3] = (long)(((data[idx] & 0xff) << 24) | ((data[idx + 1] & 0xff) << 16) | ((data[idx + 2] & 0xff) << 8) | (data[idx + 3] & 0xff)) << 32 | (((data[idx + 4] & 0xff) << 24) | ((data[idx + 5] & 0xff) << 16) | ((data[idx + 6] & 0xff) << 8) | (data[idx + 7] & 0xff)) & 0xffffffffL;

                this.rows64 = longs;
            }

            this.renderer.glyphWidths = new byte[count];
            for(idx = 0; idx < count; idx++)
                this.renderer.glyphWidths[idx] = (byte)stream.read();

            new StringBuffer().append("PicFont : FontSize = ").append(this.cellSize).append(", MaxBit = ").append(this.rowBits).toString();
        }
        catch(Exception ex)
        {
            new StringBuffer().append("").append(ex).toString();
        }
        return;
    }

    /**
     * After this, glyphWidth and findGlyphRow fail because charTable is null. Call it only when
     * the font is no longer used.
     */
    public final void release() {
        this.charTable = null;
        this.renderer.glyphWidths = null;
    }

    static int findGlyphRow(PicFont font, char ch)
    {
        int index = -1;
        for(int idx = 0; idx < font.charTable.length; idx++)
            if(font.charTable[idx] == ch)
            {
                index = idx;
                break;
            }

        // Turns the glyph index into the offset of its first row. Index 0 gives 0, and a character
        // that is not found gives -1.
        if(index > 0)

            return index * font.cellSize;

        return index;
    }
}

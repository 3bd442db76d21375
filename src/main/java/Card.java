/**
 * Holds one playing card as a byte rank and suit, both -1 when unset, plus a short of state bits.
 * Bit 1 set means hidden, and bits 2, 4, 8 and 0x10 are read as marked, selected, highlighted and
 * locked; the setters change one bit, while addFlags and clearFlags change any mask. toString and
 * rankName take ranks 8 to 12 from GameMain.getText ids 95 to 99 and other ranks from rankNames,
 * so those names follow the loaded text. toString then appends the suit letter, and an unset rank
 * or suit uses the last entry of each table: rank 0 with suit 1 gives "2h", an unset card "Xx".
 */
final class Card
{
	private static String[] rankNames;
	private static String[] suitNames;

	static
	{
		rankNames = new String[] { "2", "3", "4", "5", "6", "7", "8", "9", "T", "J", "Q", "K", "A", "X" };
		suitNames = new String[] { "s", "h", "d", "c", "x" };
	}

    public Card()
    {
        this.rank = -1;
        this.suit = -1;
    }

    public Card(byte rank, byte suit)
    {
        this.rank = rank;
        this.suit = suit;
    }

    public final byte getRank()
    {
        return this.rank;
    }

    public final byte getSuit()
    {
        return this.suit;
    }

    public final void setRank(byte rank)
    {
        this.rank = rank;
    }

    public final void setSuit(byte suit)
    {
        this.suit = suit;
    }

    public final String toString()
    {
        return new StringBuffer().append(rank == -1 ? rankNames[13] : rank >= 8 && rank <= 12 ? GameMain.getText(95 + (rank - 8)) : rankNames[rank]).append(suit == -1 ? suitNames[4] : suitNames[suit]).toString();
    }

    public static String rankName(int value)
    {
        if(value >= 8 && value <= 12)
            return GameMain.getText(95 + (value - 8));
        else
            return rankNames[value];
    }

    public final boolean isVisible()
    {
        if((flags & 1) == 0)
            return true;
        else
            return false;
    }

    public final void setVisible(boolean z)
    {
        if(z)
            flags &= ~1;
        else
            flags |= 1;
    }

    public final boolean isSelected()
    {
        if((flags & 4) != 0)
            return true;
        else
            return false;
    }

    public final void setSelected(boolean z)
    {
        if(!z)
            flags &= ~4;
        else
            flags |= 4;
    }

    public final void setMarked(boolean z)
    {
        if(!z)
            flags &= ~2;
        else
            flags |= 2;
    }

    public final boolean isHighlighted()
    {
        if((flags & 8) != 0)
            return true;
        else
            return false;
    }

    public final boolean isLocked()
    {
        if((flags & 0x10) != 0)
            return true;
        else
            return false;
    }

    public final void setHighlighted(boolean z)
    {
        if(!z)
            flags &= ~8;
        else
            flags |= 8;
    }

    public final void addFlags(int bits)
    {
        flags |= bits;
    }

    public final void clearFlags(int bits)
    {
        flags &= ~bits;
    }

    public final boolean isMarked(int mask)
    {
        if((flags & 2) != 0)
            return true;
        else
            return false;
    }

    private byte rank;
    private byte suit;
    private short flags;

}

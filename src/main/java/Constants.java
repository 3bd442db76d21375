/**
 * Offsets and size of the save buffer. 714-722 is the one gap the other records leave: the seed
 * int, the flags byte and the mask int of the tips turned off for good (lockedMask).
 */
interface Constants
{
	/**
	 * Size of the save buffer: at least 785 plus one byte per stage answer.
	 */
	static final int SAVE_SIZE = 1024;
	static final int SEED_OFFSET = 714;
	static final int FLAGS_OFFSET = 718;
	static final int TIPS_OFFSET = 719;
}

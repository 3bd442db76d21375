/**
 * Seven chip values in ascending order, from 5 up to 5000.
 */
interface ChipValues
{
	static final int[] chipValues = { 5, 10, 25, 100, 500, 1000, 5000 };
}

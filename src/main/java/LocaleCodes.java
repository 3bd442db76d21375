/**
 * Five uppercase two-letter locale codes, each at a fixed index.
 */
interface LocaleCodes
{
	static final String[] localeCodes = { "EN", "FR", "DE", "IT", "ES" };
}

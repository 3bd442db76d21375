/**
 * Positions of the slide-in panel and its texts. The panel slides from textX to minPos and the
 * icon from iconX to 30, both 210 px at 32 px per frame; closing ends past maxPos.
 */
interface Layout
{
	static final int minPos = 120;
	static final int maxPos = 360;
	static final int textX = 360;
	static final int iconX = -180;
	static final int minDepth = -180;
	static final int titleY = 110;
	static final int menuY = 190;
	static final int bodyY = 80;
}

/**
 * Positions of the slide-in panel and its texts. The panel slides from panelStartX to panelMinX
 * and the icon from iconStartX to 30, both 210 px at 32 px per frame; closing ends past panelMaxX.
 */
interface Layout
{
	static final int panelMinX = 120;
	static final int panelMaxX = 360;
	static final int panelStartX = 360;
	static final int iconStartX = -180;
	static final int iconMinX = -180;
	static final int titleY = 110;
	static final int menuY = 190;
	static final int bodyY = 80;
}

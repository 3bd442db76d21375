/*
 * Drives the running game through its front end with emulated key presses and checks each job,
 * then checks the rules those jobs rest on by reading, writing and calling game members through
 * GameDriver's reflection. Tests run in name order, so the lettered jobs come first, the rule_
 * tests next and z_ last, because its Yes ends the MIDlet. A logger appender copies every emulator
 * log message into log, and requests() counts the ones that mention BUY; that count is how a test
 * sees the link being opened. Before each test, a menu screen other than menu 0 is swapped for
 * menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The front-end jobs in the running game, driven by its keys from the main menu: language list,
 * options, help, credits, the demo lock and its UiScreen pages, exit (last, it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest
{
    static final String BUY = "http://localhost/buy";
    /**
     * Expected in the non-English amounts between digit groups and before the currency sign; the
     * tests compare it exactly as written.
     */
    static final String SEP = "\u00e2\u0098\u00ba";
    // MicroEmulator logs each platformRequest ("... handle the following URL: ...").
    static final Vector log = new Vector();

    /**
     * Runs once for the class: the appender is added before the game starts, so log messages from
     * the first frame on reach log.
     */
    @BeforeClass
    public static void toTheMainMenu()
    {
        Logger.addAppender(new LoggerAppender()
        {
            public void append(LoggingEvent event)
            {
                // String.valueOf turns a null message into text, so requests() can cast every
                // element to String.
                log.addElement(String.valueOf(event.getMessage()));
            }
        });
        // Ends on menu 0, the main menu that every open() and focus() call starts from.
        GameDriver.startToTheMainMenu();
    }

    @Before
    public void backToTheMainMenu() throws Exception
    {
        // Resets only a menu screen (state 9) showing some other menu; in any other state the
        // test's own first wait decides.
        if (GameMain.gameState == 9 && intField("currentMenuId") != 0)
        {
            // GameDriver.call runs mOpenMenu between two frames of the game loop; needsRedraw2 is
            // set along with it.
            GameDriver.call("mOpenMenu", 0);
            GameDriver.setField("needsRedraw2", Boolean.TRUE);
        }
    }

    // ---- one test per job

    @Test
    public void a_languageListShowsEachNameInItsLanguageAndSavesTheChoice() throws Exception
    {
        open(7, 1);
        press(GameDriver.UP);
        press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForMenu(3000, 36));
        String[] heading = (String[]) GameDriver.field("headingTexts");
        // Even indexes hold the five names; index 5, just after the third name, holds that
        // language's own prompt.
        assertEquals("English Français Deutsch Italiano Español",
                heading[0] + " " + heading[2] + " " + heading[4] + " " + heading[6] + " " + heading[8]);
        assertEquals("Sprache wählen", heading[5]);
        press(GameDriver.DOWN);
        press(GameDriver.DOWN);
        // Two DOWNs from the top move focusIndex from 0 to 2, the third name.
        assertEquals("the heading follows the focus", 2, intField("focusIndex"));
        press(GameDriver.SOFT_RIGHT);
        assertTrue("Back returns", GameDriver.waitForMenu(3000, 1));
        // Back left the list without a choice, so difficultyLevel still reads 0.
        assertEquals(0, intField("difficultyLevel"));

        press(GameDriver.UP);
        press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForMenu(3000, 36));
        press(GameDriver.DOWN);
        press(GameDriver.DOWN);
        // FIRE on focus 2 chooses the third language; the four checks below show it loaded,
        // reformatted and saved.
        press(GameDriver.FIRE);
        assertTrue("choosing returns to Options", GameDriver.waitForMenu(3000, 1));
        assertEquals("/DE", GameDriver.field("dialogText"));
        assertEquals("texts reloaded", "Sprache wählen", GameMain.getText(252));
        assertEquals("number format", "1.234" + SEP + "$", GameDriver.call("formatAmount", 1234));
        // Focus 2 is saved as byte 3 in save slot 2, one above the list index.
        assertEquals("saved in the record store", (byte) 3, GameDriver.call("readSaveByte", 2));

        press(GameDriver.UP);
        press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForMenu(3000, 36));
        // The list opens at focus 0 again, so FIRE chooses the first language and restores the
        // English texts and "$1,234" that later tests expect.
        assertEquals(0, intField("focusIndex"));
        press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForMenu(3000, 1));
        assertEquals("$1,234", GameDriver.call("formatAmount", 1234));
        back(0);
    }

    @Test
    public void b_optionsSwitchTheMusicAndLockTheProfile() throws Exception
    {
        open(7, 1);
        // The first launch chose no sound, so the option starts off and each RIGHT flips it.
        assertFalse(GameEngine.soundOptionOn);
        press(GameDriver.RIGHT);
        assertTrue("sound on", GameEngine.soundOptionOn);
        assertTrue("the music restarts", GameDriver.waitForMusic(true));
        press(GameDriver.RIGHT);
        assertFalse(GameEngine.soundOptionOn);
        assertTrue("the music stops", GameDriver.waitForMusic(false));

        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        // The row below the sound switch leads to menu 101, the lock page; back(1) then back(0)
        // walks back through Options.
        assertTrue("profile is locked", GameDriver.waitForMenu(3000, 101));
        back(1);
        back(0);
    }

    @Test
    public void c_helpPagesScrollWithTheArrows() throws Exception
    {
        open(5, 8);
        press(GameDriver.FIRE);
        assertTrue("rules", GameDriver.waitForMenu(3000, 2));
        assertEquals("three pages in English", 3, intField("helpPageCount"));
        for (int i = 0; i < 3; i++)
            press(GameDriver.DOWN);
        // Three DOWNs from page 0 give 1, 2 and then stay at 2, because the cursor stops at
        // helpPageCount - 1.
        assertEquals("stops at the last page", 2, intField("cursorIndex"));
        press(GameDriver.UP);
        assertEquals(1, intField("cursorIndex"));
        back(8);

        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        assertTrue("hand rankings", GameDriver.waitForMenu(3000, 26));
        assertEquals(3, intField("helpPageCount"));
        assertTrue(((String) GameDriver.field("label")).startsWith("Royal flush"));
        back(8);

        press(GameDriver.DOWN);
        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        assertTrue("controls", GameDriver.waitForMenu(3000, 27));
        back(8);
        back(0);
    }

    @Test
    public void d_creditsScrollFasterWithDownAndEndByThemselves() throws Exception
    {
        open(8, 3);
        // The label must already hold the version text in place of its %v placeholder.
        assertTrue("%v is the MIDlet version", ((String) GameDriver.field("label")).indexOf("version 1.0.0") >= 0);
        GameDriver.sleep(1000);
        int before = intField("barState");
        hold(GameDriver.DOWN, 600);
        // barState falls as the credits scroll, so holding DOWN for 600 ms must lower it by more
        // than 40.
        assertTrue("down scrolls fast", before - intField("barState") > 40);
        int low = intField("barState");
        hold(GameDriver.UP, 600);
        assertTrue("up scrolls back", intField("barState") > low);
        // Allowed up to 15 s, which GameDriver's deadline stretches to 60 s.
        assertTrue("ends by itself", GameDriver.waitForMenu(15000, 0));
    }

    @Test
    public void e_lockedEntriesShowTheLockPageWhoseBuyKeyOpensTheLink() throws Exception
    {
        // Entries 2, 3 and 4 each open the same lock page 101, whose SOFT_LEFT must add one
        // request of the buy link.
        for (int entry = 2; entry <= 4; entry++)
        {
            open(entry, 101);
            // The count is taken before the key, so only a new log message passes waitForRequest.
            int requests = requests();
            press(GameDriver.SOFT_LEFT);
            assertTrue("buy", waitForRequest(requests));
            back(0);
        }
    }

    @Test
    public void f_advertEntryShowsUiScreensLabelAndOpensTheLink() throws Exception
    {
        focus(1);
        // Text id -1001 is the advert label; FIRE on entry 1 opens the link and leaves the game on
        // menu 0.
        assertEquals("More games", GameMain.getText(-1001));
        int requests = requests();
        press(GameDriver.FIRE);
        assertTrue(waitForRequest(requests));
        assertTrue(GameDriver.waitForMenu(1000, 0));
    }

    @Test
    public void g_tryStartsTheDemoWithItsTimerAndTheTimeOutOffersTheBuyScreen() throws Exception
    {
        open(0, 102);
        // Opening the try page and backing out first checks that it can be opened again.
        back(0);
        open(0, 102);
        press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForState(3000, 12, 13));
        // Each try starts with 90000 ms, 90 seconds, on its timer.
        assertEquals(90000L, ((Long) GameDriver.field("timeLimitMs")).longValue());
        assertTrue(GameDriver.waitForState(5000, 13));
        press(GameDriver.FIRE);
        assertTrue("the table", GameDriver.waitForState(5000, 16));

        // The in-game menu holds the advert entry too.
        GameDriver.sleep(1000);
        press(GameDriver.SOFT_LEFT);
        // waitForCard is used here because the in-game menu is open while the game is not in state
        // 9.
        assertTrue(waitForCard(3000, 23));
        press(GameDriver.DOWN);
        int requests = requests();
        press(GameDriver.FIRE);
        assertTrue(waitForRequest(requests));
        // Exit game asks with its own row text (section 3) and Yes/No; No, the default, returns.
        press(GameDriver.UP);
        press(GameDriver.UP);
        press(GameDriver.FIRE);
        assertEquals("Exit game|Yes|No", dialogTexts());
        // The dialog opens on No, so FIRE at once returns to the in-game menu.
        press(GameDriver.FIRE);
        assertTrue(waitForCard(3000, 23));
        press(GameDriver.SOFT_RIGHT);

        // A zero limit makes the timer run out on the next check, which brings up UiScreen's buy
        // screen as card 103.
        GameDriver.setField("timeLimitMs", new Long(0));
        assertTrue("time over: UiScreen's buy screen", waitForCard(3000, 103));
        press(GameDriver.FIRE);
        // Counted after the first FIRE, so only the second FIRE must open the link.
        requests = requests();
        press(GameDriver.FIRE);
        assertTrue("buy", waitForRequest(requests));
        press(GameDriver.SOFT_RIGHT);
        assertTrue("back to the menu", GameDriver.waitForMenu(5000, 0));
    }

    @Test
    public void z_exitAsksAndYesEndsTheMidletWithTheSave() throws Exception
    {
        open(9, -1);
        // Entry 9 opens a yes/no dialog rather than a menu; open() waits for menu id -1 while it
        // is shown.
        assertEquals("Exit|Yes|No", dialogTexts());
        assertFalse("No is the default", ((Boolean) GameDriver.field("confirmFlag")).booleanValue());
        press(GameDriver.FIRE);
        assertTrue("No returns", GameDriver.waitForMenu(3000, 0));

        open(9, -1);
        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        assertTrue("the MIDlet ends", GameDriver.waitForState(3000, -1));
        // false means the store is not created, so the call throws unless the Yes path saved it.
        RecordStore rs = RecordStore.openRecordStore("MHM2Save", false);
        assertEquals("saved", 1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    // ---- the rules these jobs rest on

    @Test
    public void rule_handRankingExamplesAreTheNamedHands() throws Exception
    {
        // 198..207 follow the names 188..197 from royal flush down to high card.
        String[] kinds = {"royal", "straight flush", "four", "full house", "flush", "straight", "three", "two pair",
                "pair", "high card"};
        // kind() classifies each hand on its own, so id 198 + k must hold the hand named by
        // kinds[k].
        for (int k = 0; k < 10; k++)
            assertEquals(kinds[k], kind((Card[]) GameDriver.call("buildExampleHand", 198 + k)));
    }

    @Test
    public void rule_numberFormatsAndRulePagesFollowTheLanguage() throws Exception
    {
        // Index lang goes with languageNumber lang + 1, so index 0, code 1, is the English format
        // with a comma and a leading $.
        String[] small = {"$1,234", "1234" + SEP + "$", "1.234" + SEP + "$", "1.234" + SEP + "$", "$1234"};
        String[] large = {"$12,345", "12" + SEP + "345" + SEP + "$", "12.345" + SEP + "$", "12.345" + SEP + "$",
                "$12" + SEP + "345"};
        int[] pages = {3, 4, 3, 3, 4};
        // Kept and restored in the finally block so that later tests still see the launch language
        // and its help page count.
        int code = GameEngine.languageNumber;
        try
        {
            for (int lang = 0; lang < 5; lang++)
            {
                GameEngine.languageNumber = lang + 1;
                assertEquals(small[lang], GameDriver.call("formatAmount", 1234));
                assertEquals(large[lang], GameDriver.call("formatAmount", 12345));
                GameDriver.call("updateHelpPagesForLanguage");
                assertEquals(pages[lang], ((Integer) GameDriver.field("helpPagesForLanguage")).intValue());
            }
        }
        finally
        {
            GameEngine.languageNumber = code;
            GameDriver.call("updateHelpPagesForLanguage");
        }
    }

    @Test
    public void rule_uiScreenConfirmsBacksAndRequestsTheLinkOnTheNextCall() throws Exception
    {
        // Built apart from the running game, at the emulated 240 x 320 size.
        UiScreen ui = new UiScreen(GameDriver.game(), GloftMHM2.instance, 240, 320);
        ui.openScreen(1, 0);
        // On screen 1, input 4 returns 1 (try) and input 2 returns 3 (back); openScreen is called
        // again before the second input.
        assertEquals("try", 1, ui.handleInput(4));
        ui.openScreen(1, 0);
        assertEquals("back", 3, ui.handleInput(2));

        ui.openScreen(2, 0);
        ui.setPaused(true);
        // While paused, input 4 returns 0.
        assertEquals("paused", 0, ui.handleInput(4));
        ui.setPaused(false);
        int requests = requests();
        assertEquals("queued", 2, ui.handleInput(1));
        // Input 1 returns 2 but adds no request yet; the request is made on the next call, input
        // 0, which also returns 2.
        assertEquals(requests, requests());
        assertEquals("requested", 2, ui.handleInput(0));
        assertTrue(waitForRequest(requests));
        assertEquals(3, ui.handleInput(2));
    }

    @Test
    public void rule_uiScreenPaintsItsThirdScreenWhichHasNoLayout() throws Exception
    {
        UiScreen ui = new UiScreen(GameDriver.game(), GloftMHM2.instance, 240, 320);
        ui.openScreen(3, 0);
        // Passes if painting screen 3 throws nothing.
        ui.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void rule_theTrialHoldsWhateverIsUnlockedAndEveryTryGetsNinetySeconds() throws Exception
    {
        short[][] rows = (short[][]) GameDriver.field("menuTable");
        // Rows 145 to 151 all lead to menu 101 in their first column.
        for (int row = 145; row <= 151; row++)
            assertEquals(101, rows[row][0]);
        // The cheat that unlocks everything leaves career locked.
        GameDriver.setField("stageUnlockBits", new Integer(-1));
        open(2, 101);
        back(0);

        // A 5 ms limit left from before must be replaced by the full 90000 ms when a new try
        // starts.
        GameDriver.setField("timeLimitMs", new Long(5));
        open(0, 102);
        press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForState(3000, 12, 13));
        assertEquals(90000L, ((Long) GameDriver.field("timeLimitMs")).longValue());
        assertTrue(GameDriver.waitForState(5000, 13));
        // Calling enterGameState with 8 between frames must lead back to menu 0.
        GameDriver.call("enterGameState", 8);
        assertTrue(GameDriver.waitForMenu(5000, 0));
    }

    // ---- driving

    /** Moves the main-menu focus to the entry, confirms it and waits for the menu it opens. */
    static void open(int entry, int menu)
    {
        focus(entry);
        press(GameDriver.FIRE);
        assertTrue("menu " + menu, GameDriver.waitForMenu(3000, menu));
    }

    static void focus(int entry)
    {
        assertTrue(GameDriver.waitForMenu(3000, 0));
        // At most 12 presses: DOWN for entries below 5, UP for the rest, stopping as soon as
        // focusIndex matches.
        for (int i = 0; i < 12 && intField("focusIndex") != entry; i++)
            press(entry < 5 ? GameDriver.DOWN : GameDriver.UP);
        // Fails if 12 presses never reached the entry.
        assertEquals(entry, intField("focusIndex"));
    }

    static void back(int menu)
    {
        press(GameDriver.SOFT_RIGHT);
        assertTrue("back to menu " + menu, GameDriver.waitForMenu(3000, menu));
    }

    static void press(int key)
    {
        GameDriver.press(key);
        // GameDriver.press already holds the key and waits about 300 ms; the extra 100 ms lets the
        // next frame react.
        GameDriver.sleep(100);
    }

    static void hold(int key, long ms)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Unlike press, the key stays down for the whole of ms, so the game sees it held.
        display.keyPressed(key);
        GameDriver.sleep(ms);
        display.keyReleased(key);
        GameDriver.sleep(100);
    }

    /** The title and the two rows of the yes/no dialog that is open. */
    static String dialogTexts()
    {
        // Each part is looked up by the text id the game stores for the open dialog.
        return GameMain.getText(intField("dialogQuestionId")) + "|" + GameMain.getText(intField("dialogYesTextId")) + "|"
                + GameMain.getText(intField("dialogNoTextId"));
    }

    static boolean waitForCard(long ms, int card)
    {
        // Only currentMenuId is checked, not state 9, so this also sees menus opened during play.
        return GameDriver.waitFor(ms, () -> intField("currentMenuId") == card);
    }

    static int requests()
    {
        // Counts every matching message since the class started; callers compare the count with
        // one taken earlier.
        int n = 0;
        for (int i = 0; i < log.size(); i++)
            if (((String) log.elementAt(i)).indexOf(BUY) >= 0)
                n++;
        return n;
    }

    static boolean waitForRequest(int before)
    {
        // Checks up to 100 times, 20 ms apart, so it gives up after about two seconds.
        for (int i = 0; i < 100; i++, GameDriver.sleep(20))
            if (requests() > before)
                return true;
        return false;
    }

    static int intField(String name)
    {
        // The named field must hold an int, which reflection returns boxed as an Integer.
        return ((Integer) GameDriver.field(name)).intValue();
    }

    /** The kind of a hand of five example cards (rank 12 = ace). */
    static String kind(Card[] cards)
    {
        // count holds how many cards share each of the 13 ranks; flush stays true only while every
        // suit equals the first card's suit.
        int[] count = new int[13];
        boolean flush = true;
        int low = 12, high = 0;
        for (int i = 0; i < 5; i++)
        {
            count[cards[i].getRank()]++;
            flush &= cards[i].getSuit() == cards[0].getSuit();
            low = Math.min(low, cards[i].getRank());
            high = Math.max(high, cards[i].getRank());
        }
        int pairs = 0, most = 0;
        for (int r = 0; r < 13; r++)
        {
            pairs += count[r] == 2 ? 1 : 0;
            most = Math.max(most, count[r]);
        }
        // A straight needs five different ranks spread over exactly 4, so 8 to 12 (ten to ace)
        // counts, and an ace-low run from 0 to 12 does not.
        boolean straight = most == 1 && high - low == 4;
        // Stronger kinds are tested first; for example, ranks 5,5,5,11,11 give most 3 and one
        // pair, which makes a full house before three of a kind is tried.
        return straight && flush ? (high == 12 ? "royal" : "straight flush") : most == 4 ? "four"
                : most == 3 && pairs == 1 ? "full house" : flush ? "flush" : straight ? "straight" : most == 3 ? "three"
                : pairs == 2 ? "two pair" : pairs == 1 ? "pair" : "high card";
    }
}

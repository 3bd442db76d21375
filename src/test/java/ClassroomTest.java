/*
 * Drives the classroom through one shared game run, from the lesson list through a lesson, the
 * glossary, the quiz, the practice exercises and the pause menu, ending with the MIDlet itself.
 * The tests keep no state of their own: each one starts on the screen the one before it left, so
 * ba relies on the lesson that b left running and da answers the quiz that d retried. GameDriver
 * starts the game, presses keys, reads fields by name and waits for a game state or menu id, and
 * the private helpers combine those calls into steps such as toTheLesson, toTheQuiz and
 * answerTheQuiz. setField writes GameEngine fields by reflection, casting or widening the int for
 * byte and long fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The classroom behind the demo lock, in one game run: the tests follow each other (name order). The
 * lock is passed from the test only, by pushing the classroom's menu row (89) the locked root entry
 * stands for, after giving the profile a name and a look through the game's own methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassroomTest
{
    @Test
    public void a_lessonListOpensTheFirstLessonThroughTheLoader() throws Exception
    {
        // Only this test starts the game, so running any later test on its own will not find the
        // screen it expects.
        GameDriver.startToTheMainMenu();
        GameDriver.call("setProfileName", "Ann", 0);
        GameDriver.call("restoreSelection");
        GameDriver.call("mPushMenu", 89);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("classroom overview", GameDriver.waitForMenu(3000, 49));
        GameDriver.press(GameDriver.FIRE);
        // Only the first visit goes through the avatar editor (menu 10); toTheLesson later goes
        // from the classroom (49) straight to the lesson pages (51).
        assertTrue("first visit: the avatar look", GameDriver.waitForMenu(3000, 10));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("lesson 1 intro", GameDriver.waitForMenu(3000, 50));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("lesson 1 pages", GameDriver.waitForMenu(3000, 51));
        GameDriver.press(GameDriver.FIRE);
        // Waiting for the loader state 26 before the lesson state 34 checks that the lesson opens
        // through the loader, and the lesson then gets up to ten seconds to appear.
        assertTrue("staged loader", GameDriver.waitForState(3000, 26));
        assertTrue("the lesson", GameDriver.waitForState(10000, 34));
        // Lesson 1 is world 0, stage 0; da expects stageIndex 1 after choosing the next lesson.
        assertEquals(0, intField("worldIndex"));
        assertEquals(0, intField("stageIndex"));
    }

    @Test
    public void b_lessonTypesTheTeacherLineStopsAtHashAndDrivesTheTable() throws Exception
    {
        // Waits up to six seconds for countdownMs to fall below zero, so that this FIRE reaches
        // the lesson and not the stage banner, which z checks by countdownMs being non-negative.
        long end = GameDriver.deadline(6000);
        while (intField("countdownMs") >= 0 && System.currentTimeMillis() < end)
            GameDriver.sleep(20);
        GameDriver.press(GameDriver.FIRE);
        // The first line's table script: seat 3 highlighted, seat 2 bets 50.
        assertEquals(8, intField("highlightedSeatMask") & 8);
        // Seat 2's bet of 50 is read here, and ba expects it to be 0 once the bets reach the pot.
        assertEquals(50, ((int[]) GameDriver.field("seatBets"))[2]);
        // lineEnded is compared as the text "true", so the wait holds for a boolean or Boolean
        // field alike.
        waitFor(5000, "lineEnded", Boolean.TRUE);
        String line = (String) GameDriver.field("currentLine");
        assertTrue("typing stops at the '#' pause", line.indexOf('#') > 0);
        assertEquals("one glossary link on the line", 1, intField("linkedTermCount"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(300);
        // The 300 ms pause gives the game time to continue past the pause and replace currentLine,
        // which then holds no '#'.
        assertEquals(-1, ((String) GameDriver.field("currentLine")).indexOf('#'));
    }

    @Test
    public void ba_lessonBetsGoToThePotAfterThePause() throws Exception
    {
        // Line 0's script goes on past the '#' pause with op 117: the bets fly to the pot.
        waitFor(3000, "nextAction", 0);
        // The wait just above, for nextAction to read "0", comes first; seat 2's bet of 50 from b
        // is then 0.
        assertEquals(0, ((int[]) GameDriver.field("seatBets"))[2]);
    }

    @Test
    public void c_glossaryOpensFromTheLessonAndReturnsThere() throws Exception
    {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // SOFT_RIGHT may stop on state 50 or go straight to 51, so FIRE passes 50 only when it
        // shows; the second SOFT_RIGHT then leaves 51 back to lesson state 34.
        assertTrue("glossary", GameDriver.waitForState(3000, 50, 51));
        if (GameMain.gameState == 50)
            GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitForState(3000, 51));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back in the lesson", GameDriver.waitForState(3000, 34));
    }

    @Test
    public void d_quizIsAnsweredScoredAndItsBestSaved() throws Exception
    {
        // toTheQuiz presses FIRE through the lesson's lines until state 34 ends, for up to 20
        // seconds, then expects quiz state 37.
        toTheQuiz();
        answerTheQuiz();
        assertEquals(5, intField("answeredCount"));
        byte[] best = (byte[]) GameDriver.field("bestStageScores");
        // Entry 0 of bestStageScores is the one this quiz fills; e reads the practice's entry
        // through computeOffset.
        assertTrue("best score kept", best[0] > 0);
        toTheResultMenu();
        // DOWN moves the result menu from next to retry; retry goes through the loader (26) and
        // back to quiz 37 with answeredCount reset to 0.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("retry quiz", GameDriver.waitForState(5000, 26));
        assertTrue(GameDriver.waitForState(10000, 37));
        assertEquals(0, intField("answeredCount"));
    }

    @Test
    public void da_quizResultsGoToTheNextLessonAndToTheMainMenu() throws Exception
    {
        // Answers the quiz that d's retry left open.
        answerTheQuiz();
        toTheResultMenu();
        GameDriver.press(GameDriver.FIRE);
        assertTrue("next lesson", GameDriver.waitForState(10000, 34));
        assertEquals(1, intField("stageIndex"));
        toTheQuiz();
        answerTheQuiz();
        toTheResultMenu();
        // Two DOWN presses reach the third entry, main menu.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitForMenu(5000, 0));
    }

    @Test
    public void db_pageListConfirmedGoesToTheMainMenu() throws Exception
    {
        // Row 89 is pushed again; toTheLesson presses FIRE because currentMenuId is not 49 yet.
        GameDriver.call("mPushMenu", 89);
        toTheLesson();
        // Entering state 40 directly opens the page list (41), and confirming it there leads to
        // the main menu.
        GameDriver.call("enterGameState", 40);
        assertTrue("page list", GameDriver.waitForState(3000, 41));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitForMenu(5000, 0));
    }

    @Test
    public void e_practiceScoresTheVoteAndSavesItsBest() throws Exception
    {
        // As the practice page's start entry does.
        setField("worldIndex", ((int[]) GameDriver.field("worldMenuItems")).length - 1);
        setField("stageIndex", 0);
        setField("stateAfterTransition", 42);
        setField("loopCount", 1);
        // State 25 with stateAfterTransition 42 and loopCount 1 leads on to the practice's stage
        // banner, state 43, within ten seconds.
        GameDriver.call("enterGameState", 25);
        assertTrue("stage banner", GameDriver.waitForState(10000, 43));
        GameDriver.press(GameDriver.FIRE);
        // The first FIRE passes the banner; phase 1 is the answer choice, and the second FIRE
        // picks the first answer, scoring 1 of 1.
        waitFor(3000, "classroomPhase", 1);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("practice results", GameDriver.waitForState(3000, 48));
        assertEquals(1, intField("votePointsScored"));
        assertEquals(1, intField("votePointsPossible"));
        // computeOffset(3, 0) gives this practice stage's index in bestStageScores, where the full
        // score is kept as 100.
        int entry = ((Integer) GameDriver.call("computeOffset", 3, 0)).intValue();
        assertEquals(100, ((byte[]) GameDriver.field("bestStageScores"))[entry]);
    }

    @Test
    public void f_practiceResultsGoToTheNextExerciseReplayAndLeave() throws Exception
    {
        // toThePracticePanel waits for countShown and for blinkTicks to reach 6 before pressing
        // keys on the result panel.
        toThePracticePanel();
        GameDriver.press(GameDriver.FIRE);
        assertTrue("next exercise", GameDriver.waitForState(5000, 43));
        assertEquals(1, intField("stageIndex"));
        // SOFT_LEFT must leave the banner at state 43; choose then passes the banner and answers
        // again.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("no pause over the stage banner", 43, GameMain.gameState);
        choose();
        toThePracticePanel();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("replay", GameDriver.waitForState(5000, 43));
        assertEquals(1, intField("stageIndex"));
        choose();
        toThePracticePanel();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitForMenu(5000, 0));
    }

    @Test
    public void g_glossaryOpensFromTheTableAndTheQuizReturnsThereAndJumpsBetweenTheLineTerms() throws Exception
    {
        // The demo table, as the upsell screen's try starts it, and its in-game menu.
        GameEngine g = GameDriver.game();
        // counters4[4] and [5] are cleared before initSelection, then counters4[0] is set to
        // cursorIndex minus one before state 12 starts the table.
        g.counters4[4] = 0;
        g.counters4[5] = 0;
        GameDriver.call("initSelection");
        g.counters4[0] = intField("cursorIndex") - 1;
        GameDriver.call("enterGameState", 12);
        setField("timeLimitMs", 90000);
        assertTrue("the table", GameDriver.waitForState(20000, 16));
        // SOFT_LEFT opens the in-game menu, id 23.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(23, g.currentMenuId);
        // As the in-game help's glossary row (22, behind the demo lock) does.
        setField("stateAfterTransition", 49);
        setField("loopCount", 1);
        // tableLeftForMenu is static, hence setBoolean(null, ...); with it set and
        // resumeTableState holding the table's state, the glossary's SOFT_RIGHT is expected to
        // return to the table (16).
        Field battle = GameEngine.class.getDeclaredField("tableLeftForMenu");
        battle.setAccessible(true);
        battle.setBoolean(null, true);
        setField("resumeTableState", intField("state"));
        GameDriver.call("enterGameState", 25);
        assertTrue("glossary", GameDriver.waitForState(5000, 51));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back at the table", GameDriver.waitForState(20000, 16));
        assertTrue(!g.dirty2);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Item 4, then DOWN and FIRE on its question, quits to the main menu.
        toItem(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("quit to the main menu", GameDriver.waitForMenu(5000, 0));

        // Lesson 1's second line links two terms; '9' and '1' jump between them only.
        GameDriver.call("mPushMenu", 89);
        toTheLesson();
        GameDriver.press(GameDriver.FIRE);
        long end = GameDriver.deadline(10000);
        // Presses FIRE until currentPageIndex reaches 1, the line with two linked terms, for up to
        // ten seconds.
        while (intField("currentPageIndex") < 1 && System.currentTimeMillis() < end)
            GameDriver.press(GameDriver.FIRE);
        assertEquals(2, intField("linkedTermCount"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitForState(3000, 51));
        // '9' steps listCursor to the next linked term and wraps after the last, while '1' steps
        // back; with two terms each press swaps between them.
        int first = intField("listCursor");
        GameDriver.press('9');
        int second = intField("listCursor");
        assertTrue(second != first);
        GameDriver.press('9');
        assertEquals("round to the first", first, intField("listCursor"));
        GameDriver.press('1');
        assertEquals(second, intField("listCursor"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back in the lesson", GameDriver.waitForState(3000, 34));

        // From the quiz, after an answer.
        toTheQuiz();
        // Phase 3 is choosing an answer; after FIRE the loop waits for phase 5 or 7, once
        // answered, and the same question (currentEntry) must show again after the glossary.
        waitFor(10000, "classroomPhase", 3);
        int question = intField("currentEntry");
        GameDriver.press(GameDriver.FIRE);
        end = GameDriver.deadline(5000);
        while (intField("classroomPhase") != 5 && intField("classroomPhase") != 7 && System.currentTimeMillis() < end)
            GameDriver.sleep(20);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("glossary", GameDriver.waitForState(3000, 51));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back in the quiz", GameDriver.waitForState(3000, 37));
        assertEquals(question, intField("currentEntry"));
    }

    @Test
    public void z_lessonPauseMenuResumesSwitchesSoundAndLeaves() throws Exception
    {
        // The quiz pauses into the same menu (92): Main menu, confirmed.
        pause();
        // pause has waited for state 28 and menu 92; item 3 opens the question 95, which DOWN then
        // FIRE confirms.
        toItem(3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(95, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.waitForMenu(5000, 0));

        GameDriver.call("mPushMenu", 89);
        toTheLesson();
        // toTheLesson returns as soon as state 34 shows, while the banner countdown is still
        // running.
        assertTrue("the stage banner shows", intField("countdownMs") >= 0);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("no pause over the stage banner", 34, GameMain.gameState);
        long end = GameDriver.deadline(6000);
        while (intField("countdownMs") >= 0 && System.currentTimeMillis() < end)
            GameDriver.sleep(20);
        pause();
        toItem(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resumed", GameDriver.waitForState(3000, 34));

        pause();
        toItem(2);
        // Item 2 toggles the static soundOptionOn with RIGHT rather than FIRE.
        boolean sound = GameEngine.soundOptionOn;
        GameDriver.press(GameDriver.RIGHT);
        assertTrue("sound switched", GameEngine.soundOptionOn != sound);
        toItem(1);
        GameDriver.press(GameDriver.FIRE);
        // Item 1 asks "back to the classroom?" (94); FIRE alone returns to menu 92, and DOWN then
        // FIRE goes to the classroom (49).
        assertEquals("back to the classroom?", 94, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.FIRE);
        waitFor(3000, "currentMenuId", 92);
        toItem(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the classroom", GameDriver.waitForMenu(5000, 49));

        toTheLesson();
        GameDriver.press(GameDriver.FIRE);
        pause();
        // Item 4 asks to exit (96); DOWN and FIRE end the MIDlet (state -1), which is why this
        // test's name sorts last.
        toItem(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("exit?", 96, GameDriver.game().currentMenuId);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the MIDlet ends", GameDriver.waitForState(3000, -1));
    }

    private static void pause()
    {
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("pause menu", GameDriver.waitForState(3000, 28));
        waitFor(3000, "currentMenuId", 92);
    }

    /** From the lesson list entry (menu 89 pushed, or the classroom open) into the lesson. */
    private static void toTheLesson()
    {
        if (GameDriver.game().currentMenuId != 49)
            GameDriver.press(GameDriver.FIRE);
        assertTrue("classroom", GameDriver.waitForMenu(3000, 49));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("lesson 1 pages", GameDriver.waitForMenu(3000, 51));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the lesson", GameDriver.waitForState(10000, 34));
    }

    private static void toTheQuiz()
    {
        long end = GameDriver.deadline(20000);
        while (GameMain.gameState == 34 && System.currentTimeMillis() < end)
            GameDriver.press(GameDriver.FIRE);
        assertTrue("the quiz", GameDriver.waitForState(3000, 37));
    }

    /**
     * Presses FIRE in phases 3, 5, 6 and 7 and sleeps 100 ms otherwise, until the quiz leaves
     * state 37 or 60 seconds pass; the results are state 39.
     */
    private static void answerTheQuiz()
    {
        long end = GameDriver.deadline(60000);
        while (GameMain.gameState == 37 && System.currentTimeMillis() < end)
        {
            int phase = intField("classroomPhase");
            if (phase == 3)
            {
                // The title drawn while choosing is the question; the text drawn after the answer explains it.
                assertTrue("question shown", ((String) GameDriver.field("titleText")).endsWith("?"));
                String explanation = (String) GameDriver.field("promptText");
                assertTrue("explanation", explanation.length() > 0 && !explanation.endsWith("?"));
            }
            if (phase == 3 || phase == 5 || phase == 6 || phase == 7)
                GameDriver.press(GameDriver.FIRE);
            else
                GameDriver.sleep(100);
        }
        assertTrue("results", GameDriver.waitForState(3000, 39));
    }

    /** Shows every result, then the result page's menu (next, retry, main menu). */
    private static void toTheResultMenu()
    {
        // Two FIRE presses show every result; menuState 1 and blinkTicks 6 then mark the menu
        // ready for keys.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        waitFor(3000, "menuState", 1);
        waitFor(3000, "blinkTicks", 6);
    }

    /** Skips the stage banner and picks the first answer. */
    private static void choose()
    {
        GameDriver.press(GameDriver.FIRE);
        waitFor(3000, "classroomPhase", 1);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("practice results", GameDriver.waitForState(3000, 48));
    }

    private static void toThePracticePanel()
    {
        waitFor(5000, "countShown", Boolean.TRUE);
        waitFor(3000, "blinkTicks", 6);
    }

    private static void toItem(int item)
    {
        // Presses UP at most six times; if focusIndex has not reached the item by then, the assert
        // fails.
        for (int i = 0; i < 6 && intField("focusIndex") != item; i++)
            GameDriver.press(GameDriver.UP);
        assertEquals(item, intField("focusIndex"));
    }

    private static int intField(String name)
    {
        // Reading through Number lets byte, short, int and long fields all come back as int.
        return ((Number) GameDriver.field(name)).intValue();
    }

    private static void waitFor(long ms, String name, Object value)
    {
        // Comparing text lets a literal such as 0 or Boolean.TRUE match a field of any boxed type,
        // and null reads as "null".
        GameDriver.waitFor(ms, () -> String.valueOf(GameDriver.field(name)).equals(String.valueOf(value)));
        // The wait's result is not checked; this assert reports the field's name and both values
        // when the wait runs out.
        assertEquals(name, String.valueOf(value), String.valueOf(GameDriver.field(name)));
    }

    private static void setField(String name, int value) throws Exception
    {
        // getDeclaredField searches GameEngine only, not its superclasses; a byte field keeps the
        // low eight bits, so 300 is stored as 44.
        Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        // Fields that are neither byte nor long go through setInt, which throws for types an int
        // cannot widen to, such as boolean.
        if (f.getType() == byte.class)
            f.setByte(GameDriver.game(), (byte) value);
        else if (f.getType() == long.class)
            f.setLong(GameDriver.game(), value);
        else
            f.setInt(GameDriver.game(), value);
    }
}

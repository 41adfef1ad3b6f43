/*
 * Plays the five-task mode from start to finish, with each test continuing from the screen the
 * previous one left. It presses keys, simulates runs and edits game fields through Phone. progress
 * exposes the per-task counters, so a test can set them just below a goal and check that only
 * qualifying runs advance them. nextGoal walks from a won task through its result and goal screens
 * into play. The last tests enter a ranking name, reload the table from storage, and continue the
 * saved task to check its time.
 */
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The five tasks in order, from the mode select to the task ranking. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskTest {
    /**
     * Returns the game's own row, since indexing an array yields a reference, so writes through it
     * change the live progress.
     */
    static int[] progress(int task) {
        return ((int[][]) Phone.get("taskProgress"))[task];
    }

    /** From a won task: its result screen, then the next goal, then into play. */
    static void nextGoal(int task) {
        Phone.key(-7);
        assertEquals(Phone.TASK_RESULT, Phone.state());
        Phone.key(-7);
        assertEquals(Phone.TASK_INFO, Phone.state());
        assertEquals(task, Phone.num("taskIndex"));
        // The goal screen shows the text of the task about to start, so task here is the index of
        // the next task.
        assertEquals(((String[]) Phone.get("taskTexts"))[task], Phone.get("wrappedSource"));
        Phone.key(-5);
        Phone.waitState(Phone.GAMEPLAY);
        Phone.waitFor("started");
    }

    @Test
    public void a_task1CountsOnlyTheTargetKindAndShowsItsResult() {
        Phone.play(1);
        Phone.key(-6);
        // The 300 ms spent between these two keys is expected to show up in pausedDuration.
        Phone.sleep(300);
        Phone.key(-7);
        assertTrue(Phone.time("pausedDuration") >= 300);
        int target = progress(0)[0];
        // With 14 preset, a run of a different kind ((target + 1) % 4) must leave the count at 14,
        // and a run of the target kind must win.
        progress(0)[1] = 14;
        Phone.run(90, (target + 1) % 4, 3);
        assertEquals(14, progress(0)[1]);
        assertFalse(Phone.is("levelWon"));
        Phone.run(60, target, 3);
        assertTrue(Phone.is("levelWon"));
        Phone.key(-7);
        assertEquals(Phone.TASK_RESULT, Phone.state());
        assertTrue(Phone.is("taskWon"));
        long used = Phone.time("gameEndTime") - Phone.time("taskStartTime");
        assertTrue(used > 0 && used < 50000);
        // Both values are 600, so the total score started from zero.
        assertEquals(600, Phone.num("lastScore"));
        assertEquals(600, Phone.num("score"));
        Phone.key(-7);
        assertEquals(Phone.TASK_INFO, Phone.state());
        assertEquals(1, Phone.num("taskIndex"));
    }

    @Test
    public void b_task2WinsWhenTheClockHasCaughtUp() {
        Phone.key(-5);
        Phone.waitState(Phone.GAMEPLAY);
        Phone.waitFor("started");
        assertTrue(System.currentTimeMillis() - Phone.time("gameStartTime") >= 20000);
        assertEquals("task 1's pause stays out of task 2's time", 0, Phone.time("pausedDuration"));
        Phone.run(90, 0, 3);
        assertFalse(Phone.is("levelWon"));
        // Moving gameStartTime 3 s into the past lets the clock reach the goal; the run before
        // this one did not win.
        Phone.set("gameStartTime", Long.valueOf(System.currentTimeMillis() - 3000));
        Phone.run(60, 1, 3);
        if (!Phone.is("levelWon")) {
            // the clock is capped at one reading of now and compared with the next
            Phone.run(30, 2, 3);
        }
        assertTrue(Phone.is("levelWon"));
        nextGoal(2);
    }

    @Test
    public void c_tasks3To5CountRunsOfTheirLength() {
        // 10 s into task 3, 2 s of them paused and 5 s credited: saved for e_
        long now = System.currentTimeMillis();
        // The times are set relative to now, so they do not depend on how long the earlier tests
        // took.
        Phone.set("taskStartTime", Long.valueOf(now - 10000));
        Phone.set("gameStartTime", Long.valueOf(now - 3000));
        Phone.set("pausedDuration", Long.valueOf(2000));
        Phone.key(-6);
        // From the pause, this key sequence followed by the confirm key leads to the save message
        // checked next.
        Phone.keys("888");
        Phone.key(-5);
        assertEquals("保存成功", Phone.get("messageText"));
        // Polls every 50 ms until the message closes before pressing the next key.
        while (Phone.is("showMessage")) {
            Phone.sleep(50);
        }
        Phone.key(-7);
        // Only runs of the task's length count: with 9 preset, a run of 3 leaves the count at 9,
        // and a run of 4 wins.
        progress(2)[0] = 9;
        Phone.run(90, 0, 3);
        assertEquals(9, progress(2)[0]);
        Phone.run(60, 1, 4);
        assertTrue(Phone.is("levelWon"));
        nextGoal(3);
        progress(3)[0] = 19;
        Phone.run(90, 0, 3);
        assertTrue(Phone.is("levelWon"));
        nextGoal(4);
        // With 9 preset, a run of 4 must not count, and a run of 5 wins the fifth task.
        progress(4)[0] = 9;
        Phone.run(90, 0, 4);
        assertEquals(9, progress(4)[0]);
        int score = Phone.num("score");
        // The timestamp is taken before the final run, so the gameEndTime check below is met only
        // by this win, not an earlier task's.
        long shot = System.currentTimeMillis();
        Phone.run(60, 1, 5);
        assertEquals("the victory dialog", Phone.VICTORY, Phone.state());
        assertTrue("the fifth task's own end time", Phone.time("gameEndTime") >= shot);
        assertEquals("a win, not a loss as well", score + 600, Phone.num("score"));
        assertEquals("the next task game starts at task 1", 0, Phone.num("taskIndex"));
    }

    @Test
    public void d_theNameEnteredLandsInTheTaskTable() throws Exception {
        // The level table is cloned first, so the comparison below shows that entering a task name
        // leaves it unchanged.
        String[] levelNames = (String[]) ((String[]) Phone.get("levelRankNames")).clone();
        Phone.key(-5);
        assertEquals(Phone.RANK, Phone.state());
        // The task table is shown, with the new entry at position 0.
        assertEquals(1, Phone.num("rankTab"));
        assertEquals(0, Phone.num("newRankIndex"));
        Phone.key(-1);
        assertEquals("A wraps to Z", "Z", ((String[]) Phone.get("nameChars"))[0]);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-4);
        Phone.key(-1);
        Phone.key(-5);
        assertFalse(Phone.is("enteringName"));
        String[] taskNames = (String[]) Phone.get("taskRankNames");
        assertEquals("BZA", taskNames[0]);
        assertTrue(((int[]) Phone.get("taskRankScores"))[0] > 300);
        assertArrayEquals(levelNames, (String[]) Phone.get("levelRankNames"));

        // Overwrites the in-memory name and calls the private loadTop by reflection, so "BZA" can
        // only come back from storage.
        taskNames[0] = "QQQ";
        final Method loadTop = MainCanvas.class.getDeclaredMethod("loadTop");
        loadTop.setAccessible(true);
        loadTop.invoke(Phone.canvas);
        assertEquals("read back from CCS_TOP", "BZA", ((String[]) Phone.get("taskRankNames"))[0]);
    }

    @Test
    public void e_continueKeepsTheTaskTimeSaved() {
        Phone.key(-7);
        // Setting menuIndex directly makes the confirm key below open the continue screen.
        Phone.set("menuIndex", Integer.valueOf(1));
        Phone.key(-5);
        assertEquals(Phone.CONTINUE, Phone.state());
        Phone.key(-2);
        long before = System.currentTimeMillis();
        Phone.key(-5);
        Phone.waitState(Phone.GAMEPLAY);
        Phone.waitFor("started");
        assertEquals(2, Phone.num("taskIndex"));
        // Task 3's start was set 10 s back with 2 s paused, so used is about 10 − 2 = 8 s plus
        // test delays, hence the 7.5–9 s window.
        long used = before - Phone.time("taskStartTime") - Phone.time("pausedDuration");
        assertTrue("8 s played before the save: " + used, used > 7500 && used < 9000);
    }
}

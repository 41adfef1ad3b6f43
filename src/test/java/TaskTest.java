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
    static int[] progress(int task) {
        return ((int[][]) Phone.get("taskProgress"))[task];
    }

    /** From a won task: its result screen, then the next goal, then into play. */
    static void nextGoal(int task) {
        Phone.key(-7);
        assertEquals(Phone.LEVEL_PASSED, Phone.state());
        Phone.key(-7);
        assertEquals(Phone.TASK_INFO, Phone.state());
        assertEquals(task, Phone.num("taskIndex"));
        assertEquals(((String[]) Phone.get("taskTexts"))[task], Phone.get("wrappedSource"));
        Phone.key(-5);
        Phone.waitState(Phone.GAMEPLAY);
        Phone.waitFor("started");
    }

    @Test
    public void a_task1CountsOnlyTheTargetKindAndShowsItsResult() {
        Phone.play(1);
        int target = progress(0)[0];
        progress(0)[1] = 14;
        Phone.run(90, (target + 1) % 4, 3);
        assertEquals(14, progress(0)[1]);
        assertFalse(Phone.is("levelWon"));
        Phone.run(60, target, 3);
        assertTrue(Phone.is("levelWon"));
        Phone.key(-7);
        assertEquals(Phone.LEVEL_PASSED, Phone.state());
        assertTrue(Phone.is("taskWon"));
        long used = ((Long) Phone.get("gameEndTime")).longValue() - ((Long) Phone.get("taskStartTime")).longValue();
        assertTrue(used > 0 && used < 50000);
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
        assertTrue(System.currentTimeMillis() - ((Long) Phone.get("gameStartTime")).longValue() >= 20000);
        Phone.run(90, 0, 3);
        assertFalse(Phone.is("levelWon"));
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
        progress(4)[0] = 9;
        Phone.run(90, 0, 4);
        assertEquals(9, progress(4)[0]);
        Phone.run(60, 1, 5);
        assertEquals("the victory dialog", Phone.RANK_DIALOG, Phone.state());
    }

    @Test
    public void d_theNameEnteredLandsInTheTaskTable() throws Exception {
        String[] levelNames = (String[]) ((String[]) Phone.get("levelRankNames")).clone();
        Phone.key(-5);
        assertEquals(Phone.RANK, Phone.state());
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

        taskNames[0] = "QQQ";
        final Method loadTop = MainCanvas.class.getDeclaredMethod("loadTop");
        loadTop.setAccessible(true);
        loadTop.invoke(Phone.canvas);
        assertEquals("read back from CCS_TOP", "BZA", ((String[]) Phone.get("taskRankNames"))[0]);
    }
}

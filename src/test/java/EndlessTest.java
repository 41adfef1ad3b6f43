/*
 * Endless mode tests, run in name order on one game: the number of food kinds grows at each
 * fortieth pushed row, and a timed-out endless score enters the endless ranking.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest {
    @Test
    public void a_foodKindsGrowEvery40RowsUpToSeven() {
        Phone.play(2);
        assertEquals(4, Phone.num("cellTypes"));
        // From 39, one pushed row makes 40 and adds the fifth kind; the next row, 41, adds none.
        Phone.set("stepCount", Integer.valueOf(39));
        Phone.pushRow();
        assertEquals(40, Phone.num("stepCount"));
        assertEquals(5, Phone.num("cellTypes"));
        assertNotNull(ImageAssets.idleFrames[4]);
        Phone.pushRow();
        assertEquals(5, Phone.num("cellTypes"));
        // Seven kinds is as many as there are image slots, so row 80 keeps it at seven.
        Phone.set("cellTypes", Integer.valueOf(7));
        Phone.set("stepCount", Integer.valueOf(79));
        Phone.pushRow();
        assertEquals(80, Phone.num("stepCount"));
        assertEquals(7, Phone.num("cellTypes"));
    }

    @Test
    public void b_gameOverLeadsToTheEndlessRanking() {
        Phone.set("score", Integer.valueOf(1000));
        Phone.runOutOfTime();
        assertEquals(2, Phone.num("rankTab"));
        assertEquals(0, Phone.num("newRankIndex"));
        // Confirming right away stores the default name AAA in place 0.
        Phone.key(-5);
        assertFalse(Phone.is("enteringName"));
        assertEquals("AAA", ((String[]) Phone.get("endlessRankNames"))[0]);
        assertEquals(1000, ((int[]) Phone.get("endlessRankScores"))[0]);
    }
}

/*
 * Checks that leaving from the main menu saves the edited rankings and unlocked level count as one
 * record in the CCS_TOP store, destroys the MIDlet, and lets a new MainCanvas read them back.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ExitTest {
    @Test
    public void exitSavesRankingsAndDestroysMidlet() throws Exception {
        Phone.start();
        Phone.key(-6);
        ((String[]) Phone.get("taskRankNames"))[2] = "ZZZ";
        ((int[]) Phone.get("endlessRankScores"))[5] = 77;
        Phone.set("unlockedLevels", Integer.valueOf(2));
        // From item 0, one step back wraps to the last menu item.
        Phone.key(-3);
        // Only pressed; the loop then polls for up to five seconds for the MIDlet to go.
        Phone.display().keyPressed(-5);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == CCS.instance && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        assertFalse("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() == CCS.instance);
        assertFalse(((Boolean) Phone.field("running").get(Phone.canvas)).booleanValue());
        assertEquals(1, RecordStore.openRecordStore("CCS_TOP", false).getNumRecords());

        // the next start reads them back
        Phone.field("unlockedLevels").setInt(null, 0);
        MainCanvas next = new MainCanvas();
        assertEquals("ZZZ", ((String[]) Phone.field("taskRankNames").get(next))[2]);
        assertEquals(77, ((int[]) Phone.field("endlessRankScores").get(next))[5]);
        assertEquals(2, Phone.field("unlockedLevels").getInt(null));
    }
}

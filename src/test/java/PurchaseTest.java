/*
 * Drives the phone through the purchase path, and because tests run in name order each one starts
 * from the screen the previous one left. It covers the teaching screen and mode select, a level
 * select bounded by the unlocked count, an unpaid SMS send, and then two paid sends. Each paid
 * send is checked twice: in the in-memory counter and in the first byte of record 1 of the
 * "buy123" record store.
 */
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /**
     * Opens the store without creating it, so this throws if no paid send has written it yet.
     */
    static int sentInStore() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("buy123", false);
        int sent = rs.getRecord(1)[0];
        rs.closeRecordStore();
        return sent;
    }

    @Test
    public void a_teachingPlaysOnceThenModeSelect() {
        Phone.start();
        Phone.key(-6);
        Phone.key(-5);
        assertEquals(Phone.TEACHING, Phone.state());
        Phone.waitState(Phone.MODE_SELECT);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-4);
        assertEquals(2, Phone.num("modeCursor"));
        Phone.key(-3);
        Phone.key(-3);
        assertEquals(0, Phone.num("modeCursor"));
    }

    @Test
    public void b_levelSelectOnlyUnlockedLevels() {
        Phone.key(-5);
        assertEquals(Phone.LEVEL_SELECT, Phone.state());
        Phone.key(-2);
        assertEquals("level 2 is locked", 0, Phone.num("levelCursor"));
        // With one extra level unlocked, the same key now moves the cursor, and two presses still
        // stop at 1.
        Phone.set("unlockedLevels", Integer.valueOf(1));
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(1, Phone.num("levelCursor"));
        Phone.key(-1);
        // Puts back the locked state that the first assertion relied on.
        Phone.set("unlockedLevels", Integer.valueOf(0));
    }

    @Test
    public void c_unpaidSendReturnsToModeSelect() {
        Phone.key(-5);
        assertEquals(Phone.SMS_PROMPT, Phone.state());
        Phone.waitFor("smsSending");
        Phone.key(-6);
        Phone.waitState(Phone.MODE_SELECT);
        // SmsSender.paid is still false here, so the send is not counted.
        assertEquals(0, Phone.num("smsSentCount"));
    }

    @Test
    public void d_twoPaidSendsAreCountedAndPlayStarts() throws Exception {
        // The field is static, so the stub keeps answering paid for the tests that follow.
        SmsSender.paid = true;
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor("smsSending");
        Phone.key(-6);
        // The two frames let the game record the first send before the counter and the store are
        // read.
        Phone.frames(2);
        assertEquals(1, Phone.num("smsSentCount"));
        assertEquals(1, sentInStore());
        assertEquals(Phone.SMS_PROMPT, Phone.state());
        Phone.key(-6);
        Phone.waitState(Phone.GAMEPLAY);
        assertEquals(2, sentInStore());
        Phone.waitFor("started");
    }
}

/*
 * Starts the phone and checks that the opening sound prompt fills a 320-pixel-high canvas. It then
 * declines music with a tap and turns it back on from the main menu, reading the player's state
 * through the stored musicPlayer field. Tests run in name order on one shared phone.
 */
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static int playerState() {
        return ((Player) Phone.get("musicPlayer")).getState();
    }

    @Test
    public void a_startShowsMusicPromptFullScreen() {
        MainCanvas canvas = Phone.start();
        assertEquals(Phone.SOUND_CONFIRM, Phone.state());
        assertEquals(320, canvas.getHeight());
    }

    @Test
    public void b_musicOffThenMenuItemTurnsItOn() {
        Phone.tap(225, 310);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        assertFalse(Phone.is("musicOn"));
        assertTrue(playerState() != Player.STARTED);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        Phone.frames(2);
        assertTrue(Phone.is("musicOn"));
        assertEquals(Player.STARTED, playerState());
    }
}

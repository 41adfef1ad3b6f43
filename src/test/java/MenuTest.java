/*
 * Main menu tests in name order on one started phone: music playing after the start prompt, menu
 * wrapping by tap and key, each item opening its screen and returning, help page turns and ranking
 * tabs.
 */
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_musicOnReachesMenuAndPlays() {
        Phone.start();
        Phone.key(-6);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        assertTrue(Phone.is("musicOn"));
        // Two frames give the player time to start before its state is read.
        Phone.frames(2);
        assertEquals(Player.STARTED, StartTest.playerState());
    }

    @Test
    public void b_menuWrapsBothWays() {
        // Taps at y = 283 step the menu, x = 50 back and x = 205 forward; back from 0 wraps to 6
        // and forward from 6 to 0.
        Phone.tap(50, 283);
        assertEquals(6, Phone.num("menuIndex"));
        Phone.tap(205, 283);
        assertEquals(0, Phone.num("menuIndex"));
        Phone.key('6');
        assertEquals(1, Phone.num("menuIndex"));
        Phone.key('4');
        assertEquals(0, Phone.num("menuIndex"));
    }

    @Test
    public void c_menuOpensItsItems() {
        // Screens for items 1 to 5; -1 marks the music item, which toggles playback instead of
        // opening a screen.
        int[] screens = {Phone.CONTINUE, -1, Phone.HELP, Phone.RANK, Phone.ABOUT};
        for (int i = 1; i <= 5; i++) {
            Phone.key(-4);
            Phone.key(-5);
            if (screens[i - 1] == -1) {
                assertEquals("music item toggles", Player.PREFETCHED, StartTest.playerState());
                // A second press toggles the music again.
                Phone.key(-5);
                continue;
            }
            assertEquals(screens[i - 1], Phone.state());
            Phone.key(-7);
            assertEquals(Phone.MAIN_MENU, Phone.state());
        }
        // From item 5, two steps wrap round to item 0.
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        assertEquals("start plays the teaching", Phone.TEACHING, Phone.state());
    }

    @Test
    public void d_helpPagesTurnAndGoBack() {
        // Leaving teaching goes to mode select, and one more press goes back to the main menu.
        Phone.key(-7);
        Phone.waitState(Phone.MODE_SELECT);
        Phone.key(-7);
        Phone.set("menuIndex", Integer.valueOf(3));
        Phone.key(-5);
        assertEquals(Phone.HELP, Phone.state());
        assertTrue(Phone.num("pageCount") > 1);
        Phone.key(-4);
        assertEquals(1, Phone.num("pageIndex"));
        Phone.key('4');
        assertEquals(0, Phone.num("pageIndex"));
        // Stepping back from page 0 stays at 0.
        Phone.key(-3);
        assertEquals(0, Phone.num("pageIndex"));
        Phone.key(-4);
        Phone.key(-7);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        // Leaving help resets the page to 0.
        assertEquals(0, Phone.num("pageIndex"));
    }

    @Test
    public void e_rankingTabs() {
        Phone.set("menuIndex", Integer.valueOf(4));
        Phone.key(-5);
        assertEquals(Phone.RANK, Phone.state());
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-4);
        // Three steps from tab 0 stop at tab 2, the last.
        assertEquals(2, Phone.num("rankTab"));
        Phone.key(-3);
        assertEquals(1, Phone.num("rankTab"));
        Phone.key(-7);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        // Leaving the ranking resets the tab to 0.
        assertEquals(0, Phone.num("rankTab"));
    }
}

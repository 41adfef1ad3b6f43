/*
 * Starts the phone with a 580×320 resizable screen, reaches the main menu and paints one frame.
 * That frame may hold only grey levels, with more than 20 light pixels for the notice, so no
 * coloured menu shows through.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LandscapeTest {
    @Test
    public void a580WideScreenShowsOnlyTheNotice() {
        // Phone starts once per JVM, so these device arguments take effect only if nothing started
        // it before.
        final MainCanvas canvas = Phone.start(new String[]{"--resizableDevice", "580", "320"});
        assertEquals(580, canvas.getWidth());
        Phone.key(-6);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        final Image shot = Image.createImage(580, 320);
        Phone.onEventThread(new Runnable() {
            public void run() {
                canvas.paint(shot.getGraphics());
            }
        });
        int[] rgb = new int[580 * 320];
        shot.getRGB(rgb, 0, 580, 0, 0, 580, 320);
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            int r = (rgb[i] >> 16) & 0xFF, g = (rgb[i] >> 8) & 0xFF, b = rgb[i] & 0xFF;
            assertTrue("only black and white: no menu under the notice", r == g && g == b);
            // Light means a channel above 0xC0; the channels are already equal.
            white += r > 0xC0 ? 1 : 0;
        }
        assertTrue("the notice is drawn", white > 20);
    }
}

/*
 * Level play driven through Phone, in name order: a to c share one game, d starts another that e
 * to i carry on, with f restoring it from e's save, and j starts a third. Board tiles sit in
 * columns x = 0 to 150 in steps of 30 and rows y = 30 down to -120; kind sets a tile's food and
 * shoot skewers tiles from the column under the stick.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Level play, in order: one game for the first three tests, then new games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest {
    /**
     * Taken in test e while paused and compared in test f after the save is loaded.
     */
    static String saved;

    static long startTime() {
        return Phone.time("gameStartTime");
    }

    static int[] gauges() {
        // Cloned so a value already read does not change with the game.
        return (int[]) ((int[]) Phone.get("gauges")).clone();
    }

    /** Every tile slot and the stick, as saveData keeps them. */
    static String snapshot() {
        // Each slot gives kind, position, slot and hidden flag, or '-' if empty, then the stick's
        // slots in order, so any moved, changed or lost tile changes the string.
        BlinkSprite[] tiles = (BlinkSprite[]) Phone.get("tiles");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < tiles.length; i++) {
            BlinkSprite t = tiles[i];
            b.append(t == null ? "-" : t.type + "," + t.x + "," + t.y + "," + t.slot + "," + t.hidden).append(';');
        }
        Vector stick = (Vector) Phone.get("stickTiles");
        for (int i = 0; i < stick.size(); i++) {
            b.append('|').append(((BlinkSprite) stick.elementAt(i)).slot);
        }
        return b.toString();
    }

    @Test
    public void a_threeOfAKindAreRemovedForScoreTimeAndGauge() {
        Phone.play(0);
        Phone.set("gauges", new int[]{0, 0, 0});
        // Starting the clock 30 s back leaves room to see the 5 s credit.
        long start = System.currentTimeMillis() - 30000;
        Phone.set("gameStartTime", Long.valueOf(start));
        // Three of kind 1 at the bottom of column 90 with kind 2 above, so only three go on the
        // stick.
        Phone.kind(90, 0, 1);
        Phone.kind(90, -30, 1);
        Phone.kind(90, -60, 1);
        Phone.kind(90, -90, 2);
        Phone.shoot(3);
        assertEquals(1, Phone.num("score"));
        assertEquals(0, Phone.stick());
        assertEquals(0, Phone.num("cellCount"));
        // 30 at the start less the three matched.
        assertEquals(27, Phone.board());
        // A match moves gameStartTime 5 s later, giving back 5 s of the clock.
        assertEquals("time credit", start + 5000, startTime());
        // One match adds 2 to each gauge.
        assertArrayEquals(new int[]{2, 2, 2}, gauges());
    }

    @Test
    public void b_fullRowPushesBoardDown() {
        // Column 90's bottom tile went in test a, leaving five; kinds alternate 0 and 1 so no
        // three on the stick match.
        int[] xs = {0, 30, 60, 120, 150};
        for (int i = 0; i < xs.length; i++) {
            Phone.kind(xs[i], 0, i % 2);
        }
        for (int i = 0; i < xs.length; i++) {
            // The row counter moves only once the whole bottom row is skewered.
            assertEquals(0, Phone.num("stepCount"));
            Phone.column(xs[i]);
            Phone.shoot(1);
        }
        assertEquals(1, Phone.num("stepCount"));
        assertEquals(5, Phone.stick());
        // 27 less five is 22, and the new row adds 6, filling y = -120.
        assertEquals("a new row came in", 22 + 6, Phone.board());
        assertEquals(5, Phone.row(0));
        assertEquals(6, Phone.row(-120));
    }

    @Test
    public void c_eighthItemLoses() {
        Phone.column(0);
        // Kinds 1, 0, 1 keep alternating with the five on the stick, so the eighth item ends the
        // game with cellCount at seven.
        Phone.kind(0, 0, 1);
        Phone.kind(0, -30, 0);
        Phone.kind(0, -60, 1);
        Phone.shoot(3);
        assertTrue(Phone.is("levelFinished"));
        assertEquals(7, Phone.num("cellCount"));
        // One press goes from the loss to the ranking, a second to the main menu.
        Phone.key(-7);
        assertEquals(Phone.RANK, Phone.state());
        Phone.key(-7);
        assertEquals(Phone.MAIN_MENU, Phone.state());
    }

    @Test
    public void d_skillsNeedAFullGauge() {
        Phone.play(0);
        // A new game has 30 tiles, and skill 1 can be used at once.
        assertEquals(30, Phone.board());
        Phone.tap(100, 295);
        assertEquals("skill 1 adds a row", 36, Phone.board());
        assertEquals(6, Phone.row(30));
        Phone.key('1');
        // Key 1 now does nothing, since its gauge reads 0.
        assertEquals("gauge empty", 36, Phone.board());
        assertEquals(0, gauges()[0]);

        Phone.shoot(1);
        // Gauge two at 99 is one short of the 100 needed.
        Phone.set("gauges", new int[]{0, 99, 100});
        Phone.key('2');
        assertEquals("gauge not full", 1, Phone.stick());
        Phone.set("gauges", new int[]{0, 100, 100});
        Phone.tap(150, 295);
        assertEquals("skill 2 clears the stick", 0, Phone.stick());
        assertEquals(0, Phone.num("cellCount"));
        // 35 is 36 less the tile shot above; the cleared stick does not go back to the board.
        assertEquals(35, Phone.board());

        Phone.tap(200, 295);
        // After skill 3, row y = 30 is empty, 30 tiles remain and all gauges read 0.
        assertEquals("skill 3 clears below the first row", 0, Phone.row(30));
        assertEquals(30, Phone.board());
        assertArrayEquals(new int[]{0, 0, 0}, gauges());
        Phone.key('3');
        assertEquals(30, Phone.board());
        Phone.set("gauges", new int[]{0, 0, 100});
        BlinkSprite[] tiles = (BlinkSprite[]) Phone.get("tiles");
        // Finds a slot holding a bottom-row tile so the next use can be checked by identity.
        int slot = 0;
        while (tiles[slot] == null || tiles[slot].y != 0) {
            slot++;
        }
        BlinkSprite bottom = tiles[slot];
        Phone.key('3');
        assertEquals("then the bottom row, and a new row comes in", 30, Phone.board());
        // A new object in that slot shows the bottom row went and the board refilled to 30.
        assertNotSame(bottom, tiles[slot]);
        assertEquals(6, Phone.row(-120));
    }

    @Test
    public void e_pauseStopsTheClockAndItsItemsWork() {
        // Two tiles of different kinds, so the save holds two items on the stick.
        Phone.kind(90, 0, 0);
        Phone.kind(90, -30, 1);
        Phone.shoot(2);
        Phone.set("score", Integer.valueOf(42));
        Phone.set("gauges", new int[]{10, 20, 30});
        Phone.key(-6);
        assertEquals(Phone.PAUSE, Phone.state());
        // The paused game as it stands, for test f.
        saved = snapshot();
        long before = startTime();
        Phone.sleep(600);
        Phone.key(-5);
        assertEquals(Phone.GAMEPLAY, Phone.state());
        // The 600 ms pause is added to gameStartTime, so paused time does not use the clock.
        assertTrue(startTime() - before >= 600);

        Phone.key(-6);
        // One step down and select opens help; key -7 returns straight to play.
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(Phone.HELP_EX, Phone.state());
        Phone.key(-7);
        assertEquals(Phone.GAMEPLAY, Phone.state());

        Phone.key(-6);
        boolean music = Phone.is("musicOn");
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(!music, Phone.is("musicOn"));
        // Three key 8 steps, then select, reach the save item.
        Phone.keys("888");
        Phone.key(-5);
        assertEquals("保存成功", Phone.get("messageText"));
        while (Phone.is("showMessage")) {
            Phone.sleep(50);
        }
        // The pause screen returns only after the message is gone.
        assertEquals(Phone.PAUSE, Phone.state());
        Phone.keys("8888");
        Phone.key(-5);
        assertEquals(Phone.MAIN_MENU, Phone.state());
        // Quitting to the main menu resets the score.
        assertEquals(0, Phone.num("score"));
    }

    @Test
    public void f_continueRestoresTheSave() {
        Phone.set("menuIndex", Integer.valueOf(1));
        Phone.key(-5);
        assertEquals(Phone.CONTINUE, Phone.state());
        // One step down picks an entry with nothing saved; one step up then loads e's save.
        Phone.key(-2);
        Phone.key(-5);
        assertEquals("无记录", Phone.get("messageText"));
        while (Phone.is("showMessage")) {
            Phone.sleep(50);
        }
        Phone.key(-1);
        Phone.key(-5);
        Phone.waitState(Phone.GAMEPLAY);
        Phone.waitFor("started");
        assertEquals(saved, snapshot());
        // The two items shot in test e.
        assertEquals(2, Phone.num("cellCount"));
        assertEquals(42, Phone.num("score"));
        assertArrayEquals(new int[]{10, 20, 30}, gauges());
    }

    @Test
    public void g_leaveAndReturnResumes() {
        Display display = Display.getDisplay(CCS.instance);
        long before = startTime();
        // Another screen hides the canvas for 700 ms; on return it shows the leave screen, and key
        // -6 resumes with the hidden time added to gameStartTime.
        display.setCurrent(new Form("call"));
        Phone.sleep(700);
        display.setCurrent(Phone.canvas);
        Phone.frames(3);
        assertEquals(Phone.LEAVE, Phone.state());
        Phone.key(-6);
        assertEquals(Phone.GAMEPLAY, Phone.state());
        assertTrue(startTime() - before >= 700);
    }

    /** The top rows of the pause items as drawn (their text's centre colour, 0xFF1287). */
    static int[] pauseItemTops() {
        final Image shot = Image.createImage(240, 320);
        Phone.onEventThread(new Runnable() {
            public void run() {
                try {
                    // Zeroed before the direct paint into the 240×320 image, on the event thread.
                    Phone.field("lastPaintTime").setLong(Phone.canvas, 0);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                Phone.canvas.paint(shot.getGraphics());
            }
        });
        int[] tops = new int[5];
        int n = 0;
        boolean inItem = false;
        int[] line = new int[50];
        // Scans rows 50 to 219 in a strip of 50 pixels from x = 95; a row is text if any pixel is
        // near 0xFF1287, with green 0x12 under 0x40 and blue 0x87 between 0x60 and 0xA0.
        for (int y = 50; y < 220 && n < 5; y++) {
            shot.getRGB(line, 0, 50, 95, y, 50, 1);
            boolean text = false;
            for (int x = 0; x < line.length; x++) {
                int r = (line[x] >> 16) & 0xFF, g = (line[x] >> 8) & 0xFF, b = line[x] & 0xFF;
                text |= r > 0xE0 && g < 0x40 && b > 0x60 && b < 0xA0;
            }
            // Only the first row of each run of text rows is kept, as that item's top.
            if (text && !inItem) {
                tops[n++] = y;
            }
            inItem = text;
        }
        assertEquals(5, n);
        return tops;
    }

    @Test
    public void h_tapsPickThePauseItemDrawnThere() {
        Phone.key(-6);
        int[] tops = pauseItemTops();
        // Going from the last item up makes every tap move the cursor, so a missed tap leaves the
        // old index and fails.
        for (int i = 4; i >= 0; i--) {
            Phone.tap(120, tops[i] + 1);
            assertEquals(i, Phone.num("pauseCursor"));
        }
        Phone.tap(120, 68);
        // A tap near the lower-left corner returns to play.
        Phone.tap(20, 305);
        assertEquals(Phone.GAMEPLAY, Phone.state());
    }

    @Test
    public void i_clockRunningOutLoses() {
        Phone.set("score", Integer.valueOf(0));
        // runOutOfTime checks the loss and the move to the ranking.
        Phone.runOutOfTime();
        Phone.key(-7);
    }

    @Test
    public void j_sixtyRowsWinTheLevel() {
        Phone.play(0);
        // Row 60 wins, so the next pushed row decides it.
        Phone.set("stepCount", Integer.valueOf(59));
        Phone.pushRow();
        assertTrue(Phone.is("levelWon"));
        int unlocked = Phone.num("unlockedLevels");
        Phone.key(-7);
        Phone.waitState(Phone.GAMEPLAY);
        assertFalse(Phone.is("levelWon"));
        assertEquals(1, Phone.num("stage"));
        // The second stage plays five food kinds, and one more level is unlocked.
        assertEquals(5, Phone.num("cellTypes"));
        assertEquals(unlocked + 1, Phone.num("unlockedLevels"));
        final int[] pixel = new int[1];
        Phone.onEventThread(new Runnable() {
            public void run() {
                // Read on the event thread, where the image for the new stage is set.
                ImageAssets.gameBackgroundImage.getRGB(pixel, 0, 1, 55, 5, 1, 1);
            }
        });
        assertEquals("the second stage's board tile", 0xD2F0D2, pixel[0] & 0xFFFFFF);
    }
}

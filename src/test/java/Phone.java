import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the game once per JVM in MicroEmulator's headless 240x320 phone and drives it as the
 * phone does: keys and taps go through the emulator's event queue, fields are read and set on
 * the event thread, between frames.
 */
final class Phone {
    /**
     * Values of MainCanvas's state field.
     */
    static final byte SOUND_CONFIRM = 1, MAIN_MENU = 2, MODE_SELECT = 3, LEVEL_SELECT = 4,
            TASK_INFO = 5, GAMEPLAY = 7, SMS_PROMPT = 8, VICTORY = 9, HELP = 10, ABOUT = 11,
            PAUSE = 12, RANK = 13, TASK_RESULT = 14, TEACHING = 15, CONTINUE = 16, LEAVE = 17,
            HELP_EX = 18;

    static MainCanvas canvas;

    private Phone() {
    }

    static MainCanvas start(String[] deviceArgs) {
        // One emulator per JVM: later calls return the same canvas, and their device arguments are
        // not used.
        if (canvas == null) {
            String[] args = new String[deviceArgs.length + 2];
            // The system class loader lets the tests and the MIDlet share classes, so statics such
            // as CCS.instance are the ones the game uses.
            args[0] = "--usesystemclassloader";
            System.arraycopy(deviceArgs, 0, args, 1, deviceArgs.length);
            // The MIDlet class name goes last.
            args[args.length - 1] = "CCS";
            Headless.main(args);
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                sleep(50);
                if (CCS.instance != null && Display.getDisplay(CCS.instance).getCurrent() instanceof MainCanvas) {
                    canvas = (MainCanvas) Display.getDisplay(CCS.instance).getCurrent();
                }
            }
            if (canvas == null) {
                fail("the phone did not show MainCanvas");
            }
            sleep(300);
        }
        return canvas;
    }

    static MainCanvas start() {
        return start(new String[]{"--device", "org/microemu/device/large/device.xml"});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) {
        display().keyPressed(code);
        // Released at once; the two frames let the game handle both events.
        display().keyReleased(code);
        frames(2);
    }

    static void keys(String codes) {
        for (int i = 0; i < codes.length(); i++) {
            // Characters serve as key codes, so '1' is 49, the MIDP KEY_NUM1.
            key(codes.charAt(i));
        }
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** Waits until n more frames have been painted. */
    static void frames(int n) {
        // About 60 ms per frame; the empty task then runs only after events already queued.
        sleep(60L * n);
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    static void onEventThread(Runnable r) {
        final Runnable task = r;
        final Throwable[] thrown = new Throwable[1];
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // Runs between paints on the event thread; a throw there is rethrown here in the test
        // thread.
        Display.getDisplay(CCS.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            // Gives up after 10 s without failing.
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
    }

    static Field field(String name) {
        try {
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        final Field f = field(name);
        final Object[] value = new Object[1];
        onEventThread(new Runnable() {
            public void run() {
                try {
                    // Static fields are read with a null receiver.
                    value[0] = f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return value[0];
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static long time(String name) {
        return ((Long) get(name)).longValue();
    }

    static boolean is(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static void set(String name, final Object value) {
        final Field f = field(name);
        onEventThread(new Runnable() {
            public void run() {
                try {
                    f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * From the music prompt or the main menu into play: mode 0 level, 1 task, 2 endless. The
     * billing stand-in is set to paid and both purchase messages are sent when asked.
     */
    static void play(int mode) {
        SmsSender.paid = true;
        start();
        if (state() == SOUND_CONFIRM) {
            key(-7);
        }
        waitState(MAIN_MENU);
        set("menuIndex", Integer.valueOf(0));
        key(-5);
        waitState(TEACHING);
        key(-7);
        waitState(MODE_SELECT);
        set("modeCursor", Integer.valueOf(mode));
        key(-5);
        // Level and task modes take a second confirm on their next screen.
        if (mode != 2) {
            key(-5);
        }
        long end = System.currentTimeMillis() + 15000;
        while (state() != GAMEPLAY && System.currentTimeMillis() < end) {
            // While a purchase message is sending, -6 answers the prompt.
            if (state() == SMS_PROMPT && is("smsSending")) {
                key(-6);
            }
            sleep(50);
        }
        waitFor("started");
    }

    static void waitFor(String flag) {
        long end = System.currentTimeMillis() + 10000;
        while (!is(flag) && System.currentTimeMillis() < end) {
            sleep(20);
        }
        assertTrue(flag, is(flag));
    }

    static int stick() {
        return ((Vector) get("stickTiles")).size();
    }

    /**
     * Holds fire until n more items are on the stick or the game ends, lets go, and waits until
     * the stick is back and the shot is resolved.
     */
    static void shoot(int n) {
        // Counted from the items already on the stick.
        int target = stick() + n;
        display().keyPressed(-5);
        long end = System.currentTimeMillis() + 5000;
        while (stick() < target && !is("levelFinished") && System.currentTimeMillis() < end) {
            sleep(10);
        }
        display().keyReleased(-5);
        end = System.currentTimeMillis() + 5000;
        do {
            frames(1);
        } while (!is("levelFinished") && !is("levelWon") && (num("cursorY") < 30 || is("matchPending"))
                && System.currentTimeMillis() < end);
        frames(2);
    }

    /** Skewers a run of n tiles of one kind from the bottom of the column at x. */
    static void run(int x, int kind, int n) {
        for (int i = 0; i < n; i++) {
            // Tiles step 30 px upward from the bottom row.
            kind(x, -30 * i, kind);
        }
        column(x);
        shoot(n);
    }

    /** Skewers the bottom row in six shots (two runs of three), which pushes the board down. */
    static void pushRow() {
        // Six columns, x 0..150: three of kind 0 then three of kind 1, so both runs match and the
        // stick ends empty.
        for (int x = 0; x < 180; x += 30) {
            kind(x, 0, x < 90 ? 0 : 1);
        }
        for (int x = 0; x < 180; x += 30) {
            column(x);
            shoot(1);
        }
        assertEquals(0, stick());
    }

    /** Lets the 150 s clock run out, which loses, and moves on to the ranking. */
    static void runOutOfTime() {
        set("gameStartTime", Long.valueOf(System.currentTimeMillis() - 150000));
        // Set 150 000 ms ago, the full 150 s is spent.
        frames(2);
        assertTrue(is("levelFinished"));
        key(-7);
        assertEquals(RANK, state());
    }

    /** Moves the stick to the column at x (0, 30 .. 150), in at most five steps. */
    static void column(int x) {
        // Six columns, so five steps reach any of them.
        for (int i = 0; i < 5 && num("cursorX") > x; i++) {
            key(-3);
        }
        for (int i = 0; i < 5 && num("cursorX") < x; i++) {
            key(-4);
        }
        assertEquals("stick column", x, num("cursorX"));
    }

    /** Sets the food kind of the board tile at (x, y), y = 0 being the bottom row. */
    static void kind(final int x, final int y, final int kind) {
        final BlinkSprite[] tiles = (BlinkSprite[]) get("tiles");
        onEventThread(new Runnable() {
            public void run() {
                for (int i = 0; i < tiles.length; i++) {
                    // Exact position only; hidden tiles are skipped.
                    if (tiles[i] != null && !tiles[i].hidden && tiles[i].x == x && tiles[i].y == y) {
                        tiles[i].type = kind;
                    }
                }
            }
        });
    }

    /** The tiles on the board (not on the stick). */
    static int board() {
        int n = 0;
        // Six rows, y = 30 up to -120 in steps of 30.
        for (int y = 30; y >= -120; y -= 30) {
            n += row(y);
        }
        return n;
    }

    /** The tiles on the board (not on the stick) in row y. */
    static int row(final int y) {
        final BlinkSprite[] tiles = (BlinkSprite[]) get("tiles");
        final int[] n = new int[1];
        onEventThread(new Runnable() {
            public void run() {
                for (int i = 0; i < tiles.length; i++) {
                    if (tiles[i] != null && !tiles[i].hidden && tiles[i].y == y) {
                        n[0]++;
                    }
                }
            }
        });
        return n[0];
    }

    static int state() {
        return num("state");
    }

    static void waitState(int s, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (state() != s && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // Fails with the last state seen once the wait runs out.
        assertEquals("state", s, state());
    }

    static void waitState(int s) {
        waitState(s, 10000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

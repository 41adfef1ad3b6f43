/*
 * MIDlet entry point; it keeps itself in a static so other code can reach it, and shows its one
 * MainCanvas on every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口 MIDlet
public class CCS extends MIDlet {
    static CCS instance;
    private MainCanvas canvas;

    public CCS() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the canvas is built only once and keeps its game.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

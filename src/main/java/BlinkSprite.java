import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 一个棋盘方块：在棋盘上闪烁，串上竹签后画在竹签上
public final class BlinkSprite {
    // Pixels between two items on the stick: seven fit between the tip at rest and y = 280.
    private static final int ITEM_SPACING = 13;
    private static Random random = new Random();

    public int x;
    public int y;
    public int type;
    public int slot;
    public boolean hidden = false;
    public boolean selected = false;
    private int blinkCount;

    public BlinkSprite(int type) {
        this.type = type;
        blinkCount = nextBlink();
    }

    private static int nextBlink() {
        // Always 40..119 paints: the remainder lies in -79..79, so its absolute value is 0..79.
        return 40 + Math.abs(random.nextInt() % 80);
    }

    public void paint(Graphics g) {
        if (hidden) {
            return;
        }
        Image img = ImageAssets.idleFrames[type];
        // The last three frames before the count runs out show the blink frame.
        if (--blinkCount < 3) {
            img = ImageAssets.flashFrames[type];
            // The count hits 0 on the third blink frame and is re-armed there, so each blink lasts
            // exactly three paints.
            if (blinkCount <= 0) {
                blinkCount = nextBlink();
            }
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // n 为从竹签尖端往下的位置，0 为最新串上的
    public void paintItem(Graphics g, int n) {
        // Items hang below the tip and move with the cursor; for n = 2 the item is drawn 26 px
        // below the newest one.
        g.drawImage(ImageAssets.stickFrames[type], 50 + MainCanvas.cursorX + 15,
                120 + MainCanvas.cursorY + 35 + n * ITEM_SPACING, Graphics.TOP | Graphics.HCENTER);
    }
}

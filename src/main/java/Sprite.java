import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .sprite file: short frame width, short frame height, byte number of
 * actions, then one byte per action with its frame count. Frame f of action a is the cell at
 * column f, row a of the image.
 */
public final class Sprite {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[] frameCounts;
    private int action = 0;
    private int frame = 0;
    private int loops = 0;
    private int delay = 0;
    private long lastMove = 0;

    public Sprite(String spriteFile, Image image) throws IOException {
        this.image = image;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spriteFile));
        try {
            frameWidth = in.readShort();
            frameHeight = in.readShort();
            // Counts are signed bytes: more than 127 actions gives a negative array size, and more
            // than 127 frames a negative count.
            frameCounts = new int[in.readByte()];
            for (int i = 0; i < frameCounts.length; i++) {
                frameCounts[i] = in.readByte();
            }
        } finally {
            in.close();
        }
    }

    public void setAction(int a) {
        // Setting the current action again keeps its frame and loop count, so it can be called
        // every tick without restarting.
        if (a != action) {
            action = a;
            frame = 0;
            loops = 0;
        }
    }

    public void setDelay(int ms) {
        delay = ms;
    }

    public void nextFrame() {
        long now = System.currentTimeMillis();
        // Advances at most one frame per call, however long since the last move; a delay of 0
        // advances on every call.
        if (now - lastMove >= delay) {
            lastMove = now;
            frame++;
            // Wrapping to frame 0 is what counts as one loop for hasLooped.
            if (frame >= frameCounts[action]) {
                frame = 0;
                loops++;
            }
        }
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int f) {
        // Clears the loop count, as setAction does.
        frame = f;
        loops = 0;
    }

    public int getFrameCount() {
        return frameCounts[action];
    }

    /**
     * True once the action has looped n times since it was set or since this last answered
     * true; answering true starts the count again.
     */
    public boolean hasLooped(int n) {
        if (loops >= n) {
            loops = 0;
            return true;
        }
        return false;
    }

    // 以 (x, y) 为中心绘制当前帧，不改变裁剪区
    public void paint(Graphics g, int x, int y) {
        // Source cell is column frame, row action; transform 0 draws it unrotated.
        g.drawRegion(image, frame * frameWidth, action * frameHeight, frameWidth, frameHeight, 0,
                x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}

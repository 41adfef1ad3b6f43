import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// 共用图片和文字度量：MainCanvas 读取和释放的静态资源
public final class ImageAssets {
    public static Image fontImage;
    public static Image arrowImage;
    public static Image buttonImage;
    public static Image titleImage;
    public static Image titleFontImage;
    public static Image gameBackgroundImage;
    public static Image timerBarImage;
    public static Image stickImage;
    public static Image bannerImage;
    public static Image loadingImage;
    public static Image loadFontImage;
    public static Image backgroundImage;
    public static Image heroImage;
    public static Image continueImage;
    public static Image handImage;
    public static Image enterImage;
    public static Image skillImage;

    // 七种食物：静止、闪烁、串在竹签上
    public static Image[] idleFrames = new Image[7];
    public static Image[] flashFrames = new Image[7];
    public static Image[] stickFrames = new Image[7];

    /**
     * Static fields initialise in textual order: font must come before lineHeight, and lineHeight
     * before visibleRows, or the division below sees 0.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int lineHeight = font.getHeight();
    public static int chineseCharWidth = font.charWidth('中');
    /**
     * Text rows per page: help rows start at y = 57 and end above the page number drawn up to
     * y = 302; purchase rows start at y = 2 and end above the counts at y = 245.
     */
    public static int visibleRows = Math.min((302 - 57) / lineHeight - 1, (245 - 2) / lineHeight);

    private ImageAssets() {
    }

    /**
     * A plain width×height image of one colour at the given alpha (0..255).
     */
    public static Image createPlainImage(int color, int width, int height, int alpha) {
        int[] rgb = new int[width * height];
        // Colour is cut to 24 bits so only the alpha argument sets the top byte; an alpha above
        // 255 loses its high bits.
        int argb = (alpha << 24) | (color & 0xFFFFFF);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        // processAlpha is true, so alphas below 255 draw translucent.
        return Image.createRGBImage(rgb, width, height, true);
    }
}

/*
 * Runs a tile-skewering game on one full-screen canvas as a state machine. A background loop
 * repaints every 50 ms, paint draws and advances whichever screen the static state names, and
 * keyPressed, keyReleased and pointerPressed switch screens and drive play. Most screen changes go
 * through changeScreen, which sends entries into play through a loading screen; that screen also
 * shows a purchase prompt while fewer than two sends are recorded in the buy123 store. During
 * play, paint also runs the game step: the stick rises while aiming, checkHits moves tiles onto
 * stickTiles, findMatches and removeMatches clear runs of three or more, and refillTiles pushes
 * rows down and inserts new ones. Saves, ranks and unlocked levels persist in record stores, and
 * each reader must read fields in the same order its writer wrote them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// 主游戏画布：实现倒计时、键盘控制、暂停、记录保存和画面绘制
public final class MainCanvas extends Canvas implements Runnable {
    // 调试开关
    private static boolean debugEnabled = true;

    // 游戏状态码
    private static final byte STATE_SPLASH = 0;        // 启动画面
    /**
     * The codes are not contiguous: no screen uses 6, and STATE_VICTORY, STATE_HELP and
     * STATE_ABOUT sit between the others. paint and keyPressed switch on these values, and
     * changeScreen copies them into the byte fields nextScreen, currentScreen and previousScreen.
     */
    private static final byte STATE_SOUND_CONFIRM = 1; // 音乐开关确认
    private static final byte STATE_MAIN_MENU = 2;     // 主菜单
    private static final byte STATE_MODE_SELECT = 3;   // 模式选择
    private static final byte STATE_LEVEL_SELECT = 4;  // 关卡选择
    private static final byte STATE_TASK_INFO = 5;     // 任务说明
    private static final byte STATE_GAMEPLAY = 7;      // 游戏进行
    private static final byte STATE_SMS_PROMPT = 8;    // 加载及短信购买提示
    private static final byte STATE_PAUSE = 12;        // 暂停
    private static final byte STATE_RANK = 13;         // 排行榜
    private static final byte STATE_VICTORY = 9;       // 游戏胜利画面
    private static final byte STATE_TASK_RESULT = 14;  // 任务结果
    private static final byte STATE_ABOUT = 11;        // 关于
    private static final byte STATE_TEACHING = 15;     // 教学
    private static final byte STATE_HELP = 10;         // 帮助
    private static final byte STATE_LEAVE = 17;        // 离开暂停
    private static final byte STATE_CONTINUE = 16;     // 读取存档
    private static final byte STATE_HELP_EX = 18;      // 帮助(二级)

    /**
     * Starts at the sound question rather than STATE_SPLASH. It is static, so the loop thread,
     * paint and the key handlers all read and write this one value.
     */
    private static byte state = STATE_SOUND_CONFIRM;

    // 模式常量
    private static final int MODE_LEVEL = 0;  // 关卡
    private static final int MODE_TASK = 1;   // 任务
    private static final int MODE_ENDLESS = 2;// 无限

    /**
     * Besides choosing game rules, mode is the rank tab set by sortRank and the suffix of the save
     * store name, so level saves go to CCS0, task saves to CCS1 and endless saves to CCS2.
     */
    private static int mode = MODE_LEVEL;

    // 游戏数据
    private static int stepCount = 0;  // 已推进行数
    /**
     * Highest level index the player may pick, 0 to 3. It gates levelCursor, is raised by one on
     * each level win while below 3, and is stored as the first int of the CCS_TOP record.
     */
    private static int unlockedLevels = 0;  // 已解锁关卡数
    /**
     * Zero-based level index. It also picks the back<stage>.png board tile, and adjustTimer
     * subtracts stage*1000 ms from every time bonus.
     */
    private static int stage = 0;      // 当前关卡
    /**
     * Added to the level counter drawn by drawHud, written by saveData in level mode only, and set
     * to 0 by resetGame after a finished game.
     */
    private static int extraScore = 0;
    private static int score = 0;      // 总分数

    /**
     * Each gauge grows by 2*(removed-2) per match in removeMatches, but only while it is below
     * 100, so it can end above 100. A skill key works at 100 or more and sets its gauge back to 0,
     * and drawHud shows the ready icon at the same threshold.
     */
    private static int[] gauges = {100, 100, 100};  // 技能1增加一行 技能2清空竹签 技能3消掉最下行
    private static boolean started = false;      // 游戏是否开始
    private static boolean bombActive = false;      // 消除爆炸特效
    private static Random random = new Random();
    private static boolean levelWon = false;  // 过关标记
    private static boolean levelFinished = false; // 游戏结束标记
    /**
     * True while the fire key is held. paint then raises the stick 5 px per frame and calls
     * checkHits; keyReleased clears it.
     */
    private static boolean aiming = false;
    /**
     * Set by findMatches when a run of three or more is found. The next paint that is not aiming
     * calls removeMatches and clears it.
     */
    private static boolean matchPending = false;
    /**
     * Asks refillTiles to push the board down by shiftRows rows and insert new ones. While it is
     * set, handleGameKey refuses to start aiming.
     */
    private static boolean refillNeeded = false;
    /**
     * Set when checkHits picks up at least one tile during the current press, so keyReleased runs
     * the match and row checks only after a hit.
     */
    private static boolean skewered = false;
    /**
     * Set after a removal when three or more tiles remain on the stick, so the following frame
     * searches again for a run that the removal exposed.
     */
    private static boolean rematchNeeded = false;
    /**
     * Holds up to 43 tiles: the 5×8 maximum plus three extra slots. A tile's slot is its index
     * in this array.
     */
    private static BlinkSprite[] tiles = new BlinkSprite[5 * 8 + 3];
    // 光标坐标
    public static int cursorX = 90;
    /**
     * cursorX is the stick column in board pixels, 0 to 150 in 30 px steps, giving six columns.
     * cursorY is the stick tip: it is 30 at rest, decreases by 5 per aiming frame down to -180,
     * and climbs back by 8 per frame. checkHits takes a tile when cursorY is below the tile's y.
     */
    public static int cursorY = 30;
    /**
     * Rows to insert on the next refill. keyReleased adds one for each fully skewered bottom row,
     * and skills 1 and 3 set it to 1. refillTiles and shiftStackCounts read it, and refillTiles
     * resets it to 0.
     */
    private static int shiftRows = 0;
    /**
     * Number of tiles on the stick, kept in step with stickTiles: checkHits adds to it, and
     * removeMatches and skill 2 subtract from it.
     */
    private static int cellCount = 0;
    /**
     * Stick capacity. A hit that arrives while cellCount is already at this value ends the game.
     */
    private static int maxCount = 7;
    /**
     * Number of food kinds a new tile's type is drawn from, as a random value modulo cellTypes. It
     * starts at 4, grows with the chosen level, with each next level, and with endless refills up
     * to 7. resetGame puts it back to 4 after a finished game.
     */
    private static int cellTypes = 4;
    /**
     * Tiles on the stick in pick-up order; these are the same objects held in tiles[]. A matched
     * run is removed from its first index, and each removed entry's slot is used to empty its grid
     * cell.
     */
    private static Vector stickTiles = new Vector();

    /**
     * Index 0 is the bottom row (tile y 0) and 1 to 4 are the rows above it (y -30 to -120). Index
     * 5 counts tiles already pushed below the bottom row (y > 0). A value of 6 means a whole row
     * is skewered.
     */
    private int[] stackCounts = new int[6];  // 每行已串方块数
    /**
     * matchFrom and matchStart bound the matched run in stickTiles as [matchFrom, matchStart).
     * findMatches sets them, and removeMatches deletes matchStart - matchFrom entries starting at
     * matchFrom.
     */
    private int matchStart = 0;
    private int matchFrom = 0;
    // 倒计时
    private int timeLimit = 150000;
    private Sprite countdownSprite = null;
    private Sprite bombSprite = null;
    private Sprite modeSprite = null;
    private Sprite levelSprite = null;
    private Sprite roleSprite = null;
    private Sprite endEffectSprite = null;
    private Sprite teachSprite = null;

    /**
     * Created in the constructor with CCS.instance. The run loop calls send() on it only when
     * nextState is -3.
     */
    private SmsSender purchase;
    /**
     * Cleared by the exit menu item. The run loop then stops and, if CCS.instance exists, calls
     * destroyApp on it.
     */
    private boolean running = true;
    private long lastPaintTime = 0;
    /**
     * Set to -3 by the left soft key on the purchase prompt. The run loop handles it and sets it
     * to 3, so each request is handled once.
     */
    private int nextState;
    /**
     * Shows the animated popup carrying messageText. While it is true, keyPressed ignores every
     * key.
     */
    private boolean showMessage = false;
    private String messageText = "";
    /**
     * Records that the popup's one-second timer has been restarted, so timeElapsed is reset only
     * once for each popup.
     */
    private static boolean messageShown = false;
    private boolean pendingCheck = false;
    private static int lastKey;
    /**
     * Splash progress: 0 and 1 pick the two logo images, and 2 moves on to the sound question.
     */
    private byte logoStep = 0;
    private long screenStartTime;
    private Image logoImage;
    /**
     * nextScreen is where the loading screen will go. currentScreen is the screen active when
     * changeScreen was called, and it picks which resources the load swaps. previousScreen is
     * where STATE_LEAVE returns.
     */
    private byte nextScreen = -1;
    private byte currentScreen = -1;
    private byte previousScreen = -1;
    /**
     * Width in pixels of the clip over the loading text. paint adds 4 per frame and the load
     * finishes once the value passes 200, so starting from 20 it takes 46 frames.
     */
    private int loadProgress = 20;
    /**
     * Set by changeScreen so the loading screen performs its resource swap only once.
     */
    private boolean loadAction = false;
    /**
     * The purchase prompt appears while smsSentCount is at most requiredMessages - 1, that is,
     * while fewer than 2 sends are recorded.
     */
    private int requiredMessages = 2;
    private String introText = "连连看(串串烧版)与常见的连连看游戏有所不同,精美的韩国游戏风格，可爱的卡通形象,爆笑的游戏画面,操作简单,容易上手,娱乐性极强，以全新的游戏模式给您带来快乐，来吧，加入我们一块动起来！信息费共计4元，发送2条短信，信息费2元/条（不含通讯费）。继续点播开始享受服务，返回则不扣费。客服电话：4000000000。\n";
    /**
     * True while the loading state shows the purchase prompt instead of the loading bar. While it
     * is set, showNotify does not jump to STATE_LEAVE.
     */
    private boolean smsSending;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    /**
     * Music setting saved by hideNotify and restored when the player leaves STATE_LEAVE.
     */
    private boolean musicWasOn;
    private boolean musicOn = true;
    private int volume = 80;
    /**
     * False until the first showNotify, so only later returns to the foreground open STATE_LEAVE.
     */
    private boolean firstShow;
    /**
     * Save slot 0 to 2 on the continue screen; it is passed to loadData as the mode whose store is
     * read.
     */
    private int continueChoice = 0;
    private String[] mainMenuItems = {"开始游戏", "继续游戏", "音乐", "游戏帮助", "游戏排行", "关于游戏", "退出游戏"};
    /**
     * Main menu item 0 to 6. Left and right wrap around, and the value also selects which 22 px
     * row of titleFontImage is shown.
     */
    private int menuIndex = 0;
    private String helpText = "游戏介绍:连连看(串串烧版)与常见的连连看游戏有所不同,精美的韩国游戏风格，可爱的卡通形象,爆笑的游戏画面,操作简单,容易上手,娱乐性极强，以全新的游戏模式给您带来快乐，来吧，加入我们一块动起来！\n游戏操作：手机键盘界面以竖屏为主，以简单的键盘操作来实现游戏的玩法。以竹签的穿插消掉的东西来换取积分，竹签穿插3个以上相同的东西可以消掉，成为空的竹签。穿插的相同的东西个数越多，得到的积分越多。穿插的东西最高的上限是7个，若多于7个则游戏失败。操作：4/6键：左右移动。5键：竹签串食物。右软键：返回。左软键：确定/系统菜单。1/2/3键：特殊技能。（1键作用是增加一行， 2键作用是消掉竹签上的东西。3键作用是消掉最下列的东西。特殊键使用后，是根据串的食物数量来恢复的。）。关卡模式：游戏结束后才进入排行，游戏没有结束直接返回，不进入;无限模式：游戏结束后才进入排行，游戏没有结束直接返回，不进入;任务模式：只有通过全关才进入排行。";
    private String aboutText = "客服邮箱：\nhelp@support.example\n";

    /**
     * One six-entry high-score table per mode, names and scores in parallel arrays. sortRank keeps
     * each in descending score order, and saveTop persists all three together.
     */
    private String[] levelRankNames = {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"};
    private String[] taskRankNames = {"ABC", "BCD", "CDE", "DEF", "EFG", "FGH"};
    private String[] endlessRankNames = {"AAB", "BBC", "CCD", "DDE", "EEF", "FFG"};
    private int[] levelRankScores = {100, 70, 50, 30, 20, 10};
    private int[] taskRankScores = {300, 250, 200, 150, 100, 50};
    private int[] endlessRankScores = {500, 400, 300, 200, 100, 50};

    // 姓名输入状态
    private boolean enteringName = false;
    private String[] nameChars = {"A", "A", "A"};
    /**
     * Each letter is held as a one-byte array with a code from 65 to 90, so new
     * String(nameBytes[i]) rebuilds the letter after every up or down key.
     */
    private byte[][] nameBytes = {{65}, {65}, {65}};  // 英文 A-Z
    private int nameCursor = 0;

    /**
     * Indexed by the mode constants; its length of 3 bounds rankTab.
     */
    private String[] rankTitles = new String[MODE_ENDLESS + 1];
    /**
     * Table shown by drawRank; sortRank sets it to the mode that just finished.
     */
    private int rankTab = 0;
    /**
     * Row where a new score was inserted and its name is being typed, or -1 when no entry is
     * pending.
     */
    private int newRankIndex = -1;
    private int modeCursor = 0;
    private Image modeImage = null;
    private int levelCursor = 0;
    /**
     * Baseline y of the locked label for each of the four level buttons.
     */
    private int[] levelY = {0, 110, 197, 278};
    private Image levelImage = null;

    private String[] taskTexts = {
            "串规定的一种食物（随机）的15串，串这种食物时，加时间，串其他食物不加时间。",
            "修好计时器：在时间值为130秒的情况下，通过串食物，计时器的值变为150秒。",
            "串任意食物四连10串，完成时间越短得分越高。",
            "串任意食物的20串，完成时间越短得分越高。",
            "串任意食物的五连10串，完成时间越短得分越高。"
    };
    /**
     * Current task 0 to 4. It indexes taskTexts, taskProgress and the time limits in
     * computeTaskScore.
     */
    private int taskIndex = 0;

    // 每个任务的数据：任务1为[指定食物, 当前完成数, 目标数量]，任务2为[初始时间偏移]，其余为[当前完成数, 目标数量]
    private int[][] taskProgress = {{0, 0, 15}, {20000}, {0, 10}, {0, 20}, {0, 10}};
    /**
     * The scored task time is gameEndTime - taskStartTime - pausedDuration.
     */
    private long taskStartTime = 0;
    private long gameEndTime = 0;
    /**
     * Score of the most recent task, shown on the task result screen.
     */
    private int lastScore = 0;
    private boolean taskWon = false;
    /**
     * Right edge of the banner image. It slides in by 12 px per frame to 240 and out by 20 px per
     * frame back to 0, and these moves gate the countdown and the start of play.
     */
    private int slideX;
    /**
     * Becomes true 720 ms after the countdown sprite reaches frame 17, which starts the banner's
     * exit.
     */
    private boolean enterDone;
    /**
     * Reference point of the round clock: elapsed play time is the current time minus this value.
     * Pauses and time bonuses move this value forward instead of changing elapsed directly.
     */
    private long gameStartTime = 0;
    private int elapsed = 0;
    private int timerBarWidth = 6;
    private int timerBarHeight = 280;

    /**
     * pauseTime marks when play was interrupted. On resume, the gap is added both to gameStartTime
     * and to pausedDuration.
     */
    private long pauseTime = 0;
    private long pausedDuration = 0;
    /**
     * Role animation mode read by drawHud: 0 idle, 1 cheering after a match or win, 2 after the
     * game ends.
     */
    private int roleState = 0;
    private boolean roleWaiting = true;
    private int bombX;
    private int bombY = 0;

    private String[] pauseItems = {"返回游戏", "游戏帮助", "音乐", "保存游戏", "返回菜单"};
    private int pauseCursor = 0;
    private Image menuTopImage;
    private Image menuBottomImage;
    private Image menuCloseImage;
    private Image backTileImage;
    private Image countdownImage;
    private Image roleImage;
    private Image bombImage;
    /**
     * Food type of the run found by findMatches; task 0 compares it with its required food.
     */
    private int matchValue = 0;
    /**
     * State for timeElapsed. It is a single shared timer, so the countdown hold, the role's idle
     * pause and the popup each reset timerStarted before relying on it.
     */
    private boolean timerStarted = false;
    private long timerBase = 0;
    /**
     * The popup rectangle is stored as offsets from (120, 145) plus a size. paint grows it each
     * frame and sets all four back to 0 when the popup closes.
     */
    private int popupX;
    private int popupY = 0;
    private int popupW;
    private int popupH = 0;
    private int popupStep = 8;  // 弹窗展开步长
    /**
     * Cycles from 0 to 5 to move the rank arrows outward.
     */
    private int arrowOffset;
    /**
     * Wrapped text shared by the help, about, task and purchase screens. wrappedSource holds the
     * text it was built from and serves as the cache key.
     */
    private String[] wrappedLines = null;
    private int pageIndex;
    private int pageCount = 0;
    private String wrappedSource = "";
    /**
     * Number of recorded sends. loadPurchase reads it from the buy123 store, and the run loop
     * writes it back after each successful send.
     */
    private int smsSentCount = 0;

    /**
     * Sets the rank titles, loads shared images and saved ranks, prepares the music player, starts
     * the loop thread and restores the purchase count.
     */
    public MainCanvas() {
        rankTitles[MODE_LEVEL] = "关卡排行";
        rankTitles[MODE_TASK] = "任务排行";
        rankTitles[MODE_ENDLESS] = "无限排行";

        try {
            ImageAssets.fontImage = Image.createImage("/font.png");
            ImageAssets.arrowImage = Image.createImage("/arrow.png");
            ImageAssets.buttonImage = Image.createImage("/buttom.png");
        } catch (Exception ignored) {
        }
        loadTop();
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // A loop count of -1 repeats the MIDI without end. paint then starts or stops the
            // player every frame according to musicOn.
            musicPlayer.setLoopCount(-1);
        } catch (Exception e) {
            System.out.println("load music error");
        }
        setFullScreenMode(true);
        new Thread(this).start();
        screenStartTime = System.currentTimeMillis();
        purchase = new SmsSender(CCS.instance);
        // Restores smsSentCount. If the buy123 store does not exist yet, the count stays 0 and the
        // prompt will appear.
        loadPurchase();
    }

    // 主线程
    public final void run() {
        // Each pass handles any pending purchase request, sleeps 50 ms and forces a repaint that
        // completes before the next pass. paint therefore runs about 20 times a second, and that
        // rate sets the speed of all game movement.
        while (running) {
            if (nextState == -3) {
                // Fewer than requiredMessages sends recorded: try one more send. On success the
                // count goes up, is stored as a single byte in record 1 of buy123, and the prompt
                // stays. On failure the game returns to mode selection.
                if (smsSentCount <= requiredMessages - 1) {
                    if (purchase.send()) {
                        smsSentCount++;
                        RecordStore rs = null;
                        try {
                            rs = RecordStore.openRecordStore("buy123", true);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(bytes);
                            out.writeByte(smsSentCount);
                            byte[] data = bytes.toByteArray();
                            out.flush();
                            out.close();
                            // The store holds a single record: it is added the first time and
                            // overwritten as record 1 afterwards.
                            if (rs.getNumRecords() <= 0) {
                                rs.addRecord(data, 0, data.length);
                            } else {
                                rs.setRecord(1, data, 0, data.length);
                            }
                        } catch (RecordStoreFullException e) {
                            e.printStackTrace();
                        } catch (RecordStoreNotFoundException e) {
                            e.printStackTrace();
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                                    e.printStackTrace();
                                } catch (RecordStoreException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        state = STATE_SMS_PROMPT;
                        nextState = 3;
                    } else {
                        state = STATE_MODE_SELECT;
                        nextState = 3;
                    }

                } else {
                    // Enough sends are already recorded, so play starts directly.
                    state = STATE_GAMEPLAY;
                    smsSending = false;
                    nextState = 3;
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                System.out.println("有错了");
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
        }
        // Reached after running is cleared by the exit menu item.
        if (CCS.instance != null) {
            CCS.instance.destroyApp(true);
        }
    }

    protected final void paint(Graphics graphics) {
        // A canvas exactly 580 px wide is treated as landscape. Only a notice is drawn and nothing
        // else advances.
        if (getWidth() == 580) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            graphics.drawString("此游戏不支持横屏", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Frames less than 20 ms apart are skipped. Game logic also lives in paint, so a skipped
        // frame skips a game step too.
        if (System.currentTimeMillis() - lastPaintTime > 20L) {
            lastPaintTime = System.currentTimeMillis();
            graphics.setFont(ImageAssets.font);
            screens:
            switch (state) {
                // Each logo stays for 2 s. logoImage is set to null so that the next one is
                // loaded, and step 2 leaves for the sound question.
                case STATE_SPLASH:
                    if (logoImage == null) {
                        try {
                            switch (logoStep) {
                                case 0:
                                    logoImage = Image.createImage("/logo1.png");
                                    break;
                                case 1:
                                    logoImage = Image.createImage("/logo2.png");
                                    break;
                                case 2:
                                    changeScreen(STATE_SOUND_CONFIRM);
                                    // Leaves the whole state switch, so the null logo is not
                                    // drawn.
                                    break screens;
                            }
                        } catch (Exception e) {
                        }
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(logoImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    if (System.currentTimeMillis() - screenStartTime > 2000L) {
                        logoImage = null;
                        screenStartTime = System.currentTimeMillis();
                        logoStep++;
                    }
                    break;

                // The left label answers yes and the right label no; keyPressed maps -6 and -7 to
                // these answers.
                case STATE_SOUND_CONFIRM:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("是否开启音乐？", 120, 65, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    break;

                // titleFontImage holds one 22 px row per menu item. The clip shows a single row,
                // and the image is shifted up by menuIndex*22: for menuIndex 3 it is drawn at y
                // 206, so image rows 66 to 88 fill the window at y 272.
                case STATE_MAIN_MENU:
                    if (ImageAssets.titleImage == null) {
                        try {
                            ImageAssets.titleImage = Image.createImage("/title.png");
                            ImageAssets.titleFontImage = Image.createImage("/titlefont.png");
                        } catch (Exception e) {
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(ImageAssets.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(80, 250 + 22, 112, 22);
                    graphics.drawImage(ImageAssets.titleFontImage, 80, 250 + 22 - menuIndex * 22, Graphics.TOP | Graphics.LEFT);
                    // For the music item, a second 22 x 22 window beside the label shows one of
                    // two glyphs that sit 22 px apart in the image, chosen by musicOn.
                    if (menuIndex == 2) {
                        graphics.setClip(110 + 40, 254 + 18, 22, 22);
                        graphics.drawImage(ImageAssets.titleFontImage, 110 + 40 - (110 + (musicOn ? 0 : 22)), 228, Graphics.TOP | Graphics.LEFT);
                    }
                    break;

                case STATE_MODE_SELECT:
                    // The sprite is created on first use and set to null on leaving, so its image
                    // is loaded again on every visit.
                    if (modeSprite == null) {
                        try {
                            modeImage = Image.createImage("/modeselect.png");
                            modeSprite = new Sprite("/modeselect.sprite", modeImage);
                        } catch (Exception e) {
                        }
                    }
                    modeSprite.setDelay(60);
                    modeSprite.nextFrame();
                    modeSprite.setAction(modeCursor);
                    modeSprite.paint(graphics, 120, 160);
                    break;

                case STATE_LEVEL_SELECT:
                    drawLevelSelect(graphics);
                    break;

                case STATE_TASK_INFO:
                    drawTask(graphics);
                    break;

                // Draws the board in layers, and the code after the drawing advances the game:
                // stick position, hits, refills and pending matches are all updated from here.
                case STATE_GAMEPLAY:
                    try {
                        try {
                            graphics.drawImage(ImageAssets.gameBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        } catch (Exception e) {
                            System.out.println("AAAAAAAAAAAAAAAAAA" + e);
                        }
                        try {
                            // Timer bar: the clip hides the spent part from the top. With elapsed
                            // at 75 000 ms, barHeight is 75000*280/150000 = 140, so only the lower
                            // 140 px of the 280 px bar remain.
                            if (!levelFinished && !levelWon && started) {
                                elapsed = (int) (System.currentTimeMillis() - gameStartTime);
                                int barHeight = (elapsed * timerBarHeight) / timeLimit;
                                int remainingHeight = ((timeLimit - elapsed) * timerBarHeight) / timeLimit;
                                graphics.setClip(
                                        232,
                                        2 + barHeight,
                                        timerBarWidth,
                                        remainingHeight
                                );
                                graphics.drawImage(ImageAssets.timerBarImage,
                                        232 + timerBarWidth,
                                        2,
                                        Graphics.TOP | Graphics.RIGHT);
                                // Running out of time ends the round. In task mode the end time is
                                // also stamped for computeTaskScore.
                                if (elapsed >= timeLimit) {
                                    levelFinished = true;
                                    if (mode == MODE_TASK) {
                                        gameEndTime = System.currentTimeMillis();
                                    }
                                }
                                graphics.setClip(0, 0, 240, 320);
                            }
                        } catch (Exception e) {
                            System.out.println("BBBBBBBBBBBBBBBBBB" + e);
                        }
                        try {
                            // Clipped at y 280 so the stick does not cover the bottom HUD. The x
                            // position adds the board offset of 50 and half a tile (15) to centre
                            // the stick on its column.
                            graphics.setClip(0, 0, 240, 280);
                            graphics.drawImage(ImageAssets.stickImage,
                                    50 + cursorX + 15,
                                    180 - 60 + cursorY + 35,
                                    Graphics.TOP | Graphics.HCENTER);
                        } catch (Exception e) {
                            System.out.println("CCCCCCCCCCCCCCCCCC" + e);
                        }

                        try {
                            drawSelected(graphics);
                        } catch (Exception e) {
                            System.out.println("DDDDDDDDDDDDDDDDDD" + e);
                        }
                        try {
                            drawTiles(graphics, 50, -60);
                        } catch (Exception e) {
                            System.out.println("EEEEEEEEEEEEEEEEEE" + e);
                        }

                        try {
                            drawHud(graphics);
                            // Start sequence, before input counts: the banner slides in, the
                            // countdown sprite plays to frame 17, a 720 ms hold follows, then the
                            // banner slides out and play begins.
                            if (!started) {
                                graphics.drawImage(ImageAssets.bannerImage, slideX, 160, Graphics.VCENTER | Graphics.RIGHT);
                                if (!enterDone) {
                                    if (slideX < 240) {
                                        slideX += 12;
                                    } else {
                                        slideX = 240;
                                        countdownSprite.setAction(0);
                                        countdownSprite.setDelay(85);
                                        countdownSprite.paint(graphics, 105, 175);
                                        if (countdownSprite.getFrame() < 17) {
                                            countdownSprite.nextFrame();
                                        } else {

                                            if (timeElapsed(720)) {
                                                enterDone = true;
                                            }
                                        }
                                    }
                                } else {
                                    countdownSprite.paint(graphics, 105, 175);
                                    if (slideX > 0) {
                                        slideX -= 20;
                                    } else {
                                        slideX = 0;
                                        started = true;
                                        countdownSprite.setFrame(0);
                                        // loadData has already set gameStartTime for a resumed
                                        // save, so the clock is reset only for a fresh start.
                                        if (currentScreen != STATE_CONTINUE) {
                                            gameStartTime = System.currentTimeMillis();
                                            if (mode == MODE_TASK) {
                                                taskStartTime = System.currentTimeMillis();
                                                pausedDuration = 0;
                                                // Task 1 starts with its clock already 20 000 ms in,
                                                // leaving 130 of the 150 s.
                                                if (taskIndex == 1) {
                                                    gameStartTime -= taskProgress[1][0];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The explosion plays once at the stick position recorded when the
                            // match was removed, then stops on its last frame.
                            if (bombActive) {
                                bombSprite.nextFrame();
                                bombSprite.setAction(0);
                                bombSprite.setDelay(10);
                                bombSprite.paint(graphics, bombX, bombY);
                                if (bombSprite.getFrame() == bombSprite.getFrameCount() - 1) {
                                    bombActive = false;
                                    bombSprite.setFrame(0);
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("GGGGGGGGGGGGGGGGGGG" + e);
                        }
                        if (levelFinished || levelWon) {
                            drawEndEffect(graphics);
                        }

                    } catch (Exception e) {
                        System.out.println("nnnnnnnn" + e);
                    }

                    // Game step. While aiming, the stick rises 5 px per frame up to -180 and
                    // checks for hits. Otherwise it drops back 8 px per frame, and a pending
                    // refill runs only once the stick is back at 30.
                    try {
                        if (levelFinished) {
                            roleState = 2;
                        } else if (levelWon) {
                            roleState = 1;
                        } else {
                            if (aiming) {
                                if (cursorY > -180) {
                                    cursorY -= 5;
                                }
                                checkHits();
                            } else {
                                if (cursorY < 30) {
                                    cursorY += 8;
                                } else {
                                    refillTiles();
                                }
                                // A run found on release is removed here, after the stick has left
                                // the board, and the bomb is placed at the stick.
                                if (matchPending) {
                                    roleState = 1;
                                    removeMatches();
                                    matchPending = false;
                                    matchStart = 0;
                                    matchFrom = 0;
                                    bombActive = true;
                                    bombX = 50 + cursorX + 12;
                                    bombY = 180 - 60 + cursorY + 75;
                                    // With three or more tiles left, the removal may have joined a
                                    // new run, so the next frame searches again.
                                    if (cellCount >= 3) {
                                        rematchNeeded = true;
                                    }
                                }
                                if (rematchNeeded) {
                                    rematchNeeded = false;
                                    findMatches();
                                }
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("ooooooooooooo" + e);
                    }
                    break;

                case STATE_SMS_PROMPT:
                    // This state has two modes. When smsSending is set it shows the purchase
                    // prompt; otherwise it shows the loading bar that leads to nextScreen.
                    if (smsSending) {
                        if (smsSentCount <= requiredMessages - 1) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0x000000);
                            graphics.fillRect(0, 0, 240, 320);
                            String text = introText;
                            if (!wrappedSource.equals(text)) {
                                wrappedSource = text;
                                wrappedLines = wrapText(text, 210, 30, ImageAssets.font);
                                pageCount = wrappedLines.length / ImageAssets.visibleRows;
                                if (wrappedLines.length % ImageAssets.visibleRows != 0) pageCount++;
                            }
                            int lineIndex = pageIndex * ImageAssets.visibleRows;
                            for (int i = 0; lineIndex < wrappedLines.length && i < ImageAssets.visibleRows; i++, lineIndex++) {
                                String line = wrappedLines[lineIndex];
                                drawOutlinedText(graphics, line, 10, i * ImageAssets.lineHeight + 2, 0x000000, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
                            }
                            if (pageCount > 1) {
                                drawOutlinedText(graphics, (pageIndex + 1) + "/" + pageCount, 120, 315, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.HCENTER);
                                boolean hasNext = pageIndex != pageCount - 1;
                                boolean hasPrev = pageIndex != 0;
                                if (hasPrev) {
                                    drawOutlinedText(graphics, "<<", 90, 315, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                                if (hasNext) {
                                    drawOutlinedText(graphics, ">>", 150, 315, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                            drawOutlinedText(graphics, "返回", 220, 315, 0x000000, 0xFFFFFF, Graphics.BOTTOM | Graphics.RIGHT);
                            drawOutlinedText(graphics, "发送", 20, 315, 0x000000, 0xFFFFFF, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.setColor(0xFF0000);
                            graphics.drawString("现在已经发送" + smsSentCount + "条", 120, 245, Graphics.TOP | Graphics.HCENTER);
                            graphics.drawString("还需发送" + (requiredMessages - smsSentCount) + "条信息", 120, 270, Graphics.TOP | Graphics.HCENTER);
                            if (smsSentCount == 2) {
                                smsSending = false;
                            }
                        } else {
                            state = STATE_GAMEPLAY;
                            nextState = 3;
                            smsSending = false;
                        }
                        nextScreen = -1;
                    } else {
                        if (ImageAssets.loadingImage == null) {
                            try {
                                ImageAssets.loadingImage = Image.createImage("/load.png");
                                ImageAssets.loadFontImage = Image.createImage("/loadfont.png");
                            } catch (Exception e) {
                            }
                        }
                        graphics.drawImage(ImageAssets.loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // The loading text is revealed from left to right through a clip that is
                        // loadProgress px wide.
                        graphics.setClip(30, 250, loadProgress, 55);
                        graphics.drawImage(ImageAssets.loadFontImage, 35, 260, Graphics.TOP | Graphics.LEFT);
                        // The resource swap for entering play depends on the screen left. From
                        // menus: free menu art, load food and HUD art, and deal a new board. From
                        // play (next level): reset, advance stage and food count, and reload the
                        // board tile. From the continue screen: load art only, because loadData
                        // already rebuilt the board.
                        if (loadAction) {
                            switch (nextScreen) {
                                case STATE_GAMEPLAY:
                                    switch (currentScreen) {
                                        case STATE_MAIN_MENU:
                                        case STATE_MODE_SELECT:
                                        case STATE_LEVEL_SELECT:
                                        case STATE_TASK_INFO:
                                            releaseImages();
                                            buildCellImages();
                                            loadGameImages();
                                            initTiles();
                                            break;
                                        case STATE_GAMEPLAY:
                                            resetGame();
                                            stage++;
                                            cellTypes++;
                                            backTileImage = null;
                                            buildCellImages();
                                            initTiles();
                                            break;
                                        case STATE_CONTINUE:
                                            releaseImages();
                                            loadGameImages();
                                            break;
                                    }
                                    break;
                            }
                            loadAction = false;
                        }
                        // Once the bar passes 200, the target screen is entered, unless fewer than
                        // two sends are recorded; in that case the purchase prompt replaces the
                        // bar.
                        loadProgress += 4;
                        if (loadProgress > 200) {
                            loadProgress = 0;
                            if (smsSentCount <= requiredMessages - 1) {
                                smsSending = true;
                            } else {
                                smsSending = false;
                                state = nextScreen;
                            }
                        }
                    }
                    break;

                case STATE_VICTORY:
                    if (ImageAssets.backgroundImage == null) {
                        try {
                            ImageAssets.backgroundImage = Image.createImage("/back.png");
                        } catch (Exception e) {
                        }
                    }
                    if (ImageAssets.heroImage == null) {
                        try {
                            ImageAssets.heroImage = Image.createImage("/hero.png");
                        } catch (Exception e) {
                        }
                    }
                    graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(ImageAssets.heroImage, 120, 20, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0x000000);
                    graphics.drawString("游戏胜利，任意键返回!", 120, 210, Graphics.BOTTOM | Graphics.HCENTER);
                    break;

                case STATE_ABOUT:
                    drawTextPage(graphics, "游戏关于", aboutText);
                    break;

                case STATE_PAUSE:
                    drawPause(graphics);
                    break;

                case STATE_RANK:
                    drawRank(graphics);
                    break;

                case STATE_TASK_RESULT:
                    if (ImageAssets.backgroundImage == null) {
                        try {
                            ImageAssets.backgroundImage = Image.createImage("/back.png");
                        } catch (Exception e) {
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (taskWon) {
                        // The time shown excludes paused time, and integer division truncates it
                        // to whole seconds.
                        drawOutlinedText(graphics, "您本关共用时" + ((gameEndTime - taskStartTime) - pausedDuration) / 1000L + "秒", 25, 70, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
                        drawOutlinedText(graphics, "您的最后得分为" + lastScore, 25, 70 + (ImageAssets.lineHeight + 2), 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawOutlinedText(graphics, "您本关失败了", 25, 70, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
                        drawOutlinedText(graphics, "您的最后得分为" + lastScore, 25, 70 + (ImageAssets.lineHeight + 2), 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
                    }
                    drawOutlinedText(graphics, "继续", 220, 302, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.RIGHT);
                    break;

                // Entering frees the title art. The tutorial sprite plays one loop and then moves
                // to mode selection, unless the right soft key skips it.
                case STATE_TEACHING:
                    if (teachSprite == null) {
                        ImageAssets.titleImage = null;
                        ImageAssets.titleFontImage = null;
                        try {
                            Image img = Image.createImage("/teach.png");
                            teachSprite = new Sprite("/teach.sprite", img);
                        } catch (Exception e) {
                        }
                    }
                    teachSprite.setDelay(60);
                    teachSprite.setAction(0);
                    teachSprite.paint(graphics, 120, 160);
                    graphics.setClip(0, 0, 240, 320);
                    if (!teachSprite.hasLooped(1)) {
                        teachSprite.nextFrame();
                        drawOutlinedText(graphics, "跳过", 230, 280, 0xFFFFFF, 0xFF1287, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        teachSprite.setFrame(0);
                        changeScreen(STATE_MODE_SELECT);
                    }
                    break;

                case STATE_HELP:
                    drawHelp(graphics);
                    break;

                case STATE_CONTINUE:
                    if (ImageAssets.backgroundImage == null) {
                        try {
                            ImageAssets.backgroundImage = Image.createImage("/back.png");
                        } catch (Exception e) {
                        }
                    }
                    if (ImageAssets.continueImage == null) {
                        try {
                            ImageAssets.continueImage = Image.createImage("/continue.png");
                            ImageAssets.handImage = Image.createImage("/hand.png");
                        } catch (Exception e) {
                        }
                    }
                    graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(ImageAssets.continueImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                    // The hand marker moves down 65 px per save slot.
                    graphics.drawImage(ImageAssets.handImage,
                            120 + ImageAssets.continueImage.getWidth() / 2,
                            110 + 65 * continueChoice,
                            Graphics.TOP | Graphics.LEFT);
                    drawButtons(graphics);
                    break;

                case STATE_LEAVE:
                    try {
                        // Music is stopped every frame here, and the music block below skips this
                        // state, so playback stays off until the player continues.
                        musicPlayer.stop();
                    } catch (Exception e) {
                    }
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("按左软键继续", 120, 160, Graphics.TOP | Graphics.HCENTER);
                    break;

                case STATE_HELP_EX:
                    drawHelp(graphics);
                    break;
            }
            // Applied every frame: the volume is set again, and the player is started or stopped
            // to match musicOn.
            if (state != STATE_SPLASH && state != STATE_SOUND_CONFIRM && state != STATE_LEAVE) {
                if (musicOn) {
                    try {
                        if (musicPlayer != null) {
                            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
                            volumeControl.setLevel(volume);
                        }
                        musicPlayer.start();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        musicPlayer.stop();
                    } catch (Exception e) {
                    }
                }
            }
            // The popup grows from its centre each frame. Width grows 8 px with x shifting 4;
            // height grows 8*110/130 = 6 px with y shifting 3. Width clamps on frame 18 and height
            // on frame 20, after which the text shows for one second.
            if (showMessage) {
                int maxW = 130, maxH = 110;
                int color = 0x359AFF; // 背景色

                graphics.setColor(color);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRoundRect(
                        120 + popupX,
                        145 + popupY,
                        popupW, popupH, 10, 10
                );
                graphics.setColor(0xFFFFFF);
                graphics.drawRoundRect(120 + popupX - 1, 145 + popupY - 1, popupW, popupH, 10, 10);

                if (popupW < maxW) {
                    popupW += popupStep;
                    popupX -= popupStep / 2;
                } else {
                    popupW = maxW;
                    popupX = -65;
                }

                // 步长按比例调整，保证高宽同步变化
                boolean anim = false;
                if (popupH < maxH) {
                    popupH += popupStep * maxH / maxW;
                    popupY -= (popupStep * maxH / maxW) / 2;
                } else {
                    popupH = maxH;
                    popupY = -55;
                    anim = true;
                }

                // 动画完成后再显示文字并倒计时
                if (anim) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(messageText, 120, 130, Graphics.TOP | Graphics.HCENTER);
                    // This reset happens only once, so the one-second wait starts when the text
                    // first appears.
                    if (!messageShown) {
                        timerStarted = false;
                        messageShown = true;
                    }
                    if (timeElapsed(1000)) {
                        // 动画和显示复位
                        popupX = 0;
                        popupY = 0;
                        popupW = 0;
                        popupH = 0;
                        showMessage = false;
                        messageShown = false;
                    }
                }
            }

        }
    }

    /**
     * Dispatches by state. Keys -6 and -7 match the bottom-left and bottom-right labels, and -5 or
     * '5' confirms. -3/'4' and -4/'6' move left and right, and -1/'2' and -2/'8' move up and down.
     */
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode;
        // 如果消息正在显示，则忽略其它按键
        if (showMessage) {
            return;
        }
        switch (state) {
            // 启动画面，按任意键无效
            case STATE_SPLASH:
                return;

            // 音乐开关确认画面
            case STATE_SOUND_CONFIRM:
                switch (keyCode) {
                    case -6:
                        musicOn = true;
                        changeScreen(STATE_MAIN_MENU);
                        break;
                    case -7:
                        musicOn = false;
                        changeScreen(STATE_MAIN_MENU);
                        break;
                }
                break;

            // 主菜单
            case STATE_MAIN_MENU:
                // Left and right wrap around the seven items, unlike the clamped moves used on
                // other screens.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        switch (menuIndex) {
                            case 0:
                                // Starting a game goes through the tutorial first and drops the
                                // cached background image.
                                changeScreen(STATE_TEACHING);
                                ImageAssets.backgroundImage = null;
                                break;
                            case 1:
                                changeScreen(STATE_CONTINUE);
                                break;
                            case 2:
                                musicOn = !musicOn;
                                break;
                            case 3:
                                changeScreen(STATE_HELP);
                                break;
                            case 4:
                                changeScreen(STATE_RANK);
                                break;
                            case 5:
                                changeScreen(STATE_ABOUT);
                                break;
                            case 6:
                                // Ranks are saved before running is cleared, which makes the run
                                // loop end the app.
                                saveTop();
                                running = false;
                                break;
                        }
                        break;
                    case -3:
                    case '4':
                        menuIndex = menuIndex - 1 < 0 ? mainMenuItems.length - 1 : menuIndex - 1;
                        break;
                    case -4:
                    case '6':
                        menuIndex = menuIndex + 1 > mainMenuItems.length - 1 ? 0 : menuIndex + 1;
                        break;
                }
                break;

            // 模式选择画面
            case STATE_MODE_SELECT:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        // Each choice sets mode first, because later screens and saves read it.
                        // Task mode wraps the first task text at width 190 with no first-line
                        // indent for the task screen.
                        if (modeCursor == 0) {
                            mode = MODE_LEVEL;
                            changeScreen(STATE_LEVEL_SELECT);
                        } else if (modeCursor == 1) {
                            mode = MODE_TASK;
                            wrappedLines = null;
                            wrappedSource = taskTexts[taskIndex];
                            wrappedLines = wrapText(taskTexts[0], 190, 0, ImageAssets.font);
                            changeScreen(STATE_TASK_INFO);
                        } else if (modeCursor == 2) {
                            mode = MODE_ENDLESS;
                            changeScreen(STATE_GAMEPLAY);
                        }
                        modeSprite = null;
                        break;
                    case -3:
                    case '4':
                        modeCursor = prevIndex(modeCursor);
                        break;
                    case -4:
                    case '6':
                        modeCursor = nextIndex(modeCursor, 2);
                        break;
                    case -7:
                        changeScreen(STATE_MAIN_MENU);
                        modeSprite = null;
                        modeImage = null;
                        break;
                    default:
                        break;
                }
                break;

            // 关卡选择画面
            case STATE_LEVEL_SELECT:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        // cellTypes grows by the level index: from a base of 4, level 2 starts
                        // with 6 food kinds.
                        if (levelCursor <= unlockedLevels) {
                            stage = levelCursor;
                        }
                        cellTypes += levelCursor;
                        changeScreen(STATE_GAMEPLAY);
                        levelSprite = null;
                        break;
                    case -1:
                    case '2':
                        // Up and down move only onto unlocked levels, and the cursor stays within
                        // 0 to 3.
                        if (prevIndex(levelCursor) <= unlockedLevels) {
                            levelCursor = prevIndex(levelCursor);
                        }
                        break;
                    case -2:
                    case '8':
                        if (nextIndex(levelCursor, 3) <= unlockedLevels) {
                            levelCursor = nextIndex(levelCursor, 3);
                        }
                        break;
                    case -7:
                        changeScreen(STATE_MODE_SELECT);
                        levelSprite = null;
                        break;
                    default:
                        break;
                }
                break;

            // 任务说明画面
            case STATE_TASK_INFO:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        switch (taskIndex) {
                            case 0:
                                // Task 0 picks a random food kind from 0 to cellTypes-1 that must
                                // be skewered.
                                taskProgress[0][0] = Math.abs(new Random().nextInt() % cellTypes);
                                changeScreen(STATE_GAMEPLAY);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                changeScreen(STATE_GAMEPLAY);
                                break;
                        }
                        break;
                    case -7:
                        // Backing out marks the game finished so resetGame also does its full
                        // cleanup; tasks then restart from the first.
                        levelFinished = true;
                        resetGame();
                        taskIndex = 0;
                        changeScreen(STATE_MODE_SELECT);
                        break;
                    default:
                        break;
                }
                break;

            // 游戏进行
            case STATE_GAMEPLAY:
                // Keys are ignored until the start sequence sets started.
                if (started) {
                    handleGameKey(keyCode);
                }
                break;

            // 短信购买提示
            case STATE_SMS_PROMPT:
                // The right soft key leaves for the menu. The left soft key asks the run loop to
                // send, or enters play if enough sends are recorded. Paging keys also work here.
                if (keyCode == -7) {
                    state = STATE_MAIN_MENU;
                    smsSending = false;
                }
                if (keyCode == -6) {
                    if (smsSentCount <= requiredMessages - 1) {
                        nextState = -3;
                    } else {
                        state = STATE_GAMEPLAY;
                        smsSending = false;
                    }
                }
                handlePageKey(keyCode);
                break;

            case STATE_VICTORY:
                changeScreen(STATE_RANK);
                break;

            case STATE_ABOUT:
                handlePageKey(keyCode);
                break;

            case STATE_PAUSE:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case '5':
                        switch (pauseCursor) {
                            // Resuming moves gameStartTime forward by the pause length so paused
                            // time does not count, and adds the same length to pausedDuration for
                            // task timing.
                            case 0:
                                changeScreen(STATE_GAMEPLAY);
                                gameStartTime = gameStartTime + (System.currentTimeMillis() - pauseTime);
                                pausedDuration += (System.currentTimeMillis() - pauseTime);
                                break;
                            case 1:
                                changeScreen(STATE_HELP_EX);
                                break;
                            case 2:
                                musicOn = !musicOn;
                                break;
                            case 3:
                                // Saves into the record store of the current mode, using pauseTime
                                // as the moment play stopped.
                                saveData(mode);
                                break;
                            case 4:
                                // Leaving for the menu marks the game finished, so resetGame frees
                                // the play art and resets totals. A task run also falls back to
                                // level mode with task 0.
                                levelFinished = true;
                                if (mode == MODE_TASK) {
                                    mode = MODE_LEVEL;
                                    taskIndex = 0;
                                }
                                resetGame();
                                changeScreen(STATE_MAIN_MENU);
                                break;
                        }
                        // After any choice, the cursor returns to the first item.
                        pauseCursor = 0;
                        break;
                    case -1:
                    case '2':
                        pauseCursor = prevIndex(pauseCursor);
                        break;
                    case -2:
                    case '8':
                        pauseCursor = nextIndex(pauseCursor, pauseItems.length - 1);
                        break;
                    case -7:
                        changeScreen(STATE_GAMEPLAY);
                        gameStartTime = gameStartTime + (System.currentTimeMillis() - pauseTime);
                        pausedDuration += (System.currentTimeMillis() - pauseTime);
                        break;
                    default:
                        break;
                }
                break;

            // 排行榜画面
            case STATE_RANK:
                // Name entry: up and down cycle the letter under the cursor through A to Z with
                // wrap-around, and left and right move between the three letters. Confirm writes
                // the name and score into the inserted row, saves all tables and clears the
                // pending entry.
                if (enteringName) {
                    switch (keyCode) {
                        case -2:
                        case '8':
                            // For example, Z is 90, so Z + 1 = 91 fails the < 91 test and the
                            // letter wraps to A (65).
                            nameBytes[nameCursor][0] = nameBytes[nameCursor][0] + 1 < 91
                                    ? (byte) (nameBytes[nameCursor][0] + 1) : (byte) 65;
                            nameChars[nameCursor] = new String(nameBytes[nameCursor]);
                            break;
                        case -1:
                        case '2':
                            nameBytes[nameCursor][0] = nameBytes[nameCursor][0] - 1 > 64
                                    ? (byte) (nameBytes[nameCursor][0] - 1) : (byte) 90;
                            nameChars[nameCursor] = new String(nameBytes[nameCursor]);
                            break;
                        case -3:
                        case '4':
                            nameCursor = prevIndex(nameCursor);
                            break;
                        case -4:
                        case '6':
                            nameCursor = nextIndex(nameCursor, 2);
                            break;
                        case -5:
                        case '5':
                            if (rankTab == MODE_LEVEL) {
                                levelRankNames[newRankIndex] = nameChars[0] + nameChars[1] + nameChars[2];
                                levelRankScores[newRankIndex] = score;
                            } else if (rankTab == MODE_TASK) {
                                taskRankNames[newRankIndex] = nameChars[0] + nameChars[1] + nameChars[2];
                                taskRankScores[newRankIndex] = score;
                            } else if (rankTab == MODE_ENDLESS) {
                                endlessRankNames[newRankIndex] = nameChars[0] + nameChars[1] + nameChars[2];
                                endlessRankScores[newRankIndex] = score;
                            }
                            nameChars = new String[]{"A", "A", "A"};
                            nameBytes = new byte[][]{{65}, {65}, {65}};
                            nameCursor = 0;
                            newRankIndex = -1;
                            enteringName = false;
                            score = 0;
                            saveTop();
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case -7:
                            changeScreen(STATE_MAIN_MENU);
                            rankTab = MODE_LEVEL;
                            break;
                        case -3:
                        case '4':
                            rankTab = prevIndex(rankTab);
                            break;
                        case -4:
                        case '6':
                            rankTab = nextIndex(rankTab, rankTitles.length - 1);
                            break;
                    }
                }
                break;

            // 任务结果画面
            case STATE_TASK_RESULT:
                if (keyCode == -7) {
                    changeScreen(STATE_TASK_INFO);
                }
                break;

            // 教学画面
            case STATE_TEACHING:
                if (keyCode == -7) {
                    teachSprite.setFrame(0);
                    teachSprite = null;
                    changeScreen(STATE_MODE_SELECT);
                }
                break;

            // 暂停菜单中的帮助画面
            case STATE_HELP_EX:
                // Help opened from the pause menu. Leaving it returns straight to play and counts
                // the time spent as pause.
                switch (keyCode) {
                    case -7:
                        changeScreen(STATE_GAMEPLAY);
                        pageIndex = 0;
                        gameStartTime = gameStartTime + (System.currentTimeMillis() - pauseTime);
                        pausedDuration += (System.currentTimeMillis() - pauseTime);
                        break;
                    case -4:
                    case '6':
                        pageIndex = nextIndex(pageIndex, pageCount - 1);
                        break;
                    case -3:
                    case '4':
                        pageIndex = prevIndex(pageIndex);
                        break;
                    default:
                        break;
                }
                break;

            // 读取存档画面
            case STATE_CONTINUE:
                switch (keyCode) {
                    case -2:
                    case '8':
                        continueChoice = nextIndex(continueChoice, 2);
                        break;
                    case -1:
                    case '2':
                        continueChoice = prevIndex(continueChoice);
                        break;
                    case -6:
                    case -5:
                    case '5':
                        // Play starts only if a save was read; otherwise loadData has already set
                        // a popup message.
                        if (loadData(continueChoice)) {
                            changeScreen(STATE_GAMEPLAY);
                        }
                        break;
                    case -7:
                        changeScreen(STATE_MAIN_MENU);
                        break;
                    default:
                        break;
                }
                break;

            // 暂停后离开画面
            case STATE_LEAVE:
                // Returning restores the screen and music setting from before the app was hidden,
                // counts the hidden time as pause, and clears aiming.
                if (keyCode == -6) {
                    changeScreen(previousScreen);
                    musicOn = musicWasOn;
                    gameStartTime = gameStartTime + (System.currentTimeMillis() - pauseTime);
                    pausedDuration += (System.currentTimeMillis() - pauseTime);
                    if (aiming) {
                        aiming = false;
                        return;
                    }
                }
                break;

            // 帮助画面
            case STATE_HELP:
                handlePageKey(keyCode);
                break;
        }
    }


    protected final void keyReleased(int keyCode) {
        // Releasing fire ends aiming. If a tile was hit, it searches for a run, adds one row to
        // insert for each fully skewered row counted from the bottom, and shifts stackCounts down
        // by that many rows.
        switch (state) {
            case STATE_MAIN_MENU:
            case STATE_GAMEPLAY:
                switch (keyCode) {
                    case -5:
                    case '5':
                        aiming = false;

                        if (skewered) {
                            findMatches();

                            int i = 0;
                            // Counts consecutive full rows starting at index 0: counts of {6, 6,
                            // 2, ...} give two rows to insert and add 2 to stepCount.
                            for (; stackCounts[i] == 6; ++i) {
                                ++stepCount;
                                ++shiftRows;
                                refillNeeded = true;
                            }
                            i = stackCounts.length - 1;
                            // The below-board counter is cleared once it reaches 6.
                            if (stackCounts[i] == 6) {
                                stackCounts[i] = 0;
                            }
                            shiftStackCounts();
                            skewered = false;
                            break;
                        }
                        break;
                }
                break;
        }
    }

    public final void pointerPressed(int x, int y) {
        // Maps touch areas to the key codes that keyPressed already handles, screen by screen; all
        // coordinates assume a 240 x 320 layout.
        if (state == STATE_MAIN_MENU) {
            if (x > 41 && x < 65 && y > 250 + 21 && y < 250 + 45) {
                keyPressed(-3);
                return;
            }

            if (x > 195 && x < 219 && y > 250 + 21 && y < 250 + 45) {
                keyPressed(-4);
                return;
            }

            if (x > 65 && x < 194 && y > 250 + 19 && y < 250 + 49) {
                keyPressed(-5);
            }
            return;
        }
        if (state == STATE_LEAVE) {
            if (x > 0 && x < 40 && y > 320 - 40 && y < 320) {
                keyPressed(-6);
                return;
            }
        }
        if (state == STATE_SOUND_CONFIRM) {
            if (x > 0 && x < 30 && y > 320 - 25 && y < 320) {
                keyPressed(-6);
                return;
            }
            if (x > 210 && x < 240 && y > 320 - 25 && y < 320) {
                keyPressed(-7);
            }
            return;
        }

        if (state == STATE_SMS_PROMPT) {
            if (x > 0 && x < 16 && y > 320 - 16 && y < 320) {
                keyPressed(-6);
                return;
            }
            if (x > 224 && x < 240 && y > 320 - 16 && y < 320) {
                keyPressed(-7);
            }
            return;
        }

        if (state == STATE_HELP || state == STATE_HELP_EX) {
            if (x > 77 && x < 103 && y > 289 && y < 309) {
                keyPressed(-3);
                return;
            }
            if (x > 137 && x < 163 && y > 289 && y < 309) {
                keyPressed(-4);
                return;
            }
            if (x > 184 && x < 240 && y > 285 && y < 309) {
                keyPressed(-7);
            }
            return;
        }

        if (state == STATE_RANK) {
            if (x > 51 && x < 75 && y > 17 && y < 41) {
                keyPressed(-3);
                return;
            }

            if (x > 162 && x < 186 && y > 17 && y < 41) {
                keyPressed(-4);
                return;
            }

            if (x > 15 && x < 64 && y > 285 && y < 309) {
                keyPressed(-6);
                return;
            }

            if (x > 190 && x < 240 && y > 285 && y < 309) {
                keyPressed(-7);
            }
            return;
        }
        if (state == STATE_CONTINUE) {
            if (x > 45 && x < 45 + 136 && y > 76 && y < 76 + 40) {
                continueChoice = 0;
                return;
            }
            if (x > 45 && x < 45 + 136 && y > 76 + 64 && y < 76 + 64 + 40) {
                continueChoice = 1;
                return;
            }
            if (x > 45 && x < 45 + 136 && y > 76 + 64 + 59 && y < 76 + 64 + 59 + 40) {
                continueChoice = 2;
                return;
            }
            if (x > 240 - 52 && x < 240 && y > 320 - 28 && y < 320) {
                keyPressed(-7);
                return;
            }
            if (x > 0 && x < 52 && y > 320 - 28 && y < 320) {
                keyPressed(-6);
                return;
            }
            return;
        }

        if (state == STATE_ABOUT) {
            if (x > 200 && x < 240 && y > 285 && y < 309) {
                keyPressed(-7);
                return;
            }
            return;
        }
        if (state == STATE_MODE_SELECT) {
            if (x > 12 && x < 36 && y > 80 && y < 104) {
                keyPressed(-3);
                return;
            }
            if (x > 84 && x < 108 && y > 80 && y < 104) {
                keyPressed(-4);
                return;
            }
            if (x > 0 && x < 52 && y > 320 - 28 && y < 320) {
                keyPressed(-6);
                return;
            }
            if (x > 240 - 52 && x < 240 && y > 320 - 28 && y < 320) {
                keyPressed(-7);
                return;
            }
            return;
        }

        if (state == STATE_TASK_INFO) {
            if (x > 240 - 52 && x < 240 && y > 285 && y < 309) {
                keyPressed(-7);
                return;
            }
            if (x > 0 && x < 52 && y > 285 && y < 309) {
                keyPressed(-6);
                return;
            }
            return;
        }

        if (state == STATE_PAUSE) {
            if (x > 95 && x < 145 && y > 60 && y < 195) {
                // Rows are 30 px apart starting at y 60, and only the upper 16 px of each row
                // count. At y 100, 100 % 30 = 10 selects item (100 - 60) / 30 = 1; at y 110 the
                // remainder is 20 and the touch is ignored.
                if (y % 30 <= 15) {
                    pauseCursor = (y - 60) / 30;
                }
            }
            if (x > 0 && x < 52 && y > 320 - 28 && y < 320) {
                keyPressed(-6);
                return;
            }
            if (x > 240 - 52 && x < 240 && y > 320 - 28 && y < 320) {
                keyPressed(-7);
            }
            return;
        }

        if (state == STATE_TEACHING) {
            if (x > 201 && x < 231 && y > 284 - 20 && y < 284) {
                keyPressed(-7);
            }
            return;
        }

        if (state == STATE_LEVEL_SELECT) {
            // Any touch above the lowest unlocked button confirms the current cursor; the area
            // grows by 80 px per unlocked level.
            if (x > 0 && x < 240 && y > 0 && y < 80 + 80 * unlockedLevels) {
                keyPressed(-6);
            }
            return;
        }

        if (state == STATE_GAMEPLAY) {
            // The bottom-right box sends -7, narrower while play runs, and the three skill icons
            // send '1', '2' and '3'.
            if (levelFinished) {
                if (x > 240 - 78 && x < 240 && y > 320 - 79 && y < 320 - 54) {
                    keyPressed(-7);
                }
            } else {
                if (x > 240 - 78 && x < 240 - 31 && y > 320 - 79 && y < 320 - 54) {
                    keyPressed(-7);
                    return;
                }
                if (x > 90 && x < 90 + 36 && y > 286 && y < 286 + 27) {
                    keyPressed('1');
                    return;
                }
                if (x > 125 && x < 125 + 47 && y > 286 && y < 286 + 27) {
                    keyPressed('2');
                    return;
                }
                if (x > 160 && x < 160 + 57 && y > 286 && y < 286 + 27) {
                    keyPressed('3');
                }
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        // Sends a fixed set of release codes. keyReleased reacts only to -5 and '5', so among
        // these only -5 has an effect.
        keyReleased(-21);
        keyReleased(-22);
        keyReleased(-5);
        keyReleased(-1);
        keyReleased(-2);
        keyReleased(-3);
        keyReleased(-4);
        keyReleased(-6);
        keyReleased(-7);
        keyReleased('#');
        keyReleased('1');
        keyReleased('3');
    }

    private void changeScreen(byte next) {
        // STATE_LEAVE is never recorded as previousScreen, so returning from it still restores the
        // screen that was active before the interruption.
        if (state != STATE_LEAVE) {
            previousScreen = state;
        }

        currentScreen = state;
        nextScreen = next;
        loadAction = true;

        // 进入游戏前先经过加载画面
        if ((currentScreen == STATE_LEVEL_SELECT && nextScreen == STATE_GAMEPLAY) ||
                (currentScreen == STATE_TASK_INFO && nextScreen == STATE_GAMEPLAY) ||
                (currentScreen == STATE_GAMEPLAY && nextScreen == STATE_GAMEPLAY) ||
                (currentScreen == STATE_MAIN_MENU && nextScreen == STATE_GAMEPLAY) ||
                (currentScreen == STATE_MODE_SELECT && nextScreen == STATE_GAMEPLAY) ||
                (currentScreen == STATE_CONTINUE && nextScreen == STATE_GAMEPLAY)) {
            state = STATE_SMS_PROMPT;
        } else {
            state = nextScreen;
        }
    }

    public final void hideNotify() {
        // Runs when the canvas is hidden: remembers the music setting, stops playback and, during
        // play, stamps the start of the pause.
        musicWasOn = musicOn;
        try {
            musicPlayer.stop();
        } catch (Exception e) {
        }

        if (state == STATE_GAMEPLAY) {
            pauseTime = System.currentTimeMillis();
        }
    }

    public final void showNotify() {
        // The first show is the startup. Later shows open STATE_LEAVE, except while the purchase
        // prompt is up.
        if (firstShow) {
            if (smsSending) {
                return;
            }
            changeScreen(STATE_LEAVE);
        } else {
            firstShow = true;
        }
    }

    private void drawHelp(Graphics graphics) {
        drawTextPage(graphics, "游戏帮助", helpText);
    }


    private void drawRank(Graphics graphics) {
        // Draws the selected table. In the row being named, the three letters sit one character
        // width apart with an underscore under the letter at the cursor.
        if (ImageAssets.backgroundImage == null) {
            try {
                ImageAssets.backgroundImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(graphics, rankTitles[rankTab], 120, 20, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.HCENTER);

        graphics.setColor(0x000000);
        String[] names = null;
        int[] scores = null;
        switch (rankTab) {
            case MODE_LEVEL:
                names = levelRankNames;
                scores = levelRankScores;
                break;
            case MODE_TASK:
                names = taskRankNames;
                scores = taskRankScores;
                break;
            case MODE_ENDLESS:
                names = endlessRankNames;
                scores = endlessRankScores;
                break;
        }
        for (int i = 0; i < names.length; i++) {
            if (i == newRankIndex) {
                graphics.drawString(nameChars[0], 50, 70 + i * 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(nameChars[1], 50 + ImageAssets.chineseCharWidth, 70 + i * 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(nameChars[2], 50 + (ImageAssets.chineseCharWidth << 1), 70 + i * 30, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("_", 50 + nameCursor * ImageAssets.chineseCharWidth, (70 + i * 30) + 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(scores[i] + "", 170, 70 + i * 30, Graphics.TOP | Graphics.LEFT);
            } else {
                drawOutlinedText(graphics, names[i], 50, 70 + i * 30, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(graphics, scores[i] + "", 170, 70 + i * 30, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawOutlinedText(graphics, "返回", 220, 302, 0xFFFFFF, 0xFF1287, Graphics.BOTTOM | Graphics.RIGHT);
        if (enteringName) {
            drawOutlinedText(graphics, "按中键结束输入。", 25, 302, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            int y = 17;
            int leftX = 57;
            int rightX = 157;
            // Each arrow is one half of arrowImage. The left half is drawn at 57 and moves left,
            // and the right half at 157 and moves right, by arrowOffset px each.
            int halfWidth = ImageAssets.arrowImage.getWidth() / 2;
            int h = ImageAssets.arrowImage.getHeight();
            graphics.setClip(leftX - arrowOffset, y, halfWidth, h);
            graphics.drawImage(ImageAssets.arrowImage, leftX - arrowOffset, y,
                    Graphics.TOP | Graphics.LEFT);

            graphics.setClip(rightX + arrowOffset, y, halfWidth, h);
            graphics.drawImage(ImageAssets.arrowImage, rightX - halfWidth + arrowOffset, y,
                    Graphics.TOP | Graphics.LEFT);
            arrowOffset = arrowOffset + 1 > 5 ? 0 : arrowOffset + 1;
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private void sortRank() {
        // Inserts score into the table for mode. It finds the first entry the score strictly
        // beats, shifts lower entries down dropping the last, and stores the score there; the old
        // name stays until one is typed. Example: {100,70,50,30,20,10} with 60 gives index 2 and
        // {100,70,60,50,30,20}. A score equal to an entry goes below it, and one that beats none
        // changes nothing.
        switch (mode) {
            case MODE_LEVEL:
                for (int i = 0; i < levelRankScores.length; i++) {
                    if (score > levelRankScores[i]) {
                        enteringName = true;
                        newRankIndex = i;
                        rankTab = mode;
                        break;
                    }
                }
                if (enteringName) {
                    for (int i = levelRankScores.length - 1; i > newRankIndex; i--) {
                        levelRankScores[i] = levelRankScores[i - 1];
                        levelRankNames[i] = levelRankNames[i - 1];
                    }
                    levelRankScores[newRankIndex] = score;
                }
                break;
            case MODE_TASK:
                for (int i = 0; i < taskRankScores.length; i++) {
                    if (score > taskRankScores[i]) {
                        enteringName = true;
                        newRankIndex = i;
                        rankTab = mode;
                        break;
                    }
                }
                if (enteringName) {
                    for (int i = taskRankScores.length - 1; i > newRankIndex; i--) {
                        taskRankScores[i] = taskRankScores[i - 1];
                        taskRankNames[i] = taskRankNames[i - 1];
                    }
                    taskRankScores[newRankIndex] = score;
                }
                break;
            case MODE_ENDLESS:
                for (int i = 0; i < endlessRankScores.length; i++) {
                    if (score > endlessRankScores[i]) {
                        enteringName = true;
                        newRankIndex = i;
                        rankTab = mode;
                        break;
                    }
                }
                if (enteringName) {
                    for (int i = endlessRankScores.length - 1; i > newRankIndex; i--) {
                        endlessRankScores[i] = endlessRankScores[i - 1];
                        endlessRankNames[i] = endlessRankNames[i - 1];
                    }
                    endlessRankScores[newRankIndex] = score;
                }
                break;
        }
        // rankTab follows mode even when no entry was made, so the rank screen opens on this
        // mode's table.
        rankTab = mode;
    }


    private void drawLevelSelect(Graphics graphics) {
        if (levelSprite == null) {
            try {
                levelImage = Image.createImage("/guanqia.png");
                levelSprite = new Sprite("/guanqia.sprite", levelImage);
            } catch (Exception e) {
            }
        }
        levelSprite.setDelay(50);
        levelSprite.nextFrame();
        levelSprite.setAction(levelCursor);
        levelSprite.paint(graphics, 120, 160);
        // Buttons above the highest unlocked index get a locked label.
        for (int i = 0; i < 4; i++) {
            // 若尚未解锁
            if (i > unlockedLevels) {
                drawOutlinedText(graphics, "未开启", 225, levelY[i], 0x000000, 0xFF0000, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }


    private void drawTask(Graphics graphics) {
        if (ImageAssets.backgroundImage == null) {
            try {
                ImageAssets.backgroundImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(graphics, "任务目标", 120, 18, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedText(graphics, "第" + (taskIndex + 1) + "关", 120, 45, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.HCENTER);
        // Draws wrappedLines, which the caller must already have filled with the current task
        // text.
        for (int i = 0; i < wrappedLines.length; i++) {
            drawOutlinedText(graphics, wrappedLines[i], 25, 70 + i * (ImageAssets.lineHeight + 2), 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
        }
        drawButtons(graphics);
    }

    private void computeTaskScore() {
        // Adds the task score to the total; resetGame calls it while the win or fail flag is still
        // set. A failed task gives 60, and a win within 50 s gives 600. Beyond that the score is
        // 300 + (25000 - over)*300/50000 with a floor of 60: 60 s (over 10000) gives 390, 100 s
        // gives 150, and 150 s gives -150, which is raised to 60.
        long[] limits = {50000, 50000, 50000, 50000, 50000};
        if (levelFinished) {
            lastScore = 60;
            score += lastScore;
        }
        if (levelWon) {
            long elapsed = (gameEndTime - taskStartTime) - pausedDuration;
            if (elapsed <= limits[taskIndex]) {
                lastScore = 600;
            } else {
                lastScore = (int) (300 + (25000L - (elapsed - limits[taskIndex])) * 300 / limits[taskIndex]);
                if (lastScore < 60) {
                    lastScore = 60;
                }
            }
            score += lastScore;
        }
    }

    // 绘制分数、数量、关卡信息、技能图标和角色动画
    private void drawHud(Graphics graphics) {
        drawNumber(graphics, 10, 155, String.valueOf(score));
        drawNumber(graphics, 10, 215, String.valueOf(cellCount));
        // The separator is one 9 px glyph slice of fontImage, cut out with a clip.
        graphics.setClip(23, 215, 9, 12);
        graphics.drawImage(ImageAssets.fontImage, -67, 215, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, 35, 215, String.valueOf(maxCount));
        if (mode == MODE_LEVEL) {
            drawNumber(graphics, 10, 105, String.valueOf(stage + 1));
            graphics.setClip(20, 105, 9, 12);
            graphics.drawImage(ImageAssets.fontImage, -79, 105, Graphics.TOP | Graphics.LEFT);
            // Level progress goes up by one for every ten inserted rows: stepCount 25 with
            // extraScore 0 shows 3.
            drawNumber(graphics, 30, 105, String.valueOf(extraScore + stepCount / 10 + 1));
        } else if (mode == MODE_TASK) {
            switch (taskIndex) {
                case 0:
                    drawNumber(graphics, 18, 105, String.valueOf(taskIndex + 1));
                    graphics.drawImage(ImageAssets.idleFrames[taskProgress[0][0]], 9, 3, Graphics.TOP | Graphics.LEFT);
                    // Two-digit counts start 6 px further left.
                    drawNumber(graphics, taskProgress[0][1] > 9 ? 4 : 10, 36, String.valueOf(taskProgress[0][1]));
                    graphics.setClip(22, 36, 9, 12);
                    graphics.drawImage(ImageAssets.fontImage, -68, 36, Graphics.TOP | Graphics.LEFT);
                    drawNumber(graphics, 29, 36, String.valueOf(taskProgress[0][2]));
                    break;
                case 1:
                    drawNumber(graphics, 18, 105, String.valueOf(taskIndex + 1));
                    break;
                case 2:
                    drawNumber(graphics, 18, 105, String.valueOf(taskIndex + 1));
                    drawNumber(graphics, taskProgress[2][0] > 9 ? 4 : 10, 36, String.valueOf(taskProgress[2][0]));
                    graphics.setClip(22, 36, 9, 12);
                    graphics.drawImage(ImageAssets.fontImage, -68, 36, Graphics.TOP | Graphics.LEFT);
                    drawNumber(graphics, 29, 36, String.valueOf(taskProgress[2][1]));
                    break;
                case 3:
                    drawNumber(graphics, 18, 105, String.valueOf(taskIndex + 1));
                    drawNumber(graphics, taskProgress[3][0] > 9 ? 4 : 10, 36, String.valueOf(taskProgress[3][0]));
                    graphics.setClip(22, 36, 9, 12);
                    graphics.drawImage(ImageAssets.fontImage, -68, 36, Graphics.TOP | Graphics.LEFT);
                    drawNumber(graphics, 29, 36, String.valueOf(taskProgress[3][1]));
                    break;
                case 4:
                    drawNumber(graphics, 18, 105, String.valueOf(taskIndex + 1));
                    drawNumber(graphics, taskProgress[4][0] > 9 ? 4 : 10, 36, String.valueOf(taskProgress[4][0]));
                    graphics.setClip(22, 36, 9, 12);
                    graphics.drawImage(ImageAssets.fontImage, -68, 36, Graphics.TOP | Graphics.LEFT);
                    drawNumber(graphics, 29, 36, String.valueOf(taskProgress[4][1]));
                    break;
                default:
                    break;
            }
        } else if (mode == MODE_ENDLESS) {
            drawNumber(graphics, 10, 105, String.valueOf(stepCount + 1));
        }
        // Skill icon i is column i of skillImage, taking the lower row when the gauge is full. The
        // image is shifted left by i*27, and up by 27 when the skill is ready.
        for (int i = 0; i < 3; i++) {
            graphics.setClip(100 + i * 45, 285, 27, 27);
            int ready = 0;
            if (gauges[i] >= 100) {
                ready = 1;
            }
            graphics.drawImage(ImageAssets.skillImage, 100 + i * 45 - i * 27, 285 - ready * 27, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 320);
        // Role animation: idle waits 2.5 s between two-loop plays, cheering plays three loops and
        // then returns to idle unless the level is won, and the end state keeps playing.
        int speed = 0;
        switch (roleState) {
            case 0:
                speed = 50;
                if (roleWaiting) {
                    if (timeElapsed(2500)) {
                        roleWaiting = false;
                    }
                    break;
                }
                roleSprite.nextFrame();
                roleSprite.setAction(0);
                if (roleSprite.hasLooped(2)) {
                    roleWaiting = true;
                }
                break;
            case 1:
                speed = 100;
                roleSprite.nextFrame();
                roleSprite.setAction(1);
                if (!levelWon && roleSprite.hasLooped(3)) {
                    roleSprite.setAction(0);
                    roleState = 0;
                    roleWaiting = true;
                    timerStarted = false;
                }
                break;
            case 2:
                speed = 80;
                roleSprite.nextFrame();
                roleSprite.setAction(2);
                break;
            default:
                break;
        }
        roleSprite.setDelay(speed);
        roleSprite.paint(graphics, 85, 310);
    }

    private void drawEndEffect(Graphics graphics) {

        // After the banner slides in, it plays the result animation: action 1 after a loss, 0
        // after a win. The enter image is clipped to one 64 px wide box at x 164, so drawing it at
        // x 164 or at x 100 shows different 64 px slices for a win or a loss.
        if (endEffectSprite == null) {
            try {
                Image img = Image.createImage("/endeffect.png");
                endEffectSprite = new Sprite("/endeffect.sprite", img);
            } catch (Exception e) {
            }
        }
        if (ImageAssets.enterImage == null) {
            try {
                ImageAssets.enterImage = Image.createImage("/enter.png");
            } catch (Exception e) {
            }
        }
        graphics.drawImage(ImageAssets.bannerImage, slideX, 160, Graphics.VCENTER | Graphics.RIGHT);
        if (slideX < 240) {
            slideX += 12;
        } else {
            slideX = 240;
            endEffectSprite.setAction(levelFinished ? 1 : 0);
            endEffectSprite.nextFrame();
            endEffectSprite.setDelay(80);
            endEffectSprite.paint(graphics, 120, 160);
            graphics.setClip(164, 278 - ImageAssets.enterImage.getHeight(), 64, 49);
            if (levelWon) {
                graphics.drawImage(ImageAssets.enterImage,
                        164,
                        278,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            if (levelFinished) {
                graphics.drawImage(ImageAssets.enterImage,
                        100,
                        278,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private void drawPause(Graphics graphics) {
        if (ImageAssets.backgroundImage == null) {
            try {
                ImageAssets.backgroundImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);


        for (int i = 0; i < pauseItems.length; i++) {
            int textColor;
            if (i == pauseCursor) {
                textColor = 0xFFFFFF;
            } else {
                textColor = 0xBCBCBC;
            }
            // Item 2 also shows the current music setting.
            String item = pauseItems[i] + (i == 2 ? (musicOn ? "    开" : "    关") : "");
            drawOutlinedText(graphics, item, 120, 60 + i * 30, textColor, 0xFF1287, Graphics.TOP | Graphics.HCENTER);
        }
        drawButtons(graphics);
    }

    // 游戏键盘处理
    private void handleGameKey(int keyCode) {
        // During play, keys move the stick, pause, fire and use skills. Once the round is won or
        // lost, only the right soft key acts: it moves to the next level, the task result, the
        // menu or the ranks.
        if (!levelFinished && !levelWon) {
            switch (keyCode) {
                // 向左移动
                case -3:
                case '4':
                    if (aiming) {
                        return;
                    }
                    // Moves clamp to columns 0 to 150 in 30 px steps.
                    if (cursorX > 15) {
                        cursorX -= 30;
                    }
                    break;
                // 向右移动
                case -4:
                case '6':
                    if (aiming) {
                        return;
                    }
                    if (cursorX < 150) {
                        cursorX += 30;
                    }
                    break;
                // 暂停
                case -6:
                    changeScreen(STATE_PAUSE);
                    // The pause start is stamped so that resuming can remove the pause from the
                    // clock.
                    pauseTime = System.currentTimeMillis();
                    break;
                // 发射
                case -5:
                case '5':
                    // Fire is refused while a refill is pending.
                    if (!refillNeeded) {
                        aiming = true;
                    }
                    break;
                case '1':
                    // Skill 1 inserts one row. refillTiles pushes the board down, and stackCounts
                    // is shifted down one row: the bottom row's count moves into the below-board
                    // slot and the top row is cleared.
                    if (gauges[0] >= 100) {
                        refillNeeded = true;
                        shiftRows = 1;
                        gauges[0] = 0;
                        stackCounts[stackCounts.length - 1] = stackCounts[0];
                        for (int i = shiftRows; i < stackCounts.length - 1; i++) {
                            stackCounts[i - shiftRows] = stackCounts[i];
                        }
                        stackCounts[(stackCounts.length - 1) - 1] = 0;
                        refillTiles();
                    }
                    break;
                case '2':
                    if (gauges[1] >= 100) {
                        for (int i = 0; i < stickTiles.size(); i++) {
                            // Clearing the stick drops its tiles from the grid using their
                            // slot, which is their array index, then empties the stick.
                            tiles[((BlinkSprite) stickTiles.elementAt(i)).slot] = null;
                        }
                        stickTiles.removeAllElements();
                        cellCount = 0;
                        gauges[1] = 0;
                    }
                    break;
                case '3':
                    // Skill 3 first removes up to six tiles already below the bottom row (y > 0).
                    // Only if there were none does it remove up to six tiles from the bottom row
                    // (y 0) and insert a new row.
                    if (gauges[2] >= 100) {
                        int removed = 0;
                        for (int i = 0; i < tiles.length; i++) {
                            if (tiles[i] != null) {
                                if (tiles[i].y > 0) {
                                    tiles[i] = null;
                                    removed++;
                                }
                            }
                            if (removed >= 6) {
                                break;
                            }
                        }
                        if (removed == 0) {
                            for (int i = 0; i < tiles.length; i++) {
                                if (tiles[i] != null) {
                                    if (tiles[i].y == 0) {
                                        tiles[i] = null;
                                        removed++;
                                    }
                                }
                                if (removed >= 6) {
                                    break;
                                }
                            }
                            refillNeeded = true;
                            shiftRows = 1;
                            shiftStackCounts();
                            refillTiles();
                        }
                        gauges[2] = 0;
                    }
            }
            return;
        }
        if (started) {
            // On a win, level mode unlocks one more level (up to 3) and loads the next level
            // through the loading state. Task mode resets first, so the task is scored while
            // levelWon is still set, then moves on to the next task text and its result screen.
            if (levelWon) {
                if (mode == MODE_LEVEL) {
                    if (keyCode == -7) {
                        resetGame();
                        if (unlockedLevels < 3) {
                            unlockedLevels++;
                        }
                        changeScreen(STATE_GAMEPLAY);
                    }
                } else if (mode == MODE_TASK) {
                    if (keyCode == -7) {
                        resetGame();
                        taskIndex++;
                        wrappedLines = null;
                        wrappedSource = taskTexts[taskIndex];
                        wrappedLines = wrapText(taskTexts[taskIndex], 190, 0, ImageAssets.font);
                        taskWon = true;
                        changeScreen(STATE_TASK_RESULT);
                    }
                }
            } else {
                if (levelFinished) {
                    // On a loss, level and endless modes record a rank entry before the reset,
                    // while the score is still set. A failed task switches back to level mode
                    // before the reset, which skips task scoring and clears the score.
                    if (mode == MODE_LEVEL) {
                        if (keyCode == -7) {
                            sortRank();
                            resetGame();
                            changeScreen(STATE_RANK);
                        }
                    } else if (mode == MODE_TASK) {
                        if (keyCode == -7) {
                            mode = MODE_LEVEL;
                            taskIndex = 0;
                            resetGame();
                            changeScreen(STATE_MAIN_MENU);
                        }
                    } else if (mode == MODE_ENDLESS && keyCode == -7) {
                        sortRank();
                        resetGame();
                        changeScreen(STATE_RANK);
                    }
                }
            }
        }

        if (debugEnabled) {
            System.out.println("score " + score);
        }
    }

    private void checkHits() {
        // Picks up every tile in the stick's column whose y is greater than the tip. Each one is
        // hidden, marked selected and appended to stickTiles, and its row count in stackCounts
        // goes up.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null && !tiles[i].hidden && cursorX >= tiles[i].x && cursorX < tiles[i].x + 30 && cursorY < tiles[i].y) {
                tiles[i].hidden = true;
                tiles[i].selected = true;
                skewered = true;
                stickTiles.addElement(tiles[i]);
                // The check runs before the increment. The skewer that would go past maxCount (7)
                // ends the game, and that tile stays in stickTiles.
                if (cellCount >= maxCount) {
                    levelFinished = true;
                    if (mode == MODE_TASK) {
                        gameEndTime = System.currentTimeMillis();
                    }
                    return;
                }
                ++cellCount;
                if (tiles[i].y > 0) {
                    stackCounts[5]++;
                } else {
                    // Rows above the bottom map by |y|/30, so y -60 counts into row 2.
                    stackCounts[Math.abs(tiles[i].y) / 30]++;
                }
            }
        }
    }


    private void refillTiles() {
        // Pushes every existing tile down by shiftRows*30 and fills the first shiftRows*6 empty
        // slots with new random tiles, six per row from x 0 to 150, starting at y -(5 -
        // shiftRows)*30. With shiftRows 1 the new row lands at y -120, the top row after the push;
        // with 2, rows go in at -90 and -120.
        if (refillNeeded) {
            // Endless mode adds a food kind on each refill that runs while stepCount is a multiple
            // of 40 (0 included), up to 7 kinds.
            if (mode == MODE_ENDLESS && cellTypes < 7 && stepCount % 40 == 0) {
                cellTypes++;
                buildCellImages();
            }
            int count = 0;
            int yOffset = -(5 - shiftRows) * 30;
            int x = 0, y = 0;
            boolean horizontalNext = true;
            boolean changeY = false;
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] != null) {
                    tiles[i].y += shiftRows * 30;
                } else {
                    // Fills at most six tiles per inserted row, using the first null slots in
                    // array order. A new tile's slot becomes its array index, which save/load and
                    // stickTiles rely on.
                    if (count < shiftRows * 6) {
                        tiles[i] = new BlinkSprite(Math.abs(random.nextInt()) % cellTypes);
                        tiles[i].x = x;
                        tiles[i].y = yOffset + y;
                        tiles[i].slot = i;
                        count++;
                        // After every sixth tile, the next tile starts a new row 30 px higher at x
                        // 0.
                        if (count % 6 == 0) {
                            changeY = true;
                            horizontalNext = false;
                        }
                        if (changeY) {
                            y -= 30;
                            changeY = false;
                        }
                        if (horizontalNext) {
                            x += 30;
                        } else {
                            x = 0;
                            horizontalNext = true;
                        }
                    }
                }
            }
            refillNeeded = false;
            shiftRows = 0;
        }
    }

    /**
     * 绘制所有方块
     */
    private static void drawTiles(Graphics g, int baseX, int baseY) {
        // Moves the origin to the board origin (50, 120) so tile coordinates are board-relative,
        // then restores it afterwards.
        g.translate(50, 180 - 60);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null) {
                tiles[i].paint(g);
            }
        }
        g.translate(-50, -(180 - 60));
    }

    private static void drawSelected(Graphics g) {
        if (stickTiles.isEmpty()) {
            return;
        }
        // paintItem gets the position counted back from the last picked tile, so the newest tile
        // gets 0.
        int cnt = stickTiles.size();
        for (int i = 0; i < cnt; i++) {
            ((BlinkSprite) stickTiles.elementAt(i)).paintItem(g, cnt - i - 1);
        }

    }

    /**
     * Produces 30 tiles in array slots 0..29, each with its slot set to its own index.
     */
    private static void initTiles() {
        int startX = 0;
        int startY = 0;
        int index = 0;
        // Row r sits at y = -30*r, so the five rows span y 0 to -120, matching stackCounts indices
        // 0 to 4.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                tiles[index] = new BlinkSprite(Math.abs(random.nextInt()) % cellTypes);
                tiles[index].x = startX;
                tiles[index].y = startY;
                tiles[index].slot = index;
                startX += 30;
                index++;
            }
            startY -= 30;
            startX = 0;
        }
    }

    /**
     * Loads three image sets for each food kind. Kinds loaded earlier are kept, so raising
     * cellTypes loads only the new ones. It then composes the static 240×320 background into
     * gameBackgroundImage.
     */
    private void buildCellImages() {
        try {
            for (int i = 0; i < cellTypes; i++) {
                if (ImageAssets.idleFrames[i] == null) {
                    ImageAssets.idleFrames[i] = Image.createImage("/cell/" + i + ".png");
                    ImageAssets.flashFrames[i] = Image.createImage("/cell/" + i + "_.png");
                    ImageAssets.stickFrames[i] = Image.createImage("/cell/b" + i + ".png");
                }
            }
            if (menuTopImage == null) {
                menuTopImage = Image.createImage("/menu0.png");
            }
            if (menuBottomImage == null) {
                menuBottomImage = Image.createImage("/menu1.png");
            }
            if (menuCloseImage == null) {
                menuCloseImage = Image.createImage("/menu2.png");
            }
            if (backTileImage == null) {
                // The board tile is cached for each stage; callers set it to null when the stage
                // changes so the next stage's tile is loaded.
                backTileImage = Image.createImage("/back" + stage + ".png");
            }
            ImageAssets.gameBackgroundImage = null;
            ImageAssets.gameBackgroundImage = Image.createImage(240, 320);
            Graphics g = ImageAssets.gameBackgroundImage.getGraphics();
            // A 6 x 11 grid of 30 px board tiles starting at x 50 covers 180 x 330 px, and the
            // menu frame images are drawn over it.
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 11; row++) {
                    g.drawImage(backTileImage, 50 + col * 30, row * 30, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.drawImage(menuTopImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuBottomImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(menuCloseImage, 240, 0, Graphics.TOP | Graphics.RIGHT);
        } catch (Exception e) {
        }
    }

    private void loadGameImages() {
        // Loads the play art and sprites only when they are missing; resetGame clears them after a
        // finished game, so they are loaded again for the next one.
        try {
            if (ImageAssets.stickImage == null) {
                ImageAssets.stickImage = Image.createImage("/stick.png");
            }
            if (ImageAssets.skillImage == null) {
                ImageAssets.skillImage = Image.createImage("/skill.png");
            }
            if (ImageAssets.bannerImage == null) {
                ImageAssets.bannerImage = ImageAssets.createPlainImage(0, 240, 50, 80);
            }
            if (ImageAssets.timerBarImage == null) {
                ImageAssets.timerBarImage = ImageAssets.createPlainImage(0, timerBarWidth, timerBarHeight, 170);
            }
            if (countdownImage == null) {
                countdownImage = Image.createImage("/321.png");
            }
            if (roleImage == null) {
                roleImage = Image.createImage("/role.png");
            }
            if (bombImage == null) {
                bombImage = Image.createImage("/bomb.png");
            }
            if (countdownSprite == null) {
                countdownSprite = new Sprite("/321.sprite", countdownImage);
            }
            if (roleSprite == null) {
                roleSprite = new Sprite("/role.sprite", roleImage);
            }
            if (bombSprite == null) {
                bombSprite = new Sprite("/bomb.sprite", bombImage);
            }
        } catch (Exception e) {
        }
    }

    private static void addScore(int n) {
        // Removing n tiles scores n - 2: a run of 3 gives 1 and a run of 5 gives 3.
        score += n - 2;
    }

    private void adjustTimer(int n) {
        // Time bonus for removing n tiles: 5000*(n-2) - 3000*(n-3) - 1000*stage ms, added to
        // gameStartTime so less time counts as elapsed. A run of 3 on stage 0 gives 5000, and a
        // run of 4 on stage 1 gives 10000 - 3000 - 1000 = 6000. The result is capped at the
        // current time, which brings elapsed to 0.
        int delta = 5000 * (n - 2) - ((n - 3) * 3000) - stage * 1000;
        gameStartTime = ((gameStartTime + delta) < System.currentTimeMillis()) ? (gameStartTime + delta) : System.currentTimeMillis();
    }

    private void removeMatches() {
        // Deletes the run [matchFrom, matchStart) from stickTiles and from the grid, then applies
        // mode effects: score and time in level and endless modes, task progress in task mode.
        // After that it fills the gauges and checks for a win.
        int removed = 0;
        // Each pass removes the element at matchFrom, so the rest of the run shifts down into that
        // index; the number of passes is the run length.
        for (int i = matchFrom; i < matchStart; i++) {
            tiles[((BlinkSprite) stickTiles.elementAt(matchFrom)).slot] = null;
            stickTiles.removeElementAt(matchFrom);
            --cellCount;
            ++removed;
        }

        if (mode == MODE_LEVEL) {
            addScore(removed);
            adjustTimer(removed);
        } else if (mode == MODE_TASK) {
            // Task effects: task 0 counts runs of the chosen food and gives their time bonus, task
            // 1 gives the bonus for any run, task 2 counts runs of exactly 4, task 3 counts any
            // run, and task 4 counts runs of exactly 5.
            switch (taskIndex) {
                case 0:
                    if (matchValue == taskProgress[taskIndex][0]) {
                        adjustTimer(removed);
                        taskProgress[taskIndex][1]++;
                    }
                    break;
                case 1:
                    adjustTimer(removed);
                    break;
                case 2:
                    if (removed == 4) {
                        taskProgress[taskIndex][0]++;
                    }
                    break;
                case 3:
                    taskProgress[taskIndex][0]++;
                    break;
                case 4:
                    if (removed == 5) {
                        taskProgress[taskIndex][0]++;
                    }
            }
        } else if (mode == MODE_ENDLESS) {
            addScore(removed);
            adjustTimer(removed);
        }

        for (int i = 0; i < gauges.length; i++) {
            if (gauges[i] < 100) {
                // The gain is 2*(removed - 2): a run of 3 adds 2 and a run of 5 adds 6.
                gauges[i] += ((removed - 2) << 1);
            }
        }


        switch (mode) {
            case MODE_LEVEL:
                // A level is won by a removal made while a refill is pending and at least 60 rows
                // have been inserted. Winning the fourth level (stage 3) goes straight to the
                // victory screen and the rank table.
                if (refillNeeded && stepCount >= 60) {
                    if (stage + 1 >= 4) {
                        levelFinished = true;
                        sortRank();
                        resetGame();
                        changeScreen(STATE_VICTORY);
                    } else {
                        levelWon = true;
                    }
                }
                break;
            case MODE_TASK:
                switch (taskIndex) {
                    case 0:
                        if (taskProgress[taskIndex][1] >= taskProgress[taskIndex][2]) {
                            taskProgress[taskIndex][1] = 0;
                            levelWon = true;
                        }
                        break;
                    case 1:
                        // Task 1 is won once the time bonuses have pushed gameStartTime up to the
                        // current time, that is, once the clock is back at full time.
                        if (gameStartTime >= System.currentTimeMillis()) {
                            levelWon = true;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (taskProgress[taskIndex][0] >= taskProgress[taskIndex][1]) {
                            taskProgress[taskIndex][0] = 0;
                            levelWon = true;
                            // The last task ends the task run: it is scored and ranked here, and
                            // play returns to level mode through the victory screen.
                            if (taskIndex == 4) {
                                gameEndTime = System.currentTimeMillis();
                                computeTaskScore();
                                levelFinished = true;
                                sortRank();
                                mode = MODE_LEVEL;
                                taskIndex = 0;
                                resetGame();
                                changeScreen(STATE_VICTORY);
                                return;
                            }
                        }
                }
                if (levelWon) {
                    gameEndTime = System.currentTimeMillis();
                }
        }
    }

    // 从竹签底部查找三个以上相连的相同食物
    private void findMatches() {
        // Scans stickTiles from matchStart for three consecutive tiles of one type. On a mismatch
        // it restarts at the next tile. On a match it extends the run while the types agree,
        // leaving matchFrom at the run start and matchStart one past its end: types A B B B C give
        // matchFrom 1 and matchStart 4.
        while (stickTiles.size() - matchStart > 2 && !matchPending) {
            int type = ((BlinkSprite) stickTiles.elementAt(matchStart)).type;
            matchFrom = matchStart;
            matchStart++;
            if (debugEnabled) {
                System.out.println("1");
            }
            if (((BlinkSprite) stickTiles.elementAt(matchStart)).type == type) {
                if (debugEnabled) {
                    System.out.println("3");
                }
                matchStart++;
                if (((BlinkSprite) stickTiles.elementAt(matchStart)).type == type) {
                    if (debugEnabled) {
                        System.out.println("4");
                    }
                    matchPending = true;
                    matchStart++;
                    matchValue = type;
                    for (int i = matchStart; i < stickTiles.size(); i++) {
                        if (debugEnabled) {
                            System.out.println("8");
                        }
                        if (((BlinkSprite) stickTiles.elementAt(matchStart)).type != type) {
                            break;
                        }
                        matchStart++;
                    }
                    continue;
                }
                if (debugEnabled) {
                    System.out.println("5");
                }
                continue;
            }
            if (debugEnabled) {
                System.out.println("6");
            }
        }
        // With no run found, the bounds are reset so the next search starts from the first tile.
        if (!matchPending) {
            matchStart = 0;
            matchFrom = 0;
        }
    }

    private void shiftStackCounts() {
        // Moves row counts down by shiftRows and clears the top shiftRows rows below index 5; the
        // below-board slot 5 is left as it is. With shiftRows 1, {a,b,c,d,e,f} becomes
        // {b,c,d,e,0,f}.
        if (refillNeeded) {
            for (int i = shiftRows; i < stackCounts.length - 1; i++) {
                stackCounts[i - shiftRows] = stackCounts[i];
            }
            int i = (stackCounts.length - 1) - 1;
            for (int j = shiftRows; j > 0; j--) {
                stackCounts[i] = 0;
                i--;
            }
        }
    }

    private void saveData(int mode) {
        // Writes the game into record 1 of store CCS<mode>, in this order: stage, extraScore
        // (level mode only), score, cellTypes, cellCount, and then each of the 43 tile slots. Next
        // come the stick (count, then slots), three gauges, the elapsed time at pause and six
        // stack counts, plus task data in task mode. loadData reads the same order.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(stage);
            if (mode == MODE_LEVEL) {
                out.writeInt(extraScore);
            }
            out.writeInt(score);
            out.writeInt(cellTypes);
            out.writeInt(cellCount);
            for (int i = 0; i < tiles.length; i++) {
                // A filled slot is written as type, x, y, slot, hidden and selected; an empty slot
                // is a lone -1.
                if (tiles[i] != null) {
                    out.writeInt(tiles[i].type);
                    out.writeInt(tiles[i].x);
                    out.writeInt(tiles[i].y);
                    out.writeInt(tiles[i].slot);
                    out.writeBoolean(tiles[i].hidden);
                    out.writeBoolean(tiles[i].selected);
                } else {
                    out.writeInt(-1);
                }
            }
            if (stickTiles.size() != 0) {
                out.writeInt(stickTiles.size());
                for (int i = 0; i < stickTiles.size(); i++) {
                    out.writeInt(((BlinkSprite) stickTiles.elementAt(i)).slot);
                }
            } else {
                out.writeInt(0);
            }
            for (int i = 0; i < 3; i++) {
                out.writeInt(gauges[i]);
            }
            // Elapsed play time is stored instead of a clock value, so loadData can rebase
            // gameStartTime on its own current time.
            out.writeLong(pauseTime - gameStartTime);
            for (int i = 0; i < stackCounts.length; i++) {
                out.writeInt(stackCounts[i]);
            }
            // In task mode the task index is written, then task 0's food and count or the single
            // count of tasks 2 to 4, then pausedDuration and the task's elapsed time; task 1
            // writes no progress.
            if (mode == MODE_TASK) {
                out.writeInt(taskIndex);
                switch (taskIndex) {
                    case 0:
                        out.writeInt(taskProgress[taskIndex][0]);
                        out.writeInt(taskProgress[taskIndex][1]);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        out.writeInt(taskProgress[taskIndex][0]);
                        break;
                }
                out.writeLong(pausedDuration);
                out.writeLong(pauseTime - taskStartTime);
            }
            byte[] data = buffer.toByteArray();
            out.close();
            buffer.close();
            RecordStore store = RecordStore.openRecordStore("CCS" + mode, true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
            if (debugEnabled) {
                System.out.println("save ok");
            }
            // Both outcomes are reported through the popup.
            showMessage = true;
            messageText = "保存成功";
        } catch (Exception e) {
            System.out.println("datasave error");
            showMessage = true;
            messageText = "保存失败";
        }
    }

    private boolean loadData(int mode) {
        // Reads the record saved for mode and rebuilds the game. It returns true only when a
        // record was read without error, and it must read the fields in exactly the order saveData
        // wrote them.
        try {
            RecordStore store = RecordStore.openRecordStore("CCS" + mode, true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                MainCanvas.mode = mode;
                stage = in.readInt();
                if (mode == MODE_LEVEL) {
                    extraScore = in.readInt();
                }
                score = in.readInt();
                cellTypes = in.readInt();
                cellCount = in.readInt();
                // Food images are loaded here, before tiles are created, because the number of
                // kinds comes from the save.
                buildCellImages();
                for (int i = 0; i < tiles.length; i++) {
                    int type = in.readInt();
                    if (type != -1) {
                        tiles[i] = new BlinkSprite(type);
                        tiles[i].x = in.readInt();
                        tiles[i].y = in.readInt();
                        tiles[i].slot = in.readInt();
                        tiles[i].hidden = in.readBoolean();
                        tiles[i].selected = in.readBoolean();
                    }
                }
                int count = in.readInt();
                if (debugEnabled) {
                    System.out.println("size " + count);
                }
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        // Stick entries are stored as tile slots, which are array indices, and
                        // are turned back into references to the loaded tiles.
                        stickTiles.addElement(tiles[in.readInt()]);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    gauges[i] = in.readInt();
                }
                // Rebases the clock so that the saved elapsed time continues from now.
                gameStartTime = System.currentTimeMillis() - in.readLong();
                for (int i = 0; i < stackCounts.length; i++) {
                    stackCounts[i] = in.readInt();
                }
                if (mode == MODE_TASK) {
                    taskIndex = in.readInt();
                    switch (taskIndex) {
                        case 0:
                            taskProgress[taskIndex][0] = in.readInt();
                            taskProgress[taskIndex][1] = in.readInt();
                            break;
                        case 2:
                        case 3:
                        case 4:
                            taskProgress[taskIndex][0] = in.readInt();
                            break;
                    }
                    pausedDuration = in.readLong();
                    taskStartTime = System.currentTimeMillis() - in.readLong();
                }
                in.close();
                buffer.close();
                System.gc();
                if (debugEnabled) {
                    System.out.println("load ok");
                }
                return true;
            }
            // No record was found: the popup says so, and false keeps the continue screen.
            store.closeRecordStore();
            showMessage = true;
            messageText = "无记录";
        } catch (Exception e) {
            System.out.println("Dataload Error");
            showMessage = true;
            messageText = "读取失败";
        }
        return false;
    }

    private void saveTop() {
        // Writes unlockedLevels, then for each of the six ranks the name and score of the level,
        // task and endless tables in turn; loadTop reads the same order.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(unlockedLevels);
            for (int i = 0; i < levelRankNames.length; i++) {
                out.writeUTF(levelRankNames[i]);
                out.writeInt(levelRankScores[i]);
                out.writeUTF(taskRankNames[i]);
                out.writeInt(taskRankScores[i]);
                out.writeUTF(endlessRankNames[i]);
                out.writeInt(endlessRankScores[i]);
            }
            byte[] data = buffer.toByteArray();
            out.close();
            buffer.close();
            RecordStore store = RecordStore.openRecordStore("CCS_TOP", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            System.out.println("topsave error");
        }
    }

    private void loadTop() {
        // Restores the layout written by saveTop. With no record, the built-in tables stay.
        try {
            RecordStore store = RecordStore.openRecordStore("CCS_TOP", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(buffer);
                unlockedLevels = in.readInt();
                for (int i = 0; i < levelRankNames.length; i++) {
                    levelRankNames[i] = in.readUTF();
                    levelRankScores[i] = in.readInt();
                    taskRankNames[i] = in.readUTF();
                    taskRankScores[i] = in.readInt();
                    endlessRankNames[i] = in.readUTF();
                    endlessRankScores[i] = in.readInt();
                }
                in.close();
                buffer.close();
                System.gc();
            } else {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("topload Error");
        }
    }

    private void resetGame() {
        // 清理状态
        matchStart = 0;
        stepCount = 0;
        enterDone = false;
        started = false;
        slideX = 0;
        aiming = false;
        cursorY = 30;
        cursorX = 90;
        skewered = false;
        refillNeeded = false;
        matchPending = false;
        cellCount = 0;
        matchFrom = 0;
        shiftRows = 0;
        stickTiles.removeAllElements();
        for (int i = 0; i < stackCounts.length; i++) {
            stackCounts[i] = 0;
        }

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = null;
        }

        if (mode == MODE_TASK) {
            computeTaskScore();
        }
        if (levelWon) {
            levelWon = false;
        }
        if (levelFinished) {

            // The score is kept while a name is being entered, so the rank entry can store it.
            if (!enteringName && mode != MODE_TASK) {
                score = 0;
            }
            extraScore = stage = 0;
            endEffectSprite = null;
            countdownSprite = null;
            bombSprite = null;
            menuTopImage = null;
            menuBottomImage = null;
            menuCloseImage = null;
            backTileImage = null;
            roleSprite = null;
            ImageAssets.gameBackgroundImage = null;
            countdownImage = null;
            roleImage = null;
            bombImage = null;
            ImageAssets.stickImage = null;
            ImageAssets.skillImage = null;
            ImageAssets.bannerImage = null;
            ImageAssets.timerBarImage = null;
            gauges = new int[]{100, 100, 100};
            roleState = 0;
            cellTypes = 4;
            levelFinished = false;
        }
        // Task progress returns to its initial values every time, including task 1's 20 000 ms
        // head start.
        taskProgress = new int[][]{new int[]{0, 0, 15}, new int[]{20000}, new int[]{0, 10}, new int[]{0, 20}, new int[]{0, 10}};
    }

    private void releaseImages() {
        // Drops menu, loading and continue art before play so that the play art can be loaded.
        ImageAssets.titleImage = null;
        ImageAssets.titleFontImage = null;
        ImageAssets.loadingImage = null;
        ImageAssets.loadFontImage = null;
        levelSprite = null;
        modeSprite = null;
        teachSprite = null;
        ImageAssets.continueImage = null;
        ImageAssets.handImage = null;
    }

    private boolean timeElapsed(long delay) {
        // One-shot timer: the first call starts it, and it returns true once more than delay ms
        // have passed, then starts again on the next call. Called every 50 ms with 720, it starts
        // at t 0 and first returns true at t 750.
        if (!timerStarted) {
            timerBase = System.currentTimeMillis();
            timerStarted = true;
        }
        if (System.currentTimeMillis() - timerBase > delay) {
            timerStarted = false;
            return true;
        }
        return false;
    }


    private static void drawNumber(Graphics graphics, int x, int y, String str) {
        // fontImage is a strip of 12 equal glyphs. Each character's code minus 48 picks a glyph
        // ('0' to '9' give 0 to 9), and code 47 ('/') maps to glyph 11. The glyph is shown through
        // a one-glyph clip by shifting the image left: for digit 3 the image is drawn at x -
        // 3*width.
        int digitValue = 0;
        int digitWidth = ImageAssets.fontImage.getWidth() / 12;
        int digitHeight = ImageAssets.fontImage.getHeight();
        for (int i = 0; i < str.length(); i++) {
            if ((digitValue = str.substring(i, i + 1).hashCode() - 48) == -1) {
                digitValue = 11;
            }
            graphics.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(ImageAssets.fontImage, x + i * digitWidth - digitValue * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int textColor, int shadowColor, int anchor) {
        // Draws the text five times in textColor, shifted by one pixel left, right and down, then
        // once at (x, y) in shadowColor, so shadowColor fills the letters and textColor forms the
        // border.
        graphics.setColor(textColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(shadowColor);
        graphics.drawString(text, x, y, anchor);
    }

    private static void drawButtons(Graphics graphics) {
        int halfWidth = ImageAssets.buttonImage.getWidth() / 2;
        int height = ImageAssets.buttonImage.getHeight();

        // Draws the two halves of the button image untransformed, 3 px in from the bottom-left and
        // bottom-right corners.
        graphics.drawRegion(ImageAssets.buttonImage, 0, 0, halfWidth, height, 0, 3, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawRegion(ImageAssets.buttonImage, halfWidth, 0, halfWidth, height, 0, 240 - 3, 320, Graphics.BOTTOM | Graphics.RIGHT);

        graphics.setClip(0, 0, 240, 320);
    }

    private static int nextIndex(int current, int max) {
        // Clamps rather than wraps: a value at max stays at max.
        return current + 1 > max ? max : current + 1;
    }

    private static int prevIndex(int current) {
        // Stops at 0 instead of wrapping.
        return current - 1 < 0 ? 0 : current - 1;
    }

    private void drawTextPage(Graphics graphics, String title, String text) {
        // Paged text screen: it rewraps when text differs from wrappedSource, then draws
        // visibleRows lines of the current page, with a page counter and arrows when there is more
        // than one page.
        if (ImageAssets.backgroundImage == null) {
            try {
                ImageAssets.backgroundImage = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }
        graphics.drawImage(ImageAssets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(graphics, title, 120, 20, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.HCENTER);

        if (!wrappedSource.equals(text)) {
            wrappedSource = text;
            wrappedLines = wrapText(text, 210, 30, ImageAssets.font);
            pageCount = wrappedLines.length / ImageAssets.visibleRows;
            if (wrappedLines.length % ImageAssets.visibleRows != 0) pageCount++;
        }

        int lineIndex = pageIndex * ImageAssets.visibleRows;
        for (int i = 0; lineIndex < wrappedLines.length && i < ImageAssets.visibleRows; i++, lineIndex++) {
            drawOutlinedText(graphics, wrappedLines[lineIndex], 10, 55 + i * ImageAssets.lineHeight + 2, 0xFFFFFF, 0xFF1287, Graphics.TOP | Graphics.LEFT);
        }

        if (pageCount > 1) {
            drawOutlinedText(graphics, (pageIndex + 1) + "/" + pageCount, 120, 302, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.HCENTER);
            boolean hasNext = pageIndex != pageCount - 1;
            boolean hasPrev = pageIndex != 0;
            if (hasPrev) drawOutlinedText(graphics, "<<", 90, 302, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.HCENTER);
            if (hasNext) drawOutlinedText(graphics, ">>", 150, 302, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawOutlinedText(graphics, "返回", 220, 302, 0xFFFFFF, 0x000000, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void handlePageKey(int keyCode) {
        // Paging keys for the text screens. Leaving sets the page back to 0, so the next text
        // starts on its first page.
        switch (keyCode) {
            case -7:
                changeScreen(STATE_MAIN_MENU);
                pageIndex = 0;
                break;
            case -3:
            case '4':
                pageIndex = prevIndex(pageIndex);
                break;
            case -4:
            case '6':
                pageIndex = nextIndex(pageIndex, pageCount - 1);
                break;
            default:
                break;
        }
    }

    private static String[] wrapText(String text, int maxLineWidth, int firstLineWidth, Font font) {
        // Greedy wrap by pixel width. Characters are added until the line reaches availableWidth,
        // the text ends or a newline is added; if the line went over, the last character is handed
        // back to the next line. The first line is firstLineWidth px narrower. Lines made only of
        // a newline are dropped, and other newlines become spaces. The buffer holds at most 128
        // lines.
        String[] lines = new String[128];
        int lineCount = 0;

        for (int i = 0; i < text.length(); ) {
            StringBuffer lineText = new StringBuffer();
            int availableWidth = maxLineWidth - (i == 0 ? firstLineWidth : 0);

            char c = 0;
            do {
                c = text.charAt(i);
                lineText.append(text.charAt(i++));
            }
            while (font.stringWidth(lineText.toString()) < availableWidth && i < text.length() && c != '\n');

            // A line exactly as wide as availableWidth is kept; only an overflow gives back one
            // character.
            if (font.stringWidth(lineText.toString()) > availableWidth) {
                lineText.deleteCharAt(lineText.length() - 1);
                i--;
            }

            if (lineText.charAt(0) != '\n' || lineText.length() != 1) {
                lines[lineCount++] = lineText.toString().replace('\n', ' ');
            }
        }

        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    private boolean loadPurchase() {
        // Reads the send count from record 1 of buy123 without creating the store. It returns
        // false when the store is missing or unreadable, and smsSentCount then keeps its value.
        boolean success = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("buy123", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            smsSentCount = in.readByte();
            in.close();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            success = false;
        } catch (RecordStoreNotFoundException e) {
            success = false;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }
}

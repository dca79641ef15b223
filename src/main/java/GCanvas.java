/*
 * Runs the game's one full-screen canvas as a state machine keyed on gameStatus. paint renders one
 * frame of that machine, and the key and pointer callbacks drive it. Each paint first handles the
 * idle auto-pause and any pending fade, then draws the current state, then adds the system-event
 * and reminder overlays. It ends by handing the requests queued through the Tools.add* calls to
 * Tools.drawAll. State changes go through setST, which records lastStatus and nextStatus and
 * resets the shared counter index. Modal system events and the info reminder take over input while
 * active, and setSystemEvent accepts only one system event at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so Engine, Rank, UI and Window can read and change it without
 * holding a reference; the constructor stores the single instance in me.
 */
public final class GCanvas extends Canvas {
    static boolean isFree = true;
    /**
     * With useBuff true, every frame is drawn through g2 into the 240x320 gameBuff and copied to
     * the screen at the end of paint; with it false, paint points g2 at the screen Graphics each
     * frame and gameBuff stays null.
     */
    static Image gameBuff;
    static Graphics g2;
    static boolean useBuff = false;

    static {
        // Static initializers run in text order, so this block sees useBuff already set to false
        // and creates no buffer; moving the useBuff declaration below this block would change
        // that.
        if (useBuff) {
            gameBuff = Image.createImage(240, 320);
            g2 = gameBuff.getGraphics();
        }
    }

    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    protected static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Line height of the small font; chooseDraw and the info bar both use it as their row pitch,
     * so their box sizes scale with the device font.
     */
    public static int strHeight = FONT_SMALL.getHeight();
    /**
     * Arrow, OK and soft-key codes are negative and are compared directly with the raw codes the
     * platform passes to keyPressed and keyReleased; getKey folds the number keys onto the arrow
     * and OK codes.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_LS = -6;
    public static final int KEY_RS = -7;
    public static final int KEY_OK = -5;
    public static final int KEY_BACK = -11;
    /**
     * KEY_0 to KEY_9, KEY_STAR and KEY_POUND equal the character codes of '0' to '9', '*' and '#',
     * the values MIDP's Canvas uses for the keypad.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;

	/**
	 * State ids stored in gameStatus. The negative ids and ST_OPEN (0) are start-up screens, and
	 * showNotify and hideNotify never pause them because both require gameStatus > 0.
	 */
	protected static final byte ST_SP = -4;
    protected static final byte ST_CP = -3;
    protected static final byte ST_ISSOUND = -2;
    protected static final byte ST_LOADOPEN = -1;
    protected static final byte ST_OPEN = 0;
    protected static final byte ST_LOADING = 1;
    protected static final byte ST_MENU = 2;
    protected static final byte ST_MIDMENU = 3;
    protected static final byte ST_SETUP = 4;
    protected static final byte ST_HELP = 5;
    protected static final byte ST_ABOUT = 6;
    protected static final byte ST_PLAY = 7;
    protected static final byte ST_OVER = 8;
    protected static final byte ST_PAUSE = 9;
    protected static final byte ST_SAVE = 12;
    protected static final byte ST_START_EFFECT = 13;
    protected static final byte ST_PASS_EFFECT = 14;
    protected static final byte ST_READY = 15;
    protected static final byte ST_PASS_GAME = 16;
    protected static final byte ST_QUIT = 17;
    protected static final byte ST_BACK = 18;

    protected static final byte ST_READ = 27;

    protected static final byte ST_SYSTEM = 29;
    protected static final byte ST_SEASON = 37;
    protected static final byte ST_RANK = 39;
    protected static final byte ST_SURE_RETURN = 40;
    protected static final byte ST_SELL = 52;
    protected static final byte ST_TEACH = 53;
    protected static final byte ST_LOADNEXT = 61;

    protected static final byte ST_CHOOSEBOSS = 97;
    protected static final byte ST_CHOOSERANK = 98;
    protected static final byte ST_MORE_GAME = 100;

    protected static final byte ST_SHOP = 55;
    protected static final byte ST_PP = 99;

    /**
     * gameStatus selects both the paint branch and the key handling. lastStatus keeps the state
     * before the last setST call, and nextStatus is the target that a running fade switches to
     * once it ends.
     */
    static byte gameStatus = ST_SP;
    static byte lastStatus = ST_SP;
    static byte nextStatus = ST_SP;
    /**
     * Shared per-state counter and cursor, reset to 0 by every setST call. It holds the menu entry
     * in ST_MENU, the page in ST_SEASON and ST_CHOOSEBOSS, the grid cell in ST_CHOOSERANK, the
     * entry in ST_MORE_GAME, and a frame count in the logo, pass-game and pass-effect screens.
     */
    static int index = 0;
    /**
     * Incremented once per paint and never reset here; blinking and cycling animations take it
     * modulo their period, for example gameTime % 20 in drawUITitle.
     */
    static int gameTime = 0;

    Engine engine;
    /**
     * Set by the constructor so static code can reach the one canvas instance.
     */
    static GCanvas me;
    static Sound sound;
    static Message msg;
    static Window window;
    static int ScreenW = 0;
    static int ScreenH = 0;

    /**
     * Creates the engine, sound, window and message objects, switches the canvas to full-screen
     * mode and initialises the record store. Every later static access to sound, window and msg
     * depends on this constructor having run once.
     */
    public GCanvas() {
        me = this;
        engine = new Engine();
        sound = new Sound();                
        window = new Window();
        this.setFullScreenMode(true);
        msg = new Message();

        Record.initDB();
    }

    /**
     * Idle frames allowed in a level before paint pauses it automatically; every key and pointer
     * callback copies this back into pauseTime.
     */
    static short pauseTimeMax = 1200;
    /**
     * Per-instance countdown. paint decrements it only while a level runs with no system event,
     * and input resets it to pauseTimeMax.
     */
    int pauseTime = pauseTimeMax;

    /**
     * One frame, in this order: idle auto-pause check, Graphics setup, gameTime tick, screen
     * flash, any pending fade, message and effect drawing, the current state, then the system and
     * reminder overlays, and finally Tools.drawAll. Everything queued with a layer earlier in the
     * frame is rendered by that last call.
     */
    protected void paint(Graphics g) {
        // Auto-pause after a period of inactivity while playing a level
        if (!Message.sendpp) {
            if (gameStatus != ST_PAUSE) {
                // Only a running level (ST_RANK) with no system event counts down, so menus,
                // dialogs and message sending never trigger it. At one decrement per paint, 1200
                // quiet frames are needed.
                if (gameStatus == ST_RANK && systemEvent == SYS_NULL) {
                    pauseTime--;
                    if (pauseTime <= 0) {
                        // pauseSt records the state to go back to; pauseCtrl restores it and
                        // resumes the music.
                        pauseSt = gameStatus;
                        setST(ST_PAUSE, 0);
                    }
                }
            }
        }

        if (!useBuff) {
            g2 = g;
        }
        // Every state starts from the same full-screen 240x320 clip and the small font, whichever
        // Graphics g2 currently refers to.
        g2.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g2.setFont(FONT_SMALL);

        gameTime++;


        Engine.drawScreenFlash();

        // While isSkip is set, the fade overlay advances one step per frame. On its fifteenth step
        // nextStatus becomes gameStatus, which is when a setST(st, 2) call finally takes effect,
        // and the flag and step counter are cleared for the next fade.
        if (isSkip) {
            if (drawChangeStatusEffect()) {
                gameStatus = nextStatus;
                isSkip = false;
                alfIndex = 0;
            }
        }

        // Message drawing is queued at layer 7000 for every state, before the state itself is
        // drawn.
        msg.paint(Map.setOffX, Map.setOffY, 7000);

        Effect.drawEffect();


        // Exactly one branch runs per frame. States without a case here, such as ST_PLAY or
        // ST_SHOP, draw nothing from this switch, and only the overlays and effects queued above
        // appear for them.
        switch (gameStatus) {
            case ST_LOADING:
                drawLoad(Map.setOffX, Map.setOffY);
                break;
            case ST_MENU:
                menuDraw(0);
                break;
            case ST_SETUP:
                drawMenuStep(0);
                break;
            case ST_SP:
                drawSP(g2);
                break;
            case ST_CP:
                drawCP(g2);
                break;
            case ST_ISSOUND:
                // The sound question waits for keyReleased: the right soft key disables music and
                // sound, while OK, 5 or the left soft key keep them on.
                drawWriteWords(g2, "是否要开启音乐");
                break;
            case ST_HELP:
                drawHelp();
                UI.drawHelp(0);
                break;
            case ST_ABOUT:
                drawAbout();
                UI.drawAbout(0);
                break;
            case ST_OVER:
                drawCleanScreen(g2, 0xff0000);
                drawOver(Map.setOffX, Map.setOffY);
                break;
            case ST_PASS_EFFECT:
                drawPassEffect();
                break;
            case ST_PASS_GAME:
                drawCleanScreen(g2, 0xff0000);
                drawPassGame();

                break;
            case ST_PAUSE:
                pauseDraw(g2);
                break;

            case ST_QUIT:
                drawCleanScreen(g2, 0xff0000);
                drawWriteWords(g2, "是否要退出游戏");
                break;
            case ST_SEASON:
                drawSeasonChoose();
                break;
            case ST_CHOOSEBOSS:
                drawChooseBoss();
                break;
            case ST_CHOOSERANK:
                drawChooseRank();
                break;
            case ST_MORE_GAME:
                drawCleanScreen(g2, 0);
                drawMoreGame();
                break;

            case ST_RANK:

                // A level's logic is stepped from paint, once per frame and just before it is
                // drawn, so its speed follows the repaint rate.
                Engine.rank.run();
                Engine.rank.paint(g2);

                break;

            case ST_SURE_RETURN:
                drawCleanScreen(g, 0x00);
                drawWriteWords(g, "确定返回主界面");
                break;

            case ST_LOADNEXT:
                drawLoad(Map.setOffX, Map.setOffY);
                // Once Engine reports the load complete, sourceManager is called with SM_TYPE on
                // every frame that stays in ST_LOADNEXT, so that call must itself move gameStatus
                // on.
                if (Engine.loadCompleted && gameStatus == ST_LOADNEXT) {
                    System.out.println("loadCompleted = " + Engine.loadCompleted);
                    Engine.sourceManager(SM_TYPE);
                }
                break;

        }

        // The pause screen hides the system-event and reminder overlays; they return when
        // pauseCtrl restores the previous state.
        if (gameStatus != ST_PAUSE) {

            systemEventDraw();

            systemRemindDraw();
        }

        // Renders everything the Tools.add* calls queued during this frame; nothing added after
        // this line appears until the next paint.
        Tools.drawAll(g2);


        // Only in buffered mode is the finished off-screen frame copied to the real screen at the
        // origin.
        if (useBuff) {
            g.drawImage(gameBuff, 0, 0, 0);
        }
    }

    /**
     * Shows the current promoted entry: its image at the top centre, its description wrapped ten
     * characters per line, a second image near the bottom, and two soft-key labels. Every 51
     * frames it advances to the next entry, wrapping to 0; with one entry in moreGameName it
     * always stays on 0.
     */
    public void drawMoreGame() {
        Tools.addImage(5, moreGameName[index], Map.setOffX + 120, Map.setOffY + 0, (byte) 3, (byte) 0, 1);
        String[] str = Tools.changeString(gameInfo[index], 10);
        for (int j = 0; j < str.length; j++) {
            // Each line is centred as if it held ten full-width glyphs. With a 12-pixel glyph, x =
            // (240 - 120) / 2 = 60, and lines start at y 70 and are 20 pixels apart.
            Tools.addString(str[j], (240 - 10 * strW) / 2, 70 + j * 20, (byte) 0, 0xffffff, 1);
        }
        Tools.addImage(5, 2, Map.setOffX + 120, Map.setOffY + 240, (byte) 5, (byte) 0, 1);
        // moreTimeIndex counts frames on the current entry; the left and right keys in keyReleased
        // reset it so a manual change gets a full display period.
        if (++moreTimeIndex > 50) {
            moreTimeIndex = 0;
            index = (index == moreGameName.length - 1 ? 0 : (index + 1));
        }
        drawYesNo("免费下载", "返回菜单", 1);
    }

    /**
     * Draws the line once more shifted one pixel left, right, up and down, giving a stroke about
     * three pixels thick in colour 0xdd0bff.
     */
    public static void draw_Bold_Line(Graphics g, int fX, int fY, int tX, int tY) {
        g.setColor(0xdd0bff);
        g2.setFont(FONT_LARGE);
        g.drawLine(fX, fY, tX, tY);

        g.drawLine(fX - 1, fY, tX - 1, tY);
        g.drawLine(fX + 1, fY, tX + 1, tY);

        g.drawLine(fX, fY - 1, tX, tY - 1);
        g.drawLine(fX, fY + 1, tX, tY + 1);
    }

    /**
     * Paints a black screen directly, then queues the question centred at (120,160) and the two
     * answer labels. The yes label sits in red 5 pixels in from the bottom-left corner and the no
     * label in green 5 pixels in from the bottom-right corner.
     */
    public static void drawWriteWords(Graphics g, String s) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xffffff);
        Tools.addString(s, Map.setOffX + 120, Map.setOffY + 160, (byte) 4, 0xffffff, 10, 50);
        Tools.addString("是", Map.setOffX + 5, Map.setOffY + 320 - 5, (byte) 2, 0xf80909, 10, 50);
        Tools.addString("否", Map.setOffX + 240 - 5, Map.setOffY + 320 - 5, (byte) 8, 0x22f906, 10, 50);

    }

    /**
     * Queues up to three soft-key labels at the given layer: l near the top-left, m at the
     * bottom-left and r at the bottom-right, all offset by the map scroll. A null label is
     * skipped.
     */
    public void drawYesNo(String l, String m, String r, int layer) {
        if (l != null) {
            Tools.addString(l, Map.setOffX + 3, Map.setOffY + 10, (byte) 0, 0xfff8a9, layer, 20);
        }
        if (m != null) {
            Tools.addString(m, Map.setOffX + 3, Map.setOffY + 320 - 2, (byte) 2, 0xfff8a9, layer, 20);
        }
        if (r != null) {
            Tools.addString(r, Map.setOffX + 240 - 3, Map.setOffY + 320 - 2, (byte) 8, 0xfff8a9, layer, 20);
        }
    }

    /**
     * Two-label form: l at the bottom-left and r at the bottom-right, 2 pixels in from the edges;
     * either may be null to leave that corner empty.
     */
    public static void drawYesNo(String l, String r, int layer) {
        if (l != null) {
            Tools.addString(l, Map.setOffX + 2, Map.setOffY + 320 - 2, (byte) 2, 0xfff8a9, layer, 20);
        }
        if (r != null) {
            Tools.addString(r, Map.setOffX + 240 - 2, Map.setOffY + 320 - 2, (byte) 8, 0xfff8a9, layer, 20);
        }
    }
    String aboutInfo[] = {"开发商：", "示例互动娱乐", "工作室", "发行商：示例发行",
        "客服电话：", "000-00000000", "客服邮箱：", "service@mail.example"};

    /**
     * The about screen queues a tiled background, the framed panel and a title image at the top
     * centre, then shows only the back soft key. In paint, UI.drawAbout runs after this to add the
     * page content.
     */
    private void drawAbout() {
        int layer = 0;

        drawAboutBG();
        drawInfo(aboutInfo);
        Tools.addImage(16, 2, Map.setOffX + 120, Map.setOffY + 2, (byte) 3, (byte) 0, layer);

        drawSureReturn(false, true);
    }

    /**
     * Queues two filled rectangles centred on x 120. The outer one is 240x220 at y 55 and the
     * inner one 234x214 at y 58, leaving a 3-pixel coloured border around a light panel.
     */
    private void drawInfo(String info[]) {
        int wordSize = 20;
        Tools.addRect(Map.setOffX + 120, 55, 240, 220,
                true, (byte) 3, 0xf0e18d, 0);
        Tools.addRect(Map.setOffX + 120, 58, 234, 214,
                true, (byte) 3, 0xf3f3f3, 0);
    }

    /**
     * Tiles frame 0 of image group 16 in an 11 by 6 grid at 24 by 57 pixel steps. That covers 264
     * by 342 pixels, enough for the 240x320 screen.
     */
    private void drawAboutBG() {

        int layer = 0;
        int r = 10;
        int c = 5;
        for (int j = 0; j < r + 1; j++) {
            for (int k = 0; k < c + 1; k++) {
                Tools.addImage(16, 0, j * 24, k * 57, (byte) 0, (byte) 0, layer);
            }
        }
    }

    /**
     * Same 11 by 6 tiling as the about background, using frame 6 of group 21.
     */
    private void drawHelpBG() {

        int layer = 0;
        int r = 10;
        int c = 5;
        for (int j = 0; j < r + 1; j++) {
            for (int k = 0; k < c + 1; k++) {
                Tools.addImage(21, 6, j * 24, k * 57, (byte) 0, (byte) 0, layer);
            }
        }
    }

    /**
     * Same tiling with frame 3 of group 14, but shifted by the map scroll so it stays aligned when
     * Map.setOffX or setOffY is non-zero.
     */
    private void drawLoadBG() {

        int layer = 0;
        int r = 10;
        int c = 5;
        for (int j = 0; j < r + 1; j++) {
            for (int k = 0; k < c + 1; k++) {
                Tools.addImage(14, 3, Map.setOffX + j * 24, Map.setOffY + k * 57, (byte) 0, (byte) 0, layer);
            }
        }
    }

    String helpInfo[] = {"方向键上/数字键2：", "控制光标上移", "方向键上/数字键8：", "控制光标下移",
                         "方向键左/数字键4：", "控制光标左移", "方向键右/数字键6：", "控制光标右移",
                         "确定键/数字键5：", "确定选项", "左软键：", "游戏菜单", "右软键：", "道具屋",
                         "选择空地建造植物，", "阻止怪物的入侵吧。"};

    /**
     * Page-turn state for the swipeable help pages. helpIndex is the page shown, helpNextIndex the
     * target taken from UI.nextIndex, and helpScale the turn progress, which runLeft and runRight
     * drive toward -1 or 1.
     */
    static int helpIndex = 0;
    static int helpNextIndex = 0;
    static int helpScale = 0;
    static boolean isTouchLeft, isTouchRight;
    static int helpPageSpeed = 1;
    /**
     * Set by the pointer and key handlers to ACTION_DOWN, ACTION_MOVE or ACTION_UP. The help
     * animation and the drag windows read it to tell a held finger from a release.
     */
    static int touchEventAction;
    static final byte ACTION_MOVE = 0;
    static final byte ACTION_DOWN = 1;
    static final byte ACTION_UP = 2;

    /**
     * Help screen: tiled background, title image at the top centre, back soft key, then the panel.
     * In paint, UI.drawHelp adds the text pages afterwards.
     */
    private void drawHelp() {
        drawHelpBG();
        Tools.addImage(21, 7, Map.setOffX + 120, Map.setOffY + 2, (byte) 3, (byte) 0, 0);
        drawSureReturn(false, true);

        drawInfo(helpInfo);
    }

    /**
     * Lays out a 3 by 2 grid of 182x147 help images in the order given by imgaeIndex, behind a
     * 3-pixel border. The grid is 546 pixels wide, so helpX is (240 - 546) / 2 = -153 and only the
     * middle column falls on screen; helpY is (320 - 294) / 2 + 20 = 33.
     */
    private void drawHelpWindow() {
        int imageW = 182, imageH = 147;
        int imgaeIndex[] = {0, 2, 4, 6, 3, 7};
        int helpX = (240 - 3 * imageW) / 2;
        int helpY = (320 - 2 * imageH) / 2 + 20;

        Tools.addRect(helpX - 3, helpY - 3, 3 * imageW + 6, 2 * imageH + 6, true, (byte) 0, 0xf0e18d, 5);

        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                Tools.addImage(15, imgaeIndex[i * 3 + j], helpX + j * imageW, helpY + i * imageH, (byte) 0, (byte) 0, 10);
            }
        }
    }

    /**
     * Draws only the window that is the current UI.windowIndex. Which side of the centre line (x
     * 120) UI.px lies on decides whether the page turns from the left or the right; a press
     * exactly at 120 animates neither.
     */
    static void drawHelpWindow(int windowIndex, int offX) {
        if (windowIndex != UI.windowIndex) {
            return;
        }

        helpNextIndex = UI.nextIndex;
        int midX = 120;

        drawHelpBase(midX);

        isTouchLeft = UI.px < midX;
        isTouchRight = UI.px > midX;

        if (isTouchLeft) {
            runLeft();
            drawHelpLeft(helpIndex, helpNextIndex, midX, helpScale);
        }
        if (isTouchRight) {
            runRight();
            drawHelpRight(helpIndex, helpNextIndex, midX, helpScale);
        }

    }

    /**
     * Recomputes helpScale only while the finger is down or moving, from UI.dx's distance to the
     * centre divided by 173. After release the value is left for runLeft and runRight to animate.
     */
    private static void drawHelpBase(int midX) {
        int offMid = UI.dx - midX;
        int offMax = 173;
        if (touchEventAction == ACTION_DOWN || touchEventAction == ACTION_MOVE) {
            helpScale = offMid * 1 / offMax;
        }
    }

    /**
     * Does nothing while dragging. After release, helpScale moves by helpPageSpeed toward 1 when
     * the target page is before the current one, and toward -1 otherwise.
     */
    private static void runLeft() {
        if (touchEventAction == ACTION_MOVE) {
            return;
        }
        if (helpNextIndex < helpIndex) {
            helpScale = Tools.nearToNum(helpScale, 1, helpPageSpeed);
        } else {
            helpScale = Tools.nearToNum(helpScale, -1, helpPageSpeed);
        }

        // When the turn reaches either end, the target page becomes current and helpScale is fixed
        // at -1, which drawHelpLeft treats as the stopped state.
        if (Math.abs(helpScale) == 1) {
            helpIndex = UI.nextIndex;
            helpScale = -1;
        }

    }

    /**
     * Mirror of runLeft for presses right of centre. The scale heads toward -1 when moving forward
     * and toward 1 when moving back, and settles at 1 once the new page is committed.
     */
    private static void runRight() {
        if (touchEventAction == ACTION_MOVE) {
            return;
        }

        if (helpNextIndex > helpIndex) {
            helpScale = Tools.nearToNum(helpScale, -1, helpPageSpeed);
        } else {
            helpScale = Tools.nearToNum(helpScale, 1, helpPageSpeed);
        }

        if (Math.abs(helpScale) == 1) {
            helpIndex = UI.nextIndex;
            helpScale = 1;
        }
    }


    /**
     * Draws the page underneath (the previous page, or the current one once stopped), then the
     * current page. While still turning, it adds the turning page on the side the sign of scale
     * selects; at page 0 it uses a flipped copy instead of a previous page.
     */
    private static void drawHelpLeft(int windowIndex, int nextIndex, int x, int scale) {
        boolean isStop = Math.abs(helpScale) == 1;
        if (isStop) {
            drawHelpPage(helpIndex, 0, 0, 0, 1);
        } else {
            if (helpIndex > 0) {
                drawHelpPage(helpIndex - 1, 0, 0, 0, 1);
            }
        }
        drawHelpPage(helpIndex, 1, 0, 1, 1);

        if (isStop) {
            return;
        }
        if (scale < 0) {
            drawHelpPage(windowIndex, 0, 0, 0, scale);
        }

        if (scale > 0) {
            if (windowIndex > 0) {
                windowIndex--;
                drawHelpPage(windowIndex, 1, 0, 1, scale);
            } else {
                drawHelpPage(windowIndex, 0, 1, 1, scale);
            }
        }

    }

    /**
     * Mirror of drawHelpLeft. The page underneath is the next one, bounded by UI.dragWindow[DW_LEN] -
     * 1, the last page index. At the last page a flipped copy of the current page is used.
     */
    private static void drawHelpRight(int windowIndex, int nextIndex, int x, int scale) {
        boolean isStop = Math.abs(helpScale) == 1;
        if (isStop) {
            drawHelpPage(helpIndex, 1, 0, 1, 1);
        } else {
            if (helpIndex < UI.dragWindow[UI.DW_LEN] - 1) {
                drawHelpPage(helpIndex + 1, 1, 0, 1, 1);
            }

        }
        drawHelpPage(helpIndex, 0, 0, 0, 1);

        if (isStop) {
            return;
        }

        if (scale > 0) {
            drawHelpPage(windowIndex, 1, 0, 1, scale);
        }
        if (scale < 0) {
            if (windowIndex < UI.dragWindow[UI.DW_LEN] - 1) {
                windowIndex++;
                drawHelpPage(windowIndex, 0, 0, 0, scale);
            } else {
                drawHelpPage(windowIndex, 1, 1, 0, scale);
            }
        }

    }

    /**
     * Queues one half of help image windowIndex at the screen centre. seide, trans and dir are
     * reduced to two-way choices: which of two grid cells, transform 0 or 1, and anchor 7 or 1.
     */
    private static void drawHelpPage(int windowIndex, int seide, int trans, int dir, int scale) {
        int skew[] = null;
        if (Math.abs(scale) > 0 && Math.abs(scale) < 1) {
            int offMax = 173;
            int sign = scale / Math.abs(scale) * 10000 / 10000;
            int skewH = (1 - Math.abs(scale)) * offMax * 1 * 10000 / 10000;
            int pageW = -Math.abs(scale) * offMax * 10000 / 10000;
            int value = skewH / pageW * sign * 10000 / 10000;
            skew = new int[]{0, value, 2};
        }
        // Only the magnitude of scale is used for size, capped at 1; its sign only chose the skew
        // direction above.
        scale = Math.min(Math.abs(scale), 1);
        byte anchor = dir == 0 ? (byte) 7 : (byte) 1;
        Tools.addGridImage(21, windowIndex, 120, 160, 2, 1, seide == 0 ? 0 : 1, 0, 0, Math.abs(scale), 1, anchor, trans == 0 ? (byte) 0 : (byte) 1, 0, null, skew, null);
    }
    

    /**
     * The season picker shares the drag-window group with the boss picker. Window.drawWindowGroup
     * draws the pages, and the two soft keys, the blinking title and the edge arrows go on top.
     */
    private void drawSeasonChoose() {

        drawUIBg();
        Window.drawWindowGroup();
        drawSureReturn(true, true);
        drawUITitle();
        drawLeftRight();
        UI.drawButton(0);
    }

    /**
     * An arrow is shown at an edge only when a page exists in that direction. The left arrow is
     * the right arrow mirrored (transform 1), placed at x 0, while the right one sits at x 240;
     * both are at y 175.
     */
    public void drawLeftRight() {
        if (Window.windowIndex > 0) {
            Tools.addImage(7, 16, 0, 175, (byte) 1, (byte) 1, 10);
        }
        if (Window.windowIndex < Window.dragWindow[Window.DW_LEN] - 1) {
            Tools.addImage(7, 16, 240, 175, (byte) 7, (byte) 0, 10);
        }
    }
    /**
     * Layout constants for the season and rank pickers. The rank grid cells sit at rankX + column
     * * 74 and rankY + row * 80, so cell 0 is at (46,70) and cell 8 at (194,230).
     */
    static short imageSeansonW = 104;
    static short seansonX = 120;
    static short imageRankW = 74;
    static short imageRankH = 80;
    static short rankX = 46;
    static short rankY = 70;

    /**
     * Engine.seasonLock being true means the season is playable. A locked season shows frame 4 of
     * group 10 under the lock image (7,30) instead of its own frame.
     */
    private void drawSeansonWindow() {
        int seansonY = 160 + Map.setOffY + 25;
        boolean unLock = Engine.seasonLock[index];
        if (!unLock) {
            Tools.addImage(10, 4, seansonX, seansonY, (byte) 4, (byte) 0, 20);
            Tools.addImage(7, 30, seansonX, seansonY, (byte) 4, (byte) 0, 20);
        } else {
            Tools.addImage(10, index, seansonX, seansonY, (byte) 4, (byte) 0, 10);
        }
    }

    /**
     * Clipped variant used by the drag window. It draws the season card shifted by offX inside the
     * rectangle (69,119,101,129), then restores a full-screen clip at the same layer so later
     * layer-20 items are not cut.
     */
    static void drawSeasonWindow2(int index, int offX) {
        int seansonY = 160 + Map.setOffY + 25;
        boolean unLock = Engine.seasonLock[index];
        Tools.addClip(69, 119, 101, 129, 20);
        int seansonX = GCanvas.seansonX + Map.setOffX;
        if (!unLock) {
            Tools.addImage(10, 4, seansonX + offX, seansonY, (byte) 4, (byte) 0, 20);

            Tools.addImage(7, 30, seansonX + offX, seansonY, (byte) 4, (byte) 0, 20);
        } else {
            Tools.addImage(10, index, seansonX + offX, seansonY, (byte) 4, (byte) 0, 20);
        }
        Tools.addClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 20);
    }

    /**
     * Same 11 by 6 tiling as the other backgrounds, using frame 8 of group 7, without map offset,
     * at layer 0.
     */
    public static void drawUIBg() {
        int r = 10;
        int c = 5;
        for (int j = 0; j < r + 1; j++) {
            for (int k = 0; k < c + 1; k++) {
                Tools.addImage(7, 8, j * 24, k * 57, (byte) 0, (byte) 0, 0);
            }
        }
    }

    /**
     * Alternates two title frames on a 20-frame cycle: frame 14 while gameTime % 20 is 11 to 19
     * and frame 15 for 0 to 10, queued at layer 5000 above the windows.
     */
    private void drawUITitle() {
        if (gameTime % 20 > 10) {
            Tools.addImage(7, 14, Map.setOffX + 120, 55, (byte) 4, (byte) 0, 5000, null);
        } else {
            Tools.addImage(7, 15, Map.setOffX + 120, 55, (byte) 4, (byte) 0, 5000, null);
        }
    }

    /**
     * The boss picker draws background, title and soft keys, then the drag-window group, whose
     * windows are drawn by drawBossWindow or drawBossWindow2, and finally the page arrows.
     */
    private void drawChooseBoss() {
        drawUIBg();
        drawUITitle();
        drawSureReturn(true, true);
        Window.drawWindowGroup();
        drawLeftRight();
    }

    /**
     * Flat, clipped version of a boss card at layer 100, with the clip set to (50,115,139,160) and
     * reset to the full screen afterwards. A rank not yet unlocked shows the star requirement from
     * drawUnlockBossWindow. An unlocked one shows a clear badge if cleared and the time from
     * Data.rankTime.
     */
    static void drawBossWindow2(int index, int offX) {
        boolean unLock = Rank.rankLock[Engine.getGameRank(Engine.gameSeason, index)];
        int offY = 32, layer = 100;
        int gameRank = Engine.getGameRank(Engine.gameSeason, index);
        int scalePoint[] = new int[]{120 + offX, 80};
        int degrees[] = null;

        Tools.addClip(50, 115, 139, 160, layer);

        Tools.addImage(1, 0, 120 + offX, 70 + offY + 36, (byte) 3, (byte) 0, layer);


        Tools.addImage(12, 6, 120 + offX, 203 + offY, (byte) 3, (byte) 0, layer);

        if (Rank.highScore[gameRank] > 0) {
            Tools.addImage(12, 5, 120 + offX, 70 + offY + 56, (byte) 3, (byte) 0, layer);
        }

        if (!Rank.rankLock[gameRank]) {
            drawUnlockBossWindow(index, offX, offY, 0, 0, scalePoint, degrees, layer);
        } else {
            if (Rank.clearDeck[gameRank]) {
                Tools.addImage(1, 3, 120 + offX, 70 + offY + 56, (byte) 3, (byte) 0, layer);
            }

            Tools.addImage(12, 7, offX + 68, 228 + offY, (byte) 1, (byte) 0, layer);
            Tools.addNum(Data.rankTime[gameRank], 12, 8, 128 + offX, 228 + offY, 11, 0, (byte) 1, layer);
        }

        Tools.addGridImage(12, 31, 120 + offX, 75 + offY + 25, 1, 12, 0, index, (byte) 4, (byte) 0, layer);

        Tools.addClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, layer);
    }

    /**
     * Windows two or more dragWindow[DW_MW] widths from the centre are skipped entirely. For the rest,
     * the fade, scale and layer all fall off with the distance offX.
     */
    static void drawBossWindow(int index, int offX) {
        if (Math.abs(offX) >= UI.dragWindow[UI.DW_MW] * 2) {
            return;
        }
        boolean unLock = Rank.rankLock[Engine.getGameRank(Engine.gameSeason, index)];
        // Alpha index falls linearly with distance into Tools.ALPHA: offX 0 gives 20, offX ±120
        // gives 10, offX ±240 gives 0.
        int alfId = (240 - Math.abs(offX)) * 20 / 240;

        int[] skew = null;
        // Under integer division, the centred window (offX 0) gets scale 2 and layer 5200, and any
        // window off centre within the drawn range gets scale 1 and layer 5100, so the centred
        // card is always the larger one and on the higher layer.
        int scale = (UI.dragWindow[UI.DW_MW] - Math.abs(offX)) * 1 / UI.dragWindow[UI.DW_MW] + 1;
        int layer = 5000 + 100 * scale;
        // For a locked rank (rankLock false), the animated cover and the rank image go 20 layers
        // below the card frame; an unlocked rank keeps them on the frame's layer.
        int coverLayer = unLock ? layer : layer - 20;
        int degrees[] = null;
        int gameRank = Engine.getGameRank(Engine.gameSeason, index);
        int scalePoint[] = new int[]{120 + offX, 80};

        int offY = 40;

        Tools.addImage(1, 0, 120 + offX, 70 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 3, (byte) 0, layer, degrees, skew, scalePoint);

        Tools.addImage(12, (gameTime / 2) % 5, 120 + offX + 2, 75 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 3, (byte) 0, coverLayer, degrees, skew, scalePoint);

        Tools.addImage(12, index + 10, 120 + offX, 210 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 5, (byte) 0, coverLayer, degrees, skew, scalePoint);

        Tools.addImage(12, 6, 120 + offX, 203 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 3, (byte) 0, layer, degrees, skew, scalePoint);

        if (Rank.highScore[gameRank] > 0) {
            Tools.addImage(12, 5, 282 + offX - 10, 244 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 2, (byte) 0, layer, degrees, skew, scalePoint);
        }

        if (!Rank.rankLock[gameRank]) {
            drawUnlockBossWindow(index, offX, offY, alfId, scale, scalePoint, degrees, layer + 10);
        } else {
            if (Rank.clearDeck[gameRank]) {
                Tools.addImage(1, 3, offX + 336 - 10, 244 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 2, (byte) 0, layer, degrees, skew, scalePoint);
            }

            Tools.addImage(12, 7, offX + 148, 228 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 1, (byte) 0, layer, degrees, skew, scalePoint);

            Tools.addNum(Data.rankTime[gameRank], 12, 8, 211 + offX, 228 + offY, 11, 0, Tools.ALPHA[alfId], scale, scale, (byte) 1, layer, degrees, skew, scalePoint);
        }
        int data[] = {1, 1, 1, 1};
        int nameScale = data[(gameTime / 3) % 4] * scale;
        Tools.addGridImage(12, 31, 120 + offX, 75 + offY, 1, 12, 0, index, Tools.ALPHA[alfId], nameScale, nameScale, (byte) 4, (byte) 0, layer + 10, degrees, skew, scalePoint);


        drawWindowMask(offX, offY, scale, scale, degrees, skew, layer - 10);
    }



    /**
     * Shows the lock image and a count "have / need" of stars. needStar is (index + 1) * 9, so
     * window 0 needs 9 and window 2 needs 27. The count shown is capped at needStar, so it never
     * reads more than the requirement.
     */
    private static void drawUnlockBossWindow(int index, int offX, int offY, int alfId, int scale, int scalePoint[], int degrees[], int layer) {

        Tools.addImage(7, 30, offX + 120, 140 + offY + 15, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer, degrees, null, scalePoint);

        Tools.addImage(1, 4, offX + 120 - 112 + 50, 230 + offY, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer, degrees, null, scalePoint);

        int needStar = (index + 1) * 9;
        Tools.addNum(Math.min(Rank.allScore, needStar), 7, 12, 118 + offX, 230 + offY, 11, 0, Tools.ALPHA[alfId], scale, scale, (byte) 7, layer, degrees, null, scalePoint);

        Tools.addGridImage(7, 12, 128 + offX, 230 + offY, 11, 1, 10, 0, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer, degrees, null, scalePoint);

        Tools.addNum(needStar, 7, 12, 138 + offX, 230 + offY, 11, 0, Tools.ALPHA[alfId], scale, scale, (byte) 1, layer, degrees, null, scalePoint);
    }



    /**
     * The rank grid screen draws only background, the 3 by 3 grid and both soft keys; selection is
     * handled by the ST_CHOOSERANK branch of keyReleased.
     */
    private void drawChooseRank() {
        drawUIBg();
        drawRankWindow();
        drawSureReturn(true, true);
    }

    /**
     * Cell i*3+j sits at (46 + 74j, 70 + 80i); for example index 5 is row 1, column 2, at
     * (194,150). The selected cell gets a highlight at layer 30 that switches image region with
     * GMIDlet.gameIndex % 4. Cleared ranks add a badge and two side ornaments, and locked ranks
     * get a lock image two layers up.
     */
    private void drawRankWindow() {
        int layer = 20;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                int rankIndex = i * 3 + j;
                int x = rankX + j * imageRankW;
                int y = rankY + i * imageRankH;

                if (rankIndex == index) {
                    Tools.addImage(1, 25, x, y, GMIDlet.gameIndex % 4 == 0 ? 0 : 70, 0, 70, 77, (byte) 4, (byte) 0, layer + 10);
                }
                Tools.addImage(1, 7, x, y, (byte) 4, (byte) 0, layer);

                int gameRank = Engine.getGameRank(Engine.gameSeason, rankIndex);
                boolean unLock = Rank.rankLock[gameRank];


                if (Rank.clearDeck[gameRank]) {
                    Tools.addImage(1, 10, x, y - 15, (byte) 4, (byte) 0, layer);

                    Tools.addImage(1, 24, x - 7, y + 22, (byte) 8, (byte) 0, layer);
                    Tools.addImage(1, 24, x + 7, y + 22, (byte) 2, (byte) 1, layer);
                }

                int score = Rank.highScore[gameRank];
                drawRankScore(score, x, y + 20, layer);

                Tools.addNum(rankIndex, 1, 6, x, y - 30, 9, 0, (byte) 3, layer);
                if (!unLock) {
                    Tools.addImage(1, 11, x, y, (byte) 4, (byte) 0, layer + 2);
                }
            }
        }
    }

    /**
     * s queues the left soft-key image at the bottom-left and r the right one at the bottom-right,
     * both at layer 5000 so they sit over the windows.
     */
    private void drawSureReturn(boolean s, boolean r) {
        if (s) {
            Tools.addImage(7, 10, 0, 320, (byte) 2, (byte) 0, 5000);
        }
        if (r) {
            Tools.addImage(7, 11, 240, 320, (byte) 8, (byte) 0, 5000);
        }
    }

    /**
     * Three star slots: left, middle (10 pixels higher, one layer up) and right. Slot i shows the
     * filled image 8 when i < score and the empty image 9 otherwise, so score 2 fills left and
     * middle. A score of 0 or less draws nothing.
     */
    static void drawRankScore(int score, int x, int y, int layer) {
        if (score <= 0) {
            return;
        }
        int posi[][] = {{-15, 0}, {0, -10}, {15, 0}};
        for (int i = 0; i < posi.length; i++) {
            int img = (i < score ? 8 : 9);
            Tools.addImage(1, img, x + posi[i][0], y + posi[i][1], (byte) 4, (byte) 0, layer + (i == 1 ? 1 : 0));
        }
    }

    /**
     * Places the window on an ellipse from offX: x = 120 + sin * 120 and y = 160 + cos * 40. The
     * layer is 5000 + y, so a window lower on screen gets the larger layer, and a non-selected
     * window is drawn at half the alpha index of the selected one.
     */
    static void drawRankWindow1(int index, int offX) {
        boolean isSelect = index == UI.windowIndex;
        int skew[] = null;
        int gameRank = Engine.getGameRank(Engine.gameSeason, index);
        boolean unLock = Rank.rankLock[gameRank];

        int angle = offX * 3 / 180 * 10000 / 10000;
        int sin = GMath.sin(angle) / 4096;
        int cos = GMath.cos(angle) / 4096;
        int scale = (cos + 1) / 4 + 1;
        int alfId = isSelect ? scale * 20 : (scale * 20) / 2;

        int r = 120;
        int ox = sin * r;
        int oy = cos * r / 3;
        int x = 120 + ox;
        int y = 160 + oy;
        int scalePoint[] = new int[]{x, y};

        int layer = 5000 + y;

        Tools.addImage(1, 7, x, y, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer, null, skew);

        if (Rank.clearDeck[gameRank]) {
            Tools.addImage(1, 10, x, y - 15 * scale, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer, null, skew);

            Tools.addImage(1, 24, x - 7, y + 22, Tools.ALPHA[alfId], scale, scale, (byte) 8, (byte) 0, layer, null, skew, scalePoint);
            Tools.addImage(1, 24, x + 7, y + 22, Tools.ALPHA[alfId], scale, scale, (byte) 2, (byte) 1, layer, null, skew, scalePoint);
        }

        int score = Rank.highScore[gameRank];
        drawRankScore(score, x, y + 20 * scale, alfId, scale, layer);

        Tools.addNum(index, 1, 6, x, y - 30, 9, 0, Tools.ALPHA[alfId], scale, scale, (byte) 3, layer, null, skew, scalePoint);
        if (!unLock) {
            Tools.addImage(1, 11, x, y, Tools.ALPHA[alfId], 0, 0, (byte) 4, (byte) 0, layer + 2, null);
        }
    }

    /**
     * Scaled, faded variant of the star row; slot offsets are multiplied by scale so the stars
     * stay in proportion to the window.
     */
    static void drawRankScore(int score, int x, int y, int alfId, int scale, int layer) {
        if (score <= 0) {
            return;
        }
        int posi[][] = {{-15, 0}, {0, -10}, {15, 0}};
        for (int i = 0; i < posi.length; i++) {
            int img = (i < score ? 8 : 9);
            Tools.addImage(1, img, x + posi[i][0] * scale, y + posi[i][1] * scale, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer + (i == 1 ? 1 : 0), null, null);
        }
    }

    /**
     * Translucent black (alpha 0x66) mask 210*scaleX by 150*scaleY, centred on x 120 + offX, with
     * its top at 75 + offY. A non-positive scale falls back to 1 on both axes, so the mask is
     * never empty. At scale 2 it is 420 wide, with its left edge at offX - 90.
     */
    static void drawWindowMask(int offX, int offY, int scaleX, int scaleY, int[] degrees, int[] skew, int layer) {
        if (scaleX <= 0 || scaleY <= 0) {
            scaleX = 1;
            scaleY = 1;
        }
        int w = 210 * scaleX;
        int h = 150 * scaleY;
        Tools.addMask(120 - w / 2 + offX, 75 + offY, w, h, 0x66000000, layer, degrees, skew);
    }

    /**
     * Rank card for a drag window. The alpha index is (240 - |offX| % 240) * 20 / 240, so offX 60
     * gives 15. Skew direction code 5 is used for positive f and 3 otherwise. One score icon is
     * drawn per earned star, 38 pixels apart from x offX + 160.
     */
    static void drawRankWindow(int index, int offX) {
        int alfId = (240 - Math.abs(offX) % 240) * 20 / 240;
        int f = offX * 1 / 240 * 10000 / 10000;
        int skew[] = {0, Math.abs(f) * 1 * 10000 / 10000, f > 0 ? 5 : 3};
        int scale = 1 - f * 1 * 10000 / 10000;

        int gameRank = Engine.getGameRank(Engine.gameSeason, index);
        boolean unLock = Rank.rankLock[gameRank];
        int layer = 5000 + 10;
        int coverLayer = unLock ? 5000 + 10 : 5000;

        Tools.addImage(13, gameRank, 120 + offX, 82, Tools.ALPHA[alfId], scale, scale, (byte) 3, (byte) 0, coverLayer, null, skew);

        Tools.addImage(1, 0, 120 + offX, 70, Tools.ALPHA[alfId], scale, scale, (byte) 3, (byte) 0, layer, null, skew);

        int score = Rank.highScore[gameRank];
        for (int i = 0; i < score; i++) {
            Tools.addImage(1, 4, offX + 160 + i * 38, 230, Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0, layer, null, skew);
        }

        if (Rank.clearDeck[gameRank]) {
            Tools.addImage(1, 3, offX + 299, 173, Tools.ALPHA[alfId], (byte) 0, (byte) 0, layer);
        }

        drawUnlockTower(gameRank, offX, 75, layer, Tools.ALPHA[alfId], null);

        if (!unLock) {
            Tools.addImage(7, 30, offX + 120, 140, Tools.ALPHA[alfId], 0, 0, (byte) 4, (byte) 0, layer, null);
        }

        drawWindowMask(offX, 0, scale, scale, null, skew, 5000);
    }

    /**
     * Centres one icon per tower that the rank unlocks, 30 pixels apart. For three towers and offX
     * 0, x starts at (240 - 90) / 2 + 15 = 90, giving icons at 90, 120 and 150. The grid cell
     * comes from each soldier's icon field. Ranks beyond Data.unlockTower draw nothing.
     */
    static void drawUnlockTower(int gameRank, int offX, int y, int layer, int alf, int[] degrees) {
        if (gameRank >= Data.unlockTower.length) {
            return;
        }
        short tower[] = Data.unlockTower[gameRank];
        int skew[] = null, scale = 0, setOffX = 30;
        int x = (240 - setOffX * tower.length) / 2 + offX + setOffX / 2;
        for(int i = 0; i < tower.length; i++) {
            int towerId = tower[i];
            Tools.addGridImage(1, 5, x + i * setOffX, y, 13, 1,
                               Engine.soldier[towerId].icon, 0, alf,
                               scale, scale, (byte) 4, (byte) 0,
                               layer, degrees, skew, null);
        }
    }

    /**
     * Thirty particles, created on first use. Each row holds x, y, clip index, rise speed, sway
     * step and a 0..15 sway phase.
     */
    short fireStarData[][];

    private void initFireStarData() {
        fireStarData = new short[30][6];
        for (int i = 0; i < fireStarData.length; i++) {
            initPerFireData(i);
        }
    }

    /**
     * Respawns particle id somewhere below the bottom edge (y from 320), with random x, clip, rise
     * speed, sway step and starting phase.
     */
    private void initPerFireData(int id) {
        fireStarData[id][0] = (short) Tools.nextInt(35, 765);
        fireStarData[id][1] = (short) Tools.nextInt(320, 420);
        fireStarData[id][2] = (short) Tools.nextInt(3);
        fireStarData[id][3] = (short) Tools.nextInt(4, 9);
        fireStarData[id][4] = (short) Tools.nextInt(0, 4);
        fireStarData[id][5] = (short) Tools.nextInt(0, 16);
    }

    byte clipData[][] = {
        {0, 0, 24, 24}, {24, 0, 18, 18}, {42, 0, 12, 12}, {42, 12, 12, 12}
    };

    /**
     * Per frame, each particle sways horizontally and rises by its speed. Once it reaches the top
     * (y <= 0) it is respawned below the screen, so the count stays at 30.
     */
    public void drawFireStar(int layer) {
        if (fireStarData == null) {
            initFireStarData();
        }
        for (int i = 0; i < fireStarData.length; i++) {
            // Sway left and right over a 16-frame cycle while rising
            if (fireStarData[i][5] >= 8) {
                // Phases 8 to 15 move right by the sway step and phases 0 to 7 move left, so each
                // particle drifts back and forth around a rising path.
                fireStarData[i][0] += fireStarData[i][4];
            } else {
                fireStarData[i][0] -= fireStarData[i][4];
            }
            if (++fireStarData[i][5] >= 16) {
                fireStarData[i][5] = 0;
            }
            fireStarData[i][1] -= fireStarData[i][3];
            if (fireStarData[i][1] <= 0) {
                initPerFireData(i);
            }

            Tools.addImage(10, 19, fireStarData[i][0], fireStarData[i][1], clipData[fireStarData[i][2]], (byte) 0, (byte) 0, layer);
        }
    }

    static String[] loadInfo;

    /**
     * Loading screen: tiled background, a centred image, and a bottom strip whose region width
     * cycles through 104, 115, 126 and 137 as (gameTime / 3) % 4 steps 0 to 3, advancing every
     * three frames.
     */
    private void drawLoad(int ox, int oy) {
        drawLoadBG();

        Tools.addImage(14, 0, ox + 120, oy + 160, (byte) 4, (byte) 0, 0);

        int frame = (gameTime / 3) % 4;
        Tools.addImage(14, 2, ox + 240 - 140, oy + 320 - 5, 0, 0, 104 + frame * 11, 21, (byte) 2, (byte) 0, 0);

        frame++;
    }


    /**
     * Normalises a raw key code: 2, 4, 6 and 8 become the matching arrows, while 5 and the left
     * soft key become KEY_OK. For example getKey(KEY_8) returns KEY_DOWN. Any other code, such as
     * KEY_RS, is returned unchanged.
     */
    public static int getKey(int key) {
        switch (key) {

            case KEY_UP:
            case KEY_2:
                return KEY_UP;

            case KEY_DOWN:
            case KEY_8:
                return KEY_DOWN;

            case KEY_LEFT:
            case KEY_4:
                return KEY_LEFT;

            case KEY_RIGHT:
            case KEY_6:
                return KEY_RIGHT;

            case KEY_OK:
            case KEY_5:
            case KEY_LS:
                return KEY_OK;
            default:
                return key;


        }
    }

    byte temp123 = 0;
    public static boolean confirmKey = false;
    int temp = 1;

    /**
     * withStatus is the mode of the last setST call and decides the fade direction. SM_TYPE is the
     * argument handed to Engine.sourceManager when a ST_LOADNEXT load finishes.
     */
    static byte withStatus;
    static byte SM_TYPE;
    static int currentVol;
    static int MaxVol;

    /**
     * Changes state. Mode 0 switches at once with no fade. Mode 1 switches at once and sets
     * nextStatus with the fade step reset, so a running fade reveals the new state. Mode 2 only
     * sets nextStatus and leaves gameStatus unchanged until paint's fade finishes.
     */
    public static void setST(byte st, int with) {

        // Every state change restarts the shared cursor and counter. For example, returning to
        // ST_MENU always puts the cursor on the first entry, and the logo screens count their 20
        // frames from zero.
        index = 0;


        lastStatus = gameStatus;
        withStatus = (byte) with;

        // Discards all queued effects and resets Rank's gesture index, so nothing from the
        // previous state carries into the new one.
        Effect.EffectV = new Vector();
        Rank.gestureIndex = 0;
        switch (withStatus) {
            case 0:
                gameStatus = st;
                break;
            case 1:
                gameStatus = st;
                nextStatus = st;
                alfIndex = 0;
                break;
            case 2:
                nextStatus = st;
                alfIndex = 0;
                break;
        }

        confirmKey = false;


        Tools.printImageGroup();


        // The two drag-window pickers are re-initialised on every entry, with the state id as the
        // first argument, so their scroll position starts fresh.
        if (st == ST_CHOOSEBOSS) {
            Window.initDragWindow(ST_CHOOSEBOSS, 0, 12, 0, 0, 0, 0, 170, 112, 30);
        }

        if (st == ST_SEASON) {
            Window.initDragWindow(ST_SEASON, 0, 4, 0, 0, 0, 0, 120, 129, 30);
        }
    }

    // Alpha steps of the black overlay used when fading between states
    static int[] alfCol = new int[]{0x11000000, 0x22000000, 0x33000000, 0x44000000, 0x55000000, 0x66000000, 0x77000000, 0x88000000, 0x99000000, 0xaa000000, 0xbb000000, 0xcc000000, 0xdd000000, 0xee000000, 0xff000000};
    static byte alfIndex = 0;
    static boolean isSkip = false;

    /**
     * Queues one full-screen black overlay at layer 8000 per call. After mode 1 the alpha steps
     * down from 0xff to 0x11, a fade in; otherwise it steps up from 0x11 to 0xff, a fade out. On
     * the 15th call the step resets and true is returned.
     */
    public static boolean drawChangeStatusEffect() {
        int col = alfCol[withStatus == 1 ? alfCol.length - 1 - alfIndex : alfIndex];
        Tools.addRect(Map.setOffX, Map.setOffY, Map.screenWidth, Map.screenHeight, true, (byte) 0, col, 8000);
        alfIndex++;
        if (alfIndex >= alfCol.length) {
            alfIndex = 0;
            return true;
        }
        return false;
    }
    Image logo;
    /**
     * First frame (index 0) loads the splash image and starts resource loading with
     * sourceManager(0). The image is shown centred on white for 20 frames, then the state switches
     * to ST_CP with a fade and the second image is loaded for it.
     */
    private void drawSP(Graphics g) {
        if (index == 0) {
            logo = Tools.createImage("/sp.png");
            Engine.sourceManager(Engine.SM_INITMENU);
        }
        drawCleanScreen(g, 0xffffff);
        g.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

        if (++index >= 20) {
            setST(ST_CP, 1);
            logo = Tools.createImage("/cp.png");
        }
    }

    /**
     * Stays on the second splash until at least 20 frames have passed and Engine reports loading
     * complete, so a slow load keeps it on screen longer. It then sets up the sound-question
     * buttons, switches to ST_ISSOUND and drops the image.
     */
    private void drawCP(Graphics g) {
        
        drawCleanScreen(g, 0x000000);
        g.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        if (++index >= 20 && Engine.loadCompleted) {
            short resTL[] = new short[]{34, 35};
            UI.initButton(resTL);
            setST(ST_ISSOUND, 1);
            logo = null;
        }
    }

    /**
     * Fills the whole 240x320 screen directly through g, not through the Tools queue, so anything
     * queued still draws over it.
     */
    public static void drawCleanScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void drawSound() {
        Tools.addImage(6, 10, 120 + Map.setOffX, 160 + Map.setOffY, (byte) 4, (byte) 0, 0);

        UI.drawButton(0);
    }

    /**
     * The tap prompt is hidden whenever gameTime % 5 is 0, so it shows on four frames of every
     * five.
     */
    private void drawOpen(int lev) {
        drawMenuBG();
        Tools.addImage(6, 0, 0, 0, (byte) 0, (byte) 0, lev);
        if (gameTime % 5 != 0) {
            Tools.addColorString("请点击屏幕继续", 120, 300, (byte) 4, 0xffeaa854, 0xff9c3502, 0, 18);
        }

    }

    static boolean keyPressed = false;
    static byte removeCG = -1;

    /**
     * Main menu: background, a full-screen image at layer lev, side arrows that shift one pixel
     * outward on half of each four-step GMIDlet.gameIndex cycle, and the label of entry index. For
     * the music entry (index 2) the label moves to x 100 and an on/off icon follows at x 152.
     */
    private void menuDraw(int lev) {
        drawMenuBG();
        Tools.addImage(6, 0, Map.setOffX, Map.setOffY, (byte) 0, (byte) 0, lev, null);
        Tools.addImage(6, 1, 3 + (GMIDlet.gameIndex % 4 < 2 ? 0 : -1), 310, (byte) 2, (byte) 0, 1);
        Tools.addImage(6, 1, 237 + (GMIDlet.gameIndex % 4 < 2 ? 0 : 1), 310, (byte) 8, (byte) 1, 1);
        if (index == 2) {
            Tools.addImage(6, menuImageName[index], 100, 310, (byte) 5, (byte) 0, 1);
            Tools.addImage(6, (Sound.openMusic ? 9 : 10), 152, 310, (byte) 5, (byte) 0, 1);
        } else {
            Tools.addImage(6, menuImageName[index], 120, 310, (byte) 5, (byte) 0, 1);
        }
    }
    /**
     * One label frame per main-menu entry; keyReleased wraps index over its length of 8.
     */
    static byte menuImageName[] = new byte[]{2, 3, 4, 5, 6, 7, 11, 8};
    static boolean menuStepOpen = false;
    static int menuIndex = 0;
    /**
     * Static initializers run in text order, so this relies on menuImageName being declared above
     * it; it evaluates to 8 - 3 = 5.
     */
    private static int menuIndexMax = menuImageName.length - 3;

    /**
     * Toggles the settings buttons open or closed and enters ST_SETUP without a fade. When
     * closing, menuIndex is cut back to 5 so the closing animation starts from the fully open
     * position.
     */
    public static void initMenuStep() {
        menuStepOpen = !menuStepOpen;
        if (menuStepOpen == false && menuIndex > menuIndexMax) {
            menuIndex = menuIndexMax;
        }
        UI.initMenuStepButton();
        GCanvas.setST(ST_SETUP, 0);

    }

    private void drawMenuStep(int lev) {
        Tools.addImage(6, 0, Map.setOffX, Map.setOffY, (byte) 0, (byte) 0, lev, null);
        drawStepButton(lev);
        UI.drawButton(lev);
    }

    /**
     * Animates three settings buttons (ids 8, 21, 22) sliding out while menuStepOpen is true and
     * back while it is false. menuIndex counts up while open and down to 0 while closed.
     */
    private void drawStepButton(int layer) {
        int scaleX = 1, scaleY = 1;
        if (menuIndex < menuIndexMax) {
            // Below menuIndexMax the quotient rounds down to 0 under integer division, putting
            // every button at y 27. From menuIndexMax on, scaleY comes from data, whose entries
            // are all 1.
            scaleY = menuIndex * 1 / menuIndexMax * 10000 / 10000;
        } else {
            int step = Math.min((menuIndex - menuIndexMax) / 2, 5);
            int data[] = {1, 1, 1, 1, 1, 1};
            scaleY = data[step];
        }
        int buttonId[] = {8, 21, 22};
        int buttonImg[] = {Sound.openMusic ? 0 : 5, 2, 3};
        for (int i = 0; i < buttonId.length; i++) {
            // Final rows are 55, 95 and 135 pixels below y 27. The rotation (endY - y + 27) * 5 is
            // 0 once a button reaches its row; at y 27 the first button's rotation is (55 - 27 +
            // 27) * 5 = 275.
            int endY = 40 * i + 55;
            Button b = UI.getButtonById(buttonId[i]);
            int x = 212 + Map.setOffX;
            int y = 27 + scaleY * endY + Map.setOffY;
            int[] degrees = new int[]{(endY - y + 27) * 5, x, y};
            int bScaleX = b.scaleX;
            int bScaleY = b.scaleY;
            int img = buttonImg[i];
            Tools.addGridImage(6, 2, x, y, 6, 1, img, 0, scaleX * bScaleX, scaleY * bScaleY, (byte) 4, (byte) 0, layer, degrees);
        }
        if (menuStepOpen) {
            menuIndex++;
        } else {
            if (menuIndex > 0) {
                menuIndex--;
            }
        }
    }

    private void drawPassGame() {
        Map.setOff(0, 0);

        drawMenuBG();
        String str[] = {"已通关", "敬请期待下一部", "感谢使用！"};
        for (int i = 0; i < str.length; i++) {
            Tools.addString(str[i], 120 + Map.setOffX, 130 + i * 20 + Map.setOffY, (byte) 4, 0xffffffff, 20, 18);
        }
        ++index;
    }
    byte drawOverIndex = 0;

    private void drawOver(int x, int y) {
    }
    private void drawQuit(int x, int y) {
    }

    /**
     * Curtain effect over 17 vertical black strips (240 / 15 + 1). Strip i starts shrinking on
     * frame i, losing 3 pixels a frame from a width of 12 while sliding right. The effect runs
     * while openIndex <= 17 + 5, and on the next call it resets the counter and returns true.
     */
    static boolean drawOpenEft() {
        byte stripCount = (byte) (240 / side + 1);
        byte speed = 3;

        if (openIndex <= stripCount + side / speed) {
            for (int i = 0; i < stripCount; i++) {
                if (openIndex >= i) {
                    Tools.addRect(Map.setOffX + speed * (openIndex - i) + i * side, Map.setOffY, Math.max(0, 12 - (openIndex - i) * speed), 320, true, (byte) 0, 0xff000000, 9999);
                } else {
                    Tools.addRect(Map.setOffX + i * side, Map.setOffY, side, 320, true, (byte) 0, 0xff000000, 9999);
                }
            }
            openIndex++;
        } else {
            openIndex = 0;
            return true;
        }
        return false;
    }
    static byte openIndex = 0;

    /**
     * Enters ST_PLAY with a fade as soon as the curtain reports it has finished.
     */
    private void drawStartEffect() {
        if (drawOpenEft()) {
            setST(ST_PLAY, 1);
        }
    }

    /**
     * For frames 0 to 8, draws black squares growing 4 pixels a frame at the centre of each
     * 30-pixel cell in an 11 by 9 grid; at frame 8 each is 32 pixels and the cells overlap.
     * Afterwards it fills the screen in red and moves to ST_PASS_GAME if the game is finished,
     * otherwise to Engine.tonextST(SM_CHOOSERANK_RANK).
     */
    private void drawPassEffect() {
        if (index <= 8) {
            int si = side * 2;
            for (int i = 0; i < 320 / si + 1; i++) {
                for (int j = 0; j < 240 / si + 1; j++) {
                    Tools.addRect(Map.setOffX + j * si + si / 2 - index * 2, Map.setOffY + i * si + si / 2 - index * 2,
                            index * 4, index * 4, true, (byte) 0, 0xff000000, 8000);
                }
            }
        } else {
            Tools.addRect(Map.setOffX, Map.setOffY, SCREEN_WIDTH, SCREEN_HEIGHT, true, (byte) 0, 0xff0000, 8000);
            if (Engine.gameFinish) {
                setST(ST_PASS_GAME, 1);
            } else {
                Engine.tonextST(Engine.SM_CHOOSERANK_RANK);
            }
        }
        index++;
    }

    public void drawMenuBG() {
        Engine.drawColorScreenBG(0xff000000, 0);
    }

    /**
     * Splits str into pieces of maxChar characters, the last one shorter. An 11-character string
     * with maxChar 10 gives two pieces of 10 and 1 characters, and an empty string gives an empty
     * array.
     */
    public static String[] changeString(String str, int maxChar) {
        byte len = (byte) ((str.length() + maxChar - 1) / maxChar);
        String[] data = new String[len];
        for (int i = 0; i < len; i++) {
            data[i] = str.substring(i * maxChar, Math.min(i * maxChar + maxChar, str.length()));
        }
        return data;
    }

    /**
     * System-event ids held in systemEvent. SYS_NULL means none is active, and paint's auto-pause
     * and keyReleased's level handling both branch on that.
     */
    static final byte SYS_NULL = 0;
    static final byte SYS_TALK = 2;
    static final byte SYS_TEXT = 3;
    static final byte SYS_CHOOSE = 4;
    static final byte SYS_LOADRES = 5;
    static final byte SYS_SHOW = 7;
    static final byte SYS_BUYMONEY = 8;
    static final byte SYS_BUYENEMY = 9;
    static final byte SYS_BUYHP = 10;
    static final byte SYS_MIDMENU = 11;
    static final byte SYS_BOSSREMIND = 12;
    static final byte SYS_SHOWRANK = 13;
    static final byte SYS_GO = 14;
    static final byte SYS_LASTWAVE = 15;
    static final byte SYS_ENEMYREMIND = 16;
    static final byte SYS_CLEARDECK = 17;
    static final byte SYS_WIN = 18;
    static final byte SYS_FAIL = 19;
    static final byte SYS_CHANGEWAVE = 20;
    static final byte SYS_TEACH = 21;
    static final byte SYS_TOUCHME = 22;
    static final byte SYS_SHOP = 23;
    static final byte SYS_SHOWTIMEBAR = 24;
    static final byte SYS_USETOWER = 25;
    static final byte SYS_PAYPOINT = 26;
    static final byte SYS_SURE_RETURN = 27;

    static final byte SYS_NORECORD = 32;
    static final byte SYS_NEWECORD = 33;

    static byte systemEvent;

    public static boolean useOtherButton = false;

    /**
     * True while a reminder such as the info bar is showing; keyReleased then sends every key to
     * the reminder button and ignores the state.
     */
    public static boolean isRmdEvent() {
        return remindEvent != RMD_NULL;
    }

    /**
     * Refuses and returns false while another event is active, so callers must clear the old event
     * first. Otherwise it optionally pauses the level, stores the event and whether other buttons
     * are used, resets Rank.nextDir to -1 and returns true.
     */
    public static boolean setSystemEvent(byte event, boolean useButton, boolean pauseRank) {
        if (isSystemEvent()) {
            System.out.println("event = " + event + ", 系统事件设置失败！当前事件 >> systemEvent = " + systemEvent);
            return false;
        }
        if (pauseRank) {
            Rank.setPause();
        }
        systemEvent = event;
        useOtherButton = useButton;
        Rank.nextDir = -1;
        return true;
    }

    public static byte getSystemEvent() {
        return systemEvent;
    }

    /**
     * Ending an event also removes its system buttons, so the next event starts with none.
     */
    public static void clearSystemEvent() {
        System.out.println("clearSystemEvent");
        systemEvent = SYS_NULL;
        Button.removeSystemButton();

    }

    public static boolean isSystemEvent() {
        return systemEvent != SYS_NULL;
    }

    /**
     * Of all events, only SYS_CHOOSE draws anything from here; it is queued at layer 6000.
     */
    private void systemEventDraw() {

        int x = Map.setOffX, y = Map.setOffY;
        switch (systemEvent) {

            case SYS_CHOOSE:
                chooseDraw(x, y, 6000);
                break;
        }
    }

  
    public static void initTalk(int icon, int offX, int face, String spker, String text, boolean stopWhen, boolean bossI) {
    }


    public static void drawTalk(int x, int y, int layer) {
    }

    static int startIndex;
    static int endIndex;
    static int iconID;
    static int iconPos;
    static int faceID;
    static String speaker;
    static char[][] talkInfo = new char[2][];

    static boolean talkkeyPressed = false;
    void talkCtrl(int hitKey) {

        switch (hitKey) {
            case GCanvas.KEY_OK:
                talkkeyPressed = true;
                break;
        }

    }

    private static void drawSpeaker(int x, int y, int layer) {
    }

    private static void drawHeadIcon(int x, int y, int layer) {
    }

    static void drawTalkBox(int x, int y, int layer) {
    }

    /**
     * Replaces remindButton with one new Button per row. Each row supplies six values to init, in
     * order.
     */
    public static void initRmdButton(int buttonData[][]) {
        int len = buttonData.length;
        remindButton = new Button[len];

        for (int i = 0; i < len; i++) {
            remindButton[i] = new Button();
            remindButton[i].init(buttonData[i][0], buttonData[i][1], buttonData[i][2], buttonData[i][3], buttonData[i][4], buttonData[i][5]);
        }
        System.out.println("GCanvas initRmdButton");

    }
    /**
     * Width of the choose box in rows of strHeight, used as a character count.
     */
    public static final int chooseMax = 7;
    /**
     * Strip width of the curtain effect; the pass effect uses twice this for its cell size.
     */
    static byte side = 15;
    static int choice = 0;
    static byte COL_MAX = 12;
    static byte ROW_MAX = 2;
    static String title;
    static String option[];
    static boolean canUseRS;

    static void initChoose(String str, String str2[], boolean rs) {
    }

    /**
     * Centres a box chooseMax * strHeight + 4 wide and one strHeight row per option tall. The row
     * at choice gets a bar whose colour cycles through four shades, one per frame. option and
     * title must both be set before SYS_CHOOSE is active, as both are dereferenced here.
     */
    public void chooseDraw(int x, int y, int layer) {
        int w = chooseMax * strHeight + 4;
        int h = option.length * strHeight + 4;
        int sx = x + (240 - w) / 2;
        int sy = y + (320 - h) / 2;
        int col[] = {0xff533727, 0xff684531, 0xff7c523a, 0xff684531};
        Tools.addRect(sx + 3, sy + 3 + choice * strHeight, w - 6, (h - 7) / option.length, true, (byte) 0, col[gameTime % col.length], layer);
        for (int i = 0; i < option.length; i++) {
            Tools.addString(option[i], sx + w / 2, sy + 2 + strHeight / 2 + i * strHeight, (byte) 4, i == choice ? 0xffffffff : 0xff000000, layer, 18);
        }

        // The literal text "null", not a null reference, suppresses the title and its talk box.
        if (!title.equals("null")) {

            drawTalkBox(x, y + 320, layer);

            UI.drawString(title, x + 10, y + 320 - 14 * 3, 20, 0xff000000, layer, COL_MAX, (byte) 0);
        }
    }
    /**
     * Current reminder type; RMD_INFO shows the sliding info bar drawn by drawInfo(int,int,int).
     */
    static byte remindEvent;
    static Button[] remindButton;
    static final byte RMD_NULL = 0;
    static final byte RMD_INFO = 1;

    public static void clearRmdEvent() {
        remindEvent = RMD_NULL;
    }
    /**
     * Characters per row assumed when sizing the bar for a single message.
     */
    static public final int INFO_MAX = 9;
    public static byte infoTime = 0;
    private static byte infoTimeMax = 7;
    static char[][][] infoStr;

    private void systemRemindDraw() {
        int x = Map.setOffX, y = Map.setOffY;

        switch (remindEvent) {

            case RMD_INFO:
                drawInfo(x, y, 7000);
                break;
        }
    }

    /**
     * Converts each message into two-row character arrays via UI.changeString, restarts the slide
     * animation, marks the info reminder active and installs one full-screen remind button, so any
     * tap or key dismisses it through the remind path.
     */
    public static void setInfo(String info[]) {
        infoTime = 0;

        int len = info.length;
        infoStr = new char[len][2][];
        for (int i = 0; i < len; i++) {
            UI.changeString(info[i], infoStr[i]);
        }

        remindEvent = RMD_INFO;
        setInfoButton();
    }

    private static void setInfoButton() {
        // Single button covering the whole 240x320 screen; keyReleased's call to
        // UI.remindButtonReleased(10, 10) lands inside it.
        int buttonData[][] = {
            {0, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0}
        };
        initRmdButton(buttonData);
    }
    // Horizontal offsets of the sliding info bar for each animation frame
    int addX[] = {240 / 2, 60, 30, 0, -30, -60, -120, -240};

    /**
     * Draws a translucent bar centred on y + 160 with the messages, sliding in by addX[infoTime].
     * Nothing is drawn until setInfo has filled infoStr.
     */
    public void drawInfo(int x, int y, int layer) {
        if (infoStr == null) {
            return;
        }
        int row = infoStr.length;
        // For a single message the row count comes from the length of its first row, nine
        // characters per row. A 20-character row gives (20 + 8) / 9 = 3 rows, each strHeight + 4
        // high.
        if (row == 1) {
            int len = infoStr[0][0].length;
            row = (len + INFO_MAX - 1) / INFO_MAX;
        }
        int offY = strHeight + 4;
        int h = offY * row;
        int startX = x;
        int startY = y + 160;
        Tools.addRect(startX + addX[infoTime], startY - h / 2 - 3, 240, h + 10, 0, 0, true, (byte) 0, 0x7f7f7f7f, layer);
        int strX = startX + 240 / 2 + addX[infoTime];
        int strY = startY - h / 2 + strHeight / 2;
        for (int i = 0; i < infoStr.length; i++) {
            Tools.addChars(infoStr[i], strX, strY + offY * i, strHeight, offY, infoStr.length == 1 ? INFO_MAX : 99, strHeight, (byte) 3, layer);
        }
        // The slide stops at step 3, where addX is 0 and the bar is centred; the reminder is
        // cleared here only when infoTime equals infoTimeMax.
        if (infoTime != 3) {
            infoTime++;
        }

        if (infoTime == infoTimeMax) {
            clearRmdEvent();
        }
    }
    static byte pauseSt = 0;

    /**
     * Pauses when the canvas becomes visible again, the same way as hideNotify. Both skip the
     * start-up states (id 0 or less), an active message send and an already paused game, remember
     * the state in pauseSt and pause the music.
     */
    public void showNotify() {
        if (gameStatus != ST_PAUSE) {
            if (!Message.sendpp) {
                if (gameStatus > 0) {
                    Sound.pauseCurMusic();
                    pauseSt = gameStatus;
                    gameStatus = ST_PAUSE;

                }
            }
        }
    }

    public void hideNotify() {
        if (gameStatus != ST_PAUSE) {
            if (!Message.sendpp) {
                if (gameStatus > 0) {
                    Sound.pauseCurMusic();
                    pauseSt = gameStatus;
                    gameStatus = ST_PAUSE;

                }
            }
        }
    }

    /**
     * Draws directly through the screen Graphics: black background and two centred lines. The text
     * is red on every third frame and white otherwise.
     */
    void pauseDraw(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(gameTime % 3 == 0 ? 0xff0000 : 0xffffff);
        g.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
        g.drawString("点击屏幕任意位置返回", 120, 180, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Any input in the pause state simply restores the remembered state and resumes the music; the
     * key itself is ignored.
     */
    void pauseCtrl(int hitKey) {
        gameStatus = pauseSt;
        Sound.playCurMusic();
    }


    /**
     * Width of one full-width glyph in the small font; drawMoreGame centres ten of these per line.
     */
    public static int strW = FONT_SMALL.charWidth('字');
    static String[] gameInfo = {"IOS热门塔防游戏完美移植版，立即下载体验水浒108将的铁血柔情！"};
    static int[] moreGameName = {3};

    static byte moreTimeIndex;

    /**
     * Number of rank cells in the ST_CHOOSERANK grid, arranged three per row.
     */
    int rankCount = 9;

    /**
     * Resets the idle countdown, then ignores input during a message send. Presses matter only in
     * a level, where they go to the active event and tutorial or to Rank.keyPress, and in the boss
     * picker, where they start a window press like a touch.
     */
    public void keyPressed(int keyCode) {
        pauseTime = pauseTimeMax;

        if (Message.sendpp) {
            return;
        }

        switch (gameStatus) {
            case ST_RANK:
                // With an event active, SYS_USETOWER forwards direction keys first. The tutorial
                // switch below then runs as well, since the inner break leaves only the event
                // switch. The final return keeps the keys from reaching Rank.keyPress.
                if (isSystemEvent()) {

                    switch (systemEvent) {
                        case SYS_USETOWER:
                            switch (keyCode) {
                                case KEY_2:
                                case KEY_8:
                                case KEY_6:
                                case KEY_4:
                                case KEY_UP:
                                case KEY_DOWN:
                                case KEY_RIGHT:
                                case KEY_LEFT:
                                    Rank.keyPress(keyCode);
                                    break;
                            }
                            break;
                    }
                    // During tutorial 0, confirm presses a system button at the cursor floor for
                    // steps 0, 2 and 3, and at the temporary floor for steps 1 and 4. Tutorial 3
                    // step 4 uses the cursor floor and also passes direction keys to Rank.
                    switch (Rank.teachId) {
                        case Rank.T_BUILDTOWER:
                            switch (keyCode) {
                                case GCanvas.KEY_LS:
                                case GCanvas.KEY_OK:
                                case GCanvas.KEY_5:
                                    switch (Rank.teachIndex) {
                                        case 0:
                                        case 2:
                                        case 3:
                                            UI.systemButtonPressed(Rank.slcFloorX, Rank.slcFloorY);
                                            break;
                                        case 1:
                                        case 4:
                                            UI.systemButtonPressed(Rank.tempSlcFoorX, Rank.tempSlcFoorY);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            break;

                        case Rank.T_OPENSHOP:
                            switch (keyCode) {
                                case KEY_RS:
                                case KEY_OK:
                                case KEY_5:
                                    switch (Rank.teachIndex) {
                                        case 4:
                                            UI.systemButtonPressed(Rank.slcFloorX, Rank.slcFloorY);
                                            break;
                                    }
                                    break;
                                case KEY_2:
                                case KEY_8:
                                case KEY_6:
                                case KEY_4:
                                case KEY_UP:
                                case KEY_DOWN:
                                case KEY_RIGHT:
                                case KEY_LEFT:

                                    Rank.keyPress(keyCode);
                                    break;
                            }
                            break;
                    }

                    return;
                } else {
                    Rank.keyPress(keyCode);
                }
                break;

            // A key press acts like a touch down in place: the drag flag is cleared so the
            // following release counts as a selection, not a swipe.
            case ST_CHOOSEBOSS:
                touchEventAction = ACTION_DOWN;
                window.isDraggedEvent = false;
                window.pressWindow();
                break;
        }
    }

    /**
     * Most actions happen on release. The purchase overlay takes every key while it is open, the
     * pause screen resumes on any key, and an active reminder
     * consumes every key as a tap on its button before the state is looked at.
     */
    public void keyReleased(int keyCode) {
        pauseTime = pauseTimeMax;
        if (Message.sendpp) {
            msg.ctrl_released(keyCode);
            return;
        }
        if (isRmdEvent()) {
            UI.remindButtonReleased(10, 10);
            return;
        }

        switch (gameStatus) {
            case ST_PAUSE:
                pauseCtrl(keyCode);
                break;
            case ST_ISSOUND:
                switch (keyCode) {
                    // The right soft key turns music and sound off before starting track 0.
                    // Confirm keeps them on; both paths set up the menu buttons and fade into
                    // ST_MENU.
                    case KEY_RS:
                        Sound.openMusic = false;
                        Sound.openSound = false;
                        Sound.playmusic(0, -1);
                        UI.initMenuButton();
                        setST(ST_MENU, 1);
                        break;
                    case KEY_OK:
                    case KEY_5:
                    case KEY_LS:
                        Sound.playmusic(0, -1);
                        UI.initMenuButton();
                        setST(ST_MENU, 1);
                        break;
                }
                break;
            case ST_MENU:
                switch (keyCode) {
                    case KEY_OK:
                    case KEY_5:
                    case KEY_LS:
                        // Entry 2 toggles music in place without leaving the menu, entry 6 calls
                        // the download action and entry 7 opens the quit question. The others hand
                        // a transition code to Engine.tonextST.
                        switch (index) {
                            case 0:
                                Engine.tonextST(Engine.SM_MENU_SEASON);
                                break;
                            case 1:
                                Engine.tonextST(Engine.SM_MENU_CHOOSEBOSS);
                                break;
                            case 2:
                                Sound.openMusic = !Sound.openMusic;
                                if (Sound.openMusic) {
                                    Sound.playCurMusic();
                                } else {
                                    Sound.pauseCurMusic();
                                }
                                break;
                            case 3:
                                Engine.tonextST(Engine.SM_MENU_HELP);
                                break;
                            case 4:
                                Engine.tonextST(Engine.SM_MENU_ABOUT);
                                break;
                            case 5:
                                Engine.tonextST(Engine.SM_MENU_MORE);
                                break;
                            case 6:
                                GMIDlet.instance.download();
                                break;
                            case 7:
                                setST(ST_QUIT, 1);
                                UI.initQuitButton(); 
                                break;

                        }


                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        // Left and right wrap around the eight entries: right from 7 goes to 0,
                        // left from 0 goes to 7.
                        if (++index >= menuImageName.length) {
                            index = 0;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (--index < 0) {
                            index = menuImageName.length - 1;
                        }
                        break;
                }
                break;
            case ST_HELP:
                switch (keyCode) {
                    case KEY_LEFT:
                    case KEY_4:
                        // Page index runs from 0 to UI.lastPage, the last page. Right only advances
                        // when there is more than one page, and the arrow motion values are set even
                        // when the page cannot move.
                        if (UI.aboutOrHelepIndex > 0) {
                            UI.aboutOrHelepIndex--;
                        }
                        UI.arrows_AH_LMotion = -5;
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        if (UI.aboutOrHelepIndex < UI.lastPage) {
                            if (UI.lastPage > 0) {
                                UI.aboutOrHelepIndex++;
                            }
                        }
                        UI.arrows_AH_RMotion = 5;
                        break;
                    // Leaving help resets both the page and the page count, so the next visit
                    // starts on page 0.
                    case GCanvas.KEY_RS:
                        Engine.tonextST(Engine.SM_HELP_MENU);
                        UI.aboutOrHelepIndex = 0;
                        UI.lastPage = 0;
                        break;
                }
                break;
            case ST_ABOUT:
                switch (keyCode) {
                    case GCanvas.KEY_RS:
                        Engine.tonextST(Engine.SM_ABOUT_MENU);
                        break;
                }
                break;
            case ST_SEASON:
                switch (keyCode) {
                    case GCanvas.KEY_RS:
                        Engine.tonextST(Engine.SM_SEASON_MENU);
                        break;
                    case GCanvas.KEY_LS:
                    case KEY_5:
                    case KEY_OK:

                        // Only indexes 0 to 3 set a season. Any other value leaves
                        // Engine.gameSeason as it was, and the lock check below then uses that
                        // earlier season.
                        switch (index) {
                            case 0:
                                Engine.gameSeason = Engine.GS_SPRING;
                                break;
                            case 1:
                                Engine.gameSeason = Engine.GS_SUMMER;
                                break;
                            case 2:
                                Engine.gameSeason = Engine.GS_AUTUMN;
                                break;
                            case 3:
                                Engine.gameSeason = Engine.GS_WINTER;
                                break;
                            default:
                                break;
                        }

                        // seasonLock true means the season is open. A closed season shows an info
                        // reminder instead of moving on.
                        if (Engine.seasonLock[Engine.gameSeason]) {
                            Engine.tonextST(Engine.SM_SEASON_CHOOSERANK);
                        } else {
                            String str[] = {"前一大关卡未完成"};
                            setInfo(str);
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        touchEventAction = ACTION_UP;
                        // Keys imitate a swipe. The target page is clamped to 0 and dragWindow[DW_LEN]
                        // - 1, index mirrors it, and releaseWindow animates toward it. With four
                        // pages and nextIndex 3, right leaves it at 3.
                        index = window.nextIndex = Math.min(window.dragWindow[Window.DW_LEN] - 1, Window.nextIndex + 1);
                        System.out.println("Window.nextIndex:" + Window.nextIndex);
                        window.releaseWindow();

                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        touchEventAction = ACTION_UP;
                        index = window.nextIndex = Math.max(0, window.nextIndex - 1);
                        window.releaseWindow();
                        break;

                    default:

                        break;
                }
                break;


            case ST_CHOOSERANK:
                switch (keyCode) {
                    case GCanvas.KEY_LS:
                    case KEY_5:
                    case KEY_OK:
                        // The grid cell and current season give the absolute rank. rankLock true
                        // means playable; a locked rank shows an info reminder.
                        Engine.gameRank = Engine.getGameRank(Engine.gameSeason, index);
                        if (Rank.rankLock[Engine.gameRank]) {
                            Engine.tonextST(Engine.SM_CHOOSERANK_RANK);
                        } else {
                            String str[] = {"前一小关卡未完成"};
                            setInfo(str);
                        }


                        break;

                    case KEY_RIGHT:
                    case KEY_6:
                        // Right and left clamp index to 0..8 without wrapping. Up subtracts 3 only
                        // from rows 1 and 2, and down adds 3 only from rows 0 and 1: index 4 down
                        // gives 7, and index 7 down stays 7.
                        if (++index > rankCount - 1) {
                            index = rankCount - 1;
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        if (--index < 0) {
                            index = 0;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        if (index > rankCount / 3 - 1) {
                            index -= rankCount / 3;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (index < rankCount / 3 * 2) {
                            index += rankCount / 3;
                        }
                        break;
                    case GCanvas.KEY_RS:
                        Engine.tonextST(Engine.SM_CHOOSERANK_SEASON);
                        break;

                }
                break;

            case ST_CHOOSEBOSS:
                switch (keyCode) {
                    case GCanvas.KEY_RS:
                        Engine.tonextST(Engine.SM_CHOOSEBOSS_MENU);
                        break;
                    case GCanvas.KEY_LS:
                    case KEY_5:
                    case KEY_OK:
                        // A confirm that ends a drag is ignored, so releasing after a swipe does
                        // not start a rank.
                        if (window.isDraggedEvent) {
                            break;
                        }
                        Engine.gameRank = Engine.getGameRank(Engine.gameSeason, Window.windowIndex);
                        if (!Rank.rankLock[Engine.gameRank]) {
                            String str[] = {"星星数量未满足"};
                            setInfo(str);
                        } else {
                            Engine.tonextST(Engine.SM_CHOOSEBOSS_RANK);
                        }
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        touchEventAction = ACTION_UP;
                        index = window.nextIndex = Math.min(window.dragWindow[Window.DW_LEN] - 1, Window.nextIndex + 1);
                        window.releaseWindow();
                        break;
                    case KEY_LEFT:
                    case KEY_4:
                        touchEventAction = ACTION_UP;
                        index = window.nextIndex = Math.max(0, window.nextIndex - 1);
                        window.releaseWindow();
                        break;

                }
                break;


            // During an event, keys go to systemButtonReleased and nothing else. Otherwise #
            // toggles the level pause, * changes speed, and every key also reaches
            // Rank.keyReleased.
            case ST_RANK:
                if (isSystemEvent()) {
                    systemButtonReleased(keyCode);
                    return;
                }
                switch (keyCode) {
                    case KEY_POUND:
                        if (Rank.isPause()) {
                            Rank.relievePause();
                        } else {
                            Rank.setPause();
                        }
                        break;
                    case KEY_STAR:
                        // Speed cycles 1 to 2 and 2 back to 1; any other value becomes value + 1,
                        // so 0 becomes 1.
                        Rank.gameSpeed = (byte) (Rank.gameSpeed == 2 ? 1 : (Rank.gameSpeed + 1));
                        break;

                }
                Rank.keyReleased(keyCode);
                break;
            case ST_MORE_GAME:
                switch (keyCode) {
                    case KEY_LEFT:
                    case KEY_4:
                        moreTimeIndex = 0;
                        index = (index == 0 ? moreGameName.length - 1 : index - 1);
                        break;
                    case KEY_RIGHT:
                    case KEY_6:
                        moreTimeIndex = 0;
                        index = (index == moreGameName.length - 1 ? 0 : (index + 1));
                        break;
                    case KEY_LS:
                    case KEY_5:
                        GMIDlet.instance.download(index);
                        break;
                    case GCanvas.KEY_RS:
                        Engine.tonextST(Engine.SM_MORE_MENU);
                        break;
                }
                break;

            // Confirm exits the application. The right soft key returns to the menu at once, with
            // no fade, and setST resets the cursor to entry 0.
            case ST_QUIT:
                switch (keyCode) {
                    case GCanvas.KEY_LS:
                    case GCanvas.KEY_OK:
                    case GCanvas.KEY_5:
                        GMIDlet.quitApp();
                        break;
                    case GCanvas.KEY_RS:
                        setST(ST_MENU, 0);
                        UI.initMenuButton();
                        break;
                }
                break;

            // Confirm clears the event and leaves the level, with challenge mode taking its own
            // target. The right soft key reopens the mid-level menu and returns to ST_RANK without
            // a fade.
            case ST_SURE_RETURN:
                switch (keyCode) {
                    case GCanvas.KEY_OK:
                    case GCanvas.KEY_LS:
                    case GCanvas.KEY_5:
                        clearSystemEvent();
                        if (Engine.isChallengeMode()) {
                            Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
                        } else {
                            Engine.tonextST(Engine.SM_RANK_CHOOSERANK);
                        }


                        break;
                    case GCanvas.KEY_RS:
                        clearSystemEvent();
                        Rank.initMidMenu();
                        setST(ST_RANK, 0);

                        break;
                }
                break;
        }
    }

    /**
     * Handles a released key while a system event is active in a level, dispatching on the event,
     * then on the key, then on Rank's tutorial or menu state where needed.
     */
    public void systemButtonReleased(int hitKey) {
        int event = getSystemEvent();
        switch (event) {

            case SYS_SHOW:
                switch (hitKey) {
                    case KEY_5:
                    case KEY_OK:
                    case KEY_LS:
                        clearSystemEvent();
                        Rank.relievePause();
                        break;
                }
                break;

            case SYS_MIDMENU:
                switch (hitKey) {
                    case KEY_5:
                    case KEY_OK:
                    case KEY_LS:
                        // Mid-level menu with four entries, 0 to 3: resume, Engine.tonextST(SM_RESTART),
                        // return-to-menu confirmation, and a music toggle. Up and down wrap the
                        // entry from 0 to 3 and from 3 to 0.
                        switch (Rank.midMenuIndex) {
                            case 0:
                                Rank.relievePause();
                                clearSystemEvent();
                                systemEvent = SYS_NULL;
                                break;
                            case 1:
                                event = GCanvas.SYS_NULL;
                                Engine.tonextST(Engine.SM_RESTART);

                                break;
                            case 2:
                                setST(ST_SURE_RETURN, 0);
                                // Order matters: initSureReturnButton calls setSystemEvent, which
                                // refuses while SYS_MIDMENU is still set, so the event must be
                                // cleared first.
                                clearSystemEvent();

                                initSureReturnButton();
                                break;
                            case 3:
                                Sound.openMusic = !Sound.openMusic;
                                if (Sound.openMusic) {
                                    Sound.playCurMusic();
                                } else {
                                    Sound.pauseCurMusic();
                                }
                                break;
                        }
                        break;
                    case KEY_UP:
                    case KEY_2:
                        Rank.midMenuIndex--;
                        if (Rank.midMenuIndex < 0) {
                            Rank.midMenuIndex = 3;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        Rank.midMenuIndex++;
                        if (Rank.midMenuIndex > 3) {
                            Rank.midMenuIndex = 0;
                        }
                        break;
                }
                break;


            case SYS_USETOWER:
                switch (hitKey) {
                    case KEY_5:
                    case KEY_OK:
                    case KEY_LS:
                        // Confirm passes the cursor floor coordinates to Rank; direction keys only
                        // move the cursor.
                        Rank.useTowerButtonReleased(Rank.slcFloorX, Rank.slcFloorY);
                        break;
                    case KEY_UP:
                    case KEY_2:
                    case KEY_DOWN:
                    case KEY_8:
                    case KEY_LEFT:
                    case KEY_4:
                    case KEY_RIGHT:
                    case KEY_6:
                        Rank.keyReleased(hitKey);
                        break;
                }
                break;

            case SYS_TEACH:
                // Three gating prompts are checked in order, and each swallows every key but its
                // own. The any-key prompt accepts OK and frees the tutorial. The right-key prompt
                // accepts OK and advances the step. The shop prompt accepts the left soft key,
                // forces teachIndex to 3 and advances.
                if (Rank.showAnyKeyCountinue) {
                    switch (hitKey) {
                        case KEY_OK:
                            Rank.infoTime = 3;
                            Rank.freeTeach();
                            Rank.showAnyKeyCountinue = false;
                            break;
                    }
                    return;
                }

                if (Rank.pressRightKey) {
                    switch (hitKey) {
                        case KEY_OK:
                            Rank.infoTime = 3;
                            Rank.teachButtonReleased();
                            Rank.pressRightKey = false;
                            break;
                    }
                    return;
                }

                if (Rank.shopPressLeftKey) {
                    switch (hitKey) {
                        case KEY_LS:
                            Rank.infoTime = 3;
                            Rank.teachIndex = 3;
                            Rank.teachButtonReleased();
                            Rank.shopPressLeftKey = false;
                            break;
                    }
                    return;
                }


                switch (Rank.teachId) {
                    case Rank.T_BUILDTOWER:
                        switch (hitKey) {
                            case GCanvas.KEY_LS:
                            case GCanvas.KEY_OK:
                            case GCanvas.KEY_5:
                                switch (Rank.teachIndex) {
                                    case 0:
                                    case 2:
                                    case 3:
                                        // Steps 0, 2 and 3 advance only with the map at the origin
                                        // and the cursor on floor (100,100). Step 1 needs the
                                        // temporary floor at (60,100) and step 4 needs it at
                                        // (140,100). Confirms elsewhere are ignored, so the player
                                        // must move there first.
                                        if (Map.setOffX == 0 && Map.setOffY == 0) {
                                            if (Rank.slcFloorX == 100 && Rank.slcFloorY == 100) {
                                                Rank.teachButtonReleased();
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (Rank.tempSlcFoorX == 60 && Rank.tempSlcFoorY == 100) {
                                            Rank.teachButtonReleased();
                                        }
                                        break;
                                    case 4:
                                        if (Rank.tempSlcFoorX == 140 && Rank.tempSlcFoorY == 100) {
                                            Rank.teachButtonReleased();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case KEY_2:
                            case KEY_8:
                            case KEY_6:
                            case KEY_4:
                            case KEY_UP:
                            case KEY_DOWN:
                            case KEY_RIGHT:
                            case KEY_LEFT:
                                Rank.keyReleased(hitKey);
                                break;
                        }
                        break;

                    case Rank.T_OPENSHOP:
                        System.out.println("Rank.teachIndex:" + Rank.teachIndex);
                        switch (hitKey) {
                            case GCanvas.KEY_LS:
                            case GCanvas.KEY_OK:
                            case GCanvas.KEY_5:
                                switch (Rank.teachIndex) {
                                    case 4:
                                        System.out.println("Rank.slcFloorX:" + Rank.slcFloorX);
                                        System.out.println("Rank.slcFloorY:" + Rank.slcFloorY);
                                        // Tutorial 3 step 4 advances only with the cursor on floor
                                        // (260,260).
                                        if (Rank.slcFloorX == 260 && Rank.slcFloorY == 260) {
                                            Rank.teachButtonReleased();
                                        }
                                        break;
                                }
                                break;

                            case KEY_2:
                            case KEY_8:
                            case KEY_6:
                            case KEY_4:
                            case KEY_UP:
                            case KEY_DOWN:
                            case KEY_RIGHT:
                            case KEY_LEFT:
                                Rank.keyReleased(hitKey);
                                System.out.println(",,,,,,Rank.isSelectedFloor" + Rank.isSelectedFloor);
                                break;
                        }
                        break;

                    // Tutorial 6 step 0 ends the tutorial on the right soft key; other keys are
                    // ignored.
                    case Rank.T_TOUCHGIFT:
                        switch (Rank.teachIndex) {
                            case 0:
                                switch (hitKey) {
                                    case KEY_RS:
                                        Rank.freeTeach();
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
            case SYS_SHOP:
                switch (hitKey) {
                    case KEY_RS:
                        Rank.freeShop();
                        break;
                    case KEY_LS:
                    case KEY_5:
                    case KEY_OK:

                        Rank.useShop();
                        break;

                    // Shop focus moves up and down within 0 and shopNum.length - 1 without
                    // wrapping.
                    case KEY_UP:
                    case KEY_2:
                        if (--Rank.shopFocus < 0) {
                            Rank.shopFocus = 0;
                        }
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        if (++Rank.shopFocus >= Rank.shopNum.length) {
                            Rank.shopFocus = Rank.shopNum.length - 1;
                        }
                        break;
                }
                break;

            case SYS_WIN:
                switch (hitKey) {
                    case KEY_RS:
                        clearSystemEvent();
                        if (Engine.isChallengeMode()) {
                            Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
                        } else {
                            Engine.tonextST(Engine.SM_RANK_CHOOSERANK);
                        }
                        break;
                    case KEY_LS:
                    case KEY_OK:
                        clearSystemEvent();
                        // Confirm moves to the next rank. If it is still within the season and
                        // unlocked, Engine.tonextST(SM_RANK_RANK) is used. Otherwise the season advances,
                        // capped at 3, the map scroll is reset and the game returns to a picker,
                        // the challenge one in challenge mode.
                        Engine.gameRank++;
                        if (Engine.getRankIndex() < Engine.rankLenght() && Rank.rankLock[Engine.gameRank]) {

                            Engine.tonextST(Engine.SM_RANK_RANK);

                        } else {
                            if (Engine.gameSeason < Engine.GS_WINTER) {
                                Engine.gameSeason++;
                            }

                            if (Engine.isChallengeMode()) {
                                Map.setOffX = 0;
                                Map.setOffY = 0;
                                Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
                            } else {
                                Map.setOffX = 0;
                                Map.setOffY = 0;
                                Engine.tonextST(Engine.SM_RANK_SEASON);
                            }
                        }

                        // Both window indexes are set to 3 on this path whichever branch ran, so
                        // the next picker opens on page 3.
                        Window.nextIndex = 3;
                        Window.windowIndex = 3;
                        break;
                }
                break;
            case SYS_FAIL:
                switch (hitKey) {
                    case KEY_RS:
                        clearSystemEvent();
                        if (Engine.isChallengeMode()) {
                            Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
                        } else {
                            Engine.tonextST(Engine.SM_RANK_CHOOSERANK);
                        }
                        break;
                    case KEY_LS:
                    case KEY_OK:
                        clearSystemEvent();

                        // Confirm after a failure clears the event, calls Engine.tonextST(SM_RESTART) and
                        // resets Rank.rankStatus to 0; the right soft key leaves the level as the
                        // win screen does.
                        Engine.tonextST(Engine.SM_RESTART);

                        Rank.rankStatus = Rank.RST_CURSORMOVE;
                        break;
                }
                break;
        }
    }


    /**
     * Activates SYS_SURE_RETURN and lays out two 100x40 buttons along y 280, at x 0 and x 140.
     * Engine.sysBn must already hold at least two buttons, which are re-initialised with ids 0 and
     * 1.
     */
    public static void initSureReturnButton() {
        GCanvas.setSystemEvent(GCanvas.SYS_SURE_RETURN, false, false);
        int sysButtonDate[][] = {
            {0, 280, 100, 40},
            {140, 280, 100, 40},};

        for (int i = 0; i < sysButtonDate.length; i++) {
            Engine.sysBn[i].init(i, sysButtonDate[i][0], sysButtonDate[i][1],
                    sysButtonDate[i][2], sysButtonDate[i][3], 0);
        }
    }

    /**
     * Resets the idle countdown. In the two drag-window pickers it records the press point as both
     * start and current position, folds any earlier move into mwx and mwy, clears the drag flag
     * and starts a window press. Every press then also goes to UI.
     */
    public void pointerPressed(int x, int y) {
        pauseTime = pauseTimeMax;

        // Any exception from the window or UI handlers is caught and logged, so it does not leave
        // this callback.
        try {
            if (gameStatus == ST_CHOOSEBOSS || gameStatus == ST_SEASON) {
                touchEventAction = ACTION_DOWN;

                window.px = window.dx = x;
                window.py = window.dy = y;

                if (window.mx > 0 || window.my > 0) {
                    window.mwx += window.mx;
                    window.mwy += window.my;
                }
                window.isDraggedEvent = false;
                window.pressWindow();
            }
            UI.ctrlGame_Pressed(x, y);
        } catch (Exception e) {
            System.out.println("执行keyPressed出错");
        }
    }

    /**
     * In the drag-window pickers a release records the end point and lets releaseWindow settle on
     * a page. UI always receives the release as well.
     */
    public void pointerReleased(int x, int y) {
        pauseTime = pauseTimeMax;
        try {
            if (gameStatus == ST_CHOOSEBOSS || gameStatus == ST_SEASON) {
                touchEventAction = ACTION_UP;
                window.dx = x;
                window.dy = y;
                window.releaseWindow();
            }
            UI.ctrlGame_Released(x, y);
        } catch (Exception e) {
            System.out.println("执行keyReleased出错");
        }
    }
    /**
     * In the drag-window pickers a drag updates the current point and the distance from the press
     * point that Window reads; UI receives every drag regardless of state.
     */
    public void pointerDragged(int x, int y) {
        pauseTime = pauseTimeMax;
        if (gameStatus == ST_CHOOSEBOSS || gameStatus == ST_SEASON) {
            touchEventAction = ACTION_MOVE;
            window.dx = x;
            window.dy = y;
            window.mx = window.dx - window.px;
            window.my = window.dy - window.py;

            // Only treat the gesture as a drag after it moves more than 5 pixels
            if (!window.isDraggedEvent && Math.abs(window.mx) > 5) {
                window.isDraggedEvent = true;
            }
        }
        UI.ctrlGame_Dragged(x, y);
    }
}

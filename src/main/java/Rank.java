/*
 * Runs one tower-defence level as static state. Towers sit in a fixed array and enemies are built
 * from queued group data. Decks, bullets and a tile cursor share the same state. Each frame run()
 * advances the script, camera, towers, enemies, draw order, decks, bullets and the challenge
 * timer, then tests the script's wait conditions. paint() queues images through Tools with layer
 * numbers. Key presses and releases are routed by rankStatus, and the active GCanvas system event
 * picks the overlay to draw. Overlays end by clearing the event, lifting the pause or calling
 * finish(), which resumes the waiting script Event. Winning computes stars, unlocks ranks and
 * saves the record.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 关卡类
 */
public final class Rank {
    /**
     * Set by the constructor and read by the static methods for sysBn buttons, soldier and bullet
     * tables, so a Rank must be constructed before any of those methods run.
     */
    static Engine engine;

//--------------------------Start   [关卡属性]------------------------
    static byte rankID;
    /**
     * Level name, map file and decoration file, resolved from script expressions by initRank;
     * init() passes the two data names to Map.createMap.
     */
    static String rankName;
    static String mapDat;
    static String decDat;
    /**
     * Copied into Map.weatherId by init().
     */
    static byte weather;
    /**
     * Index into playRankMusic's track table; a negative value means no music.
     */
    static byte rankMusic;
    /**
     * Spent by putTower (clamped at zero), refunded by sellTower and raised by 100 per coin in
     * drawBuyMoney; useShop refuses the money item at 5000 or more.
     */
    static int money;
    /**
     * initRank stores it after a cast to short, so script values are truncated to 16 bits;
     * checkRes compares it with res[1].
     */
    static int energy;
    static boolean energyChanged = false;
    /**
     * In normal mode it rises when drawChangeRank's count-up ends; in challenge mode
     * initChangeRank raises it at once. The start marker shows waveMax - curWave, and endless data
     * uses its parity to pick path 0 or 1.
     */
    static int curWave = 0;
    static int waveMax;
    /**
     * Home life in normal mode; in challenge mode it is the remaining time, which runTime lowers
     * by one every 24 frames at speed 1.
     */
    static int curHomeHp;
    /**
     * Taken from the level script, or from Data.rankTime in challenge mode; getScore and the time
     * bar both scale against it.
     */
    static int homeHpMax;
    /**
     * Level rewards read from the script; awardExp is not set in initRank.
     */
    static int awardExp;
    static int awardMoney;
    // 关卡历史最高分
    static int[] highScore;
    // 所有已解锁关卡的最高分总和
    static int allScore;
    // 玩家关卡解锁数据
    static boolean[] rankLock;
    // 玩家通关木屋关卡数据
    static boolean[] clearDeck;

    // 关卡当前得分
    static int curScore;
    // 关卡获得的木屋数目
    static int curDeck;
    // 关卡木屋总数
    static int deckMax;

    //--------------------------Start   [创建表]------------------------
    static short[] enemyID;
    /**
     * Parallel to enemyID and image: one entry per enemy type from initEnemyData. createEnemy
     * reads all three with the same type index.
     */
    static String[] enemyNames;
    /**
     * Each entry must parse as an integer, because createEnemy passes it through Integer.parseInt;
     * initSpriteRes also loads it as an image name.
     */
    static String[] image;
    /**
     * @field 暂停游戏
     */
    private static boolean pause;
    /**
     * Second pause flag that relieveSparePause clears on its own while pause stays set; the shop
     * uses it so enemies stop while the shop is open.
     */
    private static boolean enemyPause;
    // 当前路线
    static short[][][] path;
    /**
     * Cleared by showEnemy() once every enemy's sprite is in ST_MOVE.
     */
    static boolean showEnemy = false;
    /**
     * One slot per enemy across all queued groups, stored group after group in queue order;
     * enemyArray holds each group's count, so prefix sums over it give each group's slice.
     */
    static EnemyTD[] enemy;
    // 敌人对象显示层级顺序处理的数组
    static int[] enemySort;
//--------------------------End   [创建表]--------------------------

    static byte gameSpeed = 1;
    /**
     * Allocated with 96 slots in init(); a null slot is free, and getEmptyTowerIndex hands out the
     * first one.
     */
    static Tower[] tower;
    static Deck[] deck;
    static short deckHp;

    /**
     * Scalars set by initRank; unlocked_rank holds the next rank in risk mode and is empty
     * otherwise.
     */
    static short awardEquip_perfect;
    static short[] unlocked_rank;
    /**
     * Starts as the level's opening money in init() and grows by each enemy's getMoney in
     * createEnemy.
     */
    static int baseMoney;

    // 是否金币不足
    public static boolean noEnoughMoney = false;
    //--------------------------Start   [关卡状态]--------------------------
    // 点亮的图标花费
    static final byte NEEDSTAR = 9;

    final static byte CURSORSIZE = 32;
    /**
     * Direction codes are 0 up, 1 right, 2 down, 3 left, with -1 meaning no key held. Key handlers
     * write nextDir, and cursorMove copies it into dir.
     */
    static byte dir;
    static byte nextDir = -1;

    // 关卡状态机
    static final byte RST_CURSORMOVE = 0;
    /**
     * Only RST_CURSORMOVE, RST_CREATE and RST_UPDATE are handled by keyPress and keyReleased; in
     * any other state keys do nothing.
     */
    static final byte RST_CREATE = 1;
    static final byte RST_RANKINFO = 2;
    static final byte RST_ENEMYFROM = 3;
    // 升级或卖出期间
    static final byte RST_UPDATE = 4;
    static final byte RST_SELL = 5;
    static final byte RST_USESKILL = 6;
    static final byte RST_SKILLEFFECT = 7;
    static final byte RST_MIDMENU = 8;
    static final byte RST_FAILFROM = 9;
    static final byte RST_VS = 10;
    /**
     * init() and every finished create or upgrade action return it to RST_CURSORMOVE.
     */
    static byte rankStatus = RST_CURSORMOVE;


//--------------------------End   [关卡状态]--------------------------
    //--------------------------End   [关卡属性]---------------------------
    // 字体
    protected static final Font FONT_SMALL = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * Font.getFont with face 0 and style 0 picks the system face in plain style; only the size
     * differs.
     */
    protected static final Font FONT_MEDIUM = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    protected static final Font FONT_LARGE = Font.getFont(0, 0, Font.SIZE_LARGE);
    /**
     * Line pitch for the small font plus one pixel; drawInfo spaces text rows by it.
     */
    public static int strHeight = Rank.FONT_SMALL.getHeight() + 1;
    public static int strWidth = Rank.FONT_SMALL.charWidth('字');

    /**
     * Stores the engine in the static field, so every Rank shares the engine of the last one
     * built; shop item counts are reset here as well.
     */
    public Rank(Engine eg) {
        engine = eg;
        initShopNum();
    }

    /**
     * Sizes the per-rank tables to startRank plus the sum of rankLen. For example, startRank 0 and
     * rankLen {8, 8} give 16 entries. The new arrays replace any earlier scores and locks.
     */
    static void initRankData(int startRank, short[] rankLen) {
        int len = startRank;
        for (int i = 0; i < rankLen.length; i++) {
            len += rankLen[i];
        }
        highScore = new int[len];
        rankLock = new boolean[len];
        clearDeck = new boolean[len];
        // Only the starting rank is unlocked; the new boolean arrays are otherwise false.
        rankLock[startRank] = true;
    }

    /**
     * Not changed by openAllRank or lockAllRank.
     */
    static boolean openAll = false;

    /**
     * Unlocks every season and every rank in place, keeping scores.
     */
    static void openAllRank() {
        for (int i = 0; i < Engine.seasonLock.length; i++) {
            Engine.seasonLock[i] = true;
        }
        for (int i = 0; i < rankLock.length; i++) {
            rankLock[i] = true;
        }
    }

    /**
     * Re-locks everything except season 0 and the rank at Engine.startRank.
     */
    static void lockAllRank() {
        for (int i = 0; i < Engine.seasonLock.length; i++) {
            Engine.seasonLock[i] = i == 0;
        }
        for (int i = 0; i < rankLock.length; i++) {
            rankLock[i] = i == Engine.startRank;
        }
    }

    /**
     * Drops the level-sized tables so the next level rebuilds them; the bullet and effect lists
     * are replaced with new empty vectors.
     */
    static void free() {
        enemyID = null;
        enemyNames = null;
        image = null;
        path = null;
        tower = null;
        enemy = null;
        deck = null;
        freeBullet();
        Effect.EffectV = new Vector();
    }

    /**
     * True when either pause flag is set or Message.sendpp is true; bullets, enemy sorting and the
     * challenge timer all stop on it.
     */
    public static boolean isPause() {
        return enemyPause || pause || Message.sendpp;
    }

    public static void setPause() {
        pause = true;
    }

    public static void setSparePause() {
        enemyPause = true;
    }

    /**
     * Refuses while Message.sendpp is set and returns false, leaving enemyPause on; otherwise it
     * clears only enemyPause.
     */
    public static boolean relieveSparePause() {
        if (Message.sendpp) {
            return false;
        }
        enemyPause = false;
        return true;
    }

    /**
     * Clears both pause flags unless Message.sendpp is set, in which case nothing changes and
     * false is returned.
     */
    public static boolean relievePause() {
        if (Message.sendpp) {
            return false;
        }
        pause = false;
        enemyPause = false;
        return true;
    }

    /**
     * The level script only advances when there is no spare pause, no pending message, no open
     * system event and no create or drag in progress, and the home still has life. The later steps
     * run every frame. Enemies move before runEnemySort, so draw order reflects this frame's
     * positions. checkWaveOver runs after enemies update, and the script-wait checks come before
     * cursorMove.
     */
    public void run() {
        if (!enemyPause && !Message.sendpp
                && curHomeHp > 0 && !GCanvas.isSystemEvent() && !isCreateing && !isDraggingSkill) {
            Script.runScript();
        }
        moveSrceen();
        runTower();
        runEnemy();
        runEnemySort();
        runDeck();
        Engine.screenShake();
        checkWaveOver();
        runBullet();
        runTime();
        checkCreated();
        checkReleasedButton();
        checkSelected();
        checkRes();
        cursorMove();
    }

    /**
     * Follows the cursor while the user has control and the map isn't panning, then hands the
     * target to Map.moveSrceen.
     */
    void moveScreen() {
        if (!Map.isMoveScreen && Script.isUserCtrl) {
            posX = slcFloorX;
            posY = slcFloorY;
        }
        Engine.map.moveSrceen(posX, posY);
    }

    /**
     * Draws nothing unless GCanvas is in the rank state. Most calls queue images with a layer
     * number through Tools; g is only handed to the bullets.
     */
    public void paint(Graphics g) {
        if (GCanvas.gameStatus != GCanvas.ST_RANK) {
            return;
        }
        showStart();
        Engine.map.panit(g);
        drawTower();
        drawEnemy();
        drawPutTower();
        drawDeck();
        drawRankUI();
        drawStartAndHome();
        drawGradualMask();
        drawBuy();
        drawNotPut();
        drawBullet(g);
        drawTimeBar();
        drawTowerSell();
        drawTouchMe(4000);
        drawCtrlTower();
        drawSystemEvent();
    }

    /**
     * 为三组光标图形进行显示设置的 数组
     */

    int[][] array_curror = {{1, 9, 52, 52},
    {55, 6, 58, 58},
    {115, 1, 68, 68}};

    //控制塔的光标图形
    public void drawCtrlTower() {
        // When the secondary highlight sits on the cursor, only a two-frame blink is drawn,
        // changing every 3 frames. Otherwise the three-frame cursor is drawn at the cursor and the
        // blink at the secondary position on layer 5000.
        if (tempSlcFoorX == slcFloorX && tempSlcFoorY == slcFloorY) {
            Tools.addImage(0, 82, slcFloorX, slcFloorY, (GCanvas.gameTime / 3 % 2 == 0) ? 0 : 40, 0, 40, 40, iconScale, iconScale, (byte) 4, (byte) 0, 999);
        } else {
            // array_curror rows are clip rectangles; gameTime / 4 % 3 steps through the three
            // every four frames.
            Tools.addImage(0, 8, slcFloorX, slcFloorY, array_curror[GCanvas.gameTime / 4 % 3], (byte) 4, (byte) 0, 999);
            Tools.addImage(0, 82, tempSlcFoorX, tempSlcFoorY, (GCanvas.gameTime / 3 % 2 == 0) ? 0 : 40, 0, 40, 40, iconScale, iconScale, (byte) 4, (byte) 0, 5000);
        }
    }

    //---采集

    private static int deadIndex = -1, deadX, deadY;

    /**
     * Starts the sell animation at map position (x, y); drawTowerSell plays it from index 0.
     */
    static void initTowerSell(int x, int y) {
        deadIndex = 0;
        deadX = x;
        deadY = y;
    }

    /**
     * Plays nine frames. Indexes 0 to 3 show clip frames 0 to 3. Indexes 4 to 8 hold frame 3 while
     * the ALPHA index falls by 4 per frame, from (8-4)*20/5 = 16 down to 0. At index 9 the
     * animation stops and deadIndex returns to -1.
     */
    void drawTowerSell() {
        if (deadIndex == -1) {
            return;
        }
        int lev = 2000;
        int alf = 0;
        if (deadIndex > 8) {
            deadIndex = -1;
            return;
        }
        if (deadIndex > 3) {
            alf = Tools.ALPHA[(8 - deadIndex) * 20 / 5];
        }
        int index = Math.min(3, deadIndex);
        Tools.addImage(0, 50, deadX, deadY, index * 84, 0, 84, 84, alf,
                (byte) 4, (byte) 0, lev);
        deadIndex++;
    }


////--------------------------------------Start   [系统按键]------------------------------------------

    static int cursorIndex;
    /**
     * Frames between repeated steps while a direction is held. It starts at 8 and drops by one
     * after each repeat down to 1, so a held key speeds up.
     */
    static byte cursorDaly;

    // 重置光标
    static void resetCursor() {
        cursorIndex = 0;
        cursorDaly = 8;
    }

    /**
     * Pressing right sets nextDir to 1. On the next frame dir differs, so the cursor moves one
     * tile at once and the delay resets to 8. After 8 more held frames it moves again and the
     * delay becomes 7, and so on. System events other than SYS_USETOWER freeze the cursor. Any
     * state other than RST_CURSORMOVE drops the held direction.
     */
    static void cursorMove() {
        if (GCanvas.isSystemEvent() && GCanvas.getSystemEvent() != GCanvas.SYS_USETOWER) {
            return;
        }
        if (rankStatus != Rank.RST_CURSORMOVE) {
            nextDir = -1;
            resetCursor();
            return;
        }
        boolean isMove = false;
        if (nextDir != dir) {
            dir = nextDir;
            isMove = true;
            resetCursor();
        } else if (++cursorIndex >= cursorDaly) {
            cursorIndex = 0;
            if (cursorDaly > 1) {
                cursorDaly--;
            }
            isMove = true;
        }
        if (!isMove) {
            return;
        }
        // Each step moves one tile; a dir of -1 falls to default and only the clamping below runs.
        switch (dir) {
            case 0:
                slcFloorY -= Map.tileHight;
                break;
            case 1:
                slcFloorX += Map.tileWidth;
                break;
            case 2:
                slcFloorY += Map.tileHight;
                break;
            case 3:
                slcFloorX -= Map.tileWidth;
                break;
            default:
                break;
        }
        // Keeps the cursor centre at least half a tile inside the map on both axes and pulls the
        // secondary highlight along. With 40-pixel tiles on a 480-wide map, x stays in 20..460.
        tempSlcFoorX = slcFloorX = (short) Math.max(Map.tileWidth / 2, slcFloorX);
        tempSlcFoorX = slcFloorX = (short) Math.min(Map.mapW - Map.tileWidth / 2, slcFloorX);
        tempSlcFoorY = slcFloorY = (short) Math.max(Map.tileHight / 2, slcFloorY);
        tempSlcFoorY = slcFloorY = (short) Math.min(Map.mapH - Map.tileHight / 2, slcFloorY);
    }

    static boolean moveCursor = false;
    static int moveCursorKey = -1;

    // 系统按键事件
    static int createIndex;
    static final byte SOLDIERMAX = 5;
    /**
     * Focused button in the mid menu; drawMidButton outlines the button whose draw position equals
     * it.
     */
    static byte midMenuIndex;

    // 光标状态下的按键按下
    static void ctrlCursor(int keyCode) {
        switch (keyCode) {
            case GCanvas.KEY_UP:
            case GCanvas.KEY_2:
                nextDir = 0;
                break;
            case GCanvas.KEY_RIGHT:
            case GCanvas.KEY_6:
                nextDir = 1;
                break;
            case GCanvas.KEY_DOWN:
            case GCanvas.KEY_8:
                nextDir = 2;
                break;
            case GCanvas.KEY_LEFT:
            case GCanvas.KEY_4:
                nextDir = 3;
                break;
            case GCanvas.KEY_OK:
            case GCanvas.KEY_5:
                UI.ctrlGame_Pressed(slcFloorX, slcFloorY);
                if (UI.decideCanSellOrUpdataPress(slcFloorX, slcFloorY)) {
                    System.out.println("升级或者卖出");
                    break;
                }
                // UI buttons use screen coordinates, so the camera offset is subtracted from the
                // map position.
                UI.buttonPressed(slcFloorX - Map.setOffX, slcFloorY - Map.setOffY);
                break;
            default:
                break;
        }
    }

    /**
     * 升级小塔
     */
    static void ctrlUpData(int keyCode) {
        switch (keyCode) {
            case GCanvas.KEY_OK:
            case GCanvas.KEY_5:
                UI.decideCanSellOrUpdataPress(tempSlcFoorX, tempSlcFoorY);
                System.out.println("UI.useSell ||UI.useUpdata:" + UI.useSell + "  " + UI.useUpdata);
                break;
            default:
                break;
        }
    }

    /**
     * Direction keys move the secondary highlight one tile, but only onto the cursor tile itself
     * or onto a tile UI reports as a sell or upgrade option. LS and OK confirm the option, and RS
     * cancels the tower selection. Both return to cursor mode with the highlight realigned.
     */
    static void ctrlReleasedUpData(int keyCode) {
        switch (keyCode) {
            case GCanvas.KEY_RIGHT:
            case GCanvas.KEY_6:
                if (tempSlcFoorX + Map.tileWidth == slcFloorX && slcFloorY == tempSlcFoorY || UI.decideCanSellOrUpdataPress(tempSlcFoorX + Map.tileWidth, tempSlcFoorY)) {
                    tempSlcFoorX += Map.tileWidth;
                }
                break;
            //---
            case GCanvas.KEY_LEFT:
            case GCanvas.KEY_4:
                if (tempSlcFoorX - Map.tileWidth == slcFloorX && slcFloorY == tempSlcFoorY || UI.decideCanSellOrUpdataPress(tempSlcFoorX - Map.tileWidth, tempSlcFoorY)) {
                    tempSlcFoorX -= Map.tileWidth;
                }
                break;
            case GCanvas.KEY_DOWN:
            case GCanvas.KEY_8:
                if (slcFloorX == tempSlcFoorX && tempSlcFoorY + Map.tileHight == slcFloorY || UI.decideCanSellOrUpdataPress(tempSlcFoorX, tempSlcFoorY + Map.tileHight)) {
                    tempSlcFoorY += Map.tileHight;
                }
                break;
            case GCanvas.KEY_UP:
            case GCanvas.KEY_2:
                if (slcFloorX == tempSlcFoorX && tempSlcFoorY - Map.tileHight == slcFloorY || UI.decideCanSellOrUpdataPress(tempSlcFoorX, tempSlcFoorY - Map.tileHight)) {
                    tempSlcFoorY -= Map.tileHight;
                }
                break;
            case GCanvas.KEY_LS:
            case GCanvas.KEY_OK:
            case GCanvas.KEY_5:
                UI.decideCanSellOrUpdataRealsed();
                rankStatus = RST_CURSORMOVE;
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                break;
            case GCanvas.KEY_RS:
                selectUnitReleased();
                rankStatus = RST_CURSORMOVE;
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                break;
            default:
                break;
        }
    }

    /**
     * Presses in states other than these three are ignored.
     */
    static void keyPress(int keyCode) {
        switch (rankStatus) {
            case RST_CURSORMOVE:
                ctrlCursor(keyCode);
                break;
            case RST_CREATE:
                ctrlCreate(keyCode);
                break;
            case RST_UPDATE:
                ctrlUpData(keyCode);
                break;
        }
    }

    static void keyReleased(int keyCode) {
        switch (rankStatus) {
            case RST_CURSORMOVE:
                ctrlReleasedCursor(keyCode);
                break;
            case RST_CREATE:
                ctrlReleasedCreate(keyCode);
                break;
            case RST_UPDATE:
                ctrlReleasedUpData(keyCode);
                break;
        }
    }

    /**
     * Any release stops auto-repeat. On OK it checks in order: a pending sell or upgrade option,
     * enemy or deck focus, then a tower or floor under the cursor, which enters create or upgrade
     * mode. The early returns skip the final realignment of the secondary highlight. LS opens the
     * mid menu and RS opens the shop.
     */
    static void ctrlReleasedCursor(int keyCode) {
        nextDir = -1;
        resetCursor();
        switch (keyCode) {
            case GCanvas.KEY_OK:
            case GCanvas.KEY_5:
                if (UI.decideCanSellOrUpdataRealsed()) {
                    rankStatus = RST_UPDATE;
                    return;
                }
                if (selectFocus(slcFloorX - Map.setOffX, slcFloorY - Map.setOffY)) {
                    return;
                }
                // The previous tower selection is released before the new tile is tested, so only
                // one tower is marked at a time.
                selectUnitReleased();
                selectUnit(slcFloorX - Map.setOffX, slcFloorY - Map.setOffY);
                if (isSelectedFloor) {
                    rankStatus = RST_CREATE;
                    return;
                }
                if (isSelectedTower) {
                    rankStatus = RST_UPDATE;
                    return;
                }
                break;
            case GCanvas.KEY_LS:
                initMidMenu();
                break;
            case GCanvas.KEY_RS:// 采购界面
                initShop();
                break;
            default:
                break;
        }
        tempSlcFoorX = slcFloorX;
        tempSlcFoorY = slcFloorY;
    }


    //------------------Start   [系统 光标控制 ](Create)--------------------

    static void ctrlCreate(int key) {
        switch (key) {
            default:
                return;
        }
    }

    /**
     * RS returns to cursor mode and tries to build at the cursor whether or not a build follows.
     * OK and LS build at the highlighted icon. They leave create mode when a tower is built or the
     * highlight is back on the cursor tile, so OK on the empty floor cancels. Direction keys step
     * between adjacent icons accepted by UI and the cursor tile.
     */
    static void ctrlReleasedCreate(int key) {
        switch (key) {
            case GCanvas.KEY_RS:
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                rankStatus = RST_CURSORMOVE;
                createAndPutNewTower(tempSlcFoorX - Map.setOffX, tempSlcFoorY - Map.setOffY);
                break;
            case GCanvas.KEY_LS:
            case GCanvas.KEY_OK:
            case GCanvas.KEY_5:
                // Evaluation order matters: createAndPutNewTower runs first and may build; the
                // tile comparison is only checked when it returns false.
                if (isSelectedFloor && (createAndPutNewTower(tempSlcFoorX - Map.setOffX, tempSlcFoorY - Map.setOffY)
                        || (tempSlcFoorX == slcFloorX && tempSlcFoorY == slcFloorY))) {
                    tempSlcFoorX = slcFloorX;
                    tempSlcFoorY = slcFloorY;
                    rankStatus = RST_CURSORMOVE;
                }
                break;
            //---
            case GCanvas.KEY_RIGHT:
            case GCanvas.KEY_6:
                if (tempSlcFoorX + Map.tileWidth == slcFloorX && slcFloorY == tempSlcFoorY || UI.decideCreateTowerRealsed2(tempSlcFoorX + Map.tileWidth, tempSlcFoorY)) {
                    tempSlcFoorX += Map.tileWidth;
                }
                isSelectedFloor = true;
                break;
            //---
            case GCanvas.KEY_LEFT:
            case GCanvas.KEY_4:
                if (tempSlcFoorX - Map.tileWidth == slcFloorX && slcFloorY == tempSlcFoorY || UI.decideCreateTowerRealsed2(tempSlcFoorX - Map.tileWidth, tempSlcFoorY)) {
                    tempSlcFoorX -= Map.tileWidth;
                }
                isSelectedFloor = true;
                break;
            case GCanvas.KEY_DOWN:
            case GCanvas.KEY_8:
                if (slcFloorX == tempSlcFoorX && tempSlcFoorY + Map.tileHight == slcFloorY || UI.decideCreateTowerRealsed2(tempSlcFoorX, tempSlcFoorY + Map.tileHight)) {
                    tempSlcFoorY += Map.tileHight;
                }
                isSelectedFloor = true;
                break;
            case GCanvas.KEY_UP:
            case GCanvas.KEY_2:
                if (slcFloorX == tempSlcFoorX && tempSlcFoorY - Map.tileHight == slcFloorY || UI.decideCreateTowerRealsed2(tempSlcFoorX, tempSlcFoorY - Map.tileHight)) {
                    tempSlcFoorY -= Map.tileHight;
                }
                isSelectedFloor = true;
                break;

            default:
                break;
        }
    }

    /**
     * Each row is {x, y, w, h, unused}; init receives index, the first four values and a zero.
     * midMenuIndex resets so the first drawn entry is outlined.
     */
    private static void initMidMenuButton(){
        System.out.println("Rank initMidMenuButton");
        midMenuIndex = 0;
        int[][] sysBnData = {{50, 125, 140, 50, 0}, {50, 175, 140, 50, 0}, {50, 75, 140, 50, 0}, {93, 225, 55, 55, 0}};
        for(int i=0; i < sysBnData.length; i++){
            engine.sysBn[i].init(
                    i,
                    sysBnData[i][0],
                    sysBnData[i][1],
                    sysBnData[i][2],
                    sysBnData[i][3],
                    0
            );
        }
    }

    /**
     * Two buttons side by side at y 202, used by both the win and fail screens.
     */
    private static void initPassButton(){
        System.out.println("Rank initPassButton 重新开始  退出");
        short[][] sysBnData = {
                {5, 202, 115, 46, 0}, {120, 202, 115, 46, 0}
        };
        for(int i=0; i < sysBnData.length; i++){
            engine.sysBn[i].init(
                    i,
                    sysBnData[i][0],
                    sysBnData[i][1],
                    sysBnData[i][2],
                    sysBnData[i][3],
                    0
            );
        }
    }

    /**
     * buttonIndex lists which sysBn entries to draw and in what order; strImg and bgImg are read
     * by draw position i. When strImg is twice buttonIndex's length, its second half holds the
     * pressed images. A bgImg entry of -1 skips that background. Events not listed leave
     * buttonIndex null and draw no buttons.
     */
    private void drawMidButton(int systemEvent, int layer){
        byte[] buttonIndex = null;
        byte[] strImg = null;
        byte[] bgImg = null;
        // Starts as rows of nulls sized to sysBn, so events that set no clip draw whole images.
        byte[][] strClip = new byte[engine.sysBn.length][];
        byte[][] bgClip = new byte[engine.sysBn.length][];

        //------------------------------------------|
        int allScale = 1;
        int alf = 0;
        //------------------------------------------|

        switch (systemEvent) {
            case GCanvas.SYS_SHOW:
                buttonIndex = new byte[]{0};
                bgImg = new byte[]{20, 20};
                break;
            case GCanvas.SYS_MIDMENU:
                buttonIndex = new byte[]{2, 0, 1, 3};
                strImg = new byte[]{11, 17, 16, 25};
                bgImg = new byte[]{19, 19, 19, -1, 19, 19, 19, -1};
                //------------------------------------------|
                strClip = new byte[][]{null, null, null,
                        {56, (byte) (Sound.openMusic ? 0 : 56), 56, 56},
                        {0, (byte) (Sound.openSound ? 0 : 56), 56, 56}};
                break;
            case GCanvas.SYS_WIN:
                buttonIndex = new byte[]{0, 1};
                strImg = new byte[]{11, 5};
                bgImg = new byte[]{75, 76, 75, 76};
                allScale = winScale;
                break;
            case GCanvas.SYS_FAIL:
                buttonIndex = new byte[]{0, 1};
                strImg = new byte[]{6, 5};
                bgImg = new byte[]{75, 76, 75, 76};
                // Buttons fade with the fail screen: failIndex 0..10 maps to ALPHA index 0..20.
                alf = Tools.ALPHA[failIndex * 20 / 10];
                break;
            case GCanvas.SYS_SHOP:
                buttonIndex = new byte[0];
                strImg = new byte[]{52, 53, 54};
                bgImg = new byte[]{0, 1, 0, 50, 51, 50};
                allScale = shopOtherScale;
                break;
            case GCanvas.SYS_PAYPOINT:
                buttonIndex = new byte[]{0, 1};
                strImg = new byte[]{52, 55};
                bgImg = new byte[]{0, 1, 50, 51};
                int timeIndex = GCanvas.gameTime / 2 % 4;
                // The second label cycles four 28-pixel strips, changing every 2 frames.
                strClip = new byte[][]{null, {0, (byte) (28 * timeIndex), 121, 28}};
                break;
        }
        if (buttonIndex == null) {
            return;
        }
        boolean isChangeStr = strImg != null
                && strImg.length == buttonIndex.length * 2;
        boolean isChangeBg = bgImg != null
                && bgImg.length == buttonIndex.length * 2;
        for (int i = 0; i < buttonIndex.length; i++) {
            int index = buttonIndex[i];
            boolean isPressed = engine.sysBn[index].status == 1;
            // Both branches multiply by 1, so the scale equals allScale.
            int scale = (isPressed ? 1
                    : 1) * allScale * 10000 / 10000;
            int bw = engine.sysBn[index].w;
            int bh = engine.sysBn[index].h;
            // Button rectangles are in screen coordinates; adding half the size and the camera
            // offset gives the centre in map coordinates for Tools.
            int bx = engine.sysBn[index].x + bw / 2 + Map.setOffX;
            int by = engine.sysBn[index].y + bh / 2 + Map.setOffY;
            if (bgImg != null) {
                if (bgImg[i] != -1) {
                    Tools.addImage(4, bgImg[i], bx, by, alf,
                            scale, scale, bgClip[i], (byte) 4, (byte) 0, layer,
                            null);
                }
                // The focus outline only appears in the mid menu and only on the entry at draw
                // position midMenuIndex.
                if (i == midMenuIndex
                        && GCanvas.getSystemEvent() == GCanvas.SYS_MIDMENU) {
                    Tools.addImage(4, 18, bx,
                            by, (byte) 4, (byte) 0, layer);
                }
            }
            if (strImg != null) {
                // The pressed image is used only when the event supplies one per button.
                if (isPressed && isChangeStr) {
                    Tools.addImage(4, strImg[i + buttonIndex.length],
                            bx, by - 5, alf, scale, scale, strClip[i],
                            (byte) 4, (byte) 0, layer,
                            null);
                } else {
                    Tools.addImage(4, strImg[i], bx, by - 5,
                            alf, scale, scale, strClip[i],
                            (byte) 4, (byte) 0, layer,
                            null);
                }
            }
        }
    }

    /**
     * Draws the overlay for the current event at its own layer, then the buttons at 6999 above it;
     * with no matching event it returns before drawing buttons.
     */
    public void drawSystemEvent() {
        int systemEvent = GCanvas.getSystemEvent();
        switch (systemEvent) {
            case GCanvas.SYS_MIDMENU:
                drawMidMenu(5000);
                break;
            case GCanvas.SYS_SHOW:
                drawShowTower(1, null, 5000);
                break;
            case GCanvas.SYS_BUYMONEY:
                drawBuyMoney(3000);
                break;
            case GCanvas.SYS_WIN:
                showWinPass(5000);
                break;
            case GCanvas.SYS_FAIL:
                showFailPass(5000);
                break;
            case GCanvas.SYS_SHOP:
                drawShop(5000);
                break;
            case GCanvas.SYS_USETOWER:
                drawUseTower(3000);
                break;
            case GCanvas.SYS_TEACH:
                drawTeach();
                break;
            case GCanvas.SYS_BOSSREMIND:
                drawBossRemind(5000);
                break;
            case GCanvas.SYS_ENEMYREMIND:
                drawEnemyRemind(5000);
                break;
            case GCanvas.SYS_LASTWAVE:
            case GCanvas.SYS_SHOWRANK:
            case GCanvas.SYS_GO:
            case GCanvas.SYS_CLEARDECK:
            case GCanvas.SYS_SHOWTIMEBAR:
                drawMenuEffect(5000);
                break;
            case GCanvas.SYS_PAYPOINT:
                drawPayPoint(5000);
                break;
            default:
                return;
        }
        drawMidButton(systemEvent, 6999);
    }

    /**
     * Buttons must be laid out before the event opens, because drawMidButton reads sysBn positions
     * on the first frame.
     */
    static void initMidMenu() {
        initMidMenuButton();
        GCanvas.setSystemEvent(GCanvas.SYS_MIDMENU, false, true);
    }

    /**
     * Darkens a 240 by 320 area at the camera and draws the menu title 10 pixels right of centre.
     */
    private void drawMidMenu(int lev) {
        int sx = Map.setOffX + Map.screenWidth / 2;
        int sy = Map.setOffY + 50;
        Tools.addMask(Map.setOffX, Map.setOffY, 240, 320, 0x330000, lev);
        Tools.addImage(4, 15, sx + 10, sy, (byte) 3, (byte) 0, lev);
    }

//-------------------------------------------------------------------------

    static int titbitsX[], titbitsY[], titbitsSpeedX[], titbitsSpeedY[];
    /**
     * winIndex counts win-screen frames, and drawResult starts revealing stars only after it
     * passes 10; initWinPass sets winScale to 1 and showWinPass keeps it there.
     */
    static int winScale, winIndex;
    /**
     * scoreIndex drives the star reveal; failIndex rises to 10 and drives the fail-screen fade.
     */
    static int scoreIndex, failIndex;
    static int lastWaveIndex;

    /**
     * Allocates the four particle arrays and gives each particle a start position and velocity.
     */
    static void initTitbits(int length) {
        titbitsX = new int[length];
        titbitsY = new int[length];
        titbitsSpeedX = new int[length];
        titbitsSpeedY = new int[length];
        for (int i = 0; i < length; i++) {
            initTitbit(i);
        }
    }

    /**
     * Puts the particle back at screen point (115, 166) with a new random velocity from
     * Tools.nextInt(-5, 5). The loop rerolls until at least one component is nonzero, so no
     * particle stays still.
     */
    static void initTitbit(int i) {
        titbitsX[i] = 115;
        titbitsY[i] = 166;
        titbitsSpeedX[i] = Tools.nextInt(-5, 5);
        titbitsSpeedY[i] = Tools.nextInt(-5, 5);
        while (titbitsSpeedX[i] == 0 && titbitsSpeedY[i] == 0) {
            titbitsSpeedX[i] = Tools.nextInt(-5, 5);
            titbitsSpeedY[i] = Tools.nextInt(-5, 5);
        }
    }

    /**
     * Moves every particle by its velocity. One that Tools.isDraw reports off screen is respawned
     * instead of drawn. The anchor and the frame from the 7-column strip are re-rolled each frame,
     * giving a flicker.
     */
    static void drawTitbits(int layer) {
        for (int i = 0; i < titbitsX.length; i++) {
            titbitsX[i] += titbitsSpeedX[i];
            titbitsY[i] += titbitsSpeedY[i];
            byte anchor = (byte) Tools.nextInt(3);
            if (!Tools.isDraw(titbitsX[i] + Map.setOffX, titbitsY[i]
                    + Map.setOffY, 8, 8, anchor)) {
                initTitbit(i);
            } else {
                Tools.addGridImage(4, 45, titbitsX[i]
                        + Map.setOffX, titbitsY[i] + Map.setOffY,
                        7, 1, Tools.nextInt(6), 0, (byte) 4, anchor, layer);
            }
        }
    }

    /**
     * Lays out the two pass buttons, opens SYS_WIN paused, and resets the star and particle
     * animation with 120 particles.
     */
    static void initWinPass() {
        initPassButton();
        GCanvas.setSystemEvent(GCanvas.SYS_WIN, false, true);
        winScale = 1;
        winIndex = 0;
        scoreIndex = 0;
        initTitbits(120);
    }

    /**
     * The star rating is skipped in challenge mode; particles are drawn after the UI on the same
     * layer.
     */
    private void showWinPass(int layer) {
        winIndex++;
        Tools.addMask(Map.setOffX, Map.setOffY, Map.screenWidth,
                Map.screenHeight, 0x330000, layer);
        drawWinPassUI(winScale, layer);
        // 非挑战模式才显示战绩评分
        if(!Engine.isChallengeMode()){
            drawResult(curScore, 12, 9, layer);
        }
        drawTitbits(layer);
        if (winScale < 1) {
            winScale++;
        } else {
            winScale = 1;
        }
    }

    private void drawWinPassUI(int scale, int lev) {
        Tools.addImage(4, 9, 120 + Map.setOffX, 24 + Map.setOffY, 0,
                scale, scale, (byte) 3, (byte) 0, lev, null);
        Tools.addImage(4, 8, 120 + Map.setOffX, 140 + Map.setOffY, 0,
                scale, scale, (byte) 3, (byte) 0, lev, null);
    }

    /**
     * Three empty star slots are always drawn. After 10 frames, star i plays from scoreIndex
     * offTime*i and lands at i*offTime + offTime - stopTime. With offTime 12 and stopTime 9 they
     * land at 3, 15 and 27. Before landing, framesLeft shrinks the star; at scoreIndex 1,
     * framesLeft is 2, scale 2*3/3+10 = 12, and alfId (12-2)*20/12 = 16.
     */
    private void drawResult(int result, int offTime, int stopTime, int layer) {
        int[][] starPos = {
                {60, 100}, {120, 90}, {180, 100}};
        for (int i = 0; i < starPos.length; i++) {
            Tools.addImage(4, 13, starPos[i][0] + Map.setOffX,
                    starPos[i][1] + Map.setOffY, 0, winScale, winScale,
                    (byte) 4, (byte) 0, layer + 2, null, null);
        }

        if (winIndex <= 10) {
            return;
        }
        for (int i = 0; i < result; i++) {
            // Stars are processed in order, so once one hasn't started, none after it has either.
            if (scoreIndex <= offTime * i) {
                break;
            }
            int scale;
            int alfId;
            int[] skew;
            if (scoreIndex >= i * offTime + offTime - stopTime) {
                // The landing frame fires the burst effect and a 4-frame screen shake exactly once
                // per star.
                if (scoreIndex == i * offTime + offTime - stopTime) {
                    Effect.addEffect((starPos[i][0] + Map.setOffX),
                            starPos[i][1] + Map.setOffY,
                            10, 0, layer + 1);
                    engine.shakeTime = 4;
                }
                scale = 0;
                alfId = 20;
                skew = null;
            } else {
                int framesLeft = (offTime - scoreIndex % offTime - stopTime);
                scale = framesLeft * 3 / (offTime - stopTime) + 10;
                alfId = (offTime - framesLeft) * 20 / offTime;
                skew = new int[]{framesLeft * 1 * 10000 / 1000, -framesLeft * 1 * 10000 / 1000, 2};
            }
            Tools.addImage(4, (i + 1 <= result? 14 : 13), starPos[i][0]
                            + Map.setOffX, starPos[i][1] + Map.setOffY,
                    Tools.ALPHA[alfId], scale, scale, (byte) 4, (byte) 0,
                    layer + 2, null, skew);
        }
        scoreIndex++;
    }

    /**
     * Resets the fade, lays out the pass buttons, plays the fail track and opens SYS_FAIL paused.
     */
    static void initFailPass() {
        failIndex = 0;
        initPassButton();
        GCanvas.sound.playmusic(6, 1);//失败音乐
        GCanvas.setSystemEvent(GCanvas.SYS_FAIL, false, true);
    }

    private void showFailPass(int layer) {
        drawFailPassUI(layer);
    }

    /**
     * Fades in over 10 frames with ALPHA index failIndex*2; image 28 or 29 alternates every 3 game
     * frames on top of the panel.
     */
    private void drawFailPassUI(int lev) {
        int alf = Tools.ALPHA[failIndex * 20 / 10];
        Tools.addImage(4, 10, 120 + Map.setOffX, 107 + Map.setOffY,
                alf, (byte) 3, (byte) 0, lev);
        Tools.addImage(4, 3, 120 + Map.setOffX, 160 + Map.setOffY,
                alf, (byte) 4, (byte) 0, lev);
        Tools.addImage(4, (GCanvas.gameTime / 3) % 2 == 0? 28 : 29, 120 + Map.setOffX, 107 + Map.setOffY,
                alf, (byte) 3, (byte) 0, lev);
        Tools.addImage(4, 47, 120 + Map.setOffX, 30 + Map.setOffY,
                alf, (byte) 3, (byte) 0, lev);
        if (failIndex < 10) {
            failIndex++;
        }
    }

    /**
     * Index in enemyArray of the last group released so far.
     */
    static int enemyWave;
    static final byte WAVE_MAX = 2;
    /**
     * Set by initLastWave so that when the last-wave effect and anything chained after it finish,
     * drawMenuEffect calls finish() once and clears the flag.
     */
    private static boolean finishEvent = false;

    /**
     * Unlike the other menu effects, this one passes byte 0 as nextEvent, so nothing is chained
     * after it.
     */
    static void initLastWave() {
        initMenuEffect(GCanvas.SYS_LASTWAVE, (byte) 0, 2, true);
        lastWaveIndex = 0;
        finishEvent = true;
    }

    /**
     * The banner aims 20 pixels above the first point of path 0, clamped to x 49..191 and y
     * 21..299. While menuSkew is negative it flies in from (240, 160) spinning 30 degrees per skew
     * step. At menuSkew -2 the progress is 8 of 10, so x = 240 - (240 - aimX) * 8 / 10. While
     * leaving, it rises 3 pixels per frame; menuSkew -1 triggers a shake.
     */
    private void drawLastWave(int alf, int layer) {
        int aimX = Map.getFullTileX(path[0][0][0]);
        int aimY = Map.getFullTileY(path[0][0][1]) - 20;
        int x = Tools.atArea(aimX, 49, 240 - 49);
        int y = Tools.atArea(Math.max(aimY - lastWaveIndex * 3, 0),
                21, 320 - 21);
        int scale = 0;
        int[] degrees = null;
        if (menuSkew < 0) {
            int index = menuSkewMax - Math.abs(menuSkew);
            x = 240 - (240 - aimX)  * index / menuSkewMax;
            y = 160 - (160 - aimY)  * index / menuSkewMax;
            scale = Math.abs(menuSkew) * 0 * 10000 / 10000;
            degrees = new int[]{30 * Math.abs(menuSkew), x, y};
        }
        if (menuSkew > 0) {
            lastWaveIndex++;
        }
        if (menuSkew == -1) {
            engine.shakeTime = 4;
        }
        Tools.addImage(4, 44, x, y, alf,
                scale, scale, (byte) 4, (byte) 0, layer, degrees);
    }

    //----------------------------------------------
    static int showIndex;

    /**
     * Records which soldier to show, places the single close button and opens SYS_SHOW paused.
     */
    static void initShowTower(int towerIndex) {
        showIndex = towerIndex;
        initShowTowerButton();
        GCanvas.setSystemEvent(GCanvas.SYS_SHOW, false, true);
    }

    private static void initShowTowerButton(){
        System.out.println("Rank initShowTowerButton");
        int[] buttonData = {67, 290, 106, 30, 0};
        engine.sysBn[0].init(0,
                buttonData[0],
                buttonData[1],
                buttonData[2],
                buttonData[3],
                0
        );
    }

    /**
     * Shows the soldier's icon, name and a picture from image group 29, loaded on first use. One
     * picture covers three soldiers: showIndex 7 uses picture "3". Attack, range and speed each
     * draw 1 to 5 marks. The buff type from Engine.buffData[buffId][3] indexes the five labels,
     * where 0 gives an empty string.
     */
    private void drawShowTower(int scale, int[] degrees, int layer){
        int x = 120 + Map.setOffX;
        int y = 16 + Map.setOffY;
        Tools.addMask(Map.setOffX, Map.setOffY, Map.screenWidth,
                Map.screenHeight, 587201024, layer);
        Tools.addImage(4, 21, x, y, 0, scale, scale, (byte) 3, (byte) 0, layer, degrees);
        int icon = engine.soldier[showIndex].icon;
        //头像
        Tools.addGridImage(4,26,x,y+98-20,13,1,icon,0,0,0,(byte)4,(byte)0,layer,null);
        String name = engine.soldier[showIndex].name;
        Tools.addColorString(name, x, y + 12, (byte) 3, -1, -9622784, layer, 16);
        if(Tools.getImage(29, showIndex / 3 + 1) == null){
            Tools.loadImages(29, new String[]{String.valueOf(showIndex / 3 + 1)});
        }
        Tools.addImage(29, showIndex / 3 + 1, x, y + 124, (byte) 3, (byte) 0, layer);

        int [] towerValue = {
                engine.soldier[showIndex].atkPow,
                engine.soldier[showIndex].rangePow,
                engine.soldier[showIndex].speedPow
        };
        for(int i=0; i<towerValue.length; i++){
            int value = Tools.atArea(towerValue[i], 1, 5);
            drawTowerValue(value, 115 + Map.setOffX, 184 + i * 22 + Map.setOffY, 17, layer);
        }
        int buffType = Engine.buffData[engine.soldier[showIndex].buffId][3];
        String[] buffInfo = {"", "减速", "中毒", "冰冻", "灼烧"};
        Tools.addColorString(buffInfo[buffType], 132 + Map.setOffX, 252 +Map.setOffY, (byte) 0, 0xff0000, 0xffffff, layer, 15);
    }

    /**
     * Draws value copies of image 74 in a row, offX pixels apart.
     */
    private void drawTowerValue(int value, int x, int y, int offX, int layer) {
        for(int i=0; i<value; i++){
            Tools.addImage(4, 74, x + offX * i, y, (byte)0, (byte)0, layer);
        }
    }

    /**
     * The reminder skews in from -10 to 0 in steps of 2, holds for 30 frames, then skews out to
     * 10.
     */
    static void initEnemyRemind() {
        GCanvas.setSystemEvent(GCanvas.SYS_ENEMYREMIND, false, true);
        initSkewImg(10, 30, 2);
    }

    /**
     * Alpha index (10 - |skewRatio|) * 2 peaks at 20 when the image is flat. The event closes and
     * the pause lifts only when skewRatio lands exactly on skewMax, so skewMax must be reachable
     * in whole steps of skewSpeed.
     */
    private void drawEnemyRemind(int layer) {
        int alf = Tools.ALPHA[(skewMax - Math.abs(skewRatio)) * 2];
        drawSkewImg(4, 42, 120 + Map.setOffX, 160 + Map.setOffY,
                alf, (byte) 4, layer);
        if (skewRatio == skewMax) {
            relievePause();
            GCanvas.clearSystemEvent();
            return;
        }
    }

    static void initBossRemind() {
        GCanvas.setSystemEvent(GCanvas.SYS_BOSSREMIND, false, true);
        initSkewImg(10, 30, 2);
    }

    private void drawBossRemind(int layer) {
        int alf = Tools.ALPHA[(skewMax - Math.abs(skewRatio)) * 2];
        drawSkewImg(4, 40, 120 + Map.setOffX, 160 + Map.setOffY,
                alf, (byte) 4, layer);
        if (skewRatio == skewMax) {
            relievePause();
            GCanvas.clearSystemEvent();
            return;
        }
    }

    //---------------------------

    private static int skewRatio, skewMax, skewWait, skewSpeed;

    /**
     * Starts fully skewed at -skewMax; drawSkewImg then moves it through zero to +skewMax.
     */
    static void initSkewImg(int skewMax, int skewWait, int skewSpeed) {
        Rank.skewMax = skewMax;
        Rank.skewWait = skewWait;
        Rank.skewSpeed = skewSpeed;
        skewRatio = -skewMax;
    }

    /**
     * Each call draws, then advances. While negative, skewRatio rises by skewSpeed. At zero,
     * skewWait counts down one per frame. Once the wait is zero, it rises again until skewMax.
     * With (10, 30, 2): five frames to reach 0, 30 frames held, five frames to reach 10.
     */
    static void drawSkewImg(int group, int imgIndex, int x, int y, int alf,
                            byte anchor, int layer) {
        int[] skew = {skewRatio, 0, 4};
        Tools.addImage(group, imgIndex, x, y, alf, 0, 0, anchor, (byte) 0, layer, null, skew);
        if (skewWait == 0 && skewRatio < skewMax) {
            skewRatio += skewSpeed;
        }
        if (skewRatio == 0 && skewWait > 0) {
            skewWait--;
        }
        if (skewRatio < 0) {
            skewRatio += skewSpeed;
        }
    }
    //----------------------------------------------

    private static int menuIndex;
    /**
     * menuSpeed is the skew step per frame, and menuSkew runs from -menuSkewMax through 0 to
     * +menuSkewMax.
     */
    private static int menuSpeed;
    private static int menuSkew;
    private static int menuSkewMax = 10;
    /**
     * Event opened when the current effect ends; byte 0 means none, and the pause is lifted and
     * finish() may run instead.
     */
    private static byte menuEvent;

    /**
     * The pause argument goes to GCanvas.setSystemEvent; chained effects are opened with false.
     */
    static void initMenuEffect(byte systemEvent, byte nextEvent, int speed, boolean pause) {
        GCanvas.setSystemEvent(systemEvent, false, pause);
        menuEvent = nextEvent;
        menuIndex = 0;
        menuSpeed = speed;
        menuSkew = -menuSkewMax;
    }

    /**
     * Frames 0 to 5 draw nothing. From frame 6 the skew rises toward 0 by menuSpeed, and alpha
     * index (10 - |menuSkew|) * 2 brightens it. After frame 30 the skew keeps rising to +10 and
     * the effect fades out. At +10 the event is cleared and the next one is chained or the level
     * resumes. At speed 2 the entry takes five drawn frames.
     */
    private void drawMenuEffect(int lev) {
        int alf = Tools.ALPHA[(menuSkewMax - Math.abs(menuSkew)) * 2];
        int[] skew = {menuSkew, 0 + Map.setOffX, 4 + Map.setOffY};
        if(menuIndex > 5){
            drawSkewMenu(alf, skew, lev);
            if (menuSkew < 0) {
                menuSkew += menuSpeed;
            }
        }
        ++menuIndex;
        // 播放完成后跳转到下一个过场事件
        if (menuIndex > 30) {
            if (menuSkew < menuSkewMax) {
                menuSkew += menuSpeed;
            } else {
                GCanvas.clearSystemEvent();
                if (menuEvent != 0) {
                    // The chained effect inherits this effect's speed, so the GO that follows a
                    // speed-1 time-bar intro also runs at speed 1.
                    initMenuEffect(menuEvent, (byte) 0, menuSpeed, false);
                } else {
                    // 过场动画完全播放完毕之后
                    relievePause();
                    if(finishEvent == true){
                        System.out.println("Rank drawMenuEffect finish()");
                        finish();
                        finishEvent = false;
                    }
                }
            }
        }
    }

    // 该方法用于回调过场动画使用
    private void drawSkewMenu(int alf, int[] skew, int lev) {
        // Routes the shared menu effect to the event's own drawing; SYS_SHOWTIMEBAR receives only
        // the skew, not alpha.
        switch (GCanvas.getSystemEvent()) {
            case GCanvas.SYS_LASTWAVE:
                drawLastWave(alf, lev);
                break;
            case GCanvas.SYS_GO:
                drawShowGo(alf, skew, lev);
                break;
            case GCanvas.SYS_SHOWRANK:
                drawShowRank(alf, skew, lev);
                break;
            case GCanvas.SYS_CLEARDECK:
                drawClearDeck(alf, skew, lev);
                break;
            case GCanvas.SYS_SHOWTIMEBAR:
                drawShowTimeBar(skew, lev);
                break;
        }
    }

    //--------------------------------------------------------------
    /**
     * 初始化 显示关卡
     */
    static void initShowRank() {
        initMenuEffect(GCanvas.SYS_SHOWRANK, GCanvas.SYS_GO, 2, true);
    }

    /**
     * Season and rank are drawn 1-based, right-aligned left of the separator image and
     * left-aligned right of it, all sharing the effect's skew.
     */
    private void drawShowRank(int alf, int[] skew, int lev) {
        int x = 120 + Map.setOffX;
        int y = 160 + Map.setOffY;
        Tools.addNum(Engine.gameSeason + 1, 4, 36,
                x - 30, y, 10, 0, alf, 0, 0, (byte) 7, lev, null, skew);
        Tools.addImage(4, 37, x, y, alf, 0, 0, (byte) 4, (byte) 0, lev, null, skew);
        Tools.addNum(Engine.getRankIndex() + 1, 4, 36,
                x + 30, y, 10, 0, alf, 0, 0, (byte) 1, lev, null, skew);
    }

    static void initShowGo() {
        initMenuEffect(GCanvas.SYS_GO, (byte) 0, 2, true);
    }

    /**
     * Scale follows |menuSkew| and the spin is 15 degrees per skew step while entering. On effect
     * frame 11 the screen shakes and scanMap pans the camera to the path end.
     */
    private void drawShowGo(int alf, int[] skew, int lev) {
        int x = 120 + Map.setOffX;
        int y = 160 + Map.setOffY;
        int scale = Math.abs(menuSkew) * 1 * 10000 / 10000;
        int[] degrees = null;
        if (menuSkew < 0) {
            degrees = new int[]{Math.abs(menuSkew * 15), x, y};
        }
        if (menuIndex == 11) {
            engine.shakeTime = 4;
            scanMap();
        }
        Tools.addImage(4, 39, x, y, alf,
                scale, scale, (byte) 4, (byte) 0, lev, degrees, null);
    }

    /**
     * Opens without pausing, so play continues under this banner.
     */
    static void initClearDeck() {
        initMenuEffect(GCanvas.SYS_CLEARDECK, (byte) 0, 2, false);
    }

    /**
     * Drawn near the bottom of the screen with the same spin and scale rule as GO.
     */
    private void drawClearDeck(int alf, int[] skew, int lev) {
        int x = 120 + Map.setOffX;
        int y = 280 + Map.setOffY;
        int scale = Math.abs(menuSkew) * 1 * 10000 / 10000;
        int[] degrees = null;
        if (menuSkew < 0) {
            degrees = new int[]{Math.abs(menuSkew * 15), x, y};
        }
        if (menuIndex == 11) {
            engine.shakeTime = 4;
        }
        Tools.addImage(4, 27, x, y, alf,
                scale, scale, (byte) 4, (byte) 0, lev, degrees, null);
    }

    //--------------------------------------------------------------------------
    static int tmIndex = -1;

    /**
     * Restarts the hint only when it is idle (-1) or at frame 0; a running hint is left alone.
     */
    static void initTouchMe() {
        if (tmIndex > 0) {
            return;
        }
        tmIndex = 0;
    }

    /**
     * Steps a timeline anchored above the last point of path 0. Frames 0 to 9 move up-left with
     * rising alpha, and 10 to 14 wobble 3 degrees. Frames 15 to 24 wait. Frames 25 to 34 move
     * up-right with the second image, and 35 to 39 wobble again. Frame 40 returns to idle.
     */
    static void drawTouchMe(int lay) {
        if (tmIndex == -1) {
            return;
        }
        short[][] pathLine = path[0];
        int aimX = Map.getFullTileX(pathLine[pathLine.length - 1][0]);
        int aimY = Map.getFullTileX(pathLine[pathLine.length - 1][1]) - 40;
        int alf = 0;
        int scale = 0;
        int[] degrees = null;
        int x = aimX;
        int y = aimY;
        int imgId = 0;
        if (tmIndex < 10) {
            alf = Tools.ALPHA[tmIndex * 20 / 10];
            scale = tmIndex * 1 + 0;
            x += -20 * tmIndex / 10;
            y += -20 * tmIndex / 10;
        } else if (tmIndex < 15) {
            int[] offDegrees = new int[]{1, 0, -1, 0};
            degrees = new int[]{offDegrees[GCanvas.gameTime % 4] * 3, aimX, aimY};
            x -= 20;
            y -= 20;
        } else if (tmIndex >= 15 && tmIndex < 25) {
            tmIndex++;
            return;
        } else if (tmIndex < 35) {
            imgId = 1;
            int index = tmIndex - 25;
            alf = Tools.ALPHA[index * 20 / 10];
            scale = index * 1 + 0;
            x += 20 * index / 10;
            y += -20 * index / 10;
        } else if (tmIndex >= 40) {
            tmIndex = -1;
            return;
        } else {
            imgId = 1;
            int[] offDegrees = new int[]{1, 0, -1, 0};
            degrees = new int[]{offDegrees[GCanvas.gameTime % 4] * 3,
                    aimX, aimY};
            x += 20;
            y -= 20;
        }

        x = Tools.atArea(x, 36, 480 - 36);
        y = Tools.atArea(y, 24, 320 - 24);
        tmIndex++;
    }

    //------------------------------采购------------------------------------
    static int shopIndexDownMax = 5;
    /**
     * Frame lengths of the drop, stretch and menu phases of the slide-in panel used by the shop
     * and pay screens.
     */
    static int shopIndexStretchMax = 10;
    static int shopIndexMenuMax = 8;
    static int shopIndexOtherMax = 3;
    static final byte SHOP_DOWN = 0;
    static final byte SHOP_STRETCH = 1;
    static final byte SHOP_SHOWMENU = 2;
    static final byte SHOP_SHOWOTHER = 3;
    /**
     * shopState is the current phase (SHOP_DOWN to SHOP_SHOWOTHER), shopIndex counts frames within
     * it, and shopFocus is the selected item.
     */
    static int shopState;
    static int shopIndex;
    static int shopFocus;
    private static int shopOtherScale;

    /**
     * Uses the spare pause, so freeShop's relieveSparePause undoes it. The event is opened without
     * GCanvas pausing, and the buttons are laid out after it opens.
     */
    static void initShop() {
        setSparePause();
        shopFocus = SHOP_TOWER;
        shopIndex = 0;
        shopState = SHOP_DOWN;
        shopOtherScale = 1;
        GCanvas.setSystemEvent(GCanvas.SYS_SHOP, false, false);
        initShopButton();
    }

    /**
     * Rows are {x, y, w, h, ...}; only the first four values are passed. Rows 0, 1, 2 and 5 have
     * zero size; rows 3 and 4 are 90 by 35 at the bottom right and bottom left.
     */
    static void initShopButton(){
        System.out.println("Rank initShopButton");
        short[][] sysBnData = {
                {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0},
                {150, 285, 90, 35, 0}, {0, 285, 90, 35, 0},
                {0, 0, 0, 0, 0, 0},
        };
        for(int i=0; i < sysBnData.length; i++){
            engine.sysBn[i].init(
                    i,
                    sysBnData[i][0],
                    sysBnData[i][1],
                    sysBnData[i][2],
                    sysBnData[i][3],
                    0
            );
        }
    }

    /**
     * Owned count per shop item, indexed by SHOP_TOWER, SHOP_MONEY and SHOP_SKILL.
     */
    static int[] shopNum;

    /**
     * 初始化道具数量
     */
    static void initShopNum() {
        shopNum = new int[3];
        for (int i = 0; i < shopNum.length; i++) {
            shopNum[i] = 0;
        }
    }

    static final byte SHOP_TOWER = 0;
    static final byte SHOP_MONEY = 1;
    static final byte SHOP_SKILL = 2;
    static final byte SHOP_MAX = 3;

    /**
     * With none owned, the purchase flow opens via toSendState(focus + 1) and false is returned.
     * Otherwise the shop closes first and the item acts. The tower item needs a free placement
     * tile. The money item refuses at 5000 money or more. The skill hurts every visible living
     * enemy. The count drops only when the item acted.
     */
    static boolean useShop() {
        if (shopFocus < 0 || shopFocus >= shopNum.length) {
            return false;
        }
        if (shopNum[shopFocus] < 1) {
            GCanvas.me.msg.toSendState(shopFocus + 1);
            return false;
        }
        freeShop();

        switch (shopFocus) {
            case SHOP_TOWER:
                if(!canUseTower()){
                    GCanvas.setInfo(new String[]{"没有空余的位置了！"});
                    return false;
                }
                initUseTower();
                if (rankStatus != RST_CURSORMOVE) {
                    // Feeds a release of key code -7 to the current mode's handler so it can tidy
                    // up before cursor mode is forced.
                    keyReleased(-7);
                }
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                rankStatus = RST_CURSORMOVE;
                break;
            case SHOP_MONEY:
                if (money >= 5000) {
                    GCanvas.setInfo(new String[]{"阳光充足,快种植植物防守吧！"});
                    return false;
                }
                initBuyMoney();
                break;
            case SHOP_SKILL:
                killAllEnemy();
                break;
        }
        //--------------------------------------------------------
        shopNum[shopFocus]--;
        return true;
    }

    /**
     * 采购购买界面
     *
     * @return
     */
    static boolean payShop() {
        // Refuses at 90 owned; otherwise it starts the purchase flow for the focused item and
        // returns true.
        if (shopFocus < 0) {
            return false;
        }
        if (shopNum[shopFocus] >= 90) {
            GCanvas.setInfo(new String[]{"道具数量足够多了哟！亲~"});
            return false;
        }
        GCanvas.me.msg.toSendState(shopFocus + 1);
        return true;
    }

    /**
     * Closes the shop event and lifts the spare pause set by initShop.
     */
    static void freeShop() {
        GCanvas.clearSystemEvent();
        relieveSparePause();
    }

    /**
     * Each phase change restarts the frame counter at 0.
     */
    static void setShopSate(byte state) {
        shopState = state;
        shopIndex = 0;
    }

    /**
     * Phases advance when the counter passes the phase length: drop after 6 frames, stretch after
     * 11, menu after 9. SHOP_SHOWOTHER is final.
     */
    static void checkShopIndex() {
        switch (shopState) {
            case SHOP_DOWN:
                if (shopIndex > shopIndexDownMax) {
                    setShopSate(SHOP_STRETCH);
                }
                break;
            case SHOP_STRETCH:
                if (shopIndex > shopIndexStretchMax) {
                    setShopSate(SHOP_SHOWMENU);
                }
                break;
            case SHOP_SHOWMENU:
                if (shopIndex > shopIndexMenuMax) {
                    setShopSate(SHOP_SHOWOTHER);
                }
                break;
        }
    }

    /**
     * Loads image group 11 on first use, then draws the item list and advances the frame counter.
     */
    private void drawShop(int layer) {
        if(!Tools.existImageGroup(11)){
            Tools.loadImages(11);
        }
        drawShopOther(layer);
        shopIndex++;
    }

    /**
     * During the drop, y = 295 * shopIndex / 5 - 295, so frame 0 sits at -295 and frame 5 at 0.
     * During the stretch, scaleY comes from the table every two frames. Each half is drawn twice,
     * with transforms 0 and 1, mirrored around x.
     */
    public static void drawShopBg(int layer) {
        int y = 295;
        int alf = 0;
        int[] degrees = null;
        int scaleX = 1;
        int scaleY = 1;
        if (shopState == SHOP_DOWN) {
            y = 295 * shopIndex / shopIndexDownMax;
        }
        int x = 120 + Map.setOffX;
        y = -295 + y + Map.setOffY;
        if (shopState == SHOP_STRETCH) {
            int[] scale = {3, 1, 1, 1, 2, 1};
            scaleY = scale[Math.min(shopIndex / 2, scale.length - 1)] * 10000 / 10000;
        }

        Tools.addImage(11, 0, x, y, alf,
                scaleX, scaleY, (byte) 6, (byte) 0, layer, degrees);
        Tools.addImage(11, 0, x, y, alf,
                scaleX, scaleY, (byte) 0, (byte) 1, layer, degrees);
        int off = 199 * scaleY;
        Tools.addImage(11, 1, x, y + off, alf,
                scaleX, scaleY, (byte) 6, (byte) 0, layer, degrees);
        Tools.addImage(11, 1, x, y + off, alf, scaleX, scaleY, (byte) 0, (byte) 1, layer, degrees);
    }

    /**
     * Three tabs 140 pixels apart from x -20; the focused tab alternates images 2 and 4 every two
     * frames.
     */
    private void drawShopMenu(int layer) {
        if (shopState < SHOP_SHOWMENU) {
            return;
        }
        int[] startIndex = {0, 1, 2};
        for (int i = 0; i < startIndex.length; i++) {
            int index = Tools.atArea(shopIndex - startIndex[i], 0, 3);

            int x = -20 + 140 * i;
            int y = 199;
            int scaleY = shopState == SHOP_SHOWMENU ? index / 3 + 2 : 1;
            int img;
            if (i == shopFocus) {
                img = GCanvas.gameTime / 2 % 2 == 0 ? 2 : 4;
            } else {
                img = 3;
            }
            Tools.addImage(11, img, x + Map.setOffX, y + Map.setOffY, 0, 1, scaleY, (byte) 5, (byte) 0, layer, null);
        }
    }

    /**
     * Tiles image 19 on an 11 by 6 grid with 24 by 57 pixel steps from the camera origin.
     */
    public static void drawShopUIBg(int layer) {
        int horCount = 10;
        int verCount = 5;
        for (int i = 0; i < horCount + 1; i++) {
            for (int j = 0; j < verCount + 1; j++) {
                Tools.addImage(11, 19, 0 + 24 * i + Map.setOffX,
                        0 + 57 * j + Map.setOffY, (byte) 0, (byte) 0, layer);
            }
        }
    }

    /**
     * Item rows are 79 pixels apart; each icon's y is (320 - 237) / 2 + 55 + 79 * i, giving 96,
     * 175 and 254 relative to the camera. The focused row gets a 240-wide outline and an inner
     * rectangle 6 pixels smaller whose colour alternates every 2 frames. Each row shows its owned
     * count from shopNum.
     */
    private void drawShopOther(int layer) {
        drawShopUIBg(layer);
        shopOtherScale = Tools.atArea(shopIndex * 1 / shopIndexOtherMax * 10000 / 10000, 1, 1);
        int scaleX = shopOtherScale;
        if (shopIndex > shopIndexOtherMax + 1) {
            scaleX = 1;
        }

        Tools.addImage(11, 12, 120 + Map.setOffX, 4 + Map.setOffY,
                0,
                scaleX, 1, (byte) 3, (byte) 0, layer, null);
        int vSapn = 79;
        for (int i = 0; i < 3; i++) {
            int x = 52 + Map.setOffX;
            int y = (320 - vSapn * 3) / 2 + 55 + vSapn * i + Map.setOffY;
            int rightX = 178 + Map.setOffX;
            /**
             * 选中框
             */
            if (i == shopFocus) {
                Tools.addRect(120 + Map.setOffX,
                        61 + vSapn * shopFocus + Map.setOffY,
                        240,
                        vSapn, // h
                        true, (byte) 3, 0xf3f3f3, layer);
                Tools.addRect(120 + Map.setOffX,
                        64 + vSapn * shopFocus + Map.setOffY,
                        240 - 6,
                        vSapn - 6, // h
                        true, (byte) 3, GCanvas.gameTime / 2 % 2 == 0 ? 16777002 : 16772392, layer);
            }
            Tools.addImage(11, 6 + i, rightX, 76 + i * vSapn + Map.setOffY, 0, scaleX, 1, (byte) 3, (byte) 0, layer, null);
            Tools.addImage(11, 14 + i, x, y, (byte) 4, (byte) 0, layer);
            Tools.addImage(11, 5, rightX, 112 + i * vSapn + Map.setOffY, 0, scaleX, 1, (byte) 4, (byte) 0, layer, null);
            Tools.addNum(shopNum[i], 11, 13,
                    rightX + 21, 112 + i * vSapn + Map.setOffY, 10, 0, scaleX, 1, (byte) 4, layer, null);
        }
        Tools.addImage(11, 11, 0 + Map.setOffX, 320 + Map.setOffY, (byte) 2, (byte) 0, layer);
        Tools.addImage(11, 9, 240 + Map.setOffX, 320 + Map.setOffY, (byte) 8, (byte) 0, layer);
    }

    /**
     * Each entry is split on '|' into display lines; entries 0 to 2 describe the three items, and
     * entry 3 is the unlock-all prompt used by the pay screen.
     */
    String[] shopInfo = {
            "本关可使用植物中的高富帅【激光火龙果】！|一次购买即可获得10次使用机会，现在购买额外赠送200阳光！",
            "立刻增加1000阳光，造塔升级全靠它！|一次购买即可获得10次使用机会，现在购买额外赠送200阳光！",
            "清扫画面中所有怪物，除了BOSS基本都挡不住。|一次购买即可获得10次使用机会，现在购买额外赠送200阳光！",
            "开启全部关卡只需4元。需支付信息费4元，|需发送1条短信，4元/条（不含通信费），是否发送？"};
    /**
     * Teaching ids tested by the teach code; other ids take the default branches.
     */
    static final byte T_BUILDTOWER = 0;
    static final byte T_OPENSHOP = 3;
    static final byte T_TOUCHGIFT = 6;

    /**
     * Ignores out-of-range indexes; lines are drawn from y 215, 25 pixels apart, at size 15.
     */
    private void drawShopInfo(int index, int layer) {
        if (index < 0 || index >= shopInfo.length) {
            return;
        }
        String[] str = Variable.splitString(shopInfo[index], "|");
        for (int i = 0; i < str.length; i++) {
            int size = 15;
            Tools.addString(str[i], 120 + Map.setOffX, 215 + i * 25 + Map.setOffY,
                    (byte) 0, 0xffffff, layer, size);
        }
    }

    //-----------------------------------------------------------------
    static void initPayPoint() {
        // Opens the purchase flow with state 0.
        GCanvas.msg.toSendState(0);
    }

    /**
     * Two 115 by 46 buttons at y 274, 279 pixels apart horizontally.
     */
    static void initPayPointButton(){
        short[][] sysBnData = {
                {47, 274, 115, 46, 0}, {326, 274, 115, 46, 0}
        };
        for(int i=0; i < sysBnData.length; i++){
            engine.sysBn[i].init(
                    i,
                    sysBnData[i][0],
                    sysBnData[i][1],
                    sysBnData[i][2],
                    sysBnData[i][3],
                    0
            );
        }
        System.out.println("Rank initPayPointButton");
    }

    /**
     * Closes the pay screen and lifts both pauses.
     */
    static void freePayPoint() {
        GCanvas.clearSystemEvent();
        relievePause();
    }

    /**
     * Shares shopIndex and shopState with the shop, so the pay panel uses the same drop and
     * stretch phases.
     */
    private void drawPayPoint(int layer) {
        drawPayPointBg(layer);
        drawPayPointInfo(layer);
        shopIndex++;
        checkSMSIndex();
    }

    /**
     * Same geometry as drawShopBg, but the camera offset is added at draw time.
     */
    private void drawPayPointBg(int layer) {
        int y = 295;
        int alf = 0;
        int[] degrees = null;
        int scaleX = 1;
        int scaleY = 1;
        if (shopState == SHOP_DOWN) {
            y = 295 * shopIndex / shopIndexDownMax;
        }
        int x = 120;
        y = -295 + y;
        if (shopState == SHOP_STRETCH) {
            int[] scale = {3, 1, 1, 1, 2, 1};
            scaleY = scale[Math.min(shopIndex / 2, scale.length - 1)];
        }
        Tools.addImage(11, 0, x + Map.setOffX, y + Map.setOffY, alf,
                scaleX, scaleY, (byte) 6, (byte) 0, layer, degrees);
        Tools.addImage(11, 0, x + Map.setOffX, y + Map.setOffY, alf,
                scaleX, scaleY, (byte) 0, (byte) 1, layer, degrees);
        int off = 199 * scaleY;
        Tools.addImage(11, 1, x + Map.setOffX, y + off + Map.setOffY, alf,
                scaleX, scaleY, (byte) 6, (byte) 0, layer, degrees);
        Tools.addImage(11, 1, x + Map.setOffX, y + off + Map.setOffY, alf,
                scaleX, scaleY, (byte) 0, (byte) 1, layer, degrees);
    }

    /**
     * scaleY is index / 3 during the menu phase, so the panel stays at scale 0 until the phase
     * reaches its third frame.
     */
    private void drawPayPointInfo(int layer) {
        if (shopState < SHOP_SHOWMENU) {
            return;
        }
        if (shopState < SHOP_SHOWMENU) {
            return;
        }
        int[] startIndex = {0};
        for (int i = 0; i < startIndex.length; i++) {
            int index = Tools.atArea(shopIndex - startIndex[i], 0, 3);

            int x = 120;
            int y = 210;
            int scaleY = shopState == SHOP_SHOWMENU ? index / 3 + 0 : 1;
            Tools.addImage(11, 18, x + Map.setOffX, y + Map.setOffY, 0, 1, scaleY, (byte) 5, (byte) 0, layer, null);
        }
        drawShopInfo(3, layer);
    }

    /**
     * Advances only through drop and stretch, stopping in SHOP_SHOWMENU.
     */
    private void checkSMSIndex() {
        switch (shopState) {
            case SHOP_DOWN:
                if (shopIndex > shopIndexDownMax) {
                    setShopSate(SHOP_STRETCH);
                }
                break;
            case SHOP_STRETCH:
                if (shopIndex > shopIndexStretchMax) {
                    setShopSate(SHOP_SHOWMENU);
                }
                break;
        } //不存在第三种状态
    }

    //--------------------------------------------------------------
    static short[][] teachPos = {
            {120, 160},
            {0, 160},
            {360, 160}
    };
    /**
     * Index into teachPos; place 2 slides the teach window in from the right, other places from
     * the left.
     */
    static int teachPlace;
    /**
     * -1 means no teaching; init() resets it each level.
     */
    static int teachId = -1;
    /**
     * While true the teach window animates in; closeTeach clears it so runTeachRule animates out
     * and then calls freeTeach.
     */
    static boolean teachRule;
    static int teachIndex;
    static int twIndex;
    static int tcIndex;
    static int teachTime;
    /**
     * Frame counts for the window slide (twIndex) and content fade (tcIndex).
     */
    static int twIndexMax = 5;
    static int tcIndexMax = 5;

    /**
     * Resets all teach counters, sets up that lesson's buttons and message, then opens SYS_TEACH
     * paused.
     */
    public static void initTeach(int id, int pos) {
        teachRule = true;
        teachId = id;
        teachPlace = pos;
        teachIndex = 0;
        twIndex = 0;
        tcIndex = 0;
        teachTime = 0;
        initTeachButton(teachPos[pos]);
        GCanvas.setSystemEvent(GCanvas.SYS_TEACH, false, true);
    }

    private static void closeTeach() {
        teachRule = false;
    }

    /**
     * 结束教学
     */
    public static void freeTeach() {
        GCanvas.clearSystemEvent();
        System.out.println("Rank freeTeach()");
        finish();
        relievePause();
    }

    private void drawTeach() {
        drawTeachWindow();
        runTeachRule();
    }

    /**
     * Codes for the local systemEvent field, separate from GCanvas's system events; setInfo and
     * drawInfo use SYS_INFO, SYS_TEACH and SYS_NULL.
     */
    static int tIndex = 0;
    static final byte SYS_NULL = 0;
    static final byte SYS_INFO = 1;
    static final byte SYS_TALK = 2;
    static final byte SYS_TEXT = 3;
    static final byte SYS_CHOOSE = 4;
    static final byte SYS_LOADRES = 5;
    static final byte SYS_CARD = 6;
    static final byte SYS_TEXT2 = 7;
    static final byte SYS_TEACH = 8;
    static final byte SYS_ACHIEVE = 9;
    static final byte SYS_INFO2 = 10;
    static byte systemEvent;
    public static final int INFO_MAX = 9;
    /**
     * Index into addX for the message pane's slide.
     */
    public static byte infoTime;
    /**
     * One entry per message line, each filled by UI.changeString into a pair of char arrays.
     */
    static char[][][] infoStr;

    /**
     * Marks a fixed position chosen by tIndex; values 2 and above 3 draw nothing.
     */
    private void drawTeachButton2() {
        switch (tIndex) {
            case 0:
                drawSelectMark(100, 100, 4000);
                break;
            case 1:
                drawSelectMark(60, 100, 4000);
                break;
            case 3:
                drawSelectMark(120, 100, 4000);
                break;
        }
    }

    /**
     * Restarts the slide from the first offset, converts each line, and keeps SYS_TEACH if
     * teaching is active. It also drops any held cursor direction.
     */
    public static void setInfo(String[] str) {
        infoTime = 0;
        int len = str.length;
        infoStr = new char[len][2][];
        for (int i = 0; i < len; i++) {
            UI.changeString(str[i], infoStr[i]);
        }
        if (systemEvent != SYS_TEACH) {
            systemEvent = SYS_INFO;
        }
        nextDir = -1;
    }

    /**
     * Horizontal offsets of the message pane per infoTime step; index 3 is 0, the resting
     * position.
     */
    int[] addX = {120, 60, 30, 0, -30, -60, -120, -240};

    /**
     * A single message line is split into rows of INFO_MAX characters: 20 characters gives (20 +
     * 8) / 9 = 3 rows and a pane 6 + 24 * 3 = 78 high. infoTime stops at 3, so the pane settles at
     * offset 0. Multi-line messages draw each line on its own row with a width limit of 99.
     */
    public void drawInfo(int x, int y, int lev) {
        if (infoStr == null) {
            return;
        }
        int row = infoStr.length;
        if (row == 1) {
            int len = infoStr[0][0].length;
            row = (len + INFO_MAX - 1) / INFO_MAX;
        }
        int h = 6 + 24 * row;

        int startX = x;
        int startY = y + 185;
        // The gift lesson raises the pane 65 pixels.
        if (teachId == T_TOUCHGIFT) {
            startY = y + 185 - 65;
        }

        Tools.addPane(15, 50, startX + addX[infoTime],
                startY - h / 2, 240, h + 6, true, lev);
        int strX = startX + 120 + addX[infoTime];
        int strY = startY - h / 2 + 10 + 3 - strHeight / 2;
        for (int i = 0; i < infoStr.length; i++) {
            Tools.addChars(infoStr[i], strX, strY + strHeight * i,
                    strHeight, strHeight + 4, (infoStr.length == 1) ? 9 : 99, (byte) 3, lev);
        }
        if (infoTime != 3) {
            infoTime++;
        }
        if (infoTime == addX.length) {
            systemEvent = SYS_NULL;
        }
    }

    /**
     * The window x slides over 240 pixels as twIndex nears its maximum. In the build lesson, step
     * 2 waits 20 frames and then moves to step 3 with the upgrade message. Other lessons draw the
     * message; the shop lesson draws its own steps.
     */
    private void drawTeachWindow() {
        int y = teachPos[teachPlace][1] - 125;
        int x;
        switch (teachPlace) {
            case 2:
                x = teachPos[teachPlace][0] + (twIndexMax - twIndex) * 240 / twIndexMax;
                break;
            default:
                x = teachPos[teachPlace][0] - (twIndexMax - twIndex) * 240 / twIndexMax;
                break;
        }
        byte trans = (teachPlace == 2) ? (byte) 0 : (byte) 1;
        int alf = 0;
        int tcAlf = Tools.ALPHA[tcIndex * 20 / tcIndexMax];
        int scale = 0;
        int layer = 5000;
        int[] degrees = null;
        int[] skew = null;
        switch (teachId) {
            case T_BUILDTOWER:
                drawInfo(Map.setOffX, Map.setOffY, 7000);
                switch (teachIndex) {
                    case 2:
                        if (teachTime > 20) {
                            teachIndex = 3;
                            tcIndex = 0;
                            infoTime = 3;
                            setInfo(new String[]{"按OK键选中植物，移动光标，选择#B升级#A以获得更大的威力#B"});
                        }
                        return;
                    default:
                        return;
                }
            case T_OPENSHOP:
                drawTeachShop(x, y, tcAlf, scale, trans, layer);
                break;
            default:
                drawInfo(Map.setOffX, Map.setOffY, 7000);
                break;
        }
    }

    /**
     * Step 0 shows only the message, steps 1 and 2 show the shop with the message, step 3 the shop
     * alone, and step 4 the placement overlay.
     */
    private void drawTeachShop(int x, int y, int alf, int scale, byte trans, int layer) {
        int[] degrees = null;
        int[] skew = null;
        switch (teachIndex) {
            case 0:
                drawInfo(Map.setOffX, Map.setOffY, 7000);
                break;
            case 1:
            case 2:
                drawShop(layer);
                drawInfo(Map.setOffX, Map.setOffY, layer);
                break;
            case 3:
                drawShop(layer);
                break;
            case 4:
                drawUseTower(layer);
                break;
        }
    }

    /**
     * Tools.nearToNum moves both counters one step toward their target each frame; after
     * closeTeach, reaching 0 on both ends the lesson.
     */
    private void runTeachRule() {
        if (teachRule) {
            twIndex = Tools.nearToNum(twIndex, twIndexMax, 1);
            tcIndex = Tools.nearToNum(tcIndex, tcIndexMax, 1);
        } else {
            twIndex = Tools.nearToNum(twIndex, 0, 1);
            tcIndex = Tools.nearToNum(tcIndex, 0, 1);
            if (twIndex == 0 && tcIndex == 0) {
                freeTeach();
            }
        }
        teachTime++;
    }

    static boolean showAnyKeyCountinue = false;
    static boolean pressRightKey = false;

    /**
     * Each lesson places the target button and message. The build lesson also pans the camera to
     * (100, 100) through isMoveScreen, and moveSrceen snaps the cursor there when the pan ends.
     * The shop lesson grants one tower item. The gift lesson forces cursor mode and places the
     * cursor at (300, 180).
     */
    private static void initTeachButton(short[] buttonArgs){
        int x = teachPos[teachPlace][0] + (teachPlace == 2 ? 240 : -240);
        int y = teachPos[teachPlace][1] - 125;
        System.out.println("Rank initTeachButton teachId:" + teachId);
        Button.removeSystemButton();
        int[] buttonData = {buttonArgs[0], buttonArgs[1] + 80, 85, 40, 0};
        switch (teachId) {
            case T_BUILDTOWER:
                engine.sysBn[0].init(
                        0,
                        buttonData[0],
                        buttonData[1],
                        buttonData[2],
                        buttonData[3],
                        0
                );
                engine.sysBn[1].init(
                        1,
                        80,
                        80,
                        40,
                        40,
                        0
                );

                setInfo(new String[]{"按OK键选中空地，移动光标，来种植一个#B豌豆射手#A"});
                isMoveScreen = true;
                posX = 100;
                posY = 100;
                break;
            case T_OPENSHOP:
                // This free item is taken back in teachShopButtonReleased when the lesson reaches
                // steps 1 to 3.
                shopNum[SHOP_TOWER]++;
                engine.sysBn[1].init(
                        1,
                        160,
                        280,
                        80,
                        40,
                        0
                );
                setInfo(new String[]{"强大的怪物即将出现，点击#B右下角#A进入缤纷道具屋获得帮助#A"});
                pressRightKey = true;
                break;
            case T_TOUCHGIFT:
                engine.sysBn[0].init(
                        0,
                        buttonData[0],
                        buttonData[1],
                        buttonData[2],
                        buttonData[3],
                        0
                );
                engine.sysBn[1].init(
                        1,
                        280,
                        160,
                        80,
                        80,
                        0
                );
                // Leaves any create or upgrade mode through its RS release handler before cursor
                // mode is forced.
                if (rankStatus != RST_CURSORMOVE) {
                    keyReleased(GCanvas.KEY_RS);
                }
                rankStatus = RST_CURSORMOVE;
                setInfo(new String[]{"礼物箱子是个好东西#B击破它#A有丰富的奖励，#A#Y按OK键继续#A"});
                tempSlcFoorX = 300;
                slcFloorX = 300;
                tempSlcFoorY = 180;
                slcFloorY = 180;
                showAnyKeyCountinue = true;
                break;
            default:
                engine.sysBn[0].init(
                        0,
                        buttonData[0],
                        buttonData[1],
                        buttonData[2],
                        buttonData[3],
                        0
                );
                showAnyKeyCountinue = true;

                switch (teachId){
                    case 5:
                        setInfo(new String[]{"在#B下方时间条#A用尽前消灭所有的敌人#A，#A#Y按OK键继续#A"});
                        break;
                    case 8:
                        setInfo(new String[]{"点击右下角可以进入#B缤纷道具屋#A，#A#Y按OK键继续#A"});
                        break;
                    default:
                        setInfo(new String[]{"选择障碍物，清除它可以获得更多的#B阳光#A，#A#Y按OK键继续#A"});
                        break;
                }
                break;
        }
    }

    /**
     * Waits until the content fade is complete. The marker follows button 1: in the build and gift
     * lessons it is offset by tile sizes, in the shop lesson it is centred on the button at step
     * 4.
     */
    private void drawTeachButton() {
        if (engine.sysBn == null || tcIndex < tcIndexMax) {
            return;
        }
        Button bn = engine.sysBn[0];
        bn = engine.sysBn[1];
        switch (teachId) {
            case T_BUILDTOWER:
                drawSelectMark(bn.x + Map.tileWidth / 2, bn.y + Map.tileHight / 2, 1000);
                break;
            case T_OPENSHOP:
                switch (teachIndex) {
                    case 4:
                        drawSelectMark(bn.x + bn.w / 2, bn.y + bn.h / 2, 5000);
                        break;
                }
                break;
            case T_TOUCHGIFT:
                drawSelectMark(bn.x + Map.tileWidth, bn.y + Map.tileHight, 1000);
                break;
        }
    }

    /**
     * Routes the teach button release by lesson id; other lessons ignore it here.
     */
    public static void teachButtonReleased() {
        System.out.println("teachId:" + teachId);
        switch (teachId) {
            case T_BUILDTOWER://建造教学
                buildTowerButtonReleased();
                break;
            case T_OPENSHOP://引导采购系统
                teachShopButtonReleased();
                break;
            case T_TOUCHGIFT://引导礼包
                touchGiftButtonReleased();
                break;
            default:
                break;
        }
    }

    /**
     * Step 0 selects the tile under button 1 and moves the button one tile left, entering create
     * mode if the floor was free. Step 1 builds, moves the button back and falls through to the
     * shared reset, which makes teachIndex 2. Step 2 jumps to upgrade mode at step 4. Step 3
     * selects the tower. Step 4 upgrades and closes the lesson. Steps that return skip the shared
     * reset.
     */
    private static void buildTowerButtonReleased() {
        System.out.println("Rank buildTowerButtonReleased");
        System.out.println("teachIndex:" + teachIndex);
        switch (teachIndex) {
            case 0:
                selectUnit(engine.sysBn[1].x + 20, engine.sysBn[1].y + 20);
                engine.sysBn[1].init(1, engine.sysBn[1].x - 40, engine.sysBn[1].y, 40, 40, 0);
                teachIndex++;
                if (isSelectedFloor) {
                    rankStatus = RST_CREATE;
                    tempSlcFoorX = slcFloorX;
                    tempSlcFoorY = slcFloorY;
                }
                return;
            case 1:
                createAndPutNewTower(engine.sysBn[1].x + 20, engine.sysBn[1].y + 20);
                engine.sysBn[1].init(1, engine.sysBn[1].x + 40, engine.sysBn[1].y, 40, 40, 0);
                infoTime = 3;
                setInfo(new String[]{"恭喜建造了一颗植物"});
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                rankStatus = RST_CURSORMOVE;
                break;
            case 2:
                teachIndex = 3;
                selectUnit(engine.sysBn[1].x + 20, engine.sysBn[1].y + 20);
                engine.sysBn[1].init(1, engine.sysBn[1].x + 40, engine.sysBn[1].y, 40, 40, 0);
                teachIndex++;
                infoTime = 3;
                setInfo(new String[]{"按OK键选中植物，移动光标，选择#B升级#A以获得更大的威力#B"});
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                rankStatus = RST_UPDATE;
                return;
            case 3:
                selectUnit(engine.sysBn[1].x + 20, engine.sysBn[1].y + 20);
                engine.sysBn[1].init(1, engine.sysBn[1].x + 40, engine.sysBn[1].y, 40, 40, 0);
                teachIndex++;
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                rankStatus = RST_UPDATE;
                return;
            case 4:
                UI.updateTower(selectUnitIndex);
                closeTeach();
                infoTime = 3;
                tempSlcFoorX = slcFloorX;
                tempSlcFoorY = slcFloorY;
                rankStatus = RST_CURSORMOVE;
                return;
            default:
                break;
        }
        tcIndex = 0;
        teachTime = 0;
        teachIndex++;
    }

    static boolean shopPressLeftKey = false;

    /**
     * Step 0 opens the shop by hand under the main pause and limits it to two buttons. Steps 1 to
     * 3 take back the free item, force teachIndex to 3 and put the cursor at (260, 260). Step 4
     * sells any tower there, places the shop tower and ends the lesson. The final increment
     * applies to every step.
     */
    private static void teachShopButtonReleased() {
        System.out.println("Rank teachShopButtonReleased teachIndex.....:" + teachIndex);
        switch (teachIndex) {
            case 0:
                setPause();
                shopIndex = 0;
                shopFocus = SHOP_TOWER;
                shopState = SHOP_DOWN;
                shopOtherScale = 1;
                short[][] sysBnData = {
                        {0, 0, 0, 0, 0},
                        {0, 280, 90, 40, 0},
                };
                for(int i=0; i < sysBnData.length; i++){
                    engine.sysBn[i].init(
                            i,
                            sysBnData[i][0],
                            sysBnData[i][1],
                            sysBnData[i][2],
                            sysBnData[i][3],
                            0
                    );
                }
                setInfo(new String[]{"点击左下角，使用#B激光火龙果#A"});
                shopPressLeftKey = true;
                break;
            case 1:
            case 2:
            case 3:
                infoTime = 3;
                teachIndex = 3;
                shopNum[SHOP_TOWER]--;
                teachTime = 0;
                useTowerIndex = 0;
                engine.sysBn[1].init(1, 240, 240, 40, 40, 0);

                if (rankStatus != RST_CURSORMOVE) {
                    keyReleased(GCanvas.KEY_RS);
                }
                rankStatus = RST_CURSORMOVE;
                slcFloorX = 260;
                tempSlcFoorX = 260;
                slcFloorY = 260;
                tempSlcFoorY = 260;
                break;
            case 4:
                int putTowerIndex = getTower(engine.sysBn[1].x, engine.sysBn[1].y);
                if (putTowerIndex != -1) {
                    sellTower(putTowerIndex);
                }
                useTowerButtonReleased(engine.sysBn[1].x, engine.sysBn[1].y);
                freeTeach();
                break;
        }
        teachIndex++;
    }

    /**
     * Step 0 focuses the target under button 1 and closes the lesson; other steps advance and
     * restart the fade and timer.
     */
    private static void touchGiftButtonReleased() {
        switch (teachIndex) {
            case 0:
                selectFocus(engine.sysBn[1].x + 20, engine.sysBn[1].y + 20);
                closeTeach();
                break;
            default:
                tcIndex = 0;
                teachTime = 0;
                teachIndex++;
                break;
        }
    }

    /**
     * The animation frame is gameIndex % 12 / 3, so each of 4 frames, 50 pixels wide, lasts 3
     * ticks. It is drawn twice, mirrored, and the pointer slides diagonally by |gameTime % 40 -
     * 20|, 0 to 20 pixels.
     */
    public static void drawSelectMark(int x, int y, int lay) {
        Tools.addImage(15, 47, x, y, 50 * (GMIDlet.gameIndex % 12 / 3), 0, 50, 100, (byte) 7, (byte) 0, lay);
        Tools.addImage(15, 47, x, y, 50 * (GMIDlet.gameIndex % 12 / 3), 0, 50, 100, (byte) 1, (byte) 1, lay);
        int offXY = Math.abs(GCanvas.gameTime % 40 - 20);
        Tools.addImage(15, 46, x + offXY, y - 17 + offXY, (byte) 0, (byte) 0, 5000);
    }

    /**
     * USETOWER_TYPE is the soldier index for the shop tower's bullet images; USETOWER_MODE is its
     * sprite mode, preloaded by initSpriteRes.
     */
    static byte USETOWER_TYPE = 33;
    static byte USETOWER_MODE = 11;

    /**
     * Scans a 480 by 320 area tile by tile, snapping each point to its tile centre, and returns
     * true at the first spot where the shop tower may go.
     */
    static boolean canUseTower() {
        for(int i=0; i < 480; i+=Map.tileWidth){
            for(int j=0; j < 320; j+=Map.tileHight){
                int x = Map.getFullTileX(i);
                int y = Map.getFullTileY(j);
                if(Rank.canPutTowerOfShop(x, y)){
                    return true;
                }
            }
        }
        return false;
    }

    static int useTowerIndex;

    /**
     * Resets the overlay timer, opens SYS_USETOWER paused and places the full-screen tap button.
     */
    static void initUseTower() {
        useTowerIndex = 0;
        GCanvas.setSystemEvent(GCanvas.SYS_USETOWER, false, true);
        initUseTowerButton();
        System.out.println("Rank initUseTower");
    }

    // 系统按钮
    static void initUseTowerButton(){
        System.out.println("Rank initUseTowerButton");
        engine.sysBn[0].init(
                0,
                -Map.setOffX,
                -Map.setOffY,
                240,
                320,
                0
        );
    }

    /**
     * Snaps to the tile centre and ignores spots failing canPutTowerOfShop. The tower is built
     * from soldier 33 in ST_STOP with no money taken, then the overlay closes and play resumes.
     */
    static void useTowerButtonReleased(int x, int y) {
        x = Map.getFullTileX(x);
        y = Map.getFullTileY(y);
        if (!canPutTowerOfShop(x, y)) {
            return;
        }
        createTowerIndex = getEmptyTowerIndex();
        tower[createTowerIndex] = new Tower(createTowerIndex);
        tower[createTowerIndex].initFromSoldier(engine.soldier[33]);
        tower[createTowerIndex].init(Sprite.ST_STOP, x, y);
        GCanvas.clearSystemEvent();
        relievePause();
    }

    /**
     * For the first 20 frames a prompt image fades in over its first five frames. After that,
     * every valid spot on the 480 by 320 grid shows the animated cursor.
     */
    private void drawUseTower(int layer) {
        if (useTowerIndex >= 20) {
            int index = Math.min(useTowerIndex - 20, 5);
            int alf = Tools.ALPHA[index * 20 / 5];
            int scale = index / 5;
            for(int i=0; i < 480; i+=Map.tileWidth){
                for(int j=0; j < 320; j+=Map.tileHight){
                    int x = Map.getFullTileX(i);
                    int y = Map.getFullTileY(j);
                    if (Rank.canPutTowerOfShop(x, y)) {
                        Tools.addImage(0, 8, x, y,
                                array_curror[(GCanvas.gameTime / 4 % 3)], (byte) 4, (byte) 0, 999);
                    }
                }
            }
        } else {
            int index = Math.min(useTowerIndex, 5);
            int alf = Tools.ALPHA[index * 20 / 5];
            int scale = index / 5;
            Tools.addImage(4, 71,
                    120 + Map.setOffX, 160 + Map.setOffY,
                    alf, scale, scale, (byte) 4, (byte) 0, layer, null);
        }
        useTowerIndex++;
    }

    //-------------------------------------------------
    static int buyMoneyIndex;

    /**
     * Resets the coin animation and opens SYS_BUYMONEY paused.
     */
    static void initBuyMoney() {
        buyMoneyIndex = 0;
        GCanvas.setSystemEvent(GCanvas.SYS_BUYMONEY, false, true);
    }

    /**
     * Ten coins start 4 frames apart and each flies 10 frames from (120, 160) to (40, 40). At
     * index 0, x = 40 + 10 * 80 / 10 = 120. A coin adds 100 money on its arrival frame, so the
     * full run adds 1000. Coin 9 arrives at frame 46, and frame 47 closes the overlay.
     */
    static void drawBuyMoney(int layer) {

        int mottion = 10;
        int endX = 40;
        int endY = 40;
        int offX = 120 - endX;
        int offY = 160 - endY;
        for (int i = 0; i < 10; i++) {
            int index = buyMoneyIndex - i * 4;
            if (i == 9 && index > mottion) {
                freeBuyMoney();
                return;
            }
            if (index > mottion || index < 0) {
                continue;
            }
            if (index == mottion) {
                money += 100;
            }

            int x = endX + (mottion - index) * offX / mottion + Map.setOffX;
            int y = endY + (mottion - index) * offY / mottion + Map.setOffY;
            int alf = Tools.ALPHA[(mottion - index)  * 20 / mottion];
            drawGetMoney(100, x, y, alf, layer);

        }

        buyMoneyIndex++;
    }

    /**
     * The amount is drawn 9 pixels right of and 7 below the coin image.
     */
    static void drawGetMoney(int money, int x, int y, int alf, int lev) {
        Tools.addImage(0, 51, x, y, alf, (byte) 3, (byte) 0, lev);
        Tools.addNum(money, 0, 2, x + 9, y + 7, 10, -1, alf, (byte) 3, lev);
    }

    static void freeBuyMoney(){
        GCanvas.clearSystemEvent();
        relievePause();
    }

    /**
     * Applies 4000 damage with -1 for the other arguments to every visible enemy not yet dead; an
     * empty level returns.
     */
    static void killAllEnemy(){
        if(enemy == null){
            return;
        }
        for(int i=0; i < enemy.length; i++){
            if(enemy[i].s.visible && !enemy[i].isDead()){
                enemy[i].hurt(4000,-1,-1,-1);
            }
        }
    }

    private void drawBuy() {
    }

    /**
     * Each array entry is a script expression id resolved through Variable; entry 10 is not read.
     * In challenge mode the home value becomes the time limit, and in risk mode the next rank is
     * queued for unlocking. The home is filled, the per-second timer is reset to 24 and the wave
     * counter restarts.
     */
    public static void initRank(short[] array) {
        rankID = (byte) Variable.getInt(array[0], Script.exp, Script.bInt);
        rankName = Variable.getString(array[1], Script.exp);
        mapDat = Variable.getString(array[2], Script.exp);
        decDat = Variable.getString(array[3], Script.exp);
        weather = (byte) Variable.getInt(array[4], Script.exp, Script.bInt);
        rankMusic = (byte) Variable.getInt(array[5], Script.exp, Script.bInt);
        money = (short) Variable.getInt(array[6], Script.exp, Script.bInt);
        energy = (short) Variable.getInt(array[7], Script.exp, Script.bInt);
        waveMax = (short)Variable.getInt(array[8], Script.exp, Script.bInt);
        if(!Engine.isChallengeMode()){
            homeHpMax = (short)Variable.getInt(array[9], Script.exp, Script.bInt);
        } else {
            homeHpMax = Data.rankTime[Engine.gameRank];
        }
        awardMoney = (short)Variable.getInt(array[11], Script.exp, Script.bInt);
        deckHp = (short)Variable.getInt(array[12], Script.exp, Script.bInt);
        awardEquip_perfect = (short)Variable.getInt(array[13], Script.exp, Script.bInt);
        if(Engine.isRiskMode()){
            unlocked_rank = new short[]{(short) (Engine.gameRank + 1)};
        } else {
            unlocked_rank = new short[0];
        }
        Engine.initSoldierActivateStatus();
        curHomeHp = homeHpMax;
        timeIndex = 24;
        curWave = 0;
    }

    // 关卡音乐
    public static void playRankMusic(){
        if(rankMusic < 0){
            return;
        }
        int[] musicArray = {0,1,2,3,4,0};
        Sound.playmusic(musicArray[rankMusic], -1);
    }

    /**
     * Every row needs at least three expression ids: type id, name and image.
     */
    public static void initEnemyData(short[][] mold){
        int len = mold.length;
        enemyID = new short[len];
        enemyNames = new String[len];
        image = new String[len];
        for(int i=0; i < len; i++){
            enemyID[i] = (short)Variable.getInt(mold[i][0], Script.exp, Script.bInt);
            enemyNames[i] = Variable.getString(mold[i][1], Script.exp);
            image[i] = Variable.getString(mold[i][2], Script.exp);
        }
    }

    private static void printEnemyInfo(){
        for(int i=0; i < enemyID.length; i++){
            System.out.print(enemyID[i]+",");
        }
        for(int i=0; i < enemyNames.length; i++){
            System.out.print(enemyNames[i]+",");
        }
        for(int i=0; i < image.length; i++){
            System.out.print(image[i]+",");
        }
    }

    static int soldierTypeNum = -1;
    static int generalNum = -1;
    /**
     * After initSoldierType the array ends with a -1 sentinel, which getSoldierNum and
     * getPutTowerIndex leave out.
     */
    static short[] soldierType = new short[]{-1};
    static short UsedGerId;
    /**
     * Frames left for the blinking cannot-place marker; initNotPut sets 9 and drawNotPut counts
     * down.
     */
    private static int notPutIndex;
    /**
     * putTowerArea is {x, y, w, h} of the build icon grid; putTowerIndex holds one soldier index
     * per grid cell, with -1 for an empty cell.
     */
    static int[] putTowerArea;
    static short[] putTowerIndex;

    /**
     * deck must already be set, because initSpriteRes and initDeckNum read it. Resources are
     * loaded only on a first entry, not on Engine.restart. The tower array is replaced, and all
     * selection, focus and mode flags are reset. The time-bar intro in challenge mode, or the
     * level title otherwise, chains into GO.
     */
    public void init() throws IOException {
        Engine.map.createMap(mapDat, decDat);
        if (!Engine.restart) {
            initRankEXRes();
            initSpriteRes();
            initBulletRes();
        }

        rankStatus = RST_CURSORMOVE;
        teachId = -1;
        tower = new Tower[96];
        soldierTypeNum = getSoldierNum();
        Map.weatherId = weather;
        rankEnd = false;
        relievePause();
        GCanvas.clearSystemEvent();
        if (soldierTypeNum > 0) {
            initRankButton();
        }
        gameSpeed = 1;
        baseMoney = money;
        running = false;
        rankEnd = false;
        pause = false;
        isCheckCreated = false;
        showEnemy = false;
        isMoveScreen = false;
        isCreateing = false;
        isDraggingSkill = false;
        isGesture = false;
        isCheckCreated = false;
        isDrawLabel = false;
        isSelected = false;
        isSelectedFloor = false;
        appoint = null;
        focus = 0;
        focusType = FT_NULL;
        initDeckNum(deck.length);
        if (Engine.isChallengeMode()) {
            initShowTimeBar();
        } else {
            initShowRank();
        }
        playRankMusic();
    }

    private void initTestSystem() throws IOException {
    }

    private void initRankEXRes() throws IOException{
    }

    /**
     * Flattens the int arrays in the vector into one short array; only an empty array is added, so
     * the result has length 0.
     */
    public static void initRankButton() {
        Vector button = new Vector();
        button.addElement(new int[0]);
        if(!Engine.isChallengeMode()){
        }

        int buttonlength = 0;
        for (int i = 0; i < button.size(); i++) {
            int[] dat = (int[]) button.elementAt(i);
            buttonlength += dat.length;
        }
        int temp = 0;
        short[] buttonarray = new short[buttonlength];
        for (int i = 0; i < button.size(); i++) {
            int[] dat = (int[]) button.elementAt(i);
            for (int j = 0; j < dat.length; j++) {
                buttonarray[temp] = (short) dat[j];
                temp++;
            }
        }
    }

    public static void resetRankButton() {
        System.out.println("Rank resetRankButton 设置关卡按钮的位置");
        UI.initButton(new short[]{55, 56, 57, 58});
    }

    /**
     * Counts the entries of soldierType other than the -1 sentinel.
     */
    private int getSoldierNum(){
        int num = 0;
        initSoldierType();
        for(int i=0; i < soldierType.length; i++){
            if(soldierType[i] != -1){
                num++;
            }
        }
        return num;
    }

    /**
     * Checks soldierActivateStatus at every third index (0, 3, 6...) and keeps each index whose
     * status is 1. Entries are wrapped in Utils to fit the Vector, and the -1 sentinel is appended
     * last.
     */
    private void initSoldierType(){
        Vector v = new Vector();
        for(short i=0; i < engine.soldierActivateStatus.length; i+=3){
            if(engine.soldierActivateStatus[i] == 1){
                v.addElement(new Utils(i));
            }
        }
        v.addElement(new Utils(-1));
        soldierType = new short[v.size()];
        for(int i=0; i < soldierType.length; i++){
            soldierType[i] = (short)((Utils)v.elementAt(i)).i;
        }
    }

    /**
     * Collects unique sprite names and loads them into image group 8. The list covers the shop
     * tower's mode, "50" (STARTMODE), each active soldier's mode, the modes of soldiers dropped by
     * decks, and the enemy images.
     */
    private void initSpriteRes() throws IOException{
        Vector v = new Vector();
        v.addElement(USETOWER_MODE+"");
        v.addElement("50");
        for(int i=0; i < engine.soldierActivateStatus.length; i+=3){
            if(engine.soldierActivateStatus[i] != 0){
                String modle = engine.soldier[i].mode+"";
                if(!v.contains(modle)){
                    v.addElement(modle);
                }
            }
        }
        for(int i=0; i < deck.length; i++){
            Vector dropList = deck[i].getDropList();
            for(int j=0; j < dropList.size(); j++){
                String modle = engine.soldier[((Utils)dropList.elementAt(j)).i].mode+"";
                if(!v.contains(modle)){
                    v.addElement(modle);
                }
            }
        }
        for(int i=0; i < image.length; i++){
            String modle = image[i]+"";
            if(!v.contains(modle)){
                v.addElement(modle);
            }
        }
        String[] str = new String[v.size()];
        v.copyInto(str);
        v=null;

        Tools.loadImages(8, str);
    }

    /**
     * Gathers three consecutive image ids per bullet for the shop tower, each active soldier and
     * each deck drop, skipping duplicates.
     */
    static void initBulletRes() throws IOException{
        Vector v = new Vector();
        int biuIndex = engine.soldier[USETOWER_TYPE].biuIndex;
        int img = engine.bullet[biuIndex].imgIndex;
        for(int i=img; i < img+3; i++){
            if(!v.contains(i+"")){
                v.addElement(i+"");
            }
        }
        for(int i=0; i < engine.soldierActivateStatus.length; i+=3){
            if(engine.soldierActivateStatus[i] != 0){
                biuIndex = engine.soldier[i].biuIndex;
                for(int j=0; j < 3; j++){
                    String modle = (engine.bullet[biuIndex].imgIndex + j)+"";
                    if(!v.contains(modle)){
                        v.addElement(modle);
                    }
                }
            }
        }
        for(int i=0; i < deck.length; i++) {
            Vector dropList = deck[i].getDropList();
            for (int j = 0; j < dropList.size(); j++) {
                biuIndex = engine.soldier[((Utils) dropList.elementAt(j)).i].biuIndex;
                img = engine.bullet[biuIndex].imgIndex;
                for (int k = img; k < img + 3; k++) {
                    if (!v.contains(k + "")) {
                        v.addElement(k + "");
                    }
                }
            }
        }
        String[] str = new String[v.size()];
        v.copyInto(str);
        v=null;
    }

    /**
     * Null slots are free and skipped.
     */
    private void runTower() {
        for (int i = 0; i < tower.length; i++) {
            if (tower[i] == null) {
                continue;
            }
            tower[i].run();
        }
    }

    private static void initNotPut() {
        notPutIndex = 9;
    }

    private static void removeNotPut() {
        notPutIndex = 0;
    }

    /**
     * Blinks on two of every three 3-frame blocks while the counter lasts, at the cursor position.
     */
    private void drawNotPut() {
        if (notPutIndex > 0 && GCanvas.gameTime / 3 % 3 != 0) {
            Tools.addImage(0, 22, slcFloorX, slcFloorY, (byte) 4, (byte) 0, 2000);
        }
        if (notPutIndex > 0) {
            notPutIndex--;
        }
    }

    /**
     * Icon cell size in pixels and the grid's column count.
     */
    static byte towerIconOff = 40;
    static byte towerIconColMax = 3;
    private static int iconScale;

    /**
     * Works out which grid cell holds the cursor so that cell stays empty and the icons surround
     * it. With the area at (100, 120) and the cursor at (140, 160), the index is 40/40 + 40/40*3 =
     * 4, the centre of a 3 by 3 grid.
     */
    private static void initPutTower() {
        putTowerArea = getPutTowerArea();
        slcFloorIndex = (slcFloorX - putTowerArea[0]) / towerIconOff
                + (slcFloorY - putTowerArea[1]) / towerIconOff * towerIconColMax;
        putTowerIndex = getPutTowerIndex(slcFloorIndex, soldierType, putTowerArea[0], putTowerArea[1]);
        iconScale = 1;
    }

    /**
     * len counts the sentinel too. With four soldiers, len is 5, width min(5, 3)*40 = 120, rows
     * (5-1)/3 + 1 = 2, height 80 and offH 1*40 + 20 = 60. x is clamped between 0 and 240 - w +
     * setOffX, and y between setOffY and 320 - h + setOffY.
     */
    public static int[] getPutTowerArea() {
        int len = soldierType.length;
        int w = Math.min(len, towerIconColMax) * towerIconOff;
        int row = (len - 1) / towerIconColMax + 1;
        int h = row * towerIconOff;
        int offH = (row / 2) * towerIconOff + towerIconOff / 2;
        int x = Tools.atArea(slcFloorX - (towerIconColMax * towerIconOff / 2),
                0, 240 - w + Map.setOffX);
        int y = Tools.atArea(slcFloorY - offH, 0 + Map.setOffY, 320 - h + Map.setOffY);
        return new int[]{x, y, w, h};
    }

    /**
     * Needs at least one soldier besides the sentinel.
     */
    private void drawPutTower(){
        if(!isSelectedFloor){
            return;
        }
        if(soldierType.length <= 1){
            System.out.println("drawPutTower soldierType error: "+"len = "+soldierType.length);
            return;
        }
        drawPutTowerArea(slcFloorIndex, putTowerIndex, putTowerArea[0], putTowerArea[1], 5000);
    }

    /**
     * Cell count rounds up to the next full row beyond len / 3 rows, so len 5 gives 6 cells and
     * len 6 gives 9. Cells are filled in order, skipping slcIndex and leaving out the sentinel;
     * leftover cells are -1.
     */
    private static short[] getPutTowerIndex(int slcIndex, short[] soldierIndex, int x, int y) {
        int len = (soldierIndex.length / (towerIconColMax)) * (towerIconColMax) + (towerIconColMax);
        short[] putTowerIndex = new short[len];
        for(int index=0, i=0; i < putTowerIndex.length; i++){
            if(i == slcIndex || index >= soldierIndex.length - 1){
                putTowerIndex[i] = -1;
            } else {
                putTowerIndex[i] = soldierIndex[index];
                index++;
            }
        }
        return putTowerIndex;
    }

    /**
     * Empty cells draw the animated cursor at the floor tile, not at the cell. Icons use frame row
     * 1 when the soldier's build price exceeds current money.
     */
    private void drawPutTowerArea(int index, short[] putTowerIndex, int x, int y, int lev) {
        for (int i = 0; i < putTowerIndex.length; i++) {
            int offX = (i % towerIconColMax) * towerIconOff + towerIconOff / 2;
            int offY = (i / towerIconColMax) * towerIconOff + towerIconOff / 2;
            if (putTowerIndex[i] == -1) {
                Tools.addImage(0, 8, slcFloorX,
                        slcFloorY, array_curror[
                        (GCanvas.gameTime / 4 % 3)], (byte) 4, (byte) 0, 999);
            } else {
                boolean fullMoney = money >= engine.soldier[putTowerIndex[i]].priceCreate;
                drawTowerIcon(fullMoney, engine.soldier[putTowerIndex[i]].icon, x + offX, y + offY, iconScale, lev);
            }
        }
        if (iconScale < 1) {
            iconScale++;
        } else {
            iconScale = 1;
        }
    }

    private void drawTowerIcon(boolean fullMoney, int icon, int x, int y, int scale, int layer) {
        Tools.addGridImage(0, 25, x, y, 13, 2, icon, fullMoney ? 0 : 1,
                scale, scale, (byte) 4, (byte) 0, layer, null);
    }

    private void drawTower(){
        for(int i=0; i < tower.length; i++){
            if(tower[i] == null){
                continue;
            }
            tower[i].paint();
        }
    }

    /**
     * Group release is checked before enemies move, so a newly released group moves in the same
     * frame.
     */
    private void runEnemy() {
        checkRefreshEnemy();
        if (enemy == null) {
            return;
        }
        for (int i = 0; i < enemy.length; i++) {
            enemy[i].run();
        }
        showEnemy();
    }

    private void showEnemy() {
        if (!showEnemy) {
            return;
        }
        if (showEnemyOver()) {
            showEnemy = false;
        }
    }

    /**
     * True only when every enemy's sprite is in ST_MOVE.
     */
    private boolean showEnemyOver() {
        for (int i = 0; i < enemy.length; i++) {
            if (enemy[i].s.curStatus != Sprite.ST_MOVE) {
                return false;
            }
        }
        return true;
    }

    private void drawEnemy() {
        if (enemy == null) {
            return;
        }
        for (int i = 0; i < enemy.length; i++) {
            enemy[i].paint();
        }
    }

    /**
     * pos holds x,y pairs; each point is shifted 20 right and 20 up, and an odd trailing value is
     * dropped.
     */
    static void setPath(int id, short[] pos) {
        path[id] = new short[pos.length / 2][2];
        for (int i = 0; i < path[id].length; i++) {
            path[id][i][0] = (short) (pos[i * 2] + 20);
            path[id][i][1] = (short) (pos[1 + i * 2] - 20);
        }
    }

    // 每组敌人数据 {敌人id, 数量, 路径id}
    private static Vector vEnemyData = new Vector();
    /**
     * Snapshot of the queued groups, one {type index, count, path} row each, in the order their
     * enemies occupy the enemy array.
     */
    private static byte[][] enemyArray;
    private static final byte EMT_ID = 0;
    private static final byte EMT_NUM = 1;
    private static final byte EMT_PATH = 2;
    /**
     * enemyNum counts enemies in released groups; when it is at or below enemyMin, the next group
     * is released.
     */
    static int enemyNum;
    static int enemyMin;

    /**
     * Builds either two groups of half the count each or one group of the full count. Types are
     * picked by Tools.nextInt over all but the last enemy type. The path is 0 on even waves and 1
     * on odd ones, and every value is stored as a byte.
     */
    public static void addEndLessEnemyData() {
        int temp = Tools.nextInt(1);
        int len = enemyID.length - 1;
        byte[][] team = null;
        int num = getEndLessNum();
        if (temp == 0) {
            team = new byte[][]{{(byte) Tools.nextInt(len), (byte) (num / 2)},
                    {(byte) Tools.nextInt(len), (byte) (num / 2)}};
        } else {
            team = new byte[][]{{(byte) Tools.nextInt(len), (byte) num}};
        }
        for (int i = 0; i < team.length; i++) {
            vEnemyData.addElement(new byte[]{team[i][0], team[i][1], (byte) (curWave % 2 == 0 ? 0 : 1)});
        }
    }

    /**
     * Ten enemies plus two per five waves, capped at 100; wave 12 gives 10 + 2*2 = 14.
     */
    public static int getEndLessNum() {
        return Math.min(100, 10 + curWave / 5 * 2);
    }

    /**
     * All three values are truncated to bytes.
     */
    public static void addEnemy(int id, int num, int pathID) {
        vEnemyData.addElement(new byte[]{(byte) id, (byte) num, (byte) pathID});
    }

    /**
     * A single group is released alone; otherwise the first two groups start together and
     * enemyWave is 1. The threshold comes from the last released group.
     */
    static void initEnemyWave() {
        if (enemyArray.length < 2) {
            enemyWave = enemyArray.length - 1;
        } else {
            enemyWave = 1;
        }
        enemyMin = getEnemyMin(enemyWave);
        enemyNum = getEnemyNum(enemyWave);
        for (int i = 0; i <= enemyWave; i++) {
            refreshEnemy(i);
        }
    }

    static int getEnemyNum(int wave) {
        int num = 0;
        for (int i = 0; i <= wave; i++) {
            num += enemyArray[i][1];
        }
        return num;
    }

    /**
     * With groups of 5, 5 and 8, play starts with enemyNum 10 and enemyMin 5. Once enemyNum is at
     * 5 or below, group 2 is released, enemyNum rises by 8 and enemyMin becomes 8.
     */
    static void checkRefreshEnemy() {
        if (enemyArray == null) {
            return;
        }
        if (enemyWave >= enemyArray.length - 1) {
            return;
        }
        if (enemyNum <= enemyMin) {
            enemyWave++;
            enemyNum += enemyArray[enemyWave][1];
            enemyMin = getEnemyMin(enemyWave);
            refreshEnemy(enemyWave);
        }
    }

    /**
     * The group's slice starts at the sum of earlier counts; each enemy in it is flagged for
     * refresh.
     */
    static void refreshEnemy(int wave) {
        System.out.println("refresh wave = " + wave);
        int start = 0;
        for (int i = 0; i < wave; i++) {
            start += enemyArray[i][1];
        }
        int end = start + enemyArray[wave][1];
        for (int i = start; i < end; i++) {
            enemy[i].refresh = true;
        }
    }

    /**
     * Returns 0 when there is only one group, otherwise the group's own count.
     */
    static int getEnemyMin(int wave) {
        int len = 0;
        if (enemyArray.length < 2) {
            return len;
        }
        len = enemyArray[wave][1];
        return len;
    }

    /**
     * Marks every enemy in the group's slice as ready.
     */
    static void setAtStart(int wave) {
        int start = getStart(wave);
        int end = start + enemyArray[wave][1];
        for (int i = start; i < end; i++) {
            enemy[i].ready = true;
        }
    }

    static int getStart(int wave) {
        int start = 0;
        for (int i = 0; i < wave; i++) {
            start += enemyArray[i][1];
        }
        return start;
    }

    /**
     * Clears Tools' transformed-image cache, then sizes the enemy array to the sum of group
     * counts. Each group fills its slice. Every enemy is pushed back from the start along its
     * first direction by 8 + j*GAP using its overall index j, so later groups queue farther back.
     * Rewards add to baseMoney, the groups are snapshotted into enemyArray and the queue is
     * cleared.
     */
    static void createEnemy() {
        Tools.freeTranImage();
        if (vEnemyData.size() == 0) {
            System.out.println("没有敌人数据");
            return;
        }
        int len = 0;
        for (int i = 0; i < vEnemyData.size(); i++) {
            byte[] dat = (byte[]) vEnemyData.elementAt(i);
            len += dat[1];
        }
        enemy = new EnemyTD[len];
        int start = 0;
        int end = 0;
        for (int i = 0; i < vEnemyData.size(); i++) {
            byte[] dat = (byte[]) vEnemyData.elementAt(i);
            byte emy_id = dat[0];
            byte emy_num = dat[1];
            byte emy_path = dat[2];
            end += emy_num;
            if (i > 0) {
                byte[] tempDat = (byte[]) vEnemyData.elementAt(i - 1);
                start += tempDat[1];
            }
            for (int j = start; j < end; j++) {
                enemy[j] = new EnemyTD();
                short id = enemyID[emy_id];
                // The image name is parsed as an integer; a non-numeric name throws
                // NumberFormatException here.
                short imageIndex = (short) Integer.parseInt(image[emy_id]);
                String name = enemyNames[emy_id];
                enemy[j].init(id, imageIndex, emy_path, name, j, i);
                // 按出发方向把敌人依次排在起点之外
                switch (enemy[j].s.dir) {
                    case Sprite.DIR_UP:
                        enemy[j].s.y += 8 + j * EnemyTD.GAP;
                        enemy[j].base = enemy[j].s.y;
                        break;
                    case Sprite.DIR_RIGHT:
                        enemy[j].s.x -= 8 + j * EnemyTD.GAP;
                        enemy[j].base = enemy[j].s.x;
                        break;
                    case Sprite.DIR_DOWN:
                        enemy[j].s.y -= 8 + j * EnemyTD.GAP;
                        enemy[j].base = enemy[j].s.y;
                        break;
                    case Sprite.DIR_LEFT:
                        enemy[j].s.x += 8 + j * EnemyTD.GAP;
                        enemy[j].base = enemy[j].s.x;
                        break;
                    default:
                        break;
                }
                baseMoney += enemy[j].getMoney;
            }
        }
        // copyInto places the vector's byte[3] arrays into the new array, replacing the rows
        // allocated just before.
        enemyArray = new byte[vEnemyData.size()][3];
        vEnemyData.copyInto(enemyArray);
        initEnemyWave();
        vEnemyData.removeAllElements();
        initEnemySort();
    }

    static byte show_noEnoughMoney = 0;

    /**
     * Money at top left, the speed icon as image 28 + gameSpeed, and image 28 or 27 by isPause(),
     * all on layer 3000.
     */
    private void drawRankUI() {
        int drawLevel = 3000;
        Tools.addImage(0, 11, 0 + Map.setOffX, 0 + Map.setOffY, (byte) 0, (byte) 0, drawLevel);
        Tools.addNum(money, 0, 0, 38 + Map.setOffX, 20 + Map.setOffY, 10, -3, (byte) 1, drawLevel);
        Tools.addImage(0, 75, 0 + Map.setOffX, 320 + Map.setOffY, (byte) 2, (byte) 0, drawLevel);
        Tools.addImage(0, 76, 240 + Map.setOffX, 320 + Map.setOffY, (byte) 8, (byte) 0, drawLevel);
        Tools.addImage(0, 28 + gameSpeed, 226 + Map.setOffX, 0 + Map.setOffY, (byte) 6, (byte) 0, drawLevel);
        Tools.addImage(0, isPause() ? 28 : 27, 166 + Map.setOffX, 0 + Map.setOffY, (byte) 6, (byte) 0, drawLevel);
    }

    /**
     * Centres the camera on (posX, posY) and clamps it inside the map. A map narrower than the
     * screen is centred with a negative offset: mapW 200 on a 240 screen gives -20.
     */
    public static void adjustScreen() {
        Map.setOffX = (short)(posX-adjustX);
        Map.setOffX = (short)Math.max(Map.setOffX, 0);
        if(Map.mapW >= Map.screenWidth){
            Map.setOffX = (short)Math.min(Map.setOffX, Map.mapW - Map.screenWidth);
        } else {
            Map.setOffX = (Map.mapW - Map.screenWidth) / 2;
        }
        Map.setOffY = (short)(posY-adjustY);
        Map.setOffY = (short)Math.max(Map.setOffY, 0);
        if(Map.mapH >= Map.screenHeight){
            Map.setOffY = (short)Math.min(Map.setOffY, Map.mapH - Map.screenHeight);
        } else {
            Map.setOffY = (Map.mapH - Map.screenHeight) / 2;
        }
    }

    /*
     * 视图以该点为屏幕中心
     */
    static byte SCEEN_MOVE = 20;
    /**
     * Screen centre, read once at class load from Map's sizes.
     */
    static int adjustX = Map.screenWidth / 2;
    static int adjustY = Map.screenHeight / 2;
    /**
     * Set for a scripted or teaching pan; moveSrceen clears it when Map.checkMoveScreen reports
     * arrival.
     */
    static boolean isMoveScreen = false;//开启视图移动模式
    static int posX, posY;//地图上的绝对坐标

    /**
     * Slot of the most recent created tower; isNullTile skips this slot so it doesn't block its
     * own tile.
     */
    static byte createTowerIndex;
    static int createTowerType;

    /**
     * 当前拖拽技能类型
     */
    static byte createDragSkillIndex;
    /**
     * 创建木屋过程中
     */
    static boolean isCreateing;
    static boolean isDraggingSkill = false;

    /**
     * Moves the camera 20 pixels per frame toward centring on pos when it is more than 20 away,
     * else snaps; a target 100 pixels away takes five frames. Clamping follows the adjustScreen
     * rules. When a build-lesson pan ends, the cursor and highlight are placed at (100, 100).
     */
    public void moveSrceen() {
        if (!Map.isMoveScreen && Script.isUserCtrl) {
            posX = slcFloorX;
            posY = slcFloorY;
        }
        if(Math.abs(posX - Map.setOffX - adjustX) > SCEEN_MOVE){
            if(posX - Map.setOffX - adjustX >= SCEEN_MOVE){
                Map.setOffX += SCEEN_MOVE;
            } else {
                Map.setOffX -= SCEEN_MOVE;
            }
        } else {
            Map.setOffX = (short) (posX - adjustX);
        }
        Map.setOffX = (short) Math.max(Map.setOffX, 0);
        if (Map.mapW >= Map.screenWidth) {
            Map.setOffX = (short) Math
                    .min(Map.setOffX, Map.mapW - Map.screenWidth);
        } else {
            Map.setOffX = (Map.mapW - Map.screenWidth) / 2;
        }

        if(Math.abs(posY - Map.setOffY - adjustY) > SCEEN_MOVE){
            if (posY - Map.setOffY - adjustY >= SCEEN_MOVE) {
                Map.setOffY += SCEEN_MOVE;
            } else {
                Map.setOffY -= SCEEN_MOVE;
            }
        } else {
            Map.setOffY = (short) (posY - adjustY);
        }
        Map.setOffY = (short) Math.max(Map.setOffY, 0);
        if (Map.mapH >= Map.screenHeight) {
            Map.setOffY = (short) Math
                    .min(Map.setOffY, Map.mapH - Map.screenHeight);
        } else {
            Map.setOffY = (Map.mapH - Map.screenHeight) / 2;
        }

        if (isMoveScreen && Map.checkMoveScreen(posX, posY)) {
            isMoveScreen = false;
            switch (teachId) {
                case T_BUILDTOWER:
                    tempSlcFoorX = 100;
                    slcFloorX = 100;
                    tempSlcFoorY = 100;
                    slcFloorY = 100;
                    break;
            }
        }
    }

    /**
     * Recomputes the clamped target offset and reports whether the camera is already there.
     */
    public boolean checkMoveScreen() {
        int tempx = (short) (posX - adjustX);
        tempx = (short) Math.max(tempx, 0);
        if (Map.mapW >= Map.screenWidth) {
            tempx = (short) Math.min(tempx, Map.mapW - Map.screenWidth);
        } else {
            tempx = (short) (Map.mapW - Map.screenWidth) / 2;
        }

        int tempy = (short) (posY - adjustY);
        tempy = (short) Math.max(tempy, 0);
        if (Map.mapH > Map.screenHeight) {
            tempy = (short) Math.min(tempy, Map.mapH - Map.screenHeight);
        } else {
            tempy = (Map.mapH - Map.screenHeight) / 2;
        }
        return Map.setOffX == tempx && Map.setOffY == tempy;
    }

    /**
     * 点击才进入建造界面
     *
     * @return
     */
    static boolean createAndPutNewTower(int x, int y) {
        if (UI.decideCreateTowerRealsed(Map.setOffX + x, Map.setOffY + y)) {
            createTowerIndex = getEmptyTowerIndex();
            createTower(createTowerIndex, createTowerType, Sprite.ST_STOP,
                    slcFloorX,
                    slcFloorY);
            putTower();
            return true;
        }
        return false;
    }

    /**
     * 根据脚本中指定的位置进行创建
     *
     * @param pos
     */
    static void createSomeTower(int type, short[] pos) {
        int num = pos.length / 2;
        for (int i = 0; i < num; i++) {
            createTowerIndex = getEmptyTowerIndex();
            int x = pos[i * 2] + Map.tileWidth / 2;
            int y = pos[i * 2 + 1] - Map.tileHight / 2;
            createTower(createTowerIndex, type, Sprite.ST_STOP, x, y);
        }
    }

    /**
     * The slot is overwritten with a new tower built from the soldier template, then started in
     * state st at (x, y).
     */
    static void createTower(int towerIndex, int type, byte st, int x, int y) {
        tower[towerIndex] = new Tower(towerIndex);
        tower[towerIndex].initFromSoldier(engine.soldier[type]);
        tower[towerIndex].init(st, x, y);
    }

    /**
     * Snaps to the tile centre and returns the first tower exactly there, or -1.
     */
    static int getTower(int x, int y) {
        x = Map.getFullTileX(x);
        y = Map.getFullTileY(y);
        for (int i = 0; i < tower.length; i++) {
            if (tower[i] != null && tower[i].s.x == x && tower[i].s.y == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Refunds priceSell, starts the sell animation at the tower's position and frees the slot.
     */
    static void sellTower(int index) {
        money += tower[index].priceSell;
        initTowerSell(tower[index].s.x, tower[index].s.y);
        tower[index] = null;
    }

    /**
     * Returns -1 when all 96 slots are full; 96 fits in a byte.
     */
    static byte getEmptyTowerIndex() {
        for (int i = 0; i < tower.length; i++) {
            if (tower[i] == null) {
                return (byte) i;
            }
        }
        return -1;
    }

    static void removeTower(int index) {
        tower[index] = null;
    }

    /**
     * Charges the tower in createTowerIndex, floors money at zero and leaves the create state.
     */
    static void putTower() {
        money -= tower[createTowerIndex].priceCreate;
        if (money < 0) {
            money = 0;
        }
        isCreateing = false;
        isSelectedFloor = false;
    }

    /**
     * A tile qualifies when it has no other tower, is off every enemy path and not in notPutPoint.
     * Outside challenge mode it must also be outside the 40-pixel box around path 0's final point.
     */
    static boolean canPutDownTower(int x, int y) {
        return isNullTile(x, y) && isNotEnemyPath(x, y)
                && isCanPutPoint(x, y)
                && (Engine.isChallengeMode() || isNotStart(x, y));
    }

    /**
     * Despite the name, it tests the last point of path 0 and rejects the 40 by 40 box centred
     * there.
     */
    private static boolean isNotStart(int x, int y) {
        short[][] pathLine = path[0];
        int aimX = Map.getFullTileX(pathLine[pathLine.length - 1][0]);
        int aimY = Map.getFullTileX(pathLine[pathLine.length - 1][1]);
        return !Tools.inArea(new int[]{aimX - 20, aimY - 20,
                40, 40}, new int[]{x, y});
    }

    /**
     * Extra forbidden tile centres; empty unless assigned.
     */
    private static short[][] notPutPoint = new short[0][];

    /**
     * focus indexes enemy or deck by focusType; -1 with FT_NULL means nothing is focused.
     */
    static short focus;// 索引
    static byte focusType;// 0无  1敌人  2木屋
    static final byte FT_NULL = 0;
    static final byte FT_ENEMY = 1;
    static final byte FT_DECK = 2;

    private static boolean isCanPutPoint(int x, int y) {
        for (int i = 0; i < notPutPoint.length; i++) {
            if (x == notPutPoint[i][0] && y == notPutPoint[i][1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 敌人路径
     */
    private static boolean isNotEnemyPath(int x, int y) {
        if (path == null) {
            return true;
        }
        for (int i = 0; i < path.length; i++) {
            for (int j = 1; j < path[i].length; j++) {
                int x1 = Map.getFullTileX(path[i][j - 1][0]);
                int y1 = Map.getFullTileY(path[i][j - 1][1]);
                int x2 = Map.getFullTileX(path[i][j][0]);
                int y2 = Map.getFullTileY(path[i][j][1]);
                int px = Math.min(x1, x2) - 1;
                int py = Math.min(y1, y2) - 1;
                int pw = Math.abs(x1 - x2) + 2;
                int ph = Math.abs(y1 - y2) + 2;
                if (Tools.inArea(new int[]{px, py, pw, ph}, new int[]{x, y})) {
                    return false;
                }
            }
        }
        return true;
    }

    // 是否有木屋
    private static boolean isNullTile(int x, int y) {
        for (int i = 0; i < tower.length; i++) {
            if (i != createTowerIndex && tower[i] != null
                    && tower[i].s.x == x && tower[i].s.y == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shop tower additionally needs no deck overlapping the tile and no tower at the centre,
     * createTowerIndex included.
     */
    private static boolean canPutTowerOfShop(int x, int y){
        return canPutDownTower(x, y) && isNotDeck(x, y) && isNotTower(x, y);
    }

    /**
     * Overlap test of the tile rectangle against each deck's rectangle, which is anchored at its
     * bottom edge (y - h).
     */
    private static boolean isNotDeck(int x, int y){
        boolean bool = true;
        for(int i=0; i<deck.length; i++){
            if(Tools.hit(x - Map.tileWidth / 2, y - Map.tileHight / 2, Map.tileWidth, Map.tileHight, deck[i].x, deck[i].y-deck[i].h, deck[i].w, deck[i].h)){
                bool = false;
                break;
            }
        }
        return bool;
    }

    private static boolean isNotTower(int x, int y){
        boolean bool = true;
        for(int i=0; i < tower.length; i++){
            if(tower[i] == null){
                continue;
            }
            if(tower[i].s.x == x && tower[i].s.y == y){
                bool = false;
                break;
            }
        }
        return bool;
    }

    static void clearFocus() {
        focus = -1;
        focusType = FT_NULL;
    }

    /**
     * Tries enemies first, then decks. On a hit, towers that were aiming at the previous focus are
     * stopped, even when the same target was clicked again to clear it.
     */
    static boolean selectFocus(int x, int y) {
        int lastFocusType = focusType;
        int lastFocus = focus;
        boolean isSelectFocus = selectEnemy(x, y) || selectDeck(x, y);
        if (!isSelectFocus) {
            return false;
        }
        if (lastFocusType == Rank.FT_ENEMY){
            System.out.println("focusType == Rank.FT_ENEMY");
            stopEnemyFocusTower(lastFocus);
        }
        if (lastFocusType == Rank.FT_DECK){
            System.out.println("focusType == Rank.FT_DECK");
            stopDeckFocusTower(lastFocus);
        }
        return true;
    }

    static boolean isEnemyFocus() {
        return focusType == FT_ENEMY && focus > -1;
    }

    static boolean isDeckFocus(){
        return focusType == FT_DECK && focus > -1;
    }

    /**
     * 对敌人的锁定
     */
    static boolean selectEnemy(int x, int y) {
        byte ew = Map.tileWidth;
        byte eh = Map.tileHight;
        if(enemy == null){
            return false;
        }
        for (short i = 0; i < enemy.length; i++) {
            if (enemy[i].canAttack()
                    && Tools.hit(x, y, 1, 1, enemy[i].s.x - ew / 2 - Map.setOffX,
                    enemy[i].s.y - eh / 2 - Map.setOffY, ew, eh)) {
                if (focusType == FT_ENEMY && focus == i) {
                    focusType = FT_NULL;
                    focus = -1;
                } else {
                    focusType = FT_ENEMY;
                    focus = i;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same toggle rule as selectEnemy for visible decks, using each deck's bottom-anchored
     * rectangle.
     */
    static boolean selectDeck(int x, int y){
        if(deck == null){
            return false;
        }
        for (byte i = 0; i < deck.length; i++) {
            if (deck[i].visible && Tools.hit(x, y, 1, 1, deck[i].x - Map.setOffX,
                    deck[i].y - deck[i].h - Map.setOffY, deck[i].w, deck[i].h)) {
                if (focusType == FT_DECK && focus == i) {
                    focusType = FT_NULL;
                    focus = -1;
                } else {
                    focusType = FT_DECK;
                    focus = i;
                }
                return true;
            }
        }
        return false;
    }

    private static void stopEnemyFocusTower(int lastFocus){
        for(int i=0; i < tower.length; i++){
            if(tower[i] != null){
                if(tower[i].aimType == Tower.AT_ENEMY && tower[i].aimIndex == lastFocus){
                    tower[i].s.setStatus(Sprite.ST_STOP);
                }
            }
        }
    }

    private static void stopDeckFocusTower(int lastFocus){
        for(int i=0; i < tower.length; i++){
            if(tower[i] != null){
                if(tower[i].aimType == Tower.AT_DECK && tower[i].aimIndex == lastFocus){
                    tower[i].s.setStatus(Sprite.ST_STOP);
                }
            }
        }
    }

    /**
     * Slot of the selected tower, or -1.
     */
    static byte selectUnitIndex = -1;//选择当前物品
    /**
     * When set, only the tower at these coordinates can be selected, and selecting it sets
     * isSelected, which checkSelected waits for.
     */
    static short[] appoint = null;//指定坐标[x，y]才允许选择
    static boolean isSelected;
    static boolean isSelectedTower;
    static boolean isSelectedFloor;
    static int slcFloorX = 220;
    static int slcFloorY = 140;
    static int slcFloorIndex;

    //--------------------
    // 事件
    public static final byte EVENT_NULL = -1;
    /**
     * checkWaveOver acts only while this is true.
     */
    static boolean running;
    /**
     * Script event waiting on the level; finish() ends it at pathIndex once.
     */
    static Event event;
    static short pathIndex;

    /**
     * A locked selection ignores clicks. When a floor is already selected, the call only deselects
     * it. Screen coordinates must lie strictly inside 240 by 320. A tower on the tile wins over an
     * empty floor.
     */
    static void selectUnit(int x, int y) {
        if (isSelected) {
            return;
        }
        if (isSelectedFloor) {
            isSelectedFloor = false;
            return;
        }
        if (x > 0 && x < 240 && y > 0 && y < 320) {
            int dx = Map.getFullTileX(x + Map.setOffX);
            int dy = Map.getFullTileY(y + Map.setOffY);
            isSelectedTower = selectTower(dx, dy);
            if (isSelectedTower) {
                return;
            }
            isSelectedFloor = selectFloor(dx, dy);
            if (isSelectedFloor) {
                System.out.println("选中地板isSelectedFloor:" + isSelectedFloor);
                return;
            }
            return;
        }
    }

    /**
     * The cursor moves to the tile even when it is invalid, so the cannot-place marker blinks
     * there.
     */
    static boolean selectFloor(int dx, int dy) {
        slcFloorX = dx;
        slcFloorY = dy;
        if (canPutDownTower(dx, dy)) {
            removeNotPut();
            initPutTower();
            return true;
        }
        initNotPut();
        return false;
    }

    /**
     * Linear search for the first tower at the tile that also matches appoint when appoint is set.
     */
    static boolean selectTower(int dx, int dy) {
        int i = 0;
        while (true) {
            if (i >= tower.length) {
                return false;
            }
            if (tower[i] != null && tower[i].s.x == dx && tower[i].s.y == dy
                    && (appoint == null || appoint != null && tower[i].s.x == appoint[0] && tower[i].s.y == appoint[1])) {
                break;
            }
            i++;
        }
        selectUnitIndex = (byte) i;
        tower[i].initSelect();
        if (appoint != null) {
            isSelected = true;
        }
        return true;
    }

    /**
     * Releasing clears the tower's select flag; an already freed slot leaves the index as is.
     */
    static void selectUnitReleased() {
        if (selectUnitIndex != -1 && tower[selectUnitIndex] != null) {
            tower[selectUnitIndex].isSelect = false;
            selectUnitIndex = -1;
            System.out.println("选中的单元格释放");
        }
    }

    static void sender(Event newEvent, short pathNo) {
        event = newEvent;
        pathIndex = pathNo;
    }

    /**
     * Ends the pending event at most once, since it is cleared after use.
     */
    static void finish() {
        System.out.println("!!!!!!!!!!!!!!!!!finish:继续脚本");
        if (event != null) {
            event.setEnd(pathIndex);
            event = null;
        }
    }

    /**
     * While a wave is running, the first enemy not yet dead stops the check. When all are dead,
     * towers face down, the script resumes and running is cleared.
     */
    void checkWaveOver() {
        if (running && enemy != null) {
            for (int i = 0; i < enemy.length; i++) {
                if (!enemy[i].isDead()) {
                    return;
                }
            }
            resetTowerDir();
            System.out.println("Rank checkWaveOver");
            finish();
            running = false;
            return;
        }
    }

    /**
     * A flag with the same name as the method below.
     */
    static boolean rankEnd;
    static short award_perfect;

    /**
     * Clears the selection, plays the win track, records awards and opens the win screen.
     */
    static void rankEnd() {
        selectUnitIndex = -1;//清空之前选择的单元格
        Sound.playmusic(5, 1);
        addAward();
        initWinPass();
    }

    private static int getHighScore(int gamerank){
        if(curScore > highScore[gamerank]){
            return curScore;
        }
        return highScore[gamerank];
    }

    /**
     * Returns one more than the first rank with no score. Reaching index 23 or 24 with a score
     * returns 21, and all ranks scored returns 0.
     */
    public static byte getOpenRank(){
        for(int i=0; i < highScore.length; i++){
            if(highScore[i] == 0){
                return (byte)(i + 1);
            } else if(i == 23 || i == 24){
                return 21;
            }
        }
        return 0;
    }

    /**
     * Stars from getScore become the current score, and the best score is kept. allScore sums the
     * best scores of unlocked ranks. A deck clear, once true, stays true. Rank and boss unlocks
     * follow, then the record is saved.
     */
    private static void addAward(){
        award_perfect = -1;
        curScore = getScore();
        highScore[Engine.gameRank] = getHighScore(Engine.gameRank);
        System.out.println("Rank addAward highScore["+Engine.gameRank+"]:"+highScore[Engine.gameRank]);
        allScore = getAllScore();
        if(!clearDeck[Engine.gameRank]){
            clearDeck[Engine.gameRank] = curDeck >= deckMax;
        }
        openRank();
        openBossRank(allScore);
        Record.writeDB();
    }

    private static int getAllScore(){
        int score = 0;
        for(int i=0; i < rankLock.length; i++){
            if(rankLock[i] == true){
                score += highScore[i];
            }
        }
        return score;
    }

    /**
     * Only risk mode unlocks the queued ranks, with their seasons.
     */
    private static void openRank() {
        if (!Engine.isRiskMode()) {
            return;
        }
        for (int i = 0; i < unlocked_rank.length; i++) {
            rankLock[unlocked_rank[i]] = true;
            openSeason(unlocked_rank[i]);
            System.out.println("关卡解锁 >> rank = " + unlocked_rank[i]);
        }
    }

    private static void openSeason(int gameRank){
        int season = Engine.getSeasonIndex(gameRank);
        Engine.seasonLock[season] = true;
        System.out.println("季节解锁 >> season = "+season);
    }

    /**
     * One boss rank per 9 total stars: allScore 20 passes i = 9 and 18, unlocking boss entries 0
     * and 1 of season 4. It stops at the first index past the table.
     */
    private static void openBossRank(int allScore){
        for(int i=9; i <= allScore; i+=9){
            int rank = Engine.getGameRank(4, i / 9 - 1);
            if(rank >= rankLock.length){
                System.out.println("openBossRank error! rank = "+rank+", rank len = "+rankLock.length);
                return;
            }
            if(rankLock[rank] == false){
                rankLock[rank] = true;
                System.out.println("BOSS关解锁 >> rank = "+rank);
            }
        }
    }

    /**
     * Per moving marker: {path id, current point, direction, x, y}.
     */
    static short[][] moveData; //{路径ID, 当前点, 方向, x, y}
    static final byte MOVESTEP = 24;
    /**
     * Three trail entries per marker, each {direction, x, y}.
     */
    static short[][][] moveShandowData;//{方向, x, y}

    /**
     * Each marker starts at its path's first point, and all three trail entries copy that start.
     */
    static void initMoveData(short[] pathID) {
        moveData = new short[pathID.length][5];
        moveShandowData = new short[pathID.length][3][3];
        for (int i = 0; i < moveData.length; i++) {
            moveData[i][0] = pathID[i];
            resetMoveData(i);
        }
        for (int i = 0; i < moveShandowData.length; i++) {
            for (int j = 0; j < moveShandowData[i].length; j++) {
                moveShandowData[i][j][0] = moveData[i][2];
                moveShandowData[i][j][1] = moveData[i][3];
                moveShandowData[i][j][2] = moveData[i][4];
            }
        }
    }

    static void resetMoveData(int i) {
        moveData[i][1] = 0;
        moveData[i][3] = path[moveData[i][0]][0][0];
        moveData[i][4] = path[moveData[i][0]][0][1];
        getNextDir(i);
    }

    /**
     * At the last point the direction becomes -1. Vertical segments give 2 when y grows and 0
     * otherwise; horizontal segments give 1 when x grows and 3 otherwise. A segment that is
     * neither keeps the old value.
     */
    private static void getNextDir(int i) {
        int curPoint = moveData[i][1];
        int pathID = moveData[i][0];
        if (curPoint >= path[pathID].length - 1) {
            moveData[i][2] = -1;
            return;
        }
        int ox = path[pathID][curPoint][0];
        int oy = path[pathID][curPoint][1];
        int ox1 = path[pathID][curPoint + 1][0];
        int oy1 = path[pathID][curPoint + 1][1];
        if (ox == ox1) {
            moveData[i][2] = oy1 > oy ? (short) 2 : (short) 0;
        } else if (oy == oy1) {
            moveData[i][2] = ox1 > ox ? (short) 1 : (short) 3;
        }
    }

    static boolean showStart = false;
    static byte showStartTime = 0;
    static int showTimeBarIndex;
    static Sprite start;

    /**
     * 在起点按出发方向闪烁箭头
     */
    public static void showStart() {
        int aimX = Map.getFullTileX(path[0][0][0]);
        int aimY = Map.getFullTileY(path[0][0][1]);
        int ox = path[0][0][0];
        int oy = path[0][0][1];
        int ox1 = path[0][1][0];
        int oy1 = path[0][1][1];
        byte dir = 0;
        if (ox == ox1) {
            dir = oy1 > oy ? (byte) 2 : (byte) 0;
        } else if (oy == oy1) {
            dir = ox1 > ox ? (byte) 1 : (byte) 3;
        }
        if (showStart && GMIDlet.gameIndex % 4==0) {
            switch (dir) {
                case 0:
                    Tools.addImage(0,
                            80,
                            aimX, aimY,
                            (byte) 5, (byte) 2, 1000);
                    break;
                case 1:
                    Tools.addImage(0,
                            79,
                            aimX, aimY,
                            (byte) (1), (byte) 0, 1000);
                    break;
                case 2:
                    Tools.addImage(0,
                            80,
                            aimX, aimY,
                            (byte) 3, (byte) 0, 1000);
                    break;
                case 3:
                    Tools.addImage(0,
                            79,
                            aimX, aimY,
                            (byte) 7, (byte) (1), 1000);
                    break;
            }
            if (showStartTime++ > 8) {
                showStart = false;
            }
        }
    }

    /**
     * Uses speed 1, so it enters and leaves at half the speed of the others, and chains into GO.
     */
    public void initShowTimeBar() throws IOException {
        showTimeBarIndex = 0;
        initMenuEffect(GCanvas.SYS_SHOWTIMEBAR, GCanvas.SYS_GO, 1, true);
    }

    /**
     * From effect frame 16 the fill grows by a tenth per frame: width 213 * showTimeBarIndex / 10,
     * so 5 gives 106. The clock and the remaining time are drawn beside it.
     */
    private void drawShowTimeBar(int[] skew, int layer) {
        int x = 120 + Map.setOffX;
        int y = 295 + Map.setOffY;
        int alf = 0;
        int scale = 0;
        if (menuIndex <= 10) {
            scale = Math.abs(menuSkew) * 0 * 10000 / 10000;
            alf = Tools.ALPHA[(menuSkewMax - Math.abs(menuSkew)) * 2];
        }
        int[] degrees = null;
        if (menuIndex == 11) {
            engine.shakeTime = 4;
        }
        int bx = 13 + Map.setOffX;
        int w = showTimeBarIndex * 213 / 10;
        Tools.addImage(0, 12, bx, y,
                0, 0, 213, 20, (byte) 1, (byte) 0, layer);
        Tools.addImage(0, 12, bx, y,
                0, 20, w, 20, (byte) 1, (byte) 0, layer);
        Tools.addImage(12, 7, // 时钟
                x - 32, y, alf, scale, scale,
                (byte) 4, (byte) 0, layer, degrees, null);
        Tools.addNum(curHomeHp, 12,
                8, x + 32, y, 11, 0, alf, scale, scale,
                (byte) 4, layer, degrees, null);
        if (menuIndex > 15 && showTimeBarIndex < 10) {
            showTimeBarIndex++;
        }
    }

    /**
     * Fill width is 213 * curHomeHp / homeHpMax: 60 of 120 gives 106. It is hidden while the intro
     * effect draws its own bar.
     */
    public void drawTimeBar() {
        if (!Engine.isChallengeMode()){
        	return;
        }
        if (GCanvas.getSystemEvent() == GCanvas.SYS_SHOWTIMEBAR) {
            return;
        }
        int x = 13 + Map.setOffX;
        int y = 295 + Map.setOffY;
        int layer = 5000;
        int alf = 0;
        Tools.addImage(0, 12, x, y,
                0, 0, 213, 20, alf, (byte) 1, (byte) 0, layer);
        Tools.addImage(0, 12, x, y,
                0, 20, 213 * curHomeHp / homeHpMax, 20, alf, (byte) 1, (byte) 0, layer);
        int scale = 0;
        int[] degrees = null;
        Tools.addImage(12, 7, //时钟
                88 + Map.setOffX, y, alf, scale, scale,
                (byte) 4, (byte) 0, layer, degrees, null);
        Tools.addNum(curHomeHp, 12,
                8, 152 + Map.setOffX, y, 11, 0, alf, scale, scale,
                (byte) 4, layer, degrees, null);
    }

    static boolean runStart = false;

    final static byte STARTMODE = 50;//开始动画

    /**
     * Places the start sprite at path 0's first point, hidden until startBeginRun.
     */
    static void initStartSprite() {
        System.out.println("Rank.initStartSprite");
        short[][] pathLine = path[0];
        int x = Map.getFullTileX(pathLine[0][0]);
        int y = Map.getFullTileX(pathLine[0][1]);
        start = new Sprite(STARTMODE);
        start.x = x;
        start.y = y;
        start.visible = false;
    }

    /**
     * Waits for either endThisState check on the start sprite, then clears the flag and resumes
     * the script.
     */
    static void runStart() {
        if (!runStart) {
            return;
        }
        if (!start.endThisState((byte) -3, (byte) 8)
                && !start.endThisState((byte) 17, (byte) 9)) {
            return;
        }
        runStart = false;
        System.out.println("Rank runStart");
        finish();
    }

    /**
     * Challenge mode resumes at once. Otherwise a visible sprite plays state 17, and a hidden one
     * is shown and plays state -3.
     */
    static void startBeginRun() {
        if(Engine.isChallengeMode()){
            System.out.println("startBeginRun");
            finish();
            return;
        }
        runStart = true;
        if (start.visible) {
            start.setStatus((byte) 17);
        } else {
            start.setStatus((byte) -3);
            start.visible = true;
        }
    }

    /**
     * Draws a start and a home for each moving marker's path; the start's layer grows with its y.
     */
    private void drawStartAndHome() {
        if (Engine.isChallengeMode()) {
            return;
        }
        if (moveData == null) {
            return;
        }
        for (int i = 0; i < moveData.length; i++) {
            short[][] pathLine = path[moveData[i][0]];
            int aimX = Map.getFullTileX(pathLine[0][0]);
            int aimY = Map.getFullTileY(pathLine[0][1]);
            drawStart(aimX, aimY, aimX > 120, 1000 + aimY);
            aimX = Map.getFullTileX(pathLine[pathLine.length - 1][0]);
            aimY = Map.getFullTileX(pathLine[pathLine.length - 1][1]);
            drawHome(aimX, aimY);
        }

    }

    /**
     * 把视图移动到终点
     */
    public static void scanMap() {
        for (int i = 0; i < moveData.length; i++) {
            short[][] pathLine = path[moveData[i][0]];
            posX = Map.getFullTileX(pathLine[pathLine.length - 1][0]);
            posY = Map.getFullTileX(pathLine[pathLine.length - 1][1]);
        }
        isMoveScreen = true;
        Script.isUserCtrl = false;
        System.out.println("Event parseOrder Rank.posX:"+posX
                +"  Rank.posY:"+posY);
    }

    /**
     * Runs and paints the start sprite, then draws the remaining wave count 8 pixels above the
     * start.
     */
    private void drawStart(int x, int y, boolean trans, int lay) {
        if (start != null) {
            runStart();
            start.run();
            start.paint(0);
        }
        drawChangeRank(waveMax - curWave, x, y - 8, lay);
    }

    //--------------------------倒数start----------------------
    public static int changeRankIndex = -1;
    public static int changeRankMax = 10;
    public static boolean isChangeRank;

    /**
     * Challenge mode skips the animation and counts the wave at once.
     */
    public static void initChangeRank() {
        if(Engine.isChallengeMode()){
            curWave++;
            return;
        }
        changeRankIndex = 0;
        isChangeRank = true;
    }

    /**
     * 剩余波数
     *
     * @param wave
     * @param x
     * @param y
     * @param layer
     */
    private void drawChangeRank(int wave, int x, int y, int layer) {
        if (changeRankIndex == -1) {
            Tools.addNum(wave, 0,
                    5, x, y, 10, 0, 0, 0, 0, (byte) 4,
                    layer, null, null);
            return;
        }
        int scale = 0;
        int alf = 0;
        if (changeRankIndex > 0) {
            scale = changeRankIndex * 0 * 10000 / 10000 + 1;
            alf = Tools.ALPHA[(changeRankIndex) * 20 / changeRankMax];
        }
        Tools.addNum(wave, 0,
                5, x, y, 10, 0, alf, scale, scale,
                (byte) 4, layer, null, null);

        if (isChangeRank) {
            if (changeRankIndex < changeRankMax) {
                changeRankIndex++;
            } else {
                isChangeRank = false;
                curWave++;
            }
        }
        if (!isChangeRank) {
            if (changeRankIndex > 0) {
                changeRankIndex--;
            } else {
                System.out.println("drawChangeRank finish");
                changeRankIndex = -1;
            }
        }
    }

    int homeDegrees = 0;
    int homeDegreesReverse = 180;

    /**
     * Draws two copies turning in opposite directions by 3 degrees per frame.
     */
    private void drawHomeBg(int x, int y, int layer) {
        homeDegrees += 3;
        int[] degrees = new int[]{homeDegrees, x, y};
        Tools.addImage(0, 4, degrees[1], degrees[2], 0, 0, 0, (byte) 4, (byte) 0, layer, degrees);
        homeDegreesReverse -= 3;
        degrees = new int[]{homeDegreesReverse, x, y};
        Tools.addImage(0, 4, degrees[1], degrees[2], 0, 0, 0, (byte) 4, (byte) 0, layer, degrees);
    }

    private int homeIndex;
    /**
     * Frame sequences for full, damaged and below-half home states.
     */
    private int[][] homeMottion = new int[][]{
            {00, 01, 00, 02},
            {00, 01, 00, 02},
            {00, 01, 02},
    };

    /**
     * The state is 1 when any life is lost and 2 below half, when frames also advance every 2
     * ticks instead of 4. In states 0 and 1 the animation rests on frame 0 during the last 32 of
     * every 80 ticks. The modulo keeps homeIndex valid when the state changes.
     */
    private void drawHome(int x, int y) {
        int state = 0;
        int speed = 4;
        if (curHomeHp < homeHpMax) {
            state++;
        }
        if (curHomeHp < homeHpMax / 2) {
            state++;
            speed = 2;
        }
        homeIndex %= homeMottion[state].length;
        if ((GCanvas.gameTime % 80 < 48 || homeMottion[state][homeIndex] != 0
                || state == 2)
                && GCanvas.gameTime % speed == 0 && ++homeIndex >= homeMottion[state].length) {
            homeIndex = 0;
        }
        drawHomeBg(x, y - 15, 1000 + y);
        Tools.addGridImage(0, 10, x, y + Map.tileHight / 2 - 4, 3, 3,
                homeMottion[state][homeIndex], state, (byte) 5, (byte) 0, 1000 + y);
        drawHomeHp(x, y + Map.tileHight / 2 - 60 - 22, 1000 + y);
    }

    /**
     * Keeps the icon at least 2 pixels from the top; the number bobs 3 pixels in step with the
     * icon's two frames.
     */
    private void drawHomeHp(int x, int y, int layer) {
        y = Math.max(2, y);
        Tools.addGridImage(0, 18, x, y,//血条图标
                1, 2, 0, GCanvas.gameTime / 4 % 2, 0, 0, (byte) 3, (byte) 0,
                layer, null);
        Tools.addNum(curHomeHp, 0, 20,//血条文字
                x, y + 10 + (GCanvas.gameTime / 4 % 2 == 1 ? 3 : 0), 10, 1,
                (byte) 3, layer);
    }

    /**
     * Ticks per time unit; subtracting gameSpeed makes speed 2 spend time twice as fast.
     */
    static int timeIndex = 24;
    static boolean isDrawMask;
    static int maskColor;
    static int maskLevel;
    static boolean showHead;
    static byte dialogueIndex;

    // 挑战模式下按时间扣减剩余时间
    void runTime() {
        if (!Engine.isChallengeMode()) {
            return;
        }
        if (isPause()) {
            return;
        }
        if (timeIndex > 0) {
            timeIndex -= gameSpeed;
            return;
        }
        curHomeHp--;
        timeIndex = 24;
        if (curHomeHp <= 0) {
            curHomeHp = 0;
            initFailPass();
        }
    }

    /**
     * The mask's colour and layer are whatever was last assigned to maskColor and maskLevel.
     */
    private void drawGradualMask() {
        if (isDrawMask) {
            Tools.addMask(Map.setOffX, Map.setOffY, Map.screenWidth, Map.screenHeight, maskColor, maskLevel);
        }
    }

    static short[] dialoguePos = new short[2];
    static short[] gesturePos = new short[4];
    static int gestureIndex;
    static byte gestureType;
    static boolean isGesture;
    static short[] createPos = new short[2];
    static String towerName;
    /**
     * Script wait flags: each frame the matching check looks for its condition and calls finish()
     * when it is met.
     */
    static boolean isCheckCreated;
    static boolean isDrawLabel;
    static byte labelIndex;
    static boolean checkReleased;
    static short releasedButtonId;
    static boolean checkSelected;
    static boolean isCheckRes;

    /**
     * Waits for a tower at createPos, named towerName, no longer in ST_PUT.
     */
    private void checkCreated() {
        if (isCheckCreated && !isCreateing) {
            int i = 0;
            while (true) {
                if (i >= tower.length) {
                    return;
                }
                if (tower[i] != null && tower[i].s.curStatus != Sprite.ST_PUT && tower[i].s.x == createPos[0]
                        && tower[i].s.y == createPos[1] && tower[i].name.equals(towerName)) {
                    break;
                }
                i++;
            }
            System.out.println("checkCreated");
            finish();
            isCheckCreated = false;
            isGesture = false;
            gestureIndex = 0;
            return;
        }
    }

    /**
     * Triggers on the button id stored in releasedButtonId, then clears every selection before
     * resuming the script.
     */
    private void checkReleasedButton() {
        if (!checkReleased) {
            return;
        }
        if (Button.releasedIndex == releasedButtonId) {
            checkReleased = false;
            isGesture = false;
            isSelected = false;
            isSelectedFloor = false;
            for (int i = 0; i < tower.length; i++) {
                if (tower[i] != null) {
                    tower[i].isSelect = false;
                }
            }
            selectUnitIndex = -1;
            System.out.println("checkReleasedButton");
            finish();
            return;
        }
    }

    /**
     * Resumes once the appointed tower is selected.
     */
    private void checkSelected() {
        if (!checkSelected) {
            return;
        }
        if (appoint != null && isSelected) {
            checkSelected = false;
            isGesture = false;
            System.out.println("checkSelected");
            finish();
        }
    }

    /**
     * Thresholds {money, energy, home}; the script resumes when all three current values are below
     * them.
     */
    static short[] res = new short[3];

    private void checkRes() {
        if (!isCheckRes) {
            return;
        }
        if (money < res[0] && energy < res[1] && curHomeHp < res[2]) {
            isCheckRes = false;
            System.out.println("checkRes");
            finish();
        }
    }

    /**
     * Stops every tower not facing down and turns it down.
     */
    private void resetTowerDir() {
        for (int i = 0; i < tower.length; i++) {
            if (tower[i] != null && tower[i].s.dir != Sprite.DIR_DOWN) {
                tower[i].s.setStatus(Sprite.ST_STOP);
                tower[i].s.dir = Sprite.DIR_DOWN;
            }
        }
    }

    // 按剩余生命(时间)计算星级
    private static int getScore() {
        int[] value;
        if (Engine.isChallengeMode()) {
            value = new int[]{0, 1, homeHpMax / 10, homeHpMax / 5};
        } else {
            value = new int[]{0, 1, homeHpMax / 2, homeHpMax};
        }
        for (int i = value.length - 1; i >= 0; i--) {
            if (curHomeHp >= value[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Starts in creation order using each enemy's index.
     */
    static void initEnemySort() {
        if (enemy == null) {
            return;
        }
        enemySort = new int[enemy.length];
        for (int i = 0; i < enemy.length; i++) {
            enemySort[i] = enemy[i].index;
        }
    }

    /**
     * Exchange sort that swaps when the earlier entry is strictly behind the later one by
     * (curRing, curPoint, movePos). The list ends with the farthest-along enemy first, and ties
     * keep their order.
     */
    static void runEnemySort() {
        if (isPause()) {
            return;
        }
        if (enemy == null) {
            return;
        }
        for (int i = 0; i < enemySort.length - 1; i++) {
            for (int j = i + 1; j < enemySort.length; j++) {
                if (enemy[enemySort[i]].curRing <= enemy[enemySort[j]].curRing && (enemy[enemySort[i]].curRing
                        != enemy[enemySort[j]].curRing || enemy[enemySort[i]].curPoint <= enemy[enemySort[j]].curPoint)
                        && (enemy[enemySort[i]].curRing != enemy[enemySort[j]].curRing
                        || enemy[enemySort[i]].curPoint != enemy[enemySort[j]].curPoint
                        || enemy[enemySort[i]].movePos < enemy[enemySort[j]].movePos)) {
                    int temp = enemySort[i];
                    enemySort[i] = enemySort[j];
                    enemySort[j] = temp;
                }
            }
        }
    }

    /**
     * Shared by all towers' bullets; runBullet removes those reporting outScreen.
     */
    public static Vector bullet = new Vector();

    static void freeBullet() {
        bullet = new Vector();
    }

    /**
     * Out-of-screen bullets are removed and the index steps back, so the next one isn't skipped.
     */
    static void runBullet() {
        if (isPause()) {
            return;
        }
        for (int i = 0; i < bullet.size(); i++) {
            if (((Bullet) bullet.elementAt(i)).outScreen()) {
                bullet.removeElementAt(i);
                i--;
            } else {
                ((Bullet) bullet.elementAt(i)).move();
            }
        }
    }

    static void drawBullet(Graphics g) {
        for (int i = 0; i < bullet.size(); i++) {
            ((Bullet) bullet.elementAt(i)).paint(g);
        }
    }

    /**
     * Zero decks taken so far, out of num.
     */
    static void initDeckNum(int num) {
        curDeck = 0;
        deckMax = num;
    }

    /**
     * decData rows are {type, x, y, trans}. Each type maps to an objData row: [1] image, [2]
     * draw-level base, [3] and [4] offsets, [5] and [6] size. Image indexes are remapped so
     * variants share one image, for example 5 and 7 both become 6.
     */
    static void initDeck(short[][] decData, short[][] objData) {
        if (decData == null) {
            return;
        }
        deck = new Deck[decData.length];
        for (int i = 0; i < deck.length; i++) {
            deck[i] = new Deck();
            deck[i].type = decData[i][0];
            deck[i].x = decData[i][1];
            deck[i].y = decData[i][2];
            deck[i].trans = (byte) decData[i][3];
            int objIndex = Map.getObjIndex(deck[i].type);
            deck[i].objIndex = objIndex;
            deck[i].imgIndex = objData[objIndex][1];
            // 同类木屋统一使用同一张图片
            if (deck[i].imgIndex == 1) {
                deck[i].imgIndex = 2;
            }
            if (deck[i].imgIndex == 4) {
                deck[i].imgIndex = 3;
            }
            if (deck[i].imgIndex == 5 || deck[i].imgIndex == 7) {
                deck[i].imgIndex = 6;
            }
            if (deck[i].imgIndex == 8 || deck[i].imgIndex == 9) {
                deck[i].imgIndex = 10;
            }
            if (deck[i].imgIndex == 13) {
                deck[i].imgIndex = 11;
            }
            if (deck[i].imgIndex == 14) {
                deck[i].imgIndex = 12;
            }
            if (deck[i].imgIndex == 15 || deck[i].imgIndex == 16) {
                deck[i].imgIndex = 17;
            }
            if (deck[i].imgIndex == 19 || deck[i].imgIndex == 20) {
                deck[i].imgIndex = 18;
            }
            if (deck[i].imgIndex == 21) {
                deck[i].imgIndex = 22;
            }
            if (deck[i].imgIndex == 23) {
                deck[i].imgIndex = 24;
            }
            if (deck[i].imgIndex == 25 || deck[i].imgIndex == 27) {
                deck[i].imgIndex = 26;
            }
            if (deck[i].imgIndex == 28 || deck[i].imgIndex == 30) {
                deck[i].imgIndex = 29;
            }
            if (deck[i].imgIndex == 31) {
                deck[i].imgIndex = 32;
            }
            if (deck[i].imgIndex == 33) {
                deck[i].imgIndex = 34;
            }
            if (deck[i].imgIndex == 36 || deck[i].imgIndex == 37) {
                deck[i].imgIndex = 35;
            }
            if (deck[i].imgIndex == 39 || deck[i].imgIndex == 40) {
                deck[i].imgIndex = 38;
            }
            if (deck[i].imgIndex == 42 || deck[i].imgIndex == 43) {
                deck[i].imgIndex = 41;
            }
            if (deck[i].imgIndex == 45 || deck[i].imgIndex == 46) {
                deck[i].imgIndex = 44;
            }
            // Draw level comes from Map using the object's base and the deck's y.
            deck[i].drawLevel = Map.getDeckDrawLevel(objData[objIndex][2], deck[i].y);
            deck[i].addX = objData[objIndex][3];
            deck[i].addY = objData[objIndex][4];
            deck[i].w = objData[objIndex][5];
            deck[i].h = objData[objIndex][6];
            deck[i].init(i);
        }
    }

    static void runDeck() {
        if (deck == null) {
            return;
        }
        for (int i = 0; i < deck.length; i++) {
            deck[i].run();
        }
    }

    static void drawDeck() {
        if (deck == null) {
            return;
        }
        for (int i = 0; i < deck.length; i++) {
            deck[i].paint();
        }
    }

    /**
     * Secondary highlight used in create and upgrade modes; returning to cursor mode sets it back
     * to slcFloorX and slcFloorY.
     */
    static int tempSlcFoorX, tempSlcFoorY;
}

/*
 * Holds the game's global state as statics (tower, bullet and skill tables, season and rank
 * counters, mode, money, layer flags) and switches between screens. sourceManager queues a
 * one-shot TimerTask that runs an SM_OUT* routine to drop the old screen's image groups, then an
 * SM_IN* or rank loader for the new one, sets the canvas state and finally raises loadCompleted.
 * Rank numbers are physical indices; getGameRank, getRankIndex and getSeasonIndex convert them to
 * and from season-relative indices using startRank and rankLen, which initGame must fill first.
 * Per-frame helpers draw the screen flash and apply the screen shake.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 游戏入口与释放
 */
public final class Engine {
	// 画布类
	GCanvas canvas;
	/**
	 * Set by the constructor to the most recently built instance, so static code can reach its
	 * canvas.
	 */
	public static Engine me;

	static Tower[] soldier;// 塔数据
	static Bullet[] bullet;// 子弹数据

	static Deck[] deck;
	static short[][] buffData;// 加成技能数据

	// 塔的激活情况， 0表示未激活，其他为激活等级
	static short[] soldierActivateStatus;
	// 引入按钮数据
	static Button[] sysBn;
	// 图层是否需要绘制
	static boolean[] layer = new boolean[10];
	/**
	 * Indices into layer; every rank loader below sets all ten entries of layer to true, not only
	 * these five.
	 */
	static final byte F_MAP = 0;// 地图图层
	static final byte F_SPRITE = 1;// 人物图层
	static final byte F_BOMB = 2;// 爆炸图层
	static final byte F_EFF = 3;// 特效图层
	static final byte F_FG = 4;// 前景图层

	/**
	 * Set to MODE_RISK by SM_INSEASON and to MODE_CHALLENGE by SM_INCHOOSEBOSS; getRankIndex and
	 * SM_Rank branch on it.
	 */
	static int gameMode = 0;// 游戏模式
	static final byte MODE_RISK = 0; // 闯关模式
	static final byte MODE_CHALLENGE = 1;// 挑战模式
	static boolean isRiskMode() {
		return gameMode == MODE_RISK;
	}

	static boolean isChallengeMode() {
		return gameMode == MODE_CHALLENGE;
	}

	 /**
	  * Index into rankLen. SM_INCHOOSEBOSS sets it to 4, one past GS_WINTER, so challenge mode
	  * reads a fifth entry of rankLen.
	  */
	 static int gameSeason = 0;
	 static final byte GS_SPRING = 0;// 春
	 static final byte GS_SUMMER = 1;// 夏
	 static final byte GS_AUTUMN = 2;// 秋
	 static final byte GS_WINTER = 3;// 冬
	 static final byte GS_MAX = 4;// 最大4个季节

	public static Map map;
	public static Rank rank;
	static boolean[] seasonLock;// 季节是否锁定
	static int gameRank = 0;// 游戏关卡
	/**
	 * Physical index of the first rank; it is subtracted before any season arithmetic in
	 * getRankIndex and getSeasonIndex.
	 */
	static int startRank = 0;// 起始关卡
	static short[] rankLen;// 各季节的关卡数量

	public static boolean gameFinish = false;
	/**
	 * initGame resets this to 0, so the starting value only holds until a game is initialised.
	 */
	public static int money = 9999;// 金币
	public static short[] roleTeam;

	/**
	 * Raised by setRankEnd and cleared again by each rank loader once the new rank is set up.
	 */
	static boolean isChangMap;

	/**
	 * Must run after GCanvas.me is assigned, because it copies it; the map is sized to the screen
	 * and the Rank gets this instance.
	 */
	public Engine() {
		me = this;
		canvas = GCanvas.me;
		map = new Map(GCanvas.SCREEN_WIDTH, GCanvas.SCREEN_HEIGHT);
		rank = new Rank(this);
	}

	/**
	 * dat holds three variable ids read through Variable: start rank, frame delay and the
	 * per-season rank counts. rankLen must be set before initSeason and Rank.initRankData, which
	 * both read it.
	 */
	static void initGame(short[] dat) {
		gameFinish = false;
		money = 0;
		Script.initScriptVar();

		startRank = (byte) Variable.getInt(dat[0],
				Script.gExp, Script.gBInt);// 起始关卡
		// sleepTime is the frame period used by GMIDlet.run and also the delay before every load
		// scheduled by sourceManager.
		GMIDlet.sleepTime = (short) Variable.getInt(
				dat[1], Script.gExp, Script.gBInt);// 帧率设置
		rankLen = Variable.getArray(dat[2],
				Script.gArray);
		Rank.selectUnitIndex = -1;
		// 初始化各精灵透明度为不透明
		Tools.initOverallAlpha();

		// 读取章节关卡信息
		initSeason();
		Rank.initRankData(startRank, rankLen);
	}

	/**
	 * Builds the per-tower activation table from the Data.unlockTower row of the current gameRank:
	 * each listed tower id gets level 1, all others stay 0. A rank past the end of that table uses
	 * {0}, so only tower 0 is active; a null row leaves everything at 0. soldier must already be
	 * loaded, since its length sizes the table.
	 */
	static void initSoldierActivateStatus() {
		short[] unlocked = null; // 塔的进阶级别
		if (gameRank >= Data.unlockTower.length)
			unlocked = new short[] { 0 };// 虚假的塔解锁数据
		else {
			unlocked = Data.unlockTower[gameRank];
		}

		soldierActivateStatus = new short[soldier.length];
		// 每关的解锁数据没有存放
		if (unlocked == null)
			return;
		// 每关的解锁数据不包含等级 默认为一级
		for (int i = 0; i < unlocked.length; i++) {
			soldierActivateStatus[unlocked[i]] = 1;
		}
	}

	/**
	 * One lock flag per rankLen entry; only the first season starts unlocked.
	 */
	static void initSeason() {
		// season各篇章锁定信息
		seasonLock = new boolean[rankLen.length];
		for (int i = 0; i < seasonLock.length; i++) {
			seasonLock[i] = i == 0;
		}

	}

	/**
	 * Returns 0 until initGame has loaded rankLen.
	 */
	static int rankLenght() {
		if (rankLen == null)
			return 0;
		return rankLen[gameSeason];
	}

	/**
	 * Example with startRank 0 and rankLen {10,10,10,10,5}: risk mode, gameSeason 2, gameRank 23
	 * gives 23-10-10 = 3. Challenge mode ignores gameSeason and subtracts every group but the
	 * last, so gameRank 42 gives 42-40 = 2.
	 */
	static int getRankIndex() {
		// gameRank为物理关卡下标，减去startRank及之前各季节的关卡数，得到当前季节内的下标
		int index = gameRank - startRank;
		if (isRiskMode()) {
			for (int i = 0; i < gameSeason; i++) {
				index -= rankLen[i];
			}
		}
		if (isChallengeMode()) {
			for (int i = 0; i < rankLen.length - 1; i++) {
				index -= rankLen[i];
			}
			return index;
		}
		return index;
	}

	/**
	 * Subtracts season sizes until the remainder goes negative. With rankLen {10,10,10,10,5}, rank
	 * 23 goes 13, 3, -7 and returns 2; a rank beyond the total returns rankLen.length.
	 */
	static int getSeasonIndex(int rank) {
		rank -= startRank;
		int i;
		for (i = 0; i < rankLen.length; i++) {
			rank -= rankLen[i];
			if (rank < 0)
				break;
		}
		return i;
	}

	/**
	 * Inverse of getRankIndex in risk mode: season 2, index 3 with the counts above gives 3+0+20 =
	 * 23.
	 */
	static int getGameRank(int season, int gameIndex) {
		int len = 0;
		for (int i = 0; i < season; i++) {
			len += rankLen[i];
		}
		return gameIndex + startRank + len;
	}

	/**
	 * Image names are the decimal physical rank numbers, one per rank of the season, all loaded
	 * into image group 13.
	 */
	static void loadMiniMap(int season) throws IOException {
		String[] names = new String[rankLen[season]];
		for (int i = 0; i < rankLen[season]; i++) {
			names[i] = new StringBuffer().append(getGameRank(season, i))
					.append("").toString();
		}
		Tools.loadImages(13, names);
	}

	static void removeMiniMap() {
		Tools.removeImageGroup(13);
	}

	/**
	 * Starts the pass effect and stores the next rank; isChangMap stays true until a rank loader
	 * clears it.
	 */
	public static void setRankEnd(int id) {
		GCanvas.setST(GCanvas.ST_PASS_EFFECT, 1);
		isChangMap = true;
		gameRank = (byte) id;
		Event.isChangeMap = false;
	}

	/**
	 * Counts down one per frame in drawScreenFlash; the overlay is drawn only on odd counts, so
	 * the screen blinks.
	 */
	static byte screenFlashTime = 0;
	static int screenFlashColor = 0xFF000000;

	/**
	 * Example: setScreenFlash(3, 1) stores 6; later frames count 5,4,3,2,1,0 and draw red on 5, 3
	 * and 1, giving three blinks. The rectangle covers the visible map area at draw level 4000.
	 */
	static void drawScreenFlash() {
		if (screenFlashTime == 0)
			return;
		if (screenFlashTime > 0) {
			screenFlashTime--;
		}

		if (screenFlashTime % 2 != 0) {
			Tools.addRect(Map.setOffX, Map.setOffY, Map.screenWidth,
					Map.screenHeight, true, (byte) 0, screenFlashColor, 4000);
		}
	}

	/**
	 * color indexes the six-entry table (0 to 5); time is doubled so each blink spans one drawn
	 * and one blank frame.
	 */
	static void setScreenFlash(int time, int color) {
		// 白、红、蓝、黄、绿、黑
		int[] colorType = { 0xFFFFFFFF, 0xFFFF0000, 0xFF0000FF,
				0xFFFFFF00, 0xFF00FF00, 0xFF000000 };
		screenFlashTime = (byte) (time * 2);
		screenFlashColor = colorType[color];

	}

	// 游戏画面抖动
	static int shakeTime;

	// 抖动幅度
	static int shakeWave = 2;

	/**
	 * Moves setOffY by +shakeWave or -shakeWave each frame and clamps it between -shakeWave and
	 * the map pixel height minus the screen height plus shakeWave. When the countdown reaches 0,
	 * the rank buttons are rebuilt and reset.
	 */
	static void screenShake() {
		if (shakeTime == 0)
			return;

		if (shakeTime > 0)
			shakeTime--;
		Map.setOffY += getShakeY();
		Map.setOffY = (short) Math.max(Map.setOffY, -shakeWave);
		Map.setOffY = (short) Math
				.min(Map.setOffY,
						(Map.mapSize_hight * Map.tileHight - Map.screenHeight
								+ shakeWave));
		if (shakeTime == 0) {
			// 如果地图抖动结束，初始化按钮数值；
			Rank.initRankButton();
			Rank.resetRankButton();
		}
	}

	// 得到屏幕震动的Y值
	public static int getShakeY() {
		// Alternates sign with the parity of the frame counter kept by GMIDlet.run.
		return GMIDlet.gameIndex % 2 == 0 ? shakeWave : -shakeWave;
	}

	// 释放游戏资源
	 static void free() {
		map.free();
		Rank.free();
		Script.free();
		Effect.EffectV.removeAllElements();
		Tools.removeImageGroup(3);
		Tools.removeImageGroup(8);
		Tools.removeImageGroup(28);
		Tools.removeImageGroup(2);
		Tools.removeImageGroup(29);
		Tools.removeImageGroup(0);
		Tools.removeImageGroup(15);
		Tools.removeImageGroup(11);
	}

	/**
	 * Same as free but keeps image groups 3, 0, 15 and 11 loaded, which SM_RankToRank relies on
	 * since it reloads no images.
	 */
	static void freeToNextRank() {
		map.free();
		Rank.free();
		Script.free();
		Effect.EffectV.removeAllElements();
		Tools.removeImageGroup(8);
		Tools.removeImageGroup(28);
		Tools.removeImageGroup(2);
	}

// 画椭圆阴影
	static void drawShandow(int x, int y, int w, int h, int color, int drawLevel) {
		Tools.addARC(x - w / 2, y - h / 2, w, h, 0, 360, true, (byte) 0, color,
				drawLevel);
	}

// 用指定颜色覆盖整个屏幕
	static void drawColorScreenBG(int color, int drawLevel) {
		Tools.addRect(Map.setOffX, Map.setOffY - 20, Map.screenWidth,
				Map.screenHeight + 40, true, (byte) 0, color, drawLevel);
	}

	public static void setGameFinish() {
		GCanvas.setST(GCanvas.ST_PASS_EFFECT,1);
		gameFinish = true;
	}
	 /**
	  * Shows the loading state before queuing the load of the given type.
	  */
	 public static void sourceManager(byte type, byte state) {
			GCanvas.setST(GCanvas.ST_LOADING,1);
	        nextState = state; // 需要上一个状态
	        sourceManager(type);
	    }
	/**
	 * Only switches the canvas to ST_LOADNEXT and records the transition type in GCanvas.SM_TYPE;
	 * no load is queued here.
	 */
	public static void tonextST(byte type){
		GCanvas.setST(GCanvas.ST_LOADNEXT, 0);
		GCanvas.SM_TYPE = type;
	}
	/**
	 * Clears loadCompleted and queues a one-shot task on the shared Timer, run after sleepTime ms.
	 * Each case unloads the old screen, loads the new one and sets the canvas state; an
	 * IOException is printed and the state change still happens. An unknown type only sets
	 * loadCompleted.
	 */
	public static void sourceManager(final byte type) {
	    loadCompleted = false;

	    timer.schedule(new TimerTask() {
	        public void run() {
	            switch (type) {
	            // 基本流程
	            case SM_INITMENU:// 初始化
	                try {
	                    SM_initMainMenu();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                break;
	            // No try block here because SM_INMENU_MORE catches its own exceptions and
	            // SM_OUTMENU throws none.
	            case SM_MENU_MORE:
	            	SM_OUTMENU();
	            	SM_INMENU_MORE();
	            	GCanvas.setST(GCanvas.ST_MORE_GAME,1);
					break;
	                
	            case SM_MORE_MENU:
	            	try {
	            		SM_INMENU();
						SM_OUT_MORE();
					} catch (IOException e) {
						e.printStackTrace();
					}
					GCanvas.setST(GCanvas.ST_MENU,1);
	                break;
	            case SM_MENU_SEASON:// 主菜单(点击“开始游戏”)
	                try {
	                    SM_OUTMENU();
	                    SM_INSEASON();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_SEASON,1);
	                break;
	            case SM_MENU_HELP:// 主菜单(点击“游戏帮助”)
	                try {
	                    SM_OUTMENU();
	                    SM_INHELP();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_HELP,1);
	                break;
	            case SM_MENU_ABOUT:// 主菜单(点击“关于游戏”)
	            	SM_OUTMENU();
	                SM_INABOUT();
	                
	                GCanvas.setST(GCanvas.ST_ABOUT,1);
	                break;
	            case SM_HELP_MENU:// 游戏帮助(点击“返回”)
	                try {
	                    SM_OUTHELP();
	                    SM_INMENU();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_MENU,1);
	                break;
	            case SM_ABOUT_MENU:// 关于游戏(点击“返回”)
	                try {
	                    SM_OUTABOUT();
	                    SM_INMENU();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_MENU,1);
	                break;
	            case SM_SEASON_MENU:// 选择篇章(点击“返回”)
	                try {
	                    SM_OUTSEASON();
	                    SM_INMENU();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_MENU,1);
	                break;
	            case SM_SEASON_CHOOSERANK:// 选择篇章(点击“下一步”)
	                try {
	                    SM_OUTSEASON();
	                    SM_INCHOOSERANK();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_CHOOSERANK,1);
	                break;
	            case SM_RANK_SEASON:// 游戏中(退出游戏，返回选篇章)
	                try {
	                    SM_OUTRANK();
	                    SM_INSEASON();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_SEASON,1);
	                break;
	            case SM_CHOOSERANK_RANK:// 选关卡(点击“下一步”)
	                try {
	                    SM_OUTCHOOSERANK();
	                    SM_Rank();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_RANK,1);
	                break;
	            case SM_RANK_CHOOSERANK:// 游戏中(点击“选关卡”)
	                try {
	                    SM_OUTRANK();
	                    SM_INCHOOSERANK();
	                    // Unlike the other cases, the state is set inside the try, so a failed
	                    // load leaves the canvas state unchanged.
	                    GCanvas.setST(GCanvas.ST_CHOOSERANK, 1);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                break;
	            case SM_CHOOSERANK_SEASON:// 选关卡(点击“返回”)
	                try {
	                    SM_OUTCHOOSERANK();
	                    SM_INSEASON();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_SEASON,1);
	                break;
	            case SM_SEASON_HELP:// 选篇章(点击“帮助”)
	                try {
	                    SM_OUTSEASON();
	                    SM_INHELP();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_HELP,1);
	                break;
	            case SM_CHOOSERANK_HELP:// 选关卡(点击“帮助”)
	                try {
	                    SM_OUTCHOOSERANK();
	                    SM_INHELP();
	                } catch (IOException e) {
		                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_HELP,1);
	                break;
	            case SM_MENU_CHOOSEBOSS:// 主菜单(点击“C降魔”)
	                try {
	                    SM_OUTMENU();
	                    SM_INCHOOSEBOSS();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_CHOOSEBOSS,1);
	                break;
	            case SM_CHOOSEBOSS_RANK:// 选魔王(点击“开战”)
	                try {
	                    SM_OUTCHOOSEBOSS();
	                    SM_Rank();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_RANK,1);
	                break;
	            case SM_RANK_CHOOSEBOSS:// 游戏中(点击“选魔王”)
	                try {
	                    SM_OUTRANK();
	                    SM_INCHOOSEBOSS();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                } catch (IllegalArgumentException e) {
		                    e.printStackTrace();
	                } catch (SecurityException e) {
		                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_CHOOSEBOSS,1);
	                break;
	            case SM_CHOOSEBOSS_MENU:// 选魔王(点击“返回”)
	                try {
	                    SM_OUTCHOOSEBOSS();
	                    SM_INMENU();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_MENU,1);
	                break;
	            case SM_RANK_RANK:// 游戏中(关卡成功结束)
	                try {
	                    SM_RankToRank();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                GCanvas.setST(GCanvas.ST_RANK,1);
	                break;
	            case SM_RESTART:// 游戏中(重新开始)
	                try {
	                    SM_Rank_Restart();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                // Cleared only after the reload finishes, so restart is true for the whole of
	                // SM_Rank_Restart.
	                restart = false;
	                GCanvas.setST(GCanvas.ST_RANK,1);
	                break;
	            }
	            loadCompleted = true;
	        }
	    }, GMIDlet.sleepTime);
	}

	/**
	 * Transition codes passed to sourceManager, grouped in tens by the screen being left.
	 */
	static final byte SM_INITMENU = 0;// 初始化主菜单

	// 主菜单-更多游戏
	static final byte SM_MENU_MORE = 1;
	
	// 更多游戏-主菜单
	static final byte SM_MORE_MENU = 2;

	// 主菜单-篇章选择
	static final byte SM_MENU_SEASON = 3;

	// 主菜单-帮助
	static final byte SM_MENU_HELP = 4;

	// 主菜单-关于
	static final byte SM_MENU_ABOUT = 5;

	// 帮助-主菜单
	static final byte SM_HELP_MENU = 6;

	// 关于-主菜单
	static final byte SM_ABOUT_MENU = 7;

	// 选季节-主菜单
	static final byte SM_SEASON_MENU = 10;

	// 选季节-选关卡
	static final byte SM_SEASON_CHOOSERANK = 11;

	// 关卡-选季节
	static final byte SM_RANK_SEASON = 12;

	// 选季节-游戏帮助
	static final byte SM_SEASON_HELP = 13;

	// 选关卡-关卡
	static final byte SM_CHOOSERANK_RANK = 20;

	// 关卡-选关卡
	static final byte SM_RANK_CHOOSERANK = 21;

	// 选关卡-选季节
	static final byte SM_CHOOSERANK_SEASON = 22;

	// 选关卡-游戏帮助
	static final byte SM_CHOOSERANK_HELP = 23;

	// 主菜单-选魔王
	static final byte SM_MENU_CHOOSEBOSS = 30;

	// 选魔王-关卡
	static final byte SM_CHOOSEBOSS_RANK = 31;

	// 关卡-选魔王
	static final byte SM_RANK_CHOOSEBOSS = 32;

	// 选魔王-主菜单
	static final byte SM_CHOOSEBOSS_MENU = 33;

	// 关卡-关卡（结算画面）
	static final byte SM_RANK_RANK = 40;

	// 关卡-关卡（重新开始）
	static final byte SM_RESTART = 41;

	/**
	 * Written by the timer thread and read by other threads, hence volatile.
	 */
	static volatile boolean loadCompleted;
	private static byte nextState;
	/**
	 * A single background thread, so queued loads run one after another.
	 */
	static Timer timer = new Timer();

	/**
	 * Resets the menu cursor before loading the menu images and buttons.
	 */
	static void SM_INMENU() throws IOException {
		GCanvas.menuStepOpen = false;
		GCanvas.menuIndex = 0;
		Tools.loadImages(6);
		UI.initMenuButton();
	}

	static void SM_OUTMENU() {
		Tools.removeImageGroup(6);
	}

	static void SM_INHELP() throws IOException {
		System.out.println("Tools.loadImages(Tools.D_HELP);");
		Tools.loadImages(21);
		Tools.loadImages(15);
		UI.initDragWindow(UI.WT_HELP, 0, 3, 0, 0, 0, 0, 240, 320, 80);
		UI.initHelpButton();
	}

	static void SM_OUTHELP() {
		Tools.removeImageGroup(21);

		UI.removeDragWindow();
	}

	/**
	 * Group 4 is loaded only when absent, because none of the unload routines here remove it.
	 * Returning here forces risk mode and moves gameRank to the first rank of the current season.
	 */
	static void SM_INSEASON() throws IOException {
		if (!Tools.existImageGroup(4)) {
			Tools.loadImages(4);
		}
		Tools.loadImages(10);
		UI.initDragWindow(UI.WT_SEASON, 0, 4, 0, 0, 0, 0, 90, 320, 20,
				3);
		UI.initSeasonButton();
		// 选了关卡之后重新进入选季节，
		gameMode = MODE_RISK;

		// 需要把之前设置的gameRank恢复到第一个关卡
		gameRank = getGameRank(gameSeason, 0);
		System.out.println(new StringBuffer().append("Engine SM_INSEASON gameRank:").append(gameRank).toString());
	}

	static void SM_OUTSEASON() {
		Tools.removeImageGroup(10);

		UI.removeDragWindow();
	}

	static void SM_INABOUT() {
		try {
			Tools.loadImages(16);
			UI.initAboutButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	static void SM_INMENU_MORE() {
		try {
			Tools.loadImages(5);
			UI.initMoreButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	static void SM_OUTABOUT() {
		Tools.removeImageGroup(16);
	}
	static void SM_OUT_MORE() {
		Tools.removeImageGroup(5);
	}

	/**
	 * Saves the record after freeing the rank, then loads group 7, which SM_Rank removes again on
	 * entry.
	 */
	static void SM_OUTRANK() throws IOException {
		free();
		Record.writeDB();
		Tools.loadImages(7);
	}

	/**
	 * Like SM_Rank but also loads group 4, and leaves the map offset and drag window as they are.
	 * The script for gameRank must load before rank.init.
	 */
	private static void SM_INRANK() throws Exception {
		Tools.removeImageGroup(7);
		gameFinish = false;
		GCanvas.gameTime = 0;
		for (int i = 0; i < layer.length; i++) {
			layer[i] = true;
		}
		try {
			Script.loadScript(gameRank);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Tools.loadImages(0);
		Tools.loadImages(4);
		Tools.loadImages(15);
		rank.init();
		isChangMap = false;
		// Spins on the loading thread until the script reports that its init events are finished.
		while (!Script.runInitEvent())
			;
		Rank.adjustScreen();
		Rank.playRankMusic();
	}

	/**
	 * The rank window opens at the current season index, clamped to 0 or more; item width is 360
	 * divided by the rank count, e.g. 10 ranks give 36.
	 */
	static void SM_INCHOOSERANK() throws IOException {

		loadMiniMap(gameSeason);
		Tools.loadImages(1);
		UI.initDragWindow(UI.WT_RANK, Math.max(0, getRankIndex()),
				rankLen[gameSeason], 0, 0, 0, 0, 360 / rankLen[gameSeason],
				320, 10, 2);
		Map.setOffX = 0;
		Map.setOffY = 0;
		UI.initChooseRankButton();
		Sound.playmusic(0, -1);
	}

	static void SM_OUTCHOOSERANK() {
		Tools.removeImageGroup(1);
		removeMiniMap();
		Sound.playmusic(0, -1);
	}

	/**
	 * Season 4 is the group after the four seasons, so with rankLen {10,10,10,10,5} gameRank
	 * becomes 40, the first boss rank.
	 */
	static void SM_INCHOOSEBOSS() throws IOException {
		if (!Tools.existImageGroup(4)) {
			Tools.loadImages(4);
		}
		Tools.loadImages(12);
		Tools.loadImages(1);
		Tools.loadImages(8);
		Map.setOffX = 0;
		Map.setOffY = 0;
		UI.initChooseBossButton();

		// 设置模式
		gameMode = MODE_CHALLENGE;
		// 魔王关卡位于最后一组关卡中
		gameSeason = 4;
		gameRank = getGameRank(gameSeason, 0);
		UI.initDragWindow(UI.WT_BOSS, 0, rankLenght(), 0, 0, 0, 0,
				80, 106, 30);
		Sound.playmusic(0, -1);
	}

	static void SM_OUTCHOOSEBOSS() {
		Tools.removeImageGroup(1);
		Tools.removeImageGroup(12);
		Tools.removeImageGroup(8);
		UI.removeDragWindow();
	}

	/**
	 * Entry from the choosers: clears their drag window, minimap and groups 21 and 7, resets
	 * offset, timer and layers, then loads the script for gameRank. A script exception is printed
	 * and loading continues. Challenge mode reloads images "7" and "8" of group 12, which
	 * SM_OUTCHOOSEBOSS removed.
	 */
	public static void SM_Rank() throws Exception {
		UI.removeDragWindow();
		removeMiniMap();
		Tools.removeImageGroup(21);
		Tools.removeImageGroup(7);
		gameFinish = false;
		map.setOff(0, 0);
		GCanvas.gameTime = 0;
		for (int i = 0; i < layer.length; i++) {
			layer[i] = true;
		}
		try {
			Script.loadScript(gameRank);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Tools.loadImages(0);
		Tools.loadImages(15);
		if (isChallengeMode()) {
			Tools.loadImages(12, new String[] { "7", "8" });
		}
		rank.init();
		isChangMap = false;
		while (!Script.runInitEvent())
			;
		Rank.adjustScreen();
		Rank.playRankMusic();

	}

	/**
	 * Moves to the next rank after a pass; the record is saved only after the new rank has been
	 * initialised.
	 */
	public static void SM_RankToRank() throws Exception {
		freeToNextRank();
		gameFinish = false;
		GCanvas.gameTime = 0;
		for (int i = 0; i < layer.length; i++) {
			layer[i] = true;
		}
		try {
			Script.loadScript(gameRank);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		rank.init();
		isChangMap = false;
		while (!Script.runInitEvent())
			;
		Rank.adjustScreen();
		Record.writeDB();
		Rank.playRankMusic();

	}

	// 初始化--主菜单界面
	public static void SM_initMainMenu() throws IOException {

		Tools.loadImages(6);
		UI.init();
		Tools.loadImages(7);
		Tools.loadImages(14);
		Map.objData = Data.readArray("/data/Def_Obj.dat");
		Data.loadDB();
		Data.loadEffData();
		sysBn = new Button[6];
		for (int i = 0; i < sysBn.length; i++) {
			sysBn[i] = new Button();
		}
		try {
			Script.loadGlobalScript();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("加载全局资源100000000");
		Record.readDB();
		Data.loadSpriteData();
		Record.readSmsDB();
	}

	public static boolean restart = false;

	/**
	 * Reloads the same gameRank; only Rank is freed, so map, script and images stay loaded. It
	 * rebuilds the rank buttons instead of starting the music.
	 */
	public static void SM_Rank_Restart() throws Exception {
		restart = true;
		Rank.free();
		gameFinish = false;
		map.setOff(0, 0);
		GCanvas.gameTime = 0;
		for (int i = 0; i < layer.length; i++) {
			layer[i] = true;
		}
		try {
			Script.loadScript(gameRank);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		rank.init();
		isChangMap = false;
		while (!Script.runInitEvent())
			;
		Rank.adjustScreen();
		Rank.initRankButton();
	}

	/**
	 * Activates every third tower (0, 3, 6, ...) at level 1.
	 */
	static void initTestData() {
		soldierActivateStatus = new short[soldier.length];

		for (int i = 0; i < soldierActivateStatus.length; i = i + 3) {

			soldierActivateStatus[i] = 1;

		}

	}

	/**
	 * Returns 0 when the sprite has no motion data; when state st has no entry, it recurses with
	 * state 0. The value comes from Tools.getMotionValue with quality and is cast to byte.
	 */
	public static byte getMotinVaule(short motionIndex, byte st, byte quality,
			int index) {
		if (Data.spriteMotionData[motionIndex] != null) {
			if (Data.spriteMotionData[motionIndex][st] != null) {
				return (byte) Tools.getMotionValue(
						Data.spriteMotionData[motionIndex][st][index], quality);
			} else {
				return getMotinVaule(motionIndex, (byte) 0,
						quality, index);
			}
		}
		return 0;
	}

	/**
	 * Falls back to the length of state 0 when state st has no entry.
	 */
	public static int getMotionLength(short motionIndex, byte st) {
		if (Data.spriteMotionData[motionIndex] != null) {
			if (Data.spriteMotionData[motionIndex][st] != null) {
				return Data.spriteMotionData[motionIndex][st].length;
			} else {
				return Data.spriteMotionData[motionIndex][0].length;
			}
		}
		return 0;
	}
	
/**
 * Multiplies 100 by 1.9 per level above 1 in integer steps: level 2 gives 190, level 3 gives
 * 3610/10 = 361, level 4 gives 6859/10 = 685.
 */
public static int getExpMax(int level) {
		int e = 100;
		for (int lev = level; (lev - 1) != 0; lev--) {
			e *= 19;
			e /= 10;
		}
		return (level == 1) ? (100) : e;
	}

	static void loadTeachRes() throws IOException {
	}

	/**
	 * Compares every UI button against every id in the list, so duplicate ids are harmless;
	 * matching buttons get isHold set to isLock.
	 */
	static void setButtonLock(short[] button, boolean isLock) {
		for (int i = 0; i < UI.getButtonSize(); i++) {
			for (int j = 0; j < button.length; j++) {

				if (UI.getButton(i).id == button[j]) {

					UI.getButton(i).isHold = isLock;
				}
			}
		}
	}

}

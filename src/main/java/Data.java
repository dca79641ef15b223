/*
 * Holds the game's fixed codes (bullet, attack, effect, buff, story-event and button ids,
 * draw-layer depths, button rectangles) and the static tables loaded from packed resource files.
 * Each .pak file starts with a header that openPack reads into the shared files/offsetArray
 * fields; the loader that called it reads entries against those offsets and then sets both fields
 * to null, so only one pack can be read at a time. Animation packs go through getSpecialData into
 * clip, frame and motion arrays indexed by each entry's numeric name. db.pak entries are sent by
 * name to init methods that fill Engine arrays and the tables here, and getMIndex reads the tile
 * indices for curMapFileName.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Data {
	public static final byte
            PERFRAME    =   24,
            TILESIZE = 48;
    // 出现效果 状态
	public static final byte
            AS_NON = 0,AS_APPEAR = 1;

	public static final byte
            // 坐标类型
            POS_X = 0, POS_Y = 1;

	// 子弹类型常量
    public static final byte
        BIU_WANDOU 		=  0, //小强弹
        BIU_DIAN 		=  1, //冰晶
        BIU_YUMI 		=  2, //弈敏
        BIU_HUODOU 		=  3, //奉弦子弹
        BIU_JIGUANG 	=  4,
        BIU_YEZI 		=  5,
        BIU_ICE 		=  6, //良峰子弹
        BIU_YELLOWSTAR  =  7,
        BIU_BLUESTAR    =  8,
        BIU_HUOZHU       = 9,
        BIU_LVQIU        =10,
        BIU_FIRENOVA1   =11,
        BIU_FIRENOVA2   =12,
        BIU_FIRENOVA3   =13,
        BIU_ICENOVA1    =14,
        BIU_ICENOVA2    =15,
        BIU_ICENOVA3    =16;
	//攻击类型
	public static final byte
            AT_SELF_ONLY 		= 0, //单体
			AT_SELF 			= 1, //自身
			AT_LINE 			= 2, //直线
			AT_LINE_THROW 		= 3, //排箭交叉
			AT_LINE_RANGE 		= 4, //扩散直线
			AT_LINE_MORE 		= 5, //两侧
			AT_LINK 			= 6, //连射曲线
			AT_LINE_DEGREES 	= 7, //直线角度
			AT_LINE_THROUGH_DEGREES = 8, //直线穿透角度
			AT_LINE_THROW_BOMB  = 9,     //投弹
			AT_LINK_RANGE       = 10;    //半径

	//攻击效果
	public static final byte
            EFF_DIAN 		= 0,		//扎血效果
			EFF_HIT 		= 1,		//打击状效果
			EFF_ICENOVA 	= 2,		//冰环效果
			EFF_FIRENOVA 	= 3,		//奈火效果
			EFF_ICE 		= 4,		//冰击效果
	        EFF_JIGUANGHIT 	= 5,        //激光击中效果
			EFF_JIGUANGSTART 	= 24,        //激光启动倒地圈效果
	        EFF_JIGUANGSTART_H 	= 25,       //激光启动倒地V效果
			EFF_HUOZHU      = 9,        //火珠
        	EFF_YELLOWSTAR  = 10,       //黄色电击
			EFF_BLUESTAR    = 11,       //蓝色电击
			EFF_LVQIU		= 12,       //绿球
	        EFF_YUMI        = 14,
			EFF_FIRENOVAHIT = 15,
			EFF_ICENOVAHIT      = 16,
			EFF_YEZI  		= 20;
	/**
	 * The BUFFDATA_* values are slot indices in each Engine.buffData row, not read order:
	 * initBuffData reads type, value, time, interval from the file but stores them in slots 3, 0,
	 * 1, 2.
	 */
	public static final byte
    	BUFF_MAX 	       	= 8, //buff最大同时作用数量

		 // buff数据索引
	    BUFFDATA_TYPE       = 3, // buff类型
        BUFFDATA_VALUE      = 0, // buff作用值
        BUFFDATA_TIME       = 1, // buff作用时间
        BUFFDATA_INTERVAL   = 2, // buff作用间隔时间

		// buff定义
		BUFF_SLOW 		    = 1, // 减速效果
		BUFF_POISON         = 2, // 中毒效果
		BUFF_HOLD           = 3, // 禁锢效果
		BUFF_FIRE           = 4; // 火焰效果

	// 剧情事件
	public static final byte
			EVENT_TEACHRANK         = 0, //任务
			EVENT_SPEAR     	    = 1, //权杖
			EVENT_MAGIC         	= 2, //魔法
			EVENT_BOW       	    = 3, //弓箭
			EVENT_BOOK      	    = 5, //魔典
			EVENT_WORD     	        = 6, //咒文

			EVENT_BUYEQUIP         	= 8, //购买装备
			EVENT_EQUIP     	    = 9, //引导装备
			EVENT_BUYHERO           = 10, //购买英雄
			EVENT_TEAM              = 11, //组队英雄
			EVENT_TRAIN             = 12, //进入试炼
			EVENT_ENDLESS           = 13, //进入无尽
			EVENT_TRIALS            = 14, //首次碾压
			EVENT_FIRSTRANK         = 15, //首次过关
			EVENT_ADDMONEY          = 16, //首次检视
			EVENT_ADDHP             = 17, //首次防御
			EVENT_RANK02            = 18,  //首次抗命
			EVENT_RANK03    		= 19, //第四关检视
			EVENT_RANK17    		= 20, //第四关英雄
			EVENT_RANK07            = 21, //第四关测试，第二次碾压
			EVENT_HEROTEAM          =  22,
	        EVENT_CHOOSEDIF         =  23;
	//Map Layer index
	static final short L_BG = 0;
	/**
	 * Each layer is a depth band above the previous one, giving L_ROLE=1000, L_BULLET=1500,
	 * L_EFECT=2000, L_FG=3000, up to L_MAX=8000, which still fits in a short.
	 */
	static final short L_ROLE = L_BG + 1000;
	static final short L_BULLET = L_ROLE + 500;
	static final short L_EFECT = L_BULLET + 500;
	static final short L_FG = L_EFECT + 1000;
	static final short L_MASK = L_FG + 1000;
	static final short L_INTERFACE = L_MASK + 1000;
	static final short L_TALK = L_INTERFACE + 1000;
	static final short L_INFO = L_TALK + 1000;
	static final short L_MAX = L_INFO + 1000;



	static short[][][] effectGroupScript;


	/**
	 * Sprite animation tables, indexed by the numeric name of the sprite.pak entry; loadSpriteData
	 * fills them and freeSpriteData empties the slots.
	 */
	static byte[][][] spriteClipData;
	static byte[][][] spriteFrameData;
	static byte[][][][] spriteMotionData;
	/**
	 * Effect animation tables, indexed by the numeric name of the effect.pak entry and filled by
	 * loadEffData.
	 */
	static byte[][][] effectClipData;
	static byte[][][] effectFrameData;
	static byte[][][][] effectMotionData;

	/**
	 * One row per enemy from initEnemyTDData, always 9 int columns.
	 */
	static int[][] enenmyTDData;
	/**
	 * Indexed by the rank id stored in each record, not by record order; rankTime uses the same
	 * index.
	 */
	static short[][] unlockTower;
	static short rankTime[];

    final static byte DK_DROPLEVEL = 0;
    final static byte DK_DROPODDS = 1;



    //Button ID
	public final static byte
	B_SEASON_TO_MENU 		= 0,       //season->menu
	B_MENU_TO_SEASON 		= 1,       //menu->season
	B_SEASON_TO_HELP 		= 2,       //season->help
	B_SEASON_TO_LEFT 		= 3,       //season->left
	B_SEASON_TO_RIGHT 		= 4,       //season->press right
	B_SEASON_TO_RANKCHOOSE 	= 5,       //season->choose rank
	B_RANKCHOOSE_TO_RANK 	= 6,       //choose rank->rank
	B_MENU_MORE 			= 7,       //menu->more
	B_MENU_MUSIC		 	= 8,       //menu->music
	B_MENU_SOUND 			= 9,       //menu->sound
	B_RANKCHOOSE_TO_LEFT 	= 10,      //rank choose->left
	B_RANKCHOOSE_TO_RIGHT 	= 11,      //rank choose->right
	B_RANKCHOOSE_TO_SEASON 	= 12,      //rank choose->season
	B_RANKCHOOSE_TO_HELP 	= 13,      //rank choose->help
	B_RANKCHOOSE_TO_START	= 14,      //rank choose->start
	B_MENU_CHOOSEBOSS 		= 15,      //menu->choose Boss
	B_CHOOSEBOSS_LEFT 		= 16,      //choose Boss->left
	B_CHOOSEBOSS_RIGHT 		= 17,      //choose Boss->right
	B_CHOOSEBOSS_HELP 		= 18,      //choose Boss->help
	B_CHOOSEBOSS_RANK 		= 19,      //choose Boss->rank
	B_CHOOSEBOSS_MENU 		= 20,      //choose Boss->menu
	B_MENU_HELP 			= 21,      //menu->help
	B_MENU_ABOUT 			= 22,      //menu->about
	B_HELP_MENU 			= 23,      //help->menu
	B_HELP_LEFT 			= 24,      //help->page up
	B_HELP_RIGHT 			= 25,      //help->page down
	B_RANK_MIDMENU			= 28,	   //rank->pause
	B_RANK_SPEED			= 29,	   //rank->quick
	B_RANK_STOP 			= 30,	   //rank->start
	B_RANK_SHOP 			= 31,	   //rank->buy
	B_ABOUT_MENU 			= 32,	   //about->menu
	B_MENU_STEP 			= 33,	   //menu->step
	B_SOUND_OPEN			= 34,	   //menu->SoundOpen
	B_SOUND_CLOSE			= 35,	   //menu->SoundClose
	B_MENU_EXIT             = 36,      //menu->exit
	B_RANK_SHOP2            = 37;      //rank->buy->next
	public final static byte
	B_SEASON_TO_RANKCHOOSE2 	= 38,       //season->choose rank2
	B_SEASON_TO_RANKCHOOSE3 	= 39,       //season->choose rank3
	B_SEASON_TO_RANKCHOOSE4 	= 40,       //season->choose rank4
	B_RANKCHOOSE_TO_RANK2 	    = 41,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK3 	    = 42,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK4 	    = 43,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK5 	    = 44,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK6 	    = 45,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK7 	    = 46,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK8 	    = 47,       //choose rank->rank
	B_RANKCHOOSE_TO_RANK9   	= 48,       //choose rank->rank

	B_MORE_MENU				 = 49,         //more->menu
	B_MORE_DOWNLOAD            = 50,	   //more->download
	B_MORE_LEFT              = 51,         //more->left
	B_MORE_RIGHT             = 52,         //more->right

	B_SURE                   = 53,         //sure
	B_RETURN                 = 54,         //return

	B_STOP				= 55,	  //rank ->start
	B_SPEED             = 56,     //rank->quick
	B_MIDMENU           = 57,     //rank->pause
	B_SHOP              = 58,     //rank->buy


	B_MENU_LEFT         =59,
	B_MENU_RIGHT        =60;

	public final static byte
    B_MENU                = 61,
    B_HELP_PAGE_LEFT      = 62,
    B_HELP_PAGE_RIGHT     = 63;

	/**
	 * These sizes are read by the buttonData initializer below, so they must stay declared above
	 * it; a forward simple-name reference in a static initializer does not compile.
	 */
	static short        //choose Season,Rank
			chooseSeansonImageW = 101,
			chooseSeansonImageH = 128,
			chooseRankImageW    = 75,
			chooseRankImageH    =75;
	// 按钮的坐标和宽高以及激活状态的表现形式
	static short[][] buttonData = {
		{0,0,50,50,AS_NON},//season->menu
		{115,270,167,50,AS_NON},//menu->season
		{190,0,50,50,AS_NON},//season->help
		{0,147,55,60,10},//season->left
		{185,147,55,60,10},//season->press right
		{69,119,101,129,20,2},//choose season
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2) , (short)(GCanvas.rankY - GCanvas.imageRankH/2),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank
		{502,265,51,51,AS_NON},//help->menu
		{185,55,55,40,AS_NON},//menu->more
		{185,95,55,40,AS_NON},//menu->sound switch
		{10,150,50,50,10},//rank,boss left
		{420,150,50,50,10},//right
		{0,0,50,50,AS_NON},//choose rank->season
		{190,0,50,50,AS_NON},//choose rank->help
		{180,260,118,46,AS_NON},//choose rank->rank
		{308,270,150,40,AS_NON},//choose rank->start
		{0,148,48,60,AS_NON},//choose boss->left
		{192,148,48,60,AS_NON},//choose boss->right
		{190,0,50,50,AS_NON},//choose boss->help
		{50,138,139,113,AS_NON},//choose boss->rank
		{0,0,50,50,AS_NON},//choose boss->menu
		{185,95,55,40,AS_NON},//menu->music,stop
		{185,135,55,40,AS_NON},//menu->sound,start
		{0,0,50,50,AS_NON},//menu->about
		{10,150,50,50,AS_NON},//help->page up
		{420,150,50,50,AS_NON},//help->page down
		{709,283,89,58,AS_NON},//rank->upgrade->sure
		{709,347,89,60,AS_NON},//rank->upgrade->return
		{435,277,40,40,AS_NON},//pause
		{353,277,40,40,AS_NON},//speed
		{394,277,40,40,AS_NON},//stop
		{0,0,40,80,AS_NON},//shop
		{0,0,50,50,AS_NON},//about->menu
		{185,0,55,55,AS_NON},//menu->step
        {0,270,100,50,AS_NON},//more->press left
		{140,270,100,50,AS_NON},//more->press right
		{0,0,50,50,AS_NON},//more->menu
		{0,270,115,50,AS_NON},//more->download
		{(short)(GCanvas.seansonX + GCanvas.imageSeansonW),140,chooseSeansonImageW,chooseSeansonImageH,2},//choose season2
		{(short)(GCanvas.seansonX + GCanvas.imageSeansonW*2),140,chooseSeansonImageW,chooseSeansonImageH,2},//choose season3
		{(short)(GCanvas.seansonX + GCanvas.imageSeansonW*3),140,chooseSeansonImageW,chooseSeansonImageH,2},//choose season4
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + GCanvas.imageRankW) , (short)(GCanvas.rankY - GCanvas.imageRankH/2),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank2
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 2*GCanvas.imageRankW) , (short)(GCanvas.rankY - GCanvas.imageRankH/2),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank3
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 0*GCanvas.imageRankW) , (short)(GCanvas.rankY + GCanvas.imageRankH/2),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank4
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 1*GCanvas.imageRankW) , (short)(GCanvas.rankY + GCanvas.imageRankH/2),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank5
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 2*GCanvas.imageRankW) , (short)(GCanvas.rankY + GCanvas.imageRankH/2),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank6
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 0*GCanvas.imageRankW) , (short)(GCanvas.rankY + GCanvas.imageRankH/2+GCanvas.imageRankH),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank7
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 1*GCanvas.imageRankW) , (short)(GCanvas.rankY + GCanvas.imageRankH/2+GCanvas.imageRankH),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank8
		{(short)(GCanvas.rankX - GCanvas.imageRankW/2 + 2*GCanvas.imageRankW) , (short)(GCanvas.rankY + GCanvas.imageRankH/2+GCanvas.imageRankH),chooseRankImageW,chooseRankImageH,AS_NON},//choose rank9
        { 180,270,60,50,AS_NON},
		{ 0,270,60,50,AS_NON},
		{ 0,220,60,40,AS_NON},
		{ 180,220,60,40,AS_NON},
		{ 0,280,100,40,AS_NON},
		{ 140,280,100,40,AS_NON},
		{ 120,0,60,60,AS_NON},//last
		{ 180,0,60,60,AS_NON},//next
		{ 0,260,60,60,AS_NON},
		{ 180,260,60,60,AS_NON},
		{ 0,260,45,60,AS_NON},
		{ 195,260,45,60,AS_NON},
		{ 46,260,148,60,AS_NON},
		{ 58,230,50,50,AS_NON},
		{ 127,230,50,50,AS_NON},
	};
	// 头像
	static byte[][][] headClipData;
	/**
	 * Head animation tables, filled by loadHeadData for the entries named by its caller.
	 */
	static byte[][][] headFrameData;
	static byte[][][][] headMotionData;

	/**
	 * Scratch header of the pack being read: entry names and the end offset of each entry, both
	 * set by openPack and nulled again by each loader when it finishes.
	 */
	static String[] files;
	static int[] offsetArray;

	// 要读取的数据类型
	final static byte
	DATA_CLIP = 0, DATA_FRAME = 1, DATA_MOTION = 2, DATA_OFFSET = 3;

	// 释放贴图数据
	private static void freeData(Object[] obj) {
		// The outer array is kept and only its slots are cleared, so its length survives and the
		// loaders that test the outer array for null reuse it without reallocating.
		if (null == obj)
			return;
		for (int i = 0; i < obj.length; i++)
			obj[i] = null;
	}

	// 释放普通贴图，内部数据，方便清理内存
	static void freeSpriteData() {
		// Clears the three sprite tables slot by slot; a later loadSpriteData fills the same
		// arrays again.
		freeData(spriteClipData);
		freeData(spriteFrameData);
		freeData(spriteMotionData);
	}

	// 释放特效贴图，内部数据，方便清理内存
	static void freeEffectData() {
		freeData(effectClipData);
		freeData(effectFrameData);
		freeData(effectMotionData);
	}

	static short curMapFileName;	//当前打开地图，用于辅助加载map

	/**
	 * 载入精灵数据
	 */
	static void loadSpriteData() throws IOException {
		// Loads every sprite entry into the slot named by its number, reading the entries in file
		// order with forward skips only.
		DataInputStream is = Tools.openFile("/data/sprite.pak");
		try {
			openPack(is);
			// The tables are sized once to the highest entry number plus one; after freeSpriteData
			// they are non-null and keep that size.
			if (spriteClipData == null) {
				int len = getPackLen(files);
				spriteClipData = new byte[len][][];
				spriteFrameData = new byte[len][][];
				spriteMotionData = new byte[len][][][];
			}
			// Asks for every name "0" to "len-1", so strOrder returns the position of every
			// numbered entry in the header.
			String[] sprite = new String[spriteClipData.length];
			for (int i = 0; i < sprite.length; i++) {
				sprite[i] = i + "";
			}

			// strOrder sorts the positions ascending, which the forward-only skips below depend
			// on.
			int[] oIndex = strOrder(files, sprite);
			int skip = 0;
			for (int i = 0; i < oIndex.length; i++) {
				int index = oIndex[i];
				int pos = Integer.parseInt(files[index]);
				// offsetArray holds end offsets, so an entry begins where the previous one ends;
				// entry 0 begins at 0, right after the header.
				int offset = index == 0 ? 0 : offsetArray[index - 1];
				// skip holds the end of the last entry read, so only the gap is skipped; with
				// offsets {100, 250, 400} and entries 0 and 2 this skips 0, reads entry 0, then
				// skips 250-100=150 before reading entry 2.
				is.skip(offset - skip);
				Object[] obj = getSpecialData(is);
				spriteClipData[pos] = (byte[][]) obj[DATA_CLIP];
				spriteFrameData[pos] = (byte[][]) obj[DATA_FRAME];
				spriteMotionData[pos] = (byte[][][]) obj[DATA_MOTION];

				// Assumes getSpecialData consumed exactly this entry, leaving the stream at its
				// end offset.
				skip = offsetArray[index];

			}
			is.close();
		} catch (Exception ex) {
			System.out.println("read sprite.pak error!");
			ex.printStackTrace();
		}
		// Always reached, even after a caught error, so the next pack starts with no leftover
		// header.
		files = null;
		offsetArray = null;
	}

	static void loadEffData() throws IOException {

		// Unlike the sprite loader, reads every entry back to back in header order with no
		// skipping, so the entries must lie contiguously.
		DataInputStream is = Tools.openFile("/data/effect.pak");
		try {
			openPack(is);
			if (effectClipData == null) {
				int len = getPackLen(files);
				effectClipData = new byte[len][][];
				effectFrameData = new byte[len][][];
				effectMotionData = new byte[len][][][];
			}
			// The target slot comes from the entry's name, not its position, so header order need
			// not match slot order.
			for (int i = 0; i < files.length; i++) {
				Object[] obj = getSpecialData(is);

				int index = Integer.parseInt(files[i]);
				effectClipData[index] = (byte[][]) obj[DATA_CLIP];
				effectFrameData[index] = (byte[][]) obj[DATA_FRAME];
				effectMotionData[index] = (byte[][][]) obj[DATA_MOTION];
			}
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		files = null;
		offsetArray = null;
	}

	static void loadHeadData(String[] sprite) throws IOException {
		// Loads only the head entries whose numbers appear in the caller's array, using the same
		// ascending skip scheme as loadSpriteData.
		DataInputStream is = Tools.openFile("data/head.pak");
		try {
			openPack(is);
			if (headClipData == null) {
				int len = getPackLen(files);
				headClipData = new byte[len][][];
				headFrameData = new byte[len][][];
				headMotionData = new byte[len][][][];
			}
			// With header names {"5","2","9"} and a request for {"9","2"}, this gives positions
			// [1, 2], read in that order.
			int[] oIndex = strOrder(files, sprite);
			int skip = 0;
			for (int i = 0; i < oIndex.length; i++) {
				int index = oIndex[i];
				int pos = Integer.parseInt(files[index]);
				int offset = index == 0 ? 0 : offsetArray[index - 1];
				is.skip(offset - skip);
				Object[] obj = getSpecialData(is);
				headClipData[pos] = (byte[][]) obj[DATA_CLIP];
				headFrameData[pos] = (byte[][]) obj[DATA_FRAME];
				headMotionData[pos] = (byte[][][]) obj[DATA_MOTION];

				skip = offsetArray[index];

			}
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		files = null;
		offsetArray = null;
	}

	/**
	 * Reads db.pak entries in header order; each branch must leave the stream at the start of the
	 * next entry for the next one to be read from the right place.
	 */
	static void loadDB() throws IOException {
		DataInputStream is = Tools.openFile("/data/db.pak");
		try {
			openPack(is);
			for (int i = 0; i < files.length; i++) {
				if ( files[i].equals("unlockTower") ) {
					initUnlockTower(is);
				} else if ( files[i].equals("deck") ) {
					initDeckData(is);
				} else if ( files[i].equals("buff") ) {
					initBuffData(is);
				} else if ( files[i].equals("tower") ) {
					initSoldier(is);
				} else if ( files[i].equals("bullet") ) {
					initBulletData(is);
				} else if (files[i].equals("enemyTD") ) {
					initEnemyTDData(is);
				} else if ( files[i].equals("enemyTrials") ) {
					// 此处不读取，也不跳过
				} else if ( files[i].equals("trialsRankInfo") ) {
					// 此处不读取，也不跳过
				} else if ( files[i].equals("endLessEmyData") ) {
					// 此处不读取，也不跳过
				} else if (files[i].equals("rankInfo")) {
					// 此处不读取，也不跳过
				} else {
					// Unknown entries are passed over by their length, the difference between
					// their end offset and the previous entry's end.
					int offset = i == 0 ? 0 : offsetArray[i - 1];
					is.skip(offsetArray[i] - offset);
				}
			}
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		files = null;
		offsetArray = null;
	}

	/**
	 * Returns the entry count, or -1 when the first short is not 'A', in which case files and
	 * offsetArray keep whatever they held before.
	 */
	public static int openPack(DataInputStream is) throws Exception {
		char mark = (char) is.readShort();
		if (mark != 'A') {
			System.out.println("file format error");
			return -1;
		}
		// Header layout after the mark: a short entry count, each name as a one-byte length plus
		// UTF-8 bytes, then one int end offset per entry.
		int len = is.readShort();
		files = new String[len];
		offsetArray = new int[len];
		for (int i = 0; i < len; i++) {
			// read() returns 0 to 255 here, so a name is at most 255 bytes; -1 at end of stream
			// would make the array allocation fail.
			int nameLen = is.read();
			byte[] contentBuff = new byte[nameLen];
			is.readFully(contentBuff);
			files[i] = new String(contentBuff,"UTF-8");
		}
		for (int i = 0; i < len; i++) {
			offsetArray[i] = is.readInt();
		}
		return len;
	}

	/**
	 * Every name must parse as a decimal integer or NumberFormatException is thrown; names
	 * {"3","0","7"} give 8, and an empty array gives 1 because max starts at 0.
	 */
	static int getPackLen(String[] names) {
		int max = 0;
		for (int i = 0; i < names.length; i++) {
			int v = Integer.parseInt(names[i]);
			if (v > max) {
				max = v;
			}
		}
		return max + 1;
	}

	// 找出modle中与str数值相同的项的下标，按升序返回
	static int[] strOrder(String[] modle, String[] str) {
		// For each requested value, collects the positions of all header names with the same
		// integer value, then sorts the positions ascending; a value requested twice yields its
		// positions twice.
		Vector v = new Vector();
		for (int i = 0; i < str.length; i++) {
			for (int j = 0; j < modle.length; j++) {
				if (Integer.parseInt(modle[j]) == Integer.parseInt(str[i])) {
					v.addElement(j + "");
				}
			}
		}
		int[] index = new int[v.size()];
		for (int i = 0; i < index.length; i++) {
			index[i] = Integer.parseInt(v.elementAt(i).toString());

		}
		v = null;
		// Simple exchange sort; the XOR swap only ever runs with i < j, so it never swaps a slot
		// with itself.
		for (int i = 0; i < index.length; i++) {
			for (int j = i + 1; j < index.length; j++) {
				if (index[i] > index[j]) {
					index[i] ^= index[j];
					index[j] = index[i] ^ index[j];
					index[i] ^= index[j];
				}
			}
		}
		return index;
	}

	/**
	 *
	 * @param is : stream 以开头是计算偏移基准的
	 * @param name
	 * @return the length of the named file, otherwise -1, -1 means
	 *         the file name can't be found
	 */
	public static int searchFile(DataInputStream is, String name) {
		try {
			openPack(is);
			int index = -1;
			for (int i = 0; i < files.length; i++) {
				if (files[i].equals(name)) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				return -1;
			}
			// A name's length is its end offset minus the previous entry's end offset, and entry 0
			// starts at 0.
			int offset = index == 0 ? 0 : offsetArray[index - 1];
			int len = offsetArray[index] - offset;
			// Leaves the stream at the start of the named entry, so the caller reads its data
			// straight after this returns.
			is.skip(offset);
			return len;
		} catch (Exception ex1) {

		}
		return -1;
	}

	/**
	 * Reads a count byte, then that many sections, each a char tag followed by its data; the
	 * result has four slots indexed by DATA_CLIP, DATA_FRAME, DATA_MOTION and DATA_OFFSET, and any
	 * section not present stays null.
	 */
	public static Object[] getSpecialData(DataInputStream is) throws Exception {
		byte len = is.readByte();
		Object[] obj = new Object[4];
		for (int i = 0; i < len; i++) {
			char flag = is.readChar();
			switch (flag) {
			case 'c':
				obj[DATA_CLIP] = readClipData(is);
				break;
			case 'f':
				obj[DATA_FRAME] = readFrameData(is);
				break;
			case 'm':
				obj[DATA_MOTION] = readMotionData(is);
				break;
			// Offset sections share the clip layout, so readClipData parses them too.
			case 'o':
				obj[DATA_OFFSET] = readClipData(is);
				break;
			}
		}
		return obj;
	}

	/**
	 * A layout byte of 0 means 4 bytes per clip, any other value 8; a short count of clips
	 * follows. On an error it prints a message and returns the array as far as it was filled, or
	 * null if allocation had not yet happened.
	 */
	static byte[][] readClipData(DataInputStream is) {
		byte[][] clip = null;
		int clipLen = 0, perlen = 0;
		try {
			byte mark = is.readByte();
			perlen = mark == 0 ? 4 : 8;
			clipLen = is.readShort();
			clip = new byte[clipLen][perlen];
			for (int i = 0; i < clipLen; i++) {
				for (int j = 0; j < perlen; j++) {
					clip[i][j] = is.readByte();
				}
			}
			return clip;
		} catch (Exception e) {
			System.out.println("read ClipData error!");
			e.printStackTrace();
		}
		return clip;
	}

	static byte[][] readFrameData(DataInputStream is) {
		byte[][] frame = null;
		try {
			int len = is.readByte();
			frame = new byte[len][];
			for (int i = 0; i < len; i++) {
				// The first byte of each frame gives its size: a byte of 6 means (6-4)*5+4 = 14
				// following bytes are stored. The size byte itself is not kept.
				int gLen = (is.readByte() - 4) * 5 + 4;

				frame[i] = new byte[gLen];
				for (int j = 0; j < gLen; j++) {
					frame[i][j] = is.readByte();
				}
			}
			return frame;
		} catch (Exception e) {
			System.out.println("read frameData error!");
			e.printStackTrace();
		}
		return frame;
	}

	/**
	 * Returns a fixed 20-slot array indexed by the state byte of each motion; states not present
	 * stay null, and a state outside 0 to 19 throws, which is caught and leaves the array partly
	 * filled.
	 */
	static byte[][][] readMotionData(DataInputStream is) {
		byte[][][] motion = null;
		int motionLen = 0;
		try {
			motionLen = is.readByte();
			motion = new byte[20][][];
			for (int i = 0; i < motionLen; i++) {
				byte st = is.readByte();
				byte frameCount = is.readByte();
				// Each motion frame is always 7 bytes.
				motion[st] = new byte[frameCount][7];
				for (int j = 0; j < frameCount; j++) {

					for (int m = 0; m < 7; m++) {
						motion[st][j][m] = is.readByte();
					}
				}
			}
			return motion;
		} catch (Exception e) {
			System.out.println("read motionData error!");
			e.printStackTrace();
		}
		return motion;
	}

	/**
	 * Looks up a named entry in a pack and reads it as rows of shorts, each row prefixed by a
	 * one-byte length after a short row count. Returns null when the file cannot be opened or has
	 * no such entry.
	 */
	static short[][] readArray(String fileName, String name)
			throws IOException {
		DataInputStream is = Tools.openFile(fileName);
		if (null == is) {
			return null;
		}
		// searchFile also leaves the stream at the entry's start, which is where the row count is
		// read next.
		int fileLen = searchFile(is, name);
		if (fileLen == -1) {
			is.close();
			return null;
		}
		short[][] dat = null;
		try {
			int len = is.readShort();
			dat = new short[len][];
			for (int i = 0; i < len; i++) {
				int gLen = is.readByte();
				dat[i] = new short[gLen];
				for (int j = 0; j < gLen; j++) {
					dat[i][j] = is.readShort();
				}
			}
			is.close();
			return dat;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dat;
	}

	/**
	 * Reads a whole file as a rectangular table: a row-count byte, a column-count byte, then
	 * rows*cols shorts. Returns null when the file cannot be opened or a read fails.
	 */
	static short[][] readArray(String filePath) throws IOException {
		DataInputStream dis = Tools.openFile(filePath);
		try {
			if (null == dis) {
				return null;
			}
			int rowCount = dis.readByte();
			int colCount = dis.readByte();
			short[][] temp = new short[rowCount][colCount];
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < colCount; j++) {
					temp[i][j] = dis.readShort();
				}
			}
			dis.close();
			return temp;
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Each record is a rank id byte, a length-prefixed UTF-8 string of comma-separated shorts,
	 * then that rank's time; rank ids must be below the record count, and rows no record names
	 * stay null.
	 */
	private static void initUnlockTower(DataInputStream dis) {
		try {
			byte[] strBuff = null;
			int len = dis.readShort();
			unlockTower = new short[len][];
			rankTime = new short[len];
			for ( int i = 0; i < unlockTower.length; i++ ) {
				int rankId = dis.readByte();
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				unlockTower[rankId] = Variable.parseShortArray(new String(strBuff,"UTF-8"), ",");
				rankTime[rankId]    = dis.readShort();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Each deck record is hp and money shorts, a length-prefixed UTF-8 comma list of drop levels,
	 * and one drop-odds byte.
	 */
	private static void initDeckData(DataInputStream dis) {
		try {
			byte[] strBuff = null;
			short len = dis.readShort();
			Engine.deck   = new Deck[len];
			for (short i = 0; i < len; i++) {
				Engine.deck[i] = new Deck();
				Engine.deck[i].hp = dis.readShort();
				Engine.deck[i].getMoney = dis.readShort();
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				Engine.deck[i].dropLevel = Variable.parseByteArray(new String(strBuff,"UTF-8"), ",");
				Engine.deck[i].dropOdds  = dis.readByte();
			}
		} catch (Exception e) {
			System.out.println("initDeckData data error!");
			e.printStackTrace();
		}
	}

	private static void initBuffData(DataInputStream dis) {
		try {
			byte[] strBuff = null;
			short len = dis.readShort();
			Engine.buffData = new short[len][];
			for (short i = 0; i < Engine.buffData.length; i++) {
				Engine.buffData[i] = new short[4];
				// The length-prefixed string at the start of each buff record is read only to move
				// past it; its text is not kept.
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				Engine.buffData[i][BUFFDATA_TYPE]       = dis.readByte();
				Engine.buffData[i][BUFFDATA_VALUE]      = dis.readShort();
				Engine.buffData[i][BUFFDATA_TIME]       = dis.readShort();
				Engine.buffData[i][BUFFDATA_INTERVAL]   = dis.readShort();
			}
		} catch (Exception e) {
			System.out.println("initBuffData data error!");
			e.printStackTrace();
		}
	}
	/**
	 * A bullet's type is its position in the file; its fields follow in the order name, image
	 * index, attack type, speed, range.
	 */
	static void initBulletData(DataInputStream dis) {
		try {

			byte[] strBuff = null;
			short len = dis.readShort();
			Engine.bullet = new Bullet[len];
			for (short i = 0; i < Engine.bullet.length; i++) {
				Engine.bullet[i] = new Bullet();
				Engine.bullet[i].type = i;
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				Engine.bullet[i].name    = new String(strBuff,"UTF-8");
				Engine.bullet[i].imgIndex= dis.readShort();
				Engine.bullet[i].atkType = dis.readByte(); // 子弹类型
				Engine.bullet[i].speed   = dis.readByte();
				Engine.bullet[i].range   = dis.readShort();
			}
		} catch (Exception e) {
			System.out.println("initBulletData data error!");
		}
	}

	/**
	 * A tower's type is its position in the file; the record layout must match the field order
	 * read here exactly, since each field is read with no tag.
	 */
	static void initSoldier(DataInputStream dis) {
		try {
			short len = dis.readShort();
			byte[] strBuff = null;
			Engine.soldier = new Tower[len];
			for (int i = 0; i < Engine.soldier.length; i++) {
				Engine.soldier[i]          = new Tower();
				Engine.soldier[i].type     = i;
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				Engine.soldier[i].name     = new String(strBuff,"UTF-8");
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				Engine.soldier[i].info     = new String(strBuff,"UTF-8");
				Engine.soldier[i].level    = dis.readByte();
				Engine.soldier[i].mode     = dis.readShort();
				Engine.soldier[i].upgrade  = dis.readShort();
				Engine.soldier[i].buffId   = dis.readByte();
				Engine.soldier[i].biuIndex = dis.readByte();
				Engine.soldier[i].flashMode= dis.readByte();
				Engine.soldier[i].attack   = dis.readShort();
				Engine.soldier[i].aspe     = dis.readShort();
				Engine.soldier[i].range    = dis.readShort();
				Engine.soldier[i].priceCreate = dis.readShort();
				Engine.soldier[i].priceSell   = dis.readShort();
				Engine.soldier[i].dropLevel   = dis.readByte();
				Engine.soldier[i].icon = dis.readByte();
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				// The last string holds the three power scores as "attack,range,speed"; any other
				// number of parts leaves them unset.
				String[] score = Variable.splitString(new String(strBuff,"UTF-8"), ",");
				if (score.length == 3) {
					Engine.soldier[i].atkPow = Byte.parseByte(score[0]);
					Engine.soldier[i].rangePow = Byte.parseByte(score[1]);
					Engine.soldier[i].speedPow = Byte.parseByte(score[2]);
				}
			}
		} catch (Exception e) {
			System.out.println("Soldier data error!");
			e.printStackTrace();

		}
	}


	static void initEnemyTDData(DataInputStream dis) {
		try {
			byte[] strBuff = null;
			short len = dis.readShort(); // 敌人数量
			final byte ENEMYINFO = 9;
			enenmyTDData = new int[len][ENEMYINFO];
			for (int i = 0; i < enenmyTDData.length; i++) {
				// The leading string of each enemy record is read only to move past it. Short and
				// byte columns are widened and keep their sign in the int array.
				strBuff = new byte[dis.readShort()];
				dis.readFully(strBuff);
				enenmyTDData[i][0] = dis.readInt(); // 数字ID
				enenmyTDData[i][1] = dis.readShort(); // HP
				enenmyTDData[i][2] = dis.readShort(); // ATK
				enenmyTDData[i][3] = dis.readShort(); // 防御
				enenmyTDData[i][4] = dis.readShort(); // 移动
				enenmyTDData[i][5] = dis.readShort(); // 造兵
				enenmyTDData[i][6] = dis.readByte(); // 轻重甲类型
				enenmyTDData[i][7] = dis.readByte(); // 属性
				enenmyTDData[i][8] = dis.readByte(); // 属性

			}
		} catch (Exception e) {
			System.out.println("Soldier data error!");
		}
	}

  /**
   * Prints each enemy row as comma-separated values to standard output.
   */
  private static void printEnemyTDData() {
    for (int i=0;i<enenmyTDData.length;i++) {
      System.out.print("enenmyTDData[" + i + "] : ");
      for (int j=0;j<enenmyTDData[i].length;j++) {
        System.out.print(enenmyTDData[i][j] + ",");
      }
      System.out.println();
    }
  }


	/**
	 * Reads the tile indices for the map in curMapFileName, so that field must be set first. The
	 * file holds a short entry count, a table of (map name, end offset) short pairs measured in
	 * shorts, then all index arrays one after another.
	 */
	static public short[] getMIndex() throws IOException{
		short[] tileIndices 	= null;
		DataInputStream dis 	= Tools.openFile("/data/tileIndices.dat");
		try {
			short len = dis.readShort();
			short mapName = -1;
			int curOffset = 0;
			short offset = 0;
			int arrayLen = 0;
			// The whole table is always read so the stream ends up at the data; for the matching
			// map, arrayLen is its end minus the end of the last non-matching entry seen before
			// it, which is 0 for the first entry.
			for (int i = 0; i < len; i++) {
				mapName = dis.readShort();
				// Example: entries (1,100), (2,250), (3,400) with map 2 give curOffset=250 and
				// arrayLen=150; if no map matches, arrayLen stays 0 and an empty array is
				// returned.
				if (curMapFileName == mapName) {
					curOffset = dis.readShort();
					arrayLen = curOffset - offset;
				} else {
					offset = dis.readShort();
				}
			}
			// curOffset-arrayLen is the start in shorts, so twice that is the byte gap; in the
			// example 200 bytes are skipped before 150 shorts are read.
			dis.skip((curOffset - arrayLen) * 2);
			tileIndices = new short[arrayLen];
			for (int i = 0; i < arrayLen; i++) {
				tileIndices[i] = dis.readShort();
			}
			dis.close();
			return tileIndices;
		} catch (Exception ex) {
			System.out.println("tileIndices error!!!!!");
			ex.printStackTrace();
		}
		return tileIndices;
	}
}

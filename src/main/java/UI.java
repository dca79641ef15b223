/*
 * Keeps a static list of on-screen buttons built from rows of Data.buttonData and routes touch
 * input to them. A press records its point and the id of the button it hits, and a later release
 * fires that button only if it lands on the same id. Presses and releases are checked against the
 * payment screen, then the reminder menu, then system buttons, then the shop confirmation buttons
 * or the general list, in that order. It also runs a horizontally dragged carousel of pages whose
 * state lives in dragWindow, the drag offsets and windowIndex/nextIndex; runWindow advances it
 * once per drawWindowGroup call. The rest are drawing helpers for digits, stars and wrapped or
 * scrolling text, plus the loader that fills the help, about and loading texts.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * 用于控制模块和Button类的相互关系
 *
 */
public class UI {

	static final int strWidth = 20;

	/**
	 * Only the horizontal distance |mx| is compared, so vertical movement alone never marks a
	 * drag.
	 */
	static final byte THRESHOLD = 5;	//触屏事件准则阀值

	public static void resetIndex(int index[]){
		// Clamps element 0 below the count in element 2 and moves element 1 back so a span of
		// element 3 fits inside the count; e.g. {7, 5, 6, 3} becomes {5, 3, 6, 3}, and a count of
		// 0 sets both to 0.
		if(index[0] >= index[2]) index[0] = Math.max(0, index[2] - 1);
		if(index[1] + index[3] > index[2]) index[1] = Math.max(0, index[2] - index[3]);
	}

	/**
	 * Insertion order is both draw order and hit priority: buttonPressed stops at the first button
	 * that reports a hit.
	 */
	private static Vector bnList = new Vector();
	public static void clearButton(){
		bnList.removeAllElements();	//清空bnList
	}

	public static int getButtonSize(){
		return bnList.size();
	}

	public static Button getButtonById(int id){
		for(int i = 0;i < bnList.size(); i++){
			Button b = (Button)bnList.elementAt(i);
			// Returns the first match, so duplicate ids added through setButton shadow each other;
			// null when no button has the id.
			if(b.id == id) return b;
		}
		return null;
	}

	public static Button getButton(int index){
		// Out-of-range positions give null instead of an exception.
		if(index < 0 || index >= bnList.size()) return null;
		return (Button)bnList.elementAt(index);
	}

	/**
	 * 按id添加一个按钮
	 */
	public static void setButton(short id){
		// Appends without clearing, unlike initButton; the id must be a valid row of
		// Data.buttonData, whose first five columns are x, y, w, h and status.
		Button bn = new Button();
		short x = Data.buttonData[id][0];
		short y = Data.buttonData[id][1];
		short w = Data.buttonData[id][2];
		short h = Data.buttonData[id][3];
		short status = Data.buttonData[id][4];
		System.out.println("UI setButton----------");
		bn.init(id , x , y, w, h, status);
		bnList.addElement(bn);
	}

	public static void initButton(short buttonList[]){
		// The whole list is replaced, so any pressButtonId from the previous screen no longer
		// matches a listed button.
		bnList.removeAllElements();	//清空bnList
		System.out.println("UI initButton---------");
		for(int i = 0;i < buttonList.length;i++){
			Button bn = new Button();
			short id = buttonList[i];
			short x = Data.buttonData[id][0];
			short y = Data.buttonData[id][1];
			short w = Data.buttonData[id][2];
			short h = Data.buttonData[id][3];
			short status = Data.buttonData[id][4];
			// Only logs the coordinates of the 32nd entry; the button is built like every other
			// one.
			if(i == 31){
				System.out.println("Data.B_RANK_SHOP x:"+x+"  y:"+y);
			}
			bn.init(id , x , y, w, h, status);
			bnList.addElement(bn);
		}
	}
	public static void drawButton(int drawLevel){

		// Each button draws itself at the given level.
		if(bnList.size() == 0) return;
		for(int i = 0;i < bnList.size();i++){
			getButton(i).drawButton(drawLevel);
		}
	}

	/**
	 * Set once a drag passes THRESHOLD and cleared again by every press.
	 */
	static boolean isDraggedEvent = false;
	/**
	 * Ten ints laid out by the DW_ indices; null means no carousel, and runWindow and
	 * releaseWindow return early in that case.
	 */
	static int[] dragWindow;
	/**
	 * px/py hold the press point and dx/dy the latest touch point.
	 */
	static int px, py, dx, dy;
	/**
	 * mx/my are the live offset from the press point; mwx/mwy hold the offset the carousel is
	 * still animating away.
	 */
	static int mx, my, mwx, mwy;
	/**
	 * windowIndex is the page shown as centre; nextIndex is the page a release asked for,
	 * committed by setIndex once the animation ends.
	 */
	static int windowIndex, nextIndex;

	/**
	 * A release that moved less than this many pixels horizontally snaps back without changing
	 * page.
	 */
	static final byte RECOVER_SPACE = 80;		//溢出恢复空间
	/**
	 * Offsets are scaled by sensitive/10 when drawn, so this value gives a 1:1 drag.
	 */
	static final byte SENSITIVE_MAX = 10;		//灵敏度的最大值

	static final byte DW_X = 0;
	static final byte DW_Y = 1;
	static final byte DW_W = 2;
	static final byte DW_H = 3;
	static final byte DW_MW = 4;				//单一拖拽区域宽度
	static final byte DW_MH = 5;				//单一拖拽区域高度
	static final byte DW_RECOVER = 6;			//溢出恢复空间
	static final byte DW_LEN = 7;				//拖拽数据的长度
	static final byte DW_TYPE = 8;				//窗口类型
	static final byte DW_SENSITIVE = 9;			//拖拽灵敏度


	static final byte WT_SEASON = 0;			//赛季窗口
	static final byte WT_RANK = 1;				//关卡窗口
	static final byte WT_BOSS = 2;				//BOSS窗口
	static final byte WT_HELP = 3;				//帮助窗口

	static void initDragWindow(int type, int index, int len,
			int x, int y, int w, int h, int mw, int mh, int recover){
		// Both indices start equal, so runWindow sees no pending page change.
		nextIndex = index;
		windowIndex = index;
		// Element order must match the DW_ constants; this overload uses SENSITIVE_MAX.
		dragWindow = new int[] {x, y, w, h, mw, mh, recover, len, type, SENSITIVE_MAX};
		mx = my = mwx = mwy = 0;
	}

	static void initDragWindow(int type, int index, int len, int x, int y,
			int w, int h, int mw, int mh, int recover, int sensitive){
		nextIndex = index;
		windowIndex = index;
		// The sensitive value must be nonzero because runWindow divides by it.
		dragWindow = new int[] {x, y, w, h, mw, mh, recover, len, type, sensitive};
		mx = my = mwx = mwy = 0;
	}

	static void removeDragWindow(){
		dragWindow = null;
	}

	static void runWindow(){
		// A zero recover step turns off the animation, so pages never change through runWindow.
		if(dragWindow == null || dragWindow[DW_RECOVER] == 0)
			return;
		// While the finger is still moving, a leftover animation offset is frozen rather than
		// animated.
		if(GCanvas.touchEventAction == GCanvas.ACTION_MOVE && mwx != 0 ) return;

		int offIndex = nextIndex - windowIndex;
		// When a wrap-around jump spans the whole list it is turned into a one-page step; e.g.
		// with 4 pages, moving from 3 to 0 gives offIndex -3, and -3 / -3 makes it 1.
		if(Math.abs(offIndex) == dragWindow[DW_LEN] - 1)		//处理首尾跳转的情况
			offIndex /= -Math.abs(offIndex);
		// Target offset in drag units, e.g. offIndex 1, page width 400 and sensitivity 10 give
		// nextX 400, so mwx heads for -400.
		int nextX = offIndex * dragWindow[DW_MW] * 10 / dragWindow[DW_SENSITIVE];

		if(mwx != -nextX){
			// Tools.nearToNum gets the current mwx, the target -nextX and a step of
			// recover*10/sensitive; the else branch only runs once mwx equals the target.
			mwx = Tools.nearToNum(mwx, -nextX, dragWindow[DW_RECOVER] * 10 / dragWindow[DW_SENSITIVE]);
		}else{
			mwx = 0;
			// The new page is committed to game state only after the slide finishes.
			setIndex();
		}
	}

	static void drawWindowGroup(){
		// Each page is placed one page width apart around windowIndex; e.g. with windowIndex 2,
		// width 400 and no drag, page 1 sits at -400 and page 3 at +400, and pages a full screen
		// width or more away are skipped.
		for(int i = 0; i < dragWindow[DW_LEN]; i ++){
			// The combined offset is scaled by sensitive/10, matching the division by sensitive in
			// runWindow.
			int touchX = (mwx != 0 ? (mwx + mx) : mx) * dragWindow[DW_SENSITIVE] / 10;
			int offX = touchX + (i - windowIndex) * dragWindow[DW_MW];
			if(Math.abs(offX) < GCanvas.SCREEN_WIDTH)
				drawWindow(i, offX);
		}
		// The animation advances once per draw, so its speed follows the frame rate.
		runWindow();
	}

	static void drawWindow(int index, int offX){
		// WT_SEASON pages draw nothing here.
		switch(dragWindow[DW_TYPE]){
		case WT_SEASON:		
			break;
		case WT_RANK:		GCanvas.drawRankWindow1(index, offX);
			break;
		case WT_BOSS:		GCanvas.drawBossWindow(index, offX);
			break;
		case WT_HELP:		GCanvas.drawHelpWindow(index, offX);
			break;
		}
	}

	static void pressWindow(){
		if(dragWindow == null)
			return;
	}

	static void releaseWindow(){
		if(dragWindow == null)
			return;
		// Short drags are discarded, leaving windowIndex and nextIndex unchanged.
		if(Math.abs(mx) < RECOVER_SPACE) {
			mx = my = 0;
			return;
		}
		// The drag offset is folded into mwx so the page stays where the finger left it and
		// runWindow slides it on from there.
		mwx += mx;
		mwy += my;

		switch(dragWindow[DW_TYPE]){		//区分循环拖动和非循环拖动
		case WT_SEASON :
		// Season and rank pages wrap: dragging right (mx > 0) steps back by one, e.g. 4 pages,
		// nextIndex 0 and mx 120 give (0 - 1 + 4) % 4 = 3.
		case WT_RANK :		nextIndex = (nextIndex - mx / Math.abs(mx) + dragWindow[DW_LEN]) % dragWindow[DW_LEN];
							break;
					// Other types pass the stepped index to Tools.atArea with bounds 0 and LEN - 1
					// instead of wrapping.
					default :		nextIndex = Tools.atArea(nextIndex - mx / Math.abs(mx), 0, dragWindow[DW_LEN] - 1);
								break;
		}
		mx = my = 0;
	}

	static void setIndex(){
		windowIndex = nextIndex;
		// The season screen stores the page as the season; the boss and rank screens turn it into
		// a rank through Engine.getGameRank with the current season; other statuses only update
		// windowIndex.
		switch(GCanvas.gameStatus){
		case GCanvas.ST_SEASON:			Engine.gameSeason = windowIndex; 
			break;
		case GCanvas.ST_CHOOSEBOSS:
		case GCanvas.ST_CHOOSERANK:			Engine.gameRank = Engine.getGameRank(Engine.gameSeason, windowIndex); 
			break;
		}
	}

	/**
	 * Shared by the general list and the shop buttons; -1 means the last press hit nothing.
	 */
	static int pressButtonId = -1;
	static void buttonPressed(int x, int y){
		if(bnList == null) return;
		for(int i = 0;i < bnList.size();i++){
			// Overwritten for every button tried, so after a miss on all of them it is already -1.
			pressButtonId = getButton(i).getButtonId(x, y);
			if(pressButtonId != -1){
				getButton(i).pressedEvent();
				return ;
			}
		}
		pressButtonId = -1;
	}

	static void buttonReleased(int x, int y){
		if(bnList.size() == 0) return;
		// The pressed button's look is restored wherever the finger lifts, even off the button.
		if(pressButtonId != -1){				//恢复按下按钮抬起
			int pressedIndex = searchButtonIndex();
			if(pressedIndex != -1){
				getButton(pressedIndex).status = Button.BST_NORMAL;
				getButton(pressedIndex).scaleX = 1;
				getButton(pressedIndex).scaleY = 1;
			}
		}
		for(int i = 0;i < bnList.size();i++){
			int id = getButton(i).getButtonId(x, y);
			// Fires only when the release lands on the button that was pressed, so dragging off a
			// button cancels it.
			if(id != -1 && id == pressButtonId){
				getButton(i).releasedEvent();
				return;
			}
		}
		// Reached only when nothing fired; after a fired release pressButtonId keeps its value.
		pressButtonId = -1;
		buttonIsReleased = false;
	}

	static void buttonDragged(int x, int y){
		if(bnList.size() == 0) return;
		if(pressButtonId != -1){
			byte i = searchButtonIndex();
			Button bn = getButton(i);
			// The rectangle array is built only after the i != -1 test, so a null button from
			// getButton(-1) is never read.
			if(i != -1 && !Tools.inArea(new int[]{bn.x, bn.y, bn.w, bn.h}, new int[]{x, y})) {
				bn.draggedEvent();
			}
		}
	}

	static boolean moveIcon = false;

	public static void ctrlGame_Dragged(int x, int y){
		dx = x;
		dy = y;
		// These offsets are updated on every drag before any screen check, so the carousel follows
		// the finger whichever screen is active.
		mx = dx - px;			//拖拽Width
		my = dy - py;			//拖拽Height
		if(!isDraggedEvent && Math.abs(mx) > THRESHOLD)		//只拖拽事件触发阀值被突破 ~ 才会被判断为拖拽事件
			isDraggedEvent = true;
		if(Message.sendpp)							//支付界面
			return;

		if(GCanvas.isRmdEvent()){					//提醒菜单
			return ;
		}

		if(! GCanvas.isSystemEvent())				//非系统事件 ~ 即一般事件
			return;

		if(Script.isUserCtrl && GCanvas.gameStatus != GCanvas.ST_LOADING)
			return ;
	}


	/**
	 * Index into Engine.sysBn chosen on press; systemButtonReleased acts only on this index.
	 */
	static byte systemBnIndex = -1;
	static void drawSystemButton(int index){
		if(Engine.sysBn == null)return;
	}

	static void systemButtonPressed(int key){
		if(Engine.sysBn == null) 
			return;
		if(key == GCanvas.KEY_OK){
			// The key path tests a fixed point against the visible system buttons instead of a
			// touch position.
			int x = 100;
			int y = 100;
			systemBnIndex = -1;
			for(int i = 0;i < Engine.sysBn.length;i++){
				if(!Engine.sysBn[i].visible) continue;

				if(Tools.inArea(new int[]{Engine.sysBn[i].x,Engine.sysBn[i].y,Engine.sysBn[i].w,Engine.sysBn[i].h}, new int[]{x, y})){
					systemBnIndex = (byte)i;
					Engine.sysBn[i].status = Button.BST_PRESSED;
					return;
				}
			}
			systemBnIndex = -1;
			System.out.println("systemButtonPressed systemBnIndex:"+systemBnIndex);
		}
	}

	static void systemButtonPressed(int x, int y){
		if(Engine.sysBn == null) 
			return;

		systemBnIndex = -1;
		for(int i = 0;i < Engine.sysBn.length;i++){
			// Invisible buttons are skipped, and the first visible hit is marked BST_PRESSED.
			if(!Engine.sysBn[i].visible) continue;
			if(Tools.inArea(new int[]{Engine.sysBn[i].x,Engine.sysBn[i].y,Engine.sysBn[i].w,Engine.sysBn[i].h}, new int[]{x, y})){
				systemBnIndex = (byte)i;
				Engine.sysBn[i].status = Button.BST_PRESSED;
				System.out.println("systemBnIndex:"+systemBnIndex);
				return;
			}
		}
		systemBnIndex = -1;
		System.out.println("systemButtonPressed systemBnIndex:"+systemBnIndex);
	}

	static void remindButtonReleased(int x, int y){
		if(GCanvas.remindButton == null)
			return;

		byte rmdEvent = GCanvas.remindEvent;
		for(int i = 0;i < GCanvas.remindButton.length;i++){
			// Every reminder button is reset to normal, including invisible ones, before
			// hit-testing.
			GCanvas.remindButton[i].status = Button.BST_NORMAL;
			if(!GCanvas.remindButton[i].visible) continue;
			
			if(Tools.inArea(new int[]{GCanvas.remindButton[i].x,GCanvas.remindButton[i].y,GCanvas.remindButton[i].w,GCanvas.remindButton[i].h}, new int[]{x, y})){
				switch(rmdEvent){
				case GCanvas.RMD_INFO:	
					// A hit on the info reminder raises infoTime to at least 4 and never lowers
					// it.
					if(GCanvas.infoTime < 4)
						GCanvas.infoTime = 4;
					break;
				}
			}
		}
	}

	static void systemButtonReleased(int x, int y){
		if(Engine.sysBn == null)
			return;

		byte systemEvent = GCanvas.getSystemEvent();
		for(int i = 0;i < Engine.sysBn.length;i++){
			// All system buttons go back to normal on every release, whether or not anything
			// fires.
			Engine.sysBn[i].status = Button.BST_NORMAL;
			//只响应按下时选中的那个按钮
			if(systemBnIndex == i && Engine.sysBn[i].visible && Tools.inArea(new int[]{Engine.sysBn[i].x,Engine.sysBn[i].y,Engine.sysBn[i].w,Engine.sysBn[i].h}, new int[]{x, y})){
				System.out.println("UI systemButtonReleased 松开事件i:"+i);
				System.out.println("systemEvent:"+systemEvent);
				// The action depends on both the button position i and the current system event.
				switch(i){
				case 0:
					switch(systemEvent){
					case GCanvas.SYS_TALK:		Rank.finish();
								GCanvas.clearSystemEvent();
								break;
					case GCanvas.SYS_SHOW:		GCanvas.clearSystemEvent();
								Rank.relievePause();
								break;
					case GCanvas.SYS_MIDMENU:
					case GCanvas.SYS_FAIL:	GCanvas.clearSystemEvent();
								Engine.tonextST(Engine.SM_RESTART);
								break;
					// The rank is advanced first; if the next rank is inside the rank count and
					// its lock entry is set it starts at once, otherwise the season moves on (up
					// to GS_WINTER) and play returns to season or boss selection.
					case GCanvas.SYS_WIN:	GCanvas.clearSystemEvent();
								Engine.gameRank++;
								if(Engine.getRankIndex() < Engine.rankLenght() && Rank.rankLock[Engine.gameRank]){
									Engine.tonextST(Engine.SM_RANK_RANK);
									break;
								}
								if(Engine.gameSeason < Engine.GS_WINTER)
									Engine.gameSeason++;
								if(!Engine.isChallengeMode())
									Engine.tonextST(Engine.SM_RANK_SEASON);
								else
									Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
								break;
					case GCanvas.SYS_TEACH:	Rank.freeTeach();
								break;
					case GCanvas.SYS_SHOP:	Rank.shopFocus = Rank.SHOP_TOWER;
								break;
					case GCanvas.SYS_USETOWER:	Rank.useTowerButtonReleased(x + Map.setOffX, y + Map.setOffY);
								break;
					case 26:	Rank.freePayPoint();
								Message.sendfaile();
								Engine.tonextST((byte)21);
								break;
					case GCanvas.SYS_SURE_RETURN:	GCanvas.clearSystemEvent();
								if(!Engine.isChallengeMode())
									Engine.tonextST(Engine.SM_RANK_CHOOSERANK);
								else
									Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
								break;
					case GCanvas.SYS_NORECORD:	GCanvas.clearSystemEvent();
								break;
					case 33:	Record.deleteFile();
								Message.PPData[2] = 0;
								if(Message.PPData[5] == 0)
									;
								GCanvas.clearSystemEvent();
								break;
					}
					break;
				case 1 :
					switch (systemEvent) {
					case GCanvas.SYS_MIDMENU:
					// The confirm screen is entered by setting SYS_NULL directly instead of
					// calling clearSystemEvent.
					case GCanvas.SYS_FAIL:	GCanvas.setST(GCanvas.ST_SURE_RETURN,0);
								GCanvas.systemEvent = GCanvas.SYS_NULL;
								GCanvas.initSureReturnButton();
								break;
					case GCanvas.SYS_WIN:	GCanvas.clearSystemEvent();
								if(!Engine.isChallengeMode())
									Engine.tonextST(Engine.SM_RANK_CHOOSERANK);
								else
									Engine.tonextST(Engine.SM_RANK_CHOOSEBOSS);
								break;
					case GCanvas.SYS_TEACH:	if(Rank.teachId == Rank.T_OPENSHOP)
									Rank.teachButtonReleased();
								break;
					case GCanvas.SYS_SHOP:	Rank.shopFocus = Rank.SHOP_MONEY;
								break;
					case 26:	System.out.println("\u8fdb\u5165\u5173\u5361\u6536\u8d39");
								GCanvas.msg.toSendState(0);
								break;
					// Declining the return prompt goes back to the in-rank middle menu.
					case GCanvas.SYS_SURE_RETURN:	GCanvas.systemEvent = GCanvas.SYS_NULL;
								Rank.initMidMenu();
								GCanvas.setST(GCanvas.ST_RANK,0);
								break;
					}
					break;
				case 2 :
					switch (systemEvent) {
					case GCanvas.SYS_MIDMENU:	Rank.relievePause();
								GCanvas.clearSystemEvent();
								break;
					case GCanvas.SYS_SHOP:	Rank.shopFocus = Rank.SHOP_SKILL;
								break;
					}
					break;
				case 3 :
					switch (systemEvent) {
					// Buttons 3 and 4 both toggle music in the middle menu.
					case GCanvas.SYS_MIDMENU:	Sound.openMusic = !Sound.openMusic;
								if(Sound.openMusic)
									Sound.playCurMusic();
								else
									Sound.pauseCurMusic();
								break;
					case GCanvas.SYS_SHOP:	Rank.freeShop();
								break;
					}
					break;
				case 4 :
					switch (systemEvent) {
					case GCanvas.SYS_MIDMENU:	Sound.openMusic = !Sound.openMusic;
								if(Sound.openMusic)
									Sound.playCurMusic();
								else
									Sound.pauseCurMusic();
								break;
					case GCanvas.SYS_SHOP:	Rank.useShop();
								break;
					}
					break;
				case 5:
					switch (systemEvent) {
					// Acts only when a shop entry is focused, that is shopFocus is not negative.
					case 23:	if(Rank.shopFocus < 0)
									break;
								Rank.payShop();
								break;
					}
					break;
				}
			}
		}
		// Cleared after every release, so the next release needs a new press.
		systemBnIndex = -1;
	}

	static byte searchButtonIndex(){
		// Returns the list position of the pressed button, or -1 with no press, an empty list or
		// no matching id.
		if(bnList.size() == 0 || pressButtonId == -1) return -1;

		for(int i = 0;i < bnList.size();i++){
			if(pressButtonId == getButton(i).id)
				return (byte)i;
		}
		return -1;
	}

	/**
	 * 单点按下事件
	 * @param x
	 * @param y
	 */
	public static void ctrlGame_Pressed(int x, int y){
		// dy is reset to the press point but dx is not.
		px = x;
		dy = py = y;
		// Positive offsets left from a drag that was never released are folded into the animation
		// offset.
		if(mx > 0 || my > 0) {
			mwx += mx;
			mwy += my;
		}
		isDraggedEvent = false;
		// A press on the pause screen only resumes the stored status and music; it is not passed
		// on.
		if(GCanvas.gameStatus == GCanvas.ST_PAUSE) {
			GCanvas.gameStatus = GCanvas.pauseSt;
			if(Sound.openMusic)
				Sound.playCurMusic();
			return;
		}

		Button.releasedIndex = -1;
		if(Message.sendpp){							//支付界面
			GCanvas.msg.ctrl_pressed(new int[]{x, y});
			return;
		}
		// The reminder menu swallows presses and acts on release instead.
		if(GCanvas.isRmdEvent()){					//提醒菜单
			return ;
		}
		if(GCanvas.isSystemEvent()){				//系统事件
			systemButtonPressed(x, y);
			// With useOtherButton set, a press also reaches the normal buttons after the system
			// buttons.
			if(!GCanvas.useOtherButton)
				return;
		}
		if(!Script.isUserCtrl || GCanvas.gameStatus == GCanvas.ST_LOADING)
			return;

		// While the shop confirmation is up, only shopButtons get the press.
		if(shopBuySure){
			shopButtonPressed(x, y);
			return;
		}
		
		buttonPressed(x, y);
	}

	public static boolean canGetAward = false;
	public static byte selectAwardIndex = -1;

	public static void resetAward(){
		selectAwardIndex = -1;
	}
	
	public static void resetBuff(){
		if(!challenge_buff)return;
		challenge_buff = false;
	}

	private static boolean  challenge_buff = false;

	static byte select_soldier_type = 0;
	static boolean decideCreateTowerRealsed(int x, int y){			// 松开时判断选中的防御塔类型及金钱是否足够
		// A release outside the placement area also clears the floor selection.
		if(!Tools.inArea(Rank.putTowerArea, new int[]{x, y})) {
			Rank.isSelectedFloor = false;
			return false;
		}
		
		// Grid cell from the release point, e.g. area origin (100, 200), cell size 50 and 4
		// columns: point (230, 260) gives column 2 and row 1, index 2 + 1 * 4 = 6.
		int index = (x - Rank.putTowerArea[0]) / Rank.towerIconOff + 
				((y - Rank.putTowerArea[1]) / Rank.towerIconOff) * Rank.towerIconColMax;
				
		// Cells past the end of putTowerIndex count as empty.
		if(index >= Rank.putTowerIndex.length)
			Rank.createTowerType = -1;
		else
			Rank.createTowerType = Rank.putTowerIndex[index];
		
		if(Rank.createTowerType == -1) {
			Rank.isSelectedFloor = false;
			return false;
		}
		
		// With too little money the chosen type stays set and the floor stays selected, but false
		// is returned.
		if(Rank.money < Engine.soldier[Rank.createTowerType].priceCreate)
			return false;
		return true;
	}
	
	/**
	 * 松开时判断选中的防御塔类型（不检查金钱）
	 * @param x
	 * @param y
	 */
	static boolean  decideCreateTowerRealsed2(int x, int y){	
		// Same grid lookup as decideCreateTowerRealsed but with no money check.
		if(!Tools.inArea(Rank.putTowerArea, new int[]{x, y})) {
			Rank.isSelectedFloor = false;
			return false;
		}
		
		int index = (x - Rank.putTowerArea[0]) / Rank.towerIconOff + 
				((y - Rank.putTowerArea[1]) / Rank.towerIconOff) * Rank.towerIconColMax;
				
		if(index >= Rank.putTowerIndex.length)
			Rank.createTowerType = -1;
		else
			Rank.createTowerType = Rank.putTowerIndex[index];
		
		if(Rank.createTowerType == -1) {
			Rank.isSelectedFloor = false;
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Set by a press on a tower's sell or upgrade icon and consumed on release.
	 */
	static boolean useSell = false;
	static boolean useUpdata = false;
	static byte useSkillIndex = -1;
	/**
	 * Shop items; resetShopMaxPage needs it set.
	 */
	static int[] curItem;

	public static boolean decideCanSellOrUpdataPress(int x, int y){		// 按下更新与出售键代表按下按钮（该函数即点出售或升级键盘）
		if(Rank.selectUnitIndex == -1)
			return false;
		if(Rank.tower == null)
			return false;
		if(Rank.tower[Rank.selectUnitIndex] == null)
			return false;
			
		Tower tower = Rank.tower[Rank.selectUnitIndex];
		System.out.println("selectUnitIndex = " + Rank.
				selectUnitIndex + ", name = " + tower.name);
		useSell = false;
		useUpdata = false;
		// Sell is tested first, so where the two 40x40 squares overlap, sell wins; both squares
		// sit relative to the tile's top-left corner (s.x - tileWidth / 2).
		if(Tools.inArea(new int[]{tower.s.x - Map.tileWidth / 2 + tower.leftOffX, 
				tower.s.y - Map.tileHight / 2 + tower.leftOffY, 40,40}, new int[]{x ,y})) {
			useSell = true;
			return true;
		}
		if(Tools.inArea(new int[]{tower.s.x - Map.tileWidth / 2 + tower.rightOffX, 
				tower.s.y - Map.tileHight / 2 + tower.rightOffY, 40,40}, new int[]{x ,y})){
			useUpdata = true;
			return true;
		}
		return false;
	}
	
	public static boolean decideCanSellOrUpdataRealsed(){
		// Returns false when no unit is selected or Rank.isSelected is set, and true otherwise.
		if(Rank.selectUnitIndex == -1 || Rank.isSelected)
				return false;
		if(useSell){
			Rank.sellTower(Rank.selectUnitIndex);
			useSell = false;
			// useUpdata is cleared here so the upgrade test below short-circuits before indexing
			// tower with the -1 selection.
			useUpdata = false;
			Rank.selectUnitReleased();
			Rank.selectUnitIndex = -1;
		}
		// An upgrade needs an upgrade type (not -1) and money at least its create price.
		if(useUpdata && Rank.tower[Rank.selectUnitIndex].upgrade != -1
				&& canUpdata(Rank.tower[Rank.selectUnitIndex].upgrade) && Engine.soldier[Rank.tower
				        [Rank.selectUnitIndex].upgrade].priceCreate <= Rank.money){
			updateTower(Rank.selectUnitIndex);
			Rank.selectUnitReleased();
		}
		// Unless a skill is in use, the selection is dropped after an upgrade or a plain tap.
		if(!useSell && useSkillIndex == -1){
			useUpdata = false;
			Rank.selectUnitReleased();
			Rank.selectUnitIndex = -1;
		}
		return true;
	}
	
	
	public static void updateTower(int selectUnitIndex){	// 更新当前所选项的防御塔
		if(selectUnitIndex < 0){
			System.out.println("UI[updateTower]:updateTower error >> selectUnitIndex = " + selectUnitIndex);
			return;
		}
		// The upgraded tower replaces the old one in the same slot at the same position.
		Tower tower = Rank.tower[selectUnitIndex];
		int tempX = tower.s.x;
		int tempY = tower.s.y;
		Rank.createTower(selectUnitIndex, tower.upgrade, (byte)-1, tempX, tempY);
		Rank.money -= Engine.soldier[tower.upgrade].priceCreate;
		Effect.addEffect(tempX, tempY, 18, 0, 0);
		Effect.addEffect(tempX, tempY, 19, 0, 2000);
		// Money is clamped at zero after the price is taken.
		if(Rank.money < 0) Rank.money = 0;
		Rank.selectUnitIndex = -1;
	}
	
	public static void initConfirmButton(){
		System.out.println("UI initConfirmButton");
		Engine.sysBn[0].init(0, 337, 329, 135, 55, 0);
		Engine.sysBn[1].init(1, 542, 117, 58, 64, 0);
	}
	
	
	public static boolean canUpdata(int upgrade){
		// Any value other than -1 counts as upgradable.
		if(upgrade == -1)
			return false;
		return true;
	}

	private static final int[][] POSITION_ST_ZHANBEI_HOLE = {{158, 197, 59, 55}, {280, 195, 59, 57}, {115, 259, 65, 60},
			{319, 260, 60, 58}, {174, 322, 63, 60}, {259, 321, 66, 63}};
	private static final int[][] POSITION_ST_ZHANBEI_GEM = {{59, 393, 56, 52}, {125, 392, 53, 53}, {190, 392, 55, 55},
			{252, 394, 57, 54}, {317, 391, 56, 55}};
	public static final int protectDistance = 20;
	static boolean buttonIsPressed = false;
	static boolean buttonIsReleased = false;
	/**
	 * When shopBuySure is set, presses and releases go only to these buttons.
	 */
	static Button[] shopButtons;

	public static void ctrlGame_Released(int x, int y){
		dx = x;
		dy = y;
		if(Message.sendpp){							//支付界面
			GCanvas.msg.ctrl_released(new int[]{x, y});
			return;
		}
		if(GCanvas.isRmdEvent()){					//提醒菜单
			remindButtonReleased(x, y);
			return;
		}
		if(GCanvas.isSystemEvent()){				//系统事件
			systemButtonReleased(x, y);
			if(!GCanvas.useOtherButton)
				return;
		}
		// Releases follow the same priority as presses, except the reminder menu acts here.
		if(!Script.isUserCtrl || GCanvas.gameStatus == GCanvas.ST_LOADING)
			return;

		if(shopBuySure){
			shopButtonRealeased(x, y);
			return;
		}
		// Buttons are handled before the carousel because releaseWindow consumes and clears mx.
		buttonReleased(x, y);
		releaseWindow();
	}

	private static void shopButtonPressed(int key){
	}

	private static void shopButtonPressed(int x, int y){
		for(int i = 0;i < shopButtons.length;i++){
			// Only the id is recorded; no pressed effect is shown on shop buttons.
			pressButtonId = shopButtons[i].getButtonId(x, y);
			if(pressButtonId != -1)
				return;
		}
		pressButtonId = -1;
	}

	private static void shopButtonRealeased(int x, int y){
		for(int i = 0;i < shopButtons.length;i++){
			int id = shopButtons[i].getButtonId(x, y);
			// Fires only on the button that was pressed; pressButtonId is not reset here.
			if(id != -1 && id == pressButtonId){
				shopButtons[i].releasedEvent();
				return;
			}
		}
	}

	static byte world_unitIndex = 0;
	static int midMenuIndex;
	static final short CORNERSIZE = 40;

	static void midMenu_draw(){
	}

	static void drawSound(){
		Engine.drawColorScreenBG(-16777216, 0);
		Tools.addString("\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", 120, 160, (byte)4, -1, 0, 18);
		drawYesNo("\u5f00\u542f", "\u5173\u95ed", 0);
	}

	public static void drawYesNo(String str1, String str2, int layer){
		if(str1 != null)
			Tools.addString(str1, Map.setOffX + 2, Map.setOffY + GCanvas.SCREEN_HEIGHT - 2, (byte)2, -1879, layer, 18);
		if(str2 != null)
			Tools.addString(str2, Map.setOffX + GCanvas.SCREEN_WIDTH - 2, Map.setOffY + GCanvas.SCREEN_HEIGHT - 2, (byte)8, -1879, layer, 18);
	}

	static void drawFrame(int x, int y, int w, int h, int drawlevel){
	}

	static void drawStar(int num, int x, int y, int lev){
		// Five 30-pixel slots: the first num use the image clip at x 0 and the rest the clip at x
		// 30, so num above 5 still draws five.
		for(int i = 0;i < 5;i++){
			if(i + 1 <= num)
				Tools.addImage(7, 12, x + i * 30, y, 0, 0, 30, 30, (byte)4, (byte)0, lev);
			else
				Tools.addImage(7, 12, x + i * 30, y, 30, 0, 30, 30, (byte)4, (byte)0, lev);
		}
	}

	static void drawScore(int x, int y, int score, int clipx, int clipy, int clipw, int cliph, int groupindex,
			int imgindex, int wide, byte anchor, int level){
		int[] slipNumber = new int[10];
		// Digits are read from the highest index of slipNumber down, and each digit d picks clip x
		// d * clipw + clipx from a strip of digit images.
		byte scoreLen = Tools.getNumberLength(score);
		Tools.slipnum(score, slipNumber);
		// Example: score 345, width 20, anchor 4 gives length 3 and shifts x left by 2 * 20 / 2 =
		// 20.
		if(anchor == 4)			//居中
			x -= (scoreLen - 1) * wide / 2;
		if(anchor == 6)			//右对齐
			x -= scoreLen * wide;
		for(int i = 0;i < scoreLen;i++){
			Tools.addImage(groupindex, imgindex, x + i * wide, y, slipNumber[scoreLen - 1 - i] * clipw + clipx, clipy,
					clipw, cliph, (byte)0, (byte)0, level);
		}
	}

	/**
	 * Shared buffer: row 0 holds text and row 1 colour marks; drawStr overwrites it on each call.
	 */
	static char[][] str_instroduce = new char[2][];

	static void drawStr(String str, int x, int y, int widenum, int rowH, int color, int lev){
		Tools.getChangeString(str, str_instroduce);
		int len = str_instroduce[0].length;
		// Ceiling division, e.g. 25 characters at 10 per row make 3 rows, the last holding 5; each
		// character takes 20 pixels.
		int row = len / widenum + (len % widenum == 0 ? 0 : 1);
		for(int i = 0;i < row;i++){
			for(int j = 0;i * widenum + j < len && j < widenum;j++){
				Tools.addString(str_instroduce[0][i * widenum + j] + "", x + j * 20, y + rowH * i, (byte)0, color, lev, 18);
			}
		}
	}

	private static void drawHorizontalLine(int x, int y, int w, int drawlevel){
	}

	private static int[] getGemColor(){
		int[] color = {-1, -16746744};
		int length = 0;
		int[] strColor = new int[7];
		// length always equals i, so entry 0 gets the first colour and entries 1 to 6 the second.
		for(int i = 0;i < strColor.length;i++){
			switch(i){
			case 0:	strColor[length] = color[0];
				break;
			case 1:	strColor[length] = color[1];
				break;
			case 2:	strColor[length] = color[1];
				break;
			case 3:	strColor[length] = color[1];
				break;
			case 4:	strColor[length] = color[1];
				break;
			case 5:	strColor[length] = color[1];
				break;
			case 6:	strColor[length] = color[1];
				break;
			}
			length++;
		}
		return strColor;
	}

	private static int[] getEquipColor_ZhanBei(){
		int[] color = {-1, -9545236, -13709048, -16746744, -2221568};
		int length = 0;
		int[] strColor = new int[7];
		// Entry 0 gets color[0] and entries 1 to 6 get color[3].
		for(int i = 0;i < strColor.length;i++){
			switch(i){
			case 0:	strColor[length] = color[0];
				break;
			case 1:	strColor[length] = color[3];
				break;
			case 2:	strColor[length] = color[3];
				break;
			case 3:	strColor[length] = color[3];
				break;
			case 4:	strColor[length] = color[3];
				break;
			case 5:	strColor[length] = color[3];
				break;
			case 6:	strColor[length] = color[3];
				break;
			}
			length++;
		}
		return strColor;
	}

	public static int[] getDragSkillColor(){
		return new int[]{-1, -9545236};
	}

	private static final int[][] POSITION_ST_SELECTHERO = {{78, 119, 100, 114}, {217, 118, 99, 119},
			{352, 119, 101, 117}, {487, 116, 101, 120}, {623, 117, 102, 117}, {79, 304, 103, 122}, {217, 302, 101, 120},
			{352, 302, 103, 122}, {487, 303, 103, 118}, {625, 303, 100, 119}};
	static byte[] heroEquiptype = {3, 4, 1, 0, 2};
	static byte[] heroEquiptype_1 = {0, 2, 1, 3, 4};

	//删除指定位置的英雄，后面的前移，-2 的位置保持不变
	public static short[] deleteHeroArray(short[] array, short position){
		// Null input gives null.
		short[] t_array = null;
		if(array == null)
			return t_array;
		t_array = new short[array.length];
		int temp = 0;
		for(int i = 0;i < array.length;i++){
			// -2 entries stay at their own index and every other entry except position is packed
			// into the next index that is not -2 in the input; e.g. {3, -2, 5, 7, -1} with
			// position 0 becomes {5, -2, 7, -1, -1}.
			if(i != position && array[i] != -2){
				while(array[temp] == -2)
					temp++;
				t_array[temp] = array[i];
				temp++;
			}else if(array[i] == -2){
				t_array[i] = array[i];
			}
		}
		// The first slot after the packed entries is marked -1 when it is below 5 and not a fixed
		// -2.
		if(temp < 5 && t_array[temp] != -2)
			t_array[temp] = -1;
		return t_array;
	}

	static boolean ModeHasLocked = true;
	static byte step_evaluate = 0;
	static short inlayEquipindex_temp = -1;
	static short inlayEquipindex = 0;
	static byte inlayHoleIndex = 0;
	static byte inlayGemIndex = 0;
	static byte inlayHoleIndex_temp = -1;
	static byte inlayGemIndex_temp = -1;
	static byte showGemInfo_1 = -1;
	static byte showGemInfo_2 = -1;
	static byte shop_itemPage = 0;
	static byte shop_itemIndex = 0;
	static byte shop_itemTyppe = 0;
	static byte shop_itemMaxPage = 0;
	static boolean showSkillInfo = false;
	static final byte STR_WAIT_TIME = 20;
	static final byte colOff = 20;
	static final byte moveSpeed = 1;
	static byte waitTime;
	static int offY;
	static final byte STR_NULL = 0;
	static final byte STR_HELP = 1;
	static final byte STR_ABOUT = 2;
	static final byte STR_GAME = 3;
	static final byte STR_DIS = 4;
	static final byte STR_LOAD = 5;
	static String[] helpInfo;
	static String[] aboutInfo;

	static void midMenu_ctrl(int key){
		switch(key){
		case GCanvas.KEY_LS:
		case GCanvas.KEY_OK:
			switch(midMenuIndex){
			default:
				return;
			}
		default:
			break;
		}
	}

	//文字超出显示行数时自动向上滚动
	public static void drawUpString(String[] str, int x, int y, int w, int h, int col, int layer){
		Tools.addClip(x, y, w, h, layer);
		// Rows are 20 pixels high; scrolling starts only when there are more rows than fit in h.
		int showRow = h / 20;
		int allRows = str.length;
		// A key press restarts the wait and returns the text to the top.
		if(GCanvas.keyPressed){
			waitTime = STR_WAIT_TIME;
			offY = 0;
		}
		if(allRows > showRow){
			if(waitTime > 0)
				waitTime--;
			if(waitTime == 0){
				offY++;
				// After the last row scrolls past, the text restarts from just below the box.
				if(offY >= 20 * allRows)
					offY = -h - 5;
			}
		}
		// waitTime and offY are shared with the char overload, so only one scrolling box advances
		// correctly at a time.
		for(int i = 0;i < allRows;i++){
			Tools.addString(str[i], x, y + 20 * i - offY, (byte)0, col, layer, 18);
		}
		Tools.restoreClip(layer);
	}

	public static void drawUpString(char[][] str, int x, int y, int w, int h, int max, int layer){
		Tools.addClip(x, y, w, h, layer);
		int showRow = h / 20;
		// Rows come from ceiling division, e.g. 45 characters at 20 per row make 3 rows.
		int allRows = (str[0].length + max - 1) / max;
		if(GCanvas.keyPressed){
			waitTime = STR_WAIT_TIME;
			offY = 0;
		}
		if(allRows > showRow){
			if(waitTime > 0)
				waitTime--;
			if(waitTime == 0){
				offY++;
				if(offY >= 20 * allRows)
					offY = -h - 5;
			}
		}
		Tools.addChars(str, x, y - offY, GCanvas.strHeight, 20, max, GCanvas.strHeight, (byte)0, layer);
		Tools.restoreClip(layer);
	}

	//按每行maxNum个字符分行绘制，返回行数
	public static int drawString(String str, int x, int y, int off, int col, int lev, int maxNum, byte anchor){
		// Returns the row count; the do-while draws one row even for an empty string, and maxNum
		// must be positive or start never advances.
		int start = 0;
		int count = 0;
		int len = str.length();
		int end;
		do{
			end = Math.min(start + maxNum, len);
			String content = str.substring(start, end);
			Tools.addString(content, x, y + count * off, anchor, col, lev, 18);
			start = end;
			count++;
		}while(end < len);
		return count;
	}

	//'#'后紧跟的字符为颜色标记，outPut[0]为文字，outPut[1]为对应颜色
	public static void changeString(String str, char[][] outPut){
		// Each '#' and its following colour character are dropped from the length, so every '#'
		// must be followed by a character.
		int strLen = str.length();
		int tempLen = strLen;
		for(int i = 0;i < strLen;i++){
			if(str.charAt(i) == '#')
				tempLen -= 2;
		}
		outPut[0] = new char[tempLen];
		outPut[1] = new char[tempLen];
		tempLen = 0;
		// Text before the first mark gets 'A'; e.g. "ab#Bcd" gives text "abcd" and colours "AABB".
		char col = 'A';
		for(int i = 0;i < strLen;i++){
			char c = str.charAt(i);
			if(c == '#'){
				i++;
				col = str.charAt(i);
			}else{
				outPut[0][tempLen] = c;
				outPut[1][tempLen] = col;
				tempLen++;
			}
		}
	}

	static void init() throws IOException{
		int strType = STR_NULL;
		Vector v = new Vector();
		// Lines between an opening tag line and the next line containing "/>" are collected;
		// neither tag line is kept.
		String[] str = Variable.splitString(Script.loadTxt("/gameInfo.txt"), "\n");
		for(int i = 0;i < str.length;i++){
			// While a section is open, every line is content until "/>", including lines that look
			// like opening tags.
			if(strType != STR_NULL){
				if(str[i].indexOf("/>") != -1){
					switch(strType){
					case STR_HELP:
						helpInfo = new String[v.size()];
						v.copyInto(helpInfo);
						break;
					case STR_ABOUT:
						aboutInfo = new String[v.size()];
						v.copyInto(aboutInfo);
						break;
					case STR_LOAD:
						GCanvas.loadInfo = new String[v.size()];
						v.copyInto(GCanvas.loadInfo);
						break;
					}
					// game and dis sections are collected and then discarded here; a section never
					// closed is dropped at the end.
					v.removeAllElements();
					strType = STR_NULL;
				}else{
					v.addElement(str[i]);
				}
			}else if(str[i].indexOf("<help") != -1){
				strType = STR_HELP;
			}else if(str[i].indexOf("<about") != -1){
				strType = STR_ABOUT;
			}else if(str[i].indexOf("<game") != -1){
				strType = STR_GAME;
			}else if(str[i].indexOf("<dis") != -1){
				strType = STR_DIS;
			}else if(str[i].indexOf("<load") != -1){
				strType = STR_LOAD;
			}
		}
		v = null;
	}

	public static int lastPage = 0;
	public static int aboutOrHelepIndex = 0;
	public static int arrows_AH_LMotion = 0;
	public static int arrows_AH_RMotion = 0;

	public static void drawHelp(int lev){
		draw_About_Help(lev, helpInfo);
	}

	public static void drawAbout(int lev){
		draw_About_Help(lev, aboutInfo);
	}

	//每页9行
	private static void draw_About_Help(int lev, String[] arrayInfo){
		// Nine 20-pixel rows per page, with page aboutOrHelepIndex starting at line index * 9.
		int sy = Map.setOffY + Map.screenHeight / 2;
		lastPage = (arrayInfo.length - 1) / 9;
		int sx = (GCanvas.SCREEN_WIDTH - 12 * GCanvas.strW) / 2;
		for(int i = aboutOrHelepIndex * 9;i
				< (aboutOrHelepIndex * 9 + 9 < arrayInfo.length ? aboutOrHelepIndex * 9 + 9 : arrayInfo.length);i++){
			Tools.addColorString(arrayInfo[i], sx, sy - 90 + i % 9 * 20, (byte)0, 16777215, 10040064, lev);
		}
		// Arrows appear only with more than one page: left hidden on the first, right hidden on
		// the last.
		if(lastPage > 0){
			if(aboutOrHelepIndex != 0)
				Tools.addImage(21, 26, Map.setOffX + Map.screenWidth / 2 - 30 + arrows_AH_LMotion, sy + 98, (byte)4,
						(byte)0, lev);
			if(aboutOrHelepIndex != lastPage)
				Tools.addImage(21, 26, Map.setOffX + Map.screenWidth / 2 + 30 + arrows_AH_RMotion, sy + 98, (byte)4,
						(byte)1, lev);
		}
	}

	//每页10个商品
	public static void resetShopMaxPage(){
		// Ceiling of items over 10, e.g. 23 items make 3 pages.
		if(curItem.length % 10 != 0)
			shop_itemMaxPage = (byte)(curItem.length / 10 + 1);
		else
			shop_itemMaxPage = (byte)(curItem.length / 10);
	}

	static boolean shopBuySure = false;
	static boolean moneyIsEnough = false;

	private static void initShopButton_2(){
		shopButtons = new Button[1];
		shopButtons[0] = new Button();
		// The confirm screen has one button here, initShopButton_1 has two; both read
		// Data.buttonData like setButton.
		short id = 66;
		short bx = Data.buttonData[id][0];
		short by = Data.buttonData[id][1];
		short bw = Data.buttonData[id][2];
		short bh = Data.buttonData[id][3];
		short bstatus = Data.buttonData[id][4];
		shopButtons[0].init(id, bx, by, bw, bh, bstatus);
	}

	private static void initShopButton_1(){
		shopButtons = new Button[2];
		for(int i = 0;i < shopButtons.length;i++){
			shopButtons[i] = new Button();
			short id = (short)(i == 0 ? 64 : 65);
			short bx = Data.buttonData[id][0];
			short by = Data.buttonData[id][1];
			short bw = Data.buttonData[id][2];
			short bh = Data.buttonData[id][3];
			short bstatus = Data.buttonData[id][4];
			shopButtons[i].init(id, bx, by, bw, bh, bstatus);
		}
	}

	public static void initSeasonButton(){
		System.out.println("UI initSeasonButton \u521d\u59cb\u5316\u5b63\u8282\u9009\u62e9\u6309\u94ae");
		// Each screen's init replaces the whole list, and the array order sets hit priority.
		initButton(new short[]{53, 54, 3, 4, 5});
	}

	public static void initChooseBossButton(){
		System.out.println("UI initChooseBossButton \u521d\u59cb\u5316BOSS\u9009\u62e9\u9009\u62e9\u6309\u94ae");
		initButton(new short[]{53, 54, 16, 17, 19});
	}

	public static void initChooseRankButton(){
		System.out.println("UI initChooseRankButton \u521d\u59cb\u5316\u5173\u5361\u9009\u62e9\u6309\u94ae");
		initButton(new short[]{53, 54, 6, 41, 42, 43, 44, 45, 46, 47, 48});
	}

	public static void initMenuButton(){
		initButton(new short[]{59, 60, 61});
		System.out.println("UI initMenuButton \u521d\u59cb\u5316\u83dc\u5355\u6309\u94ae");
	}

	public static void initMenuStepButton(){
		System.out.println("UI initMenuStepButton \u521d\u59cb\u5316\u4e2d\u95f4\u83dc\u5355\u6309\u94ae");
		initButton(new short[]{1, 15, 33, 8, 9, 21, 22, 36, 7});
	}

	public static void initHelpButton(){
		System.out.println("UI initHelpButton");
		initButton(new short[]{54, 62, 63});
	}

	public static void initAboutButton(){
		System.out.println("UI initAboutButton");
		initButton(new short[]{54});
	}

	public static void initOpenButton(){
		System.out.println("UI initOpenButton");
		initButton(new short[]{131});
	}

	public static void initMoreButton(){
		System.out.println("UI initMoreButton");
		initButton(new short[]{53, 54});
	}

	public static void initQuitButton(){
		System.out.println("UI initQuitButton");
		initButton(new short[]{53, 54});
	}

	public static void initScanSoldier(){
		System.out.println("UI initScanSoldier");
		initButton(new short[]{87});
	}

	public static boolean checkChuZheng(int index){
		// Index 0 is open only once highScore[22] is nonzero.
		if(index == 0){
			if(Rank.highScore[22] != 0)
				return true;
			return false;
		}
		// e.g. highScore {500, 300, 0, ...} makes the first unscored rank 2, so indexes 1 and 2
		// are open and 3 is not.
		if(index <= getFirstGameRank())
			return true;
		return false;
	}

	//返回第一个还没有分数的关卡
	private static int getFirstGameRank(){
		// Returns the first zero score, or the array length when every rank has a score.
		for(int i = 0;i < Rank.highScore.length;i++){
			if(Rank.highScore[i] == 0)
				return i;
		}
		return Rank.highScore.length;
	}
	
}

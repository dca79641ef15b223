/**
 * Holds one on-screen touch button: its hit rectangle, id, pressed state and a release cooldown. A
 * caller finds the touched button with getButtonId, then calls pressedEvent on touch down and
 * releasedEvent on lift. On release the id picks the action: an Engine screen change, a page index
 * step, a pause toggle, a music switch or a forwarded key release. drawButton runs once per frame,
 * picking an image by id and counting the cooldown down. The system buttons live in the shared
 * Engine.sysBn array, which initSystemButton fills and removeSystemButton resets.
 */
public final class Button {
	/**
	 * Hit rectangle tested by getButtonId; drawButton places images at its own fixed coordinates
	 * and never reads these.
	 */
	short x, y, w, h;
	int scaleX, scaleY; // 按钮放大以及缩小的倍数
	/**
	 * Passed straight to Tools.addImage by the three rank buttons; init clears it to null.
	 */
	int degrees[];
	short id;
	byte status;
	boolean visible = true, isHold = false;
	/**
	 * delay is the cooldown still to run, lowered once per drawButton call; delayMax is the value
	 * each accepted release reloads it with.
	 */
	int delay, delayMax;
	public static final byte BST_NORMAL = 0, BST_PRESSED = 1, BST_FREEZE = 2;

	/**
	 * Resets position, size, status and scale, but leaves delay, visible and isHold alone, so a
	 * running cooldown or a hidden state carries over.
	 */
	void init(int id, int x, int y, int w, int h, int delay) {
		this.id = (short) id;
		this.x = (short) x;
		this.y = (short) y;
		this.w = (short) w;
		this.h = (short) h;
		status = BST_NORMAL;
		delayMax = delay;

		scaleX = scaleY = 1;
		degrees = null;
	}

	/**
	 * Engine.sysBn must already hold a constructed Button for every row. Each row is read as x, y,
	 * w, h, the row index becomes the id, and the cooldown is 0.
	 */
	void initSystemButton(short[][] sysBnData) {
		System.out.println("Button.initSystemButton");
		for (int i = 0; i < sysBnData.length; i++) {
			Engine.sysBn[i].init(i, sysBnData[i][0], sysBnData[i][1],
					sysBnData[i][2], sysBnData[i][3], 0);
		}
	}

	/**
	 * Fresh Buttons drop every id and rectangle, while visible stays at its default of true.
	 */
	static void removeSystemButton() {
		for (int i = 0; i < Engine.sysBn.length; i++) {
			Engine.sysBn[i] = new Button();
		}
	}

	private int getScale() {
		switch (status) {
		case BST_PRESSED:
			return 1;
		}
		return 1;
	}

	void drawButton(int lev) {
		// 计数器减少1
		if (delay > 0) {
			--delay;
		}
		if (visible == false) {
			return;
		}
		// getScale returns 1 for every status, so pressing leaves scaleX and scaleY at 1.
		if (status == BST_PRESSED)
			scaleX = scaleY = getScale();
		switch (id) {
		case Data.B_SEASON_TO_MENU: // 返回首页
		case Data.B_RANKCHOOSE_TO_SEASON:// 总榜排行 按钮
		case Data.B_CHOOSEBOSS_MENU:
		case Data.B_HELP_MENU:// 主页排行
		case Data.B_ABOUT_MENU:
			Tools.addImage(7, 10, 10, 10, (byte) 0, (byte) 0, lev);
			break;
		case Data.B_MENU_TO_SEASON: // 开始游戏
			Tools.addImage(6, 4, 198 + Map.setOffX, 295 + Map.setOffY, 0,
					scaleX, scaleY, (byte) 4, (byte) 0, lev, null);
			break;
		case Data.B_SEASON_TO_HELP:
		case Data.B_RANKCHOOSE_TO_HELP:// 主页商品
		case Data.B_CHOOSEBOSS_HELP:
			Tools.addImage(7, 11, 230, 10, (byte) 6, (byte) 0, lev);
			break;
		case Data.B_MENU_MORE:// 起飞按钮
			Tools.addImage(6, 9, 527 + Map.setOffX, 290 + Map.setOffY, 0,
					scaleX, scaleY, (byte) 4, (byte) 0, lev, null);
			break;
		case Data.B_MENU_CHOOSEBOSS:// gameover 分享
			Tools.addImage(6, 5, 391 + Map.setOffX, 295 + Map.setOffY, 0,
					scaleX, scaleY, (byte) 4, (byte) 0, lev, null);
			break;
		case Data.B_CHOOSEBOSS_LEFT:// left
			// The arrows are drawn only when there is a page in that direction; the range is 0 to
			// dragWindow[DW_LEN] - 1.
			if (Window.windowIndex > 0) {
				Tools.addImage(7, 16, -10, 160, 0, scaleX, scaleY,
						(byte) 4, (byte) 1, lev,
						null);
			}

			break;
		case Data.B_CHOOSEBOSS_RIGHT:// right
			// Mirror of the left arrow: hidden on the last page, where windowIndex equals
			// dragWindow[DW_LEN] - 1.
			if (Window.windowIndex < Window.dragWindow[Window.DW_LEN] - 1) {
				Tools.addImage(7, 16, 250, 160, 0, scaleX, scaleY,
						(byte) 4, (byte) 0, lev,
						null);
			}

			break;
		case Data.B_RANK_MIDMENU: // mid菜单
			// The setOff terms cancel, so this button sits at a fixed 455, 295 whatever the map
			// offset; the speed and stop buttons below do the same at 375 and 415.
			Tools.addImage(0, 26, Map.setOffX + 455 - Map.setOffX, Map.setOffY
					+ 295 - Map.setOffY, 0, scaleX, scaleY,
					(byte) 4,
					(byte) 0, lev, degrees);
			break;
		case Data.B_RANK_SPEED:// speed 按钮
			// The frame follows the game speed: gameSpeed 0 gives frame 28, 1 gives 29.
			Tools.addImage(0, 28 + Rank.gameSpeed, Map.setOffX + 375
					- Map.setOffX, Map.setOffY + 295 - Map.setOffY, 0, scaleX,
					scaleY, (byte) 4, (byte) 0, lev,
					degrees);
			break;
		case Data.B_RANK_STOP:
			// Frame 28 while paused, 27 otherwise.
			Tools.addImage(0, Rank.isPause() ? 28 : 27, Map.setOffX + 415
					- Map.setOffX, Map.setOffY + 295 - Map.setOffY, 0, scaleX,
					scaleY, (byte) 4, (byte) 0, lev,
					degrees);
			break;
		case Data.B_MENU_STEP:// 再来一次
			Tools.addImage(6, 1, 212 + Map.setOffX, 27 + Map.setOffY, 0,
					scaleX, scaleY, (byte) 4, (byte) 0, lev, null);
			break;
		case Data.B_SOUND_OPEN:
			// These two are the only draws that read status directly, passing 29 instead of 0 when
			// pressed.
			Tools.addImage(6, 9, 20, 280, 0, status == BST_PRESSED ? 29 : 0, 51, 29,
					(byte) 0, (byte) 0, lev);
			break;
		case Data.B_SOUND_CLOSE:
			Tools.addImage(6, 9, 169, 280, 51, status == BST_PRESSED ? 29 : 0, 51, 29,
					(byte) 0, (byte) 0, lev);
			break;
		case Data.B_MENU_EXIT:
			Tools.addImage(6, 3,  20+ Map.setOffX,  20+ Map.setOffY, 0,
					scaleX, scaleY, (byte) 4, (byte) 0, lev, null);
			break;
		}
	}

	void pressedEvent() {
		// Held or hidden buttons ignore touch down, so status stays as it was.
		if (visible && !isHold) {
			switch (id) {
			default:
				status = BST_PRESSED;
				return;
			}
		}
	}

	/**
	 * Every id falls to the default and returns, so a drag changes no state.
	 */
	void draggedEvent() {
		if (visible && !isHold) {
			switch (id) {
			default:
				return;
			}
		}
	}

	/**
	 * Id of the last release that passed the cooldown and visibility checks. It is set even for
	 * ids the switch ignores, and stays -1 until the first one.
	 */
	static short releasedIndex = -1;
	/**
	 * Indexed by id - Data.B_SURE; with eleven entries, only ids from B_SURE to B_SURE + 10 fit.
	 */
	private static final int[] KEY_OF_BUTTON = { GCanvas.KEY_LS, GCanvas.KEY_RS, 0, GCanvas.KEY_STAR, 0, 0,
			GCanvas.KEY_LEFT, GCanvas.KEY_RIGHT, GCanvas.KEY_OK, GCanvas.KEY_LEFT, GCanvas.KEY_RIGHT };

	void releasedEvent() {
		// Cooldown in frames. With delayMax 5, the five drawButton calls after an accepted release
		// must run before another release acts; system buttons use 0, so they never wait.
		if (delay > 0)
			return;
		// This reloads before the visibility test, so a release on a hidden or held button still
		// starts the cooldown.
		delay = delayMax;
		if (visible && !isHold) {
			status = BST_NORMAL;
			// Set for every id here and cleared again in the default case, so callers only see
			// true for ids with an action.
			UI.buttonIsReleased = true;
			System.out.println("Button releasedEvent 松开事件 id:" + id);

			switch (id) {
			case Data.B_SEASON_TO_MENU://主页
				Engine.tonextST(Engine.SM_SEASON_MENU);
				break;

			case Data.B_MENU_TO_SEASON: // 开始游戏
				Engine.tonextST(Engine.SM_MENU_SEASON);
				break;
			case Data.B_SEASON_TO_HELP:// 排行
				Engine.tonextST(Engine.SM_SEASON_HELP);
				break;
			case Data.B_SEASON_TO_LEFT:// left
			case Data.B_RANKCHOOSE_TO_LEFT:
				// Adding dragWindow[DW_LEN] before the modulo keeps the result non-negative; with 4
				// pages, index 0 wraps to 3 instead of -1.
				Window.nextIndex = (Window.nextIndex - 1 + UI.dragWindow[UI.DW_LEN])
						% UI.dragWindow[UI.DW_LEN];
				break;
			case Data.B_SEASON_TO_RIGHT:// right
			case Data.B_RANKCHOOSE_TO_RIGHT:
				// Wraps forward, so the last page goes back to 0; dragWindow[DW_LEN] must be non-zero
				// or this divides by zero.
				Window.nextIndex = (Window.nextIndex + 1) % UI.dragWindow[UI.DW_LEN];
				break;
			case Data.B_SEASON_TO_RANKCHOOSE: // P
			case Data.B_SEASON_TO_RANKCHOOSE2: // N
			case Data.B_SEASON_TO_RANKCHOOSE3: // D
			case Data.B_SEASON_TO_RANKCHOOSE4: // S
				switch (id) {
				case Data.B_SEASON_TO_RANKCHOOSE: // P
					// P takes the season from the page being shown, while the other three fix it.
					Engine.gameSeason = Window.windowIndex;
					break;
				case Data.B_SEASON_TO_RANKCHOOSE2: // N
					Engine.gameSeason = Engine.GS_SUMMER;
					break;
				case Data.B_SEASON_TO_RANKCHOOSE3: // D
					Engine.gameSeason = Engine.GS_AUTUMN;
					break;
				case Data.B_SEASON_TO_RANKCHOOSE4: // S
					Engine.gameSeason = Engine.GS_WINTER;
					break;
				}
				// The screen changes only if this season's seasonLock entry is true; otherwise the
				// chosen season is kept and nothing else happens.
				if (Engine.seasonLock[Engine.gameSeason])
					Engine.tonextST(Engine.SM_SEASON_CHOOSERANK);
				break;
			case Data.B_RANKCHOOSE_TO_RANK: // 1
			case Data.B_RANKCHOOSE_TO_RANK2: // 2
			case Data.B_RANKCHOOSE_TO_RANK3: // 3
			case Data.B_RANKCHOOSE_TO_RANK4: // 4
			case Data.B_RANKCHOOSE_TO_RANK5: // 5
			case Data.B_RANKCHOOSE_TO_RANK6: // 6
			case Data.B_RANKCHOOSE_TO_RANK7: // 7
			case Data.B_RANKCHOOSE_TO_RANK8: // 8
			case Data.B_RANKCHOOSE_TO_RANK9: // 9
				switch (id) {
				case Data.B_RANKCHOOSE_TO_RANK: // 1
					UI.windowIndex = 0;
					break;
				case Data.B_RANKCHOOSE_TO_RANK2: // 2
					UI.windowIndex = 1;
					break;
				case Data.B_RANKCHOOSE_TO_RANK3: // 3
					UI.windowIndex = 2;
					break;
				case Data.B_RANKCHOOSE_TO_RANK4: // 4
					UI.windowIndex = 3;
					break;
				case Data.B_RANKCHOOSE_TO_RANK5: // 5
					UI.windowIndex = 4;
					break;
				case Data.B_RANKCHOOSE_TO_RANK6: // 6
					UI.windowIndex = 5;
					break;
				case Data.B_RANKCHOOSE_TO_RANK7: // 7
					UI.windowIndex = 6;
					break;
				case Data.B_RANKCHOOSE_TO_RANK8: // 8
					UI.windowIndex = 7;
					break;
				case Data.B_RANKCHOOSE_TO_RANK9: // 9
					UI.windowIndex = 8;
					break;
				}
				// The rank index comes from the season and the button's slot 0 to 8, and the
				// screen changes only when rankLock for it is true.
				Engine.gameRank = Engine.getGameRank(Engine.gameSeason,
						UI.windowIndex);
				System.out.println("Engine.gameRank:" + Engine.gameRank);
				if (Rank.rankLock[Engine.gameRank]) {
					Engine.tonextST(Engine.SM_CHOOSERANK_RANK);
				}
				break;
			case Data.B_MENU_MORE:// 起飞
				Engine.tonextST(Engine.SM_MENU_MORE);
				break;
			case Data.B_MENU_MUSIC:
				Sound.reverseMusic();
				break;
			case Data.B_MENU_SOUND:
			case Data.B_MENU_HELP:
				Engine.tonextST(Engine.SM_MENU_HELP);
				break;
			case Data.B_RANKCHOOSE_TO_SEASON:// 排行
				Engine.tonextST(Engine.SM_CHOOSERANK_SEASON);
				break;
			case Data.B_RANKCHOOSE_TO_HELP:// 商品
				Engine.tonextST(Engine.SM_CHOOSERANK_HELP);
				break;
			case Data.B_MENU_CHOOSEBOSS:
				Engine.tonextST(Engine.SM_MENU_CHOOSEBOSS);
				break;
			case Data.B_CHOOSEBOSS_LEFT:// left
			case Data.B_HELP_LEFT:// 主页左
				// These ids clamp to the range 0 to dragWindow[DW_LEN] - 1 instead of wrapping like ids
				// 3, 4, 10 and 11.
				Window.nextIndex = Math.max(0, Window.nextIndex - 1);
				break;
			case Data.B_CHOOSEBOSS_RIGHT:// 主页右
			case Data.B_HELP_RIGHT:
				Window.nextIndex = Math.min(Window.dragWindow[Window.DW_LEN] - 1,
						Window.nextIndex + 1);
				System.out.println("Window.nextIndex:" + Window.nextIndex);
				break;

			case Data.B_CHOOSEBOSS_HELP:// 主页shop
				Engine.tonextST(Engine.SM_CHOOSERANK_HELP);
				break;
			case Data.B_CHOOSEBOSS_RANK:

				// Ignored while Window.isDraggedEvent is set, so no rank is chosen or entered
				// then.
				if (Window.isDraggedEvent) {
					break;
				}
				Engine.gameRank = Engine.getGameRank(Engine.gameSeason,
						Window.windowIndex);
				System.out.println("Engine.gameSeason:" + Engine.gameSeason
						+ "   Window.windowIndex:" + Window.windowIndex);
				System.out.println(" Engine.gameRank :" + Engine.gameRank);
				if (Rank.rankLock[Engine.gameRank]) {
					Engine.tonextST(Engine.SM_CHOOSEBOSS_RANK);
				}
				break;
			case Data.B_CHOOSEBOSS_MENU:// gameover购买runway
				Engine.tonextST(Engine.SM_CHOOSEBOSS_MENU);
				break;
			case Data.B_MENU_ABOUT:// 飞人来
				Engine.tonextST(Engine.SM_MENU_ABOUT);
				break;
			case Data.B_HELP_MENU:// 主页排行
				Engine.tonextST(Engine.SM_HELP_MENU);
				break;
			case Data.B_RANK_MIDMENU:// mid
			case Data.B_MIDMENU:
				Rank.initMidMenu();
				break;
			case Data.B_RANK_STOP:// pause
			case Data.B_STOP:
				// Toggles pause: each release flips between setPause and relievePause.
				if (Rank.isPause())
					Rank.relievePause();
				else
					Rank.setPause();

				break;

			case Data.B_RANK_SHOP:// BuyRankHand
			case Data.B_RANK_SHOP2:// 购物商城
			case Data.B_SHOP:
				Rank.initShop();
				break;
			case Data.B_ABOUT_MENU:// 主页首页按钮
				Engine.tonextST(Engine.SM_ABOUT_MENU);
				break;
			case Data.B_MENU_STEP:// 再来一次

				GCanvas.initMenuStep();
				break;
			case Data.B_SOUND_OPEN:// 有音乐

				System.out.println("播放开始音乐");
				Sound.playmusic(0, -1);
				UI.initMenuButton();
				GCanvas.setST(GCanvas.ST_MENU, 1);
				break;
			case Data.B_SOUND_CLOSE:// 无音乐
				// Both flags are cleared before the music call; then both sound buttons rebuild
				// the menu buttons and switch to the menu state.
				Sound.openMusic = false;
				Sound.openSound = false;
				Sound.playmusic(0, -1);
				UI.initMenuButton();
				GCanvas.setST(GCanvas.ST_MENU, 1);

				break;

			case Data.B_MENU_EXIT: // 音乐游戏离开
				GMIDlet.quitApp();
				break;
			case Data.B_MORE_MENU: // 商店
				Engine.tonextST(Engine.SM_MORE_MENU);
				break;
			case Data.B_MORE_DOWNLOAD:// down
				GMIDlet.instance.download(GCanvas.index);
				break;
			case Data.B_MORE_LEFT:
				//up
				GCanvas.moreTimeIndex = 0;
				// Wraps backwards: with 3 names, index 0 becomes -1 and then 2. moreTimeIndex
				// restarts at 0 on each step.
				GCanvas.index-- ;
				if (GCanvas.index == -1) {
					GCanvas.index = GCanvas.moreGameName.length-1;
				}
				break;
			case Data.B_MORE_RIGHT:
				//down
				GCanvas.moreTimeIndex = 0;
				GCanvas.index++ ;
				if (GCanvas.index == GCanvas.moreGameName.length) {
					GCanvas.index = 0;
				}
				break;
			case Data.B_SURE:
			case Data.B_RETURN:
			case Data.B_SPEED:
			case Data.B_MENU_LEFT:
			case Data.B_MENU_RIGHT:
			case Data.B_MENU:
			case Data.B_HELP_PAGE_LEFT:
			case Data.B_HELP_PAGE_RIGHT:
				// These stand for the screen's own keys: sure and return are the soft keys, speed
				// is *, and the menu and help arrows are left and right.
				GCanvas.me.keyReleased(KEY_OF_BUTTON[id - Data.B_SURE]);
				break;
			default:
				// Ids without an action fall here; releasedIndex is still updated below.
				UI.buttonIsReleased = false;
				break;
			}
			releasedIndex = id;
		}
	}

	int getButtonId(int dx, int dy) {
		if (visible) {
			// The rectangle and the point are wrapped in new arrays for Tools.inArea. A hidden
			// button or a miss yields -1.
			if (Tools.inArea(new int[] { x, y, w, h }, new int[] { dx, dy })) {
				return id;
			}
		}
		return -1;
	}
}

/**
 * Shows a set of pages moved by horizontal swipes. initDragWindow stores the layout, and
 * drawWindowGroup draws each page shifted by the drag each frame, then steps the snap animation in
 * runWindow. releaseWindow chooses to snap back or pick a neighbouring page, and setIndex writes
 * the chosen page into game state. All state is static, so one page set is active at a time.
 */
public class Window
{
	final	static	byte THRESHOLD	       	= 5;  //触屏阀值
	static boolean   isDraggedEvent = false;
	/**
	 * Layout indexed by the DW_ constants; null means no page set, and drawWindowGroup needs it
	 * set.
	 */
	static int[]       dragWindow;								              //页面信息

	static int px,py,dx,dy,mx,my,mwx,mwy,windowIndex,nextIndex;   //坐标数据

	final static	byte RECOVER_SPACE   = 0x50;												//恢复像素

	final static	byte SENSITIVE_MAX   =10;

	final	static	byte DW_X          =0;									//页面 X 坐标
	final	static	byte DW_Y          =1;									//页面 Y 坐标
	final	static	byte DW_W          =2;									//页面 宽度
	final	static	byte DW_H          =3;									//页面 高度
	final	static	byte DW_MW         =4;									//页面 步移幅度
	final	static	byte DW_MH         =5;									//页面 滚动幅度
	final	static	byte DW_RECOVER    =6;									//恢复幅度
	final	static	byte DW_LEN        =7;									//页数
	final	static	byte DW_TYPE       =8;									//页面 类型
	final	static	byte DW_SENSITIVE  =9;									//页面 灵敏度

	final	static	byte WT_SEASON = 0;								//赛季

	final	static	byte WT_RANK = 1;									//排行

	final	static	byte WT_BOSS = 2;									//最终boss 赛季

	final	static	byte WT_HELP = 3;										//道具说明 赛季

	//页面初始化
	static void initDragWindow(int type,int index,int len,int x,int y,int w,int h,int mw,int mh,int recover)
	{
		nextIndex=index;windowIndex=index;
		dragWindow = new int[]{x,y,w,h,mw,mh,recover,len,type,SENSITIVE_MAX};mwx=mwy=mx=my=mwy=0;
		System.out.println("initDragWindow index = " + index + ", len = " + len);
	}

	static void initDragWindow(int type,int index,int len,int x,int y,int w,int h,int mw,int mh,int recover,int sensitive)
	{
		nextIndex=index;windowIndex=index;
		dragWindow = new int[]{x,y,w,h,mw,mh,recover,len,type,sensitive};mwx=mwy=mx=my=mwy=0;
	}

	static void removeDragWindow() { dragWindow = null; }

	//页面刷新
	static void runWindow()
	{
		// DW_RECOVER 0 turns the snap animation off.
		if(dragWindow == null || dragWindow[Window.DW_RECOVER] == 0) return;

		if(GCanvas.touchEventAction == GCanvas.ACTION_MOVE && mwx != 0)//异步执行隔绝触屏事件
		{
			System.out.println("自动划至合适位置");
			return;
		}

		int offIndex = nextIndex - windowIndex;
		// 首尾页之间切换时按相邻一页处理
		if(offIndex != 0 && Math.abs(offIndex) == dragWindow[DW_LEN] - 1) offIndex /= -Math.abs(offIndex);
		// With sensitivity 10 the target is offIndex * DW_MW; mwx steps toward its negative, then
		// is reset and the page committed.
		int nextX =(offIndex * dragWindow[DW_MW] * 10) / dragWindow[Window.DW_SENSITIVE];
		if(mwx != -nextX)
			mwx=Tools.nearToNum(mwx,-nextX,(dragWindow[DW_RECOVER]*10)/dragWindow[Window.DW_SENSITIVE]);
		else
		{
			mwx = 0;
			setIndex();
		}
	}

	//绘制页面组
	static void drawWindowGroup()
	{
		for(int i=0;i<dragWindow[DW_LEN];i++)
		{
			int touchX = ( mwx != 0 ? mwx + mx : mx) * dragWindow[Window.DW_SENSITIVE] / 10;
			int offX=touchX + (i - windowIndex) * dragWindow[DW_MW];
			if(Math.abs(offX) < GCanvas.SCREEN_WIDTH) drawWindow(i,offX);
		}
		runWindow();
	}

	static void drawWindow(int index, int offX)
	{
		switch(dragWindow[DW_TYPE])
		{
			case GCanvas.ST_SEASON:GCanvas.drawSeasonWindow2(index, offX);break;
			case GCanvas.ST_CHOOSEBOSS:GCanvas.drawBossWindow2(index, offX);break;
		}
	}

	//-------------------------触屏事件----------------------------
	static void pressWindow()   // 触屏按下事件
	{
		if(dragWindow == null) return ;
	}

	static void releaseWindow()	  // 触屏弹起事件
	{
		if(dragWindow == null) return ;
		// A drag under 0x50 pixels snaps back; a longer one keeps its offset in mwx and moves
		// nextIndex one page against the drag, with 0 and DW_LEN-1 passed to Tools.atArea as the
		// range.
		if(Math.abs(mx) < RECOVER_SPACE)
		{
			mx=my=0;
		}else
		{
			mwx+=mx;mwy+=my;

			switch(dragWindow[DW_TYPE])
			{
				default :nextIndex=Tools.atArea(nextIndex - mx / Math.abs(mx),0,dragWindow[DW_LEN]-1);mx=my=0;break;
			}
		}
	}

	//页面逻辑
	static void setIndex()
	{
		//单页面逻辑
		windowIndex = nextIndex;
		switch(GCanvas.gameStatus) {
			case GCanvas.ST_SEASON:
				GCanvas.index = windowIndex;
				Engine.gameSeason = windowIndex;
				break;

			case GCanvas.ST_CHOOSEBOSS:
				GCanvas.index = windowIndex;
				Engine.gameRank = Engine.getGameRank(Engine.gameSeason, windowIndex);
				break;
		}
	}
}

/*
 * Turns rows of /payPoint.txt into pay points and runs the SMS purchase dialog for them. The
 * constructor loads the table into parallel static arrays indexed by row. Depending on feeMode, it
 * then replaces each row's message text and destination with values from qqsms. toSendState opens
 * the dialog for one row and stores that row in PPIndex. ctrl and the touch handlers move
 * sendState from ready through wait to success or fail. A timer thread sends each message,
 * decrements that row's remaining count in PPData and saves it with Record.writeSmsDB. When the
 * count reaches zero, sendSucess grants the reward.
 */
import com.qq.sms.QQSMS;

import goacdttdxl.Connector;

import java.util.Timer;
import java.util.TimerTask;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Message {
	QQSMS qqsms;
	/**
	 * Gates paint and is read by other classes; toSendState sets it, and sendfaile and the success
	 * branch of ctrl clear it.
	 */
	static boolean sendpp=false;//是否打开
	public Message(){
		qqsms=new QQSMS(GMIDlet.instance);
		feeMode = qqsms.getFeeMode();
		initPPData();
	}
	static String	M_扣费指令;
	static String	M_CPID = "83";
	static String	M_GAMEID = "196";
	static String	M_渠道编号 = "Z600";
	static String	M_一级渠道ID;
	static String	M_二级渠道ID;
	static String	M_内部渠道ID;
	static String	M_机型信息;
	static String	M_QQ号码;
	static String	M_计费点类型;
	static String	M_计费点序号;
	static String	M_免费指令;
	static String	M_上行号码;
	/**
	 * 0 builds the SMS text here, 1 takes a fee code from qqsms, and any other value keeps the
	 * text and number read from the file.
	 */
	int feeMode;//计费方式
	/**
	 * All arrays below are parallel and indexed by the row number of payPoint.txt, not by PPid.
	 */
	static byte[] PPid;//计费点ID
	static byte[] PPData;//每个计费点可发送次数
	static String[] PPName;//计费点名称
	static String[] PPInfo;//计费文字
	static byte[] PPPrice;//计费点价格
	static byte[] perMsgPirce;//每条信息的价格
	static String[] PPContext;//每个计费点的内容
	static String[] PPNumber;//每个计费点的号码
	static byte[] reBuy;//是否可以被再次购买
	
	/**
	 * Column positions within one '#'-separated line of payPoint.txt.
	 */
	public static final byte FORMAT_TYPE=0;
	public static final byte FORMAT_CONTEXT=1;
	public static final byte FORMAT_NUMBER=2;
	public static final byte FORMAT_ID=3;
	public static final byte FORMAT_PRICE=4;
	public static final byte FORMAT_CANBUY=5;
	public static final byte FORMAT_NAME=6;
	public static final byte FORMAT_INFO=7;
	
	/**
	 * Row whose dialog is showing; sendMessage, paint, ctrl and sendSucess all read it.
	 */
	public static int PPIndex;
	int pages;
	int pageIndex;
	private static final byte PP_RANK=0;//等级
	private static final byte PP_TOWER=1;//炮塔
	private static final byte PP_MONEY=2;//金币
	private static final byte PP_KILL=3;//杀怪
	
	private void initQQ(int index){
		switch (feeMode) {
		case 0://短信
			initSmsMode(index);
			break;
		case 1://点点付

			initDoMode(index);
			break;
		}
	}
	/**
	 * Maps PPid 0..3 to a type code; any other id keeps the code left in the static field by an
	 * earlier row.
	 */
	void initSmsMode(int index){
		switch (PPid[index]) {
		
			case 0://等级
				M_计费点类型="01";
				break;
			case 1://炮塔
				M_计费点类型="03";
				break;
			case 2://金币
				M_计费点类型="06";
				break;
			case 3://杀怪
				M_计费点类型="10";
				break;
		}
		
		String[] sms=qqsms.requestSMS(2);
		M_扣费指令=sms[0];
		M_上行号码=sms[1];
		M_一级渠道ID = qqsms.getChannelFirst();
		M_二级渠道ID = qqsms.getChannelSecond();
		M_内部渠道ID = qqsms.getInterChannel();
		M_机型信息 = qqsms.getTerm();
		M_QQ号码 = qqsms.getQQ();
		// Pads the row number to two digits, e.g. row 7 becomes "07" while row 12 stays "12".
		if(index<10)M_计费点序号 = "0".concat(Integer.toString(index));
		else M_计费点序号 = Integer.toString(index);
	
		PPNumber[index] = M_上行号码;
		// Space-separated fields, with the channel code appearing both fourth and last.
		PPContext[index] =new StringBuffer()
		.append(M_扣费指令).append(" ")// 扣费指令 
		.append(M_CPID).append(" ")//CP 标识
		.append(M_GAMEID).append(" ")//游戏ID
		.append(M_渠道编号).append(" ")//渠道码
		.append(M_一级渠道ID).append(" ")//一级渠道ID
		.append(M_二级渠道ID).append(" ")//二级渠道ID
		.append(M_内部渠道ID).append(" ")//内部渠道ID
		.append(M_机型信息).append(" ")//机型信息
		.append(M_QQ号码).append(" ")//QQ 号码
		.append(M_计费点类型).append(" ")//计费点类型
		.append(M_计费点序号).append(" ")//计费点序号
		.append(M_渠道编号).toString();//渠道码
		
	}
	
	/**
	 * Sets the per-message price to the full price, so the purchase takes exactly one message,
	 * e.g. price 6 gives 6 yuan per message and PPData of 1.
	 */
	void initDoMode(int index){
		perMsgPirce[index] = PPPrice[index];
		PPData[index] = 1;
		// PPid 0..3 becomes type 1..4; any other id falls back to 1.
		int type = 1;
		switch (PPid[index]) {
		case 0://等级
			type = 1;
			break;
		case 1://炮塔
			type = 2;
			break;
		case 2://金币
			type = 3;
			break;
		case 3://杀怪
			type = 4;
			break;
	}
		String[] feeCode = qqsms.getDoFeeCode(type, Integer.parseInt(M_CPID));
		// With no fee code, the row gets empty text and an empty number, and its count stays 1.
		if(feeCode==null){
			PPContext[index] ="";
			PPNumber[index] = "";
			return;
		}
		PPContext[index] = feeCode[0];
		PPNumber[index] = feeCode[1];
	}
	/**
	 * Skips the file's first two lines and treats every later line as one pay point.
	 */
	private void initPPData(){
		String [] data=null;
		try{
			data=Variable.splitString(Script.loadTxt("/payPoint.txt"),"\n");
		}catch(Exception e ){
			System.out.println("payPoint.txt读取出错");
		}
		// One array slot per remaining line, e.g. a 6-line file gives 4 pay points.
		int len=data.length-2;
		PPData=new byte[len];//每个计费点的次数数组，可发送次数
		perMsgPirce=new byte[len];
		PPContext=new String[len];
		PPNumber=new String[len];
		PPid=new byte[len];//计费点ID
		PPPrice=new byte[len];//计费点的价格
		reBuy=new byte[len];
		PPName=new String[len];//计费点的名字
		PPInfo=new String[len];//计费点的信息
		for(int i=0;i<len;i++){
			String [] dat=Variable.splitString(data[i+2],"#");
			perMsgPirce[i]=Byte.parseByte(dat[FORMAT_TYPE]);//每条信息的价格
			PPContext[i]=dat[FORMAT_CONTEXT];//短信内容
			PPNumber[i]=dat[FORMAT_NUMBER];//发送的号码
			PPid[i]=Byte.parseByte(dat[FORMAT_ID]);
			PPPrice[i]=Byte.parseByte(dat[FORMAT_PRICE]);
			reBuy[i]=Byte.parseByte(dat[FORMAT_CANBUY]);
			PPName[i]=dat[FORMAT_NAME];
			// Messages needed equals price divided by per-message price, e.g. 6/2 gives 3; a
			// per-message price of 0 throws ArithmeticException.
			PPData[i]=(byte) (PPPrice[i]/perMsgPirce[i]);//初始化可发送次数
			// Runs before the prompt text is built, so a one-message override from initDoMode
			// shows up in PPInfo.
			initQQ(i);
			String price="需支付信息费"+PPPrice[i]+"元，需发送"+PPData[i]+"条短信，"+perMsgPirce[i]+"元/条（不含通信费），是否发送？";
			PPInfo[i]=""+dat[FORMAT_INFO]+price;
		}
	}
	private void loadSendRes() {
		try{
			Tools.loadImages(1,new String[]{
				"0"
				});	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * An id of -1, or a row with no messages left, leaves sendpp unchanged, but the dialog state
	 * is still reset.
	 */
	public void toSendState(int PPId){
		loadSendRes();
		if(PPId!=-1){
			if(canSendAgian(PPId)){
				PPIndex=PPId;
				sendpp=true;
				Rank.nextDir=-1;
				Sound.pauseCurMusic();
			}
		}

		init();
	}
	private void init(){
		isKey=false;
		pages=0;
		pageIndex=0;
		isSuess=false;
		sendState=SS_READY;
	}
	/**
	 * True while the remaining count still equals the full count, so no message of this purchase
	 * has gone out yet.
	 */
	private boolean isFristSend(){
		return PPData[PPIndex]==PPPrice[PPIndex]/perMsgPirce[PPIndex];
	}
	/**
	 * Refills the count only for re-buyable rows; otherwise it stays 0 and canSendAgian rejects
	 * the row.
	 */
	static void reSetPP(){
		if(reBuy[PPIndex]!=0)PPData[PPIndex]=(byte) (PPPrice[PPIndex]/perMsgPirce[PPIndex]);
	}
	
	static boolean canSendAgian(int id){
		return PPData[id]>0;
	}
	
	private int rowMax=10;
	private int charLineMax=11;
	
	final static byte SS_READY=0;//准备发短
	final static byte SS_WAIT=1;//等待发短
	final static byte SS_SUCCESS=2;//发短低成功
	final static byte SS_FAIL=3;
	
	/**
	 * Volatile because the timer thread writes it while paint and ctrl read it on the UI side.
	 */
	static volatile int sendState=SS_READY;//0为等待发短,1为正在发短,2为发短成功
	Timer timer=new Timer();
	
	/**
	 * Sets the wait state before scheduling, so the next paint shows progress; the task runs at
	 * once on the timer's thread.
	 */
	private void sendMessage(){
		sendState=SS_WAIT;
		timer.schedule(new TimerTask() {
			public void run() {
				MessageConnection mc = null;
				try{
					String number = "sms://"+PPNumber[PPIndex];
					String context = PPContext[PPIndex];
	
					mc = (MessageConnection)Connector.open(number);
					TextMessage m = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
					m.setAddress(number);
					m.setPayloadText(context);
					mc.send(m);
					// The count drops only after send returns, e.g. 3→2→1→0, and only the last
					// message triggers the reward.
					if(--PPData[PPIndex]==0)sendSucess();
					// Saves the count after every message, so a partly paid purchase resumes from
					// where it stopped.
					Record.writeSmsDB();
					sendState=SS_SUCCESS;
				}catch(Exception e){
					sendState = SS_FAIL;
				}finally{
					try{
						if(mc!=null)mc.close();
					}catch(Exception e){}
				}
			}
		},0);
	}
	
	public void paint(int x,int y,int layer){
		if(sendpp==false)return;

		Tools.addRect(x,y,240,320,true,(byte)0,0xff6600,layer);
		Tools.addRect(x,y+30,240,260,true,(byte)0,0x4380BC,layer);
		String str;
		switch(sendState){
		case SS_READY:
			String context=PPInfo[PPIndex];
			// For later messages, shows progress instead, e.g. 3 messages with 1 left reads "sent
			// 2, continue with 3rd".
			if(!isFristSend()){
				int temp=PPPrice[PPIndex]/perMsgPirce[PPIndex];
				context="您选择了["+PPName[PPIndex]+"]功能，需要花费"+PPPrice[PPIndex]
						+"元，发送"+temp+"条短信, "+perMsgPirce[PPIndex]+"元/条（不含通信费）。"
						+"您已经发送了"+(temp-PPData[PPIndex])+"条短信，是否继续发送第"+(temp-PPData[PPIndex]+1)+"条？";
			}
			UI.drawString(context,x+120,y+50,25,0xffffff,layer,12,(byte)3);
			GCanvas.me.drawYesNo("订购","确定","返回",layer);
			break;
		case SS_WAIT:
			str="正在发送";
			// gameIndex%8/2 cycles 0..3, so the dot count changes every two frames.
			int len=GMIDlet.gameIndex%8/2;
			for(int i=1;i<=len;i++){
				str+=".";
			}
			UI.drawString(str,x+120-30,y+160,25,0xffffff,layer,10,(byte)1);
			break;
		case SS_SUCCESS:
			UI.drawString("发送成功！",x+120,y+160,25,0xffffff,layer,10,(byte)4);
			GCanvas.me.drawYesNo("确定", "", layer);
			break;
		case SS_FAIL:
			UI.drawString("发送失败！",x+120,y+160,25,0xffffff,layer,10,(byte)4);
			GCanvas.me.drawYesNo("确定", "", layer);
			break;
		}
	}
	private final int POSITION_ST_PAY[][] = new int[][]{
			{0,	270,	50,	50}
			,{190,	270,	50,	50}
	};
	
	private byte ppctrlindex=-1;
	boolean isKey;
	/**
	 * Keys do nothing in the wait state. In ready, -6 sends and -7 cancels. In fail, -6 closes as
	 * cancel does.
	 */
	public void ctrl(int key){
		switch(sendState){
		case SS_READY:
			switch(key){
			case -7:
				sendfaile();
				sendState = SS_READY;
				break;
			case -6:
				sendMessage();
				break;
			}
			break;			
		case SS_SUCCESS:
			switch(key){
			case -6:
				// sendSucess has already refilled a re-buyable row, so the reBuy test closes it;
				// such rows close after every success. Other rows stay open until their count hits
				// 0.
				if(PPData[PPIndex]==0||reBuy[PPIndex]!=0){
					sendpp=false;
					if(Sound.openMusic)Sound.playCurMusic();
				}
				sendState = SS_READY;
				break;
			}
			break;
		case SS_FAIL:
			switch(key){
			case -6:
				sendfaile();
				sendState = SS_READY;
				break;
			}
			break;
		}
		
	}
	public void ctrl_pressed(int key){}
	/**
	 * Remembers which button area the touch started in, or -1.
	 */
	public void ctrl_pressed(int[] a){
		if(isKey)return;
		for(int i=0;i<POSITION_ST_PAY.length;i++){
			if(Tools.inArea(POSITION_ST_PAY[i], a)){
				ppctrlindex=(byte) i;
				return;
			}
		}
		ppctrlindex=-1;
	}
	public void ctrl_released(int key){
		ctrl(key);
	}
	/**
	 * Acts only when the release lands in the same area the press started in: area 0 confirms (-6)
	 * and area 1 cancels (-7).
	 */
	public void ctrl_released(int[] a){
		if(isKey)return;
		int key=-1;
		
		for(int i=0;i<POSITION_ST_PAY.length;i++){
			if(ppctrlindex==i&&Tools.inArea(POSITION_ST_PAY[i], a)){
				switch(i){
				case 0:
					ctrl(-6);
					break;
				case 1:
					ctrl(-7);
					break;
				}
			}
		}
	}
	
	static boolean isSuess=false;
	/**
	 * Chooses the reward by row index, not PPid. It runs on the timer thread, then refills
	 * re-buyable rows and saves both records.
	 */
	public static void sendSucess(){
		switch(Message.PPIndex){
		case 0:
			// Row 0 adds one to every item count before calling Rank.freePayPoint.
			for(int i=0;i<Rank.shopNum.length;i++)++Rank.shopNum[i];
			Rank.freePayPoint();

			break;
		
		case 1:
		
			Rank.shopNum[0]+=10;
			Rank.money+=200;
			
			break;
		case 2:
		
			Rank.shopNum[1]+=10;
			Rank.money+=200;
			
			break;
		case 3:
		
			Rank.shopNum[2]+=10;
			Rank.money+=200;
			
			break;
			
		}	
		
		reSetPP();
		Record.writeSmsDB();
		Record.writeDB();
	}
	
	/**
	 * Closes the dialog and resumes music. Row 0 also switches the engine state first.
	 */
	static void sendfaile(){
		switch(Message.PPIndex){
		case 0:
			Engine.tonextST((byte)21);
			break;
		}	
		sendpp=false;
		if(Sound.openMusic)Sound.playCurMusic();
	}
}

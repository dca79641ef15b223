/*
 * Runs one scripted event: a flat table of command rows is parsed into a tree of Vector blocks,
 * and each call to run re-enters the tree, executing rows until one is left waiting. A block
 * Vector holds its type, its state and its current line as strings in elements 0 to 2, followed by
 * rows and nested blocks; each row is the command copied behind a state slot and an index into
 * path. Step blocks run one element at a time, sync blocks offer every element each call, and
 * setEnd marks a row finished by its path string, advancing the enclosing blocks. Commands act
 * through static state in Rank, Engine, UI, Effect and Variable, and waiting commands hand their
 * path index to Rank.sender. init must run before run, and prop must be set before endInit.
 */
import java.util.Vector;

public class Event {
 /**
  * Block type written into element 0 of each block Vector: a sync block offers all its inner
  * elements every call, while a step block runs only the element at its current line.
  */
 static final int BLOCK_SYNC = 0;
 static final int BLOCK_STEP = 1;
 static final byte up = 0;
 static final byte right = 1;
 static final byte down = 2;
 static final byte left = 3;
 static final byte add = 9;
 static final byte reduce = 10;
 /**
  * Structure markers, compared against a row's command; parseOrderGroup turns each pair, such as
  * L_IF with its matching L_ENDIF, into a nested block whose first and last elements are those two
  * rows.
  */
 static final short L_IF = 255;
 static final short L_ENDIF = 254;
 static final short L_LOOP = 253;
 static final short L_ENDLOOP = 252;
 static final short L_LEFT = 251;
 static final short L_RIGHT = 250;
 static final short L_SYNC = 249;
 static final short L_ENDSYNC = 248;
 static final short L_ELSE = 247;
 //脚本
 static final short e_camera = 1;
 /**
  * Command codes matched in parseOrder; a code with no case there, such as e_setBGM, still passes
  * through and its row is marked finished at once.
  */
 static final short e_addEff = 2;
 static final short e_removeEff = 3;
 static final short e_addSEff = 4;
 static final short e_showLayer = 5;
 static final short e_mask = 6;
 static final short e_flash = 7;
 static final short e_shake = 8;
 static final short e_weather = 9;
 static final short e_setBGM = 10;


 static final short s_complete = 32;
 static final short s_text = 33;
 static final short s_ctrl = 34;
 static final short s_set = 35;
 static final short s_wait = 36;
 static final short s_choose = 37;
 static final short s_over = 38;
 static final short s_random = 39;
 static final short s_aside = 40;

 static final short s_payPoint = 41; //付费点
 static final short s_reset = 42;    //重置某事件

 static final short s_textArea = 43;    //文本区域创建 *

 static final short g_newPath = 64;   //新建怪的路径
 static final short g_setPath = 65;   //设置怪的路径信息
 static final short g_initEnemys = 66;    //初始化怪
 static final short g_createEnemys = 67;  //开始创建怪 *
 static final short g_setPosXY = 68;  //设置玩家格子位置
 static final short g_showMovePath = 69;
 static final short g_showEnemyInfo = 70;    //显示怪物提示  0.出现boss; 1.出现怪物; 2.最后一波
 static final short g_run = 71;       //开始运行        *开始游戏
 static final short g_rankEnd = 72;  //结束关卡
 static final short g_showRankName = 73;
 static final short g_showTower = 74;    //显示塔 *
 static final short g_addSkillNum = 75;  //增加技能次数 *
 static final short g_createTower = 76;  //创建固定位置塔 *
 static final short g_showLastWave = 77; //显示最后一波



 static final short t_setButtonVisible = 96;  //设置按钮是否可见 *
 static final short t_showDialogue = 97;  //显示对话 *
 static final short t_showDialogueHead = 98;  //显示对话头延时
 static final short t_gesture = 99;       //创建手势 *
 static final short t_checkCreate = 100;  //判断某地方是否创建了某类塔  *
 static final short t_setCreatePiont = 101;    //设置可创建点                    *(增加)
 static final short t_showLabel = 102;    //显示说明 (只有一张)  *
 static final short t_checkReleated = 103;    //检查按钮是否点击 *


 static final short t_addRes = 104;   //添加资源 *
 static final short t_setButtonHold = 105;    //指定按钮可出手                     * 增
 static final short t_setSelectPos = 106;     //指定点出手 *
 static final short t_checkSelected = 107;    //判断指定点 *
 static final short t_checkRes = 108; // *
 static final short t_setSoldier = 109; //士兵激活 *
 static final short t_teach = 110; //说明 *(新增)

 byte dataType;//有局部变量基表和全局变量基表两种
 /**
  * dataType selects which Script tables getExp, getBInt and getArray return; any value other than
  * these two makes them return null.
  */
 static final byte DT_LOCAL = 0;
 static final byte DT_GLOBAL = 1;

 /**
  * Execution states; a row keeps its state in element 0 as a short, while a block keeps it in
  * element 1 as a decimal string read back through Variable.getIntValue.
  */
 static final byte ORDER_READY = 0;
 static final byte ORDER_GO = 1;
 static final byte ORDER_END = 2;

/**
 * The command value is used unchanged, only widened to int.
 */
int getOrder(short order) {
 return order;
}

/**
 * Keeps the low eight bits, so 0x1234 gives 0x34.
 */
int getOrderLen(short order) {
 return order&0xff;
}

String[] getExp(){
 switch(dataType){
  case DT_LOCAL:
   return Script.exp;
  case DT_GLOBAL:
   return Script.gExp;
 }
 return null;
}

int[] getBInt(){
 switch(dataType){
  case DT_LOCAL:
   return Script.bInt;
  case DT_GLOBAL:
   return Script.gBInt;
 }
 return null;
}

short[][] getArray(){
 switch(dataType){
  case DT_LOCAL:
   return Script.array;
  case DT_GLOBAL:
   return Script.gArray;
 }
 return null;
}

/**
 * Parameters are short indices resolved by Variable against the tables chosen by dataType.
 */
int getInt(short param){
 return Variable.getInt(param,getExp(),getBInt());

}

boolean getBool(short param){
 return Variable.getBool(param,getExp());
}

String getString(short param){
 return Variable.getString(param,getExp());
}

short[] getArray(short param){
 return Variable.getArray(param,getArray());
}

/**
 * Maps a path index to its path string; the index is what each row stores in element 1 and what
 * setEnd takes back.
 */
Vector path = new Vector();
/**
 * Root block built by init; initVector resets it in place when the event ends or when another
 * event's s_reset targets this one.
 */
private Vector vRoot = new Vector();
public String typeName;
/**
 * Index into Variable.scriptVar holding this event's completion result; a negative value means the
 * event has none and is reset each time it ends.
 */
public int sVar;
/**
 * Set by s_wait and shared by all events because it is static.
 */
static int waitTime;
public static final int OCCUR_ERROR = -1;
public static final int OCCUR_EXPRESSION = 0;
private int occurType;
/**
 * Row set before endInit; entries 1 to 3 give the completion variable, the condition line and the
 * key flag.
 */
short[] prop;

/**
 * Builds the whole tree from row 0; since start is 0 the root has no opening row, so its first
 * command sits at index 3 with path |3.
 */
public void init(short[][] contents){
 vRoot = parseOrderGroup(contents,0,contents.length,"",BLOCK_STEP);
}

/**
 * Reads prop once and drops it, so a second call fails on the null array.
 */
public void endInit(){
 sVar = getInt(prop[1]);
 setCondition(getString(prop[2]));
 isKeyAlive = getBool(prop[3]);
 prop = null;
}

/**
 * Set by s_complete so that run ends the event even when rows remain.
 */
boolean isOver=false;

/**
 * An event whose completion variable is nonzero is skipped entirely. Otherwise the condition is
 * tested until it holds, then the tree runs once per call; when it finishes the tree is reset
 * unless a nonzero result was stored, so a result of 0 lets the event fire again.
 */
public void run(){
 if(sVar>=0&&Variable.scriptVar[sVar]!=0){
  return;
 }

 if(!eventIsAlive){
  checkEventCondition(); //事件发生条件判断
 }

 if(eventIsAlive){
  runOrder(vRoot);
  if(isOver||Variable.getIntValue(((String)vRoot.elementAt(1)))==ORDER_END){
   if(sVar<0||Variable.scriptVar[sVar]==0){
    initVector(vRoot);
   }
   eventIsAlive=false;
   isOver = false;
  }
 }
}

/**
 * Drops everything up to the first space and splits the rest on commas: for "if expression,a>1"
 * the type is expression and a>1 is kept. Only the second field is stored, and any other type
 * leaves occurType at OCCUR_ERROR, which checkEventCondition never fires.
 */
private void setCondition(String conditionLine){
 String condition =
         conditionLine.substring(conditionLine.indexOf(' ')+1, conditionLine.length());
 String[] param = Variable.splitString(condition, ",");
 String type = param[0];

 if(type.equals("expression")){
  occurType = Event.OCCUR_EXPRESSION;
  expression = param[1];
 }else{
  occurType = OCCUR_ERROR;
 }
}

boolean eventIsAlive = false;
private String expression;//发生事件的表达式
public boolean isKeyAlive;//接收键盘消息
boolean inEventArea =true;//发生事件区
/**
 * Equal to 3 through 11, the offsets at which parseOrder reads a row's parameters, since the
 * state, path index and command fill slots 0 to 2.
 */
static final short p_0 = 3;
static final short p_1 = 4;
static final short p_2 = 5;
static final short p_3 = 6;
static final short p_4 = 7;
static final short p_5 = 8;
static final short p_6 = 9;
static final short p_7 = 10;
static final short p_8 = 11;

/**
 * Target recorded by toMap and read back by changeMap; posX and posY are also overwritten by
 * g_setPath.
 */
static int mapID;
static int posX;
static int posY;
static int dir;
static boolean isChangeMap;

private void checkEventCondition(){
 switch(occurType){
  case OCCUR_EXPRESSION:
   if(Variable.conditionIsTrue(expression)){
    eventIsAlive = true;
   }
   break;
 }
}

/**
 * Appends without looking for duplicates, so every row gets its own index equal to its position in
 * path.
 */
short setPath(String orderPath){
 path.addElement(orderPath);
 return (short)(path.size()-1);
}

/**
 * Prefixes the row with a state and a path index; the command lands at temp[2], which is why
 * getCommand reads element 2 and parameters start at 3.
 */
private void addElement(Vector vector,short state,String pathText,short[] order){
 short[] temp = new short[order.length+2];
 temp[0] = state;
 temp[1] = setPath(pathText);
 System.arraycopy(order,0,temp,2,order.length);
 vector.addElement(temp);
}

/**
 * Elements 0 to 2 are the block header, and count starts at 3 so each path segment equals the
 * element's index in its block. A nested block holds its opening row at index 3 and, since end is
 * endIndex+1, its closing row as the last element; for IF..ENDIF in rows 5 to 9 the child holds
 * rows 5 through 9 and parsing resumes at row 10.
 */
private Vector parseOrderGroup(short[][] orders,int start,int end,String parentName,int type){
 int count = 3;//path
 Vector v = new Vector();
 v.addElement(type+"");//类型
 v.addElement("0");//记录执行状态
 v.addElement("3");//执行到哪行
 if(start>0){
  addElement(v,ORDER_READY,parentName+"|"+(count++),orders[start-1]);
 }
 for(int i = start;i<end;i++){
  String name = parentName+"|"+(count++);
  int command = getOrder(orders[i][0]);//命令
  int endIndex;
  switch(command){
   case L_LOOP:
    endIndex = getEndIndex(orders,i,L_LOOP,L_ENDLOOP);
    v.addElement(parseOrderGroup(orders,i+1,endIndex+1,name,BLOCK_STEP));
    i = endIndex;
    break;
   case L_IF:
    endIndex = getEndIndex(orders,i,L_IF,L_ENDIF);
    v.addElement(parseOrderGroup(orders,i+1,endIndex+1,name,BLOCK_STEP));
    i = endIndex;
    break;
   case L_SYNC:
    endIndex = getEndIndex(orders,i,L_SYNC,L_ENDSYNC);
    v.addElement(parseOrderGroup(orders,i+1,endIndex+1,name,BLOCK_SYNC));
    i = endIndex;
    break;
   case L_LEFT:
    endIndex = getEndIndex(orders,i,L_LEFT,L_RIGHT);
    v.addElement(parseOrderGroup(orders,i+1,endIndex+1,name,BLOCK_STEP));
    i = endIndex;
   break;
   // Plain rows, and ELSE rows, are stored as leaves of the current block.
   default:;
    addElement(v,ORDER_READY,name,orders[i]);
  }
 }
 return v;
}

/**
 * Searches only leaves of this block, so an ELSE inside a nested IF is not found; returns -1 when
 * there is none.
 */
private int getElseIndex(Vector v){
	for(int i = 3 ;i<v.size();i++){ //跳过环境参数
		Object obj = v.elementAt(i);
		if(!(obj instanceof Vector)){
			int command = getCommand((short[])obj);
			if(command == L_ELSE)
				return i;
		}
	}
	return -1;
}

/**
 * Counts nesting from the opener at cLine: for IF, IF, ENDIF, ENDIF the level runs 1, 2, 1, 0 and
 * the second ENDIF is returned; -1 if the level never returns to 0.
 */
private int getEndIndex(short[][] script,int cLine,short begin,short end){
	int level = 0;
	for(int i = cLine;i<script.length;i++){
		int command = getOrder(script[i][0]);//命令
		if(command == begin){
			level++;
		}else if(command==end){
			if(--level==0){
				return i;
			}
		}
	}
	return -1;
}

/**
 * The stored path string is walked from the root so that every enclosing block can update its line
 * and state.
 */
public void setEnd(int pathIndex){
 String orderPath = ((String)path.elementAt(pathIndex));
 getOrderEnd(vRoot,orderPath);
}

/**
 * The first segment of orderPath picks the element at that index and the rest is passed to the
 * child: for |5|4 curLine is 5 and |4 goes down. In a sync block the target is marked and the
 * block ends only when every inner element has ended, skipping the opening and closing rows. In a
 * step block the current line moves forward by one, and finishing the last element ends the block.
 */
private short getOrderEnd(Vector vector,String orderPath){
	int len = vector.size();
	if(len<=0) return ORDER_END;
	int end = orderPath.indexOf('|',1);
	if(end==-1) end = orderPath.length();
	int type = Variable.getIntValue(((String)vector.elementAt(0)));
	int curLine = Variable.getIntValue(orderPath.substring(1,end));
	Object obj;
	int state;
	switch(type){
	case BLOCK_SYNC:
		short result = ORDER_END;
		for(int i = 4;i<vector.size()-1;i++){
			obj = vector.elementAt(i);
			if(obj instanceof Vector){
				Vector subBlock = (Vector)obj;
				if(i==curLine){
					String subName = orderPath.substring(end,orderPath.length());
					state = getOrderEnd(subBlock,subName);
					if(state!=ORDER_END) result = (ORDER_READY);
				}else{
					state = Variable.getIntValue(((String)subBlock.elementAt(1)));
					if(state!=ORDER_END) result = (ORDER_READY);
				}
			}else{
				short[] order = (short[])obj;
				if(i==curLine) order[0] = (ORDER_END);
				if(order[0]!=ORDER_END) result = (ORDER_READY);
			}
		}
		vector.setElementAt(result+"",1);
		return result;
	case BLOCK_STEP:
		obj = vector.elementAt(curLine);
		if(obj instanceof Vector){
			Vector subBlock = (Vector)obj;
			String subName = orderPath.substring(end,orderPath.length());
			state = getOrderEnd(subBlock,subName);
			if(state==ORDER_END){
				String sCurLine = (Variable.getIntValue(((String)vector.elementAt(2)))+1)+"";
				vector.setElementAt(sCurLine,2);
				if(curLine==vector.size()-1){
					vector.setElementAt(ORDER_END+"",1);
					return ORDER_END;
				}
				return ORDER_READY;
			}
			return ORDER_READY;
		}
		String sCurLine = (Variable.getIntValue(((String)vector.elementAt(2)))+1)+"";
		vector.setElementAt(sCurLine,2);
		short[] order = (short[])vector.elementAt(curLine);
		order[0] = (ORDER_END);
		if(curLine==vector.size()-1){
			vector.setElementAt(ORDER_END+"",1);
			return ORDER_END;
		}
		return ORDER_READY;
	}
 return ORDER_END;
}

/**
 * An ended block is skipped. A sync block offers every inner element each call, and parseOrder
 * ignores rows no longer READY; a step block handles only the element at its current line, and
 * most structure markers move that line and recurse, so the next row runs in the same call.
 */
private void runOrder(Vector vector){
 if(vector.size()<=0) return;
 if(Variable.getIntValue(((String)vector.elementAt(1)))==ORDER_END){
  return;
 }
 int type = Variable.getIntValue(((String)vector.elementAt(0)));
 Object obj;
 switch(type){
  case BLOCK_SYNC:
   for(int i = 4;i<vector.size()-1;i++){
    obj = vector.elementAt(i);
    if(obj instanceof Vector){
     runOrder((Vector)obj);
    }else{
     parseOrder((short[])obj);
    }
   }
   break;
  case BLOCK_STEP:
   int curLine = Variable.getIntValue(((String)vector.elementAt(2)));
   obj = vector.elementAt(curLine);
   if(obj instanceof Vector){
    runOrder((Vector)obj);
   }else{
    short[] order = (short[])obj;
    int command = getCommand(order);
    boolean isTrue;
    String sCurLine;
    int elseIndex;
    switch(command){
     case L_SYNC: //一步的同步 可能单个语句的循环或条件循环
      sCurLine = (Variable.getIntValue(((String)vector.elementAt(2)))+1)+"";
      vector.setElementAt(sCurLine,2);
      // Continues at once with the next line in the same call.
      runOrder(vector);
      break;
     case L_ENDSYNC:
     case L_RIGHT:
     case L_ENDIF:
      //改变curLine
      sCurLine = (Variable.getIntValue(((String)vector.elementAt(2)))+1)+"";
      vector.setElementAt(sCurLine,2);
      // The closing row is the block's last element, so marking it ends this block and advances
      // the enclosing one.
      setEnd(order[1]);
      break;
     case L_ENDLOOP:
      //回到循环开头
      curLine = 3;
      vector.setElementAt(curLine+"",2);
      runOrder(vector);
      break;
     case L_LOOP:
      isTrue = getBool(order[3]);
      if(isTrue){
       //条件成立时重置循环体并执行下一行
       initVector(vector);
       curLine++;
       vector.setElementAt(curLine+"",2);
       runOrder(vector);
       break;
      }
      // False condition: jump to the L_ENDLOOP row and end the block through setEnd.
      curLine = vector.size()-1;
      vector.setElementAt(curLine+"",2);
      obj = vector.elementAt(curLine);
      setEnd(((short[])obj)[1]);
      return;
     case L_LEFT://同步 可能多个语句的循环下一步(暂时没有)
      curLine++;
      vector.setElementAt(curLine+"",2);
      runOrder(vector);
      break;
     case L_IF:
      isTrue = getBool(order[3]);
      if(isTrue){
       curLine++;
      }else{
       // False: continue after the ELSE row, or with no ELSE go straight to the closing ENDIF and
       // end the block.
       elseIndex = getElseIndex(vector);
       if(elseIndex==-1){
        curLine = vector.size()-1;
        vector.setElementAt(curLine+"",2);
        obj = vector.elementAt(curLine);
        setEnd(((short[])obj)[1]);
        return;
       }
       curLine = elseIndex+1;
      }
      vector.setElementAt(curLine+"",2);
      runOrder(vector);
      break;
     case L_ELSE:
      // Reaching ELSE means the true branch finished, so the else branch is skipped.
      curLine = vector.size()-1;
      vector.setElementAt(curLine+"",2);
      obj = vector.elementAt(curLine);
      setEnd(((short[])obj)[1]);
      break;
     default:
      parseOrder((short[])obj);
    }
   }
   break;
 }
}

private void initVector(Vector v){
 for (int i = 0; i < v.size(); i++) {
	Object obj = v.elementAt(i);
	switch (i) {
	case 0:break;
	case 1:
		v.setElementAt("0",1);
		break;
	case 2:
		v.setElementAt("3",2);
		break;
	default:
		if (obj instanceof Vector) {
			initVector((Vector) obj);
		} else {
			short[] order = (short[]) obj;
			order[0] = ORDER_READY;
		}
	}
  }
}

/**
 * A row runs only from READY and is set to GO first, so a sync block offering it again each call
 * does not repeat it. Cases ending in break fall to setEnd and finish at once; cases that return
 * hand the path index to Rank.sender and stay GO, holding a step block at that line until setEnd
 * is called with that index.
 */
private void parseOrder(short[] order){
 if(order[0]!=ORDER_READY) return;
 order[0] = ORDER_GO;
 int command = getCommand(order);
 switch(command){
  case e_camera:
   short[] cameraPos = getArray(order[3]);
   Rank.posX = cameraPos[0];
   Rank.posY = cameraPos[1];
   Rank.isMoveScreen = true;
   Rank.sender(this, order[1]);
   System.out.println("Event parseOrder Rank.posX:"+Rank.posX+"  Rank.posY:"+Rank.posY);
   return;
  case e_addEff:
   int type = getInt(order[3]);
   int x = getInt(order[4]);
   int y = getInt(order[5]);
   int isMirror = getInt(order[6])==0?0:1;
   int count = getInt(order[7]);
   int time = getInt(order[8]);
   int layer = getInt(order[9]);
   int flag = getInt(order[10]);
   // Draw level by layer: 0 gives 1000+y, 1 gives 2000, 2 gives 0, and others y+1016, so y=200
   // gives 1200 on layer 0 and 1216 on layer 3.
   int drawLevel = y+1000+16;
   switch(layer){
    case 0:
     drawLevel = 1000+y;
     break;
    case 1:
     drawLevel = 2000;
     break;
    case 2:
     drawLevel = 0;
     break;
   }
   System.out.println("Event parseOrder e_addEff.......... type:"+type);
    Effect.addEffect(x,y,type,isMirror,
      drawLevel,count,flag,0,time);
   break;
  case e_removeEff:
   flag = getInt(order[3]);
   Effect.removeEff(flag);
   break;
  case e_addSEff:
   type = getInt(order[3]);
   // Parameters start one slot later than in e_addEff, with order[4] unread, and layer 0 falls to
   // the default y+1016.
   x = getInt(order[5]);
   y = getInt(order[6]);
   isMirror = getInt(order[7])==0?0:1;
   count = getInt(order[8]);
   time = getInt(order[9]);
   layer = getInt(order[10]);
   flag = getInt(order[11]);
   drawLevel = y+1000+16;
   switch(layer){
    case 1:
     drawLevel = 2000;
     break;
    case 2:
     drawLevel = 0;
     break;
   }
   System.out.println("Event parseOrder e_addSEff.......... type:"+type);
    Effect.addEffect(x,y,type,isMirror,
      drawLevel,count,flag,0,time);
   break;
  case e_flash:
   time = getInt(order[3]);
   int color=getInt(order[4]);
   Engine.setScreenFlash(time,color);
   break;
  case e_shake:
   Engine.shakeTime = getInt(order[3]);
   break;
  case e_showLayer:
   short[] array =  getArray(order[3]);
   // All layers are cleared first, then each listed index within range is switched on; {0,2} shows
   // layers 0 and 2, and a null array hides them all.
   for(int i=0;i<Engine.layer.length;i++)
    Engine.layer[i]=false;
   if(array!=null)
   for(int i=0;i<array.length;i++)
   for(int j=0;j<Engine.layer.length;j++){
    if(array[i]==j){
     Engine.layer[j]=true;
     break;
    }
   }
   break;
  case e_weather:
   Map.weatherId = getInt(order[3]);
   break;
  case s_complete:
   int result = getInt(order[3]);
   // Cast to byte, so 300 is stored as 44; a stored 0 lets run reset the event, any other value
   // keeps it from running again.
   if(sVar>=0)
    Variable.scriptVar[sVar]= (byte)result;


   if (Rank.rankEnd)
   {
    Rank.rankEnd();
   }
   isOver = true;
System.out.println("s_complete!!!!!!!!!!!!!!!!!!!!!");
   break;
  case s_text:
   int iconID = getInt(order[3]);
   int derection = getInt(order[4]);//位置
   // Icon 0 forces position 1.
   if(iconID == 0){
    derection = 1;
   }
   int faceID = getInt(order[5]);
   String title = getString(order[6]);
   String text = getString(order[7]);
   GCanvas.initTalk((byte)iconID,(byte)derection,faceID,title,text,false,false);
   break;
  case s_ctrl:
   Script.isUserCtrl = getBool(order[3]);
   break;
  case s_set:
   String varName = getString(order[3]);
   String valueExp = getString(order[4]);
    Variable.set(varName,valueExp);
   break;
  case s_over:
   Engine.setGameFinish();
   break;
  case s_random:
   int min = getInt(order[4]);
   int max = getInt(order[5]);
   int value = Tools.nextInt(min,max);
   Variable.set(getString(order[3]),value+"");
   break;
  case s_wait:
   waitTime = getInt(order[3]);
   break;
  case s_aside:
   // The text is split on / into separate lines for GCanvas.setInfo.
   String[] info = Variable.splitString(getString(order[3]),"/");
   GCanvas.setInfo(info);
   break;
  case s_choose:
   boolean single = getBool(order[3]);
   String ask = getString(order[4]);
   String[] ansArray = Variable.splitString(getString(order[5]),",");
   GCanvas.initChoose(ask,ansArray,single);
   break;
  case e_mask:
   Rank.isDrawMask = getBool(order[3]);
   // Colors all carry alpha 0x88; a level code other than 0 to 2 leaves maskLevel unchanged.
   switch(getInt(order[4])){
    case 0:
     Rank.maskColor = 0x88000000;
     break;
    case 1:
     Rank.maskColor = 0x88FF0000;
     break;
    default:
     Rank.maskColor = 0x88FFFFFF;
     break;
   }
   switch(getInt(order[5])){
    case 0:
     Rank.maskLevel = 0;
     break;
    case 1:
     Rank.maskLevel = 3000;
     break;
    case 2:
     Rank.maskLevel = 5000;
     break;
   }
   break;
  case s_payPoint:
   int pointID = getInt(order[3]);
    if(Message.canSendAgian(pointID)){
     Rank.initPayPoint();
   }
   break;
  case s_reset:
   flag = getInt(order[3]);
   // Resets another event by index into Script.gEvents: its completion value is cleared so its run
   // no longer skips it, and its tree returns to READY.
   if(Script.gEvents[flag].sVar>=0)
    Variable.scriptVar[Script.gEvents[flag].sVar] = 0;
   Script.gEvents[flag].initVector(Script.gEvents[flag].vRoot);
   break;
  case s_textArea:
   String contents =getString(order[3]);
   int num = getInt(order[4]);

   break;
  case g_newPath:
  	int pathNum = getInt(order[3]);
  	Rank.path = new short[pathNum][][];
  	break;
  case g_setPath:
   int pathId = getInt(order[3]);
   short[] posArray = getArray(order[4]);
   Rank.setPath(pathId,posArray);
    Rank.initMoveData(new short[]{0});
    Rank.initStartSprite();
    Rank.resetRankButton();
    // The selection starts at the first point of path 0; both coordinates go through
    // Map.getFullTileX, with 40 added to y, and are copied into the static posX and posY.
    Rank.slcFloorX = Map.getFullTileX(Rank.path[0][0][0]);
    Rank.tempSlcFoorX = Rank.slcFloorX;
    posX = Rank.tempSlcFoorX;
    Rank.slcFloorY =Map.getFullTileX(Rank.path[0][0][1])+40;
    Rank.tempSlcFoorY = Rank.slcFloorY;
    posY = Rank.tempSlcFoorY;
  	break;
  case g_initEnemys:
  	int enemyID = getInt(order[3]);
  	int enemyNum = getInt(order[4]);
  	int pathIndex = getInt(order[5]);
  	Rank.addEnemy(enemyID, enemyNum, pathIndex);
    break;
  case g_createEnemys:
    Rank.sender(this, order[1]);
  	Rank.createEnemy();
    Rank.startBeginRun();
  	return;
  case g_showMovePath:
   Rank.sender(this, order[1]);
   Rank.showStart = true;
   Rank.showStartTime = 0;
   break;
  case g_showEnemyInfo:
   int infoID = getInt(order[3]);
   switch(infoID){
    case 0:
     Rank.initBossRemind();
     break;
      case 1:
     Rank.initEnemyRemind();
     break;
      case 2:
       Rank.sender(this, order[1]);
       Rank.initLastWave();
       return;
   }
   break;
   case g_run:
    Rank.sender(this,order[1]);
    Rank.showEnemy = true;
    Rank.running = true;
    Rank.initChangeRank();
    return;
   case g_rankEnd :
     Rank.rankEnd = true;
   break;
  case g_showTower:
   pointID = getInt(order[3]);
   Rank.initShowTower(pointID);
   break;
  case t_setButtonVisible:     //1.箭头　   
    boolean bVisible = getBool(order[3]);
    
    short[] butIds = getArray(order[4]);
    
    // Every button whose id appears in butIds takes the flag; ids with no button are ignored.
    for(int i = 0;i<UI.getButtonSize();i++){
     for(int j = 0;j<butIds.length;j++)
      if(UI.getButton(i).id==butIds[j]){
       UI.getButton(i).visible = bVisible;
      }
    }
    break;
    case t_showDialogue: //2.文字
     Rank.dialogueIndex =(byte)getInt(order[3]);
     short pos[] = getArray(order[4]);
     // pos needs at least six entries: two for the dialogue position and four passed to
     // sysBn[0].init.
     Rank.dialoguePos[0] = pos[0];
     Rank.dialoguePos[1] = pos[1];
     Engine.sysBn[0].init(0, pos[2], pos[3], pos[4], pos[5], 0);
System.out.println("Event t_showDialogue");
       break;
    case t_showDialogueHead: //2.文字     
     Rank.showHead = getBool(order[3]);
       break;
    case t_gesture: //3.手势
     Rank.gestureType = (byte) getInt(order[3]);
     short[] splite = getArray(order[4]);
     // Copies gesturePos.length values, so splite must be at least that long.
     for ( int i = 0; i < Rank.gesturePos.length; i++ )
      Rank.gesturePos[i] = splite[i];
     Rank.isGesture = true;
     Rank.gestureIndex = 0;
     break;
    case t_checkCreate://4.和5.创建判断
     Rank.towerName = getString(order[3]);
     Rank.createPos =getArray(order[4]);
     Rank.isCheckCreated = true;
     Rank.sender(this,order[1]);
     return;
    case t_setCreatePiont:  //6.创建点
     short[] area = getArray(order[3]);
     int areaLen = area.length/2;

     break;
    case t_showLabel:    //7.标签
     Rank.isDrawLabel = getBool(order[3]);
     Rank.labelIndex = (byte)getInt(order[4]);
    break;
    case t_checkReleated:      //8.下一关判断
     Rank.releasedButtonId = (short)getInt(order[3]);
     Rank.checkReleased = true;
     Rank.sender(this,order[1]);
     return;
    case t_addRes:     //9.资源给予    
     short[] resIds = getArray(order[3]);
     // Money is replaced by entry 0 rather than added, entry 1 is unread, and entry 2 is added to
     // home HP and capped: 8 plus 5 with a maximum of 10 gives 10.
     Rank.money = resIds[0];
     Rank.curHomeHp +=resIds[2];
     Rank.curHomeHp = Math.min(Rank.curHomeHp, Rank.homeHpMax);
     break;
    case t_setButtonHold:  //10.设置按钮可出手
     bVisible = getBool(order[3]);
     butIds = getArray(order[4]);
     for(int i = 0;i<UI.getButtonSize();i++){
     for(int j = 0;j<butIds.length;j++)
     if(UI.getButton(i).id==butIds[j]){
     UI.getButton(i).isHold = bVisible;
     }
     }
     break;
   
    case t_setSelectPos:  //11.指定点出手
     Rank.appoint = new short[2];
     Rank.appoint = getArray(order[3]);
     // A point of 0,0 clears the restriction by setting appoint to null.
     if (Rank.appoint[0] == 0 && Rank.appoint[1] == 0)
     {
      Rank.appoint = null;
     }
     break;
    case t_checkSelected:   //12.检测是否选择了指定点  
     Rank.checkSelected = true;
     Rank.sender(this,order[1]);
     return;
     
    case t_checkRes:      //13.检测给予的资源是否一样
     Rank.isCheckRes = true;     
     Rank.res[0] = (short)getInt(order[3]);
     Rank.res[1] = (short)getInt(order[4]);
     Rank.res[2] = (short)getInt(order[5]);
     Rank.sender(this,order[1]);
     return;
    case t_setSoldier:    //14.士兵激活       
     int id = getInt(order[3]);
     int status = getInt(order[4]);
     // Status is narrowed to byte when stored.
     Engine.soldierActivateStatus[id] = (byte)status;
     break;
    
    case g_createTower:  //16.创建固定点
     id = getInt(order[3]);
     pos = getArray(order[4]);
     Rank.createSomeTower(id, pos);
     break;
    
    case t_teach:   //17.教学
     int page = getInt(order[3]);
     int place = getInt(order[4]);
     Rank.initTeach(page,place);
     Rank.sender(this,order[1]);
     return;

 }
 // Marks the row finished and advances its enclosing blocks.
 setEnd(order[1]);
}

/**
 * Only records the target and raises isChangeMap; changeMap later passes just mapID on, and
 * nothing here clears the flag.
 */
public static void toMap(int mapID,int posX,int posY,int dir){
 Event.mapID = mapID;
 Event.posX = posX;
 Event.posY = posY;
 Event.dir = dir;
 Event.isChangeMap = true;
}

public static void changeMap(){
 Engine.setRankEnd(mapID);
}

/**
 * The command sits at element 2, after the state and path index added by addElement.
 */
private int getCommand(short[] script){
 return getOrder(script[2]);
}

/**
 * Runs the tree once with no condition check and no reset, returning true once the root block has
 * ended.
 */
public boolean runInitEvent() throws Exception{
 runOrder(vRoot);
 if(Variable.getIntValue(((String)vRoot.elementAt(1)))==ORDER_END){
  return true;
 }
 return false;
}
}

/*
 * Loads a tile map of one or more byte layers from a packed resource, scrolls the view toward a
 * tracked point, and draws the view through a wrap-around off-screen buffer. Most state is static,
 * so layer data, tile sizes and the scroll offset setOffX/setOffY are shared by every instance and
 * by the static lookup helpers. createMap has to run first: it frees the old map, allocates the
 * buffer, reads layers and decorations, then resets the decoration offset. moveSrceen steps the
 * offset toward a point, and panit then repaints only the newly exposed tile rows and columns in
 * the buffer before copying it to the screen. When a scripted screen move reaches its target, the
 * waiting Event is told through finish.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Map {

   /**
    * Screen size shared by every instance; only the constructor writes it, and clamping, clipping
    * and buffer sizing all read it.
    */
   static int screenWidth;
   static int screenHeight;
   /**
    * createMapBuff sets this to 40, then each layer header read in loadMap overwrites it, so the
    * last layer's size wins.
    */
   static byte tileWidth;                    //瓦片宽
   static byte tileHight;                    //瓦片高
   static int mapSize_width;                //地图宽度， 单位：块
   static int mapSize_hight;                //地图高度
   /**
    * Pixel size derived in loadMap as tiles times tile size; for example, 30 tiles of 40 px give
    * 1200.
    */
   static int mapW;                        //地图宽度 单位：像素
   static int mapH;                        //地图高度
   static int setOffX;                        //设置的地图偏移x坐标
   static int setOffY;                        //设置的地图偏移y的坐标
   static byte sceneState;                    //移动屏幕时的状态

   static final byte SS_STOP = 0;
   static final byte SS_MOVE = 1;
   /**
    * Largest step in pixels that moveSrceen moves the offset on each axis per call.
    */
   public static final byte SCEEN_MOVE = 17;
   int posX;                                //当前x坐标
   int posY;                                //当前y坐标
   /**
    * Screen position where the tracked point should end up: the target offset is the point minus
    * this value.
    */
   static int adjustX;                        //调整X坐标
   static int adjustY;                        //调整y坐标
   /**
    * When set, moveSrceen calls finish once the offset reaches its target for the given point.
    */
   static boolean isMoveScreen;
   Event event;
   short pathIndex;

   /**
    * One byte array per layer, stored column by column (index = column * mapSize_hight + row). The
    * low 6 bits pick the tile, bits 6-7 its transform, and -1 marks an empty tile.
    */
   static byte[][] mData;
   static short[][] mProperties;    //地图属性数据
   static String[][] mName;    //地图属性名称
   static int layer;        //地图层数
   // 物件数据下标
   public final static byte ITEM_TYPE = 0;
   public final static byte ITEM_X = 1;
   public final static byte ITEM_Y = 2;
   public final static byte ITEM_TR = 3;

   // 物件（装饰物、碰撞）属性
   public final static byte OBJ_ID = 0;
   public final static byte OBJ_IMG = 1;
   public final static byte OBJ_DL = 2;
   public final static byte OBJ_ADDX = 3;
   public final static byte OBJ_ADDY = 4;
   public final static byte OBJ_W = 5;
   public final static byte OBJ_H = 6;

   /**
    * getObjIndex reads objData and Rank.initDeck receives it; decData holds placed decoration rows
    * only while loadDecorationDat runs.
    */
   static short[][] objData;     // 装饰物、碰撞对象属性
   static short[][] decData;

   /**
    * Maps a draw-layer code to a base depth: 0 to 0, 1 to 1000, 2 to 2000, and any other code to
    * 8000.
    */
   public static short getLayer(int dl) {
       switch (dl) {
           case 0:
               return 0;
           case 1:
               return 1000;
           case 2:
               return 2000;
           default:
               return 8000;
       }
   }

   /**
    * Screen size goes into static fields, so creating another Map changes it for all instances;
    * the scroll offset starts at the origin.
    */
   public Map(int sw, int sh) {
       screenWidth = sw;
       screenHeight = sh;
       setOff(0, 0);
   }

   /**
    * Drops the buffer and the layer data, so createMapBuff must allocate a new buffer; also resets
    * weather and asks the VM to collect.
    */
   public void free() {

       mapBuffer = null;
       mData = null;
       mProperties = null;
       mName = null;
       weatherId = 0;
       weatherIndex = 0;
       System.gc();
   }

   /**
    * Eases the offset toward (x - adjustX, y - adjustY): a gap above 17 px moves exactly 17, and a
    * smaller gap snaps to the target. For example, adjustX 120, x 400, setOffX 200 gives a gap of
    * 80, so setOffX becomes 217.
    */
   public void moveSrceen(int x, int y) {
       if (Math.abs(x - setOffX - adjustX) > SCEEN_MOVE) {
           if (x - setOffX >= adjustX) {
               setOffX += SCEEN_MOVE;
           } else {
               setOffX -= SCEEN_MOVE;
           }
       } else {
           setOffX = (short) (x - adjustX);
       }
       // Clamps to the map: the offset never goes below 0 or past mapW - screenWidth, so the right
       // edge stays on the map.
       setOffX = (short) Math.max(setOffX, 0);
       int w = mapW;
       if (w >= screenWidth) {
           setOffX = (short) Math.min(setOffX, w - screenWidth);
       } else {
           // A map narrower than the screen is centred with a negative offset that overrides the
           // clamp above; for example, mapW 200 on a 240 screen gives -20.
           setOffX = (w - screenWidth) / 2;
       }

       if (Math.abs(y - setOffY - adjustY) > SCEEN_MOVE) {
           if (y - setOffY >= adjustY) {
               setOffY += SCEEN_MOVE;
           } else {
               setOffY -= SCEEN_MOVE;
           }
       } else {
           setOffY = (short) (y - adjustY);
       }
       setOffY = (short) Math.max(setOffY, 0);
       int h = mapH;
       if (h >= screenHeight) {
           setOffY = (short) Math.min(setOffY, h - screenHeight);
       } else {
           setOffY = (h - screenHeight) / 2;
       }

       // Completion is tested after clamping, so a target beyond the map edge still counts as
       // reached once the clamped offset matches.
       if (isMoveScreen && checkMoveScreen(x, y)) {
           isMoveScreen = false;
           finish();
       }
   }

   /**
    * Computes the clamped offset that moveSrceen would snap to for this point and reports whether
    * the current offset already equals it on both axes.
    */
   public static boolean checkMoveScreen(int x, int y) {
       int targetOffX = (short) (x - adjustX);
       targetOffX = (short) Math.max(targetOffX, 0);
       int w = mapW;
       if (w >= screenWidth) {
           targetOffX = (short) Math.min(targetOffX, w - screenWidth);
       } else {
           targetOffX = (short) (w - screenWidth) / 2;
       }

       int targetOffY = (short) (y - adjustY);
       targetOffY = (short) Math.max(targetOffY, 0);
       int h = mapH;
       if (h > screenHeight) {
           targetOffY = (short) Math.min(targetOffY, h - screenHeight);
       } else {
           targetOffY = (h - screenHeight) / 2;
       }
       return setOffX == targetOffX && setOffY == targetOffY;
   }

   /**
    * Stores the event to notify and the path index to pass back when the screen move ends.
    */
   public void sender(Event event, short pathIndex) {
       this.event = event;
       this.pathIndex = pathIndex;
   }

   /**
    * Notifies the stored event once and then clears it, so further calls do nothing until sender
    * is called again.
    */
   public void finish() {
       if (event != null) {
           event.setEnd(pathIndex);
           event = null;
       }
   }

   /**
    * Order matters: free nulls the buffer so createMapBuff allocates one, sized from 40 px tiles
    * before loadMap replaces the tile size with the file's.
    */
   public void createMap(String mapDat, String decDat) throws IOException {
       free();
       createMapBuff();
       loadMapDat(mapDat);
       loadDecorationDat(decDat);
       initWeather();
       offsetY = offsetX = 0;
   }

   /**
    * Reads this map's decoration rows from the deck pack, builds Rank.deck from them and objData,
    * loads their images, then releases the rows.
    */
   void loadDecorationDat(String decDat) throws IOException {
       decData = Data.readArray("/data/deck.pak", decDat);
       Rank.initDeck(decData, objData);
       loadDeckImg();
       decData = null;
   }

   /**
    * Reads the layers, then passes the per-layer names to Tools.createImage.
    */
   void loadMapDat(String mapDat) {
       loadMap(mapDat);
       Tools.createImage(mName);
   }

   /**
    * 读取地图文件
    */
   public void loadMap(String file) {
       // Positions the stream at the named entry; -1 means the entry was not found.
       DataInputStream dis = Tools.openFile("/data/map.pak");
       int fileLen = Data.searchFile(dis, file);

       try {
           if (fileLen == -1) {
               System.out.println("/data/map.pak文件不在~~~~");
               dis.close();
               return;
           } else {
               // Layout: an unsigned layer count, then for each layer an unsigned width and height
               // in tiles, a signed tile width and height, width*height tile bytes, a short entry
               // count, and for each entry a length-prefixed name plus a short property.
               layer = bToi(dis.readByte());
               mData = new byte[layer][];
               mProperties = new short[layer][];
               mName = new String[layer][];
               for (int i = 0; i < layer; i++) {
                   // The size fields are shared, so each layer overwrites them and the last
                   // layer's values remain.
                   mapSize_width = bToi(dis.readByte());
                   mapSize_hight = bToi(dis.readByte());
                   tileWidth = dis.readByte();
                   tileHight = dis.readByte();
                   mapW = mapSize_width * tileWidth;
                   mapH = mapSize_hight * tileHight;
                   int size = mapSize_width * mapSize_hight;
                   mData[i] = new byte[size];
                   dis.readFully(mData[i]);
                   int len = dis.readShort();
                   mName[i] = new String[len];
                   mProperties[i] = new short[len];
                   for (int j = 0; j < len; j++) {
                       int nameLen = dis.readByte();
                       byte[] names = new byte[nameLen];
                       dis.readFully(names);
                       mName[i][j] = new String(names);
                       mProperties[i][j] = dis.readShort();
                   }
               }
               dis.close();
           }
       } catch (IOException ex) {
           System.out.println("************* Read Map Error !!! ******************");
           try {
               dis.close();
           } catch (IOException e) {
           }
       }
   }

   /**
    * Centre of the tile that contains x; for example, with tile width 40 and x 95: 95/40 = 2, and
    * 2*40 + 20 = 100.
    */
   static int getFullTileX(int x) {
       return x / tileWidth * tileWidth + tileWidth / 2;
   }

   static int getFullTileY(int y) {
       return y / tileHight * tileHight + tileHight / 2;
   }

   /**
    * Does nothing until a map is loaded; the tiles come from the scrolling buffer, and the
    * foreground is then drawn on top.
    */
   public void panit(Graphics g) {
       if (mData == null) return;
       drawMapBuffer(g, setOffX, setOffY);
       drawMapFG(); //画前景
   }

   /***画四边的挡路*/
   public void drawSideMap() {
       // The season picks border image 75 to 78. With no matching season, the window index in
       // groups of three picks it instead: 0-2 give 75, 3-5 give 76, and so on.
       int verCount = 4;
       int imageIndex = 75;
       if (Engine.gameSeason == Engine.GS_SUMMER) {
           imageIndex = 76;
       } else if (Engine.gameSeason == Engine.GS_AUTUMN) {
           imageIndex = 77;
       } else if (Engine.gameSeason == Engine.GS_WINTER) {
           imageIndex = 78;
       } else if (Window.windowIndex / 3 == 0) {
           imageIndex = 75;
       } else if (Window.windowIndex / 3 == 1) {
           imageIndex = 76;
       } else if (Window.windowIndex / 3 == 2) {
           imageIndex = 77;
       } else if (Window.windowIndex / 3 == 3) {
           imageIndex = 78;
       }
       // Queues five images 80 px apart at x 0 and at x 160, then thirteen images 19 px apart at y
       // 0 and y 320, all shifted by the scroll offset. The second image of each pair passes
       // different flag bytes to Tools.addImage.
       for (int i = 0; i < verCount + 1; i++) {
           Tools.addImage(0, imageIndex, 0 + setOffX, 0 + i * 80 + setOffY, (byte) 0, (byte) 0, 0);
           Tools.addImage(0, imageIndex, 160 + setOffX, 0 + i * 80 + setOffY, (byte) 0, (byte) 1, 0);
       }

       int horCount = 12;
       for (int i = 0; i < horCount + 1; i++) {
           Tools.addImage(0, 74, 0 + i * 19 + setOffX, 0 + setOffY, (byte) 0, (byte) 0, 0);
           Tools.addImage(0, 74, 0 + i * 19 + setOffX, 320 + setOffY, (byte) 2, (byte) 2, 0);
       }
   }

   public void drawMapBG(Graphics g) {
       // Clears the whole canvas to black.
       g.setColor(0x00000000);
       g.fillRect(0, 0, GCanvas.SCREEN_WIDTH, GCanvas.SCREEN_HEIGHT);
   }

   /**
    * 画前景（天气）
    */
   public void drawMapFG() {
       drawWeather();
   }

   // 绘制四边的黑边
   private void drawBlackSide() {
       // Each bar is half the unused width or height when the map is smaller than the screen,
       // queued at level 3000; for example, screen 240 and mapW 200 give a 20 px bar on each side.
       int sideW = (screenWidth - mapW) / 2;
       int sideH = (screenHeight - mapH) / 2;
       if (sideW > 0) {
           //左右
           Tools.addRect(setOffX, setOffY, sideW, screenHeight, true, (byte) 0, 0, 3000);
           Tools.addRect(setOffX + mapW + sideW, setOffY, sideW, screenHeight, true, (byte) 0, 0, 3000);
       }

       if (sideH > 0) {
           //上下
           Tools.addRect(setOffX, setOffY, screenWidth, sideH, true, (byte) 0, 0, 3000);
           Tools.addRect(setOffX, setOffY + mapH + sideH, screenWidth, sideH, true, (byte) 0, 0, 3000);
       }
   }

   //装饰物处理

   //根据ID取得装饰物所在下标
   static int getObjIndex(int id) {
       // Linear scan of objData that returns the first row whose id matches, or -1 if none does.
       for (int i = 0; i < Map.objData.length; i++)
           if (Map.objData[i][Map.OBJ_ID] == id) return i;
       return -1;
   }

   /**
    * Depth for a decoration: code 0 is pinned to 0, code 1 sorts by y above 1000, code 2 is pinned
    * to 3000, and code 3 sorts by y + 982, placing it 18 below code 1 at the same y. Other codes
    * use plain y; for example, code 1 at y 150 gives 1150.
    */
   static int getDeckDrawLevel(int dl, int y) {
       int drawLevel = y;
       switch (dl) {
           case 0:
               drawLevel = 0;
               break;
           case 1:
               drawLevel = (y + 1000);
               break;
           case 2:
               drawLevel = 3000;
               break;
           case 3:
               drawLevel = (y + 1000 - 18);
               break;
       }
       return drawLevel;
   }

   public void drawDecorations() {
       if (decData == null) {
           return;
       }
       for (int i = 0; i < decData.length; i++) {
           short type = decData[i][ITEM_TYPE];
           // Positions are shifted by the decoration offset, which createMap resets to zero.
           short x = (short) (decData[i][ITEM_X] + offsetX);
           short y = (short) (decData[i][ITEM_Y] + offsetY);
           byte trans = (byte) decData[i][ITEM_TR];
           int objIndex = getObjIndex(type);
           if (objIndex != -1) {
               short addx = objData[objIndex][OBJ_ADDX];
               short addy = objData[objIndex][OBJ_ADDY];
               short img = objData[objIndex][OBJ_IMG];
               short dl = objData[objIndex][OBJ_DL];      // 绘图层

               // Codes -2 and -1 pin to 0, 0 sorts by y above 1000, 2 pins to 3000, and any other
               // code sorts by plain y; these codes differ from the ones getDeckDrawLevel uses.
               short drawLevel = y;
               switch (dl) {
                   case -2:
                       drawLevel = 0;
                       break;
                   case -1:
                       drawLevel = 0;
                       break;
                   case 0:
                       drawLevel = (short) (y + 1000);
                       break;
                   case 2:
                       drawLevel = 3000;
                       break;
               }

               int index = 0;
               // 特殊
               switch (objIndex) {
                   default:
                       {
                           // Several image ids are folded onto one shared image before drawing;
                           // for example, 5 and 7 both draw image 6, and unlisted ids draw as they
                           // are.
                           if (img == 2) img = 1;
                           if (img == 4) img = 3;
                           if (img == 5 || img == 7) img = 6;
                           if (img == 8 || img == 9) img = 10;
                           if (img == 13) img = 11;
                           if (img == 14) img = 12;
                           if (img == 15 || img == 16) img = 17;
                           if (img == 19 || img == 20) img = 18;
                           if (img == 21) img = 22;
                           if (img == 23) img = 24;
                           if (img == 25 || img == 27) img = 26;
                           if (img == 28 || img == 30) img = 29;
                           if (img == 31) img = 32;
                           if (img == 33) img = 34;
                           if (img == 36 || img == 37) img = 35;
                           if (img == 39 || img == 40) img = 38;
                           if (img == 42 || img == 43) img = 41;
                           if (img == 45 || img == 46) img = 44;
                           // Queued in image group 2, the group loadDeckImg fills, at the record
                           // position plus the object's offset.
                           Tools.addImage(2, img, x + addx, y + addy, (byte) 2, trans, drawLevel);
                       }
                   break;
               }
           }
       }
   }

   // 装饰物资源装载
   void loadDeckImg() {
       // Collects each distinct image index used by Rank.deck as a string, in first-seen order,
       // and loads them all into group 2 in one call. contains compares strings by value, so
       // repeats are skipped.
       if (decData == null) return;
       String imgName;
       // 装入Deck图片列表
       Vector v = new Vector();
       for (int i = 0; i < Rank.deck.length; i++) {
           imgName = Rank.deck[i].imgIndex + "";
           if (!v.contains(imgName)) v.addElement(imgName);
       }
       String[] str = new String[v.size()];
       v.copyInto(str);
       v = null;
       Tools.loadImages(2, str);
   }

   /**
    * The weather id is static and free resets it to 0.
    */
   static int weatherId = 0;
   int weatherIndex;

   void initWeather() {
       switch (weatherId) {
       }
   }

   void drawWeather() {
       switch (weatherId) {
       }
   }

   /**
    * Shift added to decoration and drawTile positions; createMap sets both to 0.
    */
   static int offsetX;
   static int offsetY;

   /**
    * Sets the scroll offset directly, without the clamping that moveSrceen applies.
    */
   public static void setOff(int x, int y) {
       setOffX = x;
       setOffY = y;
   }

   public boolean canRun(int x, int y) {
       return true;
   }

   /**
    * Converts pixel coordinates to the column-major tile index; for example, 40 px tiles, 10 rows,
    * x 85 and y 130 give 2*10 + 3 = 23. An out-of-range index returns -1, the same value as an
    * empty tile.
    */
   public static byte inMapData(int x, int y, int index) {
       int n = (x / tileWidth * mapSize_hight) + y / tileHight;
       if (n < 0 || n >= mData[index].length) return -1;
       return mData[index][n];
   }

   public static void setMapData(int x, int y, int index) {
       // Marks the tile at this pixel position empty (-1) with no range check, so an index outside
       // the layer throws ArrayIndexOutOfBoundsException.
       int n = (x / tileWidth * mapSize_hight) + y / tileHight;
       mData[index][n] = -1;
   }

   /**
    * 取地图数据的变形方式
    */
   public static int getTrans(int v) {
       // A negative byte sign-extends and the mask keeps two bits; for example, 0xC5 gives 3.
       return ((v >> 6) & 0x0003); //     二个位
   }

   /**
    * 取地图数据的第二索引
    */
   public static int get2nd(int v) {
       // Shifting left 1 and then right 7 leaves bit 6 of v in bit 0; for example, 0x40 gives 1.
       return ((v << 1) >> 7) & 0x0001;//  一个位
   }

   /**
    * 取地图数据，只得到低位
    */
   public static int getLow(int v) {
       // Tile number in 0..63; for example, byte 0xC5 gives 5.
       return (v & 0x003f); //        六个位
   }

   /**
    * Reads a byte as unsigned, so -1 becomes 255 and counts up to 255 load correctly.
    */
   static int bToi(byte value) {
       int i = value;
       if (value < 0) i += 256;
       return i;
   }

   public static int getIndex(int v) {
       return (v & 0x3f);
   }

   /**
    * Tile number at a pixel position; an empty or out-of-range tile (-1) yields 63.
    */
   public int getIndex(int x, int y, int index) {
       return getIndex(inMapData(x, y, index));
   }

   // 空瓦片返回-1，否则返回0
   private int repaint(int data, int layer) {
       if (data == -1) return -1;
       return 0;
   }

   /**
    * 画地图
    */
   public void drawTile() {
       // Queues the tiles in view for every layer through Tools instead of using the buffer; n is
       // the tile at the top-left of the view.
       Engine.drawColorScreenBG(0, 0);
       int n = 0, lev;
       int x, y;
       int i, j;
       int tileIndex, tileState;
       n = (setOffX / tileWidth * mapSize_hight) + setOffY / tileHight;

       // 粗略剪切
       int nw = screenWidth / tileWidth + 2;
       int nh = screenHeight / tileHight + 2;
       for (j = 0; j < nw; j++) {
           int s = n + j * mapSize_hight;
           for (i = s; i < s + nh; i++) {
               if (i >= mData[0].length || i < 0) continue;
               // Column-major index back to pixels: i / rows gives the column and i % rows gives
               // the row.
               x = offsetX + i / mapSize_hight * tileWidth;
               y = offsetY + i % mapSize_hight * tileHight;
               for (int k = 0; k < layer; k++) {
                   tileIndex = getLow(mData[k][i]);
                   tileState = repaint(mData[k][i], k);
                   lev = 0;
                   switch (tileState) {
                       case 0:
                           Tools.addImage(Tools.mapGroup + k, tileIndex, x, y, 0, 0, tileWidth, tileHight,
                                   (byte) 0, (byte) getTrans(mData[k][i]), lev);
                           break;
                   }
               }
           }
       }
   }

   //地图缓存
   Image mapBuffer;                                //地图缓存
   /**
    * The buffer is a ring of tiles: map column c lands at (c * tileWidth) mod bufferWidth, and
    * rows work the same way.
    */
   int bufferWidth;                                //缓冲图片宽
   int bufferHeight;                               //缓冲图片高
   Graphics bufferG;
   /**
    * True until drawMapBuffer has filled the whole buffer; createMapBuff sets it.
    */
   boolean isBufferNull;
   /**
    * Tile range the buffer currently holds, used to repaint only the edge that a scroll exposes.
    */
   int lastStartX, lastStartY, lastEndX, lastEndY; //上次窗口大小

   void createMapBuff() {
       isBufferNull = true;
       if (mapBuffer == null) {
           tileWidth = 40;
           tileHight = 40;
           // Screen size rounded up to whole tiles plus one spare tile; for example, 240x320 with
           // 40 px tiles gives 280x360, so a view that straddles tiles still fits without overlap.
           bufferWidth = ((screenWidth + tileWidth - 1) / tileWidth + 1) * tileWidth;
           bufferHeight = ((screenHeight + tileHight - 1) / tileHight + 1) * tileHight;
           mapBuffer = Image.createImage(bufferWidth, bufferHeight);
           bufferG = mapBuffer.getGraphics();
       }
   }

   //缓冲刷新
   void drawBuffer(Graphics g, int clipX, int clipY, int clipW, int clipH, int x, int y) {
       if (mapBuffer != null) {
           // Clips to the target rectangle and shifts the buffer so its point (clipX, clipY) lands
           // at (x, y), then restores the full-screen clip.
           g.setClip(x, y, clipW, clipH);
           g.drawImage(mapBuffer, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
           g.setClip(0, 0, screenWidth, screenHeight);
       } else {
           g.setClip(0, 0, screenWidth, screenHeight);
       }
   }

   //使用缓存绘制地图
   void drawMapBuffer(Graphics g, int setOffX, int setOffY) {
       // Tile range in view: endX adds the screen width in tiles rounded up, so the range spans
       // one more column than fits exactly. For example, 240 / 40 gives 7 columns, which is 280
       // px, the buffer width.
       int startX = setOffX / tileWidth, endX = startX + (screenWidth + tileWidth - 1) / tileWidth;
       int startY = setOffY / tileHight, endY = startY + (screenHeight + tileHight - 1) / tileHight;

       //起始更新缓冲
       if (isBufferNull) {
           isBufferNull = false;
           updateBuffer(bufferG, startX, startY, endX, endY);
           lastStartX = startX;
           lastStartY = startY;
           lastEndX = endX;
           lastEndY = endY;
       }

       //更新列缓冲
       if (lastStartX != startX) {
           int fromX, toX;
           if (lastStartX < startX) {
               fromX = lastEndX + 1;
               toX = endX;
           } else {
               fromX = startX;
               toX = lastStartX - 1;
           }
           updateBuffer(bufferG, fromX, startY, toX, endY);
           lastStartX = startX;
           lastEndX = endX;
       }

       //更新行缓冲
       if (lastStartY != startY) {
           int fromY, toY;
           if (lastStartY < startY) {
               fromY = lastEndY + 1;
               toY = endY;
           } else {
               fromY = startY;
               toY = lastStartY - 1;
           }
           updateBuffer(bufferG, startX, fromY, endX, toY);
           lastStartY = startY;
           lastEndY = endY;
       }

       // Where the screen edges fall inside the ring; a right edge below the left edge means the
       // view wraps past the buffer edge.
       int bufLeft = setOffX % bufferWidth, bufTop = setOffY % bufferHeight;
       int bufRight = (setOffX + screenWidth) % bufferWidth, bufBottom = (setOffY + screenHeight) % bufferHeight;

       //Canvas 分4中情況絵制
       if (bufRight > bufLeft) {
           if (bufBottom > bufTop) drawBuffer(g, bufLeft, bufTop, screenWidth, screenHeight, 0, 0);
           else {
               drawBuffer(g, bufLeft, bufTop, screenWidth, screenHeight - bufBottom, 0, 0);
               drawBuffer(g, bufLeft, 0, screenWidth, bufBottom, 0, screenHeight - bufBottom);
           }
       } else {
           if (bufBottom > bufTop) {
               drawBuffer(g, bufLeft, bufTop, screenWidth - bufRight, screenHeight, 0, 0);
               drawBuffer(g, 0, bufTop, bufRight, screenHeight, screenWidth - bufRight, 0);
           } else {
               drawBuffer(g, bufLeft, bufTop, screenWidth - bufRight, screenHeight - bufBottom, 0, 0);
               drawBuffer(g, bufLeft, 0, screenWidth - bufRight, bufBottom, 0, screenHeight - bufBottom);
               drawBuffer(g, 0, bufTop, bufRight, screenHeight - bufBottom, screenWidth - bufRight, 0);
               drawBuffer(g, 0, 0, bufRight, bufBottom, screenWidth - bufRight, screenHeight - bufBottom);
           }
       }
   }

   //创建更新窗口大小后的缓冲
   void updateBuffer(Graphics g, int startX, int startY, int endX, int endY) {
       int tileData, tileIndex, transData;
       // Start positions in the ring are wrapped by modulo, then by subtraction as each tile
       // advances.
       int y = startY * tileHight % bufferHeight;
       for (int i = startY; i <= endY; i++) {
           int x = startX * tileWidth % bufferWidth;
           for (int j = startX; j <= endX; j++) {
               for (int k = 0; k < layer; k++) {
                   // inMapData takes pixels, so tile coordinates are scaled back up.
                   tileData = Map.inMapData(j * tileWidth, i * tileHight, k);
                   tileIndex = getIndex(tileData);
                   transData = getTrans(tileData);
                   // Non-empty tiles draw image id (mapGroup + layer) * 600 + tile number. An
                   // empty base-layer cell is filled black so stale buffer content is cleared,
                   // while an empty upper layer leaves the lower tile visible.
                   if ((byte) tileData != -1) {
                       g.setClip(x, y, tileWidth, tileHight);
                       Tools.drawClipImage(g, (Tools.mapGroup + k) * 600 + tileIndex, x, y, 0, 0, tileWidth, tileHight, (byte) 0, transData, 0);
                       g.setClip(0, 0, bufferWidth, bufferHeight);
                   } else if (k == 0) {
                       g.setClip(x, y, tileWidth, tileHight);
                       g.setColor(0x00000000);
                       g.fillRect(x, y, tileWidth, tileHight);
                       g.setClip(0, 0, bufferWidth, bufferHeight);
                   }
               }
               x += tileWidth;
               if (x >= bufferWidth) x -= bufferWidth;
           }
           y += tileHight;
           if (y >= bufferHeight) y -= bufferHeight;
       }
   }
}

/*
 * Stores save data in one record store, named by rmsName, that every method opens and closes
 * around each access. initDB creates records 1 and 2 as four zero bytes and record 3 as the SMS
 * counts. readDB and writeDB must then keep their field order in step on record 1. readSmsDB and
 * writeSmsDB copy Message.PPData raw into record 3. The slot-based overloads and the short[][]
 * helpers add a length-prefixed array format.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * 存在于rms中的东西，一般都是这里的东西
 */
public final class Record {
	static String rmsName="sg_zwdzxgs";
	static byte RECORDMAX=2;
	
	/**
	 * Month, day, hour and minute per slot; Calendar.MONTH is zero-based, hence +1, and each value
	 * fits in a byte.
	 */
	static byte[][] saveTime = new byte[RECORDMAX][4];// 0月1日2时3分
	static String[] saveMapName=new String[RECORDMAX];
	
	static final String filename="songgetdrecord";
	
	static void setRecordInfo(int recordId){
		Calendar cal=Calendar.getInstance();
		saveTime[recordId][0]=(byte)(cal.get(Calendar.MONTH)+1);
		saveTime[recordId][1]=(byte)(cal.get(Calendar.DATE));
		saveTime[recordId][2]=(byte)(cal.get(Calendar.HOUR_OF_DAY));
		saveTime[recordId][3]=(byte)(cal.get(Calendar.MINUTE	));
	}
	
	/**
	 * Runs only on an empty store, so ids come out as 1, 2 and 3 in order. Message.PPData must
	 * already be loaded, since record 3 takes its length.
	 */
	public static void initDB() {
		openDB();
		try{
			if (db.getNumRecords()<1){//新存档的情况下
				byte[] data={0,0,0,0};
				db.addRecord(data,0,data.length);
				db.addRecord(data,0,data.length);
				//短信发送记录
				db.addRecord(Message.PPData, 0, Message.PPData.length);
			}
		}catch(Exception e){}
		closeDB();
	}
	
	/**
	 * Must read in exactly writeDB's order and types. A fresh record holds only four zero bytes,
	 * so reading stops with an exception that the catch swallows; fields read before that point
	 * keep their new values.
	 */
	static void readDB() {//读取游戏记录(记录1)
		System.out.println("readDB******************************");
		openDB();
		try {
			System.out.println("db == null:"+(db==null));
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(db.getRecord(1)));
			for (int i = 0; i<Rank.highScore.length; i++) {//最高分
				Rank.highScore[i]= dis.readInt();
			}
			for (int i = 0; i<Rank.rankLock.length; i++) {
				Rank.rankLock[i]= dis.readBoolean();
			}
			for (int i = 0; i<Rank.clearDeck.length; i++) {
				Rank.clearDeck[i]= dis.readBoolean();
			}
			for (int j = 0; j<Variable.scriptVar.length; j++) {
				Variable.scriptVar[j]=dis.readByte();
			}
			
			for (int i = 0; i < Engine.seasonLock.length; i++) {
				Engine.seasonLock[i]=dis.readBoolean();
			}
			for (int i = 0; i<Rank.shopNum.length; i++) {//商品拥有数量
				Rank.shopNum[i]= dis.readInt();
			}
	
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Record readDB() error!");
		}
		closeDB();

	}
	/**
	 * Reassigned by every openDB; each method pairs one open with one close.
	 */
	static RecordStore db;  // 保存正在操作的RecordStore对象
	public static void writeDB() {//存储游戏记录(记录1)
		System.out.println("writeDB******************************");
		openDB();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			for (int i = 0; i<Rank.highScore.length; i++) {//最高分
				dos.writeInt(Rank.highScore[i]);
			}
			for (int i = 0; i<Rank.rankLock.length; i++) {
				dos.writeBoolean(Rank.rankLock[i]);
			}
			for (int i = 0; i<Rank.clearDeck.length; i++) {
				dos.writeBoolean(Rank.clearDeck[i]);
			}
			
			for (int j = 0; j<Variable.scriptVar.length; j++) {
				dos.writeByte(Variable.scriptVar[j]);
			}
			
			for (int i = 0; i < Engine.seasonLock.length; i++) {
				dos.writeBoolean(Engine.seasonLock[i]);
			}
			for (int i = 0; i<Rank.shopNum.length; i++) {//商品拥有数量
				dos.writeInt(Rank.shopNum[i]);
			}
			
			
			byte[] data = baos.toByteArray();
			// setRecord replaces an existing record, so initDB must have created record 1 first.
			db.setRecord(1, data, 0, data.length);
			
			baos.close();
			dos.close();
		} catch (Exception e) {
			System.out.println("Record writeDB() error!");
		}
		closeDB();

	}
	static void readSmsDB() {//读取短信发送记录(记录3)
		System.out.println("readSmsDB******************************");
		openDB();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(db.getRecord(3)));
			// Fills PPData from the start with up to its own length of bytes, one per pay point.
			dis.read(Message.PPData);
			for (int i = 0; i<Message.PPData.length; i++) {}
			dis.close();
		} catch (Exception e) {
			System.out.println("Record readSmsDB() error!");
		}
		closeDB();
	}
	
	public static void writeSmsDB() {//存储短信发送记录(记录3)
		System.out.println("writeSmsDB******************************");
		openDB();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// One raw byte per pay point, holding the messages still to send.
			dos.write(Message.PPData);
			for (int i = 0; i<Message.PPData.length; i++) {}
			byte[] data = baos.toByteArray();
			db.setRecord(3, data, 0, data.length);
			baos.close();
			dos.close();
		} catch (Exception e) {
			System.out.println("Record writeSmsDB() error!");
		}
		closeDB();

	}
	
	private static void openDB() {
		try {
			// The true flag creates the store when it does not exist yet.
			db = RecordStore.openRecordStore(rmsName, true);
		} catch (Exception e) {
			System.out.println("openDB() error");		
		}
	}

	private static void closeDB() {
		try {
			db.closeRecordStore();
		} catch (Exception e) {
		}
	}
	static void deleteFile(){	
	}
	
	/**
	 * Slot n maps to record n+1. The payload is empty since nothing is written to the stream, and
	 * addRecord is tried when setRecord fails.
	 */
	static boolean writeDB(int recordId){
		openDB();
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			
			byte[] data=baos.toByteArray();
			baos.close();
			dos.close();
			try{
				db.setRecord(recordId+1,data,0,data.length);
			}catch(Exception e){db.addRecord(data,0,data.length);}
			db.closeRecordStore();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			closeDB();
			return false;
		}
	}
	/**
	 * Writes a length byte, then per row a length byte and its shorts, e.g. {{1,2},null} gives 2,
	 * 2, 1, 2, 0. A null array or null row is written as 0.
	 */
	static void writeArray(DataOutputStream dos,short[][] array)
	throws IOException{
		if(array!=null){
			// writeByte keeps the low 8 bits, and readArray reads them back signed, so lengths
			// must stay within 0..127.
			dos.writeByte(array.length);
			for(int i=0;i<array.length;i++){
				if(array[i]!=null){
					dos.writeByte(array[i].length);
					for(int j=0;j<array[i].length;j++){
						dos.writeShort(array[i][j]);
					}
				}else{
					dos.writeByte(0);
				}
			}
		}else{
			dos.writeByte(0);
		}
	}
	/**
	 * A length of 0 reads back as null, so an empty row written out returns as null rather than an
	 * empty array.
	 */
	static short[][] readArray(DataInputStream dis)	throws IOException{
		int len=dis.readByte();
		short[][] array = null;
		if(len!=0){
			array=new short[len][];
			for(int i=0;i<array.length;i++){
				len=dis.readByte();
				if(len!=0){
					array[i]=new short[len];
					for(int j=0;j<array[i].length;j++){
						array[i][j]=dis.readShort();		
					}
				}
			}
		}
		return array;
	}
	/**
	 * Every element must be a short[] or copyInto throws; an empty Vector returns null, matching
	 * readArray's convention.
	 */
	public static short[][] getVector(Vector v){
		int len=v.size();
		if(len==0)return null;
		
		short[][] temp=new short[len][];
		v.copyInto(temp);
		return temp;
	}
	/**
	 * Only checks that record recordId+1 can be fetched; nothing is read from it.
	 */
	static boolean readDB(int recordId){
		openDB();
		try{
			
			ByteArrayInputStream bais = new ByteArrayInputStream(db.getRecord(recordId+1));
			DataInputStream dis = new DataInputStream(bais);
			bais.close();
			dis.close();
			db.closeRecordStore();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			closeDB();
			return false;
		}
	}
}

/*
 * Holds the rank's and the global event scripts as static state, loads them from packed binary
 * data, and steps the rank events once per frame. loadScript and loadGlobalScript both read their
 * stream through loadScriptDat, which leaves its results in the tmp fields and in rankInfo and
 * enemyInfo. Each caller must copy those out before freeTemp clears them. runScript is the
 * per-frame entry: it counts down Event.waitTime first, then runs the indexed rank events. loadRes
 * must follow loadScript, since it reads the resData table that loadScript fills.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Script {
	static Event[] events;
	static Event[] gEvents;

	static int initEventIndex = -1;
	/**
	 * eventIndex holds positions in events of the events whose first property evaluates to 1 or 3;
	 * it stays null when a rank has none.
	 */
	static byte[] eventIndex, gEventIndex;

	static String[] exp, gExp; // valString
	static int[] bInt, gBInt; // value
	static short[][] array, gArray; // arr

	/**
	 * curEvent is a position within eventIndex, not within events; -1 means no indexed event is
	 * alive.
	 */
	static int curEvent = -1, curGEvent = -1;
	/**
	 * Each row of resData is a resource type code followed by its parameters.
	 */
	static short[][] resData;
	static short[] rankInfo;
	static short[][] enemyInfo;

	/**
	 * Drops the rank's events and the temporary buffers; the global event data stays loaded.
	 */
	public static void free() {
		freeTemp();
		eventIndex = null;
		events = null;
		isUserCtrl = true;
	}

	public static void initScriptVar() {
		for (int i = 0; i < Variable.scriptVar.length; i++)
			Variable.scriptVar[i] = 0;
	}

	public static void runScript() {
		// While a wait is pending, a frame only consumes one tick of it and runs no events.
		if (Event.waitTime > 0) {
			Event.waitTime--;
			return;
		}

		if (curGEvent == -1) {
			runRankScript();
		}

		if (curEvent == -1) {
			runGlobalScript();
		}
	}

	private static void runRankScript() {
		curEvent = -1;
		// a rank with no per-frame events has no index
		if (eventIndex == null)
			return;
		// The first alive indexed event, in index order, becomes the current one and is the only
		// one run this frame.
		for (int i = 0; i < eventIndex.length; i++)
			if (events[eventIndex[i]].eventIsAlive) {
				curEvent = i;
				break;
			}
		// With no alive event, run() is called on every indexed event this frame.
		if (curEvent == -1) {
			for (int i = 0; i < eventIndex.length; i++)
				events[eventIndex[i]].run();
			return;
		}
		events[eventIndex[curEvent]].run();
	}

	private static void runGlobalScript() {
	}

	static boolean isUserCtrl = true;

	/**
	 * Returns true at once when the loaded rank has no init event, meaning no event whose kind
	 * evaluated to 0.
	 */
	public static boolean runInitEvent() throws Exception {
		if (initEventIndex == -1)
			return true;
		else
			return events[initEventIndex].runInitEvent();
	}

	public static void loadRes() throws IOException {
		for (int i = 0; i < resData.length; i++) {
			int len = resData[i].length - 1;
			String[] temp = new String[len];
			// The type code at position 0 is skipped and the rest become decimal strings, so the
			// row {33, 5, 7} passes {5, 7} as strings to Data.loadHeadData.
			for (int j = 0; j < len; j++)
				temp[j] = "" + resData[i][j + 1];

			switch (resData[i][0]) {
			case 33: // 头像
				Data.loadHeadData(temp);
				break;
			}
		}
	}

	public static void loadScript(int gameRank) throws Exception {
		isUserCtrl = true;
		eventIndex = null;

		// load rank
		initEventIndex = -1;
		DataInputStream dis = Tools.openFile("/scene/sPackage.dat");
		// searchFile positions the stream at the entry named after the rank number and returns -1
		// when there is none; the rank then has no indexed events and no init event.
		int fileLen = Data.searchFile(dis, "" + gameRank);
		if (fileLen == -1) {
			dis.close();
			return;
		}

		// 资源
		byte resLen = dis.readByte();
		resData = new short[resLen][];
		for (int i = 0; i < resLen; i++) {
			byte tmpLen = dis.readByte();
			resData[i] = new short[tmpLen];
			for (int j = 0; j < tmpLen; j++)
				resData[i][j] = dis.readShort();
		}

		// A rank entry always carries all three optional blocks.
		loadScriptDat(dis, true, true, true);

		// The tmp fields are filled by the loadScriptDat call above and cleared by freeTemp at the
		// end, so these copies must happen in between.
		eventIndex = tmpIndex;
		exp = tmpExp;
		bInt = tmpBInt;
		array = tmpArray;

		Rank.initRank(rankInfo);
		Rank.initEnemyData(enemyInfo);

		// Each event is tagged as rank-local before endInit runs on it.
		events = tmpEvent;
		for (int i = 0; i < events.length; i++) {
			events[i].dataType = Event.DT_LOCAL;
			events[i].endInit();
		}

		dis.close();
		freeTemp();
	}

	/**
	 * Removes duplicates while keeping first occurrences in order, comparing with equals through
	 * Vector.contains; {a, b, a} gives {a, b}. Each lookup scans the vector, so cost grows with
	 * the square of the input size.
	 */
	public static String[] filter(String[] strings) {
		Vector unique = new Vector();
		for (int i = 0; i < strings.length; i++)
			if (!unique.contains(strings[i]))
				unique.addElement(strings[i]);
		String[] temp = new String[unique.size()];
		unique.copyInto(temp);
		unique = null;
		return temp;
	}

	public static void loadGlobalScript() throws Exception {
		DataInputStream dis = Tools.openFile("/scene/global.dat");
		// A missing global file leaves all global data unset.
		if (dis == null)
			return;

		// Three flag bytes say which optional blocks follow; only the value 1 means present.
		boolean hasProp = dis.readByte() == 1;
		boolean hasDat = dis.readByte() == 1;
		boolean hasEvent = dis.readByte() == 1;
		loadScriptDat(dis, hasProp, hasDat, hasEvent);

		gExp = tmpExp;
		gBInt = tmpBInt;
		gArray = tmpArray;

		if (hasProp) {
			Engine.initGame(rankInfo);
		}

		if (hasDat) {
			int len = enemyInfo.length;
			String[] names = new String[len];
			short[] levels = new short[len];
			for (int i = 0; i < len; i++) {
				names[i] = Variable.getString(enemyInfo[i][0], gExp);
				levels[i] = (short) Variable.getInt(enemyInfo[i][1], gExp, gBInt);
			}
		}

		if (hasEvent) {
			gEvents = tmpEvent;
			for (int i = 0; i < gEvents.length; i++) {
				gEvents[i].dataType = Event.DT_GLOBAL;
				gEvents[i].endInit();
			}
			gEventIndex = tmpIndex;
		}

		dis.close();
		freeTemp();
	}

	private static void freeTemp() {
		rankInfo = null;
		enemyInfo = null;

		tmpEvent = null;
		tmpIndex = null;
		tmpExp = null;
		tmpBInt = null;
		tmpArray = null;
	}

	// 临时存数据
	static Event[] tmpEvent;
	static byte[] tmpIndex;
	static String[] tmpExp;
	static int[] tmpBInt;
	static short[][] tmpArray;

	/**
	 * Reads one script block in this order: optional rank properties, optional enemy rows,
	 * optional events, then always the expression strings, int values and short arrays. Every
	 * count and length is a signed short read before its items.
	 */
	private static void loadScriptDat(DataInputStream dis, boolean hasProp, boolean hasDat, boolean hasEvent)
			throws Exception {
		int len = 0;

		if (hasProp) {
			len = dis.readShort();
			rankInfo = new short[len];
			for (int i = 0; i < len; i++)
				rankInfo[i] = dis.readShort();
		}

		if (hasDat) {
			len = dis.readShort();
			enemyInfo = new short[len][];
			for (int i = 0; i < enemyInfo.length; i++) {
				len = dis.readShort();
				enemyInfo[i] = new short[len];

				for (int j = 0; j < enemyInfo[i].length; j++)
					enemyInfo[i][j] = dis.readShort();
			}
		}

		// 事件
		int propLen, pLen, orderLen;
		if (hasEvent) {
			len = dis.readShort();
			Vector indexList = new Vector();

			tmpEvent = new Event[len];
			for (int i = 0; i < len; i++) {
				tmpEvent[i] = new Event();

				propLen = dis.readShort();
				tmpEvent[i].prop = new short[propLen];
				for (int j = 0; j < propLen; j++)
					tmpEvent[i].prop[j] = dis.readShort();

				orderLen = dis.readShort();
				short[][] orders = new short[orderLen][];
				for (int j = 0; j < orderLen; j++) {
					pLen = dis.readShort();
					orders[j] = new short[pLen];

					for (int k = 0; k < pLen; k++)
						orders[j][k] = dis.readShort();
				}

				tmpEvent[i].init(orders);
				// An event's kind is its first property evaluated through getInt: 0 marks the init
				// event (a later one overwrites an earlier one), 1 and 3 run each frame, and other
				// values are only stored.
				switch (tmpEvent[i].getInt(tmpEvent[i].prop[0])) {
				case 0: // init event
					initEventIndex = i;
					break;
				case 1: // events run every frame
				case 3:
					indexList.addElement("" + i);
					break;
				}
			}

			// Positions are stored as bytes, so an indexed event must sit at position 127 or lower
			// or Byte.parseByte throws. With no per-frame events tmpIndex stays null.
			if (!indexList.isEmpty()) { // event index
				tmpIndex = new byte[indexList.size()];
				for (int i = 0; i < tmpIndex.length; i++)
					tmpIndex[i] = Byte.parseByte(indexList.elementAt(i).toString());
			}
		}

		// exp
		len = dis.readShort();
		tmpExp = new String[len];
		for (int i = 0; i < len; i++) {
			// Each string is a short byte length followed by that many UTF-8 bytes.
			int bLen = dis.readShort();
			byte[] buff = new byte[bLen];
			dis.readFully(buff);
			tmpExp[i] = new String(buff, "UTF-8");
		}
		// bint
		len = dis.readShort();
		tmpBInt = new int[len];

		for (int i = 0; i < len; i++)
			tmpBInt[i] = dis.readInt();

		// array
		len = dis.readShort();
		tmpArray = new short[len][];
		for (int i = 0; i < len; i++) {
			int aLen = dis.readShort();
			tmpArray[i] = new short[aLen];

			for (int j = 0; j < aLen; j++)
				tmpArray[i][j] = dis.readShort();
		}
	}

	/**
	 * Reads a whole resource into memory and decodes it as UTF-8. A failure before decoding,
	 * including a missing resource for which getResourceAsStream returns null, is printed and
	 * yields null.
	 */
	static String loadTxt(String name) {
		// The lookup goes through String's class, so names need a leading slash to resolve from
		// the classpath root.
		InputStream is = "".getClass().getResourceAsStream(name);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		String strReturn = null;
		byte[] buffer = new byte[2048];
		try {
			int read;
			while ((read = is.read(buffer)) > 0)
				dos.write(buffer, 0, read);
			strReturn = new String(baos.toByteArray(), "UTF-8");
			is.close();
			dos.close();
			baos.close();
			return strReturn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strReturn;
	}
}

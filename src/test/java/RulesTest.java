/*
 * Drives the game's own classes through Phone's reflection calls, after one trip to the main menu.
 * Expressions are checked through Variable's evaluators, and Event objects are built from
 * hand-made order arrays. Those arrays refer to expressions by index into the shared exps pool,
 * which is installed as Script.exp before each event finishes initialising. Pack data is written
 * in memory in the layout Data.searchFile reads. The draw, effect and deck checks hold the game's
 * own locks or set Rank fields by hand, so the running frame loop cannot interfere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the game rests on: script expressions and order blocks, the pack reader, draw queue, effects, sound, decorations. */
public class RulesTest {
	@BeforeClass
	public static void start() {
		// Brings the running game to its main menu once, so every class reached below has been
		// through start-up.
		Phone.toMenu();
	}

	static Object call(String c, String m, Object... a) {
		return Phone.call(c, m, a);
	}

	/**
	 * An unknown name comes back as Integer.MAX_VALUE rather than failing, as the last arith check
	 * expects.
	 */
	static int arith(String e) {
		return (Integer) call("Variable", "arithValue", e);
	}

	static boolean cond(String e) {
		return (Boolean) call("Variable", "conditionIsTrue", e);
	}

	/**
	 * Uses the no-argument constructor, even a private one, and calls no init, so callers set
	 * fields and call init themselves.
	 */
	static Object make(String c) throws Exception {
		Constructor<?> k = Phone.cls(c).getDeclaredConstructor();
		k.setAccessible(true);
		return k.newInstance();
	}

	/**
	 * Looks only at fields declared on the object's own class, so an inherited field would throw
	 * NoSuchFieldException.
	 */
	static void put(Object o, String f, Object v) throws Exception {
		Field fd = o.getClass().getDeclaredField(f);
		fd.setAccessible(true);
		fd.set(o, v);
	}

	/**
	 * The byte array behind event[n]: setting event[90] to 40+2 makes ev()[90] read 42, and values
	 * are held as bytes.
	 */
	static byte[] ev() {
		return (byte[]) Phone.get("Variable", "scriptVar");
	}

	@Test
	public void variableArithmeticAndConditions() {
		// The second argument is evaluated before it is stored, so the text 40+2 becomes 42.
		call("Variable", "set", "event[90]", "40+2");
		assertEquals(42, ev()[90]);
		call("Variable", "set", "temp", "event[90]-2");
		assertEquals(40, Phone.num("Variable", "temp"));
		assertEquals(12, arith("7+5"));
		assertEquals(42, arith("6*7"));
		// Division truncates: 7/2 gives 3, and 7%3 gives the remainder 1.
		assertEquals(3, arith("7/2"));
		assertEquals(1, arith("7%3"));
		assertEquals(10, arith("(2*3)+4"));
		assertEquals(14, arith("2*(3+4)"));
		// A caret is unary minus; in 3-^2 it negates only the 2, so 3-(-2) is 5.
		assertEquals(-5, arith("^5"));
		assertEquals(5, arith("3-^2"));
		assertEquals(-5, arith("^(2+3)"));
		assertEquals(84, arith("event[90]*2"));
		assertEquals(3, arith(" 1 + 2 "));
		// Evaluation runs left to right: (8-3)+2 = 7, not 8-(3+2) = 3; likewise (8/2)/2 = 2.
		assertEquals(7, arith("8-3+2"));
		assertEquals(10, arith("2*3+4"));
		assertEquals(2, arith("8/2/2"));
		// The caret binds to the number alone: ^5+3 is -5+3 = -2, and ^5-3-2 is -10.
		assertEquals(-2, arith("^5+3"));
		assertEquals(-10, arith("^5-3-2"));
		assertEquals(-20, arith("^(2+3)*4"));
		assertEquals(Integer.MAX_VALUE, arith("nosuch"));

		assertTrue(cond("event[90]=42"));
		assertTrue(cond("event[90] = 42"));
		// A tilde comparison is false when both sides are 42.
		assertFalse(cond("event[90]~42"));
		assertTrue(cond("event[90]>41"));
		assertFalse(cond("event[90]<42"));
		assertTrue(cond("event[90]+1=43"));
		// Ampersand and at sign combine truth values; in these cases they behave as and and or.
		assertFalse(cond("true&false"));
		assertTrue(cond("false@true"));
		assertTrue(cond("(false&true)@true"));
		// Each exclamation mark negates what follows it, so two of them give back the original
		// truth value.
		assertFalse(cond("!true"));
		assertFalse(cond("!(event[90]=42)"));
		assertTrue(cond("!!(event[90]=42)"));
		assertTrue(cond("!(false@false)&true"));
		// point[n] reads Message.PPData; the first byte is saved and put back so that later tests
		// see the value they started with.
		byte[] pp = (byte[]) Phone.get("Message", "PPData");
		byte keep = pp[0];
		pp[0] = 1;
		assertTrue(cond("point[0]=1"));
		pp[0] = 0;
		assertFalse(cond("point[0]=1"));
		pp[0] = keep;
	}

	/**
	 * This pool only grows, so an index handed out by x stays valid for the whole run.
	 */
	static List<String> exps = new ArrayList<>();

	/**
	 * Puts the type into bits 13 and up and the pool index into the low 13 bits; type 2 with index
	 * 5 gives 0x4005. The index must stay below 8192.
	 */
	static short x(int type, String s) {
		if (!exps.contains(s))
			exps.add(s);
		return (short) (type << 13 | exps.indexOf(s));
	}

	/** set v = v + 1 */
	static short[] inc(String v) {
		// Order 35 takes a target operand and a value operand, and assigns the value to the
		// target.
		return new short[] { 35, x(2, v), x(2, v + "+1") };
	}

	/**
	 * Orders are handed to init first, then Script.exp receives the whole pool, then endInit runs.
	 * Every x call, including the one inside prop, has happened by then, so each index in use
	 * exists in the array.
	 */
	static Object event(short[]... orders) throws Exception {
		Object e = make("Event");
		put(e, "prop", new short[] { (short) 0xA001, (short) 0xA063, x(2, "e expression,true"), (short) 0xE001 });
		Phone.call(e, "Event", "init", (Object) orders);
		Phone.set("Script", "exp", exps.toArray(new String[0]));
		Phone.call(e, "Event", "endInit");
		return e;
	}

	/**
	 * Each call is one step of the event.
	 */
	static void run(Object e, int times) {
		for (int i = 0; i < times; i++)
			Phone.call(e, "Event", "run");
	}

	@Test
	public void eventBlocksIfElseLoopSyncAndWaitingOrders() throws Exception {
		// The game's expression table is kept here and restored at the end, together with the
		// script variables.
		String[] keepExp = (String[]) Phone.get("Script", "exp");
		call("Script", "initScriptVar");
		short[] end = { 32, (short) 0xA001 }, wait = { 107 };
		// LOOP while e90<3 { e90++; IF e90=2 { e91+=10 } ELSE { e91++ } ENDIF } ENDLOOP; e93++; complete
		Object e = event(new short[] { 253, x(1, "event[90]<3") }, inc("event[90]"),
				new short[] { 255, x(1, "event[90]=2") }, new short[] { 35, x(2, "event[91]"), x(2, "event[91]+10") },
				new short[] { 247 }, inc("event[91]"), new short[] { 254 }, new short[] { 252 }, inc("event[93]"), end);
		// Trace: e90 becomes 1 and the ELSE branch sets e91 to 1. Next e90 becomes 2 and the IF
		// branch adds 10, giving 11. Then e90 becomes 3 and the ELSE branch gives 12. The loop
		// condition fails at 3, and e93 becomes 1.
		run(e, 60);
		assertEquals(3, ev()[90]);
		assertEquals(12, ev()[91]);
		assertEquals(1, ev()[93]);
		// After the end order, event[99] reads 1 and the event is no longer alive.
		assertEquals(1, ev()[99]);
		assertFalse((Boolean) Phone.get(e, "eventIsAlive"));

		// IF false without ELSE skips its body
		call("Script", "initScriptVar");
		e = event(new short[] { 255, x(1, "event[90]=5") }, inc("event[91]"), new short[] { 254 }, inc("event[92]"),
				end);
		// With no ELSE, the false condition jumps past ENDIF, so only e92 is incremented.
		run(e, 20);
		assertEquals(0, ev()[91]);
		assertEquals(1, ev()[92]);

		// a waiting order holds its line until Rank.finish; a SYNC block runs its lines together
		// and ends when its waiting order is finished
		call("Script", "initScriptVar");
		e = event(wait, inc("event[94]"), new short[] { 249 }, inc("event[95]"), wait, inc("event[96]"),
				new short[] { 248 }, inc("event[97]"), end);
		// Nothing moves until the first Rank.finish, because the leading wait order holds the
		// line.
		run(e, 5);
		assertEquals(0, ev()[94]);
		call("Rank", "finish");
		// After that finish, e94 is incremented and the SYNC block runs e95, its own wait and e96
		// together. e97, after the block end, stays at 0 until a second finish.
		run(e, 5);
		assertEquals(1, ev()[94]);
		assertEquals(1, ev()[95]);
		assertEquals(1, ev()[96]);
		assertEquals(0, ev()[97]);
		call("Rank", "finish");
		run(e, 5);
		assertEquals(1, ev()[97]);
		assertEquals(1, ev()[99]);
		// Shared game state touched here is put back before other tests run.
		Phone.set("Rank", "checkSelected", false);
		Phone.set("Script", "exp", keepExp);
		call("Script", "initScriptVar");
	}

	/**
	 * Layout written: short mark, short count, then each name as a length byte and its UTF-8
	 * bytes, then each entry's running end offset as an int, then the data. Sizes 3, 0 and 5 give
	 * offsets 3, 3 and 8.
	 */
	static DataInputStream pack(int mark, String[] names, byte[][] data) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(mark);
		o.writeShort(names.length);
		for (String n : names) {
			o.writeByte(n.length());
			o.write(n.getBytes("UTF-8"));
		}
		int off = 0;
		for (byte[] d : data)
			o.writeInt(off += d.length);
		for (byte[] d : data)
			o.write(d);
		return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
	}

	/**
	 * Returns the entry's size, with the stream left at its first byte, or -1.
	 */
	static int search(DataInputStream is, String name) {
		return (Integer) call("Data", "searchFile", is, name);
	}

	/**
	 * Caps every bulk read at one byte, so any reader that assumes a full read would come up
	 * short.
	 */
	static DataInputStream oneByteAtATime(InputStream in) {
		return new DataInputStream(new FilterInputStream(in) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		});
	}

	@Test
	public void dataPackReader() throws Exception {
		String[] names = { "a", "bb", "c" };
		byte[][] data = { { 1, 2, 3 }, {}, { 9, 8, 7, 6, 5 } };
		DataInputStream is = pack('A', names, data);
		// Entry c runs from offset 3 to 8: size 5, and the next byte read is its first, 9.
		assertEquals(5, search(is, "c"));
		assertEquals(9, is.readByte());
		is = pack('A', names, data);
		assertEquals(3, search(is, "a"));
		assertEquals(1, is.readByte());
		// An empty entry gives 0, which is distinct from the -1 for a missing one.
		assertEquals(0, search(pack('A', names, data), "bb"));
		assertEquals(-1, search(pack('A', names, data), "zz"));
		// A header that promises 3 names but ends right after the count gives -1.
		assertEquals(-1, search(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 'A', 0, 3 })), "a"));
		// a stream that hands out one byte per read
		is = oneByteAtATime(pack('A', names, data));
		assertEquals(5, search(is, "c"));
		assertEquals(9, is.readByte());
		byte[] exp = { 0, 1, 0, 3, '1', '+', '2', 0, 0, 0, 0 };
		// The text 1+2 must come out whole as the first tmpExp entry, even when read one byte at a
		// time.
		call("Script", "loadScriptDat", oneByteAtATime(new ByteArrayInputStream(exp)), false, false, false);
		assertEquals("1+2", ((String[]) Phone.get("Script", "tmpExp"))[0]);

		short[][] d0 = (short[][]) call("Data", "readArray", "/data/deck.pak", "d0");
		assertEquals(3, d0.length);
		assertEquals(4, d0[2].length);
		assertEquals(2, d0[2][0]);
		// A name that is present but empty yields a zero-length array; a missing name or a missing
		// file yields null.
		assertEquals(0, ((short[][]) call("Data", "readArray", "/data/deck.pak", "n")).length);
		assertNull(call("Data", "readArray", "/data/deck.pak", "zz"));
		assertNull(call("Data", "readArray", "/data/none.pak", "d0"));
		assertNull(call("Tools", "openFile", "/data/none.pak"));
		// A path without a leading slash still opens.
		assertNotNull(call("Tools", "openFile", "data/deck.pak"));
	}

	/** Roots of segments longer than 100 pixels, and the angle of two equal points. */
	@Test
	public void fixedPointMaths() {
		// The result carries a factor of 100: the root of 25 is 5, returned as 500, and the root
		// of 40000 is 200, returned as 20000.
		assertEquals(500, call("GMath", "sqrt", 25L));
		assertEquals(20000, call("GMath", "sqrt", 40000L));
		// Two equal points give angle 0 instead of failing.
		assertEquals(0, call("GMath", "angle", 5, 5, 5, 5));
	}

	interface Draw {
		void queue() throws Exception;
	}

	/** Queues and draws into a fresh 40x40 white image while the game's frame cannot touch the queue. */
	static Image draw(Draw d) throws Exception {
		return draw(0, 0, d);
	}

	/**
	 * Holds the queue's lock while it is empty, so the game's frame cannot add or drain items. The
	 * camera offsets are swapped in for drawAll and then restored, and the final assert checks
	 * that drawAll consumed everything queued. Sleeping outside the lock lets the frame drain its
	 * own items first.
	 */
	static Image draw(int ox, int oy, Draw d) throws Exception {
		Image im = Image.createImage(40, 40);
		Graphics g = im.getGraphics();
		Vector<?> q = (Vector<?>) Phone.get("Tools", "queue");
		while (true) {
			synchronized (q) {
				if (q.isEmpty()) {
					d.queue();
					int kx = Phone.num("Map", "setOffX"), ky = Phone.num("Map", "setOffY");
					Phone.set("Map", "setOffX", ox);
					Phone.set("Map", "setOffY", oy);
					call("Tools", "drawAll", g);
					Phone.set("Map", "setOffX", kx);
					Phone.set("Map", "setOffY", ky);
					assertTrue(q.isEmpty());
					return im;
				}
			}
			Phone.sleep(1);
		}
	}

	static int px(Image im, int x, int y) {
		int[] p = new int[1];
		im.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as plain RGB.
		return p[0] & 0xFFFFFF;
	}

	static void rect(int x, int y, int w, int h, int anchor, int rgb, int layer) {
		// The true argument makes the rectangle filled.
		call("Tools", "addRect", x, y, w, h, true, (byte) anchor, rgb, layer);
	}

	@Test
	public void toolsDrawQueue() throws Exception {
		// ascending layers, insertion order within a layer
		Image im = draw(() -> {
			rect(0, 0, 10, 10, 0, 0xFF0000, 5);
			rect(10, 0, 10, 10, 0, 0xFFFF00, 3);
			rect(0, 0, 20, 10, 0, 0x00FF00, 1);
			rect(0, 0, 10, 10, 0, 0x0000FF, 5);
		});
		// Layers draw in the order 1, 3, 5. Within layer 5 red comes before blue, so blue wins at
		// (5,5), and yellow lies over the green at (15,5).
		assertEquals(0x0000FF, px(im, 5, 5));
		assertEquals(0xFFFF00, px(im, 15, 5));
		// camera shift, centre and bottom-right anchors
		im = draw(5, 3, () -> rect(10, 10, 1, 1, 0, 0xFF0000, 0));
		// The camera offset is subtracted: the point (10,10) shifted by (5,3) lands at (5,7).
		assertEquals(0xFF0000, px(im, 5, 7));
		assertEquals(0xFFFFFF, px(im, 10, 10));
		im = draw(() -> {
			rect(30, 30, 10, 10, 4, 0x00FF00, 0);
			rect(20, 20, 4, 4, 8, 0x0000FF, 0);
		});
		// Anchor 4 centres the rectangle: 30-10/2 = 25, so it covers 25 to 34. Anchor 8 puts the
		// point at the bottom right: 20-4 = 16, so it covers 16 to 19.
		assertEquals(0x00FF00, px(im, 25, 25));
		assertEquals(0xFFFFFF, px(im, 24, 24));
		assertEquals(0x0000FF, px(im, 16, 16));
		assertEquals(0xFFFFFF, px(im, 20, 20));
		// a clip limits what follows until restored
		im = draw(() -> {
			call("Tools", "addClip", 0, 0, 5, 5, 2);
			rect(0, 0, 20, 20, 0, 0xFF0000, 2);
			call("Tools", "restoreClip", 2);
			rect(30, 30, 2, 2, 0, 0xFF0000, 2);
		});
		// The 5x5 clip on layer 2 cuts the red square to pixels 0 to 4; restoreClip lifts it for
		// the later 2x2 square at (30,30).
		assertEquals(0xFF0000, px(im, 4, 4));
		assertEquals(0xFFFFFF, px(im, 6, 6));
		assertEquals(0xFF0000, px(im, 30, 30));
		// a named image loads into its group and draws at its place
		assertNull(call("Tools", "createImage", "/img/none.png"));
		// Loads the image named 3 into group 17; getImage then finds it by group and number.
		call("Tools", "loadImages", 17, new String[] { "3" });
		Image pic = (Image) call("Tools", "getImage", 17, 3);
		assertNotNull(pic);
		im = draw(() -> call("Tools", "addImage", 17, 3, 2, 2, (byte) 0, (byte) 0, 0));
		// With anchor 0 at (2,2), the picture's top-left pixel lands on (2,2) and nothing lands on
		// (1,1).
		assertEquals(px(pic, 0, 0), px(im, 2, 2));
		assertEquals(0xFFFFFF, px(im, 1, 1));
	}

	/**
	 * Counts the live effects carrying the given flag.
	 */
	static int effects(int flag) {
		int n = 0;
		for (Object o : (Vector<?>) Phone.get("Effect", "EffectV"))
			n += (Integer) Phone.get(o, "flag") == flag ? 1 : 0;
		return n;
	}

	@Test
	public void effectEndsAfterItsMotionAndIsRemovedByFlag() {
		Vector<?> v = (Vector<?>) Phone.get("Effect", "EffectV");
		synchronized (v) { // the game's frames cannot step them meanwhile
			// every effect's motion is one step of 4 ticks: count 1 ends after 4 steps, count 2
			// after 8, a time of 2 ends it after 2
			call("Effect", "addEffect", 50, 50, 3, 0, 2000, 1, 701, 0, 0);
			call("Effect", "addEffect", 50, 50, 3, 1, 2000, 2, 702, 0, 0);
			call("Effect", "addEffect", 50, 50, 3, 0, 2000, 5, 703, 0, 2);
			// Each row is the state after one drawEffect call, with columns for flags 701, 702 and
			// 703. 701 is gone after the 4th call, 702 after the 8th, and 703 after the 2nd.
			int[][] alive = { { 1, 1, 1 }, { 1, 1, 0 }, { 1, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 },
					{ 0, 1, 0 }, { 0, 0, 0 } };
			for (int[] a : alive) {
				call("Effect", "drawEffect");
				for (int k = 0; k < 3; k++)
					assertEquals(a[k], effects(701 + k));
			}
			call("Effect", "addEffect", 50, 50, 3, 0, 2000, 1, 704, 0, 0);
			call("Effect", "addEffect", 50, 50, 3, 0, 2000, 1, 704, 0, 0);
			call("Effect", "addEffect", 50, 50, 3, 0, 2000, 1, 705, 0, 0);
			// Removes every effect with the flag, both copies of 704, while leaving 705.
			call("Effect", "removeEff", 704);
			assertEquals(0, effects(704));
			assertEquals(1, effects(705));
			// Clears 705 too, so no test effect stays in the shared vector.
			call("Effect", "removeEff", 705);
		}
	}

	@Test
	public void soundRemembersTheTrackWhileMusicIsOff() {
		// Music is off since start-up; the track asked for while it is off is remembered, and
		// playCurMusic does not turn it on.
		assertFalse((Boolean) Phone.get("Sound", "openMusic"));
		call("Sound", "playmusic", 3, -1);
		call("Sound", "playCurMusic");
		assertFalse((Boolean) Phone.get("Sound", "musicOn"));
		call("Sound", "reverseMusic");
		// Toggling music on plays the remembered track 3; toggling again turns it off, and
		// openMusic stays false throughout.
		assertTrue((Boolean) Phone.get("Sound", "musicOn"));
		assertEquals(3, Phone.num("Sound", "curMusic"));
		call("Sound", "reverseMusic");
		assertFalse((Boolean) Phone.get("Sound", "musicOn"));
		assertFalse((Boolean) Phone.get("Sound", "openMusic"));
	}

	@Test
	public void deckDeathPaysOnceAndCountsOnce() throws Exception {
		Object d = make("Deck");
		put(d, "x", 100);
		put(d, "y", 100);
		put(d, "w", 40);
		put(d, "h", 40);
		Phone.call(d, "Deck", "init", 3);
		put(d, "dropOdds", (byte) 0);
		// Both values are read before any damage, so they serve as the expected pay and the
		// starting health.
		int hp = (Integer) Phone.get(d, "hp"), pay = ((Number) Phone.get(d, "getMoney")).intValue();
		assertTrue(hp > 1 && pay > 0);
		int money = Phone.num("Rank", "money"), decks = Phone.num("Rank", "curDeck");
		// Rank's focus is set so that the death's reset of it to -1 can be observed.
		Phone.set("Rank", "focusType", (byte) 2);
		Phone.set("Rank", "focus", (short) 3);
		// A hit of hp-1 leaves 1 HP, so neither money nor the deck count may change yet.
		Phone.call(d, "Deck", "hurt", hp - 1, -1, -1, -1);
		assertEquals(money, Phone.num("Rank", "money"));
		assertEquals(decks, Phone.num("Rank", "curDeck"));
		// The first hit of 5 kills the deck; the second lands on a dead deck and must not pay or
		// count again.
		Phone.call(d, "Deck", "hurt", 5, -1, -1, -1);
		Phone.call(d, "Deck", "hurt", 5, -1, -1, -1);
		assertTrue((Boolean) Phone.call(d, "Deck", "isDead"));
		assertEquals(money + pay, Phone.num("Rank", "money"));
		assertEquals(decks + 1, Phone.num("Rank", "curDeck"));
		assertEquals(-1, Phone.num("Rank", "focus"));
	}
}

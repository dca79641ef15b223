import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless phone (240x320 device, in-memory record
 * store) and drives GCanvas with key and pointer calls. The game's classes live in the MIDlet's
 * own class loader, so the tests reach them by name.
 */
public class Phone {
	static final int LS = -6, RS = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int ST_MENU = 2, ST_SEASON = 37, ST_RANK = 39, ST_CHOOSERANK = 98, ST_CHOOSEBOSS = 97;
	private static ClassLoader loader;

	/** Starts the MIDlet once per test JVM and waits for the music question. */
	static synchronized void start() {
		if (loader == null) {
			Headless.main(new String[] { "--rms", "memory", "--device", "device/240x320.xml", "--appclasspath", "target/classes",
					"--propertiesjad", "target/game.jad", "GMIDlet" });
			long end = System.currentTimeMillis() + 20000;
			while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
				sleep(50);
			}
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			waitFor("the music question", () -> status() == -2, 30000);
			set("GMIDlet", "sleepTime", (short) 10);
			// a phone whose player has seen the tutorials (event[id] of the level scripts)
			java.util.Arrays.fill((byte[]) get("Variable", "scriptVar"), (byte) 1);
		}
	}

	/** Answers the music question with music off and waits for the main menu. */
	static void toMenu() {
		start();
		if (status() == -2) {
			key(RS);
		}
		waitFor("the main menu", () -> status() == ST_MENU, 10000);
	}

	static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String c, String f) throws Exception {
		return field(cls(c), f);
	}

	private static Field field(Class<?> c, String f) throws Exception {
		Field fd = c.getDeclaredField(f);
		fd.setAccessible(true);
		return fd;
	}

	static Object get(String c, String f) {
		try {
			return field(c, f).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object o, String f) {
		try {
			return field(o.getClass(), f).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String f, Object v) {
		try {
			field(o.getClass(), f).set(o, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String c, String f) {
		return ((Number) get(c, f)).intValue();
	}

	static void set(String c, String f, Object v) {
		try {
			field(c, f).set(null, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls the static method, or the method of target, with that name that suits the arguments. */
	static Object call(Object target, String c, String m, Object... args) {
		try {
			for (Method md : cls(c).getDeclaredMethods()) {
				if (md.getName().equals(m) && fits(md.getParameterTypes(), args)) {
					md.setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(md);
					return (Modifier.isStatic(md.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
				}
			}
			throw new NoSuchMethodException(c + "." + m);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the arguments suit the parameters, so that overloads are told apart. */
	static boolean fits(Class<?>[] p, Object[] a) {
		for (int i = 0; i < p.length && p.length == a.length; i++) {
			if (a[i] != null && !MethodType.methodType(p[i]).wrap().returnType().isInstance(a[i])) {
				return false;
			}
		}
		return p.length == a.length;
	}

	static Object call(String c, String m, Object... args) {
		return call(null, c, m, args);
	}

	static int status() {
		return num("GCanvas", "gameStatus");
	}

	static int event() {
		return num("GCanvas", "systemEvent");
	}

	static Object canvas() {
		return get("GCanvas", "me");
	}

	/**
	 * Runs r on the phone's event thread, between two frames, as the phone delivers its keys and
	 * touches, and waits for it.
	 */
	static void serially(Runnable r) {
		final Throwable[] failed = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				failed[0] = t;
			}
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (failed[0] != null) {
			throw new RuntimeException(failed[0]);
		}
	}

	/** A key pressed and released, then two frames. */
	static void key(int code) {
		serially(() -> call(canvas(), "GCanvas", "keyPressed", code));
		serially(() -> call(canvas(), "GCanvas", "keyReleased", code));
		frames(2);
	}

	static void keys(int code, int times) {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** A tap at (x, y), then two frames. */
	static void tap(int x, int y) {
		serially(() -> call(canvas(), "GCanvas", "pointerPressed", x, y));
		serially(() -> call(canvas(), "GCanvas", "pointerReleased", x, y));
		frames(2);
	}

	/** Whether a level is on, neither won nor lost. */
	static boolean levelOn() {
		return status() == ST_RANK && event() != 18 && event() != 19;
	}

	/**
	 * An arrow or digit held until the level's cursor has moved one tile (in the palette and on a tower's
	 * icons it moves on release), or the level stops.
	 */
	static void step(int key) {
		String at = cursor();
		serially(() -> call(canvas(), "GCanvas", "keyPressed", key));
		if (num("Rank", "rankStatus") == 0) {
			waitFor("the cursor to move", () -> !cursor().equals(at) || !levelOn(), 5000);
		}
		serially(() -> call(canvas(), "GCanvas", "keyReleased", key));
		frames(2);
	}

	static String cursor() {
		return num("Rank", "slcFloorX") + "," + num("Rank", "slcFloorY");
	}

	/** The tower standing on the tile (x, y), or null. */
	static Object towerAt(int x, int y) {
		for (Object t : (Object[]) get("Rank", "tower")) {
			Object s = t == null ? null : get(t, "s");
			if (s != null && (Integer) get(s, "x") == x && (Integer) get(s, "y") == y) {
				return t;
			}
		}
		return null;
	}

	/** Whether an enemy walks the map: its sprite shown and its hit points left. */
	static boolean enemiesAlive() {
		Object[] e = (Object[]) get("Rank", "enemy");
		for (int i = 0; e != null && i < e.length; i++) {
			if ((Boolean) get(get(e[i], "s"), "visible") && ((Number) get(e[i], "hp")).intValue() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Moves the level's cursor to the tile, while the level runs. */
	static void goTo(int x, int y) {
		while (num("Rank", "slcFloorX") != x && levelOn()) {
			step(num("Rank", "slcFloorX") < x ? RIGHT : LEFT);
		}
		while (num("Rank", "slcFloorY") != y && levelOn()) {
			step(num("Rank", "slcFloorY") < y ? DOWN : UP);
		}
	}

	/** OK on a free tile, up or down then across the palette to the icon of tower `type`, OK (unless the level stops). */
	static void build(int x, int y, int type) {
		goTo(x, y);
		if (!levelOn()) {
			return;
		}
		key(OK);
		if (num("Rank", "rankStatus") != 1) {
			throw new AssertionError("no palette at " + x + "," + y);
		}
		int[] area = (int[]) get("Rank", "putTowerArea");
		short[] icons = (short[]) get("Rank", "putTowerIndex");
		int i = 0;
		while (icons[i] != type) {
			i++;
		}
		int tx = area[0] + i % 3 * 40 + 20, ty = area[1] + i / 3 * 40 + 20;
		while (num("Rank", "tempSlcFoorY") != ty && levelOn()) {
			key(num("Rank", "tempSlcFoorY") < ty ? DOWN : UP);
		}
		while (num("Rank", "tempSlcFoorX") != tx && levelOn()) {
			key(num("Rank", "tempSlcFoorX") < tx ? RIGHT : LEFT);
		}
		key(OK);
	}

	/** OK on a built tower, right to its upgrade icon, OK. */
	static void upgrade(int x, int y) {
		goTo(x, y);
		key(OK);
		step(RIGHT);
		key(OK);
	}

	static void frames(int n) {
		int start = num("GMIDlet", "gameIndex");
		long end = System.currentTimeMillis() + 10000 + n * 50L;
		while (num("GMIDlet", "gameIndex") - start < n && System.currentTimeMillis() < end) {
			sleep(5);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (gameStatus "
						+ get("GCanvas", "gameStatus") + ")");
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop, purchase by SMS, the mid-level menu, the auto-pause and the level's four touch buttons,
 * played in the first level; the level's pay point in the first level of
 * season 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMenuTest {
	static final int LS = Phone.LS, RS = Phone.RS, OK = Phone.OK, UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT;
	static final int SYS_SHOP = 23, SYS_MIDMENU = 11, SYS_USETOWER = 25, SS_SUCCESS = 2, SS_FAIL = 3,
			ST_PAUSE = 9, ST_SURE_RETURN = 40;

	static boolean is(String c, String f) {
		return (Boolean) Phone.get(c, f);
	}

	static int[] shopNum() {
		return (int[]) Phone.get("Rank", "shopNum");
	}

	static void waitFor(String what, Phone.Condition c) {
		Phone.waitFor(what, c, 20000);
	}

	/** Waits until the level runs and takes keys: no event, not paused, the script hands over. */
	static void ready() {
		waitFor("the level to run", () -> Phone.status() == Phone.ST_RANK && Phone.event() == 0 && is("Script", "isUserCtrl")
				&& !is("Rank", "pause") && !is("Rank", "enemyPause") && !is("Message", "sendpp"));
	}

	/** Into the first level of the current season from the menu or level select, unless running. */
	static void level() {
		Phone.start();
		if (Phone.status() == -2 || Phone.status() == Phone.ST_MENU) {
			Phone.toMenu();
			Phone.key(OK);
			waitFor("season select", () -> Phone.status() == Phone.ST_SEASON);
			Phone.key(OK);
		}
		if (Phone.status() != Phone.ST_RANK) {
			waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK);
			Phone.key(OK);
		}
		ready();
	}

	/** Holds a direction key until the cursor's field reaches the value. */
	static void move(int code, String f, int to) {
		Phone.serially(() -> Phone.call(Phone.canvas(), "GCanvas", "keyPressed", code));
		waitFor("the cursor", () -> Phone.num("Rank", f) == to);
		Phone.serially(() -> Phone.call(Phone.canvas(), "GCanvas", "keyReleased", code));
		Phone.frames(2);
	}

	static int towers() {
		Object t = Phone.get("Rank", "tower");
		int n = 0;
		for (int i = 0; i < Array.getLength(t); i++) {
			n += Array.get(t, i) == null ? 0 : 1;
		}
		return n;
	}

	/** Taps the middle of the place Data.buttonData gives the button. */
	static void tapButton(int id) {
		short[] b = ((short[][]) Phone.get("Data", "buttonData"))[id];
		Phone.tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
	}

	/** RS opens the shop; each item acts at count 1 and uses it up; count 0 asks to buy. */
	@Test
	public void a_shopItemsActByTheirCounts() {
		level();
		int[] num = shopNum();
		assertEquals(3, num.length);
		Phone.key(RS);
		assertEquals(SYS_SHOP, Phone.event());
		assertTrue("the shop holds the enemies", is("Rank", "enemyPause"));
		Phone.key(OK);
		assertTrue("count 0 opens the purchase overlay", is("Message", "sendpp"));
		assertEquals(1, Phone.num("Message", "PPIndex"));
		Phone.key(RS);
		assertFalse(is("Message", "sendpp"));
		assertEquals("cancel keeps the shop", SYS_SHOP, Phone.event());
		Phone.key(RS);
		ready();

		num[0] = num[1] = num[2] = 1;
		int money = Phone.num("Rank", "money");
		Phone.key(RS);
		Phone.key(DOWN);
		Phone.key(OK);
		ready();
		assertEquals("money item", money + 1000, Phone.num("Rank", "money"));
		assertEquals(0, num[1]);

		waitFor("enemies on the path", Phone::enemiesAlive);
		Phone.key(RS);
		Phone.keys(DOWN, 2);
		Phone.key(OK);
		assertFalse("kill-all item", Phone.enemiesAlive());
		assertEquals(0, num[2]);
		ready();

		int n = towers();
		Phone.key(RS);
		Phone.key(OK);
		assertEquals("the laser tower waits for the cursor", SYS_USETOWER, Phone.event());
		move(RIGHT, "slcFloorX", 100);
		move(DOWN, "slcFloorY", 100);
		Phone.key(OK);
		ready();
		assertEquals(n + 1, towers());
		assertEquals(0, num[0]);
		// or placed by a tap: not on the path (60,20), on the free tile (20,20)
		num[0] = 1;
		Phone.key(RS);
		Phone.key(OK);
		Phone.tap(60, 20);
		assertEquals(SYS_USETOWER, Phone.event());
		Phone.tap(20, 20);
		ready();
		assertEquals(n + 2, towers());
		assertEquals(0, num[0]);
	}

	/** The purchase overlay sends through the SMS stand-in; unpaid fails and grants nothing. */
	@Test
	public void b_purchaseFailsUnpaidAndGrantsWhenPaid() {
		level();
		int[] num = shopNum();
		num[1] = 0;
		Phone.key(RS);
		Phone.key(DOWN);
		Phone.key(OK);
		assertTrue(is("Message", "sendpp"));
		assertEquals(2, Phone.num("Message", "PPIndex"));
		assertTrue(((String[]) Phone.get("Message", "PPInfo"))[2].contains("需支付信息费2元"));
		int money = Phone.num("Rank", "money");
		Phone.key(LS);
		waitFor("the send to fail", () -> Phone.num("Message", "sendState") == SS_FAIL);
		Phone.key(LS);
		assertFalse(is("Message", "sendpp"));
		assertEquals(0, num[1]);
		assertEquals(money, Phone.num("Rank", "money"));
		assertEquals("the connection is closed", 0, ((java.util.Vector<?>) Phone.get("goacdttdxl.Connector", "openConnections")).size());

		Phone.set("goacdttdxl.Connector", "paid", true);
		try {
			Phone.key(OK);
			Phone.key(LS);
			waitFor("the send to succeed", () -> Phone.num("Message", "sendState") == SS_SUCCESS);
			Phone.key(LS);
		} finally {
			Phone.set("goacdttdxl.Connector", "paid", false);
		}
		assertFalse(is("Message", "sendpp"));
		assertEquals(10, num[1]);
		assertEquals(money + 200, Phone.num("Rank", "money"));
		assertEquals("a rebuyable point is refilled", 1, ((byte[]) Phone.get("Message", "PPData"))[2]);
		Phone.key(RS);
		ready();
	}

	/** LS opens the mid-level menu: resume, music, return (no, then yes), restart. */
	@Test
	public void c_midMenu() {
		level();
		Phone.key(LS);
		assertEquals(SYS_MIDMENU, Phone.event());
		assertTrue(is("Rank", "pause"));
		Phone.key(OK);
		ready();

		boolean music = is("Sound", "openMusic");
		Phone.key(LS);
		Phone.key(UP);
		Phone.key(OK);
		assertNotEquals(music, is("Sound", "openMusic"));
		Phone.key(OK);
		assertEquals(music, is("Sound", "openMusic"));

		Phone.set("Rank", "money", 4321);
		Phone.keys(UP, 2);
		Phone.key(OK);
		waitFor("the level anew", () -> Phone.status() == Phone.ST_RANK && Phone.num("Rank", "money") == 300);
		ready();

		Phone.key(LS);
		Phone.keys(DOWN, 2);
		Phone.key(OK);
		assertEquals("the return question", ST_SURE_RETURN, Phone.status());
		Phone.key(RS);
		assertEquals(Phone.ST_RANK, Phone.status());
		assertEquals(SYS_MIDMENU, Phone.event());
		Phone.key(DOWN);
		assertEquals("keys work again", 1, Phone.num("Rank", "midMenuIndex"));
		Phone.key(DOWN);
		Phone.key(OK);
		assertEquals(ST_SURE_RETURN, Phone.status());
		Phone.key(OK);
		waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK);
	}

	/** An idle level pauses itself ("暂 停"), frozen; a tap resumes it where it was. */
	@Test
	public void d_autoPause() throws Exception {
		level();
		waitFor("enemies on the path", Phone::enemiesAlive);
		java.lang.reflect.Field idle = Phone.cls("GCanvas").getDeclaredField("pauseTime");
		idle.setAccessible(true);
		assertTrue(idle.getInt(Phone.canvas()) <= 1200);
		idle.setInt(Phone.canvas(), 20);
		waitFor("the auto-pause", () -> Phone.status() == ST_PAUSE);
		long at = where();
		Phone.frames(10);
		assertEquals("the level is frozen", at, where());
		Phone.tap(120, 160);
		assertEquals(Phone.ST_RANK, Phone.status());
		waitFor("the enemies to walk on", () -> where() != at);

		Phone.serially(() -> Phone.call(Phone.canvas(), "GCanvas", "hideNotify"));
		assertEquals("the phone hides the game", ST_PAUSE, Phone.status());
		Phone.key(OK);
		assertEquals(Phone.ST_RANK, Phone.status());
		Phone.serially(() -> Phone.call(Phone.get("GMIDlet", "instance"), "GMIDlet", "pauseApp"));
		assertEquals("the phone pauses the MIDlet", ST_PAUSE, Phone.status());
		Phone.tap(10, 10);
		assertEquals(Phone.ST_RANK, Phone.status());
	}

	/** The idle count runs only in a level with no event; input and the purchase overlay stop it. */
	@Test
	public void e_autoPauseOnlyWhenIdleInALevel() throws Exception {
		level();
		java.lang.reflect.Field idle = Phone.cls("GCanvas").getDeclaredField("pauseTime");
		idle.setAccessible(true);
		Phone.key(RS);
		idle.setInt(Phone.canvas(), 5);
		Phone.frames(20);
		assertEquals("not while the shop is open", SYS_SHOP, Phone.event());
		Phone.key(OK);
		assertTrue(is("Message", "sendpp"));
		Phone.serially(() -> Phone.call(Phone.canvas(), "GCanvas", "hideNotify"));
		assertEquals("not during a purchase", Phone.ST_RANK, Phone.status());
		Phone.key(RS);
		Phone.key(RS);
		Phone.frames(20);
		assertEquals("a key restarts the count", Phone.ST_RANK, Phone.status());
		ready();
	}

	/** The level's stop, speed, mid-menu and shop buttons act on a tap. */
	@Test
	public void f_levelTouchButtons() {
		level();
		tapButton(55);
		assertTrue("stop", is("Rank", "pause"));
		tapButton(55);
		assertFalse(is("Rank", "pause"));
		tapButton(56);
		assertEquals("speed", 2, Phone.num("Rank", "gameSpeed"));
		tapButton(56);
		assertEquals(1, Phone.num("Rank", "gameSpeed"));
		tapButton(57);
		assertEquals("mid-level menu", SYS_MIDMENU, Phone.event());
		Phone.tap(120, 100);
		ready();
		tapButton(58);
		assertEquals("shop", SYS_SHOP, Phone.event());
		Phone.tap(195, 302);
		ready();
	}

	/** Leaves a running level through the mid-level menu for its picker (level or boss select). */
	static void leave(int picker) {
		Phone.key(LS);
		Phone.keys(DOWN, 2);
		Phone.key(OK);
		Phone.key(OK);
		waitFor("the picker", () -> Phone.status() == picker);
	}

	/** From level select into the first level of season 2 (level 9), unlocked by reflection. */
	static void level9() {
		((boolean[]) Phone.get("Rank", "rankLock"))[9] = true;
		((boolean[]) Phone.get("Engine", "seasonLock"))[1] = true;
		if (Phone.num("Engine", "gameSeason") != 1) {
			Phone.key(RS);
			waitFor("season select", () -> Phone.status() == Phone.ST_SEASON);
			Phone.key(RIGHT);
			Phone.key(OK);
			waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK);
		}
		Phone.key(OK);
		waitFor("level 9", () -> Phone.status() == Phone.ST_RANK);
		assertEquals(9, Phone.num("Engine", "gameRank"));
	}

	/** Level 9's pay point asks to open the later levels; cancelling leaves the level. */
	@Test
	public void g_payPointCancelLeavesTheLevel() {
		level();
		leave(Phone.ST_CHOOSERANK);
		level9();
		waitFor("the pay point", () -> is("Message", "sendpp"));
		assertEquals(0, Phone.num("Message", "PPIndex"));
		Phone.key(RS);
		waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK);
		assertFalse(is("Message", "sendpp"));
	}

	/** The pay point: unpaid fails and leaves too; paid gives one of each item, once for good. */
	@Test
	public void h_payPointIsBoughtOnce() {
		int[] num = shopNum().clone();
		level9();
		waitFor("the pay point", () -> is("Message", "sendpp"));
		Phone.key(LS);
		waitFor("the send to fail", () -> Phone.num("Message", "sendState") == SS_FAIL);
		Phone.key(LS);
		waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK);
		assertEquals(num[0], shopNum()[0]);
		assertEquals(1, ((byte[]) Phone.get("Message", "PPData"))[0]);

		level9();
		waitFor("the pay point", () -> is("Message", "sendpp"));
		Phone.set("goacdttdxl.Connector", "paid", true);
		try {
			Phone.key(LS);
			waitFor("the send to succeed", () -> Phone.num("Message", "sendState") == SS_SUCCESS);
		} finally {
			Phone.set("goacdttdxl.Connector", "paid", false);
		}
		Phone.tap(25, 295);
		ready();
		for (int i = 0; i < 3; i++) {
			assertEquals(num[i] + 1, shopNum()[i]);
		}
		assertEquals("not rebuyable", 0, ((byte[]) Phone.get("Message", "PPData"))[0]);
		leave(Phone.ST_CHOOSERANK);
		level9();
		ready();
		Phone.frames(20);
		assertFalse("not asked again", is("Message", "sendpp"));
	}

	/** The mid-level menu in a boss level: yes on the return question goes back to boss select. */
	@Test
	public void i_bossLevelReturnsToBossSelect() {
		leave(Phone.ST_CHOOSERANK);
		Phone.key(RS);
		waitFor("season select", () -> Phone.status() == Phone.ST_SEASON);
		Phone.key(RS);
		waitFor("the menu", () -> Phone.status() == Phone.ST_MENU);
		((boolean[]) Phone.get("Rank", "rankLock"))[36] = true;
		Phone.key(RIGHT);
		Phone.key(OK);
		waitFor("boss select", () -> Phone.status() == Phone.ST_CHOOSEBOSS);
		Phone.key(OK);
		ready();
		assertEquals(36, Phone.num("Engine", "gameRank"));
		leave(Phone.ST_CHOOSEBOSS);
	}

	static long where() {
		Object e = Phone.get("Rank", "enemy");
		long w = 0;
		for (int i = 0; i < Array.getLength(e); i++) {
			Object s = Phone.get(Array.get(e, i), "s");
			w = w * 31 + ((Number) Phone.get(s, "x")).intValue() * 1000 + ((Number) Phone.get(s, "y")).intValue();
		}
		return w;
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Winning, losing, finishing the game, saving and loading, and the win's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
	/** ms a frame: the levels here run thousands of frames. */
	static final short FRAME = 1;
	static final int WIN = 18, FAIL = 19, ST_SURE_RETURN = 40, ST_PASS_GAME = 16;

	static int rank() { return Phone.num("Engine", "gameRank"); }

	static Object arr(String c, String f, int i) { return Array.get(Phone.get(c, f), i); }

	static void put(String c, String f, int i, Object v) { Array.set(Phone.get(c, f), i, v); }

	static void await(String what, int status) {
		Phone.waitFor(what, () -> Phone.status() == status, 15000);
	}

	static void back(int... states) {
		for (int s : states) {
			Phone.key(Phone.RS);
			await("state " + s, s);
		}
	}

	/** From the main menu by keys into level `level` (0-8) of season `season`, past its intro. */
	static void toLevel(int season, int level) {
		Phone.toMenu();
		Phone.key(Phone.OK);
		await("season select", Phone.ST_SEASON);
		Phone.keys(Phone.RIGHT, season);
		Phone.key(Phone.OK);
		await("level select", Phone.ST_CHOOSERANK);
		Phone.keys(Phone.RIGHT, level);
		Phone.key(Phone.OK);
		Phone.waitFor("the level", () -> Phone.status() == Phone.ST_RANK && rank() == season * 9 + level && Phone.event() == 0, 15000);
	}

	/** Plays on at speed 2 (a harmless key now and then keeps auto-pause away) until the system event comes. */
	static void playUntil(int event) {
		if (Phone.num("Rank", "gameSpeed") == 1) Phone.key('*');
		Phone.waitFor("system event " + event, () -> {
			Phone.key('0');
			return Phone.event() == event;
		}, 60000);
	}

	@BeforeClass
	public static void start() {
		Phone.toMenu();
		Phone.set("GMIDlet", "sleepTime", FRAME);
	}

	/** A restart as the MIDlet's loading does it: fresh arrays from the global script, then the record store. */
	static void restart() {
		Phone.serially(() -> {
			Phone.call("Script", "loadGlobalScript");
			Phone.set("GMIDlet", "sleepTime", FRAME);
			Phone.call("Rank", "initShopNum");
			Arrays.fill((byte[]) Phone.get("Message", "PPData"), (byte) 0);
			assertFalse((Boolean) arr("Rank", "rankLock", 1));
			Phone.call("Record", "readDB");
			Phone.call("Record", "readSmsDB");
		});
	}

	@Test
	public void a_winningALevelScoresUnlocksSavesAndGoesOn() {
		toLevel(0, 0);
		for (int i = 4; i <= 6; i++) { // 8 stars from other levels: the win's star makes 9
			put("Rank", "rankLock", i, true);
			put("Rank", "highScore", i, i == 6 ? 2 : 3);
		}
		playUntil(WIN); // both waves of 4 walk in: 2 of 10 home HP left
		assertEquals(2, Phone.num("Rank", "curHomeHp"));
		assertEquals(1, Phone.num("Rank", "curScore"));
		restart(); // what the win saved
		assertEquals(1, arr("Rank", "highScore", 0));
		assertEquals(true, arr("Rank", "rankLock", 1));
		assertEquals(false, arr("Rank", "rankLock", 2));
		assertEquals(true, arr("Rank", "rankLock", 36)); // the first boss, at 9 stars
		assertEquals(false, arr("Rank", "rankLock", 37));
		Phone.key(Phone.OK);
		Phone.waitFor("level 1", () -> Phone.status() == Phone.ST_RANK && rank() == 1 && Phone.event() != WIN, 15000);
		assertEquals(10, Phone.num("Rank", "curHomeHp"));
	}

	@Test
	public void b_losingALevelRetriesOrLeaves() {
		Phone.waitFor("level 1", () -> Phone.status() == Phone.ST_RANK && rank() == 1, 15000);
		// home HP falls below half on the last frame of a four-frame row, where its row has three: the home is drawn
		Phone.waitFor("the home", () -> Phone.get("Rank", "moveData") != null, 15000);
		Phone.serially(() -> {
			Object level = Phone.get("Engine", "rank");
			Phone.set(level, "homeIndex", 3);
			Phone.set("Rank", "curHomeHp", 1);
			Phone.call(level, "Rank", "drawStartAndHome");
		});
		playUntil(FAIL);
		assertEquals(0, Phone.num("Rank", "curHomeHp"));
		Phone.key(Phone.OK); // retry
		Phone.waitFor("level 1 anew", () -> Phone.status() == Phone.ST_RANK && Phone.event() != FAIL, 15000);
		assertEquals(1, rank());
		assertEquals(10, Phone.num("Rank", "curHomeHp"));
		Phone.set("Rank", "curHomeHp", 1);
		playUntil(FAIL);
		back(Phone.ST_CHOOSERANK); // leave
		assertEquals(0, arr("Rank", "highScore", 1));
		assertEquals(false, arr("Rank", "rankLock", 2));
		back(Phone.ST_SEASON, Phone.ST_MENU);
	}

	@Test
	public void c_aBossLevelIsLostWhenItsTimeRunsOut() {
		Phone.toMenu();
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.OK);
		await("boss select", Phone.ST_CHOOSEBOSS);
		Phone.key(Phone.OK); // boss 1, opened in a_
		Phone.waitFor("the boss level", () -> Phone.status() == Phone.ST_RANK && rank() == 36, 15000);
		assertEquals(150, Phone.num("Rank", "homeHpMax")); // its time
		Phone.set("Rank", "curHomeHp", 2);
		playUntil(FAIL);
		assertEquals(0, Phone.num("Rank", "curHomeHp"));
		back(Phone.ST_CHOOSEBOSS, Phone.ST_MENU);
	}

	@Test
	public void d_progressComesBackAfterARestart() {
		toLevel(0, 0);
		put("Rank", "highScore", 5, 2);
		put("Rank", "rankLock", 5, true);
		put("Rank", "clearDeck", 4, true);
		put("Engine", "seasonLock", 2, true);
		for (int i = 0; i < 3; i++) put("Rank", "shopNum", i, 3 + i);
		Phone.key(Phone.LS);
		Phone.keys(Phone.DOWN, 2);
		Phone.key(Phone.OK); // return
		await("the return question", ST_SURE_RETURN);
		Phone.key(Phone.OK);
		await("level select", Phone.ST_CHOOSERANK); // leaving saved record 1
		put("Message", "PPData", 1, (byte) 1); // as a paid message leaves it; only sending saves record 3
		Phone.call("Record", "writeSmsDB");
		restart();
		assertEquals(2, arr("Rank", "highScore", 5));
		assertEquals(true, arr("Rank", "rankLock", 5));
		assertEquals(true, arr("Rank", "clearDeck", 4));
		assertEquals(false, arr("Rank", "clearDeck", 0));
		assertEquals(true, arr("Engine", "seasonLock", 2));
		assertEquals(false, arr("Engine", "seasonLock", 3));
		assertArrayEquals(new int[] {3, 4, 5}, (int[]) Phone.get("Rank", "shopNum"));
		assertEquals((byte) 1, arr("Message", "PPData", 1));
		back(Phone.ST_SEASON, Phone.ST_MENU);
	}

	static int stars(int mode, int hpMax, int hp) {
		Phone.set("Engine", "gameMode", mode);
		Phone.set("Rank", "homeHpMax", hpMax);
		Phone.set("Rank", "curHomeHp", hp);
		return ((Number) Phone.call("Rank", "getScore")).intValue();
	}

	@Test
	public void e_starsAndUnlockRules() {
		Phone.toMenu();
		// stars: home HP of 10 in a level; time left of 150 in a boss level
		int[] got = {stars(0, 10, 10), stars(0, 10, 9), stars(0, 10, 5), stars(0, 10, 4), stars(0, 10, 1),
				stars(1, 150, 30), stars(1, 150, 29), stars(1, 150, 15), stars(1, 150, 14), stars(1, 150, 1)};
		assertArrayEquals(new int[] {3, 2, 2, 1, 1, 3, 2, 2, 1, 1}, got);
		// a boss for each 9 stars of the open levels
		int[] score = (int[]) Phone.get("Rank", "highScore");
		boolean[] lock = (boolean[]) Phone.get("Rank", "rankLock");
		Arrays.fill(score, 0);
		Arrays.fill(lock, false);
		for (int i = 0; i < 6; i++) {
			lock[i] = true;
			score[i] = i < 5 ? 3 : 2;
		}
		score[7] = 3; // locked: not counted
		Phone.call("Rank", "openBossRank", Phone.call("Rank", "getAllScore")); // 17
		assertTrue(lock[36] && !lock[37]);
		score[5] = 3;
		Phone.call("Rank", "openBossRank", Phone.call("Rank", "getAllScore")); // 18
		assertTrue(lock[37] && !lock[38]);
		Phone.call("Rank", "openBossRank", 13 * 9); // past the last boss
		assertTrue(lock[47]);
		// the next level, and its season, open in risk mode only
		Phone.set("Engine", "gameMode", 0);
		Phone.set("Rank", "unlocked_rank", new short[] {9});
		Phone.call("Rank", "openRank");
		assertTrue(lock[9] && (Boolean) arr("Engine", "seasonLock", 1));
		Phone.set("Engine", "gameMode", 1);
		Phone.set("Rank", "unlocked_rank", new short[] {18});
		Phone.call("Rank", "openRank");
		assertFalse(lock[18]);
		Phone.set("Engine", "gameMode", 0);
	}

	/**
	 * Finishing the game, played: 南瓜炸弹 (tower 6, 150) on six tiles by the path while money allows, else the next
	 * upgrade of the first of them that has one, with the level's own money and what its kills pay.
	 */
	@Test
	public void z_winningTheLastLevelWithTowersFinishesTheGame() {
		put("Rank", "rankLock", 35, true);
		put("Engine", "seasonLock", 3, true);
		toLevel(3, 8);
		int[] items = ((int[]) Phone.get("Rank", "shopNum")).clone();
		int[][] tiles = {{100, 180}, {140, 100}, {140, 180}, {100, 100}, {60, 180}, {180, 100}};
		int[] built = new int[1];
		Phone.waitFor("the end", () -> {
			if (Phone.status() == Phone.ST_RANK && Phone.event() == 0) {
				int money = Phone.num("Rank", "money");
				int[] up = firstUpgradable(tiles, built[0]);
				if (built[0] < tiles.length && money >= 150) {
					Phone.build(tiles[built[0]][0], tiles[built[0]][1], 6);
					built[0]++;
				} else if (up != null && money >= upgradePrice(up)) {
					Phone.upgrade(up[0], up[1]);
				}
			}
			Phone.key('0');
			return Phone.status() == ST_PASS_GAME || Phone.event() == FAIL;
		}, 120000);
		assertEquals("home HP " + Phone.num("Rank", "curHomeHp") + " left", ST_PASS_GAME, Phone.status());
		assertArrayEquals("no shop item used", items, (int[]) Phone.get("Rank", "shopNum"));
		assertTrue((Boolean) Phone.get("Engine", "gameFinish"));
		assertTrue((Integer) arr("Rank", "highScore", 35) > 0);
	}

	static int[] firstUpgradable(int[][] tiles, int built) {
		for (int i = 0; i < built; i++) {
			if ((Short) Phone.get(Phone.towerAt(tiles[i][0], tiles[i][1]), "upgrade") >= 0) {
				return tiles[i];
			}
		}
		return null;
	}

	static int upgradePrice(int[] tile) {
		Object next = Array.get(Phone.get("Engine", "soldier"), (Short) Phone.get(Phone.towerAt(tile[0], tile[1]), "upgrade"));
		return (Short) Phone.get(next, "priceCreate");
	}
}

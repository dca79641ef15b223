/*
 * Plays two tutorials with keys as a player who has seen none, checking towers, money, cursor
 * position and the seen flags. Tests run in name order because the second one starts from inside
 * the level the first leaves running. tutorial(id) keeps pressing a harmless key until system
 * event 21 arrives with that teachId, and seen reads the flag the game keeps for it in scriptVar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The build tutorial of the first level and the shop tutorial of the fifth, followed by
 * keys on a phone whose player has seen no tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
	/**
	 * TEACH is the system event value reported while a tutorial is shown.
	 */
	static final int TEACH = 21, OK = Phone.OK;

	static int num(String f) {
		return Phone.num("Rank", f);
	}

	static int num(Object o, String f) {
		return ((Number) Phone.get(o, f)).intValue();
	}

	static void tutorial(int id) {
		Phone.waitFor("tutorial " + id, () -> {
			Phone.key('0');
			return Phone.event() == TEACH && num("teachId") == id;
		}, 60000);
	}

	static byte seen(int id) {
		return ((byte[]) Phone.get("Variable", "scriptVar"))[id];
	}

	@Test
	public void a_theBuildTutorialLeavesABuiltAndUpgradedTower() {
		Phone.toMenu();
		// Clearing scriptVar marks every tutorial as unseen, so the first level shows its build
		// tutorial.
		Arrays.fill((byte[]) Phone.get("Variable", "scriptVar"), (byte) 0);
		Phone.key(OK);
		Phone.waitFor("season select", () -> Phone.status() == Phone.ST_SEASON, 10000);
		Phone.key(OK);
		Phone.waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK, 10000);
		Phone.key(OK);
		tutorial(0);
		Phone.waitFor("the cursor on the free tile", () -> num("slcFloorX") == 100 && num("slcFloorY") == 100, 10000);
		Phone.key(OK);
		assertEquals("the palette", 1, num("rankStatus"));
		Phone.key(Phone.LEFT);
		Phone.key(OK);
		Object t = Phone.towerAt(100, 100);
		assertNotNull("built", t);
		assertEquals(0, num(t, "type"));
		// Building leaves 200; the upgrade then brings money to 120, so it cost 80.
		assertEquals(200, num("money"));
		Phone.key(OK);
		Phone.key(Phone.RIGHT);
		Phone.key(OK);
		Phone.waitFor("the tutorial to close", () -> Phone.event() == 0, 10000);
		assertEquals("upgraded", 1, num(Phone.towerAt(100, 100), "level"));
		assertEquals(120, num("money"));
		Phone.waitFor("the tutorial kept as seen", () -> seen(0) == 1, 5000);
		Phone.waitFor("the level to play on", Phone::enemiesAlive, 20000);
	}

	@Test
	public void b_theShopTutorialPlacesTheShopTowerOnItsTile() {
		// The left soft key, two steps down and OK reach the return question, status 40.
		Phone.key(Phone.LS);
		Phone.keys(Phone.DOWN, 2);
		Phone.key(OK);
		Phone.waitFor("the return question", () -> Phone.status() == 40, 10000);
		Phone.key(OK);
		Phone.waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK, 10000);
		// Unlocking level 4 by hand lets four RIGHT presses reach it from level 0.
		Array.set(Phone.get("Rank", "rankLock"), 4, true);
		Phone.keys(Phone.RIGHT, 4);
		Phone.key(OK);
		Phone.waitFor("level 4", () -> Phone.status() == Phone.ST_RANK && Phone.num("Engine", "gameRank") == 4
				&& Phone.event() == 0 && (Boolean) Phone.get("Rank", "running"), 10000);
		Phone.build(140, 140, 0);
		Phone.build(140, 60, 0);
		// The star key switches the game speed, as ProgressTest's playUntil also uses it, so the
		// shop tutorial arrives sooner.
		Phone.key('*');
		tutorial(3);
		int[] shop = (int[]) Phone.get("Rank", "shopNum");
		assertEquals("one shop tower given", 1, shop[0]);
		Phone.key(OK);
		assertEquals("the shop shown", 1, num("teachIndex"));
		Phone.key(Phone.LS);
		// In the shop tutorial, the left soft key moves the cursor to the shop tile at (260,260).
		assertEquals(260, num("slcFloorX"));
		assertEquals(260, num("slcFloorY"));
		Phone.key(OK);
		Phone.waitFor("the tutorial to close", () -> Phone.event() == 0, 10000);
		// The given shop tower, type 33, now stands on that tile and the shop count is back to 0.
		assertEquals(33, num(Phone.towerAt(260, 260), "type"));
		assertEquals(0, shop[0]);
		Phone.waitFor("the tutorial kept as seen", () -> seen(3) == 1, 5000);
		Phone.waitFor("the level to play on", Phone::enemiesAlive, 20000);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in level 0: enemies, cursor, building, shooting, upgrades, sales, focus and speed (map m0:
 * path down column 1, along row 3, down column 4 to home at
 * (180,300); decorations at tiles (3,1), (0,5), (2,6); towers 0 (price 100) and 3 on offer, 300
 * money, home HP 10). Tiles are 40x40, positions are tile centres. a enters level 0 from the menu;
 * the others restart it (restart()).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	static final long WAIT = 30000;

	static Object rank(String f) {
		return Phone.get("Rank", f);
	}

	static int num(String f) {
		return Phone.num("Rank", f);
	}

	static int num(Object o, String f) {
		return ((Number) Phone.get(o, f)).intValue();
	}

	static void put(Object o, String f, Object v) {
		try {
			java.lang.reflect.Field fd = o.getClass().getDeclaredField(f);
			fd.setAccessible(true);
			fd.set(o, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object[] all(String f) {
		return (Object[]) rank(f);
	}

	static void key(int k) {
		Phone.key(k);
	}

	/** OK on a free tile, the first icon (tower 0), OK. */
	static Object build(int x, int y) {
		Phone.build(x, y, 0);
		return Phone.towerAt(x, y);
	}

	static void waitForPlay(Object oldTowers) {
		Phone.waitFor("level 0 under the player's control", () -> Phone.status() == Phone.ST_RANK
				&& rank("tower") != oldTowers && Phone.event() == 0 && (Boolean) Phone.get("Script", "isUserCtrl")
				&& (Boolean) rank("running"), WAIT);
	}

	/** Restarts level 0 from the mid-level menu (LS, down to "restart", OK), or from level select once it ended. */
	static void restart() {
		Object old = rank("tower");
		if (Phone.event() == 18 || Phone.event() == 19) {
			key(Phone.RS);
			Phone.waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK, 10000);
		} else {
			key(Phone.LS);
			Phone.waitFor("the mid-level menu", () -> Phone.event() == 11, 5000);
			key(Phone.DOWN);
		}
		key(Phone.OK);
		waitForPlay(old);
		assertEquals(0, Phone.num("Engine", "gameRank"));
		assertEquals(300, num("money"));
	}

	static Object enemy(int i) {
		return all("enemy")[i];
	}

	static boolean visible(Object e) {
		return (Boolean) Phone.get(Phone.get(e, "s"), "visible");
	}

	@Test
	public void a_playsLevel0FromTheMenu() {
		Phone.toMenu();
		key(Phone.OK);
		Phone.waitFor("season select", () -> Phone.status() == Phone.ST_SEASON, 10000);
		key(Phone.OK);
		Phone.waitFor("level select", () -> Phone.status() == Phone.ST_CHOOSERANK, 10000);
		key(Phone.OK);
		Phone.waitFor("the intro", () -> Phone.status() == Phone.ST_RANK && Phone.event() == 13, 10000);
		assertEquals(0, Phone.num("Engine", "gameRank"));
		waitForPlay(null);
		assertEquals(10, num("curHomeHp"));
		// the enemies enter at the spawn (60,20) and walk down column 1
		Object e0 = enemy(0);
		Phone.waitFor("the first enemy on the path", () -> visible(e0), WAIT);
		Object s0 = Phone.get(e0, "s");
		int y0 = num(s0, "y");
		Phone.waitFor("the first enemy to walk", () -> num(s0, "y") > y0 + 10, WAIT);
		assertEquals(60, num(s0, "x"));
		// cursor: arrows and digits move it a tile
		assertEquals("60,60", Phone.cursor());
		Phone.step(Phone.RIGHT);
		assertEquals("100,60", Phone.cursor());
		Phone.step('8');
		assertEquals("100,100", Phone.cursor());
		Phone.step('2');
		assertEquals("100,60", Phone.cursor());
		Object t = build(100, 60);
		assertNotNull("tower 0 built at (100,60)", t);
		assertEquals(0, num("rankStatus"));
		assertEquals(200, num("money"));
		// it turns to the enemies coming down column 1, shoots and kills; each kill pays 10
		Object ts = Phone.get(t, "s");
		Phone.waitFor("the tower to turn", () -> num(ts, "dir") != 2, WAIT);
		Phone.waitFor("a bullet", () -> ((java.util.Vector<?>) rank("bullet")).size() > 0, WAIT);
		Phone.waitFor("a hit of attack 20 - defense 0", () -> hps().anyMatch(hp -> hp == 40), WAIT);
		Phone.waitFor("a kill", () -> num("money") > 200, WAIT);
		long kills = Arrays.stream(all("enemy")).filter(e -> num(e, "hp") <= 0 && num(e, "curPoint") < 3).count();
		assertEquals(200 + 10 * kills, num("money"));
		// an enemy that walks through reaches home and takes 1 HP
		Phone.waitFor("an enemy at home", () -> num("curHomeHp") < 10, WAIT);
		assertEquals(9, num("curHomeHp"));
	}

	@Test
	public void b_upgradesAndSellsATower() {
		restart();
		// (60,300) is out of every enemy's reach: no kill money comes in between
		Object t = build(60, 300);
		assertEquals(200, num("money"));
		assertEquals(0, num(t, "level"));
		key(Phone.OK);
		assertEquals("sell/upgrade icons", 4, num("rankStatus"));
		Phone.step(Phone.RIGHT);
		key(Phone.OK);
		assertEquals("upgraded", 1, num(Phone.towerAt(60, 300), "level"));
		assertEquals("upgrade costs 80", 120, num("money"));
		assertEquals(0, num("rankStatus"));
		key(Phone.OK);
		Phone.step(Phone.LEFT);
		key(Phone.OK);
		assertNull("sold", Phone.towerAt(60, 300));
		assertEquals("the level-1 tower sells for 90", 210, num("money"));
	}

	@Test
	public void c_changesSpeedAndPauses() {
		restart();
		Object e0 = enemy(0);
		Phone.waitFor("an enemy walking", () -> visible(e0), WAIT);
		assertEquals(1, num("gameSpeed"));
		assertEquals(1800, num(e0, "nextStep"));
		key('*');
		assertEquals(2, num("gameSpeed"));
		Phone.waitFor("enemies at double step", () -> num(e0, "nextStep") == 3600, 5000);
		key('*');
		assertEquals(1, num("gameSpeed"));
		key('#');
		assertTrue((Boolean) Phone.call("Rank", "isPause"));
		Object s0 = Phone.get(e0, "s");
		int y = num(s0, "y");
		Phone.frames(20);
		assertEquals("frozen", y, num(s0, "y"));
		assertEquals(Phone.ST_RANK, Phone.status());
		key('#');
		assertFalse((Boolean) Phone.call("Rank", "isPause"));
		Phone.waitFor("the enemy to walk on", () -> num(s0, "y") != y, 5000);
	}

	@Test
	public void d_refusesBuildsAndUpgradesAndFloorsDamage() {
		restart();
		for (Object e : all("enemy")) {
			put(e, "defense", (short) 30);
		}
		// on the path: no palette
		key(Phone.OK);
		assertEquals("60,60", Phone.cursor());
		assertEquals(0, num("rankStatus"));
		assertFalse((Boolean) rank("isSelectedFloor"));
		// without money: the icon does nothing, RS closes the palette
		Phone.set("Rank", "money", 99);
		Phone.goTo(100, 60);
		key(Phone.OK);
		Phone.step(Phone.LEFT);
		key(Phone.OK);
		assertEquals(1, num("rankStatus"));
		key(Phone.RS);
		assertEquals(0, num("rankStatus"));
		assertNull(Phone.towerAt(100, 60));
		assertEquals(99, num("money"));
		// upgrade (80) without money
		Phone.set("Rank", "money", 100);
		build(100, 60);
		assertEquals(0, num("money"));
		key(Phone.OK);
		Phone.step(Phone.RIGHT);
		key(Phone.OK);
		assertEquals(0, num(Phone.towerAt(100, 60), "level"));
		assertEquals(0, num("money"));
		// defense 30 above attack 20: a hit still takes 5
		Phone.waitFor("a hit", () -> hps().anyMatch(hp -> hp < 60), WAIT);
		assertEquals(55, hps().min().getAsInt());
	}

	static IntStream hps() {
		return Arrays.stream(all("enemy")).mapToInt(e -> num(e, "hp")).filter(hp -> hp > 0);
	}

	@Test
	public void e_focusesEnemiesAndShootsDecorationsDown() {
		restart();
		Object t = build(100, 60);
		// two enemies in range: focus the one behind, the tower leaves the leader for it
		int[] in;
		while (true) {
			Phone.waitFor("two enemies in range", () -> inRange().length >= 2, WAIT);
			key('#');
			if ((in = inRange()).length >= 2) {
				break;
			}
			key('#');
		}
		int pick = in[in.length - 1];
		Object ps = Phone.get(enemy(pick), "s");
		Phone.goTo((num(ps, "x") - 1) / 40 * 40 + 20, (num(ps, "y") - 1) / 40 * 40 + 20);
		key(Phone.OK);
		assertEquals(1, num("focusType"));
		assertEquals(pick, num("focus"));
		assertTrue(num(t, "aimIndex") != pick);
		key('#');
		Phone.waitFor("the tower on the focused enemy", () -> num(t, "aimIndex") == pick, WAIT);
		// decoration 0 at (140,60): focus, shot down, pays 30
		Phone.goTo(140, 60);
		key(Phone.OK);
		assertEquals(2, num("focusType"));
		assertEquals(0, num("focus"));
		Object d0 = all("deck")[0];
		int money = num("money");
		Phone.waitFor("decoration 0 down", () -> num(d0, "hp") <= 0, WAIT);
		assertEquals(1, num("curDeck"));
		assertTrue(num("money") >= money + 30);
		// a tower at (60,260) reaches decorations 1 (20,220) and 2 (100,260)
		build(60, 260);
		Phone.goTo(20, 220);
		key(Phone.OK);
		Phone.waitFor("decoration 1 down", () -> num(all("deck")[1], "hp") <= 0, WAIT);
		Phone.goTo(100, 260);
		key(Phone.OK);
		put(all("deck")[2], "dropOdds", (byte) 100);
		// the last one shows the clear banner (system event 17), which goes again
		Phone.waitFor("the clear banner", () -> Phone.event() == 17, WAIT);
		assertNotNull("decoration 2 drops a tower", Phone.towerAt(100, 260));
		assertEquals(3, num("deckMax"));
		assertEquals(3, num("curDeck"));
		Phone.waitFor("the banner to go", () -> Phone.event() == 0, WAIT);
		// shorten the waves: every enemy dies, the level is won, the clear badge is set
		Phone.waitFor("the win", () -> {
			for (Object e : all("enemy")) {
				put(e, "hp", 0);
			}
			return Phone.event() == 18;
		}, WAIT);
		assertTrue(((boolean[]) rank("clearDeck"))[0]);
	}

	/** A sold tower's empty slot does not hide the towers after it from the shop tower's check. */
	@Test
	public void f_refusesTheShopTowerOnABuiltTower() {
		restart();
		build(100, 60);
		build(180, 60);
		Phone.goTo(100, 60);
		key(Phone.OK);
		Phone.step(Phone.LEFT);
		key(Phone.OK);
		assertNull("sold", Phone.towerAt(100, 60));
		((int[]) rank("shopNum"))[0] = 1;
		key(Phone.RS);
		key(Phone.OK);
		assertEquals("the shop tower waits for the cursor", 25, Phone.event());
		Phone.goTo(180, 60);
		key(Phone.OK);
		assertEquals("refused on the built tower", 25, Phone.event());
		Phone.goTo(140, 100);
		key(Phone.OK);
		assertEquals(0, Phone.event());
		assertEquals(33, num(Phone.towerAt(140, 100), "type"));
		assertEquals(0, num(Phone.towerAt(180, 60), "type"));
	}

	/** Indexes of the visible enemies in reach of the tower at (100,60) (range 75 + 20), leader first. */
	static int[] inRange() {
		return Arrays.stream((int[]) rank("enemySort")).filter(i -> {
			Object s = Phone.get(enemy(i), "s");
			int dx = num(s, "x") - 100, dy = num(s, "y") - 60;
			return visible(enemy(i)) && num(enemy(i), "hp") > 0 && dx * dx + dy * dy <= 95 * 95;
		}).toArray();
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu, help, about, more games, quit, season, level and boss select, the touch
 * buttons on these screens, and the rules they rest on. Every test starts and ends at the
 * main menu; the quit test ends the MIDlet, so its name sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final int MENU = Phone.ST_MENU, SEASON = Phone.ST_SEASON, LEVELS = Phone.ST_CHOOSERANK,
			BOSS = Phone.ST_CHOOSEBOSS, HELP = 5, ABOUT = 6, QUIT = 17, MORE = 100;
	/** The URLs the game hands to platformRequest, as MicroEmulator's Headless reports them. */
	static final List<String> urls = Collections.synchronizedList(new ArrayList<>());
	static {
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.add(text.substring(text.lastIndexOf(' ') + 1)));
	}

	static int index() {
		return Phone.num("GCanvas", "index");
	}

	static int num(String c, String f) {
		return Phone.num(c, f);
	}

	/** Waits for the state and for the loader that set it (if any) to finish. */
	static void waitSt(int s) {
		Phone.waitFor("state " + s, () -> Phone.status() == s && (Boolean) Phone.get("Engine", "loadCompleted"), 20000);
	}

	/** To the main menu: answers the music question with OK, or backs out with RS (after a failure). */
	static void menu() {
		Phone.start();
		Phone.waitFor("the menu", () -> {
			if (Phone.status() == -2) {
				Phone.key(Phone.OK);
			} else if (Phone.status() != MENU && Phone.status() != 61) {
				Phone.key(Phone.RS);
			}
			return Phone.status() == MENU;
		}, 20000);
	}

	/** Moves the menu cursor to the entry with the right key and confirms it with OK. */
	static void enter(int entry) {
		menu();
		for (int i = 0; i < 8 && index() != entry; i++) {
			Phone.key(Phone.RIGHT);
		}
		Phone.key(Phone.OK);
	}

	/** Same with the menu's touch buttons (59 left, 60 right, 61 menu). */
	static void tapEnter(int entry) {
		for (int i = 0; i < 8 && index() != entry; i++) {
			Phone.tap(220, 290);
		}
		assertEquals(entry, index());
		Phone.tap(120, 290);
	}

	/** Help open, once its first frame has counted the pages. */
	static void helpShown() {
		waitSt(HELP);
		Phone.waitFor("the page count", () -> num("UI", "lastPage") > 1, 5000);
	}

	/** The screen showed the info bar with the text and stayed; a key dismisses the bar. */
	static void refused(String text, int state) {
		assertEquals(1, num("GCanvas", "remindEvent"));
		char[] shown = (char[]) ((Object[]) ((Object[]) Phone.get("GCanvas", "infoStr"))[0])[0];
		assertEquals(text, new String(shown));
		Phone.key(Phone.OK);
		Phone.waitFor("the info bar to go", () -> num("GCanvas", "remindEvent") == 0, 5000);
		assertEquals(state, Phone.status());
	}

	/** Waits for the drag window of the season or boss picker to settle on a page. */
	static void page(int i) {
		Phone.waitFor("page " + i, () -> num("Window", "windowIndex") == i && index() == i, 5000);
	}

	/** Leaves a running level through its menu (LS, entry 2 "return", yes) back to the picker. */
	static void leaveLevel(int picker) {
		Phone.waitFor("the level's menu", () -> {
			if (Phone.event() == 0) {
				Phone.key(Phone.LS);
			}
			return Phone.event() == 11;
		}, 20000);
		// Leave while the level's script holds control, as during its opening camera move.
		Phone.set("Script", "isUserCtrl", false);
		Phone.keys(Phone.DOWN, 2);
		Phone.key(Phone.OK);
		waitSt(40);
		Phone.key(Phone.OK);
		waitSt(picker);
	}

	static String jad(String key) throws Exception {
		for (String line : Files.readAllLines(Paths.get("target/game.jad"))) {
			if (line.startsWith(key + ":")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		throw new AssertionError(key + " not in the JAD");
	}

	static void handedOn(String url) {
		Phone.waitFor("platformRequest(" + url + ")", () -> urls.contains(url), 5000);
		urls.clear();
	}

	@Test
	public void a_okOnTheMusicQuestionKeepsMusicOn() {
		menu();
		assertTrue((Boolean) Phone.get("Sound", "openMusic"));
		assertTrue((Boolean) Phone.get("Sound", "openSound"));
	}

	@Test
	public void b_menuMovesWith4And6AndEntry2TogglesMusicWithEachConfirmKey() {
		menu();
		Phone.keys('6', 2);
		assertEquals(2, index());
		boolean music = (Boolean) Phone.get("Sound", "openMusic");
		for (int confirm : new int[] { Phone.OK, '5', Phone.LS }) {
			Phone.key(confirm);
			assertEquals(music = !music, Phone.get("Sound", "openMusic"));
			assertEquals(MENU, Phone.status());
			assertEquals(2, index());
		}
		Phone.key(Phone.OK);
		Phone.keys('4', 2);
		assertEquals(0, index());
	}

	@Test
	public void c_helpShowsGameInfoPagesTurnedByLeftRightAndRsGoesBack() throws Exception {
		enter(3);
		waitSt(HELP);
		List<String> file = Files.readAllLines(Paths.get("target/classes/gameInfo.txt"));
		String[] help = (String[]) Phone.get("UI", "helpInfo");
		assertEquals(file.subList(file.indexOf("<help>") + 1, file.indexOf("<help>") + 1 + help.length),
				java.util.Arrays.asList(help));
		Phone.waitFor("the page count", () -> num("UI", "lastPage") == help.length / 9, 5000);
		Phone.key(Phone.RIGHT);
		assertEquals(1, num("UI", "aboutOrHelepIndex"));
		Phone.key('4');
		assertEquals(0, num("UI", "aboutOrHelepIndex"));
		Phone.key(Phone.RS);
		waitSt(MENU);
	}

	@Test
	public void d_aboutShowsGameInfoAndRsGoesBack() throws Exception {
		enter(4);
		waitSt(ABOUT);
		List<String> file = Files.readAllLines(Paths.get("target/classes/gameInfo.txt"));
		assertEquals(file.get(file.indexOf("<about>") + 1), ((String[]) Phone.get("UI", "aboutInfo"))[0]);
		Phone.key(Phone.RS);
		waitSt(MENU);
	}

	@Test
	public void e_moreGamesHandsTheJadUrlsToThePhone() throws Exception {
		enter(5);
		waitSt(MORE);
		Phone.key('5');
		handedOn(jad("Tj1Url"));
		Phone.key(Phone.RS);
		waitSt(MENU);
		enter(6);
		handedOn(jad("GameCenterUrl"));
		assertEquals(MENU, Phone.status());
	}

	@Test
	public void f_seasonSelectPagesFourSeasonsAndOkOpensTheLevels() {
		enter(0);
		waitSt(SEASON);
		assertEquals(4, ((int[]) Phone.get("Window", "dragWindow"))[7]);
		Phone.key(Phone.RIGHT);
		page(1);
		assertEquals(1, num("Engine", "gameSeason"));
		Phone.key('4');
		page(0);
		Phone.key(Phone.OK);
		waitSt(LEVELS);
		assertEquals(0, num("Engine", "gameSeason"));
		Phone.key(Phone.RS);
		waitSt(SEASON);
		// taps: the arrows turn the pages both ways as often as tapped
		for (int p : new int[] {1, 2, 1, 0, 1}) {
			tapAndWait(p > index() ? 210 : 20, 177);
			page(p);
		}
		// the card opens the season shown, and only once it is open
		tapAndWait(120, 180);
		assertEquals(SEASON, Phone.status());
		boolean[] seasons = (boolean[]) Phone.get("Engine", "seasonLock");
		seasons[1] = true;
		try {
			Phone.tap(120, 180);
			waitSt(LEVELS);
		} finally {
			seasons[1] = false;
		}
		assertEquals(1, num("Engine", "gameSeason"));
		Phone.key(Phone.RS);
		waitSt(SEASON);
		Phone.key(Phone.RS);
		waitSt(MENU);
	}

	/** A tap, then the frames a player leaves before the next one. */
	static void tapAndWait(int x, int y) {
		Phone.tap(x, y);
		Phone.frames(25);
	}

	@Test
	public void g_levelSelectRefusesALockedLevelAndStartsAnOpenOne() {
		enter(0);
		waitSt(SEASON);
		Phone.key(Phone.OK);
		waitSt(LEVELS);
		assertEquals(9, ((short[]) Phone.get("Engine", "rankLen"))[0]);
		Phone.key(Phone.DOWN);
		assertEquals(3, index());
		Phone.key(Phone.UP);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.OK);
		refused("前一小关卡未完成", LEVELS);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.OK);
		waitSt(Phone.ST_RANK);
		assertEquals(0, num("Engine", "gameRank"));
		assertEquals(0, num("Engine", "gameMode"));
		leaveLevel(LEVELS);
		Phone.key(Phone.RS);
		waitSt(SEASON);
		Phone.key(Phone.RS);
		waitSt(MENU);
		Phone.tap(220, 290); // touch works again in the menus
		assertEquals(1, index());
	}

	@Test
	public void h_bossSelectRefusesALockedCardAndStartsAnOpenOneTimed() {
		enter(1);
		waitSt(BOSS);
		assertEquals(12, ((int[]) Phone.get("Window", "dragWindow"))[7]);
		Phone.key(Phone.RIGHT);
		page(1);
		assertEquals(37, num("Engine", "gameRank"));
		Phone.key(Phone.LEFT);
		page(0);
		Phone.key(Phone.OK);
		refused("星星数量未满足", BOSS);
		Phone.call("Rank", "openBossRank", 9); // nine stars open the first card
		Phone.key(Phone.OK);
		waitSt(Phone.ST_RANK);
		assertEquals(36, num("Engine", "gameRank"));
		assertEquals(1, num("Engine", "gameMode"));
		short time = ((short[]) Phone.get("Data", "rankTime"))[36];
		assertTrue(time > 0);
		assertEquals(time, num("Rank", "curHomeHp"));
		leaveLevel(BOSS);
		Phone.key(Phone.RS);
		waitSt(MENU);
	}

	@Test
	public void ruleHelpPagesStopAtBothEndsAndStartAgainAtTheFirst() {
		enter(3);
		helpShown();
		Phone.key(Phone.LEFT);
		assertEquals(0, num("UI", "aboutOrHelepIndex"));
		Phone.keys(Phone.RIGHT, num("UI", "lastPage") + 1);
		assertEquals(num("UI", "lastPage"), num("UI", "aboutOrHelepIndex"));
		Phone.key(Phone.RS);
		enter(3);
		waitSt(HELP);
		assertEquals(0, num("UI", "aboutOrHelepIndex"));
		Phone.key(Phone.RS);
		waitSt(MENU);
	}

	@Test
	public void ruleMenuWrapsAroundItsEightEntries() {
		menu();
		Phone.key(Phone.LEFT);
		assertEquals(7, index());
		Phone.key(Phone.RIGHT);
		assertEquals(0, index());
	}

	@Test
	public void rulePickersClampTheirCursorsAndOpenOnlyUnlockedSeasonsAndLevels() {
		enter(0);
		waitSt(SEASON);
		Phone.key(Phone.LEFT);
		page(0);
		Phone.keys(Phone.RIGHT, 4);
		page(3);
		Phone.key(Phone.OK);
		refused("前一大关卡未完成", SEASON);
		boolean[] seasons = (boolean[]) Phone.get("Engine", "seasonLock");
		seasons[1] = true;
		try {
			Phone.keys(Phone.LEFT, 2);
			page(1);
			Phone.key(Phone.OK);
			waitSt(LEVELS);
		} finally {
			seasons[1] = false;
		}
		assertEquals(1, num("Engine", "gameSeason"));
		Phone.key(Phone.UP);
		Phone.key(Phone.LEFT);
		assertEquals(0, index());
		Phone.key(Phone.OK);
		assertEquals(9, num("Engine", "gameRank"));
		refused("前一小关卡未完成", LEVELS);
		Phone.keys(Phone.DOWN, 3);
		assertEquals(6, index());
		Phone.keys(Phone.RIGHT, 3);
		assertEquals(8, index());
		Phone.key(Phone.RS);
		waitSt(SEASON);
		Phone.key(Phone.RS);
		waitSt(MENU);
	}

	/** The touch buttons 53, 54 and 59 to 63 act on the menu screens as their keys. */
	@Test
	public void touchButtonsLeaveAndEnterEveryMenuScreen() throws Exception {
		menu();
		Phone.tap(220, 290);
		assertEquals(1, index());
		Phone.tap(20, 290);
		assertEquals(0, index());
		tapEnter(0);
		waitSt(SEASON);
		Phone.tap(50, 300);
		waitSt(LEVELS);
		Phone.tap(190, 300);
		waitSt(SEASON);
		Phone.tap(190, 300);
		waitSt(MENU);
		tapEnter(1);
		waitSt(BOSS);
		Phone.tap(190, 300);
		waitSt(MENU);
		tapEnter(3);
		helpShown();
		Phone.tap(150, 255);
		assertEquals(1, num("UI", "aboutOrHelepIndex"));
		Phone.tap(80, 255);
		assertEquals(0, num("UI", "aboutOrHelepIndex"));
		Phone.tap(190, 300);
		waitSt(MENU);
		tapEnter(4);
		waitSt(ABOUT);
		Phone.tap(190, 300);
		waitSt(MENU);
		tapEnter(5);
		waitSt(MORE);
		Phone.tap(50, 300);
		handedOn(jad("Tj1Url"));
		Phone.tap(190, 300);
		waitSt(MENU);
		tapEnter(7);
		waitSt(QUIT);
		Phone.tap(190, 300);
		waitSt(MENU);
		tapEnter(3); // the menu's buttons are back after the quit question
		waitSt(HELP);
		Phone.tap(190, 300);
		waitSt(MENU);
	}

	/** Quit; it ends the MIDlet, so it runs last. */
	@Test
	public void z_quitAsksThenRsGoesBackAndLsEndsTheMidlet() {
		enter(7);
		waitSt(QUIT);
		Phone.key(Phone.RS);
		waitSt(MENU);
		enter(7);
		waitSt(QUIT);
		Phone.key(Phone.LS);
		assertNull(Phone.get("GMIDlet", "instance"));
		assertNotEquals("GMIDlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}

/*
 * Boots the game with Phone.start, checks that loading finished and filled the soldier,
 * level-length and help data, then answers the music question with the right soft key. The main
 * menu must follow with music and sound off and track 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: splash, logo while every data file loads, the music question, then the main menu. */
public class StartUpTest {
	@Test
	public void startsThroughTheMusicQuestionToTheMenu() {
		Phone.start();
		assertTrue((Boolean) Phone.get("Engine", "loadCompleted"));
		assertNotNull(Phone.get("Engine", "soldier"));
		assertNotNull(Phone.get("Engine", "rankLen"));
		assertNotNull(Phone.get("UI", "helpInfo"));
		Phone.key(Phone.RS);
		Phone.waitFor("the menu", () -> Phone.status() == Phone.ST_MENU, 10000);
		assertFalse((Boolean) Phone.get("Sound", "openMusic"));
		assertFalse((Boolean) Phone.get("Sound", "openSound"));
		assertEquals(0, Phone.num("Sound", "curMusic"));
	}
}

/*
 * Picks exit from the main menu and checks the MIDlet ends, with keyFlags[2] set and no sound
 * object left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu ends the run at once. */
public class QuitTest {
	@Test
	public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
		final GameScreen screen = GameDriver.menu();
		// LEFT from option 0 wraps to 5, the exit.
		GameDriver.press(GameDriver.LEFT);
		assertEquals(5, screen.menuCursor);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GMIDlet.instance == null;
			}
		}, 5000);
		assertEquals(100, screen.gameState);
		assertTrue(GameScreen.keyFlags[2]);
		assertNull(GameScreen.sound);
	}
}

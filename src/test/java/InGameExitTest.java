/*
 * Opens the in-game menu from level 0, picks its exit option and confirms, then waits for the
 * MIDlet to be gone.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit from the in-game menu asks first, then ends the run. */
public class InGameExitTest {
	@Test
	public void confirmedExitEndsTheMidlet() throws Exception {
		GameScreen screen = GameDriver.level(0, 0, 0, 0);
		GameDriver.press(GameDriver.SOFT_LEFT);
		// UP from the first option wraps to option 5, the exit.
		GameDriver.press(GameDriver.UP);
		assertEquals(5, screen.gameMenuCursor);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.answer(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GMIDlet.instance == null;
			}
		}, 10000);
		assertEquals(100, screen.gameState);
	}
}

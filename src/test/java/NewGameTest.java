/*
 * Starts a new game from the main menu and checks that the intro text scrolls up. It answers no
 * and then yes in the intro's skip box and checks where the tutorial begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the intro scrolls, "no" in its skip box goes on, "yes" starts the tutorial. */
public class NewGameTest {
	@Test
	public void introScrollsAndItsSkipStartsTheTutorial() throws Exception {
		final GameScreen screen = GameDriver.menu();
		GameDriver.pick(0);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return screen.gameState == 6 && screen.menuAction == 8 && !GameScreen.transitionRunning;
			}
		}, 10000);
		// textY must shrink over five frames, which shows the intro moving up.
		int top = GameScreen.textY;
		GameDriver.frames(5);
		assertTrue(GameScreen.textY < top);

		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(2, GameScreen.dialogMode);
		GameDriver.answer(GameDriver.SOFT_RIGHT);
		assertEquals(0, GameScreen.dialogMode);
		assertEquals(8, screen.menuAction);

		// Yes starts the tutorial: level 17, phase 1, the player at (1, 19) and its first message
		// shown.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.answer(GameDriver.SOFT_LEFT);
		GameDriver.waitPlay(5);
		assertEquals(17, GameScreen.currentLevel);
		assertEquals(1, screen.tutorialPhase);
		GameDriver.assertAt(GameScreen.player, 1, 19);
		GameDriver.waitDialog();
		assertEquals(GameScreen.getTextAlt(5), GameScreen.textBuffer.toString());
	}
}

/*
 * Pushes level 2's block one cell, restarts the level with '*' and yes, and checks the block and
 * the player are back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** '*' and "yes" put the level's objects and the player back where the level was entered. */
public class RestartTest {
	@Test
	public void restartPutsTheBlockBack() throws Exception {
		GameScreen screen = GameDriver.level(2, 3, 4, 1);
		Actor block = screen.findActor(3, 0);
		GameDriver.assertAt(block, 4, 6);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.holdUntil(GameDriver.RIGHT, GameDriver.at(block, 4, 7));

		GameDriver.press(GameDriver.STAR);
		GameDriver.waitDialog();
		assertEquals(GameDriver.confirmText(32), GameScreen.textBuffer.toString());
		GameDriver.answer(GameDriver.SOFT_LEFT);
		// Waiting for the transition to start first keeps waitPlay(0) from passing at once on the
		// play still shown before it.
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameScreen.transitionRunning;
			}
		}, 5000);
		GameDriver.waitPlay(0);
		block = screen.findActor(3, 0);
		GameDriver.assertAt(block, 4, 6);
		GameDriver.assertAt(GameScreen.player, 3, 4);
		assertEquals(2, GameScreen.currentLevel);
	}
}

/*
 * Plays level 7 with real key presses: the block is pushed until it changes state, and the event
 * sequence opens the barrier. Then the player goes to level 8 and back, so the reloaded level can
 * be checked for the kept barrier and block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 7: the held switches lower the barrier, which stays lowered after leaving and coming back. */
public class BarrierTest {
	@Test
	public void barrierLowersAndStaysLowered() throws Exception {
		final GameScreen screen = GameDriver.level(7, 3, 5, 1);
		final Actor block = screen.findActor(4, 0);
		GameDriver.walk(GameDriver.UP, 2);
		GameDriver.walk(GameDriver.RIGHT, 1);
		// The key stays held only until the block reaches state 7, so the push goes no further.
		GameDriver.holdUntil(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return block.state == 7;
			}
		});
		GameDriver.walk(GameDriver.DOWN, 2);
		GameDriver.walk(GameDriver.RIGHT, 2);
GameDriver.waitEvent();
		Actor barrier = screen.findActor(13, 1);
		GameDriver.waitFor(GameDriver.opened(barrier), 3000);
		assertEquals(0, barrier.priority);
		assertTrue(screen.savedFlags[1]);

		GameDriver.walk(GameDriver.RIGHT, 4);
		GameDriver.walk(GameDriver.DOWN, 2);
		GameDriver.assertAt(GameScreen.player, 6, 15);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitPlay(3);
		assertEquals(8, GameScreen.currentLevel);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitPlay(0);
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.waitLevel(7);
		GameDriver.waitPlay(0);
		// Looked up again after the return to level 7 instead of reusing the reference taken
		// before leaving.
		barrier = screen.findActor(13, 1);
		assertEquals(3, barrier.state);
		GameDriver.assertAt(screen.findActor(4, 0), 6, 6);
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stepping into a hole: the player falls and is put back on the last safe cell, 5 energy less. */
public class FallTest {
	@Test
	public void fallPutsThePlayerBackOnTheLastSafeCell() throws Exception {
		GameScreen screen = GameDriver.level(2, 3, 4, 1);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.walk(GameDriver.RIGHT, 3);
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.assertAt(GameScreen.player, 4, 7);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameScreen.player.energy == 195 && !GameScreen.transitionRunning;
			}
		}, 10000);
		GameDriver.assertAt(GameScreen.player, 4, 7);
		assertEquals(0, GameScreen.player.state);
		assertEquals(1, GameScreen.player.facing);
		assertEquals(0, screen.menuAction);
	}
}

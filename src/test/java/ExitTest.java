import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level exits: on from level 0 to level 1, back to level 0, and on again. */
public class ExitTest {
	@Test
	public void exitsLoadTheirLevelAtTheirPlace() throws Exception {
		GameScreen screen = GameDriver.level(0, 0, 0, 0);
		Actor player = GameScreen.player;
		GameDriver.walk(GameDriver.RIGHT, 5);
		GameDriver.walk(GameDriver.DOWN, 3);
		GameDriver.assertAt(player, 5, 20);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitPlay(3);
		assertEquals(1, GameScreen.currentLevel);
		GameDriver.assertAt(player, 3, 4);
		assertEquals(1, player.facing);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitPlay(0);

		// Back: level 0's only marker stands where the player arrives, so its tour ends at once.
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.waitLevel(0);
		GameDriver.waitPlay(0);
		assertEquals(1, GameScreen.lastLevel);
		GameDriver.assertAt(player, 5, 20);
		assertEquals(3, player.facing);

		// Level 1 is done now: no camera tour.
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitPlay(0);
		assertEquals(1, GameScreen.currentLevel);
		assertEquals(0, screen.menuAction);
	}
}

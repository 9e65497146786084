import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking cell by cell on level 0: the camera follows, walls and layer-1 objects block. */
public class WalkTest {
	@Test
	public void playerWalksAndIsBlockedByWallsAndObjects() throws Exception {
		GameScreen screen = GameDriver.level(0, 0, 0, 0);
		Actor player = GameScreen.player;
		GameDriver.assertAt(player, 4, 12);
		int cameraX = GameScreen.cameraCenter.originX;

		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.assertAt(player, 5, 14);
		assertEquals(1, player.facing);
		assertTrue(GameScreen.cameraCenter.originX > cameraX);
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.assertAt(player, 4, 15);
		// The block below (4,16) was pushed once already (state 7) and does not move.
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.assertAt(player, 4, 15);
		GameDriver.walk(GameDriver.UP, 2);
		GameDriver.assertAt(player, 5, 14);
		GameDriver.walk('4', 1);
		GameDriver.assertAt(player, 4, 15);

		// Left soft in the frame right after walking is ignored: no in-game menu.
		GameDriver.display().keyPressed(GameDriver.UP);
		GameDriver.waitFor(GameDriver.at(player, 5, 14), 3000);
		long frame = GameScreen.frameTicks;
		while (GameScreen.frameTicks == frame) {
			Thread.sleep(1);
		}
		assertEquals(1, player.state);
		GameDriver.display().keyReleased(GameDriver.UP);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(6, screen.gameState);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(20, screen.gameState);
	}
}

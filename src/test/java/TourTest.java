/*
 * Walks level 0's player to a spot that starts the pan. While waiting for menuAction to return to
 * 0, it records the camera's largest x at each poll. The camera must have gone more than 30 past
 * the player and ended back on the player's x, with the marker hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Entering a level not done yet pans the camera over its markers, then back to the player. */
public class TourTest {
	@Test
	public void tourPansToTheMarkerAndBack() throws Exception {
		final GameScreen screen = GameDriver.level(0, 0, 0, 0);
		GameDriver.walk(GameDriver.RIGHT, 5);
		GameDriver.walk(GameDriver.DOWN, 3);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitPlay(3);
		Actor marker = screen.findActor(14, 0);
		assertTrue(marker.visible);
		// A one-element array, so the anonymous Condition can raise the maximum.
		final int[] farthest = { GameScreen.cameraCenter.originX };
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				farthest[0] = Math.max(farthest[0], GameScreen.cameraCenter.originX);
				return screen.menuAction == 0;
			}
		}, 20000);
		assertTrue(farthest[0] > GameScreen.player.bounds.originX + 30);
		assertEquals(GameScreen.player.bounds.originX, GameScreen.cameraCenter.originX);
		assertFalse(marker.visible);
	}
}

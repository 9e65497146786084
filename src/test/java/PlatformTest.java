/*
 * Rides level 3's moving platform from (4, 6) to (6, 10), lets it reach (6, 11), then walks off
 * and checks that no energy was lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The moving platform carries the player across the holes without a fall. */
public class PlatformTest {
	@Test
	public void platformCarriesThePlayerAcross() throws Exception {
		GameScreen screen = GameDriver.level(3, 3, 4, 1);
		final Actor platform = screen.findActor(10, 0);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.assertAt(GameScreen.player, 4, 6);
		GameDriver.waitFor(GameDriver.at(GameScreen.player, 6, 10), 20000);
		assertTrue(GameScreen.player.linked);
		// Walking on starts only once the platform itself stands on (6, 11).
		GameDriver.waitFor(GameDriver.at(platform, 6, 11), 5000);
		GameDriver.walk(GameDriver.RIGHT, 3);
		GameDriver.assertAt(GameScreen.player, 7, 13);
		assertEquals(200, GameScreen.player.energy);
	}
}

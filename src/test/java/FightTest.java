import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 6: the enemy chases and hits the player, whose energy drops; one attack defeats it. */
public class FightTest {
	@Test
	public void enemyHitsAndIsDefeated() throws Exception {
		final GameScreen screen = GameDriver.level(6, 4, 4, 1);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameScreen.player.energy < 200;
			}
		}, 30000);
		assertEquals(1, screen.enemyCount);
		Actor enemy = screen.findActor(20, 0);
		GameDriver.fight();
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return screen.enemyCount == 0;
			}
		}, 10000);
		assertEquals(0, enemy.energy);
		assertEquals(19, enemy.state);
	}
}

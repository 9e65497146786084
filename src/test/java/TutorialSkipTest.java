import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Right soft and "yes" in the tutorial skip to level 0. */
public class TutorialSkipTest {
	@Test
	public void skippingTheTutorialStartsLevelZero() throws Exception {
		GameScreen screen = GameDriver.menu();
		GameDriver.newGame();
		assertEquals(0, GameScreen.currentLevel);
		GameDriver.assertAt(GameScreen.player, 4, 12);
		assertEquals(2, GameScreen.player.facing);
		assertEquals(200, GameScreen.player.energy);
		assertEquals(0, screen.menuAction);
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With little energy left a fall ends the game: the game-over screen, then the main menu. */
public class GameOverTest {
	@Test
	public void lastEnergyLostShowsGameOver() throws Exception {
		GameScreen screen = GameDriver.level(2, 3, 4, 1);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameScreen.player.energy = 5;
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.walk(GameDriver.RIGHT, 3);
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitPlay(1);
		assertEquals(0, GameScreen.player.energy);
		assertEquals(3, GameScreen.player.state);
		assertEquals("游戏结束", GameScreen.getText(33));

		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitState(5);
	}
}

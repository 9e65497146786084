/*
 * Pushes level 4's sliding block and checks it stays where it stopped, then fills a hole in level
 * 2 with a block and walks over it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A sliding block slides until blocked; a block pushed into a hole fills it. */
public class PushTest {
	@Test
	public void blocksSlideAndFillHoles() throws Exception {
		GameScreen screen = GameDriver.level(4, 3, 4, 1);
		final Actor slider = screen.findActor(2, 0);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.assertAt(GameScreen.player, 4, 6);
		GameDriver.holdUntil(GameDriver.RIGHT, GameDriver.at(slider, 6, 11));
		// Ten frames later the slider must still be on (6, 11) with state 0, which shows it had
		// stopped.
		GameDriver.frames(10);
		GameDriver.assertAt(slider, 6, 11);
		assertEquals(0, slider.state);

		GameDriver.enter(2, 3, 4, 1);
		final Actor filler = screen.findActor(3, 0);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.holdUntil(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return filler.state == 3;
			}
		});
		GameDriver.assertAt(filler, 5, 8);
		assertEquals(0, filler.priority);
		GameDriver.walk(GameDriver.RIGHT, 2);
		// Full energy at (5, 9) shows the filled hole caused no fall.
		GameDriver.assertAt(GameScreen.player, 5, 9);
		assertEquals(200, GameScreen.player.energy);
	}
}

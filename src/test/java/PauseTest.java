/*
 * Pauses play in level 0 with right soft and checks that walking does nothing until right soft
 * resumes, with the sound's state following.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Right soft in play pauses: the tune stops and nothing moves; right soft again resumes. */
public class PauseTest {
	@Test
	public void pauseStopsPlayAndResumes() throws Exception {
		GameScreen screen = GameDriver.level(0, 0, 0, 0);
		assertEquals(0, GameScreen.sound.getState());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertTrue(screen.paused);
		assertEquals(1, GameScreen.sound.getState());
		// While paused, the held key must leave the player on (4, 12); after the resume, one cell
		// takes it to (4, 13).
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.assertAt(GameScreen.player, 4, 12);

		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertFalse(screen.paused);
		assertEquals(0, GameScreen.sound.getState());
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.assertAt(GameScreen.player, 4, 13);
	}
}

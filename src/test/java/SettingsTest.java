/*
 * Boots with right soft at the title, which leaves the sound off, then turns the sound on and off
 * from the settings' sound row and goes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title with the sound off, then the settings screen's sound toggle and the way back. */
public class SettingsTest {
	@Test
	public void soundToggleStartsAndStopsTheTune() throws Exception {
		GameScreen screen = GameDriver.boot();
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(5);
		assertFalse(GameScreen.keyFlags[4]);
		assertTrue(GameScreen.sound == null || GameScreen.sound.getState() != 0);

		GameDriver.pick(2);
		GameDriver.waitState(7);
		assertEquals(0, screen.menuRow);
		// Left soft on row 0 sets keyFlags[4] and starts the tune (state 0); select clears the
		// flag and stops the tune (state 1).
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertTrue(GameScreen.keyFlags[4]);
		assertEquals(0, GameScreen.sound.getState());
		GameDriver.press(GameDriver.SELECT);
		assertFalse(GameScreen.keyFlags[4]);
		assertEquals(1, GameScreen.sound.getState());

		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(5);
	}
}

/*
 * Opens the settings from the main menu and checks that both save and load only show a message and
 * leave the settings screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From the main menu's settings: saving is refused outside play, loading without a save too. */
public class SaveRefusedTest {
	@Test
	public void noSaveOutsidePlayAndNoLoadWithoutASave() throws Exception {
		GameScreen screen = GameDriver.menu();
		GameDriver.pick(2);
		GameDriver.waitState(7);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitDialog();
		assertEquals(GameScreen.getText(25) + GameScreen.getText(26) + GameScreen.getText(18), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();

		// '5' switches the row to load, as RIGHT does in SaveLoadTest, and left soft picks it.
		GameDriver.press('5');
		assertEquals(1, screen.menuToggle);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitDialog();
		assertEquals(GameScreen.getText(25) + GameScreen.getText(31), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();
		assertEquals(7, screen.gameState);
	}
}

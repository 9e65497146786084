/*
 * Walks the in-game menu of level 0 option by option, checking each screen it leads to and both
 * answers of its main-menu confirm box.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-game menu: resume, settings, story and help and back, "no" and "yes" to the main menu. */
public class InGameMenuTest {
	@Test
	public void inGameMenuOptionsAndConfirmBoxes() throws Exception {
		GameScreen screen = GameDriver.level(0, 0, 0, 0);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(20, screen.gameState);
		assertEquals(0, screen.gameMenuCursor);
		GameDriver.press(GameDriver.SELECT);
		assertEquals(6, screen.gameState);

		GameDriver.press(GameDriver.SOFT_LEFT);
		// Options 2 to 4 lead to states 7, 8 and 9; option 3, for example, is checked against
		// states[1], which is 8.
		int[] states = { 7, 8, 9 };
		for (int option = 2; option <= 4; option++) {
			while (screen.gameMenuCursor != option) {
				GameDriver.press(GameDriver.DOWN);
			}
			GameDriver.press(GameDriver.SELECT);
			GameDriver.waitState(states[option - 2]);
			// Right soft leaves each of these screens and goes back to the in-game menu, state 20.
			GameDriver.press(GameDriver.SOFT_RIGHT);
			GameDriver.waitState(20);
		}

		GameDriver.press(GameDriver.DOWN);
		assertEquals(5, screen.gameMenuCursor);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitDialog();
		assertEquals(GameDriver.confirmText(11), GameScreen.textBuffer.toString());
		GameDriver.answer(GameDriver.SOFT_RIGHT);
		assertEquals(0, GameScreen.dialogMode);
		assertEquals(20, screen.gameState);

		// Four UPs take the cursor from 5 to 1, the return to the main menu.
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, screen.gameMenuCursor);
		GameDriver.press(GameDriver.SELECT);
		// Yes ends play: the main menu shows and no level is current, so currentLevel is -1.
		GameDriver.answer(GameDriver.SOFT_LEFT);
		GameDriver.waitState(5);
		assertEquals(-1, GameScreen.currentLevel);
	}
}

/*
 * Boots to the title and turns the sound on with left soft. It then moves the main menu's cursor
 * with arrows and digit keys and picks continue with no save stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Title with the sound on, the main menu's cursor and labels, continue without a save. */
public class MenuTest {
	@Test
	public void titleTurnsSoundOnAndMenuMovesAndWarnsWithoutASave() throws Exception {
		GameScreen screen = GameDriver.boot();
		assertEquals(2, screen.gameState);
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitState(5);
		assertTrue(GameScreen.keyFlags[4]);
		assertEquals(0, GameScreen.sound.getState());

		assertEquals("新游戏", GameScreen.getText(screen.menuCursor));
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, screen.menuCursor);
		// '5' takes the cursor from 1 to 2; after LEFT brings it back to 1, '1' takes it to 0.
		GameDriver.press('5');
		assertEquals(2, screen.menuCursor);
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press('1');
		assertEquals(0, screen.menuCursor);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(5, screen.menuCursor);
		// From 5 the two RIGHTs wrap through 0 to 1, continue, whose select only opens the message
		// panel.
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.press(GameDriver.RIGHT);

		GameDriver.press(GameDriver.SELECT);
		assertEquals(1, GameScreen.dialogMode);
		assertEquals(GameScreen.getText(25) + GameScreen.getText(31), GameScreen.textBuffer.toString());
		assertEquals(5, screen.gameState);
	}
}

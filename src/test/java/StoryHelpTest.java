/*
 * Drives the game from its menu into two text screens in turn (menu entries 3 and 4, texts 0 and
 * 1) and pages each with pageThrough. The right soft key then leaves each screen, back to state 5.
 * pageThrough reads the static GameScreen.textState row and the textOverflow flag, so it runs only
 * after waitState confirms the text screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story and help pages: down turns a page, up turns back, nothing past the last page. */
public class StoryHelpTest {
	@Test
	public void storyAndHelpPageForwardAndBack() throws Exception {
		GameScreen screen = GameDriver.menu();
		GameDriver.pick(3);
		GameDriver.waitState(8);
		pageThrough(0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(5);

		GameDriver.pick(4);
		GameDriver.waitState(9);
		pageThrough(1);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitState(5);
		assertEquals(5, screen.gameState);
	}

	private static void pageThrough(int text) throws Exception {
		assertEquals(0, GameScreen.textState[text][7]);
		int pages = 0;
		// Column 7 must rise by one per DOWN until textOverflow turns true: after three presses,
		// pages is 3.
		while (!GameScreen.textOverflow) {
			GameDriver.press(GameDriver.DOWN);
			assertEquals(++pages, GameScreen.textState[text][7]);
		}
		assertTrue(pages > 0);
		int last = GameScreen.textState[text][1];
		GameDriver.press(GameDriver.DOWN);
		assertEquals(pages, GameScreen.textState[text][7]);
		assertEquals(last, GameScreen.textState[text][1]);
		GameDriver.press(GameDriver.UP);
		assertEquals(pages - 1, GameScreen.textState[text][7]);
		assertFalse(GameScreen.textOverflow);
	}
}

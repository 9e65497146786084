import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1: the locked door asks for its key; with the key picked up it opens and leads on. */
public class KeyDoorTest {
	@Test
	public void keyOpensItsDoor() throws Exception {
		GameScreen screen = GameDriver.level(1, 3, 4, 1);
		GameDriver.walk(GameDriver.RIGHT, 8);
		GameDriver.waitDialog();
		assertEquals(keyMessage(0), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();
		assertEquals(1, GameScreen.currentLevel);

		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.walk(GameDriver.LEFT, 4);
		GameDriver.waitDialog();
		assertEquals(keyMessage(1), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();
		assertTrue(screen.savedItemFlags[1]);
		assertEquals(3, screen.findActor(9, 1).state);

		GameDriver.walk(GameDriver.RIGHT, 3);
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitDialog();
		assertEquals(keyMessage(14), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.waitPlay(3);
		assertEquals(2, GameScreen.currentLevel);
	}

	/** The key and door messages: the start, then "1号钥匙". */
	private static String keyMessage(int start) {
		return GameScreen.getTextAlt(start) + 1 + GameScreen.getTextAlt(2) + GameScreen.getTextAlt(3);
	}
}

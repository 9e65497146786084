/*
 * Walks level 9's three plates in a wrong order and steps off to see them reset. It then crosses
 * them in order and waits for the event that opens gate 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9: the plates in a wrong order open nothing and reset on the floor; in order they open gate 6. */
public class PlatesTest {
	@Test
	public void platesInOrderOpenTheGate() throws Exception {
		final GameScreen screen = GameDriver.level(9, 3, 4, 1);
		Actor[] plates = { screen.findActor(6, 0), screen.findActor(7, 0), screen.findActor(8, 0) };
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.walk(GameDriver.RIGHT, 4);
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.walk(GameDriver.LEFT, 2);
		// frames(3) gives the game loop time to update the plates before their states are read.
		GameDriver.frames(3);
		for (Actor plate : plates) {
			assertEquals(3, plate.state);
		}
		assertFalse(screen.platesInOrder);
		assertEquals(0, screen.menuAction);
		assertFalse(screen.savedDoorFlags[6]);

		// Stepping off onto the floor puts all three plates back to state 0.
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.frames(3);
		for (Actor plate : plates) {
			assertEquals(0, plate.state);
		}

		GameDriver.walk(GameDriver.RIGHT, 3);
		GameDriver.waitEvent();
		assertTrue(screen.savedDoorFlags[6]);
		GameDriver.waitFor(GameDriver.opened(screen.findActor(12, 6)), 3000);
	}
}

/*
 * Collects level 10's type-15 actors in objectCount order, then walks two routes. The first steps
 * back onto a lit trigger, so every trigger must read state 0 and triggersArmed must be false. The
 * second lights all three; the barrier actor at (13,2) must then open and savedFlags[2] be set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 10: a lit trigger stepped again puts them all out; all lit lowers barrier 2. */
public class TriggersTest {
	@Test
	public void allTriggersLitLowerTheBarrier() throws Exception {
		final GameScreen screen = GameDriver.level(10, 3, 5, 1);
		// Exactly three type-15 actors are expected; any more would overflow this array.
		Actor[] triggers = new Actor[3];
		for (int i = 0, n = 0; i < screen.objectCount; i++) {
			if (screen.actors[i].type == 15) {
				triggers[n++] = screen.actors[i];
			}
		}
		GameDriver.walk(GameDriver.UP, 1);
		GameDriver.walk(GameDriver.RIGHT, 3);
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.frames(3);
		for (Actor trigger : triggers) {
			assertEquals(0, trigger.state);
		}
		assertFalse(screen.triggersArmed);

		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.walk(GameDriver.RIGHT, 3);
GameDriver.waitEvent();
		for (Actor trigger : triggers) {
			assertEquals(3, trigger.state);
		}
		GameDriver.waitFor(GameDriver.opened(screen.findActor(13, 2)), 3000);
		assertTrue(screen.savedFlags[2]);
	}
}

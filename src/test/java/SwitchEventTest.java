/*
 * Scripts a route through level 5 with GameDriver. The player pushes the block until its state
 * reaches 7, and it must rest at cell (6,6). The player then walks to the other switch. waitEvent
 * and the opened condition wait for the event and for the gate actor at (12,4). The camera must
 * then be centred on the player, and walking on must reach level 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5: a pushed block holds one switch, the player the other: the camera pans and the gate opens. */
public class SwitchEventTest {
	@Test
	public void twoHeldSwitchesOpenTheGate() throws Exception {
		GameScreen screen = GameDriver.level(5, 3, 5, 1);
		final Actor block = screen.findActor(4, 0);
		Actor first = screen.findActor(5, 1);
		GameDriver.walk(GameDriver.UP, 2);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.holdUntil(GameDriver.RIGHT, new GameDriver.Condition() {
			public boolean holds() {
				return block.state == 7;
			}
		});
		GameDriver.assertAt(block, 6, 6);
		// A few frames let the first switch's state and switchFlags[1] catch up.
		GameDriver.frames(5);
		assertEquals(3, first.state);
		assertTrue(screen.switchFlags[1]);

		GameDriver.walk(GameDriver.DOWN, 2);
		GameDriver.walk(GameDriver.RIGHT, 4);
		GameDriver.waitEvent();
		GameDriver.waitFor(GameDriver.opened(screen.findActor(12, 4)), 3000);
		assertTrue(screen.savedDoorFlags[4]);
		assertEquals(GameScreen.player.bounds.originX, GameScreen.cameraCenter.originX);

		GameDriver.walk(GameDriver.DOWN, 2);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.waitPlay(3);
		assertEquals(6, GameScreen.currentLevel);
	}
}

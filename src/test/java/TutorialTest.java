import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial's four phases, each opening gate 0, then level 0. */
public class TutorialTest {
	static GameScreen screen;

	@Test
	public void fourPhasesLeadToLevelZero() throws Exception {
		screen = GameDriver.menu();
		GameDriver.pick(0);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return screen.menuAction == 8 && !GameScreen.transitionRunning;
			}
		}, 10000);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.answer(GameDriver.SOFT_LEFT);

		// Phase 1: push the block once.
		start(1);
		GameDriver.walk(GameDriver.UP, 2);
		final Actor block = screen.actors[screen.blockIdx];
		GameDriver.holdUntil(GameDriver.UP, new GameDriver.Condition() {
			public boolean holds() {
				return block.state == 7;
			}
		});
		passed(6);
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.walk(GameDriver.UP, 4);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.walk(GameDriver.UP, 1);

		// Phase 2: the block pushed onto the bad spot fails and restarts the phase.
		start(2);
		GameDriver.walk(GameDriver.UP, 3);
		GameDriver.holdUntil(GameDriver.LEFT, GameDriver.at(screen.actors[screen.fillerIdx], 2, 14));
		GameDriver.waitDialog();
		assertEquals(GameScreen.getTextAlt(8), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();
		// Then it is pushed onto the switch.
		start(2);
		GameDriver.walk(GameDriver.UP, 2);
		GameDriver.walk(GameDriver.LEFT, 1);
		Actor heavy = screen.actors[screen.fillerIdx];
		Actor button = screen.actors[screen.switchIdx];
		GameDriver.holdUntil(GameDriver.UP, GameDriver.at(heavy, button.position.originX, button.position.originY));
		passed(9);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.walk(GameDriver.UP, 4);

		// Phase 3: slide the block onto the switch.
		start(3);
		GameDriver.walk(GameDriver.RIGHT, 2);
		GameDriver.walk(GameDriver.UP, 5);
		Actor slider = screen.actors[screen.sliderIdx];
		button = screen.actors[screen.switchIdx];
		GameDriver.holdUntil(GameDriver.LEFT, GameDriver.at(slider, button.position.originX, button.position.originY));
		passed(11);
		GameDriver.walk(GameDriver.RIGHT, 4);
		GameDriver.walk(GameDriver.LEFT, 2);
		GameDriver.walk(GameDriver.UP, 3);

		// Phase 4, level 18: the coloured plates in order.
		start(4);
		assertEquals(18, GameScreen.currentLevel);
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.walk(GameDriver.UP, 2);
		GameDriver.walk(GameDriver.LEFT, 1);
		GameDriver.walk(GameDriver.UP, 2);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.walk(GameDriver.DOWN, 1);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.walk(GameDriver.UP, 1);
		passed(13);
		GameDriver.walk(GameDriver.UP, 4);

		GameDriver.waitPlay(3);
		assertEquals(0, GameScreen.currentLevel);
		GameDriver.assertAt(GameScreen.player, 4, 12);
		assertEquals(2, GameScreen.player.facing);
	}

	/** Waits for the phase's first message and its camera pan. */
	private static void start(final int phase) throws Exception {
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return screen.tutorialPhase == phase && screen.menuAction == 5 && GameScreen.dialogMode == 1
						&& !GameScreen.transitionRunning;
			}
		}, 20000);
		GameDriver.closeDialog();
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return screen.stepIndex == 2;
			}
		}, 20000);
	}

	/** The phase's success message shows and gate 0 starts to open. */
	private static void passed(int message) throws Exception {
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return GameScreen.dialogMode == 1 && GameScreen.textLaidOut;
			}
		}, 5000);
		assertEquals(GameScreen.getTextAlt(message), GameScreen.textBuffer.toString());
		GameDriver.closeDialog();
		// The gate opens; its animation runs while it is on screen.
		assertTrue(screen.actors[screen.gateIdx].state >= 2);
	}
}

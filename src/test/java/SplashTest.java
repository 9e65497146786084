/*
 * Watches the splash canvas from a second thread while boot runs, recording each stage it passes
 * through. It then checks the stages seen and that the game screen takes over at the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SplashTest {
	@Test
	public void splashRunsItsStagesThenHandsOverToTheGame() throws Exception {
		final List<Integer> stages = new ArrayList<Integer>();
		Thread watcher = new Thread() {
			public void run() {
				while (AnimationPlayer.screen == null) {
					try {
						Object canvas = GameDriver.current();
						if (canvas instanceof MainCanvas) {
							Integer stage = (Integer) GameDriver.field(canvas, "stage");
							// Only changes are recorded: readings 0, 0, 3, 5, 5 give [0, 3, 5].
							if (stages.isEmpty() || !stages.get(stages.size() - 1).equals(stage)) {
								stages.add(stage);
							}
						}
						Thread.sleep(2);
					} catch (Exception e) {
						// the MIDlet is not registered with the emulator yet
					}
				}
			}
		};
		// The thread is a daemon and is joined for at most two seconds, so a loop that never ends
		// cannot hold up the test run.
		watcher.setDaemon(true);
		watcher.start();
		GameScreen screen = GameDriver.boot();
		watcher.join(2000);
		assertEquals(0, (int) stages.get(0));
		assertTrue(stages.toString(), stages.contains(3));
		assertTrue(stages.toString(), stages.contains(5) || stages.contains(6));
		assertTrue(GameDriver.current() instanceof GameScreen);
		assertEquals(2, screen.gameState);
	}
}

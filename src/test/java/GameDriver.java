import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet in MicroEmulator, headless and in-process, and drives the real canvas with the
 * phone's key codes, as a player does.
 */
class GameDriver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = '*';

	interface Condition {
		boolean holds() throws Exception;
	}

	static GameScreen screen;

	/** Starts the MIDlet and returns once the title screen (state 2) shows. */
	static GameScreen boot() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GMIDlet" });
		waitFor(new Condition() {
			public boolean holds() {
				return AnimationPlayer.screen != null && AnimationPlayer.screen.gameState == 2;
			}
		}, 60000);
		screen = AnimationPlayer.screen;
		return screen;
	}

	/** Starts the MIDlet and turns the sound on at the title, as a player does: the main menu shows. */
	static GameScreen menu() throws Exception {
		boot();
		press(SOFT_LEFT);
		waitFor(new Condition() {
			public boolean holds() {
				return screen.gameState == 5;
			}
		}, 5000);
		return screen;
	}

	/** Moves the main menu's cursor to option and picks it with the left soft key. */
	static void pick(int option) throws Exception {
		while (screen.menuCursor != option) {
			press(RIGHT);
		}
		press(SOFT_LEFT);
	}

	/** Waits until no transition runs and the state is the given one. */
	static void waitState(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return screen.gameState == state && !GameScreen.shakeRunning;
			}
		}, 20000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GMIDlet.instance).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Waits for n frames of the game loop. */
	static void frames(int n) throws Exception {
		Thread.sleep(n * 90L);
	}

	/** Holds a key for the given number of frames, then lets it go. */
	static void hold(int key, int frameCount) throws Exception {
		display().keyPressed(key);
		frames(frameCount);
		display().keyReleased(key);
		frames(2);
	}

	static void press(int key) throws Exception {
		hold(key, 2);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}

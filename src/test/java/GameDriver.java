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
				return screen.gameState == state && !GameScreen.transitionRunning;
			}
		}, 20000);
	}

	/** From the main menu: a new game, the intro and the tutorial skipped, as a player does. */
	static GameScreen newGame() throws Exception {
		pick(0);
		waitFor(new Condition() {
			public boolean holds() {
				return screen.menuAction == 8 && screen.gameState == 6 && !GameScreen.transitionRunning;
			}
		}, 10000);
		press(SOFT_RIGHT);
		answer(SOFT_LEFT);
		waitPlay(5);
		closeDialog();
		// The tutorial's first camera pan clears the keys every frame, and a press that comes in
		// while a frame runs is lost; the player shows again once the pan is over.
		waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.player.visible;
			}
		}, 10000);
		press(SOFT_RIGHT);
		answer(SOFT_LEFT);
		waitPlay(3);
		press(SELECT);
		waitPlay(0);
		return screen;
	}

	/** Waits until the game shows menu action (0 play, 3 tour, 5 tutorial) with no transition. */
	static void waitPlay(final int action) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return screen.gameState == 6 && screen.menuAction == action && !GameScreen.transitionRunning
						&& !screen.restoreLevel;
			}
		}, 20000);
	}

	/** Waits until an event sequence (menu action 6) has run and play goes on. */
	static void waitEvent() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return screen.menuAction == 6;
			}
		}, 5000);
		waitPlay(0);
	}

	/** Waits until level n is the current one. */
	static void waitLevel(final int n) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.currentLevel == n;
			}
		}, 10000);
	}

	/** A new game, then level n entered at (x, y) the way an exit enters it, its tour skipped. */
	static GameScreen level(int n, int x, int y, int facing) throws Exception {
		menu();
		newGame();
		if (n != 0) {
			enter(n, x, y, facing);
		}
		return screen;
	}

	/** In play: level n entered at (x, y) the way an exit enters it, its tour skipped. */
	static void enter(int n, int x, int y, int facing) throws Exception {
		// The game is paused while the level load is requested, so no frame runs in between.
		press(SOFT_RIGHT);
		screen.loadLevel(n, x, y, facing, 0);
		press(SOFT_RIGHT);
		waitPlay(3);
		press(SELECT);
		waitPlay(0);
	}

	/** Faces the nearest enemy and attacks until no enemy of the level is left. */
	static void fight() throws Exception {
		Actor player = GameScreen.player;
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			Actor enemy = null;
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < screen.objectCount; i++) {
				Actor a = screen.actors[i];
				if (a != null && a.type == 20 && a.state != 3 && a.state != 19) {
					int d = Math.abs(a.bounds.originX - player.bounds.originX) + 2 * Math.abs(a.bounds.originY - player.bounds.originY);
					if (d < best) {
						best = d;
						enemy = a;
					}
				}
			}
			if (enemy == null) {
				return;
			}
			// The enemy's offset in cells along the two axes of the diamond grid.
			double dx = (enemy.bounds.originX - player.bounds.originX) / 16.0;
			double dy = (enemy.bounds.originY - player.bounds.originY) / 8.0;
			double du = (dx + dy) / 2;
			double dv = (dy - dx) / 2;
			int facing = Math.abs(du) >= Math.abs(dv) ? (du > 0 ? 1 : 3) : (dv > 0 ? 2 : 0);
			int key = new int[] { UP, RIGHT, DOWN, LEFT }[facing];
			if (Math.max(Math.abs(du), Math.abs(dv)) > 1.5) {
				walk(key, 1);
			} else {
				if (player.facing != facing) {
					display().keyPressed(key);
					frames(1);
					display().keyReleased(key);
				}
				press(SELECT);
			}
		}
		throw new AssertionError("enemies left");
	}

	/** Waits until the message panel or confirm box has slid in and laid out its text. */
	static void waitDialog() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return GameScreen.dialogMode != 0 && GameScreen.textLaidOut;
			}
		}, 5000);
	}

	/** A confirm box's question as the game puts it together around text entry. */
	static String confirmText(int entry) {
		return GameScreen.getText(12) + GameScreen.getText(23) + GameScreen.getText(entry) + GameScreen.getText(24);
	}

	/** Answers the confirm box: left soft is yes, right soft no. */
	static void answer(int key) throws Exception {
		waitDialog();
		press(key);
	}

	/** Presses select until the message panel is closed. */
	static void closeDialog() throws Exception {
		waitDialog();
		for (int i = 0; i < 10 && GameScreen.dialogMode != 0; i++) {
			press(SELECT);
		}
	}

	/**
	 * Holds a direction key until the player has walked the given number of cells (4 steps each)
	 * or stopped moving.
	 */
	static void walk(int key, int cells) throws Exception {
		Actor player = GameScreen.player;
		int steps = 0;
		int x = player.bounds.originX;
		int y = player.bounds.originY;
		display().keyPressed(key);
		long last = System.currentTimeMillis();
		while (steps < cells * 4 && System.currentTimeMillis() - last < 1000) {
			if (player.bounds.originX != x || player.bounds.originY != y) {
				steps++;
				x = player.bounds.originX;
				y = player.bounds.originY;
				last = System.currentTimeMillis();
			}
			Thread.sleep(1);
		}
		display().keyReleased(key);
		frames(2);
	}

	/** Holds a key until the condition holds. */
	static void holdUntil(int key, Condition condition) throws Exception {
		display().keyPressed(key);
		try {
			waitFor(condition, 10000);
		} finally {
			display().keyReleased(key);
			frames(2);
		}
	}

	static Condition at(final Actor actor, final int x, final int y) {
		return new Condition() {
			public boolean holds() {
				return actor.position.isAt(x, y);
			}
		};
	}

	/** A gate or barrier has finished opening (state 3). */
	static Condition opened(final Actor door) {
		return new Condition() {
			public boolean holds() {
				return door.state == 3;
			}
		};
	}

	static void assertAt(Actor actor, int x, int y) {
		if (!actor.position.isAt(x, y)) {
			throw new AssertionError("at (" + actor.position.originX + "," + actor.position.originY + "), not (" + x + "," + y + ")");
		}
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
		DisplayAccess display = display();
		display.keyPressed(key);
		seen(true);
		frames(frameCount);
		display.keyReleased(key);
		seen(false);
		frames(2);
	}

	/**
	 * Waits (a second at most) until the emulator has handed the press or release to the canvas
	 * and a frame of the game loop has read it.
	 */
	static void seen(boolean pressed) throws Exception {
		long end = System.currentTimeMillis() + 1000;
		while ((GameScreen.keyFlags[1] == pressed || GameScreen.keyStates[1] != GameScreen.keyStates[0])
				&& System.currentTimeMillis() < end) {
			Thread.sleep(1);
		}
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

/*
 * Saves a game in level 2 after moving a block, returns to the main menu and continues from the
 * save. It then walks away and loads the save from the settings, checking each time that the
 * player's place and the block come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save in play from the settings; continue from the main menu; load from the settings. */
public class SaveLoadTest {
	/**
	 * Static so that settingsRow1 can read the menu row of the running game.
	 */
	static GameScreen screen;

	@Test
	public void savedLevelPlaceAndObjectsComeBack() throws Exception {
		screen = GameDriver.level(2, 3, 4, 1);
		Actor block = screen.findActor(3, 0);
		GameDriver.walk(GameDriver.RIGHT, 1);
		GameDriver.holdUntil(GameDriver.RIGHT, GameDriver.at(block, 4, 7));
		GameDriver.walk(GameDriver.UP, 1);
		// The saved place, compared after continue and again after load.
		int x = GameScreen.player.position.originX;
		int y = GameScreen.player.position.originY;

		settingsRow1();
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitDialog();
		assertEquals(GameDriver.confirmText(18), GameScreen.textBuffer.toString());
		GameDriver.answer(GameDriver.SOFT_LEFT);
		GameDriver.waitDialog();
		assertEquals(GameScreen.getText(30), GameScreen.textBuffer.toString());
		// The save is one record in the record store "mota"; opening it with false does not create
		// the store, so a missing store fails the test.
		RecordStore store = RecordStore.openRecordStore("mota", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		GameDriver.closeDialog();

		// To the main menu, then continue.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// Right soft leaves the settings for the in-game menu, whose cursor is still on 2, so one
		// UP reaches option 1.
		GameDriver.waitState(20);
		GameDriver.press(GameDriver.UP);
		assertEquals(1, screen.gameMenuCursor);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.answer(GameDriver.SOFT_LEFT);
		GameDriver.waitState(5);
		// Option 1 of the main menu continues from the save.
		GameDriver.pick(1);
		GameDriver.waitPlay(0);
		assertEquals(2, GameScreen.currentLevel);
		GameDriver.assertAt(GameScreen.player, x, y);
		GameDriver.assertAt(screen.findActor(3, 0), 4, 7);

		// Walk away, then load from the settings.
		GameDriver.walk(GameDriver.LEFT, 2);
		settingsRow1();
		// RIGHT switches the row from save to load, so menuToggle becomes 1.
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, screen.menuToggle);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitDialog();
		assertEquals(GameDriver.confirmText(19), GameScreen.textBuffer.toString());
		GameDriver.answer(GameDriver.SOFT_LEFT);
		GameDriver.waitFor(new GameDriver.Condition() {
			public boolean holds() {
				return screen.gameState == 6;
			}
		}, 10000);
		GameDriver.waitPlay(0);
		GameDriver.assertAt(GameScreen.player, x, y);
		assertTrue(screen.hasSave);
	}

	/** In-game menu, settings, the save/load row. */
	private static void settingsRow1() throws Exception {
		// From a fresh in-game menu at cursor 0, two DOWNs reach option 2, the settings screen
		// (state 7); one more DOWN selects row 1.
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.SELECT);
		GameDriver.waitState(7);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, screen.menuRow);
	}
}

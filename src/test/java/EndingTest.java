import org.junit.Test;

/** Level 16: with every enemy defeated the ending scrolls, then the main menu shows. */
public class EndingTest {
	@Test
	public void defeatingLevel16sEnemiesEndsTheGame() throws Exception {
		GameDriver.level(16, 4, 4, 1);
		GameDriver.fight();
		GameDriver.waitPlay(9);
		GameDriver.waitState(5);
	}
}

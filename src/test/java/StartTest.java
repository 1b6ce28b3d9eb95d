/*
 * Checks that starting, or returning through MidletHarness.start, shows the game screen at the
 * main menu with Exit as its only command.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenuWithExit() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		assertSame(game, MidletHarness.current());
		assertEquals(GameScreen.stateMainMenu, game.getState());
		assertSame(game.mainMenu, game.currentMenu);
		assertEquals("Exit", MidletHarness.commands());
	}
}

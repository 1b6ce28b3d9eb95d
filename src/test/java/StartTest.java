import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenu() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		assertEquals(GameScreen.stateMainMenu, game.getState());
		assertSame(game.mainMenu, game.currentMenu);
		MidletHarness.select(0);
		assertSame(game.gameTypeMenu, game.currentMenu);
		MidletHarness.select(0);
		assertSame(game.difficultyMenu, game.currentMenu);
		MidletHarness.select(0);
		assertEquals(GameScreen.stateBoard, game.getState());
	}
}

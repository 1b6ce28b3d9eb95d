/*
 * Saves games by leaving the board through its menu, then checks that Resume keeps the elapsed
 * time and that one save can be resumed twice to the same puzzle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SavedGameTest {
	/**
	 * Menu positions: Exit and Solution in the board menu, Exit in the pause menu, and Resume in
	 * the main menu.
	 */
	static final int BOARD_EXIT = 4, BOARD_SOLUTION = 1, PAUSE_EXIT = 0, MAIN_RESUME = 1;

	@Test
	public void resumeGoesOnFromTheSavedTime() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		MidletHarness.newGame(0, 0);
		// Backdates the start by 3 seconds; if the saved time carries over, the elapsed time after
		// resuming is 3, or 4 when a second boundary passes.
		MidletHarness.setField(game.board, "startSeconds", new Long(System.currentTimeMillis() / 1000L - 3));
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		MidletHarness.select(BOARD_EXIT);
		assertTrue(game.highScores.hasSavedGame);
		MidletHarness.select(MAIN_RESUME);
		assertEquals(GameScreen.stateBoard, game.getState());
		long elapsed = game.board.getElapsedSeconds();
		assertTrue("elapsed " + elapsed, elapsed >= 3 && elapsed <= 4);
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		MidletHarness.select(BOARD_EXIT);
	}

	@Test
	public void theSameSaveResumesTwice() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		MidletHarness.newGame(1, 0);
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		MidletHarness.select(BOARD_EXIT);

		MidletHarness.select(MAIN_RESUME);
		// Copies are taken so that the later comparison is against this first resume and not
		// against arrays the board may reuse.
		byte[][] solution = MidletHarness.copy((byte[][]) MidletHarness.field(game.board, "solution"));
		byte[][] givens = MidletHarness.copy((byte[][]) MidletHarness.field(game.board, "givens"));
		SudokuRules.assertValidSolution(solution);
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		// Revealing the solution and leaving through the pause menu must not replace the save: the
		// second resume must give the same puzzle.
		MidletHarness.select(BOARD_SOLUTION);
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		assertSame(game.pauseMenu, game.currentMenu);
		MidletHarness.select(PAUSE_EXIT);

		MidletHarness.select(MAIN_RESUME);
		assertArrayEquals(solution, (byte[][]) MidletHarness.field(game.board, "solution"));
		assertArrayEquals(givens, (byte[][]) MidletHarness.field(game.board, "givens"));
	}
}

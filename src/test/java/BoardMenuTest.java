/*
 * Walks each item of the in-game board menu on a Normal level-0 game and checks its effect, then
 * checks that Menu on a solved board shows the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardMenuTest {
	/**
	 * Positions in the board menu; select steps down to them from the top.
	 */
	static final int HINT = 0, SOLUTION = 1, CLEAR = 2, SWITCH = 3, EXIT = 4, RESUME = 5;

	GameScreen game;

	/**
	 * Opens the menu with the Menu command and picks an item; the assert fails if some other menu
	 * came up.
	 */
	void boardMenu(int item) {
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		assertSame(game.boardMenu, game.currentMenu);
		MidletHarness.select(item);
	}

	@Test
	public void eachItemOfTheBoardMenu() throws Exception {
		MidletHarness.start();
		game = MidletHarness.game;
		SudokuGame board = game.board;
		MidletHarness.newGame(1, 0);
		byte[][] values = (byte[][]) MidletHarness.field(board, "playerValues");
		byte[][] solution = (byte[][]) MidletHarness.field(board, "solution");
		byte[][] givens = (byte[][]) MidletHarness.field(board, "givens");
		int cell = 0;
		// Takes the first empty cell in row order, so that Hint and Clear act on a cell the player
		// may change.
		while (givens[cell / 9][cell % 9] != 0)
			cell++;
		MidletHarness.moveTo(cell / 9, cell % 9);

		boardMenu(RESUME);
		assertEquals(GameScreen.stateBoard, game.getState());
		boardMenu(SWITCH);
		assertEquals(1, board.cageStyle);
		boardMenu(HINT);
		assertEquals(solution[cell / 9][cell % 9], values[cell / 9][cell % 9]);
		// A stage of -1 after a hint is what keeps the game off the best times.
		assertEquals("a hint rules out a best time", -1, board.stage);
		boardMenu(CLEAR);
		assertEquals(0, values[cell / 9][cell % 9]);

		boardMenu(EXIT);
		assertEquals(GameScreen.stateMainMenu, game.getState());
		assertTrue(game.highScores.hasSavedGame);
		// Back at the main menu, Exit is the only command.
		assertEquals("Exit", MidletHarness.commands());

		// Resume brings back the saved game.
		MidletHarness.select(1); // Resume
		boardMenu(SOLUTION);
		for (int i = 0; i < 81; i++)
			if (givens[i / 9][i % 9] == 0)
				assertEquals(solution[i / 9][i % 9], values[i / 9][i % 9]);
		// Once Solution has filled the board, Menu brings up the pause menu in place of the board
		// menu.
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		assertSame(game.pauseMenu, game.currentMenu);
		MidletHarness.select(1); // Resume
		assertEquals(GameScreen.stateBoard, game.getState());
	}
}

/*
 * For each Normal level, checks that the new solution is valid, that every given agrees with it,
 * and that the givens alone admit one solution.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NormalGameTest {
	@Test
	public void eachLevelMakesAPuzzleWithOneSolution() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		for (int level = 0; level < 3; level++) {
			MidletHarness.newGame(1, level);
			assertEquals(GameScreen.stateBoard, game.getState());
			assertFalse(game.board.sumMode);
			// stage starts at 3 plus the level.
			assertEquals(3 + level, game.board.stage);
			byte[][] solution = (byte[][]) MidletHarness.field(game.board, "solution");
			// Copied so that the board's own array is not handed to countSolutions.
			byte[][] givens = MidletHarness.copy((byte[][]) MidletHarness.field(game.board, "givens"));
			SudokuRules.assertValidSolution(solution);
			for (int i = 0; i < 81; i++)
				if (givens[i / 9][i % 9] != 0)
					assertEquals(solution[i / 9][i % 9], givens[i / 9][i % 9]);
			// With a limit of 2, a result of 1 means the puzzle has exactly one solution.
			assertEquals(1, new SudokuSolver2().countSolutions(givens, 2, null));
			game.showMainMenu();
		}
	}
}

/*
 * Starts a Killer game at each level and checks the loaded puzzle: a valid solution, cages that
 * match it, a board that paints, and a layout that solveSpecified solves only one way.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class KillerGameTest {
	@Test
	public void eachLevelLoadsAUniquePuzzleWhoseCagesMatchItsSolution() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		SudokuGame board = game.board;
		for (int level = 0; level < 3; level++) {
			MidletHarness.newGame(0, level);
			assertEquals(GameScreen.stateBoard, game.getState());
			assertTrue(board.sumMode);
			byte[][] solution = (byte[][]) MidletHarness.field(board, "solution");
			byte[][] cageIds = (byte[][]) MidletHarness.field(board, "cageIds");
			CandidateGrid[] cages = (CandidateGrid[]) MidletHarness.field(board, "cages");
			SudokuRules.assertValidSolution(solution);
			int cells = 0, total = 0, count = 0;
			for (int i = 0; i < cages.length; i++) {
				int sum = 0, seen = 0;
				for (int j = 0; j < cages[i].n; j++) {
					int digit = solution[cages[i].rows[j]][cages[i].cols[j]];
					// One bit per digit catches a digit used twice in the same cage.
					assertEquals(0, seen & (1 << digit));
					seen |= 1 << digit;
					sum += digit;
					assertEquals(i, cageIds[cages[i].rows[j]][cages[i].cols[j]]);
				}
				assertEquals(sum, cages[i].val);
				cells += cages[i].n;
				total += cages[i].val;
				// count ends up one past the last cage that has cells, and it is passed to the
				// solver as the number of cages.
				if (cages[i].n > 0)
					count = i + 1;
			}
			assertEquals(81, cells);
			// Cells adding up to 81, each carrying its own cage's id, together with sums adding up
			// to 405 (nine rows of 45), show that the cages cover the board exactly once.
			assertEquals(405, total);

			// The board paints with every digit image there.
			for (int i = 0; i < board.digitImages.length; i++)
				assertNotNull("/" + (i / 10) + (i % 10) + ".png", board.digitImages[i]);
			// Painting to an off-screen image must complete without an exception.
			board.paint(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());

			// The layout has exactly one solution, and it is the stored one.
			byte[][] found = new byte[9][9];
			// Trial counters are zeroed so that solveSpecified starts with no trial state left
			// over from the game.
			for (int i = 0; i < cages.length; i++)
				cages[i].trialCount = cages[i].trialSum = 0;
			// A limit of 2 lets the search stop at a second solution, so a result of 1 means the
			// layout is unique.
			assertEquals(1, new SudokuSolver().solveSpecified(found, cageIds, cages, count, 2));
			game.showMainMenu();
		}
	}
}

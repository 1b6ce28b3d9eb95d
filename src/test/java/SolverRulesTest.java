/*
 * Tests solver rules on their own: solveSpecified on SolverTest's layout, band hints, cage growth
 * along a line, and SudokuSolver2 on an unsolvable board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SolverRulesTest {
	/** The layout of SolverTest with the given sums, numbered as there, solved by solveSpecified. */
	static int solve(int[] sums, byte[][] found, int limit) {
		byte[][] ids = new byte[9][9];
		CandidateGrid[] cages = SolverTest.layoutCages(found, ids);
		for (int i = 0; i < sums.length; i++)
			cages[i].val = sums[i];
		return new SudokuSolver().solveSpecified(found, ids, cages, sums.length, limit);
	}

	@Test
	public void aDigitStandsOnceInItsCage() {
		byte[][] found = new byte[9][9];
		// Limit 2 searches on past the first solution and limit 1 stops at it; both must report
		// exactly one.
		assertEquals(1, solve(SolverTest.SUMS, found, 2));
		assertEquals(1, solve(SolverTest.SUMS, found, 1));
		for (int i = 0; i < 81; i++)
			assertEquals(SolverTest.SOLUTION.charAt(i) - '0', found[i / 9][i % 9]);
	}

	@Test
	public void sumsThatContradictEachOtherHaveNoSolution() {
		// Swapping the sums of cages 0 and 2, 21 and 19, keeps the total at 405 but leaves no
		// solution.
		int[] sums = (int[]) SolverTest.SUMS.clone();
		sums[0] = SolverTest.SUMS[2];
		sums[2] = SolverTest.SUMS[0];
		assertEquals(0, solve(sums, new byte[9][9], 2));
	}

	@Test
	public void aBandsFreeCellTakesWhatTheCagesLyingInItLeave() {
		byte[][] ids = new byte[9][9];
		CandidateGrid[] cages = SolverTest.layoutCages(new byte[9][9], ids);
		for (int i = 0; i < SolverTest.SUMS.length; i++)
			cages[i].val = SolverTest.SUMS[i];
		SudokuSolver solver = new SudokuSolver();
		// applyBandHints is run here without solveSpecified, so the cages and their count are set
		// by hand first.
		solver.cages = cages;
		MidletHarness.setField(solver, "groupCount", Integer.valueOf(SolverTest.SUMS.length));
		CandidateGrid2 candidates = new CandidateGrid2();
		solver.initCandidates(ids, candidates, cages);
		solver.applyBandHints(candidates, 2);
		// Columns 1 and 2 hold 90; the cages lying wholly in them sum to 89 and miss only (7, 1).
		assertEquals(CandidateGrid2.bitValues[1], candidates.cells[7][1]);
		assertEquals(1, candidates.lowestCandidate(7, 1));
	}

	@Test
	public void aCageInOneLineGrowsToACellNextToItAcrossTheLine() {
		// a row cage, a column cage on the board's edge, and a row cage that is also in one box
		int[][] cells = { { 4, 2, 4, 3 }, { 2, 0, 3, 0 }, { 1, 0, 1, 1 } };
		// The third cell each cage is expected to take, as (row, col); for example, the row-4 cage
		// on (4, 2) and (4, 3) grows across the line to (3, 2).
		int[][] grown = { { 3, 2 }, { 2, 1 }, { 0, 0 } };
		for (int k = 0; k < cells.length; k++) {
			CandidateGrid cage = new CandidateGrid(new byte[9][9], new byte[9][9], 1);
			// Every cell starts free, and the cage's own cells are then taken out.
			DigitSet free = new DigitSet(81);
			free.fill(true);
			for (int c = 0; c < 4; c += 2) {
				cage.place(cells[k][c], cells[k][c + 1]);
				free.removeCell(cells[k][c], cells[k][c + 1]);
			}
			assertTrue(cage.growAlongLine(free));
			assertEquals(3, cage.n);
			assertEquals(grown[k][0], cage.rows[2]);
			assertEquals(grown[k][1], cage.cols[2]);
		}
	}

	/**
	 * The timeout catches a search that never returns on a board that has no solution.
	 */
	@Test(timeout = 10000)
	public void solvingANormalBoardWithNoSolutionReturnsIt() {
		byte[][] board = new byte[9][9];
		// Row 0 holds 1 to 8, and the 9 at (1, 8) leaves cell (0, 8) with no digit, so it must
		// stay empty.
		for (int c = 0; c < 8; c++)
			board[0][c] = (byte) (c + 1);
		board[1][8] = 9;
		new SudokuSolver2().solve(board);
		assertEquals(0, board[0][8]);
	}
}

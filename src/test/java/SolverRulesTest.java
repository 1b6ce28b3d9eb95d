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
		assertEquals(1, solve(SolverTest.SUMS, found, 2));
		assertEquals(1, solve(SolverTest.SUMS, found, 1));
		for (int i = 0; i < 81; i++)
			assertEquals(SolverTest.SOLUTION.charAt(i) - '0', found[i / 9][i % 9]);
	}

	@Test
	public void sumsThatContradictEachOtherHaveNoSolution() {
		int[] sums = (int[]) SolverTest.SUMS.clone();
		sums[0] = SolverTest.SUMS[2];
		sums[2] = SolverTest.SUMS[0];
		assertEquals(0, solve(sums, new byte[9][9], 2));
	}
}

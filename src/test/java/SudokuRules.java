import static org.junit.Assert.*;

/** Checks that the tests share on a full 9x9 grid. */
public class SudokuRules {
	/** Every row, column and box holds 1 to 9 once. */
	static void assertValidSolution(byte[][] grid) {
		for (int unit = 0; unit < 9; unit++) {
			int row = 0, col = 0, box = 0;
			for (int k = 0; k < 9; k++) {
				row |= 1 << grid[unit][k];
				col |= 1 << grid[k][unit];
				box |= 1 << grid[unit / 3 * 3 + k / 3][unit % 3 * 3 + k % 3];
			}
			assertEquals("row " + unit, 0x3FE, row);
			assertEquals("column " + unit, 0x3FE, col);
			assertEquals("box " + unit, 0x3FE, box);
		}
	}
}

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the Killer puzzle files that SudokuGame.loadPuzzle reads: puzzle.0, puzzle.1 and
 * puzzle.2, for SudokuSolver.MODE_SIMPLE, MODE_MEDIUM and MODE_HARD, each holding
 * SudokuGame.PUZZLE_COUNT puzzles of 81 bytes, row by row. A byte is the solution digit in the
 * high nibble and the cage's colour (1 to 9) in the low nibble. Not part of the MIDlet: it runs on
 * a desktop JVM, with the folder to write to as its argument.
 */
public class PuzzleMaker {
	public static void main(String[] args) throws IOException {
		String folder = args.length > 0 ? args[0] : ".";
		SudokuSolver solver = new SudokuSolver();
		byte[][] grid = new byte[9][9];
		byte[][] cageIds = new byte[9][9];
		byte[][] colours = new byte[9][9];
		CandidateGrid[] cages = new CandidateGrid[SudokuSolver.CAGE_COUNT];
		for (int level = SudokuSolver.MODE_SIMPLE; level <= SudokuSolver.MODE_HARD; level++) {
			byte[] data = new byte[SudokuGame.PUZZLE_COUNT * 81];
			for (int p = 0; p < SudokuGame.PUZZLE_COUNT; p++) {
				do {
					// generatePuzzle fills in a new solution only on an empty grid.
					SudokuSolver.clearGrid(grid);
					solver.generatePuzzle(grid, cageIds, cages, level);
				} while (!SudokuSolver.colorCages(cages, colours));
				for (int i = 0; i < 81; i++)
					data[p * 81 + i] = (byte) (grid[i / 9][i % 9] << 4 | colours[i / 9][i % 9]);
			}
			FileOutputStream out = new FileOutputStream(folder + "/puzzle." + level);
			out.write(data);
			out.close();
		}
	}
}

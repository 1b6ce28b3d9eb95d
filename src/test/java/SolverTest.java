/*
 * Drives the Normal and Killer solver screens with keys and commands. It uses a fixed layout,
 * LAYOUT, whose 32 cage sums in SUMS give the single solution SOLUTION; SolverRulesTest reuses
 * these constants and layoutCages. solveMenu reduces each action to one number, the errorCode of
 * the message shown or 1 when no message appears, and the tests assert on that number.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SolverTest {
	static final int MAIN_SOLVER = 2, KILLER = 0, NORMAL = 1;
	/**
	 * Positions in the solve menu.
	 */
	static final int PLAY = 0, SOLVE = 1, CLEAR = 2, EXIT = 3;
	static final String SOLUTION = "871369452396254718245817963584173296629548371137692845952481637418736529763925184";
	/**
	 * The cage id of each cell in row order; ids run from 0 to 31 and match the 32 entries of SUMS
	 * by index.
	 */
	static final String LAYOUT = "4,4,17,17,17,25,25,25,9,11,11,1,17,16,24,24,9,9,7,7,1,1,16,3,24,18,18,"
			+ "7,12,1,21,21,3,3,18,14,7,12,0,0,21,3,13,13,14,15,15,0,31,21,27,2,10,22,"
			+ "8,8,19,28,28,27,2,10,5,6,19,19,29,20,20,2,26,5,6,6,30,23,23,20,20,26,5";
	/**
	 * The sum of each cage, indexed by id; they add up to 405.
	 */
	static final int[] SUMS = { 21, 23, 19, 20, 15, 20, 17, 17, 14, 11, 7, 12, 10, 10, 7, 4, 6, 12, 18, 11, 15, 21, 5,
			11, 20, 18, 10, 3, 12, 7, 3, 6 };

	GameScreen game;
	SudokuGame board;

	void openSolver(int type) throws Exception {
		MidletHarness.start();
		game = MidletHarness.game;
		board = game.board;
		MidletHarness.select(MAIN_SOLVER);
		MidletHarness.select(type);
		assertEquals(SudokuGame.MODE_MESSAGE, board.getState());
		MidletHarness.digits("1"); // any key leaves the instructions
		assertEquals(SudokuGame.MODE_EDITING, board.getState());
	}

	/** Menu, then an item of the solve menu; a message is left with a key. */
	int solveMenu(int item) {
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		assertSame(game.solveMenu, game.currentMenu);
		MidletHarness.select(item);
		// errorCode is read only while a message is shown, and 1 is returned otherwise, as after a
		// solve that succeeds.
		int shown = board.getState() == SudokuGame.MODE_MESSAGE ? board.errorCode : 1;
		if (board.getState() == SudokuGame.MODE_MESSAGE)
			MidletHarness.digits("0");
		return shown;
	}

	void type(int row, int col, String digits) {
		MidletHarness.moveTo(row, col);
		MidletHarness.digits(digits);
	}

	byte[][] grid(String name) {
		return (byte[][]) MidletHarness.field(board, name);
	}

	@Test
	public void normalSolverSolvesPlaysAndReportsBadBoards() throws Exception {
		openSolver(NORMAL);
		// An empty board and a board with two givens both give 2; solving keeps the givens and
		// leaves the other cells empty.
		assertEquals("empty board", 2, solveMenu(SOLVE));
		type(0, 0, "5");
		type(1, 1, "3");
		assertEquals("two givens", 2, solveMenu(SOLVE));
		assertEquals(5, grid("givens")[0][0]);
		assertEquals(0, grid("playerValues")[2][2]);
		type(2, 0, "5");
		// Two 5s in column 0 give -1.
		assertEquals("two fives in a unit", -1, solveMenu(SOLVE));

		solveMenu(CLEAR);
		// Fills every cell except the diagonal, which the solver must then fill; cell (i, i) sits
		// at index i * 10 of SOLUTION, for example (4, 4) at 40.
		for (int i = 0; i < 81; i++)
			if (i / 9 != i % 9)
				type(i / 9, i % 9, SOLUTION.substring(i, i + 1));
		assertEquals(1, solveMenu(SOLVE));
		for (int i = 0; i < 9; i++)
			assertEquals(SOLUTION.charAt(i * 10) - '0', grid("playerValues")[i][i]);

		solveMenu(PLAY);
		assertEquals(GameScreen.stateBoard, game.getState());
		assertEquals(SudokuGame.MODE_DEFAULT, board.getState());
		// Play starts from the givens, so (4, 4), which the solver filled, is empty again.
		assertEquals(0, grid("playerValues")[4][4]);
		assertEquals("Menu", MidletHarness.commands());
	}

	/** The cages of LAYOUT over the digits in values, each cell's cage id written into ids. */
	static CandidateGrid[] layoutCages(byte[][] values, byte[][] ids) {
		// 60 slots, more than the 32 ids LAYOUT uses; slots past id 31 get no cells.
		CandidateGrid[] cages = new CandidateGrid[60];
		for (int i = 0; i < 60; i++)
			cages[i] = new CandidateGrid(values, ids, i);
		String[] id = LAYOUT.split(",");
		for (int i = 0; i < 81; i++)
			cages[Integer.parseInt(id[i])].place(i / 9, i % 9);
		return cages;
	}

	/** Colours the layout's cages by keys, then types each cage's sum after Sums. */
	void enterKiller(int[] sums) {
		CandidateGrid[] cages = layoutCages(new byte[9][9], new byte[9][9]);
		byte[][] colours = new byte[9][9];
		// colorCages is tried again until an attempt succeeds.
		while (!SudokuSolver.colorCages(cages, colours))
			;
		// During cage entry a cell's key is its colour, so each cage is entered as an area of one
		// colour.
		for (int i = 0; i < 81; i++)
			type(i / 9, i % 9, "" + colours[i / 9][i % 9]);
		MidletHarness.command(MidletHarness.midlet.sumsCommand);
		assertEquals("Cages,Menu", MidletHarness.commands());
		// Each sum is typed on the first cell of its cage; a sum of 0 is skipped, which leaves
		// that cage without a sum.
		for (int c = 0; c < sums.length; c++)
			if (sums[c] > 0)
				type(cages[c].rows[0], cages[c].cols[0], "" + sums[c]);
	}

	@Test
	public void killerSolverSolvesAUniqueLayoutWithCagesAcrossBoxes() throws Exception {
		openSolver(KILLER);
		// Solving before any sums are entered reports 3.
		assertEquals("no sums yet", 3, solveMenu(SOLVE));
		int[] sums = (int[]) SUMS.clone();
		sums[0] = 0;
		enterKiller(sums);
		// Cage 0 left without a sum reports 4.
		assertEquals("a cage at 0", 4, solveMenu(SOLVE));
		// (4, 2) is cage 0's first cell in LAYOUT; 22 makes the total 406, which reports 5, and 21
		// is the right sum.
		type(4, 2, "22");
		assertEquals("405 + 1", 5, solveMenu(SOLVE));
		type(4, 2, "21");
		assertEquals(1, solveMenu(SOLVE));
		for (int i = 0; i < 81; i++)
			assertEquals(SOLUTION.charAt(i) - '0', grid("playerValues")[i / 9][i % 9]);
		assertTrue(MidletHarness.commands().contains("Edit"));

		// Edit returns to sum entry, stage 1, and Cages goes back to colouring, stage 0.
		MidletHarness.command(MidletHarness.midlet.editCommand);
		assertEquals(1, board.stage);
		MidletHarness.command(MidletHarness.midlet.cagesCommand);
		assertEquals(0, board.stage);
	}

	@Test
	public void moreColourAreasThanCagesSayInvalidBoard() throws Exception {
		openSolver(KILLER);
		for (int i = 0; i < 81; i++)
			type(i / 9, i % 9, "" + (i % 2 + 1)); // 81 one-cell areas
		// Alternating colours 1 and 2 make 81 one-cell areas, and Sums refuses them with errorCode
		// -1.
		MidletHarness.command(MidletHarness.midlet.sumsCommand);
		assertEquals(SudokuGame.MODE_MESSAGE, board.getState());
		assertEquals(-1, board.errorCode);
	}

	@Test
	public void killerSumsWithNoSolutionSayNoSolutionFoundAndKeepTheBoard() throws Exception {
		openSolver(KILLER);
		int[] sums = (int[]) SUMS.clone();
		// With the sums of cages 0 and 2 swapped, solving reports 0, stays in sum entry, offers no
		// Edit and leaves every cell empty.
		sums[0] = SUMS[2];
		sums[2] = SUMS[0];
		enterKiller(sums);
		assertEquals(0, solveMenu(SOLVE));
		assertEquals(1, board.stage);
		assertFalse(MidletHarness.commands().contains("Edit"));
		for (int i = 0; i < 81; i++)
			assertEquals(0, grid("playerValues")[i / 9][i % 9]);
	}

	@Test
	public void playBoardFromTheKillerSolverOffersOnlyMenu() throws Exception {
		openSolver(KILLER);
		enterKiller(SUMS);
		assertEquals(1, solveMenu(SOLVE));
		solveMenu(PLAY);
		assertEquals(SudokuGame.MODE_DEFAULT, board.getState());
		// Playing the solved board offers only Menu, and item 4 of that menu goes back to the main
		// menu.
		assertEquals("Menu", MidletHarness.commands());
		MidletHarness.command(MidletHarness.midlet.menuCommand);
		MidletHarness.select(4); // Exit to Main
		assertEquals("Exit", MidletHarness.commands());
	}
}

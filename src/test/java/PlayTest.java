/*
 * Checks on a Killer level-0 board that the navigation keys wrap, that digit keys place and clear
 * values, and that pencil mode toggles notes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
	@Test
	public void keysMoveWrapPlaceClearAndTakeNotes() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		SudokuGame board = game.board;
		MidletHarness.newGame(0, 0);
		byte[][] values = (byte[][]) MidletHarness.field(board, "playerValues");
		CandidateGrid2 notes = (CandidateGrid2) MidletHarness.field(board, "notes");

		// From (0, 0), LEFT and UP wrap to (8, 8), and RIGHT and DOWN then wrap back.
		MidletHarness.action(Canvas.LEFT);
		MidletHarness.action(Canvas.UP);
		assertArrayEquals(new int[] { 8, 8 }, MidletHarness.selection());
		MidletHarness.action(Canvas.RIGHT);
		MidletHarness.action(Canvas.DOWN);
		assertArrayEquals(new int[] { 0, 0 }, MidletHarness.selection());

		MidletHarness.digits("7");
		assertEquals(7, values[0][0]);
		MidletHarness.digits("0");
		assertEquals(0, values[0][0]);

		MidletHarness.action(Canvas.FIRE);
		assertEquals(SudokuGame.MODE_PENCIL, board.getState());
		// In pencil mode, 3, 5, 3 toggles 3 on and off again, which leaves 5 as the only note.
		MidletHarness.digits("353");
		assertEquals(1, notes.countCandidates(0, 0));
		assertEquals(5, notes.nthCandidate(0, 0, 0));
		// The pound key leaves pencil mode and the star key enters it; the second star returns to
		// plain entry.
		MidletHarness.key(Canvas.KEY_POUND);
		assertEquals(SudokuGame.MODE_DEFAULT, board.getState());
		MidletHarness.key(Canvas.KEY_STAR);
		assertEquals(SudokuGame.MODE_PENCIL, board.getState());
		MidletHarness.key(Canvas.KEY_STAR);
		MidletHarness.digits("4");
		// Placing a value must also wipe that cell's notes.
		assertEquals(4, values[0][0]);
		assertEquals(0, notes.countCandidates(0, 0));
	}
}

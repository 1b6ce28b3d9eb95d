/*
 * Plays a Normal game to a win through MidletHarness, files its time under a name, and checks that
 * the best-times table comes back from the record store and lets the player page through the
 * levels. The second test fills one level's table directly and checks the ordering rules of
 * isQualifying and addScore. Both tests share the one MIDlet that MidletHarness starts in this
 * JVM, so its screens and stored scores carry over between them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class BestTimesTest {
	/**
	 * Menu positions as select counts them from the top: Resume and Best times in the main menu,
	 * and Killer or Normal in the type menu that follows.
	 */
	static final int MAIN_RESUME = 1, MAIN_BEST_TIMES = 3, KILLER = 0, NORMAL = 1;

	@Test
	public void aWonNormalGameIsFiledAndShownAfterARestart() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		MidletHarness.newGame(NORMAL, 0);
		int[] last = MidletHarness.typeSolutionButOne();
		// Backdates the start by 100 seconds so that the won game has a time well above zero to
		// file and compare.
		MidletHarness.setField(game.board, "startSeconds", new Long(System.currentTimeMillis() / 1000L - 100));
		byte[][] solution = (byte[][]) MidletHarness.field(game.board, "solution");
		// Typing the one digit that typeSolutionButOne left out completes the board, and that must
		// switch the state to win.
		MidletHarness.digits("" + solution[last[0]][last[1]]);
		assertEquals(GameScreen.stateWin, game.getState());
		long time = game.board.getElapsedSeconds();

		// FIRE after a win leads to the high-score form, which the host shows on its own thread,
		// hence the wait.
		MidletHarness.action(Canvas.FIRE);
		MidletHarness.waitFor(game.highScoreForm);
		assertSame(game.highScoreForm, MidletHarness.current());
		((TextField) game.highScoreForm.get(1)).setString("Ann");
		// The name goes into item 1 of the form, and OK files the score and returns to the game
		// screen.
		MidletHarness.command(MidletHarness.midlet.okCommand);
		MidletHarness.waitFor(game);
		assertEquals(GameScreen.stateMainMenu, game.getState());

		// A won game can't be resumed.
		MidletHarness.select(MAIN_RESUME);
		assertEquals(GameScreen.stateNoSavedGame, game.getState());
		// Any key leaves the no-saved-game message and goes back to the menu.
		MidletHarness.digits("1");

		// A restart builds the best times anew from the record store.
		game.highScores = new HighScores(game.getWidth(), game.getHeight());
		// Because highScores was just replaced by a new instance, the table shown can only hold
		// what was read from the record store.
		MidletHarness.select(MAIN_BEST_TIMES);
		MidletHarness.select(NORMAL);
		assertEquals(GameScreen.stateBestTimes, game.getState());
		int[][] times = (int[][]) MidletHarness.field(game.highScores, "times");
		String[][] names = (String[][]) MidletHarness.field(game.highScores, "names");
		// Row 3 is where the test expects the Normal game at level 0 to be filed, and the new time
		// must head it.
		assertEquals(time, times[3][0]);
		assertEquals("Ann", names[3][0].trim());

		// Medium and Hard follow, one per key, then the main menu.
		MidletHarness.action(Canvas.FIRE);
		// The first FIRE stepped to Medium and this one reaches Hard, still in best times; the
		// next FIRE leaves them.
		MidletHarness.action(Canvas.FIRE);
		assertEquals(GameScreen.stateBestTimes, game.getState());
		MidletHarness.action(Canvas.FIRE);
		assertEquals(GameScreen.stateMainMenu, game.getState());

		// The Killer table; Back leaves at once.
		MidletHarness.select(MAIN_BEST_TIMES);
		MidletHarness.select(KILLER);
		assertEquals(GameScreen.stateBestTimes, game.getState());
		// The Killer table opens at level 0.
		assertEquals(0, ((Integer) MidletHarness.field(game.highScores, "level")).intValue());
		MidletHarness.command(MidletHarness.midlet.backCommand);
		assertEquals(GameScreen.stateMainMenu, game.getState());
	}

	@Test
	public void aBetterTimeGoesAboveATieGoesAfterAndAWorseOneMissesAFullTable() throws Exception {
		MidletHarness.start();
		HighScores scores = MidletHarness.game.highScores;
		int level = 1;
		// Five times fill the table, and each one qualifies while a row is still free.
		int[] times = { 50, 30, 40, 20, 60 };
		for (int i = 0; i < times.length; i++) {
			assertTrue(scores.isQualifying(times[i], level));
			scores.addScore(times[i], level, "T" + times[i]);
		}
		// With 20, 30, 40, 50 and 60 stored, a full table takes only times below its worst entry:
		// 59 qualifies, while the tie at 60 and 61 do not.
		assertTrue(scores.isQualifying(59, level));
		assertFalse(scores.isQualifying(60, level));
		assertFalse(scores.isQualifying(61, level));
		// A tie at 30 is added without a check: it must land after the existing 30 and push 60
		// out.
		scores.addScore(30, level, "Tie");

		// The fields are read after loadScores, so the order checked is the one that loadScores
		// rebuilds.
		scores.loadScores();
		int[][] stored = (int[][]) MidletHarness.field(scores, "times");
		String[][] names = (String[][]) MidletHarness.field(scores, "names");
		assertArrayEquals(new int[] { 20, 30, 30, 40, 50 }, stored[level]);
		assertEquals("T30", names[level][1].trim());
		assertEquals("Tie", names[level][2].trim());
	}
}

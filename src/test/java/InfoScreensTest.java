/*
 * Opens Help and About from the main menu and checks what each shows and how each returns to the
 * menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class InfoScreensTest {
	static final int MAIN_HELP = 4, MAIN_ABOUT = 5;

	@Test
	public void helpShowsTheRulesAndBackReturns() throws Exception {
		MidletHarness.start();
		MidletHarness.select(MAIN_HELP);
		// Help is its own Form rather than a state of GameScreen, so the test waits until the host
		// shows it.
		Form help = (Form) MidletHarness.current();
		MidletHarness.waitFor(help);
		assertEquals("Killer Sudoku Help", help.getTitle());
		String text = ((StringItem) help.get(0)).getText();
		assertTrue(text.startsWith(MidletHarness.midlet.rulesText));
		assertTrue(text.contains("Controls:"));
		// Back is sent with the form as its source, and display must return to the game screen.
		MidletHarness.midlet.commandAction(MidletHarness.midlet.backCommand, help);
		MidletHarness.waitFor(MidletHarness.game);
		assertEquals(GameScreen.stateMainMenu, MidletHarness.game.getState());
	}

	@Test
	public void aboutClosesOnAnyKeyOrBack() throws Exception {
		MidletHarness.start();
		GameScreen game = MidletHarness.game;
		MidletHarness.select(MAIN_ABOUT);
		assertEquals(GameScreen.stateAbout, game.getState());
		assertEquals("Back", MidletHarness.commands());
		// Any key closes About, here 5; the second visit checks that Back does the same.
		MidletHarness.digits("5");
		assertEquals(GameScreen.stateMainMenu, game.getState());
		MidletHarness.select(MAIN_ABOUT);
		MidletHarness.command(MidletHarness.midlet.backCommand);
		assertEquals(GameScreen.stateMainMenu, game.getState());
		assertEquals("Exit", MidletHarness.commands());
	}
}

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Main Sudoku MIDlet class */
public class Sudoku extends MIDlet implements CommandListener {
	/**
	 * Drawn by ScreenDraw.drawTitleScreen, the copyright under the title.
	 */
	public static final String 		appTitle = "Killer Sudoku";
	public static final String		copyright = "(c) Sample Games";
	
	Display 						display; 

	public Command					exitCommand;
	public Command					menuCommand;
	public Command					sumsCommand;
	public Command					editCommand;
	public Command					cagesCommand;
	public Command					yesCommand;
	public Command					noCommand;
	public Command					backCommand;
	public Command					okCommand;
	
	private Form					helpForm;
	private Form					errorForm;

	public SelectGameForm			levelPicker;
	private GameScreen				game;
	String emptyText, rulesText, helpText;

	/** Shows the main game screen */
	public void showGame() {
		// Show game screen
		game.setState(GameScreen.stateMainMenu);
		// Every command on the game screen is routed back to commandAction through this listener.
		game.addCommand(exitCommand);
		game.setCommandListener(this);
		display.setCurrent(game);
	}

	/** Called when the game loses focus */
	public void pauseApp() {
		
	}

	/**
	 * Clears the current screen before resetting the board. The checked exception is declared but
	 * not thrown here; suspendGameQuietly swallows it.
	 */
	public void suspendGame(boolean unconditional) throws MIDletStateChangeException {
		display.setCurrent(null);
		game.resetBoard();
	}
	
	/** attempts to leave the app */
	public void quit() {
		// The game is suspended before the exit check. If StartupState reports busy,
		// notifyDestroyed is not called and the MIDlet keeps running with no screen set.
		suspendGameQuietly(false);
		exitIfIdle();
	}

	/** Called to handle menu commands */	
	public void commandAction(Command c, Displayable d) {
		// Commands are matched by identity, so handlers must reuse the instances created in
		// initCommands.
		if (c == exitCommand) {
			quit();
		}
		else if (c == backCommand) {
			game.showMainMenu();
			game.repaint();
		}
		else if (c == menuCommand) {
			// Board state 4 (a message) ignores Menu. State 3 opens the solve menu, 2 the pause menu,
			// and anything else the board menu.
			if (game.board.getState() == SudokuGame.MODE_MESSAGE)
				return;
			game.setState(GameScreen.stateMainMenu);
			if (game.board.getState() == SudokuGame.MODE_EDITING)
				game.currentMenu = game.solveMenu;
			else if (game.board.getState() == SudokuGame.MODE_SOLUTION_SHOWN)
				game.currentMenu = game.pauseMenu;
			else
				game.currentMenu = game.boardMenu;
			game.repaint();
		}
		else if (c == noCommand) {
			// Both confirmation commands are always removed. Only state 4 returns to state 1 and
			// gets Menu back.
			game.removeCommand(yesCommand);
			game.removeCommand(noCommand);
			
			if (game.getState() == GameScreen.stateConfirmLost) {
				game.setState(GameScreen.stateBoard);
				game.addCommand(menuCommand);
			}
			game.repaint();
		}
		else if (c == yesCommand) {

			game.removeCommand(yesCommand);
			game.removeCommand(noCommand);

			// Confirming in state 4 leaves the game for the main menu, where Exit is offered
			// again.
			if (game.getState() == GameScreen.stateConfirmLost) {
				// Back to the main menu
				game.addCommand(exitCommand);
				game.setState(GameScreen.stateMainMenu);
				game.currentMenu = game.mainMenu;
			}
			game.repaint();
		}
		else if (c == sumsCommand) {
			if (game.board.solve()) {
				// Menu is removed and re-added so it is always added after the toggle command.
				game.removeCommand(sumsCommand);
				game.removeCommand(menuCommand);
				game.addCommand(cagesCommand);
				game.addCommand(menuCommand);
			}
			game.repaint();
		}
		else if (c == cagesCommand) {
			if (game.board.markEditing()) {
				game.removeCommand(cagesCommand);
				game.removeCommand(menuCommand);
				game.addCommand(sumsCommand);
				game.addCommand(menuCommand);
			}
			game.repaint();
		}
		else if (c == editCommand) {
			// Edit always switches to level 1 and offers Cages next.
			game.board.stage = 1;
			game.removeCommand(editCommand);
			game.removeCommand(menuCommand);
			game.addCommand(cagesCommand);
			game.addCommand(menuCommand);
			game.repaint();
		}
		else if (c == okCommand) {
			// State 8 is high score entry. A time or level of -1 skips recording but still returns
			// to the main menu.
			if (game.getState() == GameScreen.stateHighScore) {
				String name = game.highScoreForm.getName();
				
				// Only record the score when both time and level are known
				int time = (int) game.board.getElapsedSeconds();
				int level = game.board.stage;
				if (time != -1 && level != -1)
					game.highScores.addScore(time, level, name);
				
				game.showMainMenu();
				display.setCurrent(game);
				game.repaint();
			}
			else if (game.getState() == GameScreen.stateLevelPicker) {
				// State 9 is the level picker. A value of -1 keeps the picker shown and starts
				// nothing.
				int level = levelPicker.getNumber();
				if (level != -1) {
					display.setCurrent(game);
					game.startGeneration(level);
				}
			}
		}
	}
	
	/**
	 * The help form is built once and reused. The listener is set on every call.
	 */
	void showHelp() {
		// Create the form if necessary
		if (helpForm == null) {
			helpForm = new Form("Killer Sudoku Help");
			helpForm.append(helpText);
			helpForm.addCommand(backCommand);
		}
		
		// Register this class as a listener
		helpForm.setCommandListener(this);
		
		// Display the form
		display.setCurrent(helpForm);
	}

	/**
	 * A new form is built on each call. Its only command is Exit.
	 */
	void showError() {
		errorForm = new Form("Error");
		errorForm.append(emptyText);
		errorForm.addCommand(exitCommand);
		errorForm.setCommandListener(this);
		display.setCurrent(errorForm);
	}
	
	/**
	 * Must run before showGame, because this is where display and game are created. GameScreen
	 * receives this MIDlet, so the commands exist before it is constructed.
	 */
	public void initCommands() {
		exitCommand = new Command("Exit", Command.EXIT, 60);
		menuCommand = new Command("Menu", Command.SCREEN, 60);
		sumsCommand = new Command("Sums", Command.SCREEN, 60);
		editCommand = new Command("Edit", Command.SCREEN, 60);
		cagesCommand = new Command("Cages", Command.SCREEN, 60);
		yesCommand = new Command("Yes", Command.SCREEN, 60);
		noCommand = new Command("No", Command.SCREEN, 60);
		backCommand = new Command("Back", Command.BACK, 60);
		okCommand = new Command("OK", Command.OK, 60);
		
		emptyText = "";
		
		rulesText =
		"Fill each cell with one number from 1 to 9 such that each number appears once in every row, column, and 3x3 box.\n" +
		"Killer Sudoku:\n" +
		" The sums of all numbers in a cage must match the small number printed into it.\n" +
		"No number can appear more than once in a cage\n\n";
		
		helpText = rulesText +
		"Controls:\n" +
		"nav. keys: Move selection around\n" +
		"1-9: Place a number\n" +
		"0: Clear square\n" +
		"fire,*,#: Switch to notes mode\n" +
		"Using hints disables high scores";
		
		display = Display.getDisplay(this);

		// Create the game screen
		game = new GameScreen(this);
	}
	
	/** Called when the MIDlet is started */
	protected final void startApp() throws MIDletStateChangeException {
     	int state;
	
		// State 0 builds everything. State 2 only shows the game again, so it relies on a previous
		// initialisation. Any other state shows nothing.
		state = StartupState.readState(this);
		
		if (state == 0) {
			// Create all the data structures and the game screen
			initCommands();
	
			showGame();
			
		}
		else if (state == 2) {
			showGame();
		}
	}

	/** Called when the MIDlet is destroyed */
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Release the display and reset the board
		suspendGame(unconditional);
		
		// make sure we're allowed to quit
		if (StartupState.confirmExit(unconditional)) {
			// Refuse the request to exit
			throw new MIDletStateChangeException();
		}
	}
	
	/**
	 * Lets callers that cannot throw MIDletStateChangeException suspend the game.
	 */
	public final void suspendGameQuietly(boolean unconditional) {
		try {
		  suspendGame(unconditional);
		} 
		catch (MIDletStateChangeException ex) {
		  // ignored
		}
	}
	
	public final void exitIfIdle() {
		if (StartupState.isBusy()) {
		  return;
		}
	    notifyDestroyed(); 
	}
}

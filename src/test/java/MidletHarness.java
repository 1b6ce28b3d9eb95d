import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Sudoku the way the host does, in MicroEmulator's headless mode inside the
 * test's JVM, and drives its GameScreen with keys and commands as the phone sends them.
 */
public class MidletHarness {
	static Sudoku midlet;
	static GameScreen game;

	/** Starts the MIDlet once in this JVM; later calls go back to the main menu. */
	static void start() throws Exception {
		if (midlet != null) {
			game.showMainMenu();
			settle();
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Sudoku" });
		for (int i = 0; i < 100 && !(current() instanceof GameScreen); i++)
			Thread.sleep(20);
		midlet = (Sudoku) MIDletBridge.getCurrentMIDlet();
		game = (GameScreen) current();
	}

	static Displayable current() {
		if (MIDletBridge.getCurrentMIDlet() == null)
			return null;
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** The host shows a new screen on its own thread: waits until it is the current one. */
	static void waitFor(Displayable screen) throws InterruptedException {
		for (int i = 0; i < 100 && current() != screen; i++)
			Thread.sleep(20);
		settle();
	}

	/** Lets the host paint until nothing more is pending. */
	static void settle() {
		for (int i = 0; i < 4; i++) {
			game.repaint();
			game.serviceRepaints();
		}
	}

	static void key(int keyCode) {
		game.keyPressed(keyCode);
		settle();
	}

	static void action(int gameAction) {
		key(game.getKeyCode(gameAction));
	}

	static void digits(String keys) {
		for (int i = 0; i < keys.length(); i++)
			key(Canvas.KEY_NUM0 + keys.charAt(i) - '0');
	}

	static void command(Command c) {
		midlet.commandAction(c, current());
		settle();
	}

	/** Picks an item of the menu shown, as the phone does: DOWN until it is highlighted, FIRE. */
	static void select(int index) {
		if (game.getState() != GameScreen.stateMainMenu)
			throw new IllegalStateException("no menu shown, state " + game.getState());
		while (selectedIndex(game.currentMenu) != index)
			action(Canvas.DOWN);
		action(Canvas.FIRE);
	}

	static int selectedIndex(MenuList menu) {
		return ((Integer) field(menu, "selected")).intValue();
	}

	/** Reads a private field of the game, such as SudokuGame.solution. */
	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void setField(Object owner, String name, Object value) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[][] copy(byte[][] grid) {
		byte[][] result = new byte[9][];
		for (int i = 0; i < 9; i++)
			result[i] = (byte[]) grid[i].clone();
		return result;
	}

	/** Moves the selection to (row, col) with the navigation keys; rows run along x. */
	static void moveTo(int row, int col) {
		int[] at = selection();
		for (; at[0] != row; at = selection())
			action(Canvas.RIGHT);
		for (; at[1] != col; at = selection())
			action(Canvas.DOWN);
	}

	static int[] selection() {
		SudokuGame board = game.board;
		return new int[] { ((Integer) field(board, "selectedRow")).intValue(),
				((Integer) field(board, "selectedCol")).intValue() };
	}

	/** Types the solution into every cell that is not a given, leaving out the last such cell. */
	static int[] typeSolutionButOne() {
		byte[][] solution = (byte[][]) field(game.board, "solution");
		byte[][] givens = (byte[][]) field(game.board, "givens");
		int[] last = null;
		for (int col = 0; col < 9; col++)
			for (int row = 0; row < 9; row++)
				if (givens[row][col] == 0) {
					if (last != null) {
						moveTo(last[0], last[1]);
						digits("" + solution[last[0]][last[1]]);
					}
					last = new int[] { row, col };
				}
		moveTo(last[0], last[1]);
		return last;
	}

	/** The labels of the commands the game screen offers, in the order they were added. */
	static String commands() {
		try {
			java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			String labels = "";
			for (Object c : (java.util.Vector<?>) m.invoke(game))
				labels += (labels.length() > 0 ? "," : "") + ((Command) c).getLabel();
			return labels;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Main menu, New game, then the game type and the level, as the player picks them. */
	static void newGame(int type, int level) {
		select(0);
		select(type);
		select(level);
		settle();
	}
}

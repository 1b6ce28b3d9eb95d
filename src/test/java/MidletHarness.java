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

	static void start() throws Exception {
		if (midlet != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Sudoku" });
		for (int i = 0; i < 100 && !(current() instanceof GameScreen); i++)
			Thread.sleep(50);
		midlet = (Sudoku) MIDletBridge.getCurrentMIDlet();
		game = (GameScreen) current();
	}

	static Displayable current() {
		if (MIDletBridge.getCurrentMIDlet() == null)
			return null;
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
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

	/** Main menu, New game, then the game type and the level, as the player picks them. */
	static void newGame(int type, int level) {
		select(0);
		select(type);
		select(level);
		settle();
	}
}

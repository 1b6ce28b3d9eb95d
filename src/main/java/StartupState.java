import javax.microedition.midlet.MIDlet;

/**
 * Tells Sudoku how it is being started and whether it may exit. Nothing in the game holds an exit
 * open, so it is never busy and never refuses.
 */
public class StartupState {
	private static MIDlet started;

	/** 0 on the first start of a MIDlet instance, 2 when the same instance is started again. */
	public static int readState(MIDlet midlet) {
		if (started == midlet)
			return 2;
		started = midlet;
		return 0;
	}

	public static boolean isBusy() {
		return false;
	}

	/** True refuses the exit. */
	public static boolean confirmExit(boolean unconditional) {
		return false;
	}
}

/*
 * Checks that choosing Exit in the main menu ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {
	/** The host then starts its launcher in the MIDlet's place. */
	void assertEnded() throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, which is about two seconds.
		for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == MidletHarness.midlet; i++)
			Thread.sleep(20);
		assertNotSame(MidletHarness.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void theExitItemEndsTheMidlet() throws Exception {
		MidletHarness.start();
		// UP from the first item wraps round to the last one, Exit, at index 6.
		MidletHarness.action(Canvas.UP);
		assertEquals(6, MidletHarness.selectedIndex(MidletHarness.game.mainMenu));
		// FIRE is sent straight to keyPressed rather than through MidletHarness.key, so that no
		// repaint follows on a screen that is closing.
		MidletHarness.game.keyPressed(MidletHarness.game.getKeyCode(Canvas.FIRE));
		assertEnded();
	}
}

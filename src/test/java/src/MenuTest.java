/*
 * Without a save, steps the main menu both ways. Entry 1 is skipped in each direction and the
 * index wraps between 0 and 5. Then QUIT ends the MIDlet and clears the canvas's thread.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void withoutASaveTheEntriesSkipContinueAndReachQuit() throws Exception {
		Game.start();
		// Indices after each RIGHT from 0: the last one wraps back to 0.
		int[] right = {2, 3, 4, 5, 0};
		for (int i = 0; i < right.length; i++) {
			Game.press(Canvas.RIGHT);
			assertEquals(right[i], RacingGame.menuIndex);
		}
		Game.press(Canvas.LEFT);
		assertEquals(5, RacingGame.menuIndex);
		Game.press(Canvas.LEFT);
		Game.press(Canvas.LEFT);
		Game.press(Canvas.LEFT);
		assertEquals(2, RacingGame.menuIndex);
		Game.press(Canvas.LEFT);
		assertEquals(0, RacingGame.menuIndex);

		// quit ends the MIDlet once the loop is stopped
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Game.menu(5);
		Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertNull(AmazingRacing.canvas.thread);
	}
}

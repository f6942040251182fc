/*
 * Opens the credits twice: the first time they are still shown after 8 s and then leave by
 * themselves, the second time UP leaves at once.
 */
package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CreditsTest {
	@Test
	public void creditsLeaveAfterNineSecondsOrAtAKey() throws Exception {
		Game.start();
		Game.menu(4);
		Game.waitForScreen(12);
		Thread.sleep(8000);
		assertEquals(12, RaceCanvas.phase);
		Game.waitForScreen(2);
		Game.menu(4);
		Game.waitForScreen(12);
		Game.press(Canvas.UP);
		Game.waitForScreen(2);
	}
}

/*
 * Types a name on the letter screen of a new game. Checks that finishing it saves a fresh save and
 * opens the garage.
 */
package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void aNameIsTypedSavedAndTheGarageOpens() throws Exception {
		Game.start();
		Game.menu(0);
		Game.waitForScreen(3);

		// finishing with an empty name does nothing
		Game.press(Canvas.DOWN, 3);
		Game.press(Canvas.RIGHT);
		Game.press(Game.SELECT);
		Thread.sleep(300);
		// Still on the settled letter screen, so the empty name was refused.
		assertEquals(3, RaceCanvas.phase);
		assertEquals(2, RacingGame.screenStep);

		// A, then T, deleted by the left arrow, then Z; the right arrow finishes
		Game.press(Canvas.DOWN);
		Game.press(Canvas.LEFT);
		Game.press(Game.SELECT);
		Game.press(Canvas.DOWN, 2);
		Game.press(Canvas.RIGHT);
		Game.press(Game.SELECT);
		assertEquals("AT", RacingGame.playerName.toString());
		Game.press(Canvas.DOWN);
		Game.press(Canvas.LEFT);
		Game.press(Game.SELECT);
		assertEquals("A", RacingGame.playerName.toString());
		Game.press(Canvas.UP);
		Game.press(Canvas.RIGHT, 7);
		Game.press(Game.SELECT);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.RIGHT);
		Game.press(Game.SELECT);

		Game.waitForScreen(6);
		// As Game.start lays out a save, record 1 is the name, 2 the cash, and 21 the last best
		// time.
		assertEquals("AZ", Game.record("TinyRecords", 1));
		assertEquals("0", Game.record("TinyRecords", 2));
		assertEquals("120000", Game.record("TinyRecords", 21));
	}
}

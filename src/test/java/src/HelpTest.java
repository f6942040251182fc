package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest {
	@Test
	public void theCoachSendsThePlayerOnPracticeLapsUntilOneIsCleanAndFast() throws Exception {
		Game.start();
		Game.menu(3);
		Game.waitForScreen(4);
		assertTrue(RacingGame.dialogText.toString().startsWith("HELLO NINJA!"));
		answer();

		// straight up into the wall: it is hit and not passed
		Game.waitForStart();
		// Level -1 is the practice lap, with the player alone on the track.
		assertEquals(-1, RacingGame.levelIndex);
		assertEquals(1, RacingGame.carCount);
		int up = AmazingRacing.canvas.getKeyCode(Canvas.UP);
		AmazingRacing.canvas.keyPressed(up);
		Thread.sleep(5000);
		AmazingRacing.canvas.keyReleased(up);
		assertEquals(1, RacingGame.wallHit);
		int y = RacingGame.mapY[0];
		// The car ends between y 132 and 198, tile rows 6 to 8, below the ring's top wall.
		assertTrue("the car stands below the top wall, at " + y, y > 6 * 22 && y < 9 * 22);

		// left through the quit bar: fast, but it hit the walls
		Game.press(Game.BACK);
		Game.press(Game.SELECT);
		Game.waitForScreen(4);
		assertTrue(RacingGame.dialogText.toString().startsWith("FAST, BUT"));
		answer();

		Game.waitForStart();
		Game.drive();
		Game.waitForScreen(4);
		// No wall hit and a lap under 25 s are what bring the last answer.
		assertEquals(0, RacingGame.wallHit);
		assertTrue(RacingGame.raceTimes[0] < 25000);
		// the lap is timed from this race's start, with nothing left from the race quit
		assertEquals(RacingGame.raceTimes[0], RacingGame.bestLapTime);
		assertTrue(RacingGame.dialogText.toString().startsWith("PERFECT LAP!"));
		answer();
		Game.waitForScreen(2);
	}

	/**
	 * Keys through the dialog: past each pause, to the end and on.
	 */
	static void answer() throws InterruptedException {
		// At most 8 presses, stopping once the dialog screen is left.
		for (int i = 0; i < 8 && RaceCanvas.phase == 4; i++) {
			Game.press(Canvas.UP);
		}
	}
}

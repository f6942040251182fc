/*
 * Selecting SOUND turns the option from 1 to −1, stops the music and stores it in record 1 of
 * "aropt".
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundTest {
	@Test
	public void soundTogglesMusicAndTheStoreThatTheNextStartReads() throws Exception {
		Game.start();
		Game.menu(2);
		assertEquals(-1, RacingGame.soundOption);
		assertFalse(RacingGame.musicPlaying);
		assertEquals("-1", Game.record("aropt", 1));

		// the splash of the next start reads the option back
		RacingGame.soundOption = 1;
		RacingGame.screenStep = 1;
		RaceCanvas.phase = 1;
		Game.waitForScreen(2);
		assertEquals(-1, RacingGame.soundOption);
		Game.menu(2);
		assertEquals(1, RacingGame.soundOption);
		assertEquals("1", Game.record("aropt", 1));
	}
}

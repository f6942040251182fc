/*
 * After the splash, sound is on and stored as "1", and the menu points at entry 0.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLeadsToTheMainMenuWithSoundOn() throws Exception {
		Game.start();
		assertEquals(1, RacingGame.soundOption);
		assertEquals("1", Game.record("aropt", 1));
		assertEquals(0, RacingGame.menuIndex);
	}
}

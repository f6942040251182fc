package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitRaceTest {
	@Test
	public void theQuitBarAndTheHostsPauseFreezeTheRaceAndQuitWithoutAReward() throws Exception {
		Game.garage("QUITTER", 0, 0, 1, 1, 1);
		Game.toTrackSelect();
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		Game.waitForStart();
		// A second in, so the race time is counting.
		Thread.sleep(1000);

		// the host pauses: the bar shows and the race stands still; resuming starts no loop
		AmazingRacing.canvas.midlet.pauseApp();
		assertTrue(RacingGame.exitPrompt);
		int time = RacingGame.raceTimes[0];
		AmazingRacing.canvas.midlet.startApp();
		// Resuming after a pause must not start a second loop; the bar stays until BACK.
		assertNull(AmazingRacing.canvas.thread);
		Thread.sleep(300);
		// Unchanged after 300 ms: the race is frozen while the bar shows.
		assertEquals(time, RacingGame.raceTimes[0]);

		// back closes the bar, back opens it again and select leaves for the garage
		Game.press(Game.BACK);
		assertFalse(RacingGame.exitPrompt);
		Thread.sleep(300);
		assertTrue(RacingGame.raceTimes[0] > time);
		Game.press(Game.BACK);
		assertTrue(RacingGame.exitPrompt);
		Game.press(Game.SELECT);
		boolean[] results = new boolean[1];
		// results[0] latches any pass through the results (9) or rewards (10), which a quit must
		// skip.
		Game.waitFor("the garage", () -> (results[0] |= RaceCanvas.phase == 9 || RaceCanvas.phase == 10)
				|| RaceCanvas.phase == 6 && RacingGame.screenStep == 2 && RacingGame.wipeState != 1, 20000);
		assertFalse(results[0]);
		assertEquals(0, RacingGame.reputation);
		assertEquals(0, RacingGame.cash);
		// The stored reputation stays 0.
		assertEquals("0", Game.record("TinyRecords", 3));
	}
}

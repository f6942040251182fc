package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {
	@Test
	public void aSingleRaceRunsFromTheGarageToTheRewards() throws Exception {
		Game.garage("RACER", 0, 0, 1, 1, 1);
		Game.press(Canvas.RIGHT);
		Game.press(Game.SELECT);

		// world select: INTERMEDIATE is locked below 100 reputation
		Game.waitForWorlds();
		Game.press(Canvas.RIGHT);
		Game.press(Game.SELECT);
		// SELECT on the locked world leaves the screen in place and starts no slide out.
		assertEquals(7, RaceCanvas.phase);
		assertEquals(false, RacingGame.slidingOut);
		Game.press(Canvas.LEFT);
		Game.press(Game.SELECT);

		// track select: single race, then the grid, where track 4 is locked below 60; back goes
		// from the grid to the mode choice, from there to the worlds and from those to the garage
		Game.waitForScreen(8);
		Game.press(Game.SELECT);
		assertEquals(false, RacingGame.slidingIn);
		Game.press(Game.BACK);
		assertEquals(true, RacingGame.slidingIn);
		Game.press(Game.BACK);
		Game.waitForWorlds();
		Game.press(Game.BACK);
		Game.waitForScreen(6);
		Game.toTrackSelect();
		Game.press(Game.SELECT);
		// modeSelect 1 is the single race.
		assertEquals(1, RacingGame.modeSelect);
		Game.press(Canvas.DOWN);
		Game.press(Canvas.RIGHT);
		// result 3 is the fourth track, locked at 0 reputation, so SELECT stays on the grid.
		assertEquals(3, RacingGame.result);
		Game.press(Game.SELECT);
		assertEquals(8, RaceCanvas.phase);
		Game.press(Canvas.UP);
		Game.press(Canvas.LEFT);
		Game.press(Game.SELECT);

		Game.waitForStart();
		assertEquals(4, RacingGame.carCount);
		Game.drive();
		Game.waitFor("the results", () -> RaceCanvas.phase == 9 && RacingGame.column == 1, 20000);
		int place = RacingGame.positions[0];
		int time = RacingGame.raceTimes[0];
		for (int car = 1; car < 4; car++) {
			assertTrue(RacingGame.raceTimes[car] > 0);
		}
		// The first run on track 1 makes this race's time its best.
		assertEquals(time, RacingGame.bestTimes[0]);

		// rewards: a placed finish on the first track gives 8 − place reputation
		Game.press(Canvas.UP);
		Game.waitForScreen(10);
		int reputation = place < 4 ? 8 - place : 0;
		// Place 1 gives 7 reputation and 100 cash; place 3 gives 5 and 26.
		int cash = place < 4 ? 100 - (place - 1) * 37 : 0;
		assertEquals(reputation, RacingGame.reputation);
		assertEquals(cash, RacingGame.cash);
		assertEquals("" + reputation, Game.record("TinyRecords", 3));
		// Record 10 holds the first track's best time.
		assertEquals("" + time, Game.record("TinyRecords", 10));
		Game.press(Canvas.UP);
		Game.press(Canvas.UP);
		Game.waitForScreen(6);
	}
}

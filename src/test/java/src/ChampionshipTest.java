/*
 * Plays a championship from a save with no cash or reputation. The DOWN at the track select picks
 * mode 2. After each of the four races, the points are checked against a running sum. At the end,
 * the standing is checked against the trophy, the reward and the saved reputation.
 */
package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {
	@Test
	public void fourRacesAddUpPointsAndTheStandingGivesTheTrophy() throws Exception {
		Game.garage("CHAMP", 0, 0, 1, 1, 1);
		Game.toTrackSelect();
		Game.press(Canvas.DOWN);
		Game.press(Game.SELECT);

		int[] expected = new int[4];
		for (int race = 0; race < 4; race++) {
			Game.waitForStart();
			assertEquals(race, RacingGame.levelIndex);
			assertEquals(2, RacingGame.modeSelect);
			// 10 s late on the grid, the player ends the first three races last
			if (race < 3) {
				Thread.sleep(10000);
			}
			Game.drive();
			Game.waitFor("the race order", () -> RaceCanvas.phase == 9 && RacingGame.column == 1, 20000);
			for (int car = 0; car < 4; car++) {
				// A place p earns 4 − p points: first gets 3, last 0.
				expected[car] += 4 - RacingGame.positions[car];
				assertEquals(expected[car], RacingGame.points[car]);
			}
			Game.press(Canvas.UP);
			Game.waitFor("the standings", () -> RaceCanvas.phase == 9 && RacingGame.column == 4, 20000);
			Game.press(Canvas.UP);
		}

		Game.waitForScreen(10);
		// The trophy is the player's standing on points, with ties going the player's way. Beating
		// or tying all three bots leaves 1, which gives 45 reputation and 1200 cash.
		int trophy = 4;
		for (int car = 1; car < 4; car++) {
			if (expected[0] >= expected[car]) {
				trophy--;
			}
		}
		assertEquals(trophy, RacingGame.result);
		// last on points gets no reward, however placed in the last race
		int reputation = trophy < 4 ? 60 - trophy * 15 : 0;
		assertEquals(reputation, RacingGame.reputation);
		assertEquals(trophy < 4 ? 1400 - trophy * 200 : 0, RacingGame.cash);
		assertEquals("" + reputation, Game.record("TinyRecords", 3));
		Game.press(Canvas.UP);
		Game.press(Canvas.UP);
		Game.press(Canvas.UP);
		Game.waitForScreen(6);
	}
}

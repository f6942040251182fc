/*
 * Continues a save with 120 reputation and no cash into the garage. Then checks where each entry
 * leads: the shop (screen 11), the main menu with music back on, and the world select (screen 7).
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GarageTest {
	@Test
	public void garageChoosesShopRaceOrMenu() throws Exception {
		Game.garage("BROKE", 0, 120, 1, 1, 1);
		assertEquals(1, RacingGame.worldUnlocked[1]);
		assertEquals(0, RacingGame.worldUnlocked[2]);
		assertEquals(5, countUnlockedTracks());

		// the shop without cash: any key leaves
		Game.press(Game.SELECT);
		Game.waitForScreen(11);
		assertEquals(0, RacingGame.menuIndex);
		Game.press(Canvas.DOWN);
		Game.waitForScreen(6);

		// LEFT from the shop entry, index 0, wraps to entry 2, the main menu.
		Game.press(Canvas.LEFT);
		assertEquals(2, RacingGame.menuIndex);
		Game.press(Game.SELECT);
		Game.waitForScreen(2);
		assertTrue(RacingGame.musicPlaying);

		Game.menu(1);
		Game.waitForScreen(6);
		Game.press(Canvas.RIGHT);
		assertEquals(1, RacingGame.menuIndex);
		Game.press(Game.SELECT);
		Game.waitForScreen(7);
	}

	/**
	 * Adds up the 0-or-1 flags of all 12 tracks.
	 */
	static int countUnlockedTracks() {
		int count = 0;
		for (int i = 0; i < 12; i++) {
			count += RacingGame.trackUnlocked[i];
		}
		return count;
	}
}

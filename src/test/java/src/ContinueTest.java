package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueLoadsTheSaveAndNewGameAsksBeforeDeletingIt() throws Exception {
		// The save holds engine 2, tyres 3 and nitro 4.
		Game.start("SAVED", 5000, 40, 2, 3, 4);
		// With a save the menu opens on CONTINUE.
		assertEquals(1, RacingGame.menuIndex);

		// DELETE YOUR OLD GAME? goes on to the letters at select; back returns to the menu, and
		// the save stays
		Game.menu(0);
		Game.waitForScreen(3);
		assertEquals(0, RacingGame.menuIndex);
		Game.press(Game.SELECT);
		assertEquals(1, RacingGame.menuIndex);
		Game.press(Game.BACK);
		Game.waitForScreen(2);
		assertEquals("SAVED", Game.record("TinyRecords", 1));

		Game.menu(1);
		Game.waitForScreen(6);
		assertEquals("SAVED", RacingGame.playerName.toString());
		assertEquals(5000, RacingGame.cash);
		assertEquals(40, RacingGame.reputation);
		assertEquals(3, RacingGame.tyreLevel);
		// At 40 reputation the third track is open and the fourth still locked.
		assertEquals(1, RacingGame.trackUnlocked[2]);
		assertEquals(0, RacingGame.trackUnlocked[3]);
	}
}

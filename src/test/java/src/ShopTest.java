package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyingRaisesAPartAndSellingAtLevelOneIsRefused() throws Exception {
		Game.garage("RICH", 5000, 0, 2, 1, 1);
		Game.press(Game.SELECT);
		Game.waitForScreen(11);
		// menuIndex rises by one with each SELECT deeper into the shop.
		assertEquals(1, RacingGame.menuIndex);
		Game.press(Game.SELECT);
		assertEquals(2, RacingGame.menuIndex);

		// buy: the engine's next level, 2³ × 1200, is more than the cash; the nitro's costs 800
		Game.press(Game.SELECT);
		assertEquals(3, RacingGame.menuIndex);
		assertEquals(9600, RacingGame.scroll);
		Game.press(Game.SELECT);
		// Unaffordable: SELECT leaves the part list where it is.
		assertEquals(3, RacingGame.menuIndex);
		Game.press(Canvas.DOWN, 2);
		// result 2 is the nitro, two steps down from the engine.
		assertEquals(2, RacingGame.result);
		assertEquals(800, RacingGame.scroll);
		Game.press(Game.SELECT);
		assertEquals(4, RacingGame.menuIndex);
		// right, still held as left is pressed, leaves the pointer on YES
		int right = AmazingRacing.canvas.getKeyCode(Canvas.RIGHT);
		AmazingRacing.canvas.keyPressed(right);
		Thread.sleep(150);
		Game.press(Canvas.LEFT);
		AmazingRacing.canvas.keyReleased(right);
		assertEquals(0, RacingGame.hitResult);
		Game.press(Game.SELECT);
		assertEquals(2, RacingGame.nitroLevel);
		// 5000 − 800 = 4200, stored at once in record 2, and the nitro level in record 8.
		assertEquals(4200, RacingGame.cash);
		assertEquals("4200", Game.record("TinyRecords", 2));
		assertEquals("2", Game.record("TinyRecords", 8));

		// sell: the tyres at level 1 are refused, the engine refunds half of 1200
		Game.press(Game.BACK);
		Game.press(Canvas.RIGHT);
		Game.press(Game.SELECT);
		assertEquals(1, RacingGame.result);
		// The tyres at level 1 fetch nothing.
		assertEquals(0, RacingGame.scroll);
		Game.press(Game.SELECT);
		assertEquals(3, RacingGame.menuIndex);
		Game.press(Canvas.UP);
		assertEquals(600, RacingGame.scroll);
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		assertEquals(1, RacingGame.engineLevel);
		// 4200 + 600 = 4800.
		assertEquals(4800, RacingGame.cash);

		Game.press(Game.BACK);
		Game.press(Game.BACK);
		Game.waitForScreen(6);
		assertEquals("4800", Game.record("TinyRecords", 2));
	}
}

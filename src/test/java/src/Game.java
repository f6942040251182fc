package src;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless runner on a thread of the test's JVM, presses
 * keys through its canvas and reads the game's static state. Each test class has a JVM of its own.
 */
class Game {
	static final int SELECT = -6;
	static final int BACK = -7;

	static void start() throws Exception {
		start(null);
	}

	/**
	 * With a save: the "TinyRecords" store, written as test data while the splash shows, holding
	 * name, cash, reputation and the levels given, then the first rank, its goal and best times of
	 * 120000.
	 */
	static void start(String name, int cash, int reputation, int engine, int tyres, int nitro) throws Exception {
		start(new String[] {name, "" + cash, "" + reputation, "30", "0", "" + engine, "" + tyres, "" + nitro,
				"1000"});
	}

	private static void start(String[] save) throws Exception {
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice",
				"176", "208", "src.AmazingRacing"}));
		host.setDaemon(true);
		host.start();
		if (save != null) {
			waitFor("the splash", () -> RaceCanvas.phase == 1 && RacingGame.screenStep == 2, 20000);
			RecordStore records = RecordStore.openRecordStore("TinyRecords", true);
			for (int i = 0; i < 21; i++) {
				byte[] value = (i < save.length ? save[i] : "120000").getBytes();
				records.addRecord(value, 0, value.length);
			}
			records.closeRecordStore();
		}
		waitFor("the main menu", () -> RaceCanvas.phase == 2 && RacingGame.screenStep == 2, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitForScreen(int phase) throws InterruptedException {
		waitFor("phase " + phase, () -> RaceCanvas.phase == phase && RacingGame.screenStep == 2
				&& RacingGame.gameOver != 1, 20000);
	}

	/**
	 * A key code, or a game action (Canvas.LEFT, UP, ...) turned into its key code; held for two
	 * 70 ms ticks.
	 */
	static void press(int key) throws InterruptedException {
		int code = key < 0 ? key : AmazingRacing.canvas.getKeyCode(key);
		AmazingRacing.canvas.keyPressed(code);
		Thread.sleep(150);
		AmazingRacing.canvas.keyReleased(code);
		Thread.sleep(100);
	}

	static void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/**
	 * Steps the main menu to an entry and selects it.
	 */
	static void menu(int entry) throws InterruptedException {
		while (RacingGame.menuIndex != entry) {
			press(Canvas.RIGHT);
		}
		press(SELECT);
	}

	static String record(String store, int id) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return new String(records.getRecord(id));
		} finally {
			records.closeRecordStore();
		}
	}
}

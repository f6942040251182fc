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
	/**
	 * Soft-key codes; press passes negative codes through unchanged.
	 */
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
		// Record ids follow this array from 1: name is 1, cash 2, reputation 3, nitro 8; ids 10 to
		// 21 get 120000.
		start(new String[] {name, "" + cash, "" + reputation, "30", "0", "" + engine, "" + tyres, "" + nitro,
				"1000"});
	}

	/**
	 * Starts with a save and continues it into the garage.
	 */
	static void garage(String name, int cash, int reputation, int engine, int tyres, int nitro) throws Exception {
		start(name, cash, reputation, engine, tyres, nitro);
		menu(1);
		waitForScreen(6);
	}

	private static void start(String[] save) throws Exception {
		// The system class loader makes the MIDlet's classes the same ones whose statics the test
		// reads; the screen is 176 by 208.
		Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice",
				"176", "208", "src.AmazingRacing"}));
		// A daemon, so the emulator thread never keeps the JVM alive after the test.
		host.setDaemon(true);
		host.start();
		if (save != null) {
			// The records must exist before the game reads the store, which is after the splash.
			waitFor("the splash", () -> RaceCanvas.phase == 1 && RacingGame.screenStep == 2, 20000);
			RecordStore records = RecordStore.openRecordStore("TinyRecords", true);
			// On a store just created, addRecord gives ids from 1 in order, so id = index + 1.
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
			// Fails the test once the time is up, naming what never came.
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitForScreen(int phase) throws InterruptedException {
		// Also waits for screenStep 2 and wipeState other than 1, which the tests need before
		// pressing keys.
		waitFor("phase " + phase, () -> RaceCanvas.phase == phase && RacingGame.screenStep == 2
				&& RacingGame.wipeState != 1, 20000);
	}

	/**
	 * A key code, or a game action (Canvas.LEFT, UP, ...) turned into its key code; held for two
	 * 70 ms ticks.
	 */
	static void press(int key) throws InterruptedException {
		// Only negative codes pass as they are; any other value must be a game action, or
		// getKeyCode rejects it.
		int code = key < 0 ? key : AmazingRacing.canvas.getKeyCode(key);
		AmazingRacing.canvas.keyPressed(code);
		// 150 ms spans two 70 ms ticks; the 100 ms after lets the release be seen before the next
		// press.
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
		// The entry must be reachable: without a save, 1 is skipped and this loop never ends.
		while (RacingGame.menuIndex != entry) {
			press(Canvas.RIGHT);
		}
		press(SELECT);
	}

	/**
	 * From the garage to the first step of the track select, in the first world.
	 */
	static void toTrackSelect() throws InterruptedException {
		press(Canvas.RIGHT);
		press(SELECT);
		waitForWorlds();
		press(SELECT);
		waitForScreen(8);
	}

	/**
	 * The world select, once its wheel has slid in and takes keys.
	 */
	static void waitForWorlds() throws InterruptedException {
		waitFor("the worlds", () -> RaceCanvas.phase == 7 && RacingGame.screenStep == 2 && !RacingGame.slidingIn, 10000);
	}

	static void waitForStart() throws InterruptedException {
		// raceState is null until a race is set up, so it is checked before its first element is
		// read.
		waitFor("the start", () -> RaceCanvas.phase == 5 && RacingGame.screenStep == 2 && RacingGame.raceState != null
				&& RacingGame.raceState[0] == 1, 20000);
	}

	/**
	 * Drives the player while the race runs: up held, steering the car's course toward a point
	 * ahead (farther the faster it goes), found by stepping along the directions stored in the
	 * level's direction map; the steering is let go while the car spins fast.
	 */
	static void drive() throws InterruptedException {
		int up = AmazingRacing.canvas.getKeyCode(Canvas.UP);
		int steering = 0;
		AmazingRacing.canvas.keyPressed(up);
		while (RaceCanvas.phase == 5 && RacingGame.screenStep == 2) {
			try {
				int[] velocity = RacingGame.velocity[0];
				double x = RacingGame.mapX[0];
				double y = RacingGame.mapY[0];
				// Looks 2 tiles ahead at rest, one more per 60000 of |vx| + |vy|; for example
				// 130000 gives 4 steps of 22 px.
				for (int step = 0; step < 2 + (Math.abs(velocity[0]) + Math.abs(velocity[1])) / 60000; step++) {
					// Each tile's direction is in eighths of a turn.
					double direction = RacingGame.directionMap[(int) y / 22][(int) x / 22] * Math.PI / 4;
					x += 22 * Math.cos(direction);
					// Minus, as direction 2 is up the screen while y grows downward.
					y -= 22 * Math.sin(direction);
				}
				// angles turn clockwise from up the screen, a full turn being 51448
				double turn = Math.atan2(x - RacingGame.mapX[0], RacingGame.mapY[0] - y)
						- Math.atan2(velocity[0], velocity[1]);
				// Two full turns and a half are added before the modulo, then the half taken off,
				// giving -25724 to 25723.
				int angle = (int) (turn * 51448 / (2 * Math.PI) + 51448 * 2 + 25724) % 51448 - 25724;
				int spin = RacingGame.angularVelocity[0];
				// Within ±800 no key is held, and no key is pressed the same way while the spin is
				// past 17000.
				int want = angle > 800 && spin < 17000 ? Canvas.RIGHT : angle < -800 && spin > -17000 ? Canvas.LEFT : 0;
				// Keys change only when the wanted side changes, the old one released before the
				// new one is pressed.
				if (want != steering) {
					if (steering != 0) {
						AmazingRacing.canvas.keyReleased(AmazingRacing.canvas.getKeyCode(steering));
					}
					if (want != 0) {
						AmazingRacing.canvas.keyPressed(AmazingRacing.canvas.getKeyCode(want));
					}
					steering = want;
				}
			} catch (NullPointerException e) {
				// the race's arrays are dropped as it ends
			}
			Thread.sleep(20);
		}
		// Both keys are released, so none stays held into the next screen.
		AmazingRacing.canvas.keyReleased(up);
		if (steering != 0) {
			AmazingRacing.canvas.keyReleased(AmazingRacing.canvas.getKeyCode(steering));
		}
	}

	static String record(String store, int id) throws Exception {
		// With false, a missing store throws RecordStoreNotFoundException instead of being
		// created.
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return new String(records.getRecord(id));
		} finally {
			records.closeRecordStore();
		}
	}
}

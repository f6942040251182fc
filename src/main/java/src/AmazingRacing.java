/*
 * Runs the game through one shared RaceCanvas. The first startApp stores this instance in
 * iMidlet.midlet, builds the canvas, shows it and starts its loop thread. pauseApp and destroyApp
 * stop that thread.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

public class AmazingRacing extends MIDlet {
	static RaceCanvas canvas;

	/**
	 * The host calls this again on each resume; the game loop is still running then.
	 */
	public void startApp() {
		if (canvas == null) {
			iMidlet.midlet = this;
			createCanvas();
			startGame();
		}
	}

	public void startGame() {
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	public void pauseApp() {
		canvas.stopThread();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		canvas.stopThread();
	}

	public final void exitGame() {
		try {
			// Any MIDletStateChangeException is ignored, so iMidlet.fxEnd runs either way.
			destroyApp(false);
		} catch (MIDletStateChangeException ex) {}
		iMidlet.fxEnd();
	}

	public void createCanvas() {
		canvas = new RaceCanvas(this);
	}
}

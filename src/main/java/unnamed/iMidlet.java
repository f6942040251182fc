package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Ends the running MIDlet, which AmazingRacing hands over at start.
 */
public class iMidlet {
	public static MIDlet midlet;

	/**
	 * Needs midlet set first; while it is null this throws NullPointerException.
	 */
	public static void fxEnd() {
		midlet.notifyDestroyed();
	}
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, written from the game's callers, on the MIDP API.
 */
public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	public static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	/**
	 * A mutable image of that size filled with the given ARGB colour.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		// Alpha is dropped, so the image is opaque, unlike Nokia's, which keeps it.
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return image;
	}
}

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, written from the game's callers, on the MIDP
 * API of the host: images with a horizontal flip, and pixels as 16-bit 4444 ARGB.
 */
public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Anchor 0 is top-left; manipulation FLIP_HORIZONTAL mirrors the whole image.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		if (manipulation == FLIP_HORIZONTAL) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
		} else {
			// Other manipulations, such as Nokia's rotations, are drawn unchanged in this stub.
			g.drawImage(image, x, y, anchor);
		}
	}

	public int getNativePixelFormat() {
		return TYPE_USHORT_4444_ARGB;
	}

	/**
	 * Reads the pixels of the image that the Graphics draws on.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		int[] argb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 0xf) << 8
						| (p >> 12 & 0xf) << 4 | (p >> 4 & 0xf));
			}
		}
	}

	/**
	 * Draws the pixels clipped to the Graphics' clip and the target image; with transparency,
	 * pixels of alpha 0 are skipped.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		Image target = ((DisplayGraphics) g).getImage();
		int left = Math.max(x, Math.max(g.getClipX(), 0));
		int top = Math.max(y, Math.max(g.getClipY(), 0));
		int right = Math.min(x + width, Math.min(g.getClipX() + g.getClipWidth(), target.getWidth()));
		int bottom = Math.min(y + height, Math.min(g.getClipY() + g.getClipHeight(), target.getHeight()));
		if (left >= right || top >= bottom) {
			return;
		}
		int[] argb = new int[(right - left) * (bottom - top)];
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				int p = pixels[offset + (row - y) * scanlength + col - x];
				argb[(row - top) * (right - left) + col - left] = ((p >> 12 & 0xf) * 17) << 24
						| ((p >> 8 & 0xf) * 17) << 16 | ((p >> 4 & 0xf) * 17) << 8 | (p & 0xf) * 17;
			}
		}
		// manipulation and format are ignored here; Nokia honours both.
		g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, transparency);
	}
}

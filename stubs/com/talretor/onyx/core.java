/*
 * Stand-in for the maker's native fingerprint core, which is not served. Each call works plainly on
 * its input: enhance stretches the contrast of a grey picture, toWsq frames the grey levels with the
 * WSQ start and end markers (without WSQ's wavelet compression), and createTemplate samples the
 * picture on a grid.
 */
package com.talretor.onyx;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

/**
 * Reads each pixel's red channel as its grey level, and works only on the bitmap passed in,
 * holding no state between calls.
 */
public class core {

	private static final int TEMPLATE_GRID = 16;

	/**
	 * The native library needs no set-up in this stand-in.
	 */
	public static void initOnyx() {
	}

	private static int[] greyLevels(Bitmap grey) {
		int[] levels = new int[grey.getWidth() * grey.getHeight()];
		grey.getPixels(levels, 0, grey.getWidth(), 0, 0, grey.getWidth(), grey.getHeight());
		for (int i = 0; i < levels.length; i++) {
			levels[i] = Color.red(levels[i]);
		}
		return levels;
	}

	/**
	 * @return the grey picture with its grey levels stretched to the full range
	 */
	public static Bitmap enhance(Bitmap grey) {
		int[] levels = greyLevels(grey);
		int min = 255;
		int max = 0;
		for (int level : levels) {
			min = Math.min(min, level);
			max = Math.max(max, level);
		}
		int range = Math.max(1, max - min);
		for (int i = 0; i < levels.length; i++) {
			int level = (levels[i] - min) * 255 / range;
			levels[i] = Color.rgb(level, level, level);
		}
		return Bitmap.createBitmap(levels, grey.getWidth(), grey.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/**
	 * @return the start marker, the width and height, one byte a grey level, and the end marker
	 */
	public static byte[] toWsq(Bitmap grey) {
		int[] levels = greyLevels(grey);
		ByteBuffer wsq = ByteBuffer.allocate(levels.length + 8);
		// Unlike a real WSQ file, the picture size follows the start marker directly, with no
		// frame header or coding tables between, so a standard WSQ decoder would not read this
		// output.
		wsq.putShort((short) 0xFFA0).putShort((short) grey.getWidth()).putShort((short) grey.getHeight());
		for (int level : levels) {
			wsq.put((byte) level);
		}
		return wsq.putShort((short) 0xFFA1).array();
	}

	/**
	 * @return the grey levels at the centres of a 16 by 16 grid over the picture
	 */
	public static FingerprintTemplate createTemplate(Bitmap grey) {
		byte[] data = new byte[TEMPLATE_GRID * TEMPLATE_GRID];
		for (int row = 0; row < TEMPLATE_GRID; row++) {
			for (int column = 0; column < TEMPLATE_GRID; column++) {
				int x = (2 * column + 1) * grey.getWidth() / (2 * TEMPLATE_GRID);
				int y = (2 * row + 1) * grey.getHeight() / (2 * TEMPLATE_GRID);
				data[row * TEMPLATE_GRID + column] = (byte) Color.red(grey.getPixel(x, y));
			}
		}
		return new FingerprintTemplate(data);
	}
}

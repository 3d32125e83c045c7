/*
 * Expands each RGB565 pixel to opaque ARGB_8888, builds a Bitmap from the result and compresses it
 * at quality 90 to the given path. It returns false when writing fails, and the finally block
 * recycles the bitmap on every path.
 */
package com.ov.omniwificam.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an RGB565 frame as a JPEG file. The pixels follow a 66-byte BMP header and are stored
 * little-endian, two bytes each, row by row from the top.
 */
public class RGBToJPEG {
	private static final int BMP_HEADER = 66;

	public boolean compress(byte[] bmp565, int width, int height, String path) {
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			// The array must hold at least 66 + width*height*2 bytes; index i addresses pixel i
			// after the header.
			int p = (bmp565[BMP_HEADER + 2 * i] & 0xFF) | ((bmp565[BMP_HEADER + 2 * i + 1] & 0xFF) << 8);
			int r = (p >> 11) & 0x1F, g = (p >> 5) & 0x3F, b = p & 0x1F;
			// Each channel is widened by repeating its top bits below it, so full scale maps to
			// 255: r = 31 gives 248 | 7 = 255, and g = 63 gives 252 | 3 = 255.
			colors[i] = 0xFF000000 | ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
		Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return ok;
		} catch (IOException e) {
			Log.e("ov780wifi", "save jpeg failed: " + path);
			return false;
		} finally {
			bitmap.recycle();
		}
	}
}

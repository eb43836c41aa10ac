package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Buffers outside the Java heap for camera frames, and the whole-picture pixel work that the
 * editors hand over by file name.
 */
public class AllocationMemory {

	public static Object allocNativeBufferWithoutGlobal(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	/**
	 * A direct buffer's memory goes back when the buffer is no longer referenced; this empties it
	 * so that nothing reads the old frame through a stale reference.
	 */
	public static void freeNativeBufferWithoutGlobal(ByteBuffer buffer) {
		if (buffer != null) {
			buffer.clear();
			buffer.limit(0);
		}
	}

	/**
	 * Gives the picture at newPath the hue and saturation of the picture at oldPath (scaled to its
	 * size), keeping its own brightness, and writes it back as JPEG.
	 */
	public static void restoreColor(String oldPath, String newPath) throws IOException {
		Bitmap edited = BitmapFactory.decodeFile(newPath);
		Bitmap original = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(oldPath),
				edited.getWidth(), edited.getHeight(), true);
		Bitmap result = edited.copy(Bitmap.Config.ARGB_8888, true);
		float[] hsvOld = new float[3];
		float[] hsvNew = new float[3];
		for (int y = 0; y < result.getHeight(); y++) {
			for (int x = 0; x < result.getWidth(); x++) {
				Color.colorToHSV(original.getPixel(x, y), hsvOld);
				Color.colorToHSV(edited.getPixel(x, y), hsvNew);
				hsvOld[2] = hsvNew[2];
				result.setPixel(x, y, Color.HSVToColor(hsvOld));
			}
		}
		Utils.save(result, newPath, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * Makes a PNG from a JPEG and two grey maps of its size: the alpha map's grey is the opacity,
	 * and the mask's grey cuts the hole (white is fully clear).
	 */
	public static void addAlphaChannel(String jpg, String alpha, String mask, String png) {
		Bitmap picture = BitmapFactory.decodeFile(jpg);
		Bitmap alphaMap = BitmapFactory.decodeFile(alpha);
		Bitmap maskMap = BitmapFactory.decodeFile(mask);
		int w = picture.getWidth();
		int h = picture.getHeight();
		int[] pixels = new int[w * h];
		int[] alphas = new int[w * h];
		int[] masks = new int[w * h];
		picture.getPixels(pixels, 0, w, 0, 0, w, h);
		alphaMap.getPixels(alphas, 0, w, 0, 0, w, h);
		maskMap.getPixels(masks, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int a = Color.red(alphas[i]) * (255 - Color.red(masks[i])) / 255;
			pixels[i] = (a << 24) | (pixels[i] & 0xFFFFFF);
		}
		try {
			Utils.save(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), png,
					Bitmap.CompressFormat.PNG);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

package com.zentenia.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the phone's native NV21-to-JPEG step, which Robolectric lacks: it turns the NV21
 * bytes into pixels and compresses them as a Bitmap.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		// Treats the data as NV21 with rows width bytes apart, ignoring the format and strides the
		// YuvImage was built with, which Android honours.
		byte[] nv21 = real.getYuvData();
		int width = real.getWidth();
		int height = real.getHeight();
		int[] pixels = new int[rect.width() * rect.height()];
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				int luma = nv21[y * width + x] & 0xFF;
				int chroma = width * height + (y / 2) * width + (x / 2) * 2;
				int v = (nv21[chroma] & 0xFF) - 128;
				int u = (nv21[chroma + 1] & 0xFF) - 128;
				int r = clamp(luma + 1.402 * v);
				int g = clamp(luma - 0.344 * u - 0.714 * v);
				int b = clamp(luma + 1.772 * u);
				pixels[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(double value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}

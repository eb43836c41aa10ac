package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Applies the presets of a JSON preset string to pictures in the background. Each file is decoded
 * at width x height, goes through every preset's filters in order and is written to the
 * destination (PNG for a ".png" name, JPEG otherwise). The callback hears onStart before and
 * onSuccess(destination) or onFail after, on the main thread.
 */
public class ImageProcessing {
	private final Context context;
	private final String jsonPresets;
	private final int width;
	private final int height;
	private final ProcessingCallback callback;

	public ImageProcessing(Context context, String jsonPresets, int width, int height,
			ProcessingCallback callback) {
		this.context = context;
		this.jsonPresets = jsonPresets;
		this.width = width;
		this.height = height;
		this.callback = callback;
	}

	public void processPictureAsync(final List<String> files, final String destination) {
		new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected void onPreExecute() {
				callback.onStart();
			}

			@Override
			protected Throwable doInBackground(Void... params) {
				try {
					List<Preset> presets = Presets.fromJSON(jsonPresets);
					for (String file : files) {
						processPicture(file, presets, destination);
					}
					return null;
				} catch (Throwable th) {
					return th;
				}
			}

			@Override
			protected void onPostExecute(Throwable error) {
				if (error == null) {
					callback.onSuccess(destination);
				} else {
					callback.onFail(error);
				}
			}
		}.execute();
	}

	private void processPicture(String file, List<Preset> presets, String destination) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		if (bitmap == null || width <= 0 || height <= 0) {
			throw new IOException("not an image: " + file);
		}
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		for (Preset preset : presets) {
			for (Filter filter : preset.getFilters()) {
				bitmap = filter.apply(context, bitmap);
			}
		}
		Utils.save(bitmap, destination, destination.endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG);
	}

	/**
	 * The box of the transparent pixels (alpha under 128) of a picture, in its own pixels:
	 * left, top, right and bottom. A picture with no hole gives its whole box.
	 */
	public static double[] defineHole(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int left = w, top = h, right = -1, bottom = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((pixels[y * w + x] >>> 24) < 128) {
					left = Math.min(left, x);
					top = Math.min(top, y);
					right = Math.max(right, x + 1);
					bottom = Math.max(bottom, y + 1);
				}
			}
		}
		if (right < 0) {
			return new double[] { 0, 0, w, h };
		}
		return new double[] { left, top, right, bottom };
	}
}

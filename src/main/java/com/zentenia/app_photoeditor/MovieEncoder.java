package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;

/**
 * Background task that encodes every saved frame, turned upright, into an H.264 MP4 at
 * path/name, one frame per frame delay. The callbacks run on the UI thread.
 */
public class MovieEncoder extends AsyncTask implements IEncoder {

	private String path;
	private String name;
	private FrameSaver frameSaver;
	private OnEncoding onEncoding;
	private Context context;

	public MovieEncoder(Context context, String path, String name, FrameSaver frameSaver) {
		this.context = context;
		this.path = path;
		this.name = name;
		this.frameSaver = frameSaver;
	}

	@Override
	public void setOnEncoding(OnEncoding onEncoding) {
		this.onEncoding = onEncoding;
	}

	protected void onPreExecute() {
		if (onEncoding != null) {
			onEncoding.onStart(path + "/" + name);
		}
	}

	protected void onPostExecute(Object result) {
		if (onEncoding != null) {
			// No result: the file could not be written, which is told like a cancel.
			onEncoding.onFinish(result == null ? "" : path + "/" + name);
		}
	}

	protected void onCancelled() {
		// Deleted here, once the encoding thread has ended: a write that the cancel interrupts throws
		// past the loop's check.
		new File(path, name).delete();
		if (onEncoding != null) {
			// An empty path tells the listener that encoding was cancelled.
			onEncoding.onFinish("");
		}
		super.onCancelled();
	}

	protected void onProgressUpdate(Object... values) {
		if (onEncoding != null) {
			onEncoding.onAddFrame((Integer) values[0]);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		File file = new File(path, name);
		try {
			SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file,
					Math.max(1, 1000 / Math.max(1, frameSaver.getDelay())));
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			for (int x = 0; x < frameSaver.getSize(); x++) {
				if (isCancelled()) {
					return params;
				}
				Bitmap bitmap = frameSaver.getFrameBitmap(x);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				encoder.encodeNativeFrame(toPicture(rotated));
				publishProgress(x);
			}
			encoder.finish();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return params;
	}

	/** jcodec's RGB picture keeps each channel as its value less 128. */
	private static Picture toPicture(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Picture picture = Picture.create(width, height, ColorSpace.RGB);
		byte[] data = picture.getPlaneData(0);
		for (int i = 0; i < pixels.length; i++) {
			data[3 * i] = (byte) (((pixels[i] >> 16) & 0xFF) - 128);
			data[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xFF) - 128);
			data[3 * i + 2] = (byte) ((pixels[i] & 0xFF) - 128);
		}
		return picture;
	}

	@Override
	public void cancelEncoding(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}

	@Override
	public void startEncoding() {
		execute();
	}
}

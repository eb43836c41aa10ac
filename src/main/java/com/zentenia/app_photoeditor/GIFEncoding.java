/*
 * Encodes a FrameSaver's frames into an animated GIF file on an AsyncTask. doInBackground rotates
 * each frame, feeds it to an AnimatedGifEncoder writing into memory and publishes its index, then
 * writes the whole GIF to path/name at once.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class GIFEncoding extends AsyncTask implements IEncoder {
	
	private String               path;
	private String               name;
	private FrameSaver           frameSaver;
	private OnEncoding           onEncoding;
	private Context				 context;
	
	public void setOnEncoding(OnEncoding newOnEncoding) {
		onEncoding = newOnEncoding;
	}	
	
	public GIFEncoding(Context context, String path, String name, FrameSaver frameSaver) {
		super();
		this.path = path;
		this.name = name;
		this.frameSaver = frameSaver;
		this.context = context;
	}

	protected void onPreExecute() {
		if (onEncoding!=null) {
			onEncoding.onStart(path+"/"+name);
		}
	}
	
	protected void onPostExecute(Object result) {
        System.gc();
        if (onEncoding!=null) {
			// No result: the file could not be written, which is told like a cancel.
			onEncoding.onFinish(result == null ? "" : path+"/"+name);
		}
    }
	
	protected void onCancelled() {
		System.gc();
		if (onEncoding!=null) {
			onEncoding.onFinish("");
		}
		super.onCancelled();
    }
	
	protected void onProgressUpdate(Object ... values) {
		if (onEncoding!=null) {
			// The zero-based frame index passed to publishProgress.
			int position = (Integer)values[0];
			onEncoding.onAddFrame(position);
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		ByteArrayOutputStream gifStream = new ByteArrayOutputStream();
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(gifStream);
		encoder.setDelay(frameSaver.getDelay());
		encoder.setQuality(10);
		encoder.setRepeat(0); 

		for (int x=0;x<frameSaver.getSize();x++) {
			// Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so this return
			// value goes unused.
			if (isCancelled()) return params;
			Bitmap bitmap = frameSaver.getFrameBitmap(x);
			// The half-size crop below assumes this saver holds the same frames as frameSaver.
			Frame frame = CameraPreviewActivity.frameSaver.getFrame(x);
			if (frame!= null) {
		    	Matrix matrix = new Matrix();
		    	matrix.postRotate(90);
		    	// rotate image
		    	Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,frame.width/2, frame.height/2, matrix, false);
		    	bitmap.recycle();
		    	bitmap = rotated;
			}
			encoder.addFrame(bitmap);
			// Recycled right after addFrame, so the encoder must read the pixels during that call.
			bitmap.recycle();
			bitmap = null;
			publishProgress(x);
		}
		System.gc();
		encoder.finish();
		byte[] data = gifStream.toByteArray();
		try (FileOutputStream fOut = new FileOutputStream(path+"/"+name)) {
			fOut.write(data);
			fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return params;
	}

	@Override
	public void cancelEncoding(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}

	@Override
	public void startEncoding() {
		// An AsyncTask runs only once, so each encoding needs a new GIFEncoding.
		execute();
	}
	
}

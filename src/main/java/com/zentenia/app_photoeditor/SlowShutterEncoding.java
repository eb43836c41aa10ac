/*
 * Runs as an AsyncTask that blends every frame of a FrameSaver into one bitmap with LIGHTEN
 * blending, so each pixel keeps its brightest value across frames, like a long exposure. After
 * each frame it publishes the frame index and keeps a copy rotated by 90 degrees in processFrame
 * for the UI. It then writes the rotated result as a JPEG at quality 90 to path/name. OnEncoding
 * gets onStart with the target path, then onAddFrame once per frame, then onFinish with that path,
 * or with "" after a cancel or a failed write. startEncoding calls execute, so each instance runs
 * only once.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.io.FileOutputStream;

public class SlowShutterEncoding extends AsyncTask implements IEncoder {

	private FrameSaver frameSaver;
	private OnEncoding onEncoding;
	private String path;
	private String name;
	private Context context;
	
	@Override
	public void setOnEncoding(OnEncoding onEncoding) {
		this.onEncoding=onEncoding;
	}

	public SlowShutterEncoding(Context context,String path, String name, FrameSaver frameSaver){

		this.path = path;
		this.name = name;
		this.frameSaver = frameSaver;
		this.context=context;
		
	}
	/**
	 * AsyncTask runs onPreExecute, onProgressUpdate, onPostExecute and onCancelled on the UI
	 * thread, so these listener calls can touch views.
	 */
	protected void onPreExecute() {

		if (onEncoding != null) {

			onEncoding.onStart(this.path+"/"+this.name);
		}
	}

	protected void onPostExecute(final Object result) {

		System.gc();
		if (onEncoding != null) {

			// No result: the file could not be written, which is told like a cancel.
			onEncoding.onFinish(result == null ? "" : this.path+"/"+this.name);
		}
	}
	protected void onCancelled() {

		System.gc();
		if (onEncoding != null) {

			onEncoding.onFinish("");
		}
		super.onCancelled();
	}

	protected void onProgressUpdate(Object... progress) {

		if (onEncoding != null) {
			int step = (Integer) progress[0];

			onEncoding.onAddFrame(step);

		}
	}
	
	/**
	 * Read by the activity in onAddFrame; a new rotated copy replaces it after every frame.
	 */
	public Bitmap processFrame=null; 

	@Override
	protected Object doInBackground(Object... params) {
		// The output size comes from frame 0 of the static CameraPreviewActivity.frameSaver, while
		// the loop reads the frameSaver passed in; the activity passes that same object.
		Frame frame = CameraPreviewActivity.frameSaver.getFrame(0);
		Matrix m= new Matrix();
		// A 90 degree rotation used for the previews and the saved image, so their width and
		// height are swapped.
		m.postRotate(90);
		
		Matrix matrix = new Matrix();
		Canvas canvas = new Canvas();
		Bitmap rotated, output = Bitmap.createBitmap(frame.width, frame.height,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(output);
		Paint paint = new Paint();
		// Frames after the first are blended with LIGHTEN to simulate a long exposure
		PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
		for (int i = 0; i < frameSaver.getSize(); i++) {
			// Returning early makes AsyncTask call onCancelled instead of onPostExecute, which
			// reports an empty name.
			if (isCancelled()) {
				return params;
			}

			// Frame 0 is drawn with the default source-over mode onto the empty canvas; every
			// later frame keeps the lighter value of each channel.
			if (i!=0) {
				
				paint.setXfermode(mode);
			}

			// Frames are decoded at half size, so each is drawn over the whole canvas.
			canvas.drawBitmap(frameSaver.getFrameBitmap(i), null, new Rect(0, 0, frame.width, frame.height), paint);
			processFrame=Bitmap.createBitmap(output, 0, 0, frame.width, frame.height, m, false);
			// Publishes the index, so n frames report 0 to n-1.
			publishProgress(i);
		}

		canvas = new Canvas();
		rotated = Bitmap.createBitmap(output, 0, 0, frame.width, frame.height, m, false);
		canvas.setBitmap(rotated);
		canvas.drawBitmap(rotated, matrix, paint);		
        
		try (FileOutputStream out = new FileOutputStream(path + "/" + name)) {
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A null result makes onPostExecute report "", the same as a cancel.
			return null;
		}
		return params;
	}

	public void cancelEncoding(boolean mayInterruptIfRunning) {

		cancel(mayInterruptIfRunning);
	}

	public void startEncoding() {

		execute();
	}
}

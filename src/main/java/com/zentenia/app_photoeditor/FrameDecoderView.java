/*
 * Plays the frames held by CameraPreviewActivity.frameSaver as a looping animation in an
 * ImageView. startAnimation starts a thread running run(), which decodes each frame, rotates it
 * upright and posts it to the handler; updateResults then swaps it into the view and reports its
 * index to OnPlaying. The volatile animating flag, shared by both threads, ends the loop.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class FrameDecoderView extends ImageView implements Runnable  {
	
	/**
	 * Built without a looper argument, so posted work runs on the thread that created the view.
	 */
	private final Handler      handler = new Handler();
	private volatile boolean   animating = false;
	private Thread             animationThread;
	private OnPlaying          onPlaying;
	private Bitmap             mPrevBitmap;
	private Bitmap             mNextBitmap;
	private Bitmap             mDecodedBitmap;
	private int                currentFrame = 0;
	
	public FrameDecoderView(Context context) {
		super(context);
	}	
		
	public FrameDecoderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnPlaying(OnPlaying newOnPlaying) {
		onPlaying = newOnPlaying;
	}
	
	/**
	 * Skips drawing while the shown bitmap is recycled; it expects a BitmapDrawable, as
	 * setImageBitmap gives.
	 */
	protected void onDraw (Canvas canvas) {
		if (getDrawable() != null) {
			Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) super.onDraw(canvas);
		} 
	}
	
	/**
	 * Runs on the handler's thread. The old bitmap is recycled only after the new one is set, so
	 * the view never holds a recycled bitmap; a frame posted again while shown is kept.
	 */
	private final Runnable updateResults = new Runnable() {
		@Override
		public void run() {
			if (!animating) return;
			try {
				Bitmap next = mNextBitmap;
				if (next != null && !next.isRecycled()) {
					Bitmap bm = null;
					BitmapDrawable drawable = (BitmapDrawable)getDrawable();
					if (drawable!=null) bm = drawable.getBitmap();
					setImageBitmap(next);
					if (bm != null && bm != next) bm.recycle();
				}
				if (onPlaying!=null) onPlaying.onShowFrame(currentFrame);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void startAnimation() {
		setAnimating(true);
		// canStart returns true, so every call starts a new thread.
		if (canStart()) {
			animationThread = new Thread(this);
			animationThread.start();
		}
	}
	
	public void stopAnimation() {
		setAnimating(false);
		if (animationThread!=null) {
			// Interrupting ends a pending Thread.sleep early; the loop then sees animating false
			// and exits.
			animationThread.interrupt();
			animationThread = null;
		}
	}

	public boolean isAnimating() {
		return animating;
	}

	private void setAnimating(boolean animating) {
		this.animating = animating;
	}

	@Override
	public void run() {
		do {
			// Read once per pass, so frames added mid-pass appear from the next pass.
			int size = CameraPreviewActivity.frameSaver.getSize();
			for (int i=0;i<=(size-1);i++) {
				try {
				// CALCULATE ANIMATION SPEED
					startTime = System.nanoTime();
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					// Decoded at half size, which is why the crop below uses width/2 and height/2.
					mDecodedBitmap = CameraPreviewActivity.frameSaver.getFrameBitmap(i);
					Frame frame = CameraPreviewActivity.frameSaver.getFrame(i);
					if (frame!=null && mDecodedBitmap!=null) {
						// Rotates by 90 degrees the whole frame, which is decoded at half size. A
						// 640x480 frame gives 320x240, which becomes 240x320.
						final Bitmap frameBitmap = Bitmap.createBitmap(mDecodedBitmap, 0, 0, frame.width/2, frame.height/2, matrix, false);
						Log.d("loadBitmap", "get frame number "+i+"/"+size);
						final int frameIndex = i;
						// Each post shows its own frame, even when the next is made before it runs.
						handler.post(new Runnable() {
							public void run() {
								mNextBitmap = frameBitmap;
								currentFrame = frameIndex;
								updateResults.run();
							}
						});
					}
	
				// CALCULATE ANIMATION SPEED
					endTime = System.nanoTime();
					interval = endTime - startTime;
					Log.d("decode time", "decode time = "+interval);
				} catch(ArrayIndexOutOfBoundsException e) {
					
				}
				try {
					// Sleeps for the delay less the decode time: with a 100 ms delay and
					// 30,000,000 ns decoding, it sleeps 70 ms; if decoding took longer, actual is
					// not positive and the next frame follows at once.
					int actual = CameraPreviewActivity.frameSaver.getDelay() - (int)(interval / 1000000);
					if (actual > 0) {
						Thread.sleep(actual);
						Log.d("loadBitmap", "after sleep");
					}
				} catch(InterruptedException e) {
				}

				// Checked after each frame, so stopping ends playback mid-pass.
				if (!isAnimating()) {
					break;
				}
			}
		} while(isAnimating());
	};
	
	private Long startTime;
	private Long endTime;
	/**
	 * Nanoseconds spent on the last frame; it keeps its old value if a frame throws first.
	 */
	private long interval;
	
	private boolean canStart() {
		return true;
	}
	
	public interface OnPlaying {
		void onShowFrame(int frameIndex);
		void onCancelled();
	}	
}

/*
 * Collects camera preview frames as NV21 bytes copied into native buffers, up to maxFrames, and
 * returns them as bitmaps. runSaver clears old frames and must run before addFrame, which reads
 * the start time it sets; addFrame stops the saver at the cap. A frame is compressed to JPEG on
 * first use and replaced through setFrame, which frees the old buffer.
 */
package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zentenia.core.AllocationMemory;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FrameSaver {
	
	public static int STATE_NOT_RUNNING = 0;
	public static int STATE_RUNNING     = 1;
	public static int STATE_COMPRESSING = 2;
	
	
	private int                   maxFrames = 15;
	private int                   state = STATE_NOT_RUNNING;
	private OnStateChanged        onStateChanged;
	private List<Frame>           frames = new ArrayList<Frame>();
	private Long				  startTime;
	private Long				  endTime;
	private Long				  interval;
	/**
	 * One millisecond in nanoseconds, so delay starts at 1000000 / 1000000 = 1 ms.
	 */
	private Long				  maxInterval = 1000000l;
	private int				 	  delay = (int)(maxInterval / 1000000);
	
	public void setOnStateChanged(OnStateChanged newOnStateChanged) {
		onStateChanged = newOnStateChanged;
	}
	
	public void addFrame(byte[] newData,int width,int height) {
		// A frame arriving after the cap is dropped and stopSaver runs again, so onStop can fire
		// more than once.
		if (frames.size()>=maxFrames) {
			stopSaver();
			return;
		}
		endTime = System.nanoTime();
		// startTime is null until runSaver runs, so unboxing here throws if addFrame comes first.
		interval = endTime - startTime;
		if (interval > maxInterval) {
			startTime = System.nanoTime();
		}
		Frame frame = new Frame();
		frame.width = width;
		frame.height = height;
		frame.bufferSize = newData.length;
		// put leaves the buffer positioned at its end; readers rewind to 0 first.
		frame.data = (ByteBuffer)AllocationMemory.allocNativeBufferWithoutGlobal(frame.bufferSize);
		frame.data.put(newData);
		frames.add(frame);
		if (onStateChanged!=null) {
			onStateChanged.onAddFrame(frames.size());
		}
		// With the default cap of 15, the 15th frame is stored and reported, then stops the saver.
		if (frames.size()>=maxFrames) {
			stopSaver();
		}
	}
	
	public void setFrame(int index, byte[] newData, int width,int height, boolean decoded) {
		// Out-of-range indexes are ignored; the old Frame's buffer is freed, so it must not be
		// read afterwards.
		if (index>=0 && index<frames.size()) {
			Frame oldFrame = frames.get(index);
			AllocationMemory.freeNativeBufferWithoutGlobal(oldFrame.data);
			
			Frame newFrame = new Frame();
			newFrame.width = width;
			newFrame.height = height;
			newFrame.bufferSize = newData.length;
			newFrame.data = (ByteBuffer)AllocationMemory.allocNativeBufferWithoutGlobal(newFrame.bufferSize);
			newFrame.data.put(newData);
			// Marks data as JPEG so it is not converted again.
			newFrame.rgbFormat = decoded;
			frames.set(index, newFrame);
		}
	}
	
	public Bitmap getFrameBitmap(int index) {
		byte[] jpeg;
		if (index>=0 && index<frames.size()) {
			try {
				Frame oldFrame = frames.get(index);
				
				if (!oldFrame.rgbFormat) {
					YUVtoRGB(index);
					// Re-fetched because YUVtoRGB replaced the entry and freed the buffer of the
					// Frame read above.
					oldFrame = frames.get(index);
				}
				jpeg = new byte[oldFrame.bufferSize];
				((Buffer)oldFrame.data).position(0);
				oldFrame.data.get(jpeg);
				BitmapFactory.Options options=new BitmapFactory.Options();
			    // Halves width and height: a 640x480 frame yields 320x240. Any exception or bad
			    // index returns null.
			    options.inSampleSize = 2;
				return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void allToRGB() {
		for (int pos=0;pos<frames.size();pos++) {
			if (!frames.get(pos).rgbFormat) {
				YUVtoRGB(pos);
			}
		}
	}
	
	public void YUVtoRGB(int index) {
		byte[] nv21,jpeg;
		if (index>=0 && index<frames.size()) {
			Frame oldFrame = frames.get(index);
			nv21 = new byte[oldFrame.bufferSize];
			((Buffer)oldFrame.data).position(0);
			oldFrame.data.get(nv21);
			
			ByteArrayOutputStream dst = new ByteArrayOutputStream();
			// The result is stored as JPEG bytes at quality 90 over the full frame, not raw RGB.
			YuvImage image = new YuvImage(nv21, ImageFormat.NV21, oldFrame.width, oldFrame.height, null);
	        image.compressToJpeg(new Rect(0, 0, oldFrame.width, oldFrame.height), 90, dst);
	        jpeg = dst.toByteArray();
	        setFrame(index, jpeg, oldFrame.width, oldFrame.height, true);
		}
	}
	
	public Frame getFrame(int index) {
		if (index>=0 && index<frames.size()) {
			return frames.get(index);
		}		
		return null;
	}
	
	public int getSize() {
		Log.d("loadBitmap","FrameSaver getSize = "+frames.size());
		return frames.size();
	}
	
	public int getDelay() {
		return delay;
	}
	
	public void setDelay(int newDelay) {
		delay = newDelay;
	}
	
	public void clearFrames() {
		Log.d("loadBitmap","clearFrames");
		for (int x=0;x<frames.size();x++) {
			// Each native buffer is freed before the list is emptied.
			AllocationMemory.freeNativeBufferWithoutGlobal(frames.get(x).data);
		}
		frames.clear();
	}
	
	public void runSaver(int maxFrames) {
		this.maxFrames = maxFrames;
		clearFrames();
		state = STATE_RUNNING;
		startTime = System.nanoTime();
		if (onStateChanged!=null) {
			onStateChanged.onRun();
		}
	}
	
	public void runSaver() {
		runSaver(15);
	}
	
	public void stopSaver() {
		state = STATE_NOT_RUNNING;
		if (onStateChanged!=null) {
			onStateChanged.onStop(frames.size());
		}
	}
	
	public boolean isRunning() {
		return (state==STATE_RUNNING);
	}
	
	public boolean isStopping() {
		return (state==STATE_NOT_RUNNING);
	}
	
	
	public interface OnStateChanged {
		void onAddFrame(int size);
		void onStop(int size);
		void onRun();
	}

}

package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF frame by frame to a stream. The picture's size is the first frame's.
 * Quality runs from 1 (best) up: to 10 the palette is picked by median cut, above it is uniform.
 * A repeat of 0 loops without end.
 */
public class AnimatedGifEncoder {
	private OutputStream out;
	private GifEncoder encoder;
	private int delay = 0;
	private int quality = 10;
	private int repeat = 0;

	public void start(OutputStream out) {
		this.out = out;
	}

	/** The time each frame is shown, in milliseconds. */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public boolean addFrame(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			if (encoder == null) {
				encoder = new GifEncoder(out, width, height, repeat);
			}
			encoder.addImage(pixels, width, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS)
					.setColorQuantizer(quality <= 10 ? MedianCutQuantizer.INSTANCE : UniformQuantizer.INSTANCE));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean finish() {
		try {
			if (encoder != null) {
				encoder.finishEncoding();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}

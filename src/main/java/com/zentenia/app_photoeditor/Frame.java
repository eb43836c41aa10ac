package com.zentenia.app_photoeditor;

import java.nio.ByteBuffer;

/**
 * One camera frame: NV21 bytes of width x height, or a JPEG once rgbFormat is true.
 */
public class Frame {
	public int width;
	public int height;
	public int bufferSize;
	public ByteBuffer data;
	public boolean rgbFormat = false;
}

package com.zentenia.app_photoeditor;

/**
 * Turns the frames of a FrameSaver into a file in the background.
 */
public interface IEncoder {
	void setOnEncoding(OnEncoding onEncoding);

	void startEncoding();

	void cancelEncoding(boolean mayInterruptIfRunning);
}

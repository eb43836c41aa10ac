package com.zentenia.app_photoeditor;

/**
 * An encoder's progress, on the main thread. onFinish gets the file written, or "" when the
 * encoding was cancelled.
 */
public interface OnEncoding {
	void onStart(String name);

	void onFinish(String name);

	void onAddFrame(int progress);
}

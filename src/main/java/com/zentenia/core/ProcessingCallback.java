package com.zentenia.core;

import android.graphics.Bitmap;

/**
 * Receives the progress of an ImageProcessing run on the main thread.
 */
public interface ProcessingCallback {
	void onStart();

	void onSuccess(String fileName);

	void onFail(Throwable th);

	void onBitmapCreated(Bitmap bitmap);

	void onBitmapCreatedOpenCV();

	void onCancelled();
}

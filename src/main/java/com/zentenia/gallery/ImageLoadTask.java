package com.zentenia.gallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.zentenia.core.Utils;

import java.io.File;

/**
 * Turns a picked picture into a file path in the background: a file uri gives its path, any
 * other is copied into the app's cache first. The listener hears onStartLoad, then
 * onBitmapReady with the path, or onBitmapLoadError when it is no picture.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, String> {

	public interface OnCompleteListener {
		void onBitmapReady(String filePath);

		void onBitmapLoadError(String filePath, boolean selectImages, String cause);

		void onStartLoad();
	}

	private final Context context;
	private final Uri uri;
	private final OnCompleteListener listener;
	private String filePath;

	public ImageLoadTask(Context context, Uri uri, OnCompleteListener listener) {
		this.context = context;
		this.uri = uri;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onStartLoad();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
				filePath = uri.getPath();
			} else {
				File file = new File(context.getCacheDir(), "picked_" + uri.getLastPathSegment());
				Utils.copy(context.getContentResolver().openInputStream(uri), file);
				filePath = file.getPath();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			return options.outWidth > 0 ? null : "not a picture";
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Override
	protected void onPostExecute(String error) {
		if (error == null) {
			listener.onBitmapReady(filePath);
		} else {
			listener.onBitmapLoadError(filePath, true, error);
		}
	}
}

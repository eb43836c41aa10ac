package com.smsbackupandroid.lib;

import android.util.Log;

/**
 * Stand-in for the maker's error-reporting library, which can't be had here: it logs the error
 * under the place it was caught instead of sending a report.
 */
public class ExceptionHandler {

	public ExceptionHandler(Throwable error, String place) {
		Log.e("ExceptionHandler", place, error);
	}
}

package com.zentenia.camera;

import android.content.Context;

/**
 * The camera's settings, kept in the app's preferences.
 */
public class AppSettings {
	private static final String PREFS = "camera_settings";
	private static final String GENERATE_MOVIE = "generate_movie";

	/** True when the burst is to be shared and saved as an MP4 movie. */
	public static boolean isDoGenerateMovie(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(GENERATE_MOVIE, false);
	}

	public static void setDoGenerateMovie(Context context, boolean generateMovie) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(GENERATE_MOVIE, generateMovie).commit();
	}
}

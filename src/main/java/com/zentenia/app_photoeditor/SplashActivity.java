/*
 * Starts the screen named by getHomeScreenClass, which is HomeScreenActivity whatever the context,
 * and finishes at once so that back from home does not return here.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's screen: it opens the home screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, getHomeScreenClass(this)));
		finish();
	}

	public static Class<?> getHomeScreenClass(Context context) {
		return HomeScreenActivity.class;
	}
}

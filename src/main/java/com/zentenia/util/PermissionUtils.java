package com.zentenia.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

	/**
	 * Asks for the permissions not yet granted, with the request code given. When all are
	 * granted already, the runnable (if any) runs at once.
	 */
	public static void askPermission(Activity activity, String[] permissions, int requestCode,
			Runnable onAllGranted) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			activity.requestPermissions(missing.toArray(new String[0]), requestCode);
		} else if (onAllGranted != null) {
			onAllGranted.run();
		}
	}
}

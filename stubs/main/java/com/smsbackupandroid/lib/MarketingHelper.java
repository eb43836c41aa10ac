package com.smsbackupandroid.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the maker's marketing library, which can't be had here: it counts app starts for
 * the rate dialog and keeps the promo display count in the app's preferences.
 */
public class MarketingHelper {
	private static final String PREFS = "marketing";
	private final Context context;

	public MarketingHelper(Context context) {
		this.context = context;
	}

	/** The stored promo display count, 2 before anything was stored. */
	public static int getPromoDisplaysNumber(Context context, boolean isFirstTime) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("promo_displays", 2);
	}

	public static void setPromoDisplaysNumber(Context context, int number) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putInt("promo_displays", number).commit();
	}

	/** Counts one more use of the app towards the rate dialog. */
	public void updateRateCondition() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putInt("uses", prefs.getInt("uses", 0) + 1).commit();
	}

	/** True once the app has been used that many times and has not asked before. */
	public boolean showRate(int uses) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("rate_asked", false) || prefs.getInt("uses", 0) < uses) {
			return false;
		}
		prefs.edit().putBoolean("rate_asked", true).commit();
		return true;
	}

	public Dialog createRateDialog(String title, final String packageName) {
		return new AlertDialog.Builder(context).setTitle(title)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> context.startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))))
				.setNegativeButton(android.R.string.cancel, null).create();
	}
}

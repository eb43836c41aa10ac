/*
 * Sets the content view from the current orientation before any subclass looks up views. Purchase
 * flags are kept as booleans in one private preferences file, keyed by product id. The static
 * helpers let screens that do not extend this class, such as the buy dialog, read and write the
 * same flags.
 */
package com.zentenia.billing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of the app's screens: sets the layout for the orientation and answers what the store has
 * reported as bought.
 */
public abstract class CommonActivity extends Activity {
	public static final String FULL_VERSION_PUCHASE_ID = "pack_all";
	private static final String PURCHASES = "purchases";

	protected abstract int getRootLayout();

	protected abstract int getPortraitLayout();

	protected abstract int getLandscapeLayout();

	protected abstract String getRemoveAdsPurchaseId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any orientation other than portrait or landscape, such as undefined, falls back to the
		// root layout.
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setContentView(getPortraitLayout());
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setContentView(getLandscapeLayout());
			break;
		default:
			setContentView(getRootLayout());
		}
	}

	public boolean isFullVersion() {
		return isItemPurchased(this, FULL_VERSION_PUCHASE_ID);
	}

	public static boolean isItemPurchased(Context context, String productId) {
		// An item that was never recorded reads as not purchased.
		return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getBoolean(productId, false);
	}

	/** Records what the store reported for the item. */
	public static void setItemPurchased(Context context, String productId, boolean purchased) {
		// commit writes synchronously, so the flag is stored before this returns and a read right
		// afterwards sees it.
		context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).edit()
				.putBoolean(productId, purchased).commit();
	}
}

/*
 * Adds store purchases to the orientation-aware base. onCreate wires the remove-ads button, then
 * replays each purchase the store restores: it records the purchase, calls onItemPurchased, and
 * ends with onRestoreFinished. purchaseItem follows the same record-then-notify order and shows
 * the subclass's notice as a toast when the notice is not empty.
 */
package com.zentenia.billing.v3;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.BillingStore;
import com.zentenia.billing.CommonActivity;

/**
 * A screen that sells items through the store: its remove-ads button buys
 * getRemoveAdsPurchaseId(), and the items the store reports as bought are restored on start.
 */
public abstract class BillingActivity extends CommonActivity {

	protected abstract void onItemPurchased(String item, boolean isPurchased);

	protected abstract String getItemPurchasedNotification(String item, boolean isPurchased);

	protected abstract View getRemoveAdsButton();

	protected abstract void onRestoreFinished();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super comes first because the layout must be set before getRemoveAdsButton looks up its
		// view.
		super.onCreate(savedInstanceState);
		View removeAds = getRemoveAdsButton();
		if (removeAds != null) {
			removeAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseItem(getRemoveAdsPurchaseId());
				}
			});
		}
		// Restored items are only ever marked as purchased; an item missing from the list keeps
		// whatever flag is stored.
		for (String item : BillingStore.restorePurchases()) {
			setItemPurchased(this, item, true);
			onItemPurchased(item, true);
		}
		onRestoreFinished();
	}

	public void purchaseItem(String item) {
		// A failed purchase leaves the stored flag unchanged, but the subclass still hears
		// onItemPurchased with false.
		boolean isPurchased = BillingStore.purchase(item);
		if (isPurchased) {
			setItemPurchased(this, item, true);
		}
		onItemPurchased(item, isPurchased);
		String notification = getItemPurchasedNotification(item, isPurchased);
		// A null or empty notice means no toast.
		if (notification != null && notification.length() > 0) {
			Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
		}
	}

	public void showRemoveAdsButton() {
		View removeAds = getRemoveAdsButton();
		// A layout without the button is skipped without error.
		if (removeAds != null) {
			removeAds.setVisibility(View.VISIBLE);
		}
	}

	public void hideRemoveAdsButton() {
		View removeAds = getRemoveAdsButton();
		if (removeAds != null) {
			removeAds.setVisibility(View.GONE);
		}
	}
}

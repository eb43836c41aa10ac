/*
 * Builds its layout in code, with one button per product id from the intent, each labelled with
 * the buy string and the id. Pressing a button buys through BillingStore. On success the item is
 * recorded as purchased in CommonActivity's preferences, RESULT_OK is set and the dialog closes;
 * on failure a toast shows and the dialog stays open for another try.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.BillingStore;
import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.billing.CommonActivity;

import java.util.List;

/**
 * The buy dialog: a button for each of the "productIds" that buys it from the store. It returns
 * RESULT_OK once one is bought, and RESULT_CANCELED otherwise.
 */
public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that leaving without a purchase reports a cancel.
		setResult(RESULT_CANCELED);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		List<String> productIds = getIntent().getStringArrayListExtra("productIds");
		for (final String productId : productIds) {
			Button button = new Button(this);
			button.setText(getString(R.string.buy) + " " + productId);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (BillingStore.purchase(productId)) {
						// Recorded before finishing, so the caller already sees the item as
						// purchased when the result reaches it.
						CommonActivity.setItemPurchased(FacebookActivity.this, productId, true);
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(FacebookActivity.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
					}
				}
			});
			layout.addView(button);
		}
		setContentView(layout);
	}
}

package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. It answers unpaid: no
 * purchase goes through and none is restored, unless a test has called markPurchased itself.
 */
public class BillingStore {
	private static final Set<String> purchased = new HashSet<String>();

	/** For tests only: the store will report this item as bought. */
	public static synchronized void markPurchased(String productId) {
		purchased.add(productId);
	}

	/** For tests only: forgets what markPurchased said. */
	public static synchronized void reset() {
		purchased.clear();
	}

	/** Asks the store to buy the item; true when the purchase went through. */
	public static synchronized boolean purchase(String productId) {
		return purchased.contains(productId);
	}

	/** The items the store reports as bought by this user. */
	public static synchronized List<String> restorePurchases() {
		return new ArrayList<String>(purchased);
	}
}

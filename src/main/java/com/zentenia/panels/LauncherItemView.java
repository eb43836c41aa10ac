package com.zentenia.panels;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.util.List;

/**
 * An item of a ButtonPanel: its name (for a background, the picture's path), its label, and the
 * products that sell it. An item sold behind products is locked.
 */
public class LauncherItemView extends TextView {
	public boolean locked;
	private final String name;
	private final List<String> productIds;

	public LauncherItemView(Context context, String name, String label, List<String> productIds) {
		super(context);
		this.name = name;
		this.productIds = productIds;
		this.locked = !productIds.isEmpty();
		setText(label);
		setTextColor(Color.WHITE);
		setPadding(24, 24, 24, 24);
	}

	public String getName() {
		return name;
	}

	public List<String> getProductIds() {
		return productIds;
	}
}

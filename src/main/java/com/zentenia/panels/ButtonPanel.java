package com.zentenia.panels;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of items. Items with a click action stand in its bar; the others are only listed, for
 * its OnStateListener to show (a grid, say) when the panel is shown.
 */
public class ButtonPanel implements IPanel {

	public interface OnStateListener {
		void onShow(List<LauncherItemView> items);

		void onHide();
	}

	private final LinearLayout layout;
	private final List<LauncherItemView> items = new ArrayList<LauncherItemView>();
	private IPanel rootPanel;
	private OnStateListener onStateListener;

	public ButtonPanel(ViewGroup container) {
		layout = new LinearLayout(container.getContext());
		layout.setVisibility(View.GONE);
		container.addView(layout);
	}

	public void addItem(LauncherItemView item, View.OnClickListener onClick) {
		items.add(item);
		if (onClick != null) {
			item.setOnClickListener(onClick);
			layout.addView(item);
		}
	}

	public List<LauncherItemView> getItems() {
		return items;
	}

	public void setOnStateListener(OnStateListener onStateListener) {
		this.onStateListener = onStateListener;
	}

	@Override
	public void setRootPanel(IPanel rootPanel) {
		this.rootPanel = rootPanel;
	}

	@Override
	public IPanel getRootPanel() {
		return rootPanel;
	}

	@Override
	public void show() {
		layout.setVisibility(View.VISIBLE);
		if (onStateListener != null) {
			onStateListener.onShow(items);
		}
	}

	@Override
	public void hide() {
		layout.setVisibility(View.GONE);
		if (onStateListener != null) {
			onStateListener.onHide();
		}
	}
}

package com.zentenia.panels.fragment.grid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zentenia.core.Utils;
import com.zentenia.panels.LauncherItemView;

import java.util.List;

/**
 * Shows a panel's items as a grid of their pictures. A click reports the item's name, the item,
 * and whether it is sold (locked), so that the buy check stays in force for it.
 */
public class GridPagerPanel {

	public interface OnGridItemClickListener {
		void onClick(String buttonName, LauncherItemView item, boolean locked);
	}

	private static final int TILE_SIZE = 96;
	private final ViewGroup grid;

	public GridPagerPanel(ViewGroup grid) {
		this.grid = grid;
	}

	public void show(List<LauncherItemView> items, final OnGridItemClickListener listener) {
		grid.removeAllViews();
		for (final LauncherItemView item : items) {
			ImageView tile = new ImageView(grid.getContext());
			tile.setImageBitmap(Utils.getThumbnailFromPath(item.getName(), TILE_SIZE, TILE_SIZE));
			tile.setContentDescription(item.getText());
			tile.setAdjustViewBounds(true);
			tile.setMaxWidth(TILE_SIZE);
			tile.setPadding(8, 8, 8, 8);
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(item.getName(), item, item.locked);
				}
			});
			grid.addView(tile);
		}
		grid.setVisibility(View.VISIBLE);
	}

	public void hide() {
		grid.setVisibility(View.GONE);
	}
}

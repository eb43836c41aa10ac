package com.zentenia.panels.okcancel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zentenia.panels.bars.BarTypes;

/**
 * OK and Cancel with four bars: 0 brightness, 1 colour, 2 saturation and 3 temperature. A bar
 * moved by the user is reported as (index, BarTypes.OPACITY, value).
 */
public class OKCancelBarsPanel extends OKCancelPanel {
	private static final int[] MAX_VALUES = { 100, 255, 200, 200 };
	/** The values where the editor's formulas leave the picture as it is. */
	private static final int[] DEFAULT_VALUES = { 60, 0, 100, 100 };
	private final SeekBar[] bars = new SeekBar[MAX_VALUES.length];

	public OKCancelBarsPanel(ViewGroup container) {
		super(container);
		for (int i = 0; i < bars.length; i++) {
			final int index = i;
			bars[i] = new SeekBar(container.getContext());
			bars[i].setMax(MAX_VALUES[i]);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						listener.onChangeFromUser(index, BarTypes.OPACITY, progress);
						listener.onChange(index, BarTypes.OPACITY, progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					listener.onStop(index, BarTypes.OPACITY, seekBar.getProgress());
				}
			});
			layout.addView(bars[i], i);
		}
	}

	public void setToDefaultValues() {
		for (int i = 0; i < bars.length; i++) {
			bars[i].setProgress(DEFAULT_VALUES[i]);
			listener.onChange(i, BarTypes.OPACITY, DEFAULT_VALUES[i]);
		}
	}

	public void hideColorBar() {
		bars[1].setVisibility(View.GONE);
	}
}

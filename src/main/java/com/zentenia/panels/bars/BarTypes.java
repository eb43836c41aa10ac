package com.zentenia.panels.bars;

/**
 * What a bar of an OKCancelBarsPanel sets.
 */
public enum BarTypes {
	OPACITY
}

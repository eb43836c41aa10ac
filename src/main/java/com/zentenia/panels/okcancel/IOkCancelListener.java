package com.zentenia.panels.okcancel;

/**
 * Hears an OKCancelPanel: OK is reported through onLocked with the panel's lock, and the bars'
 * changes as (bar index, BarTypes, value).
 */
public interface IOkCancelListener {
	void onCancel();

	void onOK();

	void onShow();

	void onLocked(boolean isLocked);

	void onRestore();

	void onChangeFromUser(Object... params);

	void onChange(Object... params);

	void onStop(Object... params);
}

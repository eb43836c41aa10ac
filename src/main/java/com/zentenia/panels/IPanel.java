package com.zentenia.panels;

/**
 * A bar of controls under the picture. PanelManager shows one at a time; upLevel goes back to
 * the root panel of the one shown.
 */
public interface IPanel {
	void setRootPanel(IPanel rootPanel);

	IPanel getRootPanel();

	void show();

	void hide();
}

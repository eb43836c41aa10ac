package com.zentenia.panels;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the panels by name and shows one at a time.
 */
public class PanelManager {
	private final Map<String, IPanel> panels = new HashMap<String, IPanel>();
	private IPanel currPanel;

	public void addPanel(String name, IPanel panel) {
		panels.put(name, panel);
	}

	public IPanel getPanel(String name) {
		return panels.get(name);
	}

	public IPanel getCurrPanel() {
		return currPanel;
	}

	/** Shows the named panel in place of the current one; a root given becomes its root. */
	public void ShowPanel(String name, IPanel rootPanel) {
		IPanel panel = panels.get(name);
		if (rootPanel != null) {
			panel.setRootPanel(rootPanel);
		}
		show(panel);
	}

	/** Goes back to the root panel of the one shown, if it has one. */
	public void upLevel() {
		if (currPanel != null && currPanel.getRootPanel() != null) {
			show(currPanel.getRootPanel());
		}
	}

	private void show(IPanel panel) {
		if (currPanel != null) {
			currPanel.hide();
		}
		currPanel = panel;
		panel.show();
	}
}

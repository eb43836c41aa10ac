package com.zentenia.service;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.core.Preset;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.okcancel.IOkCancelListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An editing action of ChooseProcessingActivity: the listeners for its panels, and the presets
 * that apply it once it is queued in ServicesManager.
 */
public abstract class ShapeService {
	protected ChooseProcessingActivity chooseProcessing;
	protected PanelManager panelManager;
	protected List<String> stickerProductIds;
	private final String panelName;
	private final String serviceName;

	public ShapeService(ChooseProcessingActivity chooseProcessing, PanelManager panelManager,
			String panelName, String serviceName) {
		this.chooseProcessing = chooseProcessing;
		this.panelManager = panelManager;
		this.panelName = panelName;
		this.serviceName = serviceName;
	}

	public ShapeService self() {
		return this;
	}

	/** The name of the panel this service's items belong to. */
	public String getActionGroup() {
		return panelName;
	}

	public abstract IOkCancelListener getOkCancelListener();

	public abstract ButtonPanel.OnStateListener getOnStateListener();

	public abstract ArrayList<Preset> getFilterPreset();
}

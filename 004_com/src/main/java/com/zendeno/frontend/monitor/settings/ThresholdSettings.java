/*
 * Dialog tab that edits the blocking and waiting thresholds stored in the main window's session
 * configuration. loadValues copies the config into a ThresholdPanel and clears the changed flag.
 * applyValues copies the panel values back and records whether either threshold differed, so a
 * caller can read isChanged after applying.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.DialogTab;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class ThresholdSettings extends DialogTab {
	private ThresholdPanel thresholdPanel;
	private MainWindow context;
	/**
	 * Cleared by loadValues and recomputed by applyValues.
	 */
	private boolean changed;

	public ThresholdSettings(AbstractSettingsDialog<MainWindow> dialog) {
		super(dialog);

		context = dialog.getFrontend();

		createThresholdPanel();
		layoutPanel();
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean isChanged() {
		return changed;
	}

	@Override
	protected void loadValues() {
		setChanged(false);

		final SessionConfig conf = context.getSessionConf();

		thresholdPanel.setBlockingThreshold(conf.getBlockingThreshold());
		thresholdPanel.setWaitingThreshold(conf.getWaitingThreshold());
	}

	@Override
	public boolean applyValues() {
		SessionConfig conf = context.getSessionConf();

		int blockingThreshold = thresholdPanel.getBlockingThreshold();
		int waitingThreshold = thresholdPanel.getWaitingThreshold();

		// The comparison must run before the setters, because afterwards both sides are equal;
		// config 100/100000 with panel 200/100000 gives true.
		changed = (conf.getBlockingThreshold() != blockingThreshold) || (conf.getWaitingThreshold() != waitingThreshold);

		conf.setBlockingThreshold(blockingThreshold);
		conf.setWaitingThreshold(waitingThreshold);

		// Always accepts, since no range check is made here.
		return true;
	}

	private void createThresholdPanel() {
		thresholdPanel = new ThresholdPanel(null);
		SwingLafUtils.setTitledBorder(thresholdPanel, FrontendMessages.getMessage("recording.thresholds.title"));
	}

	private void layoutPanel() {
		add(thresholdPanel, "growx");
	}
}

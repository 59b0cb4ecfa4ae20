/*
 * Dialog for choosing the time scale of blocking times and of waiting times. Two combo boxes over
 * every TimeScale value are built in createComponents and placed as labeled rows in
 * layoutComponents. loadSettings fills them from the session's TimeScaleConfig and saveSettings
 * writes them back. getSettings hands the dialog base that same TimeScaleConfig object as its
 * ComparisonConfig.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.TimeScaleConfig;
import com.zendeno.backend.settings.options.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

import javax.swing.JPanel;

public class TimeScaleSettings extends AbstractSettingsDialog<MainWindow> {
	private EnumComboBox<TimeScale> blockingScale;
	private EnumComboBox<TimeScale> waitingScale;

	public TimeScaleSettings(MainWindow parent) {
		super(parent);
		setAutoPack(false);
		initDialog();
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		blockingScale = new EnumComboBox<>(TimeScale.values());
		waitingScale = new EnumComboBox<>(TimeScale.values());
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		JPanel mainPanel = getMainPanel();
		mainPanel.add(PanelFactory.createLabeledPanel(FrontendMessages.getMessage("time.scale.blocking.times.title"), blockingScale));
		mainPanel.add(PanelFactory.createLabeledPanel(FrontendMessages.getMessage("time.scale.waiting.times.title"), waitingScale));
	}

	/**
	 * Resolved through the session on each call rather than cached.
	 */
	public TimeScaleConfig getTimeScaleSettings() {
		return getSession().getTimeScaleConfig();
	}

	@Override
	protected void loadSettings() {
		TimeScaleConfig settings = getTimeScaleSettings();

		blockingScale.setSelectedValue(settings.getBlockingTimeScale());
		waitingScale.setSelectedValue(settings.getWaitingTimeScale());
	}

	@Override
	protected boolean saveSettings() {
		// Fetched again at save time, so the values go to whatever object the session holds now.
		TimeScaleConfig settings = getTimeScaleSettings();

		settings.setWaitingTimeScale(waitingScale.getSelectedValue());
		settings.setBlockingTimeScale(blockingScale.getSelectedValue());
		// Any selected enum value is accepted, so saving never fails here.
		return true;
	}

	@Override
	public ComparisonConfig getSettings() {
		return getTimeScaleSettings();
	}
}

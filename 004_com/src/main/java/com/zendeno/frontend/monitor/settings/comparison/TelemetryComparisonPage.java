/*
 * Settings page for the telemetry comparison view, built on ComparisonPageBase. It reports itself
 * as a comparison and adds a snapshot-points combo box after the base settings rows. It hands the
 * base one TelemetrySettings object from the global ConfigManager, both as the telemetry config
 * and as the monitor thresholds.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.MonitorThresholds;
import com.zendeno.backend.settings.TelemetryConfig;
import com.zendeno.backend.settings.TelemetrySettings;
import com.zendeno.backend.settings.options.SnapshotPoints;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.monitor.settings.ComparisonPageBase;

import javax.swing.JPanel;

public class TelemetryComparisonPage extends ComparisonPageBase<CompareIcons> {
	private EnumComboBox<SnapshotPoints> snapshotPoints;

	public TelemetryComparisonPage(CompareIcons frontend) {
		super(frontend);

		// Unlike the other comparison pages, auto-pack is left at its default before initDialog.
		initDialog();
	}

	@Override
	protected void loadSettings() {
		super.loadSettings();
		// Base values load first, then the snapshot points.
		snapshotPoints.setSelectedValue(getTelemetrySettings().getSnapshotPoints());
	}

	@Override
	protected boolean saveSettings() {
		// Snapshot points are stored before the base save, and the base result is returned
		// unchanged.
		getTelemetrySettings().setSnapshotPoints(snapshotPoints.getSelectedValue());
		return super.saveSettings();
	}

	protected TelemetrySettings getTelemetrySettings() {
		// Looked up on each call, so every getter below reaches the current instance.
		return ConfigManager.getInstance().getComparisonViewSettings().getTelemetryComparison();
	}

	@Override
	protected String getPageTitle() {
		return FrontendMessages.getMessage("telemetry.comparison.title");
	}

	@Override
	protected boolean isComparison() {
		return true;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		snapshotPoints = new EnumComboBox<>(SnapshotPoints.values());
	}

	@Override
	protected void addSettingsComponents(JPanel mainPanel) {
		// Base rows are added first, so the snapshot row ends up last.
		super.addSettingsComponents(mainPanel);
		mainPanel.add(PanelFactory.createLabeledPanel(FrontendMessages.getMessage("symbol.snapshot.points.title"), snapshotPoints));
	}

	@Override
	protected TelemetryConfig getTelemetryConfig() {
		return getTelemetrySettings();
	}

	/**
	 * Same object as getTelemetryConfig, so the thresholds and the telemetry options edit one
	 * instance.
	 */
	@Override
	protected MonitorThresholds getMonitorThresholds() {
		return getTelemetrySettings();
	}
}

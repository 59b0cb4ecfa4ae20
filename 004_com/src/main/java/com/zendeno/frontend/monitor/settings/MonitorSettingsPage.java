/*
 * Settings page bound to the current session's MonitorSettings, which it also hands to the base
 * page as the MonitorThresholds to edit.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.backend.settings.MonitorSettings;
import com.zendeno.backend.settings.MonitorThresholds;
import com.zendeno.frontend.MainWindow;

public class MonitorSettingsPage extends SettingsPageBase<MainWindow> {
	public MonitorSettingsPage(MainWindow mainWindow) {
		super(mainWindow);
		initDialog();
	}

	protected MonitorSettings getMonitorSettings() {
		return getSession().getMonitorSettings();
	}

	@Override
	protected MonitorThresholds getMonitorThresholds() {
		// The session's MonitorSettings object serves directly as the thresholds, so edits land in
		// the session settings.
		return getMonitorSettings();
	}
}

/*
 * A dialog page that wraps a GraphHistorySettings panel for MonitorHistorySettingsDialog, and
 * creates that panel only outside console mode. Resetting the page reloads the inner panel.
 * isComplete returns whether the inner panel could apply its values.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;

import java.awt.BorderLayout;

class TimelineSettingsPanel extends PagePanel {
	private GraphHistorySettings monitorPanel;
	final MonitorHistorySettingsDialog owner;

	TimelineSettingsPanel(MonitorHistorySettingsDialog owner0) {
		super(owner0);
		// Assigned before createMonitorPanel runs, because that method reads
		// owner.getSettingsHost().
		owner = owner0;
		createMonitorPanel();
		layoutPanel();
	}

	private void createMonitorPanel() {
		if (!FrontendApplication.getInstance().isConsoleMode()) {
			monitorPanel = new GraphHistorySettings((FrontendFrame)owner.getSettingsHost());
		}
	}

	private void layoutPanel() {
		setLayout(new BorderLayout());
		add(monitorPanel.getSinglePanel(), BorderLayout.CENTER);
	}

	@Override
	protected void onReset() {
		monitorPanel.loadFromModel();
	}

	@Override
	public boolean isComplete() {
		return monitorPanel.applyChanges();
	}
}

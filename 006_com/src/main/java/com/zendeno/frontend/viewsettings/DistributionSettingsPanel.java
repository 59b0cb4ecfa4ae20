/*
 * A dialog page that wraps a MethodDistributionSettingsPanel for MethodStatisticsSettingsDialog.
 * The inner panel is created only outside console mode. Resetting the page reloads the inner panel
 * from its model. isComplete applies the inner panel's values and returns the result, so a false
 * result blocks completion.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.PagePanel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;

import java.awt.BorderLayout;

class DistributionSettingsPanel extends PagePanel {
	private MethodDistributionSettingsPanel statisticsPanel;
	final MethodStatisticsSettingsDialog owner;

	DistributionSettingsPanel(MethodStatisticsSettingsDialog owner0) {
		super(owner0);
		// Assigned before createStatisticsPanel runs, because that method reads
		// owner.getSettingsHost().
		owner = owner0;
		createStatisticsPanel();
		layoutPanel();
	}

	private void createStatisticsPanel() {
		if (!FrontendApplication.getInstance().isConsoleMode()) {
			statisticsPanel = new MethodDistributionSettingsPanel((FrontendFrame)owner.getSettingsHost());
		}
	}

	private void layoutPanel() {
		setLayout(new BorderLayout());
		add(statisticsPanel.getSinglePanel(), BorderLayout.CENTER);
	}

	@Override
	protected void onReset() {
		statisticsPanel.loadFromModel();
	}

	@Override
	public boolean isComplete() {
		return statisticsPanel.applyChanges();
	}
}

/*
 * Settings for the method distribution graph. The session's LockView serves as the time axis
 * settings, the graph view and the statistics settings. The class adds a "Value Axis" section with
 * a logarithmic check box below the base rows and turns bookmarks off. Loading and applying handle
 * that box around the superclass calls.
 */
package com.zendeno.frontend.viewsettings;

import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.LockView;
import com.zendeno.session.view.TimeAxisView;
import com.zendeno.frontend.FrontendFrame;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MethodDistributionSettingsPanel extends AbstractViewSettings {
	private JCheckBox logarithmicBox;

	public MethodDistributionSettingsPanel(FrontendFrame host) {
		super(host);
		buildDialog();
	}

	@Override
	protected void loadFromModel() {
		super.loadFromModel();
		logarithmicBox.setSelected(getStatisticsSettings().isLogarithmic());
	}

	@Override
	protected boolean applyChanges() {
		// The flag is written before the superclass applies its own fields, so it is stored even
		// when the superclass returns false.
		getStatisticsSettings().setLogarithmic(logarithmicBox.isSelected());
		return super.applyChanges();
	}

	@Override
	protected boolean supportsBookmarks() {
		return false;
	}

	protected LockView getStatisticsSettings() {
		return ((FrontendFrame)getSettingsHost()).getSession2().getLockView();
	}

	@Override
	protected String getTitleName() {
		return "method distribution";
	}

	@Override
	protected String getHelpKey() {
		return VIEW_KEY;
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		logarithmicBox = new JCheckBox("Logarithmic Display of Invocation Counts");
	}

	@Override
	protected void addExtraRows(JPanel panel, GridBagConstraints constraints) {
		super.addExtraRows(panel, constraints);
		// Moves to the next grid row after the base rows, so the value axis section sits below
		// them.
		constraints.gridy++;
		panel.add(createValueAxisPanel(), constraints);
	}

	private JPanel createValueAxisPanel() {
		JPanel panel = createTabPanel("Value Axis");
		panel.add(logarithmicBox);
		return panel;
	}

	/**
	 * Returns the same LockView that getSettings and getStatisticsSettings return.
	 */
	@Override
	protected GraphView createTimeAxisPanel() {
		return getStatisticsSettings();
	}

	@Override
	protected TimeAxisView getSettings() {
		return getStatisticsSettings();
	}

	private static final String VIEW_KEY = "zendeno.views.cpu.statistics.settings";
}

/*
 * Settings dialog for the call tree comparison view. It adds a time-scale combo box to the common
 * comparison options. The combo box is created after the base components and inserted by
 * addOptions above the shared rows. It is kept in step with the scale of the
 * ObjectsComparisonSettings object that the global ConfigManager returns for the call tree
 * comparison.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.ComparisonSettings;
import com.zendeno.backend.settings.comparison.ObjectsComparisonSettings;
import com.zendeno.backend.settings.options.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;

import javax.swing.JPanel;

public class CallTreeComparisonPage extends ComparisonPage {
	private EnumComboBox<TimeScale> timeScale;

	public CallTreeComparisonPage(CompareIcons frontend) {
		super(frontend);
	}

	@Override
	protected String getViewTitle() {
		return FrontendMessages.getMessage("call.tree.comparison.view.settings.title");
	}

	@Override
	protected String getDifferenceTitle() {
		return FrontendMessages.getMessage("time.differences.title");
	}

	public ObjectsComparisonSettings getCallTreeSettings() {
		return ConfigManager.getInstance().getComparisonViewSettings().getCallTreeComparison();
	}

	@Override
	protected void loadSettings() {
		// Base controls load first, then the scale.
		super.loadSettings();

		timeScale.setSelectedValue((TimeScale) getCallTreeSettings().getScale());
	}

	@Override
	protected boolean saveSettings() {
		// The scale is stored before the base save. That save sets the page's changed flag from
		// the common-stack option alone, so changing only the scale leaves isChanged false.
		getCallTreeSettings().setScale((TimeScale) timeScale.getSelectedValue());
		return super.saveSettings();
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		timeScale = new EnumComboBox<>(TimeScale.values());
	}

	@Override
	protected void addOptions(JPanel mainPanel) {
		// Only the scale row is added here; the shared rows follow it.
		mainPanel.add(PanelFactory.createLabeledPanel(FrontendMessages.getMessage("time.scale.title"), timeScale));
	}

	@Override
	public ComparisonSettings getComparisonSettings() {
		// Returns the same object as getSettings, and the base percentage bar reads it through its
		// supplier.
		return getCallTreeSettings();
	}

	@Override
	public ComparisonConfig getSettings() {
		return getCallTreeSettings();
	}
}

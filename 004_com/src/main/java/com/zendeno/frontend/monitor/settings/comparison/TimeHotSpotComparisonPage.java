/*
 * Intermediate base for hot spot comparison pages measured in time. It supplies the
 * time-differences title and a time-scale combo box for the base scale row. It also narrows the
 * settings to HotSpotComparisonSettings: subclasses return that object, and both
 * getHotSpotSettings and getSettings forward to it.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.HotSpotComparisonSettings;
import com.zendeno.backend.settings.comparison.HotSpotDiffSettings;
import com.zendeno.backend.settings.options.TimeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;

import javax.swing.JPanel;

public abstract class TimeHotSpotComparisonPage extends HotSpotComparisonPage {
	private EnumComboBox<TimeScale> timeScale;

	protected TimeHotSpotComparisonPage(CompareIcons frontend) {
		super(frontend);
	}

	abstract public HotSpotComparisonSettings getHotSpotComparisonSettings();

	@Override
	protected String getDifferenceTitle() {
		return FrontendMessages.getMessage("time.differences.title");
	}

	@Override
	protected void loadSettings() {
		// Base options load first, then the time scale.
		super.loadSettings();
		final HotSpotComparisonSettings settings = getHotSpotComparisonSettings();
		timeScale.setSelectedValue(settings.getScale());
	}

	@Override
	protected boolean saveSettings() {
		final HotSpotComparisonSettings settings = getHotSpotComparisonSettings();
		// The scale is written before the base save, and the base result is returned as is.
		settings.setScale(timeScale.getSelectedValue());
		return super.saveSettings();
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// Created after the base components, so getScalePanel can wrap it during layout.
		timeScale = new EnumComboBox<>(TimeScale.values());
	}

	@Override
	protected JPanel getScalePanel() {
		return PanelFactory.createLabeledPanel(FrontendMessages.getMessage("time.scale.title"), timeScale);
	}

	@Override
	public HotSpotDiffSettings getHotSpotSettings() {
		// Forwarding keeps the base options and the scale on the one object the subclass supplies.
		return getHotSpotComparisonSettings();
	}

	@Override
	public ComparisonConfig getSettings() {
		return getHotSpotComparisonSettings();
	}
}

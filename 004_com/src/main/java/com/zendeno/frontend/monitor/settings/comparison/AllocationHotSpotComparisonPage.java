/*
 * Settings dialog for the allocation hot spot comparison view. It extends the hot spot page with a
 * size-scale combo box, which the base layout places through getScalePanel. Every settings getter
 * leads to the one AllocationHotSpotSettings object held by the global ConfigManager. loadSettings
 * lets the base fill its controls before it selects the stored scale. saveSettings writes the
 * scale first and then returns the base result.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.AllocationHotSpotSettings;
import com.zendeno.backend.settings.comparison.HotSpotDiffSettings;
import com.zendeno.backend.settings.options.SizeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;

import javax.swing.JPanel;

public class AllocationHotSpotComparisonPage extends HotSpotComparisonPage {
	private EnumComboBox<SizeScale> sizeScale;

	public AllocationHotSpotComparisonPage(CompareIcons frontend) {
		super(frontend);
	}

	public AllocationHotSpotSettings getAllocationHotSpotSettings() {
		// Looked up on each call, so it follows the current object in the global comparison view
		// settings.
		return ConfigManager.getInstance().getComparisonViewSettings().getAllocationHotSpotComparison();
	}

	@Override
	protected String getDifferenceTitle() {
		return FrontendMessages.getMessage("size.differences.title");
	}

	@Override
	protected String getViewTitle() {
		return FrontendMessages.getMessage("allocation.hot.spot.comparison.view.settings.title");
	}

	@Override
	protected void loadSettings() {
		// Base options load first, then the size scale.
		super.loadSettings();
		final AllocationHotSpotSettings settings = getAllocationHotSpotSettings();
		sizeScale.setSelectedValue(settings.getScale());
	}

	@Override
	protected boolean saveSettings() {
		final AllocationHotSpotSettings settings = getAllocationHotSpotSettings();
		settings.setScale(sizeScale.getSelectedValue());
		return super.saveSettings();
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		sizeScale = new EnumComboBox<>(SizeScale.values());
	}

	@Override
	protected JPanel getScalePanel() {
		// Wraps the combo box built in createComponents, so it relies on that hook having run.
		return PanelFactory.createLabeledPanel(FrontendMessages.getMessage("size.scale.title"), sizeScale);
	}

	@Override
	public HotSpotDiffSettings getHotSpotSettings() {
		// Returns the same object as getSettings, so the base page and the dialog base work on one
		// instance.
		return getAllocationHotSpotSettings();
	}

	@Override
	public ComparisonConfig getSettings() {
		return getAllocationHotSpotSettings();
	}
}

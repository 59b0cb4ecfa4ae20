/*
 * Settings dialog for the allocation tree comparison view. On top of the common comparison options
 * it adds a checkbox for cumulating allocations and a size-scale combo box. addOptions places a
 * titled view-mode panel and the labeled scale row ahead of the shared controls. Every settings
 * getter resolves to the AllocationComparisonSettings object in the global ConfigManager, and that
 * object is looked up again on each call.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.AllocationComparisonSettings;
import com.zendeno.backend.settings.comparison.ComparisonSettings;
import com.zendeno.backend.settings.options.SizeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationTreeComparisonPage extends ComparisonPage {
	private JCheckBox cumulateCheckBox;
	private EnumComboBox<SizeScale> sizeScale;

	public AllocationTreeComparisonPage(CompareIcons frontend) {
		super(frontend);
	}

	@Override
	protected String getViewTitle() {
		return FrontendMessages.getMessage("allocation.tree.comparison.view.settings.title");
	}

	@Override
	protected String getDifferenceTitle() {
		return FrontendMessages.getMessage("size.differences.title");
	}

	@Override
	protected boolean saveSettings() {
		AllocationComparisonSettings settings = getAllocationSettings();
		settings.setCumulateAllocations(cumulateCheckBox.isSelected());
		// The combo box holds only SizeScale values, so the cast always matches.
		settings.setScale((SizeScale) sizeScale.getSelectedValue());
		// This page's values are written before the base saves its percentage bar and common-stack
		// option, and the base result is returned as is.
		return super.saveSettings();
	}

	@Override
	protected void loadSettings() {
		AllocationComparisonSettings settings = getAllocationSettings();
		cumulateCheckBox.setSelected(settings.isCumulateAllocations());
		sizeScale.setSelectedValue((SizeScale) getAllocationSettings().getScale());
		// Base controls load last here.
		super.loadSettings();
	}

	public AllocationComparisonSettings getAllocationSettings() {
		return ConfigManager.getInstance().getComparisonViewSettings().getAllocationTreeComparison();
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		cumulateCheckBox = new JCheckBox(FrontendMessages.getMessage("cumulate.allocations.checkbox"));
		sizeScale = new EnumComboBox<>(SizeScale.values());
	}

	@Override
	protected void addOptions(JPanel mainPanel) {
		// The base layoutComponents calls this before it adds the percentage bar and common-stack
		// rows, so these rows come first.
		mainPanel.add(createViewModePanel());
		mainPanel.add(PanelFactory.createLabeledPanel(FrontendMessages.getMessage("size.scale.title"), sizeScale));
	}

	private JPanel createViewModePanel() {
		JPanel panel = createTitledPanel(FrontendMessages.getMessage("view.mode.title"));
		panel.add(cumulateCheckBox);
		return panel;
	}

	@Override
	public ComparisonSettings getComparisonSettings() {
		// This is also the object the base page's percentage bar reads through its supplier.
		return getAllocationSettings();
	}

	@Override
	public ComparisonConfig getSettings() {
		return getAllocationSettings();
	}
}

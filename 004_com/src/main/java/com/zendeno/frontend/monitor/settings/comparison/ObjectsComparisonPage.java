/*
 * Settings dialog for the objects comparison view. It combines a size-scale combo box, a
 * PrimaryMeasurePanel and a common-classes checkbox option, and lays them out in that order. All
 * three are loaded and saved through the CpuHotSpotSettings object that the global ConfigManager
 * returns for the objects comparison. Unlike the other comparison pages, it derives directly from
 * the dialog base and keeps no changed flag.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.PanelFactory;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.CpuHotSpotSettings;
import com.zendeno.backend.settings.options.SizeScale;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.CheckBoxOption;
import com.zendeno.frontend.monitor.settings.PrimaryMeasurePanel;

import javax.swing.JPanel;

public class ObjectsComparisonPage extends AbstractSettingsDialog<CompareIcons> {
	private EnumComboBox<SizeScale> sizeScale;
	private PrimaryMeasurePanel objectOptions;
	private CheckBoxOption commonClasses;

	public ObjectsComparisonPage(CompareIcons frontend) {
		super(frontend);
		setAutoPack(false);
		initDialog();
	}

	public CpuHotSpotSettings getObjectsSettings() {
		return ConfigManager.getInstance().getComparisonViewSettings().getObjectsComparison();
	}

	@Override
	protected void loadSettings() {
		// One lookup per load, so all three controls read the same instance.
		CpuHotSpotSettings settings = getObjectsSettings();

		sizeScale.setSelectedValue(settings.getScale());

		// The checkbox option and the measure panel each read their own fields from that shared
		// object.
		commonClasses.load(settings);
		objectOptions.load(settings);
	}

	@Override
	protected boolean saveSettings() {
		CpuHotSpotSettings settings = getObjectsSettings();

		settings.setScale(sizeScale.getSelectedValue());

		commonClasses.save(settings);
		objectOptions.save(settings);
		// Always accepts; each control's value is written without checks.
		return true;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		sizeScale = new EnumComboBox<>(SizeScale.values());
		// The section title is fixed here, whereas the hot spot and tree pages get it from a
		// subclass.
		commonClasses = new CheckBoxOption(FrontendMessages.getMessage("differences.of.primary.measure.title"), FrontendMessages.getMessage("only.show.common.classes.checkbox"));

		objectOptions = new PrimaryMeasurePanel();
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		// As in the other comparison pages, the window title is set during layout.
		setTitle(FrontendMessages.getMessage("objects.comparison.view.settings.title"));

		JPanel mainPanel = getMainPanel();
		mainPanel.add(PanelFactory.createLabeledPanel(FrontendMessages.getMessage("size.scale.title"), sizeScale));
		mainPanel.add(objectOptions);
		mainPanel.add(commonClasses);
	}

	@Override
	public ComparisonConfig getSettings() {
		return getObjectsSettings();
	}
}

/*
 * Settings page for the allocation hot spot comparison, built on SizeComparisonView and backed by
 * the allocation hot spot settings from the ConfigManager singleton. It adds one size scale combo.
 * createComponents builds the combo, and createSizeScalePanel wraps it with its label for the base
 * class to place. restoreSettings loads the stored scale after the base controls, and applyChanges
 * saves it before delegating.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.LabeledPanels;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.view.ViewSettings;
import com.zendeno.config.view.comparison.AllocationHotSpotComparisonSettings;
import com.zendeno.config.view.comparison.HotSpotComparisonSettings;
import com.zendeno.config.view.options.SizeScale;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

public class AllocationHotSpotComparisonView extends SizeComparisonView {

    private EnumComboBox<SizeScale> sizeScaleCombo;

    public AllocationHotSpotComparisonView(ComparisonFrame parent) {
        super(parent);
    }

    public AllocationHotSpotComparisonSettings getHotSpotSettings() {
        return ConfigManager.getInstance().getOptions().getAllocationHotSpotSettings();
    }

    @Override
    protected String getDifferencesTitle() {
        return FrontendMessages.getMessage("size.differences.title");
    }

    @Override
    protected String getSettingsTitle() {
        return FrontendMessages.getMessage("allocation.hot.spot.comparison.view.settings.title");
    }

    @Override
    protected void restoreSettings() {
        super.restoreSettings();

        sizeScaleCombo.setSelectedValue(getHotSpotSettings().getSizeScale());
    }

    @Override
    protected boolean applyChanges() {

        // Stored before super.applyChanges, so the scale is kept whatever the superclass returns.
        getHotSpotSettings().setSizeScale(sizeScaleCombo.getSelectedValue());

        return super.applyChanges();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        sizeScaleCombo = new EnumComboBox<>(SizeScale.values());
    }

    @Override
    protected JPanel createSizeScalePanel() {
        return LabeledPanels.create(FrontendMessages.getMessage("size.scale.title"), sizeScaleCombo);
    }

    @Override
    public HotSpotComparisonSettings getComparisonSettings() {
        return getHotSpotSettings();
    }

    @Override
    public ViewSettings getModel() {
        return getHotSpotSettings();
    }
}

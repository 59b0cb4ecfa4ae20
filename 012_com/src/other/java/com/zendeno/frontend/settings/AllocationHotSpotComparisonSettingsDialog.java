/*
 * Settings panel for the allocation hot spot comparison view that adds a size scale selector to
 * the NodeDescriptionPanel controls. The AllocationHotSpotsSettings it edits are fetched from the
 * application's embedded engine on every call, and getSettings and getSettingsObject return that
 * same object. The selector is built in createButtons. populateFields fills it after the inherited
 * fields. applyFields writes it back before the superclass applies its own fields.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.chart.options.SizeUnit;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.app.AppServices;

import javax.swing.JPanel;

public class AllocationHotSpotComparisonSettingsDialog extends NodeDescriptionPanel {
    private static final String SETTINGS_KEY = "zendeno.comparisons.memory.hotspots.settings";
    
    private EnumRadioGroup<SizeUnit> sizeScaleCombo;


    public AllocationHotSpotComparisonSettingsDialog(ComparisonWindow comparisonWindow) {
        super(comparisonWindow);
    }

    public String getSettingsKey() {
        return SETTINGS_KEY;
    }

    public AllocationHotSpotsSettings getSettings3() {
        return AppServices.getApplication().getEmbeddedEngine().getAllocationHotSpotsSettings();
    }

    protected String getDifferenceTitle() {
        return "Size Differences";
    }

    protected String getDialogTitle() {
        return "Allocation Hot Spot Comparison View Settings";
    }

    public NodeSettings getSettings() {
        return getSettings3();
    }

    public ConfigNode getSettingsObject() {
        return getSettings3();
    }

    protected void populateFields() {
        super.populateFields();

        sizeScaleCombo.selectKey(getSettings3().getScale());
    }

    protected boolean applyFields() {
        // The scale is stored first, so it stays set even if super.applyFields returns false.
        getSettings3().setScale(sizeScaleCombo.getSelectedKey());
        return super.applyFields();
    }

    protected void createButtons() {
        super.createButtons();

        sizeScaleCombo = new EnumRadioGroup<SizeUnit>(SizeUnit.values());
    }

    protected JPanel createSpecificPanel() {
        return createSelectorPanel("Size Scale", sizeScaleCombo);
    }

}

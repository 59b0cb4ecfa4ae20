/*
 * Settings panel for the CPU hot spot comparison view that adds a time scale selector to the
 * NodeDescriptionPanel controls. The CpuHotSpotsSettings it edits are fetched again from the
 * application's embedded engine on each call, and the panel keeps no reference to them. The
 * selector is created in createButtons. populateFields fills it from that settings object after
 * the inherited fields. applyFields writes it back before the superclass applies its own fields.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.chart.options.TimeUnit;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.app.AppServices;

import javax.swing.JPanel;

public class CpuHotSpotComparisonSettingsDialog extends NodeDescriptionPanel {
    private static final  String SETTINGS_KEY = "zendeno.comparisons.cpu.hotspots.settings";
    
    private EnumRadioGroup<TimeUnit> timeScaleCombo;


    public CpuHotSpotComparisonSettingsDialog(ComparisonWindow comparisonWindow) {
        super(comparisonWindow);
    }
    
    public String getSettingsKey() {
        return SETTINGS_KEY;
    }

    public CpuHotSpotsSettings getSettings2() {
        return AppServices.getApplication().getEmbeddedEngine().getCpuHotSpotsSettings();
    }

    protected String getDifferenceTitle() {
        return "Time Differences";
    }

    protected String getDialogTitle() {
        return "CPU Hot Spot Comparison View Settings";
    }
    
    /**
     * getSettings and getSettingsObject return the same engine-held object, typed as NodeSettings
     * and as ConfigNode.
     */
    public NodeSettings getSettings() {
        return getSettings2();
    }

    public ConfigNode getSettingsObject() {
        return getSettings2();
    }

    protected boolean applyFields() {
        getSettings2().setScale(timeScaleCombo.getSelectedKey());
        return super.applyFields();
    }

    protected void populateFields() {
        super.populateFields();

        timeScaleCombo.selectKey(getSettings2().getScale());
    }

    protected void createButtons() {
        super.createButtons();

        timeScaleCombo = new EnumRadioGroup<TimeUnit>(TimeUnit.values());
    }

    protected JPanel createSpecificPanel() {
        return createSelectorPanel("Time Scale", timeScaleCombo);
    }

}

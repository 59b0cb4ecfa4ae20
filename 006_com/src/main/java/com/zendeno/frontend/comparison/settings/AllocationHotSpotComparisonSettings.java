/*
 * Settings dialog for the allocation hot spot comparison view. It adds a memory-unit radio group
 * to the signature and difference options of the hot spot base dialog. getSettings fetches the
 * settings object from the ConfigStore singleton's extra store, and getModel and onShown return
 * that same object, so the base loads and saves against it. The unit step is chained onto the
 * base: createButtons builds the group after the base components, and loadFromModel and
 * applyChanges call the base around the unit read or write.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.AllocationHotSpotComparison;
import com.zendeno.session.views.comparison.HotSpotComparison;

import javax.swing.JPanel;

public class AllocationHotSpotComparisonSettings extends HotSpotComparisonSettingsBase {
    private static final String SETTINGS_KEY = "zendeno.comparisons.memory.hotspots.settings";
    private RadioButtonGroup scaleModel;

    public AllocationHotSpotComparisonSettings(SnapshotComparisonFrame frame) {
        super(frame);
    }

    @Override
    public String getHelpKey() {
        return SETTINGS_KEY;
    }

    public AllocationHotSpotComparison getSettings() {
        return ConfigStore.getInstance().getExtraStore().getHeapWalker();
    }

    @Override
    protected String getMeasureLabel() {
        return "Size Differences";
    }

    @Override
    protected String getWindowTitle() {
        return "Allocation Hot Spot Comparison View Settings";
    }

    @Override
    protected void loadFromModel() {
        super.loadFromModel();
        scaleModel.setSelectedValue(getSettings().getUnit());
    }

    @Override
    protected boolean applyChanges() {
        // The cast holds because the group is built from MemoryUnit.values() in createButtons.
        getSettings().setUnit((MemoryUnit) scaleModel.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        scaleModel = new RadioButtonGroup(MemoryUnit.values());
    }

    @Override
    protected JPanel createScalePanel() {
        return createSection("Size Scale", scaleModel);
    }

    @Override
    public HotSpotComparison getModel() {
        return getSettings();
    }

    @Override
    public ViewBase onShown() {
        return getSettings();
    }
}

/*
 * Settings dialog for the allocation call tree comparison. It adds a cumulate-allocations check
 * box and a memory-unit radio group above the common tree options of ComparisonTreeSettingsBase.
 * Both controls are created after the base ones in createButtons and placed by the addSections
 * hook. They are copied to and from the object that getSettings fetches from the ConfigStore
 * singleton's extra store. The extra values are written before the base applyChanges runs and read
 * before the base loadFromModel runs.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.AllocationTreeComparison;
import com.zendeno.session.views.comparison.ComparisonTree;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class AllocationTreeComparisonSettings extends ComparisonTreeSettingsBase {
    private static final String SETTINGS_KEY = "zendeno.comparisons.memory.calltree.settings";
    private JCheckBox cumulateAllocationsBox;
    private RadioButtonGroup scaleModel;

    public AllocationTreeComparisonSettings(SnapshotComparisonFrame frame) {
        super(frame);
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getWindowTitle() {
        return "Allocation Tree Comparison View Settings";
    }

    @Override
    protected String getMeasureLabel() {
        return "Size Differences";
    }

    @Override
    protected boolean applyChanges() {
        // Neither value is part of the base changed test, so changing only the unit or the
        // cumulation leaves isSettingsChanged false.
        AllocationTreeComparison dtc = getSettings();
        dtc.setCumulateAllocations(cumulateAllocationsBox.isSelected());
        dtc.setUnit((MemoryUnit) scaleModel.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void loadFromModel() {
        AllocationTreeComparison dtc = getSettings();
        cumulateAllocationsBox.setSelected(dtc.isCumulateAllocations());
        scaleModel.setSelectedValue(getSettings().getUnit());
        super.loadFromModel();
    }

    public AllocationTreeComparison getSettings() {
        return ConfigStore.getInstance().getExtraStore().getCallTracer();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        cumulateAllocationsBox = new JCheckBox("Cumulate allocations");
        scaleModel = new RadioButtonGroup(MemoryUnit.values());
    }

    /**
     * Each add is followed by c.gridy++ so the base layout continues on the next free row: the
     * view mode box lands on row 0, the size scale on row 1, and the base node panel on row 2.
     */
    @Override
    protected void addSections(JPanel panel, GridBagConstraints c) {
        panel.add(createViewModePanel(), c);
        c.gridy++;
        panel.add(createSection("Size Scale", scaleModel), c);
        c.gridy++;
    }

    private JPanel createViewModePanel() {
        JPanel panel = createBoxPanel("View Mode", 1);
        panel.add(cumulateAllocationsBox);
        return panel;
    }

    @Override
    public ComparisonTree getModel() {
        return getSettings();
    }

    @Override
    public ViewBase onShown() {
        return getSettings();
    }
}

/*
 * Settings dialog for the CPU call tree comparison, adding a time-unit radio group to the shared
 * comparison tree options. The group is built from TimeUnit2.values() after the base components
 * and placed as the first row through addSections. It is copied to and from the object that
 * getSettings fetches from the ConfigStore singleton's extra store, which getModel and onShown
 * also return. The unit is read after the base loadFromModel and written before the base
 * applyChanges, and it does not affect isSettingsChanged.
 */
package com.zendeno.frontend.comparison.settings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.view.ViewBase;
import com.zendeno.session.views.comparison.ComparisonTree;
import com.zendeno.session.views.comparison.CpuCallTreeComparison;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class CpuCallTreeComparisonSettings extends ComparisonTreeSettingsBase {
    private static final String SETTINGS_KEY = "zendeno.comparisons.cpu.calltree.settings";
    private RadioButtonGroup scaleModel;

    public CpuCallTreeComparisonSettings(SnapshotComparisonFrame frame) {
        super(frame);
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }

    @Override
    protected String getWindowTitle() {
        return "CPU Call Tree Comparison View Settings";
    }

    @Override
    protected String getMeasureLabel() {
        return "Time Differences";
    }

    public CpuCallTreeComparison getSettings() {
        return ConfigStore.getInstance().getExtraStore().getThreadDump();
    }

    @Override
    protected void loadFromModel() {
        super.loadFromModel();
        scaleModel.setSelectedValue(getSettings().getUnit());
    }

    @Override
    protected boolean applyChanges() {
        // The cast holds because the group is constructed from TimeUnit2.values().
        getSettings().setUnit((TimeUnit2) scaleModel.getSelectedValue());
        return super.applyChanges();
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        scaleModel = new RadioButtonGroup(TimeUnit2.values());
    }

    @Override
    protected void addSections(JPanel panel, GridBagConstraints c) {
        // Incrementing c.gridy leaves row 1 free for the base node panel.
        panel.add(createSection("Time Scale", scaleModel), c);
        c.gridy++;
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

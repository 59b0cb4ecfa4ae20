/*
 * Comparison dialog whose settings object is the CPU comparison settings from the application
 * settings registry. It adds a time scale radio group ahead of the shared rows and keeps its scale
 * in that same settings object.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.view.AppServices;
import com.zendeno.frontend.chart.options.TimeUnit;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

public class CallTreeComparisonSettingsDialog extends AbstractCallTreeComparisonDialog
{
    private static final String CALLTREE_KEY = "zendeno.comparisons.cpu.calltree.settings";

    private EnumRadioGroup<TimeUnit> timeScale;

    public CallTreeComparisonSettingsDialog(ComparisonWindow owner)
    {
        super(owner);
    }

    protected String getSettingsKey()
    {
        return CALLTREE_KEY;
    }

    protected String getWindowTitle()
    {
        return "CPU Call Tree Comparison View Settings";
    }

    protected String getDifferenceTitle()
    {
        return "Time Differences";
    }

    public CpuComparisonSettings getCallTreeSettings()
    {
        return AppServices.getInstance().getSettingsRegistry().getCpuComparisonSettings();
    }

    protected void populateFields()
    {
        super.populateFields();

        timeScale.selectKey(getCallTreeSettings().getScale());
    }

    protected boolean applyFields()
    {
        // The scale is stored before the shared fields; the base apply always returns true, so
        // this dialog never refuses input.
        getCallTreeSettings().setScale(timeScale.getSelectedKey());
        return super.applyFields();
    }

    protected void createButtons()
    {
        super.createButtons();
        timeScale = new EnumRadioGroup<>(TimeUnit.values());
    }

    protected void addExtraControls(JPanel panel, GridBagConstraints constraints)
    {
        panel.add(createSelectorPanel("Time Scale", timeScale), constraints);
        // Advancing gridy puts the base class's node description panel on the next row instead of
        // in the same cell as the time scale.
        constraints.gridy++;
    }

    public TreeComparisonSettings getComparisonSettings()
    {
        return getCallTreeSettings();
    }

    public ConfigNode getSettingsObject()
    {
        return getCallTreeSettings();
    }
}

/*
 * Comparison dialog bound to the allocation comparison settings from the application settings
 * registry. It places a view mode box with a cumulate checkbox and a size scale radio group ahead
 * of the shared comparison rows. One settings object serves both as the comparison settings and as
 * the dialog's settings object, so the extra fields and the shared ones are loaded and saved
 * together.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.view.AppServices;
import com.zendeno.frontend.chart.options.SizeUnit;

import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MemoryCallTreeComparisonDialog extends AbstractCallTreeComparisonDialog
{
    private static final String COMPARISON_KEY = "zendeno.comparisons.memory.calltree.settings";

    private JCheckBox cumulateCheckBox;
    private EnumRadioGroup<SizeUnit> sizeScale;

    public MemoryCallTreeComparisonDialog(ComparisonWindow owner)
    {
        super(owner);
    }

    protected String getSettingsKey()
    {
        return COMPARISON_KEY;
    }

    protected String getWindowTitle()
    {
        return "Allocation Tree Comparison View Settings";
    }

    protected String getDifferenceTitle()
    {
        return "Size Differences";
    }

    protected boolean applyFields()
    {
        AllocationCalltreeSettings settings = getAllocationSettings();
        settings.setCumulate(cumulateCheckBox.isSelected());
        settings.setScale(sizeScale.getSelectedKey());
        // The cumulate flag and scale are written first and do not count toward isChanged, which
        // compares only the difference options and the common-stacks flag.
        return super.applyFields();
    }

    protected void populateFields()
    {
        AllocationCalltreeSettings settings = getAllocationSettings();
        cumulateCheckBox.setSelected(settings.isCumulate());
        sizeScale.selectKey(getAllocationSettings().getScale());
        super.populateFields();
    }

    public AllocationCalltreeSettings getAllocationSettings()
    {
        return AppServices.getInstance().getSettingsRegistry().getAllocationComparisonSettings();
    }

    protected void createButtons()
    {
        super.createButtons();
        cumulateCheckBox = new JCheckBox("Cumulate allocations");
        sizeScale = new EnumRadioGroup<>(SizeUnit.values());
    }

    protected void addExtraControls(JPanel panel, GridBagConstraints constraints)
    {
        panel.add(createViewModePanel(), constraints);
        // Each added row advances gridy, so after these two rows the base class places its node
        // description panel on the third row.
        constraints.gridy++;

        panel.add(createSelectorPanel("Size Scale", sizeScale), constraints);
        constraints.gridy++;
    }

    private JPanel createViewModePanel()
    {
        JPanel panel = createBoxPanel("View Mode");
        panel.add(cumulateCheckBox);
        return panel;
    }

    public TreeComparisonSettings getComparisonSettings()
    {
        return getAllocationSettings();
    }

    public ConfigNode getSettingsObject()
    {
        return getAllocationSettings();
    }
}

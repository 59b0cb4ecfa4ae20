/*
 * Titled panel, laid out as a vertical box, for difference display options: one radio button per
 * SortBy value, a small gap, then a checkbox for showing zero differences. It loads from, compares
 * with and saves to a DifferenceSettings object.
 */
package com.zendeno.frontend.settings;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.chart.options.SortBy;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class TitledOptionPanel extends JPanel
{
    private EnumRadioGroup<SortBy> scaleSelector;
    private JCheckBox zeroDifferenceCheckBox;

    public TitledOptionPanel(String title)
    {
        scaleSelector = new EnumRadioGroup<>(SortBy.values());
        zeroDifferenceCheckBox = new JCheckBox("Show zero difference values");

        setBorder(BorderFactory.createTitledBorder(title));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        scaleSelector.addButtonsTo(this);
        // A 5-pixel vertical gap separates the radio buttons from the checkbox.
        add(Box.createVerticalStrut(5));

        add(zeroDifferenceCheckBox);
    }

    public void loadSettings(DifferenceSettings settings)
    {
        scaleSelector.selectKey(settings.getDifferenceDisplayType());
        zeroDifferenceCheckBox.setSelected(settings.isShowZeroValues());
    }

    public boolean isChanged(DifferenceSettings settings)
    {
        // True when either control differs from the stored setting; enum keys compare by identity.
        // It must be called before saveSettings, because saving makes both sides equal.
        return scaleSelector.getSelectedKey() != settings.getDifferenceDisplayType()
            || zeroDifferenceCheckBox.isSelected() != settings.isShowZeroValues();
    }

    /**
     * This method should be called in applyFields() to save the difference display settings.
     */
    public void saveSettings(DifferenceSettings settings)
    {
        settings.setDifferenceDisplayType(scaleSelector.getSelectedKey());
        settings.setShowZeroValues(zeroDifferenceCheckBox.isSelected());
    }
}

/*
 * Titled panel with one radio button per MemoryMetric value, stacked vertically, that copies the
 * primary measure between a ViewSettings object and the selection; the no-argument constructor
 * uses the default title.
 */
package com.zendeno.frontend.settings;

import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.chart.options.MemoryMetric;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PrimaryMeasurePanel extends JPanel
{
    private EnumRadioGroup<MemoryMetric> measureSelector = new EnumRadioGroup<>(MemoryMetric.values());

    public PrimaryMeasurePanel()
    {
        this("Primary Measure");
    }

    public PrimaryMeasurePanel(String title)
    {
        setBorder(BorderFactory.createTitledBorder(title));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        measureSelector.addButtonsTo(this);
    }

    public void loadSettings(ViewSettings settings)
    {
        // Selecting the stored key means an unchanged panel saves the same value back.
        measureSelector.selectKey(settings.getPrimaryMeasure());
    }

    /**
     * @param settings the object providing the selector setting that should be updated
     */
    public void saveSettings(ViewSettings settings)
    {
        settings.setPrimaryMeasure(measureSelector.getSelectedKey());
    }
}

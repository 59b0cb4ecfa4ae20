/*
 * Extends the chart settings dialog with a grid-lines option for the vertical value axis and
 * derives the dialog title from a view name that subclasses supply. The new radio group is loaded
 * after the base chart fields and saved before them. It is placed through the addExtraOptions
 * hook, so it appears below the time axis rows.
 */
package com.zendeno.frontend.views.settings;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.chart.options.TickMarks;
import com.zendeno.view.settings.ChartViewSettings;
import com.welneria.framework.util.TextUtils;
import com.sylanex.widgets.EnumRadioGroup;

public abstract class AxisSettingsDialog<T extends BaseWindow> extends ChartSettingsDialog<T> {
    private EnumRadioGroup<TickMarks> valueAxisGridLines;

    protected AxisSettingsDialog(T window) {
        super(window);
    }

    /**
     * The return type narrows to ChartViewSettings; that same object is what ChartSettingsDialog
     * loads and saves its time-axis fields on.
     */
    @Override
    protected abstract ChartViewSettings getViewSettings();

    @Override
    protected void loadSettings() {
        super.loadSettings();
        valueAxisGridLines.setValue(getViewSettings().getValueGridlines());
    }

    @Override
    protected boolean saveSettings() {
        // The vertical grid setting is written first, and the base class's result is passed back
        // unchanged.
        getViewSettings().setValueGridlines(valueAxisGridLines.getValue());
        return super.saveSettings();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        valueAxisGridLines = new EnumRadioGroup<>(TickMarks.values());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // For example, a view name of "memory" yields the title "Memory View Settings" after
        // capitalization.
        setTitle(TextUtils.capitalize(getViewName()) + " View Settings");
    }

    protected abstract String getViewName();

    @Override
    protected void addExtraOptions(JPanel panel, GridBagConstraints constraints) {
        // The row is advanced before adding, so the group lands on the row after the last one the
        // base layout used.
        constraints.gridy++;
        panel.add(createLabeledGroup("Grid Lines for Vertical Axis", valueAxisGridLines), constraints);
    }
}

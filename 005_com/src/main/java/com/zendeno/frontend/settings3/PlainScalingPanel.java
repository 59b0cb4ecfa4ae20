/*
 * Builds a titled radio-button scale choice for each quantity column through the shared
 * createEntry, using the column's value type to pick the scale enum and storing the choice in
 * ScaleSettings.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.view.settings.ScaleSettings;

import java.util.List;

import javax.swing.JPanel;

public class PlainScalingPanel extends ColumnScalingPanel {
    private final ScaleSettings settings;

    public PlainScalingPanel(ScaleSettings settings, JfrEventBrowserView browserData, ViewSettingsDialog<?> view, JPanel panel) {
        super(browserData, view, panel);
        this.settings = settings;
    }

    @Override
    protected ScalingEntry createColumnEntry(List<EventEntry> list, HistogramColumn column) {
        // For value types without a scale, createEntry returns null, and ColumnScalingPanel then
        // leaves the column out.
        return createEntry(column.getDescribable().getName(), column.getAccessorKey(),
                column.getMetric().getValueType(), list, settings);
    }
}

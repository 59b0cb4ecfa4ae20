/*
 * Gives each hotspot scale of the events table model a scale combo box. The box is labelled with
 * the scale source's name and stored in the given column scale settings. Rows come from the loop
 * in ScaleRowsBuilder.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.config.settings.ColumnScaleSettings;
import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.frontend.views.jfr.JfrEventsView;

import java.util.List;

import javax.swing.JPanel;

public class DurationScaleBuilder extends ScaleRowsBuilder
{
    private final ColumnScaleSettings metricSettings;

    public DurationScaleBuilder(ColumnScaleSettings metricSettings, JfrEventsView view, AbstractSettingsView<?> settingsView, JPanel panel)
    {
        super(view, settingsView, panel);
        this.metricSettings = metricSettings;
    }

    @Override
    protected ScaleRow createRow(java.util.List<EventRecord> eventRecords, HotspotScale hotspotScale)
    {
        // createScaleRow returns null when the scale's column type has no unit choice, and the
        // base loop skips such rows.
        return createScaleRow(hotspotScale.getSource().getName(), hotspotScale.getAccessorKey(), hotspotScale.getType().getColumnType(),
                eventRecords, metricSettings);
    }
}

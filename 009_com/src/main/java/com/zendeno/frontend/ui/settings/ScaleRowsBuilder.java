/*
 * Shared base for builders that make one row per hotspot scale of the events table model, in the
 * model's order. Subclasses decide each row in createRow. A null row is left out of both the panel
 * and the apply list.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.frontend.views.jfr.JfrEventsView;
import com.zendeno.frontend.views.jfr.table.EventTableModel;

import java.util.List;

import javax.swing.JPanel;

public abstract class ScaleRowsBuilder extends ScaleSettingsBuilder
{
    public ScaleRowsBuilder(JfrEventsView view, AbstractSettingsView<?> settingsView, JPanel panel)
    {
        super(view, settingsView, panel);
    }

    @Override
    protected void addRows(java.util.List<EventRecord> eventRecords, JPanel panel, java.util.List<ScaleRow> scaleRows)
    {
        // The table model must be an EventTableModel, or the cast throws.
        for (HotspotScale hotspotScale : ((EventTableModel) getView().getEventTable().getTableModel()).getHotspotScales())
        {
            ScaleRow scaleRow = createRow(eventRecords, hotspotScale);

            if (scaleRow != null)
            {
                panel.add(scaleRow.getPanel());
                scaleRows.add(scaleRow);
            }
        }
    }

    /**
     * Returning null skips that scale entirely.
     */
    protected abstract ScaleRow createRow(java.util.List<EventRecord> eventRecords, HotspotScale hotspotScale);
}

/*
 * Builds one scale row for each event table column that is both an AttributeColumn and a
 * RefreshableColumn, reading the columns from the events view's table model. Each row's combo box
 * value is written to the given column scale settings under the column's accessor key identifier
 * when applyAll runs. It extends ScaleSettingsBuilder directly instead of walking the model's
 * hotspot scales.
 */
package com.zendeno.frontend.ui.settings;

import com.zendeno.config.settings.ColumnScaleSettings;
import com.zendeno.core.gc.reader.EventRecord;
import com.zendeno.frontend.result.table.RefreshableColumn;
import com.zendeno.frontend.view.result.table.ResultColumn;
import com.zendeno.frontend.views.jfr.JfrEventsView;
import com.zendeno.frontend.views.jfr.table.EventTableModel;
import com.zendeno.frontend.views.jfr.table.column.AttributeColumn;

import java.util.List;

import javax.swing.JPanel;

public class EventTypeScaleBuilder extends ScaleSettingsBuilder
{
    private final ColumnScaleSettings metricSettings;

    public EventTypeScaleBuilder(ColumnScaleSettings metricSettings, JfrEventsView view, AbstractSettingsView<?> settingsView, JPanel panel)
    {
        super(view, settingsView, panel);
        this.metricSettings = metricSettings;
    }

    @Override
    protected void addRows(List<EventRecord> eventRecords, JPanel panel, List<ScaleRow> scaleRows)
    {
        // The table model must be an EventTableModel, or the cast throws. Rows follow the model's
        // column order.
        for (ResultColumn column : ((EventTableModel) getView().getEventTable().getTableModel()).getColumns())
        {
            if (column instanceof AttributeColumn)
            {
                // Both type checks must pass; an attribute column that is not refreshable gets no
                // row.
                if (column instanceof RefreshableColumn)
                {
                    ScaleRow scaleRow = createTypeRow(eventRecords, (AttributeColumn) column);
                    // Null means the column type is not duration, throughput or frequency, so it
                    // has no scale choice and no row.
                    if (scaleRow != null)
                    {
                        panel.add(scaleRow.getPanel());
                        scaleRows.add(scaleRow);
                    }
                }
            }
        }
    }

    private ScaleRow createTypeRow(java.util.List<EventRecord> eventRecords, AttributeColumn column)
    {
        return createScaleRow(column.getName(), column.getAccessorKey(), column.getColumnType(), eventRecords, metricSettings);
    }
}

/*
 * Scaling section that offers one scaling entry per column of the session's current events table,
 * counting only columns that are both an AccessorColumn and Refreshable. Every entry uses the
 * ScaleSettings passed in as its model. fillPanel walks the table columns in order and builds each
 * entry from the column header, accessor key and value accessor. It then adds the entry's panel to
 * the content panel and the entry itself to the shared list.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.ui.common.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.eventcalc.EventsTable;
import com.zendeno.frontend.columns.AccessorColumn;
import com.zendeno.view.settings.ScaleSettings;

import java.util.List;

import javax.swing.JPanel;

public class CallGraphSectionPanel extends ScalingPanel
{
    private final ScaleSettings graphModel;

    public CallGraphSectionPanel(ScaleSettings graphModel, JfrEventBrowserView view, ViewSettingsDialog<?> parent, JPanel contentPanel)
    {
        super(view, parent, contentPanel);
        this.graphModel = graphModel;
    }

    @Override
    protected void fillPanel(List<EventEntry> entries, JPanel contentPanel, List<ScalingEntry> scalingEntries)
    {
        // The cast assumes the session's view panel currently holds an EventsTable; any other
        // table type throws ClassCastException here.
        EventsTable table = (EventsTable) getSession().getViewPanel().getTable();

        for (ColumnBase columnBase : table.getColumns())
        {
            if (columnBase instanceof AccessorColumn && columnBase instanceof Refreshable) {
                ScalingEntry scalingEntry = createAccessorEntry(entries, (AccessorColumn) columnBase);
                // createEntry may return null for a column. Such a column gets neither a panel nor
                // a list entry, which keeps the panel and the list in step.
                if(scalingEntry != null) {
                    contentPanel.add(scalingEntry.getPanel());
                    scalingEntries.add(scalingEntry);
                }
            }
        }
    }

    private ScalingEntry createAccessorEntry(List<EventEntry> entries, AccessorColumn column)
    {
        return createEntry(column.getHeader(), column.getAccessorKey(), column.getValueAccessor(), entries, graphModel);
    }
}

/*
 * A scaling panel that builds one settings entry for each quantity column of the event table
 * currently shown in the event browser. fillPanel asks the subclass for an entry per column and
 * keeps only the non-null results, both in the container and in the shared entries list. The
 * subclass decides what the entry shows and what it writes back.
 */
package com.zendeno.frontend.settings3;

import com.zendeno.core.field.accessor.EventEntry;
import com.zendeno.frontend.views.jfr.JfrEventBrowserView;
import com.zendeno.frontend.eventcalc.EventsTable;

import java.util.List;

import javax.swing.JPanel;

public abstract class ColumnScalingPanel extends ScalingPanel {
    public ColumnScalingPanel(JfrEventBrowserView browserData, ViewSettingsDialog<?> view, JPanel panel) {
        super(browserData, view, panel);
    }

    @Override
    protected void fillPanel(List<EventEntry> list, JPanel panel, List<ScalingEntry> entries) {
        // The current view of the event panel must be an EventsTable, or this cast throws
        // ClassCastException.
        EventsTable panelTable = (EventsTable) getSession().getEventPanel().getCurrentView();
        for (HistogramColumn column : panelTable.getQuantityColumns()) {
            ScalingEntry entry = createColumnEntry(list, column);
            // A null entry means the column gets no setting; skipping it keeps the container and
            // the entries list in step.
            if (entry != null) {
                panel.add(entry.getPanel());
                entries.add(entry);
            }
        }
    }

    /**
     * Returns null to leave a column out.
     */
    protected abstract ScalingEntry createColumnEntry(List<EventEntry> list, HistogramColumn column);
}

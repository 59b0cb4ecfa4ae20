/*
 * Table model for a probe's single events. It builds its columns from the probe settings, drops
 * events whose type differs from the filter bar's choice, and merges the first two cells of
 * secondary-event rows. Rows are read back from the ThreadPanel's table as ProbeEventRow objects.
 */
package com.zendeno.frontend.events;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.history.table.TableModelBase;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.i.f.probeview.AbstractProbeView;
import com.zendeno.frontend.columns.AdditionalDataColumn;
import com.zendeno.frontend.columns.ControlObjectIdColumn;
import com.zendeno.frontend.columns.DescriptionColumn;
import com.zendeno.frontend.views.probe.events.columns.EventDurationColumn;
import com.zendeno.frontend.columns.StartTimeColumn;
import com.zendeno.frontend.views.probe.events.columns.EventThroughputColumn;
import com.zendeno.frontend.columns.EventTypeColumn;
import com.zendeno.frontend.columns.ThreadColumn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventTable extends TableModelBase {
    private ThreadPanel threadPanel;
    private ProbeSettings settings;
    /**
     * One shared span at column 0, one row high and two columns wide. getCellSpanAt rewrites only
     * its row, so each returned span must be used before the next call.
     */
    private CellSpan span = new CellSpan(0, 0, 1, 2);

    public EventTable(ThreadPanel threadPanel, ProbeSettings info) {
        super(threadPanel);
        this.threadPanel = threadPanel;
        this.settings = info;
        initColumns();
    }

    public ProbeSettings getInfo() {
        return this.settings;
    }

    protected boolean isAggregated() {
        return false;
    }

    /**
     * Columns follow the base ones in a fixed order. Duration and throughput exclude each other by
     * event type, and the control-object ID column appears only in control-object view.
     */
    @Override
    protected void populateColumns(List columns) {
        super.populateColumns(columns);

        Probe3 probe = this.settings.getAgentProbe();
        FrontendFrame source = (FrontendFrame) this.threadPanel.getSession();
        columns.add(new StartTimeColumn(source, this.settings).setSearchable(true).setExportable(true));
        columns.add(new EventTypeColumn(this.settings));
        if (probe.getEventType() != EventType.THROUGHPUT) {
            columns.add(new EventDurationColumn());
        }
        if (probe.getEventType() == EventType.THROUGHPUT) {
            columns.add(new EventThroughputColumn());
        }
        if (probe.isControlObjectView()) {
            columns.add(addColumn(new ControlObjectIdColumn(this.settings)));
        }
        columns.add(addColumn(new DescriptionColumn()));
        columns.add(addColumn(new ThreadColumn(source)));
        // i advances for every entry, resolved or not, so each column's index is the entry's list
        // position: entries A, B and C get 0, 1 and 2.
        int i = 0;
        for (Iterator iterator = this.settings.getAgentProbe().getAdditionalData().iterator(); iterator.hasNext(); i++) {
            AdditionalData entry = (AdditionalData) iterator.next();
            AdditionalDataColumn dataColumn = new AdditionalDataColumn(entry, i);
            // Every data column goes into the list; only those whose path resolves also go through
            // addColumn.
            if (AbstractProbeView.resolvePath(entry)) {
                addColumn(dataColumn);
            }
            columns.add(dataColumn);
        }
    }

    protected BaseProbeEvent toEvent(Object o) {
        return (BaseProbeEvent) o;
    }

    /**
     * A code of 0 or less, as All types has, lets every type through; otherwise the event type
     * must equal the code. With custom code 10 selected, a type-1 event is rejected and a type-10
     * event goes on to super.accepts.
     */
    protected boolean acceptsEvent(BaseProbeEvent event) {
        int mask = ((EventTypeFilter) ((EventsTab) this.threadPanel.getRowFilter()).getSelectedType()).getTypeCode();
        if (mask > 0 && event.getType() != mask) {
            return false;
        }
        return super.accepts(event);
    }

    @Override
    protected boolean accepts(Object item) {
        return acceptsEvent((BaseProbeEvent) item);
    }

    @Override
    protected boolean usesStyledRenderer() {
        return true;
    }

    @Override
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        // Only column 0 of a SecondaryEvent row gets a span; every other cell returns null.
        if (columnIndex == 0) {
            ProbeEventRow row = (ProbeEventRow) this.threadPanel.getTable2().getRowAt(rowIndex);
            if (row.getEvent() instanceof SecondaryEvent) {
                this.span.setRow(rowIndex);
                return this.span;
            }
        }
        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    @Override
    protected Object unwrapValue(Object value) {
        return toEvent(value);
    }

    @Override
    public void setRows(ArrayList result) {
        super.setRows(result);
    }
}

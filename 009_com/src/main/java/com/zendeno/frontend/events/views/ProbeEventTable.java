/*
 * Table model for probe events. It builds the column set, filters rows by the probe types selected
 * in the consolidation panel, and lets secondary event rows span two columns. The events view
 * passed in acts as base view, filter source and filter owner, and the filter panel is read again
 * on every row filtering.
 */
package com.zendeno.frontend.events.views;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.ProbeInfo;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.structures.AttributeDescription;
import com.zendeno.agent.probe.structures.EventStructure;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultView;
import com.zendeno.frontend.common.gui.table.filter.AbstractFilteredTableModel;
import com.zendeno.frontend.common.gui.table.filter.ContentOwner;
import com.zendeno.frontend.common.gui.table.filter.FilterSource;
import com.zendeno.frontend.probe.DetailRequest;
import com.zendeno.frontend.views.probes.events.columns.ThreadColumn;

import java.util.List;

public abstract class ProbeEventTable extends AbstractFilteredTableModel {

    private DetailRequest probeSettings;

    /**
     * One shared span of one row and two columns starting at column 0. getCellSpanAt moves it to
     * the requested row, so a returned span is overwritten by the next call.
     */
    private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);

    public ProbeEventTable(AbstractEventsView<?, ?> ancestor, DetailRequest detailRequest) {
        super(ancestor);
        probeSettings = detailRequest;
        init();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    public DetailRequest getProbeSettings() {
        return probeSettings;
    }

    public AbstractEventsView<?, ?> getEventsView() {
        return (AbstractEventsView<?, ?>)super.asBaseView();
    }

    /**
     * Column order is time, then thread, then one column per attribute. With attributes-first
     * settings the thread column goes after the attributes. Attribute columns get their positions
     * in order, so a structure with three attributes gets indexes 0, 1 and 2.
     */
    protected void addEventRows(List<Column<ProbeEvent>> columns, FrontendFrame mainFrame, ProbeInfo stackRecordingSettings, EventStructure structure) {
        columns.add(new com.zendeno.frontend.views.probes.events.columns.TimeColumn());
        if (!stackRecordingSettings.isAttributesFirst()) {
            columns.add(new ThreadColumn(mainFrame));
        }
        int i = 0;
        for (AttributeDescription attributeDescription : structure.getAttributes()) {
            columns.add(new com.zendeno.frontend.views.probes.events.columns.AttributeColumn(attributeDescription, i));
            i++;
        }
        if (stackRecordingSettings.isAttributesFirst()) {
            columns.add(new ThreadColumn(mainFrame));
        }
    }

    /**
     * Events whose type matches no selected probe entry are dropped before the superclass filter
     * runs. An empty selection therefore drops every event.
     */
    protected ProbeEvent filterEvent(ProbeEvent event) {
        ConsolidationPanel consolidationPanel = (ConsolidationPanel)getEventsView().getFilterPanel();
        List<ProbeFilterEntry> probeFilterEntries = consolidationPanel.getFilterModel().getSelectedEntries();
        if (containsProbeType(probeFilterEntries, event)) {
            return (ProbeEvent)super.filterRow(event);
        }
        return null;
    }

    private boolean containsProbeType(List<ProbeFilterEntry> probeFilterEntries, ProbeEvent event) {
        for (ProbeFilterEntry filterEntry : probeFilterEntries) {
            int probeId = filterEntry.getProbeId();
            if (event.getType() == probeId) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasRowSpans() {
        return true;
    }

    @Override
    public CellSpan getCellSpanAt(int row, int col) {
        // Only column 0 can span. For secondary events it covers the first two columns of that
        // row, and every other cell has no span.
        if (col != 0) {
            return null;
        }
        EventRow treeTableNode = (EventRow)getEventsView().getTreeTable().getRowAt(row);
        ProbeEvent event = treeTableNode.getEvent();
        if (event instanceof SecondaryEvent) {
            cellSpan.setRow(row);
            return cellSpan;
        }
        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    public boolean isSameEvent(ProbeEvent event1, ProbeEvent event2) {
        // Compares by identity, so two equal but separate event objects count as different events.
        return event1 == event2;
    }

    @Override
    protected Object filterRow(Object row) {
        return filterEvent((ProbeEvent)row);
    }

    @Override
    public ContentOwner asBaseView() {
        return getEventsView();
    }

    @Override
    public FilterSource asBaseModel() {
        return getEventsView();
    }

    @Override
    public ResultView asFilterOwner() {
        return getEventsView();
    }

}

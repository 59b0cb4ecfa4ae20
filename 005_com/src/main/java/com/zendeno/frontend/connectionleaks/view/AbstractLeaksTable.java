/*
 * Base table model for probe event tables in the connections views. Rows are filtered by the event
 * types chosen in the owning view's type selector, and event group rows span two columns. The
 * shared description, thread and argument columns are built in a fixed order. The owning events
 * view is recovered through the superclass and returned as the total-row label, the cutoff label
 * and the nested-table host. Subclasses add their own columns and may replace the identity-based
 * isSameRow.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.events.EventGroup;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.ArgumentDefinition;
import com.zendeno.agent.probe.structures.SpecialEventMetaData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.table.filter.ColumnValueFilter;
import com.zendeno.frontend.table.filter.FilterTableBase;
import com.zendeno.frontend.gui.display.table.filter.FilterTableView;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.eventtable.columns.AdditionalDataColumn;
import com.zendeno.frontend.eventtable.columns.DescriptionColumn;
import com.zendeno.frontend.eventtable.columns.ThreadColumn;

import java.util.List;

public abstract class AbstractLeaksTable extends ColumnValueFilter {
    private ProbeModel options;
    /**
     * A single span covering row 0, column 0, one row high and two columns wide, reused for every
     * group row. getCellSpanAt rewrites only its row, so a returned span is valid only until the
     * next call.
     */
    private CellSpan cellSpan;

    public AbstractLeaksTable(AbstractEventsView<?, ?> connectionLeaksView, ProbeModel options) {
        super(connectionLeaksView);

        cellSpan = new CellSpan(0, 0, 1, 2);
        this.options = options;
        // options is assigned before initTable runs, so getOptions is already set for anything
        // initTable reaches.
        initTable();
    }

    @Override
    protected boolean isFilterable() {
        return false;
    }

    public ProbeModel getOptions() {
        return options;
    }

    public AbstractEventsView<?, ?> getParentView() {
        return (AbstractEventsView<?, ?>) super.getTotalRowLabel();
    }

    /**
     * Appends the description column, then the thread column unless the probe puts it last, then
     * one column per argument with its index, then the thread column if it goes last. For example,
     * two arguments with the thread column last give Description, argument 0, argument 1, Thread.
     */
    protected void addColumnsFor(List<ColumnBase<ProbeEvent>> result, FrontendContext mainView, FrontendProbeMetaData probeDef, SpecialEventMetaData specEventMetaData) {
        result.add(new DescriptionColumn());

        if (!probeDef.isThreadColumnLast()) {
            result.add(new ThreadColumn(mainView));
        }

        int index = 0;
        for (ArgumentDefinition argumentDefinition : specEventMetaData.getArguments()) {
            result.add(new AdditionalDataColumn(
                argumentDefinition,
                index
            ));
            index++;
        }

        if (probeDef.isThreadColumnLast()) {
            result.add(new ThreadColumn(mainView));
        }
    }

    protected ProbeEvent filterRow(ProbeEvent event) {
        // An event passes only if its type matches a selected entry of the owning view's type
        // selector; it is then handed to the superclass filter, and a null result drops the row.
        if (containsType(((AbstractConnectionsView) getParentView().getMainPanel()).getTypeSelector().getSelectedItems(), event)) {
            return (ProbeEvent) super.filterObject(event);
        }

        return null;
    }

    private boolean containsType(List<EventColumn> types, ProbeEvent event) {
        for (EventColumn type : types) {
            // Each entry's rank is compared with the event type, so an empty selection matches no
            // event.
            int typeId = type.getRank();
            if (event.getType() == typeId) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean isTreeBased() {
        return true;
    }

    @Override
    public CellSpan getCellSpanAt(int rowIndex, int column) {
        // group rows span the first two columns
        if (column == 0 && ((EventRow) getParentView().getEventTable().getRowAt(rowIndex)).getEvent() instanceof EventGroup) {
            // Returns the shared span moved to this row; other columns and non-group rows get
            // null, meaning no span.
            cellSpan.setRow(rowIndex);
            return cellSpan;
        }

        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    public boolean isSameRow(ProbeEvent rowA, ProbeEvent rowB) {
        // Identity comparison: only the very same event object counts as the same row.
        return rowA == rowB;
    }

    @Override
    protected Object filterObject(Object obj) {
        return filterRow((ProbeEvent) obj);
    }

    @Override
    public FilterTableView getTotalRowLabel() {
        return getParentView();
    }

    @Override
    public FilterTableBase getCutoffTotalRowLabel() {
        return getParentView();
    }

    @Override
    public NestedTableHost getView() {
        return getParentView();
    }
}

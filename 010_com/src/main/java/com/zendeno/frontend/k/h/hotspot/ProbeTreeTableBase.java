/*
 * Read-only tree table base for probe events, with the header, tree mode and cell spanning turned
 * on. Its columns are a name column, one data column per column spec in the layout, and a summary
 * column. Rows pass through filterRow, which drops events whose type is not among the filter's
 * selected options before the base filtering runs. In each group event row, the first cell spans
 * two columns.
 */
package com.zendeno.frontend.k.h.hotspot;

import com.jidesoft.grid.CellSpan;
import com.zendeno.agent.probe.events.GroupEvent;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.ColumnLayout;
import com.zendeno.agent.probe.structures.ColumnSpec;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.framework.table.TableContext;
import com.zendeno.frontend.ui.framework.table.base.TableViewBase;
import com.zendeno.frontend.ui.framework.table.base.TreeTableBase;
import com.zendeno.frontend.ui.framework.table.base.ViewPart;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.hotspot.columns.DataColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.EventNameColumn;
import com.zendeno.frontend.views.probes.hotspot.columns.SummaryColumn;

import java.util.List;

public abstract class ProbeTreeTableBase extends TreeTableBase {

    /**
     * A ProbeDescriptor; it supplies the display name of the name column.
     */
    private ProbeDescriptor owner;
    /**
     * One span, one row high and two columns wide, shared by every call; getCellSpanAt only moves
     * its row, so a returned span holds only until the next call.
     */
    private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);

    public ProbeTreeTableBase(ProbeEventsView<?, ?> owner, ProbeDescriptor settings) {
        super(owner);
        this.owner = settings;
        build();
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isShowHeader() {
        return true;
    }

    public ProbeDescriptor getOwner() {
        return owner;
    }

    public ProbeEventsView<?, ?> getContainer() {
        return (ProbeEventsView<?, ?>) super.getContainerView();
    }

    protected void populateRows(List<ColumnDefinition<ProbeEvent>> result,
        ColumnLayout filteredProbes)
    {
        result.add(new EventNameColumn(owner.getDisplayName(), getContainer()));
        // Gives each data column its 0-based position, so three specs become columns 0, 1 and 2,
        // for five columns in all.
        int counter = 0;
        for (ColumnSpec entry : filteredProbes.getColumns()) {
            result.add(DataColumn.create(entry, counter, getContainer()));
            ++counter;
        }
        result.add(new SummaryColumn(getContainer()));
    }

    // events of probes that are not selected in the filter are dropped
    protected ProbeEvent filterRow(ProbeEvent entry) {
        // The cast requires the container's row filter to be a ProbeFilter.
        if (ProbeFilter.containsProbe(entry, ((ProbeFilter) getContainer().getRowFilter()).getFilterState().getSelectedOptions())) {
            // The base filterObject is called directly, since this class's override routes back
            // into filterRow.
            return (ProbeEvent) super.filterObject(entry);
        } else {
            return null;
        }
    }

    @Override
    protected boolean isTreeMode() {
        return true;
    }

    // group events span the first two columns
    @Override
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        if (!isSummaryRow(rowIndex) && columnIndex == 0
            && ((ProbeEventRow) getContainer().getTreeTable()
            .getRowAt(rowIndex))
            .getEvent() instanceof GroupEvent)
        {
            cellSpan.setRow(rowIndex);
            return cellSpan;
        } else {
            // Summary rows, other columns and non-group events use the base span.
            return super.getCellSpanAt(rowIndex, columnIndex);
        }
    }

    @Override
    public boolean isCellSpanOn() {
        return true;
    }

    public boolean isSameProbe(ProbeEvent p0, ProbeEvent p1) {
        // Sameness is decided by equalsEvent, not by object identity.
        return p0.equalsEvent(p1);
    }

    @Override
    protected Object filterObject(Object o) {
        // The cast requires every filtered object to be a ProbeEvent.
        return filterRow((ProbeEvent) o);
    }

    @Override
    public TableViewBase getContainerView() {
        return getContainer();
    }

    @Override
    public ViewPart getViewPart() {
        return getContainer();
    }

    @Override
    public TableContext getSelectionModel() {
        return getContainer();
    }
}

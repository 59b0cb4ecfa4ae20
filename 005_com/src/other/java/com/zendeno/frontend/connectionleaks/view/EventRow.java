/*
 * Table row that wraps one ProbeEvent. Equality asks the owning table's isSameRow whether the two
 * events match, getModel returns that same table, and the tooltip is the fixed text "event".
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;

public class EventRow extends ExpandableRow2<ProbeEvent> {
    public EventRow(ProbeEvent event, AbstractLeaksTable table) {
        super(event, table);
    }

    public AbstractLeaksTable getTable() {
        // The constructor accepts only an AbstractLeaksTable as the model, so this cast matches
        // it.
        return (AbstractLeaksTable)super.getModel();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventRow && getTable().isSameRow(((EventRow)o).getRowValue(), getRowValue());
    }

    @Override
    public String getTooltip() {
        return "event";
    }

    @Override
    public SortableTableModel2 getModel() {
        return getTable();
    }
}

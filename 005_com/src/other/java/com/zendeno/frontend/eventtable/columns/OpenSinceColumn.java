/*
 * Shows how long an event has been open. It reads the event's duration as a Long, draws it with a
 * time renderer under a custom column type, and reports the property name openSince.
 */
package com.zendeno.frontend.eventtable.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.probes2.ProbeMessages;

public class OpenSinceColumn extends AbstractColumn {
    public OpenSinceColumn() {
        super(ProbeMessages.getString("open.since.column"));
    }

    @Override
    public Long getValue(ProbeEvent o) {
        // The boxed Long lets the time renderer receive the value as an object.
        return o.getDuration();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new TimeCellRenderer();
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        return "openSince";
    }
}

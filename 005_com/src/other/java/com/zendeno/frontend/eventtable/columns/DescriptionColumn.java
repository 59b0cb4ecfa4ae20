/*
 * Shows an event's descriptor as multiline text in a wide string column with priority -1.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;

public class DescriptionColumn extends AbstractColumn {
    public DescriptionColumn() {
        super(FrontendMessages.getMessage("description.column"));
        setMultiline(true);
    }

    @Override
    public String getValue(ProbeEvent aDescriptionEvent) {
        Object description = aDescriptionEvent.getDescriptor();
        // A null descriptor shows as the literal "<null>", so the cell never receives a null
        // string. Any other object is shown through its toString.
        return description == null ? "<null>" : description.toString();
    }

    @Override
    public int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getPriority() {
        return -1;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STRING;
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        return "description";
    }
}

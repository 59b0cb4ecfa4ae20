/*
 * Shows the text of each event's descriptor under the header Description, with the widest minimum
 * width among these columns, 400. Its line count is -1, where the other columns here return a
 * positive count.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;

public class DescriptionColumn extends ProbeColumn {
    public DescriptionColumn() {
        super("Description");
    }

    @Override
    public String getValue(BaseProbeEvent call) {
        // Expects every event to have a descriptor; getText is called on it without a null check.
        return call.getDescriptor().getText();
    }

    @Override
    public int getMinWidth() {
        return 400;
    }

    @Override
    protected int getLineCount() {
        return -1;
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        return "description";
    }
}

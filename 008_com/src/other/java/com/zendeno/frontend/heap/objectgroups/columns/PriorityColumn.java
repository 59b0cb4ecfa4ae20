/*
 * Shows each group's Integer priority in a column typed STRING with a minimum width of 50; the
 * table model makes it visible when adding it.
 */
package com.zendeno.frontend.heap.objectgroups.columns;

import com.zendeno.core.comm.response.InspectionResult.ObjectGroupRow;
import com.zendeno.frontend.table.ColumnType;

public class PriorityColumn extends ObjectGroupColumn {

    public PriorityColumn() {
        super("Priority");
    }

    @Override
    public Integer getValue(ObjectGroupRow row) {
        return row.getPriority();
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    public int getMinWidth() {
        return 50;
    }
}

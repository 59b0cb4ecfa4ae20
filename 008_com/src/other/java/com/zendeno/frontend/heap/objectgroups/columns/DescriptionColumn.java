/*
 * Text column with each group's description, read straight from the row, declared as a STRING
 * column with a minimum width of 400.
 */
package com.zendeno.frontend.heap.objectgroups.columns;

import com.zendeno.core.comm.response.InspectionResult.ObjectGroupRow;
import com.zendeno.frontend.table.ColumnType;

public class DescriptionColumn extends ObjectGroupColumn {

    public DescriptionColumn() {
        super("Description");
    }

    @Override
    public String getValue(ObjectGroupRow row) {
        return row.getDescription();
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
    public ColumnType getColumnType() {
        return ColumnType.STRING;
    }
}

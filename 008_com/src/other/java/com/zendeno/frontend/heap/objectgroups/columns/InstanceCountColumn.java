/*
 * Integer column that counts a group's objects as instances plus arrays from its dump set; for
 * example, 40 instances and 2 arrays show 42. Its minimum width is 120.
 */
package com.zendeno.frontend.heap.objectgroups.columns;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult.ObjectGroupRow;
import com.zendeno.frontend.table.ColumnType;

public class InstanceCountColumn extends ObjectGroupColumn {


    public InstanceCountColumn() {
        super("Instance Count");
    }

    @Override
    public Object getValue(ObjectGroupRow row) {
        HeapDumpSetData dumpSet = row.getDumpSet();
        return dumpSet.getInstanceCount() + dumpSet.getArrayCount();
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getMinWidth() {
        return 120;
    }
}

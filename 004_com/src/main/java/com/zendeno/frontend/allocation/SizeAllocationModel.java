/*
 * Thread tree model over a call-tree data source whose only specialization is reporting allocated
 * size as its measured value kind.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.display.base.measure.ValueKind;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class SizeAllocationModel extends ThreadTreeModel {

    public SizeAllocationModel(CallTreeView dataSource) {
        super(dataSource);
    }

    @Override
    public ValueKind getMeasure() {
        return ValueKind.SIZE;
    }
}

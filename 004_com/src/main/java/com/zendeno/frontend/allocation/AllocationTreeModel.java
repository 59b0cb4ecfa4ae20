/*
 * Call-tree model for an allocation view. It builds a size-based SizeAllocationModel over the same
 * view and takes its column count from that view's settings.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.frontend.views.toolbar.calltree.CallTreeModelBase;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

public class AllocationTreeModel extends CallTreeModelBase {

    public AllocationTreeModel(AllocationView view) {
        super(view);
    }

    protected AllocationView getSourceTree() {
        return (AllocationView) super.getDataSource();
    }

    protected SizeAllocationModel createSizeModel() {
        return new SizeAllocationModel(getSourceTree());
    }

    @Override
    protected int getColumnCount() {
        // Four columns when the view shows count columns, otherwise a single column.
        return getSourceTree().showsCountColumns() ? 4 : 1;
    }

    @Override
    protected CallTreeView getDataSource() {
        return getSourceTree();
    }

    @Override
    protected ThreadTreeModel createModel() {
        return createSizeModel();
    }
}

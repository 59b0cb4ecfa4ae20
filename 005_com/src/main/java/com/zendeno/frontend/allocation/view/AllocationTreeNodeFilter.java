/*
 * Renders allocation tree rows through the inherited AllocationInfoView and turns stack grouping
 * on or off from the view's group-by-stack flag, so the context passed in must be an
 * AllocationTreeView.
 */
package com.zendeno.frontend.allocation.view;

import com.zendeno.frontend.allocation3.AllocationInfoView;
import com.zendeno.frontend.calltree2.CallTreeContext;

public class AllocationTreeNodeFilter extends AllocationInfoView {

    public AllocationTreeNodeFilter(AllocationTreeView callTreeView) {
        super(callTreeView);

    }

    @Override
    protected boolean showStackGrouping(CallTreeContext context) {
        AllocationTreeView treeView = (AllocationTreeView) context;
        return treeView.isGroupByStack();
    }

}

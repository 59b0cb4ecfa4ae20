/*
 * Pairs a grouping kind with an allocation tree and the expandAll flag, and has no behaviour of
 * its own. The view is stored both here and in the base class.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

public class ExpandableGrouping extends GroupingBase {

    public AllocationTreeNode tree;
    public boolean expandAll;

    final HeapWalkerView view2;

    public ExpandableGrouping(HeapWalkerView view, GroupingType kind, AllocationTreeNode tree, boolean expandAll) {
        super(view, kind);
        view2 = view;
        this.tree = tree;
        this.expandAll = expandAll;
    }
}

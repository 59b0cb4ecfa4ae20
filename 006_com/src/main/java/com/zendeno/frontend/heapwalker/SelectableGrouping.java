/*
 * Pairs a grouping kind with an allocation tree and the selectable flag, and has no behaviour of
 * its own. The view is stored both here and in the base class.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

public class SelectableGrouping extends GroupingBase {

    public AllocationTreeNode tree;
    public boolean selectable;

    final HeapWalkerView view4;

    public SelectableGrouping(HeapWalkerView view, GroupingType kind, AllocationTreeNode tree, boolean selectable) {
        super(view, kind);
        view4 = view;
        this.tree = tree;
        this.selectable = selectable;
    }
}

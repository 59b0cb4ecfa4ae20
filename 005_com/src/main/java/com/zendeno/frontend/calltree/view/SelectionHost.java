/*
 * Contract for tree views whose marked node becomes a stack filter, giving access to the owning
 * panel and to the mark.
 */
package com.zendeno.frontend.calltree.view;

import com.zendeno.frontend.views.common.multi.MultiSelectionView;
import com.zendeno.frontend.calltree2.CallTreeNode;

public interface SelectionHost extends MultiSelectionView {
    /**
     * 500 * 1000 = 500,000; reload flags results whose total time is above it.
     */
    static final long LARGE_SIZE_LIMIT = 500 * 1000;
    HotspotBasePanel getPanel();
    void clearSelection();
    CallTreeNode getSelectedNode();
    void setSelectedNode(CallTreeNode node);
}

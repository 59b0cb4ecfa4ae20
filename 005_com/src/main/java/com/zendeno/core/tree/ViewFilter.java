package com.zendeno.core.tree;

import com.zendeno.core.model.CallTreeNode2;

/**
 * Applies a view filter to a call tree and returns a new root node
 */
public interface ViewFilter
{
    /**
     * @param root              root node
     * @param listener          called when a node is mapped to a new node
     *
     * @return root node of the filter tree
     */
    CallTreeNode2 applyViewFilter(CallTreeNode2 root, NodeMapper listener, boolean propagateValuesUp, boolean samples);
}

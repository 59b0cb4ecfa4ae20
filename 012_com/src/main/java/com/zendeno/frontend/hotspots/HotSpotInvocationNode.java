/*
 * Hot spot tree node that differs from HotSpotNode only in the label text it reports for
 * invocation rows.
 */
package com.zendeno.frontend.hotspots;

import com.zendeno.core.model.CallTreeNode;
import com.zendeno.frontend.detail.tree.CallTreeModel;

public class HotSpotInvocationNode extends HotSpotNode {
    public HotSpotInvocationNode(CallTreeNode.NodeData nodeData, CallTreeModel callTreeModel) {
        super( nodeData, callTreeModel );
    }

    protected String getNodeLabel() {
        return " hot spot inv. ";
    }
}

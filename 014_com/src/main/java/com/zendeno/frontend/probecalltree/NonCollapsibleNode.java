/*
 * Call tree node that wraps a CallTreeNode and model just as its base class does, but returns
 * false from propagateExpansion for this node.
 */
package com.zendeno.frontend.probecalltree;

import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.frontend.views.common.calltree.CallTreeModel;
import com.zendeno.frontend.treeview2.TreeNode2;

public class NonCollapsibleNode extends TreeNode2 {
    public NonCollapsibleNode(CallTreeNode node, CallTreeModel model) {
        super(node, model);
    }

    @Override
    protected boolean propagateExpansion() {
        return false;
    }
}

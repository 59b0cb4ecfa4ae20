/*
 * Identifies a hidden call tree node by the id of its core node, optionally limited to nodes near
 * the top of the tree.
 */
package com.zendeno.frontend.tree.hidden;

import com.zendeno.core.heap.CallNode;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeNode;

public class HiddenNodeKey {
    private CallTreeNode node;
    private boolean parentOnly;

    public HiddenNodeKey(CallTreeNode element, boolean parentOnly) {
        this.node = element;
        this.parentOnly = parentOnly;
    }

    public boolean matches(CallNode elem) {
        // With parentOnly set, ids must match and the node must also have no parent or a
        // parentless parent, which means it sits at depth zero or one.
        return node.getCoreNode().getId() == elem.getId() 
                && (!parentOnly || elem.getParent() == null || elem.getParent().getParent() == null);
    }

    public CallTreeNode getNode() {
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HiddenNodeKey that = (HiddenNodeKey)o;

        return node.getCoreNode().getId() == that.node.getCoreNode().getId();
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}

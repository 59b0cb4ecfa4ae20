/*
 * Marks one call-tree node as hidden by its call tree id and answers whether another call tree is
 * that hidden node; two filters count as equal when their call tree ids match.
 */
package com.zendeno.frontend.hidden;

import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

public class HiddenNodeFilter {
    private ThreadTreeNode node;
    private boolean flat;

    public HiddenNodeFilter(ThreadTreeNode node, boolean flat) {
        this.node = node;
        this.flat = flat;
    }

    public boolean matches(CallTree callTree) {
        // With flat set, a tree two or more levels below the root never matches, even when its id
        // is the same.
        return node.getCallTree().getId() == callTree.getId() &&
                (!flat || callTree.getParent() == null || callTree.getParent().getParent() == null);
    }

    public ThreadTreeNode getNode() {
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HiddenNodeFilter that = (HiddenNodeFilter) o;
        return node.getCallTree().getId() == that.node.getCallTree().getId();
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}

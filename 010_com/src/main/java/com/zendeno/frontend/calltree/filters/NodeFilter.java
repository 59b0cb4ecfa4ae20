/*
 * Identifies a hidden call tree node by the id of its profile node; two filters are equal when
 * those ids match.
 */
package com.zendeno.frontend.calltree.filters;

import com.zendeno.core.tree.ProfileNode;
import com.zendeno.frontend.ui.tree.CallTreeNode;

public class NodeFilter {
    private CallTreeNode node;
    private boolean childrenOnly;

    public NodeFilter(CallTreeNode node, boolean childrenOnly) {
        this.node = node;
        this.childrenOnly = childrenOnly;
    }

    /**
     * Matches a profile node that has the same id. With childrenOnly set, the node must also be
     * the root or a direct child of the root: a node at depth 0 or 1 matches, one at depth 2 does
     * not.
     */
    public boolean matches(ProfileNode parentNode) {
        return node.getProfileNode().getId() == parentNode.getId() &&
          (!childrenOnly || parentNode.getParent() == null || parentNode.getParent().getParent() == null);
    }

    public CallTreeNode getNode() {
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeFilter that = (NodeFilter) o;

        if (node.getProfileNode().getId() != that.node.getProfileNode().getId()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }
}

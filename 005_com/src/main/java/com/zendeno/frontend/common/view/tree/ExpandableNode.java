package com.zendeno.frontend.common.view.tree;

/**
 * A tree node that remembers whether it has been expanded, so the tree's expansion listeners can
 * mark it once and not expand its single-child chains again.
 */
public interface ExpandableNode {

    boolean isExpanded();

    void setExpanded(boolean expanded);
}

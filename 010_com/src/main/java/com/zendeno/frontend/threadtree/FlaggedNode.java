/*
 * Tree node that sorts with the THREAD kind but has an empty label, so it orders before other
 * THREAD nodes that have labels; it holds an expanded flag that starts true.
 */
package com.zendeno.frontend.threadtree;

public class FlaggedNode extends ThreadTreeNode {
    private boolean expanded = true;

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    protected NodeKind getKind() {
        return NodeKind.THREAD;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

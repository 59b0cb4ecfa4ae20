/*
 * A tree node that carries a filter type next to its user object. FilterTreeCellRenderer reads the
 * type to choose an icon, and null marks a plain package segment.
 */
package com.zendeno.frontend.filter.tree;

import com.zendeno.config.filter.FilterType;

import javax.swing.tree.DefaultMutableTreeNode;

public class FilterTreeNode extends DefaultMutableTreeNode {
    private FilterType profilingState;

    public FilterTreeNode(Object userObject, FilterType profilingState) {
        super(userObject);
        this.profilingState = profilingState;
    }

    public FilterType getProfilingState() {
        return profilingState;
    }

    /**
     * FilterTreePanel calls this when a later rule reaches an existing node, so the last rule for
     * a path sets its state.
     */
    public void setProfilingState(FilterType profilingState) {
        this.profilingState = profilingState;
    }
}

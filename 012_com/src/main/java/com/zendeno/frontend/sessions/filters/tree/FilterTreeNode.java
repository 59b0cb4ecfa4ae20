/*
 * Tree node holding a package or class name segment and its filter type; FilterTreeView leaves the
 * type null on intermediate nodes and may overwrite it when a later filter ends at the same node.
 */
package com.zendeno.frontend.sessions.filters.tree;

import com.zendeno.frontend.filters.ui.FilterType;

import javax.swing.tree.DefaultMutableTreeNode;

public class FilterTreeNode extends DefaultMutableTreeNode {
    private FilterType filterType;

    public FilterTreeNode(Object userObject, FilterType filterType) {
        super(userObject);
        this.filterType = filterType;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }
}

package com.zendeno.frontend.calltree;

import com.zendeno.frontend.table.SortableHeaderRenderer;

/**
 * The adapter used by the header to access the sort order of the tree view.
 */
public class NodeOptionsAdapter extends SortableHeaderRenderer {

    private CallTree node;

    public NodeOptionsAdapter(CallTree node) {
        super(node.getTreeTable());
        this.node = node;
    }

    @Override
    protected int getSortColumn() {
        return node.getViewFactory().getSelectedIndex();
    }

    @Override
    protected boolean isAscending() {
        // The header's ascending state is taken directly from the view factory's sort-reversed
        // flag.
        return node.getViewFactory().isSortReversed();
    }

}

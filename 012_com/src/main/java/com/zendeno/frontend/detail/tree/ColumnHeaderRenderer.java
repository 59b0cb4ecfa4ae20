package com.zendeno.frontend.detail.tree;

import com.zendeno.frontend.view.detail.table.BaseHeaderRenderer;

/**
 * Header renderer that reads the sort state from the tree view's controller each time it is asked.
 */
public class ColumnHeaderRenderer extends BaseHeaderRenderer {
    private TreeTableView table;

    public ColumnHeaderRenderer(TreeTableView table) {
        super(table.getTable());
        this.table = table;
    }

    protected int getMaximum() {
        return table.getController().getSortColumn();
    }

    protected boolean isSortable() {
        return table.getController().isSortDescending();
    }
}

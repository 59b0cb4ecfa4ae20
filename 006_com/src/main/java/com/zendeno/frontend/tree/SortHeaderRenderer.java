package com.zendeno.frontend.tree;

import com.zendeno.frontend.view.common.table.HeaderRenderer;

/**
 * Header renderer that reads the sort column and direction from the table's owning view on each
 * paint.
 */
public class SortHeaderRenderer extends HeaderRenderer
{
    private SortableTreeTable table;

    public SortHeaderRenderer(SortableTreeTable table)
    {
        super(table.getTable());
        this.table = table;
    }

    @Override
    protected int getSortColumn()
    {
        int column = table.getOpenFileCheckBox().getSortColumn();
        return column;
    }

    @Override
    protected boolean isDescending()
    {
        boolean descending = table.getOpenFileCheckBox().isDescending();
        return descending;
    }
}

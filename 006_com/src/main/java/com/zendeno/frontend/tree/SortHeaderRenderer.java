/*
 * Header renderer that takes the sort column and direction from the view owning the
 * SortableTreeTable, so headers follow setDelay.
 */
package com.zendeno.frontend.tree;

public class SortHeaderRenderer extends com.zendeno.frontend.history.table.SortHeaderRenderer
{
    private SortableTreeTable table;

    public SortHeaderRenderer(SortableTreeTable table)
    {
        super(table.getTable());
        this.table = table;
    }

    @Override
    protected int getSortColumnIndex()
    {
        int column = table.getOpenFileCheckBox().getSortColumn();
        return column;
    }

    @Override
    protected boolean isSortAscending()
    {
        boolean descending = table.getOpenFileCheckBox().isDescending();
        // The view stores descending, so ascending is its negation.
        return !descending;
    }
}

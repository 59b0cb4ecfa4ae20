/*
 * Collapses each selected tree table row: the base class gathers the selected rows first, then
 * passes each one to applyToRow, which looks up that row's current index and collapses it through
 * the table.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltracer.NavigableTreeTable;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Collapses the selected rows.
 */
public class CollapseAction extends SelectedRowsAction{
    private static final Icon smallIcon = FrontendUtil.loadImage("collapse_16.png");

    public CollapseAction(NavigableTreeTable table){
        super(table);

        this.putValue(Action.NAME, "Collapse");
        this.putValue(Action.SMALL_ICON, smallIcon);
        this.putValue(Action.SHORT_DESCRIPTION, "Collapse selected nodes");
    }

    /**
     * Passing false to expandRow collapses the row; ExpandAction uses the same call with true.
     */
    protected void applyToRow(Row row){
        getView().expandRow(getView().getRowIndex(row), false);
    }
}

/*
 * Expands each selected tree table row; the base class collects the selected rows, and applyToRow
 * looks up each row's current index and expands it through the table.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.FrontendUtil;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltracer.NavigableTreeTable;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Expands the selected items.
 */
public class ExpandAction extends SelectedRowsAction{
    private static final Icon smallIcon = FrontendUtil.loadImage("expand_16.png");

    public ExpandAction(NavigableTreeTable table){
        super(table);

        this.putValue(Action.NAME, "Expand");
        this.putValue(Action.SMALL_ICON, smallIcon);
        this.putValue(Action.SHORT_DESCRIPTION, "Expand selected nodes");
    }

    protected void applyToRow(Row row){
        // Passing true to expandRow expands the row; CollapseAction uses the same call with false.
        getView().expandRow(getView().getRowIndex(row), true);
    }
}

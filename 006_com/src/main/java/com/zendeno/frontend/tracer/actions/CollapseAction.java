/*
 * Collapses each selected row of the method tree table, using the row handling that
 * SelectedRowsAction provides.
 */
package com.zendeno.frontend.tracer.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.MethodTreeTable;

import javax.swing.Icon;

public class CollapseAction extends SelectedRowsAction {
    private static final Icon ICON = FrontendUtil.loadImage("collapse_16.png");

    public CollapseAction(MethodTreeTable tracerView) {
        super(tracerView);
        putValue(NAME, "Collapse");
        putValue(SMALL_ICON, ICON);
        putValue(SHORT_DESCRIPTION, "Collapse selected nodes");
    }

    @Override
    protected void handleRow(Row row) {
        // The Row is mapped back to its current index, because collapsing earlier rows can move
        // it.
        getView().expandRow(getView().getRowIndex(row), false);
    }
}

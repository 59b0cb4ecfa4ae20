/*
 * Expands each selected row of the method tree table, using the row handling that
 * SelectedRowsAction provides.
 */
package com.zendeno.frontend.tracer.actions;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.MethodTreeTable;

import javax.swing.Icon;

public class ExpandAction extends SelectedRowsAction {
    private static final Icon ICON = FrontendUtil.loadImage("expand_16.png");

    public ExpandAction(MethodTreeTable tracerView) {
        super(tracerView);
        putValue(NAME, "Expand");
        putValue(SMALL_ICON, ICON);
        putValue(SHORT_DESCRIPTION, "Expand selected nodes");
    }

    @Override
    protected void handleRow(Row row) {
        // The Row is mapped back to its current index, because expanding earlier rows pushes later
        // rows down.
        getView().expandRow(getView().getRowIndex(row), true);
    }
}

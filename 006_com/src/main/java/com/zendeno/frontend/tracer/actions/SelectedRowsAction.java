/*
 * Base for actions that apply handleRow to every selected row of a method tree table. It turns the
 * selected indexes into Row objects before handling any of them.
 */
package com.zendeno.frontend.tracer.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.tracer.MethodTreeTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

abstract public class SelectedRowsAction extends ToolbarAction {
    private MethodTreeTable view;

    public SelectedRowsAction(MethodTreeTable view) {
        this.view = view;
    }

    protected abstract void handleRow(Row row);

    protected MethodTreeTable getView() {
        return view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int[] selectedRows = view.getSelectedRows();
        // All Rows are collected before any is handled, so a handleRow that expands, collapses or
        // hides rows can't change which rows later steps get.
        List<Row> rows = new ArrayList<Row>(selectedRows.length);
        for (int row : selectedRows) {
            rows.add(view.getRowAt(row));
        }
        for (Row row : rows) {
            handleRow(row);
        }
    }
}

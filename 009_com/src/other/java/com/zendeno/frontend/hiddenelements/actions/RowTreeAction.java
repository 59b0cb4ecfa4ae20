/*
 * Base for actions that apply one step to every selected row of a call tree table; subclasses
 * supply only processRow.
 */
package com.zendeno.frontend.hiddenelements.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.hiddenelements.CallTreeTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class RowTreeAction extends ButtonSpec {

    private CallTreeTable view;

    public RowTreeAction(CallTreeTable view) {
        this.view = view;
    }

    protected abstract void processRow(Row path);

    protected CallTreeTable getView() {
        return view;
    }

    // Rows are collected first since processing may change the selection
    @Override
    public void actionPerformed(ActionEvent e) {
        int[] selectedRows = view.getSelectedRows();
        // Row objects, not indices, are kept so that each entry still names the same node after
        // earlier steps change the table.
        List<Row> selectedPaths = new ArrayList<Row>(selectedRows.length);
        for (int selectedRow : selectedRows) {
            selectedPaths.add((Row) view.getRowAt(selectedRow));
        }
        // An empty selection leaves both loops empty, so processRow is not called.
        for (Row row : selectedPaths) {
            processRow(row);
        }
    }
}

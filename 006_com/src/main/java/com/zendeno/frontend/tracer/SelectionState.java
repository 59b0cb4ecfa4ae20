/*
 * Holder with no setters for a tree table's row list, selected row and saved index, which
 * MethodTreeTable.setState reinstalls. The list reference is kept exactly as it is passed in.
 */
package com.zendeno.frontend.tracer;

import com.jidesoft.grid.Row;

import java.util.List;

public class SelectionState {
    private List rows;
    private Row selectedRow;
    private int selectedIndex;

    public SelectionState(List rows, Row selectedRow, int selectedIndex) {
        this.selectedIndex = selectedIndex;
        this.rows = rows;
        this.selectedRow = selectedRow;
    }

    public List getRows() {
        return rows;
    }

    public Row getSelectedRow() {
        return selectedRow;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}

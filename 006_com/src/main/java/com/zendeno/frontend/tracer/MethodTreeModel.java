/*
 * Three-column tree-table model that also acts as its own span model, merging the name and value
 * cells on method rows.
 */
package com.zendeno.frontend.tracer;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.calltree.node.CallRow;

public class MethodTreeModel extends TreeTableModel implements SpanModel {

    public static final int COL_NAME = 0;
    public static final int COL_VALUE = 1;
    public static final int COL_COUNT = 2;

    /**
     * One shared span at column 0, one row high and two columns wide. getCellSpanAt changes only
     * its row, so every caller gets the same object, and a span kept past the next call will have
     * moved.
     */
    private CellSpan spanCell = new CellSpan(0, 0, 1, 2);

    @Override
    public int getColumnCount() {
        return 3;
    }

    // On method rows the first column spans over the second one.
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        // For example, if row 5 is a CallRow, columns 0 and 1 both return the span at row 5
        // covering columns 0–1. Column 2 and rows that are not method rows return null, which
        // means no span.
        if ((columnIndex == COL_NAME || columnIndex == COL_VALUE) && getRowAt(rowIndex) instanceof CallRow) {
            spanCell.setRow(rowIndex);
            return spanCell;
        } else {
            return null;
        }
    }

    public boolean isCellSpanOn() {
        return true;
    }
}

/*
 * Span model for the reference tree table. Rows that are not ReferenceRows, such as message rows,
 * span every column, while reference rows use normal cells. Only MessageRow rows report as
 * expandable.
 */
package com.zendeno.frontend.heapwalker.references2;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.history.table.TreeSpanModel;

public class ReferenceSpanModel extends TreeSpanModel implements SpanModel {
    private CellSpan span;

    public ReferenceSpanModel(ReferenceTableModel owner) {
        super(owner);
        // The width is fixed to the column count at construction.
        span =  new CellSpan(0, 0, 1, owner.getColumnCount());
    }

    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        Row r = getRowAt(rowIndex);
        boolean span = r instanceof ReferenceRow;

        if(!span) {
            // One CellSpan is reused for every call. For 5 columns and row 3 it becomes row 3,
            // column 0, height 1, width 5, and the next call overwrites it.
            this.span.setRow(rowIndex);
            return this.span;
        }
        else
            return null;
    }

    public boolean isCellSpanOn() {
        return true;
    }

    public boolean isRowExpandable(Row row) {
        return row instanceof MessageRow;
    }
}

/*
 * Three-column tree table model in which rows that are TraceItem instances have their name and
 * value cells merged into one span, so a trace's text can run across both columns.
 */
package com.zendeno.frontend.hiddenelements;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.views.analysis.hiddenelements.traces.TraceItem;

public class HiddenElementsModel extends TreeTableModel<Row> implements SpanModel {
	public static final int COLUMN_NAME = 0;
	public static final int COLUMN_VALUE = 1;
	public static final int COLUMN_DETAIL = 2;

    // trace rows span the first two columns
    private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);

    public HiddenElementsModel () {
	}

    @Override
    public int getColumnCount() {
		return 3;
	}

    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
		// A single span object is reused and only its row is changed, so a caller must use the
		// result before the next call. For a trace at row 7, asking for column 1 returns row 7,
		// column 0, one row high and two columns wide.
		if ((columnIndex == COLUMN_NAME || columnIndex == COLUMN_VALUE) && getRowAt(rowIndex) instanceof TraceItem) {
            cellSpan.setRow(rowIndex);
            return cellSpan;
		}
		// The detail column and non-trace rows get no merging.
		return null;
	}

	public boolean isCellSpanOn() {
		return true;
	}
}

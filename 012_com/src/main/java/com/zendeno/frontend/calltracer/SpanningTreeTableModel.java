/*
 * Table model with three fixed columns in which, on every TraceRow row, the tree cell spans the
 * count cell so that method rows draw across both columns.
 */
package com.zendeno.frontend.calltracer;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.view.trace.calltracer.rows.TraceRow;

public class SpanningTreeTableModel extends TreeTableModel implements SpanModel
{
	public static final int COLUMN_TREE = 0;
	public static final int COLUMN_COUNT = 1;
	public static final int COLUMN_TIME = 2;

	private CellSpan span;

	public SpanningTreeTableModel()
	{
		span = new CellSpan(0, 0, 1, 2);
	}

	public int getColumnCount()
	{
		return 3;
	}

	// method rows let the tree column span over the count column
	public CellSpan getCellSpanAt(int i, int j)
	{
		if ((j != COLUMN_TREE && j != COLUMN_COUNT) || !(getRowAt(i) instanceof TraceRow)) {
			return null;
		}
		// One CellSpan, built as row 0, column 0, one row by two columns, is reused and only its
		// row is reset, so a returned span is valid only until the next call.
		span.setRow(i);
		return span;
	}

	public boolean isCellSpanOn()
	{
		return true;
	}
}

/*
 * Holder for the state of a call trace table: the trace group rows, the selected row and an index.
 * CallTraceTable.restoreSelection applies all three in one step.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.views.cpu.calltrace.rows.TraceGroupRow;

import java.util.List;

public class CallTraceSelection
{

	private List<TraceGroupRow> rows;

	private Row selectedRow;

	/**
	 * restoreSelection copies this into the table's restoredIndex. It is not used to choose the
	 * selected row.
	 */
	private int selectedIndex;

	public CallTraceSelection(List<TraceGroupRow> rows, Row selectedRow, int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
		this.rows = rows;
		this.selectedRow = selectedRow;
	}

	public List<TraceGroupRow> getRows()
	{
		return rows;
	}

	public Row getSelectedRow()
	{
		return selectedRow;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

}

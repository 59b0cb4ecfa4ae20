/*
 * Count-or-size table model that reports a size of 0 for every object and gives the first two
 * columns widths of 400 and 200.
 */
package com.zendeno.frontend.heap.views;

import com.zendeno.frontend.table.AbstractTablePanel;
import com.zendeno.frontend.filter.table.CountOrSizeTableModel;

public abstract class SizedTableModel extends CountOrSizeTableModel {
	private static final int COLUMN_0_WIDTH = 400;
	private static final int COLUMN_1_WIDTH = 200;
	
	public SizedTableModel(AbstractTablePanel table) {
		super(table, true);
	}

	@Override
	protected long getObjectSize(Object o) {
		return 0;
	}

	@Override
	protected int getColumnWidth(int col) {
		switch (col) {
		case 0:
			return COLUMN_0_WIDTH;
		case 1:
			return COLUMN_1_WIDTH;
		default:
			return super.getColumnWidth(col);
		}
	}
}

package com.welneria.framework.gui.render;

import com.jidesoft.grid.SortableTableModel;

import javax.swing.table.TableModel;

/**
 * Clicking an unsorted column sorts it ascending; clicking the sorted column
 * reverses its sort order.
 */
public class SortToggleTableModel extends SortableTableModel {
	public SortToggleTableModel(TableModel tableModel) {
		super(tableModel);

		// The requested direction is ignored; the next order depends only on whether the column is
		// already sorted.
		setSortOrderHandler((i, ascending) -> {
			if (!isColumnSorted(i)) {
				// any unsorted column gets an ascending sort
				sortColumn(i, true, true);
			} else {
				// where we're already sorted, we reverse it
				reverseColumnSortOrder(i);
			}
		});
	}
}

/*
 * Holds a heap walker view's column layout: an id array and two arrays of column property rows,
 * one for visible and one for hidden columns. Setters keep the given arrays themselves, so later
 * changes made by the caller show through.
 */
package com.zendeno.frontend.viewstate;

import com.welneria.framework.gui.table.PropertyRows;
import com.zendeno.frontend.views.heapwalker.HeapWalkerState;

public class ColumnState extends HeapWalkerState {
	private int[] ids;
	private PropertyRows[] columns;
	private PropertyRows[] hiddenColumns;

	public int[] getIds() {
		return ids;
	}

	public void setIds(int[] ids) {
		this.ids = ids;
	}

	public PropertyRows[] getColumns() {
		return columns;
	}

	public void setColumns(PropertyRows[] columns) {
		this.columns = columns;
	}

	public PropertyRows[] getHiddenColumns() {
		return hiddenColumns;
	}

	public void setHiddenColumns(PropertyRows[] hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}
}

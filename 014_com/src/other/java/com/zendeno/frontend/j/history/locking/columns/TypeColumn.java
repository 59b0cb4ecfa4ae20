/*
 * Shows the entry's ThreadState, drawn by TypeCellRenderer and sorted with a custom comparison.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.views.common.renderers.TypeCellRenderer;

public class TypeColumn extends AbstractColumn {

	public TypeColumn() {
		super("Type");
	}

	@Override
	public Object getValue(MonitorEntry entry) {
		return entry.getState();
	}

	@Override
	protected ColumnSortType getType() {
		return ColumnSortType.CUSTOM;
	}

	@Override
	protected HighlightTableCellRenderer createRenderer() {
		return new TypeCellRenderer();
	}

	@Override
	protected int getDefaultWidth() {
		return 100;
	}

	@Override
	protected int getRowHeightFactor() {
		return 2;
	}

}

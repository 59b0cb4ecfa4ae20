/*
 * Base for grid columns over DiffView rows: holds the table model that cells read from and turns
 * sorting off.
 */
package com.zendeno.frontend.results.table.column;

import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.view.model.table.ResultsTableModel;
import com.zendeno.frontend.ui.display.grid.ColumnBase;

public abstract class DiffColumn extends ColumnBase<DiffView> {

	private ResultsTableModel view;

	protected DiffColumn(String key, ResultsTableModel view) {
		super(key);
		// Assigned before initialize() so any setup that calls getView() sees the model, not null.
		this.view = view;
		this.initialize();
	}

	@Override
	protected boolean isSortable() {
		return false;
	}

	protected ResultsTableModel getView() {
		return view;
	}

}

/*
 * Wide numeric column whose cells hold each row's absolute Delta from the table model; comparison
 * and summary come from NumericColumn.
 */
package com.zendeno.frontend.results.table.column;

import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.view.model.table.ResultsTableModel;

public class ValueColumn extends NumericColumn {

	public ValueColumn(String key, ResultsTableModel view) {
		super(key, view);
	}

	@Override
	protected Delta computeDelta(DiffView rowData) {
		return getView().getDelta(rowData);
	}

	@Override
	protected int getPreferredWidth() {
		return 400;
	}

	@Override
	protected int getPrecision() {
		return -1;
	}

}

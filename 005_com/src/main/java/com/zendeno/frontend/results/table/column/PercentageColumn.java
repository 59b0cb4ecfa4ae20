/*
 * Column showing each row's percentage difference from the table model, with a renderer that hides
 * both the base value and the absolute delta and uses two-digit precision.
 */
package com.zendeno.frontend.results.table.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.view.model.table.NumericCellRenderer;
import com.zendeno.frontend.comparison.view.model.table.ResultsTableModel;

public class PercentageColumn extends NumericColumn {

	public PercentageColumn(String key, ResultsTableModel view) {
		super(key, view);
	}

	@Override
	protected Delta computeDelta(DiffView rowData) {
		return getView().getPercentDelta(rowData);
	}

	@Override
	protected NumericCellRenderer createRenderer() {
		NumericCellRenderer renderer = super.createRenderer();

		// Set on a fresh renderer from the parent, so other numeric columns keep their defaults.
		renderer.setShowBase(false);
		renderer.setShowDelta(false);

		return renderer;
	}

	@Override
	protected int getPrecision() {
		return 2;
	}

	@Override
	protected SearchCellRenderer getCellRenderer() {
		return createRenderer();
	}

}

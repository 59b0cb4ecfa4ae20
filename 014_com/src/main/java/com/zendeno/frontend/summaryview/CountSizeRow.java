/*
 * Tree row that, for the time column, returns bar values built from the root model's primary value
 * and scale, and leaves every other column to TreeRow.
 */
package com.zendeno.frontend.summaryview;

import com.zendeno.core.calltree.ObjectStats;
import com.zendeno.frontend.table.ColumnDefinition;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TreeRow;
import com.zendeno.frontend.summaryview.columns.TimeColumn;

public class CountSizeRow extends TreeRow {

	public CountSizeRow(Object value, SortableTableModel model) {
		super(value, model);
	}

	@Override
	public Object computeCellValue(ColumnDefinition column) {
		if (column instanceof TimeColumn) {
			// The renderer comes from this row's own model, but value, percent base and scale come
			// from the root model, so nested rows share the top-level scale; the returned object
			// is the renderer's single BarValues instance.
			BarCellRenderer renderer = getTableModel().getCountRenderer();
			fillBarValues(renderer, (CountSizeTableModel) findRootModel());
			return renderer.getValues();
		}

		return super.computeCellValue(column);
	}
	
	public CountSizeTableModel getTableModel() {
		return (CountSizeTableModel) super.getModel();
	}
	
	protected void fillBarValues(BarCellRenderer renderer, CountSizeTableModel model) {
		BarCellRenderer.BarValues values = renderer.getValues();
		values.setValue(model.getPrimaryValue((ObjectStats) getValue()));
		BarCellRenderer source = model.getCountRenderer();
		values.setEnabled(true);
		renderer.setPercentBase(source.getPercentBase());
		// The percent base is set before the scale so the refreshText triggered by setScale
		// measures with the new base.
		renderer.setScale(source.getScale(), 0);
	}

	@Override
	public SortableTableModel getModel() {
		return getTableModel();
	}
	
	
}

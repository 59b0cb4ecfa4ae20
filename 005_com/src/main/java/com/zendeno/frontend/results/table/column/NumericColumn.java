/*
 * Numeric difference column: subclasses supply computeDelta for a row, and each cell or summary
 * request configures the renderer with that Delta before returning it. The summary uses a Delta
 * handed in through setValue rather than one computed from a row. Comparison uses either raw
 * differences or ratios, chosen by the renderer's current display type.
 */
package com.zendeno.frontend.results.table.column;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.results.table.DiffView;
import com.zendeno.frontend.comparison.view.model.table.NumericCellRenderer;
import com.zendeno.frontend.comparison.view.model.table.ResultsTableModel;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.views.options.DifferenceDisplayType;

public abstract class NumericColumn extends DiffColumn {

	/**
	 * Value for the totals row; stays null until setValue is called.
	 */
	private Delta value;

	protected NumericColumn(String key, ResultsTableModel view) {
		super(key, view);
	}

	@Override
	public Object getCellValue(DiffView rowData) {
		NumericCellRenderer renderer = getRenderer();
		// The relative flag is null for cells, while the summary passes FALSE, so the two differ
		// only in that flag.
		return prepareValue(computeDelta(rowData), renderer, renderer.getUnit(), null);
	}

	protected abstract Delta computeDelta(DiffView rowData);

	public void setValue(Delta value) {
		this.value = value;
	}

	@Override
	public Object getSummaryValue() {
		NumericCellRenderer renderer = getRenderer();
		return prepareValue(value, renderer, renderer.getUnit(), Boolean.FALSE);
	}

	@Override
	public TotalMode getTotalMode() {
		return TotalMode.DISPLAY;
	}

	@Override
	public ColumnType getColumnType() {
		return ColumnType.CUSTOM;
	}

	protected NumericCellRenderer createRenderer() {
		return new NumericCellRenderer(getView(), null);
	}

	public NumericCellRenderer getRenderer() {
		return (NumericCellRenderer) getRendererInstance();
	}

	/**
	 * Sets unit, delta and relative flag on the renderer as a side effect and returns the delta
	 * unchanged as the value.
	 */
	protected Object prepareValue(Delta delta, NumericCellRenderer renderer, StatisticsUnit unit, Boolean showBase) {
		renderer.setUnit(unit);
		renderer.setDelta(delta);
		renderer.setRelative(showBase);
		return delta;
	}

	@Override
	public int compare(DiffView entry1, DiffView entry2) {
		DifferenceDisplayType displayType = getRenderer().getDisplayType();
		Delta delta1 = computeDelta(entry1);
		Delta delta2 = computeDelta(entry2);
		switch (displayType) {
		case VALUES:
			return Longs.compare(delta1.getDelta(), delta2.getDelta());
		case PERCENTAGES:
			return Floats.compare(delta1.getRatio(), delta2.getRatio());
		}
		// Reached only for a display type other than VALUES or PERCENTAGES.
		throw new AssertionError(displayType);
	}

	@Override
	protected SearchCellRenderer getCellRenderer() {
		return createRenderer();
	}

}

/*
 * Table column showing an entry's duration, drawn by a duration renderer, at least 100 wide,
 * counted in totals.
 */
package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.filter.DurationCellRenderer;
import com.sylanex.ui.widgets.renderers.CellRenderer;

public class DurationColumn extends MonitorColumn {

	@Override
	public Long getValue(MonitorEntry entry) {
		// The value goes through toDuration, so overriding that one method changes what is shown
		// and totaled, with the long boxed to Long.
		return toDuration(entry);
	}

	public DurationColumn() {
		super("Duration");
	}

	@Override
	protected ColumnType getColumnType() {
		return ColumnType.CUSTOM;
	}

	@Override
	protected CellRenderer createRenderer() {
		return new DurationCellRenderer();
	}

	@Override
	protected int getMinWidth() {
		return 100;
	}

	@Override
	protected int getLineCount() {
		return 2;
	}

	@Override
	public boolean isTotaled() {
		// Marks the column as one whose values are summed.
		return true;
	}

	@Override
	protected long toDuration(MonitorEntry entry) {
		return entry.getDuration();
	}


}

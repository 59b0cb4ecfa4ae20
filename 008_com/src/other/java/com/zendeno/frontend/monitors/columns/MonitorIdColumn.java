package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.table.ColumnType;

/**
 * Integer column with the entry's monitor id, at least 70 wide.
 */
public class MonitorIdColumn extends MonitorColumn {

	public MonitorIdColumn() {
		super("Monitor ID");
	}

	@Override
	public Integer getValue(MonitorEntry entry) {
		// The int id is boxed to Integer for the integer column type.
		return entry.getMonitorId();
	}

	@Override
	protected ColumnType getColumnType() {
		return ColumnType.INTEGER_NUMBER;
	}

	@Override
	protected int getMinWidth() {
		return 70;
	}

}

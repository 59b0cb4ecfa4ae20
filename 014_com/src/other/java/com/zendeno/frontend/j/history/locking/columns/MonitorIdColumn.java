/*
 * Numeric column showing each entry's monitor ID and sorted as an integer.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.table.ColumnSortType;

public class MonitorIdColumn extends AbstractColumn {

	public MonitorIdColumn() {
		super("Monitor ID");
	}

	@Override
	public Integer getValue(MonitorEntry entry) {
		return entry.getMonitorId();
	}

	@Override
	protected ColumnSortType getType() {
		return ColumnSortType.INTEGER_NUMBER;
	}

	@Override
	protected int getDefaultWidth() {
		return 70;
	}

}

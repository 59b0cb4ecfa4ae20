/*
 * Text column showing the monitor's class name, formatted through ColumnFormats with the session's
 * main panel and sorted as a string.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.views.history.ColumnFormats;

public class MonitorClassColumn extends AbstractColumn {

	private SessionFrame context;

	public MonitorClassColumn(SessionFrame context) {
		super("Monitor Class");
		this.context = context;
		// Runs after context is assigned, because getValue reads it.
		initialize();
	}

	@Override
	protected boolean shouldInit() {
		return false;
	}

	@Override
	public String getValue(MonitorEntry entry) {
		return ColumnFormats.formatClassName(context.getMainPanel(), entry);
	}

	@Override
	protected ColumnSortType getType() {
		return ColumnSortType.STRING;
	}

	@Override
	protected int getDefaultWidth() {
		return 150;
	}

	@Override
	protected int getRowHeightFactor() {
		return -1;
	}

}

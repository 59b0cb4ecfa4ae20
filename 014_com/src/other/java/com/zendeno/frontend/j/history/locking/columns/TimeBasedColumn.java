/*
 * Base for columns that show a long taken from each entry, supplied by the subclass. The long is
 * formatted through ColumnFormats.formatTime with the session's main panel. Both columns shown
 * here supply thread IDs as that value.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.views.history.ColumnFormats;

public abstract class TimeBasedColumn extends AbstractColumn {

	private SessionFrame context;

	protected TimeBasedColumn(String name, SessionFrame context) {
		super(name);
		this.context = context;
		// Runs after context is assigned, because formatValue reads it.
		initialize();
	}

	@Override
	protected boolean shouldInit() {
		return false;
	}

	protected abstract long getLongValue(MonitorEntry entry);

	@Override
	protected int getDefaultWidth() {
		return 180;
	}

	@Override
	protected int getRowHeightFactor() {
		return -1;
	}

	/**
	 * The formatted text is also what getValue returns, so with the STRING sort type the rows are
	 * ordered by that text rather than by the number.
	 */
	public String formatValue(MonitorEntry entry) {
		return ColumnFormats.formatTime(context.getMainPanel(), getLongValue(entry), true);
	}

	@Override
	protected ColumnSortType getType() {
		return ColumnSortType.STRING;
	}

	@Override
	protected boolean isStyled() {
		return true;
	}

	@Override
	public Object getValue(Object entry) {
		// Any row that is not a MonitorEntry fails the cast with a ClassCastException.
		return formatValue((MonitorEntry)entry);
	}

}

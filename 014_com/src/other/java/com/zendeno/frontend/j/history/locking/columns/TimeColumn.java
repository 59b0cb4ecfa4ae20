/*
 * Shows each entry's time as a raw Long and leaves the formatting to a DateFormats renderer. The
 * renderer is built with the session context and a millisecond duration unit.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.DurationFormatter;
import com.zendeno.frontend.table.ColumnSortType;
import com.zendeno.frontend.views.common.renderers.DateFormats;

public class TimeColumn extends AbstractColumn {
	
	private SessionFrame context;

	public TimeColumn(SessionFrame context) {
		super("Time");
		this.context = context;
		initialize();
	}
	
	@Override
	protected boolean shouldInit() {
		return false;
	}

	@Override
	public Long getValue(MonitorEntry entry) {
		return entry.getTime();
	}

	@Override
	protected ColumnSortType getType() {
		return ColumnSortType.CUSTOM;
	}

	@Override
	protected HighlightTableCellRenderer createRenderer() {
		// A new renderer is built on every call, and three boolean options are passed through
		// unchanged.
		return new DateFormats(context, true, true, true, DurationFormatter.DurationUnit.MILLISECONDS);
	}

	@Override
	protected int getDefaultWidth() {
		return 150;
	}

	@Override
	protected int getRowHeightFactor() {
        return 3;
    }

}

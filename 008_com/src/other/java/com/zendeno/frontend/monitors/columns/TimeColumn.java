/*
 * Column showing an entry's start time, drawn by a TimeValueFormatter that works in milliseconds
 * and spans three lines.
 */
package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ui.components.TimeUnits;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.views.filter.format.TimeValueFormatter;
import com.sylanex.ui.widgets.renderers.CellRenderer;

public class TimeColumn extends MonitorColumn {

	private MainWindow window;

	public TimeColumn(MainWindow w) {
		super("Time");
		this.window = w;
		// The window is set first because createRenderer passes it to the formatter.
		initialize();
	}

	@Override
	protected boolean needsInit() {
		return false;
	}

	@Override
	public Long getValue(MonitorEntry entry) {
		return entry.getStartTime();
	}

	@Override
	protected ColumnType getColumnType() {
		return ColumnType.CUSTOM;
	}

	@Override
	protected CellRenderer createRenderer() {
		// The boolean flags are passed through unchanged to the formatter.
		return new TimeValueFormatter(window, true, true, true, TimeUnits.Unit.MILLISECONDS);
	}

	@Override
	protected int getMinWidth() {
		return 150;
	}

	@Override
	protected int getLineCount() {
		return 3;
	}

}

/*
 * String column naming an entry's monitor class, formatted by MonitorFormat against the window's
 * main panel.
 */
package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.views.monitors.MonitorFormat;

public class MonitorClassColumn extends MonitorColumn {

	private MainWindow window;

	public MonitorClassColumn(MainWindow w) {
		super("Monitor Class");
		this.window = w;
		// The window is stored before initialize runs, and needsInit returning false leaves
		// initialization to this explicit call.
		initialize();
	}

	@Override
	protected boolean needsInit() {
		return false;
	}

	@Override
	public String getValue(MonitorEntry entry) {
		return MonitorFormat.formatMonitorClass(window.getMainPanel2(), entry);
	}

	@Override
	protected ColumnType getColumnType() {
		return ColumnType.STRING;
	}

	@Override
	protected int getMinWidth() {
		return 150;
	}

	@Override
	protected int getLineCount() {
		return -1;
	}

}

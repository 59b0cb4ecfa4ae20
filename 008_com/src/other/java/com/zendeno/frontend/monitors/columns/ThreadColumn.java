/*
 * Abstract string column for a thread tied to an entry. Each subclass supplies only the thread id,
 * and getValue formats it through MonitorFormat against the window's main panel. The header is
 * bold and the column at least 180 wide.
 */
package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.views.monitors.MonitorFormat;

public abstract class ThreadColumn extends MonitorColumn {

	private MainWindow window;

	protected ThreadColumn(String header, MainWindow w) {
		super(header);
		this.window = w;
		// The window is set before initialize runs, and needsInit returning false leaves
		// initialization to this call.
		initialize();
	}

	@Override
	protected boolean needsInit() {
		return false;
	}

	/**
	 * May return null, and that value is passed straight to the formatter.
	 */
	protected abstract Long getThreadId(MonitorEntry entry);

	@Override
	protected int getMinWidth() {
		return 180;
	}

	@Override
	protected int getLineCount() {
		return -1;
	}

	@Override
	public String getValue(MonitorEntry entry) {
		return MonitorFormat.formatThread(window.getMainPanel2(), getThreadId(entry), true);
	}

	@Override
	protected ColumnType getColumnType() {
		return ColumnType.STRING;
	}

	@Override
	protected boolean usesBoldHeader() {
		return true;
	}

}

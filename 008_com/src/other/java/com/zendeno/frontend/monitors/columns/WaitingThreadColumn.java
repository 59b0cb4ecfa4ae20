package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.MainWindow;

/**
 * Thread column filled from the id of the thread waiting on the entry's monitor.
 */
public class WaitingThreadColumn extends ThreadColumn {

	public WaitingThreadColumn(MainWindow window) {
		super("Waiting Thread", window);
	}

	@Override
	protected Long getThreadId(MonitorEntry entry) {
		return entry.getWaitingThreadId();
	}

}

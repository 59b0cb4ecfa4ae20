package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.MainWindow;

/**
 * Thread column filled from the id of the entry's owning thread.
 */
public class OwningThreadColumn extends ThreadColumn {

	public OwningThreadColumn(MainWindow window) {
		super("Owning Thread", window);
	}

	@Override
	protected Long getThreadId(MonitorEntry entry) {
		return entry.getOwningThreadId();
	}

}

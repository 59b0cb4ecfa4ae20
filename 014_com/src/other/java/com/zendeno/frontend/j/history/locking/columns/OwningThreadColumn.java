/*
 * Gives TimeBasedColumn the owning thread ID to format.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.SessionFrame;

public class OwningThreadColumn extends TimeBasedColumn {

	public OwningThreadColumn(SessionFrame context) {
		super("Owning Thread", context);
	}

	@Override
	protected long getLongValue(MonitorEntry entry) {
		return entry.getOwningThreadId();
	}

}

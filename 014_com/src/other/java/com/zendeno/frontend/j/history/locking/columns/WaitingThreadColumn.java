/*
 * Gives TimeBasedColumn the waiting thread ID to format.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.SessionFrame;

public class WaitingThreadColumn extends TimeBasedColumn {

	public WaitingThreadColumn(SessionFrame context) {
		super("Waiting Thread", context);
	}

	@Override
	protected long getLongValue(MonitorEntry entry) {
		return entry.getWaitingThreadId();
	}

}

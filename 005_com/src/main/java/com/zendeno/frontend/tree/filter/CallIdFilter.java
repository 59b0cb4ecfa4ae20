/*
 * Hides events whose timestamp equals the stored call id. Two filters are equal when they hold the
 * same id.
 */
package com.zendeno.frontend.tree.filter;

import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.MonitorEvent;

public class CallIdFilter implements HiddenElementFilter {

	private long callId;

	public CallIdFilter(long callId) {
		this.callId = callId;
	}

	public long getCallId() {
		return callId;
	}

	@Override
	public boolean matches(MonitorEvent event, SnapshotView snapshot) {
		// The stored id is compared with the event's timestamp, which TraceMethodRow also uses as
		// its call id.
		return event.getTimestamp() == callId;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CallIdFilter)) {
			return false;
		}
		CallIdFilter other = (CallIdFilter) obj;
		return callId == other.callId;
	}

}

/*
 * Matches events whose object id equals the stored key. Two filters are equal when they hold the
 * same key.
 */
package com.zendeno.frontend.tree.filter;

import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.MonitorEvent;

public class NodeKeyFilter implements HiddenElementFilter {

	private long key;

	public NodeKeyFilter(long key) {
		this.key = key;
	}

	public long getKey() {
		return key;
	}

	@Override
	public boolean matches(MonitorEvent event, SnapshotView snapshot) {
		// TraceGroupRow builds this filter from a thread id, so for those rows each event's object
		// id is compared with that thread id.
		return event.getObjectId() == key;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NodeKeyFilter)) {
			return false;
		}
		NodeKeyFilter other = (NodeKeyFilter) obj;
		return key == other.key;
	}

}

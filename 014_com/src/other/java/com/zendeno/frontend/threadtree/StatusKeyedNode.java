/*
 * Aggregated-node key that also compares thread status, so two keys with the same aggregation
 * level but different statuses are unequal. hashCode mixes the status in as 31 times the parent
 * hash plus the status hash.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.frontend.views.tree.calltree.nodes.AggregatedNode;

public class StatusKeyedNode extends AggregatedNode {
	private ThreadStatus2 status;

	public StatusKeyedNode(AggregationLevel aggregationLevel, ThreadStatus2 status) {
		super(aggregationLevel);
		this.status = status;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		// The cast relies on super.equals having already rejected objects of other classes.
		StatusKeyedNode that = (StatusKeyedNode) obj;
		if (this.status != that.status)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + status.hashCode();
	}
}

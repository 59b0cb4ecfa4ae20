/*
 * Pairs a response listener with an order number. Items sort by order, lowest first, while
 * equality uses the listener's identity and hashing its hashCode, so two items with one listener
 * but different orders are equal yet do not compare as 0.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.event.ResponseListener;

class PrioritizedItem implements Comparable {
	private ResponseListener task;
	private int order;

	PrioritizedItem(ResponseListener task, int order) {
		this.task = task;
		this.order = order;
	}

	public ResponseListener getTask() {
		return this.task;
	}

	public int getOrder() {
		return this.order;
	}

	public int compareOrder(PrioritizedItem other) {
		// Plain subtraction: order 2 against 5 gives -3, so the order-2 item sorts first.
		return this.order - other.order;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other != null && this.getClass() == other.getClass()) {
			PrioritizedItem item = (PrioritizedItem)other;
			return this.task == item.task;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.task.hashCode();
	}

	@Override
	public int compareTo(Object other) {
		return this.compareOrder((PrioritizedItem)other);
	}
}

/*
 * Exposes a node's time and count deltas; bar length reads the time delta.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.frontend.f.b.aggregation.ValueDelta;

public interface DeltaSource {
	ValueDelta getTimeDelta();

	ValueDelta getCountDelta();
}

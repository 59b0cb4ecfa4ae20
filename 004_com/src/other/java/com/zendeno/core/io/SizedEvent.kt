/*
 * Adds a fixed integer weight to a probe event; ThroughputAggregator sums this weight into its
 * per-second telemetry.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

public abstract class SizedEvent(
    payload: String,
    frameTree: CallTreeNode2?,
    startTime: Long,
    threadId: Long,
    duration: Long,
    private val weight: Int
) : ProbeEvent(payload, frameTree, startTime, threadId, duration) {

    public override fun getWeight(): Int {
        return weight
    }
}

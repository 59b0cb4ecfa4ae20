/*
 * A sized event whose kind is always 10, which ThroughputAggregator counts in its second count and
 * weight slots.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

public class FileEvent(
    payload: String,
    frameTree: CallTreeNode2?,
    startTime: Long,
    threadId: Long,
    duration: Long,
    weight: Int
) : SizedEvent(payload, frameTree, startTime, threadId, duration, weight) {

    public override fun getKind(): Int {
        return 10
    }
}

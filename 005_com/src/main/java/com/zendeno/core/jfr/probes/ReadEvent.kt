/*
 * A read I/O event; type id 11 sends it to the read slots in IoEventAggregator.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

class ReadEvent(
    name: String,
    stack: CallTreeNode2?,
    threadId: Long,
    startTime: Long,
    duration: Long,
    bytes: Int
) : IoProbeEvent(name, stack, threadId, startTime, duration, bytes) {
    override fun getTypeId() = 11
}

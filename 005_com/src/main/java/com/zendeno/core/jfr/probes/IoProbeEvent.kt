/*
 * Adds a byte count to a timed probe event; it is reported as the event size, which
 * IoEventAggregator sums per second.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

abstract class IoProbeEvent(
    name: String,
    stack: CallTreeNode2?,
    threadId: Long,
    startTime: Long,
    duration: Long,
    private val bytes: Int
) : TimedProbeEvent(name, stack, threadId, startTime, duration) {
    override fun getSize(): Int = bytes
}

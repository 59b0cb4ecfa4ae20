/*
 * A write I/O event; type id 10, like any id other than 11, sends it to the write slots.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

class WriteEvent(
    name: String,
    stack: CallTreeNode2?,
    threadId: Long,
    startTime: Long,
    duration: Long,
    bytes: Int
) : IoProbeEvent(name, stack, threadId, startTime, duration, bytes) {
    override fun getTypeId() = 10
}

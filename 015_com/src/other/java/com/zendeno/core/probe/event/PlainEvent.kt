/*
 * Probe event that passes 0 as the lock object and null as the last ProbeEvent argument; it
 * reports type id 12.
 */
package com.zendeno.core.probe.event

import com.zendeno.core.model.CallTreeNode2 as CallTree

class PlainEvent(payload: String, callTree: CallTree?,
                 startTime: Long,
                 endTime: Long,
                 threadId: Int) :
    ProbeEvent(payload, callTree, startTime, endTime, 0, threadId, null) {

    override fun getTypeId() = 12
}

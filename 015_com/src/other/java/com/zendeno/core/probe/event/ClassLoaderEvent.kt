/*
 * Probe event for class loader activity; it passes every value, including the initiating class
 * loader name, to ProbeEvent and reports type id 10.
 */
package com.zendeno.core.probe.event

import com.zendeno.core.model.CallTreeNode2 as CallTree

class ClassLoaderEvent(
    payload: String,
    callTree: CallTree?,
    startTime: Long,
    endTime: Long,
    originalLockObject: Long,
    threadId: Int,
    initiatingClassLoader: String
) :
    ProbeEvent(
        payload,
        callTree,
        startTime,
        endTime,
        originalLockObject,
        threadId,
        initiatingClassLoader
    ) {

    override fun getTypeId() = 10
}

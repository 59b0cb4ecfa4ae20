package com.zendeno.core.comm.responses

import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.snapshot.ProfilingData

/**
 * Answer to PAYLOAD_CALLTREE_UPDATE: the call tree of the events of one probe; node values are
 * the event durations, counts the numbers of events.
 */
class PayloadCallTreeResponse(val probeName: String, val rootNode: CallTreeNode2) : ProfilingData() {
    override fun isRequest(): Boolean = false

    override fun expectsResponse(): Boolean = false
}

/*
 * Acts as the listener sent with an allocation request. When a session event arrives, it passes
 * the allocation tree and the stored request to the callback. Events whose response is another
 * type are ignored.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.core.config.data.AllocationResponse
import com.zendeno.core.config.listener.CommandPayload
import com.zendeno.core.config.listener.SessionEvent
import com.zendeno.core.config.request.RequestParameters
import com.zendeno.core.config.request.alloc.AllocationRequest
import com.zendeno.core.heap2.CallTreeNode2

/**
 * 代表在发送 “AllocationRequest” 后，接收从 Agent 返回的 “AllocationResponse”，并将其转交给调用方提供的 callback
 */
class AllocationEventListener(
    private val callback: (CallTreeNode2, RequestParameters<*>) -> Unit,
    private val request: AllocationRequest
) : CommandPayload {
    override fun comEventRaised(event: SessionEvent) {
        val response = event.response()
        if (response is AllocationResponse) {
            // The parameters passed on are the same request object this listener was built with,
            // not anything read from the event.
            callback(response.allocationTree(), request)
        }
    }
}

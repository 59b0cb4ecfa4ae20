/*
 * Acts as the listener sent with a CPU tree request. It unwraps a CallStackResponse from each
 * session event and passes its call tree, together with the stored request, to the callback.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.core.config.data.CallStackResponse
import com.zendeno.core.config.listener.CommandPayload
import com.zendeno.core.config.listener.SessionEvent
import com.zendeno.core.config.request.CpuTreeRequest
import com.zendeno.core.config.request.RequestParameters
import com.zendeno.core.heap2.CallTreeNode2

/**
 * 代表在发送 “CpuTreeRequest” 后，接收从 Agent 返回的 “CallStackResponse”，并将其转交给调用方提供的 callback
 */
class CallStackEventListener(
    private val callback: (CallTreeNode2, RequestParameters<*>) -> Unit,
    private val request: CpuTreeRequest
) : CommandPayload {

    override fun comEventRaised(event: SessionEvent) {
        val response = event.response() // 从事件中取出 Agent 返回的响应对象
        // Any other response type is dropped with no callback and no error, so the caller is never
        // told.
        if (response is CallStackResponse) {
            callback(response.callStackTree(), request)  // 传递给调用方 callback
        }
    }
}

/*
 * Acts as the listener sent with a probe call-tree update request. It forwards the updated tree
 * and the original request to the callback, and ignores any event whose response is not a
 * CallStackUpdateResponse.
 */
package com.zendeno.frontend.datarequest

import com.zendeno.core.config.data.CallStackUpdateResponse
import com.zendeno.core.config.listener.CommandPayload
import com.zendeno.core.config.listener.SessionEvent
import com.zendeno.core.config.request.CallTreeUpdateRequest
import com.zendeno.core.config.request.RequestParameters
import com.zendeno.core.heap2.CallTreeNode2

/**
 * 代表在发送 “CallTreeUpdateRequest” 后，接收从 Agent 返回的 “CallStackUpdateResponse”，并将其转交给调用方提供的 callback
 */
class CallStackUpdateListener(
    private val callback: (CallTreeNode2, RequestParameters<*>) -> Unit,
    private val request:CallTreeUpdateRequest
) :  CommandPayload {

    /**
     * Runs once per raised event, so if several events carry a CallStackUpdateResponse, the
     * callback fires once for each of them.
     */
    override fun comEventRaised(event: SessionEvent) {
        // 1) 取出 SessionEvent 中的响应对象
        val response = event.response()

        // 2) 仅处理 CallStackUpdateResponse 类型
        if (response is CallStackUpdateResponse) {
            // 3) 获取更新后的调用树并回调给前端（带上原始请求参数）
            callback(response.callStackTree(), request)
        }
    }
}

package com.zendeno.frontend.datarequest

import com.zendeno.agent.protocol.AgentChannel
import com.zendeno.core.heap2.CallTreeNode2
import com.zendeno.integrations.commands.DataRequestCommand

/**
 * 前端处理器接口
 */
interface FrontendHandler {
    /**
     * 处理数据请求
     */
    fun handleRequest(command: DataRequestCommand, payload: Any, channel: AgentChannel, callTree: CallTreeNode2)

    /**
     * 处理探针
     */
    fun handleProbe(probeName: String)
}

package com.zendeno.frontend.ide

import com.zendeno.agent.io.ObjectReadable as AgentMessage
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.integrations.commands.DataRequestCommand

interface FrontendHandler {

    /**
     * Called on the agent callback thread before the probe graph is built; exceptions from it are
     * printed and then ignored.
     */
    fun onProbeSelected(probeName: String)

    /**
     * Receives the graph built for a request together with the parameters
     * and the call tree it was built from.
     */
    fun onGraphReady(
        dataRequestCommand: DataRequestCommand,
        graph: Any,
        commandParameters: AgentMessage,
        callTree: CallTree,
    )

}

/*
 * Call-graph variant for the callers of a method: it uses incoming edges, labels them "incoming
 * call" or "incoming calls", and ties to the backtraces analysis and the ZendeNo.IncomingCalls
 * action id.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.commands.AnalysisType
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodNode

class IncomingCallsGraph(methodNode: MethodNode<MethodDescriptor>) : AbstractCallGraph(methodNode) {

    override val direction: EdgeDirection
        get() = EdgeDirection.INCOMING

    override fun getLabel(plural: Boolean): String {
        return if (plural) "incoming calls" else "incoming call"
    }

    override val analysisType: AnalysisType
        get() = AnalysisType.BACKTRACES
    override val actionId: String
        get() = "ZendeNo.IncomingCalls"
}

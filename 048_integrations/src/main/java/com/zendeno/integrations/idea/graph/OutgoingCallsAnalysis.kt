/*
 * Sets up the call graph to follow edges that start at the method, labeled as outgoing calls, and
 * can add a row for the method's own time.
 */
package com.zendeno.integrations.idea.graph

import com.zendeno.integrations.commands.AnalysisType
import com.zendeno.integrations.data.MethodDescriptor
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodNode

class OutgoingCallsAnalysis(methodNode: MethodNode<MethodDescriptor>) : AbstractCallGraph(methodNode) {
    override val direction: EdgeDirection
        get() = EdgeDirection.OUTGOING

    override fun getLabel(plural: Boolean): String = if (plural) "outgoing calls" else "outgoing call"

    override val analysisType: AnalysisType
        get() = AnalysisType.CUMULATED_OUTGOING

    override val actionId: String
        get() = "ZendeNo.OutgoingCalls"

    /**
     * Adds a synthetic anchor only when self value is positive: a SELF node on an edge from the
     * method to itself, carrying its self value and count, which the list renders as "<self
     * time>".
     */
    override fun addSelfAnchor(methodEdgeAnchors: MutableList<MethodEdgeAnchor>) {
        val methodNode = this.methodNode
        if (methodNode.selfValue > 0) {
            val selfNode = MethodNode<MethodDescriptor>(MethodDescriptor.SELF)
            val selfEdge = MethodEdge(methodNode, methodNode, 0.toShort())
            selfEdge.value = methodNode.selfValue
            selfEdge.count = methodNode.count
            val selfAnchor = MethodEdgeAnchor(selfNode, selfEdge)
            methodEdgeAnchors.add(selfAnchor)
        }
    }
}

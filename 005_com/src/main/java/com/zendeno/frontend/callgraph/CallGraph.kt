/*
 * A method graph that also keeps the lookup of nodes by method key, the thread filters, the
 * removal plan, the originating request and the call tree root it was built from.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.core.calltree.request.TrackingRequest
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.MethodDescriptor2
import com.zendeno.core.model.ThreadRecord
import com.zendeno.frontend.noderemoval.RemovalPlan
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

class CallGraph(nodes: List<MethodNode<MethodDescriptor2>>, edges: List<MethodEdge<MethodDescriptor2>>,
                val nodesById: TLongObjectMap<MethodNode<MethodDescriptor2>>,
                val filters: Set<ThreadRecord?>?, val context: RemovalPlan,
                val source: TrackingRequest<*>, val root: CallTreeNode2) : MethodGraph<MethodDescriptor2>(nodes, edges) {

    /**
     * Returns a plain MethodGraph over the same nodes and edges, without those extras.
     */
    fun toGraph(): MethodGraph<MethodDescriptor2> {
        return MethodGraph(nodes, edges)
    }
}

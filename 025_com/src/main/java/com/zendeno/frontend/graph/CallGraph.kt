/*
 * Bundles a method graph with the context it was built from: the node lookup by CallNode id, the
 * optional id set, the filter settings, the request parameters and the call tree.
 */
package com.zendeno.frontend.graph

import com.zendeno.core.calltree.CallNode
import com.zendeno.core.calltree.CallTree
import com.zendeno.core.jfr.request.CommandParameters
import com.zendeno.frontend.views.settings.graph.filter.FilterConfig
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

class CallGraph(
    nodes: List<MethodNode<CallNode>>,
    edges: List<MethodEdge<CallNode>>,
    val nodeMap: TLongObjectMap<MethodNode<CallNode>>,
    val ids: Set<Long>?,
    val removeConfig: FilterConfig,
    val parameters: CommandParameters<*>,
    val callTree: CallTree
) : MethodGraph<CallNode>(nodes, edges) {
    /**
     * Builds a new MethodGraph from the same node and edge lists, leaving the extra context
     * behind.
     */
    fun toPlainGraph(): MethodGraph<CallNode> {
        return MethodGraph<CallNode>(nodes, edges)
    }
}

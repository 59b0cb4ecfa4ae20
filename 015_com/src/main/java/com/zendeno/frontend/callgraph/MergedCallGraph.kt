/*
 * Wraps the method graph built by buildGraph together with its inputs: a map from method id to
 * node, the optional node id set, the removal selection, the request and the call tree. copy drops
 * those extras and returns a plain MethodGraph built from the same nodes and edges.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.core.calltree.CallTree
import com.zendeno.core.model.MethodDescriptor2 as MethodDesc
import com.zendeno.core.request.RequestSpec
import com.zendeno.frontend.removal.RemovalSelection
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

class MergedCallGraph(
    nodes: List<MethodNode<MethodDesc>>,
    edges: List<MethodEdge<MethodDesc>>,
    val nodeMap: TLongObjectMap<MethodNode<MethodDesc>>,
    val nodeIds: Set<Long>?,
    val removeConfig: RemovalSelection,
    val parameters: RequestSpec<*>,
    val callTree: CallTree
) : MethodGraph<MethodDesc>(nodes, edges) {
    // 只带节点和边的普通图
    fun copy(): MethodGraph<MethodDesc> {
        return MethodGraph(this.nodes, this.edges)
    }
}

/*
 * Extends a method graph with the node map, selected node ids, removal config, request and call
 * tree it was built from, so later steps can reach them beside the nodes and edges.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.core.calltree.CallTreeNode
import com.zendeno.core.calltree.MethodInfo2
import com.zendeno.core.recording.ProfileRequest
import com.zendeno.frontend.views.tree.model.calltree2.TreeNodeModel
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

class CallGraph(
    nodes: List<MethodNode<MethodInfo2>>,
    edges: List<MethodEdge<MethodInfo2>>,
    val nodeMap: TLongObjectMap<MethodNode<MethodInfo2>>,
    val nodeIds: Set<Long>?,
    val removeConfig: TreeNodeModel,
    val parameters: ProfileRequest,
    val callTree: CallTreeNode): MethodGraph<MethodInfo2>(nodes, edges)
{
    /**
     * Builds a plain MethodGraph over the same nodes and edges, without the extra fields.
     */
    fun toGraph() = MethodGraph<MethodInfo2>(nodes, edges)
}

/*
 * Method graph returned by the call-graph builder that also keeps the id-to-node map, the
 * node-kind set, the column settings and view it was built for, and the tree it came from.
 * toMethodGraph drops these extras and returns a plain graph built from its nodes and edges.
 */
package com.zendeno.frontend.callgraph

import com.zendeno.core.heap.CallInfo
import com.zendeno.core.heap.CallTreeNode
import com.zendeno.core.heap.ThreadSnapshot
import com.zendeno.core.model.views.ViewSettings
import com.zendeno.frontend.removal.ColumnSet
import com.zendeno.integrations.data.MethodEdge
import com.zendeno.integrations.data.MethodGraph
import com.zendeno.integrations.data.MethodNode
import gnu.trove.map.TLongObjectMap

class CallGraph internal constructor(
        nodes: List<MethodNode<CallInfo>>,
        edges: List<MethodEdge<CallInfo>>,
        val nodesById: TLongObjectMap<MethodNode<CallInfo>>,
        val nodeKinds: Set<ThreadSnapshot>?,
        val settings: ColumnSet,      // settings that this graph was built for
        val view: ViewSettings<*>,
        val rootNode: CallTreeNode    // the root node that this graph was built from

) : MethodGraph<CallInfo>(nodes, edges) {

    internal fun toMethodGraph(): MethodGraph<CallInfo> = MethodGraph(nodes, edges)
}

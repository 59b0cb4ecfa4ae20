/*
 * Holds a call graph as serialized node and edge lists. A node's own edge list is not serialized,
 * so postProcessCreation rebuilds those links once the graph exists.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.PostProcessable
import com.zendeno.integrations.commands.Serialize

@Serialize
open class MethodGraph<T : Any>(@Serialize val nodes: List<MethodNode<T>>, @Serialize val edges: List<MethodEdge<T>>) : PostProcessable {
    @Suppress("UNUSED")
    private constructor() : this(emptyList(), emptyList())

    override fun toString(): String {
        return "MethodGraph(nodes=${nodes.joinToString("\n")}\n\nedges=${edges.joinToString("\n")})"
    }

    override fun postProcessCreation() {
        // Each edge is added to both its caller's and its callee's list, so a self-call edge
        // appears twice in that node's list.
        edges.forEach { edge ->
            edge.startNode.edges += edge
            edge.endNode.edges += edge
        }
    }
}

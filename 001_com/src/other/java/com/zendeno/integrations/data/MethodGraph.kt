/*
 * Holds a serializable graph of method nodes and edges, with an explicit step that connects each
 * edge to its endpoint nodes.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
open class MethodGraph<T>(
    @Serialize @ProtoNumber(1) val nodes: List<MethodNode<T>>,
    @Serialize @ProtoNumber(2) val edges: List<MethodEdge<T>>
) {
    // Creates an empty graph
    private constructor() : this(listOf(), listOf())

    /**
     * Nodes only know their edges once this runs, since the constructor does not call it; each
     * edge is added to both its start and end node.
     */
    fun postProcessCreation() {
        edges.forEach {
            it.startNode.edges.add(it)
            it.endNode.edges.add(it)
        }
    }

    override fun toString(): String {
        return "MethodGraph(nodes=$nodes, edges=$edges)"
    }
}

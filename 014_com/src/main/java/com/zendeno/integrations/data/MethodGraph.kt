/*
 * Holds a method call graph as lists of nodes and edges. After creation, postProcessCreation links
 * each edge into its endpoint nodes' edge lists, which MethodNode does not serialize.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.PostProcessable
import com.zendeno.integrations.commands.Serialize

@Serialize
public open class MethodGraph<T : Any>(
        @Serialize
        public val nodes: List<MethodNode<T>>,
        @Serialize
        public val edges: List<MethodEdge<T>>
) : PostProcessable {
    override fun toString(): String {
        return "MethodGraph(nodes=${nodes.joinToString("\n")}\n\nedges=${edges.joinToString("\n")})"
    }

    /**
     * Each call appends again, so running it twice duplicates entries. An edge whose start and end
     * are the same node is added to that node's list twice.
     */
    override fun postProcessCreation() {
        for (edge in edges) {
            edge.startNode.edges.add(edge)
            edge.endNode.edges.add(edge)
        }
    }

    private constructor() : this(emptyList(), emptyList())
}

public val emptyMethodGraph: MethodGraph<Any> = MethodGraph(emptyList(), emptyList())

public val unknownMethodName: MethodNode<MethodDescriptor> =
        MethodNode(MethodDescriptor.UNKNOWN)

/*
 * Records a call relation between two MethodNodes at a source line, with a call count, an
 * accumulated value and optional algoData. Edges are merged with += and compared only by their
 * endpoints.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

@Serialize
public class MethodEdge<T : Any>(
        @Serialize
        public val startNode: MethodNode<T>,
        @Serialize
        public val endNode: MethodNode<T>,
        @Serialize
        public val lineNumber: Short
) {
    @Serialize
    public var count: Long = 0
    @Serialize
    public var value: Long = 0
    public var algoData: Any? = null

    /**
     * Merging adds the counters, so counts 3 and 5 give 8. algoData keeps this edge's non-null
     * value and adopts the other edge's only when this one is null.
     */
    public operator fun plusAssign(methodEdge: MethodEdge<T>) {
        count += methodEdge.count
        value += methodEdge.value
        if (algoData == null && methodEdge.algoData != null) algoData = methodEdge.algoData
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as MethodEdge<*>

        // Only the endpoints decide equality, so edges with different line numbers or totals are
        // equal. hashCode below uses the same two fields.
        if (startNode != (other as MethodEdge<*>).startNode) return false
        if (endNode != (other as MethodEdge<*>).endNode) return false

        return true
    }

    override fun hashCode(): Int {
        return 31 * startNode.hashCode() + endNode.hashCode()
    }

    override fun toString(): String {
        return "Edge(startNode=$startNode, endNode=$endNode, count=$count, value=$value)"
    }

    @Suppress("UNCHECKED_CAST")
    private constructor() : this(unknownMethodName as MethodNode<T>, unknownMethodName as MethodNode<T>, 0)
}

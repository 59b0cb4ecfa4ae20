/*
 * Records a call edge between two method nodes at a line number, with serialized count and value
 * totals and an unserialized algoData slot. Equality and hashing use only the two end nodes, so
 * line number and totals play no part in matching edges.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

@Serialize
class MethodEdge<T : Any>(@Serialize val startNode: MethodNode<T>, @Serialize val endNode: MethodNode<T>, @Serialize val lineNumber: Short) {
    @Serialize var count: Long = 0
    @Serialize var value: Long = 0
    var algoData: Any? = null

    private constructor() : this(unknownMethodName as MethodNode<T>, unknownMethodName as MethodNode<T>, 0)

    /**
     * Adds the other edge's totals to this one; for example, counts 3 and 2 give 5. algoData is
     * copied only when this edge has none, so the first non-null value is kept.
     */
    operator fun plusAssign(methodEdge: MethodEdge<T>) {
        count += methodEdge.count
        value += methodEdge.value
        if (algoData == null && methodEdge.algoData != null) {
            algoData = methodEdge.algoData
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MethodEdge<*>

        if (startNode != other.startNode) return false
        if (endNode != other.endNode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startNode.hashCode()
        result = 31 * result + endNode.hashCode()
        return result
    }

    override fun toString() = "Edge(startNode=$startNode, endNode=$endNode, count=$count, value=$value)"
}

package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

/**
 * An edge in the [MethodGraph].
 *
 * @param startNode Caller
 * @param endNode   Callee
 * @param lineNumber Line number in the startNode where endNode is called.
 */
@Serialize
class MethodEdge<T : Any>(@Serialize val startNode: MethodNode<T>, @Serialize val endNode: MethodNode<T>, @Serialize val lineNumber: Short) {
    @Suppress("UNUSED")
    private constructor() : this(unknownMethodName as MethodNode<T>, unknownMethodName as MethodNode<T>, 0)

    @Serialize
    var count: Long = 0L

    @Serialize
    var value: Long = 0L

    /** Arbitrary additional data for graph algorithms. */
    var algoData: Any? = null

    operator fun plusAssign(methodEdge: MethodEdge<T>) {
        count += methodEdge.count
        value += methodEdge.value
        if (algoData == null && methodEdge.algoData != null) algoData = methodEdge.algoData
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

    override fun toString(): String {
        return "Edge(startNode=$startNode, endNode=$endNode, count=$count, value=$value)"
    }
}

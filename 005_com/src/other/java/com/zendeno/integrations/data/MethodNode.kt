/*
 * Wraps a descriptor of type T with serialized count, value and selfValue totals. It also keeps an
 * edge list that is not serialized. Equality and hashing depend only on the descriptor, so two
 * nodes for the same method match whatever their totals.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.Serialize

@Serialize
class MethodNode<T : Any>(@Serialize @MethodDescField val methodDescriptor: T) {
    @Serialize var count: Long = 0
    @Serialize var value: Long = 0
    @Serialize var selfValue: Long = 0
    /**
     * Starts empty and is filled by MethodGraph.postProcessCreation with both outgoing and
     * incoming edges.
     */
    val edges = mutableListOf<MethodEdge<T>>()

    private constructor() : this(MethodDescriptor.UNKNOWN as T)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MethodNode<*>

        if (methodDescriptor != other.methodDescriptor) return false

        return true
    }

    override fun hashCode(): Int {
        return methodDescriptor.hashCode()
    }

    override fun toString() =
        "Node(methodDescriptor=$methodDescriptor, count=$count, value=$value, selfValue=$selfValue)"
}

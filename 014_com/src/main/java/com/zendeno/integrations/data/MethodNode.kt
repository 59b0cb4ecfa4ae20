/*
 * Wraps a method descriptor of any type with a call count, a total value and a self value.
 * Equality and hashing use only the descriptor, so counters and edges never affect lookups.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.MethodDescField
import com.zendeno.integrations.commands.Serialize

@Serialize
public class MethodNode<T : Any>(
        @MethodDescField
        @Serialize
        public val methodDescriptor: T
) {
    @Serialize
    public var count: Long = 0
    @Serialize
    public var value: Long = 0
    @Serialize
    public var selfValue: Long = 0
    /**
     * This list is not serialized. It starts empty and MethodGraph.postProcessCreation fills it
     * with the edges that start or end here.
     */
    public val edges: MutableList<MethodEdge<T>> = mutableListOf()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as MethodNode<*>

        if (methodDescriptor != (other as MethodNode<*>).methodDescriptor) return false

        return true
    }

    override fun hashCode(): Int {
        return methodDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Node(methodDescriptor=$methodDescriptor, count=$count, value=$value, " +
                "selfValue=$selfValue)"
    }

    /**
     * The erased cast cannot fail here, and a type mismatch would surface only where
     * methodDescriptor is read as T.
     */
    @Suppress("UNCHECKED_CAST")
    private constructor() : this(MethodDescriptor.UNKNOWN as T)
}

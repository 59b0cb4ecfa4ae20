package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

/**
 * Represents a removal filter
 */
@Serialize
data class RemovalEntry(
    @Serialize val methodDescriptor: MethodDescriptor,
    @Serialize val isSubtree: Boolean = false,
    @Serialize(4) val removalScope: String? = null,
) {

    /**
     * This is a no-args constructor for deserialization purposes
     */
    @Suppress("UNUSED")
    private constructor() : this(MethodDescriptor.UNKNOWN, false, null)
}

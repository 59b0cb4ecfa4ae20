package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

/**
 * Descriptor for removing a call tree node.
 *
 * @property methodDescriptor the [MethodDescriptor].
 * @property isSubtree whether the subtree of the node should be removed.
 * @property removalScope the removal scope; may be null.
 */
@Serialize
data class RemovalEntry(
        @Serialize val methodDescriptor: MethodDescriptor,
        @Serialize val isSubtree: Boolean,
        @Serialize(4) val removalScope: String? = null) {

    /**
     * Uses MethodDescriptor.UNKNOWN as a placeholder because the descriptor cannot be null.
     */
    private constructor() : this(MethodDescriptor.UNKNOWN, false, null)
}

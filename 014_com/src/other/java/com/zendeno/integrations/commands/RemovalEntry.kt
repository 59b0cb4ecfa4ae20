/*
 * Serializable pair of a method descriptor and a subtree flag.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

/**
 * Data class equality compares both fields, so one descriptor with different flags makes two
 * distinct entries.
 */
@Serialize
data class RemovalEntry(
    @Serialize val methodDescriptor: MethodDescriptor,
    @Serialize val isSubtree: Boolean,
) {
    private constructor() : this(MethodDescriptor.UNKNOWN, false)
}

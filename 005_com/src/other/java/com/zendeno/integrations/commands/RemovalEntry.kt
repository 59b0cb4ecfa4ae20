/*
 * Records discarded data for one method and whether its subtree went too; removalScope, marked
 * since = 4, defaults to null.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.data.MethodDescriptor

/**
 * Data structure describing discarded data.
 */
@Serialize
data class RemovalEntry(@Serialize val methodDescriptor: MethodDescriptor,
                        @Serialize val isSubtree: Boolean,
                        @Serialize(since = 4) val removalScope: String? = null) {

    /**
     * Serializer constructor using MethodDescriptor.UNKNOWN, false and a null scope.
     */
    @UtilityConstructor
    private constructor() : this(MethodDescriptor.UNKNOWN, false, null)

}

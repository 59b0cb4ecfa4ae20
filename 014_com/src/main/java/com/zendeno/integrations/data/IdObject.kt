/*
 * Base class for records identified by a serialized id: two instances are equal only when they
 * have the same runtime class and the same id.
 */
package com.zendeno.integrations.data

import com.zendeno.integrations.commands.Serialize

public abstract class IdObject(
        @Serialize
        public val id: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requiring the exact class keeps a MethodDescriptor and a ClassDescriptor that share id 0
        // unequal.
        if (other?.javaClass != javaClass) return false
        other as IdObject

        if (id != (other as IdObject).id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}

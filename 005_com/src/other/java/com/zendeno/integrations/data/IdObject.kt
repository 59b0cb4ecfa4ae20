/*
 * Gives serializable objects an id-based identity: two instances are equal when they share the
 * exact runtime class and id.
 */
package com.zendeno.integrations.data

import kotlinx.serialization.Serializable

@Serializable
abstract class IdObject {
    abstract val id: Long

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other?.javaClass == javaClass && this.id == (other as IdObject).id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}

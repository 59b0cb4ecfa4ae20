/*
 * Serializable sealed interface; implementers report not large unless they override isLarge.
 */
package com.zendeno.integrations.commands

import kotlinx.serialization.Serializable

@Serializable
sealed interface SerializationData {
    fun isLarge(): Boolean = false
}

/*
 * Adds a getOrPut helper to Trove long-keyed maps, matching Kotlin's MutableMap.getOrPut.
 */
package com.zendeno.frontend.graph

import gnu.trove.map.TLongObjectMap

inline fun <V> TLongObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V): V {
    val value = get(key)
    // A key mapped to null counts as missing, so its value is replaced.
    return if (value == null) {
        val answer = defaultValue()
        put(key, answer)
        answer
    } else {
        value
    }
}

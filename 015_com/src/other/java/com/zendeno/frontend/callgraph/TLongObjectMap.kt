/*
 * Adds getOrPut to Trove long-keyed maps; a key stored with a null value counts as absent and is
 * overwritten.
 */
package com.zendeno.frontend.callgraph

import gnu.trove.map.TLongObjectMap

inline fun <V> TLongObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V):V {
    val value = this[key]
    return if (value == null) {
        val answer = defaultValue()
        this.put(key, answer)
        answer
    } else {
        value
    }
}

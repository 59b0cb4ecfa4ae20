/*
 * Trove getOrPut: a null lookup, including a stored null, runs the default, stores it and returns
 * it.
 */
package com.zendeno.frontend.callgraph

import gnu.trove.map.TLongObjectMap

inline fun <V> TLongObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V): V {
    val value = get(key)
    return if (value == null) {
        val answer = defaultValue()
        put(key, answer)
        answer
    } else {
        value
    }
}

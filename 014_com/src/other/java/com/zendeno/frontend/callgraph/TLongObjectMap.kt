/*
 * Computes and stores a value when the key maps to null or nothing.
 */
package com.zendeno.frontend.callgraph

import gnu.trove.map.TLongObjectMap

inline fun <V> TLongObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V): V {
    return get(key) ?: defaultValue().also { put(key, it) }
}

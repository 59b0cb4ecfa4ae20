package com.zendeno.frontend.graph

import gnu.trove.map.TLongObjectMap

/**
 * Get and return the value if it exists, else, if it does not exist, compute the value and
 * put that in the map.
 */
inline fun <V> TLongObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V): V {
	// A stored null counts as absent, so defaultValue runs again and overwrites it.
	val value = get(key)
	return if (value == null) {
		val answer = defaultValue()
		put(key, answer)
		answer
	} else {
		value
	}
}

package com.zendeno.core.jfr2

/**
 * Returns the smallest threshold among the given event types, or Long.MAX_VALUE when none is
 * present or no types are given.
 */
fun minThresholdOf(enabledThresholds: Map<String, Long>, vararg event: String): Long {
    return event.map { enabledThresholds.getOrDefault(it, Long.MAX_VALUE) }.minOrNull() ?: Long.MAX_VALUE
}

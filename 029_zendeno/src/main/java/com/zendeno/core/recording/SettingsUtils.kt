/*
 * Reduces a map of per-event settings over the given keys, to either the smallest long value or
 * the distinct string values joined by commas.
 */
package com.zendeno.core.recording

object SettingsUtils {
    fun minimumValue(map: Map<String, Long>, vararg keys: String): Long {
        // A missing key counts as Long.MAX_VALUE, so if no key is present the result is
        // Long.MAX_VALUE.
        return keys.map { map.getOrDefault(it, Long.MAX_VALUE) }.minOrNull() ?: Long.MAX_VALUE
    }

    fun joinedValues(map: Map<String, String>, vararg keys: String): String? {
        val distinct = keys.mapNotNull { map[it] }.distinct()
        return if (distinct.isEmpty()) null else distinct.joinToString(", ")
    }
}

@file:JvmName("IntParser")

package com.zendeno.integrations.ide

/** Parses an integer, returning null if the string is null or not a number. */
private fun tryParseInt(s: String?): Int? {
    return try {
        s?.toInt()
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Returns null instead of throwing, so callers can fall back with the elvis operator.
 */
fun parseInt(s: String?): Int? = tryParseInt(s)

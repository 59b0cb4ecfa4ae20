package com.zendeno.integrations.serialization

/**
 * extension function to return the parsed integer, else null
 */
fun String?.toIntOrNull(): Int? = parseIntSafely(this)

/**
 * Returns null both for a null input and for text that is not a valid Int, including overflow.
 */
private fun parseIntSafely(string: String?): Int? {
    return try {
        string?.toInt()
    } catch (e: NumberFormatException) {
        null
    }
}

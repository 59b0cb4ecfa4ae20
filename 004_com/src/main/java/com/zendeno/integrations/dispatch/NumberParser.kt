package com.zendeno.integrations.dispatch

object NumberParser {
    /**
     * Catches only NumberFormatException; null input returns null without parsing.
     */
    private fun parseIntSafely(s: String?): Int? {
        return try {
            s?.toInt()
        } catch (ignored: NumberFormatException) {
            null
        }
    }

    /** Returns null if the string is null or not a valid integer. */
    fun parseIntOrNull(s: String?): Int? {
        return parseIntSafely(s)
    }
}

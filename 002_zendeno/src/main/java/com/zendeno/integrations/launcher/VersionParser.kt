package com.zendeno.integrations.launcher

/**
 * Reads the numeric parts of a version string such as "14.9_1".
 */
internal object VersionParser {
    /**
     * Null when the part is not a plain decimal number, so callers can count it as 0.
     */
    fun parseNumber(part: String): Int? = part.trim().toIntOrNull()
}

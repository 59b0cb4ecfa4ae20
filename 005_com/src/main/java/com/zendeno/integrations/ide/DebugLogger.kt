/*
 * Writes debug text to stderr, built only when debugging is on.
 */
package com.zendeno.integrations.ide

internal object DebugLogger {
    fun printDebugMessage(message: () -> String) {
        if (debugEnabled) {
            System.err.println(message())
        }
    }
}

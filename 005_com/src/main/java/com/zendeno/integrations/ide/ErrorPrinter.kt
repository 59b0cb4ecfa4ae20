/*
 * Default error handler: prints the throwable's stack trace to stderr.
 */
package com.zendeno.integrations.ide

internal object ErrorPrinter {
    fun printError(e: Throwable) {
        e.printStackTrace()
    }
}

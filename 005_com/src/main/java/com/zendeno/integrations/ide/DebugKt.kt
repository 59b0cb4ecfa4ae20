/*
 * Swappable global hooks for debug checks, error handling and logging; debug output follows
 * zendeno.debugIde.
 */
package com.zendeno.integrations.ide

val debugEnabled = java.lang.Boolean.getBoolean("zendeno.debugIde")

var debugCheck: () -> Boolean = DebugCheck
var errorHandler: (Throwable) -> Unit = ErrorPrinter::printError
var logSink: ((() -> String) -> Unit) = DebugLogger::printDebugMessage

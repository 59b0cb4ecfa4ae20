package com.zendeno.integrations.dispatch

import com.zendeno.integrations.listener.IntegrationSettings
import com.zendeno.integrations.util.IdeUtils

/**
 * Read once at class initialization, so changing the property later has no effect.
 */
private val DEBUG_IDE = java.lang.Boolean.getBoolean("zendeno.debugIde")

/**
 * Returns true if the `zendeno.debugIde` system property is set.
 */
fun isDebugIde() = DEBUG_IDE

/**
 * If this returns true debug mode is enabled.
 */
var debugEnabledProvider: () -> Boolean = {IdeUtils.debugEnabled(IntegrationSettings.registry)}

/**
 * The error handler. The default behavior is to print the stack trace.
 */
var errorHandler: (Throwable) -> Unit = { it.printStackTrace() }

/**
 * The handler for log messages. The default behavior is to print the message to standard error if [isDebugIde]
 * returns true.
 */
var logSink: (() -> String) -> Unit = { message ->
    if (isDebugIde()) {
        // The message lambda is only invoked here, so messages cost nothing while debugIde is off.
        // The setting of debugEnabledProvider plays no part in this check.
        System.err.println(message())
    }
}

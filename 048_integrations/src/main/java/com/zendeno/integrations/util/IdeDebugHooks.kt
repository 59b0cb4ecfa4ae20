@file:JvmName("IdeDebugHooks")

package com.zendeno.integrations.util

// Hooks for debugging the ZendeNo IDE integration.

val debugIde = java.lang.Boolean.getBoolean("zendeno.debugIde")

/**
 * Defaults are no-ops, so logging and error reporting are silent until a host installs real
 * handlers.
 */
var logHandler: (String) -> Unit = {}

var errorHandler: (Throwable) -> Unit = {}

var debugCheck: () -> Boolean = { false }

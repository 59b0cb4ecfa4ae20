/*
 * Runs a function inside an IntelliJ read action by wrapping it in FunctionComputable, and returns
 * its result.
 */
package com.zendeno.integrations.idea.source

import com.intellij.openapi.application.ApplicationManager

@Suppress("UNCHECKED_CAST")
fun <T> runInReadAction(function: () -> T): T {
    return runComputableInReadAction<T>(function)
}

private fun <T> runComputableInReadAction(function: () -> T): T {
    return ApplicationManager.getApplication().runReadAction(FunctionComputable(function))
}

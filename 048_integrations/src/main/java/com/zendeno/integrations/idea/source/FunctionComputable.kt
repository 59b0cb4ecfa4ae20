/*
 * Adapts a Kotlin function to IntelliJ's Computable, calling it on each compute().
 */
package com.zendeno.integrations.idea.source

import com.intellij.openapi.util.Computable

internal class FunctionComputable<T>(private val function: () -> T) : Computable<T> {
    override fun compute() = function()
}

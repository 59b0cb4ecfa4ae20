/*
 * Lazily builds debug text listing the parameters being executed.
 */
package com.zendeno.integrations.serialization

internal class ExecutingMessage(private val parameters: List<String>) : () -> String {
    override fun invoke(): String {
        return "Executing " + parameters
    }
}

/*
 * Lazily builds debug text for a command being processed. A null command prints as null.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.Command

internal class ProcessingCommandMessage(private val command: Command?) : () -> String {
    override fun invoke(): String {
        return "processing command " + command
    }
}

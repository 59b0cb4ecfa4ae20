/*
 * Runnable that, when run, applies the stored function to the stored command.
 */
package com.zendeno.integrations.serialization

import com.zendeno.integrations.commands.Command

internal class CommandRunnable(private val function: (Command) -> Unit, private val process: IdeConnection, private val command: Command) : Runnable {
    override fun run() {
        function.invoke(command)
    }
}

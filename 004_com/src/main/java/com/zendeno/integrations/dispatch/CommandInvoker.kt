package com.zendeno.integrations.dispatch

import com.zendeno.integrations.commands.Command

/**
 * A [Runnable] that invokes the given [function], passing in the given [command].
 */
internal class CommandInvoker(private val function: (Command) -> Unit, private val errorLog: ErrorLog, private val command: Command) : Runnable {
    /**
     * Exceptions from function are not caught here and errorLog is not used.
     */
    override fun run() {
        function(command)
    }
}

package com.zendeno.integrations.dispatch

import com.zendeno.integrations.commands.Command

/**
 * A message telling that we're processing the [command].
 */
internal class ProcessingCommandMessage(private val command: Command) : () -> String {
    /**
     * Built lazily, so the string is only formatted if the log sink invokes it.
     */
    fun message() = "processing command $command"

    override fun invoke() = message()
}

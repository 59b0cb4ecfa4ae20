package com.zendeno.integrations.dispatch

import com.zendeno.integrations.commands.Command

/**
 * A message telling that we're sending the [command].
 */
internal class SendingCommandMessage(private val command: Command) : () -> String {
    /**
     * Built lazily, so the string is only formatted if the log sink invokes it.
     */
    fun message() = "send command $command"

    override fun invoke() = message()
}

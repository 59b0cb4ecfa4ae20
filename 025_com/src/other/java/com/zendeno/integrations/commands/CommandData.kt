/*
 * A serializable wrapper around a single command, which defaults to a NoCommand.
 */
package com.zendeno.integrations.commands

@Serialize
data class CommandData(
        @Serialize val command: Command = NoCommand()
)

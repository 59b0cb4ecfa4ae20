/*
 * Wraps one serialized Command, defaulting to NoCommand when none is given.
 */
package com.zendeno.integrations.commands

@Serialize
data class CommandData(
    @Serialize val command: Command = NoCommand()
)

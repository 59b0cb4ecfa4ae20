/*
 * Wrapper holding one command, which defaults to a new NoCommand.
 */
package com.zendeno.integrations.commands

@Serialize
data class CommandData(
    @Serialize val command: Command = NoCommand())

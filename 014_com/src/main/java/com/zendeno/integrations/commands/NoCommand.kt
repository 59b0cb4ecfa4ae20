package com.zendeno.integrations.commands

/**
 * A placeholder command used when no other command is required.
 */
internal class NoCommand : Command(null)

package com.zendeno.integrations.commands

/**
 * A [Command] that serves as the response to a specific [RequestCommand].
 */
abstract class ResponseCommand(@Serialize val requestId: Int) : Command(null)

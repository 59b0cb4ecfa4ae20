package com.zendeno.integrations.commands

/**
 * A reply from the server to the client. It has a null sessionId since the response
 * is supposed to have the sessionId that the original request had.
 */
abstract class ResponseCommand(@Serialize val requestId: Int) : Command(null)

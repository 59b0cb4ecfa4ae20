package com.zendeno.frontend.mcp.tools

/**
 * Thrown when a tool argument is missing or cannot be used; the message describes the problem.
 */
internal class MissingArgumentException(message: String) : Exception(message)

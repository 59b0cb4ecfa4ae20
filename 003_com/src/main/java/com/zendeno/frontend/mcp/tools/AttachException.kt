/*
 * Exception whose userMessage is also passed on as its ordinary exception message.
 */
package com.zendeno.frontend.mcp.tools

internal class AttachException(val userMessage: String) : Exception(userMessage)

package com.zendeno.frontend.mcp.tools

/**
 * Pairs an [internalId] with the [McpDataType] it belongs to, so equal internal ids of
 * different data types stay distinct.
 */
data class SessionStableIdContent(val dataType: McpDataType, val internalId: Int)

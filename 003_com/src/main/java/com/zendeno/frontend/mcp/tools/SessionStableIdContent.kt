package com.zendeno.frontend.mcp.tools

/**
 * Pairs an [internalId] with the [DataType] it belongs to, so equal internal ids of
 * different data types stay distinct.
 */
internal data class SessionStableIdContent(val dataType: DataType, val internalId: Int)

package com.zendeno.integrations.launcher

/**
 * A link between the profiler and an IDE, over a socket or a web socket.
 */
interface Connection {
    suspend fun close()

    val isConnected: Boolean
}

/*
 * Wraps a java.net.Socket as a Connection; isConnected mirrors Socket.isConnected, which stays
 * true after closing.
 */
package com.zendeno.integrations.launcher

import java.net.Socket

class SocketConnection(
    val socket: Socket
) : Connection {

    override suspend fun close() {
        socket.close()
    }

    override val isConnected: Boolean
        get() {
            return socket.isConnected
        }

}

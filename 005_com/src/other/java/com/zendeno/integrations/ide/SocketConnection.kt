/*
 * Exposes a socket as a Connection.
 */
package com.zendeno.integrations.ide

import java.io.IOException
import java.net.Socket

/**
 * Connection backed by a socket.
 */
class SocketConnection(val socket: Socket) : Connection {
    /**
     * Any IOException from closing the socket propagates to the caller.
     */
    @Throws(IOException::class)
    override fun close() {
        socket.close()
    }
}

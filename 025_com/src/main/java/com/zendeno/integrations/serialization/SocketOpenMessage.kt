package com.zendeno.integrations.serialization

/**
 * Constant debug text reporting that the socket is already open.
 */
internal object SocketOpenMessage : () -> String {
    override fun invoke(): String {
        return "Socket already open"
    }
}

/*
 * A JfrProbe whose metadata comes from EventCategory.SOCKET.
 */
package com.zendeno.core.io

public class SocketProbe : JfrProbe() {
    protected override fun getType(): EventCategory {
        return EventCategory.SOCKET
    }
}

/*
 * Binds the I/O metadata of IoMetaProvider to ProbeType.SOCKET.
 */
package com.zendeno.core.jfr.probes

class SocketMetaProvider : IoMetaProvider() {
    override val probeType: ProbeType
        get() = ProbeType.SOCKET
}

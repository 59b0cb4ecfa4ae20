/*
 * Builds a per-event-type handler that records socket read and write events into the shared
 * entries list. createHandler binds the host, address, port and byte-count accessors once. The
 * returned closure builds a "host:port" text for each event, interns it through the loader, and
 * passes it to loader.addIoEvent. If the factory is disabled or the type has neither a host nor an
 * address attribute, the handler does nothing.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.jfr.probes.IoProbeEvent as IoEvent
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/**
 * Factory for socket read/write handlers with pre-bound accessors.
 */
class SocketIoHandlerFactory(
    private val enabled: Boolean,
    private val loader: JfrSnapshotLoader,
    private val entries: MutableList<IoEvent>
) {
    fun createHandler(items: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (!enabled) return { _, _, _, _, _ -> }
        val attrs = items.type
        // Only "jdk.SocketRead" is treated as a read; every other type uses the bytesWritten
        // attribute and is recorded as a write.
        val isSocketRead = attrs.identifier == "jdk.SocketRead"
        val hostAccessor = JdkAttributes.IO_HOST.getAccessor(attrs)
        val addressAccessor = JdkAttributes.IO_ADDRESS.getAccessor(attrs)
        val portAccessor = JdkAttributes.IO_PORT.getAccessor(attrs)
            val sizeAccessor = Attribute.attr(if (isSocketRead) "bytesRead" else "bytesWritten", UnitLookup.MEMORY).getAccessor(attrs)
            // One of host or address is enough; the port is optional, and the size accessor may be
            // null.
            if (hostAccessor != null || addressAccessor != null) return { event, callTree, threadData, startNanos, endNanos ->
                val host = hostAccessor?.getMember(event) ?: ""
                val address = addressAccessor?.getMember(event) ?: ""
                // A missing port becomes 0, and the quantity's long value is narrowed to Int.
                val port = portAccessor?.getMember(event)?.longValue()?.toInt() ?: 0
                // The host is preferred and the address is used only when the host is blank: host
                // "db" with port 5432 gives "db:5432", while a blank host with address "a" and no
                // port gives "a:0".
                val description = (if (host.isBlank()) address else host) + ":" + port
                val descIndex = loader.intern(description)
                loader.addIoEvent(entries, sizeAccessor, event, isSocketRead, descIndex, callTree, threadData, startNanos, endNanos)
            }
        return { _, _, _, _, _ -> }
    }
}

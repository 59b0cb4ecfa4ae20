/*
 * Creates handlers for socket read and write events: it resolves host, address, port and
 * byte-count accessors against the event's field layout and returns a HostPortHandler, or
 * ConsumeHandler when capture is disabled or neither endpoint field exists.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.model.CallTreeNode2
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

internal class SocketHandlerFactory(
    private val enabled: Boolean,
    private val owner: SnapshotReader,
    private val events: List<IoProbeEvent>,
) : (String, List<ValueField>) -> ((Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit) {
    override fun invoke(eventName: String, fields: List<ValueField>) = createHandler(eventName, fields)

    fun createHandler(eventName: String, fields: List<ValueField>): (Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit {
        if (!enabled) return ConsumeHandler
        // Any name other than jdk.SocketRead is treated as a write and reads bytesWritten.
        val read = eventName == "jdk.SocketRead"
        val hostAccessor = TypedFieldAccessor.forAttribute(JdkAttributes.IO_HOST, fields)
        val addressAccessor = TypedFieldAccessor.forAttribute(JdkAttributes.IO_ADDRESS, fields)
        val portAccessor = TypedFieldAccessor.forAttribute(JdkAttributes.IO_PORT, fields)
        val quantityAccessor = TypedFieldAccessor.forIdentifier(
            if (read) "bytesRead" else "bytesWritten", UnitLookup.MEMORY, fields
        )
        // Host or address alone is enough; port and byte-count accessors may still be null when
        // passed on.
        if (hostAccessor == null && addressAccessor == null) return ConsumeHandler
        return HostPortHandler(hostAccessor, addressAccessor, portAccessor, owner, events, quantityAccessor, read)
    }
}

/*
 * Builds, for each batch of socket I/O events, a handler that turns each item into an endpoint
 * name and passes it, with the byte-count accessor, to the processor's record method. Accessors
 * are resolved once per batch type, and the handler reuses them for every item. When the flag is
 * off, or the type offers neither a host nor an address, SkipItemHandlerFour is returned instead.
 */
package com.zendeno.core.jfr

import com.zendeno.core.model.CallTreeNode2 as CallTree
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import com.zendeno.core.jfr2.ThreadData

internal class AaClosure12(
    private val processor: EventProcessor,
    private val enabled: Boolean,
    private val sink: List<Any?>,
) : Function1<IItemIterable, (IItem, CallTree?, ThreadData, Long, Long) -> Unit> {
    override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (enabled) {
            val type = itemIterable.getType()
            // Only the exact jdk.SocketRead identifier counts as a read; every other type is
            // treated as a write and reads bytesWritten.
            val isRead = type.getIdentifier() == "jdk.SocketRead"
            val hostAccessor = JdkAttributes.IO_HOST.getAccessor(type)
            val addressAccessor = JdkAttributes.IO_ADDRESS.getAccessor(type)
            val portAccessor = JdkAttributes.IO_PORT.getAccessor(type)
            val bytesAccessor = Attribute.attr(
                if (isRead) "bytesRead" else "bytesWritten",
                UnitLookup.MEMORY,
            ).getAccessor(type)
            // The port accessor may still be null here, in which case every item gets port 0.
            if (hostAccessor != null || addressAccessor != null) {
                return object : (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
                    override fun invoke(
                        item: IItem,
                        tree: CallTree?,
                        thread: ThreadData,
                        start: Long,
                        end: Long,
                    ) {
                        // Both values default to empty strings, so with host "db" and port 5432
                        // the text handed to normalize is "db:5432", and with neither host nor
                        // address it is ":5432".
                        val host = (hostAccessor?.getMember(item) as String?).orEmpty()
                        val address = (addressAccessor?.getMember(item) as String?).orEmpty()
                        // The port's long value is narrowed to Int, so a value outside Int range
                        // wraps rather than failing.
                        val port = (portAccessor?.getMember(item) as IQuantity?)?.longValue()?.toInt() ?: 0
                        // The host name is preferred, the address is used when no host is known
                        val name = processor.normalize(
                            (if (host.isNotBlank()) host else address) + ":" + port,
                        )
                        processor.record(sink, bytesAccessor, item, isRead, name, tree, thread, start, end)
                    }
                }
            }
        }
        return SkipItemHandlerFour
    }
}

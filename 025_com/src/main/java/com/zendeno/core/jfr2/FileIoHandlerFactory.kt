/*
 * Builds a per-event-type handler that records file read and write events into the shared entries
 * list. createHandler runs once for each event iterable: it looks up the path and byte-count
 * accessors for that type, then returns a closure that is called for each event. The closure
 * interns the path through the loader and hands everything to loader.addIoEvent. A no-op closure
 * is returned when the factory is disabled or the type has no path attribute.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.jfr.probes.IoProbeEvent as IoEvent
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/**
 * Factory for file read/write handlers with pre-bound accessors.
 */
class FileIoHandlerFactory(
    private val enabled: Boolean,
    private val loader: JfrSnapshotLoader,
    private val entries: MutableList<IoEvent>
) {
    fun createHandler(items: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (!enabled) return { _, _, _, _, _ -> }
        val attrs = items.type
        // Only the exact identifier "jdk.FileRead" counts as a read; every other type,
        // "jdk.FileWrite" included, takes the bytes-written attribute and is recorded with
        // isFileRead false.
        val isFileRead = attrs.identifier == "jdk.FileRead"
        val pathAccessor = JdkAttributes.IO_PATH.getAccessor(attrs)
            // This accessor may be null for a type that lacks the attribute; it is passed on as
            // is, because only the path accessor decides whether a recording closure is returned.
            val sizeAccessor = (if (isFileRead) JdkAttributes.IO_FILE_BYTES_READ else JdkAttributes.IO_FILE_BYTES_WRITTEN).getAccessor(attrs)
            if (pathAccessor != null) return { event, callTree, threadData, startNanos, endNanos ->
                val path = pathAccessor.getMember(event) ?: "null"
                val pathIndex = loader.intern(path)
                loader.addIoEvent(entries, sizeAccessor, event, isFileRead, pathIndex, callTree, threadData, startNanos, endNanos)
            }
        return { _, _, _, _, _ -> }
    }
}

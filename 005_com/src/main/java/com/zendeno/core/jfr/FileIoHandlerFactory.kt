/*
 * Chooses the per-row file I/O handler for one event type and its schema. It returns the shared
 * NoOpFileIoHandler when handling is disabled or when the schema has no path field. Otherwise it
 * builds a FileIoHandler that writes into the shared events list.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.model.CallTreeNode2
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

internal class FileIoHandlerFactory(
    private val enabled: Boolean,
    private val snapshot: SnapshotReader,
    private val events: MutableList<IoProbeEvent>,
) : Function2<String, List<ValueField>, Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit>> {

    override fun invoke(
        eventType: String,
        schema: List<ValueField>,
    ): Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit> {
        if (!enabled) return NoOpFileIoHandler
        // Only the exact name "jdk.FileRead" counts as a read; any other name, such as
        // "jdk.FileWrite", takes the bytes-written attribute.
        val isRead = eventType == "jdk.FileRead"
        val nameAccessor: TypedFieldAccessor<String>? =
            TypedFieldAccessor.forAttribute(
                JdkAttributes.IO_PATH,
                schema,
            )
        // This accessor may be null, and the handler is still built, with the null passed on to
        // it.
        val bytesAccessor: TypedFieldAccessor<IQuantity>? =
            TypedFieldAccessor.forAttribute(
                if (isRead) JdkAttributes.IO_FILE_BYTES_READ else JdkAttributes.IO_FILE_BYTES_WRITTEN,
                schema,
            )
        // Only a missing path field disables the handler; a missing byte count does not.
        if (nameAccessor == null) return NoOpFileIoHandler
        return FileIoHandler(
            snapshot = snapshot,
            nameAccessor = nameAccessor,
            events = events,
            bytesAccessor = bytesAccessor,
            isRead = isRead,
        )
    }
}

/*
 * Records one socket I/O row under a "host:port" name, resolved through the snapshot. It then
 * passes that name, with the stack, thread, timestamp and duration, to the snapshot's
 * recordIoEventOf.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.model.CallTreeNode2
import org.openjdk.jmc.common.unit.IQuantity

internal class HostPortHandler(
    private val hostAccessor: TypedFieldAccessor<String>?,
    private val fallbackAccessor: TypedFieldAccessor<String>?,
    private val portAccessor: TypedFieldAccessor<IQuantity>?,
    private val snapshot: SnapshotReader,
    private val events: MutableList<IoProbeEvent>,
    private val bytesAccessor: TypedFieldAccessor<IQuantity>,
    private val isRead: Boolean,
) : Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit> {

    override fun invoke(
        row: Array<Any?>,
        stack: CallTreeNode2?,
        thread: AbstractSampler,
        timestamp: Long,
        duration: Long,
    ) {
        val host = hostAccessor?.get(row).orEmpty()
        val ip = fallbackAccessor?.get(row).orEmpty()
        // A missing port becomes 0, so a host "db1" with no port is named "db1:0".
        val port: Int = portAccessor?.get(row)?.longValue()?.toInt() ?: 0
        // A blank host falls back to the second field; for example, an empty host with the
        // fallback "db1" and port 5432 gives "db1:5432", and if both fields are missing the name
        // is ":0".
        val displayName = if (host.isBlank()) ip else host
        val name = snapshot.resolveNameOf("$displayName:$port")
        snapshot.recordIoEventOf(events, bytesAccessor, row, isRead, name, stack, thread, timestamp, duration)
    }
}

/*
 * Records one file read or write row as an I/O probe event. It resolves the row's path and passes
 * it, with the stack, thread, timestamp and duration it was given, to the snapshot's
 * recordIoEventOf, which also receives the shared events list.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.jfr.probes.IoProbeEvent
import com.zendeno.core.model.CallTreeNode2
import org.openjdk.jmc.common.unit.IQuantity

internal class FileIoHandler(
    private val snapshot: SnapshotReader,
    private val nameAccessor: TypedFieldAccessor<String>,
    private val events: MutableList<IoProbeEvent>,
    private val bytesAccessor: TypedFieldAccessor<IQuantity>?,
    private val isRead: Boolean,
) : Function5<Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long, Unit> {

    override fun invoke(
        row: Array<Any?>,
        stack: CallTreeNode2?,
        thread: AbstractSampler,
        timestamp: Long,
        duration: Long,
    ) {
        // A missing path does not skip the row; it is recorded under the literal text "null".
        val path = snapshot.resolveNameOf(nameAccessor[row] ?: "null")
        snapshot.recordIoEventOf(events, bytesAccessor, row, isRead, path, stack, thread, timestamp, duration)
    }
}

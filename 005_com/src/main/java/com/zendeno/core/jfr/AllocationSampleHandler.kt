/*
 * Turns one event row into an error or exception text event and appends it to the shared events
 * list. It reads the type, builds the row's stack under the snapshot's event root using the
 * snapshot's event node cache, then looks up the thread's CPU time and a relative timestamp. The
 * timestamp is divided by 1000 before it is stored.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.EventTimes
import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.jfr.probes.ErrorEvent
import com.zendeno.core.jfr.probes.ExceptionEvent
import com.zendeno.core.jfr.probes.TextEvent
import org.openjdk.jmc.common.IMCType

internal class AllocationSampleHandler(
    private val typeAccessor: TypedFieldAccessor<IMCType>,
    private val snapshot: SnapshotReader,
    private val times: EventTimes,
    private val nameAccessor: TypedFieldAccessor<String>,
    private val isError: Boolean,
    private val events: MutableList<TextEvent>,
) : (Array<Any?>) -> Unit {

    override fun invoke(os: Array<Any?>) {
        // A row without a type is dropped, and nothing is added to the list.
        val type = typeAccessor[os]?.fullName ?: return
        val stack = snapshot.buildStackOf(
            times.getStacktrace(os),
            snapshot.eventRoot,
            0L,
            0,
            true,
            snapshot.eventNodeCache,
        )
        val cpuTime = snapshot.threadCpuTimeOf(times.getThread(os))
        val timestamp = snapshot.toRelativeTime(times, os, 0L)
        val message = snapshot.resolveNameOf(nameAccessor[os].orEmpty())
        // isError picks only the event class; both branches pass the same arguments, with the
        // timestamp divided by 1000, so 5_000_000 becomes 5_000.
        val event: TextEvent = if (isError) {
            ErrorEvent(
                snapshot.resolveNameOf(type),
                stack,
                cpuTime,
                timestamp / 1000,
                message,
            )
        } else {
            ExceptionEvent(
                snapshot.resolveNameOf(type),
                stack,
                cpuTime,
                timestamp / 1000,
                message,
            )
        }
        events.add(event)
    }
}

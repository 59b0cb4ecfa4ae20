/*
 * Records when a platform thread started by setting the start time on its sampler, creating the
 * sampler for user threads not seen before.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.unit.IQuantity

internal class ThreadStartHandler(
    private val threadAccessor: TypedFieldAccessor<IMCThread>,
    private val owner: SnapshotReader,
    private val timeAccessor: TypedFieldAccessor<IQuantity>,
) : (Array<Any?>) -> Unit {
    override fun invoke(fields: Array<Any?>) = handle(fields)

    fun handle(fields: Array<Any?>) {
        val thread = threadAccessor.get(fields) ?: return
        // Virtual threads are skipped entirely.
        if (thread.isVirtual) return
        var sampler = owner.threadMap[owner.threadKeyOf(thread)]
        if (sampler == null && !isUserThread(thread)) return
        if (sampler == null) {
            // Only a ThreadSampleRecorder gets the time; the default passed here is 0L, where the
            // end handler passes -1L.
            sampler = owner.getOrCreateThreadOf(thread)
        }
        (sampler as? ThreadSampleRecorder)?.setStartNanos(
            owner.toRelativeTime(timeAccessor.get(fields), 0L)
        )
    }
}

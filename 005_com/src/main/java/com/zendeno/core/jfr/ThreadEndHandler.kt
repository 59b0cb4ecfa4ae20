/*
 * Records when a platform thread ended by setting the end time on its sampler, creating the
 * sampler for user threads not seen before.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.unit.IQuantity

internal class ThreadEndHandler(
    private val threadAccessor: TypedFieldAccessor<IMCThread>,
    private val owner: SnapshotReader,
    private val timeAccessor: TypedFieldAccessor<IQuantity>,
) : (Array<Any?>) -> Unit {
    override fun invoke(fields: Array<Any?>) = handle(fields)

    fun handle(fields: Array<Any?>) {
        val thread = threadAccessor.get(fields) ?: return
        if (thread.isVirtual) return
        var sampler = owner.threadMap[owner.threadKeyOf(thread)]
        // Known threads are updated even when not user threads; unknown non-user threads, such as
        // system compiler threads, are skipped.
        if (sampler == null && !isUserThread(thread)) return
        if (sampler == null) {
            sampler = owner.getOrCreateThreadOf(thread)
        }
        (sampler as? ThreadSampleRecorder)?.setEndNanos(
            owner.toRelativeTime(timeAccessor.get(fields), -1L)
        )
    }
}

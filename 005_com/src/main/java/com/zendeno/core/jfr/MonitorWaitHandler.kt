/*
 * Turns each monitor-wait or thread-park event into a PlaceholderNode appended to a shared rolling
 * list, using accessors that MonitorHandlerFactory resolved for the event's layout.
 */
package com.zendeno.core.jfr

import com.zendeno.core.field.accessor.TypedFieldAccessor
import com.zendeno.core.buffer.RollingList
import com.zendeno.core.model.CallTreeNode2
import com.zendeno.core.model.EventKind
import com.zendeno.core.model.ProfileEvent
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.unit.IQuantity

internal class MonitorWaitHandler(
    private val addressAccessor: TypedFieldAccessor<IQuantity>,
    private val monitorAccessor: TypedFieldAccessor<IMCType>,
    private val owner: SnapshotReader,
    private val ring: RollingList<ProfileEvent>,
    private val kind: EventKind,
) : (Array<Any?>, CallTreeNode2?, AbstractSampler, Long, Long) -> Unit {
    override fun invoke(fields: Array<Any?>, node: CallTreeNode2?, sampler: AbstractSampler, weight: Long, eventTime: Long) =
        handle(fields, node, sampler, weight, eventTime)

    fun handle(fields: Array<Any?>, node: CallTreeNode2?, sampler: AbstractSampler, weight: Long, eventTime: Long) {
        val address = addressAccessor.longValue(fields)
        val monitorType = monitorAccessor.get(fields)
        // A missing monitor class is recorded as id 0 and is not resolved through the owner.
        val monitorId = monitorType?.let { owner.resolveTypeOf(it).id } ?: 0L
        // Weight and event time use integer division by 1000, so 5,000,999 becomes 5,000; the
        // thread id comes from the sampler.
        ring.append(
            PlaceholderNode(
                kind, weight / 1000, address,
                monitorId, eventTime / 1000, sampler.threadId, 0L, node
            )
        )
    }
}

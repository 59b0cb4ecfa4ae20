/*
 * Creates handlers for monitor-blocking events that append one BLOCKED MonitorEvent per item to
 * the paged sink. The monitor address, monitor class and previous owner accessors are resolved
 * once per batch type and captured by the handler. If the flag is off, or any of the three
 * accessors is missing for the type, SkipItemHandlerOne is returned and nothing is recorded for
 * that batch.
 */
package com.zendeno.core.jfr

import com.zendeno.core.jfr.PlaceholderNode as MonitorEvent
import com.zendeno.core.jfr2.getLongValue
import com.zendeno.core.paging.PagedList as MonitorEventCollector
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.EventKind as ThreadState
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import com.zendeno.core.jfr2.ThreadData

internal class AaClosure2(
    private val processor: EventProcessor,
    private val enabled: Boolean,
    private val sink: MonitorEventCollector,
) : Function1<IItemIterable, (IItem, CallTree?, ThreadData, Long, Long) -> Unit> {
    override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (enabled) {
            val type = itemIterable.getType()
            val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(type)
            val classAccessor = JdkAttributes.MONITOR_CLASS.getAccessor(type)
            val previousThreadAccessor = JdkAttributes.MONITOR_PREVIOUS_OWNER.getAccessor(type)
            // All three accessors are required, unlike the wait and park handler, which needs no
            // previous-owner accessor.
            if (addressAccessor != null && classAccessor != null && previousThreadAccessor != null) {
                return object : (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
                    override fun invoke(
                        item: IItem,
                        tree: CallTree?,
                        thread: ThreadData,
                        start: Long,
                        end: Long,
                    ) {
                        val address = getLongValue(addressAccessor, item)
                        val className = classAccessor.getMember(item) as IMCType?
                        val classId = if (className == null) 0L else processor.classInfoOf(className).id
                        val previousThread = previousThreadAccessor.getMember(item) as IMCThread?
                        val previousThreadId = if (previousThread == null) 0L else processor.threadInfoOf(previousThread).id
                        sink.add(
                            MonitorEvent(
                                ThreadState.BLOCKED,
                                start / 1000L,
                                address,
                                classId,
                                end / 1000L,
                                thread.threadId(),
                                previousThreadId,
                                tree,
                            ),
                        )
                    }
                }
            }
        }
        return SkipItemHandlerOne
    }
}

/*
 * Creates handlers for monitor wait and thread park events that append one MonitorEvent per item
 * to the paged sink. The type is checked once per batch: park events read parkedClass and map to
 * PARKED, while wait events read monitorClass and map to WAITING. Any other type, a disabled flag,
 * or a missing address or class accessor yields SkipItemHandlerFive instead.
 */
package com.zendeno.core.jfr

import com.zendeno.core.jfr.PlaceholderNode as MonitorEvent
import com.zendeno.core.jfr2.getLongValue
import com.zendeno.core.paging.PagedList as MonitorEventCollector
import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.EventKind as ThreadState
import org.openjdk.jmc.common.IMCType
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import com.zendeno.core.jfr2.ThreadData

internal class AaClosure19(
    private val processor: EventProcessor,
    private val enabled: Boolean,
    private val sink: MonitorEventCollector,
) : Function1<IItemIterable, (IItem, CallTree?, ThreadData, Long, Long) -> Unit> {
    override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (enabled) {
            val type = itemIterable.getType()
            val identifier = type.getIdentifier()
            if (identifier == "jdk.JavaMonitorWait" || identifier == "jdk.ThreadPark") {
                val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(type)
                val isPark = identifier == "jdk.ThreadPark"
                // The class attribute's name differs between the two types, so it is picked from
                // isPark rather than taken from a shared constant.
                val classAccessor = Attribute.attr(
                    if (isPark) "parkedClass" else "monitorClass",
                    UnitLookup.CLASS,
                ).getAccessor(type)
                val state = if (isPark) ThreadState.PARKED else ThreadState.WAITING
                if (addressAccessor != null && classAccessor != null) {
                    return object : (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
                        override fun invoke(
                            item: IItem,
                            tree: CallTree?,
                            thread: ThreadData,
                            start: Long,
                            end: Long,
                        ) {
                            val address = getLongValue(addressAccessor, item)
                            // An item without a class gets class id 0; otherwise the id comes from
                            // the processor's class info for that type.
                            val className = classAccessor.getMember(item) as IMCType?
                            val classId = if (className == null) 0L else processor.classInfoOf(className).id
                            sink.add(
                                MonitorEvent(
                                    state,
                                    start / 1000L,
                                    address,
                                    classId,
                                    end / 1000L,
                                    thread.threadId(),
                                    0L,
                                    tree,
                                ),
                            )
                        }
                    }
                }
            }
        }
        return SkipItemHandlerFive
    }
}

/*
 * Turns monitor-wait and thread-park events into PlaceholderNode entries on the shared pagedList,
 * marked WAITING or PARKED by event type. createHandler accepts only the "jdk.JavaMonitorWait" and
 * "jdk.ThreadPark" types, binds the address and class accessors once, and returns a per-event
 * closure. That closure maps the class to a loader class node and appends the node. A disabled
 * factory, any other type, or a missing accessor all yield a no-op handler.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.jfr.PlaceholderNode
import com.zendeno.core.model.EventKind
import com.zendeno.core.paging.PagedList
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/**
 * Factory for monitor wait/park handlers with pre-bound accessors.
 */
class MonitorWaitHandlerFactory(
    private val enabled: Boolean,
    private val loader: JfrSnapshotLoader,
    private val pagedList: PagedList
) {
    fun createHandler(items: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (!enabled) return { _, _, _, _, _ -> }
        val attrs = items.type
        // Any other type gets a no-op even when the factory is enabled, so this handler can safely
        // be offered unrelated event types.
        if (attrs.identifier != "jdk.JavaMonitorWait" && attrs.identifier != "jdk.ThreadPark") return { _, _, _, _, _ -> }
        val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(attrs)
        // The two types name their class field differently: park events use "parkedClass" and wait
        // events use "monitorClass", both read with the class unit.
        val monitorClassAccessor = Attribute.attr(if (attrs.identifier == "jdk.ThreadPark") "parkedClass" else "monitorClass", UnitLookup.CLASS).getAccessor(attrs)
            val eventState = if (attrs.identifier == "jdk.ThreadPark") EventKind.PARKED else EventKind.WAITING
            if (addressAccessor != null && monitorClassAccessor != null) return { event, callTree, threadData, startNanos, endNanos ->
                val address = getLongValue(addressAccessor, event)
                val monitorClass = monitorClassAccessor.getMember(event)
                val classNodeId = if (monitorClass != null) loader.getOrCreateClassNode(monitorClass).id else 0L
                // The owner thread slot is fixed at 0 because no owner is read for these events;
                // times are divided by 1000 as in the monitor-enter handler.
                pagedList.add(PlaceholderNode(
                    eventState,
                    startNanos / 1000,
                    address,
                    classNodeId,
                    endNanos / 1000,
                    threadData.threadId(),
                    0,
                    callTree
                ))
            }
        return { _, _, _, _, _ -> }
    }
}

/*
 * Turns monitor-enter events into BLOCKED PlaceholderNode entries appended to the shared
 * pagedList. createHandler resolves three accessors once per event type and returns a closure that
 * runs per event. The closure resolves the monitor class to a class node and the previous owner to
 * a thread through the loader, both of which create the entry if it is absent. If the factory is
 * disabled or any accessor is missing, the returned handler does nothing.
 */
package com.zendeno.core.jfr2

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.jfr.PlaceholderNode
import com.zendeno.core.model.EventKind
import com.zendeno.core.paging.PagedList
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

/**
 * Factory for monitor enter handlers with pre-bound accessors.
 */
class MonitorEnterHandlerFactory(
    private val enabled: Boolean,
    private val loader: JfrSnapshotLoader,
    private val pagedList: PagedList
) {
    fun createHandler(items: IItemIterable): (IItem, CallTree?, ThreadData, Long, Long) -> Unit {
        if (!enabled) return { _, _, _, _, _ -> }
        val attrs = items.type
        val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(attrs)
        val monitorClassAccessor = JdkAttributes.MONITOR_CLASS.getAccessor(attrs)
        val previousOwnerAccessor = JdkAttributes.MONITOR_PREVIOUS_OWNER.getAccessor(attrs)
        // All three attributes must exist on the type; if any one is missing, the whole type is
        // skipped rather than recording events with partial fields.
        if (addressAccessor != null && monitorClassAccessor != null && previousOwnerAccessor != null) return { event, callTree, threadData, startNanos, endNanos ->
            val address = getLongValue(addressAccessor, event)
            val monitorClass = monitorClassAccessor.getMember(event)
            // An event without a monitor class gets class node id 0.
            val classNodeId = if (monitorClass != null) loader.getOrCreateClassNode(monitorClass).id else 0L
            val owner = previousOwnerAccessor.getMember(event)
            // With no previous owner recorded, the owner thread id is 0.
            val ownerThreadId = if (owner != null) loader.getOrCreateThread(owner).threadId() else 0L
            // Arguments are kind, start, address, class id, end, this thread, owner thread and
            // call tree; start and end are divided by 1000 with truncation, so 2_500_999 becomes
            // 2_500.
            pagedList.add(PlaceholderNode(
                EventKind.BLOCKED,
                startNanos / 1000,
                address,
                classNodeId,
                endNanos / 1000,
                threadData.threadId(),
                ownerThreadId,
                callTree
            ))
        }
        return { _, _, _, _, _ -> }
    }
}

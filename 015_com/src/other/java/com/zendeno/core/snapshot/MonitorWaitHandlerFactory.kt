/*
 * Turns monitor-wait and thread-park records into LockEvent entries in a shared rolling buffer.
 * The factory is invoked once per item iterable. It checks the type identifier, resolves the
 * address accessor and a class accessor whose attribute name depends on the type, and fixes the
 * wait kind. It returns a per-item handler that the caller applies with the call tree, thread
 * sampler, time and duration. A disabled factory, any other event type or a missing accessor each
 * yield a handler that does nothing.
 */
package com.zendeno.core.snapshot

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ProfileEvent as LockEvent
import com.zendeno.core.model.WaitKind
import com.zendeno.core.probe.buffer.RollingBuffer
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

// Builds a handler for monitor wait and park events.
internal class MonitorWaitHandlerFactory(
    private val parser: JfrSnapshotParser,
    private val enabled: Boolean,
    private val buffer: RollingBuffer<LockEvent>
) : (IItemIterable) -> (IItem, CallTree?, ThreadSampler, Long, Long) -> Unit {
    override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadSampler, Long, Long) -> Unit {
        if (!enabled) {
            return { _, _, _, _, _ -> }
        }

        val itemType = itemIterable.type
        val identifier = itemType.identifier
        // Only jdk.JavaMonitorWait and jdk.ThreadPark are handled; any other type gets a no-op.
        if (identifier != "jdk.JavaMonitorWait" && identifier != "jdk.ThreadPark") {
            return { _, _, _, _, _ -> }
        }

        val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(itemType) ?: return { _, _, _, _, _ -> }
        val isPark = itemType.identifier == "jdk.ThreadPark"
        // Park events carry the class in parkedClass and wait events in monitorClass, so the
        // accessor is built by attribute name with the class unit.
        val classAttrName = if (isPark) "parkedClass" else "monitorClass"
        val classAccessor = org.openjdk.jmc.common.item.Attribute.attr(classAttrName, UnitLookup.CLASS).getAccessor(itemType)
            ?: return { _, _, _, _, _ -> }
        // The kind is chosen once per item type, so every item of that type gets the same kind.
        val kind = if (isPark) WaitKind.PARKED else WaitKind.WAITING

        return { item, tree, threadData, time, duration ->
            val address = MemberReader.readLong(addressAccessor, item)
            val lockClass = classAccessor.getMember(item)
            // A null class is stored as id 0.
            val classId = if (lockClass == null) 0L else parser.classDescriptorForStatic(lockClass).id
            // No owner is read for these events, so ownerId is always 0. Time and duration are
            // divided by 1000, truncating.
            buffer.addItem(
                MonitorEvent(
                    kind = kind,
                    timeMicros = time / 1000,
                    address = address,
                    classId = classId,
                    durationMicros = duration / 1000,
                    threadId = threadData.threadId,
                    ownerId = 0L,
                    tree = tree
                )
            )
        }
    }
}

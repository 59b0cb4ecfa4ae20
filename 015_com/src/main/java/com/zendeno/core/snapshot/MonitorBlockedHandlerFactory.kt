/*
 * Turns blocked-on-monitor records into LockEvent entries in a shared rolling buffer. The factory
 * is invoked once per item iterable. For that item type it resolves accessors for the monitor
 * address, the monitor class and the previous owner. It then returns a handler that the caller
 * applies to each item, passing its call tree, thread sampler, time and duration. When the factory
 * is disabled, or any accessor is missing for the type, it returns a handler that does nothing.
 */
package com.zendeno.core.snapshot

import com.zendeno.core.model.CallTreeNode2 as CallTree
import com.zendeno.core.model.ProfileEvent as LockEvent
import com.zendeno.core.model.WaitKind
import com.zendeno.core.probe.buffer.RollingBuffer
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes

// Builds a handler for monitor blocked events.
internal class MonitorBlockedHandlerFactory(
    private val parser: JfrSnapshotParser,
    private val enabled: Boolean,
    private val buffer: RollingBuffer<LockEvent>
) : (IItemIterable) -> (IItem, CallTree?, ThreadSampler, Long, Long) -> Unit {
    override fun invoke(itemIterable: IItemIterable): (IItem, CallTree?, ThreadSampler, Long, Long) -> Unit {
        if (!enabled) {
            return { _, _, _, _, _ -> }
        }

        val itemType = itemIterable.type
        // Each lookup returns null when the item type lacks that attribute. Any miss turns the
        // whole handler into a no-op instead of recording partial events.
        val addressAccessor = JdkAttributes.MONITOR_ADDRESS.getAccessor(itemType) ?: return { _, _, _, _, _ -> }
        val classAccessor = JdkAttributes.MONITOR_CLASS.getAccessor(itemType) ?: return { _, _, _, _, _ -> }
        val ownerAccessor = JdkAttributes.MONITOR_PREVIOUS_OWNER.getAccessor(itemType) ?: return { _, _, _, _, _ -> }

        return { item, tree, threadData, time, duration ->
            val address = MemberReader.readLong(addressAccessor, item)
            val lockClass = classAccessor.getMember(item)
            // A missing class or owner is stored as id 0 rather than being resolved through the
            // parser.
            val classId = if (lockClass == null) 0L else parser.classDescriptorForStatic(lockClass).id
            val owner = ownerAccessor.getMember(item)
            val ownerId = if (owner == null) 0L else parser.threadKeyStatic(owner).id
            // Time and duration are divided by 1000 for the micros fields, which truncates: 2500
            // becomes 2.
            buffer.addItem(
                MonitorEvent(
                    kind = WaitKind.BLOCKED,
                    timeMicros = time / 1000,
                    address = address,
                    classId = classId,
                    durationMicros = duration / 1000,
                    threadId = threadData.threadId,
                    ownerId = ownerId,
                    tree = tree
                )
            )
        }
    }
}

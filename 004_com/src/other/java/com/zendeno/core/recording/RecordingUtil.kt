/*
 * Shared helpers for reading flight-recording items through JMC accessors. getTimeRange works out
 * each event's start and end in epoch nanoseconds from whichever of start time, end time and
 * duration exist, and widens one overall range. filterItems narrows an item iterable by a
 * predicate and short-cuts predicates known to be always true or always false. The thread checks
 * reject null or unnamed threads, and compiler threads of the system group.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.IPredicate
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IAggregator
import org.openjdk.jmc.common.item.ICanonicalAccessorFactory
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemCollection
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup.EPOCH_NS
import org.openjdk.jmc.common.unit.UnitLookup.MEMORY
import org.openjdk.jmc.common.unit.UnitLookup.NANOSECOND
import org.openjdk.jmc.common.unit.UnitLookup.TIMESPAN
import org.openjdk.jmc.common.unit.UnitLookup.TIMESTAMP
import org.openjdk.jmc.common.util.PredicateToolkit
import org.openjdk.jmc.flightrecorder.internal.EventArray

private const val VOID_DESCRIPTOR = "()V"

private const val DEFAULT_PACKAGE_NAME = "[default package]"

/**
 * Read once from the zendeno.jfrMaxMonitors system property, default 200000; a non-numeric value
 * makes parseInt throw.
 */
val maxMonitors = Integer.parseInt(System.getProperty("zendeno.jfrMaxMonitors", "200000"))
val weightAccessor: ICanonicalAccessorFactory<IQuantity> = Attribute.attr("weight", MEMORY)

/**
 * Returns the member converted to nanoseconds, or default (0 unless given) when the item has no
 * value for it.
 */
internal fun memberNanos(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem, default: Long = 0L): Long = accessor.getMember(item)?.longValueIn(NANOSECOND) ?: default

private fun getTimeRange(arrays: Array<EventArray>): Pair<Long, Long> {
    var min = Long.MAX_VALUE
    var max = 0L

    val nanoseconds = NANOSECOND
    val epoch = EPOCH_NS
    val startTimeAttribute = Attribute.attr("startTime", TIMESTAMP)
    val endTimeAttribute = Attribute.attr("(endTime)", TIMESTAMP)
    val durationAttribute = Attribute.attr("duration", TIMESPAN)

    for (array in arrays) {
        val endTimeAccessor = endTimeAttribute.getAccessor(array.type)
        val startTimeAccessor = startTimeAttribute.getAccessor(array.type)
        val durationAccessor = durationAttribute.getAccessor(array.type)

        for (event in array.events) {
            // Events without usable times keep these sentinels, which the min and max below then
            // ignore.
            var start = Long.MAX_VALUE
            var end = 0L

            if (startTimeAccessor != null) {
                val startTime = startTimeAccessor.getMember(event)
                if (startTime != null) {
                    start = startTime.longValueIn(epoch)
                }
                // When an end-time accessor exists, its value is used and duration is never
                // consulted.
                if (endTimeAccessor != null) {
                    val endTime = endTimeAccessor.getMember(event)
                    if (endTime != null) {
                        end = endTime.longValueIn(epoch)
                    }
                } else if (start != Long.MAX_VALUE && durationAccessor != null) {
                    val duration = durationAccessor.getMember(event)
                    if (duration != null) {
                        end = start + duration.longValueIn(nanoseconds)
                    }
                }

            } else if (endTimeAccessor != null) {

                val endTime = endTimeAccessor.getMember(event)
                if (endTime != null) {
                    end = endTime.longValueIn(epoch)
                    if (durationAccessor != null) {
                        val duration = durationAccessor.getMember(event)
                        if (duration != null) {
                            start = endTime.longValueIn(epoch) - duration.longValueIn(nanoseconds)
                        }
                    }
                }
            }

            min = Math.min(min, start)
            max = Math.max(max, end)
        }
    }

    // Moves the lower bound 1000 ns earlier unless min is 1000 or less; an empty input returns
    // (Long.MAX_VALUE - 1000, 0).
    if (min > 1000) {
        min -= 1000
    }

    return Pair(min, max)
}

inline fun <V> IItemCollection.aggregate(aggregator: IAggregator<V, *>): V = com.zendeno.core.jfr.aggregate(this, aggregator)

/**
 * A thread counts as regular when it is non-null, named, and not a system-group thread whose name
 * contains CompilerThread.
 */
private fun isRegularThread(thread: IMCThread?): Boolean = thread != null && thread.threadName != null && !(isSystemThread(thread) && thread.threadName.contains("CompilerThread"))

private fun isSystemThread(thread: IMCThread): Boolean = thread.threadGroup != null && thread.threadGroup.parent == null && thread.threadGroup.name == "system"

/**
 * A predicate proven always true returns the input unchanged, so later apply calls still go to it.
 */
private fun filterItems(iterable: IItemIterable, predicate: IPredicate<IItem>): IItemIterable = if (PredicateToolkit.isTrueGuaranteed(predicate)) {
    iterable
} else if (PredicateToolkit.isFalseGuaranteed(predicate)) {
    // For a predicate proven always false, returns an empty view that keeps the input's type and
    // stays empty under later predicates.
    object : IItemIterable {
        override fun getItemCount() = 0L

        override fun hasItems() = false

        override fun apply(predicate: IPredicate<IItem>): IItemIterable = this

        override fun getType(): IType<IItem> = iterable.type

        override fun iterator(): MutableIterator<IItem> = EmptyItemIterator()
    }
} else {
    object : IItemIterable {
        /**
         * Filtering runs once, eagerly, when this object is built, and the result is held as a
         * fixed list.
         */
        val items: List<IItem> = iterable.filterTo(mutableListOf()) { predicate.evaluate(it) }

        override fun getItemCount() = items.size.toLong()

        override fun hasItems() = items.isNotEmpty()

        override fun apply(predicate: IPredicate<IItem>): IItemIterable = filterItems(this, predicate)

        override fun getType(): IType<IItem> = iterable.type

        override fun iterator(): MutableIterator<IItem> = items.iterator() as MutableIterator<IItem>
    }

}

/*
 * Helpers for reading JFR recordings through the JMC item API. They compute the overall time span
 * of raw event arrays and decide which threads count. They also apply predicates to item
 * iterables. The time span scans every event and keeps the smallest start and the largest end.
 * Each is derived from whichever of start time, end time and duration the event's type exposes.
 * Filtering passes the source through for an always-true predicate and returns an empty view for
 * an always-false one. Any other predicate copies the matches once.
 */
package com.zendeno.core.jfr

import org.openjdk.jmc.common.IMCThread
import java.util.function.Predicate as IPredicate
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IAggregator
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemCollection
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.PredicateToolkit
import org.openjdk.jmc.flightrecorder.internal.EventArray

/**
 * Read once, when the file's top-level values are initialised, from the zendeno.jfrMaxMonitors
 * system property, with a default of 200000; a non-numeric value makes toInt throw
 * NumberFormatException at that point.
 */
private val MAX_MONITORS: Int = System.getProperty("zendeno.jfrMaxMonitors", "200000").toInt()

private const val VOID_SIGNATURE = "()V"
private const val DEFAULT_PACKAGE_NAME = "[default package]"

fun getMaxMonitors(): Int = MAX_MONITORS

/**
 * Converts the accessor's value for the item to nanoseconds with longValueIn; if the item has no
 * value, it returns defaultValue, which is 0 unless the caller gives one.
 */
fun getNanosOrDefault(iQuantityIMemberAccessor: IMemberAccessor<IQuantity, IItem>, iItem: IItem, defaultValue: Long = 0): Long {
    val quantity = iQuantityIMemberAccessor.getMember(iItem)
    return if (quantity != null) {
        quantity.longValueIn(UnitLookup.NANOSECOND)
    } else {
        defaultValue
    }
}

fun getTimeRange(eventArrays: Array<EventArray>): Pair<Long, Long> = computeTimeRange(eventArrays)

/**
 * Returns the earliest start and latest end in epoch nanoseconds over all events. With no events,
 * end is 0 and start is Long.MAX_VALUE minus the 1000 ns pad.
 */
private fun computeTimeRange(eventArrays: Array<EventArray>): Pair<Long, Long> {
    val TIME_UNITS = UnitLookup.NANOSECOND
    val TIME_UNITS_EPOCH = UnitLookup.EPOCH_NS

    val startTimeAttribute = Attribute.attr<IQuantity>("startTime", UnitLookup.TIMESTAMP)
    val endTimeAttribute = Attribute.attr<IQuantity>("(endTime)", UnitLookup.TIMESTAMP)
    val durationAttribute = Attribute.attr<IQuantity>("duration", UnitLookup.TIMESPAN)
    var start = java.lang.Long.MAX_VALUE
    var end = 0L
    for (eventArray in eventArrays) {
        // Accessors are resolved per event type and are null when that type lacks the attribute,
        // so the branches below cover each combination.
        val startGetter = startTimeAttribute.getAccessor(eventArray.type)
        val endGetter = endTimeAttribute.getAccessor(eventArray.type)
        val durGetter = durationAttribute.getAccessor(eventArray.type)

        for (pItem in eventArray.events) {
            // Sides that cannot be determined keep these values, which never win the min and max
            // below, so such an event cannot narrow the range.
            var currStart = java.lang.Long.MAX_VALUE
            var currEnd = 0L
            if (startGetter != null) {
                val startQ = startGetter.getMember(pItem)
                if (startQ != null) {
                    currStart = startQ.longValueIn(TIME_UNITS_EPOCH)
                }
                // When the type has an end-time attribute, it is used directly, even if a duration
                // is also available.
                if (endGetter != null) {
                    val endQ = endGetter.getMember(pItem)
                    if (endQ != null) {
                        currEnd = endQ.longValueIn(TIME_UNITS_EPOCH)
                    }
                } else if (currStart != java.lang.Long.MAX_VALUE && durGetter != null) {
                    // Reached only when the type has no end-time attribute and a start was read: a
                    // start of 5000 and a duration of 2000 give an end of 7000.
                    val durQ = durGetter.getMember(pItem)
                    if (durQ != null) {
                        currEnd = currStart + durQ.longValueIn(TIME_UNITS)
                    }
                }
            } else if (endGetter != null) {
                // With no start attribute, the start is worked back from the end: an end of 9000
                // and a duration of 4000 give a start of 5000.
                val endQ = endGetter.getMember(pItem)
                if (endQ != null) {
                    currEnd = endQ.longValueIn(TIME_UNITS_EPOCH)
                    if (durGetter != null) {
                        val durQ = durGetter.getMember(pItem)
                        if (durQ != null) {
                            currStart = endQ.longValueIn(TIME_UNITS_EPOCH) - durQ.longValueIn(TIME_UNITS)
                        }
                    }
                }
            }
            start = Math.min(start, currStart)
            end = Math.max(end, currEnd)
        }
    }
    // pad the range start by one microsecond
    if (start > 1000) {
        // The start is padded only when it is above 1000, so 1500 becomes 500 while 800 stays 800
        // and never reaches zero or below.
        start -= 1000
    }
    return Pair(start, end)
}

/**
 * Evaluates the aggregator over the whole collection through getAggregate.
 */
fun <V> IItemCollection.aggregate(aggregator: IAggregator<V, *>): V {
    return getAggregate(aggregator)
}

/**
 * Null threads and unnamed threads do not count. Threads outside the root system group always
 * count, and system threads count unless their name contains CompilerThread.
 */
private fun isCountedThread(thread: IMCThread?): Boolean {
    if (thread == null || thread.threadName == null) {
        return false
    }
    return if (isSystemThread(thread)) {
        !thread.threadName.contains("CompilerThread")
    } else true
}

/**
 * A thread is a system thread when its group is named system and has no parent group.
 */
private fun isSystemThread(thread: IMCThread): Boolean {
    return if (thread.threadGroup != null &&
            thread.threadGroup.parent == null &&
            thread.threadGroup.name == "system") {
        true
    } else false
}

private fun filterItems(itemIterable: IItemIterable, filter: IPredicate<IItem>): IItemIterable {
    return if (PredicateToolkit.isTrueGuaranteed(filter)) {
        itemIterable
    } else if (PredicateToolkit.isFalseGuaranteed(filter)) {
        // An empty view that keeps the source's type; applying another predicate to it returns the
        // same object.
        object : IItemIterable {

            override fun apply(predicate: IPredicate<IItem>?) = this

            override fun getItemCount(): Long {
                return 0
            }

            override fun hasItems(): Boolean {
                return false
            }

            override fun getType(): IType<IItem> {
                return itemIterable.type
            }

            override fun iterator(): EmptyItemIterator {
                return EmptyItemIterator()
            }
        }
    } else {
        object : IItemIterable{
            private val matchingItems: List<IItem>

            /**
             * Tests every source item once, at construction, so later counts and iteration read
             * only this copied list.
             */
            init {
                val tmp = ArrayList<IItem>()
                for (next in itemIterable) {
                    if (filter.test(next)) {
                        tmp.add(next)
                    }
                }
                matchingItems = tmp
            }

            fun items(): List<IItem> {
                return matchingItems
            }

            override fun getItemCount(): Long {
                return matchingItems.size.toLong()
            }

            /**
             * Chaining goes through filterItems again, so a second predicate filters the list
             * already copied here.
             */
            override fun apply(predicate: IPredicate<IItem>): IItemIterable {
                return filterItems(this, predicate)
            }

            override fun hasItems(): Boolean {
                return matchingItems.isNotEmpty()
            }

            override fun getType(): IType<IItem> {
                return itemIterable.type
            }

            override fun iterator(): MutableIterator<IItem> {
                return matchingItems.iterator() as MutableIterator<IItem>
            }
        }
    }
}

/**
 * Public entry point for the thread test in isCountedThread.
 */
fun isRelevantThread(thread: IMCThread?): Boolean {
    return isCountedThread(thread)
}

fun filter(iterable: IItemIterable, filter: IPredicate<IItem>): IItemIterable {
    return filterItems(iterable, filter)
}

package com.zendeno.core.jfr2

import java.util.function.Predicate
import org.openjdk.jmc.common.IMCThread
import org.openjdk.jmc.common.item.Attribute
import org.openjdk.jmc.common.item.IAggregator
import org.openjdk.jmc.common.item.ICanonicalAccessorFactory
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
 * Read once at class initialization; a non-numeric property value throws NumberFormatException.
 */
private val MAX_MONITORS = System.getProperty("zendeno.jfrMaxMonitors", "200000").toInt()

private const val VOID_METHOD_DESCRIPTOR = "()V"

private const val DEFAULT_PACKAGE_NAME = "[default package]"

fun <V> IItemCollection.aggregateItems(aggregator: IAggregator<V, *>): V? {
    return getAggregate(aggregator)
}

fun filterItems(iterable: IItemIterable, predicate: Predicate<IItem>): IItemIterable {
    return when {
        // Guaranteed true or false predicates skip per-item testing entirely.
        PredicateToolkit.isTrueGuaranteed(predicate) -> iterable
        PredicateToolkit.isFalseGuaranteed(predicate) -> object : IItemIterable {
            override fun iterator(): MutableIterator<IItem> {
                return EmptyItemIterator()
            }

            override fun hasItems(): Boolean {
                return false
            }

            override fun getItemCount(): Long {
                return 0L
            }

            override fun getType(): IType<IItem> {
                return iterable.type
            }

            override fun apply(predicate: Predicate<IItem>): IItemIterable {
                return this
            }
        }
        else -> {
            // The predicate runs once here, eagerly, and the result is held in a list, so count
            // and iteration agree.
            val filtered = iterable.filterTo(ArrayList()) { predicate.test(it) }
            object : IItemIterable {
                override fun iterator(): MutableIterator<IItem> {
                    return filtered.iterator()
                }

                override fun hasItems(): Boolean {
                    return filtered.isNotEmpty()
                }

                override fun getItemCount(): Long {
                    return filtered.size.toLong()
                }

                override fun getType(): IType<IItem> {
                    return iterable.type
                }

                override fun apply(predicate: Predicate<IItem>): IItemIterable {
                    // Chained filtering applies the new predicate to the already filtered items.
                    return filterItems(this, predicate)
                }
            }
        }
    }
}

internal fun getNanosOrDefault(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem, default: Long = 0L): Long {
    return accessor.getMember(item)?.longValueIn(UnitLookup.NANOSECOND) ?: default
}

/**
 * This method tries to compute the boundaries of an Event Array assuming that it contains both Time Range Events, that
 * report their start and end times and Time Interval Events, that report a start time and a duration.
 * If either the start or end times are missing, it is best effort to infer such values from the other event types.
 */
fun Array<EventArray>.computeTimeRange(): Pair<Long, Long> {
    // Timestamps are taken in epoch nanoseconds, durations in plain nanoseconds, so start +
    // duration stays on one scale.
    val nsUnit = UnitLookup.NANOSECOND
    val epochNsUnit = UnitLookup.EPOCH_NS
    val startTimeAttribute = Attribute.attr<IQuantity>("startTime", UnitLookup.TIMESTAMP)
    val endTimeAttribute = Attribute.attr<IQuantity>("(endTime)", UnitLookup.TIMESTAMP)
    val durationAttribute = Attribute.attr<IQuantity>("duration", UnitLookup.TIMESPAN)
    var minTime = Long.MAX_VALUE
    var maxTime = 0L
    for (eventArray in this) {
        val endTimeAccessor = endTimeAttribute.getAccessor(eventArray.type)
        val startTimeAccessor = startTimeAttribute.getAccessor(eventArray.type)
        val durationAccessor = durationAttribute.getAccessor(eventArray.type)
        for (event in eventArray.events) {
            // Sentinels: an event with no usable start leaves MAX_VALUE and one with no end leaves
            // 0, so neither moves the min or max.
            var start = Long.MAX_VALUE
            var end = 0L
            // Time Range Events report both start and end times
            if (startTimeAccessor != null) {
                // getMember function might return null for a specific descendant event
                val startTimeQuantity = startTimeAccessor.getMember(event)
                start = startTimeQuantity?.longValueIn(epochNsUnit) ?: Long.MAX_VALUE
                if (endTimeAccessor != null) {
                    val endTimeQuantity = endTimeAccessor.getMember(event)
                    end = endTimeQuantity?.longValueIn(epochNsUnit) ?: 0L
                } else {
                    // If the event has a start time but no end time we report it as a Time Interval Event and infer
                    // the end time from the duration
                    if (start != Long.MAX_VALUE && durationAccessor != null) {
                        val durationQuantity = durationAccessor.getMember(event)
                        if (durationQuantity != null) {
                            // End is inferred as start + duration, e.g. start 5000 ns with
                            // duration 200 ns gives end 5200.
                            end = start + durationQuantity.longValueIn(nsUnit)
                        }
                    }
                }
            } else {
                // If the event does not have a start time we report it as a Time Range Instant and we need to infer the
                // start from the end time and duration.
                if (endTimeAccessor != null) {
                    val endTimeQuantity = endTimeAccessor.getMember(event)
                    if (endTimeQuantity != null) {
                        end = endTimeQuantity.longValueIn(epochNsUnit)
                        if (durationAccessor != null) {
                            val durationQuantity = durationAccessor.getMember(event)
                            if (durationQuantity != null) {
                                val interval = durationQuantity.longValueIn(nsUnit)
                                // Start is inferred as end - duration, e.g. end 9000 with duration
                                // 300 gives start 8700.
                                start = end - interval
                            }
                        }
                    }
                }
            }
            minTime = java.lang.Long.min(minTime, start)
            maxTime = java.lang.Long.max(maxTime, end)
        }
    }
    // Move the start of the time range back by 1000 ns.
    if (minTime > 1000) {
        minTime -= 1000
    }
    return Pair(minTime, maxTime)
}

private val IMCThread.isSystemThread: Boolean
    get() {
        // A system thread group has no parent and is named "system".
        return threadGroup != null && threadGroup.parent == null && threadGroup.name == "system";
    }

// Whether a thread is included: it needs a name and must not be a compiler thread of the system thread group
val IMCThread?.isIncludedThread: Boolean
    get() {
        // A null thread or one without a name is never included.
        return this != null && threadName != null
                && !(isSystemThread && threadName.contains("CompilerThread"))
    }

val WEIGHT_ACCESSOR: ICanonicalAccessorFactory<IQuantity> = Attribute.attr<IQuantity>("weight", UnitLookup.MEMORY)

/**
 * Returns the maximum number of monitors considered at a given time, read from the system property
 * zendeno.jfrMaxMonitors.
 *
 * @return The maximum number of monitors considered at any given time.
 */
fun getMaxMonitors(): Int {
    return MAX_MONITORS
}

/*
 * Top-level helpers that read JFR quantity fields from an event's value array through an accessor,
 * falling back to 0 when the accessor yields no value, plus a nanosecond-to-centisecond
 * conversion.
 */
package com.zendeno.core.events

import com.zendeno.core.gc.reader.EventValueAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup

private const val BEFORE_GC_LABEL = "Before GC"
private const val AFTER_GC_LABEL = "After GC"

private const val MILLION = 1_000_000
private const val NANOS_PER_SECOND = 1_000_000_000L
private const val HALF_SECOND_NANOS = 500_000_000L

fun nanosToCentiseconds(nanos: Long): Int {
    // Integer division truncates, so 25,999,999 ns gives 2; a negative input such as -25,000,000
    // gives -2 and is clamped to 0.
    val centiseconds = (nanos / 1000 / 1000 / 10).toInt()
    return if (centiseconds < 0) 0 else centiseconds
}

fun readBytes(accessor: EventValueAccessor<IQuantity>, os: Array<Any?>): Long {
    val quantity = accessor.get(os)
    return quantity?.longValueIn(UnitLookup.BYTE) ?: 0
}

fun readLong(accessor: EventValueAccessor<IQuantity>, os: Array<Any?>): Long {
    val quantity = accessor.get(os)
    return quantity?.longValue() ?: 0
}

fun readInt(accessor: EventValueAccessor<IQuantity>, os: Array<Any?>): Int {
    return readLong(accessor, os).toInt()
}

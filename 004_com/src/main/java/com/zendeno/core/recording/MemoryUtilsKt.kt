/*
 * Reads numeric members from JMC items, with a missing member read as zero, and scales nanosecond
 * values down to 10 ms units.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup

private const val BEFORE_GC_LABEL: String = "Before GC"

private const val AFTER_GC_LABEL: String = "After GC"

/**
 * Integer division truncates at each step, so 25,000,000 ns gives 2 and 9,999,999 ns gives 0.
 */
internal fun Long.toTenMillis(): Int = (this / 1000 / 1000 / 10).toInt()

/**
 * The value is converted to bytes before it is read as a long, and a null item member gives 0.
 */
internal fun readBytes(usedAccessor: IMemberAccessor<IQuantity, IItem>, item: IItem?): Long =
    usedAccessor.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0L

internal fun readLong(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem): Long =
    accessor.getMember(item)?.longValue() ?: 0L

/**
 * Narrowing to Int keeps only the low 32 bits of the long.
 */
internal fun readInt(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem): Int =
    readLong(accessor, item).toInt()

private const val NANOS_PER_MILLI = 1_000_000

private const val NANOS_PER_SECOND = 1_000_000_000L

private const val HALF_SECOND_NANOS = 500_000_000L

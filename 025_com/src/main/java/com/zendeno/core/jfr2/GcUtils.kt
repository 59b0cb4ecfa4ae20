/*
 * Helpers that read quantities from flight-recording items through member accessors, returning
 * zero when a member is missing, and convert nanosecond counts to ten-millisecond units.
 */
package com.zendeno.core.jfr2

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.common.unit.UnitLookup

private const val BEFORE_GC_LABEL = "Before GC"

private const val AFTER_GC_LABEL = "After GC"

private const val MICROS_PER_SECOND = 1000 * 1000

private const val NANOS_PER_SECOND = 1000L * 1000 * 1000

private const val HALF_SECOND_NANOS = 500L * 1000 * 1000

/**
 * Integer division truncates, so 25,999,999 ns becomes 2 units.
 */
fun Long.toTenMillisUnits(): Int {
    return (this / 1000 / 1000 / 10).toInt()
}

fun getUsedBytes(usedAccessor: IMemberAccessor<IQuantity, IItem>, item: IItem?): Long {
    return usedAccessor.getMember(item)?.longValueIn(UnitLookup.BYTE) ?: 0
}

fun getLongValue(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem): Long {
    return accessor.getMember(item)?.longValue() ?: 0
}

fun getIntValue(accessor: IMemberAccessor<IQuantity, IItem>, item: IItem): Int {
    // The Long value is narrowed to Int, keeping only its low 32 bits.
    val longValue = getLongValue(accessor, item)
    return longValue.toInt()
}

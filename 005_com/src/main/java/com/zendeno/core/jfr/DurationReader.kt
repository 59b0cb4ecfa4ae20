package com.zendeno.core.jfr

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity

/**
 * Reads the quantity an accessor gives for an item as a long; a missing accessor or value reads as 0.
 */
object DurationReader {
    @JvmStatic
    fun read(accessor: IMemberAccessor<*, IItem?>?, item: IItem): Long {
        val quantity = accessor?.getMember(item) as IQuantity?
        return quantity?.longValue() ?: 0L
    }
}

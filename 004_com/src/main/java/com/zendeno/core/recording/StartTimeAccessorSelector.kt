/*
 * Chooses how to read a time from each item of an iterable. It uses the start time when the item
 * type declares one and otherwise uses the end time.
 */
package com.zendeno.core.recording

import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.JfrAttributes

internal object StartTimeAccessorSelector : (IItemIterable) -> IMemberAccessor<IQuantity, IItem> {
    override fun invoke(p1: IItemIterable): IMemberAccessor<IQuantity, IItem> {
        return selectTimeAccessor(p1)
    }

    fun selectTimeAccessor(type: IItemIterable): IMemberAccessor<IQuantity, IItem> {
        val keys = type.type.accessorKeys.keys
        // Matching is done on the accessor key's identifier string, so any type without a
        // startTime key falls back to END_TIME.
        val startTime = keys.firstOrNull { it.identifier == "startTime" }
        return if (startTime != null) JfrAttributes.START_TIME.getAccessor(type.type) else JfrAttributes.END_TIME.getAccessor(type.type)
    }
}

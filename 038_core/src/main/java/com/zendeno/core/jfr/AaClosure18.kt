/*
 * Chooses the timestamp accessor for an event type: start time when the type declares an attribute
 * whose identifier is startTime, and end time otherwise. The match is by identifier only, so
 * either accessor may still be null.
 */
package com.zendeno.core.jfr

import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemIterable
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.unit.IQuantity
import org.openjdk.jmc.flightrecorder.JfrAttributes

internal object AaClosure18 : Function1<IItemIterable, IMemberAccessor<IQuantity, IItem>?> {
    override fun invoke(itemIterable: IItemIterable): IMemberAccessor<IQuantity, IItem>? {
        val hasStartTime = itemIterable.getType().getAccessorKeys().keys.any { it.getIdentifier() == "startTime" }
        return if (hasStartTime) {
            JfrAttributes.START_TIME.getAccessor(itemIterable.getType())
        } else {
            JfrAttributes.END_TIME.getAccessor(itemIterable.getType())
        }
    }
}

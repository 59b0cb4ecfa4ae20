/*
 * Typed event with no extra value (0L) and a fixed type id of 12, set apart from the 10 and 11
 * used by the string events.
 */
package com.zendeno.core.probe.events

import com.zendeno.core.heap.CallTreeNode

internal class IntTypedEvent internal constructor(
    probeName: String, node: CallTreeNode?, timestamp: Long, duration: Long, type: Int,
) : TypedEvent(probeName, node, timestamp, duration, 0L, type) {

    override val typeId: Int
        get() = 12
}

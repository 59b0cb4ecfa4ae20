/*
 * String event whose single value at index 0 is an exception message; its type id is fixed at 11.
 */
package com.zendeno.core.probe.events

import com.zendeno.core.heap.CallTreeNode

internal class ExceptionMessageEvent internal constructor(
    probeName: String, node: CallTreeNode?, timestamp: Long, duration: Long, message: String,
) : AbstractStringEvent(probeName, node, timestamp, duration, message) {

    override val typeId: Int
        get() = 11
}

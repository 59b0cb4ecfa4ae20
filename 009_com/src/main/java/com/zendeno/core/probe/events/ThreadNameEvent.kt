/*
 * String event whose single value at index 0 is a thread name; its type id is fixed at 10.
 */
package com.zendeno.core.probe.events

import com.zendeno.core.heap.CallTreeNode

internal class ThreadNameEvent internal constructor(
    probeName: String, node: CallTreeNode?, timestamp: Long, duration: Long, threadName: String,
) : AbstractStringEvent(probeName, node, timestamp, duration, threadName) {

    override val typeId: Int
        get() = 10
}

/*
 * Base for events that hold one string: index 0 returns it and any other index returns null.
 * valueAt forwards to stringAt, so an override affects both.
 */
package com.zendeno.core.probe.events

import com.zendeno.core.heap.CallTreeNode

internal abstract class AbstractStringEvent(
    probeName: String, node: CallTreeNode?, timestamp: Long, duration: Long, private val name: String,
) : ProbeEvent(probeName, node, timestamp, duration, 0L) {

    open fun stringAt(index: Int): String? = if (index == 0) name else null
    override fun valueAt(index: Int): Any? = stringAt(index)
}

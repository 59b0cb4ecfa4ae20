/*
 * Base for zero-duration timed events that hold one non-null text. textAt and valueAt return it
 * for index 0 and null for any other index.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

abstract class TextEvent(
    name: String,
    stack: CallTreeNode2?,
    startTime: Long,
    timestamp: Long,
    private val text: String
) : TimedProbeEvent(name, stack, startTime, timestamp, 0L) {
    open fun textAt(i: Int): String? = if (i == 0) text else null
    override fun valueAt(i: Int): Any? = textAt(i)
}

/*
 * Base for timed events tied to a control object id. Each carries at most one optional text,
 * exposed at index 0; every other index yields null.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

abstract class ControlObjectEvent(
    name: String,
    stack: CallTreeNode2?,
    startTime: Long,
    timestamp: Long,
    duration: Long,
    private val controlObjectId: Int,
    private val text: String?
) : TimedProbeEvent(name, stack, startTime, timestamp, duration) {
    override fun getControlObjectId(): Int = controlObjectId
    open fun textAt(i: Int): String? = if (i == 0) text else null
    override fun valueAt(i: Int): Any? = textAt(i)
}

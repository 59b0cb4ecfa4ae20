/*
 * A control-object event with zero duration and no text, reporting type id 11.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

class DefineEvent(
    name: String,
    stack: CallTreeNode2?,
    startTime: Long,
    timestamp: Long,
    controlObjectId: Int
) : ControlObjectEvent(name, stack, startTime, timestamp, 0L, controlObjectId, null) {
    override fun getTypeId(): Int = 11
}

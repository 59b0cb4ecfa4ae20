/*
 * A control-object event with a caller-given duration and text. It reports type id 10, which
 * ClassTelemetry both counts and accepts.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

class LoadEvent(
    name: String,
    stack: CallTreeNode2?,
    startTime: Long,
    timestamp: Long,
    duration: Long,
    controlObjectId: Int,
    text: String
) : ControlObjectEvent(name, stack, startTime, timestamp, duration, controlObjectId, text) {
    override fun getTypeId(): Int = 10
}

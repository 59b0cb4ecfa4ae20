/*
 * A zero-duration text event whose type id is 11, the same id DefineEvent reports.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

class ErrorEvent(
    name: String,
    stack: CallTreeNode2?,
    startTime: Long,
    timestamp: Long,
    text: String
) : TextEvent(name, stack, startTime, timestamp, text) {
    override fun getTypeId(): Int = 11
}

/*
 * A zero-duration text event whose type id is 10, the same id LoadEvent reports.
 */
package com.zendeno.core.jfr.probes

import com.zendeno.core.model.CallTreeNode2

class ExceptionEvent(
    name: String,
    stack: CallTreeNode2?,
    startTime: Long,
    timestamp: Long,
    text: String
) : TextEvent(name, stack, startTime, timestamp, text) {
    override fun getTypeId(): Int = 10
}

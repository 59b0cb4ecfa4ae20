/*
 * Class unload record built on SizedEvent with a weight. getKind reports
 * ClassEventIds.CLASS_ERROR_EVENT_ID, the kind that ClassEventSummary counts in slot 1.
 */
package com.zendeno.core.io

import com.zendeno.core.heap2.CallTreeNode2

class ClassUnloadEvent(
    payload: String, frame: CallTreeNode2?, time: Long, timestamp: Long, duration: Long, weight: Int,
) : SizedEvent(payload, frame, time, timestamp, duration, weight) {

    override fun getKind(): Int = ClassEventIds.CLASS_ERROR_EVENT_ID
}
